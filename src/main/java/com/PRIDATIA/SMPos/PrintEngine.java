package com.PRIDATIA.SMPos;

import com.PRIDATIA.SMPos.database.model.Check;

import java.util.ArrayList;

/**
 * One receipt printer slot (primary or secondary). It opens the driver that the chosen printer's
 * DeviceHandler makes over the engine's channel, the same way PrinterManager2 does for labels,
 * and turns checks, line lists, reports and cash moves from ReceiptPrinter into driver calls.
 * The printer type comes from the slot's settings: 0 none, 1 on the first slot the payment
 * device's built-in printer (settings.driver, chosen by DeviceManager) and on the second slot the
 * first slot's printer, any other value the vendorId of a handler in AppContext.deviceHandlers.
 */
final class PrintEngine
{
	final boolean isPrimary;
	final AppContext.ZReportSettings settings;

	/**
	 * Tax-server register standing in for this printer, null while there is none.
	 */
	RemotePrinter remote = null;

	private PrinterDriver driver = null;
	private EngineLink link = null;

	PrintEngine(boolean primary)
	{
		isPrimary = primary;
		settings = primary ? AppContext.zReportSettings : AppContext.zReportSettingsAlt;
	}

	/**
	 * Printer type 14, "payment terminal printer", offered for the second slot only: the built-in
	 * printer of the payment terminal that the app runs on (the handler DeviceManager.selectConfig
	 * puts into the slot's settings.driver, the one the first slot calls type 1) prints for that
	 * slot.
	 */
	static final class DelegatingPrinter
	{
		static final int ID = 14;

		static final AppContext.DeviceHandler createType()
		{
			return new AppContext.DeviceHandler(ID, "Payment terminal printer")
			{
				@Override
				Object handleEvent(Channel channel, Object settings)
				{
					AppContext.DeviceHandler h = ((AppContext.ZReportSettings) settings).driver;
					if (h == null)
						h = AppContext.zReportSettings.driver;
					return h != null ? h.handleEvent(channel, settings) : null;
				}
			};
		}
	}

	/**
	 * Outer channel that owns the transport; what it receives goes to the driver's inner channel.
	 */
	private final class EngineLink extends Channel
	{
		@Override
		void stopIfConnected()
		{
			PrinterDriver d = driver;
			if (d != null && d.link != null)
				d.link.stopIfConnected();
			super.stopIfConnected();
		}

		@Override
		void close()
		{
			PrinterDriver d = driver;
			if (d != null && d.link != null)
			{
				d.link.close();
				driver = null;
			}
			super.close();
		}

		@Override
		Channel.Packet enqueue(Channel.Packet packet)
		{
			PrinterDriver d = driver;
			if (d != null && d.link != null)
				return d.link.enqueue(packet);
			return null;
		}
	}

	/**
	 * Channel the settings page chose: the network entry (TCP; the driver sends the host address
	 * itself), one of the eight numbered serial ports, or a paired Bluetooth printer by name.
	 */
	private Channel.ConnectionParams portParams()
	{
		Channel.ConnectionParams p;
		if (settings.isNetworkPort)
			return new Channel.ConnectionParams((byte) 1, (byte) 4);
		if (settings.portIndex >= 1 && settings.portIndex <= 8)
			return new Channel.ConnectionParams((byte) 0, (byte) 2, settings.portIndex);
		if (settings.portName != null && !settings.portName.isEmpty())
		{
			p = new Channel.ConnectionParams((byte) 2, (byte) 2);
			p.address = settings.portName;
			return p;
		}
		return new Channel.ConnectionParams((byte) 0, (byte) 2, AppContext.one);
	}

