/*
 * Drives the running app through the RunningApp rule to check the map page and the details page
 * that opens for each kind of item. Markers are read from page 1's GoogleMap in the order of the
 * parking fixture. Details pages are opened with app.openDetails(i) and read through their
 * RecyclerView rows by view id. The route and select buttons are checked for where they leave the
 * pager and whether the pushed details page closes, so each test needs the rule to give a fresh
 * activity with the same six parkings.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jagy.smartpark.ParkingClasses.ParkingLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The map page's markers and routes, and the details page of each kind of item.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Gives the drawable resource the view's background was inflated from, read through
     * Robolectric's shadow, so frame colours can be compared by resource id.
     */
    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void mapMarksEachParkingInItsStatusColourAndOpensItsDetails() {
        GoogleMap map = ((ParkingMapFragment) app.page(1)).map;
        List<Marker> markers = map.getMarkers();

        // Six parkings in the fixture give six markers, in fixture order.
        assertEquals(6, markers.size());
        assertEquals("Marunouchi Central Parking", markers.get(0).getTitle());
        assertEquals(35.6824, markers.get(0).getPosition().latitude, 1e-9);
        // Markers 0 to 3 take a numbered pin whose colour follows their status; 4 and 5 take the
        // SmartPark icon, available or not.
        assertEquals(R.drawable.pin_green_1, markers.get(0).getIcon().resourceId);
        assertEquals(R.drawable.pin_orange_2, markers.get(1).getIcon().resourceId);
        assertEquals(R.drawable.pin_red_3, markers.get(2).getIcon().resourceId);
        assertEquals(R.drawable.pin_blue_4, markers.get(3).getIcon().resourceId);
        assertEquals(R.drawable.smartpark_icon_available, markers.get(4).getIcon().resourceId);
        assertEquals(R.drawable.smartpark_icon, markers.get(5).getIcon().resourceId);
        // The camera starts centred on the device position the rule supplies.
        assertEquals(RunningApp.LAT, map.getCameraPosition().target.latitude, 1e-9);

        ((ParkingMapFragment) app.page(1)).onInfoWindowClick(markers.get(1));
        // Clicking an info window pushes that parking's details, and idling lets the fragment
        // transaction finish before the first row is read.
        app.idle();
        assertEquals("Yaesu Day & Night Parking", text(rows(app.shown().getView().findViewById(R.id.details_list)).get(0), R.id.detail_row_content));
    }

    @Test
    public void routeButtonDrawsTheWayFromTheDeviceOnThePage1Map() {
        // A route is drawn first from parking 0; the pager is then moved back to the list page so
        // parking 2's details can be opened and routed too.
        app.click(app.openDetails(0).findViewById(R.id.details_routebutton));
        ((ViewPager) app.activity.findViewById(R.id.pager)).setCurrentItem(0);
        app.click(app.openDetails(2).findViewById(R.id.details_routebutton));

        // Pressing route closes the details and turns the pager back to the map page.
        assertNull(app.shown());
        assertEquals(1, ((ViewPager) app.activity.findViewById(R.id.pager)).getCurrentItem());
        GoogleMap map = ((ParkingMapFragment) app.page(1)).map;
        // Only the newest route is drawn, beside the parkings' markers.
        assertEquals(1, map.getPolylines().size());
        assertEquals(6, map.getMarkers().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route begins at the device latitude, and its second point is also where the camera
        // ends up.
        assertEquals(RunningApp.LAT, route.get(0).latitude, 1e-9);
        assertEquals(35.677, route.get(1).latitude, 1e-9);
        assertEquals(35.677, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void parkingDetailsShowItsRowsStatusAndFrame() {
        View details = app.openDetails(0);

        List<View> rows = rows((RecyclerView) details.findViewById(R.id.details_list));
        // A parking's details have fifteen rows, with the name first and the capacity second.
        assertEquals(15, rows.size());
        assertEquals("Marunouchi Central Parking", text(rows.get(0), R.id.detail_row_content));
        assertEquals(app.activity.getString(R.string.capacity), text(rows.get(1), R.id.detail_row_title));
        assertEquals("120", text(rows.get(1), R.id.detail_row_content));
        // Dimensions are shown in millimetres with a unit suffix.
        assertEquals("1900 mm", text(rows.get(12), R.id.detail_row_content));
        // The availability text begins with the available string and a space, with more text after
        // it.
        assertTrue(text(details, R.id.details_availability_text).startsWith(app.activity.getString(R.string.parking_available) + " "));
        // An available parking gets the green frame, and the petrol price button stays hidden for
        // a parking.
        assertEquals(R.drawable.frame_background_green_xml, background(details.findViewById(R.id.details_list_layout)));
        assertEquals(View.GONE, details.findViewById(R.id.details_petrol_price_button).getVisibility());

        app.click(details.findViewById(R.id.details_back));
        assertNull(app.shown());
    }

    @Test
    public void smartParkDetailsShowItsPicturesAndBookButton() {
        View details = app.openDetails(4);

        List<View> rows = rows((RecyclerView) details.findViewById(R.id.details_list));
        // Row 5 of a SmartPark page holds its pictures; a loaded drawable in the first and third
        // slots shows they were filled.
        assertNotNull(((ImageView) rows.get(5).findViewById(R.id.pic1)).getDrawable());
        assertNotNull(((ImageView) rows.get(5).findViewById(R.id.pic3)).getDrawable());
        // The select button is relabelled for booking, and the availability button is hidden on
        // this page.
        assertEquals(app.activity.getString(R.string.book_this_parking), ((Button) details.findViewById(R.id.details_selectbutton)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.details_availability_button).getVisibility());
    }

    @Test
    public void restaurantAndStationDetailsLinkTheirPhone() {
        // The menu item swaps the listed items to restaurants; idling lets the list rebuild before
        // details are opened.
        shadowOf(app.activity).clickMenuItem(R.id.menu_restaurants);
        app.idle();
        View details = app.openDetails(0);

        List<View> rows = rows((RecyclerView) details.findViewById(R.id.details_list));
        assertEquals(6, rows.size());
        TextView phone = rows.get(1).findViewById(R.id.detail_row_content);
        assertEquals("03-1234-5678", phone.getText().toString());
        // One URL span means the phone number was linked.
        assertEquals(1, phone.getUrls().length);
        // The opening hours keep a leading space.
        assertEquals(" 11:00 - 22:00", text(rows.get(4), R.id.detail_row_content));
        assertEquals(R.drawable.frame_background_purple_xml, background(details.findViewById(R.id.details_list_layout)));

        app.click(details.findViewById(R.id.details_back));
        shadowOf(app.activity).clickMenuItem(R.id.menu_petrol);
        app.idle();
        details = app.openDetails(0);
        // The petrol price button shows the price as a decimal number.
        assertEquals("168.0", ((Button) details.findViewById(R.id.details_petrol_price_button)).getText().toString());
        assertEquals(1, ((TextView) rows((RecyclerView) details.findViewById(R.id.details_list)).get(1).findViewById(R.id.detail_row_content)).getUrls().length);
    }

    @Test
    public void selectKeepsTheParkingAndShowsTheMeterPage() {
        // Taken before the click so the test can check that the same object is kept.
        ParkingLocation parking = app.activity.filteredParkings.get(0);
        app.click(app.openDetails(0).findViewById(R.id.details_selectbutton));

        assertSame(parking, app.activity.selectedParking);
        // Page 2 is the meter page.
        assertEquals(2, ((ViewPager) app.activity.findViewById(R.id.pager)).getCurrentItem());
        assertNull(app.shown());
    }
}
