/*
 * Runs one POST request as an AsyncTask, sending a URL-encoded form built from paramsMap (a key to
 * a list of values) or, when that is null, from formData (a key to one value). onPreExecute blocks
 * notifications and, unless noProgress is set, shows a progress dialog. doInBackground opens the
 * connection, adds cookie, App-Version, idm-date and Accept-Language headers, connects, runs the
 * certificate checks and only then writes the body. onPostExecute passes the body or an error JSON
 * to the ResponseCallback. Only the two constructors taking suppressDialog reset the default
 * locale, and setTimestamp before execute() fixes the idm-date value.
 */
package app.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class ServerPostTask extends AsyncTask implements DialogCallback {
    /**
     * Its values are cast to String when the form is encoded.
     */
    private HashMap formData = null;
    /**
     * Its values are cast to List<String>; when set, it is used instead of formData.
     */
    private HashMap paramsMap = null;
    /**
     * Status of the last response, used in the non-200 error JSON.
     */
    private int responseCode = 0;
    /**
     * When true, an empty result skips the dismiss-and-alert branch in handleResult and takes the
     * normal path.
     */
    private boolean suppressDialog = false;
    /**
     * When true, onPreExecute creates no progress dialog.
     */
    private boolean noProgress = false;
    private ResponseCallback listener;
    public Activity activity = null;
    private String lastResponse = null;
    /**
     * Returned when encoding throws UnsupportedEncodingException, since that catch leaves result
     * unchanged.
     */
    String defaultResult = "";
    private Date timestamp;
    private JSONObject extraJson;

    /**
     * Sets form data with no message or listener; noProgress decides whether a dialog appears.
     */
    public ServerPostTask(HashMap formData, Activity activity, boolean noProgress) {
        this.formData = formData;
        this.activity = activity;
        this.noProgress = noProgress;
    }

    public ServerPostTask(HashMap formData, Activity activity, boolean noProgress, ResponseCallback listener) {
        this.activity = activity;
        this.formData = formData;
        this.noProgress = noProgress;
        this.listener = listener;

    }

    ProgressDialog progressDialog = null;

    /**
     * Uses paramsMap for the body; suppressDialog and silentMode stay false.
     */
    public ServerPostTask(HashMap paramsMap, boolean isGetRequest, Activity activity, String message, ResponseCallback listener) {
        this.paramsMap = paramsMap;
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }

    public ServerPostTask(HashMap paramsMap, boolean isGetRequest, Activity activity, String message, ResponseCallback listener, boolean silentMode) {
        this.paramsMap = paramsMap;
        this.activity = activity;
        this.message = message;
        this.listener = listener;
        this.silentMode = silentMode;
    }

    String message = "";
    public boolean silentMode = false;
    private String requestUrl = "";

    /**
     * Emits one key=value pair per list element, UTF-8 URL-encoded and joined by &. For example,
     * key "a" with ["1","2 3"] gives "a=1&a=2+3". It reads the paramsMap field, and pair order
     * follows HashMap iteration, which is unspecified.
     */
    private String encodeParams(HashMap params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Iterator<String> i = paramsMap.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            for (Iterator<String> j = ((List<String>) paramsMap.get(key)).iterator(); j.hasNext(); ) {
                String value = j.next();
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return result.toString();
    }

    public ServerPostTask(HashMap formData, Activity activity, String message, ResponseCallback listener) {
        this.activity = activity;
        this.formData = formData;
        this.message = message;
        this.listener = listener;
    }

    public ServerPostTask(HashMap formData, Activity activity, String message, ResponseCallback listener, boolean suppressDialog, boolean silentMode) {
        Locale.setDefault(Resources.getSystem().getConfiguration().locale);
        this.activity = activity;
        this.formData = formData;
        this.message = message;
        this.listener = listener;
        this.suppressDialog = suppressDialog;
        this.silentMode = silentMode;
    }

    public ServerPostTask(HashMap formData, Activity activity, String message, ResponseCallback listener, boolean suppressDialog, boolean silentMode, JSONObject extraJson) {
        Locale.setDefault(Resources.getSystem().getConfiguration().locale);
        this.activity = activity;
        this.formData = formData;
        this.message = message;
        this.listener = listener;
        this.suppressDialog = suppressDialog;
        this.silentMode = silentMode;
        this.extraJson = extraJson;
    }

    /**
     * Joins lines with terminators dropped, as in the GET task.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Returns the body for a 200 response, an error JSON for other statuses and failures, or ""
     * when no connection object was created.
     */
    protected String performRequest(String... urls) {
        String result = defaultResult;
        HttpURLConnection connection = null;
        try {
            // The host is kept for the error messages built in handleResult.
            requestUrl = AppUtils.getHostFromUrl(urls[0]);
            if (urls[0].contains("https")) {
                connection = AppUtils.openHttpsConnection(urls[0]);
            } else {
                connection = AppUtils.openHttpConnection(urls[0]);
            }
            // The encoded and decoded values are not used
            try {
                URLEncoder.encode(urls[0]);
                URLDecoder.decode(urls[0]);
            } catch (Exception urlExp) {

            }
            if (connection == null) {
                return "";
            }
        } catch (Exception e) {
            e.getMessage();
        }
        try {
            String dataString = "";
            if (paramsMap != null) {
                dataString = encodeParams(paramsMap);
            } else {
                StringBuilder result2 = new StringBuilder();
                Iterator<String> iterator = formData.keySet().iterator();
                Boolean first = true;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = (String) formData.get(key);
                    if (first) {
                        first = false;
                    } else {
                        result2.append("&");
                    }
                    result2.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                    // Reassigned on each pass, so an empty formData leaves dataString as "".
                    dataString = result2.toString();
                }
            }
            CookieManager cookieManager = AppUtils.getCookieManager();
            if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                // Send the stored cookies with the request
                List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
                if (cookies != null) {
                    String cookieValue = "";
                    Iterator<HttpCookie> itr = cookies.iterator();
                    while (itr.hasNext()) {
                        HttpCookie eachCookie = (HttpCookie) itr.next();
                        // Same header format as the GET task; for example, cookies a=1 and b=2
                        // give "a=1;b=2;".
                        cookieValue = cookieValue + eachCookie.getName() + "=" + eachCookie.getValue() + ";";
                    }
                    connection.setRequestProperty("Cookie", cookieValue);
                }
            }
            connection.setRequestProperty("User-Agent", "NAPP_Android");
            String appVersion = AppUtils.getAppVersion(activity);
            if (appVersion != null) {
                connection.setRequestProperty("App-Version", appVersion);
                String requestPath = urls[0];
                if (requestPath == null) {
                    requestPath = "";
                }
                // Only on a fresh install, and only for the isServerAlive or homeProps operations
                // of RestAPI/AuthenticationAPI, is the real version replaced by the fixed value
                // below. The replacement happens only when getAppVersion returned non-null.
                boolean isAppVersionNeeded = (NotificationHelper.isFreshInstall() && requestPath.contains("RestAPI/AuthenticationAPI")
                        && (requestPath.contains("operation=isServerAlive") || requestPath.contains("operation=homeProps")));
                if (isAppVersionNeeded) {
                    connection.setRequestProperty("App-Version", "1.6.6");
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // getTimestamp gives the value from setTimestamp or the current time, and the
            // formatter renders it in UTC with English names.
            connection.setRequestProperty("idm-date", sdf.format(getTimestamp()));
            // Reads the system configuration locale directly. Mapping follows the same rules as
            // the GET task: "en_US" becomes "en-US", and each row is matched against the full tag
            // or the bare language, with the first match winning.
            String systemLocale = Resources.getSystem().getConfiguration().locale.toString();
            String[] localeParts = systemLocale.split("_");
            systemLocale = localeParts.length > 1 ? localeParts[0] + "-" + localeParts[1] : localeParts[0];
            for (int i = 0; i < DialogCallback.localeMappings.length; i++) {
                if (systemLocale.equalsIgnoreCase(DialogCallback.localeMappings[i][0])) {
                    systemLocale = DialogCallback.localeMappings[i][1];
                    break;
                } else if (Resources.getSystem().getConfiguration().locale.toString().split("_")[0].equalsIgnoreCase(DialogCallback.localeMappings[i][0])) {
                    systemLocale = DialogCallback.localeMappings[i][1];
                    break;
                }
            }
            connection.setRequestProperty("Accept-Language", systemLocale);
            // The method and output flag must be set before connect(); setDoOutput is what allows
            // getOutputStream below.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.connect();
            try {
                // A failed pin or TLS check aborts the request
                if(CertificatePinner.shouldRejectConnection(connection, activity)){
                    throw new Exception("1202");
                }
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                // URLEncoder output is ASCII, so the default-charset bytes match the encoded text
                // in any ASCII-compatible charset.
                os.write(dataString.getBytes());
                os.flush();
                os.close();
                // Cookies are saved from the response headers before the status check;
                // getResponseCode is read only after the body is sent.
                AppUtils.storeCookies(connection.getHeaderFields());
                responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Wraps the status in a second error JSON, so a 500 becomes an ERROR entry
                    // holding a RESPONSE_CODE entry of "500".
                    result = AppUtils.buildErrorJson("ERROR", AppUtils.buildErrorJson("RESPONSE_CODE", responseCode + ""));
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    byte[] buf = readStream(is).getBytes();
                    result = new String(buf, "UTF-8");
                    try {
                        // Only a JSON body with LOCALE changes the font-scaled configuration;
                        // other bodies are returned unchanged after the parse error is printed.
                        JSONObject localObject = new JSONObject(result);
                        if (localObject.has("LOCALE")) {
                            String locale = localObject.getString("LOCALE");
                            AppUtils.applyFontScale(activity, AppUtils.getConfigurationWithFontScale(activity, locale));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                result = AppUtils.buildErrorJson("ERROR", e.toString());
                e.printStackTrace();
            } finally {
                // Runs whether the checks, the write or the read succeeded or threw.
                connection.disconnect();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            result = AppUtils.buildErrorJson("ERROR", e.toString());
            e.printStackTrace();
        }
        // Keeps the returned value on the task.
        lastResponse = result;
        return result;
    }

    public Date getTimestamp() {
        // Falls back to the current time at each call when no timestamp was set.
        return timestamp == null ? new Date() : timestamp;
    }

    /**
     * Unblocks notifications first. For a null or empty result, unless suppressDialog is set, the
     * dialog is dismissed; then either the alert navigates home with no listener call, or in
     * silent mode the listener gets the result. Every other result dismisses the dialog, has any
     * error JSON turned into a message for requestUrl, and goes to the listener. Exceptions are
     * printed.
     */
    protected void handleResult(String result) {
        try {
            super.onPostExecute(result);
            NotificationHelper.setNotificationBlocked(activity, false);
            if (AppUtils.isNullOrEmpty(result) && !suppressDialog) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                if (!silentMode) {
                    CommonViewUtil.showAlertAndNavigateHome(activity);
                    return;
                }
                if (AppUtils.hasErrorJson(result)) {
                    result = AppUtils.buildErrorJson("ERROR", AppUtils.getErrorMessage(activity, result, requestUrl));
                }
                listener.onResponse(result);
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception localCircle) {

                }
            }
            if (AppUtils.hasErrorJson(result)) {
                result = AppUtils.buildErrorJson("ERROR", AppUtils.getErrorMessage(activity, result, requestUrl));
            }
            listener.onResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copying into a String[] throws ArrayStoreException if any execute() argument is not a
        // String.
        return performRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        NotificationHelper.setNotificationBlocked(activity, true);
        // With noProgress the dialog stays null, so the dismiss steps in handleResult are skipped.
        if (!this.noProgress) {
            progressDialog = new ProgressDialog(activity);
            // Published in the static CommonViewUtil.progressDialog, replacing any earlier task's
            // dialog.
            CommonViewUtil.progressDialog = progressDialog;
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
