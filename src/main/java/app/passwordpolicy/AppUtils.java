/*
 * Gathers static helpers shared by the app's screens: typed access to a plain and an encrypted
 * preference store, build gates read from the stored "BUILD_NO", header maps carrying the device
 * id and HMAC-signed tokens, and sorting of JSON replies into success flags and localized error
 * text. It also sets process-wide HTTPS and cookie defaults and builds the intents that open the
 * next screen. initPrefs, directly or through initActivity, must run before any preference helper,
 * since all of them use the static stores. The stored build number selects signed or plain headers
 * and which screen classes the intent factories load. Logout posts, waits for the reply, clears
 * the token on success and returns home.
 */
package app.passwordpolicy;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvodex.adssp.passwordselfservice.ColorResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.account.BackUpCodeAuthActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeSendMailActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.ChangePasswordActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.EnrollmentActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.UMCPActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.loginflow.FlowCodes;
import app.network.ServerPostTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import crypto.CryptoUtils;
import app.net.ActivityListener;
import app.net.TlsSocketFactory;

/**
 * Being abstract, the class cannot be instantiated; every member is static, so the only shared
 * state is the four static fields below and their initialization order.
 */
public abstract class AppUtils implements FlowCodes
{

    /**
     * Plain default shared preferences, set by initPrefs and null until then; every plain accessor
     * (getInt, getStringPref, putStringPref and the rest) dereferences it without a null check.
     */
    private static SharedPreferences prefs;
    /**
     * Encrypted store created by initPrefs; it stays null if key or file creation fails there, and
     * then the encrypted accessors catch the resulting exception, log it and fall back to their
     * defaults.
     */
    private static SharedPreferences encryptedPrefs;
    /**
     * Created lazily by getCookieManager; storeCookies uses this field directly, so
     * getCookieManager must have run first.
     */
    static CookieManager cookieManager;
    /**
     * Set by initSslSocketFactory; openHttpsConnection retries that setup on each call while this
     * is still null.
     */
    private static SSLSocketFactory sslSocketFactory;

    public static int getInt(String key, int defaultValue)
    {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Checks only the single entry that getRunningTasks(1) returns. The result is true when this
     * process reports foreground or visible importance and that task's top activity belongs to the
     * package named below, compared ignoring case. An empty task list makes get(0) throw, and that
     * exception reaches the caller.
     */
    public static Boolean isAppInForeground(Context context)
    {
        Boolean isInForeground = false;

        ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);

        if (isAppInForegroundProcess() && runningTaskInfo.topActivity.getPackageName().toString().equalsIgnoreCase("com.calvodex.adssp.passwordselfservice"))
        {
            isInForeground = true;
        }

        Log.d("APP RUNNING", isInForeground + "");

        return isInForeground;
    }

    public static Boolean isAppRunningInTasks(Context context)
    {
        Boolean isInForeground = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans up to 20 tasks and stops at the first whose top activity is in the app package.
        // The process-importance check is repeated on each pass, so a process that is neither
        // foreground nor visible yields false whatever the tasks show.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(20);

        for (int j = 0; j < taskInfo.size(); j++)
        {

            ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(j);

            if (isAppInForegroundProcess() && runningTaskInfo.topActivity.getPackageName().toString().equalsIgnoreCase("com.calvodex.adssp.passwordselfservice"))
            {
                isInForeground = true;
                break;
            }
        }

        Log.d("APP RUNNING", isInForeground + "");

        return isInForeground;
    }

    public static boolean isInstalledFromStore(Context context)
    {
        final List<String> validInstallers = new ArrayList<String>(Arrays
                .asList("com.android.vending", "com.google.android.feedback"));

        // A list with valid installers package name

        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // A null installer name, which the package manager returns when no installer is recorded,
        // gives false before the list is consulted.
        return installer != null && validInstallers.contains(installer);
    }

    public static String getStringOrDefault(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    /**
     * The build gates compare the stored "BUILD_NO" value from getBuildNo. With nothing stored it
     * reads 0, so every isBuildAbove check is false and isBuildBelow6309 is true.
     */
    public static boolean isBuildAbove6505()
    {
        return (AppUtils.getBuildNo() > 6505) ? true : false;
    }

    /**
     * Returns the encrypted "DEVICE_UNIQUE_ID" when present, otherwise the platform ANDROID_ID.
     * When the encrypted "DEVICE_ID" is null, empty or the text "null", ANDROID_ID is first copied
     * into all three id keys through saveDeviceId. Later calls return that stored copy even if
     * ANDROID_ID changes.
     */
    public static String getDeviceId(Context context)
    {
        String deviceUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(AppUtils.isNullOrEmpty(AppUtils.getEncryptedString("DEVICE_ID"))){
            saveDeviceId(deviceUniqueId);
        }

        return AppUtils.getEncryptedStringOrDefault("DEVICE_UNIQUE_ID", deviceUniqueId);
    }

    public static boolean isBuildBelow6309()
    {
        return (AppUtils.getBuildNo() < 6309) ? true : false;
    }

    /**
     * Above build 6501 the id is Base64-encoded without line breaks and stored under "DEVICE_ID";
     * at or below 6501 it goes in plain under "DEVICE_UNIQUE_ID". useStringFlow picks the value
     * shape: the bare string, or a one-element list for maps whose values are lists.
     */
    public static void putDeviceId(Context context, HashMap map, boolean useStringFlow)
    {
        String deviceIdString = getDeviceId(context);
        if (isBuildAbove6501())
        {
            deviceIdString = CryptoUtils.encodeToString(deviceIdString.getBytes(), Base64.NO_WRAP);
            if (useStringFlow)
            {
                map.put("DEVICE_ID", deviceIdString);
            }
            else
            {
                ArrayList<String> deviceId = new ArrayList<>();
                deviceId.add(deviceIdString);
                map.put("DEVICE_ID", deviceId);
            }
        }
        else
        {
            if (useStringFlow)
            {
                map.put("DEVICE_UNIQUE_ID", deviceIdString);
            }
            else
            {
                ArrayList<String> deviceId = new ArrayList<>();
                deviceId.add(deviceIdString);
                map.put("DEVICE_UNIQUE_ID", deviceId);
            }
        }
    }

    public static boolean isChinaTimeZone()
    {
        // Matches the default time zone ID against two names, ignoring case. Any other zone,
        // including a fixed-offset ID with the same offset, gives false.
        return ("Asia/Shanghai".equalsIgnoreCase(TimeZone.getDefault().getID()) || "Asia/Urumqi".equalsIgnoreCase(TimeZone.getDefault().getID())) ? true : false;
    }

    /**
     * Differs from putDeviceId only on builds at or below 6501, where the plain id is still stored
     * under "DEVICE_ID" rather than "DEVICE_UNIQUE_ID".
     */
    public static void putLegacyDeviceId(Context context, HashMap map, boolean useStringFlow)
    {
        String deviceIdString = AppUtils.getDeviceId(context);
        if (AppUtils.isBuildAbove6501())
        {
            deviceIdString = CryptoUtils.encodeToString(deviceIdString.getBytes(), Base64.NO_WRAP);
            if (useStringFlow)
                map.put("DEVICE_ID", deviceIdString);
            else
            {
                ArrayList<String> deviceId = new ArrayList<>();
                deviceId.add(deviceIdString);
                map.put("DEVICE_ID", deviceId);
            }
        }
        else
        {
            if (useStringFlow)
                map.put("DEVICE_ID", deviceIdString);
            else
            {
                ArrayList<String> deviceId = new ArrayList<>();
                deviceId.add(deviceIdString);
                map.put("DEVICE_ID", deviceId);
            }
        }
    }

    /**
     * Looks at the primary locale only: the single configuration locale before API 24, and the
     * first entry of the locale list from API 24 on. Locale.CHINA and Locale.TAIWAN share the
     * language code "zh", so any "zh" locale counts. An empty locale list gives false.
     */
    public static boolean isChineseLocale(Activity activity)
    {
        boolean isChineseLocale;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            String lang = activity.getResources().getConfiguration().locale.getLanguage();
            String country = activity.getResources().getConfiguration().locale.getCountry();

            if (lang.equalsIgnoreCase(Locale.CHINA.getLanguage()) || lang.equalsIgnoreCase(Locale.TAIWAN.getLanguage()) || (country.equalsIgnoreCase("") && (country.equalsIgnoreCase(Locale.CHINA.getCountry()) || country.equalsIgnoreCase(Locale.TAIWAN.getCountry()))))
            {
                isChineseLocale = true;
            }
            else
            {
                isChineseLocale = false;
            }
        }
        else
        {
            LocaleList localeList = activity.getResources().getConfiguration().getLocales();
            if (localeList.size() > 0)
            {
                String lang = localeList.get(0).getLanguage();
                String country = localeList.get(0).getCountry();

                if (lang.equalsIgnoreCase(Locale.CHINA.getLanguage()) || lang.equalsIgnoreCase(Locale.TAIWAN.getLanguage()) || (country.equalsIgnoreCase("") && (country.equalsIgnoreCase(Locale.CHINA.getCountry()) || country.equalsIgnoreCase(Locale.TAIWAN.getCountry()))))
                {
                    isChineseLocale = true;
                }
                else
                {
                    isChineseLocale = false;
                }
            }
            else
            {
                isChineseLocale = false;
            }

        }

        return isChineseLocale;
    }

