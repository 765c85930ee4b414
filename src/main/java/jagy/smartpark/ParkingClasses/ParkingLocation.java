/*
 * Builds a parking lot record from one JSON object, checks that it has an id and coordinates, and
 * keeps its fare periods, size limits and availability status; the object can be flattened into an
 * Android Parcel and rebuilt through CREATOR, and both sides use the same field order. computeFare
 * prices a stay by calling calcFare, which alternates between capped periods in maxFares and
 * normal periods in fares. It uses nextFeeChange to find where the next capped period starts and
 * calcFareUntil to price normal periods segment by segment through FareStruct. All times in the
 * pricing code are second offsets from EPOCH, and the result lands in fare and durationSecs, which
 * compareCharge uses for ordering and getFareLabel formats through formatDuration. Static helpers
 * also pick map marker icons and format times for display.
 */
package jagy.smartpark.ParkingClasses;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it, and passing any other type
 * throws ClassCastException. Sorting a list of these orders by the fare field, which stays 0 until
 * computeFare runs.
 */
public class ParkingLocation implements Parcelable, Comparable {

    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel written by
     * writeToParcel; newArray only allocates an empty typed array.
     */
    public static final Creator<ParkingLocation> CREATOR = new Creator<ParkingLocation>() {
        @Override
        public ParkingLocation createFromParcel(Parcel in) {
            return new ParkingLocation(in);
        }

        @Override
        public ParkingLocation[] newArray(int size) {
            return new ParkingLocation[size];
        }
    };

    public int id;
    public String name;
    public String address;
    /**
     * -1 marks a missing fee, both as the default and when the JSON value is null.
     */
    public double fee = -1;
    /**
     * Normal fare periods, sorted by FareStruct's own order after parsing; calcFareUntil prices
     * segments from these.
     */
    public ArrayList<FareStruct> fares;
    /**
     * Capped fare periods from entries whose "is_max_fee" is true; calcFare tries them first and
     * nextFeeChange looks for their start times.
     */
    public ArrayList<FareStruct> maxFares;
    /**
     * Built from the JSON "lat" and "lon" values; the constructor rejects the record when either
     * is missing.
     */
    public Location location;
    /**
     * Never read from JSON; it starts at 0.0 and serves only as the tie-breaker in compareCharge
     * when two fares are equal.
     */
    public double rank        = 0.0;
    public double distance    = 0.0;
    public String operatorCode;
    public String mapCode;
    /**
     * Holds plJSON.toString() from the JSON constructor; it is not written to the Parcel, so an
     * instance rebuilt from one has it null.
     */
    public String rawJson;
    /**
     * Set by computeFare from calcFare's total amount; getFareLabel shows it with the fraction
     * dropped.
     */
    public double  fare;
    /**
     * Seconds covered by the priced fare, set by computeFare together with fare.
     */
    public long    durationSecs;

    /**
     * The JSON constructor passes null here; only the Parcel constructor can restore a value.
     */
    public String         label;
    /**
     * The JSON constructor stores -1 here when "capacity" is absent or null.
     */
    public int            capacity         = 0;

    public ArrayList<VehicleType> sizeLimits;
    /**
     * Length, breadth, height and weight start at zero and are filled from "parking_size_limits".
     */
    public DimensionsClass        dimensions;
    /**
     * currentStatus reports this value only while statusTime is under 20 minutes old.
     */
    public AvailabilityStatus     status;
    public DateTime               statusTime;
    public String                 note;
    /**
     * Not written to the Parcel; an instance rebuilt from one keeps the default false.
     */
    public boolean                managed = false;

    /**
     * Built in the default time zone; every long time value in the fare code counts seconds from
     * this instant, and EPOCH.plusSeconds turns one back into a date.
     */
    public static DateTime EPOCH   = new DateTime(1970,1,1,0,0);


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read. Each list is preceded by a byte, where 0x01 means a list
     * follows and any other value means null.
     */
    public ParkingLocation(Parcel in) {
        id = in.readInt();
        operatorCode = in.readString();
        name = in.readString();
        address = in.readString();
        rank  = in.readDouble();
        distance  = in.readDouble();
        fee = in.readDouble();
        if (in.readByte() == 0x01) {
            fares = new ArrayList<FareStruct>();
            in.readList(fares, FareStruct.class.getClassLoader());
        } else {
            fares = null;
        }
        if (in.readByte() == 0x01) {
            maxFares = new ArrayList<FareStruct>();
            in.readList(maxFares, FareStruct.class.getClassLoader());
        } else {
            maxFares = null;
        }
        location = (Location) in.readValue(Location.class.getClassLoader());
        label = in.readString();
        capacity = in.readInt();
        if (in.readByte() == 0x01) {
            sizeLimits = new ArrayList<VehicleType>();
            in.readList(sizeLimits, VehicleType.class.getClassLoader());
        } else {
            sizeLimits = null;
        }
        dimensions = (DimensionsClass) in.readValue(DimensionsClass.class.getClassLoader());
        // The status travels as its enum ordinal, so AvailabilityStatus must have the same order
        // when writing and reading; an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        status = AvailabilityStatus.values()[in.readInt()];
        statusTime = (DateTime) in.readValue(DateTime.class.getClassLoader());
        mapCode  = in.readString();
        note     = in.readString();
        fare = in.readDouble();
        durationSecs = in.readLong();
    }

