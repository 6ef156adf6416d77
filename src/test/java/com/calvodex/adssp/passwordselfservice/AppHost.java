package com.calvodex.adssp.passwordselfservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.passwordpolicy.AppUtils;

import com.calvodex.adssp.passwordselfservice.notification.FireBaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.SelfServiceServer;

/**
 * The app's host: starts the manifest's launcher activity under Robolectric and plays the user
 * actions of the file named by -Dactions (read as they come, so a named pipe works), one a line: "tap NAME" (a view by id name or by its
 * visible text), "type ID TEXT", "back", "wait MS", "png FILE", "push MESSAGE_JSON" (a server push), "allow" (the
 * permissions the app asked for are granted, as the user allows them), "camera TEXT" (the back
 * camera sees a QR code of TEXT). At launch it hands the app a
 * push token, as FCM does, and it plays the download manager. After each it prints the
 * foreground activity and the texts it shows. With -Dstandin=PORT it first starts the
 * self-service stand-in of stubs/server on 127.0.0.1:PORT (-Dbuild=BUILD_NO to choose its build).
 * Run: mvn test -Dtest=AppHost -Dactions=FILE [-Dstandin=PORT]. Tests drive screens through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String lastToast;
    private long downloads;
    private final Map<SurfaceView, String> surfaces = new WeakHashMap<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** Every intent the app started (its screens, the dialer, a mail chooser...), in order. */
    public final List<Intent> intents = new ArrayList<>();

    /** A new process on the device: the app's preference stores open afresh. */
    public AppHost() {
        AndroidKeyStoreStandIn.install();
        device();
        AppUtils.initPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("standin") != null) {
            SelfServiceServer.main(new String[] {System.getProperty("standin"), "stubs/server/selfservice.json", System.getProperty("build")});
        }
        launch();
        show("start");
        String file = System.getProperty("actions");
        if (file != null) {
            play(new BufferedReader(new FileReader(file)));
        }
    }

    /** Plays actions one a line as they come (from a file, a named pipe...), showing the screen after each. */
    public AppHost play(BufferedReader actions) throws Exception {
        for (String line; (line = actions.readLine()) != null; ) {
            if (!line.isBlank()) {
                act(line.trim());
                show(line.trim());
            }
        }
        return this;
    }

    /** The app set to the stand-in on this port of this machine, as a successful ping leaves it. */
    public AppHost settings(int port) {
        ServerSettings.saveServerSettings("127.0.0.1", "" + port, false);
        AppUtils.putStringPref("SERVER_SETTINGS", "SUCCESS");
        return this;
    }

    /** Starts the manifest's launcher activity, as a device does. */
    public AppHost launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // FCM hands the app its registration token: one per device (from its ANDROID_ID), the same in every run.
        Robolectric.setupService(FireBaseMessagingService.class).onNewToken("fcm-" + Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
        return start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
    }

    // The device: it has an ANDROID_ID, and its network has internet access, as a phone on Wi-Fi.
    private static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e9c2a7b3d4e60");
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // It has a back camera (stubs/camera), which sees nothing until the action camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraStandIn.sees(null);
        // A broadcast addressed to a receiver of the manifest reaches it, as on a device (Robolectric
        // registers manifest receivers only from a source manifest, not from the linked resource APK).
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays one user action, as a line of the actions file, then settles the app. */
    public AppHost act(String line) throws Exception {
        act(line.split(" ", 3));
        return this;
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "tap":
            case "type":
                String name = a[0].equals("tap") && a.length > 2 ? a[1] + " " + a[2] : a[1];
                View v = find(name);
                // A view that isn't shown isn't there for the user.
                if (v == null || !v.isShown()) {
                    System.out.println("  no view " + name);
                    return;
                }
                if (a[0].equals("type")) {
                    ((TextView) v).setText(a.length > 2 ? a[2] : "");
                    break;
                }
                // A finger: the view is scrolled into sight, then touched at its centre through
                // the window that shows it.
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                settle();
                int[] at = new int[2];
                v.getLocationInWindow(at);
                long t = SystemClock.uptimeMillis();
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                        MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)}) {
                    v.getRootView().dispatchTouchEvent(e);
                }
                // An item of a list (a spinner's drop-down...) is clicked once its pressed state has shown.
                for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
                    if (p.getParent() instanceof AbsListView) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
                }
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                // Real time for background threads' replies, and the device's clock moved on as
                // much, so the app's timers run as on a device.
                long ms = Long.parseLong(a[1]), start = System.currentTimeMillis();
                for (long moved = 0; moved < ms; ) {
                    Thread.sleep(Math.min(50, ms - moved));
                    long step = Math.min(ms, System.currentTimeMillis() - start) - moved;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    moved += step;
                    settle();
                }
                break;
            case "png":
                View root = windows().get(0);
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(a[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            case "push":
                // A data message from the server, as FCM hands it to the app's messaging service;
                // the app counts as in the foreground while the host shows one of its screens; the
                // alert it starts opens as the next screen.
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = stack.isEmpty() ? null : top().getComponentName();
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(stack.isEmpty() ? List.of() : List.of(task));
                Robolectric.setupService(FireBaseMessagingService.class).onMessageReceived(
                        new RemoteMessage.Builder("adssp@fcm.googleapis.com").addData("MESSAGE", a.length > 2 ? a[1] + " " + a[2] : a[1]).build());
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "allow":
                // The user allows, in the system's dialog, the permissions that the app asked for;
                // the screen that asked last gets the result of its request, as from the system.
                for (Intent asked : intents) {
                    String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    if (names != null) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    }
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ShadowActivity.PermissionsRequest request = shadowOf(stack.get(i).get()).getLastRequestedPermission();
                    if (request != null && answered.add(request)) {
                        stack.get(i).get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                        break;
                    }
                }
                break;
            case "camera":
                // The device's back camera sees a QR code of the text, drawn by zxing's writer; the
                // camera that the app opened hands it to the app as its preview frames.
                BitMatrix code = new QRCodeWriter().encode(a.length > 2 ? a[1] + " " + a[2] : a[1], BarcodeFormat.QR_CODE, 0, 0);
                Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
                for (int row = 0; row < code.getHeight(); row++) {
                    for (int col = 0; col < code.getWidth(); col++) picture.setPixel(col, row, code.get(col, row) ? Color.BLACK : Color.WHITE);
                }
                CameraStandIn.sees(picture);
                break;
            default:
                System.out.println("  unknown action " + a[0]);
        }
        // The action's own work (a tap's click runs on the main looper), then the downloads it enqueued.
        settle();
        download();
        settle();
    }

    // The device's download manager: fetches each download the app enqueued, with its request
    // headers, writes it where the request says and tells the app it is complete.
    private void download() throws Exception {
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        for (DownloadManager.Request request; (request = shadowOf(manager).getRequest(downloads)) != null; downloads++) {
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            URLConnection connection = new URL(shadow.getUri().toString()).openConnection();
            for (Pair<String, String> header : shadow.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            File file = new File(shadow.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("  downloaded: " + file);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads));
        }
    }

    /** Opens a screen by its intent (a deep link, a notification...) on top of the others. */
    public AppHost start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        settle();
        return this;
    }

    // Runs the main looper, starts what the top activity started, drops finished activities and
    // hands their results back.
    private void settle() throws ClassNotFoundException {
        for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            Intent next = started != null ? started.intent : null;
            if (next != null) {
                intents.add(next);
            }
            // A SINGLE_TOP intent for the top activity's class reaches it through onNewIntent
            // (how NFC foreground dispatch delivers a tag), as on a device.
            if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && next.getComponent() != null
                    && next.getComponent().getClassName().equals(top.getClass().getName())) {
                stack.get(stack.size() - 1).newIntent(next);
                continue;
            }
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            if (next != null) {
                System.out.println("  intent " + next);
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                stack.get(stack.size() - 1).resume();
                continue;
            }
            boolean told = false;
            for (View root : windows()) told |= surfaces(root);
            if (!told) return;
        }
    }

    // The device's window manager gives each SurfaceView shown (a camera's preview...) a surface of
    // its size; under Robolectric its holder never calls back. A VideoView gets none: its player has
    // no media here. True if a holder's callbacks were told of a new surface or size.
    private boolean surfaces(View v) {
        boolean told = false;
        if (v instanceof SurfaceView && !(v instanceof VideoView) && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            String size = v.getWidth() + "x" + v.getHeight(), was = surfaces.put((SurfaceView) v, size);
            if (!size.equals(was)) {
                if (was == null) {
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                told = true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) told |= surfaces(((ViewGroup) v).getChildAt(i));
        return told;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The windows the app shows over the top screen (dialogs, popups such as a spinner's list), the latest first, then that screen. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>(List.of(top().getWindow().getDecorView()));
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // A window of a screen beneath the top one is hidden with that screen, as on a device.
            Activity owner = owner(root.getContext());
            if (root.isShown() && ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && (owner == null || owner == top())) {
                roots.add(0, root);
            }
        }
        return roots;
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** A view of any window the app shows, by id name or visible text; null if none. */
    public View find(String name) {
        // A number names a view by the id the code gave it (views built at run time).
        int id = name.matches("\\d+") ? Integer.parseInt(name) : top().getResources().getIdentifier(name, "id", top().getPackageName());
        for (View root : windows()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, name);
            if (v != null) return v;
        }
        return null;
    }

    private View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show(String action) {
        System.out.println("> " + action);
        System.out.println("[" + (stack.isEmpty() ? "no activity" : top().getClass().getName()) + "]");
        for (View root : stack.isEmpty() ? List.<View>of() : windows()) texts(root, root == top().getWindow().getDecorView() ? "  " : "  dialog: ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
    }

    private void texts(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 && (v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            System.out.println(prefix + id + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), prefix);
        }
    }
}
