package com.calvodex.adssp.passwordselfservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * The app's host: starts the manifest's launcher activity under Robolectric and plays the user
 * actions of the file named by -Dactions, one a line: "tap NAME" (a view by id name or by its
 * visible text), "type ID TEXT", "back", "wait MS", "png FILE". After each it prints the
 * foreground activity and the texts it shows. Run: mvn test -Dtest=AppHost -Dactions=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String lastToast;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        show("start");
        String file = System.getProperty("actions");
        for (String line : file == null ? List.<String>of() : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank()) {
                act(line.trim().split(" ", 3));
                show(line.trim());
            }
        }
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "tap":
                String name = a.length > 2 ? a[1] + " " + a[2] : a[1];
                View v = find(name);
                if (v == null) {
                    System.out.println("  no view " + name);
                    return;
                }
                long t = SystemClock.uptimeMillis();
                float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "type":
                ((TextView) find(a[1])).setText(a.length > 2 ? a[2] : "");
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + Long.parseLong(a[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    settle();
                }
                break;
            case "png":
                View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(a[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                System.out.println("  unknown action " + a[0]);
        }
        settle();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    // Runs the main looper, starts what the top activity started, drops finished activities and
    // hands their results back.
    private void settle() throws ClassNotFoundException {
        for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            Intent next = started != null ? started.intent : null;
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
            return;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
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
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), "  dialog: ");
        if (!stack.isEmpty()) texts(top().getWindow().getDecorView(), "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
    }

    private void texts(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            System.out.println(prefix + id + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), prefix);
        }
    }
}
