package com.PRIDATIA.SMPos;

import com.PRIDATIA.SMPos.database.model.Check;

import java.util.ArrayList;
import java.util.Locale;

public abstract class DeviceCommands {
    private static final Object paymentLock = new Object();
    enum Action {
        verifyConnection(R.string.ids_verifyconnection), zReport(R.string.ids_zreport), printLast(R.string.ids_printlast), xReport(R.string.ids_xreport), merchantId(R.string.ids_getMerchIds);
        int labelId;
        Action(int id){
            labelId=id;
        }
    }

    abstract static class TerminalDriver {
        AppContext.SessionState config;
        boolean autoRetry=false;
        boolean retryPending=false;
        static final class TransactionRecord{
            String rrn;
            String amount=null;
            String receiptHead=null;
            String receiptTail=null;
            String paySystem=null;
            String pan=null;
            String authorization=null;
            String terminalInfo=null;
            String terminalId=null;
            String signature=null;
            String refundRrn=null;
            String aid=null;
            String tid=null;
            String cardEntry=null;
            String acquirer=null;
            String receiptText=null;
            String receiptTextAlt=null;
            String raw;
            // Driver-local values with no serialized slot (only kept while the record is built)
            String cardLabel=null;
            String transactionReference=null;
            String traceNo=null;
        }

        static final class TerminalException extends Exception{
            TerminalException(String message){
                super(message);
            }
        }

