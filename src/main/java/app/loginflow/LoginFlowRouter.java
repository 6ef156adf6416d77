/*
 * Static helpers turn server JSON responses into the next step of a login or self-service flow,
 * and check user input before it is sent. getApiEndpoint picks a relative API path from the
 * response's LOAD and AUTHENTICATOR_NAME fields plus an operation tag. createActivityIntent and
 * createNextIntent map the same fields to an Intent for the screen that handles them, usually
 * carrying the raw response as the RESPONSE extra. Both intent builders return null when anything
 * inside them throws, so callers must check for null. The validators show an alert themselves and
 * return false on the first failed check.
 */
package app.loginflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.account.ChooseVerifyModeActivity;
import com.calvodex.adssp.passwordselfservice.account.CustomTOTPCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.DuoActivity;
import com.calvodex.adssp.passwordselfservice.account.MSAuthCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.MailSMSCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.MobAuthCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.OneAuthActivity;
import com.calvodex.adssp.passwordselfservice.account.RSAPasscodeActivity;
import com.calvodex.adssp.passwordselfservice.account.RSAPinActivity;
import com.calvodex.adssp.passwordselfservice.account.RadiusActivity;
import com.calvodex.adssp.passwordselfservice.account.SAMLAuthActivity;
import com.calvodex.adssp.passwordselfservice.account.SecurityQAActivity;
import com.calvodex.adssp.passwordselfservice.account.VerificationCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.VerifyUserActivity;
import com.calvodex.adssp.passwordselfservice.account.YubikeyActivity;
import com.calvodex.adssp.passwordselfservice.account.ZohoOneAuthActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.PasswordStrengthChecker;

