/*
 * Extends ParkingLocation with booking terms and up to three picture links read from an optional
 * managed_info object. The JSON constructor first lets the parent parse the shared fields, then
 * walks the managed_info keys and fills only the fields whose keys are present. Any failure there
 * aborts the whole object. Fares come from the parent unchanged. Parceling appends this class's
 * fields after the parent's, in the same order on write and read.
 */
package jagy.smartpark.ParkingClasses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartParkLocation extends ParkingLocation implements Parcelable {

    // SmartPark properties
    public BitmapLinkObject picture1;
    /**
     * Each picture stays null unless its pic key appears in managed_info; only label is set here.
     */
    public BitmapLinkObject picture2;
    public BitmapLinkObject picture3;
    /**
     * Seconds converted from the minute values in managed_info; each stays 0 when its key is
     * absent.
     */
    public long cancelBeforeSecs = 0;
    public long minDurationSecs = 0;
    public long bookBeforeSecs = 0;
    public double cancellationFee = 0.0;

    public SmartParkLocation(JSONObject jsonObject, boolean bNearest) throws Exception {
        super(jsonObject, bNearest);
        // Without managed_info only the parent's fields are set, and the extras keep their
        // defaults: null pictures and zero times and fee.
        if (!jsonObject.isNull("managed_info")) {
            try {
                JSONObject managedInfoObject = jsonObject.getJSONObject("managed_info");
                // Iterates over the keys actually present, so unknown keys fall through the switch
                // and missing keys keep their defaults.
                for (Iterator<String> jsonKey = managedInfoObject.keys(); jsonKey.hasNext();) {
                    String key = jsonKey.next();
                    switch (key) {
                        case "pic1":
                            if (managedInfoObject.getString(key) != "null") {
                                picture1 = new BitmapLinkObject();
                                picture1.label = managedInfoObject.getString(key);
                            }
                            break;

                        case "pic2":
                            if (managedInfoObject.getString(key) != "null") {
                                picture2 = new BitmapLinkObject();
                                picture2.label = managedInfoObject.getString(key);
                            }
                            break;

                        case "pic3":
                            if (managedInfoObject.getString(key) != "null") {
                                picture3 = new BitmapLinkObject();
                                picture3.label = managedInfoObject.getString(key);
                            }
                            break;

                        case "cancel_before_mins":
                            // Minutes become seconds, so 15 gives 900; the same conversion applies
                            // to the next two keys.
                            cancelBeforeSecs = managedInfoObject.getInt(key) * 60;
                            break;

                        case "min_duration_mins":
                            minDurationSecs = managedInfoObject.getInt(key) * 60;
                            break;

                        case "book_before_mins":
                            bookBeforeSecs = managedInfoObject.getInt(key) * 60;
                            break;

                        case "cancellation_fee":
                            cancellationFee = managedInfoObject.getDouble(key);
                            break;
                    }
                }
            } catch (JSONException error) {
                // Both JSON and other errors are replaced by the same generic message, so callers
                // cannot tell which key failed.
                throw new Exception("Failed to construct SmartPark location");
            } catch (Exception err) {
                throw new Exception("Failed to construct SmartPark location");
            }
        }
    }


    @Override
    public PriceInfo calcFare(DateTime dtTimer, long requestedDurationSecs, boolean bPredictiveCalc) {
        // Adds no pricing rule of its own and returns the parent's result as is.
        return super.calcFare(dtTimer, requestedDurationSecs, bPredictiveCalc);
    }

    //###################### Parcelable interface ######################
    public SmartParkLocation(Parcel in){
        super(in);
        // The read order must mirror writeToParcel: parent data, three pictures, three durations,
        // then the fee. A picture written as null reads back as null.
        picture1 = in.readParcelable(getClass().getClassLoader());
        picture2 = in.readParcelable(getClass().getClassLoader());
        picture3 = in.readParcelable(getClass().getClassLoader());
        cancelBeforeSecs = in.readLong();
        minDurationSecs = in.readLong();
        bookBeforeSecs = in.readLong();
        cancellationFee = in.readDouble();
    }

    public static final Parcelable.Creator<ParkingLocation> CREATOR = new Parcelable.Creator<ParkingLocation>() {
        @Override
        public SmartParkLocation createFromParcel(Parcel parcel) {
            return new SmartParkLocation(parcel);
        }

        @Override
        public SmartParkLocation[] newArray(int i) {
            return new SmartParkLocation[i];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // The parent must write first because the Parcel constructor calls super(in) before
        // reading these fields.
        super.writeToParcel(out, flag);
        out.writeParcelable(picture1, flag);
        out.writeParcelable(picture2, flag);
        out.writeParcelable(picture3, flag);
        out.writeLong(cancelBeforeSecs);
        out.writeLong(minDurationSecs);
        out.writeLong(bookBeforeSecs);
        out.writeDouble(cancellationFee);
    }
}
