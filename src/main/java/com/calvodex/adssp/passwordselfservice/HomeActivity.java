/*
 * Runs the home screen: it asks the server for home-screen properties, draws up to seven action
 * buttons from a JSON description, and sends the user on to login, reset, unlock, change-password,
 * enrollment or authenticator screens. onCreate reads the launching intent and calls
 * fetchHomeProps, which posts a signed homeProps request. The reply arrives at onResponse, which
 * checks the device, stores settings, then either forwards through routeForward or draws buttons
 * with populateButtons; its finally block falls back to cached properties. Static flags
 * (homeRequestEnabled, pushPendingState, newTokenSent) and instance flags (mfaPending,
 * oneAuthInProgress) decide which request a reply answers and what runs next. onStart applies
 * managed-configuration restrictions, which can save new server settings and fetch again.
 */
package com.calvodex.adssp.passwordselfservice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.common.PrivacyPolicyView;
import crypto.CryptoUtils;
import app.loginflow.FlowCodes;
import app.net.ActivityListener;
import app.network.CertificatePinner;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own response, dialog and permission callback. As a result, onResponse
 * receives both homeProps replies and authenticator-check replies, and oneAuthInProgress tells
 * them apart.
 */
public class HomeActivity extends Activity implements FlowCodes, DialogCallback, ResponseCallback, ActivityListener
{
	/**
	 * These aliases of this let the anonymous listeners and callbacks below reach the activity
	 * without qualifying it.
	 */
	Activity activity = this;
	ActivityListener permissionListener = this;
	final Context context = this;
	/**
	 * Filled from IS_MULTI_LOGIN_ENABLED in a full (non-partial) homeProps reply, then copied into
	 * shared preferences and into the reset and unlock intents.
	 */
	Boolean multiLoginEnabled = false;
	private ResponseCallback responseListener = this;
	/**
	 * Static, so it outlives this instance. It turns false after an error reply, an empty reply or
	 * no network. fetchHomeProps posts only while it is true, and populateButtons forces the
	 * server-settings button visible while it is false.
	 */
	public static boolean homeRequestEnabled = true;
	/**
	 * Starts at 2 and drops by one when the login or change-password entry is disabled.
	 * populateButtons picks the all-options header only while it is still 2.
	 */
	public int visibleButtonCount = 2;
	/**
	 * registerAppToken copies pushPendingValue into this, and onYesClicked acts only when the two
	 * match.
	 */
	public static int pushPendingState = 0;
	public static int pushPendingValue = 1;
	/**
	 * Static and only ever set to 1 here, so the push-token prompt in registerAppToken can run
	 * once per process.
	 */
	public static int newTokenSent = 0;
	/**
	 * Holds HIDE_UA_MOBILE from the reply. Only the exact string "true" hides the change-password
	 * and unlock buttons.
	 */
	public String hideUaMobile = null;
	/**
	 * Set just before an authenticator check is posted. onResponse reads it to pick the
	 * authenticator branch and clears it there.
	 */
	private boolean oneAuthInProgress = false;
	/**
	 * Set when a pending MFA request turns out to be gone. The next populateButtons shows the
	 * "unavailable" toast once and clears it.
	 */
	private boolean refreshRequested = false;
	/**
	 * Set by populateButtons when help or feedback is disabled, and read by setupTouchHandlers to
	 * hide the footer items. Nothing here sets them back to false.
	 */
	private boolean feedbackHidden = false;
	private boolean helpHidden = false;
	/**
	 * Final button labels captured in populateButtons and copied onto the footer labels in
	 * setupTouchHandlers.
	 */
	private String helpText;
	private String feedbackText;
	/**
	 * Count of authenticator requests. onWindowFocusChanged shows it as a badge when it is above
	 * zero.
	 */
	int mobileAppAuthReqCount = 0;

	RelativeLayout oneAuthLayout;
	RelativeLayout feedbackLayout;
	RelativeLayout helpLayout;

	/**
	 * Rebuilt on each populateButtons call. It receives the unlock, reset and change-password
	 * objects in the order their buttons are shown. The objects are created empty in onCreate.
	 */
	JSONArray buttonOrder;
	JSONObject unlockObject;
	JSONObject resetObject;
	JSONObject changePwdObject;
	JSONObject loginObject;
	String fcmToken;

	/**
	 * True when launched from an MFA notification or with MFA_NOTIF. While true, fetchHomeProps
	 * skips the homeProps post, populateButtons starts an authenticator check instead, and the
	 * authenticator footer may appear.
	 */
	private boolean mfaPending = false;

	private boolean mobileAppAuthEnabled = false;
	/**
	 * Reused buffer for getLocationInWindow in onWindowFocusChanged.
	 */
	private int[] windowLocation = new int[2];

