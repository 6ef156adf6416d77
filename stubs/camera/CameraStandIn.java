package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera (Robolectric's opens and previews but never shows a frame): the
 * camera that is open sees the picture that the host puts before it (sees), on a white page, until
 * it is closed, and hands it to its one-shot preview callback as a preview frame of its preview
 * size in NV21, a frame time after the request on the device's clock, on the thread that opened
 * it. A shadow, declared in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static volatile Bitmap scene;
    private static volatile CameraStandIn opened;
    private Camera camera;
    private Handler handler;
    private Camera.PreviewCallback waiting;

    /** From now on the camera sees this picture (null: nothing), until the camera is closed. */
    public static void sees(Bitmap picture) {
        scene = picture;
        CameraStandIn open = opened;
        if (open != null && picture != null) open.handler.post(open::nextFrame);
    }

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        CameraStandIn shadow = Shadow.extract(camera);
        shadow.camera = camera;
        shadow.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        opened = shadow;
        return camera;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        waiting = callback;
        nextFrame();
    }

    @Implementation
    protected void release() {
        super.release();
        if (opened == this) {
            opened = null;
            scene = null;
        }
    }

    // 30 frames a second while the preview runs and a callback waits.
    private void nextFrame() {
        if (waiting != null && scene != null && isPreviewing()) {
            handler.postDelayed(() -> {
                Camera.PreviewCallback callback = waiting;
                if (callback != null && scene != null && isPreviewing() && !isReleased()) {
                    waiting = null;
                    super.setOneShotPreviewCallback(null);
                    callback.onPreviewFrame(frame(), camera);
                }
            }, 1000 / 30);
        }
    }

    // The picture fills a square of half the frame's height in its middle. NV21: a plane of luma,
    // then V and U of each 2x2 block (BT.601, full range).
    private byte[] frame() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h) / 2;
        int[] argb = new int[w * h];
        Arrays.fill(argb, Color.WHITE);
        Bitmap.createScaledBitmap(scene, side, side, false).getPixels(argb, (h - side) / 2 * w + (w - side) / 2, w, 0, 0, side, side);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * w + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if (x % 2 == 0 && y % 2 == 0) {
                    nv21[w * h + y / 2 * w + x] = (byte) (128 + ((128 * r - 107 * g - 21 * b) >> 8));
                    nv21[w * h + y / 2 * w + x + 1] = (byte) (128 + ((-43 * r - 85 * g + 128 * b) >> 8));
                }
            }
        }
        return nv21;
    }
}
