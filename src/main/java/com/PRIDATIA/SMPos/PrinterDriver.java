package com.PRIDATIA.SMPos;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Base of every receipt printer driver. A driver is made by its AppContext.DeviceHandler over the
 * engine's outer Channel (handleEvent(channel, settings)); it keeps its own inner channel in link,
 * whose startTransport opens the device. PrintEngine drives a check through startCheckType,
 * printItem / printItemWithTags, addDiscount, addPayment and closeCheck (cancelCheck on failure),
 * and everything else through the other operations. As a PrintSink the driver also shows the
 * current item and totals on the device's own display (onIdle, onItem, onGroup, writeLine).
 */
abstract class PrinterDriver extends ReceiptPrinter.PrintSink
{
	/**
	 * Means of payment, in the order of the payment record types 10 to 14 (cash, check, card,
	 * credit, other) plus two more device slots.
	 */
	enum PaymentType
	{
		Cash, Card, Check, Credit, Ext1, Ext2, Ext3
	}

	/**
	 * Inner channel of the driver, null for drivers without a device link (PDF).
	 */
	Channel link = null;

	/**
	 * Settings of the printer slot this driver prints for.
	 */
	AppContext.ZReportSettings config = null;

	@Override
	void onStart()
	{
	}

	@Override
	void onFinish()
	{
	}

	/**
	 * Called once after the link is open, before the first document.
	 */
	void init() throws Exception
	{
	}

	/**
	 * Opens a fiscal check: type 0 a sale, 1 a refund.
	 */
	abstract void startCheckType(String header, int type);

	abstract void printItem(Basket.ItemRecord item, long quantity, long price);

	/**
	 * Sale line with its marking codes; drivers without code support print the plain line.
	 */
	void printItemWithTags(Basket.ItemRecord item, long quantity, long price, ArrayList tags)
	{
		printItem(item, quantity, price);
	}

	/**
	 * A negative amount is a discount, a positive one a markup.
	 */
	abstract void addDiscount(long amount, boolean onItem, boolean percent, String label);

	abstract void addPayment(long amount, PaymentType type, String info);

	/**
	 * Closes the open check; devices that close on the final payment need nothing here.
	 */
	void closeCheck()
	{
	}

	abstract void cancelCheck() throws Exception;

	/**
	 * Cash in for a positive amount, cash out for a negative one.
	 */
	abstract void cashInOut(long amount) throws Exception;

	abstract void printLine(String text);

	/**
	 * Prints a QR payload.
	 */
	abstract void printRaw(String data) throws Exception;

	/**
	 * Non-fiscal text line; a null text ends the non-fiscal document.
	 */
	abstract void printStyledLine(String text, boolean center, boolean bold, boolean wide) throws InterruptedException, JSONException;

	abstract int getLineWidth();

	abstract int getWidthFor(boolean wide);

	abstract boolean supportsAction(PrintAction action);

	/**
	 * Runs a device action; onDone runs after it succeeded.
	 */
	abstract void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception;

	abstract boolean isReady();

	abstract void kickDrawer();

	abstract void finish();
}
