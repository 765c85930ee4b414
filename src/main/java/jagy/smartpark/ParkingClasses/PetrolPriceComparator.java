package jagy.smartpark.ParkingClasses;

import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

import java.util.Comparator;

public class PetrolPriceComparator implements Comparator {
    /**
     * A station with a price sorts by a "0"-prefixed title plus the price text, and one without a
     * price sorts by name. Two prices compare as numbers, so 9.9 sorts before 10.5.
     */
    public int compareByPetrolPrice(PetrolLocation object1, PetrolLocation object2) {
        String title1 = object1.name;
        if (object1.gasPrice != 0.0) {
            title1 = "0" + SmartPark.getAppContext().getString(R.string.regular_petrol_price_title) + String.valueOf(object1.gasPrice);
        }
        String title2 = object2.name;
        if (object2.gasPrice != 0.0) {
            title2 = "0" + SmartPark.getAppContext().getString(R.string.regular_petrol_price_title) + String.valueOf(object2.gasPrice);
        }
        if (object1.gasPrice != 0.0 && object2.gasPrice != 0.0) {
            return Double.compare(object1.gasPrice, object2.gasPrice);
        }
        return title1.compareTo(title2);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByPetrolPrice((PetrolLocation)object1, (PetrolLocation)object2);
    }
}
