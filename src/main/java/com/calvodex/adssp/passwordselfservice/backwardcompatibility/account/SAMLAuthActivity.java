/*
 * Runs a SAML sign-in inside a WebView and sends the result to the password self-service server.
 * onCreate reads the RESPONSE extra, loads its SAML_REDIRECT_URL and installs a WebViewClient.
 * When the page navigates to a URL containing napp::/result, shouldOverrideUrlLoading decodes the
 * query into samlResponse, and submitSamlResponse posts it. The reply reaches onResponse, which
 * either starts the forwarded screen directly or shows an alert whose result returns through
 * onActivityResult with request code 18 or 24. The operation field, set late in onCreate, is
 * passed on when the user falls back to VerifyUserActivity.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.ServerSettings;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.StringIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.forward.IntentRouter;
import app.network.ResponseCallback;
import app.network.ServerPostTask;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SAMLAuthActivity extends Activity implements DialogCallback, ResponseCallback
{
    /**
     * These three fields alias this activity so the anonymous listeners and the WebViewClient
     * below can pass it wherever a Context, Activity or ResponseCallback is needed.
     */
    Context appContext = this;
    Activity activity = this;
    ResponseCallback callback = this;
    WebView webView;
    /**
     * Null until showLoadingDialog creates it just before the first page load;
     * dismissLoadingDialog tolerates both null and an already dismissed dialog.
     */
    Dialog loadingDialog = null;
    /**
     * Written by shouldOverrideUrlLoading immediately before it calls submitSamlResponse, which
     * reads it.
     */
    String samlResponse;
    LinearLayout errorLayout = null;
    TextView verifyLink = null;
    /**
     * Copied from the RESPONSE JSON at the end of onCreate's try block. It stays null if an
     * earlier step throws or OPERATION is missing, and it is sent as the OPERATION extra to
     * VerifyUserActivity.
     */
    String operation = null;
    Button nextButton;

    private void setupClickListeners()
    {
        // The cancel button is kept in the field named nextButton. Clicking it logs out and goes
        // home only when a network is available; otherwise a generic alert is shown.
        nextButton = (Button) findViewById(ViewIds.cancelButton);

        nextButton.setOnClickListener(new View.OnClickListener()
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

        verifyLink = (TextView) findViewById(ViewIds.verifyUserLink);

        verifyLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves the SAML flow for the verify-user screen and finishes this one, carrying
                // whatever operation onCreate stored.
                CommonViewUtil.dismissProgressDialog();
                Intent i = new Intent(appContext, VerifyUserActivity.class);
                i.putExtra("OPERATION", operation);
                CommonViewUtil.startActivityAndFinish(activity,i);
            }
        });
    }

    private void dismissLoadingDialog()
    {
        // The guard lets this run on every onPageCommitVisible callback, including calls after the
        // dialog is gone or before it exists.
        if(null != loadingDialog && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Each call builds a new untitled dialog with a transparent window background and replaces the
     * reference in loadingDialog; onCreate calls it once, right before loadUrl.
     */
    private void showLoadingDialog()
    {
        int loadingDrawableId = LayoutIds.loadingDialog;
        loadingDialog = new Dialog(appContext);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(loadingDrawableId);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadingDialog.show();
    }

    private void submitSamlResponse()
    {
        // Posts samlResponse under SAML_RESPONSE. The same path string goes to putOneAuthHeaders
        // and onto the server URL, so the headers are computed for the exact path that is called.
        try
        {
            HashMap sendInfo = new HashMap();
            sendInfo.put("SAML_RESPONSE",samlResponse);

            String operation = "passwordSelfService";
            String productName = "ADSSP";

            // One Date is given to the header helper and, through setTimestamp, to the task, so
            // both use the same request start time.
            Date requestStartTime = new Date();
            AppUtils.putOneAuthHeaders(requestStartTime, appContext, sendInfo, "PasswordSelfServiceAPI?operation=" + operation + "&PRODUCT_NAME=" + productName);
            String uri = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson()) +  "PasswordSelfServiceAPI?operation=" + operation + "&PRODUCT_NAME=" + productName;
            // When offline, only a generic alert is shown; nothing here retries the post later.
            if (CommonViewUtil.isNetworkAvailable(activity))
            {
                ServerPostTask serverPostTask = new ServerPostTask( sendInfo, this.activity,getResources().getString(StringIds.samlSubmitMessage),callback);
                serverPostTask.setTimestamp(requestStartTime);
                serverPostTask.execute(uri);
            }
            else
            {
                CommonViewUtil.showGenericAlert(activity);
            }
        }
        catch(Exception exp)
        {
            Log.d("ADSSPApplication", " Exception occurred: " +" " + exp.getMessage());
        }
    }

    @Override // Web Response handler
    public void onResponse(String response)
    {
        try
        {
            // Replies that arrive after the activity is destroyed are dropped, so no dialog or
            // activity start is attempted on a dead window.
            if(isDestroyed())
                return;
            CommonViewUtil.dismissProgressDialog();
            // Error replies carry an ERROR string. homeRequestEnabled is cleared, then the message
            // is shown with request code 18, and onActivityResult sends the user home.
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
                // get throws when FORWARD is absent, and the catch then skips all navigation.
                String forward = (String) jsonObject.get("FORWARD");
                // A STATUS array whose first entry is a non-empty object means a message must be
                // shown first. The routed intent travels with that alert and is started from
                // onActivityResult under code 24; otherwise the forward target starts at once.
                if(jsonObject.has("STATUS")==true && jsonObject.getJSONArray("STATUS").length()>0 && jsonObject.getJSONArray("STATUS").getJSONObject(0).length()>0)
                {
                    String statusMsg = AppUtils.getStatusMessages(jsonObject,activity);
                    Intent i = IntentRouter.intentForResponse(jsonObject, appContext,activity,SAMLAuthActivity.class);
                    CommonViewUtil.showAlertForResult(activity, statusMsg, i, 24);

                }
                else
                {
                    Intent i = IntentRouter.intentForForward(jsonObject, appContext);
                    CommonViewUtil.startActivityAndFinish(activity,i);
                }
            }
        }
        catch (Exception exception)
        {
            Log.d("ADSSPApplication", " Exception occurred: " +" " + exception.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Codes 18 and 24 match the showAlertForResult calls in onResponse; any other code is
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
                    Log.d("ADSSPApplication", " Exception occurred: " +" " + exp.getMessage());
                }
                break;
            }
            case 24:
            {
                try
                {
                    // The next screen is read from EXTRA_INTENT in the alert's result. A null
                    // result intent throws here, and the exception is only logged.
                    Intent forwardIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(forwardIntent !=  null)
                    {
                        CommonViewUtil.startActivityAndFinish(activity,forwardIntent);
                    }
                }
                catch (Exception exp)
                {
                    Log.d("ADSSPApplication", " Exception occurred: " +" " + exp.getMessage());
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves only when showThrottledToast returns true; otherwise the press is consumed
        // and the activity stays.
        if(CommonViewUtil.showThrottledToast(activity,StringIds.cancelConfirmMessage) == true)
        {
            AppUtils.logoutAndGoHome(activity, true);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonViewUtil.applyScreenOrientation(this.activity);
        // requestWindowFeature must run before setContentView. The click listeners are bound after
        // the layout is set because they look up its views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int viewId = LayoutIds.samlAuth;
        setContentView(viewId);

        String headerText = getResources().getString(StringIds.samlHeader);
        CommonViewUtil.updateButtonBar(activity, headerText, "", false);

        setupClickListeners();

        try
        {
            // A missing RESPONSE extra or NAPP_SAML_PROPS object throws into the catch, which
            // leaves the page unloaded and operation null.
            Bundle bundle = getIntent().getExtras();
            String response = bundle.getString("RESPONSE");
            JSONObject responseObj = new JSONObject(response);
            String samlRedirectUrl = responseObj.getJSONObject("NAPP_SAML_PROPS").getString("SAML_REDIRECT_URL");

            webView = findViewById(ViewIds.samlWebView);
            errorLayout = findViewById(ViewIds.errorLayout);
            // Cookies are cleared before the first load, so the SAML page starts without a session
            // left by an earlier run.
            CookieManager.getInstance().removeAllCookies(null);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageCommitVisible(WebView view, String url)
                {
                    super.onPageCommitVisible(view,url);
                    Logger.getLogger(SAMLAuthActivity.class.getName()).log(Level.INFO, "onPageCommitVisible:" + url);
                    // Closes the loading dialog once page content is about to be drawn.
                    dismissLoadingDialog();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    Log.d("ADSSPApplication", error.getDescription().toString());

                    // Only main-frame failures replace the page with the error layout; failed
                    // subresources fall through to default handling.
                    if (request.isForMainFrame())
                    {
                        String title = request.getUrl().toString();
                        CommonViewUtil.dismissProgressDialog();
                        TextView errorTitle = (TextView) findViewById(ViewIds.errorTitle);
                        // Long URLs are cut for display; for example, a 200-character URL shows
                        // its first 125 characters followed by "...".
                        if(title.length()> 125)
                        {
                            title = title.substring(0,125) + "...";
                        }
                        errorTitle.setText(getResources().getString(StringIds.pageLoadErrorPrefix) + " " + title + " " + getResources().getString(StringIds.pageLoadErrorSuffix));
                        ImageView logoView = (ImageView)activity.findViewById(ViewIds.logoImage);
                        TextView productText = (TextView)activity.findViewById(ViewIds.productText);
                        // Hides the logo, the product text and the WebView, and shows errorLayout
                        // in their place.
                        logoView.setVisibility(View.GONE);
                        productText.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        super.onReceivedError(view, request, error);
                    }
                }



                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
                {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    String errorMessage = getResources().getString(StringIds.sslErrorTitle);

                    // The message starts as the generic title text and is replaced for the four
                    // listed primary errors. Any other code keeps the title text, and the proceed
                    // question is appended in every case.
                    switch (error.getPrimaryError())
                    {
                        case SslError.SSL_NOTYETVALID:
                        {
                            errorMessage = getResources().getString(StringIds.sslNotYetValid);
                            break;
                        }
                        case SslError.SSL_EXPIRED:
                        {
                            errorMessage = getResources().getString(StringIds.sslExpired);
                            break;
                        }
                        case SslError.SSL_IDMISMATCH:
                        {
                            errorMessage = getResources().getString(StringIds.sslIdMismatch);
                            break;
                        }
                        case SslError.SSL_UNTRUSTED:
                        {
                            errorMessage = getResources().getString(StringIds.sslUntrusted);
                            break;
                        }
                    }
                    errorMessage = errorMessage + getResources().getString(StringIds.sslProceedQuestion);
                    builder.setTitle(getResources().getString(StringIds.sslErrorTitle));
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(getResources().getString(StringIds.buttonProceed), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Resumes the load that the SSL error paused.
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(StringIds.buttonCancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Stops the load, then leaves for VerifyUserActivity with the stored
                            // operation, as the verify link does.
                            handler.cancel();

                            CommonViewUtil.dismissProgressDialog();

                            Intent i = new Intent(appContext, VerifyUserActivity.class);
                            i.putExtra("OPERATION", operation);
                            CommonViewUtil.startActivityAndFinish(activity,i);
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // For example, napp::/result?sec_response=abc%3D becomes sec_response=abc=
                    // after decoding, then abc= once the prefix is removed. Returning true stops
                    // the WebView from loading the custom URL. If decoding throws, control falls
                    // through to return false.
                    if(url.contains("napp::/result"))
                    {

                        try
                        {
                            String actualResponse = url.replace("napp::/result?", "");
                            String urlDecodeResult = URLDecoder.decode(actualResponse, "UTF-8");
                            samlResponse = urlDecodeResult.replace("sec_response=","");
                            submitSamlResponse();
                            return true;
                        }
                        catch (Exception exp)
                        {
                            Log.d("ADSSPApplication", " Exception occurred: " +" " + exp.getMessage());
                        }
                    }
                    Logger.getLogger(SAMLAuthActivity.class.getName()).log(Level.INFO, "OVERRIDE URL:" + url);
                    return false;
                }
            });

            webView.getSettings().setUserAgentString("ssp-mobile-saml-webview");
            // Page scripts can reach the WebViewBridge object under the name WebviewJSInterface
            // only while JavaScript is enabled.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.addJavascriptInterface(new WebViewBridge(this), "WebviewJSInterface");
            Logger.getLogger(SAMLAuthActivity.class.getName()).log(Level.INFO, "SAML REDIRECT URL:" + samlRedirectUrl);
            showLoadingDialog();
            webView.loadUrl(samlRedirectUrl);
            // OPERATION is read only after loadUrl. If it is missing, the exception also skips
            // startSessionTimer.
            operation = responseObj.getString("OPERATION");
            CommonViewUtil.startSessionTimer(activity, responseObj);
        }
        catch (Exception exp)
        {
            Log.d("ADSSPApplication", " Exception occurred: " +" " + exp.getMessage());
        }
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
        Log.d("ADSSPApplication", "Application started Activity SAMLAuthActivity");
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
        Log.d("ADSSPApplication", "Application stopped Activity SAMLAuthActivity");
    }
}
