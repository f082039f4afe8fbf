/*
 * Reads a picture's size, decodes it scaled down to a bound, and saves a bitmap as a JPEG file.
 * loadBitmap takes the full size as found by a header read such as getImageSize.
 */
package com.evrovan.zhongyibang.consultim.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * {width, height} of the picture file, read from its header.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no bitmap is made; on a decode error the sizes come back as
        // -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The picture of width x height pixels decoded, scaled down to fit maxWidth x maxHeight.
     */
    public static Bitmap loadBitmap(String path, int width, int height, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample doubles while one more halving would still reach the bound. For 4000x3000
        // into 1000x1000 it goes 1, 2, 4 and stops there, because 4000/8 and 3000/8 both fall
        // below 1000.
        while (width / (options.inSampleSize * 2) >= maxWidth || height / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Decoded at 1000x750, that example gives a scale of min(1, 1, 1.33) = 1, so the bitmap is
        // returned unscaled; the scale never enlarges.
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Writes the bitmap as a JPEG file.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90 of 100. A write error is only logged, and the caller is not told.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
