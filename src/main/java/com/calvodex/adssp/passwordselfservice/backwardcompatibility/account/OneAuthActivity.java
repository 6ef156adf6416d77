/*
 * Drives one screen for a single mobile authentication request in fingerprint, push notification,
 * QR code or TOTP mode, taken from the launching intent or else from the server response it
 * carries. onCreate parses that response into the request ID, request count, push and token state
 * and TOTP length, then setupAuthView wires the mode's buttons; fingerprint wiring waits for
 * onResume. User outcomes funnel into submitResult, which posts the result to the
 * passwordSelfService operation, while a device whose token is not listed polls checkOneAuthStatus
 * through onAuthStatus instead. onResponse handles both kinds of reply, and onActivityResult acts
 * on the request codes its alerts and launched screens return with. isAuthenticating, read from
 * the FROM_PRODUCT extra, switches back handling, loading text and response handling between two
 * flows.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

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

import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.common.components.custom.ScanCodeActivity;
import com.calvodex.adssp.passwordselfservice.oneauth.BiometricPromptAuthenticator;

import app.biometric.AuthManager;
import app.biometric.AuthenticatorListener;
import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.notification.NotificationHelper;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class OneAuthActivity extends Activity implements DialogCallback, AuthenticatorListener, ResponseCallback, ActivityListener {

	/**
	 * When true, confirmCancel goes straight back without a dialog; onCreate sets it only when
	 * isAuthenticating.
	 */
	boolean finishOnBack;
	/**
	 * Obtained in onCreate; it generates the TOTP codes and reports whether biometrics are
	 * available.
	 */
	private AuthManager totpGenerator;
    Activity activityRef = this;
    Button primaryButton, cancelButton, continueButton;
    RelativeLayout mainLayout, optionsLayout;
    TextView titleText, descriptionText, footerText;
    Context contextRef = this;
    ImageView iconImage;
    ActivityListener dialogCallback = this;
    ResponseCallback taskCallback = this;
	boolean fromProduct = false;
	/**
	 * Set by setupAuthView when not authenticating and the token does not match. It moves the
	 * request count into the footer for push and fingerprint modes instead of the request count
	 * text.
	 */
	boolean showRequestCount;
    /**
     * onCreate resets this to null and then fills it from the extra or the response, so it can
     * stay null; onResume checks for that.
     */
    String authMode;
    String requestId = "";
    Long requestRowCount;
    JSONObject responseJson;
	/**
	 * Holds the latest status poll so that submitResult can cancel it before sending a result.
	 */
	AsyncTask runningTask;
	private AuthenticatorListener biometricCallback = this;

	boolean isAuthenticating = false;

	/**
	 * Reset to 100 by startTotpCountdown, lowered by the countdown thread and read on the UI
	 * thread by ProgressColorUpdater.
	 */
	private int countdownPercent = 100;

	/**
	 * Carries the TOTP refresh and the progress updates; onDestroy removes everything posted here.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Set after a failed fingerprint attempt so that a following error callback does not also send
	 * "later".
	 */
	private boolean biometricFailed;
	/**
	 * Set when the exit dialog is shown; onResponse then goes back instead of showing the
	 * completion alert.
	 */
	private boolean exitRequested = false;
	/**
	 * Stays true unless the response lists tokens and this device's stored token is absent from
	 * that list or empty.
	 */
	private boolean tokenMatches = true;
	/**
	 * Read from IS_PUSH_SUCCESS. When false, push mode submits an empty result at once, flagged
	 * with isPushSuccess=false.
	 */
	private boolean pushSuccess = true;
	
	/**
	 * Default code length; TOTP_CODE_LENGTH in the response overrides it.
	 */
	int totpCodeLength = 8;

	public OneAuthActivity() {
		authMode = "";
		requestRowCount = 0L;
	}

	/**
	 * These static accessors let CountdownRunnable and ProgressColorUpdater in this package read
	 * and write the private countdown state and handler.
	 */
	static Handler getUiHandler(OneAuthActivity activity) {
		return activity.uiHandler;
	}

	static int getCountdownPercent(OneAuthActivity activity) {
		return activity.countdownPercent;
	}

	static void setCountdownPercent(OneAuthActivity activity, int percent) {
		activity.countdownPercent = percent;
	}

	/**
	 * The continue button acts as back. During authentication it asks to cancel; otherwise it
	 * clears the pending accept and logs out with the request ID, or shows the network alert when
	 * offline.
	 */
	private void setupContinueButton() {
		continueButton = (Button) findViewById(ViewIds.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if(isAuthenticating){
					confirmCancel();
				}else{
			        NotificationHelper.clearAcceptPending();
					if(CommonViewUtil.isNetworkAvailable(activityRef)){
						HashMap sendParams = new HashMap();
						sendParams.put("REQUEST_ID",requestId);
						AppUtils.logoutWithMap(activityRef, sendParams, true);
					}else{
						CommonViewUtil.showGenericAlert(activityRef);
				}
				}
		    }
		});
	}
	
	/**
	 * Needs the title, description, footer, icon and options views already looked up, which
	 * onCreate does first. Fingerprint mode only gets its approve button here; the rest of its
	 * setup happens in setupBiometricView.
	 */
	private void setupAuthView(String authMode) {
		primaryButton  = (Button)findViewById(ViewIds.primaryButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);
		TextView requestCount = (TextView) findViewById(ViewIds.requestCountText);
		requestCount.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
		// Outside authentication the request count text is always hidden; a mismatched token
		// additionally routes the count to the footer.
		if(!isAuthenticating && !tokenMatches) {
			showRequestCount = true;
			requestCount.setVisibility(View.GONE);
		}else if(!isAuthenticating && tokenMatches) {
			requestCount.setVisibility(View.GONE);
		}
		
		titleText.setTypeface(CommonViewUtil.getAppTypeface(activityRef), Typeface.BOLD);
		descriptionText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
		footerText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
		if (authMode.equals("FINGER_PRINT_AUTH")) {
			optionsLayout.setVisibility(View.GONE);
			primaryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					submitResult("success");
				}
			});
		}
		else if (authMode.equals("PUSH_NOTIFICATION_AUTH")) {
			// For example, with showRequestCount set and requestRowCount 3, the footer shows the
			// pending-count message formatted with "3".
			if (showRequestCount) {
				footerText.setVisibility(View.VISIBLE);
				String requiredCount= MessageFormat.format(getString(ResourceIds.pendingRequestCountMessage), String.valueOf(requestRowCount));
				footerText.setText(requiredCount);
				footerText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
			} else {
				footerText.setVisibility(View.GONE);
			}
			optionsLayout.setVisibility(View.GONE);
			titleText.setText(ResourceIds.pushNotificationTitle);
			iconImage.setImageResource(IdResIds.pushNotificationIcon);
			// Only a device whose token matches gets an approve button; otherwise both buttons are
			// hidden and disabled.
			if(tokenMatches){
				descriptionText.setText(ResourceIds.pushNotificationDescription);
				primaryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						submitResult("success");
					}
				});
		        NotificationHelper.clearAcceptPending();
			}else{
				descriptionText.setText(ResourceIds.pushNotificationUnregisteredDescription);
				primaryButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				primaryButton.setEnabled(false);
				cancelButton.setEnabled(false);
			}
			// A failed push is reported right away with an empty result.
			if (!pushSuccess) {
				submitResult("");
			}
			// With a mismatched token the screen cannot answer, so it starts polling; a null
			// status makes onAuthStatus send a status request.
			if (!tokenMatches) {
				onAuthStatus(null);
			}
		}
		else if (authMode.equals("QR_CODE_AUTH")) {
			titleText.setText(ResourceIds.qrCodeTitle);
			descriptionText.setText(ResourceIds.qrCodeDescription);
			primaryButton.setText(ResourceIds.scanQrCodeButton);
			optionsLayout.setVisibility(View.GONE);
			footerText.setVisibility(View.GONE);
			iconImage.setImageResource(IdResIds.qrCodeIcon);
			primaryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent loginIntent = new Intent(contextRef, ScanCodeActivity.class);
					loginIntent.putExtra("CODE_NAME", "QR CODE");
					loginIntent.putExtra("SCAN_TTTLE", OneAuthActivity.this.getResources().getString(ResourceIds.scanQrCodeTitle));
					loginIntent.putExtra("SCAN_HEAD", OneAuthActivity.this.getResources().getString(ResourceIds.scanQrCodeHeader));
					loginIntent.putExtra("SCAN_STARTED_BY", 23);
					loginIntent.putExtra("SCAN_CONFIGURATION", "mfaCode");
					// Request code 10 comes back to onActivityResult, which submits the scanned
					// code.
					CommonViewUtil.startActivityForResultWithFade(OneAuthActivity.this.activityRef, loginIntent, 10);
				}
			});
		}
		else if (authMode.equals("TOTP_AUTH")) {
			primaryButton.setVisibility(View.GONE);
			iconImage.setImageResource(IdResIds.totpIcon);
			titleText.setText(ResourceIds.totpTitle);
			descriptionText.setText(ResourceIds.totpDescription);
			descriptionText.setTextSize(15);
			footerText.setVisibility(View.GONE);
			// Shows the first code immediately; the runnable below reschedules itself on
			// uiHandler, so the cycle repeats until onDestroy clears it.
			startTotpCountdown();
			final Handler handler = uiHandler;
			// Refresh the code every 30 seconds
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startTotpCountdown();
					handler.postDelayed(this, 30000);
				}
			}, 30000);

		}
			// Applies to every mode, but only when the footer is not already showing the count.
			if (requestRowCount > 0l && !showRequestCount) {
				String requiredCount= MessageFormat.format(getString(ResourceIds.requestCountMessage), String.valueOf(requestRowCount));
				requestCount.setText(requiredCount);
				requestCount.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
			}
			
			// Yes in this dialog reaches onYesClicked, which submits "deny".
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
		            CommonViewUtil.showConfirmDialog(activityRef, 
		                    getResources().getString(ResourceIds.cancelRequestConfirmation), 
		                    getResources().getString(ResourceIds.dialogPositiveButton), 
		                    getResources().getString(ResourceIds.dialogNegativeButton), 
		                    dialogCallback
						);
					
				}
			});
			
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonViewUtil.applyScreenOrientation(activityRef);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.oneAuthScreen);
		String title=getResources().getString(ResourceIds.oneAuthTitle);
		CommonViewUtil.updateButtonBar(activityRef, title,"", false);
		setupContinueButton();
		totpGenerator = AuthManager.getInstance(activityRef, contextRef);
		// Any exception in parsing or view setup is only logged; the steps after it are skipped
		// and the activity stays open.
		try{
			Intent intentObj = getIntent();
	        // Cleared so that the response's mode is used only when the extra is absent.
	        authMode = null;
	        if(intentObj.hasExtra("MOBILE_ONE_AUTH_NAME")){
	        	authMode = intentObj.getStringExtra("MOBILE_ONE_AUTH_NAME");
	        }
	        // Without a RESPONSE extra, requestId stays empty and tokenMatches and pushSuccess
	        // stay true.
	        String responseString = intentObj.getStringExtra("RESPONSE");
	        if(responseString != null){
	        	responseJson = new JSONObject(responseString);
	        	if(responseJson.has("REQUEST_ROW_COUNT")){
	        		requestRowCount = responseJson.getLong("REQUEST_ROW_COUNT");
	        	}
	        	if(responseJson.has("MOBILE_ONE_AUTH")) {
	        		requestId = responseJson.getJSONObject("MOBILE_ONE_AUTH").getString("REQUEST_ID");
		        	if(authMode == null){
		        		authMode = responseJson.getJSONObject("MOBILE_ONE_AUTH").getString("MOBILE_ONE_AUTH_NAME");
		        	}
	        		if (responseJson.getJSONObject("MOBILE_ONE_AUTH").has("IS_PUSH_SUCCESS")) {
						pushSuccess = responseJson.getJSONObject("MOBILE_ONE_AUTH").optBoolean("IS_PUSH_SUCCESS");
					}
	        		String tokenList = responseJson.getJSONObject("MOBILE_ONE_AUTH").optString("UNIQUE_TOKEN_LIST");
					// The list is split on commas and compared exactly. For example, "a,b" with a
					// stored "b" matches, but " b" with a leading space would not.
					if (tokenList != null && !tokenList.equals("")) {
	        			String current_token = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
	        			if(!AppUtils.isNullOrEmpty(current_token)){
	        				tokenMatches = Arrays.asList(tokenList.split(",")).contains(current_token);
	        			}else{
	        				tokenMatches = false;
	        			}
	        		}
	        		// Read from the top-level response, and only when MOBILE_ONE_AUTH is present.
	        		if(responseJson.has("TOTP_CODE_LENGTH")){
	        			totpCodeLength = responseJson.getInt("TOTP_CODE_LENGTH");
	        		}
	        	}
	        }
	        // Looked up after parsing but before setupAuthView, which dereferences these views.
	        mainLayout = (RelativeLayout)findViewById(ViewIds.mainLayout);
	        titleText = (TextView)findViewById(ViewIds.titleText);
	       	descriptionText = (TextView)findViewById(ViewIds.descriptionText);
	       	footerText = (TextView)findViewById(ViewIds.footerText);
	        iconImage = (ImageView)findViewById(ViewIds.iconImage);
	        optionsLayout = (RelativeLayout)findViewById(ViewIds.optionsLayout);
	        // Must be set before setupAuthView, because it decides request count visibility there.
	        isAuthenticating = getIntent().hasExtra("FROM_PRODUCT") && intentObj.getBooleanExtra("FROM_PRODUCT", false);
	        setupAuthView(authMode);

			// Only the non-authenticating flow runs the session timer; the authenticating flow
			// hides the header instead.
			if (!isAuthenticating) {
				CommonViewUtil.startSessionTimer(activityRef, responseJson);
			}
			else {
				((RelativeLayout)findViewById(ViewIds.headerLayout)).setVisibility(View.GONE);
			}
        }catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}

		finishOnBack = false;
		if(isAuthenticating){
			finishOnBack = true;
			// In the authenticating flow the continue button is resized and restyled as a back
			// button; the bottom margin is divided by the screen density.
			Button cancel = (Button) findViewById(ViewIds.continueButton);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)getResources().getDimension(DrawableResIds.backButtonWidth),(int)getResources().getDimension(DrawableResIds.backButtonHeight));
			int margin = (int)getResources().getDimension(DrawableResIds.backButtonMarginStart);
			params.setMargins(margin,0,0,(int) (getResources().getDimension(DrawableResIds.backButtonMarginBottom)/getResources().getDisplayMetrics().density));
			params.setMarginStart(margin);
			params.setMarginEnd(0);
			cancel.setLayoutParams(params);
			(cancel).setBackgroundDrawable(getResources().getDrawable(IdResIds.backButtonBackground));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so returning from the biometric prompt or from settings
		// re-checks availability.
		if (authMode != null && authMode.equals("FINGER_PRINT_AUTH")){
			setupBiometricView();
		}    	    	
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity OneAuthActivity-"+authMode);  	
		AppUtils.putStringPref("NEXT_ACTIVITY", "");	    	
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity OneAuthActivity-"+authMode);
	}

	@Override
	protected void onDestroy() {
		// Stops the TOTP refresh and any pending progress posts; a countdown thread already
		// running keeps looping until its percentage reaches zero.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * The finishOnBack path calls the superclass back so it skips this class's onBackPressed. The
	 * other path shows the exit dialog, whose Yes sends "deny".
	 */
	public void confirmCancel() {
		if(finishOnBack) {
			super.onBackPressed();
		} else {
			exitRequested = true;
			CommonViewUtil.showConfirmDialog(
					activityRef,
					getResources().getString(ResourceIds.exitConfirmation),
					getResources().getString(ResourceIds.dialogPositiveButton),
					getResources().getString(ResourceIds.dialogNegativeButton),
					dialogCallback
				);
		}
	}

	public void onConfirm() {
	}

	@Override
	public void onNoClicked(Activity activity) {

	}

	/**
	 * Shared by the cancel-request and exit dialogs; both end in a deny.
	 */
	@Override
	public void onYesClicked(Activity activity) {
		submitResult("deny");
	}


	/**
	 * Each call shows a fresh code and starts a new countdown thread that ends 30000 ms from now.
	 */
	public void startTotpCountdown() {
		final TextView totpView = (TextView) findViewById(ViewIds.totpCodeText);
		final ProgressBar pb = (ProgressBar) findViewById(ViewIds.totpProgressBar);

		// Hyphens are dropped from the request ID, so "ab-12-cd" becomes the seed "ab12cd".
		String totpSeed = requestId.replaceAll("-","");

		totpView.setText(totpGenerator.generateTotp(totpSeed, totpCodeLength));

		long endtime = System.currentTimeMillis() + 30000;

        // Reset before the thread starts because the thread's loop runs only while the percentage
        // is above zero, and an earlier thread may have driven it to zero.
        countdownPercent = 100;
		new Thread(new CountdownRunnable(OneAuthActivity.this, endtime, pb)).start();
	}

	/**
	 * Has three outcomes. With biometrics available and a matching token, the approve button opens
	 * BiometricPromptAuthenticator. With biometrics available and a mismatched token, the buttons
	 * are hidden. Without biometrics, a message is shown and, if the token matches, a settings
	 * link that returns with code 17.
	 */
	public void setupBiometricView(){
		titleText.setText(ResourceIds.fingerprintTitle);
		iconImage.setImageResource(IdResIds.fingerprintIcon);
		if(showRequestCount){
			footerText.setVisibility(View.VISIBLE);
			String requiredCount= MessageFormat.format(getString(ResourceIds.pendingRequestCountMessage), String.valueOf(requestRowCount));
			footerText.setText(requiredCount);
			footerText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
		}else{
			footerText.setVisibility(View.GONE);
		}
		footerText.setEnabled(false);
		footerText.setClickable(false);
		if(totpGenerator.isBiometricAvailable()) {
			if (!tokenMatches) {
				cancelButton.setVisibility(View.GONE);
				cancelButton.setEnabled(false);
				primaryButton.setVisibility(View.GONE);
				primaryButton.setEnabled(false);
			} else {
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setEnabled(true);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setEnabled(true);
				primaryButton.setText(ResourceIds.fingerprintButton);
				descriptionText.setText(ResourceIds.fingerprintDescription);
				primaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The listener is registered statically before the prompt screen starts,
						// so that screen can call onAuthSucceeded, onAuthFailed or onAuthError
						// here.
						BiometricPromptAuthenticator.setAuthListener(biometricCallback);
						Intent intent = new Intent(activityRef, BiometricPromptAuthenticator.class);
						startActivity(intent);
					}
				});
			}
		} else{
			cancelButton.setVisibility(View.GONE);
			primaryButton.setVisibility(View.GONE);
			primaryButton.setEnabled(false);
			descriptionText.setText(ResourceIds.fingerprintNotConfiguredMessage);
			if(tokenMatches) {
				// Moves the footer below the icon so the settings link sits under it.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.BELOW, ViewIds.iconImage);
				layoutParams.topMargin = (int) getResources().getDimension(DrawableResIds.footerTopMargin);
				footerText.setLayoutParams(layoutParams);
				footerText.setVisibility(View.VISIBLE);
				footerText.setClickable(true);
				footerText.setEnabled(true);
				footerText.setText(getString(ResourceIds.openSettingsLink));
				footerText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
						CommonViewUtil.startActivityForResultWithFade(activityRef, settingsIntent, 17);
					}
				});
			}
		}
		// This overrides whichever description was set above.
		if (!tokenMatches) {
			descriptionText.setText(getResources().getString(ResourceIds.unregisteredDeviceMessage));
		}
		// Because onResume calls this method each time, every resume with a mismatched token sends
		// another status request.
		if(!tokenMatches){
			onAuthStatus(null);//send status as null when token doesn't matches
		}
	}
	
	/**
	 * The result is "success", "fail", "later", "deny", an empty string, a scanned code or a
	 * server status. It is sent under both fingerPrintResult and RESULT, together with the request
	 * ID, the mode and isAuthenticating as ONE_AUTH_RESULT.
	 */
	public void submitResult(String result) {
		try {
			if(runningTask != null){
				runningTask.cancel(true);
			}
			HashMap params = new HashMap();

			// The processing text is used when authenticating and the verifying text otherwise.
			String loadingText = getResources().getString(ResourceIds.processingText);
			if (!isAuthenticating) {
				loadingText = getResources().getString(ResourceIds.verifyingText);
			}
			if (authMode.equals("PUSH_NOTIFICATION_AUTH") && !pushSuccess) {
				params.put("isPushSuccess", String.valueOf(pushSuccess));
			}
			params.put("fingerPrintResult", result);
			params.put("RESULT", result);
			// The same timestamp must go into the headers and onto the task that sends them.
			Date timestamp = new Date();
			AppUtils.putUniqueTokenHeaders(timestamp, contextRef, params, "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");
			params.put("ONE_AUTH_RESULT", String.valueOf(isAuthenticating));
			params.put("REQUEST_ID", requestId);
			params.put("MODE", authMode);
			String requestURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
			// The session timer is cancelled only when the request actually goes out; offline,
			// only an alert is shown.
			if (CommonViewUtil.isNetworkAvailable(activityRef)) {
				CommonViewUtil.cancelSessionTimer();
				ServerPostTask task = new ServerPostTask(params, activityRef, loadingText, taskCallback, false, true);
				task.setTimestamp(timestamp);
				task.execute(requestURL);
			} else {
				CommonViewUtil.showGenericAlert(activityRef);
			}
		}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
	}

	@Override
	public void onAuthSucceeded(BiometricPrompt.AuthenticationResult result) {
		// The biometric callbacks may arrive off the main thread, so each one hops to the UI
		// thread before touching views or starting tasks.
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
				biometricFailed = true;
				submitResult("fail");
			}
		});
	}

	@Override
	public void onAuthError(final int errorCode, final CharSequence errString) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only error code 7 sends "later", and only if no failed attempt came first; every
				// other error is ignored.
				if(errorCode == 7 && !biometricFailed){
					submitResult("later");
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 10:
				try {
					// Presence is checked on the mfaCode extra, but the value comes from QR_RESULT
					// with its prefix stripped, so "adssponeauthcode=XYZ" submits "XYZ".
					if (data != null && data.hasExtra("mfaCode")) {
						submitResult(data.getStringExtra("QR_RESULT").replace("adssponeauthcode=", ""));
						
					}
				}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
				break;
			// Code 17 returns from the settings screen, and the fingerprint view is rebuilt only
			// if biometrics are now available.
			case 17:
				try {
					if (totpGenerator.isBiometricAvailable()) {
						setupBiometricView();
					}
				} catch (Exception e) {
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				break;
			// Code 18 follows the error and not-authorized alerts and always goes home.
			case 18:
				try {
					AppUtils.goHome(activityRef);
				}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
				break;
			// Code 23 follows alerts raised in onResponse. Outside authentication it starts the
			// forwarded intent from EXTRA_INTENT; during authentication it goes back.
			case 23:
				try {
					if(!isAuthenticating) {
						Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);
						if(intent != null) {
							CommonViewUtil.startActivityAndFinish(activityRef, intent);
						}
					}
					else {
						super.onBackPressed();
					}
				}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
				break;
		}
	}


	/**
	 * A non-empty status is submitted as the result. Null or empty sends a checkOneAuthStatus
	 * request, kept in runningTask; without network nothing is sent and polling ends.
	 */
	public void onAuthStatus(String result) {
		
		if(result != null && !result.equals("")) {
			submitResult(result);
		} else{
			try{
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("REQUEST_ID",requestId);
				Date timestamp = new Date();
				AppUtils.putOneAuthHeader(timestamp, contextRef, params, "PasswordSelfServiceAPI?operation=checkOneAuthStatus&PRODUCT_NAME=ADSSP");
				String requestURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+"PasswordSelfServiceAPI?operation=checkOneAuthStatus&PRODUCT_NAME=ADSSP";
				if(CommonViewUtil.isNetworkAvailable(activityRef)){
					final ServerPostTask mTask = new ServerPostTask(params, activityRef, true, taskCallback);
					mTask.setTimestamp(timestamp);
					runningTask = mTask.execute(requestURL);
				}
			}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
		}
		
	}

	@Override
	public void onBackPressed() {
		// Outside authentication, logout and back happen only when showThrottledToast returns
		// true.
		if(isAuthenticating){
			confirmCancel();
		}else{
			try{
				if(CommonViewUtil.showThrottledToast(activityRef,ResourceIds.pressBackAgainMessage)) {
					HashMap sendParams = new HashMap();
					sendParams.put("REQUEST_ID",requestId);
					AppUtils.logoutWithMap(activityRef, sendParams, true);
					super.onBackPressed();
				}
			}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
		}
	}

	/**
	 * Handles replies to both submitResult and the status poll. An error JSON always wins and
	 * leads to an alert whose code 18 goes home.
	 */
	@Override
	public void onResponse(String serverResponse) {
		try{
			if(AppUtils.hasErrorJson(serverResponse)){
				String errorString = (new JSONObject(serverResponse)).optString("ERROR");
				Intent i = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activityRef, errorString, i, 18);
			} else{
				if(isAuthenticating){
		        	Intent i = new Intent(contextRef, HomeActivity.class);
		        	// An empty body skips the status check and falls through to the exit or
		        	// completion handling.
		        	if(serverResponse.length() > 0) {
						JSONObject oReponse = new JSONObject(serverResponse);
						if (!AppUtils.isSuccessResponse(serverResponse)) {
							if (oReponse.has("STATUS")) {
								String msg = oReponse.optJSONArray("STATUS").optJSONObject(0).optString("DISPLAY_MESSAGE", "");
								if (msg.length() > 0) {
									HomeActivity.homeRequestEnabled = false;
									// DISPLAY_MESSAGE holds a string resource name, which is
									// resolved to an ID in this package.
									int messageId = getResources().getIdentifier(oReponse.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE"), "string", getPackageName());
									String message = getResources().getString(messageId);
									CommonViewUtil.showAlertForResult(activityRef, message, i, 23);
									return;
								}
							}
						}
					}

					// After the exit dialog was used, the reply ends the screen instead of showing
					// the completion alert.
					if(exitRequested) {
						super.onBackPressed();
					}else {
						CommonViewUtil.showAlertForResult(activityRef, getResources().getString(ResourceIds.authenticationCompletedMessage), i, 23);
					}
				}else {
					JSONObject oReponse = new JSONObject(serverResponse);
					// A ONE_AUTH_STATUS key marks a poll reply. A non-empty status is submitted
					// through onAuthStatus, and an empty one polls again after 2500 ms.
					if(oReponse.has("ONE_AUTH_STATUS")){
						final String status = oReponse.getString("ONE_AUTH_STATUS");
						if(status != null && !status.equals("")){
							onAuthStatus(status);
						}else{
							// Poll the status again after a short delay
							int delay = 2500;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									onAuthStatus(status);
								}
							}, delay);
						}
					}else {
						CommonViewUtil.cancelSessionTimer();
						if (oReponse.has("STATUS") &&
								oReponse.optJSONArray("STATUS").optJSONObject(0).optString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized")) {
							// The not-authorized message and any other STATUS reply both cancel
							// the session timer above before alerting.
							CommonViewUtil.showAlertForResult(activityRef, getResources().getString(ResourceIds.notAuthorizedMessage), null, 18);
						} else {
							String message;
							String forward = (String) oReponse.get("FORWARD");

							if (oReponse.has("STATUS") && oReponse.getJSONArray("STATUS").length() > 0 && oReponse.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
								message = AppUtils.getStatusMessages(oReponse, activityRef);
								Intent intent = IntentRouter.intentForResponse(oReponse, contextRef, activityRef, OneAuthActivity.class);
								// Push and fingerprint forwards put the mode in the intent, so the
								// next OneAuthActivity takes it from the extra instead of the
								// response.
								if (forward.equals("PUSH_NOTIFICATION_AUTH") || forward.equals("FINGER_PRINT_AUTH")) {
									intent.putExtra("MOBILE_ONE_AUTH_NAME", forward);
								}
								CommonViewUtil.showAlertForResult(activityRef, message, intent, 23);
							} else {
								CommonViewUtil.cancelSessionTimer();
								Intent intent = IntentRouter.intentForForward(oReponse, contextRef);
								// Notifications are unblocked before moving on to the forwarded
								// screen.
								NotificationHelper.setNotificationBlocked(contextRef, false);
								CommonViewUtil.startActivityAndFinish(activityRef, intent);
							}
						}
					}
				}
			}
		}catch(Exception e){Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());}
	}

}
