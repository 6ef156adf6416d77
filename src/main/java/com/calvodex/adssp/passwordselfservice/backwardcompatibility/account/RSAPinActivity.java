/*
 * Collects and confirms a new RSA PIN against the passcode policy in the RESPONSE extra, then
 * posts it as passCode to the self-service endpoint. onCreate reads MIN_LEN, MAX_LEN and
 * IS_ALPHA_NUMERIC into fields, caps both inputs at MAX_LEN, chooses a numeric keyboard for
 * digit-only PINs and fills the policy label. submitPin runs validateInput, which depends on those
 * fields, and builds the request only after it passes. The reply returns to onResponse, which
 * alerts or forwards, and alert results are finished in onActivityResult by request code.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class RSAPinActivity extends Activity implements DialogCallback, ResponseCallback {

    /**
     * These three fields all refer to this instance, so inner listeners can use them directly.
     */
    Context context = this;
    Activity activity = this;
    EditText newPinField;
    EditText confirmPinField;
    /**
     * Kept so the session timer started at the end of onCreate gets the parsed response.
     */
    JSONObject responseJson = null;
    String errorMessage = null;
    /**
     * Both stay -1 until onCreate reads the policy, and optInt gives 0 for a missing key. With -1,
     * the minimum-length test in validateInput accepts any length.
     */
    int minLength = -1;
    int maxLength = -1;
    /**
     * False selects the digits-only check, a numeric keyboard and the digits wording in the policy
     * label.
     */
    boolean isAlphaNumeric = false;
    Button submitButton;
    Button cancelButton;
    ResponseCallback responseListener = this;
    TextView policyLabel;

	/**
	 * Must run after setContentView; only the confirm field's keyboard action submits, since it is
	 * the last input on the form.
	 */
	private void bindButtons() {
		submitButton = (Button) findViewById(ViewIds.submitButton);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(RSAPinActivity.this);
			}
		});

        ((EditText) findViewById(ViewIds.rsaConfirmPinInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Done, Search or a hardware Enter key-down submit; counting only ACTION_DOWN
                // avoids a second submit on key-up, and true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onSubmit(RSAPinActivity.this);
					return true;
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs a reachable network; offline the generic alert is shown and the
                // user stays here.
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * Shared entry point for both listeners, forwarding to submitPin.
     */
    static void onSubmit(RSAPinActivity current) {
        current.submitPin();
    }

    /**
     * Checks in order and stops at the first failure, leaving its message in errorMessage: new PIN
     * empty, confirm PIN empty, the two differ, then the policy. The maximum length is not checked
     * here because the input filters already cap it.
     */
    private boolean validateInput() {
        String newPin = newPinField.getText().toString();
        if (newPin == null || newPin.equals("")) {
            errorMessage = getResources().getString(StringIds.emptyFieldsError);
            return false;
        }

        String confirmPin = confirmPinField.getText().toString();
        if (confirmPin == null || confirmPin.equals("")) {
            errorMessage = getResources().getString(StringIds.emptyFieldsError);
            return false;
        } else if (!newPin.equals(confirmPin)) {
            errorMessage = getResources().getString(StringIds.pinMismatch);
            return false;
        }

        // Example with MIN_LEN 4 and digits only: "123" fails on length, "12a4" fails the digits
        // test, and "1234" passes. With IS_ALPHA_NUMERIC true the PIN must pass
        // AppUtils.isAlphanumeric instead.
        if (newPin.length() < minLength || (isAlphaNumeric && !AppUtils.isAlphanumeric(newPin)) || (!isAlphaNumeric && !AppUtils.isDigitsOnly(newPin))) {
            errorMessage = getResources().getString(StringIds.pinPolicyViolation);
            return false;
        }

        return true;
    }

    /**
     * Validation comes first, so an invalid PIN never builds a request; only the new PIN is sent,
     * under the passCode key.
     */
    private void submitPin() {

            boolean isValid = validateInput();
            if (isValid) {
                try {
                    String passcode = newPinField.getText().toString();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("passCode", passcode);

                    // One Date instance feeds both the auth headers and the post task.
                    Date timestamp = new Date();
                    String requestAction = "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
                    AppUtils.putOneAuthHeaders(timestamp, context, params, requestAction);

                    JSONObject serverSettingsJson = ServerSettings.getServerSettingsJson();
                    String url = AppUtils.getServerUrl(serverSettingsJson);
                    url = url + requestAction;

                    // Offline, the generic alert replaces the request and nothing is sent.
                    if (CommonViewUtil.isNetworkAvailable(activity)) {
                        String progressbarTitle = getResources().getString(StringIds.progressTitle);
                        ServerPostTask postTask = new ServerPostTask(params, activity, progressbarTitle, responseListener);

                        postTask.setTimestamp(timestamp);
                        postTask.execute(url);
                    } else {
                        CommonViewUtil.showGenericAlert(activity);
                    }
                } catch (Exception e) {
                    // Exceptions while building or sending are only logged; the user gets no
                    // alert.
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }

            } else {
                CommonViewUtil.showAlert(context, errorMessage);
            }

    }

    /**
     * The session timer is cancelled first on every reply. An error shows under request code 20's
     * sibling, code 18, which leads home, after homeRequestEnabled is cleared.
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
				// Non-empty STATUS content shows the status messages with the routed intent under
				// code 20; otherwise the forward intent starts immediately and this screen
				// finishes.
				if (responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").length() > 0 && responseJson.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
					String message = AppUtils.getStatusMessages(responseJson, activity);
					Intent nextIntent = IntentRouter.intentForResponse(responseJson, context, activity, RSAPasscodeActivity.class);
					CommonViewUtil.showAlertForResult(activity, message, nextIntent, 20);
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
     * Handles the two codes onResponse uses: 18 goes home, and 20 starts the intent returned as
     * EXTRA_INTENT, if any.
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
            case(20):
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

    @Override
    public void onBackPressed() {
        // Logout and finish happen only when showThrottledToast returns true; otherwise the press
        // only shows goBackMessage.
        if (CommonViewUtil.showThrottledToast(activity, StringIds.goBackMessage)) {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);

        setContentView(LayoutIds.activityRsaPin);

        String header = getResources().getString(StringIds.rsaHeader);
        String subheader = getResources().getString(StringIds.subheader);
        CommonViewUtil.updateButtonBar(activity, header, subheader, false);

        newPinField = (EditText) findViewById(ViewIds.rsaNewPinInput);
        confirmPinField = (EditText) findViewById(ViewIds.rsaConfirmPinInput);
        policyLabel = (TextView) findViewById(ViewIds.rsaPinPolicyText);

        newPinField.setTypeface(CommonViewUtil.getAppTypeface(activity));
        confirmPinField.setTypeface(CommonViewUtil.getAppTypeface(activity));
        policyLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.rsaPinLayout), activity);
        bindButtons();

        try {
            Bundle bundle = getIntent().getExtras();
            String responseString = bundle.getString("RESPONSE");
            JSONObject responseJson = new JSONObject(responseString);
            this.responseJson = responseJson;
            // getJSONObject throws when MFA_AUTH_STATUS, RSAAuthenticator or PASS_CODE_POLICY is
            // missing, and the catch then skips the filters, the label text and the session timer.
            JSONObject mfaAuthStatus = responseJson.getJSONObject("MFA_AUTH_STATUS");
            JSONObject rsaAuthPolicy = null;

            if (mfaAuthStatus != null) {
                rsaAuthPolicy = mfaAuthStatus.getJSONObject("RSAAuthenticator").getJSONObject("PASS_CODE_POLICY");
                minLength = rsaAuthPolicy.optInt("MIN_LEN");
                maxLength = rsaAuthPolicy.optInt("MAX_LEN");
                isAlphaNumeric = rsaAuthPolicy.optBoolean("IS_ALPHA_NUMERIC");

                // A single LengthFilter shared by both fields caps typed or pasted text at MAX_LEN
                // characters.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                newPinField.setFilters(FilterArray);
                confirmPinField.setFilters(FilterArray);
                // Digit-only PINs get a numeric keyboard. Only the confirm field adds the password
                // variation, so the new PIN shows in clear while the confirmation is masked.
                if (!isAlphaNumeric) {
                    newPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    confirmPinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
            }

            String promptMessage = getResources().getString(StringIds.pinPolicyFormat);
            String charOrDigit = isAlphaNumeric ? getResources().getString(StringIds.characters) : getResources().getString(StringIds.digits);
            // The arguments fill placeholders 0, 1 and 2. The lengths go in as strings so
            // MessageFormat does not group them: 1000 stays "1000" rather than "1,000". Example:
            // the digits wording, "4" and "8".
            promptMessage = MessageFormat.format(promptMessage, charOrDigit, String.valueOf(minLength), String.valueOf(maxLength));
            policyLabel.setText(promptMessage);
            // Uses the stored responseJson field, which holds the same object parsed above.
            CommonViewUtil.startSessionTimer(activity, this.responseJson);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

	@Override
	public void onPause(){
		super.onPause();
		// Marks this activity as paused in AppUtils on each pause.
		AppUtils.setPausedActivity(activity);
	}

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity " + RSAPinActivity.class.getSimpleName());
        // A pending notification intent is started over this screen only when
        // updateCurrentActivity reports true and the intent is non-null.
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
        Log.d("ADSSPApplication", "Application stopped Activity " + RSAPinActivity.class.getSimpleName());
    }

}
