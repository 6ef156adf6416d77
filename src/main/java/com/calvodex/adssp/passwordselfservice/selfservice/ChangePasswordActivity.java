/*
 * Runs the change-password screen. onCreate either takes the page data from the launching intent's
 * RESPONSE extra or posts a signed request to the change-password endpoint, and handleResponse
 * turns that JSON into the form, links, host spinner and password policy display. Every reply this
 * screen asks for arrives at the one onResponse callback: page load, password submission, app
 * enrollment, forgot-password reset and mobile-auth check. onResponse tells them apart by the
 * mobileAuthPending and initialLoad flags and by keys in the reply. State that handleResponse
 * stores (responseJson, publicKey, passwordProperties, hostEntries and the enabled flags) is read
 * later by submitChangePassword, layoutStrengthBar and the link handlers, so the page data must be
 * handled before those run. The static pendingAction picks the request onYesClicked sends when a
 * confirmation dialog is accepted.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.common.components.custom.MultiSpinner;
import com.calvodex.adssp.passwordselfservice.DrawableIds;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.ColorResIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.loginflow.LoginFlowRouter;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;
import app.network.ResponseCallback;
import app.network.ServerGetTask;
import app.network.ServerPostTask;
import app.net.ActivityListener;
import app.net.FlagsCallback;
import app.notification.NotificationHelper;
import app.forward.IntentRouter;
import crypto.CryptoUtils;

/**
 * The activity serves as its own dialog, response, flags and activity listener, so the helpers and
 * request tasks it starts report back to methods of this same instance.
 */
public class ChangePasswordActivity extends Activity implements DialogCallback, ResponseCallback, FlagsCallback, ActivityListener {

    /**
     * All four fields refer to this activity under different types. Anonymous listeners below use
     * them instead of a qualified this.
     */
    ActivityListener listener = this;
    Context context = this;
    Activity activity = this;
    private ResponseCallback callback = this;
   
    Button toggleButton,submitButton;

    /**
     * Static page data, replaced whenever handleResponse runs and shared by any instance of this
     * screen. onResponse declares a local of the same name, so the code that needs this static
     * copy there names the class explicitly.
     */
    static JSONObject responseJson;
    /**
     * PASSWORD_PROPERTIES object from the page data. It stays null when the reply has none, and is
     * then passed on as null to the strength checker and policy helpers.
     */
    JSONObject passwordProperties = null;

    public RelativeLayout strengthBar = null;
    /**
     * barWidth starts at 0, so the first strength update records the bar's laid-out width as
     * fullWidth. Later updates leave fullWidth alone even after the bar has been shrunk to a
     * fraction of it. If the bar still measures 0 on a call, barWidth stays 0 and the next call
     * measures it again.
     */
    public int barWidth = 0, fullWidth = 0;
    /**
     * Found in onCreate and hidden until handleResponse fills it. Item 0 is the user's own account
     * and each later item is a HOST_LIST entry, and submitChangePassword reads the selections by
     * that index.
     */
    MultiSpinner hostSpinner = null;

    private boolean backupVcEnabled = false;
    /**
     * hostListEnabled is set only when HOST_LIST is non-empty and linked accounts are not hidden.
     * It decides whether a submission sends the picked hosts or just the AD flag.
     */
    private boolean hostListEnabled = false, pendingFlag = false;
    /**
     * initialLoad starts true, so the first successful reply that is not a mobile-auth check is
     * treated as page data. handleResponse clears it, and every later reply is handled as the
     * result of a user action.
     */
    private boolean hideLinkAccounts = false, makeAdOptional = true, initialLoad = true;
    /**
     * strengthEnabled turns on the coloured bar when PASSWORD_STRENGTH is "1". strengthenerEnabled
     * comes from PasswordStrengthChecker and is passed to the validator. Either one makes
     * handleResponse attach the text watchers.
     */
    private boolean strengthEnabled = false, strengthenerEnabled = false;
    /**
     * Raised just before a mobile-auth check is posted and lowered by the next successful reply,
     * so onResponse sends that one reply to the mobile-auth branch.
     */
    private boolean mobileAuthPending = false;
    private boolean enrollmentAvailable = false, mobileAppAuthEnabled = false;
    /**
     * Pending request count from MOBILE_APP_AUTH_REQ_COUNT. When above 0 it is shown in brackets
     * after the link label, and it is reset to 0 when a check finds nothing to act on.
     */
    int mobileAuthReqCount = 0;
    /**
     * HOST_LIST array from the page data. Entry j-1 matches spinner item j, because spinner item 0
     * is the user's own account.
     */
    JSONArray hostEntries = null;
    public boolean backPressed = false;
    /**
     * Set from IS_ENROLLED. It decides whether the forgot-password link asks to reset through the
     * app or sends the user toward enrollment.
     */
    public boolean alreadyEnrolled = false;
    /**
     * True when the screen was opened with the MFA_NOTIF extra. onCreate then runs a mobile-auth
     * check instead of loading the page, and the reply to that check reopens this screen.
     */
    private boolean fromMfaNotif = false;
    /**
     * Base64 key taken from PUBLIC_KEY. Until handleResponse stores one, passwords are posted as
     * typed; once a key is stored, each password is encrypted with it before posting.
     */
    String publicKey = "";
    
    /** Which action the confirmation dialog triggers when accepted. */
    public static int pendingAction = 0;
    /**
     * These are the only two values onYesClicked acts on. With any other pendingAction, accepting
     * a dialog sends nothing.
     */
    public static int ACTION_ENROLL = 1;
    public static int ACTION_FORGOT_PASSWORD = 2;

    /**
     * Overlay that the profile button toggles. It is static so the static setupTouchDismiss
     * listeners can hide it, and isOverlayVisible tracks whether it is showing.
     */
    public static RelativeLayout afterOnClickOverlayLayout;
    private static boolean isOverlayVisible = false;

