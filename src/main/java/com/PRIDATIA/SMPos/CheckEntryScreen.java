/*
 * Runs the main check entry screen. Keys, typed characters, scanned codes and menu picks arrive in
 * onKey, onChar, onInput, onMenu and onSelect, which edit the pending entry held in inputText,
 * prefix and inputMode. From there the entry goes to goods entry, discounts, markups, cash moves,
 * function codes or payment. Goods pass through addByCode, addGood and addGoodLine, which may
 * pause for a price, check number, excise stamps or a weight and resume from onEnter.
 * advancePayment walks the PaymentStage steps, and each dialog or runWhenFree gate calls it back
 * with a later stage. refreshDisplay rebuilds the status line after each change.
 */
package com.PRIDATIA.SMPos;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the entry state for the check screen that AppContext.currentScreen points at. Handlers
 * here refuse input by calling clearStatus and finish a completed action through resetInputState,
 * which clears the entry and redraws the totals; a new path should end the same way to keep the
 * status line and totals display in step.
 */
final class CheckEntryScreen extends TerminalScreen {
    /**
     * The pending operator or prompt; null means plain code or amount entry. The *, -, % and +
     * keys and the goods paths set it, Esc in clearWeighing steps it back, and onEnter reads it to
     * decide what the typed text means.
     */
    private InputMode inputMode = null;
    /**
     * Characters typed so far, or null when nothing is typed. onChar appends to it, backspace
     * drops the last character and turns a single character into null, and onEnter reads it as a
     * code, count, price, amount or check number depending on inputMode.
     */
    private String inputText = null;
    /**
     * Text frozen by an operator key and shown before the mode label: the multiplier after *, the
     * amount after + or - on a closed check, or the percent after %. A leading "- " records that
     * the entry began in MINUS mode, which clearWeighing and the weighing paths read back.
     */
    private String prefix = null;
    /**
     * True once a weight or a scale barcode supplied the quantity; addGood then lets a weighable
     * good through when weightOnlyFromScales is on. onEnter and the count-change paths clear it
     * before a hand-typed quantity.
     */
    private boolean multiplierSet = false;
    /**
     * Flipped by + on an idle closed check when allowBuying is set. The next check opened takes
     * mode 2 or 3 instead of 0 or 1, and the flag is cleared as soon as that check opens.
     */
    private boolean buying = false;
    /**
     * Non-null while the screen is in payment mode. Several keys change meaning then: * and Esc
     * leave payment, % cancels a line, and - and + cycle the type. refreshDisplay may switch it to
     * CASH when nothing is due or the OTHER limit is used up.
     */
    private PaymentType paymentType = null;
    /**
     * Set by onShow and cleared by onHide and onBack. While it is true, keys and characters only
     * clear the status, and refreshDisplay leaves the status line alone in payment mode.
     */
    private boolean suspended = false;
    /**
     * Set once the loyalty and coupon step has passed in checkCoupons or onStateChanged, so
     * advancePayment at ppStart runs that step only while it is false; resetCheck and
     * clearCheckState drop it.
     */
    private boolean couponsChecked = false;
    /**
     * Ceiling on the total paid for the OTHER type when the check's card line has a type of 16 or
     * more. checkCoupons clears it before each coupon step, and onStateChanged keeps any positive
     * limit that comes back.
     */
    private long otherLimit = 0;
    /**
     * The good waiting for a price, check number or excise stamps; its counter holds the
     * quantity meanwhile.
     */
    private Basket.ItemRecord pendingGood;
    /**
     * Name shown after the WEIGHT label while weighing is true.
     */
    private String weighedGoodName;
    /**
     * The entry, prefix and mode that were active before addGood switched to ENTER_PRICE. onEnter
     * restores them once a price is accepted, and Esc restores them when the price prompt is
     * dropped.
     */
    private String savedEntry;
    private String savedPrefix;
    private CheckEntryScreen.InputMode savedMode;
    /**
     * Text typed in the payment comment dialog. It is shown in the confirmation question and
     * handed to DeviceCommands.startPayment, and it is set to null each time the comment dialog is
     * about to open.
     */
    private String comment;
    /**
     * A card line from onCheckAdded that waits for a check number. When set, ENTER_CHECKNUMBER
     * completes it through applyCheckLine instead of adding pendingGood.
     */
    private CacheSyncer.Barcode pendingCheckLine;
    /**
     * Counts entered excise stamps in steps of 1000 against pendingGood.counter; it is set to 0
     * when excise entry starts.
     */
    private long exciseCounter;
    /**
     * The type chosen before a restart on a CHECK neighbour in onPlus or onMinus; onPlus is called
     * repeatedly until paymentType matches it again.
     */
    private PaymentType savedPaymentType;
    /**
     * True while a weight is being read for the good named in weighedGoodName. Enter takes the
     * weight, Esc or backspace drops it, and handlers such as onPlus, onMinus, onPercent and
     * onChar only clear the status.
     */
    boolean weighing;
    /**
     * True while the comment or confirmation dialog of advancePayment is open. Any advancePayment
     * call made meanwhile is refused at its start, so dialogs do not stack; each button of those
     * dialogs clears it.
     */
    private boolean commentPending;
    /**
     * True during the payment restart in onPlus and onMinus, so the onPlus calls that cycle back
     * to the saved type do not start another restart. advancePayment also skips rounding while it
     * is true and the saved type is CHECK.
     */
    private boolean payTypeCycling;
    /**
     * 0 shows the whole check, 1 and 2 show the part kept for the first or second printer.
     * toggleCheckNumber steps 0, 1, 2, 0, and any key or typed character returns it to 0.
     */
    private int checkNumberSlot;
    /**
     * The 24 flags sent to MainController.setStageData for the main stage, chosen in onRefresh.
     * openCheckList reads index 4 and does nothing when it is 0.
     */
    private byte[] keyMask;
    /**
     * When true, onSelect opens ItemActionDialog instead of ActionGate.updateItem and addByCode
     * adds no unknown goods on the fly. onRefresh reloads it from the default and forces it false
     * in admin mode.
     */
    private boolean simpleMode = AppContext.simpleModeDefault;

    /**
     * The subtotal key. In cash payment it sets subtotalPressed and behaves like Enter; on an open
     * check outside payment it shows the subtotal. During excise entry, weighing, a non-cash
     * payment or with no open check it only clears the status.
     */
    private void onSubtotal() {
        if (this.inputMode == InputMode.ENTER_EXCISE) {
            this.clearStatus();
        } else if (this.weighing) {
            this.clearStatus();
        } else if (this.paymentType != null) {
            if (this.paymentType == PaymentType.CASH) {
                AppContext.subtotalPressed = true;
                this.onEnter();
            } else {
                this.clearStatus();
            }
        } else if (AppContext.checkSession.isOpen) {
            this.showSummary();
        } else {
            this.clearStatus();
        }

    }

    /**
     * Shows a string resource as the new base status and clears the pending entry.
     */
    private void showMessageId(int resId) {
        this.resetInputState(AppContext.getResourceString(resId));
    }

    /**
     * Common end of a finished action: text, or the default prompt when null, goes on the status
     * line, subtotalPressed and the pending entry are cleared, and the main totals are redrawn.
     * setBaseStatus also runs checkThresholds and checkLimitAlerts, so any reset may raise their
     * dialogs. buying and paymentType are left unchanged.
     */
    private void resetInputState(String text) {
        this.setBaseStatus(text);
        AppContext.subtotalPressed = false;
        MainController.showItem(AppContext.checkSession.main);
        this.inputText = null;
        this.inputMode = null;
        this.prefix = null;
        this.multiplierSet = false;
    }

    /**
     * Makes a new instance AppContext.currentScreen before calling its onRefresh, which picks the
     * key mask and draws the status line.
     */
    static final void startScreen() {
        (AppContext.currentScreen = new CheckEntryScreen()).onRefresh();
    }

