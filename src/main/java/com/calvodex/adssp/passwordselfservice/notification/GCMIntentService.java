/*
 * Receives GCM push messages, parses the JSON payload into a message, title, ID and custom
 * attributes, and turns them into an alert for the AlertBox activity. onMessage picks one of two
 * builders by whether NotificationHelper accepts the NA value as a valid type. Both builders fill
 * the same basic launch intent, then split on whether the app is active. When it is not active,
 * the launch intent is nested in a broadcast to NotificationCenterReceiver. When it is active, the
 * alert is shown directly or, if that is not allowed at the moment, saved as pending JSON through
 * NotificationHelper.savePending.
 */
package com.calvodex.adssp.passwordselfservice.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;

import org.json.JSONObject;

import app.notification.NotificationHelper;

/**
 * The Class GCMIntentService.
 * </p>
 * This Class handle the services of the GCM Messages<br>
 *
 */
public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

    /**
     * Hands a fixed string to the GCMBaseIntentService constructor and logs the creation; no other
     * setup happens here.
     */
    public GCMIntentService() {
        super("xxx");
        Log.d("ADSSPApplication","GCMIntentService init");
    }

    /**
     * Reads the MESSAGE extra as JSON and routes it by the NA custom attribute. Nothing happens
     * unless the server settings are set.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("ADSSPApplication","Message Received");

        if(ServerSettings.isServerSettingsOk()) {
            String msg = "";
            String title = "";
            // Default ID, kept whenever the payload lacks CUSTOM_ATTRIBUTES or NA.
            String mobileAppId = String.valueOf(4);
            msg = intent.getStringExtra("MESSAGE");
            JSONObject customAttribute = null;
            // Fields are read in order and the first exception ends the block, so values read
            // earlier stay. For example, a payload with MESSAGE and TITLE but no CUSTOM_ATTRIBUTES
            // keeps both, leaves customAttribute null and leaves mobileAppId at "4". Text that is
            // not JSON leaves msg as the raw extra and title empty.
            try {
                JSONObject jsonObject = new JSONObject(msg);
                Log.d("ADSSPApplication", "Message received......." + jsonObject);
                msg = jsonObject.getString("MESSAGE");
                title = jsonObject.getString("TITLE");
                customAttribute = jsonObject.getJSONObject("CUSTOM_ATTRIBUTES");
                mobileAppId = customAttribute.getString("NA");
            } catch (Exception ex) {
                Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
            }

            // The active state is read once here and passed to both builders, where it chooses
            // between the notification-center broadcast and an in-app alert.
            Boolean isAppRunning = NotificationHelper.isAppActive(context);

            Log.d("APP RUNNING", "" + isAppRunning);

            if (!(NotificationHelper.isValidType(mobileAppId))) {
                showMessageAlert(context, msg, title, mobileAppId, isAppRunning);
            } else {
                showMessageAlertWithAttributes(context, msg, title, mobileAppId, isAppRunning, customAttribute);
            }
        }
    }

    /**
     * Wraps the prepared launch intent as Intent.EXTRA_INTENT in an explicit broadcast to
     * NotificationCenterReceiver, with a flag asking it to generate a notification under the given
     * ID.
     */
    protected void sendNotificationCenterBroadcast(Context context, String msg, String title, int notificationID, Intent appLaunchIntent)
    {
        Intent notificationCenterIntent = new Intent(context, NotificationCenterReceiver.class);
        notificationCenterIntent.putExtra("NOTIFICATION_CENTER_TO_GENERATE", true);
        notificationCenterIntent.putExtra("NOTIFICATION_ID", notificationID);
        notificationCenterIntent.putExtra(Intent.EXTRA_INTENT, appLaunchIntent);


        sendBroadcast(notificationCenterIntent);
    }
    /**
     * Show message alert of GCM Messages<br>
     *
     * @param context the context
     * @param msg the msg
     */
    void showMessageAlert(Context context, String msg, String title, String mobileAppID, Boolean isAppRunning) {
        // The ID must be a decimal integer string; a value such as "abc" makes Integer.parseInt
        // throw NumberFormatException before any intent is built.
        int notificationID = Integer.parseInt(mobileAppID);
        Intent appLaunchIntent = new Intent(context, AlertBox.class);
        appLaunchIntent.putExtra("MSG", msg);
        appLaunchIntent.putExtra("TITLE", title);
        // A millisecond timestamp as the action makes each launch intent differ under
        // Intent.filterEquals, which ignores extras, so two alerts with different text are not
        // treated as the same intent.
        appLaunchIntent.setAction(Long.toString(System.currentTimeMillis()));
        appLaunchIntent.putExtra("NOTIFICATION_ALERT_TYPE", "MESSAGE_NOTIFICATION");
        appLaunchIntent.putExtra("ACTION_BTN_TEXT", NotificationHelper.getButtonText(mobileAppID));

        // JSON form of the alert, used only when it has to be saved as pending instead of being
        // shown.
        JSONObject popTemplateDetails = new JSONObject();
        try {
            popTemplateDetails.put("MSG", msg)
                    .put("TITLE", title)
                    .put("NOTIFICATION_ID", mobileAppID)
                    .put("NOTIFICATION_ALERT_TYPE", "MESSAGE_NOTIFICATION");
        } catch (Exception e) {

        }

        if(!isAppRunning)
        {
            appLaunchIntent.putExtra("FROM_NOTIFICATION", true);
            appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


            sendNotificationCenterBroadcast(context, msg, title, notificationID, appLaunchIntent);
        }else if(isAppRunning)
        {
            appLaunchIntent.putExtra("IN_APP_NOTIFICATION", true);
            // NEW_TASK is needed because the activity is started from a service rather than from
            // an activity; MULTIPLE_TASK lets each alert open in its own task.
            appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            if(!(NotificationHelper.isNotificationBlocked(context))){
                startActivity(appLaunchIntent);
            }else{
                // Blocked alerts are stored under their numeric ID instead of being started.
                NotificationHelper.savePending(popTemplateDetails, notificationID);
            }
        }

    }

    void showMessageAlertWithAttributes(Context context, String msg, String title, String mobileAppID, Boolean isAppRunning, JSONObject customAttribute) {
        int notificationID = Integer.parseInt(mobileAppID);

        Intent appLaunchIntent = new Intent(context, AlertBox.class);
        // Unlike in showMessageAlert, neither this JSON nor the launch intent carries
        // NOTIFICATION_ALERT_TYPE.
        JSONObject popTemplateDetails = new JSONObject();
        try {
            popTemplateDetails.put("MSG", msg)
                    .put("TITLE", title)
                    .put("NOTIFICATION_ID", mobileAppID);
        } catch (Exception e) {

        }

        appLaunchIntent.putExtra("MSG", msg);
        appLaunchIntent.putExtra("TITLE", title);
        appLaunchIntent.setAction(Long.toString(System.currentTimeMillis()));
        appLaunchIntent.putExtra("ACTION_BTN_TEXT", NotificationHelper.getButtonText(mobileAppID));

        if(!isAppRunning)
        {
            appLaunchIntent.putExtra("FROM_NOTIFICATION", true);
            appLaunchIntent.putExtra("NOTIFICATION_ID", mobileAppID);

            // NotificationHelper maps the ID and custom attributes to a follow-up intent; when it
            // returns null, the launch intent goes out without one.
            Intent postAction = NotificationHelper.resolveNotificationIntent(context, notificationID, customAttribute);

            if(postAction!=null)
            {
                appLaunchIntent.putExtra(Intent.EXTRA_INTENT, postAction);
            }

            sendNotificationCenterBroadcast(context, msg, title, notificationID, appLaunchIntent);
        }else if(isAppRunning) {
            // Whether an in-app alert may start is decided per ID; otherwise the alert JSON is
            // saved as pending, just as in showMessageAlert.
            if(NotificationHelper.isActivityAllowed(context, notificationID))
            {
                NotificationHelper.showAlert(context, appLaunchIntent, notificationID, popTemplateDetails, customAttribute);
            }else{
                NotificationHelper.savePending(popTemplateDetails, notificationID);
            }
        }

    }



    /**
     * Logs an error reported for the GCM messages.
     *
     * @param context the context
     */
    @Override
    protected void onError(Context context, String error) {

        Log.d("ADSSPApplication","Error: " + error);

    }

    /**
     * Nothing is done for this callback.
     *
     * @param context the context
     */
    @Override
    protected void onUnregistered(Context context, String arg1) {

    }

    /**
     * Logs the registration ID of the GCM messages.
     *
     * @param context the context
     * @param registrationId the registrationId
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {


        Log.d("ADSSPApplication",registrationId);

    }
}
