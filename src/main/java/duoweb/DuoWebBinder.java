package duoweb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prepares a WebView for the Duo frame page (local HTML with an asset base, or the Duo v4
 * redirect URI) and the SAML sign-in page, and reports the page's progress and its result
 * through a DuoWebCallback.
 */
public class DuoWebBinder {

    /**
     * allowedHosts is "*" for any host, or a comma-separated list of host names; an http(s) page
     * outside the list is not loaded and onUrlNotAuthorized is called.
     */
    public static void bind(final Activity activity, WebView webView, final DuoWebCallback callback, final String allowedHosts) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // The Duo frame page is loaded with a file:///android_asset/ base and fetches
        // Duo-Web-v2.min.js from the assets.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("napp:") || url.startsWith("android::/")) {
                    if (url.contains("result")) {
                        callback.onResult(url);
                    } else if (url.startsWith("napp:")) {
                        callback.onRestartAuthentication();
                    }
                    return true;
                }
                if (!isAuthorized(url, allowedHosts)) {
                    callback.onUrlNotAuthorized();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callback.onPageLoaded(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                callback.onLoadFinished();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                callback.onLoadError(description);
            }
        });
    }

    static boolean isAuthorized(String url, String allowedHosts) {
        if (allowedHosts == null || allowedHosts.trim().equals("*")) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return true;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        for (String allowed : allowedHosts.split(",")) {
            allowed = allowed.trim().toLowerCase();
            if (allowed.length() > 0 && (host.equals(allowed) || host.endsWith("." + allowed))) {
                return true;
            }
        }
        return false;
    }
}
