/*
 * Exercises the app's first screens with no server configured. It covers the four intro slides and
 * each way past them (Next and Done, Skip, swiping), the Home buttons that need no server, taps
 * and typing aimed at hidden views, help navigation and contact rows, and privacy-policy consent
 * under a Chinese locale. Navigation is checked through the top activity and the intents the host
 * records, so several tests compare against an intent count taken before an action.
 */
package com.calvodex.adssp.passwordselfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.passwordpolicy.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: intro slides, the built-in home buttons, help and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void slidesLeadHomeByNextDoneSkipAndSwipe() throws Exception {
        AppHost host = new AppHost().launch();
        ViewPager pager = (ViewPager) host.find("slidesViewPager");
        assertEquals(4, pager.getAdapter().getCount());
        // Three Next taps move from slide 0 to slide 3, the last of the four.
        host.act("tap nextButton").act("tap nextButton").act("tap nextButton");
        assertEquals(3, pager.getCurrentItem());
        // On the last slide Next is INVISIBLE rather than GONE, so it keeps its layout space while
        // Done is used instead.
        assertEquals(View.INVISIBLE, host.find("nextButton").getVisibility());
        assertTrue(host.act("tap doneButton").top() instanceof HomeActivity);

        assertTrue(new AppHost().launch().act("tap skipButton").top() instanceof HomeActivity);

        // A finger swipes left across the slides, and on past the last one.
        host = new AppHost().launch();
        // Each pass swipes once, and the loop ends as soon as Home is on top; five passes are
        // enough for three page turns plus the swipe past the last slide.
        for (int swipe = 0; swipe < 5 && host.top() instanceof SplashScreenActivity; swipe++) {
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 8; i++) {
                // Nine events 20 ms apart: DOWN at i=0, MOVE for i=1 to 7, UP at i=8; x falls from
                // 400 to 0 in steps of 50, a 400 px leftward drag over 160 ms at a fixed y.
                host.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - 50 * i, 400, 0));
            }
            // The short wait lets the pager settle before the next swipe starts.
            host.act("wait 50");
        }
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void builtInHomeButtonsOpenTheirScreens() throws Exception {
        AppHost host = new AppHost().launch().act("tap skipButton");
        // Each row holds the button label, the expected class-name suffix of the screen it opens,
        // and the expected OPERATION extra, which is null where none is set.
        String[][] buttons = {{"Reset Password", "account.VerifyUserActivity", "reset"},
                {"Unlock Account", "account.VerifyUserActivity", "unlock"},
                {"Server Settings", "ServerSettingsActivity", null}, {"Help", "HelpActivity", null}};
        for (String[] b : buttons) {
            int before = host.intents.size();
            host.act("tap " + b[0]);
            // Only intents recorded after this tap count, and intents without a component are
            // skipped.
            Intent opened = host.intents.stream().skip(before).filter(i -> i.getComponent() != null).findFirst().get();
            assertTrue(b[0], opened.getComponent().getClassName().endsWith("." + b[1]));
            assertEquals(b[2], opened.getStringExtra("OPERATION"));
            // With no server the account screens send the user on to Server Settings.
            for (int i = 0; i < 3 && !(host.top() instanceof HomeActivity); i++) {
                host.act("back");
            }
            assertTrue(b[0], host.top() instanceof HomeActivity);
        }
        // With no server the row that holds slot 3 is GONE, not merely hidden.
        assertEquals(View.GONE, ((View) host.find("homeButton3").getParent()).getVisibility());
        host.act("tap Feedback");
        // Feedback's last intent is a chooser, and the mailto SENDTO intent is read back from its
        // EXTRA_INTENT.
        Intent chooser = host.intents.get(host.intents.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void viewsNotShownAreNotTappedOrTypedInto() throws Exception {
        AppHost host = new AppHost().launch().act("tap skipButton");
        int before = host.intents.size();
        // With no server Home's Authenticator row is hidden, where the Feedback row shows.
        host.act("tap oneAuthLayout").act("type oneAuthLabel Approve").act("type no_such_field text");
        // An unchanged intent count and top screen show the hidden row took no tap; the label's
        // text shows the typing was ignored too, and the unknown id raised nothing.
        assertEquals(before, host.intents.size());
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(!"Approve".contentEquals(((TextView) host.find("oneAuthLabel")).getText()));
    }

    @Test
    public void helpLinksScrollToTheirSectionsAndContactRowsStartIntents() throws Exception {
        AppHost host = new AppHost().launch().act("tap skipButton").act("tap Help").act("tap fourthTopicLink");
        // The link scrolls the help view so that the section's top edge sits exactly at the scroll
        // offset.
        assertEquals(host.find("fourthTopicSection").getTop(), host.find("helpScrollView").getScrollY());
        // Server Settings' "How do I set up the server?" opens help at its setup section.
        host.act("back").act("tap Server Settings").act("tap setup_text");
        assertEquals(host.find("setupTopicSection").getTop(), host.find("helpScrollView").getScrollY());
        host.act("tap salesPhoneText").act("tap supportMailText");
        // The phone row dials and the mail row sends through a chooser, so the dial intent is
        // second to last and the send intent sits inside the last one.
        Intent dial = host.intents.get(host.intents.size() - 2);
        Intent mail = ((Intent) host.intents.get(host.intents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100001", dial.getDataString());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void privacyPolicyAgreeIsStoredAndEnablesStart() throws Exception {
        // Under this locale the privacy-policy screen comes first instead of the slides.
        AppHost host = new AppHost().launch();
        assertEquals("PrivacyPolicyView", host.top().getClass().getSimpleName());
        WebView page = (WebView) host.find("webView");
        // Robolectric's WebView loads nothing, so the page-finished callback is invoked by hand
        // through the client the app installed.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        host.act("tap popupButton");
        // Agreeing stores the flag as the string "true" and returns to the slides with Skip
        // enabled.
        assertEquals("true", AppUtils.getStringPref("IS_PRIVACY_POLICY_AGREED"));
        assertTrue(host.top() instanceof SplashScreenActivity);
        assertTrue(host.find("skipButton").isEnabled());
        assertTrue(host.act("tap skipButton").top() instanceof HomeActivity);
    }
}
