/*
 * Shows the other email addresses and mobile numbers sent by the server in the intent's RESPONSE
 * extra, lets the user pick one channel, and posts that choice back to the password self-service
 * endpoint. onCreate parses OTHER_EMAIL and OTHER_MOBILE into two spinners and hides a section
 * whose object is empty. Tapping a section reveals its spinner and records SendVia in the shared
 * sendViaParams map. The send button then checks that map and the optionChosen and has*Options
 * flags before starting a ServerPostTask. Its reply arrives in onResponse, which forwards to the
 * next screen or shows an alert whose result returns through onActivityResult.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

/**
 * Acts as its own dialog, network-response and activity listener, so the same instance receives
 * dialog taps, server replies and lifecycle calls.
 */
public class ChooseRecipientActivity extends Activity implements DialogCallback,ResponseCallback,ActivityListener{
	/**
	 * Keyed by decimal indices "0", "1", ... rather than held in a JSON array; each entry has a
	 * CLIENT_VALUE shown to the user and a SERVER_VALUE, where "-1" marks the placeholder entry.
	 */
	private JSONObject otherEmailOptions;
	private JSONObject otherMobileOptions;
	private Spinner mobileSpinner;
	private Spinner emailSpinner;
	private RelativeLayout mobileLayout;
	private RelativeLayout emailLayout;
	private ImageView emailIcon;
	private ImageView smsIcon;
	private TextView titleText;
	private TextView footerText;
	private TextView subtitleText;
	Button sendButton;
	Button continueButton;
	RelativeLayout firstLayout = null;
	RelativeLayout secondLayout = null;
	Activity activity = this;
	Context context = this;
	private ResponseCallback callback = this;
	/**
	 * Set in onCreate only when the matching JSON object has at least one entry; the send button
	 * checks them before reading a spinner.
	 */
	private boolean hasEmailOptions = false;
	private boolean hasMobileOptions = false;
	/**
	 * Becomes true on the first tap of either section and is never reset, so sending is refused
	 * until one section has been tapped.
	 */
	private boolean optionChosen = false;
	/**
	 * Request parameters for the send call: SendVia is set to MAIL or SMS by the section handlers,
	 * and otherMail, otherMobile and auth headers are added just before posting. The map outlives
	 * the post so onResponse can still read SendVia.
	 */
	private HashMap sendViaParams = new HashMap();
	/**
	 * CLIENT_VALUE of the placeholder entry; stays null when no entry has SERVER_VALUE "-1", which
	 * turns off the placeholder check in the send button.
	 */
	String mobileDefaultValue = null;
	String emailDefaultValue = null;

	/**
	 * Declining the dialog just closes the activity passed in.
	 */
	@Override
	public void onNoClicked(Activity activity) {

		activity.finish();
	}
	/**
	 * Accepting closes the given activity and opens this app's system details page under request
	 * code 50; onActivityResult has no case for 50, so nothing runs there on return.
	 */
	@Override
	public void onYesClicked(Activity activity) {
		activity.finish();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);

		startActivityForResult(intent, 50);
	}

/**
 * An error JSON shows its ERROR text under request code 18, which leads home. A success reply is
 * routed by its FORWARD value, and for VerifyCode the chosen SendVia travels along. Any other
 * reply shows its status messages under code 5.
 */
@Override
public void onResponse(String results) {
	try {
		// Stops the session timer started in onCreate before any branch runs.
		CommonViewUtil.cancelSessionTimer();
		if(AppUtils.hasErrorJson(results)){
			JSONObject responseObject = new JSONObject(results);
			String message=responseObject.getString("ERROR");
			Intent intent = new Intent();
			HomeActivity.homeRequestEnabled = false;
			CommonViewUtil.showAlertForResult(activity,message,intent,18);
		}else{
			JSONObject responseObject = new JSONObject(results);
			String forward = (String)responseObject.get("FORWARD");
			if(AppUtils.isSuccessJson(responseObject)){
				Intent intent = IntentRouter.intentForForward(responseObject, this);
				if(forward.equals("VerifyCode")){
					String sendVia = (String)sendViaParams.get("SendVia");
					if(!AppUtils.isNullOrEmpty(sendVia)){
						intent.putExtra("SendVia",sendVia);
					}
				}
				CommonViewUtil.startActivityAndFinish(activity,intent);
			}else{

				String message = AppUtils.getStatusMessages(responseObject,activity);
				// Relaunch intent for this screen carrying the new RESPONSE; onActivityResult case
				// 5 expects it back under Intent.EXTRA_INTENT and starts it.
				Intent intent = new Intent(this,ChooseRecipientActivity.class);
				intent.putExtra("RESPONSE",responseObject.toString());
				CommonViewUtil.showAlertForResult(activity, message, intent, 5);
			}
		}
	} catch (Exception e) {
		Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
	}
}



