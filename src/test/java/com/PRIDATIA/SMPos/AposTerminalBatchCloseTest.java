package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.aecr.PaymentApp;
import com.alnolix.service.batch.BatchCloseResult;
import com.alnolix.service.batch.OnBatchCloseResultListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Batch close (Z report) from the terminal menu of an Ingenico APOS A8's built-in card terminal
 * (driver IngenicoDriver; the payment app is stubs/com/alnolix/aecr/PaymentApp): after a card
 * payment the cashier picks the Z report and confirms; the app closes the batch of the TID with the
 * day's purchase in it, and the program reports no error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AposTerminalBatchCloseTest {

    @Test
    public void zReportClosesTheTerminalsBatch() throws Exception {
        PaymentApp app = new PaymentApp(RuntimeEnvironment.getApplication());
        AtomicReference<List<BatchCloseResult>> closed = new AtomicReference<>();
        app.batch.addListener(new OnBatchCloseResultListener.Stub() {
            @Override
            public void onBatchClosed(int result, List<BatchCloseResult> results) {
                closed.set(results);
            }
        });
        Application activity = CardTerminal.startOnAnAposA8(app);
        CardTerminal.sellTea();
        CardTerminal.payByCard(activity, null);

        CardTerminal.terminalMenu(activity, R.string.ids_zreport);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        CardTerminal.awaitTerminal(activity);

        assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        assertEquals("IA000001", closed.get().get(0).getTid());
        assertEquals(Integer.valueOf(1), closed.get().get(0).getResults().get("PURCHASE"));
    }
}
