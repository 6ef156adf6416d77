/*
 * Runs the login screen. onCreate asks the server for the domain list and login settings, and
 * applyDomainConfig rebuilds the form from that reply. submitLogin posts the entered credentials,
 * and onResponse routes the answer to a password, multi-factor, enrollment, change-password or
 * UMCP screen, or shows an alert. Each alert carries a request code, and onActivityResult turns
 * that code into the next step. loginConfig, publicKey, showDomainList and domainList come from
 * the domain reply, and the input listeners are attached only in applyDomainConfig, so no login
 * can be submitted before that reply arrives.
 */
package com.calvodex.adssp.passwordselfservice.authentication;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ServerSettingsActivity;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.selfservice.UMCPActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.TypefaceArrayAdapter;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import crypto.CryptoUtils;
import app.loginflow.LoginFlowRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;

/**
 * Login screen. It makes two kinds of server call, the domain list in onCreate and the login in
 * submitLogin, and both answer through the single callback onResponse. domainListPending
 * tells that callback which answer has arrived.
 */
public class LoginActivity extends Activity implements DialogCallback, ResponseCallback {
    Button signInButton;
    Button cancelButton;
    TextView passwordField;
    /**
     * Raw DOMAIN_LIST array from the domain reply. submitLogin indexes it by spinner position, so
     * its order must match the spinner entries built in applyDomainConfig.
     */
    JSONArray domainList;
    Spinner domainSpinner;

    /**
     * Settings parsed from the domain-list reply, or earlier from a RESPONSE extra in onCreate.
     * initListeners and submitLogin read PRODUCT_MFA_PWDLESS_LOGIN from it.
     */
    JSONObject loginConfig = null;
    /**
     * Text flag passed to the next screen as the PushLogin extra. It becomes "true" only when a
     * push-enrollment login comes back without LOGIN_STATUS "true".
     */
    String pushLoginState = "false";
    /**
     * True only when the server's SHOW_DOMAIN is the string "true". submitLogin then takes the
     * domain from the spinner and may keep domainName in the request.
     */
    private boolean showDomainList = false;

    /**
     * Set just before the domain-list request in onCreate and cleared in applyDomainConfig. While
     * it is set, a success reply that matches no earlier branch of onResponse is read as domain
     * settings; otherwise it is read as a login answer.
     */
    private boolean domainListPending = false;
    Activity activity = this;
    Context context = this;
    /**
     * Parameters for the login POST. The one map lives as long as the activity, so each
     * submitLogin call adds to or overwrites the keys left by the last call. onResponse also
     * passes its text form to PasswordAuthActivity.
     */
    HashMap requestParams = new HashMap();
    /**
     * Points back to this activity, so both server tasks deliver their replies to onResponse.
     */
    private ResponseCallback responseListener = this;
    /**
     * Starts empty and is placed before server status texts in the alerts built by onResponse.
     */
    String messagePrefix =  "";
    Boolean isPushLogin = false;
    Boolean isMultiLoginEnabled = false;
    /**
     * Static handle to another activity. finishPreviousActivity finishes it, and the UMCP branch
     * hands it to UMCPActivity.
     */
    public static Activity activeActivity;
    private String defaultDomain;
    TextView titleText;
    /**
     * Base64 public key from the domain reply. When it is non-empty, submitLogin sends the
     * password encrypted with it.
     */
    String publicKey = "";
    /**
     * Set from the changePwd extra in onCreate. It adds isChPwdCall to the login request and the
     * changePwd extra to the failure screen.
     */
    public boolean isChangePwd = false;

