/*
 * Starts the app fresh, clears the start-up dialogs, checks a sample of the defaults stored in the
 * profile preferences, then opens every settings page in turn and requires that no message box
 * appears. Per-client keys carry a zero-based client prefix, so "0_2" and "1_2" are the same
 * setting for clients 1 and 2.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first start writes the settings defaults (SettingsFragment.initDefaults: global keys by code,
 * per-client keys as "client_code"), and every settings page then opens on them without an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsDefaultsTest {

    @Test
    public void theFirstStartWritesTheDefaultsAndEveryPageOpensOnThem() {
        // Android's spinners report a selection of -1 as nothing selected; Robolectric's only with this.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        SharedPreferences prefs = AppContext.profilePrefs;
        // The fallback is true, so only a stored false passes.
        assertFalse("first start done", prefs.getBoolean(AppContext.getResourceString(R.string.sfirstStart), true));
        // The fallback is false, so a missing key fails here.
        assertTrue("defaults written (params initialised)", prefs.getBoolean("0", false));
        assertEquals("server port", 11111, prefs.getInt("38", 0));
        assertEquals("rights granted to all", 66584576L, prefs.getLong("62", 0));
        assertEquals("operator 0", AppContext.getResourceString(R.string.users_administrator), prefs.getString("0_60", null));
        assertEquals("operator 0's rights", 67108863L, prefs.getLong("0_62", 0));
        assertEquals("printer port, client 1", 1, prefs.getInt("0_2", 0));
        assertEquals("printer port, client 2", 1, prefs.getInt("1_2", 0));
        assertTrue(prefs.getBoolean("83", false));
        // The fallback of -1 separates a missing key from a stored 0.
        assertEquals("dock network: DHCP (int 0)", 0, prefs.getInt("101", -1));

        SettingsFragment settings = SettingsDriver.openSettings(activity);
        ListView list = (ListView) settings.getScreenView().findViewById(R.id.setlist);
        assertEquals("pages", 12, list.getAdapter().getCount());
        // Pages open one after another in the same settings screen, each from its list position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsDriver.openPage(settings, i);
            // Any message box still showing, such as an error raised while a page loads, makes
            // this non-empty and names the page.
            assertEquals("page " + i, "", SettingsDriver.messages(activity));
        }
    }
}
