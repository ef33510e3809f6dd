package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The goods list's rules: the top level lists every item; a group row opens the group in place
 * (only its items) and BACK goes up one level before it closes the list; a filter character that
 * matches nothing is taken out of the field again, leaving the list as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsListRulesTest {

    @Test
    public void opensGroupsInPlaceAndRefusesAFilterThatMatchesNothing() {
        Application activity = GoodsUi.start();
        Basket.ItemRecord group = new Basket.ItemRecord();
        group.id = 1000000;
        group.name = "Drinks";
        group.flags = 1;
        int drinks = AppContext.sessionManager.addRecord(group, false);
        Basket.ItemRecord tea = new Basket.ItemRecord();
        tea.id = 1000000;
        tea.name = "Green tea";
        tea.code = 4820000000017L;
        tea.stock = 1250;
        tea.linkId = drinks;
        AppContext.sessionManager.addRecord(tea, false);
        GoodsUi.storeItem("Bread", 4820000000048L, 2500);

        GoodsUi.key(R.id.key_goods);
        GoodsListFragment list = (GoodsListFragment) GoodsUi.top();
        ListView rows = (ListView) list.getScreenView().findViewById(R.id.list);
        assertEquals("Drinks,Green tea,Bread", names(rows));

        rows.performItemClick(null, 0, 0);
        AppHost.settle();
        assertEquals("Green tea", names(rows));
        GoodsUi.back(activity);
        assertTrue(GoodsUi.top() == list);
        assertEquals("Drinks,Green tea,Bread", names(rows));

        list.getScreenView().findViewById(R.id.button_name).performClick();
        EditText filter = (EditText) list.getScreenView().findViewById(R.id.filter_name);
        filter.append("B");
        AppHost.settle();
        assertEquals("Bread", names(rows));
        filter.append("x");
        AppHost.settle();
        assertEquals("B", filter.getText().toString());
        assertEquals("Bread", names(rows));

        GoodsUi.back(activity);
        assertTrue("list closed", GoodsUi.top() != list);
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }

    private static String names(ListView rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.append(i == 0 ? "" : ",").append(((Basket.ItemRecord) rows.getAdapter().getItem(i)).name);
        }
        return out.toString();
    }
}
