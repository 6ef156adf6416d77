/*
 * Checks push enrolment on EnrollmentActivity. A user not yet enrolled registers this device and
 * later sees it as enrolled, the screen reports a failure when no messaging token exists, and a
 * user already set up for push is not asked. Logins go through LoginTest.login, with the
 * notification permission granted before each test.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.authentication.LoginTest;

import app.passwordpolicy.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push enrolment of this device, with the token FCM handed the app at launch. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest extends StandInTest {
    /**
     * Grants POST_NOTIFICATIONS on the shadow application before every test in this class.
     */
    @Before
    public void notificationsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void userNotEnrolledEnrolsThisDeviceAndLaterRepliesSaySo() throws Exception {
        LoginTest.login(host, "piet", "Spring#2024");
        assertEquals(EnrollmentActivity.class, host.top().getClass());
        // Enrolling shows the device-registered alert. After signing out and back in, the status
        // row is visible and the enrol button is gone, showing the server kept the registration.
        host.act("tap enroll_device_button").act("wait 2000");
        assertEquals(host.top().getString(R.string.ssp_profile_deviceregistered), ((TextView) host.find("alertMessage")).getText().toString());
        host.act("tap closeButton").act("tap signout_link").act("wait 1500");
        LoginTest.login(host, "piet", "Spring#2024");
        assertEquals(View.VISIBLE, host.find("enroll_device_status").getVisibility());
        assertEquals(View.GONE, host.find("enroll_device_button").getVisibility());
    }

    @Test
    public void withNoTokenYetFirebaseFailsIntoTheScreensOwnCatch() throws Exception {
        // FCM has handed no token (no launch): the app asks FirebaseMessaging, which has no FirebaseApp here.
        host.start(AppUtils.createEnrollmentIntent(RuntimeEnvironment.getApplication(),
                new JSONObject().put("PERMITED_FIELDS", new JSONObject().put("IS_PUSH_CONFIGURED", false))));
        // The intent carries only IS_PUSH_CONFIGURED false, so the screen must fetch a token
        // itself and ends in its failure path with the media-failure message.
        assertEquals(host.top().getString(R.string.ssp_profile_media_failure), ((TextView) host.find("alertMessage")).getText().toString());
    }

    @Test
    public void userWhosePushIsSetUpIsNotAsked() throws Exception {
        LoginTest.login(host, "lena", "Summer#2024");
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
        // No view carries the push-not-configured text, so lena was not prompted.
        assertNull(host.find(host.top().getString(R.string.push_not_configured)));
    }
}
