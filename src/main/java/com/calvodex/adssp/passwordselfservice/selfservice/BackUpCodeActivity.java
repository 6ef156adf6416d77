/*
 * Shows the signed-in user's backup verification codes, regenerates them on request, and saves
 * them to the public Downloads folder. Every server call goes through ServerPostTask with this
 * activity as the callback, so all replies arrive in onResponse, which uses the flags
 * pendingExport, pendingOneAuth and firstLoad to decide what a reply means. The first reply goes
 * to handleResponse, which stores userJson, builds the options panel and wires the buttons; later
 * replies only refresh the codes, the generated time and the status alerts. Alerts opened with
 * request codes 18, 12, 23 and 2 come back through onActivityResult, and each code leads to its
 * own next screen or step. The static pendingAction records whether a Yes answer in a dialog
 * should enroll the app or open the app settings page.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.account.OneAuthActivity;
import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HelpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.net.ActivityListener;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

/**
 * Serves as its own dialog callback, server-response callback and permission listener, so the
 * yes/no answers, the HTTP replies and the permission prompts all return to methods of this one
 * activity.
 */
public class BackUpCodeActivity extends Activity implements DialogCallback, ResponseCallback, ActivityListener {

    /**
     * Holds the activity as a Context so the anonymous listeners below can use it without writing
     * BackUpCodeActivity.this.
     */
    Context context = this;


    Activity activity = this;
    /**
     * Static, so it outlives this instance and is shared with any other instance. It is set from
     * the RESPONSE intent extra in onCreate and replaced by the first server reply in
     * handleResponse. The export file name, the mail screen and the relaunch intents all read from
     * it.
     */
    static JSONObject userJson;
    Button toggleButton;
    /**
     * Static, because the static attachTouchListeners hides this panel from its touch handlers; it
     * has to be assigned in onCreate before a touch is handled.
     */
    public static RelativeLayout optionsPanel;

    private boolean fromMfaNotification = false;
    /**
     * Tracks whether the options panel is open; the toggle button and every touch listener both
     * read and flip it.
     */
    private static boolean optionsVisible;
    /**
     * Set just before the https export request, so that onResponse writes the next reply to a file
     * instead of parsing it as user data.
     */
    private boolean pendingExport = false;
    /**
     * Set only when a one-auth check is actually sent, so that the matching reply takes the
     * one-auth branch of onResponse and the flag is cleared there.
     */
    private boolean pendingOneAuth = false;
    Button hiddenButton;
    private RelativeLayout exportLayout;
    private ResponseCallback responseListener = this;
    /**
     * True until handleResponse first runs; after that, replies from code generation or enrollment
     * update the existing views instead of rebuilding them.
     */
    private boolean firstLoad = true;
    private boolean mobileAppAuthEnabled = false;
    private TextView generatedTimeView;
    /**
     * Number of pending authenticator requests reported by the server; setupOptions appends it to
     * the one-auth label when it is greater than zero.
     */
    int mobileAppAuthReqCount = 0;
    String pendingMessage = null;

    NotificationManagerCompat notificationManager;
    Button generateCodeButton;

    String pendingToken = null;
    String pushMessage = null;


    ActivityListener permissionListener = this;
    private RelativeLayout sendMailLayout;
    /**
     * ACTION_ENROLL (1) makes onYesClicked enroll the app. The export click sets 2, which sends
     * onYesClicked to the settings page, and onActivityResult case 2 checks for that value.
     */
    public static int ACTION_ENROLL = 1, pendingAction;



    /**
     * Registered anew by each DownloadManager export. It tells the user the download finished when
     * the system's completion broadcast arrives.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            CommonViewUtil.showAlert(activity, getResources().getString(StringIds.download_completed));
        }
    };


    /**
     * Posts a high-priority notification for the saved codes file; tapping it opens the system
     * downloads view.
     */
    private void showDownloadNotification() {
        
        // Opens the system's download list rather than the file itself.
        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
        // An immutable PendingIntent is needed, since API 31 requires a mutability flag on every
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Build notification
        Notification n = new NotificationCompat.Builder(context, "CHANNEL_1")
                .setSmallIcon(DrawableRes.notification_icon)
                .setContentTitle("CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt")
                .setContentText(getResources().getString(StringIds.codes_saved))
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("status")
                .setAutoCancel(true).build();
        // Uses a fixed id of 1, so a later export replaces this notification instead of adding a
        // second one.
        notificationManager.notify(1, n);
    }


