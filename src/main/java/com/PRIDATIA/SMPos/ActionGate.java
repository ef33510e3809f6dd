/*
 * Holds an editable document of item lines with quantities and prices, plus rate- or amount-based
 * adjustments and separators, and keeps two lists in step: history records each accepted
 * operation, and applied holds the lines derived by replaying it. Every mutator changes applied,
 * checks it with recalcTotals, then either logs itself to history or rolls back. replayPending
 * rebuilds applied from history for loading, importing and undo. Documents are read from and
 * written to files as CacheSyncer records, or appended to the check session log together with item
 * registrations, and static entry points open the product editor and log item creation or changes
 * as framed record blocks.
 */
package com.PRIDATIA.SMPos;

import com.PRIDATIA.SMPos.CacheSyncer.Barcode;
import com.PRIDATIA.SMPos.Basket.ItemRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

final class ActionGate
{

	// --- fields ---

	long balance;
	/**
	 * Lines as they currently stand: merged item lines (kind 1), separators (kind 7) and
	 * adjustments (kinds 3 to 6). replayPending rebuilds it from scratch, so a change made only
	 * here is lost on the next replay.
	 */
	ArrayList applied = new ArrayList();
	/**
	 * Ordered log of accepted operations. An entry is appended only when a mutator succeeds
	 * outside a replay, and undoLast rewinds by dropping the tail and replaying.
	 */
	ArrayList history = new ArrayList();
	/**
	 * Set only while replayPending runs. The mutators then skip recalculation and do not append to
	 * history, which replay is iterating.
	 */
	boolean replaying = false;
	String docName;
	boolean fromFile = false;
	/**
	 * Set by each successful mutation and by setMode; cleared after a load or import.
	 */
	boolean dirty = false;
	String titleText = "", noteTwo = "", noteOne = "";
	Barcode header;
	/**
	 * Next id handed out by allocateId. loadDocument resets it to 1000000 and raises it past every
	 * loaded kind-70 item id.
	 */
	private int nextId = 1000000;
	/**
	 * Positions in this table index the doctypes string array; codeIndex and codeAt convert
	 * between a code and its position.
	 */
	static final byte[] CODE_TABLE = { 0, 9, 16, 17, 1, 2, 3, 11, 10, 18, 26, 34 };

	// --- methods ---

	ActionGate()
	{
		// A fresh header is a kind-64 record with sign 0, stamped with the current time.
		// loadDocument and importRecords replace it with the stored one.
		header = new Barcode();
		header.kind = 64;
		header.sign = 0;
		header.timestamp = System.currentTimeMillis();
	}

	/**
	 * The key is matched as text against the item's id and code written in decimal, or exactly
	 * against its article; e.g. id 42 matches "42" but not "042".
	 */
	private final boolean matchesKey(String text, ItemRecord item)
	{
		if (item == null) {
			return false;
		} else if (text.equals(Integer.valueOf(item.id).toString())) {
			return true;
		} else if (text.equals(Long.valueOf(item.code).toString())) {
			return true;
		} else if (text.equals(item.article)) {
			return true;
		} else {
			return false;
		}
	}

	private final boolean isChangedFromStored(ItemRecord item)
	{
		// An item that is missing from the session store counts as changed.
		ItemRecord stored = AppContext.sessionManager.findById(item.id);
		if (stored == null) {
			return true;
		} else {
			return contentDiffers(item, stored);
		}
	}

	/**
	 * counter, id and iconChanged are not compared, so callers add iconChanged themselves. All three
	 * tables need at least 8 entries.
	 */
	static final boolean contentDiffers(ItemRecord a, ItemRecord b)
	{
		// Any differing scalar or string field returns at once; only after all of them match are
		// the per-index prices, costs and stocks compared.
		if (b.stock != a.stock || b.taxable != a.taxable || b.version != a.version
				|| b.code != a.code || b.decimals != a.decimals || b.unit != a.unit || b.department != a.department
				|| !equalsNullSafe(b.name, a.name) || !equalsNullSafe(b.article, a.article)
				|| !equalsNullSafe(b.label, a.label) || b.pricePlan != a.pricePlan
				|| b.stockPlan != a.stockPlan || b.linkId != a.linkId
				|| b.sortOrder != a.sortOrder || b.groupId != a.groupId
				|| b.layoutId != a.layoutId) {
			return true;
		}
		for (int i = 0; i < 8; i++) {
			if (b.prices[i] != a.prices[i]) {
				return true;
			}
			if (b.costs[i] != a.costs[i]) {
				return true;
			}
			if (b.stocks[i] != a.stocks[i]) {
				return true;
			}
		}
		return false;
	}

	static final boolean equalsNullSafe(String s, String t)
	{
		// Null is treated as the empty string, so a field going from null to "" is not seen as a
		// change.
		if (s == null) {
			s = "";
		}
		if (t == null) {
			t = "";
		}
		return s.equals(t);
	}

