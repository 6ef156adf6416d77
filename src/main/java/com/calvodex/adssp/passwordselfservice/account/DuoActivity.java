/*
 * Runs the Duo step of a login or self-service flow inside a WebView. onCreate reads the server's
 * JSON from the RESPONSE extra and picks Duo Web v2, a local page built by buildDuoHtml, or v4,
 * the server's redirect URI. It then binds a DuoWebCallback, shows a loading dialog and starts the
 * session timer. When the web step reports a result, the callback posts either the signed
 * sig_response or the v4 transaction ID to the endpoint LoginFlowRouter derives from that same
 * RESPONSE. onResponse turns the reply into an alert, a next screen or a return home, and request
 * codes 18 and 22 tie those alerts to the branches in onActivityResult.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.notification.NotificationHelper;

import duoweb.DuoWebCallback;
import duoweb.DuoWebBinder;

/**
 * Serves as its own ResponseCallback, so every post made from this screen reports back to
 * onResponse on this instance.
 */
public class DuoActivity extends Activity implements FlowCodes,  ResponseCallback
    {
    /**
     * response holds the raw RESPONSE JSON for the life of the screen, because both post methods
     * and the backup-code handler re-read it. apiHostName and sigRequest feed buildDuoHtml,
     * sigResponse is filled by the callback just before sendSignedResponse, and operation is
     * passed on when authentication restarts.
     */
    String response, apiHostName, sigRequest, sigResponse, operation;
    /**
     * context, listener and activity all point at this instance, so the anonymous listeners below
     * can use the activity without writing DuoActivity.this.
     */
    Context context = this;
    ResponseCallback listener = this;
    Activity activity = this;
    /**
     * Stays null until showLoadingDialog runs; dismissDialog checks for that.
     */
    Dialog progressDialog = null;
    private RelativeLayout backupCodeLayout;
    private WebView webView;
    /**
     * Set only on the v4 path, falling back to an empty string when the response has no
     * DUO_V4_TRANSACTION_ID; sendTransactionRequest posts it.
     */
    String transactionId;
    private RelativeLayout backupLayout;
    private TextView titleTextView, messageTextView;
    private Button helpButton;
    /**
     * Chooses what onCreate loads: 2 builds local HTML and 4 loads redirectUri.
     */
    int duoVersion;
    String redirectUri;
    DuoWebCallback webListener;

    public String buildDuoHtml()
    {
        try
        {
            String iframeHTML = "<iframe onload=\"android::/loaded\" align=\"middle\" data-host=\"" + apiHostName +
                    "\"data-post-action=\"napp://result\" data-sig-request=\"" + sigRequest + "\" " +
                    "id=\"duo_iframe\" width=\"100%\" height=\"420\" frameborder=\"0\"></iframe>\n";

            String html = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; " +
                    "charset=UTF-8\" />\n</head>\n" +
                    "<body>\n" +
                    "<div id=\"" + "DUO_Enrollment_frame\" >" +
                    "\t<script type=\"text/JavaScript\" src=\"" + "Duo-Web-v2.min.js\"></script>" +
                    "\t<script type=\"text/JavaScript\"> function duoResult(){" +
                    " activity.testMethod(); }</script>" +
                    iframeHTML + "</div></body></html>\n";
            return html;
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());
        }
        return null;
    }

    /**
     * Shows a title-less dialog over a transparent window; it stays up until the callback's
     * onLoadFinished calls dismissActivityDialog.
     */
    private void showLoadingDialog(){
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(LayoutIds.dialog_loading);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Posts the sig_response captured by onResult, with the CSRF token, to the endpoint
     * LoginFlowRouter picks from the stored RESPONSE and the OPERATION preference. The same Date
     * goes to putOneAuthHeaders and to the task. Without network it shows the generic alert and
     * posts nothing; any exception is only logged.
     */
    public void sendSignedResponse()
    {
        try
        {
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("sig_response", sigResponse);
            postData.put("adscsrf", AppUtils.getCsrfToken());
            String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));
            Date date = new Date();
            AppUtils.putOneAuthHeaders(date, context, postData, apiEndpoint);
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndpoint;
            if (CommonViewUtil.isNetworkAvailable(activity))
                {
                // The session timer is stopped before the post; onResponse stops it
                // again whatever the outcome.
                CommonViewUtil.cancelSessionTimer();
                // The task sends the same Date as idm-date, so the signature matches it.
                ServerPostTask task = new ServerPostTask(postData, activity, getResources().getString(ResourceIds.AUTHENTICATING), listener);
                task.setTimestamp(date);
                task.execute(url);
            }
            else
                CommonViewUtil.showGenericAlert(activity);
        }
        catch(Exception e){Log.d("ADSSPApplication"," Exception occurred :: "+e.getMessage());}
    }

    /**
     * Handles the reply to either post, checking in order: an ERROR payload, a non-empty eSTATUS,
     * a STATUS array whose first object has entries, and otherwise success. Only the last branch
     * moves straight to the next screen. The others show an alert whose request code decides what
     * onActivityResult does afterwards.
     */
    @Override
    public void onResponse(String httpPostResponse)
    {
        try
        {
            CommonViewUtil.cancelSessionTimer();
            if (AppUtils.hasErrorJson(httpPostResponse))
            {
                String alertMessage = new JSONObject(httpPostResponse).getString("ERROR");
                Intent intent = new Intent();
                // Set to false before the ERROR alert; that alert's request code 18 leads to
                // AppUtils.goHome in onActivityResult.
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity,alertMessage,intent, 18);
                return;
            }
            JSONObject jsonResponse = new JSONObject(httpPostResponse);
            if (jsonResponse.has("eSTATUS") && jsonResponse.getString("eSTATUS").length() > 0)
            {
                String eStatusValue = jsonResponse.getString("eSTATUS");
                try
                {   /*Gets the resource ID of the application string named by the server's status key.*/
                    int resId = getResources().getIdentifier(eStatusValue, "string", getPackageName());
                    // If the key names no string resource, getIdentifier returns 0 and getString
                    // throws, so the empty catch keeps the raw key as the alert text.
                    eStatusValue = "" + getResources().getString(resId);
                }
                catch (Exception e){}
                // The next-screen intent is prepared now and tied to request code 22, whose
                // onActivityResult branch starts the Intent returned under EXTRA_INTENT.
                Intent intent = LoginFlowRouter.createActivityIntent(jsonResponse, context,activity,DuoActivity.class);
                CommonViewUtil.showAlertForResult(activity, eStatusValue, intent, 22);
            }
            else if (jsonResponse.has("STATUS") && jsonResponse.getJSONArray("STATUS").length() > 0 &&
                    jsonResponse.getJSONArray("STATUS").getJSONObject(0).length() > 0)
            {
                String alertMessage = AppUtils.getStatusMessages(jsonResponse, activity);
                CommonViewUtil.showAlertForResult(activity,alertMessage,null, 18);
            }
            else
            {
                // On the success path the timer is stopped again, and the screen LoginFlowRouter
                // picks for this reply and the OPERATION preference replaces this one.
                CommonViewUtil.cancelSessionTimer();
                Intent intent = LoginFlowRouter.createNextIntent(jsonResponse, AppUtils.getStringPref("OPERATION"), context);
                CommonViewUtil.startActivityAndFinish(activity, intent);
            }
        }
        catch(Exception e){Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());}
    }

    /**
     * Builds the handlers DuoWebBinder calls from the WebView. They close the loading dialog, post
     * the Duo outcome, report a URL that is not authorized, or restart the flow.
     */
    DuoWebCallback createDuoWebCallback()
        {
        DuoWebCallback listener = new DuoWebCallback() {
            @Override
            public void onLoadFinished() {
                dismissActivityDialog(DuoActivity.this);
            }

            @Override
            public void onPageLoaded(String newUrl)
                {
                }

            @Override
            public void onResult(String newUrl) {
                try{
                    // A URL with a sig_response parameter is posted by sendSignedResponse.
                    // Otherwise only status=success triggers sendTransactionRequest; any other
                    // status, or none, is ignored and the page stays. For example,
                    // ...?status=success posts the transaction ID, while ...?status=denied does
                    // nothing.
                    Uri url = Uri.parse(newUrl);
                    Set<String> paramNames = url.getQueryParameterNames();
                    if (paramNames.contains("sig_response"))
                    {
                        sigResponse = url.getQueryParameter("sig_response");
                        sendSignedResponse();
                    }
                    else {
                        String status = url.getQueryParameter("status");
                        if (status != null && status.equals("success")) {
                            sendTransactionRequest();
                        }
                    }
                }catch(Exception e){Log.d("ADSSPApplication"," Exception occurred :: "+e.getMessage());}

            }

            @Override
            public void onUrlNotAuthorized()
                {
                // Starts empty, so if the string resource is missing the alert still appears, with
                // no text; request code 18 then sends the user home.
                String alertMessage = "";
                try
                    {
                    int id = getResources().getIdentifier("adssp_mobile.common.text.url_not_authorized", "string", getPackageName());
                    alertMessage = getResources().getString(id);
                }catch(Exception e){}
                CommonViewUtil.showAlertForResult(activity,alertMessage,new Intent(), 18);
            }

            @Override
            public void onRestartAuthentication()
                {
                // Returns to VerifyUserActivity, or to LoginActivity when the stored OPERATION
                // preference equals twoFactor ignoring case. It passes on the operation read from
                // the response JSON rather than the preference.
                CommonViewUtil.cancelSessionTimer();
                Intent intent = new Intent(context, VerifyUserActivity.class);
                if(AppUtils.getStringPref("OPERATION").equalsIgnoreCase("twoFactor"))
                {
                    intent = new Intent(context, LoginActivity.class);
                }
                intent.putExtra("OPERATION", operation);
                CommonViewUtil.startActivityAndFinish(activity, intent);
            }
        };
        return listener;
    }

    /**
     * Makes the same post as sendSignedResponse but carries duoV4TransactionID from onCreate
     * instead of sig_response; its reply also arrives at onResponse.
     */
    public void sendTransactionRequest()
        {
        try
            {
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("duoV4TransactionID", transactionId);
            postData.put("adscsrf", AppUtils.getCsrfToken());
            String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));
            Date date = new Date();
            AppUtils.putOneAuthHeaders(date, context, postData, apiEndpoint);
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndpoint;
            if (CommonViewUtil.isNetworkAvailable(activity))
                {
                CommonViewUtil.cancelSessionTimer();
                ServerPostTask task = new ServerPostTask(postData, activity, getResources().getString(ResourceIds.AUTHENTICATING), listener);
                task.setTimestamp(date);
                task.execute(url);
            }
            else
                {
                CommonViewUtil.showGenericAlert(activity);
            }
        }catch(Exception e){Log.d("ADSSPApplication"," Exception occurred :: "+e.getMessage());}
    }

    /**
     * Code 18, used by the ERROR, STATUS and unauthorized-URL alerts, goes home. Code 22, used by
     * the eSTATUS alert, starts the Intent stored under EXTRA_INTENT in the returned data when one
     * is present. Other codes do nothing, and exceptions are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            switch (requestCode) {
                case 18:
                    AppUtils.goHome(activity);
                    break;
                case 22:
                    Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (intent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                    break;
            }
        }
        catch(Exception e){Log.d("ADSSPApplication"," Exception occurred :: "+e.getMessage());}
    }

    /**
     * Back leaves only when showThrottledToast returns true; then the session is logged out, home
     * is opened and the default back handling finishes this screen.
     */
    @Override
    public void onBackPressed()
    {
        if(CommonViewUtil.showThrottledToast(activity, ResourceIds.INFORMATION_TOGGLE_EXIT_INTENDED_OPERATION))
        {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonViewUtil.applyScreenOrientation(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_duo);
        String buttonBarTitle = getResources().getString(ResourceIds.DUO_AUTHENTICATION);
        try
        {
            // Everything below depends on this extra. If it, or OPERATION inside it, is missing,
            // the exception skips the rest of the block, so no page loads and no timer starts,
            // though the help button is still wired afterwards.
            response = this.getIntent().getExtras().getString("RESPONSE");
            JSONObject jsonObject = new JSONObject(response);
            apiHostName = jsonObject.optString("API_HOST_NAME");
            sigRequest = jsonObject.optString("SIG_REQUEST");
            String signError = jsonObject.optString("SIGN_ERROR");
            operation = jsonObject.getString("OPERATION");
            // Duo Web v2 renders a local iframe page; v4 loads the server's redirect URI
            duoVersion=2;
            if (jsonObject.has("DUO_V4_REDIRECT_URI")) {
                duoVersion = 4;
                redirectUri = jsonObject.optString("DUO_V4_REDIRECT_URI");
                transactionId = jsonObject.has("DUO_V4_TRANSACTION_ID") ? jsonObject.getString("DUO_V4_TRANSACTION_ID") : "";
            }

            // A SIGN_ERROR names a string resource that is shown in the sign-error layout, and
            // sigRequest is blanked so the v2 page gets no signed request.
            if (!AppUtils.isNullOrEmpty(signError)) {
                RelativeLayout signErrorLayout = findViewById(ViewIds.layout_sign_error);
                signErrorLayout.setVisibility(View.VISIBLE);
                sigRequest = "";
                TextView signErrorTextView = findViewById(ViewIds.txt_sign_error);
                int resId = getResources().getIdentifier(signError, "string", activity.getPackageName());
                signErrorTextView.setText(getResources().getString(resId));
            }
            webView = findViewById(ViewIds.webview_duo);
            backupLayout = findViewById(ViewIds.layout_backup);
            titleTextView = findViewById(ViewIds.txt_title);
            messageTextView = findViewById(ViewIds.txt_message);
            backupCodeLayout = findViewById(ViewIds.layout_backup_code);
            titleTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
            messageTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
            CommonViewUtil.updateButtonBar(activity,buttonBarTitle,"",false);
            // The backup-code link shows only when IS_BACKUP_VC_CONFIGURED is true. Its click
            // handler re-reads the stored response and passes it, with this class's local name, to
            // BackUpCodeAuthActivity.
            if(jsonObject.has("IS_BACKUP_VC_CONFIGURED") && jsonObject.optBoolean("IS_BACKUP_VC_CONFIGURED"))
            {
                backupLayout.setVisibility(View.VISIBLE);
                backupCodeLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.has("IS_BACKUP_VC_CONFIGURED") && jsonObject.optBoolean("IS_BACKUP_VC_CONFIGURED"))
                            {
                            CommonViewUtil.cancelSessionTimer();
                            Intent intent = new Intent(activity, BackUpCodeAuthActivity.class);
                            intent.putExtra("RESPONSE", response);
                            intent.putExtra("ACTIVITY", activity.getLocalClassName());
                            CommonViewUtil.startActivityAndFinish(activity, intent);
                            }
                        }catch(Exception e){e.printStackTrace();}
                    }
                });
            }
            else
                backupLayout.setVisibility(View.GONE);
            // The callback is bound and the loading dialog shown before any page load is
            // requested, so onLoadFinished finds a dialog to close.
            webListener = createDuoWebCallback();
            DuoWebBinder.bind(activity, webView, webListener,"*");
            showLoadingDialog();
            if(duoVersion==2)
            {
                String html = buildDuoHtml();
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
            else if(duoVersion==4)
            {
                webView.loadUrl(redirectUri);
            }
            // The session timer starts only after the page load was requested, using the same
            // response JSON.
            CommonViewUtil.startSessionTimer(activity, jsonObject);
        }catch(Exception e){Log.d("ADSSPApplication"," Exception occurred :: "+e.getMessage());}
        setupHelpButton();
    }

    /**
     * btn_cancel works as the exit: with network it logs out and goes home, otherwise it shows the
     * generic alert and stays.
     */
    private void setupHelpButton() {
        helpButton=findViewById(ViewIds.btn_cancel);
        helpButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonViewUtil.isNetworkAvailable(activity)) {
                        AppUtils.logoutAndGoHome(activity,true);
                    } else {
                        CommonViewUtil.showGenericAlert(activity);
                    }
                }
        });
    }

    /**
     * Called from the callback's onLoadFinished to close the given activity's loading dialog.
     */
    static void dismissActivityDialog(DuoActivity activity)
        {
        activity.dismissDialog();
    }

    /**
     * Guarded so a dialog that was never created, or is already closed, is left alone.
     */
    private void dismissDialog()
        {
        if (progressDialog != null && progressDialog.isShowing())
            {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause()
        {
        super.onPause();
        // Records this screen with AppUtils as the paused activity.
        AppUtils.setPausedActivity(activity);
    }
    @Override
    public void onStart ()
    {
        super.onStart();
        Log.d("ADSSPApplication","Application started Activity DuoAuthenticatorActivity");
        // When updateCurrentActivity returns true, any pending intent NotificationHelper holds is
        // started over this screen.
        if(NotificationHelper.updateCurrentActivity(activity))
        {
            Intent notificationIntent = NotificationHelper.getPendingIntent(activity);
            if(notificationIntent!=null)
            {
                startActivity(notificationIntent);
            }
        }
    }
    @Override
    public void onStop ()
    {
        super.onStop();
        Log.d("ADSSPApplication","Application stopped Activity DuoAuthenticatorActivity");
    }
}
