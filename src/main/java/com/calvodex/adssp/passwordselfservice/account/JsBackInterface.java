/*
 * Lets JavaScript in a WebView call webviewBack, which logs the user out through the stored
 * Activity.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import app.passwordpolicy.AppUtils;

class JsBackInterface {
    Context context;

    /**
     * Instantiate the interface and set the context
     */
    JsBackInterface(Context c) {
        context = c;
    }

    @JavascriptInterface
    public void webviewBack() {
        // Precondition: context must be an Activity, or this cast throws ClassCastException.
        AppUtils.logout((Activity) context);
    }
}
