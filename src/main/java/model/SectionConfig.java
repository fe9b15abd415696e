/*
 * Adds the "gridLayout" flag to the shared type, URL and title; the flag is false when the key is
 * absent.
 */
package model;

import org.json.JSONObject;

// A section of the station config backed by a feed (planning, chart, news, podcasts, ...): its URL, title and grid flag.
public class SectionConfig extends ContentItem {
    public boolean gridLayout;

    SectionConfig() {
    }

    SectionConfig(JSONObject json) {
        super(json);
        gridLayout = json.optBoolean("gridLayout");
    }
}
