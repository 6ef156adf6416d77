/*
 * Runs the screen where a signed-in user sets a new password and can also push it to linked
 * accounts. onCreate reads a JSON reply from the launching intent's "RESPONSE" extra, applies the
 * policy flags, hides or shows the old-password field, fills the multi-select host spinner and
 * attaches strength watchers. The submit button or the confirm field's key listener calls
 * submitReset, which builds the request, encrypts it when a public key exists and posts it; the
 * reply goes to onResponse. A status alert returns through onActivityResult to
 * handleRetryResponse, which may set currentState to statePending and show a retry dialog. That
 * dialog's Yes handler fetches a fresh key and restarts the screen.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.common.components.custom.MultiSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.CryptoUtils;
import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.net.FlagsCallback;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;

public class ResetPasswordActivity extends Activity implements DialogCallback,ResponseCallback, FlagsCallback, ActivityListener {

	RelativeLayout layoutA = null;
	RelativeLayout layoutB = null;
	/**
	 * activityListener, activity, context and responseCallback all hold this instance, so
	 * anonymous listeners and helper calls can pass it without qualifying this.
	 */
	ActivityListener activityListener = this;
	Activity activity = this;
	Context context = this;
	private ResponseCallback responseCallback = this;
	Button submitButton;
	Button cancelButton;
	/**
	 * The PASSWORD_PROPERTIES object of the launch reply; it stays null when that key is absent,
	 * and onCreate then skips the strength setup.
	 */
	JSONObject passwordProperties = null;
	public RelativeLayout strengthBar = null;
	/**
	 * fullWidth is read from the bar only while previousWidth is still 0, so every later width is
	 * a fraction of the bar's first measured width.
	 */
	public int previousWidth = 0;
	public int fullWidth = 0;
	MultiSpinner hostSpinner = null;
	private boolean preventCopyPaste = false;
	private boolean hostListEnabled = false;
	private boolean hideOldPassword = false;
	private boolean strengthEnabled = false;
	private boolean hideLinkAccounts = false;
	/**
	 * Stays true unless MAKE_AD_OPTIONAL is present and differs from "1".
	 */
	private boolean makeAdOptional = true;
	private boolean retryEnabled = false;
	private boolean strengthenerEnabled = false;
	/**
	 * Entry i of this array matches spinner item i + 1, because spinner item 0 is the Active
	 * Directory account.
	 */
	JSONArray hostList = null;
	/**
	 * Parsed launch reply; onResponse reuses it as the base of the restart intent after a key
	 * refresh.
	 */
	JSONObject responseJson = null;
	/**
	 * Set true only by onYesClicked just before its post; it tells onResponse to treat the reply
	 * as a key refresh rather than a reset result.
	 */
	Boolean publicKeyPending = false;
	/**
	 * Both are static, so they are shared by all instances; handleRetryResponse sets currentState
	 * to statePending, and onYesClicked acts only while they are equal.
	 */
	public static int statePending = 1;
	public static int currentState = 0;
	/**
	 * These five are read in onCreate; submitReset calls toString on each, so they must be set
	 * before a submit, or it throws into that method's catch and nothing is posted.
	 */
	Integer loginId = null;
	Boolean userPwdExpired = null;
	Boolean cantChangePwd = null;
	Boolean pwdNeverExpires = null;
	Integer minPwdAge = null;
	/**
	 * Empty means passwords go out in plain text and no IS_ENCRYPTED flag is sent.
	 */
	String publicKey = "";

	/**
	 * Builds a map from parameter names to value lists, validates the plain-text entries, then
	 * posts the map; the server reply arrives in onResponse.
	 */
	private void submitReset() {
		int promptId = ViewIds.promptText;
		int newPasswordId = ViewIds.newPassword;
		int oldPasswordId = ViewIds.oldPassword;
		int confirmPwdId = ViewIds.confirmPassword;
		EditText oldPasswordField = (EditText) findViewById(oldPasswordId);
		EditText newPasswordField = (EditText) findViewById(newPasswordId);
		EditText confirmPasswordField = (EditText) findViewById(confirmPwdId);
		oldPasswordField.setTypeface(CommonViewUtil.getAppTypeface( activity ));
		newPasswordField.setTypeface(CommonViewUtil.getAppTypeface( activity ));
		confirmPasswordField.setTypeface(CommonViewUtil.getAppTypeface( activity ));
		
		TextView promptField = (TextView) findViewById(promptId);
		boolean nothingSelected = true;
		try {
			// Each key maps to a list because ServerPostTask takes multi-valued parameters; most
			// keys here carry one value.
			HashMap<String, List<String>> params = new HashMap<String, List<String>>();

			if (hostListEnabled) {
				List<String> hosts = new ArrayList<String>();
				List<String> hostNames = new ArrayList<String>();
				// Example: items {false, true, false} with two hosts sends AD "disable" and a
				// hostlist holding the id of hostList entry 0, and nothingSelected becomes false.
				boolean[] items = hostSpinner.getSelectedItems();
				// nothingSelected stays true only when nothing at all is checked. That case is
				// stopped at the alert below.
				if(items[0] == true) {
					hosts.add("enable");
					params.put("AD", hosts);
					nothingSelected = false;
				}
				else {
					hosts.add("disable");
					params.put("AD", hosts);
				}
				for (int i = 1; i < items.length; i++) {
					if (items[i]) {
						// The key is chosen by searching the serialized host object for the text
						// PS_CONFIG_ID, with APP_CONFIG_ID as the fallback; if neither exists,
						// getString throws and the whole submit ends in the catch.
						if(hostList.getJSONObject(i - 1).toString().contains("PS_CONFIG_ID")) {
							hostNames.add(hostList.getJSONObject(i - 1).getString("PS_CONFIG_ID"));
						}
						else {
							hostNames.add(hostList.getJSONObject(i - 1).getString("APP_CONFIG_ID"));
						}
						nothingSelected = false;
					}
				}
				params.put("hostlist", hostNames);
				
			}
			else {
				// Without a host list, AD is always enabled; nothingSelected stays true, but the
				// alert below also needs hostListEnabled, so the post goes ahead.
				List<String> hosts = new ArrayList<String>();
				hosts.add("enable");
				params.put("AD", hosts);
			}

			String oldPwd = "";
			// credentials keeps the plain text for local validation, apart from params, which may
			// carry ciphertext.
			HashMap<String, String> credentials = new HashMap<String, String>();
			if (!hideOldPassword) {
				oldPwd = ((EditText) findViewById(oldPasswordId)).getText()
						.toString();
				oldPwd = ((EditText) findViewById(oldPasswordId)).getText()
						.toString();
				credentials.put("oldPassword", oldPwd);
			}
			String newPwd = ((EditText) findViewById(newPasswordId)).getText()
					.toString();
			credentials.put("password", newPwd);
			String confirmPwd = ((EditText) findViewById(confirmPwdId))
					.getText().toString();
			credentials.put("confirmPassword", confirmPwd);

			// Each value is encrypted with the decoded key and encoded to a string; a null result
			// leaves the plain value in place, and the old password is substituted only when its
			// field is shown.
			if (!publicKey.equals("")) {
				String encrypted = CryptoUtils.encodeToString( CryptoUtils.encrypt( oldPwd, CryptoUtils.decodeKey( publicKey, 0)), 0);
				if (!hideOldPassword && encrypted != null) {
					oldPwd = encrypted;
				}
				encrypted = CryptoUtils.encodeToString( CryptoUtils.encrypt( newPwd, CryptoUtils.decodeKey( publicKey, 0)), 0);
				if (encrypted != null) {
					newPwd = encrypted;
				}
				encrypted = CryptoUtils.encodeToString( CryptoUtils.encrypt( confirmPwd, CryptoUtils.decodeKey( publicKey, 0)), 0);
				if (encrypted != null) {
					confirmPwd = encrypted;
				}
				List<String> encryption = new ArrayList<String>();
				encryption.add("true");
				params.put("IS_ENCRYPTED", encryption);
			}

			// The old password is sent only when its field is shown; a whitespace-only entry such
			// as "   " is sent as "".
			if (!hideOldPassword) {
				List<String> oldPwdList = new ArrayList<String>();
				if (oldPwd.trim().length() > 0) {
					oldPwdList.add(oldPwd);
				}
				else {
					oldPwdList.add("");
				}
				params.put("oldPassword", oldPwdList);
			}
			List<String> pwdList = new ArrayList<String>();
			pwdList.add(newPwd);
			params.put("password", pwdList);
			List<String> cpwdList = new ArrayList<String>();
			cpwdList.add(confirmPwd);
			params.put("confirmPassword", cpwdList);
			List<String> others = new ArrayList<String>();
			others.add("enable");
			params.put("OtherPlatforms", others);
			List<String> pwdLen = new ArrayList<String>();
			pwdLen.add("");
			params.put("pwdLen", pwdLen);
			List<String> id = new ArrayList<String>();
			id.add(loginId.toString());
			params.put("loginId", id);
			List<String> minPwdAge = new ArrayList<String>();
			minPwdAge.add(this.minPwdAge.toString());
			params.put("MIN_PWD_AGE", minPwdAge);
			List<String> isPwdExpired = new ArrayList<String>();
			isPwdExpired.add(userPwdExpired.toString());
			params.put("IS_USER_PWD_EXPIRED", isPwdExpired);
			List<String> cantChangePwd = new ArrayList<String>();
			cantChangePwd.add(this.cantChangePwd.toString());
			params.put("IS_USER_CANT_CP", cantChangePwd);
			List<String> pwdNeverExpires = new ArrayList<String>();
			pwdNeverExpires.add(this.pwdNeverExpires.toString());
			params.put("PWD_NEVER_EXPIRES", pwdNeverExpires);
			// Adds the device id to the same map before the request is sent.
			AppUtils.putLegacyDeviceId(    this, params, false );
			// When a host list is shown and nothing is checked, only the alert appears; no request
			// is built and the button state is unchanged.
			if (nothingSelected && hostListEnabled) {
				CommonViewUtil.showAlert( 
						    this, getResources().getString(ResourceIds.selectAccountAlert));
			}
			else {
				submitButton = (Button) findViewById(ViewIds.submitButton);
				// The button is disabled during validation and re-enabled in both outcomes, before
				// any network post.
				submitButton.setEnabled(false);
				// Validation sees the plain-text credentials; on failure only the new and confirm
				// fields are cleared, so the old password stays.
				if (IntentRouter.validatePasswordForm( credentials, strengthenerEnabled, activity, ViewIds.formLayout)) {

					String serverUrl = AppUtils.getServerUrl( ServerSettings.getServerSettingsJson());
					String url = serverUrl + "PasswordSelfServiceAPI?" + "operation=passwordSelfService" + "&PRODUCT_NAME=ADSSP";

					submitButton.setEnabled(true);
					if (CommonViewUtil.isNetworkAvailable(activity)) {
						// The reply comes back to onResponse through responseCallback.
						new ServerPostTask(params, true, activity, getResources().getString(ResourceIds.resettingPassword), responseCallback).execute(url);
					}
					else {
						CommonViewUtil.showGenericAlert(activity);
					}

				}
				else {
					submitButton.setEnabled(true);
					int[] cids = { ViewIds.newPassword, ViewIds.confirmPassword };
					CommonViewUtil.clearEditTexts( activity, cids);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including JSON lookups or the null policy fields, is only logged.
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	
	/**
	 * Spinner changes trigger nothing here; submitReset reads the selection when the user submits.
	 */
	@Override
	public void onFlagsChanged(boolean[] newFlags) {

	}

	/**
	 * Declining the retry dialog logs out and goes home, using the field activity rather than the
	 * argument.
	 */
	@Override
	public void onNoClicked(Activity activity) {

		AppUtils.logoutAndGoHome( this.activity, true);

	}

	/**
	 * Wires the submit and cancel buttons and the confirm field's key listener; it must run after
	 * setContentView so the views exist.
	 */
	public void bindViews() {
		submitButton = (Button) findViewById(ViewIds.submitButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);

		View.OnClickListener cancelPasswordAction = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel needs the network; when offline it shows the generic alert and the user
				// stays on the screen.
				if(CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome( activity, true);
				}
				else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		};

		View.OnClickListener submitPasswordAction = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				submitReset();
			}
		};
		submitButton.setOnClickListener(submitPasswordAction);
		cancelButton.setOnClickListener(cancelPasswordAction);

		EditText lastEditText = (EditText) findViewById(ViewIds.confirmPassword);
		lastEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down submits, and so do keyCode values equal to the IME action
				// constants; either way the event is consumed so the key does nothing else.
				if ((keyCode == EditorInfo.IME_ACTION_SEARCH) || (keyCode == EditorInfo.IME_ACTION_GO) || (keyCode == EditorInfo.IME_ACTION_NEXT) || (keyCode == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					submitReset();
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Acts only while currentState equals statePending; it posts an empty parameter map to the
	 * reset endpoint and sets publicKeyPending first, so onResponse restarts the screen instead of
	 * reading a reset result.
	 */
	@Override
	public void onYesClicked(Activity activity) {
		try {
			if(currentState == statePending) {
				String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson());
				String url = serverUrl + "PasswordSelfServiceAPI?" + "operation=passwordSelfService"
						+ "&PRODUCT_NAME=ADSSP";
				
				HashMap<String, List<String>> params = new HashMap<String, List<String>>();
				if (CommonViewUtil.isNetworkAvailable(this.activity)) {
					publicKeyPending = true;
					new ServerPostTask(params, true, this.activity, getResources().getString(ResourceIds.loading), responseCallback).execute(url);
				}
				else {
					CommonViewUtil.showGenericAlert(this.activity);
				}
			}
		} catch(Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Handles replies to both posts: error, key refresh, or reset status.
	 */
	@Override
	public void onResponse(String response) {
		try {
			JSONObject requestJson = responseJson;

			// The progress dialog is dismissed before parsing, so it closes even when parsing
			// throws.
			CommonViewUtil.dismissProgressDialog();
			boolean isError = AppUtils.hasErrorJson( response);
			if (isError) {
				JSONObject jsonResponse = new JSONObject(response);
				String errorMsg = jsonResponse.getString("ERROR");
				Intent returnIntent = new Intent();
				// On error the ERROR text is shown with request code 18, which onActivityResult
				// maps to going home; homeRequestEnabled is cleared first.
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult( activity, errorMsg, returnIntent, 18);
				return;
			}
			else {
				JSONObject jsonResponse = new JSONObject(response);
				// Properties from every successful reply are applied before the branch, including
				// key-refresh replies.
				AppUtils.applyPasswordProperties( jsonResponse);
				// This is a reply to the empty post sent from onYesClicked, not to a reset.
				// The screen restarts with its original data plus any new PUBLIC_KEY, and this
				// instance finishes.
				if (publicKeyPending) {
					if (jsonResponse.has("PUBLIC_KEY")) {
						publicKey = jsonResponse.optString("PUBLIC_KEY");
						requestJson.put("PUBLIC_KEY", publicKey);
					}
					Intent intent = AppUtils.createResetPasswordIntent( this, requestJson);
					CommonViewUtil.startActivityAndFinish(activity, intent);
					return;
				}
				else {
					publicKeyPending = false;
					// The auth token is stored, encrypted, only when the forgotPassword preference
					// is "true".
					if ((jsonResponse.has("AUTH_TOKEN")) && (AppUtils.getStringPref("forgotPassword").equals("true"))) {
						String authToken = jsonResponse.getString("AUTH_TOKEN");
						AppUtils.putEncryptedString( "AUTH_TOKEN", authToken);
					}
				}
				// With no STATUS or an empty one, no alert appears and the screen stays as it is.
				if ((jsonResponse.has("STATUS")) && (jsonResponse.getJSONArray("STATUS").length() > 0)) {
					String message = "";

					String[] statuses = AppUtils.getStatusArray( jsonResponse);
					for (int i = 0; i < statuses.length; i++) {
						try {
							// Each status code is looked up as a string resource name; if the
							// lookup or getString fails, the raw code is used. With more than one
							// status, each line is prefixed with the SOURCE of the STATUS entry at
							// the same index, for example "\nX-text\n".
							int resourceId = getResources().getIdentifier(statuses[i], "string", getPackageName());
							String status = getResources().getString(resourceId);
							if (statuses.length > 1) {
								status = "\n" + jsonResponse.getJSONArray("STATUS").getJSONObject(i).getString("SOURCE") + "-" + status;
							}
							message = message + status + "\n";
						}
						catch (Exception e) {
							message = message + statuses[i] + "\n";
						}
					}
					// The full reply rides on the alert's result under request code 8, so
					// handleRetryResponse can inspect it after the alert closes.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("RESPONSE", jsonResponse.toString());
					CommonViewUtil.showAlertForResult( activity, message, returnIntent, 8);
				}
			}
		}
		catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Watches the new and confirm fields, and the old-password field only while it is shown.
	 */
	public void addTextWatchers() {
		List<Integer> textFieldIds = new ArrayList<Integer>();
		textFieldIds.add(ViewIds.newPassword);
		textFieldIds.add(ViewIds.confirmPassword);
		if (!hideOldPassword) {
			textFieldIds.add(ViewIds.oldPassword);
		}
		for (int i = 0; i < textFieldIds.size(); i++) {
			TextView view = (TextView) findViewById(textFieldIds.get(i).intValue());
			if (view != null) {
				final int fieldId = textFieldIds.get(i).intValue();
				view.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// temp is just the inserted slice from start to start + count. If it holds
						// an emoji, every occurrence of that slice is removed from the whole text
						// and the cursor moves to the end; setText fires this watcher again, and
						// the cleaned text then passes.
						String temp = s.subSequence(start, start + count).toString();
						if (AppUtils.containsEmoji( temp)) {
							EditText passwordEditText = (EditText) findViewById(fieldId);
							String dirtyPassword = s.toString();
							String str = dirtyPassword;
							String cleanPassword = str.replace(temp, "");
							passwordEditText.setText(cleanPassword);
							passwordEditText.setSelection(cleanPassword.length());
						}
						else if (fieldId != ViewIds.confirmPassword) {
							updateStrengthBar();
						}
					}
				});
			}
		}
	}

	/**
	 * Scores the new password and resizes and recolours the bar. For a fullWidth of 400, scores 0
	 * to 3 give widths 100, 200, 300 and 400; any other score gives full width in the default
	 * colour.
	 */
	private void updateStrengthBar() {
		try {
			String colorString = "#e4e6e5";
			EditText passwordEditText = (EditText) findViewById(ViewIds.newPassword);
			String password = passwordEditText.getText().toString();
			strengthBar = ((RelativeLayout) findViewById(ViewIds.strengthBar));
			// The original width must be kept, because once setLayoutParams shrinks the bar,
			// getWidth returns the shrunken size.
			if (previousWidth == 0) {
				fullWidth = strengthBar.getWidth();
			}
			previousWidth = strengthBar.getWidth();
			int width;
			try {
				// The checker reads this static activity, so it is set before each evaluation.
				PasswordStrengthChecker.activity = activity;
				EditText oldPasswordField = ((EditText) findViewById(ViewIds.oldPassword));
				String oldPassword = null;
				// When the old password field is hidden, null is passed instead of its text.
				if (oldPasswordField.getVisibility() == View.VISIBLE) {
					oldPassword = oldPasswordField.getText().toString();
				}
				int score = PasswordStrengthChecker.evaluatePassword( responseJson.getString("USERNAME"), password, oldPassword, passwordProperties);
				// The bar grows by a quarter of its full width per strength level
				switch (score) {
				case 1: 
					width = fullWidth / 2;
					colorString = "#AD474A";
					break;
				case 2: 
					width = fullWidth / 4 + fullWidth / 2;
					colorString = "#DDC736";
					break;
				case 3: 
					width = fullWidth;
					colorString = "#66BC29";
					break;
				case 0: 
					width = fullWidth / 4;
					colorString = "#C0C0C0";
					break;
				default:
					width = fullWidth;
					break;
				}
			}
			catch (JSONException jsone) {
				Log.d("ADSSPApplication", " Exception occurred:  " + jsone.getMessage());
				// A JSON failure, such as a missing USERNAME, collapses the bar to zero width.
				width = 0;
			}
			// When the strength display is off, the score is still computed but the bar is left
			// alone; otherwise its layout params are rebuilt under the new-password field with the
			// side margins.
			if (strengthEnabled) {
				strengthBar.setBackgroundColor(Color.parseColor(colorString));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, (int) getResources().getDimension(DimenIds.strengthBarHeight));
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.BELOW, ViewIds.newPassword);
				int sideMargin = (int) getResources().getDimension(DimenIds.strengthBarMargin);
				params.setMargins( sideMargin, 0, sideMargin, 0);
				strengthBar.setLayoutParams(params);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Runs after the status alert closes. It logs out when retry is off or IS_RESET_LIMIT_EXCEEDED
	 * is true. Otherwise the first non-SUCCESS entry (case-insensitive) marks the state pending
	 * and shows the retry dialog, and only that first failure counts. If every entry succeeds, or
	 * parsing fails, it goes home.
	 */
	public void handleRetryResponse(String serverResponse) {
		try {
			boolean isLimitExceeded = false;
			JSONObject jresponse = new JSONObject(serverResponse);
			if (jresponse.has("IS_RESET_LIMIT_EXCEEDED")) {
				isLimitExceeded = jresponse.getBoolean("IS_RESET_LIMIT_EXCEEDED");
			}
			if ((!retryEnabled) || (isLimitExceeded)) {
				AppUtils.logoutAndGoHome(activity, true);
				AppUtils.goHome(activity);
			}
			else {
				JSONArray statusArr = (JSONArray) jresponse.get("STATUS");
				boolean status = false;
				for (int k = 0; k < statusArr.length(); k++) {
					JSONObject jobj = statusArr.getJSONObject(k);
					if (!jobj.getString("TYPE").equalsIgnoreCase("SUCCESS")) {
						currentState = statePending;
						activity.findViewById(ViewIds.rootLayout);
						CommonViewUtil.showMessageDialog(this, getResources().getString(ResourceIds.retryPrompt), activityListener);
						status = true;
						break;
					}
				}
				if (status == false) {
					AppUtils.goHome(activity);
				}
			}
		}
		catch (Exception e) {
			AppUtils.goHome(activity);
		}
	}

	@Override
	protected void onActivityResult( int promptId, int rc, Intent intent) {
		// Code 8 carries the status alert's result nested under Intent.EXTRA_INTENT, holding the
		// RESPONSE extra; code 18 follows an error alert. Other codes are ignored.
		switch (promptId) {
		case 8: 
			try {
				Intent returnIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
				if (returnIntent != null) {
					String serverResponse = returnIntent.getStringExtra("RESPONSE");
					handleRetryResponse(serverResponse);
				}
			}
			catch (Exception e) {
			}
			break;
		case 18: 
			try {
				AppUtils.goHome( activity);
			}
			catch (Exception e) {
			}
			break;
		}
		
	}

	@Override
	public void onBackPressed() {
		
		// Back leaves only when showThrottledToast returns true, logging out first; otherwise the
		// press is consumed.
		if(CommonViewUtil.showThrottledToast(activity, ResourceIds.exitPrompt)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();		
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation( activity);
		setContentView(LayoutIds.resetPassword);
		String action = getResources().getString(ResourceIds.resetPasswordAction);
		String description = getResources().getString(ResourceIds.resetPasswordDescription);
		CommonViewUtil.updateButtonBar( activity, action, description, false);

		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rootLayout), activity);

		// Buttons are bound before the extras are parsed, so they work even when parsing fails
		// below.
		bindViews();

		try {
			Intent currentIntent = getIntent();
			Bundle appData = currentIntent.getExtras();

			// A missing RESPONSE extra throws, and the rest of the setup is skipped through the
			// catch.
			String response = appData.getString("RESPONSE");

			responseJson = new JSONObject(response);
			if (responseJson.has("PUBLIC_KEY")) {
				publicKey = responseJson.optString("PUBLIC_KEY");
			}

			CommonViewUtil.startSessionTimer( activity, responseJson);

			// LOGIN_ID must be a JSON integer; any other type fails the cast and ends the setup.
			loginId = (Integer) responseJson.get("LOGIN_ID");

			if (responseJson.has("PASSWORD_PROPERTIES")) {
				passwordProperties = (JSONObject) responseJson.get("PASSWORD_PROPERTIES");
				preventCopyPaste = ((Boolean) passwordProperties.get("PREVENT_COPY_PASTE")).booleanValue();
				userPwdExpired = (Boolean) passwordProperties.get("USER_PWD_EXPIRED");
				cantChangePwd = (Boolean) passwordProperties.get("USER_CANT_CP");
				pwdNeverExpires = (Boolean) passwordProperties.get("PWD_NEVER_EXPIRED");
				minPwdAge = (Integer) passwordProperties.get("MIN_PWD_AGE");
				// The old password is asked for only when isPasswordChangeRequired returns true;
				// otherwise the field and its label are removed from the layout.
				if (IntentRouter.isPasswordChangeRequired( passwordProperties)) {
					hideOldPassword = false;
				}
				else {
					hideOldPassword = true;
					((EditText) findViewById(ViewIds.oldPassword)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.oldPasswordLabel)).setVisibility(View.GONE);
				}
			}

			TextView oldPasswordLabel = (TextView) findViewById(ViewIds.oldPasswordLabel);
			EditText oldPasswordField = (EditText) findViewById(ViewIds.oldPassword);
			EditText newPasswordField = (EditText) findViewById(ViewIds.newPassword);
			EditText confirmPasswordField = (EditText) findViewById(ViewIds.confirmPassword);
			// Turning off long-click blocks the selection menu that offers copy and paste.
			if (preventCopyPaste) {
				oldPasswordField.setLongClickable(false);
				newPasswordField.setLongClickable(false);
				confirmPasswordField.setLongClickable(false);
			}
			else {
				oldPasswordField.setLongClickable(true);
				newPasswordField.setLongClickable(true);
				confirmPasswordField.setLongClickable(true);
			}

			// Retry is enabled only by the value "1", compared case-insensitively.
			if ((responseJson.has("IS_RETRY_ENABLED")) && (responseJson.getString("IS_RETRY_ENABLED") != null) && (responseJson.getString("IS_RETRY_ENABLED").equalsIgnoreCase("1"))) {
				retryEnabled = true;
			}

			RelativeLayout buttonContainer = (RelativeLayout) findViewById(ViewIds.formLayout);
			if (responseJson.has("HIDE_LINK_ACCOUNTS")) {
				// Only "0" keeps linked accounts visible; any other value hides them.
				if (responseJson.getString("HIDE_LINK_ACCOUNTS").equals("0")) {
					hideLinkAccounts = false;
				}
				else {
					hideLinkAccounts = true;
				}
			}

			if (responseJson.has("MAKE_AD_OPTIONAL")) {
				// Any value other than "1" makes AD mandatory. disabledName is adName only when AD
				// is mandatory, and null otherwise.
				if (responseJson.getString("MAKE_AD_OPTIONAL").equals("1")) {
					makeAdOptional = true;
				}
				else {
					makeAdOptional = false;
				}
			}

			// The host list is enabled only when it is non-empty and linked accounts are not
			// hidden.
			if (((responseJson.has("HOST_LIST"))) && (responseJson.getJSONArray("HOST_LIST").length() > 0) && (!hideLinkAccounts)) {
				hostListEnabled = true;
			}

			if (!hostListEnabled) {
				hostSpinner = ((MultiSpinner) findViewById(ViewIds.hostSpinner));
				hostSpinner.setVisibility(View.GONE);
			}
			else {
				hostList = (JSONArray) responseJson.get("HOST_LIST");
				if (hostList.length() > 0) {
					List<String> hosts = new ArrayList<String>();
					JSONObject hostObj = null;
					// The Active Directory entry reads "username (domain)", falling back to the
					// default-domain string when DOMAIN_NAME is absent.
					String adName = responseJson.getString("USERNAME") + " (" + responseJson.optString("DOMAIN_NAME", getResources().getString(ResourceIds.defaultDomain)) + ")";
					
					hosts.add(adName);//Since Active Directory is in index 0 of hosts
					String disabledName = makeAdOptional ? null : adName;
					for (int i = 0; i < hostList.length(); i++) {
						hostObj = (JSONObject) hostList.get(i);
						// The display name falls back to DISP_APPLICATION_NAME and gets " -
						// provider" when a provider name exists; the username is cut to 30
						// characters, giving entries such as "user1 (App - Provider)".
						String displayName = hostObj.optString("HOST_DISPLAY_NAME", hostObj.optString("DISP_APPLICATION_NAME"));
						String providerName = AppUtils.getFormattedString( activity, hostObj.optString("PROVIDER_NAME"), "");
						if (!AppUtils.isNullOrEmpty( providerName)){
							displayName = displayName + " - " + providerName;
						}
						String userName = (String) hostObj.get("USERNAME");
						String hostEntry = AppUtils.truncate( userName, 30) + " (" + displayName + ")";
						hosts.add( hostEntry);
					}

					hostSpinner = ((MultiSpinner) findViewById(ViewIds.hostSpinner));
					// The helper supplies the initially checked items and the spinner text;
					// disabledName is passed through unchanged.
					JSONObject spinnerPayload = AppUtils.buildSelectionItems( hosts, responseJson, this.activity);
					hostSpinner.initWithPlaceholder(hosts, (List<String>) spinnerPayload.opt("itemSelected"), spinnerPayload.optString("spinnerText"), getString(ResourceIds.spinnerTitle), this, getString(ResourceIds.spinnerDone), activity, disabledName);

					RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
					spinnerParams.addRule(RelativeLayout.BELOW, ViewIds.spinnerAnchor);
					spinnerParams.topMargin = 22;
					spinnerParams.leftMargin = 20;
					spinnerParams.setMarginStart(20);
					spinnerParams.rightMargin = 20;
					spinnerParams.setMarginEnd(20);
				}
			}
			if (passwordProperties != null) {
				// PASSWORD_STRENGTH must exist when properties exist; getString throws otherwise,
				// and the remaining setup is skipped.
				String property = passwordProperties.getString("PASSWORD_STRENGTH");
				if (property.equals("1")) {
					strengthEnabled = true;
				}
				if (passwordProperties.has("PASSWORD_STRENGTHENER")) {
					JSONObject strengthener = passwordProperties.getJSONObject("PASSWORD_STRENGTHENER");
					strengthenerEnabled = PasswordStrengthChecker.anyStrengthLevelEnabled(strengthener);
					// mobileViewEnabled is static and is set only when a strengthener exists, so
					// otherwise it keeps whatever value it had before.
					PasswordStrengthChecker.mobileViewEnabled = (strengthener.has("SHOW_POLICY_REQUIREMENTS_Custom")) && (strengthener.getString("SHOW_POLICY_REQUIREMENTS_Custom").equals("1")) ? Boolean.valueOf(true) : Boolean.valueOf(false);
				}
				// Watchers are added only when at least one of the two features is on, so with
				// both off, typing does not redraw the bar.
				if((strengthEnabled) || (strengthenerEnabled)) {
					addTextWatchers();
				}
			}
			CommonViewUtil.parsePasswordPolicy(activity, passwordProperties);
			// Policy text comes either as built rows in mobile view or as labels from
			// PASSWORD_POLICY; with neither, only parsePasswordPolicy runs.
			if (PasswordStrengthChecker.mobileViewEnabled) {
				CommonViewUtil.buildPolicyRows( activity, passwordProperties);
			}
			else if (responseJson.has("PASSWORD_POLICY")) {
				JSONObject passwordPolicy = responseJson.getJSONObject("PASSWORD_POLICY");
				CommonViewUtil.setPolicyLabels( activity, passwordPolicy);
			}
			// A pending notification intent is launched on top of this screen.
			if (NotificationHelper.updateCurrentActivity( activity)) {
				Intent notificationIntent = NotificationHelper.getPendingIntent( activity);
				if (notificationIntent != null) {
					startActivity(notificationIntent);
				}
			}
		}
		catch(Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.resetPassword, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this screen as the paused activity whenever it pauses.
		AppUtils.setPausedActivity( activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity ResetPasswordActivity");
		// Repeats the notification check on every start, so a pending intent is also handled when
		// the screen returns to the foreground, not only at creation.
		if (NotificationHelper.updateCurrentActivity( activity)) {
			Intent intent = NotificationHelper.getPendingIntent( activity);
			if(intent != null) {
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication","Application stopped Activity ResetPasswordActivity");
	}
}
