/*
 * Gives page JavaScript a webviewBack call that logs out through the stored Context, which must be
 * an Activity for the cast to succeed.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import app.passwordpolicy.AppUtils;

class WebViewBridge {
    Context context;

    WebViewBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void webviewBack() {
        AppUtils.logout((Activity)context);
    }
}
