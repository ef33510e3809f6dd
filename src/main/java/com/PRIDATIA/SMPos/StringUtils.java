package com.PRIDATIA.SMPos;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Text and number helpers shared by the whole app.
 *
 * Units: money is a long in kopecks and is written "units.NN" with a dot and no grouping;
 * quantities are in thousandths; percents in hundredths of a percent. The parsers accept '.'
 * and ',' as the separator, never throw, and report a bad text by returning 0 and setting
 * {@link #error}, which callers read on the next line.
 *
 * Compact time values: the int time codes that the check session (CacheSyncer: createdTime,
 * firstReceiptTime, lastReceiptTime, closedTime, timeCode, timeAlt, beginDate), the goods items
 * (createdAt, updatedAt, receivedAt, expiresAt), the 8 hex digits that start a protocol file name
 * and Basket's file checksums carry are unsigned 32-bit Unix seconds (UTC). toMillis and
 * expandChecksum turn such a code into milliseconds, checksumOf turns milliseconds into a code.
 * 0 stays 0.
 */
final class StringUtils {

    private StringUtils() {
    }

    /** Set by every parse method: true when the last parse failed, false when it succeeded. */
    static volatile boolean error;

    // ---------------------------------------------------------------- parsing

    /**
     * Fixed-point text to a long scaled by 10^decimals ("1.234", 3 gives 1234). An optional
     * leading '-' (only when signed), spaces after it, digits with at most one '.' or ',' and up to
     * decimals fraction digits ("12." is valid). Bad text or a value above max gives 0 and error.
     */
    static long parseNumber(String text, long max, int decimals, boolean signed) {
        Long value = scan(text, max, decimals, signed);
        error = value == null;
        return value == null ? 0L : value;
    }

    /** parseNumber without the flag: the value, or null for bad text. */
    private static Long scan(String text, long max, int decimals, boolean signed) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int i = 0;
        int n = s.length();
        boolean negative = false;
        if (i < n && s.charAt(i) == '-') {
            if (!signed) {
                return null;
            }
            negative = true;
            i++;
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
        }
        long value = 0L;
        int digits = 0;
        int fraction = -1;
        try {
            for (; i < n; i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    if (fraction >= 0) {
                        if (fraction >= decimals) {
                            return null;
                        }
                        fraction++;
                    }
                    value = Math.addExact(Math.multiplyExact(value, 10L), c - '0');
                    digits++;
                } else if ((c == '.' || c == ',') && fraction < 0 && decimals > 0) {
                    fraction = 0;
                } else {
                    return null;
                }
            }
            if (digits == 0) {
                return null;
            }
            for (int k = Math.max(fraction, 0); k < decimals; k++) {
                value = Math.multiplyExact(value, 10L);
            }
        } catch (ArithmeticException e) {
            return null;
        }
        if (value > max) {
            return null;
        }
        return negative ? -value : value;
    }

    /** Money text to kopecks: "12" 1200, "12,5" 1250. */
    static long parseMoney(String text) {
        return parseNumber(text, Long.MAX_VALUE, 2, true);
    }

    /** Quantity text to thousandths: "1" 1000, "-1" -1000, "- 3" -3000. */
    static long parseQuantity(String text) {
        return parseNumber(text, Long.MAX_VALUE, 3, true);
    }

    /** Percent text to hundredths of a percent: "10" 1000; the callers bound the range. */
    static int parsePercent(String text) {
        return (int) parseNumber(text, Integer.MAX_VALUE, 2, false);
    }

    /** Plain signed integer. */
    static long parseLong(String text) {
        return parseNumber(text, Long.MAX_VALUE, 0, true);
    }

    /** Digits with at most one separator and up to decimals fraction digits, no sign. */
    private static boolean isDecimal(String text, int decimals) {
        if (text == null) {
            return false;
        }
        int digits = 0;
        int fraction = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                if (fraction >= 0 && ++fraction > decimals) {
                    return false;
                }
            } else if ((c == '.' || c == ',') && fraction < 0 && decimals > 0) {
                fraction = 0;
            } else {
                return false;
            }
        }
        return digits > 0;
    }

    /** A money entry in progress: "12", "12.", "0,5", "12.34". */
    static boolean isMoney(String text) {
        return isDecimal(text, 2);
    }

    /** A quantity entry in progress, up to 3 fraction digits. */
    static boolean isQuantity(String text) {
        return isDecimal(text, 3);
    }

    /** A percent entry in progress, up to 2 fraction digits (formatPercent's text passes). */
    static boolean isPercent(String text) {
        return isDecimal(text, 2);
    }

    /** Digits only. */
    static boolean isNumber(String text) {
        return isDecimal(text, 0);
    }

    // ---------------------------------------------------------------- number text

    /** value / 10^decimals with exactly decimals fraction digits, sign kept, no grouping. */
    static String padNumber(long value, int decimals) {
        if (decimals <= 0) {
            return Long.toString(value);
        }
        return BigDecimal.valueOf(value, decimals).toPlainString();
    }

    /** Kopecks to "units.NN": 123456 "1234.56", -5 "-0.05". */
    static String formatMoney(long kopecks) {
        return padNumber(kopecks, 2);
    }

    /** Thousandths to text: 2000 "2", 1500 "1.500". */
    static String formatQuantity(long thousandths) {
        if (thousandths % 1000L == 0L) {
            return Long.toString(thousandths / 1000L);
        }
        return padNumber(thousandths, 3);
    }

    /** Hundredths of a percent to "units.NN", without the '%'. */
    static String formatPercent(long hundredths) {
        return padNumber(hundredths, 2);
    }

    /** Quantity and unit price of a line: "1.500 x 19.99". */
    static String formatLine(long quantity, long price) {
        return formatQuantity(quantity) + " x " + formatMoney(price);
    }

    /** formatLine plus the line sum: "1.500 x 19.99 = 29.99". */
    static String formatSaleLine(long quantity, long price, long sum) {
        return formatLine(quantity, price) + " = " + formatMoney(sum);
    }

    /** Shorter money text for narrow columns: whole units, rounded half away from zero. */
    static String formatAmountAlt(long kopecks) {
        return Long.toString((kopecks + (kopecks < 0L ? -50L : 50L)) / 100L);
    }

    /** Quantity in thousandths times price in kopecks, in kopecks: a * b / 1000, rounded half away from zero. */
    static long multiplyPrice(long a, long b) {
        long product = a * b;
        return (product + (product < 0L ? -500L : 500L)) / 1000L;
    }

    /**
     * A payment limit from the settings to kopecks. The limits are typed in the settings as whole
     * currency units (the settings page reads type-2 fields with Long.valueOf).
     */
    static long toLimit(long limit) {
        return limit * 100L;
    }

    /** The item quantity that is not written after '*' in an item message: one unit. */
    static long noTime() {
        return 1000L;
    }

    // ---------------------------------------------------------------- dates and times

    static String formatDateTime(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String formatDate(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(millis));
    }

    static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    /** Compact time code (unsigned Unix seconds, see the class comment) to millis; 0 gives 0. */
    static long toMillis(int timeCode) {
        return (timeCode & 0xFFFFFFFFL) * 1000L;
    }

    /** A 32-bit seconds counter of the fiscal device (Unix seconds) to millis. */
    static long fromDeviceTime(int deviceSeconds) {
        return (deviceSeconds & 0xFFFFFFFFL) * 1000L;
    }

    /** A day number (days since 1970-01-01) to millis. */
    static long daysToMillis(int days) {
        return days * 86400000L;
    }

    /** Local midnight of the day of millis. */
    static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** "HH:mm" or "HH:mm:ss"; throws on bad text. */
    static LocalTime parseTime(String text) {
        return LocalTime.parse(text.trim(), DateTimeFormatter.ofPattern("H:mm[:ss]"));
    }

    /** "dd.MM.yyyy" or ISO "yyyy-MM-dd"; throws on bad text. */
    static LocalDate parseDate(String text) {
        String s = text.trim();
        if (s.indexOf('.') >= 0) {
            return LocalDate.parse(s, DateTimeFormatter.ofPattern("d.M.yyyy"));
        }
        return LocalDate.parse(s);
    }

    // ---------------------------------------------------------------- bytes

    /** Text in the device charset (AppContext.defaultCharset); null stays null. */
    static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(AppContext.defaultCharset);
    }

    /** Bytes in the device charset to text. */
    static String decodeString(byte[] data, int offset, int length) {
        return new String(data, offset, length, AppContext.defaultCharset);
    }

    /** Host name or IP text to the raw address bytes that write(address, port) connects to. */
    static byte[] toAddressBytes(String host) {
        try {
            return InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(errorMessage(e), e);
        }
    }

    /** Address bytes of the typed address, or null when it is not an address. */
    static byte[] parseIp(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            return toAddressBytes(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Hex text to bytes; whitespace is skipped and parsing stops at the first other character. */
    static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        int count = 0;
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = Character.digit(c, 16);
            if (v < 0) {
                break;
            }
            if (high < 0) {
                high = v;
            } else {
                out[count++] = (byte) (high << 4 | v);
                high = -1;
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    /** Reverses the array in place and returns it. */
    static byte[] reverseBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
        return data;
    }

    // ---------------------------------------------------------------- strings

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** count copies of c; "" for count 0 or less. */
    static String repeat(int count, char c) {
        if (count <= 0) {
            return "";
        }
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * left at column 0 and right ending at column width. When both do not fit, right is kept
     * whole and left is cut.
     */
    static String alignPair(String left, String right, int width) {
        if (left == null) {
            left = "";
        }
        if (right == null) {
            right = "";
        }
        if (right.length() >= width) {
            return right;
        }
        if (left.length() + right.length() + 1 > width) {
            left = left.substring(0, Math.max(0, width - right.length() - 1));
        }
        return left + repeat(width - left.length() - right.length(), ' ') + right;
    }

    /** text with (width - length) / 2 leading spaces. */
    static String center(String text, int width) {
        if (text == null) {
            text = "";
        }
        return repeat((width - text.length()) / 2, ' ') + text;
    }

    /** The parts joined with separator; a null part is written as an empty field. */
    static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** The first maxLength characters of text. */
    static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength));
    }

    /** A fixed-width device field: NUL turned into space, then trimmed; null stays null. */
    static String trimField(String text) {
        return text == null ? null : text.replace('\0', ' ').trim();
    }

    static String toText(long value) {
        return String.valueOf(value);
    }

    /** A card number with all digits but the first 6 and the last 4 replaced by '*'. */
    static String maskCard(String text) {
        if (text == null) {
            return null;
        }
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        int keepFirst = digits >= 13 ? 6 : 0;
        int keepLast = Math.min(4, digits);
        StringBuilder sb = new StringBuilder(text.length());
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(index < keepFirst || index >= digits - keepLast ? c : '*');
                index++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An HTTP reply body without a leading byte order mark and surrounding whitespace. */
    static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        while (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1).trim();
        }
        return s;
    }

    /** EAN contents: 7 or 12 digits get the mod-10 check digit appended; others are kept. */
    static String appendCheckDigit(String digits) {
        if (digits == null || (digits.length() != 7 && digits.length() != 12) || !isNumber(digits)) {
            return digits;
        }
        int sum = 0;
        for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return digits + (char) ('0' + (10 - sum % 10) % 10);
    }

    /**
     * The raw text of a masked login input: a line break typed as "\n" or "\r\n" becomes "\r",
     * the end-of-input mark the mask reader stops at.
     */
    static String decodeInput(String raw) {
        if (raw == null) {
            return null;
        }
        return raw.replace("\r\n", "\r").replace('\n', '\r');
    }

    /**
     * The account part of a masked login decoded by its two-character code: "16" hex text,
     * "64" Base64, both to text in the device charset. Other codes, and text that does not
     * decode, are returned as they are.
     */
    static String decodeWith(String payload, String code) {
        if (payload == null || code == null) {
            return payload;
        }
        try {
            if (code.equals("16")) {
                byte[] b = hexToBytes(payload);
                if (b.length * 2 == payload.trim().length()) {
                    return new String(b, AppContext.defaultCharset);
                }
            } else if (code.equals("64")) {
                return new String(Base64.getDecoder().decode(payload.trim()), AppContext.defaultCharset);
            }
        } catch (IllegalArgumentException e) {
            // not decodable: kept as typed
        }
        return payload;
    }

    // ---------------------------------------------------------------- XML and exceptions

    /** XML-escapes text into out: '&', '<', '>' always, and the quote character when quote >= 0. */
    static void writeEscaped(Writer out, String text, int quote) {
        if (text == null) {
            return;
        }
        try {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '&') {
                    out.write("&amp;");
                } else if (c == '<') {
                    out.write("&lt;");
                } else if (c == '>') {
                    out.write("&gt;");
                } else if (quote >= 0 && c == quote) {
                    out.write(c == '"' ? "&quot;" : c == '\'' ? "&apos;" : "&#" + (int) c + ";");
                } else {
                    out.write(c);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The root element of the text, or null when it does not parse. */
    static org.w3c.dom.Element parseXml(String xml) {
        Document document = parseDocument(xml);
        return document == null ? null : document.getDocumentElement();
    }

    /** A DOM document of the text, or null when it does not parse. */
    static Document parseDocument(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /** One-line text of an exception: its message, or its class name when it has none. */
    static String errorMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        String msg = t.getLocalizedMessage();
        if (msg == null || msg.trim().isEmpty()) {
            return t.getClass().getSimpleName();
        }
        return msg;
    }

    // ---------------------------------------------------------------- files

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".bmp", ".gif", ".webp"};

    /** The file name in dir, or name with an image extension, case-insensitive; null if none. */
    static File findFile(File dir, String name) {
        if (dir == null || name == null || name.isEmpty()) {
            return null;
        }
        File exact = new File(dir, name);
        if (exact.isFile()) {
            return exact;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        for (String ext : IMAGE_EXTENSIONS) {
            for (File f : files) {
                if (f.isFile() && f.getName().equalsIgnoreCase(name + ext)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Copies the contents of folder from into folder to; depth is the nesting level (0 at the top). */
    static void copyDir(File from, File to, int depth) throws IOException {
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException(to.getPath());
        }
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                copyDir(f, target, depth + 1);
                continue;
            }
            InputStream in = new FileInputStream(f);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            target.setLastModified(f.lastModified());
        }
    }

    /** Deletes a file or a folder with everything in it; a missing one is no error. */
    static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        f.delete();
    }

    /** The time code (see the class comment) of the file's last modification. */
    static int fileChecksum(File f) {
        return checksumOf(f.lastModified());
    }

    /** Millis to the compact time code (unsigned Unix seconds). */
    static int checksumOf(long millis) {
        return (int) (millis / 1000L);
    }

    /** The compact time code back to millis (the inverse of checksumOf). */
    static long expandChecksum(int code) {
        return toMillis(code);
    }

    // ---------------------------------------------------------------- input filters

    /** Drops the characters that accept() refuses from the typed text. */
    private abstract static class CharFilter implements InputFilter {
        abstract boolean accept(char c);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!accept(c)) {
                    if (sb == null) {
                        sb = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (sb != null) {
                    sb.append(c);
                }
            }
            return sb == null ? null : sb.toString();
        }
    }

    /** A device or folder name: no control characters and none that a file name cannot hold. */
    static final InputFilter nameFilter = new CharFilter() {
        @Override
        boolean accept(char c) {
            return !Character.isISOControl(c) && "\\/:*?\"<>|".indexOf(c) < 0;
        }
    };

    /** One line of text: no line breaks, tabs or other control characters. */
    static final InputFilter lineFilter = new CharFilter() {
        @Override
        boolean accept(char c) {
            return !Character.isISOControl(c);
        }
    };

    /** Text without control characters and without the XML markup characters " & < > \. */
    static final InputFilter symbolFilter = new CharFilter() {
        @Override
        boolean accept(char c) {
            return !Character.isISOControl(c) && "\"&<>\\".indexOf(c) < 0;
        }
    };

    /**
     * The login input mask (PasswordDialog): the letters P, N, C, X in either case, digits and
     * other visible non-letter characters, which the mask matches literally.
     */
    static final InputFilter maskFilter = new CharFilter() {
        @Override
        boolean accept(char c) {
            if (Character.isLetter(c)) {
                return "PNCXpncx".indexOf(c) >= 0;
            }
            return !Character.isISOControl(c) && !Character.isWhitespace(c);
        }
    };

    /** A decimal number of at most wholeDigits whole-number digits and decimals fraction digits ('.' or ','). */
    static class DecimalFilter implements InputFilter {
        private final int wholeDigits;
        private final int decimals;

        DecimalFilter(int wholeDigits, int decimals) {
            this.wholeDigits = wholeDigits;
            this.decimals = decimals;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (result.isEmpty()) {
                return null;
            }
            return result.trim().split("[.,]", -1)[0].length() > wholeDigits
                    || scan(result, Long.MAX_VALUE, decimals, false) == null ? "" : null;
        }
    }
}
