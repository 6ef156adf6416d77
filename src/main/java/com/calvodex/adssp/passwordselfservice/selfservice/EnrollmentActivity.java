/*
 * Builds the enrollment screen and handles its server replies. onCreate starts in one of three
 * ways: an MFA notification, a RESPONSE extra, or neither. handleResponse stores tokens and
 * counters from the reply, then applyPermittedFields shows or hides each option and wires its
 * click. The enrol and authenticator-request clicks send a ServerPostTask whose reply comes back
 * to onResponse. Alerts in this class are passed request code 18, which onActivityResult turns
 * into a return to HomeActivity. Code 23 rebuilds this screen from the static responseJson. The
 * lifecycle hooks keep AppUtils' record of the paused activity current.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

/**
 * Landing screen for a user whose PERMITED_FIELDS.FORWARD is "Enrollment". It is started by
 * AppUtils.createEnrollmentIntent with the login (or change-password) reply in the RESPONSE extra,
 * PUSH_ALERT "true" after a push login, or by AlertBox with MFA_NOTIF after an MFA notification.
 * The user enrols this device as a second factor (EnrollmentAPI enrollApp, offered while
 * PERMITED_FIELDS.IS_PUSH_CONFIGURED is false) and reaches the other permitted options from here.
 * Every server reply arrives in onResponse; mobileAuthPending marks the authenticator-request check.
 */
public class EnrollmentActivity extends Activity implements DialogCallback, ResponseCallback {

    /**
     * All three alias this activity, so the anonymous click listeners below can pass the activity,
     * its context and its ResponseCallback without qualifying this.
     */
    Context context = this;
    Activity activity = this;
    private ResponseCallback callback = this;

    /**
     * The last reply shown here. It is static, as in ChangePasswordActivity, so a screen reopened
     * from an MFA notification (which carries no RESPONSE) can be rebuilt from it.
     */
    static JSONObject responseJson;

    /**
     * Set from the MFA_NOTIF extra in onCreate. When set, checkMobileAuthRequests adds MODE_NAME,
     * and a reply with no pending request reopens the screen from responseJson. It is cleared once
     * that reopening happens.
     */
    private boolean fromMfaNotif = false;
    /**
     * Set just before the authenticator check is executed, so the next reply that reaches the
     * success branch of onResponse is read as that check's reply and not as an enrollApp reply.
     */
    private boolean mobileAuthPending = false;
    /**
     * Read from IS_MOBILE_APP_AUTH_ENABLED in handleResponse; together with a stored
     * ONE_AUTH_UNIQUE_TOKEN it decides whether the authenticator-request link is shown.
     */
    private boolean mobileAppAuthEnabled = false;
    /**
     * Pending-request count from the reply. It is appended to the link label only when above 0,
     * e.g. 3 gives the label followed by " [3]".
     */
    int mobileAuthReqCount = 0;

