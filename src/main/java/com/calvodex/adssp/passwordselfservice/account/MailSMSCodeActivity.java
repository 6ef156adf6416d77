/*
 * Shows a screen where the user picks a registered mail address or mobile number to receive a
 * code, posts that choice to the server, and moves on to the next step of the flow. onCreate reads
 * the RESPONSE extra, starts the session timer, and fills two spinners along with matching lists
 * of server values; it hides a section when the response lists nothing for it. initViews wires the
 * submit button, which rejects the placeholder entry and then posts through ServerPostTask with
 * this activity as the callback. onResponse branches on the reply and shows alerts whose request
 * codes onActivityResult handles. The session timer is cancelled before each post and on each
 * reply, and restarted from a response after one kind of alert.
 */
package com.calvodex.adssp.passwordselfservice.account;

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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.ActivityListener;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

/**
 * Implements ResponseCallback so ServerPostTask can deliver replies to onResponse, and
 * ActivityListener for the onYesClicked and onNoClicked dialog callbacks.
 */
public class MailSMSCodeActivity extends Activity implements FlowCodes, ResponseCallback,
                                                             ActivityListener {


    Button                          submitButton;
    Button                          resendButton;
    /**
     * activity, context and listener all refer to this instance, so anonymous click listeners and
     * the static accessors can reach it.
     */
    Activity                        activity                                        = MailSMSCodeActivity.this;
    Context                         context                                         = MailSMSCodeActivity.this;
    private ResponseCallback        listener                                        = MailSMSCodeActivity.this;
    /**
     * Raw arrays from the response; either is null when its key is missing, because optJSONArray
     * returns null then.
     */
    private JSONArray               mobileNumbers, mailAddresses;
    /**
     * Parallel to the spinner adapters: index i here is the SERVER_VALUE sent for the item at
     * spinner position i. Add to both lists together or not at all, or submit sends the wrong
     * value.
     */
    private List<String>            mailServerValues                                = new ArrayList<String>();
    private List<String>            mobileServerValues                              = new ArrayList<String>();
    /**
     * Set in onCreate only when the matching array is non-empty; they decide whether a section is
     * hidden and whether submit checks its placeholder.
     */
    private boolean                 hasMailAddresses                                = false;
    private boolean                 hasMobileNumbers                                = false;
    /**
     * Raw RESPONSE extra, reused by initViews and by the submit listener to choose the API
     * endpoint.
     */
    String                          response                                        = "";
    /**
     * One map kept for the life of the activity and reused by every submit, so keys written by
     * earlier clicks stay in it until later puts overwrite them.
     */
    private HashMap                 params                                          = new HashMap();
    private Spinner                 mobileSpinner, mailSpinner;
    private RelativeLayout          mobileLayout, mailLayout;
    private TextView                mailLabel, mobileLabel;
    /**
     * Client text of the entry whose SERVER_VALUE is "-1"; submit refuses a selection equal to it.
     * Stays null when no such entry exists.
     */
    String                          mobileDefault                                   = null;
    String                          mailDefault                                     = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because Android throws if window features are requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.mailSmsCodeLayout);

        String title = getResources().getString(ResourceIds.mailSmsCodeTitle);
        String buttonText = getResources().getString(ResourceIds.headerButtonText);

        CommonViewUtil.updateButtonBar(activity,title, buttonText, false);

        mobileSpinner = (Spinner) findViewById(ViewIds.mobileSpinnerId);
        mailSpinner = (Spinner) findViewById(ViewIds.mailSpinnerId);
        mobileLayout = (RelativeLayout) findViewById(ViewIds.mobileLayoutId);
        mailLayout = (RelativeLayout) findViewById(ViewIds.mailLayoutId);
        mailLabel = (TextView) findViewById(ViewIds.mailLabelId);
        mobileLabel = (TextView) findViewById(ViewIds.mobileLabelId);

        mailLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
        mobileLabel.setTypeface(CommonViewUtil.getAppTypeface(activity));
        
        // Any failure here, such as a missing extra, bad JSON or a missing CLIENT_VALUE, is only
        // logged. The flags keep whatever values they had reached, and initViews still runs.
        try {
            response = getIntent().getExtras().getString("RESPONSE");
            JSONObject responseJson = new JSONObject(response);
            CommonViewUtil.startSessionTimer(activity, responseJson);

            // Tracks SERVER_VALUEs already added so duplicates are skipped, and the first entry
            // with a given value wins. Example: entries (A,"1"), (B,"1"), (C,"2") give the spinner
            // [A, C] and mailServerValues ["1","2"], so picking position 1 submits "2".
            ArrayList<String> serverValues = new ArrayList();

            mobileNumbers = responseJson.optJSONArray("MOBILE_NUMBERS");
            mailAddresses = responseJson.optJSONArray("MAIL_ADDRESSES");

            List<String> mailList = new ArrayList<String>();
            List<String> mobileList = new ArrayList<String>();

            if (mailAddresses != null && mailAddresses.length() > 0) {
                hasMailAddresses = true;
                for (int i = 0; i < mailAddresses.length(); i++) {
                    JSONObject addressObj = mailAddresses.getJSONObject(i);
                    String clientValue = (String) addressObj.get("CLIENT_VALUE");
                    String serverMailValue = addressObj.getString("SERVER_VALUE");
                    // The "-1" entry is still added to the list below unless its value was seen
                    // before; it stays selectable, and the submit check blocks it.
                    if(serverMailValue.equals("-1")){
                        mailDefault = clientValue;
                    }
                    String serverValue = (String) addressObj.get("SERVER_VALUE");
                    if (!serverValues.contains(serverValue)) {
                        mailList.add(clientValue);
                        mailServerValues.add(serverValue);
                        serverValues.add(serverValue);
                    }
                }
            }

            // Cleared so that a server value used for mail does not suppress the same value among
            // mobile numbers; the two lists are deduplicated separately.
            serverValues.clear();

            if (mobileNumbers != null && mobileNumbers.length() > 0) {
                hasMobileNumbers = true;
                for (int i = 0; i < mobileNumbers.length(); i++) {
                    JSONObject addressObj = mobileNumbers.getJSONObject(i);
                    String clientValue = (String) addressObj.get("CLIENT_VALUE");
                    String serverMailValue = addressObj.getString("SERVER_VALUE");
                    if(serverMailValue.equals("-1")){
                        mobileDefault = clientValue;
                    }
                    String serverValue = (String) addressObj.get("SERVER_VALUE");
                    if (!serverValues.contains(serverValue)) {
                        mobileList.add(clientValue);
                        mobileServerValues.add(serverValue);
                        serverValues.add(serverValue);
                    }
                }
            }

            // With no entries the whole section is hidden and its spinner gets no adapter, which
            // the submit listener relies on.
            if (!hasMailAddresses) {
                mailLayout.setVisibility(View.GONE);
            } else {
                // The adapter holds mailList in the same order as mailServerValues, which keeps
                // spinner positions aligned with server values.
                ArrayAdapter<String> addressdataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mailList);
                addressdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mailSpinner.setAdapter(addressdataAdapter);
            }

            if (!hasMobileNumbers) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> numberdataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mobileList);
                numberdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mobileSpinner.setAdapter(numberdataAdapter);
            }

        } catch(Exception e) {
             e.printStackTrace();
             Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
        }

        // Runs even when parsing failed, so the buttons are wired in every case.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.mailSmsMenu, menu);
        return true;
    }

    @Override
    public void onNoClicked(Activity activity) {
        activity.finish();
    }

    @Override
    public void onYesClicked(Activity activity) {
        // Closes the given dialog activity, then opens this app's system details settings page
        // using request code 50.
        activity.finish();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 50);
    }

    /**
     *
     * this method receives the server response
     */
    @Override
    public void onResponse(String response) {
        try {
            // The timer is stopped first on every reply; only the alert handled as request 27
            // restarts it, from the RESPONSE carried back.
            CommonViewUtil.cancelSessionTimer();

            // An error reply shows its ERROR text, and request code 18 sends the user home once
            // the alert closes; homeRequestEnabled is cleared before that.
            if (AppUtils.hasErrorJson(response)) {
                JSONObject responseJson = new JSONObject(response);
                String alertmessage = responseJson.getString("ERROR");
                Intent resIntent = new Intent();

                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, alertmessage, resIntent, 18);
            } else {
                JSONObject responseJson = new JSONObject(response);

                if (!AppUtils.isSuccessJson(responseJson)) {
                    // eSTATUS is first tried as the name of a string resource. When none matches,
                    // getIdentifier returns 0 and getString throws, so the raw eSTATUS text is
                    // shown instead.
                    String alertmessage = responseJson.getString("eSTATUS");
                    try {
                        int resID = getResources().getIdentifier(alertmessage, "string", getPackageName());
                        alertmessage = ""+getResources().getString(resID);
                    }
                    catch(Exception e){
                        alertmessage = ""+alertmessage;
                    }

                    // The alert carries an intent built from the reply; onActivityResult case 27
                    // reads its RESPONSE extra to restart the session timer.
                    Intent resIntent = LoginFlowRouter.createActivityIntent(responseJson, MailSMSCodeActivity.this, activity, MailSMSCodeActivity.class);
                    CommonViewUtil.showAlertForResult(activity, alertmessage, resIntent, 27);
                } else if (!responseJson.has("STATUS") || responseJson.getJSONArray("STATUS").length() <= 0 || responseJson.getJSONArray("STATUS").getJSONObject(0).length() <= 0) {
                    // The next screen is chosen from the reply and the stored OPERATION
                    // preference.
                    Intent intent = LoginFlowRouter.createNextIntent(responseJson, AppUtils.getStringPref("OPERATION"), MailSMSCodeActivity.this);
                    // A code sent to a mobile number lets VerificationCodeActivity read it from the SMS.
                    if (hasMobileNumbers) intent.putExtra("SendVia", "SMS");
                    CommonViewUtil.startActivityAndFinish(activity, intent);
                } else {
                    // Other STATUS entries become the alert text, and request 18 then goes home.
                    String alertMessage = AppUtils.getStatusMessages(responseJson, activity);

                    Intent resIntent = null;
                    CommonViewUtil.showAlertForResult(activity, alertMessage, resIntent, 18);
                }
            }
        } catch (Exception e) {
           e.printStackTrace(); 
           Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
        }
    }

    /**
     * handles activity results
     * 
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes match those passed to showAlertForResult in onResponse; resultCode is
        // never checked.
        switch (requestCode) {
            // alert closed after an error: go home
            case 18:
                try {
                    AppUtils.goHome(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
                }
                break;
            // alert closed after a failed status: restart the session timer
            case 27:
                try {
                    // If the alert returns no data, this call throws, and the catch below only
                    // logs it.
                    Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);

                    if (intent != null) {
                        String response = intent.getStringExtra("RESPONSE");
                        JSONObject responseJson = new JSONObject(response);
                        CommonViewUtil.startSessionTimer(activity, responseJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
                }
                break;
            // continue with the next operation
            case 5:
                try {
                    Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);

                    if (intent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
                }
                break;
        }
    }

    /**
     *
     * this method used to initialize the views
     */
    public void initViews() {

        // Uses the response string read in onCreate, so initViews must run after that read.
        AppUtils.setupBackupCodeButton(response, activity);
        submitButton = (Button) findViewById(ViewIds.submitButtonId);
        resendButton = (Button) findViewById(ViewIds.resendButtonId);
        TextView infoText = (TextView) findViewById(ViewIds.infoTextId);
        
        // self gives the anonymous listeners the outer activity where a MailSMSCodeActivity is
        // needed.
        final MailSMSCodeActivity self = MailSMSCodeActivity.this;

        /**
         *
         * submit button listener
         */
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Mail is checked first, then mobile. When both selections equal their
                    // placeholders, the mobile message wins because customAlertId is overwritten.
                    boolean isAlert = false;

                    int customAlertId = ResourceIds.selectContactMessage;

                    // The visibility test skips a section that onCreate hid.
                    if (isMailAvailable(MailSMSCodeActivity.this) && getMailSpinner(MailSMSCodeActivity.this).getVisibility() == View.VISIBLE) {

                        String mailSelected = (String) getMailSpinner(MailSMSCodeActivity.this).getSelectedItem();
                        if (mailDefault != null && mailDefault.equals(mailSelected)) {
                            isAlert = true;
                            customAlertId = ResourceIds.invalidMailMessage;
                        }
                    }

                    if (isMobileAvailable(MailSMSCodeActivity.this) && getMobileSpinner(MailSMSCodeActivity.this).getVisibility() == View.VISIBLE) {

                        String mobSelected = (String) getMobileSpinner(MailSMSCodeActivity.this).getSelectedItem();
                        if (mobileDefault != null && mobileDefault.equals(mobSelected)) {
                            isAlert = true;
                            customAlertId = ResourceIds.invalidMobileMessage;
                        }
                    }

                    // A spinner with no adapter reports position -1
                    // (AdapterView.INVALID_POSITION), so a hidden section adds nothing. Both
                    // spinners write the key SELECTED_INDEX, so when both have selections the
                    // mobile value replaces the mail one.
                    if (!isAlert) {
                        if (getMailSpinner(MailSMSCodeActivity.this).getSelectedItemPosition() >= 0) {
                            getParams(MailSMSCodeActivity.this).put("SELECTED_INDEX", mailServerValues.get(getMailSpinner(MailSMSCodeActivity.this).getSelectedItemPosition()));
                        }

                        if (getMobileSpinner(MailSMSCodeActivity.this).getSelectedItemPosition() >= 0) {
                            getParams(MailSMSCodeActivity.this).put("SELECTED_INDEX", mobileServerValues.get(getMobileSpinner(MailSMSCodeActivity.this).getSelectedItemPosition()));
                        }

                        getParams(MailSMSCodeActivity.this).put("adscsrf", AppUtils.getCsrfToken());

                        String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));

                        // The same Date goes to the header helper and to the task through
                        // setTimestamp, so both use one moment.
                        Date timestamp = new Date();

                        AppUtils.putOneAuthHeaders(timestamp, self, getParams(MailSMSCodeActivity.this), apiEndpoint);
                        String requestUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndpoint;

                        // The session timer is cancelled only when a request is actually sent;
                        // when offline, a generic alert shows and the timer keeps running.
                        if (CommonViewUtil.isNetworkAvailable(activity)) {
                            CommonViewUtil.cancelSessionTimer();

                            // getListener returns this activity, so the reply arrives in
                            // onResponse.
                            ServerPostTask loginPostRequest = new ServerPostTask(getParams(MailSMSCodeActivity.this), activity,
                                    activity.getResources().getString(ResourceIds.progressMessage), getListener(MailSMSCodeActivity.this));

                            loginPostRequest.setTimestamp(timestamp);
                            loginPostRequest.execute(requestUrl);
                        } else {
                            CommonViewUtil.showGenericAlert(activity);
                        }
                    } else {
                        CommonViewUtil.showAlert(self, activity.getResources().getString(customAlertId));
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred:  "+ e.getMessage());
                }
            }
        });

        /**
         *
         * resend button listener
         */
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resend makes no server call here: when online it logs out and goes home.
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * this method is called when back button is pressed and shows alert
     */
    @Override
    public void onBackPressed() {
        // Logout and the default back action happen only when showThrottledToast returns true.
        if (CommonViewUtil.showThrottledToast(activity, ResourceIds.exitConfirmMessage)) {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    /**
     * Static accessors that read fields of the given instance; the submit listener reaches params,
     * listener, the flags and the spinners through them.
     */
    static ResponseCallback getListener(final MailSMSCodeActivity activity) {
        return activity.listener;
    }

    static HashMap getParams(final MailSMSCodeActivity activity) {
        return activity.params;
    }

    static boolean isMailAvailable(final MailSMSCodeActivity activity) {
        return activity.hasMailAddresses;
    }

    static boolean isMobileAvailable(final MailSMSCodeActivity activity) {
        return activity.hasMobileNumbers;
    }

    static JSONArray getMailAddresses(final MailSMSCodeActivity activity) {
        return activity.mailAddresses;
    }

    static JSONArray getMobileNumbers(final MailSMSCodeActivity activity) {
        return activity.mobileNumbers;
    }

    static Spinner getMailSpinner(final MailSMSCodeActivity activity) {
        return activity.mailSpinner;
    }

    static Spinner getMobileSpinner(final MailSMSCodeActivity activity) {
        return activity.mobileSpinner;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity MailSMSCodeActivity");
 
        // When NotificationHelper reports an update, the pending intent it holds, if there is one,
        // is started.
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent pendingIntent = NotificationHelper.getPendingIntent(activity);

            if (pendingIntent != null) {
                startActivity(pendingIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity MailSMSCodeActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this activity as the paused one each time it leaves the foreground.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 50:
            // Request 50 with its first permission granted simulates a tap on the mobile section;
            // any other code goes to the default handler.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mobileLayout.performClick();
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
