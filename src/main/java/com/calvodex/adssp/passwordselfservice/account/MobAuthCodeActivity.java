/*
 * Shows a screen where the user types a code, checks it with LoginFlowRouter.isValidSixDigitCode,
 * and posts it to the endpoint chosen for the stored OPERATION. onCreate reads the RESPONSE extra
 * and starts the session timer; initViews then wires the submit and resend buttons. ServerPostTask
 * returns the reply to onResponse, which either moves to the next screen or shows an alert whose
 * request code onActivityResult handles. The session timer is cancelled before each post and again
 * on each reply.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

/**
 * Implements ResponseCallback so the post task delivers its reply to onResponse.
 */
public class MobAuthCodeActivity extends Activity implements FlowCodes, ResponseCallback{

    Button                      submitButton;
    Button                      resendButton;
    /**
     * activity, context and listener all point to this instance, for use inside the anonymous
     * listeners.
     */
    Activity                    activity        = MobAuthCodeActivity.this;
    Context                     context         = MobAuthCodeActivity.this;
    private ResponseCallback    listener        = MobAuthCodeActivity.this;
    /**
     * Raw RESPONSE extra; it stays null if the read fails, and is later passed to the backup-code
     * setup and the endpoint lookup.
     */
    String                      response;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if window features are requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.mobAuthCodeLayout);

        String title = getResources().getString(ResourceIds.mobAuthCodeTitle);
        String buttonText = getResources().getString(ResourceIds.headerButtonText);

        CommonViewUtil.updateButtonBar(activity,title, buttonText, false);
        EditText editText = (EditText) findViewById(ViewIds.authCodeInputId);
        TextView inputInfoText = (TextView) findViewById(ViewIds.authCodeLabelId);

        editText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        inputInfoText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rootViewId), activity);
        
        // A missing extra or bad JSON is only logged; the timer is then not started, but initViews
        // still runs.
        try {
            response = getIntent().getExtras().getString("RESPONSE");
            JSONObject responseJson = new JSONObject(response);
            CommonViewUtil.startSessionTimer(activity, responseJson);
        } catch(Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.mobAuthMenu, menu);
        return true;
    }

    /**
     *
     * this method receives the server response
     */
    @Override
    public void onResponse(String response) {
        try {
            CommonViewUtil.cancelSessionTimer();

            // An error reply shows its ERROR text, and request 18 sends the user home when the
            // alert closes.
            if (AppUtils.hasErrorJson(response)) {
                JSONObject responseJson = new JSONObject(response);
                String alertmessage = responseJson.getString("ERROR");
                Intent resIntent = new Intent();

                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, alertmessage, resIntent, 18);
            } else {
                JSONObject responseJson = new JSONObject(response);

                // Here a non-empty eSTATUS alone marks failure. Its text is looked up as a string
                // resource name, and the raw text is shown when that lookup throws.
                if (responseJson.has("eSTATUS") && responseJson.getString("eSTATUS").length() > 0) {
                    String alertmessage = responseJson.getString("eSTATUS");

                    try {
                        int resID = getResources().getIdentifier(alertmessage, "string", getPackageName());
                        alertmessage = ""+getResources().getString(resID);
                    }
                    catch(Exception e){
                        alertmessage = ""+alertmessage;
                    }
                    
                    // Request 7: once the alert closes, onActivityResult starts this intent and
                    // finishes, moving to whatever screen the router built.
                    Intent resIntent = LoginFlowRouter.createActivityIntent(responseJson, MobAuthCodeActivity.this, activity, MobAuthCodeActivity.class);

                    CommonViewUtil.showAlertForResult(activity, alertmessage, resIntent, 7);
                } else if (!responseJson.has("STATUS") || responseJson.getJSONArray("STATUS").length() <= 0 || responseJson.getJSONArray("STATUS").getJSONObject(0).length() <= 0) {
                    // Absent or empty STATUS means success. The timer was already cancelled at the
                    // top of this method, so this call only repeats that.
                    CommonViewUtil.cancelSessionTimer();

                    Intent intent = LoginFlowRouter.createNextIntent(responseJson, AppUtils.getStringPref("OPERATION"), MobAuthCodeActivity.this);
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                } else {
                    // Other STATUS entries become the alert text, and request 18 then goes home.
                    String alertmessage = AppUtils.getStatusMessages(responseJson, activity);

                    Intent resIntent = null;
                    CommonViewUtil.showAlertForResult(activity, alertmessage, resIntent, 18);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
        }
    }

    /**
     * handles activity results
     * 
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is ignored; only the request code chooses the action.
        switch (requestCode) {
        // alert closed after an error: go home
        case 18:
            try {
                AppUtils.goHome(activity);
            } catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
            }
            break;
        // alert closed after a failed status: open the returned activity
        case 7:
            try {
                Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);

                if (intent != null) {
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
            } catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
            }

            break;
        }
    }

    /**
     *
     * this method used to initialize the views
     */
    public void initViews() {
        AppUtils.setupBackupCodeButton(response, activity);
        submitButton = (Button) findViewById(ViewIds.submitButtonId);
        resendButton = (Button) findViewById(ViewIds.resendButtonId);
        final MobAuthCodeActivity self = MobAuthCodeActivity.this;

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    EditText editText = (EditText) findViewById(ViewIds.authCodeInputId);

                    // The text is read as typed, without trimming, before validation.
                    String AuthCode = editText.getText().toString();

                    // Input that fails the check clears the field and shows the invalid-code alert
                    // without contacting the server.
                    if (LoginFlowRouter.isValidSixDigitCode(AuthCode)) {
                        if (CommonViewUtil.isNetworkAvailable(activity)) {
                            // A new map is built on each click, unlike MailSMSCodeActivity, which
                            // reuses one map.
                            HashMap params = new HashMap();

                            params.put("AUTH_CODE", AuthCode);

                            // time is the current time in epoch milliseconds sent as a decimal
                            // string; for example, one second after the epoch is sent as "1000".
                            Time now = new Time();
                            now.setToNow();

                            params.put("time", Long.toString(now.toMillis(false)));
                            params.put("adscsrf", AppUtils.getCsrfToken());

                            String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));

                            // The same Date goes to the header helper and to the task, so both use
                            // one moment.
                            Date timestamp = new Date();

                            AppUtils.putOneAuthHeaders(timestamp, self, params, apiEndpoint);

                            String requestUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndpoint;

                            // The timer stops only once a request is about to go out; when offline
                            // it keeps running.
                            CommonViewUtil.cancelSessionTimer();

                            ServerPostTask loginPostRequest = new ServerPostTask(params, activity, activity.getResources().getString(ResourceIds.progressMessage), getListener(MobAuthCodeActivity.this));

                            loginPostRequest.setTimestamp(timestamp);
                            loginPostRequest.execute(requestUrl);
                        } else {
                            CommonViewUtil.showGenericAlert(activity);
                        }
                    } else {
                        editText.getText().clear();
                        CommonViewUtil.showAlert(self, activity.getResources().getString(ResourceIds.invalidAuthCodeMessage));
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resend makes no server call: when online it logs out and goes home.
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * this method is called when back button is pressed and shows alert
     */
    @Override
    public void onBackPressed() {
        // Logout and the default back action happen only when showThrottledToast returns true.
        if (CommonViewUtil.showThrottledToast(activity, ResourceIds.exitConfirmMessage)) {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    /**
     * Static accessor used by the submit listener; it returns this activity, so replies reach
     * onResponse.
     */
    static ResponseCallback getListener(final MobAuthCodeActivity activity) {
        return activity.listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity MobAuthCodeActivity");
 
        // When NotificationHelper reports an update, the pending intent it holds, if there is one,
        // is started.
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent pendingIntent = NotificationHelper.getPendingIntent(activity);

            if (pendingIntent != null) {
                startActivity(pendingIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity MobAuthCodeActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this activity as the paused one each time it leaves the foreground.
        AppUtils.setPausedActivity(activity);
    }
}
