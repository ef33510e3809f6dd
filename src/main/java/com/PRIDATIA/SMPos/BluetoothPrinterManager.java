/*
 * Manages printer channels that talk to paired Bluetooth devices over RFCOMM sockets, plus a GATT
 * callback path that discovers a service and enables notifications on it. addConnection wraps a
 * Channel of type 2 in a connection, pushes it onto a singly linked list guarded by lock, and
 * starts its worker thread if start() has already run; refresh() stops every worker and dispose()
 * unlinks one. Each worker runs runLoop, which reconnects, reads incoming data into pooled packets
 * and forwards them. runLoop coordinates with onConnected() through stateLock, connectRequested
 * and threadId. load() returns the names of bonded devices.
 */
package com.PRIDATIA.SMPos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

final class BluetoothPrinterManager {
                /**
                 * True from start() until the next refresh(); addConnection reads it under lock to
                 * decide whether a new connection gets its thread at once.
                 */
                private boolean started = false;
                /**
                 * Head of the connection list; addConnection pushes at the head, so the newest
                 * connection comes first, and the list is changed only under lock.
                 */
                private BtConnection firstConnection = null;
                private Object lock = new Object();

                /**
                 * Bytes written at position 0 of a candidate's receive packet in addConnection;
                 * read from deviceManager once, when this manager is built.
                 */
                byte[] header = AppContext.deviceManager.identificationKey;

                /**
                 * One snapshot of Build fields per class load; load() and runLoop compare its
                 * brand against fixed strings.
                 */
                static final DeviceInfo deviceInfo = new DeviceInfo();

                /**
                 * The duplicate check compares params.address against each listed connection's
                 * owner, so a second channel with the same address throws e_deviceopened and
                 * leaves the list unchanged.
                 */
                final void addConnection(Channel candidate) throws Exception {
                    BtConnection connection = this.firstConnection;
                    while (connection != null) {
                        if (connection.owner.params.address.equals(candidate.params.address)) {
                            break;
                        }
                        connection = connection.next;
                    }

                    // The receive packet, if any, is rewound and given the header before any check
                    // below, so this happens even for a candidate that is then rejected.
                    Channel.Packet packet = candidate.receiveQueue;
                    if (packet != null) {
                        packet.writePos = 0;
                        packet.writeBytes(this.header);
                    }

                    if (connection != null) {
                        throw new Exception(AppContext.getResourceString(R.string.e_deviceopened));
                    }
                    // Only type 2 is accepted; a candidate of any other type throws e_nodevice
                    // after passing the duplicate check.
                    if (candidate.params.type != 2) {
                        throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
                    }

                    DefaultConnection defaultConnection = new DefaultConnection();
                    defaultConnection.manager = this;
                    defaultConnection.owner = candidate;
                    candidate.setTransport(defaultConnection);

                    // Linking and the started test share lock with start() and refresh(): if
                    // start() runs first, the test here starts the thread; if this runs first,
                    // start()'s walk over the list finds the new connection.
                    synchronized (this.lock) {
                        defaultConnection.next = this.firstConnection;
                        this.firstConnection = defaultConnection;
                        if (this.started) {
                            defaultConnection.startThread();
                        }
                    }
                }

                final void clearSelection() {
                    // On Android 12 and later, -1 is PERMISSION_DENIED, so BLUETOOTH_CONNECT is
                    // requested with request code 4; the request is asynchronous, and load()
                    // carries on without waiting for the user's answer.
                    if (ContextCompat.checkSelfPermission(AppContext.appContext, "android.permission.BLUETOOTH_CONNECT") == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(AppContext.activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 4);
                    }
                }

