/*
 * Parses songs from several JSON shapes (a single object, a "songs" array or titled "charts") and
 * keeps the user's favourites as a JSON array string in private SharedPreferences. Every
 * favourites operation reads the whole stored list through list(), changes it in memory and writes
 * it back with save(), so the stored order is the order shown. Two songs count as the same
 * favourite when artist and title match ignoring case, whatever their other fields hold.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

// A song (now playing, last played, chart entry or favourite), with the favourites kept on the device.
public class FavoritePodcast implements Serializable {
    private static final String PREFS = "favorites";
    private static final String KEY = "songs";

    public String artist = "";
    public String title = "";
    public String album = "";
    public String year = "";
    public String coverUrl = "";
    public String label = "";
    public String movimenti = "";
    public String performers = "";
    public String position = "";
    public String radioDate = "";
    public boolean shareable;
    /**
     * Boxed so that null can mean the answer had no "enabled" key, apart from an explicit true or
     * false.
     */
    public Boolean enabled;

    // A provider channel's song-info answers (PlayFragment's re-check of the same song) come without "now".
    public static FavoritePodcast fromJson(JSONObject json, Boolean providerFormat) throws JSONException {
        if (providerFormat && json.has("now")) {
            json = json.getJSONObject("now");
        }
        FavoritePodcast song = new FavoritePodcast();
        // "artist" and "title" are required and throw when missing; every other string falls back
        // to "" and shareable to false.
        song.artist = json.getString("artist");
        song.title = json.getString("title");
        song.album = json.optString("album");
        song.year = json.optString("year");
        song.coverUrl = json.optString("coverUrl");
        song.label = json.optString("label");
        song.movimenti = json.optString("movimenti");
        song.performers = json.optString("performers");
        song.position = json.optString("position");
        song.radioDate = json.optString("radioDate");
        song.shareable = json.optBoolean("shareable");
        song.enabled = json.has("enabled") ? json.getBoolean("enabled") : null;
        return song;
    }

    public static FavoritePodcast fromJson(JSONObject json) throws JSONException {
        return fromJson(json, false);
    }

    public static Collection<FavoritePodcast> fromJsonArray(JSONObject json) throws JSONException {
        return parseSongs(json.getJSONArray("songs"));
    }

    /**
     * A LinkedHashMap keeps the charts in feed order; a repeated chart title keeps its first
     * position but takes the later song list.
     */
    public static LinkedHashMap<String, ArrayList<FavoritePodcast>> parseCategories(JSONObject json) throws JSONException {
        LinkedHashMap<String, ArrayList<FavoritePodcast>> map = new LinkedHashMap<>();
        JSONArray charts = json.getJSONArray("charts");
        for (int i = 0; i < charts.length(); i++) {
            JSONObject chart = charts.getJSONObject(i);
            map.put(chart.getString("title"), parseSongs(chart.getJSONArray("songs")));
        }
        return map;
    }

    private static ArrayList<FavoritePodcast> parseSongs(JSONArray array) throws JSONException {
        ArrayList<FavoritePodcast> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.getJSONObject(i), false));
        }
        return list;
    }

    /**
     * Returns a new object, so the original keeps its cover; every other field is copied as it is.
     */
    public FavoritePodcast withCoverUrl(String url) {
        FavoritePodcast copy = new FavoritePodcast();
        copy.artist = artist;
        copy.title = title;
        copy.album = album;
        copy.year = year;
        copy.coverUrl = url;
        copy.label = label;
        copy.movimenti = movimenti;
        copy.performers = performers;
        copy.position = position;
        copy.radioDate = radioDate;
        copy.shareable = shareable;
        copy.enabled = enabled;
        return copy;
    }

    /**
     * A stored value that is not valid JSON, or an entry without artist or title, removes the
     * stored key. The songs parsed before the failure are still returned.
     */
    public static ArrayList<FavoritePodcast> list(Context context) {
        ArrayList<FavoritePodcast> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.getJSONObject(i), false));
            }
        } catch (JSONException e) {
            prefs(context).edit().remove(KEY).apply();
        }
        return list;
    }

    public boolean isFavorite() {
        return indexIn(list(RadioTelveniaApplication.getAppContext())) >= 0;
    }

    /**
     * New favourites go to index 0, so the list runs newest first. A song already present is left
     * where it is and false is returned.
     */
    public boolean addToFavorites(Context context) {
        ArrayList<FavoritePodcast> list = list(context);
        if (indexIn(list) >= 0) {
            return false;
        }
        list.add(0, this);
        save(context, list);
        return true;
    }

    public boolean removeFromFavorites(Context context) {
        ArrayList<FavoritePodcast> list = list(context);
        int index = indexIn(list);
        if (index < 0) {
            return false;
        }
        list.remove(index);
        save(context, list);
        return true;
    }

    /**
     * The position is clamped to the list: with three stored songs, 7 becomes 3 (append) and -2
     * becomes 0.
     */
    public boolean restoreFavorite(Context context, Integer position) {
        ArrayList<FavoritePodcast> list = list(context);
        if (indexIn(list) >= 0) {
            return false;
        }
        list.add(Math.max(0, Math.min(position, list.size())), this);
        save(context, list);
        return true;
    }

    private int indexIn(ArrayList<FavoritePodcast> list) {
        for (int i = 0; i < list.size(); i++) {
            FavoritePodcast song = list.get(i);
            if (song.artist.equalsIgnoreCase(artist) && song.title.equalsIgnoreCase(title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only artist, title, album, year and coverUrl are written, so songs read back through list()
     * have the other fields empty. If building the JSON fails, nothing is written and the stored
     * list stays as it was.
     */
    private static void save(Context context, ArrayList<FavoritePodcast> list) {
        JSONArray array = new JSONArray();
        try {
            for (FavoritePodcast song : list) {
                array.put(new JSONObject().put("artist", song.artist).put("title", song.title)
                        .put("album", song.album).put("year", song.year).put("coverUrl", song.coverUrl));
            }
        } catch (JSONException e) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putString(KEY, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final FavoritePodcast song = new FavoritePodcast();

        /**
         * Starts from an empty song holding the two fields that indexIn compares; the rest stay ""
         * unless set.
         */
        public static Builder of(String artist, String title) {
            Builder builder = new Builder();
            builder.song.artist = artist;
            builder.song.title = title;
            return builder;
        }

        public Builder setCoverUrl(String url) {
            song.coverUrl = url;
            return this;
        }

        public FavoritePodcast build() {
            return song;
        }
    }
}
