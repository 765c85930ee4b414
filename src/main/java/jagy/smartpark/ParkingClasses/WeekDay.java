/*
 * Seven weekdays starting Monday, plus a separate Holiday constant: eight values.
 */
package jagy.smartpark.ParkingClasses;

public enum WeekDay {
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday,
    Holiday
}
