/*
 * Builds the options drawer in code as a white RecyclerView with a vertical list, filled by a
 * ParkingOptionsAdapter. The host activity is handed to the adapter as its DrawerListItemListener,
 * so the host must implement that interface or the cast throws. The adapter's rows then read and
 * change options that the activity holds, through the methods the interface lists by row number.
 */
package jagy.smartpark;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The options drawer: the search options of ParkingOptionsAdapter, read and changed through the
 * host activity.
 */
public class OptionsDrawer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getContext());
        list.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ParkingOptionsAdapter((DrawerListItemListener) getActivity()));
        return list;
    }

    /**
     * The options behind the drawer's rows, by row number: 1 avoid tolls, 2 the location priority,
     * 3 to 6 the parking statuses shown, 7 and 8 box car and RV only, 9 to 12 the car's size.
     */
    public interface DrawerListItemListener {
        boolean isAvoidTollsOn();

        int getLocationPriority();

        boolean isStatusShown(int row);

        boolean isCarTypeOnly(int row);

        /**
         * Toggles rows 1 to 8 and returns their new state; stores value for rows 9 to 12.
         */
        boolean onOptionChanged(int row, int value);

        float getCarSize(int row);
    }
}
