// Stand-in for Facebook's ShareDialog: logs what it was asked to share.
package sharewidget;

import android.app.Activity;
import android.util.Log;

import sharemodel.ShareLinkContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        new ShareDialog(activity).show(content, Mode.AUTOMATIC);
    }

    /**
     * This only logs a summary; Facebook's ShareDialog opens a share interface instead.
     */
    public void show(ShareLinkContent content, Mode mode) {
        Log.d("ShareDialog", activity.getClass().getSimpleName() + " " + mode + ": "
                + content.photos.size() + " photo(s), hashtag "
                + (content.hashtag == null ? null : content.hashtag.hashtag));
    }
}
