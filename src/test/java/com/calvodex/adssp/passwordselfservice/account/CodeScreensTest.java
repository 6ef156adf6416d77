/*
 * Runs a password reset for test users whose second factor is a code, and checks that each code
 * screen opens ResetPasswordActivity once it gets a right code. Users, secrets and delivered
 * messages come from the server that StandInTest starts. Time-based codes are computed here from
 * the same secret and the current clock, and SMS or challenge codes are read back from the
 * server's delivery log.
 */
package com.calvodex.adssp.passwordselfservice.account;

import static com.calvodex.adssp.passwordselfservice.account.ResetUnlockTest.alert;
import static com.calvodex.adssp.passwordselfservice.account.ResetUnlockTest.verify;
import static org.junit.Assert.assertEquals;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;

import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountArea;

/** The code-based second factors of a reset: each screen's code takes the user to the new-password form. */
@RunWith(RobolectricTestRunner.class)
public class CodeScreensTest extends StandInTest {
    /**
     * Secret that the mfa.codes code screens share with the server for their 30-second codes.
     */
    private static final String TOTP = "KRSXG5CTMVRXEZLU";

    private AppHost choose(String method) throws Exception {
        // Verify User with mfa.codes, then pick the method by its label and continue.
        return verify(host, "Reset Password", "mfa.codes").act("tap " + method).act("tap Next").act("wait 1500");
    }

    private static String totp(String secret, int step) throws Exception {
        // The counter is whole steps since the epoch: with step 30, a clock of 95,000 ms gives 95
        // s and counter 3.
        return AccountArea.totp(secret, System.currentTimeMillis() / 1000 / step);
    }

    private String lastDelivered() {
        List<String> log = server.delivered();
        // The newest delivery; its last six characters are taken as the code, so each entry must
        // end with its code.
        String last = log.get(log.size() - 1);
        return last.substring(last.length() - 6);
    }

    private void reachesTheNewPasswordForm() {
        assertEquals(ResetPasswordActivity.class, host.top().getClass());
    }

    @Test
    public void smsCodeWrongThenRight() throws Exception {
        choose("Verification code by SMS").act("tap Send code").act("wait 1500");
        // The first 19 characters name the channel and the number the SMS went to.
        assertEquals("SMS to +15550106655", server.delivered().get(0).substring(0, 19));
        host.act("type verficationcodeEditText 000000").act("tap verifyButton").act("wait 1500");
        assertEquals("The code is incorrect or has expired. Try again.", alert(host));
        // OK closes the alert, and the newest delivery then holds a code that is still valid.
        host.act("tap OK").act("wait 500").act("type verficationcodeEditText " + lastDelivered()).act("tap verifyButton").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void microsoftAuthenticatorCode() throws Exception {
        choose("Microsoft Authenticator").act("type edit_verification_code " + totp(TOTP, 30)).act("tap btn_submit").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void zohoOneAuthCode() throws Exception {
        choose("Zoho OneAuth TOTP").act("type zohoOneTokenEditText " + totp(TOTP, 30)).act("tap loginButton").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void googleAuthenticatorCode() throws Exception {
        // rp.tsai has its own secret and reaches this screen from its own method list.
        verify(host, "Reset Password", "rp.tsai").act("tap Google Authenticator").act("tap Next").act("wait 1500")
                .act("type authCodeInputId " + totp("JBSWY3DPEHPK3PXP", 30)).act("tap submitButtonId").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void rsaNewPinThenPasscode() throws Exception {
        choose("RSA SecurID").act("type pinInput 2468").act("type confirmPinInput 2468").act("tap submitButton").act("wait 1500");
        assertEquals(RSAPasscodeActivity.class, host.top().getClass());
        // The passcode is the new PIN followed by the code for a 60-second step.
        host.act("type passCodeInput 2468" + totp("GEZDGNBVGY3TQOJQ", 60)).act("tap submitButton").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void backupCodeInsteadOfTheRsaPasscode() throws Exception {
        choose("RSA SecurID").act("type pinInput 2468").act("type confirmPinInput 2468").act("tap submitButton").act("wait 1500")
                .act("tap Use a backup verification code").act("wait 500");
        assertEquals(BackUpCodeAuthActivity.class, host.top().getClass());
        // A backup code is entered on its own screen in place of the passcode.
        host.act("type codeInputId 40917325").act("tap submitButtonId").act("wait 1500");
        reachesTheNewPasswordForm();
    }

    @Test
    public void radiusPasswordThenChallengeCode() throws Exception {
        choose("RADIUS authentication").act("type radiusPasswordField radius-pass").act("tap radiusLoginButton").act("wait 1500");
        assertEquals(RadiusActivity.class, host.top().getClass());
        // The server's challenge code is taken from its delivery log and entered in the same field
        // as the password.
        host.act("type radiusPasswordField " + lastDelivered()).act("tap radiusLoginButton").act("wait 1500");
        reachesTheNewPasswordForm();
    }
}
