/*
 * Drives the app through AppHost with push messages built by push and checks where each one lands.
 * With no screen up, it becomes a system notification. With a screen in front, it becomes an
 * AlertBox, or a held alert while notifications are blocked. Kind 512 opens nothing, and kind 8
 * ends at OneAuthActivity. The NA custom attribute of the message picks the behaviour, and data()
 * adds one pending authenticator request for this device to the shared server data.
 */
package com.calvodex.adssp.passwordselfservice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.account.OneAuthActivity;
import com.calvodex.adssp.passwordselfservice.authentication.LoginActivity;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;


import app.notification.NotificationHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SelfServiceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends StandInTest {
    /**
     * Starts from the shared selfservice.json data and appends to its oneAuthRequests array, so
     * that the MFA test finds a request for OneAuthActivity to show.
     */
    @Override
    protected JSONObject data() throws Exception {
        JSONObject data = SelfServiceServer.dataFile("stubs/server/selfservice.json");
        // An authenticator request waiting for this device (the host's ANDROID_ID).
        data.getJSONArray("oneAuthRequests").put(new JSONObject().put("DEVICE", "5f1e9c2a7b3d4e60")
                .put("MODE_NAME", "PUSH_NOTIFICATION_AUTH").put("REQUEST_ID", "4f0c1d2e-0001"));
        return data;
    }

    /**
     * Builds the text AppHost.act takes for an incoming push: the word push, a space, then a JSON
     * payload with a fixed MESSAGE and TITLE whose CUSTOM_ATTRIBUTES.NA is the given kind. For
     * example, push("1") yields push followed by that JSON with NA set to "1".
     */
    private static String push(String na) throws Exception {
        return "push " + new JSONObject().put("MESSAGE", "Your password expires today.").put("TITLE", "Password expiry")
                .put("CUSTOM_ATTRIBUTES", new JSONObject().put("NA", na));
    }

    @Test
    public void loginMessageInBackgroundPostsNotificationWhoseActionOpensLogin() throws Exception {
        // Nothing is launched first, so the message arrives with the app in the background and
        // must end up as a system notification rather than an in-app alert.
        host.act(push("1"));
        Application app = RuntimeEnvironment.getApplication();
        // The notification is looked up under id 1 in the shadow NotificationManager.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Inflates the expanded RemoteViews into a throwaway parent, so its message text and
        // action button can be read and clicked like ordinary views.
        View expanded = posted.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Your password expires today.", ((TextView) expanded.findViewById(R.id.messageText)).getText().toString());
        expanded.findViewById(R.id.actionButton).performClick();
        // Clicking the action only records an activity start. host.start runs that intent, and the
        // wait lets any follow-on navigation finish before the top screen is checked.
        host.start(shadowOf(app).getNextStartedActivity()).act("wait 1500");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void loginMessageInForegroundShowsAlertBox() throws Exception {
        // Launching and waiting first puts a screen in the foreground, so the same kind "1"
        // message now shows in the app with a Log in action.
        host.launch().act("wait 1500").act(push("1"));
        assertEquals(AlertBox.class, host.top().getClass());
        assertTrue(host.find("Your password expires today.") != null && host.find("Log in") != null);
    }

    @Test
    public void plainMessageAlertClosesWithOneOkAndAnIgnoredMessageOpensNothing() throws Exception {
        host.launch().act("wait 1500");
        Activity home = host.top();
        // Kind 4 shows an alert with a single OK. After OK, the very same home instance is on top,
        // so nothing new was started.
        host.act(push("4")).act("tap OK");
        assertSame(home, host.top());
        // Kind 512 must leave home on top with no alert or new screen.
        host.act(push("512"));
        assertSame(home, host.top());
    }

    @Test
    public void messageArrivingDuringARequestWaitsForTheNextScreenAndKeepsItsAction() throws Exception {
        host.launch().act("wait 1500");
        NotificationHelper.setNotificationBlocked(host.top(), true); // as ServerPostTask does while it runs
        // While notifications are blocked, the message is held rather than shown, so home stays on
        // top.
        host.act(push("1"));
        assertEquals(HomeActivity.class, host.top().getClass());
        NotificationHelper.setNotificationBlocked(host.top(), false);
        // Moving to another screen after unblocking releases the held message. Its AlertBox still
        // carries the Log in action, which is followed to LoginActivity.
        host.act("tap Server Settings");
        assertEquals(AlertBox.class, host.top().getClass());
        host.act("tap Log in").act("wait 1500");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void mfaMessageLeadsHomeToTheOneAuthCheck() throws Exception {
        // Dismissing the kind 8 alert lets home pick up the request that data() added and open
        // OneAuthActivity.
        host.launch().act("wait 1500").act(push("8")).act("tap dismissButton").act("wait 2000");
        assertEquals(OneAuthActivity.class, host.top().getClass());
    }
}
