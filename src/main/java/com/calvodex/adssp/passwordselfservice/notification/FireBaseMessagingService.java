/*
 * Turns push-message data into alerts, either as a system notification or as an on-screen dialog.
 * processPushMessage makes sure the notification channel exists, reads the nested JSON payload,
 * and sends valid types to showMessageAlert and all others to showInAppAlert. Both paths build an
 * AlertBox intent. When NotificationHelper.isAppActive reports false, they broadcast it to
 * NotificationCenterReceiver to be posted. Otherwise they show it at once or store it with
 * savePending. Type 512 produces nothing on either path. A refreshed token is stored encrypted
 * under "FCM".
 */
package com.calvodex.adssp.passwordselfservice.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import org.json.JSONObject;

import app.passwordpolicy.AppUtils;

import app.notification.NotificationHelper;

public class FireBaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Messages without a data map are ignored. The map is written out as a JSON string
            // because processPushMessage takes text and parses it again.
            if (remoteMessage.getData().size() > 0) {
                Log.d("ADSSPApplication-fcm", "Push notification data\n" + remoteMessage.getData());
                processPushMessage(this, new JSONObject(remoteMessage.getData()).toString());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppUtils.putEncryptedString("FCM",token);
    }

    @Override
    public void onSendError(String itemUid, Exception exception) {
        Log.d("ADSSPApplication-fcm", "Error occcured::" + itemUid + "\n" + exception.getMessage());
        exception.printStackTrace();
    }


    void showMessageAlert(Context ourData, String message, String title, String notificationId, Boolean lastActivity, JSONObject customAttributes) {
        Intent alertIntent;
        // notificationId must be a decimal integer string. Otherwise NumberFormatException reaches
        // processPushMessage's catch and the alert is lost.
        int notifyId = Integer.parseInt(notificationId);
        if(notifyId!=512)
        {
            alertIntent= new Intent(ourData,AlertBox.class);
            // This is the form kept by savePending and passed to showAlert. A JSON error leaves it
            // partly filled rather than stopping the alert.
            JSONObject dataObject=new JSONObject();
            try {
                dataObject.put("MSG",message).put("TITLE",title).put("NOTIFICATION_ID",notificationId);
            } catch (Exception e) {
            }
            alertIntent.putExtra("MSG", message);
            alertIntent.putExtra("TITLE", title);
            // Intent equality compares the action but not the extras, so a time-based action keeps
            // each alert intent distinct from earlier ones.
            alertIntent.setAction(Long.toString(System.currentTimeMillis()));
            alertIntent.putExtra("ACTION_BTN_TEXT", NotificationHelper.getButtonText(notificationId));
            // App not active: the intent is marked as coming from a notification and, if the
            // helper resolves a target intent for this type, carries it under EXTRA_INTENT. It is
            // then posted through the receiver.
            if (!lastActivity) {
                alertIntent.putExtra("FROM_NOTIFICATION", true);
                alertIntent.putExtra("NOTIFICATION_ID", notificationId);
                Intent notImeplicitIntent = NotificationHelper.resolveNotificationIntent(ourData,notifyId,customAttributes);
                if(notImeplicitIntent!=null)
                {
                    alertIntent.putExtra(Intent.EXTRA_INTENT,notImeplicitIntent);
                }
                sendToNotificationCenter(ourData,message,title,notifyId,alertIntent);
            } else {
                // App active: the alert is shown now only if the helper allows this type at the
                // moment; otherwise it is saved as pending for this id.
                if(NotificationHelper.isActivityAllowed(ourData,notifyId))
                {
                    NotificationHelper.showAlert(ourData,alertIntent,notifyId,dataObject,customAttributes);
                }
                else
                {
                    NotificationHelper.savePending(dataObject,notifyId);
                }
            }
        }
    }
    /**
     * Same routing as showMessageAlert, but the alert is tagged MESSAGE_NOTIFICATION, has no
     * custom attributes and never carries a nested target intent.
     */
    void showInAppAlert(Context ourData,String message,String title,String notificationId,Boolean lastActivity)
    {
        Intent dialogIntent;
        int notifyId = Integer.parseInt(notificationId);
        if (notifyId != 512) {
            dialogIntent = new Intent(ourData, AlertBox.class);
            dialogIntent.putExtra("MSG", message);
            dialogIntent.putExtra("TITLE", title);
            dialogIntent.setAction(Long.toString(System.currentTimeMillis()));
            dialogIntent.putExtra("NOTIFICATION_ALERT_TYPE", "MESSAGE_NOTIFICATION");
            dialogIntent.putExtra("ACTION_BTN_TEXT", NotificationHelper.getButtonText(notificationId));
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("MSG", message).put("TITLE", title).put("NOTIFICATION_ID", notificationId).put("NOTIFICATION_ALERT_TYPE", "MESSAGE_NOTIFICATION");
            } catch (Exception e) {
            }
            if (!lastActivity) {
                dialogIntent.putExtra("FROM_NOTIFICATION", true);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                sendToNotificationCenter(ourData,message,title,notifyId,dialogIntent);
            }
            else
            {
                dialogIntent.putExtra("IN_APP_NOTIFICATION", true);
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Service
                // context rather than an Activity.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                if (!NotificationHelper.isNotificationBlocked(ourData)) {
                    startActivity(dialogIntent);
                }
                else
                {
                    NotificationHelper.savePending(dataObject,notifyId);
                }
            }
        }
    }
    /**
     * The receiver reads the title and message from the wrapped intent under EXTRA_INTENT.
     * NOTIFICATION_CENTER_TO_GENERATE=true routes the broadcast to showNotification.
     */
    protected void sendToNotificationCenter(Context cont,String WD,String HD,int id,Intent notIntent)
    {
        Intent notMAnagerIntent = new Intent(cont,NotificationCenterReceiver.class);
        notMAnagerIntent.putExtra("NOTIFICATION_CENTER_TO_GENERATE",true);
        notMAnagerIntent.putExtra("NOTIFICATION_ID",id);
        notMAnagerIntent.putExtra(Intent.EXTRA_INTENT,notIntent);
        cont.sendBroadcast(notMAnagerIntent);
    }
    protected void processPushMessage(Context ourData, String WD )
    {
        try {
            Log.d("ADSSPApplication", "Message Received");
            // Channels exist from API 26, the first level above N_MR1. Creating a channel with an
            // existing id updates it and does not add a second one, so doing this for each message
            // is fine.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                NotificationManager notificationManager =
                        (NotificationManager) ourData.getSystemService(Context.NOTIFICATION_SERVICE);
                android.app.NotificationChannel mChannel = new android.app.NotificationChannel(
                        "adsspnotifychannel", "adsspnotifychannel", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLightColor(Color.TRANSPARENT);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.canShowBadge();
                notificationManager.createNotificationChannel(mChannel);
            }
            // Messages are dropped without notice while the server settings are not OK.
            if (ServerSettings.isServerSettingsOk()) {
                JSONObject jsonObject = new JSONObject(WD);
                // Type "4" is the fallback when the nested payload has no CUSTOM_ATTRIBUTES.NA.
                String notificationType = String.valueOf(4);
                // A payload without "MESSAGE" throws here and ends processing in the outer catch.
                String pushData = jsonObject.getString("MESSAGE");
                String title = "";
                JSONObject contraArguments=null;
                // Example: MESSAGE = {"MESSAGE":"Hi","TITLE":"T","CUSTOM_ATTRIBUTES":{"NA":"2"}}
                // gives text "Hi", title "T" and type "2". If MESSAGE is plain text, the parse
                // fails, the raw text is kept, the title stays "", the type stays "4" and the
                // attributes stay null. If a later field is missing, the earlier fields keep their
                // new values.
                try {
                    JSONObject newJson = new JSONObject(pushData);
                    Log.d("ADSSPApplication", "Message received......." + newJson);
                    pushData = newJson.getString("MESSAGE");
                    title = newJson.getString("TITLE");
                    contraArguments=newJson.getJSONObject("CUSTOM_ATTRIBUTES");
                    notificationType = contraArguments.getString("NA");
                }
                catch (Exception e)
                {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                Boolean isLastActivityInStack = NotificationHelper.isAppActive(ourData);
                Log.d("APP RUNNING",""+isLastActivityInStack);
                if(NotificationHelper.isValidType(notificationType))
                {
                    showMessageAlert(ourData,pushData,title,notificationType,isLastActivityInStack,contraArguments);
                }
                else {
                    showInAppAlert(ourData,pushData,title,notificationType,isLastActivityInStack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
