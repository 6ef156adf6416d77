/*
 * Runs password resets and account unlocks end to end from Home against a local SelfServiceServer,
 * checking both the app's alerts and the server's stored user records. The static helpers verify
 * and alert are shared with CodeScreensTest; verify opens a flow and submits a user name, and
 * newPassword finishes a reset and checks the return to Home. Some tests change the server's live
 * data mid-flow, or point the app at a second server, to reach error paths.
 */
package com.calvodex.adssp.passwordselfservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.HomeActivity;

import java.io.BufferedReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import stubs.server.AccountArea;

/** Reset a password and unlock an account from Home, against the stand-in (server build 6600). */
@RunWith(RobolectricTestRunner.class)
public class ResetUnlockTest extends StandInTest {
    /** Home's button, then the user name on Verify User. */
    static AppHost verify(AppHost host, String button, String user) throws Exception {
        // Each wait gives a reply time to arrive before the next action, and launching again makes
        // every call start from Home.
        return host.launch().act("wait 1500").act("tap " + button).act("wait 1500")
                .act("type usernameField " + user).act("tap Next").act("wait 1500");
    }

    static String alert(AppHost host) {
        return ((TextView) host.find("alertMessage")).getText().toString().trim();
    }

    private void newPassword(String password) throws Exception {
        assertEquals(ResetPasswordActivity.class, host.top().getClass());
        // Both fields get the same password, so only the policy and the server decide the outcome.
        host.act("type newPassword " + password).act("type confirmPassword " + password).act("tap submitButton").act("wait 1500");
        assertEquals("Your password has been reset.", alert(host));
        host.act("tap OK").act("wait 1000");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    private String password(String user) throws Exception {
        // The server's record for the user in domain EXAMPLE, which holds the current password.
        return server.user(user, "EXAMPLE").getString("password");
    }

    @Test
    public void securityQuestionsResetThePasswordAfterAWrongAnswer() throws Exception {
        // 1002 and 1004 are the ids of the two question fields; the second answer is wrong on the
        // first try.
        verify(host, "Reset Password", "rp.quinn").act("type 1002 Rex").act("type 1004 Lima").act("tap Submit").act("wait 1500");
        assertEquals("The answers are incorrect. Try again.", alert(host));
        host.act("tap OK").act("type 1002 Rex").act("type 1004 Oslo").act("tap Submit").act("wait 1500");
        newPassword("Quinn#2025new");
        assertEquals("Quinn#2025new", password("rp.quinn"));
    }

    @Test
    public void mailedCodeResetsThePasswordAndResendSendsANewOne() throws Exception {
        verify(host, "Reset Password", "rp.mora").act("tap Send code").act("wait 1500");
        assertEquals(VerificationCodeActivity.class, host.top().getClass());
        host.act("tap Resend code").act("wait 1500");
        List<String> mails = server.delivered();
        // Send and Resend each deliver one mail, so the second mail holds the code to use.
        assertEquals(2, mails.size());
        assertTrue(mails.get(1).startsWith("mail to mora@example.com"));
        String code = mails.get(1).substring(mails.get(1).length() - 6);
        host.act("type verficationcodeEditText " + code).act("tap verifyButton").act("wait 1500");
        newPassword("Mora#2025new");
        assertEquals("Mora#2025new", password("rp.mora"));
    }

    @Test
    public void mailedCodeIsTypedAsAnActionAfterTheStandInPrintsIt() throws Exception {
        // The host reads each action only after the one before it ran: "code" is the line the user types on reading the mail.
        Iterator<String> typed = List.of("tap Reset Password", "wait 1500", "type usernameField rp.mora", "tap Next", "wait 1500",
                "tap Send code", "wait 1500", "code", "tap verifyButton", "wait 1500").iterator();
        // play reads one line per action; readLine is overridden so the list is consumed lazily,
        // and returning null ends playback.
        host.launch().act("wait 1500").play(new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                String line = typed.hasNext() ? typed.next() : null;
                // The "code" line is only swapped for the typed code when it is read, after Send
                // code has run, so the mail is already in the delivery log.
                String mail = "code".equals(line) ? server.delivered().get(0) : null;
                return mail != null ? "type verficationcodeEditText " + mail.substring(mail.length() - 6) : line;
            }
        });
        newPassword("Mora#2025new");
    }

    @Test
    public void pastedPasswordWithAnEmojiAndAParenthesisLeavesTheFieldEmpty() throws Exception {
        verify(host, "Reset Password", "rp.mora").act("tap Send code").act("wait 1500");
        String mail = server.delivered().get(0);
        host.act("type verficationcodeEditText " + mail.substring(mail.length() - 6)).act("tap verifyButton").act("wait 1500");
        // The text holds a parenthesis and an emoji written as a surrogate pair, and the field is
        // expected to reject the whole entry.
        host.act("type newPassword Mora(2025\uD83D\uDE00");
        assertEquals("", ((TextView) host.find("newPassword")).getText().toString());
        newPassword("Mora#2025new");
    }

    @Test
    public void totpCodeOfTheChosenAuthenticatorResetsThePassword() throws Exception {
        verify(host, "Reset Password", "rp.tsai").act("tap Custom TOTP").act("tap Next").act("wait 1500");
        assertEquals(CustomTOTPCodeActivity.class, host.top().getClass());
        // 30000 ms is the 30-second step of this screen's codes.
        String code = AccountArea.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30000);
        host.act("type totpCodeInputId " + code).act("tap submitButtonId").act("wait 1500");
        newPassword("Tsai#2025new");
        assertEquals("Tsai#2025new", password("rp.tsai"));
    }

    @Test
    public void lockedUserUnlocksTheAccount() throws Exception {
        // One correct security answer leads on to the unlock screen.
        verify(host, "Unlock Account", "ua.locked").act("type 1002 teal").act("tap Submit").act("wait 1500");
        assertEquals(UnlockAccountActivity.class, host.top().getClass());
        host.act("tap unlockButton").act("wait 1500");
        assertEquals("Your account has been unlocked.", alert(host));
        // The server's record confirms that the account is now unlocked.
        assertFalse(server.user("ua.locked", "EXAMPLE").getBoolean("locked"));
    }

    @Test
    public void unknownUserAndUnlockingAnUnlockedAccountShowTheServerMessage() throws Exception {
        verify(host, "Reset Password", "nobody");
        // An unknown user gets the server's message right on Verify User.
        assertEquals("No such user. Check the user name and domain.", alert(host));
        host.act("tap OK").act("wait 1000");
        verify(host, "Unlock Account", "rp.mora");
        // rp.mora is not locked, so the unlock request is refused.
        assertEquals("Your account is not locked.", alert(host));
    }

    @Test
    public void resetFormChecksTheConfirmFieldAndPolicyThenRetriesAfterTheServerPolicy() throws Exception {
        verify(host, "Reset Password", "rp.mora").act("tap Send code").act("wait 1500");
        String mail = server.delivered().get(0);
        host.act("type verficationcodeEditText " + mail.substring(mail.length() - 6)).act("tap verifyButton").act("wait 1500");
        host.act("type newPassword Mora#2025new").act("type confirmPassword Mora#2025neu").act("tap submitButton").act("wait 1000");
        assertEquals("The new password and the confirmation do not match.", alert(host));
        // The form itself catches the mismatch: the delivery log still holds just the first mail.
        assertEquals(1, server.delivered().size());
        // The app's own check by the rules of the server's policy: no upper-case letter.
        host.act("tap OK").act("type newPassword short1x#").act("type confirmPassword short1x#").act("tap submitButton").act("wait 1000");
        assertEquals("Password requirements: \n\n* At least 1 upper-case letters", alert(host));
        // The policy is stricter now than the rules the form got: the stand-in refuses.
        server.data().getJSONObject("passwordPolicy").put("EXCLUDED_WORDS", "mora");
        host.act("tap OK").act("type newPassword Mora#2025new").act("type confirmPassword Mora#2025new").act("tap submitButton").act("wait 1500");
        assertEquals("The new password does not meet the password policy.", alert(host));
        // The refused reset leaves the old password in place.
        assertEquals("Mora#2024old", password("rp.mora"));
        // The server allows a retry: the app asks, fetches a fresh key and shows the form again.
        host.act("tap OK").act("tap yesButton").act("wait 1500");
        newPassword("Pine#2025new");
    }

    @Test
    public void emptyReplyAfterHomesSilentLoadShowsTheAlertAndGoesHome() throws Exception {
        // Home loads quietly; then the server's replies come back empty.
        host.launch().act("wait 1500");
        // A second server on a free loopback port answers every /RestAPI/ request with status 200
        // and no body; a length of -1 tells HttpServer the body is empty.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/RestAPI/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        empty.start();
        // settings switches the app to the empty server only after Home's load has succeeded
        // against the first one.
        host.settings(empty.getAddress().getPort()).act("tap Reset Password").act("wait 1500");
        // The empty server is stopped once its reply has been read, before the alert is checked.
        empty.stop(0);
        assertEquals("The server did not respond. You will be taken back to the home screen.", alert(host));
        host.act("tap OK").act("wait 1000");
        assertEquals(HomeActivity.class, host.top().getClass());
    }
}