/**
 * Receives the results of alerts raised in onResponse: code 5 starts the returned intent and
 * finishes this screen, and code 18 goes home. An exception in either case is only logged and the
 * screen stays.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch(requestCode){
		case 5 : try{
			Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);
			if(intent!=null){
			CommonViewUtil.startActivityAndFinish(activity, intent);
		}}catch(Exception ex){
			Log.d("ADSSPApplication", " Exception occurred:  "+ex.getMessage());
		}
		break;
		case 18 : try{
			AppUtils.goHome(activity);
		}catch(Exception ex){
			Log.d("ADSSPApplication", " Exception occurred:  "+ex.getMessage());
		}
		break;
	}
}

/**
 * Logs out and leaves only when showThrottledToast returns true; otherwise the press is absorbed
 * after the toast.
 */
@Override
public void onBackPressed(){
	if(CommonViewUtil.showThrottledToast(activity,StringIds.backPressMessage)){
		AppUtils.logoutAndGoHome(activity,true);
		super.onBackPressed();
	}
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// requestWindowFeature must run before setContentView, or the platform throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	CommonViewUtil.applyScreenOrientation(activity);
	setContentView(LayoutIds.chooseRecipient);
	String menuVerify = getResources().getString(StringIds.chooseRecipientTitle);
	String description = getResources().getString(StringIds.chooseRecipientDescription);
	CommonViewUtil.updateButtonBar(activity,menuVerify,description,false);
	mobileSpinner = (Spinner) findViewById(ViewIds.mobileSpinner);
	emailSpinner = (Spinner) findViewById(ViewIds.emailSpinner);
	mobileLayout = (RelativeLayout) findViewById(ViewIds.mobileLayout);
	emailLayout = (RelativeLayout) findViewById(ViewIds.emailLayout);
	emailIcon = (ImageView) findViewById(ViewIds.emailIcon);
	smsIcon = (ImageView) findViewById(ViewIds.smsIcon);
	titleText = (TextView)findViewById(ViewIds.titleText);
	subtitleText = (TextView)findViewById(ViewIds.subtitleText);
	footerText = (TextView)findViewById(ViewIds.footerText);
	titleText.setTypeface(CommonViewUtil.getAppTypeface(activity));
	subtitleText.setTypeface(CommonViewUtil.getAppTypeface(activity));
	footerText.setTypeface(CommonViewUtil.getAppTypeface(activity));
	// Buttons and section listeners are wired before parsing, so they are set even when the
	// parsing below throws.
	setupButtons();
	setupOptionListeners();
	try {
		// Everything below depends on the RESPONSE extra; a missing or malformed one is only
		// logged, and the spinners stay empty.
		String response=getIntent().getExtras().getString("RESPONSE");
		JSONObject responseObject = new JSONObject(response);
		CommonViewUtil.startSessionTimer(activity,responseObject);
		List mobileOptionsList = new ArrayList<String>();
		List emailOptionsList = new ArrayList<String>();
		// Holds SERVER_VALUEs already added so an entry repeating one is skipped and the first
		// CLIENT_VALUE wins. Example: entries 0 = (a, "1") and 1 = (b, "1") give the list [a].
		ArrayList seenEmailServerValues = new ArrayList();
		otherMobileOptions = (JSONObject)responseObject.get("OTHER_MOBILE");
		otherEmailOptions = (JSONObject)responseObject.get("OTHER_EMAIL");
		if(otherEmailOptions.length() > 0){
			hasEmailOptions = true;
			// Entries are fetched by key "0" up to length-1, so the keys must run without gaps or
			// get throws and the rest of onCreate is skipped.
			for(int i =0; i < otherEmailOptions.length(); i++){
				JSONObject otherEmail = (JSONObject)otherEmailOptions.get(Integer.toString(i));
				String clientValue = (String) otherEmail.get("CLIENT_VALUE");
				// The placeholder is remembered as the default but still added to the list, so it
				// can be the selected item.
				if(otherEmail.getString("SERVER_VALUE").equals("-1")){
					emailDefaultValue = clientValue;
				}
				String serverValue = (String) otherEmail.get("SERVER_VALUE");
				if(!seenEmailServerValues.contains(serverValue)){
					emailOptionsList.add(clientValue);
					seenEmailServerValues.add(serverValue);
				}
			}

		}
		// Cleared so the mobile pass dedupes on its own; a mobile entry sharing a server value
		// with an email entry still appears.
		seenEmailServerValues.clear();
		if(otherMobileOptions.length()>0){
			hasMobileOptions = true;
			for(int i = 0; i < otherMobileOptions.length(); i++){
				JSONObject otherMobile = (JSONObject)otherMobileOptions.get(Integer.toString(i));
				String clientValue = (String) otherMobile.get("CLIENT_VALUE");
				if(otherMobile.getString("SERVER_VALUE").equals("-1")){
					mobileDefaultValue = clientValue;
				}
				String serverValue = (String)otherMobile.get("SERVER_VALUE");
				if(!seenEmailServerValues.contains(serverValue)){
					mobileOptionsList.add(clientValue);
					seenEmailServerValues.add(serverValue);
				}

			}
		}
		// With no entries the whole section is hidden and cannot be tapped; with entries the
		// spinner is filled but kept hidden until its section is tapped.
		if(!hasEmailOptions){
			emailLayout.setVisibility(View.GONE);
		}else{
			ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,emailOptionsList);
			emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			emailSpinner.setAdapter(emailAdapter);
			emailSpinner.setVisibility(View.GONE);
		}
		if(!hasMobileOptions){
			mobileLayout.setVisibility(View.GONE);
		}else{
			ArrayAdapter<String > mobileAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,mobileOptionsList);
			mobileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mobileSpinner.setAdapter(mobileAdapter);
			mobileSpinner.setVisibility(View.GONE);

		}
	} catch (Exception e) {
		Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
	}
}

	/**
	 * Inflates the shared options menu; returning true makes it show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.optionsMenu, menu);
		return true;
	}
	@Override
	public void onPause(){
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}

	/**
	 * For request code 50, a grant selects the SMS section through its own click listener, as if
	 * the user had tapped it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 50:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mobileLayout.performClick();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}



	/**
	 * Registers this screen with NotificationHelper and, when that call returns true and a pending
	 * intent exists, starts that intent on top.
	 */
	@Override
	public void onStart(){
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity ChooseRecipientActivity");
		if(NotificationHelper.updateCurrentActivity(activity)) {
			Intent pending = NotificationHelper.getPendingIntent(activity);
			if (pending != null)
				startActivity(pending);
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity ChooseRecipientActivity");
	}

/**
 * The primary button validates and posts the chosen channel; the secondary button logs out.
 */
public void setupButtons(){
	sendButton = (Button) findViewById(ViewIds.primaryButton);
	continueButton = (Button) findViewById(ViewIds.secondaryButton);
	TextView errorTextView = (TextView) findViewById(ViewIds.messageText);
	Context context = this;
	sendButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// set when the placeholder entry (server value "-1") is still selected
				boolean isEmailNotEmpty = false;
				// Starts as the message for no section tapped and is replaced when the visible
				// spinner sits on its placeholder; the mobile check runs last, so its message wins
				// if both somehow match.
				int toastMessageId = StringIds.noRecipientChosenMessage;
				if (hasEmailOptions && emailSpinner.getVisibility() == View.VISIBLE) {
					String emailChosen = (String) emailSpinner.getSelectedItem();
					if (emailDefaultValue != null && emailDefaultValue.equals(emailChosen)) {
						isEmailNotEmpty = true;
						toastMessageId = StringIds.emailNotChosenMessage;
					}
				}
				if (hasMobileOptions && (mobileSpinner.getVisibility() == View.VISIBLE)) {
					String mobileChosen = (String) mobileSpinner.getSelectedItem();
					if (mobileDefaultValue != null && mobileDefaultValue.equals(mobileChosen)) {
						isEmailNotEmpty = true;
						toastMessageId = StringIds.mobileNotChosenMessage;
					}
				}
				// Both spinner positions are sent and stored whichever channel was chosen.
				// Example: SMS picked with the second mobile entry gives otherMobile "1", while
				// otherMail is the hidden email spinner's position.
				if(optionChosen && !isEmailNotEmpty){
					sendViaParams.put("otherMail", Integer.valueOf(emailSpinner.getSelectedItemPosition()).toString());
					sendViaParams.put("otherMobile", Integer.valueOf(mobileSpinner.getSelectedItemPosition()).toString());
					Date date = new Date();
					// The same Date is given to the auth headers and to the task's timestamp.
					AppUtils.putOneAuthHeaders(date, context, sendViaParams, "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");
					// The choice is saved to preferences before the network check, so it is stored
					// even when no request goes out.
					AppUtils.putStringPref("otherMail", Integer.valueOf(emailSpinner.getSelectedItemPosition()).toString());
					AppUtils.putStringPref("otherMobile", Integer.valueOf(mobileSpinner.getSelectedItemPosition()).toString());
					AppUtils.putStringPref("SendVia", (String)sendViaParams.get("SendVia"));
					String serviceURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+"PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
					if(CommonViewUtil.isNetworkAvailable(activity)) {
						ServerPostTask serverTask = new ServerPostTask(sendViaParams, activity, getResources().getString(StringIds.progressMessage),callback);
						serverTask.setTimestamp(date);
						serverTask.execute(new String[]{serviceURL});
					}
					else{
						CommonViewUtil.showGenericAlert(activity);
					}

				}else {
					CommonViewUtil.showAlert(context, activity.getResources().getString(toastMessageId));
				}

			} catch (Exception e) {
				Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			}

		}
	});
	// Logs out and goes home only when a network is available; otherwise shows the generic alert.
	continueButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(CommonViewUtil.isNetworkAvailable(activity)){
				AppUtils.logoutAndGoHome(activity,true);
			}
			else{
				CommonViewUtil.showGenericAlert(activity);
			}
		}
	});
}

	/**
	 * Tapping a section selects it: its spinner shows and the other hides, the icons swap, SendVia
	 * is set and optionChosen becomes true. The tapped section loses its padding while the other
	 * gains bottom padding.
	 */
	public void setupOptionListeners(){
		emailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPadding(emailLayout);
				addBottomPadding(mobileLayout);
				emailSpinner.setVisibility(View.VISIBLE);
				mobileSpinner.setVisibility(View.GONE);
				emailIcon.setImageResource(DrawableRes.optionSelected);
				smsIcon.setImageResource(DrawableRes.optionUnselected);
				sendViaParams.put("SendVia","MAIL");
				optionChosen = true;
			}
		});
		mobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectSms();
			}
		});
	}
	public void clearPadding(RelativeLayout layout){
		layout.setPadding(0,0,0,0);
	}
	public void addBottomPadding(RelativeLayout layout){
		// getDimension returns pixels as a float, truncated here to int for setPadding.
		layout.setPadding(0,0,0,(int)getResources().getDimension(DrawableResIds.optionBottomPadding));
	}
	/**
	 * Runs from the SMS section's click listener, including the click made by performClick after a
	 * permission grant.
	 */
	public void selectSms(){
		clearPadding(mobileLayout);
		addBottomPadding(emailLayout);
		mobileSpinner.setVisibility(View.VISIBLE);
		emailSpinner.setVisibility(View.GONE);
		emailIcon.setImageResource(DrawableRes.optionUnselected);
		smsIcon.setImageResource(DrawableRes.optionSelected);
		sendViaParams.put("SendVia","SMS");
		optionChosen =true;
	}



}
