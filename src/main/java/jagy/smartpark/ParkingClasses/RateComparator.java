package jagy.smartpark.ParkingClasses;

import java.util.Comparator;

public class RateComparator implements Comparator {
    /**
     * Lower rank comes first, and with equal rank the lower fare comes first. Equal rank and fare
     * give 0.
     */
    public int compareByRate(ParkingLocation object1, ParkingLocation object2) {
        int i;
        if (object1.rank < object2.rank) {
            i = -1;
        } else {
            if (object1.rank == object2.rank) {
                if ( object1.fare < object2.fare ) {
                    i = -1;
                } else if (object1.fare == object2.fare) {
                    i = 0;
                } else {
                    i = 1;
                }
            } else {
                i = 1;
            }
        }
        return i;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByRate((ParkingLocation)object1, (ParkingLocation)object2);
    }
}
