/*
 * Turns a server JSON response into the Android Intent for the next screen, chosen by its
 * "FORWARD" value, and checks form and response fields before a request. intentForResponse covers
 * the home screen, user entry and RSA prompts, and intentForForward covers the verification steps.
 * On success both attach the response, clear the pending notification acceptance and return the
 * intent; on any exception they log it and return null. The other static helpers check
 * password-change flags, code and token formats, and password or user name input, and the form
 * checks show an alert when validation fails.
 */
package app.forward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.ChooseRecipientActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.ChooseVerifyModeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.DuoActivity;
import com.calvodex.adssp.passwordselfservice.account.MSAuthCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.MobAuthCodeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.OneAuthActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.RSAPasscodeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.RSAPinActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.RadiusActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.SAMLAuthActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.SecurityQAActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.VerificationCodeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.VerifyUserActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.YubikeyActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;

import app.notification.NotificationHelper;

/**
 * Every member is static, so callers use the class without an instance.
 */
public abstract class IntentRouter implements  DialogCallback {

    /**
     * Extra key that tells OneAuthActivity which mode to run, either PUSH_NOTIFICATION_AUTH or
     * FINGER_PRINT_AUTH.
     */
    private static final String ONE_AUTH_EXTRA = "MOBILE_ONE_AUTH_NAME" ;

    /**
     * The "Result", "EnterUserRP" and "EnterUserUA" routes carry no RESPONSE extra. Every other
     * FORWARD value gets the response JSON as a string, and any value other than "RSA" opens the
     * caller's activityClass. A missing FORWARD key makes getString throw, so the method returns
     * null.
     */
    public static  Intent intentForResponse(JSONObject response, Context context, Activity activity, Class<?> activityClass){
        try {
            String forward  = response.getString("FORWARD");
                Intent intent;
                if( forward.equals("Result")) {
                    intent = new Intent(context, HomeActivity.class);
                    // If HomeActivity is already in the task, the activities above it are finished
                    // and the existing instance gets this intent instead of a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }else if( forward.equals("EnterUserRP")){
                    intent = new Intent(context, VerifyUserActivity.class);
                    intent.putExtra("OPERATION", "reset");
                } else if( forward.equals("EnterUserUA")){
                    intent = new Intent(context, VerifyUserActivity.class);
                    intent.putExtra("OPERATION", "unlock");
                }else {
                    // Computed for every route in this branch but only compared in the RSA case.
                    // An exception here also ends in the null return.
                    String responseMsg = AppUtils.getStatusMessages(response, activity);
                        if(forward.equals("RSA")) {
                            // The resource is looked up by name at runtime and must match the
                            // status text exactly, trailing newline included. If the name is not
                            // found, getIdentifier gives 0 and getString throws, which leads to
                            // null.
                            if (responseMsg.equals(activity.getResources().getString(activity.getResources().getIdentifier("adssp.login.tfa.rsa_new_pin_required", "string", activity.getPackageName())) + "\n")) {
                                intent = new Intent(context, RSAPinActivity.class);
                            } else if (responseMsg.equals(activity.getResources().getString(activity.getResources().getIdentifier("adssp.login.tfa.rsa_next_code_required", "string", activity.getPackageName())) + "\n")) {
                                intent = new Intent(context, RSAPasscodeActivity.class);
                                // Only the next-code prompt sets NEXT_PASSCODE; the plain passcode
                                // fallback below leaves it unset.
                                intent.putExtra("NEXT_PASSCODE", true);
                            } else {
                                intent = new Intent(context, RSAPasscodeActivity.class);
                            }
                        } else {
                            intent = new Intent(context, activityClass);
                        }   intent.putExtra("RESPONSE",  response.toString());
                }
            // Reached only after an intent is built. An exception skips this call, so the pending
            // acceptance stays as it was.
            NotificationHelper.clearAcceptPending();
            return intent;
        }catch (Exception exp){
            Log.d("ADSSPApplication", " Exception occurred:  "+ exp.getMessage());
        }
        return null;
    }

