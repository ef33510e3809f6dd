package com.PRIDATIA.SMPos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The check session ("protocol"): the journal of every record of a shift, the live checks built
 * from it (one per table, see checkMap), the cash and payment totals, and the reader/writer of
 * protocol and document files.
 *
 * <h3>Journal file format</h3>
 * Protocol files (the current one is AppContext.currentProtocolName in the goods data folder;
 * closeShift moves it to a yyyyMM folder under the archive folder, named by the 8 hex digits of
 * the shift's closing time code plus ".prt") and document files (ActionGate) share one plain text
 * format, UTF-8. Records are appended and written through one by one:
 * <ul>
 * <li>The first line is the signature {@value #SIGNATURE}.</li>
 * <li>Every further line is one record (one {@link Barcode}). A record is a list of
 * {@code name=value} pairs separated by a TAB. The name is the name of the Barcode field; fields
 * of the goods item a record carries (Barcode.item) are written with the prefix "item.". Only
 * fields that differ from their default (0, false, null) are written.</li>
 * <li>Values: integers and longs in decimal, booleans as 0 or 1, strings with the escapes \\ \t
 * \n \r, arrays (int[], byte[]) as comma separated decimals, String[] as comma separated escaped
 * strings with \, for a comma inside an element.</li>
 * <li>Unknown names are skipped when reading; a line that cannot be parsed makes the load fail
 * with the line number in the error text.</li>
 * </ul>
 * Document files write the record type in kind (64 header, 38 texts, 70 item definition, 66 line,
 * 65 end); a document record appended to the protocol takes its kind as type.
 * Record types (Barcode.type) as the callers use them: 1 item, 2 item removed, 3/4 percent/sum
 * discount, 5/6 percent/sum markup, 7 subtotal, 8/9 cancel last/all, 10-14 payments (cash, cheque,
 * card, credit, other), 16 card, 32/33 check begin/end, 34 sold item, 35/36 money in/out, 37 text,
 * 38 info, 39 table chosen, 48/49 cashier in/out, 50/51 shift begin/end, 52 totals, 64-66 and 70
 * documents, 127 settings (subtype = option, selection = value; subtypes 9 and 10 carry the
 * fiscal data of the first and second printer).
 */
final class CacheSyncer {

    static final String SIGNATURE = "SMPOS-JOURNAL 1";

    // ------------------------------------------------------------------ nested classes

    /** One journal record: a check line, a text, a payment, a document line. */
    static final class Barcode {
        byte type;
        byte kind;
        byte subtype;
        byte subType;
        byte subKind;
        String text;
        String label;
        String info;
        String details;
        String description;
        String extraInfo;
        String data;
        String holder;
        String reply;
        String discountId;
        String[] parts;
        Basket.ItemRecord item;
        Basket.ItemRecord good;
        Basket.ItemRecord product;
        Basket.ItemRecord printContext;
        int itemId;
        int goodId;
        int productId;
        int localCode;
        int productCode;
        long quantity;
        long price;
        long amount;
        long sum;
        long count;
        long time;
        long date;
        long timestamp;
        long openedAt;
        short percent;
        short rate;
        long discount;
        long discountSum;
        long discountAmount;
        long discountBase;
        long discountLimit;
        long adjustment;
        long surplus;
        long surcharge;
        long changeSum;
        long oddMoney;
        long credit;
        long bonus;
        long bonusSum;
        long scale;
        long base1;
        long base2;
        long unitA;
        long unitB;
        long counter;
        long extraB;
        long cardNumber;
        long cardId;
        long chequeId;
        long docId;
        long checkNumber;
        byte cardType;
        byte status;
        byte checkKind;
        byte checkType;
        byte docType;
        int cardIndex;
        int cardGroup;
        int infoType;
        int infoData;
        int mode;
        int sign;
        int owner;
        int checkIndex;
        int checkId;
        int currentCheck;
        int loginId;
        int cashierId;
        int deviceId;
        int endCode;
        int refundFlag;
        int operation;
        int index;
        int selection;
        int flags;
        int code;
        short terminalId;
        boolean flag;
        boolean separated;

        Barcode() {
        }

        /** A copy of every field; the goods item is shared, not copied. */
        Barcode(Barcode source) {
            try {
                for (Field f : Barcode.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.set(this, f.get(source));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The totals and lines of one check (or of a document, or of one printer's part). */
    static final class CheckTotals {
        ArrayList<Barcode> items = new ArrayList<Barcode>();
        ArrayList<Barcode> lines = items;
        ArrayList<Barcode> barcodes = items;
        long total;
        long goodsSum;
        long correction;
        long adjustment;
        long discount;
        long paid;
        long paidCash;
        long paidOther;
        long paidSum;
        long cashPaid;
        long due;
        long balance;
        long toPay;
        long checkSum;
        long salesSum;
        long entered;
        long limit;
        long amount;
        long extraAmount;
        long totalBonus;
        long totalPrice;
        Integer cardPercent;
        String loyaltyCard;
        boolean thresholdReached;
        boolean limit97Shown;
        boolean limit98Shown;
        boolean exchange;
        boolean printed;
        /** What the printers print: the check's records. */
        Object content = items;
        /** What a fiscal register is sent: this check. */
        Object document = this;
    }

    /** Shift totals of one printer (or of both): slots by check mode, cash moves. */
    static final class AccountState {
        /** Per check mode: 0 sale, 1 refund, 2 buying refund, 3 buying. */
        static final class AccountSlot {
            int count;
            int checks;
            long amount;
            long cash;
            long card;
            long check;
            long cheque;
            long credit;
            long other;
            long[] byTax = new long[8];
        }

        AccountSlot[] slots = new AccountSlot[] { new AccountSlot(), new AccountSlot(), new AccountSlot(), new AccountSlot() };
        long balance;
        long moneyPut;
        long moneyTook;
        int putCount;
        int tookCount;
        long safeMoney;
        long discounts;
    }

    /** One check of a protocol: the indices of its records and what the lists show. */
    static final class CheckRef {
        int[] indices = new int[0];
        int count;
        int mode;
        int state;
        // millis (ProtChecksFragment shows them with StringUtils.formatTime)
        long createdTime;
        long fallbackTime;
        int linkedCheckId;
        int barcodeId;
        String comment;
    }

    // ------------------------------------------------------------------ fields

    final ArrayList<Barcode> records = new ArrayList<Barcode>();
    int recordCount;
    String name;
    String hexKey;
    private File file;
    private Writer writer;
    private boolean online;

    /** Table index -> the records of that table's current check. */
    final HashMap<Integer, ArrayList<Barcode>> checkMap = new HashMap<Integer, ArrayList<Barcode>>();
    final HashMap<Integer, ArrayList<Barcode>> checksMap = checkMap;
    private final HashMap<Integer, CheckTotals> tables = new HashMap<Integer, CheckTotals>();
    ArrayList<CheckRef> checks;
    final Set<String> usedCouponCodes = new HashSet<String>();

    CheckTotals main = new CheckTotals();
    CheckTotals totals = main;
    CheckTotals cart = main;
    CheckTotals currentCheck = main;
    CheckTotals sessionItem = main;
    CheckTotals part1 = new CheckTotals();
    CheckTotals part2 = new CheckTotals();

    boolean isOpen;
    boolean open;
    boolean hasOpenCheck;
    boolean hasCheck;
    boolean inPayment;
    boolean restored;
    boolean active;
    boolean closed;
    boolean locked;
    boolean silent;
    byte checkType;
    int mode;
    int operationType;
    int state;
    int checkNumber;
    int checkCount;
    int currentIndex;
    int maxId = 1;
    int fiscalLimit;
    int fiscalCount;
    int primaryZid;
    int secondaryZid;
    int defaultZid = 1;
    int protId;
    int protocolId;
    int timeCode;
    int timeAlt;
    int beginDate;
    int createdTime;
    int firstReceiptTime;
    int lastReceiptTime;
    int closedTime;
    long openedAt;
    long closedAt;
    int cashierId;

    Barcode cardLine;
    Barcode cardRecord;
    Barcode headerRecord;
    Barcode lastCheck;
    Barcode shiftOpenRecord;
    Barcode barcode;
    Barcode sourceCheque;
    Barcode originalCheck;
    Barcode shift1;
    Barcode shift2;
    Barcode fiscalPrimary;
    Barcode fiscalSecondary;

    /** Set by the record kinds the callers test and cleared when a check begins. */
    private final HashMap<Integer, Integer> options = new HashMap<Integer, Integer>();

    // ------------------------------------------------------------------ lifecycle

    CacheSyncer() {
        selectTable(0);
    }

    /** The live protocol file of the session. */
    static File currentFile() {
        return new File(AppContext.sessionManager.getDataDirectory(), AppContext.currentProtocolName);
    }

    /** The folder the closed protocols are moved to, one sub folder per month. */
    static File archiveFolder() {
        return AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName);
    }

    /**
     * Loads the live protocol file (when there is one) and opens it for appending. Returns null or
     * an error text.
     */
    final String validate() {
        File f = currentFile();
        if (f.exists()) {
            String error = loadText(f);
            if (error != null) {
                return error;
            }
            restored = isOpen;
        }
        file = f;
        return null;
    }

    /** The live session starts a shift when it has none and writes from now on. */
    final void setOnline(boolean value) {
        online = value;
        if (value) {
            ensureShift();
        }
    }

    /** The live session writes a shift begin record before its first record of a shift. */
    private void ensureShift() {
        if (!active && online && file != null) {
            append(record(50));
        }
    }

    /** Re-reads the table count and shows the current check again. */
    final void reload() {
        if (maxId < 1) {
            maxId = 1;
        }
        refreshView(false);
    }

    /** Closes the file; the records stay in memory. */
    final void stop() {
        online = false;
        closeWriter();
    }

    /** True when a shift is open (the Z report reminders need one). */
    final boolean isReady() {
        return active && !closed;
    }

    /**
     * Cancels the last line of the check (record 8): DeviceCommands.retryTransaction calls it for
     * the line the cashier rejects (CheckEntryScreen.cancelCheck), after a terminal has reversed
     * it when a terminal paid it. False when the check has no line to cancel.
     */
    final boolean canContinue() {
        if (!isOpen || lastCancellable(main.lines) < 0) {
            return false;
        }
        append(record(8));
        return true;
    }

    /** Reads the live protocol file without opening it for writing; null when there is none. */
    static CacheSyncer loadFromCache(Object unused) throws Exception {
        File f = currentFile();
        if (!f.exists()) {
            return null;
        }
        CacheSyncer cs = new CacheSyncer();
        String error = cs.loadText(f);
        if (error != null) {
            throw new Exception(error);
        }
        return cs;
    }

    // ------------------------------------------------------------------ records

    private Barcode record(int type) {
        Barcode r = new Barcode();
        r.type = (byte) type;
        r.time = System.currentTimeMillis();
        r.date = r.time;
        r.timestamp = r.time;
        r.cashierId = cashierId;
        r.checkId = currentIndex;
        return r;
    }

    private Barcode textRecord(int type, byte subtype, String text) {
        Barcode r = record(type);
        r.subtype = subtype;
        r.subType = subtype;
        r.subKind = subtype;
        r.kind = subtype;
        r.text = text == null ? "" : text;
        r.label = r.text;
        r.info = r.text;
        return r;
    }

    /** Writes the record to the journal file (when there is one) and applies it. */
    final synchronized void append(Barcode r) {
        // document records (ActionGate) carry their record type in kind and their time in timestamp;
        // ActionGate appends one object several times (64, 70, 66, 65), so kind is taken each time
        if (r.type == 0 || r.kind >= 64) {
            r.type = r.kind;
        }
        if (r.time == 0) {
            r.time = r.timestamp != 0 ? r.timestamp : System.currentTimeMillis();
        }
        if (r.date == 0) {
            r.date = r.time;
        }
        writeRecord(r);
        // ...and the journal keeps each of them as its own record, as the file does
        apply(r.kind >= 64 ? new Barcode(r) : r);
        // a line of the current check (good, adjustment, subtotal, cancel, payment) is handed to
        // the customer displays (ReceiptPrinter's worker) with what is left to pay after it
        if (!silent && this == AppContext.checkSession && r.type >= 1 && r.type <= 14) {
            ReceiptPrinter.setPending(r, currentCheck.balance);
        }
    }

    final void appendRecord(Barcode r) {
        append(r);
    }

    private void writeRecord(Barcode r) {
        if (file == null) {
            return;
        }
        try {
            if (writer == null) {
                boolean fresh = !file.exists() || file.length() == 0;
                writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                if (fresh) {
                    writer.write(SIGNATURE);
                    writer.write('\n');
                }
            }
            writer.write(encode(r));
            writer.write('\n');
            // every record reaches the file at once: the journal must survive a crash
            writer.flush();
            fiscalCount++;
        } catch (IOException e) {
            AppContext.logError(e);
        }
    }

    /** Writes the pending records through to the file. */
    final void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            AppContext.logError(e);
        }
    }

    final void save(boolean close) {
        flush();
        if (close) {
            closeWriter();
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                AppContext.logError(e);
            }
            writer = null;
        }
    }

    final Barcode getRecord(int index) {
        return records.get(index);
    }

    final Barcode recordAt(int index) {
        return records.get(index);
    }

    /** The record with that index, or null. */
    final Barcode findBarcode(int index) {
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    /** The last line of the current check, or null. */
    final Barcode lastLine() {
        ArrayList lines = main.lines;
        return lines.isEmpty() ? null : (Barcode) lines.get(lines.size() - 1);
    }

    /** The last line of the current check that can be rejected (skipping texts when asked). */
    final Barcode findLastLine(boolean skipTexts) {
        ArrayList lines = main.lines;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Barcode b = (Barcode) lines.get(i);
            if (skipTexts && (b.type == 37 || b.type == 127)) {
                continue;
            }
            return b;
        }
        return null;
    }

    /** The last item line of the current check, or null. */
    final Barcode getLastItem() {
        ArrayList lines = main.lines;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Barcode b = (Barcode) lines.get(i);
            if (b.type == 1) {
                return b;
            }
        }
        return null;
    }

    /** The last line of the check (DefaultInputHandler takes a subtotal unless it is one). */
    final Barcode peekItem() {
        return lastLine();
    }

    /** Replaces the records of this (scratch) session by the given ones. */
    final boolean loadRecords(ArrayList<Barcode> list) {
        clearAll();
        for (Barcode r : list) {
            // JsonServer's item lines carry the quantity (thousandths) in count and the price only
            if (r.type == 1 && r.amount == 0) {
                r.quantity = r.count;
                r.itemId = r.localCode;
                r.good = r.product = r.printContext = r.item;
                r.amount = r.sum = StringUtils.multiplyPrice(r.count, r.price);
            }
            // and a refund check's begin record carries its check type in checkType
            if (r.type == 32 && r.mode == 0) {
                r.mode = r.checkKind = r.checkType;
            }
            apply(r);
        }
        return true;
    }

    // ------------------------------------------------------------------ applying records

    private void clearAll() {
        records.clear();
        recordCount = 0;
        checkMap.clear();
        tables.clear();
        usedCouponCodes.clear();
        options.clear();
        active = closed = false;
        checkCount = 0;
        currentIndex = 0;
        selectTable(0);
    }

    private void selectTable(int index) {
        // the checks screen's arrow keys step from checkCount, the current table
        currentIndex = checkCount = index;
        CacheSyncer.CheckTotals t = tables.get(index);
        if (t == null) {
            t = new CheckTotals();
            tables.put(index, t);
            checkMap.put(index, t.lines);
        }
        if (index + 1 > maxId) {
            maxId = index + 1;
        }
        main = totals = cart = currentCheck = sessionItem = t;
        updateFlags();
    }

    private void updateFlags() {
        ArrayList lines = main.lines;
        boolean o = !lines.isEmpty() && ((Barcode) lines.get(lines.size() - 1)).type != 33
                && ((Barcode) lines.get(0)).type == 32;
        isOpen = open = hasOpenCheck = hasCheck = o;
        boolean pay = false;
        if (o) {
            for (Object x : lines) {
                byte t = ((Barcode) x).type;
                if (t >= 10 && t <= 14) {
                    pay = true;
                }
            }
        }
        inPayment = pay;
        ArrayList<Barcode> lc = (ArrayList<Barcode>) lines;
        mode = operationType = o ? ((Barcode) lines.get(0)).mode : 0;
        checkType = (byte) mode;
        int goodsPart = printerChoice() == 1 ? 1 : 0;
        recalc(main, lc, -1, 0);
        recalc(part1, lc, 0, goodsPart);
        recalc(part2, lc, 1, goodsPart);
    }

    /**
     * Adds up the lines. part -1 takes every line; part 0 and 1 take the lines of the first and the
     * second printer: goods and adjustments go to goodsPart (the chosen printer), payments and
     * cash by their subtype.
     */
    private static void recalc(CheckTotals t, ArrayList<Barcode> lines, int part, int goodsPart) {
        // base: what a percent line (3, 5) takes its percent of: the amount of the good just before
        // it, or the sum at a subtotal
        long base = 0;
        if (part >= 0) {
            t.items.clear();
        }
        long goods = 0, correction = 0, paid = 0, paidCash = 0, paidByOther = 0;
        for (Barcode b : lines) {
            if (part >= 0) {
                int p;
                if (b.type >= 10 && b.type <= 14) {
                    p = b.subtype == 1 ? 1 : 0;
                } else {
                    p = goodsPart;
                }
                if (p != part) {
                    continue;
                }
                t.items.add(b);
            }
            switch (b.type) {
                case 1:
                    goods += b.amount;
                    base = b.amount;
                    break;
                case 2:
                    goods -= b.amount;
                    break;
                case 7:
                    // the subtotal line shows (screen list, status, receipt) the sum up to it
                    base = b.amount = goods + correction;
                    break;
                case 3:
                    b.amount = -base * b.percent / 10000;
                    b.adjustment = b.amount;
                    correction += b.amount;
                    break;
                case 5:
                    b.amount = base * b.percent / 10000;
                    b.adjustment = b.amount;
                    correction += b.amount;
                    break;
                case 4:
                    b.adjustment = -b.sum;
                    correction -= b.sum;
                    break;
                case 6:
                    b.adjustment = b.sum;
                    correction += b.sum;
                    break;
                case 16:
                    // a payment discount (slot below 16); a card line (slot 16) changes no sum
                    if (b.cardIndex < 16) {
                        b.adjustment = -b.sum;
                        correction -= b.sum;
                    }
                    break;
                case 10:
                    paid += b.sum;
                    paidCash += b.sum;
                    break;
                case 11:
                case 12:
                case 13:
                    paid += b.sum;
                    break;
                case 14:
                    // the "other" form: with a bonus card on the check it is paid by bonus
                    paid += b.sum;
                    paidByOther += b.sum;
                    break;
                default:
                    break;
            }
            // the check list shows an adjustment line's sum from discountAmount
            b.discountAmount = b.adjustment;
        }
        t.goodsSum = goods;
        t.total = goods;
        t.correction = correction;
        t.adjustment = correction;
        t.discount = -correction;
        t.amount = goods + correction;
        t.checkSum = goods + correction;
        t.salesSum = goods + correction;
        t.paid = paid;
        t.paidSum = paidByOther; // the bonus service's paid sum (SoapClient)
        t.paidCash = paidCash;
        t.cashPaid = paidCash;
        t.paidOther = paid - paidCash;
        t.due = goods + correction - paid;
        t.balance = t.due;
        t.toPay = t.due;
    }

    /** Brings the state in line with one more record. */
    private void apply(Barcode r) {
        records.add(r);
        recordCount = records.size();
        if (r.time != 0) {
            timeCode = StringUtils.checksumOf(r.time);
        }
        int code = timeCode;
        ArrayList<Barcode> lines = main.lines;
        switch (r.type) {
            case 50:
                active = true;
                closed = false;
                shiftOpenRecord = r;
                createdTime = beginDate = timeAlt = code;
                openedAt = r.time;
                protocolId = protId = code;
                hexKey = String.format(Locale.US, "%08X", code);
                break;
            case 51:
                closed = true;
                closedTime = code;
                closedAt = r.time;
                break;
            case 32:
                lines.clear();
                options.clear();
                lines.add(r);
                headerRecord = r;
                cardRecord = cardLine = barcode = null;
                if (r.mode == 1 && sourceCheque != null) {
                    originalCheck = sourceCheque;
                }
                break;
            case 33:
                lines.add(r);
                lastCheck = r;
                if (firstReceiptTime == 0) {
                    firstReceiptTime = code;
                }
                lastReceiptTime = code;
                break;
            case 39:
                selectTable(r.checkId);
                return;
            case 48:
                cashierId = r.cashierId;
                break;
            case 49:
                cashierId = 0;
                break;
            case 127:
                options.put((int) r.subtype, r.selection);
                if (r.subtype == 6) {
                    // the check counter the check-entry screen sets when a check is done
                    checkNumber = r.selection;
                } else if (r.subtype == 7) {
                    primaryZid = r.selection;
                } else if (r.subtype == 8) {
                    secondaryZid = r.selection;
                } else if (r.subtype == 9 && r.data != null) {
                    fiscalPrimary = shift1 = r;
                } else if (r.subtype == 10) {
                    fiscalSecondary = shift2 = r;
                }
                if (isOpen) {
                    lines.add(r);
                }
                break;
            case 8:
                dropLast(lines);
                lines.add(r);
                break;
            case 9:
                lines.add(r);
                Barcode end = new Barcode(r);
                end.type = 33;
                end.endCode = 9;
                lines.add(end);
                lastCheck = end;
                break;
            case 16:
                if (isOpen) {
                    lines.add(r);
                }
                if (r.cardIndex >= 16) {
                    cardRecord = cardLine = barcode = r;
                }
                break;
            case 35:
            case 36:
            case 52:
                break;
            default:
                // texts outside a check and document records stay in the journal only
                if (isOpen && (r.type < 64 || r.type > 70)) {
                    lines.add(r);
                }
                break;
        }
        updateFlags();
    }

    /** Cancel last (record 8): the last item, adjustment or payment line of the check goes. */
    private static void dropLast(ArrayList<Barcode> check) {
        int i = lastCancellable(check);
        if (i >= 0) {
            check.remove(i);
        }
    }

    private static int lastCancellable(ArrayList<Barcode> check) {
        for (int i = check.size() - 1; i >= 0; i--) {
            byte t = check.get(i).type;
            if (t >= 1 && t <= 7 || t >= 10 && t <= 14) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ building the check

    /** Starts a check of the given mode (0 sale, 1 refund, 2 buying refund, 3 buying). */
    final boolean openCheck(long docId, int checkMode) {
        if (isOpen) {
            return false;
        }
        ensureShift();
        Barcode r = record(32);
        r.docId = docId;
        r.mode = r.checkKind = (byte) checkMode;
        r.status = (byte) checkMode;
        r.refundFlag = checkMode == 1 ? 1 : 0;
        append(r);
        return true;
    }

    final void beginCheck(long docId, int checkMode) {
        openCheck(docId, checkMode);
    }

    final void prepareEntry(long docId, int checkMode) {
        openCheck(docId, checkMode);
    }

    final boolean addItemBonus(long docId, byte checkMode) {
        return openCheck(docId, checkMode);
    }

    /** Opens a sale check when none is open. */
    final boolean ensureOpen() {
        return isOpen || openCheck(0L, 0);
    }

    /** The subtotal DefaultInputHandler takes before a server's discount. */
    final boolean tryOpen() {
        return subtotal();
    }

    /** Adds an item line; the price is the item's price, the quantity in thousandths. */
    final boolean addGood(Basket.ItemRecord item, long quantity) {
        if (item == null || quantity <= 0 || inPayment || !ensureOpen()) {
            return false;
        }
        Barcode r = record(1);
        r.item = r.good = r.product = r.printContext = item;
        r.itemId = r.goodId = r.productId = item.id;
        r.localCode = item.id;
        r.quantity = quantity;
        r.price = item.stock;
        r.amount = StringUtils.multiplyPrice(quantity, item.stock);
        r.sum = r.amount;
        r.text = r.label = item.name;
        r.flag = true;
        append(r);
        return true;
    }

    final boolean addItemDiscount(Basket.ItemRecord item, long quantity) {
        return addGood(item, quantity);
    }

    final void addItem(Basket.ItemRecord item, long quantity) {
        addGood(item, quantity);
    }

    /** Removes a quantity of an item sold in this check at that price. */
    final boolean removeGood(int itemId, long quantity, long price) {
        if (!isOpen || inPayment || quantity <= 0) {
            return false;
        }
        long sold = 0;
        Basket.ItemRecord item = null;
        for (Object x : main.lines) {
            Barcode b = (Barcode) x;
            if (b.itemId == itemId && b.price == price) {
                if (b.type == 1) {
                    sold += b.quantity;
                    item = b.item;
                } else if (b.type == 2) {
                    sold -= b.quantity;
                }
            }
        }
        if (sold < quantity) {
            return false;
        }
        Barcode r = record(2);
        r.item = r.good = r.product = r.printContext = item;
        r.itemId = r.goodId = r.productId = itemId;
        r.quantity = quantity;
        r.price = price;
        r.amount = StringUtils.multiplyPrice(quantity, price);
        r.sum = r.amount;
        r.flag = true;
        append(r);
        return true;
    }

    final void addSale(int itemId, long quantity, long price) {
        removeGood(itemId, quantity, price);
    }

    /** Warns (info record) when the stock of the item is below the quantity. */
    final void checkStock(int itemId, long quantity) {
        Basket.ItemRecord item = AppContext.sessionManager.findById(itemId);
        if (item != null && item.counter < quantity) {
            addInfo((byte) 2, item.name + " " + StringUtils.formatQuantity(item.counter));
        }
    }

    /** Cancels the last line of the check. */
    final void rollback() {
        if (isOpen && main.lines.size() > 1) {
            append(record(8));
        }
    }

    final void cancelLast() {
        rollback();
    }

    final void removeLast() {
        rollback();
    }

    /** Cancels the whole current check. */
    final boolean cancelAll() {
        if (!isOpen) {
            return false;
        }
        append(record(9));
        return true;
    }

    /** The day end (TerminalScreen.completeDayEnd): the shift still open is closed and archived. */
    final void clearState() {
        clearCheck();
        if (active) {
            closeShift();
        }
    }

    final void clearCheck() {
        if (isOpen && !inPayment) {
            cancelAll();
        }
    }

    /** Empties a scratch session. */
    final void reset() {
        clearAll();
    }

    final boolean subtotal() {
        if (!isOpen || main.lines.size() < 2) {
            return false;
        }
        append(record(7));
        return true;
    }

    final void addPromotion() {
        subtotal();
    }

    /**
     * Verifies the check before payment: runs then when the check can be paid, else failed (the
     * one caller, CheckEntryScreen.advancePayment, resumes the payment from the second runnable).
     */
    final void verify(Runnable failed, Runnable then) {
        Runnable r = isOpen && main.due >= 0 ? then : failed;
        if (r != null) {
            r.run();
        }
    }

    // discounts and markups -------------------------------------------------

    private boolean adjust(int type, long sum, byte subtype, String text, long baseA, long baseB, String id) {
        if (!isOpen || inPayment) {
            return false;
        }
        if ((type == 4 && sum > main.total + main.correction) || sum <= 0) {
            return false;
        }
        Barcode r = textRecord(type, subtype, text);
        r.sum = sum;
        r.amount = type == 4 ? -sum : sum;
        r.unitA = r.base1 = r.discountBase = baseA;
        r.unitB = r.base2 = r.discountLimit = baseB;
        r.discountId = id;
        r.details = id;
        r.discount = sum;
        append(r);
        return true;
    }

    final boolean addDiscount(long sum, byte subtype, String text, long baseA, long baseB) {
        return adjust(4, sum, subtype, text, baseA, baseB, null);
    }

    final boolean applyValue(long sum, byte subtype, String text, long baseA, long baseB) {
        return addDiscount(sum, subtype, text, baseA, baseB);
    }

    final void addDiscountSum(long sum, byte subtype, String text, long baseA, long baseB) {
        addDiscount(sum, subtype, text, baseA, baseB);
    }

    final boolean addMarkup(long sum, byte subtype, String text, long baseA, long baseB) {
        return adjust(6, sum, subtype, text, baseA, baseB, null);
    }

    final void addMarkupSum(long sum, byte subtype, String text, long baseA, long baseB) {
        addMarkup(sum, subtype, text, baseA, baseB);
    }

    final boolean addDiscountLine(long sum, byte subtype, String text, long baseA, long baseB, String details) {
        return adjust(4, sum, subtype, text, baseA, baseB, details);
    }

    final boolean addDiscountRecord(long sum, byte subtype, String text, long baseA, long baseB, String id) {
        return adjust(4, sum, subtype, text, baseA, baseB, id);
    }

    private boolean percent(int type, short percent, String text, byte subtype) {
        if (!isOpen || inPayment || percent <= 0 || (type == 3 && percent > 10000)) {
            return false;
        }
        Barcode r = textRecord(type, subtype, text);
        r.percent = percent;
        r.rate = percent;
        append(r);
        return true;
    }

    final boolean addPercentDiscount(short percent, String text) {
        return percent(3, percent, text, (byte) 0);
    }

    final boolean applyPercent(short percent, String text) {
        return addPercentDiscount(percent, text);
    }

    final void addDiscountPercent(short percent, String text) {
        addPercentDiscount(percent, text);
    }

    final boolean addPercentMarkup(short percent, String text) {
        return percent(5, percent, text, (byte) 0);
    }

    final void addMarkupPercent(short percent, String text) {
        addPercentMarkup(percent, text);
    }

    final boolean addLinePercentDiscount(short percent, String text, byte subtype) {
        return percent(3, percent, text, subtype);
    }

    final boolean addTimeRecord(short percent, String text, byte subtype) {
        return percent(3, percent, text, subtype);
    }

    /** Sets a discount line's sum (and amount) after the fact. */
    static void setAmount(Barcode line, long sum, byte subtype) {
        line.sum = sum;
        line.discount = sum;
        line.amount = line.type == 4 ? -sum : sum;
        line.subtype = subtype;
    }

    /** The bonus part of a line: the discount that was paid with bonus points. */
    static long bonusOf(Barcode line) {
        return line.bonus != 0 ? line.bonus : line.credit;
    }

    final void addPaymentDiscount(long counter, long extraB, long sum) {
        if (!isOpen) {
            return;
        }
        Barcode r = record(16);
        r.counter = counter;
        r.extraB = extraB;
        r.sum = sum;
        r.cardIndex = r.index = (int) counter;
        append(r);
    }

    /** Records the change given back on the current check (an info line). */
    final void applyChange(long change) {
        if (isOpen) {
            Barcode r = record(38);
            r.subtype = r.subType = 30;
            r.changeSum = change;
            r.sum = change;
            r.text = StringUtils.formatMoney(change);
            append(r);
        }
    }

    /** Recomputes the totals of the current check from its lines. */
    final void resetTotals() {
        updateFlags();
    }

    final boolean validateTotals() {
        updateFlags();
        return main.due >= 0 || main.total + main.correction < 0;
    }

    // cards, codes ------------------------------------------------------------

    final boolean addCard(long cardNumber, byte cardType, long amount) {
        if (!isOpen || inPayment) {
            return false;
        }
        Barcode r = record(16);
        r.cardNumber = cardNumber;
        r.cardType = cardType;
        r.amount = amount;
        r.sum = amount;
        r.cardIndex = r.index = 16;
        append(r);
        return true;
    }

    final boolean addCardBonus(long cardNumber, byte cardType, long amount) {
        return addCard(cardNumber, cardType, amount);
    }

    final boolean addCode(String code, byte kind) {
        if (code == null || !usedCouponCodes.add(code)) {
            return false;
        }
        return addText(kind, code);
    }

    final boolean addCouponRecord(String code, byte kind) {
        return addCode(code, kind);
    }

    // texts -------------------------------------------------------------------

    final boolean addText(byte subtype, String text) {
        append(textRecord(37, subtype, text));
        return true;
    }

    final boolean addComment(byte subtype, String text) {
        if (!active || closed) {
            return false;
        }
        return addText(subtype, text);
    }

    final boolean addRecordChecked(byte subtype, String text) {
        return addText(subtype, text);
    }

    final void addInfo(byte subtype, String text) {
        append(textRecord(38, subtype, text));
    }

    final void reportError(Exception e) {
        addInfo((byte) 1, StringUtils.errorMessage(e));
        locked = false;
    }

    // settings records ----------------------------------------------------------

    final void setOption(byte option, int value) {
        Barcode r = record(127);
        r.subtype = r.subType = option;
        r.selection = value;
        r.quantity = value;
        append(r);
    }

    /** Option 1 = 1 while a terminal payment runs (locks the check), 2 when it is done. */
    final void setStatus(byte status, int deviceId) {
        locked = status == 1;
        setOption((byte) 1, status);
    }

    /** 0 first printer, 1 second, -1 not chosen (option 4: 1 first, 2 second, 0 auto). */
    final int printerChoice() {
        Integer v = options.get(4);
        return v == null ? -1 : v - 1;
    }

    final void setCounter(long docId, long number) {
        setOption((byte) 6, (int) number);
    }

    final void saveFiscalRecord(boolean primary, String data) {
        Barcode r = record(127);
        r.subtype = r.subType = (byte) (primary ? 9 : 10);
        r.data = data;
        r.openedAt = r.time;
        append(r);
    }

    /** The cashier logs in (index in the users list). */
    final void selectUser(int index) {
        Barcode r = record(48);
        r.cashierId = index;
        append(r);
    }

    final void setSelectedIndex(int index) {
        selectUser(index);
    }

    /** Switches to another table's check. */
    final boolean selectCheck(int index) {
        if (index < 0 || inPayment) {
            return false;
        }
        Barcode r = record(39);
        r.checkId = index;
        append(r);
        refreshView(true);
        return true;
    }

    final void refresh() {
        updateFlags();
        refreshView(false);
    }

    /** Shows the current check on the main screen. */
    final void refreshView(boolean all) {
        if (!silent && this == AppContext.checkSession) {
            MainController.showItem(main);
        }
    }

    // payments ------------------------------------------------------------------

    /**
     * A payment of the given record type (10 cash, 11 cheque, 12 card, 13 credit, 14 other) on
     * the given printer (subtype), with the terminal's reference as text; the check closes once
     * nothing is due. flag is kept on the record (true when a terminal or the cashier confirmed it).
     */
    final boolean submitPayment(byte type, long amount, int terminalId, byte printer, String text, boolean flag) {
        if (!ensureOpen()) {
            return false;
        }
        Barcode r = textRecord(type, printer, text);
        r.infoType = printer;
        r.data = r.text;
        r.sum = amount;
        r.amount = amount;
        r.terminalId = (short) terminalId;
        r.deviceId = terminalId;
        r.flag = flag;
        long due = main.due;
        if (type == 10 && amount > due && due >= 0) {
            // the tendered sum is the paid part (sum, amount) plus the change (surplus)
            r.changeSum = amount - due;
            r.oddMoney = r.changeSum;
            r.surplus = r.changeSum;
            r.sum = due;
            r.amount = due;
        }
        append(r);
        if (main.due <= 0) {
            // paid: the screen waits while the check prints; ReceiptPrinter.releaseAndReset then
            // closes it (closePaid, screen onBack), releaseAndClose hands the payment back (onHide)
            AppContext.currentScreen.onShow();
            ReceiptPrinter.printGroups(main, part1, part2, false);
        }
        locked = false;
        return true;
    }

    final void addEntry(byte type, long amount, int terminalId, byte printer, String text, boolean flag) {
        submitPayment(type, amount, terminalId, printer, text, flag);
    }

    /** Adds a receipt built elsewhere (a scratch session's totals) as a paid check. */
    final void addReceipt(Object document, String text, boolean primary) {
        if (document instanceof CheckTotals) {
            ArrayList lines = ((CheckTotals) document).lines;
            for (Object x : lines) {
                append(new Barcode((Barcode) x));
            }
        }
        if (text != null) {
            addText((byte) 0, text);
        }
        if (isOpen && main.due <= 0) {
            closeCheck();
        }
    }

    /** Closes the current check once it is paid and printed. */
    final void closePaid() {
        if (isOpen && main.due <= 0) {
            closeCheck();
        }
    }

    private void closeCheck() {
        Barcode r = record(33);
        r.sum = main.total + main.correction;
        r.amount = r.sum;
        r.mode = mode;
        append(r);
    }

    /**
     * Keeps a check the fiscal server printed, so the copy screens can print it again: the row
     * gets the check number (first field of the check's QR line, else the fiscal number), the
     * printed lines, the time of the record that began this session's current check (now for a
     * shift report, type 4), its sum and card payment reference, and the live session's protocol
     * id. type is the check mode, or 4 for a shift report. A number already stored is kept as it is.
     */
    final void storeCheck(RemotePrinter.Result result, byte type, boolean primary) {
        if (result == null || AppContext.checkDatabase == null) {
            return;
        }
        com.PRIDATIA.SMPos.database.model.Check check = new com.PRIDATIA.SMPos.database.model.Check();
        String id = result.checkData == null ? null : result.checkData.split("\t")[0];
        check.checkId = id == null || id.isEmpty() ? String.valueOf(result.fiscalNumber) : id;
        check.fiscalNumber = result.fiscalNumber;
        check.checkDate = type != 4 && headerRecord != null ? headerRecord.time : System.currentTimeMillis();
        check.printerNum = primary ? 0 : 1;
        check.isMainCheck = primary;
        check.checkType = type;
        check.checkSum = type != 4 ? main.total + main.correction : 0L;
        CacheSyncer live = AppContext.checkSession;
        check.protocolId = live != null ? live.protocolId : protocolId;
        for (Barcode b : main.lines) {
            if (b.type == 12 && b.text != null && !b.text.isEmpty()) {
                check.rrn = b.text;
            }
        }
        if (result.lines != null) {
            for (Object o : result.lines) {
                if (o instanceof PrintLine) {
                    PrintLine l = (PrintLine) o;
                    check.strings.add(l.label == null ? String.valueOf(l.text) : l.text + " " + l.label);
                } else {
                    check.strings.add(String.valueOf(o));
                }
            }
        }
        try {
            AppContext.checkDatabase.getCheckDao().insert(check);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /** Money put into (amount > 0) or taken from (amount < 0) the drawer of a printer. */
    final void cashMove(int amount, byte printer) {
        applyAmount(amount, printer, null);
    }

    /** The cash move goes to the printer (0 first, 1 second); once it is done, or with no printer, it is journalled and then runs. */
    final void applyAmount(final int amount, final byte printer, final Runnable then) {
        Runnable journal = new Runnable() {
            @Override
            public void run() {
                ensureShift();
                Barcode r = record(amount >= 0 ? 35 : 36);
                r.subtype = r.subType = printer;
                r.infoType = printer;
                r.sum = Math.abs((long) amount);
                r.amount = r.sum;
                append(r);
                if (then != null) {
                    then.run();
                }
            }
        };
        ReceiptPrinter.sendWithCallbacks(amount, printer == 0, journal, journal);
    }

    /** Ends the shift: the protocol is closed and moved to the archive. */
    final void closeShift() {
        append(record(51));
        closeWriter();
        if (file != null && file.exists()) {
            File dir = new File(archiveFolder(), new SimpleDateFormat("yyyyMM", Locale.US).format(new Date(closedAt)));
            dir.mkdirs();
            // archived protocols are named by their closing time code
            file.renameTo(new File(dir, String.format(Locale.US, "%08X", closedTime) + ".prt"));
        }
        clearAll();
        fiscalCount = 0;
        fiscalLimit = 0;
        // the next shift gets its registers' fiscal records and Z ids anew
        fiscalPrimary = fiscalSecondary = shift1 = shift2 = null;
        primaryZid = secondaryZid = 0;
    }

    // ------------------------------------------------------------------ reports

    /** Shift totals of one printer (true = first) from the closed checks and cash moves. */
    final AccountState getAccountState(boolean primary) {
        return account(primary ? 0 : 1);
    }

    final AccountState getAccountState() {
        return account(-1);
    }

    final AccountState.AccountSlot getSummary(boolean primary) {
        AccountState a = getAccountState(primary);
        AccountState.AccountSlot s = new AccountState.AccountSlot();
        s.cash = a.balance;
        return s;
    }

    private AccountState account(final int printer) {
        final AccountState a = new AccountState();
        walkChecks(0, records.size(), new CheckVisitor() {
            @Override
            public void check(ArrayList<Barcode> lines, int checkMode, Barcode end) {
                AccountState.AccountSlot s = a.slots[checkMode & 3];
                // cash comes into the drawer on a sale and on a buying refund
                long sign = checkMode == 0 || checkMode == 2 ? 1 : -1;
                boolean counted = false;
                long[] tax = new long[8];
                long discounts = 0;
                for (Barcode b : lines) {
                    if (b.type >= 10 && b.type <= 14) {
                        if (printer >= 0 && b.infoType != printer) {
                            continue;
                        }
                        counted = true;
                        s.amount += b.sum;
                        switch (b.type) {
                            case 10:
                                s.cash += b.sum;
                                a.balance += sign * b.sum;
                                break;
                            case 11:
                                s.check += b.sum;
                                s.cheque += b.sum;
                                break;
                            case 12:
                                s.card += b.sum;
                                break;
                            case 13:
                                s.credit += b.sum;
                                break;
                            default:
                                s.other += b.sum;
                                break;
                        }
                    } else if ((b.type == 1 || b.type == 2) && b.item != null) {
                        tax[b.item.tax & 7] += b.type == 1 ? b.amount : -b.amount;
                    } else if (b.type == 3 || b.type == 4 || b.type == 16) {
                        discounts -= b.adjustment;
                    }
                }
                if (counted) {
                    s.count++;
                    s.checks++;
                    for (int i = 0; i < 8; i++) {
                        s.byTax[i] += tax[i];
                    }
                    a.discounts += discounts;
                }
            }

            @Override
            public void other(Barcode r) {
                if (printer >= 0 && r.infoType != printer) {
                    return;
                }
                if (r.type == 35) {
                    a.moneyPut += r.sum;
                    a.putCount++;
                    a.balance += r.sum;
                } else if (r.type == 36) {
                    a.moneyTook += r.sum;
                    a.tookCount++;
                    a.balance -= r.sum;
                }
            }
        });
        a.safeMoney = a.balance;
        return a;
    }

    /** What walkChecks reports: each closed check and the records outside checks. */
    private interface CheckVisitor {
        void check(ArrayList<Barcode> lines, int checkMode, Barcode end);

        void other(Barcode r);
    }

    /**
     * Walks the records from..to-1. Every check closed in that range (per table: the lines from
     * its begin record to its end record, less what a cancel-last took back) goes to check();
     * cancelled checks are dropped; records outside a check (cash moves among them) go to other().
     */
    private void walkChecks(int from, int to, CheckVisitor v) {
        HashMap<Integer, ArrayList<Barcode>> open = new HashMap<Integer, ArrayList<Barcode>>();
        HashMap<Integer, Integer> modes = new HashMap<Integer, Integer>();
        for (int i = Math.max(from, 0); i < to; i++) {
            Barcode r = records.get(i);
            ArrayList<Barcode> check = open.get(r.checkId);
            switch (r.type) {
                case 32:
                    open.put(r.checkId, new ArrayList<Barcode>());
                    modes.put(r.checkId, r.mode);
                    break;
                case 8:
                    if (check != null) {
                        dropLast(check);
                    }
                    break;
                case 9:
                    open.remove(r.checkId);
                    break;
                case 33:
                    if (check != null) {
                        open.remove(r.checkId);
                        v.check(check, modes.get(r.checkId), r);
                    }
                    break;
                default:
                    if (check != null && r.type != 35 && r.type != 36 && r.type < 64) {
                        check.add(r);
                    } else {
                        v.other(r);
                    }
                    break;
            }
        }
    }

    /** The checks of the protocol in the order they began; open ones have state 2. */
    final CheckRef[] getChecks() {
        ArrayList<CheckRef> list = new ArrayList<CheckRef>();
        HashMap<Integer, CheckRef> current = new HashMap<Integer, CheckRef>();
        HashMap<Integer, ArrayList<Integer>> indices = new HashMap<Integer, ArrayList<Integer>>();
        for (int i = 0; i < records.size(); i++) {
            Barcode r = records.get(i);
            int table = r.checkId;
            if (r.type == 32) {
                CheckRef c = new CheckRef();
                c.mode = r.mode + 1;
                c.createdTime = r.time;
                c.fallbackTime = StringUtils.toMillis(timeCode);
                c.state = 2;
                c.barcodeId = -1;
                current.put(table, c);
                indices.put(table, new ArrayList<Integer>());
                list.add(c);
            }
            CheckRef c = current.get(table);
            if (c == null) {
                continue;
            }
            ArrayList<Integer> idx = indices.get(table);
            idx.add(i);
            c.indices = new int[idx.size()];
            for (int k = 0; k < idx.size(); k++) {
                c.indices[k] = idx.get(k);
            }
            c.count = idx.size();
            if (r.type == 33 || r.type == 9) {
                c.barcodeId = i;
                c.state = r.type == 9 ? 1 : 0;
                if (r.type == 9) {
                    c.comment = AppContext.getResourceString(R.string.i_cancel_all);
                }
                current.remove(table);
            }
        }
        checks = list;
        return list.toArray(new CheckRef[list.size()]);
    }

    final CheckRef[] loadChecks() {
        return getChecks();
    }

    /** The checks among the given ones that hold the item. */
    final CheckRef[] findChecks(CheckRef[] from, int itemId) {
        ArrayList<CheckRef> list = new ArrayList<CheckRef>();
        for (CheckRef c : from) {
            for (int i : c.indices) {
                Barcode b = records.get(i);
                if ((b.type == 1 || b.type == 2) && b.itemId == itemId) {
                    list.add(c);
                    break;
                }
            }
        }
        return list.toArray(new CheckRef[list.size()]);
    }

    /** A per-item sales table of this protocol (counts and sums of the closed checks). */
    final Basket getSales() {
        Basket sales = new Basket();
        sales.clearBuckets();
        sales.enableFlatMode();
        syncWith(sales, false, 0, 0);
        sales.syncArt();
        return sales;
    }

    /**
     * Applies the items of the closed checks to the goods counters (undo = true takes them back).
     * skipFirst and skipLast records at the start and the end are left out.
     */
    final void syncWith(final Basket goods, final boolean undo, int skipFirst, int skipLast) {
        walkChecks(skipFirst, records.size() - skipLast, new CheckVisitor() {
            @Override
            public void check(ArrayList<Barcode> lines, int checkMode, Barcode end) {
                for (Barcode b : lines) {
                    if (b.type != 1 && b.type != 2) {
                        continue;
                    }
                    long q = b.type == 1 ? b.quantity : -b.quantity;
                    long s = b.type == 1 ? b.amount : -b.amount;
                    // a sale or a buying refund takes goods away; a refund or buying brings them
                    if (checkMode == 1 || checkMode == 3) {
                        q = -q;
                        s = -s;
                    }
                    if (undo) {
                        q = -q;
                        s = -s;
                    }
                    // the sum moves with the goods (SalesFragment shows it negated)
                    goods.adjustCount(b.itemId, (int) -q, -s);
                }
            }

            @Override
            public void other(Barcode r) {
            }
        });
    }

    // ------------------------------------------------------------------ files

    /** Reads a protocol or document file into this session. Returns null or an error text. */
    final String loadText(File f) {
        BufferedReader in = null;
        int lineNo = 0;
        try {
            clearAll();
            name = f.getName();
            in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line = in.readLine();
            lineNo = 1;
            if (line == null || !line.equals(SIGNATURE)) {
                return f.getName() + ": " + AppContext.getResourceString(R.string.pd_checkloaderror);
            }
            int count = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                if (line.isEmpty()) {
                    continue;
                }
                apply(decode(line));
                count++;
            }
            fiscalCount = fiscalLimit = count;
            if (keyFor(name) == null) {
                hexKey = name.substring(0, 8);
            }
            return null;
        } catch (Exception e) {
            return f.getName() + ":" + lineNo + ": " + StringUtils.errorMessage(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppContext.logError(e);
                }
            }
        }
    }

    final String loadProtocol(File f) {
        return loadText(f);
    }

    final String loadFile(File f) {
        return loadText(f);
    }

    final String openFile(File f) {
        return loadText(f);
    }

    /** Starts a new document file (name relative to the profile's data folder). */
    final String create(String relativeName) {
        try {
            clearAll();
            File f = new File(AppContext.getProfileSubdir(AppContext.dataFolderName) + relativeName);
            // a document of that name is never overwritten: the caller asks and deletes it first
            if (f.exists()) {
                return AppContext.getResourceString(R.string.doc_exists);
            }
            file = f;
            name = f.getName();
            return null;
        } catch (Exception e) {
            return StringUtils.errorMessage(e);
        }
    }

    /** Writes a record to the document file without applying it. */
    final void write(Barcode r) {
        writeRecord(r);
    }

    /** A document text record (kind 38, subKind selects which text). */
    final void writeString(byte subKind, String text) {
        Barcode r = new Barcode();
        r.kind = 38;
        r.subKind = subKind;
        r.label = text;
        writeRecord(r);
    }

    final void close() {
        closeWriter();
        file = null;
    }

    /** null when the sent protocol file in the data folder reads back, else the error. */
    static String getFileError(String fileName) {
        return new CacheSyncer().loadText(new File(AppContext.getProfileSubdir(AppContext.dataFolderName), fileName));
    }

    /** null when the protocol file name starts with 8 hex digits (its time code), else an error. */
    static String keyFor(String fileName) {
        if (fileName.length() >= 8) {
            try {
                Long.parseLong(fileName.substring(0, 8), 16);
                return null;
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        return fileName + ": " + AppContext.getResourceString(R.string.pd_checkloaderror);
    }

    /** The protocols in a folder (and its sub folders when recursive), newest first. */
    static ArrayList<CacheSyncer> listProtocols(File folder, boolean recursive) {
        ArrayList<CacheSyncer> list = new ArrayList<CacheSyncer>();
        File[] files = folder.listFiles();
        if (files == null) {
            return list;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    list.addAll(listProtocols(f, true));
                }
                continue;
            }
            if (!f.getName().toLowerCase(Locale.US).endsWith(".prt")) {
                continue;
            }
            CacheSyncer cs = new CacheSyncer();
            if (cs.loadText(f) == null) {
                list.add(cs);
            }
        }
        Collections.sort(list, new Comparator<CacheSyncer>() {
            @Override
            public int compare(CacheSyncer a, CacheSyncer b) {
                return Long.compare(b.openedAt, a.openedAt);
            }
        });
        return list;
    }

    /** The archived protocols whose shift overlaps the period, oldest first. */
    static ArrayList findBetween(long from, long to) {
        ArrayList<CacheSyncer> list = listProtocols(archiveFolder(), true);
        ArrayList result = new ArrayList();
        for (int i = list.size() - 1; i >= 0; i--) {
            CacheSyncer cs = list.get(i);
            long end = cs.closedAt != 0 ? cs.closedAt : cs.openedAt;
            if (cs.openedAt <= to && end >= from) {
                result.add(cs);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ encoding

    static String encode(Barcode r) {
        StringBuilder sb = new StringBuilder();
        try {
            encodeFields(sb, "", r);
            if (r.item != null) {
                encodeFields(sb, "item.", r.item);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void encodeFields(StringBuilder sb, String prefix, Object o) throws IllegalAccessException {
        for (Field f : o.getClass().getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m)) {
                continue;
            }
            f.setAccessible(true);
            Object v = f.get(o);
            String text = valueText(f.getType(), v);
            if (text == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(prefix).append(f.getName()).append('=').append(text);
        }
    }

    /** The text of a value, or null for a default value or a type the format does not carry. */
    private static String valueText(Class<?> t, Object v) {
        if (v == null) {
            return null;
        }
        if (t == boolean.class) {
            return ((Boolean) v) ? "1" : null;
        }
        if (t.isPrimitive()) {
            long n = ((Number) v).longValue();
            return n == 0 ? null : Long.toString(n);
        }
        if (t == String.class) {
            return escape((String) v);
        }
        if (t == int[].class) {
            int[] a = (int[]) v;
            StringBuilder sb = new StringBuilder();
            boolean any = false;
            for (int i = 0; i < a.length; i++) {
                sb.append(i == 0 ? "" : ",").append(a[i]);
                any |= a[i] != 0;
            }
            return any ? sb.toString() : null;
        }
        if (t == byte[].class) {
            byte[] a = (byte[]) v;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                sb.append(i == 0 ? "" : ",").append(a[i]);
            }
            return sb.toString();
        }
        if (t == String[].class) {
            String[] a = (String[]) v;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                sb.append(i == 0 ? "" : ",").append(escape(a[i] == null ? "" : a[i]).replace(",", "\\,"));
            }
            return sb.toString();
        }
        return null;
    }

    static Barcode decode(String line) throws Exception {
        Barcode r = new Barcode();
        for (String pair : line.split("\t")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new Exception("bad record field: " + pair);
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            Object target = r;
            if (key.startsWith("item.")) {
                if (r.item == null) {
                    r.item = new Basket.ItemRecord();
                    r.good = r.product = r.printContext = r.item;
                }
                target = r.item;
                key = key.substring(5);
            }
            Field f;
            try {
                f = target.getClass().getDeclaredField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            f.setAccessible(true);
            f.set(target, parseValue(f.getType(), value));
        }
        return r;
    }

    private static Object parseValue(Class<?> t, String s) {
        if (t == boolean.class) {
            return s.equals("1");
        }
        if (t == byte.class) {
            return (byte) Long.parseLong(s);
        }
        if (t == short.class) {
            return (short) Long.parseLong(s);
        }
        if (t == int.class) {
            return (int) Long.parseLong(s);
        }
        if (t == long.class) {
            return Long.parseLong(s);
        }
        if (t == String.class) {
            return unescape(s);
        }
        if (t == int[].class || t == byte[].class) {
            String[] p = s.isEmpty() ? new String[0] : s.split(",");
            if (t == int[].class) {
                int[] a = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    a[i] = Integer.parseInt(p[i]);
                }
                return a;
            }
            byte[] a = new byte[p.length];
            for (int i = 0; i < p.length; i++) {
                a[i] = Byte.parseByte(p[i]);
            }
            return a;
        }
        if (t == String[].class) {
            ArrayList<String> list = new ArrayList<String>();
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == ',') {
                    cur.append(',');
                    i++;
                } else if (c == ',') {
                    list.add(unescape(cur.toString()));
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
            list.add(unescape(cur.toString()));
            return list.toArray(new String[list.size()]);
        }
        return null;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
