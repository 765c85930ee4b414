/*
 * Lists the three actions a timer can be given: Start, Stop, Reset.
 */
package jagy.smartpark.ParkingClasses;

public enum TimerAction {
    Start,
    Stop,
    Reset
}
