/*
 * Checks the state right after launch: the three-page pager on page 1, the action bar, the options
 * drawer fragment, seven account drawer rows, a hidden container for pushed pages, and a device
 * location from the rule.
 */
package jagy.smartpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void opensOnTheMapPageWithItsDrawersAndNothingPushed() {
        ViewPager pager = app.activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(app.activity.getSupportActionBar());
        assertNotNull(app.activity.getSupportFragmentManager().findFragmentById(R.id.options_drawer));
        assertEquals(7, ((android.support.v7.widget.RecyclerView) app.activity.findViewById(R.id.account_drawer)).getAdapter().getItemCount());
        // The container stays hidden while no page is pushed over the pager.
        assertEquals(View.GONE, app.activity.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(app.activity.hasDeviceLocation());
    }
}
