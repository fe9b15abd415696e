/*
 * Builds NewsItem objects from an {"items": [...]} feed, either as a flat list in feed order or
 * grouped by each item's "category" string. Each construction decodes the HTML description through
 * HtmlUtils and keeps the other fields as plain strings, "" when absent.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HtmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

// A news article of a news feed ({"items": [...]}), grouped by its "category"; its HTML description is turned into text.
public class NewsItem implements Serializable {
    public String title;
    public String description;
    public String date;
    public String eventDate;
    public String categories;
    public String imageUrl;
    public String videoUrl;
    public String link;
    public String shareUrl;

    NewsItem(JSONObject json) {
        title = json.optString("title");
        description = HtmlUtils.decode(json.optString("description"));
        date = json.optString("date");
        eventDate = json.optString("eventDate");
        JSONArray tags = json.optJSONArray("categories");
        // The categories array is kept as its JSON text, for example ["a","b"], or "" when absent,
        // and is not parsed into a list.
        categories = tags == null ? "" : tags.toString();
        imageUrl = json.optString("image");
        videoUrl = json.optString("videoUrl");
        link = json.optString("link");
        shareUrl = json.optString("shareUrl");
    }

    public static Collection<NewsItem> parseList(JSONObject json) throws JSONException {
        ArrayList<NewsItem> list = new ArrayList<>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            list.add(new NewsItem(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * The TreeMap orders categories alphabetically, not by first appearance; items inside one
     * category keep feed order.
     */
    public static TreeMap<String, ArrayList<NewsItem>> parseByCategory(JSONObject json) throws JSONException {
        TreeMap<String, ArrayList<NewsItem>> map = new TreeMap<>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Items without a "category" key are grouped under "News".
            String category = item.optString("category", "News");
            if (!map.containsKey(category)) {
                map.put(category, new ArrayList<>());
            }
            map.get(category).add(new NewsItem(item));
        }
        return map;
    }
}
