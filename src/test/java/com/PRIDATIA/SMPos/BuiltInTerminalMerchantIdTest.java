package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Merchant id from the terminal menu of a Saturn1000's built-in card terminal (driver
 * PosTerminal; the device is stubs/transaction/BuiltInTerminal): the cashier types a host record
 * number and the terminal's merchant id for that host is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BuiltInTerminalMerchantIdTest {

    @Test
    public void merchantIdOfAHostRecordIsShown() throws Exception {
        ShadowBuild.setModel("Saturn1000");
        Application activity = CardTerminal.startWithTerminal(0xF, 0);

        CardTerminal.terminalMenu(activity, R.string.ids_getMerchIds);
        Dialogs prompt = GoodsUi.dialog(activity);
        AppHost.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText("2");
        GoodsUi.press(prompt, 1);
        CardTerminal.awaitTerminal(activity);
        String shown = GoodsUi.message(GoodsUi.dialog(activity));
        assertTrue(shown, shown.matches("\\d+2"));
    }
}
