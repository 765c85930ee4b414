/*
 * Runs one HTTP call to the server off the main thread and passes the reply text to a
 * SelectionListener. The first argument to execute is an integer opcode. dispatch switches on it,
 * casts the other arguments by position and calls one private sender. Each sender builds a
 * multipart POST through MultipartUploader in the order open, parts, finish, readResponse; opcode
 * 1 instead does a plain GET through fetch. A sender turns any failure into its return value as
 * the exception message, so the listener receives a string either way. doInBackground runs
 * dispatch, and onPostExecute passes the result to the listener.
 */
package jagy.smartpark;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import jagy.smartpark.util.MultipartUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask extends AsyncTask {

    /**
     * Receives every result through onItemSelected. It is set only by the constructor and must be
     * non-null when onPostExecute runs.
     */
    private SelectionListener handler = null;

    public ApiTask(SelectionListener handler) {
        this.handler = handler;
    }

    /**
     * Returns the server response, or on any failure the exception's localized message.
     */
    private String sendParkingRecord(String server_url, int parking_id, String start_string, String end_string, double charge, String uid, String phone_number){
        String result = null;

        try {
            // The uploader must be opened before any part is added and finished before the
            // response is read. Every sender below follows this order.
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("parking", String.valueOf(parking_id));
            // charge is formatted with String.valueOf, so 250.0 is sent as "250.0", whereas
            // sendBookingEnd truncates it to an integer.
            uploader.addTextPart("charge", String.valueOf(charge));
            uploader.addTextPart("end", end_string);
            uploader.addTextPart("start", start_string);
            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);
            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            // Of the senders, only this one also prints the stack trace before turning the
            // exception into the result.
            e.printStackTrace();
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * Same parts as sendParkingRecord but with no charge. Any Throwable from the uploader,
     * including a RuntimeException, becomes the returned message.
     */
    private String sendParkingStart(String server_url, int parking_id, String start_string, String end_string, String uid, String phone_number){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("parking", String.valueOf(parking_id));
            uploader.addTextPart("end", end_string);
            uploader.addTextPart("start", start_string);
            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);
            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * Posts a charge against an existing booking id; no start or end parts are sent.
     */
    private String sendBookingCharge(String server_url, String booking_id, double charge, String uid, String phone_number){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("booking_id", booking_id);
            uploader.addTextPart("charge", String.valueOf(charge));
            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);
            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * The content string is sent unchanged alongside the uid.
     */
    private String sendFeedback(String server_url, String content, String uid){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();

            uploader.addTextPart("uid", uid);
            uploader.addTextPart("content", content);

            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    private String sendBookingEnd(String server_url, String booking_id, String end_string, double charge, String uid, String phone_number){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("booking_id", booking_id);
            uploader.addTextPart("end", end_string);
            // The charge is cast to int before formatting, which drops the fraction: 1250.75 is
            // sent as "1250".
            uploader.addTextPart("charge", String.valueOf((int)charge));
            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);
            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    private String updateLanguage(String server_url, String device_token, String phone_number, String language){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();

            // The uid part carries phone_number, and no separate phone part is sent by this
            // sender.
            uploader.addTextPart("uid", phone_number);
            uploader.addTextPart("token", device_token);
            uploader.addTextPart("language", language);

            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    private String requestRoute(String server_url, String version, String route_id, String start, String end){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("route", route_id);
            uploader.addTextPart("type", version);
            // A null start or end is left out of the request, and end is sent under the part name
            // duration.
            if(start != null)
                uploader.addTextPart("start", start);
            if(end != null)
                uploader.addTextPart("duration", end);

            uploader.finish();
            result = uploader.readResponse();
        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * The request URL is server_url, then "?", then query. For example, "s" and "q" give
     * "s?q".
     */
    private String uploadImage(String query, String server_url, JSONObject payload, String fileName, Bitmap payloadBitmap, String reportType ) {
        String result;
        try {
            String requestUrl = server_url + "?" + query;
            MultipartUploader uploader = new MultipartUploader(requestUrl, "POST");
            uploader.open();
            // payload is the JSON built in dispatch case 0, sent as its string form in the content
            // part.
            uploader.addTextPart("content", payload.toString());
            uploader.addTextPart("type", reportType);
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            // The bitmap is JPEG-encoded at quality 100 into memory, and the whole byte array
            // becomes the image file part named fileName.
            payloadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
            uploader.addFilePart("image", fileName, imageStream.toByteArray());
            uploader.finish();
            result = uploader.readResponse();
        }
        catch (Throwable e){
            result = e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * data is sent as its JSON string in the content part.
     */
    private String sendPriceUpdate(String server_url, JSONObject data) {
        String result;
        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();
            uploader.addTextPart("content", data.toString());
            // The type part is fixed, so this sender serves only the payload built in dispatch
            // case 11.
            uploader.addTextPart("type", "gas_price_update");
            uploader.finish();
            result = uploader.readResponse();
        }
        catch (Throwable e){
            result = e.getLocalizedMessage();
        }
        return result;
    }

    private String sendCarDetails(String server_url, boolean extended, String language, String user_plate, Float[] car_details, String uid, String phone_number){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_url, "POST");
            uploader.open();

            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);

            // Only uid and phone are always sent. Every other part needs extended to be true and
            // its own value to be non-null.
            if(extended){
                if(language != null)
                    uploader.addTextPart("language", language);
                if(user_plate != null)
                    uploader.addTextPart("user_plate", user_plate);
                if(car_details != null) {
                    // car_details needs at least four entries, and each is divided by 1000, so
                    // 4500 is sent as "4.5". Fewer entries or a null entry throw, and the catch
                    // below turns that into the returned message.
                    uploader.addTextPart("car_length", String.valueOf(car_details[0]/1000.0f));
                    uploader.addTextPart("car_width", String.valueOf(car_details[1]/1000.0f));
                    uploader.addTextPart("car_height", String.valueOf(car_details[2]/1000.0f));
                    uploader.addTextPart("car_weight", String.valueOf(car_details[3]/1000.0f));
                }
            }
            uploader.finish();
            result = uploader.readResponse();
        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * Unlike the senders, this method lets IOException propagate to dispatch, which replaces it
     * with the http_error string.
     */
    private String fetch(String url) throws IOException
    {

        InputStream is = null;
        String res = null;

        try {
            URL aUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
            // Connecting may take up to 15 seconds and each read up to 10 seconds before an
            // IOException is thrown. Redirects are not followed, so only the given URL answers.
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query

            conn.setInstanceFollowRedirects(false);

            conn.connect();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            res = SmartPark.readStream(is);

        } finally {
            // Closing in finally runs after both a successful read and a failed one.
            if (is != null) {
                is.close();
            }
        }

        return res;

    }

    /**
     * Posts token, uid and phone. As with the other senders, a failure returns the exception
     * message instead of throwing.
     */
    private String sendDeviceToken(String server_address, String device_token, String uid, String phone_number){
        String result;

        try {
            MultipartUploader uploader = new MultipartUploader(server_address, "POST");
            uploader.open();

            uploader.addTextPart("token", device_token);
            uploader.addTextPart("uid", uid);
            uploader.addTextPart("phone", phone_number);

            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;

    }

    /**
     * uid, activity and unique_key are each sent unchanged as text parts.
     */
    private String sendActivity(String server_address, String uid, String activity, String unique_key) {
        String result;
        try {
            MultipartUploader uploader = new MultipartUploader(server_address, "POST");
            uploader.open();

            uploader.addTextPart("uid", uid);
            uploader.addTextPart("activity", activity);
            uploader.addTextPart("unique_key", unique_key);

            uploader.finish();
            result = uploader.readResponse();

        } catch (Throwable e) {
            result = e.getLocalizedMessage();
        }

        return result;
    }

    /**
     * params[0] must be an Integer opcode, and the remaining elements must match that case's
     * positions and types. An opcode outside 0 to 12 leaves the result as the empty string. Only
     * IOException is caught here, so a failed cast or a missing element throws out of
     * doInBackground.
     */
    protected String dispatch(Object...params) {

        String result = "";

        try{
            switch((int)params[0]){
                case 0:
                    // Case 0 layout: query, server URL, latitude, longitude, file name, bitmap,
                    // report type, uid and capacity at indices 1 to 9.
                    String query = (String)params[1];
                    String server_url = (String)params[2];
                    // Latitude and longitude must be boxed Doubles; an Integer element fails the
                    // cast.
                    double latitude = (Double) params[3];
                    double longitude = (Double) params[4];
                    String fileName = (String)params[5];
                    Bitmap payloadBitmap = (Bitmap) params[6];
                    String reportType = (String)params[7];
                    String uid = (String)params[8];
                    int capacity = (int) params[9];
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("Latitude", latitude);
                        payload.put("Longitude", longitude);
                        // uid is added only when it is non-null and capacity only when it is
                        // positive, so a capacity of 0 leaves that key out of the JSON.
                        if(uid != null)
                            payload.put("uid", uid);
                        if(capacity > 0)
                            payload.put("capacity", capacity);
                        result = uploadImage(query, server_url, payload, fileName, payloadBitmap, reportType);
                    } catch (JSONException error) {
                        error.printStackTrace();
                        // A JSON failure becomes a fixed message and no request is sent.
                        result = "JSON Error, could not form feedback JSON";
                    }
                    break;
                case 1:
                    // This is the only GET; params[1] is the full URL.
                    result = fetch((String)params[1]);
                    break;
                case 2:
                    result = requestRoute((String)params[1], (String)params[2], (String)params[3], (String)params[4], (String)params[5]);
                    break;
                case 3:
                    result = updateLanguage((String)params[1], (String)params[2], (String)params[3], (String)params[4]);
                    break;
                case 4:
                    result = sendDeviceToken((String)params[1], (String)params[2], (String)params[3], (String)params[4]);
                    break;
                case 5:
                    // The (int) and (double) casts on Object unbox, so these elements must be an
                    // Integer and a Double.
                    result = sendParkingRecord((String)params[1], (int)params[2], (String)params[3]
                            , (String)params[4], (double)params[5], (String)params[6], (String)params[7]);
                    break;
                case 6:
                    result = sendParkingStart((String)params[1], (int)params[2], (String)params[3]
                            , (String)params[4], (String)params[5], (String)params[6]);
                    break;
                case 7:
                    result = sendBookingCharge((String)params[1], (String)params[2], (double)params[3], (String)params[4], (String)params[5]);
                    break;
                case 8:
                    result = sendBookingEnd((String)params[1], (String)params[2], (String)params[3], (double)params[4], (String)params[5], (String)params[6]);
                    break;
                case 9:
                    result = sendFeedback((String)params[1], (String)params[2], (String)params[3]);
                    break;
                case 10:
                    // params[2] must be a Boolean, and params[5] a Float[] or null.
                    result = sendCarDetails((String)params[1], (boolean) params[2], (String)params[3],(String)params[4], (Float[]) params[5], (String)params[6], (String)params[7]);
                    break;
                case 11:
                    String priceUpdateUrl = (String)params[1];
                    // This case builds its JSON here, and sendPriceUpdate adds the fixed type
                    // part.
                    double price = (Double) params[2];
                    String priceUpdateUid = (String)params[3];
                    JSONObject priceUpdatePayload = new JSONObject();
                    try {
                        priceUpdatePayload.put("uid", priceUpdateUid);
                        priceUpdatePayload.put("price", price);
                        result = sendPriceUpdate(priceUpdateUrl, priceUpdatePayload);
                    } catch (JSONException error) {
                        error.printStackTrace();
                        result = "JSON Error, could not form petrol price update JSON";
                    }
                    break;
                case 12:
                    result = sendActivity((String)params[1], (String)params[2], (String)params[3], (String) params[4]);
                    break;
            }

        } catch(IOException e1){
            // Inside this switch an IOException can only come from fetch, because the senders
            // catch everything themselves. It is reported as the app's http_error string.
            result = SmartPark.getAppContext().getString(R.string.http_error);

        }

        return result;

    }

    /**
     * Called from onPostExecute, so the listener runs on the main thread.
     */
    protected void deliverResult(String result) {
        handler.onItemSelected(result);
    }

    /**
     * Runs dispatch on AsyncTask's background thread with the raw Object[] exactly as passed to
     * execute.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return dispatch(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // dispatch always returns a String or null, so this cast succeeds.
        deliverResult((String)o);
    }
}
