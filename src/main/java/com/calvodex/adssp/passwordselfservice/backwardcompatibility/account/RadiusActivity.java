/*
 * Runs the RADIUS step of the flow. onCreate puts the RADIUS user name from the RESPONSE extra
 * into a read-only field and starts the session timer, so the user supplies only the password.
 * Submitting checks that the password is non-empty and posts it as radiusPassword with auth
 * headers through a ServerPostTask. The reply comes back to onResponse, which shows an error or
 * status alert launched for a result, handled in onActivityResult by request code, or forwards to
 * the next screen.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.notification.NotificationHelper;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class RadiusActivity extends Activity implements DialogCallback, ResponseCallback {

    /**
     * Self-references so anonymous listeners can reach this instance without qualification.
     */
    Context context = this;
    Activity activity = this;
    /**
     * Shown for display only; the request carries just the password.
     */
    EditText userNameField;
    EditText passwordField;
    String errorMessage = null;
    Button submitButton;
    Button cancelButton;
    ResponseCallback responseListener = this;

	/**
	 * Relies on the layout set in onCreate; the password field, the only editable input, is the
	 * one whose keyboard action submits.
	 */
	private void bindButtons() {
		submitButton = (Button) findViewById(ViewIds.submitButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(RadiusActivity.this);
			}
		});

        ((EditText) findViewById(ViewIds.radiusPasswordInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Done, Search or a hardware Enter key-down submit; checking ACTION_DOWN means one
                // Enter press submits once, and true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onSubmit(RadiusActivity.this);
					return true;
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out needs the network; offline only the generic alert appears.
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * Static entry point for both listeners, forwarding to submitPassword.
     */
    static void onSubmit(RadiusActivity current) {
        current.submitPassword();
    }

    /**
     * Validation runs first, and the request is built only for a non-empty password; any exception
     * while building or sending is just logged.
     */
    private void submitPassword() {

            boolean isValid = validatePassword();
            if (isValid) {
                try {
                    String radiusPassword = passwordField.getText().toString();
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The user name is not added; the server receives only this value plus the
                    // auth headers.
                    params.put("radiusPassword", radiusPassword);

                    // The same Date feeds the headers and the post task.
                    Date timestamp = new Date();
                    String requestAction = "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
                    AppUtils.putOneAuthHeaders(timestamp, context, params, requestAction);

                    JSONObject serverSettingsJson = ServerSettings.getServerSettingsJson();
                    String url = AppUtils.getServerUrl(serverSettingsJson);
                    url = url + requestAction;

                    if (CommonViewUtil.isNetworkAvailable(activity)) {
                        String progressbarTitle = getResources().getString(StringIds.progressTitle);
                        ServerPostTask postTask = new ServerPostTask(params, activity, progressbarTitle, responseListener);

                        postTask.setTimestamp(timestamp);
                        postTask.execute(url);
                    } else {
                        CommonViewUtil.showGenericAlert(activity);
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", "Exception occurred : " + e.getMessage());
                }
            } else {
                CommonViewUtil.showAlert(context, errorMessage);
            }
    }

    /**
     * Only emptiness is checked here; no length or character rules apply to the RADIUS password.
     */
    private boolean validatePassword() {
        String password = passwordField.getText().toString();
        if (password == null || password.equals("")) {
            errorMessage = getResources().getString(StringIds.emptyFieldsError);
            return false;
        }

        return true;
    }

	/**
	 * Cancels the session timer first. An error clears homeRequestEnabled and shows the error
	 * under code 18, which leads home; a non-empty STATUS shows its messages under code 21;
	 * otherwise the next screen starts at once.
	 */
	@Override
	public void onResponse(String responseString) {

		try {
			CommonViewUtil.cancelSessionTimer();

			if(AppUtils.hasErrorJson(responseString)){
				JSONObject responseJson = new JSONObject(responseString);
				String error = responseJson.getString("ERROR");
				Intent intent = new Intent();
				HomeActivity.homeRequestEnabled=false;
				CommonViewUtil.showAlertForResult(activity, error, intent, 18);
			}else{
				JSONObject responseJson = new JSONObject(responseString);
				String forward = (String) responseJson.get("FORWARD");
				if (responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").length() > 0 && responseJson.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
					String message = AppUtils.getStatusMessages(responseJson, activity);
					Intent nextIntnet = IntentRouter.intentForResponse(responseJson, context, activity, RadiusActivity.class);
					CommonViewUtil.showAlertForResult(activity, message, nextIntnet, 21);
				} else {
					CommonViewUtil.cancelSessionTimer();
					Intent nextIntnet = IntentRouter.intentForForward(responseJson, context);
					CommonViewUtil.startActivityAndFinish(activity, nextIntnet);
				}
			}
		} catch (Exception e) {
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}

    /**
     * Code 18 goes home; code 21 starts the EXTRA_INTENT returned by the alert, when present.
     * Exceptions are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case(18):
                try{
                    AppUtils.goHome(activity);
                }catch (Exception e){
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }break;
            case(21):
                try{
                    Intent nextIntent = (Intent)data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(nextIntent!=null){
                        CommonViewUtil.startActivityAndFinish(activity, nextIntent);
                    }
                }catch(Exception e){
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }break;
        }
    }

    /**
     * Logout and finish run only when showThrottledToast returns true.
     */
    @Override
    public void onBackPressed(){
		// The first press only shows goBackMessage; a second press within 2 s logs out before
		// finishing.
		if(CommonViewUtil.showThrottledToast(activity,StringIds.goBackMessage)){
			AppUtils.logoutAndGoHome(activity, true);
			super.onBackPressed();
		}
    }


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CommonViewUtil.applyScreenOrientation(activity);
		// Must stay ahead of setContentView, since Android rejects window feature requests after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityRadiusBc);

		String header = getResources().getString(StringIds.radiusHeader);
		String subheader = getResources().getString(StringIds.subheader);

		CommonViewUtil.updateButtonBar(activity, header, subheader, false);

        userNameField = (EditText) findViewById(ViewIds.radiusUserNameInput);
        userNameField.setTypeface(CommonViewUtil.getAppTypeface(activity));

        passwordField = (EditText) findViewById(ViewIds.radiusPasswordInput);
        passwordField.setTypeface(CommonViewUtil.getAppTypeface(activity));
		CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.radiusLayout), activity);
        bindButtons();

        try {
            Bundle bundle = getIntent().getExtras();
            String responseString = bundle.getString("RESPONSE");
            JSONObject responseJson = new JSONObject(responseString);
            JSONObject mfaAuthStatus = responseJson.getJSONObject("MFA_AUTH_STATUS");
            JSONObject radiusAuth = null;
            String userName = null;
            // RADIUSAuthenticator and RADIUS_USER_NAME are required: getJSONObject and getString
            // throw when either is missing, which leaves the user name field empty and the session
            // timer unstarted.
            radiusAuth = mfaAuthStatus.getJSONObject("RADIUSAuthenticator");
            userName = radiusAuth.getString("RADIUS_USER_NAME");
            userNameField.setText(userName);
            // A null key listener keeps the user name from being edited while it stays visible.
            userNameField.setKeyListener(null);
			CommonViewUtil.startSessionTimer(activity,responseJson);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());

        }
    }

	@Override
	public void onPause(){
		super.onPause();
		// Records this activity as the paused one on each pause.
		AppUtils.setPausedActivity(activity);
	}

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity " + RadiusActivity.class.getSimpleName());
        // A pending notification intent is launched over this screen only when
        // updateCurrentActivity returns true and an intent exists.
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent notificationIntent = NotificationHelper.getPendingIntent(activity);
            if (notificationIntent != null) {
                activity.startActivity(notificationIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity " + RadiusActivity.class.getSimpleName());
    }
}
