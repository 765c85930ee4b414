/*
 * Checks how ParkingLocation.calcFare prices a stay from a start time and a length in seconds. The
 * fee helper writes one fee object in the server's JSON shape, and parking wraps any number of
 * them in a parking. Each test compares calcFare's amount with the sum worked out by hand from the
 * fee rules.
 */
package jagy.smartpark.ParkingClasses;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fare rules of ParkingLocation.calcFare, on parkings built from server JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class FareTest {

    /**
     * Builds one time-based fee: charge for every mins minutes, from start to end on the listed
     * days, with max marking a cap for that window. The tests pass -1 for a fee without its own
     * minutes. Other tests use it to put fees into their parking JSON.
     */
    public static String fee(int charge, int mins, String start, String end, String days, boolean max) {
        return "{\"fee_type\":\"time\",\"charge\":" + charge + ",\"charge_for_mins\":" + mins
                + ",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"fee_days\":\"" + days
                + "\",\"is_max_fee\":" + max + "}";
    }

    static ParkingLocation parking(String... fees) throws Exception {
        return new ParkingLocation(new JSONObject("{\"id\":1,\"lat\":35.68,\"lon\":139.76,\"parking_fees\":["
                + String.join(",", fees) + "]}"), false);
    }

    @Test
    public void normalFaresAddUpSegmentBySegment() throws Exception {
        ParkingLocation parking = parking(fee(300, 30, "00:00", "00:00", "All", false));

        PriceInfo hour = parking.calcFare(new DateTime(2026, 12, 16, 10, 0), 3600, false);
        // 3600 seconds at 300 per 30 minutes is two segments, so 600.
        assertEquals(600, hour.amount, 0.001);
        assertEquals(3600, hour.timeSecs);
        // A stay that ends inside a segment pays the whole segment.
        assertEquals(900, parking.calcFare(new DateTime(2026, 12, 16, 10, 0), 3700, false).amount, 0.001);
        // tripFare gives the last segment only.
        assertEquals(300, parking.calcFare(new DateTime(2026, 12, 16, 10, 0), 3600, true).amount, 0.001);
    }

    @Test
    public void maxFareCapsLongStaysOnly() throws Exception {
        ParkingLocation parking = parking(fee(300, 30, "00:00", "00:00", "All", false),
                fee(1500, -1, "08:00", "20:00", "All", true));

        // Ten hours from 9:00 at 300 per 30 minutes would be 6000, so the 1500 cap for the 08:00
        // to 20:00 window applies.
        assertEquals(1500, parking.calcFare(new DateTime(2026, 12, 16, 9, 0), 10 * 3600, false).amount, 0.001);
        // One hour costs 600, under the cap, so the normal rate stands.
        assertEquals(600, parking.calcFare(new DateTime(2026, 12, 16, 9, 0), 3600, false).amount, 0.001);
    }

    @Test
    public void holidayTakesTheHolidayFare() throws Exception {
        ParkingLocation parking = parking(fee(300, 30, "00:00", "00:00", "Mon, Tue, Wed, Thu, Fri", false),
                fee(100, 30, "00:00", "00:00", "Sat, Sun, Hol", false));

        // 23 November 2020 is a Monday and a listed holiday; 16 November a plain Monday.
        assertEquals(200, parking.calcFare(new DateTime(2020, 11, 23, 10, 0), 3600, false).amount, 0.001);
        // On the plain Monday an hour is two 30-minute segments of 300; on the holiday, two of 100
        // make the 200 above.
        assertEquals(600, parking.calcFare(new DateTime(2020, 11, 16, 10, 0), 3600, false).amount, 0.001);
    }

    @Test
    public void windowPastMidnightTakesOverAtItsStart() throws Exception {
        ParkingLocation parking = parking(fee(300, 30, "08:00", "22:00", "All", false),
                fee(100, 60, "22:00", "08:00", "All", false));

        // 21:00 to 22:00 at the day rate, then an hour of the night rate.
        PriceInfo fare = parking.calcFare(new DateTime(2026, 12, 16, 21, 0), 7200, false);
        // 600 for 21:00 to 22:00 plus one 60-minute night segment of 100 makes 700.
        assertEquals(700, fare.amount, 0.001);
        assertEquals(7200, fare.timeSecs);
        // At 02:00 the stay is inside the night window that began the evening before, so one hour
        // costs 100.
        assertEquals(100, parking.calcFare(new DateTime(2026, 12, 17, 2, 0), 3600, false).amount, 0.001);
        // A window's fee without its own minutes covers the window, minutes included.
        assertEquals(30, parking(fee(500, -1, "08:30", "09:00", "All", false)).fares.get(0).minutes);
    }

    @Test
    public void faresThatCannotBeComputedGiveMinusOne() throws Exception {
        // A zero-minute fare never moves on: the walk gives up after 4000 passes.
        assertEquals(-1, parking(fee(300, 0, "00:00", "00:00", "All", false))
                .calcFare(new DateTime(2026, 12, 16, 10, 0), 3600, false).amount, 0.001);
        // No fare for the day.
        assertEquals(-1, parking(fee(300, 30, "00:00", "00:00", "Sun", false))
                .calcFare(new DateTime(2026, 12, 16, 10, 0), 3600, false).amount, 0.001);
    }
}
