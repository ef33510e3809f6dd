/*
 * Lets the operator pick the active check in AppContext.checkSession by number. Arrow keys step to
 * a neighbouring check, typed digits build a number in the status line that Enter confirms, and
 * the comment key attaches text to the open check. Every selection goes through setCheckCount,
 * which asks runWhenFree for permission before selectCheck and then opens CheckEntryScreen.
 * Leaving first settles AppContext.settingsDirty, which onEdit sets, either silently or through a
 * save prompt.
 */
package com.PRIDATIA.SMPos;

final class ChecksScreen extends TerminalScreen {

	/**
	 * Digits typed so far. It is null when none have been typed and never empty, and it always
	 * parses to 1..100 because onChar stores only accepted text.
	 */
	private String checkInput = null;

	private final void saveAndExit() {
		try {
			if (AppContext.settingsDirty) {
				if (AppContext.settingsNeedConfirm) {
					// The dialog answers asynchronously: button 1 drops the edits and reloads the
					// page table, while button 0 saves the properties. Both clear the dirty flag
					// before opening CheckEntryScreen.
					Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_savesettings), new Dialogs.DialogCallback() {
						@Override
						void onButton1() {
							try {
								MainController.setStageData(new byte[]{});
								AppContext.settingsDirty = false;
								AppContext.pageRects = null;
								AppContext.loadPageTable();
								CheckEntryScreen.startScreen();
							} catch (Exception e) {
								AppContext.logError(e);
							}
						}
						@Override
						void onButton0() {
							try {
								AppContext.saveProperties();
								MainController.setStageData(new byte[]{});
								AppContext.settingsDirty = false;
								CheckEntryScreen.startScreen();
							} catch (Exception e) {
								AppContext.logError(e);
							}
						}
					});

					// Returning here keeps the screen from switching before the answer arrives.
					return;
				} else {
					MainController.setStageData(new byte[]{});
					AppContext.settingsDirty = false;
				}
			}
			CheckEntryScreen.startScreen();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	private final void enterComment() {

		// A comment needs an active, unclosed check and AppContext.commentsAllowed; otherwise the
		// key only clears the status.
		if (!AppContext.checkSession.active || AppContext.checkSession.closed || !AppContext.commentsAllowed) {
			clearStatus();
			return;
		}

		Dialogs.promptTextInput(AppContext.getResourceString(R.string.idq_enter_comment), new Dialogs.DialogCallback() {
			@Override
			void onButton1() {
				try {
					// Blank or non-text input, or a comment that addComment rejects, keeps this
					// screen and only clears the status.
					if (primaryValue == null || !(primaryValue instanceof String) || ((String) primaryValue).isEmpty()) {
						ChecksScreen.this.clearStatus();
						return;
					}
					if (!AppContext.checkSession.addComment((byte) 0, (String) primaryValue)) {
						ChecksScreen.this.clearStatus();
						return;
					}

					CheckEntryScreen.startScreen();
				} catch (Exception e) {
					AppContext.logError(e);
				}
			}
		});
	}

