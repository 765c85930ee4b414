/*
 * Checks ParkingLocation.formatDuration, which turns seconds into the long "days hrs mins" text or
 * the short "d h m s" text.
 */
package jagy.smartpark.ParkingClasses;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ParkingLocation.formatDuration, as fare labels and the meter show durations.
 */
@RunWith(RobolectricTestRunner.class)
public class DurationTest {

    @Test
    public void fullFormShowsDaysHoursAndMinutes() {
        // 93784 seconds is 86400 + 7200 + 180 + 4, so the long form shows one day, two hours and
        // three minutes and drops the four seconds.
        assertEquals("1 days 2 hrs 3 mins", ParkingLocation.formatDuration(93784, false));
        assertEquals("2 days", ParkingLocation.formatDuration(2 * 86400, false).trim());
        // Up to 90 minutes everything is in minutes.
        assertEquals("90 mins", ParkingLocation.formatDuration(5400, false));
        assertEquals("1 hrs 35 mins", ParkingLocation.formatDuration(5700, false));
        assertEquals("0 mins", ParkingLocation.formatDuration(30, false));
    }

    @Test
    public void shortFormAddsSeconds() {
        assertEquals("1d 2h 3m 4s", ParkingLocation.formatDuration(93784, true));
        assertEquals("90m", ParkingLocation.formatDuration(5400, true));
        // Under a minute the short form has only seconds, after a leading space.
        assertEquals(" 30s", ParkingLocation.formatDuration(30, true));
    }
}