    /**
     * An unrecognised FORWARD leaves intent null. NEXT_ACTIVITY is still reset and the pending
     * acceptance cleared, then putExtra throws and the method returns null.
     */
    public static Intent intentForForward(JSONObject response, Context context) {
        try {
        String forward = response.getString("FORWARD");
        Intent intent = null;
        if (forward.equals("ResetPassword")) {
            // Reset and unlock intents are built by AppUtils from the whole response rather than
            // from a fixed activity class.
            intent = AppUtils.createResetPasswordIntent(context, response);
        } else if (forward.equals("UnlockAccount")) {
            intent = AppUtils.createUnlockAccountIntent(context, response);
        } else if (forward.equals("VerifyCode")) {
            intent = new Intent(context, VerificationCodeActivity.class);
            // optString gives "" when ENABLE_RESEND is absent, so the stored preference is then
            // empty.
            AppUtils.putStringPref("ENABLE_RESEND", response.optString("ENABLE_RESEND"));
        } else if (forward.equals("SecurityQA")) {
            intent = new Intent(context, SecurityQAActivity.class);
            // SecurityQAActivity serves both question routes; QUESTION_MODE tells it whether this
            // is "SecurityQA" or "ADSecurityQA".
            intent.putExtra("QUESTION_MODE", "SecurityQA");
        } else if (forward.equals("ChooseVerifyMode")) {
            intent = new Intent(context, ChooseVerifyModeActivity.class);
        } else if (forward.equals("ChooseRecipient")) {
            intent = new Intent(context, ChooseRecipientActivity.class);
        } else if (forward.equals("MobileAuthCode")) {
            intent = new Intent(context, MobAuthCodeActivity.class);
        } else if (forward.equals("YK_AUTH")) {
            intent = new Intent(context, YubikeyActivity.class);
        } else if (forward.equals("MS_AUTH")) {
            intent = new Intent(context, MSAuthCodeActivity.class);
        } else if (forward.equals("DuoWeb")) {
            intent = new Intent(context, DuoActivity.class);
        } else if (forward.equals("RSA")) {
            intent = new Intent(context, RSAPasscodeActivity.class);
        } else if (forward.equals("RADIUS")) {
            intent = new Intent(context, RadiusActivity.class);
        } else if(forward.equals("PUSH_NOTIFICATION_AUTH")){
            intent = new Intent(context, OneAuthActivity.class);
            intent.putExtra(ONE_AUTH_EXTRA, "PUSH_NOTIFICATION_AUTH");
        } else if( forward.equals("FINGER_PRINT_AUTH")){
            intent = new Intent(context, OneAuthActivity.class);
            intent.putExtra(ONE_AUTH_EXTRA, "FINGER_PRINT_AUTH");
        }else if( forward.equals("ADSecurityQA")){
            intent = new Intent(context, SecurityQAActivity.class);
            intent.putExtra("QUESTION_MODE", "ADSecurityQA");
        } else if (forward.equals("SAML_IDP_AUTH")){
            intent = new Intent(context, SAMLAuthActivity.class);
        }
        // Only the push route records NEXT_ACTIVITY. Every other value, unknown ones included,
        // overwrites it with "", so an older push marker does not linger.
        if(forward.equals("PUSH_NOTIFICATION_AUTH")){
            AppUtils.putStringPref("NEXT_ACTIVITY", "PUSH_NOTIFICATION_AUTH");
        }else {
            AppUtils.putStringPref("NEXT_ACTIVITY", "");
        }
        NotificationHelper.clearAcceptPending();
        intent.putExtra("RESPONSE", response.toString());
        return intent;
    }catch (Exception exp){
        Log.d("ADSSPApplication", " Exception occurred:  "+ exp.getMessage());
    }
    return null;
    }

    /**
     * Returns true only when ENFORCE_PWD_HIS is "1", USER_CANT_CP is false, HIDE_OLD_PWD is "0",
     * and either ONLY_PWD_EXPIRED is "0" or it is "1" with USER_PWD_EXPIRED true. Example: "1",
     * false, "0", "1", false returns false. All five keys are read first, so a missing key or
     * wrong type returns true even when ENFORCE_PWD_HIS is "0".
     */
    public static boolean isPasswordChangeRequired(JSONObject response){
        try{
            String onlyPwdExpired = (String) response.get("ONLY_PWD_EXPIRED");
            String hideOldPwd = (String)response.get("HIDE_OLD_PWD");
            String enforcePwdHis = (String)response.get("ENFORCE_PWD_HIS");
            Boolean userCantCP = (Boolean) response.get("USER_CANT_CP");
            Boolean userPwdExpired = (Boolean) response.get("USER_PWD_EXPIRED");

            // The Boolean is unboxed here, so a value of another type has already failed at the
            // cast above.
            boolean isPwdReset = "1".equals(enforcePwdHis) && !userCantCP && hideOldPwd.equals("0");

            if (isPwdReset) {
                if ("0".equals(onlyPwdExpired)) {
                    return true;
                } else if ("1".equals(onlyPwdExpired)) {
                    if (userPwdExpired) {
                        return true;
                    }
                }
            }
        }catch(Exception e){
            // Any read or cast failure is treated as requiring a password change.
            return  true;
        }
        return false;
    }

