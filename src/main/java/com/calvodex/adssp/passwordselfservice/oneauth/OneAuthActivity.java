/*
 * An Android screen that runs one step of a mobile second-factor check for a request described by
 * the JSON passed in the starting intent. The check can be a push approval, a fingerprint scan, a
 * time-based code or a scanned QR code. onCreate reads the request id, mode, enrollment state,
 * push outcome and code length from that JSON, then setupViews and showFingerprintView arrange the
 * layout for the mode. Accept, a confirmed deny, the biometric callbacks and a scanned code all
 * end in submitResult, which posts the result to the server. On a device that is not enrolled,
 * checkStatus polls the server instead, and onResponse routes every reply. The poll task and the
 * scheduled statusCheck are shared state, so a submit or a new poll always cancels the pending
 * one.
 */
package com.calvodex.adssp.passwordselfservice.oneauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.common.components.custom.ScanCodeActivity;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.biometric.AuthManager;
import app.biometric.AuthenticatorListener;
import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

public class OneAuthActivity extends Activity implements ResponseCallback, ActivityListener, AuthenticatorListener
{
    /**
     * Created while the activity is constructed, so it posts to the main thread. It carries the
     * status poll, the 30 s TOTP refresh and the timer's progress updates, and onDestroy clears
     * all of them at once.
     */
    private Handler handler = new Handler();
    /**
     * Set only by handleBack before its confirm dialog. When the reply to the resulting submission
     * arrives in product mode, onResponse closes the screen instead of showing the submitted
     * alert.
     */
    private boolean backPending = false;

     /**
      * Stays true unless onCreate finds a non-empty UNIQUE_TOKEN_LIST that lacks this device's
      * stored token. When false, the accept and deny buttons are hidden and the screen polls the
      * server.
      */
     private boolean isEnrolled = true;
     /**
      * Read from IS_PUSH_SUCCESS. When false in push mode, setupViews submits an empty result
      * right away, and submitResult adds isPushSuccess=false to the request.
      */
     private boolean isPushSuccess = true;
     /**
      * Set by onAuthFailed and cleared each time a new biometric scan starts, so a lockout error
      * after a failure does not submit a second result.
      */
     private boolean isCancelled;

    private AuthManager authHelper;
    /**
     * Self references let the anonymous listeners below pass this activity, context and callback
     * without qualifying this.
     */
    Activity activity = this;
    Context context   = this;
    ResponseCallback resultCallback = this;

    /**
     * Taken from the FROM_PRODUCT extra. It selects the loading text, the ONE_AUTH_RESULT value,
     * how onResponse handles a reply and what the back button does.
     */
    boolean fromProduct = false;

    String authName     = "";
    /**
     * Sent with every poll and submit. With its dashes removed, it is also the input for the TOTP
     * code.
     */
    String requestId    = "";

    boolean fingerprintStarted = false;

    /**
     * Holds only the latest status poll, so checkStatus and submitResult can cancel it. The task
     * that submitResult starts is not kept here.
     */
    AsyncTask<String, String, String> requestTask;

    /**
     * The next status check of a poll, scheduled on handler after an empty status.
     */
    private final Runnable statusCheck = new Runnable()
    {
        @Override
        public void run()
        {
            checkStatus(null);
        }
    };

    Dialog fingerprintDialog;
    AuthenticatorListener fingerprintCallback = this;

    RelativeLayout contentLayout;
    RelativeLayout totpLayout;

    TextView headingView;
    TextView messageView;
    TextView message2View;
    ImageView iconView;

    /**
     * The default length passed to generateTotp, replaced by TOTP_CODE_LENGTH when the response
     * carries that value.
     */
    int totpCodeLength      = 8;
    /**
     * REQUEST_ROW_COUNT from the response. It is shown either in the row count view or inside the
     * request id message, never in both.
     */
    Long requestRowCount    = 0L;

    /**
     * True only in product mode, set at the end of onCreate.
     */
    boolean hasBackButton;
    /**
     * True only for a non-product screen on a device that is not enrolled; it moves the count into
     * message2View.
     */
    boolean showRequestId;

    /**
     * The remaining share of the 30 s code window on a 0 to 100 scale. The timer thread writes it
     * and the posted UI runnables read it.
     */
    private int timeLeft    = 100;

