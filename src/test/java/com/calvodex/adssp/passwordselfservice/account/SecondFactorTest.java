/*
 * Drives resets whose second factor needs a browser page, a hardware token over NFC, a mobile
 * approval or a fingerprint, plus the one-auth requests that Home lists, all against a local
 * SelfServiceServer. Pages are played by fetching the server's URLs with HttpURLConnection and
 * handing the resulting URL to the app's WebViewClient. NFC, biometrics and the looper are driven
 * through Robolectric shadows. Several tests edit the server's live data, such as the
 * oneAuthRequests list or a user's device, and one test records each outgoing request through a
 * replaced ProxySelector, which it restores in a finally block.
 */
package com.calvodex.adssp.passwordselfservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.oneauth.BiometricPromptAuthenticator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.SecondFactorArea;

/** A reset through Duo, SAML, a YubiKey OTP and a mobile approval, against the stand-in (build 6600). */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest extends StandInTest {
    private JSONObject verify(String user, Class<?> screen) throws Exception {
        // Home, then Reset Password, then the user name; the user's data on the server decides
        // which screen opens.
        host.launch().act("wait 1500").act("tap Reset Password").act("wait 1500").act("type usernameField " + user).act("tap Next").act("wait 1500");
        assertEquals(screen, host.top().getClass());
        // The screen's RESPONSE extra carries the server's reply as JSON, which later steps read.
        return new JSONObject(host.top().getIntent().getStringExtra("RESPONSE"));
    }

    private String alert() {
        return ((TextView) host.find("alertMessage")).getText().toString().trim();
    }

    private void newPassword(String user, String password) throws Exception {
        assertEquals(ResetPasswordActivity.class, host.top().getClass());
        host.act("type newPassword " + password).act("type confirmPassword " + password).act("tap submitButton").act("wait 1500");
        assertEquals("Your password has been reset.", alert());
        // The password the server stores confirms that the reset went through.
        assertEquals(password, server.user(user, "EXAMPLE").getString("password"));
    }

    // What a browser does: GET (body null) or POST a form; the page, or the Location it redirects to.
    private static String browse(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 hands back its Location for the test to pass on.
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            // setDoOutput turns the request into a POST with the form as its body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For any other status of 400 or above, getInputStream throws an IOException.
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location")
                : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String enc(String text) {
        // Form-encodes text as UTF-8, so characters such as ':' and '|' survive as values.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    // The page's navigation, as the WebView hands it to the app's WebViewClient.
    private void navigate(String viewId, String url) throws Exception {
        WebView web = (WebView) host.find(viewId);
        // A true return means the app's client handled the navigation instead of the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        host.act("wait 1500");
    }

    @Test
    public void duoApprovalResetsThePassword() throws Exception {
        JSONObject reply = verify("sf.duo", DuoActivity.class);
        String page = shadowOf((WebView) host.find("webview_duo")).getLastLoadDataWithBaseURL().data;
        // The frame page is loaded as data, and it must reference the script and the API host
        // named in the reply.
        assertTrue(page.contains("src=\"Duo-Web-v2.min.js\"") && page.contains("data-host=\"" + reply.getString("API_HOST_NAME") + "\""));
        // The stand-in script opens Duo's frame with the TX part; the user approves there.
        String[] sig = reply.getString("SIG_REQUEST").split(":");
        // The signed request has two colon-separated parts; the first is posted to the frame
        // endpoint, whose page holds an AUTH| value that runs up to the next quote.
        Matcher auth = Pattern.compile("AUTH\\|[^']+").matcher(browse("http://" + reply.getString("API_HOST_NAME") + "/frame/web/v1/auth", "tx=" + enc(sig[0])));
        assertTrue(auth.find());
        // The response joins the AUTH value and the request's second part with ':', inside the
        // result URL the page would navigate to.
        navigate("webview_duo", "napp://result?sig_response=" + enc(auth.group() + ":" + sig[1]));
        newPassword("sf.duo", "Duo#2025new");
    }

    @Test
    public void samlSignInResetsThePassword() throws Exception {
        verify("sf.saml", SAMLAuthActivity.class);
        // The sign-in page URL the app loaded; a GET shows its password field, and a POST with the
        // right credentials redirects back.
        String idp = shadowOf((WebView) host.find("saml_web_view")).getLastLoadedUrl();
        assertTrue(browse(idp, null).contains("name='password'"));
        String back = browse(idp, "username=sf.saml&password=idp-Pass1");
        // The redirect target is the app's result URL, which is passed to the WebViewClient next.
        assertTrue(back, back.startsWith("napp::/result?sec_response="));
        navigate("saml_web_view", back);
        newPassword("sf.saml", "Saml#2025new");
    }

    private void touchYubikey(String otp) throws Exception {
        // Scanning opens the reader activity, which must be on top before the tag is delivered.
        host.act("tap yubikeyScanButton");
        assertEquals("com.calvodex.adssp.passwordselfservice.common.YubikeyReader", host.top().getClass().getName());
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://my.yubico.com/yk/#" + otp));
        Bundle extras = new Bundle();
        extras.putParcelable("ndefmsg", message);
        extras.putInt("ndefmaxlength", 64);
        extras.putInt("ndefcardstate", 1);
        extras.putInt("ndeftype", 4);
        // The tag is built through Tag's hidden createMockTag by reflection, with the message and
        // its properties in the extras bundle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {6}), ClassParameter.from(Bundle[].class, new Bundle[] {extras}), ClassParameter.from(long.class, 0L));
        // The NFC service fills the reader's foreground-dispatch intent with the tag.
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        // The reader's foreground-dispatch PendingIntent is read from the shadow adapter and sent
        // with the tag attached.
        shadowOf(NfcAdapter.getDefaultAdapter(host.top())).getIntent().send(host.top(), 0, discovered);
        host.act("wait 100");
        assertEquals("YubiKey read successfully.", ((TextView) host.find("popupText")).getText().toString());
        // The reader closes 2 s after the read (the looper's clock moves only when told).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.act("wait 100");
    }

    // A phone with NFC (Robolectric's adapter stands in for the controller).
    private static void nfcPhone() {
        // All three settings are needed: NFC hardware present, the NFC feature declared, and the
        // default adapter enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void yubikeyOtpByNfcResetsThePasswordAfterAWrongOtp() throws Exception {
        nfcPhone();
        verify("sf.yubi", YubikeyActivity.class);
        // The token record on the server; its publicId starts the OTP typed below.
        JSONObject key = server.user("sf.yubi", "EXAMPLE").getJSONObject("yubikey");
        // A well-formed OTP that the key did not make: the server refuses it, the app shows its error.
        host.act("type yubikeyCodeField " + key.getString("publicId") + "cccccccccccccccccccccccccccccccc").act("tap submitButton").act("wait 1500");
        assertEquals("The code is incorrect or has expired. Try again.", alert());
        host.act("tap OK").act("wait 500");
        // A valid OTP generated from the token record, which the read must copy into the field.
        String otp = SecondFactorArea.yubikeyOtp(key);
        touchYubikey(otp);
        assertEquals(otp, ((TextView) host.find("yubikeyCodeField")).getText().toString());
        host.act("tap submitButton").act("wait 1500");
        newPassword("sf.yubi", "Yubi#2025new");
    }

    @Test
    public void yubikeyReaderWithNfcOffSaysSoAndCloses() throws Exception {
        nfcPhone();
        verify("sf.yubi", YubikeyActivity.class);
        // NFC is switched off only after the screen has opened, so the check fails on the scan
        // tap.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        host.act("tap yubikeyScanButton");
        assertEquals("NFC is turned off. Turn it on in Settings to read your YubiKey.", ShadowToast.getTextOfLatestToast());
        // The reader closes at once, leaving the token screen on top.
        assertEquals(YubikeyActivity.class, host.top().getClass());
    }

    @Test
    public void mobileApprovalResetsThePassword() throws Exception {
        verify("sf.push", OneAuthActivity.class);
        // Reaching the screen sent a push to the user's device, which is first in the delivery
        // log.
        assertTrue(server.delivered().get(0).startsWith("push to device 5f1e9c2a7b3d4e60"));
        // primaryButton approves the request from this screen.
        host.act("tap primaryButton").act("wait 1500");
        newPassword("sf.push", "Push#2025new");
        // The answered request leaves the list that Home shows.
        assertEquals(0, server.data().getJSONArray("oneAuthRequests").length());
    }

    @Test
    public void deniedMobileRequestShowsTheErrorAndGoesHome() throws Exception {
        verify("sf.push", OneAuthActivity.class);
        // secondaryButton denies the request, and Yes confirms it.
        host.act("tap secondaryButton").act("tap Yes").act("wait 1500");
        assertEquals("The request was denied on your mobile device.", alert());
        host.act("tap OK").act("wait 1000");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void homeFooterRowOpensAPendingRequestAndSendsTheApproval() throws Exception {
        host.launch().act("wait 1500");
        // The push request is added to the server's list after Home has loaded, so tapping the
        // footer row has to fetch it.
        server.data().getJSONArray("oneAuthRequests").put(new JSONObject().put("DEVICE", "5f1e9c2a7b3d4e60")
                .put("REQUEST_ID", "3f2a9c1e-77b0-4d1a-9e55-0c6f1d2b8a40").put("MODE_NAME", "PUSH_NOTIFICATION_AUTH"));
        host.act("tap oneAuthLayout").act("wait 1500");
        assertEquals(OneAuthActivity.class, host.top().getClass());
        host.act("tap primaryButton").act("wait 1500");
        assertEquals("Your response has been sent.", alert());
        host.act("tap OK").act("wait 1000");
        assertEquals(HomeActivity.class, host.top().getClass());
        // Approving removes the request from the server's list.
        assertEquals(0, server.data().getJSONArray("oneAuthRequests").length());
    }

    @Test
    public void homeCountsItsDeviceRequestsAndAQrRequestIsDenied() throws Exception {
        host.launch().act("wait 1500");
        // Two requests for one device and one for another device; the expected count of 2 means
        // only this device's two are shown.
        for (String[] request : new String[][] {{"5f1e9c2a7b3d4e60", "QR_CODE_AUTH"}, {"5f1e9c2a7b3d4e60", "PUSH_NOTIFICATION_AUTH"}, {"0a1b2c3d4e5f6071", "QR_CODE_AUTH"}}) {
            server.data().getJSONArray("oneAuthRequests").put(new JSONObject().put("DEVICE", request[0]).put("REQUEST_ID", request[0] + request[1])
                    .put("MODE_NAME", request[1]).put("CODE", "481516"));
        }
        host.act("tap oneAuthLayout").act("wait 1500");
        assertEquals("You have 2 pending request(s).", ((TextView) host.find("oneAuthText")).getText().toString());
        // Denying answers the first of this device's requests, the QR one, so the push request is
        // left first in the list.
        host.act("tap secondaryButton").act("tap Yes").act("wait 1500");
        assertEquals("Your response has been sent.", alert());
        assertEquals("PUSH_NOTIFICATION_AUTH", server.data().getJSONArray("oneAuthRequests").getJSONObject(0).getString("MODE_NAME"));
    }

    @Test
    public void qrRequestIsApprovedByScanningTheCodeOfItsQr() throws Exception {
        host.launch().act("wait 1500");
        // A QR request whose CODE is the text its QR code holds.
        server.data().getJSONArray("oneAuthRequests").put(new JSONObject().put("DEVICE", "5f1e9c2a7b3d4e60")
                .put("REQUEST_ID", "7c1d2e3f-0002").put("MODE_NAME", "QR_CODE_AUTH").put("CODE", "QA-51822"));
        host.act("tap oneAuthLayout").act("wait 1500").act("tap primaryButton").act("allow").act("tap Skip the video and scan now");
        // The scanned text has to match CODE for the approval to be sent.
        host.act("camera QA-51822").act("wait 1500");
        assertEquals("Your response has been sent.", alert());
        assertEquals(0, server.data().getJSONArray("oneAuthRequests").length());
    }

    @Test
    public void fingerprintAfterACancelledPromptResetsThePassword() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        verify("sf.finger", OneAuthActivity.class);
        // With biometrics available, approving opens the prompt activity.
        host.act("tap primaryButton").act("wait 500");
        assertEquals(BiometricPromptAuthenticator.class, host.top().getClass());
        // The user dismisses the prompt: it closes, nothing is sent, the request stays open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        host.act("wait 1000");
        assertEquals(OneAuthActivity.class, host.top().getClass());
        host.act("tap primaryButton").act("wait 500");
        // The second prompt succeeds, and the approval carries on to the new-password form.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.act("wait 1500");
        newPassword("sf.finger", "Finger#2025new");
    }

    @Test
    public void samlPageBackLinkLogsOutToHome() throws Exception {
        verify("sf.saml", SAMLAuthActivity.class);
        ShadowWebView web = shadowOf((WebView) host.find("saml_web_view"));
        // The page's back link calls the bridge object that the app registered as
        // WebviewJSInterface.
        assertTrue(browse(web.getLastLoadedUrl(), null).contains("WebviewJSInterface.webviewBack()"));
        // The page's call arrives on the WebView's JavaBridge thread, not the main thread.
        Thread bridge = new Thread(() -> ((JsBackInterface) web.getJavascriptInterface("WebviewJSInterface")).webviewBack());
        // join waits for the call to finish, so any work it posts is queued before the wait runs
        // it.
        bridge.start();
        bridge.join();
        host.act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void requestApprovedOnTheEnrolledPhoneReachesThePollingDevice() throws Exception {
        // The user's enrolled device becomes another phone, so this device can only poll for the
        // answer.
        server.user("sf.push", "EXAMPLE").put("device", "0a1b2c3d4e5f6071");
        JSONObject reply = verify("sf.push", OneAuthActivity.class);
        assertEquals("A push notification was sent to your enrolled device. Approve it there to continue.", ((TextView) host.find("subtitleText")).getText().toString());
        // The enrolled phone answers the request (as its Home does); this device learns it by polling.
        // An answer from another device is refused.
        String url = "http://127.0.0.1:" + ServerSettings.getServerSettingsJson().getString("PORT") + "/RestAPI/PasswordSelfServiceAPI?operation=passwordSelfService";
        // The answer form the enrolled phone posts; DEVICE_ID is appended for each attempt.
        String answer = "ONE_AUTH_RESULT=true&RESULT=success&REQUEST_ID=" + reply.getString("REQUEST_ID") + "&DEVICE_ID=";
        // An answer that names a device other than the enrolled one is refused.
        assertTrue(browse(url, answer + "5f1e9c2a7b3d4e60").contains("adssp.common.error.not_authorized"));
        browse(url, answer + "0a1b2c3d4e5f6071");
        // The wait gives this device's polling time to learn the answer.
        host.act("wait 4000");
        newPassword("sf.push", "Push#2025new");
    }

    // The one-auth screen of the oneauth package, opened directly on this request: not enrolled, as the
    // list names only the token of another phone.
    private static ActivityController<com.calvodex.adssp.passwordselfservice.oneauth.OneAuthActivity> oneAuthScreen(String mode, String requestId, boolean fromProduct) throws Exception {
        // UNIQUE_TOKEN_LIST names only another phone's token, so this device counts as not
        // enrolled.
        JSONObject request = new JSONObject().put("REQUEST_ID", requestId).put("UNIQUE_TOKEN_LIST", "token-of-another-phone");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.calvodex.adssp.passwordselfservice.oneauth.OneAuthActivity.class)
                .putExtra("MOBILE_ONE_AUTH_NAME", mode).putExtra("FROM_PRODUCT", fromProduct)
                .putExtra("RESPONSE", new JSONObject().put("MOBILE_ONE_AUTH", request).toString());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(com.calvodex.adssp.passwordselfservice.oneauth.OneAuthActivity.class, intent).setup();
    }

    @Test
    public void totpScreenClosedLeavesNoCodeRefreshScheduled() throws Exception {
        // Pausing, stopping and destroying the screen has to cancel its pending code refresh.
        oneAuthScreen("TOTP_AUTH", "3f2a9c1e-77b0-4d1a-9e55-0c6f1d2b8a40", true).pause().stop().destroy();
        // The next code was due 30 s on; a closed screen shows none.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 1000);
    }

    @Test
    public void resumedFingerprintScreenOnAnotherPhonePollsNoMoreOnceItSubmits() throws Exception {
        // Base URL of the running server, built from the saved port.
        String api = "http://127.0.0.1:" + ServerSettings.getServerSettingsJson().getString("PORT") + "/RestAPI/";
        // sf.push starts a reset on a phone that is not enrolled; the request waits for the enrolled one.
        String requestId = new JSONObject(browse(api + "accounts/selfservice?operation=doAction", "isFromLoginPage=true&DOMAIN_USER_NAME=sf.push&DEVICE_ID=0a1b2c3d4e5f6071")).getString("REQUEST_ID");
        // The app's requests, in the order they go out.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // The default selector is saved here and restored in finally, so later tests connect
        // normally.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // HttpURLConnection asks the default ProxySelector before connecting, so each
                // request's query is logged in order, and NO_PROXY keeps the connection direct;
                // the list is synchronized because requests may go out from other threads.
                sent.add(uri.getQuery());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // FROM_PRODUCT is false and this device is not enrolled, so the screen waits on the
            // server for the request's answer.
            ActivityController<?> screen = oneAuthScreen("FINGER_PRINT_AUTH", requestId, false);
            host.act("wait 1000");
            // The user leaves the screen and comes back while it polls.
            screen.pause().resume();
            host.act("wait 1000");
            // The enrolled phone approves the request directly on the server while the screen
            // keeps polling.
            browse(api + "PasswordSelfServiceAPI?operation=passwordSelfService", "ONE_AUTH_RESULT=true&RESULT=success&REQUEST_ID=" + requestId + "&DEVICE_ID=5f1e9c2a7b3d4e60");
            host.act("wait 6000");
            // The poll learns the answer and submits it once; nothing goes out after that.
            int submitted = sent.indexOf("operation=passwordSelfService&PRODUCT_NAME=ADSSP");
            // The submit must come after at least one earlier request and be the last one logged,
            // so no poll went on after it.
            assertTrue(sent.toString(), submitted > 0);
            assertEquals(sent.toString(), submitted + 1, sent.size());
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
