/*
 * Screen that takes a custom TOTP or hardware-token code of a length set by the server, posts it
 * to an endpoint chosen from the launching intent's RESPONSE JSON, and routes by the reply.
 * onCreate parses that JSON, adapts the labels for hardware tokens and authenticator names, caps
 * the input length, starts the session timer, and then passes the parsed object to
 * setupButtonListeners for validating submits. onResponse shows alerts with request code 26 or 18,
 * which onActivityResult handles once the alert closes. Cancel and the back key log out and go
 * home instead of moving back a step.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

public class CustomTOTPCodeActivity extends Activity implements ResponseCallback, FlowCodes {
	Button submitButton, cancelButton;
	String responseText;
	Activity activity = this;
	Context context = this;
	
	private ResponseCallback listener = this;

	/**
	 * response is captured by the submit listener; if onCreate failed to parse it, it is null and
	 * each submit throws and only logs.
	 */
	public void setupButtonListeners(final JSONObject response) {
		// The backup-code button is configured from the raw response text, not the parsed object.
		AppUtils.setupBackupCodeButton(responseText, this.activity);

		submitButton = (Button)findViewById(R.id.submitButtonId);
		cancelButton = (Button)findViewById(R.id.cancelButtonId);

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText inputEdittext = (EditText)findViewById(R.id.totpCodeInputId);
					String code = inputEdittext.getText().toString();
					// The code must match DIGITS_LENGTH, and optInt gives 0 when that key is
					// absent. For example, with DIGITS_LENGTH 6, "12345" is rejected and the field
					// is cleared.
					if (LoginFlowRouter.isDigitsOfLength(code, response.optInt("DIGITS_LENGTH"))) {
						if (CommonViewUtil.isNetworkAvailable(activity)) {
							HashMap<String,String> postParams = new HashMap<String, String>();
							postParams.put("CUSTOM_TOTP_AUTH_CODE", code);
							Time time = new Time();
							time.setToNow();
							// Sends the device's current time in epoch milliseconds.
							postParams.put("time", Long.toString(time.toMillis(false)));
							postParams.put("adscsrf", AppUtils.getCsrfToken());
							
							String endPoint = LoginFlowRouter.getApiEndpoint(responseText, AppUtils.getStringPref("OPERATION"));
							
							// The same Date goes into the auth headers and into the task at
							// setTimestamp.
							Date timeStamp = new Date();
							
							AppUtils.putOneAuthHeaders(timeStamp, context, postParams, endPoint);
							
							String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + endPoint;
							// No branch of onResponse in this class restarts the timer after this
							// cancel.
							CommonViewUtil.cancelSessionTimer();
							ServerPostTask serverPostTask = new ServerPostTask(postParams, activity, activity.getResources().getString(R.string.progressMessage), listener);
							serverPostTask.setTimestamp(timeStamp);
							serverPostTask.execute(serverUrl);
						}
						else {
							CommonViewUtil.showGenericAlert(activity);
						}
					}
					else {
						// {0} in the message is replaced by CUSTOM_TOTP_AUTH_DISPLAY_NAME, or by
						// "" when that key is missing.
						CommonViewUtil.showAlert(context, activity.getResources().getString(R.string.invalidTotpCodeMessage).replace("{0}", response.optString("CUSTOM_TOTP_AUTH_DISPLAY_NAME")));
						inputEdittext.getText().clear();
					}
				} catch (Exception e) {
				    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommonViewUtil.isNetworkAvailable(activity)) {
					// Cancel needs network because it logs out before going home.
					AppUtils.logoutAndGoHome(activity, true);
				}
				else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}

	@Override
	public void onResponse(String result) {
		try {
			// Replies are checked in order: ERROR, then a non-empty eSTATUS, then a non-empty
			// first STATUS entry, and anything else counts as success.
			CommonViewUtil.cancelSessionTimer();
			JSONObject json = new JSONObject(result);

			if (AppUtils.hasErrorJson(result)) {

				String errorMessage = json.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, errorMessage, intent, 18);

			}
			else if (json.has("eSTATUS") && json.getString("eSTATUS").length() > 0) {
				String message = json.getString("eSTATUS");
				try {
					// eSTATUS is treated as a string resource name; when none exists, getString(0)
					// throws and the raw text is kept.
					int messageId = this.getResources().getIdentifier(message, "string", this.getPackageName());
					message = this.getResources().getString(messageId) + "";
				} catch (Exception e) {
					message = message + "";
				}
				// Unlike the backup-code screen, the intent is built whether or not LOAD is
				// present, and the input is not cleared.
				Intent nextIntent = LoginFlowRouter.createActivityIntent(json, this, activity, CustomTOTPCodeActivity.class);
				// Request code 26 must match the case in onActivityResult that launches the
				// returned intent.
				CommonViewUtil.showAlertForResult(activity, message, nextIntent, 26);
			}
			else if (json.has("STATUS") && json.getJSONArray("STATUS").length() > 0	&& json.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
				String message = AppUtils.getStatusMessages(json, activity);
				CommonViewUtil.showAlertForResult(activity, message, null, 18);
			}
			else {
				CommonViewUtil.cancelSessionTimer();
				Intent nextIntent = LoginFlowRouter.createNextIntent(json, AppUtils.getStringPref("OPERATION"), this);
				CommonViewUtil.startActivityAndFinish(activity, nextIntent);
			}
		} catch (Exception e) {
		    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 26 : {
				try {
					// A null data or a missing EXTRA_INTENT leaves the user on this screen.
					Intent nextIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
					if (nextIntent != null) {
						CommonViewUtil.startActivityAndFinish(activity, nextIntent);
					}
				} catch (Exception e) {
				    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
				}
			}
			break;

			case 18 : {
				try {
					AppUtils.goHome(activity);
				} catch (Exception e) {
				    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
				}
			}
			break;
		}
	}

	@Override
	 public void onBackPressed() {
		// Logout happens only when showThrottledToast returns true; otherwise the toast alone is
		// shown and the activity stays.
		if(CommonViewUtil.showThrottledToast(activity, R.string.backPressMessage)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(R.layout.custom_totp_layout);

		String title = getResources().getString(R.string.customTotpTitle);	
		String negativeText = getResources().getString(R.string.negativeButtonText);
		CommonViewUtil.updateButtonBar(activity, title, negativeText, false);

		EditText inputEdittext = (EditText)findViewById(R.id.totpCodeInputId);
		TextView label1 = (TextView)findViewById(R.id.label1Id);
		TextView label2 = (TextView)findViewById(R.id.label2Id);
		RelativeLayout hardwarelabel = (RelativeLayout)findViewById(R.id.hardwareRowId);
		RelativeLayout rowBackground = (RelativeLayout)findViewById(R.id.rowBackgroundId);
		
		// Stays null if the extras or JSON are missing, and is still passed to
		// setupButtonListeners.
		JSONObject response = null;
		inputEdittext.setTypeface(CommonViewUtil.getAppTypeface(activity));
		label1.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(this.findViewById(R.id.totpRootViewId), activity);
		try {
			Bundle bundle = this.getIntent().getExtras();
			responseText = bundle.getString("RESPONSE");
			response = new JSONObject(responseText);
			
			// For a hardware token the label and serial-number text are filled in; otherwise the
			// hardware row is hidden.
			if (response.optBoolean("IS_HARDWARE_TOKEN")) {
				label1.setText(getResources().getString(R.string.hardwareTokenLabel));
				// A resource id of 0 clears the row's background.
				rowBackground.setBackgroundResource(0);
				label2.setText(activity.getResources().getString(R.string.hardwareTokenSerialMessage).replace("{0}", response.optString("HARDWARE_TOKEN_SERIAL_NUMBER")));
			}
			else {
				hardwarelabel.setVisibility(View.GONE);
			}
			
			// Runs after the hardware label is set, so a {0} in either label text is replaced by
			// AUTHENTICATOR_NAME, which also becomes the title.
			if (response.has("AUTHENTICATOR_NAME")) {  
			    CommonViewUtil.updateButtonBar(activity, response.getString("AUTHENTICATOR_NAME"), negativeText, false);
			    label1.setText(label1.getText().toString().replace("{0}", response.getString("AUTHENTICATOR_NAME")));
			}


			// A missing DIGITS_LENGTH gives 0, and the filter below then blocks all typing.
			int length = response.optInt("DIGITS_LENGTH");

			// Limit the input to the expected number of digits.
			inputEdittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
			CommonViewUtil.startSessionTimer(activity, response);
		} catch (Exception e) {
		    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

		// Called outside the try so the buttons are wired even when parsing fails.
		setupButtonListeners(response);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.optionsMenu, menu);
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
		Log.d("ADSSPApplication", "Application started Activity CustomTOTPCodeActivity");
		if(NotificationHelper.updateCurrentActivity(activity)){
			Intent intent = NotificationHelper.getPendingIntent(activity);
			if(intent!=null){
				startActivity(intent);
			}
		}

	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity CustomTOTPCodeActivity");
	}
}
