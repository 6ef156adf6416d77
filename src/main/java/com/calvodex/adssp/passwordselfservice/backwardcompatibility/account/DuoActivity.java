/*
 * Runs a second-factor check inside a WebView. onCreate reads the API host and signed request from
 * the RESPONSE extra. It embeds them in generated HTML whose script is loaded from the app's
 * assets, and it intercepts the page's result URL. The signed response from that URL is posted by
 * submitSignedResponse, and onResponse then forwards to the next screen or shows status messages
 * whose alert result returns through onActivityResult. apiHost, signRequest and signResponse are
 * shared between onCreate, the HTML builder and the WebViewClient callback.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class DuoActivity extends Activity implements DialogCallback, ResponseCallback {

	Context context = this;
	Activity activity = this;
	Button continueButton;
	WebView webView;
	String signRequest;
	String signResponse;
	String apiHost;
	ResponseCallback callback = this;

	private void setupContinueButton() {
		continueButton = (Button) findViewById(ViewIds.secondaryButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(CommonViewUtil.isNetworkAvailable(activity)) {
					AppUtils.logoutAndGoHome(activity,true);
				}
				else{
					CommonViewUtil.showGenericAlert(activity);
				}
			}
		});
	}


	/**
	 * Built in two steps: first the iframe, whose data attributes carry the host, the signed
	 * request and the pseudo URL the script posts its result to, then the page around it that
	 * includes the script. Returns null if building fails.
	 */
	public String buildFrameHtml()  {
		String frameContent = null;
		try {
			frameContent = "<iframe onload=\"android::/loaded\" align=\"middle\" "
					+ "data-host=\"" + encodeAttribute(apiHost) + "\""
					+ "data-post-action=\"android::/result\" "
					+ "data-sig-request=\"" + encodeAttribute(signRequest) + "\" "
					+ "id=\"duo_iframe\" width=\"100%\" height=\"420\" frameborder=\"0\"></iframe>\n";

			frameContent = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
					"</head>\n<body>\n" +
					"<div id=\"DUO_Enrollment_frame\" >" +
					"\t<script type=\"text/JavaScript\" src=\"Duo-Web-v2.min.js\"></script>" +
					"\t<script type=\"text/JavaScript\"> function duoResult(){ " +
					"activity.testMethod(); }</script>" +
					frameContent + "</div></body></html>\n";
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
			return null;
		}
		return frameContent;
	}

	/**
	 * String.valueOf turns null into the text "null" before HTML-encoding, so a missing value does
	 * not throw here.
	 */
	private static String encodeAttribute(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Posts the signed response as sig_response, with auth headers stamped with the same Date the
	 * task uses; without a network only an alert is shown and nothing is sent.
	 */
	public void submitSignedResponse() {
		try {
			HashMap params=new HashMap();
			params.put("sig_response", signResponse);
			Date tstamp=new Date();
			AppUtils.putOneAuthHeaders(tstamp, context, params, "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP");
			String serviceURL = "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
			String hostUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson());
			serviceURL = hostUrl+serviceURL;
			if(CommonViewUtil.isNetworkAvailable(activity)) {
			ServerPostTask requestTask = new ServerPostTask(params, activity, getResources().getString(StringIds.progressMessage),callback);
			requestTask.setTimestamp(tstamp);
			requestTask.execute(new String[]{serviceURL});
			}
			else{
				CommonViewUtil.showGenericAlert(activity);
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}

	}

	/**
	 * An error JSON alerts under code 18, which leads home. A STATUS array whose first entry is
	 * non-empty alerts with its messages and a routed intent under code 22. Otherwise the FORWARD
	 * route starts and this screen finishes.
	 */
	@Override
	public void onResponse(String results) {
		try {
			CommonViewUtil.cancelSessionTimer();
			String message;
			if(AppUtils.hasErrorJson(results)){
				JSONObject responseObject = new JSONObject(results);
				message=responseObject.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity,message,intent,18);
			}else{
				JSONObject responseObject = new JSONObject(results);
				Intent intent;
				String forward = (String)responseObject.get("FORWARD");
				JSONArray statusArray=null;
				if(responseObject.has("STATUS")) {
					statusArray = responseObject.getJSONArray("STATUS");
					// Example: STATUS [{}] counts as empty and forwards, while STATUS with a
					// populated first object shows the alert.
					if (statusArray.length() > 0 && statusArray.getJSONObject(0).length() > 0) {
						message = AppUtils.getStatusMessages(responseObject, activity);
						intent = IntentRouter.intentForResponse(responseObject, context, activity, DuoActivity.class);
						CommonViewUtil.showAlertForResult(activity, message, intent, 22);
					} else {
						CommonViewUtil.cancelSessionTimer();
						intent = IntentRouter.intentForForward(responseObject, context);
						CommonViewUtil.startActivityAndFinish(activity, intent);
					}
				}
				else {
					CommonViewUtil.cancelSessionTimer();
					intent = IntentRouter.intentForForward(responseObject, context);
					CommonViewUtil.startActivityAndFinish(activity, intent);
				}
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}
	}


	/**
	 * Code 22 starts the intent returned under EXTRA_INTENT and finishes this screen; code 18 goes
	 * home.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 22 : try{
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
		}
	}
	@Override
	public void onBackPressed() {
		if(CommonViewUtil.showThrottledToast(activity,StringIds.backPressMessage)){
			AppUtils.logoutAndGoHome(activity,true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonViewUtil.applyScreenOrientation(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.duo);
		String menuVerify = getResources().getString(StringIds.duoTitle);
		CommonViewUtil.updateButtonBar(activity,menuVerify,"",false);
		setupContinueButton();
		try {
			String responseVal = getIntent().getExtras().getString("RESPONSE");
			JSONObject responseObject = new JSONObject(responseVal);
			// Read from the fixed path MFA_AUTH_STATUS, DuoWebAuthenticator, MODES, DUOWEB,
			// PARAMS, API_HOST_NAME, PARAM_VALUE; a missing level throws and skips the whole
			// WebView setup below.
			apiHost=responseObject.getJSONObject("MFA_AUTH_STATUS")
					.getJSONObject("DuoWebAuthenticator").getJSONObject("MODES")
					.getJSONObject("DUOWEB").getJSONObject("PARAMS")
					.getJSONObject("API_HOST_NAME").getString("PARAM_VALUE");
			// optString yields an empty string when SIGN_REQUEST or SIGN_ERROR is absent, so only
			// the host lookup can throw for a missing key here.
			signRequest=responseObject.getJSONObject("MFA_AUTH_STATUS")
					.getJSONObject("DuoWebAuthenticator").optString("SIGN_REQUEST");
			String signError = responseObject.getJSONObject("MFA_AUTH_STATUS")
					.getJSONObject("DuoWebAuthenticator").optString("SIGN_ERROR");
			webView = (WebView)findViewById(ViewIds.duoWebView);
			// SIGN_ERROR holds a string resource name that is looked up and shown in the error
			// layout, and the signed request is blanked. An unknown name makes getIdentifier
			// return 0, getString throw and the WebView setup be skipped.
			if(!AppUtils.isNullOrEmpty(signError)){
				RelativeLayout signErrorLayout = (RelativeLayout)findViewById(ViewIds.signErrorLayout);
				signErrorLayout.setVisibility(View.VISIBLE);
				signRequest="";
				TextView signErrorTxt = (TextView)findViewById(ViewIds.signErrorText);
				int errorStringId = getResources().getIdentifier(signError, "string", activity.getPackageName());
				signErrorTxt.setText(getResources().getString(errorStringId));
			}
			// Returning true keeps the WebView from loading a URL: the result URL is consumed, the
			// two help sites are blocked, and anything else loads normally.
			WebViewClient myWebViewClient = new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// the Duo frame posts its signed response to this pseudo URL
					if(url.contains("android::/result")){
						try {
							// Example: "android::/result?sig_response=abc%3Adef" becomes
							// "sig_response=abc:def" after decoding and "abc:def" after the prefix
							// is removed.
							String asd = url.replace("android::/result?", "");
							String urlResponse = URLDecoder.decode(asd, "UTF-8");
							signResponse = urlResponse.replace("sig_response=", "");
							submitSignedResponse();
							// If decoding or posting throws, the exception is logged and the URL
							// falls through to the checks below.
							return true;
						} catch (Exception e) {
							Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
						}
					}
					if(url.contains("https://guide.duo.com/") || url.contains("https://duo.com/")){
						return true;
					}
					return false;
				}
			};

			webView.setWebViewClient(myWebViewClient);
			// JavaScript must be on for the included script to fill the iframe.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			// The asset base URL makes the script's relative src resolve to a file in the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/", buildFrameHtml(), "text/html", "UTF-8", null);
			// Started only after the page is set up, so any earlier exception leaves the session
			// timer off.
			CommonViewUtil.startSessionTimer(activity,responseObject);
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
		}

	}
	@Override
	public void onPause(){
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}


	/**
	 * Registers this screen with NotificationHelper and, when that call returns true and a pending
	 * intent exists, starts that intent.
	 */
	@Override
	public void onStart(){
		super.onStart();
		Log.d("ADSSPApplication", "Application started Activity DuoAuthenticatorActivity");
		if(NotificationHelper.updateCurrentActivity(activity)) {
			Intent pending = NotificationHelper.getPendingIntent(activity);
			if (pending != null)
				startActivity(pending);
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity DuoAuthenticatorActivity");
	}
}
