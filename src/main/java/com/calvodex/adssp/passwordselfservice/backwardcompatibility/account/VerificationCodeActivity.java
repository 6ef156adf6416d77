/*
 * Handles entry of the verification code. onCreate lays out the form, shows the resend link when
 * the ENABLE_RESEND preference is "true", starts the session timer from the RESPONSE extra and
 * applies VerificationCodeLength. When the code is sent by SMS, it builds an OtpReader in a static
 * field that fills the code field through onOtpReceived. onPause drops that reader and onResume
 * rebuilds it from the stored code length and position. Submitting and resending both post with
 * one-auth headers stamped with the same Date as the task. onResponse either shows a status
 * dialog, whose close (request code 10) starts the routed intent, or forwards at once.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import otp.OtpListener;
import otp.OtpReader;

public class VerificationCodeActivity extends Activity implements DialogCallback,
		ResponseCallback, OtpListener {
	Button verifyButton;
	Button cancelButton;
	RelativeLayout topLayout = null;
	RelativeLayout bottomLayout = null;
	Activity activity = this;
	private ResponseCallback callback = this;
	Context context = this;
	/**
	 * Defaults to 8. It is replaced by a positive VerificationCodeLength and copied into each
	 * OtpReader built afterwards.
	 */
	int codeLength = 8;
	/**
	 * Static, so it outlives this instance. onPause sets it when a reader existed, and onResume
	 * then recreates the reader.
	 */
	static   boolean smsPaused=false;
	/**
	 * Stays -1 unless the response has OTP_POS; onResume copies it into a rebuilt reader.
	 */
	int otpPosition = -1;
	/**
	 * Set to "SMS" only when setupSmsReader builds a reader. It is passed on when the server
	 * routes back to VerifyCode.
	 */
	String sendVia=null;

	public void setupButtons() {
		verifyButton = (Button) findViewById(ViewIds.submitButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);
		verifyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
			submitCode();
		
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(CommonViewUtil.isNetworkAvailable(activity))
				{
				  AppUtils.logoutAndGoHome(activity,true);
				}
				else
				{
					CommonViewUtil.showGenericAlert(activity);
				}
				 
			}
		});
	}

	public void submitCode() {
		
		try {
			
			EditText textField = (EditText) findViewById(ViewIds.codeField);
			String enteredCode = textField.getText().toString();

			HashMap params = new HashMap();
			params.put("CONFIRMATION_CODE", enteredCode);

			// One Date feeds both the auth headers and the task timestamp, so both carry the same
			// time.
			Date currentDate = new Date();
			AppUtils
					.putOneAuthHeaders(
							currentDate,
							context,
							params,
							"PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");

			String url = AppUtils
					.getServerUrl(ServerSettings.getServerSettingsJson())
					+ "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";

			// A blank or whitespace-only code shows an alert and sends nothing, although the
			// headers have already been built.
			if (enteredCode.trim().length() > 0) {

				/*
				 * if network is not available, show error and return
				 */
				if(!CommonViewUtil.isNetworkAvailable(activity))
				{
					CommonViewUtil.showGenericAlert(activity);
					return;
				}
				
				ServerPostTask task = new ServerPostTask(params, activity,
						getResources().getString(ResourceIds.verifyProgressMessage),
						callback);
				task.setTimestamp(currentDate);
				task.execute(url);
			} else {
				CommonViewUtil.showAlert(context,
						getResources().getString(ResourceIds.emptyCodeMessage));
			}

		} catch (Exception e) {
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

	}

	public void setupSmsReader(Bundle bundle , JSONObject resObj) {
		try{
			
		// A reader is built only when the SendVia extra is "SMS" and no reader exists yet; the
		// field is static, so an earlier instance's reader blocks this. Any exception here is
		// swallowed without logging.
		if (bundle.containsKey("SendVia")
				&& bundle.getString("SendVia").equals("SMS")&&smsReader==null) {
			sendVia="SMS";
			smsReader = new OtpReader();
			smsReader.codeLength = codeLength;
			if(resObj.has("OTP_POS")){
				smsReader.otpPosition = resObj.getInt("OTP_POS");
				otpPosition =resObj.getInt("OTP_POS");
			}
			smsReader.listener = this;
		}
		
		}catch(Exception e){
			
		}

	}

	public void onResponse(String response) {
	
		try {
			CommonViewUtil.cancelSessionTimer();
			
			if(AppUtils.hasErrorJson(response))
			{
				String errorMessage = new JSONObject(response).getString("ERROR");
				Intent intent=new Intent();
				HomeActivity.homeRequestEnabled=false;
				CommonViewUtil.showAlertForResult(activity, errorMessage,intent,18);
				return;
			}
			JSONObject resObj = new JSONObject(response);

			// A response without FORWARD throws here and is only logged.
			String forward = (String) resObj.get("FORWARD");
			if(resObj.has("TOAST_MESSAGE"))
			{
				String toastMessage = resObj.getString("TOAST_MESSAGE");
				CommonViewUtil.showToast(activity, toastMessage);
			}
			
			// A non-empty STATUS whose first object has keys leads to the dialog path; otherwise
			// the response is forwarded at once.
			if (resObj.has("STATUS") && resObj.getJSONArray("STATUS").length() >0&&resObj.getJSONArray("STATUS").getJSONObject(0).length()>0) { 
			String statusMessage = AppUtils.getStatusMessages(resObj,activity); 
			Intent intent = IntentRouter.intentForResponse(resObj, this,activity ,VerificationCodeActivity.class); 
			// When routed back to VerifyCode after SMS delivery, SendVia is added so the next
			// screen sets up its SMS reader again.
			if(forward.equals("VerifyCode")&&!AppUtils.isNullOrEmpty(sendVia)){
				intent.putExtra("SendVia",sendVia);
				
			
			}
			CommonViewUtil. showAlertForResult(activity, statusMessage, intent,
			10); 
			
			} 
			else{
			CommonViewUtil.cancelSessionTimer(); 
			Intent intent =  IntentRouter.intentForForward(resObj,this);
			CommonViewUtil.startActivityAndFinish(activity, intent);
			}

		} catch (Exception e) {
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;
		switch(requestCode)
		{
		case 10:
			try{
			
				// The routed intent is read back from the result data. If it is absent, the screen
				// stays; if data is null, the exception is logged.
				intent = (Intent) data.getParcelableExtra("android.intent.extra.INTENT");
			
				if(intent != null) {
					
					CommonViewUtil.startActivityAndFinish(activity, intent);
			
				}
			
			}catch(Exception e){
				Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
			}
			
			
			break;
		case 18:
			try{
				AppUtils.goHome(activity);
				
			}catch(Exception e){
				Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
			}
			break;
			default:
				break;
		}
	}

	public void onBackPressed() {
		
		// Logs out and leaves only when showThrottledToast returns true.
		if (CommonViewUtil.showThrottledToast(activity, ResourceIds.backPressMessage)){
			AppUtils.logoutAndGoHome(activity,true);
			super.onBackPressed();
	}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.verificationCodeLayout);

		String view_title = getResources().getString(
				ResourceIds.verificationCodeTitle);
		String view_subtitle = getResources().getString(
				ResourceIds.verificationCodeSubtitle);

		CommonViewUtil.updateButtonBar(activity, view_title, view_subtitle,
				false);

		EditText codeField = (EditText) findViewById(ViewIds.codeField);
		TextView instructionView =(TextView) findViewById(ViewIds.instructionText);
		codeField.setTypeface(CommonViewUtil.getAppTypeface(activity));
		instructionView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.formRoot), activity);
		TextView resendText=(TextView)findViewById(ViewIds.resendText);
		SpannableString resend=new SpannableString(getResources().getString(ResourceIds.resendCodeText));
		resend.setSpan(new UnderlineSpan(), 0, resend.length(), 0);
		resendText.setText(resend);
		 
		int visibility;
		// INVISIBLE, unlike GONE, keeps the link's space in the layout.
		if(AppUtils.getStringPref("ENABLE_RESEND").equalsIgnoreCase("true"))
		{
			
			visibility=View.VISIBLE;
		}
		else
		{
			visibility=View.INVISIBLE;
			
		}
		resendText.setVisibility(visibility);
		
		
		resendText.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(CommonViewUtil.isNetworkAvailable(activity))
				{
				
					try {
						HashMap params = new HashMap();
						Date currentDate=new Date();
						AppUtils
								.putOneAuthHeaders(
										currentDate,
										context,
										params,
										"PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");
					    // A resend reads otherMail, SendVia and otherMobile from preferences and
					    // flags RESEND_OTP. It skips the code check, and its reply goes to the
					    // same onResponse.
					    params.put("otherMail" ,AppUtils.getStringPref("otherMail"));
					    params.put("SendVia" , AppUtils.getStringPref("SendVia"));
					    params.put("otherMobile",AppUtils.getStringPref("otherMobile"));
					    params.put("RESEND_OTP", "true");
					    params.put("VerifyVia", "verCode");
						String url = AppUtils
								.getServerUrl(ServerSettings.getServerSettingsJson())
								+ "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";

					  
				
						ServerPostTask task = new ServerPostTask(params, activity,
								getResources().getString(ResourceIds.verifyProgressMessage),
								callback);
						task.setTimestamp(currentDate);
						task.execute(url);
					
						

					} catch (Exception e) {
						Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
					}
				
				}
				else
				{
					CommonViewUtil.showGenericAlert(activity);
				}
				
			}
		});
		
		setupButtons();
		try{
			Bundle bundle = getIntent().getExtras();
			String response = bundle.getString("RESPONSE");

			JSONObject resObj = new JSONObject(response);
			// Because && binds tighter than ||, the SMS text appears when either the extra or the
			// SendVia preference says SMS.
			if(bundle.containsKey("SendVia")&&bundle.getString("SendVia").equals("SMS")
					|| AppUtils.getStringPref("SendVia").equalsIgnoreCase("SMS"))
			{
				instructionView.setText(getResources().getString(ResourceIds.smsInstructionText));	
				
				
			}
			CommonViewUtil.startSessionTimer(activity, resObj);
			
           // Applied before setupSmsReader, so the reader gets the server's code length.
           if (resObj.has("VerificationCodeLength") && resObj.getInt("VerificationCodeLength") > 0){
        	   codeLength = resObj.getInt("VerificationCodeLength");
        	   AppUtils.setMaxLength(codeField,codeLength);
        	   
        	   
			}
            
			setupSmsReader(bundle,resObj);

		}catch(Exception e){
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.verificationCodeMenu, menu);
		return true;
	}

	/**
	 * Called by the SMS reader with the code it read; the code goes into the code field.
	 */
	@Override
	public void onOtpReceived(String otp) {
		((EditText) findViewById(ViewIds.codeField)).setText(otp);
	}

	static ResponseCallback getCallback(VerificationCodeActivity act) {
		return act.callback;
	}

	
	 /**
	  * Static, so one reader is shared by all instances of this screen.
	  */
	 private  static OtpReader smsReader;
	 public void onPause() {
		
		 // The reader is dropped on pause; smsPaused lets onResume rebuild it.
		 if(smsReader!=null) {
		        smsReader=null;
		        smsPaused=true;
		    }
		 
		 
		 super.onPause();
		 
			AppUtils.setPausedActivity(activity);
	
	}
	
	 protected void onResume() {
		    
		    // Rebuilds the reader with the stored codeLength and otpPosition, but only when one
		    // was dropped earlier.
		    if(smsPaused&&smsReader==null) {
		        smsReader = new OtpReader();
		        smsReader.codeLength = codeLength;
		       
				smsReader.otpPosition = otpPosition;
				
		        smsReader.listener = this;
		    }
		    super.onResume();
		}
		  
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity VerificationCodeActivity");
			 // If a notification is pending for this activity, its intent is started.
			 if(NotificationHelper.updateCurrentActivity(activity)){
	    	   Intent notIntent = NotificationHelper.getPendingIntent(activity);
	    	   if(notIntent!=null)
	    	   {
	    		   startActivity(notIntent);
	    		   
	    	   }
	    	   
	       }
		 
		
	}
	
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication","Application stopped Activity VerificationCodeActivity");
	}

}
