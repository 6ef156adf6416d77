/*
 * Static helpers shared by the password self-service screens: alert and two-button dialogs,
 * password-policy text building and row layout, a session countdown, screen transitions, logo
 * decoding and a network check. parsePasswordPolicy must run before buildPolicyRows. It fills the
 * static policyItems and hiddenItemIds, plus the messages, cachedPolicy and mobileViewConfig
 * fields of PasswordStrengthChecker, and buildPolicyRows reads those to create one view row per
 * policy position. startSessionTimer keeps its CountDownTimer in a static field so that
 * cancelSessionTimer can stop it later. Most dialog and alert helpers either launch the AlertBox
 * activity with intent extras or build a Dialog that reports the user's choice to an
 * ActivityListener.
 */
package app.passwordpolicy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.adssp.passwordselfservice.AnimResIds;
import com.calvodex.adssp.passwordselfservice.ColorResIds;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.IntegerResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;

import app.loginflow.FlowCodes;
import app.loginflow.LoginFlowRouter;
import app.net.ActivityListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static, and the class is abstract, so it is used through its type name
 * rather than through instances.
 */
public abstract class CommonViewUtil implements FlowCodes {

    /**
     * Set by startSessionTimer and stopped by cancelSessionTimer; it stays null until a timer has
     * been started with a usable expiry time.
     */
    static CountDownTimer sessionTimer;
    /**
     * Keys are row positions as strings ("0", "1", ...), and each value is [ruleName, message].
     * buildPolicyRows walks keys 0 to the highest position in order and skips positions that have
     * no entry.
     */
    static JSONObject policyItems;
    /**
     * Row positions (as strings) whose rows buildPolicyRows adds as GONE. parsePasswordPolicy
     * replaces it with an empty list on every call and adds to it only for the INCREMENTAL_PWD
     * rule on the reset-password screen.
     */
    static List hiddenItemIds;
    /**
     * True for two seconds after showThrottledToast shows a toast; a Handler callback clears it.
     */
    static boolean toastCooldown;
    /** The progress dialog of the last ServerPostTask / ServerGetTask (see dismissProgressDialog). */
    public static ProgressDialog progressDialog;

    /**
     * Dismisses the progress dialog of the last server task if it is still showing.
     */
    public static void dismissProgressDialog() {
        // Any exception from the dialog is swallowed so that the reference below is still cleared.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        // Cleared unconditionally, so a second call does nothing even if the dismiss above failed.
        progressDialog = null;
    }

    /**
     * Opens the AlertBox activity with the message, the caller's class name and TITLE_FLAG false;
     * AlertBox reads these extras.
     */
    public static void showAlert(Context context, String msg) {
        Intent alert = new Intent(context, AlertBox.class);
        alert.putExtra("CALLER", context.getClass().getName());
        alert.putExtra("MSG", msg);
        alert.putExtra("TITLE_FLAG", false);

        context.startActivity(alert);
    }

    /**
     * Same as showAlert but adds the ALIGN_LEFT extra, which lets AlertBox choose the text
     * alignment.
     */
    public static void showAlertAligned(Context context, String msg, Boolean alignLeft) {
        Intent alert = new Intent(context, AlertBox.class);
        alert.putExtra("CALLER", context.getClass().getName());
        alert.putExtra("MSG", msg);
        alert.putExtra("ALIGN_LEFT", alignLeft);
        alert.putExtra("TITLE_FLAG", false);

        context.startActivity(alert);
    }

