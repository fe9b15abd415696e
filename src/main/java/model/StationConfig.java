/*
 * Copies the contact, sharing and privacy settings out of the config's settings object. It also
 * keeps the object itself, so callers can read further keys through getJson.
 */
package model;

import org.json.JSONObject;

// The station's contact and sharing settings (the config's "settings" object), raw JSON kept for optional sections.
public class StationConfig {
    public String website;
    public String email;
    public String whatsapp;
    public String telegram;
    public String shareUrl;
    public String videoShareUrl;
    public String songInfoMode;
    public String privacyUrl;
    public String cookieUrl;
    public String brandMode;
    /**
     * This is the same object that was passed to the constructor, not a copy.
     */
    private final JSONObject json;

    StationConfig(JSONObject json) {
        this.json = json;
        website = json.optString("website");
        email = json.optString("email");
        whatsapp = json.optString("whatsapp");
        telegram = json.optString("telegram");
        shareUrl = json.optString("shareUrl");
        videoShareUrl = json.optString("videoShareUrl");
        // Both mode strings default to "0" when the key is missing, while every other field
        // defaults to "".
        songInfoMode = json.optString("songInfoMode", "0");
        privacyUrl = json.optString("privacyUrl");
        cookieUrl = json.optString("cookieUrl");
        brandMode = json.optString("brandMode", "0");
    }

    public JSONObject getJson() {
        return json;
    }
}
