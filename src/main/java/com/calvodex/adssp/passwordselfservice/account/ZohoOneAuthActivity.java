/*
 * Collects a six-digit one-time code, posts it to the server and routes the user by the JSON
 * reply. onCreate parses the previous step's JSON from the RESPONSE extra, starts the session
 * timer from it, then calls setupViews, which needs the response field set because the backup-code
 * button and the endpoint choice read it. The login button sends a ServerPostTask whose reply
 * comes back to onResponse through this activity's own callback. onResponse either shows an alert
 * or starts the next screen and finishes; the alerts' request codes are handled in
 * onActivityResult, where 27 forwards to a carried intent and 18 goes home.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

public class ZohoOneAuthActivity extends Activity implements FlowCodes, ResponseCallback {

	/**
	 * Aliases of this, so the anonymous listeners below can use it without a qualified this.
	 */
	Activity activity = this;
	Context context = this;
	/**
	 * JSON text of the previous step from the RESPONSE extra; stays null if onCreate could not
	 * read it.
	 */
	String response;
	Button loginButton;
	Button cancelButton;
	/**
	 * Returned by getCallback and handed to ServerPostTask, so server replies reach onResponse.
	 */
	private ResponseCallback callback = this;

	public void setupViews() {
        loginButton = findViewById(ViewIds.loginButton);
        cancelButton = findViewById(ViewIds.cancelButton);
        AppUtils.setupBackupCodeButton(response, activity);
        final Context context = this;
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText zohoOneTokenEditText = (EditText) findViewById(ViewIds.zohoOneTokenEditText);
                    String tokenValue = zohoOneTokenEditText.getText().toString();
					// Anything failing isValidSixDigitCode is not sent: an alert shows and the
					// field is cleared.
					if (LoginFlowRouter.isValidSixDigitCode(tokenValue)) {
						if (CommonViewUtil.isNetworkAvailable(activity)) {
							HashMap<String, String> parameters = new HashMap<>();
							parameters.put("ZOHO_ONE_AUTH_CODE", tokenValue);
							Time now = new Time();
							now.setToNow();
							parameters.put("time", Long.toString(now.toMillis(false)));
							parameters.put("adscsrf", AppUtils.getCsrfToken());
                            String operationValue = AppUtils.getStringPref("OPERATION");
                            // Endpoint path depends on the previous response and the OPERATION
                            // preference, such as twoFactor saved by the password screen.
                            String opCode = LoginFlowRouter.getApiEndpoint(response, operationValue);
                            Date timestamp = new Date();
                            // One Date feeds both the headers and the task's setTimestamp, so they
                            // carry the same instant.
                            AppUtils.putOneAuthHeaders(timestamp, context, parameters, opCode);
							final String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + opCode;
                            // Timer stopped before sending; onResponse stops it again when the
                            // reply arrives.
                            CommonViewUtil.cancelSessionTimer();
							ServerPostTask serverPostTask = new ServerPostTask(parameters, activity, activity.getResources().getString(StringIds.loadingMessage), getCallback(ZohoOneAuthActivity.this));
							serverPostTask.setTimestamp(timestamp);
							serverPostTask.execute(new String[]{url});
						} else {
							CommonViewUtil.showGenericAlert(activity);
						}
					} else {
						CommonViewUtil.showAlert(context, activity.getResources().getString(StringIds.invalidZohoOneCode));
						zohoOneTokenEditText.getText().clear();
					}
				} catch (Exception e) {
					// A failure here, such as a missing view, is only logged.
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel logs out and goes home only with a network; offline it shows the generic
				// alert and stays.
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
			// Cancelled before parsing, so the timer is stopped whichever branch runs, or if the
			// reply is not JSON.
			CommonViewUtil.cancelSessionTimer();
            JSONObject data = new JSONObject(strResponse);
			// Branches are tried in order: ERROR, a non-empty eSTATUS, a non-empty STATUS entry,
			// else success.
			if (AppUtils.hasErrorJson(strResponse)) {
				String errorDisplayMsg = data.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, intent, 18);
			} else if(data.has("eSTATUS") && data.getString("eSTATUS").length() > 0)  {
                String eStatusDisplayMessage = data.getString("eSTATUS");
                try {
                    // eSTATUS names a string resource; getIdentifier returns 0 for an unknown
                    // name, getString(0) then throws, and the raw name is shown instead.
                    int resId = getResources().getIdentifier(eStatusDisplayMessage, "string", getPackageName());
                    eStatusDisplayMessage = "" + getResources().getString(resId);
                } catch (Exception e) {
                    eStatusDisplayMessage = eStatusDisplayMessage + "";
                }
                // The next-step intent goes with the alert and is read back from the result under
                // request 27.
                Intent nextIntent = LoginFlowRouter.createActivityIntent(data, this, activity, ZohoOneAuthActivity.class);
                CommonViewUtil.showAlertForResult(activity, eStatusDisplayMessage, nextIntent, 27);
            } else if (data.has("STATUS") && data.getJSONArray("STATUS").length() > 0 && data.getJSONArray("STATUS").getJSONObject(0).length() > 0)
			{
                String errorDisplayMsg = AppUtils.getStatusMessages(data,activity);
                CommonViewUtil.showAlertForResult(activity, errorDisplayMsg, null, 18);
			} else {
				CommonViewUtil.cancelSessionTimer();
                // No error markers: the next screen is chosen from the reply and the OPERATION
                // preference, and this one finishes.
                Intent nextIntent = LoginFlowRouter.createNextIntent(data,AppUtils.getStringPref("OPERATION"), this);
				CommonViewUtil.startActivityAndFinish(activity, nextIntent);
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Static accessor the login listener uses to pass the callback field to ServerPostTask.
	 */
	static ResponseCallback getCallback(ZohoOneAuthActivity activity) {
		return activity.callback;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the showAlertForResult calls in onResponse; resultCode is ignored
		// and other codes do nothing.
		switch (requestCode) {
			case 27:
				try {
					// A null data intent throws here; the exception is only logged and the screen
					// stays.
					final Intent resultIntent = data.getParcelableExtra(android.content.Intent.EXTRA_INTENT);

					if (resultIntent != null) {
						CommonViewUtil.startActivityAndFinish(activity, resultIntent);
						break;
					}
				} catch (Exception e) {
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
			case 18:
				try {
					AppUtils.goHome(activity);
				} catch (Exception e) {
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
		// Must precede setContentView; the platform rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.activityZohoOneAuth);
		String title = activity.getResources().getString(StringIds.zohoOneAuthTitle);
		String logo = activity.getResources().getString(StringIds.headerLogo);
		CommonViewUtil.updateButtonBar(activity, title, logo, false);
		EditText zohoOneTokenEditText = (EditText) findViewById(ViewIds.zohoOneTokenEditText);
		TextView zohoOneTokenTextView = (TextView) findViewById(ViewIds.zohoOneTokenTextView);
		zohoOneTokenEditText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		zohoOneTokenTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.zohoOneAuthLayout), activity);
		try {
			// Missing extras or RESPONSE throw here: response stays null, no timer starts,
			// setupViews still runs.
			response = getIntent().getExtras().getString("RESPONSE");
            JSONObject data = new JSONObject(response);
			CommonViewUtil.startSessionTimer(activity, data);
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		setupViews();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity ZohoOneAuthActivity");
		// When updateCurrentActivity returns true, a pending notification intent, if any, is
		// started over this screen.
		if (NotificationHelper.updateCurrentActivity(activity)) {
			Intent i = NotificationHelper.getPendingIntent(activity);
			if (i != null) {
				startActivity(i);
			}
		}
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
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity ZohoOneAuthActivity");
	}
}
