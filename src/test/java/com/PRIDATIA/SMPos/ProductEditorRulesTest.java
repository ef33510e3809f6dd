/*
 * Stores two items and opens the goods list with key_goods, then reaches the product editor both
 * by a long press on a row and through the header's popup menu. BACK on a changed editor asks
 * whether to save. saveAndReadError answers "Yes" and returns the error text, while answering "No"
 * returns to the list. The checks on AppContext.sessionManager.size() and on Coffee's barcode show
 * that a refusal or a discard left the store as it was.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The product editor's rules: leaving without a change asks nothing; an empty name and a negative
 * price are refused with an error naming the field and the editor stays open (nothing stored);
 * giving a stored item a barcode another item already has is warned about before saving; "No"
 * (discard) leaves the store as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ProductEditorRulesTest {

    @Test
    public void refusesBadFieldsAndWarnsOfADuplicateBarcode() {
        Application activity = GoodsUi.start();
        GoodsUi.storeItem("Green tea", 4820000000017L, 1250);
        // storeItem returns the stored item's id, which is used at the end to find Coffee by id
        // rather than by the barcode the test changes.
        int coffee = GoodsUi.storeItem("Coffee", 4820000000031L, 3000);
        GoodsUi.key(R.id.key_goods);
        GoodsListFragment list = (GoodsListFragment) GoodsUi.top();
        ListView rows = (ListView) list.getScreenView().findViewById(R.id.list);

        // A long press on row 0 with a null view opens the editor for that row's item, and settle
        // lets the screen change finish before top() is read.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppHost.settle();
        assertTrue(GoodsUi.top() instanceof ProductEditFragment);
        GoodsUi.back(activity);
        assertTrue("unchanged editor closes without a question", GoodsUi.top() == list);
        assertTrue(GoodsUi.dialogs(activity).isEmpty());

        list.getScreenView().findViewById(R.id.header_logo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item button1 opens the editor for a new item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.button1));
        AppHost.settle();
        ProductEditFragment editor = (ProductEditFragment) GoodsUi.top();
        View page = editor.getScreenView();

        ((EditText) page.findViewById(R.id.fr1text1)).setText("");
        String error = saveAndReadError(activity);
        assertTrue(error, error.contains(activity.getString(R.string.doc_nameNotNull)));
        assertTrue("editor stays open", GoodsUi.top() == editor);

        ((EditText) page.findViewById(R.id.fr1text1)).setText("Black tea");
        ((EditText) page.findViewById(R.id.fr1text5)).setText("-1");
        // A price of -1 is refused with the doc_priceNotNull text, and a size still at 2 shows
        // that neither refused save stored anything.
        error = saveAndReadError(activity);
        assertTrue(error, error.contains(activity.getString(R.string.doc_priceNotNull)));
        assertTrue("editor stays open", GoodsUi.top() == editor);
        assertEquals(2, AppContext.sessionManager.size());

        ((EditText) page.findViewById(R.id.fr1text5)).setText("9.90");
        GoodsUi.back(activity);
        // Button 0 is "No", so the changed new item is dropped.
        GoodsUi.press(GoodsUi.dialog(activity), 0);
        assertTrue("discarded: back on the list", GoodsUi.top() == list);
        assertEquals(2, AppContext.sessionManager.size());

        // Rows are searched by name, so the test does not depend on the list's order, and the long
        // press goes to Coffee's row.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Coffee".equals(((Basket.ItemRecord) rows.getAdapter().getItem(i)).name)) {
                rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
            }
        }
        AppHost.settle();
        page = GoodsUi.top().getScreenView();
        ((EditText) page.findViewById(R.id.di_barcode)).setText("4820000000017");
        // The barcode typed is Green tea's, so the question begins with the idq_savesettings3 line
        // followed by a line break.
        GoodsUi.back(activity);
        Dialogs question = GoodsUi.dialog(activity);
        assertTrue(GoodsUi.message(question),
                GoodsUi.message(question).startsWith(activity.getString(R.string.idq_savesettings3) + "\n"));
        GoodsUi.press(question, 0);

        assertTrue("discarded: back on the list", GoodsUi.top() == list);
        // Coffee keeps its first barcode, so answering "No" kept the duplicate out of the store.
        assertEquals(4820000000031L, AppContext.sessionManager.findById(coffee).code);
    }

    /** BACK, answer "Yes" (save), and return the error text shown, closing its box. */
    private static String saveAndReadError(Application activity) {
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        Dialogs error = GoodsUi.dialog(activity);
        String text = GoodsUi.message(error);
        GoodsUi.press(error, 0);
        // The error box must be the last dialog, so each call hands the editor back with no dialog
        // open.
        assertTrue(GoodsUi.dialogs(activity).isEmpty());
        return text;
    }
}
