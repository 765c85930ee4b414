package jagy.smartpark;

/**
 * Signals completion only; no result or error reaches onComplete.
 */
public interface Callback {
    // create an interface with one callback method
    void onComplete();
}
