/*
 * Orders ItemLocation objects by their operatorIcon string rather than by name, using
 * String.compareTo; elements of any other type throw ClassCastException.
 */
package jagy.smartpark.ParkingClasses;

import java.util.Comparator;

public class ItemNameComparator implements Comparator {
    public int compareByName(ItemLocation object1, ItemLocation object2) {
        return object1.operatorIcon.compareTo(object2.operatorIcon);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByName((ItemLocation)object1, (ItemLocation)object2);
    }
}
