package app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;

import org.json.JSONObject;

import app.passwordpolicy.AppUtils;

/**
 * Keeps a push notification that could not be shown at once (the app was busy with a request, or
 * it arrived while the app was in the background) in the plain preferences, and hands it back as
 * an AlertBox intent to the next screen that starts. Also reads the install / enrolment flags.
 */
public class NotificationHelper {

    static final String PENDING_NOTIFICATION = "PENDING_NOTIFICATION";
    static final String NOTIFICATION_BLOCKED = "NOTIFICATION_BLOCKED";
    /** The NOTIFICATION_ID (custom attribute NA) of an MFA notification. */
    static final int MFA_NOTIFICATION_ID = 8;

    /** Class name of the screen that last started (updateCurrentActivity). */
    public static String currentActivity;

    /** The saved notification {MSG, TITLE, NOTIFICATION_ID, ...}, or null if there is none. */
    private static JSONObject getPending() {
        try {
            String pending = AppUtils.getStringPref(PENDING_NOTIFICATION);
            if (!AppUtils.isNullOrEmpty(pending)) {
                return new JSONObject(pending);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void savePending(JSONObject notification, int notificationId) {
        try {
            notification.put("NOTIFICATION_ID", String.valueOf(notificationId));
        } catch (Exception e) {
        }
        AppUtils.putStringPref(PENDING_NOTIFICATION, notification.toString());
    }

    public static boolean hasPending() {
        return getPending() != null;
    }

    /**
     * Records the screen that has started. True when a saved notification is waiting and no
     * request is running, i.e. the screen should start getPendingIntent now.
     */
    public static boolean updateCurrentActivity(Activity activity) {
        currentActivity = activity.getClass().getName();
        return hasPending() && !isNotificationBlocked(activity);
    }

    /**
     * The AlertBox intent for the saved notification, shown over the given screen; the saved
     * notification is cleared. Null if there is none.
     */
    public static Intent getPendingIntent(Activity activity) {
        JSONObject pending = getPending();
        if (pending == null) {
            return null;
        }
        AppUtils.removePref(PENDING_NOTIFICATION);
        Intent intent = new Intent(activity, AlertBox.class);
        intent.putExtra("MSG", pending.optString("MSG"));
        intent.putExtra("TITLE", pending.optString("TITLE"));
        intent.putExtra("NOTIFICATION_ID", pending.optString("NOTIFICATION_ID"));
        if (pending.has("NOTIFICATION_ALERT_TYPE")) {
            intent.putExtra("NOTIFICATION_ALERT_TYPE", pending.optString("NOTIFICATION_ALERT_TYPE"));
        }
        intent.putExtra("IN_APP_NOTIFICATION", true);
        intent.putExtra("CURRENT_ACTIVITY", activity.getClass().getName());
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return intent;
    }

    /** Set while a server request runs: notifications arriving meanwhile are saved, not shown. */
    public static void setNotificationBlocked(Context context, boolean blocked) {
        AppUtils.putBoolPref(NOTIFICATION_BLOCKED, blocked);
    }

    public static boolean isNotificationBlocked(Context context) {
        return AppUtils.getBooleanFromPrefs(NOTIFICATION_BLOCKED);
    }

    /** True when the saved notification is an MFA one (NOTIFICATION_ID 8). */
    public static boolean isMfaNotification() {
        JSONObject pending = getPending();
        return pending != null && String.valueOf(MFA_NOTIFICATION_ID).equals(pending.optString("NOTIFICATION_ID"));
    }

    /**
     * Drops a saved MFA (authenticator accept) notification once a flow has been routed or the
     * request has been answered; other saved notifications stay.
     */
    public static void clearAcceptPending() {
        if (isMfaNotification()) {
            AppUtils.removePref(PENDING_NOTIFICATION);
        }
    }

    /** True until a server has confirmed this installation (isInstalled is set to "true"). */
    public static boolean isFreshInstall() {
        return !"true".equals(AppUtils.getStringPref("isInstalled"));
    }

    /** DEVICE_ENROLLED is written as a plain "true" and as an encrypted boolean. */
    public static boolean isDeviceEnrolled() {
        return "true".equals(AppUtils.getStringPref("DEVICE_ENROLLED")) || AppUtils.getBooleanPref("DEVICE_ENROLLED");
    }

    /** Remembers the FCM token the server now holds; it is sent as oldAppToken next time. */
    public static void registerToken(String token) {
        if (!AppUtils.isNullOrEmpty(token)) {
            AppUtils.putEncryptedString("oldAppToken", token);
        }
    }
}
