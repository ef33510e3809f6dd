package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShopServer;

/**
 * A web-shop code at the till (DefaultInputHandler, the plug-in ScreenLoader.init registers): a
 * good with flag bit 2 whose description names the shop ("server\tapiKey") asks for a code; the
 * shop stand-in answers that the code is a 10% discount, which the check takes; once the paid check
 * is printed the shop gets the check's totals (print_labels), redeems the code and gives the label
 * text the check's plug-in line keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class WebShopCodeTest {

    private ShopServer shop;

    @After
    public void stop() {
        if (shop != null) {
            shop.stop();
        }
    }

    @Test
    public void shopCodeGivesItsDiscountAndThePrintedCheckRedeemsIt() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        shop = new ShopServer(port, "k1");
        shop.codes.put("SALE10", new JSONObject("{\"result\":\"add-discount\",\"discount\":{\"description\":\"Spring sale\",\"customer_id\":7,\"percent\":10}}"));
        SaleAtTheTillTest.writeGoods(new int[] {1, 2}, new String[] {"101", "900"},
                new String[] {"Bread", "Shop code\thttp://shop.example:" + port + "\tk1"}, new int[] {1250, 0}, new byte[] {0, 2});
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);

        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("900");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        Dialogs prompt = GoodsUi.dialog(activity);
        AppHost.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText("SALE10");
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        AppHost.awaitRequests(shop.received, 1);
        assertEquals(1125, AppContext.checkSession.main.due);

        SaleAtTheTillTest.type("20");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        AppHost.awaitRequests(shop.received, 2);

        assertFalse("check closed", AppContext.checkSession.isOpen);
        assertTrue(shop.received.get(0), shop.received.get(0).contains("route=api/smpos/check, code=SALE10} key=k1"));
        assertTrue(shop.received.get(1), shop.received.get(1).contains("route=api/smpos/print_labels, type=1, total=12, discount=1, code=SALE10}"));
        assertTrue(shop.redeemed.contains("SALE10"));
        List<Map<String, String>> journal = SaleAtTheTillTest.journal();
        assertEquals("1000", journal.get(SaleAtTheTillTest.indexOf(journal, "3")).get("percent"));
    }
}
