/*
 * Checks the options drawer's rows against the list page and page 1's map: status rows hide
 * parkings of a status, rows 7 and 8 keep only parkings that allow them, a slider sets the car
 * breadth, and rows 1 and 2 are saved settings. shownIds() turns the list back into parking ids by
 * name and asserts the map has as many markers, so every check also keeps the list and the map in
 * step. tick() scrolls before clicking, since the RecyclerView only has holders for rows on
 * screen.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import jagy.smartpark.BookingClasses.BookingEntryFragment;
import jagy.smartpark.ParkingClasses.ParkingLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The options drawer's rows and what they hide.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Rule
    public final RunningApp app = new RunningApp();

    private RecyclerView drawer() {
        return (RecyclerView) app.activity.getSupportFragmentManager().findFragmentById(R.id.options_drawer).getView();
    }

    private View option(int row) {
        // Reads the row without scrolling, unlike tick().
        return rows(drawer()).get(row);
    }

    /** Scrolls the drawer to a row and taps its check button; gives whether it is ticked then. */
    private boolean tick(int row) {
        // Scrolling and idling make the row's holder exist; without them
        // findViewHolderForAdapterPosition gives null for a row off screen.
        drawer().scrollToPosition(row);
        app.idle();
        View check = drawer().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.drawerlist_check_button);
        app.click(check);
        // The ticked state is read from the drawable the check was drawn with after the click.
        return shadowOf(check.getBackground()).getCreatedFromResId() == R.drawable.check_ticked_icon;
    }

    private List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<>();
        for (View row : rows(app.list())) {
            for (ParkingLocation parking : app.activity.filteredParkings) {
                // Matching by name turns list rows back into ids in list order; a name shared by
                // two parkings would add both ids.
                if (parking.name.equals(text(row, R.id.name))) {
                    ids.add(parking.id);
                }
            }
        }
        // The map must show exactly the listed parkings.
        assertEquals(ids.size(), ((ParkingMapFragment) app.page(1)).map.getMarkers().size());
        return ids;
    }

    @Test
    public void statusRowsHideAndShowParkingsOfThatStatus() {
        // Ids come in list order, not id order.
        assertEquals(Arrays.asList(1, 2, 4, 3, 5, 6), shownIds());

        // Row 5 starts ticked, so one tap unticks it and hides parking 4; row 6 then hides 3 and
        // 6.
        assertEquals(false, tick(5));
        assertEquals(Arrays.asList(1, 2, 3, 5, 6), shownIds());
        assertEquals(false, tick(6));
        assertEquals(Arrays.asList(1, 2, 5), shownIds());
        // Ticking row 5 again brings parking 4 back, with 3 and 6 still hidden.
        assertEquals(true, tick(5));
        assertEquals(Arrays.asList(1, 2, 4, 5), shownIds());
    }

    /** Held sideways, the drawer scrolls to show rows 7 and 8. */
    @Test
    @Config(qualifiers = "land")
    public void boxAndRvRowsKeepOnlyParkingsThatAllowThem() {
        // Ticking row 8 keeps only parkings 3 and 6; it is unticked again so row 7 is tried alone.
        assertEquals(true, tick(8));
        assertEquals(Arrays.asList(3, 6), shownIds());
        assertEquals(false, tick(8));
        assertEquals(true, tick(7));
        assertEquals(Arrays.asList(3, 5, 6), shownIds());
    }

    @Test
    public void slidersSetTheCarSizeWhichHidesParkingsTooSmallAndGoesToTheBookingEntry() {
        View breadth = option(10);
        SeekBar slider = breadth.findViewById(R.id.dimension_seekbar);
        // A progress of 145 stands for 1950 mm.
        slider.setProgress(145);
        // setProgress alone does not fire the stop callback, so the test calls it to apply the
        // value.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        app.idle();

        assertEquals("1950 mm", text(breadth, R.id.dimension_text_number));
        // Parkings narrower than 1950 mm disappear.
        assertEquals(Arrays.asList(4, 3, 6), shownIds());

        // Row 2 of the filtered list is parking 6; selecting it needs a login, after which the
        // booking entry opens.
        app.click(rows(app.list()).get(2));
        app.click(app.shown().getView().findViewById(R.id.details_selectbutton));
        app.logIn("09012345678");
        assertTrue(app.shown() instanceof BookingEntryFragment);
        // The entry is prefilled from the sliders: the chosen breadth, and the untouched length of
        // 1500.
        assertEquals("1950", text(app.shown().getView(), R.id.user_car_breadth));
        assertEquals("1500", text(app.shown().getView(), R.id.user_car_length));
    }

    @Test
    public void rowsOneAndTwoKeepTheirSettingsAndTwoPicksTheLocationProvider() {
        LocationManager locations = RunningApp.locationManager();
        // By default one listener follows GPS.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        assertEquals(true, tick(1));
        assertEquals(true, tick(2));
        // Ticking row 2 moves the listener from GPS to the network provider.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        app.restart();
        // Both settings come back after a restart: row 1's as avoid tolls, and row 2's as the
        // network provider and a ticked check.
        assertTrue(app.activity.isAvoidTollsOn());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(R.drawable.check_ticked_icon,
                shadowOf(option(2).findViewById(R.id.drawerlist_check_button).getBackground()).getCreatedFromResId());
    }
}
