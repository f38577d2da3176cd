/*
 * Decodes an image file at a power-of-two sample size chosen against the screen size, in two
 * passes. A bounds-only decode reads the image size, and the real decode then uses the computed
 * inSampleSize.
 */
package com.crystal.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class CompressImgUtil {

    /**
     * 根据路径获取图片并根据屏幕大小压缩: decodes the file, halving its size while it still covers
     * the screen. Gives null when the file cannot be decoded.
     */
    public Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Comparing long side with long side and short side with short side makes the choice
        // independent of both image and screen orientation.
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        int imageLong = Math.max(options.outWidth, options.outHeight);
        int imageShort = Math.min(options.outWidth, options.outHeight);

        int sampleSize = 1;
        // Doubles the sample size while the next halving still covers the screen on both sides.
        // For example, a 4000x3000 image on a 1920x1080 screen: 2000x1500 still covers it, so the
        // size becomes 2; 1000x750 does not, so the result is 2.
        while (imageLong / (sampleSize * 2) >= screenLong && imageShort / (sampleSize * 2) >= screenShort) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