    /**
     * Returns the view id names to clear for one screen class name and one error code, or null
     * when either the class name or the code is absent from the table. The table is rebuilt on
     * every call. The change-password and UMCP screens share one inner map, so both clear the same
     * fields. clearFieldsForErrors resolves the names to views.
     */
    public static String[] getErrorFieldNames(String activityName, String errorCode) throws JSONException
    {

        JSONObject chPasswdActivityErrorMap = new JSONObject().put("adssp.custom.error.text.change_password_policy", new String[]{"txt_id_act_change_password_new_password", "txt_id_act_change_password_con_password"}).put("adssp_mobile_common_alert_password_mismatch", new String[]{"txt_id_act_change_password_new_password", "txt_id_act_change_password_con_password"}).put("adssp.custom.error.text.specified_network_password_not_correct", new String[]{"txt_id_act_change_password_old_password", "txt_id_act_change_password_new_password", "txt_id_act_change_password_con_password"});

        JSONObject loginActivityErrorMap = new JSONObject().put("adssp.login.common.error.invalid_login", new String[]{"txt_id_act_login_password"});

        JSONObject verifyUserActivityErrorObject = new JSONObject().put("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled", new String[]{"txt_id_act_verify_user_username"});

        JSONObject generalErrorMap = new JSONObject().put("com" +
                ".calvodex.adssp.passwordselfservice.selfservice.ChangePasswordActivity", chPasswdActivityErrorMap).put("com" +
                ".calvodex.adssp.passwordselfservice.selfservice.UMCPActivity", chPasswdActivityErrorMap).put("com.calvodex.adssp.passwordselfservice.authentication" +
                ".LoginActivity", loginActivityErrorMap).put("com" +
                ".calvodex.adssp.passwordselfservice.account.VerifyUserActivity", verifyUserActivityErrorObject);

        if (generalErrorMap.has(activityName) && generalErrorMap.getJSONObject(activityName)
                .has(errorCode))
        {
            return (String[]) generalErrorMap.getJSONObject(activityName).get(errorCode);
        }

        return null;
    }

    public static Boolean isDeviceRooted()
    {

        boolean isEmu = false;

        try
        {
            // The checks short-circuit in this order, so the su lookup process is started only
            // when neither the build tags nor the file checks already report true. Any exception
            // leaves the result false.
            isEmu = isTestBuild() || hasSuperuserFile() || hasSuBinary();
        }
        catch (Exception e)
        {

        }

        return isEmu;
    }

    /**
     * The msisdn is Base64-encoded and always stored under "DEVICE_ID". A non-empty token also
     * gets the request signed: the part of url before "?" becomes the path, e.g.
     * "AuthenticationAPI?operation=logout" gives "/RestAPI/AuthenticationAPI". The hex HMAC from
     * signRequest is then Base64-encoded into "ONE_AUTH_UNIQUE_TOKEN". An empty token leaves that
     * key unset.
     */
    public static void putAuthHeaders(Date date, HashMap map, String msisdnPlainString, String uniqueToken, String url, boolean useStringFlow)
    {
        String msisdn = CryptoUtils.encodeToString(msisdnPlainString.getBytes(), Base64.NO_WRAP);
        if (!uniqueToken.isEmpty())
        {
            // Without "?" indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
            // which this method does not catch.
            String apiUrl = "/RestAPI/" + url.substring(0, url.indexOf("?"));
            String authenticationHeader = AppUtils.signRequest(date, "POST", msisdn, apiUrl, uniqueToken);

            if (useStringFlow)
            {
                map.put("ONE_AUTH_UNIQUE_TOKEN", CryptoUtils.encodeToString(authenticationHeader.getBytes(), Base64.NO_WRAP));
            }
            else
            {
                List<String> unique = new ArrayList<>();
                List<String> msisdnPlain = new ArrayList<>();
                unique.add(CryptoUtils.encodeToString(authenticationHeader.getBytes(), Base64.NO_WRAP));
                map.put("ONE_AUTH_UNIQUE_TOKEN", unique);
            }
        }

        if (useStringFlow)
        {
            map.put("DEVICE_ID", msisdn);
        }
        else
        {
            List<String> msisdnPlain = new ArrayList<>();
            msisdnPlain.add(msisdn);
            map.put("DEVICE_ID", msisdnPlain);
        }
    }

