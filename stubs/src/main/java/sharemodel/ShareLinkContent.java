// Stand-in for Facebook's share content (photos and a hashtag), under the name the code uses.
package sharemodel;

import java.util.ArrayList;
import java.util.List;

public class ShareLinkContent {
    public final List<SharePhoto> photos;
    public final ShareHashtag hashtag;

    private ShareLinkContent(List<SharePhoto> photos, ShareHashtag hashtag) {
        this.photos = photos;
        this.hashtag = hashtag;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        private ShareHashtag hashtag;

        public Builder addPhoto(SharePhoto photo) {
            // A null photo is added here; Facebook's builder skips null photos.
            photos.add(photo);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(photos, hashtag);
        }
    }
}
