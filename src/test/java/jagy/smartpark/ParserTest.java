/*
 * Checks the two place search parsers. PlacePredictionParser turns an autocomplete reply into one
 * map per prediction. GeocodeParser turns a place details reply into a single map of coordinates
 * and address.
 */
package jagy.smartpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/**
 * The place search's two parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void predictionsKeepDescriptionIdAndReference() throws Exception {
        List<HashMap<String, String>> places = new PlacePredictionParser().parseAutocomplete(new JSONObject(
                "{\"predictions\":[{\"description\":\"Tokyo Station\",\"id\":\"p1\",\"reference\":\"r1\"},"
                        + "{\"description\":\"Ginza\",\"id\":\"p2\"}]}"));

        assertEquals(2, places.size());
        assertEquals("Tokyo Station", places.get(0).get("description"));
        // The prediction's id is stored under the key _id.
        assertEquals("p1", places.get(0).get("_id"));
        assertEquals("r1", places.get(0).get("reference"));
        // A prediction without its reference stays in the list, empty.
        assertTrue(places.get(1).isEmpty());
        // An error status reply has no predictions.
        assertTrue(new PlacePredictionParser().parseAutocomplete(new JSONObject("{\"status\":\"INVALID_REQUEST\"}")).isEmpty());
    }

    @Test
    public void geocodeGivesOnePlaceWithDefaultsForWhatIsMissing() throws Exception {
        // Coordinates come back as text, so 35.6717 becomes "35.6717".
        HashMap<String, String> place = new GeocodeParser().parseGeocode(new JSONObject(
                "{\"result\":{\"formatted_address\":\"Ginza, Tokyo\",\"geometry\":{\"location\":{\"lat\":35.6717,\"lng\":139.765}}}}")).get(0);
        assertEquals("35.6717", place.get("lat"));
        assertEquals("139.765", place.get("lng"));
        assertEquals("Ginza, Tokyo", place.get("formatted_address"));

        // A reply without result still gives exactly one place, with "0.0" for the coordinates and
        // an empty address, so index 0 exists here too.
        List<HashMap<String, String>> missing = new GeocodeParser().parseGeocode(new JSONObject("{\"status\":\"NOT_FOUND\"}"));
        assertEquals(1, missing.size());
        assertEquals("0.0", missing.get(0).get("lat"));
        assertEquals("", missing.get(0).get("formatted_address"));
    }
}
