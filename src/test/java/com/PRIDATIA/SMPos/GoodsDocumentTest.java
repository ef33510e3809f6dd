package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: a goods document. Main page key_checks opens the checks screen, key_doc a new document,
 * which first asks its type (DocParamsFragment). "2 * code Enter" with a code the store does not
 * know opens the product editor for a new item, and saving it adds the line; key_back
 * asks to save, the name is asked, the document is written to the document store and the screen
 * returns to the sale entry. key_checks, key_doc then offer the saved document, and picking it
 * opens it again with its type and its line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsDocumentTest {

    @Test
    public void buildsSavesAndReopensADocument() {
        Application activity = GoodsUi.startUnlimited();

        GoodsUi.key(R.id.key_checks);
        assertTrue(AppContext.currentScreen instanceof ChecksScreen);
        GoodsUi.key(R.id.key_doc);
        assertTrue(AppContext.currentScreen instanceof DocumentInputScreen);
        ListView types = (ListView) ((DocParamsFragment) GoodsUi.top()).getScreenView();
        types.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals(9, AppContext.printQueue.header.docType);

        GoodsUi.type("2");
        GoodsUi.key(R.id.key_mul);
        GoodsUi.type("4820000000017");
        GoodsUi.key(R.id.key_enter);
        View editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        assertEquals(activity.getString(R.string.empty_gl_new_name) + " 4820000000017",
                ((EditText) editor.findViewById(R.id.fr1text1)).getText().toString());
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Green tea");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        assertEquals(1, AppContext.printQueue.applied.size());

        GoodsUi.key(R.id.key_back);
        Dialogs save = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.doc_save), GoodsUi.message(save));
        GoodsUi.press(save, 2);
        Dialogs name = GoodsUi.dialog(activity);
        ((EditText) name.getDialog().findViewById(R.id.msgbox_input1)).setText("Receipt 1");
        GoodsUi.press(name, 1);
        Dialogs log = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.doc_prot), GoodsUi.message(log));
        GoodsUi.press(log, 1);
        assertTrue("back on the sale entry", AppContext.currentScreen instanceof CheckEntryScreen);

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        Dialogs picker = GoodsUi.dialog(activity);
        ListView names = (ListView) picker.getDialog().findViewById(R.id.setlist);
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Receipt 1", names.getAdapter().getItem(1));
        names.performItemClick(null, 1, 1);
        AppHost.settle();

        assertTrue(AppContext.currentScreen instanceof DocumentInputScreen);
        assertEquals("Receipt 1", AppContext.printQueue.docName);
        assertEquals(9, AppContext.printQueue.header.docType);
        assertEquals(1, AppContext.printQueue.applied.size());
        CacheSyncer.Barcode line = (CacheSyncer.Barcode) AppContext.printQueue.applied.get(0);
        assertEquals("Green tea", line.item.name);
        assertEquals(4820000000017L, line.item.code);
        assertEquals(2000L, line.quantity);
        assertEquals(2500L, AppContext.printQueue.balance);
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
