/*
 * Drives the app from its first start: once the start messages are answered, an operator named
 * Cashier with password 4321 is added and work is left. This must bring up exactly one password
 * dialog that lists both operators. A wrong password at the Cashier entry keeps the dialog open
 * with the bad-password text and leaves AppContext.selectedIndex at -1. The right password closes
 * the dialog and makes Cashier the current operator, with no message left.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Login: a second operator added on the settings' users page makes the start of work ask for a
 * password; a wrong one is refused, the operator's own one lets them in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OperatorLoginTest {

    @Test
    public void aSecondOperatorLogsInWithTheirPasswordOnly() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        SettingsDriver.addOperatorAndLeaveWork(activity, "Cashier", "4321");

        List<PasswordDialog> login = SettingsDriver.shown(activity, PasswordDialog.class);
        assertEquals("password asked; messages: " + SettingsDriver.messages(activity), 1, login.size());
        Spinner operators = (Spinner) login.get(0).getDialog().findViewById(R.id.spinner1);
        assertEquals("Administrator and Cashier", 2, operators.getCount());

        // Position 1 is the second spinner entry, Cashier, tried with a password other than the
        // 4321 given when the operator was added.
        SettingsDriver.logIn(login.get(0), 1, "1111");
        assertEquals(AppContext.getResourceString(R.string.authorization_badpassword),
                ((TextView) login.get(0).getDialog().findViewById(R.id.pass_dialog_tw)).getText().toString());
        assertTrue("still asking", login.get(0).getDialog().isShowing());
        assertEquals("nobody logged in", -1, AppContext.selectedIndex);

        SettingsDriver.logIn(login.get(0), 1, "4321");
        assertTrue("login closed", SettingsDriver.shown(activity, PasswordDialog.class).isEmpty());
        assertEquals("Cashier", AppContext.getCurrentName());
        assertEquals("", SettingsDriver.messages(activity));
    }
}
