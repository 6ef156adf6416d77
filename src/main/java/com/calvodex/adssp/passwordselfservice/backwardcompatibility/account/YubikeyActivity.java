/*
 * Collects a YubiKey one-time password, either typed or read over NFC by YubikeyReader, and posts
 * it as CONFIRMATION_OTP to the passwordSelfService API. onCreate builds the screen, hides the
 * scan button when the device has no NFC adapter, and starts a session timer from the RESPONSE
 * extra. The reply reaches onResponse, which either shows a status alert carrying the next intent
 * under request code 7 or forwards to the screen that IntentRouter picks. onActivityResult puts a
 * scanned value into the OTP field (code 24), launches the intent returned from a status alert
 * (code 7) or goes home (code 18).
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.common.YubikeyReader;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class YubikeyActivity extends Activity implements DialogCallback, ResponseCallback {

    Button submitButton, cancelButton;
    /**
     * The OTP field; it is read on submit and filled from the scanner result.
     */
    public EditText otpInput;
    Activity hostActivity = this;
    /**
     * Null when the device has no NFC, which onCreate uses to hide the scan button.
     */
    private NfcAdapter nfcAdapter;
    private NfcManager nfcManager;
    Context appContext = this;
    private ResponseCallback responseCallback = this;

    /**
     * Wires submit and cancel. onCreate calls it after otpInput is assigned, because the submit
     * listener reads that field.
     */
    public void setupButtons() {
        submitButton = (Button) findViewById(ViewIds.submitButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        final YubikeyActivity host = this;

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The OTP is trimmed before it is checked and sent.
                    final String otp = otpInput.getText().toString().trim();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("CONFIRMATION_OTP", otp);

                    Date timestamp = new Date();
                    // The headers are stamped with the same Date that is later given to the task,
                    // so the headers and the post share one timestamp. They are built before
                    // validation, so a rejected OTP still builds them.
                    AppUtils.putOneAuthHeaders(timestamp, host, map, "PasswordSelfServiceAPI?operation=passwordSelfService" + "&PRODUCT_NAME=ADSSP");

                    final String serverUrl = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=passwordSelfService" + "&PRODUCT_NAME=ADSSP";
                    // A token is posted only if it passes isValidAlphabeticToken and a network is
                    // available. Otherwise an invalid-OTP or generic alert is shown and nothing is
                    // sent.
                    if (IntentRouter.isValidAlphabeticToken(otp)) {
                        if (CommonViewUtil.isNetworkAvailable(hostActivity)) {
                            ServerPostTask serverPostTask = new ServerPostTask(map, hostActivity, getResources().getString(ResourceIds.verifyingOtpMessage), responseCallback);
                            serverPostTask.setTimestamp(timestamp);
                            serverPostTask.execute(serverUrl);
                        } else {
                            CommonViewUtil.showGenericAlert(hostActivity);
                        }
                    } else {
                        String err = hostActivity.getResources().getString(ResourceIds.invalidOtpMessage);
                        CommonViewUtil.showAlert(host, err);
                    }
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel logs out and goes home when a network is available; otherwise it only
                // raises an alert.
                if (CommonViewUtil.isNetworkAvailable(hostActivity)) {
                    AppUtils.logoutAndGoHome(hostActivity, true);
                } else {
                    CommonViewUtil.showGenericAlert(hostActivity);
                }
            }
        });
    }

    /**
     * Handles the OTP reply. An ERROR payload raises an alert and goes home through code 18. A
     * non-empty first STATUS entry shows its messages with the intent that
     * IntentRouter.intentForResponse builds, and that intent runs through code 7 when the alert
     * closes. Any other reply forwards to the intent from intentForForward and finishes this
     * activity. JSON failures are only logged.
     */
    @Override
    public void onResponse(String result) {
        try {
            // The progress dialog is dismissed before any branch runs.
            CommonViewUtil.dismissProgressDialog();
            if (AppUtils.hasErrorJson(result)) {
                JSONObject jsonObject = new JSONObject(result);
                String error = jsonObject.getString("ERROR");
                Intent returnIntent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(hostActivity, error, returnIntent, 18);
                return;
            }

            JSONObject jsonResponse = new JSONObject(result);
            // JSONObject.get throws when FORWARD is missing, so such a reply ends in the catch
            // with no alert.
            String forward = (String) jsonResponse.get("FORWARD");
            Intent gotoIntent = null;
            // A STATUS array whose first object has at least one key counts as a status to report.
            // An empty array or an empty first object falls through to forwarding.
            if (jsonResponse.has("STATUS") && (jsonResponse.getJSONArray("STATUS").length() > 0) && (jsonResponse.getJSONArray("STATUS").getJSONObject(0).length() > 0)) {
                String statusMessage = AppUtils.getStatusMessages(jsonResponse, hostActivity);
                gotoIntent = IntentRouter.intentForResponse(jsonResponse, this, hostActivity, YubikeyActivity.class);
                CommonViewUtil.showAlertForResult(hostActivity, statusMessage, gotoIntent, 7);
                return;
            }

            CommonViewUtil.dismissProgressDialog();
            gotoIntent = IntentRouter.intentForForward(jsonResponse, this);
            CommonViewUtil.startActivityAndFinish(hostActivity, gotoIntent);
        } catch (Exception ex) {
            android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
        }
    }


    /**
     * Code 24 comes from YubikeyReader: on RESULT_OK, the YubikeyScannedValue extra replaces the
     * OTP text and the cursor moves to its end. Code 7 starts the intent returned in EXTRA_INTENT
     * and finishes this activity. Code 18 goes home, and other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent gotoIntent;
        switch (requestCode) {
            case 24:
                // A cancelled scan leaves the field unchanged.
                if (resultCode == RESULT_OK) {
                    try {
                        String message = data.getStringExtra("YubikeyScannedValue");
                        otpInput.setText(message);
                        otpInput.setSelection(otpInput.getText().length());
                    } catch (Exception ex) {
                        android.util.Log.d("ADSSPApplication", " Exception occurred: " + ex.getMessage());
                    }
                }
                break;

            case 7:
                try {
                    gotoIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (gotoIntent != null)
                        CommonViewUtil.startActivityAndFinish(hostActivity, gotoIntent);
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred: " + ex.getMessage());
                }
                break;

            case 18:
                try {
                    AppUtils.goHome(hostActivity);
                } catch (Exception ex) {
                    android.util.Log.d("ADSSPApplication", " Exception occurred: " + ex.getMessage());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows exitConfirmMessage; a second press within 2 s logs out and
        // leaves.
        if (CommonViewUtil.showThrottledToast(hostActivity, ResourceIds.exitConfirmMessage)) {
            AppUtils.logoutAndGoHome(hostActivity, true);
            super.onBackPressed();
        }
    }

    /**
     * Sets up the OTP screen and starts the session timer from the RESPONSE extra. A missing or
     * invalid extra is only logged, and the screen then runs without a timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature is called before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(hostActivity);
        setContentView(LayoutIds.activityYubikeyBc);

        final String dialogTitle = getResources().getString(ResourceIds.yubikeyTitle);
        final String msgStr = getResources().getString(ResourceIds.headerSubtitle);
        CommonViewUtil.updateButtonBar(hostActivity, dialogTitle, msgStr, false);

        EditText headerBox = (EditText) findViewById(ViewIds.otpField);
        TextView header = (TextView) findViewById(ViewIds.otpHeader);
        headerBox.setTypeface(CommonViewUtil.getAppTypeface(hostActivity));
        header.setTypeface(CommonViewUtil.getAppTypeface(hostActivity));
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.yubikeyLayout), hostActivity);
        otpInput = (EditText) findViewById(ViewIds.otpField);
        nfcManager = (NfcManager) appContext.getSystemService(Context.NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();
        Button yubikeyButton = (Button) findViewById(ViewIds.yubikeyScanButton);

        // INVISIBLE keeps the button's space in the layout, and its click listener is still
        // attached below.
        if (nfcAdapter == null) {
            // No NFC: hide the scan button
            yubikeyButton.setVisibility(View.INVISIBLE);
        }

        yubikeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotoIntent = new Intent(hostActivity, YubikeyReader.class);
                // Request code 24 ties the scanner's result to the branch in onActivityResult that
                // fills the OTP field.
                startActivityForResult(gotoIntent, 24);
            }
        });

        setupButtons();

        try {
            Bundle bundle = getIntent().getExtras();
            String response = bundle.getString("RESPONSE");
            JSONObject responseJson = new JSONObject(response);
            CommonViewUtil.startSessionTimer(hostActivity, responseJson);
        } catch (Exception ex) {
            android.util.Log.d("ADSSPApplication", " Exception occurred:  " + ex.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.yubikeyMenuBc, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.setPausedActivity(hostActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity YubikeyActivity");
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
        Log.d("ADSSPApplication", "Application stopped Activity MobAuthCodeActivity");
    }

}
