/*
 * Vehicle categories, with Unknown first at ordinal zero, then Box and RV.
 */
package jagy.smartpark.ParkingClasses;

public enum VehicleType {
    Unknown,
    Box,
    RV
}
