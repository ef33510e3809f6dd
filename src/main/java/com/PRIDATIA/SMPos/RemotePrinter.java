package com.PRIDATIA.SMPos;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A software cash register on a tax server that stands in for a fiscal printer. It registers
 * receipts, cash moves and reports with the server and gives back the lines to print, which the
 * caller sends to the engine's printer (ReceiptPrinter.printListSynced). The engine holds one in
 * PrintEngine.remote while such a register is set up for its printer; callers fall back to the
 * local printer while it is null.
 */
abstract class RemotePrinter
{
	/**
	 * What the server made of a document: the lines to print (PrintLines), the fiscal number it
	 * got, whether it was only stored offline, the data of the check's QR reference and the
	 * document as sent.
	 */
	static final class Result
	{
		ArrayList lines;
		String fiscalNumber;
		boolean offline;
		String checkData;
		String xml;
	}

	/**
	 * Engine of the printer this register belongs to; its settings and slot (isPrimary).
	 */
	PrintEngine device;

	/**
	 * Key under which the register's fiscal record is kept in the check session.
	 */
	String codeBody;

	abstract Result printReceipt(Object document, int lineWidth, boolean dryRun, boolean print) throws Exception;

	abstract Result printCashInOut(long sum, int lineWidth, boolean dryRun) throws Exception;

	abstract Result printShiftReport(boolean zReport, int lineWidth, boolean dryRun) throws Exception;

	abstract Result printPeriodReport(boolean shortForm, long from, long to, int lineWidth, boolean dryRun) throws Exception;

	/**
	 * Text name of tax group code (0 to 7).
	 */
	abstract String errorText(int code);

	/**
	 * State of the register for the sync server, null when there is nothing to report.
	 */
	abstract JSONObject statusJson();

	/**
	 * Whether the register was deleted on the server.
	 */
	abstract boolean isDeleted();

	/**
	 * Characters per line of the printer the results go to.
	 */
	int getWidth(boolean wide)
	{
		return device.getLineWidth(wide);
	}
}
