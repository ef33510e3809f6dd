package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fiscal key install with a wrong password in the settings: the key is refused with the
 * program's message (key load error, wrong password hint) and nothing is installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalKeyWrongPasswordTest {

    @Test
    public void wrongPasswordIsRefusedAndNothingIsInstalled() throws Exception {
        Application activity = FiscalKeys.openFiscalServerPage();
        List<Dialogs> before = FiscalKeys.dialogs(activity);

        FiscalKeys.install(activity, new FiscalKeys("Cashier-1"), "Cashier-2");

        List<Dialogs> shown = FiscalKeys.dialogs(activity);
        shown.removeAll(before);
        assertEquals("dialogs after the install", 1, shown.size());
        String message = FiscalKeys.text(shown.get(0));
        assertTrue(message, message.startsWith(activity.getString(R.string.sec_keyLoadError) + " - "));
        assertTrue(message, message.endsWith(activity.getString(R.string.sec_probablyWrongPassword)));
        assertFalse(new File(AppContext.getProfileDir(), AppContext.certFileName).exists());
    }
}
