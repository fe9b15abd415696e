/*
 * Holds raw image bytes and decodes them on the first getBitmap call, caching the result. Null
 * data gives null. If decoding yields null, decoding is tried again on the next call.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// Downloaded image bytes, decoded into a Bitmap on first use.
public class BitmapDataObject {
    private final byte[] data;
    private Bitmap bitmap;

    public BitmapDataObject(byte[] data) {
        this.data = data;
    }

    public Bitmap getBitmap() {
        if (bitmap == null && data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }
}
