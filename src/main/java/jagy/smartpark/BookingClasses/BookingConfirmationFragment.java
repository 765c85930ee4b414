/*
 * Shows one parking booking's details (start and end times, charge, a coloured status badge,
 * location photos and a map marker) and offers actions that depend on the booking's numeric
 * status, from 0 (unbooked) to 5 (cancelled). The booking arrives as a parcelable argument in
 * onCreate and is held in a field that the view setup, the dialogs and the map code all read.
 * Extending a booking or dropping an extension changes that object in place, pops this fragment
 * and asks MainActivity to show a new confirmation for the same booking, so the screen is rebuilt
 * for the new status. Cancelling, paying, amending and booking again are handed to MainActivity.
 * The embedded MapView receives the fragment's lifecycle calls and is filled asynchronously in
 * onMapReady; onStop clears the map and onStart redraws the marker.
 */
package jagy.smartpark.BookingClasses;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jagy.smartpark.MainActivity;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.PriceInfo;
import jagy.smartpark.R;
import jagy.smartpark.SmartPark;

import org.joda.time.DateTime;

public class BookingConfirmationFragment extends Fragment
        implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {


    /**
     * Null until onMapReady runs, so updateMap checks it before drawing.
     */
    public GoogleMap map;
    /**
     * Set once in onCreate from the fragment arguments; every handler reads and some mutate this
     * same instance.
     */
    SmartParkBooking booking;
    Marker marker;
    MapView mapView;

    /**
     * These two values only tell showActionDialog which dialog to build, cancel or extend; they
     * are never passed outside this class.
     */
    final int cancelRequestCode=100;
    final int extendRequestCode=101;

    /**
     * Splits a length in seconds into hours and minutes for display after the end time. Whole days
     * are only subtracted before the minutes are taken; the text holds hours and minutes. Example:
     * 5400 gives days 0, hours 1, mins 30, so the result is "1" plus the short hours label, then
     * "30" plus the short minutes label.
     */
    private String formatDuration (long dur) {
        String display="";
        // For negative input the ceiling branches round towards zero, so each part keeps the sign
        // of the input.
        int days = dur>=0?(int) (dur /(86400))
                : (int) Math.ceil(dur /86400.0);
        int hours = dur>=0?(int) ((dur%86400) /3600)
                : (int) Math.ceil((dur%86400) /3600.0);
        // Whole days are removed first, so the remainder modulo 3600 leaves only the seconds past
        // the last full hour.
        int mins = dur>=0?(int) ((dur-(days*86400))%3600) /60
                : (int) Math.ceil(((dur-(days*86400))%3600) /60);

        // Zero hours are left out, so 1800 seconds reads only as 30 minutes.
        if (hours != 0 ) display+=String.valueOf(hours) +SmartPark.getAppContext().getString(R.string.hrs_short);

       // Minutes also appear when they are zero if hours were printed, giving e.g. 2 hours 0
       // minutes; an input under 60 seconds returns an empty string.
       if (mins != 0 || hours != 0 ) display+=String.valueOf(mins) +SmartPark.getAppContext().getString(R.string.mins_short);

        return display;

    }

    /**
     * Second step of extending, reached from the Yes button of the extend confirmation. It lists
     * the labels from extension_times_array and applies the matching duration.
     */
    private void showExtendDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        builder.setTitle(getString(R.string.select_duration_of_extension))
                .setItems(R.array.extension_times_array, new DialogInterface.OnClickListener() {
                    // i is the position of the tapped label in the list.
                    public void onClick(DialogInterface dialog, int i) {
                        booking.status = 3; // extended
                        // The extension length is read by index from extension_times_duration,
                        // matching the label picked from extension_times_array, so both arrays
                        // must keep the same length and order. extensionSecs holds that extension
                        // while status is 3, and formatDuration reads it as seconds.
                        booking.extensionSecs = getResources().getIntArray(R.array.extension_times_duration)[i];
                        ((MainActivity)getActivity()).logDebug("### Extended by "+String.valueOf(getResources().getIntArray(R.array.extension_times_duration)[i]));
                        // The current screen is popped before the new one is shown, so the back
                        // stack holds one confirmation, now drawn in the extended state.
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((MainActivity)getActivity()).showBookingConfirmation(booking);



                    }


                });



        // Show the confirmation dialog
        builder.create().show();

    }

    /**
     * Builds and shows a Yes/No confirmation for cancelling or extending, chosen by requestCode.
     * Any other code falls through to showing a builder with nothing set.
     */
    private void showActionDialog (final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch(requestCode) {
            case cancelRequestCode:
                try {
                    // applyCancellationCharge decides which pricing path is used. When it returns
                    // true the charge it leaves in booking.cancellationCharge is shown and passed
                    // on with false as the last argument.
                    if (booking.applyCancellationCharge()) {
                        // A zero charge gets the plain reconfirm text; any other amount is rounded
                        // to whole yen and inserted into the message.
                        if (booking.cancellationCharge==0) {
                            builder.setMessage(R.string.cancel_booking_reconfirm);
                        } else
                            builder.setMessage(String.format(getString(R.string.cancel_booking_reconfirm_with_charge),
                                    Math.round(booking.cancellationCharge), getString(R.string.yen)));

                        builder.setPositiveButton(SmartPark.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int id) {
                                ((MainActivity)getActivity()).logDebug("#### YES REALLY CANCEL");
                                ((MainActivity)getActivity()).selectCancelBooking(booking, booking.cancellationCharge, false);
                            }
                        });
                    } else {
                        // The cancellation is priced over whichever is larger: minDurationSecs
                        // or (DateTime.now().getMillis() - startDate.getMillis()) / 1000. The fare is then calculated
                        // from the original start date.
                        long chargedSecs = booking.location.minDurationSecs>(DateTime.now().getMillis()-booking.startDate.getMillis())/1000?
                                booking.location.minDurationSecs:(DateTime.now().getMillis()-booking.startDate.getMillis())/1000;
                        // Example: with minDurationSecs 3600, a booking that began 600 seconds ago
                        // is priced for 3600 seconds, and one that began 5400 seconds ago for 5400
                        // seconds.
                        PriceInfo cancelCharge = booking.location.calcFare(booking.startDate, chargedSecs, false);
                        builder.setMessage(String.format(getString(R.string.cancel_current_booking_reconfirm),
                                ParkingLocation.formatDuration(booking.location.minDurationSecs, false),
                                Math.round(cancelCharge.amount), getString(R.string.yen)));

                        // This path passes the freshly calculated amount and true, unlike the path
                        // above.
                        builder.setPositiveButton(SmartPark.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int id) {
                                ((MainActivity)getActivity()).logDebug("#### YES REALLY CANCEL");
                                ((MainActivity)getActivity()).selectCancelBooking(booking, cancelCharge.amount, true);
                            }
                        });
                    }
                    // No only logs; the dialog dismisses itself and the booking is unchanged.
                    builder.setNeutralButton(SmartPark.getAppContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity)getActivity()).logDebug("#### NO I DONT REALLY WANT TO");
                        }
                    });

                        } catch (Exception e) {
                            // If pricing throws, the message becomes the problem text with the
                            // contact address. Buttons set before the failure stay on the dialog.
                            builder.setMessage(String.format(getString(R.string.problem_calculating_cancellation_charge),
                                    getString(R.string.contact_address)));
                        }

                break;

            // Extending takes two dialogs: this one confirms the intent, then showExtendDialog
            // asks for the length.
            case extendRequestCode:
                builder.setMessage(SmartPark.getAppContext().getString(R.string.extend_booking));
                builder.setPositiveButton(SmartPark.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).logDebug("#### YES EXTEND BOOKING");
                        showExtendDialog();
                    }
                });

                builder.setNeutralButton(SmartPark.getAppContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).logDebug("#### NO I DONT REALLY WANT TO");
                    }
                });

                break;
            default:
                break;

        }


        // Create the AlertDialog object and show it
        builder.create().show();

    }

    /**
     * Centres the map on the parking location and adds one marker there. It is called from onStart
     * and from onMapReady. Whichever runs first while map is still null does nothing, so the
     * marker appears once the map is ready.
     */
    private void updateMap() {
        if (booking != null && booking.location != null && booking.location.location !=null && map != null) {


            // Zoom 19 is a close, street-level view of the single location.
            CameraPosition campos = CameraPosition.builder()
                    .target(new LatLng(booking.location.location.getLatitude(),
                            booking.location.location.getLongitude()))      // Sets the center of the map to the parking location
                    .zoom(19)                   // Sets the zoom
                    .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(campos));


            // onStop clears the map, so each onStart after that adds the marker again here.
            marker = map.addMarker(new MarkerOptions().

                    position(new LatLng(booking.location.location.getLatitude(), booking.location.location.getLongitude()))
                    .title(getString(R.string.show_details)+" \u24D8")
                    .alpha(1.0f)
                    .icon(ParkingLocation.getMarkerIcon(100,0)));


        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a parcelable under "this_booking"; the other methods assume
        // booking is non-null.
        booking = getArguments().getParcelable("this_booking");

    }


    /**
     * Fills every view from booking, then picks colours, labels and which buttons show from
     * booking.status, and finally starts the map. Only statuses 0 to 5 get styling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.booking_confirmation_fragment, container, false);

        TextView bookingStatusText = (TextView)v.findViewById(R.id.booking_confirmation_status);
        // "dd EEE" gives day of month and short weekday; "HH:mm" gives 24-hour time.
        org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("dd EEE");
        org.joda.time.format.DateTimeFormatter timeFormatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
        ((TextView)v.findViewById(R.id.start_time_text_day)).setText(booking.startDate.toString(dateFormatter));
        ((TextView)v.findViewById(R.id.start_time_text_time)).setText(booking.startDate.toString(timeFormatter));
        ((TextView)v.findViewById(R.id.end_time_text_day)).setText(booking.endDate.toString(dateFormatter));
        TextView endTimeText = ((TextView)v.findViewById(R.id.end_time_text_time));
        endTimeText.setText(booking.endDate.toString(timeFormatter));
        TextView bookingChargeText = ((TextView)v.findViewById(R.id.booking_charge_text));

        // The amount is cast to int, which cuts off any fraction instead of rounding. Status 3
        // replaces this text below.
        String chargeText = getString(R.string.charge)+" "+String.valueOf((int)booking.charge.amount)+getContext().getString(R.string.yen);

        Button backButton = (Button)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        final Button paymentButton = (Button)v.findViewById(R.id.payment_button);
        final Button cancelButton = (Button)v.findViewById(R.id.cancel_button);

        LinearLayout bookingDetailsFrame = (LinearLayout) v.findViewById(R.id.booking_details_frame);
        // Holds a colour resource id chosen by the switch, used for both rounded backgrounds
        // further down.
        int bgColour=0;

        String statusText=getString(R.string.booking_confirmation_title)+" ";

        bookingStatusText.setTextColor(ContextCompat.getColor(getContext(),R.color.colorWhite));
        switch (booking.status) {
            case 0: // unbooked
                bgColour = R.color.color_booking_unbooked;
                statusText+=SmartPark.getAppContext().getString(R.string.unbooked);
                paymentButton.setText(SmartPark.getAppContext().getString(R.string.pay));
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_unbooked);
                backButton.setText(R.string.back);
                cancelButton.setVisibility(View.GONE);

                break;

            case 1: // booked
                bgColour = R.color.color_booking_booked;
                statusText+=SmartPark.getAppContext().getString(R.string.booked);
                paymentButton.setText(R.string.extend_booking);
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_booked);
                backButton.setText(R.string.done);
                cancelButton.setText(R.string.cancel_booking);
                cancelButton.setVisibility(View.VISIBLE);

                break;

            case 2: // current
                bgColour = R.color.color_booking_current;
                statusText+=SmartPark.getAppContext().getString(R.string.current);
                paymentButton.setText(R.string.extend_booking);
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_current);
                backButton.setText(R.string.done);
                cancelButton.setText(R.string.cancel_booking);
                cancelButton.setVisibility(View.VISIBLE);

                break;

            // Extended: the end time gets "+" and the extension length. The charge shows the paid
            // amount plus the extra cost of the longer stay.
            case 3: // extended
                bgColour = R.color.color_booking_extended;
                statusText+= SmartPark.getAppContext().getString(R.string.extended);
                endTimeText.setText(booking.endDate.toString(timeFormatter) +"+"+formatDuration(booking.extensionSecs));
                // Total seconds = booked span plus extension. Example: 10:00 to 12:00 is 7200
                // seconds; with a 3600-second extension the fare is priced for 10800 seconds from
                // the start.
                long duration = (booking.endDate.getMillis()-booking.startDate.getMillis())/1000 + booking.extensionSecs;
                PriceInfo fullPrice = booking.location.calcFare(booking.startDate, duration, false);
                // The extra part is the full fare minus what was already charged. Example: charge
                // 800 and full fare 1200 show "800 + 400".
                chargeText = getString(R.string.charge)+" "+String.valueOf((int)booking.charge.amount)+" + "+String.valueOf((int)(fullPrice.amount-booking.charge.amount))
                        +getContext().getString(R.string.yen);
                paymentButton.setText(R.string.pay);
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_extended);
                backButton.setText(R.string.done);
                cancelButton.setText(R.string.cancel_extension);
                cancelButton.setVisibility(View.VISIBLE);

                break;

            // Expired and cancelled leave the back button's text as set in the layout.
            case 4: // expired
                bgColour = R.color.color_booking_expired;
                statusText+=SmartPark.getAppContext().getString(R.string.expired);
                paymentButton.setText(R.string.book_again);
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_expired);
                cancelButton.setText(R.string.cancel_booking);
                cancelButton.setVisibility(View.GONE);

                break;

            case 5: // cancelled
                bgColour = R.color.color_booking_cancelled;
                statusText+=SmartPark.getAppContext().getString(R.string.cancelled);
                paymentButton.setText(R.string.book_again);
                bookingDetailsFrame.setBackgroundResource(R.drawable.booking_frame_cancelled);
                cancelButton.setText(R.string.cancel_booking);
                cancelButton.setVisibility(View.GONE);

                break;
            default:

                break;

        }

    // Rounded badge with a light grey border, filled with the status colour.
    GradientDrawable bookingStatusDrawable = new GradientDrawable();
    bookingStatusDrawable.setCornerRadius(10f);
    bookingStatusDrawable.setStroke(4, ContextCompat.getColor(getContext(),R.color.colorLightGrey));
    bookingStatusDrawable.setColor(ContextCompat.getColor(getContext(),bgColour));

    SpannableString ss1;
    ss1 = new SpannableString(statusText);
    // statusText is the title, a space, then the status word. Bold and the 1.5x size start at the
    // title's length, which covers the space and the status word.
    ss1.setSpan(new StyleSpan(Typeface.NORMAL), 0,getString(R.string.booking_confirmation_title).length()-1, 0);
    ss1.setSpan(new StyleSpan(Typeface.BOLD), (getString(R.string.booking_confirmation_title)).length(), statusText.length(), 0);
    ss1.setSpan(new RelativeSizeSpan(1.5f), (getString(R.string.booking_confirmation_title)).length(),(statusText).length(), 0);


        bookingStatusText.setText(ss1);

    bookingStatusText.setBackground(bookingStatusDrawable);

    // A second drawable instance is built because one Drawable keeps a single set of bounds and a
    // single callback, so it is not shared between two views.
    GradientDrawable bookingChargeDrawable = new GradientDrawable();
    bookingChargeDrawable.setCornerRadius(10f);
    bookingChargeDrawable.setStroke(4, ContextCompat.getColor(getContext(),R.color.colorLightGrey));
    bookingChargeDrawable.setColor(ContextCompat.getColor(getContext(),bgColour));

    bookingChargeText.setBackground(bookingChargeDrawable);

    ss1 = new SpannableString(chargeText);
    ss1.setSpan(new StyleSpan(Typeface.NORMAL), 0,getString(R.string.charge).length()-1, 0);
    ss1.setSpan(new StyleSpan(Typeface.BOLD), (getString(R.string.charge)).length(), chargeText.length(), 0);
    ss1.setSpan(new RelativeSizeSpan(1.5f), (getString(R.string.charge)).length(),(chargeText).length(), 0);


        bookingChargeText.setText(ss1);

    // The payment button's action follows the status its label was chosen for above.
    paymentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(booking.status) {
                case 0: // unbooked
                    ((MainActivity)getActivity()).confirmBooking(booking);
                    break;

                // Booked or current: the label reads extend_booking, so this opens the extend
                // confirmation.
                case 1: // booked
                case 2: // current
                    showActionDialog(extendRequestCode);

                    break;

                // Extended: the total length and its fare are worked out as in the charge text and
                // handed to MainActivity to amend the booking.
                case 3: // extended
                    long extend = (booking.endDate.getMillis()-booking.startDate.getMillis())/1000+booking.extensionSecs;
                    PriceInfo extendCharge = booking.location.calcFare(booking.startDate, extend, false);
                    // The type matches the status numbers: 2 (current) if the booking has already
                    // started, else 1 (booked).
                    int bookingType = booking.startDate.isBeforeNow()?2:1;
                    ((MainActivity)getActivity()).selectAmendBooking(booking, extend, extendCharge, bookingType);
                    break;

                // Expired or cancelled: this screen is popped and MainActivity opens booking entry
                // for the same booking, starting now.
                case 4: // expired
                case 5: // cancelled
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((MainActivity)getActivity()).launchBookingEntry(booking, DateTime.now(), 3600, true);

                    break;

                default:

                    break;

            }


        }
    });

    // The cancel button is hidden for statuses 0, 4 and 5. Those cases and any other status fall
    // to default and do nothing.
    cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(booking.status) {


                case 1: // booked
                case 2: // current
                    showActionDialog(cancelRequestCode);
                    break;

                case 3: // extended: drop the extension and restore the previous status
                    booking.extensionSecs = 0;
                    // Example: start and end both past give 4; start past and end ahead give 2;
                    // start still ahead gives 1.
                    if (booking.startDate.isBeforeNow()) {
                        if (booking.endDate.isBeforeNow())
                            booking.status = 4; // expired
                        else
                            booking.status = 2; // current
                    }
                    else
                        booking.status = 1; // booked

                    // The screen is rebuilt the same way as after choosing an extension, so labels
                    // and buttons match the restored status.
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((MainActivity)getActivity()).showBookingConfirmation(booking);

                    break;

                default:

                    break;

            }


        }
    });

    // Screen size in pixels, used to scale the two location photos.
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowmanager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = windowmanager.getDefaultDisplay();
    display.getMetrics(metrics);


    if (booking.location.picture1!=null && booking.location.picture1.bitmap!=null) {
        ImageView imageView = (ImageView) v.findViewById(R.id.pic1);

        imageView.setImageBitmap(booking.location.picture1.bitmap);
        // Each photo is 30% of the screen height tall.
        imageView.getLayoutParams().height = metrics.heightPixels*30/100;
        // Width keeps the bitmap's aspect ratio. Example: screen height 2000 and an 800x600 bitmap
        // give height 600 and width 2000*30*800/600/100 = 800. Multiplying first keeps integer
        // division from losing precision.
        imageView.getLayoutParams().width = metrics.heightPixels*30*booking.location.picture1.bitmap.getWidth()/booking.location.picture1.bitmap.getHeight()/100;
    }

    if (booking.location.picture2!=null && booking.location.picture2.bitmap!=null) {
        ImageView imageView = (ImageView) v.findViewById(R.id.pic2);

        imageView.setImageBitmap(booking.location.picture2.bitmap);
        imageView.getLayoutParams().height = metrics.heightPixels*30/100;
        imageView.getLayoutParams().width = metrics.heightPixels*30*booking.location.picture2.bitmap.getWidth()/booking.location.picture2.bitmap.getHeight()/100;
    }




        mapView = (MapView) v.findViewById(R.id.booking_map);

        // Map state is looked up under "mapViewSaveState" when the fragment is recreated;
        // otherwise MapView starts with null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(
                    "mapViewSaveState");
        }

        // MapView needs its own onCreate before getMapAsync; the fragment lifecycle methods below
        // forward the remaining calls.
        mapView.onCreate(mapViewBundle);

        if (mapView != null) {
            mapView.getMapAsync(this);
        }

    return v;
}



    /**
     * Runs once the map is ready. It stores the map, sets the normal map type
     * (GoogleMap.MAP_TYPE_NORMAL is 1), registers this fragment for info window taps and draws the
     * marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMapType(1);


        map.setOnInfoWindowClickListener(BookingConfirmationFragment.this);

        updateMap();

        // Resumes the MapView again after the map is ready, in addition to the call from onResume.
        mapView.onResume();

    }



    /**
     * Taps on the marker's info window reach this method and do nothing.
     */
    @Override
    public void onInfoWindowClick(Marker m) {
    }

    /**
     * MapView requires each host lifecycle event to be forwarded; here and below each callback
     * passes its own event on.
     */
    @Override
    public void onPause() {

        super.onPause();

        mapView.onPause();
    }

    @Override
    public void onResume()  {
        super.onResume();



        mapView.onResume();

    }

    /**
     * onStop cleared the map, so the marker is drawn again here. On the first start map is still
     * null and onMapReady draws it instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        mapView.onStart();
        updateMap();

    }

    @Override
    public void onStop() {
        super.onStop();

        // map is null if the fragment stops before onMapReady.
        if (map!=null)
        map.clear();

        mapView.onStop();
    }

    /**
     * The MapView is destroyed before the fragment's view goes, matching onCreate being called
     * from onCreateView.
     */
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Lets the MapView release cached map data when the system runs low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


}
