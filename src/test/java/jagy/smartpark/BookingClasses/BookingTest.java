/*
 * Tests the booking flow through the RunningApp rule against its server at app.server.url().
 * Helpers drive the UI: book opens a list row's details, taps select and logs in if asked;
 * setTimes picks the day, hour and ten-minute spinners; accountRow uses the account drawer. Other
 * helpers call the server directly over HTTP. bookOnServer records a booking for any phone, and
 * serverBookings reads this user's bookings, so tests can set up clashes and check what the app
 * stored. Times are built from tomorrow at 10:00 so that they stay in the future.
 */
package jagy.smartpark.BookingClasses;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import billing.PaymentGateway;
import jagy.smartpark.LoginClasses.LoginFragment;
import jagy.smartpark.LoginClasses.PaymentChoiceFragment;
import jagy.smartpark.R;
import jagy.smartpark.RunningApp;
import jagy.smartpark.util.MultipartUploader;

import com.google.android.gms.maps.model.Marker;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jagy.smartpark.SmartPark;

/**
 * Booking a SmartPark parking: the entry, the confirmation, extending, cancelling, and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * The test user's number, used both for logging in through the app and for finding the uid on
     * the server.
     */
    private static final String PHONE = "09012345678";
    @Rule
    public final RunningApp app = new RunningApp();
    /**
     * Taken just after the entry appears, because setTime counts its day positions from it.
     */
    private DateTime opened;
    /** Tomorrow at 10:00, when the Nihonbashi garage (id 5, list row 4) is booked. */
    private final DateTime tomorrow = DateTime.now().plusDays(1).withTime(10, 0, 0, 0);

    /** Book on the details of the list's row, logging in on the way. */
    private View book(int row) {
        app.click(rows(app.list()).get(row));
        app.click(app.shown().getView().findViewById(R.id.details_selectbutton));
        if (app.shown() instanceof LoginFragment) {
            app.logIn(PHONE);
        }
        opened = DateTime.now();
        assertTrue(app.shown() instanceof BookingEntryFragment);
        return app.shown().getView();
    }

    private void select(View entry, int spinner, int position) {
        ((Spinner) entry.findViewById(spinner)).setSelection(position);
        app.idle();
    }

    /** Sets the entry's start or end spinners to a time; their days count from when it opened. */
    private void setTime(View entry, boolean start, DateTime time) {
        // End days count from an hour after opening, so near midnight the end's day 0 is the next
        // day. For example, opened at 23:30: tomorrow at 12:00 is start day position 1 but end day
        // position 0.
        DateTime base = start ? opened : opened.plusHours(1);
        select(entry, start ? R.id.start_time_day : R.id.end_time_day, Days.daysBetween(base.toLocalDate(), time.toLocalDate()).getDays());
        select(entry, start ? R.id.start_time_hour : R.id.end_time_hour, time.getHourOfDay());
        // The minute spinner steps by ten, so minute 30 is position 3, and minutes that are not a
        // multiple of ten round down.
        select(entry, start ? R.id.start_time_minute : R.id.end_time_minute, time.getMinuteOfHour() / 10);
    }

    private void setTimes(View entry, DateTime start, DateTime end) {
        setTime(entry, false, end);
        setTime(entry, true, start);
    }

    private String get(String path) throws Exception {
        // Returns the whole response body; try-with-resources closes the stream, which readStream
        // leaves open.
        try (InputStream in = new URL(app.server.url() + path).openStream()) {
            return SmartPark.readStream(in);
        }
    }

    /** Books the garage on the server for another user (or this one) as the app would. */
    private void bookOnServer(String phone, DateTime start, DateTime end) throws Exception {
        // A code is asked for only when the server has none for this phone. The activate call then
        // trades it for the uid.
        if (app.server.codeFor(phone) == null) {
            get("/park/api/send_code/?phone=" + phone);
        }
        String uid = new JSONObject(get("/park/api/activate/?phone=" + phone + "&code=" + app.server.codeFor(phone))).getString("uid");
        MultipartUploader uploader = new MultipartUploader(app.server.url() + "/park/api/record_parking/", "POST");
        uploader.open();
        // Parking 5 is the Nihonbashi garage. The charge sent is 600 whatever the times are.
        uploader.addTextPart("parking", "5");
        uploader.addTextPart("charge", "600");
        uploader.addTextPart("start", utc(start));
        uploader.addTextPart("end", utc(end));
        uploader.addTextPart("uid", uid);
        uploader.addTextPart("phone", phone);
        uploader.finish();
        // A reply that contains a uid is taken to mean the booking was saved.
        assertTrue(new JSONObject(uploader.readResponse()).has("uid"));
    }

    private JSONArray serverBookings() throws Exception {
        // Finds the uid by activating again with the stored code, so PHONE must already have a
        // code on the server.
        return new JSONArray(get("/park/api/bookings/?uid=" + new JSONObject(get("/park/api/activate/?phone=" + PHONE
                + "&code=" + app.server.codeFor(PHONE))).getString("uid")));
    }

    private static String utc(DateTime time) {
        // UTC to the minute with a trailing Z; for example, 10:00 at UTC+9 becomes T01:00Z.
        return time.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm") + "Z";
    }

    private AlertDialog dialog() {
        // The latest dialog, or null if none has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String status() {
        return text(app.shown().getView(), R.id.booking_confirmation_status);
    }

    /** Logs in from the account drawer's row. */
    private void accountRow(int row) {
        app.click(rows((RecyclerView) app.activity.findViewById(R.id.account_drawer)).get(row));
        if (app.shown() instanceof LoginFragment) {
            app.logIn(PHONE);
        }
    }

    @Test
    public void theEntryFollowsItsSpinnersAndGoesOnToPaymentWithoutErrors() {
        // Row 4 is the Nihonbashi garage. The entry opens at 600 yen, and the terms error shows
        // until the box is ticked.
        View entry = book(4);
        assertEquals("600 yen", text(entry, R.id.booking_charge));
        assertEquals(app.activity.getString(R.string.terms_and_conditions_error), text(entry, R.id.booking_message));

        // Two hours cost 1200 yen, twice the opening charge.
        setTimes(entry, tomorrow, tomorrow.plusHours(2));
        assertEquals("1200 yen", text(entry, R.id.booking_charge));
        // Moving the start to 13:00, after the 12:00 end, breaks the minimum interval; setting it
        // back to 10 restores the two hours.
        select(entry, R.id.start_time_hour, 13);
        assertEquals(app.activity.getString(R.string.minimum_interval_error), text(entry, R.id.booking_message));
        select(entry, R.id.start_time_hour, 10);

        ((RadioButton) entry.findViewById(R.id.button_suv_car)).setChecked(true);
        // Choosing SUV fills in a weight of 3500, which the garage's size check rejects. Going
        // back to a small car clears that error, but reserving still stays on the entry while the
        // terms are unticked.
        app.idle();
        assertEquals("3500", text(entry, R.id.user_car_weight));
        assertEquals(app.activity.getString(R.string.booking_size_error), text(entry, R.id.booking_message));
        ((RadioButton) entry.findViewById(R.id.button_small_car)).setChecked(true);
        app.click(entry.findViewById(R.id.reservation_button));
        assertTrue(app.shown() instanceof BookingEntryFragment);

        app.click(entry.findViewById(R.id.terms_and_conditions_check));
        assertEquals(app.activity.getString(R.string.booking_ok_message), text(entry, R.id.booking_message));
        // With every check passing, reserving moves on to the payment choice.
        app.click(entry.findViewById(R.id.reservation_button));
        assertTrue(app.shown() instanceof PaymentChoiceFragment);
    }

    @Test
    public void theServerSaysWhetherTheTimeIsFreeFullOrAlreadyBooked() throws Exception {
        // The two other users' bookings overlap from 11:00 to 12:00, and the server reports that
        // hour as full at this garage.
        bookOnServer("08011112222", tomorrow, tomorrow.plusHours(2));
        bookOnServer("08033334444", tomorrow.plusHours(1), tomorrow.plusHours(3));
        View entry = book(4);
        bookOnServer(PHONE, tomorrow.plusHours(5), tomorrow.plusHours(6));
        app.click(entry.findViewById(R.id.terms_and_conditions_check));

        setTimes(entry, tomorrow.plusHours(1), tomorrow.plusHours(2));
        assertEquals("This parking is full at that time", text(entry, R.id.booking_message));

        // 13:00 to 14:00 clashes with nobody.
        setTimes(entry, tomorrow.plusHours(3), tomorrow.plusHours(4));
        assertEquals(app.activity.getString(R.string.booking_ok_message), text(entry, R.id.booking_message));

        // 15:00 to 16:00 is this user's own booking, so reserving stays on the entry.
        setTimes(entry, tomorrow.plusHours(5), tomorrow.plusHours(6));
        assertEquals(app.activity.getString(R.string.sry_you_have_already), text(entry, R.id.booking_message));
        app.click(entry.findViewById(R.id.reservation_button));
        assertTrue(app.shown() instanceof BookingEntryFragment);

        // The user leaves before the server answers a change of time.
        List<Runnable> requests = new ArrayList<>();
        // Requests are collected instead of run, so that the answer can arrive after the user has
        // gone back.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Position 3 sets the end minute to 30, which sends a new check to the server.
        select(entry, R.id.end_time_minute, 3);
        app.activity.onBackPressed();
        app.idle();
        // The late answer reaches a fragment that is no longer shown. The test checks that it does
        // not bring the entry back.
        requests.forEach(Runnable::run);
        app.idle();
        assertFalse(app.shown() instanceof BookingEntryFragment);
    }

    @Test
    public void payingExtendingAndCancellingABooking() throws Exception {
        // Books 10:00 to 11:00 tomorrow.
        View entry = book(4);
        setTimes(entry, tomorrow, tomorrow.plusHours(1));
        app.click(entry.findViewById(R.id.terms_and_conditions_check));
        app.click(entry.findViewById(R.id.reservation_button));
        // Makes the billing gateway approve the card.
        PaymentGateway.setApproving(true);
        ((RadioButton) app.shown().getView().findViewById(R.id.button_cc_payment)).setChecked(true);
        app.idle();
        // The expiry is December of the year after tomorrow's, given as two digits, so the card is
        // always in date.
        View card = app.shown().getView();
        ((EditText) card.findViewById(R.id.credit_card_number_entry)).setText("4242424242424242");
        ((EditText) card.findViewById(R.id.credit_card_date_entry)).setText("12" + String.valueOf(tomorrow.getYear() + 1).substring(2));
        ((EditText) card.findViewById(R.id.credit_card_cvc_entry)).setText("123");
        app.click(card.findViewById(R.id.credit_card_register_button));
        assertTrue(app.shown() instanceof BookingConfirmationFragment);
        // Registering the card only reaches the confirmation, which is still unbooked. The payment
        // button then books it, and the server records it as Paid.
        assertTrue(status().endsWith(app.activity.getString(R.string.unbooked)));

        app.click(R.id.payment_button);
        assertTrue(status().endsWith(app.activity.getString(R.string.booked)));
        assertEquals("Paid", serverBookings().getJSONObject(0).getString("status"));
        List<Marker> markers = ((BookingConfirmationFragment) app.shown()).map.getMarkers();
        assertEquals(1, markers.size());
        // The confirmation map shows exactly one marker, with the SmartPark icon.
        assertEquals(R.drawable.smartpark_icon, markers.get(0).getIcon().resourceId);

        // Extended by an hour, then paid: the end moves on the server.
        app.click(R.id.payment_button);
        // Pressing payment on a booked booking asks about extending. The positive button opens a
        // list, and item 1 adds one hour here.
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(dialog().getListView()).performItemClick(1);
        app.idle();
        assertTrue(status().endsWith(app.activity.getString(R.string.extended)));
        // Until it is paid, the end shows as the old end plus the extension, and the charge as old
        // plus extra: 600 + 600 yen for the added hour.
        assertEquals("11:00+1h 0m", text(app.shown().getView(), R.id.end_time_text_time));
        assertEquals(app.activity.getString(R.string.charge) + " 600 + 600 yen", text(app.shown().getView(), R.id.booking_charge_text));
        app.click(R.id.payment_button);
        assertEquals("12:00", text(app.shown().getView(), R.id.end_time_text_time));
        // The server keeps seconds in its times, so ":00" goes before the Z in the expected value
        // for 12:00 tomorrow.
        assertEquals(utc(tomorrow.plusHours(2)).replace("Z", ":00Z"), serverBookings().getJSONObject(0).getString("end"));

        // An extension cancelled restores the booking.
        app.click(R.id.payment_button);
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(dialog().getListView()).performItemClick(0);
        app.idle();
        // Here cancel_button drops the pending extension, and the status returns to booked.
        app.click(R.id.cancel_button);
        assertTrue(status().endsWith(app.activity.getString(R.string.booked)));

        // Cancelled more than an hour ahead, for the garage's fee.
        app.click(R.id.cancel_button);
        // The 300 yen fee is quoted in the dialog and then stored as the booking's charge. The
        // server status keeps Paid next to Cancelled.
        assertEquals(String.format(app.activity.getString(R.string.cancel_booking_reconfirm_with_charge), 300, " yen"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(status().endsWith(app.activity.getString(R.string.cancelled)));
        assertEquals("Cancelled, Paid", serverBookings().getJSONObject(0).getString("status"));
        assertEquals(300, serverBookings().getJSONObject(0).getDouble("charge"), 0.001);

        // After cancelling, the payment button starts a new entry, whose start hour spinner shows
        // the current hour.
        app.click(R.id.payment_button);
        assertTrue(app.shown() instanceof BookingEntryFragment);
        assertEquals(DateTime.now().getHourOfDay(), ((Spinner) app.shown().getView().findViewById(R.id.start_time_hour)).getSelectedItemPosition());
    }

    @Test
    public void cancellingSoonCostsTheFareOverTheMinimumDuration() throws Exception {
        // With no booking yet, the current-booking row only shows a message.
        accountRow(2);
        assertEquals(app.activity.getString(R.string.no_current_booking), app.lastMessage());
        // The first booking starts 20 minutes from now and lasts two hours; the second is tomorrow
        // from 15:00 to 16:00.
        DateTime soon = DateTime.now().plusMinutes(20);
        bookOnServer(PHONE, soon, soon.plusHours(2));
        bookOnServer(PHONE, tomorrow.plusHours(5), tomorrow.plusHours(6));

        // The current booking is the soonest booked one, then the one under way.
        accountRow(2);
        assertTrue(status().endsWith(app.activity.getString(R.string.booked)));
        assertEquals(soon.toString("HH:mm"), text(app.shown().getView(), R.id.start_time_text_time));
        app.activity.onBackPressed();
        // The clock is fixed ten minutes after the first booking's start, so that booking is under
        // way and shown as current.
        DateTimeUtils.setCurrentMillisFixed(soon.plusMinutes(10).getMillis());
        accountRow(2);
        assertTrue(status().endsWith(app.activity.getString(R.string.current)));
        app.click(R.id.cancel_button);
        // The dialog quotes 60 mins and 600 yen though only ten minutes have passed, and 600 is
        // what the server then stores.
        assertEquals(String.format(app.activity.getString(R.string.cancel_current_booking_reconfirm), "60 mins", 600, " yen"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(status().endsWith(app.activity.getString(R.string.cancelled)));
        assertEquals(600, serverBookings().getJSONObject(0).getDouble("charge"), 0.001);
    }

    @Test
    public void theBookingListShowsTheUsersBookingsAndReloads() throws Exception {
        // Row 3 is the booking history. With no bookings, the error view's width is -1, that is
        // MATCH_PARENT, and it shows the blank message.
        accountRow(3);
        View list = app.shown().getView();
        assertEquals(-1, list.findViewById(R.id.error_view).getLayoutParams().width);
        assertEquals(app.activity.getString(R.string.booking_blank_error), text(list, R.id.blank_error));

        bookOnServer(PHONE, tomorrow.plusHours(3), tomorrow.plusHours(4));
        bookOnServer(PHONE, tomorrow, tomorrow.plusHours(1));
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_view);
        // SwipeRefreshLayout has no public getter for its listener, so the test reads the private
        // mListener field and calls it as a swipe would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        // The refreshing flag is set first, so the test can check that the reload turns it off
        // when it ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        app.idle();

        assertTrue(!swipe.isRefreshing());
        List<View> rows = rows((RecyclerView) list.findViewById(R.id.list));
        // Both bookings were made after the list opened, so they appear only because of the
        // reload.
        assertEquals(2, rows.size());
        // The latest comes first.
        assertEquals(tomorrow.plusHours(3).toString("dd EEE HH:mm"), text(rows.get(0), R.id.start_time_text));
        assertEquals(tomorrow.plusHours(4).toString("dd EEE HH:mm"), text(rows.get(0), R.id.end_time_text));
        // The charge shows the number as given, with its ".0".
        assertEquals("600.0", text(rows.get(0), R.id.charge_in_text));
        assertEquals("1-2-9 Nihonbashi, Chuo, Tokyo", text(rows.get(0), R.id.parking_location_address));
        // A booked booking's status image is tinted with the booked colour using SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(app.activity, R.color.color_booking_booked), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) rows.get(0).findViewById(R.id.status_image)).getColorFilter());

        // Since the latest comes first, row 1 is the 10:00 booking, and tapping it opens its
        // confirmation.
        app.click(rows.get(1));
        assertTrue(app.shown() instanceof BookingConfirmationFragment);
        assertEquals(tomorrow.toString("HH:mm"), text(app.shown().getView(), R.id.start_time_text_time));
    }
}