	/**
	 * Removing a line also removes what was attached after it: a following separator, unless the
	 * entry before the gap is an item line, and then a following adjustment (kinds 3 to 6). Trace:
	 * [item, separator, rate], remove at 0 gives [separator, rate]; the index is 0, so the
	 * separator goes, then the rate line, leaving [].
	 */
	final void removeEntryAt(int index)
	{
		applied.remove(index);
		// The removed line was the last one, so nothing follows it.
		if (index == applied.size()) {
			return;
		}
		Barcode nxt = (Barcode)applied.get(index);
		if (nxt.kind == 7) {
			// A separator that still follows an item line keeps grouping it, so it stays, together
			// with anything after it.
			if (index != 0) {
				Barcode prev = (Barcode)applied.get(index - 1);
				if (prev.kind == 1) {
					return;
				}
			}
			applied.remove(index);
			nxt = (Barcode)applied.get(index);
		}
		if (nxt.kind == 6 || nxt.kind == 5 || nxt.kind == 4 || nxt.kind == 3) {
			applied.remove(index);
		}
	}

	/**
	 * A separator at the end groups nothing. Mutators that add item lines drop it first, so the
	 * new line joins the current group.
	 */
	private final void dropTrailingSeparator()
	{
		if (applied.size() > 0) {
			if (((Barcode)applied.get(applied.size() - 1)).kind == 7) {
				applied.remove(applied.size() - 1);
			}
		}
	}

	/**
	 * Clears applied and re-runs each history entry through the mutators with replaying set, so
	 * nothing is logged again and totals are checked once at the end. A failing step stops the
	 * loop; the error is logged and false is returned with applied only partly rebuilt. Callers
	 * use this to load, to undo, and to restore applied after a rejected change.
	 */
	private final boolean replayPending()
	{
		replaying = true;
		applied.clear();
		boolean good = true;
		try {
			Iterator i = history.iterator();
			while (i.hasNext()) {
				Barcode entry = (Barcode)i.next();
				switch (entry.kind) {
					case 1:
						if (entry.item == null) {
							// An unresolved item is looked up by id. A positive stored price then
							// replaces the item's stock, which recalcTotals uses as the line
							// price.
							entry.item = AppContext.sessionManager.findById(entry.itemId);
							if (entry.item == null) {
								good = false;
								break;
							}
							if (entry.price > 0L)
								entry.item.stock = entry.price;
						}
						// A later kind-1 entry for the same id merges into the existing line
						// instead of adding another.
						good = addQuantity(entry.quantity, entry.item);
						break;

					case 2:
						good = subtractQuantity(entry.itemId, entry.quantity);
						break;

					case 3:
						good = addPercentLine(entry.rate);
						break;

					case 4:
						good = addAmountLine(entry.amount, entry.subKind);
						break;

					case 5:
						good = addAltPercentLine(entry.rate);
						break;

					case 6:
						good = addAltAmountLine(entry.amount, entry.subKind);
						break;

					case 7:
						good = addSeparator();
						break;

					// Kind 0 and unknown kinds are skipped without failing.
					default:
					case 0:
						break;
				}
				if (!good)
					break;
			}
			if (good)
				good = recalcTotals();
			if (!good)
				throw new Exception(AppContext.getResourceString(R.string.pd_checkloaderror));
		} catch (Exception e) {
			AppContext.logError(e);
			good = false;
		}
		replaying = false;
		return good;
	}

	/**
	 * Reverse lookup in CODE_TABLE; a code that is not in the table maps to position 0, the same
	 * as code 0.
	 */
	static final int codeIndex(byte b)
	{
		for (int i = 0; i < CODE_TABLE.length; i++) {
			if (CODE_TABLE[i] == b) {
				return i;
			}
		}
		return 0;
	}

	static final void deleteDocument(String name)
	{
		// The path is built the same way as in findDocByName. The result of delete is ignored, so
		// a missing file is not reported.
		String path = AppContext.getProfileSubdir(AppContext.dataFolderName) + AppContext.getResourceString(R.string.sDoc);
		File f = new File(path + name);
		f.delete();
	}

