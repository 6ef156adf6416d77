package com.zoho.zanalytics;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Compresses screenshots before they are edited and sent. */
enum CompressionUtil {
    INSTANCE;

    /** JPEG at the given quality when lossy, else PNG. */
    ByteArrayOutputStream compress(Bitmap bitmap, int quality, boolean lossy) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(lossy ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
        return out;
    }
}
