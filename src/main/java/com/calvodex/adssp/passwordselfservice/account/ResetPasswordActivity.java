/*
 * Runs the password reset screen. It reads the server's JSON reply from the intent's "RESPONSE"
 * extra and uses it to build the form. onCreate stores the public key, password properties, linked
 * accounts and display flags in fields, which submitPasswordReset, updateStrengthBar and the text
 * watchers read later. A submit validates the plain-text passwords, optionally encrypts them with
 * the public key and posts them to the self-service endpoint. onResponse turns the reply into an
 * alert: request code 18 for an error, 8 for a per-account summary. onActivityResult sends those
 * back home or to handleResetResult, which may offer a retry that re-initialises the session and
 * restarts this screen with a fresh key.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.common.components.custom.MultiSpinner;

import app.net.ActivityListener;
import app.net.FlagsCallback;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.PasswordStrengthChecker;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity implements FlowCodes, ResponseCallback,FlagsCallback,ActivityListener{

    /**
     * callback and taskListener are both this activity, typed as the listener interfaces given to
     * the retry dialog and to each ServerPostTask, so dialog answers and server replies come back
     * into this class.
     */
    ActivityListener callback=this;
    Activity activity = this;
    /**
     * Static, so its value is shared by every instance of this screen. handleResetResult sets it
     * to RETRY_STATE before showing the retry dialog, and onYesClicked acts only when it matches.
     */
    public static int currentState;
    public static int RETRY_STATE = 1;
    Context context = this;
    private ResponseCallback taskListener = this;
    /**
     * Holds the response's PASSWORD_PROPERTIES object. It stays null when that key is absent, and
     * then the strength, policy and text-watcher setup in onCreate is skipped.
     */
    JSONObject passwordProperties = null;
    public RelativeLayout strengthBar = null;
    /**
     * fullWidth is taken from the bar's width on the first strength update, while lastWidth is
     * still 0, and serves as the 100% width that the strength levels are fractions of.
     */
    public int lastWidth = 0;
    public int fullWidth = 0;
    MultiSpinner accountSpinner = null;


    /**
     * Flags set from the response in onCreate. They decide which fields and views are shown and
     * what submitPasswordReset sends.
     */
    private boolean preventCopyPaste = false;
    private boolean showAccounts=false;
    /**
     * True when the old-password field has been hidden. No OLD_PASSWORD is then sent or validated,
     * and that field gets no text watcher.
     */
    private boolean oldPasswordHidden=false;

    private boolean showStrength=false;
    private boolean hideLinkAccounts=false;
    /**
     * Defaults to true, so the directory account stays deselectable when the response has no
     * MAKE_AD_OPTIONAL key.
     */
    private boolean adOptional=true;
    private boolean retryEnabled = false;
    private boolean showPolicy=false;




    Button networkButton,submitButton;
    /**
     * Linked accounts from ACCOUNTS_LIST. Entry i sits at spinner position i+1, because position 0
     * is the directory account.
     */
    JSONArray accountsList = null;
    JSONObject response = null;
    /**
     * True only between the retry initialisation request in onYesClicked and its reply, which
     * onResponse then handles as a key refresh rather than a reset result.
     */
    Boolean publicKeyPending =  false;
    Boolean userPwdExpired =  null;
    Boolean userCantChangePassword =  null;
    Boolean pwdNeverExpires =  null;
    Integer minPwdAge =  null;
    /**
     * An empty key means the passwords are posted as typed, without IS_ENCRYPTED.
     */
    String publicKey = "";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.reset);
        String title = getResources().getString(StringIds.reset_password_title);
        String subtitle = getResources().getString(StringIds.reset_password_subtitle);
        CommonViewUtil.updateButtonBar(activity,title, subtitle, false);
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rootLayout),activity);
        // Listeners are attached before the response is parsed, so the submit and cancel buttons
        // still work if parsing later throws.
        setupClickListeners();
        try {
            // If the intent carries no extras, getExtras returns null. The resulting exception
            // lands in the catch at the end and skips the rest of the setup.
            String strResponse = getIntent().getExtras().getString("RESPONSE");

            response = new JSONObject(strResponse);


            if (response.has("PUBLIC_KEY")) {
                publicKey = response.optString("PUBLIC_KEY");
            }
            CommonViewUtil.startSessionTimer(activity,response);

            if (response.has("PASSWORD_PROPERTIES"))
            {
                passwordProperties = (JSONObject) response.get("PASSWORD_PROPERTIES");
                // These casts need real JSON booleans and an integer. A value such as the string
                // "true" throws ClassCastException, which ends the setup through the outer catch.
                preventCopyPaste = (Boolean) passwordProperties.get("PREVENT_COPY_PASTE");
                userPwdExpired = (Boolean) passwordProperties.get("USER_PWD_EXPIRED");
                userCantChangePassword = (Boolean) passwordProperties.get("USER_CANT_CP");
                pwdNeverExpires = (Boolean) passwordProperties.get("PWD_NEVER_EXPIRED");
                minPwdAge = (Integer) passwordProperties.get("MIN_PWD_AGE");



                 // When LoginFlowRouter.isPasswordChangeBlocked returns false, the old-password
                 // field and its label are set to GONE. The flag then tells submit and the
                 // watchers to skip that field.
                 if(!LoginFlowRouter.isPasswordChangeBlocked(passwordProperties))
                {
                    oldPasswordHidden=true;
                    EditText oldPwdField = (EditText) findViewById(ViewIds.oldPassword);
                    oldPwdField.setVisibility(View.GONE);
                    TextView oldTextView = (TextView) findViewById(ViewIds.inputAccountAlias);
                    oldTextView.setVisibility(View.GONE);
                }

            }
            TextView oldPwdLabel = (TextView) findViewById(ViewIds.inputAccountAlias);
            EditText oldPwd = (EditText) findViewById(ViewIds.oldPassword);
            EditText newPwd = (EditText) findViewById(ViewIds.newPassword);
            EditText confirmNewPwd = (EditText) findViewById(ViewIds.confirmPassword);

            // Turning off long-click stops the text selection menu that offers copy and paste on
            // the three password fields.
            if (this.preventCopyPaste)
            {
                oldPwd.setLongClickable(false);
                newPwd.setLongClickable(false);
                confirmNewPwd.setLongClickable(false);
            }
            else
            {
                oldPwd.setLongClickable(true);
                newPwd.setLongClickable(true);
                confirmNewPwd.setLongClickable(true);
            }


            // Retry is enabled only when the value is the string "1", in any letter case.
            if (response.has("IS_RETRY_ENABLED") && response.getString("IS_RETRY_ENABLED") != null && response.getString("IS_RETRY_ENABLED").equalsIgnoreCase("1")) {
                retryEnabled = true;
            }


            RelativeLayout linearLayout = (RelativeLayout) findViewById(ViewIds.formLayout);

            // Any value other than "0" hides the linked accounts. An absent key leaves the field
            // at its default of false.
            if (response.has("HIDE_LINK_ACCOUNTS")) {
                if (response.getString("HIDE_LINK_ACCOUNTS").equals("0")) {
                    hideLinkAccounts = false;
                }
                else {
                    hideLinkAccounts = true;
                }
            }

            // Only "1" makes the directory account optional. Any other value makes it mandatory in
            // the spinner.
            if (response.has("MAKE_AD_OPTIONAL")) {
                if (response.getString("MAKE_AD_OPTIONAL").equals("1")) {
                    adOptional = true;
                }
                else {
                    adOptional = false;
                }
            }



            // The account picker appears only when the list has at least one entry and linked
            // accounts are not hidden.
            if ( (response.has("ACCOUNTS_LIST") && response.getJSONArray("ACCOUNTS_LIST").length() > 0 && !hideLinkAccounts) ) {
                showAccounts=true;
            }

            if (showAccounts) {
                accountsList = (JSONArray) response.get("ACCOUNTS_LIST");
                if (accountsList.length() > 0) {
                    List<String> accounts = new ArrayList<>();
                    // The directory account label is built from DOMAIN_USER_NAME and always takes
                    // spinner position 0.
                    String defaultProvider = response.getString("DOMAIN_USER_NAME");
                    int versionCodes = AppUtils.getBuildNo();
                    // On builds numbered 6120 or higher, a domain suffix is added only when
                    // SHOW_DOMAIN_INFO is true, using DOMAIN_DISPLAY_NAME. Lower builds always
                    // append DOMAIN_NAME. Both fall back to default_domain_name. For example, user
                    // "u1" with display name "Corp" becomes "u1 (Corp)".
                    if (versionCodes >= 6120) {
                        if (response.has("SHOW_DOMAIN_INFO") && response.optBoolean("SHOW_DOMAIN_INFO")) {
                            defaultProvider = defaultProvider + " (" + response.optString("DOMAIN_DISPLAY_NAME", getResources().getString(StringIds.default_domain_name)) + ")";
                        }
                    }
                    else {
                        defaultProvider = defaultProvider + " (" + response.optString("DOMAIN_NAME",getResources().getString(StringIds.default_domain_name)) + ")";
                    }
                    accounts.add(defaultProvider);
                    // The directory account cannot be deselected unless it is optional
                    String mandatoryAccounts = null;
                    if(!adOptional)
                    {mandatoryAccounts = defaultProvider;}
                    JSONObject accountsData = null;
                    String account = "";
                    String providerName = "";
                    String domainName = "";
                    // Each label is the username cut to 30 characters, then the application name
                    // (or the provider name when no application name exists), then " - provider"
                    // when a provider exists. With USERNAME "u1", no APPLICATION_NAME and
                    // PROVIDER_NAME "P", domainName is "P" and providerName is " - P", giving "u1
                    // (P - P)". With neither name set, it gives "u1 ()".
                    for (int i = 0; i < accountsList.length(); i++) {
                        accountsData = ((JSONObject)accountsList.get(i)).getJSONObject("CLIENT_VALUE");
                        domainName = accountsData.optString("APPLICATION_NAME", accountsData.optString("PROVIDER_NAME"));
                        providerName = accountsData.optString("PROVIDER_NAME", null);
                        providerName = AppUtils.isNullOrEmpty(providerName)?"":" - "+providerName;
                        // get throws JSONException when USERNAME is missing, and the cast throws
                        // when it is not a string. Either ends the setup.
                        account = (String) accountsData.get("USERNAME");
                        account = AppUtils.truncate(account,30)+" ("+domainName+providerName+")";
                        accounts.add(account);
                    }
                    accountSpinner = (MultiSpinner) findViewById(ViewIds.accountSpinner);
                    // buildSelectionItems supplies the initially selected positions and the
                    // spinner text. opt yields null and optString yields "" when either key is
                    // missing.
                    JSONObject jsonObject = AppUtils.buildSelectionItems(accounts, response, activity);
                    // This activity is passed as the FlagsCallback, but onFlagsChanged does
                    // nothing. The selection is read only at submit time. mandatoryAccounts is
                    // null when the directory account is optional.
                    accountSpinner.initWithPlaceholder(accounts,(List<Integer>)jsonObject.opt("itemSelected"),jsonObject.optString("spinnerText"), getString(StringIds.spinner_title), this, getString(StringIds.spinner_hint), activity, mandatoryAccounts);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.BELOW, ViewIds.accountsLabel);
                    layoutParams.topMargin = 22;
                    layoutParams.leftMargin = 20;
                    layoutParams.setMarginStart(20);
                    layoutParams.rightMargin = 20;
                    layoutParams.setMarginEnd(20);
                }
            }
            else
            {
                // With the picker hidden, submit sends AD=enable and no hostlist.
                accountSpinner = (MultiSpinner)findViewById(ViewIds.accountSpinner);
                accountSpinner.setVisibility(View.GONE);
            }

            if(passwordProperties != null)
            {
                // getString throws if PASSWORD_STRENGTH is missing, which skips the watchers and
                // the policy labels below.
                if (passwordProperties.getString("PASSWORD_STRENGTH").equals("1")) {
                    showStrength = true;
                }
                if (passwordProperties.has("PASSWORD_STRENGTHENER")){
                    JSONObject strengthener = passwordProperties.getJSONObject("PASSWORD_STRENGTHENER");
                    showPolicy = PasswordStrengthChecker.anyStrengthLevelEnabled(strengthener);
                    // mobileViewEnabled is a static on PasswordStrengthChecker. It is written here
                    // only when PASSWORD_STRENGTHENER is present, and the check below reads
                    // whatever it currently holds.
                    PasswordStrengthChecker.mobileViewEnabled=strengthener.has("SHOW_POLICY_REQUIREMENTS_Custom")&&strengthener.getString("SHOW_POLICY_REQUIREMENTS_Custom").equals("1")?Boolean.TRUE:Boolean.FALSE;
                }
                // Live text watchers are needed only when the strength bar or the policy checks
                // must react while the user types.
                if (showStrength || showPolicy) {
                    addTextWatchers();
                }
            }

            // Called even when passwordProperties is null.
            CommonViewUtil.parsePasswordPolicy(activity, passwordProperties);
            // Policy rows are built from the password properties in mobile view. Otherwise labels
            // come from a separate PASSWORD_POLICY object, and nothing is shown if that key is
            // absent.
            if (PasswordStrengthChecker.mobileViewEnabled) {
                CommonViewUtil.buildPolicyRows(activity, passwordProperties);
            } else if (response.has("PASSWORD_POLICY")) {
                JSONObject policy = response.getJSONObject("PASSWORD_POLICY");
                CommonViewUtil.setPolicyLabels(activity,policy);
            }

            // When NotificationHelper reports a pending notification for this activity, its intent
            // is launched over the screen. onStart repeats this check.
            if(NotificationHelper.updateCurrentActivity(activity)){
                Intent notify = NotificationHelper.getPendingIntent(activity);
                if(notify != null){
                    startActivity(notify);
                }
            }
        } catch (Exception e) {
            // Any exception stops the setup at the step where it happened, leaving the screen with
            // only what was set up before it.
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }

    public void setupClickListeners(){
        submitButton = (Button)findViewById(ViewIds.submitButton);
        // networkButton is the cancel button. When online it logs out and returns home; offline it
        // shows the generic alert and stays put.
        networkButton = (Button)findViewById(ViewIds.cancelButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                submitPasswordReset();
            }
        });
        networkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity,true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
        final EditText confirmPassword = (EditText) findViewById(ViewIds.confirmPassword);
        confirmPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter pressed down in the confirm field, or a key code equal to one of the
                // listed editor actions, submits the form. Returning true consumes the event so
                // nothing else handles it.
                if (keyCode == EditorInfo.IME_ACTION_GO
                        || keyCode == EditorInfo.IME_ACTION_SEARCH
                        || keyCode == EditorInfo.IME_ACTION_NEXT
                        || keyCode == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submitPasswordReset();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Left empty; spinner changes are not tracked, and submitPasswordReset reads the selection
     * directly.
     */
    @Override
    public void onFlagsChanged(boolean[] newflags) {
    }

    @Override
    public void onNoClicked(Activity activity) {
        // Declining the retry logs out and goes home, using the stored activity rather than the
        // parameter.
        AppUtils.logoutAndGoHome(this.activity,true);
    }

    @Override
    public void onYesClicked(Activity activity) {
        try {
            // Acts only after handleResetResult has entered the retry state.
            if (currentState == RETRY_STATE) {
                boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(this.activity);
                String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "accounts/initApplication?operation=initApplication&PRODUCT_NAME=ADSSP";
                HashMap<String, String> params = new HashMap<String, String>();
                if (!isNetworkAvailable) {
                    CommonViewUtil.showGenericAlert(this.activity);
                } else {
                    // The flag is set before the request starts, so onResponse treats the reply as
                    // a session re-initialisation. When offline the flag stays false and only an
                    // alert is shown.
                    publicKeyPending =  true;
                    params.put("adscsrf", AppUtils.getCsrfToken());
                    new ServerPostTask(params, this.activity, getResources().getString(StringIds.please_wait_auth), taskListener).execute(serverUrl);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }


    private void submitPasswordReset() {
        EditText oldPasswordText = (EditText) findViewById(ViewIds.oldPassword);
        EditText newPasswordText = (EditText) findViewById(ViewIds.newPassword);
        EditText confirmPasswordText = (EditText) findViewById(ViewIds.confirmPassword);
        // The app typeface is applied again to the three fields on each submit.
        oldPasswordText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        newPasswordText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        confirmPasswordText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        TextView errorLabel = (TextView) findViewById(ViewIds.inputError);
        // Stays true until the directory account or any linked account is found selected. It is
        // checked only when the picker is shown.
        Boolean emptyAccountSpinner = true;

        try {
            HashMap<String, String> parameters = new HashMap<String, String>();

            if (showAccounts) {
                List<String> accountsToSync = new ArrayList<>();
                boolean[] selected = accountSpinner.getSelectedItems();
                // Position 0 is the directory account and maps to AD=enable or AD=disable.
                if (selected[0]) {
                    parameters.put("AD", "enable");
                    emptyAccountSpinner = false;
                }
                else {
                    parameters.put("AD", "disable");
                }
                // Spinner position i maps to accountsList entry i-1, and the entry's SERVER_VALUE
                // is collected. For example, selections {false, true, false, true} give AD=disable
                // and a hostlist of List.toString over SERVER_VALUE of entries 0 and 2, such as
                // "[s0, s2]".
                for (int i = 1; i < selected.length; i++)
                {
                    if ( selected[i] ) {
                        accountsToSync.add(((JSONObject)accountsList.get(i-1)).optString("SERVER_VALUE") );
                        emptyAccountSpinner = false;
                    }
                }
                parameters.put("hostlist", accountsToSync.toString());
            }
            else {
                parameters.put("AD", "enable");
            }


            // passwordMap keeps the plain text for local validation, while parameters receives the
            // values actually posted, which may be encrypted.
            HashMap<String, String> passwordMap = new HashMap<String, String>();
            String oldPassword = "";
            // The old password is read only when its field is visible. Otherwise it stays "" and
            // neither map gets OLD_PASSWORD.
            if (!this.oldPasswordHidden) {
                oldPassword = ((EditText) findViewById(ViewIds.oldPassword)).getText().toString();
                oldPasswordText = (EditText) findViewById(ViewIds.oldPassword);
                oldPassword = oldPasswordText.getText().toString();
                passwordMap.put("OLD_PASSWORD", oldPassword);
            }
            newPasswordText = (EditText) findViewById(ViewIds.newPassword);
            String newPassword = newPasswordText.getText().toString();
            passwordMap.put("NEW_PASSWORD", newPassword);
            String confirmPassword = ((EditText) findViewById(ViewIds.confirmPassword)).getText().toString();
            passwordMap.put("confirmPassword", confirmPassword);

            // Encrypt the passwords with the server's public key when one was provided
            if(!publicKey.equals("")) {
                // Each value is encrypted separately with the key parsed from Base64 and then
                // Base64-encoded again. A null result leaves that value in plain text. The
                // old-password result is used only when the field is visible.
                String encryptedPwd = CryptoUtils.encodeBase64(CryptoUtils.encrypt(oldPassword,CryptoUtils.parsePublicKey(publicKey,Base64.DEFAULT)),Base64.DEFAULT);

                if(!oldPasswordHidden && !(encryptedPwd == null))
                    oldPassword = encryptedPwd;
                encryptedPwd = CryptoUtils.encodeBase64(CryptoUtils.encrypt(newPassword,CryptoUtils.parsePublicKey(publicKey,Base64.DEFAULT)),Base64.DEFAULT);
                if(!(encryptedPwd == null))
                    newPassword = encryptedPwd;
                encryptedPwd = CryptoUtils.encodeBase64(CryptoUtils.encrypt(confirmPassword,CryptoUtils.parsePublicKey(publicKey,Base64.DEFAULT)),Base64.DEFAULT);
                if(!(encryptedPwd == null))
                    confirmPassword = encryptedPwd;
                parameters.put("IS_ENCRYPTED","true");
            }

            // A blank or whitespace-only old password is sent as an empty string.
            if (!this.oldPasswordHidden)
            {
                List<String> validations = new ArrayList<String>();
                if (oldPassword.trim().length() > 0) {
                    parameters.put("OLD_PASSWORD", oldPassword);
                } else {
                    parameters.put("OLD_PASSWORD","");
                }
            }

            parameters.put("NEW_PASSWORD", newPassword);
            parameters.put("confirmPassword", confirmPassword);
            // OtherPlatforms is sent as "enable" on every submit.
            parameters.put("OtherPlatforms", "enable");
            AppUtils.putLegacyDeviceId(this,parameters,true);
            parameters.put("adscsrf", AppUtils.getCsrfToken());

            // The comparison uses the field texts, not the possibly encrypted values. A match
            // shows the same-password alert and returns before the button is disabled.
            if (newPasswordText.getText().toString().equals(oldPasswordText.getText().toString())) {
                String message = getResources().getString(StringIds.same_password_message);
                CommonViewUtil.showAlert(this,message);
                return;
            }
            else if (emptyAccountSpinner && showAccounts) {
                String msg = getResources().getString(StringIds.select_account_message);
                CommonViewUtil.showAlert(this,msg);
                return;
            }
            this.submitButton = (Button)findViewById(ViewIds.submitButton);
            // The button is disabled while validating and enabled again on both outcomes below.
            this.submitButton.setEnabled(false);

            // Validation uses the plain-text map, whether policy checks are on, and the form
            // layout id. It posts only when this returns true.
            boolean valid = LoginFlowRouter.validatePasswordForm(passwordMap, showPolicy, activity, ViewIds.formLayout);
      if (valid) {
                String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "accounts/selfservice?operation=doAction&PRODUCT_NAME=ADSSP";
                this.submitButton.setEnabled(true);
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    // The session timer is stopped before the post; onResponse stops it again when
                    // the reply arrives.
                    CommonViewUtil.cancelSessionTimer();
                    // The reply comes back through onResponse on this activity.
                    new ServerPostTask(parameters, activity, getResources().getString(StringIds.reset_password), taskListener).execute(serverUrl);
                }
                else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            } else {
                this.submitButton.setEnabled(true);

                // After a failed validation, only the new and confirm fields are cleared, and the
                // old password is kept.
                int[] fieldIds = {ViewIds.newPassword,ViewIds.confirmPassword};
                CommonViewUtil.clearEditTexts(activity,fieldIds);
                }

        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }

    }

    private void updateStrengthBar() {
        try {
            // The bar colour starts at the neutral grey used when the result is unknown.
            String barColor = "#e4e6e5";
            EditText newPasswordText = (EditText) findViewById(ViewIds.newPassword);
            String newPassword = newPasswordText.getText().toString();
            strengthBar = (RelativeLayout) findViewById(ViewIds.passStrengthBar);
            int width = 0;
            // The full width is recorded only on the first call. If the bar has not been laid out
            // yet, getWidth returns 0 and every computed width is 0.
            if (lastWidth == 0) {
                fullWidth = strengthBar.getWidth();
            }
            lastWidth = strengthBar.getWidth();
            try {
                // The checker's static activity is set before each evaluation.
                PasswordStrengthChecker.activity = activity;
                String oldPassword = null;
                EditText oldPwd = (EditText) findViewById(ViewIds.oldPassword);
                // A hidden old-password field passes null to the checker.
                if (oldPwd.getVisibility() == View.VISIBLE) {
                    oldPassword = oldPwd.getText().toString();
                }
                // Levels 0 to 3 map to quarter steps of the full width. With fullWidth 400: 0
                // gives 100, 1 gives 200, 2 gives 300 and 3 gives 400. Any other result gives the
                // full width in the neutral colour. A missing USERNAME throws, leaving width 0 and
                // the neutral colour.
                int result = PasswordStrengthChecker.evaluatePassword(response.getString("USERNAME"), newPassword, oldPassword, passwordProperties);
                switch (result) {
                    case 0:
                        width = fullWidth / 4;
                        barColor = "#C0C0C0";
                        break;
                    case 1:
                        width = fullWidth / 2;
                        barColor =  "#AD474A";
                        break;
                    case 2:
                        width = (fullWidth / 2) + fullWidth / 4;
                        barColor = "#DDC736";
                        break;
                    case 3:
                        width = fullWidth;
                        barColor = "#66BC29";
                        break;
                    default:
                        width = fullWidth;
                        break;
                }
            } catch (JSONException e) {
                Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
            }
            // When strength display is off, the evaluation still runs but the bar is left
            // unchanged.
            if (showStrength) {
                strengthBar.setBackgroundColor(Color.parseColor(barColor));
                // New layout params are built on every call, with height and side margins from
                // dimension resources, and place the bar below the new-password field.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, (int) getResources().getDimension(DrawableResIds.strength_bar_height));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.BELOW, ViewIds.newPassword);
                int px = (int) getResources().getDimension(DrawableResIds.strength_bar_margin);
                layoutParams.setMargins(px, 0, px, 0);
                strengthBar.setLayoutParams(layoutParams);
            }
        } catch (Exception ex) {

        }
    }

    public void addTextWatchers() {
        // The old-password field is watched only while visible, since its text feeds the checker.
        List<Integer> watchedFields = new ArrayList<>();
        watchedFields.add(ViewIds.newPassword);
        watchedFields.add(ViewIds.confirmPassword);
        if(!this.oldPasswordHidden)
        {
            watchedFields.add(ViewIds.oldPassword);
        }

        for (int i = 0; i < watchedFields.size(); i++) {
            TextView textView = (TextView) findViewById(watchedFields.get(i));
            if (textView != null) {
                // The id is copied into a final local so each anonymous watcher knows which field
                // it serves.
                final int fieldId = watchedFields.get(i);
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The inserted text is the span from start to start+count. If it contains
                        // an emoji, the whole span is cut and the cursor moves to the end. For
                        // example, typing "😀" after "ab" gives start 2 and count 2, leaving "ab".
                        // setText then fires this method again with all of "ab" as inserted text;
                        // that passes the check and continues.
                        String charSeq = s.subSequence(start, start + count).toString();
                        if (AppUtils.containsEmoji(charSeq)) {
                            EditText editText = (EditText) findViewById(fieldId);


                            String updatedString = s.toString().substring(0, start) + s.toString().substring(start + count);
                            editText.setText(updatedString);
                            editText.setSelection(updatedString.length());
                            return;
                        }
                        // Confirm-field edits do not change the bar. Old-password edits do,
                        // because the checker also compares against the old password.
                        if (fieldId != ViewIds.confirmPassword) {
                            updateStrengthBar();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

        }
    }

    public void handleResetResult(String message) {
        try {
            // Text that is not valid JSON falls to the catch, which goes home.
            JSONObject result = new JSONObject(message);
            boolean limitExceeded = false;
            boolean handled = false;
            if (result.has("IS_RESET_LIMIT_EXCEEDED")) {
                limitExceeded = result.getBoolean("IS_RESET_LIMIT_EXCEEDED");
            }
            // A retry is offered only when the result says "1" and the reset limit was not
            // exceeded. A missing FAILED_ACCOUNTS makes optJSONArray return null, and the
            // resulting exception goes home through the catch.
            if ( result.optString("IS_RETRY_ENABLED").equalsIgnoreCase("1") && !limitExceeded)
            {
                JSONArray failedAccounts = result.optJSONArray("FAILED_ACCOUNTS");
                if (failedAccounts.length() > 0) {
                    currentState = RETRY_STATE;
                    activity.findViewById(ViewIds.rootLayout);
                    // callback is this activity, so closing the dialog comes back through
                    // onYesClicked.
                    CommonViewUtil.showMessageDialog(this,getResources().getString(StringIds.retry_message),callback);
                    handled = true;
                }
                // Nothing failed, so the screen goes home without logging out.
                if (!handled) {
                    AppUtils.goHome(activity);
                }
            }
            else {
                // With no retry allowed, the session is logged out before going home.
                AppUtils.logoutAndGoHome(activity,true);
                AppUtils.goHome(activity);
            }
        }
        catch (Exception ex) {
            AppUtils.goHome(activity);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            // 18 is the request code of the error alert in onResponse and 8 that of the result
            // summary. For 8, the returned data must carry an Intent under EXTRA_INTENT whose
            // RESPONSE extra is the reset reply. Null data throws and is ignored.
            if (requestCode == 18) {
                    AppUtils.goHome(activity);
            }
            else if (requestCode == 8) {
                Intent next = data.getParcelableExtra(Intent.EXTRA_INTENT);
                if (next != null) {
                    String response = next.getStringExtra("RESPONSE");
                    handleResetResult(response);
                }
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Navigation happens only when showThrottledToast returns true. Otherwise the press is
        // consumed and the screen stays.
        if (CommonViewUtil.showThrottledToast(activity,StringIds.back_press_message)) {
            AppUtils.logoutAndGoHome(activity,true);
            super.onBackPressed();
        }
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.reset, menu);
        return true;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject responseJson = null;
            // responseJson is the screen's original response, not the reply being handled.
            responseJson = this.response;
            CommonViewUtil.cancelSessionTimer();
            // An error reply shows its ERROR text with request code 18, after clearing
            // HomeActivity.homeRequestEnabled.
            if(AppUtils.hasErrorJson(response))
            {
                JSONObject responseObj = new JSONObject(response);

                String errorMsg = responseObj.getString("ERROR");
                Intent next = new Intent();
                HomeActivity.homeRequestEnabled=false;
                CommonViewUtil.showAlertForResult(activity,errorMsg, next, 18);

                return;
            }

            JSONObject responseObj = new JSONObject(response);
            // Every non-error reply, including the retry initialisation reply, is passed to
            // applyPasswordProperties.
            AppUtils.applyPasswordProperties(responseObj);

            // Set only by the retry path in onYesClicked. The fresh key is written into the
            // original screen response, which is the same object as this.response, and the screen
            // is restarted with it, so this response is not processed as a reset result.
            if (this.publicKeyPending) {
                if (responseObj.has("PUBLIC_KEY")) {
                    publicKey = responseObj.optString("PUBLIC_KEY");
                    responseJson.put("PUBLIC_KEY",publicKey);
                }
                Intent intent = AppUtils.createResetPasswordIntent(this, responseJson);
                CommonViewUtil.startActivityAndFinish(activity, intent);
                return;
            }

            publicKeyPending =  false;

            // The token is stored encrypted, together with the current build number, only when the
            // "forgotPassword" preference is "true".
            if(responseObj.has("AUTH_TOKEN") && AppUtils.getStringPref("forgotPassword").equals("true")) {
                String AUTH_TOKEN = responseObj.getString("AUTH_TOKEN");
                AppUtils.putEncryptedString("AUTH_TOKEN",AUTH_TOKEN);
                AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO",AppUtils.getBuildNo());
            }

            // Only a LOAD of "selfservice-components/result-page" produces the summary; other
            // replies are ignored here.
            if (responseObj.has("LOAD")) {

                String load = responseObj.optString("LOAD");
                if (load.equalsIgnoreCase("selfservice-components/result-page")) {
                    JSONObject updatedResponse = responseObj;
                    String responses = "";

                    // Each DISPLAY_MESSAGE is looked up as a string resource name. When found, the
                    // localized text is used, prefixed with "SOURCE - " if SOURCE is non-empty,
                    // and followed by a blank line. A key with no matching string makes getString
                    // throw, so the raw DISPLAY_MESSAGE is added with one newline and no SOURCE.
                    JSONArray resultJson = responseObj.getJSONArray("SUCCEEDED_ACCOUNTS");
                    for (int i = 0; i < resultJson.length(); i++) {
                        try {
                            String result = resultJson.getJSONObject(i).getString("DISPLAY_MESSAGE");
                            int identifier = getResources().getIdentifier(result, "string", getPackageName());
                            result = getResources().getString(identifier);
                            if(resultJson.optJSONObject(i).optString("SOURCE","").length()<1 )
                                responses = responses + result + "\n\n";
                            else
                                responses = responses + resultJson.getJSONObject(i).getString("SOURCE") + " - " + result + "\n\n";
                        } catch (Exception ex) {

                            responses = responses + resultJson.getJSONObject(i).getString("DISPLAY_MESSAGE") + "\n";
                        }
                    }
                    // Failed accounts are formatted the same way and appended after the succeeded
                    // ones. A missing array throws, and no summary is shown.
                    resultJson = responseObj.getJSONArray("FAILED_ACCOUNTS");
                    for (int i = 0; i < resultJson.length(); i++) {
                        try {
                            String result = resultJson.getJSONObject(i).getString("DISPLAY_MESSAGE");
                            int identifier = getResources().getIdentifier(result, "string", getPackageName());
                            result = getResources().getString(identifier);
                            if(resultJson.optJSONObject(i).optString("SOURCE","").length()<1 )
                                responses = responses + result + "\n\n";
                            else
                                responses = responses + resultJson.getJSONObject(i).getString("SOURCE") + " - " + result + "\n\n";
                        } catch (Exception ex) {

                            responses = responses + resultJson.getJSONObject(i).getString("DISPLAY_MESSAGE") + "\n";
                        }
                    }

                    Intent next = new Intent();
                    // The whole reply goes along so handleResetResult can read IS_RETRY_ENABLED,
                    // IS_RESET_LIMIT_EXCEEDED and FAILED_ACCOUNTS.
                    next.putExtra("RESPONSE", updatedResponse.toString());
                    CommonViewUtil.showAlertForResult(activity,responses, next, 8);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
            super.onStart();
            Log.d("ADSSPApplication", "Application started Activity ResetPasswordActivity");
            // Same notification check as in onCreate, so coming back to the screen can also open a
            // pending notification.
            if(NotificationHelper.updateCurrentActivity(activity)){
                Intent notify = NotificationHelper.getPendingIntent(activity);
                if(notify != null){
                    startActivity(notify);
                }
            }
        }

    protected void onPause() {
            super.onPause();
           // Registers this screen with AppUtils as the paused activity.
           AppUtils.setPausedActivity(activity);
        }

    public void onStop() {
            super.onStop();
            Log.d("ADSSPApplication", "Application stopped Activity ResetPasswordActivity");
        }

}