public abstract class LoginFlowRouter implements FlowCodes {
    /**
     * The JSON parse sits outside the try block, so malformed input throws JSONException to the
     * caller. extra must be non-null because equalsIgnoreCase is called on it. The result is null
     * when extra matches none of reset, unlock, twoFactor, CheckOneAuth or login, and also for
     * twoFactor when no authenticator test matches.
     */
    public static String getApiEndpoint(String responseString, String extra)
            throws JSONException {
        JSONObject jsonResponse = new JSONObject(responseString);

        // A single space rather than an empty string stands in for a missing LOAD, so the contains
        // tests below cannot match an absent field.
        String load = (jsonResponse.has("LOAD")) ? jsonResponse.optString("LOAD") : " ";
        if ((extra.equalsIgnoreCase("reset") || extra.equalsIgnoreCase("unlock") || extra.equalsIgnoreCase("twoFactor")) ) {
            try {
                String superLoad = " ";

                if (jsonResponse.has("AUTHENTICATOR_NAME")) {
                    superLoad = jsonResponse.optString("AUTHENTICATOR_NAME");
                }
                // Any response carrying AUTHENTICATOR_NAME at all, whatever its value, or whose
                // LOAD contains "authenticators", takes the mfa endpoint.
                if (load.contains("authenticators/ssp-mobileapp-authenticator") || superLoad.contains("PUSH_NOTIFICATION_AUTH") || superLoad.contains("TOTP_AUTH")
                        || superLoad.contains("QR_CODE_AUTH") || superLoad.contains("FINGER_PRINT_AUTH") || load.contains("authenticators") || jsonResponse.has("AUTHENTICATOR_NAME")) {
                    return "accounts/mfa?operation=doAuthenticate&PRODUCT_NAME=ADSSP";
                } else if (load.contains("selfservice")){
                    return "accounts/selfservice?operation=doAction&PRODUCT_NAME=ADSSP";
                } else if (extra.equalsIgnoreCase("reset")){
                    return "accounts/selfservice?operation=doAction&isFromLoginPage=true&PRODUCT_NAME=ADSSP&OPERATION=reset";
                } else if (extra.equalsIgnoreCase("unlock")) {
                    return "accounts/selfservice?operation=doAction&isFromLoginPage=true&PRODUCT_NAME=ADSSP&OPERATION=unlock";
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Unlike the contains tests above, CheckOneAuth needs LOAD to equal the mobile-app
        // authenticator path exactly, ignoring case. Any other LOAD yields the password
        // self-service path.
        if (extra.equalsIgnoreCase("CheckOneAuth") && load.equalsIgnoreCase("authenticators/ssp-mobileapp-authenticator")) {
            return "accounts/mfa?operation=doAuthenticate&PRODUCT_NAME=ADSSP";
        } else if (extra.equalsIgnoreCase("CheckOneAuth")) {
            return "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP";
        } else if (extra.equalsIgnoreCase("login")) {
            return "AuthenticationAPI?operation=login&PRODUCT_NAME=ADSSP";
        }
        return null;
    }


    /**
     * The first matching LOAD value wins. Any LOAD not listed goes to nextActivityClass, unless
     * isRsaAuthenticator matches. The RESPONSE extra is attached only in the choose-authenticator
     * branch and the fallback branch.
     */
    public static Intent createActivityIntent(JSONObject jsonResponse,
                                              Context context, Activity activity, Class nextActivityClass) {
        Intent intent = null;
        try {
            String load = jsonResponse.optString("LOAD");
            String authName = jsonResponse.optString("AUTHENTICATOR_NAME");
            if (load.equals("Result")) {
                intent = new Intent(context, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward, finishing the
                // activities above it, instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (load.equals("N/A")) {
                intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (load.equals("authenticators/choose-authenticator")) {
                intent = new Intent(context,
                        ChooseVerifyModeActivity.class);
                String data = jsonResponse.toString();
                intent.putExtra("RESPONSE", data);
            }
            else if (load.equals("EnterUserRP")) {
                intent = new Intent(context, VerifyUserActivity.class);
                intent.putExtra("OPERATION", "reset");
            }
            else if (load.equals("EnterUserUA")) {
                intent = new Intent(context, VerifyUserActivity.class);
                intent.putExtra("OPERATION", "unlock");
            }
            else if (load.equals("selfservice-components/user-verification") && jsonResponse.optString("OPERATION").equalsIgnoreCase("reset")) {
                intent = new Intent(context, VerifyUserActivity.class);
                intent.putExtra("OPERATION", "reset");
            }
            else if (load.equals("selfservice-components/user-verification") && jsonResponse.optString("OPERATION").equalsIgnoreCase("unlock")) {
                intent = new Intent(context, VerifyUserActivity.class);
                intent.putExtra("OPERATION", "unlock");
            }
            else {
                if (isRsaAuthenticator(load, authName)) {
                    // The status is read from eSTATUS here, while createNextIntent reads sSTATUS.
                    // A new-PIN status opens RSAPinActivity, a next-code status opens
                    // RSAPasscodeActivity with NEXT_PASSCODE true, and any other status opens
                    // RSAPasscodeActivity plainly.
                    String eSTATUS = jsonResponse.optString("eSTATUS");
                    if (eSTATUS.equals("adssp.login.tfa.rsa_new_pin_required")) {
                        intent = new Intent(context, RSAPinActivity.class);
                    } else if (eSTATUS.equals("adssp.login.tfa.rsa_next_code_required")) {
                        intent = new Intent(context,
                                RSAPasscodeActivity.class);
                        intent.putExtra("NEXT_PASSCODE", true);
                    } else {
                        intent = new Intent(context,
                                RSAPasscodeActivity.class);
                    }
                } else {
                    intent = new Intent(context, nextActivityClass);
                }
                String data = jsonResponse.toString();
                intent.putExtra("RESPONSE", data);
            }
            // This runs only after an intent has been chosen. When an exception is thrown, it is
            // skipped and the method returns null.
            NotificationHelper.clearAcceptPending();
        }
        catch (Exception e){
            Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
            return null;
        }
        return intent;
    }

    /**
     * A top-level PERMITED_FIELDS object takes precedence, and its FORWARD alone decides the
     * target. Otherwise the else-if chain is tried in order and the first match wins. When no
     * branch sets an intent, putExtra below throws and the catch returns null. The UnAvailable and
     * result-page branches return early, without the RESPONSE extra, the NEXT_ACTIVITY write or
     * clearAcceptPending.
     */
    public static Intent createNextIntent(JSONObject jsonResponse,
                                          String nextActivityTag, Context context)  {
        Intent intent = null;
        try {
            String load = jsonResponse.optString("LOAD");
            String authName = jsonResponse.optString("AUTHENTICATOR_NAME");

            // If PERMITED_FIELDS is present but has no FORWARD, or FORWARD is not one of the
            // values handled here, the method also ends with null.
            if (jsonResponse.has("PERMITED_FIELDS")) {
                JSONObject pageSpecificMeta = jsonResponse.optJSONObject("PERMITED_FIELDS");
                if (pageSpecificMeta.has("FORWARD")) {
                    String forward = pageSpecificMeta.getString("FORWARD");
                    // the forward target also drives the NEXT_ACTIVITY check below
                    load = forward;
                    if (forward.equals("Enrollment")) {
                        intent = AppUtils.createEnrollmentIntent(
                                context, jsonResponse, true);
                    }
                    else if(forward.equals("ChangePwd")){
                        intent = AppUtils.createChangePasswordIntent(context, jsonResponse, true);
                    } else if ((forward.equalsIgnoreCase("UnAvailable") && pageSpecificMeta.has("SHOW_BACKUP_VC_MANAGE") && pageSpecificMeta.optBoolean("SHOW_BACKUP_VC_MANAGE"))) {
                        intent = AppUtils.createBackUpCodeIntent(context, jsonResponse, true);
                    }
                    else if (forward.equalsIgnoreCase("UnAvailable")) {
                        intent = new Intent(context, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        return intent;
                    }
                    // PUSH_ALERT is stored as the string "true", not as a boolean extra, so
                    // readers must fetch it as a string.
                    intent.putExtra("PUSH_ALERT", "true");
                }
            } else if (load.equals("UMCP") || (jsonResponse.has("FORWARD") && jsonResponse.optString("FORWARD").equals("UMCP"))) {
                intent = AppUtils.createUmcpIntent(context, jsonResponse);
            }
            else if((load.equals("VERIFICATION_SUCCESS") && nextActivityTag.equalsIgnoreCase("reset")) || (load.equalsIgnoreCase("selfservice-components/reset-password"))) {
                intent = AppUtils.createResetPasswordIntent(context, jsonResponse);
            }
            else if((load.equals("VERIFICATION_SUCCESS") && nextActivityTag.equalsIgnoreCase("unlock")) || (load.equalsIgnoreCase("selfservice-components/unlock-account"))) {
                intent = AppUtils.createUnlockAccountIntent(context, jsonResponse);
            }
            else if (load.equals("authenticators/choose-authenticator")) {
                intent = new Intent(context,
                        ChooseVerifyModeActivity.class);
            }

            else if (load.equals("ResetPassword")) {
                intent = AppUtils.createResetPasswordIntent(context,jsonResponse);
            }
            else if (load.equals("UnlockAccount")) {
                intent = AppUtils.createUnlockAccountIntent(context,jsonResponse);
            }
            else if (load.equals("selfservice-components/result-page")) {
                // The result page has no target activity. The empty intent only carries
                // IS_SECURE_LINK to the alert, and the 18 passed below is handed to
                // showAlertForResult unchanged.
                intent = new Intent();
                // An AUTH_TOKEN on the result page is saved encrypted, together with the current
                // build number.
                if(jsonResponse.has("AUTH_TOKEN")) {
                    AppUtils.putEncryptedString("AUTH_TOKEN", jsonResponse.getString("AUTH_TOKEN"));
                    AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
                }
                String displayMessage;
                // When SL_STATUS is present, the message comes from its nested DISPLAY_MESSAGE and
                // the intent is flagged IS_SECURE_LINK. Otherwise the message comes from the
                // top-level DISPLAY_MESSAGE.
                if(jsonResponse.has("SL_STATUS")){
                    displayMessage = jsonResponse.optJSONObject("SL_STATUS").optString("DISPLAY_MESSAGE");
                    intent.putExtra("IS_SECURE_LINK",true);
                }
                else
                {
                    displayMessage = jsonResponse.optString("DISPLAY_MESSAGE");
                }
                // the message may be a string resource name; fall back to the raw text
                try {
                    // getIdentifier returns 0 when no string resource has that name, and
                    // getString(0) then throws, so the catch keeps the text as sent.
                    int id = context.getResources().getIdentifier(displayMessage, "string",
                            context.getPackageName());
                    displayMessage = "" + context.getResources().getString(id);
                } catch (Exception e){
                    displayMessage = "" + displayMessage;
                }

                // context must be an Activity here. Any other Context makes the cast throw, and
                // the method returns null.
                CommonViewUtil.showAlertForResult((Activity) context, displayMessage, intent, 18);
                return intent;
            }
            else if ((load.equals("authenticators/sms-authenticator") || load.equalsIgnoreCase("authenticators/mail-authenticator")) && !jsonResponse.optBoolean("RESEND_OTP")) {
                intent = new Intent(context, MailSMSCodeActivity.class);
            }
            else if (load.equals("VerifyCode") || authName.equalsIgnoreCase("VerifyCodeSMS") || authName.equalsIgnoreCase("Mail Authentication")) {
                intent = new Intent(context,
                        VerificationCodeActivity.class);
                // ENABLE_RESEND is copied into preferences as a string, and becomes an empty
                // string when the field is absent.
                AppUtils.putStringPref("ENABLE_RESEND", jsonResponse.optString("ENABLE_RESEND"));
            } else if (load.equals("authenticators/sqa-authenticator") || authName.equalsIgnoreCase("SecurityQA")) {
                intent = new Intent(context,
                        SecurityQAActivity.class);
                // QUESTION_MODE tells SecurityQAActivity which question flow it serves, since the
                // ADSecurityQA branch opens the same activity.
                intent.putExtra("QUESTION_MODE", "authenticators/sqa-authenticator");
            } else if (load.equals("authenticators/google-authenticator")) {
                intent = new Intent(context,
                        MobAuthCodeActivity.class);
            } else if (load.equals("authenticators/custom-totp-auth-authenticator")) {
                intent = new Intent(context,
                        CustomTOTPCodeActivity.class);
            }  else if (load.equals("authenticators/zoho-one-auth-authenticator")) {
                intent = new Intent(context,
                        ZohoOneAuthActivity.class);
            }   else if (load.equals("authenticators/yubikey-authenticator")) {
                intent = new Intent(context,
                        YubikeyActivity.class);
            } else if (load.equals("authenticators/microsoft-authenticator")) {
                intent = new Intent(context,
                        MSAuthCodeActivity.class);
            } else if (load.equals("authenticators/duo-authenticator")) {
                intent = new Intent(context, DuoActivity.class);
            } else if (isRsaAuthenticator(load, authName)) {
                String sSTATUS = jsonResponse.optString("sSTATUS");
                if (sSTATUS.equals("adssp.login.tfa.rsa_new_pin_required")) {
                    intent = new Intent(context, RSAPinActivity.class);
                } else if (sSTATUS.equals("adssp.login.tfa.rsa_next_code_required")) {
                    intent = new Intent(context,
                            RSAPasscodeActivity.class);
                    intent.putExtra("NEXT_PASSCODE", true);
                } else {
                    intent = new Intent(context,
                            RSAPasscodeActivity.class);
                }
            } else if (load.equals("authenticators/radius-authenticator") || authName.equals("RADIUS") || authName.equals("AzureNPSMFA")) {
                intent = new Intent(context, RadiusActivity.class);
            } else if (load.equals("authenticators/push-authenticator") || authName.equals("PUSH_NOTIFICATION_AUTH")) {
                // Push and fingerprint share OneAuthActivity, and MOBILE_ONE_AUTH_NAME tells it
                // which mode to run.
                intent = new Intent(context, OneAuthActivity.class);
                intent.putExtra("MOBILE_ONE_AUTH_NAME", "PUSH_NOTIFICATION_AUTH");
            } else if (load.equals("authenticators/finger-authenticator") || authName.equalsIgnoreCase("FINGER_PRINT_AUTH")) {
                intent = new Intent(context, OneAuthActivity.class);
                intent.putExtra("MOBILE_ONE_AUTH_NAME", "FINGER_PRINT_AUTH");
            }else if (load.equals("ADSecurityQA") || authName.equals("ADSecurityQA") ){
                intent = new Intent(context, SecurityQAActivity.class);
                intent.putExtra("QUESTION_MODE", "ADSecurityQA");
            } else if (load.equals("verify-saml") || load.equals("SAML_IDP_AUTH")) {
                intent = new Intent(context, SAMLAuthActivity.class);
            }
            // load holds the FORWARD value when PERMITED_FIELDS supplied one. NEXT_ACTIVITY is set
            // to PUSH_NOTIFICATION_AUTH only on an exact match, and each call that reaches this
            // line clears it otherwise.
            if(load.equals("PUSH_NOTIFICATION_AUTH")){
                AppUtils.putStringPref("NEXT_ACTIVITY","PUSH_NOTIFICATION_AUTH");
            }else {
                AppUtils.putStringPref("NEXT_ACTIVITY","");
            }
            NotificationHelper.clearAcceptPending();
            String data = jsonResponse.toString();
            intent.putExtra("RESPONSE", data);
        }
        catch (Exception e){
            Log.d("ADSSPApplication", " Exception occurred:  "+e.getMessage());
            return null;
        }
        return intent;
    }

    /**
     * LOAD must match exactly, while the authenticator name matches "RSA" in any case.
     */
    private static boolean isRsaAuthenticator(String load, String authName) {
        return load.equals("authenticators/rsa-authenticator") || authName.equalsIgnoreCase("RSA");
    }

    /**
     * JSONObject.get throws on a missing key, and a cast throws on a type other than String or
     * Boolean. Either way the catch returns true, so incomplete data counts as blocked. Otherwise
     * the result is true only when ENFORCE_PWD_HIS is "1", USER_CANT_CP is false, HIDE_OLD_PWD is
     * "0", and ONLY_PWD_EXPIRED is "0", or is "1" with USER_PWD_EXPIRED true. For example, "1",
     * false, "0", "1" with an expired password gives true, and the same with a password that has
     * not expired gives false.
     */
    public static boolean isPasswordChangeBlocked(JSONObject loginResponse) {
        try {
            String onlyExpired = (String) loginResponse.get("ONLY_PWD_EXPIRED");
            String hideOldPswd = (String) loginResponse.get("HIDE_OLD_PWD");
            String enforceHistory = (String) loginResponse.get("ENFORCE_PWD_HIS");
            Boolean pwdResetAllowed = (Boolean) loginResponse.get("USER_CANT_CP");
            Boolean isPwdExpired = (Boolean) loginResponse.get("USER_PWD_EXPIRED");
            if ("1".equals(enforceHistory) && !pwdResetAllowed && hideOldPswd.equals("0")) {
                if ("0".equals(onlyExpired))
                    return true;
                else if ("1".equals(onlyExpired) && isPwdExpired) {
                    return true;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }


    /**
     * This behaves the same as isDigitsOfLength(code, 6). For example, "123456" passes, while
     * "12345a" and "1234567" fail.
     */
    public static boolean isValidSixDigitCode(String code) {
        if (isNotBlank(code) && code.length() == 6) {
            // TextUtils.isDigitsOnly accepts every character that Character.isDigit accepts, not
            // only ASCII 0 to 9.
            if (!TextUtils.isDigitsOnly(code)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isNotBlank(String string) {
        return !AppUtils.isNullOrEmpty(string);
    }

    public static boolean isDigitsOfLength(String code, int length) {
        if (isNotBlank(code) && code.length() == length) {
            if (!TextUtils.isDigitsOnly(code)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * NEW_PASSWORD and confirmPassword must be present in the map, because toString on a missing
     * entry throws and nothing here catches it. OLD_PASSWORD is optional and is passed on as null.
     * The checks run in order (new password, confirmation, match, then policy), and only the first
     * failure is shown.
     */
    public static boolean validatePasswordForm(HashMap setPasswordForm, boolean fetchPolicy, Activity activity, int msgAlign) {
        String errorMessage = "";
        boolean hasError = false;
        Boolean alignment = false;

        String newPassword = setPasswordForm.get("NEW_PASSWORD").toString();
        String reEnterPassword = setPasswordForm.get("confirmPassword").toString();
        String oldPassword = setPasswordForm.get("OLD_PASSWORD") != null ? setPasswordForm.get("OLD_PASSWORD").toString() : null;

        if (AppUtils.isNullOrEmpty(newPassword)) {
            errorMessage = activity.getResources().getString(ResourceIds.newPasswordRequired);
            hasError = true;
        } else if (AppUtils.isNullOrEmpty(reEnterPassword)) {
            errorMessage = activity.getResources().getString(ResourceIds.confirmPasswordRequired);
            hasError = true;
        } else if (!reEnterPassword.equals(newPassword)) {
            errorMessage = activity.getResources().getString(ResourceIds.passwordMismatch);
            hasError = true;
        } else if (!fetchPolicy || (errorMessage = PasswordStrengthChecker.getPolicyMessage(newPassword, oldPassword, activity)) == null) {
            errorMessage = "";
        } else {
            alignment = true;
            hasError = true;
        }

        if (hasError) {
            CommonViewUtil.showAlertAligned(activity, errorMessage, alignment);
            return false;
        }
        return true;
    }

    /**
     * DOMAIN_NAME, USER_NAME and SHOW_DOMAIN must all be present, or get throws JSONException to
     * the caller. SHOW_DOMAIN must also be a Boolean for the cast to succeed.
     */
    public static boolean validateUserName(JSONObject loginPageFields, Activity activity, int msgAlign) throws JSONException {
        boolean hasError = false;

        String selectedDomain = (String) loginPageFields.get("DOMAIN_NAME");
        String userName = (String) loginPageFields.get("USER_NAME");
        boolean showDomain = (boolean) loginPageFields.get("SHOW_DOMAIN");
        String errorMessage = null;

        if (AppUtils.isNullOrEmpty(userName)) {
            errorMessage = activity.getResources().getString(ResourceIds.userNameRequired);
            hasError = true;
        } else if (showDomain == true && (!userName.contains("@") && !userName.contains("\\")) && (selectedDomain.equals("--"))) {
            errorMessage = activity.getResources().getString(ResourceIds.domainRequired);
            hasError = true;
        }
        if (hasError && errorMessage != null) {
            CommonViewUtil.showAlert(activity, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * The key must be 32 to 48 characters long, counting both ends, and made only of ASCII
     * letters. For example, 32 letters pass, while 31 letters, or 40 characters that include a
     * digit, fail.
     */
    public static boolean isValidLetterKey(String key) {
        if (isNotBlank(key)) {
            if(key.length()>=32 && key.length()<=48){
                if(!key.matches("^[a-zA-Z]*$")){
                    return false;
                }else{
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
