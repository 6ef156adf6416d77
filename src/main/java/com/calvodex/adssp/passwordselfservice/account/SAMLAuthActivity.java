/*
 * Runs a SAML sign-in step inside a WebView and forwards its result to the server. onCreate parses
 * the RESPONSE extra, binds the WebView to a DuoWebCallback through DuoWebBinder, shows a progress
 * dialog and loads SAML_REDIRECT_URL. The callback dismisses the dialog when loading finishes and
 * shows an error panel if loading fails. When the page reports a result URL, it stores the decoded
 * value in samlResponse and calls submitSamlResponse, whose ServerPostTask reply arrives in
 * onResponse. onResponse either raises an alert, whose outcome returns through onActivityResult
 * under request code 18 or 24, or starts the next screen chosen by LoginFlowRouter.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;
import duoweb.DuoWebCallback;
import duoweb.DuoWebBinder;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SAMLAuthActivity extends Activity implements FlowCodes, ResponseCallback {
    /**
     * These three fields alias this, so the anonymous listeners below can pass the activity,
     * context or response listener without writing SAMLAuthActivity.this.
     */
    Context context = this;
    Activity activity = this;
    ResponseCallback responseListener = this;
    private Dialog progressDialog = null;
    private LinearLayout errorLayout = null;
    private RelativeLayout backupCodeSection, backupCodeButton;
    private TextView verifyLink = null, headerText, footerText;
    private Button retryButton;
    private WebView webView;
    /**
     * Built in onCreate and handed to DuoWebBinder.bind, so every page event from the WebView is
     * routed through this one object.
     */
    DuoWebCallback webViewCallback;
    /**
     * responseJson is the raw RESPONSE extra, kept as a string because the endpoint lookup and the
     * backup-code handoff each re-read it. samlResponse stays null until onResult fills it, just
     * before it is submitted.
     */
    String responseJson, samlResponse;

    /**
     * Read from the OPERATION key only after the page load has started. If onCreate throws before
     * that point, it stays null, and the verify link then sends a null OPERATION extra.
     */
    String operation = null;

    //Click listeners for the logout button and the link that restarts verification
    private void setupButtons() {
        // The cancel_button view is used as a logout button here. Offline, it shows the generic
        // alert instead and leaves the session as it is.
        retryButton = (Button) findViewById(ViewIds.cancel_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });

        verifyLink = (TextView) findViewById(ViewIds.retry_link);
        verifyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session timer is cancelled before leaving, so it does not fire for a screen
                // that is being finished.
                CommonViewUtil.cancelSessionTimer();
                Intent intent = new Intent(context, VerifyUserActivity.class);
                // Routing matches onRestartAuthentication: VerifyUserActivity by default, and
                // LoginActivity when the stored OPERATION preference equals "twoFactor", compared
                // ignoring case, so "TwoFactor" also matches.
                if (AppUtils.getStringPref("OPERATION").equalsIgnoreCase("twoFactor"))
                    intent = new Intent(context, LoginActivity.class);
                intent.putExtra("OPERATION", operation);

                CommonViewUtil.startActivityAndFinish(activity, intent);
            }
        });
    }

    //Method to dismiss progressDialog if it's active
    private void dismissDialog() {
        // This is null-checked because onLoadFinished can call it before showDialog has run, if
        // the earlier setup in onCreate threw.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //Method to show progressDialog
    private void showDialog() {
        // A new Dialog is created on each call and replaces the field, so dismissDialog only
        // reaches the most recent one.
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(LayoutIds.progress_dialog);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
    }


    /**
     * Sends the value captured by onResult to the endpoint that LoginFlowRouter picks from
     * responseJson and the OPERATION preference. The reply comes back through onResponse.
     */
    private void submitSamlResponse() {
        try {

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("SAML_RESPONSE", samlResponse);

            String apiEndPoint = LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));

            Date timestamp = new Date();
            // The same Date goes into the auth headers and, through setTimestamp, onto the
            // request, so both carry one identical time.
            AppUtils.putOneAuthHeaders(timestamp, context, params, apiEndPoint);

            JSONObject serverSettings = ServerSettings.getServerSettingsJson();

            String serverURI = AppUtils.getServerUrl(serverSettings);
            params.put("adscsrf", AppUtils.getCsrfToken());
            String url = serverURI + apiEndPoint;
            // When offline, nothing is sent and the session timer keeps running; the timer is only
            // cancelled once a request is actually posted.
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                CommonViewUtil.cancelSessionTimer();
                ServerPostTask request = new ServerPostTask(params, activity, getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_Processing_Message), responseListener);
                request.setTimestamp(timestamp);
                request.execute(new String[]{url});
            } else {
                CommonViewUtil.showGenericAlert(activity);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());
        }
    }

    @Override
    public void onResponse(String response) {
        try {
            // A reply that arrives after the activity is destroyed is dropped, so no alert or
            // activity start is tried from a dead activity.
            if (isDestroyed())
                return;
            CommonViewUtil.cancelSessionTimer();
            // Error replies raise an alert with request code 18, and onActivityResult then sends
            // the user home.
            if (AppUtils.hasErrorJson(response)) {
                String erroMessage = new JSONObject(response).getString("ERROR");
                Intent errorIntent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity,
                        erroMessage, errorIntent,
                        18);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("eSTATUS") && jsonObject.getString("eSTATUS").length() > 0) {
                    String responseMessage = jsonObject.getString("eSTATUS");
                    try {
                        // eSTATUS is treated as a string resource name. If no resource has that
                        // name, getIdentifier returns 0, getString(0) throws, and the catch keeps
                        // the raw eSTATUS text as the message.
                        int resID = getResources().getIdentifier(responseMessage, "string", getPackageName());
                        responseMessage = "" + getResources().getString(resID);

                    } catch (Exception e) {
                        responseMessage = "" + responseMessage;
                    }
                    // The next intent travels with the alert under request code 24.
                    // onActivityResult later reads it back from EXTRA_INTENT and starts it.
                    Intent next = LoginFlowRouter.createActivityIntent(jsonObject, context, activity, SAMLAuthActivity.class);
                    CommonViewUtil.showAlertForResult(activity, responseMessage, next,
                            24);
                } else if (jsonObject.has("STATUS") && jsonObject.getJSONArray("STATUS").length() > 0 && jsonObject.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
                    // This branch is reached only when STATUS is a non-empty array whose first
                    // object has at least one key. It passes no follow-up intent, and code 18
                    // leads home.
                    String msg = AppUtils.getStatusMessages(jsonObject, activity);
                    CommonViewUtil.showAlertForResult(activity, msg, null, 18);
                } else {
                    // Any other reply is taken as success, and the flow moves straight to the next
                    // screen without an alert.
                    Intent next = LoginFlowRouter.createNextIntent(jsonObject, AppUtils.getStringPref("OPERATION"),
                            context);
                    CommonViewUtil.startActivityAndFinish(activity, next);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        switch (requestCode) {

            case 24:
                try {
                    // If the result Intent is null, this throws and is only logged; a missing
                    // EXTRA_INTENT just leaves the user on this screen.
                    Intent actionIntent = (Intent) result.getParcelableExtra(Intent.EXTRA_INTENT);

                    if (actionIntent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, actionIntent);

                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;

            case 18:
                try {

                    // Request code 18 goes home whatever the resultCode is.
                    AppUtils.goHome(activity);


                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Logout and leaving happen only when showThrottledToast returns true; otherwise the
        // back press is swallowed.
        if (CommonViewUtil.showThrottledToast(activity, StringIds.Active_Directory_LDAPS_SSP_Mobile_logout_confirm_message)) {
            AppUtils.logoutAndGoHome(activity, true);
            // The default onBackPressed finishes this activity after the logout call.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonViewUtil.applyScreenOrientation(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView because the window feature has
        // to be set before content is added.
        setContentView(LayoutIds.activity_saml_auth);

        String txt = getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_saml_header);

        CommonViewUtil.updateButtonBar(activity, txt,
                "", false);


        try {

            // A missing RESPONSE extra makes this throw. The catch then skips all WebView setup,
            // but setupButtons below still runs.
            responseJson = getIntent().getExtras().getString("RESPONSE");
            JSONObject response = new JSONObject(responseJson);
            // This local JSONObject shares its name with the samlResponse field, which is why
            // onResult must write SAMLAuthActivity.this.samlResponse.
            JSONObject samlResponse = response.getJSONObject("NAPP_SAML_PROPS");
            String redirectUrl = samlResponse.getString("SAML_REDIRECT_URL");
            webView = (WebView) findViewById(ViewIds.saml_web_view);


            backupCodeSection = (RelativeLayout) findViewById(ViewIds.backup_code_section);
            headerText = (TextView) findViewById(ViewIds.header_text);
            footerText = (TextView) findViewById(ViewIds.footer_text);
            backupCodeButton = (RelativeLayout) findViewById(ViewIds.backup_code_button);

            headerText.setTypeface(CommonViewUtil.getAppTypeface(activity));
            footerText.setTypeface(CommonViewUtil.getAppTypeface(activity));
            //Show backup code section if backup code is configured
            if (response.has("IS_BACKUP_VC_CONFIGURED") && response.optBoolean("IS_BACKUP_VC_CONFIGURED")) {
                // The backup-code section is visible, and its button wired, only when
                // IS_BACKUP_VC_CONFIGURED is true. onLoadError can reveal the section later even
                // without that flag, and then the button has no listener.
                backupCodeSection.setVisibility(View.VISIBLE);
                backupCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject connectionResponse = new JSONObject(responseJson);
                            if (connectionResponse.has("IS_BACKUP_VC_CONFIGURED")) {
                                if (connectionResponse.optBoolean("IS_BACKUP_VC_CONFIGURED")) {
                                    CommonViewUtil.cancelSessionTimer();
                                    Intent backupcodeintent = new Intent(activity, BackUpCodeAuthActivity.class);
                                    backupcodeintent.putExtra("RESPONSE", responseJson);
                                    // The raw response and this activity's local class name are
                                    // forwarded, so BackUpCodeAuthActivity receives the same
                                    // server data this screen used.
                                    backupcodeintent.putExtra("ACTIVITY", activity.getLocalClassName());
                                    CommonViewUtil.startActivityAndFinish(activity, backupcodeintent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else
                backupCodeSection.setVisibility(View.GONE);


            errorLayout = (LinearLayout) findViewById(ViewIds.error_layout);

            webViewCallback = new DuoWebCallback() {
                @Override
                public void onLoadError(String description) {
                    CommonViewUtil.cancelSessionTimer();
                    String clipped = description;
                    // Long error text is cut to 125 characters plus "...". For example, a
                    // 200-character description shows its first 125 characters followed by "...",
                    // while a 90-character one is shown whole.
                    if (description.length() > 125)
                        clipped = description.substring(0, 125) + "...";
                    TextView errorMessageText = (TextView) findViewById(ViewIds.error_message);
                    errorMessageText.setText(getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_failure_connect_msg) + " " + clipped + " " +
                            getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_failure_suffix_connect_msg));

                    ImageView mobile_Home_imageview = (ImageView) activity.findViewById(ViewIds.home_image);
                    TextView mobile_Home_Text = (TextView) activity.findViewById(ViewIds.home_text);
                    mobile_Home_imageview.setVisibility(View.GONE);
                    mobile_Home_Text.setVisibility(View.GONE);
                    // The WebView is swapped for the error panel, and the backup-code section is
                    // shown as an alternative route.
                    backupCodeSection.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUrlNotAuthorized() {
                    // If the named string resource is missing, the alert shows an empty message.
                    // Request code 18 still sends the user home.
                    String erroMessage = "";
                    try {
                        int resID = getResources().getIdentifier("adssp_mobile.common.text.url_not_authorized", "string", getPackageName());
                        erroMessage = getResources().getString(resID);

                    } catch (Exception e) {

                    }

                    CommonViewUtil.showAlertForResult(activity,
                            erroMessage, new Intent(),
                            18);

                }

                @Override
                public void onLoadFinished() {
                    // This pairs with the showDialog call made just before loadUrl.
                    dismissDialog();
                }

                @Override
                public void onRestartAuthentication() {
                    CommonViewUtil.cancelSessionTimer();
                    Intent verifyIntent = new Intent(context, VerifyUserActivity.class);//Default → User is asked to verify
                    if (AppUtils.getStringPref("OPERATION").equalsIgnoreCase("twoFactor"))
                        verifyIntent = new Intent(context, LoginActivity.class);//Login → User is asked to verify
                    verifyIntent.putExtra("OPERATION", operation);
                    CommonViewUtil.startActivityAndFinish(activity, verifyIntent);
                }

                @Override
                public void onResult(String url) {

                    try {
                        // Strip the result prefix and submit the decoded sec_response value
                        url = URLDecoder.decode(url.replace("napp::/result?", ""), "UTF-8");
                        // For example, "napp::/result?sec_response=abc%3D" loses its prefix,
                        // decodes to "sec_response=abc=", and is stored as "abc=". URLDecoder also
                        // turns any "+" into a space.
                        SAMLAuthActivity.this.samlResponse = url.replace("sec_response=", "");
                        SAMLAuthActivity.this.submitSamlResponse();

                    } catch (Exception e) {
                        Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());
                    }
                }
            };

            //Web view binding
            DuoWebBinder.bind(activity, webView, webViewCallback, "*");

            // Builds numbered below 6306 replace the WebView's default user agent with a fixed
            // one.
            if (AppUtils.getBuildNo() < 6306)
                webView.getSettings().setUserAgentString("ssp-mobile-saml-webview");

            // JsBackInterface is exposed to page scripts under the global name WebviewJSInterface.
            webView.addJavascriptInterface(new JsBackInterface(this), "WebviewJSInterface");

            // The dialog is shown before the load starts so that onLoadFinished has something to
            // dismiss.
            showDialog();

            webView.loadUrl(redirectUrl);
            // If OPERATION is missing, this throws after the page has started loading, so the
            // session timer below is never started.
            operation = response.getString("OPERATION");
            CommonViewUtil.startSessionTimer(activity, response);

        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());
        }
        // This runs outside the try block, so the logout and verify controls are wired even when
        // parsing the response failed.
        setupButtons();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The paused activity is recorded in AppUtils on every pause.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity SAMLAuthActivity");
        // If NotificationHelper reports that the current activity was updated and has a pending
        // intent, that intent is started on top of this screen.
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent action = NotificationHelper.getPendingIntent(activity);
            if (action != null) {
                startActivity(action);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity SAMLAuthActivity");
    }

}
