/*
 * Password step: validates the entered password, merges it with form fields passed in the data
 * extra, encrypts it when the server supplied a public key, and posts it to the doLogin endpoint.
 * onCreate fills response, data and publicKey before setupViews wires the login button, the Enter
 * key and the cancel button. The server's JSON reply comes back to onResponse, which shows an
 * error or status alert, moves to the next step, or sends the user back to LoginActivity. The
 * alerts' request codes are handled in onActivityResult: 25 starts a carried intent, 18 goes home.
 */
package com.calvodex.adssp.passwordselfservice.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.loginflow.LoginFlowRouter;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import crypto.CryptoUtils;

public class PasswordAuthActivity extends Activity implements DialogCallback, ResponseCallback {
	Activity activity = this;
	Context context = this;
	Button loginButton;
	Button cancelButton;
	String response;
	/**
	 * Form fields as one string like {a=1, b=2}, from the data extra; when null only the CSRF
	 * token and headers are prepared and loginUrl stays empty.
	 */
	String data;
	/**
	 * Parsed RESPONSE extra; stays null when that extra is missing or empty.
	 */
	JSONObject responseJson = null;
	/**
	 * Empty means the password is sent as typed; onCreate sets it from PUBLIC_KEY.
	 */
	String publicKey="";

	private ResponseCallback callback = this;

