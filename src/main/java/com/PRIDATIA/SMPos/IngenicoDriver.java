/*
 * Drives a payment terminal through three Android bound services: a payment service for purchases,
 * refunds and voids, a batch service for the settlement close behind the zReport action, and a
 * printer service used by the nested receipt printer. open binds the payment and batch services,
 * and the payment connection binds the printer once it connects. Each operation picks a TID from
 * the payment service's list by merchant index, sends a request, then blocks on a per-operation
 * lock that the service's result listener notifies, while that lock is published in
 * AppContext.activityLock and waitLock. Results become serialized TransactionRecord strings or
 * exceptions with localized messages, and release unbinds all three services.
 */
package com.PRIDATIA.SMPos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.TextPaint;
import android.view.View;

import com.PRIDATIA.SMPos.CacheSyncer.Barcode;
import com.PRIDATIA.SMPos.DeviceCommands.Action;
import com.PRIDATIA.SMPos.DeviceCommands.TerminalDriver;
import com.alnolix.android.device.printer.api.OnPrintResultListener;
import com.alnolix.android.device.printer.api.PrintOptions;
import com.alnolix.android.device.printer.api.Printer;
import com.alnolix.service.batch.BatchCloseRequest;
import com.alnolix.service.batch.BatchService;
import com.alnolix.service.batch.OnBatchCloseResultListener;
import com.alnolix.service.payment.OnTransactionResultListener;
import com.alnolix.service.payment.PaymentData;
import com.alnolix.service.payment.PaymentService;
import com.alnolix.service.payment.TidInfo;
import com.alnolix.service.payment.TransactionActionRequest;
import com.alnolix.service.payment.TransactionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/*
 * Ingenico Android terminal driver.
 *
 * All terminal-specific logic (bindService, batch close,
 * purchase, refund lifecycle) lives here.
 */
class IngenicoDriver extends TerminalDriver {

	/**
	 * Instances come from the handler's getDriver, so each request for a driver yields a fresh,
	 * unbound one.
	 */
	private IngenicoDriver() {}

	static final AppContext.DeviceHandler createDriver() {
		// The handler advertises no port or network settings but does offer print mode, merchant
		// and acquirer settings; the default merchant name "0" is later parsed as TID index 0.
		return new AppContext.DeviceHandler(6, "Ingenico Android") {

			{
				hasPort = false;
				hasNetwork = hasNetPort = hasPortList = false;
				hasPrintMode = hasMerch = hasAcquirer = true;
				defaultMerchName = "0";
			}

			@Override
			TerminalDriver getDriver() {
				return new IngenicoDriver();
			}
		};
	}

