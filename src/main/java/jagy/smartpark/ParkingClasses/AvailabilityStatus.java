/*
 * Four availability levels, from Available through Limited and Full, plus Unknown.
 */
package jagy.smartpark.ParkingClasses;

public enum AvailabilityStatus {
    Available,
    Limited,
    Full,
    Unknown
}
