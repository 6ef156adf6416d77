/*
 * Collects a user name and, when the server asks for it, a domain, then posts them to the
 * self-service endpoint to start the operation named in the launching intent. onCreate reads that
 * operation and the multi-login flag and requests the domain list. Both requests report to the
 * same onResponse, so the awaitingDomains flag tells a domain-list reply from a verification
 * reply. loadDomainList rebuilds the screen, adds the domain spinner and only then wires the
 * submit, back and keyboard listeners, so submitting is possible only after that reply arrives.
 * submitLogin sends the request, and onResponse either moves to the next flow step or raises an
 * alert whose request code onActivityResult acts on.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ServerSettingsActivity;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;
import app.net.TypefaceArrayAdapter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyUserActivity extends Activity implements FlowCodes, ResponseCallback
{
	Button submitButton, backButton;
	Spinner domainSpinner;
	/**
	 * Parsed domain-list reply kept by loadDomainList; onResponse uses its own local of the same
	 * name for later replies.
	 */
	JSONObject response = null;
	/**
	 * DOMAIN_LIST entries in spinner order, so a spinner position indexes straight into this array
	 * in submitLogin.
	 */
	JSONArray domainList;
	private String defaultDomain;
	/**
	 * True only when the domain-list reply had SHOW_DOMAIN set; submitLogin reads the spinner and
	 * domainList only in that case, since both stay null otherwise.
	 */
	private boolean showDomain = false;
	/**
	 * Set just before the domain-list request in onCreate and cleared in loadDomainList;
	 * onResponse checks it to treat a reply as the domain list rather than as a verification
	 * result.
	 */
	private boolean awaitingDomains = false;
	Activity activity = this;
	Context context = this;
	RelativeLayout domainContainer = null;
	RelativeLayout spinnerContainer = null;
	/**
	 * Passed to every ServerPostTask so that replies come back to onResponse.
	 */
	private ResponseCallback listener = this;
	/**
	 * Read from IS_MULTI_LOGIN_ENABLED; when true the domain spinner stays enabled even for
	 * domain-qualified names.
	 */
	Boolean multiLoginEnabled = false;
	/**
	 * Self-service operation from the launching intent; sent in the URL and body and saved as the
	 * OPERATION preference that later steps read.
	 */
	String operation = "";


	/**
	 * Looks the buttons up anew on each call; loadDomainList calls it after setContentView, so the
	 * listeners land on the current views rather than on discarded ones.
	 */
	public void bindListeners()
	{
		submitButton = (Button) findViewById(ViewIds.submitButton);
		backButton = (Button) findViewById(ViewIds.backButton);

		final VerifyUserActivity self = this;

		final TextView usernameField = (TextView) findViewById(ViewIds.usernameField);

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitLogin(self, usernameField);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Logging out needs the server, so without a network only a generic alert is shown
				// and the user stays on this screen.
				if(CommonViewUtil.isNetworkAvailable(activity))
					AppUtils.logoutAndGoHome(activity, true);
				else
					CommonViewUtil.showGenericAlert(activity);
			}
		});

		EditText editText = (EditText) findViewById(ViewIds.usernameField);

		// Submit on the keyboard's action keys or on Enter
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				// Any of these IME actions, or an Enter key-down from a hardware keyboard,
				// submits; returning true consumes the event so the default action does not also
				// run.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_GO ||
						actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					submitLogin(self, usernameField);
					return true;
				}
				// Other actions, and the Enter key-up, fall through to the default handling.
				return false;
			}
		});

	}


	/**
	 * Attaches a watcher that enables or disables the domain spinner as the user types; it does
	 * nothing when SHOW_DOMAIN was off and no spinner exists.
	 */
	public void setupUsernameField()
	{
		TextView usernameField = (TextView) findViewById(ViewIds.usernameField);
		usernameField.setTypeface(CommonViewUtil.getAppTypeface(activity));

		usernameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (domainSpinner != null)
				{
					TextView usernameField = (TextView) findViewById(ViewIds.usernameField);
					String username = usernameField.getText().toString();

					// A domain-qualified user name disables the domain choice unless multi-login is enabled
					if (multiLoginEnabled || !username.contains("\\") && !username.contains("@"))
					{
						// For example, typing alice@corp with multi-login off disables the
						// spinner, matching submitLogin, which then sends no SELECTED_DOMAIN;
						// typing plain alice enables it again.
						domainSpinner.setEnabled(true);
					} else
					{
						domainSpinner.setEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
	}

	/**
	 * Handles the domain-list reply: it rebuilds the layout, stops on a license message, builds
	 * the spinner when SHOW_DOMAIN is "true" and finally wires the listeners. The listener setup
	 * after the try block runs even when parsing throws, so the user-name field works with or
	 * without a spinner.
	 */
	public void loadDomainList(String response)
	{
		awaitingDomains = false;

		// Resetting the content view gives fresh views, which is why the title bar and all
		// listeners are set up again below.
		setContentView(LayoutIds.activityVerifyUser);

		String navTitle = getResources().getString(StringIds.verifyUserTitle);
		String navSubTitle = getResources().getString(StringIds.navSubTitle);

		CommonViewUtil.updateButtonBar(activity, navTitle, navSubTitle, false);

		try
		{

			this.response = new JSONObject(response);
			// A license-components message in the first STATUS entry ends the screen before any
			// domain handling.
			if(this.response.has("STATUS") && this.response.getJSONArray("STATUS").length() > 0
					&& this.response.getJSONArray("STATUS").getJSONObject(0).has("DISPLAY_MESSAGE")
					&& this.response.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.text.license_msg_components"))
			{
				CommonViewUtil.showAlertAndFinish(activity, getResources().getString(StringIds.licenseMessage));
				return;
			}
			if(!((this.response.has("DOMAIN_LIST")) && (this.response.getJSONArray("DOMAIN_LIST").length() > 0)))
			{
				CommonViewUtil.showAlertAndFinish(activity, getResources().getString(StringIds.noDomainsMessage));

				RelativeLayout domainContainer = (RelativeLayout) findViewById(ViewIds.verifyUserContainer);
				domainContainer.setVisibility(View.GONE);

			}
			this.defaultDomain = (String) this.response.get("DEFAULT_DOMAIN");
			Object showDomain = this.response.get("SHOW_DOMAIN");
			// get returns the JSON value as it is, so only the string "true" matches; a JSON
			// boolean true comes back as a Boolean, which never equals a String.
			if (showDomain.equals("true"))
			{
				this.showDomain = true;
				domainSpinner = new Spinner(VerifyUserActivity.this);

				List<String> domains = new ArrayList<String>();
				domainList = (JSONArray) this.response.get("DOMAIN_LIST");
				// Defaults to the first domain; the loop keeps the last entry flagged
				// SELECT_DOMAIN, so flags on entries 1 and 3 select index 3.
				int selectedDomainIndex = 0;
				for (int i = 0; i < domainList.length(); i++)
				{
					JSONObject domain = domainList.getJSONObject(i);
					if((domain.get("SELECT_DOMAIN")).equals("true"))
					{
						selectedDomainIndex = i;
					}
					// The spinner shows DOMAIN_DISPLAY_NAME, while submitLogin sends DOMAIN_NAME
					// from the same index of domainList.
					domains.add((String) domain.get("DOMAIN_DISPLAY_NAME"));
				}

				ArrayAdapter<String> adapter = new TypefaceArrayAdapter(this,
						android.R.layout.simple_spinner_dropdown_item, domains, activity);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item, domains);

				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				domainSpinner.setAdapter(adapter);
				domainSpinner.setSelection(selectedDomainIndex);

				ViewGroup container = (RelativeLayout) findViewById(ViewIds.verifyUserContainer);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);

				// Placed below the user-name field inside the container, full width and as tall as
				// its content.
				layoutParams.addRule(RelativeLayout.BELOW, ViewIds.usernameField);
				int spinnerPadding = 5;
				domainSpinner.setPadding(spinnerPadding, spinnerPadding, spinnerPadding, spinnerPadding);

				// getDimension returns pixels, and dividing by density turns them back into the dp
				// figure, which the layout params then take as pixels. For a 16dp dimension at
				// density 2.0: 32px / 2.0 = 16, giving a 16px margin.
				int marginTop = (int) (getResources().getDimension(DrawableResIds.spinnerMarginTop) / getResources().getDisplayMetrics().density);
				int marginStart = (int) (getResources().getDimension(DrawableResIds.spinnerMarginStart) / getResources().getDisplayMetrics().density);
				int marginEnd = (int) (getResources().getDimension(DrawableResIds.spinnerMarginEnd) / getResources().getDisplayMetrics().density);

				layoutParams.topMargin = marginTop;
				layoutParams.leftMargin = marginStart;
				layoutParams.rightMargin = marginEnd;

				// Start and end margins are set as well as left and right, so the spacing also
				// holds in right-to-left layouts.
				layoutParams.setMarginStart(marginStart);
				layoutParams.setMarginEnd(marginEnd);

				container.addView(domainSpinner, layoutParams);

			}
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		View parentView = findViewById(ViewIds.verifyUserContainer);
		CommonViewUtil.attachHideKeyboardListener(parentView, activity);
		bindListeners();
		setupUsernameField();
	}

	/**
	 * Builds the self-service request from the typed name and the chosen domain, lets
	 * LoginFlowRouter.validateUserName decide whether to send it, and posts it. The reply reaches
	 * onResponse with awaitingDomains already false. Any exception is only logged.
	 */
	public void submitLogin(final Context context, final TextView username)
	{

		try
		{
			String selectedDomain = "";
			if (showDomain)
			{
				// With SHOW_DOMAIN on, the spinner position indexes domainList directly; optString
				// yields an empty string when an entry has no DOMAIN_NAME.
				int position = domainSpinner.getSelectedItemPosition();
				selectedDomain = domainList.getJSONObject(position).optString("DOMAIN_NAME");
			}
			String selfservicePostUrl = "";
			JSONObject serverDetails = ServerSettings.getServerSettingsJson();
			selfservicePostUrl += AppUtils.getServerUrl(serverDetails) + "accounts" + "/" + "selfservice";
			selfservicePostUrl += "?operation=doAction&isFromLoginPage=true&PRODUCT_NAME=ADSSP&OPERATION=" + operation;
			String userName = username.getText().toString();

			JSONObject infoJson = new JSONObject();
			infoJson.put("DOMAIN_NAME", selectedDomain);
			infoJson.put("USER_NAME", userName);
			infoJson.put("OPERATION", operation);
			// Stored for later steps: onResponse and YubikeyActivity read OPERATION back from
			// preferences.
			AppUtils.putStringPref("OPERATION", operation);
			infoJson.put("SHOW_DOMAIN", showDomain);
			if (LoginFlowRouter.validateUserName(infoJson, activity, ViewIds.verifyUserContainer))
			{
				HashMap<String, String> requiredAttrs = new HashMap<String, String>();
				// Only the name that is sent is trimmed; the name checked by validateUserName
				// keeps any surrounding spaces.
				requiredAttrs.put("DOMAIN_USER_NAME", userName.trim());
				// A name such as corp\alice or alice@corp already names its domain, so the spinner
				// choice is sent only for a bare name such as alice.
				if (!userName.contains("\\") && !userName.contains("@"))
				{
					requiredAttrs.put("SELECTED_DOMAIN", selectedDomain);
				}
				String csrfToken = AppUtils.getCsrfToken();
				requiredAttrs.put("adscsrf", csrfToken);

				// The same instant goes into the auth headers and into the task's timestamp, so
				// the two agree.
				Date timeNow = new Date();
				AppUtils.putOneAuthHeaders(timeNow, context, requiredAttrs, "accounts/selfservice?operation=doAction&isFromLoginPage=true&PRODUCT_NAME=ADSSP&OPERATION=");

				ServerPostTask postWebserviceCall = new ServerPostTask(requiredAttrs, activity, getResources().getString(StringIds.verifyingUserMessage), listener);
				postWebserviceCall.setTimestamp(timeNow);
				postWebserviceCall.execute(selfservicePostUrl);
			}
		}catch(Exception e){
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Serves both the domain-list reply and the verification reply. It first clears the user-name
	 * field, then checks in order for a transport error, session expiry and three known STATUS
	 * messages before looking at awaitingDomains. A domain-list reply carrying one of those
	 * messages is therefore shown as an alert instead of loading domains. Alerts with request code
	 * 18 lead home through onActivityResult.
	 */
	@Override
	public void onResponse(String responseJsonString)
	{

		try
		{

			final TextView usernameView = (TextView)findViewById(ViewIds.usernameField);
			usernameView.setHint(getResources().getString(StringIds.usernameHint));
			usernameView.setText("");

			if (AppUtils.hasErrorJson(responseJsonString))
			{
				JSONObject error = new JSONObject(responseJsonString);
				String alert = error.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled = false;
				CommonViewUtil.showAlertForResult(activity, alert, intent, 18);
			} else if (!AppUtils.isNullOrEmpty(responseJsonString))
			{
				HomeActivity.homeRequestEnabled = true;
				JSONObject response = new JSONObject(responseJsonString);

				Intent intent = new Intent();


				// Handling session expiry from here
				if (AppUtils.isSessionExpired(response))
				{
					String alert = getResources().getString(StringIds.sessionExpiredMessage);
					CommonViewUtil.showAlertForResult(activity, alert, intent, 18);
				} else if(!AppUtils.isSuccessResponse(responseJsonString) && response.has("STATUS") && response.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized"))
				{
					String alert = getResources().getString(StringIds.notAuthorizedMessage);
					CommonViewUtil.showAlertForResult(activity, alert, intent, 18);
				}
				else if(!AppUtils.isSuccessResponse(responseJsonString) && response.has("STATUS") && response.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp_api_exception"))
				{
					String alert = getResources().getString(StringIds.apiExceptionMessage);
					CommonViewUtil.showAlertForResult(activity, alert, intent, 18);
				}
				else if(!AppUtils.isSuccessResponse(responseJsonString) && response.has("STATUS") && response.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.reset_unlock.accounts.not_reg_duo_app_native"))
				{
					String alert = getResources().getString(StringIds.duoNotRegisteredMessage);
					// The Duo-not-registered case relaunches this screen with the same operation,
					// flag and reply; onActivityResult case 2 starts the intent it finds under
					// Intent.EXTRA_INTENT.
					Intent intentToSend = new Intent(context, VerifyUserActivity.class);
					intentToSend.putExtra("OPERATION", operation);
					intentToSend.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
					intentToSend.putExtra("RESPONSE", response.toString());
					CommonViewUtil.showAlertForResult(activity, alert, intentToSend, 2);
				}
				else if (awaitingDomains)
				{
					// A fresh-install confirmation is recorded before the domain list is shown.
					if(response.has("NEW_INSTALLATION_SUCCESS") && response.getString("NEW_INSTALLATION_SUCCESS").equalsIgnoreCase("true")) {
						AppUtils.putStringPref("isInstalled", "true");
					}
					loadDomainList(responseJsonString);
				}
				else
				{
					if(AppUtils.isSuccessJson(response)){
						// Reads the preference stored by submitLogin; this local shadows the field
						// of the same name.
						String operation  = AppUtils.getStringPref("OPERATION");
						intent = LoginFlowRouter.createNextIntent(response, operation, this);
						CommonViewUtil.startActivityAndFinish(activity, intent);
					}else{
						String message = response.getString("eSTATUS");
						try{
							// getIdentifier returns 0 for an unknown name and getString(0) throws,
							// so the catch below keeps the raw eSTATUS code as the message.
							int id = getResources().getIdentifier(message, "string", this.getPackageName());
							message = "" + this.getResources().getString(id);
						}catch(Exception e){
							// If there is some issue in extracting message from strings.xml
							// will set the eSTATUS code itself as message
							message = "" + message;
						}
						CommonViewUtil.showAlertForResult(activity, message, null, 18);
					}
				}

			} else
			{
				// An empty or null reply is treated as an internal error.
				Intent intent = new Intent();
				String internalError = getResources().getString(StringIds.internalErrorMessage);
				CommonViewUtil.showAlertForResult(activity, internalError, intent, 18);
			}
		} catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Acts on the request codes passed to showAlertForResult. Codes 1 (server settings missing)
	 * and 2 (Duo not registered) start the intent carried under Intent.EXTRA_INTENT and finish,
	 * and code 18 goes home. resultCode is not checked, and a null data for 1 or 2 throws and is
	 * only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			switch (requestCode)
			{
				case 2:
					Intent in = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
					if (in != null)
					{
						CommonViewUtil.startActivityAndFinish(activity, in);
					}
					break;
				case 1:
					in = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
					if (in != null)
					{
						CommonViewUtil.startActivityAndFinish(activity, in);
					}
					break;
				case 18:
					AppUtils.goHome(activity);
			}
		} catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed()
	{
		// Logs out before the default handling finishes this activity.
		AppUtils.logoutAndGoHome(activity, true);
		super.onBackPressed();
	}


	/**
	 * Cancels the notification that opened the screen, then either sends the user to server
	 * settings or requests the domain list for the operation in the launching intent.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, which here also comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.activityVerifyUser);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent.hasExtra("FROM_NOTIFICATION"))
		{
			int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

			NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nMgr.cancel(notificationId);
		}

		TextView usernameView = (TextView) findViewById(ViewIds.usernameField);
		usernameView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		usernameView.setHint(getResources().getString(StringIds.usernameHint));

		if (!ServerSettings.isServerSettingsOk())
		{
			Intent intentToSend = new Intent(context, ServerSettingsActivity.class);
			String alert = getResources().getString(StringIds.serverSettingsRequiredMessage);
			// Request code 1: onActivityResult starts ServerSettingsActivity once the alert
			// returns its intent.
			CommonViewUtil.showAlertForResult(activity, alert, intentToSend, 1);
		}
		else
		{
			String navTitle = getResources().getString(StringIds.verifyUserTitle);
			String navSubTitle = getResources().getString(StringIds.navSubTitle);

			CommonViewUtil.updateButtonBar(activity, navTitle, navSubTitle, false);

			try
			{
				operation = "";

				Intent intent1 = getIntent();
				Bundle extras = intent1.getExtras();
				// A launch without extras throws here, and the empty catch below skips the domain
				// request without any message.
				operation = extras.getString("OPERATION");
				multiLoginEnabled = extras.getBoolean("IS_MULTI_LOGIN_ENABLED");

				JSONObject serverDetails = ServerSettings.getServerSettingsJson();
				String authUrl = "";
				authUrl += AppUtils.getServerUrl(serverDetails) + "AuthenticationAPI";
				String authParams = "";
				authParams += "?operation=domainList";

				authParams += "&PRODUCT_NAME=ADSSP";
				authParams += "&SELF_SERVICE_OPERATION=" + operation;
				authUrl += authParams;

				if (CommonViewUtil.isNetworkAvailable(activity))
				{

					// Set before the post so that onResponse treats the reply as the domain list.
					awaitingDomains = true;
					HashMap<String, String> data = new HashMap<String, String>();
					// On a fresh install the request also carries NEWLY_INSTALLED and the device
					// ID; a reply with NEW_INSTALLATION_SUCCESS set to "true" then marks the app
					// installed in onResponse.
					if(NotificationHelper.isFreshInstall()) {
						data.put("NEWLY_INSTALLED", true+"");
						data.put("DEVICE_ID", AppUtils.getDeviceId(this));
					}
					ServerPostTask authenticationWebservice = new ServerPostTask(data, activity, getResources().getString(StringIds.loadingDomainsMessage), listener);
					authenticationWebservice.execute(authUrl);
				}
				else{
					Intent intentToSend = new Intent();
					HomeActivity.homeRequestEnabled = false;
					String alert = getResources().getString(StringIds.noNetworkMessage);
					CommonViewUtil.showAlertForResult(activity, alert, intentToSend, 18);
				}
			} catch (Exception e)
			{
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AppUtils.setPausedActivity(activity);
		Log.d("ADSSPApplication", "Application started Activity VerifyUserActivity");

		// updateCurrentActivity reports whether a valid device is registered; a pending
		// notification intent is launched over this screen only in that case.
		boolean isValidDeviceRegistered = NotificationHelper.updateCurrentActivity(activity);
		if (isValidDeviceRegistered)
		{
			Intent registerIntent = NotificationHelper.getPendingIntent(activity);

			if (registerIntent != null)
			{
				startActivity(registerIntent);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity VerifyUserActivity");
	}

}
