package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fiscal printers played for the tests on loopback (NetworkPrinter): each reads the frames its
 * driver writes and answers them in the frame the driver reads, with an all-clear status and the
 * few reply fields the driver parses.
 */
final class FiscalDevices {

    private FiscalDevices() {
    }

    /**
     * Exellio (FiscalPrinterDriver): 01 len seq cmd data 05 bcc 03 in; 01 len seq cmd data 04
     * status(6) 05 bcc 03 out, the checksum over bytes 1 to 05 as four nibbles + 0x30.
     * Command 107 answers an article lookup (R) as unknown, the line length (I) as 36 and the
     * article programming (P) with P.
     */
    static final NetworkPrinter.Device EXELLIO = (in, out) -> {
        while (true) {
            int b;
            while ((b = in.read()) != 0x01) {
                if (b < 0) {
                    return;
                }
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while ((b = in.read()) != 0x05) {
                if (b < 0) {
                    return;
                }
                frame.write(b);
            }
            for (int i = 0; i < 5; i++) {
                in.read();
            }
            byte[] f = frame.toByteArray();
            int seq = f[1];
            int cmd = f[2] & 0xFF;
            String params = new String(f, 3, f.length - 3, StandardCharsets.ISO_8859_1);
            String data = "";
            if (cmd == 107) {
                data = params.startsWith("I") ? "36" : params.startsWith("P") ? "P" : "F";
            } else if (cmd == 62) {
                data = "16-12-26 14:05:00";
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(data.length() + 0x2B);
            r.write(seq);
            r.write(cmd);
            r.write(data.getBytes(StandardCharsets.ISO_8859_1));
            r.write(4);
            r.write(new byte[6]);
            r.write(5);
            int sum = 0;
            for (byte x : r.toByteArray()) {
                sum += x & 0xFF;
            }
            byte[] reply = new byte[r.size() + 6];
            reply[0] = 1;
            System.arraycopy(r.toByteArray(), 0, reply, 1, r.size());
            for (int i = 0; i < 4; i++) {
                reply[r.size() + 1 + i] = (byte) (0x30 + ((sum >> (12 - 4 * i)) & 0xF));
            }
            reply[reply.length - 1] = 3;
            Thread.sleep(20);
            out.write(reply);
            out.flush();
        }
    };

    /**
     * Mini (MiniFiscalDriver): ESC lenLo lenHi cmdHi cmdLo data crcLo crcHi in; status 6, the same
     * length, command and answer data, CRC out (CRC as MiniFiscalDriver.crc16 over the frame).
     * Answers the model (22064) as MINI-FP5, the status word (18259, 22 bytes) with a closed
     * check and the counter set (0x80), the clock (14641), table reads (12337) as four zero bytes
     * (the report code 0), and takes every other command with no data.
     */
    static final NetworkPrinter.Device MINI = (in, out) -> {
        while (true) {
            int b;
            while ((b = in.read()) != 27) {
                if (b < 0) {
                    return;
                }
            }
            int len = in.read() | in.read() << 8;
            byte[] f = new byte[len + 2];
            for (int i = 0; i < f.length; i++) {
                f[i] = (byte) in.read();
            }
            int cmd = (f[0] & 0xFF) << 8 | f[1] & 0xFF;
            byte[] data = new byte[0];
            if (cmd == 22064) {
                data = java.util.Arrays.copyOf("MINI-FP5".getBytes(StandardCharsets.ISO_8859_1), 32);
            } else if (cmd == 18259) {
                data = new byte[22];
                data[0] = (byte) 0x80;
            } else if (cmd == 14641) {
                data = new byte[] {0, 5, 14, 16, 12, (byte) 0xEA, 7};
            } else if (cmd == 12337) {
                data = new byte[4];
            } else if (cmd == 14128) {
                data = new byte[64];
            }
            byte[] r = new byte[data.length + 7];
            r[0] = 6;
            r[1] = (byte) (data.length + 2);
            r[2] = (byte) ((data.length + 2) >> 8);
            r[3] = f[0];
            r[4] = f[1];
            System.arraycopy(data, 0, r, 5, data.length);
            int crc = 0;
            for (int i = 0; i < r.length - 2; i++) {
                int x = (crc ^ (r[i] & 0xFF)) & 0xFFFF;
                int y = (x << 4 ^ x) & 0xFF;
                crc = (x >> 8 ^ y << 8 ^ y << 3 ^ y >> 4) & 0xFFFF;
            }
            r[r.length - 2] = (byte) crc;
            r[r.length - 1] = (byte) (crc >> 8);
            Thread.sleep(20);
            out.write(r);
            out.flush();
        }
    };

    /**
     * ICS (FiscalPrinterDriver2): DLE STX seq cmd data chk DLE ETX in, DLE doubled inside and
     * seq + data + chk = 0 mod 256; ACK then DLE STX seq cmd status(0) error(0) status(0) answer chk
     * DLE ETX out. The status (command 0) carries the 36-byte fixed part, four empty optional
     * fields and the model MG-01; every other command is taken with no answer data. An item
     * (command 20) is first answered busy (SYN, 22), then ACK and the reply.
     */
    static final NetworkPrinter.Device ICS = (in, out) -> {
        while (true) {
            int b;
            while ((b = in.read()) != 2) {
                if (b < 0) {
                    return;
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                b = in.read();
                if (b == 16 && (b = in.read()) == 3) {
                    break;
                }
                body.write(b);
            }
            byte[] f = body.toByteArray();
            byte[] data = new byte[0];
            if (f[1] == 0) {
                data = java.util.Arrays.copyOf(new byte[0], 45);
                System.arraycopy("MG-01".getBytes(StandardCharsets.ISO_8859_1), 0, data, 40, 5);
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(new byte[] {f[0], f[1], 0, 0, 0});
            r.write(data);
            int sum = 0;
            for (byte x : r.toByteArray()) {
                sum += x;
            }
            r.write(-sum);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (f[1] == 20) {
                frame.write(22);
            }
            frame.write(new byte[] {6, 16, 2});
            for (byte x : r.toByteArray()) {
                frame.write(x);
                if (x == 16) {
                    frame.write(16);
                }
            }
            frame.write(new byte[] {16, 3});
            Thread.sleep(20);
            out.write(frame.toByteArray());
            out.flush();
        }
    };

    /**
     * Mariya (MariyaPrinter, network mode): FD cmd(4) data len FE crcLo crcHi in; for each command
     * the frames WAIT, the command echoed with its answer, DONE and READY out, each FD payload
     * (payload length + 1) FE and, after the first command (CSIN), the CRC as the driver checks it
     * (seed 0x2C6A over payload, length and FE); two filler bytes follow the first command's
     * frames. The state (CONF) answers 148 bytes: no check open, the document counter (12 digits
     * at 90, one up with each check closed by its total, comp) and digits for the rest.
     */
    static final NetworkPrinter.Device MARIYA = (in, out) -> {
        boolean crc = false;
        int documents = 1;
        while (true) {
            int b;
            while ((b = in.read()) != 0xFD) {
                if (b < 0) {
                    return;
                }
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while ((b = in.read()) != 0xFE) {
                frame.write(b);
            }
            in.read();
            in.read();
            String cmd = new String(frame.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1);
            byte[] answer = new byte[0];
            if (cmd.equals("CONF")) {
                answer = new byte[148];
                java.util.Arrays.fill(answer, (byte) '0');
                answer[77] = 0;
                System.arraycopy(String.format("%012d", documents).getBytes(StandardCharsets.ISO_8859_1), 0, answer, 90, 12);
            } else if (cmd.equals("comp")) {
                documents++;
            } else if (cmd.equals("GETD")) {
                answer = "20261216140500".getBytes(StandardCharsets.ISO_8859_1);
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            for (byte[] p : new byte[][] {"WAIT".getBytes(StandardCharsets.ISO_8859_1),
                    (cmd + new String(answer, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1),
                    "DONE".getBytes(StandardCharsets.ISO_8859_1), "READY".getBytes(StandardCharsets.ISO_8859_1)}) {
                r.write(0xFD);
                r.write(p);
                r.write(p.length + 1);
                r.write(0xFE);
                if (crc) {
                    int c = 0x2C6A;
                    byte[] all = java.util.Arrays.copyOf(p, p.length + 2);
                    all[p.length] = (byte) (p.length + 1);
                    all[p.length + 1] = (byte) 0xFE;
                    for (byte x : all) {
                        int u = c ^ x & 0xFF;
                        int v = (u << 4 ^ u) & 0xFF;
                        c = (u >> 8 ^ v << 8 ^ v << 3 ^ v >> 4) & 0xFFFF;
                    }
                    r.write(c);
                    r.write(c >> 8);
                }
            }
            if (!crc) {
                r.write(new byte[2]);
                crc = true;
            }
            Thread.sleep(20);
            out.write(r.toByteArray());
            out.flush();
        }
    };
}
