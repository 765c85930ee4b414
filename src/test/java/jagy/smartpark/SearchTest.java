/*
 * Each test gets a new RunningApp through the rule, so it starts with the parkings around Tokyo
 * Station already listed. Rows are read by binding each one afresh through RunningApp.rows. Every
 * change made through the UI is followed by idle(), here or inside a helper, before anything is
 * checked.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searching around the device or a place, the three modes, and sorting the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Returns one view's text from every row, top to bottom; for example, column(R.id.name).get(0)
     * is the first row's name.
     */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(app.list())) {
            texts.add(text(row, id));
        }
        return texts;
    }

    /**
     * The colour resource is resolved to its ARGB value through the activity, because the
     * indicator's filter holds a colour value, not a resource id.
     */
    private void assertTint(View row, int colour) {
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(app.activity, colour), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row.findViewById(R.id.list_availability_indicator)).getColorFilter());
    }

    @Test
    public void startingListsTheParkingsAroundTheDevice() {
        List<View> rows = rows(app.list());
        assertEquals(6, rows.size());
        View nearest = rows.get(0);
        assertEquals("Marunouchi Central Parking", text(nearest, R.id.name));
        assertEquals("600 yen 60 mins", text(nearest, R.id.cost));
        assertEquals("224m", text(nearest, R.id.dist));
        assertEquals("120", text(nearest, R.id.capacity));
        assertTint(nearest, R.color.colorAvailableParking);
        assertTint(rows.get(1), R.color.colorLimitedParking);
        assertTint(rows.get(2), R.color.colorFullParking);
        // Reported 30 minutes ago, which is too old to count.
        assertTint(rows.get(3), R.color.colorUnknownParking);
    }

    /** Types in the search field and picks the first place it offers. */
    private ListView pickPlace(String typed) {
        ((EditText) app.activity.findViewById(R.id.search_field)).setText(typed);
        // Typing alone starts the suggestion lookup; idling delivers its answer so the list can be
        // checked.
        app.idle();
        ListView suggestions = app.activity.findViewById(R.id.search_suggestions);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Calls the list's item-click listener for position 0, as a tap on the first suggestion
        // would. The idle after it lets the search around that place finish.
        shadowOf(suggestions).performItemClick(0);
        app.idle();
        return suggestions;
    }

    @Test
    public void withNoParkingNearTheListSaysSo() {
        // Ueno yields no parkings, so the list page shows its blank state.
        pickPlace("Ueno");

        // -1 is MATCH_PARENT, so this checks that the error view is stretched to the page's full
        // width.
        assertEquals(-1, app.page(0).getView().findViewById(R.id.error_view).getLayoutParams().width);
        assertEquals(app.activity.getString(R.string.list_blank_error), text(app.page(0).getView(), R.id.blank_error));
    }

    @Test
    public void pickingASuggestedPlaceSearchesAroundIt() {
        ((EditText) app.activity.findViewById(R.id.search_field)).setText("GINZA");
        app.idle();
        ListView suggestions = app.activity.findViewById(R.id.search_suggestions);
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("Ginza 4-chome, Chuo, Tokyo", suggestions.getAdapter().getItem(0));

        // pickPlace types the same text again before tapping, because it first checks that the
        // suggestion list is visible.
        pickPlace("GINZA");
        // The search point has moved to the picked place, matched to within 1e-9 degrees.
        assertEquals(35.671989, app.activity.searchLocation.getLatitude(), 1e-9);
        assertEquals("SmartPark Yurakucho Lot", column(R.id.name).get(0));
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    @Test
    public void theMenuSwitchesToRestaurantsAndPetrolStations() {
        RecyclerView.Adapter parkings = app.list().getAdapter();
        // ShadowActivity.clickMenuItem runs the activity's options-menu handling for that id.
        shadowOf(app.activity).clickMenuItem(R.id.menu_restaurants);
        app.idle();
        // The parkings' adapter keeps its own rows.
        assertEquals(6, parkings.getItemCount());
        List<View> rows = rows(app.list());
        assertEquals(3, rows.size());
        assertEquals("Menya Aoba Marunouchi", text(rows.get(0), R.id.name));
        // Restaurant distances are shown in kilometres, whereas parkings show metres.
        assertEquals("0.24km", text(rows.get(0), R.id.dist));
        // The logo is already set as a bitmap once the menu switch has been idled.
        assertNotNull(((BitmapDrawable) ((ImageView) rows.get(0).findViewById(R.id.logo)).getDrawable()).getBitmap());

        // A row whose logo did not come, bound to a recycled row, shows no logo.
        app.activity.iconBitmaps.remove(app.activity.restaurants.get(1).operatorIcon);
        RecyclerView.ViewHolder recycled = app.list().getAdapter().createViewHolder(app.list(), 0);
        // Binding position 0 first puts its logo into the holder. Rebinding the same holder to row
        // 1, whose bitmap was removed, must clear that logo rather than leave row 0's behind.
        app.list().getAdapter().bindViewHolder(recycled, 0);
        app.list().getAdapter().bindViewHolder(recycled, 1);
        assertNull(((ImageView) recycled.itemView.findViewById(R.id.logo)).getDrawable());

        shadowOf(app.activity).clickMenuItem(R.id.menu_petrol);
        app.idle();
        assertEquals(Arrays.asList("Regular 168 yen", "Blue Lotus Fuel Hibiya", "Regular 171 yen"), column(R.id.name));

        shadowOf(app.activity).clickMenuItem(R.id.menu_parkings);
        app.idle();
        assertEquals(6, rows(app.list()).size());
    }

    @Test
    public void eachSortButtonReordersTheRows() {
        app.click(app.page(0).getView().findViewById(R.id.list_name));
        List<String> names = column(R.id.name);
        List<String> sorted = new ArrayList<>(names);
        // sort(null) uses String's natural order, which is character by character and
        // case-sensitive; the name button must produce that order.
        sorted.sort(null);
        assertEquals(sorted, names);

        app.click(app.page(0).getView().findViewById(R.id.list_cost));
        List<Integer> fares = new ArrayList<>();
        for (String cost : column(R.id.cost)) {
            // The fare is the number before the first space: "600 yen 60 mins" gives 600.
            fares.add(Integer.valueOf(cost.substring(0, cost.indexOf(' '))));
        }
        List<Integer> cheapestFirst = new ArrayList<>(fares);
        cheapestFirst.sort(null);
        assertEquals(cheapestFirst, fares);

        app.click(app.page(0).getView().findViewById(R.id.list_dist));
        assertEquals(Arrays.asList("200", "120", "45", "8", "2", "2"), column(R.id.capacity));

        app.click(app.page(0).getView().findViewById(R.id.list_capacity));
        assertEquals(Arrays.asList("224m", "361m", "528m", "535m", "571m", "775m"), column(R.id.dist));

        shadowOf(app.activity).clickMenuItem(R.id.menu_petrol);
        app.idle();
        app.click(app.page(0).getView().findViewById(R.id.list_name));
        assertEquals(Arrays.asList("Regular 168 yen", "Regular 171 yen", "Blue Lotus Fuel Hibiya"), column(R.id.name));
        assertTrue(app.page(0).getView().findViewById(R.id.list_capacity).getVisibility() == View.GONE);
    }
}
