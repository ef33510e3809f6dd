/*
 * Manages one device connection for the app: a Channel picks how to reach the device from its
 * ConnectionParams, holds the ConnectionTransport that does the actual I/O, and forwards writes,
 * reads and packet exchanges to it. Channels of type 3 wait in a static linked list of pending
 * sessions, guarded by sessionLock, until findOpen matches an incoming device to one of them and a
 * transport is attached with setTransport. Incoming data arrives as pooled Packet buffers, which
 * enqueue links into a bounded queue under queueLock, waking waiters with notifyAll. The ready and
 * connected flags decide which calls succeed, and close and unregister tear that state down.
 */
package com.PRIDATIA.SMPos;

class Channel {
    /**
     * Head of the singly linked list of pending sessions, threaded through nextOpen; it is only
     * read or changed while holding sessionLock.
     */
    private static Channel sessionHead;

    private static final Object sessionLock;

    static {
        sessionHead = null;
        sessionLock = new Object();
    }

    ConnectionParams params;

    /**
     * Set by signalReady and cleared by close; each of those wakes waiters on queueLock when the
     * flag actually changes.
     */
    volatile boolean ready = false;

    int retryCount;

    /**
     * True only after the transport's connect has returned normally, and cleared again by
     * stopTransport or close; write, read, readUntil, exchange, sendByte and enqueue all check it
     * first.
     */
    volatile boolean connected = false;

    /**
     * Gate for enqueue: packets are queued only while this is true. startReceiving sets it and
     * clearQueue clears it.
     */
    volatile boolean writable = false;

    volatile boolean waiting = false;

    int lastResult;

    /**
     * Head of the received-packet queue, linked through Packet.next and guarded by queueLock;
     * enqueue caps it at 101 packets.
     */
    Packet receiveQueue = null;

    /**
     * Monitor for the receive queue and the ready flag. Waiters on it are woken by enqueue when
     * the queue was empty, by signalReady and by close.
     */
    Object queueLock = new Object();

    /**
     * The I/O backend. It is null until setTransport, and is reset to null by unregister or, for
     * type 3 channels, by close.
     */
    private ConnectionTransport transport = null;

    /**
     * Link to the next channel in the pending-session list headed by sessionHead.
     */
    private Channel nextOpen;

    /**
     * Calls unregister first, which takes this channel off the pending list and disposes any old
     * transport, so a repeated request does not link the channel twice. params.type then selects
     * the route. Types 2 and 4 throw e_cantconnect when their manager is null, and so does an
     * unknown type.
     */
    void requestTransport() throws Exception {
        unregister();

        switch (this.params.type) {
            case 0: {
                AppContext.screenHandler.connect(this);

                break;
            }

            case 1: {
                AppContext.networkOpener.openConnection(this);

                break;
            }

            case 2: {
                if (AppContext.bluetoothManager != null) {
                    AppContext.bluetoothManager.addConnection(this);

                    break;
                }

                throw new Exception(AppContext.getResourceString(R.string.e_cantconnect));
            }

            case 3: {
                // Registers as a pending session until a matching device shows up
                synchronized (sessionLock) {
                    // Pushes onto the front of the list, so findOpen meets the most recently
                    // requested session first.
                    this.nextOpen = sessionHead;

                    sessionHead = this;
                }

                // The scan starts after the lock is released; findOpen is the lookup that can pair
                // a found device with this pending channel.
                AppContext.screenHandler.scanDevices();

                break;
            }

            case 4: {
                if (AppContext.deviceManager != null) {
                    AppContext.deviceManager.open(this);

                    break;
                }

                throw new Exception(AppContext.getResourceString(R.string.e_cantconnect));
            }

            case 5: {
                // A serial device: the serial-port transport of DeviceManager (as for type 4).
                AppContext.deviceManager.open(this);

                break;
            }

            default: {
                throw new Exception(AppContext.getResourceString(R.string.e_cantconnect));
            }
        }
    }

    /**
     * Turns off queueing by setting writable and waiting to false, then returns every queued
     * packet to the pool. Each packet is unlinked before recycle, so the queue never points at a
     * pooled buffer.
     */
    final void clearQueue() {
        synchronized (this.queueLock) {
            this.writable = false;
            this.waiting = false;

            Packet buffer = this.receiveQueue;

            while (buffer != null) {
                this.receiveQueue = buffer.next;

                buffer.recycle();

                buffer = this.receiveQueue;
            }
        }
    }

