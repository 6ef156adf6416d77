/*
 * Screen where a user enters an email address to have multi-factor backup codes mailed, with a
 * button and a link that go to the backup code entry screen. The send button validates the address
 * and posts it to the recovery API. When launched with MFA_NOTIF, checkOneAuthRequests instead
 * asks the server for pending mobile authenticator requests. Both requests report to the same
 * onResponse, and the awaitingOneAuth flag tells it which request the reply belongs to. Alerts and
 * OneAuthActivity hand control back through onActivityResult under request codes 18, 23 and 25.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.account.OneAuthActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

public class BackUpCodeSendMailActivity extends Activity implements FlowCodes, ResponseCallback {
    String response;
    /**
     * Set from the MFA_NOTIF extra in onCreate. It adds MODE_NAME to the authenticator check and
     * decides what happens when no request is pending.
     */
    private boolean mfaNotification = false;
    /**
     * True only between posting the authenticator check and handling its reply, so onResponse can
     * route the reply of that one request.
     */
    private boolean awaitingOneAuth = false;
    /**
     * This activity, passed to every ServerPostTask so that replies arrive in onResponse.
     */
    private ResponseCallback responseHandler = BackUpCodeSendMailActivity.this;
    Button sendMailButton, backUpCodeButton;
    TextView backUpCodeLink;
    Activity activity = this;
    Context context = this;

    /**
     * Looks up views by id, so it must run after setContentView, as onCreate does.
     */
    public void setupListeners() {
        sendMailButton = (Button) findViewById(ViewIds.sendMailButton);
        backUpCodeButton = (Button) findViewById(ViewIds.backUpCodeButton);
        backUpCodeLink = (TextView) findViewById(ViewIds.backUpCodeLink);
        sendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText emailField = (EditText) findViewById(ViewIds.emailField);
                    String emailId = emailField.getText().toString();
                    // A rejected address shows an alert and empties the field. A valid address is
                    // sent only when the network is available; offline, a generic alert is shown
                    // and nothing is posted.
                    if (SelfServiceValidator.isValidEmail(emailId)) {
                        if (CommonViewUtil.isNetworkAvailable(activity)) {
                            // The request body carries only the address under TO_MAILID, and the
                            // URL is the stored server base plus the emailBackupCode operation.
                            HashMap receiverData = new HashMap();
                            receiverData.put("TO_MAILID", emailId);
                            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "MFARecoveryAPI?operation=emailBackupCode&PRODUCT_NAME=ADSSP";
                            // awaitingOneAuth is false for this request, so onResponse handles its
                            // reply in the STATUS_TYPE or SUCCESS_MESSAGE branch.
                            new ServerPostTask(receiverData, activity, getResources().getString(ResourceIds.loadingMessage), responseHandler).execute(url);
                        } else {
                            CommonViewUtil.showGenericAlert(activity);
                        }
                    } else {
                        CommonViewUtil.showAlert(context, activity.getResources().getString(ResourceIds.invalidEmailMessage));
                        emailField.setText("");
                    }
                } catch (Exception e) {
                    // Any exception while building or sending the request is only logged, and the
                    // screen shows nothing.
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
            }
        });
        // The button and the link below behave the same way: they open BackUpCodeActivity and
        // finish this screen, or show a generic alert when offline.
        backUpCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    Intent backUpCodeIntent = new Intent(activity, BackUpCodeActivity.class);
                    CommonViewUtil.startActivityAndFinish(activity, backUpCodeIntent);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }

            }
        });
        backUpCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    Intent backUpCodeIntent = new Intent(activity, BackUpCodeActivity.class);
                    CommonViewUtil.startActivityAndFinish(activity, backUpCodeIntent);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * Posts a query for pending mobile authenticator requests. Its reply is handled by the
     * awaitingOneAuth branch of onResponse.
     */
    public void checkOneAuthRequests() {
        try {
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP";
            AppUtils.putStringPref("OPERATION", "CheckOneAuth");
            HashMap requestParameterMap = new HashMap();
            Date d = new Date();
            // The same Date goes into the request headers here and into the task through
            // setTimestamp, so both carry one timestamp.
            AppUtils.putOneAuthHeader(d, context, requestParameterMap, "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP");
            if (mfaNotification) {
                // MODE_NAME is sent only for launches from a push notification.
                requestParameterMap.put("MODE_NAME", "PUSH_NOTIFICATION_AUTH");
            }
            requestParameterMap.put("USER_LOGGED_IN", "true");
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                ServerPostTask serverPostTask;
                // The flag is set before execute so that the reply, which arrives later, is routed
                // to the authenticator branch.
                awaitingOneAuth = true;
                serverPostTask = new ServerPostTask(requestParameterMap, activity, getResources().getString(ResourceIds.loadingMessage), responseHandler);
                serverPostTask.setTimestamp(d);
                serverPostTask.execute(url);
            } else {
                Intent homeAction = new Intent();
                // Offline, the alert uses request code 18, and dismissing it returns to
                // HomeActivity.
                CommonViewUtil.showAlertForResult(activity, getResources().getString(ResourceIds.networkUnavailableMessage), homeAction, 18);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
        }
    }

    @Override
    public void onResponse(String serverResponse) {
        try {
            // An error reply cancels the session timer, turns off HomeActivity.homeRequestEnabled
            // and shows the ERROR text under code 18, which leads back home.
            if (AppUtils.hasErrorJson(serverResponse)) {
                CommonViewUtil.cancelSessionTimer();
                JSONObject jsonObject = new JSONObject(serverResponse);
                String errorMessage = jsonObject.getString("ERROR");
                Intent errorAction = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMessage, errorAction, 18);
            } else if (!AppUtils.isNullOrEmpty(serverResponse)) {
                CommonViewUtil.cancelSessionTimer();
                JSONObject jsonObject;
                jsonObject = new JSONObject(serverResponse);

                // Reply to checkOneAuthRequests. The flag is cleared first so that a later mail
                // reply is not mistaken for it.
                if (awaitingOneAuth) {
                    awaitingOneAuth = false;
                    // A MOBILE_ONE_AUTH_REQ of "true" (any case) opens OneAuthActivity with the
                    // whole reply and the MODE_NAME of the pending request. Its return arrives as
                    // code 23.
                    if (jsonObject.getString("MOBILE_ONE_AUTH_REQ").equalsIgnoreCase("true")) {
                        JSONObject oneAuthData = jsonObject.getJSONObject("MOBILE_ONE_AUTH");
                        Intent oneAuthIntent = new Intent(this, OneAuthActivity.class);
                        oneAuthIntent.putExtra("RESPONSE", jsonObject.toString());
                        oneAuthIntent.putExtra("MOBILE_ONE_AUTH_NAME", oneAuthData.getString("MODE_NAME"));
                        oneAuthIntent.putExtra("FROM_PRODUCT", true);
                        oneAuthIntent.putExtra("FROM_HOME", false);
                        CommonViewUtil.startActivityForResultWithFade(activity, oneAuthIntent, 23);
                    } else {
                        // When launched from a notification and nothing is pending, a toast
                        // explains this and the screen is relaunched through a fresh intent
                        // without the notification path. In any other case only a toast is shown.
                        if (mfaNotification) {
                            mfaNotification = false;
                            CommonViewUtil.showToast(this, getResources().getString(ResourceIds.notificationRequestUnavailableMessage));
                            Intent mfaIntent = AppUtils.createBackUpCodeSendMailIntent(this, null);
                            startActivity(mfaIntent);
                            finish();
                        } else {
                            CommonViewUtil.showToast(this, getResources().getString(ResourceIds.noAuthRequestMessage));
                        }
                    }
                } else if (jsonObject.has("STATUS_TYPE")
                        && jsonObject.getInt("STATUS_TYPE") == 0) {
                    String message = jsonObject.getString("ERROR_MESSAGE");
                    try {
                        // ERROR_MESSAGE is tried as a string resource name. getIdentifier returns
                        // 0 for an unknown name, getString(0) then throws, and the catch keeps the
                        // server text as it came.
                        int id = getResources().getIdentifier(message, "string", getPackageName());
                        message = "" + getResources().getString(id);
                    } catch (Exception e) {
                        message = "" + message;
                    }
                    CommonViewUtil.showAlert(activity, message);
                } else {
                    // Any other parsed reply counts as success. SUCCESS_MESSAGE gets the same
                    // resource-name lookup, and the alert under code 25 carries an intent for
                    // BackUpCodeActivity, which case 25 opens.
                    CommonViewUtil.cancelSessionTimer();
                    String successResponse = jsonObject.getString("SUCCESS_MESSAGE");
                    try {
                        int id = getResources().getIdentifier(successResponse, "string", getPackageName());
                        successResponse = "" + getResources().getString(id);
                    } catch (Exception e) {
                        successResponse = "" + successResponse;
                    }
                    Intent closeIntent = new Intent(activity, BackUpCodeActivity.class);
                    CommonViewUtil.showAlertForResult(activity, successResponse, closeIntent, 25);
                }

            } else {
                // A null or empty reply shows the generic error under code 18, so the user is sent
                // home.
                Intent homeAction = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources().getString(ResourceIds.genericErrorMessage), homeAction, 18);
            }
        } catch (Exception e) {
            // Parse failures, such as a missing ERROR, SUCCESS_MESSAGE or MOBILE_ONE_AUTH key,
            // also end in the generic error and the return home.
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            Intent homeAction = new Intent();
            CommonViewUtil.showAlertForResult(activity, getResources().getString(ResourceIds.genericErrorMessage), homeAction, 18);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Routing depends only on requestCode; resultCode is not read.
            switch (requestCode) {
                // Alert dismissed: return to the home screen
                case 18: {
                    Intent intent = new Intent(context, HomeActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and removes the
                    // activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
                break;
                // Returned from OneAuthActivity
                case 23: {
                    // Whatever OneAuthActivity returned, this screen is reopened through a fresh
                    // intent. If that intent is null, the current screen simply stays.
                    Intent mfaIntent = AppUtils.createBackUpCodeSendMailIntent(context, null);
                    if (mfaIntent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, mfaIntent);
                    }
                }
                break;
                // Success alert dismissed: open the intent it carries
                case 25:
                    Intent openIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (openIntent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, openIntent);
                    }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen first. The backup code screen then opens when
        // online; offline, only a generic alert is attempted.
        super.onBackPressed();
        if (CommonViewUtil.isNetworkAvailable(activity)) {
            Intent backUpCodeIntent = new Intent(activity, BackUpCodeActivity.class);
            CommonViewUtil.startActivityAndFinish(activity, backUpCodeIntent);
        } else {
            CommonViewUtil.showGenericAlert(activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.sendMailLayout);
        String headerOne = getResources().getString(ResourceIds.sendMailHeaderTitle);
        String headerTwo = getResources().getString(ResourceIds.sendMailHeaderSubtitle);
        CommonViewUtil.updateButtonBar(activity, headerOne, headerTwo, true);
        EditText emailField = (EditText) findViewById(ViewIds.emailField);
        TextView emailLabel = (TextView) findViewById(ViewIds.emailLabel);
        emailField.setTypeface(CommonViewUtil.getAppTypeface(activity));
        emailLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rootLayout), activity);
        setupListeners();
        try {
            // The RESPONSE extra holds JSON that starts the session timer. The backup code section
            // is shown only when IS_BACKUP_VC_CONFIGURED is present, whatever its value. If the
            // extra is missing or malformed, the error is only logged.
            response = getIntent().getExtras().getString("RESPONSE");
            JSONObject jsonObject = new JSONObject(response);
            CommonViewUtil.startSessionTimer(activity, jsonObject);
            RelativeLayout backUpCodeLayout = (RelativeLayout) findViewById(ViewIds.backUpCodeLayout);
            backUpCodeLayout.setVisibility(View.INVISIBLE);
            if (jsonObject.has("IS_BACKUP_VC_CONFIGURED")) {
                backUpCodeLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
        // A notification launch checks for pending authenticator requests at once. Any other
        // launch looks for a pending notification intent instead.
        mfaNotification = getIntent().hasExtra("MFA_NOTIF") && getIntent().getBooleanExtra("MFA_NOTIF", false);
        if (mfaNotification) {
            checkOneAuthRequests();
        }
        if (!mfaNotification) {
            if (NotificationHelper.updateCurrentActivity(activity)) {
                Intent moveToPendingIntent = NotificationHelper.getPendingIntent(activity);
                if (moveToPendingIntent != null) {
                    startActivity(moveToPendingIntent);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuIds.optionsMenu, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is recorded here as well as in onPause, before the pending notification
        // intent is checked again on each start.
        AppUtils.setPausedActivity(activity);
        Log.d("ADSSPApplication", "Application started Activity BackUpCodeSendMailActivity");
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent moveToPendingIntent = NotificationHelper.getPendingIntent(activity);
            if (moveToPendingIntent != null) {
                startActivity(moveToPendingIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity BackUpCodeSendMailActivity");
    }
}
