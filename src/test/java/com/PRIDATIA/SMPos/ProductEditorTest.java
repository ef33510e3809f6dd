package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Job: create a goods item in the product editor and edit it again. The editor is reached as the
 * program reaches it: key_goods on the main page opens the goods list, its menu "Add item" runs
 * ActionGate.addItem, and a long press on a row runs ActionGate.updateItem. BACK asks whether to
 * save; "Yes" writes the item into the goods store and the definition into
 * the journal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ProductEditorTest {

    @Test
    public void createsAnItemAndEditsItThroughTheGoodsList() throws Exception {
        Application activity = GoodsUi.start();
        GoodsUi.key(R.id.key_goods);
        GoodsListFragment list = (GoodsListFragment) GoodsUi.top();

        list.getScreenView().findViewById(R.id.header_logo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.button1));
        AppHost.settle();

        View editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        // each field beside its own label: fr1text5 is the price, fr1text4 the quantity
        assertEquals(activity.getString(R.string.price), label(editor, R.id.fr1text5));
        assertEquals(activity.getString(R.string.count), label(editor, R.id.fr1text4));
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Green tea");
        ((EditText) editor.findViewById(R.id.di_barcode)).setText("4820000000017");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        // the price table page: row 1's price column
        ViewGroup table = (ViewGroup) editor.findViewById(R.id.table111);
        ((EditText) table.getChildAt(0).findViewById(R.id.fragment_t3)).setText("1.15");
        GoodsUi.back(activity);
        Dialogs question = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.idq_savesettings), GoodsUi.message(question));
        GoodsUi.press(question, 1);

        assertTrue("back on the goods list", GoodsUi.top() == list);
        Basket.ItemRecord stored = AppContext.sessionManager.findByCode(4820000000017L);
        assertNotNull("item in the goods store", stored);
        assertEquals("Green tea", stored.name);
        assertEquals(1250L, stored.stock);
        assertEquals("table price 1.15 kept to the cent", 115, stored.prices[0]);
        ListView rows = (ListView) list.getScreenView().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        String journal = new String(Files.readAllBytes(new File(AppContext.sessionManager.getDataDirectory(),
                AppContext.currentProtocolName).toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.matches("(?s).*type=70\t[^\n]*item.code=4820000000017[^\n]*item.name=Green tea.*"));

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppHost.settle();
        editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        assertEquals("Green tea", ((EditText) editor.findViewById(R.id.fr1text1)).getText().toString());
        assertEquals("12.50", ((EditText) editor.findViewById(R.id.fr1text5)).getText().toString());
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("14");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);

        assertTrue("back on the goods list", GoodsUi.top() == list);
        Basket.ItemRecord edited = AppContext.sessionManager.findById(stored.id);
        assertEquals("Green tea", edited.name);
        assertEquals(1400L, edited.stock);
        assertEquals("still one item", 1, AppContext.sessionManager.size());
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }

    /** The text of the label that stands first in the field's row. */
    private static String label(View editor, int field) {
        ViewGroup row = (ViewGroup) editor.findViewById(field).getParent();
        return ((TextView) row.getChildAt(0)).getText().toString();
    }
}
