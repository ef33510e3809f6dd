package com.PRIDATIA.SMPos;

import com.dornedor.rro.ws.chk.ChkIncomeServiceGrpc;
import com.dornedor.rro.ws.chk.ChkRequest;
import com.dornedor.rro.ws.chk.ChkResponse;
import com.google.protobuf.ByteString;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.okhttp.OkHttpChannelBuilder;

/**
 * The software register on the tax server (fiscal-server type 1). Every document (shift opening,
 * check, refund, cash in/out, X and Z report) is written as XML, signed with the installed key,
 * time-stamped and sent through the chk gRPC service; the reply's id is the document's fiscal
 * number. A document that gets no reply keeps its local number, is marked offline and waits in
 * prroDir until the next document sends it first (idOffline).
 */
final class FiscalServerClient extends FiscalReportBase {

    /**
     * The tax server's chk service.
     */
    static final String HOST = "chk.rro.example";
    static final int PORT = 50051;

    private KeyStoreLoader keys = null;
    private boolean online = true;
    private boolean deleted = false;

    /**
     * Local number and time of the document being built (0 for a dry run).
     */
    private int localNumber;
    private long time;

    FiscalServerClient(PrintEngine engine) {
        device = engine;
        codeBody = engine.isPrimary ? "fiscalPrimary" : "fiscalSecondary";
        fiscalNumber = String.valueOf(engine.settings.fiscalNumber);
    }

    /**
     * The key is loaded once, before the first document, on the caller's thread (never the main
     * one): without a stored password loadKeyStore asks for it and waits for the answer.
     */
    private synchronized KeyStoreLoader keys() throws Exception {
        if (keys == null) {
            KeyStoreLoader ks = new KeyStoreLoader();
            loadKeyStore(ks, device.isPrimary, device.settings.keyPassword, false, true);
            keys = ks;
        }
        return keys;
    }

    /**
     * A sale or refund check (CheckTotals): sent, then journalled in the live session with its QR
     * line (type 37, subtype 5 for the first register, 6 for the second).
     */
    @Override
    synchronized Result printReceipt(Object document, int lineWidth, boolean dryRun, boolean print) throws Exception {
        CacheSyncer.CheckTotals check = (CacheSyncer.CheckTotals) document;
        checkPeriodExpired();
        Result result = new Result();
        result.lines = new ArrayList();
        if (!dryRun) {
            begin();
        }
        prepareSettings(false);
        boolean refund = false;
        for (CacheSyncer.Barcode b : check.lines) {
            if (b.type == 32) {
                refund = b.mode == 1;
            }
        }
        long[] byTax = new long[8];
        XmlWriter xml = newDocument(refund ? "REFUND" : "CHECK", dryRun);
        for (CacheSyncer.Barcode b : check.lines) {
            if ((b.type == 1 || b.type == 2) && b.item != null) {
                int tax = b.item.tax & 7;
                long sum = b.type == 1 ? b.amount : -b.amount;
                byTax[tax] += sum;
                xml.startTag("ITEM").attribute("NAME", String.valueOf(b.item.name)).attributeLong("QTY", b.count).attributeLong("PRICE", b.price).attributeLong("SUM", sum).attributeLong("TAX", tax).endTag();
                result.lines.add(new PrintLine(String.valueOf(b.item.name)));
                result.lines.add(new PrintLine(StringUtils.formatLine(b.count, b.price), StringUtils.formatMoney(sum) + " " + taxLetters.charAt(tax)));
            } else if (b.type >= 3 && b.type <= 6) {
                xml.startTag("DISCOUNT").attributeLong("SUM", b.adjustment).endTag();
                result.lines.add(new PrintLine(AppContext.getResourceString(b.adjustment < 0 ? R.string.pd_discount : R.string.pd_markup), StringUtils.formatMoney(b.adjustment)));
            }
        }
        long total = check.total + check.correction;
        result.lines.add(new PrintLine("-"));
        result.lines.add(new PrintLine(AppContext.getResourceString(refund ? R.string.i_refund : R.string.i_sum), StringUtils.formatMoney(total), true, true));
        for (CacheSyncer.Barcode b : check.lines) {
            if (b.type >= 10 && b.type <= 14) {
                xml.startTag("PAY").attributeLong("TYPE", b.type).attributeLong("SUM", b.sum).endTag();
                result.lines.add(new PrintLine(paymentTypeName(paymentSlot(b.type)), StringUtils.formatMoney(b.sum)));
            }
        }
        addTaxLines(byTax, result.lines);
        xml.startTag("TOTAL").attributeLong("SUM", total).endTag();
        finish(result, xml, ChkRequest.CheckType.CHK, lineWidth > 0 ? lineWidth : getWidth(true), dryRun, true);
        if (!dryRun) {
            CacheSyncer.Barcode qr = new CacheSyncer.Barcode();
            qr.type = 37;
            qr.subtype = qr.kind = (byte) (device.isPrimary ? 5 : 6);
            qr.text = result.checkData;
            check.lines.add(qr);
            AppContext.checkSession.addReceipt(check, null, device.isPrimary);
        }
        return result;
    }

