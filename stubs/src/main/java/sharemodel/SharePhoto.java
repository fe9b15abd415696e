// Stand-in for Facebook's SharePhoto.
package sharemodel;

import android.graphics.Bitmap;

public class SharePhoto {
    public final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {
        /**
         * Only a bitmap is kept; Facebook's builder also takes an image URL and caption.
         */
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
