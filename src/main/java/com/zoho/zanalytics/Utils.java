package com.zoho.zanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.text.TextUtils;
import android.util.Log;

import com.zoho.zennonix.core.EncryptionKeyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the SDK: device and app facts for the device info, the configuration values,
 * the current activity, and the multipart constants of the network stacks.
 */
public class Utils {
    static final String lineEnd = "\r\n";
    static final String boundaryPrefix = "--";
    static final String boundaryMask = "*****";

    /** Configuration values given by the host (AnalyticsConfig); they win over string resources. */
    public static final Map<String, String> configValues = new HashMap<>();

    /** Details the host gives for feedback: the user's and the device's, shown as diagnostic info. */
    public static final Map<String, String> stringCache = new LinkedHashMap<>();
    public static final Map<String, String> stringStore = new LinkedHashMap<>();
    /** Log lines the host gives for feedback, sent as its system logs. */
    public static final List<String> pendingLogs = new ArrayList<>();
    /** What the last feedback dialog was shown for, and the path of the last screenshot seen. */
    static String lastSessionKey = "";
    static String defaultSuffix = "";
    /** The diagnostic lines and the system-log text of the feedback in progress. */
    private static List<String> logLines = new ArrayList<>();
    private static String attachmentName = "";

    private static Activity currentActivity;
    private static int startedActivities;

    /** Follows the host's activities: screen visits, the session, the current activity and shake to report. */
    public static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
        @Override public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                SessionProcessor.resetSession();
                SessionProcessor.recordSessionStart(activity);
            }
        }
        @Override public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            ScreenProcessor.startScreen(activity);
            ShakeForFeedback.watch(activity);
        }
        @Override public void onActivityPaused(Activity activity) {
            ScreenProcessor.endScreen(activity);
            ShakeForFeedback.unwatch();
        }
        @Override public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0) {
                SessionProcessor.recordSessionEnd(activity);
                Sync.requestSync();
            }
        }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
        @Override public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    };

    static Context getContext() {
        return Singleton.instance == null ? null : Singleton.instance.getContext();
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    static void logDebug(String message) {
        Log.d("ZAnalytics", "" + message);
    }

    static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** A random id made once per installation and kept in the SDK's preferences. */
    static String getDeviceIdentifier() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE);
        String id = prefs.getString("handsetid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("handsetid", id).commit();
        }
        return id;
    }

    /** The app's version name. */
    static String getEngineToken() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's version code. */
    static String getEngineRegion() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : "" + info.versionCode;
    }

    /** The OS version. */
    static String getEngineId() {
        return Build.VERSION.RELEASE;
    }

    /** The device's country code. */
    static String getEngineSecret() {
        return Locale.getDefault().getCountry();
    }

    /** The device model. */
    static String getAppKey() {
        return Build.MODEL;
    }

    /** The app's package name, first part of the user agent. */
    static String getUserId() {
        Context context = getContext();
        return context == null ? "" : context.getPackageName();
    }

    static String getSdkVersion() {
        return "1.0";
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static String getNetworkOperatorName() {
        Context context = getContext();
        TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getNetworkOperatorName() == null ? "" : manager.getNetworkOperatorName();
    }

    static boolean isTablet() {
        Context context = getContext();
        return context != null && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Battery level in percent, "" when unknown. */
    static String getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? "" : "" + (level * 100 / scale);
    }

    static boolean isNetworkAvailable() {
        return !"offline".equals(getNetworkGeneration());
    }

    static void logException(Exception e) {
        Log.w("ZAnalytics", e);
    }

    /** "wifi", "mobile", other transports by name, or "offline". */
    static String getNetworkGeneration() {
        Context context = getContext();
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) {
            return "offline";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        return "other";
    }

    static String getScreenOrientation() {
        Context context = currentActivity != null ? currentActivity : getContext();
        if (context == null) {
            return "";
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /** A configuration value: the host's AnalyticsConfig first, then the app's string resource; null if neither. */
    public static String getStringResource(String name) {
        if (configValues.containsKey(name)) {
            return configValues.get(name);
        }
        Context context = getContext();
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    static String readStreamToString(InputStream stream) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(stream, out);
        stream.close();
        return out.toString("UTF-8");
    }

    /** Copies the stream to out (with out null, only counts it); the number of bytes. */
    private static long copy(InputStream in, OutputStream out) throws java.io.IOException {
        long size = 0;
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; size += n) {
            if (out != null) {
                out.write(buffer, 0, n);
            }
        }
        return size;
    }

    /** AES of the value with the SDK's key (EncryptionKeyStore), Base64 without wrapping. */
    static String encryptAes(String value) {
        try {
            String key = new EncryptionKeyStore(getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE)).getOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
            return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static PackageInfo getPackageInfo() {
        try {
            Context context = getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    static void logError(String message) {
        Log.e("ZAnalytics", "" + message);
    }

    static void setLogLines(List<String> lines) {
        logLines = lines;
    }

    static List<String> getUserLogs() {
        return logLines;
    }

    static String getUserLogsText() {
        return TextUtils.join("", logLines);
    }

    static void setAttachmentName(String text) {
        attachmentName = text;
    }

    static String getAttachmentName() {
        return attachmentName;
    }

    /** The colour with its alpha set to the given fraction (0..1). */
    static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The name the content has, or the last segment of its path. */
    static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** The size of the content in bytes, as text. */
    static String getFileSize(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return "" + copy(in, null);
        } catch (Exception e) {
            return "";
        }
    }

    static Bitmap loadBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies the content into the SDK's image folder; the copy's path. */
    static String copyUriToFile(Context context, String name, Uri uri) throws Exception {
        File file = new File(imageFolder(context), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file.getPath();
    }

    /** Writes the bitmap as PNG into the SDK's image folder; the file's path. */
    static String saveBitmap(Context context, String name, Bitmap bitmap) {
        File file = new File(imageFolder(context), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            logException(e);
        }
        return file.getPath();
    }

    private static File imageFolder(Context context) {
        File folder = new File(context.getFilesDir(), "ZAnalytics Images");
        folder.mkdirs();
        return folder;
    }

    /** The refusal to send a screenshot is an event: it goes out with the next stats sync. */
    static void syncScreenshotSetting() {
        Sync.requestSync();
    }
}
