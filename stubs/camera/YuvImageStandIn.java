package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's JPEG encoder of camera images (under Robolectric
 * YuvImage.compressToJpeg writes nothing): its native step turns the rectangle of an NV21 or YUY2
 * image into RGB (BT.601, full range) and compresses it as a JPEG with the graphics library. A
 * shadow, declared in src/test/resources/robolectric.properties.
 */
@Implements(YuvImage.class)
public class YuvImageStandIn {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets, int[] strides,
            int quality, OutputStream stream, byte[] storage) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NV21: a plane of Y, then V and U of each 2x2 block; YUY2: Y0 U Y1 V of each pair.
                boolean nv21 = format == ImageFormat.NV21;
                int c = nv21 ? offsets[1] + y / 2 * strides[1] + x / 2 * 2 : offsets[0] + y * strides[0] + x / 2 * 4;
                int l = yuv[nv21 ? offsets[0] + y * strides[0] + x : c + x % 2 * 2] & 255;
                int u = (yuv[c + 1] & 255) - 128, v = (yuv[nv21 ? c : c + 3] & 255) - 128;
                argb[y * width + x] = Color.rgb(clamp(l + 1.402 * v), clamp(l - 0.344 * u - 0.714 * v), clamp(l + 1.772 * u));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
