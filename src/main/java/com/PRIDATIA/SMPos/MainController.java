/*
 * Keeps UI state in static fields shared by the main screens and forwards each change to the one
 * attached Screen, if any. The state includes the stage, title and status text, current item and
 * record, per-stage data and a busy counter. While no screen is attached, the state is only
 * stored, and attachScreen replays it onto the new screen. Title text comes from a small rotating
 * queue of entries, each shown for five-second periods. A polling loop reads weights from the cash
 * session on the main looper and shows them through showResult, which also notifies the receipt
 * printer.
 */
package com.PRIDATIA.SMPos;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds UI state shared by the main screens and forwards it to the attached {@link Screen}.
 * <br>Methods that touch the UI repost themselves to mainHandler when called off the main thread.
 */
abstract class MainController {

	/**
	 * Every repost from a background thread, every queue timeout and the polling loop run through
	 * this handler on the main thread.
	 */
	static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Selects which refresh path setStage runs, and its ordinal indexes stageData.
	 */
	enum Stage {
		/** Not initiated */
		UNKNOWN,
		MAIN,
		CHECKS,
		DOC,
		TABLES
	}

	/**
	 * Starts as UNKNOWN; attachScreen treats UNKNOWN as a first attach and switches to MAIN.
	 */
	private static Stage stage = Stage.UNKNOWN;
	private static String titleText;
	private static String statusText;
	private static Runnable pollTask;
	/**
	 * Last record passed to showData; showResult appends columns from its code while it is set.
	 */
	private static Basket.ItemRecord currentData;

	/**
	 * One slot per Stage, indexed by ordinal: setStageData fills the slot of the current stage,
	 * and attachScreen hands the restored stage's slot to the new screen.
	 */
	private final static byte[][] stageData = new byte[Stage.values().length][];

	/**
	 * True makes applyTitle show titleText with titleStyle and titleSize; false makes it show
	 * subtitleText alone.
	 */
	private static boolean titleMode = false;
	private static int titleStyle = 0;
	private static int titleSize = 0;
	private static String subtitleText = null;
	private static CacheSyncer.CheckTotals currentItem = null;
	/**
	 * A record set while no screen is attached is kept here with hasPending true, so that
	 * attachScreen can replay it.
	 */
	private static Basket lastRecord = null;
	private static boolean hasPending = false;
	private static Screen screen = null;
	/**
	 * Nesting depth of lock calls; only the change from 0 to 1 and back to 0 reaches the screen.
	 */
	private static int busyCount = 0;
	/**
	 * Header text kept while locked with no screen attached; attachScreen shows it, and the final
	 * unlock clears it.
	 */
	private static String pendingMessage = null;

