/*
 * Turns the "banners" and "featured" arrays of a JSON answer into BannerItem lists, both through
 * one shared per-element parser.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// A house banner: an image, the link it opens and how long it shows (seconds, 0 = the default).
public class BannerItem {
    public String imageUrl;
    public String link;
    public int duration;

    /**
     * The "banners" array is required, so a missing key makes getJSONArray throw instead of
     * returning a list.
     */
    public static List<BannerItem> parseBanners(JSONObject json) throws JSONException {
        return parse(json.getJSONArray("banners"));
    }

    public static List<BannerItem> parseFeatured(JSONObject json) throws JSONException {
        // "featured" is optional: a missing key or a non-array value gives an empty list.
        JSONArray array = json.optJSONArray("featured");
        return array == null ? new ArrayList<>() : parse(array);
    }

    private static List<BannerItem> parse(JSONArray array) throws JSONException {
        List<BannerItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            BannerItem banner = new BannerItem();
            // "image" is the only required key, and one entry without it makes the whole parse
            // throw. A missing "link" becomes "" and a missing "duration" becomes 0.
            banner.imageUrl = item.getString("image");
            banner.link = item.optString("link");
            banner.duration = item.optInt("duration");
            list.add(banner);
        }
        return list;
    }
}
