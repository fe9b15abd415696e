/*
 * Holds the type, URL and title shared by all config entries, and subclasses read their own keys
 * on top of this constructor.
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;

// A station config entry with a type, a URL and a title (a menu item, the frequencies page, a feed section).
public class ContentItem implements Serializable {
    /**
     * Fields start as "" so entries built without JSON never hold null.
     */
    public String type = "";
    public String url = "";
    public String title = "";

    ContentItem() {
    }

    ContentItem(JSONObject json) {
        type = json.optString("type");
        url = json.optString("url");
        title = json.optString("title");
    }

    /**
     * Returns null for a null object, so callers can pass optJSONObject results straight in.
     */
    static ContentItem parse(JSONObject json) {
        return json == null ? null : new ContentItem(json);
    }
}
