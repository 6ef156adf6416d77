/*
 * Lets the user enter or scan a server host, port and protocol, checks that server, and on a
 * successful check saves the settings and opens HomeActivity. Edits to the fields update
 * serverName, serverPort, protocol and useHttps, which drive a live URL preview and whether the
 * action area shows. Two checks use the same isServerAlive URL. pingServer posts device details
 * through ServerPostTask, and its reply arrives in onResponse, which persists the settings;
 * startPing sends a plain Volley GET that only updates the status icon and message. setPingStatus
 * cancels any pending GET, stops the progress animation and chooses which status icon shows. A
 * scanned QR code, or a launch intent carrying a URL, is parsed in handleScanIntent, which fills
 * the form and posts a check at once with pingOnLoad set.
 */
package com.calvodex.adssp.passwordselfservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calvodex.adssp.passwordselfservice.common.components.custom.ScanCodeActivity;

import crypto.CryptoUtils;
import app.loginflow.FlowCodes;
import app.net.ActivityListener;
import app.network.CertificatePinner;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSettingsActivity extends Activity implements ResponseCallback, FlowCodes, ActivityListener {
    /**
     * Kept in step with protocol: each place that sets one sets the other, so buildBaseUrl and the
     * preview text agree.
     */
    boolean useHttps = false;
    ActivityListener alertCallback = this;
    /**
     * True only while a Volley GET check is in flight; startPing sets it, and the response and
     * error listeners and the Animatable's stop clear it. While it is true,
     * updateNextButtonVisibility leaves the pinging layout alone.
     */
    boolean pinging = false;
    RelativeLayout rootLayout = null;
    Activity activity = ServerSettingsActivity.this;
    ResponseCallback pingCallback = this;
    /**
     * Last known values of the form, trimmed. Listeners, handleScanIntent and the saved-settings
     * restore in onCreate update them, and pingServer, startPing and
     * ServerSettings.saveServerSettings read them.
     */
    String serverName = "", serverPort = "", protocol = "http";
    /**
     * Holds the most recent GET check so a later check, a cancel or setPingStatus can cancel it
     * before its listener fires.
     */
    StringRequest pingRequest;
    RelativeLayout scanQrLayout, pingLayout, howToSetupLayout;
    Context context = this;
    /**
     * Button setup for the detailed error dialog shown when a check started by a scan fails.
     * "ping" as the action and a Ping button lead to onYesClicked, which then starts the GET
     * check.
     */
    private JSONObject alertOptions;
    private String allowedCodesJson = "{\"allowedCodes\":[\n" +
            "\t{\"codeName\":\"QR CODE\"}\n" +
            "]}";
    private TextView httpLabel, httpsLabel;
    private RelativeLayout httpButton, httpsButton;
    private RelativeLayout nextButtonLayout, formLayout, pingingLayout, pingStatusLayout;
    /**
     * Recreated on every startPing by createProgressAnimation; setPingStatus stops it when it is
     * non-null.
     */
    private Animatable progressAnimation;
    /**
     * Static, and assigned in onCreate before setupListeners; the delayed scroll in
     * toggleReasonDetail reads it.
     */
    private static ScrollView scrollView;

    /**
     * Set by handleScanIntent just before it posts the check, so onResponse shows the retry dialog
     * instead of a plain alert and onYesClicked knows to start the GET check. A touch on the ping
     * area or the Yes button clears it.
     */
    public static boolean pingOnLoad = false;

    /**
     * Text for the error status line, written by the GET listeners before they call setPingStatus,
     * because the error entry of statusModifications has no message of its own.
     */
    private static String pingErrorMessage = "";
    /**
     * One JSON entry per status icon: the icon id, the text view to change, and an optional
     * message and a colour. Built in onStart and read by updateStatusIcons.
     */
    private JSONArray statusModifications;

    /**
     * Validates the fields in a fixed order and stops at the first failure with an alert or toast:
     * empty name, bad characters, empty port, then no network. It then posts the isServerAlive
     * request with device parameters through ServerPostTask, and the reply goes to onResponse via
     * pingCallback. Any exception is only logged, so no message reaches the user in that case.
     */
    private void pingServer(final String serverName, final String serverPort, final boolean isHttps) {
        try {
            // Stored trimmed because onResponse later saves these exact fields when the server
            // answers with success.
            this.serverName = serverName.trim();
            this.serverPort = serverPort.trim();

            if (AppUtils.isNullOrEmpty(this.serverName)) {
                CommonViewUtil.showAlert(context, getResources().getString(R.string.adssp_mobile_server_settings_epmty_fieldname));
                return;
            }
            // Checks the activity's own input rather than the name passed in, so it depends on the
            // name field matching this.serverName.
            if (ServerSettings.hasInvalidServerNameChar(activity)) {
                CommonViewUtil.showAlert(context, getResources().getString(R.string.adssp_mobile_server_settings_invalid_server_message));
                return;
            }
            if (AppUtils.isNullOrEmpty(this.serverPort)) {
                CommonViewUtil.showAlert(context, getResources().getString(R.string.adssp_mobile_server_settings_epmty_fieldport));
                return;
            }
            if (!CommonViewUtil.isNetworkAvailable(activity)) {
                CommonViewUtil.showToast(context, "adssp.mobile.server_settings.alert.no_internet");
                return;
            }
            final String url = AppUtils.buildBaseUrl(this.serverName, this.serverPort, isHttps) + "AuthenticationAPI?operation=isServerAlive&PRODUCT_NAME=ADSSP";
            final HashMap<String, String> params = new HashMap<String, String>();
            String uniqueDeviceId = AppUtils.getDeviceId(context);
            String uniqueToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");

            // A device that is not enrolled also sends its manufacturer, model and OS release,
            // with DEVICE_DETAILS set to "true" so the server can tell which form it got.
            if (!NotificationHelper.isDeviceEnrolled()) {
                params.put("DEVICE_DETAILS", "true");
                params.put("DEVICE_MODEL", Build.MANUFACTURER + "-" + Build.MODEL);
                params.put("OS_VERSION", "Android -" + Build.VERSION.RELEASE);
                params.put("PROVIDER_NAME", "ANDROID");
            } else
                params.put("DEVICE_DETAILS", "false");

            if (NotificationHelper.isFreshInstall()) {
                params.put("NEWLY_INSTALLED", "true");
            }
            // The same Date goes into the signature and into serverPostTask.setTimestamp, so the
            // timestamp sent with the request matches the one that was signed.
            Date currentCal = new Date();
            // On the newer request scheme, DEVICE_ID is sent Base64-encoded without line wraps.
            // The token is sent only when one is stored, and then as a Base64 signature built from
            // the shared timestamp, method, encoded device id, API path and stored token, not the
            // raw token.
            if (AppUtils.isBuildAbove6501()) {
                uniqueDeviceId = CryptoUtils.encodeToString(uniqueDeviceId.getBytes(), Base64.NO_WRAP);
                params.put("DEVICE_ID", uniqueDeviceId);
                if (!uniqueToken.isEmpty()) {
                    String signStr = AppUtils.signRequest(currentCal, "POST", uniqueDeviceId, "/RestAPI/" + "AuthenticationAPI", uniqueToken);
                    uniqueToken = CryptoUtils.encodeToString(signStr.getBytes(), Base64.NO_WRAP);
                    params.put("ONE_AUTH_UNIQUE_TOKEN", uniqueToken);
                }
            } else {
                params.put("ONE_AUTH_UNIQUE_TOKEN", AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
                params.put("DEVICE_ID", uniqueDeviceId);
                if (!NotificationHelper.isDeviceEnrolled())
                    params.put("ANDROID_ID", uniqueDeviceId);
            }

            // Cancels any GET check still in flight, so its listener cannot overwrite the status
            // after this POST starts.
            if (pingRequest != null) {
                pingRequest.cancel();
            }

            ServerPostTask serverPostTask;

            // Only a check started from a scan passes alertOptions, which lets onResponse show the
            // detailed dialog with Ping and Cancel buttons on error.
            if (pingOnLoad) {
                alertOptions = new JSONObject();
                alertOptions.put("YES_BTN_TXT", "   Ping");
                alertOptions.put("ALERT_ACTION", "ping");
                alertOptions.put("NO_BTN_TXT", "Cancel");
                alertOptions.put("YES_BTN_IMAGE_ID", R.drawable.ping_icon);
                serverPostTask = new ServerPostTask(params, activity, getResources().getString(R.string.adssp_mobile_server_settings_ping_loadmessage), pingCallback, false, true, alertOptions);
            } else {
                serverPostTask = new ServerPostTask(params, activity, getResources().getString(R.string.adssp_mobile_server_settings_ping_loadmessage), pingCallback, false, true);
            }
            serverPostTask.setTimestamp(currentCal);
            serverPostTask.execute(new String[]{url});
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Installs a single InputFilter, replacing any filters already set on the field, and returns
     * the same EditText for chaining. From the InputFilter contract, returning "" drops the whole
     * inserted text and returning null keeps it unchanged.
     */
    private EditText applyCharacterFilter(EditText etUsername) {
        // Rejects input that contains surrogate characters
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int charType = 0;
                // Reads character types in the inserted range of source, between start and end,
                // not the whole field.
                for (int k = start; k < end - 1; k++) {
                    charType = Character.getType(source.charAt(k));
                    if (charType == Character.SURROGATE)
                        return "";
                }
                return null;
            }
        };
        etUsername.setFilters(new InputFilter[]{filter});
        return etUsername;
    }

    /**
     * Opens the scanner with request code 10. onActivityResult handles that code and reads the
     * QR_RESULT extra when the returned intent carries "settingRemotely".
     */
    private void startQrScan(String codeName) {
        Intent intent = new Intent(ServerSettingsActivity.this, ScanCodeActivity.class);
        intent.putExtra("CODE_NAME", codeName);
        intent.putExtra("SCAN_TTTLE", getResources().getString(R.string.adssp_mobile_scan_qr_code));
        intent.putExtra("SCAN_HEAD", getResources().getString(R.string.adssp_mobile_server_settings_applogin_scan_qr_code));
        intent.putExtra("SCAN_STARTED_BY", 1);
        intent.putExtra("SCAN_CONFIGURATION", "settingRemotely");
        CommonViewUtil.startActivityForResultWithFade(activity, intent, 10);
    }

    /**
     * Re-reads both fields from the views instead of trusting the cached values, then checks with
     * the current useHttps choice. The context parameter is not read.
     */
    private void pingFromFields(Context context) {
        TextView serverFld = (TextView) findViewById(R.id.server_name_edit);
        TextView portFld = (TextView) findViewById(R.id.port_edit);
        serverName = serverFld.getText().toString().trim();
        serverPort = portFld.getText().toString().trim();
        pingServer(serverName, serverPort, useHttps);
    }

    /**
     * The common end point for every GET check outcome. It cancels the request, then stops the
     * animation, which clears pinging, hides the track and brings back the form. Only then does it
     * show the icon passed in. For example, setPingStatus(R.id.error_status_icon) shows the error
     * icon with pingErrorMessage in the status text.
     */
    public void setPingStatus(int viewId) {
        try {
            if (pingRequest != null)
                pingRequest.cancel();
            if (progressAnimation != null)
                progressAnimation.stop();

            updateStatusIcons(viewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true starts a GET check when the network is up and otherwise only shows a toast; false
     * cancels the current check, shows the cancelled status and toasts that the check was stopped.
     */
    public void onPingClicked(boolean isPing) {
        if (isPing) {
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                startPing();
            } else {
                CommonViewUtil.showToast(context, "adssp.mobile.server_settings.alert.no_internet");
            }
        } else {
            setPingStatus(R.id.cancelled_status_icon);
            CommonViewUtil.showToast(activity, "adssp.mobile.server_settings.ping_server_stopped_toast");

        }
    }

    /**
     * Shows or hides one reason's detail view and swaps the arrow image on the last character of
     * its label. The label text from onCreate ends in "!", and that character is what the
     * ImageSpan covers. Opening a detail scrolls to the bottom of it.
     */
    public void toggleReasonDetail(final int toggleId, final int detailId) {
        final View detailLayout = findViewById(detailId);
        final View nextDivider = findViewById(R.id.ping_error_layout);
        TextView toggleOption = (TextView) findViewById(toggleId);
        toggleOption.setTypeface(CommonViewUtil.getAppTypeface(activity));

        String txt = toggleOption.getText().toString();
        SpannableStringBuilder str = new SpannableStringBuilder(txt);


        if (detailLayout.getVisibility() == View.VISIBLE) {
            detailLayout.setVisibility(View.GONE);

            str.setSpan(new ImageSpan(context, R.drawable.expand_arrow), txt.length() - 1, txt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            toggleOption.setText(str, TextView.BufferType.SPANNABLE);
        } else {
            detailLayout.setVisibility(View.VISIBLE);

            str.setSpan(new ImageSpan(context, R.drawable.collapse_arrow), txt.length() - 1, txt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            toggleOption.setText(str, TextView.BufferType.SPANNABLE);

            // Waits 500 ms so the newly shown detail has been laid out and getHeight returns its
            // real height before the scroll target is worked out.
            new Handler().postDelayed(new Runnable() {
                // Using handler with postDelayed called runnable run method
                @Override
                public void run() {
                    // Scrolls so the bottom of the opened detail comes into view: the top of the
                    // ping error layout plus the detail's height.
                    scrollView.smoothScrollTo(0, nextDivider.getTop() + detailLayout.getHeight());
                }
            }, 500);
        }
    }

    /**
     * Dismissing the dialog takes no action, so the form stays as it is.
     */
    @Override
    public void onNoClicked(Activity activity) {

    }

    /**
     * Hit-tests the ping and scan areas by hand on ACTION_DOWN against their on-screen rectangles.
     * super is called in every case, so the touch still reaches the child views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN && getScreenRect(pingLayout).contains(x, y)) {
            // A manual check is not a scan check; clearing pinging first lets
            // updateNextButtonVisibility reset the status area before the POST goes out.
            pingOnLoad = false;
            pinging = false;
            updateNextButtonVisibility();
            pingFromFields(context);
        } else if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN && getScreenRect(scanQrLayout).contains(x, y)) {
            try {
                // Starts the scanner only on devices that report a camera; otherwise it alerts,
                // and any exception is only logged.
                if (AppUtils.hasSystemFeature(this, PackageManager.FEATURE_CAMERA))
                    startQrScan("QR CODE");
                else {
                    CommonViewUtil.showAlert(this, getResources().getString(R.string.adss_mobile_scan_code_alert_camera_not_available));
                }
            } catch (Exception e) {
                Log.d("SCAN ", " SCAN EXCEPTION WHILE BUTTON CLICK " + e.getMessage());
            }
        }
        return super.dispatchTouchEvent(ev);

    }

    /**
     * With pingOnLoad, the dialog's Ping button clears the flag and starts the GET check.
     * Otherwise it opens this app's system settings page with request code 2, and on return
     * onActivityResult checks READ_PHONE_STATE before posting a check from the fields.
     */
    @Override
    public void onYesClicked(Activity activity) {
        if (pingOnLoad) {
            pingOnLoad = false;
            startPing();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Handles the ServerPostTask reply. Error JSON and empty replies mark both fields red, show
     * the error area and alert, then return early. Any other reply restores the normal border
     * colour and hides the error area before the body is looked at. Only SUCCESS with
     * SERVER_STATUS "success" saves anything and moves on.
     */
    @Override
    public void onResponse(String response) {
        final View serverField = findViewById(R.id.server_name_border);
        final View portField = findViewById(R.id.port_border);
        final View pingStatus = findViewById(R.id.ping_error_layout);

        String errorMsg = "";

        try {
            if (AppUtils.hasErrorJson(response)) {
                JSONObject status = new JSONObject(response);
                errorMsg = status.getString("ERROR");
                // A check started from a scan gets the dialog built from alertOptions, whose Yes
                // leads to onYesClicked and a GET retry; a manual check gets a plain alert.
                if (pingOnLoad)
                    CommonViewUtil.showDetailedDialog(activity, errorMsg, alertOptions, alertCallback);
                else
                    CommonViewUtil.showAlert(activity, errorMsg);

                serverField.setBackgroundColor(Color.RED);
                portField.setBackgroundColor(Color.RED);
                pingStatus.setVisibility(View.VISIBLE);

                return;
            } else if (AppUtils.isNullOrEmpty(response)) {
                errorMsg = getResources().getString(R.string.adssp_mobile_scan_qr_code_something_went_wrong);
                serverField.setBackgroundColor(Color.RED);
                portField.setBackgroundColor(Color.RED);
                pingStatus.setVisibility(View.VISIBLE);

                CommonViewUtil.showAlert(activity, errorMsg);

                return;
            }
            // Set before the success test, so it is true for any reply that is neither error JSON
            // nor empty.
            HomeActivity.homeRequestEnabled = true;
            serverField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
            portField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
            pingStatus.setVisibility(View.INVISIBLE);

            JSONObject status = new JSONObject(response);

            if (AppUtils.isSuccessResponse(response)) {
                if (status.has("SERVER_STATUS") && status.get("SERVER_STATUS").equals("success")) {

                    // When the server asks for it, the stored ANDROID_ID value becomes both
                    // DEVICE_ID and DEVICE_UNIQUE_ID.
                    boolean useAndroidId = status.has("USE_ANDROID_ID") && status.getBoolean("USE_ANDROID_ID");
                    if (useAndroidId) {
                        AppUtils.putEncryptedString("DEVICE_ID", AppUtils.getEncryptedString("ANDROID_ID"));
                        AppUtils.putEncryptedString("DEVICE_UNIQUE_ID", AppUtils.getEncryptedString("ANDROID_ID"));
                    }

                    // A server that does not report MOBILE_APP_AUTH_SUPPORTED gets the stored
                    // token cleared, which makes the next pingServer send no token on the newer
                    // scheme.
                    if (!status.has("MOBILE_APP_AUTH_SUPPORTED")) {
                        AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", "");
                    }

                    if (status.has("REQUEST_TIMEOUT"))
                        AppUtils.putStringPref("REQUEST_TIMEOUT", status.optString("REQUEST_TIMEOUT"));

                    // Persists the same fields the request was built from, and only after a
                    // success status, so a failed server is never saved.
                    ServerSettings.saveServerSettings(serverName, serverPort, useHttps);
                    AppUtils.putStringPref("SERVER_SETTINGS", "SUCCESS");

                    CertificatePinner.applySecuritySettings(status, false, activity);

                    AppUtils.putStringPref("DEVICE_ENROLLED", "true");
                    AppUtils.putStringPref("isInstalled", "true");

                    // NEW_TASK with CLEAR_TASK starts HomeActivity as the root of a new task,
                    // removing this screen and the ones below it from the back stack.
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
            } else if (AppUtils.isSessionExpired(status)) {
                CommonViewUtil.showAlert(activity, getResources().getString(R.string.adssp_mobile_node_not_pooled));
            } else if (status.has("STATUS")) {
                // Only the first STATUS entry is read; its DISPLAY_MESSAGE id picks the alert
                // text. An empty array throws and ends in the catch below.
                JSONArray statusArr = status.getJSONArray("STATUS");
                JSONObject statusObj = statusArr.getJSONObject(0);
                String msgId = statusObj.getString("DISPLAY_MESSAGE");

                if (msgId.equals("adssp.common.error.not_authorized"))
                    CommonViewUtil.showAlert(activity, getResources().getString(R.string.adssp_mobile_mfa_android_id_used_by_others));
                else {
                    String ts = getResources().getString(R.string.adssp_mobile_scan_qr_code_something_went_wrong);
                    CommonViewUtil.showAlert(this, ts);
                }
            } else {
                String ts = getResources().getString(R.string.adssp_mobile_scan_qr_code_something_went_wrong);
                CommonViewUtil.showAlert(this, ts);
            }
        } catch (Exception e) {
            String ts = getResources().getString(R.string.adssp_mobile_scan_qr_code_something_went_wrong);
            serverField.setBackgroundColor(Color.RED);
            portField.setBackgroundColor(Color.RED);
            pingStatus.setVisibility(View.VISIBLE);

            CommonViewUtil.showAlert(this, ts);
        }
    }

    public void howToSetup(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HOW_TO_SETUP", true);
        CommonViewUtil.startActivityWithFade(activity, intent);
    }

    /**
     * Wires every control once, from onCreate. The next button starts empty and disabled. The
     * protocol buttons, both text fields, the Enter key on the port field and the ping and stop
     * controls all lead back to updateUrlPreview, updateNextButtonVisibility or a check.
     */
    public void setupListeners() {
        final Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setText("");
        nextButton.setEnabled(false);

        final Button backButton = (Button) findViewById(R.id.back_button);

        final EditText hostField = (EditText) findViewById(R.id.server_name_edit);
        applyCharacterFilter(hostField);
        RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.home_layout);

        backButton.setBackground(getResources().getDrawable(R.drawable.back_button_background));

        // Choosing a protocol changes only the in-memory choice and the preview; nothing is saved
        // until onResponse gets a success.
        httpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                useHttps = false;
                protocol = "http";
                updateUrlPreview(hostField.getText().toString());
                showHttpSelected();
                updateNextButtonVisibility();
            }
        });

        httpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                useHttps = true;
                protocol = "https";
                updateUrlPreview(hostField.getText().toString());
                showHttpsSelected();
                updateNextButtonVisibility();
            }
        });

        // The home area and the back button both use the Activity's default back handling.
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerSettingsActivity.super.onBackPressed();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ServerSettingsActivity.super.onBackPressed();
            }
        });

        final TextView portField = (TextView) findViewById(R.id.port_edit);
        // Enter on the port field checks right away. Returning true consumes the key, so no
        // newline or focus change follows.
        portField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    pingFromFields(context);
                    return true;
                }
                return false;
            }
        });

        TextView endpointValue = (TextView) findViewById(R.id.endpoint_text);
        endpointValue.setTypeface(CommonViewUtil.getAppTypeface(activity));
        RelativeLayout endpointLayout = (RelativeLayout) findViewById(R.id.endpoint_layout);

        portField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Keeps serverPort current on every edit, because updateUrlPreview reads the field
                // rather than a parameter for the port.
                serverPort = portField.getText().toString().trim();
                updateUrlPreview(hostField.getText().toString());
                updateNextButtonVisibility();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }


        });
        // Removes characters not allowed in a server name from the newly typed text and reports them
        hostField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

            // The listener removes itself before setText, which would otherwise call it again in a
            // loop, and adds itself back at the end. Only insertions (count > 0) are scanned, from
            // start onward. Allowed are ASCII letters, digits, underscore, hyphen, a dot not after
            // a dot and a slash not after a slash. Each rejected character is deleted and i is
            // stepped back so the character that slides into place is checked too.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hostField.removeTextChangedListener(this);
                String serName = hostField.getText().toString();
                serverName = serName;
                if (count > 0) {
                    int asciiChar = 0;
                    String exception = "";
                    Set textSet = new HashSet();
                    serName = s.toString();
                    serverName = serName;

                    for (int i = start; i < serverName.length(); i++) {
                        asciiChar = serverName.charAt(i);
                        int lastAscii;
                        if (i != 0)
                            lastAscii = serverName.charAt(i - 1);
                        else
                            lastAscii = -1;

                        if (!((asciiChar >= 65 && asciiChar <= 90) || (asciiChar >= 97 && asciiChar <= 122) || (asciiChar >= 48 && asciiChar <= 57) || (asciiChar == 95) || (asciiChar == 45) || (asciiChar == 46 && lastAscii != 46) || (asciiChar == 47 && lastAscii != 47))) {
                            // A rejected dot or slash can only be a repeat, so it is reported
                            // doubled. For example, typing a third character into "a." to make
                            // "a.." removes the new dot, leaves "a." and reports "..".
                            if (asciiChar == 47 || asciiChar == 46)
                                exception = (char) asciiChar + "" + (char) asciiChar;
                            else
                                exception = (char) asciiChar + "";
                            textSet.add(exception);
                            serverName = serverName.substring(0, i) + serverName.substring(i + 1, serverName.length());
                            i--;
                        }

                    }
                    // Rejected characters are collected in a set, so each one is reported once.
                    // The cleaned text goes back into the field with the cursor at its end.
                    if (!textSet.isEmpty()) {
                        hostField.setText(serverName);
                        hostField.setSelection(serverName.length());
                        exception = "\"" + String.join("", textSet) + "\"";
                        // A lone rejected space gets its own message; any other set is quoted in
                        // front of a looked-up "not supported" message, for example "\"#\" "
                        // followed by that text.
                        if (exception.equals("\" \"")) {
                            CommonViewUtil.showToast(context, "adssp.mobile.server_settings.toast.ip_address.space_not_supported_character");

                        } else {
                            Resources resources = context.getResources();
                            // The message is found by resource name at runtime, so renaming that
                            // string resource breaks this lookup, and getText then throws.
                            int exceptionId = resources.getIdentifier("adssp.mobile.server_settings.toast.ip_address.not_supported_character", "string", context.getPackageName());
                            String exceptionErrorMsg = resources.getText(exceptionId).toString();
                            CommonViewUtil.showToast(context, exception + " " + exceptionErrorMsg);
                        }
                    }


                }
                updateUrlPreview(serverName);
                updateNextButtonVisibility();
                hostField.addTextChangedListener(this);
            }
        });

        TextView pingBtn = (TextView) findViewById(R.id.ping_button);
        pingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPingClicked(true);
            }
        });

        RelativeLayout stopPingLayout = (RelativeLayout) findViewById(R.id.pinging_layout);
        stopPingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPingClicked(false);
            }
        });
    }

    /**
     * Builds the sliding progress bar for a GET check and wraps it in an Animatable whose start
     * and stop also switch the status and layout views. The track width is used when the track has
     * been laid out; otherwise 75% of the screen width is used, for example 810 px on a 1080 px
     * wide display.
     */
    public void createProgressAnimation() {
        final ImageView progressBar = (ImageView) findViewById(R.id.progress_indicator);
        final View progressTrack = findViewById(R.id.progress_track);

        float animationWidth;
        int layoutDirection = TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;

        TranslateAnimation translateAnim = null;

        // For right-to-left locales the bar image is flipped and slides toward negative x, so it
        // still runs from the reading start toward the end.
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            animationWidth = progressTrack.getWidth() == 0 ? deviceWidth * 75.0F / 100.0F : progressTrack.getWidth();

            translateAnim = new TranslateAnimation(0, animationWidth, 0, 0);
        } else {
            progressBar.setRotation(180);

            animationWidth = progressTrack.getWidth() == 0 ? deviceWidth * 75.0F / 100.0F : progressTrack.getWidth();

            translateAnim = new TranslateAnimation(0, -1 * animationWidth, 0, 0);
        }

        // One 2300 ms sweep, restarted from the beginning forever until clearAnimation in stop.
        translateAnim.setDuration(2300);
        translateAnim.setRepeatCount(Animation.INFINITE);
        translateAnim.setRepeatMode(Animation.RESTART);

        final TranslateAnimation translation = translateAnim;

        progressAnimation = new Animatable() {
            @Override
            public void start() {
                progressTrack.setVisibility(View.VISIBLE);
                updateStatusIcons(R.id.progress_indicator);
                progressBar.startAnimation(translation);
            }

            // Also clears pinging, so every path through setPingStatus leaves the screen ready for
            // a new check.
            @Override
            public void stop() {
                pinging = false;
                progressTrack.setVisibility(View.GONE);
                progressBar.clearAnimation();
                formLayout.setVisibility(View.VISIBLE);
                pingingLayout.setVisibility(View.GONE);
            }

            // Always reports not running; nothing in this class reads it.
            @Override
            public boolean isRunning() {
                return false;
            }
        };
    }

    /**
     * Rebuilt on every onStart, before updateNextButtonVisibility, which can reach
     * updateStatusIcons through setPingStatus. The error entry has no MOD_MSG, so
     * updateStatusIcons uses pingErrorMessage for it.
     */
    public void buildStatusModifications() {
        try {
            statusModifications = new JSONArray();
            JSONObject statusObj = new JSONObject();
            statusObj.put("VIEW_ID", R.id.progress_indicator);
            statusObj.put("MOD_VIEW_ID", R.id.status_text);
            statusObj.put("MOD_MSG", getResources().getString(R.string.adssp_mobile_server_settings_loading_status));
            statusObj.put("MOD_COL", getResources().getColor(R.color.colorBackground1));
            statusModifications.put(statusObj);

            statusObj = new JSONObject();
            statusObj.put("VIEW_ID", R.id.success_status_icon);
            statusObj.put("MOD_VIEW_ID", R.id.status_text);
            statusObj.put("MOD_MSG", getResources().getString(R.string.adssp_mobile_server_settings_success_status));
            statusObj.put("MOD_COL", getResources().getColor(R.color.colorAccent2));
            statusModifications.put(statusObj);

            statusObj = new JSONObject();
            statusObj.put("VIEW_ID", R.id.error_status_icon);
            statusObj.put("MOD_VIEW_ID", R.id.status_text);
            statusObj.put("MOD_COL", getResources().getColor(R.color.colorBackground2));
            statusModifications.put(statusObj);

            statusObj = new JSONObject();
            statusObj.put("VIEW_ID", R.id.cancelled_status_icon);
            statusObj.put("MOD_VIEW_ID", R.id.status_text);
            statusObj.put("MOD_MSG", getResources().getString(R.string.adssp_mobile_server_settings_cancelled_status));
            statusObj.put("MOD_COL", getResources().getColor(R.color.colorBackground1));
            statusModifications.put(statusObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 2 returns from the app settings page opened by onYesClicked; code 10 returns from the
     * scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // With READ_PHONE_STATE granted, the check from the fields goes ahead; without it,
                // the screen is left through the default back handling.
                boolean hasPermission = AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);

                if (hasPermission) {
                    pingFromFields(context);
                } else
                    super.onBackPressed();
                break;
            case 10:
                if (data != null && data.hasExtra("settingRemotely")) {
                    String scanResult = data.getStringExtra("QR_RESULT");
                    // A result of one character or less counts as a failed load. Anything longer
                    // is parsed as a URI and wrapped in an ACTION_VIEW intent, so it goes through
                    // the same handleScanIntent path as a launch intent.
                    if (scanResult != null && scanResult.length() > 1) {
                        Uri uri = Uri.parse(scanResult);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(uri);
                        handleScanIntent(intent);
                    } else
                        CommonViewUtil.showAlert(context, getResources().getString(R.string.adssp_mobile_qr_code_load_failed));
                }
        }
    }

    /**
     * Sets up the layout, fonts and cached views, then fills the form either from a configuration
     * intent, which also starts a check, or from saved settings. Last it draws the preview and
     * wires the listeners. Any exception is only logged and leaves the rest of the setup undone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard starts hidden, and the window resizes when it opens so the fields stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(R.layout.activity_server_settings);
        CommonViewUtil.attachHideKeyboardListener(findViewById(R.id.root_layout), activity);

        final View serverField = findViewById(R.id.server_name_border);
        final View portField = findViewById(R.id.port_border);
        final View pingStatus = findViewById(R.id.ping_error_layout);

        serverField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
        portField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
        pingStatus.setVisibility(View.INVISIBLE);

        try {
            rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

            String actionbarTitle = getResources().getString(R.string.adssp_mobile_server_settings_actionbar_title);
            String actionbarHeader = getResources().getString(R.string.adssp_mobile_server_settings_addquestion_heading);
            CommonViewUtil.updateButtonBar(activity, actionbarTitle, actionbarHeader, true);

            EditText server = (EditText) findViewById(R.id.server_name_edit);
            TextView port = (TextView) findViewById(R.id.port_edit);

            server.setTypeface(CommonViewUtil.getAppTypeface(activity));
            port.setTypeface(CommonViewUtil.getAppTypeface(activity));

            ((TextView) findViewById(R.id.settings_label)).setTypeface(CommonViewUtil.getAppTypeface(activity));

            httpButton = (RelativeLayout) findViewById(R.id.http_button);
            httpsButton = (RelativeLayout) findViewById(R.id.https_button);
            httpLabel = (TextView) findViewById(R.id.http_label);
            httpsLabel = (TextView) findViewById(R.id.https_label);

            httpLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
            httpsLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));

            nextButtonLayout = (RelativeLayout) findViewById(R.id.next_button_layout);
            formLayout = (RelativeLayout) findViewById(R.id.form_layout);
            pingingLayout = (RelativeLayout) findViewById(R.id.pinging_layout);
            pingStatusLayout = (RelativeLayout) findViewById(R.id.ping_status_layout);

            pingStatusLayout.setVisibility(View.INVISIBLE);

            ((TextView) findViewById(R.id.info_text)).setTypeface(CommonViewUtil.getAppTypeface(activity));
            ((TextView) findViewById(R.id.heading_text)).setTypeface(CommonViewUtil.getAppTypeface(activity), Typeface.BOLD);


            // The two arrays pair up by index, so reason1_text gets reason1, reason3_text gets
            // reason3 and reason2_text gets reason2; both must keep the same length and order.
            int[] statusTxtIds = {R.id.reason1_text, R.id.reason3_text, R.id.reason2_text};
            int[] statusIds = {R.string.adssp_mobile_server_settings_status_reason1, R.string.adssp_mobile_server_settings_status_reason3, R.string.adssp_mobile_server_settings_status_reason2};
            for (int i = 0; i < statusTxtIds.length; i++) {
                TextView statusTxt = (TextView) findViewById(statusTxtIds[i]);
                statusTxt.setTypeface(CommonViewUtil.getAppTypeface(activity));

                // Ends in "!" only as a place for the arrow ImageSpan, which covers that last
                // character; toggleReasonDetail relies on the same last-character position.
                String txt = "\u2022 " + getResources().getString(statusIds[i]) + "!";
                SpannableStringBuilder str = new SpannableStringBuilder(txt);
                str.setSpan(new ImageSpan(this, R.drawable.expand_arrow), txt.length() - 1, txt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                statusTxt.setText(str, TextView.BufferType.SPANNABLE);
            }

            TextView protocolTxt = (TextView) findViewById(R.id.protocol_text);
            TextView setupTxt = (TextView) findViewById(R.id.setup_text);

            protocolTxt.setTypeface(CommonViewUtil.getAppTypeface(activity));
            setupTxt.setTypeface(CommonViewUtil.getAppTypeface(activity));

            howToSetupLayout = (RelativeLayout) findViewById(R.id.how_to_setup_layout);
            scanQrLayout = (RelativeLayout) findViewById(R.id.scan_qr_layout);
            pingLayout = (RelativeLayout) findViewById(R.id.ping_layout);

            // A configuration intent takes priority over saved settings, and handleScanIntent
            // posts a check at once. Saved settings only fill the form and the protocol toggle.
            if (getIntent().hasExtra("settingRemotely")) {
                handleScanIntent((Intent) getIntent().getParcelableExtra("URL_CONFIGURATION"));
            } else if (ServerSettings.isServerSettingsOk()) {
                JSONObject settings = ServerSettings.getServerSettingsJson();
                EditText sn = (EditText) findViewById(R.id.server_name_edit);
                TextView p = (TextView) findViewById(R.id.port_edit);
                sn.setText(settings.getString("SERVER_NAME"));
                sn.setSelection(sn.getText().length());
                p.setText(settings.getString("PORT"));
                if (settings.getBoolean("HTTPS")) {
                    useHttps = true;
                    protocol = "https";
                }
                if (useHttps)
                    showHttpsSelected();
                else
                    showHttpSelected();
                serverName = settings.getString("SERVER_NAME").trim();
                serverPort = settings.getString("PORT").trim();
            }
            // Must be assigned before setupListeners and before any reason is toggled, since the
            // delayed scroll reads this static field.
            scrollView = (ScrollView) findViewById(R.id.scroll_view);
            updateUrlPreview(serverName);
            setupListeners();

        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_server_settings, menu);
        return true;
    }

    /**
     * Leaving the screen during a GET check cancels it and shows the cancelled status, so no
     * listener updates the views while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtils.setPausedActivity(activity);
        if (pinging)
            setPingStatus(R.id.cancelled_status_icon);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // An empty result array counts as denied, as a cancelled request dialog gives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pingFromFields(context);
                } else
                    super.onBackPressed();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the status table before updateNextButtonVisibility, which may call updateStatusIcons.
     * If NotificationHelper reports a pending intent for this screen, it is started on top.
     */
    @Override
    public void onStart() {
        super.onStart();
        buildStatusModifications();
        updateNextButtonVisibility();
        Log.d("ADSSPApplication", "Application started Activity ServerSettingsActivity");
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent intent = NotificationHelper.getPendingIntent(activity);
            if (intent != null)
                startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity ServerSettingsActivity");
    }

    /**
     * Marks the HTTP button active and HTTPS inactive; showHttpsSelected is its mirror. Both only
     * restyle, and the callers set useHttps and protocol.
     */
    protected void showHttpSelected() {
        httpButton.setBackground(getResources().getDrawable(R.color.colorDotActive));
        httpLabel.setTextColor(getResources().getColor(R.color.colorText4));
        httpsButton.setBackgroundColor(getResources().getColor(R.color.colorAccent3));
        httpsLabel.setTextColor(getResources().getColor(R.color.colorText1));
    }

    protected void showHttpsSelected() {
        httpsButton.setBackground(getResources().getDrawable(R.color.colorDotActive));
        httpsLabel.setTextColor(getResources().getColor(R.color.colorText4));
        httpButton.setBackgroundColor(getResources().getColor(R.color.colorAccent3));
        httpLabel.setTextColor(getResources().getColor(R.color.colorText1));
    }

    /**
     * Builds the view's rectangle in screen coordinates. For example, a view at (40, 300) that is
     * 200 by 80 gives left 40, top 300, right 240, bottom 380.
     */
    protected Rect getScreenRect(RelativeLayout v) {
        Rect r = new Rect();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        r.left = location[0];
        r.top = location[1];
        r.right = r.left + v.getWidth();
        r.bottom = location[1] + v.getHeight();
        return r;
    }

    /**
     * Maps a tapped reason label to its detail view; any other id falls back to the first reason.
     */
    public void reasonDetail(View view) {
        switch (view.getId()) {
            case R.id.reason1_text:
                toggleReasonDetail(R.id.reason1_text, R.id.reason1_detail);
                break;
            case R.id.reason3_text:
                toggleReasonDetail(R.id.reason3_text, R.id.reason3_detail);
                break;
            case R.id.reason2_text:
                toggleReasonDetail(R.id.reason2_text, R.id.reason2_detail);
                break;
            default:
                toggleReasonDetail(R.id.reason1_text, R.id.reason1_detail);
        }
    }

    public void setStatusText(int viewId, String text, int color) {
        TextView status = (TextView) findViewById(viewId);
        status.setText(text);
        status.setTextColor(color);
    }


    /**
     * Reads serverName, serverPort and serverProtocol from the URI's query string and returns
     * silently if any is missing, without changing the form. Any protocol value other than exactly
     * "http" selects HTTPS. For example, "?serverName=srv&serverPort=8443&serverProtocol=https"
     * fills srv and 8443, selects HTTPS and posts a check with pingOnLoad set.
     */
    public void handleScanIntent(Intent remoteConfig) {
        Uri uri = remoteConfig.getData();
        Log.d("scan", "scan " + uri.toString());
        String serverName = uri.getQueryParameter("serverName");
        if (serverName == null)
            return;
        String serverPort = uri.getQueryParameter("serverPort");
        if (serverPort == null)
            return;
        String serverProtocol = uri.getQueryParameter("serverProtocol");
        if (serverProtocol == null)
            return;

        useHttps = true;
        protocol = "https";
        if (serverProtocol.equals("http")) {
            useHttps = false;
            protocol = "http";
        }

        TextView serverConfig = (TextView) findViewById(R.id.server_name_edit);
        TextView serverPortView = (TextView) findViewById(R.id.port_edit);
        // Setting the name field runs its text watcher, which strips unsupported characters and
        // updates serverName and the preview before pingServer runs.
        serverConfig.setText(serverName);
        serverPortView.setText(serverPort);

        if (useHttps)
            showHttpsSelected();
        else
            showHttpSelected();

        pingOnLoad = true;
        pingServer(serverName, serverPort, useHttps);
    }

    protected void updateUrlPreview(String serName) {
        String address, identifierValue = null;
        if (serName.contains("/")) {
            int index = serverName.indexOf("/");
            if (index > 0) {
                identifierValue = serName.substring(index + 1);
                serName = serName.substring(0, index);
            }
        }
        TextView endpointValue = (TextView) findViewById(R.id.endpoint_text);
        RelativeLayout endpointLayout = (RelativeLayout) findViewById(R.id.endpoint_layout);

        if (identifierValue == null)
            address = protocol + "://" + serName + ":" + serverPort;
        else
            address = protocol + "://" + serName + ":" + serverPort + "/" + identifierValue;
        endpointValue.setText(address);
        if (serName.equalsIgnoreCase("") && serverPort.equalsIgnoreCase("")) {
            endpointValue.setVisibility(View.GONE);
            endpointLayout.setVisibility(View.GONE);
        } else {
            endpointValue.setVisibility(View.VISIBLE);
            endpointLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the action area only when both fields have text. When no GET check is running, it also
     * brings back the form and resets the status to cancelled, which makes any edit drop the
     * previous result.
     */
    public void updateNextButtonVisibility() {
        EditText server = (EditText) findViewById(R.id.server_name_edit);
        EditText port = (EditText) findViewById(R.id.port_edit);

        String serverValue = server.getText().toString();
        String portValue = port.getText().toString();

        if (AppUtils.isNullOrEmpty(serverValue) || AppUtils.isNullOrEmpty(portValue)) {
            nextButtonLayout.setVisibility(View.GONE);
        } else {
            nextButtonLayout.setVisibility(View.VISIBLE);
            if (!pinging) {
                formLayout.setVisibility(View.VISIBLE);
                pingStatusLayout.setVisibility(View.GONE);
                pingingLayout.setVisibility(View.GONE);
                setPingStatus(R.id.cancelled_status_icon);
            }
        }
    }


    /**
     * Shows only the icon whose id matches and hides every other one in the table. The matching
     * entry sets the status text and colour, using pingErrorMessage when the entry has no MOD_MSG.
     * If the table has not been built, the exception is printed and no icon changes.
     */
    public void updateStatusIcons(int statusNumToShow) {
        try {
            for (int i = 0; i < statusModifications.length(); i++) {
                JSONObject statsObj = statusModifications.getJSONObject(i);
                ImageView statusView = (ImageView) findViewById(statsObj.getInt("VIEW_ID"));

                if (statusNumToShow == statsObj.getInt("VIEW_ID")) {
                    statusView.setVisibility(View.VISIBLE);
                    int txtViewId;
                    String txtMsg;
                    int changeTxtCol;

                    if (statsObj.has(("MOD_MSG"))) {
                        txtViewId = statsObj.getInt("MOD_VIEW_ID");
                        txtMsg = statsObj.getString("MOD_MSG");
                        changeTxtCol = statsObj.getInt("MOD_COL");
                    } else {
                        txtViewId = statsObj.getInt("MOD_VIEW_ID");
                        txtMsg = pingErrorMessage;
                        changeTxtCol = statsObj.getInt("MOD_COL");
                    }
                    setStatusText(txtViewId, txtMsg, changeTxtCol);
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the GET check: it builds a fresh animation, cancels any earlier request, switches to
     * the pinging layout, and queues the request 500 ms after the animation starts. A reply counts
     * as success only when it is JSON containing MOBILE_APP_AUTH_SUPPORTED; anything else,
     * including a non-JSON body, is shown as an invalid server.
     */
    public void startPing() {
        try {
            createProgressAnimation();

            if (pingRequest != null) {
                pingRequest.cancel();
            }

            formLayout.setVisibility(View.GONE);
            pingingLayout.setVisibility(View.VISIBLE);
            pingStatusLayout.setVisibility(View.VISIBLE);

            final View pingStatus = findViewById(R.id.ping_error_layout);
            final View serverField = findViewById(R.id.server_name_border);
            final View portField = findViewById(R.id.port_border);

            // Uses the cached serverName and serverPort, not the views, so callers must have
            // stored the current values first.
            final String url = AppUtils.buildBaseUrl(serverName, serverPort, useHttps) + "AuthenticationAPI?operation=isServerAlive&PRODUCT_NAME=ADSSP";
            // Set before the request is queued, so the 500 ms delay already counts as a running
            // check for onPause and updateNextButtonVisibility.
            pinging = true;
            // Each check creates its own Volley queue; the request added to it is kept in
            // pingRequest so it can be cancelled.
            RequestQueue requestQueue = Volley.newRequestQueue(this);

            pingRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            boolean hasError = false;

                            try {
                                JSONObject status = new JSONObject(response);

                                pinging = false;
                                hasError = !status.has("MOBILE_APP_AUTH_SUPPORTED");
                            } catch (Exception e) {
                                pinging = false;
                                hasError = true;
                            }

                            if (!hasError) {
                                setPingStatus(R.id.success_status_icon);
                                serverField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
                                portField.setBackgroundColor(getResources().getColor(R.color.colorAccent1));
                                pingStatus.setVisibility(View.GONE);
                            } else {
                                // pingErrorMessage must be set before setPingStatus, because
                                // updateStatusIcons reads it when showing the error icon.
                                String reason = AppUtils.buildErrorJson("PING_ERROR", "adssp.server.invalidserver");
                                pingErrorMessage = AppUtils.getPingErrorMessage(activity, reason, serverName);

                                setPingStatus(R.id.error_status_icon);
                                serverField.setBackgroundColor(getResources().getColor(R.color.colorBorder2));
                                portField.setBackgroundColor(getResources().getColor(R.color.colorBorder2));
                                pingStatus.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pinging = false;
                    String reason;

                    // An HTTP error reply is reported by its status code, and a failure with no
                    // reply by the error's text. Either is then wrapped as PING_ERROR before it is
                    // turned into the message shown.
                    if (error.networkResponse != null) {
                        reason = AppUtils.buildErrorJson("RESPONSE_CODE", "" + error.networkResponse.statusCode);
                    } else {
                        System.out.println(error.toString());
                        reason = "" + error.toString();
                    }
                    reason = AppUtils.buildErrorJson("PING_ERROR", reason);

                    pingErrorMessage = AppUtils.getPingErrorMessage(activity, reason, serverName);

                    setPingStatus(R.id.error_status_icon);
                    serverField.setBackgroundColor(Color.RED);
                    portField.setBackgroundColor(Color.RED);
                    pingStatus.setVisibility(View.VISIBLE);
                }
            });

            // Waits at most 10 seconds, makes no retries and uses no backoff, so a dead server
            // shows an error after about 10 seconds.
            pingRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,//10 * 1000
                    0,
                    0.0F));

            progressAnimation.start();

            // The request is queued 500 ms after the animation starts, which gives the sweep a
            // visible start before any fast reply stops it.
            new Handler().postDelayed(new Runnable() {
                // Using handler with postDelayed called runnable run method
                @Override
                public void run() {
                    requestQueue.add(pingRequest);
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
