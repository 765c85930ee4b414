/*
 * Turns a geocoding JSON response into a list holding a single map. The map stores "lat" and "lng"
 * from result.geometry.location, and "formatted_address" from result, all as strings.
 */
package jagy.smartpark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeParser {

    public List<HashMap<String, String>> parseGeocode(JSONObject resp) {
        Double lng = 0.0;
        Double lat = 0.0;
        String place_name = "";

        HashMap<String, String> hm = new HashMap<>();
        List<HashMap<String, String>> geocode = new ArrayList<HashMap<String, String>>();
        try {
            lat = resp.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            lng = resp.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            place_name = (String) resp.getJSONObject("result").get("formatted_address");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These lines run even when parsing failed, so any value not read keeps its default. A
        // response without "result" yields "0.0", "0.0" and an empty address, and the list still
        // gets its one map.
        hm.put("lat", Double.toString(lat));
        hm.put("lng", Double.toString(lng));
        hm.put("formatted_address", place_name);
        geocode.add(hm);
        return geocode;

    }
}
