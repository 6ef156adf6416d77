package com.zoho.zanalytics;

import android.graphics.Bitmap;

/** A bitmap sent as one multipart PNG part. */
class ImageRequest {
    final String fileName;
    final Bitmap bitmap;

    ImageRequest(String fileName, Bitmap bitmap) {
        this.fileName = fileName;
        this.bitmap = bitmap;
    }
}
