/*
 * Runs the SDK end to end under Robolectric against a local AnalyticsServer and checks what that
 * server recorded. A new server is started before each test and stopped after it. Before each
 * test, resetProcessState clears the SDK's static state by reflection, so every test begins as a
 * fresh process. Most tests call startSdk, which blocks until registration has produced a device
 * id, and then drive activities or SDK calls. Uploads that run in the background are awaited by
 * polling copies of the server's lists.
 */
package com.zoho.zanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.zoho.zanalytics.core.AnalyticsConfig;
import com.zoho.zanalytics.core.ConfigException;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.analytics.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private AnalyticsServer server;
    private String url;
    private Application app;
    /**
     * The default handler found before the test, put back afterwards so that the handler the crash
     * test installs does not carry over into the next test.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void startStandIn() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        resetProcessState();
        // The data file path is relative, so the tests must run from the project root;
        // example-app-id has to be listed under "apps" there, or the server answers every request
        // with 401.
        server = new AnalyticsServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/analytics/analytics.json")))));
        // Port 0 lets the system pick a free port, and start returns the port it bound; the
        // /api/v1 suffix matches the server's context path.
        url = "http://127.0.0.1:" + server.start(0) + "/api/v1";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStandIn() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        server.stop();
    }

    /**
     * Returns only once currentInfo has a locale, which these tests read as the device id the
     * server returned at registration, so later steps can rely on the device being registered.
     */
    private void startSdk() throws Exception {
        SdkExample.start(app, "example-app-id", url);
        await(() -> DInfoProcessor.currentInfo != null && DInfoProcessor.currentInfo.getLocale() != null);
    }

    @Test
    public void startRegistersTheDeviceOnceAndNeedsAnAppId() throws Exception {
        startSdk();
        String id = DInfoProcessor.currentInfo.getLocale();
        // The server keys devices by the id it returned, so this lookup checks that the id was
        // stored and that registration carried this handset's identifier.
        assertEquals(Utils.getDeviceIdentifier(), server.devices().get(id).getString("uuid"));
        assertEquals("android", server.devices().get(id).getJSONObject("deviceinfo").getString("os"));
        // a second start of the process finds the stored registration and does not register again
        resetProcessState();
        startSdk();
        assertEquals(id, DInfoProcessor.currentInfo.getLocale());
        // Two starts, but still one registration on the server.
        assertEquals(1, server.devices().size());

        resetProcessState();
        // The reset nulled Singleton.instance, so it is created again here to call start2 directly
        // with a config that has a server url but no app id; start2 must throw ConfigException.
        EngineImpl.createInstance();
        try {
            Singleton.instance.start2(app, new AnalyticsConfig().put("zanal_config_server_url", url));
            fail("started without an app id");
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void eventsAndScreenVisitsReachTheStandInWhenTheAppGoesToTheBackground() throws Exception {
        startSdk();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        HashMap<String, String> props = new HashMap<>();
        props.put("method", "password");
        SdkExample.trackEvent("login", "auth", props);
        // Pausing and stopping the only started activity puts the app in the background, the point
        // at which this test expects the queued event and screen visit to be uploaded.
        screen.pause().stop();
        // With await this allows about 10 seconds (200 checks, 50 ms apart).
        await(() -> server.events().size() == 1 && server.screens().size() == 1);
        JSONObject event = server.events().get(0);
        assertEquals("login", event.getString("event"));
        assertEquals("password", event.getJSONObject("customprop").getString("method"));
        assertEquals("android.app.Activity", event.getString("screenname"));
        JSONObject visit = server.screens().get(0);
        assertEquals("android.app.Activity", visit.getString("screenname"));
        assertTrue(visit.getLong("endtime") >= visit.getLong("starttime"));
        // The server tags each record with the device named in the request path or found from the
        // uuid header, so this ties the visit to the registered device.
        assertEquals(DInfoProcessor.currentInfo.getLocale(), visit.getString("device"));
    }

    @Test
    public void nothingIsRecordedWhileAnalyticsIsDisabled() throws Exception {
        SdkExample.start(app, "example-app-id", url);
        // Disabling goes straight into the config map, right after start and without waiting for
        // registration.
        Utils.configValues.put("zanal_config_enabled", "false");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        SdkExample.trackEvent("login", null, null);
        screen.pause().stop();
        // Checks the SDK's local queues, not the server: the sum is zero only if neither an event
        // nor a screen was queued.
        assertEquals(0, EventProcessor.getEvents().size() + ScreenProcessor.getScreens().size());
    }

    @Test
    public void statsUploadCarriesTheSession() throws Exception {
        startSdk();
        Robolectric.buildActivity(Activity.class).setup();
        // join waits for the upload to finish, so no polling is needed; the server stores whatever
        // follows "codes=" in the query, hence "1,2,3".
        SdkExample.sendStats(1, 2, 3).join();
        assertEquals("1,2,3", server.sessions().get(0).getString("codes"));
        assertEquals("android.app.Activity", server.sessions().get(0).getJSONObject("sessioninfo").getString("screenname"));
    }

    @Test
    public void remoteConfigValuesFollowTheirConditions() throws Exception {
        startSdk();
        assertEquals("30", fetch("sync_interval"));   // "Phones" condition
        // The finally block always restores Locale.US, so later tests do not inherit en-IN.
        Locale.setDefault(new Locale("en", "IN"));
        try {
            // Asked in upper case here and in lower case below, so both spellings are expected to
            // reach the same key.
            assertEquals("Namaste", fetch("WELCOME_TEXT")); // phone and country IN
            Locale.setDefault(Locale.US);
            assertEquals("Welcome", fetch("welcome_text")); // no condition matches: the default
            // An unknown key is expected to yield an empty string through onSuccess, not
            // onFailure.
            assertEquals("", fetch("unknown"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void aFailedFetchOfTheWholeConfigurationTellsTheRegisteredStatuses() throws Exception {
        startSdk();
        // Port 1 on the loopback address has no listener, so the fetch cannot connect.
        Utils.configValues.put("zanal_config_server_url", "http://127.0.0.1:1/api/v1"); // nothing answers there
        List<String> answers = new ArrayList<>();
        ZRemoteConfig.INSTANCE.fetchStatuses.put("sync_interval", new ZRemoteConfig.ConfigFetchStatus() {
            @Override public void onSuccess(String value) { answers.add(value); }
            @Override public void onFailure() { answers.add("failure"); }
        });
        try {
            // run is called on this thread, so the callback has fired before the assertion;
            // exactly one failure and no success are expected.
            new ConfigFetchAllRunnable().run();
            assertEquals("[failure]", answers.toString());
        } finally {
            // Cleared even when the assertion fails, so the callback does not outlive this test.
            ZRemoteConfig.INSTANCE.fetchStatuses.clear();
        }
    }

    @Test
    public void anUncaughtExceptionReachesTheStandInAndThePreviousHandler() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before startSdk, so that this is the handler that exists when the SDK starts.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        startSdk();
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
        crashing.start();
        crashing.join();
        await(() -> server.crashes().size() == 1);
        JSONObject crash = server.crashes().get(0);
        assertEquals("boom", crash.getString("issuename"));
        assertTrue(crash.getString("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(DInfoProcessor.currentInfo.getLocale(), crash.getString("device"));
        // The exception must be handed on exactly once.
        assertEquals(1, passedOn.size());
    }

    private String fetch(String key) throws Exception {
        // Capacity one: the answer can arrive on another thread, and poll blocks for it.
        ArrayBlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        SdkExample.fetchConfig(key, new ZRemoteConfig.ConfigFetchStatus() {
            @Override public void onSuccess(String value) { answer.add(value); }
            @Override public void onFailure() { answer.add("failure"); }
        });
        String value = answer.poll(10, TimeUnit.SECONDS);
        // Null means neither callback fired within 10 seconds.
        if (value == null) {
            fail("no answer for " + key);
        }
        return value;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the last sleep, so a condition that turned true during it still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The SDK keeps its state in statics, once per process; each test starts as a new process. */
    private static void resetProcessState() throws Exception {
        Singleton.instance = null;
        set(DInfoProcessor.class, "cachedRowId", -1);
        set(DInfoProcessor.class, "cachedJson", null);
        DInfoProcessor.currentInfo = null;
        DInfoProcessor.currentIndex = -1;
        set(DataManager.class, "dataManager", null);
        set(DataManager.class, "sqliteH", null);
        set(DataManager.class, "sqliteDB", null);
        set(Utils.class, "currentActivity", null);
        set(Utils.class, "startedActivities", 0);
        UInfoProcessor.users = new ArrayList<>();
        UInfoProcessor.currentUser = null;
        EventProcessor.clearEvents();
        ScreenProcessor.clearScreens();
        // This map is emptied in place instead of set through set(), which also works when the
        // field is final.
        Field open = ScreenProcessor.class.getDeclaredField("activityScreens");
        open.setAccessible(true);
        ((java.util.Map<?, ?>) open.get(null)).clear();
        SessionProcessor.resetSession();
        Utils.configValues.clear();
        Sync.enable();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target makes Field.set work on a static field, and int fields accept the boxed -1
        // and 0 passed in; setAccessible opens private fields.
        field.set(null, value);
    }
}
