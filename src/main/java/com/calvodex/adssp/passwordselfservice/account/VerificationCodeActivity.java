/*
 * Runs the screen where the user types a verification code sent by SMS or mail during a login
 * flow, then posts it to the server. onCreate parses the JSON passed in the RESPONSE extra to show
 * where the code went, start the session timer, cap the code length and, for SMS, create a shared
 * OtpReader that fills the field. The verify and resend actions both post to the endpoint
 * LoginFlowRouter derives from that JSON and the stored OPERATION, and both replies arrive in
 * onResponse. onResponse shows an alert whose request code makes onActivityResult either go home
 * or open the next screen, or starts the next screen directly.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import otp.OtpListener;
import otp.OtpReader;

public class VerificationCodeActivity extends Activity  implements FlowCodes, ResponseCallback, OtpListener{
	/**
	 * Fields that hold this so the anonymous click listeners below can reach the activity, its
	 * context and its callback; inside those listeners, this would mean the listener.
	 */
	Activity activity = this;
	private ResponseCallback responseListener = this;
	/**
	 * Holds the RESPONSE extra this screen was opened with. onResponse has a parameter of
	 * the same name, so server replies never overwrite this field.
	 */
	String response;
	Button verifyButton;
	Button cancelButton;
	Context context = this;
	/**
	 * Static, so it outlives this instance; the shown code only ever sets it to true, in onPause.
	 */
	static boolean restoreSession = false;
	/**
	 * Default length, replaced in onCreate when the JSON gives a positive
	 * VERIFICATION_CODE_LENGTH.
	 */
	int codeLength = 8;
	/**
	 * Static and shared by every instance; initOtpSession creates one only while it is null.
	 */
	private static OtpReader otpSession;
	/**
	 * Stays -1 unless the JSON has OTP_POS; onResume copies it into a recreated reader.
	 */
	int otpPosition = -1;
	String sendVia = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.fr_te_mfaverificationcode);

		String titleText= getResources().getString(StringIds.ads_net_msgdnfpwd_verfy_code);
		String headerButtonText = getResources().getString(StringIds.ads_vhelp);

		CommonViewUtil.updateButtonBar(activity,titleText,headerButtonText,false);

		EditText verficationcodeEditText =(EditText)findViewById(ViewIds.verficationcodeEditText);
		TextView verificationcodeTextview=(TextView)findViewById(ViewIds.verificationcodeTextview);

		verficationcodeEditText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		verificationcodeTextview.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.messge_layout), activity);


		TextView resendOtptextView = (TextView)findViewById(ViewIds.resendOtptextView);

		SpannableString content = new SpannableString(getResources().getString(StringIds.ads_net_msgresponsemail_resend));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		resendOtptextView.setText(content);
		// INVISIBLE, unlike GONE, keeps the link's space in the layout when resend is disabled.
		if(AppUtils.getStringPref("ENABLE_RESEND").equalsIgnoreCase("true"))
			resendOtptextView.setVisibility(View.VISIBLE);
		else
			resendOtptextView.setVisibility(View.INVISIBLE);

		resendOtptextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!CommonViewUtil.isNetworkAvailable(activity))
				{

					CommonViewUtil.showGenericAlert(activity);
					return;
				}
				try
				{
					HashMap resendmap=new HashMap();
					// Same endpoint derivation as verifyOtp, so the resend request goes to the
					// endpoint the code is checked against.
					String fetchUrlOpr=LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));
					// The one Date feeds both the auth headers and the task timestamp, so the two
					// carry the same time.
					Date date=new Date();
					AppUtils.putOneAuthHeaders(date,context,resendmap, fetchUrlOpr);
					resendmap.put("GENERATE_OTP","true");
					resendmap.put("adscsrf", AppUtils.getCsrfToken());
					resendmap.put("RESEND_OTP", "true");
					String url=AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+fetchUrlOpr;

					ServerPostTask sp = new ServerPostTask(resendmap, activity, getResources().getString(StringIds.ads_pleasewait), responseListener);
					sp.setTimestamp(date);
					sp.execute(new String[] {url});


				}
				catch (Exception e) 
				{
					Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());	
				}

			}
		});

		try
		{
			Bundle extras = getIntent().getExtras();
			// If the activity was started without extras, this throws; the catch below leaves
			// response null and skips every step up to initOtpSession.
			response = extras.getString("RESPONSE");
			JSONObject json = new JSONObject(response);
			String verificationmsg="";
			// optString returns an empty string when the key is absent, so the comparison cannot
			// fail on null; any other authenticator leaves the layout's default text.
			if (json.optString("AUTHENTICATOR_NAME").equalsIgnoreCase("VerifyCodeSMS")) {

                // getString throws if the number is missing, which also skips the session timer,
                // the length cap and the SMS reader.
                verificationmsg=MessageFormat.format(getResources().getString(StringIds.ads_net_msgdnfpwd_mfaverficationmessagesms), json.getString("CHOSEN_MOBILE_NUMBER"));
				verificationcodeTextview.setText(verificationmsg);

			}

			else if(json.optString("AUTHENTICATOR_NAME").equalsIgnoreCase("Mail Authentication")){

                verificationmsg=MessageFormat.format(getResources().getString(StringIds.ads_net_msgdnfpwd_mfaverficationmessagesms), json.getString("CHOSEN_MAIL_ADDRESS"));
				verificationcodeTextview.setText(verificationmsg);
			}

			CommonViewUtil.startSessionTimer(activity, json);

        // Zero or negative lengths keep the default of 8; a value of 6 limits the field to six
        // characters. This runs before initOtpSession because the reader copies codeLength.
        if (json.has("VERIFICATION_CODE_LENGTH") && json.getInt("VERIFICATION_CODE_LENGTH") > 0) {
            codeLength = json.getInt("VERIFICATION_CODE_LENGTH");
            AppUtils.setMaxLength(verficationcodeEditText, codeLength);
        }

        initOtpSession(extras, json);

		} 

		catch (Exception e)
		{
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

		// Outside the try, so the buttons are wired even when parsing the extras failed.
		setupButtons();
	}

	/**
	 * Creates the SMS reader only when the SendVia extra is SMS and no reader exists yet; any
	 * exception here is ignored.
	 */
	public void initOtpSession(Bundle extras, JSONObject json) {
		try {
			if (extras.containsKey("SendVia")) {
				if (extras.getString("SendVia").equals("SMS")) {
					if (otpSession == null) {
						sendVia = "SMS";
						otpSession = new OtpReader();
						otpSession.codeLength = codeLength;
						if (json.has("OTP_POS")) {
							otpSession.otpPosition = json.getInt("OTP_POS");
							otpPosition = json.getInt("OTP_POS");
						}
						otpSession.listener = this;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.verification_code, menu);
		return true;
	}

	public void setupButtons()
	{
		AppUtils.setupBackupCodeButton(response, activity);

		verifyButton = (Button)findViewById(ViewIds.verifyButton);
		cancelButton = (Button)findViewById(ViewIds.cancel);

		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyOtp();
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel logs out through the server, so without a network it only shows the
				// generic alert.
				if (CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome(activity, true);
				} else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}

	// Entering OTP for verification

	public void verifyOtp(){
		try
		{
			EditText verficationcodeEditText =(EditText)findViewById(ViewIds.verficationcodeEditText);

			String enteredOtp=verficationcodeEditText.getText().toString();

			HashMap otpvalidationmap=new HashMap();


			otpvalidationmap.put("ENTERED_OTP", enteredOtp);
			otpvalidationmap.put("VALIDATE_OTP", "true");
			otpvalidationmap.put("adscsrf", AppUtils.getCsrfToken());

			String fetchUrlOpr=LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));
			Date date=new Date();
			AppUtils.putOneAuthHeaders(date,context,otpvalidationmap, fetchUrlOpr);
			String url=AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+fetchUrlOpr;

			// Whitespace-only input is rejected, but the untrimmed text is what was put in the
			// request; input of two spaces shows the empty-code alert.
			if(enteredOtp.trim().length()>0)
			{

				if(CommonViewUtil.isNetworkAvailable(activity)) {
					// Dismisses any dialog still open before the new task shows its own wait
					// message.
					CommonViewUtil.dismissProgressDialog();
					ServerPostTask sp = new ServerPostTask(otpvalidationmap, activity, getResources().getString(StringIds.ads_pleasewait), responseListener);
					sp.setTimestamp(date);
					sp.execute(new String[] {url});
				}else
					CommonViewUtil.showGenericAlert(activity);

			}
			else
			{
				CommonViewUtil.showAlert(context,getResources().getString(StringIds.ads_nstring_otpempty));
			}

		}
		catch(Exception e)
		{
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}


	}





	/**
	 * Handle responses from server
	 *
	 * @param response    the response from server
	 */
	@Override
	public void onResponse(String response) {

		try
		{
			CommonViewUtil.dismissProgressDialog();
			if(AppUtils.hasErrorJson(response))
			{
				// Takes the ERROR text that hasErrorJson detected.
				String errorMessage=  new JSONObject(response).getString("ERROR");
				Intent resultIntent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				// Request code 18 makes onActivityResult call AppUtils.goHome.
				CommonViewUtil.showAlertForResult(activity, errorMessage,resultIntent, 18);

				return;
			}

			JSONObject json = new JSONObject(response);

			if(json.has("TOAST_MESSAGE")) {
				final String toastMessage=json.getString("TOAST_MESSAGE");
				CommonViewUtil.showToast(activity, toastMessage);
			}
			// An eSTATUS value is taken first as the name of a string resource. getIdentifier
			// returns 0 when no resource has that name, getString(0) then throws, and the catch
			// keeps the raw status text.
			if(json.has("eSTATUS")&&json.getString("eSTATUS").length()>0)
			{
				String errorStatus=json.getString("eSTATUS");
				int eStringId;
				try {
					//If error is present, then get the resource value for the error
					eStringId = getResources().getIdentifier(errorStatus, "string", getPackageName());
					errorStatus = "" + getResources().getString(eStringId);
				} catch (Exception e) {
					//If resource not available for the error msg, then the status text is shown as it is
					errorStatus = errorStatus+"" ;

				}
				
				// The router builds the screen to open after this alert; case 10 of
				// onActivityResult expects it back under Intent.EXTRA_INTENT.
				Intent intent = LoginFlowRouter.createActivityIntent(json, this, activity, VerificationCodeActivity.class);
				CommonViewUtil.showAlertForResult(activity, errorStatus, intent, 10);
				
				return;
			}
			// Only a non-empty STATUS array whose first object has fields counts as a status
			// message.
			if((json.has("STATUS")) && (json.getJSONArray("STATUS").length() > 0) && (json.getJSONArray("STATUS").getJSONObject(0).length() > 0)) 
			{
				String statusmessage=AppUtils.getStatusMessages(json, activity);

				CommonViewUtil.showAlertForResult(activity, statusmessage, null, 18);

				return;
			}

			CommonViewUtil.dismissProgressDialog();

			// No error or status fields: the router picks the next screen from the reply and the
			// stored OPERATION, and this screen finishes.
			Intent intent = LoginFlowRouter.createNextIntent(json, AppUtils.getStringPref("OPERATION"), this);
			CommonViewUtil.startActivityAndFinish(activity, intent);
		}
		catch (Exception e) 
		{
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}
	}

	/**
	 * Method to handle result from child activities
	 *
	 * @param requestCode    request code of the request for parent
	 * @param resultCode    result code of the response of this activity
	 * @param data    The data returned from the child activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {

				case 10: {
					// A null data intent throws here and is only logged; an intent without the
					// extra starts nothing.
					Intent resultData = data.getParcelableExtra(Intent.EXTRA_INTENT);
					if (resultData != null) {
						CommonViewUtil.startActivityAndFinish(activity, resultData);
					}
					break;
				}
				case 18: {
					AppUtils.goHome(activity);
					break;
				}
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first press only shows the toast; a second press within 2 s cancels the operation.
		if (CommonViewUtil.showThrottledToast(activity, StringIds.exit_app_message)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	/**
	 * The code the SMS reader found goes into the code field.
	 */
	@Override
	public void onOtpReceived(String otp) {
		// Filling the field does not submit it; the user still taps verify.
		EditText verficationcodeEditText =(EditText)findViewById(ViewIds.verficationcodeEditText);
		verficationcodeEditText.setText(otp);
	}

	// The SMS reader is released while paused and recreated on resume
	@Override
	public void onPause() {

		// Dropping the reference releases the reader while paused, and the flag tells onResume to
		// rebuild it.
		if (otpSession != null) {
			otpSession = null;
			restoreSession = true;
		}
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}

	@Override
	protected void onResume() {
		// Rebuilds the reader with the length and position saved on this instance and points its
		// callbacks back at this activity.
		if (restoreSession) {
			if (otpSession == null) {
				otpSession = new OtpReader();
				otpSession.codeLength = codeLength;
				otpSession.otpPosition = otpPosition;
				otpSession.listener = this;
			}
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity VerificationCodeActivity");
		// When the helper reports a waiting notification for this activity, its pending intent is
		// opened.
		if (NotificationHelper.updateCurrentActivity(activity)) {
			Intent intent = NotificationHelper.getPendingIntent(activity);
			if(intent != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity VerificationCodeActivity");
	}

}
