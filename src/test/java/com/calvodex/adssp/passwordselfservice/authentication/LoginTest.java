/*
 * Drives the app's login through the Home screen against a scripted server and checks which screen
 * each server reply leads to. The server's data and users are changed before the flow starts. The
 * static login helper runs the shared steps and returns the same host, so each test can keep
 * chaining commands onto it. Each test ends by checking the class of the top activity, an alert's
 * text, stored preferences or the server's stored user.
 */
package com.calvodex.adssp.passwordselfservice.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.account.MobAuthCodeActivity;
import com.calvodex.adssp.passwordselfservice.account.SessionExpiryActivity;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;
import com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.EnrollmentActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.UMCPActivity;

import java.time.Duration;

import app.passwordpolicy.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountArea;


/** Log in from Home's Login button against the stand-in, and the screens its replies forward to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {
    /** Home, Login, then the user name and password typed and Log in tapped. */
    public static AppHost login(AppHost host, String user, String password) throws Exception {
        // The fixed waits let each screen and its request settle before the next command, because
        // every act call returns the host for chaining.
        host.launch().act("wait 1500").act("tap Login").act("wait 1500").act("type userNameField " + user);
        // A null password skips typing it, which the passwordless tests need because that flow
        // asks for the password on a later screen.
        if (password != null) {
            host.act("type passwordField " + password);
        }
        return host.act("tap signInButton").act("wait 2000");
    }

    /**
     * The cast fails with ClassCastException if the found view is not a TextView.
     */
    private String text(String view) {
        return ((TextView) host.find(view)).getText().toString();
    }

    @Test
    public void rightPasswordReachesTheScreenTheReplyForwardsTo() throws Exception {
        login(host, "lena", "Summer#2024");
        // lena is enrolled: the reply forwards to UnAvailable with the backup codes to manage.
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
        // The first backup code held by the server has to appear on screen, which shows the codes
        // came from the reply and not from the app.
        assertTrue(text("verification_codes").contains(server.user("lena", null).getJSONArray("backupCodes").getString(0)));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndReturnsToLogin() throws Exception {
        login(host, "lena", "Winter#2024");
        assertEquals(AlertBox.class, host.top().getClass());
        // The expected text is read from the app's resources through the top activity, so the
        // check follows that string and not a literal.
        assertEquals(host.top().getString(R.string.adssp_login_common_error_invalid_credentials), text("alertMessage"));
        host.act("tap closeButton").act("wait 500");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void domainListFillsTheSpinnerAndTheChosenDomainIsSent() throws Exception {
        // The server's domain list is extended before the login screen opens, so the spinner shows
        // two entries, the existing domain and LAB.
        server.data().getJSONArray("domains").put("LAB");
        host.launch().act("wait 1500").act("tap Login").act("wait 1500");
        Spinner domains = (Spinner) host.find("domainSpinner");
        assertEquals(View.VISIBLE, domains.getVisibility());
        assertEquals(2, domains.getCount());
        host.act("tap domainSpinner").act("tap LAB");
        // lena is a user of EXAMPLE, not of LAB.
        host.act("type userNameField lena").act("type passwordField Summer#2024").act("tap signInButton").act("wait 2000");
        assertEquals(host.top().getString(R.string.adssp_login_common_error_invalid_credentials), text("alertMessage"));
    }

    @Test
    public void secondFactorLoginTakesTheAuthenticatorCodeAndRefusesAWrongOne() throws Exception {
        login(host, "nils", "Frost#2024");
        assertEquals(MobAuthCodeActivity.class, host.top().getClass());
        // The app records the pending second-factor step in the OPERATION preference.
        assertEquals("twoFactor", AppUtils.getStringPref("OPERATION"));
        // The expected code is computed from the user's secret and the current 30-second step, for
        // example 95000 ms / 30000 = step 3.
        String code = AccountArea.totp(server.user("nils", null).getString("totpSecret"), System.currentTimeMillis() / 30000);
        // Adding one modulo 1000000 and zero-padding to six digits always gives a different
        // valid-looking code: 004211 becomes 004212, and 999999 wraps to 000000.
        host.act("type authCodeInputId " + String.format("%06d", (Integer.parseInt(code) + 1) % 1000000)).act("tap submitButtonId").act("wait 1500");
        assertEquals("The code is incorrect or has expired. Try again.", text("alertMessage"));
        host.act("tap closeButton").act("wait 500").act("type authCodeInputId " + code).act("tap submitButtonId").act("wait 2000");
        // nils is enrolled: the completed login forwards to the backup codes, as a login without a second factor does.
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
        assertTrue(text("verification_codes").contains(server.user("nils", null).getJSONArray("backupCodes").getString(0)));
    }

    @Test
    public void secondFactorScreenLeftPastTheSessionTimeGoesBackToLogin() throws Exception {
        // Sets the session time to 1, and the 61-second wait afterwards is chosen to run past it
        // while the second-factor screen is open.
        server.data().put("sessionExpiryTime", 1);
        login(host, "nils", "Frost#2024").act("wait 61000");
        assertEquals(SessionExpiryActivity.class, host.top().getClass());
        // OK on the expiry screen leads back to the login screen and not to Home.
        host.act("tap okButton").act("wait 1500");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void requestOfAnEndedSessionIsRefusedAndGoesHome() throws Exception {
        // A session of no time has ended by the next request: the backup codes the login forwards to.
        server.data().put("sessionExpiryTime", 0);
        login(host, "lena", "Summer#2024");
        // The first request after login is already refused, so the not-authorized alert shows
        // before any backup codes.
        assertEquals(host.top().getString(R.string.api_not_authorized), text("alertMessage"));
        host.act("tap closeButton").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void passwordlessLoginAsksForThePasswordOnItsOwnScreen() throws Exception {
        // With passwordless login on, the login screen only sends the user name.
        server.data().put("passwordlessLogin", true);
        login(host, "piet", null);
        assertEquals(PasswordAuthActivity.class, host.top().getClass());
        host.act("type passwordEditText Spring#2024").act("tap loginButton").act("wait 2000");
        // piet is not enrolled: the reply forwards to Enrollment.
        assertEquals(EnrollmentActivity.class, host.top().getClass());
    }

    @Test
    public void wrongPasswordOnThePasswordScreenGoesBackToLogin() throws Exception {
        server.data().put("passwordlessLogin", true);
        // A wrong password on the separate password screen returns to the login screen and not to
        // the password screen.
        login(host, "piet", null).act("type passwordEditText nope").act("tap loginButton").act("wait 2000");
        assertEquals(host.top().getString(R.string.adssp_login_common_error_invalid_credentials), text("alertMessage"));
        host.act("tap closeButton").act("wait 1500");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void sessionTimerEndsOnSessionExpiryAndItsCancelLogsOut() throws Exception {
        server.data().put("passwordlessLogin", true);
        login(host, "piet", null);
        // Idles the main looper for five minutes so that posted session timers fire, and the short
        // wait then lets the expiry screen start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.act("wait 200");
        assertEquals(SessionExpiryActivity.class, host.top().getClass());
        // Back on the expiry screen logs out to Home, unlike the OK button in the earlier test,
        // which returns to login.
        host.act("tap backButton").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void forcedChangeAtLogonThenLogsInWithTheNewPassword() throws Exception {
        // This user must change the password at logon: closing the login's alert opens the change
        // screen.
        login(host, "ida", "Autumn#2024").act("tap closeButton").act("wait 500");
        assertEquals(UMCPActivity.class, host.top().getClass());
        host.act("type oldPasswordField Autumn#2024").act("type newPasswordField Harvest#2025").act("type confirmPasswordField Harvest#2025")
                .act("tap changePasswordButton").act("wait 2000").act("tap closeButton").act("wait 2000");
        // The server now stores the new password, and the login then completes into the backup
        // codes screen.
        assertEquals("Harvest#2025", server.user("ida", null).getString("password"));
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsHome() throws Exception {
        // Passwordless login is off here, so the password is typed directly, and this user, who is
        // not enrolled, lands on Enrollment.
        login(host, "piet", "Spring#2024");
        assertEquals(EnrollmentActivity.class, host.top().getClass());
        host.act("tap signout_link").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
        // After sign-out the stored token reads back as an empty string, not null.
        assertTrue(AppUtils.getEncryptedString("AUTH_TOKEN").isEmpty());
    }
}
