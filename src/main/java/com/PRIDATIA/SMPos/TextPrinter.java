package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Base of the non-fiscal printers (ESC/POS, PDF, printer services, terminal printers). They only
 * print lines, so every fiscal operation is laid out here as text: a document is a block opened
 * by beginBlock, filled through addLine and closed by flushBody. Subclasses render addLine and
 * their hooks and call super.addLine at the end of their own addLine.
 */
abstract class TextPrinter extends PrinterDriver
{
	/**
	 * Characters per line in normal print.
	 */
	int lineWidth = 32;

	/**
	 * True while a check is printed; lines then belong to checkLines, else to reportLines.
	 */
	boolean inCheck = false;

	/**
	 * Lines of the last check, kept for printLast.
	 */
	ArrayList checkLines = new ArrayList();

	/**
	 * Lines of the last document that was not a check.
	 */
	ArrayList reportLines = new ArrayList();

	/**
	 * Type of the open check (0 sale, 1 refund), -1 with no check open.
	 */
	private int checkType = -1;
	private long checkTotal;
	private long checkPaid;
	private boolean blockOpen = false;
	private int blockLines = 0;

	/**
	 * Prints what the block collected and feeds the paper.
	 */
	abstract void flushBody();

	abstract boolean isBusy();

	/**
	 * Starts a document; the printers put their logo here.
	 */
	void beginBlock()
	{
		loadLogo();
	}

	/**
	 * Loads the logo printed at the top of each document, for printers that have one.
	 */
	void loadLogo()
	{
	}

	/**
	 * Common end of every printed line: counts the lines of the open block.
	 */
	void addLine(String text, boolean centered, boolean bold, boolean wide)
	{
		blockLines++;
		(inCheck ? checkLines : reportLines).add(new PrintLine(text, centered, bold, wide));
	}

	final void addTextLine(String text)
	{
		addLine(text, false, false, false);
	}

	/**
	 * Advances the paper by one empty line.
	 */
	void feed()
	{
		addTextLine("");
	}

	/**
	 * Prints a QR payload; printers without graphics print its text.
	 */
	void addQrCode(String data)
	{
		addLine(data, true, false, false);
	}

	/**
	 * Prints a ready image; printers without graphics leave it out.
	 */
	void printBitmap(Bitmap bitmap)
	{
	}

	/**
	 * Lets a printer rearrange a line list before it is printed (QR codes with their labels).
	 */
	ArrayList prepareLines(ArrayList lines) throws Exception
	{
		return lines;
	}

	/**
	 * Prints a list of PrintLines at once and returns what is left to print (null for nothing).
	 */
	ArrayList printBuffered(ArrayList jobs)
	{
		emitLines(jobs);
		return null;
	}

	/**
	 * Prints a stored document in the printer's own format; false leaves it to the line path.
	 */
	boolean printDocument(ActionGate document, long number)
	{
		return false;
	}

	/**
	 * Whether the printer reports its paper state.
	 */
	boolean supportsStatus()
	{
		return false;
	}

	/**
	 * Opens a document block once; later calls while it is open do nothing.
	 */
	final void openBlock()
	{
		if (blockOpen)
			return;
		blockOpen = true;
		blockLines = 0;
		beginBlock();
	}

	/**
	 * Closes the open block and has it printed.
	 */
	final void closeBlock()
	{
		if (!blockOpen)
			return;
		blockOpen = false;
		flushBody();
	}

	/**
	 * Prints one PrintLine: an image through printBitmap, a QR line through printRaw, a spacer as
	 * an empty line, text laid out in the line width.
	 */
	final void emitLine(PrintLine line)
	{
		try
		{
			if (line.image != null)
			{
				printBitmap(line.image);
				return;
			}
			if (line.hidden)
			{
				printRaw(line.text);
				return;
			}
			// The logo marker is taken care of by beginBlock.
			if (line.disabled)
				return;
			if (line.spacer)
			{
				feed();
				return;
			}
			for (String row : line.layout(lineWidth, false))
				addLine(row, line.centered, line.bold, line.italic);
		}
		catch (Throwable t)
		{
			throw TextPrinter.<RuntimeException>rethrow(t);
		}
	}

	final void emitLines(ArrayList lines)
	{
		for (Object o : lines)
			emitLine((PrintLine) o);
	}

	/**
	 * Prints a PrintLine list as one document; with check set the lines count as a check.
	 */
	static final void printLines(ArrayList lines, TextPrinter printer, boolean check) throws Exception
	{
		boolean wasCheck = printer.inCheck;
		printer.inCheck = check;
		if (check)
			printer.checkLines.clear();
		else
			printer.reportLines.clear();
		try
		{
			printer.openBlock();
			ArrayList list = printer.prepareLines(new ArrayList(lines));
			printer.emitLines(list);
			printer.closeBlock();
		}
		finally
		{
			printer.inCheck = wasCheck;
		}
	}

	private void line(String left, String right)
	{
		emitLine(new PrintLine(left, right));
	}

	private void line(String text, boolean centered, boolean bold, boolean wide)
	{
		emitLine(new PrintLine(text, centered, bold, wide));
	}

	@Override
	void onIdle()
	{
	}

	@Override
	boolean onItem(CacheSyncer.Barcode item, long remaining)
	{
		return false;
	}

	@Override
	boolean onGroup(CacheSyncer.CheckTotals totals, long remaining)
	{
		return false;
	}

