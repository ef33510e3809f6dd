/*
 * Connects the point-of-sale check to a remote loyalty service over HTTPS form requests. It sets
 * itself up from the store code mask, then looks up and registers bonus cards. It sends a
 * pre-check to get server discounts and coupons, replays them onto the live check, and confirms
 * sales and returns once they are paid. Network work runs on background threads that block in
 * monitor waits until dialog callbacks notify them, so the cashier's retry, offline and cancel
 * choices steer the request loops. A confirm or return that cannot be sent is written to a
 * digits-named file in an offline folder. A single worker thread, coordinated through the static
 * lock, replays those files later, and initByStoreCode must succeed before anything reads the
 * prefixes, base URL or branch.
 */
package com.PRIDATIA.SMPos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModeController
{
	/**
	 * Set to true only after initByStoreCode recognised the store mask and parsed a branch part;
	 * isReady reports it to callers.
	 */
	private static boolean ready;
	/**
	 * Starts true and is set true again by each recognised store branch; isEnabled exposes it.
	 */
	private static boolean enabled = true;
	/**
	 * Main card number prefix. startCardLookup accepts codes that start with it or with the
	 * secondary prefix, the bind dialog requires it on the first field, and the value "202" turns
	 * on the extra balance, top-items and birthday features.
	 */
	private static String cardPrefix;
	/**
	 * Second accepted card prefix; the bind dialog also requires it on the second card field.
	 */
	private static String secondaryCardPrefix;
	/**
	 * Read only by handleBonusCode, which runs only for client type 1; the "202-" store branch
	 * never assigns it.
	 */
	private static String thirdCardPrefix;
	/**
	 * Command paths are appended to it directly in httpRequest, so it has to end with a slash.
	 */
	private static String baseUrl;
	/**
	 * Default user part of the Basic authorization header, used whenever a request passes no token
	 * of its own.
	 */
	private static String apiKey;
	/**
	 * Text of the mask after the dash and before the first dot; sent as branch_id in sale and
	 * return requests.
	 */
	private static String branchId;
	/**
	 * Prefix of the locally generated check numbers. It is either the whole part after the dash
	 * or, in the short-branch case, the part after the dot.
	 */
	private static String checkPrefix;
	/**
	 * Set by tryStartSend so that a second call while a check is being sent does nothing. Only
	 * clearBonusFlag resets it.
	 */
	private static boolean busy;
	/**
	 * Set when the small change was put on the card; applyPendingSync then clears the check once
	 * and resets the flag.
	 */
	private static boolean pendingSync;

	private static final Charset utf8 = Charset.forName("UTF-8");

	/**
	 * Catalogue id of the product used to credit small change to a card. Whether it exists also
	 * decides isBonusAllowed.
	 */
	private static long bonusProductId = 2332L;

	static byte clientType = 0; // 1, 2, 3 - client by store code

	//------------------------ offline request queue ---------------

	private static boolean forceSend = false;
	/**
	 * True while the offline worker thread exists. It is read and written under lock so that
	 * scheduleOfflineSync never starts a second worker.
	 */
	private static boolean workerRunning = false;
	/**
	 * Raised by every scheduleOfflineSync call. If it is set again while the worker is flushing,
	 * the worker makes one more pass instead of ending.
	 */
	private static boolean retryPending = false;
	/**
	 * Guards the queue flags and is also the wait/notify monitor: the worker sleeps on it and
	 * httpRequest wakes it after a response when a forced send is waiting.
	 */
	private static final Object lock = new Object();

	/**
	 * Raw list of Coupon objects rebuilt by applyCoupons from the last pre-check. applyDiscounts
	 * uses it to choose which coupon lines go back onto the check.
	 */
	List coupons;
	/**
	 * True from the start of httpRequest until a response status arrives. Callers read it in catch
	 * blocks: still true means the failure was on the network, false means a local, server or data
	 * error.
	 */
	private boolean requesting = false;
	/**
	 * True once connect() returned. The sale and return loops use it to choose which askRetry
	 * buttons to show.
	 */
	private boolean connected = false;
	/**
	 * fetchCardInfo sets it to false when the matched card has status 3. startLoyaltyCheck passes
	 * it as idOnly to preCheck, so the card credit is only refreshed for such cards.
	 */
	private boolean checkOnly = true;
	/**
	 * Set by applyDiscounts when it rebuilt the check or failed part way, so startLoyaltyCheck
	 * redraws the totals afterwards.
	 */
	private boolean needsRefresh = false;
	/**
	 * Per-position details from the last pre-check response; applyBonusDiscounts and
	 * applyItemBonuses match them to products by prod_code.
	 */
	private JSONArray receiptDetails = null;
	/**
	 * Coupon array from the last pre-check response; applyCoupons turns it into Coupon objects.
	 */
	private JSONArray couponDetails = null;

	//----------------------------------------------------------------------------------------------------

	public static void logToFile(String label)
	{
		// Appends one timestamped line to loyalty_log.txt. On API 19 and later the file sits in a
		// folder under the public Documents directory; before that it sits in a relative folder
		// named "sdcard".
		String dirPath;
		if (Build.VERSION.SDK_INT >= 19)
			dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/SMPosLogs";
		else
			dirPath = "sdcard";
		File logDir = new File(dirPath);
		// Creates the whole folder chain on first use; later calls find it already present.
		if (!logDir.exists())
			logDir.mkdirs();
		File file = new File(dirPath + "/loyalty_log.txt");
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				// I/O errors are reported in an error dialog rather than thrown, so logging never
				// interrupts the request it records.
				Dialogs.showErrorFromException(e);
			}
		}
		try
		{
			// Each entry is Date.toString, two tabs and the label. The writer is opened in append
			// mode and closed on every call, so nothing stays buffered between calls.
			String text = new Date().toString() + "\t\t" + label;
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch (IOException e)
		{
			Dialogs.showErrorFromException(e);
		}
	}

	// Returns 0 - cancel, 1 - save offline, 2 - retry
	private static final int askRetry(Exception error, final boolean showCancel, boolean showRetry, boolean showOffline)
		throws InterruptedException
	{
		// The one-element array is both the result slot and the monitor. The calling thread waits
		// on it below until a button callback stores a value and notifies. The shown callers run
		// this on their own worker threads because it blocks.
		final int[] choice = {0};
		// When no button flag is set, a single cancel slot is still created so the dialog can be
		// closed at all.
		final boolean noButtons = !showCancel && !showRetry && !showOffline;
		// Slot count, for example: cancel off, retry on, offline on gives 2; all three on gives 3;
		// all off gives 1.
		int count = showCancel || noButtons ? 1 : 0;
		if (showRetry)
			count++;
		if (showOffline)
			count++;
		// buttons holds the code each slot stands for, and labels holds a caption for it. Only the
		// offline slot is given a caption here; the other entries stay null.
		int[] buttons = new int[count];
		String[] labels = new String[count];
		int pos;
		if (showCancel || noButtons)
		{
			buttons[0] = 1;
			pos = 1;
		}
		else
			pos = 0;
		// The offline slot follows the cancel slot when there is one, otherwise it comes first.
		if (showOffline)
		{
			labels[pos] = "Offline";
			buttons[pos] = 1;
			pos++;
		}
		// Retry always takes the last slot. Trace: cancel off, retry on, offline on gives buttons
		// {1, 2} and labels {"Offline", null}.
		if (showRetry)
			buttons[pos] = 2;

		Dialogs.DialogCallback callback = new Dialogs.DialogCallback()
		{
			@Override
			void onButton0()
			{
				// When no cancel slot leads the row, button 0 is handled like button 1 and yields
				// 1; otherwise it yields 0 for cancel.
				if (!showCancel && !noButtons)
					onButton1();
				else
				{
					synchronized (choice)
					{
						choice[0] = 0;
						choice.notify();
					}
				}
			}

			@Override
			void onButton1()
			{
				synchronized (choice)
				{
					choice[0] = 1;
					choice.notify();
				}
			}

			@Override
			void onButton2()
			{
				synchronized (choice)
				{
					choice[0] = 2;
					choice.notify();
				}
			}
		};

		Dialogs dialog;
		// With the offline option the message is only the server text plus the error. Without it,
		// a fixed warning text comes first, followed by the same error.
		if (showOffline)
			dialog = new Dialogs(AppContext.getResourceString(R.string.spp_server) + ": " + StringUtils.errorMessage(error), 2, callback, buttons, labels);
		else
			dialog = new Dialogs("\u041e\u043f\u043b\u0430\u0442\u0430 \u0431\u043e\u043d\u0443\u0441\u0430\u043c\u0438 \u043d\u0435\u043c\u043e\u0436\u043b\u0438\u0432\u0430! \u041f\u043e\u0432\u0442\u043e\u0440\u0456\u0442\u044c \u0441\u043f\u0440\u043e\u0431\u0443, \u0430\u0431\u043e \u0441\u043a\u0430\u0441\u0443\u0439\u0442\u0435 \u043e\u043f\u043b\u0430\u0442\u0443 \u0431\u043e\u043d\u0443\u0441\u0430\u043c\u0438. \n"
					+ AppContext.getResourceString(R.string.spp_server) + ": " + StringUtils.errorMessage(error), 2, callback, buttons, labels);
		dialog.dismissOrShow();
		// Blocks until one of the callbacks above records a choice and notifies.
		synchronized (choice)
		{
			choice.wait();
		}
		return choice[0];
	}

	static final boolean isEnabled()
	{
		return enabled;
	}

	private static String describeError(Exception e)
	{
		return AppContext.getResourceString(R.string.fss_loyalty) + " " + StringUtils.errorMessage(e);
	}

	/**
	 * Returns silently when the response's "success" is true. Otherwise it throws an Exception
	 * whose message is a base text followed by a non-zero status, then field and message from the
	 * first element of a data array, or name and message from a data object. Trace:
	 * {"success":false,"status":422,"data":[{"field":"card","message":"x"}]} gives "<base> 422
	 * card x".
	 */
	private static final void checkResponse(JSONObject response) throws Exception
	{
		if (!response.optBoolean("success", false))
		{
			String msg = AppContext.getResourceString(R.string.spp_serverCantDoOp);

			int status = response.optInt("status");
			if (status != 0)
				msg += " " + status;

			JSONArray dataArr = response.optJSONArray("data");
			if (dataArr != null)
			{
				JSONObject data = dataArr.optJSONObject(0);
				if (data != null)
				{
					String str = data.optString("field");
					if (!str.isEmpty())
						msg += " " + str;

					str = data.optString("message");
					if (!str.isEmpty())
						msg += " " + str;
				}
			}

			// The server sends data either as an array or as an object. optJSONArray and
			// optJSONObject each return null for the other shape, so only one of the two branches
			// adds text.
			JSONObject data = response.optJSONObject("data");
			if (data != null)
			{
				String str = data.optString("name");
				if (!str.isEmpty())
					msg += " " + str;

				str = data.optString("message");
				if (!str.isEmpty())
					msg += " " + str;
			}

			throw new Exception(msg);
		}
	}

	/**
	 * True only for a failed response whose detail field is pre_check_id, compared ignoring case,
	 * and whose message equals a fixed server text. submitSale uses this to treat a repeated
	 * confirm of the same pre-check as a success.
	 */
	static final boolean isAlreadyConfirmed(JSONObject response)
	{
		if (!response.optBoolean("success", false))
		{
			JSONArray dataArr = response.optJSONArray("data");
			if (dataArr != null)
			{
				JSONObject data = dataArr.optJSONObject(0);
				if (data != null)
				{
					String str1 = data.optString("field");
					String str2 = data.optString("message");
					// An array element lacking either text ends the test with false; a response
					// carries only one data shape, so the object branch below would not apply
					// anyway.
					if (str1.isEmpty() || str2.isEmpty())
						return false;
					if (str1.equalsIgnoreCase("pre_check_id"))
					{
						if (str2.equalsIgnoreCase("\u0426\u0435\u0439 \u0447\u0435\u043a \u0432\u0436\u0435 \u043f\u0456\u0434\u0442\u0432\u0435\u0440\u0434\u0436\u0435\u043d."))
							return true;
					}
				}
			}

			JSONObject data = response.optJSONObject("data");
			if (data != null)
			{
				String str1 = data.optString("field");
				String str2 = data.optString("message");
				if (!str1.isEmpty() && !str2.isEmpty())
				{
					if (str1.equalsIgnoreCase("pre_check_id"))
					{
						if (str2.equalsIgnoreCase("\u0426\u0435\u0439 \u0447\u0435\u043a \u0432\u0436\u0435 \u043f\u0456\u0434\u0442\u0432\u0435\u0440\u0436\u0435\u043d."))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Any digits-named file in the offline folder means a request is still unsent, so the worker
	 * is started without forcing. Every exception is swallowed here, including the null that
	 * File.list returns for an absent folder.
	 */
	private static final void resumeOfflineQueue()
	{
		try
		{
			// unsent offline requests are waiting
			if (getOfflineDir().list(new NumericNameFilter()).length > 0)
				scheduleOfflineSync(false);
		}
		catch (Exception ignored) {}
	}

	/**
	 * True when the live check holds any type 14 record. submitSale then withholds the offline
	 * option, and buildSaleRequest sums these records into receipt_bonus_amount.
	 */
	private final boolean hasRoundingItem()
	{
		for (CacheSyncer.Barcode entry : AppContext.checkSession.totals.items)
		{
			if (entry.type == 14)
				return true;
		}
		return false;
	}

	static final void showBindCardDialog()
	{
		try
		{
			// The binding dialog reads both card numbers itself and starts linkCard on its own
			// thread.
			Application.showDialog(new BindCardDialog(null));
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}
	}

	/**
	 * Runs on the thread started by BindCardDialog.submitCard. It posts card-update with both
	 * numbers and status "3", waits for the cashier to close the confirmation, and only then
	 * closes the binding dialog on the main thread. Any failure shows an error and leaves the
	 * dialog open so the numbers can be corrected.
	 */
	private static final void linkCard(final BindCardDialog dialog, String cardNr1, String cardNr2)
	{
		try
		{
			ArrayList entries = new ArrayList();
			// The instance only supplies httpRequest and its per-request flags; no pre-check state
			// is involved here.
			ModeController mcInstance = new ModeController();
			// Used purely as the monitor the info dialog's OK button notifies.
			final String[] held = new String[10];

			entries.clear();
			entries.add(new AbstractMap.SimpleEntry("card_number", cardNr1));
			entries.add(new AbstractMap.SimpleEntry("user_card", cardNr2));
			entries.add(new AbstractMap.SimpleEntry("card_status", "3"));
			checkResponse(new JSONObject(mcInstance.httpFormRequest("v2/partner/card/card-update", "POST", null, entries)));

			Dialogs.showInfoDialog(AppContext.getResourceString(R.string.spp_changed), new Dialogs.DialogCallback()
			{
				@Override
				void onButton0()
				{
					synchronized (held)
					{
						held.notify();
					}
				}
			});
			synchronized (held)
			{
				held.wait();
			}

			MainController.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						dialog.dismiss();
					}
					catch (Exception e)
					{
						AppContext.logError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}
	}

	private static final void finishCheckout()
	{
		// Hands control back to the screen flow after a sale or return was abandoned or failed.
		ScreenLoader.dispatchPending();
	}

	// Re-adds the items of the check to re-apply its discounts
	static final void rebuildCheck()
	{
		try
		{
			// Works in two passes. First, products, card records and type 32 records are replayed
			// into a scratch CacheSyncer to prove they can all be added again, while noting
			// whether any discount record of types 3 to 6 exists. Only if one does is the live
			// check cleared and the scratch records replayed onto it. The digit appended to each
			// error message tells which step failed.
			CacheSyncer cacheNew = new CacheSyncer();
			cacheNew.resetTotals();
			Iterator iterator = AppContext.checkSession.totals.items.iterator();
			boolean hasDiscounts = false;
			while (iterator.hasNext())
			{
				CacheSyncer.Barcode rec = (CacheSyncer.Barcode) iterator.next();
				byte type = rec.type;
				if (type == 1)
				{
					Basket.ItemRecord product = rec.product;
					if (product == null || !cacheNew.addItemDiscount(product, rec.quantity))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 3");
				}
				else if (type == 16)
				{
					if (!cacheNew.addCardBonus(rec.cardNumber, rec.cardType, rec.sum))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 2");
				}
				else if (type == 32)
				{
					if (!cacheNew.addItemBonus(rec.time, rec.status))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 1");
				}
				else if (type == 3 || type == 4 || type == 5 || type == 6)
					hasDiscounts = true;
			}
			// Without discount records the live check is left untouched.
			if (!hasDiscounts)
				return;
			// Clears the live check; the scratch list built above is then replayed onto it in the
			// same order.
			if (!AppContext.checkSession.cancelAll())
				throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform));
			for (CacheSyncer.Barcode rec : cacheNew.totals.items)
			{
				byte type = rec.type;
				if (type == 1)
				{
					Basket.ItemRecord product = rec.product;
					if (product == null || !AppContext.checkSession.addItemDiscount(product, rec.quantity))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 6");
				}
				else if (type == 16)
				{
					if (!AppContext.checkSession.addCardBonus(rec.cardNumber, rec.cardType, rec.sum))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 7");
				}
				else if (type == 32 && !AppContext.checkSession.addItemBonus(rec.time, rec.status))
					throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 5");
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	//--------------------------- Initialization ------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------

	static final boolean initByStoreCode()
	{
		// The code before the dash picks one of three store configurations; any other mask sets
		// ready to false and returns false. The branch part after the dash is parsed below.
		// Traces: "2217-12.34567" gives branch "12" and check prefix "34567"; "2217-100" gives
		// "100" for both; "2217-12345.678" gives branch "12345" and keeps "12345.678" as prefix,
		// because the branch part is longer than four characters.
		if (AppContext.additionalFunctionalityMask.startsWith("2217-"))
		{
			enabled = true;
			clientType = 1;
			cardPrefix = "2217";
			secondaryCardPrefix = "200880";
			thirdCardPrefix = "2218";
			bonusProductId = 2332L;
			baseUrl = "https://api-store1.loyalty.example/";
			apiKey = "API_KEY_PLACEHOLDER_1";

			// Only the first store configuration sets this session option.
			AppContext.checkSession.setOption((byte) 9, 0);
		}
		else if (AppContext.additionalFunctionalityMask.startsWith("202-"))
		{
			enabled = true;
			clientType = 2;
			cardPrefix = "202";
			secondaryCardPrefix = "200888";
			bonusProductId = 81234L;
			baseUrl = "https://api-store2.loyalty.example/";
			apiKey = "API_KEY_PLACEHOLDER_2";
		}
		else if (AppContext.additionalFunctionalityMask.startsWith("9921-"))
		{
			enabled = true;
			clientType = 3;
			cardPrefix = "9921";
			secondaryCardPrefix = "200880";
			thirdCardPrefix = "9922";
			bonusProductId = 2332L;
			baseUrl = "https://dev.pos.example/loyalty/";
			apiKey = "API_KEY_PLACEHOLDER_3";
		}
		else
		{
			ready = false;
			return false;
		}

		// Reached only after a known store was matched. Its prefixes, URL and key are already
		// assigned even when the checks below fail.
		String[] splitId = AppContext.additionalFunctionalityMask.split("-");
		// A mask such as "2217-" splits to a single element because Java drops trailing empty
		// strings. It returns false here without changing ready.
		if (splitId.length < 2)
			return false;

		checkPrefix = splitId[1];
		String[] checkParts = checkPrefix.split("\\.");
		branchId = checkParts[0];
		if (checkParts.length == 2 && branchId.length() <= 4 && checkParts[1].length() > 3)
			checkPrefix = checkParts[1];

		ready = true;
		// A successful setup immediately resumes any requests left in the offline folder.
		resumeOfflineQueue();
		return true;
	}

	static final boolean applyPendingSync()
	{
		// After small change was credited to the card, the check is cleared once. The method
		// returns false in every case.
		if (pendingSync)
		{
			AppContext.checkSession.clearCheck();
			pendingSync = false;
		}
		return false;
	}

	/**
	 * Starts sending the paid check to the loyalty service, but only when nothing is being sent
	 * yet and the check has a cash or other payment. It returns true when sending started or the
	 * small-change question was shown, and false otherwise. busy stays set until clearBonusFlag.
	 */
	static final boolean tryStartSend()
	{
		if (!busy)
		{
			CacheSyncer checkSession = AppContext.checkSession;
			CacheSyncer.CheckTotals totals = checkSession.totals;
			// An unpaid check is not sent; the method falls through to false without touching
			// busy.
			if (totals.paidCash != 0L || totals.paidOther != 0L)
			{
				busy = true;
				pendingSync = false;
				try
				{
					CacheSyncer.Barcode header = checkSession.headerRecord;
					if (header != null)
					{
						CacheSyncer.Barcode card = checkSession.cardRecord;
						// The small-change offer applies only to an open header (status 0) with a
						// type 17 card, and only when the bonus product exists in department 1.
						if (card != null && header.status == 0 && card.cardType == 17)
						{
							final Basket.ItemRecord product = AppContext.sessionManager.findById((int) bonusProductId);
							if (product != null && product.department == 1L)
							{
								CacheSyncer current = AppContext.checkSession;
								long balance = current.totals.balance;
								long step;
								// The rounding step depends on the client type: 500 minor units
								// for type 1, 100 for the others.
								if (clientType == 1)
									step = 500L;
								else
									step = 100L;
								// A negative balance is treated as change due. Trace with step
								// 500: balance -1230 gives change 1230, rounded 1000 and remainder
								// 230 offered to the card. With step 100 the rounded value is 1200
								// and 30 is offered. An exact multiple skips the question.
								if (balance < 0L)
								{
									long change = -balance;
									long rounded = change / step * step;
									if (rounded < change)
									{
										// offer to put the small change on the card
										final long remain = change - rounded;
										final CacheSyncer.Barcode cardItem = current.getLastItem();
										Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.spp_smallChangeToCard) + "\n"
												+ AppContext.getResourceString(R.string.cap_salesSum) + ": " + StringUtils.formatMoney(remain)
												+ "\u0433\u0440\u043d.", new Dialogs.DialogCallback()
										{
											@Override
											void onButton0()
											{
												try
												{
													// Both answers send on a fresh thread because
													// submitSale blocks on network calls and dialogs and
													// must stay off the callback's thread.
													new Thread(new Runnable()
													{
														@Override
														public void run()
														{
															submitSale();
														}
													}).start();
												}
												catch (Exception ex)
												{
													Dialogs.showError(describeError(ex));
													finishCheckout();
												}
											}

											@Override
											void onButton1()
											{
												try
												{
													// Adds the bonus product with quantity remain * 1000
													// and applies the change. The same amount is then
													// moved from the card record's credit to its sum, so
													// the card shows what was credited.
													AppContext.checkSession.addItemDiscount(product, remain * 1000L);
													AppContext.checkSession.applyChange(remain);
													// Makes applyPendingSync clear the check later.
													ModeController.pendingSync = true;
													if (cardItem != null)
													{
														cardItem.credit -= remain;
														cardItem.sum += remain;
													}
													MainController.showItem(AppContext.checkSession.totals);
													new Thread(new Runnable()
													{
														@Override
														public void run()
														{
															submitSale();
														}
													}).start();
												}
												catch (Exception ex)
												{
													Dialogs.showError(describeError(ex));
													finishCheckout();
												}
											}
										});
										// Sending continues from the dialog callback, so the call
										// already counts as started.
										return true;
									}
								}
							}
						}
					}

					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							submitSale();
						}
					}).start();
				}
				catch (Exception ex)
				{
					Dialogs.showError(describeError(ex));
					finishCheckout();
				}
				return true;
			}
		}
		return false;
	}

	static final boolean checkCardReadHint()
	{
		// Acts only for the "202" store: when an open check already has a cash payment, it prompts
		// the cashier to read a new card. It always returns false, and exceptions inside are
		// ignored.
		if (cardPrefix.equals("202"))
		{
			try
			{
				CacheSyncer checkSession = AppContext.checkSession;
				CacheSyncer.Barcode header = checkSession.headerRecord;
				if (header != null && header.status == 0 && checkSession.totals.paidCash != 0L)
					Dialogs.showMessage(AppContext.getResourceString(R.string.spp_readNewCard));
			}
			catch (Exception ignored) {}
		}

		return false;
	}

	static final boolean isReady()
	{
		return ready;
	}

	static final ArrayList toCouponList(CacheSyncer.Barcode check1)
	{
		// Splits the record's info text on tabs into one PrintLine each. That fits the card
		// record, whose info submitSale writes as tab-joined accrued, balance and available lines.
		// It returns null when the record has no info.
		String str1 = check1.info;
		if (str1 == null)
			return null;

		String[] couponStrs = str1.split("\t");
		ArrayList rslt = new ArrayList();
		for (int n = 0; n < couponStrs.length; ++n)
			rslt.add(new PrintLine(couponStrs[n], false, false, false));
		return rslt;
	}

	static final ArrayList singleCouponList(CacheSyncer.Barcode check1)
	{
		// Same as toCouponList, but the whole info text becomes a single print line.
		if (check1.info == null)
			return null;
		ArrayList rslt = new ArrayList();
		rslt.add(new PrintLine(check1.info, false, false, false));
		return rslt;
	}

	static final void clearBonusFlag()
	{
		// Releases the send guard so the next tryStartSend can start a new sale.
		busy = false;
	}

	static final boolean applyTimeDiscount(CacheSyncer.Barcode item, CacheSyncer cacheNew)
		throws Exception
	{
		// Applies only to the "2217-" store with discount trigger 2, and only when some discount
		// level is active. At most one time discount is added per call, for the first level from 1
		// to 8 that the product has and that is active. It returns true once a record was inserted
		// and validated, and false when nothing applies or a check rejects the result.
		if (AppContext.additionalFunctionalityMask.startsWith("2217-") && AppContext.discountTrigger == 2)
		{
			Map discMap = DiscountTable.activeDiscounts();
			if (discMap.isEmpty())
				return false;

			for (byte level = 1; level <= 8; level++)
			{
				// timeDiscounts is indexed by level minus one, so it must hold at least eight
				// entries. containsKey boxes the byte level to a Byte, so the map's keys must be
				// Byte values to match.
				int[] levels = item.product.timeDiscounts;
				int index = level - 1;
				if (levels[index] > 0 && discMap.containsKey(level))
				{
					CacheSyncer.Barcode addedTimeRec = new CacheSyncer.Barcode();
					addedTimeRec.type = 3;
					addedTimeRec.percent = (short) item.product.timeDiscounts[index];
					addedTimeRec.text = AppContext.getResourceString(R.string.i_timeDiscount);
					addedTimeRec.subtype = 3;

					// indexOf finds the first record equal to the item. The new discount goes
					// right after it, or after a type 3 or 4 record that already follows it.
					int insertIndex = cacheNew.totals.items.indexOf(item) + 1;

					// an existing discount directly after the item
					CacheSyncer.Barcode addedDisc;
					if (cacheNew.totals.items.size() > insertIndex
							&& (cacheNew.totals.items.get(insertIndex).type == 3
							|| cacheNew.totals.items.get(insertIndex).type == 4))
					{
						addedDisc = cacheNew.totals.items.get(insertIndex);
						insertIndex++;
					}
					else
						addedDisc = null;

					cacheNew.totals.items.add(insertIndex, addedTimeRec);

					// The base is the product record before the inserted discount. Trace: items
					// [A(type 1), D(type 4)] gives insertIndex 2 after skipping D, the list
					// becomes [A, D, T], and the base is index 0, that is A.
					CacheSyncer.Barcode itemBase = cacheNew.totals.items.get(addedDisc != null ? insertIndex - 2 : insertIndex - 1);
					byte tag = itemBase.type;
					if (tag != 7 && tag != 1)
						return false;

					if (addedDisc != null)
					{
						// An existing discount is taken off the base first. The result is then
						// rounded to the nearest multiple of bonusScale: sum 10000, percent 1500
						// and scale 1 give (15000000 + 5000) / 10000 = 1500; scale 10 gives
						// (1500000 + 5000) / 10000 * 10 = 1500.
						long value = (itemBase.sum - addedDisc.discount) * addedTimeRec.percent;
						int scale = AppContext.bonusScale;
						addedTimeRec.discount = (value / scale + 5000L) / 10000L * scale;
					}
					else
					{
						long value = itemBase.sum * addedTimeRec.percent;
						int scale = AppContext.bonusScale;
						addedTimeRec.discount = (value / scale + 5000L) / 10000L * scale;
					}
					// The record was inserted as type 3 and becomes type 4 once its amount is
					// known.
					addedTimeRec.type = 4;

					// Rejects the discount when the combined discounts would exceed the item's
					// sum.
					if (addedDisc != null)
					{
						long baseSum = itemBase.sum;
						long discount = addedTimeRec.discount;
						if (baseSum - (addedDisc.discount + discount) < 0L)
							return false;
						if (baseSum - discount < 0L)
							return false;
					}

					// For a product line, a zero amount rejects the discount. An existing
					// following discount is merged into the new record and its own entry removed,
					// so [A, D, T] becomes [A, T].
					if (itemBase.type == 1)
					{
						long discount = addedTimeRec.discount;
						if (discount == 0L)
							return false;

						CacheSyncer.setAmount(addedTimeRec, discount, addedTimeRec.subtype);
						if (addedDisc != null)
						{
							// merge the following discount into the new one
							CacheSyncer.setAmount(addedTimeRec, addedDisc.discount, addedDisc.subtype);
							addedTimeRec.discount += addedDisc.discount;
							cacheNew.totals.items.remove(insertIndex - 1);
						}
					}

					// When the totals no longer validate, the added record is removed; its index
					// depends on whether a merge happened. Validation runs again to restore the
					// totals before the error is raised.
					if (!cacheNew.validateTotals())
					{
						cacheNew.totals.items.remove(itemBase.type == 1 && addedDisc != null ? insertIndex - 1 : insertIndex);
						cacheNew.validateTotals();
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 13");
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private final boolean applyTimeDiscounts(boolean isP2PE, CacheSyncer cacheNew)
		throws Exception
	{
		// The product records are copied first because applyTimeDiscount inserts into the same
		// list; iterating it directly while inserting would throw a
		// ConcurrentModificationException.
		List tempItems = new ArrayList();
		for (CacheSyncer.Barcode record : cacheNew.totals.items)
		{
			if (record.type == 1)
				tempItems.add(record);
		}
		boolean gotTimeDisc = false;
		for (CacheSyncer.Barcode item : (List<CacheSyncer.Barcode>) tempItems)
		{
			if (applyTimeDiscount(item, cacheNew))
				gotTimeDisc = true;
		}
		return gotTimeDisc;
	}

	//--------------------------------------------------------------------------------------------------------------
	//	Bonus card
	//--------------------------------------------------------------------------------------------------------------

	static final boolean isBonusAllowed()
	{
		// Returns false only when the bonus product exists and the open check (status 0) carries a
		// type 17 card. In every other case, including an absent product, bonus payment is
		// allowed.
		if (AppContext.sessionManager.findById((int) bonusProductId) != null)
		{
			CacheSyncer cacheOld = AppContext.checkSession;
			CacheSyncer.Barcode header = cacheOld.headerRecord;
			if (header != null)
			{
				CacheSyncer.Barcode rec = cacheOld.cardRecord;
				if (rec != null && header.status == 0 && rec.cardType == 17)
					return false;
			}
		}

		return true;
	}

	static final boolean handleBonusCode(long id, String code)
	{
		// Only button id 1000 and client type 1 are handled. The code must start with the third
		// prefix, be all digits and be at most 13 characters; then it goes to the screen as card
		// input and true is returned.
		if (id != 1000L)
			return false;

		if (clientType != 1)
			return false;

		if (code.startsWith(thirdCardPrefix) && code.matches("\\d+") && code.length() <= 13)
		{
			queueCardCheck(id, code);
			return true;
		}

		return false;
	}

	static final boolean startCardLookup(final long buttonId, final String cardCode)
	{
		// Because && binds tighter than ||, a code is rejected when it starts with neither prefix,
		// contains a non-digit, or is longer than 13 characters. "2217000123" passes for the first
		// store; "2217-1" fails the digit test.
		if (!cardCode.startsWith(cardPrefix) && !cardCode.startsWith(secondaryCardPrefix) || !cardCode.matches("\\d+") || cardCode.length() > 13)
			return false;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The main controller stays locked for the whole lookup; showCardBalance catches
				// its own errors, so unlock is reached.
				MainController.lock();
				showCardBalance(buttonId, cardCode);
				MainController.unlock();
			}
		}).start();

		return true;
	}

	static final boolean startLoyaltyCheck(final boolean isP2PE, boolean suppressUI)
	{
		// With UI, the screen flags are prepared. A check that has a coupon line (subtype 17) but
		// no card record sets ignoreFlag and returns false at once.
		if (!suppressUI)
		{
			ScreenLoader.dataFlag = true;
			ScreenLoader.ignoreFlag = false;

			boolean hasCoupon = false, hasCard = false;
			for (CacheSyncer.Barcode entry : AppContext.checkSession.totals.items)
			{
				if (entry.subtype == 17)
					hasCoupon = true;
				if (entry.type == 16)
					hasCard = true;
			}
			if (hasCoupon && !hasCard)
			{
				ScreenLoader.ignoreFlag = true;
				return false;
			}
		}
		else
		{
			ScreenLoader.dataFlag = false;
			ScreenLoader.ignoreFlag = false;
		}

		// Without a card only local discounts are applied, synchronously. The new instance has no
		// pre-check data, and the true flag makes applyCoupons skip, so no server discounts are
		// added.
		if (AppContext.checkSession.cardRecord == null)
		{
			try
			{
				new ModeController().applyDiscounts(true);
			}
			catch (Exception e)
			{
				Dialogs.showError(describeError(e));
			}
			return false;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final ModeController mcInstance = new ModeController();
				// The loop repeats only when the cashier picks retry after a network failure.
				while (true)
				{
					try
					{
						// Cleared before each attempt so that a failure before any HTTP call
						// counts as a local error.
						mcInstance.requesting = false;
						MainController.lock();
						CacheSyncer checkSession = AppContext.checkSession;
						// The card may have been removed while the thread started. Discount
						// records on a check without a card then abort with a message.
						if (checkSession.cardRecord == null)
						{
							for (CacheSyncer.Barcode rec : checkSession.totals.items)
							{
								byte type = rec.type;
								if (type == 3 || type == 4 || type == 5 || type == 6)
									throw new Exception(AppContext.getResourceString(R.string.spp_nodiscounts));
							}
						}
						// The pre-check stores receipt and coupon details on mcInstance, and
						// applyDiscounts then uses them. With checkOnly true the card credit is
						// not refreshed.
						preCheck(mcInstance, buildSaleRequest(mcInstance, false), mcInstance.checkOnly);
						mcInstance.applyDiscounts(false);
						MainController.unlock();
						CacheSyncer.Barcode card = AppContext.checkSession.cardRecord;
						// The bonus sum the screen may pay with is the card's credit that preCheck
						// set; it is 0 without a card.
						final long needBonusSum = card != null ? card.credit : 0L;
						MainController.postToMain(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (mcInstance.needsRefresh)
										MainController.showItem(AppContext.checkSession.totals);
									AppContext.currentScreen.onStateChanged(isP2PE, needBonusSum);
								}
								catch (Exception ex)
								{
									Dialogs.showError(describeError(ex));
								}
							}
						});
						return;
					}
					catch (Exception e)
					{
						MainController.unlock();
						try
						{
							// Non-network errors are shown and the thread ends. Network errors
							// offer three choices: 0 abort, 1 continue without the server, 2
							// retry.
							if (!mcInstance.requesting)
							{
								Dialogs.showError(describeError(e));
								return;
							}
							// network error: let the cashier choose
							final int[] held = {0};
							Dialogs.showThreeChoiceDialog(StringUtils.errorMessage(e), new Dialogs.DialogCallback()
							{
								@Override
								void onButton0()
								{
									synchronized (held)
									{
										held[0] = 0;
										held.notify();
									}
								}

								@Override
								void onButton1()
								{
									synchronized (held)
									{
										held[0] = 1;
										held.notify();
									}
								}

								@Override
								void onButton2()
								{
									synchronized (held)
									{
										held[0] = 2;
										held.notify();
									}
								}
							});
							synchronized (held)
							{
								held.wait();
							}
							int choice = held[0];
							if (choice == 2)
								continue;
							if (choice == 1)
							{
								MainController.postToMain(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											// Continuing offline still re-applies local time
											// discounts for the "2217-" store with trigger 2, and
											// then reports zero bonus to the screen.
											if (AppContext.additionalFunctionalityMask.startsWith("2217-") && AppContext.discountTrigger == 2)
												mcInstance.applyDiscounts(true);
											AppContext.currentScreen.onStateChanged(isP2PE, 0L);
										}
										catch (Exception ex)
										{
											Dialogs.showError(describeError(ex));
										}
									}
								});
							}
							return;
						}
						catch (Exception ex)
						{
							Dialogs.showError(describeError(ex));
						}
					}
				}
			}
		}).start();

		return true;
	}

	static final boolean sendCheckLink(String email)
		throws Exception
	{
		// Uses the check number that submitSale stored in the header record and the channel from
		// the pending pair that fetchPriorityChannel returned.
		return sendElectronicCheck(AppContext.checkSession.headerRecord.info, (Integer) ScreenLoader.pendingPair.first, email);
	}

	//------------------- Sale and return requests ----------------------------------------------------------

	private static final void submitSale()
	{
		// Runs on a worker thread. It builds the pre-check body with the card, the same body
		// without it, and the confirm body. It then loops over pre-check and confirm until
		// success, an offline choice or cancel; the offline choice writes a queue file. Every exit
		// ends with dispatchReleased or finishCheckout.
		ArrayList entries = new ArrayList();
		// A forced send still waiting in the queue makes this sale skip the network loop and go
		// straight to the offline file.
		boolean offline = forceSend;
		ModeController mcInstance = new ModeController();
		String data;
		String dtCreate;
		boolean hasPayment;
		String dataOffl;
		String checkNr;
		String confirmData;
		String preCheckId;
		Pair phoneChData;
		try
		{
			// With a null instance no card info is fetched and offline is "1". The first body
			// keeps the card number and the second drops it; the offline replay tries them in that
			// order.
			data = buildSaleRequest(null, false);
			dataOffl = buildSaleRequest(null, true);
			JSONArray paymentDetails = new JSONArray();
			Iterator iterator = AppContext.checkSession.totals.items.iterator();
			dtCreate = null;
			long totalSum = 0L;
			boolean afterTotal = false;
			long boxSum = 0L;
			hasPayment = false;
			// Products after the total record (type 10) are summed as box, the type 32 header
			// gives the date and status, and payment records of types 10 to 13 fill
			// paymentDetails.
			while (iterator.hasNext())
			{
				CacheSyncer.Barcode rec = (CacheSyncer.Barcode) iterator.next();
				byte type = rec.type;
				if (type == 1)
				{
					if (afterTotal)
						boxSum += rec.sum;
				}
				else if (type == 32)
				{
					// The header time formatted as ddMMyyHHmmss. It is compared with the first
					// tab-separated part of the last saved check, which has the layout that
					// saveLastCheck writes, so the same check is not confirmed twice.
					dtCreate = new SimpleDateFormat("ddMMyyHHmmss").format(Long.valueOf(rec.time));
					CacheSyncer.Barcode lastCheck = AppContext.checkSession.lastCheck;
					if (lastCheck != null)
					{
						String text = lastCheck.text;
						if (text != null)
						{
							String[] parts = text.split("\t");
							if (parts != null && parts.length > 0 && parts[0].equals(dtCreate))
							{
								// this check has already been sent
								ScreenLoader.dispatchReleased();
								return;
							}
						}
					}
					byte status = rec.status;
					// Header status 1 goes to the return flow; any other non-zero status releases
					// the screen without sending.
					if (status == 1)
					{
						submitReturn(dtCreate);
						return;
					}
					if (status != 0)
					{
						ScreenLoader.dispatchReleased();
						return;
					}
				}
				else
				{
					switch (type)
					{
					case 10:
					{
						totalSum = rec.sum;
						// Client type 1 sends the total after the loop, net of box; other types
						// send the full total here.
						if (clientType != 1)
						{
							JSONObject payment = new JSONObject();
							payment.put("type", 1);
							payment.put("sum", StringUtils.formatMoney(rec.sum));
							paymentDetails.put(payment);
						}
						afterTotal = true;
						hasPayment = true;
						break;
					}
					case 11:
					case 13:
					{
						JSONObject payment = new JSONObject();
						payment.put("type", 1);
						payment.put("sum", StringUtils.formatMoney(rec.sum));
						paymentDetails.put(payment);
						hasPayment = true;
						break;
					}
					case 12:
					{
						JSONObject payment = new JSONObject();
						payment.put("type", 1);
						payment.put("sum", StringUtils.formatMoney(rec.sum));
						paymentDetails.put(payment);
						break;
					}
					default:
						break;
					}
				}
			}
			// Trace: total 10000 with box 1500 sends a payment of formatMoney(8500).
			if (totalSum > 0L && clientType == 1)
			{
				JSONObject payment = new JSONObject();
				payment.put("type", 1);
				payment.put("sum", StringUtils.formatMoney(totalSum - boxSum));
				paymentDetails.put(payment);
			}

			// Seconds since a fixed offset, split into three-digit groups: stanDt 123456789 gives
			// "<prefix>-123-456-789". %03d sets only a minimum width, so a first group above 999
			// prints more digits.
			long stanDt = System.currentTimeMillis() / 1000L - 1600000000L;
			checkNr = String.format(Locale.getDefault(), "%s-%03d-%03d-%03d", checkPrefix, Long.valueOf(stanDt / 1000000L),
					Long.valueOf(stanDt / 1000L % 1000L), Long.valueOf(stanDt % 1000L));

			entries.clear();
			entries.add(new AbstractMap.SimpleEntry("box", StringUtils.formatMoney(boxSum)));
			entries.add(new AbstractMap.SimpleEntry("check_number", checkNr));
			entries.add(new AbstractMap.SimpleEntry("payment_type", paymentDetails.toString()));
			// The confirm body is encoded once; each attempt appends the current pre_check_id to
			// it.
			confirmData = encodeFormParams(entries);
			preCheckId = null;
			phoneChData = null;
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
			finishCheckout();
			return;
		}

		while (!offline)
		{
			Exception error = null;
			JSONObject response = null;
			try
			{
				mcInstance.requesting = false;
				// The pre-check runs only until an id is obtained; later retries reuse that id.
				// The priority channel is fetched only for client type 1 when the check has no
				// payment of types 10, 11 or 13.
				if (preCheckId == null)
				{
					preCheckId = preCheck(mcInstance, buildSaleRequest(mcInstance, false), false);
					mcInstance.applyItemBonuses();
					if (clientType == 1 && !hasPayment)
						phoneChData = fetchPriorityChannel(mcInstance);
				}
				mcInstance.connected = false;
				entries.clear();
				entries.add(new AbstractMap.SimpleEntry("pre_check_id", preCheckId));
				String f2 = confirmData + "&" + encodeFormParams(entries);
				response = new JSONObject(mcInstance.httpRequest("v2/partner/operation/check-confirm", "POST", null, f2));
				// A "this check is already confirmed" answer counts as success, so a retry after a
				// lost response does not fail.
				if (!isAlreadyConfirmed(response))
					checkResponse(response);
			}
			catch (Exception e)
			{
				error = e;
			}

			if (error == null)
			{
				try
				{
					// On success the card record's info becomes three tab-joined lines: accrued,
					// balance and available. Client types 1 and 2 read bonus_accrued; the others
					// read bonus_acquired.
					JSONObject jData = response.optJSONObject("data");
					if (jData != null && AppContext.checkSession.cardRecord != null)
					{
						String info;
						if (clientType != 1 && clientType != 2)
							info = AppContext.getResourceString(R.string.spp_accrued) + " " + jData.optString("bonus_acquired", "0");
						else
							info = AppContext.getResourceString(R.string.spp_accrued) + " " + jData.optString("bonus_accrued", "0");
						info = info + "\t" + AppContext.getResourceString(R.string.spp_balance) + " " + jData.optString("bonus_balance", "0");
						info = info + "\t" + AppContext.getResourceString(R.string.spp_available) + " " + jData.optString("balance_available", "0");
						AppContext.checkSession.cardRecord.info = info;
					}
				}
				catch (Exception e)
				{
					// A failed summary only becomes an error if showing the dialog itself throws.
					try
					{
						Dialogs.showError(describeError(e));
					}
					catch (Exception ex)
					{
						error = ex;
					}
				}
			}

			if (error == null)
			{
				try
				{
					// The check number, the last-check record and the pending channel pair are
					// handed to the screen; any exception here sends the loop on to the retry
					// question.
					AppContext.checkSession.headerRecord.info = checkNr;
					saveLastCheck(dtCreate);
					ScreenLoader.pendingPair = phoneChData;
					ScreenLoader.syncFlag = true;
					ScreenLoader.dispatchReleased();
					return;
				}
				catch (Exception e)
				{
					error = e;
				}
			}

			try
			{
				// On a timeout, retry and offline are offered without cancel. For other errors,
				// cancel and retry appear only when no connection was made, and offline only when
				// the check has no type 14 record.
				boolean anyRounding = mcInstance.hasRoundingItem();
				boolean isTimeout = error.getMessage().equalsIgnoreCase(AppContext.getResourceString(R.string.e_timeout));
				if (preCheckId == null || error.getMessage().equalsIgnoreCase(AppContext.getResourceString(R.string.e_timeout)))
					mcInstance.connected = false;
				int optValue;
				if (isTimeout)
					optValue = askRetry(error, false, true, true);
				else
				{
					boolean wasConnected = mcInstance.connected;
					optValue = askRetry(error, !wasConnected, !wasConnected, !anyRounding);
				}
				if (optValue != 2)
				{
					// Choice 1 leaves the loop to save the request offline; 0 abandons the sale.
					if (optValue == 1)
						break;
					finishCheckout();
					return;
				}
			}
			catch (Exception ex)
			{
				// If asking itself fails, the loop simply tries again.
				Dialogs.showError(describeError(ex));
			}
		}

		// keep the request for sending later
		try
		{
			// Queue file layout, joined by \r: command, confirm body, pre-check id or empty, body
			// with card, body without card. resendConfirmRequest expects exactly five parts; form
			// encoding turns any \r inside values into %0D, so the separators stay unique.
			String saved = "v2/partner/operation/check-confirm\r" + confirmData;
			saved = saved + "\r" + (preCheckId == null ? "" : preCheckId);
			saved = saved + "\r" + data;
			writeOfflineFile(saved + "\r" + dataOffl);
			scheduleOfflineSync(true);
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}

		// The check is completed locally even when saving the offline file failed.
		AppContext.checkSession.headerRecord.info = checkNr;
		saveLastCheck(dtCreate);
		ScreenLoader.syncFlag = true;
		ScreenLoader.dispatchReleased();
	}

	private static final void submitReturn(String dDay)
	{
		// Collects the returned products, the header time and the returned check's number from a
		// type 37 subtype 3 record. Without that number no request is sent and the return is only
		// completed locally.
		ArrayList entries = new ArrayList();
		boolean offline = forceSend;
		ModeController mcInstance = new ModeController();
		String returnCheckNr;
		String checkNr;
		String data;
		try
		{
			JSONArray returnDetails = new JSONArray();
			Iterator iterator = AppContext.checkSession.totals.items.iterator();
			returnCheckNr = "";
			long recCDat = 0L;
			while (iterator.hasNext())
			{
				CacheSyncer.Barcode rec = (CacheSyncer.Barcode) iterator.next();
				byte type = rec.type;
				if (type == 1)
				{
					JSONObject objItem = new JSONObject();
					objItem.put("prod_code", String.valueOf(rec.product.code));
					objItem.put("prod_amount", StringUtils.formatQuantity(rec.quantity));
					returnDetails.put(objItem);
				}
				else if (type == 32)
					recCDat = rec.time;
				else if (type == 37 && rec.subtype == 3)
					returnCheckNr = rec.text;
			}

			// Same check-number scheme as submitSale.
			long stanDt = System.currentTimeMillis() / 1000L - 1600000000L;
			checkNr = String.format(Locale.getDefault(), "%s-%03d-%03d-%03d", checkPrefix, Long.valueOf(stanDt / 1000000L),
					Long.valueOf(stanDt / 1000L % 1000L), Long.valueOf(stanDt % 1000L));

			entries.clear();
			entries.add(new AbstractMap.SimpleEntry("branch_id", branchId));
			entries.add(new AbstractMap.SimpleEntry("check_number", checkNr));
			entries.add(new AbstractMap.SimpleEntry("return_check_number", returnCheckNr));
			// Sent as Unix seconds.
			entries.add(new AbstractMap.SimpleEntry("return_datetime", String.valueOf(recCDat / 1000L)));
			entries.add(new AbstractMap.SimpleEntry("return_details", returnDetails.toString()));
			data = encodeFormParams(entries);
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
			finishCheckout();
			return;
		}

		while (!offline)
		{
			try
			{
				mcInstance.requesting = false;
				mcInstance.connected = false;
				if (returnCheckNr != null && !returnCheckNr.isEmpty())
					checkResponse(new JSONObject(mcInstance.httpRequest("v2/partner/operation/check-return", "POST", null, data)));
				AppContext.checkSession.headerRecord.info = checkNr;
				saveLastCheck(dDay);
				ScreenLoader.syncFlag = true;
				ScreenLoader.dispatchReleased();
				return;
			}
			catch (Exception e)
			{
				// A failure before any network activity shows an error and abandons the return;
				// network failures always offer the offline option.
				if (!mcInstance.requesting)
				{
					Dialogs.showError(describeError(e));
					finishCheckout();
					return;
				}
				try
				{
					boolean wasConnected = mcInstance.connected;
					int optValue = askRetry(e, !wasConnected, !wasConnected, true);
					if (optValue == 2)
						continue;
					if (optValue == 1)
						break;
					finishCheckout();
					return;
				}
				catch (Exception ex)
				{
					Dialogs.showError(describeError(ex));
				}
			}
		}

		try
		{
			// Queue file layout is the command and the body joined by \r, two parts in all.
			writeOfflineFile("v2/partner/operation/check-return\r" + data);
			scheduleOfflineSync(true);
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}

		AppContext.checkSession.headerRecord.info = checkNr;
		saveLastCheck(dDay);
		ScreenLoader.syncFlag = true;
		ScreenLoader.dispatchReleased();
	}

	private static final void showCardBalance(final long buttonId, final String cardCode)
	{
		// Runs on the lookup thread. It fetches the card's user data, and if none is found checks
		// whether the card is available and runs client registration before fetching again. The
		// details are shown as an HTML message, and the card is handed to the screen as type 17
		// with the payable sum.
		ModeController mcInstance = new ModeController();
		while (true)
		{
			try
			{
				try
				{
					MainController.playSound(1.0F, R.raw.beep);
					HashMap mapInfo = fetchCardInfo(mcInstance, cardCode);
					if (mapInfo == null)
					{
						String respText = mcInstance.httpRequest("v2/client/card/" + cardCode + "/availability", "GET", null, "");
						JSONObject json_data = new JSONObject(respText);
						checkResponse(json_data);
						int hasUser;
						try
						{
							// An answer without data.availability is reported as a server data
							// error.
							hasUser = json_data.getJSONObject("data").getInt("availability");
						}
						catch (Exception ex)
						{
							throw new Exception(AppContext.getResourceString(R.string.spp_serverDataError));
						}
						if (hasUser == 0)
							throw new Exception(AppContext.getResourceString(R.string.spp_cardNotRegistered));
						// Registration shows its own error or cancel message, so this returns
						// quietly.
						if (!registerNewClient(buttonId, cardCode))
							return;
						mapInfo = fetchCardInfo(mcInstance, cardCode);
						if (mapInfo == null)
							throw new Exception(AppContext.getResourceString(R.string.spp_cardNoFullData));
					}

					String coments = "";
					String guid = (String) mapInfo.get("guid");
					String nickName = (String) mapInfo.get("first_name");
					if (nickName != null)
						coments = "" + nickName;
					nickName = (String) mapInfo.get("middle_name");
					if (nickName != null)
						coments = coments + (coments.isEmpty() ? "" : " ") + nickName;
					nickName = (String) mapInfo.get("last_name");
					if (nickName != null)
						coments = coments + (coments.isEmpty() ? "" : " ") + nickName;
					if (!coments.isEmpty())
						coments = coments + "\n";
					nickName = (String) mapInfo.get("birth_day");
					if (nickName != null && !nickName.isEmpty())
						coments = coments + AppContext.getResourceString(R.string.spp_birthday) + " " + nickName + "\n";
					nickName = (String) mapInfo.get("balance");
					if (nickName != null)
						coments = coments + AppContext.getResourceString(R.string.spp_balance) + " " + nickName + "\n";
					// The field name depends on the client type, matching how fetchCardInfo stored
					// it.
					nickName = (String) (clientType == 3 ? mapInfo.get("available") : mapInfo.get("avialable"));
					long spAv;
					if (nickName != null)
					{
						coments = coments + AppContext.getResourceString(R.string.spp_available) + " " + nickName + "\n";
						try
						{
							// The available text is parsed with a comma treated as a dot and
							// truncated: "123,45" gives 123. Unparsable text gives 0.
							spAv = Double.valueOf(nickName.replace(",", ".")).longValue();
						}
						catch (Exception ex)
						{
							spAv = 0L;
						}
					}
					else
						spAv = 0L;
					if (cardPrefix.equals("202"))
					{
						nickName = (String) mapInfo.get("fpi");
						if (nickName != null && nickName.length() > 0)
							coments = coments + "<font color = \"#bb00bb\">" + AppContext.getResourceString(R.string.spp_fpi) + "\n" + nickName + "</font>\n";
					}
					nickName = (String) mapInfo.get("cardstatus");
					// fetchCardInfo always stores cardstatus, as "0" when the card isn't listed.
					// Only status 3 makes the available sum payable.
					long payable = Integer.valueOf(nickName).intValue() != 3 ? 0L : spAv;
					// Statuses other than 0 to 3 add no status line.
					switch (Integer.valueOf(nickName))
					{
					case 0:
						coments = coments + AppContext.getResourceString(R.string.spp_statusnew) + "\n";
						break;
					case 1:
						coments = coments + AppContext.getResourceString(R.string.spp_statusnotfilled) + "\n";
						break;
					case 2:
						coments = coments + AppContext.getResourceString(R.string.spp_statusblocked) + "\n";
						break;
					case 3:
						coments = coments + AppContext.getResourceString(R.string.spp_statuscanpay) + "\n";
						break;
					}
					nickName = (String) mapInfo.get("coment");
					if (nickName != null && nickName.length() > 0)
						coments = coments + nickName + "\n";
					if (cardPrefix.equals("202"))
					{
						// highlight the client's birthday
						try
						{
							nickName = (String) mapInfo.get("birth_day");
							if (nickName != null && !nickName.isEmpty())
							{
								// birth_day is expected as year-month-day separated by dashes.
								// Only its month and day are compared with today to add the
								// highlighted greeting; any parse failure skips it.
								String[] arrDt = nickName.split("-");
								if (arrDt.length != 3)
									throw new Exception("");
								int iDay = Integer.valueOf(arrDt[2]);
								if (iDay < 1 || iDay > 31)
									throw new Exception("");
								int iMonth = Integer.valueOf(arrDt[1]);
								if (iMonth < 1 || iMonth > 12)
									throw new Exception("");
								Calendar calendar = Calendar.getInstance();
								if (calendar.get(Calendar.MONTH) + 1 == iMonth && calendar.get(Calendar.DAY_OF_MONTH) == iDay)
									coments = coments + "<font color = \"#00bb00\">" + AppContext.getResourceString(R.string.spp_birthdaynow) + "</font>\n";
							}
						}
						catch (Exception ignored) {}
					}

					// The trailing newline is dropped, and the remaining ones become <br></br> for
					// the HTML dialog.
					if (coments.lastIndexOf('\n') + 1 == coments.length())
						coments = coments.substring(0, coments.length() - 1);

					Dialogs.showHtmlMessageSimple(coments.replace("\n", "<br></br>"));
					final long payableSum = payable;
					MainController.postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								AppContext.currentScreen.onCheckAdded(buttonId, cardCode, 0L, (byte) 17, payableSum);
							}
							catch (Exception ex)
							{
								Dialogs.showError(describeError(ex));
							}
						}
					});
					return;
				}
				catch (Exception e)
				{
					// Errors from before any network activity end the lookup. Network errors offer
					// abort, continue with zero payable, or retry.
					if (!mcInstance.requesting)
					{
						Dialogs.showError(describeError(e));
						return;
					}
					final int[] held = {0};
					Dialogs.showThreeChoiceDialog(StringUtils.errorMessage(e), new Dialogs.DialogCallback()
					{
						@Override
						void onButton0()
						{
							synchronized (held)
							{
								held[0] = 0;
								held.notify();
							}
						}

						@Override
						void onButton1()
						{
							synchronized (held)
							{
								held[0] = 1;
								held.notify();
							}
						}

						@Override
						void onButton2()
						{
							synchronized (held)
							{
								held[0] = 2;
								held.notify();
							}
						}
					});
					synchronized (held)
					{
						held.wait();
					}
					int choice = held[0];
					if (choice == 2)
						continue;
					if (choice == 1)
					{
						MainController.postToMain(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									AppContext.currentScreen.onCheckAdded(buttonId, cardCode, 0L, (byte) 17, 0L);
								}
								catch (Exception ex)
								{
									Dialogs.showError(describeError(ex));
								}
							}
						});
					}
					return;
				}
			}
			catch (Exception e)
			{
				Dialogs.showError(describeError(e));
			}
		}
	}

	//------------------- Offline queue ----------------------------------------------------------

	private static final boolean resendConfirmRequest(String fileName, String content, String[] arDivs)
	{
		// Tries to confirm a queued sale in up to three ways: the stored pre-check id, then a new
		// pre-check with the body with card, then one with the body without card. It returns false
		// only on a network failure, so the file stays and the flush stops. Otherwise it returns
		// true, with server errors written to the error log, and the caller deletes the file.
		ArrayList entries = new ArrayList();
		ModeController mcInstance = new ModeController();
		try
		{
			if (arDivs.length != 5)
				throw new Exception("Bad request file data");

			String errors = "";
			for (int i = 2; i < 5; ++i)
			{
				String preCheckId;
				if (i == 2)
				{
					preCheckId = arDivs[2];
					// An empty stored id skips straight to the fresh pre-checks.
					if (preCheckId.isEmpty())
						continue;
				}
				else
					preCheckId = null;

				try
				{
					mcInstance.requesting = false;
					if (preCheckId == null)
						preCheckId = preCheck(mcInstance, arDivs[i], true);
					mcInstance.requesting = false;
					entries.clear();
					entries.add(new AbstractMap.SimpleEntry("pre_check_id", preCheckId));
					String f2 = arDivs[1] + "&" + encodeFormParams(entries);
					checkResponse(new JSONObject(mcInstance.httpRequest("v2/partner/operation/check-confirm", "POST", null, f2)));
					return true;
				}
				catch (Exception e)
				{
					// Server and data errors are collected, separated by \r, and the next variant
					// is tried.
					if (mcInstance.requesting)
						return false;
					if (!errors.isEmpty())
						errors = errors + "\r";
					errors = errors + StringUtils.errorMessage(e);
				}
			}
			writeErrorLog(fileName, content, errors);
		}
		catch (Exception e)
		{
			writeErrorLog(fileName, content, StringUtils.errorMessage(e));
		}
		return true;
	}

	/**
	 * Replays a queued return. It returns false only on a network failure; server errors and a
	 * malformed file are logged and yield true, so the file is removed.
	 */
	private static final boolean resendReturnRequest(String fileName, String content, String[] arDivs)
	{
		ArrayList entries = new ArrayList();
		ModeController mcInstance = new ModeController();
		try
		{
			if (arDivs.length != 2)
				throw new Exception("Bad request file data");

			try
			{
				mcInstance.requesting = false;
				checkResponse(new JSONObject(mcInstance.httpRequest("v2/partner/operation/check-return", "POST", null, arDivs[1])));
				return true;
			}
			catch (Exception e)
			{
				if (mcInstance.requesting)
					return false;
				writeErrorLog(fileName, content, "" + StringUtils.errorMessage(e));
				return true;
			}
		}
		catch (Exception e)
		{
			writeErrorLog(fileName, content, StringUtils.errorMessage(e));
		}
		return true;
	}

	private static final boolean flushOfflineQueue()
	{
		// Processes each digits-named file in the order File.list returns it. Each file is read
		// with readUTF, matching writeOfflineFile, and then replayed according to its command. A
		// file is deleted after it was sent or logged; a network failure returns false and keeps
		// the file for the next pass.
		RandomAccessFile fi = null;
		File flOff = null;
		try
		{
			File dirOffline = getOfflineDir();
			String[] arNames = dirOffline.list(new NumericNameFilter());
			for (int i = 0; i < arNames.length; ++i)
			{
				String offlineID = arNames[i];
				flOff = new File(dirOffline, offlineID);
				fi = new RandomAccessFile(flOff, "r");
				// writeUTF stores a two-byte length before modified UTF-8, so a file holds at most
				// 65535 encoded bytes.
				String f1 = fi.readUTF();
				fi.close();
				fi = null;

				if (f1.length() != 0)
				{
					String[] arDivs = f1.split("\r");
					// Empty content and unknown commands fall through and are deleted like handled
					// files.
					if (arDivs.length > 0 && (arDivs[0].contentEquals("v2/partner/operation/check-confirm")
							? !resendConfirmRequest(offlineID, f1, arDivs)
							: arDivs[0].contentEquals("v2/partner/operation/check-return") ? !resendReturnRequest(offlineID, f1, arDivs) : false))
						return false;
				}
				flOff.delete();
			}
			return true;
		}
		catch (Exception e)
		{
			// A truncated or empty file ends in EOFException. That file is deleted and true is
			// returned, so later files wait for the next scheduling.
			if (e.getClass() == EOFException.class)
			{
				if (fi != null)
				{
					try
					{
						fi.close();
					}
					catch (Exception ignored) {}
				}
				if (flOff != null && flOff.exists())
					flOff.delete();
				return true;
			}
			if (fi != null)
			{
				try
				{
					fi.close();
				}
				catch (Exception ignored) {}
			}
			// Any other error is shown and false makes the worker wait before the next pass.
			Dialogs.showError("Special offline error: " + StringUtils.errorMessage(e));
			return false;
		}
	}

	static final String preCheck(ModeController mcInstance, String data, boolean idOnly)
		throws Exception
	{
		// Posts the sale body and throws on a failure answer. It stores the coupon and receipt
		// detail arrays on mcInstance for applyCoupons, applyBonusDiscounts and applyItemBonuses,
		// and returns pre_check_id.
		JSONObject json_obj = new JSONObject(mcInstance.httpRequest("v2/partner/operation/pre-check", "POST", null, data));
		checkResponse(json_obj);

		try
		{
			JSONObject data1 = json_obj.getJSONObject("data").getJSONObject("pre_check");
			String preCheckID = data1.getString("pre_check_id");

			mcInstance.couponDetails = data1.optJSONArray("coupon");
			mcInstance.receiptDetails = data1.optJSONArray("receipt_details");

			if (idOnly)
				return preCheckID;

			if (AppContext.checkSession.cardRecord != null)
			{
				// Unless only the id is wanted, the card's credit becomes the smaller of the
				// check's maximum bonus payment and the available balance. Trace: 500 and 320 give
				// 320. An absent field reads as 0 and so gives 0.
				long sExchangeBonus = data1.optLong("max_payment_bonus_check");
				long sAvailableBonus = data1.optLong("balance_available");
				AppContext.checkSession.cardRecord.credit = Math.min(sExchangeBonus, sAvailableBonus);
			}

			return preCheckID;
		}
		catch (JSONException e)
		{
			// Any unexpected JSON shape is reported as a server data error.
			throw new Exception(AppContext.getResourceString(R.string.spp_serverDataError));
		}
	}

	private static final Charset charsetFromContentType(String cType)
	{
		// Takes the text after "charset=" up to the next semicolon: "application/json;
		// charset=windows-1251" gives windows-1251. An absent or unknown charset falls back to
		// UTF-8.
		try
		{
			if (cType.contains("charset="))
			{
				String enc = cType.substring(cType.indexOf("charset=") + 8);
				if (enc.contains(";"))
					enc = enc.substring(0, enc.indexOf(";"));
				if (enc.equals("UTF-8"))
					return utf8;
				return Charset.forName(enc);
			}
		}
		catch (Exception ignored) {}
		return utf8;
	}

	private static final File getOfflineDir()
	{
		return AppContext.getProfileSubdir(AppContext.dataFolderName + "/PetrOffl");
	}

	private static final HashMap fetchCardInfo(ModeController mcInstance, String cardNr)
	{
		// Returns null when the answer is not successful or has no user_data; absent required
		// fields raise a server data error. The map holds only strings. It also updates
		// mcInstance.checkOnly from the matched card's status.
		try
		{
			String topGoods = "";
			HashMap resMap;
			JSONArray topProducts;
			try
			{
				String respText = mcInstance.httpRequest("v2/partner/operation/user/" + cardNr + "/card-user-info", "GET", null, "");
				JSONObject json_data = new JSONObject(respText);
				if (!json_data.optBoolean("success", false))
					return null;

				JSONObject objData = json_data.getJSONObject("data");
				resMap = new HashMap();
				JSONObject objUser = objData.optJSONObject("user_data");
				if (objUser == null)
					return null;

				resMap.put("guid", objUser.getString("guid"));
				String userTxt = objUser.optString("mobile");
				// optString turns a JSON null into the text "null", which is stored as empty.
				resMap.put("mobile", userTxt.contentEquals("null") ? "" : userTxt);
				userTxt = objUser.optString("email");
				resMap.put("email", userTxt.contentEquals("null") ? "" : userTxt);
				userTxt = objUser.optString("first_name");
				resMap.put("first_name", userTxt.contentEquals("null") ? "" : userTxt);
				userTxt = objUser.optString("middle_name");
				resMap.put("middle_name", userTxt.contentEquals("null") ? "" : userTxt);
				userTxt = objUser.optString("last_name");
				resMap.put("last_name", userTxt.contentEquals("null") ? "" : userTxt);
				resMap.put("created", String.valueOf(objUser.optLong("created")));
				userTxt = objUser.optString("birth_day");
				resMap.put("birth_day", userTxt.contentEquals("null") ? "" : userTxt);

				JSONObject objProfile = objData.optJSONObject("profile");
				if (objProfile != null)
				{
					userTxt = objProfile.optString("coment");
					resMap.put("coment", userTxt.contentEquals("null") ? "" : userTxt);
				}

				JSONObject objAccount = objData.getJSONArray("accounts_data").getJSONObject(0);
				resMap.put("balance", objAccount.optString("balance", "0"));
				String ndx;
				if (clientType == 3)
					ndx = "available";
				else
					ndx = "avialable";
				// The available key differs by client type; showCardBalance reads the same key.
				resMap.put(ndx, objAccount.optString(ndx, "0"));

				// a second account adds to the available sum
				JSONObject objAccount2 = objData.getJSONArray("accounts_data").optJSONObject(1);
				// A second account's available sum is added as a double: "120.5" and "30" give
				// "150.5".
				if (objAccount2 != null)
				{
					resMap.put(ndx,
							Double.toString(Double.parseDouble((String) resMap.get(ndx))
									+ Double.parseDouble(objAccount2.optString(ndx, "0"))));
				}

				JSONArray arrcard = objData.getJSONArray("cards_data");
				int status = 0;
				// Takes the status of the card whose number matches, ignoring case; it stays 0
				// when no card matches.
				for (int i = 0; i < arrcard.length(); ++i)
				{
					JSONObject objCard = arrcard.getJSONObject(i);
					if (objCard.optString("number", "").equalsIgnoreCase(cardNr))
					{
						status = objCard.optInt("status", 0);
						mcInstance.checkOnly = status != 3;
						break;
					}
				}
				resMap.put("cardstatus", String.valueOf(status));
				resMap.put("total_amount_spent", String.valueOf(objData.optLong("total_amount_spent")));

				// Frequently bought items are collected only for the "202" store.
				if (!cardPrefix.equals("202"))
					return resMap;
				topProducts = objData.optJSONArray("frequently_purchased_items");
				if (topProducts == null)
					return resMap;
				if (topProducts.length() <= 0)
					return resMap;
			}
			catch (JSONException e)
			{
				throw new Exception(AppContext.getResourceString(R.string.spp_serverDataError));
			}

			try
			{
				// Up to three product names joined by newlines, with the last newline cut off. Any
				// failure leaves fpi unset.
				for (int i = 0; i < 3 && i < topProducts.length(); ++i)
					topGoods = topGoods + topProducts.getJSONObject(i).getString("name") + "\n";
				resMap.put("fpi", topGoods.substring(0, topGoods.length() - 1));
			}
			catch (Exception ignored) {}
			return resMap;
		}
		catch (Throwable e)
		{
			// Checked exceptions leave through the unchecked rethrow; callers' catch (Exception)
			// blocks still catch them.
			throw rethrowUnchecked(e);
		}
	}

	// logs the error of an offline request on the device
	private static final void writeErrorLog(String fileName, String content, String descText)
	{
		// Appends an entry to Errors.txt in the offline folder: file name, content and error text
		// separated by blank \r lines. Entries after the first get a dashed separator. Every
		// failure is ignored. Errors.txt has letters in its name, so the queue's digit filter
		// never picks it up.
		RandomAccessFile raf = null;
		try
		{
			try
			{
				// Queue file names are epoch seconds, so the readable time is added; a non-numeric
				// name is left as is.
				fileName = fileName + " " + StringUtils.formatTime(Long.valueOf(fileName) * 1000L);
			}
			catch (Exception ignored) {}
			try
			{
				String text = fileName + "\r\r" + content;
				text = text + "\r\r" + descText;
				File dir = getOfflineDir();
				raf = new RandomAccessFile(new File(dir, "Errors.txt"), "rw");
				if (raf.length() != 0L)
				{
					raf.seek(raf.length());
					text = "\r\r------------\r\r" + text;
				}
				raf.write(text.getBytes(AppContext.defaultCharset));
			}
			catch (Exception ignored) {}
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	private static final boolean sendElectronicCheck(String checkNr, Integer channel, String info)
		throws Exception
	{
		// A null address returns false without any request. Otherwise it posts the e-check and,
		// when the e-check logging feature is active, writes request and response to the log file.
		// It throws on a failure answer and returns true only when send_status is 1.
		ModeController mcInstance = new ModeController();
		boolean sent = false;
		if (info == null)
			return false;

		ArrayList entries = new ArrayList();
		entries.add(new AbstractMap.SimpleEntry("channel", channel.toString()));
		entries.add(new AbstractMap.SimpleEntry("check_number", checkNr));
		entries.add(new AbstractMap.SimpleEntry("url", info));
		entries.add(new AbstractMap.SimpleEntry("send", "1"));

		JSONObject json_obj = new JSONObject(mcInstance.httpFormRequest("v2/partner/operation/e-check", "POST", null, entries));
		if (ActivationKey.Feature.PetrikivkaLogECheck.isActive())
		{
			logToFile("--> v2/partner/operation/e-check " + entries.toString());
			logToFile("<-- " + json_obj);
		}
		checkResponse(json_obj);

		JSONObject data = json_obj.optJSONObject("data");
		return data != null && data.optInt("send_status", 0) == 1 ? true : sent;
	}

	private static final Pair fetchPriorityChannel(ModeController mcInstance) throws JSONException
	{
		// Active only when the first ;-separated part of the setting is "1" and the check carries
		// a type 17 card. It returns (channel, message), or null when the answer fails or channel
		// is 0; with empty data it also returns null.
		String setting = AppContext.priorityChannelSetting;
		boolean getPriorityChannel = setting != null && setting.split(";")[0].contentEquals("1");
		Pair pair = null;
		if (getPriorityChannel)
		{
			CacheSyncer.Barcode rec = AppContext.checkSession.cardRecord;
			if (rec != null && rec.cardType == 17)
			{
				String cardNr = String.valueOf(rec.cardNumber);
				String respText = mcInstance.httpRequest("v2/partner/operation/user/card/" + cardNr + "/user-priority-channel", "GET", null, "");
				JSONObject json_data = new JSONObject(respText);
				if (ActivationKey.Feature.PetrikivkaLogECheck.isActive())
				{
					logToFile("--> v2/partner/operation/user/card/" + cardNr + "/user-priority-channel");
					logToFile("<-- " + respText);
				}

				if (!json_data.optBoolean("success", false))
					return null;

				// getJSONArray throws JSONException when data is not an array, which the method
				// declares.
				JSONArray data = json_data.getJSONArray("data");
				if (data != null && data.length() != 0)
				{
					JSONObject jsObj = data.getJSONObject(0);
					if (jsObj.optInt("channel", 0) == 0)
						return null;
					pair = new Pair<Integer, String>(jsObj.optInt("channel", 0), jsObj.optString("message", ""));
				}
			}
		}
		return pair;
	}

	private static final void scheduleOfflineSync(boolean force)
	{
		// forceSend, once set, stays set until the worker ends. The worker first sleeps up to 60
		// seconds, or until httpRequest notifies the lock after a response during a forced send,
		// then flushes. A failed flush waits up to 20 minutes (1200000 ms) and tries again. A
		// successful one ends the worker unless another schedule call arrived meanwhile.
		try
		{
			synchronized (lock)
			{
				forceSend = forceSend || force;
				// Set even when a worker already runs, so that worker does one more pass and picks
				// up the new file.
				retryPending = true;
				if (workerRunning)
					return;
				workerRunning = true;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (ModeController.lock)
						{
							try
							{
								ModeController.lock.wait(60000L);
							}
							catch (Exception ignored) {}
						}
						while (true)
						{
							// Cleared before each flush so that calls arriving during the flush
							// are noticed afterwards.
							ModeController.retryPending = false;
							boolean done = flushOfflineQueue();
							synchronized (ModeController.lock)
							{
								if (!done)
								{
									try
									{
										ModeController.lock.wait(1200000L);
										// After the long wait the loop starts the next pass. If
										// the wait is interrupted, the code falls through to the
										// pending check instead.
										continue;
									}
									catch (Exception ignored) {}
								}
								if (!ModeController.retryPending)
								{
									ModeController.workerRunning = false;
									ModeController.forceSend = false;
									return;
								}
							}
						}
					}
				}).start();
			}
		}
		catch (Exception ignored) {}
	}

	// logs data into a file for sending later
	private static final void writeOfflineFile(String fileTxt)
		throws IOException
	{
		// The file name is the current epoch second, so it passes NumericNameFilter and
		// writeErrorLog can turn it back into a time.
		File fiTSOffl = new File(getOfflineDir(), String.valueOf(System.currentTimeMillis() / 1000L));
		RandomAccessFile raf = null;
		try
		{
			// RandomAccessFile in "rw" mode does not truncate, so an existing file of that name is
			// removed first to avoid stale trailing bytes.
			fiTSOffl.delete();
			raf = new RandomAccessFile(fiTSOffl, "rw");
			raf.writeUTF(fileTxt);
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	private static final void saveLastCheck(String date)
	{
		// Stores the header date, followed by a tab and the card number when a type 17 card is
		// present, as an info record of subtype 16. submitSale compares the part before the tab to
		// detect a check that was already sent.
		CacheSyncer.Barcode rec = AppContext.checkSession.cardRecord;
		String currentID = rec != null && rec.cardType == 17 ? date + "\t" + String.valueOf(AppContext.checkSession.cardRecord.cardNumber) : date;
		AppContext.checkSession.addInfo((byte) 16, currentID);
	}

	private static final void queueCardCheck(long buttonId, String cardCode)
	{
		// Passes the code to the current screen as type 17 input.
		AppContext.currentScreen.onInput(cardCode, (byte) 17);
	}

	//------------------- Client registration ----------------------------------------------------------

	private static final boolean registerNewClient(long buttonId, String cardNr)
	{
		// Runs on the lookup thread and blocks on dialog monitors throughout. The steps are: phone
		// prompt until valid, phone existence check, profile form, registration with a fixed
		// password, SMS code, confirmation giving a client token, binding the card with that
		// token, and sending the profile. It returns true after the final info dialog is closed;
		// any cancel or failure shows an error and returns false.
		try
		{
			ArrayList entries = new ArrayList();
			final String[] held = new String[10];
			ModeController mcInstance = new ModeController();
			String infoText = AppContext.getResourceString(R.string.spp_enterPhone);
			while (true)
			{
				// Cleared each round so that a cancelled prompt leaves it blank and ends
				// registration.
				held[0] = null;
				Dialogs.promptPhoneInput(infoText, new Dialogs.DialogCallback()
				{
					@Override
					void onButton0()
					{
						synchronized (held)
						{
							held.notify();
						}
					}

					@Override
					void onButton1()
					{
						try
						{
							Object value = primaryValue;
							if (value != null)
								held[0] = value.toString();
						}
						catch (Exception ex)
						{
							AppContext.logError(ex);
						}
						synchronized (held)
						{
							held.notify();
						}
					}
				});
				synchronized (held)
				{
					held.wait();
				}
				if (StringUtils.isBlank(held[0]))
					throw new Exception(AppContext.getResourceString(R.string.cancelled));

				// Non-digits are stripped and at most the last nine digits are kept behind 380:
				// "(012) 345-67-89" gives digits 0123456789 and then 380123456789.
				String[] arrStr = held[0].split("[^0-9]+");
				String phoneTxt = "";
				for (int i = 0; i < arrStr.length; ++i)
					phoneTxt = phoneTxt + arrStr[i];

				// Fewer than nine digits repeats the prompt with the bad-phone text.
				if (phoneTxt.length() >= 9 && phoneTxt.matches("\\d+"))
				{
					String mobileTxt = "380" + (phoneTxt.length() > 9 ? phoneTxt.substring(phoneTxt.length() - 9) : phoneTxt);
					entries.clear();
					entries.add(new AbstractMap.SimpleEntry("phone", mobileTxt));
					JSONObject json_data = new JSONObject(mcInstance.httpFormRequest("v2/client/check-phone", "POST", null, entries));
					checkResponse(json_data);
					if (json_data.getJSONObject("data").getBoolean("is_exist"))
						throw new Exception(AppContext.getResourceString(R.string.spp_phoneAlreadyRegistered));

					// The array is reset because RegisterClientDialog fills entries 0 to 4 and
					// notifies. A closed dialog also notifies, with entry 0 left null, which
					// counts as cancel.
					for (int i = 0; i < 10; ++i)
						held[i] = null;
					Application.showDialog(new RegisterClientDialog(held));
					synchronized (held)
					{
						held.wait();
					}
					if (held[0] == null)
						throw new Exception(AppContext.getResourceString(R.string.cancelled));

					entries.clear();
					entries.add(new AbstractMap.SimpleEntry("phone", mobileTxt));
					entries.add(new AbstractMap.SimpleEntry("password", "111111"));
					JSONObject regData = new JSONObject(mcInstance.httpFormRequest("v2.1/client/registration", "POST", null, entries));
					checkResponse(regData);
					int sms_id = regData.getJSONObject("data").getInt("sms_id");

					// Only a Long value from the number prompt is accepted as the SMS code;
					// anything else counts as cancel.
					final String[] passwd = {null};
					Dialogs.promptSecretNumber(AppContext.getResourceString(R.string.spp_enterSMSCode), new Dialogs.DialogCallback()
					{
						@Override
						void onButton0()
						{
							synchronized (passwd)
							{
								passwd.notify();
							}
						}

						@Override
						void onButton1()
						{
							try
							{
								Object value = primaryValue;
								if (value != null && value instanceof Long)
									passwd[0] = value.toString();
							}
							catch (Exception ex)
							{
								AppContext.logError(ex);
							}
							synchronized (passwd)
							{
								passwd.notify();
							}
						}
					});
					synchronized (passwd)
					{
						passwd.wait();
					}
					if (StringUtils.isBlank(passwd[0]))
						throw new Exception(AppContext.getResourceString(R.string.cancelled));

					entries.clear();
					entries.add(new AbstractMap.SimpleEntry("code", passwd[0]));
					entries.add(new AbstractMap.SimpleEntry("sms_id", String.valueOf(sms_id)));
					JSONObject confirmData = new JSONObject(mcInstance.httpFormRequest("v2.1/client/registration-confirm", "POST", null, entries));
					checkResponse(confirmData);
					String token = confirmData.getJSONObject("data").getString("token");

					entries.clear();
					entries.add(new AbstractMap.SimpleEntry("number", cardNr));
					// Binding uses the new client token instead of the partner key.
					if (!new JSONObject(mcInstance.httpFormRequest("v2/client/card/set-card", "POST", token, entries)).optBoolean("success", false))
						throw new Exception(AppContext.getResourceString(R.string.spp_serverCantDoOp));

					// Only profile fields the cashier filled in are sent; channel_reg is always
					// added.
					entries.clear();
					if (!StringUtils.isBlank(held[0]))
						entries.add(new AbstractMap.SimpleEntry("first_name", held[0]));
					if (!StringUtils.isBlank(held[1]))
						entries.add(new AbstractMap.SimpleEntry("middle_name", held[1]));
					if (!StringUtils.isBlank(held[2]))
						entries.add(new AbstractMap.SimpleEntry("last_name", held[2]));
					if (!StringUtils.isBlank(held[3]))
						entries.add(new AbstractMap.SimpleEntry("birth_day", held[3]));
					if (!StringUtils.isBlank(held[4]))
						entries.add(new AbstractMap.SimpleEntry("gender", held[4]));
					entries.add(new AbstractMap.SimpleEntry("channel_reg", "5"));
					checkResponse(new JSONObject(mcInstance.httpFormRequest("v2/client/profile", "PUT", token, entries)));

					Dialogs.showInfoDialog(AppContext.getResourceString(R.string.spp_registered), new Dialogs.DialogCallback()
					{
						@Override
						void onButton0()
						{
							synchronized (held)
							{
								held.notify();
							}
						}
					});
					synchronized (held)
					{
						held.wait();
						return true;
					}
				}
				infoText = AppContext.getResourceString(R.string.spp_badPhone);
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
			return false;
		}
	}

	//------------------- Discounts from the loyalty server ----------------------------------------------------------

	private final void applyDiscounts(boolean isP2PE)
	{
		try
		{
			// Rebuilds the live check with loyalty discounts. It stops when the check is locked,
			// not in state 0, or already holds type 4 or 6 records. Non-product records are copied
			// into a scratch check, then products with server discounts, time discounts and
			// coupons are added. If anything changed, the live check is cleared and the scratch
			// records are replayed onto it.
			needsRefresh = false;
			CacheSyncer cacheOld = AppContext.checkSession;
			if (cacheOld.locked || cacheOld.state != 0)
				return;

			// copy the check into a separate basket
			CacheSyncer cacheNew = new CacheSyncer();
			cacheNew.resetTotals();
			for (CacheSyncer.Barcode rec : AppContext.checkSession.totals.items)
			{
				byte type = rec.type;
				if (type == 4 || type == 6)
					return;
				// Card, type 32, type 37 and type 38 records are copied first. Subtype 17 coupon
				// lines are skipped so that applyCoupons can decide which coupons return.
				if (type == 16)
				{
					if (!cacheNew.addCardBonus(rec.cardNumber, rec.cardType, rec.sum))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 2");
				}
				else if (type == 32)
				{
					if (!cacheNew.addItemBonus(rec.time, rec.status))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 1");
				}
				else if (type == 37)
				{
					byte subtype = rec.subtype;
					if (subtype != 17 && !cacheNew.addRecordChecked(subtype, rec.text))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 14");
				}
				else if (type == 38)
				{
					cacheNew.addInfo(rec.subtype, rec.text);
					if (rec.subtype == 29)
						cacheNew.totals.exchange = true;
				}
			}

			CacheSyncer.CheckTotals newTotals = cacheNew.totals;
			CacheSyncer.CheckTotals oldTotals = AppContext.checkSession.totals;
			// The price and bonus totals are carried over and later written back from the scratch
			// check.
			newTotals.totalPrice = oldTotals.totalPrice;
			newTotals.totalBonus = oldTotals.totalBonus;

			boolean gotDisc = applyBonusDiscounts(isP2PE, cacheNew);
			// When the trigger is not 2 this is true, so the check is rebuilt even without server
			// discounts or coupons.
			boolean gotTimeDisc = AppContext.discountTrigger == 2 ? applyTimeDiscounts(isP2PE, cacheNew) : true;
			boolean gotCoupon = applyCoupons(isP2PE, cacheNew);
			if (!gotDisc && !gotCoupon && !gotTimeDisc)
				return;

			needsRefresh = true;

			// rebuild the check keeping the previous card data
			String oldBonusInfo = "";
			CacheSyncer checkSession = AppContext.checkSession;
			CacheSyncer.Barcode cardRec;
			long oldBonusAmount;
			// The card's credit and info are saved here, and the card record re-added during
			// replay gets them back.
			if (checkSession != null && (cardRec = checkSession.cardRecord) != null)
			{
				oldBonusInfo = cardRec.info;
				oldBonusAmount = cardRec.credit;
			}
			else
				oldBonusAmount = 0L;
			// An info record (subtype 33) with the discard text is added. cancelAll() must then pass before
			// the scratch lines are replayed onto the live check.
			checkSession.addInfo((byte) 33, AppContext.getResourceString(R.string.spp_checkDiscardForLoyalty));

			if (!AppContext.checkSession.cancelAll())
				throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 4");

			Iterator iterator = cacheNew.totals.items.iterator();
			// Only the first rejected discount is reported.
			boolean warned = false;
			while (iterator.hasNext())
			{
				CacheSyncer.Barcode ctx = (CacheSyncer.Barcode) iterator.next();
				byte type = ctx.type;
				if (type == 1)
				{
					Basket.ItemRecord product = ctx.product;
					if (product == null || !AppContext.checkSession.addItemDiscount(product, ctx.quantity))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 6");
				}
				else if (type == 2)
				{
					if (!AppContext.checkSession.removeGood(ctx.itemId, ctx.quantity, ctx.price))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 9");
				}
				else if (type == 16)
				{
					if (!AppContext.checkSession.addCardBonus(ctx.cardNumber, ctx.cardType, ctx.sum))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 7");
					CacheSyncer.Barcode card = AppContext.checkSession.cardRecord;
					card.credit = oldBonusAmount;
					card.info = oldBonusInfo;
				}
				else if (type == 32)
				{
					if (!AppContext.checkSession.addItemBonus(ctx.time, ctx.status))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 5");
					AppContext.checkSession.totals.exchange = cacheNew.totals.exchange;
				}
				else if (type == 3)
				{
					if (!AppContext.checkSession.addTimeRecord(ctx.percent, ctx.text, ctx.subtype))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 11");
				}
				else if (type == 4)
				{
					if (!AppContext.checkSession.addDiscountRecord(ctx.sum, ctx.subtype, ctx.text, ctx.discountBase, ctx.discountLimit, ctx.discountId) && !warned)
					{
						Dialogs.showError(AppContext.getResourceString(R.string.fss_loyalty) + " " + AppContext.getResourceString(R.string.spp_badDiscount)
								+ " (" + StringUtils.formatMoney(ctx.sum) + ")");
						warned = true;
					}
				}
				else if (type == 5)
				{
					if (!AppContext.checkSession.addPercentDiscount(ctx.percent, ctx.text))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 12");
				}
				else if (type == 37)
				{
					byte subtype = ctx.subtype;
					if (subtype == 17)
					{
						// only coupons accepted by the server
						for (Coupon coupon : (List<Coupon>) coupons)
						{
							if (ctx.text.startsWith(coupon.code) && coupon.message.isEmpty())
							{
								if (!AppContext.checkSession.addCouponRecord(coupon.code, (byte) 17))
									throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 8");
								AppContext.checkSession.usedCouponCodes.add(coupon.code);
							}
						}
					}
					else if (!AppContext.checkSession.addRecordChecked(subtype, ctx.text))
						throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 15");
				}
				else if (type == 38)
					AppContext.checkSession.addInfo(ctx.subtype, ctx.text);
			}

			// Copied last, after the replay, so the live totals end up with the scratch check's
			// values.
			CacheSyncer.CheckTotals currentTotals = AppContext.checkSession.totals;
			CacheSyncer.CheckTotals builtTotals = cacheNew.totals;
			currentTotals.totalPrice = builtTotals.totalPrice;
			currentTotals.totalBonus = builtTotals.totalBonus;
		}
		catch (Exception e)
		{
			// Also set on failure, so the screen redraws whatever state the check was left in.
			needsRefresh = true;
			Dialogs.showError(describeError(e));
		}
	}

	private final boolean applyBonusDiscounts(boolean isP2PE, CacheSyncer cacheNew)
		throws Exception
	{
		// Walks the live check and adds each product to the scratch check. When server receipt
		// details are present and not in P2PE mode, the first detail with the same prod_code adds
		// its discount. Removals (type 2) and existing time and percent records are copied too. A
		// type 3 or 5 record with subtype 2 ends the walk with false.
		boolean gotDisc = false;
		boolean warned = false;
		for (CacheSyncer.Barcode rec : AppContext.checkSession.totals.items)
		{
			byte type = rec.type;
			if (type == 1)
			{
				Basket.ItemRecord product = rec.product;
				if (product == null || !cacheNew.addItemDiscount(product, rec.quantity))
					throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 3");

				if (!isP2PE && receiptDetails != null)
				{
					int j = 0;
					while (j < receiptDetails.length())
					{
						JSONObject objReceipt = receiptDetails.getJSONObject(j);
						if (objReceipt == null || rec.product.code != objReceipt.optInt("prod_code"))
						{
							j++;
							continue;
						}
						// The decimal discount is converted to minor units with rounding: 12.345
						// gives 1234.5 + 0.5, which truncates to 1235.
						long discount = (long) (objReceipt.optDouble("discount") * 100.0 + 0.5);
						if (discount == 0L)
							break;
						if (!cacheNew.addDiscount(discount, (byte) 2, null, 0L, 0L))
						{
							if (!warned)
							{
								Dialogs.showError(AppContext.getResourceString(R.string.fss_loyalty) + " " + AppContext.getResourceString(R.string.spp_badDiscount)
										+ " (" + StringUtils.formatMoney(discount) + ")");
								warned = true;
							}
							break;
						}
						gotDisc = true;
						break;
					}
				}
			}
			else if (type == 2)
			{
				if (!cacheNew.removeGood(rec.itemId, rec.quantity, rec.price))
					throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 9");
			}
			else if (type == 3)
			{
				byte subtype = rec.subtype;
				if (subtype == 2)
					return false;
				cacheNew.addTimeRecord(rec.percent, rec.text, subtype);
			}
			else if (type == 5)
			{
				if (rec.subtype == 2)
					return false;
				cacheNew.addPercentDiscount(rec.percent, rec.text);
			}
		}
		return gotDisc;
	}

	private final boolean applyCoupons(boolean isP2PE, CacheSyncer cacheNew)
		throws Exception
	{
		// Rebuilt on every call, so applyDiscounts only sees coupons from this round. In P2PE mode
		// no coupons are applied.
		coupons = new ArrayList();
		if (isP2PE)
			return false;

		JSONArray details = couponDetails;
		if (details != null && details.length() > 0)
		{
			String info = "";
			for (int i = 0; i < couponDetails.length(); ++i)
			{
				JSONObject objCoupon = couponDetails.getJSONObject(i);
				if (objCoupon == null)
					continue;

				Coupon coupon = new Coupon(objCoupon.optString("code"), 0L, objCoupon.optString("short_name"), objCoupon.optString("message"));
				coupons.add(coupon);
				// One summary line per coupon: the server message in red when it was rejected,
				// otherwise the used text in green. Only accepted coupons add a coupon record to
				// the scratch check.
				String line = info + "\u041a\u0443\u043f\u043e\u043d " + coupon.code + ": ";
				if (!coupon.message.isEmpty())
					info = line + "<font color = \"#ff0000\">" + coupon.message + "</font>\n";
				else
					info = line + "<font color = \"#008000\">" + AppContext.getResourceString(R.string.fss_couponused) + "</font>\n";

				if (coupon.message.isEmpty() && !cacheNew.addCouponRecord(coupon.code, (byte) 17))
					throw new Exception(AppContext.getResourceString(R.string.spp_errCheckTransform) + " 8");
			}
			Dialogs.showHtmlMessageSimple(info.replace("\n", "<br></br>"));
			// Returns true whenever the server listed coupons, even if all of them were rejected.
			return true;
		}
		return false;
	}

	// adds info lines about the bonus discount of each position
	private final void applyItemBonuses()
	{
		// Adds two type 37 info lines after the first product with a matching productCode, for
		// each receipt detail with a positive code and a non-zero bonus discount: the unit price
		// after the discount and the discount itself. These lines go straight into the live check.
		try
		{
			if (receiptDetails == null)
				return;

			for (int j = 0; j < receiptDetails.length(); ++j)
			{
				JSONObject detail = receiptDetails.getJSONObject(j);
				if (detail == null)
					continue;

				int posCode = detail.optInt("prod_code");
				if (posCode <= 0)
					continue;

				long discBonus = (long) (detail.optDouble("discount_bonus") * 100.0 + 0.5);
				if (discBonus == 0L)
					continue;

				ArrayList items = AppContext.checkSession.totals.items;
				for (int k = 0; k < items.size(); ++k)
				{
					CacheSyncer.Barcode rec = (CacheSyncer.Barcode) items.get(k);
					if (rec.type == 1 && rec.productCode == posCode)
					{
						long cntPoss = rec.quantity;
						// Trace: price 2000, quantity 3000 and bonus 300 give (6000000 - 300000) /
						// 3000 = 1900.
						long perItem = (rec.price * cntPoss - 1000L * discBonus) / cntPoss;

						CacheSyncer.Barcode priceItem = new CacheSyncer.Barcode();
						priceItem.type = 37;
						priceItem.subtype = 0;
						priceItem.text = AppContext.getResourceString(R.string.spp_positionPrice) + " " + StringUtils.formatMoney(perItem);
						items.add(k + 1, priceItem);

						CacheSyncer.Barcode discItem = new CacheSyncer.Barcode();
						discItem.type = 37;
						discItem.subtype = 0;
						discItem.text = AppContext.getResourceString(R.string.spp_positionDiscount) + " " + StringUtils.formatMoney(discBonus);
						items.add(k + 2, discItem);
						// Stops after the first match; the two insertions shift later indices
						// anyway.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(describeError(e));
		}
	}

	//------------------- Request building ----------------------------------------------------------

	private static final String buildSaleRequest(ModeController mcInstance, boolean isClose)
		throws UnsupportedEncodingException, JSONException
	{
		// With a live instance and a type 17 card, the card number and guid are included; without
		// an instance only the number is sent and offline is "1". isClose drops the card entirely.
		// Products are numbered from 1 up to the total record, and coupon texts are joined with
		// commas.
		String couponTxt = null;
		String cardNr;
		HashMap cardInfoMap;
		if (!isClose)
		{
			CacheSyncer.Barcode rec = AppContext.checkSession.cardRecord;
			if (rec != null && rec.cardType == 17)
			{
				cardNr = String.valueOf(rec.cardNumber);
				if (mcInstance != null)
					cardInfoMap = fetchCardInfo(mcInstance, cardNr);
				else
					cardInfoMap = null;
			}
			else
			{
				cardNr = null;
				cardInfoMap = null;
			}
		}
		else
		{
			cardNr = null;
			cardInfoMap = null;
		}

		JSONArray details = new JSONArray();
		boolean afterTotal = false;
		long bonusAmount = 0L;
		long countPositions = 1L;
		long dtCreate = 0L;
		for (CacheSyncer.Barcode rec : AppContext.checkSession.totals.items)
		{
			byte type = rec.type;
			if (type == 1)
			{
				// positions after the total are not sent
				if (afterTotal)
					continue;

				JSONObject objItem = new JSONObject();
				objItem.put("position", countPositions);
				objItem.put("prod_code", String.valueOf(rec.product.code));
				objItem.put("prod_name", rec.product.name);
				objItem.put("prod_cat", rec.product.category);
				objItem.put("prod_price", StringUtils.formatMoney(rec.price));
				objItem.put("prod_amount", StringUtils.formatQuantity(rec.quantity));
				// The sent sum is net of discount plus surcharge: sum 5000 with discount 500 gives
				// formatMoney(4500).
				objItem.put("prod_sum", StringUtils.formatMoney(rec.sum - rec.discount + rec.surcharge));
				long sumDiscount = CacheSyncer.bonusOf(rec);
				if (sumDiscount > 0L)
					objItem.put("external_discount", StringUtils.formatMoney(sumDiscount));
				details.put(objItem);
				countPositions++;
			}
			else if (type == 10)
				afterTotal = true;
			else if (type == 14)
				bonusAmount += rec.sum;
			else if (type == 32)
				dtCreate = rec.time;
			else if (type == 37 && rec.subtype == 17)
			{
				if (couponTxt == null)
					couponTxt = rec.text;
				else
					couponTxt = couponTxt + "," + rec.text;
			}
		}

		ArrayList entries = new ArrayList();
		entries.add(new AbstractMap.SimpleEntry("branch_id", branchId));
		if (cardInfoMap != null)
			entries.add(new AbstractMap.SimpleEntry("guid", (String) cardInfoMap.get("guid")));
		if (cardNr != null)
			entries.add(new AbstractMap.SimpleEntry("card", cardNr));
		entries.add(new AbstractMap.SimpleEntry("offline", mcInstance == null ? "1" : "0"));
		entries.add(new AbstractMap.SimpleEntry("receipt_bonus_amount", String.valueOf(bonusAmount)));
		entries.add(new AbstractMap.SimpleEntry("receipt_currency", "BON"));
		// The header time in Unix seconds; it is 0 when there is no type 32 record.
		entries.add(new AbstractMap.SimpleEntry("receipt_datetime", String.valueOf(dtCreate / 1000L)));
		entries.add(new AbstractMap.SimpleEntry("receipt_details", details.toString()));
		if (couponTxt != null)
			entries.add(new AbstractMap.SimpleEntry("coupon", couponTxt));
		return encodeFormParams(entries);
	}

	private static final String encodeFormParams(ArrayList entries) throws UnsupportedEncodingException
	{
		// Joins key=value pairs with &, both URL-encoded as UTF-8: [("a","x y"),("b","1&2")] gives
		// "a=x+y&b=1%262".
		String text = "";
		for (int i = 0; i < entries.size(); ++i)
		{
			AbstractMap.SimpleEntry entry = (AbstractMap.SimpleEntry) entries.get(i);

			if (!text.isEmpty())
				text += "&";

			text += URLEncoder.encode((String) entry.getKey(), "UTF-8")
				+ "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");
		}
		return text;
	}

	private static final byte[] readStream(InputStream in)
		throws IOException
	{
		// Reads into a buffer that doubles as soon as it fills, so the next read always has room,
		// and returns an array of exactly the bytes read. Trace: 1500 bytes grow the buffer from
		// 1024 to 2048 and return 1500 bytes. An empty body returns null, and a ProtocolException
		// is treated as the end of data.
		byte resBuf[] = null;
		byte buf[] = new byte[1024];
		int bpos = 0;
		while (true)
		{
			try
			{
				int cb = in.read(buf, bpos, buf.length - bpos);
				if (cb > 0)
				{
					bpos += cb;
					if (bpos == buf.length)
					{
						byte newBuf[] = new byte[buf.length * 2];
						System.arraycopy(buf, 0, newBuf, 0, buf.length);
						buf = newBuf;
					}
					continue;
				}
			}
			catch (ProtocolException ignored)
			{
			}

			if (bpos != 0)
			{
				resBuf = new byte[bpos];
				System.arraycopy(buf, 0, resBuf, 0, bpos);
			}
			break;
		}
		return resBuf;
	}

	//------------------- HTTP ----------------------------------------------------------

	private final String httpRequest(String command, String method, String apiKey_, String data)
	{
		try
		{
			HttpsURLConnection urlConnection = null;
			InputStream is = null;
			OutputStream os = null;
			try
			{
				// requesting stays true until a status code arrives, which is how callers tell
				// network failures apart from server and data errors.
				requesting = true;
				connected = false;

				urlConnection = (HttpsURLConnection) new URL(baseUrl + command).openConnection();
				// Waits up to 5 seconds to connect and 10 seconds for each read; either timeout
				// becomes the localized timeout message that submitSale compares against.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(data != null && !data.isEmpty());
				urlConnection.setRequestMethod(method);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("accept-language", "ru");
				// Basic auth with the key as user and an empty password, Base64-encoded without
				// padding or line breaks. A per-call token replaces the store key.
				String credentials = (apiKey_ == null ? apiKey : apiKey_) + ":";
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(utf8), Base64.NO_PADDING | Base64.NO_WRAP));

				int statusCode;
				String contenType;
				try
				{
					urlConnection.connect();
					connected = true;
					if (data != null && !data.isEmpty())
					{
						os = urlConnection.getOutputStream();
						os.write(data.getBytes(utf8));
					}
					statusCode = urlConnection.getResponseCode();
					contenType = urlConnection.getContentType();
				}
				catch (SocketTimeoutException e)
				{
					throw new Exception(AppContext.getResourceString(R.string.e_timeout));
				}
				if (contenType == null)
					contenType = "";

				requesting = false;
				// A response reached the server, so a waiting forced offline flush is woken early.
				synchronized (lock)
				{
					// wake the offline queue worker
					if (forceSend)
						lock.notify();
				}

				// For a non-2xx status, a JSON error body starting with {"success is returned like
				// a normal answer so that checkResponse can report its details. Any other status
				// throws an "Http error" exception with the status and body or reason text.
				if (statusCode / 100 != 2)
				{
					String text = null;
					boolean isText = contenType.contains("text/plain");
					boolean isJson = !isText && contenType.contains("application/json");
					if (isText || isJson)
					{
						try
						{
							is = urlConnection.getErrorStream();
							text = new String(readStream(is), charsetFromContentType(contenType));
						}
						catch (Exception ignored)
						{
						}
						// the server answers errors with its own JSON
						if (isJson && text != null && text.startsWith("{\"success"))
							return text;
					}

					if (text == null)
						text = urlConnection.getResponseMessage();
					throw new Exception("Special: Http error " + statusCode + (text == null ? "" : " " + text));
				}

				is = urlConnection.getInputStream();
				byte[] respBodyBytes = readStream(is);

				// An empty successful body is an error.
				if (respBodyBytes == null)
					throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));

				if (contenType.contains("application/json"))
					return new String(respBodyBytes, charsetFromContentType(contenType));
				return new String(respBodyBytes, charsetFromContentType(contenType));
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception ignored)
					{
					}
				}
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (Exception ignored)
					{
					}
				}
				if (urlConnection != null)
				{
					try
					{
						urlConnection.disconnect();
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
		catch (Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}

	private final String httpFormRequest(String command, String method, String apiKey_, ArrayList entries)
		throws UnsupportedEncodingException
	{
		// Form-encodes the pairs and sends them as the request body.
		return httpRequest(command, method, apiKey_, encodeFormParams(entries));
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T is erased, so the checked throwable passes the compiler unchecked. The
		// RuntimeException return type only lets callers write throw rethrowUnchecked(e), so the
		// compiler sees the path end.
		throw (T) thrown;
	}

	//--------------------------------------------------------------------------------------------------------------

	public static final class BindCardDialog extends DialogFragment
	{
		/**
		 * Set by the window's dismiss. onDismiss forwards to the fragment only after that, and a
		 * second dismiss is ignored.
		 */
		private boolean dismissed = false;

		BindCardDialog(String defTxt)
		{
		}

		private final void dismissSafely()
		{
			try
			{
				dismiss();
			}
			catch (Exception ex)
			{
				AppContext.logError(ex);
			}
		}

		/**
		 * The first number must start with the main prefix and the second with the secondary
		 * prefix. Linking runs on a new thread because linkCard blocks on network and dialogs; the
		 * dialog stays open until it succeeds.
		 */
		private final void submitCard()
		{
			try
			{
				Dialog dialog = getDialog();
				final String cardNr1 = ((EditText) dialog.findViewById(R.id.spp_card1)).getText().toString();
				final String cardNr2 = ((EditText) dialog.findViewById(R.id.spp_card2)).getText().toString();

				if (!cardNr1.startsWith(cardPrefix) || !cardNr2.startsWith(secondaryCardPrefix))
					throw new Exception(AppContext.getResourceString(R.string.spp_cardbad));

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						linkCard(BindCardDialog.this, cardNr1, cardNr2);
					}
				}).start();
			}
			catch (Exception ex)
			{
				Dialogs.showError(describeError(ex));
			}
		}

		/**
		 * Only key-down events count. Escape closes the dialog, the two Enter keys are consumed
		 * without further action, and all other keys pass through.
		 */
		private final boolean onKeyPressed(KeyEvent event)
		{
			try
			{
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				int keyCode = event.getKeyCode();
				if (keyCode != KeyEvent.KEYCODE_ENTER)
				{
					if (keyCode != KeyEvent.KEYCODE_ESCAPE)
					{
						if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER)
							return false;
					}
					else
						dismissSafely();
				}
				return true;
			}
			catch (Exception ex)
			{
				AppContext.logError(ex);
				return false;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedState)
		{
			// Kept across configuration changes and not cancelable, so only its buttons or Escape
			// close it.
			setRetainInstance(true);
			setCancelable(false);

			Dialog dialog = new BindCardWindow(getActivity());
			class KeyListener implements DialogInterface.OnKeyListener
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent e)
				{
					return BindCardDialog.this.onKeyPressed(e);
				}
			}
			dialog.setOnKeyListener(new KeyListener());
			dismissed = false;

			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
			View layout = inflater.inflate(R.layout.special_petrikivka_bindcard, container, false);

			// For the "2217-" store the field labels show the expected prefixes.
			if (AppContext.additionalFunctionalityMask.startsWith("2217-"))
			{
				((TextView) layout.findViewById(R.id.spp_tcard1)).setText(AppContext.getResourceString(R.string.spp_card1) + " 2217");
				((TextView) layout.findViewById(R.id.spp_tcard2)).setText(AppContext.getResourceString(R.string.spp_card2) + " 2008");
			}

			// Button 0 closes, button 1 submits and button 2 clears both fields.
			layout.findViewById(R.id.btn_msgbox_0).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						dismissSafely();
					}
					catch (Exception ex)
					{
						AppContext.logError(ex);
					}
				}
			});

			layout.findViewById(R.id.btn_msgbox_1).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						submitCard();
					}
					catch (Exception ex)
					{
						AppContext.logError(ex);
					}
				}
			});

			layout.findViewById(R.id.btn_msgbox_2).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// clear both card fields
						Dialog dialog = getDialog();
						((EditText) dialog.findViewById(R.id.spp_card1)).setText("");
						((EditText) dialog.findViewById(R.id.spp_card2)).setText("");
					}
					catch (Exception ex)
					{
						AppContext.logError(ex);
					}
				}
			});

			return layout;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// The fragment is only told about the dismissal after the window really was dismissed
			// through its guarded dismiss.
			if (dismissed)
				super.onDismiss(dialog);
		}

		@Override
		public void onPause()
		{
			super.onPause();
		}

		@Override
		public void onStart()
		{
			super.onStart();
		}

		private final class BindCardWindow extends Dialog
		{
			BindCardWindow(Context ctx)
			{
				super(ctx);
				// Android requires window features to be requested before any content is set.
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}

			@Override
			public void dismiss()
			{
				// Makes repeated dismiss calls harmless.
				if (dismissed)
					return;
				dismissed = true;
				super.dismiss();
			}

			@Override
			public void setContentView(View view)
			{
				// Measures the content without constraints and caps its width at the screen width
				// minus 5 percent: a 1080 pixel screen gives a 54 pixel margin and a maximum of
				// 1026.
				DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.measure(0, 0);
				int width = view.getMeasuredWidth(), maxW = metrics.widthPixels, margin = maxW / 20;
				if (width > maxW - margin)
					width = maxW - margin;
				super.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	private static final class NumericNameFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			// Accepts only digits-only names, the form writeOfflineFile uses, so Errors.txt and
			// other files are never replayed.
			return name.matches("\\d+");
		}
	}

	public static final class Coupon
	{
		String code;
		String shortName;
		String message;
		long discountValue;

		/**
		 * A message that starts with the coupon-gone text is replaced by the already-used text;
		 * any other message is kept as given. applyCoupons always passes 0 as the discount.
		 */
		Coupon(String coupon, long discount, String name, String message)
		{
			this.code = coupon;
			if (name != null)
				this.shortName = name;
			if (message != null)
			{
				if (message.startsWith(AppContext.getResourceString(R.string.fss_coupongone)))
					this.message = AppContext.getResourceString(R.string.fss_couponalreadyused);
				else
					this.message = message;
			}
			this.discountValue = discount;
		}
	}

	public static final class RegisterClientDialog extends DialogFragment
	{
		private boolean dismissed = false;
		/**
		 * The registration thread waits on this same array. The dialog writes entries 0 to 4 and
		 * then notifies it.
		 */
		private String[] resultHolder;

		RegisterClientDialog(String[] resultHolder)
		{
			this.resultHolder = resultHolder;
		}

		/**
		 * Also wakes the waiting registration thread; entry 0 is still null, so registration ends
		 * as cancelled.
		 */
		private final void dismissSafely()
		{
			try
			{
				dismiss();
			}
			catch (Exception ex)
			{
				AppContext.logError(ex);
			}

			try
			{
				synchronized (resultHolder)
				{
					resultHolder.notifyAll();
				}
			}
			catch (Exception ex)
			{
				AppContext.logError(ex);
			}
		}

		/**
		 * Reads the form and checks a non-empty birthday as day, month and year separated by any
		 * non-digits. A year from 1 to 1899 gets 1900 added, the result must lie from 1900 to 2100
		 * and in the past, and it is rewritten as yyyy-MM-dd. A bad date shows an error and keeps
		 * the dialog open.
		 */
		private final void submitForm()
		{
			try
			{
				Dialog dialog = getDialog();

				String name = ((EditText) dialog.findViewById(R.id.spp_name)).getText().toString();
				if (name == null)
					name = "";
				String lastName = ((EditText) dialog.findViewById(R.id.spp_lastname)).getText().toString();
				String family = ((EditText) dialog.findViewById(R.id.spp_family)).getText().toString();
				String birthday = ((EditText) dialog.findViewById(R.id.spp_birthday)).getText().toString();
				if (birthday == null)
					birthday = "";

				if (!birthday.isEmpty())
				{
					try
					{
						String[] arrDt = birthday.split("[^0-9]+");
						if (arrDt.length != 3)
							throw new Exception("");
						int iDay = Integer.valueOf(arrDt[0]);
						if (iDay < 1 || iDay > 31)
							throw new Exception("");
						int iMonth = Integer.valueOf(arrDt[1]);
						if (iMonth < 1 || iMonth > 12)
							throw new Exception("");
						int iYear = Integer.valueOf(arrDt[2]);
						int year = iYear > 0 && iYear < 1900 ? iYear + 1900 : iYear;
						if (year < 1900 || year > 2100)
							throw new Exception("");
						Calendar calendar = Calendar.getInstance();
						calendar.set(year, iMonth - 1, iDay, 0, 0, 0);
						long localMills = calendar.getTimeInMillis();
						if (localMills >= System.currentTimeMillis())
							throw new Exception("");
						birthday = new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(localMills));
					}
					catch (Exception e)
					{
						Dialogs.showError(AppContext.getResourceString(R.string.fss_loyalty) + " " + AppContext.getResourceString(R.string.spp_badDate));
						return;
					}
				}

				// Gender is the spinner position plus one, so the first entry sends "1".
				String gender = String.valueOf(((Spinner) dialog.findViewById(R.id.spp_sex)).getSelectedItemPosition() + 1);

				// The order matches what registerNewClient reads: first name, middle name, last
				// name, birthday and gender.
				String[] held = resultHolder;
				held[0] = name;
				held[1] = lastName;
				held[2] = family;
				held[3] = birthday;
				held[4] = gender;

				try
				{
					dismiss();
				}
				catch (Exception ex)
				{
					AppContext.logError(ex);
				}
				try
				{
					synchronized (resultHolder)
					{
						resultHolder.notifyAll();
					}
				}
				catch (Exception ex)
				{
					AppContext.logError(ex);
				}
			}
			catch (Exception ex)
			{
				Dialogs.showError(describeError(ex));
			}
		}

		private final boolean onKeyPressed(KeyEvent event)
		{
			try
			{
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				int keyCode = event.getKeyCode();
				if (keyCode != KeyEvent.KEYCODE_ENTER)
				{
					if (keyCode != KeyEvent.KEYCODE_ESCAPE)
					{
						if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER)
							return false;
					}
					else
						dismissSafely();
				}
				return true;
			}
			catch (Exception ex)
			{
				AppContext.logError(ex);
				return false;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedState)
		{
			// Same window setup and key handling as the binding dialog.
			setRetainInstance(true);
			setCancelable(false);

			Dialog dialog = new RegisterClientWindow(getActivity());
			class KeyListener implements DialogInterface.OnKeyListener
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent e)
				{
					return RegisterClientDialog.this.onKeyPressed(e);
				}
			}
			dialog.setOnKeyListener(new KeyListener());
			dismissed = false;

			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
			View layout = inflater.inflate(R.layout.special_petrikivka, container, false);

			layout.findViewById(R.id.btn_msgbox_0).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						dismissSafely();
					}
					catch (Exception ex)
					{
						AppContext.logError(ex);
					}
				}
			});

			layout.findViewById(R.id.btn_msgbox_1).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						submitForm();
					}
					catch (Exception ex)
					{
						AppContext.logError(ex);
					}
				}
			});

			return layout;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			if (dismissed)
				super.onDismiss(dialog);
		}

		@Override
		public void onPause()
		{
			super.onPause();
		}

		@Override
		public void onStart()
		{
			super.onStart();
		}

		private final class RegisterClientWindow extends Dialog
		{
			RegisterClientWindow(Context ctx)
			{
				super(ctx);
				// The window feature must be requested before content is set.
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}

			@Override
			public void dismiss()
			{
				// The same dismiss guard as the binding dialog's window.
				if (dismissed)
					return;
				dismissed = true;
				super.dismiss();
			}

			@Override
			public void setContentView(View view)
			{
				// Same width capping as the binding window: the measured width is limited to the
				// screen width minus 5 percent.
				DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.measure(0, 0);
				int width = view.getMeasuredWidth(), maxW = metrics.widthPixels, margin = maxW / 20;
				if (width > maxW - margin)
					width = maxW - margin;
				super.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