    /**
     * Wires the sign-in, cancel and key listeners. applyDomainConfig calls it after
     * setContentView, because the views it binds exist only in the newly set layout. It reads
     * loginConfig, so the settings must already be parsed.
     */
    public void initListeners()
    {
        signInButton = (Button)findViewById(ViewIds.signInButton);
        cancelButton = (Button)findViewById(ViewIds.cancelButton);
        final TextView userNameView = findViewById(ViewIds.userNameField);
        final TextView passwordView = findViewById(ViewIds.passwordField);
        final RelativeLayout cancel_rlt = findViewById(ViewIds.cancelLayout);

        // Captured so the anonymous listeners can pass this activity to submitLogin as its
        // context.
        final LoginActivity loginActivity = this;
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin(loginActivity, userNameView, passwordView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // For a push login, FROM_LOGIN is stored before leaving. Both cancel targets
                    // and the back key follow the same two steps.
                    if (isPushLogin) {
                        AppUtils.putStringPref("FROM_LOGIN", "true");
                    }
                    AppUtils.goHome(activity);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred: " + ex.getMessage());
                }
            }
        });

        // The layout around the cancel button gives the same result, so a tap near the button also
        // cancels.
        cancel_rlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isPushLogin) {
                        AppUtils.putStringPref("FROM_LOGIN", "true");
                    }
                     AppUtils.goHome(activity);
                }catch(Exception ex){
                    ex.printStackTrace();
                    Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
                }

            }
        });

        //Passwordless login: ENTER Key on the user name field submits

        if (loginConfig.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN")){

            // With no password field, the user name is the last input, so its key events must
            // trigger submitLogin.
            findViewById(ViewIds.userNameField).setOnKeyListener(new View.OnKeyListener(){

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // The key code is tested against the editor action values and against an
                        // ENTER press. For ENTER only ACTION_DOWN counts, so the matching key-up
                        // does not send a second request.
                        if (((keyCode == EditorInfo.IME_ACTION_SEARCH) ||
                                (keyCode == EditorInfo.IME_ACTION_DONE) ||
                                (keyCode == EditorInfo.IME_ACTION_GO) ||
                                (keyCode == EditorInfo.IME_ACTION_NEXT) ||
                                ((event != null) &&
                                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                            submitLogin(loginActivity, userNameView, passwordView);
                            // Returning true consumes the key, so the field does not handle it as
                            // well.
                            return true;
                        }
                        return false;
                    }
            });

        }

        //ENTER Key added for PASSWORD field

        findViewById(ViewIds.passwordField).setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same test as on the user name field. In normal mode, the password field is the
                // one that submits.
                if (((keyCode == EditorInfo.IME_ACTION_SEARCH) ||
                        (keyCode == EditorInfo.IME_ACTION_DONE) ||
                        (keyCode == EditorInfo.IME_ACTION_GO) ||
                        (keyCode == EditorInfo.IME_ACTION_NEXT) ||
                        ((event != null) &&
                                (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    submitLogin(loginActivity, userNameView, passwordView);
                    return true;
                }

                // Other keys fall through to the field's normal handling.
                return false;
            }
        });
    }

    public void addDomainTextWatcher(){
        final TextView userInput = (TextView)findViewById(ViewIds.userNameField);
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,  int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String theUsername = userInput.getText().toString();
                //domain support
                if(isMultiLoginEnabled) {
                    domainSpinner.setEnabled(true);
                }
                else {
                    if (theUsername.contains("\\") || theUsername.contains("@")) {
                        domainSpinner.setEnabled(false);

                    } else {
                        domainSpinner.setEnabled(true);
                    }
                 }
           }
        });
    }


    /**
     * Binds and styles the fields of the current layout. It runs in onCreate and again in
     * applyDomainConfig after setContentView replaces the views, which is why passwordField,
     * titleText and domainSpinner are fetched anew each time. The spinner starts hidden until the
     * domain reply says to show it.
     */
    public void initViews(){
        String logoString1 = getResources().getString(StringIds.loginTitle);
        String title = getResources().getString(StringIds.loginTitle);

        // The heading passed to the button bar depends on how the screen was opened. A
        // notification launch changes it, and a push login overrides that below.
        if(getIntent().hasExtra("FROM_NOTIFICATION")){
            logoString1 = getResources().getString(StringIds.notificationLoginTitle);
        }

        titleText = findViewById(ViewIds.titleText);
        titleText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        // onCreate sets isPushLogin before the first call. isChangePwd is set only after it, so
        // the change-password heading appears when applyDomainConfig calls this again.
        if(isPushLogin) {
            logoString1 = getResources().getString(StringIds.pushLoginTitle);
            titleText.setText(StringIds.pushLoginHeading);
        }else if (isChangePwd){
            titleText.setText(StringIds.changePasswordHeading);
        }
        CommonViewUtil.updateButtonBar(activity, logoString1, title,  true);
        //set Custom Typeface
        TextView userNameField = (TextView)findViewById(ViewIds.userNameField);
        passwordField = (TextView)findViewById(ViewIds.passwordField);

        userNameField.setTypeface(CommonViewUtil.getAppTypeface(activity));
        passwordField.setTypeface(CommonViewUtil.getAppTypeface(activity));

        //Need to get hiding the keyboard on touch outside hide key board
        RelativeLayout rootView = (RelativeLayout)findViewById(ViewIds.loginContainer);
        CommonViewUtil.attachHideKeyboardListener(rootView, activity);

        domainSpinner = (Spinner) findViewById(ViewIds.domainSpinner);
        domainSpinner.setVisibility(View.GONE);

        //Cancel button background
        Button cancelBtn = (Button)findViewById(ViewIds.cancelButton);
        cancelBtn.setBackground(getResources().getDrawable(IdResIds.cancelButtonBackground));

    }



    /**
     * Rebuilds the screen from the domain-list reply. It clears domainListPending so later replies
     * count as login answers, reloads the layout, reads PUBLIC_KEY, and fills the spinner when
     * SHOW_DOMAIN is "true". Listeners are attached at the end even if parsing fails, since the
     * catch only logs.
     */
    public void applyDomainConfig(String response){
        domainListPending = false;
        // Setting the layout again discards the views bound in onCreate, so initViews must run
        // right after to bind the new ones.
        setContentView(LayoutIds.activityLogin);
        initViews();
        if(!AppUtils.isNullOrEmpty(response)) {
            try {
                loginConfig = new JSONObject(response);
                if (loginConfig.has("PUBLIC_KEY")){
                    publicKey =  loginConfig.optString("PUBLIC_KEY");
                }

                // An absent or empty DOMAIN_LIST hides the form and opens an alert with code 18,
                // whose result sends the user home in onActivityResult. Parsing still continues
                // after this.
                if(!loginConfig.has("DOMAIN_LIST") || loginConfig.getJSONArray("DOMAIN_LIST").length() <= 0)
                {
                        Intent intent = new Intent();
                        CommonViewUtil.showAlertForResult(activity,  getResources().getString(StringIds.noDomainsMessage), intent, 18);
                        RelativeLayout domainLayout =  (RelativeLayout) findViewById(ViewIds.loginContainer);
                        domainLayout.setVisibility(View.GONE);
                }

                // JSONObject.get throws when DEFAULT_DOMAIN is absent, which skips the rest of
                // this block into the catch.
                defaultDomain = (String) loginConfig.get("DEFAULT_DOMAIN");
                domainSpinner = (Spinner) findViewById(ViewIds.domainSpinner);
                // Only the string value "true" turns the list on; any other value leaves the
                // spinner hidden.
                if (loginConfig.get("SHOW_DOMAIN").equals("true")) {
                    showDomainList = true;
                    domainSpinner = (Spinner) findViewById(ViewIds.domainSpinner);
                    domainSpinner.setVisibility(View.VISIBLE);
                    List<String> domains = new ArrayList<String>();
                    // Index of the entry to preselect. When several entries have SELECT_DOMAIN
                    // "true", the last one wins, and with none the first is chosen. For example,
                    // flags false, true, true select index 2.
                    Integer domainSelected = 0;
                    domainList = (JSONArray) loginConfig.get("DOMAIN_LIST");
                    for (int i = 0; i < domainList.length(); i++) {
                        JSONObject obj = domainList.getJSONObject(i);
                        if (obj.get("SELECT_DOMAIN").equals("true"))
                            domainSelected = i;

                        // Display names are added in array order, so spinner position i maps to
                        // domainList entry i, which submitLogin relies on.
                        domains.add((String) obj.get("DOMAIN_DISPLAY_NAME"));
                    }
                    //Creating the ArrayAdapter instance having the domain list
                    ArrayAdapter<String> aa = new TypefaceArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, domains , activity);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    //Setting the ArrayAdapter data on the Spinner
                    domainSpinner.setAdapter(aa);

                    domainSpinner.setSelection(domainSelected);
                } else {
                    domainSpinner.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
            }
        }
        initListeners();
        addDomainTextWatcher();
    }

    /**
     * Finishes the activity held in the static activeActivity, if there is one.
     * handlePermittedFields calls it before moving on.
     */
    public void finishPreviousActivity() {
        if (activeActivity != null) {
            activeActivity.finish();
        }
    }

    /**
     * Builds the login POST from the two fields and the loaded config, validates it, and sends it.
     * The reply arrives in onResponse.
     */
    public void submitLogin(Context context, TextView userNameView, TextView passwordView ){
      try {
          String username = userNameView.getText().toString().trim();
          String password;
          String updatedPassword;
          String deviceId = AppUtils.getDeviceId(context);
          String domainName ="";
          if (showDomainList && !username.contains("@") && !username.contains("\\")) {
              // The spinner position indexes domainList directly. The request gets DOMAIN_NAME,
              // not the display name the user saw.
              domainName = (String) domainList.getJSONObject(domainSpinner.getSelectedItemPosition()).get("DOMAIN_NAME");

          }
          String serverURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson());

          if (isChangePwd) {
              requestParams.put("isChPwdCall", "true");
          }

          // A push login also registers the device. It adds the old and new app tokens, the
          // package name, device model, OS version and an enrollment redirect path, plus the
          // device id through putDeviceId.
          if (isPushLogin) {
              requestParams.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
              requestParams.put("newAppToken", AppUtils.getFcmToken());
              requestParams.put("appBundleId", activity.getApplicationContext().getPackageName());
              requestParams.put("DEVICE_MODEL", android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
              requestParams.put("OS_VERSION", "Android -" + android.os.Build.VERSION.RELEASE);
              requestParams.put("REDIRECT_MOBILE_URI", "/RestAPI/EnrollmentAPI?operation=enrollApp");
              AppUtils.putDeviceId(context,requestParams, true);
          }

            requestParams.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
          // The trimmed user name is sent under loginName, j_username and userName alike.
          requestParams.put("loginName", username);
          requestParams.put("AUTHRULE_NAME", "ADAuthenticator");
          requestParams.put("j_username",username);
          requestParams.put("userName",username);
          String loginEndPoint = "accounts/login";

          password = passwordView.getText().toString().trim();
          // This one timestamp feeds both the request signature below and postTask.setTimestamp,
          // so the signed time and the sent time agree.
          Date dt = new Date();
          // jsonData is passed only to validateLoginFields; requestParams is what gets posted.
          JSONObject jsonData = new JSONObject();
          jsonData.put("DOMAIN_NAME", domainName);
          jsonData.put("USER_NAME", username);
          jsonData.put("PASSWORD", password);
          jsonData.put("SHOW_DOMAIN", showDomainList);

          String url = serverURL + loginEndPoint + "?operation=doLogin&PRODUCT_NAME=ADSSP";
            requestParams.put("adscsrf",AppUtils.getCsrfToken());
          requestParams.put("domainName", domainName);

          // In passwordless mode, no password keys are added at all.
          if (!loginConfig.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN"))
          {
              requestParams.put("j_password", password);
              requestParams.put("password", password);

              // With a public key from the domain reply, the password already put above is
              // replaced. The key is Base64-decoded, the password is encrypted with it and
              // Base64-encoded, and IS_ENCRYPTED marks the request.
              if (!publicKey.equals("")){

                  requestParams.put("IS_ENCRYPTED", "true");
                  byte[] in;
                  in = CryptoUtils.decodeBase64(publicKey, 0);
                  in = CryptoUtils.encrypt(password, in);

                    updatedPassword = CryptoUtils.encodeBase64(in,0);
                    if (updatedPassword!= null){
                        password = updatedPassword;
                    }
                    requestParams.put("j_password", password);
                    requestParams.put("password", password);

              }
          }
          // When AppUtils.isBuildAbove6501 is true, the device id goes Base64-encoded without line
          // wraps, and a signature is sent in place of the stored token. Otherwise the raw token
          // and id are sent.
          if (AppUtils.isBuildAbove6501()){
              byte[] deviceIdBytes = deviceId.getBytes();
              String deviceIdStr =  CryptoUtils.encodeBase64(deviceIdBytes, Base64.NO_WRAP);
              requestParams.put("DEVICE_ID", deviceIdStr);
              // A signature is made only after an earlier login response has stored a token (see
              // onResponse).
              if (!AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN").isEmpty()){
                  // The signature covers the timestamp, the POST method, the encoded device id and
                  // the /RestAPI/accounts/login path, together with the stored token. It is then
                  // Base64-encoded without wraps.
                  String signatureStr = AppUtils.signRequest(dt, "POST", deviceIdStr, "/RestAPI/" + loginEndPoint, AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN") );
                  byte[] signatureBytes = signatureStr.getBytes();
                  signatureStr =  CryptoUtils.encodeBase64(signatureBytes, Base64.NO_WRAP);
                  requestParams.put("ONE_AUTH_UNIQUE_TOKEN", signatureStr);
              }

          }else{
              // On this path, the stored token goes as it is, even if empty, and the plain device
              // id is sent under two keys.
              requestParams.put("ONE_AUTH_UNIQUE_TOKEN", AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
              requestParams.put("DEVICE_ID", deviceId);
              requestParams.put("DEVICE_UNIQUE_ID", deviceId);
          }

          requestParams.put("EXCLUDE_CAPTCHA","true");

          // Nothing is sent unless validateLoginFields accepts the fields. It also receives the
          // validation message view id and whether login is passwordless.
          if (CryptoUtils.validateLoginFields(jsonData, activity, ViewIds.validationMessageView, loginConfig.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN"))) {
             // domainName is dropped when the spinner is disabled because the name carries its own
             // domain, or when domains are hidden. The server therefore gets it only from a
             // visible, enabled spinner.
             if (!domainSpinner.isEnabled()){
                requestParams.remove("domainName");
            }
            if(!showDomainList){
                requestParams.remove("domainName");
            }

            // The reply returns to onResponse through responseListener. By then domainListPending
            // is false, so it is read as a login answer.
            ServerPostTask postTask = new ServerPostTask(requestParams, activity, getResources().getString(StringIds.loggingInMessage), responseListener, false, true);
            postTask.setTimestamp(dt);
            postTask.execute(new String[]{url});
          }

      }catch(Exception ex){
          ex.printStackTrace();
          Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());

      }

    }

    /**
     * Handles every server reply, in a fixed order. An ERROR reply alerts first. A success reply
     * is then checked for eSTATUS, LOGIN_STATUS "PASSWORD", LOAD, and only then the pending domain
     * list, so the domain reply reaches applyDomainConfig only if it has none of those keys.
     * Anything else is read as a login result. Non-success replies are matched against STATUS
     * messages.
     */
    @Override
    public void onResponse(String response) {
        try {
            if (AppUtils.hasErrorJson(response)) {
                JSONObject json = new JSONObject(response);
                String errorString = json.getString("ERROR");
                Intent intent = new Intent();
                // home activity Request disabled
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorString, intent, 18);
            }else if(AppUtils.isNullOrEmpty(response) || AppUtils.isSuccessResponse(response)) {
                // An empty reply also lands here and gets the generic failure alert with code 18,
                // instead of the checks below.
                if(AppUtils.isNullOrEmpty(response)) {
                    Intent intent = new Intent();
                    CommonViewUtil.showAlertForResult(activity,  getResources().getString(StringIds.requestFailedMessage), intent, 18);
                }else{
              // home activity Request enabled
                 HomeActivity.homeRequestEnabled = true;
                    JSONObject json = new JSONObject(response);

                    //Added based-on ONE AUTH TOKEN
                    if (json.has("ONE_AUTH_UNIQUE_TOKEN") && !json.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty()) {
                        // A stored token is what lets the next submitLogin sign its request.
                        AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", json.getString("ONE_AUTH_UNIQUE_TOKEN"));
                    }
                    if(json.has("eSTATUS") && json.getString("eSTATUS").length()>0) {
                        String eStatus1 = json.getString("eSTATUS");
                        try {
                            // eSTATUS is treated as a string resource name. If such a resource
                            // exists, its text is shown; otherwise getIdentifier returns 0,
                            // getString throws, and the raw value is shown. Either way
                            // messagePrefix comes first.
                            int strId = getResources().getIdentifier(eStatus1, "string", getPackageName());
                            eStatus1 = getResources().getString(strId);
                            eStatus1 = messagePrefix + eStatus1;
                        } catch (Exception ex) {
                            eStatus1 = messagePrefix + eStatus1;
                         }

                        Intent intent = new Intent();
                        CommonViewUtil.showAlertForResult(activity, eStatus1, intent, 18);
                   }

                    else if(json.has("LOGIN_STATUS") && json.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORD")) {

                        // A password step follows. The request parameters as map text and the raw
                        // reply go to PasswordAuthActivity, PUSH_LOGIN is stored, and this screen
                        // finishes.
                        Intent intent = new Intent(this, PasswordAuthActivity.class);
                        AppUtils.putStringPref("PUSH_LOGIN", isPushLogin.toString());
                        intent.putExtra("data", requestParams.toString());
                        intent.putExtra("RESPONSE", response);
                        CommonViewUtil.startActivityAndFinish(activity, intent);

                    }
                    //multi factor auth support
                    else if(json.has("LOAD")){

                        // LOAD means further factors follow. OPERATION is stored as twoFactor
                        // first, because its value is read back from the preferences and passed to
                        // createNextIntent.
                        CommonViewUtil.cancelSessionTimer();
                        Intent nextIntent = new Intent();
                        AppUtils.putStringPref("OPERATION", "twoFactor");
                        AppUtils.putStringPref("PUSH_LOGIN", isPushLogin.toString());
                        nextIntent = LoginFlowRouter.createNextIntent(json, AppUtils.getStringPref("OPERATION"), this);
                        CommonViewUtil.startActivityAndFinish(activity,nextIntent);

                    }
                   else if (domainListPending) {
                            // Reached only while the domain-list request is outstanding. A
                            // confirmed fresh install is remembered as isInstalled, and then the
                            // screen is rebuilt.
                            if (json.has("NEW_INSTALLATION_SUCCESS") && (json.getString("NEW_INSTALLATION_SUCCESS")).equalsIgnoreCase("true")) {
                                AppUtils.putStringPref("isInstalled", "true");
                            }

                            applyDomainConfig(response);
                            // This must run after applyDomainConfig, because that call replaces
                            // passwordField and titleText with the new layout's views.
                            if (json.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN")){
                                passwordField.setVisibility(View.GONE);
                                titleText.setText(StringIds.passwordlessHeading);
                            }
                    }
                    else {
                        String logoText = "";
                        String msg = messagePrefix;
                        String msg2 = "";
                        String forward = "";

                        // A not_authorized message in the first STATUS entry ends handling here,
                        // with a code 18 alert that sends the user home.
                        if (json.has("STATUS") && (json.getJSONArray("STATUS").length() > 0)) {
                            if (json.getJSONArray("STATUS").getJSONObject(0).has("DISPLAY_MESSAGE")) {
                                String errMessage = json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE");
                                if (errMessage.equals("adssp.common.error.not_authorized")) {
                                    Intent intent = new Intent();
                                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
                                    return;
                                }
                            }
                        }

                        if (json.has("AUTH_TOKEN")){
                            // The auth token is stored together with the current build number.
                            AppUtils.putEncryptedString("AUTH_TOKEN", json.getString("AUTH_TOKEN"));
                            AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
                        }
                        if (json.has("FORWARD")){
                            forward = json.getString("FORWARD");
                        }
                        // Push enrollment is judged from the in-memory flag or from the PUSH_LOGIN
                        // preference stored by the password and multi-factor branches above.
                        if (isPushLogin || AppUtils.getStringPref("PUSH_LOGIN").equalsIgnoreCase("true")) {
                            if(json.has("LOGIN_STATUS") && json.getString("LOGIN_STATUS").equals("true")) {
                                logoText = getResources().getString(StringIds.pushEnrollSuccessMessage);
                                 // On success, the current FCM token is saved as oldAppToken,
                                 // which the next login sends as its previous token.
                                 AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                            } else {
                                // On failure, pushLoginState goes to the next screen, and msg2
                                // starts with the enrollment-failure text.
                                pushLoginState = "true";
                                msg2 = getResources().getString(StringIds.pushEnrollFailedMessage);
                            }
                        }

                        // A LOGIN_STATUS that is neither "true" nor empty is a failure. It is
                        // looked up as a string resource like eSTATUS and appended to msg2, which
                        // replaces msg and drops messagePrefix. For example, failure text F and an
                        // unknown status S show "FS". The alert uses code 3 with an auth intent.
                        if(json.has("LOGIN_STATUS") && !json.getString("LOGIN_STATUS").equals("true") && json.getString("LOGIN_STATUS").length()>0) {
                            String loginStatus = json.getString("LOGIN_STATUS");
                            try {
                                int strId = getResources().getIdentifier(loginStatus, "string", getPackageName());
                                loginStatus = getResources().getString(strId);
                                loginStatus = msg2 + loginStatus;
                                msg2 = loginStatus;
                            } catch (Exception ex) {
                                loginStatus = msg2 + loginStatus;
                                msg2 = loginStatus;
                             }
                            msg = msg2;
                            String msg1 = json.getString("LOGIN_STATUS");

                            Intent intent =  AppUtils.createAuthIntent(this,"LoginActivity");
                            intent.putExtra("PushLogin", pushLoginState);
                            if(isChangePwd)
                                intent.putExtra("changePwd",isChangePwd);
                            if(AppUtils.clearFieldsForErrors(activity, new String[]{msg1}))
                                CommonViewUtil.showAlertForResult(activity, msg, intent, 3);
                            else
                                CommonViewUtil.showAlertForResult(activity, msg, intent, 3);

                        } else if(json.has("PERMITED_FIELDS") || forward.equals("UMCP")){
                            // Without a UMCP forward, PERMITED_FIELDS is handled at once only for
                            // an ordinary login, not a push one, and not for a new user with a
                            // stored old app token. Otherwise the properties are applied and the
                            // reply rides in a code 4 alert, which onActivityResult reads back
                            // into handlePermittedFields.
                            if (!forward.equals("UMCP")){
                                if (!isPushLogin && !AppUtils.getStringPref("PUSH_LOGIN").equalsIgnoreCase("true") && !(json.has("IS_NEW_USER") && json.getBoolean("IS_NEW_USER") == true && !AppUtils.getEncryptedString("oldAppToken").equals("")))
                                { if(json.has("PERMITED_FIELDS")) {
                                    handlePermittedFields(json);
                                }
                                }
                                else {
                                    // A non-push login shows the enrollment message. A push login
                                    // keeps logoText from above, which is set only on enrollment
                                    // success.
                                    if (!isPushLogin) {
                                        logoText = getResources().getString(StringIds.enrollmentRequiredMessage);
                                    }
                                    Intent intent = new Intent();
                                    AppUtils.applyProperties(json);
                                    AppUtils.applyPasswordProperties(json);

                                    intent.putExtra("RESPONSE", json.toString());
                                    CommonViewUtil.showAlertForResult(activity, logoText, intent, 4);
                                }

                            }else {
                                if (forward.equals("UMCP")){
                                    // UMCPActivity receives activeActivity before the switch. Push
                                    // mode goes as a boolean PushLogin extra here, while the auth
                                    // intent above carries it as a string.
                                    UMCPActivity.currentActivity = activeActivity;
                                    Intent umcpIntent = AppUtils.createUmcpIntent(this, json);
                                    if (isPushLogin) { umcpIntent.putExtra("PushLogin", true);
                                    }
                                    CommonViewUtil.startActivityAndFinish(activity, umcpIntent);

                                }

                            }
                        }
                        //Unauthorized check
                        else if (json.has("STATUS") && (json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE")).equals("adssp.common.error.not_authorized")) {
                            Intent intent = new Intent();
                            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
                        }
                        else if (json.has("STATUS") && (json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE")).equals("adssp.common.text.license_msg_components")) {
                            // A licensing STATUS gets its own message and code 18, which leads
                            // home.
                            Intent intent = new Intent();
                            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.licenseMessage), intent, 18);

                        }
                    }
             }

          } else {
                // home activity Request enabled
                HomeActivity.homeRequestEnabled = true;
                // Non-success replies are handled here. The first STATUS message picks the alert,
                // and otherwise the reply is checked for an expired session. Every alert here uses
                // code 18, so each path ends at the home screen.
                Intent intent = new Intent();
                JSONObject json = new JSONObject(response);
                //Unauthorized check
                if (json.has("STATUS") && (json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE")).equals("adssp.common.error.not_authorized")) {
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
                }else if (json.has("STATUS") && (json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE")).equals("adssp_no_supported_mfa_enrolled")) {
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.noMfaEnrolledMessage), intent, 18);

                }
                else if (json.has("STATUS") && (json.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE")).equals("adssp.common.text.license_msg_components")) {
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.licenseMessage), intent, 18);

                }else if (AppUtils.isSessionExpired(json) == false){
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.requestFailedMessage), intent, 18);

                }else{
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.sessionExpiredMessage), intent, 18);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
         }
    }

    /**
     * Picks the next screen from the FORWARD inside PERMITED_FIELDS. Enrollment and ChangePwd must
     * match exactly. UnAvailable, in any case, opens the backup-code screen when
     * SHOW_BACKUP_VC_MANAGE is true and goes home otherwise. The full reply travels as the
     * RESPONSE extra, and activeActivity is finished before this screen is. Nothing happens when
     * PERMITED_FIELDS has no FORWARD.
     */
    public void handlePermittedFields(JSONObject json){
        try {
            String approvalChain = json.optString("FORWARD");
            JSONObject jsonObject = json.getJSONObject("PERMITED_FIELDS");

            if (jsonObject.has("FORWARD")){
                String forwardType = jsonObject.getString("FORWARD");

                Intent newIntent = null;

                if (forwardType.equals("Enrollment") ){
                    newIntent = AppUtils.createEnrollmentIntent(this, json, true);
                }else  if (forwardType.equals("ChangePwd")){
                    newIntent = AppUtils.createChangePasswordIntent(this, json, true);
                }else if (forwardType.equalsIgnoreCase("UnAvailable") && jsonObject.has("SHOW_BACKUP_VC_MANAGE") && jsonObject.optBoolean("SHOW_BACKUP_VC_MANAGE")){
                    newIntent = AppUtils.createBackUpCodeIntent(this, json, true);
                } else{
                    //Redirecting to Home
                    if (forwardType.equalsIgnoreCase("UnAvailable")){
                        AppUtils.goHome(activity);
                        return;
                    }
                    newIntent = null;
                }

                if (activeActivity!=null){
                    finishPreviousActivity();
                }

                newIntent.putExtra("RESPONSE", json.toString());
                CommonViewUtil.startActivityAndFinish(activity, newIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
        }

    }

    /**
     * Acts on the alert codes used above; resultCode is not read. Code 18 goes home. Code 3 starts
     * the intent returned under EXTRA_INTENT, or finishes when there is none. Code 4 reads the
     * attached reply back into handlePermittedFields. Code 1, used for the server-settings alert
     * in onCreate, starts the returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 18) {
                AppUtils.goHome(activity);
            }
            else if (requestCode == 3) {
                try {
                    Intent intent = data.getParcelableExtra("android.intent.extra.INTENT");
                    if (intent == null) {
                          CommonViewUtil.finishWithTransition(activity);
                    } else {
                        CommonViewUtil.startActivityAndFinish(activity,intent);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
               }
            }

            else if (requestCode == 4) {
                try {
                    // The response was attached at the code 4 alert in onResponse and is
                    // re-parsed here.
                    Intent intent = data.getParcelableExtra("android.intent.extra.INTENT");
                    String response = intent.getStringExtra("RESPONSE");
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("PERMITED_FIELDS")) {
                            handlePermittedFields(json);
                        }
                     } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
                     }
                } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
                 }

            } else if(requestCode == 1){
                Intent intent = data.getParcelableExtra("android.intent.extra.INTENT");
                CommonViewUtil.startActivityAndFinish(activity, intent);
            }

        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
         }

    }


    /**
     * Back never returns to a previous screen. Like cancel, it stores FROM_LOGIN for a push login
     * and goes home.
     */
    @Override
    public void onBackPressed() {
        if (isPushLogin) {
            AppUtils.putStringPref("FROM_LOGIN", "true");
        }
        AppUtils.goHome(activity);
    }


    /**
     * Reads the launch extras, sets isPushLogin and isChangePwd, picks the operation name sent to
     * the server, and requests the domain list. The usable form appears only when that reply
     * reaches applyDomainConfig. Missing server settings lead to a code 1 alert, and no network
     * leads to a code 18 alert that goes home.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.activityLogin);
        System.out.println("Font SCALEEE LOGIN ACT:" + getResources().getConfiguration().fontScale);
        Intent intent = getIntent();
        String operation = "login";
        try {
            // A RESPONSE extra, when present, fills loginConfig early. When the intent has no
            // extras bundle, the call throws and the error is only printed.
            String response = getIntent().getExtras().getString("RESPONSE");
            if (response != null && (response.length() > 0)) {
                loginConfig = new JSONObject(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // PushLogin is a string extra here, and only the exact text "true" turns push mode on.
        if (intent.hasExtra("PushLogin") && (intent.getStringExtra("PushLogin").equals("true"))) {
            isPushLogin = true;
         }
        initViews();

        if(intent.hasExtra("FROM_NOTIFICATION")){
            //Cancel the associated notification alert
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
            // Cancels the notification that opened this screen, using the NOTIFICATION_ID extra,
            // which is -1 when absent.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        // operation ends as login, pushEnroll or changePwd. changePwd is checked last, so it wins
        // when both extras are present.
        if(isPushLogin){
            operation = "pushEnroll";
        }

        if(intent.hasExtra("changePwd")) { //If invoked from the change password screen
            // A changePwd extra of another type falls back to the default of true.
            isChangePwd = intent.getBooleanExtra("changePwd",true);
            operation = "changePwd";
        }

        //To navigate to server settings screen if not configured properly
        if(!ServerSettings.isServerSettingsOk()) {
            setContentView(LayoutIds.activityLogin);
            Intent sintent = new Intent(context, ServerSettingsActivity.class);
            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.serverNotConfiguredMessage), sintent, 1);
        } else {
        try {
            SharedPreferences settings = getSharedPreferences("adsspSharedPrefs", MODE_PRIVATE);
            // Read before the reply arrives, so the user name watcher knows whether to keep the
            // spinner enabled.
            isMultiLoginEnabled = settings.getBoolean("IS_MULTI_LOGIN_ENABLED", false);
            String requestURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "AuthenticationAPI?operation=domainList&PRODUCT_NAME=ADSSP&SELF_SERVICE_OPERATION=" + operation;
            try {
                if (!CommonViewUtil.isNetworkAvailable(activity)) {
                    Intent norinternetIntent = new Intent();
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.noInternetMessage), norinternetIntent, 18);
                    return;
                }  else {
                    // Set before execute, so the reply is taken as the domain list whenever it
                    // comes.
                    domainListPending = true;
                    // A local map, separate from the requestParams field used for logins.
                    HashMap requestParams = new HashMap();
                    //If new installation adds additional params
                    if(NotificationHelper.isFreshInstall()) {
                        requestParams.put("NEWLY_INSTALLED", "true");
                        AppUtils.putLegacyDeviceId(this, requestParams, true);
                    }
                    ServerPostTask task = new ServerPostTask(requestParams, activity, getResources().getString(StringIds.loadingMessage), responseListener);
                    task.execute(new String[]{requestURL});

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("ADSSPApplication",  " Exception occurred:  " + ex.getMessage());
         }
        }
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.login, menu);
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity LoginActivity");
        // When NotificationHelper reports a change of current activity, any pending intent it
        // holds is started on top of this screen.
        boolean updated = NotificationHelper.updateCurrentActivity(activity);
        if(updated) {
            //Pending intent available to be invoked
            Intent intent = NotificationHelper.getPendingIntent(activity);
            if(intent != null)
                startActivity(intent);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity LoginActivity");
     }


}
