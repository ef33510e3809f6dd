package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the social card. Cashless terminal 1 is an Ingenico BPOS1 (driver IngenicoBpos1Terminal,
 * device type 4) on the network, played on 127.0.0.1: it answers the card-read scenario
 * (GetSocialCard) with the card's hash and discount. The cashier sells an item (and a second
 * unit, taken off again), puts it in department 12 (index 11, the card's department) in the
 * product editor and sells it again, presses minus twice and answers yes; the card's discount percent and hash are kept with the
 * check, written to its journal and shown on the screen, and the rebuilt check takes the card's
 * percent off the department-11 line alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SocialCardDiscountTest {

    private static final String CARD_HASH = "5F3A9C01";

    @Test
    public void minusTwiceReadsTheSocialCardAndKeepsItsDiscountWithTheCheck() throws Exception {
        try (ServerSocket terminal = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Thread served = new Thread(() -> serve(terminal));
            served.setDaemon(true);
            served.start();
            Application activity = CardTerminal.startWithTerminal(4, terminal.getLocalPort());
            CardTerminal.sellTea();
            // a second tea, taken off again: * opens the last line's count, 1 and minus remove one
            CardTerminal.sellTea();
            AppContext.currentScreen.onKey(R.id.key_mul);
            SaleAtTheTillTest.type("1");
            AppContext.currentScreen.onKey(R.id.key_minus);
            AppHost.settle();
            assertEquals(CardTerminal.TEA_PRICE, AppContext.checkSession.main.toPay);
            // the cashier moves the tea to department 12 (index 11) in the product editor (goods
            // list, long press) and sells it again: one line without, one with the card's department
            GoodsUi.key(R.id.key_goods);
            ListView rows = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.list);
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
            AppHost.settle();
            View editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
            ((Spinner) editor.findViewById(R.id.di_department)).setSelection(11);
            GoodsUi.back(activity);
            GoodsUi.press(GoodsUi.dialog(activity), 1);
            GoodsUi.back(activity);
            CardTerminal.sellTea();
            assertEquals(2 * CardTerminal.TEA_PRICE, AppContext.checkSession.main.toPay);

            AppContext.currentScreen.onKey(R.id.key_minus);
            AppContext.currentScreen.onKey(R.id.key_minus);
            AppHost.settle();
            GoodsUi.press(GoodsUi.dialog(activity), 1);
            CardTerminal.awaitTerminal(activity);

            assertTrue("no error shown: " + SettingsDriver.messages(activity), CardTerminal.dialogs(activity).isEmpty());
            assertEquals(Integer.valueOf(1250), AppContext.checkSession.main.cardPercent);
            assertEquals("1250\t" + CARD_HASH, AppContext.checkSession.main.loyaltyCard);
            String journal = CardTerminal.journal();
            assertTrue(journal, journal.matches("(?s).*\ntype=37\t[^\n]*subtype=36\t[^\n]*text=1250\\\\t" + CARD_HASH + "\t.*"));
            // the tea taken off stays off; 12.50% off the second line alone: 1250 * 1250 / 10000 = 156
            assertEquals(2 * CardTerminal.TEA_PRICE - 156, AppContext.checkSession.main.toPay);
            assertTrue(journal, journal.matches("(?s).*\ntype=1\t[^\n]*item.department=11\\b[^\n]*\ntype=3\t[^\n]*percent=1250\t.*"));
            String screen = ReportsUi.screenTexts();
            assertTrue(screen, screen.contains(activity.getString(R.string.i_kyivCardDiscount) + " 12.5"));
        }
    }

    /**
     * The terminal's side: a request frame (STX, 2-byte length, TLV body with big-endian numbers,
     * XOR of the body) is ACKed; the card-read scenario (message type 3, report option 12, XML in
     * tag 68) is answered with a summary-report frame (message type 4, error 0, XML in tag 76) whose
     * numbers are little-endian, as the driver reads them.
     */
    private static void serve(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(30000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    int start = in.read();
                    if (start < 0) {
                        break;
                    }
                    if (start != 0x02) {
                        continue;                       // the driver's ACK/EOT and logon bytes
                    }
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    in.read();                          // checksum
                    out.write(0x06);
                    ByteBuffer request = ByteBuffer.wrap(body);
                    int type = 0, option = 0;
                    String data = "";
                    while (request.remaining() >= 8) {
                        int tag = request.getInt();
                        byte[] value = new byte[request.getInt()];
                        request.get(value);
                        if (tag == 1) type = ByteBuffer.wrap(value).getInt();
                        if (tag == 27) option = ByteBuffer.wrap(value).getInt();
                        if (tag == 68) data = new String(value, StandardCharsets.US_ASCII);
                    }
                    if (type != 3 || option != 12 || !data.contains("<Action>GetSocialCard</Action>")) {
                        out.write(0x04);                // nothing else is asked of this terminal
                        continue;
                    }
                    String xml = "<ActionScenarioResponse><ResultCode>0</ResultCode><Result>OK</Result><CardPanHash>"
                            + CARD_HASH + "</CardPanHash><Discount>Social 12,5%</Discount></ActionScenarioResponse>";
                    byte[] text = xml.getBytes(StandardCharsets.US_ASCII);
                    ByteBuffer reply = ByteBuffer.allocate(24 + 8 + text.length).order(ByteOrder.LITTLE_ENDIAN);
                    reply.putInt(1).putInt(4).putInt(4).putInt(14).putInt(4).putInt(0).putInt(76).putInt(text.length).put(text);
                    byte xor = 0;
                    for (byte b : reply.array()) {
                        xor ^= b;
                    }
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(0x02);
                    frame.write(reply.capacity() >> 8);
                    frame.write(reply.capacity());
                    frame.write(reply.array());
                    frame.write(xor);
                    out.write(frame.toByteArray());
                    out.flush();
                }
            } catch (Exception closed) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }
}
