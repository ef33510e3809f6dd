package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the goods list (key_goods on the main page) lists the goods in the store, the name filter
 * narrows the list while typing, and a tap on an item closes the list and hands the item to the
 * current screen (onMenu) as a typed code: on the sale screen the good goes into the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsListTest {

    @Test
    public void listsFiltersAndPutsThePickedGoodIntoTheCheck() throws Exception {
        // each good's code is its id, as the till finds a typed code
        SaleAtTheTillTest.writeGoods(new int[] {101, 102, 103}, new String[] {"101", "102", "103"},
                new String[] {"Green tea", "Black tea", "Coffee"}, new int[] {1250, 990, 3000});
        Application activity = GoodsUi.start();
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

        assertTrue("back on the sale screen", AppContext.currentScreen instanceof CheckEntryScreen);
        assertTrue("check opened", AppContext.checkSession.isOpen);
        assertEquals(990, AppContext.checkSession.main.due);
        Map<String, String> line = SaleAtTheTillTest.journal().get(SaleAtTheTillTest.indexOf(SaleAtTheTillTest.journal(), "1"));
        assertEquals("Black tea", line.get("item.name"));
        assertEquals("1000", line.get("quantity"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
