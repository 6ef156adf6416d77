/*
 * Runs the RADIUS step of a login flow. onCreate reads the server's JSON from the "RESPONSE"
 * intent extra and shapes the screen from its IS_PASSWORD_VERIFICATION_REQUIRED, IS_CHALLENGE and
 * AUTHENTICATOR_NAME fields. submitRequest posts the typed value through ServerPostTask with this
 * activity as the callback, and onResponse either shows an alert or moves on to the next activity.
 * onActivityResult acts on request codes 18 and 21, which onResponse passes to showAlertForResult.
 * The session timer is started in onCreate and cancelled both before a request is sent and when
 * its reply arrives.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

public class RadiusActivity extends Activity implements FlowCodes, ResponseCallback{

    /**
     * context and activity both point to this activity, so the anonymous listeners below can use
     * them without qualifying the outer class.
     */
    Context context = this;
    Activity activity = this;

    EditText username;
    EditText password;
    Button loginButton;
    Button cancelButton;
    TextView promptText;
    TextView hintText;

    /**
     * Parsed from serverResponse in onCreate; its flags decide both the layout and which parameter
     * submitRequest sends.
     */
    JSONObject response;
    /**
     * Raw JSON text from the intent extra, also used to pick the API endpoint and to set up the
     * backup code button.
     */
    String serverResponse;
    /**
     * Set by validateInput when it rejects input, then shown by submitRequest.
     */
    String exceptionMessage = null;
    /**
     * Passed to ServerPostTask so that the reply to the post comes back through onResponse.
     */
    ResponseCallback observer = this;

    @Override
    public void onResponse(String response) {
        try {
            CommonViewUtil.cancelSessionTimer();
            // Error reply: the text under "ERROR" is shown with code 18, and onActivityResult
            // answers that code by going home.
            if(AppUtils.hasErrorJson(response)) {
                String errorMessage = new JSONObject(response).getString("ERROR");
                Intent intent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMessage, intent, 18);
            } else {
                JSONObject serverResponse = new JSONObject(response);
                // A non-empty eSTATUS is treated as the name of a string resource. If no such
                // resource exists, getIdentifier returns 0 and getString throws, so the raw value
                // is shown instead; for example, an eSTATUS of "xyz" with no matching resource
                // shows "xyz".
                if (serverResponse.has("eSTATUS") && serverResponse.getString("eSTATUS").length() > 0) {
                    String eStatus = serverResponse.getString("eSTATUS");
                    String message;
                    try {
                        int eStatusId = getResources().getIdentifier(eStatus, "string", getPackageName());
                        message = "" + getResources().getString(eStatusId);
                    } catch (Exception e) {
                        message = "" + eStatus;
                    }
                    // The next step's intent rides with the alert under code 21, so
                    // onActivityResult can start it once the alert is closed.
                    Intent intent = LoginFlowRouter.createActivityIntent(serverResponse, context, activity, RadiusActivity.class);
                    CommonViewUtil.showAlertForResult(activity, message, intent, 21);
                } else if (serverResponse.has("STATUS") && serverResponse.getJSONArray("STATUS").length() > 0 && serverResponse.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
                    String errorMessage = AppUtils.getStatusMessages(serverResponse, activity);
                    CommonViewUtil.showAlertForResult(activity, errorMessage, null, 18);
                } else {
                    CommonViewUtil.cancelSessionTimer();
                    String nextEndPoint = AppUtils.getStringPref("OPERATION");
                    Intent intent = LoginFlowRouter.createNextIntent(serverResponse, nextEndPoint, context);
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    private boolean validateInput() {
        String typedPassword = password.getText().toString();
        // An empty field is rejected only when the server asked for a password or a challenge
        // answer. With neither flag set, the field is hidden and an empty value passes.
        if (((typedPassword == null || typedPassword.equals("")))
                && (response.optBoolean("IS_PASSWORD_VERIFICATION_REQUIRED")
                || response.optBoolean("IS_CHALLENGE"))) {
            exceptionMessage = getResources().getString(ResourceIds.emptyFieldError);
            return false;
        }
        return true;
    }

    private void submitRequest() {
        if(validateInput()) {
            try {
                String typedPassword = password.getText().toString();
                HashMap<String, String> params = new HashMap<String, String>();

                // If both flags are true, the challenge wins and only radiusChallenge is sent.
                // With neither flag, only isAuthComponent and the CSRF token go out, along with
                // the auth headers.
                if (response.optBoolean("IS_CHALLENGE")) {
                    params.put("radiusChallenge", typedPassword);
                } else if (response.optBoolean("IS_PASSWORD_VERIFICATION_REQUIRED")) {
                    params.put("radiusPassword", typedPassword);
                }
                params.put("isAuthComponent", "true");
                params.put("adscsrf", AppUtils.getCsrfToken());
                // The endpoint comes from the response together with the stored OPERATION value,
                // and is appended to the configured server URL below.
                String operation = LoginFlowRouter.getApiEndpoint(serverResponse, AppUtils.getStringPref("OPERATION"));
                // The same Date goes to both the auth headers and the task, so both use one
                // timestamp.
                Date timestamp = new Date();
                AppUtils.putOneAuthHeaders(timestamp, context, params, operation);
                String serverURL = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + operation;

                boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
                // When offline, a generic alert is shown and nothing is posted.
                if (isNetworkAvailable == false) {
                    CommonViewUtil.showGenericAlert(activity);
                } else {
                    // The timer is stopped while the request is in flight. onResponse stops
                    // it again.
                    CommonViewUtil.cancelSessionTimer();
                    String message = getResources().getString(ResourceIds.progressMessage);
                    ServerPostTask serverPostTask = new ServerPostTask(params, activity, message, observer);
                    serverPostTask.setTimestamp(timestamp);
                    serverPostTask.execute(serverURL);
                }
            } catch (Exception e) {
                Log.d("ADSSPApplication", "Exception occurred : " + e.getMessage());
            }
        } else {
            CommonViewUtil.showAlert(context, exceptionMessage);
        }
    }

    private void setupListeners() {
        AppUtils.setupBackupCodeButton(serverResponse, activity);

        loginButton = (Button) findViewById(ViewIds.radiusLoginButton);
        cancelButton = (Button) findViewById(ViewIds.radiusCancelButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitRequest();
            }
        });

        // This local variable hides the field of the same name, but it looks up the same view id,
        // so the listener lands on the same widget.
        EditText password = (EditText) findViewById(ViewIds.radiusPasswordField);
        password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the keyboard's search or done action, or on a hardware Enter
                // key-down; returning true consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submitRequest();
                    return true;
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isNetworkAvailable = CommonViewUtil.isNetworkAvailable(activity);
                // Logout needs the network; when offline, only the generic alert appears.
                if (isNetworkAvailable == true) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonViewUtil.applyScreenOrientation(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityRadius);

        String radiusButtonText = getResources().getString(ResourceIds.radiusButtonText);
        String radiusLoadingText = getResources().getString(ResourceIds.radiusLoadingText);
        // The button bar is set up here with the default text and again near the end of the try
        // block, after the Azure text may have replaced it.
        CommonViewUtil.updateButtonBar(activity, radiusButtonText, radiusLoadingText, false);

        username = (EditText) findViewById(ViewIds.radiusUsernameField);
        username.setTypeface(CommonViewUtil.getAppTypeface(activity));

        password = (EditText) findViewById(ViewIds.radiusPasswordField);
        password.setTypeface(CommonViewUtil.getAppTypeface(activity));

        promptText = (TextView) findViewById(ViewIds.radiusPromptText);
        hintText = (TextView) findViewById(ViewIds.radiusHintText);

        View radiusLayout = findViewById(ViewIds.radiusLayout);
        CommonViewUtil.attachHideKeyboardListener(radiusLayout, activity);

        try{
            // If the extra is missing or is not valid JSON, the rest of this block is skipped and
            // only logged, but the listeners are still attached at the end.
            serverResponse = getIntent().getExtras().getString("RESPONSE");
            response = new JSONObject(serverResponse);
            String usernameText = response.optString("RADIUS_USER_NAME");

            username.setText(usernameText);
            // Clearing the key listener makes the server-supplied user name read-only.
            username.setKeyListener(null);
            hintText.setVisibility(View.GONE);
            // Neither a password nor a challenge is needed: only a prompt stays visible, and
            // pressing the button sends no credential.
            if ((!response.optBoolean("IS_PASSWORD_VERIFICATION_REQUIRED"))
                    && (!response.optBoolean("IS_CHALLENGE"))) {
                String promptText = "";
                // The Azure NPS variant is recognised by a case-insensitive match on
                // AUTHENTICATOR_NAME, here and in the two checks below.
                if(response.optString("AUTHENTICATOR_NAME").equalsIgnoreCase("AzureNPSMFA")) {
                    promptText = getResources().getString(ResourceIds.azureMfaPromptText);
                } else {
                    promptText = getResources().getString(ResourceIds.radiusPromptText);
                }
                this.promptText.setText(promptText);
                password.setVisibility(View.GONE);
                username.setVisibility(View.GONE);
            }

            if(response.optString("AUTHENTICATOR_NAME").equalsIgnoreCase("AzureNPSMFA")) {
                radiusButtonText = getResources().getString(ResourceIds.azureRadiusButtonText);
            }

            // Challenge mode: the prompt first takes the server's text, and for Azure that text is
            // read as a string resource name and shown bold with the hint visible.
            if (response.optBoolean("IS_CHALLENGE")) {
                promptText.setText(response.optString("CHALLENGE_PROMPT_TEXT"));
                if(response.optString("AUTHENTICATOR_NAME").equalsIgnoreCase("AzureNPSMFA")){
                    hintText.setVisibility(View.VISIBLE);
                    // The challenge prompt names a string resource of the app
                    int challengePromptCodeId = getResources().getIdentifier(response.optString("CHALLENGE_PROMPT_TEXT"), "string", getPackageName());
                    String challengePrompt = getResources().getString(challengePromptCodeId);
                    promptText.setText(challengePrompt);
                    promptText.setTypeface(promptText.getTypeface(), Typeface.BOLD);
                }

                username.setVisibility(View.GONE);
                // The challenge answer is shown as typed rather than masked.
                password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                password.setHint(getResources().getString(ResourceIds.radiusChallengeHint));
            }

            CommonViewUtil.updateButtonBar(activity, radiusButtonText, radiusLoadingText, false);
            // The timer runs from here until submitRequest or onResponse cancels it.
            CommonViewUtil.startSessionTimer(activity, response);
        }
        catch(Exception exception) {
            Log.d("ADSSPApplication", " Exception occurred:  " + exception.getMessage());
        }
        setupListeners();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Code 18 always goes home, whatever the resultCode. Code 21 starts the intent stored
            // under EXTRA_INTENT, and nothing happens if none is stored.
            if (requestCode == 18) {
                AppUtils.goHome(activity);
            } else if(requestCode == 21) {
                    Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (intent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells AppUtils that this activity was the one paused.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity RadiusActivity");
        // Only when this activity is on top is a pending notification intent, if there is one,
        // launched over it.
        boolean isTopActivity = NotificationHelper.updateCurrentActivity(activity);
        if(isTopActivity) {
            Intent intent = NotificationHelper.getPendingIntent(activity);
            if(intent != null) {
                startActivity(intent);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity RadiusActivity");
    }

    @Override
    public void onBackPressed() {
        // Back works only when showThrottledToast returns true; it then logs out and goes home
        // before the default back handling runs.
        boolean isBackPressAllowed = CommonViewUtil.showThrottledToast(activity, ResourceIds.backPressToast);
        if (isBackPressAllowed == true) {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }
}