	private final void incrementChecks() {
		try {
			int curNumber = AppContext.checkSession.checkCount;
			if (curNumber == 99) {
				showStatusResource(R.string.checks_limit_reached);
				return;
			}
			// setCheckCount takes a one-based number and subtracts one, so curNumber + 2 selects
			// index curNumber + 1; at 5 it selects 6. Index 99 is the highest that setCheckCount
			// can reach.
			setCheckCount(curNumber + 2);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	private final void decrementChecks() {
		try {
			int curNumber = AppContext.checkSession.checkCount;
			if (curNumber == 0) {
				showStatusResource(R.string.checks_limit_reached);
				return;
			}
			// For the same reason, passing curNumber unchanged selects index curNumber - 1; at 5
			// it selects 4.
			setCheckCount(curNumber);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	private final void setCheckCount(final long checkNumber) {
		try {
			if (checkNumber <= 0 || checkNumber > 100) {
				showStatusResource(R.string.bsd_curcheck_number);
				return;
			}

			// If the profile lacks right 19, runWhenFree shows a password prompt that re-runs this
			// call on success and returns true, so the selection stops here for now.
			if (AppContext.currentScreen.runWhenFree(19, new Runnable() {
				@Override
				public void run() {
					setCheckCount(checkNumber);
				}
			}))
				return;

			if (!AppContext.checkSession.selectCheck(((int) checkNumber) - 1)) {
				clearStatus();
				return;
			}

			CheckEntryScreen.startScreen();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	private final void backspace() {

		// Removing the last digit sets null rather than an empty string, so "12" becomes "1" and
		// then null. With no digits typed, the key acts like Esc.
		if (checkInput != null) {
			if (checkInput.length() > 1) {
				checkInput = checkInput.substring(0, checkInput.length() - 1);
			} else {
				checkInput = null;
			}

			refreshInput();
		} else {
			escape();
		}
	}

	private final void confirmNumber() {

		long enteredNumber = StringUtils.parseLong(checkInput);
		if (StringUtils.error || enteredNumber <= 0 || enteredNumber > 100) {
			showStatusResource(R.string.bsd_curcheck_number);
			return;
		}

		setCheckCount(enteredNumber);
	}

	private final void escape() {

		// Each press undoes one layer: first the typed digits, then a base status message, and
		// only then it leaves the screen.
		if (checkInput != null) {
			checkInput = null;
			refreshInput();
		} else if (baseStatusMessage != null) {
			setBaseStatus(null);
		} else if (checkInput == null) {
			saveAndExit();
		}
	}

	private final void refreshInput() {

		try {
			String newStatus = checkInput;
			if (newStatus == null)
				newStatus = "";
			setBaseStatus(newStatus.length() == 0 ? null : newStatus);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	@Override
	protected void setBaseStatus(String baseMessage) {
		if (baseMessage == null)
			baseMessage = AppContext.getResourceString(R.string.idq_enter_checknumber);

		super.setBaseStatus(baseMessage);
	}

	@Override
	boolean onKey(int keyId) {
		try {
			if (keyId == R.id.key_back) {
				saveAndExit();
				return true;
			}

			// if displaying an error/info message - on any button we will clear the message instead of the regular action
			if (statusMessage != null) {
				switch (keyId) {
					case R.id.key_enter:
					case R.id.key_esc:
					case R.id.key_bs:
					case R.id.key_toleft:
					case R.id.key_toright:
					case R.id.key_comment:
					case R.id.key_doc:
						statusMessage = null;
						setBaseStatus(baseStatusMessage);
						return true;
				}
			}

			switch (keyId) {
				case R.id.key_enter:
					confirmNumber();
					return true;
				case R.id.key_bs:
					backspace();
					return true;
				case R.id.key_doc:
					DocumentInputScreen.openDocumentPicker();
					return true;
				case R.id.key_esc:
					escape();
					return true;
				case R.id.key_toleft:
					decrementChecks();
					return true;
				case R.id.key_toright:
					incrementChecks();
					return true;
				case R.id.key_comment:
					enterComment();
					return true;
			}

			return super.onKey(keyId);
		} catch (Exception e) {
			AppContext.logError(e);
		}
		return true;
	}

	@Override
	final void onMenu(int menuId) {
		// Menus are ignored while settings are dirty. Otherwise the menu id goes to the screen
		// that CheckEntryScreen opens; if this screen is still current, forwarding would call
		// onMenu on itself again.
		if (AppContext.settingsDirty)
			return;
		CheckEntryScreen.startScreen();
		if (AppContext.currentScreen == this)
			return;

		AppContext.currentScreen.onMenu(menuId);
	}

	@Override
	ProtocolDialog.Screen getScreenType() {
		return ProtocolDialog.Screen.MAIN_CHECKS;
	}

	@Override
	final void onChar(char ch) {
		try {
			// restore the base info message
			if (statusMessage != null) {
				statusMessage = null;
				setBaseStatus(baseStatusMessage);
				checkInput = null;
				refreshInput();
			}

			String newChecks = new String(new char[]{ch});
			if (checkInput != null)
				newChecks = checkInput + newChecks;
			// The digit is kept only if the whole text parses to 1..100. Typing 1, 0, 0 gives 100;
			// a further 1 would make 1001, which is rejected and leaves "100".
			long checkCount = StringUtils.parseLong(newChecks);
			if (StringUtils.error || checkCount <= 0 || checkCount > 100) {
				showStatusResource(R.string.bsd_curcheck_number);
				return;
			}
			checkInput = newChecks;
			refreshInput();
		} catch (Exception e) {
			AppContext.logError(e);
		}
		return;
	}

	@Override
	void onCount(int count) {
		setCheckCount(count);
	}

	@Override
	void onRefresh() {
		try {
			if (AppContext.pageBitmap == null) {
				MainController.setStage(MainController.Stage.CHECKS);
				// Stage data is null only when a comment could be entered, matching enterComment's
				// guard plus a null-session check; otherwise it is an empty array.
				if (AppContext.checkSession == null || !AppContext.checkSession.active || AppContext.checkSession.closed || !AppContext.commentsAllowed)
					MainController.setStageData(new byte[]{});
				else
					MainController.setStageData(null);
			} else {
				MainController.setStage(MainController.Stage.TABLES);
				if (AppContext.checkSession == null || !AppContext.checkSession.active || AppContext.checkSession.closed || !AppContext.commentsAllowed)
					MainController.setStageData(new byte[]{});
				else
					MainController.setStageData(null);
			}
			refreshInput();
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}

	@Override
	void onEdit() {
		// Marks settings dirty, so leaving goes through saveAndExit's save handling and onMenu
		// ignores menus.
		AppContext.settingsDirty = true;
		MainController.setStageData(new byte[]{});
	}
}
