/*
 * Builds the screen where a user picks start and end times, a car size and the terms for one
 * parking booking, and checks that booking against the server. Each spinner change goes through
 * updateBookingTime, which edits booking.startDate or booking.endDate. It then either recomputes
 * the fare and posts the interval to the server, or flags an interval error. Server replies, size
 * checks and the terms button set flags that updateStatusMessage combines into one message and the
 * canReserve flag read by the reserve button. onCreate must build the booking before onCreateView
 * uses it, and chargeView must be found before the first updateCharge call.
 */
package jagy.smartpark.BookingClasses;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import jagy.smartpark.ApiTask;
import jagy.smartpark.MainActivity;
import jagy.smartpark.ParkingClasses.SmartParkLocation;
import jagy.smartpark.R;
import jagy.smartpark.SelectionListener;
import jagy.smartpark.SmartPark;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingEntryFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Preset car sizes in the order length, breadth, height, weight, the same indices that
     * carDimensions and the four input fields use; they are compared against location dimensions
     * multiplied by 1000.
     */
    private static final float[] SMALL_CAR_SIZES = new float[] {1800, 500, 750, 1500};
    private static final float[] MEDIUM_CAR_SIZES = new float[] {2200, 700, 1050, 2500};
    private static final float[] SUV_CAR_SIZES = new float[] {2500, 800, 1550, 3500};

    private SmartParkBooking booking;

    private EditText lengthInput;
    private EditText breadthInput;
    private EditText heightInput;
    private EditText weightInput;
    /**
     * Current car size in the same four-slot order; onCreate replaces it with an array from the
     * arguments, so the preset copies in onCheckedChanged write into that array.
     */
    private float[] carDimensions = new float[] {0, 0, 0, 0};
    private TextView messageView;
    private TextView chargeView;

    /**
     * Check flags read by updateStatusMessage, where each true flag counts as one error. The terms
     * start unaccepted and the parking starts unavailable, so reserving stays blocked until the
     * terms button is pressed and a server reply clears unavailable.
     */
    private boolean intervalError = false;
    private boolean termsNotAccepted = true;
    private boolean sizeExceeded = false;
    private boolean unavailable = true;
    private boolean alreadyBooked = false;
    /**
     * Set only by updateStatusMessage: true just when its last run, with messageView present,
     * found no errors.
     */
    private boolean canReserve = false;

    /**
     * Read from the arguments in onCreate and sent with each booking upload, userId before userNo.
     */
    private String userNo = null;
    private String userId = null;

    /**
     * Spinner positions already applied to the booking's dates; a new position minus this gives
     * the day change, e.g. moving from position 2 to 5 adds 3 days.
     */
    private int selectedStartDay = 0;
    private int selectedEndDay = 0;

    /**
     * Posts the current start and end times for this location to the server only when checkNetwork
     * passes; otherwise nothing is sent and the flags keep their values. The reply handler sets
     * the availability flags and refreshes the status message.
     */
    private void uploadBooking() {
        if (((MainActivity)getActivity()).checkNetwork("")) {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm");
            ApiTask apiTask = new ApiTask(new SelectionListener() {
                @Override
                public void onItemSelected(Object item) {
                    // A reply that arrives after the user has left the entry has no screen to update.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject parkingJson = new JSONObject((String)item);
                        String message = parkingJson.getString("message");
                        ((MainActivity)getActivity()).logDebug("##### " + message);
                        // A reply whose message contains "Already" sets alreadyBooked. Any other
                        // parsed message clears alreadyBooked and sets unavailable to false.
                        if (message.contains("Already")) {
                            alreadyBooked = true;
                        } else {
                            alreadyBooked = false;
                            unavailable = false;
                        }
                        // Null lets updateStatusMessage pick its own string resources from the
                        // flags just set.
                        updateStatusMessage(null);

                    } catch (JSONException error) {
                        // A reply that fails to parse sets unavailable to true. Its message is shown
                        // only through the unavailable branch of updateStatusMessage, and any later
                        // failing check there overwrites it.
                        unavailable = true;
                        // Retry parsing without the first four characters of the response
                        String json = ((String) item).substring(4);
                        try {
                            JSONObject rootJson = new JSONObject(json);
                            String message = rootJson.getString("message");
                            updateStatusMessage(message);
                        } catch (JSONException e) {
                            ((MainActivity) getActivity()).logFailure("JSONException", "Booking Entry Upload", item, false);
                        }
                    }
                }
            });
            // Both times pass through DateTimeZone.UTC before formatting. The pattern yields no zone, so a
            // literal "Z" is appended after it.
            apiTask.execute(6, ((MainActivity)getActivity()).serverUrl() + "/park/api/book_parking/?auth_key=AUTH_KEY_PLACEHOLDER",
                    booking.location.id,
                    booking.startDate.withZone(DateTimeZone.UTC).toString(formatter) + "Z",
                    booking.endDate.withZone(DateTimeZone.UTC).toString(formatter) + "Z", userId, userNo);
        }
    }

    // A day change of -100 and an hour or minute of -1 leave that part unchanged
    private void updateBookingTime(int changeInDays, int changeInHours, int changeInMinutes, boolean isStartDate) {
        // Days are relative: the day spinners pass the difference between the new and the
        // previously applied position, so plusDays moves the date by that many days, e.g. -2.
        if (changeInDays != -100) {
            if (isStartDate) {
                booking.startDate = booking.startDate.plusDays(changeInDays);
            } else {
                booking.endDate = booking.endDate.plusDays(changeInDays);
            }
        }
        // Hours are absolute: subtracting the current hour turns the chosen value into a shift,
        // e.g. 14:30 with position 9 gives plusHours(-5) and so 09:30.
        if (changeInHours != -1) {
            if (isStartDate) {
                // Hours arrive as a spinner position from 0 to 23. plusHours is given that value
                // minus getHourOfDay(), not the value itself.
                booking.startDate = booking.startDate.plusHours(changeInHours - booking.startDate.getHourOfDay());
            } else {
                booking.endDate = booking.endDate.plusHours(changeInHours - booking.endDate.getHourOfDay());
            }
        }
        // Example: a start at 10:45 with minute position 3 gives plusMinutes(30 - 45) = -15, so
        // 10:30.
        if (changeInMinutes != -1) {
            if (isStartDate) {
                // Minutes arrive as 0, 10, ..., 50, and plusMinutes is given that value minus getMinuteOfHour().
                booking.startDate = booking.startDate.plusMinutes(changeInMinutes - booking.startDate.getMinuteOfHour());
            } else {
                booking.endDate = booking.endDate.plusMinutes(changeInMinutes - booking.endDate.getMinuteOfHour());
            }
        }

        // Only an end strictly after the start is valid; equal times set intervalError. A valid
        // interval recomputes the fare and re-checks with the server, whose reply refreshes the
        // message. An invalid one only refreshes the message and keeps the old charge and
        // availability flags.
        if (booking.endDate.isAfter(booking.startDate)) {
            intervalError = false;
            updateCharge();
            uploadBooking();
        } else {
            intervalError = true;
            updateStatusMessage(null);
        }
    }

    /**
     * Fills in the address and the location's four size limits, each multiplied by 1000 and shown
     * as a double, e.g. 2.5 becomes "2500.0"; the size check in updateDimensionInputs uses the
     * same scaling.
     */
    private void showBookingDetails(View bookingDetailsView) {
        ((TextView) bookingDetailsView.findViewById(R.id.booking_address)).setText(booking.location.address);
        ((TextView) bookingDetailsView.findViewById(R.id.parking_car_length)).setText(String.valueOf(booking.location.dimensions.length * 1000.0));
        ((TextView) bookingDetailsView.findViewById(R.id.parking_car_breadth)).setText(String.valueOf(booking.location.dimensions.breadth * 1000.0));
        ((TextView) bookingDetailsView.findViewById(R.id.parking_car_height)).setText(String.valueOf(booking.location.dimensions.height * 1000.0));
        ((TextView) bookingDetailsView.findViewById(R.id.parking_car_weight)).setText(String.valueOf(booking.location.dimensions.weight * 1000.0));
    }

    /**
     * Recomputes every check from the flags and the charge. The text starts red and each failing
     * check overwrites it, so the last failing one in code order is shown: a negative charge wins
     * over size, size over interval, and so on. For example, unaccepted terms plus an oversize car
     * shows the size error. Before messageView exists it does nothing, canReserve included.
     * booking.charge must already be set, as updateCharge does in onCreateView.
     */
    private void updateStatusMessage(String customMessage) {
        int errorCount = 0;
        if (messageView != null) {
            messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterRed));
            if (unavailable) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.sry_this_parking_is_unavailable));
                if (customMessage != null) {
                    messageView.setText(customMessage);
                }
            }
            if (alreadyBooked) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.sry_you_have_already));
            }
            if (termsNotAccepted) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.terms_and_conditions_error));
            }
            if (intervalError) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.minimum_interval_error));
            }
            if (sizeExceeded) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.booking_size_error));
            }
            if (booking.charge.amount < 0.0) {
                ++errorCount;
                messageView.setText(getContext().getString(R.string.unable_to_calculate_fare));
            }
            // Only with zero errors does the text turn green and reserving become possible.
            if (errorCount == 0) {
                canReserve = true;
                messageView.setText(getContext().getString(R.string.booking_ok_message));
                messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMeterGreen));
            } else {
                canReserve = false;
            }
        }
    }

    /**
     * Shows the car size as whole numbers, e.g. 1800.0 as "1800", and makes the fields editable
     * only when custom is true. It then sets sizeExceeded when any of the four values is above the
     * matching location limit times 1000, and refreshes the message. It does nothing before
     * onCreateView finds the fields.
     */
    private void updateDimensionInputs(boolean custom) {
        if (lengthInput != null && breadthInput != null && heightInput != null && weightInput != null) {
            lengthInput.setText(String.valueOf((int)carDimensions[0]));
            breadthInput.setText(String.valueOf((int)carDimensions[1]));
            heightInput.setText(String.valueOf((int)carDimensions[2]));
            weightInput.setText(String.valueOf((int)carDimensions[3]));
            lengthInput.setEnabled(custom);
            breadthInput.setEnabled(custom);
            heightInput.setEnabled(custom);
            weightInput.setEnabled(custom);
            if (custom) {
                lengthInput.setBackgroundResource(R.drawable.frame_background3_xml);
                breadthInput.setBackgroundResource(R.drawable.frame_background3_xml);
                heightInput.setBackgroundResource(R.drawable.frame_background3_xml);
                weightInput.setBackgroundResource(R.drawable.frame_background3_xml);
            } else {
                lengthInput.setBackground(null);
                breadthInput.setBackground(null);
                heightInput.setBackground(null);
                weightInput.setBackground(null);
            }

            // Equal values pass and only a strictly larger size sets sizeExceeded, e.g. a height
            // of 2500 against a 2.5 limit passes.
            if (carDimensions[0] > booking.location.dimensions.length * 1000.0 || carDimensions[1] > booking.location.dimensions.breadth * 1000.0
                    || carDimensions[2] > booking.location.dimensions.height * 1000.0 || carDimensions[3] > booking.location.dimensions.weight * 1000.0) {
                sizeExceeded = true;
            } else {
                sizeExceeded = false;
            }

            updateStatusMessage(null);
        }
    }

    /**
     * Returns seven labels for the days from startDate plus dayDifference onward, each made of the
     * day of the month, a space and the weekday string resource for that day, e.g. a Friday the
     * 14th first gives "14 " plus the R.string.fri text, then the Saturday 15th.
     */
    private String[] getDayLabels(DateTime startDate, int dayDifference) {
        String[] days = new String[] {SmartPark.getAppContext().getString(R.string.mon),
                SmartPark.getAppContext().getString(R.string.tue),
                SmartPark.getAppContext().getString(R.string.wed),
                SmartPark.getAppContext().getString(R.string.thu),
                SmartPark.getAppContext().getString(R.string.fri),
                SmartPark.getAppContext().getString(R.string.sat),
                SmartPark.getAppContext().getString(R.string.sun)};
        // days is ordered Monday first and indexed with getDayOfWeek() - 1, so getDayOfWeek() must return 1 to 7.
        return new String[]{String.valueOf(new DateTime(startDate).plusDays(dayDifference).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 1).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 1).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 2).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 2).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 3).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 3).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 4).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 4).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 5).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 5).getDayOfWeek()) - 1],
                String.valueOf(new DateTime(startDate).plusDays(dayDifference + 6).getDayOfMonth()) + " " + days[(new DateTime(startDate).plusDays(dayDifference + 6).getDayOfWeek()) - 1]};
    }

    private void updateCharge() {
        // Seconds between start and end, e.g. 10:00 to 12:30 gives 9000; integer division drops
        // any leftover milliseconds.
        long secondsDifference = (booking.endDate.getMillis() - booking.startDate.getMillis()) / 1000;
        booking.charge = booking.location.calcFare(booking.startDate, secondsDifference, false);
        // The cast drops the fraction, e.g. 1234.7 shows as 1234 followed by the yen string
        // resource; updateStatusMessage later flags a negative amount.
        String chargeText = String.valueOf((int)booking.charge.amount) + getContext().getString(R.string.yen);
        chargeView.setText(chargeText);
    }

    /**
     * Handles the four car-size radio buttons, and calls with value false are ignored. Presets are
     * copied element by element, so later copies into carDimensions never change the preset
     * arrays. Custom keeps the current values and makes the fields editable.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        switch (compoundButton.getId()) {
            case R.id.button_small_car:
                if (value) {
                    for (int i = 0; i < 4; ++i) {
                        carDimensions[i] = SMALL_CAR_SIZES[i];
                    }
                    updateDimensionInputs(false);
                }
                break;
            case R.id.button_medium_car:
                if (value) {
                    for (int i = 0; i < 4; ++i) {
                        carDimensions[i] = MEDIUM_CAR_SIZES[i];
                    }
                    updateDimensionInputs(false);
                }
                break;
            case R.id.button_suv_car:
                if (value) {
                    for (int i = 0; i < 4; ++i) {
                        carDimensions[i] = SUV_CAR_SIZES[i];
                    }
                    updateDimensionInputs(false);
                }
                break;
            case R.id.button_custom_car:
                if (value) {
                    updateDimensionInputs(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the booking from the arguments, which must be present: either a passed booking, or a
     * new one from the selected parking and the start and end times. The car size comes from
     * "user_car_dimensions", which must hold at least two values. A breadth below 0.01, such as 0,
     * switches to "dimension_size_filter" instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args.containsKey("this_booking")) {
            booking = args.getParcelable("this_booking");
        } else {
            SmartParkLocation parking = args.getParcelable("selected_parking");
            DateTime start = (DateTime) args.getSerializable("start_time");
            DateTime end = (DateTime) args.getSerializable("end_time");
            booking = new SmartParkBooking(parking, start, end);
            booking.location = parking;
        }
        userNo = args.getString("user_no");
        userId = args.getString("user_id");
        carDimensions = args.getFloatArray("user_car_dimensions");
        if (carDimensions[1] < 0.01) {
            carDimensions = args.getFloatArray("dimension_size_filter");
        }
    }

    /**
     * Wires the view in an order the helpers rely on. Spinners are set to the booking's times
     * before their listeners are attached, chargeView is found before updateCharge, and the charge
     * exists before updateDimensionInputs runs the status check. It ends with a first upload so a
     * server reply can set availability.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.booking_entry_fragment, container, false);
        messageView = root.findViewById(R.id.booking_message);

        // Start date
        String[] startItems = getDayLabels(booking.startDate, 0);
        Spinner startDaySpinner = root.findViewById(R.id.start_time_day);
        ArrayAdapter<String> startAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, startItems);
        startAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startDaySpinner.setAdapter(startAdapter);
        // The day spinners start at their last applied position, while their labels begin at the
        // booking's current day.
        startDaySpinner.setSelection(selectedStartDay, false);

        // Start hour
        Spinner startHourSpinner = root.findViewById(R.id.start_time_hour);
        // Position equals hour, so a spinner position can be passed straight to updateBookingTime.
        String[] hourItems = new String[]{"0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, hourItems);
        hourAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startHourSpinner.setAdapter(hourAdapter);
        startHourSpinner.setSelection(booking.startDate.getHourOfDay(), false);

        // Start minute
        Spinner startMinuteSpinner = root.findViewById(R.id.start_time_minute);
        // Ten-minute steps: position times 10 gives the minute, and minute / 10 picks the
        // position, e.g. 45 selects "40".
        String[] minuteItems = new String[]{"00", "10", "20", "30", "40", "50"};
        ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, minuteItems);
        minuteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startMinuteSpinner.setAdapter(minuteAdapter);
        startMinuteSpinner.setSelection(booking.startDate.getMinuteOfHour() / 10, false);

        // End date
        String[] endItems = getDayLabels(booking.endDate, 0);
        Spinner endDaySpinner = root.findViewById(R.id.end_time_day);
        ArrayAdapter<String> endAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, endItems);
        endAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        endDaySpinner.setAdapter(endAdapter);
        endDaySpinner.setSelection(selectedEndDay, false);

        // End hour
        Spinner endHourSpinner = root.findViewById(R.id.end_time_hour);
        // The end spinners reuse the start spinners' adapters, since their items are the same.
        endHourSpinner.setAdapter(hourAdapter);
        endHourSpinner.setSelection(booking.endDate.getHourOfDay(), false);

        // End minute
        Spinner endMinuteSpinner = root.findViewById(R.id.end_time_minute);
        endMinuteSpinner.setAdapter(minuteAdapter);
        endMinuteSpinner.setSelection(booking.endDate.getMinuteOfHour() / 10, false);

        // Spinner listeners
        startDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                // Sends the change since the last applied position, then records the new one.
                updateBookingTime(arrayPos - selectedStartDay, -1, -1, true);
                selectedStartDay = arrayPos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        startHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                // -100 and -1 leave the day and the minute alone, so only the hour is set.
                updateBookingTime(-100, arrayPos, -1, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        startMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                updateBookingTime(-100, -1, arrayPos * 10, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        endDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                updateBookingTime(arrayPos - selectedEndDay, -1, -1, false);
                selectedEndDay = arrayPos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        endHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                updateBookingTime(-100, arrayPos, -1, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        endMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arrayPos, long longPos) {
                updateBookingTime(-100, -1, arrayPos * 10, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Booking charge
        chargeView = root.findViewById(R.id.booking_charge);
        updateCharge();

        // Booking details
        showBookingDetails(root);

        // Car size input fields
        lengthInput = root.findViewById(R.id.user_car_length);
        breadthInput = root.findViewById(R.id.user_car_breadth);
        heightInput = root.findViewById(R.id.user_car_height);
        weightInput = root.findViewById(R.id.user_car_weight);
        // Fills the fields from carDimensions before the radio buttons are wired, which also runs
        // the first size and status checks.
        updateDimensionInputs(true);

        // Vehicle size buttons
        RadioButton small = root.findViewById(R.id.button_small_car);
        small.setOnCheckedChangeListener(this);
        RadioButton medium = root.findViewById(R.id.button_medium_car);
        medium.setOnCheckedChangeListener(this);
        RadioButton suv = root.findViewById(R.id.button_suv_car);
        suv.setOnCheckedChangeListener(this);
        RadioButton custom = root.findViewById(R.id.button_custom_car);
        custom.setOnCheckedChangeListener(this);
        // Starts with custom selected, so the loaded car size stays editable.
        custom.setChecked(true);

        // Keyboard and cancel actions
        Button cancel = root.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible frame whose bottom sits more than 20% of the root height above the
                // bottom is taken as an open keyboard, e.g. height 2000 and bottom 1500 gives 500
                // > 400. In that case a press only hides the keyboard, and a later press pops the
                // back stack.
                Rect displayFrame = new Rect();
                root.getWindowVisibleDisplayFrame(displayFrame);
                int displayHeight = root.getRootView().getHeight();
                int keyboardHeight = displayHeight - displayFrame.bottom;
                if (keyboardHeight > displayHeight * 0.2) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                } else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                }
            }
        });

        // Terms and conditions button
        final ImageButton acceptTermsButton = root.findViewById(R.id.terms_and_conditions_check);
        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick is one-way: nothing here sets termsNotAccepted back to true.
                acceptTermsButton.setImageResource(R.drawable.check_ticked_icon);
                termsNotAccepted = false;
                updateStatusMessage(null);
            }
        });

        // Reserve button
        Button reserveButton = root.findViewById(R.id.reservation_button);
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canReserve reflects the last updateStatusMessage run; when reserving is blocked,
                // the message text is set to 14sp instead.
                if (canReserve) {
                    ((MainActivity) getActivity()).handlePaymentChoice(booking);
                } else {
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }
        });

        // Login ID text
        TextView loginIdText = root.findViewById(R.id.booking_details_login_id);
        // The login line is filled in only when the activity has a user.
        if (((MainActivity)getActivity()).user != null) {
            loginIdText.setText(String.format(getContext().getResources()
                    .getString(R.string.booking_details_login), ((MainActivity) getActivity()).user.login));
        }

        uploadBooking();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
