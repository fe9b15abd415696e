/*
 * Wraps one menu group, turning each element of its optional "items" array into a PodcastCategory
 * in array order.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// A group of menu entries from the station config's "menu" list.
public class FeedGroup {
    private final ArrayList<PodcastCategory> items = new ArrayList<>();

    FeedGroup(JSONObject json) {
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array leaves the group empty instead of throwing.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new PodcastCategory(array.optJSONObject(i)));
        }
    }

    public ArrayList<PodcastCategory> getItems() {
        return items;
    }
}
