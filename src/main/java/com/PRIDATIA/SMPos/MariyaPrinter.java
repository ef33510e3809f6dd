/*
 * Drives a fiscal register over a Channel. startCheckType resets an in-memory receipt, then
 * printItem, printLine, addDiscount and addPayment fill it, and closeCheck replays the whole
 * receipt to the device as a series of command frames and confirms that the document counter
 * moved. Commands pass through sendFrame, which lets one command run at a time and calls exchange
 * to build a checksummed frame and read replies until the device reports completion. Data that
 * comes back under the command's own tag lands in buffer, with its size in responseLength. The
 * first exchange after a connect, or after any read failure, redoes a handshake and switches on
 * reply checksum checking.
 */
package com.PRIDATIA.SMPos;

import android.os.AsyncTask;

import com.PRIDATIA.SMPos.AppContext.DeviceHandler;
import com.PRIDATIA.SMPos.AppContext.ZReportSettings;
import com.PRIDATIA.SMPos.DeviceCommands.TerminalDriver.TransactionRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import lombok.SneakyThrows;

// Драйвер фискального регистратора Mariya.
class MariyaPrinter extends PrinterDriver {

	/**
	 * Sent once per handshake, with the single payload byte '1', by the nested exchange call; once
	 * it succeeds handshakeDone becomes true.
	 */
	private static final byte[] initCommand = {'C', 'S', 'I', 'N'};
	private static final byte[] cmdStatus = {'C', 'O', 'N', 'F'};
	private static final byte[] cmdDateTime = {'G', 'E', 'T', 'D'};
	private static final byte[] cmdEndReceipt = {'K', 'A', 'S', 'S'};
	private static final byte[] cmdCashInOut = {'C', 'A', 'I', 'O'};
	private static final byte[] cmdSetOperator = {'U', 'P', 'A', 'S'};
	private static final byte[] cmdPrintById = {'P', 'C', 'N', 'S'};
	private static final byte[] cmdXReport = {'Z', 'R', 'E', 'P'};
	/**
	 * Serves two purposes: it is the command sent for a Z report, and exchange skips any reply
	 * that starts with these bytes while it waits for an answer.
	 */
	private static final byte[] cmdZReport = {'N', 'R', 'E', 'P'};
	private static final byte[] cmdSafeSum = {'C', 'C', 'A', 'S'};
	private static final byte[] cmdSetTime = {'C', 'T', 'I', 'M'};
	private static final byte[] cmdReset = {'C', 'A', 'N', 'S'};
	private static final byte[] cmdAbort = {'C', 'T', 'X', 'T'};
	private static final byte[] cmdSetFlag = {'A', 'R', 'M', 'O'};
	private static final byte[] cmdPrintFiscal = {'F', 'I', 'C', 'D'};
	private static final byte[] cmdPrintNonFiscal = {'B', 'F', 'C', 'D'};
	private static final byte[] cmdSubtotal = {'N', 'L', 'P', 'R'};
	private static final byte[] cmdHeader = {'P', 'R', 'E', 'P'};
	private static final byte[] cmdCompute = {'C', 'O', 'M', 'P'};
	/**
	 * The lowercase bytes keep this tag distinct from cmdCompute and cmdCompleteReply, because
	 * matchesFrame compares bytes exactly.
	 */
	private static final byte[] cmdTotal = {'c', 'o', 'm', 'p'};
	private static final byte[] cmdPrintLast = {'C', 'O', 'P', 'Y'};
	private static final byte[] cmdPrintText = {'T', 'E', 'X', 'T'};
	private static final byte[] cmdPaymentCode = {'P', 'C', 'O', 'D'};
	private static final byte[] cmdDisplay = {'D', 'I', 'S', 'p'};
	private static final byte[] cmdBeginDoc = {'D', 'B', 'E', 'G'};
	private static final byte[] cmdClearDisplay = {'P', 'R', 'T', 'X'};
	private static final byte[] cmdCancelDoc = {'C', 'A', 'N', 'C'};
	private static final byte[] cmdAllReport = {'A', 'R', 'T', 'Z'};
	private static final byte[] cmdIncomePeriod = {'I', 'R', 'E', 'P'};
	private static final byte[] cmdFiscalPeriod = {'F', 'I', 'R', 'P'};
	private static final byte[] cmdAddClient = {'A', 'C', 'L', 'D'};
	private static final byte[] cmdAddDiscount = {'T', 'G', 'C', 'D'};
	private static final byte[] cmdItemCard = {'P', 'S', 'D', 't'};
	/**
	 * The reply that ends an exchange, and also the answer the serial handshake expects to its
	 * probe byte.
	 */
	private static final byte[] cmdReadyReply = {'R', 'E', 'A', 'D', 'Y'};
	/**
	 * exchange accepts this reply at most once, and it must come before cmdDoneReply.
	 */
	private static final byte[] cmdWaitReply = {'W', 'A', 'I', 'T'};
	private static final byte[] cmdWorkReply = {'W', 'R', 'K'};
	private static final byte[] cmdPrintingReply = {'P', 'R', 'N'};
	private static final byte[] cmdDoneReply = {'D', 'O', 'N', 'E'};
	private static final byte[] cmdCompleteReply = {'C', 'O', 'M', 'P'};
	/**
	 * Ignored while waiting, even though it starts with SOFT, because exchange checks it before
	 * isErrorFrame.
	 */
	private static final byte[] cmdRestartReply = {'S', 'O', 'F', 'T', 'R', 'E', 'G', 'I', 'S', 'T'};
	private static final byte[] cmdContinueReply = {'F', 'I', 'S', 'C'};
	/**
	 * Holds PaymentEntry objects. startCheckType creates it, so startCheckType must run before
	 * addPayment, sendCardData or closeCheck.
	 */
	private ArrayList items;
	/**
	 * Written as the cash field of the total frame. addPayment adds here any payment form other
	 * than Card, Check or Credit.
	 */
	private long cashTotal;
	private long cardTotal;
	/**
	 * Sent under payment code '05' only when it is positive.
	 */
	private long checkTotal;
	private long creditTotal; // Сумма оплаты кредитом.
	/**
	 * Number of used slots in entries. startCheckType sets it back to 0, and the slot objects are
	 * then reused rather than reallocated.
	 */
	private int entryCount;
	// Кэш позиций текущего чека.
	private ReceiptItem2[] entries = null;
	private Channel connection;
	private boolean handshakeDone; // Проверять контрольную сумму ответа.
	private byte statusFlagOne; // Первый байт флагов принтера.
	private byte statusFlagTwo; // Второй байт флагов принтера.
	/**
	 * True when status byte 72 is any character other than '0'.
	 */
	private boolean isOpen;
	/**
	 * Set when the first status reply after connect is longer than 148 bytes. It enables the extra
	 * department and tag frames in closeCheck.
	 */
	private boolean extendedStatus; // Расширенный ответ на запрос состояния.
	/**
	 * Document counter from the status reply. closeCheck compares it before and after printing.
	 */
	private long dailyCounter;
	/**
	 * When set, closeCheck sends cmdSetFlag with payload '2' before the header.
	 */
	private boolean hasWarning;
	/**
	 * The first 35 bytes, padded with spaces, become the cmdHeader payload in closeCheck.
	 */
	private String headerText;
	private String lastCardInfo; // Данные последней безналичной оплаты.
	private String serialNumber;
	/**
	 * Filled only on the first status read, because it is guarded by extraBuffer being null.
	 */
	private String fiscalNumber;
	/**
	 * -1 means no document is open, 0 or 1 is the type given to startCheckType, and -2 means a
	 * text document opened by printStyledLine. A value of 0 selects the fiscal item command and
	 * puts the total in the first amount field.
	 */
	private int checkMode = -1;
	/**
	 * readByte clears this on any failure and startTransport clears it on connect, so the next
	 * exchange repeats the handshake.
	 */
	private boolean initialized;
	// Чек закрыт, документ уже напечатан.
	private boolean printDone;
	/**
	 * Sum of item totals, lowered by discounts and raised by markups, in the same units as the
	 * item totals.
	 */
	private long totalAmount; // Накопительная переменная стоимости

