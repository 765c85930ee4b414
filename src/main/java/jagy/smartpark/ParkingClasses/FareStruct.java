/*
 * Describes one parking fare rule: a fee per block of minutes, an optional alternative fee and
 * block, a daily time window and the week days it covers. calculateFee checks that a start time,
 * given in seconds after midnight, falls inside the window, then picks the normal or alternative
 * fee and flags the result when the stay fits in the span that getDurationSecs allows. appliesOn
 * matches a date against the day list, consulting isHoliday's fixed table for Holiday entries.
 * compareTo orders rules by day list and then start hour, toString builds a localized label
 * through the app context, and the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package jagy.smartpark.ParkingClasses;

import android.os.Parcel;
import android.os.Parcelable;

import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class FareStruct implements Parcelable, Comparable {

    /**
     * Amount charged for one main block of minutes. toString shows it cast to int.
     */
    public double fee;
    /**
     * -1 marks an unset alternative: calculateFee then uses fee, and toString prints an
     * alternative line only when this is 0 or more.
     */
    public double altFee;
    /**
     * Length of the main block in minutes. getDurationSecs turns it into seconds, and toString
     * shows it in hours once it passes 90.
     */
    public long minutes;
    /**
     * -1 marks an unset alternative block: getDurationSecs falls back to minutes, and calculateFee
     * needs this and altFee both set before it uses the alternative.
     */
    public long altMinutes;
    /**
     * Start and end of the daily window. If either is null, calculateFee accepts any start time,
     * and a null endTime also removes the cap in getDurationSecs.
     */
    public LocalTime startTime;
    public LocalTime endTime;
    /**
     * Order matters: compareSchedule compares entries position by position, and toString only
     * recognises exact sequences of names.
     */
    public ArrayList<WeekDay> days;
    /**
     * When set, the window is ignored both when checking validity and when capping the duration,
     * and toString prints a duration label instead of the times.
     */
    public boolean durationOnly = false;

    public static final Parcelable.Creator<FareStruct> CREATOR =
            new Parcelable.Creator<FareStruct>() {

                public FareStruct createFromParcel(Parcel in) {
                    return new FareStruct(in);
                }

                public FareStruct[] newArray(int size) {
                    return new FareStruct[size];
                }
            };

    /**
     * The parameter order (fee, minutes, then the alternative pair) differs from the field order
     * and the parcel order. The days list is stored as the same object, so later changes by the
     * caller show up here.
     */
    public FareStruct(double fee, long minutes, double fee2nd, long minutes2nd,
                      LocalTime startTime, LocalTime endTime, ArrayList<WeekDay> days, boolean durationOnly) {
        this.fee = fee;
        this.minutes = minutes;
        this.altFee = fee2nd;
        this.altMinutes = minutes2nd;
        this.startTime = startTime;
        this.endTime = endTime;
        this.days = days;
        this.durationOnly = durationOnly;
    }

    /**
     * Reads in writeToParcel's order: two doubles, two longs, the two times, a presence byte and
     * the list, then the durationOnly byte. The presence byte is what keeps a null days list null
     * instead of turning it into an empty one.
     */
    protected FareStruct(Parcel in) {
        fee = in.readDouble();
        altFee = in.readDouble();
        minutes = in.readLong();
        altMinutes = in.readLong();
        startTime = (LocalTime) in.readValue(LocalTime.class.getClassLoader());
        endTime = (LocalTime) in.readValue(LocalTime.class.getClassLoader());
        if (in.readByte() == 0x01) {
            days = new ArrayList<WeekDay>();
            in.readList(days, WeekDay.class.getClassLoader());
        } else {
            days = null;
        }
        durationOnly = in.readByte() != 0x00;
    }

    /**
     * Formats the date with the pattern below and returns true only on an exact string match
     * against the table. A null date throws inside the try and ends up in the general catch, so
     * the result is false and never an exception.
     */
    private boolean isHoliday(DateTime date) {

        // Entries must be written without zero padding to match the "M/d/yy" output. A padded
        // month or day would never match. Repeated entries do no harm because the scan returns on
        // the first match.
        String[] dateStrings = {
                "1/1/16",
                "1/2/16",
                "1/3/16",
                "1/11/16",
                "2/11/16",
                "3/20/16",
                "3/21/16",
                "4/29/16",
                "5/3/16",
                "5/4/16",
                "5/5/16",
                "7/18/16",
                "8/11/16",
                "9/19/16",
                "9/22/16",
                "9/22/16",
                "10/10/16",
                "11/3/16",
                "11/23/16",
                "12/23/16",
                "12/31/16",
                "1/1/17",
                "1/2/17",
                "1/2/17",
                "1/3/17",
                "1/9/17",
                "2/11/17",
                "3/20/17",
                "3/20/17",
                "4/29/17",
                "5/3/17",
                "5/4/17",
                "5/5/17",
                "7/17/17",
                "8/11/17",
                "9/18/17",
                "9/22/17",
                "9/23/17",
                "10/9/17",
                "11/3/17",
                "11/23/17",
                "12/23/17",
                "12/31/17",
                "1/1/18",
                "1/2/18",
                "1/3/18",
                "1/8/18",
                "2/11/18",
                "2/12/18",
                "3/20/18",
                "3/21/18",
                "4/29/18",
                "4/30/18",
                "5/3/18",
                "5/4/18",
                "5/5/18",
                "7/16/18",
                "8/11/18",
                "9/17/18",
                "9/23/18",
                "9/23/18",
                "9/24/18",
                "10/8/18",
                "11/3/18",
                "11/23/18",
                "12/23/18",
                "12/24/18",
                "12/31/18",
                "1/1/19",
                "1/2/19",
                "1/3/19",
                "1/14/19",
                "2/11/19",
                "3/20/19",
                "3/21/19",
                "4/29/19",
                "5/3/19",
                "5/4/19",
                "5/5/19",
                "5/6/19",
                "7/15/19",
                "8/11/19",
                "8/12/19",
                "9/16/19",
                "9/23/19",
                "9/23/19",
                "10/14/19",
                "11/3/19",
                "11/4/19",
                "11/23/19",
                "12/23/19",
                "12/31/19",
                "1/1/20",
                "1/2/20",
                "1/3/20",
                "1/13/20",
                "2/11/20",
                "3/20/20",
                "4/29/20",
                "5/3/20",
                "5/4/20",
                "5/5/20",
                "5/6/20",
                "7/20/20",
                "8/11/20",
                "9/21/20",
                "9/22/20",
                "9/22/20",
                "9/22/20",
                "10/12/20",
                "11/3/20",
                "11/15/20",
                "11/23/20",
                "12/23/20",
                "12/31/20"
        };
        org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("M/d/yy");
        try {
            String date_str = date.toString(formatter);
            // A linear scan over the whole table. A date not listed falls through to false.
            for (int i = 0; i < dateStrings.length; i++) {
                if (dateStrings[i].equals(date_str)) return true;
            }
            return false;
        } catch (IllegalArgumentException e1) {
            return false;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Compares the day lists index by index by ordinal. The smaller ordinal on this side returns
     * 1, so the order is reversed. If all shared positions match, it falls back to startTime.getHourOfDay(),
     * and equal hours give 0.
     */
    public int compareSchedule(FareStruct fs) {
        // Only the shared prefix of the two lists is compared. If one list is a prefix of the
        // other and the start hours are equal, the result is 0. Minutes are ignored, so windows
        // that start at 9:00 and 9:45 on the same days compare as equal.
        int limit = Math.min(days.size(), fs.days.size());
        for (int i = 0; i < limit; i++) {
            // Example: if the first entries have ordinals 0 and 5, this returns 1, so an ascending
            // sort places this fare after the other one.
            if (days.get(i).ordinal() < fs.days.get(i).ordinal()) return 1;
            else if (days.get(i).ordinal() > fs.days.get(i).ordinal()) return -1;
        }
        // if no differences in days found
        return (startTime.getHourOfDay() < fs.startTime.getHourOfDay()) ? 1
                : (startTime.getHourOfDay() == fs.startTime.getHourOfDay()) ? 0 : -1;
    }

    /**
     * Returns the covered span as minutes * 60, or altMinutes * 60 when the alternative is asked
     * for and set. Unless durationOnly is set or there is no end, this is capped by the time left
     * until the end of the window.
     */
    public long getDurationSecs(long baseTime, boolean isAlternative) {
        long result = minutes * 60;

        // Falls back to the main block when altMinutes is unset, even if the alternative was
        // requested.
        if (isAlternative && altMinutes != -1)
            result = altMinutes * 60;

        if (!durationOnly && endTime != null) {
            // If stopBaseTime is at or before baseTime, the window ends on the next day, so 86400
            // is added. Example: endTime.getHourOfDay()=2, getMinuteOfHour()=0 gives 7200; with baseTime 79200 the cap is
            // 7200+86400-79200=14400.
            long stopBaseTime = endTime.getHourOfDay() * 3600 + endTime.getMinuteOfHour() * 60;
            // When endTime is midnight, stopBaseTime is 0, so it is always at or before baseTime.
            // The cap then becomes 86400 - baseTime, for example 50400 for a start of 36000.
            result = Math.min(result, (stopBaseTime <= baseTime) ? stopBaseTime + 86400 - baseTime : stopBaseTime - baseTime);
        }
        return result;
    }

    /**
     * startBaseTime is seconds after midnight, and the timestamps are compared directly against
     * the seconds from getDurationSecs. If the start falls outside the window, the result keeps a
     * fresh PriceInfo's amount and flag.
     */
    public PriceInfo calculateFee(long startBaseTime, long startTimestamp, long stopTimestamp, boolean isAlternative) {
        PriceInfo result = new PriceInfo();


        // the fare applies when the start lies inside its time window, which may wrap past midnight
        boolean valid = durationOnly ||
                startTime == null || endTime == null ||
                !(
                        (startTime.getHourOfDay() * 60 + startTime.getMinuteOfHour()) < (endTime.getHourOfDay() * 60 + endTime.getMinuteOfHour()) ?
                                (startBaseTime < (startTime.getHourOfDay() * 3600 + startTime.getMinuteOfHour() * 60) ||
                                        startBaseTime >= (endTime.getHourOfDay() * 3600 + endTime.getMinuteOfHour() * 60)) :
                                (
                                        (startTime.getHourOfDay() * 60 + startTime.getMinuteOfHour()) > (endTime.getHourOfDay() * 60 + endTime.getMinuteOfHour()) &&
                                                startBaseTime < (startTime.getHourOfDay() * 3600 + startTime.getMinuteOfHour() * 60) &&
                                                startBaseTime >= (endTime.getHourOfDay() * 3600 + endTime.getMinuteOfHour() * 60)
                                )
                );

        // Traces for the check above. With a window of 8:00-20:00, a start of 25200 is below
        // 28800, so valid is false. With a wrapped window of 22:00-6:00, a start of 43200 lies in
        // [21600, 79200) and is rejected, while 82800 is accepted. Equal start and end times match
        // neither branch, so any start is valid.
        if (valid) {
            // The alternative price is used only when it was requested and both altFee and
            // altMinutes are set. Otherwise the normal fee applies.
            if (isAlternative && altFee != -1 && altMinutes != -1) {
                result.amount = altFee;
                // Example: with a 60-minute alternative block, a start of 36000 and an end of
                // 20:00, the cap is min(3600, 36000) = 3600, so a 3000-second stay is flagged.
                if ((stopTimestamp - startTimestamp) <= getDurationSecs(startBaseTime, true))
                    result.flagged = true;
            } else {
                result.amount = fee;
                if ((stopTimestamp - startTimestamp) <= getDurationSecs(startBaseTime, false))
                    result.flagged = true;
            }
        }

        return result;
    }

    /**
     * True if a day entry matches the date. On a listed holiday, a Holiday entry also
     * matches. A null days list or a null date ends in false.
     */
    public boolean appliesOn(DateTime date) {

        try {
            // The holiday check runs first, so a listed holiday matches a Holiday entry even when
            // its week day is absent. Without a Holiday entry, matching falls through to the
            // week-day check.
            if (isHoliday(date)) {
                for (int i = 0; i < days.size(); i++) {
                    if (days.get(i) == WeekDay.Holiday)
                        return true;
                }
            }

            // Day entries are matched against date.getDayOfWeek() - 1 by ordinal.
            int day = date.getDayOfWeek() - 1;
            for (int i = 0; i < days.size(); i++) {
                if (days.get(i).ordinal() == day)
                    return true;
            }
        } catch (NullPointerException e) {
        }

        return false;
    }

    @Override
    public int compareTo(Object obj) {
        // Passing any object that is not a FareStruct throws ClassCastException.
        FareStruct fs = (FareStruct) obj;
        return compareSchedule(fs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // A NullPointerException from null days, null times or a missing context is swallowed, and
        // whatever text was built up to that point is returned.
        String result = "";
        try {
            String dayNames = "";

            // Names are joined with no separator, so only the exact sequences in the switch, in
            // that order, produce a day label. Any other combination adds nothing.
            for (int i = 0; i < days.size(); i++) {
                dayNames += days.get(i).toString();
            }

            switch (dayNames) {
                case "MondayTuesdayWednesdayThursdayFridaySaturdaySundayHoliday":
                    result = result + SmartPark.getAppContext().getString(R.string.all);
                    break;
                case "MondayTuesdayWednesdayThursday":
                    result = result + SmartPark.getAppContext().getString(R.string.mon_thu);
                    break;
                case "MondayTuesdayWednesdayThursdayFriday":
                    result = result + SmartPark.getAppContext().getString(R.string.mon_fri);
                    break;
                case "MondayTuesdayWednesdayThursdayFridaySaturday":
                    result = result + SmartPark.getAppContext().getString(R.string.mon_sat);
                    break;
                case "SaturdaySunday":
                    result = result + SmartPark.getAppContext().getString(R.string.sat_sun);
                    break;
                case "SaturdaySundayHoliday":
                    result = result + SmartPark.getAppContext().getString(R.string.sat_sun_hol);
                    break;
                case "SundayHoliday":
                    result = result + SmartPark.getAppContext().getString(R.string.sun_hol);
                    break;
                case "Holiday":
                    result = result + SmartPark.getAppContext().getString(R.string.hol);
                    break;
                case "Sunday":
                    result = result + SmartPark.getAppContext().getString(R.string.sun);
                    break;
                case "Saturday":
                    result = result + SmartPark.getAppContext().getString(R.string.sat);
                    break;
                case "FridaySaturdaySunday":
                    result = result + SmartPark.getAppContext().getString(R.string.fri_sat_sun);
                    break;
                case "":
                default:
                    result = result + "";
                    break;
            }

            // Duration-only fares show the duration label in place of the start and end times, so
            // null times are never read on this path.
            if (durationOnly)
                result = result + " " + SmartPark.getAppContext().getString(R.string.duration);
            else {
                // Minutes below 10 are zero-padded, e.g. getHourOfDay()=9 and getMinuteOfHour()=5 give " 9:05".
                if (startTime.getMinuteOfHour() < 10)
                    result = result + " " + String.valueOf(startTime.getHourOfDay()) + ":0" + String.valueOf(startTime.getMinuteOfHour());
                else
                    result = result + " " + String.valueOf(startTime.getHourOfDay()) + ":" + String.valueOf(startTime.getMinuteOfHour());
                result = result + " -";
                if (endTime.getMinuteOfHour() < 10)
                    result = result + " " + String.valueOf(endTime.getHourOfDay()) + ":0" + String.valueOf(endTime.getMinuteOfHour());
                else
                    result = result + " " + String.valueOf(endTime.getHourOfDay()) + ":" + String.valueOf(endTime.getMinuteOfHour());
            }

            // Blocks up to 90 minutes are shown in minutes. Longer ones are split into hours plus
            // leftover minutes: 150 gives 2 hours and 30 minutes, while 120 gives just 2 hours.
            if (minutes < 91)
                result = result + " " + String.valueOf(minutes) + SmartPark.getAppContext().getString(R.string.mins);
            else {
                result = result + " " + String.valueOf(minutes / 60) + SmartPark.getAppContext().getString(R.string.hrs);
                if (minutes % 60 > 0)
                    result = result + " " + String.valueOf(minutes % 60) + SmartPark.getAppContext().getString(R.string.mins);
            }
            // The cast drops any fraction, so a fee of 300.5 prints as 300.
            result = result + " " + String.valueOf((int)fee) + SmartPark.getAppContext().getString(R.string.yen);

            // The alternative goes on its own line only when altMinutes is 0 or more. Otherwise
            // its fee is appended to the current line after a space.
            if (altFee >= 0) {
                if (altMinutes >= 0) {
                    if (altMinutes < 91)
                        result = result + "\n" + String.valueOf(altMinutes) + SmartPark.getAppContext().getString(R.string.mins);
                    else {
                        result = result + "\n" + String.valueOf(altMinutes / 60) + SmartPark.getAppContext().getString(R.string.hrs);
                        if (altMinutes % 60 > 0)
                            result = result + " " + String.valueOf(altMinutes % 60) + SmartPark.getAppContext().getString(R.string.mins);
                    }
                }
                // altFee is printed through String.valueOf(double), so 100 appears as 100.0.
                result = result + " " + String.valueOf(altFee) + SmartPark.getAppContext().getString(R.string.yen);
            }

            // Every successful label ends with a newline, so several labels can be joined
            // directly.
            result = result + "\n";
        } catch (NullPointerException e) {
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor. A new field has to be
        // added at the same position in both places.
        dest.writeDouble(fee);
        dest.writeDouble(altFee);
        dest.writeLong(minutes);
        dest.writeLong(altMinutes);
        dest.writeValue(startTime);
        dest.writeValue(endTime);
        // A presence byte comes before the list so the reader can tell a null list from an empty
        // one.
        if (days == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(days);
        }
        dest.writeByte((byte) (durationOnly ? 0x01 : 0x00));
    }
}