    /**
     * True only when content parses as a JSON object holding "ERROR" or "PING_ERROR". Text that is
     * not JSON, or null, gives false rather than an exception.
     */
    public static boolean hasErrorJson(String content)
    {
        boolean hasErrorJson = false;
        try
        {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("ERROR") || jsonObject.has("PING_ERROR"))
            {
                hasErrorJson = true;
            }
        }
        catch (Exception e)
        {

        }
        return hasErrorJson;
    }

    /**
     * Reads from the encrypted store with false as the default. If initPrefs could not create that
     * store, the exception is logged and false is returned.
     */
    public static boolean getBooleanPref(String key)
    {
        boolean value = false;
        try
        {
            value = encryptedPrefs.getBoolean(key, false);
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
        return value;
    }

    public static boolean hasErrorCode(String content)
    {
        boolean hasError = false;
        try
        {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("ERROR_CODE"))
            {
                hasError = true;
            }
        }
        catch (Exception e)
        {

        }
        return hasError;
    }

    /**
     * Returns "" both for a missing key and when the encrypted store is unavailable, so callers
     * test with isNullOrEmpty and cannot tell the two cases apart.
     */
    public static String getEncryptedString(String key)
    {
        String value = "";
        try
        {
            value = encryptedPrefs.getString(key, "");
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
        return value;
    }

    /**
     * Each screen maps to its known error codes joined with "-" into one string. The test is
     * String.contains on that string, so a code counts for a screen when it appears anywhere in
     * that text. Unknown screen names give false, and exceptions are logged and give false.
     */
    public static boolean hasErrorForActivity(String activityName, String error)
    {
        try
        {
            JSONObject errorMap = new JSONObject().put("com.calvodex.adssp.passwordselfservice.authentication.LoginActivity", "adssp.login.common.error.invalid_login").put("com.calvodex.adssp.passwordselfservice.selfservice.ChangePasswordActivity", "adssp.custom.error.text.change_password_policy-" + "adssp.custom.error.text.specified_network_password_not_correct-adssp_mobile_common_alert_password_mismatch").put("com.calvodex.adssp.passwordselfservice.selfservice.UMCPActivity", "adssp.custom.error.text.change_password_policy-" + "adssp.custom.error.text.specified_network_password_not_correct-adssp_mobile_common_alert_password_mismatch").put("com" +
                    ".calvodex.adssp.passwordselfservice.account.VerifyUserActivity", "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
            if (errorMap.has(activityName) && errorMap.getString(activityName).contains(error))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
        return false;
    }

    /**
     * The result starts as "", not defaultValue. When reading the encrypted store throws, for
     * example because it was never created, the caller gets "" rather than its default.
     */
    public static String getEncryptedStringOrDefault(String key, String defaultValue)
    {
        String value = "";
        try
        {
            value = encryptedPrefs.getString(key, defaultValue);
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
        return value;
    }

    /**
     * Expired means both keys are present and ERROR_CODE reads exactly "00001006".
     */
    public static boolean isSessionExpired(JSONObject json) throws JSONException
    {
        return json.has("STATUS_MESSAGE") && json.has("ERROR_CODE") && json.getString("ERROR_CODE").equals("00001006");
    }

    public static SharedPreferences getEncryptedPrefs()
    {
        return encryptedPrefs;
    }

    /**
     * Compares against the value saved by setLastConfiguredTime, ignoring case. Before anything is
     * saved the stored value is "", so any non-empty newTime, and also null, counts as changed.
     */
    public static boolean isConfigTimeChanged(String newTime)
    {
        return getStringPref("LAST_CONFIGURED_TIME").equalsIgnoreCase(newTime) ? false : true;
    }

    /**
     * Passes false, so a response without PROFILE_IMAGE keeps whatever image is already stored.
     */
    public static Intent createEnrollmentIntent(Context context, JSONObject responseObject)
    {
        return createEnrollmentIntent(context, responseObject, false);
    }

    public static boolean isBuildAbove6111()
    {
        return (AppUtils.getBuildNo() > 6111) ? true : false;
    }

    /**
     * Stores the profile image from the response as a side effect, then attaches the JSON as the
     * "RESPONSE" extra. If either step throws, the intent is still returned, without the extra
     * when the first step failed. Passing true for the flag clears a stored image when the
     * response has none.
     */
    public static Intent createEnrollmentIntent(Context context, JSONObject responseObject, Boolean isBuildAbove6300)
    {
        Intent intent = new Intent(context, EnrollmentActivity.class);
        if (responseObject != null)
        {
            try
            {
                storeProfileImage(responseObject, isBuildAbove6300);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {

            }
        }
        return intent;
    }

    /**
     * Treats null, blank text and the literal "null" after trimming as empty, so "  null " is
     * empty while "nul" is not.
     */
    public static boolean isNullOrEmpty(String data)
    {
        if (data == null || data.trim().equals("null") || data.trim().equals(""))
        {
            return true;
        }
        return false;
    }

    /**
     * Turns a failed reply into display text formatted with previousMethodName. Input that is not
     * JSON gets the generic technical message. An "ERROR" value becomes the text to classify and
     * is reparsed as JSON. If that reparse fails, the raw ERROR text is classified, so
     * {"ERROR":"java.net.UnknownHostException: x"} ends in the unknown-host message. A
     * "RESPONSE_CODE" takes precedence over all the name checks.
     */
    public static String getErrorMessage(Activity activity, String response, String previousMethodName)
    {
        JSONObject json;
        try
        {
            json = new JSONObject(response);
        }
        catch (Exception e)
        {
            return MessageFormat.format(activity.getResources().getString(ResourceIds.techErrorMessage),previousMethodName);
        }
        String lastError = response;
        boolean hasResponseCode = false;
        try
        {
            if (json.has("ERROR"))
            {
                lastError = json.getString("ERROR");
                json = new JSONObject(json.getString("ERROR"));
            }
            if (json.has("RESPONSE_CODE"))
            {
                lastError = json.getString("RESPONSE_CODE");
                hasResponseCode = true;
            }
        }
        catch (Exception e)
        {
            hasResponseCode = false;
        }
        String message;
        try
        {
            if (hasResponseCode)
            {
                // Looks up the string resource named "adssp.mobile.reponse_code_" plus the code.
                // getFormattedString returns "" when there is no such resource, and then the bare
                // code is shown.
                String formattedString = getFormattedString(activity, "adssp.mobile.reponse_code_" + json.getString("RESPONSE_CODE"), previousMethodName);
                return formattedString.equals("") ? json.getString("RESPONSE_CODE") : formattedString;
            }
            else if (lastError.contains("javax.net.ssl.SSLHandshakeException"))
            {
                // The checks run top to bottom and stop at the first hit, so text naming both an
                // SSL handshake failure and a timeout gets the key-verification message.
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.techKeyVerifyFailed),
                        previousMethodName);
            }
            else if (lastError.contains("java.net.SocketTimeoutException") || lastError.contains("java.net.ConnectException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.techConnectionRefused),previousMethodName);
            }
            else if (lastError.contains("java.net.UnknownHostException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.techUnknownHost),previousMethodName);
            }
            else if (lastError.contains("java.net.MalformedURLException") || lastError.contains("java.lang.RuntimeException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.techErrorUrl),previousMethodName);
            }
            else if (lastError.contains("1202"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.loginError1202),previousMethodName);
            }
            else if (lastError.equals("00001007"))
            {
                // Reached when ERROR held exactly "00001007". That value fails to reparse as JSON,
                // so json is still the outer reply and its STATUS_MESSAGE is read. That message is
                // tried as a string resource name; getIdentifier gives 0 for an unknown name,
                // getString(0) throws, and the raw message is returned instead.
                String error = activity.getResources().getString(ResourceIds.userInactive);
                if (!json.has("STATUS_MESSAGE") || json.optString("STATUS_MESSAGE").isEmpty())
                {
                    return error;
                }
                error = json.optString("STATUS_MESSAGE");
                try
                {
                    int resId = activity.getResources().getIdentifier(error, "string", activity.getPackageName());
                    return "" + activity.getResources().getString(resId);
                }
                catch (Exception e)
                {
                    return error;
                }
            }
            else
            {
                // Anything unrecognized, including a plain text reply with no exception names,
                // gets the generic connection-failed message.
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.techConnectFailed),previousMethodName);
            }
        }
        catch (Exception ex)
        {
            return MessageFormat.format(activity.getResources().getString(ResourceIds.techErrorMessage),previousMethodName);
        }
        return message;
    }

    /**
     * Accepts only ASCII 0 to 9 (char codes 48 to 57), so other Unicode digits fail. An empty
     * string returns true because the loop never runs.
     */
    public static boolean isDigitsOnly(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) < 48 || str.charAt(i) > 57)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Adding 256 gives a three-digit hex value whose first digit is dropped, which pads every byte
     * to two digits. Byte 0x0A gives 10 + 256 = 266 = "10a", kept as "0a"; byte 0xFF gives 511 =
     * "1ff", kept as "ff". The & 0xFF undoes sign extension of negative bytes.
     */
    public static String toHex(byte[] bytes)
    {
        String hash = "";
        for (int i = 0; i < bytes.length; i++)
        {
            String hex = Integer.toString((bytes[i] & 0xFF) + 256, 16).substring(1);
            hash += hex;
        }
        return hash;
    }

    public static boolean isBuildAbove6501()
    {
        return AppUtils.getBuildNo() > 6501;
    }

    public static String getHostFromUrl(String url)
    {
        String[] urlSplit = url.split("/");
        String[] hostAndPort = urlSplit[2].split(":");
        return hostAndPort[0];
    }

    /**
     * Walks the codes in order and handles only the first one known for this screen. Each of that
     * code's field names is resolved as an "id" resource, that EditText is emptied, and the loop
     * stops. Returns true once a code matched, even when no field list exists. A missing view or
     * any other exception is logged and gives false.
     */
    public static boolean clearFieldsForErrors(Activity activity, String[] errorCodes)
    {
        String[] errorFieldNames;
        try
        {
            String activityName = activity.getClass().getName();
            boolean errorClearded = false;
            for (int i = 0; i < errorCodes.length; i++)
            {
                String errorCode = errorCodes[i];
                if (hasErrorForActivity(activityName, errorCode))
                {
                    errorClearded = true;
                    errorFieldNames = getErrorFieldNames(activityName, errorCode);
                    if (errorFieldNames != null)
                    {
                        for (int j = 0; j < errorFieldNames.length; j++)
                        {
                            String errorField = errorFieldNames[j];
                            EditText editText = ((EditText) activity.findViewById(activity.getResources().getIdentifier(errorField, "id", activity.getPackageName())));
                            editText.setText("");
                        }
                    }
                    break;
                }
            }
            return errorClearded;
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Only configures the connection and does not connect; both timeouts come from
     * getRequestTimeoutMs. Returns null when the URL is malformed or the opened connection is not
     * an HttpURLConnection, so callers must check for null.
     */
    public static HttpURLConnection openHttpConnection(String url)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            URL serverUrl = new URL(url);
            urlConnection = (HttpURLConnection) serverUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(AppUtils.getRequestTimeoutMs());
            urlConnection.setReadTimeout(AppUtils.getRequestTimeoutMs());
        }

        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
        return urlConnection;
    }

    /**
     * A host matches on "*", on an exact name, or as a subdomain of a listed name. A "*." entry
     * has its prefix stripped and then matches that name or a subdomain of it.
     */
    public static boolean isHostInList(String hostUrl, String hostList)
    {
        boolean isHostValid = false;
        try
        {
            URI uri = null;
            uri = new URI(hostUrl);
            String host = uri.getHost();
            // A URI without a host part gives false. That covers a relative path, or text such as
            // "host:80" that parses as a scheme and an opaque part. A URISyntaxException also
            // gives false. List entries are compared exactly as split, so a space after a comma
            // keeps that entry from matching.
            if (host != null)
            {
                String[] hostSplit = hostList.split(",");
                for (String subHost : hostSplit)
                {
                    if ("*".equals(subHost) || host.equals(subHost) || host.endsWith("." + subHost))
                    {
                        isHostValid = true;
                        break;
                    }
                    else if (subHost.startsWith("*."))
                    {
                        subHost = subHost.substring(2);
                        if (host.equals(subHost) || host.endsWith("." + subHost))
                        {
                            isHostValid = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
        return isHostValid;
    }

    /**
     * The first call installs the process-wide HTTPS socket factory and host verifier through
     * initSslSocketFactory, so every HttpsURLConnection opened afterwards in the process uses
     * them. An http URL fails the cast and, like a malformed URL, returns null.
     */
    public static HttpsURLConnection openHttpsConnection(String url)
    {
        HttpsURLConnection urlConnection = null;
        try
        {
            if (sslSocketFactory == null)
            {
                initSslSocketFactory();
            }
            URL serverUrl = new URL(url);
            urlConnection = (HttpsURLConnection) serverUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(AppUtils.getRequestTimeoutMs());
            urlConnection.setReadTimeout(AppUtils.getRequestTimeoutMs());
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
        return urlConnection;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            return false;
        else
            return true;
    }

    /**
     * Builds a one-key object {errorCode: errorMessage}; ("ERROR", "timeout") gives
     * {"ERROR":"timeout"}, which hasErrorJson and getErrorMessage recognize. If the put fails, the
     * fixed text "ERROR" is returned instead.
     */
    public static String buildErrorJson(String errorCode, String errorMessage)
    {
        String errorString = "ERROR";
        try
        {
            JSONObject errorJson = new JSONObject();
            errorJson.put(errorCode, errorMessage);
            errorString = errorJson.toString();
        }
        catch (Exception e)
        {

        }

        return errorString;
    }

    /**
     * Build.TAGS containing "test-keys" marks a build signed with test keys; null tags give false.
     */
    private static boolean isTestBuild()
    {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Joins the DISPLAY_MESSAGE of each STATUS entry, looked up as a string resource name. With
     * more than one entry, each text gets a leading newline and, when SOURCE is non-empty,
     * "SOURCE-" before it. A message that cannot be resolved, or whose entry lacks SOURCE, is
     * added as raw text. Each piece ends with a newline. Without a STATUS array the result is
     * null.
     */
    public static String getStatusMessages(JSONObject jsonObject, Activity activity)
    {
        try
        {
            String alertString = "";
            String[] statusMessageArray = AppUtils.getStatusArray(jsonObject);
            for (int alertMessage = 0; alertMessage < statusMessageArray.length; alertMessage++) {
                String alertMessageField = "";
                try {
                    int identifier = activity.getResources().getIdentifier(statusMessageArray[alertMessage], "string", activity.getPackageName());
                    alertMessageField = activity.getResources().getString(identifier);
                    if (statusMessageArray.length > 1) {
                        if (jsonObject.getJSONArray("STATUS").getJSONObject(alertMessage).getString("SOURCE").length() < 1) {
                            alertMessageField = "\n" + alertMessageField;
                        } else {
                            alertMessageField = "\n" + jsonObject.getJSONArray("STATUS").getJSONObject(alertMessage).getString("SOURCE") + "-" + alertMessageField;
                        }
                    }
                    alertString += alertMessageField + "\n";
                } catch (Exception e) {
                    alertString += statusMessageArray[alertMessage] + "\n";
                }
            }

            return alertString;
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns at the first of these paths that exists; any single one is enough.
     */
    private static boolean hasSuperuserFile()
    {
        String[] paths = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};

        for (String path : paths)
        {
            if ((new File(path)).exists()) return true;
        }
        return false;
    }

    /**
     * Above build 6206 the screen class comes from the authentication package, otherwise from the
     * backwardcompatibility copy. An activityName with no class in the chosen package throws
     * ClassNotFoundException to the caller.
     */
    public static Intent createAuthIntent(Context context, String activityName) throws ClassNotFoundException
    {
        Intent intent;
        if (AppUtils.isBuildAbove6206())
        {
            intent = new Intent(context, Class.forName("com.calvodex.adssp.passwordselfservice.authentication." + activityName));
        }
        else
        {
            intent = new Intent(context, Class.forName("com.calvodex.adssp.passwordselfservice.backwardcompatibility.authentication." + activityName));
        }
        return intent;
    }

    /**
     * Runs which su and treats any output line as a found binary. Every failure, including a
     * missing which binary, gives false. The finally block destroys the process on every path,
     * including the returns inside the try.
     */
    private static boolean hasSuBinary()
    {
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            if (in.readLine() != null)
                return true;
            else
                return false;
        }
        catch (Throwable t)
        {
            return false;
        }
        finally
        {
            if (process != null) process.destroy();
        }
    }

    /**
     * Gets the formatted string.
     *
     * @param activity   the activity
     * @param message    the message
     * @param methodName the method name
     * @return the formatted string
     */
    public static String getFormattedString(Activity activity, String message, String methodName)
    {
        try
        {
            // getIdentifier returns 0 for an unknown name and getString(0) then throws, so a
            // missing resource yields "" rather than an exception. Callers treat "" as not found.
            int resId = activity.getResources().getIdentifier(message, "string", activity.getPackageName());
            return MessageFormat.format(activity.getResources().getString(resId), methodName);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * A match on any one of these Build fields counts; null fields are skipped rather than
     * failing.
     */
    public static boolean isEmulator()
    {
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String manufacturing = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return (product != null && (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"))) || (model != null && (model.contains("Emulator") || model.contains("Android SDK"))) || (manufacturing != null && (manufacturing.contains("Genymotion") || manufacturing.contains("Genymobile"))) || (brand != null && (brand.startsWith("generic") || brand.equalsIgnoreCase("android")));
    }

    /**
     * When no "newAppToken" is stored, an older "FCM" value is copied over. Failing that, a token
     * request starts and its result is saved only when it completes, so this call returns "" and a
     * later call returns the saved token. A failed request is logged and stores nothing.
     */
    public static String getFcmToken()
    {
        String fcmToken = null;
        if (AppUtils.isNullOrEmpty(AppUtils.getEncryptedStringOrDefault("newAppToken", "")))
        {
            if (!AppUtils.isNullOrEmpty(AppUtils.getEncryptedString("FCM")))
            {
                putEncryptedString("newAppToken",AppUtils.getEncryptedString("FCM"));
            }
            else
            {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.w("ADSSPApplication", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        putEncryptedString("newAppToken", token);
                    }
                });
            }
        }
        fcmToken = AppUtils.getEncryptedStringOrDefault("newAppToken", "");
        return fcmToken;
    }

    /**
     * True until createShortcut stores "SHORTCUT_CREATED". Any stored value, even "false", counts
     * as created.
     */
    public static Boolean isShortcutNotCreated()
    {
        if (getStringPref("SHORTCUT_CREATED").equals(""))
        {
            return true;
        }
        return false;

    }

    /**
     * Above build 6501 the signed layout of putAuthHeaders is used with string values. Otherwise
     * the raw device id and the stored token are put as they are, even when the token is empty.
     */
    public static void putOneAuthHeaders(Date date, Context context, HashMap map, String url)
    {
        String msisdnValue = getDeviceId(context);
        String uniqueIdValue = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (isBuildAbove6501())
        {
            putAuthHeaders(date, map, msisdnValue, uniqueIdValue, url, true);
        }
        else
        {
            map.put("DEVICE_ID", msisdnValue);
            map.put("ONE_AUTH_UNIQUE_TOKEN",uniqueIdValue);
        }
    }

    /**
     * Returns false for empty input, or for a first STATUS entry of TYPE "ERROR" that has
     * DISPLAY_MESSAGE. Without STATUS, ERROR_CODE together with STATUS_MESSAGE or eSTATUS also
     * gives false. Only the first STATUS entry is checked, and a reply with STATUS skips the
     * ERROR_CODE tests. Input that is not a JSON object throws JSONException.
     */
    public static boolean isSuccessResponse(String output) throws JSONException
    {
        if (isNullOrEmpty(output))
        {
            return false;
        }
        JSONObject jsonObject = new JSONObject(output);

        if (jsonObject.has("STATUS"))
        {
            JSONArray array = (JSONArray) jsonObject.get("STATUS");
            if (array.length() > 0)
            {
                JSONObject obj = array.getJSONObject(0);
                if (obj.has("TYPE") && obj.has("DISPLAY_MESSAGE") && ((String) obj.get("TYPE")).equals("ERROR"))
                {
                    return false;
                }
            }
        }
        else if (jsonObject.has("STATUS_MESSAGE") && jsonObject.has("ERROR_CODE"))
        {
            return false;
        }
        else if (jsonObject.has("eSTATUS") && jsonObject.has("ERROR_CODE"))
        {
            return false;
        }

        return true;
    }

    /**
     * List-valued variant of putOneAuthHeaders for maps whose values are lists. On builds at or
     * below 6501 it stores the device id and the token as one-element lists.
     */
    public static void putOneAuthHeaderList(Date date, Context context, HashMap map, String url)
    {
        String tempMsisdnValue = getDeviceId(context);
        String tempUniqueIdValue = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (isBuildAbove6501())
        {
            putAuthHeaders(date, map, tempMsisdnValue, tempUniqueIdValue, url, false);
        }
        else
        {
            String msisdnValue = getDeviceId(context);
            List<String> msisdnPlain = new ArrayList<>();
            msisdnPlain.add(msisdnValue);
            map.put("DEVICE_ID", msisdnPlain);

            String uniqueIdValue = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
            List<String> unique = new ArrayList<>();
            unique.add(uniqueIdValue);
            map.put("ONE_AUTH_UNIQUE_TOKEN",unique);
        }
    }

    /**
     * Unlike isSuccessResponse, an "eSTATUS" key alone marks failure, and STATUS_MESSAGE with
     * ERROR_CODE is not checked. A STATUS array is judged by its first entry only.
     */
    public static boolean isSuccessJson(JSONObject obj) throws JSONException
    {
        if (obj.has("STATUS"))
        {
            JSONArray array = (JSONArray) obj.get("STATUS");
            if (array.length() > 0)
            {
                JSONObject obj1 = array.getJSONObject(0);
                if (obj1.has("TYPE") && obj1.has("DISPLAY_MESSAGE") && ((String) obj1.get("TYPE")).equals("ERROR"))
                {
                    return false;
                }
            }
        }
        else if (obj.has("eSTATUS"))
        {
            return false;
        }

        return true;
    }

    /**
     * Moves DICT_WORDS out of PASSWORD_PROPERTIES into the static
     * PasswordStrengthChecker.excludedWords and deletes it from the response, so JSON later
     * attached to an intent no longer carries the word list. A PASSWORD_PROPERTIES value that is
     * not an object throws inside and is only logged.
     */
    public static void applyPasswordProperties(JSONObject responseObject)
    {
        try
        {
            if (responseObject.has("PASSWORD_PROPERTIES") && responseObject.getJSONObject("PASSWORD_PROPERTIES") != null)
            {
                JSONObject jsonObject = (JSONObject) responseObject.get("PASSWORD_PROPERTIES");
                if (jsonObject.has("DICT_WORDS"))
                {
                    PasswordStrengthChecker.excludedWords = jsonObject.getString("DICT_WORDS");
                    jsonObject.remove("DICT_WORDS");
                    responseObject.put("PASSWORD_PROPERTIES", jsonObject);
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }

    /**
     * At or below build 6501, the same stored token goes under both "ONE_AUTH_UNIQUE_TOKEN" and
     * "UNIQUE_TOKEN" and no device id is added. Above that build, the signed layout of
     * putAuthHeaders is used.
     */
    public static void putUniqueTokenHeaders(Date currentDate, Context context, HashMap headers, String requestUrl)
    {
        String msisdn = getDeviceId(context);
        String uniqueToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (isBuildAbove6501())
        {
            putAuthHeaders(currentDate, headers, msisdn, uniqueToken, requestUrl, true);
        }
        else
        {
            headers.put("ONE_AUTH_UNIQUE_TOKEN",uniqueToken);
            headers.put("UNIQUE_TOKEN",uniqueToken);
        }
    }

    public static boolean isBuildAbove6206()
    {
        return (AppUtils.getBuildNo() > 6206) ? true : false;
    }

    /**
     * When the response has IS_BACKUP_VC_CONFIGURED true, tapping the backup-code link stops the
     * session timer and opens BackUpCodeAuthActivity with the original response and this screen's
     * local class name, finishing this screen. Otherwise the whole link layout is hidden. Text
     * that is not JSON, or a missing view, is printed and leaves the screen unchanged.
     */
    public static void setupBackupCodeButton(String response, Activity activity)
    {
        try
        {
            JSONObject responseBody = new JSONObject(response);
            if (responseBody.has("IS_BACKUP_VC_CONFIGURED") && responseBody.optBoolean("IS_BACKUP_VC_CONFIGURED"))
            {
                TextView backupCode = (TextView) activity.findViewById(ViewIds.backupCodeLink);
                backupCode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        CommonViewUtil.cancelSessionTimer();
                        Intent intent = new Intent(activity, BackUpCodeAuthActivity.class);
                        intent.putExtra("RESPONSE", response);
                        intent.putExtra("ACTIVITY", activity.getLocalClassName());
                        CommonViewUtil.startActivityAndFinish(activity, intent);
                    }
                });
            }
            else
            {
                RelativeLayout backupCode = (RelativeLayout) activity.findViewById(ViewIds.backupCodeLayout);
                backupCode.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same signed path as putOneAuthHeaders. On builds at or below 6501 only the token is put,
     * without a device id.
     */
    public static void putOneAuthHeader(Date date, Context context, HashMap map, String url)
    {
        String msisdnValue = getDeviceId(context);
        String uniqueIdValue = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        if (isBuildAbove6501())
        {
            putAuthHeaders(date, map, msisdnValue, uniqueIdValue, url, true);
        }
        else
        {
            map.put("ONE_AUTH_UNIQUE_TOKEN",uniqueIdValue);
        }
    }

    /**
     * Uses an empty header map and showToast false, so a confirmed logout also clears the stored
     * auth token.
     */
    public static void logout(Activity activity)
    {
        logoutAndGoHome(activity, false);
    }

    /**
     * Signs, with no separators, the date in UTC as "EEE, dd MMM yyyy HH:mm:ss Z" with English
     * names, then the method, the encoded msisdn and the path. The key is HMAC-SHA256 over the
     * secret's bytes, and the result is lowercase hex. Any failure is printed and null is
     * returned.
     */
    public static String signRequest(Date date, String method, String msisdn, String apiUrl, String secret)
    {
        String signature = null;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = sdf.format(date);
            String canonicalRequestString = dateString + method + msisdn + apiUrl;

            signature = hmacSha256Hex(canonicalRequestString, secret, "HmacSHA256");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Falls back to the HomeActivity class name unless isAppRunningInTasks reports the app. In
     * that case it returns the stored "PAUSED_ACTIVITY", which is "" if no paused screen was ever
     * saved.
     */
    public static String getLastPausedActivity(Context context)
    {
        String activityClassName = "com.calvodex.adssp.passwordselfservice.HomeActivity";
        if (AppUtils.isAppRunningInTasks(context) == true)
        {
            activityClassName = getStringPref("PAUSED_ACTIVITY");
        }
        Log.d("ADSSPApplication", "Last paused activity....." + activityClassName);
        return activityClassName;
    }

    /**
     * Same flow as logoutAndGoHome, but the caller's map supplies the logout request headers.
     */
    public static void logoutWithMap(Activity activity, HashMap map, boolean showToast)
    {
        try
        {
            AsyncTask logoutTask = logoutTask(map, activity);
            if (handleLogoutResult(activity, logoutTask, showToast))
            {
                if (showToast)
                {
                    CommonViewUtil.cancelSessionTimer();
                }
                goHome(activity);
            }
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }

    public static String buildBaseUrl(String hostName, String port, boolean isHttps)
    {
        String protocol;
        String restUrl;
        if (isHttps)
        {
            protocol = "https://";
        }
        else
        {
            protocol = "http://";
        }

        String subContext = null;
        if (hostName.contains("/") && hostName.indexOf("/") >= 0)
        {
            subContext = hostName.substring(hostName.indexOf("/") + 1);
            hostName = hostName.substring(0, hostName.indexOf("/"));
        }

        if (subContext != null)
        {
            restUrl = protocol + hostName + ":" + port + "/" + subContext + "/RestAPI/";
        }
        else
        {
            restUrl = protocol + hostName + ":" + port + "/RestAPI/";
        }
        return restUrl;
    }

    /**
     * Ping counterpart of getErrorMessage. Input that is not JSON comes back unchanged, and the
     * wrapper key is "PING_ERROR". Response-code resources use the
     * "adssp.mobile.reponse_code_ping_" prefix. The name checks cover more exception types plus
     * "adssp.server.invalidserver". On a lookup failure the incoming message itself is returned.
     */
    public static String getPingErrorMessage(Activity activity, String message, String previousMethodName)
    {
        JSONObject errorResponse;
        try
        {
            errorResponse = new JSONObject(message);
        }
        catch (Exception e)
        {
            return message;
        }

        boolean hasErrorCode = false;
        String lastError = message;
        try
        {
            if (errorResponse.has("PING_ERROR"))
            {
                lastError = errorResponse.getString("PING_ERROR");
                errorResponse = new JSONObject(errorResponse.getString("PING_ERROR"));
            }
            if (errorResponse.has("RESPONSE_CODE"))
            {
                lastError = errorResponse.getString("RESPONSE_CODE");
                hasErrorCode = true;
            }
        }
        catch (Exception e)
        {
            hasErrorCode = false;
        }
        if (hasErrorCode)
        {
            try
            {
                String formattedString = getFormattedString(activity, "adssp.mobile.reponse_code_ping_" + errorResponse.getString("RESPONSE_CODE"), previousMethodName);
                return formattedString.equals("") ? errorResponse.getString("RESPONSE_CODE") : formattedString;
            }
            catch (Exception e)
            {
                return message;
            }
        }
        try
        {
            if (lastError.contains("javax.net.ssl.SSLHandshakeException") || lastError.contains("javax.net.ssl.SSLException") || lastError.contains("javax.net.ssl.SSLKeyException") || lastError.contains("javax.net.ssl.SSLPeerUnverifiedException") || lastError.contains("javax.net.ssl.SSLProtocolException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingKeyVerifyFailed),
                        previousMethodName);
            }
            else if (lastError.contains("java.net.SocketTimeoutException") || lastError.contains(
                    "com.android.volley.TimeoutError") || lastError.contains("java.net.ConnectException") || lastError.contains(
                    "java.net.NoRouteToHostException") || lastError.contains("java.net.PortUnreachableException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingConnectionRefused),
                        previousMethodName);
            }
            else if (lastError.contains("java.net.UnknownHostException") || lastError.contains("java.net.ProtocolException") || lastError.contains(
                    "java.net.SocketException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingUnknownHost), previousMethodName);
            }
            else if (lastError.contains("java.net.MalformedURLException") || lastError.contains("java.lang.RuntimeException") || lastError.contains(
                    "java.net.URISyntaxException"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingErrorUrl), previousMethodName);
            }
            else if (lastError.contains("adssp.server.invalidserver"))
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingLoginError1202), previousMethodName);
            }
            else
            {
                message = MessageFormat.format(activity.getResources().getString(ResourceIds.pingConnectFailed), previousMethodName);
            }
        }
        catch (Exception e)
        {
            return message;
        }

        return message;
    }

    /**
     * Starts the logout post with an empty header map, then blocks in handleLogoutResult until the
     * task ends. Only a result judged successful leads home, and with showToast the session timer
     * is cancelled first. Any exception is logged and the user stays on the current screen.
     */
    public static void logoutAndGoHome(Activity activity, boolean showToast)
    {
        try
        {
            HashMap headers = new HashMap<>();
            AsyncTask logoutTask = logoutTask(headers, activity);
            if (handleLogoutResult(activity, logoutTask, showToast))
            {
                if (showToast)
                {
                    CommonViewUtil.cancelSessionTimer();
                }
                goHome(activity);
            }
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred: " + " " + e.getMessage());
        }
    }

    /**
     * Requires SERVER_NAME and PORT stored as strings and HTTPS as a boolean. Another type fails
     * the cast with ClassCastException, and a missing key throws JSONException.
     */
    public static String getServerUrl(JSONObject serverSettings) throws JSONException
    {
        String hostName = (String) serverSettings.get("SERVER_NAME");
        String port = (String) serverSettings.get("PORT");
        boolean isHttps = (Boolean) serverSettings.get("HTTPS");
        return buildBaseUrl(hostName, port, isHttps);
    }

    /**
     * Builds the logout URL from the saved server settings and starts a ServerPostTask with the
     * given headers; execute returns the started task. Any failure yields null, which makes
     * handleLogoutResult report failure whenever the network is available.
     */
    public static AsyncTask logoutTask(HashMap headers, Activity activity)
    {
        AsyncTask logoutTask = null;

        try
        {
            JSONObject serverSettings = ServerSettings.getServerSettingsJson();
            String serverUrl = AppUtils.getServerUrl(serverSettings);
            String operation = "AuthenticationAPI?operation=logout&PRODUCT_NAME=ADSSP";
            String urlString = serverUrl + "" + operation;
            logoutTask = new ServerPostTask(headers, activity, true).execute(urlString);

        }
        catch (Exception e)
        {

        }

        return logoutTask;
    }

    /**
     * Decides the logout outcome. With no network it returns true at once, without waiting for the
     * task.
     */
    private static boolean handleLogoutResult(Activity activity, AsyncTask logoutTask, boolean showToast)
    {
        boolean logoutSuccess;
        try
        {
            if (!CommonViewUtil.isNetworkAvailable(activity))
            {
                return true;
            }
            JSONObject result = new JSONObject();
            // get() waits on the calling thread for the background post to finish.
            String response = (String) logoutTask.get();
            if (isNullOrEmpty(response))
            {
                // an empty response counts as logged out, the stored token is kept
                return true;
            }
            else if (new JSONObject(response).has("eSTATUS") && new JSONObject(response).getString("eSTATUS").length() > 0)
            {
                // A non-empty eSTATUS counts as success on its own, before LOGOUT_STATUS is looked
                // at.
                logoutSuccess = true;
            }
            else if (!(new JSONObject(response).has("LOGOUT_STATUS")))
            {
                logoutSuccess = false;
            }
            else if (!new JSONObject(response).get("LOGOUT_STATUS").equals("success"))
            {
                // Only a LOGOUT_STATUS equal to the string "success" passes; a missing key or any
                // other value is failure.
                logoutSuccess = false;
            }
            else
            {
                logoutSuccess = true;
            }
            // The stored auth token is cleared only after a confirmed success and only when
            // showToast is false.
            if (logoutSuccess && !showToast)
            {
                try
                {
                    AppUtils.putEncryptedString("AUTH_TOKEN", "");
                }
                catch (Exception e)
                {

                }
            }

        }
        catch (Exception e)
        {
            // A null task, a reply that is not JSON, or an interrupted wait all count as failure.
            logoutSuccess = false;
        }

        return logoutSuccess;
    }

    /**
     * Scans UTF-16 units. A high surrogate in 0xD800..0xDBFF is combined with the next unit into a
     * code point. For the pair 0xD83D 0xDE00, (0x3D * 0x400) + 0x200 + 0x10000 = 0x1F600, which
     * lies in 0x1D000..0x1F77F and returns true. Other units are tested directly against the
     * listed BMP ranges and single values. A high surrogate as the last unit makes charAt(i + 1)
     * throw.
     */
    public static boolean containsEmoji(String source)
    {
        int len = source.length();

        for (int i = 0; i < len; i++)
        {
            char hs = source.charAt(i);

            if (0xd800 <= hs && hs <= 0xdbff)
            {
                int uc;

                char ls = source.charAt(i + 1);
                uc = ((hs - 0xd800) * 0x400) + (ls - 0xdc00) + 0x10000;

                if (0x1d000 <= uc && uc <= 0x1f77f)
                {
                    return true;
                }
            }
            else if (Character.isHighSurrogate(hs))
            {
                char ls = source.charAt((i + 1));
                if (ls == 0x20e3)
                {
                    return true;
                }
            }
            else
            {
                if (0x2100 <= hs && hs <= 0x27ff)
                {
                    return true;
                }
                else if (0x2b05 <= hs && hs <= 0x2b07)
                {
                    return true;
                }
                else if (0x2934 <= hs && hs <= 0x2935)
                {
                    return true;
                }
                else if (0x3297 <= hs && hs <= 0x3299)
                {
                    return true;
                }
                else if (hs == 0xa9 || hs == 0xae || hs == 0x303d || hs == 0x3030 || hs == 0x2b55 || hs == 0x2b1c || hs == 0x2b1b || hs == 0x2b50)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any stored non-empty string counts as an image, so the "" written by storeProfileImage reads
     * as no image.
     */
    public static boolean hasProfileImage()
    {
        return getStringPref("PROFILE_IMAGE").equals("") ? false : true;
    }

    public static String getProfileImage()
    {
        return getStringPref("PROFILE_IMAGE");
    }

    public static void setProfileImage(String profileImage)
    {
        putStringPref("PROFILE_IMAGE", profileImage);
    }

    /**
     * Sets each domain's initial selection and the spinner label from two "0"/"1" flags. With both
     * flags "1", every domain starts unselected and the label is the clear-all text. With DESELECT
     * "1" and MAKE_AD_OPTIONAL "0", one false is added per domain, then true is inserted at index
     * 0 and the first domain name becomes the label, which needs at least one domain. Any other
     * combination, missing keys included, selects all with the default label.
     */
    public static JSONObject buildSelectionItems(List<String> selectedDomains, JSONObject additionalProperties, Activity activity) throws JSONException
    {
        JSONObject returnData = new JSONObject();
        List<Boolean> itemSelected = new ArrayList<>();
        String spinnerText = activity.getString(ResourceIds.domainSyncStatus);
        if ("1".equalsIgnoreCase(additionalProperties.optString("DESELECT_PWD_SYNC_BY_DEFAULT")) && "1".equalsIgnoreCase(additionalProperties.optString("MAKE_AD_OPTIONAL")))
        {
            for (int j = 0; j < selectedDomains.size(); j++)
            {
                itemSelected.add(false);
            }
            spinnerText = activity.getString(ResourceIds.domainSyncStatusClearAll);
        }
        else if (("1".equalsIgnoreCase(additionalProperties.optString("DESELECT_PWD_SYNC_BY_DEFAULT")) && "0".equalsIgnoreCase(additionalProperties.optString("MAKE_AD_OPTIONAL"))))
        {
            for (int j = 0; j < selectedDomains.size(); j++)
                itemSelected.add(false);
            itemSelected.add(0, true);
            spinnerText = selectedDomains.get(0);
        }
        else
        {
            for (int j = 0; j < selectedDomains.size(); j++)
                itemSelected.add(true);
        }
        returnData.put("itemSelected", itemSelected);
        returnData.put("spinnerText", spinnerText);
        return returnData;
    }

    /**
     * Sends the launcher install-shortcut broadcast with the app's launch intent, title and
     * launcher icon, asking for no duplicate. The flag is stored right after sending, with no
     * confirmation that a launcher acted on it.
     */
    public static void createShortcut(Context context)
    {
        Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(ResourceIds.appTitle));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context, IdResIds.launcherIcon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcut.putExtra("duplicate", false);
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(shortcut);
        //Set to true
        AppUtils.putStringPref("SHORTCUT_CREATED", "true");
    }

    /**
     * Recomputes scaledDensity as fontScale times density; density 2.0 with fontScale 1.3 gives
     * 2.6. The configuration is then applied to the base context's resources, so text sized in sp
     * follows that scale.
     */
    public static void applyFontScale(Activity activity, Configuration configuration)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
        activity.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Draws each character uniformly from the 62 ASCII letters and digits with SecureRandom.
     * Length 0 gives "", and a negative length fails in the StringBuilder constructor and also
     * returns "".
     */
    public static String randomAlphanumeric(int length)
    {
        String randomAlphanumeric = "";
        try
        {
            String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            Random rnd = new SecureRandom();

            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++)
            {
                sb.append(AB.charAt(rnd.nextInt(AB.length())));
            }

            randomAlphanumeric = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return randomAlphanumeric;
    }

    /**
     * Opens the default preference file afresh from the context instead of using prefs, so it
     * works before initPrefs; commit writes synchronously.
     */
    public static void removeDefaultPref(Context context, String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Replaces each pair in array order, one pass per pair, so the order decides the result.
     * "&amp;" is handled before "&lt;", so "&amp;lt;" becomes "&lt;" and then "<". "%25" is
     * handled last, so "%2540" ends as "%40" and is not decoded further.
     */
    public static String decodeUrlEntities(String url)
    {
        String[] encodedCharacters = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;", "%3D", "%40", "%23", "%24", "%26", "%2F", "%3F", "%2B", "%22", "%5C", "%2C", "%20", "%25"};
        String[] decodedCharacters = {"&", "<", ">", "\"", "'", "=", "@", "#", "$", "&", "/", "?", "+", "\"", "\\", ",", " ", "%"};

        try
        {
            for (int i = 0; i < decodedCharacters.length; i++)
            {
                url = url.replace(encodedCharacters[i], decodedCharacters[i]);
            }
        }
        catch (Exception e)
        {

        }

        return url;
    }

    /**
     * Picks ResetPasswordActivity from the current or the backwardcompatibility account package by
     * build. It moves the dictionary words into PasswordStrengthChecker and attaches the rest as
     * "RESPONSE". A class lookup failure propagates to the caller.
     */
    public static Intent createResetPasswordIntent(Context context, JSONObject responseObject) throws ClassNotFoundException
    {
        Intent intent = AppUtils.createAccountIntent(context, "ResetPasswordActivity");
        if (responseObject != null)
        {
            try
            {
                applyPasswordProperties(responseObject);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {

            }
        }
        return intent;
    }

    /**
     * commit writes synchronously here, while the encrypted writers use apply.
     */
    public static void removePref(String key)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Longer values keep length - 1 characters plus "...", so ("abcdef", 4) gives "abc...". Values
     * not longer than length come back unchanged. length must be at least 1 whenever truncation
     * happens.
     */
    public static String truncate(String value, int length)
    {
        if (value.length() > length)
        {
            value = value.substring(0, length - 1) + "...";
        }
        return value;
    }

    /**
     * Decodes Base64 image data, masks it to a rounded rectangle, draws a border in colorBorder1
     * and scales the result to 500x500. The context must be an Activity, because it is cast for dp
     * conversion. The data must decode to an image.
     */
    public static BitmapDrawable createRoundedBitmapDrawable(Context context, String imageData, int pixels, int strokeWidth)
    {
        byte[] decodedstring = Base64.decode(imageData, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedstring, 0, decodedstring.length);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A positive stroke shrinks with the bitmap width before dp conversion. Under 50 px it
        // becomes 1, under 100 px 2, under 200 px a third and under 300 px half, so width 150 with
        // stroke 6 gives 2. Widths of 300 px and more keep the stroke, and zero or negative
        // strokes pass unchanged.
        if (bitmap.getWidth() < 50 && strokeWidth > 0)
        {
            strokeWidth = 1;
        }
        else if (bitmap.getWidth() < 100 && strokeWidth > 0)
        {
            strokeWidth = 2;
        }
        else if (bitmap.getWidth() < 200 && strokeWidth > 0)
        {
            strokeWidth = strokeWidth / 3;
        }
        else if (bitmap.getWidth() < 300 && strokeWidth > 0)
        {
            strokeWidth = strokeWidth / 2;
        }

        Activity activity = (Activity) context;
        pixels = CommonViewUtil.dpToPx(activity, pixels);
        strokeWidth = CommonViewUtil.dpToPx(activity, strokeWidth);

        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(ColorResIds.colorBorder1));
        // The canvas starts fully transparent. The rounded rectangle drawn next sets the shape,
        // and SRC_IN then keeps bitmap pixels only where that shape was painted.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The outline reuses the same paint with SRC_IN still set, so the border color only lands
        // on pixels already painted inside the shape.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // Scaling to a fixed 500x500 square stretches images that are not square.
        bitmap = Bitmap.createScaledBitmap(output, 500, 500, false);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        return drawable;
    }

    /**
     * Saves the value that isConfigTimeChanged compares against.
     */
    public static void setLastConfiguredTime(String time)
    {
        putStringPref("LAST_CONFIGURED_TIME", time);
    }

    /**
     * days -1 means always prompt and -2 means never. Otherwise the stored "LAST_PROMPT_DATE"
     * millis plus days + 1 calendar days is the earliest next prompt, so with days 7 a prompt
     * waits until 8 days have passed. No stored date prompts at once. A stored value that is not a
     * number throws NumberFormatException.
     */
    public static boolean shouldPromptAgain(int days)
    {
        if (days == -1)
        {
            return true;
        }
        else if (days == -2)
        {
            return false;
        }
        else
        {
            String lastPromptDate = AppUtils.getStringPref("LAST_PROMPT_DATE");
            if (!AppUtils.isNullOrEmpty(lastPromptDate))
            {
                Long currentDate = System.currentTimeMillis();
                Long lastPromptDateLong = AppUtils.addDaysToMillis(Long.valueOf(lastPromptDate), days + 1);

                if (currentDate < lastPromptDateLong)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An empty value yields 0. A value that is not an integer throws NumberFormatException, both
     * here and in every build gate that calls this.
     */
    public static int getBuildNo()
    {
        String buildNo = AppUtils.getStringPref("BUILD_NO");
        return buildNo.equals("") ? 0 : Integer.parseInt(buildNo);
    }

    /**
     * Stored as the text "true" or "false" in the plain store; isCpPermissionGranted compares
     * against "true".
     */
    public static void setCpPermission(boolean enabled)
    {
        String value = "false";
        if (enabled)
        {
            value = "true";
        }
        putStringPref("CP_PERMISSION", value);
    }

    /**
     * getMyMemoryState fills the info for the calling process; foreground and visible importance
     * both count.
     */
    public static boolean isAppInForegroundProcess()
    {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * Returns one slot per STATUS entry holding its DISPLAY_MESSAGE. An entry lacking TYPE or
     * DISPLAY_MESSAGE leaves its slot null. A missing or empty STATUS array gives null, which
     * callers must handle.
     */
    public static String[] getStatusArray(JSONObject jsonObject) throws JSONException
    {

        if (jsonObject.has("STATUS"))
        {
            JSONArray statusArray = (JSONArray) jsonObject.get("STATUS");

            if (statusArray.length() > 0)
            {
                String[] statusMessageArray = new String[statusArray.length()];
                for (int i = 0; i < statusArray.length(); i++)
                {

                    JSONObject statusObject = statusArray.getJSONObject(i);
                    if (statusObject.has("TYPE") && statusObject.has("DISPLAY_MESSAGE"))
                    {
                        statusMessageArray[i] = statusObject.getString("DISPLAY_MESSAGE");
                    }
                }

                return statusMessageArray;
            }

        }

        return null;
    }

    /**
     * The message and key become bytes in the platform default charset, and toHex renders the MAC
     * as lowercase hex, two characters per byte.
     */
    public static String hmacSha256Hex(String msg, String key, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] rawHmac = hmac(msg.getBytes(), key.getBytes(), algorithm);
        return toHex(rawHmac);
    }

    /**
     * Only the first STATUS entry is read, and only when its TYPE is "ERROR"; otherwise the result
     * is null.
     */
    public static String getDisplayErrorMessage(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has("STATUS"))
        {
            JSONArray statusArray = (JSONArray) jsonObject.get("STATUS");

            if (statusArray.length() > 0)
            {
                JSONObject statusObject = statusArray.getJSONObject(0);
                if (statusObject.has("TYPE") && statusObject.has("DISPLAY_MESSAGE") && ((String) statusObject.get("TYPE")).equals("ERROR"))
                {
                    return statusObject.getString("DISPLAY_MESSAGE");
                }
            }
        }
        return null;
    }

    /**
     * Each Set-Cookie value is parsed and its first cookie is added to the shared store with no
     * URI. A cookie named "adscsrf" is also kept in the encrypted store, where getCsrfToken reads
     * it. getCookieManager must have run first, since cookieManager is used directly.
     */
    public static void storeCookies(Map responseHeaders)
    {
        List<String> cookiesHeader = (List<String>) responseHeaders.get("Set-Cookie");

        if (cookiesHeader != null)
        {
            for (String cookie : cookiesHeader)
            {
                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                if (HttpCookie.parse(cookie).get(0).getName().equalsIgnoreCase("adscsrf"))
                {
                    putEncryptedString("adscsrf", String.valueOf(HttpCookie.parse(cookie).get(0).getValue()));
                }
            }
        }

    }

    /**
     * The algorithm name chooses the MAC, e.g. "HmacSHA256" from hmacSha256Hex, and the key bytes
     * are used unchanged. An unknown name throws NoSuchAlgorithmException to the caller.
     */
    public static byte[] hmac(byte[] msg, byte[] key, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKeySpec signingKey = new SecretKeySpec(key, "RAW");
        Mac hmac = Mac.getInstance(algorithm);
        hmac.init(signingKey);
        return hmac.doFinal(msg);
    }

    /**
     * REQUEST_TIMEOUT is stored in seconds, so "30" gives 30000 ms. A missing, empty or
     * non-numeric value falls back to 60 s, that is 60000 ms.
     */
    public static int getRequestTimeoutMs()
    {
        int requestTimeout;
        try
        {
            requestTimeout = Integer.parseInt(getStringPref("REQUEST_TIMEOUT"));
        }
        catch (Exception e)
        {
            requestTimeout = 60;
        }
        return requestTimeout * 1000;
    }

    /**
     * Picks the first supported locale whose first two letters match localeString, falling back to
     * en_US, then prefers an exact match. "fr_CA" first hits "fr_FR" by language, and the second
     * loop replaces it with the exact "fr_CA"; "xx" gives "en_US". localeString needs at least two
     * characters. Setting the process-wide default locale is a side effect.
     */
    public static Configuration getConfigurationForLocale(String localeString)
    {
        String tempString = "";
        String languageCode;
        String countryCode;

        String[] locales = {"ar_EG", "da_DK", "de_DE", "en_US", "en_GB", "es_MX", "fi_FI", "fr_FR", "fr_CA", "it_IT", "iw_IL", "ja_JP", "nb_NO", "nl_NL", "pl_PL", "pt_BR", "ru_RU", "sv_SE", "tr_TR", "zh_TW", "zh_CN", "ko_KR"};
        for (int j = 0; j < locales.length; j++)
        {
            if (locales[j].charAt(0) == localeString.charAt(0) && locales[j].charAt(1) == localeString.charAt(1))
            {
                tempString = locales[j];
                break;
            }
            else
            {
                tempString = "en_US";
            }
        }
        for (int j = 0; j < locales.length; j++)
        {
            if (localeString.equals(locales[j]))
            {
                tempString = locales[j];
                break;
            }
        }
        String[] localeSplit = tempString.split("_");
        languageCode = localeSplit[0];
        countryCode = localeSplit[1];
        Locale locale = new Locale(languageCode, countryCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        return config;
    }

    /**
     * Returns the value storeCookies saved from the "adscsrf" cookie, or "" if none was saved.
     */
    public static String getCsrfToken()
    {
        return AppUtils.getEncryptedString("adscsrf");
    }

    /**
     * Moves the dictionary words out and stores the profile image before attaching the response. A
     * stored image is kept when the response has none. A failure still returns the intent.
     */
    public static Intent createUmcpIntent(Context context, JSONObject responseObject)
    {
        Intent intent = new Intent(context, UMCPActivity.class);
        if (responseObject != null)
        {
            try
            {
                applyPasswordProperties(responseObject);
                applyProperties(responseObject);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {

            }
        }
        return intent;
    }

    /**
     * Installs a TlsSocketFactory over an empty, freshly loaded key store, together with
     * hostnameVerifier, as the defaults for HttpsURLConnection objects created later. On failure
     * sslSocketFactory stays null, so openHttpsConnection tries again on its next call.
     */
    public static void initSslSocketFactory()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            sslSocketFactory = new TlsSocketFactory(keyStore);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Captured during class initialization, before initSslSocketFactory replaces the default, so
     * it holds the platform verifier. hostnameVerifier delegates to it; reading the default only
     * after the replacement would make that verifier call itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // checks the host name against the server certificate with the platform verifier
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {

            // A null host name is rejected before delegating.
            if (hostname == null)
            {
                return false;
            }
            return platformHostnameVerifier.verify(hostname, session);
        }

    };

    /**
     * Above build 6111 account screens come from the account package, otherwise from
     * backwardcompatibility.account. An unknown name throws ClassNotFoundException.
     */
    public static Intent createAccountIntent(Context context, String activityName) throws ClassNotFoundException
    {
        Intent intent;
        if (AppUtils.isBuildAbove6111())
        {
            intent = new Intent(context, Class.forName("com.calvodex.adssp.passwordselfservice.account." + activityName));
        }
        else
        {
            intent = new Intent(context, Class.forName("com.calvodex.adssp.passwordselfservice.backwardcompatibility.account." + activityName));
        }
        return intent;
    }

    /**
     * Unlike the other factories, this one processes no password or image properties; the response
     * is attached unchanged.
     */
    public static Intent createUnlockAccountIntent(Context context, JSONObject responseObject) throws ClassNotFoundException
    {
        Intent intent = AppUtils.createAccountIntent(context, "UnlockAccountActivity");
        if (responseObject != null)
        {
            try
            {

                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {

            }
        }
        return intent;
    }

    public static void putBoolPref(String key, boolean value)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Signs only when both the current stored build and the build saved with the token under
     * AUTH_TOKEN_BUILD_NO exceed 6505. A missing saved build reads -1 and selects the plain token.
     * In the signed path an empty token adds nothing, and url must contain "?" for the path taken
     * from it.
     */
    public static void putAuthTokenHeaders(Date date, Context context, HashMap map, String url)
    {
        String msisdnValue = getDeviceId(context);
        String authToken = AppUtils.getEncryptedString("AUTH_TOKEN");

        if (AppUtils.isBuildAbove6505() && getInt("AUTH_TOKEN_BUILD_NO", -1) > 6505)
        {
            String msisdn = CryptoUtils.encodeToString(msisdnValue.getBytes(), Base64.NO_WRAP);
            if (!authToken.isEmpty())
            {
                String apiUrl = "/RestAPI/" + url.substring(0, url.indexOf("?"));
                String authenticationHeader = AppUtils.signRequest(date, "POST", msisdn, apiUrl, authToken);
                map.put("AUTH_TOKEN",CryptoUtils.encodeToString(authenticationHeader.getBytes(), Base64.NO_WRAP));
                map.put("DEVICE_ID",msisdn);
            }
        }
        else
        {
            map.put("AUTH_TOKEN", authToken);
        }
    }

    /**
     * Returns null when the package info cannot be read.
     */
    public static String getAppVersion(Activity activity)
    {
        String appVersion = null;
        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (Exception e)
        {

        }
        return appVersion;
    }

    public static void putIntPref(String key, int value)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public static Intent createBackUpCodeIntent(Context context, JSONObject responseObject)
    {
        return createBackUpCodeIntent(context, responseObject, false);
    }

    public static void goHome(Activity activity)
    {
        goHomeActivity(activity, false);
    }

    public static void putStringPref(String key, String value)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Same steps as createEnrollmentIntent but opens BackUpCodeActivity, and a failure here is
     * printed instead of silently ignored.
     */
    public static Intent createBackUpCodeIntent(Context context, JSONObject responseObject, Boolean isBuildAbove6300)
    {
        Intent intent = new Intent(context, BackUpCodeActivity.class);
        if (responseObject != null)
        {
            try
            {
                storeProfileImage(responseObject, isBuildAbove6300);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return intent;
    }

    /**
     * CLEAR_TOP removes screens stacked above an existing HomeActivity in the task, and
     * startActivityAndFinish then finishes the current screen.
     */
    public static void goHomeActivity(Activity activity, boolean showToast)
    {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CommonViewUtil.startActivityAndFinish(activity, intent);
    }

    /**
     * Writes one value under three keys. getDeviceId tests "DEVICE_ID" for presence and returns
     * "DEVICE_UNIQUE_ID", so these keys must stay in step.
     */
    public static void saveDeviceId(String deviceId)
    {
        putEncryptedString("DEVICE_UNIQUE_ID", deviceId);
        putEncryptedString("DEVICE_ID", deviceId);
        putEncryptedString("ANDROID_ID", deviceId);
    }



    public static Intent createBackUpCodeSendMailIntent(Context context, JSONObject responseObject)
    {
        return createBackUpCodeSendMailIntent(context, responseObject, false);
    }

    /**
     * Does nothing when the SDK is below minimumSdk or the permission is already held.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user blocks further prompts, and the preferenceKey flag tells these apart. The first time,
     * the system prompt is shown and the flag is set; after that, the confirm dialog with the
     * given texts and listener appears instead.
     */
    public static void requestPermissionIfNeeded(final Activity activity, Context context, String permission, int minimumSdk, int code, final String preferenceKey, int title, int message, int action, final ActivityListener listener)
    {
        if (Build.VERSION.SDK_INT >= minimumSdk && !hasPermission(context, permission))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
            }
            else
            {
                if (getStringPref(preferenceKey).equals("true"))
                {
                    CommonViewUtil.showConfirmDialog(activity, activity.getResources().getString(title), activity.getResources().getString(message), activity.getResources().getString(action), listener);
                }
                else
                {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
                    putStringPref(preferenceKey, "true");
                }

            }
        }
    }

    /**
     * Landscape with rotation 0 or 1 is saved as "LANDSCAPE" and rotation 3 as
     * "REVERSE_LANDSCAPE". Any other landscape rotation returns without saving, keeping the old
     * value. Portrait is saved as "PORTRAIT" whatever the rotation.
     */
    public static void storeOrientation(Activity activity, Context context)
    {
        String savedOrientation = "";
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            switch (display.getRotation())
            {
                case 0:
                case 1:
                    savedOrientation = "LANDSCAPE";
                    break;
                case 3:
                    savedOrientation = "REVERSE_LANDSCAPE";
                    break;
                default:
                    return;
            }
        }
        else
        {
            savedOrientation = "PORTRAIT";
        }

        AppUtils.putStringPref("ORIENTATION", savedOrientation);
    }

    /**
     * Same steps as createBackUpCodeIntent but opens BackUpCodeSendMailActivity.
     */
    public static Intent createBackUpCodeSendMailIntent(Context context, JSONObject responseObject, Boolean isBuildAbove6300)
    {
        Intent intent = new Intent(context, BackUpCodeSendMailActivity.class);
        if (responseObject != null)
        {
            try
            {
                storeProfileImage(responseObject, isBuildAbove6300);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return intent;
    }

    public static boolean isCpPermissionGranted()
    {
        return getStringPref("CP_PERMISSION").equals("true") ? true : false;
    }

    /**
     * Replaces every filter already set on the field with a single length limit.
     */
    public static void setMaxLength(EditText e, int length)
    {
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public static Intent createChangePasswordIntent(Context context, JSONObject responseObject)
    {
        return createChangePasswordIntent(context, responseObject, false);
    }

    public static boolean hasSystemFeature(Context context, String feature)
    {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(feature))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Written with apply, which saves to disk asynchronously, while the plain store uses commit. A
     * missing encrypted store is only logged.
     */
    public static void putEncryptedBool(String key, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = encryptedPrefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
    }

    /**
     * Moves the dictionary words out first, then stores the profile image, then attaches the
     * trimmed response. When the first step succeeds, the extra never carries DICT_WORDS.
     */
    public static Intent createChangePasswordIntent(Context context, JSONObject responseObject, Boolean isBuildAbove6300)
    {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        if (responseObject != null)
        {
            try
            {
                applyPasswordProperties(responseObject);
                storeProfileImage(responseObject, isBuildAbove6300);
                intent.putExtra("RESPONSE", responseObject.toString());
            }
            catch (Exception e)
            {

            }
        }
        return intent;
    }

    /**
     * Before API 33 there is no runtime notification permission, so the answer is true.
     */
    public static boolean hasNotificationPermission(Context context)
    {
        boolean hasNotificationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (!hasPermission(context, Manifest.permission.POST_NOTIFICATIONS))
            {
                hasNotificationPermission = false;
            }
        }
        return hasNotificationPermission;
    }

    /**
     * Same pattern as putEncryptedBool; getFcmToken's completion listener also writes through
     * here.
     */
    public static void putEncryptedString(String key, String value)
    {
        try
        {
            SharedPreferences.Editor editor = encryptedPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
    }

    /**
     * Builds the locale configuration and copies the system font scale into it, using 1 when the
     * setting is absent.
     */
    public static Configuration getConfigurationWithFontScale(Activity activity, String localeString)
    {
        Configuration configuration = AppUtils.getConfigurationForLocale(localeString);
        float fontSize = 1;
        try
        {
            fontSize = Settings.System.getFloat(activity.getContentResolver(), Settings.System.FONT_SCALE);
        }
        catch (Settings.SettingNotFoundException e)
        {
            fontSize = 1;
        }
        configuration.fontScale = fontSize;

        return configuration;
    }

    /**
     * setPausedActivity and setPausedActivityName write the same key that getLastPausedActivity
     * reads.
     */
    public static void setPausedActivity(final Activity activity)
    {
        putStringPref("PAUSED_ACTIVITY", activity.getClass().getName());
    }


    /**
     * Created once. Registering it as the default CookieHandler makes HttpURLConnection send and
     * store cookies through it, and ACCEPT_ALL takes cookies from any host.
     */
    public static CookieManager getCookieManager()
    {
        if (cookieManager == null)
        {
            cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    /**
     * From API 29 on this reports true without any check; below that, WRITE_EXTERNAL_STORAGE must
     * be granted.
     */
    public static boolean hasStoragePermission(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return true;
        }
        else
        {
            if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    public static void setPausedActivityName(Context context, String activityName)
    {
        putStringPref("PAUSED_ACTIVITY", activityName);
    }


    /**
     * Adds calendar days in the default time zone and keeps the wall-clock time. Across a
     * daylight-saving change the gap is therefore not an exact multiple of 24 hours.
     */
    public static Long addDaysToMillis(Long currentDateInMillis, int days)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDateInMillis);
        calendar.add(Calendar.DATE, days);

        return calendar.getTimeInMillis();
    }

    /**
     * The encrypted store uses an AES256-GCM master key and the file "SSPEPreferences". The two
     * try blocks are separate, so the plain store is still set up when the encrypted one fails.
     */
    public static void initPrefs(Context context)
    {
        try
        {
            MasterKey masterKeyAlias = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            encryptedPrefs = EncryptedSharedPreferences.create(context, "SSPEPreferences", masterKeyAlias, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        catch (GeneralSecurityException | IOException e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
        try
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
    }

    /**
     * First call of a screen that may be the first of the process: opens the preference stores
     * (initPrefs) unless they are already open.
     */
    public static void initActivity(Activity activity, Context context)
    {
        // Only prefs is tested, so an encrypted store that failed earlier is not retried while
        // prefs exists.
        if (prefs == null)
        {
            initPrefs(context);
        }
    }

    public static void setHomeLaunched(boolean launched)
    {
        putBoolPref("HOME_LAUNCHED", launched);
    }

    public static void setSecondOptionShown(boolean shown)
    {
        putBoolPref("SECOND_OPTION_SHOWN", shown);
    }

    /**
     * A homeProps reply is partial when it carries none of the keys whose values Home stores or
     * acts on after the buttons (multi-login, forward, logo, push prompt, auto-login).
     */
    public static boolean isPartialResponse(JSONObject responseObject)
    {
        // Any one key present makes the reply complete; an empty object is partial.
        String[] keys = {"IS_MULTI_LOGIN_ENABLED", "FORWARD", "PERMITED_FIELDS", "RAW_IMAGE", "IS_PUSH_CONFIGURED", "AUTO_LOGIN_STATUS"};
        for (String key : keys)
        {
            if (responseObject.has(key))
            {
                return false;
            }
        }
        return true;
    }

    public static void applyProperties(JSONObject responseObject)
    {
        storeProfileImage(responseObject, false);
    }

    public static boolean getBooleanFromPrefs(String key)
    {
        return prefs.getBoolean(key, false);
    }

    /**
     * Accepts ASCII letters and digits only, codes 48-57, 65-90 and 97-122. The && pairs bind
     * before the ||, so exactly the gaps between those ranges are rejected. Empty input returns
     * true.
     */
    public static boolean isAlphanumeric(String str)
    {

        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) < 48 || (str.charAt(i) > 57 && (str.charAt(i) < 65) || (str.charAt(i) > 90 && str.charAt(i) < 97) || str.charAt(i) > 122))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With PROFILE_IMAGE present, its value is stored, even "". Without it, a true flag clears the
     * stored image by saving "", and a false flag leaves the stored image untouched. A failed read
     * leaves profileImage null and stores nothing.
     */
    public static void storeProfileImage(JSONObject responseObject, Boolean isBuildAbove6300)
    {
        String profileImage = null;
        if (responseObject.has("PROFILE_IMAGE"))
        {
            try
            {
                profileImage = responseObject.getString("PROFILE_IMAGE");
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            if (isBuildAbove6300)
            {
                profileImage = "";
            }
            else
            {
                return;
            }
        }
        if (profileImage != null)
        {
            setProfileImage(profileImage);
        }
    }

    /**
     * Missing keys read as "", which callers compare with equals("") or isNullOrEmpty.
     */
    public static String getStringPref(String key)
    {
        return getStringOrDefault(key, "");
    }
}
