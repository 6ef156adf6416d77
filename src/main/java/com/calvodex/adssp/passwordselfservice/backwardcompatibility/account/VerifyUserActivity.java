/*
 * Runs the first step of password self-service. On creation it posts a verifyUser request for the
 * operation passed in the intent, and the reply builds a user name form with an optional domain
 * picker. Submitting the form posts the user name and the chosen domain. That reply either
 * forwards to the next screen, reports a status message or returns home. A single onResponse
 * handles both replies, told apart by the verifyPending flag that onCreate sets and showDomainList
 * clears. Alerts are started for a result, and onActivityResult maps their request codes: 1 and 2
 * launch an intent carried back in the result, and 18 goes home.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ServerSettingsActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.TypefaceArrayAdapter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.forward.IntentRouter;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class VerifyUserActivity extends Activity implements DialogCallback, ResponseCallback {

    /**
     * Parsed verifyUser reply, filled in by showDomainList.
     */
    JSONObject responseJson = null;
    Button submitButton, cancelButton;
    /**
     * Domain entries from DOMAIN_LIST in the same order as the spinner items, so a spinner
     * position indexes this array directly.
     */
    JSONArray domainList;
    private String defaultDomain;
    /**
     * Set only when the server's SHOW_DOMAIN is "true". submitUser reads the spinner and
     * domainList only then, since neither is created otherwise.
     */
    private boolean showDomain = false;
    /**
     * True from the verifyUser post in onCreate until showDomainList runs. While it is set,
     * onResponse treats a reply as the verifyUser result and builds the form instead of routing.
     */
    private boolean verifyPending = false;
    Activity hostActivity = this;
    Context appContext = this;
    Spinner domainSpinner;
    RelativeLayout domainLayout = null;
    RelativeLayout formLayout = null;
    /**
     * Passed to each ServerPostTask so that its reply reaches onResponse.
     */
    private ResponseCallback responseCallback = this;
    /**
     * Read from the IS_MULTI_LOGIN_ENABLED extra. When true, the domain spinner stays enabled even
     * for user names that carry a domain.
     */
    Boolean multiLoginEnabled = false;
    /**
     * Sent as PSS_OPERATION with verifyUser, and passed on again whenever this activity relaunches
     * itself.
     */
    String operationName = "";

    /**
     * Wires the submit and cancel buttons and the keyboard action of the user name field.
     * showDomainList calls it after its setContentView, because that call replaces the views the
     * listeners attach to.
     */
    public void setupButtons() {
        submitButton = (Button) findViewById(ViewIds.submitButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        final TextView userNameField = (TextView) findViewById(ViewIds.userNameField);
        final VerifyUserActivity host = this;

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUser(host, userNameField);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel logs out and goes home only while a network is available; otherwise it
                // shows a generic alert and stays on this screen.
                if (CommonViewUtil.isNetworkAvailable(hostActivity)) {
                    AppUtils.logoutAndGoHome(hostActivity, true);
                } else {
                    CommonViewUtil.showGenericAlert(hostActivity);
                }
            }
        });

        EditText editText = ((EditText) findViewById(ViewIds.userNameField));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of the search, done, go or next IME actions submits, and so does an Enter
                // key-down from a hardware keyboard. The event is null for IME actions, hence the
                // null check. Returning false leaves other keys to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submitUser(host, userNameField);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Keeps the domain spinner's enabled state in step with the user name as it is typed. With no
     * spinner (SHOW_DOMAIN not "true") the watcher does nothing.
     */
    public void setupDomainWatcher() {
        TextView userNameField = (TextView) findViewById(ViewIds.userNameField);
        userNameField.setTypeface(CommonViewUtil.getAppTypeface(hostActivity));
        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (domainSpinner != null) {
                    String userName = ((TextView) findViewById(ViewIds.userNameField)).getText().toString();
                    // A user name that already names a domain disables the picker, unless multi-login is enabled
                    if (!multiLoginEnabled && (userName.contains("\\") || userName.contains("@"))) {
                        domainSpinner.setEnabled(false);
                    } else {
                        domainSpinner.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds the form from the verifyUser reply. It reloads the layout and stops on a license
     * error. It warns when no domains came back, stores the default domain and, when SHOW_DOMAIN
     * is "true", adds a spinner under the user name field. A JSON failure is only logged, and the
     * buttons and watcher are still set up afterwards.
     */
    public void showDomainList(final String response) {
        // Cleared first so that every later reply, including the one to the form's own submit,
        // takes the routing path of onResponse.
        verifyPending = false;
        setContentView(LayoutIds.activityVerifyUserBc);

        final String dialogTitle = getResources().getString(ResourceIds.verifyUserTitle);
        final String msgStr = getResources().getString(ResourceIds.headerSubtitle);
        CommonViewUtil.updateButtonBar(hostActivity, dialogTitle, msgStr, false);
        int selectedDomainIndex = 0;
        try {
            responseJson = new JSONObject(response);
            // A first STATUS entry whose DISPLAY_MESSAGE is the license key makes the form
            // unusable. The alert shows and the method returns before the buttons and watcher are
            // set up.
            if (responseJson.has("STATUS") && responseJson.getJSONArray("STATUS").length() > 0 &&
                    responseJson.getJSONArray("STATUS").getJSONObject(0).has("DISPLAY_MESSAGE") &&
                    responseJson.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.text.license_msg_components")) {

                final String dialogTitle_NULL = getResources().getString(ResourceIds.licenseErrorMessage);
                CommonViewUtil.showAlert(hostActivity, dialogTitle_NULL);
                return;
            }

            // No domains were returned
            if (!(responseJson.has("DOMAIN_LIST") && responseJson.getJSONArray("DOMAIN_LIST").length() > 0)) {
                // The alert is shown and the form hidden, but the method goes on. A missing
                // DEFAULT_DOMAIN or SHOW_DOMAIN key then throws into the catch, after which the
                // button setup still runs.
                final String dialogTitle_NULL = getResources().getString(ResourceIds.noDomainsMessage);
                CommonViewUtil.showAlert(hostActivity, dialogTitle_NULL);
                ((RelativeLayout) findViewById(ViewIds.verifyUserLayout)).setVisibility(View.GONE);
            }

            // JSONObject.get throws JSONException when DEFAULT_DOMAIN is absent, and the cast
            // throws if the value is not a string.
            defaultDomain = (String) responseJson.get("DEFAULT_DOMAIN");

            // Compared with the string "true", so a JSON boolean true does not match. In that case
            // no spinner is added and showDomain stays false.
            if (responseJson.get("SHOW_DOMAIN").equals("true")) {
                showDomain = true;
                domainSpinner = new Spinner(this);
                List<String> dataSource = new ArrayList<String>();
                domainList = (JSONArray) responseJson.get("DOMAIN_LIST");

                // The last entry flagged SELECT_DOMAIN "true" wins, and with none flagged index 0
                // is preselected. For example, flags on entries 1 and 3 of four select index 3.
                for (int i = 0; i < domainList.length(); i++) {
                    JSONObject domain = domainList.getJSONObject(i);
                    if (domain.get("SELECT_DOMAIN").equals("true")) {
                        selectedDomainIndex = i;
                    }
                    dataSource.add((String) domain.get("DOMAIN_DISPLAY_NAME"));
                }
                ArrayAdapter<String> dataAdapter = new TypefaceArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dataSource, hostActivity);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, dataSource).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                domainSpinner.setAdapter(dataAdapter);

                // Preselect the domain flagged by the server
                domainSpinner.setSelection(selectedDomainIndex);
                // The spinner is added in code to verifyUserLayout, below the user name field and
                // as wide as the parent.
                RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.verifyUserLayout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE); // Align to left
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE); // Align to start
                params.addRule(RelativeLayout.BELOW, ViewIds.userNameField); // Below the user name field
                domainSpinner.setPadding(5, 5, 5, 5);

                // Each margin is the dimension in pixels divided by the screen density. For
                // example, a 16 dp dimension on a density-2 screen is 32 px, which gives a margin
                // of 16.
                params.topMargin = (int) (getResources().getDimension(DimenIds.spinnerTopMargin) / getResources().getDisplayMetrics().density);
                int startMargin = (int) (getResources().getDimension(DimenIds.spinnerStartMargin) / getResources().getDisplayMetrics().density);
                int endMargin = (int) (getResources().getDimension(DimenIds.spinnerEndMargin) / getResources().getDisplayMetrics().density);
                params.leftMargin = startMargin;
                params.rightMargin = endMargin;

                // Start and end margins are set as well as left and right, so the placement also
                // holds in right-to-left layouts.
                params.setMarginStart(startMargin);
                params.setMarginEnd(endMargin);

                layout.addView(domainSpinner, params);
            }
        } catch (Exception ex) {
            android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
        }
        // Reached after a parse failure too, since the catch only logs. Only the license-error
        // return skips this setup.
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.verifyUserLayout), hostActivity);
        setupButtons();
        setupDomainWatcher();
    }

    /**
     * Posts the passwordSelfService request for the typed user name. When showDomain is set, the
     * domain is taken from domainList at the spinner's position; otherwise it is empty.
     * IntentRouter.validateUserName checks the name, the domain and showDomain first, and nothing
     * is sent when it fails. Failures are only logged.
     */
    public void submitUser(Context activityContext, TextView userNameField) {
        try {
            String domainName = "";
            if (showDomain) {
                int selectedDomainIndex = domainSpinner.getSelectedItemPosition();
                domainName = (String) domainList.getJSONObject(selectedDomainIndex).get("DOMAIN_NAME");
            }

            final String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=passwordSelfService" + "&PRODUCT_NAME=ADSSP";
            final String userName = userNameField.getText().toString();

            JSONObject submitObject = new JSONObject();
            submitObject.put("DOMAIN_NAME", domainName);
            submitObject.put("USER_NAME", userName);
            submitObject.put("SHOW_DOMAIN", showDomain);

            if (IntentRouter.validateUserName(submitObject, hostActivity, ViewIds.verifyUserLayout)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("userName", userName);
                // The domain is sent only when the user name does not carry one
                if (!userName.contains("\\") && !userName.contains("@")) {
                    map.put("domainName", domainName);
                }

                // The same Date goes into the one-auth headers and to the task, so the headers and
                // the post share one timestamp.
                Date timestamp = new Date();
                AppUtils.putOneAuthHeaders(timestamp, activityContext, map, "PasswordSelfServiceAPI?operation=passwordSelfService" + "&PRODUCT_NAME=ADSSP");
                ServerPostTask serverPostTask = new ServerPostTask(map, hostActivity, getResources().getString(ResourceIds.submittingMessage), responseCallback);
                serverPostTask.setTimestamp(timestamp);
                serverPostTask.execute(serverUrl);
            }
        } catch (Exception ex) {
            android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
        }
    }

    /**
     * Handles both the verifyUser reply and the reply to a submitted user name. Checks run in this
     * order: an ERROR payload, an empty result, an expired session and three known failure
     * statuses. Next, while verifyPending is set, the form is built. Otherwise a success forwards
     * through IntentRouter and any other status shows an alert. An alert with code 18 leads home,
     * and one with code 2 carries an intent to launch.
     */
    @Override
    public void onResponse(String result) {
        try {
            TextView userNameField = (TextView) findViewById(ViewIds.userNameField);
            // The hint is reset on every reply, before any branch returns.
            userNameField.setHint(getResources().getString(ResourceIds.userNameHint));
            if (AppUtils.hasErrorJson(result)) {
                JSONObject jsonObject = new JSONObject(result);
                String error = jsonObject.getString("ERROR");
                Intent returnIntent = new Intent();
                // An ERROR reply clears homeRequestEnabled, while a non-empty reply without one
                // sets it.
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(hostActivity, error, returnIntent, 18);
                return;
            }
            if (!AppUtils.isNullOrEmpty(result)) {
                HomeActivity.homeRequestEnabled = true;
                JSONObject jsonResponse = new JSONObject(result);
                Intent returnIntent = new Intent();
                String dialogTitle = null;
                String msgStr = null;

                // Session expiry is checked before the success test, so it takes precedence over
                // any status message.
                if (AppUtils.isSessionExpired(jsonResponse)) {
                    dialogTitle = getResources().getString(ResourceIds.sessionExpiredMessage);
                    CommonViewUtil.showAlertForResult(hostActivity, dialogTitle, returnIntent, 18);
                    return;
                } else if (!AppUtils.isSuccessResponse(result)) {
                    // These branches read STATUS[0] without a length check, so an empty STATUS
                    // array throws and the reply is only logged.
                    if (jsonResponse.has("STATUS") && jsonResponse.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.common.error.not_authorized")) {
                        msgStr = getResources().getString(ResourceIds.notAuthorizedMessage);
                        CommonViewUtil.showAlertForResult(hostActivity, msgStr, returnIntent, 18);
                        return;
                    } else if (jsonResponse.has("STATUS") && jsonResponse.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp_api_exception")) {
                        msgStr = getResources().getString(ResourceIds.apiExceptionMessage);
                        CommonViewUtil.showAlertForResult(hostActivity, msgStr, returnIntent, 18);
                        return;
                    } else if (jsonResponse.has("STATUS") && jsonResponse.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp.reset_unlock.accounts.not_reg_duo_app_native")) {
                        // Duo not registered: the alert carries an intent that reopens this
                        // activity with the same operation, the multi-login flag and this reply as
                        // RESPONSE, and that intent is used through request code 2.
                        Intent gotoIntent = new Intent(appContext, VerifyUserActivity.class);
                        gotoIntent.putExtra("OPERATION", operationName);
                        gotoIntent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
                        gotoIntent.putExtra("RESPONSE", jsonResponse.toString());
                        dialogTitle = getResources().getString(ResourceIds.duoNotRegisteredMessage);
                        CommonViewUtil.showAlertForResult(hostActivity, dialogTitle, gotoIntent, 2);
                        return;
                    }
                }
                // Response to the initial verifyUser request: build the form
                if (verifyPending) {
                    // BUILD_NO in the verifyUser reply raises the API-exception alert. The method
                    // does not return here, so the form is still built behind the alert.
                    if (jsonResponse.has("BUILD_NO")) {
                        dialogTitle = getResources().getString(ResourceIds.apiExceptionMessage);
                        CommonViewUtil.showAlertForResult(hostActivity, dialogTitle, returnIntent, 18);
                    }
                    // Stores isInstalled as "true" when NEW_INSTALLATION_SUCCESS is "true",
                    // matched ignoring case.
                    if (jsonResponse.has("NEW_INSTALLATION_SUCCESS") && jsonResponse.getString("NEW_INSTALLATION_SUCCESS").equalsIgnoreCase("true")) {
                        AppUtils.putStringPref("isInstalled", "true");
                    }
                    showDomainList(result);
                    return;
                }

                // JSONObject.get throws when FORWARD is missing, so such a reply ends in the catch
                // before any routing.
                String forward = (String) jsonResponse.get("FORWARD");

                // On success, IntentRouter builds the next screen's intent from the reply and this
                // activity finishes.
                if (AppUtils.isSuccessJson(jsonResponse)) {
                    Intent gotoIntent = IntentRouter.intentForForward(jsonResponse, this);
                    CommonViewUtil.startActivityAndFinish(hostActivity, gotoIntent);
                    return;
                } else {
                    String statusMessage = AppUtils.getStatusMessages(jsonResponse, hostActivity);
                    String[] clearFields = AppUtils.getStatusArray(jsonResponse);

                    // clearFieldsForErrors decides the path. False shows the status alert with an
                    // intent that reopens this activity (request code 2). True shows a plain alert
                    // and keeps the current form.
                    if (!AppUtils.clearFieldsForErrors(hostActivity, clearFields)) {
                        Intent gotoIntent = new Intent(this, VerifyUserActivity.class);
                        gotoIntent.putExtra("OPERATION", operationName);
                        gotoIntent.putExtra("IS_MULTI_LOGIN_ENABLED", multiLoginEnabled);
                        gotoIntent.putExtra("RESPONSE", jsonResponse.toString());
                        CommonViewUtil.showAlertForResult(hostActivity, statusMessage, gotoIntent, 2);
                        return;
                    } else {
                        CommonViewUtil.showAlert(hostActivity, statusMessage);
                    }
                }
            } else {
                // An empty or null result raises an alert and then goes home through code 18.
                Intent returnIntent = new Intent();
                String dialogTitle = getResources().getString(ResourceIds.emptyResponseMessage);
                CommonViewUtil.showAlertForResult(hostActivity, dialogTitle, returnIntent, 18);
            }

        } catch (Exception ex) {
            android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
        }
    }


    /**
     * Routes the result of an alert or of the settings screen by request code. Codes 1 and 2 start
     * the intent stored in the result's EXTRA_INTENT and finish this activity. A missing extra is
     * skipped, and a null data throws and is logged. Code 18 goes home; other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent gotoIntent;
        switch (requestCode) {

            case 2:
                try {
                    gotoIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (gotoIntent != null)
                        CommonViewUtil.startActivityAndFinish(hostActivity, gotoIntent);
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                }
                break;

            case 1:

                try {
                    gotoIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (gotoIntent != null)
                        CommonViewUtil.startActivityAndFinish(hostActivity, gotoIntent);
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                }
                break;

            case 18:
                try {
                    AppUtils.goHome(hostActivity);
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back logs out and goes home, then lets the default handling finish this activity.
     */
    @Override
    public void onBackPressed() {
        AppUtils.logoutAndGoHome(hostActivity, true);
        super.onBackPressed();
    }

    /**
     * Loads the layout, cancels the notification that opened the screen, and checks the saved
     * server settings. Without them it prompts to open ServerSettingsActivity through request code
     * 1. Otherwise it reads OPERATION and IS_MULTI_LOGIN_ENABLED from the extras and posts
     * verifyUser, with verifyPending set so that onResponse builds the form. With no network it
     * raises an alert and goes home through code 18.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(hostActivity);
        setContentView(LayoutIds.activityVerifyUserBc);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("FROM_NOTIFICATION")) {
            // NOTIFICATION_ID defaults to -1 when that extra is absent, and whatever id results is
            // cancelled.
            int notificationID = intent.getIntExtra("NOTIFICATION_ID", -1);
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mgr.cancel(notificationID);
        }

        TextView userNameField = (TextView) findViewById(ViewIds.userNameField);
        userNameField.setTypeface(CommonViewUtil.getAppTypeface(hostActivity));
        userNameField.setHint(getResources().getString(ResourceIds.userNameHint));

        if (!ServerSettings.isServerSettingsOk()) {
            // Prompt for server settings if none are saved
            Intent gotoIntent = new Intent(appContext, ServerSettingsActivity.class);
            final String dialogTitle = getResources().getString(ResourceIds.serverSettingsMissingMessage);
            CommonViewUtil.showAlertForResult(hostActivity, dialogTitle, gotoIntent, 1);
        } else {

            final String dialogTitle = getResources().getString(ResourceIds.verifyUserTitle);
            final String msgStr = getResources().getString(ResourceIds.headerSubtitle);
            CommonViewUtil.updateButtonBar(hostActivity, dialogTitle, msgStr, false);

            try {
                operationName = "";
                Bundle bundle = getIntent().getExtras();
                // A missing extras bundle throws here, and the catch below then leaves the screen
                // without sending any request.
                operationName = bundle.getString("OPERATION");
                multiLoginEnabled = bundle.getBoolean("IS_MULTI_LOGIN_ENABLED");
                // operationName is appended as PSS_OPERATION, so a null OPERATION extra is
                // appended as the text null.
                String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=verifyUser&PRODUCT_NAME=ADSSP&PSS_OPERATION=" + operationName;

                if (CommonViewUtil.isNetworkAvailable(hostActivity)) {
                    // Set before the post so that the reply is handled as the verifyUser result.
                    verifyPending = true;
                    HashMap<String, String> map = new HashMap<String, String>();
                    // On a fresh install the request also flags NEWLY_INSTALLED and carries a
                    // device id added by putLegacyDeviceId.
                    if (NotificationHelper.isFreshInstall()) {
                        map.put("NEWLY_INSTALLED", "true");
                        AppUtils.putLegacyDeviceId(this, map, true);
                    }
                    ServerPostTask serverPostTask = new ServerPostTask(map, hostActivity, getResources().getString(ResourceIds.verifyingUserMessage), responseCallback);
                    serverPostTask.execute(serverUrl);
                } else {
                    Intent returnIntent = new Intent();
                    HomeActivity.homeRequestEnabled = false;
                    final String dialogTitle_NET = getResources().getString(ResourceIds.noNetworkMessage);
                    CommonViewUtil.showAlertForResult(hostActivity, dialogTitle_NET, returnIntent, 18);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this activity as the paused one with AppUtils; onStart records it as well.
        AppUtils.setPausedActivity(hostActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.setPausedActivity(hostActivity);
        Log.d("ADSSPApplication", "Application started Activity VerifyUserActivity");
        // If updateCurrentActivity returns true, any pending notification intent from
        // NotificationHelper is started.
        if (NotificationHelper.updateCurrentActivity(hostActivity)) {
            Intent intent = NotificationHelper.getPendingIntent(hostActivity);
            if (intent != null) startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity VerifyUserActivity");
    }

}