    /**
     * No triggers onNoClicked and Yes triggers onYesClicked. Any exception is logged and
     * no dialog appears.
     */
    public static void showMultiAlertDialog(final Activity caller, JSONObject detailedAlertDetails, final ActivityListener listener) {
        try {
            // requestWindowFeature must come before setContentView on Android, or the window
            // feature request throws.
            final Dialog dialog = new Dialog(caller);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.multialertbox);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // optString returns "" for a missing key, so each isNullOrEmpty check below leaves the
            // layout's default text in place.
            String alertMessage = detailedAlertDetails.optString("MULTI_ALERT_MESSAGE");

            Button confirmYesBtn = (Button) dialog.findViewById(ViewIds.yesButton);
            Button confirmNoBtn = (Button) dialog.findViewById(ViewIds.noButton);

            if (!AppUtils.isNullOrEmpty(alertMessage)) {
                ((TextView) dialog.findViewById(ViewIds.alertMessageText)).setText(alertMessage);
            }

            String noBtnText = detailedAlertDetails.optString("NO_BTN_TXT");
            if (!AppUtils.isNullOrEmpty(noBtnText)) {
                confirmNoBtn.setText(noBtnText);
            }

            String yesBtnText = detailedAlertDetails.optString("YES_BTN_TXT");
            if (!AppUtils.isNullOrEmpty(yesBtnText)) {
                confirmYesBtn.setText(yesBtnText);
            }

            // optInt returns 0 when the key is absent, and 0 means no image is wanted.
            int imgId = detailedAlertDetails.optInt("YES_BTN_IMAGE_ID");
            if (imgId != 0) {
                // Replace the first two characters of the yes text with the image
                SpannableStringBuilder builder = new SpannableStringBuilder(yesBtnText);
                ImageSpan span = new ImageSpan(caller, imgId, ImageSpan.ALIGN_BASELINE);
                // The span covers characters 0 to 2 of YES_BTN_TXT, so that text needs at least
                // two characters; shorter or missing text makes setSpan throw, the catch below
                // logs it, and no dialog is shown.
                builder.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                confirmYesBtn.setText(builder, TextView.BufferType.SPANNABLE);
            }

            confirmNoBtn.setTypeface(getAppTypeface(caller));
            confirmNoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button closes the dialog first and then notifies the listener, so
                    // exactly one of the two callbacks runs per dialog.
                    dialog.cancel();
                    listener.onNoClicked(caller);
                }
            });

            confirmYesBtn.setTypeface(getAppTypeface(caller));
            confirmYesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    listener.onYesClicked(caller);
                }
            });

            // Not cancelable, so the back key and outside touches cannot close it without a
            // listener callback.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Hides the placeholder and appends one RelativeLayout row per entry of policyItems, in
     * position order. Each row holds a cross icon and the rule text. Row ids are 1000 + position,
     * the same value parsePasswordPolicy stores in mobileViewConfig, and icon ids are 2000 +
     * position. If policyItems is still null, the NullPointerException is caught and logged, and
     * no rows are added.
     */
    public static void buildPolicyRows(Activity caller, JSONObject detailedAlertDetails) {
        try {
            ((RelativeLayout) caller.findViewById(ViewIds.policyPlaceholderLayout)).setVisibility(View.GONE);

            RelativeLayout policyy = (RelativeLayout) caller.findViewById(ViewIds.policyContainer);
            // These are raw pixel values, because setMargins takes pixels.
            int topMargin = 45;
            int sideMargin = 5;
            int leftPadding = 20;
            int rightPadding = 10;
            int prevRowId = -1;
            int lastPos = -1;
            // The first pass finds the highest numeric key. For keys {"0","3","1"}, lastPos
            // becomes 3, and the loop visits 0 to 3 and skips 2. A non-numeric key makes parseInt
            // throw, which aborts the whole build.
            Iterator<String> keys = policyItems.keys();
            while (keys.hasNext()) {
                lastPos = Math.max(lastPos, Integer.parseInt(keys.next()));
            }
            for (int i = 0; i <= lastPos; i++) {
                String key = String.valueOf(i);
                if (!policyItems.has(key)) {
                    continue;
                }
                RelativeLayout policyCont = new RelativeLayout(caller);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                int rowId = 1000 + i;

                policyCont.setId(rowId);

                // The first row gets the larger top margin and no anchor. Every later row is
                // placed BELOW the previous row's id, which includes rows that are GONE.
                if (prevRowId == -1) {
                    layoutParams.setMargins(0, topMargin, 0, sideMargin);
                } else {
                    layoutParams.setMargins(0, sideMargin, 0, sideMargin);
                    layoutParams.addRule(RelativeLayout.BELOW, prevRowId);
                }
                policyCont.setLayoutParams(layoutParams);
                prevRowId = rowId;

                RelativeLayout.LayoutParams tick_ImgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Margins are left 10, top 20, right 10, bottom 0, in pixels.
                tick_ImgParam.setMargins(rightPadding, leftPadding, rightPadding, 0);

                ImageView cross = new ImageView(caller);
                int crossImgId = 2000 + i;
                cross.setId(crossImgId);
                cross.setImageResource(IdResIds.crossIcon);
                cross.setLayoutParams(tick_ImgParam);

                TextView policy_rule = new TextView(caller);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The text is anchored to the icon through the icon's id, so the icon id must be
                // set first, as done above.
                param.addRule(RelativeLayout.RIGHT_OF, crossImgId);
                policy_rule.setLayoutParams(param);
                policy_rule.setTextSize(0x11);
                policy_rule.setBackgroundColor(0xFFFFF);
                policy_rule.setTextColor(caller.getResources().getColor(ColorResIds.colorAccent1));

                JSONArray policyItemArry = policyItems.getJSONArray(key);
                String policyKey = policyItemArry.getString(0);
                String policyItem = policyItemArry.getString(1);
                // cachedPolicy holds entries only for EXCLUDED_WORDS rules, put there by
                // parsePasswordPolicy. Only those rows get the tappable link text; every other row
                // shows plain text.
                if (PasswordStrengthChecker.cachedPolicy != null && PasswordStrengthChecker.cachedPolicy.has(String.valueOf(i))) {
                    // The cast matches what parsePasswordPolicy stores: String[] {ruleName,
                    // customValue}.
                    String[] policyValues = (String[]) PasswordStrengthChecker.cachedPolicy.get(key);
                    String dictionaryAction = "";
                    // LINK_TEXT is the name of a string resource and is resolved through
                    // getIdentifier. An unknown name yields id 0, getString then throws, and the
                    // remaining rows are not added.
                    if (PasswordStrengthChecker.defaultPolicy != null && !AppUtils.isNullOrEmpty(policyValues[0])) {
                        JSONObject ruleDefaultConfig = PasswordStrengthChecker.defaultPolicy.getJSONObject(policyValues[0]);
                        dictionaryAction = ruleDefaultConfig.getString("LINK_TEXT");
                        dictionaryAction = caller.getResources().getString((caller
                                .getResources()
                                .getIdentifier(dictionaryAction, "string", caller
                                        .getPackageName()))
                        );
                    }
                    // Html.fromHtml turns the anchor into a URL span, and LinkMovementMethod makes
                    // it respond to taps. Without the movement method, the link would be drawn but
                    // could not be tapped.
                    String infoItem = policyItem + "   <a href=\"popView://b\">" + dictionaryAction + "</a> ";
                    policy_rule.setText(Html.fromHtml(infoItem));
                    policy_rule.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    policy_rule.setText(policyItem);
                }

                // Hidden positions still get a row, added as GONE. The exception is
                // INCREMENTAL_PWD, which stays visible when
                // LoginFlowRouter.isPasswordChangeBlocked returns true for these details.
                if (hiddenItemIds.size() > 0 && hiddenItemIds.contains(key)) {
                    if (!policyKey.equals("INCREMENTAL_PWD") || !LoginFlowRouter.isPasswordChangeBlocked(detailedAlertDetails))
                        policyCont.setVisibility(View.GONE);
                }

                // The row is added even when GONE, so its id still exists for the BELOW rule of
                // the next row.
                policyCont.addView(cross);
                policyCont.addView(policy_rule);
                policyy.addView(policyCont);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Packs the message and both button texts into an options object for showMultiAlertDialog; a
     * JSON failure is logged and no dialog appears.
     */
    public static void showConfirmDialog(Activity caller, String alertMessage, String yesText, String noText, ActivityListener listener) {
        try {
            JSONObject eachOption = new JSONObject();
            eachOption.put("MULTI_ALERT_MESSAGE", alertMessage);
            eachOption.put("YES_BTN_TXT", yesText);
            eachOption.put("NO_BTN_TXT", noText);
            eachOption.put("CALLER", caller.getClass().getName());
            showMultiAlertDialog(caller, eachOption, listener);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Writes MULTI_ALERT_MESSAGE and CALLER into the caller's own eachOption object, so that
     * object is modified. Callers use it to pass extra keys such as YES_BTN_IMAGE_ID.
     */
    public static void showDetailedDialog(Activity caller, String alertMessage, JSONObject eachOption, ActivityListener listener) {
        try {
            eachOption.put("MULTI_ALERT_MESSAGE", alertMessage);
            eachOption.put("CALLER", caller.getClass().getName());
            showMultiAlertDialog(caller, eachOption, listener);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Passes only the message, so both buttons keep the layout's default labels.
     */
    public static void showMessageDialog(Activity caller, String alertMessage, ActivityListener listener) {
        try {
            JSONObject eachOption = new JSONObject();
            eachOption.put("MULTI_ALERT_MESSAGE", alertMessage);
            eachOption.put("CALLER", caller.getClass().getName());
            showMultiAlertDialog(caller, eachOption, listener);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    public static void showGenericAlert(Activity activity) {
        showAlert(activity, activity.getResources().getString(ResourceIds.genericAlertMessage));
    }

    /**
     * Shows the alert with NAVIGATE_TO_HOME set and finishes the current activity at once, through
     * showAlertAndFinish.
     */
    public static void showAlertAndNavigateHome(Activity activity) {
        showAlertAndFinish(activity, activity.getResources().getString(ResourceIds.navigateHomeMessage));
    }

    /**
     * The three arrays are matched by index, so their order must stay the same. A key that is
     * missing or empty hides its view and does not use up a number, which keeps the visible items
     * numbered without gaps. For example, if MIN_PWD_AGE is empty and MAX_PWD_AGE is set, the
     * max-age line becomes item "1.".
     */
    public static void setPolicyLabels(Activity caller, JSONObject strings) throws JSONException {
        String[] defaultStrings = new String[]{"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY"};
        int[] viewIds = new int[]{ViewIds.minPwdAgeText, ViewIds.maxPwdAgeText, ViewIds.minPwdLengthText, ViewIds.pwdHistoryLengthText, ViewIds.pwdComplexityText};
        String[] policyPrompts = new String[]{caller.getResources().getString(ResourceIds.minPwdAgeLabel), caller.getResources().getString(ResourceIds.maxPwdAgeLabel), caller.getResources().getString(ResourceIds.minPwdLengthLabel), caller.getResources().getString(ResourceIds.pwdHistoryLengthLabel), caller.getResources().getString(ResourceIds.pwdComplexityLabel)};

        int listItemLabel = 1;
        for (int i = 0; i < 5; i++) {
            TextView currentPolicy = (TextView) caller.findViewById(viewIds[i]);
            if (!strings.has(defaultStrings[i]) || strings.getString(defaultStrings[i]).equals("")) {
                currentPolicy.setVisibility(View.GONE);
                continue;
            }
            // Replaces the unit placeholders in the server text with the app's localized words for
            // days, hours, minutes and seconds.
            String formattedActionString = strings.getString(defaultStrings[i])
                    .toString()
                    .replace("${adssp.common.text.days}", caller.getResources().getString(ResourceIds.textDays))
                    .replace("${adssp.common.text.hours}", caller.getResources().getString(ResourceIds.textHours))
                    .replace("${adssp.common.text.minutes}", caller.getResources().getString(ResourceIds.textMinutes))
                    .replace("${adssp.common.text.seconds}", caller.getResources().getString(ResourceIds.textSeconds));
            currentPolicy.setTypeface(getAppTypeface(caller));
            currentPolicy.setText((listItemLabel++) + ". " + policyPrompts[i] + " " + formattedActionString + " ");
        }
    }

    /**
     * Treats the message as a possible string-resource name. If the lookup fails, getIdentifier
     * returns 0 and getText throws, so the raw message is shown unchanged. A message that names an
     * existing string shows that resource's localized text instead.
     */
    public static void showToast(Context context, String message) {
        CharSequence displayMessage = message;
        try {
            String customMessageKey = message.trim();
            int customMessageId = context.getResources().getIdentifier(customMessageKey, "string", context.getPackageName());

            displayMessage = context.getResources().getText(customMessageId);
        } catch (Exception ex) {
        }
        Toast.makeText(context, displayMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showAlert, this sends no CALLER extra and sets NAVIGATE_TO_HOME. The calling activity
     * is finished right after the alert starts.
     */
    public static void showAlertAndFinish(Activity caller, String msg) {
        Intent alert = new Intent(caller, AlertBox.class);
        alert.putExtra("MSG", msg);
        alert.putExtra("TITLE_FLAG", false);
        alert.putExtra("NAVIGATE_TO_HOME", true);

        caller.startActivity(alert);
        caller.finish();
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested size.
     * For a 1000x800 bitmap and a 100x100 request, the halves are 500x400. Sample 2 gives 250x200
     * and sample 4 gives 125x100, where the loop stops because 100 is not greater than 100, so the
     * result is 4. When both bounds are 0 or less, it returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        try {
            final int height = options.outHeight;
            final int width = options.outWidth;
            if (height > 0 || width > 0) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            return 1;
        }
    }

    /**
     * Ids that are not in the layout are skipped. Any id that is found must be an EditText, or the
     * cast throws.
     */
    public static void clearEditTexts(Activity activity, int[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            if (activity.findViewById(editTexts[i]) != null) {
                ((EditText) activity.findViewById(editTexts[i])).setText("");
            }
        }
    }

    /**
     * overridePendingTransition must follow finish() directly to replace the exit animation.
     */
    public static void finishWithTransition(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(AnimResIds.slideOutAnim, AnimResIds.slideInAnim);
    }

    /**
     * SESSION_EXPIRY_TIME is in minutes. If it is missing, empty or "-1", the timer bar is hidden
     * and no timer starts. A non-numeric value throws NumberFormatException to the caller.
     */
    public static void startSessionTimer(final Activity activity, final JSONObject eachOption) throws JSONException {
        final TextView timerView = (TextView) activity.findViewById(ViewIds.sessionTimerText);
        RelativeLayout timerLayout = (RelativeLayout) activity.findViewById(ViewIds.sessionTimerLayout);
        timerView.setTypeface(getAppTypeface(activity));

        if (eachOption == null || !eachOption.has("SESSION_EXPIRY_TIME") || eachOption.getString("SESSION_EXPIRY_TIME").equals("") || eachOption.getString("SESSION_EXPIRY_TIME").equals("-1")) {
            timerLayout.setVisibility(View.GONE);
            return;
        }
        String time = eachOption.getString("SESSION_EXPIRY_TIME");
        int min = new Integer(time);
        // The product is computed in int before it widens to long, so values above 35791 minutes
        // overflow; "5" gives 300000 ms.
        long timeInMillis = min * 1000 * 60;

        // Ticks once per second. CountDownTimer posts its callbacks to the Looper of the thread
        // that creates it, so this must run on the UI thread.
        sessionTimer = new CountDownTimer(timeInMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;
                Long seconds = millis / 1000;
                Long minutes = seconds / 60;
                seconds = seconds - (minutes * 60);

                // With 125000 ms left, seconds is 125, minutes is 2, and the remainder is 5, so
                // the view shows "02 : 05".
                timerView.setText(String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
            }

            // On expiry, opens SessionExpiryActivity carrying the OPERATION option and finishes
            // this screen. If OPERATION is missing, getString throws, the stack trace is printed,
            // and the screen stays open.
            public void onFinish() {
                try {
                    Intent intent = AppUtils.createAccountIntent(activity.getApplicationContext(), "SessionExpiryActivity");
                    intent.putExtra("OPERATION", eachOption.getString("OPERATION"));
                    startActivityAndFinish(activity, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Converts using the display density and truncates. At density 2.0, 10 dp gives 20 px; at 1.5,
     * 7 dp gives 10.5, which becomes 10.
     */
    public static int dpToPx(Activity activity, int dpValue) {
        int pxValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources().getDisplayMetrics());
        return pxValue;
    }

    /**
     * Sets the bar title and button text in the app typeface. A single option shows the next
     * indicator with its matching background; otherwise the indicator is GONE and the plain
     * background is used.
     */
    public static void updateButtonBar(Activity activity, String title, String mainIntent, boolean singleOptionFlag) {
        Button buttonBar = (Button) activity.findViewById(ViewIds.actionButton);
        TextView nextButton = (TextView) activity.findViewById(ViewIds.nextIndicator);
        TextView buttonText = (TextView) activity.findViewById(ViewIds.buttonTitle);
        Button loginButton = (Button) activity.findViewById(ViewIds.loginButton);
        nextButton.setTypeface(getAppTypeface(activity));
        buttonText.setTypeface(getAppTypeface(activity));
        loginButton.setTypeface(getAppTypeface(activity));
        buttonText.setText(title);
        loginButton.setText(mainIntent);

        if (singleOptionFlag) {
            nextButton.setVisibility(View.VISIBLE);
            buttonBar.setBackground(activity.getResources().getDrawable(IdResIds.buttonBackgroundWithNext));
        } else {
            nextButton.setVisibility(View.GONE);
            buttonBar.setBackground(activity.getResources().getDrawable(IdResIds.buttonBackgroundPlain));
        }
    }

    /**
     * Does nothing if no timer was started. The field keeps the cancelled timer afterwards.
     */
    public static void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
    }

    /**
     * For each name in PasswordStrengthChecker.policyRuleNames, reads the "<rule>_MOB" message and
     * the "<rule>_POS_M" position from CUSTOM_TEXT. It fills "{0}" from the "<rule>_Custom" value
     * in PASSWORD_STRENGTHENER and records the result in messages, in policyItems under its
     * position, and in either mobileViewConfig or hiddenItemIds. Any exception stops the loop and
     * is logged, leaving the rules processed so far.
     */
    public static void parsePasswordPolicy(Activity activity, JSONObject eachOption) {

        try {
            // messages and hiddenItemIds are reset on every call. policyItems, mobileViewConfig
            // and cachedPolicy are reset only when CUSTOM_TEXT is present, so otherwise their
            // earlier contents remain.
            PasswordStrengthChecker.messages = new JSONObject();
            hiddenItemIds = new ArrayList();

            if (eachOption.has("CUSTOM_TEXT") && eachOption.getJSONObject("CUSTOM_TEXT") != null) {

                String[] defaultCustomKey = PasswordStrengthChecker.policyRuleNames;

                policyItems = new JSONObject();
                // A separate object is parsed from the text of CUSTOM_TEXT, so later reads work on
                // that copy.
                JSONObject tempCustomJSON = new JSONObject(eachOption.getJSONObject("CUSTOM_TEXT").toString());
                // Despite the variable name, this is the PASSWORD_STRENGTHENER object, which
                // supplies every "<rule>_Custom" value. If it is missing, getJSONObject throws and
                // the parse stops.
                JSONObject customTextJSON = eachOption.getJSONObject("PASSWORD_STRENGTHENER");

                PasswordStrengthChecker.mobileViewConfig = new JSONObject();
                PasswordStrengthChecker.cachedPolicy = new JSONObject();

                for (int i = 0; i < defaultCustomKey.length; i++) {

                    String mobEntryKey = defaultCustomKey[i] + "_MOB";
                    String pos_M = defaultCustomKey[i] + "_POS_M";

                    if (tempCustomJSON.has(mobEntryKey) && tempCustomJSON.get(mobEntryKey) != null && tempCustomJSON.has(pos_M) && tempCustomJSON.get(pos_M) != null) {
                        String posVal = tempCustomJSON.getString(pos_M);
                        // A position of "-1" means the rule gets no message and no row.
                        if (posVal.equals("-1")) {
                            continue;
                        }

                        // optInt yields 0 for a non-numeric position, so such a rule lands at row
                        // 0.
                        int position = tempCustomJSON.optInt(pos_M);
                        String cmf = tempCustomJSON.getString(mobEntryKey);

                        String customText = defaultCustomKey[i];

                        // Rules whose name contains DICTIONARY are skipped entirely: no message,
                        // no row and no view id.
                        if (customText.contains("DICTIONARY")) {
                            continue;
                        }

                        // Each of the four low bits of the custom value adds one
                        // starting-character option text, with the separator text placed before
                        // the second and later options. A value of 5 sets bits 1 and 4 and yields
                        // "<message> <bit-one text> <separator> <bit-four text>". Higher bits are
                        // ignored.
                        if (customText.contains("START_WITH_ALPHA") && cmf.contains("{0}")) {
                            // The custom value is a bit mask of allowed starting character types
                            int alphaCustomVal = customTextJSON.getInt(customText + "_Custom");
                            int keyCustomVal;
                            int alphaVal;
                            int customValCount = 0;
                            for (int j = 0; j < 4; j++) {
                                alphaVal = 1 << j;
                                keyCustomVal = alphaCustomVal & alphaVal;
                                if (keyCustomVal > 0) {
                                    customValCount++;
                                    if (customValCount > 1) {
                                        cmf = cmf + " " + activity.getResources().getString(ResourceIds.separatorText);
                                    }
                                    switch (alphaVal) {
                                        case 1:
                                            cmf = cmf + " " + activity.getResources().getString(ResourceIds.startWithBitOneText);
                                            break;

                                        case 2:
                                            cmf = cmf + " " + activity.getResources().getString(ResourceIds.startWithBitTwoText);
                                            break;

                                        case 4:
                                            cmf = cmf + " " + activity.getResources().getString(ResourceIds.startWithBitFourText);
                                            break;

                                        case 8:
                                            cmf = cmf + " " + activity.getResources().getString(ResourceIds.startWithBitEightText);
                                            break;
                                    }
                                }
                            }
                            // The placeholder is removed rather than filled, because the option
                            // texts were already appended to the end.
                            cmf = cmf.replace("{0}", "");

                        } else if (customText.contains("DISALLOW_DIGIT_AS_LAST_CHAR") && cmf.contains("{0}")) {
                            int digitCustomVal = Integer.parseInt(customTextJSON.getString(customText + "_Custom"));
                            // A custom value of 1 gives "digit"; any other number gives
                            // "alphabet".
                            cmf = cmf.replace("{0}", digitCustomVal == 1 ? "digit" : "alphabet");

                        } else if ((customText.contains("PREVENT_CHARS_FRM_NAME") || customText.contains("INCREMENTAL_PWD")) && cmf.contains("{0}")) {
                            // A positive count fills the placeholder with the number as given, for
                            // example "3". Zero or a negative value gives "all".
                            int countCustomVal = Integer.parseInt(customTextJSON.getString(customText + "_Custom"));
                            cmf = cmf.replace("{0}", countCustomVal > 0 ? customTextJSON.getString(customText + "_Custom") : "all");
                        }

                        // This second chain runs separately from the first. Rules already filled
                        // above no longer contain "{0}", so they fall through to the later
                        // branches.
                        if ((customText.contains("UPPER_CASE") || customText.contains("LOWER_CASE")) && cmf.contains("{0}")) {
                            String caseCustomVal = customTextJSON.getString(customText + "_Custom");
                            cmf = cmf.replace("{0}", caseCustomVal);

                        } else if (customTextJSON.has(customText + "_Custom") && cmf.contains("{0}")) {
                            String customVal = customTextJSON.getString(customText + "_Custom");
                            cmf = cmf.replace("{0}", customVal);

                        } else if (PasswordStrengthChecker.EXCLUDED_WORDS.contains(customText)) {
                            PasswordStrengthChecker.cachedPolicy.put(String.valueOf(position), new String[]{customText, customTextJSON.getString(customText + "_Custom")});

                        } else if (PasswordStrengthChecker.CUSTOM_KEYS_LIST.contains(customText) && customTextJSON.has(customText + "_Custom")) {
                            // The custom value is appended after the message only when the options
                            // have no Build_No key.
                            if (!eachOption.has("Build_No")) {
                                cmf += " " + customTextJSON.getString(customText + "_Custom");
                            }
                        }

                        // The screen is matched by its fully qualified class name. contains()
                        // checks whether the rule name is a substring of "INCREMENTAL_PWD-", which
                        // INCREMENTAL_PWD is. Hidden rules get no mobileViewConfig entry. Other
                        // rules map "<rule>_MOB" to 1000 + position, the id buildPolicyRows gives
                        // that row.
                        if (activity.getClass().getName().equals("com.calvodex.adssp.passwordselfservice.account.ResetPasswordActivity") && "INCREMENTAL_PWD-".contains(customText))
                            hiddenItemIds.add(String.valueOf(position));
                        else
                            PasswordStrengthChecker.mobileViewConfig.put(customText + "_MOB", 1000 + position);

                        PasswordStrengthChecker.messages.put(defaultCustomKey[i], cmf);

                        // put replaces any earlier entry, so when two rules share a position, the
                        // later rule's row wins.
                        policyItems.put(String.valueOf(position), new JSONArray().put(customText).put(cmf));
                    }
                }
            }
            // This only ever turns the mobile view off, when no row was collected or CUSTOM_TEXT
            // was absent before any parse.
            if (policyItems == null || policyItems.length() <= 0) {
                PasswordStrengthChecker.mobileViewEnabled = false;
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    private static String loadHomeViewProps() {
        return AppUtils.getStringPref("HOME_VIEW_PROPERTIES");
    }

    /**
     * Seven built-in home buttons in display order. Each TXT_VALUE is a text key, and
     * ENABLED_STATUS is the string "true" or "false"; only password change is "false".
     */
    private static JSONArray defaultHomeViewProps() throws JSONException {
        JSONArray homeViewProps = new JSONArray();
        JSONObject tmp = new JSONObject();

        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_RESET");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.password_reset");
        tmp.put("ACTION", "resetPassword");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);

        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_UNLOCK");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.account_unlock");
        tmp.put("ACTION", "unlockAccount");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);

        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_CHANGEPWD");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.password_change");
        tmp.put("ACTION", "changePwd");
        tmp.put("ENABLED_STATUS", "false");
        homeViewProps.put(tmp);

        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_SS");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.server_settings");
        tmp.put("ACTION", "serverSettings");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);

        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_LOGIN");
        tmp.put("TXT_VALUE", "adssp.mobile.login.button.login");
        tmp.put("ACTION", "login");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);
        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_HELP");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.help");
        tmp.put("ACTION", "help");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);
        tmp = new JSONObject();
        tmp.put("KEY", "MOB_HOME_FEEDBACK");
        tmp.put("TXT_VALUE", "adssp.mobile.home.button.feedback");
        tmp.put("ACTION", "feedback");
        tmp.put("ENABLED_STATUS", "true");
        homeViewProps.put(tmp);
        return homeViewProps;
    }

    /**
     * Uses the saved HOME_VIEW_PROPERTIES array when there is one. When nothing is saved or the
     * saved text fails to parse as a JSON array, the finally block substitutes the defaults.
     */
    public static JSONArray getHomeViewProps() {
        JSONArray homeViewProps = null;
        try {
            String jsonStr = loadHomeViewProps();
            if (AppUtils.isNullOrEmpty(jsonStr)) {
                homeViewProps = defaultHomeViewProps();
            } else {
                homeViewProps = new JSONArray(jsonStr);
            }
        } catch (Exception e) {
            Log.d("Error", "CommonViewUtil @getHomeViewProps");
        } finally {
            // Fall back to the built-in defaults when nothing could be loaded
            try {
                if (homeViewProps == null) {
                    homeViewProps = defaultHomeViewProps();
                }
            } catch (Exception e) {
            }
        }
        return homeViewProps;
    }

    /**
     * Creates a new Typeface from the bundled font asset on each call; the helpers in this class
     * apply it to their labels and buttons.
     */
    public static Typeface getAppTypeface(Activity caller) {
        return Typeface.createFromAsset(caller.getAssets(), "fonts/TitilliumText25L-400wt.otf");
    }

    /**
     * Does nothing when no view has focus or the focused view has no window token.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when a toast was suppressed and false when one was shown. With calls at 0 s, 1
     * s and 2.5 s, the first shows, the second returns true, and the third shows again. new
     * Handler() binds to the calling thread's Looper, so this must run on the UI thread.
     */
    public static boolean showThrottledToast(Context context, int stringId) {
        if (toastCooldown) return toastCooldown;
        else toastCooldown = true;

        Toast toast = Toast.makeText(context, context.getResources().getText(stringId), Toast.LENGTH_SHORT);
        toast.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toastCooldown = false;
            }
        }, 2000);
        return false;
    }

    /**
     * Below Android Q it checks the deprecated NetworkInfo connected state. From Q on, it checks
     * whether the active network has the INTERNET capability. Any exception yields false.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            } else {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the activity and replaces the transition with the slide-in/slide-out animation pair.
     */
    public static void startActivityWithFade(Activity activity, Intent toStart) {
        activity.startActivity(toStart);
        activity.overridePendingTransition(AnimResIds.slideInAnim, AnimResIds.slideOutAnim);
    }

    /**
     * The INVOKED_FROM_ACTIVITY extra tells the new screen which class launched it. The calling
     * activity is finished before the transition override is applied.
     */
    public static void startActivityAndFinish(Activity activity, Intent toStart) {
        toStart.putExtra("INVOKED_FROM_ACTIVITY", activity.getClass().getName());
        activity.startActivity(toStart);
        activity.finish();
        activity.overridePendingTransition(AnimResIds.slideInAnim, AnimResIds.slideOutAnim);
    }

    /**
     * Same transition as startActivityWithFade, but the result comes back to the caller's
     * onActivityResult under requestCode.
     */
    public static void startActivityForResultWithFade(Activity activity, Intent toStart, int requestCode) {
        activity.startActivityForResult(toStart, requestCode);
        activity.overridePendingTransition(AnimResIds.slideInAnim, AnimResIds.slideOutAnim);
    }

    /**
     * FLAG_SECURE blocks screenshots and display on non-secure screens. Activities whose toString
     * contains "BackUpCodeActivity" are exempt; the default toString includes the class name. Only
     * tablets follow the saved ORIENTATION preference (LANDSCAPE or REVERSE_LANDSCAPE); every
     * other case is locked to portrait.
     */
    public static void applyScreenOrientation(Activity activity) {
        if (!activity.toString().contains("BackUpCodeActivity")) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        boolean isTablet = activity.getResources().getBoolean(IntegerResIds.isTablet);
        String orientation = AppUtils.getStringPref("ORIENTATION");

        if (isTablet && orientation.equals("LANDSCAPE")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (isTablet && orientation.equals("REVERSE_LANDSCAPE")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Applies the logo saved as Base64 in preferences; an empty or missing value leaves the
     * current image unchanged.
     */
    public static void loadCachedLogo(Activity activity) {
        String base64 = AppUtils.getStringPref("CACHED_LOGO");

        if (!AppUtils.isNullOrEmpty(base64)) {
            setLogoImage(activity, base64);
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds to pick a power-of-two sample size
     * for the view's layout width and height; the second decodes at that size. The bitmap is then
     * scaled to fit inside the view while keeping its aspect ratio. Failures are logged and leave
     * the view unchanged.
     */
    public static void setLogoImage(Activity activity, String base64) {
        try {
            ImageView logoImage = (ImageView) activity.findViewById(ViewIds.logoImage);
            int width = logoImage.getLayoutParams().width;
            int height = logoImage.getLayoutParams().height;
            byte[] decodeImage = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bm;

            // First pass only reads the bounds to pick a sample size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decodeImage, 0, decodeImage.length, options);
            options.inSampleSize = CommonViewUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeByteArray(decodeImage, 0, decodeImage.length, options);
            // Removes the background resource so that only the decoded logo is visible.
            logoImage.setBackgroundResource(0);

            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();
            float scaleFactor = (float) width / (float) bm.getWidth();
            float scaleFactorHeight = (float) height / (float) bm.getHeight();
            // The smaller factor wins, so both sides fit. A 400x100 bitmap in a 200x100 view gives
            // factors 0.5 and 1.0, uses 0.5, and produces 200x50.
            if (!(scaleFactor < scaleFactorHeight)) {
                scaleFactor = scaleFactorHeight;
            }
            logoImage.setImageBitmap(Bitmap.createScaledBitmap(bm, (int) (bmWidth * scaleFactor), (int) (bmHeight * scaleFactor), true));
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * Passes radius 300 with stroke value 17, or 0 when not rounded, along with the fill color to
     * AppUtils.createRoundedBitmapDrawable for the action button.
     */
    public static void setButtonBackground(Activity activity, String fillColor, boolean rounded) {
        Button confirmButton = (Button) activity.findViewById(ViewIds.actionButton);
        int radius = 300;
        int strokeColor = 17;

        if (!rounded) {
            strokeColor = 0;
        }

        confirmButton.setBackground(AppUtils.createRoundedBitmapDrawable(activity, fillColor, radius, strokeColor));
    }

    /**
     * Start alignment follows the locale's direction, so text aligns right in right-to-left
     * locales and left otherwise.
     */
    public static void alignTextStart(TextView textView) {
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        textView.setGravity(Gravity.START);
    }

    /**
     * Walks the view tree recursively and gives every view except EditTexts a touch listener that
     * hides the keyboard. This replaces any touch listener those views already had. Returning
     * false lets each touch continue to the view's normal handling.
     */
    public static void attachHideKeyboardListener(View selectedView, final Activity activity) {
        if ((!(selectedView instanceof EditText))) {
            selectedView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }

        if (selectedView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) selectedView).getChildCount(); i++) {
                View innerSelectedView = ((ViewGroup) selectedView).getChildAt(i);
                attachHideKeyboardListener(innerSelectedView, activity);
            }
        }
    }

    /**
     * Wraps the follow-up intent in EXTRA_INTENT and sets INTENT true for AlertBox. The alert is
     * started for a result under the code passed as resultCode, so the caller's onActivityResult
     * receives it.
     */
    public static void showAlertForResult(Activity activity, String msg, Intent intent, int resultCode) {
        Intent alert = new Intent(activity, AlertBox.class);
        alert.putExtra("CALLER", activity.getClass().getName());
        alert.putExtra("MSG", msg);
        alert.putExtra("TITLE_FLAG", false);
        alert.putExtra("INTENT", true);
        alert.putExtra(Intent.EXTRA_INTENT, intent);

        activity.startActivityForResult(alert, resultCode);

    }
}
