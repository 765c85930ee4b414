/*
 * Extends ItemLocation with a petrol price read from the nested poi_data object, where 0.0 means
 * no price was given. The JSON constructor lets the parent parse the shared fields first. The
 * Parcel constructor and writeToParcel both handle the parent's data first and gasPrice last, so
 * the two must change together.
 */
package jagy.smartpark.ParkingClasses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PetrolLocation extends ItemLocation implements Parcelable {

    // Petrol station properties
    public double gasPrice = 0.0;

    public PetrolLocation(JSONObject jsonObject, boolean bNearest) throws Exception {
        super(jsonObject, bNearest);
        // A malformed poi_data or gas_price only leaves gasPrice at 0.0, and the station is still
        // built.
        try {
            if (!jsonObject.isNull("poi_data")) {
                // poi_data is taken as a string and parsed again, so it can arrive either as JSON
                // text or as a nested object.
                JSONObject poiDataObject = new JSONObject(jsonObject.getString("poi_data"));
                if (!poiDataObject.isNull("gas_price")) {
                    this.gasPrice = poiDataObject.getDouble("gas_price");
                }
            }
        } catch (JSONException ignored) {
            // Ignore the field on failure
        }
    }

    //###################### Parcelable interface ######################
    public PetrolLocation(Parcel in){
        super(in);
        gasPrice = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(gasPrice);
    }

    public static final Parcelable.Creator<ItemLocation> CREATOR = new Parcelable.Creator<ItemLocation>() {
        @Override
        public PetrolLocation createFromParcel(Parcel parcel) {
            return new PetrolLocation(parcel);
        }

        @Override
        public PetrolLocation[] newArray(int i) {
            return new PetrolLocation[i];
        }
    };
}
