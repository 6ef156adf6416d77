/*
 * Shows one label and one answer field for each entry in QUE_SHOW_LIST from the RESPONSE extra,
 * then posts the answers and routes on the server's reply. onCreate fills questionList and the
 * index-aligned answerFields, then calls setupButtons, which wires the submit button and the Enter
 * key on the last field to submitAnswers. submitAnswers posts the answers through a ServerPostTask
 * whose reply arrives in onResponse. Alert outcomes come back through onActivityResult under
 * request code 9 or 18, and other replies start the next screen chosen by LoginFlowRouter.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityQAActivity extends Activity implements FlowCodes, ResponseCallback {

    Context context = this;
    /**
     * Final alias of this, so the anonymous listeners can pass the activity directly.
     */
    final Activity activity = this;
    /**
     * Holds one EditText per question, in the same order as questionList, so submitAnswers can
     * pair entry i with question i.
     */
    List answerFields;
    int textSizePx;
    Button connectionButton;
    Button submitButton;
    String responseJson;
    /**
     * Static, so every instance shares one value. onCreate sets it from the QUESTION_MODE extra,
     * and onResponse copies it into the next intent so a re-created screen keeps the same mode.
     */
    public static String questionMode;

    private ResponseCallback responseListener = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is created before super.onCreate, so it exists before anything in this class
        // reads it.
        answerFields = new ArrayList();
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutIds.activity_security_qa);
        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.root_layout), activity);
        try {
            Bundle bundle = getIntent().getExtras();
            responseJson = bundle.getString("RESPONSE");
            // The dimension in pixels is divided by the screen density to get the value passed to
            // setTextSize. For example, 48 px at density 3.0 gives 16.
            textSizePx = (int) (getResources().getDimension(DimenIds.text_size) / getResources().getDisplayMetrics().density);
            JSONObject response = new JSONObject(responseJson);

            questionMode = bundle.getString("QUESTION_MODE");

            // Both branches read the same QUE_SHOW_LIST. The only difference is the header text:
            // ADSecurityQA gets the input-question string, and any other authenticator gets the
            // answer-question string.
            if (response.optString("AUTHENTICATOR_NAME").equals("ADSecurityQA")) {
                String questionText = getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_common_input_security_question);
                String hintText = getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_forgot_password_reset_instructions);
                questionList = (JSONArray) response.get("QUE_SHOW_LIST");
                CommonViewUtil.updateButtonBar(activity, questionText, hintText, false);
            } else {
                String questionText = getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_common_input_answer_security_question);
                String hintText = getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_forgot_password_reset_instructions);
                questionList = (JSONArray) response.get("QUE_SHOW_LIST");
                CommonViewUtil.updateButtonBar(activity, questionText, hintText, false);
            }

            RelativeLayout relativeLayout = (RelativeLayout) findViewById(ViewIds.question_container);
            EditText answerText;

            response.optString("CONFIRM_ANS").equals("1");

            // IDs are pre-incremented, so the first label gets 1001, its answer 1002, the next
            // label 1003, and so on. Each view is placed BELOW the view with the ID just before
            // its own; the first label points at 1000, which this loop never creates.
            int currentViewId = 1000;

            for (int i = 0; i < questionList.length(); i++) {
                // ## Question Text
                JSONObject questionItems = questionList.getJSONObject(i);

                TextView questionViewText = new TextView(this);
                questionViewText.setTypeface(CommonViewUtil.getAppTypeface(activity));
                questionViewText.setId(++currentViewId);
                questionViewText.setTextSize(textSizePx);
                RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                questionParams.addRule(RelativeLayout.BELOW, currentViewId - 1);
                questionViewText.setLayoutParams(questionParams);
                questionViewText.setPadding(20, 20, 20, 20);
                // Question text is passed through decodeUrlEntities before it is shown.
                questionViewText.setText(AppUtils.decodeUrlEntities((String) questionItems.get("QUESTION_TEXT")));
                questionViewText.setBackgroundDrawable(getResources().getDrawable(DrawableRes.field_background));
                relativeLayout.addView(questionViewText, questionParams);

                // ## Answer Text

                answerText = new EditText(this);
                answerText.setTypeface(CommonViewUtil.getAppTypeface(activity));
                answerText.setTextSize(textSizePx);
                answerText.setSingleLine();
                answerText.setId(++currentViewId);
                answerText.setPadding(20, 20, 20, 20);
                CommonViewUtil.alignTextStart(answerText);
                AppUtils.setMaxLength(answerText, 100);

                int resID = getResources().getIdentifier("@drawable/adsspbotline", null, null);
                answerText.setBackgroundResource(resID);
                answerText.setTextColor(Color.parseColor("#b4babb"));

                RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                answerParams.addRule(RelativeLayout.BELOW, currentViewId - 1);
                answerText.setLayoutParams(answerParams);
                // When HIDE_ANSWER is "1", the answers are masked; any other value, including a
                // missing key, shows them as plain text.
                if (response.optString("HIDE_ANSWER").equals("1"))
                    answerText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else
                    answerText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                answerText.setBackgroundDrawable(getResources().getDrawable(DrawableRes.field_background));
                relativeLayout.addView(answerText, answerParams);
                // Only answer fields are stored, so answerFields ends up the same length as
                // questionList.
                answerFields.add(answerText);

            }
            // With an empty QUE_SHOW_LIST, setupButtons throws on answerFields.get(-1). The catch
            // then skips the session timer, and the buttons stay unwired.
            setupButtons();
            CommonViewUtil.startSessionTimer(activity, response);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Checks every answer in question order and stops at the first one that is empty after
     * trimming: it shows the warning, focuses that field and sends nothing. For example, with
     * three questions and the second left blank, no request is made. Answers that pass are sent
     * untrimmed.
     */
    private void submitAnswers() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            List questionsAndAnswers = new ArrayList();
            JSONArray answer = new JSONArray();

            for (int i = 0; i < questionList.length(); i++) {
                JSONObject questio = questionList.getJSONObject(i);
                // A QUESTION_ID that is not stored as an Integer makes this cast throw, and the
                // whole submit then ends in the catch with only a log entry.
                StringBuffer questionField = new StringBuffer((String) questio.get("QUESTION_TYPE"));
                questionField.append("-");
                questionField.append(
                        new Integer(((Integer) questio.get("QUESTION_ID")).intValue()).toString());
                questionsAndAnswers.add(questionField.toString());
                String answerStrings = ((EditText) answerFields.get(i)).getText().toString();
                if (answerStrings.trim().length() > 0) {
                    answer.put(answerStrings);
                } else {
                    CommonViewUtil.showAlert(context, activity.getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_empty_answer_warning));
                    ((EditText) answerFields.get(i)).requestFocus();
                    return;
                }
            }

            // The answers go out as one JSON array string in question order, for example
            // ["blue","Rex"].
            params.put("Ans", answer.toString());

            String apiEndPoint = LoginFlowRouter.getApiEndpoint(responseJson, AppUtils.getStringPref("OPERATION"));

            Date timestamp = new Date();
            // The same Date is used for the auth headers and for setTimestamp on the request, so
            // the two match.
            AppUtils.putOneAuthHeaders(timestamp, context, params, apiEndPoint);

            params.put("adscsrf", String.valueOf(AppUtils.getCsrfToken()));

            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + apiEndPoint;

            // When offline, nothing is posted and the session timer is left running.
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                CommonViewUtil.cancelSessionTimer();
                ServerPostTask request = new ServerPostTask(params, activity, getResources().getString(StringIds.Active_Directory_LDAPS_SSP_Mobile_submitting_answers_message), responseListener);
                request.setTimestamp(timestamp);
                request.execute(new String[]{url});
            } else {
                CommonViewUtil.showGenericAlert(activity);
                return;
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }

    }

    public void setupButtons() {
        // This depends on answerFields already being filled, because the Enter-key listener goes
        // on the last answer field.
        AppUtils.setupBackupCodeButton(responseJson, activity);
        // The following will allow us to submit via an enter as well.
        ((View) answerFields.get(answerFields.size() - 1)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event submits. Returning true consumes the Enter press, so the
                // matching key-up does not also trigger a submit.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitAnswers();
                    return true;
                }
                return false;
            }
        });

        submitButton = (Button) findViewById(ViewIds.submit_button);
        // The cancel_button view acts as logout. Offline, it only shows the generic alert.
        connectionButton = (Button) findViewById(ViewIds.cancel_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswers();
            }
        });

        connectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    AppUtils.logoutAndGoHome(activity, true);
                } else {
                    CommonViewUtil.showGenericAlert(activity);
                }
            }
        });
    }

    @Override
    public void onResponse(String response) {
        try {
            // This branch order matches SAMLAuthActivity.onResponse, except that the eSTATUS
            // intent carries QUESTION_MODE and uses request code 9.
            if (AppUtils.hasErrorJson(response)) {
                String erroMessage = new JSONObject(response).getString("ERROR");
                Intent errorIntent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity,
                        erroMessage, errorIntent,
                        18);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("eSTATUS") && jsonObject.getString("eSTATUS").length() > 0) {
                    String responseMessage = jsonObject.getString("eSTATUS");
                    try {
                        // eSTATUS is tried as a string resource name. When none matches,
                        // getString(0) throws and the raw text is kept.
                        int resID = getResources().getIdentifier(responseMessage, "string", getPackageName());
                        responseMessage = "" + getResources().getString(resID);

                    } catch (Exception e) {
                        responseMessage = "" + responseMessage;
                    }
                    Intent next = LoginFlowRouter.createActivityIntent(jsonObject, context, activity, SecurityQAActivity.class);
                    // Carries the shared questionMode forward, so a SecurityQAActivity started
                    // from this intent reads the same mode in onCreate.
                    next.putExtra("QUESTION_MODE", questionMode);
                    CommonViewUtil.showAlertForResult(activity, responseMessage, next,
                            9);
                } else if (jsonObject.has("STATUS") && jsonObject.getJSONArray("STATUS").length() > 0 && jsonObject.getJSONArray("STATUS").getJSONObject(0).length() > 0) {
                    // This path is taken only when the first STATUS entry is a non-empty object.
                    // The alert has no follow-up intent, and code 18 leads home.
                    String msg = AppUtils.getStatusMessages(jsonObject, activity);
                    CommonViewUtil.showAlertForResult(activity, msg,
                            null, 18);
                } else {
                    // Any other reply counts as success, and the next screen starts without an
                    // alert.
                    Intent next = LoginFlowRouter.createNextIntent(jsonObject, AppUtils.getStringPref("OPERATION"), context);
                    CommonViewUtil.startActivityAndFinish(activity, next);
                }
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        switch (requestCode) {
            case 9:
                try {
                    // The follow-up intent is read from EXTRA_INTENT of the result. A null result
                    // throws here, and the throw is only logged.
                    Intent actionIntent = (Intent) result.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (actionIntent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, actionIntent);

                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;

            case 18:
                try {

                    // Request code 18 sends the user home whatever resultCode came back.
                    AppUtils.goHome(activity);


                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.security_qa, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the toast; a second press within 2 s logs out.
        if (CommonViewUtil.showThrottledToast(activity, StringIds.Active_Directory_LDAPS_SSP_Mobile_logout_confirm_message)) {
            AppUtils.logoutAndGoHome(activity, true);
            // The default onBackPressed finishes this activity once the logout call has been made.
            super.onBackPressed();
        }
    }

    /**
     * Filled from QUE_SHOW_LIST in onCreate and read again by submitAnswers, so both see the same
     * question order.
     */
    JSONArray questionList;

    @Override
    public void onPause() {
        super.onPause();
        // The paused activity is recorded in AppUtils on every pause.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity SecurityQAActivity");
        // A pending notification intent is started over this screen only when NotificationHelper
        // reports an update and returns a non-null intent.
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent action = NotificationHelper.getPendingIntent(activity);
            if (action != null) {
                startActivity(action);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity SecurityQAActivity");
    }


}