	/**
	 * Shows the display name of the given language code as a short toast.
	 * If no available locale matches, the given text is shown as is.
	 */
	static final void showLanguageToast(String language) {
		try {
			if (isOffMainThread()) {
				final String code = language;
				mainHandler.post(new Runnable() { public void run() { showLanguageToast(code); } });
				return;
			}
			// The first available locale whose language code matches, ignoring case, supplies a
			// display name in the default locale, so "de" becomes that language's name; any
			// exception drops the toast.
			Locale[] locales = Locale.getAvailableLocales();
			for (Locale loc : locales) {
				if (language.equalsIgnoreCase(loc.getLanguage())) {
					language = loc.getDisplayLanguage();
					break;
				}
			}
			Toast.makeText(AppContext.activity, language, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) { }
	}

	static final void resumeScreen() {
		try {
			if (screen != null) screen.pause();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void setStatusText(String text) {
		// Stored before forwarding so that attachScreen can reapply it to a later screen.
		statusText = text;
		try {
			if (screen != null) screen.setStatus(text);
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void refreshStatus() {
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { refreshStatus(); } });
			return;
		}
		try {
			if (screen != null) screen.hideProgress();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void resetScreen() {
		try {
			if (screen != null) screen.showLoading();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void postToMain(Runnable task) {
		mainHandler.post(task);
	}

	static final void postDelayedToMain(Runnable task, long delayMillis) {
		mainHandler.postDelayed(task, delayMillis);
	}

	interface Callback {
		void onResult(Object result);
	}

	static final void applyCurrentItem() {
		// Checked before the repost, so an off-thread call with no item posts nothing.
		if (currentItem == null) return;
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { applyCurrentItem(); } });
			return;
		}
		try { showItem(currentItem); }
		catch(Exception e) { AppContext.logError(e); }
	}

	abstract static class Screen {
		abstract void setData(byte[] data);
		abstract void dismiss();
		abstract void setTitle(String text);
		abstract void showItem(CacheSyncer.CheckTotals item);
		abstract void refreshChecks();
		abstract void refreshDoc();
		abstract void refreshTables();
		abstract void setTitleWithStyle(String text, int style);
		abstract void showProgress();
		abstract void pause();
		abstract void setStatus(String status);
		abstract void hideProgress();
		abstract void showLoading();
		abstract boolean performAction(String action, Callback each);
		abstract void setActionButton(View.OnClickListener listener, String label);
		abstract void setCurrentRecord(Basket goods);
		abstract void showData(Basket.ItemRecord data, long weight);
		abstract void setStage(Stage stage);
		abstract void refresh();
		abstract void setTitleSize(int value);
		abstract void showResult(String value, boolean unstable, boolean inUse);
		abstract void unlock();
		abstract void setHeader(String text);
		abstract void lock();
	}

	static final void clearScreen(Screen which) {
		// Clears only when the same instance is passed, so a late detach of an old screen does not
		// drop a newer one.
		if (screen == which) screen = null;
	}

	static final boolean requestAction(String name, Callback each) {
		try {
			// Returns false when no screen is attached or when performAction throws.
			if (screen != null) return screen.performAction(name, each);
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
		return false;
	}

	static final void attachScreen(Screen fragment) {
		// The stage is reset to UNKNOWN before setStage so that its change check always passes and
		// the new screen receives setStage even when the stage is unchanged; for example, a
		// previous CHECKS stage is sent to the screen again and refreshChecks runs.
		screen = fragment;
		Stage previous = stage;
		stage = Stage.UNKNOWN;
		// restore the previous stage, or the main one on first attach
		setStage(previous == Stage.UNKNOWN ? Stage.MAIN : previous);
		// By this point stage holds the restored value, so the screen gets the data stored for
		// that stage.
		fragment.setData(stageData[stage.ordinal()]);
		postToMain(new Runnable() {
			public void run() {
				// The replay runs later on the main thread, and clearScreen may have detached the
				// screen before then.
				if (MainController.screen == null) {
					return;
				}
				try
				{
					MainController.applyTitle();

					MainController.setStatusText(statusText);
					MainController.screen.refresh();

					// lock() notifies the screen only on the 0-to-1 change, which happened before
					// this screen was attached, so the lock and any pending header are replayed
					// here.
					if (busyCount > 0) {
						MainController.screen.lock();
						if (pendingMessage != null) {
							MainController.screen.setHeader(pendingMessage);
						}
					}

					// Replays a record that setCurrentRecord received while no screen was
					// attached.
					if (hasPending) setCurrentRecord(lastRecord);
				}
				catch(Exception e) {}
			}});
	}

	static final void setCurrentRecord(Basket item) {
		try {
			lastRecord = item;
			// The pending flag is reset first and set again only when there is no screen to take
			// the record; if the screen call throws, the record is not replayed later.
			hasPending = false;
			if (screen != null) screen.setCurrentRecord(item);
			else hasPending = true;
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void setStage(Stage target) {
		if (stage != target) {
			stage = target;
			try {
				if (screen != null) screen.setStage(target);
			}
			catch(Exception e) {
				AppContext.logError(e);
			}
		}
		// This switch runs even when the stage is unchanged, so calling setStage with the current
		// stage re-runs its refresh; each refresh method checks the stage and its own data again.
		switch(target) {
		case MAIN: {
			CacheSyncer.CheckTotals item = currentItem;
			if (item != null) showItem(item);
			break;
		}
		case CHECKS:
			refreshChecks();
			break;
		case DOC:
			refreshDoc();
			break;
		case TABLES:
			refreshTables();
			break;
		}
	}

	/**
	 * The titles "Error" and "" act as keys of queue entries, so a new message with the same title
	 * replaces the queued text.
	 */
	static final void showError(String text) { showDialog("Error", text); }

	static final void showMessage(String text) { showDialog("", text); }

	static final void showDialog(final String title, final String message) {
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { showDialog(title, message); } });
			return;
		}
		try {
			// No dialog box opens here: an empty or null message finishes the entry with that key,
			// and any other message becomes a non-sticky entry that applyToController shows as the
			// subtitle.
			if (message == null || message.isEmpty()) {
				RequestQueue.markFinished(title);
			} else {
				RequestQueue r = RequestQueue.getOrCreate(title);
				r.sticky = false;
				r.message = message;
				r.enqueue();
			}
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void refreshScreen() {
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { refreshScreen(); } });
			return;
		}
		try {
			if (screen != null) screen.refresh();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	/** Pushes the current title state to the screen. */
	private static final void applyTitle() {
		try {
			if (screen == null) return;
			// Null texts are replaced by "" before they reach the screen; sticky entries use the
			// styled title, and the others use the plain subtitle.
			if (titleMode) {
				if (titleText == null) titleText = "";
				screen.setTitleWithStyle(titleText, titleStyle);
				screen.setTitleSize(titleSize);
			} else {
				if (subtitleText == null) subtitleText = "";
				screen.setTitle(subtitleText);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Rotating title entries keyed by tag, kept in a raw list whose head holds a 5-second timeout;
	 * active is the entry whose timeout was scheduled last. attempts counts advance calls since
	 * the last enqueue, and a value of 12 or more lets a non-sticky entry be dropped.
	 */
	private static final class RequestQueue {
		final static ArrayList queue = new ArrayList();
		static RequestQueue active = null;

		String key;
		String label;
		int attempts = 0;
		boolean sticky = false;
		int priority = 100;
		int level = 0;
		String message = null;

		RequestQueue(String tag) { key = tag; }

		static final void markFinished(String tag) {
			for (Object item : queue) {
				RequestQueue r = (RequestQueue) item;
				if (r.key.equals(tag)) {
					// Setting attempts to 12 makes advance skip its first-call branch (12 becomes
					// 13) and drop the entry unless it is sticky; only the first entry with the
					// tag is affected, and unknown tags are ignored.
					r.attempts = 12;
					r.advance();
					return;
				}
			}
		}

		static final RequestQueue getOrCreate(String tag) {
			for (Object item : queue) {
				RequestQueue r = (RequestQueue) item;
				if (r.key.equals(tag)) return r;
			}
			// A new entry is not added to the list here; enqueue adds it.
			return new RequestQueue(tag);
		}

		private final void scheduleTimeout() {
			active = this;
			// Each call posts a new advance to run 5000 ms later.
			postDelayedToMain(new Runnable() {
				public void run() { advance(); } }, 5000);
		}

		private final void applyToController() {
			// Sticky entries supply label, priority and level for the styled title; non-sticky
			// ones supply only message as the subtitle.
			titleMode = sticky;
			titleStyle = priority;
			titleSize = level;
			subtitleText = message;
			titleText = label;
			applyTitle();
		}

		/** Called when the entry times out or is marked finished */
		final void advance() {
			// First advance after an enqueue: an entry that is not at the head moves to the tail,
			// and the entry just before its old position is scheduled and shown. For example,
			// [A,B,C] with B advancing becomes [A,C,B], and A is shown. An entry at the head, or
			// not in the list, just gets another 5-second period.
			if (++attempts == 1) {
				int index = queue.indexOf(this);
				if (index > 0) {
					queue.remove(this);
					queue.add(this);
					index--;
					((RequestQueue) queue.get(index)).scheduleTimeout();
					((RequestQueue) queue.get(index)).applyToController();
					return;
				}
				scheduleTimeout();
				return;
			}

			// Later advances rotate the entry to the tail, unless it is non-sticky with 12 or more
			// attempts. A lone non-sticky entry is advanced at 5, 10 and more seconds and dropped
			// on the twelfth timeout, 60 s after enqueue, if nothing else advances it.
			queue.remove(this);
			if (attempts >= 12 && !sticky) {
				if (queue.size() == 0) {
					// When the last entry is dropped, the login title is restored.
					refreshLogin();
					return;
				}
			}
			else {
				queue.add(this);
			}

			((RequestQueue) queue.get(0)).scheduleTimeout();
			// The new head is scheduled in every case but is re-applied only when it is a
			// different entry, because this entry's text is already shown.
			if ((RequestQueue) queue.get(0) != this) ((RequestQueue) queue.get(0)).applyToController();
		}

		final void enqueue() {
			// Re-enqueueing restarts the entry's attempt count, which gives it a full life again.
			attempts = 0;

			// An empty list means no timeout owner is left, so a stale active entry is forgotten.
			if (queue.size() == 0) active = null;

			if (active == null) {
				queue.clear();
				queue.add(this);
			}
			else if (active == this) {
				applyToController();
				return;
			}
			else if (active.attempts == 0) {
				int index = queue.indexOf(this);
				if (index > queue.indexOf(active)) {
					queue.remove(this);
				}
				else if (index >= 0) return;
				queue.add(0, this);
				return;
			}
			else {
				// The active entry has already been advanced, so this entry takes the head and is
				// shown at once.
				queue.remove(this);
				queue.add(0, this);
			}
			scheduleTimeout();
			applyToController();
		}

	}

	static final void refreshLogin() {
		try {
			// The selected name wins; otherwise the login of the selected profile entry is used.
			String key = AppContext.selectedName != null ?
				AppContext.selectedName :
				AppContext.profileList.get(AppContext.selectedIndex).login;

			// While title entries are queued, the login text joins them as a non-sticky "login"
			// entry instead of overriding them.
			if (RequestQueue.queue.size() != 0) {
				showDialog("login", key);
				return;
			}
			if (AppContext.selectedIndex >= 0 || (AppContext.selectedName != null && RequestQueue.queue.size() == 0)) {
				titleMode = false;
				// With a non-empty profile name the subtitle reads "profile: key", otherwise just
				// the key.
				subtitleText = (AppContext.selectedProfile == null || AppContext.selectedProfile.length() <= 0) ?
					key :
					AppContext.selectedProfile + ": " + key;
				if (screen != null) screen.setTitle(subtitleText);
			}
		}
		catch (Exception e) { }
	}

	final static void showData(Basket.ItemRecord data, long value) {
		// Ignored outside MAIN or without a check session; currentData is stored before the screen
		// call, so showResult uses it even when no screen is attached.
		if (stage != Stage.MAIN) return;
		if (AppContext.checkSession == null) return;
		try {
			final Basket.ItemRecord data2 = data;
			currentData = data2;
			if (screen != null) screen.showData(data2, value);
			if (AppContext.sessionFlag == 5) {
				CacheSyncer.Barcode info = new CacheSyncer.Barcode();
				info.code = -124;
				ReceiptPrinter.notifyItemUpdate(info, 0);
			}
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void showItem(CacheSyncer.CheckTotals item) {
		// Stored before the stage and session checks, so a later setStage(MAIN) or
		// applyCurrentItem can show it.
		currentItem = item;
		if (stage != Stage.MAIN) return;
		if (AppContext.checkSession == null) return;
		try {
			if (screen != null) {
				screen.showItem(currentItem);
				// The printer is notified with amount plus extraAmount, and only when a screen is
				// attached.
				ReceiptPrinter.notifyCheckUpdate(currentItem, currentItem.amount + currentItem.extraAmount);
			}
		}
		catch (Exception e) {
			AppContext.logError(e);
		}
	}

	static final void refreshChecks() {
		// Each refresh method runs only in its own stage and only once its backing data exists.
		if (stage != Stage.CHECKS) return;
		if (AppContext.checkSession == null || AppContext.checkSession.checks == null) return;
		try {
			if (screen != null) screen.refreshChecks();
		}
		catch (Exception e) {
			AppContext.logError(e);
		}
	}

	static final void refreshDoc() {
		if (stage != Stage.DOC) return;
		if (AppContext.printQueue == null || AppContext.printQueue.applied == null) return;
		try {
			if (screen != null) screen.refreshDoc();
		}
		catch (Exception e) {
			AppContext.logError(e);
		}
	}

	static final void refreshTables() {
		if (stage != Stage.TABLES) return;
		if (AppContext.checkSession == null || AppContext.checkSession.checks == null) return;
		try {
			if (screen != null) screen.refreshTables();
		}
		catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * May be called from any thread
	 */
	static final void enqueueWithDelay(String key, String label, int priority) {
		if (isOffMainThread()) {
			final String k = key;
			final String l = label;
			final int p = priority;
			mainHandler.post(new Runnable() {
				public void run() { enqueueWithDelay(k, l, p); } });
			return;
		}
		try {
			RequestQueue r = RequestQueue.getOrCreate(key);
			// Sticky entries are never dropped by timeouts and keep rotating; priority becomes the
			// title style when the entry is shown.
			r.sticky = true;
			r.label = label;
			r.priority = priority;
			r.enqueue();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * May be called from any thread
	 */
	static final void enqueueTitleSize(final String key, final int size) {
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { enqueueTitleSize(key, size); } });
			return;
		}
		try {
			RequestQueue r = RequestQueue.getOrCreate(key);
			r.sticky = true;
			// level becomes the title size when this sticky entry is shown.
			r.level = size;
			r.enqueue();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void showProgress() {
		try {
			if (screen != null) screen.showProgress();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void setHeaderText(String text) {
		// Ignored unless locked, and checked before the repost; with no screen attached the text
		// waits in pendingMessage for attachScreen.
		if (busyCount == 0) return;
		if (isOffMainThread()) {
			final String t = text;
			mainHandler.post(new Runnable() {
				public void run() { setHeaderText(t); } });
			return;
		}
		try {
			if (screen != null) screen.setHeader(text);
			else pendingMessage = text;
		}
		catch(Exception e) {
		}
	}

	static final void lock() {
		if (isOffMainThread()) {
			mainHandler.post(new Runnable() {
				public void run() { lock(); } });
			return;
		}
		// Post-increment, so only the first of nested lock calls reaches the screen.
		if (busyCount++ != 0) return;
		try {
			if (screen != null) screen.lock();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void unlock() {
		try {
			if (isOffMainThread()) {
				mainHandler.post(new Runnable() {
					public void run() { unlock(); } });
				return;
			}

			// Extra unlock calls are ignored, and only the last one unlocks the screen, clears the
			// pending header and triggers AppContext.onResumeRefresh.
			if (busyCount <= 0) return;
			if (--busyCount != 0) return;
			pendingMessage = null;

			if (screen != null) screen.unlock();

			AppContext.onResumeRefresh();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	final static boolean isOffMainThread() {
		// Compares the calling thread with the main looper's thread; callers use it to decide
		// whether to repost.
		return Looper.getMainLooper().getThread() != Thread.currentThread();
	}

	final static boolean isLocked() { return busyCount > 0; }

	static final void setActionButton(View.OnClickListener listener, String caption) {
		if (busyCount == 0) return;
		if (isOffMainThread()) {
			final View.OnClickListener l = listener;
			final String c = caption;
			mainHandler.post(new Runnable() {
				public void run() { setActionButton(l, c); } });
			return;
		}
		try {
			// With no screen attached only the caption is kept, as the pending header, and the
			// listener is not stored.
			if (screen != null) screen.setActionButton(listener, caption);
			else pendingMessage = caption;
		}
		catch(Exception e) {
		}
	}

	static final void setStageData(byte[] data) {
		// Stored under the current stage only, so data for other stages stays as it was.
		stageData[stage.ordinal()] = data;
		try {
			if (screen != null) screen.setData(data);
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void dismissScreen() {
		try {
			if (screen != null) screen.dismiss();
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}

	static final void playSound(float volume, int sound) {
		try {
			MediaPlayer mp = new MediaPlayer();
			AssetFileDescriptor afd = null;
			try {
				// sound is a raw resource id played on the music stream at the given left and
				// right volume.
				afd = AppContext.activity.getResources().openRawResourceFd(sound);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setLooping(false);
				mp.setVolume(volume, volume);
				mp.prepare();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer d) {
						try {
							d.stop();
							d.reset();
							// The completion listener releases the player, so each call owns and
							// frees its own MediaPlayer.
							d.release();
						}
						catch (Exception e) { }
					}});

				mp.start();
			}
			catch (Exception e) {
				// A setup failure releases the player at once, and the descriptor is closed in
				// both cases.
				mp.release();
			}
			finally {
				try {
					if (afd != null) afd.close();
				}
				catch (Exception e) { }
			}
		}
		catch(Exception e) {
		}
	}

	static final void setPolling(boolean flag) {
		if (flag) {
			// Any queued run is removed before rescheduling, so enabling polling twice does not
			// start two loops; the task is created once and reused.
			if (pollTask != null) {
				mainHandler.removeCallbacks(pollTask);
			}
			if (pollTask == null) {
				pollTask = new Runnable() {
					public void run() {
						try {
							AppContext.cashSession.startReadAsyncWithFallback(new Dialogs.DialogCallback() {
								@Override
								void onButton1() {
									try {
										// Any primaryValue other than a weight reading counts as a
										// failed read.
										if (primaryValue == null || primaryValue.getClass() != CashSession.WeightReading.class) {
											// Any non-weight value is routed into the catch block
											// below, just like a failed read.
											throw new Exception();
										}
										AppContext.weightReading = (CashSession.WeightReading) primaryValue;
										AppContext.lastWeightTime = new Date().getTime();
										// A unit code other than 15 shows "Err" followed by that
										// code instead of a weight.
										if (AppContext.weightReading.unitCode != 15) {
											MainController.showResult("Err" + (int) AppContext.weightReading.unitCode, true, false);
											return;
										}
										String text = StringUtils.padNumber(AppContext.weightReading.getWeight(), 3);
										// Five-character results get a leading space, so the shown
										// text is always at least six characters.
										if (text.length() == 5) text = " " + text;
										MainController.showResult(text, AppContext.weightReading.valid, AppContext.weightReading.stable);
									}
									catch(Exception exc) {
										// A failure clears the reading and shows "---" only when
										// more than 1000 ms have passed since the last good
										// reading, so brief failures keep the last value on
										// screen.
										if (new Date().getTime() - AppContext.lastWeightTime > 1000) {
											AppContext.weightReading = null;
											MainController.showResult("---", true, false);
										}
									}
								}
							});
						}
						catch (Exception e) { }
						// The loop reschedules itself every pollDelay, even if starting the read
						// throws.
						mainHandler.postDelayed(this, AppContext.pollDelay);
					}
				};
			}
			postDelayedToMain(pollTask, AppContext.pollDelay);
		}
		else {
			// Removing the queued run stops the loop, but the task object is kept for reuse.
			if (pollTask != null) {
				mainHandler.removeCallbacks(pollTask);
			}
		}
	}

	final static void showResult(String value, boolean unstable, boolean inUse) {
		if (isOffMainThread()) {
			final String v = value;
			final boolean u = unstable;
			final boolean i = inUse;
			mainHandler.post(new Runnable() {
				public void run() { showResult(v, u, i); } });
			return;
		}
		try {
			if (screen != null) screen.showResult(value, unstable, inUse);
			CacheSyncer.Barcode item = new CacheSyncer.Barcode();
			item.code = -127;
			// With currentData set, the printer text is three tab-separated columns: trimmed
			// value, the record code and multiplyPrice of that code with the parsed value;
			// otherwise it is the value alone.
			long j = StringUtils.parseNumber(value.trim(), Long.MAX_VALUE, 3, true);
			item.text = currentData == null ? value :
				value.trim() +
				"\t" + StringUtils.padNumber(currentData.code, 2) +
				"\t" + StringUtils.padNumber(StringUtils.multiplyPrice(currentData.code, j), 2);
			ReceiptPrinter.notifyItemUpdate(item, 0);
		}
		catch(Exception e) {
			AppContext.logError(e);
		}
	}
}