	/**
	 * Opens the product editor on a copy of the item, with its counter as quantity and its stock
	 * as price. On save it logs a block to the check session: a kind-64 header; a kind-70 record
	 * carrying the item if its content or icon changed, registered through addRecord with the
	 * returned id taken; a kind-66 record when the quantity changed; and a closing kind-65 record.
	 * Nothing is written when neither quantity nor content changed. It returns at once when locked
	 * without override or when there is no session.
	 */
	static final void updateItem(ItemRecord toupdate, Runnable runAfterOk)
	{
		if (AppContext.locked && !AppContext.overrideLock) {
			return;
		}
		if (AppContext.checkSession == null)
			return;
		final ProductEditFragment acct = new ProductEditFragment();
		final Barcode change = new Barcode();
		change.item = new ItemRecord(toupdate);
		change.quantity = toupdate.counter;
		change.price = toupdate.stock;
		acct.barcode = change;
		acct.hasPendingAction = true;
		acct.onSaveAction = new Runnable() {

			@Override
			public void run() {
				try {
					// Delta is the edited quantity minus the stored counter; e.g. a counter of
					// 5000 edited to 3000 gives -2000, which is logged with sign 1 and quantity
					// 2000.
					long delta = change.quantity - toupdate.counter;
					change.item.counter = toupdate.counter;
					boolean save = contentDiffers(toupdate, change.item);
					save |= change.item.iconChanged;
					if (delta == 0L && !save) {
						return;
					}
					// One record object is reused for every append in this block, with kind and
					// fields changed between calls.
					Barcode audit = new Barcode();
					audit.kind = 64;
					audit.label = "";
					audit.terminalId = (short)AppContext.selectedIndex;
					audit.timestamp = System.currentTimeMillis();
					if (delta < 0L) {
						audit.sign = 1;
						delta = -delta;
					} else {
						audit.sign = 0;
					}
					AppContext.checkSession.append(audit);
					if (save) {
						audit.kind = 70;
						audit.item = change.item;
						// The item is registered with a zero counter; the quantity change goes
						// into the kind-66 record instead.
						change.item.counter = 0L;
						toupdate.id = AppContext.sessionManager.addRecord(change.item, false);
						AppContext.checkSession.append(audit);
					}
					// After the sign was split off, delta is positive for both directions, so any
					// nonzero change writes a kind-66 record, and its direction is carried by the
					// header's sign.
					if (delta > 0L) {
						audit.kind = 66;
						audit.itemId = toupdate.id;
						audit.quantity = delta;
						audit.price = change.price;
						appendWithParent(audit);
					}
					audit.kind = 65;
					AppContext.checkSession.append(audit);
					if (save) {
						MainController.refreshStatus();
					}
					if (runAfterOk != null) {
						runAfterOk.run();
					}
				} catch(Exception e) {
					AppContext.logError(e);
				}
			}

		};
		acct.register();
	}

	/**
	 * Prepares a new item from def, mutating the caller's object: a zero counter becomes 1000, id
	 * becomes 1000000, taxable is switched on and a default name is set. On save it always
	 * registers the item (kind 70) and, for a positive quantity, adds a kind-66 record, all framed
	 * by a kind-64 header and a kind-65 close. runAfterOk is run without a null check, so pass a
	 * non-null Runnable.
	 */
	static final void addItem(ItemRecord def, final Runnable runAfterOk)
	{
		if (AppContext.locked && !AppContext.overrideLock) {
			return;
		}
		if (AppContext.checkSession == null)
			return;
		ProductEditFragment acct = new ProductEditFragment();
		final Barcode change = new Barcode();
		if (def.counter == 0L)
			def.counter = 1000L;
		def.id = 1000000;
		def.taxable = true;
		def.name = AppContext.getResourceString(R.string.empty_gl_new_name);
		change.item = new ItemRecord(def);
		change.quantity = def.counter;
		change.price = def.stock;
		acct.barcode = change;
		acct.hasPendingAction = true;
		acct.onSaveAction = new Runnable() {

			@Override
			public void run(){
				try {
					long delta = change.quantity;
					Barcode audit = new Barcode();
					audit.kind = 64;
					audit.label = "";
					audit.terminalId = (short)AppContext.selectedIndex;
					audit.timestamp = System.currentTimeMillis();
					if (delta < 0)
					{
						audit.sign = 1;
						delta = -delta;
					} else {
						audit.sign =0;
					}
					AppContext.checkSession.append(audit);
					audit.kind = 70;
					change.item.counter = 0L;
					audit.item = change.item;
					// def takes the id assigned on registration, so the caller's object carries it
					// when runAfterOk runs.
					def.id = AppContext.sessionManager.addRecord(change.item, false);
					AppContext.checkSession.append(audit);
					if (delta > 0L) {
						audit.kind = 66;
						audit.itemId = def.id;
						audit.quantity = delta;
						audit.price = change.price;
						appendWithParent(audit);
					}
					MainController.refreshStatus();
					audit.kind = 65;
					AppContext.checkSession.append(audit);
					runAfterOk.run();
				} catch(Exception e) {
					AppContext.logError(e);
				}
			}

		};
		acct.register();
	}


	/**
	 * Appends a kind-66 record split against a linked item. When the item has a linkId whose
	 * record's stock is below the line price, a second record charges that stock to the linked
	 * item for the same quantity, and the remainder stays on the item; e.g. price 1500 with linked
	 * stock 300 gives 1200 for the item, then 300 for the linked one. rec itself is copied and not
	 * changed.
	 */
	private static final void appendWithParent(Barcode rec) throws Exception
	{
		Barcode parentrec = null;
		Barcode original = new Barcode(rec);
		ItemRecord myParent;
		int pid;
		ItemRecord itemRecord = AppContext.sessionManager.findById(original.itemId);
		if (itemRecord != null) {
			pid = itemRecord.linkId;
			if (pid != 0) {
				myParent = AppContext.sessionManager.findById(pid);
				if (myParent != null && myParent.stock < original.price) {
					parentrec = new Barcode();
					parentrec.kind = 66;
					parentrec.itemId = myParent.id;
					parentrec.quantity = original.quantity;
					parentrec.price = myParent.stock;
					original.price -= parentrec.price;
				}
			}
		}
		AppContext.checkSession.append(original);
		if (parentrec != null) {
			AppContext.checkSession.append(parentrec);
		}
	}

