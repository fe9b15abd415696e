/*
 * One video of a playlist, read from the "videos" array of a Podcast entry; missing keys become
 * "".
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;

// A video of a video-podcast playlist: title, thumbnail and the video link.
public class NewsItem2 implements Serializable {
    public String title;
    public String imageUrl;
    public String link;

    NewsItem2(JSONObject json) {
        title = json.optString("title");
        imageUrl = json.optString("image");
        link = json.optString("link");
    }
}
