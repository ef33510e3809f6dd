/*
 * Holds the point-of-sale printing and customer display logic as static methods over two print
 * engines and a linked chain of display sinks. A background worker started by startPrinting takes
 * the single pending item set by setPending, passes it to the sinks and both engines, and makes
 * idle calls when nothing arrives. pauseWorker and releaseHold form a counted hold that parks the
 * worker while a document prints, so each hold must be matched by a release or the worker stays
 * parked. printGroups picks which engine prints a finished check, from a stored choice, automatic
 * rules or a dialog, and hands off to printChecks or printPayments; these start print tasks on new
 * threads or reset the screen directly. printItem and buildReceiptText turn check items into
 * display rows or tab separated records, and the remaining methods route reports, cash operations
 * and drawer entries to the engine the user picks.
 */
package com.PRIDATIA.SMPos;

import android.util.Pair;

import com.PRIDATIA.SMPos.CacheSyncer.Barcode;
import com.PRIDATIA.SMPos.CacheSyncer.CheckTotals;
import com.PRIDATIA.SMPos.database.model.Check;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All members are static, so one worker, one hold count and one sink chain are shared by the whole
 * process.
 */
public abstract class ReceiptPrinter
{
	/**
	 * Output target (customer display or similar) chained into a list through {@code next}.
	 */
	static abstract class PrintSink
	{
		/**
		 * Link to the following sink; the chain head is the static sinks field, and stopPrinting
		 * clears each link as it unlinks the sink.
		 */
		PrintSink next = null;
		Channel owner = null;
		/**
		 * Row numbers 1 to 5 address display rows; the row layouts also send -2 before and -1
		 * after a multi-row update, and write null where a row should be blank.
		 */
		abstract void writeLine(int line, String text) throws Exception;
		/**
		 * Called by startPrinting, stopPrinting and the worker's idle pass, each with its errors
		 * ignored.
		 */
		abstract void onStart();
		abstract void onFinish();
		abstract void onIdle();
		/**
		 * The boolean results report whether the sink did something; the worker ORs the onItem
		 * results to decide whether to push the next idle call back by the full keep-alive period.
		 */
		abstract boolean onItem(Barcode item, long remaining);
		abstract boolean onGroup(CheckTotals checkTotals, long remaining);
	}

	/**
	 * Lets printWithRetry's thread sleep until a retry dialog button notifies it.
	 */
	static final private Object retryLock = new Object();
	/**
	 * Guards holdCount, workerId, pendingItem and pendingSum, and is the monitor the worker and
	 * the hold methods wait and notify on.
	 */
	static final private Object workLock = new Object();
	/**
	 * Serializes the threads started by notifyCheckUpdate and notifyItemUpdate so their display
	 * writes do not interleave.
	 */
	static final private Object sinkLock = new Object();

	/**
	 * Set by the retry dialog before it notifies retryLock: true makes printWithRetry give up with
	 * false, false makes it print again.
	 */
	private static boolean waitingForRetry;

	/**
	 * Number of outstanding holds from pauseWorker; the worker stays parked while it is non-zero.
	 */
	private static int holdCount;
	/**
	 * Thread id of the worker allowed to run; 0 after stopPrinting and replaced by each
	 * startPrinting, so an older worker returns at its next check.
	 */
	private static long workerId;

	/**
	 * A single slot, not a queue: a second setPending before the worker takes the first item
	 * overwrites it, so only the latest item is shown.
	 */
	private static Barcode pendingItem;
	/**
	 * Remaining amount paired with pendingItem; printLine and buildReceiptText also read it for
	 * closed check records.
	 */
	private static long pendingSum;

	/**
	 * Head of the sink chain, built by startPrinting when empty and emptied by stopPrinting.
	 */
	static PrintSink sinks = null;

	/**
	 * The boolean printer flags used in this class pick the primary engine on true and the
	 * secondary on false.
	 */
	static PrintEngine primaryPrinter = null;
	static PrintEngine secondaryPrinter = null;

	/**
	 * Runs a Z-report on the selected printer.
	 * @param useFirst true for primary printer, false for secondary.
	 */
	static final void sendZReport(boolean useFirst) throws Exception
	{
		// Requires startPrinting to have created the engines; exceptions from the action reach the
		// caller.
		PrintEngine choosen = useFirst ? primaryPrinter : secondaryPrinter;
		choosen.runActionSync(PrintAction.zReport);
	}

	/**
	 * Returns the remote state of the selected printer.
	 * @param flag true for the first printer, false for the second.
	 * @return remote printer state.
	 */
	static final RemotePrinter getStatus(boolean flag)
	{
		PrintEngine printer = (flag) ? primaryPrinter : secondaryPrinter;
		// startPrinting attaches a remote client only to slots of type 1, so this may return null
		// for other slots.
		return printer.remote;
	}

	/**
	 * Returns the primary printer.
	 * @return primary printer handle or null.
	 */
	static final PrintEngine getPrimary()
	{
		return primaryPrinter;
	}

	/**
	 * Asks the primary printer for its line width.
	 * @param which flag passed to the primary printer.
	 * @return the value reported by the primary printer.
	 */
	static final int getQueueSize(boolean which)
	{
		// Always asks the primary engine whatever the flag; the flag is only forwarded to it.
		return primaryPrinter.getLineWidth(which);
	}

	/**
	 * Returns whether the second printer is configured.
	 * @return true when a second printer is set up.
	 */
	static final boolean isPrintAllowed()
	{
		// Reads the alternate settings; a non-zero printer type there turns on the second printer
		// dialogs, the #n payment labels and the two-step Z-report in this class.
		return (AppContext.zReportSettingsAlt.printerType != 0);
	}