	/**
	 * Closes any earlier connection and opens the configured printer. With printer type 0 nothing
	 * is opened.
	 */
	synchronized void initPrinter() throws Exception
	{
		disconnect();

		int type = settings.printerType;
		// Type 1 on the second slot is "same as printer 1": the first engine prints for it.
		if (type == 0 || (type == 1 && !isPrimary))
			return;

		AppContext.DeviceHandler h;
		Channel.ConnectionParams params;
		if (type == 1 || type == DelegatingPrinter.ID)
		{
			// selectConfig also sets settings.driver for the built-in printers it knows.
			params = AppContext.deviceManager != null ? AppContext.deviceManager.selectConfig(settings) : null;
		}
		else
			params = portParams();
		if (type == 1)
			h = settings.driver;
		else
		{
			h = AppContext.deviceHandlers;
			while (h != null && h.vendorId != type)
				h = h.next;
		}
		if (h == null)
			throw new Exception(AppContext.getResourceString(R.string.e_fpunknownmodel));

		EngineLink l = new EngineLink();
		l.params = params;
		link = l;
		try
		{
			PrinterDriver d = (PrinterDriver) h.handleEvent(l, settings);
			if (d == null)
				throw new Exception(AppContext.getResourceString(R.string.e_fpunknownmodel));
			driver = d;
			// Drivers without an inner channel (PDF) need no device. Type 4 subtype 5 is the
			// payment device's service printer, which its driver binds itself.
			if (d.link != null)
			{
				if (params != null && !(params.type == 4 && params.subtype == 5))
				{
					l.requestTransport();
					if (!l.ready)
						l.awaitReady();
					l.resumeTransport();
				}
				d.link.startTransport();
			}
			d.init();
		}
		catch (Exception e)
		{
			disconnect();
			throw e;
		}
	}

	/**
	 * Closes the driver's and the engine's channels; the next print opens them again.
	 */
	synchronized void disconnect()
	{
		PrinterDriver d = driver;
		EngineLink l = link;
		driver = null;
		link = null;
		if (d != null && d.link != null)
		{
			try
			{
				d.link.stopIfConnected();
				d.link.close();
			}
			catch (Exception e)
			{
				AppContext.logError(e);
			}
		}
		if (l != null)
			l.unregister();
	}

	/**
	 * The open driver; a driver whose channel was dropped is opened again.
	 */
	private PrinterDriver openDriver() throws Exception
	{
		if (settings.printerType == 0)
			throw new Exception(AppContext.getResourceString(R.string.e_fpnoprinter));
		if (settings.printerType == 1 && !isPrimary)
			return ReceiptPrinter.getPrimary().openDriver();
		PrinterDriver d = driver;
		if (d == null || (d.link != null && !d.link.connected))
		{
			initPrinter();
			d = driver;
		}
		if (d == null)
			throw new Exception(AppContext.getResourceString(R.string.e_fpnoprinter));
		return d;
	}

	private static ArrayList recordsOf(Object content)
	{
		if (content instanceof CacheSyncer.CheckTotals)
			return ((CacheSyncer.CheckTotals) content).items;
		if (content instanceof ArrayList)
			return (ArrayList) content;
		return null;
	}

	/**
	 * Prints a closed check. Returns 0 when there was nothing to print, 1 when no printer is set
	 * up and the payment is only recorded (emulated), 2 when the check was printed.
	 */
	synchronized int print(Object content, boolean showErr) throws Exception
	{
		ArrayList records = recordsOf(content);
		if (records == null || records.isEmpty())
			return 0;
		if (settings.printerType == 0)
			return 1;
		printRecords(records, true);
		return 2;
	}

	/**
	 * Ends the print job: a text printer prints what it still holds.
	 */
	synchronized void close()
	{
		PrinterDriver d = driver;
		if (d instanceof TextPrinter)
			((TextPrinter) d).closeBlock();
	}

	/**
	 * Registers the check records on the printer; with close false the check stays open. A
	 * failure is shown, not thrown.
	 */
	synchronized void printSaleItems(ArrayList items, boolean close)
	{
		if (settings.printerType == 0 || items == null || items.isEmpty())
			return;
		try
		{
			printRecords(items, close);
		}
		catch (Exception e)
		{
			Dialogs.showErrorFromException(e);
		}
	}

	private static PrinterDriver.PaymentType paymentType(byte type)
	{
		switch (type)
		{
		case 11:
			return PrinterDriver.PaymentType.Check;
		case 12:
			return PrinterDriver.PaymentType.Card;
		case 13:
			return PrinterDriver.PaymentType.Credit;
		case 14:
			return PrinterDriver.PaymentType.Ext1;
		default:
			return PrinterDriver.PaymentType.Cash;
		}
	}

	private static String chargeLabel(CacheSyncer.Barcode r)
	{
		String label;
		if (r.type == 3 || r.type == 4)
			label = AppContext.getResourceString(r.subtype == 1 ? R.string.pd_discountrounding : R.string.pd_discount);
		else
			label = AppContext.getResourceString(r.subtype == 1 ? R.string.pd_markuprounding : R.string.pd_markup);
		// Only the percent kinds 3 and 5 show the percent.
		if (r.type == 3 || r.type == 5)
			label = label + " " + StringUtils.formatPercent(r.percent) + "%";
		return label;
	}

