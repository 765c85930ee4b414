/*
 * Represents one parking location, built either from a JSON object or from a Parcel. The JSON
 * constructor walks every key, keeps defaults for keys that are missing or null, and rejects
 * objects lacking an id, coordinates or an operator icon, as well as those with status 20 unless
 * forDummyFeatures is set. It then stores the values through initFields along with the serialized
 * JSON. compareTo sorts by distance, getTimeRange formats the opening hours, and the Parcel
 * constructor reads fields in writeToParcel's order.
 */
package jagy.smartpark.ParkingClasses;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.joda.time.LocalTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemLocation implements Parcelable, Comparable {

    public int id;
    public String name;
    public String address;
    public String operatorName;
    public String operatorIcon;
    public String telephone;
    public String mapCode;
    public Location location;
    /**
     * Set to -1 by the JSON constructor when the key is absent or null. compareDistance sorts such
     * items first.
     */
    public double distance = 0.0;
    /**
     * Opening hours. The JSON constructor uses midnight for a missing value, so getTimeRange then
     * prints " 0:00 - 0:00".
     */
    public LocalTime startTime;
    public LocalTime endTime;
    public String shopUrl;
    /**
     * The whole source object serialized again by the JSON constructor.
     */
    public String jsonText;

    public static final Parcelable.Creator<ItemLocation> CREATOR =
            new Parcelable.Creator<ItemLocation>() {

                public ItemLocation createFromParcel(Parcel in) {
                    return new ItemLocation(in);
                }

                public ItemLocation[] newArray(int size) {
                    return new ItemLocation[size];
                }
            };

    /**
     * Reads in writeToParcel's order, which differs from the field order: operatorIcon comes
     * before operatorName, and jsonText before shopUrl.
     */
    public ItemLocation(Parcel in) {
        id = in.readInt();
        name = in.readString();
        address = in.readString();
        location = (Location) in.readValue(Location.class.getClassLoader());
        distance = in.readDouble();
        startTime = (LocalTime) in.readValue(LocalTime.class.getClassLoader());
        endTime = (LocalTime) in.readValue(LocalTime.class.getClassLoader());
        operatorIcon = in.readString();
        operatorName = in.readString();
        telephone = in.readString();
        mapCode = in.readString();
        jsonText = in.readString();
        shopUrl = in.readString();
    }

    public ItemLocation(JSONObject jobj, boolean forDummyFeatures) throws Exception {
        // Name and address default to null, and the other strings default to empty, so only name
        // and address can end up null.
        String param = "", nameParam = null, addParam = null, opnameParam = "", opiconParam = "",
                shopUrlParam = "", mapCodeParam = "", phoneParam = "";
        int idParam = -1, flagParam = 0;
        // 91 and 181 lie outside the valid latitude and longitude ranges, so they mark a missing
        // coordinate for the check after the loop.
        double latParam = 91, lonParam = 181, distanceParam = -1;
        LocalTime localStartEntry = LocalTime.MIDNIGHT, localEndEntry = LocalTime.MIDNIGHT;

        // parse json
        try {
            JSONObject jsonParent = jobj;
            Iterator<String> iter = jsonParent.keys();
            org.joda.time.format.DateTimeFormatter format = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");

            // Keys not named in the switch are ignored, and each key is handled by one case.
            while (iter.hasNext()) {
                param = iter.next();
                switch (param) {
                    case ("id"):
                        if (!jsonParent.isNull(param))
                            idParam = jsonParent.getInt(param);
                        break;
                    case ("name"):
                        if (!jsonParent.isNull(param))
                            nameParam = jsonParent.getString(param);
                        break;
                    case ("lat"):
                        if (!jsonParent.isNull(param))
                            latParam = jsonParent.getDouble(param);
                        break;
                    case ("lon"):
                        if (!jsonParent.isNull(param))
                            lonParam = jsonParent.getDouble(param);
                        break;
                    case ("address"):
                        if (!jsonParent.isNull(param))
                            addParam = jsonParent.getString(param);
                        break;
                    case ("mapcode"):
                        if (!jsonParent.isNull(param))
                            mapCodeParam = jsonParent.getString(param);
                        break;
                    // Times must match "HH:mm". A malformed time makes LocalTime.parse throw
                    // IllegalArgumentException, which is not a JSONException and so passes out of
                    // the constructor unchanged.
                    case ("start"):
                        if (!jsonParent.isNull(param))
                            localStartEntry = LocalTime.parse(jsonParent.getString(param), format);
                        break;
                    case ("end"):
                        if (!jsonParent.isNull(param))
                            localEndEntry = LocalTime.parse(jsonParent.getString(param), format);
                        break;
                    case ("operator_name"):
                        if (!jsonParent.isNull(param))
                            opnameParam = jsonParent.getString(param);
                        break;
                    case ("operator_icon"):
                        if (!jsonParent.isNull(param))
                            opiconParam = jsonParent.getString(param);
                        break;
                    case ("telephone"):
                        if (!jsonParent.isNull(param))
                            phoneParam = jsonParent.getString(param);
                        break;
                    case ("distance"):
                        if (!jsonParent.isNull(param))
                            distanceParam = jsonParent.getDouble(param);
                        break;
                    case ("shop_url"):
                        if (!jsonParent.isNull(param))
                            shopUrlParam = jsonParent.getString(param);
                        break;
                    case ("status"):
                        // With forDummyFeatures false, a status of 20 marks the item for
                        // rejection. A non-numeric status throws JSONException and becomes the
                        // generic failure.
                        if (!jsonParent.isNull(param) && jsonParent.getInt(param) == 20 && !forDummyFeatures)
                            flagParam = 1;
                        break;
                }
            }
            // Example: an object with id 5 and both coordinates but no operator_icon still fails,
            // because the icon default is the empty string.
            if (idParam == -1 || latParam == 91 || lonParam == 181 || opiconParam.equals("") || flagParam != 0) {
                throw new Exception("Failed to construct item");
            }

            // Each item gets its own Location carrying only the parsed latitude and longitude.
            Location locParam = new Location("SMARTPARK");
            locParam.setLatitude(latParam);
            locParam.setLongitude(lonParam);
            initFields(idParam, nameParam, addParam, locParam, distanceParam,
                    localStartEntry, localEndEntry, opnameParam, opiconParam, mapCodeParam,
                    phoneParam,shopUrlParam, jsonParent.toString());
        } catch (JSONException e) {
            throw new Exception("Failed to construct item");
        }
    }

    private void initFields(int idParam, String nameParam, String addParam, Location locParam, double distanceParam,
                            LocalTime stArg, LocalTime enArg, String opnameParam, String opiconParam,
                            String mapCodeParam, String phoneParam, String shopUrlParam, String jsonTextParam) {
        this.id = idParam;
        this.name = nameParam;
        this.address = addParam;
        this.location = locParam;
        this.distance = distanceParam;
        this.startTime = stArg;
        this.endTime = enArg;
        this.operatorIcon = opiconParam;
        this.operatorName = opnameParam;
        this.telephone = phoneParam;
        this.mapCode = mapCodeParam;
        this.shopUrl = shopUrlParam;
        this.jsonText = jsonTextParam;
    }

    /**
     * Equal distances return 0, and items without a distance (-1) sort first.
     */
    public int compareDistance(ItemLocation fs) {
        if (distance < fs.distance) return -1;
        else if (distance == fs.distance) return 0;
        else return 1;
    }

    public String getTimeRange() {
        // Hours are not padded and the output starts with a space: 8:05 to 22:30 gives " 8:05 -
        // 22:30". A null time stops the text at that point rather than throwing.
        String result = "";
        try {
            if (startTime.getMinuteOfHour() < 10)
                result += " " + String.valueOf(startTime.getHourOfDay()) + ":0" + String.valueOf(startTime.getMinuteOfHour());
            else
                result += " " + String.valueOf(startTime.getHourOfDay()) + ":" + String.valueOf(startTime.getMinuteOfHour());
            result += " -";
            if (endTime.getMinuteOfHour() < 10)
                result += " " + String.valueOf(endTime.getHourOfDay()) + ":0" + String.valueOf(endTime.getMinuteOfHour());
            else
                result += " " + String.valueOf(endTime.getHourOfDay()) + ":" + String.valueOf(endTime.getMinuteOfHour());
        } catch (NullPointerException e) {
        }
        return result;
    }

    @Override
    public int compareTo(Object obj) {
        // Sorting ascending puts the nearest items first. Any other object type throws
        // ClassCastException.
        return compareDistance((ItemLocation) obj);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's reads, including the swapped pairs
        // operatorIcon/operatorName and jsonText/shopUrl.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeValue(location);
        dest.writeDouble(distance);
        dest.writeValue(startTime);
        dest.writeValue(endTime);
        dest.writeString(operatorIcon);
        dest.writeString(operatorName);
        dest.writeString(telephone);
        dest.writeString(mapCode);
        dest.writeString(jsonText);
        dest.writeString(shopUrl);
    }
}