    @Override
    synchronized Result printCashInOut(long sum, int lineWidth, boolean dryRun) throws Exception {
        Result result = new Result();
        result.lines = new ArrayList();
        if (!dryRun) {
            begin();
        }
        XmlWriter xml = newDocument(sum >= 0 ? "IN" : "OUT", dryRun);
        xml.startTag("TOTAL").attributeLong("SUM", Math.abs(sum)).endTag();
        result.lines.add(new PrintLine(AppContext.getResourceString(sum >= 0 ? R.string.i_cashin : R.string.i_cashout), StringUtils.formatMoney(Math.abs(sum)), true, true));
        return finish(result, xml, ChkRequest.CheckType.SERVICECHK, lineWidth > 0 ? lineWidth : getWidth(false), dryRun, false);
    }

    /**
     * The shift's totals of this register from the live session: sales and refunds by payment
     * and tax letter, cash moves. A Z report carries the session's Z id.
     */
    @Override
    synchronized Result printShiftReport(boolean zReport, int lineWidth, boolean dryRun) throws Exception {
        Result result = new Result();
        result.lines = new ArrayList();
        if (!dryRun) {
            begin();
        }
        prepareSettings(false);
        String title = AppContext.getResourceString(zReport ? R.string.ids_zreport : R.string.ids_xreport);
        XmlWriter xml = newDocument(zReport ? "Z" : "X", dryRun);
        if (zReport) {
            int zid = nextZid();
            title += " " + zid;
            xml.startTag("ZID").text(String.valueOf(zid)).endTag();
        }
        result.lines.add(new PrintLine(title, true, true, true));
        CacheSyncer.AccountState a = AppContext.checkSession.getAccountState(device.isPrimary);
        long[] byTax = new long[8];
        for (int mode = 0; mode < 2; mode++) {
            CacheSyncer.AccountState.AccountSlot s = a.slots[mode];
            long[] payments = {s.cash, s.card, s.cheque, s.credit, s.other};
            xml.startTag(mode == 0 ? "SALES" : "REFUNDS").attributeLong("CHECKS", s.checks).attributeLong("SUM", s.amount).endTag();
            result.lines.add(new PrintLine(AppContext.getResourceString(mode == 0 ? R.string.fss_salessum : R.string.fss_refundssum), StringUtils.formatMoney(s.amount)));
            for (int i = 0; i < payments.length; i++) {
                if (payments[i] != 0) {
                    result.lines.add(new PrintLine(paymentTypeName(i), StringUtils.formatMoney(payments[i])));
                }
            }
            result.lines.add(new PrintLine(AppContext.getResourceString(mode == 0 ? R.string.fss_salechecks : R.string.fss_refunchecks), String.valueOf(s.checks)));
            for (int i = 0; i < 8; i++) {
                byTax[i] += mode == 0 ? s.byTax[i] : -s.byTax[i];
            }
        }
        xml.startTag("CASH").attributeLong("IN", a.moneyPut).attributeLong("OUT", a.moneyTook).endTag();
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.i_moneyin), StringUtils.formatMoney(a.moneyPut)));
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.i_moneyout), StringUtils.formatMoney(a.moneyTook)));
        addTaxLines(byTax, result.lines);
        return finish(result, xml, zReport ? ChkRequest.CheckType.ZREPORT : ChkRequest.CheckType.SERVICECHK, lineWidth > 0 ? lineWidth : getWidth(false), dryRun, false);
    }

    @Override
    JSONObject statusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("FN", fiscalNumber);
            o.put("Online", online);
            o.put("Offline", queued().length);
            return o;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    boolean isDeleted() {
        return deleted;
    }

    /**
     * The first document of a session opens the register's shift on the server, then the session
     * gets the register's fiscal record and Z id.
     */
    private void begin() throws Exception {
        if (activeCounter() != null) {
            return;
        }
        XmlWriter xml = newDocument("OPEN", false);
        Result opened = new Result();
        opened.lines = new ArrayList();
        finish(opened, xml, ChkRequest.CheckType.SERVICECHK, getWidth(false), false, false);
        prepareSettings(true);
    }

    /**
     * A document that is sent gets the register's next local number.
     */
    private XmlWriter newDocument(String type, boolean dryRun) throws Exception {
        time = System.currentTimeMillis();
        localNumber = dryRun ? 0 : nextLocalNumber();
        XmlWriter xml = new XmlWriter() {
        };
        xml.startTag("DOC").attribute("TYPE", type).attribute("FN", fiscalNumber).attributeLong("LN", localNumber).attribute("TIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time));
        return xml;
    }

    /**
     * Signs and sends the document, then ends its lines: fiscal number, time, register, the
     * test-mode marks and, for a check, the QR line.
     */
    private Result finish(Result result, XmlWriter xml, ChkRequest.CheckType type, int width, boolean dryRun, boolean isCheck) throws Exception {
        String number = "";
        if (!dryRun) {
            result.xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml.toXmlString();
            byte[] signed = sign(result.xml);
            ChkResponse reply = flushQueue() ? call(type, signed, time, null) : null;
            if (reply != null) {
                number = reply.getId();
            } else {
                number = fiscalNumber + "." + localNumber;
                queue(type, signed, number);
                result.offline = true;
            }
            result.fiscalNumber = number;
            CRC32 crc = new CRC32();
            crc.update(signed);
            result.checkData = number + "\t" + time + "\t" + fiscalNumber + "\t" + localNumber + "\t" + Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
        }
        result.lines.add(new PrintLine("-"));
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.i_checkid), number));
        result.lines.add(new PrintLine(StringUtils.formatDateTime(time), true, false, false));
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_fnprro) + " " + fiscalNumber, true, false, false));
        if (device.settings.testMode) {
            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_test1), true, false, true));
            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_test2), true, false, true));
        }
        if (!isCheck) {
            addCenteredLine(width, result.lines, AppContext.getResourceString(R.string.fss_servicecheck));
        } else if (result.checkData != null) {
            PrintLine qr = new PrintLine(buildCheckUrlFromLine(result.checkData));
            qr.hidden = true;
            result.lines.add(qr);
        }
        addSummaryLines(device.settings.templates, result.lines);
        return result;
    }

    private static int paymentSlot(int type) {
        switch (type) {
            case 10:
                return 0;
            case 12:
                return 1;
            case 11:
                return 2;
            case 13:
                return 3;
            default:
                return 4;
        }
    }

    private void addTaxLines(long[] byTax, ArrayList lines) {
        for (int i = 0; i < 8; i++) {
            if (byTax[i] == 0 || taxSettings.groupOf(i) <= 0) {
                continue;
            }
            lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_PDV) + " " + taxLetters.charAt(i) + " " + StringUtils.formatPercent(taxSettings.rates[i].pdvPercent) + "%", StringUtils.formatMoney(taxSettings.rates[i].pdvOf(byTax[i]))));
        }
    }

    /**
     * The content is the XML itself; the signature carries the time-stamp server's token over its
     * digest. Without a token (the time-stamp server unreachable) the document is signed alone.
     */
    private byte[] sign(String xml) throws Exception {
        KeyStoreLoader.CmsSigner signer = keys().newCmsSigner();
        signer.initSigning(xml.getBytes(StandardCharsets.UTF_8));
        try {
            signer.requestTimestamp();
        } catch (Exception ex) {
            AppContext.logError(ex);
        }
        return signer.buildSignedData().getEncoded();
    }

    /**
     * Sends one document. No reply (server unreachable or silent) gives null; a refusal throws
     * with the server's message.
     */
    private ChkResponse call(ChkRequest.CheckType type, byte[] signed, long time, String idOffline) throws Exception {
        ManagedChannel channel = OkHttpChannelBuilder.forAddress(HOST, PORT).useTransportSecurity().build();
        try {
            ChkRequest.ChkRequestBuilder request = ChkRequest.newBuilder().setRroFn(fiscalNumber).setDateTime(time).setCheckSign(ByteString.copyFrom(signed)).setCheckType(type);
            if (idOffline != null) {
                request.setIdOffline(idOffline);
            }
            ChkResponse reply = ChkIncomeServiceGrpc.newStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS).sendChkV2(request.build());
            online = true;
            deleted = reply.getStatus() == ChkResponse.ChkStatus.ERROR_NOT_REGISTERED_RRO;
            if (reply.getStatus() != ChkResponse.ChkStatus.OK) {
                throw new Exception(AppContext.getResourceString(R.string.fserver_FiscalServer) + ": " + reply.getErrorMessage());
            }
            return reply;
        } catch (StatusRuntimeException ex) {
            Status.Code code = ex.getStatus().getCode();
            if (code != Status.Code.UNAVAILABLE && code != Status.Code.DEADLINE_EXCEEDED) {
                throw ex;
            }
            online = false;
            return null;
        } finally {
            channel.shutdownNow();
        }
    }

    /**
     * Local numbers rise with every document of the register; the counter file holds the last one
     * as a big-endian int.
     */
    private int nextLocalNumber() throws Exception {
        RandomAccessFile raf = new RandomAccessFile(new File(prroDir(), filePrefix() + "ln"), "rws");
        try {
            int n = raf.length() >= 4 ? raf.readInt() + 1 : 1;
            raf.seek(0);
            raf.writeInt(n);
            return n;
        } finally {
            raf.close();
        }
    }

    private File[] queued() {
        final String prefix = filePrefix() + "q";
        File[] files = prroDir().listFiles((dir, name) -> name.startsWith(prefix));
        if (files == null) {
            return new File[0];
        }
        // named by the zero-padded local number, so the name order is the order of the documents
        Arrays.sort(files);
        return files;
    }

    private void queue(ChkRequest.CheckType type, byte[] signed, String number) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(prroDir(), filePrefix() + "q" + String.format(Locale.US, "%010d", localNumber))));
        try {
            out.writeInt(type.getNumber());
            out.writeLong(time);
            out.writeUTF(number);
            out.writeInt(signed.length);
            out.write(signed);
        } finally {
            out.close();
        }
    }

    /**
     * Sends the documents waiting offline, oldest first, each under its offline number. Returns
     * false when the server does not answer; what is left stays queued.
     */
    private boolean flushQueue() throws Exception {
        for (File f : queued()) {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            ChkResponse reply;
            try {
                ChkRequest.CheckType type = ChkRequest.CheckType.values()[in.readInt()];
                long time = in.readLong();
                String number = in.readUTF();
                byte[] signed = new byte[in.readInt()];
                in.readFully(signed);
                reply = call(type, signed, time, number);
            } catch (StatusRuntimeException ex) {
                // a transport error is no refusal: the document stays queued
                throw ex;
            } catch (Exception ex) {
                // a refused document is set aside so that it does not hold back the ones after it
                AppContext.logError(ex);
                in.close();
                f.renameTo(new File(f.getParentFile(), "x" + f.getName()));
                continue;
            } finally {
                in.close();
            }
            if (reply == null) {
                return false;
            }
            f.delete();
        }
        return true;
    }
}