	/**
	 * Starts the printer worker and device connections.
	 * @return true on success.
	 */
	static final boolean startPrinting()
	{
		// Engines are created once and kept across stop and start; true builds the primary slot,
		// false the secondary.
		if (primaryPrinter == null)
			primaryPrinter = new PrintEngine(true);
		if (secondaryPrinter == null)
			secondaryPrinter = new PrintEngine(false);
		// A slot whose fiscal server is the software register on the tax server (type 1) sends its
		// documents through it.
		if (primaryPrinter.remote == null && primaryPrinter.settings.type == 1)
			primaryPrinter.remote = new FiscalServerClient(primaryPrinter);
		if (secondaryPrinter.remote == null && secondaryPrinter.settings.type == 1)
			secondaryPrinter.remote = new FiscalServerClient(secondaryPrinter);
		// Each init is tried separately, so a failure on one printer is shown to the user without
		// stopping the other printer or the worker.
		try {
			primaryPrinter.initPrinter();
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}
		try {
			secondaryPrinter.initPrinter();
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}

		// The chain is built only when empty, so a start after stopPrinting builds a fresh one.
		if (sinks == null) {
			sinks = PrinterSession.createSessionChain();
		}
		// onStart errors are ignored so one failing display does not block the rest.
		for (PrintSink s = sinks; s != null; s = s.next) {
			try {
				s.onStart();
			} catch (Exception ignored) {}
		}

		// Clears holds and any item left from a previous run before the new worker starts.
		holdCount = 0;
		pendingItem = null;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				runWorker();
			}
		});

		// workerId is stored before start so the new worker's first id check passes; an older
		// worker sees the new id and returns.
		workerId = t.getId();
		t.start();

		// Returns true even when an init above failed.
		return true;
	}

	/**
	 * Stops the printer worker and closes all sinks.
	 */
	static final void stopPrinting()
	{
		// Clearing workerId under the lock and notifying wakes a waiting worker so it returns at
		// its next id check.
		synchronized(workLock) {
			workerId = 0;
			workLock.notifyAll();
		}
		// Each sink is unlinked before onFinish runs, and onFinish errors are ignored so every
		// sink in the chain is finished.
		while (sinks != null) {
			PrintSink s = sinks;
			sinks = s.next;
			s.next = null;

			try {
				s.onFinish();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Holds the worker; the first hold waits until the worker has paused.
	 */
	static final void pauseWorker()
	{
		try {
			synchronized (workLock) {
				// Only the first hold waits: it wakes the worker, which sees a non-zero count,
				// notifies back and parks; nested holds only raise the count. If the worker is
				// busy with an item, this waits until it has finished and found no further item.
				if ((holdCount++) == 0) {
					workLock.notifyAll();
					// An interrupt during the wait is swallowed by the catch below and the count
					// stays raised.
					workLock.wait();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the worker queue hold.
	 */
	static final void releaseHold()
	{
		synchronized (workLock) {
			// An unmatched release drops the count to -1, which is reset to 0 below, so extra
			// releases never leave a negative count.
			if ((--holdCount) > 0)
				return;

			holdCount = 0;
			// Wakes the parked worker, which restarts its idle deadline and takes any item set
			// during the hold.
			workLock.notifyAll();
		}
	}

	/**
	 * Queues an item for display together with the remaining balance of the current check.
	 * @param item item to show.
	 */
	static final void schedulePending(Barcode item)
	{
		// Needs a current check. Example: balance 1500 and item amount 500 give a remaining 1000
		// shown with the item.
		setPending(item, AppContext.checkSession.currentCheck.balance - item.amount);
	}

	/**
	 * Sets the queued item and amount and wakes the worker.
	 * @param item item to show.
	 * @param value remaining amount to show.
	 */
	static final void setPending(Barcode item, long value)
	{
		synchronized (workLock) {
			pendingItem = item;
			pendingSum = value;
			// During a hold the parked worker is not woken; it still finds the item after
			// releaseHold, because its wait loop ends once pendingItem is set.
			if (holdCount == 0) {
				workLock.notifyAll();
			}
		}
	}

	/**
	 * Shows a check item on a sink according to its number of display lines.
	 * @param engine sink to write to.
	 * @param item check item to show.
	 * @param diff remaining amount.
	 * @param price number of display lines.
	 * @param sum display width.
	 * @return false when the line count or item type is not supported.
	 */
	static final boolean printItem(PrintSink engine, Barcode item, long diff, int price, int sum)
	{
		// The switch value is the sink's row count: 1 gets a tab separated record, 2, 4 and 5 get
		// laid out rows, and any other count, 3 included, returns false.
		switch (price)
		{
		case 1:
			return printLine(engine, item, diff, sum);
		case 2:
			return printPaymentA(engine, item, diff, sum);
		case 4:
			return printPaymentB(engine, item, diff, sum);
		case 5:
			return printPaymentC(engine, item, diff, sum);
		default:
			break;
		}
		return false;
	}

	/**
	 * Writes a tab separated record for a check item to a one line sink.
	 * @param engine sink to write to.
	 * @param item item to print.
	 * @param diff remaining amount.
	 * @param price display width, passed on to the error dialog.
	 * @return always true.
	 */
	static final boolean printLine(PrintSink engine, Barcode item, long diff, int price)
	{
		// The remaining amount becomes the last field of most records built below.
		String repr = StringUtils.formatMoney(diff);
		try
		{
			byte type = item.type;
			// Types not listed in the switch send this lone tab.
			String str = "\t";
			switch (type)
			{
			// Type -127 text is trimmed and type -125 text is sent as is; buildReceiptText uses
			// -125 for its newline separated lines.
			case -127:
				str = StringUtils.join("\t", String.valueOf(type), item.text.trim());
				break;
			case -125:
				str = StringUtils.join("\t", String.valueOf(type), item.text);
				break;
			case 1:
				// Fields: type, trimmed name, quantity, line total from multiplyPrice, remaining;
				// a null name is passed to join as null.
				String name = item.product.name;
				str = StringUtils.join("\t", String.valueOf(item.type),
					((name != null) ? name.trim() : name), StringUtils.formatQuantity(item.quantity),
					StringUtils.formatMoney(StringUtils.multiplyPrice(item.quantity, item.price)), repr);
				break;
			case 16:
				String name2;
				String sum2;
				// Card indexes below 16 are discount cards shown 1-based, so index 0 reads <1>,
				// with the negated adjustment only when showDiscountAmount is set. Higher indexes
				// are bonus entries, with an amount only when it is positive.
				if (item.cardIndex < 16)
				{
					name2 = AppContext.getResourceString(R.string.i_paydisc) + " <" + (item.cardIndex + 1) + ">";
					if (!AppContext.showDiscountAmount)
						sum2 = " ";
					else
						sum2 = StringUtils.formatMoney((-item.adjustment));
				}
				else
				{
					name2 = AppContext.getResourceString(R.string.i_paybonus);
					if (item.amount <= 0)
						sum2 = " ";
					else
						sum2 = StringUtils.formatMoney(item.amount);
				}
				str = StringUtils.join("\t", String.valueOf(item.type),
					name2, " ", sum2, repr);
				break;
			case 32:
				String label;
				byte comment = item.checkKind;
				// checkKind 3 and 2 have their own labels, any other non-zero kind uses the refund
				// label and 0 the opened label, each followed by the item time.
				if (comment == 3)
					label = AppContext.getResourceString(R.string.buy_check) + " " + StringUtils.formatDateTime(item.time);
				else if (comment == 2)
					label = AppContext.getResourceString(R.string.buy_refund_check) + " " + StringUtils.formatDateTime(item.time);
				else if (comment != 0)
					label = AppContext.getResourceString(R.string.refund_check) + " " + StringUtils.formatDateTime(item.time);
				else
					label = AppContext.getResourceString(R.string.check_opened) + " " + StringUtils.formatDateTime(item.time);
				str = StringUtils.join("\t", String.valueOf(item.type), label, " ", " ", repr);
				break;
			case 33:
				String check = AppContext.getResourceString(R.string.check_closed) + " " + StringUtils.formatDateTime(item.time);
				// Uses the static pendingSum, negated, not diff; fields are type, label, total
				// plus correction, negated pending sum and correction.
				str = StringUtils.join("\t", String.valueOf(item.type),
					check, StringUtils.formatMoney(AppContext.checkSession.currentCheck.total + AppContext.checkSession.currentCheck.correction),
					StringUtils.formatMoney((-pendingSum)), StringUtils.formatMoney((AppContext.checkSession.currentCheck.correction)));
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				String label3;
				if (type == 3)
					label3 = AppContext.getResourceString(R.string.discount) + " " + StringUtils.formatPercent(item.percent) + "%";
				else if (type == 4)
					label3 = item.subtype == 1 ? AppContext.getResourceString(R.string.pd_discountrounding)
							: AppContext.getResourceString(R.string.pd_discount);
				else if (type == 5)
					label3 = AppContext.getResourceString(R.string.markup) + " " + StringUtils.formatPercent(item.percent) + "%";
				else
					label3 = item.subtype == 1 ? AppContext.getResourceString(R.string.pd_markuprounding)
							: AppContext.getResourceString(R.string.pd_markup);
				// Amounts are shown unsigned; types 3 and 5 add the percent to the label, and 4
				// and 6 use a rounding label when subtype is 1.
				String sum3 = StringUtils.formatMoney(Math.abs(item.adjustment));
				str = StringUtils.join("\t", String.valueOf(item.type),
					label3, " ", sum3, repr);
				break;
			case 7:
				str = StringUtils.join("\t", String.valueOf(item.type),
					AppContext.getResourceString(R.string.ps), " ",
					StringUtils.formatMoney(item.amount), repr);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				String payLabel;
				if (type == 11)
					payLabel = FiscalReportBase.labelFor(R.string.check);
				else if (type == 12)
					payLabel = FiscalReportBase.labelFor(R.string.card);
				else if (type == 13)
					payLabel = FiscalReportBase.labelFor(R.string.credit);
				else if (type == 14)
					payLabel = FiscalReportBase.labelFor(R.string.other);
				else
					payLabel = FiscalReportBase.labelFor(R.string.cash);
				// Cash (type 10) never gets the bracketed text; card payments (type 12) show only
				// the field DeviceCommands.firstField picks from the text.
				if (type != 10 && item.text != null && !item.text.isEmpty()) {
					if (type == 12)
						payLabel = payLabel + " <"
							+ DeviceCommands.firstField((byte) 12, item.subtype, item.text)
							+ ">";
					else
						payLabel = payLabel + " <"
							+ item.text
							+ ">";
				}
				// With a second printer the 0-based subtype is shown 1-based, so subtype 1 prints
				// #2.
				if (isPrintAllowed())
					payLabel += " #" + (item.subtype + 1);
				// Payments carry two money fields, surplus and amount, before the remaining
				// amount.
				str = StringUtils.join("\t", String.valueOf(item.type),
					payLabel, StringUtils.formatMoney(item.surplus),
					StringUtils.formatMoney(item.amount), repr);
				break;
			case 37:
				byte location = item.subtype;
				String str2;
				// Subtype picks the text: 5 and 6 take the first field, 4 a description from
				// ScreenLoader, 3, 16 and 17 put a prompt label before the text, and any other
				// subtype uses the raw text.
				if (location == 5 || location == 6)
					str2 = FiscalReportBase.firstField(item.text);
				else if (location == 4)
					str2 = ScreenLoader.describeInput(item);
				else if (location == 3)
					str2 = AppContext.getResourceString(R.string.idq_enter_checknumber) + " " + item.text;
				else if (location == 16)
					str2 = AppContext.getResourceString(R.string.idq_enter_excise) + " " + item.text;
				else if (location == 17)
					str2 = AppContext.getResourceString(R.string.spp_coupon) + " " + item.text;
				else
					str2 = item.text;
				str = StringUtils.join("\t", String.valueOf(item.type), str2, " ", " ", repr);
				break;
			case 38:
				str = StringUtils.join("\t", String.valueOf(type),
					item.text, " ", " ", repr);
				break;
			case 127:
			case -124:
			case 8:
			case 9:
			case 39:
				// These types carry no text, only the remaining amount.
				str = StringUtils.join("\t", String.valueOf(type), " ", " ", " ", repr);
				break;
			default:
				break;
			}
			// Always row 1, as this layout is for one row sinks.
			engine.writeLine(1, str);
		}
		catch (Exception e)
		{
			// A write error alerts the user only when no alert is up; alertShown stays set until a
			// dialog button clears it, so repeated failures do not stack dialogs.
			if (!AppContext.alertShown)
			{
				int alert = AppContext.alertMode;
				if (alert == 1)
				{
					AppContext.alertShown = true;
					int[] buttons = {0, 0};
					String[] names = {null, AppContext.getResourceString(R.string.ids_mute5min)};
					Dialogs.DialogCallback callback = new Dialogs.DialogCallback()
					{

						@Override
						void onButton0()
						{
							// Closing clears the flag at once, so the next failure alerts again.
							AppContext.alertShown = false;
						}

						@Override
						void onButton1()
						{
							// Muting clears the flag only after 5 * 60 * 1000 = 300000 ms, so
							// failures in that time stay silent.
							MainController.postDelayedToMain(new Runnable()
							{

								@Override
								public void run()
								{
									AppContext.alertShown = false;
								}

							}, 5 * 60 * 1000l);
						}

					};
					String msg = AppContext.getResourceString(R.string.e_smd_display) + " " + StringUtils.errorMessage(e);
					Dialogs dialog = new Dialogs(msg, 3, callback, buttons, names);
					dialog.dismissOrShow();
				}
				else if (alert == 2)
				{
					// Mode 2 offers a setup button whose ReceiptAction gets the item, amount and
					// width; modes other than 1 and 2 show nothing.
					AppContext.alertShown = true;
					int[] buttons = {2, 0};
					String[] names = {null, AppContext.getResourceString(R.string.ids_tosetup)};
					ReceiptAction callback = new ReceiptAction(item, diff, price);
					String msg = AppContext.getResourceString(R.string.e_smd_display) + " " + StringUtils.errorMessage(e);
					Dialogs dialog = new Dialogs(msg, 3, callback, buttons, names);
					dialog.dismissOrShow();
				}
			}
		}
		// Returns true whether or not the write succeeded.
		return true;
	}

	/**
	 * Shows a check item on a two line sink.
	 * @param engine sink to write to.
	 * @param item check item.
	 * @param diff remaining amount.
	 * @param price display width.
	 * @return false when the item type is not supported.
	 */
	private static final boolean printPaymentA(PrintSink engine, Barcode item, long diff, int price)
	{
		try
		{
			// Row 1 is written inside each case and row 2 gets bottom after the switch.
			byte value = item.type;
			String bottom;
			switch (value)
			{
			case 39:
				// checkIndex is masked with 0xff to read the byte as unsigned and shown 1-based,
				// so 0 reads 1 and -1 reads 256.
				engine.writeLine(1, AppContext.getResourceString(R.string.p_checnnum) + String.valueOf((item.checkIndex & 0xff) + 1));
				// Positive diff is still owed, negative diff is change shown as a positive amount,
				// and zero blanks row 2 through null.
				if (diff > 0)
					bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				else if (diff < 0)
					bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), price);
				else
					bottom = null;
				break;
			case 1:
			case 2:
				// The product is looked up by id on first use and cached on the item; an unknown
				// product returns true with nothing written.
				if (item.product == null)
					item.product = AppContext.sessionManager.findById(item.productId);
				Basket.ItemRecord product = item.product;
				if (product == null)
					return true;
				engine.writeLine(1, product.name);

				String topay2;
				// Quantity is in thousandths: 1500 prints 1.500 and 2000 prints 2.
				if (item.quantity % 1000L != 0)
					topay2 = String.format(Locale.getDefault(), "%d.%03d", item.quantity / 1000L, item.quantity % 1000L);
				else
					topay2 = String.format(Locale.getDefault(), "%d", item.quantity / 1000L);

				// Rounds to the nearest unit: quantity 1500 at price 199 gives (298500 + 500) /
				// 1000 = 299.
				String total = StringUtils.formatMoney((item.quantity * item.price + 500L) / 1000L);
				// Type 1 is shown plain and type 2 with minus signs; widths of 20 or more get a
				// space after the * and = markers.
				if (item.type == 1)
				{
					if (price >= 20)
						bottom = StringUtils.alignPair("* " + topay2, "= " + total, price);
					else
						bottom = StringUtils.alignPair("*" + topay2, "= " + total, price);
				}
				else if (price >= 20)
					bottom = StringUtils.alignPair("* -" + topay2, "= -" + total, price);
				else
					bottom = StringUtils.alignPair("*-" + topay2, "=-" + total, price);
				break;
			case 3:
				// The percent field is divided by 100 before it is formatted into the resource
				// pattern.
				String str = AppContext.getResourceString(R.string.pd_discountperc);
				engine.writeLine(1, StringUtils.alignPair(String.format(Locale.getDefault(),
						str, item.percent / 100), StringUtils.formatMoney(item.adjustment), price));
				bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				break;
			case 4:
				engine.writeLine(1, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_discount),
						StringUtils.formatMoney(item.amount), price));
				bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				break;
			case 5:
				String str2 = AppContext.getResourceString(R.string.pd_markupperc);
				engine.writeLine(1, StringUtils.alignPair(String.format(Locale.getDefault(),
						str2, item.percent / 100), StringUtils.formatMoney(item.adjustment), price));
				bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				break;
			case 6:
				engine.writeLine(1, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_markup),
						StringUtils.formatMoney(item.amount), price));
				bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				break;
			case 7:
				engine.writeLine(1, AppContext.getResourceString(R.string.pd_topay));
				bottom = StringUtils.alignPair("", StringUtils.formatMoney(diff), price);
				break;
			case 8:
				engine.writeLine(1, AppContext.getResourceString(R.string.pd_reject));
				bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				break;
			// Date and time fill both rows, so the shared row 2 write after the switch is skipped.
			case 9:
				printDateTime(engine, 2, price);
				return true;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				String label;
				if (value == 10)
					label = AppContext.getResourceString(R.string.pd_cash);
				else if (value == 11)
					label = AppContext.getResourceString(R.string.pd_check);
				else if (value == 12)
					label = AppContext.getResourceString(R.string.pd_card);
				else if (value == 13)
					label = AppContext.getResourceString(R.string.pd_credit);
				else
					label = AppContext.getResourceString(R.string.pd_payment);
				// Payment rows show amount plus adjustment.
				engine.writeLine(1, StringUtils.alignPair(label, StringUtils.formatMoney((item.amount + item.adjustment)), price));
				if (diff > 0)
					bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), price);
				else if (diff < 0)
					bottom = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), price);
				else
					bottom = null;
				break;
			default:
				// Unlisted types return false so printItem reports them unsupported; write errors
				// are swallowed below and still return true.
				return false;
			}
			engine.writeLine(2, bottom);
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * Shows a check item on a four line sink.
	 * @param engine sink to write to.
	 * @param item check item.
	 * @param diff remaining amount.
	 * @param sum display width.
	 * @return false when the item type is not supported.
	 */
	private static final boolean printPaymentB(PrintSink engine, Barcode item, long diff, int sum)
	{
		try
		{
			String label;
			// Row 2 is usually blanked, row 3 holds the item detail and row 4 the owed amount or
			// change; row 1 is written only by the date case.
			byte item3 = item.type;
			switch (item3)
			{
				case 39:
					engine.writeLine(2, null);

					String str3 = AppContext.getResourceString(R.string.p_checnnum) + String.valueOf((item.checkIndex & 0xff) + 1);
					engine.writeLine(3, str3);

					if (diff > 0)
						label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					else if (diff < 0)
						label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), sum);
					else
						label = null;
					break;
				case 1:
				case 2:
					// Same lazy product lookup as the two row layout; an unknown product writes
					// nothing.
					if (item.product == null)
						item.product = AppContext.sessionManager.findById(item.productId);
					Basket.ItemRecord product = item.product;
					if (product == null)
						return true;
					engine.writeLine(2, product.name);

					String topay2;

					if (item.quantity % 1000L != 0)
						topay2 = String.format(Locale.getDefault(), "%d.%03d", item.quantity / 1000L, item.quantity % 1000L);
					else
						topay2 = String.format(Locale.getDefault(), "%d", item.quantity / 1000L);

					String total = StringUtils.formatMoney((item.quantity * item.price + 500L) / 1000L);
					String left;
					String right;
					if (item.type == 1)
					{
						left = sum >= 20 ? "* " + topay2 : "*" + topay2;
						right = "= " + total;
					}
					else if (sum >= 20)
					{
						left = "* -" + topay2;
						right = "= -" + total;
					}
					else
					{
						left = "*-" + topay2;
						right = "=-" + total;
					}
					engine.writeLine(3, StringUtils.alignPair(left, right, sum));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 3:
					engine.writeLine(2, null);
					String str0 = AppContext.getResourceString(R.string.pd_discountperc);
					engine.writeLine(3,
							StringUtils.alignPair(String.format(Locale.getDefault(), str0, item.percent / 100),
									StringUtils.formatMoney(item.adjustment), sum));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 4:
					engine.writeLine(2, null);
					String str5 = AppContext.getResourceString(R.string.pd_discount);
					engine.writeLine(3, StringUtils.alignPair(str5, StringUtils.formatMoney(item.amount), sum));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 5:
					engine.writeLine(2, null);
					String str = AppContext.getResourceString(R.string.pd_markupperc);
					engine.writeLine(3,
							StringUtils.alignPair(String.format(Locale.getDefault(), str, item.percent / 100),
									StringUtils.formatMoney(item.adjustment), sum));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 6:
					engine.writeLine(2, null);
					String str2 = AppContext.getResourceString(R.string.pd_markup);
					engine.writeLine(3, StringUtils.alignPair(str2, StringUtils.formatMoney(item.amount), sum));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 7:
					// Type 7 shows only the owed amount, with rows 2 and 3 cleared.
					engine.writeLine(2, null);
					engine.writeLine(3, null);

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 8:
					engine.writeLine(2, null);
					engine.writeLine(3, AppContext.getResourceString(R.string.pd_reject));

					label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					break;
				case 9:
					printDateTime(engine, 4, sum);
					return true;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					String label2;
					if (item3 == 10)
						label2 = AppContext.getResourceString(R.string.pd_cash);
					else if (item3 == 11)
						label2 = AppContext.getResourceString(R.string.pd_check);
					else if (item3 == 12)
						label2 = AppContext.getResourceString(R.string.pd_card);
					else if (item3 == 13)
						label2 = AppContext.getResourceString(R.string.pd_credit);
					else
						label2 = AppContext.getResourceString(R.string.pd_payment);

					engine.writeLine(2, null);
					engine.writeLine(3, StringUtils.alignPair(label2, StringUtils.formatMoney((item.amount + item.adjustment)), sum));

					if (diff > 0)
						label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum);
					else if (diff < 0)
						label = StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), sum);
					else
						label = null;
					break;
				default:
					return false;
			}
			// label is null when diff is zero in the check number and payment cases, which clears
			// row 4.
			engine.writeLine(4, label);
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * Shows a check item on a five line sink inside a -2/-1 update bracket.
	 * @param engine sink to write to.
	 * @param item check item.
	 * @param diff remaining amount.
	 * @param sum display width.
	 * @return false when the item type is not supported.
	 */
	private static final boolean printPaymentC(PrintSink engine, Barcode item, long diff, int sum)
	{
		try
		{
			// Each update is bracketed by writeLine(-2) and writeLine(-1); row 3 is cleared or
			// shows the product name, row 4 the detail and row 5 the amount, and rows 1 and 2 are
			// left to the date screen.
			byte item3 = item.type;
			switch (item3)
			{
			case 39:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, AppContext.getResourceString(R.string.p_checnnum) + String.valueOf((item.checkIndex & 0xff) + 1));
				if (diff > 0)
					engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				else if (diff < 0)
					engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), sum));
				else
					engine.writeLine(5, null);
				break;
			case 1:
			case 2:
				if (item.product == null)
					item.product = AppContext.sessionManager.findById(item.productId);
				Basket.ItemRecord product = item.product;
				// A missing product returns before the -2 marker, so no bracket is opened.
				if (product == null)
					return true;
				engine.writeLine(-2, null);
				engine.writeLine(3, product.name);

				String topay2;

				if (item.quantity % 1000L != 0)
					topay2 = String.format(Locale.getDefault(), "%d.%03d", item.quantity / 1000L, item.quantity % 1000L);
				else
					topay2 = String.format(Locale.getDefault(), "%d", item.quantity / 1000L);

				String left;
				String right;
				if (item.type == 1)
				{
					// At widths of 20 or more the formatted unit price is put before the * marker;
					// narrower sinks show only the quantity.
					if (sum >= 20)
						left = StringUtils.formatMoney(item.price) + " * " + topay2;
					else
						left = "*" + topay2;
					right = "= " + StringUtils.formatMoney((item.quantity * item.price + 500L) / 1000L);
				}
				else if (sum >= 20)
				{
					left = StringUtils.formatMoney(item.price) + " * -" + topay2;
					right = "= -" + StringUtils.formatMoney((item.quantity * item.price + 500L) / 1000L);
				}
				else
				{
					left = "*-" + topay2;
					right = "=-" + StringUtils.formatMoney((item.quantity * item.price + 500L) / 1000L);
				}
				engine.writeLine(4, StringUtils.alignPair(left, right, sum));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 3:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				String str2 = AppContext.getResourceString(R.string.pd_discountperc);
				engine.writeLine(4, StringUtils.alignPair(String.format(Locale.getDefault(), str2, item.percent / 100), StringUtils.formatMoney(item.adjustment), sum));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 4:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_discount), StringUtils.formatMoney(item.amount), sum));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 5:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				String str5 = AppContext.getResourceString(R.string.pd_markupperc);
				engine.writeLine(4, StringUtils.alignPair(String.format(Locale.getDefault(), str5, item.percent / 100), StringUtils.formatMoney(item.adjustment), sum));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 6:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_markup), StringUtils.formatMoney(item.amount), sum));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 7:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, null);
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			case 8:
				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, AppContext.getResourceString(R.string.pd_reject));
				engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				break;
			// printDateTime writes its own -2 and -1 markers inside this bracket.
			case 9:
				engine.writeLine(-2, null);
				printDateTime(engine, 5, sum);
				engine.writeLine(-1, null);
				return true;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				String label2;
				if (item3 == 10)
					label2 = AppContext.getResourceString(R.string.pd_cash);
				else if (item3 == 11)
					label2 = AppContext.getResourceString(R.string.pd_check);
				else if (item3 == 12)
					label2 = AppContext.getResourceString(R.string.pd_card);
				else if (item3 == 13)
					label2 = AppContext.getResourceString(R.string.pd_credit);
				else
					label2 = AppContext.getResourceString(R.string.pd_payment);

				engine.writeLine(-2, null);
				engine.writeLine(3, null);
				engine.writeLine(4, StringUtils.alignPair(label2, StringUtils.formatMoney((item.amount + item.adjustment)), sum));

				if (diff > 0)
					engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_topay), StringUtils.formatMoney(diff), sum));
				else if (diff < 0)
					engine.writeLine(5, StringUtils.alignPair(AppContext.getResourceString(R.string.pd_odd_money), StringUtils.formatMoney(-diff), sum));
				else
					engine.writeLine(5, null);
				break;
			default:
				return false;
			}
			// Closes the bracket opened by each case; unsupported types and a missing product
			// return before it.
			engine.writeLine(-1, null);
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * Collects the check items into one text record and sends it to a one line sink.
	 * @param engine sink to write to.
	 * @param diff check totals with the items.
	 * @param entry remaining amount.
	 * @return false when nothing was sent or the closed check was already sent.
	 */
	static final boolean buildReceiptText(PrintSink engine, CheckTotals diff, long entry)
	{
		// Builds one line per supported item, each ending in a newline, and sends them all as one
		// -125 record through printLine.
		ArrayList entries = diff.items;
		String topay2 = StringUtils.formatMoney(entry);
		String label;

		// An empty item list sends the text 9 alone, since the loop adds nothing.
		if (entries.isEmpty())
			label = String.valueOf(9);
		else
			label = "";

		for (Barcode item : (ArrayList<Barcode>) entries)
		{
			String line;
			String label2;
			byte value = item.type;
			switch (value)
			{
			case 1:
				// Needs item.product set; unlike the row layouts there is no lookup here.
				String name = item.product.name;
				if (name != null)
					name = name.trim();
				line = StringUtils.join("\t", String.valueOf(item.type),
					name, StringUtils.formatQuantity(item.quantity),
					StringUtils.formatMoney(StringUtils.multiplyPrice(item.quantity, item.price)), topay2);
				break;
			case 16:
				String item2x;
				if (item.cardIndex < 16)
				{
					label2 = AppContext.getResourceString(R.string.i_paydisc) + " <" + (item.cardIndex + 1) + ">";
					if (!AppContext.showDiscountAmount)
						item2x = " ";
					else
						item2x = StringUtils.formatMoney((-item.adjustment));
				}
				else
				{
					label2 = AppContext.getResourceString(R.string.i_paybonus);
					if (item.amount <= 0)
						item2x = " ";
					else
						item2x = StringUtils.formatMoney(item.amount);
				}
				line = StringUtils.join("\t", String.valueOf(item.type),
					label2, " ", item2x, topay2);
				break;
			case 127:
				// Only subtype 4 items, which hold the printer choice, are listed: 0 auto, 1
				// first, 2 second, other values a blank label.
				if (item.subtype != 4)
					continue;
				int selected = item.selection;
				if (selected == 0)
					label2 = AppContext.getResourceString(R.string.ids_printer_selected) + ": "
						+ AppContext.getResourceString(R.string.ids_auto);
				else if (selected == 1)
					label2 = AppContext.getResourceString(R.string.ids_printer_selected) + ": "
						+ AppContext.getResourceString(R.string.ids_first);
				else if (selected == 2)
					label2 = AppContext.getResourceString(R.string.ids_printer_selected) + ": "
						+ AppContext.getResourceString(R.string.ids_second);
				else
					label2 = " ";
				line = StringUtils.join("\t", String.valueOf(item.type),
					label2, " ", " ", topay2);
				break;
			case 32:
				if (item.checkKind == 3)
					label2 = AppContext.getResourceString(R.string.buy_check) + " " + StringUtils.formatDateTime(item.time);
				else if (item.checkKind == 2)
					label2 = AppContext.getResourceString(R.string.buy_refund_check) + " " + StringUtils.formatDateTime(item.time);
				else if (item.checkKind != 0)
					label2 = AppContext.getResourceString(R.string.refund_check) + " " + StringUtils.formatDateTime(item.time);
				else
					label2 = AppContext.getResourceString(R.string.check_opened) + " " + StringUtils.formatDateTime(item.time);
				line = StringUtils.join("\t", String.valueOf(item.type),
					label2, " ", " ", topay2);
				break;
			case 33:
				// the closed check is sent only once
				if (!diff.printed) {
					return false;
				}
				// Returning false above drops every line gathered so far; clearing the flag makes
				// a later call with the same totals return false.
				diff.printed = false;
				String label1 = AppContext.getResourceString(R.string.check_closed) + " " + StringUtils.formatDateTime(item.time);
				String comment;
				// comment is the first tab field of extraInfo, cut to its third space separated
				// word when it has more than two, so a b c d gives c.
				if (item.extraInfo != null && !item.extraInfo.isEmpty()) {
					comment = item.extraInfo.split("\t")[0];
					if (comment.split(" ").length > 2)
						comment = comment.split(" ")[2];
				} else
					comment = " ";
				String pending = " ";
				// The pending pair's text is shown only when non-empty and a remote client is
				// attached to either engine; both engines must exist here.
				Pair pair = ScreenLoader.pendingPair;
				if (pair != null && !((String) pair.second).isEmpty()
						&& (primaryPrinter.remote != null || secondaryPrinter.remote != null))
					pending = (String) ScreenLoader.pendingPair.second;
				// Fields: type, label, total plus correction, negated pendingSum, correction,
				// remaining, comment, pending text, paid minus correction.
				line = StringUtils.join("\t", String.valueOf(item.type),
					label1, StringUtils.formatMoney(AppContext.checkSession.currentCheck.total + AppContext.checkSession.currentCheck.correction),
					StringUtils.formatMoney((-pendingSum)), StringUtils.formatMoney((AppContext.checkSession.currentCheck.correction)),
					topay2, comment, pending,
					StringUtils.formatMoney(AppContext.checkSession.currentCheck.paid - AppContext.checkSession.currentCheck.correction));
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				if (value == 3)
					label2 = AppContext.getResourceString(R.string.discount) + " " + StringUtils.formatPercent(item.percent) + "%";
				else if (value == 4)
					label2 = AppContext.getResourceString(item.subtype == 1 ? R.string.pd_discountrounding : R.string.pd_discount);
				else if (value == 5)
					label2 = AppContext.getResourceString(R.string.markup) + " " + StringUtils.formatPercent(item.percent) + "%";
				else
					label2 = AppContext.getResourceString(item.subtype == 1 ? R.string.pd_markuprounding : R.string.pd_markup);
				line = StringUtils.join("\t", String.valueOf(item.type),
					label2, " ", StringUtils.formatMoney(Math.abs(item.adjustment)), topay2);
				break;
			case 7:
				line = StringUtils.join("\t", String.valueOf(item.type), AppContext.getResourceString(R.string.ps),
					" ", StringUtils.formatMoney(item.amount), topay2);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				if (value == 11)
					label2 = FiscalReportBase.labelFor(R.string.check);
				else if (value == 12)
					label2 = FiscalReportBase.labelFor(R.string.card);
				else if (value == 13)
					label2 = FiscalReportBase.labelFor(R.string.credit);
				else if (value == 14)
					label2 = FiscalReportBase.labelFor(R.string.other);
				else
					label2 = FiscalReportBase.labelFor(R.string.cash);
				if (value != 10 && item.text != null && !item.text.isEmpty()) {
					if (value == 12)
						label2 = label2 + " <"
							+ DeviceCommands.firstField((byte) 12, item.subtype, item.text)
							+ ">";
					else
						label2 = label2 + " <"
							+ item.text + ">";
				}
				if (isPrintAllowed())
					label2 = label2 + " #" + (item.subtype + 1);
				// Unlike printLine, payments here carry a single money field, amount plus surplus.
				line = StringUtils.join("\t", String.valueOf(item.type),
					label2, " ", StringUtils.formatMoney(item.amount + item.surplus),
					topay2);
				break;
			case 37:
				String label3;
				byte label5 = item.subtype;
				if (label5 == 5 || label5 == 6)
					label3 = FiscalReportBase.firstField(item.text);
				else if (label5 == 4)
					label3 = ScreenLoader.describeInput(item);
				else if (label5 == 3)
					label3 = AppContext.getResourceString(R.string.idq_enter_checknumber) + " " + item.text;
				else if (label5 == 16)
					label3 = AppContext.getResourceString(R.string.idq_enter_excise) + " " + item.text;
				else if (label5 == 17)
					label3 = AppContext.getResourceString(R.string.spp_coupon) + " " + item.text;
				else
					label3 = item.text;
				line = StringUtils.join("\t", String.valueOf(item.type),
					label3, " ", " ", topay2);
				break;
			case 38:
				line = StringUtils.join("\t", String.valueOf(item.type),
					item.text, " ", " ", topay2);
				break;
			case 8:
			case 9:
			case 39:
				line = StringUtils.join("\t", String.valueOf(item.type),
					" ", " ", " ", topay2);
				break;
			default:
				// Unlisted types are skipped and add no line.
				continue;
			}
			label = label + line + "\n";
		}
		if (!label.isEmpty())
		{
			Barcode x = new Barcode();
			x.type = -125;
			x.text = label;
			// The record's last field is the static pendingSum, not entry, and 1 is passed as the
			// width; printLine returns true, so a sent record yields true.
			return printLine(engine, x, pendingSum, 1);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Stops the printer engines and disconnects their sessions.
	 */
	static final void shutdown()
	{
		// The worker and sinks stop before the engines are disconnected.
		stopPrinting();

		try
		{
			// Each engine is disconnected on its own and set to null even when disconnect fails,
			// so the next startPrinting builds fresh engines.
			if (primaryPrinter != null)
				primaryPrinter.disconnect();
		}
		catch (Exception e)
		{
			AppContext.logError(e);
		}
		primaryPrinter = null;
		try
		{
			if (secondaryPrinter != null)
				secondaryPrinter.disconnect();
		}
		catch (Exception e)
		{
			AppContext.logError(e);
		}
		secondaryPrinter = null;
	}

	/**
	 * Flushes the primary printer on a background thread.
	 */
	static final void flushPrinters()
	{
		// Runs off the caller's thread; only the primary engine is flushed and errors are shown in
		// a dialog.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					primaryPrinter.flush();
				} catch (Exception e) {
					Dialogs.showErrorFromException(e);
				}
			}
		});
		t.start();
	}

	/**
	 * Records that a payment was emulated.
	 * @param emulatable true for the first printer, false for the second.
	 */
	static final void notifyEmulated(boolean emulatable)
	{
		try
		{
			// The message ends in 1 or 2 for the printer and is added to the check as a type 3
			// text entry; any failure is ignored.
			String msg = AppContext.getResourceString(R.string.sPaymentemulated) + " " + ((emulatable) ? "1" : "2");
			AppContext.checkSession.addText((byte) 3, msg);
		}
		catch (Exception ignored) {}
	}

	/**
	 * Records that a payment was repeated.
	 * @param isRepeated true for the first printer, false for the second.
	 */
	static final void notifyRepeated(boolean isRepeated)
	{
		try
		{
			// Same entry as notifyEmulated, with the repeated message.
			String msg = AppContext.getResourceString(R.string.sPaymentRepeated) + " " + ((isRepeated) ? "1" : "2");
			AppContext.checkSession.addText((byte) 3, msg);
		}
		catch (Exception ignored) {}
	}

	/**
	 * Decides which printer prints the check, asking the user when needed.
	 * @param checkTotals the whole check.
	 * @param firstTotals part of the check for the first printer.
	 * @param sumDiscount part of the check for the second printer.
	 * @param waitForDevice selects the dialog variant and is passed on to printing.
	 */
	static final void printGroups(final CheckTotals checkTotals, final CheckTotals firstTotals, final CheckTotals sumDiscount, final boolean waitForDevice)
	{
		// Takes the worker hold for the whole print so the worker stays off the displays and
		// printers; releaseAndReset and releaseAndClose release it.
		pauseWorker();

		// Without a second printer the whole check goes to the first printer.
		if (!isPrintAllowed())
		{
			printChecks(checkTotals, waitForDevice);
			return;
		}

		// Automatic assignment to the second printer applies while autoAssignDone is not set, when
		// either part has a positive total or the check total is zero, and only while the total is
		// within the limit.
		if (AppContext.autoSecondPrinter && !AppContext.autoAssignDone
				&& (firstTotals != null && firstTotals.total > 0 || sumDiscount != null && sumDiscount.total > 0
						|| checkTotals.total == 0)
				&& checkTotals.total <= checkTotals.limit)
		{
			// For a zero total every cash item gets subtype 1, which printPaymentsWithError
			// accepts as a reason to print although the second part total is not positive.
			if (checkTotals.total == 0) {
				for (Barcode item : (ArrayList<Barcode>) checkTotals.items)
				{
					if (item.type == 10)
						item.subtype = 1;
				}
			}
			// Option 4 is set to 2, the same code the dialogs below use for the second printer.
			AppContext.checkSession.setOption((byte) 4, 2);
			printPayments(null, checkTotals, waitForDevice);
		}
		else if (AppContext.twoPrinters)
		{
			boolean selected = false;
			int value = 0;
			// A choice already stored in the check, taken from the first type 127 item with
			// subtype 4, is reused without asking.
			for (Barcode item : (ArrayList<Barcode>) AppContext.checkSession.currentCheck.items) {
				if (item.type == 127 && item.subtype == 4) {
					selected = true;
					value = item.selection;
					break;
				}
			}
			if (selected)
			{
				// 2 sends the whole check to the second printer, 1 to the first and 0 splits it;
				// any other stored value starts no print here.
				switch (value) {
				case 2:
					printPayments(null, checkTotals, waitForDevice);
					break;
				case 1:
					printChecks(checkTotals, waitForDevice);
					break;
				case 0:
					printPayments(firstTotals, sumDiscount, waitForDevice);
					break;
				default:
					break;
				}
			} else {
				// A two-item check with zero total goes without asking to whichever part holds
				// both items; if neither does, the selection is cancelled and the hold released.
				if (checkTotals.items.size() == 2 && checkTotals.total == 0) {
					if (firstTotals.items.size() == 2) {
						AppContext.checkSession.setOption((byte) 4, 1);
						AppContext.checkSession.refreshView(false);
						printChecks(checkTotals, waitForDevice);
					} else if (sumDiscount.items.size() == 2) {
						AppContext.checkSession.setOption((byte) 4, 2);
						AppContext.checkSession.refreshView(false);
						printPayments(null, checkTotals, waitForDevice);
					} else {
						releaseAndClose();
					}
				} else {
					String prompt = AppContext.getResourceString(R.string.idq_select_printer);
					String first = AppContext.getResourceString(R.string.ids_first);
					String second = AppContext.getResourceString(R.string.ids_second);
					String auto = AppContext.getResourceString(R.string.ids_auto);
					// Button 0 picks the first printer (option 1), button 1 the second (option 2)
					// and button 2 auto (option 0), which prints the split parts. Only the variant
					// for a false waitForDevice can be cancelled, which releases the hold.
					if (waitForDevice) {
						Dialogs.showThreeLabelDialog(prompt, first, second, auto,
								new Dialogs.DialogCallback() {
									@Override
									void onButton0() {
										AppContext.checkSession.setOption((byte) 4, 1);
										AppContext.checkSession.refreshView(false);
										printChecks(checkTotals, waitForDevice);
									}

									@Override
									void onButton1() {
										AppContext.checkSession.setOption((byte) 4, 2);
										AppContext.checkSession.refreshView(false);
										printPayments(null, checkTotals, waitForDevice);
									}

									@Override
									void onButton2() {
										AppContext.checkSession.setOption((byte) 4, 0);
										AppContext.checkSession.refreshView(false);
										printPayments(firstTotals, sumDiscount, waitForDevice);
									}
								});
					} else {
						Dialogs.showThreeLabelDialog(prompt, first, second, auto,
								new Dialogs.DialogCallback() {
									{
										cancelable = true;
									}

									@Override
									void onCancelled() {
										releaseAndClose();
									}

									@Override
									void onButton0() {
										AppContext.checkSession.setOption((byte) 4, 1);
										AppContext.checkSession.refreshView(false);
										printChecks(checkTotals, waitForDevice);
									}

									@Override
									void onButton1() {
										AppContext.checkSession.setOption((byte) 4, 2);
										AppContext.checkSession.refreshView(false);
										printPayments(null, checkTotals, waitForDevice);
									}

									@Override
									void onButton2() {
										AppContext.checkSession.setOption((byte) 4, 0);
										AppContext.checkSession.refreshView(false);
										printPayments(firstTotals, sumDiscount, waitForDevice);
									}

								});
					}
				}
			}
		}
		else
			printPayments(firstTotals, sumDiscount, waitForDevice);
	}

	/**
	 * true sends the items to the primary engine; printSaleItems gets true as its flag.
	 */
	static final void sendCheck(CheckTotals checkTotals, boolean devAuto)
	{
		PrintEngine printer = devAuto ? primaryPrinter : secondaryPrinter;
		printer.printSaleItems(checkTotals.items, true);
	}

	static final void releaseAndReset()
	{
		// Releases the hold first, then updates the screen, closes the paid check and steps the
		// screen back.
		releaseHold();
		ScreenLoader.afterPrint();
		AppContext.checkSession.closePaid();
		AppContext.currentScreen.onBack();
	}

	/**
	 * true picks the primary engine; its exceptions reach the caller.
	 */
	static final void printCheck(Check check, boolean target) throws Exception
	{
		PrintEngine printer = target ? primaryPrinter : secondaryPrinter;
		printer.printCheck(check);
	}

	/**
	 * Prints a list on the primary printer; off the main thread the user may retry after an error.
	 * @param list rows to print.
	 * @return true when printed.
	 */
	static final boolean printWithRetry(ArrayList list)
	{
		// flag is true on the main thread, where an error only shows a dialog and returns false;
		// other threads show a two-button dialog and wait on retryLock for the answer.
		boolean flag = !MainController.isOffMainThread();
		while (true)
		{
			try
			{
				printList(list);
				return true;
			}
			catch (Exception e)
			{
				if (flag)
				{
					Dialogs.showErrorFromException(e);
					return false;
				}
				Dialogs.showOkRetryDialog(StringUtils.errorMessage(e), new Dialogs.DialogCallback() {
					@Override
					void onButton1() {
						// Button 1 sets the flag, which ends printWithRetry with false.
						waitingForRetry = true;
						synchronized (retryLock) {
							retryLock.notify();
						}
					}

					@Override
					void onButton0() {
						// Button 0 clears the flag, so the loop prints again.
						waitingForRetry = false;
						synchronized (retryLock) {
							retryLock.notify();
						}
					}

				});
			}
			try
			{
				synchronized (retryLock)
				{
					retryLock.wait();
				}
			}
			catch (Exception e)
			{
			}
			if(waitingForRetry)
				return false;
		}
	}

	/**
	 * Builds a document from docStore on a new thread and prints it on the engine picked by
	 * devAuto; mode picks the copy or not active mark and, for type 18, a double print.
	 */
	static final void printReceiptAsync(final ActionGate docStore, final int mode, final boolean devAuto)
	{
		// Locks the controller for the whole background print; the thread unlocks it after success
		// or after a shown error.
		MainController.lock();
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					ArrayList list = new ArrayList();
					byte type = docStore.header.docType;
					PrintLine rLine;
					// Type 18 documents list only kind 1 items as price x quantity lines under a
					// date header, followed by the total and the template footer.
					if (type == 18)
					{
						rLine = new PrintLine("Дата " + StringUtils.formatDateTime(docStore.header.timestamp), true, false, true);
						list.add(rLine);
						// Mode 2 marks the print as a copy, mode 0 adds the not active notice, and
						// mode 1 adds neither.
						if (mode == 2)
						{
							rLine = new PrintLine(AppContext.getResourceString(R.string.p_checkcopy), true, false, true);
							list.add(rLine);
						}
						else if (mode == 0)
						{
							rLine = new PrintLine(AppContext.getResourceString(R.string.dep_notActive), true, false, true);
							list.add(rLine);
						}
						rLine = new PrintLine("Купюры:",false,false,false);
						list.add(rLine);
						for (int i = 0; i < docStore.applied.size(); i++)
						{
							Barcode item = (Barcode) docStore.applied.get(i);
							if (item.kind == 1)
							{
								long pr = (StringUtils.multiplyPrice(item.quantity, item.price));
								rLine = new PrintLine(StringUtils.formatMoney(item.price) + " x " + StringUtils.formatQuantity(item.quantity) + " =", StringUtils.formatMoney(pr));
								list.add(rLine);
							}
						}
						rLine = new PrintLine("Итого:", StringUtils.formatMoney(docStore.balance), true, true);
						list.add(rLine);
						// The footer comes from the primary settings when devAuto is true,
						// otherwise from the alternate ones.
						AppContext.ZReportSettings.PrintTemplates.TemplateField footer = (devAuto ? AppContext.zReportSettings.templates : AppContext.zReportSettingsAlt.templates).footer;
						if (footer != null && footer.text != null && !footer.text.isEmpty())
						{
							rLine = new PrintLine(footer.text, true, footer.doubleHeight, footer.doubleWidth);
							list.add(rLine);
						}
						// in mode 1 the document is printed twice
						if (mode == 1)
						{
							// Prints the list once, waits on it for up to 2000 ms, then the shared
							// print below sends it again.
							printListSynced(devAuto, list, false, null, true);
							synchronized (list)
							{
								list.wait(2000);
							}
						}
					}
					else
					{
						rLine = new PrintLine(ActionGate.typeName(type), true, false, true);
						list.add(rLine);
						if (mode == 2)
						{
							rLine = new PrintLine(AppContext.getResourceString(R.string.p_checkcopy), true, false, true);
							list.add(rLine);
						}
						else if (mode == 0)
						{
							rLine = new PrintLine(AppContext.getResourceString(R.string.dep_notActive), true, false, true);
							list.add(rLine);
						}
						for (int i = 0; i < docStore.applied.size(); i++)
						{
							Barcode item = (Barcode) docStore.applied.get(i);
							switch (item.kind)
							{
								case 1:
									// Kind 1 items print the name with the item id in brackets,
									// then the price x quantity line.
									rLine = new PrintLine(item.item.name, "(" + item.itemId + ")");
									list.add(rLine);
									long pr = (StringUtils.multiplyPrice(item.quantity, item.price));

									rLine = new PrintLine(StringUtils.formatMoney(item.price) + " x " + StringUtils.formatQuantity(item.quantity) + " =", StringUtils.formatMoney(pr));
									list.add(rLine);
									break;
								case 3:
								case 4:
								case 5:
								case 6:
									String label;
									// Zero amounts are skipped; others print as absolute values,
									// after a separator line when flag is set, with the rate added
									// for kinds 3 and 5.
									if (item.amount != 0)
									{
										long sum = item.amount;
										if (sum < 0) sum = (-sum);
										if (item.subKind == 1) // rounding part of a charge
											label = AppContext.getResourceString(item.kind == 3 || item.kind == 4 ? R.string.pd_discountrounding : R.string.pd_markuprounding);
										else
											label = AppContext.getResourceString(item.kind == 3 || item.kind == 4 ? R.string.pd_discount : R.string.pd_markup);
										if (item.flag)
										{
											rLine = new PrintLine("-");
											list.add(rLine);
										}
										if (item.kind == 3 || item.kind == 5)
											label = label + " " + StringUtils.formatPercent(item.rate) + "%";
										rLine = new PrintLine(label, StringUtils.formatMoney(sum));
										list.add(rLine);
									}
									continue;
								default:
									// Other kinds print their list index and kind number.
									rLine = new PrintLine(Integer.toString(i) + " " + (int) item.kind);
									list.add(rLine);
									break;
							}
						}
						rLine = new PrintLine("-");
						list.add(rLine);
						rLine = new PrintLine(AppContext.getResourceString(R.string.summ), StringUtils.formatMoney(docStore.balance), true, true);
						list.add(rLine);
						rLine = new PrintLine(StringUtils.formatDateTime(docStore.header.timestamp), true, false, false);
						list.add(rLine);
						// Summary lines come from the same settings as the engine chosen by
						// devAuto.
						FiscalReportBase.addSummaryLines((devAuto ? AppContext.zReportSettings : AppContext.zReportSettingsAlt).templates, list);
					}
					// printListSynced holds the worker while the engine prints.
					printListSynced(devAuto, list, false, null, true);
				}
				catch (Exception e)
				{
					Dialogs.showErrorFromException(e);
				}
				MainController.unlock();
			}
		});
		t.start();
	}

	/**
	 * Prints a check on the first printer.
	 * @param checkTotals check totals to print.
	 * @param devAuto flag passed on to the print task.
	 */
	static final void printChecks(CheckTotals checkTotals, boolean devAuto)
	{
		printChecksWithError(checkTotals, devAuto, null);
	}

	/**
	 * Prints a check on the first printer, forwarding an optional error.
	 * @param checkTotals check totals to print; null only releases the worker.
	 * @param devAuto flag passed on to the print task.
	 * @param error optional error passed on to the print task.
	 */
	static final void printChecksWithError(CheckTotals checkTotals, boolean devAuto, Exception error)
	{
		// A null check only resets the screen, posted to the main thread.
		if (checkTotals == null)
		{
			MainController.postToMain(new Runnable(){

				@Override
				public void run()
				{
					releaseAndReset();
				}

			});
			return;
		}

		// A check prints only when its total is positive, something was paid or it has more than
		// one item; one item with zero total and nothing paid is just reset.
		if (checkTotals.total > 0 || checkTotals.paid != 0 || checkTotals.items.size() > 1)
		{
			Runnable task = new PrintTask(error, checkTotals, devAuto);
			Thread th = new Thread(task);
			th.start();
		}
		else releaseAndReset();
	}

	/**
	 * Prints the current check's items on the engine picked by v, on a new thread under the
	 * controller lock.
	 */
	static final void printSalesList(final boolean v)
	{
		MainController.lock();
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					ArrayList list = new ArrayList();
					PrintLine rLine;
					// Sale items give a name line and a price line, the check open item its time
					// and 1-based check number, and subtype 0 input items their text only when
					// showInputs is set and the text is non-empty.
					for (Barcode item : (ArrayList<Barcode>) AppContext.checkSession.currentCheck.items)
					{
						switch (item.type)
						{
							case 1:
								rLine = new PrintLine(item.product.name, " ");
								list.add(rLine);
								rLine = new PrintLine(StringUtils.formatMoney(item.price) + " x " + StringUtils.formatQuantity(item.quantity) + " =", StringUtils.formatMoney(StringUtils.multiplyPrice(item.quantity, item.price)));
								list.add(rLine);
								break;
							case 32:
								rLine = new PrintLine(StringUtils.formatDateTime(item.time) + ", #" + (AppContext.checkSession.checkNumber + 1), true, false, false);
								list.add(rLine);
								break;
							case 37:
								if (item.subtype != 0 || !AppContext.showInputs)
									continue;
								if (item.text == null || item.text.isEmpty())
									continue;
								rLine = new PrintLine(item.text);
								list.add(rLine);
								continue;
						}
					}

					// The print time closes the list.
					rLine = new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false);
					list.add(rLine);

					printListSynced(v, list, false,null, true);
				}
				catch (Exception e)
				{
					Dialogs.showErrorFromException(e);

				}
				MainController.unlock();
			}
		});
		t.start();

	}

	/**
	 * Prints a check split over the printers.
	 * @param checkTotals part for the first printer, may be null.
	 * @param sumDiscount part for the second printer.
	 * @param devAuto flag passed on to the print task.
	 */
	static final void printPayments(final CheckTotals checkTotals, final CheckTotals sumDiscount, boolean devAuto)
	{
		printPaymentsWithError(checkTotals, sumDiscount, devAuto, null);
	}

	/**
	 * Prints a check split over the printers; when the second part has nothing to print only the first part is printed.
	 * @param checkTotals part for the first printer, may be null.
	 * @param sumDiscount part for the second printer.
	 * @param devAuto flag passed on to the print task.
	 * @param error optional error passed on to the print task.
	 */
	static final void printPaymentsWithError(final CheckTotals checkTotals, final CheckTotals sumDiscount,
		boolean devAuto, Exception error)
	{
		// When the second part has nothing positive, a zero or missing first part with a cash item
		// of subtype 1 still goes to the combined task; otherwise printChecks handles the first
		// part, resetting directly when it is null.
		if (sumDiscount.total <= 0)
		{
			boolean paid = false;
			if (checkTotals == null || checkTotals.total == 0)
			{
				for (Barcode item : (ArrayList<Barcode>) sumDiscount.items)
				{
					if (item.type == 10 && item.subtype == 1)
					{
						paid = true;
						break;
					}
				}
			}
			if (!paid)
			{
				// false is passed here instead of devAuto.
				printChecks(checkTotals, false);
				return;
			}
		}
		// ReceiptTask gets the second part before the first.
		Runnable task = new ReceiptTask(error, sumDiscount, checkTotals, devAuto);
		Thread th = new Thread(task);
		th.start();
	}

	/**
	 * Adds a cash drawer entry for the selected printer.
	 */
	static final void openDrawer()
	{
		runOnSelectedPrinter(new Runnable() {
			@Override
			public void run() {
				sendDrawerCommand(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				sendDrawerCommand(false);
			}
		});
	}

	private static final void sendDrawerCommand(boolean z) {
		AppContext.checkSession.prepareEntry(0L, 0);
		// Adds a zero amount type 10 entry whose subtype marks the printer: 0 for the first, 1 for
		// the second.
		AppContext.checkSession.addEntry((byte) 10, 0L, 0, (byte) (!z ? 1 : 0), null, false);
	}

	/**
	 * Runs one of two actions; with a second printer the user chooses the printer first.
	 * @param runnable action for the first printer.
	 * @param next action for the second printer.
	 */
	static final void runOnSelectedPrinter(final Runnable runnable, final Runnable next)
	{
		// Without a second printer the first action runs on the caller's thread and its exceptions
		// reach the caller.
		if (!isPrintAllowed())
		{
			runnable.run();
			return;
		}
		final String[] options = {
			AppContext.getResourceString(R.string.printsel_printer1),
			AppContext.getResourceString(R.string.printsel_printer2)};
		Dialogs.showListDialog(AppContext.getResourceString(R.string.printsel_prompt), options, new Dialogs.DialogCallback() {
			@Override
			void onButton1() {
				try {
					// primaryValue holds the chosen index as a Long. 0 runs the first action and any
					// other value runs the second. Errors from the action are shown, not thrown.
					Runnable b = (((Long) primaryValue).intValue() == 0)
							? runnable
							: next;
					b.run();
				} catch (Exception e) {
					Dialogs.showErrorFromException(e);
				}
			}
		});
	}

	/**
	 * Sends check totals to the display sinks.
	 * @param checkTotals check totals to show.
	 * @param discount amount shown with the totals.
	 */
	static final void notifyCheckUpdate(final CheckTotals checkTotals, final long discount)
	{
		// A new thread per update, so callers do not wait for the display.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				synchronized (sinkLock) {
					for (PrintSink s = sinks; s != null; s = s.next) {
						// Only sinks of exactly this class get updates here, while the worker
						// skips them when sending items.
						if (s.getClass() == PrinterSession.SmDisplayPort.class) {
							try {
								s.onGroup(checkTotals, discount);
							} catch (Exception ignored) {}
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends a check item to the display sinks.
	 * @param item check item to show.
	 * @param totalPrice amount shown with the item.
	 */
	static final void notifyItemUpdate(final Barcode item, final long totalPrice)
	{
		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				synchronized (sinkLock) {
					for (PrintSink s = sinks; s != null; s = s.next) {
						if (s.getClass() == PrinterSession.SmDisplayPort.class) {
							try {
								s.onItem(item, totalPrice);
							} catch (Exception ignored) {}
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Finishes a cancelled printer selection and releases the worker hold.
	 */
	static final void releaseAndClose()
	{
		// The screen is told of the cancel, then the hold is released, then the screen is hidden.
		ScreenLoader.afterCancel();
		releaseHold();
		AppContext.currentScreen.onHide();
	}

	/**
	 * Sends a cash in/out request to the selected printer.
	 * @param amount cash amount.
	 * @param param true for the first printer.
	 */
	static final void sendAmount(long amount, boolean param) throws Exception
	{
		(param ? primaryPrinter : secondaryPrinter).cashInOut(amount);
	}

	/**
	 * Sends a cash in/out request to the selected printer with callbacks.
	 * @param amount cash amount.
	 * @param param true for the first printer.
	 * @param pending first callback.
	 * @param next second callback.
	 */
	static final void sendWithCallbacks(long amount, boolean param, Runnable pending, Runnable next)
	{
		(param ? primaryPrinter : secondaryPrinter).cashInOutAsync(amount, pending, next);
	}

	/**
	 * Worker loop: shows queued items on the sinks and printers, idles them when nothing is queued
	 * and pauses while a hold is active.
	 */
	static final void runWorker()
	{
		// The worker compares this id with workerId after every wait and returns once they differ.
		long id = Thread.currentThread().getId();
		// Keep-alive in ms: idle calls come 20000 ms after start, then 30000 ms after each idle
		// pass, and a handled item pushes them to 60000 ms.
		int keepAlive = 60000;
		// Any exception, an interrupt included, ends the worker silently.
		try
		{
			// nanoTime / 1000000 gives a monotonic millisecond clock that wall clock changes do
			// not move.
			long next = System.nanoTime() / 1000000 + 20000;
			while (true)
			{
				Barcode item = null;
				long pending = 0;
				synchronized (workLock)
				{
					if (workerId != id)
						return;
					// An item already waiting is taken at once, with no wait and no hold check.
					item = pendingItem;
					pendingItem = null;
					pending = pendingSum;
					if (item == null)
					{
						while (pendingItem == null)
						{
							long timeout = next - (System.nanoTime() / 1000000);
							// Waits for an item or the idle deadline, but only while no hold is
							// active.
							if (holdCount == 0 && timeout > 0)
							{
								workLock.wait(timeout);

								if (workerId != id)
									return;
							}
							// With no hold, an item, a notify or the deadline ends the wait; a
							// null item then leads to the idle pass.
							if (holdCount == 0)
								break;
							while (holdCount != 0)
							{
								// acknowledge the hold and wait until it is released
								workLock.notifyAll();
								// Parked here until releaseHold drops the count to 0 and notifies.
								workLock.wait();
								if (workerId != id)
									return;
							}

							if (workerId != id)
								return;
							// After a hold ends the idle deadline restarts at the full keep-alive
							// period.
							next = (System.nanoTime() / 1000000) + keepAlive;
						}

						if (workerId != id)
							return;
						item = pendingItem;
						pendingItem = null;
						pending = pendingSum;
					}
				}
				if (item == null)
				{
					next = System.nanoTime() / 1000000 + keepAlive / 2;
					// Idle calls go to every sink and both engines, each error ignored so one
					// device cannot stop the loop.
					for (PrintSink s = sinks; s != null; s = s.next) {
						try {
							s.onIdle();
						} catch (Exception ignored) {}
					}
					if (primaryPrinter != null)
						try {
						primaryPrinter.idle();
					} catch (Exception ignored) {}
					if (secondaryPrinter != null)
						try {
						secondaryPrinter.idle();
					} catch (Exception ignored) {}
				}
				else
				{
					// Items go to every sink except the SmDisplayPort ones and to both engines'
					// applyRounding; if any reports work done, the idle deadline moves out by
					// keep-alive.
					boolean engine = false;
					for (PrintSink s = sinks; s != null; s = s.next) {
						if (s.getClass() == PrinterSession.SmDisplayPort.class)
							continue;
						try {
							engine |= s.onItem(item, pending);
						} catch (Exception ignored) {}
					}
					if (primaryPrinter != null)
						try {
						engine |= primaryPrinter.applyRounding(item, pending);
					} catch (Exception ignored) {}
					if (secondaryPrinter != null)
						try {
						engine |= secondaryPrinter.applyRounding(item, pending);
					} catch (Exception ignored) {}
					if (engine)
						next = System.nanoTime() / 1000000 + keepAlive;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows the date and time on a sink.
	 * @param engine sink to write to.
	 * @param headline number of display lines (2, 4 or 5).
	 * @param multiline display width.
	 */
	static final void printDateTime(PrintSink engine, int headline, int multiline)
	{
		try {
			// Nothing is shown while the check session is silent.
			if (AppContext.checkSession.silent)
				return;

			long s0 = System.currentTimeMillis();
			// 2 rows: date and time; 4 rows: app name, weekday, date, time; 5 rows: the same on
			// rows 1, 3, 4 and 5, leaving row 2 alone; other counts write nothing.
			if (headline == 2)
			{
				engine.writeLine(-2, null);
				engine.writeLine(1, StringUtils.center(StringUtils.formatDate(s0), multiline));
				// The leading space of the pattern becomes part of the centered text.
				engine.writeLine(2, StringUtils.center(new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(s0), multiline));
			}
			else if (headline == 4)
			{
				engine.writeLine(-2, null);
				engine.writeLine(1, StringUtils.center(AppContext.getResourceString(R.string.sSMPos), multiline));
				engine.writeLine(2, StringUtils.center(new SimpleDateFormat("EEEE", Locale.getDefault()).format(s0), multiline));
				engine.writeLine(3, StringUtils.center(StringUtils.formatDate(s0), multiline));
				engine.writeLine(4, StringUtils.center(new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(s0), multiline));
			}
			else if (headline == 5)
			{
				engine.writeLine(-2, null);
				engine.writeLine(1, StringUtils.center(AppContext.getResourceString(R.string.sSMPos), multiline));
				engine.writeLine(3, StringUtils.center(new SimpleDateFormat("EEEE", Locale.getDefault()).format(s0), multiline));
				engine.writeLine(4, StringUtils.center(StringUtils.formatDate(s0), multiline));
				engine.writeLine(5, StringUtils.center(new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(s0), multiline));
			}
			else return;
			engine.writeLine(-1, null);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Always the primary engine, with inverse false, no text and ret true.
	 */
	static final void printList(ArrayList list) throws Exception
	{
		printListSynced(true, list, false, null, true);
	}

	/**
	 * Sends a list of rows to a printer under a worker hold.
	 * @param param true for the first printer.
	 * @param list rows to print.
	 * @param inverse flag passed to the printer.
	 * @param str text passed to the printer.
	 * @param ret flag passed to the printer.
	 */
	static final void printListSynced(boolean param, ArrayList list, boolean inverse, String str, boolean ret) throws Exception
	{
		// The hold parks the worker before printing and the finally block releases it even when
		// printing throws, keeping holds balanced.
		pauseWorker();
		try
		{
			PrintEngine printer = param ? primaryPrinter : secondaryPrinter;
			printer.printItems(list, inverse, str, ret);
		}
		finally
		{
			releaseHold();
		}
	}

	/**
	 * Stops printing on the selected printer.
	 */
	static final void stopBothPrinters()
	{
		runOnSelectedPrinter(new Runnable() {
			@Override
			public void run() {
				// Only the engine the user picks is stopped, or the primary one when there is no
				// second printer.
				primaryPrinter.stopPrinting();
			}
		}, new Runnable() {
			@Override
			public void run() {
				secondaryPrinter.stopPrinting();
			}
		});
	}

	/**
	 * Runs a report action on the selected printer.
	 * @param action report action to execute.
	 * @param s0 first callback.
	 * @param s1 second callback.
	 * @param args action arguments.
	 */
	static final void sendCommandToBoth(final PrintAction action, final Runnable s0, final Runnable s1, final Object... args)
	{
		runOnSelectedPrinter(new Runnable() {
			@Override
			public void run() {
				// The action, callbacks and arguments go unchanged to the chosen engine.
				primaryPrinter.runReport(action, s0, s1, args);
			}
		}, new Runnable() {
			@Override
			public void run() {
				secondaryPrinter.runReport(action, s0, s1, args);
			}
		});
	}

	/**
	 * Runs a Z-report; with a second printer it runs there first and then on the first printer.
	 * @param s0 first callback, run directly when no printer is set up.
	 * @param s1 second callback.
	 * @param ret flag passed to the report.
	 */
	static final void runOrQueue(final Runnable s0, final Runnable s1, final boolean ret)
	{
		if (s0 != null)
		{
			// With no printer and no fiscal server (type 0) on the first slot and at most one on the second,
			// s0 runs directly and no report is printed.
			if (AppContext.zReportSettings.printerType == 0
					&& AppContext.zReportSettings.type == 0
					&& AppContext.zReportSettingsAlt.printerType <= 1)
			{
				s0.run();
				return;
			}
		}
		// A second printer of type 1 is handled like no second printer: only the primary report
		// runs.
		if (!isPrintAllowed() || AppContext.zReportSettingsAlt.printerType == 1)
		{
			primaryPrinter.runReport(PrintAction.zReport, s0, s1, ret);
			return;
		}
		// The second printer runs first; the primary report is passed as its second callback, so
		// it starts only when the second engine invokes that callback, with TRUE instead of ret.
		secondaryPrinter.runReport(PrintAction.zReport, s0, new Runnable()
		{
			@Override
			public void run() {
				primaryPrinter.runReport(PrintAction.zReport, s0, s1, Boolean.TRUE);
			}
		}, ret);
	}

	/**
	 * Runs a task on the main thread after releasing the controller lock.
	 */
	static class DeferredTask implements Runnable
	{
		/**
		 * Task to run on the main thread; when null only the unlock happens.
		 */
		private Runnable doLater = null;
		DeferredTask(Runnable param)
		{
			doLater = param;
		}
		@Override
		public void run()
		{
			// Off the main thread the task reposts itself, so the unlock and doLater always run on
			// the main thread.
			boolean isUIThread = MainController.isOffMainThread();
			if (isUIThread)
				MainController.postToMain(this);
			else
			{
				// Pairs with a MainController.lock taken by the caller; the unlock happens even
				// when doLater is null.
				MainController.unlock();

				Runnable msg = doLater;
				if (msg != null)
					msg.run();
			}
		}
	}
}
