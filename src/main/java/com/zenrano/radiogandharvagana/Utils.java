/*
 * Two static helpers: one reads an input stream to its end into a byte array, the other picks a
 * power-of-two down-sampling factor for a bitmap.
 */
package com.zenrano.radiogandharvagana;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads 8192-byte chunks until read returns -1 and leaves the stream open for the caller to
     * close.
     */
    public static byte[] getBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // Largest power of two that keeps both sides of the decoded image at least reqWidth x reqHeight.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: a 1200x800 image for 300x300 gives 2, since 600x400 still covers the request
        // and 300x200 would not.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
