/*
 * Unlocks the user's accounts by posting a request to the server and then shows a result for each
 * account. onCreate reads the "RESPONSE" JSON extra and starts the session timer from it. When
 * ACCOUNTS_LIST is non-empty and linked accounts are not hidden, it fills a multi-select spinner:
 * entry 0 is the domain account and entry i is accountsList item i-1. The unlock button turns the
 * selection into request parameters and runs ServerPostTask with this activity as its
 * ResponseCallback. onResponse shows ERROR with request code 18, or the per-account messages with
 * code 15, and onActivityResult answers both codes by going home.
 */
package com.calvodex.adssp.passwordselfservice.account;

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
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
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

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.net.FlagsCallback;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.loginflow.FlowCodes;

public class UnlockAccountActivity extends Activity implements FlowCodes ,ResponseCallback,FlagsCallback {

	Activity activity=this;
	Context context=this;
	Button submitButton,backButton;
	TextView titleView,hintView;
	private ResponseCallback responseListener = this;
	MultiSpinner accountsSpinner=null;
    /**
     * True only when ACCOUNTS_LIST is present and non-empty and linked accounts are not hidden; it
     * decides whether submit reads the spinner.
     */
    private boolean showAccounts=false;
	private boolean hideLinkAccounts=false;
	/**
	 * When false, the domain entry is handed to the spinner as a predefined selection.
	 */
	private boolean adOptional=true;

	/**
	 * Spinner position i corresponds to element i-1 here, because position 0 is the domain
	 * account.
	 */
	JSONArray accountsList=null;