	/**
	 * Any failure, including a missing array or an index past its end, yields "Unknown".
	 */
	static final String typeName(byte code)
	{
		try {
			String names[] = AppContext.appContext.getResources().getStringArray(R.array.doctypes);
			return names[codeIndex(code)];
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * Returns null when the folder is absent. Otherwise entry 0 is the resource string for a new
	 * document and the rest are plain file names in listFiles order, with subdirectories skipped.
	 */
	static final String[] listDocuments()
	{
		ArrayList list = new ArrayList();
		File folder = AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.getResourceString(R.string.sDoc));
		if (!folder.isDirectory() || !folder.exists()) {
			return null;
		}
		File content[] = folder.listFiles();
		for (int i = 0; i < content.length; i++) {
			if (content[i].isDirectory())
				continue;
			list.add(content[i].getName());
		}
		String ret[] = new String[list.size() + 1];
		ret[0] = AppContext.getResourceString(R.string.doc_new);
		if (list.size() > 0) {
			int i = 0;
			while (i < list.size()) {
				ret[i + 1] = (String)list.get(i);
				i++;
			}
		}
		return ret;
	}

	/**
	 * The stored document file of that name, or null when there is none.
	 */
	final File findDocByName(String name)
	{
		File f = new File(AppContext.getProfileSubdir(AppContext.dataFolderName) + AppContext.getResourceString(R.string.sDoc) + name);
		return f.exists() ? f : null;
	}

	/**
	 * Sets the direction the header carries (0 or 1, as the audit records' sign).
	 */
	final void setMode(byte mode)
	{
		header.sign = mode;
		dirty = true;
	}

	/**
	 * Inverse of codeIndex; an out-of-range position gives 0.
	 */
	static final byte codeAt(int index)
	{
		if (index < 0 || index >= CODE_TABLE.length) {
			return 0;
		} else {
			return CODE_TABLE[index];
		}
	}

	/**
	 * Recomputes each line's amount and the document balance in order, returning false as soon as
	 * an item amount is negative or the running balance is zero or below after any line. Kinds 3
	 * and 4 reduce the balance and 5 and 6 raise it; 3 and 5 derive their amount from a rate,
	 * while 4 and 6 carry a fixed one.
	 */
	final boolean recalcTotals()
	{
		// A non-zero stock on the item overrides the line's own price before summing.
		for (int i = 0; i < applied.size(); i++) {
			Barcode line = (Barcode)applied.get(i);
			if (line.kind == 1) {
				long override = line.item.stock;
				if (override != 0L)
					line.price = override;
			}
		}

		balance = 0L;
		long subtotal = 0L;
		// sum of item lines since the last separator or adjustment
		long sinceSeparator = 0L;
		// Becomes true at the first separator and is copied into the flag of each later adjustment
		// line.
		boolean hasDiscount = false;
		for (int i = 0; i < applied.size(); i++) {
			Barcode line = (Barcode)applied.get(i);
			switch (line.kind) {
				default:
					break;

				case 1:
					// After an item line, the base for a rate is that line's own amount, not the
					// running sum: lines of 1000 and 2000 followed by a rate line use 2000, but
					// with a separator before the rate line the base is 3000.
					subtotal = line.amount = StringUtils.multiplyPrice(line.quantity, line.price);
					if (subtotal < 0L) {
						return false;
					}
					balance += line.amount;
					sinceSeparator += line.amount;
					break;

				case 7:
					line.amount = sinceSeparator;
					subtotal = sinceSeparator;
					hasDiscount = true;
					sinceSeparator = 0L;
					break;

				case 4:
					balance -= line.amount;
					line.flag = hasDiscount;
					sinceSeparator = 0L;
					break;

				case 5:
					line.flag = hasDiscount;
					// The rate is in ten-thousandths and the result is rounded to the nearest
					// roundUnit: subtotal 12000, rate 1500 and roundUnit 10 give (12000*1500/10 +
					// 5000)/10000*10 = 1800.
					line.amount = ((subtotal * line.rate / AppContext.roundUnit + 5000L) / 10000L) * AppContext.roundUnit;
					balance += line.amount;
					sinceSeparator = 0L;
					break;

				case 3:
					line.flag = hasDiscount;
					line.amount = ((subtotal * line.rate / AppContext.roundUnit + 5000L) / 10000L) * AppContext.roundUnit;
					balance -= line.amount;
					sinceSeparator = 0L;
					break;

				case 6:
					balance += line.amount;
					line.flag = hasDiscount;
					sinceSeparator = 0L;
					break;
			}
			// Every prefix of the document must keep a positive balance, so a first item line with
			// a zero amount already fails.
			if (balance <= 0) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Takes amt off the most recent item line for productId, failing when there is none or it
	 * holds less than amt. The line moves to the end, or, when it reaches zero, it is dropped
	 * together with any attached separator and adjustment. Outside a replay a rejected total
	 * restores applied by replaying history; success logs a kind-2 entry.
	 */
	final boolean subtractQuantity(int productId, long amt)
	{
		if (applied.isEmpty()) {
			return false;
		}
		int idx = applied.size() - 1;
		Barcode entry = null;
		while (idx >= 0) {
			entry = (Barcode)applied.get(idx);
			if (entry.kind == 1 && entry.itemId == productId) {
				break;
			}
			idx--;
		}
		if (idx < 0) {
			return false;
		}
		// A quantity equal to amt is allowed and removes the line entirely.
		if (entry.quantity < amt) {
			return false;
		}
		dropTrailingSeparator();
		entry.quantity -= amt;
		removeEntryAt(idx);
		if (entry.quantity > 0L)
			applied.add(entry);
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			replayPending();
			return false;
		}
		Barcode rec = new Barcode();
		rec.kind = 2;
		rec.itemId = productId;
		rec.quantity = amt;
		history.add(rec);
		dirty = true;
		return true;
	}

	/**
	 * Merges qty into the latest item line with the same id and moves that line to the end, or
	 * else appends a new line labelled with the item name. As in subtractQuantity, a rejected
	 * total is undone by replaying history, which does not yet hold this change.
	 */
	final boolean addQuantity(long qty, ItemRecord item)
	{
		dropTrailingSeparator();
		int idx = applied.size() - 1;
		boolean existing = false;
		while (idx >= 0) {
			Barcode entry = (Barcode)applied.get(idx);
			if (entry.kind == 1 && entry.itemId == item.id) {
				existing = true;
				entry.quantity += qty;
				// Moving the line to the end can also drop a separator or adjustment that followed
				// it, through removeEntryAt.
				if (idx != applied.size() - 1) {
					removeEntryAt(idx);
					applied.add(entry);
				}
				break;
			}
			idx--;
		}
		if (!existing) {
			Barcode line = new Barcode();
			line.kind = 1;
			line.quantity = qty;
			line.itemId = item.id;
			line.item = item;
			line.label = item.name;
			applied.add(line);
		}
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			replayPending();
			return false;
		}
		Barcode rec = new Barcode();
		rec.kind = 1;
		rec.itemId = item.id;
		rec.item = item;
		rec.quantity = qty;
		history.add(rec);
		dirty = true;
		return true;
	}

	/**
	 * Appends a rate line that reduces the balance. It is accepted only when history is non-empty
	 * and the last line is an item line or a separator. If the totals fail, the line is taken off
	 * and the totals are recomputed, so applied and balance are as before.
	 */
	final boolean addPercentLine(short pct)
	{
		if (history.isEmpty()) {
			return false;
		}
		if (applied.isEmpty()) {
			return false;
		}
		byte k = ((Barcode)applied.get(applied.size() - 1)).kind;
		if (k != 1 && k != 7) {
			return false;
		}
		final Barcode target = new Barcode();
		target.kind = 3;
		target.rate = pct;
		applied.add(target);
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			applied.remove(applied.size() - 1);
			recalcTotals();
			return false;
		} else {
			history.add(target);
			dirty = true;
			return true;
		}
	}

