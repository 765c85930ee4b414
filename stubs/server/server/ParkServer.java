// A stand-in for the app's own backend and for the place-search web service, neither of which can
// be had here. It computes every answer from its data files (server/data/) and from what it is
// sent, and keeps what it is sent in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkServer {

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** Times the server sends, in UTC. */
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** update_status answers in Japan time, the way the app's status reply parser reads it. */
    private static final DateTimeFormatter JAPAN_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofHours(9));
    /** Times the app sends: UTC to the minute with a literal Z, e.g. "2026-12-16T03:40Z". */
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm'Z'");
    private static final double SEARCH_RADIUS_METRES = 3000;
    /** Data fields the server uses itself and never sends as they are. */
    private static final String[] SERVER_ONLY = {"status_age_mins", "manager_phone", "gas_price"};

    /** One endpoint: answers from the query and, for a POST, the multipart form. */
    private interface Endpoint {
        Object answer(Map<String, String> query, Multipart form) throws JSONException;
    }

    /** An error answer: an HTTP status and a JSON body holding at least a "message". */
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;

        Fail(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, Endpoint> gets = new HashMap<>(), posts = new HashMap<>();
    private final Map<Integer, JSONObject> parkings = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> restaurants = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> petrol = new LinkedHashMap<>();
    private final List<JSONObject> places = new ArrayList<>();

    private final Map<Integer, Integer> statusCodes = new HashMap<>();
    private final Map<Integer, Instant> statusTimes = new HashMap<>();
    private final Map<Integer, Double> gasPrices = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();       // phone -> last code sent
    private final Map<String, String> phoneByUid = new HashMap<>();
    private final Map<String, String> uidByPhone = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, Map<String, JSONObject>> userFields = new HashMap<>(); // endpoint -> uid -> fields
    private final Random random = new Random();
    private int nextBookingId = 1;

    private HttpServer http;
    private ExecutorService pool;
    private int port;

    public ParkServer() {
        Instant loaded = Instant.now();
        try {
            for (JSONObject p : load("parkings.json")) {
                int id = p.getInt("id");
                parkings.put(id, p);
                // The initial report was made status_age_mins before the data was loaded.
                statusCodes.put(id, p.optInt("status_code", 0));
                statusTimes.put(id, loaded.minusSeconds(60L * p.optInt("status_age_mins", 0)));
            }
            for (JSONObject r : load("restaurants.json")) restaurants.put(r.getInt("id"), r);
            for (JSONObject s : load("petrol.json")) {
                petrol.put(s.getInt("id"), s);
                if (s.has("gas_price")) gasPrices.put(s.getInt("id"), s.getDouble("gas_price"));
            }
            places.addAll(load("places.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load the server data: " + e.getMessage(), e);
        }
        gets.put("/park/api/parkings", (q, f) -> parkingsNear(q));
        gets.put("/park/api/pois", (q, f) -> poisNear(q));
        gets.put("/maps/api/place/autocomplete/json", (q, f) -> autocomplete(q));
        gets.put("/maps/api/place/details/json", (q, f) -> placeDetails(q));
        gets.put("/park/api/update_status", (q, f) -> updateStatus(q));
        gets.put("/park/api/send_code", (q, f) -> sendCode(q));
        gets.put("/park/api/activate", (q, f) -> activate(q));
        gets.put("/park/api/bookings", (q, f) -> userBookings(q));
        gets.put("/park/api/delete_account", (q, f) -> deleteAccount(q));
        posts.put("/park/api/book_parking", (q, f) -> bookParking(f.fields));
        posts.put("/park/api/record_parking", (q, f) -> recordParking(f.fields));
        posts.put("/park/api/booking_end", (q, f) -> bookingEnd(f.fields));
        posts.put("/park/api/booking_charge", (q, f) -> bookingCharge(f.fields));
        posts.put("/park/api/price_update", (q, f) -> priceUpdate(f.fields));
        posts.put("/park/api/feedback", this::feedback);
        for (String name : new String[] {"route", "language", "device_token", "car_details", "activity"}) {
            posts.put("/park/api/" + name, (q, f) -> storeFields(name, f.fields));
        }
    }

    public synchronized ParkServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "park-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** The last code sent to phone (the SMS outbox), or null. */
    public synchronized String codeFor(String phone) {
        return outbox.get(phone);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            if (path.matches("/(icons|pictures)/[A-Za-z0-9_.-]+") && !path.contains("..")) {
                requireMethod(ex, "GET");
                byte[] png = resource("/server/data" + path);
                if (png == null) throw fail(404, "No such image");
                send(ex, 200, "image/png", png);
                return;
            }
            // "/park/api/parkings/" and "/park/api/parkings" are the same endpoint.
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Endpoint get = gets.get(path), post = posts.get(path);
            if (get == null && post == null) throw fail(404, "Not found");
            requireMethod(ex, get != null ? "GET" : "POST");
            Map<String, String> query = query(uri.getRawQuery());
            Multipart form = post == null ? null
                    : Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            String answer;
            synchronized (this) {
                answer = (get != null ? get : post).answer(query, form).toString();
            }
            send(ex, 200, JSON_TYPE, utf8(answer));
        } catch (Fail f) {
            send(ex, f.status, JSON_TYPE, utf8(f.body.toString()));
        } catch (IllegalArgumentException e) { // a malformed query string or multipart body
            send(ex, 400, JSON_TYPE, utf8(json("message", "Bad request: " + e.getMessage()).toString()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON_TYPE, utf8(json("message", "Server error").toString()));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- Search

    private JSONArray parkingsNear(Map<String, String> q) throws JSONException {
        double lat = coordinate(q, "lat", 90), lon = coordinate(q, "lon", 180);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : parkings.values()) {
            double metres = metres(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
            if (metres <= SEARCH_RADIUS_METRES) found.add(parkingJson(p, Math.round(metres)));
        }
        return nearestFirst(found);
    }

    /** Restaurants or petrol stations; their distance is in kilometres, as the list shows it. */
    private JSONArray poisNear(Map<String, String> q) throws JSONException {
        String type = q.get("type");
        Map<Integer, JSONObject> source = "restaurant".equals(type) ? restaurants : "petrol".equals(type) ? petrol : null;
        if (source == null) throw fail(400, "Unknown type: " + type);
        double lat = coordinate(q, "lat", 90), lon = coordinate(q, "lon", 180);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : source.values()) {
            double metres = metres(lat, lon, item.getDouble("lat"), item.getDouble("lon"));
            if (metres > SEARCH_RADIUS_METRES) continue;
            JSONObject answer = publicCopy(item);
            answer.put("distance", Math.round(metres) / 1000.0);
            Double price = source == petrol ? gasPrices.get(item.getInt("id")) : null;
            // The app reads poi_data as a string that holds JSON.
            if (price != null) answer.put("poi_data", "{\"gas_price\": " + price + "}");
            found.add(answer);
        }
        return nearestFirst(found);
    }

    /**
     * Autocomplete here keeps every listed place whose description contains the trimmed input,
     * ignoring case, and ignores every other query parameter, the API key among them; the Google
     * Places web service ranks its own predictions and answers REQUEST_DENIED when the key is
     * missing or invalid.
     */
    private JSONObject autocomplete(Map<String, String> q) {
        String input = q.get("input");
        // A missing input gives HTTP 400 here, whereas the Google Places web service reports
        // INVALID_REQUEST in the body of an HTTP 200 response.
        if (input == null) throw new Fail(400, json("status", "INVALID_REQUEST", "message", "Missing input"));
        String needle = input.trim().toLowerCase(Locale.ROOT);
        JSONArray predictions = new JSONArray();
        for (JSONObject place : places) {
            String description = place.optString("description");
            if (description.toLowerCase(Locale.ROOT).contains(needle)) {
                predictions.put(json("description", description, "id", place.optString("id"),
                        "reference", place.optString("reference")));
            }
        }
        return json("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
    }

    /**
     * Place details here ignore the API key and every other parameter but "reference", and the
     * result holds only formatted_address and geometry.location, fewer fields than the Google
     * Places web service returns.
     */
    private JSONObject placeDetails(Map<String, String> q) throws JSONException {
        for (JSONObject place : places) {
            if (!place.getString("reference").equals(q.get("reference"))) continue;
            JSONObject location = json("lat", place.getDouble("lat"), "lng", place.getDouble("lng"));
            return json("status", "OK", "result", json("formatted_address", place.getString("formatted_address"),
                    "geometry", json("location", location)));
        }
        // An unknown reference gives HTTP 404 here, whereas the Google Places web service reports
        // NOT_FOUND in the body of an HTTP 200 response.
        throw new Fail(404, json("status", "NOT_FOUND", "message", "Unknown place reference"));
    }

    private JSONObject updateStatus(Map<String, String> q) {
        int id = integer(q, "parking_id");
        if (!parkings.containsKey(id)) throw fail(404, "Unknown parking");
        int code = integer(q, "status");
        if (code < 0 || code > 3) throw fail(400, "Status must be 0 to 3");
        Instant now = Instant.now();
        statusCodes.put(id, code);
        statusTimes.put(id, now);
        return json("status_code", code, "updated_at", JAPAN_TIME.format(now));
    }

    // ---------------------------------------------------------------- Users

    private JSONObject sendCode(Map<String, String> q) {
        String phone = trimmed(q, "phone");
        if (!phone.matches("\\d{10,11}")) throw fail(400, "Phone must be 10 or 11 digits");
        String code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        outbox.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return json("message", "Code sent");
    }

    private JSONObject activate(Map<String, String> q) {
        String phone = trimmed(q, "phone");
        if (!trimmed(q, "code").equals(outbox.get(phone))) throw fail(403, "Wrong code");
        String uid = uidByPhone.get(phone);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            uidByPhone.put(phone, uid);
            phoneByUid.put(uid, phone);
        }
        return json("uid", uid, "phone", phone);
    }

    private JSONArray userBookings(Map<String, String> q) throws JSONException {
        String uid = knownUser(q.get("uid"), 403);
        JSONArray list = new JSONArray();
        for (Booking b : bookings) {
            if (b.uid.equals(uid)) list.put(bookingJson(b));
        }
        return list;
    }

    private JSONObject deleteAccount(Map<String, String> q) {
        String uid = knownUser(q.get("uid"), 404);
        uidByPhone.remove(phoneByUid.remove(uid));
        bookings.removeIf(b -> b.uid.equals(uid));
        for (Map<String, JSONObject> byUser : userFields.values()) byUser.remove(uid);
        return json("message", "Account deleted");
    }

    private String knownUser(String uid, int status) {
        if (uid == null || !phoneByUid.containsKey(uid)) throw fail(status, "Unknown user");
        return uid;
    }

    // ---------------------------------------------------------------- Bookings

    private JSONObject bookParking(Map<String, String> f) throws JSONException {
        JSONObject parking = bookable(f);
        boolean already = alreadyBooked(parking, f.get("uid"), time(f, "start"), time(f, "end"));
        return json("message", already ? "Already booked at this time" : "This time is free");
    }

    private JSONObject recordParking(Map<String, String> f) throws JSONException {
        String uid = knownUser(f.get("uid"), 403);
        JSONObject parking = bookable(f);
        Instant start = time(f, "start"), end = time(f, "end");
        double charge = number(f, "charge");
        if (alreadyBooked(parking, uid, start, end)) throw fail(409, "Already booked at this time");
        Booking booking = new Booking(nextBookingId++, parking.getInt("id"), uid, start, end, charge);
        bookings.add(booking);
        return bookingJson(booking);
    }

    private JSONObject bookingEnd(Map<String, String> f) throws JSONException {
        Booking booking = ownBooking(f);
        Instant end = time(f, "end");
        double charge = number(f, "charge");
        // The app cancels a booking by ending it at its start.
        if (end.isAfter(booking.start)) booking.end = end;
        else booking.cancelled = true;
        booking.charge = charge;
        return bookingJson(booking);
    }

    private JSONObject bookingCharge(Map<String, String> f) throws JSONException {
        Booking booking = ownBooking(f);
        booking.charge = number(f, "charge");
        return bookingJson(booking);
    }

    /** The managed parking named by the "parking" field. */
    private JSONObject bookable(Map<String, String> f) {
        String id = trimmed(f, "parking");
        JSONObject parking = id.matches("\\d{1,9}") ? parkings.get(Integer.valueOf(id)) : null;
        if (parking == null || !parking.optBoolean("is_managed")) throw fail(409, "This parking cannot be booked");
        return parking;
    }

    /**
     * True if uid already holds a booking at parking overlapping [start, end), false if the time is
     * free; a 409 when the times are refused or the other bookings there reach the capacity.
     */
    private boolean alreadyBooked(JSONObject parking, String uid, Instant start, Instant end) throws JSONException {
        if (!end.isAfter(start)) throw fail(409, "The end must be after the start");
        int before = parking.getJSONObject("managed_info").optInt("book_before_mins");
        if (start.isBefore(Instant.now().plusSeconds(60L * before))) {
            throw fail(409, "Bookings must start at least " + before + " minutes from now");
        }
        int id = parking.getInt("id"), overlapping = 0;
        for (Booking b : bookings) {
            if (!b.overlaps(id, start, end)) continue;
            if (b.uid.equals(uid)) return true;
            overlapping++;
        }
        if (overlapping >= parking.getInt("capacity")) throw fail(409, "This parking is full at that time");
        return false;
    }

    private Booking ownBooking(Map<String, String> f) {
        String id = trimmed(f, "booking_id");
        for (Booking b : bookings) {
            if (String.valueOf(b.id).equals(id) && b.uid.equals(f.get("uid"))) return b;
        }
        throw fail(404, "Unknown booking");
    }

    /** A booking in the shape the app's SmartParkBooking reads; its "uid" is the booking id. */
    private JSONObject bookingJson(Booking b) throws JSONException {
        JSONObject parking = parkings.get(b.parkingId);
        return json("uid", String.valueOf(b.id), "parking_id", b.parkingId,
                "manager_phone", parking.optString("manager_phone"),
                "start", UTC_TIME.format(b.start), "end", UTC_TIME.format(b.end), "charge", b.charge,
                "parking_address", parking.optString("address"), "status", b.status(), "car_plate", "",
                "parking", parkingJson(parking, 0));
    }

    // ---------------------------------------------------------------- Reports and user fields

    private JSONObject priceUpdate(Map<String, String> f) {
        if (!"gas_price_update".equals(f.get("type"))) throw fail(400, "Unknown type: " + f.get("type"));
        JSONObject content;
        try {
            content = new JSONObject(need(f, "content"));
        } catch (JSONException e) {
            throw fail(400, "The content must be JSON");
        }
        int id = content.optInt("uid", -1); // the station id, sent as a string
        if (!petrol.containsKey(id)) throw fail(404, "Unknown station");
        double price = content.optDouble("price");
        if (!(price > 0) || Double.isInfinite(price)) throw fail(400, "Bad price");
        gasPrices.put(id, price);
        return json("message", "Price updated", "price", price);
    }

    /** Error reports (content, type and an "image" file part) and plain feedback (uid, content). */
    private JSONObject feedback(Map<String, String> q, Multipart form) {
        byte[] image = form.files.get("image");
        int size = image == null ? 0 : image.length;
        reports.add(json("type", form.fields.get("type"), "uid", form.fields.get("uid"),
                "content", form.fields.get("content"), "query", new JSONObject(q), "image_bytes", size));
        return json("message", "Thank you for your report (" + size + " bytes received)");
    }

    /** Keeps the fields per user (the "uid" field, "" without one); later fields overwrite earlier. */
    private JSONObject storeFields(String endpoint, Map<String, String> f) throws JSONException {
        String uid = f.containsKey("uid") ? f.get("uid") : "";
        JSONObject stored = userFields.computeIfAbsent(endpoint, k -> new HashMap<>())
                .computeIfAbsent(uid, k -> new JSONObject());
        for (Map.Entry<String, String> field : f.entrySet()) stored.put(field.getKey(), field.getValue());
        return stored;
    }

    // ---------------------------------------------------------------- Helpers

    /** A parking as the app gets it: the data, its distance and its latest availability report. */
    private JSONObject parkingJson(JSONObject data, double distance) throws JSONException {
        int id = data.getInt("id");
        JSONObject answer = publicCopy(data);
        answer.put("distance", distance);
        answer.put("status_code", statusCodes.get(id));
        answer.put("status_updated_at", UTC_TIME.format(statusTimes.get(id)));
        return answer;
    }

    private static JSONObject publicCopy(JSONObject data) throws JSONException {
        JSONObject copy = new JSONObject(data.toString());
        for (String key : SERVER_ONLY) copy.remove(key);
        return copy;
    }

    private static JSONArray nearestFirst(List<JSONObject> items) {
        items.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        return new JSONArray(items);
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, json("message", message));
    }

    private static String trimmed(Map<String, String> m, String key) {
        return m.containsKey(key) ? m.get(key).trim() : "";
    }

    private static String need(Map<String, String> m, String key) {
        String value = trimmed(m, key);
        if (value.isEmpty()) throw fail(400, "Missing " + key);
        return value;
    }

    private static double number(Map<String, String> m, String key) {
        try {
            double value = Double.parseDouble(need(m, key));
            if (!Double.isNaN(value) && !Double.isInfinite(value)) return value;
        } catch (NumberFormatException e) { /* reported below */ }
        throw fail(400, "Bad " + key);
    }

    private static int integer(Map<String, String> m, String key) {
        try {
            return Integer.parseInt(need(m, key));
        } catch (NumberFormatException e) {
            throw fail(400, "Bad " + key);
        }
    }

    private static double coordinate(Map<String, String> m, String key, double limit) {
        double value = number(m, key);
        if (Math.abs(value) > limit) throw fail(400, "Bad " + key);
        return value;
    }

    /** A time the app sent; whole ISO instants with seconds are taken too. */
    private static Instant time(Map<String, String> m, String key) {
        String text = need(m, key);
        try {
            return LocalDateTime.parse(text, APP_TIME).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(text);
            } catch (DateTimeParseException e2) {
                throw fail(400, "Bad " + key + " time: " + text);
            }
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static void requireMethod(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equals(method)) throw fail(405, "Method not allowed");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static List<JSONObject> load(String name) throws IOException, JSONException {
        byte[] bytes = resource("/server/data/" + name);
        if (bytes == null) throw new IOException("missing /server/data/" + name + " (is stubs/server a test resource root?)");
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = ParkServer.class.getResourceAsStream(path)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
