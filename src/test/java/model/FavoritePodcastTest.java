package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The song forms PlayFragment reads: a metadata provider's {"now": {...}}, and for a provider channel
// also the song-info answer its re-check of the same song gets.
@RunWith(RobolectricTestRunner.class)
public class FavoritePodcastTest {
    @Test
    public void providerFormReadsNowAndSongInfoAnswers() throws Exception {
        FavoritePodcast now = FavoritePodcast.fromJson(new JSONObject(
                "{\"now\": {\"artist\": \"Mira Solvej\", \"title\": \"Paper Moon Parade\", \"coverUrl\": \"\"}}"), true);
        assertEquals("Mira Solvej", now.artist);
        assertEquals("Paper Moon Parade", now.title);

        FavoritePodcast info = FavoritePodcast.fromJson(new JSONObject("{\"artist\": \"Mira Solvej\", \"title\": "
                + "\"Paper Moon Parade\", \"album\": \"Small Hours\", \"shareable\": true}"), true);
        assertEquals("Paper Moon Parade", info.title);
        assertEquals("Small Hours", info.album);
        assertTrue(info.shareable);
    }
}
