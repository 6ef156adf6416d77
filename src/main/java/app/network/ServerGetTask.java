/*
 * Runs one GET request as an AsyncTask. onPreExecute blocks notifications and shows a
 * non-cancelable progress dialog on the UI thread. doInBackground sends the first URL with stored
 * cookies and client headers, and onPostExecute hands the body or an error JSON to the
 * ResponseCallback. After connect() the pin and chain checks run before the response is read, and
 * a LOCALE field in a JSON response updates the font-scaled configuration. setTimestamp must be
 * called before execute() to fix the idm-date header; otherwise the current time is sent.
 */
package app.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class ServerGetTask extends AsyncTask implements DialogCallback {

    private int retryCount = 0;
    private ResponseCallback listener;
    private Activity activity;
    private Date timestamp;
    /**
     * When true, an empty result does not raise the alert that navigates home.
     */
    public boolean silentMode = false;

    /**
     * Sets only the activity, so message stays empty, no listener is called and the default locale
     * is left unchanged.
     */
    public ServerGetTask(Activity activitySms) {
        this.activity = activitySms;
    }

    String url = "";
    String message = "";
    ProgressDialog progressDialog = null;

    public ServerGetTask(Activity activity, String message, ResponseCallback listener, boolean silentMode) {
        // Copies the system configuration locale into the JVM default, which performRequest later
        // reads for Accept-Language.
        Locale.setDefault(Resources.getSystem().getConfiguration().locale);
        this.activity = activity;
        this.message = message;
        this.listener = listener;
        this.silentMode = silentMode;
    }

    /**
     * Joins lines with their terminators dropped, so a body "a\nb" becomes "ab"; the reader
     * decodes with the platform default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        return sb.toString();
    }

    private String requestUrl = "";

    /**
     * Returns "" when no connection object was created, null when opening threw or when the status
     * is not 200 but getInputStream still succeeded, and the body on success. Other failures,
     * including error statuses that make getInputStream throw, give an error JSON. Only urls[0] is
     * used.
     */
    protected String performRequest(String... urls) {

        String result = null;
        // Kept for handleResult, which passes it to getErrorMessage.
        requestUrl = AppUtils.getHostFromUrl(urls[0]);
        HttpURLConnection connection = null;
        try {
            /* When the URL contains https, an HTTPS connection is opened. */
            if (urls[0].contains("https")) {
                connection = AppUtils.openHttpsConnection(urls[0]);
            } else {
                connection = AppUtils.openHttpConnection(urls[0]);
            }
            String cookieValue = "";
            if (connection == null) {
                return "";
            } else {
                CookieManager cookieManager = AppUtils.getCookieManager();
                if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                    // Send the stored cookies with the request
                    List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
                    if (cookies != null) {
                        for (HttpCookie eachCookie : cookies) {
                            // Builds one header from all stored cookies; for example, cookies a=1
                            // and b=2 give "a=1;b=2;".
                            cookieValue = cookieValue + eachCookie.getName() + "=" + eachCookie.getValue() + ";";
                        }
                        connection.setRequestProperty("Cookie", cookieValue);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        if (connection != null) {
            try {
                connection.setRequestProperty("User-Agent", "NAPP_Android");
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Formatted in UTC with English day and month names, so the header does not follow
                // the device locale.
                connection.setRequestProperty("idm-date", sdf.format(timestamp == null ? new Date() : timestamp));
                String appVersion = AppUtils.getAppVersion(activity);
                if (appVersion != null) {
                    connection.setRequestProperty("App-Version", appVersion);
                }
                String systemLocale = Locale.getDefault().toString();
                String[] localeParts = systemLocale.split("_");
                // Turns "en_US" into "en-US"; a locale with no country stays as its bare language.
                systemLocale = localeParts.length > 1 ? localeParts[0] + "-" + localeParts[1] : localeParts[0];
                // Each row is tested against both the full tag and the bare language, so the first
                // row matching either wins. For "fr-CA", a row keyed "fr" placed before a "fr-CA"
                // row would be chosen.
                for (int i = 0; i < DialogCallback.localeMappings.length; i++) {
                    if (systemLocale.equalsIgnoreCase(DialogCallback.localeMappings[i][0])) {
                        systemLocale = DialogCallback.localeMappings[i][1];
                        break;
                    } else if ((Locale.getDefault().toString().split("_")[0]).equalsIgnoreCase(DialogCallback.localeMappings[i][0])) {
                        systemLocale = DialogCallback.localeMappings[i][1];
                        break;
                    }
                }
                connection.setRequestProperty("Accept-Language", systemLocale);
                // Must come before shouldRejectConnection, which needs the server certificates
                // from the handshake.
                connection.connect();
                try {
                    try {
                        // A failed pin or TLS check aborts the request
                        if(CertificatePinner.shouldRejectConnection(connection, activity)){
                            throw new Exception("1202");
                        }
                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        // Cookies are saved from this response's headers before the status is
                        // checked.
                        AppUtils.storeCookies(connection.getHeaderFields());
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            return result;
                        byte[] buf = readStream(in).getBytes();
                        result = new String(buf, "UTF-8");
                    } catch (Exception e) {
                        result = AppUtils.buildErrorJson("ERROR", e.toString());
                        e.getMessage();
                        return result;
                    }
                    try {
                        // A non-JSON body fails to parse here silently and is still returned
                        // unchanged.
                        JSONObject localObject = new JSONObject(result);
                        if (localObject.has("LOCALE")) {
                            String locale = localObject.getString("LOCALE");
                            AppUtils.applyFontScale(activity, AppUtils.getConfigurationWithFontScale(activity, locale));
                        }
                    } catch (Exception e) {
                    }
                } finally {
                    // Runs on every exit from the inner block, including the early returns.
                    connection.disconnect();
                }
            } catch (Exception e) {
                result = AppUtils.buildErrorJson("ERROR", e.toString());
                e.getMessage();
            }
        }

        return result;
    }

    /**
     * Runs on the UI thread. A null or empty result dismisses the dialog and, unless silent, shows
     * the alert that navigates home, yet the listener is still called afterwards. Error JSON is
     * rewritten into a user message for requestUrl before delivery, and any exception here is
     * swallowed.
     */
    protected void handleResult(String result) {
        try {
            super.onPostExecute(result);
            if (AppUtils.isNullOrEmpty(result)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                if (!silentMode) {
                    CommonViewUtil.showAlertAndNavigateHome(activity);
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception localCircle) {
                }
            }
            // Lifts the block set in onPreExecute.
            NotificationHelper.setNotificationBlocked(activity, false);
            if (listener != null) {
                if(AppUtils.hasErrorJson(result)) {
                    result = AppUtils.buildErrorJson("ERROR", AppUtils.getErrorMessage(activity, result, requestUrl));
                }
                listener.onResponse(result);
            }
        } catch (Exception e) {

        }
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copying into a String[] throws ArrayStoreException if any execute() argument is not a
        // String.
        return performRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        NotificationHelper.setNotificationBlocked(activity, true);
        progressDialog = new ProgressDialog(activity);
        // Also published in the static CommonViewUtil.progressDialog, replacing any earlier task's
        // dialog.
        CommonViewUtil.progressDialog = progressDialog;
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


}
