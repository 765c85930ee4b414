/*
 * Holds a parking's four size limits in public fields, set by the constructor in the order length,
 * breadth, height, weight. Being Serializable lets the object travel inside a Parcel along with
 * its ParkingLocation.
 */
package jagy.smartpark.ParkingClasses;

import java.io.Serializable;

/**
 * A parking's size limits, in metres (length, breadth, height) and tonnes (weight); 0 where none is
 * known. Serializable, since ParkingLocation writes it to a Parcel as a value.
 */
public class DimensionsClass implements Serializable {

    public double length;
    public double breadth;
    public double height;
    public double weight;

    public DimensionsClass(double length, double breadth, double height, double weight) {
        this.length = length;
        this.breadth = breadth;
        this.height = height;
        this.weight = weight;
    }
}
