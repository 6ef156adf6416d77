/*
 * Runs the legacy unlock-account screen. onCreate reads the server's RESPONSE extra, starts the
 * session timer and applies the HIDE_LINK_ACCOUNTS and MAKE_AD_OPTIONAL flags. When linked
 * accounts exist, it fills a multi-select spinner: entry 0 is the directory account and entry i is
 * HOST_LIST[i-1]. The unlock button turns the ticked entries into a request map and posts it
 * through ServerPostTask, which reports back to onResponse. onResponse shows either the error or
 * the per-source status messages in a dialog. Closing that dialog returns through onActivityResult
 * with request code 18 or 15, and both codes lead home.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.common.components.custom.MultiSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.FlagsCallback;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class UnlockAccountActivity extends Activity implements DialogCallback, ResponseCallback,
		FlagsCallback {
	Button submitButton;
	Button cancelButton;
	TextView messageView;
	RelativeLayout topLayout = null;
	RelativeLayout bottomLayout = null;
	Activity activity = this;
	Context context = this;
	private ResponseCallback callback = this;
	public RelativeLayout rootLayout = null;
	MultiSpinner hostSpinner = null;
	/**
	 * True only when HOST_LIST is non-empty and linked accounts are not hidden. This gates both
	 * the spinner setup and how the submit handler reads the selection.
	 */
	private boolean hasHostList = false;
	private boolean hideLinkAccounts = false;
	/**
	 * Stays true unless the response has MAKE_AD_OPTIONAL with a value other than "1".
	 */
	private boolean makeAdOptional = true;
	/**
	 * Spinner flags are offset by one from this array, because the spinner's first entry is the
	 * directory account.
	 */
	JSONArray hostList = null;

	public void setupButtons() {
		submitButton = (Button) findViewById(ViewIds.unlockButton);
		cancelButton=(Button)findViewById(ViewIds.cancelButton);
		final UnlockAccountActivity owner = this;
		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			  // Stays true until the directory entry or some linked host is ticked. It is checked
			  // only when the host list is enabled.
			  Boolean noHost = true;
				try {
					HashMap params = new HashMap();
					if (isHostListEnabled(UnlockAccountActivity.this)) {
						List values = new ArrayList();
						List hostlist = new ArrayList();
						boolean flags[] = hostSpinner.getSelectedItems();
						// Index 0 is the directory account because onCreate adds adHost to the
						// spinner values before the hosts.
						if (flags[0]) {
							values.add("enable");
							params.put("AD", values);
							noHost = false;
						} else {
							values.add("disable");
							params.put("AD", values);
							
						}

						for (int i = 1; i < flags.length; i++) {

							if (flags[i]) {
								// Uses PS_CONFIG_ID if that text appears anywhere in the host's
								// JSON, and APP_CONFIG_ID otherwise. For example, flags [false,
								// true, false, true] send the ids of hostList entries 0 and 2, and
								// AD becomes "disable".
								hostlist.add((hostList.getJSONObject(i - 1)
										.toString().contains("PS_CONFIG_ID")?hostList
										.getJSONObject(i - 1).getString(
												"PS_CONFIG_ID"):hostList
										.getJSONObject(i - 1).getString(
												"APP_CONFIG_ID")));
								noHost = false;
							}

						}

						params.put("hostlist", hostlist);
					} else {
						// Without a host list, the directory account is always enabled and no
						// hostlist key is sent.
						List values = new ArrayList();
						values.add("enable");
						params.put("AD", values);
					}
					List values = new ArrayList();
					values.add("enable");
					params.put("OtherPlatforms", values);
					List saveValues = new ArrayList();
					saveValues.add("UnlockAccount");

					params.put("save", saveValues);
					AppUtils.putLegacyDeviceId(owner, params, false);
					 // The empty-selection alert runs after the map is built but before the
					 // network check, so no request is sent when nothing is ticked.
					 if(noHost&&isHostListEnabled(UnlockAccountActivity.this)){
						 CommonViewUtil.showAlert(owner, getResources().getString(ResourceIds.noAccountSelectedMessage));
						return;
					 }
					String url = AppUtils
							.getServerUrl(ServerSettings.getServerSettingsJson())
							+ "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";

					/* * if network is not available, show error and return */
					if (!CommonViewUtil.isNetworkAvailable(activity)) {
						CommonViewUtil.showGenericAlert(activity);
						return;
					}
					// The reply comes back to onResponse through the callback field.
					ServerPostTask task = new ServerPostTask(params, true,
							activity, getResources().getString(
									ResourceIds.unlockProgressMessage), callback);
					task.execute(url);

				} catch (Exception e) {
					Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
				}
			}

		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!CommonViewUtil.isNetworkAvailable(activity)) {
					CommonViewUtil.showGenericAlert(activity);
					return;
				}
				AppUtils.logoutAndGoHome(activity,true);
				
			}
		});

	}

	public void onResponse(String response) {
		// If a notification is pending for this activity, its intent is started before the
		// response is parsed.
		if(NotificationHelper.updateCurrentActivity(activity)){
	    	   Intent notIntent = NotificationHelper.getPendingIntent(activity);
	    	   if(notIntent!=null)
	    	   {
	    		   startActivity(notIntent);
	    		   
	    	   }
	    	   
	       }
		try {
			CommonViewUtil.cancelSessionTimer();
			if(AppUtils.hasErrorJson(response))
			{
				String errorMessage = new JSONObject(response).getString("ERROR");
				Intent intent=new Intent();
				// Cleared before the error dialog; its close returns with request code 18, which
				// goes home.
				HomeActivity.homeRequestEnabled=false;
				CommonViewUtil.showAlertForResult(activity, errorMessage,intent,18);
				return;
			}
			JSONObject resObj = new JSONObject(response);

			// A response without FORWARD throws here, so the catch only logs it and no dialog
			// appears.
			String forward = (String) resObj.get("FORWARD");
			String statusMessage = "";
			if (resObj.has("STATUS")
					&& resObj.getJSONArray("STATUS").length() > 0) {
				statusMessage = "";
				// Each status key is looked up as a string resource name. For an unknown key,
				// getIdentifier returns 0, getString throws, and the raw key is used instead. With
				// two statuses from sources "AD" and "X", the text becomes
				// "\nAD-msg1\n\nX-msg2\n".
				String statusArray[] = AppUtils.getStatusArray(resObj);
				for (int i = 0; i < statusArray.length; i++) {
					try {
						int res = getResources()
								.getIdentifier(statusArray[i], "string",
										getPackageName());
						String message = getResources().getString(res);
						String formattedMessage = message;
						if (statusArray.length > 1) {
							formattedMessage = "\n"
									+ resObj.getJSONArray("STATUS")
											.getJSONObject(i)
											.getString("SOURCE")
									+ "-" + formattedMessage;

						}
						statusMessage = statusMessage + formattedMessage + "\n";
					} catch (Exception e) {
						statusMessage = statusMessage + statusArray[i] + "\n";
					}
				}

				// A response whose STATUS is missing or empty shows nothing and leaves the user on
				// this screen.
				Intent intent = new Intent();
				CommonViewUtil.showAlertForResult(activity, statusMessage,
						intent, 15);

			} 

		} catch (Exception e) {
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

	}

	
	/**
	 * Request codes 15 (status dialog) and 18 (error dialog) come from showAlertForResult in
	 * onResponse, and both lead home.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode)
		{
		case 15:
			try{
				AppUtils.goHome(activity);
				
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
		if (CommonViewUtil.showThrottledToast(activity, ResourceIds.backPressMessage))
			{
			AppUtils.logoutAndGoHome(activity,true);
			super.onBackPressed();
			}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.unlockAccountLayoutBc);

		String dispMessage = getResources().getString(ResourceIds.unlockAccountMessage);
		
		cancelButton=(Button)findViewById(ViewIds.cancelButton);
		cancelButton.setBackgroundDrawable(getResources().getDrawable(IdResIds.cancelButtonBackground));
		// This points the field at the submitButton view just to blank its text. setupButtons
		// later rebinds the field to the unlock button, which gets the click handler.
		submitButton=(Button)findViewById(ViewIds.submitButton);
		submitButton.setText("");
		messageView = (TextView)findViewById(ViewIds.messageText);
		messageView.setText(dispMessage);
		TextView headerView = (TextView)findViewById(ViewIds.headerText);
		Button unlockButton = (Button)findViewById(ViewIds.unlockButton);
		headerView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		unlockButton.setTypeface(CommonViewUtil.getAppTypeface(activity));
		// Called before the extras are parsed, so both buttons work even if the response JSON
		// fails to parse.
		setupButtons();
		try{
			Bundle bundle = getIntent().getExtras();
			String response = bundle.getString("RESPONSE");

			JSONObject resObj = new JSONObject(response);

			CommonViewUtil.startSessionTimer(activity, resObj); 
			RelativeLayout hostLayout = (RelativeLayout)findViewById(ViewIds.hostListLayout);
			if(resObj.has("HIDE_LINK_ACCOUNTS")){
				String flag = resObj.getString("HIDE_LINK_ACCOUNTS");
				
				// Any value other than "0" hides the linked accounts, which forces hasHostList to
				// false below.
				if(flag.equals("0")){
					hideLinkAccounts = false;
				}else{
					hideLinkAccounts = true;
				}
			}
			if(resObj.has("MAKE_AD_OPTIONAL")){
				String 	makeAdOptionalVal = resObj.getString("MAKE_AD_OPTIONAL");
				if(makeAdOptionalVal.equals("1")){
					makeAdOptional = true;
				}else{
					makeAdOptional = false; 
				}
			}
			
			hasHostList = resObj.has("HOST_LIST") && resObj.getJSONArray("HOST_LIST").length() > 0 &&!hideLinkAccounts;
			if (hasHostList) {

				hostList = (JSONArray) resObj.get("HOST_LIST");
				if (hostList.length() > 0) {
					List values = new ArrayList();
					String domainName = resObj
							.optString(
									"DOMAIN_NAME",
									getResources().getString(
											ResourceIds.defaultDomainName));
					// The directory entry reads "USERNAME (domain)", with DOMAIN_NAME falling back
					// to the default domain resource.
					String adHost = resObj.getString("USERNAME") + " ("
							+ domainName + ")";
					values.add(adHost);
					String mandatoryItem = null;
					// When makeAdOptional is false, the AD entry is passed to the spinner as
					// mandatoryItem (ticked and fixed).
					if(!makeAdOptional){
						mandatoryItem = adHost;
					}
					for (int i = 0; i < hostList.length(); i++) {
						JSONObject obj = (JSONObject) hostList.get(i);
						// Uses HOST_DISPLAY_NAME, then DISP_APPLICATION_NAME, adds " - provider"
						// when a provider name exists, and cuts the username to 30 characters,
						// giving for example "user1 (Mail - Provider)".
						String platform = obj.optString("HOST_DISPLAY_NAME",obj
								.optString("DISP_APPLICATION_NAME"));
						String providerName = AppUtils.getFormattedString(
								activity, obj.optString("PROVIDER_NAME"),
								"");
						if (!AppUtils.isNullOrEmpty(providerName)) {
							platform = platform + " - " + providerName;
						}
						String showVal = AppUtils.truncate(
								(String) obj.get("USERNAME"), 30)
								+ " (" + platform + ")";

						values.add(showVal);
					}

					hostSpinner = (MultiSpinner) findViewById(ViewIds.hostSpinner);
					// Supplies the initially selected items and the summary text shown on the
					// spinner.
					JSONObject  selectionItemMap = AppUtils.buildSelectionItems(values, resObj, activity);
					hostSpinner.initWithPlaceholder(
							values,
							(List) selectionItemMap.opt("itemSelected"),
							selectionItemMap.optString("spinnerText"),
							getString(ResourceIds.hostSpinnerLabel), this,
							getString(ResourceIds.hostSpinnerHint), activity,mandatoryItem);
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.BELOW, ViewIds.hostLabel);
						params.topMargin = 22;
						params.leftMargin = 20;
						params.setMarginStart(20);
						params.rightMargin = 20;
						params.setMarginEnd(20);

				}

			} else {
				// Hidden when there is no usable host list, so submit sends AD enabled with no
				// hostlist.
				hostSpinner = (MultiSpinner)findViewById(ViewIds.hostSpinner);
				hostSpinner.setVisibility(View.GONE);

			}

		}catch(Exception e){
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.unlockAccountMenu, menu);
		return true;
	}

	static ResponseCallback getCallback(UnlockAccountActivity act) {
		return act.callback;
	}

	static boolean isHostListEnabled(UnlockAccountActivity act) {
		return act.hasHostList;
	}
	/**
	 * Selection changes are not tracked; the submit handler reads the spinner flags when it is
	 * clicked.
	 */
	public void onFlagsChanged(boolean[] flags) {}
	
	public void onPause() {

		super.onPause();
		// Records this activity as the paused one for AppUtils.
		AppUtils.setPausedActivity(activity);

	
	}
	
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity UnlockAccountActivity");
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
		Log.d("ADSSPApplication","Application stopped Activity UnlockAccountActivity");
	}

}
