package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings screen from the service menu: a setting changed on its page and saved on BACK is in
 * effect and is what the settings load again; settings exported and imported again (as the back
 * office sync does) come back in effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsScreenTest {

    @Test
    public void aSettingChangedOnItsPageIsSavedOnBackAndLoadedAgain() throws Exception {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        assertTrue("default: payments are confirmed", AppContext.confirmPayment);

        SettingsFragment settings = SettingsDriver.openSettings(activity);
        assertNotNull("settings screen open", settings);
        View page = SettingsDriver.openPage(settings, 9);
        CompoundButton confirm = (CompoundButton) page.findViewById(R.id.bconfirmPayment);
        assertTrue(confirm.isChecked());
        confirm.performClick();

        SettingsDriver.pressBack(activity);
        List<Dialogs> prompt = SettingsDriver.shown(activity, Dialogs.class);
        assertEquals("save prompt", 1, prompt.size());
        assertTrue(SettingsDriver.text(prompt.get(0)), SettingsDriver.text(prompt.get(0)).contains(
                AppContext.getResourceString(R.string.idq_savesettings)));
        SettingsDriver.press(prompt.get(0), 1);

        assertNull("settings closed", Application.Screen.find(SettingsFragment.class.getName()));
        assertEquals("no error shown", "", SettingsDriver.messages(activity));
        assertFalse("in effect", AppContext.confirmPayment);
        assertFalse("stored", AppContext.profilePrefs.getBoolean("83", true));

        AppContext.confirmPayment = true;
        new SettingsFragment().loadSettings();
        assertFalse("loaded again", AppContext.confirmPayment);
        settings = SettingsDriver.openSettings(activity);
        confirm = (CompoundButton) SettingsDriver.openPage(settings, 9).findViewById(R.id.bconfirmPayment);
        assertFalse("shown again", confirm.isChecked());

        // the back office's round trip (SyncWorker.syncParam): the settings go out as exportBytes
        // gives them, the setting is changed back on its page, and the returned settings apply
        byte[] exported = SettingsFragment.exportBytes(AppContext.profilePrefs);
        confirm.performClick();
        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
        assertTrue(AppContext.confirmPayment);
        SettingsFragment.importXml(exported, AppContext.profilePrefs);
        AppContext.loadPreferences();
        assertEquals("no error shown", "", SettingsDriver.messages(activity));
        assertFalse("imported", AppContext.confirmPayment);
        settings = SettingsDriver.openSettings(activity);
        assertFalse("shown imported", ((CompoundButton) SettingsDriver.openPage(settings, 9).findViewById(R.id.bconfirmPayment)).isChecked());
    }
}
