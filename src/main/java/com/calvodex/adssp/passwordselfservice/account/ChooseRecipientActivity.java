/*
 * Lets the user pick whether a verification code goes to an email address or a mobile number, then
 * posts that choice to the server. onCreate parses the "RESPONSE" extra and fills one spinner from
 * OTHER_EMAIL and one from OTHER_MOBILE, hiding a row whose group is empty. Tapping a row shows
 * that row's spinner, hides the other, and records SendVia and recipientChosen in shared fields.
 * The done button checks those fields, builds requestParams and starts a ServerPostTask whose
 * reply arrives in onResponse. On failure, an Intent for this same screen carrying the reply goes
 * to showAlertForResult with request code 5, which onActivityResult handles.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import app.forward.IntentRouter;
import app.net.ActivityListener;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements ResponseCallback so ServerPostTask can deliver the reply to onResponse, and
 * ActivityListener for the yes/no callbacks at the end of the class.
 */
public class ChooseRecipientActivity extends Activity implements ResponseCallback, ActivityListener {

    Button doneButton, backButton;
    /**
     * Server objects keyed by the strings "0", "1", ... rather than JSON arrays; each entry
     * carries CLIENT_VALUE (shown text) and SERVER_VALUE.
     */
    private  JSONObject otherEmails,otherMobiles;
    private Spinner mobileSpinner,mailSpinner;
    private RelativeLayout mobileLayout,mailLayout;
    private ImageView mailRadio,mobileRadio;
    private TextView chooseModeText,mobileCodeText,mailCodeText;
    RelativeLayout pendingLayout = null, spareLayout = null;