	/**
	 * Sizes the buttons container so it fills exactly the gap between the bottom of the
	 * server-settings row and the top of the footer. It waits for a global layout pass because
	 * getTop and getBottom are zero before layout. Each call registers a fresh one-shot listener;
	 * it is called from onCreate, onStart and applyAppRestrictions.
	 */
	private void adjustLayoutAboveFooter()
	{
		final RelativeLayout buttonsLayout = (RelativeLayout) findViewById(ViewIds.buttonsLayout);
		final RelativeLayout otherButtonsLayout = (RelativeLayout) findViewById(ViewIds.otherButtonsLayout);
		final RelativeLayout serverSettingslayout = (RelativeLayout) findViewById(ViewIds.serverSettingsLayout);
		final RelativeLayout headerLayout = (RelativeLayout) findViewById(ViewIds.headerLayout);

		headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Once our views are known to have proper values, disable the listener
				// So that adjustment is done only once.
				headerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// For example, a footer top of 1500 px and a settings-row bottom of 300 px give a
				// 1200 px tall container.
				int availableHeight = otherButtonsLayout.getTop() - serverSettingslayout.getBottom();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
				// New LayoutParams carry no rules, so the BELOW rule must be added again to keep
				// the container under the settings row.
				params.addRule(RelativeLayout.BELOW, ViewIds.serverSettingsLayout);
				buttonsLayout.setLayoutParams(params);
			}
		});
	}

	/**
	 * Chooses the next screen from the reply's FORWARD value and finishes this activity. It throws
	 * JSONException if PERMITED_FIELDS is present without a FORWARD key.
	 */
	public void routeForward(JSONObject jsonResponse) throws ClassNotFoundException, JSONException
	{
		Intent nextIntent = null;
		String forward = jsonResponse.optString("FORWARD");
		// A top-level "UMCP" wins. Any other top-level value is replaced by
		// PERMITED_FIELDS.FORWARD when that object exists.
		if (!forward.equals("UMCP"))
		{
			if (jsonResponse.has("PERMITED_FIELDS"))
			{
				forward = jsonResponse.getJSONObject("PERMITED_FIELDS").getString("FORWARD");
			}
		}
		// The launching OPERATION can swap these two targets. For example, a server answer of
		// "Enrollment" on an intent with OPERATION=Reset becomes "ChangePwd"; OPERATION=Login
		// turns "ChangePwd" into "Enrollment".
		if (forward.equals("ChangePwd") || forward.equals("Enrollment"))
		{
			Intent intent = activity.getIntent();
			if (intent.hasExtra("OPERATION") && intent.getStringExtra("OPERATION").equals("Reset"))
			{
				forward = "ChangePwd";
			}
			else if (intent.hasExtra("OPERATION") && intent.getStringExtra("OPERATION").equals("Login"))
			{
				forward = "Enrollment";
			}
		}

		if (forward.equals("Enrollment"))
		{
			nextIntent = AppUtils.createEnrollmentIntent(context, jsonResponse, true);
		}
		else if (forward.equals("ChangePwd"))
		{
			nextIntent = AppUtils.createChangePasswordIntent(context, jsonResponse, true);
		}
		else if (forward.equals("UMCP"))
		{
			nextIntent = AppUtils.createUmcpIntent(context, jsonResponse);
			nextIntent.putExtra("PushLogin", false);
		}
		else if (forward.equals("Login"))
		{
			nextIntent = AppUtils.createAuthIntent(context, "LoginActivity");
			nextIntent.putExtra("PushLogin", "false");
		}
		else if (forward.equals("Reset"))
		{
			nextIntent = AppUtils.createAccountIntent(context, "VerifyUserActivity");
			nextIntent.putExtra("OPERATION", "reset");
			nextIntent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
		}
		else if (forward.equals("Unlock"))
		{
			nextIntent = AppUtils.createAccountIntent(context, "VerifyUserActivity");
			nextIntent.putExtra("OPERATION", "unlock");
			nextIntent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
		}
		else if (forward.equalsIgnoreCase("UnAvailable") && jsonResponse.getJSONObject("PERMITED_FIELDS").has("SHOW_BACKUP_VC_MANAGE") && jsonResponse.getJSONObject("PERMITED_FIELDS").optBoolean("SHOW_BACKUP_VC_MANAGE"))
		{
			nextIntent = AppUtils.createBackUpCodeIntent(context, jsonResponse, true);
		}
		CommonViewUtil.startActivityAndFinish(activity, nextIntent);
	}

	/**
	 * First handles a VIEW deep link whose host is "settings". It then posts the homeProps request
	 * when server settings are valid, home requests are enabled, the network is up and no MFA is
	 * pending. In every other case it draws the cached buttons right away. Exceptions are
	 * swallowed.
	 */
	public void fetchHomeProps()
	{
		try
		{
			/*
			 * Check if server settings are passed by an external MDM tool through the URL scheme.
			 */
			Intent intent = this.getIntent();
			if (intent.getAction() == Intent.ACTION_VIEW)
			{
				// If the server-settings button may be shown, the whole launching intent is passed
				// to ServerSettingsActivity, flagged as remote configuration. Otherwise an alert
				// is shown, but only when shouldConfigure is absent or empty.
				if (intent.getData().getHost().equals("settings"))
				{
					String shouldConfigure = this.getIntent().getData().getQueryParameter("shouldConfigure");
					if (this.isServerSettingsVisible())
					{
						Intent serverSettingsIntent = new Intent(context, ServerSettingsActivity.class);
						serverSettingsIntent.putExtra("URL_CONFIGURATION", this.getIntent());
						serverSettingsIntent.putExtra("settingRemotely", true);
						CommonViewUtil.startActivityWithFade(activity, serverSettingsIntent);
					}
					else
					{
						if (AppUtils.isNullOrEmpty(shouldConfigure))
						{
							CommonViewUtil.showAlert(activity, getResources().getString(StringIds.serverSettingsRestricted));
						}
					}
				}
			}

			// Remains true whenever no post is started (invalid settings, disabled home request,
			// offline, or MFA pending). The finally step below then draws cached buttons so the
			// screen is not left blank.
			boolean doHomeRequest = true;

			if (ServerSettings.isServerSettingsOk())
			{
				if (homeRequestEnabled)
				{
					String url = "";
					JSONObject tempJSON = ServerSettings.getServerSettingsJson();
					url = AppUtils.getServerUrl(tempJSON) + "AuthenticationAPI?PRODUCT_NAME=ADSSP&operation=homeProps&PROVIDER_NAME=android";

					if (CommonViewUtil.isNetworkAvailable(activity))
					{
						try
						{
							// With MFA pending the homeProps post is skipped here; populateButtons
							// starts the authenticator check instead.
							if (!mfaPending)
							{
								doHomeRequest = false;
								mfaPending = false;
								HashMap<String, String> hashMap = new HashMap<String, String>();
								fcmToken = AppUtils.getEncryptedString("FCM");
								String deviceID = AppUtils.getDeviceId(context);
								String uaToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
								// Sends the current and previous push tokens so the server can
								// replace the old registration.
								hashMap.put("newAppToken", fcmToken);
								hashMap.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
								if (NotificationHelper.isFreshInstall())
								{
									hashMap.put("NEWLY_INSTALLED", "true");
								}

								Date d = new Date();
								// The one Date d is used for the auth headers, the request
								// signature and the task timestamp, so all three carry the same
								// instant.
								AppUtils.putAuthTokenHeaders(d, context, hashMap, "AuthenticationAPI?PRODUCT_NAME=ADSSP&operation=homeProps&PROVIDER_NAME=android");
								// Newer server builds get a Base64 device id plus a signature over
								// date, method, device id and path, keyed by the stored unique
								// token. When that token is empty the header is left out. Older
								// builds receive the stored token as is.
								if (AppUtils.isBuildAbove6501())
								{
									String encodedDeviceId = CryptoUtils.encodeToString(deviceID.getBytes(), Base64.NO_WRAP);
									hashMap.put("DEVICE_ID", encodedDeviceId);
									if (!uaToken.isEmpty())
									{
										String authSignerString = AppUtils.signRequest(d, "POST", encodedDeviceId, "/RestAPI/" + "AuthenticationAPI", uaToken);
										hashMap.put("ONE_AUTH_UNIQUE_TOKEN", CryptoUtils.encodeToString(authSignerString.getBytes(), Base64.NO_WRAP));
									}
								}
								else
								{
									hashMap.put("ONE_AUTH_UNIQUE_TOKEN", uaToken);
								}
								if (NotificationHelper.isFreshInstall())
								{
									AppUtils.putLegacyDeviceId(context, hashMap, true);
								}
								String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
								// When the stored device id differs from the current ANDROID_ID,
								// both are sent so the server can link them.
								if (!deviceID.equals(android_id))
								{
									hashMap.put("OLD_DEVICE_ID", deviceID);
									hashMap.put("CURRENT_DEVICE_ID", android_id);
								}

								Intent intentHome = activity.getIntent();
								if (intentHome.hasExtra("OPERATION"))
								{
									hashMap.put("OPERATION", intentHome.getStringExtra("OPERATION"));
								}

								// The reply goes to responseListener, which is this activity, so
								// it is handled by onResponse.
								ServerPostTask serverPostTask = new ServerPostTask(hashMap, activity, getResources().getString(StringIds.homeLoadingMessage), responseListener, true, true);
								serverPostTask.setTimestamp(d);
								serverPostTask.execute(new String[]{url});
							}
						}
						catch (Exception e)
						{
							Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
						}
					}
					else
					{
						// Going offline disables home requests. This forces the server-settings
						// button visible and lets the cached buttons be drawn below.
						homeRequestEnabled = false;

						CommonViewUtil.showToast(context, "adssp.mobile.server_settings.alert.no_internet");
					}
				}
			}
			if (doHomeRequest)
			{
				CommonViewUtil.dismissProgressDialog();

				refreshHomeButtons();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Called by reflection from bindButtonAction when a button's ACTION is "changePwd". It opens
	 * the login screen in change-password mode. The multi-login flag travels through preferences
	 * rather than as an extra.
	 */
	public void changePwdAction()
	{
		try
		{
			AppUtils.putStringPref("forgotPassword", "false");
			// Static reference that gives the login screen access to this home activity.
			LoginActivity.activeActivity = activity;
			Intent intent = AppUtils.createAuthIntent(context, "LoginActivity");
			AppUtils.putBoolPref("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
			intent.putExtra("PushLogin", "false");
			intent.putExtra("changePwd", true);
			CommonViewUtil.startActivityWithFade(activity, intent);
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	public void onNoClicked(Activity activity)
	{
		// Records the time in milliseconds at which the push-setup prompt was declined.
		String dt = String.valueOf(System.currentTimeMillis());
		AppUtils.putStringPref("LAST_PROMPT_DATE", dt);
	}

	/**
	 * Maps a button key to a drawable name. Unknown keys fall back to the reset icon.
	 */
	public String iconForKey(String key)
	{
		if (key.equals("MOB_HOME_RESET"))
		{
			return "adsspkey";
		}
		else if (key.equals("MOB_HOME_CHANGEPWD"))
		{
			return "adsspchpwdicon";
		}
		else if (key.equals("MOB_HOME_UNLOCK"))
		{
			return "adsspunlock";
		}
		return "adsspkey";
	}

	/**
	 * Acts only after registerAppToken has set pushPendingState. It opens login with PushLogin
	 * "true". commit writes the multi-login flag synchronously before the login screen starts.
	 */
	@Override
	public void onYesClicked(Activity activity)
	{
		Intent intentActivity = null;

		if (pushPendingState == pushPendingValue)
		{
			LoginActivity.activeActivity = this.activity;
			try
			{
				intentActivity = AppUtils.createAuthIntent(context, "LoginActivity");
				SharedPreferences settingsMultiLogin = getSharedPreferences("adsspSharedPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editorMultiLogin = settingsMultiLogin.edit();
				editorMultiLogin.putBoolean("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
				editorMultiLogin.commit();
				intentActivity.putExtra("PushLogin", "true");
				CommonViewUtil.startActivityWithFade(this.activity, intentActivity);
			}
			catch (Exception e)
			{
				Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
			}
		}
	}

	/**
	 * Opens a mail chooser. ACTION_SENDTO with a mailto: URI limits the choices to mail apps, and
	 * the subject carries the app version.
	 */
	public void feedbackAction()
	{
		try
		{
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setType("plain/text");
			i.setData(Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Feedback : Android App - Version " + AppUtils.getAppVersion(activity));
			activity.startActivity(Intent.createChooser(i, "Send mail..."));
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Handles both homeProps and authenticator-check replies. An error JSON shows an alert and
	 * falls back to cache; an empty reply disables home requests; anything else is parsed. Any
	 * exception is logged. Unless buttons were already drawn or the user was forwarded, the
	 * finally block draws cached buttons.
	 */
	@Override
	public void onResponse(String responseString)
	{
		// Cleared once the buttons were populated or the user was forwarded elsewhere
		boolean refreshButtons = true;
		try
		{
			if (AppUtils.hasErrorJson(responseString))
			{
				String error = new JSONObject(responseString).getString("ERROR");
				CommonViewUtil.showAlert(this.activity, error);
				homeRequestEnabled = false;
				mfaPending = false;
				// homeRequestEnabled is now false, so this call draws cached buttons instead of
				// posting again. The finally block then draws them a second time.
				fetchHomeProps();
			}
			else if (AppUtils.isNullOrEmpty(responseString))
			{
				CommonViewUtil.dismissProgressDialog();
				homeRequestEnabled = false;
			}
			else
			{
				JSONObject tempJSON = new JSONObject(responseString);
				homeRequestEnabled = true;
				if (!AppUtils.isSuccessResponse(responseString) && tempJSON.has("STATUS") && tempJSON.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").length() > 0)
				{
					String tokenMsg = tempJSON.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE");
					String genericError = null;
					try
					{
						// DISPLAY_MESSAGE is first treated as a string-resource name. An unknown
						// name gives id 0, getString(0) throws Resources.NotFoundException, and
						// the raw message is shown instead.
						int id = getResources().getIdentifier(tokenMsg, "string", getPackageName());
						genericError = "" + getResources().getString(id);
					}
					catch (Exception e)
					{
						genericError = "" + tokenMsg;
					}
					CommonViewUtil.showAlert(activity, genericError);
				}
				else
				{
					if (tempJSON.has("NEW_INSTALLATION_SUCCESS"))
					{
						if (tempJSON.getString("NEW_INSTALLATION_SUCCESS").equalsIgnoreCase("true"))
						{
							AppUtils.putStringPref("isInstalled", "true");
						}
					}

					// No authenticator check is in flight, so this is a homeProps reply.
					if (oneAuthInProgress == false)
					{
						if (AppUtils.isEmulator())
						{
							// Request code 100 is answered in onActivityResult by finishing this
							// activity, so emulators cannot go past the alert.
							CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.unsupportedDeviceMessage), new Intent(), 100);
						}
						else
						{
							boolean isRootedAppAllowed = false;
							if (tempJSON.has("ALLOW_ROOTED_DEVICES"))
							{
								isRootedAppAllowed = tempJSON.getBoolean("ALLOW_ROOTED_DEVICES");
							}
							boolean isDeviceRooted = AppUtils.isDeviceRooted();
							// Rooted devices pass only when the server sends ALLOW_ROOTED_DEVICES
							// as true. The default is false.
							if (isRootedAppAllowed || !isDeviceRooted)
							{
								if (tempJSON.has("USE_DEVICE_ID"))
								{
									// A server-chosen device id overwrites both stored device-id
									// entries.
									AppUtils.putEncryptedString("DEVICE_ID", tempJSON.getString("USE_DEVICE_ID"));
									AppUtils.putEncryptedString("DEVICE_UNIQUE_ID", tempJSON.getString("USE_DEVICE_ID"));
								}
								if (tempJSON.has("BUILD_NO"))
								{
									AppUtils.putStringPref("BUILD_NO", tempJSON.optString("BUILD_NO"));
								}
								if (tempJSON.has("REQUEST_TIMEOUT"))
								{
									AppUtils.putStringPref("REQUEST_TIMEOUT", tempJSON.optString("REQUEST_TIMEOUT"));
								}

								CertificatePinner.applySecuritySettings(tempJSON, true, this.activity);
								// The unique token is stored only when it is non-empty, so an
								// empty value cannot wipe the stored one.
								if (tempJSON.has("ONE_AUTH_UNIQUE_TOKEN") && !tempJSON.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty())
								{
									AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", tempJSON.getString("ONE_AUTH_UNIQUE_TOKEN"));
								}
								if (tempJSON.has("HIDE_UA_MOBILE"))
								{
									hideUaMobile = tempJSON.getString("HIDE_UA_MOBILE");
								}
								JSONObject appCustomizationResponse = null;
								if (tempJSON.has("APP_HOME_CUSTOMIZATION"))
								{
									appCustomizationResponse = tempJSON.getJSONObject("APP_HOME_CUSTOMIZATION");
								}
								if (tempJSON.has("IS_MOBILE_APP_AUTH_ENABLED"))
								{
									mobileAppAuthEnabled = tempJSON.getBoolean("IS_MOBILE_APP_AUTH_ENABLED");
								}
								if (tempJSON.has("MOBILE_APP_AUTH_REQ_COUNT"))
								{
									mobileAppAuthReqCount = tempJSON.getInt("MOBILE_APP_AUTH_REQ_COUNT");
								}
								if (appCustomizationResponse != null)
								{
									if (appCustomizationResponse.has("HOME_VIEW_PROPERTIES"))
									{
										String homeViewProperties = appCustomizationResponse.getString("HOME_VIEW_PROPERTIES");
										JSONArray homeViewPropertiesArray = new JSONArray(homeViewProperties);
										// A non-empty layout array is cached and drawn now, and
										// refreshButtons is cleared so the finally block does not
										// redraw from the older cache. An empty array leaves the
										// redraw to the finally block.
										if (homeViewPropertiesArray.length() > 0)
										{
											AppUtils.putStringPref("HOME_VIEW_PROPERTIES", homeViewProperties);
											refreshButtons = false;
											populateButtons(homeViewPropertiesArray);
										}
									}
								}

								// Without a forward target, a notification launch opens reset or
								// login directly unless FROM_NOTIFICATION_CHECK is set. Launches
								// not from a notification fall back to any pending notification
								// intent.
								if (!tempJSON.has("FORWARD") && !tempJSON.has("PERMITED_FIELDS"))
								{
									boolean isCheckNeeded = getIntent().hasExtra("FROM_NOTIFICATION_CHECK");
									if (getIntent().hasExtra("FROM_NOTIFICATION") && !isCheckNeeded)
									{
										Intent intent = null;
										if (getIntent().hasExtra("OPERATION") && getIntent().getStringExtra("OPERATION").equals("Reset"))
										{
											intent = AppUtils.createAccountIntent(context, "VerifyUserActivity");
											intent.putExtra("OPERATION", "reset");
											intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											// A timestamp action makes each launched intent
											// distinct from earlier ones.
											intent.setAction(Long.toString(System.currentTimeMillis()));
											CommonViewUtil.startActivityWithFade(activity, intent);
										}
										else if (getIntent().hasExtra("OPERATION") && getIntent().getStringExtra("OPERATION").equals("Login"))
										{
											intent = AppUtils.createAuthIntent(context, "LoginActivity");
											intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.setAction(Long.toString(System.currentTimeMillis()));
											CommonViewUtil.startActivityWithFade(activity, intent);
										}
									}
									else if (NotificationHelper.updateCurrentActivity(activity))
									{
										Intent intent = NotificationHelper.getPendingIntent(activity);
										if (intent != null)
										{
											startActivity(intent);
										}
									}
								}

								// Partial replies skip multi-login, forwarding, logo, push setup
								// and auto-login handling. They only check for a pending
								// notification intent.
								if (!AppUtils.isPartialResponse(tempJSON))
								{
									SharedPreferences settingsMultiLogin = activity.getSharedPreferences("adsspSharedPrefs", MODE_PRIVATE);
									SharedPreferences.Editor editorMultiLogin = settingsMultiLogin.edit();
									// Reset first, so a missing key means disabled rather than
									// keeping the previous value.
									multiLoginEnabled = false;
									if (tempJSON.has("IS_MULTI_LOGIN_ENABLED"))
									{
										multiLoginEnabled = tempJSON.getBoolean("IS_MULTI_LOGIN_ENABLED");
									}
									editorMultiLogin.putBoolean("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
									editorMultiLogin.commit();

									if (tempJSON.has("FORWARD") || tempJSON.has("PERMITED_FIELDS"))
									{
										// routeForward starts the next screen and finishes this
										// one, so the cached button redraw is skipped.
										routeForward(tempJSON);
										refreshButtons = false;
									}
									if (tempJSON.has("RAW_IMAGE"))
									{
										// A custom logo is cached as Base64 and shown. If
										// IS_DEFAULT_LOGO is missing or true, the cached logo is
										// removed.
										if (tempJSON.has("IS_DEFAULT_LOGO") && !tempJSON.getBoolean("IS_DEFAULT_LOGO"))
										{
											String base64Image = tempJSON.getString("RAW_IMAGE");
											AppUtils.putStringPref("CACHED_LOGO", base64Image);
											CommonViewUtil.setLogoImage(this.activity, base64Image);
										}
										else
										{
											AppUtils.removeDefaultPref(context, "CACHED_LOGO");
										}
									}
									// Defaults to 0 days when the server sends no disable period.
									int disableDays = 0;
									if (tempJSON.has("PUSH_CONFIG_ALERT_DISABLE_PERIOD"))
									{
										disableDays = tempJSON.getInt("PUSH_CONFIG_ALERT_DISABLE_PERIOD");
									}
									if (tempJSON.has("IS_PUSH_CONFIGURED") && !tempJSON.getBoolean("IS_PUSH_CONFIGURED") && AppUtils.shouldPromptAgain(disableDays))
									{
										String pushLogin = AppUtils.getStringPref("FROM_LOGIN");

										// A FROM_LOGIN preference of "true" skips the prompt once.
										// It is then reset to "false", so the next qualifying
										// reply prompts again.
										if (AppUtils.isNullOrEmpty(pushLogin) || pushLogin.equals("false"))
										{
											registerAppToken();
										}

										AppUtils.putStringPref("FROM_LOGIN", "false");
									}
									else
									{
										// When push is configured, or the prompt period has not
										// passed, the current token is registered without asking.
										NotificationHelper.registerToken(fcmToken);
									}

									if (tempJSON.has("AUTO_LOGIN_STATUS"))
									{
										// Any AUTO_LOGIN_STATUS other than "true" or the
										// restricted-account key clears the stored auth token. For
										// example, "false" clears it.
										if (!tempJSON.getString("AUTO_LOGIN_STATUS").equals("true") && !tempJSON.getString("AUTO_LOGIN_STATUS").equals("adssp.login.common.error.acc_has_restricted.mob_autologin"))
										{
											AppUtils.putEncryptedString("AUTH_TOKEN", "");
										}
									}
								}
								else
								{
									if (NotificationHelper.updateCurrentActivity(activity))
									{
										Intent intent = NotificationHelper.getPendingIntent(activity);
										if (intent != null)
										{
											startActivity(intent);
										}
									}
									CommonViewUtil.dismissProgressDialog();
								}
							}
							else
							{
								CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.rootedDeviceMessage), new Intent(), 100);
							}
						}
					}
					else
					{
						// This is an authenticator-check reply. The flag is cleared first so the
						// next reply is treated as homeProps.
						oneAuthInProgress = false;

						// A pending request opens the authenticator screen with the full reply and
						// the mode name, using request code 23. onActivityResult then restarts the
						// home screen. A missing key throws, is logged, and leads to the cached
						// redraw.
						if (tempJSON.getString("MOBILE_ONE_AUTH_REQ").equalsIgnoreCase("true"))
						{
							mfaPending = false;
							JSONObject oneAuth = tempJSON.getJSONObject("MOBILE_ONE_AUTH");
							Intent oneAuthIntent = AppUtils.createAccountIntent(context, "OneAuthActivity");
							oneAuthIntent.putExtra("RESPONSE", tempJSON.toString());

							oneAuthIntent.putExtra("MOBILE_ONE_AUTH_NAME", oneAuth.getString("MODE_NAME"));
							oneAuthIntent.putExtra("FROM_PRODUCT", true);
							oneAuthIntent.putExtra("FROM_HOME", true);
							CommonViewUtil.startActivityForResultWithFade(this.activity, oneAuthIntent, 23);
						}
						else
						{
							// Nothing is pending, so the badge is hidden and the count zeroed.
							if (mobileAppAuthReqCount > 0)
							{
								((TextView) findViewById(ViewIds.authRequestCountText)).setVisibility(View.GONE);
								mobileAppAuthReqCount = 0;
							}
							// With MFA pending, mfaPending is cleared so fetchHomeProps really
							// posts. refreshRequested makes the next populateButtons show the
							// "unavailable" toast.
							if (mfaPending)
							{
								mfaPending = false;
								this.refreshRequested = true;
								fetchHomeProps();
							}
							else
							{
								CommonViewUtil.showToast(context, getResources().getString(StringIds.noAuthRequestsMessage));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		finally
		{
			if (refreshButtons)
			{
				// Clearing mfaPending before the redraw stops populateButtons from starting yet
				// another authenticator check.
				mfaPending = false;
				this.refreshHomeButtons();
			}
		}
	}

	public boolean hasIcon(String key)
	{
		// A substring test, so it is true for the three icon keys and also for any key that is
		// part of one of them, such as "MOB_HOME_UN".
		return ("MOB_HOME_RESET-MOB_HOME_UNLOCK-MOB_HOME_CHANGEPWD").contains(key);
	}

	public void helpAction()
	{
		// Help is the only action that bindButtonAction allows without a network.
		Intent i = new Intent(activity, HelpActivity.class);
		CommonViewUtil.startActivityWithFade(activity, i);
	}

	/**
	 * Scans the cached home properties for the MOB_HOME_SS entry. It returns false only when that
	 * entry's ENABLED_STATUS is exactly "false"; a missing entry or an error gives true.
	 */
	public boolean isServerSettingsVisible()
	{
		try
		{
			JSONArray homeButtons = CommonViewUtil.getHomeViewProps();
			for (int i = 0; i < homeButtons.length(); i++)
			{
				if (homeButtons.isNull(i))
				{
					continue;
				}
				JSONObject buttonJson = homeButtons.getJSONObject(i);
				if (buttonJson != null && buttonJson.has("KEY") && buttonJson.has("ENABLED_STATUS"))
				{
					String key = buttonJson.getString("KEY");
					String status = buttonJson.getString("ENABLED_STATUS");
					if (key.equals("MOB_HOME_SS"))
					{
						return !status.equals("false");
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		return true;
	}

	/**
	 * Posts a check for pending authenticator requests. oneAuthInProgress is set before execute so
	 * onResponse sends the reply to its authenticator branch. When offline, a generic alert is
	 * shown and the flag stays false.
	 */
	public void checkOneAuthRequests()
	{
		try
		{
			String finalUrl = "";
			JSONObject tempJSON = ServerSettings.getServerSettingsJson();
			finalUrl = AppUtils.getServerUrl(tempJSON) + "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP";

			AppUtils.putStringPref("OPERATION", "CheckOneAuth");
			HashMap<String, String> hashMap = new HashMap<String, String>();

			Date d = new Date();
			AppUtils.putOneAuthHeaders(d, context, hashMap, "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP");
			// With an MFA notification pending, the check is narrowed to push-notification
			// authentication.
			if (mfaPending)
			{
				hashMap.put("MODE_NAME", "PUSH_NOTIFICATION_AUTH");
			}

			boolean isNetAvailable = CommonViewUtil.isNetworkAvailable(activity);

			if (isNetAvailable == true)
			{
				oneAuthInProgress = true;
				ServerPostTask serverPostTask = new ServerPostTask(hashMap, activity, getResources().getString(StringIds.checkingAuthRequestsMessage), responseListener);
				serverPostTask.setTimestamp(d);
				serverPostTask.execute(new String[]{finalUrl});
			}
			else
			{
				CommonViewUtil.showGenericAlert(activity);
			}
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	public void registerAppToken()
	{
		// onYesClicked opens the login screen only while pushPendingState equals
		// pushPendingValue.
		pushPendingState = pushPendingValue;

		// Prompts only with a non-empty token and only the first time in this process. The token
		// is saved either way, but the dialog appears only when notification permission is held;
		// its Yes answer lands in onYesClicked.
		if (!AppUtils.isNullOrEmpty(fcmToken) && newTokenSent == 0)
		{
			newTokenSent = 1;
			AppUtils.putEncryptedString("newAppToken", fcmToken);
			if (AppUtils.hasNotificationPermission(context))
			{
				CommonViewUtil.showMessageDialog(activity, getResources().getString(StringIds.pushConfigPromptMessage), permissionListener);
			}
		}
	}

	/**
	 * Redraws the buttons from cached home properties. Any error is swallowed.
	 */
	public void refreshHomeButtons()
	{
		try
		{
			JSONArray buttonsJSON = CommonViewUtil.getHomeViewProps();
			populateButtons(buttonsJSON);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Invoked by reflection for the "login" action. It writes the multi-login flag synchronously,
	 * then opens the login screen as a non-push login.
	 */
	public void loginAction()
	{
		try
		{
			LoginActivity.activeActivity = activity;
			Intent intent = AppUtils.createAuthIntent(context, "LoginActivity");
			SharedPreferences settingsMultiLogin = activity.getSharedPreferences("adsspSharedPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editorMultiLogin = settingsMultiLogin.edit();
			editorMultiLogin.putBoolean("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
			editorMultiLogin.commit();
			intent.putExtra("PushLogin", "false");

			CommonViewUtil.startActivityWithFade(activity, intent);
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	/**
	 * Entry i of the array fills slot i of the fixed view-id arrays, so at most seven entries fit.
	 * An eighth throws, ends the loop, and is logged. The finally block always hides the progress
	 * overlay. Afterwards the footer is wired, and a pending MFA check is started.
	 */
	public void populateButtons(JSONArray buttonsJSON)
	{
		try
		{
			buttonOrder = new JSONArray();

			TextView headerTextView = (TextView) findViewById(ViewIds.headerText);
			headerTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
			headerTextView.setText(getResources().getString(StringIds.homeHeader));
			View layout = null;

			int[] buttonIdsArray = new int[7];
			buttonIdsArray[0] = ViewIds.homeButton1;
			buttonIdsArray[1] = ViewIds.homeButton2;
			buttonIdsArray[2] = ViewIds.homeButton3;
			buttonIdsArray[3] = ViewIds.homeButton4;
			buttonIdsArray[4] = ViewIds.homeButton5;
			buttonIdsArray[5] = ViewIds.homeButton6;
			buttonIdsArray[6] = ViewIds.homeButton7;
			int[] buttonLayout = new int[7];
			buttonLayout[0] = ViewIds.homeButtonLayout1;
			buttonLayout[1] = ViewIds.homeButtonLayout2;
			buttonLayout[2] = ViewIds.homeButtonLayout3;
			buttonLayout[3] = ViewIds.serverSettingsLayout;
			buttonLayout[4] = ViewIds.homeButtonLayout5;
			buttonLayout[5] = ViewIds.homeButtonLayout6;
			buttonLayout[6] = ViewIds.homeButton7;
			// For example, with login and change-password both enabled the count stays 2 and the
			// all-options header is shown. Disabling both leaves 0 and the plain header.
			visibleButtonCount = 2;
			int buttonOrderCount = 0;
			for (int i = 0; i < buttonsJSON.length(); i++)
			{
				if (buttonsJSON.isNull(i))
				{
					continue;
				}
				JSONObject buttonJson = buttonsJSON.getJSONObject(i);
				// Entries without TXT_VALUE or ACTION are skipped. A kept entry must also have KEY
				// and ENABLED_STATUS, or getString throws and ends the loop.
				if (buttonJson != null && buttonJson.has("TXT_VALUE") && buttonJson.has("ACTION"))
				{
					String txtValue = buttonJson.getString("TXT_VALUE");
					String buttonKey = buttonJson.getString("KEY");
					String buttonText = "";

					if (buttonJson.has("TEXT"))
					{
						buttonText = buttonJson.getString("TEXT");
					}

					// The method name is the action plus "Action". For example, "login" becomes
					// "loginAction", which bindButtonAction calls by reflection.
					String action = buttonJson.getString("ACTION") + "Action";
					String status = buttonJson.getString("ENABLED_STATUS");
					if (buttonKey.equals("MOB_HOME_LOGIN") && status.equals("false"))
					{
						visibleButtonCount--;
					}
					else if (buttonKey.equals("MOB_HOME_CHANGEPWD"))
					{
						if (status.equals("false"))
						{
							visibleButtonCount--;
						}
						else
						{
							// For change password, as for unlock, only the exact string "true" in
							// HIDE_UA_MOBILE hides the button. Hiding through this
							// flag does not lower visibleButtonCount.
							if ("true".equals(this.hideUaMobile))
								status = "false";
						}
					}
					else if (buttonKey.equals("MOB_HOME_UNLOCK"))
					{
						// Hiding unlock through the flag leaves visibleButtonCount unchanged.
						if ("true".equals(this.hideUaMobile))
							status = "false";
					}
					Button button = (Button) activity.findViewById(buttonIdsArray[i]);

					layout = activity.findViewById(buttonLayout[i]);
					layout.setVisibility(View.VISIBLE);
					// While home requests are disabled, the server-settings button is always shown
					// so the user can correct the settings.
					if (buttonKey.equals("MOB_HOME_SS") && (!homeRequestEnabled))
					{
						status = "true";
					}

					if (status.equals("false"))
					{
						if (buttonKey.equals("MOB_HOME_HELP"))
						{
							helpHidden = true;
						}
						layout.setVisibility(View.GONE);

						if (buttonKey.equals("MOB_HOME_FEEDBACK"))
						{
							feedbackHidden = true;
						}
					}
					else
					{
						if (buttonKey.equals("MOB_HOME_CHANGEPWD"))
						{
							buttonOrder.put(buttonOrderCount, changePwdObject);
							buttonOrderCount += 1;
						}
						if (buttonKey.equals("MOB_HOME_UNLOCK"))
						{
							buttonOrder.put(buttonOrderCount, unlockObject);
							buttonOrderCount += 1;
						}
						if (buttonKey.equals("MOB_HOME_RESET"))
						{
							buttonOrder.put(buttonOrderCount, resetObject);
							buttonOrderCount += 1;
						}
						// With no TEXT, TXT_VALUE is looked up as a string-resource name.
						int resourceId = activity.getResources().getIdentifier(txtValue, "string", getPackageName());
						if (buttonText.equals(""))
						{
							button.setText(activity.getResources().getText(resourceId));
						}
						else
						{
						    // Only the server-settings, login, feedback and help labels are
						    // shortened, and tablets get twice the length. For example, a phone
						    // login label "Sign in to account" (18 characters, limit 8) becomes
						    // "Sign in...".
						    int multi = activity.getResources().getBoolean(IntegerResIds.isTablet)?2:1;
							boolean resize = true;
							int charLen = 50;
							if (buttonKey.equals("MOB_HOME_SS"))
							{
								charLen = multi*15;
							}
							else if (buttonKey.equals("MOB_HOME_LOGIN"))
							{
								charLen = multi*8;
							}
							else if (buttonKey.equals("MOB_HOME_FEEDBACK") || buttonKey.equals("MOB_HOME_HELP"))
							{
								charLen = multi*20;
							}
							else
							{
								resize = false;
							}

							if (buttonText.length() > charLen && resize)
							{
								buttonText = buttonText.substring(0, charLen - 1) + "...";
							}
							button.setText(buttonText);
						}
						button.setTypeface(CommonViewUtil.getAppTypeface(activity));
						// Read after the text is set, so the footer receives the shortened label
						// or the resource text.
						if (buttonKey.equals("MOB_HOME_FEEDBACK"))
						{
							feedbackText = button.getText().toString();
						}
						if (buttonKey.equals("MOB_HOME_HELP"))
						{
							helpText = button.getText().toString();
						}
						if (!AppUtils.isNullOrEmpty(action))
						{
							bindButtonAction(button, action);
						}
					}
					if (hasIcon(buttonKey))
					{
						Resources res = activity.getResources();
						String pkgName = activity.getPackageName();

						// Icon views are numbered from 1, so slot 0 uses iconImgView1.
						ImageView imageView = (ImageView) findViewById(res.getIdentifier("iconImgView" + (i + 1), "id", pkgName));
						imageView.setImageDrawable(res.getDrawable(res.getIdentifier(this.iconForKey(buttonKey), "drawable", pkgName)));
					}
					// The header is rewritten for every entry, so its final text depends on the
					// count after the last entry.
					if (visibleButtonCount == 2)
					{
						if (getResources().getString(StringIds.homeHeaderAllOptions) == null)
						{
							continue;
						}
						headerTextView.setText(getResources().getString(StringIds.homeHeaderAllOptions));
					}
					else
					{
						headerTextView.setText(getResources().getString(StringIds.homeHeader));
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
		finally
		{
			RelativeLayout homeProgress = (RelativeLayout) findViewById(ViewIds.homeProgressLayout);
			homeProgress.setVisibility(View.GONE);
		}
		// Runs after the loop so the help and feedback flags and texts are already known.
		this.setupTouchHandlers();

		if (mfaPending)
		{
			// Only when both build checks pass is the authenticator check posted directly.
			// Otherwise homeProps is fetched once with an empty body to learn BUILD_NO first.
			if (AppUtils.isBuildAbove6501() && AppUtils.isBuildAbove6505())
				this.checkOneAuthRequests();
			else
			{
				try
				{
					String finalUrl = "";
					if (ServerSettings.isServerSettingsOk())
					{
						if (HomeActivity.homeRequestEnabled)
						{
							JSONObject tempJSON = ServerSettings.getServerSettingsJson();
							finalUrl = AppUtils.getServerUrl(tempJSON) + "AuthenticationAPI?PRODUCT_NAME=ADSSP&operation=homeProps&PROVIDER_NAME=android";
							boolean isNetAvailable = CommonViewUtil.isNetworkAvailable(activity);
							if(isNetAvailable == true)
							{
								HashMap<String, String> hashMap = new HashMap<String, String>();

								// A separate callback keeps this reply out of onResponse, which
								// would treat it as a full homeProps reply.
								ServerPostTask srvTask = new ServerPostTask(hashMap, activity, getResources().getString(StringIds.homeLoadingMessage), new ResponseCallback()
								{
									@Override
									public void onResponse(String response)
									{
										try
										{
											if (AppUtils.hasErrorJson(response))
											{
												String error = new JSONObject(response).getString("ERROR");
												CommonViewUtil.showAlert(HomeActivity.this.activity, error);
												HomeActivity.homeRequestEnabled = false;
												mfaPending = false;
												fetchHomeProps();
											}
											else if(!AppUtils.isNullOrEmpty(response))
											{
												JSONObject jsonObj = new JSONObject(response);
												// BUILD_NO is stored before checkOneAuthRequests so
												// its header choice uses the fresh build number. A
												// reply without BUILD_NO ends without a check.
												if (jsonObj.has("BUILD_NO"))
												{
													AppUtils.putStringPref("BUILD_NO", jsonObj.optString("BUILD_NO"));
													if (AppUtils.isBuildAbove6501())
														AppUtils.removePref("DO_HOME_REQUEST");
													checkOneAuthRequests();
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}, true, true);
								srvTask.execute(new String[]{finalUrl});
							}
							else
							{
								HomeActivity.homeRequestEnabled = false;
								CommonViewUtil.showToast(context, "adssp.mobile.server_settings.alert.no_internet");
							}
							
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Shows the "request unavailable" toast once after the refetch triggered from onResponse.
		if (refreshRequested)
		{
			refreshRequested = false;
			CommonViewUtil.showToast(context, getResources().getString(StringIds.mfaRequestUnavailableMessage));
		}
	}

	/**
	 * Looks up the action with getMethod, which finds only public methods that take no arguments.
	 * Every ACTION value therefore needs a matching public method such as serverSettingsAction.
	 * Offline taps, except help, show a toast instead. Reflection errors are only logged.
	 */
	public void bindButtonAction(Button button, final String action)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View widget)
			{
				try
				{
					if (action.equals("helpAction") || CommonViewUtil.isNetworkAvailable(activity))
					{
						activity.getClass().getMethod(action).invoke(activity);
					}
					else
					{
						CommonViewUtil.showToast(activity, "adssp.mobile.server_settings.alert.no_internet");
					}
				}
				catch (NoSuchMethodException e)
				{
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				catch (IllegalAccessException e)
				{
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				catch (IllegalArgumentException e)
				{
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
				catch (InvocationTargetException e)
				{
					Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 23 restarts the home screen after the authenticator screen. 1 launches the intent
		// carried in EXTRA_INTENT. 100 closes after a blocking alert. Other codes, including 22,
		// do nothing.
		switch (requestCode)
		{
			case 23:
				{
					Intent intent = new Intent(context, HomeActivity.class);
					CommonViewUtil.startActivityAndFinish(activity, intent);
					break;
				}
			case 1:
				{
					Intent returnIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
					CommonViewUtil.startActivityWithFade(activity, returnIntent);
					break;
				}

			case 100:
				{
					CommonViewUtil.finishWithTransition(activity);
					break;
				}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Setting activity layout */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initActivity(activity, context);
		CommonViewUtil.applyScreenOrientation(activity);
		// The layout must be set before any findViewById call, including those inside
		// fetchHomeProps.
		setContentView(LayoutIds.activityHome);
		unlockObject = new JSONObject();
		resetObject = new JSONObject();
		changePwdObject = new JSONObject();
		loginObject = new JSONObject();

		AppUtils.setHomeLaunched(true);
		visibleButtonCount = 2;
		RelativeLayout homeProgress = (RelativeLayout) findViewById(ViewIds.homeProgressLayout);
		// The progress overlay stays up until populateButtons hides it in its finally block.
		homeProgress.setVisibility(View.VISIBLE);

		boolean isAsked = AppUtils.getStringPref("POST_NOTIFICATION_PERMISSION_ASKED").equals("true") ? true : false;
		if (!isAsked)
		{
			// Request code 5 is matched in onRequestPermissionsResult.
			AppUtils.requestPermissionIfNeeded(activity, context, android.Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU, 5, "POST_NOTIFICATION_PERMISSION_ASKED", StringIds.notificationPermissionMessage, StringIds.permissionAllowLabel, StringIds.permissionDenyLabel, permissionListener);
		}

		Intent intent = getIntent();
		if (intent.hasExtra("FROM_NOTIFICATION"))
		{
			// mfaPending must be set before fetchHomeProps so the homeProps post is skipped in
			// favour of the authenticator check.
			if (NotificationHelper.isMfaNotification())
			{
				mfaPending = true;
				NotificationHelper.clearAcceptPending();
			}
			// The notification that opened the screen is dismissed; -1 is used when no id was
			// passed.
			int notifId = intent.getIntExtra("NOTIFICATION_ID", -1);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notifId);
		}

		if (intent.hasExtra("MFA_NOTIF"))
			mfaPending = true;

		fetchHomeProps();

		adjustLayoutAboveFooter();

		// Installs not from the store whose time zone or locale matches these checks must accept
		// the privacy policy once. Without a network the alert uses code 100 and closes the app.
		if (!(AppUtils.isInstalledFromStore(getApplicationContext())) && (AppUtils.isChinaTimeZone() || AppUtils.isChineseLocale(activity)))
		{
			if (AppUtils.getStringPref("IS_PRIVACY_POLICY_AGREED").equalsIgnoreCase("true"))
			{
				// Do nothing.
			}
			else
			{
				if (CommonViewUtil.isNetworkAvailable(activity))
				{
					Intent intentPrivacyPolicyView = new Intent(activity, PrivacyPolicyView.class);
					startActivityForResult(intentPrivacyPolicyView, 22);
				}
				else
				{
					CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.privacyPolicyNoInternetMessage), new Intent(), 100);
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Records this activity as the one paused last.
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant goes on to the token prompt. A denial marks the permission as asked so onCreate
		// does not request it again.
		if (requestCode == 5)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					this.registerAppToken();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				AppUtils.putStringPref("POST_NOTIFICATION_PERMISSION_ASKED", "true");
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("ADSSPApplication", "Application started" + " Activity " + "HomeActivity");
		// Managed restrictions are applied on every start, so changes to the configuration are
		// picked up when the app returns to the foreground.
		applyAppRestrictions();
		AppUtils.putStringPref("PUSH_LOGIN", "false");
		adjustLayoutAboveFooter();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped" + " Activity " + "HomeActivity");
	}

	/**
	 * Positions the request-count badge over the authenticator icon. x is half the icon width plus
	 * a quarter of the drawable's intrinsic width, using integer division (width 96, intrinsic 64
	 * gives 64). y is the drawable top plus 10.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		TextView notifCountTextView = (TextView) findViewById(ViewIds.authRequestCountText);
		notifCountTextView.setText(String.valueOf(this.mobileAppAuthReqCount));
		ImageView notificationIcon = (ImageView) findViewById(ViewIds.oneAuthIcon);
		Rect bounds = notificationIcon.getDrawable().getBounds();
		notificationIcon.getLocationInWindow(windowLocation);
		notifCountTextView.setX(notificationIcon.getWidth() / 2 + (notificationIcon.getDrawable().getIntrinsicWidth()) / 4);
		notifCountTextView.setY(bounds.top + 10);
		notifCountTextView.setVisibility(this.mobileAppAuthReqCount > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads managed-configuration restrictions. Server settings are saved only when protocol, name
	 * and port are present and configuredTime is either absent or reported as changed. After
	 * saving, it stores the public-key pin if one was built, records enrollment, and fetches home
	 * properties again.
	 */
	public void applyAppRestrictions()
	{
		try
		{
			RestrictionsManager restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
			Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
			String serverName = null;
			String serverPort = null;
			Boolean serverProtocol = null;
			String certificateVal = null;
			String configuredTimeVal = null;
			boolean configuredTimeCheck = true;
			if (appRestrictions.containsKey("serverName"))
			{
				serverName = appRestrictions.getString("serverName");
			}
			if (appRestrictions.containsKey("serverPort"))
			{
				serverPort = appRestrictions.getString("serverPort");
			}
			if (appRestrictions.containsKey("serverProtocol"))
			{
				// Any protocol value other than "https", in any case, sets the flag to false.
				serverProtocol = false;
				String serverProtocolString = appRestrictions.getString("serverProtocol");
				if ("https".equals(serverProtocolString.toLowerCase()))
				{
					serverProtocol = true;
				}
			}
			if (appRestrictions.containsKey("sslCertificate"))
			{
				certificateVal = appRestrictions.getString("sslCertificate");
			}
			String publicKeyPin = "";
			if (!AppUtils.isNullOrEmpty(certificateVal))
			{
				try
				{
					String cert = certificateVal;
					// Strips the PEM markers, newlines and spaces, then wraps the body again, so
					// pasted certificates with line breaks or spacing parse the same way.
					cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "").replaceAll("-----END CERTIFICATE-----", "").replaceAll("\n", "").replaceAll(" ", "");
					cert = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----";
					Certificate publicCert = CertificatePinner.parseCertificate(cert);
					if (publicCert != null)
					{
						// The pin is the Base64 SHA-256 of the encoded public key. A parse failure
						// leaves it empty, and the settings are then saved without a pin.
						byte[] publicKey = publicCert.getPublicKey().getEncoded();
						MessageDigest md = MessageDigest.getInstance("SHA-256");
						md.update(publicKey, 0, publicKey.length);
						String publicKeyPinTemp = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
						publicKeyPin = publicKeyPinTemp;

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			if (appRestrictions.containsKey("disableServerSettings"))
			{
				if (appRestrictions.getBoolean("disableServerSettings"))
				{
					RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.serverSettingsLayout);
					// INVISIBLE keeps the row's space, so the buttons container placed BELOW it
					// does not shift.
					layout.setVisibility(View.INVISIBLE);
				}
			}
			if (appRestrictions.containsKey("configuredTime"))
			{
				configuredTimeVal = appRestrictions.getString("configuredTime");
				configuredTimeCheck = AppUtils.isConfigTimeChanged(configuredTimeVal);
			}
			if (configuredTimeCheck && serverProtocol != null && !(AppUtils.isNullOrEmpty(serverName)) && !(AppUtils.isNullOrEmpty(serverPort)))
			{
				AppUtils.setLastConfiguredTime(configuredTimeVal);
				ServerSettings.saveServerSettings(serverName, serverPort, serverProtocol);
				AppUtils.putStringPref("SERVER_SETTINGS", "SUCCESS");
				if (!AppUtils.isNullOrEmpty(publicKeyPin))
				{
					AppUtils.putEncryptedString("PUBLIC_KEY_PIN", publicKeyPin);
					AppUtils.putStringPref("isPublicPinKeySavedFromMDM", "true");
				}
				AppUtils.putStringPref("DEVICE_ENROLLED", "true");
				AppUtils.saveDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				fetchHomeProps();
				adjustLayoutAboveFooter();
			}
		}
		catch (Exception e)
		{
			Log.d("ADSSPApplication", " Exception occurred ::  " + e.getMessage(), e);
		}
	}

	/**
	 * Wires the three footer items, authenticator, feedback and help. Each highlights on
	 * touch-down and acts on touch-up. Returning true consumes the down event so the up event is
	 * delivered. Each item's visibility comes from the flags set earlier.
	 */
	public void setupTouchHandlers()
	{
		oneAuthLayout = (RelativeLayout) findViewById(ViewIds.oneAuthLayout);
		feedbackLayout = (RelativeLayout) findViewById(ViewIds.feedbackLayout);
		helpLayout = (RelativeLayout) findViewById(ViewIds.helpLayout);

		final TextView feedbackLabel = (TextView) findViewById(ViewIds.feedbackLabel);
		final TextView helpLabel = (TextView) findViewById(ViewIds.helpLabel);
		feedbackLabel.setText(feedbackText);
		helpLabel.setText(helpText);

		final ImageView logoImage = (ImageView) findViewById(ViewIds.oneAuthIcon);
		final TextView footerText = (TextView) findViewById(ViewIds.oneAuthLabel);
		footerText.setText(getResources().getString(StringIds.oneAuthLabelText));

		oneAuthLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					{
						logoImage.setImageResource(IdResIds.oneAuthNormal);
						footerText.setTextColor(Color.parseColor("#C0C0C0"));
						checkOneAuthRequests();
						break;
					}
					case MotionEvent.ACTION_DOWN:
					{
						logoImage.setImageResource(IdResIds.oneAuthPressed);
						footerText.setTextColor(Color.parseColor("#66B734"));
						break;
					}
				}
				return true;
			}
		});

		final ImageView feedbackIcon = (ImageView) findViewById(ViewIds.feedbackIcon);
		feedbackLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					{
						feedbackIcon.setImageResource(IdResIds.feedbackNormal);
						feedbackLabel.setTextColor(Color.parseColor("#C0C0C0"));
						feedbackAction();
						break;
					}
					case MotionEvent.ACTION_DOWN:
					{
						feedbackIcon.setImageResource(IdResIds.feedbackPressed);
						feedbackLabel.setTextColor(Color.parseColor("#66B734"));
						break;
					}
				}
				return true;
			}
		});

		final ImageView helpIcon = (ImageView) findViewById(ViewIds.helpIcon);
		helpLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					{
						helpIcon.setImageResource(IdResIds.helpNormal);
						helpLabel.setTextColor(Color.parseColor("#C0C0C0"));
						helpAction();
						break;
					}
					case MotionEvent.ACTION_DOWN:
					{
						helpIcon.setImageResource(IdResIds.helpPressed);
						helpLabel.setTextColor(Color.parseColor("#66B734"));
						break;
					}
				}
				return true;
			}
		});

		String pubKey = "";
		pubKey = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");

		boolean oneAuthHidden = true;
		// The authenticator footer needs both a stored unique token and either server-enabled app
		// authentication or a pending MFA request.
		if ((mobileAppAuthEnabled || mfaPending) && !AppUtils.isNullOrEmpty(pubKey))
		{
			oneAuthHidden = false;
			oneAuthLayout.setVisibility(View.VISIBLE);
			oneAuthLayout.setEnabled(true);
		}
		else
		{
			oneAuthLayout.setVisibility(View.GONE);
			oneAuthLayout.setEnabled(false);
		}

		if (feedbackHidden)
		{
			feedbackLayout.setVisibility(View.GONE);
			feedbackLayout.setEnabled(false);
		}

		if (helpHidden)
		{
			helpLayout.setVisibility(View.GONE);
			helpLayout.setEnabled(false);
		}

		RelativeLayout otherButtonsL = (RelativeLayout) findViewById(ViewIds.otherButtonsLayout);
		// The footer row disappears only when all three of its items are hidden.
		if (oneAuthHidden && feedbackHidden == true && helpHidden == true)
		{
			otherButtonsL.setVisibility(View.GONE);
		}
		else
		{
			otherButtonsL.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Invoked by reflection for "resetPassword". It opens user verification in reset mode and
	 * passes the multi-login flag as an extra.
	 */
	public void resetPasswordAction()
	{
		try
		{
			AppUtils.putStringPref("forgotPassword", "false");
			Intent intent = AppUtils.createAccountIntent(context, "VerifyUserActivity");
			intent.putExtra("OPERATION", "reset");
			intent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
			CommonViewUtil.startActivityWithFade(activity, intent);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Invoked by reflection for "serverSettings"; opens the server-settings screen.
	 */
	public void serverSettingsAction()
	{
		try
		{
			Intent intent = new Intent(activity, ServerSettingsActivity.class);
			CommonViewUtil.startActivityWithFade(activity, intent);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Invoked by reflection for "unlockAccount". It opens user verification in unlock mode and
	 * passes the multi-login flag.
	 */
	public void unlockAccountAction()
	{
		try
		{
			AppUtils.putStringPref("forgotPassword", "false");
			Intent intent = AppUtils.createAccountIntent(context, "VerifyUserActivity");
			intent.putExtra("OPERATION", "unlock");
			intent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
			CommonViewUtil.startActivityWithFade(activity, intent);
		}
		catch (Exception e)
		{

		}
	}
}