    /**
     * Needs exactly six characters, each accepted by TextUtils.isDigitsOnly. "012345" passes,
     * while "12345" and "12a456" fail.
     */
    public static boolean isValidSixDigitCode(String code) {
        return  code != null && code.length() == 6 && TextUtils.isDigitsOnly(code);
    }


    /**
     * The checks run in this order and stop at the first failure: empty password, empty
     * confirmation, mismatch, then the strength policy when usePwdStrength is set. formData must
     * contain "password" and "confirmPassword", because toString is called on them directly;
     * "oldPassword" may be absent.
     */
    public static boolean validatePasswordForm(HashMap formData, boolean usePwdStrength, Activity activity, int dialogRequestId) {
        boolean showObtainSecurity = new Boolean(false);
        String errorMessage = "";
        boolean isValid = true;

        String pass = formData.get("password").toString();
        String confirmPass = formData.get("confirmPassword").toString();
        // A missing old password is passed to the policy check as null.
        String lpass = formData.get("oldPassword") != null ? formData.get("oldPassword").toString() : null;

        if (pass == null || pass.length() <= 0) {
            errorMessage = activity.getResources().getString(StringIds.emptyPasswordMessage);
            isValid = false;
        } else {
            if (confirmPass != null && confirmPass.length() > 0) {
                if (!confirmPass.equals(pass)) { // equal or not
                    errorMessage = activity.getResources().getString(StringIds.passwordMismatchMessage);
                    isValid = false;
                } else {
                    if (usePwdStrength == true) { // check strength required or not
                        // A non-null result is taken as the policy failure message shown to the
                        // user.
                        String policyError = PasswordStrengthChecker.getPolicyMessage(pass, lpass, activity);
                        if (policyError != null) {
                            errorMessage = policyError;
                            // Only a policy failure sets this flag; the empty and mismatch
                            // messages are shown without it.
                            showObtainSecurity = true;
                            isValid = false;
                        }
                    }
                }
            } else  {
                errorMessage = activity.getResources().getString(StringIds.emptyConfirmPasswordMessage);
                isValid = false;
            }
        }
        if (!isValid) {
            CommonViewUtil.showAlertAligned(activity, errorMessage, showObtainSecurity
            );
        }
        return isValid;
    }



    public static boolean validateUserName(JSONObject response, Activity activity, int dialogRequestId) throws JSONException {
        boolean isValid = true;
        String domainNameResponse = (String) response.get("DOMAIN_NAME");
        String userName = (String) response.get("USER_NAME");
        boolean showDomain = (boolean) response.get("SHOW_DOMAIN");
        String errorMessage = null;
        // A user name without a domain separator (@ or \) needs a chosen domain when domains are shown
        if (userName == null || userName.trim().equals("")) {
            errorMessage = activity.getResources().getString(StringIds.emptyUserNameMessage);
            isValid = false;
        } else {
            if (showDomain) {
                boolean qualifiedUserName = userName.contains("@") || userName.contains("\\");
                if (!qualifiedUserName && domainNameResponse.equals("--")) {
                    errorMessage = activity.getResources().getString(StringIds.domainNotSelectedMessage);
                    isValid = false;
                }
            }
        }
        if (!isValid && errorMessage != null) {
            CommonViewUtil.showAlert(activity, errorMessage);
        }
        return isValid;
    }

    /**
     * Accepts only ASCII letters, with a length from 32 to 48 inclusive. The regex alone would
     * match an empty string, but the length bound already rejects it. Example: 40 letters pass,
     * while 40 characters containing a digit fail.
     */
    public static boolean isValidAlphabeticToken(String fcmToken) {
        return fcmToken != null && fcmToken.length() >= 32 && fcmToken.length() <= 48 && !fcmToken.equals("") && fcmToken.matches("^[a-zA-Z]*$");
    }
}
