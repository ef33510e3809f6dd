package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alnolix.aecr.PaymentApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Refund by card on an Ingenico APOS A8's built-in card terminal (driver IngenicoDriver; the
 * payment app is stubs/com/alnolix/aecr/PaymentApp): a refund check paid with F10; the program
 * asks for the RRN of the original payment, the app refunds the amount, and the check closes with
 * a card record holding that RRN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AposTerminalRefundTest {

    @Test
    public void refundByCardCarriesTheOriginalRrn() throws Exception {
        Application activity = CardTerminal.startOnAnAposA8(new PaymentApp(RuntimeEnvironment.getApplication()));
        AppContext.currentScreen.onKey(R.id.key_minus);
        CardTerminal.sellTea();
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        assertEquals(1, AppContext.checkSession.mode);

        AppContext.currentScreen.onKey(R.id.key_card);
        AppHost.settle();
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        long end = System.currentTimeMillis() + 10000;
        while (CardTerminal.dialogs(activity).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            AppHost.settle();
        }
        Dialogs prompt = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.term_enterrrn), GoodsUi.message(prompt));
        AppHost.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText("634512345678");
        GoodsUi.press(prompt, 1);
        CardTerminal.awaitTerminal(activity);

        assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        assertFalse("check closed", AppContext.checkSession.isOpen);
        String journal = CardTerminal.journal();
        assertTrue(journal, journal.matches("(?s).*\ntype=12\ttext=634512345678\\\\t12\\.50\\\\t[0-9a-f-]{36}\\\\t.*"));
    }
}
