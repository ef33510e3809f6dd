/*
 * Opens a network transport for a Channel. openConnection writes the device identification key at
 * the start of the channel's receive queue, picks a UDP or TCP transport from the channel's
 * subtype, attaches it and signals the channel. Each transport runs its own reader thread, which
 * fills pooled Channel.Packet objects and hands them on through forwardPacket, recycling whatever
 * comes back. TCP needs send() to open the socket before transmit() works. UDP needs connect() to
 * bind before send() or transmit(), and disconnect() tears down what those calls created.
 */
package com.PRIDATIA.SMPos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;

public class ConnectionOpener {

    /**
     * The array reference is read once, when the opener is constructed. Later reassignment of
     * identificationKey is not seen here.
     */
    byte[] defaultAddress = AppContext.deviceManager.identificationKey;
    final void openConnection(Channel channel) throws Exception
    {
        // The receive queue is rewound to position 0 and starts with defaultAddress.
        Channel.Packet p = channel.receiveQueue;
        if(p!=null) {
            p.writePos = 0;
            p.writeBytes(defaultAddress);
        }
        Channel.ConnectionTransport ct;
        // Subtype 3 selects UDP and subtype 4 selects TCP; any other value throws the no-device
        // message before the channel gets a transport.
        switch (channel.params.subtype) {
            case 3:
                ct = new UdpConnection();
                break;
            case 4:
                ct = new TcpConnection();
                break;
            default:
                throw new Exception(
                        AppContext.getResourceString(
                                R.string.e_nodevice));
        }

        // The owner is set before setTransport and signalOwner because UDP connect() reads
        // owner.params to choose its port.
        ct.owner = channel;
        channel.setTransport(ct);
        ct.signalOwner();
    }
    /**
     * TCP transport whose connection is made in send(), not connect(); a dedicated thread reads
     * the socket for as long as it stays open.
     */
    private static final class TcpConnection extends Channel.ConnectionTransport {
        private Socket socket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        private Thread readThread = null;
        @Override
        final void disconnect() {
            // Closing the socket also makes a read blocked in readLoop throw, which ends that
            // thread through its catch block.
            Socket s = socket;
            if(s!=null) {
                try {
                    s.close();
                } catch (Exception e) {
                    AppContext.logError(e);
                }
                socket = null;
            }
            inputStream = null;
            outputStream = null;
            readThread = null;
        }

        @Override
        final void connect() { }

        @Override
        final Channel.Packet transmit(Channel.Packet data)
                throws Exception {
            if(socket == null){
                throw new Exception(AppContext.getResourceString(
                        R.string.e_unexpected));
            }
            // Writes the packet from offset 0 up to writePos. Replies arrive on the read thread,
            // so this always returns null, and any packet handed back by forwardPacket(null) is
            // recycled here.
            outputStream.write(data.data,0,data.writePos);
            Channel.Packet result = forwardPacket(null);
            if(result!=null)
                result.recycle();
            return null;
        }

