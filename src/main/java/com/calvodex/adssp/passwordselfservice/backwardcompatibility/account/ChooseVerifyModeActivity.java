/*
 * Lets the user pick how to verify their identity for password self-service and sends that choice
 * to the server. onCreate reads the server's JSON from the "RESPONSE" extra. It fills the
 * alternate email and mobile spinners, hides each mode the response does not enable, and reorders
 * the rows by priority. Each mode's click listener records VerifyVia and SendVia in verifyParams
 * and highlights one icon. The submit button checks the choice and posts verifyParams through
 * ServerPostTask, with this activity as the callback. onResponse then forwards to the next screen
 * or shows an alert, and onActivityResult acts on request codes 6 and 18 once that alert closes.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.DrawableIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.net.TypefaceArrayAdapter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.notification.NotificationHelper;

/**
 * Activity for choosing the mode of verification.
 * 
 */
public class ChooseVerifyModeActivity extends Activity implements DialogCallback, ResponseCallback, ActivityListener {

	/**
	 * Layout elements
	 */
	private Spinner mobileSpinner, emailSpinner;
	/**
	 * The two sub-options of the verification-code row; tapping one shows its own spinner and
	 * hides the other.
	 */
	private RelativeLayout smsCodeLayout, mailCodeLayout;
	private RelativeLayout securityQaLayout, adSecurityQaLayout, authenticatorLayout, msAuthLayout, yubiKeyLayout, duoLayout, rsaLayout, radiusLayout, pushLayout, fingerprintLayout, samlLayout;
	private ImageView mailIcon, smsIcon, securityQaIcon, adSecurityQaIcon, authenticatorIcon, msAuthIcon, yubiKeyIcon, duoIcon, rsaIcon, radiusIcon, pushIcon, fingerprintIcon, samlIcon;
	/**
	 * Static, so it is shared by every instance and replaced with the 13 current icon views each
	 * time onCreate runs; updateSelectedIcon walks it.
	 */
	private static ArrayList imageIcons;
	private TextView headerLabel, mailLabel, smsLabel, securityQaLabel, adSecurityQaLabel, authenticatorLabel, msAuthLabel, yubiKeyLabel, duoLabel, rsaLabel, radiusLabel, pushLabel, fingerprintLabel, samlLabel;
	Button submitButton, homeButton;

	/**
	 * Layout placeholders
	 */
	RelativeLayout firstPlaceholderLayout = null;
	RelativeLayout secondPlaceholderLayout = null;

	/**
	 * other mail and other mobile json objects
	 */
	private JSONObject otherMobileJson;
	private JSONObject otherEmailJson;

	/**
	 * Variable declarations
	 */
	Activity activity = this;
	/**
	 * Handed to ServerPostTask on submit so that the server's answer comes back through
	 * onResponse.
	 */
	private ResponseCallback responseCallback = this;
	private boolean pendingFlag = false;
	/**
	 * Set in onCreate when OTHER_EMAIL has entries; gates the spinner adapter and the
	 * default-entry check on submit.
	 */
	private boolean hasOtherEmails = false;
	private boolean hasOtherMobiles = false;
	/**
	 * Set by every mode listener and never cleared; submit refuses to send until a mode has been
	 * tapped once.
	 */
	private boolean verificationSelected = false;

	final Context	context = this;
	/**
	 * Defaults only; onCreate overwrites these from the response before hiding rows.
	 */
	boolean			showSecurityQa   = false;
	boolean			showAdSecurityQa = true;

	boolean			showGoogleAuth = false;
	boolean			showMsAuth = false;
	boolean			showYubiKey = false;
	boolean			showDuo = false;
	boolean 		showRsa = false;
	boolean 		showRadius = false;
	boolean 		showPush = false;
	boolean 		showFingerprint = false;
	boolean			showSamlIdp = false;

	/**
	 * True when the response has no SHOW_SQA key, in which case only security questions are shown
	 * among the four older modes.
	 */
	boolean			useLegacyFlags = false;

	/**
	 * Request body for the submit post. Every listener writes the same VerifyVia and SendVia keys,
	 * so the last tap wins; submit adds otherMail and otherMobile.
	 */
	private HashMap verifyParams = new HashMap();
	/**
	 * CLIENT_VALUE of the entry whose SERVER_VALUE is "-1"; submit rejects a spinner choice equal
	 * to it.
	 */
	String defaultMobile = null;
	String defaultEmail = null;

