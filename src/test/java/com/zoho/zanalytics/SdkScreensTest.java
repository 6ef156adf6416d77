/*
 * Drives the analytics SDK's update alert, cross-promotion list, feedback screens and shake
 * detector through SdkExample, against an AnalyticsServer on a local port that records
 * impressions, clicks and tickets. startSdk first clears the SDK's static state by reflection,
 * starts the SDK and waits for device info, then gives the device a network and an accelerometer.
 * Much of the SDK works on background threads, so assertions poll with await, idling the main
 * looper between checks for up to about ten seconds.
 */
package com.zoho.zanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.analytics.AnalyticsServer;

/** The SDK's screens and dialogs, started as SdkExample shows, against the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
    /**
     * Serves the analytics.json data and records what the SDK sends. It is stopped after each
     * test.
     */
    private AnalyticsServer server;
    private Application app;
    /**
     * Events handed to the update-alert callback, in arrival order.
     */
    private final List<AppUpdateAlertEvents> alertEvents = new ArrayList<>();
    /**
     * Outcomes reported to the feedback SupportStatus, one word per callback.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        // Static singletons and caches outlive a test in the same JVM, so they are reset before
        // starting. Otherwise a test would inherit the previous test's instance, database and
        // device info.
        Singleton.instance = null;
        set(DInfoProcessor.class, "cachedRowId", -1);
        set(DInfoProcessor.class, "cachedJson", null);
        DInfoProcessor.currentInfo = null;
        set(DataManager.class, "dataManager", null);
        set(DataManager.class, "sqliteH", null);
        set(DataManager.class, "sqliteDB", null);
        Utils.configValues.clear();
        // Reads the data file relative to the working directory. start(0) takes a free port, which
        // goes into the server URL.
        server = new AnalyticsServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/analytics/analytics.json")))));
        app = RuntimeEnvironment.getApplication();
        SdkExample.start(app, "example-app-id", "http://127.0.0.1:" + server.start(0) + "/api/v1");
        // Device info is gathered on another thread, so tests go on only once it and its locale
        // exist.
        await(() -> DInfoProcessor.currentInfo != null && DInfoProcessor.currentInfo.getLocale() != null);
        // online, with an accelerometer
        android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
        // Default capabilities on the active network make the device look online.
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // Adds an accelerometer so the shake detector has a sensor to listen to.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Builds a plain activity with an AppCompat theme set before setup, so the SDK's dialogs can
     * show over it. The activity is returned created, started and resumed.
     */
    private Activity screen() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    @Test
    public void pendingUpdateShowsTheAlertAndRemindLaterHidesItForTheReminderDays() throws Exception {
        screen();
        SdkExample.checkForUpdate((type, data) -> alertEvents.add(type));
        // The update check runs on a thread and then shows the alert, so the test waits until a
        // dialog is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Version 2.0 is out", ((TextView) alert.findViewById(R.id.zanalytics_update_title)).getText().toString());
        assertEquals("Faster sign-in and fixes", ((TextView) alert.findViewById(R.id.zanalytics_update_description)).getText().toString());
        assertEquals("2.0", ((TextView) alert.findViewById(R.id.zanalytics_update_version)).getText().toString());
        // Remind later closes the alert. The server must then hold two events for upd1, the
        // impression and the later choice.
        assertTrue(alert.findViewById(R.id.zanalytics_update_remind).performClick());
        assertFalse(alert.isShowing());
        await(() -> server.updateEvents().size() == 2);
        assertTrue(server.updateEvents().containsAll(List.of("upd1:impression", "upd1:later")));

        // asked again the same day: the remind-later days have not passed, so no alert
        ShadowDialog.reset();
        // A second check within the reminder period shows nothing and reports the failed criteria
        // as the third callback event.
        SdkExample.checkForUpdate((type, data) -> alertEvents.add(type));
        await(() -> alertEvents.size() == 3);
        assertEquals(List.of(AppUpdateAlertEvents.IMPRESSION_EVENT, AppUpdateAlertEvents.REMIND_ME_LATER_EVENT,
                AppUpdateAlertEvents.CRITERIA_FOR_IMPRESSION_FAILED_EVENT), alertEvents);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void crossPromotionListsThePhoneAppsWithIconsAndReportsATap() throws Exception {
        // Theme -1 keeps the activity's own theme. The started intent is taken from the
        // application and built into the activity here.
        SdkExample.showCrossPromotion(app, -1);
        android.content.Intent start = shadowOf(app).getNextStartedActivity();
        ZennonixCrossPromotionActivity promo = Robolectric.buildActivity(ZennonixCrossPromotionActivity.class, start).setup().get();
        androidx.recyclerview.widget.RecyclerView list = promo.findViewById(R.id.zanalytics_promo_list);
        // The list and the icons load separately, so the wait covers both the two rows and one
        // cached icon.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && promo.getCachedBitmap("com.example.mail") != null);
        // A RecyclerView makes view holders only after measure and layout, so both run before row
        // 0 is read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Example Notes", ((TextView) row.findViewById(R.id.zanalytics_promo_name)).getText().toString());
        assertEquals(android.view.View.GONE, promo.findViewById(R.id.zanalytics_promo_progress).getVisibility());

        // Tapping a row opens its Play Store page and reports the click, which the server records
        // by package name.
        assertTrue(row.performClick());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", shadowOf(promo).getNextStartedActivity().getDataString());
        await(() -> server.promoClicks().equals(List.of("com.example.notes")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bugReportSendsTheMarkedUpScreenshotAndTheMessage() throws Exception {
        // The secondary choice of the feedback dialog leads to a bug report on a screenshot of the
        // screen below.
        SentimentActivity report = openFeedbackDialogAndTap(R.id.secondary_action_text);
        assertTrue(report.findViewById(R.id.report_bug_icon).performClick());
        // Advances the main looper 700 ms, so the delayed screenshot steps finish and one
        // attachment is ready.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertEquals(1, report.attachments.size());
        // The loader dialog is static on ShakeForFeedbackEngine and must be closed once the
        // attachment is ready.
        assertFalse(ShakeForFeedbackEngine.loaderDialog.isShowing());

        ((TextView) report.findViewById(R.id.feedback_description)).setText("The sign-in button does nothing");
        assertTrue(report.findViewById(R.id.feedback_primary_icon).performClick());
        // The ticket is sent from a background thread. The wait ends once one ticket with one
        // attachment has arrived.
        await(() -> server.tickets().size() == 1 && server.tickets().get(0).optJSONArray("attachments").length() == 1);
        JSONObject ticket = server.tickets().get(0);
        JSONObject feedInfo = ticket.getJSONObject("feedinfo").getJSONObject("feedinfo");
        assertEquals("The sign-in button does nothing", feedInfo.getString("report"));
        assertEquals(0, feedInfo.getInt("type"));
        assertEquals(1, feedInfo.getInt("attachmentcount"));
        // the marked-up screenshot itself: its size and pixels
        byte[] png = java.util.Base64.getDecoder().decode(ticket.getJSONArray("attachments").getJSONObject(0).getString("png"));
        byte[] file = Files.readAllBytes(Paths.get(report.attachments.get(0).filePath));
        // Both images are decoded and compared by pixels rather than by bytes, since two PNG
        // encodings of the same image can differ.
        assertTrue(BitmapFactory.decodeByteArray(file, 0, file.length).sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
        // Success comes through the SupportStatus, and the report screen finishes after sending.
        await(() -> statuses.contains("success") && report.isFinishing());
    }

    @Test
    public void emptyFeedbackShakesTheMessageAndSendsNothing() throws Exception {
        // The primary choice opens plain feedback, with no screenshot.
        SentimentActivity feedback = openFeedbackDialogAndTap(R.id.primary_action_text);
        // nothing to attach: no system logs or diagnostic info rows
        assertFalse(feedback.findViewById(R.id.system_logs_checkbox).isShown() || feedback.findViewById(R.id.diagnostic_info_checkbox).isShown());
        assertTrue(feedback.findViewById(R.id.feedback_primary_icon).performClick());
        // Sending with an empty description animates that field instead of sending.
        assertTrue(feedback.findViewById(R.id.feedback_description).getAnimation() != null);
        // The pause gives any background send time to happen. The server must still hold no
        // ticket, and the screen must stay open.
        Thread.sleep(300);
        assertTrue(server.tickets().isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void threeShakesOpenTheFeedbackDialogOverTheScreen() throws Exception {
        screen();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Sends three shakes of 30 on the x axis through the shadow sensor manager. No dialog may
        // appear before the third.
        for (int shake = 0; shake < 3; shake++) {
            assertNull(ShadowDialog.getLatestDialog());
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30f, 0f, 0f}).build());
            Thread.sleep(600); // the detector counts shakes at least half a second apart on the wall clock
        }
        // Idles the main looper so a dialog posted by the detector gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The feedback dialog is recognised by its secondary action text.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.secondary_action_text) != null);
    }

    /** The example's feedback dialog over a screen, one of its two choices tapped: the feedback screen it opens. */
    private SentimentActivity openFeedbackDialogAndTap(int choice) throws Exception {
        Activity screen = screen();
        // The callbacks only record which outcome happened, for later assertions.
        SdkExample.showFeedback(new SupportStatus() {
            @Override public void onSuccess() { statuses.add("success"); }
            @Override public void onFailure() { statuses.add("failure"); }
            @Override public void onImagePickerOpened() { statuses.add("picker"); }
        });
        // The dialog is shown through the main looper, which is idled before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(choice).performClick());
        assertFalse(dialog.isShowing());
        // The tap starts SentimentActivity from the screen. The test builds it from that intent
        // and idles so its setup completes.
        SentimentActivity feedback = Robolectric.buildActivity(SentimentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return feedback;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper after
     * each sleep so work posted from background threads runs. A final check fails the test with
     * timed out.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Writes a static field by name, private or not. A null value clears it, and a primitive field
     * such as cachedRowId is given a boxed value that reflection unboxes.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
