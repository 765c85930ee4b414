/*
 * Drives the meter page, which names the selected parking, counts the time elapsed since start,
 * prices it for that parking, and freezes on stop. Time is set by fixing Joda's clock. After each
 * clock change the meter's tick must run on the main looper before its text updates.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The meter page.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    @Rule
    public final RunningApp app = new RunningApp();

    /** Lets the clock move on, and the meter with it. */
    private void wait(DateTime start, int minutes) {
        // Fixes Joda's clock at start plus the given minutes, then runs the main looper for a
        // second so the meter's next tick reads that time.
        DateTimeUtils.setCurrentMillisFixed(start.plusMinutes(minutes).getMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theMeterCountsTheTimeAndChargeAtTheSelectedParking() {
        ((ViewPager) app.activity.findViewById(R.id.pager)).setCurrentItem(2);
        app.idle();
        View meter = app.page(2).getView();
        // Before any parking is selected, the meter says so.
        assertEquals(app.activity.getString(R.string.no_parking_selected), text(meter, R.id.meter_name));

        ((ViewPager) app.activity.findViewById(R.id.pager)).setCurrentItem(0);
        // Opening and selecting the first parking from the list page fills the meter page that
        // already exists.
        app.click(rows(app.list()).get(0));
        app.click(app.shown().getView().findViewById(R.id.details_selectbutton));
        assertEquals("Marunouchi Central Parking", text(meter, R.id.meter_name));

        DateTime start = DateTime.now();
        // Freezing the clock at start makes the elapsed time exact.
        DateTimeUtils.setCurrentMillisFixed(start.getMillis());
        app.click(meter.findViewById(R.id.meter_start));
        wait(start, 90);
        // Ninety minutes at the first parking is priced at 900 yen, and the charge is green while
        // the meter runs.
        assertEquals("90m", text(meter, R.id.meter_time));
        assertEquals("900 yen", text(meter, R.id.meter_charge));
        assertEquals(ContextCompat.getColor(app.activity, R.color.colorMeterGreen), ((TextView) meter.findViewById(R.id.meter_charge)).getCurrentTextColor());

        app.click(meter.findViewById(R.id.meter_stop));
        wait(start, 120);
        // After stop the time stays at 90 minutes though the clock moved on to 120, and the charge
        // turns red.
        assertEquals("90m", text(meter, R.id.meter_time));
        assertEquals(ContextCompat.getColor(app.activity, R.color.colorMeterRed), ((TextView) meter.findViewById(R.id.meter_charge)).getCurrentTextColor());

        app.click(meter.findViewById(R.id.meter_reset));
        // Reset empties both texts.
        assertEquals("", text(meter, R.id.meter_time));
        assertEquals("", text(meter, R.id.meter_charge));
    }
}
