package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each fiscal printer type that the settings offer on the network, played on 127.0.0.1 by
 * FiscalDevices: a cash sale from the JSON LAN API (SALE) is registered on it as a check, and
 * function code 1 (1 then %) on the main page prints its X report. Datecs and Partner are not
 * here: their drivers open no network address (serial and USB only).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalPrinterTypesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> types() {
        return Arrays.asList(new Object[][] {
                // open check (48), article (107 P), total (58), cash (53, tab, P), close (56); report 69 X
                {"Exellio", 11, FiscalDevices.EXELLIO, "(?s).*0.*kP.*Bread.*:.*5.P25\\.00.*8.*", "(?s).*E0000,2.*"},
                // open check (20280 O8), item (13104) Bread, sale 2 x 12.50 (20273 O1), cash 25.00 (20274 O2); report 20291 (OC) kind 0
                {"Mini", 7, FiscalDevices.MINI, "(?s).*O8\\x00.*Bread.*O1\\x04\\xd0\\x07.*O2\\x00\\xc4\\x09.*", "(?s).*OC\\x00.*"},
                // item (20: 2.000 x 12.50, Bread), cash 25.00 (18, 3); report 9 (X) for cashier 0 (its
                // sequence byte doubled when it is DLE, 16)
                {"ICS", 2, FiscalDevices.ICS, "(?s).*\\x14\\xd0\\x07\\x00.\\xe2\\x04\\x00\\x00..Bread.*\\x12\\x03\\xc4\\x09\\x00\\x00.*",
                        "(?s).*\\x10\\x02(\\x10\\x10|.)\\x09\\x00\\x00.*"},
                // fiscal line (FICD: Bread, total 25.00, price 12.50, quantity 2.000), total and cash (comp 25.00); report ZREP (X)
                {"Mariya", 6, FiscalDevices.MARIYA, "(?s).*FICDBread {19}000002500000001250002000.*comp0000002500.*", "(?s).*\\xfdZREP.*"},
                {"Help", 13, null, "(?s).*POST /cgi/chk .*\"Bread\".*", "(?s).*GET /cgi/proc/printreport\\?10 .*"},
        });
    }

    private final String name;
    private final int type;
    private final String saleSent;
    private final String reportSent;
    private final NetworkPrinter printer;

    public FiscalPrinterTypesTest(String name, int type, NetworkPrinter.Device device, String saleSent, String reportSent)
            throws Exception {
        this.name = name;
        this.type = type;
        this.saleSent = saleSent;
        this.reportSent = reportSent;
        printer = device != null ? new NetworkPrinter(device) : new NetworkPrinter(true);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void saleAndXReportReachThePrinter() throws Exception {
        printer.configure(0, 0);
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        // with limited mode off (as the LAN API needs) the goods data folder is the external one
        Context app = RuntimeEnvironment.getApplication();
        File external = new File(app.getExternalFilesDir(null), app.getString(R.string.s_defaultsection));
        external.mkdirs();
        Files.copy(new File(new File(app.getFilesDir(), app.getString(R.string.s_defaultsection)), app.getString(R.string.sGoods)).toPath(),
                new File(external, app.getString(R.string.sGoods)).toPath());
        Application activity = AppHost.start();
        SettingsDriver.setUpPrinter(activity, name, "Network", printer.port());
        SaleAtTheTillTest.type("2");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        long end = System.currentTimeMillis() + 20000;
        while (AppContext.checkSession.isOpen && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        String sale = printer.received();
        assertTrue(sale, sale.matches(saleSent));
        assertFalse("check closed", AppContext.checkSession.isOpen);

        CheckEntryScreen screen = (CheckEntryScreen) AppContext.currentScreen;
        screen.onChar('1');
        screen.onKey(R.id.key_perc);
        end = System.currentTimeMillis() + 20000;
        while (!printer.received().substring(sale.length()).matches(reportSent) && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        String report = printer.received().substring(sale.length());
        assertTrue(report, report.matches(reportSent));
    }
}