        abstract boolean supports(Action action);
        void open() throws Exception{
            openChannel(this);
        };
        String readInput() throws Exception{
            return null;
        }
        boolean usesRrnLookup=true;
        final ArrayList pendingLists=new ArrayList();
        private static final String cleanField(String value){
            return value.replace('\u0000', ' ').trim();
        }
        void addPendingList(ArrayList list){
            pendingLists.add(list);
        }
        void clearPending(){
            pendingLists.clear();
        }
        Channel log;
        abstract String runPayment(long amount, String rrn) throws Exception;
        abstract void runAction(Action what, Runnable onSuccess, Runnable onFailure, Object... parameter) throws Exception;
        String normalize(String line){
            return line;
        }
        ArrayList buildReceipt(TransactionRecord txn, boolean secondCopy){
            ArrayList lines = new ArrayList();
            String receiptText = secondCopy ? txn.receiptText : txn.receiptTextAlt;
            if(receiptText!=null && receiptText.length()>0)
                return parseLines(receiptText);
            if(txn.rrn!=null && txn.amount!=null) {
                String prefix = AppContext.getResourceString(R.string.term_card);
                if(txn.cardEntry!=null) {
                    if(txn.cardEntry.equals("0"))
                        prefix+=" (magnetic)";
                    else if(txn.cardEntry.equals("1"))
                        prefix+=" (chip)";
                    else if(txn.cardEntry.equals("2"))
                        prefix+=" (contactless)";
                }
                lines.add(new PrintLine(prefix,true,true,false));
                if(txn.acquirer!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_acquirer),txn.acquirer));
                if(txn.terminalId!=null && txn.terminalInfo!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_term),txn.terminalId+" "+txn.terminalInfo));
                else {
                    if(txn.terminalId!=null)
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_term),txn.terminalId));
                    if(txn.terminalInfo!=null)
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_term),txn.terminalInfo));
                }
                if(txn.refundRrn!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_refund),true,true,false));
                else
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_sale),true,true,false));
                lines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount),txn.amount,true,false));
                if(txn.pan!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_PAN),txn.pan));
                if(txn.paySystem!=null) {
                    String paySys = txn.paySystem;
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_paySystem),paySys==null?"":paySys));
                }
                lines.add(new PrintLine("RRN",txn.rrn,false,false));
                if(txn.refundRrn!=null && !txn.refundRrn.equals(" ") && !txn.refundRrn.equals(txn.rrn))
                    lines.add(new PrintLine("RefRRN",txn.refundRrn));
                if(txn.authorization!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_authorization),txn.authorization));
                if(txn.aid!=null)
                    lines.add(new PrintLine("AID",txn.aid));
                if(txn.signature!=null) {
                    if(txn.signature.equals("1")){
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_needsign),true,true,false));
                        lines.add(new PrintLine(" "));
                        lines.add(new PrintLine("_"));
                    }
                    else if(txn.signature.equals("0"))
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_nosign),true,false,false));
                }
                if(txn.receiptHead!=null && txn.receiptTail!=null)
                    lines.add(new PrintLine(AppContext.getResourceString(R.string.term_receipt),txn.receiptHead+" "+txn.receiptTail));
                else {
                    if(txn.receiptHead!=null)
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_receipt),txn.receiptHead));
                    if(txn.receiptTail!=null)
                        lines.add(new PrintLine(AppContext.getResourceString(R.string.term_receipt),txn.receiptTail));
                }
                return lines;
            } else
                return null;
        }
        ArrayList parseLines(String text){
            ArrayList lines = new ArrayList();
            String[] split = text.split("[\r\n]");
            if (split != null && split.length != 0) {
                for (int i = 0; i < split.length; i++) {
                    String line = split[i].trim();
                    if (line.length() > 0)
                        line = normalize(line);
                    if (line.length() > 0)
                        lines.add(new PrintLine(line,true,false,false));
                }
                if (lines.size() == 0) {
                    return null;
                } else {
                    return lines;
                }
            } else {
                return null;
            }
        }
        // Tab-separated fields in a fixed order
        TransactionRecord parseRecord(String text){
            TransactionRecord txn = new TransactionRecord();
            txn.raw=text;
            String[] legs=text.split("\t");
            if(legs.length>0) {
                if(legs[0].length()>0)
                    txn.rrn=legs[0];
            }
            if(legs.length>1) {
                if(legs[1].length()>0)
                    txn.amount=legs[1];
            }
            if(legs.length>2) {
                if(legs[2].length()>0)
                    txn.receiptHead=legs[2];
            }
            if(legs.length>3) {
                if(legs[3].length()>0)
                    txn.receiptTail=legs[3];
            }
            if(legs.length>4) {
                if(legs[4].length()>0)
                    txn.paySystem=legs[4];
            }
            if(legs.length>5) {
                if(legs[5].length()>0)
                    txn.pan=legs[5];
            }
            if(legs.length>6) {
                if(legs[6].length()>0)
                    txn.authorization=legs[6];
            }
            if(legs.length>7) {
                if(legs[7].length()>0)
                    txn.terminalInfo=legs[7];
            }
            if(legs.length>8) {
                if(legs[8].length()>0)
                    txn.terminalId=legs[8];
            }
            if(legs.length>9) {
                if(legs[9].length()>0)
                    txn.signature=legs[9];
            }
            if(legs.length>10) {
                if(legs[10].length()>0)
                    txn.refundRrn=legs[10];
            }
            if(legs.length>11) {
                if(legs[11].length()>0)
                    txn.aid=legs[11];
            }
            if(legs.length>12) {
                if(legs[12].length()>0)
                    txn.tid=legs[12];
            }
            if(legs.length>13) {
                if(legs[13].length()>0)
                    txn.cardEntry=legs[13];
            }
            if(legs.length>14) {
                if(legs[14].length()>0)
                    txn.acquirer=legs[14];
            }
            return txn;
        }
        String serializeRecord(TransactionRecord txn){
            if(StringUtils.isEmpty(txn.rrn))
                txn.rrn="0";
            String res="";
            res+=txn.rrn;
            res+="\t";
            if(!StringUtils.isEmpty(txn.amount)){
                res+=cleanField(txn.amount);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.receiptHead)){
                res+=cleanField(txn.receiptHead);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.receiptTail)){
                res+=cleanField(txn.receiptTail);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.paySystem)){
                res+=cleanField(txn.paySystem);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.pan)){
                res+=cleanField(txn.pan);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.authorization)){
                res+=cleanField(txn.authorization);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.terminalInfo)){
                res+=cleanField(txn.terminalInfo);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.terminalId)){
                res+=cleanField(txn.terminalId);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.signature)){
                res+=cleanField(txn.signature);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.refundRrn)){
                res+=cleanField(txn.refundRrn);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.aid)){
                res+=cleanField(txn.aid);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.tid)){
                res+=cleanField(txn.tid);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.cardEntry)){
                res+=cleanField(txn.cardEntry);
            }
            res+="\t";
            if(!StringUtils.isEmpty(txn.acquirer)){
                res+=cleanField(txn.acquirer);
            }
            return res;
        }
        String firstField(String text){
            String[] legs=text.split("\t");
            return legs[0];
        }
        Integer getIntSetting(int def){
            if(secondaryTerminal.config.merchName!=null && secondaryTerminal.config.merchName.length()>0) {
                try{
                    return Integer.valueOf(secondaryTerminal.config.merchName.trim());
                } catch(Exception e){
                    return def;
                }
            }else
                return def;
        }
        int parseIntOr(String text, int def){
            if(text!=null && text.length()>0){
                try{
                    return Integer.valueOf(text.trim());
                } catch(Exception e){
                    return def;
                }
            } else
                return def;
        }
        String getSetting(boolean firstTerminal, String def){
            AppContext.SessionState target = firstTerminal? primaryTerminal.config : secondaryTerminal.config;
            if(target.merchName!=null && target.merchName.length()>0)
                return target.merchName.trim();
            else
                return def;
        }
        boolean isRunningInTerminalApp(){
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for(StackTraceElement el : stack){
                if(el.getClassName().equals("com.PRIDATIA.SMPos.Terminal_To_First")){
                    return true;
                }
            }
            return false;
        }
        abstract void rejectPaymentImpl(long amount, String rrn) throws Exception;
        void printPendingReceipts(boolean async){
            try{
                for(Object rawBatch : pendingLists){
                    ArrayList batch=(ArrayList)rawBatch;
                    ReceiptPrinter.printWithRetry(batch);
                    if(!async) {
                        synchronized(batch){
                            batch.wait(3000);
                        }
                    }
                }
                clearPending();
            } catch(Exception e){
                AppContext.logError(e);
            }
        }
        void release(){
            closeChannel(this);
        }
    }
    private static TerminalDriver primaryTerminal;
    private static TerminalDriver secondaryTerminal;
    // Only purpose 12 maps to a terminal; index 0 is the primary, 1 the secondary one
    static final TerminalDriver getTerminal(byte purpose, byte terminalIndex){
        if(purpose==12){
            if(terminalIndex==0) {
                return primaryTerminal;
            }
            else if(terminalIndex==1){
                if(primaryTerminal==null && secondaryTerminal!=null && secondaryTerminal.config.deviceId==17)
                    return null;
                else
                    return secondaryTerminal;
            }
        }
        return null;
    }
    static final TerminalDriver.TransactionRecord findRecord(byte purpose, byte terminalIndex, String text){
        TerminalDriver terminal=getTerminal(purpose, terminalIndex);
        if(terminal==null)
            return null;
        else
            return terminal.parseRecord(text);
    }
    static final String getRecordText(byte purpose, byte terminalIndex, TerminalDriver.TransactionRecord txn){
        TerminalDriver terminal=getTerminal(purpose, terminalIndex);
        if(terminal==null)
            return null;
        else
            return terminal.serializeRecord(txn);
    }
    static final String firstField(byte purpose, byte subsystem, String text){
        TerminalDriver terminal=getTerminal(purpose, subsystem);
        if(terminal==null)
            return text;
        else
            return terminal.firstField(text);
    }
    static final boolean startTerminals(){
        if(SettingsFragment.adminMode)
            return true;
        if(primaryTerminal==null)
            primaryTerminal=createTerminal(true);
        try {
            if(primaryTerminal!=null)
                primaryTerminal.open();
        } catch (Exception e) {
            primaryTerminal=null;
            Dialogs.showMessage(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(e));
        }
        if(secondaryTerminal==null)
            secondaryTerminal=createTerminal(false);
        try {
            if(secondaryTerminal!=null)
                secondaryTerminal.open();
        } catch (Exception e) {
            secondaryTerminal=null;
            Dialogs.showMessage(AppContext.getResourceString(R.string.term_prefix)+" "+StringUtils.errorMessage(e));
        }
        return true;
    }
    static final void reserved(){
    }
    static final void stopTerminals(){
        reserved();
        try {
            if(primaryTerminal!=null)
                primaryTerminal.release();
        } catch (Exception e) {
            AppContext.logError(e);
        }
        primaryTerminal=null;
        try {
            if(secondaryTerminal!=null)
                secondaryTerminal.release();
        } catch (Exception e) {
            AppContext.logError(e);
        }
        secondaryTerminal=null;
    }
    static final String completePayment(TerminalDriver terminal, long amount, String text, boolean allowInputOnError) throws Exception{
        synchronized(paymentLock) {
            CacheSyncer.Barcode mock = new CacheSyncer.Barcode();
            terminal.clearPending();
            mock.type = 12;
            mock.amount = (amount >= 0) ? amount : -amount;
            ReceiptPrinter.setPending(mock, AppContext.checkSession.totals.limit - mock.amount);
            String result;
            try {
                terminal.retryPending = terminal.autoRetry;
                result = terminal.runPayment(amount, text);
            } catch (TerminalDriver.TerminalException ex) {
                if (terminal.config.requestRrn && terminal.retryPending && allowInputOnError) {
                    // Let the operator enter the RRN by hand after a terminal error
                    final String[] rrnHolder = {null};
                    Dialogs.promptTextInput(StringUtils.errorMessage(ex) + "\n\n" + AppContext.getResourceString(R.string.term_enterrrnonerror), new Dialogs.DialogCallback() {
                        @Override
                        void onButton1() {
                            try {
                                if (primaryValue == null || !(primaryValue instanceof String) || ((String) primaryValue).isEmpty()) {
                                    handled = false;
                                    return;
                                }
                                rrnHolder[0] = (String) primaryValue;
                            } catch (Exception ex) {
                                handled = false;
                                AppContext.logError(ex);
                                return;
                            }
                            synchronized(rrnHolder) {
                                rrnHolder.notify();
                            }
                        }

                        @Override
                        void onButton0() {
                            synchronized(rrnHolder) {
                                rrnHolder.notify();
                            }
                        }
                    });
                    synchronized (rrnHolder) {
                        rrnHolder.wait();
                    }
                    if (rrnHolder[0] != null) {
                        if (rrnHolder[0].isEmpty())
                            result = "0";
                        else
                            result = rrnHolder[0];
                    } else
                        throw ex;
                } else
                    throw ex;
            }
            try {
                String msg;
                if (terminal.config.deviceId == 17 && primaryTerminal != null && primaryTerminal.config != null)
                    msg = AppContext.getResourceString(R.string.sPayed) + " " + StringUtils.formatMoney(amount) + " " + terminal.config.deviceId + "-" + primaryTerminal.config.deviceId + "-" + terminal.firstField(result);
                else
                    msg = AppContext.getResourceString(R.string.sPayed) + " " + StringUtils.formatMoney(amount) + " " + terminal.config.deviceId + "-" + terminal.firstField(result);
                AppContext.checkSession.addText((byte) 1, msg);
                AppContext.checkSession.flush();
                ReceiptPrinter.schedulePending(mock);
                terminal.printPendingReceipts(false);
            } catch (Exception e2) {
                if (allowInputOnError)
                    AppContext.logError(e2);
            }
            return result;
        }
    }
    private static final void rejectPayment(TerminalDriver terminal, String text, long amount, boolean allowInputOnError) throws Exception{
        synchronized(paymentLock) {
            CacheSyncer.Barcode mock=new CacheSyncer.Barcode();
            mock.type= 8;
            ReceiptPrinter.schedulePending(mock);
            terminal.clearPending();
            terminal.rejectPaymentImpl(amount,text);
            try {
                String msg;
                if (terminal.config.deviceId == 17 && primaryTerminal != null && primaryTerminal.config != null)
                    msg = AppContext.getResourceString(R.string.sPayrejected) + " " + StringUtils.formatMoney(amount) + " " + terminal.config.deviceId + "-" + primaryTerminal.config.deviceId + "-" + terminal.firstField(text);
                else
                    msg = AppContext.getResourceString(R.string.sPayrejected) + " " + StringUtils.formatMoney(amount) + " " + terminal.config.deviceId + "-" + terminal.firstField(text);
                AppContext.checkSession.addText((byte) 2, msg);
                AppContext.checkSession.flush();
                ReceiptPrinter.schedulePending(mock);
                terminal.printPendingReceipts(true);
            } catch (Exception e3) {
                if (allowInputOnError)
                    AppContext.logError(e3);
            }
        }
    }
    private static final TerminalDriver createTerminal(boolean first){
        AppContext.SessionState terminalState=first?AppContext.sessionState:AppContext.sessionStateAlt;
        if(terminalState==null || terminalState.deviceId==0)
            return null;
        AppContext.DeviceHandler config=terminalState.current;
        if(config==null) {
            config = AppContext.terminalHandlers;
            while (config != null && config.vendorId != terminalState.deviceId)
                config = config.next;
            if(config==null)
                return null;
        }
        TerminalDriver terminal=config.getDriver();
        terminal.config=terminalState;
        terminal.autoRetry=config.hasRrnError;
        terminal.usesRrnLookup=config.usesRrnLookup;
        return terminal;
    }
    static final void closeChannel(TerminalDriver terminal){
        if(terminal.log!=null){
            terminal.log.unregister();
            terminal.log=null;
        }
    }
    static final void openChannel(TerminalDriver terminal) throws Exception {
        if(terminal.log==null)
            return;
        try{
            if(terminal.log.params==null){
                int deviceId=terminal.config.portIndex;
                if(deviceId==-2){
                    terminal.log.params= new Channel.ConnectionParams((byte) 1, (byte) 4);
                } else if(deviceId==-1){
                    terminal.log.params= new Channel.ConnectionParams((byte) 2, (byte) 2);
                    terminal.log.params.address=terminal.config.portName;
                }
                else
                    terminal.log.params=new Channel.ConnectionParams((byte) 0, (byte) 2,deviceId);
            }
            terminal.log.requestTransport();
        } catch(Exception e){
            terminal.log.unregister();
            throw e;
        }
    }
    static final boolean isAvailable(){
        if(SettingsFragment.adminMode)
            return false;
        if(isUsable(AppContext.sessionStateAlt))
            return true;
        return isUsable(AppContext.sessionState);
    }
    private static final boolean isUsable(AppContext.SessionState config){
        if(config==null || config.deviceId==0)
            return false;
        AppContext.DeviceHandler device=config.current;
        if(device==null) {
            device = AppContext.terminalHandlers;
            while (device != null && device.vendorId != config.deviceId)
                device = device.next;
            if(device==null)
                return false;
        }
        if(device.vendorId== 17 && AppContext.sessionState!=null){
            return isUsable(AppContext.sessionState);
        }
        return device.enabled;
    }
    static final boolean isMissing(byte purpose, byte index){
        if(purpose== 12){
            TerminalDriver term=getTerminal(purpose, index);
            return term==null;
        } else
            return true;
    }
    static final void retryTransaction(CacheSyncer.Barcode barcode, Runnable then){
        TerminalDriver terminal=getTerminal(barcode.type, barcode.subtype);
        try {
            if (barcode.amount==0 || terminal==null || terminal.config.deviceId != barcode.deviceId) {
                if (!AppContext.checkSession.canContinue())
                    MainController.resumeScreen();
                else
                    then.run();
                return;
            }
            rejectPaymentAsync(terminal, barcode.data, barcode.amount, new Runnable(){
                @Override
                public void run(){
                    try{
                        if (!AppContext.checkSession.canContinue()) {
                            MainController.resumeScreen();
                        } else
                            then.run();
                    } catch(Exception e){
                        Dialogs.showErrorFromException(e);
                    }
                }
            });
        } catch(Exception e){
            Dialogs.showErrorFromException(e);
        }
    }
    static final void rejectPaymentAsync(final TerminalDriver terminal, final String text, final long amount, final Runnable then){
        AppContext.checkSession.setStatus((byte) 2, terminal.config.deviceId);
        MainController.lock();
        Thread t=new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    rejectPayment(terminal, text, amount, true);
                    MainController.postToMain(new Runnable(){
                        public void run(){
                            try {
                                if(then!=null)
                                    then.run();
                            } catch(Exception e){
                                AppContext.logError(e);
                            }
                            MainController.unlock();
                        }
                    });
                } catch (Exception e) {
                    CacheSyncer.Barcode mock=new CacheSyncer.Barcode();
                    mock.type= 7;
                    mock.amount=0;
                    ReceiptPrinter.schedulePending(mock);
                    MainController.unlock();
                    try {
                        MainController.postToMain(new Runnable(){
                            public void run(){
                                AppContext.checkSession.reportError(e);
                            }
                        });
                    } catch(Exception ie){

                    }
                    AppContext.logError(e);
                }
            } });
        t.start();
    }
    static final void startPayment(final byte type, final long amount, final byte subtype, String sEnteredRrn, final boolean manual, final Runnable then){
        final TerminalDriver terminal=getTerminal(type, subtype);
        if(amount<=0 || terminal==null) {
            if (!AppContext.checkSession.submitPayment(type, (int) amount, 0, subtype, sEnteredRrn, true)) {
                MainController.resumeScreen();
            } else
                then.run();
        } else {
            final long targetAmount=AppContext.checkSession.mode==1?-amount:amount;
            final boolean manualInput=manual && terminal.config.requestRrn;
            AppContext.checkSession.setStatus((byte) 1, manualInput?0:terminal.config.deviceId);
            MainController.lock();
            new Thread(new Runnable(){
                public void run(){
                    try{
                        AppContext.screenHandler.verify();
                    } catch(Exception pe){
                        MainController.unlock();
                        Dialogs.showErrorFromException(pe);
                        return;
                    }
                    try{
                        String rrn;
                        if(manualInput){
                            final String[] rrnHolder={null};
                            Dialogs.promptTextInput(AppContext.getResourceString(R.string.term_enterrrnonerror), new Dialogs.DialogCallback(){
                                @Override
                                void onButton1(){
                                    try {
                                        if(primaryValue==null || !(primaryValue instanceof String) || ((String)primaryValue).isEmpty()) {
                                            handled = false;
                                            return;
                                        }
                                        rrnHolder[0]=(String)primaryValue;
                                    } catch(Exception ex){
                                        handled = false;
                                        AppContext.logError(ex);
                                        return;
                                    }
                                    synchronized(rrnHolder) {
                                        rrnHolder.notify();
                                    }
                                }
                                @Override
                                void onButton0(){
                                    synchronized(rrnHolder) {
                                        rrnHolder.notify();
                                    }
                                }
                            });
                            synchronized (rrnHolder) {
                                rrnHolder.wait();
                            }
                            if(rrnHolder[0]!=null){
                                if(rrnHolder[0].isEmpty())
                                    rrn="0";
                                else
                                    rrn=rrnHolder[0];
                            } else
                                throw new Exception(AppContext.getResourceString(R.string.term_canceled));
                        } else {
                            String enteredRrn = readCardNumber(type, amount, subtype);
                            rrn = completePayment(terminal, targetAmount, enteredRrn, true);
                        }
                        final String finalRrn = rrn;
                        MainController.postToMain(new Runnable(){
                            @Override
                            public void run(){
                                boolean success;
                                try{
                                    success=AppContext.checkSession.submitPayment(type, (int) amount, terminal.config.deviceId, subtype, finalRrn, true);
                                } catch(Exception e){
                                    AppContext.logError(e);
                                    success=false;
                                }
                                try{
                                    if(success) {
                                        then.run();
                                        AppContext.currentCheck=null;
                                    } else {
                                        MainController.resumeScreen();
                                        rejectPaymentAsync(terminal, finalRrn, targetAmount, null);
                                    }
                                } catch(Exception ex){
                                    AppContext.logError(ex);
                                }
                                MainController.unlock();
                            }
                        });
                    } catch(Exception e){
                        CacheSyncer.Barcode mock=new CacheSyncer.Barcode();
                        mock.type=7;
                        mock.amount=0;
                        ReceiptPrinter.schedulePending(mock);
                        MainController.unlock();
                        try{
                            MainController.postToMain(new Runnable(){
                                @Override
                                public void run(){
                                    AppContext.checkSession.reportError(e);
                                }
                            });
                        } catch(Exception ie){
                        }
                        AppContext.logError(e);
                    }
                }
            }).start();
        }
    }
    static final void chooseTerminal(final Runnable left, final Runnable right){
        boolean leftAvailable=primaryTerminal!=null;
        boolean rightAvailable=secondaryTerminal!=null;
        if(!leftAvailable) {
            if (rightAvailable) {
                right.run();
            }
        } else {
            if(!rightAvailable)
                left.run();
            else {
                String prompt=AppContext.getResourceString(R.string.terminalsel_prompt);
                String[] options={AppContext.getResourceString(R.string.terminalsel_printer1), AppContext.getResourceString(R.string.terminalsel_printer2)};
                Dialogs.showListDialog(prompt, options, new Dialogs.DialogCallback(){
                    @Override
                    void onButton1(){
                        try{
                            ((((Long)primaryValue).intValue()==0)?left:right).run();
                        } catch(Exception e){
                            Dialogs.showErrorFromException(e);
                        }
                    }
                });
            }
        }
    }
    static final void fetchInfoAsync(final Runnable then){
        try {
            MainController.lock();
            Thread t;
            if (primaryTerminal != null && primaryTerminal.config.deviceId == 4) {
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppContext.checkSession.main.loyaltyCard=primaryTerminal.readInput();
                            if(AppContext.checkSession.main.loyaltyCard!=null && !AppContext.checkSession.main.loyaltyCard.isEmpty())
                                AppContext.checkSession.main.cardPercent=Integer.parseInt(AppContext.checkSession.main.loyaltyCard.split("\t")[0]);
                            MainController.postToMain(new Runnable(){
                                public void run(){
                                    try{
                                        if(then!=null)
                                            then.run();
                                    } catch(Exception e){
                                        AppContext.logError(e);
                                    }
                                    MainController.unlock();
                                } });
                        } catch (Exception e) {
                            MainController.unlock();
                            try {
                                MainController.postToMain(new Runnable(){
                                    public void run(){
                                        AppContext.checkSession.reportError(e);
                                    } });
                            } catch(Exception ie){
                            }
                            AppContext.logError(e);
                        }
                    }
                });
            } else if ((secondaryTerminal != null && secondaryTerminal.config.deviceId == 4))
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppContext.checkSession.main.loyaltyCard=secondaryTerminal.readInput();
                            if(AppContext.checkSession.main.loyaltyCard!=null && !AppContext.checkSession.main.loyaltyCard.isEmpty())
                                AppContext.checkSession.main.cardPercent=Integer.parseInt(AppContext.checkSession.main.loyaltyCard.split("\t")[0]);
                            MainController.postToMain(new Runnable(){
                                public void run(){
                                    try{
                                        if(then!=null)
                                            then.run();
                                    } catch(Exception e){
                                        AppContext.logError(e);
                                    }
                                    MainController.unlock();
                                } });
                        } catch (Exception e) {
                            MainController.unlock();
                            try {
                                MainController.postToMain(new Runnable(){
                                    public void run(){
                                        AppContext.checkSession.reportError(e);
                                    } });
                            } catch(Exception ie){
                            }
                            AppContext.logError(e);
                        }
                    }
                });
            else {
                Dialogs.showErrorFromException(new Exception(AppContext.getResourceString(R.string.e_not_available_funtionality)));
                MainController.unlock();
                return;
            }
            t.start();
        } catch(Exception e){
            Dialogs.showErrorFromException(e);
        }
    }
    static final void runAction(final TerminalDriver terminal, final Action action, final Runnable then, final Runnable onError, final Object... args){
        try {
            switch (action){
                case zReport:
                    if(!terminal.supports(DeviceCommands.Action.zReport)) {
                        if(onError!=null)
                            onError.run();
                        return;
                    } else {
                        // Ask for confirmation unless it was already given
                        if(args.length!=1 || !(boolean)args[0]) {
                            InputScreen.checkNoOpenChecks();
                            Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_tzreport), new Dialogs.DialogCallback() {
                                @Override
                                void onButton1() {
                                    runAction(terminal, action, then, onError, true);
                                }
                                @Override
                                void onButton0() {
                                    if(then!=null)
                                        then.run();
                                }
                            });
                            return;
                        }
                    }
            }
            MainController.lock();
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        ReceiptPrinter.DeferredTask onSuccess=new ReceiptPrinter.DeferredTask(then);
                        ReceiptPrinter.DeferredTask onFailure=new ReceiptPrinter.DeferredTask(onError);
                        terminal.runAction(action, onSuccess, onFailure, args);
                    } catch (Exception e) {
                        MainController.unlock();
                        Dialogs.showErrorFromExceptionWithCallback(e, new Dialogs.DialogCallback(){
                            @Override
                            void onButton0(){
                                if(then!=null)
                                    then.run();
                            } });}
                } }).start();
        } catch(Exception e){
            Dialogs.showErrorFromExceptionWithCallback(e, new Dialogs.DialogCallback(){
                @Override
                void onButton0(){
                    if(then!=null)
                        then.run();
                } });
        }
    }
    private static final void showActions(final TerminalDriver terminal){
        try {
            MainController.lock();
            final Thread t = new Thread() {
                public void run() {
                    try {
                        int count = 0;
                        ActionNode first = null;
                        for (Action action : Action.values()) {
                            if((action!= Action.zReport || !AppContext.currentScreen.runWhenFree(18,null)) && terminal.supports(action)) {
                                first = new ActionNode(first, action);
                                count++;
                            }
                        }
                        if (first == null)
                            throw new Exception(AppContext.getResourceString(R.string.e_noactions));
                        String[] labels = new String[count];
                        ActionNode node = first;
                        int index = 0;
                        while (node != null) {
                            labels[index] = AppContext.getResourceString(node.action.labelId);
                            node = node.next;
                            index++;
                        }
                        MainController.unlock();
                        final ActionNode first1=first;
                        Dialogs.showListDialog(AppContext.getResourceString(R.string.ids_selectaction), labels, new Dialogs.DialogCallback() {
                            @Override
                            void onButton1() {
                                try {
                                    long index = (Long) primaryValue;
                                    ActionNode pick=first1;
                                    while (index > 0) {
                                        pick=pick.next;
                                        index--;
                                    }
                                    DeviceCommands.runAction(terminal, pick.action, null, null);
                                } catch (Exception e) {
                                    Dialogs.showErrorFromException(e);
                                }
                            }
                        });
                    } catch(Exception e){
                        MainController.unlock();
                        Dialogs.showErrorFromException(e);
                    }
                }
            };
            t.start();
        } catch(Exception e){
            Dialogs.showErrorFromException(e);
        }
    }
    static final void restartTerminals(){
        MainController.setHeaderText(AppContext.getResourceString(R.string.msg_wait));
        MainController.lock();
        MainController.postDelayedToMain(new Runnable(){
            @Override
            public void run(){
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        stopTerminals();
                        startTerminals();
                        MainController.unlock();
                    }
                }).start();
            }
        },5000);
    }
    static final TerminalDriver.TransactionRecord payNow(byte typeId, byte subtype, long amount, String enteredRrn) throws Exception {
        TerminalDriver terminal=DeviceCommands.getTerminal(typeId, subtype);
        if(terminal==null)
            throw new Exception(AppContext.getResourceString(R.string.term_notready));
        AppContext.checkSession.setStatus((byte) 1,terminal.config.deviceId);
        return terminal.parseRecord(completePayment(terminal, amount, enteredRrn,false));
    }
    static final void rejectNow(byte typeId, byte subtype, String text, long amount) throws Exception {
        TerminalDriver terminal=DeviceCommands.getTerminal(typeId, subtype);
        if(terminal==null)
            throw new Exception(AppContext.getResourceString(R.string.term_notready));
        AppContext.checkSession.setStatus((byte) 2,terminal.config.deviceId);
        rejectPayment(terminal, text, amount,false);
    }
    static final void runDefaultAction(){
        boolean primaryExists=primaryTerminal!=null && isUsable(AppContext.sessionState);
        boolean secondaryExists=secondaryTerminal!=null && isUsable(AppContext.sessionStateAlt);
        if(primaryExists) {
            if(secondaryExists){
                chooseTerminal(new Runnable(){
                    @Override
                    public void run(){
                        showActions(primaryTerminal);
                    }
                }, new Runnable(){
                    @Override
                    public void run(){
                        showActions(secondaryTerminal);
                    }
                });
            } else
                showActions(primaryTerminal);
        } else {
            if(secondaryExists){
                showActions(secondaryTerminal);
            }
        }
    }
    static final void runZReport(byte type, byte subtype) throws Exception{
        TerminalDriver terminal=getTerminal(type,subtype);
        if(terminal==null)
            throw new Exception(AppContext.getResourceString(R.string.term_notready));
        if(!terminal.supports(DeviceCommands.Action.zReport))
            return;
        terminal.runAction(DeviceCommands.Action.zReport, null, null);
    }
    // Runs the Z report on the secondary terminal first, then on the primary one
    static final void runReportOrFallback(final Runnable then, final Runnable onError, final boolean allowInputOnError){
        TerminalDriver cardTerminal=getTerminal((byte) 12, (byte) 1);
        if (cardTerminal != null)
            runAction(cardTerminal, DeviceCommands.Action.zReport, then, new Runnable(){
                @Override
                public void run(){
                    final TerminalDriver target3=getTerminal((byte) 12, (byte) 0);
                    if(target3==null){
                        if(onError!=null)
                            onError.run();
                    } else if(target3 instanceof MTip7Driver){
                        Dialogs.showInfoWithCallback(AppContext.getResourceString(R.string.ids_nextTerminal), new Dialogs.DialogCallback(){
                            @Override
                            void onButton0(){
                                runAction(target3, DeviceCommands.Action.zReport, then, onError, allowInputOnError);
                            } });
                    } else
                        runAction(target3, DeviceCommands.Action.zReport, then, onError, allowInputOnError);
                } }, allowInputOnError);
        else {
            TerminalDriver secondTerminal=DeviceCommands.getTerminal((byte) 12, (byte) 0);
            if(secondTerminal !=null)
                DeviceCommands.runAction(secondTerminal, DeviceCommands.Action.zReport, then, onError, allowInputOnError);
            else if(onError!=null)
                onError.run();
        }
    }
    static final ArrayList getReceiptLines(byte typeId, byte subtype, String enteredRrn){
        TerminalDriver terminal=DeviceCommands.getTerminal(typeId, subtype);
        if(terminal==null || enteredRrn==null || enteredRrn.isEmpty())
            return null;
        else{
            int mode =terminal.config.printMode;
            if(mode!=1 && mode!=2)
                return null;
        }
        TerminalDriver.TransactionRecord txn= terminal.parseRecord(enteredRrn);
        return terminal.buildReceipt(txn, false);
    }
    // For refunds asks for the RRN (or TID on type 14 terminals) of the original payment
    static final String readCardNumber(byte type, long amount, byte subtype) throws Exception{
        final TerminalDriver terminal= DeviceCommands.getTerminal(type, subtype);
        final long targetAmount=AppContext.checkSession.mode==1?-amount:amount;
        final String[] result={null};
        final boolean[] cancelledFlag={false};
        if(targetAmount<0 && terminal.usesRrnLookup){
            final ArrayList<TerminalDriver.TransactionRecord> matches=new ArrayList<>();
            if(AppContext.checkSession.totals.barcodes.size()>0){
                for (CacheSyncer.Barcode bc : (ArrayList<CacheSyncer.Barcode>) AppContext.checkSession.totals.barcodes){
                    if(bc.data!=null && !bc.data.isEmpty()){
                        TerminalDriver.TransactionRecord tx=DeviceCommands.findRecord((byte) 12, subtype, bc.data);
                        matches.add(tx);
                    }
                }
            }
            if (matches.size() > 0) {
                int promptId;
                ArrayList<String> rrnLabels=new ArrayList<String>();
                if(terminal.config.deviceId== 14){
                    promptId=R.string.term_entertidmanual;
                    for(TerminalDriver.TransactionRecord cn : matches){
                        rrnLabels.add(cn.tid);
                    }
                } else {
                    promptId=R.string.term_enterrrnmanual;
                    for(TerminalDriver.TransactionRecord cn : matches){
                        rrnLabels.add(cn.rrn);
                    }
                }
                rrnLabels.add(AppContext.getResourceString(promptId));
                Dialogs.DialogCallback cb=new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        try {
                            if (primaryValue!=null && primaryValue instanceof Long) {
                                int select = Math.toIntExact((Long)primaryValue);
                                if (select < rrnLabels.size() - 1) {
                                    if(terminal.config.deviceId!= 14)
                                        result[0] = matches.get(select).rrn;
                                    else
                                        result[0]= matches.get(select).tid;
                                }
                                else
                                    cancelledFlag[0]=true;
                            }
                        } catch (Exception ie) {
                            AppContext.logError(ie);
                        }
                        synchronized (result) {
                            result.notify();
                        }
                    }

                    @Override
                    void onButton0() {
                        synchronized (result) {
                            result.notify();
                        }
                    }
                };
                final String prompt = AppContext.getResourceString(R.string.term_selectrrn);
                Dialogs.showListDialog(prompt, rrnLabels.toArray(new String[]{}), cb);
                synchronized (result) {
                    result.wait();
                }
            }
            if(matches.size()>0 && !cancelledFlag[0] && StringUtils.isEmpty(result[0]))
                throw new Exception(AppContext.getResourceString(R.string.cancelled));
            else if(terminal.config.deviceId== 14 && StringUtils.isEmpty(result[0])){
                Dialogs.DialogCallback cb=new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        try {
                            if (primaryValue!=null && primaryValue instanceof String)
                                result[0] = (String) primaryValue;
                        } catch (Exception ie) {
                            AppContext.logError(ie);
                        }
                        synchronized (result) {
                            result.notify();
                        }
                    }

                    @Override
                    void onButton0() {
                        synchronized (result) {
                            result.notify();
                        }
                    }
                };
                Dialogs.promptTextInput(AppContext.getResourceString(R.string.term_entertid), cb);
                synchronized (result) {
                    result.wait();
                }
                if (StringUtils.isEmpty(result[0]))
                    throw new Exception(AppContext.getResourceString(R.string.cancelled));
                else if(result[0].length()<4)
                    throw new Exception(AppContext.getResourceString(R.string.term_tidtooshort));
                else
                    result[0]=result[0].substring(0, 3).toUpperCase(Locale.getDefault())+result[0].substring(3);
            } else if(StringUtils.isEmpty(result[0])){
                String initialRrn=null;
                Check lastCheck=AppContext.currentCheck;
                if(lastCheck!=null && lastCheck.rrn!=null)
                    initialRrn=lastCheck.rrn;
                Dialogs.DialogCallback cb=new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        try {
                            if (primaryValue!=null && primaryValue instanceof String)
                                result[0] = (String) primaryValue;
                        } catch (Exception ie) {
                            AppContext.logError(ie);
                        }

                        synchronized (result) {
                            result.notify();
                        }
                    }
                    @Override
                    void onButton0() {
                        synchronized (result) {
                            result.notify();
                        }
                    }
                };
                if(initialRrn!=null && !cancelledFlag[0])
                    cb.primaryValue=initialRrn;
                Dialogs.promptSignedNumberInput(AppContext.getResourceString(R.string.term_enterrrn), cb);
                synchronized (result) {
                    result.wait();
                }
                if (StringUtils.isEmpty(result[0]))
                    throw new Exception(AppContext.getResourceString(R.string.cancelled));
                else {
                    // RRN is always 12 characters, left-padded with zeros
                    if(result[0].length()>12)
                        result[0]=result[0].substring(0,12);
                    else if(result[0].length()<12)
                        result[0]=StringUtils.repeat(12-result[0].length(),'0')+result[0];
                }
            }
        }
        return result[0];
    }
}
