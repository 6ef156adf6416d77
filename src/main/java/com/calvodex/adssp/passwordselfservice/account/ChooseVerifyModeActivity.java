/*
 * Lets a user pick one verification mode from the options listed in a server reply, then posts
 * that choice and routes on the answer. onCreate reads the RESPONSE extra, and arrangeAuthOptions
 * rebuilds the option container from its AUTH_DETAILS array. A tap on a row marks its radio icon,
 * stores CHOSEN_AUTH_ID in requestParams and sets modeSelected, and the Next button posts only
 * once modeSelected is true. onResponse then starts the next screen or shows an alert whose result
 * returns through onActivityResult with request code 6 or 18. The session timer starts in onCreate
 * and is cancelled before each post and at the start of each reply.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.DrawableIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.net.ActivityListener;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

/**
 * An activity that is its own server callback through onResponse, takes the CODE_ constants sent
 * below from FlowCodes, and receives onYesClicked and onNoClicked from ActivityListener.
 */
public class ChooseVerifyModeActivity extends Activity implements ResponseCallback,
        FlowCodes, ActivityListener {

    private ImageView authMode2Icon, authMode13Icon, authMode1Icon, authMode12Icon, authMode3Icon, authMode14Icon, authMode16Icon, authMode18Icon, authMode19Icon, authMode15Icon, authMode4Icon, authMode5Icon, authMode6Icon, authMode7Icon, authMode8Icon, authMode11Icon;
    /**
     * Static, so one list is shared by every instance of this activity. onCreate replaces it each
     * time with 16 radio icons, and selectIcon walks that list.
     */
    private static ArrayList modeIcons;
    Activity activityRef = this;
    /**
     * Handed to each ServerPostTask, so replies arrive in onResponse below.
     */
    private ResponseCallback listener = this;
    private boolean permissionChecked = false, responseReceived = false, optionSelected = false;
    /**
     * Set by any option row's click and never cleared here. The Next button refuses to post while
     * it is false.
     */
    private boolean modeSelected = false;
    final Context context = this;
    /**
     * The raw RESPONSE extra read in onCreate. Next passes it to LoginFlowRouter.getApiEndpoint to
     * choose the endpoint.
     */
    String responseJson = "";
    /**
     * One request body reused across Next presses. Each row click overwrites CHOSEN_AUTH_ID, so
     * the last tapped row wins, and each press adds the CSRF token and auth headers again.
     */
    private HashMap requestParams = new HashMap();

   /**
    * setupButtons binds permissionButton to the cancel_button view.
    */
   Button nextButton, permissionButton;

    /**
     * Gives radio_selected to the icon equal to i and radio_unselected to every other icon in
     * modeIcons. View equality is identity, so only the passed icon shows as selected.
     */
    public void selectIcon(ImageView i){
        for(ImageView it  : (ArrayList<ImageView>) modeIcons){
            it.setImageResource(i.equals(it)?DrawableIds.radio_selected:DrawableIds.radio_unselected);
        }
    }

    @Override
    public void onYesClicked(Activity activity) {
        // Finishes the activity passed in, then opens this app's page in system settings. The
        // result returns with request code 50, which has no case in onActivityResult, so nothing
        // happens on return.
        activity.finish();
        Intent intent = new Intent (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI built from this app's package name points the settings screen at this
        // app.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 50);
    }


    @Override
    public void onNoClicked(Activity activity) {
        // Only the activity passed in is finished; nothing else changes here.
        activity.finish();


    }
    @Override
    public void onResponse(String result) {
        try {
            // Stops the session timer first, whichever of the three branches below runs.
            CommonViewUtil.cancelSessionTimer();
            // Three outcomes: an error JSON leads home through request code 18, a success JSON
            // moves to the next flow screen, and any other reply shows its eSTATUS message and
            // offers a fresh copy of this screen.
            if (AppUtils.hasErrorJson(result)) {
                String errorMsg = new JSONObject(result).getString("ERROR");
                Intent i = new Intent();
                // Cleared before the alert, ahead of the AppUtils.goHome call that request code 18
                // triggers in onActivityResult.
                HomeActivity.homeRequestEnabled = false;
                // The empty intent carries nothing. Request code 18 makes onActivityResult go home
                // whatever result code the alert returns.
                CommonViewUtil.showAlertForResult(activityRef, errorMsg, i, 18);
            }else {
                JSONObject jo = new JSONObject(result);
                if (AppUtils.isSuccessJson(jo)) {
                    // LoginFlowRouter builds the next screen from the reply and the stored
                    // OPERATION preference.
                    Intent nextIntent = LoginFlowRouter.createNextIntent(jo, AppUtils.getStringPref("OPERATION"), this);
                    CommonViewUtil.cancelSessionTimer();
                    CommonViewUtil.startActivityAndFinish(activityRef, nextIntent);
                } else {
                    String message = "";
                    // When eSTATUS is absent or empty, message stays "", and the alert below shows
                    // no text.
                    if (jo.has("eSTATUS") && jo.getString("eSTATUS").length() > 0) {
                        String org = jo.getString("eSTATUS");
                        String genMsg;
                        try {
                            // eSTATUS may name a string resource; otherwise it is shown as it is
                            genMsg = getResources().getString(getResources().getIdentifier(org, "string", getPackageName()));
                            message = message + genMsg;
                        } catch (Exception ex) {
                            // A status such as a plain sentence with no matching string resource
                            // is shown exactly as the server sent it.
                            message = message + org;
                        }
                    }
                    // Relaunches this activity with the failed reply as its RESPONSE, so any
                    // AUTH_DETAILS it contains rebuild the option list. Request code 6 starts it
                    // only if the alert's result data carries it under EXTRA_INTENT.
                    Intent intent = new Intent(this, (ChooseVerifyModeActivity.class));
                    intent.putExtra("RESPONSE", jo.toString());
                    CommonViewUtil.showAlertForResult(activityRef, message, intent , 6);
                }
            }
        }
        catch(Exception e)
        {
            // JSON and routing failures are only logged. The session timer, already cancelled
            // above, is not restarted.
            e.printStackTrace();
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only request codes 6 and 18 are acted on. Other codes, including 50 from the
            // settings page, fall through with no action.
            switch (requestCode) {
                case 6:
                    // Null data throws here and is caught below. A missing extra leaves nextIntent
                    // null, and nothing starts.
                    Intent nextIntent = data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(nextIntent!=null){
                        CommonViewUtil.startActivityAndFinish(activityRef,nextIntent);
                    }
                    break;
                case 18:
                    AppUtils.goHome(activityRef);
                    break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The throttling helper decides whether this press counts. Only an allowed press logs out,
        // goes home and lets the default back handling finish this activity; otherwise nothing
        // more happens here.
        boolean allowed = CommonViewUtil.showThrottledToast(activityRef, StringIds.back_press_message);
        if (allowed) {
            AppUtils.logoutAndGoHome(activityRef, true);
            super.onBackPressed();
        }
    }

    private RelativeLayout authMode2Layout, authMode13Layout ,authMode1Layout, authMode12Layout, authMode3Layout, authMode14Layout, authMode16Layout, authMode19Layout, authMode18Layout, authMode15Layout, authMode4Layout,authMode5Layout, authMode6Layout, authMode7Layout, authMode8Layout, authMode11Layout;
    /**
     * introText plus one label per mode. onCreate gives each of them the app typeface.
     */
    private TextView introText, authMode2Text, authMode13Text, authMode1Text, authMode12Text, authMode3Text, authMode14Text, authMode16Text, authMode18Text, authMode19Text, authMode15Text, authMode4Text, authMode5Text, authMode6Text, authMode7Text, authMode8Text, authMode11Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activityRef);
        // Every findViewById below needs this layout to be set first.
        setContentView(LayoutIds.choose_verify_mode);
        String title = getResources().getString(StringIds.choose_verify_mode_title);
        String backButtonText = getResources().getString(StringIds.back_button_text);
        CommonViewUtil.updateButtonBar(activityRef, title, backButtonText, false);
        authMode13Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_13_layout);
        authMode2Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_2_layout);
        authMode1Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_1_layout);
        authMode12Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_12_layout);
        authMode3Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_3_layout);
        authMode14Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_14_layout);
        authMode16Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_16_layout);
        authMode18Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_18_layout);
        authMode19Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_19_layout);
        authMode15Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_15_layout);
        authMode4Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_4_layout);
        authMode5Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_5_layout);
        authMode6Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_6_layout);
        authMode7Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_7_layout);
        authMode8Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_8_layout);
        authMode11Layout = (RelativeLayout) findViewById(ViewIds.auth_mode_11_layout);


        authMode2Icon = (ImageView) findViewById(ViewIds.auth_mode_2_icon);
        authMode13Icon = (ImageView) findViewById(ViewIds.auth_mode_13_icon);
        authMode1Icon = (ImageView) findViewById(ViewIds.auth_mode_1_icon);
        authMode12Icon = (ImageView) findViewById(ViewIds.auth_mode_12_icon);
        authMode3Icon = (ImageView) findViewById(ViewIds.auth_mode_3_icon);
        authMode14Icon = (ImageView) findViewById(ViewIds.auth_mode_14_icon);
        authMode16Icon = (ImageView) findViewById(ViewIds.auth_mode_16_icon);
        authMode18Icon = (ImageView) findViewById(ViewIds.auth_mode_18_icon);
        authMode19Icon = (ImageView) findViewById(ViewIds.auth_mode_19_icon);
        authMode15Icon = (ImageView) findViewById(ViewIds.auth_mode_15_icon);
        authMode4Icon = (ImageView) findViewById(ViewIds.auth_mode_4_icon);
        authMode5Icon = (ImageView) findViewById(ViewIds.auth_mode_5_icon);
        authMode6Icon = (ImageView) findViewById(ViewIds.auth_mode_6_icon);
        authMode7Icon = (ImageView) findViewById(ViewIds.auth_mode_7_icon);
        authMode8Icon = (ImageView) findViewById(ViewIds.auth_mode_8_icon);
        authMode11Icon = (ImageView) findViewById(ViewIds.auth_mode_11_icon);

        // Rebuilt on each onCreate, so the static list holds the icons of the most recently
        // created instance.
        modeIcons = new ArrayList<>();
        modeIcons.add(authMode2Icon);
        modeIcons.add(authMode13Icon);
        modeIcons.add(authMode1Icon);
        modeIcons.add(authMode12Icon);
        modeIcons.add(authMode3Icon);
        modeIcons.add(authMode14Icon);
        modeIcons.add(authMode16Icon);
        modeIcons.add(authMode18Icon);
        modeIcons.add(authMode15Icon);
        modeIcons.add(authMode4Icon);
        modeIcons.add(authMode5Icon);
        modeIcons.add(authMode6Icon);
        modeIcons.add(authMode7Icon);
        modeIcons.add(authMode8Icon);
        modeIcons.add(authMode11Icon);
        modeIcons.add(authMode19Icon);

        introText = (TextView) findViewById(ViewIds.intro_text);
        authMode2Text = (TextView) findViewById(ViewIds.auth_mode_2_text);
        authMode13Text = (TextView) findViewById(ViewIds.auth_mode_13_text);
        authMode1Text = (TextView) findViewById(ViewIds.auth_mode_1_text);
        authMode12Text = (TextView) findViewById(ViewIds.auth_mode_12_text);
        authMode3Text = (TextView) findViewById(ViewIds.auth_mode_3_text);
        authMode14Text = (TextView) findViewById(ViewIds.auth_mode_14_text);
        authMode16Text = (TextView) findViewById(ViewIds.auth_mode_16_text);
        authMode18Text = (TextView) findViewById(ViewIds.auth_mode_18_text);
        authMode19Text = (TextView) findViewById(ViewIds.auth_mode_19_text);
        authMode15Text = (TextView) findViewById(ViewIds.auth_mode_15_text);
        authMode4Text = (TextView) findViewById(ViewIds.auth_mode_4_text);
        authMode5Text = (TextView) findViewById(ViewIds.auth_mode_5_text);
        authMode6Text = (TextView) findViewById(ViewIds.auth_mode_6_text);
        authMode7Text = (TextView) findViewById(ViewIds.auth_mode_7_text);
        authMode8Text = (TextView) findViewById(ViewIds.auth_mode_8_text);
        authMode11Text = (TextView) findViewById(ViewIds.auth_mode_11_text);

        // getAppTypeface is called once per label, and the intro and every mode label get that
        // same typeface.
        introText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode2Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode13Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode1Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode12Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode3Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode14Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode16Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode18Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode19Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode15Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode4Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode5Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode6Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode7Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode8Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        authMode11Text.setTypeface(CommonViewUtil.getAppTypeface(activityRef));

        // Listeners are attached before arrangeAuthOptions detaches and re-adds the rows. A
        // listener stays with its view object, so re-added rows keep their click handling.
        setupButtons();
        setupOptionClicks();
        try {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            // A missing extras bundle or an unparsable RESPONSE throws here and skips everything
            // below, including the session timer start.
            responseJson = extras.getString("RESPONSE");
            JSONObject responseJo = new JSONObject(responseJson);
            // Without AUTH_DETAILS the container keeps the rows declared in the layout.
            if(responseJo.has("AUTH_DETAILS")){
                JSONArray options = responseJo.getJSONArray("AUTH_DETAILS");
                arrangeAuthOptions(options);
            }
            // Reached only when the reply parsed, so the timer is configured from valid JSON.
            CommonViewUtil.startSessionTimer(activityRef, responseJo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated options menu be shown.
        getMenuInflater().inflate(MenuIds.options_menu, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this screen in AppUtils as the paused activity.
        AppUtils.setPausedActivity(activityRef);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 50: {
                // An empty grantResults means the request was interrupted. Only a grant of the
                // first permission replays a tap on the mode 13 row, which runs its click handler
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    authMode13Layout.performClick();
                }
                return;
            }
            // Other request codes go to the default handling.
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity ChooseVerifyModeActivity");
        // A pending intent is fetched only when updateCurrentActivity returns true. A null intent
        // starts nothing.
        if (NotificationHelper.updateCurrentActivity(activityRef)) {
            Intent intent = NotificationHelper.getPendingIntent(activityRef);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity ChooseVerifyModeActivity");
    }

    public void setupButtons(){
        nextButton = (Button) findViewById(ViewIds.next_button);
        permissionButton = (Button) findViewById(ViewIds.cancel_button);
        // Gives the anonymous listeners a reference to the activity, because inside them this
        // refers to the listener.
        final ChooseVerifyModeActivity ref = this;

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int err = StringIds.select_mode_error;
                    // Without a tapped row, the select_mode_error string is shown and nothing is
                    // posted.
                    if (modeSelected) {
                        // The token and headers go into requestParams before the network check, so
                        // an offline press still writes them; the next press puts the token key
                        // again.
                        requestParams.put("adscsrf", AppUtils.getCsrfToken());
                        String endPnt = LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));
                        // One Date goes to both putOneAuthHeaders and the task's setTimestamp, so
                        // the headers and the task carry the same instant.
                        Date timestamp = new Date();
                        AppUtils.putOneAuthHeaders(timestamp, (Context)ref, requestParams, endPnt);
                        // The URL is the configured server base followed by the same endpoint
                        // computed above from responseJson and OPERATION.
                        String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));
                        if(!CommonViewUtil.isNetworkAvailable(activityRef)){
                            CommonViewUtil.showGenericAlert(activityRef);
                        }else {
                            // The timer is cancelled only when a request is actually sent.
                            // Offline, it keeps running.
                            CommonViewUtil.cancelSessionTimer();
                            // The task shows progress_message while it runs, and the reply reaches
                            // onResponse through listener.
                            ServerPostTask postTask = new ServerPostTask(requestParams, activityRef, getResources().getString(StringIds.progress_message), listener);
                            postTask.setTimestamp(timestamp);
                            postTask.execute(url);
                        }
                    } else {
                        CommonViewUtil.showAlert(ref, activityRef.getResources().getString(err));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }

            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling logs out and goes home only when a network is available. Offline, it
                // shows the generic alert and stays on this screen.
                if(CommonViewUtil.isNetworkAvailable(activityRef)){
                    AppUtils.logoutAndGoHome(activityRef, true);
                }else{
                    CommonViewUtil.showGenericAlert(activityRef);
                }
            }
        });
    }
    public void setupOptionClicks(){
        RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams marginedTextParams = new RelativeLayout.LayoutParams( 50 , ViewGroup.LayoutParams.WRAP_CONTENT);

        // Every row handler does the same three steps for its own code: mark its icon, store
        // String.valueOf of the matching FlowCodes constant as CHOSEN_AUTH_ID, and enable Next.
        authMode2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode2Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_2));
                modeSelected = true;
            }
    });
        authMode13Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode13Icon);
                // A granted request with code 50 reaches this handler again through performClick
                // in onRequestPermissionsResult.
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_13));
                modeSelected = true;
            }
        });
        authMode1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode1Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_1));
                modeSelected = true;
            }
        });
        authMode12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode12Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_12));
                modeSelected = true;
            }
        });
        authMode3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode3Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_3));
                modeSelected = true;
            }
        });
        authMode14Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode14Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_14));
                modeSelected = true;
            }
        });
        authMode16Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode16Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_16));
                modeSelected = true;
            }
        });
        authMode18Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode18Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_18));
                modeSelected = true;
            }
        });
        authMode19Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode19Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_19));
                modeSelected = true;
            }
        });
        authMode15Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode15Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_15));
                modeSelected = true;
            }
        });
        authMode4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode4Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_4));
                modeSelected = true;
            }
        });
        authMode5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode5Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_5));
                modeSelected = true;
            }
        });
        authMode6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode6Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_6));
                modeSelected = true;
            }
        });
        authMode7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode7Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_7));
                modeSelected = true;
            }
        });
        authMode8Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode8Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_8));
                modeSelected = true;
            }
        });
        authMode11Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon(authMode11Icon);
                requestParams.put("CHOSEN_AUTH_ID", String.valueOf(CODE_11));
                modeSelected = true;
            }
        });
    }
    /**
     * Rebuilds auth_modes_container from the AUTH_DETAILS entries in the order they arrive. For
     * example, entries with AUTH_ID 13 then 2 set list slots 0 and 1 to the mode 13 and mode 2
     * rows. options1 then holds 0 and 1, and the container gets the mode 13 row first, then the
     * mode 2 row.
     */
    public void arrangeAuthOptions(JSONArray options) {
        try {
            LinearLayout authOptions = (LinearLayout) findViewById(ViewIds.auth_modes_container);
            // indexed by AUTH_ID - 1; there is no layout for AUTH_ID 17
            RelativeLayout[] authLayouts = {
                    (RelativeLayout) findViewById(ViewIds.auth_mode_1_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_2_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_3_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_4_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_5_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_6_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_7_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_8_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_9_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_10_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_11_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_12_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_13_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_14_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_15_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_16_layout),
                    null,
                    (RelativeLayout) findViewById(ViewIds.auth_mode_18_layout),
                    (RelativeLayout) findViewById(ViewIds.auth_mode_19_layout)};

            // Only the first options.length() slots are overwritten and read back. An array longer
            // than the 19 slots makes set throw, which the catch below handles.
            ArrayList<RelativeLayout> authOptionsList = new ArrayList<RelativeLayout>(Arrays.asList(authLayouts));

            ArrayList<Integer> options1 = new ArrayList<Integer>();
            if (authOptions.getChildCount() > 0) {
                // Detaches every row, so modes the server did not list disappear. The array above
                // is built before this removal, because findViewById afterwards would no longer
                // find the detached rows.
                authOptions.removeAllViews();
            }

            for (int iter = 0; iter < options.length(); iter++) {
                JSONObject oneAuthBean = options.getJSONObject(iter);
                // getInt throws on a missing AUTH_ID, which abandons the rebuild after the
                // container has already been emptied.
                int authID = oneAuthBean.getInt("AUTH_ID");
                if (authID == CODE_18) {
                    // The mode 18 label's {0} placeholder takes AUTH_DISPLAY_NAME, or "" when that
                    // key is absent. Once replaced, a later rebuild on the same label finds no
                    // placeholder to fill.
                    String compsSol = authMode18Text.getText().toString().replace("{0}", oneAuthBean.optString("AUTH_DISPLAY_NAME"));
                    authMode18Text.setText(compsSol);
                }
                // authID - 1 maps AUTH_ID 1 to 19 onto the array. A value outside that range
                // throws, and the container stays empty because nothing has been re-added yet.
                authOptionsList.set(iter, authLayouts[authID - 1]);
                options1.add(iter);
            }
            // options1 holds the indices 0 to n-1 in the order they were added, so after sorting
            // the rows are still appended in AUTH_DETAILS order.
            Collections.sort(options1);
            for (int iter = 0; iter < options1.size(); iter++) {
                // Rows are appended, so the last AUTH_DETAILS entry ends up at the bottom of the
                // container.
                authOptions.addView(authOptionsList.get(options1.get(iter)));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }
}
