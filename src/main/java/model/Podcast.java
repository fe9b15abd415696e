/*
 * Turns podcast feeds into Podcast episodes, either as category title to episodes
 * (parseCategories) or as series title to category title to episodes (parseSeries). Both go
 * through parseEpisodes, which passes each category's "image" and the series "cover" into the
 * constructor. The constructor also formats the date, picks a fallback image, and reads an
 * optional song and an optional "videos" list. Two episodes are equal when mediaUrl and title
 * match.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

// A podcast episode (or a video playlist) of a podcast feed, with the parsers for the series and category feeds.
public class Podcast implements Serializable {
    public String title;
    public String description;
    public String summary;
    public String date;
    public String formattedDate;
    public String imageUrl;
    public String fallbackImageUrl;
    public String categoryImageUrl;
    public String coverImageUrl;
    public String mediaUrl;
    public String mediaType;
    /**
     * Stays "" for every episode that parseSeries does not number, meaning video episodes and
     * everything from parseCategories.
     */
    public String mediaId = "";
    public String link;
    public String videoUrl;
    public String feedUrl;
    public String content;
    public String showName;
    public String authToken;
    public FavoritePodcast song;
    private final ArrayList<NewsItem2> videoItems = new ArrayList<>();

    Podcast(JSONObject json, String categoryImage, String coverImage) throws JSONException {
        title = json.optString("title");
        description = json.optString("description");
        summary = json.optString("summary");
        date = json.optString("date");
        formattedDate = formatDate(date);
        imageUrl = json.optString("image");
        categoryImageUrl = categoryImage;
        coverImageUrl = coverImage;
        // The series cover wins when present; otherwise the category image is used. Episodes from
        // parseCategories always get a cover of "", so they always fall back to the category
        // image.
        fallbackImageUrl = coverImage.equals("") ? categoryImage : coverImage;
        mediaUrl = json.optString("media");
        mediaType = json.optString("mediaType");
        link = json.optString("link");
        videoUrl = json.optString("videoUrl");
        feedUrl = json.optString("feedUrl");
        content = json.optString("content");
        showName = json.optString("show");
        authToken = json.optString("authToken");
        JSONObject songJson = json.optJSONObject("song");
        if (songJson != null) {
            song = FavoritePodcast.fromJson(songJson, false);
        }
        JSONArray videos = json.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            videoItems.add(new NewsItem2(videos.optJSONObject(i)));
        }
    }

    public ArrayList<NewsItem2> getVideoItems() {
        return videoItems;
    }

    /**
     * Reads "yyyy-MM-dd" in a fixed locale and writes "d MMM yyyy" in the device locale, so month
     * names follow the user's language. A missing date ("" from optString) or any other text that
     * cannot be parsed gives "".
     */
    private static String formatDate(String date) {
        try {
            return new SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return "";
        }
    }

    private static ArrayList<Podcast> parseEpisodes(JSONObject category, String coverImage) throws JSONException {
        ArrayList<Podcast> list = new ArrayList<>();
        JSONArray episodes = category.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            list.add(new Podcast(episodes.getJSONObject(i), category.optString("image"), coverImage));
        }
        return list;
    }

    public static TreeMap<String, ArrayList<Podcast>> parseCategories(JSONObject json) throws JSONException {
        // TreeMap sorts titles alphabetically, and a repeated title replaces the earlier
        // category's episodes.
        TreeMap<String, ArrayList<Podcast>> map = new TreeMap<>();
        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            map.put(category.getString("title"), parseEpisodes(category, ""));
        }
        return map;
    }

    public static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> parseSeries(JSONObject json) throws JSONException {
        TreeMap<String, TreeMap<String, ArrayList<Podcast>>> map = new TreeMap<>();
        JSONArray series = json.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject serie = series.getJSONObject(i);
            String serieTitle = serie.getString("title");
            TreeMap<String, ArrayList<Podcast>> categoryMap = new TreeMap<>();
            JSONArray categories = serie.getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                JSONObject category = categories.getJSONObject(j);
                String categoryTitle = category.getString("title");
                ArrayList<Podcast> episodes = parseEpisodes(category, serie.optString("cover"));
                // The Android Auto media id counts positions among the audio episodes only.
                int audioIndex = 0;
                for (Podcast episode : episodes) {
                    // Video episodes are skipped and do not advance the counter. For series S and
                    // category C with episodes audio, video, audio, the ids are podcast_id~S~C~0,
                    // "" and podcast_id~S~C~1.
                    if (!episode.mediaType.contains("video")) {
                        episode.mediaId = "podcast_id~" + serieTitle + "~" + categoryTitle + "~" + audioIndex++;
                    }
                }
                categoryMap.put(categoryTitle, episodes);
            }
            map.put(serieTitle, categoryMap);
        }
        return map;
    }

    /**
     * Equality looks only at mediaUrl and title, and hashCode uses the same two fields. Hash-based
     * collections therefore treat an episode parsed again from a fresh feed as the same entry.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Podcast)) {
            return false;
        }
        Podcast other = (Podcast) o;
        return Objects.equals(mediaUrl, other.mediaUrl) && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaUrl, title);
    }
}
