/*
 * Holds one parking booking and converts it from a server JSON object, into copies with new dates,
 * and to and from Android Parcels. The JSON constructor collects values by key. Only when uid,
 * parking_id, start and end are all present does it pass them to update, which sets the dates,
 * derives the numeric status from the current time and builds the charge from the amount and
 * duration. comparePriority orders bookings newest first for sorting. applyCancellationCharge
 * needs location and startDate to be set.
 */
package jagy.smartpark.BookingClasses;

import android.os.Parcel;
import android.os.Parcelable;

import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.SmartParkLocation;
import jagy.smartpark.ParkingClasses.PriceInfo;

import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartParkBooking implements Parcelable, Comparable
{
    public String bookingId;
    public SmartParkLocation location;
    public DateTime startDate;
    public DateTime endDate;
    public int status;
    public String managerPhone;
    public int parkingId;
    public String parkingAddress;
    public PriceInfo charge;
    /**
     * Copied by the copy constructor and carried through parcels; update leaves it unchanged.
     */
    public long extensionSecs = 0;
    public String carPlate;
    /**
     * Set by applyCancellationCharge to either the location's fee or 0.
     */
    public double cancellationCharge;

    /**
     * Keys not named in the switch are ignored, and the order of the keys does not matter.
     */
    public SmartParkBooking(JSONObject booking) throws Exception {
        try {
            String uid = null;
            int id = -1;
            String manager = null;
            DateTime start = null;
            DateTime end = null;
            double amount = 0;
            int status = 0;
            // The trailing Z is matched as literal text, so the string is parsed in the default
            // time zone. Each parsed date is then shifted forward 9 hours.
            org.joda.time.format.DateTimeFormatter format = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Iterator<String> key_iterator = booking.keys();
            String carPlate = null;
            while (key_iterator.hasNext()) {

                String key = key_iterator.next();
                switch (key) {
                    case "uid":
                        uid = booking.getString(key);
                        break;
                    case "parking_id":
                        id = booking.getInt(key);
                        break;
                    case "manager_phone":
                        manager = booking.getString(key);
                        break;
                    case "start":
                        String start_string = booking.getString(key);
                        try {
                            // A bad date aborts construction with its own message rather than
                            // being skipped.
                            start = DateTime.parse(start_string, format).plusHours(9);
                        } catch (Exception e) {
                            throw new Exception("Failed to parse StartDate");
                        }
                        break;
                    case "end":
                        String end_string = booking.getString(key);
                        try {
                            end = DateTime.parse(end_string, format).plusHours(9);
                        } catch (Exception e) {
                            throw new Exception("Failed to parse EndDate");
                        }
                        break;
                    case "charge":
                        amount = booking.getDouble(key);
                        break;
                    case "parking_address":
                        // parkingAddress is stored straight into the field, so it is kept even
                        // when update is not called.
                        parkingAddress = booking.getString(key);
                        break;
                    case "status":
                        String _status = booking.getString(key);
                        // Disabled or Expired give 4, the three Cancelled forms give 5, and Paid
                        // or Not Paid give 1. Any other text keeps 0, and update later refines 1
                        // using the dates.
                        switch (_status) {
                            case "Disabled":
                            case "Expired":
                                status = 4;
                                break;
                            case "Cancelled":
                            case "Cancelled, Paid":
                            case "Cancelled, Not Paid":
                                status = 5;
                                break;
                            case "Paid":
                            case "Not Paid":
                                status = 1;
                                break;
                        }
                        break;
                    case "car_plate":
                        carPlate = booking.getString(key);
                }
            }
            // If any of the four required values is missing, update is skipped, and bookingId, the
            // dates and charge stay null.
            if (uid != null && start != null && end != null && id != -1)
                update(uid, id, manager, status, start, end, amount, carPlate);
        }
        catch (JSONException e){
            // Type errors from getInt, getDouble or getString are rethrown as a plain Exception.
            throw new Exception("Failed to construct booking");
        }
    }

    /**
     * Copies from source, except that bookingId is not copied, status is reset to 0 and charge starts
     * as a new empty PriceInfo. location is shared, not copied.
     */
    public SmartParkBooking(SmartParkBooking source, DateTime start, DateTime end)
    {
        this.location = source.location;
        this.managerPhone = source.managerPhone;
        this.status = 0;
        this.parkingId = source.parkingId;
        this.parkingAddress = source.parkingAddress;
        this.charge = new PriceInfo();
        this.carPlate = source.carPlate;
        this.cancellationCharge = source.cancellationCharge;
        this.startDate = start;
        this.endDate = end;
        this.extensionSecs = source.extensionSecs;
    }

    public SmartParkBooking(SmartParkLocation location, DateTime start, DateTime end)
    {
        // charge is left null here, so it must be set, for example by update, before writeToParcel
        // is called.
        this.location = location;
        this.startDate = start;
        this.endDate = end;
    }

    /**
     * The later start comes first, then the later end. Equal dates compare as 0.
     */
    public int comparePriority(SmartParkBooking booking)
    {
        // Example: for starts at 10:00 and 09:00, the 10:00 booking gets -1, so an ascending sort
        // puts it first.
        if(startDate.isAfter(booking.startDate))
            return -1;
        else {
            // With equal start dates, the result depends on endDate.isAfter(booking.endDate). With
            // different starts, the result is 1.
            if(startDate.equals(booking.startDate)) {
                if (endDate.equals(booking.endDate))
                    return 0;
                if (!endDate.isAfter(booking.endDate))
                    return 1;
            }
            else
                return 1;
            // Reached only when the starts are equal and this end is after the other's end.
            return -1;
        }
    }

    public void update(String uid, int parking_id, String manager_phone, int n_status, DateTime start_date, DateTime end_date, double amount, String car_plate){
        bookingId = uid;
        parkingId = parking_id;
        managerPhone = manager_phone;
        startDate = start_date;
        endDate = end_date;
        // Status 1 is refined by the current time: a start and end both in the past give 4, a past
        // start with a future end gives 2, and a future start keeps 1. Any other status is stored
        // unchanged.
        if(n_status == 1){
            if(this.startDate.isBefore(DateTime.now())){
                if(this.endDate.isBefore(DateTime.now())) {
                    status = 4;
                }
                else {
                    status = 2;
                }
            }
            else {
                status = 1;
            }
        }
        else {
            status = n_status;
        }
        carPlate = car_plate;
        // Both getMillis() values are divided by 1000 with integer division before subtracting. For
        // example, 7200900 and 3600100 give 7200 - 3600 = 3600.
        charge = new PriceInfo(amount, Math.round(end_date.getMillis()/1000 - start_date.getMillis()/1000));
    }

    public boolean applyCancellationCharge() throws Exception{

        boolean res;
        if(location == null || startDate == null)
            throw new Exception("Unable to calculate cancellation charge");
        long currentTime = DateTime.now().getMillis();
        // The truncated number of seconds until the start must exceed cancelBeforeSecs for the fee
        // to apply. A start 7200 seconds away with cancelBeforeSecs 3600 charges the fee and
        // returns true. A start already passed gives a negative value and no charge.
        if((startDate.getMillis() - currentTime)/1000 > location.cancelBeforeSecs) {
            cancellationCharge = location.cancellationFee;
            res = true;
        }
        else {
            cancellationCharge = 0;
            res = false;
        }
        return res;
    }

    // Parcelable

    public SmartParkBooking(Parcel b)
    {
        // Fields are read in exactly the order writeToParcel writes them, so a change on either
        // side needs the same change on the other.
        this.bookingId = b.readString();
        this.location = b.readParcelable(ParkingLocation.class.getClassLoader());
        this.startDate = (DateTime) b.readSerializable();
        this.endDate = (DateTime) b.readSerializable();
        this.status = b.readInt();
        this.managerPhone = b.readString();
        this.parkingId = b.readInt();
        this.parkingAddress = b.readString();
        // charge is rebuilt from its two written values, amount and then timeSecs.
        this.charge = new PriceInfo();
        this.charge.amount = b.readDouble();
        this.charge.timeSecs = b.readLong();
        this.extensionSecs = b.readLong();
        this.carPlate = b.readString();
        this.cancellationCharge = b.readDouble();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookingId);
        // location is written through its own Parcelable, and both DateTimes through Java
        // serialization.
        dest.writeParcelable(this.location, flags);
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
        dest.writeInt(this.status);
        dest.writeString(this.managerPhone);
        dest.writeInt(this.parkingId);
        dest.writeString(this.parkingAddress);
        dest.writeDouble(this.charge.amount);
        dest.writeLong(this.charge.timeSecs);
        dest.writeLong(this.extensionSecs);
        dest.writeString(this.carPlate);
        dest.writeDouble(this.cancellationCharge);
    }

    public static final Creator<SmartParkBooking> CREATOR = new Creator<SmartParkBooking>()
    {
        public SmartParkBooking createFromParcel(Parcel in)
        {
            return new SmartParkBooking(in);
        }

        public SmartParkBooking[] newArray(int size)
        {
            return new SmartParkBooking[size];
        }
    };

    /**
     * o must be a SmartParkBooking; anything else fails the cast.
     */
    public int compareTo(Object o) {
        return comparePriority((SmartParkBooking)o);
    }
}