	/**
	 * Must run after onCreate has looked up every layout, icon and spinner, because each listener
	 * dereferences those fields. Each listener sets the two code options' padding, shows at most
	 * one spinner and highlights its own icon.
	 */
	public void setupSelectionListeners() {
		RelativeLayout.LayoutParams emailLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mobileLayoutParams = new RelativeLayout.LayoutParams(50, RelativeLayout.LayoutParams.WRAP_CONTENT);


		// The mail option gets right padding only while the SMS option gets bottom padding too;
		// SendVia "MAIL" is what onResponse later passes on to the VerifyCode screen.
		mailCodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.VISIBLE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(mailIcon);
				verifyParams.put("VerifyVia", "verCode");
				verifyParams.put("SendVia", "MAIL");
				verificationSelected = true;
			}
		});

		// Delegates so that onRequestPermissionsResult can repeat the SMS selection through
		// performClick.
		smsCodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectVerCodeSms();
			}
		});
		// Modes that send no code still put SendVia "SMS", which replaces any "MAIL" left by an
		// earlier tap on the mail option.
		securityQaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(smsCodeLayout);
				setRightAndBottomPadding(mailCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(securityQaIcon);
				verifyParams.put("VerifyVia", "securityQA");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		adSecurityQaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(smsCodeLayout);
				setRightAndBottomPadding(mailCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(adSecurityQaIcon);
				verifyParams.put("VerifyVia", "ADSecurityQA");
                verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		// Same pattern as the security-question listener; only the icon and the VerifyVia string
		// differ, and that string is sent to the server unchanged.
		authenticatorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(smsCodeLayout);
				setRightAndBottomPadding(mailCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(authenticatorIcon);
				verifyParams.put("VerifyVia", "authenticator");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		msAuthLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(smsCodeLayout);
				setRightAndBottomPadding(mailCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(msAuthIcon);
				verifyParams.put("VerifyVia", "MS_AUTH");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		yubiKeyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(smsCodeLayout);
				setRightAndBottomPadding(mailCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(yubiKeyIcon);
				verifyParams.put("VerifyVia", "YK_AUTH");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		// Duo and the listeners below reset the mail padding before the SMS padding; the order
		// makes no difference because each call sets all four paddings.
		duoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(duoIcon);
				verifyParams.put("VerifyVia", "DuoWeb");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		rsaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(rsaIcon);
				verifyParams.put("VerifyVia", "RSA");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		radiusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(radiusIcon);
				verifyParams.put("VerifyVia", "RADIUS");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		pushLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(pushIcon);
				verifyParams.put("VerifyVia", "PUSH_NOTIFICATION_AUTH");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		fingerprintLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(fingerprintIcon);
				verifyParams.put("VerifyVia", "FINGER_PRINT_AUTH");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});
		samlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightAndBottomPadding(mailCodeLayout);
				setRightAndBottomPadding(smsCodeLayout);
				emailSpinner.setVisibility(View.GONE);
				mobileSpinner.setVisibility(View.GONE);
				updateSelectedIcon(samlIcon);
				verifyParams.put("VerifyVia", "SAML_IDP_AUTH");
				verifyParams.put("SendVia", "SMS");
				verificationSelected = true;
			}
		});

	}

	/**
	 * Reorders the mode rows inside the container. VERIFICATION_ID picks a layout from the array
	 * (ID n is element n-1), and PRIORITY picks its position. Example:
	 * {"1":{"VERIFICATION_ID":3,"PRIORITY":1},"2":{"VERIFICATION_ID":1,"PRIORITY":2}} puts the
	 * authenticator row in slot 0 and the security-question row in slot 1. The container then gets
	 * those two rows in that order. Rows not named in the JSON are not added back, so they leave
	 * the screen.
	 */
	public void applyVerificationOrder(JSONObject verificationDetails) {
		try {
			LinearLayout appRoot = (LinearLayout) findViewById(ViewIds.verificationModesContainer);
			RelativeLayout secQ = (RelativeLayout) findViewById(ViewIds.securityQaLayout);
			RelativeLayout verCode = (RelativeLayout) findViewById(ViewIds.verCodeLayout);
			RelativeLayout authApp = (RelativeLayout) findViewById(ViewIds.authenticatorLayout);
			RelativeLayout msAuth = (RelativeLayout) findViewById(ViewIds.msAuthLayout);
			RelativeLayout yubikey = (RelativeLayout) findViewById(ViewIds.yubiKeyLayout);

			// Order matters: index i must hold the layout for VERIFICATION_ID i+1.
			RelativeLayout[] verificationLayouts = {
					secQ,                                                           //VERIFICATION_ID 1
					verCode,                                                        //VERIFICATION_ID 2
					authApp,                                                        //VERIFICATION_ID 3
					(RelativeLayout) findViewById(ViewIds.duoLayout),    //VERIFICATION_ID 4
					(RelativeLayout) findViewById(ViewIds.rsaLayout),    //VERIFICATION_ID 5
					(RelativeLayout) findViewById(ViewIds.radiusLayout),    //VERIFICATION_ID 6
					(RelativeLayout) findViewById(ViewIds.pushLayout),  //VERIFICATION_ID 7
					(RelativeLayout) findViewById(ViewIds.fingerprintLayout),  //VERIFICATION_ID 8
					(RelativeLayout) findViewById(ViewIds.verificationId9Layout),                         //VERIFICATION_ID 9
					(RelativeLayout) findViewById(ViewIds.verificationId10Layout),          //VERIFICATION_ID 10
					(RelativeLayout) findViewById(ViewIds.samlLayout),        //VERIFICATION_ID 11
					(RelativeLayout) findViewById(ViewIds.adSecurityQaLayout),      //VERIFICATION_ID 12
					msAuth,                                                         //VERIFICATION_ID 13
					yubikey};                                                       //VERIFICATION_ID 14

			List<RelativeLayout> originalOrder = new ArrayList<RelativeLayout>(Arrays.asList(verificationLayouts));
			List<Integer> priorityList = new ArrayList<Integer>();//being read from JSON

			// Detaching every row first is required, because a view can have only one parent and
			// each row is re-added below.
			if (appRoot.getChildCount() > 0) {
				appRoot.removeAllViews();
			}

			// Only keys "1" to "14" are read; any other key in the JSON is ignored.
			for(int i = 1; i <= 14; i++) {  //there are 14 possible verification modes
				String key = String.valueOf(i);
				if (verificationDetails.has(key)) {
					JSONObject verificationObject = verificationDetails.getJSONObject(key);
					int id = verificationObject.getInt("VERIFICATION_ID");
					int priority = verificationObject.getInt("PRIORITY");
					int correctPriority = priority-1;
					// An ID or PRIORITY outside 1 to 14 throws an index exception, which the catch
					// below logs, after the container has already been emptied.
					originalOrder.set(correctPriority, verificationLayouts[id-1]);
					// A repeated PRIORITY lists the same slot twice, so the same view would be
					// added twice. Android rejects that with an exception, caught below, and the
					// rows added before it stay.
					priorityList.add(correctPriority);
				}
			}
			// Sorting the slot numbers turns the lowest PRIORITY into the first row.
			Collections.sort(priorityList);

			for(int i = 0; i < priorityList.size(); i++) {
				appRoot.addView(originalOrder.get(priorityList.get(i)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
		}

	}

	/**
	 * Clears the bottom padding; used on the code option whose spinner is being shown. The
	 * dimension resource is in pixels and the cast truncates any fraction.
	 */
	public void setRightPadding(RelativeLayout currentLayout) {
		currentLayout.setPadding(0, 0, (int) getResources().getDimension(DimenIds.optionPaddingRight),0);
	}

	/**
	 * Used on a code option that is not selected, or on both when any other mode is tapped.
	 */
	public void setRightAndBottomPadding(RelativeLayout currentLayout) {
		currentLayout.setPadding(0, 0, (int) getResources().getDimension(DimenIds.optionPaddingRight),(int) getResources().getDimension(DimenIds.optionPaddingBottom));
	}

	/**
	 * Shows the mobile spinner and records verCode over SMS; the SMS option's click listener and
	 * onRequestPermissionsResult both reach this.
	 */
	public void selectVerCodeSms() {
		setRightPadding(smsCodeLayout);
		setRightAndBottomPadding(mailCodeLayout);
		mobileSpinner.setVisibility(View.VISIBLE);
		emailSpinner.setVisibility(View.GONE);
		updateSelectedIcon(smsIcon);
		verifyParams.put("VerifyVia", "verCode");
		verifyParams.put("SendVia", "SMS");
		verificationSelected = true;
	}


	/**
	 * View.equals is identity, so only the passed icon gets the selected drawable and every other
	 * icon in imageIcons gets the unselected one. An icon not in the list leaves all of them
	 * unselected.
	 */
	public void updateSelectedIcon(ImageView icon) {
		Iterator<ImageView> iterator = imageIcons.iterator();
		while (iterator.hasNext()) {
			ImageView imageIcon = iterator.next();
			if (icon.equals(imageIcon)) { // if icon found
				imageIcon.setImageResource(DrawableIds.selectedModeIcon);
			}
			else {
				imageIcon.setImageResource(DrawableIds.unselectedModeIcon);
			}
		}
	}

	@Override
	public void onNoClicked(Activity calledActivity) {
		// DialogCallback: closes the dialog activity that reported the click.
		calledActivity.finish();
	}

	@Override
	public void onYesClicked(Activity calledActivity) {
		// Closes the dialog, then opens the system app-details settings page for this package.
		calledActivity.finish();
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		i.setData(uri);
		startActivityForResult(i, 50);
	}

	/**
	 * This method is called when response from ADSSP server is received. Checks
	 * for error json in the response received from the server, process the response and triggers further action.
	 * 
	 * @param response
	 *            response received from the server
	 */
	@Override
	public void onResponse(String response) {
		try {
			// Stops the session timer that onCreate started, before either branch runs.
			CommonViewUtil.cancelSessionTimer();
			if (AppUtils.hasErrorJson(response)) {
				JSONObject responseJson = new JSONObject(response);
				String errormsg = responseJson.getString("ERROR");
				Intent homeIntent = new Intent();
				// Cleared before the alert; request code 18 sends the user home in
				// onActivityResult when the alert closes.
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, errormsg, homeIntent, 18);
				return;
			}
			JSONObject responseJson = new JSONObject(response);

			// Read before the success check, so a response without FORWARD throws and is only
			// logged.
			String forward = (String) responseJson.get("FORWARD");
			if(AppUtils.isSuccessJson(responseJson)) {
				Intent in = IntentRouter.intentForForward(responseJson, this);
				// Only the VerifyCode screen receives SendVia, so it can tell whether the code
				// went by mail or SMS.
				if(forward.equals("VerifyCode")) {
					String sendVia = (String) verifyParams.get("SendVia");
					if(!AppUtils.isNullOrEmpty(sendVia)) {
						in.putExtra("SendVia",sendVia);
					}
				}
				CommonViewUtil.cancelSessionTimer();
				CommonViewUtil.startActivityAndFinish(activity, in);			
			} else {
				String messageString=AppUtils.getStatusMessages(responseJson, activity);
				// On failure the alert carries an Intent that relaunches this screen with the new
				// response. Case 6 in onActivityResult starts the Intent found under EXTRA_INTENT
				// in the result.
				Intent in = new Intent(this,  ChooseVerifyModeActivity.class);
				String sendVia = (String) verifyParams.get("SendVia");
				if(!AppUtils.isNullOrEmpty(sendVia)) {
					in.putExtra("SendVia",sendVia);
				}
				in.putExtra("RESPONSE", responseJson.toString());
				CommonViewUtil.showAlertForResult(activity, messageString, in, 6);
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The codes match the alerts opened in onResponse; 6 relaunches with the server's latest
		// response and 18 goes home. Any other code is ignored.
		switch (requestCode){
		case 6:	
			try {
				// A null result Intent throws inside the try and is only logged.
				Intent in = (Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if(in !=null) {
					CommonViewUtil.startActivityAndFinish(activity, in);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
			}
			break;

		case 18:	
			try { 
				AppUtils.goHome(activity);
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
			} 
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Only when showThrottledToast returns true does the press log out and finish; otherwise
		// the press is consumed and only the toast shows.
		if(CommonViewUtil.showThrottledToast(activity, ResourceIds.backPressMessage)){
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before any findViewById call below, or every lookup returns
		// null.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.chooseVerifyMode);

		String appName = getResources().getString(ResourceIds.appName);
		String title = getResources().getString(ResourceIds.chooseVerifyModeTitle);
		CommonViewUtil.updateButtonBar(activity, appName, title, false);

		mobileSpinner = (Spinner) findViewById(ViewIds.mobileSpinner);
		emailSpinner = (Spinner) findViewById(ViewIds.emailSpinner);

		smsCodeLayout = (RelativeLayout) findViewById(ViewIds.smsCodeLayout);
		mailCodeLayout = (RelativeLayout) findViewById(ViewIds.mailCodeLayout);

		securityQaLayout = (RelativeLayout) findViewById(ViewIds.securityQaLayout);
		adSecurityQaLayout = (RelativeLayout) findViewById(ViewIds.adSecurityQaLayout);
		authenticatorLayout = (RelativeLayout) findViewById(ViewIds.authenticatorLayout);
		msAuthLayout = (RelativeLayout) findViewById(ViewIds.msAuthLayout);
		yubiKeyLayout = (RelativeLayout) findViewById(ViewIds.yubiKeyLayout);
		duoLayout = (RelativeLayout) findViewById(ViewIds.duoLayout);
		rsaLayout = (RelativeLayout) findViewById(ViewIds.rsaLayout);
		radiusLayout = (RelativeLayout) findViewById(ViewIds.radiusLayout);
		pushLayout = (RelativeLayout) findViewById(ViewIds.pushLayout);
		fingerprintLayout = (RelativeLayout) findViewById(ViewIds.fingerprintLayout);
		samlLayout = (RelativeLayout) findViewById(ViewIds.samlLayout);

		mailIcon = (ImageView) findViewById(ViewIds.mailIcon);
		smsIcon = (ImageView) findViewById(ViewIds.smsIcon);
		securityQaIcon = (ImageView) findViewById(ViewIds.securityQaIcon);
		adSecurityQaIcon = (ImageView) findViewById(ViewIds.adSecurityQaIcon);
		authenticatorIcon = (ImageView) findViewById(ViewIds.authenticatorIcon);
		msAuthIcon = (ImageView) findViewById(ViewIds.msAuthIcon);
		yubiKeyIcon = (ImageView) findViewById(ViewIds.yubiKeyIcon);
		duoIcon = (ImageView) findViewById(ViewIds.duoIcon);
		rsaIcon = (ImageView) findViewById(ViewIds.rsaIcon);
		radiusIcon = (ImageView) findViewById(ViewIds.radiusIcon);
		pushIcon = (ImageView) findViewById(ViewIds.pushIcon);
		fingerprintIcon = (ImageView) findViewById(ViewIds.fingerprintIcon);
		samlIcon = (ImageView) findViewById(ViewIds.samlIcon);


		// The icon group that updateSelectedIcon switches between; it holds all 13 mode icons and
		// no other views.
		imageIcons = new ArrayList<ImageView>();
		imageIcons.add(mailIcon);
		imageIcons.add(smsIcon);
		imageIcons.add(securityQaIcon);
		imageIcons.add(adSecurityQaIcon);
		imageIcons.add(authenticatorIcon);
		imageIcons.add(msAuthIcon);
		imageIcons.add(yubiKeyIcon);
		imageIcons.add(duoIcon);
		imageIcons.add(rsaIcon);
		imageIcons.add(radiusIcon);
		imageIcons.add(pushIcon);
		imageIcons.add(fingerprintIcon);
		imageIcons.add(samlIcon);

		headerLabel = (TextView) findViewById(ViewIds.headerLabel);
		mailLabel = (TextView) findViewById(ViewIds.mailLabel);
		smsLabel = (TextView) findViewById(ViewIds.smsLabel);
		securityQaLabel = (TextView) findViewById(ViewIds.securityQaLabel);
		adSecurityQaLabel = (TextView) findViewById(ViewIds.adSecurityQaLabel);
		authenticatorLabel = (TextView) findViewById(ViewIds.authenticatorLabel);
		msAuthLabel = (TextView) findViewById(ViewIds.msAuthLabel);
		yubiKeyLabel = (TextView) findViewById(ViewIds.yubiKeyLabel);
		duoLabel = (TextView) findViewById(ViewIds.duoLabel);
		rsaLabel = (TextView) findViewById(ViewIds.rsaLabel);
		radiusLabel = (TextView) findViewById(ViewIds.radiusLabel);
		pushLabel = (TextView) findViewById(ViewIds.pushLabel);
		fingerprintLabel = (TextView) findViewById(ViewIds.fingerprintLabel);
		samlLabel = (TextView) findViewById(ViewIds.samlLabel);

		headerLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		mailLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		smsLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		securityQaLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		adSecurityQaLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		authenticatorLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		msAuthLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		yubiKeyLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		duoLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		rsaLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		radiusLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		pushLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		fingerprintLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
		samlLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));

		// Listeners are attached before the try, so the buttons and rows respond even if reading
		// the response fails later.
		bindFooterButtons();
		setupSelectionListeners();
		try {

			Bundle bundle = getIntent().getExtras();
			// A missing extras bundle or "RESPONSE" string throws here; the catch logs it and
			// every mode row stays visible.
			JSONObject responseJson = new JSONObject(bundle.getString("RESPONSE"));
			if(responseJson.has("VERIFICATION_DETAILS")) {
				applyVerificationOrder(responseJson.getJSONObject("VERIFICATION_DETAILS"));
			}
			// The timer runs from here until onResponse cancels it.
			CommonViewUtil.startSessionTimer(activity, responseJson);
			// Holds the SERVER_VALUEs already seen, so a repeated SERVER_VALUE keeps only its
			// first CLIENT_VALUE. Example: entries "0"(a,"-1"), "1"(b,"2"), "2"(c,"2") give the
			// list [a, b], and defaultEmail becomes "a".
			ArrayList arrTemp = null;
			arrTemp = new ArrayList();
			// Both keys are required; a missing one throws and skips all visibility handling
			// below.
			otherMobileJson = (JSONObject) responseJson.get("OTHER_MOBILE");
			otherEmailJson  = (JSONObject) responseJson.get("OTHER_EMAIL");
			List<String> otherMailList   =  new ArrayList<String>();
			List<String> otherMobileList = new ArrayList<String>();
			if(otherEmailJson.length() > 0)
			{
				hasOtherEmails = true;
				for(int i=0; i<otherEmailJson.length(); i++) {
					// Entries must be keyed "0" to length-1; a gap in the keys throws.
					JSONObject emailjson = (JSONObject) otherEmailJson.get(Integer.toString(i));
					String clientValueMail = (String) emailjson.get("CLIENT_VALUE");
					// The default entry is still added to the list; submit rejects it if chosen.
					if(emailjson.getString("SERVER_VALUE").equals("-1"))
						defaultEmail = clientValueMail;
					String serverValueMail = (String) emailjson.get("SERVER_VALUE");
					if(!arrTemp.contains(serverValueMail)) {
						otherMailList.add(clientValueMail);
						arrTemp.add(serverValueMail);
					}
				}
			}

			// Cleared so the mobile list is de-duplicated on its own.
			arrTemp.clear();

			if(otherMobileJson.length()>0)
			{
				hasOtherMobiles = true;
				for(int i=0; i<otherMobileJson.length(); i++) {
					JSONObject mobilejson = (JSONObject) otherMobileJson.get(Integer.toString(i));
					String clientValuePhone = (String) mobilejson.get("CLIENT_VALUE");
					if(mobilejson.getString("SERVER_VALUE").equals("-1"))
						defaultMobile = clientValuePhone;
					String serverValuePhone = (String) mobilejson.get("SERVER_VALUE");
					if(!arrTemp.contains(serverValuePhone)) {
						otherMobileList.add(clientValuePhone);
						arrTemp.add(serverValuePhone);
					}
				}
			}

			if(hasOtherEmails) {
				TypefaceArrayAdapter otherMailAdapter = new TypefaceArrayAdapter(context,
						android.R.layout.simple_spinner_dropdown_item, otherMailList, activity);
				otherMailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				emailSpinner.setAdapter(otherMailAdapter);
				// Spinners start hidden and appear only when their code option is tapped.
				emailSpinner.setVisibility(View.GONE);
			} 

			if(hasOtherMobiles) {
				TypefaceArrayAdapter otherMobileAdapter = new TypefaceArrayAdapter(context,
						android.R.layout.simple_spinner_dropdown_item, otherMobileList, activity);
				otherMobileAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mobileSpinner.setAdapter(otherMobileAdapter);
				mobileSpinner.setVisibility(View.GONE);
			}

			// With neither list the whole code row is hidden; otherwise only the option whose list
			// is empty goes. Only one branch of this chain runs.
			if(!hasOtherEmails && !hasOtherMobiles) {
				RelativeLayout verCodeLayout = (RelativeLayout) findViewById(ViewIds.verCodeLayout);
				if(verCodeLayout != null)
					verCodeLayout.setVisibility(View.GONE);
			} else if (!hasOtherEmails) {
				if (mailCodeLayout != null) {
					mailCodeLayout.setVisibility(View.GONE);
				}
			} else if (!hasOtherMobiles) {
				if (smsCodeLayout != null) {
					smsCodeLayout.setVisibility(View.GONE);
				}
			}

			useLegacyFlags = true;
			if(responseJson.has("SHOW_SQA")) {
				useLegacyFlags = false;
			}
			if(useLegacyFlags) {
				showSecurityQa  = true;
				showGoogleAuth  = false;
				showMsAuth      = false;
				showYubiKey 	= false;
			} else {
				// In this branch SHOW_SQA and SHOW_GA are required, since getBoolean throws on a
				// missing key; SHOW_MS and SHOW_YK default to false.
				showSecurityQa = responseJson.getBoolean("SHOW_SQA");
				showGoogleAuth = responseJson.getBoolean("SHOW_GA");
				showMsAuth = responseJson.has("SHOW_MS") && responseJson.getBoolean("SHOW_MS");
				showYubiKey = responseJson.has("SHOW_YK") && responseJson.getBoolean("SHOW_YK");
			}

			if (!showSecurityQa) {
				securityQaLayout.setVisibility(View.GONE);
			}
			if (!showGoogleAuth) {
				authenticatorLayout.setVisibility(View.GONE);
			}
			if (!showMsAuth) {
				msAuthLayout.setVisibility(View.GONE);
			}
			if (!showYubiKey) {
				yubiKeyLayout.setVisibility(View.GONE);
			}

			// Replaces the field's default of true; the row shows only if the key is present and
			// true.
			showAdSecurityQa = (responseJson.has("SHOW_AD_SEC_QA") && responseJson.getBoolean("SHOW_AD_SEC_QA"));
			if (!showAdSecurityQa) {
				adSecurityQaLayout.setVisibility(View.GONE);
			}

			// Each of these flags is optional and counts as false when absent.
			showDuo = ((responseJson.has("SHOW_DUO")) && (responseJson.getBoolean("SHOW_DUO")));
			showRsa = ((responseJson.has("SHOW_RSA")) && (responseJson.getBoolean("SHOW_RSA")));
			showRadius = ((responseJson.has("SHOW_RADIUS")) && (responseJson.getBoolean("SHOW_RADIUS")));
			showPush = ((responseJson.has("SHOW_PUSH")) && (responseJson.getBoolean("SHOW_PUSH")));
			showFingerprint = ((responseJson.has("SHOW_FP")) && (responseJson.getBoolean("SHOW_FP")));
			showSamlIdp = ((responseJson.has("SHOW_SAML_IDP")) && (responseJson.getBoolean("SHOW_SAML_IDP")));

			if (!showDuo) {
				duoLayout.setVisibility(View.GONE);
			}
			if (!showRsa) {
				rsaLayout.setVisibility(View.GONE);
			}
			if (!showRadius) {
				radiusLayout.setVisibility(View.GONE);
			}
			if (!showPush) {
				pushLayout.setVisibility(View.GONE);
			}
			if (!showFingerprint) {
				fingerprintLayout.setVisibility(View.GONE);
			}
			if (!showSamlIdp) {
				samlLayout.setVisibility(View.GONE);
			}

		}catch(Exception ex){
			ex.printStackTrace();
			Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
		} 

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated options menu appear.
		getMenuInflater().inflate(MenuIds.optionsMenu, menu);
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Lets AppUtils know which activity was paused last.
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 50 granted: performClick runs the SMS option's listener, which selects SMS exactly
		// as a tap would.
		case 50:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				smsCodeLayout.performClick();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity ChooseVerifyModeActivity");
		// If NotificationHelper reports a notification intent waiting for this screen, it is
		// started here.
		if(NotificationHelper.updateCurrentActivity(activity)) {
			Intent pendingIntent = NotificationHelper.getPendingIntent(activity);
			if (pendingIntent != null) {
				startActivity(pendingIntent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Logs only; no state is released.
		Log.d("ADSSPApplication","Application stopped Activity ChooseVerifyModeActivity");
	}


	/**
	 * Needs the content view already set; called from onCreate before the response is read.
	 */
	public void bindFooterButtons(){
		submitButton = (Button)findViewById(ViewIds.submitButton);
		homeButton = (Button)findViewById(ViewIds.homeButton);
		final Context thisActivity = this;

		submitButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				try {
					// This default message means no mode has been picked yet; the checks below
					// replace it when a default entry is chosen.
					int resourceId = ResourceIds.selectVerifyModeMessage;
					boolean emailMobileSame = false;
					// Only a visible spinner is checked, so the default entry is refused only when
					// its code option is the current selection.
					if(hasOtherEmails && emailSpinner.getVisibility() == View.VISIBLE) {
						String selectedMail = (String) emailSpinner.getSelectedItem();
						if((defaultEmail != null) && (defaultEmail.equals(selectedMail))) {
							emailMobileSame = true;
							resourceId = ResourceIds.invalidEmailSelectionMessage;
						}
					}
					// If both checks matched, the mobile message would win because it is assigned
					// last.
					if(hasOtherMobiles && mobileSpinner.getVisibility() == View.VISIBLE) {
						String selectedMobile = (String) mobileSpinner.getSelectedItem();
						if((defaultMobile != null) && (defaultMobile.equals(selectedMobile))) {
							emailMobileSame = true;
							resourceId = ResourceIds.invalidMobileSelectionMessage;
						}
					}

					if(verificationSelected && !emailMobileSame) {

						// These positions index the de-duplicated lists, not the JSON keys. In the
						// example above, picking "b" sends "1". A spinner with no items gives -1
						// (INVALID_POSITION).
						verifyParams.put("otherMail", Integer.valueOf(emailSpinner.getSelectedItemPosition()).toString());
						verifyParams.put("otherMobile", Integer.valueOf(mobileSpinner.getSelectedItemPosition()).toString());
						AppUtils.putStringPref("otherMail", Integer.valueOf(emailSpinner.getSelectedItemPosition()).toString());
						AppUtils.putStringPref("otherMobile", Integer.valueOf(mobileSpinner.getSelectedItemPosition()).toString());
						AppUtils.putStringPref("SendVia", (String) verifyParams.get("SendVia")); 
						// One timestamp is shared by the auth headers and the task, so both
						// describe the same request.
						Date timeStamp = new Date();
						// Receives the same params map and request path that the post below uses.
						AppUtils.putOneAuthHeaders(timeStamp, thisActivity, verifyParams, "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");
						String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+"PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
						// With no network only a generic alert appears and nothing is sent.
						if(!CommonViewUtil.isNetworkAvailable(activity)){
							CommonViewUtil.showGenericAlert(activity);
						} else {
							// Posts verifyParams to the URL, shows the progress message, and
							// reports back through responseCallback to onResponse.
							ServerPostTask serverTask = new ServerPostTask(verifyParams, activity, activity.getResources().getString(ResourceIds.progressMessage), responseCallback);
							serverTask.setTimestamp(timeStamp);
							serverTask.execute(url);
						}
					} else {
						CommonViewUtil.showAlert(thisActivity, activity.getResources().getString(resourceId));
					}	 
				} catch(Exception ex) {
					ex.printStackTrace();
					Log.d("ADSSPApplication"," Exception occurred:  "+ex.getMessage());
				}							
			}

		});

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout needs the network; offline, only a generic alert appears.
				if(CommonViewUtil.isNetworkAvailable(activity)){
					AppUtils.logoutAndGoHome(activity, true);
				} else {
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}


}
