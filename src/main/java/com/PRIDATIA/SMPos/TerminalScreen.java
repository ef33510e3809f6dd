/*
 * Base input screen for the terminal. It turns hardware keys and on-screen key ids into typed
 * characters or actions. It browses item screens, which are Basket copies of
 * AppContext.sessionManager filtered by an index, with a back history of up to 20 indices. It
 * shows temporary status texts that fall back to a base status, decodes scanned values against
 * comma-separated masks, and drives day closing through startDayClose, confirmCashOut for the
 * primary and then the secondary account, runEndOfDay and completeDayEnd. Several actions first
 * pass runWhenFree a code and a runnable that repeats the same call, and stop there when it
 * returns true.
 */
package com.PRIDATIA.SMPos;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class TerminalScreen extends InputScreen {
	/**
	 * Digits read from the W/w and C/c positions of the value that matchMask last processed.
	 */
	protected long wildNumber;
	protected long cNumber;
	/**
	 * statusMessage holds the temporary text on display and is set back to null when its timer
	 * restores baseStatusMessage.
	 */
	protected String statusMessage = null;
	protected String baseStatusMessage = null;
	Basket currentScreen = null;
	/**
	 * Raw list of Integer screen indices with the newest last; showScreenIndex pushes to it and
	 * trims it to 20, and popScreen walks it back.
	 */
	private ArrayList screenHistory = new ArrayList();
	
	/**
	 * Runs in two stages, the primary account (initialState true) and then the secondary, and
	 * calls onSuccess after the last stage. With cashOutBeforeZReport off it calls onSuccess at
	 * once, and a zero balance skips the prompt for that stage. Otherwise the user is asked for a
	 * cash-out amount, prefilled with the formatted balance.
	 */
	private final void confirmCashOut(final boolean initialState, final Runnable onSuccess) {	    
	    try {
	        if (!AppContext.cashOutBeforeZReport) {
	            onSuccess.run();
	            return;
	        }
	        
	        final CacheSyncer.AccountState account = AppContext.checkSession.getAccountState(initialState);
	        
	        if (account.balance == 0 && initialState) {
	            confirmCashOut(false, onSuccess);
	            return;
	        }
	        else if (account.balance == 0) {
	            onSuccess.run();
	            return;
	        }
	        
	        Dialogs.DialogCallback callback = new Dialogs.DialogCallback() {
	            
	            @Override
	            void onButton1() {
	                try {
	                    // An amount above the balance throws into the catch below, which shows
	                    // the error and asks again.
	                    if (primaryValue != null && primaryValue instanceof String && StringUtils.parseMoney((String)primaryValue) > account.balance)
	                        throw new Exception(AppContext.getResourceString(R.string.p_nomoney));
	                    submitAmount(primaryValue.toString(), initialState, onSuccess);
	                }
	                catch (Exception ex) {
	                    AppContext.logError(ex);
	                    confirmCashOut(initialState, onSuccess);
	                }
	            }
	            
	            @Override
	            void onButton0() {
	                // Declining skips the amount: from the primary stage it moves on to the
	                // secondary stage, and from the secondary stage it finishes.
	                if (initialState)
	                    confirmCashOut(false, onSuccess);
	                else
	                    onSuccess.run();
	            }
	        };
	        callback.primaryValue = StringUtils.formatMoney(account.balance);	        
	        // The prompt is labelled with the printer text plus 1 or 2 for the stage, and ends
	        // with the full balance.
	        Dialogs.promptDecimalInput(AppContext.getResourceString(R.string.printer) + (initialState ? " 1" : " 2") + "\n" +
	        		AppContext.getResourceString(R.string.idq_cashoutQ) + " " + callback.primaryValue, callback);
	    }
	    catch (Exception ex) {
	        AppContext.logError(ex);
	    }
	}
	
	/**
	 * Books an amount typed in confirmCashOut. Empty text or a zero amount calls onComplete at
	 * once, and a parse error clears the status and stops. In the primary stage the amount is
	 * applied negatively to account 0, and the secondary-stage prompt follows. In the secondary
	 * stage it goes to account 1, positive when that account's balance is zero or below and
	 * negative otherwise.
	 */
	private final void submitAmount(final String amountText, final boolean initialState, final Runnable onComplete) {
	    try {
	        final String currentInput = amountText;
	        long numericAmount = StringUtils.parseMoney(currentInput);
	        
	        if (currentInput.length() == 0 || numericAmount == 0) {
	            onComplete.run();
	            return;
	        }

	        if (StringUtils.error) {
	            clearStatus();
	            return;
	        }
	        
	        // Code 13 defers the booking; the runnable re-enters with the same captured text,
	        // stage and continuation.
	        if (runWhenFree(13, new Runnable() {
                
                @Override
                public void run() {
                    submitAmount(currentInput, initialState, onComplete);
                }
            }))
	            return;

	        if (!initialState) {
	            CacheSyncer.AccountState otherAccount = AppContext.checkSession.getAccountState(false);	            
	            // A secondary balance of 300 with an amount of 100 gives applyAmount(-100, 1,
	            // onComplete); a balance of 0 gives applyAmount(100, 1, onComplete).
	            if (otherAccount.balance <= 0)
	                AppContext.checkSession.applyAmount((int)numericAmount, (byte) 1, onComplete);
	            else
	                AppContext.checkSession.applyAmount(-(int)numericAmount, (byte) 1, onComplete);
	        }
	        else {
	            AppContext.checkSession.getAccountState(true);	            
                AppContext.checkSession.applyAmount(-(int)numericAmount, (byte) 0, new Runnable() {
                    
                    @Override
                    public void run() {
                        confirmCashOut(false, onComplete);
                    }
                });                
	        }
	    }
	    catch (Exception ex) {
	        AppContext.logError(ex);
	    }
	}
	
	/**
	 * The five open methods share one shape: if runWhenFree takes the request they return, and the
	 * runnable they passed calls the same method again. The codes are 15 here, 16 for both
	 * protocol lists and 17 for both option actions. openSentProtocol passes true to the protocol
	 * list fragment and openToSendProtocol passes false.
	 */
	private final void openInterchangeMenu() {
	    if (runWhenFree(15, new Runnable() {
            
            @Override
            public void run() {
                openInterchangeMenu();
            }
        }))
	        return;
	    else
	        new ProtInfoFragment(AppContext.checkSession, R.string.to_interchange_menu, false).register();
	}
	
	private final void openSentProtocol() {
	    if (runWhenFree(16, new Runnable() {
            
            @Override
            public void run() {
                openSentProtocol();
            }
        }))
            return;
	    else
	        new ProtocolListFragment(true).register();
	}
	
    private final void openPrinterOptions() {
        try {
            if (runWhenFree(17, new Runnable() {
            
                @Override
                public void run() {
                    openPrinterOptions();
                    
                }
            })) return;
            ReceiptPrinter.stopBothPrinters();
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
	
    private final void openTerminalOptions() {
        try {
            if (runWhenFree(17, new Runnable() {
            
                @Override
                public void run() {
                    openTerminalOptions();
                    
                }
            })) return;
            DeviceCommands.runDefaultAction();
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
	
	private final void openToSendProtocol() {
	    if (runWhenFree(16, new Runnable() {
            
            @Override
            public void run() {
                openToSendProtocol();
            }
        }))
            return;
	    else
	        new ProtocolListFragment(false).register();
	}
	
	/**
	 * Only onButton1 is overridden; it finishes the day with completeDayEnd(true).
	 */
	private final void confirmProcessEnd() {
	    try {
	        Dialogs.DialogCallback callback = new Dialogs.DialogCallback() {
	            
	            @Override
	            void onButton1() {
	                completeDayEnd(true);
	            }
	        };
	        
	        Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_proend), callback);
	    }
	    catch (Exception ex) {
	        Dialogs.showErrorFromException(ex);
	    }
	}
	
	// A negative step rounds up to a multiple of it, a positive step rounds to the nearest multiple
	protected static final long roundToStep(long amount) {
	    int step = AppContext.roundStep;
	    long val = step;
	    
	    if (val < 0)
	        val = -val;
	    // Steps of -1, 0 and 1 leave the amount unchanged.
	    if (val <= 1)
	        return amount;
	    if (step < 0) {
	        // Integer division truncates toward zero. With step -5, 12 gives 10 and is raised to
	        // 15, while -12 gives -10, which is not below -12 and is returned.
	        long newVal = amount / val * val;
	        if (newVal < amount)
	            newVal += val;
	        return newVal;
	    }
	    else {
	        // Scaling by 10 adds half a step before truncating, so ties round up. With step 5, 12
	        // gives (24 + 5) / 10 * 5 = 10 and 13 gives (26 + 5) / 10 * 5 = 15; with step 4, 10
	        // gives 12.
	        return (amount * 10 / val + 5) / 10 * val;	        
	    }
	}
	
	// Mask letters W/w collect digits into wildNumber, C/c into cNumber, P/p accept any character
	protected final boolean matchMask(String value, String ssMask) {
        // Only the first mask whose pattern matches the whole value is used, and a mismatch inside
        // it returns false without trying later masks. For mask 21WWWC and value 210123 the
        // pattern is 21\d\d\d\d; the W digits 012 give wildNumber 12 and the C digit 3 gives
        // cNumber 3.
        if (null != value && null != ssMask && !ssMask.isEmpty() && !value.isEmpty()) {
            String[] mList = ssMask.split(",");
            List<String> pList = buildMaskPatterns(ssMask);
            for (int j=0; j<pList.size(); j++) {
                if (value.matches(pList.get(j))) {
                    // Removing the .+? pieces leaves a pattern for just the fixed part, so find
                    // locates the characters that line up with the mask once its asterisks are
                    // dropped.
                    Matcher m = Pattern.compile(pList.get(j).replaceAll("\\.\\+\\?", "")).matcher(value);
                    if (m.find()) {
                        byte[] vA = value.substring(m.start(),m.end()).getBytes();
                        byte[] mA = mList[j].replaceAll("\\*", "").getBytes();
                        wildNumber = 0;
                        cNumber = 0;
                        for (int i = 0; i < mA.length; i++) {
                            if (mA[i] == 'W' || mA[i] == 'w') {
                                if (vA[i] >= '0' && vA[i] <= '9') {
                                    wildNumber = wildNumber*10+(long)vA[i]-(long)'0';
                                }else {
                                    return false;
                                }
                                
                            }
                            else if (mA[i] == 'C' || mA[i] == 'c') {
                                if (vA[i] >= '0' && vA[i] <= '9') {
                                    cNumber = cNumber*10+(long)vA[i]-(long)'0';
                                } else {
                                    return false;
                                }
								
                            }
                            else if (mA[i] != 'P' && mA[i] != 'p') {
                                if (mA[i] != vA[i]) {
                                    return false;
                                }
                            }
                        }
                        // A value with no W digits, or only zeros in them, reports 1000.
                        if (wildNumber == 0) {
                            wildNumber = 1000;
                        }
                        return true;
                    }
               }
            }
           
        }
        return false;
    }
	
	/**
	 * Deferred under code 18; checkNoOpenChecks then runs before any account is read. A device
	 * counts as open when any of slots 0 to 3 holds a nonzero amount. After both cash-out stages,
	 * an open device leads to a yes/no question: onButton0 goes straight to runEndOfDay, and
	 * onButton1 runs the device report with runEndOfDay as both follow-up runnables. With nothing
	 * open, runEndOfDay runs at once.
	 */
	protected final void startDayClose() {
	    try {
	        if (runWhenFree(18, new Runnable() {
	                
	            @Override
	            public void run() {
	                startDayClose();
	            }
	        }))
	            return;
	            
		    checkNoOpenChecks();
		    
		    boolean primaryOpen = false;	    		    
		    if (AppContext.sessionState.deviceId != 0) {
    		    CacheSyncer.AccountState sState = AppContext.checkSession.getAccountState(true);
    		    if (sState.slots[0].amount != 0 ||
    		        sState.slots[1].amount != 0 ||
    		        sState.slots[2].amount != 0 ||
    		        sState.slots[3].amount != 0)
    		        primaryOpen = true;
		    }
		    
		    boolean secondaryOpen = false;
		    // The secondary device is checked only when its id is nonzero, and it is skipped when
		    // the primary id is 0 and the secondary id is 17.
		    if (AppContext.sessionStateAlt.deviceId != 0 && 
		        (AppContext.sessionState.deviceId != 0 || AppContext.sessionStateAlt.deviceId != 17)) {
    		    CacheSyncer.AccountState sState = AppContext.checkSession.getAccountState(false);
    		    if (sState.slots[0].amount != 0 ||
    		        sState.slots[1].amount != 0 ||
    		        sState.slots[2].amount != 0 ||
    		        sState.slots[3].amount != 0)
    		        secondaryOpen = true;
		    }
		    
		    // Final copies are needed so the anonymous Runnable below can capture them.
		    final boolean fPrimary = primaryOpen;
		    final boolean fSecondary = secondaryOpen;
		    
		    confirmCashOut(true, new Runnable() {
		        
		        @Override
		        public void run() {
        		    if (fPrimary || fSecondary) {		    
        		        Dialogs.DialogCallback cb = new Dialogs.DialogCallback() {
        		            
        		            @Override
        		            void onButton0() {
        		                runEndOfDay();
        		            }
        		            
        		            @Override
        		            void onButton1() {
        		                DeviceCommands.runReportOrFallback(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        runEndOfDay();                                        
                                    }
                                }, new Runnable() {

                                    @Override
                                    public void run() {
                                        runEndOfDay();
                                    }
                                }, true);
        		            }
        		        };
        		        
        		        String hint = AppContext.getResourceString(R.string.idq_tzreport);
        		        Dialogs.showChoiceYesNo(hint, cb);
        		    }
        		    else
        		        runEndOfDay();
		        }
		    });
		    		    
	    }
	    catch (Exception ex) {
	        Dialogs.showErrorFromException(ex);
	    }
	}
    
    /**
     * A null argument reuses currentScreen; if that is also null, the home screen is built
     * instead.
     */
    final void setScreen(Basket screen) {        
        if (null == screen)
        	screen = currentScreen;
        if (null == screen) {
            showScreenIndex(0);
            return;
        }        
        currentScreen = screen;
        MainController.setCurrentRecord(currentScreen);
    }
    
    /**
     * The top of the history is the screen being shown, so it is dropped and the one beneath it
     * reopened. That index is removed too, because showScreenIndex pushes it again, and
     * currentScreen is cleared so that the history is not reset there. Example: [3, 7, 9] becomes
     * [3], and showScreenIndex(7) leaves [3, 7].
     */
    final void popScreen() {
    	if (screenHistory.isEmpty())
    		showScreenIndex(0);
    	else {    		
    		int last = (Integer)screenHistory.remove(screenHistory.size() - 1);
    		if (screenHistory.isEmpty())
    			showScreenIndex(0);
    		else {
    			last = (Integer)screenHistory.get(screenHistory.size() - 1);
    			screenHistory.remove(screenHistory.size() - 1);
    			currentScreen = null;
        		showScreenIndex(last);
    		}
    	}
    }
    
    /**
     * Clears the shown record but keeps currentScreen and the history.
     */
    final void hideScreen() {
        MainController.setCurrentRecord(null);
    }
    
    /**
     * Index 0 is the home screen: the history is cleared, then a fresh copy is searched with index
     * 0 and sorted in mode 2. For another index the history is kept only when the current screen
     * contains that id, so it chains through screens opened from one another. The index is pushed
     * and the oldest entry dropped beyond 20. An index whose search yields no rows falls back to
     * home, which clears the history again.
     */
    final void showScreenIndex(int nextIter) {
    	if (0 == nextIter) {
    		screenHistory.clear();
    		Basket home = AppContext.sessionManager.copy();
            home.search(null, 0, true, 0, 0, false);
            home.rebuildFilter();
            home.sortActive(2);
            currentScreen = home;
            MainController.setCurrentRecord(currentScreen);    		
    	}
    	else {
    		if (null != currentScreen && !screenHistory.isEmpty()) {
    			if (!currentScreen.containsId(nextIter))
    				screenHistory.clear();
    		}
    		screenHistory.add(nextIter);
    		if (screenHistory.size() > 20)
    			screenHistory.remove(0);
    		Basket next = AppContext.sessionManager.copy();            
            next.search(null, 0, true, 0, nextIter, false);
            next.rebuildFilter();
            if (next.sortedSize() == 0)
            	showScreenIndex(0);
            else {
	            next.sortActive(2);
	            setScreen(next);
            }
    	}
    }
    
    /**
     * Unlike popScreen or showScreenIndex(0), this builds no home screen and leaves no record
     * shown.
     */
    final void resetScreens() {
    	currentScreen = null;
    	screenHistory.clear();
    	MainController.setCurrentRecord(null);
    }
    
    /**
     * Passing null changes no text and schedules nothing; it only calls
     * MainController.resumeScreen, so statusMessage keeps its value until its own timer runs.
     */
    protected final void clearStatus() {
        showStatus(null);
    }
    
    protected final void showStatusResource(int resource) {
        showStatus(AppContext.getResourceString(resource));
    }
	
    protected final void showStatus(final String text) {
        if (null != text) {            
            final String me = new String(text);
            statusMessage = me;
            MainController.setStatusText(statusMessage);
            // Restore the base status after 10 seconds unless another message replaced this one
            MainController.postDelayedToMain(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // Nothing is restored while no base status has been set.
                        if (statusMessage != null && statusMessage.equals(me) && baseStatusMessage != null) {
                            statusMessage = null;
                            MainController.setStatusText(baseStatusMessage);
                        }
                    }
                    catch (Exception ex) { }
                }
            }, 10000L);
        }
        MainController.resumeScreen();
    }
    
    /**
     * Does not clear statusMessage, so a pending revert timer will show this new base text.
     */
    protected void setBaseStatus(String text) {
        baseStatusMessage = text;
        MainController.setStatusText(baseStatusMessage);
    }
    
    /**
     * With Z-report mode 0 and an enabled printer, ReceiptPrinter.runOrQueue receives
     * confirmProcessEnd and completeDayEnd(true) as its two runnables, with false. Otherwise this
     * method asks the end question itself and, on yes, passes only completeDayEnd(true), with
     * true.
     */
    final void runEndOfDay() {
        try {
            if (AppContext.zReportSettings.mode == 0 && AppContext.printerState.enabled)
                ReceiptPrinter.runOrQueue(new Runnable() {
                    
                    @Override
                    public void run() {
                        confirmProcessEnd();
                    }
                },
                new Runnable() {
                        
                    @Override
                    public void run() {
                        completeDayEnd(true);
                    }
                }, false);
            else
            {
                Dialogs.DialogCallback cb = new Dialogs.DialogCallback() {
                
                    @Override
                    void onButton1() {
                        ReceiptPrinter.runOrQueue(null, new Runnable() {
                                    
                            @Override
                            public void run() {
                                completeDayEnd(true);
                            }
                        }, true);
                    }
                };
                Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_proend), cb);
            }
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
    
    /**
     * Clears the check session, tells dataSync the day is closed when dataSync exists, shows the
     * session item and sets the day-end base status. With download true a yes/no question follows,
     * whose onButton0 resets the selection; every caller in this class passes true.
     */
    final void completeDayEnd(boolean download) {
        try {
            AppContext.checkSession.clearState();
            if (null != AppContext.dataSync)
                AppContext.dataSync.dayClosed();
            MainController.showItem(AppContext.checkSession.sessionItem);
            setBaseStatus(AppContext.getResourceString(R.string.ids_proend));
            if (download) {
                Dialogs.DialogCallback cb = new Dialogs.DialogCallback() {
                            
                    @Override
                    void onButton0() {
                        AppContext.resetSelection();
                    }
                };
                Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.ids_proend), cb);
            }
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
    
    // Turns each comma-separated mask into a regular expression
    protected final List buildMaskPatterns(String ssMask) {
		// Digits stay literal, C/c and W/w become \d, P/p becomes any single character, * becomes
		// a lazy .+?, and every other character is dropped; for example, 21WWWC becomes
		// 21\d\d\d\d. The list keeps mask order, so matchMask can pair pattern j with mask j.
		String[] mList = ssMask.split(",");
		List pList = new ArrayList();
		for (String mask: mList) {
			String sMask = "";
			char[] mm = mask.toCharArray();
			for (char mc: mm) {
				if (mc >= '0' && mc <= '9'){
					sMask = sMask + mc;
				} 
				else if (mc == 'C' || mc == 'w' || mc == 'c' || mc == 'W' ) {
					sMask += "\\d";
				}
				else if (mc == 'P' || mc == 'p') {
					sMask+= ".";	
				}
				else if (mc == '*') {
					sMask+= ".+?";
				}
				
			}
			pList.add(sMask);
		}
		return pList;
	}
    
	/**
	 * Codes of zero or below are not handled. The listed keys map to on-screen key ids and go
	 * through onKey, and the period types a dot. Numpad dot types a dot with NumLock on and acts
	 * as backspace otherwise. F9 and F10 press cash and card.
	 */
	@Override
	boolean onKeyEvent(int code, KeyEvent ev) {
		int layoutIndex = 0;
		if (0 < code) {			
			switch (code) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
	                layoutIndex = R.id.key_enter;
	                break;
	            case KeyEvent.KEYCODE_PERIOD:
	                onChar('.');
	                return true;
	            case KeyEvent.KEYCODE_DEL:
	            case KeyEvent.KEYCODE_FORWARD_DEL:
	            	layoutIndex = R.id.key_bs;
	                break;
	            case KeyEvent.KEYCODE_ESCAPE:
	                layoutIndex = R.id.key_esc;
	                break;
	            case KeyEvent.KEYCODE_F9:
	            	layoutIndex = R.id.key_cash;
	            	break;
	            case KeyEvent.KEYCODE_F10:
	            	layoutIndex = R.id.key_card;
	            	break;
	            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
	                layoutIndex = R.id.key_perc;
	                break;
	            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
	                layoutIndex = R.id.key_mul;
	                break;
	            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
	                layoutIndex = R.id.key_minus;
	                break;
	            case KeyEvent.KEYCODE_NUMPAD_ADD:
	                layoutIndex = R.id.key_plus;
	                break;
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    if (ev.isNumLockOn()) {
                        onChar('.');
                        return true;
                    }
                    layoutIndex = R.id.key_bs;
	                break;
	            default:
	            	// Any other known key types its Unicode character; a key with none (0), or one
	            	// outside the basic plane that becomes two chars, is reported as unhandled.
	            	if (code != KeyEvent.KEYCODE_UNKNOWN) {
	                    int scannedSymbol = ev.getUnicodeChar();	                    	                    
	                    if (0 == scannedSymbol)
	                        return false;
	                    char[] scannable = Character.toChars(scannedSymbol);
	                    if (null != scannable && scannable.length == 1) {
	                        onChar(scannable[0]);
	                        return true;
	                    }
	                    else {
	                        return false;
	                    }
	                }
	            	else
	            		return false;
	        }
	        
	        return onKey(layoutIndex);
		}
		
		return false;
	}

	@Override
	boolean onKey(int layoutIndex) {
		switch (layoutIndex) {
            case R.id.key_0: {
                onChar('0');
                return true;
            }
            case R.id.key_1: {
                onChar('1');
                return true;
            }
            case R.id.key_2: {
                onChar('2');
                return true;
            }
            case R.id.key_3: {
                onChar('3');
                return true;
            }
            case R.id.key_4: {
                onChar('4');
                return true;
            }
            case R.id.key_5: {
                onChar('5');
                return true;
            }
            case R.id.key_6: {
                onChar('6');
                return true;
            }
            case R.id.key_7: {
                onChar('7');
                return true;
            }
            case R.id.key_8: {
                onChar('8');
                return true;
            }
            case R.id.key_9: {
                onChar('9');
                return true;
            }
            case R.id.key_dot: {
                onChar('.');
                return true;
            }            
            case R.id.settingsbut: {
				AppContext.openIndex(AppContext.selectedIndex);
                return true;
            }
            case R.id.cur_prot: {
                openInterchangeMenu();
                return true;
            }
            case R.id.sent_prot: {
                openSentProtocol();
                return true;
            }
            case R.id.printer_options: {
                openPrinterOptions();
                return true;
            }
            case R.id.terminal_options: {
                openTerminalOptions();
                return true;
            }
            case R.id.tosend_prot: {
                openToSendProtocol();
                return true;
            }
            case R.id.day_close: {
                startDayClose();
                return true;
            }
        }
        return false;
	}
	
	@Override
	void onTick() {
		resetScreens();
	}
}
