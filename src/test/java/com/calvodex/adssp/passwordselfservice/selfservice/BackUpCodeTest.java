/*
 * Logs in as lena, whose login forwards to BackUpCodeActivity, and checks the backup-code screen.
 * The tests cover regenerating and mailing codes, refusing a mail once the session has ended,
 * exporting the codes to a Downloads file, and not repeating the push-setup prompt after
 * remind-later. login and codes are the shared steps, while server.user and server.delivered read
 * what the server holds and has sent.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.R;


import app.passwordpolicy.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Backup verification codes (MFARecoveryAPI), reached from a login that forwards to them. */
@RunWith(RobolectricTestRunner.class)
public class BackUpCodeTest extends StandInTest {
    /**
     * Goes from launch through the Login screen with lena's credentials. The waits let each screen
     * and server reply settle, and the host is returned for further chaining.
     */
    private AppHost login() throws Exception {
        return host.launch().act("wait 1500").act("tap Login").act("wait 1500").act("type userNameField lena").act("type passwordField Summer#2024")
                .act("tap signInButton").act("wait 2000");
    }

    /**
     * Reads the codes as shown on screen, numbered and separated by blank lines.
     */
    private String codes() {
        return ((TextView) host.find("verification_codes")).getText().toString();
    }

    @Test
    public void newCodesAreGeneratedShownAndMailed() throws Exception {
        login();
        String first = codes();
        host.act("tap generate_button").act("wait 2000");
        // Index 9 is the tenth code the server now holds. The screen must show it after "10." and
        // two spaces.
        String fresh = server.user("lena", null).getJSONArray("backupCodes").getString(9);
        assertNotEquals(first, codes());
        assertTrue(codes().contains("10.  " + fresh));
        // Mails the codes to the typed address. The first delivered entry must name that address
        // and contain the fresh code.
        host.act("tap send_mail_layout").act("wait 1000").act("type emailField lena@example.org").act("tap sendMailButton").act("wait 2000");
        assertEquals(host.top().getString(R.string.adssp_backup_codes_mail_sent), ((TextView) host.find("alertMessage")).getText().toString());
        assertTrue(server.delivered().get(0).startsWith("mail to lena@example.org") && server.delivered().get(0).contains(fresh));
        // Closing the success alert must leave the user on the backup-code screen.
        host.act("tap closeButton").act("wait 1500");
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
    }

    @Test
    public void mailAfterTheSessionTimeIsRefusedAndMailsNothing() throws Exception {
        login().act("tap send_mail_layout").act("wait 1000").act("type emailField lena@example.org");
        // A session of no time has ended by the next request.
        server.data().put("sessionExpiryTime", 0);
        // The server refuses the request because the session has ended. Closing the resulting
        // alert returns to HomeActivity, and no mail is delivered.
        host.act("tap sendMailButton").act("wait 2000").act("tap closeButton").act("wait 1500");
        assertTrue(server.delivered().isEmpty());
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void savedCodesFileHoldsTheCodesShown() throws Exception {
        login();
        String shown = codes();
        host.act("tap export_layout");
        // The export is written under this fixed name, with the user name in the middle, in the
        // public Downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CalvoDex_ADSelfService_Plus_lena_Backup_Verifiction_Codes.txt");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each block of the shown text, trimmed and split on blank lines, must appear in the file
        // as is. Order and surrounding text are not checked.
        for (String code : shown.trim().split("\n\n")) {
            assertTrue(code, saved.contains(code));
        }
    }

    @Test
    public void pushSetupPromptRemindLaterIsNotShownAgainWithinItsPeriod() throws Exception {
        // Marks lena as not set up for push, stores a messaging token and grants
        // POST_NOTIFICATIONS, so that the login reaches the push-setup prompt dialog.
        server.user("lena", null).put("pushConfigured", false);
        AppUtils.putEncryptedString("newAppToken", "fcm-token-of-this-device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login();
        assertNotNull(host.dialog());
        // Declining with noButton closes the dialog. The second login, within the same period,
        // reaches BackUpCodeActivity again without a prompt.
        host.act("tap noButton");
        assertNull(host.dialog());
        login();
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
        assertNull(host.dialog());
    }
}
