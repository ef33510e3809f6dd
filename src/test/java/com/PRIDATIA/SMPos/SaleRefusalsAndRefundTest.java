/*
 * Runs four till scenarios in one test, in order, from a fresh start with two goods (Bread 12.50
 * as 101, Milk 40.00 as 102) written before launch. Each step starts from the state the previous
 * one left: the unknown code, then an underpaid Milk check taken back with Esc and paid in full,
 * then a refund of Bread. Keys go straight to the current screen, and results are read from the
 * status field, the check session and the check journal file.
 */
package com.PRIDATIA.SMPos;

import static com.PRIDATIA.SMPos.SaleAtTheTillTest.dialogs;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.indexOf;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.journal;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.pressOnDialogs;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.type;
import static com.PRIDATIA.SMPos.SaleAtTheTillTest.writeGoods;
import static com.PRIDATIA.SMPos.SaleCorrectionsTest.enter;
import static com.PRIDATIA.SMPos.SaleCorrectionsTest.key;
import static com.PRIDATIA.SMPos.SaleCorrectionsTest.last;
import static com.PRIDATIA.SMPos.SaleCorrectionsTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the till refuses or keeps open, and the refund check: an unknown code opens no check, cash
 * below the total leaves the check open with the rest due, Esc in payment takes that payment back
 * off, and "minus, code" with the price confirmed opens a refund check that closes when paid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SaleRefusalsAndRefundTest {

    @Test
    public void refusesUnknownCodeKeepsAnUnderpaidCheckOpenAndClosesARefundCheck() throws Exception {
        writeGoods(new int[] {1, 2}, new String[] {"101", "102"}, new String[] {"Bread", "Milk"}, new int[] {1250, 4000});
        Application activity = AppHost.start();
        // Dismisses the first start's help message so the keys reach the check entry screen.
        pressOnDialogs(activity, R.id.btn_msgbox_0);
        CacheSyncer check = AppContext.checkSession;
        // Each closed sale or refund adds one to this count, so the later checks compare against
        // it plus one and plus two.
        int closedBefore = check.checkNumber;

        enter("5555");
        assertEquals("Item not found", status(activity));
        assertFalse(check.isOpen);
        // indexOf scans from the end for a check begin record (type 32); -1 shows the unknown code
        // opened no check.
        assertEquals(-1, indexOf(journal(), "32"));

        enter("102");
        // Typing 10 before the cash key pays 10.00 against Milk's 40.00.
        type("10");
        key(R.id.key_cash);
        AppHost.settle();
        assertEquals(1, pressOnDialogs(activity, R.id.btn_msgbox_1));
        assertTrue("less than the total keeps the check open", check.isOpen);
        // 4000 due minus the 1000 paid leaves 3000.
        assertEquals(3000, check.main.due);
        assertEquals("1000", last(journal()).get("sum"));
        key(R.id.key_esc);
        assertFalse("Esc takes the payment back", check.inPayment);
        assertEquals(4000, check.main.due);
        // Type 8 is the same record a rejected line writes.
        assertEquals("8", last(journal()).get("type"));
        // With no amount typed, cash pays the whole 40.00 due and the check closes.
        key(R.id.key_cash);
        AppHost.settle();
        pressOnDialogs(activity, R.id.btn_msgbox_1);
        assertFalse(check.isOpen);
        assertEquals(closedBefore + 1, check.checkNumber);

        // Minus before the code makes the next check a refund.
        key(R.id.key_minus);
        enter("101");
        key(R.id.key_enter); // the refund asks for the price; Enter keeps 12.50
        assertTrue(check.isOpen);
        assertEquals(1, check.mode);
        key(R.id.key_cash);
        AppHost.settle();
        pressOnDialogs(activity, R.id.btn_msgbox_1);
        assertFalse(check.isOpen);
        assertEquals(closedBefore + 2, check.checkNumber);
        assertEquals(0, dialogs(activity).size());
        List<Map<String, String>> records = journal();
        // The last begin record is the refund's, followed by its line, payment and end records.
        List<Map<String, String>> refund = records.subList(indexOf(records, "32"), records.size());
        assertEquals("1", refund.get(0).get("mode"));
        assertEquals("Bread", refund.get(1).get("item.name"));
        assertEquals("1250", refund.get(1).get("amount"));
        assertEquals("10", refund.get(2).get("type"));
        assertEquals("1250", refund.get(2).get("sum"));
        assertEquals("33", refund.get(3).get("type"));
        assertEquals("1", refund.get(3).get("mode"));
    }
}
