/*
 * Parses a weekly schedule keyed by three-letter day names into one list of programmes per day,
 * each keeping its strings as given, or "" when absent.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

// A programme of the weekly schedule ({"mon": [...], ..., "sun": [...]}), with "HH:mm" start and end times.
public class PlanningItem implements Serializable {
    /**
     * Only these keys are read, and any other key in the schedule object is ignored.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    public String title;
    public String description;
    public String longDescription;
    public String startTime;
    public String endTime;
    public String imageUrl;
    public String thumbnailUrl;

    PlanningItem(JSONObject json) {
        title = json.optString("title");
        description = json.optString("description");
        longDescription = json.optString("longDescription");
        startTime = json.optString("startTime");
        endTime = json.optString("endTime");
        imageUrl = json.optString("image");
        thumbnailUrl = json.optString("thumbnail");
    }

    public static HashMap<String, ArrayList<PlanningItem>> parseMap(JSONObject json) throws JSONException {
        HashMap<String, ArrayList<PlanningItem>> map = new HashMap<>();
        for (String day : DAYS) {
            JSONArray array = json.optJSONArray(day);
            // A day that is missing, or is not an array, gets no key at all, so map.get(day)
            // returns null for it; an empty array gives an empty list.
            if (array == null) {
                continue;
            }
            ArrayList<PlanningItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws and aborts the whole schedule.
                list.add(new PlanningItem(array.getJSONObject(i)));
            }
            map.put(day, list);
        }
        return map;
    }
}
