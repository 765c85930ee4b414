/*
 * Holds a user's login, payment state, saved-card summary, name and car dimensions, and carries
 * them between screens as a Parcelable. writeToParcel and the Parcel constructor must keep the
 * same field order, because fields are read back by position, not by name.
 */
package jagy.smartpark.LoginClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartParkUser implements Parcelable
{
    public String login = null;
    public boolean hasCard;
    public int paymentType;
    public String lastFour;
    public String expiry;
    public String name;
    public boolean enabled = false;

    /**
     * Four entries, all zero by default. Rebuilding from a parcel replaces this with whatever
     * array was written.
     */
    public float[] carDimensions = {0,0,0,0};

    /**
     * Required by Parcelable so that the fragments' getParcelable calls can rebuild the object.
     */
    public static final Creator<SmartParkUser> CREATOR = new Creator<SmartParkUser>()
            {
                @Override
                public SmartParkUser createFromParcel(Parcel in)
                {
                    return new SmartParkUser(in);
                }

                @Override
                public SmartParkUser[] newArray(int size)
                {
                    return new SmartParkUser[size];
                }
            };

    public SmartParkUser(Parcel in)
    {
        paymentType = 400;
        hasCard = false;
        expiry = null;
        carDimensions[0] = 0;
        carDimensions[1] = 0;
        carDimensions[2] = 0;
        carDimensions[3] = 0;

        this.login = in.readString();
        // Booleans travel as a single byte written as 1 or 0, and any nonzero byte reads back as
        // true.
        this.hasCard = (in.readByte() != 0);
        this.paymentType = in.readInt();
        this.enabled = (in.readByte() != 0);
        this.carDimensions = in.createFloatArray();
        this.lastFour = in.readString();
        this.expiry = in.readString();
        this.name = in.readString();
    }

    /**
     * Only login is set; name and lastFour stay null, enabled stays false and carDimensions stays all
     * zeros.
     */
    public SmartParkUser(String number)
    {
        // The same defaults as the Parcel constructor, so a user built from a login alone has no
        // card and payment type 400.
        paymentType = 400;
        hasCard = false;
        expiry = null;
        this.login = number;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(login);
        dest.writeByte((byte) (hasCard ? 1 : 0));
        dest.writeInt(paymentType);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeFloatArray(carDimensions);
        dest.writeString(lastFour);
        dest.writeString(expiry);
        dest.writeString(name);
    }
}
