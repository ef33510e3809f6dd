package com.PRIDATIA.SMPos;

import static com.PRIDATIA.SMPos.SaleAtTheTillTest.journal;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.pressOnDialogs;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.texts;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.type;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.writeGoods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The corrections a cashier makes on an open check: Cancel (key_reject) on a line takes that line
 * off, "10 %" then minus after a line adds a 10 % discount of that line shown with its sum, after
 * a subtotal (showing the sum so far) "5 %" then plus adds a 5 % markup of that sum, and Cancel on
 * the subtotal line drops the whole check, which does not count as a closed check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SaleCorrectionsTest {

    @Test
    public void rejectsALineAddsDiscountAndMarkupAndCancelsTheWholeCheck() throws Exception {
        writeGoods(new int[] {1, 2}, new String[] {"101", "102"}, new String[] {"Bread", "Milk"}, new int[] {1250, 4000});
        Application activity = AppHost.start();
        pressOnDialogs(activity, R.id.btn_msgbox_0);
        CacheSyncer check = AppContext.checkSession;
        int closedBefore = check.checkNumber;

        enter("101");
        enter("102");
        assertEquals(5250, check.main.due);
        key(R.id.key_reject);
        assertEquals("Cancelled", status(activity));
        assertEquals("the last line is off the check", 1250, check.main.due);
        assertFalse(texts(activity.findViewById(1)).contains("Milk"));
        assertEquals("8", last(journal()).get("type"));

        enter("102");
        type("700");
        key(R.id.key_perc);
        key(R.id.key_plus);
        assertEquals("a 700 % markup (beyond a short) is refused", 5250, check.main.due);
        assertEquals("no markup line", 1, check.lastLine().type);
        key(R.id.key_esc);
        key(R.id.key_esc);
        type("10");
        key(R.id.key_perc);
        key(R.id.key_minus);
        assertEquals("10 % of the milk's 40.00", 5250 - 400, check.main.due);
        idle();
        List<String> shown = texts(activity.findViewById(1));
        int discount = shown.lastIndexOf("Discount 10.00%");
        assertTrue(shown.toString(), discount >= 0 && shown.get(discount + 2).equals("4.00"));
        assertEquals("3", last(journal()).get("type"));

        key(R.id.key_subtotal);
        assertEquals("Total 48.50", status(activity));
        type("5");
        key(R.id.key_perc);
        key(R.id.key_plus);
        assertEquals(4850 + 242, check.main.due);
        idle();
        assertEquals("the main page's sum to pay counts the discount and markup", "50.92",
                ((TextView) activity.findViewById(R.id.curchecksum_tv)).getText().toString());
        assertEquals("5", last(journal()).get("type"));

        key(R.id.key_subtotal);
        type("150");
        key(R.id.key_perc);
        key(R.id.key_plus);
        assertEquals("a 150 % markup of 50.92 is taken", 5092 + 7638, check.main.due);

        key(R.id.key_subtotal);
        key(R.id.key_reject);
        AppHost.settle();
        pressOnDialogs(activity, R.id.btn_msgbox_1); // the confirmation, when one is asked
        assertFalse("the whole check is cancelled", check.isOpen);
        assertEquals("9", last(journal()).get("type"));
        assertEquals(closedBefore, check.checkNumber);
        assertFalse(texts(activity.findViewById(1)).contains("Bread"));
    }

    /** Runs what the screen posted, without moving the clock (timed status messages stay). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void key(int id) {
        AppContext.currentScreen.onKey(id);
    }

    static void enter(String code) {
        type(code);
        key(R.id.key_enter);
    }

    static String status(Application activity) {
        return ((TextView) activity.findViewById(R.id.input)).getText().toString();
    }

    static Map<String, String> last(List<Map<String, String>> journal) {
        return journal.get(journal.size() - 1);
    }
}