    /**
     * Reads each known key of plJSON into locals, then copies them into the fields through
     * assignFields only after the required ones are present. A JSONException from any getter
     * becomes a plain Exception with a fixed message, while other exceptions, such as a badly
     * formed time string, leave the constructor unchanged. isTokyo affects only the handling of
     * the "status" key.
     */
    public ParkingLocation(JSONObject plJSON, boolean isTokyo) throws Exception {
        try {
            ArrayList<FareStruct> fares       = new ArrayList<FareStruct>();
            ArrayList<FareStruct> maxFares    = new ArrayList<FareStruct>();
            ArrayList<VehicleType> sizeLimits = new ArrayList<VehicleType>();
            // -1, 91 and 181 are out-of-range sentinels: a valid latitude stays within ±90 and a
            // valid longitude within ±180, so the check after the loop can tell that an id or
            // coordinate was never read.
            int id = -1;
            String name    = null,
                   operatorCode = null,
                   address = null,
                   mapCode = null;
            double fee = -1,
                   lat = 91,
                   lon = 181,
                   distance = -1;
            int capacity = -1;
            DimensionsClass dimensions = new DimensionsClass(0,0,0,0);
            AvailabilityStatus status  = AvailabilityStatus.Unknown;
            // Defaults to the parse time, so a record without "status_updated_at" counts as fresh
            // for 20 minutes in currentStatus.
            DateTime statusTime  = DateTime.now();
            boolean hasError = false;
            boolean managed = false;
            boolean durOnly;
            JSONArray fareList;
            JSONObject ps;
            JSONArray sizeLimitList;

            // Go through the list of field names
            for (Iterator<String> it = plJSON.keys(); it.hasNext();) {
                final String key = it.next();
                // Keys not listed here are ignored, and keys may arrive in any order.
                switch (key) {
                    case "id":
                        // getInt throws JSONException on a null or non-numeric value, which makes
                        // the whole construction fail.
                        id = plJSON.getInt(key);
                        break;
                    case "name":
                        name = (plJSON.isNull(key)) ? null : plJSON.getString(key);
                        break;
                    case "distance":
                        distance = (plJSON.isNull(key)) ? -1.0 : plJSON.getDouble(key);
                        break;
                    case "fee":
                        fee = (plJSON.isNull(key)) ? -1 : plJSON.getDouble(key);
                        break;
                    case "parking_fees":
                        // Each element of the array becomes one FareStruct, placed in maxFares or
                        // fares by its "is_max_fee" flag.
                        fareList = plJSON.getJSONArray(key);
                        durOnly = false;
                        double fixedFee = -1,
                                incrFee = -1;
                        long fixedMins = -1;
                        long incrMins = -1;
                        LocalTime startTime = LocalTime.MIDNIGHT;
                        LocalTime endTime = LocalTime.MIDNIGHT;
                        ArrayList<WeekDay> feeDays;
                        for (int i = 0; i < fareList.length(); i++) {
                            ps = fareList.getJSONObject(i);
                            // Reset for each element so that nothing from the previous fare
                            // carries over when a key is absent.
                            fixedFee = -1;
                            incrFee = -1;
                            fixedMins = -1;
                            incrMins = -1;
                            startTime = LocalTime.MIDNIGHT;
                            endTime = LocalTime.MIDNIGHT;
                            durOnly = false;
                            feeDays = new ArrayList<>();
                            // Start and end times must be in 24-hour "HH:mm" form; a time that
                            // doesn't match makes LocalTime.parse throw, which is not a
                            // JSONException and so escapes the catch below.
                            org.joda.time.format.DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
                            for (Iterator<String> it2 = ps.keys(); it2.hasNext();) {
                                final String key2 = it2.next();
                                switch (key2) {
                                    case "fee_type":
                                        // Any value other than "duration" leaves durOnly false.
                                        durOnly = ps.getString(key2).equals("duration");
                                        break;
                                    case "charge":
                                        if (!ps.isNull(key2))
                                            fixedFee = ps.getDouble(key2);
                                        break;
                                    case "charge_for_mins":
                                        if (!ps.isNull(key2))
                                            fixedMins = ps.getInt(key2);
                                        break;
                                    case "incr_charge":
                                        if (!ps.isNull(key2))
                                            incrFee = ps.getDouble(key2);
                                        break;
                                    case "incr_charge_for_mins":
                                        if (!ps.isNull(key2))
                                            incrMins = ps.getInt(key2);
                                        break;
                                    case "start":
                                        if (!ps.isNull(key2))
                                            startTime = LocalTime.parse(ps.getString(key2), dtf);
                                        break;
                                    case "end":
                                        if (!ps.isNull(key2))
                                            endTime = LocalTime.parse(ps.getString(key2), dtf);
                                        break;
                                    case "fee_days":
                                        if (!ps.isNull(key2)) {
                                            List<String> weekDays = Arrays.asList(
                                                    ps.getString(key2).split("\\s*,\\s*"));
                                            for (int j = 0; j < weekDays.size(); j++) {
                                                switch (weekDays.get(j)) {
                                                    case "Mon":
                                                        feeDays.add(WeekDay.Monday);
                                                        break;
                                                    case "Tue":
                                                        feeDays.add(WeekDay.Tuesday);
                                                        break;
                                                    case "Wed":
                                                        feeDays.add(WeekDay.Wednesday);
                                                        break;
                                                    case "Thu":
                                                        feeDays.add(WeekDay.Thursday);
                                                        break;
                                                    case "Fri":
                                                        feeDays.add(WeekDay.Friday);
                                                        break;
                                                    case "Sat":
                                                        feeDays.add(WeekDay.Saturday);
                                                        break;
                                                    case "Sun":
                                                        feeDays.add(WeekDay.Sunday);
                                                        break;
                                                    case "Hol":
                                                        feeDays.add(WeekDay.Holiday);
                                                        break;
                                                    case "All":
                                                        feeDays.add(WeekDay.Monday);
                                                        feeDays.add(WeekDay.Tuesday);
                                                        feeDays.add(WeekDay.Wednesday);
                                                        feeDays.add(WeekDay.Thursday);
                                                        feeDays.add(WeekDay.Friday);
                                                        feeDays.add(WeekDay.Saturday);
                                                        feeDays.add(WeekDay.Sunday);
                                                        feeDays.add(WeekDay.Holiday);
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                            // Assume that each fee period lasts at most 24 hours
                            // and that if the end is less than start, the fee period
                            // wraps around to the next day.
                            if (fixedMins == -1) {
                                // When start and end are equal, including when both keep the LocalTime.MIDNIGHT
                                // default, this gives 0 and then 0 + 1440 = 1440, a full-day
                                // period.
                                fixedMins = (endTime.getHourOfDay() * 60 + endTime.getMinuteOfHour())
                                        - (startTime.getHourOfDay() * 60 + startTime.getMinuteOfHour());
                                // Runs only when "charge_for_mins" was absent or null. Example:
                                // start 22:00 and end 06:00 give 360 − 1320 = −960, and the wrap
                                // adds 1440 for 480 minutes; start 08:00 and end 18:00 give 600
                                // with no wrap.
                                if ((startTime.getHourOfDay() * 60 + startTime.getMinuteOfHour())
                                        >= (endTime.getHourOfDay() * 60 + endTime.getMinuteOfHour())) {
                                    fixedMins += 1440;
                                }
                            }
                            FareStruct fareItem =  new FareStruct(
                                    fixedFee,
                                    fixedMins,
                                    incrFee,
                                    incrMins,
                                    startTime,
                                    endTime,
                                    feeDays,
                                    durOnly);
                            // "is_max_fee" is read with getBoolean, so every fare element must
                            // carry it; a missing key throws JSONException and the location is
                            // rejected.
                            if (ps.getBoolean("is_max_fee")) {
                                maxFares.add(fareItem);
                            }
                            else
                                fares.add(fareItem);
                        }
                        break;
                    case "lat":
                        lat = plJSON.getDouble(key);
                        break;
                    case "lon":
                        lon = plJSON.getDouble(key);
                        break;
                    case "address":
                        address = (plJSON.isNull(key)) ? null : plJSON.getString(key);
                        break;
                    case "capacity":
                        capacity = (plJSON.isNull(key)) ? -1 : plJSON.getInt(key);
                        break;
                    case "parking_size_limits":
                        // All elements write into the one shared dimensions object, so a later
                        // element's length, width, height or weight overwrites an earlier one, and
                        // "width" is stored as breadth. RV and Box flags accumulate across
                        // elements.
                        sizeLimitList = plJSON.getJSONArray(key);
                        for (int i = 0; i < sizeLimitList.length(); i++) {
                            ps = sizeLimitList.getJSONObject(i);
                            for (Iterator<String> it2 = ps.keys(); it2.hasNext();) {
                                final String key2 = it2.next();
                                switch (key2) {
                                    case "length":
                                        if (!ps.isNull(key2))
                                            dimensions.length = ps.getDouble(key2);
                                        break;
                                    case "width":
                                        if (!ps.isNull(key2))
                                            dimensions.breadth = ps.getDouble(key2);
                                        break;
                                    case "height":
                                        if (!ps.isNull(key2))
                                            dimensions.height = ps.getDouble(key2);
                                        break;
                                   case "weight":
                                        if (!ps.isNull(key2))
                                            dimensions.weight = ps.getDouble(key2);
                                        break;
                                   case "is_rv_ok":
                                        if (ps.getBoolean(key2)) sizeLimits.add(VehicleType.RV);
                                        break;
                                   case "is_box_ok":
                                        if (ps.getBoolean(key2)) sizeLimits.add(VehicleType.Box);
                                        break;
                                }
                            }
                        }
                        // Unknown is added only when this key exists and no vehicle type was
                        // allowed; without the key, sizeLimits stays an empty list.
                        if (sizeLimits.size() == 0)
                            sizeLimits.add(VehicleType.Unknown);
                        break;
                    case "status_code":
                        if (!plJSON.isNull(key)) {
                            int sc = plJSON.getInt(key);
                            // Codes outside 0–3 leave status at its current value.
                            switch (sc) {
                                case 0:
                                    status = AvailabilityStatus.Unknown;
                                    break;
                                case 1:
                                    status = AvailabilityStatus.Available;
                                    break;
                                case 2:
                                    status = AvailabilityStatus.Limited;
                                    break;
                                case 3:
                                    status = AvailabilityStatus.Full;
                                    break;
                            }
                        }
                        break;
                    case "status_updated_at":
                        if (!plJSON.isNull(key)) {
                            String timeString = plJSON.getString(key);
                            // The 'Z' is a quoted literal, so the time is parsed in the default
                            // zone and then moved 9 hours forward. A value with milliseconds fails
                            // the first pattern and is retried with ".SSS"; if that also fails,
                            // the exception leaves the constructor.
                            org.joda.time.format.DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            try {
                                statusTime = DateTime.parse(timeString, dtf).plusHours(9);
                            }
                            catch (Exception exc) {
                                dtf = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                statusTime = DateTime.parse(timeString, dtf).plusHours(9);
                            }
                        }
                        break;
                    case "operator_code":
                        operatorCode = (plJSON.isNull(key)) ? null : plJSON.getString(key);
                        break;
                    case "mapcode":
                        mapCode = (plJSON.isNull(key)) ? null : plJSON.getString(key);
                        break;
                    case "status":
                        // Only the value 20 marks an error, and only when isTokyo is false; a
                        // marked location is rejected after the loop.
                        hasError = (plJSON.isNull(key)) ? false :
                                (plJSON.getInt(key) == 20 && !isTokyo);
                        break;
                    case "is_managed":
                        managed = (plJSON.isNull(key)) ? false : plJSON.getBoolean(key);
                        break;
                }
            }

            // FareStruct's natural order decides the sequence; calcFareUntil takes the first
            // matching fare in this list, so the order decides which fare prices a segment.
            if (fares.size() > 0) {
                Collections.sort(fares);
            }

            // Rejects the record when id, lat or lon was never read or the "status" key marked an
            // error.
            if (id == -1 || lat == 91 || lon == 181 || hasError) {
                throw new Exception("Failed to construct parking location");
            }

            // The provider name is only a label on the Location; only latitude and longitude are
            // set.
            Location loc = new Location("SMARTPARK");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            // rank is the field's value at this point, which is still its 0.0 initializer, and
            // label is null.
            assignFields (id, name, address, fee, fares, maxFares, loc, rank, distance,
                            null, capacity, sizeLimits, dimensions, status, statusTime, operatorCode,
                            mapCode, plJSON.toString(), managed);
        }
        catch (JSONException exc) {
            throw new Exception("Failed to construct parking location");
        }

    }

    /**
     * Returns the earliest start of a capped fare that lies at or after from and before until, or
     * until itself when there is none. Only maxFares entries that are not duration-only count.
     * Each start time is placed on from's day and pushed forward by whole days until it is no
     * longer before from; appliesOn is then checked for that single day, so a fare that doesn't
     * apply then is skipped. Example: from at 10:30 and a capped fare starting at 08:00 give 08:00
     * the next day, returned if that comes before until.
     */
    private long nextFeeChange(long from, long until) {

        // Sentinel larger than any offset this method looks for; while it is unchanged, no
        // candidate was found and until is returned.
        long nextChange = 100000000001L;

        if (maxFares.size() > 0) {
            DateTime currTime = EPOCH.plusSeconds((int) from);
            for (int i = 0; i < maxFares.size(); i++) {
                if (!maxFares.get(i).durationOnly) {
                    DateTime dTime = currTime.withTime(
                            maxFares.get(i).startTime.getHourOfDay(),
                            maxFares.get(i).startTime.getMinuteOfHour(),
                            0,
                            0);
                    // Move forward a day at a time until the start is no longer in the past.
                    while (dTime.isBefore(currTime))
                        dTime = dTime.plusDays(1);
                    if (maxFares.get(i).appliesOn(dTime)) {
                        // Converts the candidate back to seconds since EPOCH; a start exactly at
                        // until does not count.
                        if ((dTime.getMillis() / 1000L - EPOCH.getMillis() / 1000L) < until)
                            nextChange = Math.min(
                                    nextChange,
                                    dTime.getMillis() / 1000L - EPOCH.getMillis() / 1000L);
                    }
                }
            }
        }

        if (nextChange < 100000000001L)
            until = nextChange;

        return until;

    }

    /**
     * Colors 0–3 pick a numbered pin, and pinIndex must be 0–3 or the array index throws. Codes
     * 100–103 select fixed icons. Any other value is read as an ARGB color, and only its hue is
     * used.
     */
    public static BitmapDescriptor getMarkerIcon(int color, int pinIndex) {

        float[] hsv = new float[3];
        int drawableId = -1;
        switch (color) {
            case 0:
                int[] greenMarkers = {
                        R.drawable.pin_green_1,
                        R.drawable.pin_green_2,
                        R.drawable.pin_green_3,
                        R.drawable.pin_green_4
                };

                drawableId = greenMarkers[pinIndex];
                break;

            case 1:
                int[] orangeMarkers = {
                        R.drawable.pin_orange_1,
                        R.drawable.pin_orange_2,
                        R.drawable.pin_orange_3,
                        R.drawable.pin_orange_4
                };
                drawableId = orangeMarkers[pinIndex];
                break;

            case 2:
                int[] redMarkers = {
                        R.drawable.pin_red_1,
                        R.drawable.pin_red_2,
                        R.drawable.pin_red_3,
                        R.drawable.pin_red_4
                };
                drawableId = redMarkers[pinIndex];
                break;

            case 3:
                int[] blueMarkers = {
                        R.drawable.pin_blue_1,
                        R.drawable.pin_blue_2,
                        R.drawable.pin_blue_3,
                        R.drawable.pin_blue_4
                };
                drawableId = blueMarkers[pinIndex];
                break;

            case 100:
                drawableId = R.drawable.smartpark_icon;
                break;

            case 101:
                drawableId = R.drawable.smartpark_icon_available;
                break;

            case 102:
                drawableId = R.drawable.smartpark_icon_limited;
                break;

            case 103:
                drawableId = R.drawable.smartpark_icon_full;
                break;
        }

        BitmapDescriptor icon = null;

        // -1 means no case matched, so color is treated as an ARGB value.
        if (drawableId != -1) {
            icon = BitmapDescriptorFactory.fromResource(drawableId);
        } else {
            // Example: 0xFF0000FF, opaque blue, gives hue 240, and the default marker tinted with
            // that hue is returned.
            Color.colorToHSV(color, hsv);
            icon = BitmapDescriptorFactory.defaultMarker(hsv[0]);
        }

        return icon;
    }

    /**
     * Prices the normal fares from from towards until, one segment at a time, with both values as
     * second offsets from EPOCH. Each pass takes the first entry in fares whose appliesOn accepts
     * the current start and whose calculateFee gives an amount above -1. It adds that amount and
     * the segment's getDurationSecs to the total, then moves from forward by that duration. A
     * flagged segment ends the walk: with tripFare it returns that segment alone, otherwise the
     * running total.
     */
    private PriceInfo calcFareUntil(long from, long until, boolean tripFare) {

        boolean hasFare,
                applied;
        long secsToNext;
        PriceInfo rates;
        PriceInfo fareTotal = new PriceInfo(0);
        double dtFee;
        DateTime startTime;
        int startHour, startMin, startSec;
        // With a zero segment duration from would never advance; the counter ends the loop after
        // 4000 passes with a default PriceInfo.
        int tries = 0;
        boolean useAltFee = false;

        do {
            tries++;
            if (fares.size() > 0) {

                hasFare = false;
                for (int i = 0; i < fares.size(); i++) {

                    // The time of day goes to the fare as seconds since midnight, e.g. 13:45:30
                    // gives 13·3600 + 45·60 + 30 = 49530.
                    startTime = EPOCH.plusSeconds((int) from);
                    applied = fares.get(i).appliesOn(startTime);

                    if (applied) {
                        startHour = startTime.getHourOfDay();
                        startMin  = startTime.getMinuteOfHour();
                        startSec  = startTime.getSecondOfMinute();

                        rates = fares.get(i).calculateFee(
                                startHour * 3600 + startMin * 60 + startSec,
                                from,
                                until,
                                useAltFee);
                        dtFee = rates.amount;
                        // An amount of -1 or less means this fare could not price the span, so the
                        // next fare is tried.
                        if (dtFee > -1) {
                            secsToNext   = fares.get(i).getDurationSecs(
                                    startHour * 3600 + startMin * 60 + startSec,
                                    useAltFee);
                            hasFare = true;
                            // Stores the segment's own length so that a segment returned alone
                            // carries its duration.
                            rates.timeSecs = secsToNext;
                            fareTotal.amount += rates.amount;
                            fareTotal.timeSecs += secsToNext;
                            if (rates.flagged) {
                                return tripFare ? rates : fareTotal;
                            }
                            // Every segment after the first is priced with useAltFee true.
                            useAltFee = true;
                            // The next segment starts where this one ends.
                            from += secsToNext;
                            // Restarts the search from the first fare for the next segment.
                            break;
                        }
                    }
                }

                // No fare covers the current start, so the span cannot be priced and a default
                // PriceInfo is returned.
                if (!hasFare) return new PriceInfo();

            }
            else return new PriceInfo();
            if (tries == 4000) {
                return new PriceInfo();
            }

        } while (until > from);

        return new PriceInfo();

    }

    /**
     * Builds a label from days, hours, minutes and, in the abbreviated form only, seconds, each
     * followed by a unit string from the app resources. Example: 93784 s leaves 7384 s after one
     * day, 7384 / 3600 gives 2 hours, and the remaining 184 s give 3 minutes and 4 seconds; the
     * full form drops the 4 seconds. Negative values take the other branch, where each part is
     * rounded toward zero and so keeps the minus sign.
     */
    public static String formatDuration(long secondsVal, boolean abbr) {

        String durLabel = "";

        int hoursVal, daysVal, minsVal, secsVal;

        if (secondsVal >= 0) {
            daysVal = (int) (secondsVal / 86400);
            hoursVal = (int) (secondsVal % 86400) / 3600;
            minsVal = (int) ((secondsVal - 86400 * daysVal) % 3600) / 60;
            secsVal = (int) ((secondsVal - 86400 * daysVal) % 3600 % 60);

        } else {
            daysVal = (int) Math.ceil(secondsVal / 86400.0);
            hoursVal = (int) Math.ceil(secondsVal % 86400 / 3600.0);
            minsVal = (int) Math.ceil((secondsVal - 86400 * daysVal) % 3600 / 60);
            secsVal = (int) Math.ceil((secondsVal - 86400 * daysVal) % 3600 % 60);
        }
        // Days lead the label when non-zero; later parts are appended with no separator, except
        // the space before seconds.
        if (abbr) {
            if (daysVal != 0) {
                durLabel = String.valueOf(daysVal) + SmartPark.getAppContext()
                        .getString(R.string.days_short);
            }
        }
        else {
            if (daysVal != 0) {
                durLabel = String.valueOf(daysVal) + SmartPark.getAppContext()
                        .getString(R.string.days);
            }
        }

        if (abbr) {
            if (hoursVal != 0)
                durLabel += String.valueOf(hoursVal) + SmartPark.getAppContext()
                        .getString(R.string.hrs_short);
        }
        else {
            if (hoursVal != 0)
                durLabel += String.valueOf(hoursVal) + SmartPark.getAppContext()
                        .getString(R.string.hrs);

        }
        if (abbr) {
            // In the abbreviated form minutes appear whenever hours do, even at zero, so 7200 s
            // gives 2 hours and then 0 minutes, while the full form gives only 2 hours.
            if (minsVal != 0 || hoursVal != 0)
                durLabel += String.valueOf(minsVal) + SmartPark.getAppContext()
                        .getString(R.string.mins_short);
        }
        else {
            if (minsVal != 0)
                durLabel += String.valueOf(minsVal) + SmartPark.getAppContext()
                        .getString(R.string.mins);
        }
        if (abbr) {
            // Seconds appear when non-zero, or when there are neither hours nor minutes to show.
            if (secsVal != 0 || (minsVal == 0 && hoursVal == 0))
                durLabel += " " + String.valueOf(secsVal) + SmartPark.getAppContext()
                        .getString(R.string.seconds_short);
        }

        if (durLabel.equals("")) durLabel = SmartPark.getAppContext()
                .getString(R.string.zero_mins);

        // A whole number of days with no hours or minutes is cut down to days alone, e.g. 172800 s
        // gives 2 days; in the abbreviated form this happens only when seconds are also zero, so
        // 86430 s keeps its 30 seconds.
        if (hoursVal == 0 && minsVal == 0 && daysVal != 0) {
            if (abbr) {
                if (secsVal == 0) {
                    durLabel = String.valueOf(daysVal) + SmartPark.getAppContext()
                            .getString(R.string.days_short);
                }
            }
            else {
                durLabel = String.valueOf(daysVal) + SmartPark.getAppContext()
                        .getString(R.string.days);
            }
        }
        // Up to 5400 s (90 minutes) everything is restated in minutes, e.g. 5400 gives 90 minutes,
        // while 5401 keeps the hour form. In the full form, values under 60 s show as zero
        // minutes, because seconds appear only in the abbreviated form.
        if (secondsVal < 5401) {
            durLabel = "";
            if (secondsVal >= 0) {
                // Example: 3725 s gives 62 minutes and 5 seconds, shown as 62 minutes in the full
                // form and as 62 minutes plus 5 seconds in the abbreviated form.
                minsVal = (int) (secondsVal / 60);
                secsVal = (int) (secondsVal % 60);
            } else {
                minsVal = (int) Math.ceil(secondsVal / 60);
                secsVal = (int) Math.ceil(secondsVal % 60);
            }
            if (abbr) {
                if (minsVal != 0)
                    durLabel += String.valueOf(minsVal) + SmartPark.getAppContext()
                            .getString(R.string.mins_short);
            }
            else {
                if (minsVal != 0)
                    durLabel += String.valueOf(minsVal) + SmartPark.getAppContext()
                            .getString(R.string.mins);
                else
                    durLabel = SmartPark.getAppContext().getString(R.string.zero_mins);
            }
            if (abbr) {
                // Example: 45 s gives " 45" and the seconds unit, with a leading space, since the
                // minute part is empty.
                if (secsVal != 0 || minsVal == 0)
                    durLabel += " " + String.valueOf(secsVal) + SmartPark.getAppContext()
                            .getString(R.string.seconds_short);
            }
        }
        return durLabel;

    }

    /**
     * Formats the value as abbreviated weekday and 24-hour time, such as "Mon 14:05" in an English
     * locale, using the default locale and the value's own zone. A null or unformattable value
     * yields an empty string, because every exception is swallowed.
     */
    public static String formatDateTime(DateTime dtVal) {

        String timeStr = "";
        org.joda.time.format.DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("EEE HH:mm");

        try {
            timeStr = dtVal.toString(dtf);
        }
        catch (IllegalArgumentException exc) {
        }
        catch (Exception exc) {
        }

        return timeStr;

    }

    /**
     * Stores each argument directly in the matching field; the lists and objects are the ones the
     * caller built, not copies.
     */
    private void assignFields(
                    int id,
                    String name,
                    String address,
                    double fee,
                    ArrayList<FareStruct> fares,
                    ArrayList<FareStruct> maxFares,
                    Location location,
                    double rank,
                    double distance,
                    String label,
                    int capacity,
                    ArrayList<VehicleType> sizeLimits,
                    DimensionsClass dimensions,
                    AvailabilityStatus status,
                    DateTime statusTime,
                    String operator,
                    String mapCode,
                    String rawJSON,
                    boolean managed) {

        this.id        = id;
        this.name      = name;
        this.address   = address;
        this.fee       = fee;
        this.fares     = fares;
        this.maxFares  = maxFares;
        this.location  = location;
        this.rank      = rank;
        this.distance  = distance;
        this.label     = label;
        this.capacity  = capacity;
        this.sizeLimits = sizeLimits;
        this.dimensions = dimensions;
        this.status    = status;
        this.statusTime = statusTime;
        this.operatorCode = operator;
        this.mapCode   = mapCode;
        this.rawJson   = rawJSON;
        this.managed   = managed;

    }


    @Override
    public int compareTo(Object obj) {

        ParkingLocation pl = (ParkingLocation) obj;

        return compareCharge(pl);

    }

    /**
     * Orders by fare ascending, then by rank ascending. Equal fare and equal rank give 0.
     */
    public int compareCharge(ParkingLocation pl) {

        int result;
        result = -1;
        if (fare < pl.fare) {
            result = -1;
        } else if (fare == pl.fare) {
            if (rank < pl.rank) result = -1;
            else if (rank == pl.rank) result = 0;
            else result = 1;
        } else result = 1;

        return result;

    }

    /**
     * Trusts status only while it is fresh: under 20 minutes (1200 s) after statusTime, otherwise
     * Unknown. Example: an update 19 minutes ago (1140 s) returns status, one 21 minutes ago
     * returns Unknown. A statusTime in the future gives a negative age and also counts as fresh.
     */
    public AvailabilityStatus currentStatus() {
        AvailabilityStatus pStatus = AvailabilityStatus.Unknown;
        long age = DateTime.now().getMillis() - statusTime.getMillis();
        if ((age / 1000) < 20 * 60)
            pStatus = status;

        return pStatus;
    }

    /**
     * Prices a stay of requestedDurationSecs starting at ftime. While a capped fare from maxFares
     * applies at the current start, it prices one capped period, compares it with calcFareUntil
     * over the same span and keeps the cheaper one. When no capped fare applies, it prices normal
     * fares with calcFareUntil up to the next capped start from nextFeeChange, then tries capped
     * fares again. With tripFare set, the last priced segment is returned instead of the running
     * total.
     */
    public PriceInfo calcFare(DateTime ftime, long requestedDurationSecs, boolean tripFare) {

        // fstart is an offset from EPOCH with getMillis() values divided by 1000.
        // requestedDurationSecs is added to it directly, so it must be in the same units as fstart.
        long fstart = ftime.getMillis() / 1000L - EPOCH.getMillis() / 1000L;
        long fend   = fstart + requestedDurationSecs;

        boolean hasFare,
                applied;
        long secsToNext;
        PriceInfo currFee;
        double dtFee;
        DateTime currTime;
        int startHour, startMin, startSec;
        int tries = 0;
        boolean useAltFee = false;
        // Turned off after a pass in which no capped fare applied, and on again after each stretch
        // of normal fares.
        boolean useMaxFee = true;

        PriceInfo fareTotal = new PriceInfo(0);

        do {

            tries++;

            // Use a maximum fare scheme if one exists; otherwise, use the normal parking scheme.
            if (maxFares.size() > 0 && useMaxFee) {

                hasFare = false;
                for (int i = 0; i < maxFares.size(); i++) {

                    currTime = EPOCH.plusSeconds((int) fstart);
                    applied = maxFares.get(i).appliesOn(currTime);
                    if (applied) {
                        startHour = currTime.getHourOfDay();
                        startMin = currTime.getMinuteOfHour();
                        startSec = currTime.getSecondOfMinute();
                        currFee = maxFares.get(i).calculateFee(
                                startHour * 3600 + startMin * 60 + startSec,
                                fstart,
                                fend,
                                useAltFee);
                        dtFee = currFee.amount;

                        if (dtFee > -1) {
                            // Always asks for the base duration with useAltFee false, even when
                            // calculateFee above used the alternate fee.
                            secsToNext = maxFares.get(i).getDurationSecs(
                                    startHour * 3600 + startMin * 60 + startSec, false);
                            // Normal fare over the same span; the lower of it and the max fare is chosen.
                            PriceInfo sfee = calcFareUntil(
                                    fstart,
                                    currFee.flagged ? fend : fstart + secsToNext,
                                    tripFare);

                            PriceInfo chosenFee = new PriceInfo();

                            // Ties go to the normal fare. Example: capped 1500 against normal 1200
                            // keeps 1200 with the normal fare's time, while capped 1500 against
                            // normal 1800, or against a normal amount of -1 or less, keeps 1500
                            // for the capped period's length.
                            if (sfee.amount > -1 && sfee.amount <= dtFee) {
                                chosenFee.amount = sfee.amount;
                                chosenFee.timeSecs = sfee.timeSecs;
                            }
                            else {
                                chosenFee.amount = currFee.amount;
                                chosenFee.timeSecs = secsToNext;
                            }

                            fareTotal.amount += chosenFee.amount;
                            fareTotal.timeSecs += chosenFee.timeSecs;
                            // The next segment starts where the chosen option ended, and the two
                            // options can cover different lengths.
                            fstart += chosenFee.timeSecs;

                            // Stops once the accumulated time covers requestedDurationSecs.
                            if (fareTotal.timeSecs >= requestedDurationSecs) {
                                return tripFare ? chosenFee : fareTotal;
                            }

                            useAltFee = true;
                            hasFare = true;
                            break;

                        }
                    }
                }
                // No capped fare applies at fstart, so the next pass prices normal fares.
                if (!hasFare) useMaxFee = false;
            }
            else {

                // Normal fares are priced only up to the next capped start, or up to fend when no
                // capped start comes first.
                long nextChange = nextFeeChange(fstart, fend);
                PriceInfo tFee = calcFareUntil(fstart, nextChange, tripFare);
                fareTotal.amount += tFee.amount;
                fareTotal.timeSecs += tFee.timeSecs;

                // nextChange equals fend only when no max fare starts before the end, so the span
                // is fully priced.
                if (nextChange == fend) {
                    return tripFare ? tFee : fareTotal;
                }

                // Resumes at the capped fare's start, where the first branch picks it up on the
                // next pass.
                fstart = nextChange;
                useMaxFee = true;

            }

            // Ends the loop after 4000 passes when segments stop advancing fstart, returning a
            // default PriceInfo.
            if (tries == 4000) {
                return new PriceInfo();
            }

        } while (fend > fstart);

        return new PriceInfo();

    }


    /**
     * Updates status from a numeric code and, when one is given, statusTime from a "yyyy-MM-dd
     * HH:mm:ss" string. Codes outside 0–3 keep the current status, and a null or unparseable time
     * keeps the current statusTime because the parse exception is swallowed.
     */
    public void applyStatus(int statusCode, String statusTime) {

        switch (statusCode) {
            case 0:
                status = AvailabilityStatus.Unknown;
                break;
            case 1:
                status = AvailabilityStatus.Available;
                break;
            case 2:
                status = AvailabilityStatus.Limited;
                break;
            case 3:
                status = AvailabilityStatus.Full;
                break;
        }

        if (statusTime != null) {

            org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            dateFormat.withZone(DateTimeZone.forOffsetHours(9));

            try {
                this.statusTime = DateTime.parse(statusTime, dateFormat);
            }
            catch (Exception exc) {
            }
        }

    }

    /**
     * Stores the total, since tripFare is false, so compareCharge and getFareLabel reflect a stay
     * of duration seconds starting at currTime.
     */
    public void computeFare(DateTime currTime, long duration) {
        PriceInfo price = calcFare(currTime, duration, false);
        this.fare = price.amount;
        this.durationSecs = price.timeSecs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; rawJson and managed are not
     * written. Each list gets a 0x00 byte when null, or 0x01 followed by the list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(operatorCode);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(rank);
        dest.writeDouble(distance);
        dest.writeDouble(fee);
        if (fares == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(fares);
        }
        if (maxFares == null) {
            dest.writeByte((byte) (0x00));
        } else {

            dest.writeByte((byte) (0x01));
            dest.writeList(maxFares);
        }
        dest.writeValue(location);
        dest.writeString(label);
        dest.writeInt(capacity);
        if (sizeLimits == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(sizeLimits);
        }
        dest.writeValue(dimensions);
        // status must not be null here, or ordinal() throws NullPointerException; both
        // constructors set it.
        dest.writeInt(status.ordinal());
        dest.writeValue(statusTime);
        dest.writeString(mapCode);
        dest.writeString(note);
        dest.writeDouble(fare);
        dest.writeLong(durationSecs);
    }

    /**
     * The fare is cast to int, dropping any fraction, so 1250.75 becomes "1250" before the yen
     * string, followed by a space and the full-form duration. Before computeFare runs, fare and
     * durationSecs are 0, which gives 0 yen and the zero-minutes string.
     */
    public String getFareLabel() {
        String feeLabel = "";
        feeLabel += String.valueOf((int)fare) + SmartPark.getAppContext()
                .getString(R.string.yen);
        feeLabel += " " + formatDuration(durationSecs, false);
        return feeLabel;
    }
}
