package com.zoho.zanalytics;

import android.app.Application;

import com.zoho.zanalytics.core.AnalyticsConfig;
import com.zoho.zanalytics.core.ConfigException;

import java.util.HashMap;

/**
 * The host's part, as an app would do it: start the SDK once with its configuration (the app id
 * the server knows and the server's address), then track events; screens and sessions are
 * followed by the SDK itself through the activity lifecycle, and crashes by its uncaught-exception
 * handler. The app itself does not use the SDK; this is the example the tests drive.
 */
public class SdkExample {
    public static void start(Application application, String appId, String serverUrl) throws ConfigException {
        EngineImpl.createInstance();
        Singleton.instance.start2(application, new AnalyticsConfig()
                .put("zanal_config_appid", appId)
                .put("zanal_config_server_url", serverUrl));
    }

    public static void trackEvent(String name, String group, HashMap<String, String> properties) {
        EventProcessor.addEvent(name, group, properties, false);
    }

    /** Sends the session's stats now (the three codes are the caller's). */
    public static Thread sendStats(int first, int second, int third) {
        Thread thread = new SendStatsThread(first, second, third);
        thread.start();
        return thread;
    }

    /**
     * Asks the server whether a newer version of the app is out; if so, the update alert shows over
     * the current screen (call on the main thread). The callback hears what happened to it.
     */
    public static void checkForUpdate(AppUpdateAlert.AlertInfoCallBack callback) {
        AppUpdateAlertHandler handler = new AppUpdateAlertHandler();
        handler.alertCallback = callback;
        AppUpdateAlert.GetAlertInfoThread check = new AppUpdateAlert.GetAlertInfoThread();
        check.handler = handler;
        check.start();
    }

    /** Opens the list of the maker's other apps (theme: a style resource, or -1 for the screen's own). */
    public static void showCrossPromotion(android.content.Context context, int theme) {
        context.startActivity(new android.content.Intent(context, ZennonixCrossPromotionActivity.class).putExtra("theme", theme)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Fetches the remote configuration and answers the value of one parameter for this device. */
    public static void fetchConfig(String key, ZRemoteConfig.ConfigFetchStatus status) {
        ConfigFetchSingleRunnable fetch = new ConfigFetchSingleRunnable();
        fetch.key = key;
        fetch.status = status;
        new Thread(fetch).start();
    }

    /**
     * Opens the feedback dialog over the current screen (call on the main thread): send feedback,
     * or report a bug on a screenshot of that screen. The status hears whether the ticket went out.
     */
    public static void showFeedback(SupportStatus status) {
        SentimentDialog.show("", status);
    }
}
