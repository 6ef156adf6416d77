/*
 * Collects a six-digit code from an authenticator app and posts it for verification. onCreate sets
 * up the screen, keeps the RESPONSE extra and starts the session timer from it, and setupViews
 * then wires the backup-code entry and the submit and cancel buttons. A valid code is posted with
 * the CSRF token, a timestamp and OneAuth headers to the endpoint LoginFlowRouter derives from
 * RESPONSE, and the reply comes back to onResponse. onResponse either moves to the next screen or
 * shows an alert whose request code, 18 or 25, onActivityResult turns into going home or starting
 * the intent passed back.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.notification.NotificationHelper;

/**
 * Serves as its own ResponseCallback through the listener field.
 */
public class MSAuthCodeActivity extends Activity implements FlowCodes, ResponseCallback
{
    Activity activity = this;
    Context context = this;
    Button submitButton,  cancelButton;
    /**
     * Raw RESPONSE JSON, kept for the endpoint lookup on submit and for the backup-code setup.
     */
    String response;
    private ResponseCallback listener = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.activity_msauth_code);
        String title = getResources().getString(ResourceIds.INFORMATION_MICROSOFT_AUTHENTICATOR);
        String note = getResources().getString(ResourceIds.MSAUTH_VERIFY_CODE_NOTE);
        CommonViewUtil.updateButtonBar(activity, title,note,false);
        EditText codeEditText = findViewById(ViewIds.edit_verification_code);
        TextView codeTextView = findViewById(ViewIds.txt_verification_code);
        codeEditText.setTypeface(CommonViewUtil.getAppTypeface(activity));
        codeTextView.setTypeface(CommonViewUtil.getAppTypeface(activity));
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.layout_root), activity);
        try
            {
            // If the extra is missing or not JSON, the timer is not started, but setupViews still
            // runs, with response possibly null.
            response = this.getIntent().getExtras().getString("RESPONSE");
            JSONObject jsonObject = new JSONObject(response);
            CommonViewUtil.startSessionTimer(activity, jsonObject);
        }catch(Exception e){Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());}
        setupViews();
    }

    public void setupViews()
    {
        // The backup-code entry is set up from the same stored response before the buttons are
        // wired.
        AppUtils.setupBackupCodeButton(response,activity);
        submitButton = (Button)findViewById(ViewIds.btn_submit);
        cancelButton = (Button)findViewById(ViewIds.btn_cancel);
        submitButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                try
                    {
                    EditText verificationCodeEditText = (EditText)findViewById(ViewIds.edit_verification_code);
                    String verificationCode = verificationCodeEditText.getText().toString();
                    // Only a code accepted by isValidSixDigitCode is posted. Anything else clears
                    // the field and shows ERROR_INVALID_MSAUTH_CODE without making a request.
                    if(LoginFlowRouter.isValidSixDigitCode(verificationCode))
                        {
                        if (CommonViewUtil.isNetworkAvailable(activity))
                            {
                            HashMap<String, String> postData = new HashMap<String, String>();
                            postData.put("MS_AUTH_CODE", verificationCode);
                            // time holds the current moment in epoch milliseconds from
                            // android.text.format.Time. It is separate from the Date used for the
                            // OneAuth headers below.
                            Time now = new Time();
                            now.setToNow();
                            postData.put("time", Long.toString(now.toMillis(false)));
                            postData.put("adscsrf", AppUtils.getCsrfToken());
                            String apiEndpoint = LoginFlowRouter.getApiEndpoint(response, AppUtils.getStringPref("OPERATION"));
                            // This one Date is given to both putOneAuthHeaders and the task, so
                            // the headers and the task's timestamp agree.
                            Date date = new Date();
                            AppUtils.putOneAuthHeaders(date,context,postData,apiEndpoint);
                            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndpoint;
                            // The session timer stops before the post; onResponse stops
                            // it again on every reply.
                            CommonViewUtil.cancelSessionTimer();
                            // getListener returns this activity's own callback, so the reply comes
                            // back to onResponse.
                            ServerPostTask task = new ServerPostTask(postData, activity, getResources().getString(ResourceIds.AUTHENTICATING), getListener(MSAuthCodeActivity.this));
                            task.setTimestamp(date);
                            task.execute(url);
                        } else
                            CommonViewUtil.showGenericAlert(activity);
                    }
                    else
                        {
                        verificationCodeEditText.getText().clear();
                        CommonViewUtil.showAlert(context, activity.getResources().getString(ResourceIds.ERROR_INVALID_MSAUTH_CODE));
                        }
                    }
                catch(Exception e)
                    {
                    Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
                    }
                }
            });
        cancelButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                // With network, cancel logs out and goes home; without it, cancel shows the
                // generic alert and leaves the screen open.
                if (CommonViewUtil.isNetworkAvailable(activity))
                    {
                    AppUtils.logoutAndGoHome(activity, true);
                }
                else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    /**
     * Checks the reply in order: ERROR, a non-empty eSTATUS, a STATUS array with a non-empty first
     * object, and otherwise success. The ERROR and STATUS alerts use request code 18, which ends
     * at AppUtils.goHome. The eSTATUS alert uses 25 and carries the next-screen intent from
     * createActivityIntent.
     */
    @Override
    public void onResponse(String httpPostResponse)
        {
        try
            {
            CommonViewUtil.cancelSessionTimer();
            JSONObject jsonResponse = new JSONObject(httpPostResponse);
            if (AppUtils.hasErrorJson(httpPostResponse))
                {
                String alertMessage = jsonResponse.getString("ERROR");
                Intent intent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity,alertMessage,intent, 18);
                return;
            }
            if (jsonResponse.has("eSTATUS") && jsonResponse.getString("eSTATUS").length() > 0)
                {
                String eStatusValue = jsonResponse.getString("eSTATUS");
                try
                    {   /*Gets the resource ID of the application string named by the server's status key.*/
                    int resId = getResources().getIdentifier(eStatusValue, "string", getPackageName());
                    // An eSTATUS that names no string resource makes getString throw, and the
                    // empty catch leaves the raw key as the alert text.
                    eStatusValue = "" + getResources().getString(resId);
                }
                catch (Exception e){}
                Intent intent = LoginFlowRouter.createActivityIntent(jsonResponse, this,activity, MSAuthCodeActivity.class);
                CommonViewUtil.showAlertForResult(activity, eStatusValue, intent, 25);
                }
            else if(jsonResponse.has("STATUS") && jsonResponse.getJSONArray("STATUS").length() > 0 &&
                    jsonResponse.getJSONArray("STATUS").getJSONObject(0).length()>0)
                {
                String alertMessage = AppUtils.getStatusMessages(jsonResponse,activity);
                CommonViewUtil.showAlertForResult(activity,alertMessage,null, 18);
            }
            else
            {
                // On the success path the timer is stopped again, and the screen LoginFlowRouter
                // picks for this reply and the OPERATION preference replaces this one.
                CommonViewUtil.cancelSessionTimer();
                Intent intent = LoginFlowRouter.createNextIntent(jsonResponse, AppUtils.getStringPref("OPERATION"), this);
                CommonViewUtil.startActivityAndFinish(activity, intent);
            }
        }
        catch(Exception e){Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        try
            {
            // Code 18 always goes home. Code 25 starts the Intent returned under EXTRA_INTENT when
            // the data holds one. Other codes do nothing, and exceptions are only logged.
            switch(requestCode)
                {
                case 18:
                    AppUtils.goHome(activity);
                    break;
                case 25:
                    Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (intent != null)
                        {
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                    break;
                }
           }
        catch(Exception e){Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());}
        }

    static ResponseCallback getListener(MSAuthCodeActivity activity)
        {
        return activity.listener;
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves only when showThrottledToast returns true; then the session is logged out,
        // home is opened and the default back handling finishes the screen.
        if(CommonViewUtil.showThrottledToast(activity, ResourceIds.INFORMATION_TOGGLE_EXIT_INTENDED_OPERATION))
        {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the inflated menu_msauth_code menu be shown.
        getMenuInflater().inflate(MenuIds.menu_msauth_code, menu);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records this screen with AppUtils as the paused activity.
        AppUtils.setPausedActivity(activity);
    }
    @Override
    public void onStart ()
    {
        super.onStart();
        Log.d("ADSSPApplication","Application started Activity MSAuthCodeActivity");
        // When updateCurrentActivity returns true, any pending intent NotificationHelper holds is
        // started over this screen.
        if(NotificationHelper.updateCurrentActivity(activity))
        {
            Intent notificationIntent = NotificationHelper.getPendingIntent(activity);
            if(notificationIntent!=null)
            {
                startActivity(notificationIntent);
            }
        }
    }
    @Override
    public void onStop ()
    {
        super.onStop();
        Log.d("ADSSPApplication","Application stopped Activity MSAuthCodeActivity");
    }
}
