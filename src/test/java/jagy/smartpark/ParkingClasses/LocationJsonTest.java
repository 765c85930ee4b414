/*
 * Checks how ParkingLocation, SmartParkLocation, RestaurantLocation and PetrolLocation read server
 * JSON, and which inputs make their constructors throw. PARKING and ITEM are base objects left
 * without a closing brace. Each test appends extra keys, or just the brace, before parsing.
 * assertFails builds from a string and expects the constructor's own error. For ParkingLocation,
 * the second constructor argument decides whether a status of 20 is rejected.
 */
package jagy.smartpark.ParkingClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Server JSON to the app's location objects, and what makes them fail.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJsonTest {

    /**
     * Callers may add keys such as status or managed_info before closing it with "}". It carries
     * one fee of 300 per 30 minutes all day.
     */
    static final String PARKING = "{\"id\":7,\"name\":\"Yaesu Garage\",\"address\":\"1-1 Yaesu\",\"lat\":35.68,\"lon\":139.77,"
            + "\"capacity\":40,\"status_code\":3,\"status_updated_at\":\"2026-12-16T01:30:00Z\","
            + "\"parking_size_limits\":[{\"length\":5.0,\"width\":1.9,\"height\":2.1,\"weight\":2.5,\"is_box_ok\":true,\"is_rv_ok\":false}],"
            + "\"parking_fees\":[" + FareTest.fee(300, 30, "00:00", "00:00", "All", false) + "]";

    /**
     * Left open in the same way, for restaurants and stations.
     */
    static final String ITEM = "{\"id\":3,\"name\":\"Noodle Bar\",\"lat\":35.68,\"lon\":139.77,\"operator_icon\":\"noodles.png\","
            + "\"telephone\":\"03-1234-5678\",\"shop_url\":\"http://noodles.example\",\"start\":\"11:00\",\"end\":\"22:30\"";

    /**
     * When managed is true it builds a SmartParkLocation, which also reads managed_info. fail
     * throws an AssertionError, which the catch of Exception does not take, so a build that
     * succeeds fails the test. A thrown Exception passes only if its message starts with "Failed
     * to construct".
     */
    static void assertFails(String json, boolean managed) {
        try {
            if (managed) {
                new SmartParkLocation(new JSONObject(json), false);
            } else {
                new ParkingLocation(new JSONObject(json), false);
            }
            fail("built from " + json);
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Failed to construct"));
        }
    }

    @Test
    public void parkingTakesItsFieldsFromJson() throws Exception {
        ParkingLocation parking = new ParkingLocation(new JSONObject(PARKING + "}"), false);

        assertEquals(7, parking.id);
        assertEquals("Yaesu Garage", parking.name);
        assertEquals(139.77, parking.location.getLongitude(), 1e-9);
        // The JSON width is stored as breadth.
        assertEquals(1.9, parking.dimensions.breadth, 1e-9);
        assertEquals(2.5, parking.dimensions.weight, 1e-9);
        // is_box_ok true and is_rv_ok false leave Box as the only listed type.
        assertEquals(Arrays.asList(VehicleType.Box), parking.sizeLimits);
        assertEquals(1, parking.fares.size());
        // A status_code of 3 reads as Full.
        assertEquals(AvailabilityStatus.Full, parking.status);
        // The server's UTC time becomes Japan's.
        assertEquals(new DateTime(2026, 12, 16, 10, 30), parking.statusTime);
    }

    @Test
    public void parkingWithoutItsIdOrFlaggedStatus20Fails() throws Exception {
        // A missing id, a status of 20, and a cancel_before_mins that is not a number each make
        // the constructor throw.
        assertFails(PARKING.replace("\"id\":7,", "") + "}", false);
        assertFails(PARKING + ",\"status\":20}", false);
        assertFails(PARKING + ",\"managed_info\":{\"cancel_before_mins\":\"soon\"}}", true);
        // Outside Tokyo's check, status 20 is kept.
        assertEquals(7, new ParkingLocation(new JSONObject(PARKING + ",\"status\":20}"), true).id);
    }

    @Test
    public void smartParkTakesItsBookingRules() throws Exception {
        SmartParkLocation parking = new SmartParkLocation(new JSONObject(PARKING + ",\"is_managed\":true,"
                + "\"managed_info\":{\"pic1\":\"/pictures/p1.png\",\"cancel_before_mins\":60,\"min_duration_mins\":30,"
                + "\"book_before_mins\":10,\"cancellation_fee\":300}}"), false);

        assertTrue(parking.managed);
        assertEquals("/pictures/p1.png", parking.picture1.label);
        // Only pic1 was given, so picture2 stays null.
        assertNull(parking.picture2);
        // Minutes from managed_info are stored as seconds: 60 gives 3600 and 30 gives 1800.
        assertEquals(3600, parking.cancelBeforeSecs);
        assertEquals(1800, parking.minDurationSecs);
        assertEquals(300, parking.cancellationFee, 0.001);
    }

    @Test
    public void equalLocationsAndFaresCompareAsEqualEitherWay() throws Exception {
        ParkingLocation parking = new ParkingLocation(new JSONObject(PARKING + "}"), false);
        ParkingLocation twin = new ParkingLocation(new JSONObject(PARKING + "}"), false);
        // Two parkings built from the same JSON are equal under the natural order and both
        // comparators, and so are their first fares.
        assertEquals(0, parking.compareTo(twin));
        assertEquals(0, new DistanceComparator().compare(parking, twin));
        assertEquals(0, new RateComparator().compare(parking, twin));
        assertEquals(0, parking.fares.get(0).compareTo(twin.fares.get(0)));
        RestaurantLocation restaurant = new RestaurantLocation(new JSONObject(ITEM + "}"), false);
        assertEquals(0, restaurant.compareTo(restaurant));
    }

    @Test
    public void restaurantsAndStationsNeedAnIcon() throws Exception {
        RestaurantLocation restaurant = new RestaurantLocation(new JSONObject(ITEM + "}"), false);
        assertEquals("noodles.png", restaurant.operatorIcon);
        assertEquals(" 11:00 - 22:30", restaurant.getTimeRange());

        PetrolLocation station = new PetrolLocation(new JSONObject(ITEM + ",\"poi_data\":\"{\\\"gas_price\\\":152.5}\"}"), false);
        // gas_price sits inside poi_data, a string holding JSON, so it is parsed a second time.
        assertEquals(152.5, station.gasPrice, 0.001);
        // A poi_data that is not JSON leaves the price at 0 instead of failing the build.
        assertEquals(0, new PetrolLocation(new JSONObject(ITEM + ",\"poi_data\":\"bad\"}"), false).gasPrice, 0.001);

        // A missing icon and a status of 20 each stop a restaurant from being built, and the exact
        // message is checked.
        for (String json : new String[]{ITEM.replace("\"operator_icon\":\"noodles.png\",", "") + "}", ITEM + ",\"status\":20}"}) {
            try {
                new RestaurantLocation(new JSONObject(json), false);
                fail("built from " + json);
            } catch (Exception expected) {
                assertEquals("Failed to construct item", expected.getMessage());
            }
        }
    }
}
