package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job: goods info. Where the cashier may not edit goods (restricted mode, not admin), a long
 * press on an item in the goods list opens its info pages (ItemActionDialog): name, local code,
 * barcode, price and quantity of that item. Its price table page shows in green the price levels
 * whose time discount (the back office's time discounts file, store code 2217-) is active now.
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

    @Test
    public void thePriceTableShowsOnlyTheTimeDiscountsValidToday() throws Exception {
        // the back office's time discounts in the till's data folder, all day long: level 2 ended a
        // month ago (only an end date), level 3 has no dates
        File data = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                RuntimeEnvironment.getApplication().getString(R.string.s_defaultsection));
        data.mkdirs();
        Files.write(new File(data, RuntimeEnvironment.getApplication().getString(R.string.sTimeDiscounts)).toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Body><DiscountType>onAdd</DiscountType>"
                        + "<Discount startTime=\"0:00\" endTime=\"23:59:59\" discountGroup=\"2\" validTo=\"" + LocalDate.now().minusMonths(1) + "\"/>"
                        + "<Discount startTime=\"0:00\" endTime=\"23:59:59\" discountGroup=\"3\"/>"
                        + "</Body></Envelope>").getBytes(StandardCharsets.UTF_8));
        Application activity = GoodsUi.startUnlimited();
        // the store code on the parameters page; saving it also tries it as an activation code
        SettingsFragment settings = SettingsDriver.openSettings(activity);
        ((EditText) SettingsDriver.openPage(settings, 9).findViewById(R.id.sadditionalFunctionalityMask)).setText("2217-123.4567");
        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
        SettingsDriver.answerStartMessages(activity);
        AppContext.restrictedMode = true;
        GoodsUi.storeItem("Green tea", 4820000000017L, 1250);

        GoodsUi.key(R.id.key_goods);
        ListView rows = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppHost.settle();
        ViewGroup pages = (ViewGroup) GoodsUi.top().getScreenView();
        pages.getChildAt(0).findViewById(R.id.header_btn_go).performClick();
        AppHost.settle();

        TableLayout levels = (TableLayout) pages.getChildAt(1).findViewById(R.id.table111);
        assertEquals("price level 2: its discount ended", 0xFF000000, priceOf(levels, 2).getCurrentTextColor());
        assertEquals("price level 3: its discount applies", 0xFF00FF00, priceOf(levels, 3).getCurrentTextColor());
        assertEquals(0xFF000000, priceOf(levels, 1).getCurrentTextColor());
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }

    private static TextView priceOf(TableLayout levels, int level) {
        return (TextView) levels.getChildAt(level - 1).findViewById(R.id.fragment_t3);
    }
}