    Activity activityRef = ChooseRecipientActivity.this;
    Context contextRef = ChooseRecipientActivity.this;
    private ResponseCallback responseListener = this;
    /**
     * The two "has" flags are set in onCreate only when their group is non-empty; recipientChosen
     * turns true on the first row tap and is never reset, so later taps only switch modes.
     */
    private boolean hasMailAddresses = false, hasMobileNumbers = false,recipientChosen = false;
    /**
     * Shared by the row taps, which write SendVia, and the done button, which adds the positions
     * and token; values persist between presses, so the last tapped mode wins.
     */
    private HashMap<String, String> requestParams = new HashMap();
    /**
     * CLIENT_VALUE of the entry whose SERVER_VALUE is "-1"; if several entries have it, the last
     * one read is kept.
     */
    String defaultMobile = null,defaultMail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activityRef);
        setContentView(R.layout.activity_choose_recipient);

        String title = getResources()
                .getString(
                        R.string.adssp_mobile_rp_ua_identity_verification_page_title_identity_verification);
        String doneBtnTitle = getResources().getString(
                R.string.adssp_mobile_common_button_next);
        CommonViewUtil.updateButtonBar(activityRef, title, doneBtnTitle, false);

        mobileSpinner = (Spinner) findViewById(R.id.spinner_id_act_login_domain_list);
        mailSpinner = (Spinner) findViewById(R.id.spinner_id_act_choose_recipient_mail);
        mobileLayout = (RelativeLayout) findViewById(R.id.layout_id_act_choose_recipient_mobile);
        mailLayout = (RelativeLayout) findViewById(R.id.layout_id_act_choose_recipient_mail);
        mailRadio = (ImageView) findViewById(R.id.rb_id_act_choose_recipient_verification_code_to_mail);
        mobileRadio = (ImageView) findViewById(R.id.rb_id_act_choose_recipient_verification_code_to_mobile);
        chooseModeText = (TextView) findViewById(R.id.txt_id_act_choose_recipient_choose_mode);
        mailCodeText = (TextView) findViewById(R.id.txt_id_act_choose_recipient_verification_code_to_mail);
        mobileCodeText = (TextView) findViewById(R.id.txt_id_act_choose_recipient_verification_code_to_mobile);
        chooseModeText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        mailCodeText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));
        mobileCodeText.setTypeface(CommonViewUtil.getAppTypeface(activityRef));

        // Both helpers call findViewById or touch the layouts found above, so they must run after
        // setContentView and after those fields are set.
        initViews();
        setupClickListeners();
        // A missing extra, a missing key or a value of the wrong type jumps to the catch, which
        // only logs, leaving the rows in whatever state was reached.
        try {
            String response = getIntent().getExtras().getString(
                    "RESPONSE");
            JSONObject jsonObject = new JSONObject(response);

            CommonViewUtil.startSessionTimer(activityRef, jsonObject);

            // tempList only removes duplicates while keeping first-seen order; for CLIENT_VALUEs
            // "a", "b", "a" the spinner lists "a", "b".
            List mainAddressList = new ArrayList();
            List tempList = new ArrayList();
            List mobileList = new ArrayList();
            // get throws if the key is absent, and the cast fails if the value is not an object;
            // both end in the catch below.
            otherMobiles = (JSONObject) jsonObject.get("OTHER_MOBILE");
            otherEmails = (JSONObject) jsonObject.get("OTHER_EMAIL");
            if (otherEmails.length() > 0) {
                hasMailAddresses = true;
                for (int i = 0; i < otherEmails.length(); i++) {
                    // Keys must run without gaps from "0" to length-1; a gap makes get throw and
                    // stops the whole parse.
                    JSONObject emailObj = (JSONObject) otherEmails.get(Integer.toString(i));
                    String email = (String) emailObj.get("CLIENT_VALUE");
                    String serverValue = emailObj.getString("SERVER_VALUE");
                    // The "-1" entry is still added to the list, so it can be selected; the done
                    // button is what rejects it.
                    if(serverValue.equals("-1")){
                        defaultMail = email;
                    }
                    if (!tempList.contains(email)) {
                        mainAddressList.add(email);
                        tempList.add(email);
                    }
                }
            }
            // Cleared so emails already seen do not suppress a mobile entry with the same text.
            tempList.clear();
            if (otherMobiles.length() > 0) {
                hasMobileNumbers = true;
                for (int i = 0; i < otherMobiles.length(); i++) {
                    JSONObject mobileObj = (JSONObject) otherMobiles.get(Integer.toString(i));
                    String mobile = (String) mobileObj.get("CLIENT_VALUE");
                    String serverValue = mobileObj.getString("SERVER_VALUE");
                    if(serverValue.equals("-1")){
                        defaultMobile = mobile;
                    }
                    if (!tempList.contains(mobile)) {
                        mobileList.add(mobile);
                        tempList.add(mobile);
                    }
                }
            }
            if (!hasMailAddresses) {
                mailLayout.setVisibility(View.GONE);
            } else {
                ArrayAdapter list = new ArrayAdapter(ChooseRecipientActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, mainAddressList);
                list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mailSpinner.setAdapter(list);
                // Each spinner starts hidden and becomes visible only when its row is tapped, so
                // at first neither is shown.
                mailSpinner.setVisibility(View.GONE);
            }
            if (!hasMobileNumbers) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                ArrayAdapter list = new ArrayAdapter(ChooseRecipientActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, mobileList);
                list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mobileSpinner.setAdapter(list);
                mobileSpinner.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
        }


    }

    public void initViews() {
        doneButton = (Button) findViewById(R.id.btn_id_act_header_done);
        backButton = (Button) findViewById(R.id.btn_id_act_header_back);
        TextView username = (TextView) findViewById(R.id.txt_id_act_verify_user_username);
        ChooseRecipientActivity thisRef = ChooseRecipientActivity.this;

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An entry whose SERVER_VALUE is "-1" is a placeholder and cannot be submitted
                    boolean alreadySelected = false;
                    int alertMsg = R.string.adssp_mobile_rp_ua_identity_verification_alert_select_any_one_option;
                    // Only the visible spinner is checked, so only the chosen mode is validated;
                    // because a tap hides the other spinner, at most one of these blocks sets
                    // alertMsg.
                    if (hasMailAddresses && mailSpinner.getVisibility() == View.VISIBLE) {
                        String selectedEmail = (String) mailSpinner.getSelectedItem();
                        if (defaultMail != null && defaultMail.equals(selectedEmail)) {
                            alertMsg = R.string.adssp_choose_recipient_select_email_value;
                            alreadySelected = true;
                        }
                    }
                    if (hasMobileNumbers && mobileSpinner.getVisibility() == View.VISIBLE) {
                        String selectedMobile = (String) mobileSpinner.getSelectedItem();
                        if (defaultMobile != null && defaultMobile.equals(selectedMobile)) {
                            alertMsg = R.string.adssp_choose_recipient_select_mob_value;
                            alreadySelected = true;
                        }
                    }
                    // No tap yet gives the generic "select any one option" alert; tapping the mail
                    // row and leaving its spinner on the "-1" entry gives the mail-specific alert.
                    if (!recipientChosen || alreadySelected) {
                        CommonViewUtil.showAlert(thisRef, activityRef.getResources()
                                .getString(alertMsg));
                        return;
                    }
                    // Both positions are sent whichever mode is chosen; the chosen mode travels
                    // separately as SendVia, put in requestParams by the row tap.
                    requestParams.put("otherMail", new Integer(mailSpinner.getSelectedItemPosition())
                            .toString());
                    requestParams.put("otherMobile", new Integer(mobileSpinner.getSelectedItemPosition())
                            .toString());
                    requestParams.put("ONE_AUTH_UNIQUE_TOKEN", AppUtils.getEncryptedString(
                            "ONE_AUTH_UNIQUE_TOKEN"));
                    String serverUrl = AppUtils.getServerUrl(ServerSettings
                            .getServerSettingsJson())
                            + "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
                    // When offline, nothing is sent and requestParams keeps its values, so a later
                    // press rebuilds the same request.
                    if (CommonViewUtil.isNetworkAvailable(activityRef)) {
                        ServerPostTask requestTask = new ServerPostTask(requestParams,
                                activityRef, getResources()
                                .getString(
                                        R.string.adssp_mobile_rp_ua_identity_verification_loading_verifying_identity),
                                responseListener);
                        // The reply comes back through onResponse, because responseListener is
                        // this activity.
                        requestTask.execute(serverUrl);
                    } else {
                        CommonViewUtil.showGenericAlert(activityRef);
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
                }
            }
        });
        // Leaving through the header button logs out and returns home, but only when a network is
        // available.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonViewUtil.isNetworkAvailable(activityRef)) {
                    AppUtils.logoutAndGoHome(activityRef, true);
                } else {
                    CommonViewUtil.showGenericAlert(activityRef);
                }
            }
        });
    }

    @Override
    public void onResponse(String response) {
        try{
            // Dismissed first, so the dialog closes on error, failure and success paths alike.
            CommonViewUtil.dismissProgressDialog();

            // An error reply shows its ERROR text and keeps the user on this screen with the
            // current selection.
            if (AppUtils.hasErrorJson(response)) {
                String errorMessage = (new JSONObject(response)).getString("ERROR");
                CommonViewUtil.showAlert(activityRef, errorMessage);
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            // Read before the success check, so a reply without FORWARD throws into the catch on
            // either branch.
            String forward = (String) jsonObject.get("FORWARD");
            if (AppUtils.isSuccessJson(jsonObject)) {
                Intent intent = IntentRouter.intentForForward(jsonObject, activityRef);
                // When the next screen is VerifyCode, the channel from the last row tap ("MAIL" or
                // "SMS") is passed along with it.
                if (forward.equals("VerifyCode")) {
                    String sendVia = requestParams.get("SendVia");
                    if (!AppUtils.isNullOrEmpty(sendVia)) {
                        intent.putExtra("SendVia", sendVia);
                    }
                }
                CommonViewUtil.startActivityAndFinish(activityRef, intent);
            } else {
                String errorMessage = AppUtils.getStatusMessages(jsonObject, activityRef);
                // The failure reply is packed as RESPONSE, the same extra onCreate parses, so a
                // new instance of this screen rebuilds its lists from it.
                Intent intent = new Intent(activityRef, ChooseRecipientActivity.class);
                intent.putExtra("RESPONSE", jsonObject
                        .toString());
                CommonViewUtil.showAlertForResult(activityRef, errorMessage,
                        intent, 5);
            }
        }catch(Exception e){
            Log.d("ADSSPApplication"," Exception occured:  "+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 matches the showAlertForResult call in onResponse; a null data Intent throws here
        // and is only logged.
        if (requestCode == 5) {
            try {
                Intent biometricFingerPrintIntent = (Intent) data
                        .getParcelableExtra("android.intent.extra.INTENT");
                if (biometricFingerPrintIntent != null) {
                    CommonViewUtil.startActivityAndFinish(activityRef,
                            biometricFingerPrintIntent);
                }
            }catch (Exception e) {
                Log.d("ADSSPApplication", " Exception occured:  " + e.getMessage());
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The first press only shows the toast; a second press within 2 s leaves.
        if (CommonViewUtil.showThrottledToast(contextRef, R.string.adssp_mobile_common_back_traversal_alert)) {
            // Logout runs before super.onBackPressed finishes this activity.
            AppUtils.logoutAndGoHome(activityRef, true);
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records this activity with AppUtils each time it leaves the foreground.
        AppUtils.setPausedActivity(activityRef);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication",
                "Application started Activity ChooseRecipientActivity");
        // When NotificationHelper reports a pending notification for the current activity, its
        // Intent, if any, is started on top of this screen.
        if(NotificationHelper.updateCurrentActivity(activityRef)){
            Intent intent = NotificationHelper.getPendingIntent(activityRef);
            if(intent!=null){
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication",
                "Application stoped Activity ChooseRecipientActivity");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_recipient, menu);
        return true;
    }

    public void setupClickListeners() {
        // Mirrors selectMobileMode with the roles swapped: the chosen row loses its bottom
        // padding, the other gains it, and SendVia becomes "MAIL".
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetPadding(mailLayout);
                applyBottomPadding(mobileLayout);
                mailSpinner.setVisibility(View.VISIBLE);
                mobileSpinner.setVisibility(View.GONE);
                mailRadio.setImageResource(R.drawable.adsspenableradio);
                mobileRadio.setImageResource(R.drawable.adsspdisableradio);
                requestParams.put("SendVia", "MAIL");
                recipientChosen = true;

            }
        });
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMobileMode();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant for request 50, performClick replays the mobile row tap, so selectMobileMode
        // runs just as if the user had tapped it.
        switch(requestCode) {
            case 50:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileLayout.performClick();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Also reached through performClick after a permission grant; sets SendVia to "SMS" and marks
     * a recipient as chosen so the done button accepts it.
     */
    public void selectMobileMode() {
        resetPadding(mobileLayout);
        applyBottomPadding(mailLayout);
        mobileSpinner.setVisibility(View.VISIBLE);
        mailSpinner.setVisibility(View.GONE);
        mailRadio.setImageResource(R.drawable.adsspdisableradio);
        mobileRadio.setImageResource(R.drawable.adsspenableradio);
        requestParams.put("SendVia", "SMS");
        recipientChosen = true;
    }

    /**
     * Gives the row that was not chosen a bottom padding taken from a dimension resource;
     * resetPadding zeroes all sides of the chosen one.
     */
    public void applyBottomPadding(RelativeLayout layout) {
        layout.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.choose_verify_mode_layout_id_act_choose_verify_mode_padding_bottom));
    }

    public void resetPadding(RelativeLayout layout) {
        layout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onNoClicked(final Activity activity) {
        activity.finish();
    }

    @Override
    public void onYesClicked(final Activity activity) {
        activity.finish();
        // Opens this app's page in the system settings after closing the dialog; the package Uri
        // is built from this app's own package name.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 50);
    }

}