    /**
     * Exports the codes in one of two ways, chosen by the server URL. For a URL without "https"
     * the system DownloadManager fetches the file, carrying the session cookies. Otherwise the app
     * posts the request itself, and onResponse writes the body to storage.
     */
    private void exportBackupCodes() {
        try {
            String subURL = "MFARecoveryAPI?operation=exportBackupCode&PRODUCT_NAME=ADSSP";
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + subURL;

            // With no network an alert opens with request code 18, and onActivityResult then
            // returns the user to HomeActivity.
            if (!CommonViewUtil.isNetworkAvailable(activity)) {
                Intent returnIntent = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.no_network), returnIntent, 18);
            } else {

                if (!url.contains("https")) {
                    File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt");
                    // An existing file of the same name is deleted first so the download can reuse
                    // that name. If the file can't be written, the name is put into the {0} slot
                    // of the alert and the export stops.
                    if (downloadFile.exists() || downloadFile.length() > 0) {
                        if (downloadFile.canWrite()) {
                            downloadFile.delete();
                        } else {
                            CommonViewUtil.showAlert(activity, getResources().getString(StringIds.file_not_writable).replace("{0}", "CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt"));
                            return;
                        }
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setTitle("CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt");
                    request.setDescription("Downloading file ....");

                    // DownloadManager keeps its own session, so the cookies held by the app's
                    // CookieManager are copied into a Cookie header; without them the server would
                    // not see a logged-in request.
                    CookieManager mCookieManager = null;
                    mCookieManager = AppUtils.getCookieManager();
                    if (mCookieManager != null && mCookieManager.getCookieStore().getCookies().size() > 0) {
                        List<HttpCookie> cookies = mCookieManager.getCookieStore().getCookies();
                        if (cookies != null) {
                            String cookiesString = "";
                            for (HttpCookie cookie : cookies) {
                                // Builds a header such as "A=1;B=2;": each cookie becomes
                                // name=value followed by a semicolon, with no spaces between them.
                                cookiesString += cookie.getName() + "=" + cookie.getValue() + ";";
                            }
                            request.addRequestHeader("Cookie", cookiesString);
                        }
                    }

                    request.allowScanningByMediaScanner();
                    // The system shows its own notification once the download completes, on top of
                    // the in-app alert raised by downloadReceiver.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt");



                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // From API 33 the overload that takes a flag is used, and it marks the
                    // receiver exported so the completion broadcast, which comes from the system
                    // download service, can reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                                RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    }

                    Toast.makeText(activity, getResources().getString(StringIds.download_started), Toast.LENGTH_SHORT).show();

                    // The request is queued only after the receiver is registered, so the
                    // completion broadcast can't arrive before anyone is listening.
                    manager.enqueue(request);


                } else {
                    // Must be set before the task runs, because onResponse reads this flag to tell
                    // the export reply apart from a normal JSON reply.
                    pendingExport = true;
                    HashMap<String, String> params = new HashMap<>();
                    new ServerPostTask(params, activity, getResources().getString(StringIds.exporting_codes), responseListener).execute(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Recursively gives every view under the root a touch handler that closes the options panel
     * and hides the keyboard. The options button itself is skipped so that its own click handler
     * can toggle the panel.
     */
    @SuppressWarnings("deprecation")
    public static void attachTouchListeners(View view, final Activity activity) {
        if (!view.equals(activity.findViewById(ViewIds.options_button))) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CommonViewUtil.hideKeyboard(activity);
                    // Reads the static panel and flag, which works here because the method and
                    // listener are static and hold no activity fields.
                    optionsPanel.setVisibility(View.GONE);
                    optionsVisible = false;
                    Button toggle_button = (Button) activity.findViewById(ViewIds.options_button);
                    // With a profile image the button shows that image in its collapsed state;
                    // without one it uses the collapsed drawable.
                    if (AppUtils.hasProfileImage()) {
                        String IMAGE_BASE_ENCODE = AppUtils.getProfileImage();
                        if (IMAGE_BASE_ENCODE != null) {
                            CommonViewUtil.setButtonBackground(activity, IMAGE_BASE_ENCODE, optionsVisible);
                        }
                    } else {
                        toggle_button.setBackgroundDrawable(activity.getResources().getDrawable(DrawableRes.options_collapsed));
                    }

                    // Returning false leaves the touch unconsumed, so buttons and text fields
                    // still get their normal click and focus handling.
                    return false;
                }
            });

        }

        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                //Recursive call.
                attachTouchListeners(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }


    /**
     * Writes the codes through java.io.File into the public Downloads folder. It is used before
     * API 29, where onResponse picks it, and it relies on the write-storage permission checked by
     * the export click.
     */
    private void saveCodesToFile(final String response) throws IOException {

        File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt");
        if (downloadFile.exists() || downloadFile.length() > 0) {

            // A writable old file is removed so the new content starts from empty. A read-only one
            // stops the save with an alert that names the file.
            if (downloadFile.canWrite()) {
                downloadFile.delete();
            } else {
                CommonViewUtil.showAlert(activity, getResources().getString(StringIds.file_not_writable).replace("{0}", "CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verifiction_Codes.txt"));
                return;
            }
        }
        if (!downloadFile.exists() || downloadFile.length() < 0) {
            // Creates the file when it is missing. The log line only reports a fresh creation;
            // writing goes ahead either way.
            if (downloadFile.createNewFile()) {
                Log.d("ADSSPApplication", downloadFile.getName() + " is created!");
            }

            // try-with-resources closes the stream even when writeCodes fails. Any exception here
            // is printed and swallowed, so the user gets no alert.
            try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                writeCodes(outputStream, response);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Saves the codes through MediaStore on API 29 and later, where RELATIVE_PATH places the entry
     * in Downloads without direct file-system access.
     */
    private void saveCodesToMediaStore(final String response) {
        try {
            String fileName = "CalvoDex_ADSelfService_Plus_" + userJson.optString("userName") + "_Backup_Verification_Codes.txt";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            ContentResolver resolver = context.getContentResolver();
            Uri contentUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            // If the resolver can't create the entry, the method returns silently, with no file
            // written, no notification and no toast.
            if (contentUri == null) {
                return;
            }

            try (OutputStream outputStream = resolver.openOutputStream(contentUri)) {
                writeCodes(outputStream, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both save paths. It reshapes the raw reply into lines, writes it, then notifies
     * the user with a notification, shown only if notifications are allowed, and a toast.
     */
    private void writeCodes(final OutputStream outputStream, final String response) {
        try {
            // Each run of six spaces becomes a newline, "codes" gains two newlines after it, and
            // "Generated" gains two newlines before it. For example, "Backup codes      A1      B2
            // Generated x" becomes "Backup codes\n\n\nA1\nB2 \n\nGenerated x".
            String codes = response.replace("      ", "\n").replace("codes", "codes\n\n").replace("Generated", "\n\nGenerated");
            // getBytes() uses the platform default charset.
            outputStream.write(codes.getBytes());
            if (AppUtils.hasNotificationPermission(context)) {
                showDownloadNotification();
            }
            Toast.makeText(context, getResources().getString(StringIds.codes_saved), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNoClicked(Activity activity) {
        AppUtils.putStringPref("LAST_PROMPT_DATE", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void onYesClicked(Activity activity) {
        // handleResponse sets ACTION_ENROLL before showing the push prompt, so Yes there
        // re-enrolls the device. Any other pending action opens this app's system settings page.
        if (pendingAction == ACTION_ENROLL) {
            enrollApp();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            // Request code 2 brings the user back to onActivityResult, which retries the export if
            // the write permission is now granted.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onResponse(String response) {
        try {
            // An error reply shows the server's ERROR text, or a generic API error, and switches
            // HomeActivity requests off. Code 18 then returns the user home.
            if (AppUtils.hasErrorJson(response)) {
                String errorMessage = new JSONObject(response).optString("ERROR", activity.getString(StringIds.api_error));
                Intent returnIntent = new Intent();
                HomeActivity.homeRequestEnabled = false;
                CommonViewUtil.showAlertForResult(activity, errorMessage, returnIntent, 18);
                return;
            }
            // The export body is written out as text, not as JSON. This check therefore comes
            // before the JSON parsing below, which would otherwise throw and send the user home.
            if (pendingExport) {
                pendingExport = false;
                // Picks MediaStore from API 29 (Q), where the RELATIVE_PATH column exists, and
                // direct file writes on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveCodesToMediaStore(response);
                } else {
                    saveCodesToFile(response);
                }
                return;
            }
            // An empty reply, an empty JSON object or an error code counts as failure. If the
            // reply names api_not_authorized, the user gets that more specific message instead of
            // the generic one.
            if (AppUtils.isNullOrEmpty(response) || new JSONObject(response).length() <= 0 || AppUtils.hasErrorCode(response)) {
                String msg = getResources().getString(StringIds.request_failed);
                if (!AppUtils.isNullOrEmpty(response)) {
                    JSONObject json = new JSONObject(response);
                    if (json.has("STATUS_MESSAGE") && json.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_authorized")) {
                        msg = getResources().getString(StringIds.api_not_authorized);
                    }
                }
                Intent returnIntent = new Intent();
                CommonViewUtil.showAlertForResult(activity, msg, returnIntent, 18);
            } else {
                // A usable reply switches HomeActivity requests back on and forwards any
                // notification intent that was waiting for the current screen.
                HomeActivity.homeRequestEnabled = true;
                if (NotificationHelper.updateCurrentActivity(activity)) {
                    Intent intent = NotificationHelper.getPendingIntent(activity);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // If the first STATUS entry reports an API exception, the user sees a generic
                    // error and is sent home. If that entry has no DISPLAY_MESSAGE, getString
                    // throws, and the catch below also sends the user home.
                    if (jsonObject.has("STATUS") && jsonObject.getJSONArray("STATUS").length() > 0 && jsonObject.getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE").equals("adssp_api_exception")) {
                        Intent returnIntent = new Intent();
                        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.api_error), returnIntent, 18);
                        return;
                    }
                    // A one-auth reply is never treated as user data. Either it opens
                    // OneAuthActivity with the pending request, or it reports that there is none
                    // and returns.
                    if (pendingOneAuth) {
                        pendingOneAuth = false;
                        if (jsonObject.getString("MOBILE_ONE_AUTH_REQ").equalsIgnoreCase("true")) {
                            JSONObject oneAuthJson = jsonObject.getJSONObject("MOBILE_ONE_AUTH");
                            Intent oneAuthIntent = new Intent(context, OneAuthActivity.class);
                            oneAuthIntent.putExtra("RESPONSE", jsonObject.toString());
                            oneAuthIntent.putExtra("MOBILE_ONE_AUTH_NAME", oneAuthJson.getString("MODE_NAME"));
                            oneAuthIntent.putExtra("FROM_PRODUCT", true);
                            oneAuthIntent.putExtra("FROM_HOME", false);
                            // Request code 23 brings the user back to onActivityResult, which
                            // reopens this screen with the current userJson.
                            CommonViewUtil.startActivityForResultWithFade(activity, oneAuthIntent, 23);
                        } else {
                            // Clears the stale count so the one-auth label no longer shows a
                            // number after the server reports no pending requests.
                            if (mobileAppAuthReqCount > 0) {
                                mobileAppAuthReqCount = 0;
                                TextView mTextView = findViewById(ViewIds.one_auth_option);
                                mTextView.setText(StringIds.one_auth_requests);
                            }
                            // A check started from an MFA notification that finds no request means
                            // the request has expired. The screen then restarts as a normal
                            // backup-code view and this instance finishes.
                            if (fromMfaNotification) {
                                fromMfaNotification = false;
                                CommonViewUtil.showToast(context, getResources().getString(StringIds.one_auth_request_expired));
                                startActivity(AppUtils.createBackUpCodeIntent(context, userJson));
                                finish();
                            } else {
                                CommonViewUtil.showToast(context, getResources().getString(StringIds.no_one_auth_requests));
                            }
                        }
                        return;
                    }
                    // Applies the server's settings and password properties before the reply is
                    // handled. handleResponse then receives the object serialized again.
                    AppUtils.applyProperties(jsonObject);
                    AppUtils.applyPasswordProperties(jsonObject);
                    response = jsonObject.toString();
                    // The first reply builds the whole screen; any later one, from Generate or
                    // from enrollApp, only updates the affected views.
                    if (firstLoad) {
                        handleResponse(response);
                    } else {
                        String loginStatus = "";
                        String verificationCodes = "";
                        String generatedTime = "";
                        // LOGIN_STATUS comes from enrollApp. On "true", the current FCM token is
                        // stored as oldAppToken so the next enrollment reports it as the previous
                        // token.
                        if (jsonObject.has("LOGIN_STATUS")) {
                            loginStatus = jsonObject.getString("LOGIN_STATUS");
                            String loginStatusMessage = getResources().getString(StringIds.push_enrollment_failed);
                            if (!AppUtils.isNullOrEmpty(loginStatus) && loginStatus.equals("true")) {
                                AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                                loginStatusMessage = getResources().getString(StringIds.push_enrollment_success);
                            }
                            CommonViewUtil.showAlert(context, loginStatusMessage);
                        }
                        if (jsonObject.has("VERIFICATION_CODE")) {
                            JSONArray verification_codes = jsonObject.getJSONArray("VERIFICATION_CODE");
                            TextView textView = findViewById(ViewIds.verification_codes);
                            // Numbers the codes from 1, each followed by a blank line. For
                            // example, ["ab","cd"] becomes "1.  ab\n\n2.  cd\n\n". The int sum i +
                            // 1 is computed before the string is joined.
                            for (int i = 0; i < verification_codes.length(); i++) {
                                verificationCodes += i + 1 + ".  " + verification_codes.getString(i) + "\n\n";
                            }
                            textView.setText(verificationCodes);
                        }
                        if (jsonObject.has("GENERATED_TIME")) {
                            generatedTime = jsonObject.getString("GENERATED_TIME");
                            generatedTimeView.setText(getResources().getString(StringIds.generated_time) + " : " + generatedTime);
                        }
                        // A new non-empty AUTH_TOKEN is stored encrypted together with the current
                        // build number.
                        if (jsonObject.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(jsonObject.getString("AUTH_TOKEN"))) {
                            AppUtils.putEncryptedString("AUTH_TOKEN", jsonObject.getString("AUTH_TOKEN"));
                            AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
                        }


                        // Status messages clear the related fields when clearFieldsForErrors
                        // allows it and show a plain alert. Otherwise the alert opens with request
                        // code 28 and a backup-code intent.
                        if (jsonObject.has("STATUS") && jsonObject.getJSONArray("STATUS").length() > 0) {
                            String msg = AppUtils.getStatusMessages(jsonObject, activity);
                            String[] status_fields = AppUtils.getStatusArray(jsonObject);
                            int info_id = getResources().getIdentifier(msg, null, null);
                            Intent returnIntent = AppUtils.createBackUpCodeIntent(this, jsonObject);
                            if (!AppUtils.clearFieldsForErrors(activity, status_fields)) {
                                CommonViewUtil.showAlertForResult(activity, msg, returnIntent, 28);
                            } else {
                                CommonViewUtil.showAlert(this, msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        Intent homeIntent = new Intent(activity, HomeActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CommonViewUtil.startActivityAndFinish(activity, homeIntent);


                        Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());
                    } catch (Exception er) {
                        Intent homeIntent = new Intent(activity, HomeActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CommonViewUtil.startActivityAndFinish(activity, homeIntent);

                        Log.d("ADSSPApplication", " Exception occurred :  " + er.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CommonViewUtil.startActivityAndFinish(activity, homeIntent);


            Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());

        }
    }

    /**
     * Wires the views that depend on the loaded userJson, so it must run after handleResponse has
     * assigned it. Each call adds listeners again to the same views.
     */
    public void bindViews() {
        toggleButton = (Button) findViewById(ViewIds.options_button);

        exportLayout = (RelativeLayout) findViewById(ViewIds.export_layout);
        sendMailLayout = (RelativeLayout) findViewById(ViewIds.send_mail_layout);
        generatedTimeView = (TextView) findViewById(ViewIds.generated_time);
        generateCodeButton = (Button) findViewById(ViewIds.generate_button);

        // The send-by-mail option appears only when the reply says mail is configured; otherwise
        // it is hidden.
        if (userJson.has("IS_MAIL_CONFIGURED") && userJson.optBoolean("IS_MAIL_CONFIGURED")) {
            sendMailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BackUpCodeSendMailActivity.class);
                    // Passes the whole userJson to the mail screen as RESPONSE and finishes this
                    // activity.
                    intent.putExtra("RESPONSE", userJson.toString());
                    CommonViewUtil.startActivityAndFinish(activity, intent);

                }
            });
        } else {
            sendMailLayout.setVisibility(View.GONE);
        }

        generateCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same endpoint as the first load, but generateNew=true asks the server for a
                    // fresh set. Its reply takes the refresh branch of onResponse.
                    String subURL = "MFARecoveryAPI?operation=generateBackupCode&PRODUCT_NAME=ADSSP";
                    String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + subURL;
                    HashMap<String, String> params = new HashMap<>();
                    String key = subURL;
                    Date startDate = new Date();
                    // One Date goes into both the auth headers and the task's timestamp, so both
                    // carry the same moment.
                    AppUtils.putOneAuthHeaders(startDate, context, params, key);
                    params.put("generateNew", "true");
                    ServerPostTask mServerPostTask = new ServerPostTask(params, activity, getResources().getString(StringIds.loading), responseListener);
                    mServerPostTask.setTimestamp(startDate);
                    mServerPostTask.execute(url);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without storage permission, the export is parked as pendingAction 2 and a
                // permission request with code 23 is made. The export then resumes from
                // onRequestPermissionsResult, or from onActivityResult case 2 if the user went
                // through the settings page.
                if (!AppUtils.hasStoragePermission(context)) {

                    BackUpCodeActivity.pendingAction = 2;

                    int REQUEST_CODE = 23;
                    AppUtils.requestPermissionIfNeeded(activity, context, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE, REQUEST_CODE, "Write_Storage_Permission_Asked", StringIds.storage_permission_rationale, StringIds.permission_required, StringIds.permission_denied, permissionListener);
                } else {
                    exportBackupCodes();
                }
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the panel's visibility and the static flag together, then redraws the
                // button to match, as the profile image or the expanded/collapsed drawable.
                if (BackUpCodeActivity.optionsVisible) {
                    try {
                        optionsPanel.setVisibility(View.GONE);
                        BackUpCodeActivity.optionsVisible = false;
                        toggleButton = findViewById(ViewIds.options_button);

                        if (AppUtils.hasProfileImage()) {
                            String encoded = AppUtils.getProfileImage();
                            if (encoded != null) {
                                CommonViewUtil.setButtonBackground(activity, encoded, optionsVisible);
                            }
                        } else {
                            toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.options_collapsed));
                        }

                    } catch (Exception ex) {
                        Log.d("ADSSPApplication", " Exception occurred :  " + ex.getMessage());
                    }
                } else {
                    optionsPanel.setVisibility(View.VISIBLE);
                    BackUpCodeActivity.optionsVisible = true;
                    try {
                        toggleButton = findViewById(ViewIds.options_button);

                        if (AppUtils.hasProfileImage()) {
                            String encoded = AppUtils.getProfileImage();
                            if (encoded != null) {
                                CommonViewUtil.setButtonBackground(activity, encoded, optionsVisible);
                            }
                        } else {
                            toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.options_expanded));
                        }

                    } catch (Exception ex) {
                        Log.d("ADSSPApplication", " Exception occurred :  " + ex.getMessage());
                    }
                    // The keyboard is hidden only when the panel opens.
                    CommonViewUtil.hideKeyboard(activity);
                }
            }
        });

    }

    /**
     * Fills the options panel from the reply. The first two entries of AVILABLE_OPTIONS decide
     * what the first two option views show: either one can offer Enrollment or ChangePwd. A
     * missing or unknown entry hides its view, because optString returns "" for an index past the
     * end. For example, ["ChangePwd"] makes the first view Change Password and hides the second.
     */
    public void setupOptions(final JSONObject json) throws JSONException {
        TextView enroll_button = (TextView) findViewById(ViewIds.enroll_option);
        TextView one_auth_button = (TextView) findViewById(ViewIds.one_auth_option);
        TextView help_button = (TextView) findViewById(ViewIds.help_option);
        TextView change_pwd_button = findViewById(ViewIds.change_password_option);
        if (json.has("PERMITED_FIELDS")) {
            JSONObject permitted_fields = json.getJSONObject("PERMITED_FIELDS");
            JSONArray buttons_array = permitted_fields.getJSONArray("AVILABLE_OPTIONS");
            if (buttons_array.optString(0).equals("Enrollment")) {
                enroll_button.setText(StringIds.enrollment);
                enroll_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent enroll_intent = AppUtils.createEnrollmentIntent(context, json);
                        CommonViewUtil.startActivityAndFinish(activity, enroll_intent);

                    }
                });
            } else {
                if (buttons_array.optString(0).equals("ChangePwd")) {
                    enroll_button.setText(StringIds.change_password);
                    enroll_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent cpwd_intent = AppUtils.createChangePasswordIntent(context, null, false);
                            CommonViewUtil.startActivityAndFinish(activity, cpwd_intent);


                        }
                    });

                } else {
                    enroll_button.setVisibility(View.GONE);
                }
            }
            if (buttons_array.optString(1).equals("ChangePwd")) {
                change_pwd_button.setText(StringIds.change_password);
                change_pwd_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent cpwd_intent = AppUtils.createChangePasswordIntent(context, null, false);
                        CommonViewUtil.startActivityAndFinish(activity, cpwd_intent);


                    }
                });

            } else {
                if (buttons_array.optString(1).equals("Enrollment")) {
                    change_pwd_button.setText(StringIds.enrollment);
                    change_pwd_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent enroll_intent = AppUtils.createEnrollmentIntent(context, json);
                            CommonViewUtil.startActivityAndFinish(activity, enroll_intent);

                        }
                    });
                } else {
                    // Records that the second option is hidden before hiding the view.
                    AppUtils.setSecondOptionShown(false);
                    change_pwd_button.setVisibility(View.GONE);
                }
            }
        }
        String oneAuthUniqueToken = AppUtils.getEncryptedString("ONE_AUTH_UNIQUE_TOKEN");
        // The one-auth entry appears only when mobile-app authentication is enabled and a unique
        // token has been stored. handleResponse stores the token from the same reply before
        // calling this method, so that token counts.
        if (mobileAppAuthEnabled && !AppUtils.isNullOrEmpty(oneAuthUniqueToken)) {
            one_auth_button.setText(StringIds.one_auth_requests);
            if (mobileAppAuthReqCount > 0) {
                // Appends the pending count to the label; for example, a count of 3 adds " [3]".
                one_auth_button.setText(one_auth_button.getText() + " [" + mobileAppAuthReqCount + "]");
            }
            one_auth_button.setTypeface(CommonViewUtil.getAppTypeface(activity));
            one_auth_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkOneAuthRequests();
                }
            });
        } else {
            one_auth_button.setVisibility(View.GONE);
        }

        help_button.setText(StringIds.help);
        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help screen opens only with a network; otherwise code 18 sends the user
                // home.
                if (CommonViewUtil.isNetworkAvailable(activity)) {
                    CommonViewUtil.startActivityWithFade(activity, new Intent(activity, HelpActivity.class));

                } else {
                    Intent returnIntent = new Intent();
                    CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.no_network), returnIntent, 18);
                }
            }
        });


    }

    /**
     * Handles the first usable reply. It clears firstLoad first, so an exception here can't make a
     * later reply rebuild the screen. It then stores userJson and tokens, builds the options and
     * listeners, shows the push-enrollment result and any prompts, and finally fills in the codes
     * and the generated time.
     */
    public void handleResponse(String response) {
        try {
            firstLoad = false;
            JSONObject jsonObject = new JSONObject(response);
            userJson = jsonObject;
            // The push-enrollment result is reported only when the launch intent carries
            // PUSH_ALERT "true". Otherwise any message set in onCreate is kept and shown below.
            if (userJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("true") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                pushMessage = getResources().getString(StringIds.push_enrollment_success);
                AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
            } else {
                if (userJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("false") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                    pushMessage = getResources().getString(StringIds.push_enrollment_failed);
                }
            }
            // The message is cleared after being shown, so it appears once.
            if (!AppUtils.isNullOrEmpty(pushMessage)) {
                CommonViewUtil.showAlert(activity, pushMessage);
                pushMessage = null;
            }
            if (userJson.has("AUTH_TOKEN") && !AppUtils.isNullOrEmpty(userJson.getString("AUTH_TOKEN"))) {
                AppUtils.putEncryptedString("AUTH_TOKEN", userJson.getString("AUTH_TOKEN"));
                AppUtils.putIntPref("AUTH_TOKEN_BUILD_NO", AppUtils.getBuildNo());
            }
            // Saved before setupOptions runs, because setupOptions reads the stored token to
            // decide whether the one-auth entry appears.
            if (userJson.has("ONE_AUTH_UNIQUE_TOKEN") && !userJson.optString("ONE_AUTH_UNIQUE_TOKEN").isEmpty()) {
                AppUtils.putEncryptedString("ONE_AUTH_UNIQUE_TOKEN", userJson.getString("ONE_AUTH_UNIQUE_TOKEN"));
            }
            if (userJson.has("IS_MOBILE_APP_AUTH_ENABLED")) {
                mobileAppAuthEnabled = userJson.getBoolean("IS_MOBILE_APP_AUTH_ENABLED");
            }
            if (userJson.has("MOBILE_APP_AUTH_REQ_COUNT")) {
                mobileAppAuthReqCount = userJson.getInt("MOBILE_APP_AUTH_REQ_COUNT");
            }

            // setupOptions runs before bindViews, and both need userJson to be set.
            setupOptions(userJson);
            bindViews();

            // A forced enrollment blocks notifications and shows an alert with code 12.
            // onActivityResult then opens the enrollment screen and finishes this one.
            if (userJson.has("FORCE_ENROLL") && userJson.getBoolean("FORCE_ENROLL")) {
                NotificationHelper.setNotificationBlocked(context, true);
                String productName = getResources().getString(StringIds.force_enroll);
                Intent action = new Intent();
                CommonViewUtil.showAlertForResult(activity, productName, action, 12);
            }

            toggleButton = (Button) findViewById(ViewIds.options_button);
            if (AppUtils.hasProfileImage()) {

                String encoded = AppUtils.getProfileImage();
                if (encoded != null) {
                    CommonViewUtil.setButtonBackground(activity, encoded, false);
                }
            } else {
                toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.options_collapsed));
            }

            // Defaults to 0 when the server sends no disable period; the value is passed to
            // shouldPromptAgain.
            int pushConfigDisablePeriod = 0;
            if (userJson.has("PUSH_CONFIG_ALERT_DISABLE_PERIOD")) {
                pushConfigDisablePeriod = userJson.getInt("PUSH_CONFIG_ALERT_DISABLE_PERIOD");
            }
            // Offers push enrollment when push is not configured and the prompt interval allows
            // it. pendingAction is set first so a Yes in the dialog calls enrollApp.
            if (userJson.has("PERMITED_FIELDS") && userJson.getJSONObject("PERMITED_FIELDS").has("IS_PUSH_CONFIGURED") && !userJson.getJSONObject("PERMITED_FIELDS").getBoolean("IS_PUSH_CONFIGURED") && AppUtils.shouldPromptAgain(pushConfigDisablePeriod)) {
                pendingAction = ACTION_ENROLL;
                // The dialog appears only when an FCM token exists and notifications are allowed.
                if (!AppUtils.isNullOrEmpty(AppUtils.getFcmToken()) && AppUtils.hasNotificationPermission(context)) {
                    CommonViewUtil.showMessageDialog(activity, getResources().getString(StringIds.push_not_configured), permissionListener);
                }
            }

            // Forwards a notification intent that was held until this screen became current.
            if (NotificationHelper.updateCurrentActivity(activity)) {
                Intent intent = NotificationHelper.getPendingIntent(activity);
                if (intent != null) {
                    startActivity(intent);
                }
            }

            if (userJson.has("VERIFICATION_CODE")) {
                JSONArray verification_codes = userJson.getJSONArray("VERIFICATION_CODE");


                String verificationCodes = "";
                TextView textView = findViewById(ViewIds.verification_codes);
                for (int i = 0; i < verification_codes.length(); i++) {
                    verificationCodes += i + 1 + ".  " + verification_codes.getString(i) + "\n\n";
                }
                textView.setText(verificationCodes);
            }
            if (userJson.has("GENERATED_TIME")) {
                String generatedTime;
                generatedTime = userJson.getString("GENERATED_TIME");
                generatedTimeView.setText(getResources().getString(StringIds.generated_time) + " : " + generatedTime);
            }

        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());
            Intent returnIntent = new Intent();
            CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.request_failed), returnIntent, 18);
        }

    }

    /**
     * Registers this device for push by sending the device id, the previous and current FCM
     * tokens, the package name, the model and the OS version. The reply returns through onResponse
     * with LOGIN_STATUS.
     */
    public void enrollApp() {
        try {

            HashMap<String, String> params = new HashMap<>();
            AppUtils.putDeviceId(context, params, true);
            // Only on builds below 6309 is a random 10-character AUTH_TOKEN added to the request.
            if (AppUtils.isBuildBelow6309()) {
                params.put("AUTH_TOKEN", AppUtils.randomAlphanumeric(10));
            }
            params.put("oldAppToken", AppUtils.getEncryptedString("oldAppToken"));
            params.put("newAppToken", AppUtils.getFcmToken());
            params.put("appBundleId", getApplicationContext().getPackageName());
            String manufacturer = Build.MANUFACTURER;
            String modelName = Build.MODEL;
            String version = Build.VERSION.RELEASE;
            // For example, a manufacturer "Maker", model "M1" and release "14" give "Maker-M1" and
            // "Android -14".
            final String deviceModel = manufacturer + "-" + modelName;
            final String osVersion = "Android -" + version;
            params.put("DEVICE_MODEL", deviceModel);
            params.put("OS_VERSION", osVersion);
            String subURL = "EnrollmentAPI?operation=enrollApp&PRODUCT_NAME=ADSSP";
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + subURL;

            new ServerPostTask(params, activity, getResources().getString(StringIds.enrolling_app), responseListener).execute(url);
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred: " + e.getMessage());
        }
    }

    /**
     * Asks the server for pending authenticator requests; onResponse handles the reply through its
     * one-auth branch.
     */
    public void checkOneAuthRequests() {
        try {
            String subURL = "PasswordSelfServiceAPI?operation=checkMobileAppAuthenticatorRequests&PRODUCT_NAME=ADSSP";
            String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + subURL;
            AppUtils.putStringPref("OPERATION", "CheckOneAuth");
            HashMap<String, String> params = new HashMap<>();
            Date startDate = new Date();
            AppUtils.putOneAuthHeaders(startDate, context, params, subURL);
            // A check started from an MFA notification names the push-notification mode.
            if (fromMfaNotification) {
                params.put("MODE_NAME", "PUSH_NOTIFICATION_AUTH");
            }
            params.put("USER_LOGGED_IN", "true");
            if (CommonViewUtil.isNetworkAvailable(activity)) {
                // Set only when the request is really sent, so a missing network never leaves the
                // flag on for an unrelated reply.
                pendingOneAuth = true;
                ServerPostTask mServerPostTask = new ServerPostTask(params, activity, getResources().getString(StringIds.loading), responseListener);
                mServerPostTask.setTimestamp(startDate);
                mServerPostTask.execute(url);
            } else {
                Intent returnIntent = new Intent();
                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.no_network), returnIntent, 18);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes cover these flows: 18 returns to HomeActivity, 12 opens enrollment, 23
        // reopens this screen after OneAuthActivity, and 2 retries the export after the settings
        // page.
        switch (requestCode) {
            case 18:


                try {
                    Intent home_intent = new Intent(context, HomeActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead of
                    // stacking a new one.
                    home_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    CommonViewUtil.startActivityAndFinish(activity, home_intent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12:
                try {

                    Intent enrollIntent = AppUtils.createEnrollmentIntent(context, userJson);
                    CommonViewUtil.startActivityAndFinish(activity, enrollIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 23:
                try {

                    Intent nextIntent = AppUtils.createBackUpCodeIntent(context, userJson);
                    // Nothing happens when no intent can be built, and this screen stays open.
                    if (nextIntent != null) {
                        CommonViewUtil.startActivityAndFinish(activity, nextIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    boolean grantedWrite = AppUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Resumes the export only when it was the pending action and the write
                    // permission is now granted.
                    if (BackUpCodeActivity.pendingAction == 2 && grantedWrite) {

                        exportBackupCodes();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        try {


            setContentView(LayoutIds.activity_backup_code);

            String msg = getResources().getString(StringIds.backup_codes_title);
            String intentMessage = getResources().getString(StringIds.backup_codes_header);
            CommonViewUtil.updateButtonBar(activity, msg, intentMessage, false);

            hiddenButton = (Button) findViewById(ViewIds.hidden_button);

            hiddenButton.setVisibility(View.INVISIBLE);
            notificationManager = NotificationManagerCompat.from(context);
            // A local that shadows the field; the field is assigned later in handleResponse and
            // bindViews.
            Button toggleButton = (Button) findViewById(ViewIds.options_button);

            if (AppUtils.hasProfileImage()) {
                String encoded = AppUtils.getProfileImage();
                if (encoded != null) {
                    CommonViewUtil.setButtonBackground(activity, encoded, false);
                }
            } else {
                toggleButton.setBackgroundDrawable(getResources().getDrawable(DrawableRes.options_collapsed));
            }

            // Runs before optionsPanel is assigned; the listeners read it only when touched, after
            // onCreate has finished.
            attachTouchListeners(findViewById(ViewIds.root_layout), activity);

            optionsPanel = (RelativeLayout) findViewById(ViewIds.options_panel);
            optionsPanel.setVisibility(View.GONE);
            optionsVisible = false;
            // A launch from an MFA notification starts with a one-auth check instead of loading
            // the codes.
            fromMfaNotification = getIntent().hasExtra("MFA_NOTIF") && getIntent().getBooleanExtra("MFA_NOTIF", false);
            if (fromMfaNotification) {
                checkOneAuthRequests();
            }
            if (!fromMfaNotification) {
                String subURL = "MFARecoveryAPI?operation=generateBackupCode&PRODUCT_NAME=ADSSP";
                String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) + subURL;
                try {
                    if (!CommonViewUtil.isNetworkAvailable(activity)) {
                        Intent returnIntent = new Intent();
                        CommonViewUtil.showAlertForResult(activity, getResources().getString(StringIds.no_network), returnIntent, 18);
                    } else {

                        // Prefills userJson from the RESPONSE extra when launched from the login
                        // or home screen, or from a push alert. It also prepares any
                        // push-enrollment message for handleResponse to show after the server
                        // reply.
                        if ((getIntent().hasExtra("INVOKED_FROM_ACTIVITY") &&
                                (getIntent().getStringExtra("INVOKED_FROM_ACTIVITY").equals(LoginActivity.class.getName())
                                        || getIntent().getStringExtra("INVOKED_FROM_ACTIVITY").equals(HomeActivity.class.getName()))
                                || (getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")))
                                && getIntent().hasExtra("RESPONSE")) {

                            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("RESPONSE"));
                            userJson = jsonObject;
                            if (userJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("true") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                                pushMessage = getResources().getString(StringIds.push_enrollment_success);
                                AppUtils.putEncryptedString("oldAppToken", AppUtils.getFcmToken());
                            } else {
                                if (userJson.optString("PUSH_ENROLLMENT_SUCCESS").equalsIgnoreCase("false") && getIntent().hasExtra("PUSH_ALERT") && getIntent().getStringExtra("PUSH_ALERT").equals("true")) {
                                    pushMessage = getResources().getString(StringIds.push_enrollment_failed);
                                }
                            }
                        }

                        // Loads the current codes without generateNew. firstLoad is still true
                        // here, so the reply goes to handleResponse.
                        HashMap<String, String> params = new HashMap<>();
                        String key = subURL;
                        Date startDate = new Date();
                        AppUtils.putOneAuthHeaders(startDate, context, params, key);
                        ServerPostTask mServerPostTask = new ServerPostTask(params, activity, getResources().getString(StringIds.loading), responseListener);
                        mServerPostTask.setTimestamp(startDate);
                        mServerPostTask.execute(url);
                    }
                } catch (Exception e) {
                    Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ADSSPApplication", " Exception occurred :  " + e.getMessage());
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 23 comes from the export click's permission request; code 5 resumes the export in
        // the same way. An empty result array means the request was cancelled, and then no export
        // runs.
        if (requestCode == 5 || requestCode == 23) {

            //If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                exportBackupCodes();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the push-login marker and registers this activity as the current one each time
        // the screen becomes visible.
        AppUtils.putStringPref("PUSH_LOGIN", "false");
        AppUtils.setPausedActivity(activity);
        Log.d("ADSSPApplication", "Application started Activity BackUpCodeActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only logs; the receiver and pending flags are left as they are.
        Log.d("ADSSPApplication", "Application stopped Activity BackUpCodeActivity");
    }
}
