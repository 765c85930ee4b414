/*
 * Orders ParkingLocation objects by name using case-sensitive String.compareTo; elements of any
 * other type throw ClassCastException at the cast.
 */
package jagy.smartpark.ParkingClasses;

import java.util.Comparator;

public class AddressComparator implements Comparator {
    public int compareByAddress(ParkingLocation object1, ParkingLocation object2) {
        return object1.name.compareTo(object2.name);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByAddress((ParkingLocation)object1, (ParkingLocation)object2);
    }
}