    /**
     * Walks the view tree depth-first and gives every view except the profile button a touch
     * listener. The listener hides the keyboard and the overlay and restores the profile button's
     * normal look. The profile button is skipped so that tapping it toggles the overlay rather
     * than closing it first; its children, if any, are still visited. The listener returns false,
     * so each touch still reaches the view's own handling.
     */
    public static void setupTouchDismiss(View view, Activity activityValue) {
        if (!view.equals(activityValue
                .findViewById(ViewIds.profile_button))) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                public boolean onTouch(View v, MotionEvent event) {
                    CommonViewUtil.hideKeyboard(activityValue);
                    afterOnClickOverlayLayout.setVisibility(View.GONE);
                    isOverlayVisible = false;
                    Button actonbarAfterClickBtn = (Button) activityValue.findViewById(ViewIds.profile_button);
                    if (AppUtils.hasProfileImage()) {
                        String imageURI = AppUtils.getProfileImage();
                        if (imageURI != null) {
                            // isOverlayVisible was just set to false, so the helper draws the
                            // profile image in its unpressed state.
                            CommonViewUtil.setButtonBackground(activityValue, imageURI, ChangePasswordActivity.isOverlayVisible);
                        }
                    } else {
                        actonbarAfterClickBtn.setBackgroundDrawable(activityValue.getResources().getDrawable(DrawableIds.profile_button_normal));
                    }
                    return false;
                }

            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupTouchDismiss(innerView, activityValue);
            }
        }
    }

  /**
   * Scores the new password against the login name, the old password and the policy, then resizes
   * and recolours the bar for that level. The text watchers call it on each edit of the new or old
   * password field. With fullWidth 400: level 3 gives 400 in green, level 2 gives 200 + 100 = 300,
   * level 1 gives 200 and level 0 gives 100. Any other level gives the full width with the default
   * light grey.
   */
  private void layoutStrengthBar() {
        try {
            String colour = "#e4e6e5";
            EditText etOldPassword = (EditText) findViewById(ViewIds.old_password);
            EditText etNewPassword = (EditText) findViewById(ViewIds.new_password);
            String newPassword = etNewPassword.getText().toString();
            strengthBar = (RelativeLayout) findViewById(ViewIds.strength_bar);
            // Only the first measurement, while barWidth is still 0, is taken as the full width.
            // After that the bar's own width is whatever fraction it was last set to.
            if (barWidth == 0) {
                fullWidth = strengthBar.getWidth();
            }
            barWidth = strengthBar.getWidth();
            int strengthWidth;
            try {
                // The checker's static activity field is refreshed before every evaluation, so it
                // always holds this screen.
                PasswordStrengthChecker.activity = activity;

                // If LOGIN_NAME is missing, getString throws JSONException. The catch then draws a
                // zero-width bar in the default colour.
                int strengthLevel = PasswordStrengthChecker.evaluatePassword(responseJson.getString("LOGIN_NAME"),
                        newPassword, etOldPassword.getText().toString(), passwordProperties);
                switch (strengthLevel) {
                    case 3: {
                        strengthWidth = fullWidth;
                        colour = "#66BC29";
                    }
                    break;
                    case 2: {
                        colour = "#DDC736";
                        // Integer halves and quarters are summed separately. For example,
                        // fullWidth 402 gives 201 + 100 = 301.
                        strengthWidth = fullWidth / 2 + fullWidth / 4;
                    }
                    break;
                    case 1: {
                        strengthWidth = fullWidth / 2;
                        colour = "#AD474A";
                    }
                    break;
                    case 0: {
                        strengthWidth = fullWidth / 4;
                        colour = "#C0C0C0";
                    }
                    break;
                    default: {
                        strengthWidth = fullWidth;
                    }
                    break;
                }
            } catch (JSONException e) {
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                strengthWidth = 0;
            }
            // The score is computed either way, but the bar's size and colour change only when
            // strength display is on.
            if (strengthEnabled) {
                strengthBar.setBackgroundColor(Color.parseColor(colour));
                // The height comes from a dimension resource. The width is the value chosen above,
                // in pixels.
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(strengthWidth, (int) getResources()
                        .getDimension(DimenIds.strength_bar_height));
                // Both the LEFT and START rules are set, so the bar is anchored on the leading side
                // under the new-password field.
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.BELOW, ViewIds.new_password);
                int margin = (int) getResources().getDimension(DimenIds.strength_bar_margin);
                // The same margin is used at both ends, so the full-width bar sits inset from both
                // sides.
                rlParams.setMargins(margin, 0, margin, 0);
                strengthBar.setLayoutParams(rlParams);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Required by FlagsCallback. Nothing is done when spinner selections change, because
     * submitChangePassword reads the selections straight from the spinner at submit time.
     */
    @Override
    public void onFlagsChanged(boolean[] flags) {
    }

    /**
     * Called when a dialog that uses this listener is declined. It saves the current time, in
     * milliseconds since the epoch, as a string under LAST_PROMPT_DATE.
     */
    @Override
    public void onNoClicked(Activity activityValue) {
        AppUtils.putStringPref("LAST_PROMPT_DATE",String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sends the request that pendingAction names. ACTION_ENROLL posts the device details and push
     * tokens to the enrollment endpoint. ACTION_FORGOT_PASSWORD starts a reset in one of two
     * request shapes, chosen by the server build number. Both replies come back through
     * onResponse, and any failure while building a request is only logged.
     */
    @Override
    public void onYesClicked(Activity activityValue) {
        String deviceId = AppUtils.getDeviceId(context);
        String ONE_AUTH_UNIQUE_TOKEN = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (pendingAction == ACTION_ENROLL) {
            try {
                HashMap<String, Object> postParams = new HashMap<String, Object>();
                AppUtils.putDeviceId(context, postParams, true);
                // Only when isBuildBelow6309 holds, a fresh 10-character random alphanumeric
                // AUTH_TOKEN is sent with the enrollment.
                if (AppUtils.isBuildBelow6309()) {
                    String randomUUID = AppUtils.randomAlphanumeric(10);
                    postParams.put("AUTH_TOKEN", randomUUID);
                }
                // The token saved at an earlier successful enrollment goes with the current one
                // from getFcmToken. onResponse and handleResponse overwrite the saved value when
                // an enrollment is reported as successful.
                postParams.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
                postParams.put("newAppToken", AppUtils.getFcmToken());
                postParams.put("appBundleId", getApplicationContext().getPackageName());
                postParams.put("DEVICE_MODEL", Build.MANUFACTURER + "-" + Build.MODEL);
                postParams.put("OS_VERSION", "Android -" + Build.VERSION.RELEASE);
                String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "EnrollmentAPI" + "?" + "operation"
                        + "=" + "enrollApp" + "&" + "PRODUCT_NAME" + "=" + "ADSSP";
                ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, getResources().getString(StringIds.ssp_deviceregistration_enroll_progress), callback, false, true);
                serverPostTask.execute(url);
            } catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            }
        } else if (pendingAction == ACTION_FORGOT_PASSWORD) {
            try {
                // Server builds above 6111 get a POST to the self-service reset operation,
                // carrying a CSRF token and a one-auth header. Lower builds get a GET whose
                // parameters are all in the query string.
                if (AppUtils.getBuildNo() > 6111) {
                    String urlSuffix = "accounts/selfservice?"+ "operation" + "=" + "doAction" + "&" + "isFromLoginPage=true" + "&" + "PRODUCT_NAME" + "=" + "ADSSP" + "&" + "OPERATION" + "=";
                    String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + urlSuffix + "reset";
                    HashMap<String, Object> postParams = new HashMap<String, Object>();
                    postParams.put("adscsrf", AppUtils.getCsrfToken());
                    postParams.put("IS_FORGOTPWD_LINK", "true");
                    Date timeStamp = new Date();
                    // The same timeStamp is used for the header and is set on the task, so the
                    // signature and the request carry one instant.
                    AppUtils.putOneAuthHeader(timeStamp, context, postParams, urlSuffix);
                    if (AppUtils.isBuildAbove6505()) {
                        AppUtils.putLegacyDeviceId(context, postParams, true);
                    }
                    // A login name with no backslash and no @ carries no domain, so DOMAIN_NAME
                    // from the page data is sent as SELECTED_DOMAIN. For example, "name" gets it,
                    // while "DOMAIN\\name" and "name@domain" do not.
                    String loginName = responseJson.optString("LOGIN_NAME");
                    postParams.put("DOMAIN_USER_NAME", loginName);
                    if (!loginName.contains("\\") && !loginName.contains("@")) {
                        postParams.put("SELECTED_DOMAIN", responseJson.optString("DOMAIN_NAME"));
                    }
                    AppUtils.putStringPref("forgotPassword", "true");
                    ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, getResources().getString(StringIds.ssp_deviceregistration_forgotpassword_progress),
                            callback);
                    serverPostTask.setTimestamp(timeStamp);
                    serverPostTask.execute(url);
                } else {
                    String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI" + "?" + "operation" + "=" + "verifiedUserSelfService" + "&" + "PRODUCT_NAME" + "=" + "ADSSP";
                    Date timeStamp = new Date();

                    // Base64-encode the device_id
                    String encodedDeviceId = CryptoUtils.encodeBase64(deviceId.getBytes(), Base64.NO_WRAP);
                    // For builds above 6501 the stored token itself never appears in the URL. When
                    // a token is stored, the encoded device id and a signature are added instead;
                    // signRequest builds the signature from the timestamp, GET, the encoded id,
                    // the API path and the token, and it is Base64-encoded without line wraps.
                    // When no token is stored, neither is added. Older builds put the raw token in
                    // the query.
                    if (AppUtils.isBuildAbove6501()) {
                        if (!ONE_AUTH_UNIQUE_TOKEN.isEmpty()) {
                            url += "&" + "DEVICE_ID" + "=" + encodedDeviceId;

                            String signature = AppUtils.signRequest(timeStamp, "GET",
                                    encodedDeviceId, "/RestAPI/" + "PasswordSelfServiceAPI", ONE_AUTH_UNIQUE_TOKEN);

                            String encodedSignature = CryptoUtils.encodeBase64(signature.getBytes(), Base64.NO_WRAP);
                            url += "&ONE_AUTH_UNIQUE_TOKEN=" + encodedSignature;
                        }
                    } else {
                        url += "&" + "ONE_AUTH_UNIQUE_TOKEN" + "=" + ONE_AUTH_UNIQUE_TOKEN;
                    }

                    if (AppUtils.isBuildAbove6505()) {
                        url += "&" + "DEVICE_ID" + "=" + encodedDeviceId;
                    }

                    AppUtils.putStringPref("forgotPassword", "true");
                    ServerGetTask serverGetTask = new ServerGetTask(activity, getResources().getString(StringIds.ssp_deviceregistration_forgotpassword_progress),
                            callback, true);
                    serverGetTask.setTimestamp(timeStamp);
                    serverGetTask.execute(url);
                }
            } catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            }
        }
    }

    /**
     * Handles every reply this screen requests, checking in this order: an ERROR payload; then an
     * empty reply, an empty JSON object or an error code; then success. Both failure kinds show an
     * alert with request code 18, whose result returns the user to HomeActivity. A reply that is
     * not a JSON object throws, and like any other exception here ends in the fallback that starts
     * HomeActivity in a new task and finishes this screen.
     */
    @Override
    public void onResponse(String response) {
        String statusMsg = null;
        try {
            if (AppUtils.hasErrorJson(response)) {
                JSONObject responseObj = new JSONObject(response);
                // When ERROR is absent the generic 400 help text is used, although hasErrorJson
                // already matched the reply.
                String errorMsg = responseObj.optString("ERROR", activity.getString(StringIds.ssp_help_error_400));
                Intent intent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMsg, intent, 18);
            } else if (AppUtils.isNullOrEmpty(response) || new JSONObject(response).length() <= 0 || AppUtils.hasErrorCode(response)) {
                String failureMsg = getResources().getString(StringIds.ssp_profile_media_failure);
                if (!AppUtils.isNullOrEmpty(response)) {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.has("STATUS_MESSAGE")) {
                        // Only the api_not_authorized status swaps in its own text. Any other
                        // STATUS_MESSAGE keeps the generic failure text.
                        if (responseObj.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_authorized")) {
                            failureMsg = getResources().getString(StringIds.ssp_status_ads_restapi_error_api_not_authorized);
                        }
                    }
                }
                Intent intent = new Intent();
                CommonViewUtil.showAlertForResult(activity, failureMsg, intent, 18);
            } else {
                HomeActivity.homeRequestEnabled = true;
                // When updateCurrentActivity returns true and a pending notification intent
                // exists, that intent is started before the reply itself is processed.
                if (NotificationHelper.updateCurrentActivity(activity)) {
                    Intent pendingNotifIntent = NotificationHelper.getPendingIntent(activity);
                    if (pendingNotifIntent != null) {
                        startActivity(pendingNotifIntent);
                    }
                }
                try {
                    // This local shadows the static page data. The static copy is replaced only
                    // when handleResponse runs.
                    JSONObject responseJson = new JSONObject(response);
                    // Reply to checkMobileAuthRequests. A MOBILE_ONE_AUTH_REQ of "true" in any
                    // case opens the authentication screen named by MOBILE_ONE_AUTH.MODE_NAME with
                    // request code 23, whose result reopens this screen. Any other value means
                    // nothing is pending: the count label is reset, and the no-inbox toast is
                    // shown unless the screen was opened from an MFA notification. A missing
                    // MOBILE_ONE_AUTH_REQ key throws and ends in the HomeActivity fallback.
                    if (mobileAuthPending) {
                        mobileAuthPending = false;
                        if (responseJson.getString("MOBILE_ONE_AUTH_REQ").equalsIgnoreCase("true")) {
                            JSONObject mobileAuth = responseJson.getJSONObject("MOBILE_ONE_AUTH");
                            Intent mobileAuthIntent = AppUtils.createAccountIntent(context, "OneAuthActivity");
                            mobileAuthIntent.putExtra("RESPONSE", responseJson.toString());
                            mobileAuthIntent.putExtra("MOBILE_ONE_AUTH_NAME", mobileAuth.getString("MODE_NAME"));
                            mobileAuthIntent.putExtra("FROM_PRODUCT", true);
                            mobileAuthIntent.putExtra("FROM_HOME", false);
                            CommonViewUtil.startActivityForResultWithFade(activity, mobileAuthIntent, 23);
                        } else {
                            if (mobileAuthReqCount > 0) {
                                mobileAuthReqCount = 0;
                                TextView mobileAuthTV = (TextView) findViewById(ViewIds.mobile_auth_requests);
                                mobileAuthTV.setText(StringIds.ssp_requests_take_action);
                            }
                            // When opened from an MFA notification, the flag is cleared and a
                            // fresh change-password screen is started from the static page data.
                            // This instance then finishes, so the page is loaded normally in the
                            // new one.
                            if (fromMfaNotif) {
                                fromMfaNotif = false;
                                CommonViewUtil.showToast(context, getResources().getString(StringIds.ssp_dailog_processreq));
                                Intent cpIntent = AppUtils.createChangePasswordIntent(context, ChangePasswordActivity.responseJson);
                                startActivity(cpIntent);
                                finish();
                            } else {
                                CommonViewUtil.showToast(context, getResources().getString(StringIds.ssp_forgotpassword_noinbox));
                            }
                        }
                    } else {
                        // Both helpers receive every successful reply that is not a mobile-auth
                        // check, whether it is page data or the result of an action, before the
                        // branch below.
                        AppUtils.applyProperties(responseJson);
                        AppUtils.applyPasswordProperties(responseJson);

                        String loginResponse = responseJson.toString();

                        // The first such reply is the page data. Every later one is the result of
                        // a submission, an enrollment or a reset.
                        if (initialLoad) {
                            handleResponse(loginResponse);
                        } else {
                           
                            // A non-empty AUTH_TOKEN is stored encrypted, together with the build
                            // number it came from.
                            if (responseJson.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(responseJson.getString("AUTH_TOKEN"))) {
                                AppUtils.putEncryptedString("AUTH_TOKEN", responseJson.getString("AUTH_TOKEN"));
                                AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
                            }
                            String forwardTo = null;
                            if (responseJson.has("FORWARD")) {
                                forwardTo = (String) responseJson.get("FORWARD");
                            }
                            // A reply with LOGIN_STATUS always ends in the plain alert at the end
                            // of this branch. A status of "true" also saves the current push token
                            // as oldAppToken and picks the device-registered message; any other
                            // status picks the other success message.
                            if (responseJson.has("LOGIN_STATUS")) {
                                String status = responseJson.getString("LOGIN_STATUS");
                                int successStatusArrayId = StringIds.ssp_category_login_success_nologinrequired;
                                if (!AppUtils.isNullOrEmpty(status) && status.equals("true")) {
                                    AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                                    successStatusArrayId = StringIds.ssp_profile_deviceregistered;
                                }
                                statusMsg = getResources().getString(successStatusArrayId);
                            } else {
                                // Without LOGIN_STATUS the first matching case wins. A non-empty
                                // LOAD on a success reply hands the next step to LoginFlowRouter.
                                // A FORWARD other than FORWARD_CHANGE_PASSWORD on a success reply
                                // goes to IntentRouter. A non-empty eSTATUS shows its text. A
                                // non-empty STATUS array shows the collected messages. Anything
                                // else returns without showing anything.
                                if (responseJson.optString("LOAD") != null && responseJson.optString("LOAD").length() > 0 && AppUtils.isSuccessJson(responseJson)) {
                                    // OPERATION is written just before it is read back, so the
                                    // router always receives "reset" here.
                                    AppUtils.putStringPref("OPERATION", "reset");
                                    Intent flowIntent = LoginFlowRouter.createNextIntent(responseJson, AppUtils.getStringPref("OPERATION"), this);
                                    flowIntent.putExtra("RESPONSE", responseJson.toString());
                                    // When the router marks the intent IS_SECURE_LINK, nothing is
                                    // started and this screen stays open, but the method still
                                    // returns.
                                    if (!flowIntent.getBooleanExtra("IS_SECURE_LINK", false)) {
                                        CommonViewUtil.startActivityAndFinish(activity, flowIntent);
                                    }
                                    return;
                                } else if (forwardTo != null && !forwardTo.equals("FORWARD_CHANGE_PASSWORD") && AppUtils.isSuccessJson(responseJson)) {
                                    Intent forwardIntent = IntentRouter.intentForForward(responseJson, this);
                                    forwardIntent.putExtra("RESPONSE", responseJson.toString());
                                    CommonViewUtil.startActivityAndFinish(activity, forwardIntent);
                                    return;
                                } else if (responseJson.optString("eSTATUS") != null && responseJson.optString("eSTATUS").length() > 0) {
                                    Intent intent = new Intent();
                                    try {
                                        // eSTATUS is looked up as a string resource name. For an
                                        // unknown name getIdentifier returns 0, getString(0) then
                                        // throws, and the raw eSTATUS text is shown instead.
                                        int enrollmentStatusArrayId = getResources().getIdentifier(responseJson.optString("eSTATUS"), "string", getPackageName());
                                        statusMsg = "" + getResources().getString(enrollmentStatusArrayId);
                                    } catch (Exception ex) {
                                        statusMsg = "" + responseJson.optString("eSTATUS");
                                    }
                                    CommonViewUtil.showAlertForResult(activity, statusMsg, intent, 18);
                                    return;
                                } else if (responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").length() > 0) {
                                    // errorFields lists the fields the STATUS entries refer to. If
                                    // clearFieldsForErrors returns false, the messages are shown
                                    // with request code 11 and a change-password intent; on that
                                    // result, onActivityResult starts whatever intent comes back
                                    // under EXTRA_INTENT. If it returns true, control falls
                                    // through to the plain alert.
                                    statusMsg = AppUtils.getStatusMessages(responseJson,activity);
                                    String[] errorFields = AppUtils.getStatusArray(responseJson);

                                    getResources().getIdentifier(statusMsg, null, null);
                                    Intent statIntent = AppUtils.createChangePasswordIntent(this,responseJson);
                                    if (!AppUtils.clearFieldsForErrors(activity, errorFields)) {
                                        CommonViewUtil.showAlertForResult(activity, statusMsg, statIntent, 11);
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                            CommonViewUtil.showAlert(this, statusMsg);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while handling a success reply restarts HomeActivity in a new
                    // task and finishes this screen. The nested catch repeats the same steps if
                    // the first attempt throws.
                    try {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                        Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                    } catch (Exception ex) {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                        Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CommonViewUtil.startActivityAndFinish(activity, intent);
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

/**
 * Wires the form once page data is in. It sets the app typeface on the three password fields and
 * applies PREVENT_COPY_PASTE. It makes the profile button toggle the overlay, lets the button or
 * the confirm field's keyboard action submit, and gives the forgot-password link its handler.
 * handleResponse calls it after storing the fresh page data in the static responseJson.
 */
public void initViews() {

        toggleButton = (Button) findViewById(ViewIds.profile_button);
        submitButton = (Button) findViewById(ViewIds.submit_button);

        EditText etOldPassword = (EditText) findViewById(ViewIds.old_password);
        EditText etNewPassword = (EditText) findViewById(ViewIds.new_password);
        EditText etConfirmPassword = (EditText) findViewById(ViewIds.confirm_password);
        
        etOldPassword.setTypeface(CommonViewUtil.getAppTypeface(activity));
        etNewPassword.setTypeface(CommonViewUtil.getAppTypeface(activity));
        etConfirmPassword.setTypeface(CommonViewUtil.getAppTypeface(activity));
        try {
            if (responseJson != null && responseJson.has("PASSWORD_PROPERTIES")) {
                passwordProperties = (JSONObject) responseJson.get("PASSWORD_PROPERTIES");
                // Long-press opens the copy and paste menu on an EditText, so turning it off for
                // all three fields removes that menu. When the flag is absent it defaults to false
                // and long-press stays on.
                if (passwordProperties.optBoolean("PREVENT_COPY_PASTE", false)) {
                    etOldPassword.setLongClickable(false);
                    etNewPassword.setLongClickable(false);
                    etConfirmPassword.setLongClickable(false);
                } else {
                    etOldPassword.setLongClickable(true);
                    etNewPassword.setLongClickable(true);
                    etConfirmPassword.setLongClickable(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each tap flips the overlay. Without a profile image the button shows its pressed
        // drawable only while the overlay is open; with one, the new state is passed to
        // setButtonBackground. Opening the overlay also hides the keyboard.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOverlayVisible) {
                    try {
                        afterOnClickOverlayLayout.setVisibility(View.GONE);
                        isOverlayVisible = false;
                        toggleButton = (Button) findViewById(ViewIds.profile_button);

                        if (AppUtils.hasProfileImage()) {
                            String imageURI = AppUtils.getProfileImage();
                            if (imageURI != null) {
                                CommonViewUtil.setButtonBackground(activity, imageURI, isOverlayVisible);
                            }
                        } else {
                            toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.profile_button_normal));
                        }
                    } catch (Exception e) {
                        Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                    }

                } else {
                    afterOnClickOverlayLayout.setVisibility(View.VISIBLE);
                    isOverlayVisible = true;
                    try {
                        toggleButton = (Button) findViewById(ViewIds.profile_button);
                        if (AppUtils.hasProfileImage()) {
                            String imageURI = AppUtils.getProfileImage();
                            if (imageURI != null) {
                                CommonViewUtil.setButtonBackground(activity, imageURI, isOverlayVisible);
                            }
                        } else {
                            toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.profile_button_pressed));
                        }
                    } catch (Exception e) {
                        Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                    }
                    CommonViewUtil.hideKeyboard(activity);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
           
            @Override
            public void onClick(final View v) {
                submitChangePassword(context);
            }
        });
        // Search, go, next or done from the soft keyboard, or a hardware Enter key-down, submits
        // the form. Returning true consumes the action, so focus does not move on; an Enter key-up
        // returns false.
        etConfirmPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    submitChangePassword(context);
                    return true;
                }
                return false;
            }
        });
        // The handler reads alreadyEnrolled and enrollmentAvailable at tap time. Not enrolled but
        // enrollment offered shows the alert with request code 12, whose result opens enrollment.
        // Enrollment not offered only shows the contact-admin message.
        TextView textViewCustom = (TextView) findViewById(ViewIds.forgot_password_link);
        textViewCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // pendingAction is set before the dialog opens, so onYesClicked knows
                    // which request to send. Both flags are read at tap time, so alreadyEnrolled
                    // set later in handleResponse still applies.
                    if (alreadyEnrolled) {
                        pendingAction = ACTION_FORGOT_PASSWORD;
                        CommonViewUtil.showConfirmDialog(activity,
                                activity.getResources().getString(StringIds.ssp_enrollment_sms_resetapp_title),
                                activity.getResources().getString(StringIds.ssp_dailog_resetapp_confirm_message),
                                activity.getResources().getString(StringIds.ssp_forgotpassword_confirm_yes),
                                listener);
                    } else {
                        if (enrollmentAvailable) {
                            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_dialog_yes_static),
                                    new Intent(), 12);
                        } else {
                            CommonViewUtil.showAlert(activity, getResources().getString(StringIds.ssp_enrollment_not_contact_admin));
                        }
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Adds one watcher each to the new, old and confirm fields. handleResponse calls this only
     * when strength display or the strengthener is enabled. Each call adds a fresh set of
     * watchers, so the fields keep any added before.
     */
    public void addTextWatchers(){
		int[] passwordEditTexts = new int[]{ViewIds.new_password,ViewIds.old_password,ViewIds.confirm_password}; 
		for(int i=0;i<passwordEditTexts.length;i++){ 
			TextView textView = (TextView) findViewById(passwordEditTexts[i]);
			if(textView != null){ 
				final int finalPos = passwordEditTexts[i];
				textView.addTextChangedListener(new TextWatcher(){ 
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
                    @Override
                    public void onTextChanged(CharSequence s, int start,int before, int count) {
                        // This is the text just inserted, from start to start+count. For example,
                        // typing one character at position 3 gives start 3 and count 1, so t is
                        // that character; a pure deletion gives count 0 and an empty t.
                        String t = s.subSequence(start,start+count).toString();
                        if(AppUtils.containsEmoji(t)) {
                            EditText edt_text = (EditText) findViewById(finalPos);
                            // String.replace removes every occurrence of that text in the field,
                            // and the cursor is moved to the end because setText resets it.
                            String replacement = s.toString().replace(t, "");
                            edt_text.setText(replacement);
                            edt_text.setSelection(replacement.length());
                        } else if (finalPos != ViewIds.confirm_password) {
                            layoutStrengthBar();
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
		
			}
		}
		
	}

    /**
     * Shows or hides the side links from the page data. The enroll and backup-codes links change
     * only when PERMITED_FIELDS is present; otherwise they keep their layout state. The
     * mobile-auth link needs both mobileAppAuthEnabled and a stored ONE_AUTH_UNIQUE_TOKEN.
     * Sign-out is wired every time. An empty AVILABLE_OPTIONS makes getString(0) throw
     * JSONException, which reaches the caller.
     */
    public void applyPermittedFields(final JSONObject json) throws JSONException {

        TextView enrollText = (TextView) findViewById(ViewIds.enroll_link);
        TextView mobileAuthTV = (TextView) findViewById(ViewIds.mobile_auth_requests);
        TextView signoutText = (TextView) findViewById(ViewIds.signout_link);
        TextView textView_backupVC = (TextView) findViewById(ViewIds.backup_codes_link);

        if (json.has("PERMITED_FIELDS")) {
            JSONObject permitted = json.getJSONObject("PERMITED_FIELDS");
            JSONArray availableOptions = permitted.getJSONArray("AVILABLE_OPTIONS");
            String option1 = availableOptions.getString(0);
            // Only the first two options are checked. ["Enrollment"] and ["X","Enrollment"] show
            // the link, while ["X","Y","Enrollment"] hides it and clears enrollmentAvailable.
            if(option1.equals("Enrollment") || (availableOptions.length()>=2 && availableOptions.optString(1).equals("Enrollment"))){
                enrollText.setText(StringIds.ssp_dialog_title_extendedenrollment);
                enrollText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The link captures the page data it was built from, so a tap opens
                            // enrollment with that JSON and finishes this screen.
                            Intent intent = AppUtils.createEnrollmentIntent(context,json);
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                });
                enrollmentAvailable = true;
            }else{
                enrollText.setVisibility(View.GONE);
                enrollmentAvailable = false;
            }
            if (permitted.optBoolean("SHOW_BACKUP_VC_MANAGE")) {
                textView_backupVC.setText(StringIds.ssp_deviceregistration_managevc_title);
                textView_backupVC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent backUpCodeIntent = AppUtils.createBackUpCodeIntent(context,json);
                        CommonViewUtil.startActivityAndFinish(activity,backUpCodeIntent);
                    }
                });
                backupVcEnabled = true;
            } else {
                backupVcEnabled = false;
                textView_backupVC.setVisibility(View.GONE);
            }
        }
        String ONE_AUTH_UNIQUE_TOKEN = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (mobileAppAuthEnabled && !AppUtils.isNullOrEmpty(ONE_AUTH_UNIQUE_TOKEN)) {
            mobileAuthTV.setText(StringIds.ssp_requests_take_action);
            if (mobileAuthReqCount > 0) {
                // With a count of 2 the label becomes the take-action text followed by " [2]".
                mobileAuthTV.setText(mobileAuthTV.getText() + " [" + mobileAuthReqCount + "]");
            }
            mobileAuthTV.setTypeface(CommonViewUtil.getAppTypeface(activity));
            mobileAuthTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkMobileAuthRequests();
                }
            });
        } else {
            mobileAuthTV.setVisibility(View.GONE);

        }
        signoutText.setText(StringIds.ssp_help_signout);
        // Sign-out runs only with a network connection. Offline, it shows an alert with request
        // code 18, whose result goes to HomeActivity.
        signoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
                if(isNetworkAvailable) {
                    AppUtils.logout(activity);
                } else {
                    Intent intent = new Intent();
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_status_error_network_null), intent, 18);
                }
            }
        });
    }

    /**
     * Reads the three fields and rejects an empty old password. If a public key is stored it
     * encrypts all three, then builds postParams with each value wrapped in a one-element list.
     * With a host list, spinner item 0 adds AD and items 1..n add the matching HOST_LIST config
     * ids; without one, AD is always sent. A host list with nothing picked shows an alert.
     * Otherwise SelfServiceValidator checks the plain-text reqJSON, and if it passes and the
     * network is up, the request is posted and the reply goes to onResponse.
     */
    public void submitChangePassword(final Context context) {

        try {
            // Starts true and turns false as soon as any spinner item is found selected. With a
            // host list, still being true means no target was chosen.
            Boolean adselected = true;
            List<String> selectedOthers = new ArrayList<>();
            HashMap<String, Object> postParams = new HashMap<>();
            // reqJSON keeps the plain-text passwords for the validator, while postParams may
            // receive the encrypted forms.
            JSONObject reqJSON = new JSONObject();
            String oldPassword = ((EditText) findViewById(ViewIds.old_password)).getText()
                    .toString();
            reqJSON.put("oldPassword", oldPassword);
            String newPassword = ((EditText) findViewById(ViewIds.new_password)).getText()
                    .toString();
            reqJSON.put("newPassword", newPassword);
            String confirmPassword = ((EditText) findViewById(ViewIds.confirm_password))
                    .getText().toString();
            reqJSON.put("confirmPassword", confirmPassword);

            if (oldPassword == null || oldPassword.length() <= 0) {
                CommonViewUtil.showAlert(activity,
                        getResources().getString(StringIds.ssp_status_ads_restapi_errormsg_oldpassword));
                return;
            }

            // Each password is encrypted with the Base64-decoded key and re-encoded with default
            // Base64 flags. A null result keeps that field's plain text. IS_ENCRYPTED is added
            // only when all three steps finish without throwing; any exception aborts the
            // submission with the failure alert.
            if (!publicKey.equals("")) {
                try {
                    String encryptedOld = CryptoUtils.encodeBase64(CryptoUtils.encrypt(
                            oldPassword, CryptoUtils.decodeBase64(publicKey, Base64.DEFAULT)), Base64.DEFAULT);
                    if (encryptedOld != null)
                        oldPassword = encryptedOld;

                    String encryptedNew = CryptoUtils.encodeBase64(CryptoUtils.encrypt(
                            newPassword, CryptoUtils.decodeBase64(publicKey, Base64.DEFAULT)), Base64.DEFAULT);
                    if (encryptedNew != null)
                        newPassword = encryptedNew;

                    String encryptedConfirm = CryptoUtils.encodeBase64(CryptoUtils.encrypt(
                            confirmPassword, CryptoUtils.decodeBase64(publicKey, Base64.DEFAULT)), Base64.DEFAULT);
                    if (encryptedConfirm != null)
                        confirmPassword = encryptedConfirm;
                    ArrayList<String> encryptedList = new ArrayList<>();
                    encryptedList.add("true");
                    postParams.put("IS_ENCRYPTED", encryptedList);
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred: " + e.getMessage());
                    CommonViewUtil.showAlert(activity,
                            getResources().getString(StringIds.ssp_profile_media_failure));
                    return;
                }
            }
            // Every form value is a one-element list. OtherPlatforms and OK carry fixed values.
            List<String> valList = new ArrayList<>();
            valList.add(oldPassword);
            postParams.put("oldPassword", valList);
            valList = new ArrayList<>();
            valList.add(newPassword);
            postParams.put("newPassword", valList);
            valList = new ArrayList<>();
            valList.add(confirmPassword);
            postParams.put("confirmPassword", valList);
            valList = new ArrayList<>();
            valList.add("enable");
            postParams.put("OtherPlatforms", valList);
            valList = new ArrayList<>();
            valList.add("OK");
            postParams.put("OK", valList);
            // One instant is shared by the header and the task, through setTimestamp.
            Date timeStamp = new Date();
            if (AppUtils.isBuildAbove6505()) {
                AppUtils.putLegacyDeviceId(context, postParams, false);
            }
            // The header is built over the same path and query that make up the request URL.
            AppUtils.putOneAuthHeaderList(timeStamp, context, postParams, "ChangePasswordAPI?" + "operation" + "=" + "changePassword" + "&" + "PRODUCT_NAME" + "=" + "ADSSP");
            valList = new ArrayList<>();
            if (hostListEnabled) {
                List<String> selectedHosts = new ArrayList<>();
                boolean[] spinnerSelections = hostSpinner.getSelectedItems();
                // Example with two HOST_LIST entries, which gives three spinner items. Selections
                // [false,true,true] send the config ids of entries 0 and 1 and no AD.
                // [true,false,false] sends only AD. [false,false,false] leaves adselected true and
                // triggers the alert.
                if (spinnerSelections[0]) {
                    valList.add("enable");
                    postParams.put("AD", valList);
                    adselected = false;
                }
                for (int j = 1; j < spinnerSelections.length; j++) {
                    if (spinnerSelections[j]) {
                        String hostId;
                        // An entry whose JSON text contains PS_CONFIG_ID uses that id, otherwise
                        // its APP_CONFIG_ID. A missing key throws and ends the submission in the
                        // log-only catch.
                        if (hostEntries.getJSONObject(j - 1).toString()
                                .contains("PS_CONFIG_ID")) {
                            hostId = hostEntries.getJSONObject(j - 1).getString(
                                    "PS_CONFIG_ID");
                        } else {
                            hostId = hostEntries.getJSONObject(j - 1).getString(
                                    "APP_CONFIG_ID");
                        }

                        selectedHosts.add(hostId);
                        adselected = false;
                    }
                }

                postParams.put("hostlist", selectedHosts);
                selectedOthers.clear();

            } else {
                valList.add("enable");
                postParams.put("AD", valList);
            }

            String urlBasePath = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson());
            if (adselected && hostListEnabled) {
                CommonViewUtil.showAlert(activity,
                        getResources().getString(StringIds.ssp_validation_ondemandlink));
            } else {
                Button buttonSubmit = (Button) activity.findViewById(ViewIds.submit_button);
                // The button stays disabled only while the validator runs, and is re-enabled on
                // both outcomes before any request is sent.
                buttonSubmit.setEnabled(false);
                boolean validate = SelfServiceValidator.checkChangedPasswordFields(postParams, strengthenerEnabled, activity, ViewIds.password_fields_layout, reqJSON);
                if (validate) {
                    String urlString = urlBasePath + "ChangePasswordAPI" + "?" + "operation" + "=" + "changePassword" + "&" + "PRODUCT_NAME" + "=" + "ADSSP";
                    buttonSubmit.setEnabled(true);

                    boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
                    if (!isNetworkAvailable) {
                        Intent intent = new Intent();
                        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_status_error_network_null), intent, 18);
                    } else {
                        ServerPostTask serverPostTask = new ServerPostTask(postParams, true, activity, getResources().getString(StringIds.ssp_enrollment_verifyuser_progress), callback, true);
                        serverPostTask.setTimestamp(timeStamp);
                        serverPostTask.execute(urlString);
                    }
                } else {
                    // A failed validation clears only the new and confirm fields, so the old
                    // password stays filled in.
                    int[] editTexts = new int[]{ViewIds.new_password, ViewIds.confirm_password};
                    CommonViewUtil.clearEditTexts(activity, editTexts);
                    buttonSubmit.setEnabled(true);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Turns page data into the screen and stores what later steps read. initialLoad is cleared
     * first, so even if a step below throws, later replies are treated as action results. It
     * stores tokens, the public key and flags, builds the links and form, fills the host spinner,
     * applies the password policy and may prompt for push enrollment. Any exception shows the
     * failure alert with request code 18, whose result returns to HomeActivity.
     */
    public void handleResponse(String loginResponse) {
        try {
            initialLoad = false;
            responseJson = new JSONObject(loginResponse);
            String pushEnrollmentMessage = null;
            // The push-enrollment outcome is reported only when the screen was opened with
            // PUSH_ALERT "true". Success also saves the current push token as oldAppToken.
            if (responseJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("true") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                pushEnrollmentMessage = getResources().getString(StringIds.ssp_profile_deviceregistered);
                AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
            } else if (responseJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("false") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                pushEnrollmentMessage = getResources().getString(StringIds.ssp_category_login_success_nologinrequired);
            }

            if (!AppUtils.isNullOrEmpty(pushEnrollmentMessage)) {
                CommonViewUtil.showAlert(activity, pushEnrollmentMessage);
            }

            if (responseJson.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(responseJson.getString("AUTH_TOKEN"))) {
                AppUtils.putEncryptedString("AUTH_TOKEN", responseJson.getString("AUTH_TOKEN"));
                AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
            }
            if (responseJson.has("PUBLIC_KEY")) {
                publicKey = responseJson.optString("PUBLIC_KEY");
            }
            // A non-empty ONE_AUTH_UNIQUE_TOKEN is stored encrypted, which is what
            // applyPermittedFields and onYesClicked read back.
            if (responseJson.has("ONE_AUTH_UNIQUE_TOKEN") && !responseJson.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty()) {
                AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", responseJson.getString("ONE_AUTH_UNIQUE_TOKEN"));
            }
            if (responseJson.has("IS_MOBILE_APP_AUTH_ENABLED")) {
                mobileAppAuthEnabled = responseJson.getBoolean("IS_MOBILE_APP_AUTH_ENABLED");
            }
            if (responseJson.has("MOBILE_APP_AUTH_REQ_COUNT")) {
                mobileAuthReqCount = responseJson.getInt("MOBILE_APP_AUTH_REQ_COUNT");
            }
            // The two mobile-auth values above must be stored first, because applyPermittedFields
            // uses them to show or hide the mobile-auth link and its count.
            applyPermittedFields(responseJson);
            initViews();
            // FORCE_ENROLL blocks notifications and shows the alert with request code 12. Its
            // result opens enrollment from the page data and finishes this screen.
            if (responseJson.has("FORCE_ENROLL") && responseJson.getBoolean("FORCE_ENROLL")) {
                NotificationHelper.setNotificationBlocked(context, true);
                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_dialog_yes_static), new Intent(), 12);
            }
            // Boolean.valueOf ignores case, so "TRUE" and "true" both count; any other text leaves
            // alreadyEnrolled as it was.
            if (responseJson.has("IS_ENROLLED") && responseJson.getString("IS_ENROLLED") != null && Boolean.valueOf(responseJson.getString("IS_ENROLLED"))) {
                alreadyEnrolled = true;
            }

            RelativeLayout passwordFieldsLayout = (RelativeLayout) findViewById(ViewIds.password_fields_layout);
            // Only "0" keeps linked accounts visible; any other value, such as "false", hides
            // them. For MAKE_AD_OPTIONAL only "1" means true, and when the key is absent the field
            // keeps its default of true.
            if (responseJson.has("HIDE_LINK_ACCOUNTS")) {
                if (responseJson.getString("HIDE_LINK_ACCOUNTS").equals("0")) {
                    hideLinkAccounts = false;
                } else {
                    hideLinkAccounts = true;
                }
            }
            if (responseJson.has("MAKE_AD_OPTIONAL")) {
                if (responseJson.getString("MAKE_AD_OPTIONAL").equals("1")) {
                    makeAdOptional = true;
                } else {
                    makeAdOptional = false;
                }
            }
            if (Boolean.valueOf(responseJson.has("HOST_LIST")) && responseJson.getJSONArray("HOST_LIST").length() > 0 && !hideLinkAccounts) {
                hostListEnabled = true;
            }

            if (hostListEnabled) {

                hostEntries = (JSONArray) responseJson.get("HOST_LIST");
                if (hostEntries.length() > 0) {
                    List<String> spinnerItems = new ArrayList<String>();
                    String userName = responseJson.getString("LOGIN_NAME");
                    // From build 6120 the own-account item is the login name, with
                    // DOMAIN_DISPLAY_NAME in brackets when SHOW_DOMAIN_INFO is true, and userName
                    // is cleared when AD is optional. Before 6120 DOMAIN_NAME is always appended,
                    // and userName is cleared when AD is not optional. Either way the
                    // possibly-null userName is handed to the spinner.
                    if (AppUtils.getBuildNo() >= 6120) {
                        if (responseJson.has("SHOW_DOMAIN_INFO") && responseJson.optBoolean("SHOW_DOMAIN_INFO")) {
                            userName = userName + " (" + responseJson.optString("DOMAIN_DISPLAY_NAME", getResources().getString(StringIds.ssp_dailog_yes_default)) + ")";
                        }
                        spinnerItems.add(userName);
                        if (makeAdOptional)
                            userName = null;
                    } else {
                        userName = userName + " (" + responseJson.optString("DOMAIN_NAME", getResources().getString(StringIds.ssp_dailog_yes_default)) + ")";
                        spinnerItems.add(userName);
                        if (!makeAdOptional)
                            userName = null;
                    }
                    // Each host becomes "USERNAME (display)". USERNAME is cut by truncate to 30;
                    // display is HOST_DISPLAY_NAME, else DISP_APPLICATION_NAME, plus " - provider"
                    // when getFormattedString yields a non-empty provider. For example: "user1
                    // (Mail - Cloud)". A missing USERNAME throws and ends in the failure alert.
                    for (int j = 0; j < hostEntries.length(); j++) {

                        JSONObject innerObj = (JSONObject) hostEntries.get(j);
                        String displayApp = innerObj.optString("HOST_DISPLAY_NAME", innerObj.optString("DISP_APPLICATION_NAME"));
                        String providerName = AppUtils.getFormattedString(activity, innerObj.optString("PROVIDER_NAME"), "");
                        if (!AppUtils.isNullOrEmpty(providerName)) {
                            displayApp = displayApp + " - " + providerName;
                        }
                        spinnerItems.add((AppUtils.truncate((String) innerObj.get("USERNAME"), 30) + " (" + displayApp + ")"));

                    }

                    hostSpinner.setVisibility(View.VISIBLE);
                    hostSpinner = (MultiSpinner) findViewById(ViewIds.host_spinner);
                    // buildSelectionItems supplies the initially selected items and the spinner's
                    // summary text for these labels.
                    JSONObject spinnerInput = AppUtils.buildSelectionItems(spinnerItems, responseJson, activity);
                    hostSpinner.initWithPlaceholder(spinnerItems, (List<String>) spinnerInput.opt("itemSelected"), spinnerInput.optString("spinnerText"), getString(StringIds.ssp_deviceregistration_all_accounts_description), this, getString(StringIds.ssp_deviceregistration_all_accounts_title), activity, userName);
                    RelativeLayout.LayoutParams spinLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    spinLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    spinLP.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    spinLP.addRule(RelativeLayout.BELOW, ViewIds.host_spinner_anchor);

                    spinLP.topMargin = 22;
                    spinLP.leftMargin = 20;
                    spinLP.setMarginStart(20);

                    spinLP.rightMargin = 20;
                    spinLP.setMarginEnd(20);

                }
            } else {
                hostSpinner = (MultiSpinner) findViewById(ViewIds.host_spinner);
                hostSpinner.setVisibility(View.GONE);
            }

            // PASSWORD_STRENGTH must be present whenever PASSWORD_PROPERTIES is; if it is missing,
            // getString throws and the failure alert is shown.
            if (responseJson.has("PASSWORD_PROPERTIES")) {
                passwordProperties = (JSONObject) responseJson.get("PASSWORD_PROPERTIES");
                String measureStrength = passwordProperties.getString("PASSWORD_STRENGTH");
                if (measureStrength.equals("1")) {
                    strengthEnabled = true;
                }
                if (passwordProperties.has("PASSWORD_STRENGTHENER")) {
                    JSONObject strengtheningPolicies = passwordProperties.getJSONObject("PASSWORD_STRENGTHENER");
                    strengthenerEnabled = PasswordStrengthChecker.anyStrengthLevelEnabled(strengtheningPolicies);
                    // The static mobileViewEnabled is set only when PASSWORD_STRENGTHENER exists,
                    // and is true only for SHOW_POLICY_REQUIREMENTS_Custom equal to "1".
                    PasswordStrengthChecker.mobileViewEnabled = strengtheningPolicies.has("SHOW_POLICY_REQUIREMENTS_Custom") && strengtheningPolicies.getString("SHOW_POLICY_REQUIREMENTS_Custom").equals("1") ? true : false;
                }
                if (strengthEnabled || strengthenerEnabled) {
                    addTextWatchers();
                }

            }
            // passwordProperties is null here when the reply had no PASSWORD_PROPERTIES. After
            // parsing, either the detailed policy rows or the PASSWORD_POLICY labels are shown,
            // never both.
            CommonViewUtil.parsePasswordPolicy(activity, passwordProperties);
            if (PasswordStrengthChecker.mobileViewEnabled) {
                CommonViewUtil.buildPolicyRows(activity, passwordProperties);
            } else if (responseJson.has("PASSWORD_POLICY")) {
                JSONObject pPolicy = responseJson.getJSONObject("PASSWORD_POLICY");
                CommonViewUtil.setPolicyLabels(activity, pPolicy);
            }
            /**
             * options menu in the Action Bar
             */
            toggleButton = (Button) findViewById(ViewIds.profile_button);
            if (AppUtils.hasProfileImage()) {
                String imageURI = AppUtils.getProfileImage();
                if (imageURI != null) {
                    CommonViewUtil.setButtonBackground(activity, imageURI, false);
                }
            } else {
                toggleButton.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.profile_button_normal));
            }
            // The forgot-password link appears only when AUTO_LOGIN_STATUS is "true" and
            // ALLOW_TO_RESET is true. It is recoloured when the user is not enrolled, matching the
            // enrollment route its handler takes.
            if (responseJson.has("AUTO_LOGIN_STATUS") && responseJson.getString("AUTO_LOGIN_STATUS").equals("true") && responseJson.has("ALLOW_TO_RESET") && responseJson.getBoolean("ALLOW_TO_RESET")) {
                TextView textViewCustom = (TextView) findViewById(ViewIds.forgot_password_link);
                textViewCustom.setVisibility(View.VISIBLE);
                if (!alreadyEnrolled) {
                    textViewCustom.setTextColor(getResources().getColor(ColorResIds.colorText5));
                }
            }
            // disablePeriod is 0 when absent. When push is not configured and shouldPromptAgain
            // allows it, pendingAction becomes ACTION_ENROLL; the dialog itself needs both a push
            // token and notification permission, and accepting it runs onYesClicked.
            int disablePeriod = responseJson.has("PUSH_CONFIG_ALERT_DISABLE_PERIOD") ? responseJson.getInt("PUSH_CONFIG_ALERT_DISABLE_PERIOD") : 0;
            if (responseJson.has("PERMITED_FIELDS") && responseJson.getJSONObject("PERMITED_FIELDS").has("IS_PUSH_CONFIGURED") && !responseJson.getJSONObject("PERMITED_FIELDS").getBoolean("IS_PUSH_CONFIGURED") && AppUtils.shouldPromptAgain(disablePeriod)) {
                pendingAction = ACTION_ENROLL;
                if (!AppUtils.isNullOrEmpty(AppUtils.getFcmToken()) && AppUtils.hasNotificationPermission(context)) {
                    CommonViewUtil.showMessageDialog(activity, getResources().getString(StringIds.ssp_enrollment_push_supported_alert), listener);
                }
            }
            if (NotificationHelper.updateCurrentActivity(activity)) {
                Intent pendingNotifIntent = NotificationHelper.getPendingIntent(activity);
                if (pendingNotifIntent != null) {
                    startActivity(pendingNotifIntent);
                }
            }
        } catch (Exception e) {
            Intent intent = new Intent();
            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_profile_media_failure), intent, 18);
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Posts a signed request for pending mobile-app authentication requests. OPERATION is set to
     * CheckOneAuth, and MODE_NAME is added only when the screen was opened from an MFA
     * notification. mobileAuthPending is raised right before sending, so onResponse takes the
     * mobile-auth branch. Offline, the flag stays down and an alert with request code 18 is shown.
     */
    public void checkMobileAuthRequests() {
        try {
            String urlSuffix = "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP";
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + urlSuffix;

            AppUtils.putStringPref("OPERATION", "CheckOneAuth");

            HashMap<String, Object> postParams = new HashMap<String, Object>();
            Date timeStamp = new Date();
            AppUtils.putOneAuthHeader(timeStamp, context, postParams, urlSuffix);

            if (fromMfaNotif) {
                postParams.put("MODE_NAME", "PUSH_NOTIFICATION_AUTH");
            }
            postParams.put("USER_LOGGED_IN", "true");

            boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
            if (isNetworkAvailable) {
                mobileAuthPending = true;
                ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, getResources().getString(StringIds.ssp_help_loadingactions),
                        callback);
                serverPostTask.setTimestamp(timeStamp);
                serverPostTask.execute(url);
            } else {
                Intent intent = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_status_error_network_null), intent, 18);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Only requestCode decides, and resultCode is ignored. 12 opens enrollment from the page data.
     * 18 opens HomeActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is brought
     * forward rather than stacked. 11 starts the intent returned under EXTRA_INTENT. 23 starts a
     * fresh change-password screen. Each case finishes this screen, and a null data for 11 throws
     * and is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 12) {
                Intent intent = AppUtils.createEnrollmentIntent(context,responseJson);
                CommonViewUtil.startActivityAndFinish(activity, intent);

            } else if (requestCode == 18) {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                CommonViewUtil.startActivityAndFinish(activity, intent);

            } else if (requestCode == 11) {
                Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                if (intent != null) {
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
            } else if (requestCode == 23) {
                Intent intent = AppUtils.createChangePasswordIntent(context, responseJson);
                if (intent != null) {
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Back leaves only when showThrottledToast returns true. Otherwise its toast asks the user to
     * press back again.
     */
    @Override
    public void onBackPressed() {
        boolean shouldExit = CommonViewUtil.showThrottledToast(context, StringIds.ssp_enrollment_tap_back_again_to_exit);
        if (shouldExit) {
            backPressed = true;
            super.onBackPressed();
        }
    }

    /**
     * requestWindowFeature has to run before setContentView, which the platform enforces. After
     * the base UI is wired, a screen opened from an MFA notification runs the mobile-auth check.
     * Otherwise it either handles the RESPONSE extra directly, when launched from LoginActivity,
     * HomeActivity or a push alert, or posts a signed load request whose reply reaches
     * handleResponse through onResponse while initialLoad is still true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);

        try {
            setContentView(LayoutIds.activity_change_password);

            String helpTitle = getResources().getString(StringIds.ssp_help_changepassword_title);
            String helpDescp = getResources().getString(StringIds.ssp_help_changepassword_description);
            CommonViewUtil.updateButtonBar(activity, helpTitle, helpDescp, false);
            Button profileButton = (Button) findViewById(ViewIds.profile_button);
            if (AppUtils.hasProfileImage()) {
                String imageURI = AppUtils.getProfileImage();
                if (imageURI != null) {
                    CommonViewUtil.setButtonBackground(activity, imageURI, false);
                }
            } else {
                profileButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.profile_button_normal));
            }
            TextView textViewCustom = (TextView) findViewById(ViewIds.forgot_password_link);
            // The label is wrapped in an underline tag and rendered through Html.fromHtml, so it
            // reads as a link.
            textViewCustom.setText(Html.fromHtml("<u>" + getResources().getString(StringIds.ssp_deviceregi_forgot_your_password) + "</u>"));
            CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.root_layout), activity);
            setupTouchDismiss(findViewById(ViewIds.root_layout), activity);
            // The overlay is looked up after setupTouchDismiss has run. That works because the
            // touch listeners read the static field only when a touch happens.
            afterOnClickOverlayLayout = (RelativeLayout) findViewById(ViewIds.overlay_layout);
            afterOnClickOverlayLayout.setVisibility(View.GONE);
            isOverlayVisible = false;
            hostSpinner = (MultiSpinner) findViewById(ViewIds.host_spinner);
            hostSpinner.setVisibility(View.GONE);
           
            boolean pushNotificationRedirection = false;
            if (getIntent().hasExtra("MFA_NOTIF") && getIntent().getBooleanExtra("MFA_NOTIF", false)) {
                pushNotificationRedirection = true;
            }
            fromMfaNotif = pushNotificationRedirection;
            if(fromMfaNotif){
                checkMobileAuthRequests();
            }

            if (!fromMfaNotif) {
                String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "ChangePasswordAPI?" + "operation" + "=" + "changePassword" + "&" + "PRODUCT_NAME" + "=" + "ADSSP";
                try {
                    boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
                    if (!isNetworkAvailable) {
                        Intent intent = new Intent();
                        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.ssp_status_error_network_null), intent, 18);
                    } else {
                        // The intent's RESPONSE is used as page data only when the screen came
                        // from LoginActivity, HomeActivity or a PUSH_ALERT of "true", and the
                        // extra is present. Every other launch fetches the page from the server.
                        if (((getIntent().hasExtra("INVOKED_FROM_ACTIVITY") && (getIntent().getStringExtra("INVOKED_FROM_ACTIVITY").equals(LoginActivity.class.getName())
                                || getIntent().getStringExtra("INVOKED_FROM_ACTIVITY").equals(HomeActivity.class.getName())))
                                || (getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT")
                                .equals("true")))
                                && getIntent().hasExtra("RESPONSE")) {
                            String stringResp = getIntent().getStringExtra("RESPONSE");
                            handleResponse(stringResp);
                        } else {
                            String apiLabel = getResources().getString(StringIds.ssp_dialog_processing_input);
                            HashMap<String, Object> postParams = new HashMap<String, Object>();

                            Date timeStamp = new Date();
                            // The header is signed over the same path and query as the load URL,
                            // with the timestamp also set on the task.
                            AppUtils.putOneAuthHeader(timeStamp, this, postParams, "ChangePasswordAPI?" + "operation" + "=" + "changePassword" + "&" + "PRODUCT_NAME" + "=" + "ADSSP");
                            ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, apiLabel, callback);
                            serverPostTask.setTimestamp(timeStamp);
                            serverPostTask.execute(url);
                        }
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
            }
           
        } catch (Exception e) {

            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // On destroy, the name recorded as the paused activity is set to HomeActivity's class
            // name, before the platform teardown.
            AppUtils.setPausedActivityName(activity, HomeActivity.class.getName());
            super.onDestroy();

        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        // The same activity registration is done on pause and on start, so the helper holds this
        // screen while it is visible and after it is paused.
        AppUtils.setPausedActivity(activity);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time this screen starts, PUSH_LOGIN is reset to "false".
        AppUtils.putStringPref("PUSH_LOGIN","false");
        AppUtils.setPausedActivity(activity);
        Log.d("ADSSPApplication", "Application started Activity " + ChangePasswordActivity.class.getSimpleName());

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity " + ChangePasswordActivity.class.getSimpleName());
    }
}
