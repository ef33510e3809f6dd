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
 * shop stand-in answers that the code is a 15% discount, which the check takes on its subtotal (both
 * goods) and the main page shows at once; once the paid check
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
        shop.codes.put("SALE15", new JSONObject("{\"result\":\"add-discount\",\"discount\":{\"description\":\"Spring sale\",\"customer_id\":7,\"percent\":15}}"));
        shop.codes.put("SPRING&15", shop.codes.get("SALE15"));
        SaleAtTheTillTest.writeGoods(new int[] {1, 2, 3}, new String[] {"101", "102", "900"},
                new String[] {"Jam", "Bagel", "Shop code\thttp://shop.example:" + port + "\tk1"}, new int[] {6490, 1840, 0}, new byte[] {0, 0, 2});
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);

        sellWithShopCode(activity, "SALE15");
        AppHost.awaitRequests(shop.received, 1);
        // 15% of 148.20 is 22.23
        assertEquals(12597, AppContext.checkSession.main.due);
        List<String> shown = SaleAtTheTillTest.texts(activity.findViewById(1));
        assertTrue(shown.toString(), shown.contains("22.23") && shown.contains("125.97"));

        payCash130(activity);
        AppHost.awaitRequests(shop.received, 2);

        assertFalse("check closed", AppContext.checkSession.isOpen);
        assertTrue(shop.received.get(0), shop.received.get(0).contains("route=api/smpos/check, code=SALE15} key=k1"));
        assertTrue(shop.received.get(1), shop.received.get(1).contains("route=api/smpos/print_labels, type=1, total=148, discount=22, code=SALE15}"));
        assertTrue(shop.redeemed.contains("SALE15"));
        List<Map<String, String>> journal = SaleAtTheTillTest.journal();
        assertEquals("1500", journal.get(SaleAtTheTillTest.indexOf(journal, "3")).get("percent"));

        // the next check: a code with '&' in it, as the shop hands them out, reaches the shop whole
        sellWithShopCode(activity, "SPRING&15");
        AppHost.awaitRequests(shop.received, 3);
        assertEquals(12597, AppContext.checkSession.main.due);
        payCash130(activity);
        AppHost.awaitRequests(shop.received, 4);
        assertTrue(shop.received.get(2), shop.received.get(2).contains("route=api/smpos/check, code=SPRING&15} key=k1"));
        assertTrue(shop.received.get(3), shop.received.get(3).contains("route=api/smpos/print_labels, type=1, total=148, discount=22, code=SPRING&15}"));
        assertTrue(shop.redeemed.contains("SPRING&15"));
    }

    /** 2 x Jam, a Bagel and the shop-code good, whose prompt gets the code. */
    private static void sellWithShopCode(Application activity, String code) throws Exception {
        SaleAtTheTillTest.type("2");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("102");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("900");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        Dialogs prompt = GoodsUi.dialog(activity);
        AppHost.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText(code);
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
    }

    private static void payCash130(Application activity) throws Exception {
        SaleAtTheTillTest.type("130");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
    }
}
