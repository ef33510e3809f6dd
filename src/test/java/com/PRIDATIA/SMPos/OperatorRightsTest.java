/*
 * Logs in as the non-administrator Cashier and presses the settings button. openSettings then
 * yields null, and a password dialog appears whose spinner holds the administrator entry alone.
 * The cashier's own password at that entry is refused with the bad-password text, and no
 * SettingsFragment is on the screen stack. The second attempt at the same entry opens
 * SettingsFragment and leaves no message on screen.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An operator who is not an administrator reaches the settings only with an administrator's
 * password: the service menu's settings button asks for it, listing the administrators only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OperatorRightsTest {

    @Test
    public void theSettingsAskANonAdministratorForAnAdministratorsPassword() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        SettingsDriver.addOperatorAndLeaveWork(activity, "Cashier", "4321");
        // The only dialog left after leaving work is the login one, and position 1 is Cashier, so
        // the later settings request comes from a non-administrator.
        SettingsDriver.logIn(SettingsDriver.shown(activity, PasswordDialog.class).get(0), 1, "4321");
        assertEquals("Cashier", AppContext.getCurrentName());

        assertNull("settings not opened", SettingsDriver.openSettings(activity));
        List<PasswordDialog> asked = SettingsDriver.shown(activity, PasswordDialog.class);
        assertEquals("password asked", 1, asked.size());
        Spinner accounts = (Spinner) asked.get(0).getDialog().findViewById(R.id.spinner1);
        assertEquals("administrators only", 1, accounts.getCount());
        assertEquals(AppContext.getResourceString(R.string.users_administrator), accounts.getItemAtPosition(0));

        SettingsDriver.logIn(asked.get(0), 0, "4321");
        assertEquals("the cashier's own password does not open them",
                AppContext.getResourceString(R.string.authorization_badpassword),
                ((TextView) asked.get(0).getDialog().findViewById(R.id.pass_dialog_tw)).getText().toString());
        // Application.Screen.find gives null while no SettingsFragment is on the screen stack.
        assertNull(Application.Screen.find(SettingsFragment.class.getName()));

        SettingsDriver.logIn(asked.get(0), 0, "");
        assertNotNull("the administrator's password opens them", Application.Screen.find(SettingsFragment.class.getName()));
        assertEquals("", SettingsDriver.messages(activity));
    }
}
