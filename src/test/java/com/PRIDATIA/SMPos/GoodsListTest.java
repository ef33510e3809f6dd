package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the goods list (key_goods on the main page) lists the goods in the store, the name filter
 * narrows the list while typing, and a tap on an item closes the list and hands the item to the
 * current screen (onSelect); on the sale screen outside simple mode that opens the item in the
 * product editor (ActionGate.updateItem).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsListTest {

    @Test
    public void listsFiltersAndHandsThePickedItemToTheCurrentScreen() {
        Application activity = GoodsUi.start();
        GoodsUi.storeItem("Green tea", 4820000000017L, 1250);
        GoodsUi.storeItem("Black tea", 4820000000024L, 990);
        GoodsUi.storeItem("Coffee", 4820000000031L, 3000);

        GoodsUi.key(R.id.key_goods);
        GoodsListFragment list = (GoodsListFragment) GoodsUi.top();
        ListView rows = (ListView) list.getScreenView().findViewById(R.id.list);
        assertEquals(3, rows.getAdapter().getCount());

        list.getScreenView().findViewById(R.id.button_name).performClick();
        ((EditText) list.getScreenView().findViewById(R.id.filter_name)).setText("TEA");
        AppHost.settle();
        ListAdapter shown = rows.getAdapter();
        assertEquals(2, shown.getCount());
        String names = ((Basket.ItemRecord) shown.getItem(0)).name + "," + ((Basket.ItemRecord) shown.getItem(1)).name;
        assertTrue(names, names.contains("Green tea") && names.contains("Black tea"));

        int blackTea = -1;
        for (int i = 0; i < shown.getCount(); i++) {
            if ("Black tea".equals(((Basket.ItemRecord) shown.getItem(i)).name)) {
                blackTea = i;
            }
        }
        rows.performItemClick(null, blackTea, blackTea);
        AppHost.settle();

        ProductEditFragment editor = (ProductEditFragment) GoodsUi.top();
        assertEquals("Black tea",
                ((EditText) editor.getScreenView().findViewById(R.id.fr1text1)).getText().toString());
        assertEquals("9.90", ((EditText) editor.getScreenView().findViewById(R.id.fr1text5)).getText().toString());
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
