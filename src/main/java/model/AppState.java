/*
 * Parses the station config JSON. The constructor builds settings, the theme and AppConfig from
 * their sub-objects, fills the channel list, then calls loadData for sections and menu. A missing
 * sub-object becomes an empty JSONObject, so parsing carries on with defaults. Images are not
 * fetched here: loadImages downloads them synchronously off the main thread, after which the
 * bitmap getters return them or null. Most string getters re-read the raw JSON on each call.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import utils.PackageUtils;

// The station as loaded from its config.json: names, images, settings, theme, channels, sections and menu.
public class AppState {
    /**
     * Public and mutable; set once in the constructor from the settings object.
     */
    public StationConfig settings;
    private final JSONObject json;
    private final AppConfig appConfig;
    private final Theme theme;
    private final ArrayList<PodcastCategory> channels = new ArrayList<>();
    private final ArrayList<FeedGroup> menuGroups = new ArrayList<>();
    private final JSONObject features;
    /**
     * Built by PodcastCategory.parse from section objects, which are null when the section is
     * absent.
     */
    private PodcastCategory lastSongs, schedule, news, podcast, videoPodcast, jsonFeed1, jsonFeed2;
    private SectionConfig chart, media;
    private ContentItem frequency;
    private Bitmap logo, podcastLogo, videoCover, backgroundImage, placeholder, photoStamp, defaultBitmap;

    public static class Theme {
        public String background;
        public Integer logoRotation;
    }

    public AppState(JSONObject json) {
        this.json = json;
        settings = new StationConfig(optObject(json, "settings"));
        JSONObject themeJson = optObject(json, "theme");
        appConfig = new AppConfig(themeJson);
        theme = new Theme();
        theme.background = themeJson.optString("background", "dark");
        // optInt gives 0 when logoRotation is missing; background falls back to "dark".
        theme.logoRotation = themeJson.optInt("logoRotation");
        features = optObject(json, "features");
        JSONArray array = json.optJSONArray("channels");
        // The null check sits in the loop condition, so an absent channels array leaves the list
        // empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            channels.add(new PodcastCategory(array.optJSONObject(i)));
        }
        loadData();
    }

    /**
     * Turns a missing or non-object value into an empty object, so later opt calls return their
     * defaults instead of failing on null.
     */
    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    /**
     * Public and can be called again. menuGroups is cleared first so repeated calls do not
     * duplicate groups, while the section fields are simply overwritten.
     */
    public void loadData() {
        JSONObject sections = optObject(json, "sections");
        lastSongs = PodcastCategory.parse(sections.optJSONObject("lastSongs"));
        schedule = PodcastCategory.parse(sections.optJSONObject("planning"));
        news = PodcastCategory.parse(sections.optJSONObject("news"));
        podcast = PodcastCategory.parse(sections.optJSONObject("podcast"));
        videoPodcast = PodcastCategory.parse(sections.optJSONObject("videoPodcast"));
        jsonFeed1 = PodcastCategory.parse(sections.optJSONObject("jsonFeed1"));
        jsonFeed2 = PodcastCategory.parse(sections.optJSONObject("jsonFeed2"));
        JSONObject chartJson = sections.optJSONObject("chart");
        // chart and media are null when their sections are absent, so callers must check before
        // use.
        chart = chartJson == null ? null : new SectionConfig(chartJson);
        JSONObject mediaJson = sections.optJSONObject("media");
        media = mediaJson == null ? null : new SectionConfig(mediaJson);
        frequency = ContentItem.parse(sections.optJSONObject("frequency"));
        menuGroups.clear();
        JSONArray menu = json.optJSONArray("menu");
        for (int i = 0; menu != null && i < menu.length(); i++) {
            menuGroups.add(new FeedGroup(menu.optJSONObject(i)));
        }
    }

    // Downloads every image the config names; it blocks, so it runs off the main thread.
    public void loadImages() {
        logo = downloadBitmap(json.optString("logo"));
        podcastLogo = downloadBitmap(json.optString("podcastLogo"));
        videoCover = downloadBitmap(json.optString("videoCover"));
        backgroundImage = downloadBitmap(json.optString("backgroundImage"));
        placeholder = downloadBitmap(json.optString("placeholder"));
        photoStamp = downloadBitmap(json.optString("photoStamp"));
        // Dashboard and channel images load in the same pass, so once this returns every image
        // getter has its final value.
        appConfig.loadImages();
        for (PodcastCategory channel : channels) {
            channel.loadImages();
        }
    }

    /**
     * A missing or empty URL, a null result from downloadBytes, or bytes that fail to decode each
     * give null.
     */
    static Bitmap downloadBitmap(String url) {
        if (url == null || url.equals("")) {
            return null;
        }
        byte[] bytes = PackageUtils.downloadBytes(url);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Theme getTheme() {
        return theme;
    }

    public String getChannelName() {
        return json.optString("name");
    }

    public String getDefaultSubtitle() {
        return json.optString("description");
    }

    public String getShareText() {
        return json.optString("shareText");
    }

    public String getLogoUrl() {
        return json.optString("logo");
    }

    public String getBannerUrl() {
        return json.optString("banners");
    }

    public Integer getDefaultBannerDuration() {
        // Defaults to 10 when bannerDuration is missing.
        return json.optInt("bannerDuration", 10);
    }

    public JSONObject getAdMobConfig() {
        return json.optJSONObject("adMob");
    }

    public ArrayList<PodcastCategory> getChannels() {
        return channels;
    }

    public ArrayList<PodcastCategory> getAudioChannels() {
        return channelsOfType("AudioLive");
    }

    public ArrayList<PodcastCategory> getVideoChannels() {
        return channelsOfType("VideoLive");
    }

    /**
     * Matches the type string exactly, so channels of any other type appear in neither the audio
     * nor the video list. A new list is built on each call, so changing it leaves channels
     * untouched.
     */
    private ArrayList<PodcastCategory> channelsOfType(String type) {
        ArrayList<PodcastCategory> list = new ArrayList<>();
        for (PodcastCategory channel : channels) {
            if (channel.type.equals(type)) {
                list.add(channel);
            }
        }
        return list;
    }

    public PodcastCategory getDefaultChannel() {
        // A missing defaultChannel gives index 0, the first channel. An out-of-range index, or an
        // empty channel list, returns null.
        int index = json.optInt("defaultChannel");
        return index >= 0 && index < channels.size() ? channels.get(index) : null;
    }

    /**
     * Returns false when there is no default channel.
     */
    public boolean isAudioChannel() {
        PodcastCategory channel = getDefaultChannel();
        return channel != null && channel.type.equals("AudioLive");
    }

    public boolean isPlayBarEnabled() {
        // playBar and favorites default to true when missing; liveMeter and userTabs default to
        // false.
        return features.optBoolean("playBar", true);
    }

    public boolean isFavoritesEnabled() {
        return features.optBoolean("favorites", true);
    }

    public boolean hasLiveMeter() {
        return features.optBoolean("liveMeter");
    }

    /**
     * Reports whether userTabs is present at all, which separates an explicit false from an absent
     * key.
     */
    public boolean isUserTabsConfigured() {
        return features.has("userTabs");
    }

    public boolean isUserTabsEnabled() {
        return features.optBoolean("userTabs");
    }

    public ArrayList<FeedGroup> getMenuGroups() {
        return menuGroups;
    }

    /**
     * Indexes into the first menu group, so it throws IndexOutOfBoundsException when menuGroups is
     * empty.
     */
    public PodcastCategory getMenuItem(int index) {
        return menuGroups.get(0).getItems().get(index);
    }

    public PodcastCategory getLastSongsCategory() {
        return lastSongs;
    }

    public PodcastCategory getSchedule() {
        return schedule;
    }

    public PodcastCategory getNewsCategory() {
        return news;
    }

    public PodcastCategory getPodcastCategory() {
        return podcast;
    }

    public PodcastCategory getVideoPodcastCategory() {
        return videoPodcast;
    }

    public PodcastCategory getJsonFeed1() {
        return jsonFeed1;
    }

    public PodcastCategory getJsonFeed2() {
        return jsonFeed2;
    }

    public SectionConfig getChartSection() {
        return chart;
    }

    public SectionConfig getMedia() {
        return media;
    }

    public ContentItem getFrequency() {
        return frequency;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public Bitmap getPodcastLogo() {
        return podcastLogo;
    }

    public Bitmap getVideoCover() {
        return videoCover;
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public Bitmap getPlaceholderBitmap() {
        return placeholder;
    }

    public Bitmap getPhotoStamp() {
        return photoStamp;
    }

    /**
     * Decodes the launcher icon on the first call and caches it. It reads the application context,
     * so the Application must already have been created.
     */
    public Bitmap getDefaultBitmap() {
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(RadioTelveniaApplication.getAppContext().getResources(), R.mipmap.ic_launcher);
        }
        return defaultBitmap;
    }
}
