package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "No" at the settings' save prompt closes the settings and drops the change: the value in effect
 * and the stored one stay as they were, and the settings open again on the old value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsCancelTest {

    @Test
    public void noAtTheSavePromptDropsTheChange() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        SettingsFragment settings = SettingsDriver.openSettings(activity);
        ((CompoundButton) SettingsDriver.openPage(settings, 9).findViewById(R.id.bconfirmPayment)).performClick();

        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 0);

        assertNull("settings closed", Application.Screen.find(SettingsFragment.class.getName()));
        assertEquals("", SettingsDriver.messages(activity));
        assertTrue("not in effect", AppContext.confirmPayment);
        assertTrue("not stored", AppContext.profilePrefs.getBoolean("83", false));
        settings = SettingsDriver.openSettings(activity);
        assertTrue(((CompoundButton) SettingsDriver.openPage(settings, 9).findViewById(R.id.bconfirmPayment)).isChecked());
    }
}
