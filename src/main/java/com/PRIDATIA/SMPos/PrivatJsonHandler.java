package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Privat JSON 终端驱动：通过 Channel 向POS终端发送以0字节结尾的JSON命令并解析响应。
 */
class PrivatJsonHandler extends DeviceCommands.TerminalDriver {
    private boolean identified = false;
    private final Charset charset = Charset.forName("UTF-8");
    private Channel.Packet currentFrame = null;

    private PrivatJsonHandler() {
    }

    /**
     * 发送JSON命令（以0字节结尾），在超时内读取以0字节结尾的响应并解析。
     * 响应中 "error" 为 true 时抛出异常。
     */
    private final JSONObject exchange(String data, long timeoutSeconds) throws Exception {
        Channel.Packet buf = Channel.Packet.obtain();
        byte[] bytes = data.getBytes(charset);
        this.log.clearQueue();
        currentFrame = null;
        this.log.writable = true;
        Channel.Packet response;
        try {
            buf.writeBytes(bytes);
            buf.writeByte(0); // null-terminator，标识JSON消息边界
            response = this.log.exchange(buf);
        } finally {
            buf.recycle();
        }
        if (response != null)
            response.recycle();
        ByteArrayOutputStream jsonbuf = new ByteArrayOutputStream();
        long timeout = System.nanoTime() / 1000 / 1000 + 1000 * timeoutSeconds;
        while (true) {
            if (currentFrame == null || currentFrame.readPos >= currentFrame.writePos) { //第一次循环 或 前一个包已读完
                long timeleft = timeout - System.nanoTime() / 1000 / 1000;
                if (timeleft <= 0) {
                    this.disconnect();
                    throw new Exception(AppContext.getResourceString(R.string.term_timeout));
                }
                synchronized (this.log.queueLock) {
                    if (this.log.receiveQueue == null) {
                        this.log.queueLock.wait(timeleft);
                    }
                    Channel.Packet frame = this.log.receiveQueue;
                    if (frame == null) {
                        this.disconnect();
                        throw new TerminalException(AppContext.getResourceString(R.string.term_timeout));
                    }
                    currentFrame = frame;
                    this.log.receiveQueue = frame.next;
                }
            }
            byte b = currentFrame.readByte();
            if (b == 0) // 收到null-terminator，响应结束
                break;
            jsonbuf.write(b);
        }
        if (jsonbuf.size() == 0) {
            this.disconnect();
            throw new Exception(AppContext.getResourceString(R.string.term_timeout));
        }
        JSONObject res ;
        try {
            res = new JSONObject(new String(jsonbuf.toByteArray(), charset));
        } catch (Exception ex) {
            this.disconnect();
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 0");
        }
        boolean error;
        try {
            error = res.getBoolean("error");
        } catch (Exception ex) {
            this.disconnect();
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 1");
        }
        if (error) {
            int rc = 0;
            String res1 = res.optString("errorDescription");
            JSONObject params = res.optJSONObject("params");
            if (params != null)
                rc = params.optInt("responseCode", 0);
            if (rc > 0)
                res1 = String.valueOf(rc) + ((res1 == null ? "" : res1).isEmpty() ? "" : " " + res1);
            if (res1 == null || res1.isEmpty())
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 2");
            else
                throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + res1);
        }
        return res;
    }

    /**
     * 检查终端响应：ServiceMessage getMerchantList 返回其 params（去掉 msgType）；
     * 其它响应 responseCode 为0时返回 params，否则打印凭条（如有）并抛出异常。
     */
    private final JSONObject checkResponse(JSONObject res) throws Exception {

        String errorDescription = res.optString("errorDescription", "");//如果errorDescription不存在 返回默认值""

        String msgType = null;
        try {
            if (res.getString("method").startsWith("ServiceMessage")) {
                res = res.getJSONObject("params");
                msgType = res.getString("msgType");
                if (msgType != null && !msgType.isEmpty() && msgType.equalsIgnoreCase("getMerchantList")) {
                    res.remove("msgType");
                    return res;
                }
            }
        } catch (Exception ex) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 3");
        }
        if (msgType != null) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot) + " ServiceMessage " + msgType);
        }

        int responseCode;
        String receipt;
        JSONObject params;
        try{
            params = res.getJSONObject("params");
            responseCode = params.getInt("responseCode");
            receipt = params.optString("receipt");
        } catch (Exception ex) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot));
        }
        if (receipt == null)
            receipt = "";
        if (responseCode == 0) {
            return params;
        }else {
            if (!receipt.isEmpty())
                ReceiptPrinter.printWithRetry(parseLines(receipt));
            if (errorDescription == null)
                errorDescription = "";
            if (!errorDescription.isEmpty())
                errorDescription = " " + errorDescription;
            errorDescription = String.valueOf(responseCode) + errorDescription;
            throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + errorDescription);
        }
    }

    @Override
    final void runAction(DeviceCommands.Action action, Runnable startCallback, Runnable stopCallback, Object... params) throws Exception {
        switch (action) {
            case zReport:
                doZReport();
                break;
            case xReport:
                doXReport();
                break;
            case merchantId:
                listMerchants();
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }
        if (stopCallback != null) stopCallback.run();
    }

    /**
     * 打印 Z 报表（结算报表）
     */
    private final void doZReport() throws Exception {
        String merchantId = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
        ensureIdentified();
        JSONObject out = exchange("{\"method\":\"Verify\",\"step\":0,\"params\":{\"merchantId\":\"" + merchantId + "\"}}", 30);
        try {
            JSONObject jsonRes = out.getJSONObject("params");
            ReceiptPrinter.printWithRetry(parseLines(jsonRes.getString("receipt")));
            return;
        } catch (Exception e) {
        }
        throw new Exception(AppContext.getResourceString(R.string.term_prot));
    }

    private final void doXReport() throws Exception {
        String merchantId = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
        ensureIdentified();
        JSONObject out = exchange("{\"method\":\"Audit\",\"step\":0,\"params\":{\"merchantId\":\"" + merchantId + "\"}}", 30);
        try {
            JSONObject jsonRes = out.getJSONObject("params");
            ReceiptPrinter.printWithRetry(parseLines(jsonRes.getString("receipt")));
            return;
        } catch (Exception e) {
        }
        throw new Exception(AppContext.getResourceString(R.string.term_prot));
    }

    /**
     * 把终端返回的交易数据组装成 TransactionRecord
     */
    TransactionRecord buildTransaction(JSONObject jsonTx, String amount) {
        TransactionRecord txRecord = new TransactionRecord();
        txRecord.acquirer = StringUtils.isBlank(config.acquirer) ? null : config.acquirer;
        txRecord.rrn = jsonTx.optString("rrn", "no RRN");
        txRecord.amount = amount;
        txRecord.receiptHead = jsonTx.optString("invoiceNumber", null);
        txRecord.authorization = jsonTx.optString("approvalCode", null);
        // 按位置解析日期和时间，格式不符时不设置
        String txTime = jsonTx.optString("date", null);
        if (txTime != null) {
            try {
                int mday = Integer.valueOf(txTime.substring(0, 2));
                int mon = Integer.valueOf(txTime.substring(3, 5));
                int year = Integer.valueOf(txTime.substring(6, 10));
                int hour = 0, minute = 0, sec = 0;
                txTime = jsonTx.optString("time", null);
                if (txTime != null) {
                    hour = Integer.valueOf(txTime.substring(0, 2));
                    minute = Integer.valueOf(txTime.substring(3, 5));
                    sec = Integer.valueOf(txTime.substring(6, 8));
                }
                txRecord.receiptTail = StringUtils.formatDateTime(new GregorianCalendar(year, mon - 1, mday, hour, minute, sec).getTimeInMillis());
            } catch (Exception e) {
            }
        }
        txRecord.paySystem = jsonTx.optString("issuerName", null);
        txRecord.pan = jsonTx.optString("pan", null);
        txRecord.terminalInfo = jsonTx.optString("merchant", null);
        txRecord.terminalId = jsonTx.optString("terminalId", null);
        txRecord.signature = jsonTx.optString("signVerif", null);
        txRecord.receiptText = txRecord.receiptTextAlt = jsonTx.optString("receipt", null);
        return txRecord;
    }

    /**
     * sum > 0 为购买，否则按 origData（rrn）退款
     */
    @Override
    String runPayment(long sum, String origData) throws Exception {
        String merchantId = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
        ensureIdentified();
        String command;
        if (sum > 0) {
            command = "{\"method\":\"Purchase";
            command += "\",\"step\":0,\"params\":{";
            command+= "\"amount\":\""+String.format("%d.%02d", sum / 100, sum % 100)+"\",";
        } else { // 转负为正
            sum = -sum;
            command = "{\"method\":\"Refund";
            command += "\",\"step\":0,\"params\":{";
            command+= "\"amount\":\""+String.format("%d.%02d", sum / 100, sum % 100)+"\",";
            command+= "\"rrn\":\""+origData+"\",";
        }
        command+= "\"facepay\":\"false\",";
        command+= "\"merchantId\":\""+merchantId+"\"}}";
        JSONObject out = exchange(command, 5*60);
        JSONObject jsonRes = checkResponse(out);
        String amount = StringUtils.formatMoney(sum);
        TransactionRecord txRecord = buildTransaction(jsonRes, amount);
        txRecord.refundRrn = origData;
        switch (config.printMode) {
            case 2:
            case 3:
                addPendingList(buildReceipt(txRecord,true));
        }
        switch (config.printMode) {
            case 3:
                addPendingList(buildReceipt(txRecord,false));
        }
        return serializeRecord(txRecord);
    }

    @Override
    void rejectPaymentImpl(long sum, String origData) throws Exception {
        TransactionRecord origRes = parseRecord(origData);
        ensureIdentified();
        JSONObject jsonRes = checkResponse(exchange("{\"method\":\"Withdrawal\",\"step\":0,\"params\":{\"invoiceNumber\":\"" + origRes.receiptHead + "\"}}", 5*60));
        TransactionRecord jsonTx = buildTransaction(jsonRes, StringUtils.formatMoney(sum));
        if (config.printMode == 0)
            return;
        TransactionRecord orig = buildTransaction(jsonRes, jsonTx.amount);

        // 撤销凭条，首行标注已撤销
        ArrayList<PrintLine> lines = buildReceipt(orig,true);
        lines.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled),true,true,false));
        addPendingList(lines);
    }

    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case zReport:
            case xReport:
            case merchantId:
                return true;
            default:
                return false;
        }
    }

    void listMerchants() throws Exception {
        ensureIdentified();
        JSONObject jsonRes = checkResponse(exchange("{\"method\":\"ServiceMessage\",\"step\":0,\"params\":{\"msgType\":\"getMerchantList\"}}", 300));
        String list = "";
        for (Iterator<String> iter = jsonRes.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (jsonRes.get(key) instanceof String) // 仅字符串值
                list += key + ": " + jsonRes.getString(key) + "\n";
        }
        Dialogs.showInfo(AppContext.getResourceString(R.string.cl_merchants_available) + "\n" + list);
    }

    @Override
    void open() throws Exception {
        if (log != null)
            return;
        log = new PrivatChannel();
        super.open();
    }

    @Override
    void release() {
        super.release();
    }

    private final void disconnect() {
        try {
            identified = false;
            this.log.stopTransport();
        } catch (Exception ex) {
        }
    }

    /**
     * 首次使用时依次发送 PingDevice 和 identify，每步后重新连接，最后等待3秒。
     */
    private final void ensureIdentified() throws Exception {
        if (identified)
            return;

        disconnect();
        ensureConnected();

        exchange("\u0000" + "{\"method\":\"PingDevice\",\"step\":0}", 5);

        disconnect();
        ensureConnected();

        exchange("{\"method\":\"ServiceMessage\",\"step\":0,\"params\":{\"msgType\":\"identify\"}}", 5);

        disconnect();
        ensureConnected();

        synchronized (this) {
            this.wait(3000);
        }

        identified = true;
    }

    private final void ensureConnected() throws Exception {
        if (this.log == null)
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        this.log.clearQueue();
        if (currentFrame != null) {
            currentFrame.recycle();
            currentFrame = null;
        }
        if (!this.log.connected) {
            if (!this.log.ready)
                throw new Exception(AppContext.getResourceString(R.string.term_notready));
            this.log.params.parity = 6;
            this.log.params.dataBits = 0;
            this.log.params.timeout = 10;
            this.log.startTransport();
            if (config.portIndex == -2) {
                String addr = config.netIp;
                this.log.write(StringUtils.toAddressBytes(addr == null || addr.isEmpty() ? "127.0.0.1" : addr), config.netPort);
            }
        }
        this.log.writable = true;
    }

    final static AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(10, "Privat JSON") {
            {
                hasScaleList = true;
                hasTerminalId = false;
                hasPortList = true;
                defaultNetPort = 2000;
                hasNetwork = true;
                hasNetPort = true;
                hasPrintMode = true;
                hasAcquirer = true;
                hasMerch = true;
                defaultMerchName = "00";
            }

            @Override
            DeviceCommands.TerminalDriver getDriver() {
                return new PrivatJsonHandler();
            }
        };
    }

    private static final class PrivatChannel extends Channel {
        @Override
        void signalReady() {
            super.signalReady();
        }

        @Override
        void stopIfConnected() {
            super.stopIfConnected();
        }

        @Override
        void close() {
            super.close();
        }

        @Override
        Packet enqueue(Packet buf) {
            return super.enqueue(buf);
        }

        @Override
        Packet exchange(Packet buf) {
            try {
                try {
                    return super.exchange(buf);
                } catch (Exception ex) {
                    throw new TerminalException(StringUtils.errorMessage(ex));
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // 不声明地抛出受检异常
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
