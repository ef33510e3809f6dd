package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Job: the protocol-log screens show the current session. A goods item is made in the product
 * editor (goods list, "Add item"), sold for cash through the LAN JSON API (SALE), and cash is put
 * in on the main page. The service menu's cur_prot then shows the totals per payment type, and
 * from there the log records, the checks (a check's page offers its refund) and the sales of the
 * session. When the back office then empties the goods list (SETGL) and sells one more good by
 * name and price, the sales show both goods as "not in the list".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ProtocolScreensTest {

    @Test
    public void currentSessionShowsItsTotalsRecordsChecksAndSales() throws Exception {
        int port = JsonTill.configure();
        Application activity = ReportsUi.start();
        GoodsUi.key(R.id.key_goods);
        GoodsListFragment goods = (GoodsListFragment) GoodsUi.top();
        goods.getScreenView().findViewById(R.id.header_logo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.button1));
        AppHost.settle();
        View editor = GoodsUi.top().getScreenView();
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Green tea");
        ((EditText) editor.findViewById(R.id.di_barcode)).setText("4820000000017");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        GoodsUi.back(activity);
        int id = AppContext.sessionManager.findByCode(4820000000017L).id;
        JSONObject reply = JsonTill.raw(port, "{\"Psw\":\"pw\",\"Req\":\"SALE\",\"Receipt\":[{\"Type\":\"ART\",\"Code\":" + id
                + ",\"Name\":\"Green tea\",\"Price\":1250,\"Qnty\":2000},{\"Type\":\"PAYMENT\",\"Sum\":2500}]}");
        assertEquals(reply.toString(), "", reply.getString("Error"));
        reply = JsonTill.raw(port, "{\"Psw\":\"pw\",\"Req\":\"SALE\",\"Receipt\":[{\"Type\":\"ART\",\"Code\":" + id
                + ",\"Name\":\"Green tea\",\"Price\":1250,\"Qnty\":1000},{\"Type\":\"PAYMENT\",\"Sum\":1250,\"PaymentType\":3}]}");
        assertEquals(reply.toString(), "", reply.getString("Error"));
        GoodsUi.type("100");
        GoodsUi.key(R.id.key_plus);
        GoodsUi.key(R.id.key_enter);
        ReportsUi.awaitJournal("(?s).*\ntype=35\t.*");

        GoodsUi.key(R.id.cur_prot);
        Application.Screen info = GoodsUi.top();
        String totals = ReportsUi.screenTexts();
        // per payment type; only cash goes into the safe
        assertTrue(totals, totals.contains(activity.getString(R.string.saled_checks) + "\n2\n"));
        assertTrue(totals, totals.contains(activity.getString(R.string.pd_cash) + "\n25.00\n"));
        assertTrue(totals, totals.contains(activity.getString(R.string.pd_credit) + "\n12.50\n"));
        assertTrue(totals, totals.contains(activity.getString(R.string.safe_money) + "\n125.00\n"));

        info.getScreenView().findViewById(R.id.prot_openprot).performClick();
        AppHost.settle();
        String records = ReportsUi.screenTexts();
        assertTrue(records, records.contains(activity.getString(R.string.i_paycash) + "\n25.00\n"));
        assertTrue(records, records.contains("[" + id + "]\"Green tea\" 2 x 12.50"));
        assertTrue(records, records.contains("\n100.00 "));
        // the new item's document lines each keep their own record type
        assertTrue(records, records.contains(activity.getString(R.string.i_editart) + "\n"));
        assertTrue(records, records.contains(activity.getString(R.string.i_artmove) + "\n[" + id + "]\"Green tea\" 1 x 12.50\n"));
        GoodsUi.back(activity);

        info.getScreenView().findViewById(R.id.prot_checks).performClick();
        AppHost.settle();
        String checks = ReportsUi.screenTexts();
        long opened = 0;
        for (int i = 0; i < AppContext.checkSession.recordCount && opened == 0; i++) {
            if (AppContext.checkSession.getRecord(i).type == 32) {
                opened = AppContext.checkSession.getRecord(i).time;
            }
        }
        // each check with its sum and the time it was opened
        assertTrue(checks, checks.contains("\n25.00\n" + activity.getString(R.string.check_opened) + "\n"
                + StringUtils.formatTime(opened) + "\n"));
        assertTrue(checks, checks.contains("\n12.50\n"));
        // a check's page offers its refund, and no document print
        ListView list = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.protlist);
        list.performItemClick(null, 0, 0);
        AppHost.settle();
        View check = GoodsUi.top().getScreenView();
        assertEquals(View.VISIBLE, check.findViewById(R.id.prot_dorefund).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.prot_printcheck).getVisibility());
        GoodsUi.back(activity);
        GoodsUi.back(activity);

        info.getScreenView().findViewById(R.id.prot_sales).performClick();
        AppHost.settle();
        String sales = ReportsUi.screenTexts();
        // sum of the sales, then goods in, goods out, net movement
        assertTrue(sales, sales.contains("4820000000017\nGreen tea\n" + id + "\n37.50\n0\n3\n-3\n"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());

        GoodsUi.back(activity);
        GoodsUi.back(activity);
        // the back office empties the goods list, then sells a good by its name and price
        reply = JsonTill.raw(port, "{\"Psw\":\"pw\",\"Req\":\"SETGL\",\"GoodsList\":[]}");
        assertEquals(reply.toString(), "", reply.getString("Error"));
        reply = JsonTill.raw(port, "{\"Psw\":\"pw\",\"Req\":\"SALE\",\"Receipt\":[{\"Type\":\"ART\",\"Code\":501"
                + ",\"Name\":\"Black tea\",\"Price\":900,\"Qnty\":2000},{\"Type\":\"PAYMENT\",\"Sum\":1800}]}");
        assertEquals(reply.toString(), "", reply.getString("Error"));
        GoodsUi.key(R.id.cur_prot);
        GoodsUi.top().getScreenView().findViewById(R.id.prot_sales).performClick();
        AppHost.settle();
        sales = ReportsUi.screenTexts();
        String notInList = activity.getString(R.string.s_artnotinlist);
        assertTrue(sales, sales.contains(notInList + "\n" + id + "\n37.50\n0\n3\n-3\n"));
        assertTrue(sales, sales.contains(notInList + "\n501\n18.00\n0\n2\n-2\n"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
        JsonTill.stop();
    }
}
