/*
 * Checks that parking, booking, user, restaurant and petrol station objects come back from a
 * Bundle round trip with their concrete class and fields intact. Each test fills a Bundle with
 * putParcelable and passes it through parcelled. It then reads the copies back and compares them
 * with what went in, including objects nested inside another, such as a booking's location.
 */
package jagy.smartpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import jagy.smartpark.BookingClasses.SmartParkBooking;
import jagy.smartpark.LoginClasses.SmartParkUser;
import jagy.smartpark.ParkingClasses.FareTest;
import jagy.smartpark.ParkingClasses.ItemLocation;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.PetrolLocation;
import jagy.smartpark.ParkingClasses.RestaurantLocation;
import jagy.smartpark.ParkingClasses.SmartParkLocation;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The objects the app passes between its screens in Bundles survive being parcelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes the whole Bundle into a pooled Parcel and reads a new Bundle from it, so every value
     * read back has gone through its own Parcelable code.
     */
    static Bundle parcelled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Without the rewind, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle find the app's Parcelable classes.
        Bundle read = parcel.readBundle(ParcelTest.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void parkingsAndBookingsKeepTheirFields() throws Exception {
        SmartParkLocation parking = new SmartParkLocation(new JSONObject("{\"id\":7,\"name\":\"Yaesu Garage\",\"lat\":35.68,\"lon\":139.77,"
                + "\"status_code\":1,\"parking_size_limits\":[{\"width\":1.9,\"is_rv_ok\":true}],"
                + "\"managed_info\":{\"pic1\":\"/pictures/p1.png\",\"cancel_before_mins\":60},"
                + "\"parking_fees\":[" + FareTest.fee(300, 30, "08:00", "22:00", "All", false) + "]}"), false);
        // Stores the fare for one hour from 10:00 in the parking: at 300 per 30 minutes that is
        // 600, which the copy must carry.
        parking.computeFare(new DateTime(2026, 12, 16, 10, 0), 3600);
        DateTime start = new DateTime(2026, 12, 16, 10, 0);
        // The booking times are in UTC, so 01:00Z is 10:00 in Japan, which is why startDate must
        // equal start after the round trip.
        SmartParkBooking booking = new SmartParkBooking(new JSONObject("{\"uid\":\"b1\",\"parking_id\":7,"
                + "\"start\":\"2026-12-16T01:00:00Z\",\"end\":\"2026-12-16T02:00:00Z\",\"charge\":600,\"car_plate\":\"Shinagawa 300 a 12-34\"}"));
        // The booking now holds a location that has to be parcelled inside it.
        booking.location = parking;
        booking.cancellationCharge = 300;
        Bundle bundle = new Bundle();
        bundle.putParcelable("selected_parking", parking);
        bundle.putParcelable("this_booking", booking);
        bundle.putParcelable("user_info", new SmartParkUser("09012345678"));

        Bundle read = parcelled(bundle);
        ParkingLocation readParking = read.getParcelable("selected_parking");
        // The variable has the base type, so this checks that the subclass is what gets recreated.
        assertTrue(readParking instanceof SmartParkLocation);
        assertEquals("Yaesu Garage", readParking.name);
        assertEquals(1.9, readParking.dimensions.breadth, 1e-9);
        // The JSON gave no status time, so the copy is compared with whatever the original set.
        assertEquals(parking.statusTime, readParking.statusTime);
        assertEquals(600, readParking.fare, 0.001);
        assertEquals(600, readParking.calcFare(start, 3600, false).amount, 0.001);
        // A cancel_before_mins of 60 is held as 3600 seconds.
        assertEquals(3600, ((SmartParkLocation) readParking).cancelBeforeSecs);
        assertEquals("/pictures/p1.png", ((SmartParkLocation) readParking).picture1.label);

        SmartParkBooking readBooking = read.getParcelable("this_booking");
        assertEquals("b1", readBooking.bookingId);
        assertEquals(start, readBooking.startDate);
        assertEquals(600, readBooking.charge.amount, 0.001);
        assertEquals(7, readBooking.location.id);
        assertEquals("Shinagawa 300 a 12-34", readBooking.carPlate);
        assertEquals(300, readBooking.cancellationCharge, 0.001);
        assertEquals("09012345678", ((SmartParkUser) read.getParcelable("user_info")).login);
    }

    @Test
    public void restaurantsAndStationsKeepTheirKindAndFields() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putParcelable("selected_restaurant", new RestaurantLocation(new JSONObject("{\"id\":3,\"name\":\"Noodle Bar\","
                + "\"lat\":35.68,\"lon\":139.77,\"operator_icon\":\"noodles.png\",\"shop_url\":\"http://noodles.example\","
                + "\"start\":\"11:00\",\"end\":\"22:30\"}"), false));
        bundle.putParcelable("selected_petrol", new PetrolLocation(new JSONObject("{\"id\":4,\"lat\":35.68,\"lon\":139.77,"
                + "\"operator_icon\":\"hinode.png\",\"poi_data\":\"{\\\"gas_price\\\":168}\"}"), false));

        Bundle readBundle = parcelled(bundle);
        ItemLocation read = readBundle.getParcelable("selected_restaurant");
        assertTrue(read instanceof RestaurantLocation);
        assertEquals("noodles.png", read.operatorIcon);
        // The time range keeps the leading space that getTimeRange puts before "11:00 - 22:30".
        assertEquals(" 11:00 - 22:30", read.getTimeRange());
        assertEquals("http://noodles.example", read.shopUrl);
        // The price came from poi_data, a string that itself holds JSON, and survives as 168.
        assertEquals(168, ((PetrolLocation) readBundle.getParcelable("selected_petrol")).gasPrice, 0.001);
    }
}