	/**** Batch (settlement) service ****/
	private boolean batchBound = false;
	/**
	 * Set by batchConnection once the batch service connects; null before that, after a failed
	 * connect and after a disconnect, which makes runBatchClose report term_notready.
	 */
	private BatchService batchService = null;
	/**
	 * Guards batchDone, batchResult and batchResultList; runBatchClose waits on it and
	 * batchListener notifies it.
	 */
	private final Object batchLock = new Object();
	/**
	 * Set when either service disconnects and cleared again by open.
	 */
	private boolean serviceLost = false;
	private final Object connectLock = new Object();
	private int batchResult;
	private List batchResultList;
	private boolean batchDone;
	/**
	 * Only the first result after a reset is kept, because batchDone short-circuits later calls.
	 * It notifies only when MainController.isLocked() is true; otherwise the waiting thread has to
	 * wake from a timed wait or another notify.
	 */
	private final OnBatchCloseResultListener
		batchListener = new OnBatchCloseResultListener.Stub() {

		@Override
		public void onBatchClosed(int result, List resultList) {
			synchronized (batchLock) {
				if (batchDone) return;
				batchResult = result;
				batchResultList = resultList;
				batchDone = true;
				if (MainController.isLocked()) batchLock.notifyAll();
			}
		}
	};
	private final ServiceConnection
		batchConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			// If the stub conversion or addListener throws, batchService goes back to null, so a
			// half-connected service is never used.
			try {
				batchService = BatchService.Stub.
								asInterface(service);
				batchService.addListener(batchListener);
			} catch (Exception ex) { batchService = null; }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the service and flags the loss under connectLock, wakes any connectLock
			// waiter, then asks DeviceCommands to restart the terminals.
			synchronized (connectLock) {
				batchService = null;
				serviceLost = true;
				connectLock.notifyAll();
				DeviceCommands.restartTerminals();
			}
		}
	};

	@Override
    final boolean supports(Action action) {
        // zReport is the only action this driver accepts.
        switch (action) {
        case zReport:
            return true;
        default:
            return false;
        }
    }

    @Override
    final void runAction(Action action, Runnable deferredAction,
            Runnable onSuccess, Object... params) throws Exception {
        // onSuccess runs only when runBatchClose returns without throwing; every other action
        // throws e_badaction.
        switch (action) {
        case zReport:
			runBatchClose(true);
			if (onSuccess != null) onSuccess.run();
            break;
        default:
            throw new Exception(AppContext.getResourceString(
            					R.string.e_badaction));
        }
    }

	/**
	 * Picks the merchant's TID, asks the batch service to close the batch, then waits in stages
	 * for batchListener; any failure surfaces as an exception with a localized message.
	 */
	private final void runBatchClose(boolean fullReport)
										throws Exception {
		// Local variables
		String tid;
		BatchCloseRequest request;
		List resultList;
		int index;
		PaymentService service;
		BatchService batch;

		// Create request object
		request = new BatchCloseRequest();

		// Validate TID
		service = paymentService;
		if (service == null) {
			throw new Exception(AppContext.getResourceString(
									R.string.term_notready));
		}
		// The payment service's list holds one TidInfo per terminal ID; the batch request borrows
		// the TID from it.
		resultList = service.getTransactions();
		if (resultList == null) {
			throw new Exception(AppContext.getResourceString(
									R.string.e_unexpected) +
									" - empty tids");
		}
		// With merchName "2" and three TIDs the third TID is used; "5" or a negative index throws
		// term_invalid_merch.
		if (isRunningInTerminalApp())
			index = getIntSetting(0);
		else
			index = parseIntOr(config.merchName, 0);
		if (index < 0 || index >= resultList.size())
			throw new Exception(AppContext.getResourceString(
									R.string.term_invalid_merch));

		// Set TID
		tid = ((TidInfo)resultList.get(index)).getTid();
		request.setTid(tid);

		// Set batch type
		HashSet<String> types = new HashSet<String>();
		types.add("com.alnolix.payment.batch.type.BATCH");
		request.setTypes(types);
		// The state is reset under the lock before close is called, and the listener needs the
		// same lock to write, so a result for this close cannot be recorded until this thread
		// starts waiting.
		synchronized (batchLock) {
			batchDone = false;
			batchResult = -1;
			batchResultList = null;
			try {
				batch = batchService;
				if (batch == null) {
					throw new Exception(AppContext.getResourceString(
												R.string.term_notready));
				}
				// Both fields point at batchLock during the wait; the steps after each wait check
				// whether they have been cleared and choose their path from that.
				AppContext.activityLock = batchLock;
				AppContext.waitLock = batchLock;
				// close returns an immediate status; a non-zero value such as 7 throws term_prot
				// followed by " 7".
				batchResult = batch.close(request);
				if (batchResult != 0) {
					throw new Exception(AppContext.getResourceString(
												R.string.term_prot) +
												String.format(" %d",
																batchResult));
				}
				// Wait up to 5000 ms for wake signal
				batchLock.wait(5000);
				// "Deactivate" processing
				if (AppContext.activityLock != null)
					throw new Exception(errorMessage(batchResult));
				// If waitLock is still set the thread waits with no timeout; otherwise it gives
				// the listener up to 2 s if no result has arrived. This is done twice, and if
				// there is still no result, an action button whose click notifies batchLock is
				// installed on the main thread after 20 s and the thread waits without a timeout.
				if (AppContext.waitLock != null) batchLock.wait();
				else if (!batchDone) batchLock.wait(2000);
				// Part 2 if needed
				if (AppContext.waitLock != null) batchLock.wait();
				else if (!batchDone) batchLock.wait(2000);
				// Part 3 if needed
				if (!batchDone) {
					MainController.postDelayedToMain(new Runnable() {
						@Override
						public void run() {
							MainController.setActionButton(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Send "wake" signal
									synchronized (batchLock) {
										batchLock.notifyAll();
									}
								}
							}, null);
						}
					}, 20000);
					batchLock.wait();
				}
			} finally {
				// Reactivate processing
				AppContext.activityLock = null;
				AppContext.waitLock = null;
			}
		}
		// Reaching this point without a listener result means no wake-up carried a result, which
		// is reported as term_timeout.
		if (!batchDone)
			throw new Exception(AppContext.getResourceString(
										R.string.term_timeout));
		// A zero result without a result list is treated as code -11, so errorMessage yields
		// term_prot followed by " -11".
		if (batchResult == 0 && batchResultList == null)
			batchResult = -11;
		if (batchResult != 0) {
			throw new Exception(errorMessage(batchResult));
		}
	}

	/**
	 * The printer fields are static, so every driver instance and the static ReceiptPrinter share
	 * one printer binding and one completion state.
	 */
	private static boolean printerBound = false;
	private static Printer printer = null;
	private static boolean printDone;
	private static int printError;
	private static final Object printLock = new Object();
	/**
	 * onPrintError records the code but leaves printDone false, so printLines reports a failure
	 * that carries that code.
	 */
	private static final OnPrintResultListener
			printListener = new OnPrintResultListener.Stub() {

		@Override
		public void onPrintDone() {
			synchronized (printLock) {
				printDone = true;
				if (MainController.isLocked()) printLock.notifyAll();
			}
		}

		@Override
		public void onPrintError(int code) {
			synchronized (printLock) {
				printError = code;
				if (MainController.isLocked()) printLock.notifyAll();
			}
		}
	};
	/**
	 * A disconnect clears printer and wakes any print waiter, which then finds printDone false and
	 * reports a failure.
	 */
	private static final ServiceConnection
		printerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
										IBinder service) {
			try {
				printer = Printer.Stub.asInterface(service);
			} catch (Exception ex) { printer = null; }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (printLock) {
				printer = null;
				printLock.notifyAll();
			}
		}

	};

	/**** Payment service ****/
	private boolean paymentBound = false;
	/**
	 * Set by paymentConnection; runPayment, rejectPaymentImpl and runBatchClose all read it for
	 * the TID list.
	 */
	private PaymentService paymentService = null;
	/**
	 * Payment result fields guarded by txLock; txData feeds buildReceipt.
	 */
	private PaymentData txData;
	private int txResult;
	private boolean txDone;
	private final Object txLock = new Object();
	/**
	 * Like batchListener, only the first result after a reset is kept, and it notifies only while
	 * MainController.isLocked() is true.
	 */
	private final OnTransactionResultListener
		txListener = new OnTransactionResultListener.Stub() {

		@Override
		public void onTransactionResult(int result, PaymentData data) {
			synchronized (txLock) {
				if (txDone) return;
				txResult = result;
				txData = data;
				txDone = true;
				if (MainController.isLocked()) txLock.notifyAll();
			}
		}

	};
	private final ServiceConnection
		paymentConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			// The printer is bound only after the payment service has connected and accepted the
			// listener; if registerListener throws, paymentService is cleared and bindPrinter is
			// skipped.
			try {
				paymentService = PaymentService.Stub.
									asInterface(service);
				paymentService.registerListener(txListener);
				bindPrinter();
			} catch (Exception ex) { paymentService = null; }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (connectLock) {
				paymentService = null;
				serviceLost = true;
				connectLock.notifyAll();
				DeviceCommands.restartTerminals();
			}
		}
	};

	/**
	 * The same Intent is reused, with its action switched between the two binds. Each bind result
	 * is stored, so a bind that fails is tried again on the next open.
	 */
	@Override
	void open() {
		Intent intent = new Intent();
		intent.setPackage("com.alnolix.aecr");
		if (!paymentBound) {
			intent.setAction("com.alnolix.service.payment.PAYMENT_SERVICE");
			paymentBound = AppContext.appContext.bindService(intent,
										paymentConnection, Context.BIND_AUTO_CREATE);
		}
		if (!batchBound) {
			intent.setAction("com.alnolix.service.batch.BATCH_SERVICE");
			batchBound = AppContext.appContext.bindService(intent,
										batchConnection, Context.BIND_AUTO_CREATE);
		}
		serviceLost = false;
	}

	/**
	 * Static because printerBound and printerConnection are static; a repeated call does nothing
	 * once a bind has succeeded.
	 */
	private final static void bindPrinter() {
		if (!printerBound) {
			Intent i = new Intent();
			i.setPackage("com.alnolix.aecr");
			i.setAction("com.alnolix.android.device.PRINTER");
			printerBound = AppContext.appContext.bindService(i,
							printerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The sign of baseAmount, in minor units, picks the request: 12345 starts a purchase of 123.45
	 * UAH, while -500 sends a refund of 5.00 UAH that carries refNum as "rrn".
	 */
	@Override
	String runPayment(long baseAmount, String refNum)
										throws Exception
	{
        // Local variables
        BigDecimal btemp;
        String tid;
        TransactionRequest tx;
        TransactionActionRequest trx;
        List resultList;
        int index;
        TransactionRecord rec;
        PaymentService service;

        // Get TID
        service = paymentService;
        if (service == null) {
            throw new Exception(AppContext.getResourceString(
                                      R.string.term_notready));
        }
        resultList = service.getTransactions();
        if (resultList == null) {
		    throw new Exception(AppContext.getResourceString(
									R.string.e_unexpected) +
									" - empty tids");
        }
        if (isRunningInTerminalApp())
            index = getIntSetting(0);
        else
            index = parseIntOr(config.merchName, 0);
        // The merchant index selects a TID from the service list. It comes from setting 0 in the
        // terminal app, or else from config.merchName, defaulting to 0. Out of range is an
        // error.
        if (index < 0 || index >= resultList.size())
            throw new Exception(AppContext.getResourceString(
            							R.string.term_invalid_merch));
        // The cast relies on the service list holding TidInfo objects.
        tid = ((TidInfo)resultList.get(index)).getTid();

        // Init request objects
        tx = null;
        trx = null;
        // A zero amount counts as a purchase of 0.00.
        if (baseAmount >= 0) {
        	tx = new TransactionRequest();
            // Set TID
            tx.setReferenceId(tid);
	        // Set action
	        tx.setReference("com.alnolix.payment.PURCHASE");
            // Set amount
            btemp = new BigDecimal(baseAmount);
            // movePointLeft(2) turns minor units into currency units, e.g. 12345 into 123.45.
            btemp = btemp.movePointLeft(2);
            tx.setAmount(btemp);
            // Set currency
            tx.setCurrency(Currency.getInstance("UAH"));
        } else {
			trx = new TransactionActionRequest();
            // Set TID
            trx.setReferenceId(tid);
	        // Set action
	        trx.setReference("com.alnolix.payment.REFUND");
            // Set RRN
            trx.getOrCreateExtraData().putString("rrn", refNum);
            // Set amount
            btemp = new BigDecimal(-baseAmount);
            btemp = btemp.movePointLeft(2);
            trx.setAmount(btemp);
            // Set currency
            trx.setCurrency(Currency.getInstance("UAH"));
        }
        // Uses the same reset, publish and staged-wait protocol as runBatchClose, except that a
        // lock still published after the first wait throws term_timeout.
        synchronized (txLock) {
        	txDone = false;
        	txResult = -1;
        	txData = null;
			try {
				service = paymentService;
	            if (service == null) {
	                throw new Exception(AppContext.getResourceString(
	                                          R.string.term_notready));
	        	}
        		AppContext.activityLock = txLock;
        		AppContext.waitLock = txLock;
				// Purchases go through startTransaction and refunds through performAction; a
				// non-zero immediate status is mapped by errorMessage.
				txResult = (tx != null) ?
						service.startTransaction(tx) :
						service.performAction(trx);
        		if (txResult != 0) {
        			throw new Exception(errorMessage(txResult));
        		}
        		// Wait up to 5000 ms for wake signal
        		txLock.wait(5000);
        		// "Deactivate" processing
        		if (AppContext.activityLock != null)
        			throw new Exception(AppContext.getResourceString(
        										R.string.term_timeout));
       			if (AppContext.waitLock != null) txLock.wait();
       			else if (!txDone) txLock.wait(2000);
       			// Part 2 if needed
       			if (AppContext.waitLock != null) txLock.wait();
       			else if (!txDone) txLock.wait(2000);
       			// Part 3 if needed
       			if (!txDone) {
       				MainController.postDelayedToMain(new Runnable() {
       					@Override
       					public void run() {
       						MainController.setActionButton(new View.OnClickListener() {
       							@Override
       							public void onClick(View v) {
       								// Send "wake" signal
       								synchronized (txLock) {
       									txLock.notifyAll();
       								}
       							}
       						}, null);
       					}
       				}, 20000);
       				txLock.wait();
       			}
			} finally {
				// Reactivate processing
            	AppContext.activityLock = null;
            	AppContext.waitLock = null;
			}
        }
        // A success without payment data becomes code -2, because buildReceipt reads every field
        // from txData.
        if (txDone && txResult == 0 && txData == null) {
        	txResult = -2;
		}
        if (!txDone)
			throw new Exception(AppContext.getResourceString(
										R.string.term_timeout));
		else if (txResult != 0)
        	throw new Exception(errorMessage(txResult));
		// The receipt's rrn is replaced by the caller's refNum before serialization.
		rec = buildReceipt();
		rec.rrn = refNum;
		return serializeRecord(rec);
	}

	/**
	 * Voids an earlier transaction whose serialized record stores the service UUID in receiptHead,
	 * where buildReceipt put it; baseAmount is a positive amount in minor units, and a malformed
	 * UUID makes UUID.fromString throw.
	 */
	@Override
	void rejectPaymentImpl(long baseAmount, String record)
										throws Exception
	{
        TransactionActionRequest trx;

        trx = new TransactionActionRequest();
        // Set TID
        PaymentService service = paymentService;
        if (service == null) {
            throw new Exception(AppContext.getResourceString(
                                      R.string.term_notready));
        }
        List resultList = service.getTransactions();
        if (resultList == null)
            throw new Exception(AppContext.getResourceString(
                                      R.string.e_unexpected) + " - empty tids");
        int index;
        if (isRunningInTerminalApp())
            index = getIntSetting(0);
        else
            index = parseIntOr(config.merchName, 0);
        if (index < 0 || index >= resultList.size())
            throw new Exception(AppContext.getResourceString(
            							R.string.term_invalid_merch));
        String tid = ((TidInfo)resultList.get(index)).getTid();
        trx.setReferenceId(tid);
	    // Set action
	    trx.setReference("com.alnolix.payment.VOID");
	    // Find previous purchase
	    TransactionRecord rec = parseRecord(record);
        // Set UUID
        trx.setUuid(UUID.fromString(rec.receiptHead));
        // Set amount
        BigDecimal btemp = new BigDecimal(baseAmount);
        btemp = btemp.movePointLeft(2);
        trx.setAmount(btemp);
        // Set currency
        trx.setCurrency(Currency.getInstance("UAH"));
        synchronized (txLock) {
        	txDone = false;
        	txResult = -1;
        	txData = null;
			try {
				service = paymentService;
	            if (service == null) {
	                throw new Exception(AppContext.getResourceString(
	                                          R.string.term_notready));
	        	}
        		AppContext.activityLock = txLock;
        		AppContext.waitLock = txLock;
        		txResult = service.performAction(trx);
        		// Unlike runPayment, an immediate non-zero status throws term_prot plus the code,
        		// e.g. " 3", instead of the errorMessage text.
        		if (txResult != 0) {
        			throw new Exception(AppContext.getResourceString(
        										R.string.term_prot) +
        										String.format(" %d", txResult));
        		}
        		// Wait up to 5000 ms for wake signal
        		txLock.wait(5000);
        		// "Deactivate" processing
        		if (AppContext.activityLock != null)
        			throw new Exception(errorMessage(txResult));
       			if (AppContext.waitLock != null) txLock.wait();
       			else if (!txDone) txLock.wait(2000);
       			// Part 2 if needed
       			if (AppContext.waitLock != null) txLock.wait();
       			else if (!txDone) txLock.wait(2000);
       			// Part 3 if needed
       			if (!txDone) {
       				MainController.postDelayedToMain(new Runnable() {
       					@Override
       					public void run() {
       						MainController.setActionButton(new View.OnClickListener() {
       							@Override
       							public void onClick(View v) {
       								// Send "wake" signal
       								synchronized (txLock) {
       									txLock.notifyAll();
       								}
       							}
       						}, null);
       					}
       				}, 20000);
       				txLock.wait();
       			}
			} finally {
				// Reactivate processing
            	AppContext.activityLock = null;
            	AppContext.waitLock = null;
			}
        }
        // Same success-without-data rule as runPayment; on success nothing is returned because a
        // void produces no receipt.
        if (txDone && txResult == 0 && txData == null) {
        	txResult = -2;
		}
        if (!txDone)
			throw new Exception(AppContext.getResourceString(
										R.string.term_timeout));
		else if (txResult != 0)
        	throw new Exception(errorMessage(txResult));
	}

	/**
	 * Each listener is removed before its service is unbound, and a failure there is swallowed so
	 * the unbind still happens. The bound flags are cleared before unbinding, so the next open
	 * binds again.
	 */
	@Override
	void release() {
		try {
			if (paymentBound) {
				try {
					if (paymentService != null)
						paymentService.unregisterListener(txListener);
				} catch (Exception ex) {}
				paymentBound = false;
				AppContext.appContext.unbindService(paymentConnection);
			}
			if (batchBound) {
				try {
					if (batchService != null)
						batchService.removeListener(batchListener);
				} catch (Exception ex) {}
				batchBound = false;
				AppContext.appContext.unbindService(batchConnection);
			}
			if (printerBound) {
				printerBound = false;
				AppContext.appContext.unbindService(printerConnection);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Maps service codes to messages: -1 and 500 give cancelled by user, 502 by card and 501 by
	 * host, while 100 and 101 share the action-not-allowed text. Unknown codes give term_prot plus
	 * the code, e.g. 999 yields term_prot followed by " 999".
	 */
	final String errorMessage(int result) {
		if (result == -1 || result == 500) {
			return AppContext.getResourceString(R.string.term_canc_byuser);
		} else if (result == 502) {
			return AppContext.getResourceString(R.string.term_canc_bycard);
		} else if (result == 501) {
			return AppContext.getResourceString(R.string.term_canc_byhost);
		} else if (result == 101) {
			return AppContext.getResourceString(R.string.term_action_not_allowed);
		} else if (result == 402) {
			return AppContext.getResourceString(R.string.term_cashback_not_allowed);
		} else if (result == 403) {
			return AppContext.getResourceString(R.string.term_cashback_out_of_range);
		} else if (result == 401) {
			return AppContext.getResourceString(R.string.term_currency_not_available);
		} else if (result == 100) {
			return AppContext.getResourceString(R.string.term_action_not_allowed);
		} else if (result == 200) {
			return AppContext.getResourceString(R.string.term_not_found);
		} else if (result == 300) {
			return AppContext.getResourceString(R.string.term_id_nonavailable);
		} else if (result == 301) {
			return AppContext.getResourceString(R.string.term_id_required);
		} else if (result == -1) {
			return AppContext.getResourceString(R.string.term_prot);
		}
		return AppContext.getResourceString(R.string.term_prot) + " " +
				String.valueOf(result);
	}

	/**
	 * Expects a non-null txData, which runPayment ensures with its -2 check.
	 */
	TransactionRecord buildReceipt() {
		// Payment succeeded...
        // Build results
        TransactionRecord result = new TransactionRecord();
        result.acquirer = (StringUtils.isEmpty(config.acquirer) ? null :
        		config.acquirer);
        result.transactionReference = txData.getTransactionReference();
        result.aid = txData.getAid();
        // Converts the amount back to minor units before formatting, e.g. 123.45 becomes 12345.
        result.amount = StringUtils.formatMoney(txData.getAmount().
		                                 movePointRight(2).longValue());
        result.pan = txData.getMaskedPan();
        result.authorization = txData.getAuthorizationCode();
        result.tid = txData.getTid();
        int temp = txData.getCvm();
        // CVM codes 1 and 4 mark the receipt as needing a signature; other codes leave signature
        // unset.
        if (temp == 1 || temp == 4) result.signature = "1";
        temp = txData.getEntryMode();
        // Entry modes 10, 20 and 30 map to "0", "1" and "2"; any other mode leaves cardEntry
        // unset.
        switch (temp) {
        case 10:
        	result.cardEntry = "0";
        	break;
        case 20:
        	result.cardEntry = "1";
        	break;
        case 30:
        	result.cardEntry = "2";
        	break;
        }
        // rejectPaymentImpl reads this UUID back to address the void.
        result.receiptHead = txData.getUuid().toString();
        return result;
	}

	/**
	 * Collects receipt text, QR codes and the logo as ReceiptLine entries, then renders each one
	 * as a bitmap and sends it to the shared printer service when the body is flushed.
	 */
	static final class ReceiptPrinter extends TextPrinter {

		/**
		 * A channel with no transport that reports itself connected as soon as it starts, since
		 * output goes to the printer service and not through the channel.
		 */
		private final static class ReceiptBuffer extends Channel {

			ReceiptBuffer() {
				super();
			}

			@Override
			void startTransport() {
				this.connected = true;
			}

			@Override
			void close() {
				super.close();
			}

		}

		/**
		 * matchesDevice always returns false, so this handler is never chosen for a USB device.
		 */
		static final AppContext.DeviceHandler create() {
			return new AppContext.DeviceHandler(
					12, "Ingenico APOS A8") {

				{
					builtIn = true;
					hasGraphics = true;
					usbDevice = false;
					configurable = false;
				}

				@Override
				Object handleEvent(Channel channel, Object settings) {
					return new ReceiptPrinter(channel, settings);
				}

				@Override
				boolean matchesDevice(short vendorId, short productId,
						String product) {
					return false;
				}
	
			};
		}

		/**
		 * Holds either text with centering, bold and a pixel indent, or a bitmap to print as is.
		 */
		private final static class ReceiptLine {

			String text;
			float indent;
			boolean centered, bold;
			Bitmap image;

			ReceiptLine(String s, boolean c, boolean b) {
				text = s;
				centered = c;
				bold = b;
				image = null;
			}

			ReceiptLine(Bitmap b) { image = b; }

		}

		/**
		 * Null while empty; the add methods create it lazily and flushBody detaches it.
		 */
		ArrayList lines = null;

		private boolean logoLoaded = false;
		private Bitmap logo = null;

		/**
		 * The link is always a new ReceiptBuffer. textWidth 1042 gives 42 characters, while 0, a
		 * negative value or exactly 1000 falls back to 32.
		 */
		ReceiptPrinter(Channel channel, Object settings) {
			super();
			link = new ReceiptBuffer();
			this.config = (AppContext.ZReportSettings)settings;
			int i = this.config.textWidth;
			// Strip the 1000 offset from the line width
			if (i >= 1000) i -= 1000;
			if (i <= 0) i = 32;
			lineWidth = i;
		}

		@Override
		final boolean isBusy() { return false; }

		/**
		 * Detaches the list before printing, so a failed print is not repeated and later lines
		 * start a fresh list.
		 */
		@Override
		final void flushBody() {
			if (lines == null) return;
			ArrayList temp = lines;
			lines = null;
			printLines(temp);
		}

		/**
		 * Rasterizes each line at the pixel width of lineWidth monospace 'W' characters, feeds the
		 * paper, then waits up to 10 s for printListener. A timeout or a print error is rethrown
		 * unchecked.
		 */
		private final void printLines(ArrayList lines) {
			try {
				Rect bounds = new Rect();
				if (printer == null)
					throw new Exception(AppContext.getResourceString(
										R.string.printer) + ": " +
											AppContext.getResourceString(
										R.string.e_fpmsg_printer));
				printer.setMode(0);
				// Calculate line metrics
				TextPaint textp = new TextPaint();
				textp.setTypeface(Typeface.MONOSPACE);
				textp.setColor(Color.BLACK);
				textp.setTextSize(20);
				TextPaint textpb = new TextPaint(textp);
				textpb.set(textp);
				textpb.setFakeBoldText(true);
				// Adding 0.9 before truncating rounds most spacings up, e.g. 23.4 becomes 24.
				int lineHeight = (int)(textp.getFontSpacing() + 0.9);
				String model = StringUtils.repeat(lineWidth, 'W');
				textp.getTextBounds(model, 0, lineWidth, bounds);
				// This local lineWidth is in pixels and shadows the field, which counts
				// characters; this.lineWidth below refers to the field.
				int lineWidth = bounds.right;
				Paint.FontMetrics tpfm = textp.getFontMetrics();
				for (int i = 0; i < lines.size(); i++) {
					ReceiptLine item = (ReceiptLine)lines.get(i);
					if (item.image != null) {
						Printer lineprint;
						Bitmap lineArg;
						PrintOptions opt;
						// A narrower image is centered on a white canvas of full line width, e.g.
						// 200 px on 384 px gets a 92 px offset; a wider image is sent unchanged
						// with different PrintOptions.
						if (item.image.getWidth() < lineWidth) {
							lineArg = Bitmap.createBitmap(lineWidth,
									item.image.getHeight(),
									Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(lineArg);
							c.drawColor(0xFFFFFFFF);
							c.drawBitmap(item.image,
								(float)(lineWidth - item.image.getWidth()) / 2, 0, null);
							lineprint = printer;
							opt = new PrintOptions(0, 0);
						} else {
							lineArg = item.image;
							lineprint = printer;
							opt = new PrintOptions(1, 0);
						}
						lineprint.printBitmap(lineArg, opt);
					} else if (item.text != null && !item.text.isEmpty()) {
						// Text longer than the character width is cut, not wrapped.
						if (item.text.length() > this.lineWidth)
							item.text = item.text.substring(0, this.lineWidth);
						if (item.centered) {
							// Centering padding is computed in characters and scaled to pixels: 20
							// characters on a 32-character line leave 6 characters, i.e. 6/32 of
							// the pixel width.
							float padding = (float)(this.lineWidth -
												item.text.length()) / 2.0f;
							if (padding > 0)
								item.indent = lineWidth * padding / this.lineWidth;
						}
						int cyclelines = 1;
						Bitmap lineArg = null;
						Canvas c = null;
						// Subtracting the negative top metric puts the baseline low enough that
						// ascenders stay inside the bitmap.
						float y = 0 - tpfm.top;
						for (int j = 0; j < cyclelines; j++) {
							lineArg = Bitmap.createBitmap(lineWidth,
									lineHeight, Bitmap.Config.ARGB_8888);
							c = new Canvas(lineArg);
							c.drawColor(0xFFFFFFFF);
							c.drawText(item.text, 0, item.text.length(),
										item.indent, y,
										item.bold ? textpb : textp);
							y += lineHeight;
						}
						printer.printBitmap(lineArg, new PrintOptions(0, 1));
					}
				}
				// The listener is registered and printDone reset under printLock, so the callback
				// cannot record a result before this thread waits.
				printer.feed(5);
				synchronized (printLock) {
					printDone = false;
					printError = 0;
					printer.registerListener(printListener);
					printLock.wait(10000);
				}
				// printError stays 0 when the wait timed out or the printer disconnected.
				if (!printDone)
					throw new Exception(AppContext.getResourceString(
										R.string.printer) + ": " +
											AppContext.getResourceString(
										R.string.e_fpmsg_printer) +
											"(" + printError + ")");
			} catch (Throwable ex) {
				// Lets checked exceptions leave a method that declares none, so flushBody's
				// callers see the original exception.
				throw sneakyThrow(ex);
			}
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(
				Throwable thrown) throws T {
			throw (T) thrown;
		}

		@Override
		final void writeLine(int code, String message) {
		}

		/**
		 * The sdw flag is folded into bold for rendering, and the line is also passed to the
		 * superclass.
		 */
		@Override
		final void addLine(String text, boolean centered, boolean bold,
							boolean sdw) {
			if (lines == null) lines = new ArrayList();
			lines.add(new ReceiptLine(text, centered,
									sdw | bold));
			super.addLine(text, centered, bold, sdw);
		}

		@Override
		final void feed() {
			try {
				// Kicks the drawer only when kickOnPrint is set; errors are ignored.
				if (config.kickOnPrint)
					AppContext.screenHandler.pulse(0, 200);
			} catch (Exception ex) {}
		}

		@Override
		boolean onGroup(CacheSyncer.CheckTotals grp, long pid) {
			return false;
		}

		/**
		 * Adds a 4-module white border on each side and scales 4x without filtering, so a
		 * 21-module code becomes 29x29 and then 116x116 px. Module [i][j] is drawn at x = 4 + i, y
		 * = 4 + j, and nothing is added when encoding returns null.
		 */
		@Override
		final void addQrCode(String data) {
			byte[][] bytes = QrEncoder.encode(data, config.qrLevel);
			if (bytes == null) return;
			Bitmap bm = Bitmap.createBitmap(bytes.length + 8,
					bytes.length + 8, Bitmap.Config.ARGB_8888);
			int[] origcolors = new int[(bytes.length + 8) *
			                           (bytes.length + 8)];
			Arrays.fill(origcolors, 0xFFFFFFFF);
			for (int i = 0; i < bytes.length; i++) {
				for (int j = 0; j < bytes.length; j++) {
					if (bytes[i][j] != 0) origcolors[4 + i + (bytes.length + 8) *
					                        (4 + j)] = 0xFF000000;
				}
			}
			bm.setPixels(origcolors, 0, bytes.length + 8, 0, 0,
					bytes.length + 8, bytes.length + 8);
			bm = Bitmap.createScaledBitmap(bm, 4 * bm.getWidth(),
					4 * bm.getHeight(), false);
			if (lines == null) lines = new ArrayList();
			lines.add(new ReceiptLine(bm));
		}

		@Override
		boolean isReady() {
			return false;
		}

		/**
		 * Uses the first readable file among logo.bmp, logo.png and logo.jpg in the profile
		 * directory. logoLoaded is set before the search, so a missing or undecodable logo is
		 * never looked for again on this instance. Every call appends the loaded logo, and
		 * failures, such as a null decode, are shown through Dialogs.
		 */
		@Override
		void loadLogo() {
			try {
				// Load logo from file if needed
				if (!logoLoaded) {
					logoLoaded = true;
					if (lineWidth == 0) return;
					File logoFile = new File(AppContext.
									getProfileSubdir(""),
												"logo.bmp");
					if (!logoFile.exists() || !logoFile.canRead())
						logoFile = null;
					if (logoFile == null) {
						logoFile = new File(AppContext.
										getProfileSubdir(""),
													"logo.png");
						if (!logoFile.exists() || !logoFile.canRead())
							logoFile = null;
					}
					if (logoFile == null) {
						logoFile = new File(AppContext.
										getProfileSubdir(""),
													"logo.jpg");
						if (!logoFile.exists() || !logoFile.canRead())
							logoFile = null;
					}
					if (logoFile == null) return;
					// Load logo from file if this needed
					FileInputStream logoStream = new FileInputStream(logoFile);
					Bitmap longlogo;
					try {
						longlogo = BitmapFactory.
							decodeStream(logoStream).
								copy(Bitmap.Config.ARGB_8888, true);
					} finally {
						logoStream.close();
					}
					int w = longlogo.getWidth();
					int h = longlogo.getHeight();
					if (w < 1 || h < 1) return;
					logo = longlogo;
				}
				// Assign image line if possible
				if (logo != null) {
					if (lines == null) lines = new ArrayList();
					lines.add(new ReceiptLine(logo));
				}
			} catch (Exception ex) {
				Dialogs.showErrorFromException(ex);
			}
		}

	}

}
