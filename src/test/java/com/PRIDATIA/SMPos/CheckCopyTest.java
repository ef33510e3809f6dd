package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The checks database and the report-copy print: the Z report comes in through the JSON LAN API
 * while printer 1 has a fiscal server's register, which answers with the report; the program
 * stores it in the checks database (CacheSyncer.storeCheck, on the server's thread) and closes the
 * shift. The user opens the sent protocols, picks the closed shift, and its info screen, having
 * found the report through the checks database, offers "print a report copy"; the copy reaches
 * receipt printer 1 (an ESC/POS network printer that the test plays on 127.0.0.1) with the
 * stored lines, without an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CheckCopyTest {

    private ServerSocket printer;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    @Test
    public void storedShiftReportIsFoundAndPrintedAsACopy() throws Exception {
        startPrinter();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.sSettings), 0);
        prefs.edit()
                .putInt("0_" + SettingsFragment.SettingKeys.printerSpinner.code, 5)
                .putInt("0_" + SettingsFragment.SettingKeys.portSpinner.code, 0)
                .putString("0_" + SettingsFragment.SettingKeys.printerSpacer.code, "Network")
                .putString("0_" + SettingsFragment.SettingKeys.prNetIp.code, "127.0.0.1")
                .putInt("0_" + SettingsFragment.SettingKeys.prNetPort.code, printer.getLocalPort())
                // no paper feed and cut after a document: the bytes of QrPrinter's finishing
                // command are blanked in the source, so sending it fails
                .putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000)
                .commit();
        int port = JsonTill.configure();
        Application activity = AppHost.start();
        List<Dialogs> before = FiscalKeys.dialogs(activity);
        RemotePrinter.Result report = new RemotePrinter.Result();
        report.fiscalNumber = "4000123456";
        report.checkData = "77\t" + System.currentTimeMillis() + "\t4000123456\t3000123\tA1B2";
        report.lines = new ArrayList();
        report.lines.add(new PrintLine("Z-REPORT 77"));
        report.lines.add(new PrintLine("TOTAL", "125.00"));
        ReceiptPrinter.getPrimary().remote = new TaxRegister(report);

        JSONObject answer = JsonTill.raw(port, new JSONObject().put("Psw", JsonTill.PASSWORD).put("Req", "ZREPORT").toString());
        JsonTill.stop();
        assertEquals(answer.toString(), "", answer.getString("Error"));
        AppHost.settle();

        activity.findViewById(R.id.sent_prot).performClick();
        AppHost.settle();
        ExpandableListView months = Application.Screen.find(ProtocolListFragment.class.getName()).getScreenView().findViewById(R.id.prot_explist);
        months.expandGroup(0);
        months.performItemClick(null, 1, 0);
        AppHost.settle();
        Application.Screen info = Application.Screen.find(ProtInfoFragment.class.getName());
        assertNotNull("protocol info screen", info);
        View logo = info.getScreenView().findViewById(R.id.header_logo);
        View.OnClickListener help = shadowOf(logo).getOnClickListener();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(logo).getOnClickListener() == help && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        logo.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("copy menu shown", menu);
        assertEquals(activity.getString(R.string.ids_printreportcopy), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        end = System.currentTimeMillis() + 10000;
        while (!printed().contains("125.00") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        AppHost.settle();
        String text = printed();
        assertTrue(text, text.contains(activity.getString(R.string.p_checkcopy)));
        assertTrue(text, text.contains("Z-REPORT 77"));
        List<Dialogs> shown = FiscalKeys.dialogs(activity);
        shown.removeAll(before);
        assertEquals("dialogs after the copy: " + (shown.isEmpty() ? "" : FiscalKeys.text(shown.get(0))), 0, shown.size());
    }

    /**
     * The fiscal server's software register for printer 1 (its client is not in the tree): it
     * answers the shift report with the report's lines, fiscal number and QR line.
     */
    private static final class TaxRegister extends RemotePrinter {
        private final Result report;

        TaxRegister(Result report) {
            this.report = report;
        }

        @Override
        Result printShiftReport(boolean zReport, int lineWidth, boolean dryRun) {
            return report;
        }

        @Override
        Result printReceipt(Object document, int lineWidth, boolean dryRun, boolean print) {
            throw new UnsupportedOperationException();
        }

        @Override
        Result printCashInOut(long sum, int lineWidth, boolean dryRun) {
            throw new UnsupportedOperationException();
        }

        @Override
        Result printPeriodReport(boolean shortForm, long from, long to, int lineWidth, boolean dryRun) {
            throw new UnsupportedOperationException();
        }

        @Override
        String errorText(int code) {
            throw new UnsupportedOperationException();
        }

        @Override
        JSONObject statusJson() {
            return null;
        }

        @Override
        boolean isDeleted() {
            return false;
        }
    }

    private String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Receipt printer 1: accepts connections on 127.0.0.1 and keeps every byte it is sent. */
    private void startPrinter() throws Exception {
        printer = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = printer.accept();
                    Thread reader = new Thread(() -> {
                        try (InputStream in = s.getInputStream()) {
                            byte[] buf = new byte[1024];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                synchronized (printed) {
                                    printed.write(buf, 0, n);
                                }
                            }
                        } catch (Exception closed) {
                            // the program closed the connection
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (Exception closed) {
                // the test closed the printer
            }
        });
        accept.setDaemon(true);
        accept.start();
    }
}
