/*
 * Checks what the app's request tasks and upload methods do with the test server's replies: normal
 * answers, error statuses, a stopped server, and a connection closed before any answer. Replies
 * reach the test through keep, a SelectionListener that stores what it gets in answer, or through
 * the app's last message.
 */
package jagy.smartpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import jagy.smartpark.ParkingClasses.ParkingLocation;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/**
 * What the requests answer, their error statuses, and a server that is down, as the app shows
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Rule
    public final RunningApp app = new RunningApp();
    /**
     * A single slot that the anonymous listener can write into.
     */
    private final Object[] answer = new Object[1];

    private final SelectionListener keep = new SelectionListener() {
        @Override
        public void onItemSelected(Object object) {
            answer[0] = object;
        }
    };

    @Test
    public void answersComeWithTheirErrorStatus() throws Exception {
        // The reply is handed on as the raw body text, here JSON with status_code 3.
        new UrlFetchTask(keep).execute(app.server.url() + "/park/api/update_status/?parking_id=1&status=3&uid=", false);
        app.idle();
        assertEquals(3, new JSONObject((String) answer[0]).getInt("status_code"));

        ParkingLocation unknown = new ParkingLocation(new JSONObject("{\"id\":99,\"lat\":35.68,\"lon\":139.77}"), false);
        app.activity.uploadAvailability(1, unknown);
        app.idle();
        // Availability upload errors show the status and the body joined with no space.
        assertEquals("404{\"message\":\"Unknown parking\"}", app.lastMessage());

        app.activity.uploadPetrolPrice(999, 150.0);
        app.idle();
        // Price upload errors show the status, a space, the body and a newline.
        assertEquals("404 {\"message\":\"Unknown station\"}\n", app.lastMessage());
    }

    @Test
    public void aServerThatIsDownGivesTheHttpError() throws Exception {
        app.server.stop();

        shadowOf(app.activity).clickMenuItem(R.id.menu_restaurants);
        app.idle();
        assertEquals(app.activity.getString(R.string.http_error), app.lastMessage());
        // The failed restaurant search shows http_error and leaves the list empty.
        assertTrue(app.activity.restaurants.isEmpty());

        new ApiTask(keep).execute(1, app.server.url() + "/park/api/parkings/?lat=35.68&lon=139.76");
        app.idle();
        // ApiTask hands the http_error text to its listener as the answer.
        assertEquals(app.activity.getString(R.string.http_error), answer[0]);
    }

    @Test
    public void aConnectionDroppedBeforeTheAnswerShowsItsError() throws Exception {
        // Port 0 picks a free port. The handler reads the whole request body and closes without
        // sending a response.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dropping.createContext("/", exchange -> {
            while (exchange.getRequestBody().read() != -1) {
            }
            exchange.close();
        });
        dropping.start();
        // Pointing server_url at this server sends the upload there; commit writes the setting
        // before the call.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("server_url", "http://127.0.0.1:" + dropping.getAddress().getPort()).commit();

        app.activity.uploadPetrolPrice(1, 150.0);
        app.idle();
        // Stopped only after idle, so the request has already finished.
        dropping.stop(0);
        // The shown message is the I/O error's own text.
        assertEquals("Unexpected end of file from server", app.lastMessage());
    }
}
