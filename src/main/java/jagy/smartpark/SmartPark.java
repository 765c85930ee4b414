/*
 * The application class. At onCreate it stores its application context in a static field for code
 * that has no Context of its own; getAppContext returns null before then. It also offers two
 * static text helpers.
 */
package jagy.smartpark;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application. It keeps its context for the classes that have none of their own.
 */
public class SmartPark extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The whole stream as UTF-8 text; "" for a null stream, as an error response may have no body.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        // Reads in 4096-byte chunks until read returns -1, then decodes all the bytes at once.
        // This way a multi-byte UTF-8 character split across two chunks still decodes correctly.
        // The stream is not closed here; BookingTest's get closes it with try-with-resources.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