	/**
	 * The cast means options must be a ZReportSettings, or a ClassCastException follows. link
	 * receives the replies that readByte consumes, and connection is the underlying port.
	 */
	private MariyaPrinter(Channel connection, Object options) {
		link = new PortListener();
		this.connection = connection;
		config = (ZReportSettings) options;
	}

	// Добавление элемента к кэшу чека.
	private ReceiptItem2 nextEntry() {

		if (entries == null) entries = new ReceiptItem2[1];

		if (entryCount >= entries.length) {

			ReceiptItem2[] replaceList = new ReceiptItem2[entries.length * 2];
			System.arraycopy(entries, 0, replaceList, 0, entries.length);
			entries = replaceList;
		}

		if (entries[entryCount] == null) entries[entryCount] = new ReceiptItem2();

		ReceiptItem2 newEntry = entries[entryCount++];

		newEntry.active = true;
		newEntry.isText = false;
		newEntry.departmentCode = 0;
		newEntry.flags = 0;
		newEntry.extraLines = null;

		return newEntry;
	}

	// Перевод набора байтов в десятичное значение.
	private long parseDigits(byte[] s, int start, int length) {
		long result = s[start++] - '0';
		while (--length > 0) result = result * 10 + s[start++] - '0';
		return result;
	}

	/**
	 * matchesDevice always returns false, so the driver is never chosen by USB identifiers. It is
	 * offered for serial and network ports, with 4545 as the default network port.
	 */
	static DeviceHandler createModel() {
		return new DeviceHandler(6, "Mariya") {
			{
				supportsNetwork = true;
				defaultPort = 4545;
				supportsUsb = false;
				supportsSerial = true;
				hasNetwork = hasNetPort = hasSerialPorts = true;
			}

			@Override
			boolean matchesDevice(short idVendor, short idProduct, String serialNumber) {
				return false;
			}

			@Override
			Object handleEvent(Channel link, Object settings) {
				return new MariyaPrinter(link, settings);
			}
		};
	}

	// Отправка кода командой PCOD (13 цифр передаются как EAN-13).
	private void printTextLine(boolean flags, String text) {

		if (text == null || text.isEmpty()) return;

		byte[] buffer = new byte[46];
		int count = 3;

		buffer[0] = (byte) (flags ? '1' : '0');
		buffer[1] = (byte) '0';

		byte[] bytes = text.getBytes();
		int i = 0;

		if (bytes.length == 13 && text.matches("\\d+")) { // EAN-13

			buffer[2] = 69;
			while (i < 13) buffer[count++] = bytes[i++];

		} else { // Не EAN-13.

			buffer[2] = (byte) '0';

			if (bytes[0] < 'g' || bytes[0] > 'i') {
				buffer[3] = 'h';
				count = 4;
				while (i < bytes.length && i < 16) buffer[count++] = bytes[i++];
			} else while (i < bytes.length && i < 17) buffer[count++] = bytes[i++];
		}

		sendFrame(cmdPaymentCode, buffer, count);
	}

	// Переслать строку целиком, дополненную пробелами до ширины ФР.
	private void printPaddedLine(boolean flags, byte indent, String text) {

		if (text == null || text.isEmpty()) return;

		byte[] buffer = new byte[46];
		int index = 0;

		buffer[index++] = flags ? (byte) '1' : (byte) '0';
		buffer[index++] = (byte) '0';
		buffer[index++] = (byte) indent;

		byte[] bytes = StringUtils.toBytes(text);
		for (int i = 0; i < 43; ++i) {
			if (bytes != null && i < bytes.length) buffer[index++] = bytes[i];
			else buffer[index++] = (byte) ' ';
		}

		sendFrame(cmdPrintText, buffer, index);
	}

	/**
	 * Expects the first 14 reply bytes as ASCII YYYYMMDDhhmmss. The month is reduced by one
	 * because Calendar counts months from zero.
	 */
	private long readDateTime() throws Exception {
		// Отправка/получение данных.
		sendFrame(cmdDateTime, null, 0);
		if (responseLength < 14) throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "9");
		// Разбор ответа.
		int year = (int) parseDigits(buffer, 0, 4);
		int month = (int) parseDigits(buffer, 4, 2) - 1;
		int day = (int) parseDigits(buffer, 6, 2);
		int hour = (int) parseDigits(buffer, 8, 2);
		int minute = (int) parseDigits(buffer, 10, 2);
		int second = (int) parseDigits(buffer, 12, 2);

		Calendar target = Calendar.getInstance();
		target.set(year, month, day, hour, minute, second);

