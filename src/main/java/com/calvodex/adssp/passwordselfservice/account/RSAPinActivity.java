/*
 * Lets the user set a new RSA PIN, typed twice, under a policy sent by the server, and posts it.
 * onCreate parses the RESPONSE extra for PASS_CODE_POLICY to get the minimum and maximum length
 * and whether the PIN must be alphanumeric or digits only, then limits both inputs and writes a
 * hint. submitPin checks the two fields against that policy before building the request and
 * running a ServerPostTask. onResponse handles the result with the same error, status and
 * next-step branches and request codes as the passcode screen, and onActivityResult acts on the
 * request code when an alert returns.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.text.MessageFormat;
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

public class RSAPinActivity extends Activity implements FlowCodes,ResponseCallback{

	EditText confirmPinInput;
	EditText pinInput;
	TextView pinTitleText;
	TextView pinHintText;
	Button submitButton;
	Button cancelButton;

	Context context = this;
	Activity activity = this;
	ResponseCallback taskListener = this;
	String responseJson;

	/**
	 * Parsed once in onCreate from responseJson, and stays null if parsing fails.
	 */
	JSONObject responseObject = null;
	String validationError = null ;

	/**
	 * Both are -1 until onCreate reads the policy, and optInt gives 0 for a missing key. minLength
	 * is checked in validateInputs, while maxLength acts only through the input filter.
	 */
	int minLength = -1;
	int maxLength = -1 ;
	/**
	 * True requires AppUtils.isAlphanumeric to pass; false requires digits only and switches both
	 * fields to a numeric password keyboard.
	 */
	boolean alphaNumericRequired = false;

	private void initListeners(){
		submitButton = (Button)findViewById(ViewIds.submitButton);
		cancelButton = (Button)findViewById(ViewIds.cancelButton);

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPin();
			}
		});

		// Only the confirm field submits on the keyboard action; the first field has no editor
		// listener.
		confirmPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction()==event.ACTION_DOWN && (event.getKeyCode()==event.KEYCODE_ENTER))){
					submitPin();
					return true;
				}
				return false;
			}
        });
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
	 * Checks in order and stops at the first failure: empty PIN, empty confirmation, mismatch,
	 * then policy. For example, with MIN_LEN 4 and numeric only, "12" entered twice fails on
	 * length and "12a4" fails isDigitsOnly, both with the policy message. Maximum length is not
	 * checked here because the length filter already caps input.
	 */
	private boolean validateInputs(){
		boolean returnValue = true;
		String pin = pinInput.getText().toString();
		if(pin == null || pin.equals("")){
			validationError = getResources().getString(ResourceIds.emptyFieldMessage);
			returnValue = false;
		}
		else { 
			String pinConfirm = confirmPinInput.getText().toString();
			if(pinConfirm == null || pinConfirm.equals("")){
				validationError = getResources().getString(ResourceIds.emptyFieldMessage);
				returnValue = false;
			}
			else if(!pin.equals(pinConfirm)){
				validationError = getResources().getString(ResourceIds.pinMismatchMessage);
				returnValue = false;
			} 
			else if(pin.length() < minLength || (alphaNumericRequired && !AppUtils.isAlphanumeric(pin)) || (!alphaNumericRequired && !AppUtils.isDigitsOnly(pin))){
				validationError = getResources().getString(ResourceIds.pinPolicyError);
				returnValue = false;
			}
		}
		return returnValue;
	}

	private void submitPin(){
		// Validation runs before anything is built, so no headers or URL are made for bad input.
		if(validateInputs()){
			Date d_send_request;
			try{
				String pin = pinInput.getText().toString(); 
				HashMap<String,String> pinMap=new HashMap<String,String>();
				pinMap.put("pin", pin);
				pinMap.put("adscsrf", AppUtils.getCsrfToken());
				
				String finalUrl = LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));
				// One Date feeds both the auth headers and the task timestamp, so they carry the
				// same time.
				d_send_request = new Date();
				AppUtils.putOneAuthHeaders(d_send_request, context, pinMap, finalUrl);


				JSONObject ep = ServerSettings.getServerSettingsJson();
				String completeURL1=AppUtils.getServerUrl(ep)+finalUrl;
				if(CommonViewUtil.isNetworkAvailable(activity)){
					// Any progress dialog still showing is dismissed before the new task starts.
					CommonViewUtil.dismissProgressDialog();
					ServerPostTask mspt=new ServerPostTask(pinMap,activity,getResources().getString(ResourceIds.progressMessage),taskListener);
					mspt.setTimestamp(d_send_request);
					mspt.execute(new String[] { completeURL1 });
				}
				else{
					CommonViewUtil.showGenericAlert(activity);
				}
			}catch (Exception e) {
				Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			}
		}
		else {
			CommonViewUtil.showAlert(context, validationError);
		}
	}
	
	@Override
	public void onResponse(String responseString) {
		try{
			// Dismissed once up front, so every branch below, including the error branch, starts
			// with no dialog; the later calls repeat it.
			CommonViewUtil.dismissProgressDialog();
			if (AppUtils.hasErrorJson(responseString)) {
				
				JSONObject jobj=new JSONObject(responseString);
				responseString=jobj.getString("ERROR");
				Intent i = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, responseString, i, 18);
			} else {
				JSONObject jobject1 = new JSONObject(responseString);
				if (jobject1.has("eSTATUS") && jobject1.getString("eSTATUS").length() > 0) {
					CommonViewUtil.dismissProgressDialog();
					String errorMessage = jobject1.getString("eSTATUS");
					try {
						// An unknown resource name gives identifier 0, getString(0) then throws,
						// and the catch leaves the raw eSTATUS text as the message.
						int resourceReferenceOfTheErrorMsg = getResources().getIdentifier(errorMessage, "string", getPackageName());
						String translatedErrorMessage = Integer.toString(resourceReferenceOfTheErrorMsg);
						translatedErrorMessage = getResources().getString(Integer.parseInt(translatedErrorMessage));
						errorMessage = translatedErrorMessage;
					} catch (Exception e) {
						errorMessage = errorMessage + "";
					}
					
					// The follow-up intent travels with code 19; onActivityResult starts whatever
					// it finds under EXTRA_INTENT.
					Intent intent = LoginFlowRouter.createActivityIntent(jobject1, context, activity, RSAPasscodeActivity.class);
					
					CommonViewUtil.showAlertForResult(activity, errorMessage, intent, 19);
					
				} else if (jobject1.has("STATUS") && jobject1.getJSONArray("STATUS").length() > 0 && jobject1.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
					CommonViewUtil.dismissProgressDialog();
					responseString = AppUtils.getStatusMessages(jobject1, activity);
					// Code 18 makes closing the alert go home.
					CommonViewUtil.showAlertForResult(activity,responseString,null,18);
					
				} else {// neither STATUS nor eSTATUS: move on to the next step
					CommonViewUtil.dismissProgressDialog();
					String operation = AppUtils.getStringPref("OPERATION");
					// On success, the next screen comes from the response and the OPERATION
					// preference, and this one finishes.
					Intent i = LoginFlowRouter.createNextIntent(jobject1,operation,context);
					CommonViewUtil.startActivityAndFinish(activity, i);
				}
			}
		}
		catch (Exception exp) {
			Log.d("ADSSPApplication", " Exception occurred:  "+exp.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int requestCode , int resultCode, Intent resultIntent){
		// Code 18 goes home; 19 and 20 start the intent in the result's EXTRA_INTENT when present.
		// A null resultIntent makes that lookup throw, which is only logged.
		switch(requestCode){
		case 18 : { // returned from the error screen
			try 
			{
				AppUtils.goHome(activity);
			} 
			catch (Exception e) 
			{
				Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			}
			break;
		}
		case 19 : { // returned from the error screen with an intent to continue
			try
			{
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

		// Handled exactly like 19.
		case 20 : {
			try
			{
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
		// Logout and the return home happen only when showThrottledToast returns true, and they
		// run before super finishes the activity.
		if(CommonViewUtil.showThrottledToast(activity, ResourceIds.cancelConfirmMessage)){
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.rsaPinLayout);

		String title = getResources().getString(ResourceIds.rsaTitle);
		String showUserNameOnToolbar = getResources().getString(ResourceIds.showUserNameOnToolbar);
		CommonViewUtil.updateButtonBar(activity, title, showUserNameOnToolbar, false);

		pinInput = (EditText)findViewById(ViewIds.pinInput);
		confirmPinInput = (EditText)findViewById(ViewIds.confirmPinInput);
		pinTitleText = (TextView) findViewById(ViewIds.pinTitleText);
		pinHintText = (TextView) findViewById(ViewIds.pinHintText);

		pinInput.setTypeface(CommonViewUtil.getAppTypeface(activity));
		confirmPinInput.setTypeface(CommonViewUtil.getAppTypeface(activity));
		pinTitleText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		pinHintText.setTypeface(CommonViewUtil.getAppTypeface(activity));

		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.pinRootLayout), activity);

		// Listeners are attached before the policy is parsed, so submit works even if parsing
		// fails; validation then uses the defaults, minLength -1 and digits only.
		initListeners();

		try{
			responseJson = getIntent().getExtras().getString("RESPONSE");
			responseObject = new JSONObject(responseJson);
			// RSA_AUTH_STATUS and PASS_CODE_POLICY must both be present; otherwise the exception
			// skips the filters, the hint and the session timer.
			JSONObject passcodePolicy = responseObject.getJSONObject("RSA_AUTH_STATUS").optJSONObject("PASS_CODE_POLICY");
			minLength = passcodePolicy.optInt("MIN_LEN");
			maxLength = passcodePolicy.optInt("MAX_LEN");
			alphaNumericRequired = passcodePolicy.optBoolean("IS_ALPHA_NUMERIC");
			// One LengthFilter instance caps both fields, so MAX_LEN 8 stops typing after 8
			// characters; setFilters replaces any filters set in the layout.
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
			pinInput.setFilters(new InputFilter[] { lengthFilter });
			confirmPinInput.setFilters(new InputFilter[] { lengthFilter });
			if(!alphaNumericRequired){
				// Alphanumeric PINs keep the layout's input type; only digit-only policies switch
				// to the numeric password keyboard.
				pinInput.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				confirmPinInput.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
			
			String rsapinFormat = getResources().getString(ResourceIds.pinPolicyFormat);
			
			String pinType = "";
			if(alphaNumericRequired){
				pinType = getResources().getString(ResourceIds.alphaNumericLabel);
			} else {
				pinType = getResources().getString(ResourceIds.numericLabel);
			}
			
			// MessageFormat fills {0}, {1} and {2} with the type label, the minimum and the
			// maximum. Passing the lengths as strings keeps MessageFormat from applying locale
			// number formatting. For example, a numeric policy with 4 and 8 places those three
			// values into the format's placeholders.
			rsapinFormat = MessageFormat.format(rsapinFormat, pinType, String.valueOf(minLength), String.valueOf(maxLength));
			pinHintText.setText(rsapinFormat);
			// Started only after the policy and hint are set up without error.
			CommonViewUtil.startSessionTimer(activity, responseObject);
			
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}

	}
	@Override
	public void onPause(){
		super.onPause();
		// Records this activity as the paused one through AppUtils.
		AppUtils.setPausedActivity(activity);
    }

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity RSAPinActivity");

		// A pending notification intent is started only when NotificationHelper reports a change
		// and returns a non-null intent.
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
		Log.d("ADSSPApplication", "Application stopped Activity RSAPinActivity");
	}
}
