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
}
