/*
 * Opens the list picker and the Yes/No box directly with intent extras, without going through the
 * rest of the app. The picker test builds three accounts and taps two of them. It checks that the
 * title shows the chosen names and that the finished activity returns them with RESULT_OK. The
 * confirm test only checks that each supplied text appears in its view.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.AppHost;

import java.util.ArrayList;

import V2.AccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list picker and the Yes/No box, opened with the extras their code reads. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndConfirmTest {
    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void accountPickerListsTheAccountsAndReturnsTheChosenOnes() throws Exception {
        // Each account is given only a name, so every item starts unselected.
        ArrayList<AccountItem> accounts = new ArrayList<>();
        for (String name : new String[] {"Active Directory", "Google Workspace", "Microsoft 365"}) {
            AccountItem account = new AccountItem();
            account.name = name;
            accounts.add(account);
        }
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), ItemSelectorActivity.class)
                .putExtra("flag", 1).putExtra("title", "Accounts").putParcelableArrayListExtra("accountList", accounts));
        assertEquals("Accounts", text(host, "buttonTitle"));
        // Items are tapped by their shown text. The title then joins the chosen names with a comma
        // and a space, in list order.
        host.act("tap Google Workspace").act("tap Microsoft 365");
        assertEquals("Google Workspace, Microsoft 365", text(host, "buttonTitle"));
        host.act("tap doneButton");
        // The picker is still the top activity after Done, but it is finishing, so its result can
        // be read through its shadow.
        Activity picker = host.top();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Google Workspace, Microsoft 365", result.getStringExtra("title"));
        // The returned list keeps the input order: the first item stays unselected and the other
        // two are marked selected.
        ArrayList<AccountItem> chosen = (ArrayList<AccountItem>) result.getSerializableExtra("accountList");
        assertFalse(chosen.get(0).selected);
        assertTrue(chosen.get(1).selected && chosen.get(2).selected);
    }

    @Test
    public void confirmBoxShowsItsMessageAndButtonTexts() throws Exception {
        // The message and both button texts all come from the extras, so each one is checked
        // against the value passed in.
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), ConfirmBox.class)
                .putExtra("MULTI_ALERT_MESSAGE", "Sign out of this device?").putExtra("NO_BTN_TXT", "Stay").putExtra("YES_BTN_TXT", "Sign out"));
        assertEquals("Sign out of this device?", text(host, "alertMessage"));
        assertEquals("Stay", text(host, "noButton"));
        assertEquals("Sign out", text(host, "yesButton"));
    }
}
