package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: goods info. Where the cashier may not edit goods (restricted mode, not admin), a long
 * press on an item in the goods list opens its info pages (ItemActionDialog): name, local code,
 * barcode, price and quantity of that item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GoodsInfoTest {

    @Test
    public void showsTheInfoOfAnItemLongPressedInTheGoodsList() {
        Application activity = GoodsUi.startUnlimited();
        AppContext.restrictedMode = true;
        int id = GoodsUi.storeItem("Green tea", 4820000000017L, 1250);

        GoodsUi.key(R.id.key_goods);
        ListView rows = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppHost.settle();

        Application.Screen info = GoodsUi.top();
        assertTrue("goods info open: " + info, info instanceof ItemActionDialog);
        String shown = GoodsUi.texts(info.getScreenView());
        assertTrue(shown, shown.contains("Green tea\n"));
        assertTrue(shown, shown.contains(activity.getString(R.string.local_code) + "\n" + id + "\n"));
        assertTrue(shown, shown.contains(activity.getString(R.string.bar_code) + "\n4820000000017\n"));
        assertTrue(shown, shown.contains(activity.getString(R.string.price) + "\n12.50\n"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
