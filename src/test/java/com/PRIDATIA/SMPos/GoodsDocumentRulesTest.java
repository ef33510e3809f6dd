package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The document rules: the type chosen in DocParamsFragment goes into the header; answering "Yes"
 * to the document log question posts the document into the journal (header 64 with its type,
 * item definition 70, line 66, end 65); a name already in the document store is not overwritten
 * silently: "already exists" is asked, and "Yes" replaces the stored document. A new item typed
 * under an article of 16 characters or more that is not all digits is posted into the goods
 * store with the article's first 16 characters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsDocumentRulesTest {

    @Test
    public void postsTheDocumentToTheJournalAndAsksBeforeReplacingAName() throws Exception {
        Application activity = GoodsUi.startUnlimited();

        newDocument(activity, 2, "4820000000017", "Green tea");
        assertEquals(16, AppContext.printQueue.header.docType);
        saveAs(activity, "Stock");
        Dialogs log = GoodsUi.dialog(activity);
        GoodsUi.press(log, 2);
        assertTrue(AppContext.currentScreen instanceof CheckEntryScreen);
        String journal = new String(Files.readAllBytes(new File(AppContext.sessionManager.getDataDirectory(),
                AppContext.currentProtocolName).toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.matches("(?s).*\ntype=64\tkind=64\t[^\n]*docType=16[^\n]*"
                + "\ntype=70\tkind=70\t[^\n]*item.name=Green tea[^\n]*"
                + "\ntype=66\tkind=66\t[^\n]*quantity=1000[^\n]*"
                + "\ntype=65\tkind=65[^\n]*\n"));

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        ListView names = (ListView) GoodsUi.dialog(activity).getDialog().findViewById(R.id.setlist);
        names.performItemClick(null, 0, 0);
        AppHost.settle();
        newDocumentLine(activity, "4820000000031", "Coffee");
        saveAs(activity, "Stock");
        Dialogs exists = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.doc_exists), GoodsUi.message(exists));
        GoodsUi.press(exists, 1);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        assertTrue(AppContext.currentScreen instanceof CheckEntryScreen);

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        names = (ListView) GoodsUi.dialog(activity).getDialog().findViewById(R.id.setlist);
        assertEquals("one stored document", 2, names.getAdapter().getCount());
        names.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals(1, AppContext.printQueue.applied.size());
        assertEquals("Coffee", ((CacheSyncer.Barcode) AppContext.printQueue.applied.get(0)).item.name);
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());

        // a markup of 700 % on the coffee line does not fit the short it is kept in: refused
        GoodsUi.type("700");
        GoodsUi.key(R.id.key_perc);
        GoodsUi.key(R.id.key_plus);
        assertEquals("700 % refused: no markup line", 1, AppContext.printQueue.applied.size());
        assertEquals(500, AppContext.printQueue.balance);
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());

        // 3 of a new item under a 17-character article with letters: posted to the journal, the
        // item goes into the goods store with its article's first 16 characters (Esc twice first
        // leaves the percent entry)
        GoodsUi.key(R.id.key_esc);
        GoodsUi.key(R.id.key_esc);
        GoodsUi.type("3");
        GoodsUi.key(R.id.key_mul);
        GoodsUi.type("12345-ABCDE-67890");
        GoodsUi.key(R.id.key_enter);
        View editor = GoodsUi.top().getScreenView();
        assertEquals("12345-ABCDE-67890", ((EditText) editor.findViewById(R.id.di_barcodeex)).getText().toString());
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Tea bags");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("2.40");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        assertEquals(2, AppContext.printQueue.applied.size());
        saveAs(activity, "Stock");
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        GoodsUi.press(GoodsUi.dialog(activity), 2);
        assertTrue(AppContext.currentScreen instanceof CheckEntryScreen);

        GoodsUi.key(R.id.key_goods);
        ListView rows = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Tea bags".equals(((Basket.ItemRecord) rows.getAdapter().getItem(i)).name)) {
                rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
            }
        }
        AppHost.settle();
        editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        assertEquals("Tea bags", ((EditText) editor.findViewById(R.id.fr1text1)).getText().toString());
        assertEquals("stored article: its first 16 characters", "12345-ABCDE-6789",
                ((EditText) editor.findViewById(R.id.di_barcodeex)).getText().toString());
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }

    /** key_checks, key_doc, the type at that list position, then one new item line. */
    private static void newDocument(Application activity, int typePosition, String code, String name) {
        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        ListView types = (ListView) ((DocParamsFragment) GoodsUi.top()).getScreenView();
        types.performItemClick(null, typePosition, typePosition);
        AppHost.settle();
        newDocumentLine(activity, code, name);
    }

    private static void newDocumentLine(Application activity, String code, String name) {
        GoodsUi.type(code);
        GoodsUi.key(R.id.key_enter);
        View editor = GoodsUi.top().getScreenView();
        ((EditText) editor.findViewById(R.id.fr1text1)).setText(name);
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("5");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
    }

    /** key_back, "Yes" to saving, and the name. */
    private static void saveAs(Application activity, String name) {
        GoodsUi.key(R.id.key_back);
        GoodsUi.press(GoodsUi.dialog(activity), 2);
        Dialogs prompt = GoodsUi.dialog(activity);
        ((EditText) prompt.getDialog().findViewById(R.id.msgbox_input1)).setText(name);
        GoodsUi.press(prompt, 1);
    }
}
