package app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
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
        intent.putExtra("ACTION_BTN_TEXT", getButtonText(pending.optString("NOTIFICATION_ID")));
        if (pending.has("NOTIFICATION_ALERT_TYPE")) {
            intent.putExtra("NOTIFICATION_ALERT_TYPE", pending.optString("NOTIFICATION_ALERT_TYPE"));
        }
        intent.putExtra("IN_APP_NOTIFICATION", true);
        intent.putExtra("CURRENT_ACTIVITY", activity.getClass().getName());
        Intent action = resolveNotificationIntent(activity, pending.optInt("NOTIFICATION_ID", -1), null);
        if (action != null) {
            intent.putExtra(Intent.EXTRA_INTENT, action);
        }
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

    /** NA of a message whose notification carries an action: 1 login, 2 reset, 8 MFA (4 = a plain message). */
    public static boolean isValidType(String notificationType) {
        return "1".equals(notificationType) || "2".equals(notificationType) || String.valueOf(MFA_NOTIFICATION_ID).equals(notificationType);
    }

    /** Name of the string resource AlertBox shows on its action button (ACTION_BTN_TEXT). */
    public static String getButtonText(String notificationId) {
        if ("1".equals(notificationId)) {
            return "adssp.mobile.notification.button.login";
        }
        if ("2".equals(notificationId)) {
            return "adssp.mobile.notification.button.reset";
        }
        return "adssp.mobile.notification.button.enroll_now";
    }

    /** True while a screen of the app is in front (the message is then shown in the app, not posted). */
    public static Boolean isAppActive(Context context) {
        return AppUtils.isAppRunningInTasks(context);
    }

    /** An alert may be shown now unless a request is running. */
    public static boolean isActivityAllowed(Context context, int notificationId) {
        return !isNotificationBlocked(context);
    }

    /** Home, which after its homeProps reply hands a notification launch on to the login screen of the server's build. */
    public static Intent createLoginIntent(Context context, int notificationId) {
        return new Intent(context, HomeActivity.class).setAction("Login").putExtra("FROM_NOTIFICATION", true).putExtra("OPERATION", "Login")
                .putExtra("NOTIFICATION_ID", notificationId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** Home, handing on to the reset (verify user) screen. */
    public static Intent createResetIntent(Context context, int notificationId) {
        return new Intent(context, HomeActivity.class).setAction("Reset").putExtra("FROM_NOTIFICATION", true).putExtra("OPERATION", "Reset")
                .putExtra("NOTIFICATION_ID", notificationId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * What AlertBox's action (login, reset) or MFA dismiss button starts; the custom attributes
     * travel with it as RESPONSE. Null for a plain message.
     */
    public static Intent resolveNotificationIntent(Context context, int notificationId, JSONObject customAttributes) {
        Intent intent = null;
        if (notificationId == 1) {
            intent = createLoginIntent(context, notificationId);
        } else if (notificationId == 2) {
            intent = createResetIntent(context, notificationId);
        } else if (notificationId == MFA_NOTIFICATION_ID) {
            intent = new Intent(context, HomeActivity.class).putExtra("MFA_NOTIF", true);
        }
        if (intent != null && customAttributes != null) {
            intent.putExtra("RESPONSE", customAttributes.toString());
        }
        return intent;
    }

    /** Shows the message in AlertBox over the current screen (NOTIFICATION_ID as a String, as AlertBox reads it). */
    public static void showAlert(Context context, Intent alertIntent, int notificationId, JSONObject notification, JSONObject customAttributes) {
        alertIntent.putExtra("IN_APP_NOTIFICATION", true);
        alertIntent.putExtra("NOTIFICATION_ID", String.valueOf(notificationId));
        alertIntent.putExtra("CURRENT_ACTIVITY", currentActivity);
        Intent action = resolveNotificationIntent(context, notificationId, customAttributes);
        if (action != null) {
            alertIntent.putExtra(Intent.EXTRA_INTENT, action);
        }
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(alertIntent);
    }
}
