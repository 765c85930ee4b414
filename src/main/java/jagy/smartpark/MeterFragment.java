/*
 * Shows a running parking meter for the activity's selected parking: the time parked and the fare
 * so far, refreshed once a second while it runs. The three buttons all go through meterAction,
 * which changes running, startTime and parkedSecs and then redraws; all drawing is done by
 * showMeter. The tick runnable posts itself again on the handler only while running is true, so
 * Stop and Reset end the loop after at most one more run. onDestroyView removes any pending tick,
 * so none runs once the views are gone.
 */
package jagy.smartpark;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.TimerAction;

import org.joda.time.DateTime;

/**
 * The meter page: the time parked at the selected parking and what it costs so far.
 */
public class MeterFragment extends Fragment {

    private final Handler handler = new Handler();
    private DateTime startTime;
    /**
     * Whole seconds since startTime. It is recomputed only while running, so after Stop it keeps
     * the value last shown.
     */
    private long parkedSecs;
    private boolean running = false;
    private TextView nameText;
    private TextView timeText;
    private TextView chargeText;

    /**
     * Each run redraws first and then schedules the next run a second later. Clearing running is
     * therefore enough to end the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showMeter();
            if (running) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_meter, container, false);
        nameText = root.findViewById(R.id.meter_name);
        timeText = root.findViewById(R.id.meter_time);
        chargeText = root.findViewById(R.id.meter_charge);
        root.findViewById(R.id.meter_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterAction(TimerAction.Start);
            }
        });
        root.findViewById(R.id.meter_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterAction(TimerAction.Stop);
            }
        });
        root.findViewById(R.id.meter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterAction(TimerAction.Reset);
            }
        });
        return root;
    }

    /**
     * Start counts from the first start until Reset; Stop holds the time and charge reached.
     */
    private void meterAction(TimerAction action) {
        switch (action) {
            case Start:
                // Nothing starts without a selected parking. The running check stops a second tap
                // from posting a second tick loop, which would redraw twice a second.
                if (!running && ((MainActivity) getActivity()).selectedParking != null) {
                    // Only the first Start sets startTime, and a later Start keeps it, so stopped
                    // time is counted too. For example, start at 10:00, stop at 10:05, start again
                    // at 10:10: the meter now shows 10 minutes.
                    if (startTime == null) {
                        startTime = DateTime.now();
                    }
                    running = true;
                    handler.post(tick);
                }
                break;
            case Stop:
                // The time reached so far is taken while still running, then held.
                showMeter();
                running = false;
                break;
            case Reset:
                // Clearing running keeps a pending tick from posting again. With startTime null,
                // showMeter blanks the time and charge.
                running = false;
                startTime = null;
                parkedSecs = 0;
                break;
        }
        // Every action ends with a redraw, so Stop turns the display red at once rather than on
        // the next tick.
        showMeter();
    }

    private void showMeter() {
        // Returns early for calls that arrive before onCreateView has set the views, or while no
        // activity is attached.
        if (timeText == null || getActivity() == null) {
            return;
        }
        ParkingLocation parking = ((MainActivity) getActivity()).selectedParking;
        nameText.setText(parking == null ? getString(R.string.no_parking_selected) : SmartPark.nullToEmpty(parking.name));
        if (startTime == null || parking == null) {
            timeText.setText("");
            chargeText.setText("");
            return;
        }
        // For example, startTime 10:00:00.000 and now 10:01:30.900 give 90900 ms / 1000 = 90
        // seconds; the integer division drops the part second.
        if (running) {
            parkedSecs = (DateTime.now().getMillis() - startTime.getMillis()) / 1000;
        }
        // The colour is green while counting and red while held.
        int colour = ContextCompat.getColor(getContext(), running ? R.color.colorMeterGreen : R.color.colorMeterRed);
        timeText.setText(ParkingLocation.formatDuration(parkedSecs, true));
        timeText.setTextColor(colour);
        // The fare amount is cast to int, which drops any fraction before the yen text is added.
        chargeText.setText(String.valueOf((int) parking.calcFare(startTime, parkedSecs, false).amount) + getString(R.string.yen));
        chargeText.setTextColor(colour);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showMeter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showMeter();
    }

    @Override
    public void onDestroyView() {
        // Removing pending ticks here stops showMeter from running on views that are being torn
        // down.
        handler.removeCallbacks(tick);
        super.onDestroyView();
    }
}
