/*
 * Adds no fields to ItemLocation, and both constructors only delegate. CREATOR rebuilds a
 * RestaurantLocation from a Parcel so the subtype survives a Parcel round trip.
 */
package jagy.smartpark.ParkingClasses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RestaurantLocation extends ItemLocation implements Parcelable {

    public RestaurantLocation(JSONObject jsonObject, boolean bNearest) throws Exception {
        super(jsonObject, bNearest);
    }

    //###################### Parcelable interface ######################
    public RestaurantLocation(Parcel in){
        super(in);
    }

    /**
     * Typed as a Creator of ItemLocation, yet it returns RestaurantLocation instances and arrays.
     */
    public static final Parcelable.Creator<ItemLocation> CREATOR = new Parcelable.Creator<ItemLocation>() {
        @Override
        public RestaurantLocation createFromParcel(Parcel parcel) {
            return new RestaurantLocation(parcel);
        }

        @Override
        public RestaurantLocation[] newArray(int i) {
            return new RestaurantLocation[i];
        }
    };
}