        @Override
        void send(byte[] address, int port) throws IOException {
            InetSocketAddress address2 = new InetSocketAddress(InetAddress.getByAddress(address),port);
            socket = new Socket();
            // The connect attempt fails with an exception after 10000 ms; the streams and the
            // reader thread are only created once it succeeds.
            socket.connect(address2,10000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(socket);
                }
            });
            readThread.start();
        }

        /**
         * Each pass fills a packet from offset 0 with up to 40960 bytes, tags it with the remote
         * address bytes (extra) and port (extraLength), and passes it to forwardPacket. A returned
         * packet is recycled, and a fresh one is obtained on the next pass. Any read error
         * recycles the pending packet and ends the thread.
         */
        private final void readLoop(Socket s) {
            byte[] buffer = null;
            Channel.Packet result = null;
            while (true) {
                try {
                    if (result == null)
                        result = Channel.Packet.obtain();
                    buffer = result.data;
                    int n = inputStream.read(buffer, 0, 40960);
                    // end of stream: the remote side closed the connection, so stop reading
                    if (n == -1) {
                        result.recycle();
                        return;
                    }
                    result.writePos = n;
                    result.extra = socket.getInetAddress().getAddress();
                    result.extraLength = socket.getPort();
                    result = forwardPacket(result);
                    if (result != null)
                        result.recycle();
                    result = null;
                } catch (Exception e) {
                    if (result != null)
                        result.recycle();
                    return;
                }
            }
        }

        @Override
        byte[] receiveUntil(String address) throws UnknownHostException {
            return InetAddress.getByName(address).getAddress();
        }

        @Override
        final void closeOwner(){
            super.closeOwner();
        }
    }

    /**
     * UDP transport: connect() binds a socket and starts a polling receive thread. Until send()
     * names a peer, datagrams from any sender are accepted, and outgoing ones go to each packet's
     * own address.
     */
    private static final class UdpConnection extends Channel.ConnectionTransport {
        @Override
        final void closeOwner(){
            super.closeOwner();
        }
        private DatagramChannel channel = null;

        private InetAddress peer;
        private boolean connected = false;
        private int port;
        @Override
        final void disconnect() {
            // Clearing receiveThread is the stop signal, which the receive loop checks on each 1
            // ms receive timeout.
            receiveThread = null;
            if(datagramSocket!=null){
                // give the receive thread time to notice the shutdown
                try {
                    synchronized (this){
                        this.wait(20);
                    }
                } catch (Exception e) {
                }
                try {
                    datagramSocket.close();
                } catch (Exception e) {
                }
                datagramSocket = null;
            }
            DatagramChannel c = channel;
            if(c!=null){
                try {
                    c.close();
                } catch (Exception e) {
                }
                channel = null;
            }
            connected = false;
        }

        /**
         * Requires connect() to have bound the socket first. From then on, traffic is limited
         * to this peer and port.
         */
        @Override
        void send(byte[] address,int port) throws Exception {
            if(datagramSocket==null)
                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
            peer = InetAddress.getByAddress(address);
            this.port = port;
            connected = true;
        }

        /**
         * Returns the limited-broadcast address (four 0xff bytes), the value transmit() recognizes
         * in order to enable broadcast.
         */
        @Override
        byte[] receive() throws UnknownHostException {
            return InetAddress.getByName("255.255.255.255").getAddress();
        }
        @Override
        byte[] receiveUntil(String address) throws UnknownHostException {
            return InetAddress.getByName(address).getAddress();
        }

        @Override
        final void connect()
                throws IOException {
            // The 1 ms timeout makes the receive loop wake often enough to notice disconnect().
            connected = false;
            channel = DatagramChannel.open();
            datagramSocket = channel.socket();
            datagramSocket.setSoTimeout(1);
            // fall back to any free port when the configured one is taken
            try {
                datagramSocket.bind(new InetSocketAddress((InetAddress) null,
                        owner.params.port));
            } catch (Exception e) {
                owner.params.port = 0;
                datagramSocket.bind(new InetSocketAddress((InetAddress) null,
                        owner.params.port));
            }
            // The bound port is written back, so after a fallback to 0 the params hold the port
            // the system chose.
            owner.params.port = datagramSocket.getLocalPort();
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop(datagramSocket);
                }
            });
            receiveThread.start();
        }

        /**
         * Datagrams land in each packet's buffer at offset 20, up to 800 bytes, leaving the first
         * 20 bytes free; a 100-byte datagram, for example, gives readPos 20 and writePos 120.
         */
        private final void receiveLoop(DatagramSocket s) {
            Channel.Packet result = null;
            DatagramPacket p = null;
            try {
                while (true) {
                    result = Channel.Packet.obtain();
                    if (p == null)
                        p = new DatagramPacket(result.data, 20, 800);
                    else p.setData(result.data, 20, 800);
                    // once connected, only packets from the peer are accepted
                    while(true) {
                        try {
                            s.receive(p);
                            // The sender match compares address hash codes and the port. A
                            // datagram that does not match is dropped, and the inner loop receives
                            // again into the same packet.
                            if (!connected || (p.getAddress().hashCode() == peer.hashCode()
                                    && p.getPort() == port)) {
                                break;
                            }
                        } catch (SocketTimeoutException e) {
                            if (receiveThread == null)
                                return;
                        }
                    }
                    result.writePos = 20 + p.getLength();
                    result.readPos = 20;
                    result.extra = p.getAddress().getAddress();
                    result.extraLength = p.getPort();
                    result = forwardPacket(result);
                    if (result != null)
                        result.recycle();
                    result = null;
                }
            } catch (Exception e) {
                // Pointing the DatagramPacket at a throwaway array detaches it from the pooled
                // buffer before that buffer is recycled.
                if(p!=null){
                    try {
                        p.setData(new byte[1]);
                    } catch (Exception ex) {
                    }
                }
                if (result != null) {
                    result.recycle();
                    result = null;
                }
            }
        }

        private DatagramSocket datagramSocket = null;
        private Thread receiveThread = null;
        /**
         * Reused across calls; each send replaces only its data, address and port.
         */
        private DatagramPacket sendPacket = null;
        @Override
        final Channel.Packet transmit(final Channel.Packet data)
                throws Exception {
            DatagramSocket socket = datagramSocket;
            if (socket == null) {
                throw new Exception(
                        AppContext.getResourceString(R.string.e_unexpected));
            }

            if(sendPacket==null){
                // The payload is the bytes from offset 20 up to writePos, matching the layout
                // receiveLoop produces; writePos 120, for example, sends 100 bytes.
                sendPacket = new DatagramPacket(data.data,20,data.writePos-20);
            } else {
                sendPacket.setData(data.data,20,data.writePos-20);
            }
            // Before send() sets a peer, each packet carries its own destination in extra (address
            // bytes) and extraLength (port). Broadcast is enabled only when all four address bytes
            // are 0xff.
            if(!connected) {
                sendPacket.setAddress(InetAddress.getByAddress(data.extra));
                if(data.extra[0] == (byte)0xff
                    && data.extra[1] == (byte)0xff
                    && data.extra[2] == (byte)0xff
                    && data.extra[3] == (byte)0xff)
                    socket.setBroadcast(true);
                else
                    socket.setBroadcast(false);
                sendPacket.setPort(data.extraLength);
            } else {
                sendPacket.setAddress(peer);
                sendPacket.setPort(port);
            }

            socket.send(sendPacket);
            return null;
        }
    }
    ConnectionOpener(){

    }
}
