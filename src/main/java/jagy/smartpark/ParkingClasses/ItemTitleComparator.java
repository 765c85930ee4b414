/*
 * Orders ItemLocation objects by name using case-sensitive String.compareTo, so "Zoo" sorts before
 * "apple"; a null name throws.
 */
package jagy.smartpark.ParkingClasses;

import java.util.Comparator;

public class ItemTitleComparator implements Comparator {
    public int compareByTitle(ItemLocation object1, ItemLocation object2) {
        return object1.name.compareTo(object2.name);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByTitle((ItemLocation)object1, (ItemLocation)object2);
    }
}