	public void bindListeners()
	{
		submitButton=(Button)findViewById(ViewIds.unlockButton);
		backButton=(Button)findViewById(ViewIds.backButton);

	    final Context appContext=this.context;
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try{
					// Stays true unless some spinner entry is checked; it only blocks the request
					// when the spinner is shown, so the single-account path passes even though it
					// never clears this flag.
					Boolean isNonSelected=true;

					HashMap<String,String> params = new HashMap<String,String>();
					if (showAccounts){//Multiselect Accounts
						List<String> domains=new ArrayList<String>();
						List<String> selectedDomains = new ArrayList();
						boolean[] itemSelectedList = accountsSpinner.getSelectedItems();

						// Entry 0 is the domain account, so its checkbox alone controls the AD
						// flag.
						if (itemSelectedList[0]) {
							isNonSelected=false;
							params.put("AD", "enable");
						}else{
							params.put("AD","disable");
						}
						// Example: selections [false, true, false, true] give AD=disable and
						// domains holding SERVER_VALUE of accountsList items 0 and 2.
						for(int index=1;index<itemSelectedList.length;index++){

								if(itemSelectedList[index]){
									isNonSelected = false;
									JSONObject jobj= (JSONObject) accountsList.get(index-1);
									domains.add(jobj.optString("SERVER_VALUE"));
								}
						}
						// Sent in List.toString form, for example "[a, c]" with brackets and
						// comma-space separators.
						params.put("hostlist", domains.toString());
					}else {//Single selected Domain Account
						// Without the spinner only the domain account is unlocked and no hostlist
						// is sent.
						params.put("AD", "enable");
					}

					params.put("OtherPlatforms", "enable");

					// Device id, CSRF token and the unlock flag are added to every request,
					// whatever the selection.
					AppUtils.putLegacyDeviceId(appContext,params, true);
					params.put("adscsrf", AppUtils.getCsrfToken());
					params.put("unlock","true");

					boolean isValidSelection=true;
					// Nothing checked while the spinner is visible: an alert is shown and no
					// request is sent.
					if(isNonSelected && isAccountsShown()){
						isValidSelection=false;
						CommonViewUtil.showAlert(appContext, getResources().getString(ResourceIds.selectAccountAlert));
					}
					if(isValidSelection){
						String url =AppUtils.getServerUrl(ServerSettings.getServerSettingsJson())+"accounts/selfservice?operation=doAction&PRODUCT_NAME=ADSSP";
						// Checked after the parameters are built; without a network the method
						// returns before the session timer is cancelled.
						if(!CommonViewUtil.isNetworkAvailable(activity)){
							CommonViewUtil.showGenericAlert(activity);
							return;
						}

						// The timer is stopped while the request runs; onResponse cancels it again
						// once the reply arrives.
						CommonViewUtil.cancelSessionTimer();
						new ServerPostTask(params,activity, getResources().getString(ResourceIds.unlockProgressMessage),getResponseListener()).execute(url);
					}

				} catch (Exception e) {
					Log.d("ADSSPApplication" , " Exception occurred:  " + e.getMessage());
				}

			}

		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome(activity, true);
				}else{
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});

	}

	@Override
	public void onResponse(String rawResponse)
	{
		// A pending notification is handled first and may start another activity before the
		// response is processed.
		if(NotificationHelper.updateCurrentActivity(activity)){
			Intent notificationIntent=NotificationHelper.getPendingIntent(activity);
			if(notificationIntent!=null){
				startActivity(notificationIntent);
			}
		}

		try{

			CommonViewUtil.cancelSessionTimer();
			String finalResponse="";
				// An error reply clears HomeActivity.homeRequestEnabled and shows ERROR with
				// request code 18, which onActivityResult answers by going home.
				if(AppUtils.hasErrorJson(rawResponse)){
					JSONObject json =new JSONObject(rawResponse);
					String ERROR = json.getString("ERROR");
					Intent oIntent=new Intent();

					HomeActivity.homeRequestEnabled=false;
					CommonViewUtil.showAlertForResult(activity,ERROR,oIntent,18);
				}else{
					JSONObject successJson =new JSONObject(rawResponse);
					// Only a reply whose LOAD is the result page shows anything; any other
					// successful reply is dropped silently.
					if(successJson.has("LOAD")) {
						if(successJson.optString("LOAD").equalsIgnoreCase("selfservice-components/result-page")){
							String resp="";

						// getJSONArray throws if SUCCEEDED_ACCOUNTS or FAILED_ACCOUNTS is missing,
						// and the outer catch then logs without showing an alert.
						JSONArray succesMsgArray = successJson.getJSONArray("SUCCEEDED_ACCOUNTS");
						for (int i = 0; i < succesMsgArray.length(); i++) {
							try{
								// DISPLAY_MESSAGE is treated as the name of a string resource. An
								// unknown name gives id 0, getString throws, and the catch appends
								// the raw name followed by a single newline.
								int responseId = getResources().getIdentifier(succesMsgArray.getJSONObject(i).getString("DISPLAY_MESSAGE"), "string", getPackageName());
								String responseString = getResources().getString(responseId);

								// Example: SOURCE "X" with a resolvable message gives "X - <text>"
								// plus a blank line; an empty or missing SOURCE gives the text
								// alone.
								if(succesMsgArray.optJSONObject(i).optString("SOURCE","").length()<1){
									resp = resp + responseString + "\n\n";
								}else{
									resp = resp + succesMsgArray.getJSONObject(i).getString("SOURCE")+" - "+responseString + "\n\n";
								}

							}catch (Exception ex){
								resp = resp + succesMsgArray.getJSONObject(i).getString("DISPLAY_MESSAGE") + "\n";
							}
						}

							// Failures are formatted the same way as successes and appended after
							// them in one message.
							JSONArray errorMsgArray = successJson.getJSONArray("FAILED_ACCOUNTS");
							for (int i = 0; i < errorMsgArray.length(); i++) {
								try{
									int responseId = getResources().getIdentifier(errorMsgArray.getJSONObject(i).getString("DISPLAY_MESSAGE"), "string", getPackageName());
									String responseString = getResources().getString(responseId);

									if(errorMsgArray.optJSONObject(i).optString("SOURCE","").length()<1){
										resp = resp + responseString + "\n\n";
									}else{
										resp = resp + errorMsgArray.getJSONObject(i).getString("SOURCE")+" - "+responseString + "\n\n";
									}

								}catch (Exception ex){
									resp = resp + errorMsgArray.getJSONObject(i).getString("DISPLAY_MESSAGE") + "\n";
								}
							}
							finalResponse =resp;


							Intent oIntent=new Intent();
							// The full reply travels in the result intent under "RESPONSE".
							oIntent.putExtra("RESPONSE",successJson.toString());

							CommonViewUtil.showAlertForResult(activity,finalResponse,oIntent,15);
						}

					}
				}
		}catch (Exception e) {
			Log.d("ADSSPApplication" , " Exception occurred:  "+e.getMessage());

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		try{
			// Request codes 15 (result shown) and 18 (error shown) both return home; any other
			// code is ignored.
			switch(requestCode){
				case 15:AppUtils.goHome(activity);
					break;
				case 18: 	AppUtils.goHome(activity);
					break;

			}
		}catch (Exception e) {
			Log.d("ADSSPApplication" , " Exception occurred:  "+e.getMessage());

		}
	}

	/**
	 * Nothing happens here; submit reads the current selection directly through getSelectedItems.
	 */
	@Override
	public void onFlagsChanged(boolean[] selectedList){}

	@Override
	public void onBackPressed()
	{
		// Logs out only when showThrottledToast returns true; otherwise the press is consumed and
		// the screen stays.
		if(CommonViewUtil.showThrottledToast(activity , ResourceIds.backPressMessage)) {
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.unlockAccountLayout);

		String title=getResources().getString(ResourceIds.unlockAccountTitle);

		backButton=(Button)findViewById(ViewIds.backButton);
		// This field first points at the title-bar button so its text can be cleared;
		// bindListeners then reassigns it to the unlock button.
		submitButton=(Button)findViewById(ViewIds.titleBarButton);

		backButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.backButtonBackground));
		submitButton.setText("");

		hintView=(TextView)findViewById(ViewIds.hintText);
		hintView.setVisibility(View.GONE);

		titleView=(TextView)findViewById(ViewIds.titleText);
		titleView.setText(title);


		TextView accountTitletextView=(TextView)findViewById(ViewIds.accountTitleText);
		TextView unlockButton=(Button) findViewById(ViewIds.unlockButton);

		accountTitletextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		unlockButton.setTypeface(CommonViewUtil.getAppTypeface(activity));

		// Listeners are wired before the extras are parsed, so both buttons respond even if
		// parsing below fails.
		bindListeners();


		try {
			Bundle extras = getIntent().getExtras();
			String response = extras.getString("RESPONSE");
			JSONObject responseJSONObject =new JSONObject(response);

			// Stays running until one of the request paths cancels it.
			CommonViewUtil.startSessionTimer(activity,responseJSONObject);

			RelativeLayout.LayoutParams AccountParams=null;
			RelativeLayout accountslayout = (RelativeLayout) findViewById(ViewIds.accountsLayout);

			if(responseJSONObject.has("HIDE_LINK_ACCOUNTS")){
				// Any value other than "0" hides linked accounts; without the key the default
				// false is kept.
				if(!responseJSONObject.getString("HIDE_LINK_ACCOUNTS").equals("0")){
					hideLinkAccounts=true;
				}else{
					hideLinkAccounts=false;
				}
			}

			if(responseJSONObject.has("MAKE_AD_OPTIONAL")){
				// Only "1" keeps AD optional; any other value makes the domain entry preselected.
				if(responseJSONObject.getString("MAKE_AD_OPTIONAL").equals("1")){
					adOptional=true;
				}else{
					adOptional=false;
				}
			}
			// A non-array ACCOUNTS_LIST makes getJSONArray throw, and the catch then skips the
			// rest of the spinner setup.
			if(Boolean.valueOf(responseJSONObject.has("ACCOUNTS_LIST"))&& responseJSONObject.getJSONArray("ACCOUNTS_LIST").length()>0  && !hideLinkAccounts){
				showAccounts=true;
			}

			if(showAccounts) {
				accountsList = (JSONArray) responseJSONObject.get("ACCOUNTS_LIST");
				if (accountsList.length() > 0) {

					List<String> listItems = new ArrayList<String>();
					String domainName=responseJSONObject.getString("DOMAIN_USER_NAME");

					// Build 6120 and later append DOMAIN_DISPLAY_NAME only when SHOW_DOMAIN_INFO
					// is true; older builds always append DOMAIN_NAME. Example: "user1" becomes
					// "user1 (corp)". Both fall back to a default resource name.
					if((AppUtils.getBuildNo() >= 6120)) {

						if (responseJSONObject.has("SHOW_DOMAIN_INFO") && responseJSONObject.optBoolean("SHOW_DOMAIN_INFO")) {
							domainName = domainName + " (" + responseJSONObject.optString("DOMAIN_DISPLAY_NAME", getResources().getString(ResourceIds.defaultDomainName)) + ")";
						}
					}else {
							domainName = domainName + " (" + responseJSONObject.optString("DOMAIN_NAME", getResources().getString(ResourceIds.defaultDomainName)) + ")";
					}

					listItems.add(domainName);
					String predefinedSelection=adOptional?null:domainName;

					for (int i = 0; i < accountsList.length(); i++) {
						JSONObject jsonObj = (JSONObject) accountsList.get(i);
						JSONObject clientValueJSON= jsonObj.getJSONObject("CLIENT_VALUE");

						// Falls back to PROVIDER_NAME when APPLICATION_NAME is absent; a non-empty
						// provider is then appended, so "Mail" with provider "Host" gives "Mail -
						// Host".
						String appName = clientValueJSON.optString("APPLICATION_NAME", clientValueJSON.optString("PROVIDER_NAME"));
						String providerName = clientValueJSON.optString("PROVIDER_NAME", null);
						if(!AppUtils.isNullOrEmpty(providerName)){
							appName+=" - "+providerName;
						}

						// Entries are added in accountsList order, and submit relies on that order
						// when it reads item index-1.
						listItems.add(AppUtils.truncate((String) clientValueJSON.get("USERNAME"), 30) + " (" + appName + ")");
					}
					accountsSpinner = (MultiSpinner) findViewById(ViewIds.accountsSpinner);
					// The returned object supplies the initially selected indices and the
					// spinner's summary text.
					JSONObject populateUIArgs=AppUtils.buildSelectionItems(listItems,responseJSONObject,activity);

					List<Integer> selectedIndex= (List<Integer>) populateUIArgs.opt("itemSelected");
					accountsSpinner.initWithPlaceholder(listItems,selectedIndex,populateUIArgs.optString("spinnerText"), getString(ResourceIds.accountsSpinnerTitle),this, getString(ResourceIds.accountsSpinnerPrompt), activity,predefinedSelection);

					AccountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					AccountParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					AccountParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
					AccountParams.addRule(RelativeLayout.BELOW, ViewIds.accountsHeader);
					AccountParams.topMargin = 22;
					AccountParams.leftMargin = 20;
					AccountParams.setMarginStart(20);
					AccountParams.rightMargin = 20;
					AccountParams.setMarginEnd(20);

				}
			}else{
				// No accounts to show: the spinner is hidden and submit takes the single-account
				// path.
				accountsSpinner = (MultiSpinner) findViewById(ViewIds.accountsSpinner);
				accountsSpinner.setVisibility(View.GONE);
			}

		}catch (Exception e) {
			Log.d("ADSSPApplication" , " Exception occurred:  "+e.getMessage());

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.menuUnlockAccount, menu);
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Records this activity as the paused one in AppUtils.
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication" , "Application started Activity UnlockAccountActivity");

		// The same notification check as in onResponse runs each time the screen becomes visible.
		if(NotificationHelper.updateCurrentActivity(activity)){
			Intent notificationIntent=NotificationHelper.getPendingIntent(activity);
			if(notificationIntent!=null){
				startActivity(notificationIntent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication" , "Application stopped Activity UnlockAccountActivity");

	}

	private boolean isAccountsShown()
	{
		return showAccounts;
	}

	private ResponseCallback getResponseListener()
	{
		return responseListener;
	}

}
