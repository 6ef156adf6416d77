/*
 * Fetches app-update alert details from the analytics server, reports what the user did with the
 * alert, and opens a store page for the download. GetAlertInfoThread posts either the parsed
 * AppUpdateAlertData or the exception it hit as Message.obj to its handler field, and
 * AppUpdateAlertHandler decides what to do with it. The record methods write the last-shown date
 * and the cancelled flag into preferences that the handler reads on the next fetch, then start a
 * SendUpdateAlertStatsThread to post one event. Both threads POST the device info JSON as the
 * body, with the API key and device identifier as URL parameters.
 */
package com.zoho.zanalytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppUpdateAlert {

    static void openPlayStore(Context context)
    {
        String appPackageName = context.getPackageName();
        final String WEB_LINK = "https://play.google.com/store/apps/details?id=";
        final String MARKET_TAG = "com.android.vending";
        final String URL_MARKET_PREFIX = "market://details?id=";
        boolean marketFound = false;
        // Create Market intent with package name , so it can be used to find installed markets to handle it
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_MARKET_PREFIX + appPackageName));
        try
        {
            // Find all applications those are capable of handling market URL
            final PackageManager manager = context.getPackageManager();
            // Flags 0 returns every matching activity. An empty list leaves marketFound false,
            // which leads to the web fallback.
            List<ResolveInfo> otherApps = manager.queryIntentActivities(marketIntent, 0);
            for(final ResolveInfo app : otherApps)
            {
                // Check for google play to open the app with specific application package name
                if (app.activityInfo.applicationInfo.packageName.equals(MARKET_TAG))
                {
                    // Extract information from resolve info to create component name
                    final ActivityInfo otherAppActivity = app.activityInfo;
                    final ComponentName componentName = new ComponentName(
                            otherAppActivity.applicationInfo.packageName,
                            otherAppActivity.name);
                    // Launch the Play Store activity directly, in a new task
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    marketIntent.setComponent(componentName);
                    context.startActivity(marketIntent);
                    // Set only after startActivity returns, so a launch that throws still falls
                    // through to the web link in finally.
                    marketFound = true;
                    break;
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        finally {
            if(!marketFound) {
                // The web URL reaches the same listing through a browser when the Play Store is
                // not installed.
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(WEB_LINK + appPackageName)));
            }
        }

    }

    /**
     * Clearing the last-show date turns off the handler's reminder check for later fetches,
     * because that check only runs when the stored date is non-empty.
     */
    public static void recordDownloadClick(String updateID){

        PrefWrapper.putString(Singleton.instance.getContext(),"appupdate_popup_last_show_date","","JProxyHandsetId");

        // Stats are posted only when analytics is enabled. The preference write above happens
        // either way.
        if (Singleton.instance != null && ZAnalytics.isEnabled())
        {
            new SendUpdateAlertStatsThread(updateID,"download").start();
        }

    }

    public static void recordRemindLaterClick(String updateID){

        // Stores today as dd/MM/yyyy in Locale.US. The handler parses it back with the same
        // pattern to count the days since the reminder was set.
        SimpleDateFormat sdfr = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String currentDate = sdfr.format(new Date());

        PrefWrapper.putString(Singleton.instance.getContext(),"appupdate_popup_last_show_date",currentDate,"JProxyHandsetId");

        if (Singleton.instance != null && ZAnalytics.isEnabled())
        {
            new SendUpdateAlertStatsThread(updateID,"later").start();
        }
    }

    public static void recordIgnoreClick(String updateID){

        PrefWrapper.putString(Singleton.instance.getContext(),"appupdate_popup_last_show_date","","JProxyHandsetId");
        // Sets the flag the handler checks before showing an alert. The handler resets it when the
        // stored engine token no longer matches the current one.
        PrefWrapper.putBoolean(true,"is_appupdate_cancelled");

        if (Singleton.instance != null && ZAnalytics.isEnabled())
        {
            new SendUpdateAlertStatsThread(updateID,"ignore").start();
        }
    }

    /**
     * Called by the handler right after the dialog is shown. Unlike the click methods, it writes
     * no preferences.
     */
    public static void recordImpression(String updateID){

        if (Singleton.instance != null && ZAnalytics.isEnabled())
        {
            new SendUpdateAlertStatsThread(updateID,"impression").start();
        }
    }

    /**
     * Runs the update-info request off the main thread and hands the result to handler, which
     * processes it on its own looper thread. A response that reports no update posts nothing, so
     * in that case the handler gets no message at all.
     */
    static class GetAlertInfoThread extends Thread
    {
        /**
         * Must be assigned before start(), because both the success path and the exception path
         * send to it.
         */
        Handler handler;

        @Override
        public void run() {

            try
            {
                // The URL is built from the engine token, the same value the handler compares with
                // the stored appupdate_version.
                String endpoint = ApiBuilder.getUpdateInfoUrl(Utils.getEngineToken());

                HashMap<String, String> URL_PARAMS = new HashMap<>();
                URL_PARAMS.put("zak", Singleton.instance.getApiKey());
                URL_PARAMS.put("uuid", Utils.getDeviceIdentifier());

                JSONObject info = BasicInfo.getDeviceInfo();

                JSONRequest data = new JSONRequest(info.toString());

                String response = Singleton.instance.networkStack.sendRequest(endpoint, "POST", data, URL_PARAMS, Singleton.instance.userAgent);

                Log.d("response",response);

                JSONObject jObject = null;
                JSONObject resultObject = null;

                jObject = new JSONObject(response);

                // result is read as a string and parsed again. This works whether the server sends
                // it as nested JSON text or as an object.
                resultObject = new JSONObject(jObject.getString("result"));

                // A missing hasupdate throws into the catch, which reports the exception to the
                // handler. A false value posts nothing.
                if(resultObject.getBoolean("hasupdate")){

                    AppUpdateAlertData appUpdateAlertData = new AppUpdateAlertData();

                    appUpdateAlertData.updateId = resultObject.getString("updateid");
                    appUpdateAlertData.currentVersion = resultObject.getString("CurrentVersion");

                    // Fields read with getString or getJSONObject are required and throw into the
                    // catch when absent. Fields read with optString default to an empty string.
                    JSONObject updateInfoObject = resultObject.getJSONObject("updatedetails");
                    appUpdateAlertData.metadata = updateInfoObject.optString("metadata");

                    appUpdateAlertData.reminder = updateInfoObject.optString("reminder");
                    appUpdateAlertData.option = updateInfoObject.getString("option");
                    appUpdateAlertData.storeUrl = updateInfoObject.optString("storeurl");

                    // Without a supportedlanguages object, the feature text comes from
                    // updatedetails and the button labels fall back to fixed English strings.
                    JSONObject languageJson = resultObject.optJSONObject("supportedlanguages");
                    if(languageJson==null)
                    {
                        appUpdateAlertData.feature = updateInfoObject.optString("feature");
                        appUpdateAlertData.featureTitle = updateInfoObject.optString("featuretitle");
                        appUpdateAlertData.remindLaterText = "Remind me later";
                        appUpdateAlertData.updateNowText = "Update now";
                        appUpdateAlertData.neverAgainText = "Ignore";
                    }
                    else {

                        // The default entry fills the top-level fields. Every other key is stored
                        // under its language tag in languages, which the handler matches against
                        // Locale.getDefault().toString(). For example, a key fr_FR is used on a
                        // device whose default locale prints as fr_FR.
                        Iterator<String> iter = languageJson.keys();
                        while (iter.hasNext()){

                            String lang = iter.next();

                            if(lang.equalsIgnoreCase("default"))
                            {
                                JSONObject langJson = languageJson.getJSONObject(lang);

                                appUpdateAlertData.featureTitle = langJson.getString("title");
                                appUpdateAlertData.feature = langJson.getString("description");
                                appUpdateAlertData.remindLaterText = langJson.getString("remindmelater");
                                appUpdateAlertData.updateNowText = langJson.getString("updatenow");
                                appUpdateAlertData.neverAgainText = langJson.getString("ignore");
                            }
                            else
                            {
                                JSONObject langJson = languageJson.getJSONObject(lang);

                                HashMap<String,String> map = new HashMap<>();
                                map.put("featureTitle",langJson.getString("title"));
                                map.put("feature",langJson.getString("description"));
                                map.put("remindLaterText",langJson.getString("remindmelater"));
                                map.put("updateNowText",langJson.getString("updatenow"));
                                map.put("neverAgainText",langJson.getString("ignore"));

                                appUpdateAlertData.languages.put(lang,map);
                            }

                        }

                    }

                    // Sent only when an update exists. msg.what stays 0, so the handler tells
                    // outcomes apart by the type of obj.
                    android.os.Message msg = new android.os.Message();
                    msg.obj = appUpdateAlertData;
                    handler.sendMessage(msg);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The exception itself is the payload, and the handler maps it to
                // IMPRESSION_FAILED_EVENT with null data.
                android.os.Message msg = new Message();
                msg.obj=e;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Posts a report for one alert event. The eventType values passed by the record methods are
     * download, later, ignore and impression, and ApiBuilder puts the event type and updateId into
     * the URL.
     */
    static class SendUpdateAlertStatsThread extends Thread
    {
        String updateId , eventType;

        SendUpdateAlertStatsThread(String updateId , String eventType){

            this.updateId = updateId;
            this.eventType = eventType;

        }

        @Override
        public void run() {

            try
            {
                String endpoint = ApiBuilder.getUpdateStatsUrl(eventType,updateId);

                HashMap<String, String> URL_PARAMS = new HashMap<>();
                URL_PARAMS.put("zak", Singleton.instance.getApiKey());
                URL_PARAMS.put("uuid",Utils.getDeviceIdentifier());

                //prepare the body
                JSONObject info = BasicInfo.getDeviceInfo();

                JSONRequest data = new JSONRequest(info.toString());

                Singleton.instance.networkStack.sendRequest(endpoint,"POST",data,URL_PARAMS,Singleton.instance.userAgent);

            }
            catch (Exception e)
            {
                // Failures are only logged; the caller is not told.
                Utils.logDebug(e.getMessage());
            }
        }

    }

    /**
     * Receives each stage of the alert flow from AppUpdateAlertHandler. The data argument is null
     * only for IMPRESSION_FAILED_EVENT.
     */
    public interface AlertInfoCallBack{

        void onAlertEvent(AppUpdateAlertEvents type , AppUpdateAlertData appUpdateAlertData);

    }

    public interface VersionInfoCallBack{

        void onVersionInfo(AppUpdateAlertData appUpdateAlertData);
        void onNoVersion();
    }

}
