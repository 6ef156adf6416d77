/*
 * Drives one mobile authentication request (fingerprint, push notification, QR code or TOTP),
 * chosen in onCreate from the MOBILE_ONE_AUTH_NAME extra or the RESPONSE JSON. setupAuthView
 * builds the screen for that type. Button clicks, biometric callbacks, scanned codes and finished
 * status polls all end in submitResult, which posts the result. Server replies come back through
 * onResponse, which either shows an alert, schedules another pollStatus on the shared timer, or
 * routes to the next screen. requestId, pending, pendingTask, timer and progressValue are shared
 * across these paths and the countdown thread.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.common.components.custom.ScanCodeActivity;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.oneauth.BiometricPromptAuthenticator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.biometric.AuthManager;
import app.biometric.AuthenticatorListener;
import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.net.ActivityListener;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

/**
 * Acts as its own listener: ActivityListener for confirm dialogs, ResponseCallback for server
 * posts and AuthenticatorListener for the biometric prompt.
 */
public class OneAuthActivity extends Activity implements FlowCodes, AuthenticatorListener, ResponseCallback, ActivityListener {

	Activity activity = this;
	Context context = this;
	Button actionButton;
	Button primaryButton;
	Button secondaryButton;
	TextView titleText;
	TextView subtitleText;
	TextView hintText;
	ImageView iconView;
	RelativeLayout topLayout;
	RelativeLayout bottomLayout;
	ActivityListener activityListener = this;
	ResponseCallback responseCallback = this;
	String responseJson;
	/**
	 * Set in onCreate before setupAuthView reads it; it changes how onResponse, back presses and
	 * the close button behave.
	 */
	boolean fromProduct = false;
	/**
	 * Selects the auth type; stays null when neither the extra nor the RESPONSE JSON is present,
	 * and is " " when the JSON has no AUTHENTICATOR_NAME, which matches no type.
	 */
	String authName="";
	String requestId="";
	/**
	 * Runs the delayed status checks from onResponse; cancelled on close and in onStop, and
	 * replaced in onRestart.
	 */
	Timer timer = new Timer();
	JSONObject responseObject;
	private AuthenticatorListener authListener = this;
	/**
	 * True only when fromProduct; the close handlers read it at click time, so setting it after
	 * initButtons still takes effect.
	 */
	boolean canFinish;
	/** True while the status poll runs: from a check sent until a reply other than an empty status. */
	boolean pending = false;
	
	/**
	 * Percent of the current TOTP window left, written by the countdown thread and read on the UI
	 * thread by ProgressColorUpdater.
	 */
	private int progressValue = 100;
	private Handler handler = new Handler();
	/**
	 * Set when the cancel dialog is shown; read only in the fromProduct branch of onResponse.
	 */
	private boolean exitOnBack = false;
	/**
	 * Stays true unless the response shows that this device's stored token is missing or not
	 * listed; false means the request is answered elsewhere, so the screen polls.
	 */
	private boolean deviceEnrolled = true;
	/**
	 * When false, setupAuthView submits an empty result at once, and submitResult adds
	 * isPushSuccess=false.
	 */
	private boolean pushSuccess = true;
	/**
	 * Keeps onAuthError from also sending "later" once a failure has been submitted.
	 */
	private boolean fingerprintFailed;
	/**
	 * Digits in the generated TOTP, overridden by TOTP_CODE_LENGTH.
	 */
	int totpLength = 8;
	boolean showRequestCount;
	/**
	 * Only pollStatus assigns this; submitResult and onRestart cancel it.
	 */
	AsyncTask pendingTask;
	/**
	 * REQUEST_ROW_COUNT is read after REQUEST_NUMBER, so it wins when both are present.
	 */
	Long requestNumber = 0L;

	private AuthManager authManager;

	/**
	 * Package-level accessors that let CountdownRunnable and ProgressColorUpdater share
	 * progressValue and the handler.
	 */
	static Handler getHandler(OneAuthActivity activity) {
		return activity.handler;
	}

