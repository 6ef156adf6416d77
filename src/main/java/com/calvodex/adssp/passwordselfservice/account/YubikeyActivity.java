/*
 * Collects a YubiKey one-time code, either typed or read over NFC by YubikeyReader, and posts it
 * to the endpoint LoginFlowRouter derives from the previous step's reply. onCreate keeps that
 * reply from the RESPONSE extra, starts the session timer from it and then wires the buttons in
 * setupViews. The timer is cancelled before each post and again when a reply arrives. onResponse
 * either shows an alert whose request code onActivityResult acts on or moves to the next flow
 * step. The flow operation comes from the OPERATION preference written by VerifyUserActivity.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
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
import com.calvodex.adssp.passwordselfservice.common.YubikeyReader;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class YubikeyActivity extends Activity implements FlowCodes, ResponseCallback
{
	public EditText codeInput;
	/**
	 * Raw JSON reply of the previous step; it drives the backup-code button setup and the API
	 * endpoint.
	 */
	String response;
	Button submitButton, backButton;
	Activity activity = this;
	Context context = this;
	private ResponseCallback listener = this;

	private NfcAdapter nfcAdapter;
	private NfcManager nfcManager;

	/**
	 * Must run after codeInput and response are set in onCreate, since the submit listener reads
	 * both.
	 */
	public void setupViews(){
		AppUtils.setupBackupCodeButton(response, activity);
		submitButton = (Button) findViewById(ViewIds.submitButton);
		backButton = (Button)findViewById(ViewIds.backButton);

		final YubikeyActivity self = this;
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try
				{
					String code = codeInput.getText().toString().trim();
					HashMap<String, String> requiredAttrs = new HashMap<String, String>();
					requiredAttrs.put("YK_AUTH_CODE", code);
					String csrfToken = AppUtils.getCsrfToken();
					requiredAttrs.put("adscsrf", csrfToken);
					String operation  = AppUtils.getStringPref("OPERATION");
					// The endpoint comes from the previous reply and the stored operation; the
					// same string signs the auth headers and completes the URL.
					String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, operation);
					String selfservicePostUrl = "";
					// One timestamp serves both the headers and the task, so the two agree.
					Date timeNow = new Date();

					AppUtils.putOneAuthHeaders(timeNow, self, requiredAttrs, apiEndpoint);


					JSONObject serverDetails = ServerSettings.getServerSettingsJson();
					selfservicePostUrl += AppUtils.getServerUrl(serverDetails);
					selfservicePostUrl += apiEndpoint;
					// The format is checked before any network use; an invalid code is rejected
					// locally and the field is cleared.
					if (LoginFlowRouter.isValidLetterKey(code))
					{
						if (!CommonViewUtil.isNetworkAvailable(activity)) {
							CommonViewUtil.showGenericAlert(activity);
						} else {
							// Stops the session timer while the request is in flight; onResponse
							// cancels it again when the reply arrives.
							CommonViewUtil.cancelSessionTimer();
							ServerPostTask postWebserviceCall = new ServerPostTask(requiredAttrs, activity, getResources().getString(StringIds.verifyingCodeMessage), listener);
							postWebserviceCall.setTimestamp(timeNow);
							postWebserviceCall.execute(selfservicePostUrl);
						}
					}
					else
					{
						CommonViewUtil.showAlert(self, activity.getResources().getString(StringIds.invalidCodeMessage));
						codeInput.getText().clear();
					}
				}catch(Exception e){
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if(CommonViewUtil.isNetworkAvailable(activity))
					AppUtils.logoutAndGoHome(activity, true);
				else
					CommonViewUtil.showGenericAlert(activity);
			}
		});
	}

	/**
	 * Routes the reply. A transport error or a non-empty STATUS array ends with code 18, which
	 * goes home. A non-empty eSTATUS shows its message with code 7, and onActivityResult then
	 * starts the createActivityIntent intent. Any other reply advances with createNextIntent.
	 */
	@Override
	public void onResponse(String responseJsonString)
	{
		try
		{
		CommonViewUtil.cancelSessionTimer();
		if (AppUtils.hasErrorJson(responseJsonString))
		{
			JSONObject error = new JSONObject(responseJsonString);
			String alert = error.getString("ERROR");
			Intent intent = new Intent();
			HomeActivity.homeRequestEnabled = false;
			CommonViewUtil.showAlertForResult(activity, alert, intent, 18);
		}else{

			JSONObject response = new JSONObject(responseJsonString);
			Intent intent;
			if(response.has("eSTATUS") && response.getString("eSTATUS").length() > 0)
			{
				String message = response.getString("eSTATUS");

				try {
					// getIdentifier returns 0 for an unknown name, which makes getString throw, so
					// the raw eSTATUS code is shown instead.
					int id = getResources().getIdentifier(message, "string", getPackageName());
					message = "" + getResources().getString(id);
				} catch (Exception e) {
					message = "" + message;
				}
				intent = LoginFlowRouter.createActivityIntent(response, this, activity, YubikeyActivity.class);
				CommonViewUtil.showAlertForResult(activity, message, intent, 7);
			}
			else if (response.has("STATUS") && response.getJSONArray("STATUS").length() > 0
					&& response.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
				String message = AppUtils.getStatusMessages(response, activity);
				CommonViewUtil.showAlertForResult(activity, message, null, 18);
			}
			else{
				CommonViewUtil.cancelSessionTimer();
				String operation  = AppUtils.getStringPref("OPERATION");

				intent = LoginFlowRouter.createNextIntent(response, operation, this);
				CommonViewUtil.startActivityAndFinish(activity, intent);
			}
		}
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Code 7 starts the intent returned under Intent.EXTRA_INTENT. Code 24 is the NFC scan, whose
	 * value fills the field only on RESULT_OK, with the cursor placed at its end. Code 18 goes
	 * home.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			switch(requestCode)
			{
				case 7 :  Intent in = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
					if(in != null)
						CommonViewUtil.startActivityAndFinish(activity, in);
					break;
				case 24 : String yubikeyScannedValue = null;
					if (resultCode == Activity.RESULT_OK)
					{
						yubikeyScannedValue = data.getStringExtra("YubikeyScannedValue");
						codeInput.setText(yubikeyScannedValue);
						codeInput.setSelection(codeInput.getText().length());
					}
					break;
				case 18 : AppUtils.goHome(activity);break;
			}
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed()
	{
		// Logs out and leaves only when showThrottledToast returns true; otherwise the press ends
		// with the toast.
		if(CommonViewUtil.showThrottledToast(activity, StringIds.backPressMessage)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.activityYubikey);

		String navTitle = getResources().getString(StringIds.yubikeyTitle);
		String navSubTitle = getResources().getString(StringIds.navSubTitle);

		CommonViewUtil.updateButtonBar(activity, navTitle, navSubTitle, false);

		EditText codeView = (EditText)findViewById(ViewIds.yubikeyCodeField);
		TextView codeNameView = (TextView)findViewById(ViewIds.yubikeyCodeLabel);
		codeView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		codeNameView.setTypeface(CommonViewUtil.getAppTypeface(activity));

		View parentView = findViewById(ViewIds.yubikeyContainer);
		CommonViewUtil.attachHideKeyboardListener(parentView, activity);

		codeInput = (EditText) findViewById(ViewIds.yubikeyCodeField);

		nfcManager = (NfcManager) this.context.getSystemService(Context.NFC_SERVICE);
		// getDefaultAdapter returns null on devices without NFC, which the visibility check below
		// relies on.
		nfcAdapter = nfcManager.getDefaultAdapter();
		Button yubikeyButton = (Button) findViewById(ViewIds.yubikeyScanButton);

		// Scanning needs NFC; hide the button on devices without it
		if (nfcAdapter == null){
			yubikeyButton.setVisibility(View.INVISIBLE);
		}

		yubikeyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, YubikeyReader.class);
				// Request code 24 brings the scanned value back through onActivityResult.
				startActivityForResult(intent, 24);
			}});

		try{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
			// Without a RESPONSE extra this throws and is logged; response stays null and
			// setupViews still runs.
			response = extras.getString("RESPONSE");
			JSONObject responseJson = new JSONObject(response);
			CommonViewUtil.startSessionTimer(activity, responseJson);
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.yubikeyMenu, menu);
		return true;
	}
	@Override
	public void onPause()
	{
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity YubikeyActivity");
		// A pending notification intent is launched over this screen only when a valid device is
		// registered.
		boolean isValidDeviceRegistered = NotificationHelper.updateCurrentActivity(activity);
		if (isValidDeviceRegistered)
		{
			Intent registerIntent = NotificationHelper.getPendingIntent(activity);

			if (registerIntent != null)
			{
				startActivity(registerIntent);
			}
		}
	}
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity YubikeyActivity");
	}
}