    @Override
    public void onResponse(String response) {
        try {
            // Error JSON is tested first. It shows the reply's ERROR text, or the generic 400 help
            // text when ERROR is absent, and turns off HomeActivity.homeRequestEnabled.
            if (AppUtils.hasErrorJson(response)) {
                JSONObject responseObj = new JSONObject(response);
                String errorMsg = responseObj.optString("ERROR", activity.getString(R.string.ssp_help_error_400));
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMsg, new Intent(), 18);
            } else if (AppUtils.isNullOrEmpty(response) || new JSONObject(response).length() <= 0 || AppUtils.hasErrorCode(response)) {
                // Reached for a null or empty reply, an empty JSON object, or a reply with an
                // error code. Only the api_not_authorized status swaps in a more specific message.
                String failureMsg = getResources().getString(R.string.ssp_profile_media_failure);
                if (!AppUtils.isNullOrEmpty(response) && new JSONObject(response).optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_authorized")) {
                    failureMsg = getResources().getString(R.string.ssp_status_ads_restapi_error_api_not_authorized);
                }
                CommonViewUtil.showAlertForResult(activity, failureMsg, new Intent(), 18);
            } else {
                // Any reply that reaches this branch turns homeRequestEnabled back on, even one
                // with neither a pending check nor LOGIN_STATUS, which is otherwise ignored.
                HomeActivity.homeRequestEnabled = true;
                JSONObject reply = new JSONObject(response);
                if (mobileAuthPending) {
                    // Cleared before the reply is read, so a later enrollApp reply is not taken
                    // for another authenticator check.
                    mobileAuthPending = false;
                    // getString throws JSONException when MOBILE_ONE_AUTH_REQ is missing. That
                    // lands in the catch below and shows the generic failure alert.
                    if (reply.getString("MOBILE_ONE_AUTH_REQ").equalsIgnoreCase("true")) {
                        JSONObject mobileAuth = reply.getJSONObject("MOBILE_ONE_AUTH");
                        Intent mobileAuthIntent = AppUtils.createAccountIntent(context, "OneAuthActivity");
                        mobileAuthIntent.putExtra("RESPONSE", reply.toString());
                        // OneAuthActivity gets the full reply plus the MODE_NAME of the
                        // MOBILE_ONE_AUTH object, which must be present when the request flag is
                        // "true".
                        mobileAuthIntent.putExtra("MOBILE_ONE_AUTH_NAME", mobileAuth.getString("MODE_NAME"));
                        mobileAuthIntent.putExtra("FROM_PRODUCT", true);
                        mobileAuthIntent.putExtra("FROM_HOME", false);
                        // Request code 23 reopens this screen when OneAuthActivity returns.
                        CommonViewUtil.startActivityForResultWithFade(activity, mobileAuthIntent, 23);
                    } else if (fromMfaNotif) {
                        // Reached when an MFA-notification launch finds no pending request. The
                        // flag is cleared before the screen is rebuilt.
                        fromMfaNotif = false;
                        CommonViewUtil.showToast(context, getResources().getString(R.string.ssp_dailog_processreq));
                        // A fresh instance is built from the static responseJson, because the
                        // notification launch carried no RESPONSE extra of its own.
                        startActivity(AppUtils.createEnrollmentIntent(context, EnrollmentActivity.responseJson));
                        finish();
                    } else {
                        // On a normal visit with no pending request, only a toast is shown and the
                        // screen stays as it is.
                        CommonViewUtil.showToast(context, getResources().getString(R.string.ssp_forgotpassword_noinbox));
                    }
                } else if (reply.has("LOGIN_STATUS")) {
                    // The enrollApp reply: "true" keeps the current FCM token as oldAppToken.
                    String message = getResources().getString(R.string.ssp_category_login_success_nologinrequired);
                    // The comparison is case-sensitive here, unlike the PUSH_ENROLLMENT_SUCCESS
                    // check. Any other value keeps the default message and leaves the views
                    // untouched.
                    if (reply.getString("LOGIN_STATUS").equals("true")) {
                        AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                        message = getResources().getString(R.string.ssp_profile_deviceregistered);
                        // The enrol button is swapped for the status text directly, without
                        // running applyPermittedFields again.
                        findViewById(R.id.enroll_device_button).setVisibility(View.GONE);
                        findViewById(R.id.enroll_device_status).setVisibility(View.VISIBLE);
                    }
                    CommonViewUtil.showAlert(activity, message);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            // Any exception, including a reply that is not valid JSON, ends here: it is logged and
            // the failure alert goes to HomeActivity through code 18.
            CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_profile_media_failure), new Intent(), 18);
        }
    }

    public void handleResponse(String loginResponse) {
        try {
            // Assigned first, so the static keeps this reply even if a later step throws.
            responseJson = new JSONObject(loginResponse);
            // After a push login the outcome of the push enrolment done with it is reported.
            if (getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                // optString yields "" when the key is absent, so neither branch fires and no alert
                // is shown for a reply without push-enrolment data.
                if (responseJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("true")) {
                    AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                    CommonViewUtil.showAlert(activity, getResources().getString(R.string.ssp_profile_deviceregistered));
                } else if (responseJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("false")) {
                    CommonViewUtil.showAlert(activity, getResources().getString(R.string.ssp_category_login_success_nologinrequired));
                }
            }
            if (responseJson.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(responseJson.getString("AUTH_TOKEN"))) {
                // The token is stored together with the current build number, recorded as
                // AUTH_TOKEN_BUILD_NO.
                AppUtils.putEncryptedString("AUTH_TOKEN", responseJson.getString("AUTH_TOKEN"));
                AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
            }
            if (responseJson.has("ONE_AUTH_UNIQUE_TOKEN") && !responseJson.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty()) {
                // Stored only when non-empty. applyPermittedFields reads the stored copy, so a
                // token saved on an earlier visit also counts.
                AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", responseJson.getString("ONE_AUTH_UNIQUE_TOKEN"));
            }
            // Both values must be set before applyPermittedFields runs, because it reads them to
            // build the authenticator-request link.
            mobileAppAuthEnabled = responseJson.optBoolean("IS_MOBILE_APP_AUTH_ENABLED", false);
            mobileAuthReqCount = responseJson.optInt("MOBILE_APP_AUTH_REQ_COUNT", 0);
            applyPermittedFields(responseJson);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            // A reply that is not JSON, or has no PERMITED_FIELDS, gets the generic failure alert,
            // which leads back to HomeActivity.
            CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_profile_media_failure), new Intent(), 18);
        }
    }

    public void applyPermittedFields(final JSONObject json) throws Exception {
        Button enrollButton = (Button) findViewById(R.id.enroll_device_button);
        TextView enrolledText = (TextView) findViewById(R.id.enroll_device_status);
        TextView changePasswordText = (TextView) findViewById(R.id.change_password_option);
        TextView backupCodesText = (TextView) findViewById(R.id.backup_codes_link);
        TextView mobileAuthText = (TextView) findViewById(R.id.mobile_auth_requests);
        TextView signoutText = (TextView) findViewById(R.id.signout_link);

        // getJSONObject throws when PERMITED_FIELDS is missing, and handleResponse's catch handles
        // that.
        JSONObject permitted = json.getJSONObject("PERMITED_FIELDS");
        // optJSONArray returns null when AVILABLE_OPTIONS is absent, which hides the
        // change-password link.
        JSONArray availableOptions = permitted.optJSONArray("AVILABLE_OPTIONS");

        // The device enrolment is offered only while the server reports push as not configured
        // for this user and the device can receive pushes.
        if (permitted.has("IS_PUSH_CONFIGURED") && !permitted.getBoolean("IS_PUSH_CONFIGURED")
                && !AppUtils.isNullOrEmpty(AppUtils.getFcmToken()) && AppUtils.hasNotificationPermission(context)) {
            enrollButton.setVisibility(View.VISIBLE);
            enrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enrollDevice();
                }
            });
        } else {
            enrollButton.setVisibility(View.GONE);
        }
        // The status text appears only when IS_PUSH_CONFIGURED is true. If the key is missing, or
        // push is unconfigured but there is no FCM token or notification permission, both the
        // button and the text are hidden.
        enrolledText.setVisibility(permitted.optBoolean("IS_PUSH_CONFIGURED", false) ? View.VISIBLE : View.GONE);

        // The option is found by searching the array's JSON text for the quoted string, so it
        // matches ChangePwd as any quoted string in the array. The link is only ever hidden here;
        // otherwise it keeps its layout visibility.
        if (availableOptions != null && availableOptions.toString().contains("\"ChangePwd\"")) {
            changePasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole reply goes to the next screen, so it starts from the same data;
                    // this screen finishes.
                    CommonViewUtil.startActivityAndFinish(activity, AppUtils.createChangePasswordIntent(context, json));
                }
            });
        } else {
            changePasswordText.setVisibility(View.GONE);
        }
        // optBoolean defaults to false, so a missing SHOW_BACKUP_VC_MANAGE hides the backup-codes
        // link.
        if (permitted.optBoolean("SHOW_BACKUP_VC_MANAGE")) {
            backupCodesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonViewUtil.startActivityAndFinish(activity, AppUtils.createBackUpCodeIntent(context, json));
                }
            });
        } else {
            backupCodesText.setVisibility(View.GONE);
        }
        if (mobileAppAuthEnabled && !AppUtils.isNullOrEmpty(AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"))) {
            mobileAuthText.setText(R.string.ssp_requests_take_action);
            if (mobileAuthReqCount > 0) {
                // The count is appended after setText, so the label is rebuilt from the resource
                // text on every call rather than growing.
                mobileAuthText.setText(mobileAuthText.getText() + " [" + mobileAuthReqCount + "]");
            }
            mobileAuthText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkMobileAuthRequests();
                }
            });
        } else {
            mobileAuthText.setVisibility(View.GONE);
        }
        // Sign-out is wired for every reply, whatever the permitted fields say.
        signoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logout(activity);
                } else {
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_status_error_network_null), new Intent(), 18);
                }
            }
        });
    }

    /**
     * The same enrollApp request as ChangePasswordActivity's push enrolment; the reply carries
     * LOGIN_STATUS.
     */
    public void enrollDevice() {
        try {
            // Without a network the request is not sent and the code 18 alert leads back to
            // HomeActivity.
            if (!CommonViewUtil.isNetworkAvailable(activity)) {
                CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_status_error_network_null), new Intent(), 18);
                return;
            }
            HashMap<String, Object> postParams = new HashMap<String, Object>();
            AppUtils.putDeviceId(context, postParams, true);
            // For builds the helper reports as below 6309, a random 10-character AUTH_TOKEN is
            // added to the post.
            if (AppUtils.isBuildBelow6309()) {
                postParams.put("AUTH_TOKEN", AppUtils.randomAlphanumeric(10));
            }
            // oldAppToken is the FCM token saved after the last successful enrolment in onResponse
            // or handleResponse; newAppToken is the current one.
            postParams.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
            postParams.put("newAppToken", AppUtils.getFcmToken());
            postParams.put("appBundleId", getApplicationContext().getPackageName());
            postParams.put("DEVICE_MODEL", Build.MANUFACTURER + "-" + Build.MODEL);
            postParams.put("OS_VERSION", "Android -" + Build.VERSION.RELEASE);
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "EnrollmentAPI?operation=enrollApp&PRODUCT_NAME=ADSSP";
            // mobileAuthPending is not set here, so the reply is handled by the LOGIN_STATUS
            // branch of onResponse.
            new ServerPostTask(postParams, activity, getResources().getString(R.string.ssp_deviceregistration_enroll_progress), callback).execute(url);
        } catch (Exception e) {
            // Failures while building the request are only logged; no alert is shown.
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    public void checkMobileAuthRequests() {
        try {
            String urlSuffix = "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP";
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + urlSuffix;
            // OPERATION is set to CheckOneAuth before the request is built, whether or not a
            // network is available.
            AppUtils.putStringPref("OPERATION", "CheckOneAuth");
            HashMap<String, Object> postParams = new HashMap<String, Object>();
            Date timeStamp = new Date();
            // The same Date goes into the header and, through setTimestamp, into the task, so both
            // use one time value.
            AppUtils.putOneAuthHeader(timeStamp, context, postParams, urlSuffix);
            if (fromMfaNotif) {
                postParams.put("MODE_NAME", "PUSH_NOTIFICATION_AUTH");
            }
            postParams.put("USER_LOGGED_IN", "true");
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                // The flag is raised only when the request is actually executed.
                mobileAuthPending = true;
                ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, getResources().getString(R.string.ssp_help_loadingactions), callback);
                serverPostTask.setTimestamp(timeStamp);
                serverPostTask.execute(url);
            } else {
                CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_status_error_network_null), new Intent(), 18);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are never read, so any outcome of the child activity leads to the
        // same step.
        try {
            // 18 returns to the existing HomeActivity, 23 reopens this screen after OneAuthActivity.
            if (requestCode == 18) {
                Intent intent = new Intent(context, HomeActivity.class);
                // With CLEAR_TOP plus SINGLE_TOP, an existing HomeActivity is reused and the
                // activities above it are cleared, instead of a second instance being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                CommonViewUtil.startActivityAndFinish(activity, intent);
            } else if (requestCode == 23) {
                CommonViewUtil.startActivityAndFinish(activity, AppUtils.createEnrollmentIntent(context, responseJson));
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // super runs only when showThrottledToast returns true; otherwise the back press is
        // consumed and the screen stays.
        if (CommonViewUtil.showThrottledToast(context, R.string.ssp_enrollment_tap_back_again_to_exit)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        try {
            setContentView(R.layout.enrollment_self);
            CommonViewUtil.updateButtonBar(activity, getResources().getString(R.string.enrollmentTitle), getResources().getString(R.string.enrollmentDescription), false);
            CommonViewUtil.attachHideKeyboardListener(findViewById(R.id.root_layout), activity);

            // The MFA_NOTIF extra takes priority. Such a launch starts straight with the
            // authenticator check and never calls handleResponse.
            fromMfaNotif = getIntent().getBooleanExtra("MFA_NOTIF", false);
            if (fromMfaNotif) {
                checkMobileAuthRequests();
            } else if (getIntent().hasExtra("RESPONSE")) {
                handleResponse(getIntent().getStringExtra("RESPONSE"));
                // After the reply is applied, a pending notification intent from
                // NotificationHelper, if one exists, is started on top of this screen.
                if (NotificationHelper.updateCurrentActivity(activity)) {
                    Intent pendingNotifIntent = NotificationHelper.getPendingIntent(activity);
                    if (pendingNotifIntent != null) {
                        startActivity(pendingNotifIntent);
                    }
                }
            } else {
                // A launch with neither extra cannot build the screen, so the failure alert sends
                // the user back to HomeActivity.
                CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.ssp_profile_media_failure), new Intent(), 18);
            }
        } catch (Exception e) {
            // Setup failures are only logged, which can leave the screen partly built.
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // When this screen is destroyed, HomeActivity is recorded as the paused activity.
        AppUtils.setPausedActivityName(activity, HomeActivity.class.getName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppUtils.setPausedActivity(activity);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // PUSH_LOGIN is reset to "false" on every start, and this activity is recorded through
        // setPausedActivity.
        AppUtils.putStringPref("PUSH_LOGIN", "false");
        AppUtils.setPausedActivity(activity);
    }
}