	static int getProgressValue(OneAuthActivity activity) {
		return activity.progressValue;
	}

	static void setProgressValue(OneAuthActivity activity, int value) {
		activity.progressValue = value;
	}

	/**
	 * Wires the close button and its surrounding layout with the same handler, so either tap
	 * target behaves alike.
	 */
	private void initButtons(){
		
		
		actionButton = findViewById(ViewIds.closeButton);
		RelativeLayout layout = findViewById(ViewIds.closeLayout);


		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stops any scheduled status check before leaving or logging out.
				timer.cancel();
				if (canFinish) {
					
					confirmCancel();
				}else{
					// Outside the product flow, closing logs out with this REQUEST_ID, or shows a
					// generic alert when offline.
					NotificationHelper.clearAcceptPending();
					if(CommonViewUtil.isNetworkAvailable(OneAuthActivity.this.activity)){
							HashMap<String, String > params = new HashMap<>();
							params.put("REQUEST_ID", requestId);
							AppUtils.logoutWithMap(activity, params, true);
					}else{
						CommonViewUtil.showGenericAlert(activity);
					}
				}
			}
		});

		
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				timer.cancel();
				if (canFinish) {
					
					confirmCancel();
				}else{
					NotificationHelper.clearAcceptPending();
					if(CommonViewUtil.isNetworkAvailable(activity)){
							HashMap<String, String > params = new HashMap<>();
							params.put("REQUEST_ID", requestId);
							AppUtils.logoutWithMap(activity, params, true);
					}else{
						CommonViewUtil.showGenericAlert(activity);
					}
				}
			}
		});
		// Lets AppUtils set up the backup code option from the raw response.
		AppUtils.setupBackupCodeButton(responseJson, activity);
	}



	/**
	 * Only one of the four type branches can match a given string; any other value leaves the
	 * default layout.
	 */
	private void setupAuthView(String type){
		
		primaryButton = findViewById(ViewIds.primaryButton);
		secondaryButton = findViewById(ViewIds.secondaryButton);
		
		TextView oneAuthText = findViewById(ViewIds.oneAuthText);
		
		oneAuthText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		primaryButton.setTypeface(CommonViewUtil.getAppTypeface(activity));
		secondaryButton.setTypeface(CommonViewUtil.getAppTypeface(activity));
		
	    // Both non-product cases hide oneAuthText; only an unenrolled device also moves the
	    // request count into hintText.
	    if(!fromProduct && !deviceEnrolled){
	    	showRequestCount = true;
	    	oneAuthText.setVisibility(View.GONE);
	    }else if(!fromProduct && deviceEnrolled){
	    	oneAuthText.setVisibility(View.GONE);
	    }

		titleText.setTypeface(CommonViewUtil.getAppTypeface(activity),Typeface.BOLD);
		subtitleText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		hintText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		// This listener is replaced by updatePendingView, which onResume runs for this type and
		// which opens the biometric prompt when it is available.
		if(type.equals("FINGER_PRINT_AUTH")){
			bottomLayout.setVisibility(View.GONE);
			primaryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					submitResult("success");
				}
			});
		}else if(type.equals("PUSH_NOTIFICATION_AUTH")){
			if(showRequestCount){
				hintText.setVisibility(View.VISIBLE);
				// The count goes in as a String so that MessageFormat inserts it as is; a Long
				// would be grouped, so 1234 would become "1,234".
				String requestCount = String.valueOf(requestNumber);
				String beforeCountText = getString(StringIds.requestCountHint);
				String replaceText = MessageFormat.format(beforeCountText, requestCount);
				hintText.setText(replaceText);
				hintText.setTypeface(CommonViewUtil.getAppTypeface(activity));
			}else{
				hintText.setVisibility(View.GONE);
			}
			
			bottomLayout.setVisibility(View.GONE);
			titleText.setText(StringIds.pushAuthTitle);

			iconView.setImageResource(DrawableRes.pushAuthIcon);

			// On the enrolled device the user answers here. Otherwise both buttons are hidden and
			// the outcome comes from polling.
			if(deviceEnrolled){
				subtitleText.setText(StringIds.pushAuthMessage);
				primaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	
						submitResult("success");
	
					}
				});
				NotificationHelper.clearAcceptPending();
			}else{
				subtitleText.setText(StringIds.pushAuthOtherDeviceMessage);
				// hide button on different device accepted
				primaryButton.setVisibility(View.GONE);
				secondaryButton.setVisibility(View.GONE);
				primaryButton.setEnabled(false);
				secondaryButton.setEnabled(false);
			}	
			// A failed push is reported at once with an empty result.
			if(!pushSuccess){
				submitResult("");
			}

			if(!deviceEnrolled){
				// A null status makes pollStatus send a status check instead of a result.
				pollStatus(null);
			}

			
		}

		 if(type.equals("QR_CODE_AUTH")){
			 titleText.setText(StringIds.qrAuthTitle);
				subtitleText.setText(StringIds.qrAuthMessage);
				primaryButton.setText(StringIds.scanQrCode);
				bottomLayout.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);

				iconView.setImageResource(DrawableRes.qrAuthIcon);
				primaryButton.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// Opens the scanner with request code 10; onActivityResult submits the
						// scanned code.
						Intent startScan = new Intent(context,ScanCodeActivity.class);
						startScan.putExtra("CODE_NAME", "QR CODE");
						startScan.putExtra("SCAN_TTTLE",
								getResources().getString(StringIds.scanTitle));
						startScan.putExtra("SCAN_HEAD",
								getResources().getString(StringIds.scanHead));
						startScan.putExtra("SCAN_STARTED_BY", 23);
						startScan.putExtra("SCAN_CONFIGURATION", "mfaCode");
						CommonViewUtil.startActivityForResultWithFade(activity, startScan, 10);
					}
				});
		}else if(type.equals("TOTP_AUTH")){
				primaryButton.setVisibility(View.GONE);
				iconView.setImageResource(DrawableRes.totpAuthIcon);
				titleText.setText(StringIds.totpAuthTitle);
				subtitleText.setText(StringIds.totpAuthMessage);
				subtitleText.setTextSize(15);
				hintText.setVisibility(View.GONE);
				
				
				// Shows a code and starts its countdown now, then regenerates it every 30 s to
				// match the 30000 ms window in startTotpCountdown.
				startTotpCountdown();
				// refresh the code every 30 seconds
				final Handler handler = OneAuthActivity.this.handler;
				// The runnable reposts itself, so it repeats until onDestroy clears the handler.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTotpCountdown();
						handler.postDelayed(this, 30000);
					}
				}, 30000);
		}

		
		
		// For example, requestNumber 5 fills the pattern's placeholder with "5"; skipped when the
		// count is already in hintText.
		if(requestNumber>0 && !showRequestCount){	
			oneAuthText.setText(MessageFormat.format(getString(StringIds.requestCountText), String.valueOf(requestNumber)));
			oneAuthText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		}
		// The confirm dialog answers through this activity's ActivityListener, and
		// onYesClicked then submits "deny".
		secondaryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonViewUtil.showConfirmDialog(activity, getResources().getString(StringIds.denyConfirmMessage),getResources().getString(StringIds.confirmPositiveLabel),
						getResources().getString(StringIds.confirmNegativeLabel), activityListener);



			}
		});



	}
	
	@Override
	public void onAuthStarted() {}

	/**
	 * Moves to the UI thread, where submitResult starts its ServerPostTask.
	 */
	@Override
	public void onAuthSucceeded(BiometricPrompt.AuthenticationResult result) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				submitResult("success");
			}
		});

	}

	@Override
	public void onAuthFailed() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Set before submitting so that a later error code 7 does not also send "later".
				fingerprintFailed = true;
				submitResult("fail");
			}
		});
	}

	@Override
	public void onNoClicked(Activity activity) {}

	@Override
	public void onAuthError(final int errorCode, final CharSequence errorString) {


		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				
				// Only error code 7 is acted on, and only when no failure was submitted before it.
				if (errorCode == 7) {
					if (!fingerprintFailed)
						submitResult("later");
				}


			}
		});

	}



	@Override
	public void onYesClicked(Activity activity) {
		submitResult("deny");
	}

	@Override
	public void onResponse(String response) {

		try {
			// Any reply ends the current poll step; the empty-status branch below sets this again.
			pending = false;
			if(AppUtils.hasErrorJson(response)){
				String error = new JSONObject(response).optString("ERROR");
				Intent errorIntent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				// Request code 18 makes onActivityResult send the user home.
				CommonViewUtil.showAlertForResult(activity, error, errorIntent, 18);
				return;
			}	
				
			// Product flow: a failure with a DISPLAY_MESSAGE is shown by looking up that key as a
			// string resource; anything else shows the generic result message. An empty response
			// skips parsing.
			if(fromProduct){
				Intent errorIntent = new Intent(context, HomeActivity.class);
				if(response.length()>0){
					JSONObject resultObject = new JSONObject(response);
					if(!AppUtils.isSuccessResponse(response)){
						if(resultObject.has("STATUS")&&resultObject.optJSONArray("STATUS").optJSONObject(0).optString("DISPLAY_MESSAGE","").length()>0){
						HomeActivity.homeRequestEnabled = false;
						int messageId = getResources().getIdentifier(resultObject.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE"), "string", getPackageName());
						CommonViewUtil.showAlertForResult(activity, getResources().getString(messageId), errorIntent, 23);
						return;
						}
					}
				}
				if (exitOnBack) {
					super.onBackPressed();
				} else {
					CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.oneAuthResultMessage), errorIntent, 23);
				}
				
				return;
			}

			JSONObject resultObject = new JSONObject(response);

			if(resultObject.has("STATUS") && resultObject.optJSONArray("STATUS").optJSONObject(0)!=null
					&& resultObject.optJSONArray("STATUS").optJSONObject(0).optString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized")){
				CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.notAuthorized), null, 18);
				return;

			}
			// An empty ONE_AUTH_STATUS means no answer yet, so another check runs on the timer
			// after 2500 ms. A non-empty status goes through pollStatus, which submits it as the
			// result.
			if(resultObject.has("ONE_AUTH_STATUS")){
				final String status =resultObject.getString("ONE_AUTH_STATUS");

				if(status==null||status.equals("")){
					// no result yet, check again shortly
					pending = true;
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							pollStatus(status);
						}
					};
					timer.schedule(task, 2500);
				}else{
					pollStatus(status);
				}
				return;
			}
				

			CommonViewUtil.cancelSessionTimer();
			String authType = " ";
			if(resultObject.has("AUTHENTICATOR_NAME"))
				authType = resultObject.optString("AUTHENTICATOR_NAME");
			// The eSTATUS key is resolved as a string resource. getIdentifier returns 0 for an
			// unknown name, getString(0) throws, and the catch then keeps the raw key as the
			// message.
			if(resultObject.has("eSTATUS")&&resultObject.optString("eSTATUS").length()>0){
				String alertMessage = resultObject.getString("eSTATUS");
				try{
					int messageId = getResources().getIdentifier(alertMessage, "string", getPackageName());
					alertMessage = ""+getResources().getString(messageId);
				}catch(Exception ex){
					alertMessage = ""+alertMessage;
				}
				
				Intent nextIntent = LoginFlowRouter.createActivityIntent(resultObject, context, activity, OneAuthActivity.class);
				// Passes the type on so that a relaunched OneAuthActivity reads it from
				// MOBILE_ONE_AUTH_NAME before checking the JSON.
				if(authType.equals("PUSH_NOTIFICATION_AUTH")||authType.equals("FINGER_PRINT_AUTH"))
					nextIntent.putExtra("MOBILE_ONE_AUTH_NAME", authType);
				// With request code 23, onActivityResult starts the intent found under
				// Intent.EXTRA_INTENT of the returned data.
				CommonViewUtil.showAlertForResult(activity, alertMessage, nextIntent, 23);
				
				return;
			}else if(resultObject.has("STATUS") && resultObject.getJSONArray("STATUS").length()>0
					&& resultObject.getJSONArray("STATUS").getJSONObject(0).length()>0){
				// A non-empty STATUS entry is shown as an error, and closing it goes home through
				// code 18.
				String errorMessage = AppUtils.getStatusMessages(resultObject, activity);
				CommonViewUtil.showAlertForResult(activity, errorMessage, null, 18);
				return;
			}
			CommonViewUtil.cancelSessionTimer();
			// Success: routes to the next step of the stored operation and unblocks notifications
			// before finishing this screen.
			Intent nextIntent = LoginFlowRouter.createNextIntent(resultObject, AppUtils.getStringPref("OPERATION"),context);
			NotificationHelper.setNotificationBlocked(context,false);
			
			CommonViewUtil.startActivityAndFinish(activity,nextIntent);
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}



	}
	public void pollStatus(final String status){
		// A null or empty status sends a checkOneAuthStatus request. Any other status is forwarded
		// to submitResult as the user's answer.
		if(status==null||status.equals("")){
			pending = true;
			try{

				HashMap<String, String > params = new HashMap<>();
				params.put("REQUEST_ID", requestId);

				// The same timestamp goes into the signed headers and the task so that the two
				// agree.
				Date timeStamp = new Date();
				String operation = "checkOneAuthStatus";

				String endpoint= "PasswordSelfServiceAPI?operation="+operation+"&PRODUCT_NAME=ADSSP";
				AppUtils.putOneAuthHeader(timeStamp, context, params, endpoint);

				JSONObject serverSettings = ServerSettings.getServerSettingsJson();
				String url = AppUtils.getServerUrl(serverSettings)+"PasswordSelfServiceAPI?operation="+operation+"&PRODUCT_NAME=ADSSP";				
				// When offline nothing is sent but pending stays true, so onRestart can resume the
				// poll.
				if(CommonViewUtil.isNetworkAvailable(activity)){
					ServerPostTask mPostService = new ServerPostTask(params, activity, true, responseCallback);
					mPostService.setTimestamp(timeStamp);
					pendingTask = mPostService.execute(url);

				}
			}catch(Exception e){
				Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
			}
		}else{
			submitResult(status);
		}
		

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 18:

				try {

					AppUtils.goHome(activity);

				} catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
			case 10:

				try {
					// Returns from the scanner: the mfaCode extra must be present, and the
					// "adssponeauthcode=" prefix is stripped from QR_RESULT before it is
					// submitted.
					if(data!=null&&data.hasExtra("mfaCode")){
						String qrResult = data.getStringExtra("QR_RESULT");
						submitResult(qrResult.replace("adssponeauthcode=", ""));
					}

				} catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}break;

			case 17:

				try {
					// Returns from device settings; the fingerprint view is rebuilt only if
					// biometrics have become available.
					if(authManager.isBiometricAvailable())
					updatePendingView();
				} catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}break;

			case 23:

				try {
					// Outside the product flow, the alert's returned data carries the next screen;
					// in the product flow the activity simply closes.
					if(!fromProduct){
						Intent nextIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
						if(nextIntent!=null){

							CommonViewUtil.startActivityAndFinish(activity,nextIntent);
						}

					}else{
						// Calls super so that the overridden onBackPressed, which would route back
						// to confirmCancel, is bypassed.
						super.onBackPressed();
					}

				} catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}break;

		}
	}

	@Override
	public void onBackPressed() {
		if (fromProduct) {
			confirmCancel();
		} else {
			try {
				// The logout and exit happen only when showThrottledToast returns true.
				if (CommonViewUtil.showThrottledToast(activity, StringIds.backPressAgain)) {
					HashMap<String, String > params = new HashMap<>();
					params.put("REQUEST_ID", requestId);
					AppUtils.logoutWithMap(activity, params, true);
					super.onBackPressed();
				}
			} catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		CommonViewUtil.applyScreenOrientation(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activityOneAuth);
		String title = getResources().getString(StringIds.oneAuthTitle);
		CommonViewUtil.updateButtonBar(activity, title, "", false);
		authManager = AuthManager.getInstance(activity,context);


		try {
			Intent intent = getIntent();


			// The extra takes priority over the JSON's AUTHENTICATOR_NAME.
			if(intent.hasExtra("MOBILE_ONE_AUTH_NAME"))
				authName = intent.getStringExtra("MOBILE_ONE_AUTH_NAME");
			else
				authName = null;
			
			responseJson = intent.getStringExtra("RESPONSE");
			if(responseJson!=null){
				responseObject = new JSONObject(responseJson);

				if(authName==null){
					if(responseObject.has("AUTHENTICATOR_NAME"))
						authName = responseObject.optString("AUTHENTICATOR_NAME");
					else
						authName = " ";
				}

				if(responseObject.has("REQUEST_NUMBER")){
					requestNumber = responseObject.getLong("REQUEST_NUMBER");
				}
				if(responseObject.has("REQUEST_ROW_COUNT")){
					requestNumber = responseObject.getLong("REQUEST_ROW_COUNT");
				}

				if(responseObject.has("IS_PUSH_SUCCESS")){
					pushSuccess = responseObject.optBoolean("IS_PUSH_SUCCESS", false);
				}
				// On newer servers the IS_ENROLLED_DEVICE flag counts only if a token is stored
				// locally. On older ones the stored token must appear in the comma-separated
				// UNIQUE_TOKEN_LIST; no trimming is done, so "a, b" does not match a stored "b".
				// If neither key is present, deviceEnrolled stays true.
				if(AppUtils.isBuildAbove6505()){
					
					if(responseObject.has("IS_ENROLLED_DEVICE")){				
						
						String storedToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
						
						if(AppUtils.isNullOrEmpty( storedToken)){
							deviceEnrolled = false;
						}else{					
							deviceEnrolled = responseObject.optBoolean("IS_ENROLLED_DEVICE");
						}
					}
				}else{			
					String uniqueTokenList = responseObject.optString("UNIQUE_TOKEN_LIST");
	
					if(uniqueTokenList!=null&&!uniqueTokenList.equals("")){
						String myUniqueToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
						if(AppUtils.isNullOrEmpty( myUniqueToken)){
								deviceEnrolled = false;
						}else{
						List<String> tokens = Arrays.asList(uniqueTokenList.split(","));
						deviceEnrolled = tokens.contains(myUniqueToken);
						}
					}
				}
				
				requestId = responseObject.optString("REQUEST_ID");
				if(responseObject.has("TOTP_CODE_LENGTH")){
					totpLength = responseObject.getInt("TOTP_CODE_LENGTH");
				}
			}
			titleText = findViewById(ViewIds.titleText);
			subtitleText = findViewById(ViewIds.subtitleText);
			hintText = findViewById(ViewIds.hintText);
			iconView = findViewById(ViewIds.iconView);
			
			topLayout = findViewById(ViewIds.topLayout);
			bottomLayout = findViewById(ViewIds.bottomLayout);
				



			// Must be set before setupAuthView, which reads it.
			fromProduct = (getIntent().hasExtra("FROM_PRODUCT") && intent.getBooleanExtra("FROM_PRODUCT", false));
			setupAuthView(authName);
		

			if(!fromProduct)
				CommonViewUtil.startSessionTimer(activity, responseObject);
			else{
				RelativeLayout	cancelLayout = findViewById(ViewIds.cancelLayout);
				cancelLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}

		// Runs outside the try, so the close button is wired even if parsing failed.
		initButtons();
		
		canFinish = false;

		// In the product flow, closing always finishes directly, because confirmCancel sees
		// canFinish.
		if(fromProduct){
			canFinish = true;
			actionButton = findViewById(ViewIds.closeButton);
			actionButton.setBackground(getResources().getDrawable(DrawableRes.closeButtonBackground));
			
			CommonViewUtil.updateButtonBar(activity, title, "", true);			
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the fingerprint view on every resume, for example after the biometric prompt or
		// settings; on an unenrolled device this also sends another status check.
		if(authName!=null&&authName.equals("FINGER_PRINT_AUTH"))
			updatePendingView();
	}

	@Override
	public void onStart() {

		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity OneAuthActivity-"+ authName);
		// Clears the stored next-activity marker whenever this screen starts.
		AppUtils.putStringPref("NEXT_ACTIVITY", "");
	}

	@Override
	public void onStop() {
		// Stops scheduled status checks while the screen is not visible.
		timer.cancel();

		super.onStop();

		Log.d("ADSSPApplication", "Application stopped Activity OneAuthActivity-"+ authName);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A cancelled Timer cannot schedule again, so a fresh one takes over the status poll. A
		// check still in flight is cancelled, so its reply cannot start a second poll loop.
		timer = new Timer();
		if("PUSH_NOTIFICATION_AUTH".equals(authName) && pending){
			if(pendingTask!= null){
				pendingTask.cancel(true);
			}
			pollStatus(null);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the TOTP refresh runnable and any queued progress updates.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void confirmCancel() {
		if (canFinish) {			
				// Calls super so that the overridden onBackPressed does not call confirmCancel
				// again.
				super.onBackPressed();			
		} else {
				exitOnBack = true;
				CommonViewUtil.showConfirmDialog(activity, getResources().getString(StringIds.cancelConfirmMessage),
						getResources().getString(StringIds.confirmPositiveLabel),
						getResources().getString(StringIds.confirmNegativeLabel), activityListener);

		}

	}

	/**
	 * Each call restarts the window: a new code, progressValue reset to 100 so the countdown loop
	 * can run, and a new CountdownRunnable thread ending 30 s from now.
	 */
	public void startTotpCountdown(){
		
		TextView progressText = (TextView)findViewById(ViewIds.totpCodeText);
		ProgressBar progressBar = findViewById(ViewIds.totpProgressBar);
		
		try {
			// The seed is the request ID with hyphens removed, for example "12-34-56" becomes
			// "123456"; it falls back to MOBILE_ONE_AUTH.REQUEST_ID when requestId is empty.
			String code = requestId.length()>0?requestId:responseObject.getJSONObject("MOBILE_ONE_AUTH").getString("REQUEST_ID");
			code = code.replaceAll("-", "");
			progressText.setText(authManager.generateTotp(code, totpLength));
		} catch (Exception e) {
			e.printStackTrace();
		}


		long duration = 30000;
		long endTime = System.currentTimeMillis() + duration;
		progressValue = 100;
		new Thread(new CountdownRunnable(OneAuthActivity.this, endTime,progressBar)).start();


	}

	/**
	 * There are three outcomes. Biometrics available on the enrolled device shows both buttons,
	 * with the primary button opening the prompt. Available on another device hides both buttons.
	 * Unavailable shows a message, plus a settings link on the enrolled device.
	 */
	public void updatePendingView(){

		titleText.setText(StringIds.fingerprintAuthTitle);
		iconView.setImageResource(DrawableRes.fingerprintAuthIcon);

		if(showRequestCount){
			hintText.setVisibility(View.VISIBLE);
			String requestCount = String.valueOf(requestNumber);
			String beforeCountText = getString(StringIds.requestCountHint);
			String replaceText = MessageFormat.format(beforeCountText, requestCount);
			hintText.setText(replaceText);
			hintText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		}else{
			hintText.setVisibility(View.GONE);
		}

		// Disabled first, so that only the settings-link case below makes the hint clickable
		// again.
		hintText.setEnabled(false);
		hintText.setClickable(false);
		if(authManager.isBiometricAvailable()){
			if(!deviceEnrolled){
				secondaryButton.setVisibility(View.GONE);
				secondaryButton.setEnabled(false);
				primaryButton.setVisibility(View.GONE);
				primaryButton.setEnabled(false);
			}else{
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setEnabled(true);
				secondaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setEnabled(true);
				primaryButton.setText(StringIds.fingerprintButtonText);
				subtitleText.setText(StringIds.fingerprintAuthMessage);
				primaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is registered before the prompt starts so that its
						// callbacks reach this activity.
						BiometricPromptAuthenticator.setAuthListener(getAuthListener());
						Intent startPrompt = new Intent(activity,BiometricPromptAuthenticator.class);
						startPrompt.putExtra("INVOKED_FROM_ACTIVITY", "OneAuthActivity");
						startActivity(startPrompt);
					}
				});
			}


			
		}else{
			secondaryButton.setVisibility(View.GONE);
			primaryButton.setVisibility(View.GONE);
			primaryButton.setEnabled(false);
			subtitleText.setText(StringIds.fingerprintUnavailableMessage);

			if(deviceEnrolled){
				// offer a link to the device settings below the icon
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, ViewIds.iconView);

				params.topMargin = (int)getResources().getDimension(DimenIds.topMarginDimen);
				hintText.setLayoutParams(params);
				hintText.setVisibility(View.VISIBLE);
				hintText.setClickable(true);
				hintText.setEnabled(true);
				hintText.setText(getString(StringIds.openSettingsHint));
				hintText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						// Request code 17 makes onActivityResult recheck biometrics on return.
						CommonViewUtil.startActivityForResultWithFade(activity, intent, 17);
					}
				});
			}
		}


		if(!deviceEnrolled){
			subtitleText.setText(getResources().getString(StringIds.fingerprintOtherDeviceMessage));
		}
		if(!deviceEnrolled){
			// On another device the outcome arrives by polling.
			pollStatus(null);
		}


	}

	/**
	 * fingerResult is sent both as fingerPrintResult and as RESULT. MODE carries the auth type,
	 * and ONE_AUTH_RESULT carries the fromProduct flag as "true" or "false".
	 */
	public void submitResult(String fingerResult){

		try{
			
			// Stops an in-flight status check before the result is sent.
			if(pendingTask!= null){
				pendingTask.cancel(true);
			}			
			
			HashMap<String, String > params = new HashMap<>();

			String LS =  "";
			
			LS+= getResources().getString(StringIds.productLoadingMessage);
			
			// The product loading text applies only in the product flow; otherwise the login
			// loading text replaces it.
			if(!fromProduct)
				LS = getResources().getString(StringIds.loadingMessage);
			
			if(authName.equals("PUSH_NOTIFICATION_AUTH") && !pushSuccess){
				params.put("isPushSuccess",String.valueOf(pushSuccess));
			}
			params.put("fingerPrintResult", fingerResult);
			params.put("adscsrf", AppUtils.getCsrfToken());
			params.put("RESULT", fingerResult);
			String operation = AppUtils.getStringPref("OPERATION");
			String endpoint = LoginFlowRouter.getApiEndpoint(responseJson, operation);
			Date timeStamp = new Date();
			AppUtils.putUniqueTokenHeaders(timeStamp, context, params, endpoint);

			params.put("ONE_AUTH_RESULT", String.valueOf(fromProduct));

			// Uses the same request-ID fallback as startTotpCountdown.
			params.put("REQUEST_ID", requestId.length()>0 ? requestId:responseObject.getJSONObject("MOBILE_ONE_AUTH").getString("REQUEST_ID"));
			params.put("MODE",authName);


			String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+endpoint;
			

			if(CommonViewUtil.isNetworkAvailable(activity)){
				// The session timer is cancelled only when the request actually goes out.
				CommonViewUtil.cancelSessionTimer();
				ServerPostTask mPostService = new ServerPostTask(params, activity, LS, responseCallback, false,true);
				mPostService.setTimestamp(timeStamp);
				mPostService.execute(url);
			}else{
				CommonViewUtil.showGenericAlert(activity);
			}
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	private AuthenticatorListener getAuthListener() {
		return authListener;
	}

}