	/**
	 * Static entry used by the button and key listeners; the checked exceptions pass through to
	 * their catch blocks.
	 */
	static void submitLogin(PasswordAuthActivity activity) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		activity.login();
	}

	private void login() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

		EditText passwordEditText = (EditText) findViewById(ViewIds.passwordEditText);
		// Trimmed before both the check and sending: '   ' counts as empty and ' abc ' is sent as
		// 'abc'.
		String passwordText = passwordEditText.getText().toString().trim();

		if (isValidInput(passwordText)) {
			if (CommonViewUtil.isNetworkAvailable(activity)) {
				HashMap<String, String> parameters = new HashMap<>();
				parameters.put("adscsrf", AppUtils.getCsrfToken());
				String loginUrl = "";
				// Also the path the OneAuth headers are computed over, below.
				String opCodeValue = "accounts/login?operation=doLogin&PRODUCT_NAME=ADSSP";
				if (data != null) {
					// Put before the loop, so a data entry named j_password or password would
					// replace it.
					parameters.put("j_password", passwordText);
					parameters.put("password", passwordText);
					// Example: {a=1, b=x} loses its first and last characters, giving 'a=1, b=x',
					// split on commas into 'a=1' and ' b=x'; keys and values are trimmed to a→1
					// and b→x.
					String dataBody = data.substring(1, data.length() - 1);
					String[] dataParams = dataBody.split(",");
					for (String dataParam : dataParams) {
						String[] keyValue = dataParam.split("=");
						// Entries without exactly one '=' are dropped, e.g. 'k' or 'k=v=w'; a
						// value containing a comma is cut at it.
						if (keyValue.length == 2) {
							if (!keyValue[0].equalsIgnoreCase("j_username")) {
								parameters.put(keyValue[0].trim(), keyValue[1].trim());
							}
						}
					}

                    // With a key, IS_ENCRYPTED is set and both password fields are overwritten
                    // with the encrypted, re-encoded text; a null encoding falls back to the plain
                    // password.
                    if(!publicKey.equals(""))
                    {
                        parameters.put("IS_ENCRYPTED", "true");
                        String encryptedPassword = CryptoUtils.encodeToString(CryptoUtils.encrypt(passwordText, CryptoUtils.decode(publicKey, 0)), 0);
                        parameters.put("j_password", encryptedPassword != null ? encryptedPassword : passwordText);
                        parameters.put("password", encryptedPassword != null ? encryptedPassword : passwordText);
                    }
					loginUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + opCodeValue;
				}
				// One Date is shared by the headers and setTimestamp so both carry the same
				// instant.
				Date timestamp = new Date();
				AppUtils.putOneAuthHeaders(timestamp, context, parameters, opCodeValue);
				ServerPostTask serverPostTask = new ServerPostTask(parameters, activity, activity.getResources().getString(StringIds.loadingMessage), callback);
				serverPostTask.setTimestamp(timestamp);
				serverPostTask.execute(new String[]{loginUrl});
			} else {
				CommonViewUtil.showGenericAlert(activity);
			}
		} else {
			CommonViewUtil.showAlert(context, activity.getResources().getString(StringIds.emptyPasswordMessage));
		}
	}

	private boolean isValidInput(String passwordText) {
		// True for any non-null, non-empty string; login passes it already trimmed.
		return (passwordText != null && !passwordText.equals(""));

	}

	public void setupViews() {
		loginButton = (Button) findViewById(ViewIds.loginButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					submitLogin(PasswordAuthActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
			}
		});
		// Enter key-down submits; true is returned only when submitLogin completes, otherwise the
		// key falls through to default handling.
		findViewById(ViewIds.passwordEditText).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any type of key event below will be captured
				if (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_GO || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					try {
						submitLogin(PasswordAuthActivity.this);
						return true;
					} catch (Exception e) {
						Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
					}
				}
				return false;
			}
		});
		// Same as the one-time code screen's cancel: logout needs a network, otherwise the generic
		// alert.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome(activity, true);
				} else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}

	@Override
	public void onResponse(String strResponse) {
		try {
			// Stopped before parsing, so it is off whatever branch runs or if the reply is not
			// JSON.
			CommonViewUtil.cancelSessionTimer();
            JSONObject data = new JSONObject(strResponse);
			String errorDisplayMsg;
			String eStatusDisplayMessage;
			String LoginStatusDisplayMessage;
			// Branch order matters: ERROR, then a non-success reply, then eSTATUS, then FORWARD;
			// only the first match runs.
			if (AppUtils.hasErrorJson(strResponse)) {
				errorDisplayMsg = data.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
			} else if (!AppUtils.isNullOrEmpty(strResponse) && !AppUtils.isSuccessResponse(strResponse))
			{
				// Set true here, unlike the ERROR path which sets it false.
				HomeActivity.homeRequestEnabled = true;
				Intent intent = new Intent();
				// If STATUS lacks a first object or DISPLAY_MESSAGE, getString throws and the
				// catch below only logs.
				if (data.has("STATUS") && data.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized")) {
					errorDisplayMsg = activity.getResources().getString(StringIds.notAuthorizedMessage);
					CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
				} else if (data.has("STATUS") && data.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp_no_supported_mfa_enrolled")) {
					errorDisplayMsg = activity.getResources().getString(StringIds.noSupportedMfaMessage);
					CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);

				} else if (data.has("STATUS") && data.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.text.license_msg_components")) {
					errorDisplayMsg = activity.getResources().getString(StringIds.licenseLimitMessage);
					CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
				} else if (!AppUtils.isSessionExpired(data)) {
					errorDisplayMsg = activity.getResources().getString(StringIds.loginFailedMessage);
					CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
				} else {
					errorDisplayMsg = activity.getResources().getString(StringIds.sessionExpiredMessage);
					CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
				}
			} else if (data.has("eSTATUS") && data.getString("eSTATUS").length() > 0) {
				// Resource name swapped for its string; an unknown name gives id 0, getString
				// throws, and the raw name is kept.
				eStatusDisplayMessage = data.getString("eSTATUS");
				try {
					int resId = getResources().getIdentifier(eStatusDisplayMessage, "string", getPackageName());
					eStatusDisplayMessage = "" + getResources().getString(resId);
				} catch (Exception e) {
					eStatusDisplayMessage = eStatusDisplayMessage + "";
				}
				Intent nextIntent = LoginFlowRouter.createActivityIntent(data, this, activity, PasswordAuthActivity.class);
				CommonViewUtil.showAlertForResult(activity, eStatusDisplayMessage, nextIntent, 25);
			} else if (!data.optString("FORWARD").equalsIgnoreCase("LOGIN")) {
                if(data.has("LOAD")){
                    // A reply with LOAD sets OPERATION to twoFactor before the next screen is
                    // chosen, and later steps read it.
                    AppUtils.putStringPref("OPERATION", "twoFactor");
                }
                CommonViewUtil.cancelSessionTimer();
                Intent nextIntent = LoginFlowRouter.createNextIntent(data,AppUtils.getStringPref("OPERATION"), this);
                CommonViewUtil.startActivityAndFinish(activity, nextIntent);
            } else {
                // FORWARD equals LOGIN in any case: LOGIN_STATUS is resolved like eSTATUS and the
                // alert returns the user to LoginActivity under request 25.
                LoginStatusDisplayMessage = data.optString("LOGIN_STATUS");
                try {
                    int resId = getResources().getIdentifier(LoginStatusDisplayMessage, "string", getPackageName());
                    LoginStatusDisplayMessage = "" + getResources().getString(resId);
                } catch (Exception e) {
                    LoginStatusDisplayMessage = LoginStatusDisplayMessage + "";
                }

                Intent nextIntent = new Intent(this, LoginActivity.class);
                CommonViewUtil.showAlertForResult(activity, LoginStatusDisplayMessage, nextIntent, 25);
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 25 forwards to the EXTRA_INTENT carried by the result; 18 goes home; resultCode is not
		// checked.
		switch (requestCode) {
			case 25:
				try {
					final Intent resultIntent = data.getParcelableExtra(android.content.Intent.EXTRA_INTENT);

					// A null data intent throws above and is only logged; with no carried intent
					// nothing starts.
					if (resultIntent != null) {
						CommonViewUtil.startActivityAndFinish(activity, resultIntent);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
			case 18:
				try {
					AppUtils.goHome(activity);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Logout and the default back action run only when showThrottledToast returns true.
		if (CommonViewUtil.showThrottledToast(activity, StringIds.backPressConfirm)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.activityPasswordAuth);
		String title = activity.getResources().getString(StringIds.passwordAuthTitle);
		String logo = activity.getResources().getString(StringIds.headerLogo);
		CommonViewUtil.updateButtonBar(activity, title, logo, false);
		EditText passwordEditText = (EditText) findViewById(ViewIds.passwordEditText);
		TextView passwordTextView = (TextView) findViewById(ViewIds.passwordTextView);
		passwordEditText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		passwordTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.passwordAuthLayout), activity);
		try {

			Bundle extras = getIntent().getExtras();
			response = extras.getString("RESPONSE");
			data = extras.getString("data");
			// responseJson stays null for a missing or empty RESPONSE; the has call below then
			// throws, so publicKey stays empty and no session timer starts.
			if (response != null && response.length() > 0) {
				responseJson = new JSONObject(response);
			}
            if(responseJson.has("PUBLIC_KEY"))
            {
                publicKey = responseJson.optString("PUBLIC_KEY");
            }
			CommonViewUtil.startSessionTimer(activity, responseJson);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		// Runs after the extras are read, so login sees data and publicKey; it runs even if
		// reading failed.
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.optionsMenu, menu);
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
		Log.d("ADSSPApplication", "Application started Activity ADAuth");
		// A pending notification intent, when present, is started over this screen.
		if (NotificationHelper.updateCurrentActivity(activity)) {
			Intent i = NotificationHelper.getPendingIntent(activity);
			if (i != null) {
				startActivity(i);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity ADAuth");
	}
}
