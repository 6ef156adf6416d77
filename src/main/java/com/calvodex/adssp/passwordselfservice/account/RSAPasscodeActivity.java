/*
 * Shows the RSA passcode step of a login flow and posts the entered passcode to the server.
 * onCreate parses the JSON passed in the RESPONSE extra. It shows the system PIN and copy controls
 * when the policy carries one, and offers a backup-code route when that is configured. Submitting
 * builds a form map with auth headers and runs a ServerPostTask, whose result comes back through
 * onResponse; that method either moves to the next step or shows an alert whose request code
 * decides, in onActivityResult, whether to go home or start a follow-up intent. responseJson, read
 * once in onCreate, is reused for the endpoint and for the backup-code screen.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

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

public class RSAPasscodeActivity extends Activity implements FlowCodes,ResponseCallback{
	RelativeLayout backupCodeLayout;
	RelativeLayout backupCodeSection;
	TextView hintText;
	TextView headingText;
	EditText passCodeInput;
	TextView messageText;
	TextView systemPinText;
	TextView systemPinLabel;
	TextView policyLabelText;
	ImageView copyIcon;
	RelativeLayout systemPinLayout;
	/**
	 * These self-references are used inside the anonymous listeners, where this would name the
	 * listener; taskListener is the callback that receives the ServerPostTask result.
	 */
	Context context = this;
	Activity activity = this;
	ResponseCallback taskListener = this;
	Button submitButton;
	Button cancelButton;


	/**
	 * Set from PASS_CODE_POLICY.SYSTEM_PIN in onCreate; hasSystemPin becomes true only when that
	 * value is non-empty.
	 */
	String systemPin = null;
	boolean hasSystemPin = false;
	/**
	 * Written by validatePassCode just before it returns false and read by submitPassCode for the
	 * alert, so it holds the message of the latest failed check.
	 */
	String validationError = null ;
	
	/**
	 * Raw JSON from the RESPONSE extra, reused to pick the API endpoint and forwarded unchanged to
	 * the backup-code screen.
	 */
	String responseJson;
	/**
	 * Must run after onCreate has looked up passCodeInput, since the editor listener is attached
	 * to that field here.
	 */
	private void initListeners(){
		submitButton = (Button)findViewById(ViewIds.submitButton);
		cancelButton = (Button)findViewById(ViewIds.cancelButton);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				submitPassCode();
			}
		});

		passCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search or done action, or a hardware Enter key-down, counts as a
				// submit; returning true marks the event handled, and anything else is left to
				// default handling.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction()==event.ACTION_DOWN && (event.getKeyCode()==event.KEYCODE_ENTER))){
					submitPassCode();
					return true;
				}
				return false;
			}
           
        });
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling logs out only when the network is up; offline it shows the generic
				// alert and stays on this screen.
				if(CommonViewUtil.isNetworkAvailable(activity)){
					AppUtils.logoutAndGoHome(activity, true);
				}
				else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}
	
	/**
	 * Rejects only an empty string; no length or character rules are checked here. For example ""
	 * sets the empty-field message and returns false, while any other text returns true.
	 */
	private boolean validatePassCode(String passcode){
		boolean returnValue = true;
		
		if(passcode.isEmpty()){
			validationError = getResources().getString(ResourceIds.emptyFieldMessage);
			return false; 
		}
		return returnValue;
	}
	
	private void submitPassCode(){
		Date d_send_request;
		try{
			String passCode = passCodeInput.getText().toString();
			HashMap<String,String> passcodeMap=new HashMap<String,String>();
			passcodeMap.put("passCode", passCode);
			passcodeMap.put("adscsrf", AppUtils.getCsrfToken());
			// The endpoint path comes from the stored response and the OPERATION preference, and
			// is then appended to the configured server base URL below.
			String finalUrl = LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));

			// The same Date is passed to putOneAuthHeaders and to the task's setTimestamp, so the
			// headers and the task share one request time.
			d_send_request = new Date();
			AppUtils.putOneAuthHeaders(d_send_request, context, passcodeMap, finalUrl);


			JSONObject ep = ServerSettings.getServerSettingsJson();
			String completeURL1=AppUtils.getServerUrl(ep)+finalUrl;
			// Validation runs after the map and headers are built, so an empty passcode still
			// prepares a request but never sends it; network availability is checked only for
			// valid input.
			if(validatePassCode(passCode)){
				if(CommonViewUtil.isNetworkAvailable(activity)){
					ServerPostTask mspt=new ServerPostTask(passcodeMap,activity,getResources().getString(ResourceIds.progressMessage),taskListener);
					mspt.setTimestamp(d_send_request);
					mspt.execute(new String[] { completeURL1 });
				}
				else{
					CommonViewUtil.showGenericAlert(activity);
				}
			}
			else {
				CommonViewUtil.showAlert(context, validationError);
			}
		}catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}
	}

	/**
	 * Copies the text currently shown in systemPinText, not the systemPin field, to the clipboard
	 * as plain text and confirms with a short toast.
	 */
	public void copySystemPin() {
		String copiedMsg = activity.getResources().getString(ResourceIds.copiedMessage);
		String text = systemPinText.getText().toString();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label", text);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(getApplicationContext(), copiedMsg, Toast.LENGTH_SHORT).show();

	}
	
	@Override
	public void onResponse(String responseString) {
		try{
			if (AppUtils.hasErrorJson(responseString)) {
				CommonViewUtil.dismissProgressDialog();
				JSONObject jobj=new JSONObject(responseString);
				responseString=jobj.getString("ERROR");
				Intent i = new Intent();
				// Request code 18 routes the alert's return to AppUtils.goHome in
				// onActivityResult.
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, responseString, i, 18);
			} else {
				JSONObject jobject1 = new JSONObject(responseString);
				if (jobject1.has("eSTATUS") && jobject1.getString("eSTATUS").length() > 0) {
					CommonViewUtil.dismissProgressDialog();
					String errorMessage = jobject1.getString("eSTATUS");
					try {
						// eSTATUS is treated as a string resource name. getIdentifier returns 0
						// for an unknown name and getString(0) then throws, so the catch keeps the
						// raw eSTATUS text as the message.
						int resourceReferenceOfTheErrorMsg = getResources().getIdentifier(errorMessage, "string", getPackageName());
						String translatedErrorMessage = Integer.toString(resourceReferenceOfTheErrorMsg);
						translatedErrorMessage = getResources().getString(Integer.parseInt(translatedErrorMessage));
						errorMessage = translatedErrorMessage;
					} catch (Exception e) {
						errorMessage = errorMessage + "";
					}
					
					// Request code 19 sends the alert's return to onActivityResult, which starts
					// any intent found under EXTRA_INTENT in the result.
					Intent intent = LoginFlowRouter.createActivityIntent(jobject1, context, activity, RSAPasscodeActivity.class);
					
					CommonViewUtil.showAlertForResult(activity, errorMessage, intent, 19);
					
				} else if (jobject1.has("STATUS") && jobject1.getJSONArray("STATUS").length() > 0 && jobject1.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
					CommonViewUtil.dismissProgressDialog();
					// All status messages are gathered into one string and shown with code 18, so
					// closing the alert leads home.
					responseString = AppUtils.getStatusMessages(jobject1, activity);
					CommonViewUtil.showAlertForResult(activity,responseString,null,18);
					
				} else {// neither STATUS nor eSTATUS: move on to the next step
					CommonViewUtil.dismissProgressDialog();
					String operation = AppUtils.getStringPref("OPERATION");
					// The next screen is chosen from the response and the stored OPERATION, and
					// this activity is finished as it starts.
					Intent i = LoginFlowRouter.createNextIntent(jobject1,operation,context);
					CommonViewUtil.startActivityAndFinish(activity, i);
				}
			}
		}
		catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode , int resultCode, Intent resultIntent){

		// Codes 18 and 19 match the request codes that onResponse passes to showAlertForResult;
		// other codes are ignored.
		switch(requestCode){
		case 18 : { // returned from the error screen
			try {
				AppUtils.goHome(activity);
			} 
			catch (Exception e) {
				Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			}
			break;
		}
		case 19 : { // returned from the error screen with an intent to continue
			try
			{
				// A null resultIntent makes this call throw, which the catch only logs; a missing
				// EXTRA_INTENT is skipped by the null check, so nothing starts.
				Intent responseIntent = resultIntent.getParcelableExtra(Intent.EXTRA_INTENT);
				if(responseIntent != null)
				{
					CommonViewUtil.startActivityAndFinish(activity, responseIntent);
				}
			}
			catch(Exception e)
			{
				Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			}
			break;
		}
		}
	}
	@Override
    public void onBackPressed() {
		// Back exits only after confirmation. logoutAndGoHome runs before super finishes the activity.
		if(CommonViewUtil.showThrottledToast(activity, ResourceIds.cancelConfirmMessage)){
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, which requestWindowFeature
		// requires.
		CommonViewUtil.applyScreenOrientation(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.rsaPasscodeLayout);
		String title = getResources().getString(ResourceIds.rsaTitle);
		String showUserNameOnToolbar = getResources().getString(ResourceIds.showUserNameOnToolbar);
		CommonViewUtil.updateButtonBar(activity, title, showUserNameOnToolbar, false);

		passCodeInput = (EditText)findViewById(ViewIds.passCodeInput);
		messageText = (TextView) findViewById(ViewIds.passCodeMessage);
		systemPinLayout = (RelativeLayout) findViewById(ViewIds.copyPinLayout);
		policyLabelText = (TextView) findViewById(ViewIds.systemPinPolicyText);
		systemPinLabel = (TextView) findViewById(ViewIds.systemPinLabel);
		systemPinText = (TextView) findViewById(ViewIds.systemPinValue);
		copyIcon = (ImageView) findViewById(ViewIds.copyPinIcon);

		backupCodeSection = (RelativeLayout) findViewById(ViewIds.backupCodeSection);
		headingText = (TextView) findViewById(ViewIds.headingText);
		hintText = (TextView) findViewById(ViewIds.hintText);
		backupCodeLayout = (RelativeLayout) findViewById(ViewIds.backupCodeLayout);

		headingText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		hintText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		passCodeInput.setTypeface(CommonViewUtil.getAppTypeface(activity));
		messageText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		
		// The system PIN controls start hidden and are shown only when the policy supplies a PIN;
		// systemPinLabel is not hidden here.
		systemPinLayout.setVisibility(View.GONE);
		policyLabelText.setVisibility(View.GONE);
		systemPinText.setVisibility(View.GONE);
		copyIcon.setVisibility(View.GONE);

		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.passcodeRootLayout),activity);
		try{
			// Everything from here to the session timer shares one try, so a missing extra or
			// malformed JSON skips the PIN, backup-code and timer setup and leaves the PIN
			// controls hidden.
			responseJson = getIntent().getExtras().getString("RESPONSE");
			JSONObject responseObject = new JSONObject(responseJson);

			hasSystemPin = false;

			// Only the presence of NEXT_PASSCODE matters, not its value; it swaps in the message
			// asking for the next passcode.
			if(getIntent().hasExtra("NEXT_PASSCODE")){
				int nextPasscodeMessageRes = getResources().getIdentifier("adssp.login.tfa.rsa_next_passcode_enter", "string", getPackageName());
				String nextPasscodeMessage = getResources().getString(nextPasscodeMessageRes);
				messageText.setText(nextPasscodeMessage);
			}

			// RSA_AUTH_STATUS is required and throws if absent, while PASS_CODE_POLICY is
			// optional; systemPin is reset to empty so that a missing policy leaves it empty.
			JSONObject passCodePolicyObject = responseObject.getJSONObject("RSA_AUTH_STATUS").optJSONObject("PASS_CODE_POLICY");
			systemPin = "";
			if(passCodePolicyObject != null){
				systemPin = passCodePolicyObject.optString("SYSTEM_PIN");
			}
			if(!AppUtils.isNullOrEmpty(systemPin)){
				hasSystemPin = true;
				systemPinText.setText(systemPin);
				systemPinLayout.setVisibility(View.VISIBLE);
				policyLabelText.setText(getResources().getString(ResourceIds.systemPinPolicyMessage));
				systemPinLabel.setText(getResources().getString(ResourceIds.systemPinLabelMessage));
				policyLabelText.setVisibility(View.VISIBLE);
				policyLabelText.setTypeface(CommonViewUtil.getAppTypeface(activity), Typeface.BOLD);
				systemPinLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
				systemPinText.setVisibility(View.VISIBLE);
				systemPinText.setTypeface(CommonViewUtil.getAppTypeface(activity), Typeface.BOLD);
				copyIcon.setVisibility(View.VISIBLE);

				// The PIN text and the icon both copy the PIN, and these listeners are attached
				// only when a PIN is shown.
				systemPinText.setOnClickListener(new OnClickListener() { // copy pin onclick
					@Override
					public void onClick(View v) {
						copySystemPin();
					}
				});
				copyIcon.setOnClickListener(new OnClickListener() { // copy pin icon onclick
					@Override
					public void onClick(View v) {
						copySystemPin();
					}
				});
			}

			// Because has is paired with optBoolean, a missing or non-true value hides the
			// section.
			if(responseObject.has("IS_BACKUP_VC_CONFIGURED") && responseObject.optBoolean("IS_BACKUP_VC_CONFIGURED")){
				backupCodeSection.setVisibility(View.VISIBLE);
				backupCodeLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							// The click re-parses responseJson and repeats the check. The backup
							// screen gets the same RESPONSE plus this activity's class name as
							// ACTIVITY.
							final JSONObject responseObject = new JSONObject(responseJson);
							if(responseObject.has("IS_BACKUP_VC_CONFIGURED") && responseObject.optBoolean("IS_BACKUP_VC_CONFIGURED")){
								
								CommonViewUtil.dismissProgressDialog();
								Intent intent = new Intent(activity, BackUpCodeAuthActivity.class);
								intent.putExtra("RESPONSE", responseJson);
								intent.putExtra("ACTIVITY", activity.getLocalClassName());
								CommonViewUtil.startActivityAndFinish(activity, intent);
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			} else{
				backupCodeSection.setVisibility(View.GONE);
			}
			// Runs only if all the parsing above succeeded.
			CommonViewUtil.startSessionTimer(activity, responseObject);
		}
		catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}
		// Listeners are attached after the try, so the buttons work even when the response could
		// not be parsed.
		initListeners();
	}
	@Override
	public void onPause(){
		super.onPause();
		// Records this activity as the paused one through AppUtils each time it leaves the
		// foreground.
		AppUtils.setPausedActivity(activity);
    }
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity RSAPasscodeActivity");

		// When NotificationHelper reports a change for this activity, any non-null pending intent
		// it returns is started on top.
		if (NotificationHelper.updateCurrentActivity(activity)) {
			Intent notificationIntent = NotificationHelper.getPendingIntent(activity);
			if(notificationIntent != null){
				startActivity(notificationIntent);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity RSAPasscodeActivity");
	}
}
