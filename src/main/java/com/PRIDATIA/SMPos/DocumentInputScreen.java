/*
 * Runs the keyboard entry screen for a document of goods lines, turning typed characters and
 * operator keys into quantities added to or removed from AppContext.printQueue. Characters build
 * up in input. The *, -, % and + keys move the typed value into prefix and set an InputMode, and
 * Enter turns that combination into a code lookup and a quantity change. Each finished action goes
 * through showAndReset, which clears input, mode and prefix, and refreshDisplay draws these three
 * fields into the status line. Weighing and price entry take over the screen for a while. Leaving
 * the document runs in a fixed order: confirmSaveThenRun, then an optional name prompt, then a
 * protection prompt, then finishOpen.
 */
package com.PRIDATIA.SMPos;

import android.os.Handler;
import android.util.Log;
import com.PRIDATIA.SMPos.Basket.ItemRecord;
import com.PRIDATIA.SMPos.CacheSyncer.Barcode;

/**
 * Every handler reads and writes the shared fields input, mode, prefix and weighing, so the order
 * of key presses decides which branch a later key takes.
 */
public final class DocumentInputScreen extends TerminalScreen {
	/**
	 * Characters typed so far. An empty entry is kept as null rather than "", and handleBackspace
	 * and handleEscape restore null when the last character goes.
	 */
	private String input = null;
	/**
	 * Operator chosen before the current input. Null means plain code entry.
	 */
	private InputMode mode = null;
	/**
	 * Operand captured when the mode was set: a formatted quantity for MUL, a formatted percent
	 * for PERCENT, or "- " for a negative WEIGHT. A leading "- " marks a negative entry, and
	 * handleEscape moves it back into MINUS mode.
	 */
	private String prefix = null;
	/**
	 * Set only after a scale reading, so that addQuantity lets a taxable good past the
	 * weight-only-from-scales rule. Keyboard quantities reset it to false.
	 */
	private boolean autoQuantity = false;
	/**
	 * True while a scale reading is awaited. Most keys then only clear the status, and Enter reads
	 * the weight.
	 */
	private boolean weighing = false;
	/**
	 * Chosen by confirmSaveThenRun. finishOpen uses it to pick between the document picker and the
	 * check entry screen.
	 */
	private boolean openRequested;
	private String docName;
	private boolean allowNewGoods = AppContext.allowNewGoodsByDefault;
	private String weighedName;
	/**
	 * Good waiting for a price. Its counter field carries the quantity to add once the price is
	 * set.
	 */
	private ItemRecord pendingGood;
	/**
	 * Entry state stashed by addQuantity before price entry and put back by handleEnter or
	 * handleEscape.
	 */
	private String savedInput;
	private String savedPrefix;
	private com.PRIDATIA.SMPos.DocumentInputScreen.InputMode savedMode;

