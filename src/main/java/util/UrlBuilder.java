/*
 * Builds server URLs with encoded query parameters from two sources: the station base URL string
 * resource, and the share URL in the app settings. Each call rebuilds its URL from scratch, so
 * nothing is kept between calls. Stream URLs are taken from the channel as they are.
 */
package util;

import android.net.Uri;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import model.PodcastCategory;

// Builds the station server URLs (stream, song info, link shortener, share link) from the base URL setting.
public class UrlBuilder {
    /**
     * The resource is read again on each call, so the application context must already exist when
     * any builder that uses it runs.
     */
    private static String getBaseUrl() {
        return RadioTelveniaApplication.getAppContext().getString(R.string.station_base_url);
    }

    public static String getStreamUrl(PodcastCategory channel) {
        return channel.url;
    }

    /**
     * Gives base + "/songinfo?artist=…&title=…", with "&key=…" added only when metadataKey is
     * neither null nor empty. appendQueryParameter percent-encodes each value, so spaces or
     * ampersands in a title cannot break the query.
     */
    public static String getSongInfoUrl(String artist, String title, String metadataKey) {
        Uri.Builder builder = Uri.parse(getBaseUrl() + "/songinfo").buildUpon()
                .appendQueryParameter("artist", artist)
                .appendQueryParameter("title", title);
        if (metadataKey != null && !metadataKey.equals("")) {
            builder.appendQueryParameter("key", metadataKey);
        }
        return builder.build().toString();
    }

    public static String getShortenerUrl(String payload) {
        // All whitespace is removed from the payload before it is encoded as the data parameter,
        // so "a b\n" is sent as "ab".
        return Uri.parse(getBaseUrl() + "/shorten").buildUpon()
                .appendQueryParameter("data", payload.replaceAll("\\s", "")).build().toString();
    }

    // The page a shared song links to: the station's share URL with the app id and the song.
    public static String buildShareLink(String appId, String artist, String title, String coverUrl) {
        // Starts from the settings' shareUrl rather than the base URL resource, so share links
        // need not point at the same host as the other requests.
        return Uri.parse(RadioTelveniaApplication.getAppState().settings.shareUrl).buildUpon()
                .appendQueryParameter("app", appId)
                .appendQueryParameter("artist", artist)
                .appendQueryParameter("title", title)
                .appendQueryParameter("cover", coverUrl).build().toString();
    }
}
