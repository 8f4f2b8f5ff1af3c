package com.dp.sysmonitor.app.util.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
    // This doesn't actually guarantee the final bitmap has smaller dimensions than
    // 'reqWidth' and 'reqHeight', but is good enough in most cases.
    static public int calculateInSampleSize(BitmapFactory.Options opt,
                                            int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x1000 request has halves 2000x1500. Factor 1
        // passes the loop and doubles to 2, but 1500/2 = 750 stops it, so 2 is returned.
        if (opt.outHeight > reqHeight || opt.outWidth > reqWidth) {
            final int halfHeight = opt.outHeight / 2;
            final int halfWidth = opt.outWidth / 2;
            // The factor stays a power of two and stops doubling as soon as either half-dimension
            // divided by it is no longer above the request.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Loads and decodes a bitmap from a file.
    static public Bitmap decodeSampledBitmap(String filePath,
                                             int reqWidth, int reqHeight) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. The flag
        // must be reset before the second decode.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);

        // Calculate the sample size for decoding.
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, opt);
    }

}
