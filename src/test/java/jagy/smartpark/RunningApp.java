/*
 * A JUnit rule. before() starts the server, makes AsyncTask work run inline, saves the server's
 * address as the setting, grants location and plants a GPS fix, and only then builds the activity,
 * so the activity starts with all of these in place. The helpers act as a user would, and each
 * ends in idle() so its effects are settled before a test checks them. after() resets the static
 * billing and clock state, then closes the activity and the server.
 */
package jagy.smartpark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.joda.time.DateTimeUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import billing.PaymentGateway;
import server.ParkServer;

/**
 * The app as a user starts it, for each test: the server replacement running, the server setting
 * pointing at it, and the device at Tokyo Station. Requests run to their end as they are made,
 * and their answers are handled when the main looper idles. Afterwards the billing stand-in
 * declines again and the clock is the system's.
 */
public class RunningApp extends ExternalResource {

    /** Tokyo Station. */
    public static final double LAT = 35.681236;
    public static final double LON = 139.767125;

    public ParkServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Override
    protected void before() throws IOException {
        // Started first, because its url() is written into the settings below.
        server = new ParkServer().start();
        // Replaces the executor that AsyncTask work is handed to. This happens before the activity
        // exists, so its very first requests already run this way.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, unlike apply(), so the setting is already stored when the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LAT, LON));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Answers posted during start-up are handled here, so a test begins with the first results
        // on screen.
        idle();
    }

    public static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the system clock. DateTimeUtils, which after() resets, moves only Joda time
        // and not this value.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Handles everything waiting on the main looper, answers included. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void click(View view) {
        view.performClick();
        idle();
    }

    public void click(int id) {
        click(activity.findViewById(id));
    }

    /** The screen pushed over the pages, or null. */
    public Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the details of the list's row as a user taps it; gives the details page. */
    public View openDetails(int row) {
        // The row tapped is a freshly bound view from rows(), not one the RecyclerView laid out.
        // If the click pushed no screen, shown() gives null and this line throws.
        click(rows(list()).get(row));
        return shown().getView();
    }

    /** Page 0 list, 1 map, 2 meter. */
    public Fragment page(int page) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>. A page it
        // has not made yet gives null.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    /** The list page's RecyclerView. */
    public RecyclerView list() {
        return page(0).getView().findViewById(R.id.list);
    }

    /** The rows of a list, each bound by its adapter as the list binds it. */
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // A null adapter gives no rows. Each position gets its own holder of its own view type, so
        // the count never depends on how many rows the RecyclerView itself laid out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The activity made again, as after a restart. */
    public void restart() {
        // recreate() replaces the instance, so the field is updated from it.
        activity = controller.recreate().get();
        idle();
    }

    /** Types a phone on the login screen shown and presses Done. */
    public void enterPhone(String phone) {
        ((EditText) shown().getView().findViewById(R.id.login_input)).setText(phone);
        click(shown().getView().findViewById(R.id.login_done));
    }

    /** Types a code on the verification screen shown and presses the keyboard's action. */
    public void enterCode(String code) {
        EditText input = shown().getView().findViewById(R.id.verification_input);
        input.setText(code);
        // Fires the field's editor-action listener, as the keyboard's Done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Logs in on the login screen shown with the code the server texts. */
    public void logIn(String phone) {
        enterPhone(phone);
        // enterPhone has already idled, so the server has handled the phone before its code is
        // asked for.
        enterCode(server.codeFor(phone));
    }

    public String lastMessage() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Override
    protected void after() {
        // Static state is reset before any teardown, so it is restored even if destroying the
        // activity throws.
        PaymentGateway.setApproving(false);
        DateTimeUtils.setCurrentMillisSystem();
        controller.pause().stop().destroy();
        server.stop();
    }
}
