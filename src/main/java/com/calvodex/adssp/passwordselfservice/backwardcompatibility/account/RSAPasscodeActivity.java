/*
 * Runs the RSA passcode step of a multi-factor flow. onCreate reads the server JSON passed in the
 * RESPONSE extra, shows a read-only system PIN when the passcode policy has one, and starts the
 * session timer. A button tap or keyboard action calls submitPasscode, which validates the input
 * and posts it with auth headers through a ServerPostTask. The reply comes back to onResponse,
 * which either shows an alert launched for a result or forwards straight to the next screen.
 * onActivityResult handles those alert results by request code, and the pinRequired and systemPin
 * fields set in onCreate decide how validatePasscode judges input.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.notification.NotificationHelper;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class RSAPasscodeActivity extends Activity implements DialogCallback, ResponseCallback {

	/**
	 * context, activity and responseListener all point at this instance, so anonymous listeners
	 * and helper calls can use them without writing RSAPasscodeActivity.this.
	 */
	Context context = this;
	Activity activity = this;
	EditText passCodeInput;
	EditText pinField;
	Button submitButton;
	Button cancelButton;
	TextView promptView;
	TextView pinLabel;
	ResponseCallback responseListener = this;
	/**
	 * systemPin is assigned before pinRequired can become true, and pinRequired turns true only
	 * for a non-empty PIN, so validatePasscode never compares against null.
	 */
	String systemPin = null;
	boolean pinRequired = false;
	/**
	 * Written by validatePasscode on each failure and shown by submitPasscode; it keeps the last
	 * message until the next failure overwrites it.
	 */
	String errorMessage = null;

	/**
	 * Must run after setContentView, because every view it looks up comes from that layout;
	 * onCreate calls it right after binding the other fields.
	 */
	private void bindButtons() {
		submitButton = (Button) findViewById(ViewIds.submitButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(RSAPasscodeActivity.this);
			}
		});

		((EditText) findViewById(ViewIds.rsaPasscodeInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Submits on the keyboard's Done or Search action, or on a hardware Enter
				// key-down; reacting only to ACTION_DOWN keeps one Enter press from submitting
				// twice. Returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onSubmit(RSAPasscodeActivity.this);
					return true;
				}
				return false;
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel logs out only when the network is reachable; offline it shows the generic
				// alert and stays on this screen.
				if (CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome(activity, true);
				} else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}

	/**
	 * Shared entry point for the button and editor listeners; it only forwards to this instance's
	 * submitPasscode.
	 */
	static void onSubmit(RSAPasscodeActivity current) {
		current.submitPasscode();
	}

	/**
	 * Returns false on the first failed rule and leaves its message in errorMessage: empty input
	 * first, then, when a system PIN is shown, any passcode that is not exactly equal to it.
	 * Example: systemPin "1234" and input "1234 " fails with rsaPasscodeMismatch.
	 */
	private boolean validatePasscode(String passcode) {
		if (passcode == null || passcode.equals("")) {
			errorMessage = getResources().getString(StringIds.emptyFieldsError);
			return false;
		} else if (pinRequired && !systemPin.equals(passcode)) {
			errorMessage = getResources().getString(StringIds.rsaPasscodeMismatch);
			return false;
		}

		return true;
	}

	private void submitPasscode() {
		try {
			String passcode = passCodeInput.getText().toString();
			HashMap<String, String> params = new HashMap<String, String>();
			// The params and auth headers are built before validation runs, so on invalid input
			// they are built and then dropped.
			params.put("passCode", passcode);

			// The same Date goes to the auth headers and to the post task, so both carry one
			// instant.
			Date timestamp = new Date();
			String requestAction = "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
			AppUtils.putOneAuthHeaders(timestamp, context, params, requestAction);

			JSONObject serverSettingsJson = ServerSettings.getServerSettingsJson();
			String url = AppUtils.getServerUrl(serverSettingsJson);
			// The final URL is the configured server base followed directly by the action path and
			// query string above.
			url = url + requestAction;

			boolean isValid = validatePasscode(passcode);
			if (isValid) {
				if (CommonViewUtil.isNetworkAvailable(activity)) {
					String progressbarTitle = getResources().getString(StringIds.progressTitle);
					ServerPostTask postTask = new ServerPostTask(params, activity, progressbarTitle, responseListener);

					postTask.setTimestamp(timestamp);
					// The post runs asynchronously; the reply reaches onResponse through
					// responseListener.
					postTask.execute(url);
				} else {
					CommonViewUtil.showGenericAlert(activity);
				}

			} else {
				CommonViewUtil.showAlert(context, errorMessage);
			}
		} catch (Exception e) {
			// Any exception while building or sending is only logged at debug level, so no alert
			// appears and the user can submit again.
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Copies the field's text to the clipboard, tints the field light grey and toasts pinCopied.
	 * After 1000 ms the field is set transparent and then given the editTextBackground drawable,
	 * which replaces that colour.
	 */
	public void copyToClipboard(final EditText editText) {

		String pinCopiedMessage = activity.getResources().getString(StringIds.pinCopied);
		final String pin = editText.getText().toString();

		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label", pin);
		cm.setPrimaryClip(clip);
		editText.setBackgroundColor(Color.LTGRAY);// grey
		Toast toast = Toast.makeText(getApplicationContext(), pinCopiedMessage, Toast.LENGTH_SHORT);
		toast.show();
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.setBackgroundColor(Color.TRANSPARENT);
				editText.setBackground(getResources().getDrawable(DrawableRes.editTextBackground));
			}
		}, 1000);
	}

	/**
	 * Cancels the session timer before branching. An error reply clears
	 * HomeActivity.homeRequestEnabled and shows the error with an empty intent under request code
	 * 18, which onActivityResult turns into goHome.
	 */
	@Override
	public void onResponse(String responseString) {

		try {
			CommonViewUtil.cancelSessionTimer();

			if(AppUtils.hasErrorJson(responseString)){
				JSONObject responseJson = new JSONObject(responseString);
				String error = responseJson.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled=false;
				CommonViewUtil.showAlertForResult(activity, error, intent, 18);
			}else{
				JSONObject responseJson = new JSONObject(responseString);
				String forward = (String) responseJson.get("FORWARD");
				// A STATUS array whose first object has at least one key means there are messages
				// to show. The routed next intent travels with the alert under code 19 and starts
				// only after the alert returns. Otherwise the forward intent starts at once and
				// this activity finishes.
				if (responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").length() > 0
						&& responseJson.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
					String message = AppUtils.getStatusMessages(responseJson, activity);
					Intent nextIntnet = IntentRouter.intentForResponse(responseJson, context, activity, RSAPasscodeActivity.class);
					CommonViewUtil.showAlertForResult(activity, message, nextIntnet, 19);
				} else {
					CommonViewUtil.cancelSessionTimer();
					Intent nextIntnet = IntentRouter.intentForForward(responseJson, context);
					CommonViewUtil.startActivityAndFinish(activity, nextIntnet);
				}
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Codes 18 and 19 match the ones onResponse passes to showAlertForResult; any other code is
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case(18):
				try{
					AppUtils.goHome(activity);
				}catch (Exception e){
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
			case(19):
				try{
					// The alert hands the next intent back as EXTRA_INTENT in its result data.
					// Nothing starts when the extra is absent, and any exception is only logged.
					Intent nextIntnet = (Intent)data.getParcelableExtra(Intent.EXTRA_INTENT);
					if(nextIntnet!=null){
						CommonViewUtil.startActivityAndFinish(activity, nextIntnet);
					}
				}catch(Exception e){
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only shows goBackMessage; a second press within 2 s logs out before
		// finishing this activity.
		if (CommonViewUtil.showThrottledToast(activity, StringIds.goBackMessage)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonViewUtil.applyScreenOrientation(activity);

		// requestWindowFeature has to come before setContentView, which Android requires, so the
		// title bar is dropped before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activityRsaPasscode);

		String header = getResources().getString(StringIds.rsaHeader);
		String subheader = getResources().getString(StringIds.subheader);
		CommonViewUtil.updateButtonBar(activity, header, subheader, false);

		passCodeInput = (EditText) findViewById(ViewIds.rsaPasscodeInput);
		promptView = (TextView) findViewById(ViewIds.rsaPasscodePrompt);
		pinLabel = (TextView) findViewById(ViewIds.rsaSystemPinLabel);
		pinField = (EditText) findViewById(ViewIds.rsaSystemPinField);

		// The system PIN row starts hidden and is shown below only when the policy supplies a PIN.
		pinLabel.setVisibility(View.GONE);
		pinField.setVisibility(View.GONE);

		passCodeInput.setTypeface(CommonViewUtil.getAppTypeface(activity));
		promptView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rsaPasscodeLayout), activity);
		bindButtons();

		try {
			// The RESPONSE extra must hold JSON with MFA_AUTH_STATUS.RSAAuthenticator. If the
			// extra or either object is missing, the exception is logged, the PIN stays hidden and
			// the session timer is not started.
			Bundle bundle = getIntent().getExtras();
			String responseString = bundle.getString("RESPONSE");
			JSONObject responseJson = new JSONObject(responseString);
			JSONObject rsaAuthPolicy = null;
			pinRequired = false;

			// Only the presence of NEXT_PASSCODE matters, not its value; the alternate prompt is
			// looked up by resource name at run time.
			if (getIntent().hasExtra("NEXT_PASSCODE")) {
				int resourceID = getResources().getIdentifier("adssp.login.tfa.rsa_next_passcode_enter", "string", getPackageName());
				String promptMessage = getResources().getString(resourceID);
				promptView.setText(promptMessage);
			}

			// PASS_CODE_POLICY is optional here, because optJSONObject yields null, unlike the two
			// objects before it, which getJSONObject requires.
			rsaAuthPolicy = responseJson.getJSONObject("MFA_AUTH_STATUS").getJSONObject("RSAAuthenticator").optJSONObject("PASS_CODE_POLICY");

			// optString gives an empty string for a missing SYSTEM_PIN, so a missing policy and a
			// missing key both leave pinRequired false.
			systemPin = (rsaAuthPolicy != null) ? rsaAuthPolicy.optString("SYSTEM_PIN") : "";
			if (!AppUtils.isNullOrEmpty(systemPin)) {
				pinRequired = true;

				pinField.setText(systemPin);
				pinLabel.setVisibility(View.VISIBLE);
				pinLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
				pinField.setVisibility(View.VISIBLE);
				pinField.setTypeface(CommonViewUtil.getAppTypeface(activity));
				// A null key listener makes the field read-only while it still takes clicks, so
				// tapping it copies the PIN instead of editing it.
				pinField.setKeyListener(null);

				pinField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						copyToClipboard(pinField);
					}
				});
			}

			CommonViewUtil.startSessionTimer(activity, responseJson);
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Records this activity as the paused one in AppUtils on every pause.
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity " + RSAPasscodeActivity.class.getSimpleName());
		// Only when updateCurrentActivity returns true is a pending notification intent fetched,
		// and it is launched on top of this screen if present.
		if (NotificationHelper.updateCurrentActivity(activity)) {
			Intent notificationIntent = NotificationHelper.getPendingIntent(activity);
			if (notificationIntent != null) {
				activity.startActivity(notificationIntent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity " + RSAPasscodeActivity.class.getSimpleName());
	}
}
