package jagy.smartpark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes a URL string and a Boolean. It delivers a String, a Bitmap, or the http_error text to the
 * callback on the main thread.
 */
public class UrlFetchTask extends AsyncTask<Object, Void, Object> {

    private SelectionListener callback = null;

    public UrlFetchTask(SelectionListener listener) {
        this.callback = listener;
    }

    // Given a URL, establishes an HttpUrlConnection and returns the response
    // body as a string, or as a bitmap when needBitmap is set. Error responses
    // return the status code followed by the error body.
    private Object download(String myurl, boolean needBitmap) throws IOException {
        InputStream is = null;
        InputStream errStream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) (url.openConnection());
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");

            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();

            // Only 4xx and 5xx responses are treated as errors. A 404 with body "x" returns
            // "404x", which callers cannot tell apart from a normal body by type alone.
            if (response > 399) {
                errStream = conn.getErrorStream();
                return String.valueOf(response) + SmartPark.readStream(errStream);
            } else {
                // Read the InputStream as a string or decode it as a bitmap
                is = conn.getInputStream();
                if (!needBitmap) {
                    return SmartPark.readStream(is);
                } else {
                    // decodeStream returns null for undecodable data, so the callback can receive
                    // null.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    return bitmap;
                }
            }
        } finally {
            if (is != null) is.close();
            if (errStream != null) errStream.close();
        }
    }

    // Downloads the URL away from the main UI thread.
    @Override
    protected Object doInBackground(Object... urls) {
        Object object;

        // params comes from the execute() call: params[0] is the url and params[1] tells whether to decode a bitmap.
        try {
            // urls[1] must be a Boolean; the cast unboxes it and throws on null.
            object = download((String) urls[0], (boolean) (urls[1]));
        } catch (IOException e) {
            // Any IOException, including a 15 s connect or 10 s read timeout, becomes the
            // http_error string.
            object = SmartPark.getAppContext().getString(R.string.http_error);
        }

        return object;
    }

    @Override
    protected void onPostExecute(Object result) {
        // pass the result to the listener
        callback.onItemSelected(result);
    }
}