                /**
                 * Returns the names of bonded devices, or null when none qualify. Any exception
                 * during enumeration is swallowed, so the result holds whatever names were
                 * collected before it.
                 */
                final String[] load() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        this.clearSelection();
                    }

                    ArrayList list = new ArrayList();
                    try {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null) {
                            // The same fixed UUID that runLoop uses to open its socket; here it is
                            // compared only with a device's first advertised UUID.
                            UUID uuid = new UUID(18695992643584L, -9223371485494954757L);
                            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                                ParcelUuid[] uuidArr = dev.getUuids();
                                // A device is left out only when all three hold: its first UUID
                                // differs or it has none, the brand matches a fixed string
                                // ignoring case, and its address equals a fixed address. On any
                                // other brand, every bonded device that has a name is listed.
                                if ((uuidArr != null && uuidArr.length >= 1 && uuid.compareTo(uuidArr[0].getUuid()) == 0)
                                        || !BluetoothPrinterManager.deviceInfo.brand.equalsIgnoreCase("SUNMI") || !dev.getAddress().equals("00:11:22:33:44:55")) {
                                    if (dev.getName() != null)
                                        list.add(dev.getName());
                                }
                            }
                        }
                    } catch (Exception e) {}

                    // No devices gives null, not an empty array, so callers must test for null.
                    if (list.size() == 0) return null;

                    String[] result = new String[list.size()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = (String) list.get(i);
                    }
                    return result;
                }

                /**
                 * The unlocked check makes a second call a no-op. Each listed connection then gets
                 * startThread, which does nothing for a connected one and wakes an idle worker.
                 */
                final void start() {
                    if (this.started) return;
                    synchronized (this.lock) {
                        this.started = true;
                        BtConnection conn = this.firstConnection;
                        while (conn != null) {
                            conn.startThread();
                            conn = conn.next;
                        }
                    }
                }

                /**
                 * Clears started and stops every worker; stopThread also closes streams and the
                 * owner. Threads come back only through a later start(), since addConnection
                 * starts nothing while started is false.
                 */
                final void refresh() {
                    synchronized (this.lock) {
                        this.started = false;
                        BtConnection conn = this.firstConnection;
                        while (conn != null) {
                            conn.stopThread();
                            conn = conn.next;
                        }
                    }
                }

                /**
                 * version and label are fixed defaults; every other field is copied from Build in
                 * the constructor.
                 */
                static final class DeviceInfo {
                    String brand;
                    String board;
                    String buildId;
                    String device;
                    String display;
                    String hardware;
                    String label = null;
                    String manufacturer;
                    String model;
                    String product;
                    String version = "1";

                    DeviceInfo() {
                        this.model = Build.MODEL;
                        this.board = Build.BOARD;
                        this.brand = Build.BRAND;
                        this.device = Build.DEVICE;
                        this.display = Build.DISPLAY;
                        this.hardware = Build.HARDWARE;
                        this.buildId = Build.ID;
                        this.manufacturer = Build.MANUFACTURER;
                        this.product = Build.PRODUCT;
                    }
                }

                /**
                 * Concrete subclass with no overrides; addConnection instantiates it because
                 * BtConnection is abstract.
                 */
                private static class DefaultConnection extends BtConnection { }

                /**
                 * One per channel: a worker thread owns the socket and the read loop, while
                 * onConnected, transmit and stopThread are called from other threads and
                 * synchronise through stateLock.
                 */
                private static abstract class BtConnection extends Channel.ConnectionTransport {
                    BluetoothPrinterManager manager;
                    BtConnection next = null;
                    /**
                     * Set by runLoop after a successful socket open; cleared by resetState and
                     * stopThread.
                     */
                    private boolean connected = false;
                    /**
                     * True while onConnected waits, so runLoop reports its result through
                     * lastError and notify instead of posting signalOwner.
                     */
                    private boolean connectRequested;
                    private final Object stateLock = new Object();
                    /**
                     * 0 means no worker; otherwise the id of the current worker. Zeroing or
                     * replacing it retires the running worker at its next check.
                     */
                    private long threadId = 0;
                    private BluetoothSocket socket = null;
                    /**
                     * Volatile because the read loop reads it while closeStreams, called from
                     * stopThread on another thread, may set it to null.
                     */
                    private volatile InputStream inputStream = null;
                    private OutputStream outputStream = null;
                    private BluetoothGatt gatt = null;
                    /**
                     * 0 when idle or disconnected, 1 once discovery has started, 2 after a handler
                     * initialised; changes that waiters need go through gattLock with notifyAll.
                     */
                    private int gattState = 0;
                    private String lastError;
                    private final Object gattLock = new Object();
                    private final GattCallback gattCallback = new GattCallback();

                    /**
                     * Forwards characteristic events to the handler that onServicesDiscovered
                     * installs; until then, handler is null and the events are dropped.
                     */
                    private final class GattCallback extends BluetoothGattCallback {
                        GattHandler handler = null;

                        private abstract class GattHandler {
                            abstract void onChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
                            abstract void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
                            abstract void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
                            abstract boolean initialize(BluetoothGatt gatt);
                        }

                        /**
                         * Uses the first service from serviceUuids that the device offers, and
                         * requires both the notify and the write characteristic to exist in that
                         * service.
                         */
                        private final class ServiceGattHandler extends GattHandler {
                            /**
                             * Order sets priority: initialize stops at the first UUID the device
                             * offers a service for.
                             */
                            private final UUID[] serviceUuids = new UUID[]{
                                    new UUID(-2865982350987277258L, -7987669972415065839L),
                                    new UUID(-2865982350987277258L, -7987669972415065836L),
                                    new UUID(-2865982350987277258L, -7987669972415065819L),
                                    new UUID(-2865982350987277258L, -7987669972415065818L),
                                    new UUID(-2865982350987277258L, -7987669972415065817L),
                                    new UUID(-2865982350987277258L, -7987669972415065852L),
                                    new UUID(-2865982350987277258L, -7987669972415065835L),
                                    new UUID(5009124547867011679L, 3045458486284692145L),
                                    new UUID(5009124547867011679L, 3045458486284691979L),
                                    new UUID(-2865982350987277258L, -7987669972415065835L)
                            };
                            final UUID notifyUuid = new UUID(2263926093754552094L, -6150089611665406732L);
                            final UUID writeUuid = new UUID(-5514416378116616790L, -9039257056523331936L);
                            private BluetoothGattCharacteristic notifyCharacteristic;
                            private BluetoothGattCharacteristic writeCharacteristic;

                            private ServiceGattHandler() { }

                            @Override
                            final void onChanged(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
                                // Events from any other characteristic are ignored.
                                if (characteristic != this.notifyCharacteristic) {
                                    return;
                                }
                                characteristic.getValue();
                                throw null;
                            }

                            @Override
                            final void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }

                            @Override
                            final void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                // A failed write (status not GATT_SUCCESS) is ignored.
                                if (status != BluetoothGatt.GATT_SUCCESS) return;
                                if (characteristic == this.writeCharacteristic) {
                                    throw null;
                                }
                            }

                            @Override
                            final boolean initialize(BluetoothGatt gatt) {
                                // Returns false when no listed service or either characteristic is
                                // missing, leaving gattState at 1. On success it enables
                                // notifications locally, writes ENABLE_NOTIFICATION_VALUE to each
                                // descriptor of the notify characteristic, then moves gattState to
                                // 2 and wakes waiters.
                                BluetoothGattService service = null;
                                for (UUID uuid : this.serviceUuids) {
                                    service = gatt.getService(uuid);
                                    if (service != null) break;
                                }
                                if (service == null) return false;

                                this.notifyCharacteristic = service.getCharacteristic(this.notifyUuid);
                                this.writeCharacteristic = service.getCharacteristic(this.writeUuid);
                                if (this.notifyCharacteristic == null || this.writeCharacteristic == null) {
                                    return false;
                                }

                                gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
                                for (BluetoothGattDescriptor desc : this.notifyCharacteristic.getDescriptors()) {
                                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(desc);
                                }

                                // notifyAll under gattLock lets any thread waiting on gattLock see
                                // the move to state 2.
                                synchronized (BtConnection.this.gattLock) {
                                    BtConnection.this.gattState = 2;
                                    BtConnection.this.gattLock.notifyAll();
                                }
                                return true;
                            }
                        }

                        GattCallback() { }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
                            // Exceptions from the handler are swallowed, so a handler failure
                            // stays inside this callback.
                            try {
                                if (this.handler != null) {
                                    this.handler.onChanged(btGatt, characteristic);
                                }
                            } catch (Exception e) { }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
                            try {
                                if (this.handler != null) {
                                    this.handler.onRead(btGatt, characteristic, status);
                                }
                            } catch (Exception e) { }
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
                            try {
                                if (this.handler != null) {
                                    this.handler.onWrite(btGatt, characteristic, status);
                                }
                            } catch (Exception e) { }
                        }

                        /**
                         * A disconnect sets gattState to 0, wakes waiters and resets the
                         * connection. A connect starts discovery only on success status and only
                         * from gattState 0, so a repeated connected event cannot start a second
                         * discovery.
                         */
                        @Override
                        public void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                synchronized (BtConnection.this.gattLock) {
                                    BtConnection.this.gattState = 0;
                                    BtConnection.this.gattLock.notifyAll();
                                }
                                // resetState clears connected and runs closeStreams, which also
                                // disconnects and closes any held gatt.
                                BtConnection.this.resetState();
                            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (status != BluetoothGatt.GATT_SUCCESS) return;
                                if (BtConnection.this.gattState != 0) return;
                                BtConnection.this.gattState = 1;
                                btGatt.discoverServices();
                            }
                        }

                        @Override
                        public void onDescriptorRead(BluetoothGatt btGatt, BluetoothGattDescriptor descriptor, int status) { }

                        @Override
                        public void onDescriptorWrite(BluetoothGatt btGatt, BluetoothGattDescriptor descriptor, int status) { }

                        @Override
                        public void onMtuChanged(BluetoothGatt btGatt, int mtu, int status) { }

                        @Override
                        public void onPhyRead(BluetoothGatt btGatt, int txPhy, int rxPhy, int status) { }

                        @Override
                        public void onPhyUpdate(BluetoothGatt btGatt, int txPhy, int rxPhy, int status) { }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt btGatt, int rssi, int status) { }

                        @Override
                        public void onReliableWriteCompleted(BluetoothGatt btGatt, int status) { }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt btGatt, int status) {
                            // Acts only when discovery was started from state 1 and succeeded.
                            // When initialize fails, the handler is dropped and gattLock waiters
                            // are woken with gattState still 1, so they can tell this from
                            // success, which leaves state 2.
                            super.onServicesDiscovered(btGatt, status);
                            if (BtConnection.this.gattState != 1 || status != BluetoothGatt.GATT_SUCCESS) return;
                            this.handler = new ServiceGattHandler();
                            if (!this.handler.initialize(btGatt)) {
                                this.handler = null;
                            }
                            if (this.handler == null) {
                                synchronized (BtConnection.this.gattLock) {
                                    BtConnection.this.gattLock.notifyAll();
                                }
                            }
                        }
                    }

                    /**
                     * Closes each resource on its own, ignoring close errors, and nulls it, so a
                     * second call finds nothing to close.
                     */
                    private final void closeStreams() {
                        if (this.inputStream != null) {
                            try { this.inputStream.close(); } catch (Exception e) { }
                            this.inputStream = null;
                        }
                        if (this.outputStream != null) {
                            try { this.outputStream.close(); } catch (Exception e) { }
                            this.outputStream = null;
                        }
                        if (this.socket != null) {
                            try { this.socket.close(); } catch (Exception e) { }
                            this.socket = null;
                        }
                        if (this.gatt != null) {
                            try {
                                this.gatt.disconnect();
                                this.gatt.close();
                            } catch (Exception e) { }
                            this.gatt = null;
                        }
                    }

                    /**
                     * Each pass closes old streams, finds the bonded device named in
                     * params.address, and opens an RFCOMM socket. It then reports the result
                     * and, once connected, reads until the stream ends. The loop exits when
                     * threadId no longer equals this thread's id, which is how stopThread()
                     * retires it.
                     */
                    private final void runLoop() {
                        // Identity token: each check against threadId asks whether this thread is
                        // still the current worker.
                        final long localThreadId = Thread.currentThread().getId();
                        try {
                            do {
                                String errorMsg;
                                try {
                                    // Discards resources left from the previous pass before a new
                                    // attempt.
                                    this.closeStreams();
                                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                    if (adapter == null) {
                                        throw new Exception(AppContext.getResourceString(R.string.e_bt_btoff));
                                    }

                                    BluetoothDevice device = null;
                                    for (BluetoothDevice dev : adapter.getBondedDevices()) {
                                        // The device is matched by its name, not its hardware
                                        // address: params.address holds the name string that
                                        // load() returns.
                                        if (this.owner.params.address.equals(dev.getName())) {
                                            device = dev;
                                            break;
                                        }
                                    }
                                    if (device == null) {
                                        throw new Exception(AppContext.getResourceString(R.string.e_bt_btdevnotfound));
                                    }

                                    UUID sppUuid = new UUID(18695992643584L, -9223371485494954757L);
                                    ParcelUuid[] uuids = device.getUuids();
                                    // hasSpp is true only when the first advertised UUID equals
                                    // sppUuid; a device with no cached UUIDs gives false.
                                    boolean hasSpp = uuids != null && uuids.length >= 1 && sppUuid.compareTo(uuids[0].getUuid()) == 0;

                                    DeviceInfo info = BluetoothPrinterManager.deviceInfo;
                                    if (!hasSpp) {
                                        boolean isOtherVendor = info.brand.equalsIgnoreCase("senraise") || info.brand.equalsIgnoreCase("iMin");
                                        if (isOtherVendor) {
                                        } else if (info.brand.equalsIgnoreCase("SUNMI") && device.getAddress().equals("00:11:22:33:44:55")) {
                                            AppContext.deviceManager.setInterfaceType(this.owner.params);
                                        } else {
                                            device.getAddress().equals("00:11:22:33:44:55");
                                        }
                                    }

                                    // connect() blocks until the socket is connected or throws; a
                                    // throw is turned into errorMsg below instead of leaving the
                                    // loop.
                                    if (this.gatt == null) {
                                        this.socket = device.createRfcommSocketToServiceRecord(sppUuid);
                                        this.socket.connect();
                                        this.inputStream = this.socket.getInputStream();
                                        this.outputStream = this.socket.getOutputStream();
                                    }
                                    errorMsg = null;
                                } catch (Exception e) {
                                    errorMsg = StringUtils.errorMessage(e);
                                }

                                // On failure, a partly opened socket is closed so the next pass
                                // starts from nothing.
                                if (this.socket != null && errorMsg != null) {
                                    try { this.socket.close(); } catch (Exception e) { }
                                    this.socket = null;
                                }
                                if (this.gatt != null && errorMsg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    try {
                                        this.gatt.disconnect();
                                        this.gatt.close();
                                    } catch (Exception e) { }
                                    this.gatt = null;
                                }

                                // Under stateLock: if this thread was retired, it exits. Success
                                // sets connected. A waiting onConnected gets the result through
                                // lastError and notify; otherwise a success posts signalOwner to
                                // the main thread. On failure the worker waits up to 20000 ms, or
                                // until startThread or stopThread notifies, then retries; for
                                // example, a device that is off gives an errorMsg, a 20 s wait and
                                // another attempt.
                                synchronized (this.stateLock) {
                                    if (this.threadId != localThreadId) break;
                                    if (errorMsg == null) {
                                        this.connected = true;
                                    }
                                    if (this.connectRequested) {
                                        this.lastError = errorMsg;
                                        this.stateLock.notify();
                                    } else if (this.connected) {
                                        MainController.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                BtConnection.this.signalOwner();
                                            }
                                        });
                                    }
                                    if (!this.connected) {
                                        this.stateLock.wait(20000L);
                                    }
                                }

                                // Checked again because stopThread may have zeroed threadId during
                                // the wait.
                                if (this.threadId != localThreadId) break;
                                // In a do-while, continue jumps to the loop condition, so a
                                // retired thread still exits before the next attempt.
                                if (!this.connected) continue;

                                // Read until the stream ends, fails or the thread is replaced
                                while (true) {
                                    Channel.Packet packet = null;
                                    try {
                                        if (this.threadId != localThreadId) {
                                            break;
                                        }
                                        // read stores its byte count in writePos; -1 at end of
                                        // stream, or 0, ends the session and returns the packet to
                                        // the pool.
                                        packet = Channel.Packet.obtain();
                                        InputStream in = this.inputStream;
                                        if (in == null || (packet.writePos = in.read(packet.data)) <= 0) {
                                            packet.recycle();
                                            break;
                                        }
                                        // Whatever forwardPacket returns is recycled here; a null
                                        // return leaves nothing to recycle.
                                        packet = this.forwardPacket(packet);
                                        if (packet != null) {
                                            packet.recycle();
                                        }
                                    } catch (Exception e) {
                                        if (packet != null) {
                                            packet.recycle();
                                        }
                                        break;
                                    } catch (Error e) {
                                        if (packet != null) {
                                            packet.recycle();
                                        }
                                        throw e;
                                    }
                                }

                                // Session over: if this thread is still current, clears connected,
                                // closes streams, and closes the owner on the main thread. The
                                // outer loop then reconnects if this thread is still current.
                                synchronized (this.stateLock) {
                                    if (this.threadId != localThreadId) break;
                                    this.resetState();
                                }
                                MainController.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        BtConnection.this.closeOwner();
                                    }
                                });
                            } while (this.threadId == localThreadId);
                        } catch (Exception e) {
                            // Covers an interrupted wait and any other exception outside the inner
                            // try; the worker then ends.
                            StringUtils.errorMessage(e);
                        }
                    }

                    /**
                     * Called on GATT disconnect, at the end of a read session and from stopThread.
                     */
                    private final void resetState() {
                        this.connected = false;
                        this.closeStreams();
                    }

                    @Override
                    void disconnect() { }

                    /**
                     * Blocks the caller. With no worker (threadId 0) it throws e_cantconnect; when
                     * already connected it returns at once. Otherwise it sets connectRequested,
                     * wakes a worker that is waiting so it retries at once, and waits up to 10 s.
                     * A success calls signalOwner, a reported error is thrown with its message,
                     * silence gives e_timeout, and a worker retired during the wait gives
                     * e_cantconnect.
                     */
                    @Override
                    final void onConnected() {
                        try {
                            boolean connectedResult;
                            String errorMsg;
                            if (this.threadId != 0) {
                                synchronized (this.stateLock) {
                                    if (!this.connected) {
                                        this.connectRequested = true;
                                        this.stateLock.notify();
                                        // wait releases stateLock so runLoop can enter its
                                        // reporting block and notify back.
                                        this.stateLock.wait(10000L);
                                        this.connectRequested = false;
                                        if (this.threadId == 0) {
                                            throw new Exception(AppContext.getResourceString(R.string.e_cantconnect));
                                        }
                                    } else {
                                        return;
                                    }
                                    connectedResult = this.connected;
                                    errorMsg = this.lastError;
                                    this.lastError = null;
                                }
                                if (connectedResult) {
                                    this.signalOwner();
                                    return;
                                }
                                if (errorMsg != null) {
                                    throw new Exception(errorMsg);
                                }
                                throw new Exception(AppContext.getResourceString(R.string.e_timeout));
                            }
                            throw new Exception(AppContext.getResourceString(R.string.e_cantconnect));
                        } catch (Throwable t) {
                            // Passes any Throwable, checked or not, to the caller unchanged.
                            throw rethrow(t);
                        }
                    }

                    @Override
                    final void onResume() { }

                    /**
                     * Delegates to onConnected, with the same blocking behaviour and the same
                     * exceptions.
                     */
                    @Override
                    void connect() {
                        this.onConnected();
                    }

                    @Override
                    Channel.Packet transmit(Channel.Packet packet) throws Exception {
                        OutputStream out = this.outputStream;
                        if (!this.connected || out == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_noconnector));
                        }

                        Channel.Packet flushPacket = this.forwardPacket(null);
                        if (flushPacket != null) {
                            flushPacket.recycle();
                        }
                        out.write(packet.data, 0, packet.writePos);
                        return null;
                    }

                    @Override
                    final void sendByteValue(byte value) { }

                    /**
                     * Unlinks this connection from the manager's list under the manager's lock,
                     * whether it is the head or further along; if it is not found, the list stays
                     * unchanged. Then stopThread and the base class dispose run, in that order.
                     */
                    @Override
                    final void dispose() {
                        synchronized (this.manager.lock) {
                            if (this.manager.firstConnection != this) {
                                BtConnection conn = this.manager.firstConnection;
                                while (conn != null) {
                                    BtConnection next = conn.next;
                                    if (next == this) {
                                        conn.next = this.next;
                                        break;
                                    }
                                    conn = next;
                                }
                            } else {
                                this.manager.firstConnection = this.next;
                            }
                        }
                        this.stopThread();
                        super.dispose();
                    }

                    /**
                     * Does nothing when connected. With no worker, it starts one; otherwise,
                     * unless onConnected is waiting, it wakes the worker so a failed connection
                     * retries before its 20 s wait ends.
                     */
                    void startThread() {
                        if (this.connected) return;
                        synchronized (this.stateLock) {
                            if (this.threadId == 0) {
                                this.connectRequested = false;
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BtConnection.this.runLoop();
                                    }
                                });
                                // threadId is set under stateLock before start(), so the worker's
                                // first comparison matches its own id.
                                this.threadId = thread.getId();
                                thread.start();
                            } else if (!this.connectRequested) {
                                this.stateLock.notify();
                            }
                        }
                    }

                    /**
                     * Zeroing threadId and notifying under stateLock wakes a waiting worker, which
                     * then exits. release() runs only if connected, and connected is cleared
                     * first. Closing the streams makes a blocked read throw, so the read loop ends
                     * too; the owner is then closed on the calling thread.
                     */
                    void stopThread() {
                        if (this.threadId == 0) return;
                        synchronized (this.stateLock) {
                            this.threadId = 0;
                            this.stateLock.notify();
                        }
                        if (this.connected) {
                            this.connected = false;
                            this.release();
                        }
                        this.resetState();
                        this.closeOwner();
                    }

                    // Throws a checked exception without declaring it
                    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        // The cast to T is unchecked and erased, so the original Throwable is
                        // thrown as is; the RuntimeException return type lets callers write throw
                        // rethrow(t).
                        throw (T) thrown;
                    }
                }
}