	@Override
	void startCheckType(String header, int type)
	{
		try
		{
			if (type != 0 && type != 1)
				throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
			// A check left open by a failure is dropped.
			if (checkType >= 0)
				cancelCheck();
		}
		catch (Throwable t)
		{
			throw TextPrinter.<RuntimeException>rethrow(t);
		}
		inCheck = true;
		checkLines.clear();
		checkType = type;
		checkTotal = 0;
		checkPaid = 0;
		openBlock();
		if (header != null && !header.trim().isEmpty())
		{
			for (String s : header.split("\n"))
				line(s, true, false, false);
		}
		if (type == 1)
			line(AppContext.getResourceString(R.string.p_refundcaps), true, true, true);
		emitLine(new PrintLine("-"));
	}

	@Override
	void printItem(Basket.ItemRecord item, long quantity, long price)
	{
		long sum = StringUtils.multiplyPrice(quantity, price);
		line(item.name, "");
		line(StringUtils.formatMoney(price) + " x " + StringUtils.formatQuantity(quantity) + " =",
				StringUtils.formatMoney(sum));
		checkTotal += sum;
	}

	@Override
	void printItemWithTags(Basket.ItemRecord item, long quantity, long price, ArrayList tags)
	{
		printItem(item, quantity, price);
		// The codes of a marked item are printed under it.
		if (tags != null)
		{
			for (Object tag : tags)
				if (tag != null)
					line(String.valueOf(tag), false, false, false);
		}
	}

	@Override
	void addDiscount(long amount, boolean onItem, boolean percent, String label)
	{
		if (amount == 0)
			return;
		// A positive amount is a discount and lowers the total; a negative one is a markup.
		if (label == null || label.isEmpty())
			label = AppContext.getResourceString(amount > 0 ? R.string.discount : R.string.markup);
		line(label, StringUtils.formatMoney(-amount));
		checkTotal -= amount;
	}

	@Override
	void addPayment(long amount, PaymentType type, String info)
	{
		int name;
		switch (type)
		{
		case Cash:
			name = R.string.cash;
			break;
		case Card:
			name = R.string.card;
			break;
		case Check:
			name = R.string.check;
			break;
		case Credit:
			name = R.string.credit;
			break;
		default:
			name = R.string.other;
			break;
		}
		if (checkPaid == 0)
		{
			emitLine(new PrintLine("-"));
			line(AppContext.getResourceString(R.string.summ), StringUtils.formatMoney(checkTotal), true, true);
		}
		line(AppContext.getResourceString(name), StringUtils.formatMoney(amount));
		checkPaid += amount;
	}

	private void line(String left, String right, boolean bold, boolean wide)
	{
		emitLine(new PrintLine(left, right, bold, wide));
	}

	@Override
	void closeCheck()
	{
		if (checkType < 0)
			return;
		if (checkPaid == 0)
		{
			emitLine(new PrintLine("-"));
			line(AppContext.getResourceString(R.string.summ), StringUtils.formatMoney(checkTotal), true, true);
		}
		else if (checkPaid > checkTotal)
			line(AppContext.getResourceString(R.string.change), StringUtils.formatMoney(checkPaid - checkTotal));
		emitLine(new PrintLine("-"));
		line(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false);
		checkType = -1;
		closeBlock();
		inCheck = false;
	}

	@Override
	void cancelCheck() throws Exception
	{
		if (checkType < 0)
			return;
		checkType = -1;
		emitLine(new PrintLine("-"));
		line(AppContext.getResourceString(R.string.term_canceled), true, true, false);
		closeBlock();
		inCheck = false;
	}

	@Override
	void cashInOut(long amount) throws Exception
	{
		if (amount == 0)
			return;
		inCheck = false;
		reportLines.clear();
		openBlock();
		line(AppContext.getResourceString(amount > 0 ? R.string.money_in : R.string.money_out), true, true, true);
		emitLine(new PrintLine("-"));
		line(AppContext.getResourceString(R.string.summ), StringUtils.formatMoney(Math.abs(amount)), true, false);
		line(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false);
		closeBlock();
	}

	@Override
	void printLine(String text)
	{
		openBlock();
		emitLine(new PrintLine(text));
	}

	@Override
	void printRaw(String data) throws Exception
	{
		openBlock();
		addQrCode(data);
	}

	@Override
	void printStyledLine(String text, boolean center, boolean bold, boolean wide)
	{
		// A null text ends the document.
		if (text == null)
		{
			closeBlock();
			return;
		}
		openBlock();
		emitLine(new PrintLine(text, center, bold, wide));
	}

	@Override
	int getLineWidth()
	{
		return lineWidth;
	}

	@Override
	int getWidthFor(boolean wide)
	{
		return wide ? lineWidth / 2 : lineWidth;
	}

	/**
	 * A text printer keeps no fiscal memory; it can only print its last check again.
	 */
	@Override
	boolean supportsAction(PrintAction action)
	{
		return action == PrintAction.printLast && !checkLines.isEmpty();
	}

	@Override
	void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception
	{
		if (!supportsAction(action))
			throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		// The copy goes out as a report, so the kept check stays as it is.
		ArrayList copy = new ArrayList(checkLines);
		copy.add(0, new PrintLine(AppContext.getResourceString(R.string.p_checkcopy), true, true, false));
		printLines(copy, this, false);
		if (onDone != null)
			onDone.run();
	}

	@Override
	boolean isReady()
	{
		return !isBusy();
	}

	@Override
	void kickDrawer()
	{
	}

	/**
	 * Drops a block or check left open, so the next document starts clean.
	 */
	@Override
	void finish()
	{
		blockOpen = false;
		checkType = -1;
		inCheck = false;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
