package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Selling at the till: the goods come from a goods file in the format Basket.loadData reads,
 * dropped where the program looks for it before it starts, with each good's code in the file's
 * code slot (the till resolves a typed code through Basket.findByText, which today matches that
 * slot only: its by-number branch rests on a blanked pattern). On the main page the cashier enters
 * one good by its code and three of another as "3 x code", pays 150.00 in cash (F9) for a check
 * of 132.50 and confirms; the check closes with 17.50 change, the check journal holds the sale,
 * the check count goes up, the main page shows an empty check and no error dialog was shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SaleAtTheTillTest {

    @Test
    public void sellsByCodeAndByQuantityTimesCodeAndClosesTheCheckPaidInCashWithChange() throws Exception {
        writeGoods(new int[] {1, 2}, new String[] {"101", "102"}, new String[] {"Bread", "Milk"}, new int[] {1250, 4000});
        Application activity = AppHost.start();
        pressOnDialogs(activity, R.id.btn_msgbox_0); // the first start's help message
        assertTrue(AppContext.currentScreen instanceof CheckEntryScreen);
        int closedBefore = AppContext.checkSession.checkNumber;

        type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        type("3");
        AppContext.currentScreen.onKey(R.id.key_mul);
        type("102");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        List<String> shown = texts(activity.findViewById(1));
        assertTrue(shown.toString(), shown.contains("Bread") && shown.contains("12.50"));
        assertTrue(shown.toString(), shown.contains("Milk") && shown.contains("3") && shown.contains("120.00"));
        assertTrue(shown.toString(), shown.contains("132.50"));

        type("150");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        assertEquals("the cash payment asks for confirmation", 1, pressOnDialogs(activity, R.id.btn_msgbox_1));

        assertFalse("check closed", AppContext.checkSession.isOpen);
        assertEquals(closedBefore + 1, AppContext.checkSession.checkNumber);
        assertEquals(0, dialogs(activity).size());
        shown = texts(activity.findViewById(1));
        assertFalse("the new check is empty: " + shown, shown.contains("Bread") || shown.contains("Milk") || shown.contains("132.50"));

        List<Map<String, String>> journal = journal();
        int begin = indexOf(journal, "32");
        assertTrue("check begin in the journal", begin >= 0);
        List<Map<String, String>> check = journal.subList(begin, journal.size());
        assertEquals("32", check.get(0).get("type"));
        assertLine(check.get(1), "1", "Bread", "1000", "1250", "1250");
        assertLine(check.get(2), "1", "Milk", "3000", "4000", "12000");
        Map<String, String> cash = check.get(3);
        assertEquals("10", cash.get("type"));
        assertEquals("13250", cash.get("sum"));
        assertEquals("1750", cash.get("changeSum"));
        assertEquals("33", check.get(4).get("type"));
        assertEquals("13250", check.get(4).get("sum"));
        // once the check is printed, the screen sets the next check's number (option 6)
        assertEquals("127", check.get(5).get("type"));
        assertEquals(6, check.size());
    }

    private static void assertLine(Map<String, String> line, String type, String name, String quantity, String price, String amount) {
        assertEquals(line.toString(), type, line.get("type"));
        assertEquals(line.toString(), name, line.get("item.name"));
        assertEquals(line.toString(), quantity, line.get("quantity"));
        assertEquals(line.toString(), price, line.get("price"));
        assertEquals(line.toString(), amount, line.get("amount"));
    }

    // ------------------------------------------------------------------ shared with the other Sale tests

    /**
     * A goods file as Basket.loadData reads it (header "MP" 1024 1, 24-byte entries, data, no
     * flags, the 36-byte code/label slots with the code as text, no links), in the goods data
     * folder, where the program's journal lives too.
     */
    static void writeGoods(int[] ids, String[] codes, String[] names, int[] prices) throws Exception {
        writeGoods(ids, codes, names, prices, null);
    }

    /** The same with a flags chunk (one byte a good; bit 2: a plug-in good, its description after a tab in the name). */
    static void writeGoods(int[] ids, String[] codes, String[] names, int[] prices, byte[] flags) throws Exception {
        int n = ids.length;
        int dataLength = 0;
        for (String name : names) {
            dataLength += name.length();
        }
        ByteBuffer b = ByteBuffer.allocate(20 + 24 * n + 4 + dataLength + 4 + (flags == null ? 0 : n) + 4 + 36 * n + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'M').put((byte) 'P').putShort((short) 1024).putShort((short) 1).putShort((short) 0);
        b.putLong(System.currentTimeMillis()).putInt(24 * n);
        for (int i = 0; i < n; i++) {
            b.putInt(ids[i]).putLong(Long.parseLong(codes[i])).putInt(prices[i]).putInt(100000);
            b.put((byte) 0).put((byte) names[i].length()).put((byte) 0).put((byte) 0);
        }
        b.putInt(dataLength);
        for (String name : names) {
            b.put(name.getBytes(StandardCharsets.US_ASCII));
        }
        b.putInt(flags == null ? 0 : n).put(flags == null ? new byte[0] : flags);
        b.putInt(36 * n);
        for (int i = 0; i < n; i++) {
            byte[] slot = new byte[36];
            byte[] code = codes[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(code, 0, slot, 0, code.length);
            b.put(slot);
        }
        b.putInt(0);
        // the goods data folder: the default exchange-server section's folder in the app files
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                RuntimeEnvironment.getApplication().getString(R.string.s_defaultsection));
        folder.mkdirs();
        Files.write(new File(folder, RuntimeEnvironment.getApplication().getString(R.string.sGoods)).toPath(), b.array());
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            AppContext.currentScreen.onChar(c);
        }
    }

    static List<Dialogs> dialogs(Application activity) {
        List<Dialogs> open = new ArrayList<Dialogs>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof Dialogs && f.getView() != null) {
                open.add((Dialogs) f);
            }
        }
        return open;
    }

    /** Presses the button on every open message box; returns how many there were. */
    static int pressOnDialogs(Application activity, int button) {
        List<Dialogs> open = dialogs(activity);
        for (Dialogs d : open) {
            d.getView().findViewById(button).performClick();
        }
        AppHost.settle();
        return open.size();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The check journal file as the program wrote it: one map of name=value per record. */
    static List<Map<String, String>> journal() throws Exception {
        List<String> lines = Files.readAllLines(CacheSyncer.currentFile().toPath(), StandardCharsets.UTF_8);
        assertEquals(CacheSyncer.SIGNATURE, lines.get(0));
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> record = new HashMap<String, String>();
            for (String pair : line.split("\t")) {
                int eq = pair.indexOf('=');
                record.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            records.add(record);
        }
        return records;
    }

    static int indexOf(List<Map<String, String>> journal, String type) {
        for (int i = journal.size() - 1; i >= 0; i--) {
            if (type.equals(journal.get(i).get("type"))) {
                return i;
            }
        }
        return -1;
    }
}