	/**
	 * Follows the same rules as addPercentLine for a fixed amount that reduces the balance, tagged
	 * with subKind.
	 */
	final boolean addAmountLine(long amt, byte subKind)
	{
		if (history.isEmpty()) {
			return false;
		}
		if (applied.isEmpty()) {
			return false;
		}
		byte k = ((Barcode)applied.get(applied.size() - 1)).kind;
		if (k != 1 && k != 7) {
			return false;
		}
		Barcode target = new Barcode();
		target.kind = 4;
		target.amount = amt;
		target.subKind = subKind;
		applied.add(target);
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			applied.remove(applied.size() - 1);
			recalcTotals();
			return false;
		} else {
			history.add(target);
			dirty = true;
			return true;
		}
	}

	/**
	 * Reads a stored document record by record into history, then replays it. Kind-66 records
	 * become item lines bound to the item from the kind-70 record just before them, or else looked
	 * up by id; a kind-66 record whose item cannot be found is skipped. Kind 64 replaces the
	 * header, and kind 38 fills the three text fields by subKind. On error the file is closed, a
	 * dialog is shown and history is cleared.
	 */
	final void loadDocument(String name)
	{
		ItemRecord pendingItem = null;
		CacheSyncer doc = null;
		try {
			String path = AppContext.getProfileSubdir(AppContext.dataFolderName) + AppContext.getResourceString(R.string.sDoc);
			applied.clear();
			nextId = 1000000;
			doc = new CacheSyncer();
			String err = doc.openFile(new File(path + name));
			if (err != null) {
				throw new Exception(err);
			}
			for (int i = 0; i < doc.recordCount; i++) {
				Barcode rec = doc.recordAt(i);
				// Any other record ends the pairing, so a kind-70 item applies only to the kind-66
				// record directly after it.
				if (rec.kind != 66) {
					pendingItem = null;
				}
				switch (rec.kind) {
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						history.add(rec);
						break;

					case 66:
						if (pendingItem == null)
							pendingItem = AppContext.sessionManager.findById(rec.itemId);
						if (pendingItem != null) {
							rec.kind = 1;
							rec.item = pendingItem;
							rec.itemId = pendingItem.id;
							rec.label = pendingItem.name;
							history.add(rec);
							pendingItem = null;
						}
						break;

					case 64:
						header = rec;
						break;

					case 70:
						pendingItem = rec.item;
						// Loaded ids 1000000 and 1000003 leave nextId at 1000004, so allocateId
						// does not reuse them.
						if (pendingItem.id >= nextId)
							nextId = pendingItem.id + 1;
						// 0xf4240 is 1000000, the id addItem gives new items. Such items are
						// matched to an existing stored item by code first, then by article text.
						if (pendingItem.id >= 0xf4240) {
							ItemRecord found = null;
							if (pendingItem.code > 0L)
								found = AppContext.sessionManager.findByCode(pendingItem.code);
							if (found == null && pendingItem.article != null)
								found = AppContext.sessionManager.findByText(pendingItem.article);
							if (found != null)
								pendingItem = found;
						} else if (isChangedFromStored(pendingItem)) {
							rec.item = pendingItem;
						}
						break;

					case 38:
						switch (rec.subKind) {
							case 0:
								titleText = rec.label;
								break;

							case 1:
								noteOne = rec.label;
								break;

							case 2:
								noteTwo = rec.label;
								break;
						}
						break;

					default:
						pendingItem = null;
						break;
				}
			}

			doc.close();
			doc = null;
			docName = name;
			fromFile = true;
			dirty = false;
			// Text records may carry null labels; these are set to empty strings before use.
			if (noteOne == null)
				noteOne = "";
			if (noteTwo == null)
				noteTwo = "";
			if (titleText == null)
				titleText = "";
			if (!replayPending()) {
				history.clear();
				throw new Exception(AppContext.getResourceString(R.string.pd_checkloaderror));
			}
		} catch (Exception e) {
			if (doc != null) {
				doc.close();
			}
			Dialogs.showErrorFromException(e);
			history.clear();
		}
		return;
	}

	/**
	 * Converts records already in memory to history in the same way as loadDocument, except that a
	 * kind-66 record whose item is unknown gets a placeholder item with that id, a not-in-list
	 * name and the record's price as stock, so no line is skipped. Marks the document as not from
	 * a file and throws when replay fails.
	 */
	final void importRecords(ArrayList records)
		throws Exception
	{
		ItemRecord cur = null;
		for (Iterator iterator = records.iterator(); iterator.hasNext();) {
			Barcode rec = (Barcode)iterator.next();
			if (rec.kind != 66) {
				cur = null;
			}
			switch (rec.kind) {
				case 64:
					header = rec;
					break;

				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					history.add(rec);
					break;

				case 70:
					cur = rec.item;
					break;

				case 66:
					if (cur == null) {
						cur = AppContext.sessionManager.findById(rec.itemId);
					}
					if (cur == null) {
						cur = new ItemRecord();
						cur.id = rec.itemId;
						cur.name = AppContext.getResourceString(R.string.s_artnotinlist);
						cur.stock = rec.price;
					}
					rec.kind = 1;
					rec.item = cur;
					rec.itemId = cur.id;
					rec.label = cur.name;
					history.add(rec);
					cur = null;
					break;
			}
		}
		fromFile = false;
		dirty = false;
		if (!replayPending()) {
			history.clear();
			throw new Exception(AppContext.getResourceString(R.string.pd_checkloaderror));
		} else {
			return;
		}
	}

	/**
	 * Like addPercentLine, but the computed amount raises the balance.
	 */
	final boolean addAltPercentLine(short pct)
	{
		if (history.isEmpty()) {
			return false;
		}
		if (applied.isEmpty()) {
			return false;
		}
		byte k = ((Barcode)applied.get(applied.size() - 1)).kind;
		if (k != 1 && k != 7) {
			return false;
		}
		Barcode target = new Barcode();
		target.kind = 5;
		target.rate = pct;
		applied.add(target);
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			applied.remove(applied.size() - 1);
			recalcTotals();
			return false;
		} else {
			history.add(target);
			dirty = true;
			return true;
		}
	}

	/**
	 * Like addAmountLine, but the amount raises the balance.
	 */
	final boolean addAltAmountLine(long amt, byte subKind)
	{
		if (history.isEmpty()) {
			return false;
		}
		if (applied.isEmpty()) {
			return false;
		}
		byte k = ((Barcode)applied.get(applied.size() - 1)).kind;
		if (k != 1 && k != 7) {
			return false;
		}
		Barcode target = new Barcode();
		target.kind = 6;
		target.amount = amt;
		target.subKind = subKind;
		applied.add(target);
		if (replaying) {
			return true;
		}
		if (!recalcTotals()) {
			applied.remove(applied.size() - 1);
			recalcTotals();
			return false;
		} else {
			history.add(target);
			dirty = true;
			return true;
		}
	}

	/**
	 * Hands runOnSelectedPrinter two tasks that print entry index of this document, one passing
	 * true and the other false to printReceiptAsync.
	 */
	final void printBoth(final int index)
	{
		ReceiptPrinter.runOnSelectedPrinter(new Runnable() {

			@Override
			public void run() {
				ReceiptPrinter.printReceiptAsync(ActionGate.this, index, true);
			}

		}, new Runnable() {

			@Override
			public void run() {
				ReceiptPrinter.printReceiptAsync(ActionGate.this, index, false);
			}

		});
	}

	/**
	 * Drops the last history entry and rebuilds applied by replaying. If the new last entry is a
	 * separator, addSeparator toggles it away from both lists, so history [item, separator, rate]
	 * after undo becomes [item]. An empty history just clears applied and returns false.
	 */
	final boolean undoLast()
	{
		if (history.isEmpty()) {
			applied.clear();
			return false;
		}
		history.remove(history.size() - 1);
		replayPending();
		if (!history.isEmpty()) {
			Barcode last = (Barcode)history.get(history.size() - 1);
			if (last.kind == 7) {
				return addSeparator();
			}
		}
		dirty = true;
		return true;
	}

	/**
	 * Writes the header, the three text fields and each line to a named file, ending with a
	 * kind-65 record, and returns null on success or an error message. An empty name is refused
	 * with a message before anything is touched.
	 */
	final String saveAs(final String name)
	{
		CacheSyncer file = null;
		try {
			if (name.length() < 1) {
				return AppContext.getResourceString(R.string.e_input_name);
			}
			File dir = new File(AppContext.getProfileSubdir(AppContext.dataFolderName) + AppContext.getResourceString(R.string.sDoc));
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdir();
			}
			file = new CacheSyncer();
			final String err = file.create(AppContext.getResourceString(R.string.sDoc) + name);
			if (err != null) {
				throw new Exception(err);
			}
			// The label is cleared for the file header; saveDocument instead packs the notes and
			// title into it.
			header.label = "";
			file.write(header);
			file.writeString((byte)0, titleText);
			file.writeString((byte)1, noteOne);
			file.writeString((byte)2, noteTwo);
			Barcode cur = null;
			for (int i = 0; i < applied.size(); i++) {
				cur = (Barcode)applied.get(i);
				switch (cur.kind) {
					default:
						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						file.write(cur);
						break;

					case 1:
						if (cur.item == null)
							break;
						ItemRecord stored = null;
						// Ids of 1000000 and above are not looked up, so those items always get a
						// kind-70 record written.
						if (cur.itemId < 0xf4240)
							stored = AppContext.sessionManager.findById(cur.itemId);
						boolean save = stored == null || contentDiffers(stored, cur.item);
						save |= cur.item.iconChanged;
						if (save) {
							// The kind is switched to 70 and then 66 only for writing and is
							// restored to 1, so applied keeps its item line.
							cur.kind = 70;
							file.write(cur);
						}
						cur.kind = 66;
						file.write(cur);
						cur.kind = 1;
						break;
				}
			}

			cur = new Barcode();
			cur.kind = 65;
			file.write(cur);
			file.close();
			file = null;
		} catch (Exception e) {
			if (file != null) {
				file.close();
			}
			return StringUtils.errorMessage(e);
		}
		return null;
	}

	/**
	 * Appends the document to the check session rather than to a file: a header whose label joins
	 * noteOne, noteTwo and titleText with "|", then each line, then a kind-65 close. Changed or
	 * new items are registered through addRecord first. Item lines are priced at the item's stock
	 * and split against a linked item as in appendWithParent. Returns null on success or the error
	 * message.
	 */
	final String saveDocument()
	{
		boolean save;
		boolean nres ;
		Barcode rec;
		Barcode parentrec;
		save = false;
		nres = false;
		rec = new Barcode();
		parentrec = null;
		try
		{
			header.label = (new StringBuilder()).append(noteOne).append("|").append(noteTwo).append("|").append(titleText).toString();
			header.terminalId = (short)AppContext.selectedIndex;
			header.timestamp = System.currentTimeMillis();
			AppContext.checkSession.append(header);
			for(Iterator iterator = applied.iterator(); iterator.hasNext();)
			{
				Barcode cur = (Barcode)iterator.next();
				switch(cur.kind)
				{
				default:
					break;

				case 1:
					if(cur.item == null)
						continue;
					ItemRecord stored = null;
					if(cur.itemId < 0xf4240)
						stored = AppContext.sessionManager.findById(cur.itemId);
					save = stored == null || contentDiffers(stored, cur.item);
					save |= cur.item.iconChanged;
					if(save)
					{
						cur.kind = 70;
						AppContext.checkSession.append(cur);
						int newid = AppContext.sessionManager.addRecord(cur.item, false);
						// If addRecord returns 0, the line keeps its id.
						if(newid != 0)
							cur.itemId = newid;
						nres = true;
					}
					cur.kind = 66;
					// This rewrites the applied line's price; recalcTotals overrides it again from
					// a non-zero stock.
					cur.price = cur.item.stock;
					parentrec = null;
					if(cur.item.linkId != 0)
					{
						ItemRecord myParent = AppContext.sessionManager.findById(cur.item.linkId);
						if(myParent != null && myParent.stock < cur.price)
						{
							parentrec = new Barcode();
							parentrec.kind = 66;
							parentrec.itemId = myParent.id;
							parentrec.quantity = cur.quantity;
							parentrec.price = myParent.stock;
							cur.price -= parentrec.price;
						}
					}
					AppContext.checkSession.append(cur);
					if(parentrec != null)
						AppContext.checkSession.append(parentrec);
					cur.kind = 1;
					break;

				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					AppContext.checkSession.append(cur);
					break;
				}
			}

			rec.kind = 65;
			AppContext.checkSession.append(rec);
			// The status refresh runs only when at least one item was registered.
			if(nres)
				MainController.refreshStatus();
			if(AppContext.dataSync != null)
				AppContext.dataSync.documentEnded();
			return null;
		} catch(Exception e)
		{
			return StringUtils.errorMessage(e);
		}
	}

	/**
	 * Toggles a separator at the end: a trailing one in applied is removed instead of adding a
	 * second, and a trailing one in history is removed in the same way, so two consecutive
	 * separators in history cancel out during replay. Requires non-empty history and applied.
	 */
	final boolean addSeparator()
	{
		if (history.isEmpty()) {
			return false;
		}
		if (applied.isEmpty()) {
			return false;
		}
		Barcode target = new Barcode();
		target.kind = 7;
		if (((Barcode)applied.get(applied.size() - 1)).kind == 7) {
			applied.remove(applied.size() - 1);
		} else {
			applied.add(target);
		}
		if (replaying) {
			return true;
		}
		// When the totals fail, any trailing separator is removed and the totals are recomputed.
		if (!recalcTotals()) {
			if (((Barcode)applied.get(applied.size() - 1)).kind == 7) {
				applied.remove(applied.size() - 1);
			}
			recalcTotals();
			return false;
		}
		if (((Barcode)history.get(history.size() - 1)).kind == 7) {
			history.remove(history.size() - 1);
		} else {
			history.add(target);
		}
		dirty = true;
		return true;
	}

	/**
	 * Opens the product editor on a copy of an item line's item, with the line's quantity and the
	 * item's stock. An out-of-range index, a non-item line, a lock or a missing item make it
	 * return quietly. On save the line takes the edited item, and the quantity difference goes
	 * through addQuantity or subtractQuantity, which also log it; a zero difference only
	 * recalculates.
	 */
	final void editEntry(final int index)
	{
		if (index < 0 || index >= applied.size()) {
			return;
		}
		if (AppContext.locked && !AppContext.overrideLock) {
			return;
		}
		final Barcode original = (Barcode)applied.get(index);
		if (original.kind != 1) {
			return;
		}
		if (original.item == null) {
			return;
		}
		MainController.setStatusText("");
		ProductEditFragment editTask = new ProductEditFragment();
		final Barcode editRec = new Barcode();
		editTask.barcode = editRec;
		editRec.itemId = original.itemId;
		editRec.price = original.item.stock;
		editRec.quantity = original.quantity;
		editTask.barcode.item = new ItemRecord(original.item);
		if (editTask.barcode.item == null) {
			return;
		}
		editTask.onSaveAction = new Runnable() {

			@Override
			public void run(){
				try
				{
					ItemRecord old = original.item;
					Barcode edited = editTask.barcode;
					ItemRecord acct2 = original.item = edited.item;
					long delta = edited.quantity - original.quantity;
					boolean good;
					if(delta > 0L)
						good = addQuantity(delta, acct2);
					else
					if(delta < 0L)
						good = subtractQuantity(old.id, -delta);
					else
						good = recalcTotals();
					if(good)
					{
						MainController.refreshDoc();
						return;
					}
					// On failure the previous item is put back, so the line matches history again.
					original.item = old;
					recalcTotals();
				} catch(Exception e)
				{
					AppContext.logError(e);
				}
				MainController.resumeScreen();
				MainController.refreshDoc();
			}

		};
		editTask.register();
	}

	/**
	 * Adds each stored item's positive counter as a line; the results of single adds are not
	 * checked.
	 */
	final void reapplyStockDeltas()
	{
		try {
			for (int i = 0; i < AppContext.sessionManager.size(); i++) {
				ItemRecord item = AppContext.sessionManager.readRecord(i);
				if (item.counter > 0L) {
					addQuantity(item.counter, item);
				}
			}
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}
	}


	/**
	 * Lines in the current document are searched first, in order, so an item already on it wins
	 * over a stored item with the same text.
	 */
	ItemRecord findItemByKey(String key)
	{
		for (int i = 0; i < applied.size(); i++) {
			Barcode line = (Barcode)applied.get(i);
			if (line.kind == 1 && line.item != null && matchesKey(key, line.item)) {
				return line.item;
			}
		}
		return AppContext.sessionManager.findByText(key);
	}

 /**
  * Returns null when there are no lines.
  */
 final	Barcode lastEntry()
	{
		return applied.size() != 0 ? (Barcode)applied.get(applied.size() - 1) : null;
	}

	/**
	 * Post-increment: returns the current value, then advances it.
	 */
	final int allocateId()
	{
		return nextId++;
	}
}
