/*
 * Pairs a Bitmap with a text label so the two can be passed together inside a Parcel.
 * writeToParcel writes the bitmap and then the label, the Parcel constructor reads them back in
 * that same order, and CREATOR lets Android rebuild single instances and arrays.
 */
package jagy.smartpark.ParkingClasses;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapLinkObject implements Parcelable {


    public Bitmap bitmap;
    public String label;

    public static final Parcelable.Creator<BitmapLinkObject> CREATOR =
            new Parcelable.Creator<BitmapLinkObject>() {
                public BitmapLinkObject createFromParcel(Parcel in) {
                    return new BitmapLinkObject(in);
                }

                public BitmapLinkObject[] newArray(int size) {
                    return new BitmapLinkObject[size];
                }
            };

    public BitmapLinkObject() {
        bitmap = null;
        label = null;
    }

    public BitmapLinkObject(Parcel in) {
        bitmap = in.readParcelable(getClass().getClassLoader());
        label = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeParcelable(bitmap, flags);
        dest.writeString(label);
    }
}