	/**
	 * Walks the check records: 32 opens the check (kinds 1 refund and 3 buying pay money out and
	 * print as refunds), 1 sale lines with the excise codes (37 subtype 16) that follow them, 3 to
	 * 6 discounts and markups, 16 card discounts and bonus payments, 10 to 14 payments, 38 text.
	 * A failure cancels the check on the device. A cash payment opens the drawer.
	 */
	private void printRecords(ArrayList records, boolean close) throws Exception
	{
		PrinterDriver d = openDriver();
		CacheSyncer.Barcode head = null;
		for (Object o : records)
		{
			if (((CacheSyncer.Barcode) o).type == 32)
			{
				head = (CacheSyncer.Barcode) o;
				break;
			}
		}
		int kind = head != null ? head.checkKind : 0;
		boolean cash = false;
		d.startCheckType(head != null ? head.text : null, (kind == 1 || kind == 3) ? 1 : 0);
		try
		{
			for (int i = 0; i < records.size(); i++)
			{
				CacheSyncer.Barcode r = (CacheSyncer.Barcode) records.get(i);
				switch (r.type)
				{
				case 1:
					ArrayList tags = null;
					for (int j = i + 1; j < records.size(); j++)
					{
						CacheSyncer.Barcode n = (CacheSyncer.Barcode) records.get(j);
						if (n.type == 1)
							break;
						if (n.type == 37 && n.subtype == 16 && n.text != null)
						{
							if (tags == null)
								tags = new ArrayList();
							tags.add(n.text);
						}
					}
					if (tags != null)
						d.printItemWithTags(r.product, r.quantity, r.price, tags);
					else
						d.printItem(r.product, r.quantity, r.price);
					break;
				case 3:
				case 4:
					if (r.adjustment != 0)
						d.addDiscount(Math.abs(r.adjustment), false, true, chargeLabel(r));
					break;
				case 5:
				case 6:
					if (r.adjustment != 0)
						d.addDiscount(-Math.abs(r.adjustment), false, true, chargeLabel(r));
					break;
				case 16:
					if (r.cardIndex < 16)
					{
						if (r.adjustment != 0)
							d.addDiscount(Math.abs(r.adjustment), false, true,
									AppContext.getResourceString(R.string.i_paydisc) + " <" + (r.cardIndex + 1) + ">");
					}
					else if (r.amount > 0)
						d.addPayment(r.amount, PrinterDriver.PaymentType.Ext2, AppContext.getResourceString(R.string.i_paybonus));
					break;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// The tendered sum includes the change.
					// a payment with no terminal reference has empty text; the drivers take null for none
					d.addPayment(r.sum + r.surplus, paymentType(r.type), r.text == null || r.text.isEmpty() ? null : r.text);
					if (r.type == 10)
						cash = true;
					break;
				case 38:
					if (r.text != null)
						d.printLine(r.text);
					break;
				default:
					break;
				}
			}
			if (close)
				d.closeCheck();
		}
		catch (Exception e)
		{
			try
			{
				d.cancelCheck();
			}
			catch (Exception ignored)
			{
			}
			throw e;
		}
		if (close && cash)
			d.kickDrawer();
	}