    /**
     * The parsed RESPONSE extra, kept so it can be passed to startSessionTimer.
     */
    JSONObject response;

    Button backButton;
    Button acceptButton;
    Button denyButton;

    /**
     * Arranges the screen for the mode in authType. It needs headingView, messageView,
     * message2View, iconView and totpLayout to be looked up already, and fromProduct and
     * isEnrolled to be set. A null authType throws at the first equals, and onCreate's catch logs
     * it.
     */
    private void setupViews(String authType)
    {
        acceptButton   = (Button)findViewById(R.id.btn_id_act_mobile_one_auth_accept);
        denyButton     = (Button)findViewById(R.id.btn_id_act_mobile_one_auth_deny);

        TextView requestRowCountView   = (TextView)findViewById(R.id.txt_id_act_one_auth_request_row_count);
        requestRowCountView.setTypeface(CommonViewUtil.getAppTypeface(activity));

        // There are three cases. A non-product screen on a device that is not enrolled hides the
        // count and shows the request id in message2View instead. Product mode keeps the count
        // view visible. An enrolled non-product screen hides it.
        if((!fromProduct && !isEnrolled))
        {
            showRequestId = true;
            requestRowCountView.setVisibility(View.GONE);
        }
        else if(fromProduct)
        {
        }
        else if(isEnrolled)
            requestRowCountView.setVisibility(View.GONE);

        headingView.setTypeface(CommonViewUtil.getAppTypeface(activity), Typeface.BOLD);
        messageView.setTypeface(CommonViewUtil.getAppTypeface(activity));
        message2View.setTypeface(CommonViewUtil.getAppTypeface(activity));

        // The accept listener set here does not last. onResume then runs showFingerprintView,
        // which either puts in a listener that opens the biometric prompt or hides and disables
        // the button.
        if(authType.equals("FINGER_PRINT_AUTH"))
        {
            totpLayout.setVisibility(View.GONE);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitResult("success");
                }
            });
        }
        else if(authType.equals("PUSH_NOTIFICATION_AUTH"))
        {
           // For example, with requestRowCount 3 the request id message is formatted with "3" and
           // shown under the main message.
           if(showRequestId)
           {
               message2View.setVisibility(View.VISIBLE);
               String message  =  MessageFormat.format(getString(R.string.adssp_reset_unlock_mobile_one_auth_request_id_message), String.valueOf(requestRowCount));
               message2View.setText(message);
               message2View.setTypeface(CommonViewUtil.getAppTypeface(activity));
           }
           else
              message2View.setVisibility(View.GONE);

            totpLayout.setVisibility(View.GONE);

            headingView.setText(R.string.adssp_mobile_enrollment_enable_push_notification_auth);
            iconView.setImageResource(R.drawable.push_notification_logo);

            // An enrolled device answers here with accept, and any pending accept notification is
            // cleared. A device that is not enrolled gets no buttons and waits on the poll started
            // below.
            if(isEnrolled)
            {
                messageView.setText(R.string.adssp_mobile_rp_ua_identity_verification_mobile_one_auth_push_notif_message);

                acceptButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            submitResult("success");
                        }
                    });

                NotificationHelper.clearAcceptPending();
            }
            else
            {
                messageView.setText(R.string.adssp_mobile_rp_ua_identity_verification_mobile_one_auth_push_notif_message_non_enrolled_device);

                acceptButton.setVisibility(View.GONE);
                denyButton.setVisibility(View.GONE);

                acceptButton.setEnabled(false);
                denyButton.setEnabled(false);
            }

            // A failed push is reported at once as an empty result. submitResult attaches
            // isPushSuccess=false because the mode is push.
            if(!isPushSuccess)
                submitResult("");

            if(!isEnrolled)
                checkStatus(null);
        }
        else if(!authType.equals("QR_CODE_AUTH"))
        {
            // In TOTP mode, the code and its progress bar take the place of accept. Deny stays
            // available.
            if (authType.equals("TOTP_AUTH"))
            {
                acceptButton.setVisibility(View.GONE);

                iconView.setImageResource(R.drawable.totp_logo);
                headingView.setText(R.string.adssp_mobile_enrollment_enable_totp_auth);

                messageView.setText(R.string.adssp_reset_unlock_account_mobile_one_auth_totp_message);
                messageView.setTextSize(15);

                message2View.setVisibility(View.GONE);

                // Shows the first code at once. The runnable below regenerates the code on each 30
                // s boundary after this call.
                startTotpTimer();

                final Handler  handler1 = handler;
                // The first refresh runs 30 s after the direct startTotpTimer call above. Each run
                // then reposts itself every 30 s until onDestroy removes it.
                handler1.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startTotpTimer();
                        handler1.postDelayed(this, 30000);
                    }
                }, 30000);
            }
        }
        else
        {
            // In QR mode, accept opens the scanner under request code 10, and onActivityResult
            // submits the scanned code.
            headingView.setText(R.string.adssp_mobile_enrollment_enable_qr_code_auth);
            messageView.setText(R.string.adssp_reset_unlock_account_mobile_one_auth_qr_code_message);

            acceptButton.setText(R.string.adssp_mobile_rp_ua_identity_verification_mobile_one_auth_buton_scan);

            totpLayout.setVisibility(View.GONE);
            message2View.setVisibility(View.GONE);

            iconView.setImageResource(R.drawable.qr_code_logo);

            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent codeScannerIntent  =  new Intent(context, ScanCodeActivity.class);
                    codeScannerIntent.putExtra("CODE_NAME", "QR CODE");
                    codeScannerIntent.putExtra("SCAN_TTTLE", getResources().getString(R.string.adssp_reset_unlock_accounts_mobile_one_auth_qr_code_message));
                    codeScannerIntent.putExtra("SCAN_HEAD", getResources().getString(R.string.title_activity_scan));
                    codeScannerIntent.putExtra("SCAN_STARTED_BY", 23);
                    codeScannerIntent.putExtra("SCAN_CONFIGURATION", "mfaCode");

                    CommonViewUtil.startActivityForResultWithFade(activity, codeScannerIntent, 10);
                }
            });
        }

        // The count line is shown only when it is positive and not already shown in message2View.
        // For example, a count of 0 leaves the view with its layout text.
        if(requestRowCount > 0 && !showRequestId)
        {
            requestRowCountView.setText(MessageFormat.format(getString(R.string.adssp_reset_unlock_mobile_one_auth_request_row_count), String.valueOf(requestRowCount)));
            requestRowCountView.setTypeface(CommonViewUtil.getAppTypeface(activity));
        }

        // Deny only opens a confirm dialog with this activity as its listener. Yes then reaches
        // onYesClicked, which submits "deny".
        denyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               CommonViewUtil.showConfirmDialog(activity, getResources().getString(R.string.adssp_reset_unlock_mobile_one_auth_confirm_deny), getResources().getString(R.string.adssp_mobile_common_button_yes), getResources().getString(R.string.adssp_mobile_common_button_no), OneAuthActivity.this);
            }
        });
    }

    /**
     * In product mode the header back button goes through handleBack. Otherwise it clears the
     * pending accept and, when online, logs out with the request id; offline it only shows the
     * generic alert.
     */
    private void setupBackButton()
    {
        backButton   = (Button)findViewById(R.id.btn_id_act_header_back);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(fromProduct)
                    handleBack();
                else
                {
                    NotificationHelper.clearAcceptPending();
                    if(CommonViewUtil.isNetworkAvailable(activity))
                    {
                        HashMap<String, String>map = new HashMap<>();
                        map.put("REQUEST_ID", OneAuthActivity.this.requestId);

                        AppUtils.logoutWithMap(OneAuthActivity.this.activity, map, true);
                    }
                    else
                        CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * The biometric callbacks arrive on the prompt's background thread (BiometricPromptAuthenticator
     * closes itself), so the result is submitted from the UI thread.
     */
    @Override
    public void onAuthFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is set before submitting, so a lockout error that follows the failure
                // is ignored by onAuthError.
                isCancelled     = true;

                submitResult("fail");
            }
        });
    }

    @Override
    public void onAuthError(final int errorCode, CharSequence errString)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a lockout submits a result here, and only if the scan was not already
                // ended by onAuthFailed, so one scan never submits twice.
                if(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT && !isCancelled)
                {
                    // A lockout is reported as "later". Any other error code submits nothing, and
                    // the screen stays open for another try.
                    submitResult("later");
                }
            }
        });
    }

    /**
     * Yes in the confirm dialog (which has already closed itself).
     */
    @Override
    public void onYesClicked(Activity activity)
    {
        // The back confirmation from handleBack uses this same listener, so confirming a back also
        // submits "deny". In product mode, backPending then makes onResponse close the screen.
        submitResult("deny");
    }

    @Override
    public void onAuthSucceeded(BiometricPrompt.AuthenticationResult result)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                submitResult("success");
            }
        });
    }

    /**
     * A non-empty status is submitted as the result. A null or empty status asks the server for
     * the current status instead, and the answer returns through onResponse. No request is
     * sent while offline.
     */
    public void checkStatus(String status)
    {
        if(status != null && !status.equals(""))
            submitResult(status);
        else
        {
            // A new poll replaces the one already running (each resume starts one), so only one
            // poll runs at a time.
            if(requestTask != null)
                requestTask.cancel(true);
            handler.removeCallbacks(statusCheck);

            try
            {
                // The poll sends only the request id and the stored device token. The reply comes
                // back through onResponse, and there a ONE_AUTH_STATUS decides whether to poll
                // again.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("REQUEST_ID", requestId);
                map.put("ONE_AUTH_UNIQUE_TOKEN", AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));

                String url        = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=checkOneAuthStatus&PRODUCT_NAME=ADSSP";

                // Offline, no request is sent and no retry is scheduled, so polling stops until
                // the next checkStatus(null), for example on the next resume in fingerprint mode.
                if(CommonViewUtil.isNetworkAvailable(activity))
                    requestTask = new ServerPostTask(map, activity, true, resultCallback).execute(new String[]{url});
            }
            catch(Exception ex)
            {
                Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
            }
        }
    }

    /**
     * The prompt's cancel button; the prompt has already closed itself, so nothing is left to stop.
     */
    @Override
    public void onCancel()
    {
    }

    /**
     * Each call submits its own "help" result. There is no isCancelled check here.
     */
    public void onFingerprintHelp(int helpMsgId, CharSequence helpString)
    {
        submitResult("help");
    }

    /**
     * No in the confirm dialog, which has already closed itself.
     */
    @Override
    public void onNoClicked(Activity activity)
    {
    }

    /**
     * Posts the final result for the request to passwordSelfService. The result goes under both
     * fingerPrintResult and RESULT, and the stored device token under both token keys.
     * ONE_AUTH_RESULT carries fromProduct as "true" or "false". Offline, only an alert is shown
     * and nothing is sent, though the poll has already been stopped. Exceptions are logged and
     * nothing is sent.
     */
    public void submitResult(String result)
    {
        try
        {
            // Any pending status poll is stopped first, both the request in flight and the next
            // scheduled check. This keeps a late poll response from submitting a second result.
            if(requestTask != null)
                requestTask.cancel(true);
            handler.removeCallbacks(statusCheck);

            HashMap<String, String> map = new HashMap<String, String>();

            String loadingMessage = getResources().getString(R.string.adssp_mobile_rp_ua_mobile_one_auth_loading_submiting_requests);

            // Non-product screens show the identity verification text while the request runs.
            // Product mode keeps the submitting text.
            if(!fromProduct)
                loadingMessage = getResources().getString(R.string.adssp_mobile_rp_ua_identity_verification_loading_verifying_identity);

            // isPushSuccess is sent only for a failed push in push mode. In every other case the
            // key is absent.
            if (authName.equals("PUSH_NOTIFICATION_AUTH") && !isPushSuccess)
                map.put("isPushSuccess"     , String.valueOf(isPushSuccess));

            map.put("fingerPrintResult"     , result);
            map.put("RESULT"                , result);
            map.put("UNIQUE_TOKEN"          , AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
            map.put("ONE_AUTH_UNIQUE_TOKEN" , AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN"));
            map.put("ONE_AUTH_RESULT"       , String.valueOf(fromProduct));

            map.put("REQUEST_ID"            , requestId);
            map.put("MODE"                  , authName);

            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";

            if(CommonViewUtil.isNetworkAvailable(activity))
            {
                // Any progress dialog still showing, such as one from a poll, is dismissed before
                // the submit request starts.
                CommonViewUtil.dismissProgressDialog();
               new ServerPostTask(map, activity, loadingMessage, resultCallback, false, true).execute(new String[]{url});
            }
            else
                CommonViewUtil.showGenericAlert(activity);
        }
        catch(Exception ex)
        {
            Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
        }
    }

    /**
     * Shows a fresh code and starts a background thread that counts down the 30 s window on the
     * progress bar. The code comes from generateTotp with the request id stripped of dashes, for
     * example "ab-cd" becomes "abcd", and totpCodeLength digits. A new thread starts on each call.
     */
    public void startTotpTimer()
    {
        TextView totpCodeView = (TextView)findViewById(R.id.txt_id_act_mobile_one_auth_totp_code);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.prg_bar_id_act_mobile_one_auth_totp_rem_time);

        String cleanReqId           =  requestId.replaceAll("-", "");
        totpCodeView.setText(authHelper.generateTotp(cleanReqId, totpCodeLength));

        final long endTime = System.currentTimeMillis() + 30000;

        // The value is reset before the thread starts. Otherwise a value of 0 or less left by the
        // previous window would skip the loop.
        timeLeft = 100;

        new Thread(new Runnable()
        {
            public void run()
            {
                while(timeLeft > 0)
                {
                    // Integer division by 300 maps the 30000 ms window to 100. For example, 15000
                    // ms left gives 50, and 6000 ms left gives 20. After the sleep of 600 ms, each
                    // pass drops about 2.
                    timeLeft = (int) ((endTime - System.currentTimeMillis()) / 300);

                    try
                    {
                        if(timeLeft > 3)
                            Thread.sleep(600);
                    }
                    catch(InterruptedException e)
                    {
                        Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
                    }

                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            progressBar.setProgress(timeLeft);

                            // The color follows four bands: 75 and up, 50 to 74, 25 to 49, and
                            // below 25. For example, 20 falls in the last band.
                            if (timeLeft >= 75)
                                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#66BC29"), PorterDuff.Mode.SRC_IN);
                            else if (timeLeft >= 50)
                                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#3966EC"), PorterDuff.Mode.SRC_IN);
                            else if (timeLeft >= 25)
                                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFC300"), PorterDuff.Mode.SRC_IN);
                            else
                                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#AD474A"), PorterDuff.Mode.SRC_IN);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Receives the replies to both the status poll and the submit. In product mode, any reply
     * leads to the submitted alert, or to leaving the screen when backPending. Otherwise the JSON
     * decides. A ONE_AUTH_STATUS key continues or ends polling. STATUS messages are shown in an
     * alert that leads to the routed screen, and with no messages the app forwards directly and
     * finishes. A JSON error, such as a missing FORWARD, is logged and the reply is dropped.
     */
    @Override
    public void onResponse(String status)
    {
        try
        {
            if(fromProduct)
            {
                Intent  responseIntent   =  new Intent(context, HomeActivity.class);

                if(backPending)
                    super.onBackPressed();
                else
                   CommonViewUtil.showAlertForResult(activity, getResources().getString(R.string.adssp_mobile_reset_unlock_mobile_one_auth_req_submitted), responseIntent, 23);
            }
            else
            {
                JSONObject jObj = new JSONObject(status);

                if(jObj.has("ONE_AUTH_STATUS"))
                {
                    final String oneAuthStatus = jObj.getString("ONE_AUTH_STATUS");

                    // A non-empty ONE_AUTH_STATUS ends polling by submitting that status. An empty
                    // one schedules another checkOneAuthStatus request in 2500 ms, so polling
                    // repeats until the server returns a value, a result is submitted or the
                    // screen is destroyed.
                    if(oneAuthStatus != null && !oneAuthStatus.equals(""))
                        checkStatus(oneAuthStatus);
                    else
                        handler.postDelayed(statusCheck, 2500);
                }
                else
                {
                    CommonViewUtil.dismissProgressDialog();

                    // get throws when FORWARD is absent, so a reply without it ends in the catch
                    // below and is only logged.
                    String forward             = (String) jObj.get("FORWARD");
                    if (jObj.has("STATUS") && jObj.getJSONArray("STATUS").length() > 0 && jObj.getJSONArray("STATUS").getJSONObject(0).length() > 0)
                    {
                        String message        = AppUtils.getStatusMessages(jObj, OneAuthActivity.this.activity);

                        Intent iniIntent         = IntentRouter.intentForResponse(jObj, context, activity, OneAuthActivity.class);

                        // For these two modes, the next intent carries the mode name as
                        // MOBILE_ONE_AUTH_NAME, which onCreate prefers over the response's own
                        // name.
                        if(forward.equals("PUSH_NOTIFICATION_AUTH") || forward.equals("FINGER_PRINT_AUTH"))
                            iniIntent.putExtra("MOBILE_ONE_AUTH_NAME", forward);

                        CommonViewUtil.showAlertForResult(OneAuthActivity.this.activity, message, iniIntent, 23);
                    }
                    else
                    {
                        CommonViewUtil.dismissProgressDialog();

                        // With no status messages the screen forwards directly. Notifications are
                        // unblocked first, and this screen finishes.
                        Intent  responseIntent   =  IntentRouter.intentForForward(jObj, context);

                        NotificationHelper.setNotificationBlocked(context, false);

                        CommonViewUtil.startActivityAndFinish(activity, responseIntent);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
        }
    }

    /**
     * Rebuilds the fingerprint layout. It runs on every resume in fingerprint mode and after a
     * return from device settings. There are three outcomes: biometrics available on an enrolled
     * device gives an accept button that opens the prompt; on a device that is not enrolled it
     * gives no buttons; with biometrics unavailable it shows a disabled message, plus a settings
     * link on an enrolled device.
     */
    public void showFingerprintView()
    {
        headingView.setText(R.string.adssp_mobile_enrollment_enable_finger_print_auth);
        iconView.setImageResource(R.drawable.finger_print_logo);

        if(showRequestId)
        {
            message2View.setVisibility(View.VISIBLE);
            String  message =  MessageFormat.format(getString(R.string.adssp_reset_unlock_mobile_one_auth_request_id_message), String.valueOf(requestRowCount));
            message2View.setText(message );
            message2View.setTypeface(CommonViewUtil.getAppTypeface(activity));
        }
        else
            message2View.setVisibility(View.GONE);

        // message2View starts disabled and not clickable. Only the settings branch below turns it
        // back into a tappable link.
        message2View.setEnabled(false);
        message2View.setClickable(false);

        if(authHelper.isBiometricAvailable())
        {
            if(isEnrolled)
            {
                acceptButton.setVisibility(View.VISIBLE);
                acceptButton.setEnabled(true);

                denyButton.setVisibility(View.VISIBLE);
                denyButton.setEnabled(true);

                acceptButton.setText(R.string.adssp_mobile_mobile_one_auth_finger_print_accept);
                messageView.setText(R.string.adssp_mobile_mobile_one_auth_finger_print_scan);

                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set again before the prompt starts, so its callbacks
                        // reach this activity. isCancelled is cleared so a lockout in the new scan
                        // can still submit.
                        BiometricPromptAuthenticator.setAuthListener(fingerprintCallback);

                        startActivity(new Intent(activity, BiometricPromptAuthenticator.class).putExtra("INVOKED_FROM_ACTIVITY", "OneAuthActivity"));
                        fingerprintStarted = true;

                        isCancelled = false;
                    }
                });
            }
            else
            {
                denyButton.setVisibility(View.GONE);
                denyButton.setEnabled(false);

                acceptButton.setVisibility(View.GONE);
                acceptButton.setEnabled(false);
            }
        }
        else
        {
            denyButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            acceptButton.setEnabled(false);

            messageView.setText(R.string.adssp_mobile_rp_ua_finger_print_disabled);

            if(isEnrolled)
            {
                // The view is placed under the icon with a top margin, so the settings link shows
                // just below it.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.img_id_act_one_auth_icon);
                params.topMargin = (int)getResources().getDimension(R.dimen.adssp_mobile_common_margin_3);

                message2View.setLayoutParams(params);

                message2View.setVisibility(View.VISIBLE);
                message2View.setClickable(true);
                message2View.setEnabled(true);
                message2View.setText(getString(R.string.adssp_reset_unlock_mobile_one_auth_tap_to_settings));

                message2View.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Request code 17 brings the user back to onActivityResult, which rebuilds
                        // this view only if biometrics have become available.
                        CommonViewUtil.startActivityForResultWithFade(activity, new Intent(Settings.ACTION_SETTINGS), 17);
                    }
                });
            }
        }

        // On a device that is not enrolled this text replaces any message set above.
        if(!isEnrolled)
        {
            messageView.setText(getResources().getString(R.string.adssp_mobile_rp_ua_one_auth_finger_print_message_not_enrolled_device));
        }

        // Each call on a device that is not enrolled starts a new poll, and checkStatus cancels
        // the one before it.
        if(!isEnrolled)
            checkStatus(null);
    }

    /**
     * With a back button the screen closes at once. Otherwise a confirm dialog opens and
     * backPending is marked, so that after Yes submits "deny" the reply closes the screen.
     */
    public void handleBack()
    {
        if(hasBackButton)
            super.onBackPressed();
        else
        {
            backPending = true;
            CommonViewUtil.showConfirmDialog(activity, getResources().getString(R.string.adssp_reset_unlock_accounts_back_deny), getResources().getString(R.string.adssp_mobile_common_button_yes), getResources().getString(R.string.adssp_mobile_common_button_no), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            switch (requestCode)
            {
                // The scanner result is used only when data has an mfaCode extra. The prefix is
                // removed before submitting, for example "adssponeauthcode=123456" becomes
                // "123456". A missing QR_RESULT throws on replace, and the catch below logs it.
                case 10:
                    if(data != null)
                    {
                        if(data.hasExtra("mfaCode"))
                        {
                            String result   =   data.getStringExtra("QR_RESULT");

                            result          =   result.replace("adssponeauthcode=", "");

                            submitResult(result);
                        }
                    }
                    break;

                case 17:       // Finger print  Settings Intent
                {
                    if(authHelper.isBiometricAvailable())
                        showFingerprintView();
                }
                break;

                // After the result alert: product mode leaves the screen, and otherwise the intent
                // carried back in EXTRA_INTENT is started and this screen finishes. Null data
                // throws here, and the exception is only logged.
                case 23:
                {
                    if (fromProduct)
                        super.onBackPressed();
                    else
                    {
                        Intent iniIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (iniIntent != null)
                            CommonViewUtil.startActivityAndFinish(activity, iniIntent);
                    }
                }
                break;
            }
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
        }
    }

    /**
     * Product mode goes through handleBack. Otherwise the logout with the request id and the close
     * happen only when showThrottledToast returns true. When it returns false, the press only
     * shows the toast.
     */
    @Override
    public void onBackPressed()
    {
        if(fromProduct)
            handleBack();
        else
        {
            try
            {
                if(CommonViewUtil.showThrottledToast(activity, R.string.adssp_mobile_common_back_traversal_alert))
                {
                    HashMap<String, String>map = new HashMap<String, String>();
                    map.put("REQUEST_ID", OneAuthActivity.this.requestId);

                    AppUtils.logoutWithMap(activity, map, true);

                    super.onBackPressed();
                }
            } catch (Exception ex) {
                Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
            }
        }
    }

    /**
     * The order matters. The layout must be set before any lookup, the intent JSON is parsed
     * before setupViews reads its state, and fromProduct is set before setupViews. The back button
     * layout is adjusted after the try, so it runs even when parsing fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.initActivity(activity, context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.oneauth_activity);

        String title      =  getResources().getString(R.string.adssp_mobile_rp_ua_identity_verification_mobile_one_auth);

        CommonViewUtil.updateButtonBar(activity, title, "", false);

        setupBackButton();
        authHelper        =  AuthManager.getInstance(activity, context);

        // The biometric listener is registered from the start, and showFingerprintView registers
        // it again each time a scan starts.
        BiometricPromptAuthenticator.setAuthListener(this);

        try
        {
            Intent  intent  =  getIntent();

            // An explicit MOBILE_ONE_AUTH_NAME extra takes priority. The name inside
            // MOBILE_ONE_AUTH is used only when the extra is absent.
            authName        = intent.hasExtra("MOBILE_ONE_AUTH_NAME") ? intent.getStringExtra("MOBILE_ONE_AUTH_NAME") : null;

            String  strResp =  intent.getStringExtra("RESPONSE");

            if(strResp != null)
            {
                response        =  new JSONObject(strResp);

                if(response.has("REQUEST_ROW_COUNT"))
                    requestRowCount = response.getLong("REQUEST_ROW_COUNT");

                if(response.has("MOBILE_ONE_AUTH"))
                {
                    requestId       = response.getJSONObject("MOBILE_ONE_AUTH").getString("REQUEST_ID");

                    if(authName == null)
                        authName    = response.getJSONObject("MOBILE_ONE_AUTH").getString("MOBILE_ONE_AUTH_NAME");

                    if(response.getJSONObject("MOBILE_ONE_AUTH").has("IS_PUSH_SUCCESS"))
                        isPushSuccess = response.getJSONObject("MOBILE_ONE_AUTH").optBoolean("IS_PUSH_SUCCESS");

                    String listUniqueToken      =  response.getJSONObject("MOBILE_ONE_AUTH").optString("UNIQUE_TOKEN_LIST");

                    // Enrollment means the stored device token appears in the comma-separated
                    // list. For example, the list "t1,t2" with stored "t2" is enrolled, and with
                    // stored "t3" it is not. A missing stored token also means not enrolled, while
                    // an empty or absent list leaves isEnrolled true.
                    if(listUniqueToken != null && !listUniqueToken.equals(""))
                    {
                        String tokenPref    =  AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");

                        if(!AppUtils.isNullOrEmpty(tokenPref))
                        {
                            List<String> uTokens  =  Arrays.asList(listUniqueToken.split(","));
                            isEnrolled            =  uTokens.contains(tokenPref);
                        }
                        else
                            isEnrolled = false;
                    }

                    if(response.has("TOTP_CODE_LENGTH"))
                        totpCodeLength = response.getInt("TOTP_CODE_LENGTH");
                }
            }

            contentLayout     = (RelativeLayout)findViewById(R.id.layout_id_act_one_auth_content);
            headingView       = (TextView)findViewById(R.id.txt_id_act_one_auth_heading);
            messageView       = (TextView)findViewById(R.id.txt_id_act_one_auth_message);
            message2View      = (TextView)findViewById(R.id.txt_id_act_one_auth_message2);

            iconView          = (ImageView)findViewById(R.id.img_id_act_one_auth_icon);

            totpLayout        =  (RelativeLayout)findViewById(R.id.layout_id_act_mobile_one_auth_totp);

            fromProduct       = getIntent().hasExtra("FROM_PRODUCT") && intent.getBooleanExtra("FROM_PRODUCT", false);

            setupViews(authName);

            // Only non-product screens run the session timer. Product mode hides the session area
            // instead.
            if(!fromProduct)
                CommonViewUtil.startSessionTimer(activity, response);
            else
            {
                RelativeLayout sessionLayout = (RelativeLayout)findViewById(R.id.include_id_session_act_one_auth);
                sessionLayout.setVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {
            Log.d("ADSSPApplication", " Exception occured:  " + ex.getMessage());
        }
        hasBackButton = false;
        if(fromProduct)
        {
            hasBackButton   = true;
            Button backButton   =  findViewById(R.id.btn_id_act_header_back);
            RelativeLayout.LayoutParams lp    = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.back_button_layout_width),(int)getResources().getDimension(R.dimen.back_button_layout_height));
            int left = (int) getResources().getDimension(R.dimen.back_button_layout_margin_left);
            // The bottom margin is divided by the display density, while the left margin is used
            // in pixels as returned.
            int bottom =  (int) (getResources().getDimension(R.dimen.back_button_layout_margin_bottom)/getResources().getDisplayMetrics().density);
            lp.setMargins(left,0,0,bottom);
            lp.setMarginStart(left);
            lp.setMarginEnd(0);
            backButton.setLayoutParams(lp);
            backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.adsspbackbut));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen closes the dialog. onResume rebuilds the fingerprint view, which
        // polls again on a device that is not enrolled.
        if(fingerprintDialog != null)
            fingerprintDialog.cancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fingerprint mode rebuilds its view on every resume, so biometric availability is checked
        // again, and a device that is not enrolled starts polling again.
        if (authName != null && authName.equals("FINGER_PRINT_AUTH"))
        {
                showFingerprintView();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity OneAuthActivity-" + authName);

        // NEXT_ACTIVITY is cleared each time this screen starts.
        AppUtils.putStringPref("NEXT_ACTIVITY", "");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("ADSSPApplication", "Application stoped Activity OneAuthActivity-" + authName);
    }

    @Override
    protected void onDestroy()
    {
        // The check in flight is cancelled too, so its reply cannot schedule another one.
        handler.removeCallbacksAndMessages(null);
        if(requestTask != null)
            requestTask.cancel(true);
        super.onDestroy();
    }
}
