package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.SelfSignedTls;

/**
 * The setup the tax-server register tests share: the tax server and time-stamp server stand-ins
 * on 127.0.0.1, receipt printer 1 a network printer (NetworkPrinter) with the JSON LAN API, and,
 * as a user does it on the settings' fiscal-server page, a key installed (FiscalKeys), fiscal-server
 * type 1 and the register's fiscal number chosen and the settings saved.
 */
final class TaxServerTill implements AutoCloseable {

    static final String FN = "4000123456";

    final TaxServer tax;
    final TimeStampServer tsp;
    final NetworkPrinter printer;
    final Application activity;

    TaxServerTill() throws Exception {
        tax = TaxServer.start();
        SelfSignedTls.trust(TaxServer.TRUST_STORE);
        tsp = TimeStampServer.start();
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
        activity = AppHost.start();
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

    /** A JSON request of that type with its lines asked back; it must not fail. */
    JSONObject request(String type, JSONObject request) throws Exception {
        JSONObject answer = printer.request(request.put("Req", type).put("RetTxt", true));
        assertEquals(answer.toString(), "", answer.getString("Error"));
        return answer;
    }

    /** A printed sale of one item paid in cash. */
    JSONObject sale(String name, long price) throws Exception {
        return request("SALE", new JSONObject().put("DoPrint", true).put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", name).put("Price", price).put("Qnty", 1000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", price).put("PaymentType", 0))));
    }

    @Override
    public void close() throws Exception {
        tax.stop();
        tsp.stop();
        printer.close();
    }
}
