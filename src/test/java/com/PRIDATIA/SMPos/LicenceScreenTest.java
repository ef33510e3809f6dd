/*
 * Drives the licence screen through a normal start, clicks decline and then agree on the same
 * view, and after each click checks the screen list, the task state and the stored acceptance
 * flag.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The licence agreement on the first start with a Ukrainian locale: declining sends the program to
 * the background and leaves the agreement open and unaccepted; agreeing closes it for good.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "uk-w1024dp-h600dp-land-mdpi")
public class LicenceScreenTest {

    @Test
    public void declineLeavesItOpenAndAgreeIsRemembered() {
        Application activity = AppHost.start();
        // Start-up message boxes are answered first, so the licence screen can be looked up by its
        // class name.
        SettingsDriver.answerStartMessages(activity);
        LicenseFragment licence = (LicenseFragment) Application.Screen.find(LicenseFragment.class.getName());
        assertNotNull("licence shown", licence);
        View view = licence.getScreenView();
        assertTrue(SettingsDriver.text(view), SettingsDriver.text(view).contains("SMPos licence agreement"));

        view.findViewById(R.id.key_notagree).performClick();
        // Runs the main looper, so the click's effects have landed before they are checked.
        AppHost.settle();
        assertTrue("sent to the background", shadowOf(activity).isTaskMovedToBack());
        assertNotNull("still open", Application.Screen.find(LicenseFragment.class.getName()));
        String accepted = AppContext.getResourceString(R.string.licenseAccepted);
        // The default is true, so this passes only if declining stored false explicitly.
        assertFalse(AppContext.profilePrefs.getBoolean(accepted, true));

        view.findViewById(R.id.key_agree).performClick();
        AppHost.settle();
        assertNull("closed", Application.Screen.find(LicenseFragment.class.getName()));
        // The default is false here, so only a stored true passes.
        assertTrue("remembered", AppContext.profilePrefs.getBoolean(accepted, false));
        // Asks again directly, so only the stored flag can keep the screen closed.
        LicenseFragment.showIfNeeded();
        assertNull("not asked again", Application.Screen.find(LicenseFragment.class.getName()));
    }
}
