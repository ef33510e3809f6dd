package com.PRIDATIA.SMPos;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Dispatcher of the loyalty, bonus and web-shop plug-ins. The check screen asks it before
 * discounts, card codes, goods with flag bit 2 and payment; the loyalty module (ModeController),
 * the bonus service (SoapClient) and the registered ServerTasks (DefaultInputHandler) do the work.
 * The loyalty module acts only once ModeController.initByStoreCode has made it ready.
 */
final class ScreenLoader {

    private ScreenLoader() {
    }

    /** Set by ModeController once a sale reached the loyalty server. */
    static boolean syncFlag;
    /** Set by ModeController.startLoyaltyCheck while the check is run with the UI shown. */
    static boolean dataFlag;
    /** Coupons without a card: the check screen asks whether to go on without them. */
    static boolean ignoreFlag;
    /** Check number and pending text that the loyalty server gave for the last sale. */
    static Pair pendingPair;

    private static final ArrayList<ServerTask> tasks = new ArrayList<ServerTask>();

    /**
     * A plug-in that adds its own journal records (type 37, kind 4, owner = type) to the check.
     */
    abstract static class ServerTask {
        int type;

        /** Whether item may follow the plug-in record last. */
        abstract boolean onCombine(CacheSyncer.Barcode last, CacheSyncer.Barcode item);

        /** A good with flag bit 2 was entered; true when the plug-in took it. */
        abstract boolean onGood(Basket.ItemRecord item);

        /** The check holding the plug-in record item was printed; true when a job was started. */
        abstract boolean onRelease(CacheSyncer.Barcode item);

        /** The job started by onRelease finished. */
        abstract boolean onReleaseComplete(CacheSyncer.Barcode item);

        abstract String labelOf(CacheSyncer.Barcode item);

        abstract String tooltipOf(CacheSyncer.Barcode item);

        final void requestReleased() {
            dispatchReleased();
        }

        final void requestPending() {
            dispatchPending();
        }
    }

    /** Registers the plug-ins; once per process. */
    static void init() {
        synchronized (tasks) {
            tasks.clear();
            tasks.add(new DefaultInputHandler());
        }
    }

    /** Sets the loyalty module up for the store of the current profile. */
    static void updateMode() {
        ModeController.initByStoreCode();
    }

    private static ServerTask taskOf(CacheSyncer.Barcode item) {
        synchronized (tasks) {
            for (ServerTask task : tasks) {
                if (task.type == item.owner) {
                    return task;
                }
            }
        }
        return null;
    }

    private static boolean isTaskRecord(CacheSyncer.Barcode item) {
        return item != null && item.type == 37 && item.kind == 4;
    }

