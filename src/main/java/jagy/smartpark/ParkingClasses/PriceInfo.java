/*
 * Holds a price amount with a time in seconds and a flag. The no-argument constructor marks both
 * values with -1, and the int constructor sets them to zero.
 */
package jagy.smartpark.ParkingClasses;

public class PriceInfo {

    public double amount = -1.0;
    public long timeSecs = -1;
    public boolean flagged = false;

    public PriceInfo(){
        amount = -1.0;
        timeSecs = -1;
        flagged = false;
    }

    public PriceInfo(int nothing){
        amount = 0.0;
        timeSecs = 0;
        flagged = false;
    }

    public PriceInfo(double amount, long timeSecs){
        this.amount = amount;
        this.timeSecs = timeSecs;
        flagged = false;
    }
}