	/**
	 * Saves the current document and then continues to finishOpen. A non-null result from
	 * saveDocument is shown as information and stops the flow. When runWhenFree returns true, this
	 * method returns at once and leaves the work to the Runnable it passed, which calls this same
	 * method again.
	 */
	private final void loadDocument() {
		try {
			if (AppContext.currentScreen.runWhenFree(20, new Runnable() {
				@Override
				public void run() {
					DocumentInputScreen.this.loadDocument();
				}
			})) {
				return;
			}
			String protection = AppContext.printQueue.saveDocument();
			if (protection != null) {
				Dialogs.showInfo(protection);
				return;
			}
			if (AppContext.printOnEmpty)
				AppContext.printQueue.setMode((byte) 1);
			finishOpen();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * Operator states of the entry line. refreshDisplay shows the label in front of the typed
	 * value.
	 */
	enum InputMode {

		MUL, MINUS, PERCENT, CHNG_COUNT, ENTER_PRICE, WEIGHT;

		/**
		 * The arithmetic modes show a fixed symbol and the others show resource strings, with
		 * WEIGHT adding a colon. The default branch is reached by none of the six constants.
		 */
		final String label() {
			switch (this) {
			case MUL:
				return "*";
			case MINUS:
				return "-";
			case PERCENT:
				return "%";
			case CHNG_COUNT:
				return AppContext.getResourceString(R.string.count_short);
			case ENTER_PRICE:
				return AppContext.getResourceString(R.string.idq_enter_price);
			case WEIGHT:
				return AppContext.getResourceString(R.string.in_weighting)
						+ ":";
			default:
				return "#";
			}
		}
	}

	/**
	 * While the controller is locked, every key is consumed by clearing the status. A pending
	 * status message is dismissed and consumes the key. Only key_goods is handled further, through
	 * promptGoodsCode.
	 */
	@Override
	boolean canHandleKey(final int key) {
		if (MainController.isLocked()) {
			clearStatus();
			return true;
		}
		if (statusMessage != null) {
			statusMessage = null;
			setBaseStatus(baseStatusMessage);
			return true;
		}

		if (key == R.id.key_goods) {
			return promptGoodsCode();
		}
		return false;
	}

	/**
	 * Debounce flag for back and open-document. It stays set for 500 ms after a press, so repeated
	 * presses within that time are ignored.
	 */
	private boolean saveBusy = false;

	/**
	 * First step of leaving the document. The save prompt appears only when saving is enabled and
	 * the queue is dirty with at least one applied entry. Button 1 skips naming and goes on to the
	 * protection prompt, button 2 asks for a document name, and button 0 does nothing.
	 */
	private final void confirmSaveThenRun(final boolean requestOpen) {
		if (saveBusy) {
			return;
		}
		saveBusy = true;
		MainController.postDelayedToMain(new Runnable() {

			@Override
			public void run() {
				saveBusy = false;

			}
		}, 500);

		this.openRequested = requestOpen;
		if (AppContext.saveDocs && AppContext.printQueue.dirty
				&& AppContext.printQueue.applied.size() > 0) {
			Dialogs.showYesNoCancel(
					AppContext.getResourceString(R.string.doc_save),
					new Dialogs.DialogCallback() {

						@Override
						void onButton0() {
						}

						@Override
						void onButton1() {

							confirmProtectThenOpen();

						}

						@Override
						void onButton2() {
							promptDocName();

						}



					});
		} else
			confirmProtectThenOpen();
	}

	/**
	 * The percent comes from prefix, which handlePercent filled with a formatted value, so
	 * parsePercent reads back what formatPercent wrote. A parse error or a value outside 1..9999
	 * only clears the status. The last entry must be of kind 1 or 7, otherwise need_ps is shown.
	 */
	private final void applyDiscountPercent() {
		try {
			int discount = StringUtils.parsePercent(prefix);
			if (StringUtils.error || discount <= 0 || discount > 9999) {
				clearStatus();
				return;
			}
			Barcode f = AppContext.printQueue.lastEntry();
			if (f == null || (f.kind != (byte) 1 && f.kind != (byte) 7)) {
				showStatusResource(R.string.need_ps);
			} else {
				if (this.runWhenFree(9, new Runnable() {
					@Override
					public void run() {
						applyDiscountPercent();
					}
				}))
					return;
				// The value is cast to short. The 9999 limit above keeps it in range.
				if (!AppContext.printQueue.addPercentLine((short) discount))
					clearStatus();
				else
					showAndReset(AppContext.getResourceString(R.string.discount)
							+ " " + StringUtils.formatPercent(discount) + "%");

			}
		} catch (Exception e) {
			AppContext.logError(e);
		}

	}

	/**
	 * Reached from handleMinus when no mode is set and input parses as money. It applies the same
	 * last-entry rule as the percent form, with amount 0 or less rejected.
	 */
	private final void applyDiscountAmount() {
		try {
			long discount = StringUtils.parseMoney(input);
			if (StringUtils.error || discount <= 0) {
				clearStatus();
				return;
			}
			Barcode f = AppContext.printQueue.lastEntry();
			if (f == null || (f.kind != (byte) 1 && f.kind != (byte) 7)) {
				showStatusResource(R.string.need_ps);
			} else {
				if (this.runWhenFree(8, new Runnable() {
					@Override
					public void run() {
						applyDiscountAmount();
					}
				}))
					return;
				if (!AppContext.printQueue.addAmountLine(discount, (byte) 0))
					clearStatus();
				else
					showAndReset(AppContext.getResourceString(R.string.discount)
							+ " " + StringUtils.formatMoney(discount));
			}
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	private final void openDocTypeDialog() {
		new DocParamsFragment().register();
	}

	/**
	 * On an open request, shows the document picker. Otherwise it clears the message and starts
	 * the check entry screen.
	 */
	private final void finishOpen() {
		try {
			if (openRequested)
				openDocumentPicker();
			else {
				MainController.showMessage(null);
				CheckEntryScreen.startScreen();
			}
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * Prefills the queue's current name. Confirming stores the text and validates it in
	 * checkDocName, which may call this method again.
	 */
	private final void promptDocName() {
		Dialogs.promptTextInput(AppContext.getResourceString(R.string.doc_name),
				new Dialogs.DialogCallback(null, AppContext.printQueue.docName) {
					@Override
					void onButton1() {
						docName = (String) primaryValue;
						checkDocName();
					}

				});
	}

	/**
	 * Document type 11 refuses markups before anything is parsed. The upper bound is
	 * Short.MAX_VALUE because the value is cast to short for addAltPercentLine.
	 */
	private final void applyMarkupPercent() {
		try {
			if (AppContext.printQueue.header.docType == (byte) 11) {
				clearStatus();
				return;
			}
			int markup = StringUtils.parsePercent(prefix);
			if (StringUtils.error || markup <= 0 || markup > Short.MAX_VALUE) {
				clearStatus();
				return;
			}
			Barcode f = AppContext.printQueue.lastEntry();
			if (f == null || (f.kind != (byte) 1 && f.kind != (byte) 7)) {
				showStatusResource(R.string.need_ps);
			} else {
				if (this.runWhenFree(11, new Runnable() {
					@Override
					public void run() {
						applyMarkupPercent();
					}
				}))
					return;
				if (!AppContext.printQueue.addAltPercentLine((short) markup))
					clearStatus();
				else
					showAndReset(AppContext.getResourceString(R.string.markup)
							+ " " + StringUtils.formatPercent(markup) + "%");

			}
		} catch (Exception e) {
			AppContext.logError(e);
		}

	}

	/**
	 * Same as applyMarkupPercent but takes a money amount from input. Document type 11 is refused
	 * here as well.
	 */
	private final void applyMarkupAmount() {
		try {
			if (AppContext.printQueue.header.docType == (byte) 11) {
				clearStatus();
				return;
			}
			long markup = StringUtils.parseMoney(input);
			if (StringUtils.error || markup <= 0) {
				clearStatus();
				return;
			}
			Barcode f = AppContext.printQueue.lastEntry();
			if (f == null || (f.kind != (byte) 1 && f.kind != (byte) 7)) {
				showStatusResource(R.string.need_ps);
			} else {
				if (this.runWhenFree(10, new Runnable() {
					@Override
					public void run() {
						applyMarkupAmount();
					}
				}))
					return;
				if (!AppContext.printQueue.addAltAmountLine(markup, (byte) 0))
					clearStatus();
				else
					showAndReset(AppContext.getResourceString(R.string.markup)
							+ " " + StringUtils.formatMoney(markup));
			}
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * The message depends on whether any entry remains after the undo: cancelled when some do,
	 * cancelled_all when none do.
	 */
	private final void cancelLine() {
		try {
			if (!AppContext.printQueue.undoLast())
				clearStatus();
			else if (AppContext.printQueue.lastEntry() != null)
				showMessageRes(R.string.cancelled);
			else
				showMessageRes(R.string.cancelled_all);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * Main path for changing a line. The amount is in parseQuantity units, positive to add and
	 * negative to remove. Zero or a null good is rejected.
	 */
	private final void addQuantity(final long amount,
			final ItemRecord good, boolean signReceived) {
		try {
			if (amount == 0 || good == null) {
				clearStatus();
				return;
			}
			// A non-taxable good takes only whole units. If parseQuantity("1") returned 1000, then
			// 2000 would pass and 1500 would be rejected.
			if (!good.taxable
					&& amount % StringUtils.parseQuantity("1") != 0) {
				clearStatus();
				return;
			}
			// With a scale selected and weight-only-from-scales set, a taxable good is accepted
			// only when the amount came from a scale reading (autoQuantity) or is a CHNG_COUNT
			// decrease with signReceived set.
			if (AppContext.selectedScale != 0 && AppContext.weightOnlyFromScales
					&& good.taxable && (mode != InputMode.CHNG_COUNT || !signReceived)
					&& !autoQuantity) {
				clearStatus();
				return;
			}

			// no price yet: ask for it and continue once it is entered
			if (good.stock <= 0 ) {
				// The entry state is stashed here and put back by the price branch of handleEnter
				// or by handleEscape. The amount rides along in good.counter so Enter can
				// repeat this call once a price is set.
				savedInput = input;
				savedPrefix = prefix;
				savedMode = mode;
				input = null;
				prefix = null;
				mode = InputMode.ENTER_PRICE;
				pendingGood = good;
				good.counter = amount;
				refreshDisplay();
				hideScreen();
				return;
			}

			// A positive amount adds to the good. A negative amount subtracts its absolute value
			// from the line with the good's id.
			boolean ok;
			if (amount > 0) {
				ok = AppContext.printQueue.addQuantity(amount, good);
				// Document type 10 also sends the quantity to the label printer.
				if (AppContext.printQueue.header.docType == 10) {
					if (!good.taxable && amount % 1000 == 0 && amount <= 50000) {
						// send the quantity in portions of 1000, one per delay tick
						final int[] elapsed = { 0 };
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								int portion = elapsed[0] += 1000;
								try {
									AppContext.labelPrinter.printAsync(good,
											1000, good.stock, this, handler,
											portion < amount);
								} catch (Exception e) {
									// A failed print stops the chain so that no further portions
									// are posted.
									handler.removeCallbacks(this);
									AppContext.logError(e);
									return;
								}
								if (elapsed[0] < amount) {
									handler.postDelayed(this,
											AppContext.labelDelay);
									Log.d("dick", "posted" + elapsed[0]);
								}
							}
						}, 0);

					} else
						AppContext.labelPrinter.printAsync(good, amount,
								good.stock, null, null, false);
				}
			} else
				ok = AppContext.printQueue.subtractQuantity(good.id, -amount);
			// On success the status shows the amount together with the good's stock value, which
			// is the value price entry fills.
			if (!ok)
				clearStatus();
			else
				showAndReset(StringUtils.formatLine(amount,
						good.stock));
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * Looks up a good by code and routes it to weighing, variant choice, group listing, new-good
	 * creation or addQuantity. Here number is the quantity and digits is the code.
	 */
	private final void addByCode(long number, String digits,
			boolean userEntered, boolean allowWeighing) {
		try {
			if (digits == null) {
				clearStatus();
				return;
			}
			ItemRecord found = null;
			// When the user typed a code matching goodsMask with a quantity of exactly 1 or -1,
			// the quantity becomes wildNumber, negated for -1, and the lookup key becomes cNumber
			// as decimal text. Weighing is then turned off for this call.
			boolean asSign = userEntered && (number == StringUtils.parseQuantity("1") || number == StringUtils
					.parseQuantity("-1"))
					&& matchMask(digits, AppContext.goodsMask);
			if (asSign) {
				// A cNumber above Integer.MAX_VALUE is rejected before it is turned into a key.
				if (cNumber > Integer.MAX_VALUE) {
					clearStatus();
					return;
				}
				if (number < 0l)
					wildNumber = -wildNumber;
				number = wildNumber;
				digits = String.valueOf(cNumber);
				found = AppContext.printQueue.findItemByKey(digits);
				allowWeighing = false;
			}
			if (!asSign)
				found = AppContext.printQueue.findItemByKey(digits);
			// Weighing starts only when the caller allows it, a scale is selected, the good is
			// taxable and bit 0 of its flags is clear.
			if (allowWeighing && found != null
					&& AppContext.selectedScale != 0 && found.taxable
					&& (found.flags & 1) == 0) {
				enterWeighedGood(found);
				return;
			}
			// Goods sharing a code are linked through next. The chain is walked once to size
			// the arrays and once to fill them with "id - stock" labels. The picked index
			// selects the variant.
			if (found != null && found.next != null) {

				if (found.next != null) {

					// several goods share this code: let the user pick one
					int matchCount = 0;
					{
						ItemRecord variant = found;
						while (variant != null) {
							variant = variant.next;
							matchCount++;
						}
					}
					final ItemRecord[] variants = new ItemRecord[matchCount];
					String[] variantLabels = new String[matchCount];

					ItemRecord variant = found;
					matchCount = 0;
					while (variant != null) {
						variants[matchCount] = variant;
						variantLabels[matchCount] = String.format(
								"%d - %s", variant.id,
								StringUtils.formatMoney(variant.stock));
						variant = variant.next;
						matchCount++;
					}
					final long amount = number;
					Dialogs.showListDialog(found.name, variantLabels,
							new Dialogs.DialogCallback() {
								@Override
								void onButton1() {
									try {
										// The list dialog returns the chosen row as a Long index
										// into variants.
										int choice = (int) (long) (Long) primaryValue;
										addQuantity(amount, variants[choice], false);
									} catch (Exception e) {
										AppContext.logError(e);
									}

								}

							});
					return;
				}
			}
			// A good with flag bit 0 set is not added. It is either passed to onSelect, which
			// types its id and presses Enter, or opened in the goods list at that id.
			if (found != null
					&& (found.flags & 1) != 0) {
				input = null;
				refreshDisplay();
				if (AppContext.directOpen)
					onSelect(found.id);
				else
					new GoodsListFragment(AppContext.sessionManager,
							AppContext.getResourceString(R.string.to_checks_input), true,
							found.id).register();
			} else if (found == null) {

				// An unknown code opens a new-good editor only when new goods are not allowed by
				// default or documents are saved. Otherwise the entry is just cleared.
				if (!AppContext.allowNewGoodsByDefault
						|| AppContext.saveDocs) {
					final ProductEditFragment editor = new ProductEditFragment();
					editor.barcode = new Barcode();
					editor.barcode.item = new ItemRecord();
					editor.barcode.amount = number;
					editor.barcode.scale = 100L;
					editor.barcode.item.id = AppContext.printQueue.allocateId();
					try {
						// A code that does not parse as a number, or parses as a negative one, is
						// kept as the article with code 0. For example, "AB12" or "-5" both end up
						// with code 0 and that text as the article.
						editor.barcode.item.code = Long.valueOf(digits);
					} catch (NumberFormatException e) {
						editor.barcode.item.code = -1L;
					}
					if (editor.barcode.item.code < 0) {
						editor.barcode.item.code = 0L;
						editor.barcode.item.article = digits;
					}
					editor.barcode.item.name = AppContext.getResourceString(
							R.string.empty_gl_new_name)
							+ " " + digits;
					editor.modified = true;
					final long origAmount = number;
					// After saving, the editor's amount is used when positive, otherwise the
					// quantity originally typed.
					editor.onSaveAction = new Runnable() {

						@Override
						public void run() {
							try {
								addQuantity(
										editor.barcode.amount <= 0 ? origAmount
												: editor.barcode.amount,
										editor.barcode.item, false);
							} catch (Exception e) {
								Dialogs.showErrorFromException(e);
							}
						}
					};
					editor.register();
				} else
					clearStatus();
			} else
				addQuantity(number, found, false);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * An empty name asks again. A null result from saveAs means the save worked and the flow moves
	 * on to the protection prompt. Otherwise the name already exists: button 0 asks for another
	 * name, and button 1 deletes the existing document and retries the same name.
	 */
	private final void checkDocName() {
		if (docName == null || docName.isEmpty()) {
			promptDocName();
			return;
		}
		if (AppContext.printQueue.saveAs(docName) == null) {
			confirmProtectThenOpen();
			return;
		}
		Dialogs.showChoiceYesNo(
				AppContext.getResourceString(R.string.doc_exists),
				new Dialogs.DialogCallback() {
					@Override
					void onButton0() {
						promptDocName();
					}

					@Override
					void onButton1() {

						ActionGate.deleteDocument(docName);
						checkDocName();
					}
				});
	}

	/**
	 * With a direct scale the screen switches to weighing at once. Otherwise the switch waits for
	 * the cash session's send callback. Either way, the next Enter reads the weight.
	 */
	private final void enterWeighedGood(final ItemRecord good) {
		if (AppContext.directScale) {
			weighedName = good.name;
			weighing = true;
			refreshDisplay();
			hideScreen();
			MainController.setStageData(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
			return;
		}
		AppContext.cashSession.startSendAsync(good, new Runnable() {
			@Override
			public void run() {
				weighedName = good.name;
				weighing = true;
				refreshDisplay();
				hideScreen();
				MainController.setStageData(new byte[] { 1, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
			}
		});
	}

	/**
	 * Works only when the last entry is of kind 1 or 7. After recalcTotals, the sum is shown only
	 * if the last entry is then of kind 7. Otherwise the message is null, which shows the default
	 * prompt.
	 */
	private final void showSubtotal() {
		Barcode current = AppContext.printQueue.lastEntry();
		byte linetype = current == null ? (byte) 0 : current.kind;
		if (linetype != (byte) 1 && linetype != (byte) 7)
			clearStatus();
		else if (!AppContext.printQueue.recalcTotals())
			clearStatus();
		else {
			Barcode line = AppContext.printQueue.lastEntry();
			showAndReset(line == null || line.kind != (byte) 7 ? null
					: AppContext.getResourceString(R.string.summ) + " "
							+ StringUtils.formatMoney(line.amount));
		}
	}

	/**
	 * Asked only when the queue has applied entries. Button 1 continues without saving, button 2
	 * saves through loadDocument, and button 0 does nothing.
	 */
	private final void confirmProtectThenOpen() {
		if (AppContext.printQueue.applied.size() > 0) {
			Dialogs.showYesNoCancel(
					AppContext.getResourceString(R.string.doc_prot),
					new Dialogs.DialogCallback() {
						@Override
						void onButton0() {
						}

						@Override
						void onButton1() {
							finishOpen();
						}

						@Override
						void onButton2() {
							loadDocument();
						}

					});
		} else
			finishOpen();
	}

	/**
	 * Stage data sent when weighing ends and on every refresh.
	 */
	private final byte[] beepPattern = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Removes the last character. A single character becomes null. On an empty entry or during
	 * weighing it acts as Escape, so repeated backspaces also undo the mode.
	 */
	private final void handleBackspace() {
		if (weighing) {
			handleEscape();
			return;
		}
		if (input != null) {
			String newInput = input.length() > 1 ? input.substring(0,
					input.length() - 1) : null;
			input = newInput;
			refreshDisplay();
		} else
			handleEscape();
	}

	/**
	 * Branches are tried in order: weighing, WEIGHT code entry, count change, line reject, code
	 * entry, price entry. Any other state only clears the status.
	 */
	private final void handleEnter() {


		final Barcode line = AppContext.printQueue.lastEntry();
		if (weighing) {
			if (AppContext.cashSession == null
					|| AppContext.selectedScale == 0)
				clearStatus();
			else if (AppContext.directScale) {
				try {
					long readweight = AppContext.weightReading.getWeight();
					// An invalid, tared or non-positive reading is rejected. A leading "-" in
					// prefix or MINUS mode makes the weight a removal.
					if (!AppContext.weightReading.valid
							|| AppContext.weightReading.tared
							|| readweight <= 0)
						clearStatus();
					else {
						if (prefix != null && prefix.startsWith("-")
								|| mode == InputMode.MINUS)
							readweight = -readweight;
						weighing = false;
						if (currentScreen != null)
							setScreen(null);
						MainController.setStageData(beepPattern);
						autoQuantity = true;
						// The weight is passed as the quantity and the typed input as the code.
						// Weighing is not allowed again, so the lookup goes straight to
						// addQuantity.
						addByCode(readweight, input, false, false);
					}
				} catch (Exception e) {
					clearStatus();
				}
			} else
				AppContext.cashSession.startReadAsync(new Dialogs.DialogCallback() {
					@Override
					void onButton1() {
						try {
							long readweight = ((CashSession.WeightReading) primaryValue)
									.getWeight();
							if (readweight <= 0) {
								return;
							}
							if (prefix != null && prefix.startsWith("-")
									|| mode == InputMode.MINUS)
								readweight = -readweight;
							weighing = false;
							if (currentScreen != null)
								setScreen(null);
							MainController.setStageData(beepPattern);
							autoQuantity = true;
							addByCode(readweight, input, false, false);
						} catch (Exception e) {
							Dialogs.showErrorFromException(e);
						}
					}
				});
		} else if (mode == InputMode.WEIGHT && input != null
				&& AppContext.cashSession != null
				&& AppContext.selectedScale != 0) {

			// "0" as a code opens the goods list instead of looking up a good.
			if (input.equals("0")) {
				input = null;
				refreshDisplay();
				requestCheckInput();
				return;
			}
			ItemRecord good = AppContext.printQueue.findItemByKey(input);
			if (good == null) {
				showStatusResource(R.string.good_not_found);
				return;
			}
			enterWeighedGood(good);
		} else if (mode == InputMode.CHNG_COUNT && line != null
				&& line.kind == (byte) 1 && line.item != null) {
			// The typed count is the new absolute amount, and only the difference is applied. With
			// a line amount of 3, typing 5 adds 2 and typing 1 removes 2.
			long newCount = StringUtils.parseQuantity(input);
			if (StringUtils.error || newCount < 0
					|| newCount == line.amount)
				clearStatus();
			else {
				autoQuantity = false;
				addQuantity(newCount - line.amount, line.item, false);
			}

		} else if (mode == InputMode.MINUS && prefix == null && input == null
				&& line != null)
			rejectLine();
		else if (mode == null || mode == InputMode.MUL
				|| mode == InputMode.MINUS && prefix == null) {
			if (input == null)
				clearStatus();
			else if (input.equals("0")) {
				input = null;
				refreshDisplay();
				requestCheckInput();
			} else {
				long amount = StringUtils.parseQuantity(mode == InputMode.MUL ? prefix
						: (mode == InputMode.MINUS ? "-1" : "1"));
				if (StringUtils.error)
					clearStatus();
				else {
					autoQuantity = false;
					addByCode(amount, input, true, mode != InputMode.MUL);
				}
			}
		} else if (mode == InputMode.ENTER_PRICE
				&& (StringUtils.isMoney(input) || (input == null && pendingGood.stock > 0))) {
			if (input != null){
			pendingGood.stock = StringUtils.parseMoney(input);
			if (StringUtils.error) {
				clearStatus();
				return;
			}
			}
			input = savedInput;
			prefix = savedPrefix;
			this.mode = savedMode;
			refreshDisplay();
			if (currentScreen != null) {
				setScreen(null);
			}
			addQuantity(pendingGood.counter, pendingGood,false);
			
		} else
			clearStatus();
	}

	/**
	 * Undoes one level per press, in this order: stop weighing, clear input, leave price entry,
	 * turn the mode back into input, drop the base status. Example: prefix "- 3" with MUL becomes
	 * input "3" in MINUS mode.
	 */
	private final void handleEscape() {
		if (weighing) {
			weighing = false;
			if (currentScreen != null) {
				input = null;
				setScreen(null);
			}
			refreshDisplay();
			MainController.setStageData(beepPattern);
		}

		else if (input != null) {
			input = null;
			refreshDisplay();
		} else if (mode == InputMode.ENTER_PRICE) {
			input = savedInput;
			prefix = savedPrefix;
			this.mode = savedMode;
			if (currentScreen != null) {
				input = null;
				setScreen(null);
			}
			refreshDisplay();
		} else if (mode != null) {
			input = prefix;
			mode = null;
			prefix = null;
			if (input != null && input.startsWith("- ")) {
				input = input.substring(2);
				if (input.isEmpty())
					input = null;
				mode = InputMode.MINUS;
			}
			refreshDisplay();
		} else if (baseStatusMessage != null)
			setBaseStatus(null);
	}

	/**
	 * Opens the goods list from any code-entry state. Price entry is abandoned first so that the
	 * mode check below can pass.
	 */
	private final void requestCheckInput() {
		if (weighing) {
			clearStatus();
			return;
		}
		if (mode == InputMode.ENTER_PRICE) {
			handleEscape();
		}
		try {
			if (mode == null || mode == InputMode.MUL
					|| mode == InputMode.WEIGHT
					|| (mode == InputMode.MINUS && prefix == null)) {
				new GoodsListFragment(AppContext.sessionManager,
						AppContext.getResourceString(R.string.to_checks_input), true, 0)
						.register();
			} else
				clearStatus();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	/**
	 * In CHNG_COUNT the typed value is a decrease of 1 to line.amount. In PERCENT mode it is a
	 * discount percent, a money input with no mode is a discount amount, and an empty entry
	 * switches to MINUS mode.
	 */
	private final void handleMinus() {
		if (weighing) {
			clearStatus();
			return;
		}
		Barcode line = AppContext.printQueue.lastEntry();
		if (mode == InputMode.CHNG_COUNT && line != null
				&& line.kind == (byte) 1 && line.item != null) {
			long deldiff = StringUtils.parseQuantity(input);
			if (StringUtils.error || deldiff <= 0 || deldiff > line.amount) {
				clearStatus();
			} else {
				autoQuantity = false;
				addQuantity(-deldiff, line.item, true);
			}

		} else if (mode == InputMode.PERCENT) {
			if (!StringUtils.isPercent(prefix))
				clearStatus();
			else
				applyDiscountPercent();
		} else if (mode == null && StringUtils.isMoney(input)) {
			applyDiscountAmount();
		} else if (mode == null && input == null) {
			mode = InputMode.MINUS;
			refreshDisplay();
		} else
			clearStatus();
	}

	/**
	 * With nothing typed and a quantity line last, switches to count change. Otherwise input must
	 * be a quantity with no prefix and a mode of null or MINUS. Zero starts WEIGHT code entry when
	 * a scale is available, and any other value becomes the MUL prefix. For example, "3" becomes
	 * prefix "3", or "- 3" in MINUS mode.
	 */
	private final void handleMultiply() {
		if (weighing) {
			clearStatus();
			return;
		}
		if (mode == null && input == null) {
			Barcode line = AppContext.printQueue.lastEntry();
			if (line != null && line.kind == (byte) 1) {
				mode = InputMode.CHNG_COUNT;
				refreshDisplay();
				return;
			}
		}
		if ((mode != InputMode.MINUS && mode != null) || prefix != null
				|| !StringUtils.isQuantity(input)) {
			clearStatus();
			return;
		}
		long amount = StringUtils.parseQuantity(input);
		if (StringUtils.error)
			clearStatus();
		else if (amount == 0) {
			if (AppContext.cashSession == null
					|| AppContext.selectedScale == 0) {
				input = null;
				refreshDisplay();
				clearStatus();
				return;
			}
			prefix = mode == null ? null : "- ";
			input = null;
			mode = InputMode.WEIGHT;
			refreshDisplay();
		} else {
			input = StringUtils.formatQuantity(amount);
			prefix = mode == null ? input : "- " + input;
			mode = InputMode.MUL;
			input = null;
			refreshDisplay();
		}
	}

	/**
	 * With nothing typed, switches to WEIGHT code entry and keeps a minus as a "- " prefix.
	 * Otherwise a valid percent is stored formatted in prefix for the next - or + key.
	 */
	private final void handlePercent() {
		if (weighing) {
			clearStatus();
			return;
		}
		if ((mode == InputMode.MINUS || mode == null) && prefix == null
				&& input == null) {
			if (AppContext.cashSession == null
					|| AppContext.selectedScale == 0)
				clearStatus();
			else {
				prefix = mode != null ? "- " : null;
				mode = InputMode.WEIGHT;
				refreshDisplay();
			}
		} else if (mode != null || !StringUtils.isPercent(input))
			clearStatus();
		else {
			int value = StringUtils.parsePercent(input);
			if (StringUtils.error)
				clearStatus();
			else {
				prefix = StringUtils.formatPercent(value);
				input = null;
				mode = InputMode.PERCENT;
				refreshDisplay();
			}
		}
	}

	/**
	 * In CHNG_COUNT the typed value is an increase. An empty entry shows the subtotal, a PERCENT
	 * prefix or a money input applies a markup, and MINUS mode resets the entry and sets queue
	 * mode 0.
	 */
	private final void handlePlus() {

		if (weighing) {
			clearStatus();
			return;
		}

		Barcode line = AppContext.printQueue.lastEntry();
		if (mode == InputMode.CHNG_COUNT && line != null
				&& line.kind == (byte) 1 && line.item != null) {
			long newdiff = StringUtils.parseQuantity(input);
			if (StringUtils.error || newdiff <= 0)
				clearStatus();
			else {
				autoQuantity = false;
				addQuantity(newdiff, line.item, false);
			}

		} else if (mode == null && input == null)
			showSubtotal();
		else if (mode == InputMode.PERCENT) {
			if (!StringUtils.isPercent(prefix))
				clearStatus();
			else
				applyMarkupPercent();
		} else if (mode == null && StringUtils.isMoney(input))
			applyMarkupAmount();
		else if (mode == InputMode.MINUS) {
			showAndReset(null);
			AppContext.printQueue.setMode((byte) 0);
		} else
			clearStatus();
	}

	private final void rejectLine() {
		if (weighing)
			clearStatus();
		else
			cancelLine();

	}

	private final void handleSubtotal() {
		if (weighing)
			clearStatus();
		else
			showSubtotal();
	}

	private final void showMessageRes(int resId) {
		showAndReset(AppContext.getResourceString(resId));
	}

	/**
	 * Every finished action ends here. A null message shows the default prompt through the
	 * setBaseStatus override, and the three entry fields are cleared.
	 */
	private final void showAndReset(String msg) {
		setBaseStatus(msg);
		MainController.refreshDoc();
		input = null;
		mode = null;
		prefix = null;
	}

	/**
	 * Saved names are listed only when documents are saved. With none, or a single entry, a fresh
	 * queue starts. Row 0 opens a new empty document and the other rows load by name. Button 2
	 * deletes after a confirmation, row 0 cannot be deleted, and declining reopens the picker.
	 */
	static final void openDocumentPicker() {
		String[] names = AppContext.saveDocs ? ActionGate.listDocuments() : null;
		if (names == null || names.length == 1) {
			AppContext.printQueue = new ActionGate();
			startScreen();
		} else {
			Dialogs.showListDialogNoCancel(AppContext.getResourceString(R.string.doc_select), names,
					new Dialogs.DialogCallback(names) {
						@Override
						void onButton1() {
							try {
								int position = (int) (long) (Long) primaryValue;
								ActionGate newQueue = new ActionGate();
								AppContext.printQueue = newQueue;
								if (position != 0)
									newQueue.loadDocument(((String[]) initialValue)[position]);
								startScreen();
							} catch (Exception e) {
								AppContext.logError(e);
							}
						}

						@Override
						void onButton2() {
							try {
								int position = (int) (long) (Long) primaryValue;
								if (position == 0)
									return;
								final String chosen = ((String[]) initialValue)[position];
								Dialogs.showChoiceYesNo(
										AppContext
												.getResourceString(R.string.doc_delete) + " "
												+ chosen + "?",
										new Dialogs.DialogCallback() {
											@Override
											void onButton0() {
												openDocumentPicker();
											}

											@Override
											void onButton1() {
												ActionGate.deleteDocument(chosen);
											}

										});
							} catch (Exception e) {
								AppContext.logError(e);
							}
						}

					});
		}
	}

	/**
	 * Asks the controller for a code. Only a String result is used: it becomes input and is
	 * submitted through handleEnter.
	 */
	final boolean promptGoodsCode() {
		if (MainController.isLocked()) {
			clearStatus();
			return true;
		}
		if (weighing) {
			clearStatus();
			return true;
		}
		if (mode == InputMode.ENTER_PRICE) {
			handleEscape();
		}
		if (mode == null || mode == InputMode.MUL
				|| mode == InputMode.WEIGHT
				|| (mode == InputMode.MINUS && prefix == null)) {
			return MainController.requestAction(
					AppContext.getResourceString(R.string.to_checks_input),
					new MainController.Callback() {

						@Override
						public void onResult(Object value) {
							if (value == null) {
								return;
							}
							if (value instanceof String) {
								input = (String) value;
								refreshDisplay();
								handleEnter();
							} else {
								return;
							}

						}
					});

		} else {
			clearStatus();
			return true;
		}

	}

	/**
	 * Treats the chosen option number as a typed code and submits it. Weighing and price entry are
	 * abandoned first.
	 */
	@Override
	final void onMenu(int option) {
		if (MainController.isLocked()) {
			clearStatus();
			return;
		}
		if (weighing)
			handleEscape();
		if (mode == InputMode.ENTER_PRICE) {
			handleEscape();
		}
		if (mode == null || mode == InputMode.MUL
				|| mode == InputMode.WEIGHT
				|| (mode == InputMode.MINUS && prefix == null)) {
			this.input = Integer.toString(option);
			refreshDisplay();
			handleEnter();
		} else
			clearStatus();

	}

	@Override
	final void onSelect(int idx) {
		onMenu(idx);

	}

	/**
	 * Reuses an existing queue and creates one only when none is set. A new screen instance is
	 * installed and refreshed.
	 */
	static final void startScreen() {
		if (AppContext.printQueue == null)
			AppContext.printQueue = new ActionGate();
		AppContext.currentScreen = new DocumentInputScreen();
		AppContext.currentScreen.onRefresh();
	}

	/**
	 * Builds the line as "prefix label input". For example, prefix "3", MUL and input "460" give
	 * "3 * 460". In price entry with nothing typed, the existing positive price is shown. Empty
	 * text is passed as null so that the default prompt appears.
	 */
	private final void refreshDisplay() {
		try {
			String displayText = input;
			if (weighing)
				displayText = InputMode.WEIGHT.label() + " " + weighedName;
			else {
				if (displayText == null) {
					if (mode == InputMode.ENTER_PRICE && pendingGood != null) {
						displayText = (pendingGood.stock > 0l) ? StringUtils
								.formatMoney(pendingGood.stock) : "";

					} else {
						displayText = "";
					}
				}

				if (mode != null) {
					displayText = mode.label() + " " + displayText;
				}
				if (prefix != null) {
					displayText = prefix + " " + displayText;
				}

			}
			setBaseStatus(displayText == null || displayText.length() == 0 ? null
					: displayText);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	@Override
	ProtocolDialog.Screen getScreenType() {
		return ProtocolDialog.Screen.MAIN_DOC;
	}

	/**
	 * Null is replaced by the enter-code-or-count prompt, so the status line always shows text.
	 */
	@Override
	protected void setBaseStatus(String statusText) {
		super.setBaseStatus(statusText == null ? AppContext.getResourceString(R.string.idq_enter_codeorcount)
				: statusText);
	}

	/**
	 * Appends one character. A pending status message is dismissed first and clears the input.
	 * PERCENT mode takes no more characters, input is capped at 20 characters, and count and price
	 * modes check each extended string before keeping it.
	 */
	@Override
	final void onChar(char symbol) {
		try {
			if (MainController.isLocked()) {
				clearStatus();
				return;
			}
			if (weighing) {
				clearStatus();
				return;
			}
			if (statusMessage != null) {
				statusMessage = null;
				setBaseStatus(baseStatusMessage);
				input = null;
				refreshDisplay();
			}
			if (mode != null) {
				switch (mode) {
				case PERCENT:
					clearStatus();
					return;
				default:
					break;
				}

			}

			if (input != null && input.length() >= 20) {
				clearStatus();
				return;
			}
			String newinput = new String(new char[] { symbol });
			if (input != null)
				newinput = input + newinput;
			if (mode != null) {
				switch (mode) {
				case CHNG_COUNT:
					if (!StringUtils.isQuantity(newinput)) {
						clearStatus();
						return;
					}
					break;
				case ENTER_PRICE:
					if (!StringUtils.isMoney(newinput)) {
						clearStatus();
						return;
					}
					break;
				default:
					break;
				}
			}
			input = newinput;
			refreshDisplay();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	@Override
	boolean onKey(int key) {
		try {
			if (MainController.isLocked()) {
				clearStatus();
				return true;
			}
			// While a status message is shown, the listed keys only dismiss it. key_back is not
			// listed, so leaving still works with a message on screen.
			if (statusMessage != null) {
				switch (key) {
				case R.id.key_minus:
				case R.id.key_reject:
				case R.id.key_bs:
				case R.id.key_subtotal:
				case R.id.key_doctype:
				case R.id.key_goods:
				case R.id.key_checks:
				case R.id.key_opendoc:
				case R.id.key_keys:
				case R.id.key_plus:
				case R.id.key_mul:
				case R.id.key_esc:
				case R.id.key_perc:
				case R.id.key_enter:
				case R.id.key_root:
					statusMessage = null;
					setBaseStatus(baseStatusMessage);
					return true;
				default:
					break;
				}
			}
			switch (key) {
			case R.id.key_enter:
				handleEnter();
				break;
			case R.id.key_bs:
				handleBackspace();
				break;
			case R.id.key_esc:
				handleEscape();
				return true;
			case R.id.key_subtotal:
				handleSubtotal();
				break;
			case R.id.key_minus:
				handleMinus();
				break;
			case R.id.key_reject:
				rejectLine();
				break;
			case R.id.key_mul:
				handleMultiply();
				break;
			case R.id.key_plus:
				handlePlus();
				break;
			case R.id.key_perc:
				handlePercent();
				break;
			case R.id.key_goods:
				requestCheckInput();
				break;
			case R.id.key_doctype:
				openDocTypeDialog();
				break;
			case R.id.key_back:
				confirmSaveThenRun(false);
				break;
			case R.id.key_keys:
				this.resetScreens();
				break;
			case R.id.key_opendoc:
				confirmSaveThenRun(true);
				break;
			case R.id.key_root:
				this.popScreen();
				break;
			default:
				return super.onKey(key);
			}
		} catch (Exception e) {
			AppContext.logError(e);
		}
		return true;
	}

	/**
	 * The document type dialog is shown on each refresh unless the queue was loaded from a file.
	 */
	@Override
	final void onRefresh() {
		try {
			MainController.setStage(MainController.Stage.DOC);
			MainController.refreshDoc();
			MainController.setStageData(beepPattern);
			refreshDisplay();

			if (!AppContext.printQueue.fromFile)
				openDocTypeDialog();

		} catch (Exception e) {
			AppContext.logError(e);
		}
	}
}
