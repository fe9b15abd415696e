/*
 * Reads the "frequencies" array of the frequencies feed into a list of place-and-frequency pairs,
 * keeping feed order.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

// One broadcast frequency of the station (a place and its FM frequency), from the frequencies feed.
public class FrequenceItem {
    public String description;
    public String frequency;

    public static Collection<FrequenceItem> fromJson(JSONObject json) throws JSONException {
        ArrayList<FrequenceItem> list = new ArrayList<>();
        // A missing "frequencies" key throws JSONException, while missing fields inside an entry
        // just become "".
        JSONArray array = json.getJSONArray("frequencies");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            FrequenceItem frequence = new FrequenceItem();
            frequence.description = item.optString("description");
            frequence.frequency = item.optString("frequency");
            list.add(frequence);
        }
        return list;
    }
}
