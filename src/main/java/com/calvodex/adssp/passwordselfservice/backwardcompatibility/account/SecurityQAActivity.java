/*
 * Shows the security or AD questions sent by the server, collects one answer per question and
 * posts them back. onCreate uses the QUESTION_MODE extra to pick QUE_SHOW_LIST or
 * AD_QUE_SHOW_LIST. It builds a label and an EditText for each question and keeps the EditTexts in
 * answerFields in question order, then bindListeners wires submit, cancel and Enter on the last
 * field. submitAnswers pairs questions and answers by index and posts them. onResponse routes the
 * reply, and onActivityResult handles request codes 18 and 9 from its alerts.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityQAActivity extends Activity implements DialogCallback, ResponseCallback
{
    /**
     * Static, so one value is shared by every instance and outlives this one. It is set in
     * onCreate and copied into the routed intent in onResponse.
     */
    public static String questionMode = null;
    RelativeLayout headerLayout = null;
    RelativeLayout footerLayout = null;
    Context context = this;
    final Activity activity = this;
    JSONArray questionList;
    /**
     * The dimension in pixels divided by display density, which setTextSize then reads as sp. For
     * example, 48px at density 3 gives 16.
     */
    int textSizePx;

    /**
     * Holds the EditTexts in the same order as questionList; submitAnswers relies on index i
     * referring to the same question in both.
     */
    List answerFields;
    Button submitButton;
    Button cancelButton;

    private ResponseCallback callback = this;

    private void submitAnswers()
    {
        try
        {
            HashMap sendInfo = new HashMap();

            List que = (List) new ArrayList();
            List ansList = (List) new ArrayList();

            // Each question becomes TYPE-ID; for example, QUESTION_TYPE "A" with QUESTION_ID 3
            // gives "A-3". It sits in Que at the same index as its answer in Ans. A QUESTION_ID
            // that isn't an Integer throws, and the catch ends the submit.
            for (int queCounter = 0; queCounter < questionList.length(); queCounter++)
            {
                JSONObject question = questionList.getJSONObject(queCounter);
                que.add((String) question.get("QUESTION_TYPE") + "-" + (new Integer((int) question.get("QUESTION_ID")).toString()));
                String answer = ((EditText) answerFields.get(queCounter)).getText().toString();
                // A blank or whitespace-only answer stops the whole submit, shows an alert and
                // focuses that field, so nothing is sent until every answer has text. Non-blank
                // answers are sent untrimmed.
                if (answer.trim().length() <= 0)
                {
                    CommonViewUtil.showAlert(context, activity.getResources().getString(StringIds.emptyAnswerError));
                    ((EditText) answerFields.get(queCounter)).requestFocus();
                    return;
                }
                ansList.add(answer);
            }

            sendInfo.put("Que", que);
            sendInfo.put("Ans", ansList);

            String operation = "passwordSelfService";
            String productName = "ADSSP";
            Date requestStartTime = new Date();
            // The header helper gets the same path and timestamp as the request built below.
            AppUtils.putOneAuthHeaderList(requestStartTime, context, sendInfo, "PasswordSelfServiceAPI?operation=" + operation + "&PRODUCT_NAME=" + productName);
            String uri = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + "PasswordSelfServiceAPI?operation=" + operation + "&PRODUCT_NAME=" + productName;
            if (CommonViewUtil.isNetworkAvailable(activity))
            {
                // Any progress dialog already showing is dismissed before the new post task
                // starts.
                CommonViewUtil.dismissProgressDialog();
                ServerPostTask serverPostTask = new ServerPostTask(sendInfo,true, this.activity, getResources().getString(StringIds.securityQaSubmitMessage), callback);
                serverPostTask.setTimestamp(requestStartTime);
                serverPostTask.execute(uri);
            }
            else
            {
                CommonViewUtil.showGenericAlert(activity);

            }
        }
        catch (Exception exp)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + exp.getMessage());
        }
    }

    public void bindListeners()
    {
        ((View) answerFields.get(answerFields.size() - 1)).setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter on the last answer submits and is consumed; every
                // other key event passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    SecurityQAActivity.this.submitAnswers();
                    return true;
                }
                return false;
            }
        });

        submitButton = findViewById(ViewIds.submitButton);
        cancelButton = findViewById(ViewIds.cancelButton);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SecurityQAActivity.this.submitAnswers();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (CommonViewUtil.isNetworkAvailable(activity))
                    AppUtils.logoutAndGoHome(activity, true);
                else
                    CommonViewUtil.showGenericAlert(activity);
            }
        });
    }

    @Override // Web Response handler
    public void onResponse(String response)
    {
        try
        {
            // Error replies clear homeRequestEnabled and show ERROR with request code 18, after
            // which onActivityResult goes home.
            if (AppUtils.hasErrorJson(response) == true)
            {
                JSONObject jsonObject = new JSONObject(response);
                String errorMsg = jsonObject.getString("ERROR");
                Intent i = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMsg, i, 18);
            }
            else
            {
                JSONObject jsonObject = new JSONObject(response);
                String forward = (String) jsonObject.get("FORWARD");
                // Status messages are shown first with request code 9. The routed intent also
                // carries the current QUESTION_MODE, so a screen built from it knows which
                // question set was used.
                if (jsonObject.has("STATUS") == true && jsonObject.getJSONArray("STATUS").length() > 0 && jsonObject.getJSONArray("STATUS").getJSONObject(0).length() > 0)
                {
                    String statusMsg = AppUtils.getStatusMessages(jsonObject, activity);
                    Intent i = IntentRouter.intentForResponse(jsonObject, context, activity, SecurityQAActivity.class);
                    i.putExtra("QUESTION_MODE",questionMode);
                    CommonViewUtil.showAlertForResult(activity, statusMsg, i, 9);
                }
                else
                {
                    Intent i = IntentRouter.intentForForward(jsonObject, context);
                    CommonViewUtil.startActivityAndFinish(activity, i);
                }
            }
        }
        catch (Exception exception)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + exception.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Codes 18 and 9 match the showAlertForResult calls in onResponse; any other code is
        // ignored.
        switch (requestCode)
        {
            case 18:
            {
                try
                {
                    AppUtils.goHome(activity);
                }
                catch (Exception exp)
                {
                    Log.d("ADSSPApplication", " Exception occurred: " + " " + exp.getMessage());
                }
                break;
            }

            case 9:
            {
                try
                {
                    // The next screen comes from EXTRA_INTENT in the alert's result. A null result
                    // intent throws, and the exception is only logged.
                    Intent forwardIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (forwardIntent != null)
                    {
                        CommonViewUtil.startActivityAndFinish(activity, forwardIntent);
                    }
                }
                catch (Exception exp)
                {
                    Log.d("ADSSPApplication", " Exception occurred: " + " " + exp.getMessage());
                }
                break;
            }


        }
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves only when showThrottledToast returns true; otherwise the press is consumed.
        if (CommonViewUtil.showThrottledToast(activity, StringIds.cancelConfirmMessage) == true)
        {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Created first, so the list exists even if parsing later in onCreate throws.
        answerFields = new ArrayList();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        int viewId = LayoutIds.securityQa;
        setContentView(viewId);

        CommonViewUtil.attachHideKeyboardListener(findViewById(ViewIds.mainLayout), activity);


        try
        {
            Bundle bundle = getIntent().getExtras();
            String response = bundle.getString("RESPONSE");

            textSizePx = (int) (getResources().getDimension(DimenIds.questionTextSize) / this.getResources().getDisplayMetrics().density);

            JSONObject responseObj = new JSONObject(response);
            questionMode = bundle.getString("QUESTION_MODE");
            String titleText;
            String subText;
            // equals throws when the QUESTION_MODE extra is absent, which ends setup. Any non-null
            // value other than SecurityQA selects the AD question list.
            if (questionMode.equals("SecurityQA"))
            {
                titleText = getResources().getString(StringIds.securityQuestionsTitle);
                subText = getResources().getString(StringIds.answerQuestionsHint);
                questionList = (JSONArray) responseObj.get("QUE_SHOW_LIST");
            }
            else
            {
                titleText = getResources().getString(StringIds.adQuestionsTitle);
                subText = getResources().getString(StringIds.answerQuestionsHint);
                questionList = (JSONArray) responseObj.get("AD_QUE_SHOW_LIST");
            }
            CommonViewUtil.updateButtonBar(activity, titleText, subText, false);

            ViewGroup viewGroup = (RelativeLayout) findViewById(ViewIds.questionsContainer);
            String cnfrmANS = (String) responseObj.get("CONFIRM_ANS");

            // IDs start at 1000, and each question takes two: its label, then its answer. For
            // question 0 the label gets 1001, placed below 1000, which no view has, so the label
            // sits at the top; the answer gets 1002, below 1001. Question 1's label is 1003, below
            // 1002, and so on.
            int currentId = 1000;

            for (int i = 0; i < questionList.length(); i++)
            {
                JSONObject question = questionList.getJSONObject(i);
                TextView labelView = new TextView(this);
                labelView.setTypeface(CommonViewUtil.getAppTypeface(activity));
                labelView.setId(currentId + 1);
                labelView.setTextSize(textSizePx);

                RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                textLP.addRule(RelativeLayout.BELOW, currentId);
                labelView.setLayoutParams(textLP);
                labelView.setPadding(20, 20, 20, 20);
                labelView.setText(AppUtils.decodeUrlEntities((String) question.get("QUESTION_TEXT")));
                labelView.setBackgroundDrawable(getResources().getDrawable(DrawableRes.fieldBackground));
                viewGroup.addView(labelView, textLP);

                currentId++;

                EditText answer = new EditText(this);
                answer.setTypeface(CommonViewUtil.getAppTypeface(activity));
                answer.setTextSize(textSizePx);
                answer.setSingleLine();
                answer.setId(currentId + 1);
                answer.setPadding(20, 20, 20, 20);
                CommonViewUtil.alignTextStart(answer);
                AppUtils.setMaxLength(answer, 100);
                answer.setBackgroundResource(getResources().getIdentifier("@drawable/adsspbotline", null, null));
                answer.setTextColor(Color.parseColor("#b4babb"));

                RelativeLayout.LayoutParams editLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                editLP.addRule(RelativeLayout.BELOW, currentId);
                answer.setLayoutParams(editLP);
                // CONFIRM_ANS equal to "1" masks answers as password text; any other value shows
                // them as visible-password text. The key is read again for each question.
                if (((String) responseObj.get("CONFIRM_ANS")).equals("1"))
                {
                    answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else
                {
                    answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                answer.setBackgroundDrawable(getResources().getDrawable(DrawableRes.fieldBackground));
                viewGroup.addView(answer, editLP);
                currentId++;

                answerFields.add(answer);
            }
            // Listeners are bound only after every field exists, because bindListeners uses the
            // last one.
            bindListeners();
            CommonViewUtil.startSessionTimer(activity, responseObj);
        }
        catch (Exception exp)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + exp.getMessage());
        }
    }

    /**
     * Returning true makes the inflated menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.securityQa, menu);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Registers this activity with AppUtils as the paused one.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity SecurityQAActivity");
        // When NotificationHelper reports this activity as updated and holds a pending intent,
        // that intent is started on top of this screen.
        if(NotificationHelper.updateCurrentActivity(activity) == true)
        {
            Intent nfIntent =  NotificationHelper.getPendingIntent(activity);
            if (nfIntent != null)
            {
                activity.startActivity(nfIntent);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity SecurityQAActivity");
    }

}