    /** The plug-in records of the current check. */
    private static ArrayList<CacheSyncer.Barcode> taskRecords() {
        ArrayList<CacheSyncer.Barcode> result = new ArrayList<CacheSyncer.Barcode>();
        CacheSyncer session = AppContext.checkSession;
        if (session == null || session.cart == null || session.cart.items == null) {
            return result;
        }
        for (Object o : session.cart.items) {
            CacheSyncer.Barcode item = (CacheSyncer.Barcode) o;
            if (isTaskRecord(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** A good with flag bit 2: the first plug-in that takes it. */
    static boolean offerGood(Basket.ItemRecord item) {
        ArrayList<ServerTask> list;
        synchronized (tasks) {
            list = new ArrayList<ServerTask>(tasks);
        }
        for (ServerTask task : list) {
            if (task.onGood(item)) {
                return true;
            }
        }
        return false;
    }

    /** Check-list text of a plug-in record. */
    static String getLabel(CacheSyncer.Barcode item) {
        ServerTask task = taskOf(item);
        return task != null ? task.labelOf(item) : item.label;
    }

    /** Receipt and display text of a plug-in record. */
    static String describeInput(CacheSyncer.Barcode item) {
        return getLabel(item);
    }

    /**
     * Adds a plug-in record to the check: type 37, kind 4, owner task.type, parts kind and then
     * the fields as text (the layout DefaultInputHandler's ServerMessage reads back). False when
     * the record could not be added.
     */
    static boolean logEvent(ServerTask task, int kind, Object... fields) {
        try {
            String[] parts = new String[fields.length + 1];
            parts[0] = String.valueOf(kind);
            for (int i = 0; i < fields.length; i++) {
                parts[i + 1] = fields[i] == null ? "" : String.valueOf(fields[i]);
            }
            CacheSyncer.Barcode record = new CacheSyncer.Barcode();
            record.type = 37;
            record.kind = 4;
            record.owner = (byte) task.type;
            record.parts = parts;
            record.text = StringUtils.join("\t", parts);
            AppContext.checkSession.append(record);
            return true;
        } catch (Exception e) {
            AppContext.logError(e);
            return false;
        }
    }

    /** A card code entered with quantity 1000: handled by the loyalty module's bonus code. */
    static boolean handleBonusCode(long quantity, String code) {
        return ModeController.isReady() && ModeController.handleBonusCode(quantity, code);
    }

    /** A card code entered with quantity 1000: the loyalty card lookup. */
    static boolean startCardLookup(long quantity, String code) {
        return ModeController.isReady() && ModeController.startCardLookup(quantity, code);
    }

    /** Whether rounding lines may be added before payment (not with a bonus card on the check). */
    static boolean roundingAllowed() {
        return !ModeController.isReady() || ModeController.isBonusAllowed();
    }

    /** Whether amount discounts and markups are allowed (not with a bonus card on the check). */
    static boolean amountDiscountsAllowed() {
        return !ModeController.isReady() || ModeController.isBonusAllowed();
    }

    /** A new check: the loyalty send may run again. */
    static void clearBonusFlag() {
        ModeController.clearBonusFlag();
    }

    /** The loyalty pre-check before payment; true when it took the flow over. */
    static boolean startLoyaltyCheck(boolean withPayment, boolean afterIgnore) {
        if (ModeController.isReady()) {
            return ModeController.startLoyaltyCheck(withPayment, afterIgnore);
        }
        if (hasBonusCard()) {
            // the bonus service answers through onStateChanged with the sum bonuses may pay
            SoapClient.checkPaySumm(withPayment);
            return true;
        }
        return false;
    }

    /** A bonus-service card (type 16 or above, asked through requestCard) is on the check. */
    private static boolean hasBonusCard() {
        CacheSyncer.Barcode card = AppContext.checkSession.cardLine;
        return card != null && card.cardType >= 16 && !SettingsFragment.canEdit;
    }

    /** A bonus card: asks the bonus service, which answers through onCheckAdded. */
    static void requestCard(long quantity, String code, long cardCode, byte cardType) {
        SoapClient.checkBonus(quantity, code, cardCode, cardType);
    }

    /**
     * The check was printed: the loyalty server or the bonus service gets the paid check, each
     * plug-in record its plug-in. The loyalty send's worker reads the check's lines, so it starts
     * once the caller has closed the check.
     */
    static void afterPrint() {
        if (ModeController.isReady()) {
            MainController.postToMain(new Runnable() {
                @Override
                public void run() {
                    ModeController.tryStartSend();
                }
            });
        } else if (hasBonusCard()) {
            SoapClient.sendPaid();
        }
        for (CacheSyncer.Barcode item : taskRecords()) {
            ServerTask task = taskOf(item);
            if (task != null) {
                task.onRelease(item);
            }
        }
    }

    /** The printer selection was cancelled: the check was not printed, so nothing is handed on. */
    static void afterCancel() {
        ignoreFlag = false;
    }

    /** A plug-in or loyalty job for the check finished: completion hooks, then the check view. */
    static void dispatchReleased() {
        MainController.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    for (CacheSyncer.Barcode item : taskRecords()) {
                        ServerTask task = taskOf(item);
                        if (task != null) {
                            task.onReleaseComplete(item);
                        }
                    }
                    MainController.showItem(AppContext.checkSession.cart);
                } catch (Exception e) {
                    AppContext.logError(e);
                }
            }
        });
    }

    /** A plug-in or loyalty job ended without its result: the check view is shown again. */
    static void dispatchPending() {
        MainController.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    MainController.showItem(AppContext.checkSession.cart);
                } catch (Exception e) {
                    AppContext.logError(e);
                }
            }
        });
    }
}
