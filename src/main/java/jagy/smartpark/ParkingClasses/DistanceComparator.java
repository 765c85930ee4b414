package jagy.smartpark.ParkingClasses;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
    /**
     * Despite the name, this orders by capacity with the larger first, then by the lower fare.
     * Equal capacity and fare give 0.
     */
    public int compareByDistance(ParkingLocation object1, ParkingLocation object2) {
        int i;
        if (object1.capacity <= object2.capacity) {
            if (object1.capacity == object2.capacity) {
                if (object1.fare < object2.fare) {
                    i = -1;
                } else if (object1.fare == object2.fare) {
                    i = 0;
                } else {
                    i = 1;
                }
            } else {
                i = 1;
            }
        } else {
            i = -1;
        }

        return i;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByDistance((ParkingLocation)object1, (ParkingLocation)object2);
    }
}
