package com.PRIDATIA.SMPos;

import android.app.ActivityThread;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alnolix.aecr.PaymentApp;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * A "Privat JSON" payment terminal (driver PrivatJsonHandler, device type 10) played on
 * 127.0.0.1: every message is UTF-8 JSON ended by a 0 byte, both ways; PingDevice and the
 * identify ServiceMessage are answered with "error":false, Purchase with the scripted answer.
 * Also the steps a cashier takes around it: cashless terminal 1 set to this device over the
 * network (the preferences the settings page's terminal section saves), one goods item in the
 * goods file the program loads at start (with its code in the code slot: a typed code is resolved
 * by Basket.findByText, whose by-number branch rests on a blanked pattern), the sale and the card
 * key.
 */
final class CardTerminal implements Closeable {

    /** Code (article) and price of the one goods item the program finds in its goods file. */
    static final String TEA_CODE = "101";
    static final long TEA_PRICE = 1250;

    /** The void (Withdrawal) of a payment is always approved. */
    private static final String WITHDRAWAL_ANSWER = "{\"method\":\"Withdrawal\",\"step\":0,\"error\":false,\"errorDescription\":\"\","
            + "\"params\":{\"responseCode\":\"0000\",\"rrn\":\"634512345679\",\"approvalCode\":\"A7B8C9\",\"invoiceNumber\":\"000043\"}}";

    final ServerSocket server;
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final String purchaseAnswer;

    /** An approving terminal (purchases and refunds): RRN 634512345678, authorization A7B8C9, invoice 000042. */
    static CardTerminal approving() throws IOException {
        return new CardTerminal("{\"method\":\"Purchase\",\"step\":0,\"error\":false,\"errorDescription\":\"\","
                + "\"params\":{\"responseCode\":\"0000\",\"rrn\":\"634512345678\",\"approvalCode\":\"A7B8C9\","
                + "\"invoiceNumber\":\"000042\",\"pan\":\"XXXXXXXXXXXX1234\",\"issuerName\":\"VISA\","
                + "\"merchant\":\"S1\",\"terminalId\":\"T0000001\",\"date\":\"16.12.2026\",\"time\":\"12:30:05\","
                + "\"signVerif\":\"0\",\"amount\":\"12.50\"}}");
    }

    /** A terminal whose bank declines the card (response code 1005). */
    static CardTerminal declining() throws IOException {
        return new CardTerminal("{\"method\":\"Purchase\",\"step\":0,\"error\":false,\"errorDescription\":\"Declined\","
                + "\"params\":{\"responseCode\":\"1005\",\"amount\":\"12.50\"}}");
    }

    private CardTerminal(String purchaseAnswer) throws IOException {
        this.purchaseAnswer = purchaseAnswer;
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** The methods of the requests received so far, in order. */
    List<String> methods() {
        List<String> out = new ArrayList<>();
        for (JSONObject request : requests) {
            out.add(request.optString("method"));
        }
        return out;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != 0) {
                    message.write(b);
                    continue;
                }
                String text = message.toString("UTF-8");
                message.reset();
                if (text.isEmpty()) {
                    continue;
                }
                JSONObject request = new JSONObject(text);
                requests.add(request);
                String method = request.getString("method");
                String answer = method.equals("Purchase") ? purchaseAnswer
                        : method.equals("Refund") ? purchaseAnswer.replace("\"Purchase\"", "\"Refund\"")
                        : method.equals("Withdrawal") ? WITHDRAWAL_ANSWER
                        : "{\"method\":\"" + method + "\",\"step\":0,\"error\":false,\"errorDescription\":\"\"}";
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.write(0);
                out.flush();
            }
        } catch (Exception ignored) {
            // the program closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /**
     * Starts the program with cashless terminal 1 set to Privat JSON over the network at
     * 127.0.0.1:port, limited mode off, and the goods item TEA_CODE in the goods file; closes the
     * first-start message box.
     */
    static Application startWithTerminalAt(int port) throws IOException {
        return startWithTerminal(10, port);
    }

    /** The same with cashless terminal 1 set to the given device type (the port matters to network devices). */
    static Application startWithTerminal(int device, int port) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.sSettings), Context.MODE_PRIVATE).edit()
                .putBoolean("111", false)          // dock page: limited mode off
                .putInt("0_170", device)           // cashless 1: device type (10 Privat JSON)
                .putInt("0_171", -2)               // port: network
                .putString("0_173", "127.0.0.1")   // IP
                .putInt("0_174", port)             // network port
                .commit();
        File folder = new File(context.getExternalFilesDir(null), context.getString(R.string.s_defaultsection));
        folder.mkdirs();
        Files.write(new File(folder, context.getString(R.string.sGoods)).toPath(), goodsFile(7, TEA_CODE, "Tea", (int) TEA_PRICE));
        Application activity = AppHost.start();
        for (Dialogs dialog : dialogs(activity)) {
            dialog.getDialog().findViewById(R.id.btn_msgbox_0).performClick();
        }
        AppHost.settle();
        return activity;
    }

    /** Goods file with one item: header, item table, names, texts, codes (Basket.loadData). */
    private static byte[] goodsFile(int id, String code, String name, int price) {
        ByteBuffer b = ByteBuffer.allocate(20 + 24 + 4 + name.length() + 4 + 4 + 36 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'M').put((byte) 'P').putShort((short) 1024).putShort((short) 1).putShort((short) 0);
        b.putLong(System.currentTimeMillis()).putInt(24);
        b.putInt(id).putLong(Long.parseLong(code)).putInt(price).putInt(100000);
        b.put((byte) 0).put((byte) name.length()).put((byte) 0).put((byte) 0);
        b.putInt(name.length()).put(name.getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(36);
        byte[] slot = new byte[36];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, slot, 0, code.length());
        b.put(slot).putInt(0);
        return b.array();
    }

    /** Types the item's code and Enter on the main page: a check with one item of TEA_PRICE. */
    static void sellTea() {
        for (char c : TEA_CODE.toCharArray()) {
            AppContext.currentScreen.onChar(c);
        }
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
    }

    /**
     * Types the amount (null: pay what is due), presses F10 (card), confirms the sum, and waits
     * (at most 20 s) while the program's payment worker holds the main page locked.
     */
    static void payByCard(Application activity, String amount) throws InterruptedException {
        if (amount != null) {
            for (char c : amount.toCharArray()) {
                AppContext.currentScreen.onChar(c);
            }
        }
        AppContext.currentScreen.onKey(R.id.key_card);
        AppHost.settle();
        dialogs(activity).get(0).getDialog().findViewById(R.id.btn_msgbox_1).performClick();
        awaitTerminal(activity);
    }

    /**
     * Waits (at most 20 s) while the program's terminal worker holds the main page locked. A
     * terminal built into the device shows its own screen meanwhile: when the program waits for
     * that (AppContext.activityLock), the Activity is paused and stopped, then started and resumed,
     * as Android does when another app's screen comes to the front and goes.
     */
    static void awaitTerminal(Application activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (MainController.isLocked() && System.currentTimeMillis() < end) {
            if (AppContext.activityLock != null) {
                Instrumentation android = ActivityThread.currentActivityThread().getInstrumentation();
                android.callActivityOnPause(activity);
                android.callActivityOnStop(activity);
                android.callActivityOnRestart(activity);
                android.callActivityOnStart(activity);
                android.callActivityOnResume(activity);
            }
            Thread.sleep(100);
            AppHost.settle();
        }
        AppHost.settle();
    }

    /**
     * Starts the program on a Saturn1000 (its card terminal built in) with the receipt printer
     * played by printer (no cut command) and the terminal's print mode on, and pays the check for
     * one item by card.
     */
    static Application payOnASaturn(NetworkPrinter printer) throws Exception {
        ShadowBuild.setModel("Saturn1000");
        printer.configure(5, printer.port());
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.sSettings), Context.MODE_PRIVATE).edit()
                .putInt("0_175", 1)                // terminal print mode: print the terminal's slips
                .putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000)   // printer: no cut
                .commit();
        Application activity = startWithTerminal(0xF, 0);
        sellTea();
        payByCard(activity, null);
        return activity;
    }

    /**
     * Starts the program on an Ingenico APOS A8 (its card terminal built in) with the given
     * payment app (the stand-in stubs/com/alnolix/aecr/PaymentApp) bound to the payment and batch service
     * intents the driver binds.
     */
    static Application startOnAnAposA8(PaymentApp app) throws IOException {
        ShadowBuild.setProduct("APOS A8");
        ShadowApplication android = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        android.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.alnolix.service.payment.PAYMENT_SERVICE").setPackage("com.alnolix.aecr"),
                new ComponentName("com.alnolix.aecr", "PaymentService"), app.payment);
        android.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.alnolix.service.batch.BATCH_SERVICE").setPackage("com.alnolix.aecr"),
                new ComponentName("com.alnolix.aecr", "BatchService"), app.batch);
        return startWithTerminal(6, 0);
    }

    /** Opens the terminal menu (key terminal_options), picks the action with the given label and waits for the terminal. */
    static void terminalMenu(Application activity, int label) throws InterruptedException {
        AppContext.currentScreen.onKey(R.id.terminal_options);
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(50);
            AppHost.settle();
        } while (dialogs(activity).isEmpty() && System.currentTimeMillis() < end);
        ListView list = dialogs(activity).get(0).getDialog().findViewById(R.id.setlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(activity.getString(label))) {
                list.performItemClick(null, i, i);
                AppHost.settle();
                awaitTerminal(activity);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(label));
    }

    /** Waits (at most 10 s) until the printer has received the text; false if it has not. */
    static boolean awaitPrinted(NetworkPrinter printer, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!printer.received().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            AppHost.settle();
        }
        return printer.received().contains(text);
    }

    /** The message boxes shown now. */
    static List<Dialogs> dialogs(Application activity) {
        List<Dialogs> shown = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof Dialogs && ((Dialogs) fragment).getDialog() != null
                    && ((Dialogs) fragment).getDialog().isShowing()) {
                shown.add((Dialogs) fragment);
            }
        }
        return shown;
    }

    static String message(Dialogs dialog) {
        View text = dialog.getDialog().findViewById(R.id.windowText);
        return String.valueOf(((TextView) text).getText());
    }

    /** The journal file of the shift, as the program wrote it. */
    static String journal() throws IOException {
        return new String(Files.readAllBytes(CacheSyncer.currentFile().toPath()), StandardCharsets.UTF_8);
    }
}
