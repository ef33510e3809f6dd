/*
 * Drives the settings screen through its helpers to enter a wrong feature activation code and save
 * it. It then checks the message shown, the stored preference, the in-memory activation code and
 * every feature flag.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Feature activation: a code typed into the additional-functionality setting (code 216) is checked
 * when the settings are saved; a wrong code is refused with the program's message and activates
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FeatureActivationTest {

    @Test
    public void aWrongCodeIsRefusedWithTheProgramsMessage() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);

        SettingsFragment settings = SettingsDriver.openSettings(activity);
        EditText code = (EditText) SettingsDriver.openPage(settings, 9).findViewById(R.id.sadditionalFunctionalityMask);
        code.setText("1234567800000003");
        SettingsDriver.pressBack(activity);
        // Leaving the settings shows a dialog, and button 1 of the first one answers it; the code
        // is checked at this save.
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);

        assertEquals("Помилка активації додаткового функціоналу: Невірний ключ\nOK\n", SettingsDriver.messages(activity));
        // The refused code still stays in the profile preferences under key 216, exactly as typed.
        assertEquals("stored as typed", "1234567800000003", AppContext.profilePrefs.getString("216", null));
        assertEquals("", AppContext.activationCode);
        // Every ActivationKey feature is checked, so a feature added to the enum is covered too.
        for (ActivationKey.Feature feature : ActivationKey.Feature.values()) {
            assertFalse(feature.name(), feature.isActive());
        }
    }
}
