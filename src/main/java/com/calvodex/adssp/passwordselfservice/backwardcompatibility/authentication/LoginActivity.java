/*
 * Runs the sign-in screen: it loads the domain list from the configured server, lets the user
 * submit credentials for a plain login, a push enrollment or a change-password flow, and routes
 * the server's answer to the next screen or an alert. onCreate posts the domain-list request with
 * isDomainListPhase set, and onResponse uses that flag to send the reply to populateDomains, which
 * rebuilds the layout and only then wires the buttons. submitLogin posts the login request to the
 * same onResponse, which stores tokens and picks an alert, the UMCP screen or a permitted-field
 * screen. Alerts are started with request codes 18, 4, 3 or 1, and onActivityResult turns each
 * code into going home, handling permitted fields or forwarding to a returned intent.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.authentication;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import app.net.TypefaceArrayAdapter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettingsActivity;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.selfservice.UMCPActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import crypto.CryptoUtils;

public class LoginActivity extends Activity implements DialogCallback, ResponseCallback
{   public static Activity currentActivity;
    /**
     * Filled from DEFAULT_DOMAIN in populateDomains.
     */
    private String defaultDomain;
    Button loginButton;
    Button cancelButton;
    Spinner domainSpinner;
    /**
     * The DOMAIN_LIST array. submitLogin indexes it by the spinner position, so the spinner
     * entries must stay in this array's order, which populateDomains keeps by adding names in loop
     * order.
     */
    JSONArray domainList;
    /**
     * Holds the domain-list response; onResponse declares local variables of the same name that
     * shadow it.
     */
    JSONObject responseJson =  null;
    /**
     * Kept as a string because onCreate reads PushLogin with getStringExtra and compares it to
     * "true". It becomes "true" when an enrollment login fails, and it is then sent on the failure
     * intent.
     */
    String pushLoginFlag = "false";
    /**
     * True only when the domain-list response has SHOW_DOMAIN equal to "true". It decides whether
     * submitLogin looks up a domain from the spinner and whether domainName is sent.
     */
    private boolean showDomain = false;
    /**
     * Set just before the domain-list request and cleared in populateDomains, so onResponse
     * can tell which request it is answering. Any response that arrives while this is true is
     * treated as the domain list.
     */
    private boolean isDomainListPhase = false;
    Activity activity = this;
    Context context = this;
    RelativeLayout loadingLayout = null;
    RelativeLayout contentLayout = null;
    /**
     * Passed to every ServerPostTask so both the domain-list and the login replies arrive in
     * onResponse.
     */
    private ResponseCallback taskListener = this;
    /**
     * Empty string used as the starting value of alert titles and the forward target, and compared
     * against the stored old app token when deciding the new-user case.
     */
    String defaultForward = "";
    /**
     * Set from the PushLogin extra in onCreate. It switches the endpoint to enrollment, changes
     * the titles, and makes leaving the screen store FROM_LOGIN.
     */
    Boolean isPushEnroll = false;
    /**
     * Read from shared preferences in onCreate. When true, the username watcher never disables the
     * domain spinner.
     */
    Boolean multiLoginEnabled = false;
    /**
     * Taken from PUBLIC_KEY in the domain-list response. While it stays empty, the password is
     * sent as typed.
     */
    String publicKey = "";
    /**
     * Set from the changePwd extra. It adds isChPwdCall to the login request, changes the title
     * message, and is passed on in the failure intent.
     */
    public boolean changePassword = false;

    /**
     * Only called from populateDomains, so the buttons get listeners only after the domain-list
     * reply has switched the screen to the content layout these lookups expect.
     */
    public void setupButtons()
    {   loginButton = (Button) findViewById(ViewIds.loginButtonId);
        cancelButton = (Button) findViewById(ViewIds.cancelButtonId);

        TextView usernameField = (TextView) findViewById(ViewIds.usernameFieldId);
        TextView passwordField = (TextView) findViewById(ViewIds.passwordFieldId);

        RelativeLayout backLinkLayout = (RelativeLayout) findViewById(ViewIds.backLinkId);

	    // Final copies let the anonymous listeners below capture the context and fields.
	    final Context activity = this;
	    final TextView usernameView = usernameField;
	    final TextView passwordView = passwordField;

        loginButton.setOnClickListener
                (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        submitLogin(activity, usernameView, passwordView);
                    }
                }
                );

        cancelButton.setOnClickListener
                (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {   try
                        {
                            // In enrollment mode FROM_LOGIN is stored before going home. The back
                            // link and onBackPressed do the same, so every exit path leaves the
                            // same preference.
                            if(isPushEnroll) {
                                AppUtils.putStringPref("FROM_LOGIN","true");
                            }
                            AppUtils.goHome(LoginActivity.this.activity);
                        }
                        catch(Exception e){
                            Log.d("ADSSPApplication", " Exception occurred: " + e.getMessage());
                        }
                    }
                }
                );

        backLinkLayout.setOnClickListener
                (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if(isPushEnroll) {
                                AppUtils.putStringPref("FROM_LOGIN","true");
                            }
                            AppUtils.goHome(LoginActivity.this.activity);
                        }
                        catch(Exception ex){
                            Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                        }
                    }
                }
                );

        findViewById(ViewIds.passwordFieldId).setOnKeyListener
                (new View.OnKeyListener()
                 {
                     @Override
                     public boolean onKey(View v, int keyCode, KeyEvent event)
                     {
                         // Submits on the listed IME action codes or on the Enter key's down
                         // event. Checking ACTION_DOWN keeps the matching up event from sending
                         // the form a second time.
                         if (keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_GO
                                 || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_SEARCH
                                 || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                         {
                             submitLogin(activity, usernameView, passwordView);
                             // Returning true consumes the key so the field does not handle it as
                             // well.
                             return true;
                         }
                         return false;
                     }
                 }
                );
    }

    /**
     * A username containing a backslash or @ is treated as carrying its own domain, matching
     * submitLogin, which skips the spinner lookup for such names. Disabling the spinner also makes
     * submitLogin drop domainName from the request. With multi-login enabled the spinner stays
     * enabled whatever is typed.
     */
    public void setupUsernameWatcher()
    {   TextView usernameField = (TextView) findViewById(ViewIds.usernameFieldId);
        usernameField.addTextChangedListener
                (new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        TextView usernameField = (TextView) findViewById(ViewIds.usernameFieldId);
                        String username = usernameField.getText().toString();

                        if ((!multiLoginEnabled) && (username.contains("\\") || username.contains("@")))
                        {
                            domainSpinner.setEnabled(false);
                        }
                        else
                        {
                            domainSpinner.setEnabled(true);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {

                    }
                }
                );
    }

    /**
     * Runs once in onCreate on the login layout and again in populateDomains after the content
     * layout is set, so every lookup works against the current content view. The header always
     * uses the default title.
     */
    public void setupViews()
    {
        String title = getResources().getString(StringIds.defaultTitle);
        String header = getResources().getString(StringIds.defaultTitle);

        // A notification launch swaps in its own title. The enrollment check below runs later, so
        // the enrollment title wins when both apply.
        if(getIntent().hasExtra("FROM_NOTIFICATION")) {
            title = getResources().getString(StringIds.fromNotificationTitle);
        }
        TextView titleView=(TextView)findViewById(ViewIds.titleViewId);
        titleView.setTypeface(CommonViewUtil.getAppTypeface(activity));
        if(isPushEnroll) {
            title = getResources().getString(StringIds.enrollTitle);
            titleView.setText(StringIds.enrollMessage);
        }
        else if(changePassword) {
            titleView.setText(StringIds.changePasswordMessage);
        }

        CommonViewUtil.updateButtonBar(activity, title, header, false);

        TextView usernameField = (TextView) findViewById(ViewIds.usernameFieldId);
        TextView passwordField = (TextView) findViewById(ViewIds.passwordFieldId);

        usernameField.setTypeface(CommonViewUtil.getAppTypeface(this.activity));
        passwordField.setTypeface(CommonViewUtil.getAppTypeface(this.activity));

        View domainLayout = findViewById(ViewIds.domainLayoutId);

        CommonViewUtil.attachHideKeyboardListener(domainLayout, activity);

        domainSpinner = (Spinner) findViewById(ViewIds.domainSpinnerId);
        // Hidden by default; populateDomains shows it only when SHOW_DOMAIN is "true".
        domainSpinner.setVisibility(View.GONE);
        final Button cancelButton = (Button) findViewById(ViewIds.cancelButtonId);

        RelativeLayout.LayoutParams cancelButtonParams =
                new RelativeLayout.LayoutParams((int) getResources().getDimension(DimenIds.buttonWidth),(int) getResources().getDimension(DimenIds.buttonHeight));
        int marginStart = (int) getResources().getDimension(DimenIds.marginStart);
        int leftMargin = marginStart;
        int bottomMargin = 0;
        float marginBottom = getResources().getDimension(DimenIds.marginBottom);
        float scale = this.getResources().getDisplayMetrics().density;
        // The pixel dimension is divided by the screen density and the quotient is used as pixels;
        // for example 24px on a density of 2.0 gives a 12px bottom margin.
        bottomMargin = (int) (marginBottom/scale);
        cancelButtonParams.setMargins(leftMargin, 0, 0, bottomMargin);
        // The relative start and end margins are set as well as the absolute ones, so the left
        // margin also holds as the start margin in right-to-left layouts.
        cancelButtonParams.setMarginStart(leftMargin);
        cancelButtonParams.setMarginEnd(0);
        cancelButton.setLayoutParams(cancelButtonParams);
        cancelButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.loginButtonBackground));
    }

    public void populateDomains(String responseString)
    {   isDomainListPhase = false;
        setContentView(LayoutIds.contentLayoutId);
        setupViews();

        // On an empty reply nothing is parsed, showDomain stays false and the spinner stays
        // hidden, but the buttons are still wired below.
        if (!AppUtils.isNullOrEmpty(responseString))
        {   try
            {   responseJson = new JSONObject(responseString);
                if(responseJson.has("PUBLIC_KEY"))
                {
                    publicKey = responseJson.optString("PUBLIC_KEY");
                }

                // When DOMAIN_LIST is missing or empty, an alert with code 18 is shown, which goes
                // home in onActivityResult, and the domain row is hidden. Parsing continues after
                // this branch.
                if (!responseJson.has("DOMAIN_LIST") || responseJson.getJSONArray("DOMAIN_LIST").length()<=0){
                    Intent intent = new Intent();
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.noDomainsMessage), intent, 18);
                    RelativeLayout domainLayout = (RelativeLayout)findViewById(ViewIds.domainLayoutId);
                    domainLayout.setVisibility(View.GONE);
                }

                // A missing key or a non-string value throws here; the catch below then skips the
                // rest of the parsing but setupButtons still runs.
                defaultDomain = (String)responseJson.get("DEFAULT_DOMAIN");

                domainSpinner = (Spinner) findViewById(ViewIds.domainSpinnerId);

                // Only the string "true" matches, since a JSON boolean is read back as a Boolean
                // and does not equal a String.
                if (responseJson.get("SHOW_DOMAIN").equals("true"))
                {   showDomain = true;
                    domainSpinner = (Spinner) findViewById(ViewIds.domainSpinnerId);
                    domainSpinner.setVisibility(View.VISIBLE);
                    List<String> list = new ArrayList<String>();

                    int index = 0;

                    domainList = (JSONArray) responseJson.get("DOMAIN_LIST");

                    // The selection ends on the last entry marked SELECT_DOMAIN "true" and
                    // defaults to 0. For example, with three entries where entries 0 and 2 are
                    // marked, index becomes 2.
                    for (int i = 0; i < domainList.length(); i++)
                    {   JSONObject jsonObject = domainList.getJSONObject(i);
                        if (jsonObject.get("SELECT_DOMAIN").equals("true"))
                        {   index = i;
                        }

                        list.add((String) jsonObject.get("DOMAIN_DISPLAY_NAME"));
                    }

                    ArrayAdapter dataAdapter = new TypefaceArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list, activity);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    domainSpinner.setAdapter(dataAdapter);
                    domainSpinner.setSelection(index);
                }
                else
                {   domainSpinner.setVisibility(View.GONE);
                }
            }
            catch(Exception e){
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            }
        }

        // Runs whether or not parsing succeeded, so the form is always usable after the
        // domain-list reply.
        setupButtons();

        setupUsernameWatcher();
    }

    public void finishCurrent()
    {   if (currentActivity != null)
        {   currentActivity.finish();
        }
    }

    /**
     * detailObject is built only for CryptoUtils.validateFields; the request itself sends the
     * params map.
     */
    public void submitLogin(Context activity, TextView usernameView, TextView passwordView)
    {   try
        {    String username = usernameView.getText().toString();

            String domainName = "";

            // The domain comes from the spinner only when domains are shown and the name carries
            // no domain of its own. For example, "jdoe" with the spinner at 1 uses
            // domainList[1].DOMAIN_NAME, while "jdoe@dom" leaves domainName empty.
            if (showDomain && (!(username.contains("@") || username.contains("\\"))))
            {
                int selectedIndex = domainSpinner.getSelectedItemPosition();

                JSONObject selectedDomainObject = domainList.getJSONObject(selectedIndex);

                domainName = (String)selectedDomainObject.get("DOMAIN_NAME");
            }
            HashMap<String, String> params = new HashMap<String,String>();

            JSONObject ip = ServerSettings.getServerSettingsJson();
            String serverUrl = AppUtils.getServerUrl(ip);

            // Param for change password indication.
            if(changePassword)
            {
                params.put("isChPwdCall", "true");
            }

            String url="";
            if(isPushEnroll) {
                // Enrollment sends the stored old token together with the current FCM token, the
                // package name, the device model and the OS release.
                AppUtils.putDeviceId(activity, params, true);
                params.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
                params.put("newAppToken", AppUtils.getFcmToken());
                params.put("appBundleId", getApplicationContext().getPackageName());

                String deviceInfo=Build.MANUFACTURER + "-" + Build.MODEL;
                params.put("DEVICE_MODEL", deviceInfo );

                String osInfo="Android -" + Build.VERSION.RELEASE;
                params.put("OS_VERSION", osInfo );

                url=serverUrl + "EnrollmentAPI?operation=enrollApp&PRODUCT_NAME=ADSSP";
            }
            else{
                params.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
                url = serverUrl + "AuthenticationAPI?operation=login&PRODUCT_NAME=ADSSP";
            }

            String password = passwordView.getText().toString();
            JSONObject detailObject = new JSONObject();

            detailObject.put("DOMAIN_NAME", domainName);
            detailObject.put("USER_NAME", username);
            detailObject.put("PASSWORD", password);
            detailObject.put("SHOW_DOMAIN", showDomain);

            // The typed password is placed first and is overwritten below with its encrypted form
            // when a public key is known; a null encryption result leaves the typed value in
            // place.
            params.put("userName", username);
            params.put("domainName", domainName);
            params.put("password",password);

            // Encrypting password using the public key
            if(!publicKey.equals("")) {
	            params.put("IS_ENCRYPTED", "true");
	            // The key is decoded from its string form, used to encrypt the password, and the
	            // result is encoded back to a string.
	            String encPass=CryptoUtils.encodeToString(CryptoUtils.encrypt(password, CryptoUtils.decode(publicKey, 0)), 0);
	            params.put("password", encPass != null ? encPass : password);
            }

	        // Sends back the token that onResponse stores from earlier successful replies.
	        params.put("ONE_AUTH_UNIQUE_TOKEN", AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));

            params.put("EXCLUDE_CAPTCHA", "true");

            // Validation errors go to the error layout, and nothing is posted unless this returns
            // true.
            boolean success = CryptoUtils.validateFields(detailObject, this.activity, ViewIds.errorLayoutId, Boolean.FALSE);

            if (success)
            {   if (!domainSpinner.isEnabled())
                {   params.remove("domainName");
                }

                if(!showDomain)
                {	params.remove("domainName");
                }

                // isDomainListPhase is already false at this point, so onResponse treats the reply
                // as the login result.
                new ServerPostTask(params, this.activity,  getResources().getString(StringIds.loginProgressMessage), taskListener, false, true).execute(url);
            }
        }
        catch(Exception e){
            Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
        }
    }

    /**
     * Branch order: an ERROR reply shows that text and clears homeRequestEnabled; a non-success
     * reply maps known DISPLAY_MESSAGE keys to local messages; a success reply goes either to
     * populateDomains or to login handling; an empty reply shows the unknown-error alert. Every
     * alert with code 18 returns home.
     */
    @Override
    public void onResponse(String responseString)
    {   try
        {   if (AppUtils.hasErrorJson(responseString))
	        {	String error = new JSONObject(responseString).getString("ERROR");
	            Intent intent = new Intent();
		        HomeActivity.homeRequestEnabled = false;
		        CommonViewUtil.showAlertForResult(activity, error, intent, 18);
	        }
	        else if (!AppUtils.isNullOrEmpty(responseString) && !AppUtils.isSuccessResponse(responseString))
	        {   HomeActivity.homeRequestEnabled = true;
	            Intent intent = new Intent();
	            JSONObject responseJson = new JSONObject(responseString);

	            if(responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized"))
	            {
	                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
	                return;
	            }
	            if(responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp_no_supported_mfa_enrolled"))
	            {
	                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.noMfaEnrolledMessage), intent, 18);
	                return;
	            }
	            if(responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.text.license_msg_components"))
	            {
	                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.licenseMessage), intent, 18);
	                return;
	            }
	            // Without a display message the unknown-error text is shown; otherwise a generic
	            // status message is shown instead of the server's own wording.
	            if(AppUtils.getDisplayErrorMessage(responseJson) == null)
	            {
	                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.unknownErrorMessage), intent, 18);
	                return;
	            }
	            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.statusErrorMessage), intent, 18);
	        }
	        else if (!AppUtils.isNullOrEmpty(responseString))
	        {   HomeActivity.homeRequestEnabled = true;
		        JSONObject responseJson = new JSONObject(responseString);

		        // Stored from any successful reply in either phase and sent with every later
		        // login.
		        if(responseJson.has("ONE_AUTH_UNIQUE_TOKEN") && !responseJson.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty())
		        {
			        AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", responseJson.getString("ONE_AUTH_UNIQUE_TOKEN"));
		        }

		        // The NEW_INSTALLATION_SUCCESS flag answers the NEWLY_INSTALLED parameter that
		        // onCreate sends on a fresh install.
		        if (isDomainListPhase)
		        {   if (responseJson.has("NEW_INSTALLATION_SUCCESS"))
                    {   String installationStatus = responseJson.getString("NEW_INSTALLATION_SUCCESS");
                        if ((installationStatus).equalsIgnoreCase("true"))
                        {
                            AppUtils.putStringPref("isInstalled", "true");
                        }
                    }

		            populateDomains(responseString);
		        }
		        else
		        {   String title = defaultForward;
			        String forwarTo = defaultForward;
			        // Title of the alert shown for push enrollment and new users
			        String pushTitle = defaultForward;

			        if(responseJson.has("STATUS"))
			        {
				        if(responseJson.getJSONArray("STATUS").length()>0 && (responseJson.getJSONArray("STATUS")).getJSONObject(0).has("DISPLAY_MESSAGE"))
				        {
					        if((responseJson.getJSONArray("STATUS")).getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized"))
					        {
						        Intent intent = new Intent();
						        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
						        return;
					        }
				        }
			        }
			        if(responseJson.has("AUTH_TOKEN"))
			        {	AppUtils.putEncryptedString("AUTH_TOKEN", responseJson.getString("AUTH_TOKEN"));
			        }

			        if (responseJson.has("FORWARD"))
			        {   forwarTo = responseJson.getString("FORWARD");
			        }

			        // A successful enrollment stores the current FCM token as oldAppToken, so the
			        // next enrollment sends it as the old token. A failed one sets pushLoginFlag
			        // and starts the title with the failure title.
			        if(isPushEnroll)
			        {   if(responseJson.has("LOGIN_STATUS") && responseJson.getString("LOGIN_STATUS").equals("true"))
			            {   pushTitle = getResources().getString(StringIds.loginSuccessMessage);
				            AppUtils.putEncryptedString("oldAppToken",AppUtils.getFcmToken());
			            }
			            else
			            {   pushLoginFlag = "true";
				            title = getResources().getString(StringIds.loginFailedTitle);
			            }
			        }

			        // A non-empty LOGIN_STATUS other than "true" is treated as a failure key and
			        // looked up as a string resource name. getIdentifier returns 0 when no such
			        // resource exists, so getString throws and the raw status is appended instead.
			        // For example, a failed enrollment with an unknown status "x" gives the
			        // failure title followed by "x".
			        if (responseJson.has("LOGIN_STATUS") && !(responseJson.getString("LOGIN_STATUS").equals("true"))
					        && responseJson.getString("LOGIN_STATUS").length() >0)
			        {   String loginStatus = responseJson.getString("LOGIN_STATUS");
			            try
				        {   int resourceId = getResources().getIdentifier(loginStatus, "string", getPackageName());
				            title = title + getResources().getString(resourceId);
				        }
				        catch(Exception e)
				        {   title = title + loginStatus;
				        }

			            String[] fieldNames = new String[1];
			            fieldNames[0] = responseJson.getString("LOGIN_STATUS");

			            Intent intent = AppUtils.createAuthIntent(this, "LoginActivity");
                        intent.putExtra("PushLogin", pushLoginFlag);
			            if(changePassword)
			            {
                            intent.putExtra("changePwd", changePassword);
			            }

			            // If clearFieldsForErrors returns false, the alert is shown with code 3
			            // and the auth intent; otherwise a plain alert leaves the user on this
			            // screen.
			            if (!AppUtils.clearFieldsForErrors(activity, fieldNames))
			            {   CommonViewUtil.showAlertForResult(activity, title, intent, 3);
					    }
			            else
			            {   CommonViewUtil.showAlert(activity, title);
			            }
			        }
			        else if (responseJson.has("PERMITED_FIELDS") || (forwarTo).equals("UMCP"))
			        {
                        // UMCP takes precedence over PERMITED_FIELDS: the tracked activity is
                        // handed over, and this screen starts the UMCP screen and finishes.
                        if(forwarTo.equals("UMCP")) {
                            UMCPActivity.currentActivity = currentActivity;
                            Intent umcpIntent = AppUtils.createUmcpIntent(this, responseJson);
                            if(isPushEnroll) {
                                umcpIntent.putExtra("PushLogin", true);
                            }

                            CommonViewUtil.startActivityAndFinish(activity, umcpIntent);
                            return;
                        }
                        else {
                            // The new-user title applies only outside enrollment, when IS_NEW_USER
                            // is true and a non-empty old app token is stored.
                            if (!(isPushEnroll) && ((responseJson.has("IS_NEW_USER") && responseJson.getBoolean("IS_NEW_USER")) && !AppUtils.getEncryptedString("oldAppToken").equals(defaultForward))) {
                                pushTitle = getResources().getString(StringIds.newUserTitle);
                            }
                            // Enrollment or the new-user case first applies the server's
                            // properties, then shows an alert with code 4 carrying the whole
                            // reply. onActivityResult parses that reply back and continues with
                            // handlePermittedFields.
                            if ((isPushEnroll) || ((responseJson.has("IS_NEW_USER") && responseJson.getBoolean("IS_NEW_USER")) && !AppUtils.getEncryptedString("oldAppToken").equals(defaultForward))) {
                                Intent intent = new Intent();

                                AppUtils.applyProperties(responseJson);
                                AppUtils.applyPasswordProperties(responseJson);

                                intent.putExtra("RESPONSE", responseJson.toString());

                                CommonViewUtil.showAlertForResult(activity, pushTitle, intent, 4);
                            } else if (responseJson.has("PERMITED_FIELDS")) {
                                handlePermittedFields(responseJson);
                            }
                        }
			        }
			        else if(responseJson.has("STATUS"))
			        {
				        if(responseJson.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized"))
				        {
					        Intent intent = new Intent();
					        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorizedMessage), intent, 18);
				        }
                        else if((responseJson.getJSONArray("STATUS")).getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.text.license_msg_components"))
                        {
                            Intent intent = new Intent();
                            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.licenseMessage), intent, 18);
                        }
                    }
		        }
	        }
            else
	        {   Intent intent = new Intent();
		        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.unknownErrorMessage), intent, 18);
	        }
        }
        catch(Exception e){
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * PERMITED_FIELDS.FORWARD picks the next screen. "Enrollment" and "ChangePwd" must match
     * exactly, while "UnAvailable" is compared ignoring case and goes home.
     */
    public void handlePermittedFields(JSONObject object)
    {   try
        {   String forward = (String)object.get("FORWARD");
            JSONObject permittedFields = object.getJSONObject("PERMITED_FIELDS");
            if (permittedFields.has("FORWARD"))
            {   String permittedADCSFields = permittedFields.getString("FORWARD");

                Intent intent = null;

                if (permittedADCSFields.equals("Enrollment"))
                {   intent = AppUtils.createEnrollmentIntent(this, object, Boolean.TRUE);
                }
                else if (permittedADCSFields.equals("ChangePwd"))
                {   intent = AppUtils.createChangePasswordIntent(this, object, Boolean.TRUE);
                }
                else if(permittedADCSFields.equalsIgnoreCase("UnAvailable")) {
                    AppUtils.goHome(activity);
                    return;
                }

                // The tracked static activity is finished before this screen starts the target and
                // finishes too.
                finishCurrent();

                // The next screen receives the full server reply.
                intent.putExtra("RESPONSE", object.toString());

                CommonViewUtil.startActivityAndFinish(activity, intent);
            }
        }
        catch(Exception e){
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = null;
        switch (requestCode) {
            // Goes home whatever the result code is.
            case 18:
                    try {
                        AppUtils.goHome(activity);
                    }
                    catch(Exception e){
                        Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
                    }

                break;

            case 4:
                try {
                    // This key is the value of Intent.EXTRA_INTENT. The intent stored under it
                    // carries the RESPONSE extra put in onResponse, and a null data intent throws
                    // here and is only logged.
                    Intent permissionDeniedIntent = data.getParcelableExtra("android.intent.extra.INTENT");
                    String response = permissionDeniedIntent.getStringExtra("RESPONSE");
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        if (responseObject.has("PERMITED_FIELDS")) {
                            handlePermittedFields(responseObject);
                        }
                    } catch (Exception e) {
                        Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                    }
                    break;
                }
                catch(Exception e){
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;

            case 3:
                try {
                    // Code 3 finishes with a transition when no intent comes back; otherwise it
                    // starts the returned intent and finishes.
                    intent = data.getParcelableExtra("android.intent.extra.INTENT");

                    if (intent == null) {
                        CommonViewUtil.finishWithTransition(activity);
                    } else {
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                }
                catch(Exception e){
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;

            case 1:
                try {
                    // Code 1 follows the server-settings alert and starts whatever intent that
                    // screen returned.
                    intent = data.getParcelableExtra("android.intent.extra.INTENT");

                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
                catch(Exception e){
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(isPushEnroll)
        {
            AppUtils.putStringPref("FROM_LOGIN","true");
        }
        AppUtils.goHome(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before the first setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.loginLayoutId);
        System.out.println("Font SCALEEE LOGIN ACT:"+getResources().getConfiguration().fontScale);

        Intent intent = getIntent();

            // Only the string "true" turns on enrollment mode.
            if(intent.hasExtra("PushLogin"))
            {
                String pushLogin = intent.getStringExtra("PushLogin");
                if(pushLogin.equals("true"))
                {
                    isPushEnroll = true;
                }
            }

        // Runs before changePwd is read below, so the change-password message appears only when
        // populateDomains calls setupViews again.
        setupViews();

            if(intent.hasExtra("FROM_NOTIFICATION")) {
                // Cancels the notification that opened this screen; -1 is used when no id was
                // passed.
                int notificationID = intent.getIntExtra("NOTIFICATION_ID",-1);
                NotificationManager nm = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
                nm.cancel(notificationID);
            }
            String opType="login";
            if(isPushEnroll)
            {
                opType="pushEnroll";
            }

            // Change password overrides the operation type because it is assigned last. With both
            // extras present, opType is "changePwd" while isPushEnroll stays true.
            if(intent.hasExtra("changePwd")) {
                // getBooleanExtra falls back to true when the extra is present but not a boolean.
                changePassword = intent.getBooleanExtra("changePwd", true);
                opType="changePwd";
            }
                // Without server settings the domain list is never requested; the alert with code
                // 1 leads to the settings screen instead.
                if (!ServerSettings.isServerSettingsOk()) {   //Setting server settings

                    setContentView(LayoutIds.contentLayoutId);

                    Intent settingsIntent = new Intent(context, ServerSettingsActivity.class);
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.serverSettingsTitle), settingsIntent, 1);
                } else {    //Server settings already saved
                    try {
                        SharedPreferences sharedPreferences = getSharedPreferences("adsspSharedPrefs", MODE_PRIVATE);
                        multiLoginEnabled = sharedPreferences.getBoolean(("IS_MULTI_LOGIN_ENABLED"), false);

                        String domainCheckUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "AuthenticationAPI?operation=domainList&PRODUCT_NAME=ADSSP&SELF_SERVICE_OPERATION=" + opType;
                        try {
                            if (CommonViewUtil.isNetworkAvailable(activity)) {
                                // Set just before posting, so the reply goes to populateDomains;
                                // on the no-network path the flag stays false.
                                isDomainListPhase = true;
                                HashMap<String, String> params = new HashMap<String, String>();

                                // A fresh install adds NEWLY_INSTALLED and the device id, which is
                                // encoded to a string only when the build check passes.
                                if (NotificationHelper.isFreshInstall()) {
                                    params.put("NEWLY_INSTALLED", "true");
                                    String newdevId = AppUtils.getDeviceId(this);
                                    boolean is6501OrAbove = AppUtils.isBuildAbove6501();
                                    params.put("DEVICE_ID", is6501OrAbove ? CryptoUtils.encodeToString(newdevId.getBytes(), 2) : newdevId);
                                }

                                new ServerPostTask(params, activity, getResources().getString(StringIds.domainListLoadingMessage), taskListener).execute(domainCheckUrl);
                            } else {
                                intent = new Intent();
                                // Without a network the code 18 alert sends the user home once it
                                // is dismissed.
                                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.noConnectionMessage), intent, 18);
                            }

                        } catch (Exception e) {
                            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                        }
                    } catch (Exception e) {
                        Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                    }

                }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {   getMenuInflater().inflate(MenuIds.loginMenu, menu);
        return true;
    }

    @Override
    public void onPause()
    {   super.onPause();
        // Records this activity as paused through AppUtils each time the screen leaves the
        // foreground.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart()
    {   super.onStart();
        Log.d("ADSSPApplication", "Application started Activity LoginActivity");
        // When NotificationHelper reports a change, its pending intent is started if one exists.
        if (NotificationHelper.updateCurrentActivity(activity))
        {	Intent to = NotificationHelper.getPendingIntent(activity);
            if (to == null)
            {
                return;
            }
            startActivity(to);
        }
    }

    @Override
    public void onStop()
    {   super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity LoginActivity");
    }
}
