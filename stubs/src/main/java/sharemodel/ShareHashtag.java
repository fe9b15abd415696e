// Stand-in for Facebook's ShareHashtag.
package sharemodel;

public class ShareHashtag {
    /**
     * Facebook exposes this through getHashtag(), not a public field.
     */
    public final String hashtag;

    private ShareHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public static class Builder {
        private String hashtag;

        public Builder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(hashtag);
        }
    }
}
