/*
 * Drives the server-settings screen against a local SelfServiceServer and checks what gets saved.
 * It covers a ping that only reports reachability, the ping row that saves and opens Home,
 * settings from a scanned code or a link, field validation, and the signed one-auth check that
 * uses the token the server hands out. Each test starts a fresh server on a free port and stops it
 * afterwards. Typing the returned port into the form is what ties the app to that server.
 */
package com.calvodex.adssp.passwordselfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.passwordpolicy.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SelfServiceServer;

/** Server settings: the ping that saves them, its field errors, the settings link, and the signed requests that follow. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    private SelfServiceServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        // The server answers from the JSON data file and reports build 6600; port 0 lets the OS
        // choose a free port, which start returns.
        server = new SelfServiceServer(SelfServiceServer.dataFile("stubs/server/selfservice.json"), "6600");
        port = server.start(0);
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port, so no test depends on another test's server.
        server.stop();
    }

    private AppHost settingsScreen() throws Exception {
        // Skips the intro slides, then opens Server Settings from Home by its label.
        return new AppHost().launch().act("tap skipButton").act("tap Server Settings");
    }

    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void pingSavesTheSettingsAndHomeShowsTheServersButtons() throws Exception {
        AppHost host = settingsScreen().act("type server_name_edit 127.0.0.1").act("type port_edit " + port);
        // The ping button only checks reachability: the settings are still not marked OK
        // afterwards.
        host.act("tap ping_button").act("wait 2000");
        assertEquals("The server is reachable.", text(host, "status_text"));
        assertFalse(ServerSettings.isServerSettingsOk());

        // Tapping the ping row is what saves the settings and leads to Home; the longer wait lets
        // both the request and Home's load finish.
        host.act("tap ping_layout").act("wait 3000");
        assertTrue(host.top() instanceof HomeActivity);
        JSONObject saved = ServerSettings.getServerSettingsJson();
        assertEquals("127.0.0.1", saved.getString("SERVER_NAME"));
        assertEquals("" + port, saved.getString("PORT"));
        assertFalse(saved.getBoolean("HTTPS"));
        assertEquals("SUCCESS", AppUtils.getStringPref("SERVER_SETTINGS"));
        // Entry i of the server's HOME_VIEW_PROPERTIES fills button slot i; it disables help.
        List<String> shown = new ArrayList<>();
        // Home has slots homeButton1 to homeButton7 and only visible ones are collected, so an
        // expected list of six means one slot stays hidden.
        for (int i = 1; i <= 7; i++) {
            if (host.find("homeButton" + i).isShown()) shown.add(text(host, "homeButton" + i));
        }
        assertEquals(List.of("Reset Password", "Unlock Account", "Change Password", "Server Settings", "Login", "Feedback"), shown);
        assertFalse(host.find("helpLayout").isShown());
        // Login, a button the server supplies, opens the authentication package's login screen.
        assertTrue(host.act("tap Login").top().getClass().getName().endsWith(".authentication.LoginActivity"));
    }

    @Test
    @Config(qualifiers = "en")
    public void deviceLanguageWithoutACountryStillGetsTheServersHome() throws Exception {
        // With a language-only locale the same save must still succeed and show the server's Home
        // without the help row.
        AppHost host = settingsScreen().act("type server_name_edit 127.0.0.1").act("type port_edit " + port);
        host.act("tap ping_layout").act("wait 3000");
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals("SUCCESS", AppUtils.getStringPref("SERVER_SETTINGS"));
        assertFalse(host.find("helpLayout").isShown());
    }

    @Test
    public void scannedQrCodeOfTheSettingsFillsAndSavesThem() throws Exception {
        // The actions answer the scanner's permission prompt and skip its video before the scanned
        // text is fed in.
        AppHost host = settingsScreen().act("tap scan_qr_layout").act("allow").act("tap Skip the video and scan now");
        // The scanned content is a settings link in the app's own scheme, carrying host, port and
        // plain http.
        host.act("camera adsspsettings://settings?serverName=127.0.0.1&serverPort=" + port + "&serverProtocol=http").act("wait 3000");
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals("127.0.0.1", ServerSettings.getServerSettingsJson().getString("SERVER_NAME"));
        assertEquals("" + port, ServerSettings.getServerSettingsJson().getString("PORT"));
    }

    @Test
    public void scannedSettingsCodeWithAKeyWithoutValueIsRefusedWithTheAppsMessage() throws Exception {
        AppHost host = settingsScreen().act("tap scan_qr_layout").act("allow").act("tap Skip the video and scan now");
        // serverName has no '=' and so no value; the app must refuse the whole code and save
        // nothing.
        host.act("camera adsspsettings://settings?serverName&serverPort=" + port + "&serverProtocol=http").act("wait 1000");
        assertEquals("The QR code could not be read. Try again.", text(host, "alertMessage"));
        assertFalse(ServerSettings.isServerSettingsOk());
    }

    // The ping row shows only once both fields are filled; Enter in the port field pings at any time.
    private static AppHost enterInPort(AppHost host) throws Exception {
        // Focus goes to the port field first so the key event reaches it; only ACTION_DOWN is
        // sent, and the short wait lets the resulting work run.
        host.find("port_edit").requestFocus();
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return host.act("wait 10");
    }

    @Test
    public void emptyHostOrPortIsRefusedWithTheAppsMessage() throws Exception {
        // Only the port is filled, so the server-name check fails first.
        AppHost host = enterInPort(settingsScreen().act("type port_edit " + port));
        assertEquals("Enter the server name.", text(host, "alertMessage"));
        // closeButton dismisses the alert; 'type port_edit' with no text leaves the port empty, so
        // now only the port check fails.
        host = enterInPort(host.act("tap closeButton").act("type server_name_edit 127.0.0.1").act("type port_edit"));
        assertEquals("Enter the port number.", text(host, "alertMessage"));
        assertFalse(ServerSettings.isServerSettingsOk());
    }

    @Test
    public void settingsLinkOpensThroughHomeAndSavesOnPing() throws Exception {
        AppHost host = new AppHost().launch().act("tap skipButton");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("adsspsettings://settings?serverName=127.0.0.1&serverPort=" + port + "&serverProtocol=http"));
        // Resolving the VIEW intent finds the activity the manifest registers for the settings
        // scheme, which is then started by explicit class.
        ResolveInfo target = host.top().getPackageManager().resolveActivity(link, 0);
        host.start(link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).act("wait 3000");
        // Home is expected to forward the link to ServerSettingsActivity with settingRemotely set,
        // and that screen saves without further taps.
        assertTrue(host.intents.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".ServerSettingsActivity") && i.getBooleanExtra("settingRemotely", false)));
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals("127.0.0.1", ServerSettings.getServerSettingsJson().getString("SERVER_NAME"));
        assertEquals("" + port, ServerSettings.getServerSettingsJson().getString("PORT"));
    }

    @Test
    public void signedRequestsPassWithTheServersTokenAndAWrongSignatureIsRefused() throws Exception {
        // Working settings are saved first so that a new launch talks to this server.
        settingsScreen().act("type server_name_edit 127.0.0.1").act("type port_edit " + port).act("tap ping_layout").act("wait 3000");
        // The next start's homeProps gives the device its token; the one-auth check is signed with it.
        AppHost host = new AppHost().launch().act("wait 2000");
        assertFalse(AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN").isEmpty());
        host.act("tap oneAuthLayout").act("wait 2000");
        assertEquals("There are no pending authentication requests.", ShadowToast.getTextOfLatestToast());
        // Overwriting the stored token makes the signature of the next request wrong.
        AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", "not-the-servers-token");
        host.act("tap oneAuthLayout").act("wait 2000");
        // The server's error key is shown unchanged as the alert text.
        assertEquals("adssp.common.error.not_authorized", text(host, "alertMessage"));
    }
}
