/*
 * Logs in as omar, whose data requires a password change, and exercises ChangePasswordActivity.
 * The tests cover a change that the next login accepts, policy rules enforced before sending,
 * removal of emoji text, the mismatch and wrong-old-password alerts, the restricted-words popup
 * link, and changing a linked account along with the directory password. login, change and alert
 * chain AppHost actions by view name, and each outcome is checked both on screen and in the
 * password the server stores.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.StandInTest;
import com.calvodex.adssp.passwordselfservice.R;
import com.calvodex.adssp.passwordselfservice.common.PopUpView;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;



import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A user whose data says "must change password" logs in and changes it on Change Password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends StandInTest {
    /**
     * View names of the old, new and confirm fields, used in the type commands sent to AppHost.
     */
    private static final String OLD = "txt_id_act_change_password_old_password", NEW = "txt_id_act_change_password_new_password",
            CONFIRM = "txt_id_act_change_password_con_password";

    /**
     * Launches, opens Login and signs in as omar with the given password. With the original
     * password the user lands on ChangePasswordActivity.
     */
    private AppHost login(String password) throws Exception {
        return host.launch().act("wait 1500").act("tap Login").act("wait 1500").act("type userNameField omar")
                .act("type passwordField " + password).act("tap signInButton").act("wait 2000");
    }

    /**
     * Fills the three fields in order, submits, then waits for the reply before the caller reads
     * the alert.
     */
    private AppHost change(String old, String password, String confirm) throws Exception {
        return host.act("type " + OLD + " " + old).act("type " + NEW + " " + password).act("type " + CONFIRM + " " + confirm)
                .act("tap submit_button").act("wait 2000");
    }

    /**
     * Reads the message of the alert dialog currently showing.
     */
    private String alert() {
        return ((TextView) host.find("alertMessage")).getText().toString();
    }

    @Test
    public void mustChangeUserChangesThePasswordAndTheNewOneIsAccepted() throws Exception {
        login("Winter#2024");
        assertEquals(ChangePasswordActivity.class, host.top().getClass());
        change("Winter#2024", "Spring#2025", "Spring#2025");
        assertEquals(host.top().getString(R.string.adssp_change_password_success), alert().trim());
        // The stand-in got the passwords RSA-encrypted with its key and changed its data.
        assertEquals("Spring#2025", server.user("omar", null).getString("password"));
        // Signing out and back in with the new password must skip the change screen and land on
        // BackUpCodeActivity.
        host.act("tap closeButton").act("tap profile_button").act("tap signout_link").act("wait 1500");
        login("Spring#2025");
        assertEquals(BackUpCodeActivity.class, host.top().getClass());
    }

    @Test
    public void passwordPolicyFromTheServerStopsAWeakPasswordBeforeSending() throws Exception {
        login("Winter#2024").act("type " + NEW + " abc");
        // Keeps the strength bar's colour for a weak entry, to compare against the colour for a
        // strong one.
        int weak = ((ColorDrawable) host.find("strength_bar").getBackground()).getColor();
        host.act("type " + NEW + " Spring#2025");
        assertTrue(((ColorDrawable) host.find("strength_bar").getBackground()).getColor() != weak);
        // abcdefgh is long enough but lacks an upper-case letter and a digit. The alert therefore
        // lists those two rules and no length rule, and the stored password stays unchanged.
        change("Winter#2024", "abcdefgh", "abcdefgh");
        assertEquals(AlertBox.class, host.top().getClass());
        assertTrue(alert(), alert().contains("At least 1 upper-case letters") && alert().contains("At least 1 digits") && !alert().contains("characters"));
        assertEquals("Winter#2024", server.user("omar", null).getString("password"));
    }

    @Test
    public void textWithAnEmojiIsTakenOutOfThePasswordField() throws Exception {
        // Text containing an emoji empties the whole field, not just the emoji.
        login("Winter#2024").act("type " + NEW + " :-( \uD83D\uDE22");
        assertEquals("", ((TextView) host.find(NEW)).getText().toString());
    }

    @Test
    public void mismatchAndWrongOldPasswordAreShown() throws Exception {
        login("Winter#2024");
        // Confirm differs from new, giving the passwordMismatch alert. The following change with a
        // wrong old password gives the old-password-incorrect message.
        change("Winter#2024", "Spring#2025", "Spring#2026");
        assertEquals(host.top().getString(R.string.passwordMismatch), alert());
        host.act("tap closeButton");
        change("Summer#2024", "Spring#2025", "Spring#2025");
        assertEquals(host.top().getString(R.string.adssp_change_password_error_old_password_incorrect), alert().trim());
        assertEquals("Winter#2024", server.user("omar", null).getString("password"));
    }

    @Test
    public void restrictedWordsLinkOpensThePopupWithTheServersWords() throws Exception {
        login("Winter#2024");
        // Row 1 (icon, text) is the restricted-words rule, whose text carries the link.
        TextView row = (TextView) ((ViewGroup) ((ViewGroup) host.find("policyContainer")).getChildAt(1)).getChildAt(1);
        ((Spanned) row.getText()).getSpans(0, row.length(), URLSpan.class)[0].onClick(row);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolves the link's intent through the package manager to prove it targets PopUpView,
        // then starts it with that component set.
        ResolveInfo target = host.top().getPackageManager().resolveActivity(link, 0);
        assertEquals(PopUpView.class.getName(), target.activityInfo.name);
        host.start(link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        // The popup lists the server's restricted words, one per line after a dash.
        assertEquals("- password\n- welcome\n", ((TextView) host.find("popupText")).getText().toString());
    }

    @Test
    public void linkedAccountTickedInTheSpinnerIsChangedWithTheDirectoryPassword() throws Exception {
        // Picking the linked account opens a dialog. Cancelling it returns the spinner to the
        // all-accounts entry, and the change then updates the directory password and the first
        // linked account alike.
        login("Winter#2024").act("tap host_spinner").act("tap omar.g (Workspace)");
        host.dialog().cancel();
        host.act("wait 100");
        assertEquals(host.top().getString(R.string.ssp_deviceregistration_all_accounts_description), ((Spinner) host.find("host_spinner")).getSelectedItem());
        change("Winter#2024", "Spring#2025", "Spring#2025");
        assertEquals("Spring#2025", server.user("omar", null).getString("password"));
        assertEquals("Spring#2025", server.user("omar", null).getJSONArray("linkedAccounts").getJSONObject(0).getString("password"));
    }
}