		return target.getTimeInMillis();
	}

	// Переслать код и имя оператора для его допуска к принтеру.
	private void sendOperator(long operatorCode) {

		String operatorName = AppContext.getCurrentName();

		if (operatorName.length() == 10) operatorName = operatorName + ' ';

		byte[] encodedName = StringUtils.toBytes(operatorName);
		byte[] buffer = new byte[46];

		// Передача кода оператора для авторизации на ФР
		writeDigits(operatorCode == -1L ? AppContext.currentTime : operatorCode, buffer, 0, 10);

		// Отправка имени оператора.
		int index = 10;
		for (int i = 0; i < encodedName.length && i < 36; ++i) buffer[index++] = encodedName[i];

		sendFrame(cmdSetOperator, buffer, index);
	}

	// Печать документа из памяти по номеру.
	private void printDocumentById(long id) {

		// Передача кода оператора для авторизации на ФР
		sendOperator(-1L);

		byte[] buffer = new byte[11];
		// Отправка номера документа.
		writeDigits(id, buffer, 0, 10);
		buffer[10] = '0';

		sendFrame(cmdPrintById, buffer, 11);
	}

	// Повтор последнего документа.
	private void printLast4() {

		printDone = false;
		sendFrame(cmdPrintLast, null, 0);
	}

	// Печать отчёта.
	private void sendReport(byte[] command, long operatorCode) {

		printDone = false;

		sendOperator(operatorCode);
		sendFrame(command, null, 0);
	}

	/**
	 * Payload: the start date then the end date, each as YYYYMMDD, 16 bytes in all. The month gets
	 * +1 because Calendar counts from zero. chooser picks the income-period command over the
	 * fiscal-period one.
	 */
	private void sendPeriodReport(long operatorCode, long start, long end, boolean chooser) {

		byte[] buffer = new byte[16];

		sendOperator(operatorCode);

		// Заполнение буфера начальной датой
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(start);
		writeDigits(target.get(Calendar.YEAR), buffer, 0, 4);
		writeDigits(target.get(Calendar.MONTH) + 1, buffer, 4, 2);
		writeDigits(target.get(Calendar.DATE), buffer, 6, 2);

		// Заполнение буфера конечной датой
		target.setTimeInMillis(end);
		writeDigits(target.get(Calendar.YEAR), buffer, 8, 4);
		writeDigits(target.get(Calendar.MONTH) + 1, buffer, 12, 2);
		writeDigits(target.get(Calendar.DATE), buffer, 14, 2);

		// Отправка команды отчёта за период
		sendFrame(chooser ? cmdIncomePeriod : cmdFiscalPeriod, buffer, 16);
	}

	// Запрос на установку времени.
	private void showTimeDialog() throws Exception {

		// Текущее значение
		String deviceTime = StringUtils.formatDateTime(readDateTime());
		// Системное значение
		SimpleDateFormat dataForm = new SimpleDateFormat("HH:mm");
		String currTempl = dataForm.format(System.currentTimeMillis());
		Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), deviceTime, currTempl),
			new Dialogs.DialogCallback() {
				{
					cancelable = true;
				}

				@Override
				void onButton1() {
					syncClock(AppContext.currentTime);
				}
			}
		);
	}

	/**
	 * Runs on the AsyncTask executor so the dialog callback does not block on port I/O; sendFrame
	 * still serializes it with other commands. The payload is HHMMSS, for example 09:05:07 gives
	 * "090507". The masks do not change valid values, because 23 < 32 and 59 < 64. Errors are
	 * shown in a dialog rather than thrown.
	 */
	private void syncClock(long operatorCode) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Переслать код и имя оператора для его допуска к принтеру.
					sendOperator(operatorCode);
					// Текущее системное время
					Calendar target = Calendar.getInstance();
					// Индикаторы времени
					byte hour, min, sec;
					byte[] timeBuffer = new byte[6];
					// Передача значений
					hour = (byte) (target.get(Calendar.HOUR_OF_DAY) & 0x1F);
					timeBuffer[0] = (byte) (hour / 10 + '0');
					timeBuffer[1] = (byte) (hour % 10 + '0');
					min = (byte) (target.get(Calendar.MINUTE) & 0x3F);
					timeBuffer[2] = (byte) (min / 10 + '0');
					timeBuffer[3] = (byte) (min % 10 + '0');
					sec = (byte) (target.get(Calendar.SECOND) & 0x3F);
					timeBuffer[4] = (byte) (sec / 10 + '0');
					timeBuffer[5] = (byte) (sec % 10 + '0');
					// Отправка команды установки времени
					sendFrame(cmdSetTime, timeBuffer, 6);
				} catch (Exception error) {
					Dialogs.showErrorFromException(error);
				}
			}
		});
	}

	/**
	 * The reply must be at least 88 bytes long. The amount in the safe is read as 11 digits
	 * starting at reply offset 55.
	 */
	private void showSafeSum() throws Exception {
		// Авторизация оператора.
		sendOperator(-1L);
		sendFrame(cmdSafeSum, null, 0);
		if (responseLength < 88)
			throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "10");
		Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney(parseDigits(buffer, 55, 11)));
	}

	/**
	 * Known SOFT or HARD codes become a localized message. Any other code is returned as the raw
	 * reply text. For a known code, the last character of the resource text is dropped and the
	 * code is added in parentheses.
	 */
	private String describeStatus(Channel.Packet frame) {
		// Преобразование кадра Mariya в строку.
		String result = new String(frame.data, 0, frame.writePos);
		int rid;
		if (result.equals("HARDPAPER") || result.equals("HARDPOINT"))
			rid = R.string.e_fpmsg_outofpaper;
		else if (result.equals("HARDSENSOR") || result.equals("HARDTIMER") ||
			result.equals("HARDMEMORY") || result.equals("HARDCUTTER") ||
			result.equals("HARDBADHSET"))
			rid = R.string.e_fpmsg_printer; // Ошибки принтера.
		else if (result.equals("HARDLCD") || result.equals("HARDEXTDISP"))
			rid = R.string.e_fpmsg_display; // Обнаружены ошибки дисплея.
		else if (result.equals("HARDUCCLOW")) rid = R.string.e_fpmsg_voltage; // Напряжение питания.
		else if (result.equals("SOFTNREP")) rid = R.string.e_fpmsg_need_zreport; // Не сделан Z-отчет.
		else if (result.equals("SOFT24HOUR")) rid = R.string.e_fpmsg_24hours; // Закрыть смену!
		else if (result.equals("SOFTDIFART")) rid = R.string.e_fpmsg_artchanged;
		else if (result.equals("SOFTBADCS")) rid = R.string.e_fpbadcrc; // Ошибка контрольной суммы.
		else if (result.equals("SOFTpMODEM")) rid = R.string.e_fpmsg_modem; // Ошибки модема.
		else if (result.equals("SOFTpOVER72H")) rid = R.string.e_fpmsg_72hours;
		else if (result.equals("SOFTpNODATA")) rid = R.string.e_fpmsg_noksefdata;
		else if (result.equals("SOFTpNPRSN")) rid = R.string.e_fpmsg_personalization;
		else return result;

		String text = AppContext.getResourceString(rid);
		// Добавить к ошибке её код.
		return text.substring(0, text.length() - 1) + "(" + result + ")";
	}

	// Получение состояния ФР.
	private void readStatus() throws Exception {

		// Отправка/получение данных.
		sendFrame(cmdStatus, null, 0);

		if (responseLength < 148) throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "8");

		// Разбор ответа.
		statusFlagOne = buffer[70];
		statusFlagTwo = buffer[71];
		isOpen = buffer[72] != '0';
		hasWarning = buffer[77] != 0;
		// Счётчик документов.
		dailyCounter = parseDigits(buffer, 90, 12);

		// statusCode is overwritten on every call, and serialNumber is rebuilt from it.
		System.arraycopy(buffer, 102, statusCode, 0, 4);
		serialNumber = new String(statusCode);

		// Эти поля читаются однократно.
		if (extraBuffer == null) {
			extraBuffer = new byte[4];
			System.arraycopy(buffer, 106, extraBuffer, 0, 4);
			fiscalNumber = new String(buffer, 110, 8);
		}
	}

	/**
	 * Payload of the last reply that echoed the command tag, with the 4 tag bytes removed. Only
	 * the first responseLength bytes belong to the current command.
	 */
	private final byte[] buffer = new byte[256];
	private final byte[] statusCode = new byte[4];
	private byte[] extraBuffer = null;
	private int responseLength; // Длина ответа.
	/**
	 * Together with frameIndex, this is readByte's cursor into the packets queued on link.
	 * sendFrame and exchange recycle the packet and null it before each new command.
	 */
	private Channel.Packet currentFrame = null; // Текущий пакет.
	private int frameIndex = 0; // Чтение полученного пакета.

	// Сравнение принятых данных.
	private boolean matchesFrame(Channel.Packet packet, byte[] buffer) {

		if (packet.writePos < buffer.length) return false;

		for (int i = 0; i < buffer.length; ++i) if (packet.data[i] != buffer[i]) return false;

		return true;
	}

	// Проверка принятой посылки на ошибку.
	private boolean isErrorFrame(Channel.Packet packet) {

		if (packet.writePos <= 4) return false;

		if (packet.data[0] == (byte) 'S')
			return packet.data[1] == (byte) 'O' && packet.data[2] == (byte) 'F' && packet.data[3] == (byte) 'T';
		else
			return packet.data[0] == (byte) 'H' && packet.data[1] == (byte) 'A' && packet.data[2] == (byte) 'R' && packet.data[3] == (byte) 'D';
	}

	/**
	 * Used as link. readByte waits on its queueLock and takes packets from its receiveQueue.
	 */
	private final class PortListener extends Channel {

		@Override
		Channel.Packet enqueue(Channel.Packet frame) {
			return super.enqueue(frame);
		}

		/**
		 * Sets the serial line parameters, starts the port and, on a network port, sends the host
		 * address and port; an empty host falls back to 127.0.0.1. initialized is cleared so that
		 * readStatus runs the full handshake. The length of that first status reply decides
		 * extendedStatus.
		 */
		@Override
		void startTransport() throws Exception {
			// Общие для всех портов свойства.
			connection.params.speed = 62;
			connection.params.parity = 0;
			connection.params.stopBits = 2;
			connection.startTransport();
			// Сетевой режим.
			if (config.isNetworkPort) {
				String host = config.netIp;
				if (host == null || host.isEmpty()) host = "127.0.0.1";
				connection.write(StringUtils.toAddressBytes(host), config.netPort);
			}
			connected = true;
			// Прочитываем состояние.
			initialized = false;
			readStatus();
			if (responseLength > 148) extendedStatus = true;
			onIdle();
		}

		@Override
		void stopIfConnected() {

			finish();
			try {
				writeLine(1, null);
			} catch (Exception ignored) {
			}

			try {
				connection.sendByte((byte) 0);
			} catch (Exception ignored) {
			}

			connection = null;

			super.stopIfConnected();
		}

		@Override
		void close() {
			connection = null;
			super.close();
		}
	}

	// Отправка пакета в порт.
	private void transmit(Channel.Packet frame, int length) throws Exception {

		frame.writePos = length;
		Channel connection = this.connection;
		if (connection == null) throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
		// Отправляем пакет на порт (в состоянии 2 не отправляется).
		Channel.Packet response = connection.params.type != 2 ? connection.exchange(frame) : null;
		if (response != null) response.recycle();
	}

	// Запись числа десятичными цифрами с ведущими нулями.
	private void writeDigits(long value, byte[] buffer, int start, int length) {
		for (start += length - 1; length > 0; --length, --start) {
			buffer[start] = (byte) (value % 10 + '0');
			value /= 10;
		}
	}

	/**
	 * Returns the next byte of the current packet. When that packet is used up, it waits once, up
	 * to timeout ms (10 s on a network port), for a queued packet. On a timeout or any other
	 * failure it clears initialized and sends a zero byte, so the next exchange repeats the
	 * handshake.
	 */
	private byte readByte(int timeout) throws Exception {

		try {
			if (config.isNetworkPort) timeout = 10000;
			if (connection == null) throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
			// Текущий пакет прочитан - берём следующий.
			if (currentFrame == null || currentFrame.writePos <= frameIndex) {
				synchronized (link.queueLock) {
					if (link.receiveQueue == null) link.queueLock.wait(timeout);
					if (link.receiveQueue != null) {
						// Берем первый из очереди.
						currentFrame = link.receiveQueue;
						link.receiveQueue = link.receiveQueue.next;
					} else throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
				}
				frameIndex = 0;
			}
			return currentFrame.data[frameIndex++];
		} catch (Exception e) {
			initialized = false;
			try {
				connection.sendByte((byte) 0);
			} catch (Exception ignored) {
			}
			throw e;
		}
	}

	// Чтение ответа от контроллера.
	private void readFrame(Channel.Packet frame, int timeout) throws Exception {

		int i1 = 0;
		int m = 0;
		byte b;

		// Пропуск байтов до начала кадра.
		while (i1++ < 256 && (byte) 0xFD != readByte(timeout)) ;
		// Набираем данные до конца кадра.
		while (m < 255) {
			b = readByte(100);
			if (b == (byte) 0xFE) break;
			frame.data[m++] = b;
		}
		// The reply checksum starts from seed 0x2C6A and covers the payload and the 0xFE end byte.
		// It is compared with the next two bytes, low byte first. Every step stays within 16 bits,
		// so no mask is needed.
		if (handshakeDone) {
			// Рассчитываем контрольную сумму (CRC-16).
			int crc = 0x2C6A, x, y;
			for (int n = 0; n < m; ++n) {
				x = crc ^ frame.data[n] & 0xFF;
				y = (x << 4 ^ x) & 0xFF;
				crc = x >> 8 ^ y << 8 ^ y << 3 ^ y >> 4;
			}
			x = crc ^ 0xFE;
			y = (x << 4 ^ x) & 0xFF;
			crc = x >> 8 ^ y << 8 ^ y << 3 ^ y >> 4;
			// Проверяем контрольную сумму.
			int n = readByte(100) & 0xFF;
			n |= (readByte(100) << 8) & 0xFF00;
			if (crc != n) throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) +
				" " + AppContext.getResourceString(R.string.e_fpbadcrc));
		}
		if (m < 4)
			throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "1");
		if ((frame.data[m - 1] & 0xff) != m)
			throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "2");
		frame.writePos = m - 1;
	}

	// Синхронизация, отправка команды и получение ответа.
	@SneakyThrows
	private synchronized void sendFrame(byte[] cmd, byte[] data, int length) {

		if (connection == null) throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));

		try {
			exchange(cmd, data, length);
		} finally {
			// Сбрасываем очередь принятых пакетов.
			link.clearQueue();
			// Рабочий пакет.
			if (currentFrame != null) {
				currentFrame.recycle();
				currentFrame = null;
			}
		}
	}

	// Опрос принтера.
	private void exchange(byte[] cmd, byte[] data, int length) throws Exception {

		Channel.Packet response = null;
		String err = null;
		try {
			if (connection == null) throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
			// Рабочий пакет.
			response = Channel.Packet.obtain();
			byte[] dat = response.data;
			// Handshake, on serial ports only: send 0x01, flush, pause about 300 ms, send 0x55,
			// pause 10 ms, send 0x55 again, and expect READY within 200 ms. A network port skips
			// the probe and only enables protocol checking.
			if (!initialized) {
				// Контрольная сумма ответа пока не проверяется.
				handshakeDone = false;
				if (!config.isNetworkPort) {
					connection.sendByte((byte) 0x01);
					// Очищаем очередь.
					link.clearQueue();
					// Рабочий пакет.
					if (currentFrame != null) {
						currentFrame.recycle();
						currentFrame = null;
					}
					synchronized (response) {
						response.wait(300);
					}
					dat[0] = (byte) 0x55;
					transmit(response, 1);
					synchronized (response) {
						response.wait(10);
					}
					link.waiting = true;
					// Уточняем готовность контроллера.
					transmit(response, 1);
					readFrame(response, 200);
					if (!matchesFrame(response, cmdReadyReply))
						throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "3");
				}
				// Set before the nested call so that the nested exchange skips this branch instead
				// of recursing again.
				initialized = true;
				// Включение контроля протокола.
				dat[0] = (byte) 0x31;
				// Runs while handshakeDone is still false, so its replies are read without
				// checksum checking. The two bytes read after it are discarded, and only then is
				// checksum checking turned on.
				exchange(initCommand, dat, 1);
				readByte(100);
				readByte(100);
				handshakeDone = true;
			}
			// Формирование заголовка пакета.
			dat[0] = (byte) 0xFD;
			int j = 1;
			// Команда и данные.
			for (int k = 0; k < cmd.length; ++k) dat[j++] = cmd[k];
			for (int k = 0; k < length; ++k) dat[j++] = data[k];
			// Длина и конец кадра.
			dat[j] = (byte) j;
			j++;
			dat[j++] = (byte) 0xFE;
			// Рассчитываем контрольную сумму.
			int crc = 0, x, y;
			for (int i = 0; i < j; ++i) {
				x = crc ^ dat[i] & 0xFF;
				y = (x << 4 ^ x) & 0xFF;
				crc = x >> 8 ^ y << 8 ^ y << 3 ^ y >> 4;
			}
			dat[j++] = (byte) crc;
			dat[j++] = (byte) (crc >> 8);
			// Очищаем очередь.
			link.clearQueue();
			// Рабочий пакет.
			if (currentFrame != null) {
				currentFrame.recycle();
				currentFrame = null;
			}
			// Отправляем пакет для обработки.
			link.waiting = true;
			// Reset so that a reply with no echo leaves 0, which makes callers' minimum-length
			// checks fail.
			responseLength = 0;
			transmit(response, j);
			// Получение ответа.
			boolean waitSeen = false, done = false;
			// WAIT may come once; NREP and FISC are skipped; READY ends the loop only after DONE,
			// and otherwise throws with any collected error text; DONE needs an earlier WAIT; PRN,
			// WRK, COMP and SOFTREGIST are ignored. Any other reply must be a SOFT or HARD code,
			// which is collected. Codes collected before a DONE/READY pair are dropped.
			while (true) {
				readFrame(response, 10000);
				if (matchesFrame(response, cmdWaitReply)) {
					if (waitSeen) throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "4");
					waitSeen = true;
				} else if (matchesFrame(response, cmdZReport) || matchesFrame(response, cmdContinueReply)) {
					// Пропускаем.
				} else if (matchesFrame(response, cmd)) {
					responseLength = response.writePos - 4;
					if (responseLength < 0) responseLength = 0;
					if (responseLength > 0) System.arraycopy(response.data, 4, buffer, 0, responseLength);
				} else if (matchesFrame(response, cmdReadyReply)) {
					if (done) break;
					if (err != null)
						throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) + " " + err + ".");
					throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "5");
				} else if (matchesFrame(response, cmdDoneReply)) {
					if (!waitSeen) throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "6");
					done = true;
				} else if (!matchesFrame(response, cmdPrintingReply) && !matchesFrame(response, cmdWorkReply) &&
					!matchesFrame(response, cmdRestartReply) && !matchesFrame(response, cmdCompleteReply)) {
					if (!isErrorFrame(response))
						throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + "7");
					err = err == null ? describeStatus(response) : err + ", " + describeStatus(response);
				}
			}
		} finally {
			if (response != null) response.recycle();
		}
	}

	// Добавление позиции в кэш чека.
	@Override
	void printItem(Basket.ItemRecord entry, long qty, long price) {

		ReceiptItem2 cache = nextEntry();

		cache.active = true;
		cache.discount = 0;
		cache.discountText = null;
		cache.code = entry.code;
		cache.quantity = qty;
		cache.unitPrice = price;
		cache.taxGroup = entry.taxGroup;
		cache.text = entry.name;
		totalAmount += (cache.total = (qty * price + 500) / 1000);
	}

	// Добавление позиции с тегами.
	@Override
	void printItemWithTags(Basket.ItemRecord entry, long qty, long price, ArrayList tags) {

		ReceiptItem2 cache = nextEntry();

		cache.active = true;
		cache.discount = 0;
		cache.discountText = null;
		cache.code = entry.code;
		cache.quantity = qty;
		cache.unitPrice = price;
		cache.taxGroup = entry.taxGroup;
		cache.departmentCode = entry.departmentCode;
		cache.flags = entry.flags;
		cache.text = entry.name;
		if (entry.prefix != null && !entry.prefix.isEmpty() && cache.text.indexOf("#") < 0)
			cache.text = entry.prefix + "#" + cache.text;
		cache.extraLines = tags;

		totalAmount += (cache.total = (cache.quantity * cache.unitPrice + 500) / 1000);
	}

	// Writes a field prefixed with its two-digit length.
	// @return Index after the field.
	int writeText(byte[] buffer, int index, String data, int width) {

		byte[] encoded = StringUtils.toBytes(data);

		int i;
		if (encoded != null && encoded.length > 0) {
			if (encoded.length <= width) {
				buffer[index++] = (byte) (encoded.length / 10 + '0');
				buffer[index++] = (byte) (encoded.length % 10 + '0');
			} else {
				buffer[index++] = (byte) (width / 10 + '0');
				buffer[index++] = (byte) (width % 10 + '0');
			}
			for (i = 0; i < encoded.length && i < width; i++) buffer[index++] = encoded[i];
		} else {
			buffer[index++] = '0';
			buffer[index++] = '1';
			buffer[index++] = ' ';
		}
		return index;
	}

	// Вывод суммы на дисплей покупателя.
	// @param limit Тип строки (2..4), иначе 0.
	@Override
	void writeLine(int limit, String value) {
		if (value == null || value.isEmpty())
			sendFrame(cmdDisplay, null, 0);
		else {
			boolean neg;
			long discount;
			try {
				// Попытка преобразовать строку.
				discount = Long.valueOf(value);
			} catch (Exception ignored) {
				return;
			}
			byte[] message = new byte[12];
			neg = discount < 0;
			if (neg) discount = -discount;
			// Заголовок
			switch (limit) {
				case 2:
					message[0] = '1';
					break;
				case 3:
					message[0] = '2';
					break;
				case 4:
					message[0] = '3';
					break;
				default:
					message[0] = '0';
			}
			message[1] = (byte) (AppContext.displayMode + '1');
			writeDigits(discount, message, 2, 10);
			// Убираем лишние нули.
			for (limit = 0; limit < 7; ++limit) {
				if (message[2 + limit] != (byte) '0') break;
				message[2 + limit] = (byte) ' ';
			}
			if (neg && limit > 0) message[limit + 1] = '-';
			sendFrame(cmdDisplay, message, 12);
		}
	}

	// Очистка дисплея покупателя.
	@Override
	void onIdle() {
		try {
			writeLine(1, null);
		} catch (Exception ignored) {
		}
	}

	// Вывод операции на дисплей покупателя.
	@Override
	final boolean onItem(CacheSyncer.Barcode op, long amount) {
		try {
			if (op.kind == 39) {
				writeLine(1, null);
				return true;
			}
			Long sum;
			switch (op.kind) {
				case 1:
					sum = (op.price * op.quantity + 500L) / 1000L;
					break;
				case 2:
					sum = -(op.price * op.quantity + 500L) / 1000L;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					writeLine(3, Long.toString(amount));
					return true;
				case 9:
					writeLine(1, null);
					return true;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					sum = op.amount;
					break;
				default:
					return false;
			}
			writeLine(1, sum.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	boolean onGroup(CacheSyncer.CheckTotals group, long amount) {
		return false;
	}

	// Вывести строку нефискального документа, при необходимости открыв его.
	@Override
	void printStyledLine(String s, boolean center, boolean br, boolean gap_after) {

		if (checkMode != -2) {
			// Нет содержимого - документ не открываем.
			if (s == null || s.isEmpty()) return;
			sendFrame(cmdAbort, null, 0);
			try {
				sendFrame(cmdCancelDoc, null, 0);
			} catch (Exception ignored) {
			}
			try {
				sendFrame(cmdReset, null, 0);
			} catch (Exception ignored) {
			}
			// Заголовок документа.
			sendOperator(-1L);
			sendFrame(cmdBeginDoc, null, 0);
			checkMode = -2;
		}
		if (s == null || s.isEmpty()) {
			sendFrame(cmdClearDisplay, null, 0);
			checkMode = -1;
		} else {
			String t = s;
			// Центрирование текста.
			if (center && t.length() + 1 < getWidthFor(false))
				t = StringUtils.repeat((getWidthFor(false) - t.length()) / 2, ' ') + t;
			printPaddedLine(false, (byte) 0, t);
		}
	}

	// Ширина строки.
	@Override
	final int getLineWidth() {
		return 43;
	}

	// Ограничение по ширине.
	@Override
	int getWidthFor(boolean center) {
		return 43;
	}

	// Печать чека из кэша.
	@Override
	@SneakyThrows
	void closeCheck() {
		// Shared by the header, item and total frames. An item frame needs at most
		// 24+9+9+6+2+2+9+23+104 = 188 bytes.
		byte[] data = new byte[188];
		// Номер документа до печати.
		readStatus();
		long recNumber = dailyCounter;
		sendOperator(-1L);
		// Отмена возможно открытого документа.
		sendFrame(cmdAbort, null, 0);
		try {
			sendFrame(cmdCancelDoc, null, 0);
		} catch (Exception ignored) {
		}
		try {
			sendFrame(cmdReset, null, 0);
		} catch (Exception ignored) {
		}
		if (hasWarning) {
			data[0] = 0x32;
			sendFrame(cmdSetFlag, data, 1);
		}
		// Заголовок документа.
		int index = 0;

		byte[] buffer = StringUtils.toBytes(headerText);
		for (int i = 0; i < 35; ++i)
			if (buffer != null && i < buffer.length) data[index++] = buffer[i];
			else data[index++] = (byte) ' ';
		sendFrame(cmdHeader, data, index);
		// Stays false until the first item frame is sent; text lines before it get flag '0' and
		// later ones get '1'.
		boolean negative = false;
		for (int i = 0; i < entryCount; ++i) {
			ReceiptItem2 cache = entries[i];
			if (cache.active) {
				// Department codes above 1000, when printBarcode is set and flag bit 4 is clear,
				// are sent as decimal text. Each tag is sent with a two-character length: "0n"
				// below 10 bytes (so "ABC" gives "03ABC"), otherwise "10" and the first 10 bytes.
				// Failures here are swallowed so that the item itself still prints.
				if (extendedStatus) {
					try {
						// Код отдела.
						if (config.printBarcode && cache.departmentCode > 1000 && (cache.flags & 4) == 0) {
							byte[] chooserBuffer = new byte[128], tmp = StringUtils.toBytes("" + cache.departmentCode);
							int k = 0;
							for (int j = 0; j < 128 && j < tmp.length; ++j) chooserBuffer[k++] = tmp[j];
							sendFrame(cmdAddDiscount, chooserBuffer, k);
						}
						// Теги позиции.
						if (cache.extraLines != null) {
							for (String tag : (ArrayList<String>) cache.extraLines) {
								if (tag == null || tag.isEmpty()) continue;
								byte[] chooserBuffer = new byte[12], tmp = StringUtils.toBytes(tag);
								chooserBuffer[0] = (byte) (tmp.length < 10 ? '0' : '1');
								chooserBuffer[1] = (byte) (tmp.length < 10 ? tmp.length + '0' : '0');
								int k = 2;
								for (int j = 0; j < 10 && j < tmp.length; ++j) chooserBuffer[k++] = tmp[j];
								sendFrame(cmdAddClient, chooserBuffer, k);
							}
						}
					} catch (Exception ignored) {
					}
				}
				// Название позиции.
				buffer = StringUtils.toBytes(cache.text);
				int k = 0;
				// The first 24 name bytes go here, padded with spaces. Any bytes beyond 24 are
				// appended after the discount block.
				for (int j = 0; j < 24; ++j)
					if (buffer != null && j < buffer.length) data[k++] = buffer[j];
					else data[k++] = (byte) ' ';

				// Сумма.
				writeDigits(cache.total, data, k, 9);
				k += 9;

				// Цена.
				writeDigits(cache.unitPrice, data, k, 9);
				k += 9;

				// Количество; 1000 (одна единица) передаётся нулём.
				if (cache.quantity == 1000) writeDigits(0, data, k, 6);
				else writeDigits(cache.quantity, data, k, 6);
				k += 6;

				data[k++] = (byte) ('0');
				data[k++] = (byte) ('0');

				// Налоговая группа.
				switch (cache.taxGroup) {
					case 0:
						data[k++] = (byte) (128);
						data[k++] = (byte) (48);
						break;
					case 1:
						data[k++] = (byte) (129);
						data[k++] = (byte) (48);
						break;
					case 2:
						data[k++] = (byte) (130);
						data[k++] = (byte) (48);
						break;
					case 3:
						data[k++] = (byte) (131);
						data[k++] = (byte) (48);
						break;
					case 4:
						data[k++] = (byte) (130);
						data[k++] = (byte) (128);
						break;
					case 5:
						data[k++] = (byte) (130);
						data[k++] = (byte) (129);
						break;
					case 6:
						data[k++] = (byte) (134);
						data[k++] = (byte) (48);
						break;
					case 7:
						data[k++] = (byte) (135);
						data[k++] = (byte) (48);
						break;
					default:
						data[k++] = (byte) (48);
						data[k++] = (byte) (48);
						break;
				}

				// Groups whose second byte is not '0' (groups 4 and 5) also send that pair first
				// as cmdSubtotal.
				if (data[k - 1] != 48) {

					byte[] tail = new byte[2];
					tail[0] = data[k - 2];
					tail[1] = data[k - 1];
					sendFrame(cmdSubtotal, tail, 2);
				}

				writeDigits(cache.code, data, k, 9);
				k += 9;

				// Если нет скидки, оставим нули и сдвинем указатель.
				if (cache.discount == 0) {
					writeDigits(0, data, k, 23);
					k += 23;
				} else {
					byte[] discountBytes;
					if (cache.discount > 0) {
						// Скидка.
						data[k++] = (byte) ('-');
						discountBytes = StringUtils.toBytes(cache.discountText);
						for (int j = 0; j < 13; ++j, ++k)
							if (discountBytes != null && j < discountBytes.length) data[k] = discountBytes[j];
							else data[k] = (byte) ' ';
						writeDigits(cache.discount, data, k, 9);
						k += 9;
					} else {
						// Наценка.
						data[k++] = (byte) ('+');
						discountBytes = StringUtils.toBytes(cache.discountText);
						for (int j = 0; j < 13; ++j, ++k)
							if (discountBytes != null && j < discountBytes.length) data[k] = discountBytes[j];
							else data[k] = (byte) ' ';
						writeDigits(-cache.discount, data, k, 9);
						k += 9;
					}

				}

				// Остаток названия.
				for (int j = 0; j < 104; ++j) if ((j + 24) < buffer.length) data[k++] = buffer[j + 24];
				else break;

				sendFrame(checkMode == 0 ? cmdPrintFiscal : cmdPrintNonFiscal, data, k);
				negative = true;
			}
			// Текстовые строки.
			else {
				if (cache.isText) printTextLine(negative, cache.text);
				else printPaddedLine(negative, (byte) 0, cache.text);
			}
		}

		// Payment entries start at offset 32, after the sale amount (10), the refund amount (10),
		// "00" (2) and cash (10).
		index = 32;
		sendCardData();
		// Сумма продажи или возврата.
		if (checkMode == 0) {
			writeDigits(totalAmount, data, 0, 10);
			writeDigits(0, data, 10, 10);
		} else {
			writeDigits(0, data, 0, 10);
			writeDigits(totalAmount, data, 10, 10);
		}
		data[20] = (byte) '0';
		data[21] = (byte) '0';
		// Сумма наличными.
		writeDigits(cashTotal, data, 22, 10);
		// Безналичные оплаты.
		int number = 1;
		// Each recorded payment adds "0" plus a running number from 1 and then 10 digits. Credit
		// uses code "04" and check payments "05", and each is added only when positive.
		for (PaymentEntry entry : (ArrayList<PaymentEntry>) items) {
			data[index++] = (byte) '0';
			data[index++] = (byte) (number + '0');
			writeDigits(entry.amount, data, index, 10);
			index += 10;
			number++;
		}
		// Сумма в кредит.
		if (creditTotal > 0) {
			data[index++] = (byte) '0';
			data[index++] = (byte) '4';
			writeDigits(creditTotal, data, index, 10);
			index += 10;
		}
		if (checkTotal > 0) {
			data[index++] = (byte) '0';
			data[index++] = (byte) '5';
			writeDigits(checkTotal, data, index, 10);
			index += 10;
		}

		sendFrame(cmdTotal, data, index);
		// Номер документа должен измениться.
		readStatus();
		if (recNumber == dailyCounter) throw new Exception(AppContext.getResourceString(R.string.e_unexpected));

		// Чек напечатан.
		printDone = true;
	}

	// Добавление скидки.
	@Override
	@SneakyThrows
	void addDiscount(long discount, boolean isCheck, boolean denied, String name) {
		boolean discountEnabled = discount > 0;
		String tagname = name == null ? AppContext.getResourceString(discountEnabled ? R.string.pd_discount : R.string.pd_markup) : name;
		if (discount == 0) return;
		if (entryCount == 0 || !denied)
			throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
		// Скидка на чек.
		if (isCheck) {
			// Не превышать общий итог чека.
			if (discount > totalAmount) throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			discount = discount < 0 ? -discount : discount;
			// Доля скидки от итога.
			double cpart = (double) discount / (double) totalAmount;
			totalAmount += discountEnabled ? -discount : discount;
			// Распределение по позициям.
			for (int i = 0; i < entryCount && discount > 0; ++i) if (entries[i].active) {
				long pd, md;
				entries[i].discountText = null;
				pd = (long) ((0.5 + cpart * (double) (entries[i].total - entries[i].discount)));
				md = discount;
				pd = pd > md ? md : pd;
				discount -= pd;
				entries[i].discount += discountEnabled ? pd : -pd;
			}
			if (discount == 0) return;
			// Остаток распределяется по одной копейке.
			for (int r = 0; r < 5; ++r) {
				for (int i = entryCount - 1; i >= 0 && discount > 0; --i) {
					if (entries[i].active) {
						if (discountEnabled) {
							// Позицию не уменьшаем до нуля.
							if (entries[i].total - entries[i].discount < 2) continue;
							entries[i].discount += 1;
						} else entries[i].discount -= 1;
						--discount;
					}
				}
			}

			if (discount != 0) throw new Exception(AppContext.getResourceString(R.string.e_unexpected));

		} else {
			// Скидка на последнюю позицию.
			ReceiptItem2 entry = entries[entryCount - 1];
			if (!entry.active || entry.discount != 0 || entry.total < discount)
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			entry.discount = discount;
			entry.discountText = " " + tagname;
			totalAmount -= discount;
		}
	}

	// Регистрация оплаты.
	@Override
	void addPayment(long sum, PaymentType form, String info) {
		switch (form) {
			case Card:
				cardTotal += sum;
				break;
			case Check:
				checkTotal += sum;
				break;
			case Credit:
				creditTotal += sum;
				break;
			default:
				cashTotal += sum;
				break;
		}
		if (info != null) {
			// Последнее поле строки - номер терминала.
			String[] sa = info.split("\t");
			TransactionRecord card = DeviceCommands.findRecord((byte) 12, Byte.valueOf(sa[sa.length - 1]), info);
			String cardText = card != null ? card.pan : null;
			items.add(new PaymentEntry(sum, card));
			if (cardText != null) lastCardInfo = cardText;
		}
	}

	// Добавление текстовой строки, печатаемой командой PCOD.
	@Override
	void printRaw(String s) {

		ReceiptItem2 cache = nextEntry();

		cache.active = false;
		cache.isText = true;
		cache.text = s;
	}

	// Добавление текстовой строки в чек.
	@Override
	void printLine(String line) {

		ReceiptItem2 cache = nextEntry();

		cache.active = false;
		cache.isText = false;
		cache.text = line;
	}

	// Передача данных безналичных оплат (не более трёх карт).
	void sendCardData() throws Exception {

		byte[] cardBuffer = new byte[600];

		for (int index = 1, text = 0, questions, qty, items = this.items.size(); text < items; ++text) {
			TransactionRecord card = ((PaymentEntry) this.items.get(text)).card;
			if (card == null) continue;
			if (index > 3) {
				throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_toomanycards));
			}
			cardBuffer[0] = cardBuffer[2] = (byte) (index++ + '0');
			cardBuffer[1] = '0';
			questions = 3;
			questions = writeText(cardBuffer, questions, card.acquirer, 32);
			questions = writeText(cardBuffer, questions, ((PaymentEntry) this.items.get(text)).card.authorization, 8);
			// Тип операции.
			if (checkMode == 0) {

				questions = writeText(cardBuffer, questions, AppContext.getResourceString(R.string.p_paymentcaps), 16);

			} else if (checkMode == 1) {

				questions = writeText(cardBuffer, questions, AppContext.getResourceString(R.string.p_refundcaps), 16);
			}
			questions = writeText(cardBuffer, questions, ((PaymentEntry) this.items.get(text)).card.paySystem, 32);
			questions = writeText(cardBuffer, questions, ((PaymentEntry) this.items.get(text)).card.terminalInfo, 6);
			questions = writeText(cardBuffer, questions, ((PaymentEntry) this.items.get(text)).card.amount, 16);
			questions = writeText(cardBuffer, questions, ((PaymentEntry) this.items.get(text)).card.pan, 12);

			for (qty = 0; qty < 10; ++qty) cardBuffer[questions++] = (byte) '0';
			cardBuffer[questions++] = (byte) '1';
			cardBuffer[questions++] = (byte) '1';
			sendFrame(cmdItemCard, cardBuffer, questions);
		}
	}

	// Выполнение операции с параметрами.
	@Override
	void runAction(PrintAction wanted, Runnable success, Runnable failure, Object... notify) throws Exception {

		switch (wanted) {
			case setTime:
				showTimeDialog();
				break;
			case zReport:
				sendReport(cmdZReport, AppContext.currentTime);
				break;
			case xReport:
				sendReport(cmdXReport, AppContext.currentTime);
				break;
			case getSafeSum:
				showSafeSum();
				break;
			case printById:
				printDocumentById((long) notify[0]);
				break;
			case printLast:
				printLast4();
				break;
			case aReportAll:
				sendReport(cmdAllReport, AppContext.currentTime);
				break;
			case periodReportShort:
				sendPeriodReport(AppContext.currentTime, (long) notify[0], (long) notify[1], true);
				break;
			case periodReport:
				sendPeriodReport(AppContext.currentTime, (long) notify[0], (long) notify[1], false);
				break;
			default:
				throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		}
		if (success != null) success.run();
	}

	// Поддерживаемые операции.
	@Override
	final boolean supportsAction(PrintAction action) {
		switch (action) {
			case printLast:
				return printDone;
			case printById:
			case getSafeSum:
			case zReport:
			case xReport:
			case setTime:
			case aReportAll:
			case periodReportShort:
			case periodReport:
				return true;
			default:
				return false;
		}
	}

	// Закрытие.
	@Override
	void finish() {
	}

	@Override
	boolean isReady() {
		return false;
	}

	// Сброс.
	@Override
	void cancelCheck() {

		sendOperator(-1L);
		try {
			sendFrame(cmdAbort, null, 0);
		} catch (Exception ignored) {
		}
		sendFrame(cmdReset, null, 0);
		checkMode = -1;
	}

	// Инкассация/расход наличности.
	@Override
	void cashInOut(long incash) {

		sendOperator(-1);
		byte[] inbuffer = new byte[11];
		// Внесение(+)/вывод(-).
		inbuffer[0] = (byte) (incash > 0 ? 'I' : 'O');
		// Передача суммы.
		writeDigits(incash < 0 ? -incash : incash, inbuffer, 1, 10);
		sendFrame(cmdCashInOut, inbuffer, 11);
	}

	// Открытие документа.
	@Override
	@SneakyThrows
	void startCheckType(String hdr, int ct) {

		if (ct == 0 || ct == 1) {
			checkMode = ct;
			headerText = hdr;
			// Сброс кэша позиций.
			entryCount = 0;
			totalAmount = 0;
			lastCardInfo = null;
			cashTotal = 0;
			cardTotal = 0;
			checkTotal = 0;
			creditTotal = 0;
			items = new ArrayList<>();
		} else throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
	}

	// Открытие денежного ящика.
	@Override
	void kickDrawer() {
		sendFrame(cmdEndReceipt, null, 0);
	}

	/**
	 * Card may be null. sendCardData skips such entries, but closeCheck still writes their amount.
	 */
	private final static class PaymentEntry {

		TransactionRecord card;
		long amount;

		public PaymentEntry(long paid, TransactionRecord card) {
			this.card = card;
			amount = paid;
		}
	}

	/**
	 * One cached receipt line. When active, it is an item with total, unitPrice and quantity (in
	 * thousandths); discount is positive for a discount and negative for a markup. When not
	 * active, text is a line printed by printTextLine if isText is set, otherwise by
	 * printPaddedLine.
	 */
	private static final class ReceiptItem2 {
		boolean active;
		boolean isText;
		String text;
		long total;
		long unitPrice;
		long quantity;
		int taxGroup;
		long code;
		long discount;
		String discountText;
		long departmentCode;
		byte flags;
		ArrayList extraLines;
	}
}