	/**
	 * Prints a copy of a stored check: the lines it was printed with (Check.strings) under the
	 * copy mark; a check stored without lines gets its sum, time and fiscal number.
	 */
	synchronized void printCheck(Check check) throws Exception
	{
		ArrayList lines = new ArrayList();
		lines.add(new PrintLine(AppContext.getResourceString(R.string.p_checkcopy), true, true, false));
		if (check.strings != null && !check.strings.isEmpty())
		{
			for (String s : check.strings)
				lines.add(new PrintLine(s));
		}
		else
		{
			lines.add(new PrintLine(AppContext.getResourceString(R.string.summ), StringUtils.formatMoney(check.checkSum), true, true));
			lines.add(new PrintLine(StringUtils.formatDateTime(check.checkDate), true, false, false));
			if (check.fiscalNumber != null && !check.fiscalNumber.isEmpty())
				lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_fnprro) + " " + check.fiscalNumber, true, false, false));
		}
		printItems(lines, false, check.fiscalNumber, true);
	}

	/**
	 * Prints a PrintLine list as a non-fiscal document. Text printers lay it out themselves;
	 * fiscal printers get it line by line, QR lines through printRaw, and with close a null line
	 * that ends the document. isCheck marks the lines as a check for printLast.
	 */
	synchronized void printItems(ArrayList lines, boolean isCheck, String fiscalNumber, boolean close) throws Exception
	{
		PrinterDriver d = openDriver();
		if (d instanceof TextPrinter)
		{
			TextPrinter.printLines(lines, (TextPrinter) d, isCheck);
			return;
		}
		int width = d.getWidthFor(false);
		for (Object o : lines)
		{
			PrintLine l = (PrintLine) o;
			if (l.hidden)
			{
				d.printRaw(l.text);
				continue;
			}
			// Fiscal printers print no pictures.
			if (l.image != null || l.disabled)
				continue;
			for (String row : l.layout(width, false))
				d.printStyledLine(row, l.centered, l.bold, l.italic);
		}
		if (close)
			d.printStyledLine(null, false, false, false);
	}

	private static Runnable onMain(final Runnable r)
	{
		if (r == null)
			return null;
		return new Runnable()
		{
			@Override
			public void run()
			{
				MainController.postToMain(r);
			}
		};
	}

	/**
	 * Runs a device action off the main thread. When there is
	 * no printer or it cannot do the action, s0 (else s1) goes on on the main thread; otherwise the
	 * driver runs the action and then s1. Errors are shown.
	 */
	void runReport(final PrintAction action, final Runnable s0, final Runnable s1, final Object... args)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					synchronized (PrintEngine.this)
					{
						PrinterDriver d = settings.printerType == 0 ? null : openDriver();
						if (d == null || !d.supportsAction(action))
						{
							Runnable r = s0 != null ? s0 : s1;
							if (r == null)
								throw new Exception(AppContext.getResourceString(R.string.e_badaction));
							MainController.postToMain(r);
							return;
						}
						d.runAction(action, onMain(s0), onMain(s1), args);
					}
				}
				catch (Exception e)
				{
					Dialogs.showErrorFromException(e);
				}
			}
		});
		t.start();
	}

	/**
	 * Runs a device action on the calling thread; as runReport, nothing runs when there is no
	 * printer or it cannot do the action.
	 */
	synchronized void runActionSync(PrintAction action) throws Exception
	{
		PrinterDriver d = settings.printerType == 0 ? null : openDriver();
		if (d == null || !d.supportsAction(action))
			return;
		d.runAction(action, null, null);
	}

	/**
	 * Cash in (positive) or out (negative) on the printer; nothing without a printer.
	 */
	synchronized void cashInOut(long amount) throws Exception
	{
		if (settings.printerType == 0)
			return;
		openDriver().cashInOut(amount);
	}

	/**
	 * cashInOut off the main thread; then next runs on the main thread, or pending when there is
	 * no printer to print it. Errors are shown.
	 */
	void cashInOutAsync(final long amount, final Runnable pending, final Runnable next)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (settings.printerType == 0)
					{
						if (pending != null)
							MainController.postToMain(pending);
						return;
					}
					cashInOut(amount);
					if (next != null)
						MainController.postToMain(next);
				}
				catch (Exception e)
				{
					Dialogs.showErrorFromException(e);
				}
			}
		});
		t.start();
	}

	/**
	 * Idle call of the worker: the printer's own display shows its idle text.
	 */
	synchronized void idle()
	{
		PrinterDriver d = driver;
		if (d != null)
			d.onIdle();
	}

	/**
	 * Shows a check item on the printer's own display; true when it was shown.
	 */
	synchronized boolean applyRounding(CacheSyncer.Barcode item, long remaining)
	{
		PrinterDriver d = driver;
		return d != null && d.onItem(item, remaining);
	}

	/**
	 * Characters per printed line, in wide or normal print (32 and 16 while no printer is open).
	 */
	int getLineWidth(boolean wide)
	{
		PrinterDriver d = driver;
		if (d != null)
			return d.getWidthFor(wide);
		if (settings.printerType == 1 && !isPrimary && ReceiptPrinter.getPrimary() != null)
			return ReceiptPrinter.getPrimary().getLineWidth(wide);
		return wide ? 16 : 32;
	}

	/**
	 * Ends what was left open on the printer: a text printer prints its open block, a fiscal
	 * printer drops a check an interrupted print left open.
	 */
	synchronized void flush() throws Exception
	{
		PrinterDriver d = openDriver();
		if (d instanceof TextPrinter)
			((TextPrinter) d).closeBlock();
		else
			d.cancelCheck();
	}

	/**
	 * Stops the printer: its connection is closed and opened again on the next print.
	 */
	void stopPrinting()
	{
		disconnect();
	}
}
