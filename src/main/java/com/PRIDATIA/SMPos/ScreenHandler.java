package com.PRIDATIA.SMPos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * USB manager held in AppContext.screenHandler. It gives the device links (Channel) that run over
 * USB their transport: a type 3 link waits in Channel's pending list until a USB device with its
 * vendor and product id is attached (host mode), a type 0 link uses the USB accessory the tablet
 * is plugged into. Permission requests are answered through Application's receiver, which also
 * reports attach and detach. DeviceConnection serves both kinds of link; AltTunnel, used on the
 * platforms whose own ports DeviceManager drives, serves host devices only.
 */
abstract class ScreenHandler {
    private static final int TIMEOUT = 1000;

    /* opened host devices, one per link */
    private final ArrayList<HostLink> links = new ArrayList<>();
    /* the type 0 link waiting for or using the accessory */
    private Channel accessoryOwner = null;
    private AccessoryLink accessoryLink = null;

    /**
     * Whether type 0 links (the USB accessory) are served.
     */
    abstract boolean servesAccessory();

    private static UsbManager manager() {
        return (UsbManager) AppContext.appContext.getSystemService(Context.USB_SERVICE);
    }

    private static PendingIntent permissionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(AppContext.appContext.getPackageName());
        // the permission result comes back as extras, so the intent must stay mutable
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(AppContext.appContext, 0, intent, flags);
    }

    private HostLink findLink(String deviceName) {
        synchronized (links) {
            for (HostLink link : links) {
                if (link.device.getDeviceName().equals(deviceName)) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Gives every pending link whose ids match an attached device a transport. A device without
     * permission is asked for it first; the answer comes back through onIntentStop.
     */
    void scanDevices() {
        UsbManager m = manager();
        if (m == null) {
            return;
        }
        for (UsbDevice device : m.getDeviceList().values()) {
            if (findLink(device.getDeviceName()) != null) {
                continue;
            }
            Channel owner = Channel.findOpen((short) device.getVendorId(), (short) device.getProductId(), (byte) -1,
                    device.getDeviceName());
            if (owner == null) {
                continue;
            }
            if (!m.hasPermission(device)) {
                m.requestPermission(device, permissionIntent(Application.USBDEV_PERMISSION_ACTION));
                continue;
            }
            HostLink link = new HostLink(device);
            link.owner = owner;
            owner.setTransport(link);
            synchronized (links) {
                links.add(link);
            }
            link.signalOwner();
        }
    }

    /**
     * Opens the accessory for a type 0 link. Without permission it is asked for, and signalReady
     * opens it once granted.
     */
    void connect(Channel owner) throws Exception {
        if (!servesAccessory()) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
        accessoryOwner = owner;
        openAccessory();
    }

    private void openAccessory() throws Exception {
        Channel owner = accessoryOwner;
        if (owner == null || accessoryLink != null) {
            return;
        }
        UsbManager m = manager();
        UsbAccessory[] accessories = (m == null) ? null : m.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
        UsbAccessory accessory = accessories[0];
        if (!m.hasPermission(accessory)) {
            m.requestPermission(accessory, permissionIntent(Application.USB_PERMISSION_ACTION));
            return;
        }
        ParcelFileDescriptor pfd = m.openAccessory(accessory);
        if (pfd == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
        AccessoryLink link = new AccessoryLink(pfd);
        link.owner = owner;
        owner.setTransport(link);
        accessoryLink = link;
        link.signalOwner();
    }

    /**
     * The accessory permission was granted.
     */
    void signalReady() {
        try {
            openAccessory();
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * The accessory was detached: its link stops and closes.
     */
    void stopIfConnected() {
        AccessoryLink link = accessoryLink;
        if (link != null) {
            link.release();
            link.close();
        }
    }

    /**
     * A device was attached.
     */
    void onIntentStart(Intent intent) {
        scanDevices();
    }

    /**
     * The answer to a device permission request.
     */
    void onIntentStop(Intent intent) {
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            scanDevices();
        }
    }

    /**
     * A device was detached: the link that used it stops and is dropped.
     */
    void onIntentUpdate(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        HostLink link = findLink(device.getDeviceName());
        if (link != null) {
            link.release();
            link.dispose();
        }
    }

    /**
     * Called by refreshUi after the handler is (re)created: links that already wait get their
     * devices.
     */
    void toggleAltMode() {
        scanDevices();
    }

    /**
     * Throws while a type 0 link waits for an accessory that is not open, so the work that needs
     * the devices (JSON requests, printer start, card payments) stops with a message.
     */
    void verify() throws Exception {
        if (accessoryOwner != null && accessoryLink == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
    }

    void resume() {
        scanDevices();
        if (accessoryOwner != null && accessoryLink == null) {
            signalReady();
        }
    }

    /*
     * The members below serve the dock, the USB accessory the tablet sits in: its numbered ports
     * carry the type 0 links, and it holds the cash drawer, a licence, network settings and a
     * firmware. The dock is a device with its own wire protocol, and that protocol is not in
     * this tree, so none of them sends the dock anything: each does only what holds without it.
     */

    /**
     * Kicks the cash drawer on the dock (drawer number, pulse length in ms); the printers call
     * it when they open the drawer and ignore its errors. With no dock open there is no drawer
     * to kick. The dock's drawer command is not in this tree, so an open dock is sent nothing.
     */
    void pulse(int drawer, int time) throws Exception {
        if (accessoryLink == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
    }

    /**
     * The text shown after the name of numbered port (1 to 8) in the settings' port lists. The
     * numbered ports are the dock's, so the text names the attached dock, or says that there is
     * none. What the dock reports of each single port is not in this tree.
     */
    String describeCode(int port) {
        UsbManager m = servesAccessory() ? manager() : null;
        UsbAccessory[] accessories = (m == null) ? null : m.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            return AppContext.getResourceString(R.string.e_nodevice);
        }
        return accessories[0].getModel();
    }

    /**
     * Gives the dock the licence and network settings that its settings page keeps in
     * AppContext.printerState, after the page saved them. With no dock open there is nothing to
     * push. The dock's settings command is not in this tree, so an open dock cannot be told and
     * the page shows e_ce_setup.
     */
    void pushChanges() throws Exception {
        if (accessoryLink == null) {
            return;
        }
        throw new Exception(AppContext.getResourceString(R.string.e_ce_setup));
    }

    /**
     * Whether the dock settings page offers a firmware update: that takes an open dock and a
     * firmware image for it. No firmware file ships in this tree and nothing fetches one (nor is
     * the dock's version report here), so no update is offered.
     */
    boolean isUpdateAvailable() {
        return false;
    }

    /**
     * Updates the dock's firmware under the licence that the settings page has put in
     * AppContext.printerState.license; the dock judges that licence itself. With no dock open
     * there is nothing to update. The dock's firmware loader is not in this tree, so an open dock
     * is not updated and the page shows e_ce_setup.
     */
    void runUpdate() throws Exception {
        if (accessoryLink == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }
        throw new Exception(AppContext.getResourceString(R.string.e_ce_setup));
    }

    /**
     * One opened USB host device: its first interface with a bulk OUT endpoint, and that
     * interface's bulk IN endpoint when it has one.
     */
    private final class HostLink extends Channel.ConnectionTransport {
        final UsbDevice device;
        private UsbDeviceConnection connection = null;
        private UsbInterface usbInterface = null;
        private UsbEndpoint endpointOut = null;
        private UsbEndpoint endpointIn = null;

        HostLink(UsbDevice device) {
            this.device = device;
        }

        private void open() throws Exception {
            if (connection != null) {
                return;
            }
            for (int i = 0; i < device.getInterfaceCount() && endpointOut == null; i++) {
                UsbInterface candidate = device.getInterface(i);
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        if (out == null) out = endpoint;
                    } else if (in == null) {
                        in = endpoint;
                    }
                }
                if (out != null) {
                    usbInterface = candidate;
                    endpointOut = out;
                    endpointIn = in;
                }
            }
            if (endpointOut == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            UsbDeviceConnection c = manager().openDevice(device);
            if (c == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
            }
            if (!c.claimInterface(usbInterface, true)) {
                c.close();
                throw new Exception(AppContext.getResourceString(R.string.e_deviceopened));
            }
            connection = c;
        }

        private void close() {
            UsbDeviceConnection c = connection;
            connection = null;
            if (c != null) {
                c.releaseInterface(usbInterface);
                c.close();
            }
        }

        @Override
        void disconnect() {
            close();
        }

        @Override
        void onConnected() throws Exception {
            open();
        }

        @Override
        void connect() throws Exception {
            open();
        }

        @Override
        void send(byte[] data, int length) throws Exception {
            UsbDeviceConnection c = connection;
            if (c == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            int offset = 0;
            while (offset < length) {
                int n = c.bulkTransfer(endpointOut, data, offset, length - offset, TIMEOUT);
                if (n < 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
                }
                offset += n;
            }
        }

        @Override
        byte[] receive() throws Exception {
            UsbDeviceConnection c = connection;
            if (c == null || endpointIn == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            byte[] buffer = new byte[Math.max(endpointIn.getMaxPacketSize(), 64)];
            int n = c.bulkTransfer(endpointIn, buffer, buffer.length, TIMEOUT);
            if (n < 0) {
                return new byte[0];
            }
            byte[] result = new byte[n];
            System.arraycopy(buffer, 0, result, 0, n);
            return result;
        }

        @Override
        Channel.Packet transmit(Channel.Packet packet) throws Exception {
            Channel.Packet pending = forwardPacket(null);
            if (pending != null) {
                pending.recycle();
            }
            send(packet.data, packet.writePos);
            return null;
        }

        @Override
        void dispose() {
            close();
            synchronized (links) {
                links.remove(this);
            }
            super.dispose();
        }
    }

    /**
     * The USB accessory as a pair of streams.
     */
    private final class AccessoryLink extends Channel.ConnectionTransport {
        private ParcelFileDescriptor descriptor;
        private final FileInputStream input;
        private final FileOutputStream output;

        AccessoryLink(ParcelFileDescriptor descriptor) {
            this.descriptor = descriptor;
            FileDescriptor fd = descriptor.getFileDescriptor();
            this.input = new FileInputStream(fd);
            this.output = new FileOutputStream(fd);
        }

        void close() {
            ParcelFileDescriptor d = descriptor;
            descriptor = null;
            if (accessoryLink == this) {
                accessoryLink = null;
            }
            if (d != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    d.close();
                } catch (Exception e) {
                }
            }
        }

        @Override
        void disconnect() {
        }

        @Override
        void connect() throws Exception {
            if (descriptor == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
            }
        }

        @Override
        void send(byte[] data, int length) throws Exception {
            if (descriptor == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            output.write(data, 0, length);
            output.flush();
        }

        @Override
        byte[] receive() throws Exception {
            if (descriptor == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
            }
            byte[] buffer = new byte[16384];
            int n = input.read(buffer);
            if (n <= 0) {
                return new byte[0];
            }
            byte[] result = new byte[n];
            System.arraycopy(buffer, 0, result, 0, n);
            return result;
        }

        @Override
        Channel.Packet transmit(Channel.Packet packet) throws Exception {
            Channel.Packet pending = forwardPacket(null);
            if (pending != null) {
                pending.recycle();
            }
            send(packet.data, packet.writePos);
            return null;
        }

        @Override
        void dispose() {
            close();
            if (accessoryOwner == owner) {
                accessoryOwner = null;
            }
            super.dispose();
        }
    }
}
