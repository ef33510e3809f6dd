package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the X report, function code 1 typed on the main page ("1" then %). It goes to the receipt
 * printer; with no printer configured (printers.md §5) no device can run it, and the program says
 * so in a message box and writes nothing into the journal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class XReportTest {

    @Test
    public void functionCodeOneAsksThePrinterForTheXReport() throws Exception {
        Application activity = ReportsUi.start();
        String before = ReportsUi.journal();

        ReportsUi.functionCode("1");
        // the report runs off the main thread: its answer may come after the looper has settled
        for (long end = System.currentTimeMillis() + 10000; GoodsUi.dialogs(activity).isEmpty() && System.currentTimeMillis() < end; AppHost.settle()) {
            Thread.sleep(20);
        }

        Dialogs box = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.e_badaction), GoodsUi.message(box));
        assertEquals(before, ReportsUi.journal());
        assertFalse("the check stays closed", AppContext.checkSession.isOpen);
    }
}
