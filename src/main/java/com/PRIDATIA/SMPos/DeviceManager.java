/*
 * Identifies the Android device from Build fields and picks a matching receipt-printer driver and
 * connection parameters, all in the constructor. The constructor copies the Build strings (turning
 * null into empty), may set configured, and may install a fixed terminal or printer driver into
 * AppContext. It then calls selectConfig and derives identificationKey as a SHA-1 digest. Serial
 * channels are opened through open(), which links each SerialConnection into a list guarded by
 * deviceLock. start() and stop() resume or pause every listed connection, and dispose() unlinks
 * one.
 */
package com.PRIDATIA.SMPos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DeviceManager {

    private boolean started = false;
    DeviceManager() {
        boardName = Build.BOARD;
        if (boardName == null) boardName = "";
        modelName = Build.MODEL;
        if (modelName == null) modelName = "";
        brandName = Build.BRAND;
        if (brandName == null) brandName = "";
        deviceName = Build.DEVICE;
        if (deviceName == null) deviceName = "";
        displayName = Build.DISPLAY;
        if (displayName == null) displayName = "";
        hardwareName = Build.HARDWARE;
        if (hardwareName == null) hardwareName = "";
        buildId = Build.ID;
        if (buildId == null) buildId = "";
        manufacturerName = Build.MANUFACTURER;
        if (manufacturerName == null) manufacturerName = "";
        productName = Build.PRODUCT;
        if (productName == null) productName = "";
        fingerprint = Build.FINGERPRINT;
        if (fingerprint == null) fingerprint = "";
        serialNumber = "";
        String identifier = "x"+serialNumber;

        // The first matching branch wins, and only the final fallback looks for the
        // printer-service package. WTA, ANYPOS and IDT800 models are the only ones given a
        // devicePath, which selectConfig, createDriver and protocolFor later depend on.
        if (modelName.startsWith("WTA")||modelName.startsWith("ANYPOS")||modelName.startsWith("IDT800")) {
            devicePath = "/dev/ttySAC1";
            configured = true;
        } else if ((manufacturerName.startsWith("Allwinner") && deviceName.startsWith("tulip-p3"))) {
            configured = true;
        } else if (manufacturerName.startsWith("SUNMI")) {
            configured = true;
        } else if (productName.startsWith("APOS A8")||productName.startsWith("DX8000")) {
            // The fixed terminal is installed only when AppContext.sessionState is non-null.
            if(AppContext.sessionState!=null){
                AppContext.sessionState.current = IngenicoDriver.createDriver();
            }
            configured = true;
        } else if (productName.contains("8909")||modelName.contains("X990")) {
            configured = true;
        } else if (productName.contains("P2000L")) {
            // The P2000L's built-in terminal driver (TactilionClient) is not in this tree, so no
            // fixed terminal is set for it.
            configured = true;
        } else if (modelName.startsWith("Saturn1000")) {
            if(AppContext.sessionState!=null){
                AppContext.sessionState.current = PosTerminal.createDescriptor();
            }
            configured = true;
        } else try {
            AppContext.appContext.getPackageManager().getInstalledApplications(0);
            // A true PrinterService meta-data flag installs the printer driver. Unless an earlier
            // branch of selectConfig matches, that call then returns generic (4, 5) params for it.
            PackageInfo info = AppContext.appContext.getPackageManager().getPackageInfo(
                    "com.PRIDATIA.services", PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle mData = info.applicationInfo.metaData;
                if (mData != null && mData.getBoolean("PrinterService")) {
                    AppContext.zReportSettings.driver = PrinterDevice.getPrinterInfo();
                }
            }
        } catch (Exception e) {
            // the printer service package is not installed
        }

        // Only the driver that selectConfig assigns is kept here; the returned params are not
        // stored.
        selectConfig(AppContext.zReportSettings);
        try {
            identificationKey = MessageDigest.getInstance("SHA1").digest(identifier.getBytes());
        } catch (NoSuchAlgorithmException e) {
            // Fallback key with the same 20-byte length as a SHA-1 digest, so open() and
            // ConnectionOpener write the same number of bytes either way.
            identificationKey = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        }
    }

    boolean configured = false;
    String serialNumber,boardName,modelName,brandName,deviceName,
            displayName,hardwareName,buildId,manufacturerName,
            productName,fingerprint,devicePath = null;
    byte[] identificationKey;
    /**
     * Held while the connections list is changed or walked and while started is written.
     */
    private Object deviceLock = new Object();
    /**
     * Looks for a bonded Bluetooth device with one fixed hardware address and uses its name as the
     * channel address. Returns null and leaves the driver unchanged when there is no adapter, no
     * match or an error; errors are logged.
     */
    final Channel.ConnectionParams configureBluetooth(AppContext.ZReportSettings zReportSettings) {
        String br = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter!=null)
            for(BluetoothDevice d:adapter.getBondedDevices()){
                if(d.getAddress().equals("00:11:22:33:44:55")){
                    br = d.getName();
                    break;
                }
            }
        }catch (Exception e){
            AppContext.logError(e);
        }
        if(br==null)
            return null;
        Channel.ConnectionParams channelConfig = new Channel.ConnectionParams((byte) 2, (byte) 2);
        channelConfig.address = br;
        setInterfaceType(channelConfig);
        zReportSettings.driver = QrPrinter.createModel();
        return channelConfig;
    }
    /**
     * Head of a singly linked list of open serial connections, chained through next, with the
     * newest connection first.
     */
    private SerialConnection connections = null;
    final Channel.ConnectionParams configureLegacy(AppContext.ZReportSettings zReportSettings) {
        zReportSettings.driver = VerifoneSsiDriver.ReceiptPrinter.createX990Descriptor();
        return new Channel.ConnectionParams((byte) 4, (byte) 5);
    }
    /**
     * Serial transport that writes to a device file. onConnected sets up the line with busybox
     * stty and then opens an output stream.
     */
    private final class SerialConnection extends Channel.ConnectionTransport {
        private void closeStreams() {
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (Exception e) {}
                inputStream = null;
            }
            OutputStream out = outputStream;
            if(out!=null){
                try {
                    out.close();
                } catch (Exception e) {}
                outputStream = null;
            }
        }
        private OutputStream outputStream = null;
        private volatile InputStream inputStream = null;

        @Override
        void disconnect() {}

        @Override
        final void onConnected() throws IOException, InterruptedException {
            if (opened)
                return;
            try{
                String baud;
                // The low three bits of parity pick the baud rate: 0 to 5 map to 2400 through
                // 57600, and 6 or 7 fall through to 115200. createDriver's parity of 2, for
                // example, gives 9600.
                switch (owner.params.parity&7){
                    case 0: baud = "2400";break;
                    case 1: baud = "4800";break;
                    case 2: baud = "9600";break;
                    case 3: baud = "19200";break;
                    case 4: baud = "38400";break;
                    case 5: baud = "57600";break;
                    default: baud = "115200";
                }
                // set up the serial line before opening it for writing
                Process p = Runtime.getRuntime().exec(new String[]{
                        "busybox", "stty", "-F", owner.params.address, baud, "cs8", "-parenb", "-cstopb"});
                // waitFor blocks until stty exits; the device file is opened afterwards, whatever
                // the exit status.
                p.waitFor();
                File out = new File(owner.params.address);

                outputStream = new FileOutputStream(out);
                opened = true;
            }catch (Exception e){
                closeStreams();
                throw e;
            }
        }

        @Override
        final void onResume() {}

        @Override
        void connect() throws IOException, InterruptedException {
            onConnected();
        }
        @Override
        Channel.Packet transmit(Channel.Packet data) throws Exception {
            OutputStream out = outputStream;
            if (!opened || out == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            // A packet handed back by forwardPacket(null) is recycled before the write; nothing is
            // read here, so the method returns null.
            Channel.Packet result = forwardPacket(null);
            if (result != null)
                result.recycle();
            out.write(data.data, 0, data.writePos);
            return null;
        }

        @Override
        final void sendByteValue(byte b) { }
        @Override
        final void dispose() {
            // Unlinks this connection. The head is replaced directly; otherwise the predecessor is
            // found and made to skip this node. If the connection is not in the list, nothing
            // changes.
            synchronized (deviceLock) {
                if(connections!=this){
                    for (SerialConnection cn = connections; cn != null; cn = cn.next) {
                        if (cn.next == this) {
                            cn.next = this.next;
                            break;
                        }
                    }
                } else connections = next;
            }
            pause();
            super.dispose();
        }

        SerialConnection next = null;
        /**
         * Does nothing once the line is open; otherwise it signals the owner and drops any
         * exception that call throws.
         */
        void startReading() {
            if (opened) {
                return;
            }
            try {
                signalOwner();
            } catch (Exception e) {
            }
        }

        private boolean opened = false;
        private void close(){
            opened = false;
            closeStreams();
        }
        /**
         * Calls release only while open, then always closes the streams and the owner, so a second
         * call skips release but still closes.
         */
        void pause() {
            if (opened) {
                opened = false;
                release();
            }
            close();
            closeOwner();
        }
    }

    /**
     * A path counts as writable only if canWrite is true and a FileOutputStream can be opened and
     * closed on it; any exception gives false.
     */
    private final boolean isWritable(String path) {
        try {
            File out = new File(path);
            if(!out.canWrite())
                return false;
            FileOutputStream channel = new FileOutputStream(out);
            channel.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only WTA, ANYPOS and IDT800 models get a serial customer display, and only if /dev/ttySAC3
     * is writable. A SUNMI T1mini gets a WoyouDisplay, and every other device gets null.
     */
    final PrinterSession createDriver() {
        if (!(modelName.startsWith("WTA")||modelName.startsWith("ANYPOS")||modelName.startsWith("IDT800"))) {
            if (brandName.equalsIgnoreCase("SUNMI") && productName.startsWith("T1mini"))
                return new PrinterSession.WoyouDisplay();
            return null;
        }
        Channel.ConnectionParams channelConfig = new Channel.ConnectionParams((byte) 4, (byte) 2);
        channelConfig.address = "/dev/ttySAC3";
        if (!isWritable("/dev/ttySAC3"))
            return null;
        channelConfig.parity = 2;
        PrinterSession display = new PrinterSession();
        display.mode = 2;
        // With textWidth 42 the length becomes 20; with textWidth 32 it stays 16.
        display.maxLength = 16;
        // wider receipts get the wider display layout
        if (AppContext.zReportSettings.textWidth > 32)
            display.maxLength = 20;
        display.width = 1;
        display.connect(channelConfig);
        return display;
    }

    /**
     * Checks brand and product in a fixed order, returns the params of the first match and sets
     * zst.driver on the way. A driver already set, such as the printer-service one, gets generic
     * (4, 5) params. Otherwise only a writable devicePath yields serial (4, 2) params with a QR
     * printer model, and anything else returns null.
     */
    final Channel.ConnectionParams selectConfig(AppContext.ZReportSettings zst) {
        if (brandName.equalsIgnoreCase("SUNMI"))
            return configureBluetooth(zst);
        else if(productName.startsWith("APOS A8")||productName.startsWith("DX8000"))
            return configureApos(zst);
        else if(productName.contains("8909")||modelName.contains("X990"))
            return configureLegacy(zst);
        // The P2000L's built-in printer driver (TactilionClient.PosPrinter) is not in this tree.
        else if(modelName.startsWith("Saturn1000"))
            return configureSaturn(zst);
        else if(zst.driver!=null)
            return new Channel.ConnectionParams((byte) 4, (byte) 5);
        String path = devicePath;
        if(path==null)
            return null;
        if(!isWritable(path))
            return null;
        Channel.ConnectionParams channelConfig = new Channel.ConnectionParams((byte) 4, (byte) 2);
        channelConfig.address = devicePath;
        zst.driver = QrPrinter.createModel();
        return channelConfig;
    }
    final Channel.ConnectionParams configureSaturn(AppContext.ZReportSettings zst) {
        zst.driver = PosTerminal.PrinterDriver.createDriverInfo();
        return new Channel.ConnectionParams((byte) 4, (byte) 5);
    }

    final Channel.ConnectionParams configureApos(AppContext.ZReportSettings zst) {
        zst.driver = IngenicoDriver.ReceiptPrinter.create();
        return new Channel.ConnectionParams((byte) 4, (byte) 5);
    }

    /**
     * Rejects a channel whose address is already in the list, and any subtype other than 2. The
     * key is written to the receive queue before these checks, so it is written even when open
     * fails. The inner synchronized block re-enters deviceLock, which Java monitors allow.
     */
    final void open(Channel c) throws Exception {
        synchronized (deviceLock) {
        SerialConnection b = connections;
        while (b != null && !b.owner.params.address.equals(c.params.address)) {
            b = b.next;
        }
        Channel.Packet p = c.receiveQueue;
        if(p!=null) {
            p.writePos = 0;
            p.writeBytes(identificationKey);
        }
        if (b != null) {
            throw new Exception(
                    AppContext.getResourceString(R.string.e_deviceopened));
        }
        if(c.params.subtype!=2){
            throw new Exception(
                    AppContext.getResourceString(R.string.e_nodevice));
        }
        // The new connection is linked at the head and, if start() has already run, begins reading
        // at once.
        b = new SerialConnection();
        b.owner = c;
        c.setTransport(b);
        synchronized (deviceLock) {
            b.next = connections;
            connections = b;
            if(started)
                b.startReading();
        }
        }
    }
    final void setInterfaceType(Channel.ConnectionParams cc){
        // T1mini products get 2 and all others get 1.
        cc.baudRate = productName.startsWith("T1mini") ? 2 : 1;
    }

    void onStatusChanged(int code, int status) {}

    /**
     * Returns 4 only on WTA, ANYPOS or IDT800 models and only for their devicePath; everything
     * else gets 2. A WTA device, for example, gives 4 for /dev/ttySAC1 and 2 for /dev/ttySAC3.
     */
    final byte protocolFor(String address) {
        if(modelName.startsWith("WTA")||modelName.startsWith("ANYPOS")||modelName.startsWith("IDT800")){
            if(address.equals(devicePath))
                return 4;
        }
        return 2;
    }
    /**
     * The unlocked early return skips the loop on repeated calls; connections opened later start
     * reading from open() instead.
     */
    final void start(){
        if(started)
            return;
        synchronized (deviceLock){
            started = true;
            for(SerialConnection b = connections;b!=null;b = b.next){
                b.startReading();
            }
        }
    }
    /**
     * Pauses every connection but leaves each one linked, so a later start() calls startReading on
     * it again.
     */
    final void stop() {
        synchronized (deviceLock) {
            started = false;
            for(SerialConnection b = connections;b!=null;b = b.next){
                b.pause();
            }
        }
    }

}
