package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A cash sale of a goods item printed on receipt printer 1, an ESC/POS network printer
 * (QrPrinter, type 5) that the test plays on 127.0.0.1. The sale comes in through the program's
 * JSON LAN API (SALE), which hands the closed check to the printer (ReceiptPrinter.sendCheck).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ReceiptPrinterNetworkTest {

    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void cashSaleIsPrintedWithTheItemNameTheTotalAndTheCashPaid() throws Exception {
        Application activity = AppHost.start();
        JSONObject answer = printer.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2500).put("PaymentType", 0))));
        assertEquals(answer.toString(), "", answer.getString("Error"));

        String receipt = awaitReceipt("(?s).*Cash +25\\.00.*");
        assertTrue(receipt, receipt.contains("Green tea"));
        assertTrue(receipt, receipt.matches("(?s).*12\\.50 x 2 = +25\\.00.*"));
        assertTrue(receipt, receipt.matches("(?s).*Total +25\\.00.*"));
        assertTrue(receipt, receipt.matches("(?s).*Cash +25\\.00.*"));

        // the last check again (function 3): the copy lists the item once, as the check did
        SaleAtTheTillTest.type("3");
        AppContext.currentScreen.onKey(R.id.key_perc);
        String copyTitle = AppContext.getResourceString(R.string.p_checkcopy);
        String all = awaitReceipt("(?s).*" + copyTitle + ".*Cash +25\\.00.*");
        assertTrue(all, all.contains(copyTitle));
        String copy = all.substring(all.indexOf(copyTitle));
        assertEquals(copy, 1, copy.split("Green tea", -1).length - 1);

        // The shop's logo (logo.png in the profile folder) heads each check; the printer reads it
        // when it is opened, as leaving the settings does. At 32 characters a line a logo of 190
        // dots, just under six dots a character, goes as one downloaded bit image (GS *) cropped
        // to whole bytes, 23 bytes wide; a logo of 300 dots goes in 24-dot bands, each fed 24 dots.
        // First the messages the checks above left are closed (QrPrinter's finishing command is
        // blanked) and, as in TaxServerTill, printer 1 is stored again after the first start and
        // set to no paper feed and cut after a document.
        for (int i = 0; i < 5 && !SettingsDriver.shown(activity, Dialogs.class).isEmpty(); i++) {
            SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 0);
        }
        printer.configure(5, printer.port());
        AppContext.profilePrefs.edit().putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000).commit();
        placeLogo(190, 40);
        SettingsDriver.openSettings(activity);
        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
        String first = sellTeaAndCake(printer.received().length());
        int image = first.indexOf("\u001D*");
        assertTrue("downloaded bit image (GS *) sent; messages: " + SettingsDriver.messages(activity), image >= 0);
        assertEquals("width in bytes", 23, first.charAt(image + 2));
        assertEquals("height in bytes", 5, first.charAt(image + 3));
        int end = image + 4 + 23 * 8 * 5;
        assertEquals("print the downloaded image (GS /) after its data", "\u001D/\u0003", first.substring(end, end + 3));
        assertTrue(first, first.substring(end).matches("(?s).*Green tea.*Lemon cake.*Total +28\\.40.*"));

        placeLogo(300, 60);
        SettingsDriver.openSettings(activity);
        SettingsDriver.pressBack(activity);
        String second = sellTeaAndCake(printer.received().length());
        String band = "\u001B*!" + (char) (300 & 255) + (char) (300 >> 8);
        int pos = second.indexOf(band);
        assertTrue("24-dot band (ESC * 33) sent", pos >= 0);
        int bands = 0;
        for (; second.startsWith(band, pos); pos += band.length() + 300 * 3 + 3, bands++) {
            int feed = pos + band.length() + 300 * 3;
            assertEquals("feed after band " + (bands + 1), "\u001BJ\u0018", second.substring(feed, feed + 3));
        }
        assertEquals("bands of 24 dots for 60 dots", 3, bands);
        assertTrue(second, second.substring(pos).matches("(?s).*Green tea.*Lemon cake.*Total +28\\.40.*"));
    }

    /** A logo of black and white squares of 8 dots, as the shop's logo file. */
    private static void placeLogo(int width, int height) throws Exception {
        BufferedImage logo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                logo.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(logo, "png", new File(AppContext.getProfileSubdir(""), "logo.png"));
    }

    /** A cash sale of two teas and a cake through the LAN API; what the printer received for it. */
    private String sellTeaAndCake(int from) throws Exception {
        JSONObject answer = printer.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "ART").put("Code", 8).put("Name", "Lemon cake").put("Price", 340).put("Qnty", 1000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2840).put("PaymentType", 0))));
        assertEquals(answer.toString(), "", answer.getString("Error"));
        return awaitReceipt("(?s).{" + from + "}.*Cash +28\\.40.*").substring(from);
    }

    /** What the printer received once it matches the pattern, or after 10 s. */
    private String awaitReceipt(String pattern) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!printer.received().matches(pattern) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return printer.received();
    }
}
