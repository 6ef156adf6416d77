/*
 * Runs a password-change screen: it reads the server's launch JSON, shows the password policy and
 * a strength bar, and lets the user tick linked host accounts in a multi-select spinner before
 * posting old, new and confirm passwords. onCreate parses the RESPONSE extra into flags, identity
 * fields and the host list. submitChangePassword validates the form and posts it with this
 * activity as the listener, so onResponse receives both the change reply and the later login
 * reply. Each alert that onResponse shows carries a request code (3, 13, 14 or 18), and
 * onActivityResult uses that code to leave, forward, log in or return home. Two static fields keep
 * the policy panel state and the new-user flag across instances.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.common.components.custom.MultiSpinner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ResponseCallback;
import app.network.ServerGetTask;
import app.network.ServerPostTask;
import crypto.CryptoUtils;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;
import app.net.FlagsCallback;
import app.notification.NotificationHelper;

/**
 * Screen where the user changes a password and can pick extra linked accounts to update with it.
 * onResponse serves both the change request and the login that follows. Alerts route the next
 * step back through onActivityResult by request code.
 */
public class UMCPActivity extends Activity implements DialogCallback, ResponseCallback, FlagsCallback {
    /**
     * appContext and activity both alias this, so anonymous listeners and helper calls can pass
     * the instance without qualifying it.
     */
    Context appContext = this;
    Activity activity = this;
    /**
     * Static and shared by every instance; the toggle button and the touch listeners keep it in
     * step with popupLayout's visibility.
     */
    private static boolean panelVisible = false;
    /**
     * Static, so it keeps its value between the change-password reply that sets it from
     * IS_NEW_USER and the login reply that reads it to decide whether a link message comes first.
     */
    private static boolean newUserFlag = false;
    /**
     * finishCurrentActivity finishes whatever Activity this holds, if any, before the next screen
     * starts.
     */
    public static Activity currentActivity;
    /**
     * Passed to every ServerPostTask, so replies to both the change request and the login request
     * come back to onResponse.
     */
    private ResponseCallback responseListener = this;
    /**
     * The launch JSON parsed in onCreate; updateStrengthBar reads LOGIN_NAME from it on each
     * keystroke.
     */
    JSONObject responseObject;
    Button toggleButton, submitButton;
    JSONObject passwordProperties = null;
    String loginId, loginName, domainName, newPassword;
    /**
     * Static because the static attachTouchListeners reads it when a touch happens; it is assigned
     * in onCreate, after the listeners are attached.
     */
    public static RelativeLayout popupLayout;
    public RelativeLayout strengthBar = null;
    /**
     * fullWidth is the bar's width measured on the first update (while lastWidth is still 0);
     * every later level is a fraction of that first measurement, not of the bar's current, already
     * resized width.
     */
    public int lastWidth = 0, fullWidth = 0;
    MultiSpinner hostSpinner = null;
    /**
     * Read from the PushLogin launch extra; it changes which extra fields the change request and
     * the login request carry.
     */
    boolean pushLogin = false;
    /**
     * hostListEnabled, hideLinkAccounts and adOptional are set in onCreate from the launch JSON;
     * strengthEnabled and strengthenerEnabled come from PASSWORD_PROPERTIES and decide whether
     * text watchers are added.
     */
    private boolean hostListEnabled = false, hideLinkAccounts = false, adOptional = true, linkAccountsAllowed = true, strengthEnabled = false, strengthenerEnabled = false;
    /**
     * Spinner slot 0 is the user's own directory account, so spinner slot i corresponds to
     * hostList entry i-1.
     */
    JSONArray hostList = null;
    public boolean backPressed = false;
    /**
     * Filled from PUBLIC_KEY when the launch JSON has it; while it stays empty,
     * submitChangePassword sends the passwords as typed.
     */
    String publicKey = "";
    /**
     * Set true once the three passwords have been encrypted; performLogin then adds IS_ENCRYPTED
     * so the server treats the reused password as ciphertext.
     */
    Boolean isEncrypted = false;






    /**
     * Static bridge so the anonymous TextWatcher can ask the activity to redraw its strength bar.
     */
    static void refreshStrengthBar(UMCPActivity obj) {
        obj.updateStrengthBar();
    }

    static boolean isPanelVisible() {
        return panelVisible;
    }

    static void setPanelVisible(boolean val) {
        panelVisible = val;
    }

