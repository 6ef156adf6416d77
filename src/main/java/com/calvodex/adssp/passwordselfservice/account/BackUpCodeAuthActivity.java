/*
 * Screen that takes a backup verification code, posts it to an endpoint chosen from the launching
 * intent's RESPONSE JSON, and routes to the next screen based on the reply. onCreate fills the
 * shared fields response, responseText and activityName from the intent extras; the click
 * handlers, proceedToNext and onResponse read them later. onResponse shows alerts with request
 * code 25 or 18, and onActivityResult acts on that code once the alert closes. The session timer
 * starts in onCreate, stops before each request and when leaving, and restarts only for an eSTATUS
 * reply.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

public class BackUpCodeAuthActivity extends Activity implements FlowCodes, ResponseCallback {
	/**
	 * Parsed from the RESPONSE extra in onCreate; it stays null if parsing fails, and then submit
	 * and proceedToNext throw and only log.
	 */
	JSONObject response;
	Button submitButton, cancelButton;
	TextView backLink;
	/**
	 * activityName holds the ACTIVITY extra, a simple class name inside the passwordselfservice
	 * package; when present, skip and back go straight to that class instead of asking the router.
	 */
	String responseText, activityName;
	Activity activity = this;
	Context context = this;
	
	/**
	 * Handed to ServerPostTask so the server reply is delivered to onResponse.
	 */
	private ResponseCallback listener = this;

	/**
	 * Shared by the cancel button, the back link and the back key to leave this step without
	 * submitting a code; with no network only the generic alert is shown.
	 */
	private void proceedToNext(Activity activity) {
		try {
			if (CommonViewUtil.isNetworkAvailable(activity)) {
				CommonViewUtil.cancelSessionTimer();

				Intent nextIntent = null;
				if (!AppUtils.isNullOrEmpty(activityName)) {
					// For example, activityName "HomeActivity" resolves to
					// com.calvodex.adssp.passwordselfservice.HomeActivity; a name that does not
					// resolve throws ClassNotFoundException, which is logged and leaves the screen
					// in place.
					nextIntent = new Intent(context, Class.forName("com.calvodex.adssp.passwordselfservice." + activityName));
					nextIntent.putExtra("RESPONSE", response.toString());
				}
				else {
					// Without an ACTIVITY extra, the router picks the next screen from the
					// original response and the stored OPERATION.
					nextIntent = LoginFlowRouter.createNextIntent(response, AppUtils.getStringPref("OPERATION"), context);
				}

				CommonViewUtil.startActivityAndFinish(activity, nextIntent);
			}
			else {
				CommonViewUtil.showGenericAlert(activity);
			}
		} catch (Exception e) {
		    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}
	}

	public void setupButtons() {
		// The anonymous listeners below capture this local, typed as the concrete activity.
		BackUpCodeAuthActivity activity = this;
		submitButton = (Button)findViewById(R.id.submitButtonId);
		cancelButton = (Button)findViewById(R.id.cancelButtonId);
		backLink = (TextView)findViewById(R.id.backLinkId);

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText inputEdittext = (EditText)findViewById(R.id.codeInputId);
					String code = inputEdittext.getText().toString();
					// A blank code is rejected locally, the field is cleared, and no request is
					// sent.
					if (LoginFlowRouter.isNotBlank(code)) {
						if (CommonViewUtil.isNetworkAvailable(activity)) {
							HashMap<String,String> postParams = new HashMap<String, String>();
							postParams.put("BACKUP_VERIFICATION_CODE", code);
							postParams.put("adscsrf", AppUtils.getCsrfToken());
							
							// REQUEST_ID is forwarded only when the response has a MOBILE_ONE_AUTH
							// object that carries it.
							if (response.has("MOBILE_ONE_AUTH") && (response.getJSONObject("MOBILE_ONE_AUTH")).has("REQUEST_ID")){
								postParams.put("REQUEST_ID", (response.getJSONObject("MOBILE_ONE_AUTH")).getString("REQUEST_ID"));
							}
							
							Date timeStamp = new Date();
							String endPoint = LoginFlowRouter.getApiEndpoint(responseText, AppUtils.getStringPref("OPERATION"));
							// The same Date goes into the auth headers here and into the task at
							// setTimestamp.
							AppUtils.putOneAuthHeaders(timeStamp, context, postParams, endPoint);
							
							String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + endPoint;
							// The timer is stopped while the request runs. Only the eSTATUS branch
							// of onResponse restarts it.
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
						CommonViewUtil.showAlert(context, activity.getResources().getString(R.string.invalidBackupCodeMessage));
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
				proceedToNext(activity);
			}
		});
		
		backLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedToNext(activity);
			}
		});
	}

	@Override
	public void onResponse(String result) {
		try {
			// Replies are checked in a fixed order: ERROR, then a non-empty eSTATUS, then a
			// non-empty first STATUS entry, and anything else counts as success.
			CommonViewUtil.cancelSessionTimer();
			JSONObject json = new JSONObject(result);
			if (AppUtils.hasErrorJson(result)) {
				String errorMessage = json.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				// Request code 18 makes onActivityResult send the user home after the alert.
				CommonViewUtil.showAlertForResult(activity, errorMessage, intent, 18);
			}
			else if (json.has("eSTATUS") && json.optString("eSTATUS").length() > 0) {
				EditText inputEdittext = (EditText)findViewById(R.id.codeInputId);
				inputEdittext.getText().clear();
				String message = json.getString("eSTATUS");
				try {
					// eSTATUS is looked up as a string resource name; if none exists,
					// getIdentifier returns 0 and getString throws, so the raw eSTATUS text is
					// shown instead.
					int messageId = this.getResources().getIdentifier(message, "string", this.getPackageName());
					message = this.getResources().getString(messageId) + "";
				} catch (Exception e) {
					message = message + "";
				}

				// A follow-on intent is built only when the reply has LOAD; otherwise it is null
				// and the user stays on this screen with a cleared input.
				Intent nextIntent = json.has("LOAD") ? LoginFlowRouter.createActivityIntent(json, this, activity, BackUpCodeAuthActivity.class) : null;

				// The timer restarts with the reply JSON because the user may retry on this
				// screen.
				CommonViewUtil.startSessionTimer(activity, json);
				CommonViewUtil.showAlertForResult(activity, message, nextIntent, 25);
			}
			else if (json.has("STATUS") && json.getJSONArray("STATUS").length() > 0 && json.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
				String message = AppUtils.getStatusMessages(json, activity);
				CommonViewUtil.showAlertForResult(activity, message, null, 18);
			}
			else {
				CommonViewUtil.cancelSessionTimer();
				// On success the router builds the next intent from the reply rather than from the
				// original response.
				Intent nextIntent = LoginFlowRouter.createNextIntent(json, AppUtils.getStringPref("OPERATION"), this);
				CommonViewUtil.startActivityAndFinish(activity, nextIntent);
			}
		} catch (Exception e) {
		    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These request codes must match the ones passed to showAlertForResult in onResponse.
		switch (requestCode) {
			case 25 : {
				try {
					// Expects the alert to return the intent under EXTRA_INTENT; a null data
					// throws, which is caught and logged.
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
		// The back key does not simply close the activity; it routes onward the same way as
		// cancel.
		proceedToNext(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(R.layout.backup_layout);

		String title = getResources().getString(R.string.backupCodeTitle);
		String negativeText = getResources().getString(R.string.negativeButtonText);
		CommonViewUtil.updateButtonBar(activity, title, negativeText, true);

		EditText inputEdittext = (EditText)findViewById(R.id.codeInputId);
		TextView label = (TextView)findViewById(R.id.codeLabelId);
		inputEdittext.setTypeface(CommonViewUtil.getAppTypeface(activity));
		label.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(this.findViewById(R.id.rootViewId), activity);
		// Listeners are wired before the extras are parsed; this works because they read the
		// fields only on click.
		setupButtons();

		try {
			Bundle bundle = this.getIntent().getExtras();
			responseText = bundle.getString("RESPONSE");
			activityName = bundle.getString("ACTIVITY");
			// If the extras or JSON are missing, the exception is logged and the session timer is
			// never started.
			response = new JSONObject(responseText);

			CommonViewUtil.startSessionTimer(activity, response);
		} catch (Exception e) {
		    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}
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
		Log.d("ADSSPApplication", "Application started Activity BackUpCodeAuthActivity");
		// When NotificationHelper reports a pending item for this activity, its intent is launched
		// on top.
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
		Log.d("ADSSPApplication", "Application stopped Activity BackUpCodeAuthActivity");
	}
}
