/*
 * Posts system notifications from broadcasts and handles their clicks and dismissals. onReceive
 * chooses by extras: NOTIFICATION_CENTER_TO_GENERATE=true builds and posts a notification,
 * NOTIFICATION_CLICK_EVENT=true shows the alert in a running app, and anything else cancels the
 * notification with the given id. A posted notification has a dismiss button that broadcasts back
 * here and a content intent that reopens the last paused activity. The notification id also serves
 * as the alert type and chooses the action button.
 */
package com.calvodex.adssp.passwordselfservice.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;

import org.json.JSONObject;

import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.AppUtils;

import app.notification.NotificationHelper;

public class NotificationCenterReceiver extends BroadcastReceiver implements DialogCallback {

    /**
     * Stores the alert with savePending when the notification is posted, not when it is tapped. It
     * then returns a one-shot intent that relaunches the last paused activity by class name with
     * the notification-check flags.
     */
    private PendingIntent buildContentIntent(Context context, Intent currentIntent,String message,String title,int notifyId)
    {
        String lastActivity= AppUtils.getLastPausedActivity(context);
        JSONObject dataObject=new JSONObject();
        try {
            dataObject.put("MSG",message).put("TITLE",title).put("NOTIFICATION_ID",notifyId);
            if(currentIntent.hasExtra("RESPONSE"))
            {
                String res = currentIntent.getStringExtra("RESPONSE");
                // Parsed only to make sure the response is valid JSON
                JSONObject js =new JSONObject(res);
                dataObject.put("RESPONSE",currentIntent.getStringExtra("RESPONSE"));
            }
            if(currentIntent.hasExtra("NOTIFICATION_ALERT_TYPE")) {
                dataObject.put("NOTIFICATION_ALERT_TYPE", currentIntent.getStringExtra("NOTIFICATION_ALERT_TYPE"));
            }
        } catch (Exception e) {
        }
        // This round trip only returns notifyId unchanged, for example 2 → "2" → 2. Note that the
        // id is stored here as a number, while the other paths store it as a string.
        NotificationHelper.savePending(dataObject,Integer.parseInt(String.valueOf(notifyId)));
        Intent AlertBoxIntent= new Intent();
        AlertBoxIntent.putExtra("FROM_NOTIFICATION", true);
        AlertBoxIntent.putExtra("FROM_NOTIFICATION_CHECK", true);
        AlertBoxIntent.setClassName(context, lastActivity);
        // NEW_TASK is needed when starting from a receiver context; CLEAR_TASK starts the activity
        // on an emptied task.
        AlertBoxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0, AlertBoxIntent, getPendingIntentFlags());
    }
    private int getPendingIntentFlags()
    {
        // Android 12 and later require an explicit mutability flag on each PendingIntent; ONE_SHOT
        // lets each one fire only once.
        return PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
    }
    protected void showNotification(Context cont,int id,Intent notIntent) {
        int silentimg = IdResIds.notificationIcon;
        long when = System.currentTimeMillis();
        // The broadcast must carry the alert intent under EXTRA_INTENT, or the next line throws
        // outside any catch.
        Intent notificationDataIntent = notIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent implicitIntent = notificationDataIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        String CT = notificationDataIntent.getStringExtra("TITLE");
        // A missing or empty title falls back to the default title resource.
        if(AppUtils.isNullOrEmpty(CT))
        {
            CT = cont.getString(ResourceIds.defaultNotificationTitle);
        }
        String CD = notificationDataIntent.getStringExtra("MSG");

        Intent implicit2 = new Intent(cont,NotificationCenterReceiver.class);
        implicit2.putExtra("NOTIFICATION_ID",id).putExtra("MSG",CD);
        implicit2.putExtra("TITLE",CT);
        implicit2.putExtra("NOTIFICATION_CLICK_EVENT",true);
        implicit2.setAction(Long.toString(System.currentTimeMillis()));
        if(notificationDataIntent.hasExtra("NOTIFICATION_ALERT_TYPE")) {
            implicit2.putExtra("NOTIFICATION_ALERT_TYPE",notificationDataIntent.getStringExtra("NOTIFICATION_ALERT_TYPE"));
        }
        try {
            if(implicitIntent.hasExtra("RESPONSE"))
            {
                String rest = implicitIntent.getStringExtra("RESPONSE");
                JSONObject resp = new JSONObject(rest);
                implicit2.putExtra("RESPONSE",rest);
            }
        }catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
        PendingIntent contentIntent2 = PendingIntent.getBroadcast(cont,0,implicit2,getPendingIntentFlags());

        // This dismiss intent sets NOTIFICATION_CENTER_TO_GENERATE=false and no click flag, so
        // onReceive takes the cancel branch for this id. Request code 1 and the time-based action
        // keep it separate from the other pending intents.
        Intent deletePendingIntent = new Intent(cont,NotificationCenterReceiver.class);
        deletePendingIntent.putExtra("NOTIFICATION_ID",id).setAction(Long.toString(System.currentTimeMillis())).putExtra("NOTIFICATION_CENTER_TO_GENERATE",false);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(cont,1,deletePendingIntent,getPendingIntentFlags());

        NotificationManager notificationManager=(NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mynoti=new NotificationCompat.Builder(cont);

        PendingIntent pi = buildContentIntent(cont,notificationDataIntent,CD,CT,id);
        // Auto-cancel removes the notification when its content is tapped.
        mynoti.setSmallIcon(silentimg).setWhen(when).setContentTitle(CT).setTicker(CT + ".." + CD).setAutoCancel(true).setContentIntent(pi).setLights(Color.BLUE, 500, 500);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // From API 26 a notification without a channel is not shown; the channel is created in
            // FireBaseMessagingService.processPushMessage.
            mynoti.setChannelId("adsspnotifychannel");
        }
        mynoti.setContentText(CD);
        // The custom expanded layout has a dismiss button, an action button with the default
        // label, and the message and title text.
        RemoteViews remoteViews = new RemoteViews(cont.getPackageName(), LayoutIds.notificationLayout);
        remoteViews.setOnClickPendingIntent(ViewIds.dismissButton,deleteIntent);
        remoteViews.setTextViewText(ViewIds.actionButton,cont.getResources().getString(ResourceIds.defaultButtonText));
        remoteViews.setTextViewText(ViewIds.messageText, CD);
        remoteViews.setTextViewText(ViewIds.titleText, CT);
        // Ids 1 and 2 point the action button at the helper's login or reset intent and set the
        // matching label. Ids 4 and 8 hide both buttons. All other ids keep the default label, and
        // their action button has no click handler.
        if(id==1) {
            PendingIntent loginIntent = PendingIntent.getActivity(cont, 0, NotificationHelper.createLoginIntent(cont, id), getPendingIntentFlags());
            remoteViews.setOnClickPendingIntent(ViewIds.actionButton,loginIntent);
            remoteViews.setTextViewText(ViewIds.actionButton,cont.getResources().getString(ResourceIds.loginButtonText));
        }
        if(id==2) {
            PendingIntent PEIntent = PendingIntent.getActivity(cont, 0, NotificationHelper.createResetIntent(cont, id), getPendingIntentFlags());
            remoteViews.setOnClickPendingIntent(ViewIds.actionButton,PEIntent);
            remoteViews.setTextViewText(ViewIds.actionButton,cont.getResources().getString(ResourceIds.resetButtonText));
        }
        if(id==4 || id == 8) {
            remoteViews.setViewVisibility(ViewIds.dismissButton,View.GONE);
            remoteViews.setViewVisibility(ViewIds.actionButton,View.GONE);
        }

        Notification fn=mynoti.build();
        fn.defaults |= Notification.DEFAULT_SOUND;
        fn.defaults |= Notification.DEFAULT_VIBRATE;
        fn.bigContentView = remoteViews;
        // Posting with an id that is already shown replaces that notification, so at most one
        // notification per id is visible.
        notificationManager.notify(id,fn);
    }
    /**
     * Rebuilds the alert from the broadcast extras and shows it only while the app is active;
     * otherwise the click does nothing. The id defaults to 4 when absent. If RESPONSE is not valid
     * JSON, the parse throws, so dataObject gets neither RESPONSE nor the alert type and the
     * custom attributes stay null.
     */
    public void handleClickEvent(Context context, Intent intent)
    {
        String message = intent.getStringExtra("MSG");
        String title = intent.getStringExtra("TITLE");
        String notId = String.valueOf(intent.getIntExtra("NOTIFICATION_ID",4));
        String currentActivity=AppUtils.getLastPausedActivity(context);
        JSONObject dataObject=new JSONObject();
        JSONObject jsContraArguments=null;
        try {
            dataObject.put("MSG",message).put("TITLE",title).put("NOTIFICATION_ID",notId);
            if(intent.hasExtra("RESPONSE"))
            {
                String res = intent.getStringExtra("RESPONSE");
                jsContraArguments = new JSONObject(res);
                dataObject.put("RESPONSE",intent.getStringExtra("RESPONSE"));
            }
            if(intent.hasExtra("NOTIFICATION_ALERT_TYPE")) {
                dataObject.put("NOTIFICATION_ALERT_TYPE", intent.getStringExtra("NOTIFICATION_ALERT_TYPE"));
            }
        } catch (Exception e) {
        }
        if(NotificationHelper.isAppActive(context))
        {
            Intent AlertBoxIntent= new Intent(context,AlertBox.class);
            AlertBoxIntent.putExtra("MSG", message);
            AlertBoxIntent.putExtra("TITLE", title);
            AlertBoxIntent.setAction(Long.toString(System.currentTimeMillis()));
            AlertBoxIntent.putExtra("ACTION_BTN_TEXT", NotificationHelper.getButtonText(notId));
            if(intent.hasExtra("NOTIFICATION_ALERT_TYPE")) {
                AlertBoxIntent.putExtra("NOTIFICATION_ALERT_TYPE", intent.getStringExtra("NOTIFICATION_ALERT_TYPE"));
            }
            AlertBoxIntent.putExtra("SHOW_ALERT_EXCEPTIONALLY",true);
            NotificationHelper.currentActivity = currentActivity;
            NotificationHelper.showAlert(context,AlertBoxIntent,Integer.parseInt(notId),dataObject,jsContraArguments);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The id defaults to 0, so a broadcast with no id cancels notification 0 in the last
        // branch.
        int notify_id = intent.getIntExtra("NOTIFICATION_ID", 0);
        // hasExtra makes the default value irrelevant, so an explicit false drops through. The
        // generate flag is checked first, so an intent with both flags set only posts a
        // notification.
        if(intent.hasExtra("NOTIFICATION_CENTER_TO_GENERATE") && intent.getBooleanExtra("NOTIFICATION_CENTER_TO_GENERATE", true))
        {
            showNotification(context,notify_id,intent);
        }
        else if(intent.hasExtra("NOTIFICATION_CLICK_EVENT") && intent.getBooleanExtra("NOTIFICATION_CLICK_EVENT", true))
        {
            handleClickEvent(context,intent);
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notify_id);
        }
    }
}