    /**
     * Walks the view tree recursively and gives every view except the policy toggle button a touch
     * listener that hides the keyboard and collapses the policy popup.
     */
    public static void attachTouchListeners(View view, final Activity activity) {
        // The toggle button is skipped so a touch on it does not collapse the panel before its own
        // click handler decides whether to open or close it.
        if (!view.equals(activity.findViewById(R.id.policyToggleButton))) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CommonViewUtil.hideKeyboard(activity);
                    Button toggleButton = (Button) activity.findViewById(R.id.policyToggleButton);
                    // popupLayout must already be assigned when the first touch arrives; onCreate
                    // sets it after this walk.
                    popupLayout.setVisibility(View.GONE);
                    Resources resource = activity.getResources();
                    Drawable buttonDrawable = resource.getDrawable(R.drawable.policyButtonCollapsed);
                    toggleButton.setBackgroundDrawable(buttonDrawable);
                    UMCPActivity.setPanelVisible(false);
                    // Returning false leaves the event unconsumed, so fields and buttons still
                    // receive their focus and clicks after the panel collapses.
                    return false;
                }
            });
        }

        //If a layout ccontaing other view, call this fun for recursively apply a touch listener

        if (view instanceof ViewGroup) {
            // Each child is visited through the same method, so nested layouts at any depth get
            // the listener too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                UMCPActivity.attachTouchListeners(innerView, activity);
            }
        }

    }

    /**
     * Scores the new password and resizes and recolours the strength bar to match. Levels 0 to 3
     * map to a quarter, a half, three quarters and the full width; with fullWidth 400, level 2
     * gives 100 + 200 = 300 pixels.
     */
    private void updateStrengthBar() {
        try {
            String hexCode = "#e4e6e5";
            int pass_width = 0;
            EditText existingPWDField = (EditText) findViewById(R.id.oldPasswordField);
            String existingPWD = existingPWDField.getText().toString();
            EditText newPasswordText = (EditText) this.findViewById(R.id.newPasswordField);
            String newPassword = newPasswordText.getText().toString();
            strengthBar = (RelativeLayout) this.findViewById(R.id.strengthBar);
            // Only the first call records the full scale, because later calls would measure the
            // bar already shrunk to a level's width.
            if (lastWidth == 0)
                fullWidth = strengthBar.getWidth();

            lastWidth = strengthBar.getWidth();

            try {
                PasswordStrengthChecker.activity = this.activity;
                // The evaluator gets the login name, the new password, the old password and the
                // policy object; the activity is handed over first through its static field.
                int passwordStrength = PasswordStrengthChecker.evaluatePassword(this.responseObject.getString("LOGIN_NAME"), newPassword, existingPWD, passwordProperties);
                switch (passwordStrength) {
                    case 0:
                        pass_width = fullWidth / 4;
                        hexCode = "#C0C0C0";
                        break;

                    case 1:
                        pass_width = fullWidth / 2;
                        hexCode = "#AD474A";
                        break;

                    case 2:
                        pass_width = fullWidth / 4 + fullWidth / 2;
                        hexCode = "#DDC736";
                        break;

                    case 3:
                        pass_width = fullWidth;
                        hexCode = "#66BC29";
                        break;

                    // Any level outside 0 to 3 fills the whole width and keeps the initial colour.
                    default:
                        pass_width = fullWidth;
                        break;
                }
            } catch (final JSONException e) {
                Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
            }

            // Without the strength setting, the bar's colour and size are left as they were, even
            // though a level was computed.
            if (strengthEnabled) {
                strengthBar.setBackgroundColor(Color.parseColor(hexCode));
                // The width comes from the level and the height from the strengthBarHeight
                // dimension, so only the width changes from one keystroke to the next.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pass_width,
                        (int) getResources().getDimension(R.dimen.strengthBarHeight));


                // START and LEFT are both set so the bar aligns whether or not start/end rules
                // are supported.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                // The bar is kept directly under the new-password field, with equal side margins
                // from strengthBarMargin.
                layoutParams.addRule(RelativeLayout.BELOW, R.id.newPasswordField);

                int padding = (int) getResources().getDimension(R.dimen.strengthBarMargin);
                layoutParams.setMargins(padding, 0, padding, 0);
                strengthBar.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nothing happens here when spinner selections change; submitChangePassword reads
     * hostSpinner's selection only when the form is sent.
     */
    @Override
    public void onFlagsChanged(boolean[] flags) {

    }

    /**
     * Binds the three password fields and the two buttons, sets the app typeface, applies the
     * copy-paste rule and wires the toggle, submit and keyboard-action handlers. Both submit paths
     * call submitChangePassword with this activity as the Context.
     */
    public void setupViews(){
        toggleButton = (Button) findViewById(R.id.policyToggleButton);
        submitButton = (Button) findViewById(R.id.changePasswordButton);
        final EditText existingPWDField = (EditText) findViewById(R.id.oldPasswordField);
        final EditText newPasswordText = (EditText) findViewById(R.id.newPasswordField);
        final EditText confirmPasswordText = (EditText) findViewById(R.id.confirmPasswordField);

        existingPWDField.setTypeface(CommonViewUtil.getAppTypeface(activity));
        newPasswordText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        confirmPasswordText.setTypeface(CommonViewUtil.getAppTypeface(activity));


        try {
            // On the first call from onCreate, responseObject is still null, so the copy-paste
            // rule only takes effect on the later call made after the launch JSON is parsed.
            if (responseObject != null && responseObject.has("PASSWORD_PROPERTIES")) {
                passwordProperties = (JSONObject) responseObject.get("PASSWORD_PROPERTIES");
                // Turning off long-click removes the text selection menu, so the password fields
                // cannot be copied from or pasted into by long press.
                if (passwordProperties.optBoolean("PREVENT_COPY_PASTE", false)) {
                    existingPWDField.setLongClickable(false);
                    newPasswordText.setLongClickable(false);
                    confirmPasswordText.setLongClickable(false);
                } else {
                    existingPWDField.setLongClickable(true);
                    newPasswordText.setLongClickable(true);
                    confirmPasswordText.setLongClickable(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel state comes from the shared static flag, so a collapse done by a touch
                // listener elsewhere is seen here. The keyboard is hidden before expanding so it
                // does not cover the popup.
                if (UMCPActivity.isPanelVisible()) {
                    popupLayout.setVisibility(View.GONE);
                    toggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.policyButtonCollapsed));
                    UMCPActivity.setPanelVisible(false);
                } else {
                    CommonViewUtil.hideKeyboard(activity);
                    toggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.policyButtonExpanded));
                    popupLayout.setVisibility(View.VISIBLE);
                    UMCPActivity.setPanelVisible(true);
                }
            }
        });

        // Captured as a final Context because the anonymous listeners below need it and cannot
        // refer to a plain local this.
        final Context owner = this;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChangePassword(owner);
            }
        });

        final EditText confirmEditText = (EditText) findViewById(R.id.confirmPasswordField);
        confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Go, Next and Done actions, or a hardware Enter key press, submit the
                // form from the confirm field; returning true consumes the action so the keyboard
                // does not also move focus.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    submitChangePassword(owner);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Adds one watcher to each of the new, old and confirm fields; onCreate calls this only when
     * the strength bar or the strengthener is enabled.
     */
    public void addTextWatchers(){
        int[] passwordFields = { R.id.newPasswordField, R.id.oldPasswordField, R.id.confirmPasswordField };

        for (int i = 0; i < passwordFields.length; i++) {
            TextView temp = (TextView) findViewById(passwordFields[i]);
            if (temp != null) {
                final int id = passwordFields[i];
                temp.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // This is the chunk just inserted, characters start to start+count of the
                        // new text; a deletion gives an empty string.
                        String str = s.subSequence(start, start + count).toString();

                        // Reject emojis in password fields

                        if (AppUtils.containsEmoji(str)) {
                            EditText t = (EditText) findViewById(id);
                            String text = s.toString();

                            // Every occurrence of the inserted chunk is removed from the whole
                            // text and the cursor moves to the end; typing an emoji after "ab"
                            // leaves "ab" with the cursor at 2. setText fires this watcher again
                            // with text that no longer has the emoji, and that pass takes the else
                            // branch.
                            t.setText(text.replace(str, ""));
                            t.setSelection(text.replace(str, "").length());
                        } else {
                            // The confirm field is skipped because the strength score uses only
                            // the new and the old password.
                            if(id != R.id.confirmPasswordField)
                                refreshStrengthBar(UMCPActivity.this);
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
     * Handles the reply to both the change request and the login request, in this order: error
     * JSON, not-authorised, licence message and missing FORWARD each end with a code 18 alert that
     * goes home; a failing LOGIN_STATUS ends with a code 3 alert; PERMITED_FIELDS marks a login
     * reply; otherwise STATUS_KEY holds the change result. Any parsing failure is only logged.
     */
    @Override
    public void onResponse(String response) {

        try {
            if (AppUtils.hasErrorJson(response)) {
                JSONObject responseObject = new JSONObject(response);

                String await_msg = responseObject.optString("ERROR",
                        activity.getString(R.string.errorMessageDefault));
                Intent toReturn = new Intent();
                // Cleared before the alert whose code 18 dismissal reopens HomeActivity.
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, await_msg, toReturn,
                        18);
                return;
            }

            JSONObject responseJSON = new JSONObject(response);

            // Both property sets are applied from every reply that is not an error, before any
            // status is checked.
            AppUtils.applyProperties(responseJSON);

            AppUtils.applyPasswordProperties(responseJSON);

            responseJSON.toString();

            // Only the first STATUS entry's DISPLAY_MESSAGE is compared, both here and for the
            // licence check below.
            if (responseJSON.has("STATUS")
                    && responseJSON.getJSONArray("STATUS").length() > 0
                    && responseJSON.getJSONArray("STATUS").getJSONObject(0)
                    .has("DISPLAY_MESSAGE")
                    && responseJSON.getJSONArray("STATUS").getJSONObject(0)
                    .getString("DISPLAY_MESSAGE")
                    .equals("adssp.common.error.not_authorized")) {
                Intent toReturn = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources()
                        .getString(R.string.notAuthorizedMessage), toReturn, 18);
                return;
            }

            if (responseJSON.has("STATUS")
                    && responseJSON.getJSONArray("STATUS").length() > 0
                    && responseJSON.getJSONArray("STATUS").getJSONObject(0)
                    .has("DISPLAY_MESSAGE")
                    && responseJSON
                    .getJSONArray("STATUS")
                    .getJSONObject(0)
                    .getString("DISPLAY_MESSAGE")
                    .equals("adssp.common.text.license_msg_components")) {
                Intent toReturn = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources()
                        .getString(R.string.licenseMessage), toReturn, 18);
                return;
            }
            // Every branch below needs FORWARD; a reply without it gets the invalid-response alert
            // and goes home.
            if (!responseJSON.has("FORWARD")) {
                Intent toReturn = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources()
                        .getString(R.string.invalidResponseMessage), toReturn, 18);
                return;
            }

            final String forward = (String) responseJSON.get("FORWARD");

            // A LOGIN_STATUS that is neither "true" nor empty counts as a failed login. Its value
            // is looked up as a string resource name, and if the lookup throws, the raw key is
            // what the alert shows.
            if (responseJSON.has("LOGIN_STATUS")
                    && !responseJSON.getString("LOGIN_STATUS").equals("true")
                    && responseJSON.getString("LOGIN_STATUS").length() > 0) {
                String loginStatus = responseJSON.getString("LOGIN_STATUS");
                int resId;
                try {
                    resId = getResources().getIdentifier(loginStatus, "string",
                            getPackageName());
                    loginStatus = getResources().getString(resId);

                } catch (Exception ex) {
                    Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
                }

                // The code 3 alert carries an intent for the login screen, and onActivityResult
                // starts it once the alert is dismissed.
                Intent toReturn = AppUtils.createAuthIntent(this, "LoginActivity");

                CommonViewUtil.showAlertForResult(activity, loginStatus, toReturn,3);
                return;
            }

            // PERMITED_FIELDS only comes with a login reply, so this branch runs after
            // performLogin.
            if (responseJSON.has("PERMITED_FIELDS")) {

                // For a new user on a push login, the current FCM token is saved as oldAppToken
                // and the push link message is used. Otherwise the existing-link message appears
                // only if an oldAppToken was saved earlier.
                if (newUserFlag) {
                    String messageToLink = "";
                    if (pushLogin) {
                        messageToLink = "\n" + getResources().getString(R.string.pushLinkMessage);
                        AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                    } else {
                        if (!AppUtils.getEncryptedString("oldAppToken").equals("")) {
                            messageToLink = "\n" + getResources().getString(R.string.existingLinkMessage);
                        }
                    }

                    // When there is a message, the whole reply rides on a code 13 alert and
                    // onActivityResult forwards it once the alert is dismissed; this return skips
                    // the AUTH_TOKEN storing below.
                    if (!AppUtils.isNullOrEmpty(messageToLink)) {
                        Intent toReturn = new Intent();
                        toReturn.putExtra("RESPONSE", responseJSON.toString());
                        CommonViewUtil.showAlertForResult(activity, messageToLink, toReturn, 13);
                        return;
                    }

                }

                // The token is stored encrypted, together with the current build number, and only
                // when the reply has a non-empty AUTH_TOKEN.
                if (responseJSON.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(responseJSON.getString("AUTH_TOKEN"))) {
                    AppUtils.putEncryptedString("AUTH_TOKEN", responseJSON.getString("AUTH_TOKEN"));
                    AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
                }
                forwardToNextScreen(responseJSON);

            } else {
                // A reply without STATUS_KEY shows nothing and leaves the screen as it is.
                if (!responseJSON.has("STATUS_KEY")) {
                    return;
                }

                JSONArray statusKey = responseJSON.getJSONArray("STATUS_KEY");

                String responseString = "";

                // The raw keys are kept so clearFieldsForErrors can decide which fields to empty
                // when the change fails.
                String[] errorKey = new String[statusKey.length()];

                // A reply that carries HOST_LIST replaces the list that onCreate parsed, so later
                // spinner indexes read the new list.
                if (responseJSON.has("HOST_LIST"))
                    hostList = (JSONArray) responseJSON.get("HOST_LIST");

                // Each key is turned into its string resource. With more than one key, each
                // message gets its STATUS entry's SOURCE and "-" as a prefix, or a newline when
                // SOURCE is empty, and messages are joined with a blank line. Keys k1 and k2 with
                // sources "" and "X" give "\n" + msg1 + "\n\n" + "X-" + msg2.
                for (int i = 0; i < statusKey.length(); i++) {

                    try {
                        errorKey[i] = statusKey.getString(i);
                        int resId;

                        resId = getResources().getIdentifier(
                                statusKey.getString(i), "string",
                                getPackageName());
                        String errorStringName = getResources().getString(resId);
                        if (statusKey.length() > 1) {
                            if (responseJSON.getJSONArray("STATUS")
                                    .getJSONObject(i).getString("SOURCE")
                                    .length() < 1)
                                errorStringName = "\n" + errorStringName;
                            else
                                errorStringName = responseJSON
                                        .getJSONArray("STATUS")
                                        .getJSONObject(i).getString("SOURCE")
                                        + "-" + errorStringName;
                        }
                        responseString += errorStringName;
                        if (i + 1 != statusKey.length())
                            responseString += "\n\n";
                    } catch (Exception ex) {
                        Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
                        responseString += statusKey.getString(i);
                        if (i + 1 != statusKey.length())
                            responseString += "\n\n";
                    }
                }

                getResources().getIdentifier(responseString, null, null);

                // On success the static newUserFlag is reset and then set again from IS_NEW_USER.
                // The code 14 alert carries the reply, and when it is dismissed onActivityResult
                // calls performLogin.
                if (responseJSON.has("isSuccess")
                        && responseJSON.getBoolean("isSuccess")) {
                    newUserFlag = false;
                    if (responseJSON.has("IS_NEW_USER")
                            && responseJSON.getBoolean("IS_NEW_USER")) {
                        newUserFlag = true;
                    }
                    Intent toReturn = new Intent();
                    toReturn.putExtra("RESPONSE", responseJSON.toString());
                    CommonViewUtil.showAlertForResult(activity, responseString
                            + ".", toReturn, 14);
                } else {// handle unsuccessful password change
                    AppUtils.clearFieldsForErrors(activity, errorKey);
                    CommonViewUtil.showAlert(activity, responseString);
                }
            }


        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }
    }

    /**
     * Hides the link-account, device-registration and skip texts and makes the remaining text a
     * logout link. Its click sends a GET logout request and reads the task's result through get().
     */
    public void setupLogoutLink(JSONObject responseObject) {
        final TextView setupLinkAccount = (TextView) findViewById(R.id.setupLinkAccountText);
        final TextView registerDevice = (TextView) findViewById(R.id.registerDeviceText);
        final TextView skipLink = (TextView) findViewById(R.id.skipLinkText);

        final TextView logoutText = (TextView) findViewById(R.id.logoutText);

        setupLinkAccount.setVisibility(View.GONE);
        registerDevice.setVisibility(View.GONE);
        skipLink.setVisibility(View.GONE);
        logoutText.setText(R.string.logoutLabel);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    String url = AppUtils
                            .getServerUrl(ServerSettings.getServerSettingsJson());
                    url += "AuthenticationAPI?operation=logout&PRODUCT_NAME=ADSSP";
                    ServerGetTask task = new ServerGetTask(activity);
                    AsyncTask responseLogout = task.execute(new String[]{url});
                    JSONObject response = new JSONObject();
                    response = new JSONObject((String) responseLogout.get());

                    // Only a LOGOUT_STATUS of "success" goes home; any other reply or an exception
                    // leaves the user on this screen.
                    if(response.has("LOGOUT_STATUS")){
                        if(response.get("LOGOUT_STATUS").equals("success")){
                            AppUtils.goHome(activity);
                        }
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
                }
            }
        });
    }

    /**
     * Builds a map from parameter name to a list of values, with one value per key except
     * hostlist, covering host choice, identity, passwords (encrypted when a public key exists),
     * fixed flags and the device id. It then checks the network, disables the button, validates
     * and posts the map to the change endpoint.
     */
    public void submitChangePassword(final Context appContext) {
        try {
            HashMap<String, List<String>> passwordMap = new HashMap<String, List<String>>();
            List<String> temp = new ArrayList<String>();

            // Stays true while nothing is selected; a one-element array is used so the flag can be
            // updated in place.
            Boolean[] host = {true};
            if (hostListEnabled) {
                List<String> hostNames = new ArrayList<String>();
                boolean[] isSelected = hostSpinner.getSelectedItems();

                // Slot 0 is the user's own directory account, and ticking it sends AD=enable.
                if (isSelected[0]) {
                    temp.add("enable");
                    passwordMap.put("AD", temp);
                    host[0] = false;
                }

                // Slots from 1 up map to hostList entry i-1. Each entry's PS_CONFIG_ID is used if
                // that name appears in the entry's JSON text, otherwise its APP_CONFIG_ID. A
                // selection of [false, true, false, true] sends the IDs of entries 0 and 2.
                for (int i = 1; i < isSelected.length; i++) {
                    if (isSelected[i]) {
                        hostNames.add(hostList.getJSONObject(i - 1)
                                .toString().contains("PS_CONFIG_ID") ? hostList
                                .getJSONObject(i - 1).getString(
                                        "PS_CONFIG_ID")
                                : hostList.getJSONObject(i - 1)
                                .getString("APP_CONFIG_ID"));
                        host[0] = false;
                    }

                }
                // hostlist is sent only when at least one host is ticked; with nothing ticked,
                // neither AD nor hostlist is in the map when it reaches the validator.
                if (!host[0])
                    passwordMap.put("hostlist", hostNames);
            } else {
                // Without a host list, the directory password is always the one changed.
                temp.add("enable");
                passwordMap.put("AD", temp);
            }

            temp = new ArrayList<String>();
            temp.add(loginId);
            passwordMap.put("loginId", temp);

            temp = new ArrayList<String>();
            temp.add(loginName);
            passwordMap.put("loginName", temp);

            temp = new ArrayList<String>();
            temp.add(domainName);
            passwordMap.put("domainName", temp);

            // This object keeps the plaintext passwords for the validator even when the map ends
            // up holding ciphertext.
            JSONObject json = new JSONObject();
            String existingPWD = ((EditText) findViewById(R.id.oldPasswordField)).getText().toString();
            json.put("oldPassword",existingPWD);
            String newPassword = ((EditText) findViewById(R.id.newPasswordField)).getText().toString();
            json.put("newPassword", newPassword);
            String confirmPassword = ((EditText) findViewById(R.id.confirmPasswordField)).getText().toString();
            json.put("confirmPassword", confirmPassword);
            try{
                // Each password is encrypted with the Base64-decoded public key and Base64-encoded
                // again; if an encoding comes back null, that field keeps its plaintext.
                if(!publicKey.equals("")){
                    byte[] encodedPublicKey = CryptoUtils.decodeBase64(publicKey, Base64.DEFAULT);

                    byte[] encryptedOldPassword = CryptoUtils.encrypt(existingPWD, encodedPublicKey);
                    String encodedOldPassword = CryptoUtils.encodeBase64(encryptedOldPassword, Base64.DEFAULT);
                    existingPWD = encodedOldPassword != null ? encodedOldPassword : existingPWD;

                    byte[] encryptedNewPassword = CryptoUtils.encrypt(newPassword, encodedPublicKey);
                    String encodedNewPassword = CryptoUtils.encodeBase64(encryptedNewPassword, Base64.DEFAULT);
                    newPassword = encodedNewPassword != null ? encodedNewPassword : newPassword;

                    byte[] encryptedConfirmPassword = CryptoUtils.encrypt(confirmPassword, encodedPublicKey);
                    String encodedConfirmPassword = CryptoUtils.encodeBase64(encryptedConfirmPassword, Base64.DEFAULT);
                    confirmPassword = encodedConfirmPassword != null ? encodedConfirmPassword : confirmPassword;

                    isEncrypted = true;
                    temp = new ArrayList<String>();
                    temp.add("true");
                    passwordMap.put("IS_ENCRYPTED", temp);
                }
            }catch (Exception ex){
                existingPWD = ((EditText) findViewById(
                        R.id.oldPasswordField)).getText().toString();
                newPassword = ((EditText) findViewById(
                        R.id.newPasswordField)).getText().toString();
                confirmPassword = ((EditText) findViewById(
                        R.id.confirmPasswordField)).getText().toString();
            }
            temp = new ArrayList<String>();
            temp.add(existingPWD);
            passwordMap.put("oldPassword", temp);

            temp = new ArrayList<String>();
            temp.add(newPassword);
            passwordMap.put("newPassword", temp);

            temp = new ArrayList<String>();
            temp.add(confirmPassword);
            passwordMap.put("confirmPassword", temp);

            temp = new ArrayList<String>();
            temp.add("enable");
            passwordMap.put("OtherPlatforms", temp);

            temp = new ArrayList<String>();
            temp.add("OK");
            passwordMap.put("OK", temp);

            temp = new ArrayList<String>();
            temp.add("true");
            passwordMap.put("umcp", temp);
            AppUtils.putLegacyDeviceId(appContext, passwordMap, false);
            // The value that is actually sent, ciphertext when encrypted, is kept for performLogin
            // to reuse as the login password.
            this.newPassword = newPassword;

            // UPDATE_NEW_USER is sent only when this screen was not opened through a push login.
            if (!pushLogin) {
                temp = new ArrayList<String>();
                temp.add("true");
                passwordMap.put("UPDATE_NEW_USER", temp);
            }

            String url = AppUtils
                    .getServerUrl(ServerSettings.getServerSettingsJson());
            url += "ChangePasswordAPI?operation=UMCP&PRODUCT_NAME=ADSSP";
            boolean canProceed;
            // Without a network, a generic alert is shown and nothing is validated or posted.
            if (CommonViewUtil.isNetworkAvailable(activity)) {

                submitButton = (Button) findViewById(R.id.changePasswordButton);

                submitButton.setEnabled(false);

                // validating fields

                canProceed = SelfServiceValidator.checkPasswordFields(passwordMap, strengthenerEnabled, activity, R.id.hostCardLayout, json);

                // checkPasswordFields gets the map, the strengthener flag, the host card's id and
                // the plaintext JSON. When it passes, the post runs asynchronously with a progress
                // message and the reply arrives in onResponse.
                if (canProceed) {
                    submitButton.setEnabled(true);
                    ServerPostTask task = new ServerPostTask(passwordMap, true,
                            activity,
                            getResources().getString(R.string.changePasswordProgress),
                            responseListener);
                    task.execute(new String[]{url});
                } else {
                    // Only the new and confirm fields are cleared after a failed check; the old
                    // password is kept.
                    int[] fieldsToClear = {R.id.newPasswordField, R.id.confirmPasswordField};
                    CommonViewUtil.clearEditTexts(activity, fieldsToClear);
                    submitButton.setEnabled(true);
                }
            } else
                CommonViewUtil.showGenericAlert(activity);
        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }
    }

    public void finishCurrentActivity() {
        if (currentActivity != null)
            currentActivity.finish();
    }

    /**
     * Picks the next screen from PERMITED_FIELDS.FORWARD. Enrollment and ChangePwd get
     * PUSH_ALERT=true, and UnAvailable leads to the backup-code screen only when
     * SHOW_BACKUP_VC_MANAGE is true. The whole reply is attached as RESPONSE and this activity is
     * finished. Nothing happens when PERMITED_FIELDS has no FORWARD.
     */
    public void forwardToNextScreen(JSONObject responseJSON) {

        try {
            final String forward = (String) responseJSON.get("FORWARD");
            JSONObject permittedFields = responseJSON
                    .getJSONObject("PERMITED_FIELDS");
            if (permittedFields.has("FORWARD")) {

                String toForward = permittedFields.getString("FORWARD");

                Intent toShow = null;

                if (toForward.equals("Enrollment")) {
                    toShow = AppUtils.createEnrollmentIntent(this, responseJSON);
                    toShow.putExtra("PUSH_ALERT", "true");
                } else if (toForward.equals("ChangePwd")) {
                    toShow = AppUtils.createChangePasswordIntent(this, responseJSON);
                    toShow.putExtra("PUSH_ALERT", "true");
                } else if(toForward.equalsIgnoreCase("UnAvailable") && permittedFields.has("SHOW_BACKUP_VC_MANAGE") &&
                        (permittedFields.optBoolean("SHOW_BACKUP_VC_MANAGE"))){
                    toShow = AppUtils.createBackUpCodeIntent(this, responseJSON);
                }

                // Any activity held in currentActivity is finished before the next screen starts.
                finishCurrentActivity();

                toShow.putExtra("RESPONSE", responseJSON.toString());

                CommonViewUtil.startActivityAndFinish(activity, toShow);
            }
        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }
    }

    /**
     * After a successful change, logs in with the new password so the user does not have to type
     * it again. The reply goes to onResponse, which routes a PERMITED_FIELDS reply to
     * forwardToNextScreen. Nothing is sent unless the reply has isSuccess set to true.
     */
    public void performLogin(JSONObject responseJSON) {
        try {
            if (responseJSON.has("isSuccess") && responseJSON.getBoolean("isSuccess")) {
                String url = AppUtils
                        .getServerUrl(ServerSettings.getServerSettingsJson());
                String request = "AuthenticationAPI?operation=login&PRODUCT_NAME=ADSSP";

                // Builds below 6502 use the older login path instead of the authentication API.
                if (AppUtils.getBuildNo() < 6502) {
                    request = "accounts/login?operation=doLogin&PRODUCT_NAME=ADSSP";
                }

                HashMap<String, String> parametersPush = new HashMap<String, String>();
                parametersPush.put("userName", loginName);
                parametersPush.put("domainName", domainName);
                // This is the value sent in the change request, so it is ciphertext when
                // IS_ENCRYPTED is also sent.
                parametersPush.put("password", newPassword);
                if(isEncrypted)
                    parametersPush.put("IS_ENCRYPTED", isEncrypted.toString());
                parametersPush.put("EXCLUDE_CAPTCHA", "true");

                // A plain login sends only the saved oldAppToken. A push login, flagged either by
                // this screen or by the PUSH_LOGIN preference, also sends the device id, the new
                // FCM token, the package name, the device model, the OS version and the enrollment
                // redirect path.
                if (!pushLogin && !AppUtils.getStringPref("PUSH_LOGIN").equalsIgnoreCase("true")) {
                    parametersPush.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
                } else {
                    AppUtils.putDeviceId(appContext, parametersPush, true);
                    parametersPush.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
                    parametersPush.put("newAppToken", AppUtils.getFcmToken());
                    parametersPush.put("appBundleId", getApplicationContext().getPackageName());

                    parametersPush.put("DEVICE_MODEL",
                            Build.MANUFACTURER + "-" + Build.MODEL);
                    parametersPush.put("OS_VERSION",
                            "Android -" + Build.VERSION.RELEASE);
                    parametersPush.put("REDIRECT_MOBILE_URI",
                            "/RestAPI/EnrollmentAPI?operation=enrollApp");
                }
                // A single timestamp is used both for the request signature and for the task, so
                // the two values match.
                Date timestamp = new Date();
                String deviceId = AppUtils.getDeviceId(appContext);

                // Newer builds send the device id in Base64. If a stored ONE_AUTH_UNIQUE_TOKEN
                // exists, the request is signed over timestamp, POST, the encoded device id and
                // the path up to "?", so "AuthenticationAPI?operation=login..." is signed as
                // "/RestAPI/AuthenticationAPI", and the signature is then Base64-encoded.
                if (AppUtils.isBuildAbove6501()) {

                    String base64DeviceId = CryptoUtils.encodeBase64(deviceId.getBytes(), Base64.NO_WRAP);
                    parametersPush.put("DEVICE_ID", base64DeviceId);

                    String oneAuthToken = AppUtils
                            .getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
                    if (!oneAuthToken.isEmpty()) {
                        String request1 = request.substring(0,
                                request.indexOf("?"));
                        String signedToken = AppUtils.signRequest(timestamp, "POST", base64DeviceId, "/RestAPI/" + request1, AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
                        String encodedSignature = CryptoUtils.encodeBase64(signedToken.getBytes(), Base64.NO_WRAP);
                        parametersPush.put("ONE_AUTH_UNIQUE_TOKEN",
                                encodedSignature);
                    }

                } else {
                    parametersPush.put("ONE_AUTH_UNIQUE_TOKEN",
                            AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
                    parametersPush.put("DEVICE_ID", deviceId);
                }
                url = url + request;

                ServerPostTask task = new ServerPostTask(parametersPush,
                        activity,
                        getResources().getString(R.string.loginProgress),
                        responseListener);
                task.setTimestamp(timestamp);
                task.execute(new String[]{url});
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
        }
    }

    /**
     * Dispatches on the request code of the alert that just closed; the alert's result data
     * carries the follow-up intent under android.intent.extra.INTENT. Failures are logged and the
     * screen stays as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Intent toHaltActivity = null;
            String response = "";
            switch (requestCode) {
                // Code 3 follows a failed login: start the carried intent, or just close this
                // screen when there is none.
                case 3:
                    toHaltActivity = data
                            .getParcelableExtra("android.intent.extra.INTENT");

                    if (toHaltActivity == null) {
                        CommonViewUtil.finishWithTransition(activity);
                    } else
                        CommonViewUtil.startActivityAndFinish(activity, toHaltActivity);
                    break;
                // Code 13 follows the link message: the saved reply is parsed again and forwarded
                // if it still has PERMITED_FIELDS.
                case 13:
                    final Intent toStart = data
                            .getParcelableExtra("android.intent.extra.INTENT");
                    response = toStart.getStringExtra("RESPONSE");
                    try {
                        JSONObject result = new JSONObject(response);

                        if (result.has("PERMITED_FIELDS"))
                            forwardToNextScreen(result);
                    } catch (Exception e) {
                        Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
                    }
                    break;

                // Code 14 follows a successful change: the saved reply is passed to performLogin,
                // which checks isSuccess itself.
                case 14:
                    final Intent toStart2 = data
                            .getParcelableExtra("android.intent.extra.INTENT");
                    response = toStart2.getStringExtra("RESPONSE");
                    try {
                        JSONObject result = new JSONObject(response);

                        performLogin(result);
                    } catch (Exception e) {
                        Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
                    }
                    break;
                // Code 18 goes back to HomeActivity, reusing an existing instance and clearing the
                // activities above it.
                case 18:
                    Intent intentToReq = new Intent(appContext,
                            HomeActivity.class);
                    intentToReq.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    CommonViewUtil
                            .startActivityAndFinish(activity, intentToReq);
                    break;
            }
        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }

    }

    /**
     * Back only leaves the screen when showThrottledToast returns true; backPressed records that
     * it did.
     */
    @Override
    public void onBackPressed() {
        boolean showingToast = CommonViewUtil.showThrottledToast(appContext, R.string.backPressMessage);
        if(showingToast){
            backPressed = true;
            super.onBackPressed();
        }
    }

    /**
     * Sets up the screen in order: window and orientation, layout, keyboard and touch listeners,
     * views, then the launch JSON. Any exception while reading the JSON skips the rest of the
     * setup and is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(R.layout.umcp);

        CommonViewUtil.attachHideKeyboardListener(
                findViewById(R.id.rootLayout),
                this.activity);

        UMCPActivity.attachTouchListeners(findViewById(R.id.rootLayout),
                this.activity);

        setupViews();


        try {
            Bundle LaunchBundle = getIntent().getExtras();
            // The RESPONSE extra is required; without it the JSON parse below throws and the rest
            // of onCreate is skipped.
            String response = LaunchBundle.getString("RESPONSE");
            pushLogin = LaunchBundle.getBoolean("PushLogin");
            // The intro alert is shown each time the activity is created, before the launch data
            // is parsed.
            CommonViewUtil.showAlert(appContext, getResources().getString(R.string.umcpIntroMessage));
            responseObject = new JSONObject(response);
            if (responseObject.has("PUBLIC_KEY")) {
                publicKey = responseObject.optString("PUBLIC_KEY");
            }

            String title = getResources().getString(R.string.umcpTitle);
            String info = getResources().getString(R.string.umcpInfo);

            CommonViewUtil.updateButtonBar(activity, title, info, false);

            final Button toggleButton = (Button) findViewById(R.id.policyToggleButton);
            Resources res = getResources();
            Drawable buttonDrawable = res.getDrawable(R.drawable.policyButtonCollapsed);
            toggleButton.setBackgroundDrawable(buttonDrawable);

            setupLogoutLink(responseObject);

            CommonViewUtil.attachHideKeyboardListener(
                    findViewById(R.id.rootLayout),
                    this.activity);

            setupViews();

            // popupLayout is assigned only here; the touch and toggle listeners read it later, so
            // the panel starts collapsed with the static flag matching.
            popupLayout = (RelativeLayout) findViewById(R.id.policyPopup);
            popupLayout.setVisibility(View.GONE);
            UMCPActivity.setPanelVisible(false);


            RelativeLayout hostCard = (RelativeLayout) this.findViewById(R.id.hostCardLayout);

            // "0" shows the linked accounts and any other value hides them; when the key is
            // absent, the field's default applies.
            if (responseObject.has("HIDE_LINK_ACCOUNTS")) {
                if (responseObject.getString("HIDE_LINK_ACCOUNTS").equals("0"))
                    hideLinkAccounts = false;
                else
                    hideLinkAccounts = true;
            }

            // Only "1" makes the directory account optional; any other value makes it required.
            if (responseObject.has("MAKE_AD_OPTIONAL")) {
                if (responseObject.getString("MAKE_AD_OPTIONAL").equals("1"))
                    adOptional = true;
                else
                    adOptional = false;
            }

            // The host picker is used only when HOST_LIST is non-empty, link accounts are not
            // hidden, and LOGIN_ID is present and non-zero.
            if (responseObject.has("HOST_LIST")
                    && responseObject.getJSONArray("HOST_LIST").length() > 0
                    && !hideLinkAccounts
                    && responseObject.has("LOGIN_ID")
                    && responseObject.getLong("LOGIN_ID") != 0) {
                hostListEnabled = true;
            }

            // LOGIN_ID and LOGIN_NAME and DOMAIN_NAME are required; a missing one throws and ends
            // setup.
            loginId = Integer.toString(responseObject.getInt("LOGIN_ID"));
            loginName = responseObject.getString("LOGIN_NAME");

            domainName = responseObject.getString("DOMAIN_NAME");


            if (hostListEnabled) {
                hostList = (JSONArray) responseObject.get("HOST_LIST");

                if (hostList.length() > 0) {
                    // The first spinner row is the user's own account, which is why host rows are
                    // offset by one in submitChangePassword.
                    List<String> hostNameDisplay = new ArrayList<String>();
                    String loginNameDisp = responseObject.getString("LOGIN_NAME");

                    // From build 6120 the domain is added only when SHOW_DOMAIN_INFO is true,
                    // using DOMAIN_DISPLAY_NAME or a default string; older builds always add
                    // DOMAIN_NAME or the default.
                    if (AppUtils.getBuildNo() >= 6120) {
                        if (responseObject.has("SHOW_DOMAIN_INFO") && responseObject.optBoolean("SHOW_DOMAIN_INFO")) {
                            loginNameDisp += " (" + (responseObject.optString("DOMAIN_DISPLAY_NAME", getResources().getString(R.string.defaultDomainName))) + ")";
                        }
                    } else {
                        loginNameDisp += " (" + (responseObject.optString("DOMAIN_NAME", getResources().getString(R.string.defaultDomainName))) + ")";
                    }

                    hostNameDisplay.add(loginNameDisp);
                    JSONObject jsonObject;

                    // Each host row reads "user (label)", where the label is HOST_DISPLAY_NAME or
                    // else DISP_APPLICATION_NAME, followed by " - provider" when a formatted
                    // provider name exists. A row such as "user1 (Mail - Cloud)" is typical, and
                    // USERNAME is shortened with truncate at 30.
                    for (int i = 0; i < hostList.length(); i++) {
                        jsonObject = (JSONObject) hostList.get(i);
                        String hostLabel = jsonObject.optString("HOST_DISPLAY_NAME", jsonObject.optString("DISP_APPLICATION_NAME"));

                        String tempProvider = jsonObject.optString(("PROVIDER_NAME"));
                        tempProvider = AppUtils.getFormattedString(activity, tempProvider, "");

                        if (!AppUtils.isNullOrEmpty(tempProvider)) {
                            hostLabel = hostLabel + " - " + tempProvider;
                        }

                        String userName = (String) jsonObject.get("USERNAME");

                        userName = AppUtils.truncate(userName, 30);

                        hostNameDisplay.add(userName + " (" + hostLabel + ")");
                    }

                    hostSpinner = (MultiSpinner) findViewById(R.id.hostSpinner);

                    // buildSelectionItems gives the initially ticked items and the summary text,
                    // both of which the spinner is initialised with.
                    JSONObject bundle = AppUtils.buildSelectionItems(hostNameDisplay, responseObject, activity);

                    hostSpinner.initWithPlaceholder(hostNameDisplay, (List) bundle.opt("itemSelected"), bundle.optString("spinnerText"), getString(R.string.hostSpinnerTitle), this, getString(R.string.hostSpinnerHint), activity, loginNameDisp);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, R.id.hostHeader);
                    params.topMargin = 22;
                    params.leftMargin = 20;
                    params.setMarginStart(20);
                    params.rightMargin = 20;
                    params.setMarginEnd(20);

                }
            } else {
                // Without a host list the spinner is hidden, and submitChangePassword then always
                // sends AD=enable.
                hostSpinner = (MultiSpinner) findViewById(R.id.hostSpinner);
                hostSpinner.setVisibility(View.GONE);
            }

            if (responseObject.has("PASSWORD_PROPERTIES")) {
                passwordProperties = (JSONObject) responseObject.get("PASSWORD_PROPERTIES");

                // Only "1" turns on the strength bar; PASSWORD_STRENGTH must exist once
                // PASSWORD_PROPERTIES does.
                if (passwordProperties.getString("PASSWORD_STRENGTH").equals("1"))
                    strengthEnabled = true;

                if (passwordProperties.has("PASSWORD_STRENGTHENER")) {
                    final JSONObject passwordStrengthener = passwordProperties
                            .getJSONObject("PASSWORD_STRENGTHENER");

                    // The strengthener counts as enabled when any of its levels is on.
                    // mobileViewEnabled is a static field of the checker and is left unchanged
                    // when there is no PASSWORD_STRENGTHENER, so it keeps any earlier value.
                    strengthenerEnabled = PasswordStrengthChecker.anyStrengthLevelEnabled(passwordStrengthener);
                    if (passwordStrengthener.has("SHOW_POLICY_REQUIREMENTS_Custom") && passwordStrengthener.getString("SHOW_POLICY_REQUIREMENTS_Custom").equals("1")) {
                        PasswordStrengthChecker.mobileViewEnabled = true;
                    } else {
                        PasswordStrengthChecker.mobileViewEnabled = false;
                    }
                }
                // Text watchers, and with them live strength updates and emoji removal, are added
                // only when the bar or the strengthener is enabled.
                if (strengthEnabled || strengthenerEnabled) {
                    addTextWatchers();
                }
            }

            CommonViewUtil.parsePasswordPolicy(activity, passwordProperties);

            // With mobileViewEnabled, the policy shows as rows built from the password properties;
            // otherwise it shows as labels from PASSWORD_POLICY when the launch JSON has one.
            if (PasswordStrengthChecker.mobileViewEnabled) {
                CommonViewUtil.buildPolicyRows(activity, passwordProperties);
            } else {
                if (responseObject.has("PASSWORD_POLICY")) {
                    JSONObject passwordPolicy = responseObject.getJSONObject("PASSWORD_POLICY");
                    CommonViewUtil.setPolicyLabels(activity, passwordPolicy);
                }
            }
            // When the notification helper reports a pending notification intent for this
            // activity, that intent is started on top of this screen.
            if (NotificationHelper.updateCurrentActivity(activity)) {
                final Intent resolvedIntent = NotificationHelper.getPendingIntent(activity);
                if (resolvedIntent != null) {
                    startActivity(resolvedIntent);
                }
            }
        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        try {
            // The paused-activity name is set to HomeActivity here and again in onStart.
            AppUtils.setPausedActivityName(this.activity, "com.calvodex.adssp.passwordselfservice.HomeActivity");
            super.onDestroy();

        } catch (Exception ex) {
            Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication","Application started Activity UMCPActivity");
        AppUtils.setPausedActivityName(this.activity, "com.calvodex.adssp.passwordselfservice.HomeActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication","Application stopped Activity UMCPActivity");
    }
}
