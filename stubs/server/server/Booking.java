package server;

import java.time.Instant;

/** One booking of a managed parking, held in memory by ParkServer. */
final class Booking {

    final int id;
    final int parkingId;
    final String uid;
    final Instant start;
    Instant end;
    double charge;
    boolean cancelled;

    Booking(int id, int parkingId, String uid, Instant start, Instant end, double charge) {
        this.id = id;
        this.parkingId = parkingId;
        this.uid = uid;
        this.start = start;
        this.end = end;
        this.charge = charge;
    }

    /** True if this booking still holds a place at its parking at some time in [from, to). */
    boolean overlaps(int parking, Instant from, Instant to) {
        return !cancelled && parkingId == parking && start.isBefore(to) && from.isBefore(end);
    }

    String status() {
        return cancelled ? "Cancelled, Paid" : "Paid";
    }
}
