/*
 * Declares one callback that receives the selected object untyped.
 */
package jagy.smartpark;

public interface SelectionListener {
    void onItemSelected(Object object);
}