    final void stopTransport() {
        // connected is cleared before disconnect, so concurrent write, read and enqueue calls are
        // refused even if disconnect blocks or throws.
        this.connected = false;

        ConnectionTransport t = this.transport;

        if (t != null) {
            t.disconnect();
        }
    }

    /**
     * Ensures ready is set. With a transport attached, it runs the onConnected hook while the
     * channel is not ready, then signals readiness itself if the hook did not. With no transport
     * it throws e_nodevice for a type 3 channel still waiting for a device, and e_unexpected
     * otherwise.
     */
    final void awaitReady() throws Exception {
        ConnectionTransport t = this.transport;

        if (t == null) {
            ConnectionParams p = this.params;

            if (p != null && p.type == 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
            }

            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        if (this.ready) {
            return;
        }

        t.onConnected();

        if (!this.ready) {
            this.signalReady();
        }
    }

    /**
     * Forwards to the transport's onResume hook, which does nothing in the base
     * ConnectionTransport. It throws e_nodevice when no transport is attached.
     */
    final void resumeTransport() throws Exception {
        ConnectionTransport t = this.transport;

        if (t == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }

        t.onResume();
    }

    /**
     * Needs both connected and an attached transport; otherwise it throws e_unexpected and sends
     * nothing. The base transport's send also throws e_unexpected, so only transports that
     * override it can write.
     */
    final void write(byte[] data, int length) throws Exception {
        if (this.connected) {
            ConnectionTransport t = this.transport;

            if (t != null) {
                t.send(data, length);

                return;
            }
        }

        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
    }

    /**
     * Uses the same gate as write and returns whatever the transport's receive produces.
     */
    final byte[] read() throws Exception {
        if (this.connected) {
            ConnectionTransport t = this.transport;

            if (t != null) {
                return t.receive();
            }
        }

        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
    }

    /**
     * Same gate as read. The terminator is passed through to the transport, whose base version
     * throws e_unexpected.
     */
    final byte[] readUntil(String terminator) throws Exception {
        if (this.connected) {
            ConnectionTransport t = this.transport;

            if (t != null) {
                return t.receiveUntil(terminator);
            }
        }

        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
    }

    /**
     * notifyAll fires only on the false-to-true change, so repeated signals do not wake waiters
     * again.
     */
    void signalReady() {
        synchronized (this.queueLock) {
            boolean wasReady = this.ready;

            this.ready = true;

            if (!wasReady) {
                this.queueLock.notifyAll();
            }
        }
    }

    void stopIfConnected() {
        if (this.connected) {
            this.stopTransport();
        }
    }

    /**
     * Tears the channel down in two steps with separate catches, so a failure in the first still
     * runs the second. Type 3 channels dispose and drop their transport. Then ready and connected
     * are cleared under queueLock and the queue is emptied, and waiters are woken only if the
     * channel had been ready.
     */
    void close() {
        try {
            ConnectionParams p = this.params;

            if (p != null && p.type == 3) {
                ConnectionTransport t = this.transport;

                if (t != null) {
                    t.dispose();

                    this.transport = null;
                }
            }
        }

        catch (Exception e) {
            AppContext.logError(e);
        }

        try {
            synchronized (this.queueLock) {
                boolean wasReady = this.ready;

                this.ready = false;

                this.connected = false;

                if (wasReady) {
                    this.queueLock.notifyAll();
                }
            }

            // Runs after leaving the synchronized block; clearQueue takes queueLock again itself.
            this.clearQueue();
        }

        catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * Always returns null. With no connection the packet is returned untouched. A null packet only
     * calls startReceiving. Empty packets (writePos 0), or any packet while not writable, go back
     * to the pool.
     */
    Packet enqueue(Packet packet) {
        if (!this.connected) {
            return null;
        }

        if (packet == null) {
            this.startReceiving();

            return null;
        }

        synchronized (this.queueLock) {
            if (this.writable && packet.writePos != 0) {
                tail:
                {
                    // Cleared because Packet.obtain does not reset next, so a reused buffer can
                    // still carry a link from an earlier use.
                    packet.next = null;

                    Packet head = this.receiveQueue;

                    if (head == null) {
                        this.receiveQueue = packet;

                        // Only the change from empty to non-empty wakes readers; appends to a
                        // non-empty queue do not notify.
                        this.queueLock.notifyAll();

                        break tail;
                    }

                    // The walk counts the links after the head, so count is the queue length minus
                    // one, and a packet is appended while count is under 100. Example: with 100
                    // queued, count is 99 and the packet becomes the 101st; with 101 queued, count
                    // is 100 and the packet is recycled.
                    int count = 0;

                    while (head.next != null) {
                        count++;

                        head = head.next;
                    }

                    if (count < 100) {
                        head.next = packet;

                        break tail;
                    }

                    // Queue is full: drop the packet back into the pool
                    packet.recycle();
                }
            } else {
                packet.recycle();
            }
        }

        return null;
    }

    /**
     * Turns writable on only when waiting is already true; otherwise the call has no effect.
     */
    void startReceiving() {
        synchronized (this.queueLock) {
            if (this.waiting) {
                this.writable = true;
            }
        }
    }

    /**
     * After the transport's connect returns normally, the channel is marked connected.
     */
    void startTransport() throws Exception {
        // setTransport must be called first; otherwise e_nodevice is thrown and the channel stays
        // not connected.
        ConnectionTransport t = this.transport;

        if (t == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }

        t.connect();

        this.connected = true;
    }

    /**
     * Returns null without touching the transport when not connected. Any exception from transmit
     * reaches the caller through sneakyThrow, so callers can get checked exceptions even though
     * none is declared.
     */
    Packet exchange(Packet packet) {
        try {
            if (!this.connected) {
                return null;
            }

            ConnectionTransport t = this.transport;

            if (t == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
            }

            return t.transmit(packet);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unlike write, a disconnected channel makes this a silent no-op rather than an error. The
     * base transport's sendByteValue also does nothing.
     */
    final void sendByte(byte value) throws Exception {
        if (!this.connected) {
            return;
        }

        ConnectionTransport t = this.transport;

        if (t == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        }

        t.sendByteValue(value);
    }

    /**
     * Only assigns the field; it neither sets the transport's owner nor connects it.
     */
    final void setTransport(ConnectionTransport transport) {
        this.transport = transport;
    }

    /**
     * Removes this channel from the pending list, then releases any transport: it stops the
     * transport if the channel is ready, disposes it, clears the field and calls close. With no
     * transport it returns right after the list update.
     */
    final void unregister() {
        synchronized (sessionLock) {
            Channel prev = sessionHead;

            if (prev != this) {
                Channel current;

                // When this channel is not the head, the loop stops with prev as its predecessor,
                // or with null if it is not in the list, in which case the list is left unchanged.
                for (; prev != null; ) {
                    current = prev.nextOpen;

                    if (current == this) {
                        break;
                    }

                    prev = current;
                }

                if (prev != null) {
                    prev.nextOpen = this.nextOpen;
                }
            }

            else {
                sessionHead = this.nextOpen;
            }
        }

        ConnectionTransport t = this.transport;

        if (t == null) {
            return;
        }

        // Only a ready channel is stopped, and stopIfConnected also requires connected.
        if (this.ready) {
            this.stopIfConnected();
        }

        t.dispose();

        this.transport = null;

        this.close();
    }

    // Finds a pending session without a transport, first by USB ids, then by subtype
    final static Channel findOpen(short vendorId, short productId, byte subtype, String address) {
        ConnectionParams p;
        String baseAddr;

        synchronized (sessionLock) {

        for (Channel ch = sessionHead; ch != null; ch = ch.nextOpen) {
            // Only channels without a transport qualify, so a session that is already paired is
            // skipped. Params built with the type and subtype constructors keep vendorId and
            // productId at 0, so they match a lookup with ids 0.
            if (ch.transport == null && (p = ch.params) != null
                    && p.vendorId == vendorId && p.productId == productId) {
                // The address filter applies only when both addresses are non-null: the given
                // address must begin with the session's address. So a session address "AB" accepts
                // "AB12" but not "AC12".
                if (address != null && (baseAddr = p.address) != null && !address.startsWith(baseAddr)) {
                    continue;
                }

                return ch;
            }
        }

        // A subtype of -1 skips the second pass. Sessions made by the vendor/product constructor
        // carry subtype -1 themselves, so only the id pass can find them.
        if (subtype == -1) {
            return null;
        }

        for (Channel ch = sessionHead; ch != null; ch = ch.nextOpen) {
            if (ch.transport == null && (p = ch.params) != null && subtype == p.subtype) {
                if (address != null && (baseAddr = p.address) != null && !address.startsWith(baseAddr)) {
                    continue;
                }

                return ch;
            }
        }

        return null;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The declared
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Settings record read by Channel: type picks the route in requestTransport, while vendorId,
     * productId, subtype and address are the keys findOpen matches on. Every field except timeout
     * (10) defaults to 0 or null.
     */
    static final class ConnectionParams {
        byte type;

        byte subtype;

        short vendorId = 0;

        short productId = 0;

        String address = null;

        int port = 0;

        int baudRate = 0;

        int speed = 0;

        byte parity = 0;

        int dataBits = 0;

        int timeout = 10;

        int retries = 0;

        int lastError = 0;

        /**
         * Stop bits of a serial port.
         */
        int stopBits = 0;

        ConnectionParams(byte type, byte subtype) {
            this.type = type;

            this.subtype = subtype;
        }

        ConnectionParams(byte type, byte subtype, int speed) {
            this.type = type;

            this.subtype = subtype;

            this.speed = speed;
        }

        /**
         * Builds a type 3 pending-session key; subtype -1 keeps it out of findOpen's subtype pass.
         */
        ConnectionParams(short vendorId, short productId, String address) {
            this.type = 3;

            this.subtype = -1;

            this.vendorId = vendorId;

            this.productId = productId;

            this.address = address;
        }
    }

    /**
     * Base class for device backends. connect, disconnect and transmit must be implemented. send,
     * receive and receiveUntil default to throwing e_unexpected, and the other hooks default to
     * doing nothing.
     */
    static abstract class ConnectionTransport {
        /**
         * Must be set before forwardPacket is used, which dereferences it without a null check.
         */
        Channel owner = null;

        abstract void disconnect();

        void onConnected() throws Exception {
        }

        void onResume() throws Exception {
        }

        abstract void connect() throws Exception;

        void send(byte[] data, int length) throws Exception {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        byte[] receive() throws Exception {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        byte[] receiveUntil(String terminator) throws Exception {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        /**
         * Marks the owner ready once; a null owner or one that is already ready is left alone.
         */
        void signalOwner() {
            Channel channel = this.owner;

            if (channel != null && !channel.ready) {
                this.owner.signalReady();
            }
        }

        /**
         * Stops the owner's connection if it is ready, then closes it through closeOwner, which
         * checks ready again.
         */
        void release() {
            Channel channel = this.owner;

            if (channel != null && channel.ready) {
                this.owner.stopIfConnected();
            }

            this.closeOwner();
        }

        void closeOwner() {
            Channel channel = this.owner;

            if (channel != null && channel.ready) {
                this.owner.close();
            }
        }

        void dispose() {
        }

        abstract Packet transmit(Packet packet) throws Exception;

        void sendByteValue(byte value) throws Exception {
        }

        /**
         * Hands incoming data to the owner's queue; enqueue returns null on every path.
         */
        Packet forwardPacket(Packet packet) {
            return this.owner.enqueue(packet);
        }
    }

    /**
     * Pooled 40960-byte buffer. next links the receive queue and nextPooled links the free pool. No
     * bounds checks: positions past 40960 throw ArrayIndexOutOfBoundsException.
     */
    static final class Packet {
        /**
         * Top of the free list, linked through nextPooled and guarded by poolLock, so buffers are
         * reused last-in, first-out.
         */
        private static Packet pool;

        private static final Object poolLock;

        static {
            pool = null;
            poolLock = new Object();
        }

        byte[] data;

        int length;

        int writePos;

        int readPos;

        byte[] extra;

        int extraLength;

        Packet next;

        /**
         * Blocks a double recycle. Without it the same buffer could be linked into the pool twice
         * and handed to two callers.
         */
        private boolean pooled = false;

        private Packet nextPooled;

        Packet() {
            this.data = new byte[40960];
        }

        /**
         * Pops a pooled buffer or allocates a new one, then resets length and both positions.
         * next, extra and extraLength keep their old values.
         */
        static final Packet obtain() {
            Packet buffer;

            synchronized (poolLock) {
                if (pool != null) {
                    buffer = pool;

                    pool = pool.nextPooled;

                    buffer.pooled = false;
                } else {
                    buffer = new Packet();
                }
            }

            buffer.length = 0;

            buffer.writePos = buffer.readPos = 0;

            return buffer;
        }

        /**
         * Does nothing if the buffer is already pooled. The data array is kept, so old contents
         * remain until they are overwritten.
         */
        final synchronized void recycle() {
            synchronized (poolLock) {
                if (this.pooled) {
                    return;
                }

                this.nextPooled = pool;

                pool = this;

                this.pooled = true;
            }
        }

        /**
         * Reads advance readPos without checking writePos; remaining gives the count still unread.
         */
        final byte readByte() {
            return this.data[this.readPos++];
        }

        final void readBytes(byte[] buffer) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = this.data[this.readPos++];
            }
        }

        final void readBytesRange(byte[] buffer, int offset, int count) {
            for (int i = 0; i < count; i++) {
                buffer[i + offset] = this.data[this.readPos++];
            }
        }

        /**
         * Little-endian: bytes 78 56 34 12 give 0x12345678. The top byte needs no mask because
         * shifting by 24 pushes its sign-extended bits out of the int.
         */
        final int readInt() {
            return this.data[this.readPos++] & 255 | (this.data[this.readPos++] << 8 & 0xff00) | (this.data[this.readPos++] << 16 & 0xff0000) | (this.data[this.readPos++] << 24);
        }

        /**
         * Little-endian 16-bit: bytes 34 12 give 0x1234. Values of 0x8000 and above come back
         * negative after the cast.
         */
        final short readShort() {
            return (short) (this.data[this.readPos++] & 255 | (this.data[this.readPos++] << 8 & 0xff00));
        }

        final void writeByte(int value) {
            this.data[this.writePos++] = (byte) value;
        }

        final void writeBytes(byte[] buffer) {
            for (int i = 0; i < buffer.length; i++) {
                this.data[this.writePos++] = buffer[i];
            }
        }

        final void writeBytesRange(byte[] buffer, int offset, int count) {
            for (int i = 0; i < count; i++) {
                this.data[this.writePos++] = buffer[i + offset];
            }
        }

        /**
         * Little-endian, matching readInt: 0x12345678 is written as 78 56 34 12.
         */
        final void writeInt(int value) {
            this.data[this.writePos++] = (byte) value;

            this.data[this.writePos++] = (byte) (value >> 8);

            this.data[this.writePos++] = (byte) (value >> 16);

            this.data[this.writePos++] = (byte) (value >> 24);
        }

        /**
         * Writes eight bytes, lowest byte first.
         */
        final void writeLong(long value) {
            this.data[this.writePos++] = (byte) value;

            this.data[this.writePos++] = (byte) (value >> 8);

            this.data[this.writePos++] = (byte) (value >> 16);

            this.data[this.writePos++] = (byte) (value >> 24);

            this.data[this.writePos++] = (byte) (value >> 32);

            this.data[this.writePos++] = (byte) (value >> 40);

            this.data[this.writePos++] = (byte) (value >> 48);

            this.data[this.writePos++] = (byte) (value >> 56);
        }

        /**
         * Writes only the low 16 bits, lowest first; any higher bits of value are dropped.
         */
        final void writeShort(int value) {
            this.data[this.writePos++] = (byte) value;

            this.data[this.writePos++] = (byte) (value >> 8);
        }

        /**
         * Writes a fixed-width field of exactly maxLen bytes: at most maxLen - 1 encoded bytes,
         * then zero padding, so the text always ends in a zero when maxLen is at least 1. Example:
         * a value that encodes to 3 bytes with maxLen 5 gives those 3 bytes and two zeros, while
         * one that encodes to 8 bytes is cut to 4 plus one zero. A null or empty value writes
         * maxLen zeros.
         */
        final void writeString(String value, int maxLen) {
            int i = 0;

            if (value != null && !value.isEmpty()) {
                byte[] buffer = value.getBytes(AppContext.defaultCharset);

                for (i = 0; i < buffer.length && i < maxLen - 1; i++) {
                    this.data[this.writePos++] = buffer[i];
                }
            }

            for (; i < maxLen; i++) {
                this.data[this.writePos++] = 0;
            }
        }

        /**
         * Bytes written but not yet read.
         */
        final int remaining() {
            return this.writePos - this.readPos;
        }
    }
}
