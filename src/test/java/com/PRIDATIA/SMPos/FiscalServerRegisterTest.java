package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The software register on the tax server (fiscal-server type 1): a key installed on the
 * settings' fiscal-server page, type 1 and the register's fiscal number chosen there and saved;
 * the documents come in through the JSON LAN API and go, signed and time-stamped, to the tax
 * server and time-stamp stand-ins on 127.0.0.1; receipt printer 1 is a network printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerRegisterTest {

    private static final String FN = "4000123456";

    private TaxServer tax;
    private TimeStampServer tsp;
    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        tax = TaxServer.start();
        tsp = TimeStampServer.start();
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
        Application activity = AppHost.start();
        // stored again after the first start, which writes the default settings
        printer.configure(5, printer.port());
        // no paper feed and cut after a document, as CheckCopyTest: QrPrinter's finishing command is blanked
        AppContext.profilePrefs.edit().putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000).commit();
        activity.findViewById(R.id.settingsbut).performClick();
        AppHost.settle();
        ((ListView) activity.findViewById(R.id.setlist)).performItemClick(null, 2, 2);
        AppHost.settle();
        FiscalKeys.install(activity, new FiscalKeys("Cashier-1"), "Cashier-1");
        SettingsDriver.pressBack(activity);
        ((Spinner) activity.findViewById(R.id.fserver_type)).setSelection(1);
        ((EditText) activity.findViewById(R.id.fserver_FiscalNumber)).setText(FN);
        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
        assertTrue("register of printer 1", ReceiptPrinter.getStatus(true) instanceof FiscalServerClient);
    }

    @After
    public void tearDown() throws Exception {
        tax.stop();
        tsp.stop();
        printer.close();
    }

    private JSONObject sale(String name, long price) throws Exception {
        JSONObject answer = printer.request(new JSONObject().put("Req", "SALE").put("DoPrint", true).put("RetTxt", true)
                .put("Receipt", new JSONArray()
                        .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", name).put("Price", price).put("Qnty", 1000))
                        .put(new JSONObject().put("Type", "PAYMENT").put("Sum", price).put("PaymentType", 0))));
        assertEquals(answer.toString(), "", answer.getString("Error"));
        return answer;
    }

    @Test
    public void saleGetsAFiscalNumberPrintsItsQrLineAndIsStoredForItsCopy() throws Exception {
        JSONObject answer = sale("Green tea", 2500);

        assertEquals(answer.toString(), "2", answer.getString("RcptFN"));
        assertFalse(answer.getBoolean("Offline"));
        assertEquals(Arrays.asList("OPEN 1 -> 1", "CHECK 2 -> 2"), tax.received);
        assertEquals("time-stamped", 2, tsp.received.size());
        assertTrue(answer.getString("RcptRef"), answer.getString("RcptRef").contains("id=2&") && answer.getString("RcptRef").contains("&fn=" + FN));
        assertTrue(answer.toString(), answer.getJSONArray("RcptTxt").toString().contains("\"QR\":true"));
        long end = System.currentTimeMillis() + 10000;
        while (!printer.received().contains("Green tea") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(printer.received(), printer.received().contains("25.00"));
        FutureTask<Object> stored = new FutureTask<>(() -> AppContext.checkDatabase.getCheckDao().findById("2"));
        new Thread(stored).start();
        assertNotNull("stored for its copy", stored.get(10, TimeUnit.SECONDS));
        CacheSyncer.Barcode qr = null;
        for (CacheSyncer.Barcode b : AppContext.checkSession.records) {
            if (b.type == 37 && b.subtype == 5) {
                qr = b;
            }
        }
        assertNotNull("QR line journalled", qr);
        assertTrue(qr.text, qr.text.startsWith("2\t"));
    }
}
