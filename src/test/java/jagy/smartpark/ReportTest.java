/*
 * Drives the details page's report actions in a running app: availability for parkings, prices for
 * petrol stations, an error photo and a share. Each test opens a details page by list position,
 * presses a button and answers any dialog that appears. It then checks the message, dialog or
 * intent produced, and how the list, the map and a later search show the report. Whether a report
 * is allowed depends on the simulated location being near the place.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static jagy.smartpark.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The details page's reports: availability, petrol price, error photo and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Gives the last dialog shown, which is the one the report buttons open.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first EditText under view, view itself included; returns null
     * when there is none. Used to reach the price field inside the dialog's window.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The ViewGroup check sits in the loop condition, so a plain View skips the loop and gives
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nearAParkingItsStatusIsUploadedAndShownEverywhere() {
        app.click(app.openDetails(1).findViewById(R.id.details_availability_button));
        // The positive button reports the parking as full.
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));

        View row = rows(app.list()).get(1);
        // The list row's indicator, the map marker and the reopened details all show the full
        // status.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(app.activity, R.color.colorFullParking), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row.findViewById(R.id.list_availability_indicator)).getColorFilter());
        GoogleMap map = ((ParkingMapFragment) app.page(1)).map;
        assertEquals(R.drawable.pin_red_2, map.getMarkers().get(1).getIcon().resourceId);
        app.click(app.shown().getView().findViewById(R.id.details_back));
        assertTrue(text(app.openDetails(1), R.id.details_availability_text).startsWith(app.activity.getString(R.string.parking_full)));

        // A new search gets the status from the server.
        shadowOf(app.activity).clickMenuItem(R.id.menu_parkings);
        app.idle();
        assertEquals(2, app.activity.filteredParkings.get(1).status.ordinal());

        // Reported available, it is sent once.
        app.click(app.openDetails(1).findViewById(R.id.details_availability_button));
        // A one-element array lets the lambda count.
        int[] sent = {0};
        // Installed after the dialog is open, so only tasks started by the negative button are
        // counted; each is still run.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            sent[0]++;
            task.run();
        });
        app.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, sent[0]);
    }

    @Test
    public void farFromAParkingNothingIsUploaded() {
        // Clears any earlier dialog, so the null check below means no dialog was opened here.
        ShadowDialog.reset();
        app.click(app.openDetails(2).findViewById(R.id.details_availability_button));

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.activity.getString(R.string.your_location_needs), app.lastMessage());
    }

    @Test
    public void nearAStationItsPriceIsSentAndLaterFound() {
        shadowOf(app.activity).clickMenuItem(R.id.menu_petrol);
        app.idle();
        Button price = app.openDetails(0).findViewById(R.id.details_petrol_price_button);

        app.click(price);
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // An empty price entry is rejected with this message.
        assertEquals(app.activity.getString(R.string.incorrect_price_input), app.lastMessage());

        app.click(price);
        editText(dialog().getWindow().getDecorView()).setText("155");
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The button shows the new price as a double.
        assertEquals("155.0", price.getText().toString());
        assertEquals("Price updated", app.lastMessage());

        app.click(app.shown().getView().findViewById(R.id.details_back));
        shadowOf(app.activity).clickMenuItem(R.id.menu_petrol);
        app.idle();
        // The next petrol search gets 155 back from the server.
        assertEquals(155.0, app.activity.petrolStations.get(0).gasPrice, 0.001);

        // With the simulated location moved away, the price button refuses with the needs-gas
        // message.
        shadowOf(RunningApp.locationManager()).simulateLocation(RunningApp.location(35.702485, 139.695951));
        app.click(app.openDetails(0).findViewById(R.id.details_petrol_price_button));
        assertEquals(app.activity.getString(R.string.your_location_needs_gas), app.lastMessage());
    }

    @Test
    public void anErrorPhotoIsUploadedWithTheParkingsPlace() {
        RecyclerView detailRows = app.openDetails(0).findViewById(R.id.details_list);
        // Row 5's button starts the camera for a result.
        app.click(rows(detailRows).get(5).findViewById(R.id.detail_share_button));

        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 64 by 48 bitmap under the "data" extra comes back as the camera's result.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, photo);
        app.idle();
        // The message must report a positive byte count; the message itself is the failure text.
        assertTrue(app.lastMessage(), app.lastMessage().matches("Thank you for your report \\([1-9][0-9]* bytes received\\)"));
    }

    @Test
    public void shareOffersTheNameAndAddressAsText() {
        RecyclerView detailRows = app.openDetails(0).findViewById(R.id.details_list);
        app.click(rows(detailRows).get(4).findViewById(R.id.detail_share_button));

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the parking's name, a newline, then its address.
        assertEquals("Marunouchi Central Parking\n" + app.activity.filteredParkings.get(0).address, share.getStringExtra(Intent.EXTRA_TEXT));

        // The error report row's holder, scrolled back to the share row, shows the share icon again.
        RecyclerView.ViewHolder recycled = detailRows.getAdapter().createViewHolder(detailRows, detailRows.getAdapter().getItemViewType(5));
        // Binding row 5 and then row 4 to one holder checks that binding row 4 sets its own icon
        // back rather than keeping row 5's.
        detailRows.getAdapter().bindViewHolder(recycled, 5);
        detailRows.getAdapter().bindViewHolder(recycled, 4);
        assertEquals(R.drawable.share_icon,
                shadowOf(((ImageView) recycled.itemView.findViewById(R.id.detail_share_button)).getDrawable()).getCreatedFromResId());
    }
}
