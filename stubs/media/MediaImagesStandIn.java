package stubs.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's reading of an image by its URI (Robolectric answers a blank 100x100
 * bitmap for any URI): MediaStore.Images.Media.getBitmap decodes the URI's stream, as a device
 * does. A shadow, declared in src/test/resources/robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImagesStandIn {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
