/*
 * Runs the Home screen's reset, unlock and login flows with the server reporting an older build,
 * and checks that the backwardcompatibility screens handle them. Reset and unlock both start with
 * the verify helper. Reset then answers a security question, and unlock verifies with a mailed
 * code. Each flow ends back on Home, where the test checks the server's stored user or the saved
 * token. The alert helper reads whichever alert is showing.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.ResetPasswordActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.SecurityQAActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.UnlockAccountActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.account.VerificationCodeActivity;
import com.calvodex.adssp.passwordselfservice.backwardcompatibility.authentication.LoginActivity;

import java.util.List;

import app.passwordpolicy.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Reset and unlock from Home against a server of an older build (6100): the backwardcompatibility screens. */
@RunWith(RobolectricTestRunner.class)
public class OldServerTest extends StandInTest {
    /**
     * Overrides the base test's build hook so the app sees an older server and opens the older
     * screens that the assertions check for.
     */
    @Override
    protected String build() {
        return "6100";
    }

    private String alert() {
        // Trimming means surrounding whitespace in the alert text does not break the exact
        // comparisons.
        return ((TextView) host.find("alertMessage")).getText().toString().trim();
    }

    private void verify(String button, String user) throws Exception {
        // Taps the Home button whose text is given, then submits the user name, which is the
        // shared first step of reset and unlock.
        host.launch().act("wait 1500").act("tap " + button).act("wait 1500").act("type userNameField " + user).act("tap submitButton").act("wait 1500");
    }

    @Test
    public void securityQuestionResetsThePasswordAfterAWrongAnswer() throws Exception {
        verify("Reset Password", "bc.irene");
        assertEquals(SecurityQAActivity.class, host.top().getClass());
        // The first answer is wrong and gets an alert. After OK, a second answer is accepted and
        // the reset screen opens.
        host.act("type 1002 Oak Road").act("tap submitButton").act("wait 1500");
        assertEquals("The answer to the security question is incorrect.", alert());
        host.act("tap OK").act("type 1002 Elm Street").act("tap submitButton").act("wait 1500");
        assertEquals(ResetPasswordActivity.class, host.top().getClass());
        host.act("type newPassword Irene#2025new").act("type confirmPassword Irene#2025new").act("tap submitButton").act("wait 1500");
        assertEquals("Your password has been reset.", alert());
        host.act("tap OK").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
        // The user is looked up in the EXAMPLE domain to confirm the server stored the new
        // password.
        assertEquals("Irene#2025new", server.user("bc.irene", "EXAMPLE").getString("password"));
    }

    @Test
    public void mailedCodeUnlocksTheAccount() throws Exception {
        verify("Unlock Account", "bc.lukas");
        // Chooses email as the delivery channel, then sends the code.
        host.act("tap emailLayout").act("tap primaryButton").act("wait 1500");
        assertEquals(VerificationCodeActivity.class, host.top().getClass());
        List<String> sent = server.delivered();
        // Takes the last delivered message and its final six characters as the code, which needs
        // at least one delivery and a message that ends with the code.
        String mail = sent.get(sent.size() - 1);
        host.act("type codeField " + mail.substring(mail.length() - 6)).act("tap submitButton").act("wait 1500");
        assertEquals(UnlockAccountActivity.class, host.top().getClass());
        host.act("tap unlockButton").act("wait 1500");
        assertEquals("Your account has been unlocked.", alert());
        host.act("tap OK").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
        // optBoolean gives false for a missing key, so the check passes whether the server clears
        // the flag or removes it.
        assertFalse(server.user("bc.lukas", "EXAMPLE").optBoolean("locked"));
    }

    /** The old login: a wrong password is refused; the right one keeps the AUTH_TOKEN (it was read, not stored). */
    @Test
    public void oldLoginKeepsTheTokenAndRefusesAWrongPassword() throws Exception {
        host.launch().act("wait 1500").act("tap Login").act("wait 1500");
        assertEquals(LoginActivity.class, host.top().getClass());
        // The old login screen uses its own field and button ids, different from those of the
        // newer login screen.
        host.act("type usernameFieldId bc.lukas").act("type passwordFieldId wrong").act("tap loginButtonId").act("wait 1500");
        assertEquals("The user name or password is incorrect.", alert());
        host.act("tap OK").act("wait 1000").act("type usernameFieldId bc.irene").act("type passwordFieldId Irene#2019old")
                .act("tap loginButtonId").act("wait 1500");
        assertEquals(HomeActivity.class, host.top().getClass());
        assertTrue(AppUtils.getEncryptedString("AUTH_TOKEN").length() > 0);
    }
}