    /**
     * Rebuilds the status line from the entry state. In payment mode it shows the type label with
     * the typed amount or the amount due. While weighing it shows the good's name; otherwise it
     * joins the buying marker, prefix, mode label and typed text. An exception is logged and
     * leaves the previous line.
     */
    private void refreshDisplay() {
        try {
            String text = this.inputText;
            if (this.paymentType != null) {
                CacheSyncer.CheckTotals main = AppContext.checkSession.main;
                if (main.due > 0L) {
                    if (!this.suspended) {
                        // While paying and not suspended, the typed amount is copied into
                        // main.entered and the totals are redrawn on every refresh; with nothing
                        // typed, parseMoney is handed null.
                        main.entered = StringUtils.parseMoney(text);
                        MainController.showItem(AppContext.checkSession.main);
                        // With printing allowed, a type other than CASH or OTHER and
                        // printerChoice() of 0 or less, the due is shown per printer part: part 1
                        // while it has a due, then part 2, each prefixed with its part number.
                        if (ReceiptPrinter.isPrintAllowed() && this.paymentType != PaymentType.CASH && this.paymentType != PaymentType.OTHER && AppContext.checkSession.printerChoice() <= 0) {
                            CacheSyncer check = AppContext.checkSession;
                            long part1Due = check.part1.due;
                            if (part1Due > 0L) {
                                if (text == null) {
                                    text = StringUtils.formatMoney(part1Due);
                                }
                                text = AppContext.getResourceString(R.string.p_checnnum) + "1 " + this.paymentType.getLabel() + " " + text;
                            } else {
                                if (text == null) {
                                    text = StringUtils.formatMoney(check.part2.due);
                                }
                                text = AppContext.getResourceString(R.string.p_checnnum) + "2 " + this.paymentType.getLabel() + " " + text;
                            }
                        } else {
                            if (text == null) {
                                if (this.paymentType == PaymentType.OTHER) {
                                    CacheSyncer check = AppContext.checkSession;
                                    CacheSyncer.Barcode cardLine = check.cardLine;
                                    // OTHER against a card line of type 16 or above offers what is
                                    // left of otherLimit, capped at the due. For example, limit
                                    // 5000, paid 2000 and due 4000 give 3000; when nothing is
                                    // left, the type falls back to CASH with the full due.
                                    if (cardLine != null && cardLine.cardType >= 16) {
                                        CacheSyncer.CheckTotals checkMain = check.main;
                                        long available = this.otherLimit - checkMain.paid;
                                        if (available > checkMain.due) {
                                            available = checkMain.due;
                                        }

                                        if (available > 0L) {
                                            text = StringUtils.formatMoney(available);
                                        } else {
                                            this.paymentType = PaymentType.CASH;
                                            text = StringUtils.formatMoney(AppContext.checkSession.main.due);
                                        }
                                    } else {
                                        text = StringUtils.formatMoney(AppContext.checkSession.main.due);
                                    }
                                } else {
                                    text = StringUtils.formatMoney(AppContext.checkSession.main.due);
                                }
                            }

                            text = this.paymentType.getLabel() + " " + text;
                        }
                    } else {
                        text = null;
                    }
                } else if (!this.suspended) {
                    this.paymentType = PaymentType.CASH;
                    text = this.paymentType.getLabel() + " " + StringUtils.formatMoney(0L);
                } else {
                    text = null;
                }

                // text is null here only in the two suspended cases, which leave the status line
                // as it was.
                if (text == null) {
                    return;
                }
            } else if (this.weighing) {
                text = InputMode.WEIGHT.getLabel() + " " + this.weighedGoodName;
            } else {
                if (text == null) {
                    // Under ENTER_PRICE with nothing typed, the good's current positive price is
                    // shown as the default, which an empty Enter accepts.
                    if (this.inputMode == InputMode.ENTER_PRICE && this.pendingGood != null && this.pendingGood.stock > 0L) {
                        text = StringUtils.formatMoney(this.pendingGood.stock);
                    } else {
                        text = "";
                    }
                }

                // The line is assembled as buying marker, prefix, mode label and text; for
                // example, prefix "3" in MUL with "12" typed shows "3 * 12".
                if (this.inputMode != null) {
                    text = this.inputMode.getLabel() + " " + text;
                }

                if (this.prefix != null) {
                    text = this.prefix + " " + text;
                }

                if (this.buying) {
                    text = AppContext.getResourceString(R.string.ids_buying) + " " + text;
                }
            }

            // an empty line falls back to the default prompt
            this.setBaseStatus(text == null || text.length() != 0 ? text : null);
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Returns false and shows an error when the good's department is listed in
     * AppContext.forbiddenDeps. A missing or empty list, or an internal error, lets the good through.
     */
    private boolean checkForbiddenDeps(Basket.ItemRecord good) {
        try {
            String forbidden = AppContext.forbiddenDeps;
            if (forbidden == null) {
                return true;
            }

            String trimmed = forbidden.trim();
            if (trimmed.isEmpty()) {
                return true;
            }

            // Dot, comma, space and semicolon all separate entries, and the numbers are 1-based:
            // "3;5" rejects goods whose department field is 2 or 4. An empty or non-numeric entry
            // counts as 0.
            String[] parts = trimmed.split("[., ;]");
            for (String part : parts) {
                int department = 0;
                try {
                    department = Integer.valueOf(part);
                } catch (Exception ignored) {}
                if (department == good.department + 1) {
                    Dialogs.showError(String.format(AppContext.getResourceString(R.string.ids_sForbiddenDeps), department));
                    return false;
                }
            }
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }

        return true;
    }

    /**
     * Same as resetCheck, plus ScreenLoader.clearBonusFlag.
     */
    private void clearCheckState() {
        this.couponsChecked = false;
        this.otherLimit = 0L;
        this.paymentType = null;
        AppContext.checkSession.main.entered = 0L;
        ScreenLoader.clearBonusFlag();
        MainController.showItem(AppContext.checkSession.main);
    }

    /**
     * Leaves payment mode. When the check is not in payment on the device side, only the local
     * payment state is cleared. Otherwise the last line is cancelled after the runWhenFree(3)
     * gate, and each finished cancel calls closeCheck(true) again, so cancelling goes on while the
     * check stays in payment.
     */
    private void closeCheck(boolean confirmed) {
        try {
            boolean inPayment = AppContext.checkSession.inPayment;
            if (!inPayment) {
                this.clearCheckState();
                this.refreshDisplay();
                return;
            }

            // When runWhenFree returns true, the work is left to its callback, which re-enters
            // with confirmed set to pass this gate.
            if (inPayment && !confirmed && this.runWhenFree(3, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.closeCheck(true);
                }
            }))
                return;

            this.cancelCheck(true, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.closeCheck(true);
                }
            });
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Deposits the amount frozen in prefix by + on a closed check. runOnSelectedPrinter gets one
     * action per printer, and these pass 0 or 1 as the printer byte to cashMove; the amount is
     * narrowed to int. A prefix that fails to parse only clears the status.
     */
    private void cashIn() {
        try {
            final long amount = StringUtils.parseMoney(this.prefix);
            if (StringUtils.error) {
                this.clearStatus();
            } else if (!this.runWhenFree(12, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.cashIn();
                }
            })) {
                ReceiptPrinter.runOnSelectedPrinter(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.checkSession.cashMove((int) amount, (byte) 0);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppContext.checkSession.cashMove((int) amount, (byte) 1);
                    }
                });
                this.resetInputState(null);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Withdraws the prefix amount, which is sent negated to cashMove. With printing allowed,
     * cashToSecondEnabled set and getSummary(true).cash at 0 or less, the whole withdrawal goes to
     * printer 1 alone; otherwise the printer is chosen as in cashIn.
     */
    private void cashOut() {
        try {
            final long amount = StringUtils.parseMoney(this.prefix);
            if (StringUtils.error) {
                this.clearStatus();
            } else if (!this.runWhenFree(13, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.cashOut();
                }
            })) {
                boolean bothPrinters = true;
                if (ReceiptPrinter.isPrintAllowed() && AppContext.cashToSecondEnabled && AppContext.checkSession.getSummary(true).cash <= 0L) {
                    AppContext.checkSession.cashMove(-(int) amount, (byte) 1);
                    bothPrinters = false;
                }

                if (bothPrinters) {
                    ReceiptPrinter.runOnSelectedPrinter(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.checkSession.cashMove(-(int) amount, (byte) 0);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            AppContext.checkSession.cashMove(-(int) amount, (byte) 1);
                        }
                    });
                }

                this.resetInputState(null);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Drops coupon state, the OTHER limit and payment mode and zeroes the typed payment amount;
     * onBack uses it when the check is closed.
     */
    private void resetCheck() {
        this.couponsChecked = false;
        this.otherLimit = 0L;
        this.paymentType = null;
        CacheSyncer.CheckTotals main = AppContext.checkSession.main;
        main.entered = 0L;
        MainController.showItem(main);
    }

    /**
     * Puts a card line into the check and opens a check first when none is open. The mode follows
     * the same sign and buying table as addGoodLine, and line.text, the check number typed for a
     * return, is written as text kind 3. If the check is no longer open after addCard, the status
     * reports that everything was cancelled.
     */
    private void applyCheckLine(CacheSyncer.Barcode line) {
        CacheSyncer check = AppContext.checkSession;
        if (!check.isOpen) {
            long quantity = line.quantity;
            check.openCheck(0L, this.buying ? quantity < 0L ? 2 : 3 : quantity < 0L ? 1 : 0);
            this.buying = false;
            if (line.text != null && !line.text.isEmpty())
                AppContext.checkSession.addText((byte) 3, line.text);
        }

        if (!AppContext.checkSession.addCard(line.cardNumber, line.cardType, line.amount)) {
            this.clearStatus();
        } else if (AppContext.checkSession.isOpen) {
            this.resetInputState(null);
        } else {
            this.showMessageId(R.string.cancelled_all);
        }

    }

    /**
     * Applies the percent frozen in prefix by % as a check discount; the parsed value must be from
     * 1 to 10000. The last line must be a good line of type 1 or of type 7, the type showSummary
     * reads after subtotal(); otherwise need_ps is shown. The runWhenFree(9) callback re-enters
     * this method, so prefix must still hold the percent then.
     */
    private void applyPercentDiscount() {
        try {
            int percent = StringUtils.parsePercent(this.prefix);
            if (StringUtils.error || percent <= 0 || percent > 10000) {
                this.clearStatus();
                return;
            }

            CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
            if (line == null || line.type != 1 && line.type != 7) {
                this.showStatusResource(R.string.need_ps);
            } else {
                if (!this.runWhenFree(9, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.applyPercentDiscount();
                    }
                })) {
                    if (!AppContext.checkSession.addPercentDiscount((short) percent, null)) {
                        this.clearStatus();
                    } else {
                        this.resetInputState(AppContext.getResourceString(R.string.discount) + " " + StringUtils.formatPercent(percent) + "%");
                    }
                }
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Reads the typed amount from inputText, unlike the percent path, which reads prefix.
     * addDiscount gets kind 0 and zero bases, while the rounding in ensureBonusApplied books kind
     * 1.
     */
    private void applyDiscountAmount() {
        try {
            long amount;
            // Amount discounts need ScreenLoader.amountDiscountsAllowed() and a positive amount.
            if (!ScreenLoader.amountDiscountsAllowed()) {
                this.clearStatus();
            } else {
                amount = StringUtils.parseMoney(this.inputText);
                if (StringUtils.error || amount <= 0L) {
                    this.clearStatus();
                    return;
                }

                CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
                if (line != null && (line.type == 1 || line.type == 7)) {
                    if (this.runWhenFree(8, new Runnable() {
                        @Override
                        public void run() {
                            CheckEntryScreen.this.applyDiscountAmount();
                        }
                    }))
                        return;

                    if (!AppContext.checkSession.addDiscount(amount, (byte) 0, null, 0L, 0L)) {
                        this.clearStatus();
                        return;
                    }

                    this.resetInputState(AppContext.getResourceString(R.string.discount) + " " + StringUtils.formatMoney(amount));
                } else {
                    this.showStatusResource(R.string.need_ps);
                }
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Slot 1 or 2 shows that printer's part of the check, labelled with its number. Any other
     * value, 0 included, returns to the main totals and the normal status line.
     */
    private void selectCheckNumber(int slot) {
        this.checkNumberSlot = slot;
        if (slot == 1) {
            MainController.showItem(AppContext.checkSession.part1);
            MainController.setStatusText(AppContext.getResourceString(R.string.p_checnnum) + "1");
        } else if (slot == 2) {
            MainController.showItem(AppContext.checkSession.part2);
            MainController.setStatusText(AppContext.getResourceString(R.string.p_checnnum) + "2");
        } else {
            MainController.showItem(AppContext.checkSession.main);
            this.refreshDisplay();
        }

    }

    /**
     * Re-enters payment mode when onRefresh finds the check in payment but no local type. The
     * entry is cleared, and the type defaults to CARD on card-only terminals and to CASH
     * otherwise. Nothing happens when no check is open.
     */
    private void resetForNewCheck() {
        if (AppContext.checkSession.isOpen) {
            this.resetScreens();
            this.inputText = null;
            this.inputMode = null;
            this.prefix = null;
            this.paymentType = AppContext.cardOnly ? PaymentType.CARD : PaymentType.CASH;
            this.refreshDisplay();
        }
    }

    /**
     * Markup counterpart of applyPercentDiscount, reached from + in PERCENT mode. It is gated by
     * amountDiscountsAllowed and uses runWhenFree code 11.
     */
    private void applyMarkupPercent() {
        try {
            int percent;
            if (!ScreenLoader.amountDiscountsAllowed()) {
                this.clearStatus();
            } else {
                percent = StringUtils.parsePercent(this.prefix);
                // Unlike the discount, the markup percent is bounded only by the short it is kept in.
                if (StringUtils.error || percent <= 0 || percent > Short.MAX_VALUE) {
                    this.clearStatus();
                    return;
                }

                CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
                if (line == null || line.type != 1 && line.type != 7) {
                    this.showStatusResource(R.string.need_ps);
                } else {
                    if (!this.runWhenFree(11, new Runnable() {
                        @Override
                        public void run() {
                            CheckEntryScreen.this.applyMarkupPercent();
                        }
                    })) {
                        if (!AppContext.checkSession.addPercentMarkup((short) percent, null)) {
                            this.clearStatus();
                        } else {
                            this.resetInputState(AppContext.getResourceString(R.string.markup) + " " + StringUtils.formatPercent(percent) + "%");
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Markup counterpart of applyDiscountAmount, reached from + with a plain amount on an open
     * check; addMarkup gets kind 0 and zero bases.
     */
    private void applyMarkupAmount() {
        try {
            long amount;
            if (!ScreenLoader.amountDiscountsAllowed()) {
                this.clearStatus();
            } else {
                amount = StringUtils.parseMoney(this.inputText);
                if (StringUtils.error || amount <= 0L) {
                    this.clearStatus();
                    return;
                }

                CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
                if (line != null && (line.type == 1 || line.type == 7)) {
                    if (this.runWhenFree(10, new Runnable() {
                        @Override
                        public void run() {
                            CheckEntryScreen.this.applyMarkupAmount();
                        }
                    }))
                        return;

                    if (!AppContext.checkSession.addMarkup(amount, (byte) 0, null, 0L, 0L)) {
                        this.clearStatus();
                        return;
                    }

                    this.resetInputState(AppContext.getResourceString(R.string.markup) + " " + StringUtils.formatMoney(amount));
                } else {
                    this.showStatusResource(R.string.need_ps);
                }
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Runs the service action whose number was typed before % on a closed check: printer reports
     * and commands, day close, menus, the drawer, card binding, the card prompt and the update
     * check. Printer actions pass a runWhenFree gate first and re-enter with the same code. Codes
     * 5 and 8 are refused in admin mode, and an unknown code only clears the status; the others
     * end in resetInputState.
     */
    private void handleFunctionCode(final long code) {
        switch ((int) code) {
            case 1:
                if (this.runWhenFree(17, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.handleFunctionCode(code);
                    }
                }))
                    return;
                ReceiptPrinter.sendCommandToBoth(PrintAction.xReport, null, null);
                break;
            case 2:
                if (this.runWhenFree(17, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.handleFunctionCode(code);
                    }
                }))
                    return;
                ReceiptPrinter.sendCommandToBoth(PrintAction.getSafeSum, null, null);
                break;
            case 3:
                if (this.runWhenFree(17, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.handleFunctionCode(code);
                    }
                }))
                    return;
                ReceiptPrinter.sendCommandToBoth(PrintAction.printLast, null, null);
                break;
            case 4:
                this.startDayClose();
                break;
            case 5:
                if (SettingsFragment.adminMode) {
                    this.clearStatus();
                    return;
                }

                AppContext.sessionHooks.openServiceMenu();
                break;
            case 6:
                if (this.runWhenFree(14, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.handleFunctionCode(code);
                    }
                }))
                    return;
                ReceiptPrinter.flushPrinters();
                break;
            case 7:
                // The drawer opening is logged in the check as info kind 10 before the drawer
                // opens.
                AppContext.checkSession.addInfo((byte) 10, AppContext.getResourceString(R.string.sSafeopened));
                ReceiptPrinter.openDrawer();
                break;
            case 8:
                if (SettingsFragment.adminMode) {
                    this.clearStatus();
                    return;
                }

                AppContext.sessionHooks.openSetupMenu();
                break;
            case 55:
                if (ModeController.isEnabled()) {
                    ModeController.showBindCardDialog();
                }
                break;
            case 66:
                // The card prompt is offered only while the check has no percent (null) or the
                // card was declined (-1); the callback passed here is empty.
                Integer cardPercent = AppContext.checkSession.main.cardPercent;
                if (cardPercent == null || cardPercent == -1) {
                    this.scanKyivCard(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                break;
            case 99:
                AppContext.checkForUpdate(true);
                break;
            default:
                this.clearStatus();
                return;
        }

        this.resetInputState(null);
    }

    // Runs the payment step by step; each dialog or access check resumes it with a later stage.
    private void advancePayment(CheckEntryScreen.PaymentStage stage, final boolean allowPayment) {
        // Every dialog, access check or verification below returns at once, and its callback calls
        // this method again with a later stage. allowPayment is only handed on to
        // DeviceCommands.startPayment. An exception is logged and leaves the payment where it
        // stopped.
        try {
            FiscalReportBase.checkPeriodExpired();
            // A comment or confirmation dialog from an earlier run is still open, so this run is
            // refused.
            if (this.commentPending) {
                this.clearStatus();
                return;
            }

            CacheSyncer.CheckTotals main = AppContext.checkSession.main;
            // A negative total refuses payment. With nothing due, the type becomes CASH and the
            // typed amount is dropped, so payAmount ends at 0 and the comment, confirmation and
            // runWhenFree gates below, which all need a non-zero payAmount, are skipped.
            if (main.total < 0L) {
                this.clearStatus();
                return;
            }

            if (main.due <= 0L) {
                this.paymentType = PaymentType.CASH;
                this.inputText = null;
            }

            String text = this.inputText;
            long amount;
            if (text != null) {
                amount = StringUtils.parseMoney(text);
                if (StringUtils.error || amount < 0L) {
                    this.clearStatus();
                    return;
                }
            } else {
                amount = 0L;
            }

            // The first run for a check not yet in payment goes through the coupon step, and
            // checkCoupons or onStateChanged comes back at ppBonusRequested.
            if (!AppContext.checkSession.inPayment && stage == CheckEntryScreen.PaymentStage.ppStart && !this.couponsChecked) {
                this.requestBonus(true, allowPayment);
                return;
            }

            // Before the check enters payment, the due is rounded through ensureBonusApplied
            // unless rounding is off or the type is exempt: card needs cardPayRounding, and CHECK
            // is skipped when restartCheckPayments is set or a restart is cycling back to CHECK.
            if (!AppContext.checkSession.inPayment && (stage == CheckEntryScreen.PaymentStage.ppStart || stage == CheckEntryScreen.PaymentStage.ppBonusRequested)) {
                if (ScreenLoader.roundingAllowed()
                        && (AppContext.cardPayRounding || this.paymentType != PaymentType.CARD)
                        && (!this.payTypeCycling || this.savedPaymentType != PaymentType.CHECK)
                        && (!AppContext.restartCheckPayments || this.paymentType != PaymentType.CHECK)
                        && !this.ensureBonusApplied()) {
                    this.clearStatus();
                    return;
                }

                this.refreshDisplay();
            }

            // With no type chosen yet, the default is set and shown and the run stops; the next
            // Enter starts again from ppStart.
            if (this.paymentType == null) {
                this.paymentType = AppContext.cardOnly ? PaymentType.CARD : PaymentType.CASH;
                this.refreshDisplay();
                return;
            }

            // A card payment with printer selection on and no choice saved first asks for a
            // printer. The choice is stored, and the payment resumes at ppBonusRequested, which is
            // past the coupon step.
            if (ReceiptPrinter.isPrintAllowed() && AppContext.printerSelectionEnabled && this.paymentType == PaymentType.CARD && AppContext.checkSession.printerChoice() < 0) {
                this.selectPrinter(new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.refreshDisplay();
                        CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppBonusRequested, allowPayment);
                    }
                });
                return;
            }

            int printer;
            // printer is 1 when printing is allowed, part 1 is fully paid and part 2 still has a
            // due; otherwise it is 0. It picks the part due that a non-cash amount is checked
            // against and is passed to DeviceCommands.
            if (ReceiptPrinter.isPrintAllowed() && AppContext.checkSession.part1.due <= 0L && AppContext.checkSession.part2.due > 0L) {
                printer = 1;
            } else {
                printer = 0;
            }

            // A typed non-cash amount may not exceed the due of the selected part, or the main due
            // when printing is off; cash amounts are not checked here.
            if (amount > 0L && this.paymentType != PaymentType.CASH) {
                if (ReceiptPrinter.isPrintAllowed()) {
                    if (printer == 0 && amount > AppContext.checkSession.part1.due) {
                        this.clearStatus();
                        return;
                    }

                    if (printer == 1 && amount > AppContext.checkSession.part2.due) {
                        this.clearStatus();
                        return;
                    }
                } else if (amount > AppContext.checkSession.main.due) {
                    this.clearStatus();
                    return;
                }
            }

            if (this.paymentType == PaymentType.OTHER) {
                CacheSyncer check = AppContext.checkSession;
                CacheSyncer.Barcode cardLine = check.cardLine;
                if (cardLine != null && cardLine.cardType >= 16) {
                    long available;
                    // For check type 1, the OTHER ceiling is the total less what was paid and a
                    // further 100, so total 10000 and paid 2000 give 7900; otherwise it is
                    // otherLimit less paid. With no typed amount, the payment takes the due cut
                    // down to that ceiling.
                    if (check.checkType == 1) {
                        CacheSyncer.CheckTotals checkMain = check.main;
                        available = checkMain.total - checkMain.paid - 100L;
                    } else {
                        available = this.otherLimit - check.main.paid;
                    }

                    if (available <= 0L || amount > available) {
                        this.clearStatus();
                        return;
                    }

                    if (amount == 0L) {
                        amount = check.main.due;
                        if (available <= amount) {
                            amount = available;
                        }
                    }
                }
            }

            // With nothing typed and something due, the amount is the due of the selected
            // printer's part (non-cash with printing allowed) or the main due. For example, a card
            // payment with part 1 paid and part 2 due 1500 gives printer 1 and 1500.
            long payAmount = amount == 0L && AppContext.checkSession.main.due > 0L
                    ? (ReceiptPrinter.isPrintAllowed() && this.paymentType != PaymentType.CASH ? printer == 0 ? AppContext.checkSession.part1 : AppContext.checkSession.part2 : AppContext.checkSession.main).due
                    : amount;
            long maxPayment = AppContext.maxPayment;
            // Both limits go through StringUtils.toLimit before comparison, and the cash limit
            // counts cash already paid on this check plus this payment.
            if (maxPayment > 0L && payAmount > 0L && payAmount > StringUtils.toLimit(maxPayment)) {
                this.clearStatus();
                return;
            }

            if (AppContext.maxCash > 0L && payAmount > 0L && this.paymentType == PaymentType.CASH && AppContext.checkSession.main.cashPaid + payAmount > StringUtils.toLimit(AppContext.maxCash)) {
                this.clearStatus();
                return;
            }

            // Before ppChecked, the check is verified when it is not yet in payment or its last
            // line has type 6 or 4. verify gets an empty first callback and a second one that
            // resumes at ppChecked.
            if (stage.ordinal() < CheckEntryScreen.PaymentStage.ppChecked.ordinal()) {
                CacheSyncer check = AppContext.checkSession;
                if (!check.inPayment || check.lastLine().type == 6 || AppContext.checkSession.lastLine().type == 4) {
                    AppContext.checkSession.verify(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppChecked, allowPayment);
                        }
                    });
                    return;
                }
            }

            // payForm is the form code, 10 to 14, handed to DeviceCommands with the printer
            // index. label only feeds the confirmation text.
            String label;
            int payForm;
            switch (this.paymentType) {
                case CARD:
                    label = FiscalReportBase.labelFor(R.string.card);
                    payForm = 12;
                    break;
                case CHECK:
                    label = FiscalReportBase.labelFor(R.string.check);
                    payForm = 11;
                    break;
                case CREDIT:
                    label = FiscalReportBase.labelFor(R.string.credit);
                    payForm = 13;
                    break;
                case OTHER:
                    label = FiscalReportBase.labelFor(R.string.other);
                    payForm = 14;
                    break;
                default:
                    label = FiscalReportBase.labelFor(R.string.cash);
                    payForm = 10;
                    break;
            }

            // The comment dialog is skipped for form 10 and form 14, for a zero amount, and when
            // DeviceCommands.isMissing returns false for this form and printer.
            if (payForm != 10 && payForm != 14 && AppContext.commentPayment && payAmount != 0L && stage.ordinal() < CheckEntryScreen.PaymentStage.ppCommented.ordinal()) {
                this.comment = null;
                if (DeviceCommands.isMissing((byte) payForm, (byte) printer)) {
                    this.commentPending = true;
                    Dialogs.promptTextInput(AppContext.getResourceString(R.string.idq_enter_comment), new Dialogs.DialogCallback() {
                        @Override
                        void onButton0() {
                            CheckEntryScreen.this.commentPending = false;
                        }

                        @Override
                        void onButton1() {
                            try {
                                Object value = primaryValue;
                                if (value != null && value instanceof String) {
                                    CheckEntryScreen.this.commentPending = false;
                                    CheckEntryScreen.this.comment = (String) primaryValue;
                                    CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppCommented, allowPayment);
                                } else {
                                    CheckEntryScreen.this.clearStatus();
                                }
                            } catch (Exception e) {
                                AppContext.logError(e);
                            }

                        }
                    });
                    return;
                }
            }

            // The question reads as label, amount, the comment in angle brackets when non-empty,
            // and a question mark. Yes resumes at ppConfirmed, and No only clears commentPending.
            if (payAmount != 0L && stage.ordinal() < CheckEntryScreen.PaymentStage.ppConfirmed.ordinal() && AppContext.confirmPayment) {
                if (payAmount == 0L) {
                    if (ReceiptPrinter.isPrintAllowed() && this.paymentType != PaymentType.CASH) {
                        CacheSyncer check = AppContext.checkSession;
                        long part1Due = check.part1.due;
                        payAmount = part1Due <= 0L ? check.part2.due : part1Due;
                    } else {
                        payAmount = AppContext.checkSession.main.due;
                    }
                }

                String question = label + " " + StringUtils.formatMoney(payAmount);
                String note = this.comment;
                String message = (note != null && !note.isEmpty() ? question + " <" + this.comment + ">" : question) + "?";
                this.commentPending = true;
                Dialogs.showChoiceYesNo(message, new Dialogs.DialogCallback() {
                    @Override
                    void onButton0() {
                        CheckEntryScreen.this.commentPending = false;
                    }

                    @Override
                    void onButton1() {
                        CheckEntryScreen.this.commentPending = false;
                        CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppConfirmed, allowPayment);
                    }
                });
                return;
            }

            // Each type passes its own code to runWhenFree and resumes at ppPayFormEnabled, which
            // is past this gate.
            if (payAmount != 0L && stage.ordinal() < CheckEntryScreen.PaymentStage.ppPayFormEnabled.ordinal()) {
                switch (this.paymentType) {
                    case CARD:
                        if (this.runWhenFree(22, new Runnable() {
                            @Override
                            public void run() {
                                CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppPayFormEnabled, allowPayment);
                            }
                        }))
                            return;
                        break;
                    case CHECK:
                        if (this.runWhenFree(23, new Runnable() {
                            @Override
                            public void run() {
                                CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppPayFormEnabled, allowPayment);
                            }
                        }))
                            return;
                        break;
                    case CREDIT:
                        if (this.runWhenFree(24, new Runnable() {
                            @Override
                            public void run() {
                                CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppPayFormEnabled, allowPayment);
                            }
                        }))
                            return;
                        break;
                    case OTHER:
                        if (this.runWhenFree(25, new Runnable() {
                            @Override
                            public void run() {
                                CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppPayFormEnabled, allowPayment);
                            }
                        }))
                            return;
                        break;
                    default:
                        if (this.runWhenFree(21, new Runnable() {
                            @Override
                            public void run() {
                                CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppPayFormEnabled, allowPayment);
                            }
                        }))
                            return;
                        break;
                }
            }

            // The payment itself waits on runWhenFree(2), whose callback resumes at ppLast.
            if (payAmount != 0L && this.runWhenFree(2, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.advancePayment(CheckEntryScreen.PaymentStage.ppLast, allowPayment);
                }
            }))
                return;

            // startPayment is skipped while a card payment under printer selection still has no
            // printer chosen. Its callback zeroes main.entered and, when the check is still in
            // payment and the screen not suspended, clears the typed amount for the next entry.
            int printerChosen = AppContext.checkSession.printerChoice() < 0 ? 0 : 1;
            if (!ReceiptPrinter.isPrintAllowed() || !AppContext.printerSelectionEnabled || this.paymentType != PaymentType.CARD || printerChosen != 0) {
                DeviceCommands.startPayment((byte) payForm, payAmount, (byte) printer, this.comment, allowPayment, new Runnable() {
                    @Override
                    public void run() {
                        CacheSyncer.CheckTotals checkMain = AppContext.checkSession.main;
                        checkMain.entered = 0L;
                        MainController.showItem(checkMain);
                        if (!CheckEntryScreen.this.suspended && AppContext.checkSession.inPayment) {
                            CheckEntryScreen.this.inputText = null;
                            CheckEntryScreen.this.refreshDisplay();
                        }

                    }
                });
                return;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * Rounds the amount due before payment starts. payRounding from -1 to 1 leaves the due as it
     * is; otherwise the main and part 1 dues are rounded with roundToStep. The difference is
     * booked as a kind-1 markup when the rounded total is higher and as a kind-1 discount
     * otherwise. A closed check returns false, and a check already in payment returns true
     * unchanged.
     */
    private boolean ensureBonusApplied() {
        CacheSyncer check = AppContext.checkSession;
        if (!check.isOpen) {
            return false;
        } else if (check.inPayment) {
            return true;
        } else {
            int rounding = AppContext.payRounding;
            if (rounding >= -1 && rounding <= 1)
                return true;

            long roundedTotal = TerminalScreen.roundToStep(AppContext.checkSession.main.due);
            long roundedPart1 = TerminalScreen.roundToStep(AppContext.checkSession.part1.due);
            // Part 2 takes whatever the rounded total leaves after part 1, so the two parts still
            // add up to the rounded total.
            long roundedPart2 = roundedTotal - roundedPart1;
            CacheSyncer current = AppContext.checkSession;
            if (roundedTotal == current.main.due && roundedPart1 == current.part1.due)
                return true;

            // Unless the last line already has type 7, subtotal() runs first, and if it fails
            // nothing is booked.
            CacheSyncer.Barcode line = current.lastLine();
            if (line != null && line.type != 7 && !AppContext.checkSession.subtotal()) {
                this.clearStatus();
                return false;
            }

            CacheSyncer target = AppContext.checkSession;
            // For example, if roundToStep turns a due of 1003 into 1000 and part 1's 503 into 500,
            // totalDiff is -3, part1Diff -3 and part2Diff 0, so a discount of 3 is booked with
            // bases 3 and 0.
            long totalDiff = roundedTotal - target.main.due;
            long part1Diff = roundedPart1 - target.part1.due;
            long part2Diff = roundedPart2 - target.part2.due;
            if (totalDiff > 0L) {
                if (!target.addMarkup(totalDiff, (byte) 1, null, -part1Diff, -part2Diff)) {
                    this.clearStatus();
                    return false;
                }
            } else if (!target.addDiscount(-totalDiff, (byte) 1, null, -part1Diff, -part2Diff)) {
                this.clearStatus();
                return false;
            }

            MainController.showItem(AppContext.checkSession.main);
            return true;
        }
    }

    /**
     * Cancels the last check line through DeviceCommands.retryTransaction after the runWhenFree(3)
     * gate, which confirmed skips. The pending entry is cleared first. When the cancel takes the
     * check out of payment, the local payment state is reset too, and then onDone runs; closeCheck
     * uses it to repeat the cancel.
     */
    private void cancelCheck(boolean confirmed, final Runnable onDone) {
        try {
            if (confirmed || !this.runWhenFree(3, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.cancelCheck(true, onDone);
                }
            })) {

                this.inputText = null;
                this.inputMode = null;
                this.prefix = null;
                this.refreshDisplay();
                CacheSyncer check = AppContext.checkSession;
                // wasInPayment is sampled before the cancel, so the callback can tell whether this
                // cancel ended the payment.
                final boolean wasInPayment = check.inPayment;
                final CacheSyncer.Barcode line = check.lastLine();
                if (line == null) {
                    this.clearStatus();
                } else {
                    DeviceCommands.retryTransaction(line, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((wasInPayment || CheckEntryScreen.this.paymentType != null) && !AppContext.checkSession.inPayment) {
                                    CheckEntryScreen.this.clearCheckState();
                                    CheckEntryScreen.this.refreshDisplay();
                                }

                                if (AppContext.checkSession.isOpen) {
                                    CheckEntryScreen.this.showMessageId(R.string.cancelled);
                                    if (CheckEntryScreen.this.paymentType != null) {
                                        CheckEntryScreen.this.refreshDisplay();
                                    }
                                } else {
                                    CheckEntryScreen.this.showMessageId(R.string.cancelled_all);
                                }

                                if (onDone != null) {
                                    onDone.run();
                                }
                            } catch (Exception e) {
                                Dialogs.showErrorFromException(e);
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Cancels the whole check after the runWhenFree(5) gate. When confirmRejectAll is set and the
     * call is not yet confirmed, a question comes first. Yes re-enters with confirmed true, which
     * passes the gate again before cancelAll.
     */
    private void rejectAll(final boolean confirmed) {
        try {
            if (!this.runWhenFree(5, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.rejectAll(confirmed);
                }
            }))
                if (!confirmed && AppContext.confirmRejectAll) {
                    Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_confirmRejectall), new Dialogs.DialogCallback() {
                        @Override
                        void onButton1() {
                            CheckEntryScreen.this.rejectAll(true);
                        }
                    });
                } else if (!AppContext.checkSession.cancelAll()) {
                    this.clearStatus();
                } else {
                    this.showMessageId(R.string.cancelled_all);
                }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Adds a quantity of a good in stages, so that each pause can resume past the checks already
     * passed. Stage 0 is a fresh entry; stage 1 follows a price entry, a count decrease or an
     * updated item; stage 2 follows a stock retry or runWhenFree callback; stage 4 carries the
     * check number for a return. Payment mode refuses goods, and a zero quantity or null record
     * only clears the status.
     */
    private void addGood(final long quantity, final Basket.ItemRecord itemRecord, int stage, String note) {
        try {
            FiscalReportBase.checkPeriodExpired();
            if (this.paymentType != null) {
                this.clearStatus();
                return;
            }

            if (quantity != 0L && itemRecord != null) {
                // Records with flag bit 2 go to ScreenLoader.offerGood instead of the check,
                // and only on a fresh entry.
                if (stage <= 0 && (itemRecord.flags & 2) != 0) {
                    if (ScreenLoader.offerGood(itemRecord)) {
                        this.inputText = null;
                        this.inputMode = null;
                        this.prefix = null;
                        this.refreshDisplay();
                    } else {
                        this.clearStatus();
                    }
                    return;
                }

                InputMode mode = this.inputMode;
                // Outside CHNG_COUNT, a good that is not taxable must come in whole units, that
                // is, in multiples of parseQuantity("1").
                if (mode != InputMode.CHNG_COUNT && !itemRecord.taxable && quantity % StringUtils.parseQuantity("1") != 0L) {
                    this.clearStatus();
                    return;
                }

                long price = itemRecord.stock;
                askPrice:
                {
                    // Control drops to the price prompt when the price is negative, or zero on a
                    // fresh entry. With freePriceOnRefund, a fresh return on a closed check, or
                    // any fresh entry on a check of type 1, also goes to the prompt.
                    if (price >= 0L && (price != 0L || stage > 0)) {
                        if (stage <= 0 && AppContext.freePriceOnRefund) {
                            CacheSyncer check = AppContext.checkSession;
                            boolean open = check.isOpen;
                            if (!open && quantity < 0L || open && check.checkType == 1) {
                                break askPrice;
                            }
                        }

                        // With a scale selected and weightOnlyFromScales set, a taxable good needs
                        // a quantity from the scale or a scale barcode (multiplierSet); the
                        // CHNG_COUNT correction at stage 1 is let through.
                        if (stage <= 1 && AppContext.selectedScale != 0 && AppContext.weightOnlyFromScales && itemRecord.taxable
                                && (this.inputMode != InputMode.CHNG_COUNT || stage != 1) && !this.multiplierSet) {
                            this.clearStatus();
                            return;
                        }

                        // Stock is checked only for quantities that take goods out: on a closed
                        // check a positive sale or a non-positive purchase, and on an open check a
                        // positive quantity on a check of type 0 or 2. Mode 1 offers OK or Retry,
                        // and Retry resumes at stage 2, past this check; other modes show the
                        // error alone.
                        if (stage <= 1 && AppContext.stockCheckMode != 0) {
                            CacheSyncer check = AppContext.checkSession;
                            boolean skipStock;
                            if (!check.isOpen) {
                                skipStock = this.buying ? quantity > 0L : quantity < 0L;
                            } else if (quantity <= 0L) {
                                skipStock = true;
                            } else {
                                byte checkType = check.checkType;
                                skipStock = checkType != 0 && checkType != 2;
                            }

                            if (!skipStock) {
                                try {
                                    check.checkStock(itemRecord.id, Math.abs(quantity));
                                } catch (Exception e) {
                                    if (AppContext.stockCheckMode == 1) {
                                        Dialogs.showOkRetryDialog(StringUtils.errorMessage(e), new Dialogs.DialogCallback() {
                                            @Override
                                            void onButton0() {
                                                CheckEntryScreen.this.inputText = null;
                                                CheckEntryScreen.this.refreshDisplay();
                                            }

                                            @Override
                                            void onButton1() {
                                                CheckEntryScreen.this.addGood(quantity, itemRecord, 2, null);
                                            }
                                        });
                                    } else {
                                        Dialogs.showErrorWithCallback(StringUtils.errorMessage(e), new Dialogs.DialogCallback() {
                                            @Override
                                            void onButton0() {
                                                CheckEntryScreen.this.inputText = null;
                                                CheckEntryScreen.this.refreshDisplay();
                                            }
                                        });
                                    }
                                    return;
                                }
                            }
                        }

                        // The runWhenFree gate depends on sign and state: 0 for additions, 4 for
                        // removals on an open check, and 7 for a negative quantity that opens a
                        // check. Each callback resumes at stage 2.
                        if (stage <= 2) {
                            if (quantity > 0L) {
                                if (this.runWhenFree(0, new Runnable() {
                                    @Override
                                    public void run() {
                                        CheckEntryScreen.this.addGood(quantity, itemRecord, 2, null);
                                    }
                                }))
                                    return;
                            } else if (AppContext.checkSession.isOpen) {
                                if (this.runWhenFree(4, new Runnable() {
                                    @Override
                                    public void run() {
                                        CheckEntryScreen.this.addGood(quantity, itemRecord, 2, null);
                                    }
                                }))
                                    return;
                            } else if (this.runWhenFree(7, new Runnable() {
                                @Override
                                public void run() {
                                    CheckEntryScreen.this.addGood(quantity, itemRecord, 2, null);
                                }
                            }))
                                return;
                        }

                        // A return that opens a check first asks for the check number. The
                        // quantity waits in itemRecord.counter, and onEnter resumes at stage 4
                        // with the number as note.
                        if (stage <= 3 && quantity < 0L && AppContext.returnNeedsCheckNumber && !AppContext.checkSession.isOpen) {
                            this.inputText = null;
                            this.prefix = null;
                            this.inputMode = CheckEntryScreen.InputMode.ENTER_CHECKNUMBER;
                            this.pendingGood = itemRecord;
                            itemRecord.counter = quantity;
                            this.pendingCheckLine = null;
                            this.refreshDisplay();
                            return;
                        }

                        // Every check has passed, so addGoodLine writes the line; note carries the
                        // check number when resuming at stage 4.
                        this.addGoodLine(quantity, itemRecord, note);
                        return;
                    }
                }

                // The current entry is saved so that onEnter or Esc can restore it. The quantity
                // is parked in the shared itemRecord.counter, and onEnter resumes at stage 1
                // once a price is given.
                this.savedEntry = this.inputText;
                this.savedPrefix = this.prefix;
                this.savedMode = this.inputMode;
                this.inputText = null;
                this.prefix = null;
                this.inputMode = InputMode.ENTER_PRICE;
                this.pendingGood = itemRecord;
                itemRecord.counter = quantity;
                this.refreshDisplay();
                this.hideScreen();
                return;
            }

            this.clearStatus();
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Turns a typed or scanned code into goods. When parseMasks is on and the quantity is exactly
     * one unit either way, scale barcodes are tried first, and for 1000 or -1000 the card and
     * coupon masks as well. The code is then looked up: a weighable good may start weighing, a set
     * adds its parts, several matches open a choice list, a group opens its screen or list, and an
     * unknown code may be added on the fly before a retry.
     */
    private void addByCode(final long quantity, final String code, boolean parseMasks, final boolean allowWeighing) {
        try {
            if (code == null) {
                this.clearStatus();
                return;
            }

            if (parseMasks && (quantity == StringUtils.parseQuantity("1") || quantity == StringUtils.parseQuantity("-1"))) {
                // After a scale barcode matches, wildNumber is the quantity, negated for a minus
                // entry, and cNumber is the good's code, which must fit an int.
                if (matchMask(code, AppContext.scalesBarValue)) {
                    this.multiplierSet = true;
                    if (quantity < 0L) {
                        wildNumber = -wildNumber;
                    }

                    long goodCode = cNumber;
                    if (goodCode > 2147483647L) {
                        this.clearStatus();
                        return;
                    }

                    Basket.ItemRecord good = AppContext.sessionManager.findByText(String.valueOf(goodCode));
                    if (good == null) {
                        this.showStatusResource(R.string.good_not_found);
                        return;
                    }

                    this.addGood(wildNumber, good, 0, null);
                    return;
                }

                // These handlers are tried only for a quantity of exactly 1000 or -1000, in this
                // order: discount info, ScreenLoader close, ScreenLoader open, bonus mask,
                // coupon mask. The first that takes the code ends the search.
                if (quantity == 1000L || quantity == -1000L) {
                    if (ActivationKey.Feature.TabachnikGetAndDisplayDiscountInfo.isActive() && ServerApi.showDiscountInfo(code.trim())) {
                        this.inputText = null;
                        this.refreshDisplay();
                        return;
                    }

                    if (ScreenLoader.handleBonusCode(quantity, code)) {
                        return;
                    }

                    if (ScreenLoader.startCardLookup(quantity, code)) {
                        return;
                    }

                    // A discount barcode becomes a card line: a wildNumber of 1000 counts as 0,
                    // and with canEdit one is subtracted before it becomes the card type byte.
                    if (matchMask(code, AppContext.varDiscountBar)) {
                        if (wildNumber == 1000L) {
                            wildNumber = 0L;
                        }

                        this.onCheckAdded(quantity, code, cNumber, (byte) (int) (SettingsFragment.canEdit ? wildNumber - 1L : wildNumber), -1L);
                        return;
                    }

                    // Under additionalFunctionalityMask, a wildNumber of 0 or 1000 takes the card
                    // type from CardImageLoader.valueAt for cNumber, 1 means type 16, and any
                    // other value is refused.
                    if (matchMask(code, AppContext.additionalFunctionalityMask)) {
                        long kind = wildNumber;
                        if (kind != 0L && kind != 1000L) {
                            if (kind != 1L) {
                                this.clearStatus();
                                return;
                            }

                            wildNumber = 16L;
                        } else {
                            long cardCode = cNumber;
                            if (cardCode > 2147483647L) {
                                this.clearStatus();
                                return;
                            }

                            wildNumber = CardImageLoader.valueAt((int) cardCode);
                        }

                        this.onCheckAdded(quantity, code, cNumber, (byte) (int) wildNumber, -1L);
                        return;
                    }
                }
            }

            Basket.ItemRecord found = AppContext.sessionManager.findByText(code);
            // A taxable good without flag bit 1 is weighed instead of added when a scale is
            // selected and the caller allows it; the weighing paths retry with allowWeighing
            // false, so the weight is not asked for again.
            if (allowWeighing && found != null && AppContext.selectedScale != 0 && found.taxable && (found.flags & 1) == 0) {
                this.weighGood(found);
                return;
            }

            boolean added = false;
            // Sets are taken only on a closed check. A part whose counter or stock is zero or
            // below is skipped, and the set's code goes as a note on the first line added, which
            // is the line that opens the check.
            if (found != null && (found.flags & 4) != 0) {
                if (AppContext.checkSession.isOpen) {
                    this.clearStatus();
                    return;
                }

                // a set of goods: every part with its own quantity and price is added
                String note = found.code > 0L ? "" + found.code : null;
                for (Basket.ItemRecord part = found; part != null; part = part.next) {
                    long partQuantity = part.counter;
                    if (partQuantity > 0L && part.stock > 0L) {
                        // A failing part stops the set, and the parts added before it stay in the
                        // check.
                        if (!this.addGoodLine(partQuantity, part, note)) {
                            return;
                        }

                        note = null;
                        added = true;
                    }
                }

                if (!added) {
                    this.clearStatus();
                }
                return;
            }

            // Several records share this code, so the cashier picks one from a list, and the pick
            // goes in at stage 0.
            if (found != null && found.next != null) {
                HashSet names = new HashSet();
                int count = 0;
                for (Basket.ItemRecord item = found; item != null; item = item.next) {
                    names.add(item.name);
                    count++;
                }

                boolean differentNames = names.size() > 1;
                final Basket.ItemRecord[] choices = new Basket.ItemRecord[count];
                String[] lines = new String[count];
                int index = 0;
                for (Basket.ItemRecord item = found; item != null; item = item.next) {
                    choices[index] = item;
                    if (differentNames) {
                        // Each row reads "id - price", with the name on a second line only when
                        // the names differ.
                        lines[index] = String.format("%d - %s\n%s", Integer.valueOf(item.id), StringUtils.formatMoney(item.stock), item.name);
                    } else {
                        lines[index] = String.format("%d - %s", Integer.valueOf(item.id), StringUtils.formatMoney(item.stock));
                    }

                    index++;
                }

                Dialogs.showListDialog(differentNames ? AppContext.getResourceString(R.string.selectgood) : found.name, lines, new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        try {
                            // primaryValue carries the picked row index as a Long, which indexes
                            // choices in the same order as lines.
                            int selected = (int) ((Long) primaryValue).longValue();
                            CheckEntryScreen.this.addGood(quantity, choices[selected], 0, null);
                        } catch (Exception e) {
                            AppContext.logError(e);
                        }

                    }
                });
                return;
            }

            // A record with flag bit 1 opens its group screen or a goods list instead of adding
            // anything.
            if (found != null && (found.flags & 1) != 0) {
                this.inputText = null;
                this.refreshDisplay();
                if (AppContext.useGroupScreen) {
                    this.showScreenIndex(found.id);
                } else {
                    new GoodsListFragment(AppContext.sessionManager, AppContext.getResourceString(R.string.to_checks_input), true, found.id).register();
                }
                return;
            }

            if (found == null) {
                if (!this.simpleMode && AppContext.addArtOnTheFly) {
                    if (found != null) {
                        final Basket.ItemRecord known = found;
                        ActionGate.updateItem(found, new Runnable() {
                            @Override
                            public void run() {
                                Basket.ItemRecord loaded = AppContext.sessionManager.findById(known.id);
                                if (loaded == null) {
                                    CheckEntryScreen.this.showStatusResource(R.string.good_not_found);
                                } else {
                                    CheckEntryScreen.this.addGood(quantity, loaded, 1, null);
                                }
                            }
                        });
                        return;
                    }

                    // On-the-fly add: only codes from 1 to 999 or from 1000000 up go to
                    // ActionGate.addItem. When the new record is found by its id, the code is
                    // retried with masks off.
                    final Basket.ItemRecord request = new Basket.ItemRecord();
                    long barcode = StringUtils.parseLong(code);
                    request.code = barcode;
                    if (!StringUtils.error && barcode >= 1L && (barcode <= 999L || barcode >= 1000000L)) {
                        ActionGate.addItem(request, new Runnable() {
                            @Override
                            public void run() {
                                if (AppContext.sessionManager.findById(request.id) == null) {
                                    CheckEntryScreen.this.showStatusResource(R.string.good_not_found);
                                    return;
                                }

                                CheckEntryScreen.this.addByCode(quantity, code, false, allowWeighing);
                            }
                        });
                        return;
                    }
                }

                this.showStatusResource(R.string.good_not_found);
                return;
            }

            this.addGood(quantity, found, 0, null);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * Writes one good line into the check and returns false on any refusal or error. It rejects
     * forbidden departments and fiscal servers of type 1 whose shift has been open 24 hours
     * (86400000 ms) or more, and it opens a check when needed. It then adds or removes the good
     * and either prompts for excise stamps for departments 12, 14 and 15 or shows the line and
     * runs the alerts and discounts.
     */
    private boolean addGoodLine(long quantity, Basket.ItemRecord itemRecord, String note) {
        try {
            if (!this.checkForbiddenDeps(itemRecord)) {
                return false;
            }

            // The thrown error is caught at the end of this method, logged, and makes it return
            // false.
            if (AppContext.zReportSettings.type == 1 && AppContext.checkSession.shift1 != null && System.currentTimeMillis() >= AppContext.checkSession.shift1.openedAt + 86400000L) {
                throw new Exception(AppContext.getResourceString(R.string.fserver_FiscalServer) + ": " + AppContext.getResourceString(R.string.e_fpmsg_24hours));
            }

            if (AppContext.zReportSettingsAlt.type == 1 && AppContext.checkSession.shift2 != null && System.currentTimeMillis() >= AppContext.checkSession.shift2.openedAt + 86400000L) {
                throw new Exception(AppContext.getResourceString(R.string.fserver_FiscalServer) + " 2: " + AppContext.getResourceString(R.string.e_fpmsg_24hours));
            }

            CacheSyncer check = AppContext.checkSession;
            long amount;
            if (!check.isOpen) {
                // Opening mode by sign and buying: sale 0, negative quantity 1, buying with a
                // negative quantity 2, buying otherwise 3. The quantity is then made positive, so
                // -2000 opens mode 1 and adds 2000; on an already open check, a negative quantity
                // removes that amount instead.
                check.openCheck(0L, this.buying ? quantity < 0L ? 2 : 3 : quantity < 0L ? 1 : 0);
                this.buying = false;
                if (quantity < 0L) {
                    amount = -quantity;
                } else {
                    amount = quantity;
                }

                // The note goes in as text kind 0 for a positive quantity and kind 3 for a
                // negative one.
                if (note != null && !note.isEmpty())
                    AppContext.checkSession.addText(quantity > 0L ? (byte) 0 : (byte) 3, note);
            } else {
                amount = quantity;
            }

            if (amount > 0L ? !AppContext.checkSession.addGood(itemRecord, amount) : !AppContext.checkSession.removeGood(itemRecord.id, -amount, itemRecord.stock)) {
                this.clearStatus();
                return false;
            }

            // The price shown is the last line's price when that line is this good and the stored
            // record is missing or has a positive price; otherwise it is the record's own stock
            // field.
            long price = itemRecord.stock;
            Basket.ItemRecord stored = AppContext.sessionManager.findById(itemRecord.id);
            if (stored == null || stored.stock > 0L) {
                CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
                if (line != null && line.goodId == itemRecord.id) {
                    price = line.price;
                }
            }

            if (AppContext.checkSession.isOpen) {
                if (amount > 0L) {
                    byte department = itemRecord.department;
                    // goods of these departments need an excise stamp per unit
                    if (department == 12 || department == 14 || department == 15) {
                        // The shared record keeps the count to cover in counter and the line price
                        // in stock, which the excise prompt and its final status line read.
                        this.pendingGood = itemRecord;
                        itemRecord.counter = amount;
                        itemRecord.stock = price;
                        this.exciseCounter = 0L;
                        this.inputText = null;
                        this.prefix = null;
                        this.inputMode = InputMode.ENTER_EXCISE;
                        this.refreshDisplay();
                        MainController.showItem(AppContext.checkSession.main);
                        return true;
                    }
                }

                // The time discount runs before the card discount, and each may replace the status
                // text set here.
                this.resetInputState(StringUtils.formatLine(quantity, price));
                this.showGoodAlerts(itemRecord);
                this.applyTimeDiscount(itemRecord, quantity, price);
                this.applyKyivCardDiscount(itemRecord, quantity, price);
            } else {
                this.showMessageId(R.string.cancelled_all);
            }

            return true;
        } catch (Exception e) {
            AppContext.logError(e);
            return false;
        }
    }

    /**
     * Enters weighing for the good. With a synchronous scale, the WEIGHT line, a fixed stage array
     * and the current reading appear at once. Otherwise startSendAsync is called first and the
     * same switch happens in its callback. clearWeighing or onEnter later puts keyMask back.
     */
    private void weighGood(final Basket.ItemRecord itemRecord) {
        if (AppContext.scaleSynchronous) {
            this.weighedGoodName = itemRecord.name;
            this.weighing = true;
            this.refreshDisplay();
            this.hideScreen();
            MainController.setStageData(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
            try {
                CashSession.WeightReading reading = AppContext.weightReading;
                if (reading != null) {
                    MainController.showData(itemRecord, reading.getWeight());
                }
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
            return;
        }

        AppContext.cashSession.startSendAsync(itemRecord, new Runnable() {
            @Override
            public void run() {
                CheckEntryScreen.this.weighedGoodName = itemRecord.name;
                CheckEntryScreen.this.weighing = true;
                CheckEntryScreen.this.refreshDisplay();
                CheckEntryScreen.this.hideScreen();
                MainController.setStageData(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
            }
        });
    }

    /**
     * Stores the choice as check option 4 (first printer 1, second 2, auto 0), saves the check
     * without the flag set, and then runs onDone when it is given.
     */
    private void selectPrinter(final Runnable onDone) {
        Dialogs.showThreeLabelDialog(AppContext.getResourceString(R.string.idq_select_printer), AppContext.getResourceString(R.string.ids_first), AppContext.getResourceString(R.string.ids_second), AppContext.getResourceString(R.string.ids_auto), new Dialogs.DialogCallback() {
            @Override
            void onButton0() {
                AppContext.checkSession.setOption((byte) 4, 1);
                AppContext.checkSession.save(false);
                if (onDone != null) {
                    onDone.run();
                }

            }

            @Override
            void onButton1() {
                AppContext.checkSession.setOption((byte) 4, 2);
                AppContext.checkSession.save(false);
                if (onDone != null) {
                    onDone.run();
                }

            }

            @Override
            void onButton2() {
                AppContext.checkSession.setOption((byte) 4, 0);
                AppContext.checkSession.save(false);
                if (onDone != null) {
                    onDone.run();
                }

            }
        });
    }

    private void requestBonus(final boolean withPayment, final boolean allowPayment) {
        this.checkCoupons(withPayment, allowPayment, false);
    }

    /**
     * startLoyaltyCheck may take over the flow. ignoreFlag asks first and retries with afterIgnore
     * true. couponsChecked is set only once these pass.
     */
    private void checkCoupons(final boolean withPayment, final boolean allowPayment, boolean afterIgnore) {
        if (!this.couponsChecked) {
            // otherLimit is cleared before the loyalty check, so only a limit returned through
            // onStateChanged for this check applies.
            this.otherLimit = 0L;
            if (ScreenLoader.startLoyaltyCheck(withPayment && this.paymentType != null, afterIgnore)) {
                return;
            }

            if (ScreenLoader.ignoreFlag) {
                Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.fss_ignorecoupons), new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        CheckEntryScreen.this.checkCoupons(withPayment, allowPayment, true);
                    }
                });
                return;
            }

            this.couponsChecked = true;
        }

        // Only a payment run continues at ppBonusRequested; onRefresh calls with withPayment false
        // and stops here.
        if (withPayment) {
            this.advancePayment(CheckEntryScreen.PaymentStage.ppBonusRequested, allowPayment);
        }

    }

    /**
     * Runs subtotal() on the open check after the runWhenFree(1) gate and shows the subtotal
     * amount when the last line then has type 7. In payment mode or with no open check, it only
     * clears the status.
     */
    private void showSummary() {
        if (this.paymentType != null) {
            this.clearStatus();
        } else if (this.runWhenFree(1, new Runnable() {
            @Override
            public void run() {
                CheckEntryScreen.this.showSummary();
            }
        })) {
            return;
        } else if (!AppContext.checkSession.isOpen) {
            this.clearStatus();
        } else {
            AppContext.checkSession.subtotal();
            CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
            String text;
            if (line != null && line.type == 7) {
                text = AppContext.getResourceString(R.string.summ) + " " + StringUtils.formatMoney(line.amount);
            } else {
                text = null;
            }

            this.resetInputState(text);
        }
    }

    /**
     * Drops the last typed character, so "125" becomes "12" and "1" becomes null. With nothing
     * typed it acts like Esc, which also leaves weighing.
     */
    private void backspace() {
        if (this.weighing) {
            this.clearWeighing();
        } else if (this.inputText != null) {
            String shortened;
            if (this.inputText.length() > 1) {
                String text = this.inputText;
                shortened = text.substring(0, text.length() - 1);
            } else {
                shortened = null;
            }

            this.inputText = shortened;
            this.refreshDisplay();
        } else {
            this.clearWeighing();
        }
    }

    /**
     * Switches to card payment and starts it at ppStart, but only on an open check with no pending
     * mode and with nothing or a valid amount typed. onKey passes allowPayment false and
     * canHandleKey passes true.
     */
    private void payByCard(boolean allowPayment) {
        if (AppContext.checkSession.isOpen && this.inputMode == null && (this.inputText == null || StringUtils.isMoney(this.inputText))) {
            this.paymentType = PaymentType.CARD;
            this.refreshDisplay();
            this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, allowPayment);
        } else {
            this.clearStatus();
        }
    }

    /**
     * Cash counterpart of payByCard, refused on card-only terminals; allowPayment is false on this
     * path.
     */
    private void payByCash() {
        if (!AppContext.cardOnly && AppContext.checkSession.isOpen && this.inputMode == null && (this.inputText == null || StringUtils.isMoney(this.inputText))) {
            this.paymentType = PaymentType.CASH;
            this.refreshDisplay();
            this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, false);
        } else {
            this.clearStatus();
        }
    }

    /**
     * Opens ChecksScreen as the current screen unless the terminal is card-only or weighing. When
     * keyMask index 4 is 0, as in the admin mask, it returns silently.
     */
    private void openCheckList() {
        if (!AppContext.cardOnly && !this.weighing) {
            if (this.keyMask[4] == 0) {
                return;
            }

            (AppContext.currentScreen = new ChecksScreen()).onRefresh();
        } else {
            this.clearStatus();
        }
    }

    /**
     * Steps the shown slot 0, 1, 2 and back to 0; with canEdit on it does nothing.
     */
    private void toggleCheckNumber() {
        if (!AppContext.cardOnly && !this.weighing) {
            if (!SettingsFragment.canEdit) {
                if (this.checkNumberSlot == 0) {
                    this.selectCheckNumber(1);
                } else {
                    this.selectCheckNumber(this.checkNumberSlot == 1 ? 2 : 0);
                }
            }

        } else {
            this.clearStatus();
        }
    }

    /**
     * Handles Enter, checking in this order: payment mode with no lines, payment, weighing, a
     * WEIGHT code, pending cash moves, count change, a bare minus, payment start on an open check
     * with nothing typed, passwords, the price, check number and excise prompts, and finally a
     * code with its multiplier.
     */
    private void onEnter() {
        CacheSyncer.Barcode lastLine = AppContext.checkSession.lastLine();
        // With no lines but still in payment mode, the payment state is dropped instead of paying.
        if (lastLine == null && this.paymentType != null) {
            this.clearCheckState();
            this.refreshDisplay();
            return;
        }

        if (this.paymentType != null) {
            if (this.inputMode != null) {
                this.clearStatus();
                return;
            }

            this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, false);
            return;
        }

        if (this.weighing) {
            if (AppContext.cashSession != null && AppContext.selectedScale != 0) {
                if (AppContext.scaleSynchronous) {
                    try {
                        long grams = AppContext.weightReading.getWeight();
                        CashSession.WeightReading reading = AppContext.weightReading;
                        // Only a stable, valid, positive reading is taken; a minus prefix or MINUS
                        // mode makes it a negative quantity.
                        if (!reading.stable || !reading.valid || grams <= 0L) {
                            this.clearStatus();
                            return;
                        }

                        String sign = this.prefix;
                        long quantity = sign != null && sign.startsWith("-") || this.inputMode == InputMode.MINUS ? -grams : grams;
                        this.weighing = false;
                        if (this.currentScreen != null)
                            this.setScreen(null);

                        MainController.showData(null, 0L);
                        MainController.setStageData(this.keyMask);
                        this.multiplierSet = true;
                        // The good's code typed before weighing is still in inputText, and this
                        // retry runs with masks and weighing off.
                        this.addByCode(quantity, this.inputText, false, false);
                    } catch (Exception e) {
                        this.clearStatus();
                        return;
                    }
                } else {
                    AppContext.cashSession.startReadAsync(new Dialogs.DialogCallback() {
                        @Override
                        void onButton1() {
                            try {
                                long grams = ((CashSession.WeightReading) primaryValue).getWeight();
                                if (grams <= 0L) {
                                    CheckEntryScreen.this.clearStatus();
                                    return;
                                }

                                long quantity = CheckEntryScreen.this.prefix != null && CheckEntryScreen.this.prefix.startsWith("-") || CheckEntryScreen.this.inputMode == CheckEntryScreen.InputMode.MINUS
                                        ? -grams : grams;
                                CheckEntryScreen.this.weighing = false;
                                if (CheckEntryScreen.this.currentScreen != null) {
                                    CheckEntryScreen.this.setScreen(null);
                                }

                                MainController.setStageData(CheckEntryScreen.this.keyMask);
                                CheckEntryScreen.this.multiplierSet = true;
                                CheckEntryScreen.this.addByCode(quantity, CheckEntryScreen.this.inputText, false, false);
                            } catch (Exception e) {
                                Dialogs.showErrorFromException(e);
                            }

                        }
                    });
                }
                return;
            }

            this.clearStatus();
            return;
        }

        InputMode mode = this.inputMode;
        // In WEIGHT mode the typed text is a good code, and "0" opens the goods list as it does in
        // plain entry.
        if (mode == InputMode.WEIGHT) {
            String code = this.inputText;
            if (code != null && AppContext.cashSession != null && AppContext.selectedScale != 0) {
                if (code.equals("0")) {
                    this.inputText = null;
                    this.refreshDisplay();
                    this.onStartup();
                    return;
                }

                Basket.ItemRecord good = AppContext.sessionManager.findByText(this.inputText);
                if (good == null) {
                    this.showStatusResource(R.string.good_not_found);
                    return;
                }

                this.weighGood(good);
                return;
            }
        }

        // + or - with an amount on a closed check froze it in prefix, and Enter with nothing new
        // typed carries out the cash move.
        if (mode == InputMode.CASH_IN && this.inputText == null) {
            this.cashIn();
            return;
        }

        if (mode == InputMode.CASH_OUT && this.inputText == null) {
            this.cashOut();
            return;
        }

        // Count change sets the last good line to the typed count by adding the difference: 3000
        // typed over 1000 adds 2000, and 0 adds minus the whole quantity. A good that is not
        // taxable needs whole units.
        if (mode == InputMode.CHNG_COUNT && lastLine != null && lastLine.type == 1 && lastLine.good != null) {
            long count = StringUtils.parseQuantity(this.inputText);
            if (!StringUtils.error && count >= 0L && count != lastLine.quantity && (lastLine.good.taxable || count % StringUtils.parseQuantity("1") == 0L)) {
                this.multiplierSet = false;
                this.addGood(count - lastLine.quantity, lastLine.good, 0, null);
                return;
            }

            this.clearStatus();
            return;
        }

        // Enter on a bare minus cancels or rejects through onReject.
        if (mode == InputMode.MINUS && this.prefix == null && this.inputText == null && lastLine != null) {
            this.onReject();
            return;
        }

        // Enter with nothing typed on an open check starts payment.
        if (mode == null && this.inputText == null && AppContext.checkSession.isOpen) {
            this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, false);
            return;
        }

        if (mode == null) {
            String entered = this.inputText;
            // Outside any mode, typed text is tried as a password first; if PasswordDialog accepts
            // it, the entry is cleared.
            if (entered != null && PasswordDialog.authorize(entered)) {
                this.inputText = null;
                this.refreshDisplay();
                return;
            }
        }

        InputMode current = this.inputMode;
        // Prompt modes are handled here; MUL and a bare MINUS fall through to code entry below.
        if (current != null && current != InputMode.MUL && (current != InputMode.MINUS || this.prefix != null)) {
            // A price is accepted when it is typed as money, or left empty while the good already
            // has a positive price. It is written into the shared record, and the good resumes at
            // stage 1 with the quantity parked in counter.
            if (current == InputMode.ENTER_PRICE && (StringUtils.isMoney(this.inputText) || this.inputText == null && this.pendingGood.stock > 0L)) {
                String priceText = this.inputText;
                if (priceText != null) {
                    this.pendingGood.stock = StringUtils.parseMoney(priceText);
                    if (StringUtils.error) {
                        this.clearStatus();
                        return;
                    }
                }

                this.inputText = this.savedEntry;
                this.prefix = this.savedPrefix;
                this.inputMode = this.savedMode;
                this.refreshDisplay();
                if (this.currentScreen != null)
                    this.setScreen(null);

                Basket.ItemRecord good = this.pendingGood;
                this.addGood(good.counter, good, 1, null);
                return;
            }

            InputMode step = this.inputMode;
            if (step == InputMode.ENTER_CHECKNUMBER) {
                CacheSyncer.Barcode checkLine = this.pendingCheckLine;
                // A pending card line of type 16 or more needs a non-empty check number; otherwise
                // an empty entry is allowed and passed on as null.
                if (checkLine != null && checkLine.cardType >= 16) {
                    String entered = this.inputText;
                    if (entered == null || entered.isEmpty()) {
                        this.clearStatus();
                        return;
                    }
                }

                String checkNumber = this.inputText;
                this.inputText = null;
                this.inputMode = null;
                CacheSyncer.Barcode pendingLine = this.pendingCheckLine;
                if (pendingLine != null) {
                    pendingLine.text = checkNumber;
                    this.applyCheckLine(pendingLine);
                } else {
                    Basket.ItemRecord good = this.pendingGood;
                    this.addGood(good.counter, good, 4, checkNumber);
                }
                return;
            }

            if (step == InputMode.ENTER_EXCISE) {
                String stamp = this.inputText;
                this.inputText = null;
                if (stamp != null && !stamp.isEmpty()) {
                    // an excise stamp: four latin letters followed by digits, ten characters in all
                    if (AppContext.sessionManager.findByText(stamp) == null && stamp.length() == 10) {
                        String upper = stamp.toUpperCase();
                        char[] chars = upper.toCharArray();
                        for (int index = 0; index < chars.length; index++) {
                            char c = chars[index];
                            if (index < 4) {
                                if (c < 'A' || c > 'Z') {
                                    this.clearStatus();
                                    return;
                                }
                            } else if (c < '0' || c > '9') {
                                this.clearStatus();
                                return;
                            }
                        }

                        // Each stamp is written as text kind 16 in upper case and adds 1000 to
                        // exciseCounter, so a counter of 3000 needs three stamps before the line
                        // is shown and the entry reset.
                        AppContext.checkSession.addText((byte) 16, upper);
                        long counted = this.exciseCounter += 1000L;
                        Basket.ItemRecord good = this.pendingGood;
                        long needed = good.counter;
                        if (counted < needed) {
                            this.refreshDisplay();
                            MainController.showItem(AppContext.checkSession.main);
                        } else {
                            this.resetInputState(StringUtils.formatLine(needed, good.stock));
                        }
                        return;
                    }

                    // Reached when the text is a known good code or is not ten characters long.
                    this.clearStatus();
                    return;
                }

                this.clearStatus();
                return;
            }

            this.clearStatus();
            return;
        }

        String code = this.inputText;
        if (code == null) {
            this.clearStatus();
            return;
        }

        // A lone "0" opens the goods list instead of being taken as a code.
        if (code.equals("0")) {
            this.inputText = null;
            this.refreshDisplay();
            this.onStartup();
            return;
        }

        InputMode step = this.inputMode;
        String multiplier;
        boolean allowWeighing;
        // After *, the frozen prefix is the multiplier and weighing is not offered; otherwise the
        // multiplier is one unit, negated in MINUS mode.
        if (step == InputMode.MUL) {
            multiplier = this.prefix;
            allowWeighing = false;
        } else {
            multiplier = step == InputMode.MINUS ? "-1" : "1";
            allowWeighing = true;
        }

        long quantity = StringUtils.parseQuantity(multiplier);
        if (StringUtils.error) {
            this.clearStatus();
            return;
        }

        this.multiplierSet = false;
        this.addByCode(quantity, this.inputText, true, allowWeighing);
    }

    /**
     * Esc handler that undoes one level per press. It leaves weighing, then erases typed text,
     * then leaves the price prompt with the saved entry restored, then drops excise entry together
     * with the last check line. After that it steps out of any other mode, then leaves payment
     * through closeCheck, then turns off buying, and finally clears the base status message.
     */
    private void clearWeighing() {
        if (this.weighing) {
            this.weighing = false;
            if (this.currentScreen != null) {
                this.inputText = null;
                this.setScreen(null);
            }

            this.refreshDisplay();
            MainController.showData(null, 0L);
            MainController.setStageData(this.keyMask);
        } else if (this.inputText != null) {
            this.inputText = null;
            this.refreshDisplay();
        } else if (this.inputMode == InputMode.ENTER_PRICE) {
            this.inputText = this.savedEntry;
            this.prefix = this.savedPrefix;
            this.inputMode = this.savedMode;
            if (this.currentScreen != null) {
                this.inputText = null;
                this.setScreen(null);
            }

            this.refreshDisplay();
        } else if (this.inputMode == InputMode.ENTER_EXCISE) {
            // removeLast takes back the last check line before excise entry is left.
            AppContext.checkSession.removeLast();
            MainController.showItem(AppContext.checkSession.main);
            this.inputText = null;
            this.inputMode = null;
            this.refreshDisplay();
        } else if (this.inputMode != null) {
            String savedText = this.prefix;
            this.inputText = savedText;
            this.inputMode = null;
            this.prefix = null;
            // A prefix of "- 3" from * in MINUS mode comes back as typed "3" in MINUS mode, and "-
            // " alone gives MINUS with nothing typed.
            if (savedText != null && savedText.startsWith("- ")) {
                this.inputText = this.inputText.substring(2);
                if (this.inputText.isEmpty()) {
                    this.inputText = null;
                }

                this.inputMode = InputMode.MINUS;
            }

            this.refreshDisplay();
        } else if (this.paymentType != null) {
            this.closeCheck(false);
        } else if (this.buying) {
            this.buying = false;
            this.refreshDisplay();
        } else if (this.baseStatusMessage != null) {
            this.setBaseStatus(null);
        }

    }

    /**
     * Goods key and the "0" code: opens the goods list during plain entry, after *, in WEIGHT mode
     * or on a bare minus, dropping an open price prompt through Esc first. Weighing, payment and
     * other modes are refused.
     */
    private void onStartup() {
        if (this.weighing) {
            this.clearStatus();
        } else if (this.paymentType != null) {
            this.clearStatus();
        } else {
            if (this.inputMode == InputMode.ENTER_PRICE)
                this.clearWeighing();

            try {
                InputMode mode = this.inputMode;
                if (mode == null || mode == InputMode.MUL || mode == InputMode.WEIGHT || mode == InputMode.MINUS && this.prefix == null) {
                    new GoodsListFragment(AppContext.sessionManager, AppContext.getResourceString(R.string.to_checks_input), true, 0).register();
                    return;
                }

                this.clearStatus();
            } catch (Exception e) {
                AppContext.logError(e);
            }

        }
    }

    /**
     * The minus key. In payment it steps to the previous type. Otherwise, by state, it asks for
     * the card after a second minus, types a dash into a check number, removes a count, applies a
     * discount on an open check, freezes a cash-out amount on a closed one, or enters MINUS mode.
     */
    private void onMinus() {
        if (this.weighing) {
            this.clearStatus();
            return;
        }

        PaymentType current = this.paymentType;
        if (current != null) {
            if (AppContext.cardOnly) {
                this.clearStatus();
                return;
            }

            if (AppContext.checkSession.main.due <= 0L) {
                this.clearStatus();
                return;
            }

            // previous() wraps, so CASH goes to OTHER. OTHER is skipped when there is no card line
            // of type 16 or more or no otherLimit left, and the printer prompt for CARD returns
            // before that test.
            this.paymentType = current.previous();
            if (ReceiptPrinter.isPrintAllowed() && AppContext.printerSelectionEnabled && this.paymentType == PaymentType.CARD && AppContext.checkSession.printerChoice() < 0) {
                this.selectPrinter(new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.refreshDisplay();
                    }
                });
                return;
            }

            PaymentType selected = this.paymentType;
            if (selected == PaymentType.OTHER) {
                CacheSyncer check = AppContext.checkSession;
                CacheSyncer.Barcode cardLine = check.cardLine;
                if (cardLine == null || cardLine.cardType < 16 || this.otherLimit - check.main.paid <= 0L) {
                    this.paymentType = selected.previous();
                }
            }

            // When the new type or the one after it is CHECK, restartCheckPayments is set and
            // main.adjustment is 0, payment is closed and started again. onPlus then cycles back
            // to the saved type, and payTypeCycling keeps those calls from restarting once more.
            if (!this.payTypeCycling) {
                PaymentType neighbour = this.paymentType.next();
                if ((neighbour == PaymentType.CHECK || this.paymentType == PaymentType.CHECK) && AppContext.restartCheckPayments && AppContext.checkSession.main.adjustment == 0L) {
                    this.savedPaymentType = this.paymentType;
                    this.payTypeCycling = true;
                    this.closeCheck(false);
                    this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, false);

                    while (this.paymentType != null && this.paymentType != this.savedPaymentType) {
                        this.onPlus();
                    }

                    this.payTypeCycling = false;
                }
            }

            this.refreshDisplay();
            return;
        }

        InputMode mode = this.inputMode;
        // A second minus asks for the card, and if a positive percent results, the check is
        // rebuilt with applyLoyaltyDiscounts. The entry is reset at once, before the question is
        // answered.
        if (mode == InputMode.MINUS) {
            this.scanKyivCard(new Runnable() {
                @Override
                public void run() {
                    if (AppContext.checkSession.main.cardPercent.intValue() > 0) {
                        try {
                            CheckEntryScreen.this.applyLoyaltyDiscounts();
                            CheckEntryScreen.this.resetInputState(AppContext.getResourceString(R.string.i_kyivCardDiscount) + " " + StringUtils.formatPercent(AppContext.checkSession.main.cardPercent) + "%");
                        } catch (Exception e) {
                            Dialogs.showErrorFromException(e);
                        }

                    }
                }
            });
            this.resetInputState(null);
            return;
        }

        // A check number may contain dashes, so minus types one here.
        if (mode == InputMode.ENTER_CHECKNUMBER) {
            if (this.inputText != null) {
                this.inputText = this.inputText + "-";
            } else {
                this.inputText = "-";
            }

            this.refreshDisplay();
            return;
        }

        CacheSyncer.Barcode lastLine = AppContext.checkSession.lastLine();
        InputMode step = this.inputMode;
        // In count change, minus removes the typed count, which must be above 0 and no more than
        // the line's quantity.
        if (step == InputMode.CHNG_COUNT && lastLine != null && lastLine.type == 1 && lastLine.good != null) {
            long count = StringUtils.parseQuantity(this.inputText);
            if (!StringUtils.error && count > 0L && count <= lastLine.quantity) {
                this.multiplierSet = false;
                this.addGood(-count, lastLine.good, 1, null);
                return;
            }

            this.clearStatus();
            return;
        }

        if (AppContext.checkSession.isOpen) {
            if (step == InputMode.PERCENT) {
                if (!StringUtils.isPercent(this.prefix)) {
                    this.clearStatus();
                    return;
                }

                this.applyPercentDiscount();
                return;
            }

            if (step == null && StringUtils.isMoney(this.inputText)) {
                if (AppContext.cardOnly) {
                    this.clearStatus();
                    return;
                }

                this.applyDiscountAmount();
                return;
            }
        }

        // On a closed check, an amount followed by minus becomes a cash-out: the amount is frozen
        // in prefix and Enter carries it out.
        if (!AppContext.checkSession.isOpen && this.inputMode == null) {
            String text = this.inputText;
            if (text != null && StringUtils.isMoney(text)) {
                long amount = StringUtils.parseMoney(this.inputText);
                if (StringUtils.error) {
                    this.clearStatus();
                    return;
                }

                this.prefix = StringUtils.formatMoney(amount);
                this.inputText = null;
                this.inputMode = InputMode.CASH_OUT;
                this.refreshDisplay();
                return;
            }
        }

        if (this.inputMode == null && this.inputText == null) {
            this.inputMode = InputMode.MINUS;
            this.refreshDisplay();
            return;
        }

        this.clearStatus();
    }

    /**
     * The * key. In payment it leaves payment through closeCheck, and with nothing typed after a
     * good line it enters count change. A typed quantity is frozen in prefix as the multiplier for
     * the next code, so "3" then * shows "3 *", or "- 3 *" in MINUS mode. A quantity of 0 enters
     * WEIGHT mode when a scale is present.
     */
    private void onMultiply() {
        if (this.weighing) {
            this.clearStatus();
        } else if (this.paymentType != null) {
            this.closeCheck(false);
        } else {
            if (this.inputMode == null && this.inputText == null) {
                CacheSyncer.Barcode lastLine = AppContext.checkSession.lastLine();
                if (lastLine != null && lastLine.type == 1) {
                    this.inputMode = InputMode.CHNG_COUNT;
                    this.refreshDisplay();
                    return;
                }
            }

            InputMode mode = this.inputMode;
            if ((mode == InputMode.MINUS || mode == null) && this.prefix == null && StringUtils.isQuantity(this.inputText)) {
                long multiplier = StringUtils.parseQuantity(this.inputText);
                if (StringUtils.error) {
                    this.clearStatus();
                    return;
                }

                if (multiplier == 0L) {
                    if (AppContext.cashSession == null || AppContext.selectedScale == 0) {
                        this.inputText = null;
                        this.refreshDisplay();
                        this.clearStatus();
                        return;
                    }

                    // In MINUS mode, the "- " prefix carries the sign to the weight that follows.
                    if (this.inputMode != null) {
                        this.prefix = "- ";
                    } else {
                        this.prefix = null;
                    }

                    this.inputText = null;
                    this.inputMode = InputMode.WEIGHT;
                } else {
                    String formatted = this.inputText = StringUtils.formatQuantity(multiplier);
                    if (this.inputMode != null) {
                        this.prefix = "- " + this.inputText;
                    } else {
                        this.prefix = formatted;
                    }

                    this.inputMode = InputMode.MUL;
                    this.inputText = null;
                }

                this.refreshDisplay();
            } else {
                this.clearStatus();
            }
        }
    }

    /**
     * The % key. In payment it cancels the last line. With nothing typed it enters WEIGHT mode
     * when a scale is present. On a closed check a typed number runs handleFunctionCode, and on an
     * open check a typed percent is frozen under PERCENT, after which - applies it as a discount
     * and + as a markup.
     */
    private void onPercent() {
        if (!AppContext.cardOnly && !this.weighing) {
            if (this.paymentType != null) {
                this.cancelCheck(false, (Runnable) null);
                return;
            }

            InputMode mode = this.inputMode;
            if ((mode == InputMode.MINUS || mode == null) && this.prefix == null && this.inputText == null) {
                if (AppContext.cashSession != null && AppContext.selectedScale != 0) {
                    if (mode != null) {
                        this.prefix = "- ";
                    } else {
                        this.prefix = null;
                    }

                    this.inputMode = InputMode.WEIGHT;
                    this.refreshDisplay();
                    return;
                }

                this.clearStatus();
                return;
            }

            // On a closed check, a plain number before % is a service code.
            if (!AppContext.checkSession.isOpen && mode == null && StringUtils.isNumber(this.inputText)) {
                long functionCode = StringUtils.parseLong(this.inputText);
                if (StringUtils.error) {
                    this.clearStatus();
                    return;
                }

                this.handleFunctionCode(functionCode);
                return;
            }

            if (AppContext.checkSession.isOpen && this.inputMode == null && StringUtils.isPercent(this.inputText)) {
                int percent = StringUtils.parsePercent(this.inputText);
                if (StringUtils.error) {
                    this.clearStatus();
                    return;
                }

                this.prefix = StringUtils.formatPercent(percent);
                this.inputText = null;
                this.inputMode = InputMode.PERCENT;
                this.refreshDisplay();
                return;
            }

            this.clearStatus();
        } else {
            this.clearStatus();
        }
    }

    /**
     * The + key. In payment it steps to the next type, with the same OTHER skip, printer prompt
     * and CHECK restart as onMinus. Otherwise it adds the typed count in count change, shows the
     * subtotal, applies a markup, freezes a cash-in amount, flips buying on an idle closed check,
     * or prints the sales list from MINUS mode.
     */
    private void onPlus() {
        if (this.weighing) {
            this.clearStatus();
            return;
        }

        PaymentType current = this.paymentType;
        if (current != null) {
            if (AppContext.cardOnly) {
                this.clearStatus();
                return;
            }

            if (AppContext.checkSession.main.due <= 0L) {
                this.clearStatus();
                return;
            }

            this.paymentType = current.next();
            if (ReceiptPrinter.isPrintAllowed() && AppContext.printerSelectionEnabled && this.paymentType == PaymentType.CARD && AppContext.checkSession.printerChoice() < 0) {
                this.selectPrinter(new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.refreshDisplay();
                    }
                });
                return;
            }

            PaymentType selected = this.paymentType;
            if (selected == PaymentType.OTHER) {
                CacheSyncer check = AppContext.checkSession;
                CacheSyncer.Barcode cardLine = check.cardLine;
                if (cardLine == null || cardLine.cardType < 16 || this.otherLimit - check.main.paid <= 0L) {
                    this.paymentType = selected.next();
                }
            }

            if (!this.payTypeCycling) {
                PaymentType neighbour = this.paymentType.previous();
                if ((neighbour == PaymentType.CHECK || this.paymentType == PaymentType.CHECK) && AppContext.restartCheckPayments && AppContext.checkSession.main.adjustment == 0L) {
                    this.savedPaymentType = this.paymentType;
                    this.payTypeCycling = true;
                    this.closeCheck(false);
                    this.advancePayment(CheckEntryScreen.PaymentStage.ppStart, false);

                    while (this.paymentType != null && this.paymentType != this.savedPaymentType) {
                        this.onPlus();
                    }

                    this.payTypeCycling = false;
                }
            }

            this.refreshDisplay();
            return;
        }

        CacheSyncer.Barcode lastLine = AppContext.checkSession.lastLine();
        InputMode mode = this.inputMode;
        if (mode == InputMode.CHNG_COUNT && lastLine != null && lastLine.type == 1 && lastLine.good != null) {
            long count = StringUtils.parseQuantity(this.inputText);
            // Plus adds the typed count on top of the last line's quantity, entering it at stage
            // 0.
            if (!StringUtils.error && count > 0L) {
                this.multiplierSet = false;
                this.addGood(count, lastLine.good, 0, null);
                return;
            }

            this.clearStatus();
            return;
        }

        if (mode == null && this.inputText == null && AppContext.checkSession.isOpen) {
            this.showSummary();
            return;
        }

        if (AppContext.checkSession.isOpen) {
            if (mode == InputMode.PERCENT) {
                if (!StringUtils.isPercent(this.prefix)) {
                    this.clearStatus();
                    return;
                }

                this.applyMarkupPercent();
                return;
            }

            if (mode == null && StringUtils.isMoney(this.inputText)) {
                this.applyMarkupAmount();
                return;
            }
        }

        if (!AppContext.checkSession.isOpen && this.inputMode == null) {
            String text = this.inputText;
            if (text != null && StringUtils.isMoney(text)) {
                long amount = StringUtils.parseMoney(this.inputText);
                if (StringUtils.error) {
                    this.clearStatus();
                    return;
                }

                this.prefix = StringUtils.formatMoney(amount);
                this.inputText = null;
                this.inputMode = InputMode.CASH_IN;
                this.refreshDisplay();
                return;
            }
        }

        // Plus on an idle closed check flips buying when allowBuying is set.
        if (!AppContext.checkSession.isOpen && this.inputMode == null && this.inputText == null && AppContext.allowBuying) {
            this.buying ^= true;
            this.refreshDisplay();
            return;
        }

        // + after a bare minus prints the sales list: runOnSelectedPrinter's first action passes
        // true and its second passes false.
        if (this.inputMode == InputMode.MINUS && AppContext.checkSession.isOpen && this.paymentType == null) {
            this.resetInputState(null);
            ReceiptPrinter.runOnSelectedPrinter(new Runnable() {
                @Override
                public void run() {
                    ReceiptPrinter.printSalesList(true);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ReceiptPrinter.printSalesList(false);
                }
            });
            return;
        }

        this.clearStatus();
    }

    /**
     * The reject key. findLastLine(true) picks the line. The whole check is rejected when that
     * line has type 7, is an info line of type 38 with subType 0, or has type 32 while a loyalty
     * card is set; otherwise only the last line is cancelled.
     */
    private void onReject() {
        if (this.weighing) {
            this.clearStatus();
            return;
        }

        CacheSyncer.Barcode line = AppContext.checkSession.findLastLine(true);
        if (line == null) {
            this.clearStatus();
            return;
        }

        byte type = line.type;
        if (type != 7 && (type != 38 || line.subType != 0) && (type != 32 || AppContext.checkSession.main.loyaltyCard == null)) {
            this.cancelCheck(false, (Runnable) null);
        } else {
            this.rejectAll(false);
        }
    }

    /**
     * Goods search: outside suspension and lock, it asks MainController for a code, and a String
     * result is entered as if typed followed by Enter. An open price prompt is dropped first, and
     * prompt modes other than excise entry are refused.
     */
    final boolean searchGood() {
        if (!this.suspended && !MainController.isLocked()) {
            if (this.weighing) {
                this.clearStatus();
                return true;
            }

            if (this.paymentType != null) {
                this.clearStatus();
                return true;
            }

            if (this.inputMode == InputMode.ENTER_PRICE)
                this.clearWeighing();

            InputMode mode = this.inputMode;
            if (mode != null && mode != InputMode.MUL && mode != InputMode.WEIGHT && (mode != InputMode.MINUS || this.prefix != null) && mode != InputMode.ENTER_EXCISE) {
                this.clearStatus();
                return true;
            }

            return MainController.requestAction(AppContext.getResourceString(R.string.to_checks_input), new MainController.Callback() {
                @Override
                public void onResult(Object value) {
                    if (value == null) {
                        return;
                    }

                    if (value instanceof String) {
                        CheckEntryScreen.this.inputText = (String) value;
                        CheckEntryScreen.this.refreshDisplay();
                        CheckEntryScreen.this.onEnter();
                    }
                }
            });
        }

        this.clearStatus();
        return true;
    }

    // Rebuilds the open check from scratch so the card discount applies to every line.
    void applyLoyaltyDiscounts() throws Exception {
        // The copy starts empty. The live check's lines are replayed into it so that cancelAll can
        // wipe the live check and the lines can be rebuilt from the copy.
        CacheSyncer copy = new CacheSyncer();
        copy.reset();
        CacheSyncer.CheckTotals main = AppContext.checkSession.main;
        long bonus = 0L;
        // Nothing due means nothing to rebuild.
        if (main.due == 0L) {
            return;
        }

        for (CacheSyncer.Barcode line : main.lines) {
            byte type = line.type;
            if (type == 1) {
                if (!copy.addGood(line.good, line.quantity)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 3");
                }
            } else if (type == 2) {
                if (!copy.removeGood(line.goodId, line.quantity, line.price)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 8");
                }
            } else if (type == 4 || type == 6) {
                return;
            } else if (type == 16) {
                if (!copy.addCard(line.cardNumber, line.cardType, line.amount)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 2");
                }
            } else if (type == 32) {
                if (!copy.openCheck(line.docId, line.mode)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 1");
                }
            } else if (type == 37) {
                byte subType = line.subType;
                // Text lines of subType 17 are not carried over.
                if (subType != 17 && !copy.addText(subType, line.text)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 14");
                }
            } else if (type == 38) {
                copy.addInfo(line.subType, line.text);
                // Info subType 29 is the note written by checkThresholds, so its flag is carried
                // over with it.
                if (line.subType == 29) {
                    copy.main.thresholdReached = true;
                }
            }
        }

        CacheSyncer.CheckTotals copyMain = copy.main;
        CacheSyncer check = AppContext.checkSession;
        CacheSyncer.CheckTotals checkMain = check.main;
        copyMain.loyaltyCard = checkMain.loyaltyCard;
        copyMain.cardPercent = checkMain.cardPercent;
        CacheSyncer.Barcode cardLine;
        String holder;
        // The card line's bonus and holder are saved here and assigned to the replayed card line
        // below.
        if (check != null && (cardLine = check.cardLine) != null) {
            holder = cardLine.holder;
            bonus = cardLine.bonus;
        } else {
            holder = "";
        }

        // A note of kind 33 is logged before the live check is cancelled.
        check.addInfo((byte) 33, AppContext.getResourceString(R.string.spp_checkDiscardForKyivCard));
        if (!AppContext.checkSession.cancelAll()) {
            throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 4");
        }

        boolean warned = false;
        // Replay into the live check. Goods of department 11 get the card percent as a line
        // discount of kind 4 when a loyalty card is set. A failed discount shows one error and
        // later failures are skipped through warned; any other failure throws with its own number.
        for (CacheSyncer.Barcode line : copy.main.lines) {
            byte type = line.type;
            if (type != 1) {
                if (type == 16) {
                    if (!AppContext.checkSession.addCard(line.cardNumber, line.cardType, line.amount)) {
                        throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 7");
                    }

                    CacheSyncer.Barcode newCardLine = AppContext.checkSession.cardLine;
                    newCardLine.bonus = bonus;
                    newCardLine.holder = holder;
                    continue;
                }

                if (type == 32) {
                    if (!AppContext.checkSession.openCheck(line.docId, line.mode)) {
                        throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 5");
                    }

                    CacheSyncer.CheckTotals target = AppContext.checkSession.main;
                    CacheSyncer.CheckTotals source = copy.main;
                    target.thresholdReached = source.thresholdReached;
                    target.loyaltyCard = source.loyaltyCard;
                    target.cardPercent = source.cardPercent;
                    continue;
                }

                if (type == 3) {
                    if (!AppContext.checkSession.addLinePercentDiscount(line.percent, line.text, line.subType)) {
                        throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 11");
                    }
                    continue;
                }

                if (type == 2) {
                    if (!AppContext.checkSession.removeGood(line.goodId, line.quantity, line.price)) {
                        throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 8");
                    }
                    continue;
                }

                if (type != 4) {
                    if (type != 5) {
                        if (type != 37) {
                            if (type == 38) {
                                AppContext.checkSession.addInfo(line.subType, line.text);
                            }
                        } else if (!AppContext.checkSession.addText(line.subType, line.text)) {
                            throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 15");
                        }
                    } else if (!AppContext.checkSession.addPercentMarkup(line.percent, line.text)) {
                        throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 12");
                    }
                    continue;
                }

                if (AppContext.checkSession.addDiscountLine(line.amount, line.subType, line.text, line.base1, line.base2, line.details) || warned) {
                    continue;
                }

                Dialogs.showError(AppContext.getResourceString(R.string.fss_loyalty) + " " + AppContext.getResourceString(R.string.spp_badDiscount) + " (" + StringUtils.formatMoney(line.amount) + ")");
            } else {
                Basket.ItemRecord good = line.good;
                if (good == null || !AppContext.checkSession.addGood(good, line.quantity)) {
                    throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 6");
                }

                if (line.good.department != 11) {
                    continue;
                }

                CacheSyncer current = AppContext.checkSession;
                CacheSyncer.CheckTotals currentMain = current.main;
                if (currentMain.loyaltyCard == null || current.addLinePercentDiscount(currentMain.cardPercent.shortValue(), null, (byte) 4) || warned) {
                    continue;
                }

                Dialogs.showError(AppContext.getResourceString(R.string.fss_loyalty) + " " + AppContext.getResourceString(R.string.spp_badDiscount) + " (" + StringUtils.formatMoney(line.amount) + ")");
            }

            // Only the error branches reach this point, so warned becomes true after the first
            // shown error.
            warned = true;
        }

        MainController.showItem(AppContext.checkSession.main);
    }

    /**
     * With the feature active, shows the description of the first alert whose localCodes list this
     * good's id, then stops.
     */
    final void showGoodAlerts(Basket.ItemRecord good) {
        if (ActivationKey.Feature.TabachnikGetAndDisplayGoodsAlerts.isActive()) {
            for (DescriptionLoader.DescriptionEntry alert : (List<DescriptionLoader.DescriptionEntry>) AppContext.goodsAlerts) {
                int[] goodIds = alert.localCodes;
                for (int goodId : goodIds) {
                    if (goodId == good.id) {
                        Dialogs.showMessage(alert.description);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Under the 202- mask, on an open check of type 0, until thresholdReached is set: when the due
     * reaches the stock value of the record with code 99999 (a value of 0 turns this off), an info
     * line of kind 29 is added and the cashier is asked. Yes asks for a comment, which is saved as
     * text kind 0. Runs from setBaseStatus, so after every base-status change.
     */
    final void checkThresholds() {
        CacheSyncer check = AppContext.checkSession;
        if (!check.main.thresholdReached && check.isOpen && check.checkType == 0 && AppContext.additionalFunctionalityMask.startsWith("202-")) {
            Basket.ItemRecord threshold = AppContext.sessionManager.findByCode(99999L);
            if (threshold != null && threshold.stock != 0L && AppContext.checkSession.main.due >= threshold.stock) {
                AppContext.checkSession.addInfo((byte) 29, AppContext.getResourceString(R.string.ids_thresholdReached) + " " + StringUtils.formatMoney(threshold.stock));
                AppContext.checkSession.main.thresholdReached = true;
                Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.ids_limitReached), new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        Dialogs.promptTextInput(AppContext.getResourceString(R.string.idq_enter_comment), new Dialogs.DialogCallback() {
                            @Override
                            void onButton1() {
                                try {
                                    Object value = primaryValue;
                                    if (value != null && value instanceof String && !((String) value).isEmpty()) {
                                        if (!AppContext.checkSession.addText((byte) 0, (String) primaryValue)) {
                                            CheckEntryScreen.this.clearStatus();
                                            return;
                                        }

                                        CheckEntryScreen.this.resetInputState(null);
                                    } else {
                                        CheckEntryScreen.this.clearStatus();
                                    }
                                } catch (Exception e) {
                                    AppContext.logError(e);
                                }

                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Same mask and check type, with restored checks skipped. When goodsSum reaches the stock
     * value of record 99997 or 99998, that record's message is shown once, guarded by limit97Shown
     * and limit98Shown.
     */
    final void checkLimitAlerts() {
        CacheSyncer check = AppContext.checkSession;
        if (check.isOpen && check.checkType == 0 && AppContext.additionalFunctionalityMask.startsWith("202-") && !AppContext.checkSession.restored) {
            Basket.ItemRecord limit;
            if (!AppContext.checkSession.main.limit97Shown && (limit = AppContext.sessionManager.findByCode(99997L)) != null && limit.stock <= AppContext.checkSession.main.goodsSum) {
                AppContext.checkSession.main.limit97Shown = true;
                Application.showDialog(new Dialogs(AppContext.getResourceString(R.string.ids_99997limitReached), 4, null, new int[]{0}, new String[]{AppContext.getResourceString(R.string.key_ok)}));
            }

            if (!AppContext.checkSession.main.limit98Shown && (limit = AppContext.sessionManager.findByCode(99998L)) != null && limit.stock <= AppContext.checkSession.main.goodsSum) {
                AppContext.checkSession.main.limit98Shown = true;
                Application.showDialog(new Dialogs(AppContext.getResourceString(R.string.ids_99998limitReached), 4, null, new int[]{0}, new String[]{AppContext.getResourceString(R.string.ids_thank)}));
            }
        }

    }

    /**
     * For department 11 goods with the feature active: while cardPercent is null, the card prompt
     * is shown and this method is retried from its callback. -1 means the card was declined, so
     * nothing is added; any other value is added as a line percent discount of kind 4.
     */
    final void applyKyivCardDiscount(final Basket.ItemRecord itemRecord, final long quantity, final long price) {
        if (ActivationKey.Feature.PetrikivkaKyivCard.isActive() && itemRecord.department == 11) {
            try {
                Integer cardPercent = AppContext.checkSession.main.cardPercent;
                if (cardPercent == null) {
                    this.scanKyivCard(new Runnable() {
                        @Override
                        public void run() {
                            CheckEntryScreen.this.applyKyivCardDiscount(itemRecord, quantity, price);
                        }
                    });
                    return;
                }

                if (cardPercent.intValue() == -1) {
                    return;
                }

                CacheSyncer check = AppContext.checkSession;
                if (!check.addLinePercentDiscount(check.main.cardPercent.shortValue(), null, (byte) 4)) {
                    this.clearStatus();
                    return;
                }

                this.resetInputState(AppContext.getResourceString(R.string.i_kyivCardDiscount) + " " + StringUtils.formatPercent(AppContext.checkSession.main.cardPercent) + "%");
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

    }

    /**
     * Under the 2217- mask with discountTrigger 1, for goods outside department 11: the first of
     * groups 1 to 8 that has a positive rate in groupDiscounts and a key in
     * DiscountTable.activeDiscounts gives one discount line of kind 3.
     */
    final void applyTimeDiscount(Basket.ItemRecord itemRecord, long quantity, long price) {
        if (AppContext.additionalFunctionalityMask.startsWith("2217-")) {
            if (AppContext.discountTrigger == 1 && itemRecord.department != 11) {
                Map groups = DiscountTable.activeDiscounts();
                if (groups.isEmpty()) {
                    return;
                }

                for (byte group = 1; group <= 8; group++) {
                    int index = group - 1;
                    if (itemRecord.groupDiscounts[index] > 0 && groups.containsKey(group)) {
                        Log.d("tdiscount", "Found discount for goodLC and group:" + itemRecord.id + " " + group);
                        // The amount is price times quantity times the rate, divided by 10000 and
                        // rounded half up in steps of discountRounding, which must be non-zero.
                        // With a product of 1234 and a rate of 700 the base is 863800; a step of
                        // 10 gives (86380 + 5000) / 10000 * 10 = 90, and a step of 1 gives 86.
                        long base = StringUtils.multiplyPrice(quantity, price) * itemRecord.groupDiscounts[index];
                        int unit = AppContext.discountRounding;
                        long discount = (base / unit + 5000L) / 10000L * unit;
                        if (!AppContext.checkSession.addDiscountLine(discount, (byte) 3, AppContext.getResourceString(R.string.i_timeDiscount), 0L, 0L, "0\t0\t0\t" + String.valueOf(discount) + "\t0")) {
                            this.clearStatus();
                            return;
                        }

                        this.resetInputState(AppContext.getResourceString(R.string.i_timeDiscount) + " " + StringUtils.formatPercent(itemRecord.groupDiscounts[index]) + "%");
                        return;
                    }
                }

                Log.d("tdiscount", "Discount not found for good with LC" + itemRecord.id);
            }
        }

    }

    /**
     * No sets cardPercent to -1, which applyKyivCardDiscount and code 66 read as declined; Yes
     * passes onDone to clearBusy.
     */
    final void scanKyivCard(final Runnable onDone) {
        Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.ids_scanKyivCard), new Dialogs.DialogCallback() {
            @Override
            void onButton0() {
                AppContext.checkSession.main.cardPercent = -1;
            }

            @Override
            void onButton1() {
                CheckEntryScreen.this.clearBusy(onDone);
            }
        });
    }

    /**
     * A null text means the default prompt, and the threshold and limit checks run on every call.
     */
    @Override
    protected void setBaseStatus(String text) {
        super.setBaseStatus(text == null ? AppContext.getResourceString(R.string.idq_enter_codeorcount) : text);
        this.checkThresholds();
        this.checkLimitAlerts();
    }

    /**
     * Back is allowed only on an open check that is neither in payment on the device side nor in
     * local payment mode.
     */
    @Override
    boolean allowsBack() {
        CacheSyncer check = AppContext.checkSession;
        return check.isOpen && !check.inPayment && this.paymentType == null;
    }

    /**
     * Adds a received code of the given kind to an open check. With no open check or a refused
     * code it clears the status, and those two cases are the only false returns.
     */
    @Override
    final boolean onInput(String code, byte kind) {
        try {
            CacheSyncer check = AppContext.checkSession;
            if (!check.isOpen) {
                this.clearStatus();
                return false;
            }

            if (!check.addCode(code, kind)) {
                this.clearStatus();
                return false;
            }

            if (AppContext.checkSession.isOpen) {
                this.resetInputState(null);
            } else {
                this.showMessageId(R.string.cancelled_all);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

        return true;
    }

    /**
     * Turns a card or coupon scan into a card line; the quantity must be exactly 1000 or -1000.
     * Without canEdit, type 16 has its own rules: amount -2 only resets the entry, and an open
     * check of type 1 without originalCheck refuses it. Other types must lie from 0 to 100. A
     * negative scan on a closed check first asks for a check number, and on an open check it is
     * refused.
     */
    @Override
    final void onCheckAdded(final long quantity, final String code, final long cardCode, final byte cardType, final long amount) {
        try {
            if (quantity != 1000L && quantity != -1000L) {
                this.clearStatus();
                return;
            }

            if (!SettingsFragment.canEdit && cardType == 16) {
                if (amount == -2L) {
                    this.resetInputState(null);
                    return;
                }

                CacheSyncer check = AppContext.checkSession;
                if (check.isOpen && check.checkType == 1 && check.originalCheck == null) {
                    this.clearStatus();
                    return;
                }
            } else if (cardType < 0 || cardType > 100) {
                this.clearStatus();
                return;
            }

            if (quantity > 0L) {
                if (this.runWhenFree(6, new Runnable() {
                    @Override
                    public void run() {
                        CheckEntryScreen.this.onCheckAdded(quantity, code, cardCode, cardType, -1L);
                    }
                }))
                    return;
            } else if (!AppContext.checkSession.isOpen && this.runWhenFree(7, new Runnable() {
                @Override
                public void run() {
                    CheckEntryScreen.this.onCheckAdded(quantity, code, cardCode, cardType, -1L);
                }
            }))
                return;

            // Without canEdit, a type of 16 or above with amount -1 goes to
            // ScreenLoader.requestCard; the runWhenFree retries pass -1, so they land here too.
            if (!SettingsFragment.canEdit && cardType >= 16 && amount == -1L) {
                ScreenLoader.requestCard(quantity, code, cardCode, cardType);
                return;
            }

            // A negative amount, such as the -1 used on retries, is stored as 0.
            CacheSyncer.Barcode line = new CacheSyncer.Barcode();
            line.cardNumber = StringUtils.parseLong(code);
            line.cardType = cardType;
            line.amount = amount;
            if (amount < 0L) {
                line.amount = 0L;
            }

            line.quantity = quantity;
            line.text = null;
            // The card line waits in pendingCheckLine with pendingGood cleared, so
            // ENTER_CHECKNUMBER completes the card instead of a good.
            if (!AppContext.checkSession.isOpen && quantity < 0L) {
                this.inputText = null;
                this.prefix = null;
                this.inputMode = InputMode.ENTER_CHECKNUMBER;
                this.pendingGood = null;
                this.pendingCheckLine = line;
                this.refreshDisplay();
                return;
            }

            if (quantity < 0L) {
                this.clearStatus();
                return;
            }

            this.applyCheckLine(line);
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Result of the loyalty step: couponsChecked is set and a positive limit is kept. With pay
     * set, payment resumes at ppBonusRequested; otherwise payment mode opens on OTHER when the
     * paid sum is below otherLimit, and on CASH otherwise.
     */
    @Override
    void onStateChanged(boolean pay, long limit) {
        this.couponsChecked = true;
        if (limit > 0L) {
            this.otherLimit = limit;
        }

        if (pay) {
            this.advancePayment(CheckEntryScreen.PaymentStage.ppBonusRequested, false);
        } else {
            this.paymentType = AppContext.checkSession.main.paid < this.otherLimit ? PaymentType.OTHER : PaymentType.CASH;
            this.refreshDisplay();
        }

    }

    /**
     * Input hint: none for cash moves and WEIGHT, the local-code text after *, and otherwise the
     * mode label.
     */
    @Override
    String getPromptText() {
        if (this.inputMode == null) {
            return super.getPromptText();
        } else {
            switch (this.inputMode) {
                case MUL:
                    return AppContext.getResourceString(R.string.local_code);
                case CASH_IN:
                case CASH_OUT:
                case WEIGHT:
                    return null;
                default:
                    return this.inputMode.getLabel();
            }
        }
    }

    /**
     * Key dispatcher. A suspended or locked screen only clears the status. While a status message
     * is shown, the first press of a listed key only dismisses it. A shown check part returns to
     * the main totals before any key is handled. Backspace and Esc return straight away, and
     * unknown keys go to the base class.
     */
    @Override
    boolean onKey(int keyId) {
        try {
            if (this.suspended || MainController.isLocked()) {
                this.clearStatus();
                return true;
            }

            if (this.statusMessage != null) {
                switch (keyId) {
                    case R.id.key_bs:
                    case R.id.key_card:
                    case R.id.key_cash:
                    case R.id.key_checks:
                    case R.id.key_enter:
                    case R.id.key_esc:
                    case R.id.key_goods:
                    case R.id.key_keys:
                    case R.id.key_minus:
                    case R.id.key_mul:
                    case R.id.key_perc:
                    case R.id.key_plus:
                    case R.id.key_reject:
                    case R.id.key_root:
                    case R.id.key_subtotal:
                        this.statusMessage = null;
                        this.setBaseStatus(this.baseStatusMessage);
                        return true;
                    default:
                        break;
                }
            }

            if (this.checkNumberSlot != 0) {
                this.selectCheckNumber(0);
            }

            switch (keyId) {
                case R.id.key_bs:
                    this.backspace();
                    return true;
                case R.id.key_card:
                    this.payByCard(false);
                    break;
                case R.id.key_cash:
                    this.payByCash();
                    break;
                case R.id.key_checks:
                    this.openCheckList();
                    break;
                case R.id.key_enter:
                    this.onEnter();
                    break;
                case R.id.key_esc:
                    this.clearWeighing();
                    return true;
                case R.id.key_goods:
                    this.onStartup();
                    break;
                case R.id.key_keys:
                    this.resetScreens();
                    break;
                case R.id.key_minus:
                    this.onMinus();
                    break;
                case R.id.key_mul:
                    this.onMultiply();
                    break;
                case R.id.key_perc:
                    this.onPercent();
                    break;
                case R.id.key_plus:
                    this.onPlus();
                    break;
                case R.id.key_reject:
                    this.onReject();
                    break;
                case R.id.key_root:
                    this.popScreen();
                    break;
                case R.id.key_subtotal:
                    this.onSubtotal();
                    break;
                default:
                    return super.onKey(keyId);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

        return true;
    }

    /**
     * Leaves suspension and refreshes the check from its store. A last line of type 1 is
     * cancelled, then lastLine is read again and a line of type 10 is cancelled too.
     */
    @Override
    void onHide() {
        try {
            this.suspended = false;
            this.refreshDisplay();
            AppContext.checkSession.refresh();
            MainController.showItem(AppContext.checkSession.main);
            CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
            if (line != null && line.type == 1) {
                this.cancelCheck(false, (Runnable) null);
            }

            line = AppContext.checkSession.lastLine();
            if (line != null && line.type == 10) {
                this.cancelCheck(false, (Runnable) null);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Finishes a closed check. Under the 202- mask, a fixed message is shown when the first line's
     * mode is 1. Entry and payment state are then cleared, check_closed is shown, and
     * sessionHooks.onCheckClosed runs.
     */
    @Override
    void onBack() {
        try {
            if (AppContext.additionalFunctionalityMask.startsWith("202-")) {
                CacheSyncer.CheckTotals main = AppContext.checkSession.main;
                if (main != null) {
                    ArrayList lines = main.lines;
                    if (lines != null && lines.size() >= 1 && AppContext.checkSession.main.lines.get(0).mode == 1) {
                        Dialogs.showMessage("\u0412\u0438\u043a\u043e\u0440\u0438\u0441\u0442\u0430\u0442\u0438 \u0421\u043e\u0440\u0440\u0456-\u0431\u043e\u043d\u0443\u0441?");
                    }
                }
            }

            AppContext.subtotalPressed = false;
            this.suspended = false;
            this.inputText = null;
            this.inputMode = null;
            this.prefix = null;
            this.resetCheck();
            this.setBaseStatus(AppContext.getResourceString(R.string.check_closed));
            CacheSyncer check = AppContext.checkSession;
            // checkNumber is incremented before setCounter reads it, so the new number is the one
            // stored.
            check.setCounter(0L, check.checkNumber += 1L);
            MainController.showItem(AppContext.checkSession.main);
            AppContext.sessionHooks.onCheckClosed();
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * A menu code is entered as if typed followed by Enter. Weighing is dropped first, payment
     * refuses the code, and so does any prompt mode other than *, WEIGHT or a bare minus.
     */
    @Override
    final void onMenu(final int code) {
        if (!this.suspended && !MainController.isLocked()) {
            if (this.weighing) {
                this.clearWeighing();
            }

            if (this.paymentType != null) {
                this.clearStatus();
            } else {
                if (this.inputMode == InputMode.ENTER_PRICE)
                    this.clearWeighing();

                InputMode mode = this.inputMode;
                if (mode != null && mode != InputMode.MUL && mode != InputMode.WEIGHT && (mode != InputMode.MINUS || this.prefix != null)) {
                    this.clearStatus();
                } else {
                    this.inputText = Integer.toString(code);
                    this.refreshDisplay();
                    this.onEnter();
                }
            }
        } else {
            this.clearStatus();
        }
    }

    /**
     * Hands onDone to DeviceCommands.fetchInfoAsync.
     */
    final void clearBusy(Runnable onDone) {
        DeviceCommands.fetchInfoAsync(onDone);
    }

    /**
     * Looks the good up by code; simpleMode opens ItemActionDialog, and otherwise
     * ActionGate.updateItem runs with no callback.
     */
    @Override
    final void onSelect(int code) {
        Basket.ItemRecord good = AppContext.sessionManager.findByCode(code);
        if (good == null) {
            this.clearStatus();
        } else if (this.simpleMode) {
            (new ItemActionDialog(good)).register();
        } else {
            ActionGate.updateItem(good, null);
        }
    }

    /**
     * The screen state reported is closed, open, or in payment, the last judged by the local
     * paymentType.
     */
    @Override
    ProtocolDialog.Screen getScreenType() {
        if (!AppContext.checkSession.isOpen) {
            return ProtocolDialog.Screen.MAIN_CHECK_CLOSED;
        } else {
            return this.paymentType == null ? ProtocolDialog.Screen.MAIN_CHECK_OPENED : ProtocolDialog.Screen.MAIN_CHECK_INPAY;
        }
    }

    /**
     * Appends a typed character. Suspension, lock or weighing refuses it; a shown status message
     * is dismissed and the typed text cleared, so the character starts a new entry. PERCENT and
     * cash-move modes take no more input, and text is capped at 50 characters. In payment the text
     * must parse as money within the same part and main limits that advancePayment applies.
     */
    @Override
    final void onChar(char typed) {
        try {
            if (this.suspended || MainController.isLocked()) {
                this.clearStatus();
                return;
            }

            if (this.checkNumberSlot != 0) {
                this.selectCheckNumber(0);
            }

            if (this.weighing) {
                this.clearStatus();
                return;
            }

            if (this.statusMessage != null) {
                this.statusMessage = null;
                this.setBaseStatus(this.baseStatusMessage);
                this.inputText = null;
                this.refreshDisplay();
            }

            if (this.inputMode != null) {
                switch (this.inputMode) {
                    case PERCENT:
                    case CASH_IN:
                    case CASH_OUT:
                        this.clearStatus();
                        return;
                    default:
                        break;
                }
            }

            // An entry already 50 characters long refuses further characters.
            if (this.inputText != null && this.inputText.length() >= 50) {
                this.clearStatus();
                return;
            }

            String text = new String(new char[]{typed});
            if (this.inputText != null) {
                text = this.inputText + text;
            }

            if (this.paymentType != null) {
                if (AppContext.cardOnly) {
                    this.clearStatus();
                    return;
                }

                if (AppContext.checkSession.main.due <= 0L) {
                    this.clearStatus();
                    return;
                }

                long amount = StringUtils.parseMoney(text);
                if (StringUtils.error || amount < 0L) {
                    this.clearStatus();
                    return;
                }

                if (amount > 0L && this.paymentType != PaymentType.CASH) {
                    if (ReceiptPrinter.isPrintAllowed()) {
                        CacheSyncer check = AppContext.checkSession;
                        long part1Due = check.part1.due;
                        if (part1Due > 0L && amount > part1Due) {
                            this.clearStatus();
                            return;
                        }

                        if (part1Due <= 0L && amount > check.part2.due) {
                            this.clearStatus();
                            return;
                        }
                    } else if (amount > AppContext.checkSession.main.due) {
                        this.clearStatus();
                        return;
                    }
                }

                // drop superfluous leading zeros of the entered amount
                while (text.startsWith("00")) {
                    text = text.substring(1);
                }

                // For example, "007" becomes "07" and then "7", while "0.5" and "0,5" stay as they
                // are.
                if (text.length() > 1 && text.startsWith("0") && !text.startsWith("0.") && !text.startsWith("0,")) {
                    text = text.substring(1);
                }
            }

            if (this.inputMode == InputMode.CHNG_COUNT) {
                if (!StringUtils.isQuantity(text)) {
                    this.clearStatus();
                    return;
                }
            } else if (this.inputMode == InputMode.ENTER_PRICE && !StringUtils.isMoney(text)) {
                this.clearStatus();
                return;
            }

            this.inputText = text;
            this.refreshDisplay();
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * A shown status message is dismissed and takes the key. Otherwise the checks key toggles the
     * part shown, the card key starts card payment with allowPayment true, the goods key opens
     * search, and any other key returns false.
     */
    @Override
    boolean canHandleKey(int keyId) {
        if (!this.suspended && !MainController.isLocked()) {
            if (this.statusMessage != null) {
                this.statusMessage = null;
                this.setBaseStatus(this.baseStatusMessage);
                return true;
            } else if (keyId == R.id.key_checks) {
                this.toggleCheckNumber();
                return true;
            } else {
                if (this.checkNumberSlot != 0) {
                    this.selectCheckNumber(0);
                }

                if (keyId != R.id.key_card) {
                    return keyId != R.id.key_goods ? false : this.searchGood();
                } else {
                    this.payByCard(true);
                    return true;
                }
            }
        } else {
            this.clearStatus();
            return true;
        }
    }

    /**
     * Adds a good chosen elsewhere. A good with no positive price takes the given price before
     * addGood at stage 0.
     */
    @Override
    void onUpdate(int goodId, long quantity, long price) {
        if (this.paymentType != null) {
            this.clearStatus();
        } else {
            Basket.ItemRecord good = AppContext.sessionManager.findById(goodId);
            if (good == null) {
                this.showStatusResource(R.string.good_not_found);
            } else {
                if (good.stock <= 0L && price > 0L) {
                    good.stock = price;
                }

                this.addGood(quantity, good, 0, null);
            }
        }
    }

    /**
     * Picks the key mask: admin and card-only each have some entries at 0, index 4 among them,
     * while others have all 24 on; admin also forces simpleMode off. The mask is not pushed while
     * weighing, which keeps its own stage. A check in payment with no local type re-enters payment
     * mode and reruns the coupon step without paying.
     */
    @Override
    final void onRefresh() {
        try {
            this.simpleMode = AppContext.simpleModeDefault;
            if (SettingsFragment.adminMode && !AppContext.cardOnly) {
                this.keyMask = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                this.simpleMode = false;
            } else if (AppContext.cardOnly) {
                this.keyMask = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1};
            } else {
                this.keyMask = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            }

            MainController.setStage(MainController.Stage.MAIN);
            if (!this.weighing) {
                MainController.setStageData(this.keyMask);
            }

            if (AppContext.checkSession.inPayment && this.paymentType == null) {
                this.resetForNewCheck();
                this.requestBonus(false, false);
            } else {
                this.refreshDisplay();
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

    /**
     * Suspends input; onHide or onBack resumes it.
     */
    @Override
    void onShow() {
        this.suspended = true;
    }

    /**
     * The order matters: advancePayment compares ordinals, and resuming at a stage skips every
     * step whose guard asks for a smaller one.
     */
    private static enum PaymentStage {
        ppStart,
        ppBonusRequested,
        ppChecked,
        ppCommented,
        ppConfirmed,
        ppPayFormEnabled,
        ppLast;
    }

    /**
     * Modes of the pending entry; getLabel gives the symbol or prompt that refreshDisplay and
     * getPromptText show before the typed text.
     */
    static enum InputMode {
        MUL,
        MINUS,
        PERCENT,
        CHNG_COUNT,
        CASH_IN,
        CASH_OUT,
        ENTER_PRICE,
        ENTER_CHECKNUMBER,
        ENTER_EXCISE,
        WEIGHT;

        private InputMode() {
        }

        final String getLabel() {
            String label;
            switch (this) {
                case MUL:
                    label = "*";
                    break;
                case MINUS:
                    label = "-";
                    break;
                case PERCENT:
                    label = "%";
                    break;
                case CASH_IN:
                    label = AppContext.getResourceString(R.string.money_in);
                    break;
                case CASH_OUT:
                    label = AppContext.getResourceString(R.string.money_out);
                    break;
                case CHNG_COUNT:
                    label = AppContext.getResourceString(R.string.count_short);
                    break;
                case ENTER_PRICE:
                    label = AppContext.getResourceString(R.string.idq_enter_price);
                    break;
                case ENTER_CHECKNUMBER:
                    label = AppContext.getResourceString(R.string.idq_enter_checknumber);
                    break;
                case ENTER_EXCISE:
                    label = AppContext.getResourceString(R.string.idq_enter_excise);
                    break;
                case WEIGHT:
                    label = AppContext.getResourceString(R.string.in_weighting) + ":";
                    break;
                default:
                    label = "#";
            }

            return label;
        }
    }

    /**
     * Payment types in cycling order. next and previous wrap around, so CASH follows OTHER and
     * OTHER comes before CASH, which decides where onPlus and onMinus land after a skip.
     */
    static enum PaymentType {
        CASH(R.string.cash),
        CARD(R.string.card),
        CHECK(R.string.check),
        CREDIT(R.string.credit),
        OTHER(R.string.other);

        int resourceId;

        private PaymentType(int resourceId) {
            this.resourceId = resourceId;
        }

        final String getLabel() {
            return FiscalReportBase.labelFor(this.resourceId);
        }

        final PaymentType next() {
            PaymentType[] types = values();

            return this.ordinal() + 1 >= types.length ? types[0] : types[this.ordinal() + 1];
        }

        final PaymentType previous() {
            PaymentType[] types = values();

            return this.ordinal() == 0 ? types[types.length - 1] : types[this.ordinal() - 1];
        }
    }
}
