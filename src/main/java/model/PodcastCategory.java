/*
 * Reads a configured station entry from JSON on top of SectionConfig's type, URL, title and grid
 * flag, keeping display settings, metadata provider settings, feed URLs and social links. The logo
 * and background bitmaps are filled only by loadImages(), so the getters return null before that
 * and after deserialization. getItems derives dashboard buttons from the social links, and
 * FeedEntryBuilder makes entries in code without JSON.
 */
package model;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Objects;

// A configured entry of the station: a live channel (AudioLive/VideoLive), a menu item or a feed category, with its links.
public class PodcastCategory extends SectionConfig {
    public String name = "";
    public String iconUrl = "";
    public String logoUrl = "";
    public String background = "";
    public boolean hideInfo;
    public boolean metadataEnabled;
    public String metadataProviderUrl = "";
    public String metadataKey = "";
    public boolean showCover;
    public String newsUrl = "";
    public String planningUrl = "";
    public String email = "";
    private String stationName = "";
    private String backgroundUrl = "";
    private String tiktok = "";
    private String facebook = "";
    private String facebookPageId = "";
    private String twitter = "";
    private String youtube = "";
    private String instagram = "";
    /**
     * transient keeps the bitmaps out of Java serialization, so a deserialized entry has none
     * until loadImages runs again.
     */
    private transient Bitmap logoBitmap;
    private transient Bitmap backgroundBitmap;

    /**
     * Used only by FeedEntryBuilder; every field then keeps its "" or false default.
     */
    private PodcastCategory() {
    }

    PodcastCategory(JSONObject json) {
        super(json);
        name = json.optString("name");
        iconUrl = json.optString("icon");
        logoUrl = json.optString("logo");
        background = json.optString("background");
        hideInfo = json.optBoolean("hideInfo");
        metadataEnabled = json.optBoolean("metadata");
        metadataProviderUrl = json.optString("metadataProviderUrl");
        metadataKey = json.optString("metadataKey");
        showCover = json.optBoolean("showCover");
        newsUrl = json.optString("newsUrl");
        planningUrl = json.optString("planningUrl");
        email = json.optString("email");
        stationName = json.optString("stationName");
        backgroundUrl = json.optString("backgroundImage");
        tiktok = json.optString("tiktok");
        facebook = json.optString("facebook");
        facebookPageId = json.optString("facebookPageId");
        twitter = json.optString("twitter");
        youtube = json.optString("youtube");
        instagram = json.optString("instagram");
    }

    static PodcastCategory parse(JSONObject json) {
        return json == null ? null : new PodcastCategory(json);
    }

    /**
     * Replaces both bitmaps with whatever AppState.downloadBitmap returns for the two URLs. Either
     * URL is "" when the JSON had no "logo" or "backgroundImage".
     */
    void loadImages() {
        logoBitmap = AppState.downloadBitmap(logoUrl);
        backgroundBitmap = AppState.downloadBitmap(backgroundUrl);
    }

    public String getStationName() {
        return stationName;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public String getTiktok() {
        return tiktok;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getInstagram() {
        return instagram;
    }

    public ArrayList<DashboardItem> getItems() {
        ArrayList<DashboardItem> items = new ArrayList<>();
        // Buttons come in this fixed order and only for non-empty links. For example, with only
        // facebook and youtube set, the result is [facebook, youtube].
        String[][] socials = {{"facebook", facebook}, {"tiktok", tiktok}, {"twitter", twitter},
                {"instagram", instagram}, {"youtube", youtube}};
        for (String[] social : socials) {
            if (!social[1].equals("")) {
                items.add(DashboardItem.ItemFactory.create(social[0]).build());
            }
        }
        return items;
    }

    /**
     * Identity is type, URL and name only, matching hashCode, so two entries that differ only in
     * title, images or links are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PodcastCategory)) {
            return false;
        }
        PodcastCategory other = (PodcastCategory) o;
        return type.equals(other.type) && url.equals(other.url) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, url, name);
    }

    public static class FeedEntryBuilder {
        private final PodcastCategory entry = new PodcastCategory();

        public static FeedEntryBuilder withType(String type) {
            FeedEntryBuilder builder = new FeedEntryBuilder();
            builder.entry.type = type;
            return builder;
        }

        /**
         * The id is stored in name, which equals() compares, so builder entries with different ids
         * are never equal.
         */
        public FeedEntryBuilder setId(String id) {
            entry.name = id;
            return this;
        }

        public FeedEntryBuilder setTitle(String title) {
            entry.title = title;
            return this;
        }

        public PodcastCategory build() {
            return entry;
        }
    }
}
