/*
 * Checks SmartParkBooking three ways: built from a server JSON object, refreshed through update()
 * where the status comes from now against the start and end, and charged by
 * applyCancellationCharge() using a SmartParkLocation's cancellation window and fee. BOOKING is a
 * JSON object left open, so each test can append a status or just the closing brace. location()
 * builds the minimal location that the cancellation checks read.
 */
package jagy.smartpark.BookingClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jagy.smartpark.ParkingClasses.SmartParkLocation;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bookings from server JSON, their status from their dates, and what cancelling them costs.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartParkBookingTest {

    /**
     * Unclosed on purpose, so callers append either more fields or the closing brace; start and
     * end are two hours apart in UTC.
     */
    static final String BOOKING = "{\"uid\":\"b1\",\"parking_id\":7,\"manager_phone\":\"03-0000-0000\","
            + "\"start\":\"2026-12-16T01:00:00Z\",\"end\":\"2026-12-16T03:00:00Z\",\"charge\":1200,"
            + "\"parking_address\":\"1-1 Yaesu\",\"car_plate\":\"\"";

    /**
     * Builds a location from the smallest JSON with an id and coordinates, then sets the two
     * cancellation fields directly so each test picks its own window in seconds and its own fee.
     */
    static SmartParkLocation location(int cancelBeforeSecs, double fee) throws Exception {
        SmartParkLocation location = new SmartParkLocation(new JSONObject("{\"id\":7,\"lat\":35.68,\"lon\":139.77}"), false);
        location.cancelBeforeSecs = cancelBeforeSecs;
        location.cancellationFee = fee;
        return location;
    }

    @Test
    public void bookingTakesItsFieldsFromJson() throws Exception {
        SmartParkBooking booking = new SmartParkBooking(new JSONObject(BOOKING + ",\"status\":\"Cancelled, Paid\"}"));

        assertEquals("b1", booking.bookingId);
        assertEquals(7, booking.parkingId);
        // The start is given in UTC but expected as a DateTime nine hours later in the default
        // zone, so this assertion holds only where that zone is UTC+9.
        assertEquals(new DateTime(2026, 12, 16, 10, 0), booking.startDate);
        // The status text "Cancelled, Paid" maps to status 5.
        assertEquals(5, booking.status);
        assertEquals(1200, booking.charge.amount, 0.001);
        // The charge duration is derived from the dates: two hours apart gives 7200 seconds.
        assertEquals(7200, booking.charge.timeSecs);
        assertEquals("1-1 Yaesu", booking.parkingAddress);
        // Without its dates the booking is left unfilled.
        assertNull(new SmartParkBooking(new JSONObject("{\"uid\":\"b2\",\"parking_id\":7}")).bookingId);
    }

    @Test
    public void badDatesFail() throws Exception {
        try {
            // A day-first date fails parsing of the start, and the message names the field; the
            // blank end below fails the same way with EndDate.
            new SmartParkBooking(new JSONObject(BOOKING.replace("2026-12-16T01:00:00Z", "16/12/2026") + "}"));
            fail();
        } catch (Exception expected) {
            assertEquals("Failed to parse StartDate", expected.getMessage());
        }
        try {
            new SmartParkBooking(new JSONObject(BOOKING.replace("2026-12-16T03:00:00Z", "") + "}"));
            fail();
        } catch (Exception expected) {
            assertEquals("Failed to parse EndDate", expected.getMessage());
        }
    }

    @Test
    public void paidBookingsTakeTheirStatusFromTheirDates() throws Exception {
        // Null dates are enough here because update() supplies them, and a location with no window
        // or fee is enough for status checks.
        SmartParkBooking booking = new SmartParkBooking(location(0, 0), null, null);
        DateTime now = DateTime.now();

        // Status input 1 becomes 1, 2 or 4 by where now falls: a start an hour ahead gives 1, a
        // span around now gives 2, and a span that ended an hour ago gives 4.
        booking.update("b1", 7, null, 1, now.plusHours(1), now.plusHours(2), 500, null);
        assertEquals(1, booking.status);
        booking.update("b1", 7, null, 1, now.minusHours(1), now.plusHours(1), 500, null);
        assertEquals(2, booking.status);
        booking.update("b1", 7, null, 1, now.minusHours(2), now.minusHours(1), 500, null);
        assertEquals(4, booking.status);
        // Status 5 is kept as it is, though these dates would otherwise give 1.
        booking.update("b1", 7, null, 5, now.plusHours(1), now.plusHours(2), 500, null);
        assertEquals(5, booking.status);
    }

    @Test
    public void cancellingEarlyCostsTheFeeAndLateCostsNothingHere() throws Exception {
        DateTime now = DateTime.now();
        // Window 3600 s and fee 300: a start two hours away falls outside the last hour before
        // start, so the fee applies and the call returns true.
        SmartParkBooking early = new SmartParkBooking(location(3600, 300), now.plusHours(2), now.plusHours(3));
        assertTrue(early.applyCancellationCharge());
        assertEquals(300, early.cancellationCharge, 0.001);

        // A start thirty minutes away is inside that hour, so no charge is set and the call
        // returns false.
        SmartParkBooking late = new SmartParkBooking(location(3600, 300), now.plusMinutes(30), now.plusHours(1));
        assertFalse(late.applyCancellationCharge());
        assertEquals(0, late.cancellationCharge, 0.001);

        try {
            // Without a location there is no window to measure against, so the charge call throws.
            new SmartParkBooking((SmartParkLocation) null, now, now).applyCancellationCharge();
            fail();
        } catch (Exception expected) {
            assertEquals("Unable to calculate cancellation charge", expected.getMessage());
        }
    }
}
