package com.calvodex.adssp.passwordselfservice.selfservice.duo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calvodex.adssp.passwordselfservice.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Duo enrollment: the Duo page of the launch reply in the WebView, and its result. */
@RunWith(RobolectricTestRunner.class)
public class DuoEnrollTest {
    @Test
    public void showsTheDuoPageAndReturnsItsStatus() throws Exception {
        String page = "https://api-enroll.duo.example/frame/v4/enroll?state=5e1f";
        // The page address travels inside the RESPONSE extra as a JSON string.
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), DuoEnrollActivity.class)
                .putExtra("RESPONSE", new JSONObject().put("DUO_V4_REDIRECT_URI", page).toString()));
        WebView web = (WebView) host.find("webView");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNotNull(host.dialog());
        // The test calls the WebViewClient directly to report the page as finished, which must
        // close the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertNull(host.dialog());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "napp://result?status=success");
        assertEquals(1001, shadowOf(host.top()).getResultCode());
        assertEquals("success", shadowOf(host.top()).getResultIntent().getStringExtra("status"));
    }
}
