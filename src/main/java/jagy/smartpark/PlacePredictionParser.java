/*
 * Converts a place-autocomplete JSON response into a list of string maps, one per entry in its
 * "predictions" array. Each map is keyed "description", "_id" and "reference". parseAutocomplete
 * pulls out the array, parsePredictions walks it, and parsePrediction reads each entry.
 */
package jagy.smartpark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePredictionParser {
    private List<HashMap<String, String>> parsePredictions(JSONArray placePredictions) {
        int placesCount = placePredictions.length();
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> place = null;

        for (int i = 0; i < placesCount; i++) {
            // Only a JSONException from get(i) is caught here. parsePrediction handles its own
            // exceptions, so an entry with missing fields still gets added to the list.
            try {
                place = parsePrediction((JSONObject) placePredictions.get(i));
                placesList.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;

    }

    private HashMap<String, String> parsePrediction(JSONObject prediction) {
        HashMap<String, String> place = new HashMap<String, String>();
        String placeName;
        String id;
        String reference;
        try {

            // All three fields are read before any is stored. If one is missing, the map comes
            // back empty rather than partly filled.
            placeName = prediction.getString("description");
            id = prediction.getString("id");
            reference = prediction.getString("reference");

            place.put("description", placeName);
            place.put("_id", id);
            place.put("reference", reference);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return place;
    }

    /**
     * The response must contain a "predictions" array. Without one the exception is only logged,
     * and the list is empty.
     */
    public List<HashMap<String, String>> parseAutocomplete(JSONObject jsonObject) {
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray = jsonObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsePredictions(jsonArray);
    }

}
