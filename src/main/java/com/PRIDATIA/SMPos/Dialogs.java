/*
 * Builds and runs modal message, prompt, list, progress and file-transfer dialogs as a
 * DialogFragment, reporting results through a caller-supplied DialogCallback subclass. Static
 * factory methods pick an icon code, an array of button codes and optional input codes, call
 * initialize to resolve the button labels, and hand the fragment to Application.showDialog.
 * onCreateDialog builds a CustomDialog whose key listener runs handleKeyEvent, and onCreateView
 * inflates msg_box, shows only the inputs, list or progress row that the codes ask for, and wires
 * up to three buttons to onButtonPressed. Ok and yes buttons first copy field contents into the
 * callback's primaryValue and secondaryValue, then the handler for the button's position runs and
 * the dialog is dismissed unless the handler clears handled. pickFile and saveFile skip the dialog
 * and exchange bytes with the system document picker through launchForResult.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/*
 * Button types: 0 ok, 1 cancel, 2 retry, 3 ignore, 4 yes, 5 no, 7 sms.
 * Icon types: 0 and 2 ok, 1 help, 3 error, anything else no icon.
 * Input types: 0 text, 1 password, 2 number, 3 secret number, 4 decimal, 5 date, 6 list,
 * 8 phone, 9 e-mail, 10 and 13 filtered text, 11 amount, 12 digits as text.
 */
public class Dialogs extends DialogFragment {
	/**
	 * Holds both the caller's handlers and the data exchanged with the dialog. primaryValue and
	 * secondaryValue prefill the inputs before showing and receive the entered values after a
	 * confirm press. Which onButtonN runs depends on the button's position in the array, not on
	 * its button code.
	 */
	abstract static class DialogCallback {
		/**
		 * Per-position label overrides that initialize uses when the factory passes no explicit
		 * label for that index. A null entry falls back to the built-in text for the button code.
		 */
		String[] labels = new String[3];
		Object initialValue;
		Object primaryValue;
		Object secondaryValue;
		/**
		 * When above zero, onCreateView posts a delayed dismiss after this many milliseconds. The
		 * dismiss calls no handler. Zero or a negative value turns the timeout off.
		 */
		long timeoutMillis = 0;
		/**
		 * When false, dismissOrShow makes the fragment non-cancelable. cancelDialog then returns
		 * at once, so back presses call no handler and leave the dialog open.
		 */
		boolean cancelable = false;
		/**
		 * onButtonPressed sets this to true before calling a handler. A handler that resets it to
		 * false keeps the dialog open, for example to reject an entry and let the user try again.
		 */
		boolean handled = false;
		/**
		 * When true, onPause dismisses the dialog and then calls onPauseDismiss.
		 */
		boolean dismissOnPause = false;
		DialogCallback() {
		}
		DialogCallback(Object initialVal) {
			initialValue = initialVal;
		}
		DialogCallback(Object initial, Object primary) {
			initialValue = initial;
			primaryValue = primary;
		}
		DialogCallback(Object initial, Object primary, Object secondary) {
			initialValue = initial;
			primaryValue = primary;
			secondaryValue = secondary;
		}
		/**
		 * Every handler defaults to doing nothing, so subclasses override only the positions their
		 * dialog uses.
		 */
		void onButton2() {
		}
		void onButton1() {
		}
		void onButton0() {
		}
		/**
		 * Called by CustomDialog.cancel after the platform cancel has run.
		 */
		void onCancelled() {
		}
		void onPauseDismiss() {
		}
	}
	private DialogCallback callback = null;
	
	private int iconType = 0;
	/**
	 * Button codes in display order. Index i drives btn_msgbox_i and onButtonI. The code chooses
	 * the default label and whether a press collects input. Null means no buttons, as in list
	 * dialogs.
	 */
	private int buttonTypes[];
	/**
	 * Resolved labels, one per buttonTypes entry, filled in by initialize. Null when buttonTypes
	 * is null.
	 */
	private String [] buttonLabels;
	private String message;
	private boolean html = false;
	private Bitmap image = null;
	/**
	 * When true, handleKeyEvent consumes Enter on both key-down and key-up without moving focus or
	 * pressing any button.
	 */
	private boolean enterConfirms = false;
	/**
	 * Enables long-click on list rows, which reports through onButton2 instead of onButton1.
	 */
	private boolean allowLongClick = false;
	/**
	 * Stops a second dismiss. CustomDialog.dismiss sets it and onCreateDialog clears it; onDismiss
	 * and the timeout runnable read it.
	 */
	private boolean dismissing = false;
	/**
	 * Index 0 configures msgbox_input1 or msgbox_inDate1, and index 1 configures the second field.
	 * A first entry of 6 switches to list mode and any second entry is ignored.
	 */
	private int inputTypes[] = null;
	private boolean showProgress = false;
	/**
	 * -1 means the bar is hidden (done or not yet started), and 0 or more is the bar value.
	 * CustomDialog.setContentView uses it to restore the state when the window is built.
	 */
	private int progress;
	/**
	 * Rows shown in list mode. The selected row is reported by its adapter id, not by its text.
	 */
	private String[] items;
	
	Dialogs(String message, int dialogType, DialogCallback callback, int []buttonTypes, String [] labels) {
		initialize(message, dialogType, callback, buttonTypes, labels);
	}
	
	/**
	 * Input prompts get icon 4 (no icon) with cancel at index 0 and ok at index 1. A confirmed
	 * entry therefore arrives through onButton1 and a cancel through onButton0.
	 */
	Dialogs(String message, DialogCallback callback, int []inputTypes) {
		initialize(message, 4, callback, new int []{1, 0}, null);
		this.inputTypes = inputTypes;
	}
	
	/**
	 * Button codes are null, so the dialog shows no buttons and a choice is made only by tapping a
	 * row. allowLongClick is set before initialize, which does not touch it.
	 */
	Dialogs(String message, DialogCallback callback, int []inputTypes, String [] items, boolean allowLongClick) {
		this.allowLongClick  = allowLongClick;
		initialize(message, 4, callback, null, null);
		this.inputTypes = inputTypes;
		this.items = items;
	}
	
	/**
	 * Code 13 gives a capitalised text field with StringUtils.symbolFilter applied. The entry
	 * comes back as a String in primaryValue.
	 */
	static final void promptSecretText(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{13}).dismissOrShow();
	}

	/**
	 * Code 11 gives a decimal keypad with StringUtils.DecimalFilter(100, 2). collectInputValues
	 * treats code 11 as text, so the value comes back as a String, not a Double.
	 */
	static final void promptDecimalInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{11}).dismissOrShow();
	}
	
	/**
	 * The result is a Long. If Long.valueOf throws, for example on an empty field,
	 * collectInputValues returns false and onButtonPressed keeps the dialog open without calling
	 * any handler.
	 */
	static final void promptNumberInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{2}).dismissOrShow();
	}
	
	/**
	 * Code 12 shows a numeric keypad but returns the digits as a String, so leading zeros are
	 * kept.
	 */
	static final void promptSignedNumberInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{12}).dismissOrShow();
	}
	
	/**
	 * Two code-2 fields. The first Long goes to primaryValue and the second to secondaryValue, and
	 * a parse failure in either blocks confirmation.
	 */
	static final void promptTwoNumberInputs(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{2, 2}).dismissOrShow();
	}

	static final void promptPasswordInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{1}).dismissOrShow();
	}
	
	static final void promptPhoneInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{8}).dismissOrShow();
	}
	
	static final void promptTextInput(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{0}).dismissOrShow();
	}
	
	/**
	 * Sets enterConfirms, so handleKeyEvent swallows Enter and only a button tap or the keyboard
	 * action path can confirm.
	 */
	static final void promptTextInputIgnoreEnter(String message, DialogCallback callback) {
		Dialogs dialog = new Dialogs(message, callback, new int[]{0});
		dialog.enterConfirms = true;
		dialog.dismissOrShow();
	}
	
	/**
	 * Code 5 shows a date picker. primaryValue is epoch milliseconds both on input and on output;
	 * the output is local midnight of the chosen day.
	 */
	static final void promptDate(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{5}).dismissOrShow();
	}
	
	/**
	 * Two date pickers; the second date goes to secondaryValue by the same rule.
	 */
	static final void promptDateRange(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{5, 5}).dismissOrShow();
	}
	
	/**
	 * Code 3 is a numeric password field whose entry comes back as a Long.
	 */
	static final void promptSecretNumber(String message, DialogCallback callback) {
		new Dialogs(message, callback, new int[]{3}).dismissOrShow();
	}
	
	/**
	 * Codes 5, 4 and optionally 7 give no, yes and sms at positions 0, 1 and 2. Yes therefore
	 * reports through onButton1 and sms through onButton2, and the bitmap appears above the
	 * message.
	 */
	static final void showDatePromptImage(String message, boolean dualButtons, Bitmap image, DialogCallback callback) {
		int buttons[] = new int [dualButtons ? 3 : 2];
		buttons[0] = 5;
		buttons[1] = 4;
		if(dualButtons) {
			buttons[2] = 7;
		}
		Dialogs dialog = new Dialogs(message, 4, callback, buttons, null);
		dialog.image = image;
		dialog.dismissOrShow();
	}
	
	/**
	 * Ok at position 0 and an optional sms button at position 1, with the bitmap shown above the
	 * text.
	 */
	public static final void showImageMessage(String message, boolean dualButtons, Bitmap image, DialogCallback callback) {
		int buttons[] = new int [dualButtons ? 2 : 1];
		buttons[0] = 0;
		if(dualButtons) {
			buttons[1] = 7;
		}
		Dialogs dialog = new Dialogs(message, 4, callback, buttons, null);
		dialog.image = image;
		dialog.dismissOrShow();
	}
	
	/**
	 * Same buttons as showDatePromptImage, but shown through showDialog, which skips the
	 * cancelable check. The fragment stays cancelable even when callback.cancelable is false.
	 */
	static final void showDatePromptImageNow(String message, boolean dualButtons, Bitmap image, DialogCallback callback) {
		int buttons[] = new int [dualButtons ? 3 : 2];
		buttons[0] = 5;
		buttons[1] = 4;
		if(dualButtons) {
			buttons[2] = 7;
		}
		Dialogs dialog = new Dialogs(message, 4, callback, buttons, null);
		dialog.image = image;
		dialog.showDialog();
	}
	
	/**
	 * Handles a row tap in list mode. The adapter row id, which ArrayAdapter reports as the
	 * position, is stored in primaryValue as a Long, and onButton1 runs before the dialog closes.
	 * For example, tapping the third row stores 2.
	 */
	private final void selectItem(long id) {
		try {
			if(callback != null) {
				callback.primaryValue = id;
				callback.onButton1();
			}
			dismiss();
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
	}

	/**
	 * Shown through showDialog, so the fragment remains cancelable whatever the callback says.
	 */
	static final void showListDialog(String text, String[] items, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(text, callback, new int[]{6}, items, false);
		msgBox.showDialog();
	}

	/**
	 * Shown through dismissOrShow, so a callback with cancelable false makes the list
	 * non-cancelable.
	 */
	static final void showListDialogNow(String text, String[] items, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(text, callback, new int[]{6}, items, false);
		msgBox.dismissOrShow();
	}

	/**
	 * Enables long-click reporting through onButton2. The dialog is shown through showDialog,
	 * which leaves the cancelable state unchanged.
	 */
	static final void showListDialogNoCancel(String text, String[] items, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(text, callback, new int[]{6}, items, true);
		msgBox.showDialog();
	}

	/**
	 * One cancel button at index 0, and progress -1 so the bar starts hidden. The returned
	 * instance is what later calls to setProgressMessage, setProgressValue and
	 * setProgressDoneMessage must target.
	 */
	static final Dialogs showProgressDialog(String message, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(message, 4, callback, new int []{1}, null);
		msgBox.showProgress = true;
		msgBox.progress = -1;
		msgBox.dismissOrShow();
		return msgBox;
	}
	
	/**
	 * Same as showProgressDialog but with an ok button. Pressing it collects nothing because
	 * inputTypes is null.
	 */
	static final Dialogs showIndeterminateProgressDialog(String message, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(message, 4, callback, new int []{0}, null);
		msgBox.showProgress = true;
		msgBox.progress = -1;
		msgBox.dismissOrShow();
		return msgBox;
	}
	
	/**
	 * Codes 1, 5 and 4 give cancel, no and yes, with label1 and label2 overriding positions 1 and
	 * 2. The null first label lets callback.labels[0] or the default cancel text apply.
	 */
	static final void showMessageWithTwoLabels(String message, String label1, String label2, DialogCallback callback) {
		new Dialogs(message, 1, callback, new int [] {1, 5, 4}, new String[] {null, label1, label2}).dismissOrShow();
	}
	
	/**
	 * Maps a button code to its localised string. Codes without a case, such as 6, yield "??".
	 */
	private final String getButtonLabel(int type) {
		int labelId;
		switch(type) {
		case 0:
			labelId = R.string.key_ok;
			break;
		case 1:
			labelId = R.string.key_cancel;
			break;
		case 2:
			labelId = R.string.key_retry;
			break;
		case 3:
			labelId = R.string.key_ignore;
			break;
		case 4:
			labelId = R.string.key_yes;
			break;
		case 5:
			labelId = R.string.key_no;
			break;
		case 7:
			labelId = R.string.key_sms;
			break;
		default:
			return "??";
		}
		return AppContext.getResourceString(labelId);
	}
	
	/**
	 * Help icon with cancel at index 0 and ignore at index 1. Neither is a confirm code, so no
	 * input is collected.
	 */
	static final void showQuestionDialog(String text, DialogCallback callback) {
		new Dialogs(text, 2, callback, new int []{1, 3}, null).dismissOrShow();
	}
	
	/**
	 * Adds retry at index 2, which reports through onButton2.
	 */
	static final void showThreeChoiceDialog(String text, DialogCallback callback) {
		new Dialogs(text, 2, callback, new int []{1, 3, 2}, null).dismissOrShow();
	}

	static final void showYesNoCancel(String text, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int []{1, 5, 4}, null).dismissOrShow();
	}
	
	/**
	 * Cancel at index 0 and retry at index 1, with the ok icon.
	 */
	static final void showOkRetryDialog(String text, DialogCallback callback) {
		new Dialogs(text, 2, callback, new int []{1, 2}, null).dismissOrShow();
	}
	
	/**
	 * Cancel at index 0 and yes at index 1. Yes is a confirm code, so Enter with no next field
	 * presses it.
	 */
	static final void showInfoDialog(String text, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int []{1, 4}, null).dismissOrShow();
	}
	
	/**
	 * Retry, ignore and yes codes at positions 0 to 2, with all three labels overridden by the
	 * caller's text.
	 */
	static final void showThreeLabelDialog(String text, String label1, String label2, String label3, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int[]{2, 3, 4}, new String[]{label1, label2, label3}).dismissOrShow();
	}
	
	static final void showThreeLabelDialogNow(String text, String label1, String label2, String label3, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int[]{2, 3, 4}, new String[]{label1, label2, label3}).showDialog();
	}
	
	static final void showTwoLabelDialog(String text, String label1, String label2, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int[]{5, 4}, new String[]{label1, label2}).dismissOrShow();
	}
	
	/**
	 * Codes 3 and 2 are ignore and retry, so the default labels read Ignore and Retry unless
	 * labels come from callback.labels. Neither is ok or yes, so Enter presses one only when that
	 * button has focus.
	 */
	static final void showYesNoDialog(String text, DialogCallback callback) {
		new Dialogs(text, 2, callback, new int[]{3, 2}, null).dismissOrShow();
	}
	
	/**
	 * A single ok button with the ok icon. A back press maps to onButton0, because a one-button
	 * dialog sends cancel to its only button.
	 */
	static final void showOkDialog(String text,  DialogCallback callback) {
		new Dialogs(text, 2, callback, new int []{0}, null).dismissOrShow();
	}
	
	static final void showChoiceYesNo(String text, DialogCallback callback) {
		new Dialogs(text, 1, callback, new int[]{5, 4}, null).dismissOrShow();
	}

	/**
	 * Passes a null callback, so the message stays cancelable and a press just dismisses it.
	 */
	static final void showMessage(String message) {
		showMessageWithCallback(message, null);
	}
	
	static final void showMessageWithCallback(String message, DialogCallback callback) {
		new Dialogs(message, 4, callback, new int []{0}, null).dismissOrShow();
	}
	
	static final void showHtmlMessageSimple(String message) {
		showHtmlMessage(message, null);
	}
	
	/**
	 * Icon 0 plus the html flag, which makes onCreateView render the message with Html.fromHtml.
	 */
	static final void showHtmlMessage(String message, DialogCallback callback) {
		Dialogs msgBox = new Dialogs(message, 0, callback, new int []{0}, null);
		msgBox.html = true;
		msgBox.dismissOrShow();
	}

	static final Dialogs showErrorFromException(Exception ex) {
		return showError(StringUtils.errorMessage(ex));
	}

	static final Dialogs showErrorFromExceptionWithCallback(Exception ex, DialogCallback callback) {
		return showErrorWithCallback(StringUtils.errorMessage(ex), callback);
	}

	static final Dialogs showError(String message) {
		return showErrorWithCallback(message, null);
	}
	
	/**
	 * Uses the error icon and a single ok button, and returns the fragment that was handed to
	 * Application.showDialog.
	 */
	static final Dialogs showErrorWithCallback(String message, DialogCallback callback) {
		Dialogs dialog = new Dialogs(message, 3, callback, new int []{0}, null);
		dialog.dismissOrShow();
		return dialog;
	}

	static final void showInfo(String message) {
		showInfoWithCallback(message, null);
	}
	
	static final void showInfoWithCallback(String message, DialogCallback callback) {
		new Dialogs(message, 0, callback, new int []{0}, null).dismissOrShow();
	}
	
	/**
	 * Resolves each label in this order: the explicit label, then the callback.labels entry, then
	 * the default text for the code. For example, codes {1, 5, 4} with labels {null, "Keep",
	 * "Drop"} and no callback labels give Cancel, Keep and Drop. An exception is logged and leaves
	 * later labels null.
	 */
	private final void initialize(String message, int iconType, DialogCallback callback, int[] buttonTypes, String[] buttonLabels) {
		try {
			this.message = message;
			this.iconType = iconType;
			this.callback = callback;
			this.buttonTypes = buttonTypes;

			// List dialogs pass null codes. They stop here with buttonLabels left null, and
			// onCreateView then shows no buttons.
			if(this.buttonTypes == null) {
				return;
			}
			
			this.buttonLabels = new String [this.buttonTypes.length];
			
			for(int i = 0; i < this.buttonTypes.length; i++)  {
				if(buttonLabels != null && i < buttonLabels.length && buttonLabels[i] != null) {
					this.buttonLabels[i] = buttonLabels[i];
				} else if(callback != null && callback.labels.length >= i && callback.labels[i] != null) {
					this.buttonLabels[i]  =  callback.labels[i];
				} else {
					this.buttonLabels[i] = getButtonLabel(this.buttonTypes[i]);
				}
			}
			
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
	}

	/**
	 * Progress layout: hides the editsv area, shows progressll and only the first button, wired to
	 * index 0. buttonLabels[0] is read, so progress dialogs need at least one button code. The
	 * text and bar are filled in later by CustomDialog.setContentView.
	 */
	private final View createSimpleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.msg_box, container, false);
		View v = view.findViewById(R.id.editsv);
		v.setVisibility(View.GONE);
		v = view.findViewById(R.id.progressll);
		v.setVisibility(View.VISIBLE);
		Button btn = (Button)view.findViewById(R.id.btn_msgbox_0);
		btn.setText(buttonLabels[0]);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonPressed(0);
			}
		});
		return view;
	}
	
	private final void onGroupInit(ViewGroup group) {
	}
	
	/**
	 * Handles keys for the whole dialog and returns true when a key is consumed. List mode reacts
	 * only to Del and Escape. Arrow keys and Tab move focus, and Escape presses the first cancel
	 * or no button. Enter and DPAD_CENTER press the focused button, or the first ok or yes button,
	 * or move focus forward.
	 */
	private final boolean handleKeyEvent(KeyEvent e) {
		try {
			int action = e.getAction();
			int keyCode = e.getKeyCode();
			int direction = 0;
			boolean button = false;
			
			if(inputTypes != null && inputTypes.length == 1 && inputTypes[0] == 6) {
				return handleBackKey(e);
			}
			
			// Only key-down events drive actions. Returning true for an Enter key-up when
			// enterConfirms is set stops the release from reaching the focused view.
			if(action != KeyEvent.ACTION_DOWN) {
				if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
					if(enterConfirms) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
			
			View currentFocus = null;
			
			switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if(e.hasNoModifiers()) {
					direction = View.FOCUS_UP;
				}
				break;
			// Presses the first cancel (1) or no (5) button by position. With no such button the
			// key is still consumed; with no buttons at all it is passed on.
			case KeyEvent.KEYCODE_ESCAPE:
				if(buttonTypes == null) {
					return false;
				}
				for(int i = 0; i < buttonTypes.length; i++) {
					if(buttonTypes[i] == 1 || buttonTypes[i] == 5) {
						return onButtonPressed(i);
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(e.hasNoModifiers()) {
					direction = View.FOCUS_DOWN;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(e.hasNoModifiers()) {
					direction = View.FOCUS_LEFT;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(e.hasNoModifiers()) {
					direction = View.FOCUS_RIGHT;
				}
				break;
			// Enter with enterConfirms is swallowed here. Otherwise it falls through and acts like
			// DPAD_CENTER: it flags a button press and moves focus forward.
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if(enterConfirms) {
					return true;
				}
				/* fall thru */
			case KeyEvent.KEYCODE_DPAD_CENTER:
				button = true;
				direction = View.FOCUS_FORWARD;
				break;
			case KeyEvent.KEYCODE_TAB:
				if(e.hasNoModifiers()) {
					direction = View.FOCUS_FORWARD;
				} else if(e.hasModifiers(KeyEvent.META_SHIFT_ON)) {
					direction = View.FOCUS_BACKWARD;
				}
				break;
			default:
				return false;
			}
			
			// The direction stays 0 for arrow keys held with modifiers and for Tab with modifiers
			// other than Shift alone. Those keys are left to the system.
			if(direction == 0) {
				return false;
			}
			
			Dialog dialog = getDialog();
			currentFocus = dialog.getCurrentFocus();
			
			if(currentFocus == null) {
				return false;
			}
			
			// When a NumberPicker itself has focus, focus moves to its first child if that child
			// is hidden. Otherwise it moves to the first child of the first sibling picker whose
			// child is hidden, which is then made visible. If none is hidden, focus falls back to
			// this picker's child.
			if(currentFocus instanceof Button && button) {
				return handleButtonClick(currentFocus);
			} else if(currentFocus instanceof NumberPicker) {
				NumberPicker np = (NumberPicker)currentFocus;
				View v = np.getChildAt(0);
				if(v.getVisibility() == View.VISIBLE) {
					ViewGroup root = (ViewGroup)np.getParent();
					for(int i = 0; i < root.getChildCount(); i++) {
						ViewGroup g = (ViewGroup)root.getChildAt(i);
						v = g.getChildAt(0);
						if(v.getVisibility() != View.VISIBLE) {
							break;
						}
					}
					if(v.getVisibility() == View.VISIBLE) {
						v = np.getChildAt(0);
					}
				}
				v.setVisibility(View.VISIBLE);
				v.requestFocus();
				return true;
			}
			
			// Up and Down inside a picker's text field step the picker's value by one instead of
			// moving focus. Up adds 1.
			if(direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
				if(currentFocus instanceof EditText && currentFocus.getParent() instanceof NumberPicker) {
					NumberPicker np = (NumberPicker)currentFocus.getParent();
					np.setValue(np.getValue() + (direction == View.FOCUS_UP ? 1 : -1));
					return true;
				}
			}
			
			View focus = currentFocus.focusSearch(direction);
			
 			if(button && currentFocus instanceof EditText && focus != null) {
				// A search that stays on the same field or comes back to msgbox_input1 means there
				// is no further field to visit.
				if(currentFocus == focus || focus.getId() == R.id.msgbox_input1) {
					// Enter in a text field presses the default button instead of moving focus
					focus = null;
				}
			}
			
			// With no next field, or only a button next, the first ok (0) or yes (4) button by
			// position is pressed. A dialog without either code falls through and just moves
			// focus.
			if(button && (focus == null || (focus instanceof Button))) {
				for(int i = 0; i <buttonTypes.length; i++) {
					if(buttonTypes[i] == 0 || buttonTypes[i] == 4) {
						return onButtonPressed(i);
					}
				}
			}
			
			// Runs for every input dialog, not only date prompts. It reaches into both
			// msgbox_inDate pickers, so the msg_box layout must contain them. An exception here is
			// logged and the key is reported as not consumed.
			if(inputTypes != null) {
				DatePicker dp = (DatePicker)dialog.findViewById(R.id.msgbox_inDate1);
				showDatePickerChildren(dp);
				dp = (DatePicker)dialog.findViewById(R.id.msgbox_inDate2);
				showDatePickerChildren(dp);
			}
			
			// A null target consumes the key without moving focus. A picker target passes focus to
			// its first child.
			if(focus == null) {
				return true;
			} else if(focus instanceof NumberPicker) {
				NumberPicker np = (NumberPicker)focus;
				View picker = np.getChildAt(0);
				picker.requestFocus();
				return true;
			}
			
			focus.requestFocus();
			
			return true;
			
		} catch (Exception ex) {
			AppContext.logError(ex);
			return false;
		}
	}

	/**
	 * In list mode, Del or Escape cancels. Because buttonTypes is null, cancelDialog then calls
	 * onButton0, while a chosen row arrives through onButton1 or onButton2.
	 */
	private final boolean handleBackKey(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			cancelDialog();
			return true;
		}
		return false;
	}
	
	/**
	 * The soft keyboard's action key, or a hardware Enter key-down, is replayed as a synthetic
	 * Enter key-down through handleKeyEvent. Keyboard confirmation therefore follows the same
	 * rules as a hardware Enter. Key-up events return false.
	 */
	private final void attachEnterListener(EditText et) {
		et.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				handleKeyEvent(e);
				return true;
			}
		});
	}
	
	/**
	 * Walks from the DatePicker into its first child, then that child's first child, and makes the
	 * first child of each column there visible. This depends on that nesting of the platform
	 * picker.
	 */
	private final void showDatePickerChildren(DatePicker dp) {
		ViewGroup g = (ViewGroup)dp.getChildAt(0);
		g = (ViewGroup)g.getChildAt(0);
		
		for(int i = 0; i < g.getChildCount(); i++) {
			ViewGroup child = (ViewGroup)g.getChildAt(i);
			View v = child.getChildAt(0);
			if(v.getVisibility() != View.VISIBLE) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Maps the three button ids to positions 0 to 2. It returns true in every case, even for ids
	 * that belong to no dialog button.
	 */
	private final boolean handleButtonClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_msgbox_0:
			onButtonPressed(0);
			break;
		case R.id.btn_msgbox_1:
			onButtonPressed(1);
			return true;
		case R.id.btn_msgbox_2:
			onButtonPressed(2);
			break;
		default:
			return true;
		}
		return true;
	}
	
	/**
	 * Copies field contents into the callback by input code. In the first field, text codes give a
	 * String, 2 and 3 give a Long, 4 a Double and 5 midnight milliseconds; list code 6 leaves
	 * primaryValue alone. In the second field, codes 11 and 12 are not read. Example: "12.5" in
	 * code 4 gives Double 12.5, while an empty field in code 2 throws and returns false.
	 */
	private final boolean collectInputValues(boolean reportException) {
		try {
			Dialog dialog = getDialog();
			// With no inputs or no callback there is nothing to store, and the press counts as a
			// success.
			if(inputTypes == null || callback == null) {
				return true;
			}
			
			if(inputTypes.length > 0) {
				switch(inputTypes[0]) {
				case 0:
				case 1:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					callback.primaryValue = ((EditText)dialog.findViewById(R.id.msgbox_input1)).getText().toString();
					break;
				case 2:
				case 3:
					callback.primaryValue = Long.valueOf(((EditText)dialog.findViewById(R.id.msgbox_input1)).getText().toString());
					break;
				case 4:
					callback.primaryValue = Double.valueOf(((EditText)dialog.findViewById(R.id.msgbox_input1)).getText().toString());
					break;
				case 5:
					Calendar c = Calendar.getInstance();
					DatePicker dp = (DatePicker)dialog.findViewById(R.id.msgbox_inDate1);
					// Clearing to 0 first also zeroes the milliseconds, which the six-argument
					// Calendar.set leaves unchanged. The result is local midnight of the picked
					// day.
					c.setTimeInMillis(0);
					c.set(dp.getYear(),  dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
					callback.primaryValue = c.getTimeInMillis();
					break;
				}
			}
			if(inputTypes.length > 1) {
				Object secondaryVal = null;
				switch(inputTypes[1]) {
				case 0:
				case 1:
				case 8:
				case 9:
				case 10:
				case 13:
					secondaryVal = ((EditText)dialog.findViewById(R.id.msgbox_input2)).getText().toString();
					break;
				case 2:
				case 3:
					secondaryVal = Long.valueOf(((EditText)dialog.findViewById(R.id.msgbox_input2)).getText().toString());
					break;
				case 4:
					secondaryVal = Double.valueOf(((EditText)dialog.findViewById(R.id.msgbox_input2)).getText().toString());
					break;
				case 5:
					Calendar c = Calendar.getInstance();
					DatePicker dp = (DatePicker)dialog.findViewById(R.id.msgbox_inDate2);
					c.setTimeInMillis(0);
					c.set(dp.getYear(),  dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
					callback.secondaryValue = c.getTimeInMillis();
					// A second date is written directly and the method returns, skipping the
					// shared assignment below.
					return true;
				default:
					return true;
				}
				callback.secondaryValue = secondaryVal;
			}
			return true;
		} catch (Exception ex) {
			if(reportException) {
				AppContext.logError(ex);
			}
			return false;
		}
	}
	
	/**
	 * Maps a cancel (back press, platform cancel, or list Del and Escape) to the handler for a
	 * button position, then dismisses. Input values are never collected on this path.
	 */
	private final void cancelDialog() {
		try {
			int dialogIndex = 0, index;

			// A non-cancelable fragment ignores the cancel entirely and stays open, with no
			// handler called.
			if(!isCancelable()) {
				return;
			}
			
			// cancel maps to the cancel button, else to "no" in two-button dialogs, else to a single button
			if(buttonTypes != null) {
				for(index = 0; index < buttonTypes.length; index++) {
					if(buttonTypes[index] == 1) {
						break;
					}
				}
				if(index >= buttonTypes.length && buttonTypes.length == 2) {
					for(index = 0; index < buttonTypes.length; index++) {
						if(buttonTypes[index] == 5) {
							break;
						}
					}
				}
				// Traces: {0} leaves the index at 1, which is out of range, yet the single button
				// gives dialogIndex 0. {5, 4} finds no at 0. {3, 2} and {2, 3, 4} find nothing and
				// leave dialogIndex at the array length.
				if(index < buttonTypes.length || buttonTypes.length != 1) {
					dialogIndex = index;
				}
				
				// When no button matches, the method returns here without a handler and without
				// dismissing, so the dialog stays open.
				if(dialogIndex >= buttonTypes.length) {
					return;
				}
			}
			if(callback != null) {
				switch(dialogIndex) {
				case 0:
					callback.onButton0();
					break;
				case 1:
					callback.onButton1();
					break;
				case 2:
					callback.onButton2();
					break;
				}
			}
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
		// Dismiss is in its own try, so it still runs when a handler threw.
		try {
			dismiss();
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
	}

	/**
	 * Opens the system picker for the mimetype. On success, primaryValue gets a filename taken
	 * from the URI path and secondaryValue the full content bytes, then onButton1 runs. A cancel
	 * or no data calls onButton0. This path dereferences the callback with no null check.
	 */
	static final void pickFile(String mimetype, final DialogCallback callback) {
		try {
			Intent intent;
			
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(mimetype);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// awaitingResult stays true from launch until the result arrives or the launch throws.
			AppContext.awaitingResult = true;
			AppContext.activity.launchForResult(intent, new Application.ResultCallback() {
				@Override
				public void onResult(int resultCode, Intent intent) {
					InputStream in = null;
					try {
						AppContext.awaitingResult = false;
						if(intent == null || resultCode != Activity.RESULT_OK) {
							callback.onButton0();
							return;
						}
						Uri uri = intent.getData();
						AppContext.setLastPath(uri.getEncodedPath());
						ContentResolver res = AppContext.activity.getContentResolver();
						String filename = uri.getEncodedPath();
						// Keeps the last path segment, then cuts after any "%2" escape. For
						// example, "primary%3ADownload%2Freport.csv" becomes "report.csv" by
						// skipping the three-character "%2F".
						int index = filename.lastIndexOf("/");
						if(index >= 0) {
							filename = filename.substring(index+1);
						}
						index = filename.lastIndexOf("%2");
						if(index >= 0 && filename.length() > 3) {
							filename = filename.substring(index+3);
						}
						callback.primaryValue = filename;
						in = res.openInputStream(uri);
						// The buffer starts at 1 KB and doubles after each read that fills it,
						// until size reaches 1,048,576. A fresh buffer is allocated on every pass,
						// and reading stops at the first read that returns 0 or -1.
						int size = 1024;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						while(true) {
							byte [] buffer = new byte [size];
							int count;
							count = in.read(buffer);
							if(count <= 0)  {
								break;
							}
							out.write(buffer, 0, count);
							if(count == size && size < 1000000) {
								size *= 2;
							}
						}
						in.close();
						in = null;
						callback.secondaryValue = out.toByteArray();
						callback.onButton1();
					} catch (Exception ex1) {
						// On failure an error dialog is shown and no handler is called, so the
						// callback sees neither onButton0 nor onButton1.
						showErrorFromException(ex1);
						if(in != null) {
							try { in.close(); } catch (Exception ex2) {}
						}
					}
				}
			});
		} catch (Exception ex) {
			AppContext.awaitingResult = false;
			showErrorFromException(ex);
		}
	}
	
	/**
	 * Returns false only when the index has no button. Ok and yes codes collect input first, and a
	 * parse failure keeps the dialog open. A handler exception is logged and the dialog still
	 * closes unless handled was cleared.
	 */
	private final boolean onButtonPressed(int index) {
		if(buttonTypes == null || buttonTypes.length <= index) {
			return false;
		}
		if(buttonTypes[index] == 0 || buttonTypes[index] == 4) {
			if(!collectInputValues(true)) {
				return true;
			}
		}
		if(callback != null) {
			callback.handled = true;
			try {
				switch(index) {
				case 0:
					callback.onButton0();
					break;
				case 1:
					callback.onButton1();
					break;
				case 2:
					callback.onButton2();
					break;
				}
			} catch (Exception ex) {
				AppContext.logError(ex);
			}
			if(!callback.handled) {
				return true;
			}
		}
		dismiss();
		return true;
	}

	/**
	 * Before KitKat, writes straight to the external storage root under the given filename,
	 * replacing any existing file, and calls onButton1. From KitKat on, asks the user for a
	 * location through ACTION_CREATE_DOCUMENT, then writes. Cancel calls onButton0. Errors show a
	 * dialog, and the callback may be null.
	 */
	static final void saveFile(String mimetype, String filename, final byte[] data, final DialogCallback callback) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			OutputStream out = null;
			try {
				File f = new File(Environment.getExternalStorageDirectory(), filename);
				f.delete();
				out = new FileOutputStream(f);
				out.write(data);
				out.flush();
				out.close();
				out = null;
				if(callback != null) {
					callback.onButton1();
				}
			} catch (Exception ex) {
				if(out != null) {
					try { out.close(); } catch (Exception ex1) {}
				}
				showErrorFromException(ex);
			}
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.setType(mimetype);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_TITLE, filename);
			AppContext.awaitingResult = true;
			AppContext.activity.launchForResult(intent, new Application.ResultCallback() {
				@Override
				public void onResult(int resultCode, Intent intent) {
					OutputStream out = null;
					try {
						AppContext.awaitingResult = false;
						if(intent == null || resultCode != Activity.RESULT_OK) {
							if(callback != null) {
								callback.onButton0();
							}
							return;
						}
						Uri uri = intent.getData();
						AppContext.setLastPath(uri.getEncodedPath());
						ContentResolver res = AppContext.activity.getContentResolver();
						out = res.openOutputStream(uri);
						out.write(data);
						out.flush();
						out.close();
						out = null;
						if(callback != null) {
							callback.onButton1();
						}
					} catch (Exception ex) {
						showErrorFromException(ex);
						if(out != null) {
							try { out.close();  } catch (Exception ex1) {}
						}
					}
				}
			});
		} catch (Exception ex) {
			AppContext.awaitingResult = false;
			showErrorFromException(ex);
		}
	}


    
    /* Callback when an item of the supplied list is long-clicked */
    private final void selectItemLong(long id) {
		// Stores the long-pressed row id in primaryValue and calls onButton2 before dismissing.
		// This runs only when allowLongClick wired the listener.
		try {
			if(callback != null) {
				callback.primaryValue = id;
				callback.onButton2();
			}
			dismiss();
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
    }
    
    /**
     * Hides the soft keyboard through the fragment view's window token before dismissing. Any
     * exception, for example when the fragment is detached, is swallowed.
     */
    @Override
    public void dismiss() {
    	try {
    		View v = getView();
    		if(v != null) {
    			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			if(imm.isActive()) {
    				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    			}
    		}
    		super.dismiss();
    	} catch (Exception ex) {
    		
    	}
    }
    
	/**
	 * DialogFragment receives this when its dialog is cancelled and maps it to a button handler
	 * through cancelDialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelDialog();
	}
	
	/**
	 * Non-static, so it reads the fragment's fields directly. The no-title feature must be
	 * requested before any content is set.
	 */
	private final class CustomDialog extends Dialog {
		CustomDialog(Context context) {
			super(context);
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		/**
		 * The platform cancel also reaches Dialogs.onCancel, so a cancelled dialog can run both
		 * onCancelled and a button handler through cancelDialog.
		 */
		@Override
		public void cancel() {
			super.cancel();
			if(callback != null) {
				callback.onCancelled();
			}
		}
		
		@Override
		public void dismiss() {
			// Only the first call proceeds. dismissing stays true until onCreateDialog builds a
			// new dialog.
			if(dismissing) {
				return;
			}
			dismissing = true;
			super.dismiss();
		}
		
		@Override
		public boolean dispatchKeyEvent (KeyEvent e) {
			return super.dispatchKeyEvent(e);
		}
		
		/**
		 * Back goes straight to cancelDialog instead of the platform cancel, so onCancelled does
		 * not run for back presses.
		 */
		@Override
		public void onBackPressed() {
			cancelDialog();
		}
		
		/**
		 * Before the content is attached, restores the progress row from the stored message and
		 * progress, or stacks two date pickers in portrait. It then caps the width to the screen.
		 */
		@Override
		public void setContentView(View view) {
			DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
			
			if(showProgress) {
				if(progress < 0) {
					setProgressDoneMessage(message);
				} else {
					// p is saved because setProgressMessage resets progress to 0.
					int p = progress;
					setProgressMessage(message);
					if(p > 0) {
						setProgressValue(p);
					}
				}
			} else {
				// In portrait, two date pickers side by side are switched to a vertical layout
				// when editll's natural width exceeds the screen width.
				View v = view.findViewById(R.id.msgbox_inDate2);
				if(v != null && v.getVisibility() != View.GONE) {
					if(metrics.heightPixels > metrics.widthPixels) {
						v = view.findViewById(R.id.editll);
						v.measure(0, 0);
						if(v.getMeasuredWidth() > metrics.widthPixels) {
							((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
						}
					}
				}
			}
						
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(0, 0);
			int width = view.getMeasuredWidth();
			// The border is a twentieth of the screen width. For example, on a 1080 px screen the
			// border is 54 and the dialog is at most 1026 px wide.
			int border = metrics.widthPixels / 20;
			if(width > metrics.widthPixels - border) {
				width = metrics.widthPixels - border;
			}
			
			super.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Does not touch the cancelable state, unlike dismissOrShow.
	 */
	final void showDialog() {
		Application.showDialog(this);
	}
	
	final void dismissOrShow() {
		// A null callback leaves the fragment cancelable, and cancels then only dismiss.
		if(callback != null && !callback.cancelable) {
			setCancelable(false);
		}
		Application.showDialog(this);
	}
	
	/**
	 * Reposts itself to the main thread when called off it. It relabels only the first button,
	 * with the default text for the given code, and does nothing once the view is gone.
	 */
	final void setButtonText(final int type) {
		if(MainController.isOffMainThread()) {
			MainController.postToMain(new Runnable() {
				@Override
				public void run() {
					setButtonText(type);
				}
			});
			return;
		}
		View v = getView();
		if(v == null) {
			return;
		}
		Button btn = (Button)v.findViewById(R.id.btn_msgbox_0);
		btn.setText(getButtonLabel(type));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// Retaining the instance keeps the callback, codes and progress across a configuration
			// change, so the rebuilt dialog shows the same content.
			setRetainInstance(true);
			Dialog dialog = new CustomDialog(getActivity());
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return  handleKeyEvent(event);
				}
			});
			// Reset so that a dialog rebuilt after a configuration change can still be dismissed.
			dismissing = false;
			return dialog;
		} catch (Exception ex) {
			AppContext.logError(ex);
			return null;
		}
	}
	
	
	
	/**
	 * et records the last text field configured, which gets focus and the soft keyboard at the
	 * end.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		EditText et = null;
		try {
			if(showProgress) {
				return createSimpleView(inflater, container, savedInstanceState);
			}
			
			view = inflater.inflate(R.layout.msg_box, container, false);

			TypedArray ta;
			Drawable d;
			TextView tv;
			// The icon is drawn to the left of the message text, taken from theme attributes.
			switch(iconType) {
			case 0:
			case 2:
				ta = getActivity().obtainStyledAttributes(new int[]{R.attr.icon_ok});
				d = ta.getDrawable(0);
				tv = (TextView)view.findViewById(R.id.windowText);
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				ta.recycle();
				break;
			case 1:
				ta = getActivity().obtainStyledAttributes(new int[]{R.attr.icon_help});
				d = ta.getDrawable(0);
				tv = (TextView)view.findViewById(R.id.windowText);
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				ta.recycle();
				break;
			case 3:
				ta = getActivity().obtainStyledAttributes(new int[]{R.attr.icon_error});
				d = ta.getDrawable(0);
				tv = (TextView)view.findViewById(R.id.windowText);
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				ta.recycle();
				break;
			}
			
			if(image != null) {
				ImageView imageView = (ImageView)view.findViewById(R.id.msgbox_imageview);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(image);
			}
			
			if(!html) {
				tv = (TextView)view.findViewById(R.id.windowText);
				tv.setText(message);
			} else {
				try {
					// Images in the HTML are resolved by ProtocolDialog.HelpImageGetter.
					Spanned htmlText = Html.fromHtml(message, new ProtocolDialog.HelpImageGetter(), null);
	        		SpannableStringBuilder ssb = new SpannableStringBuilder(htmlText);
	        		tv = (TextView)view.findViewById(R.id.windowText);
					tv.setText(ssb, BufferType.SPANNABLE);
				} catch (Exception ex) {
					// fall back to the plain text
					tv = (TextView)view.findViewById(R.id.windowText);
					tv.setText(message);
				}
			}
			
			// A field is prefilled only when primaryValue has the expected type: String for text
			// codes, 11 and 12, Long for 2, 3 and 5, Double for 4. Any other type leaves the field
			// empty. Prefilled text is fully selected, so typing replaces it.
			if(inputTypes != null && inputTypes.length > 0) {
				switch(inputTypes[0]) {
				case 0:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					et.setVisibility(View.VISIBLE);
					LayoutParams lp = et.getLayoutParams();
					lp.width = LayoutParams.MATCH_PARENT;
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 1:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					// The password fields do not request focus when prefilled, but still get focus
					// at the end through et.
					et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 8:
				case 9:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					if(inputTypes[0] == 8) {
						et.setInputType(InputType.TYPE_CLASS_PHONE);
					} else {
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					}
					et.setVisibility(View.VISIBLE);
					lp = et.getLayoutParams();
					lp.width = LayoutParams.MATCH_PARENT;
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 10:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					et.setVisibility(View.VISIBLE);
					lp = et.getLayoutParams();
					lp.width = LayoutParams.MATCH_PARENT;
					et.setFilters(new InputFilter[]{StringUtils.lineFilter});
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 13:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					et.setVisibility(View.VISIBLE);
					lp = et.getLayoutParams();
					lp.width = LayoutParams.MATCH_PARENT;
					et.setFilters(new InputFilter[]{StringUtils.symbolFilter});
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 2:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof Long)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 3:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof Long)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 4:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof Double)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 11:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					et.setFilters(new InputFilter[]{new StringUtils.DecimalFilter(100, 2)});
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 12:
					et = (EditText)view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof String)) {
						et.setText(""+callback.primaryValue);
						et.setSelection(0, et.getText().toString().length());
						et.requestFocus();
					}
					break;
				case 5:
					DatePicker dp = (DatePicker)view.findViewById(R.id.msgbox_inDate1);
					onGroupInit(dp);
					dp.setVisibility(View.VISIBLE);
					if(callback != null && callback.primaryValue != null && (callback.primaryValue instanceof Long)) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis((Long)callback.primaryValue);
						dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
					break;
				// List mode: hides editsv, shows the list, and moves the message text to the first
				// position in the list's container. Rows use the msg_box_listtext layout.
				case 6:
					ScrollView sv = (ScrollView)view.findViewById(R.id.editsv);
					sv.setVisibility(View.GONE);
					ListView lv = (ListView)view.findViewById(R.id.setlist);
					lv.setVisibility(View.VISIBLE);
					tv = (TextView)view.findViewById(R.id.windowText);
					ViewGroup g = (ViewGroup)tv.getParent();
					g.removeView(tv);
					g=(ViewGroup)lv.getParent();
					g.addView(tv, 0);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.msg_box_listtext,  android.R.id.text1, items);
					
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							selectItem(id);
						}
					});
					if(allowLongClick) {
						lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View v, int position, long id) {
								selectItemLong(id);
								return true;
							}
						});
					}
					break;
				}
				
			}
			// Not applied in list mode. The same prefill rule is checked against secondaryValue,
			// except that code 11 expects a Double here. These fields do not request focus
			// themselves.
			if(inputTypes != null && inputTypes.length > 1 && inputTypes[0] != 6) {
				switch(inputTypes[1]) {
				case 0:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof String)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0,  et.getText().toString().length());
					}
					break;
				case 1:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof String)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0,  et.getText().toString().length());
					}
					break;
				case 10:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					et.setFilters(new InputFilter[]{StringUtils.lineFilter});
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof String)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 13:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					et.setFilters(new InputFilter[]{StringUtils.symbolFilter});
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof String)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 2:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof Long)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 3:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof Long)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 4:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof Double)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 11:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					et.setFilters(new InputFilter[]{new StringUtils.DecimalFilter(100, 2)});
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof Double)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 12:
					et = (EditText)view.findViewById(R.id.msgbox_input2);
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
					attachEnterListener(et);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof String)) {
						et.setText(""+callback.secondaryValue);
						et.setSelection(0, et.getText().toString().length());
					}
					break;
				case 5:
					DatePicker dp = (DatePicker)view.findViewById(R.id.msgbox_inDate2);
					onGroupInit(dp);
					dp.setVisibility(View.VISIBLE);
					if(callback != null && callback.secondaryValue != null && (callback.secondaryValue instanceof Long)) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis((Long)callback.secondaryValue);
						dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
					break;
				}
			}

			// Each button that exists is shown, labelled and wired to its position. Its table
			// column is made shrinkable so long labels stay within the dialog width.
			TableLayout tl = (TableLayout)view.findViewById(R.id.btnll);
			if(buttonTypes != null && buttonTypes.length > 0) {
				tl.setColumnShrinkable(0, true);
				Button btn = (Button)view.findViewById(R.id.btn_msgbox_0);
				btn.setText(buttonLabels[0]);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(0);
					}
				});
			}
			if(buttonTypes != null && buttonTypes.length > 1) {
				tl.setColumnShrinkable(1, true);
				Button btn = (Button)view.findViewById(R.id.btn_msgbox_1);
				btn.setText(buttonLabels[1]);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(1);
					}
				});
			}
			if(buttonTypes != null && buttonTypes.length > 2) {
				tl.setColumnShrinkable(2, true);
				Button btn = (Button)view.findViewById(R.id.btn_msgbox_2);
				btn.setText(buttonLabels[2]);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(2);
					}
				});
			}
			
			// The timeout dismisses without calling any handler, and is skipped if a dismiss is
			// already under way.
			if(callback != null && callback.timeoutMillis > 0) {
				MainController.postDelayedToMain(new Runnable() {
					@Override
					public void run() {
						try {
							if(!dismissing) {
								dismiss();
							}
						} catch (Exception ex) {
							
						}
					}
					
				}, callback.timeoutMillis);
			}
			
		} catch (Exception ex) {
			AppContext.logError(ex);
		}
		
		// Runs even when configuration threw partway through. Date and list dialogs leave et null,
		// so they get no keyboard.
		if(et != null) {
			et.requestFocus();
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		return view;
	}
	
	/**
	 * Forwards to the fragment only after CustomDialog.dismiss has set dismissing.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dismissing) {
			super.onDismiss(dialog);
		}
	}
	
	@Override
	public void onPause() {

	    try {
	        
	    	// Dismisses first, then tells the callback, so onPauseDismiss sees a closing dialog.
	    	if(callback != null && callback.dismissOnPause) {
	    		dismiss();
	    		callback.onPauseDismiss();
	    	}

	    } catch (Exception ex) {
	        AppContext.logError(ex);
	    }

	    super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Reposts itself to the main thread when called off it. The message and progress 0 are stored
	 * even without a view, so CustomDialog.setContentView can restore them later.
	 */
	final void setProgressMessage(final String text) {
		try {
			if(MainController.isOffMainThread()) {
				MainController.postToMain(new Runnable() {
					@Override
					public void run() {
						setProgressMessage(text);
					}
				});
				return;
			}
			message = text;
			progress = 0;
			
			View view = getView();
			if(view == null) {
				return;
			}
			TextView tv = (TextView)view.findViewById(R.id.progressText);
			tv.setText(text);
			ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(0);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Hides the bar and records progress -1, which CustomDialog.setContentView treats as the done
	 * state.
	 */
	final void setProgressDoneMessage(final String text) {
		try {
			if(MainController.isOffMainThread()) {
				MainController.postToMain(new Runnable() {
					@Override
					public void run() {
						setProgressDoneMessage(text);
					}
				});
				return;
			}
			message = text;
			progress = -1;
			
			View view = getView();
			if(view == null) {
				return;
			}
			TextView tv = (TextView)view.findViewById(R.id.progressText);
			tv.setText(text);
			ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar);
			pb.setVisibility(View.GONE);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * No range check here; the value goes to ProgressBar as given, and ProgressBar applies its own
	 * limits.
	 */
	final void setProgressValue(final int progress) {
		try {
			if(MainController.isOffMainThread()) {
				MainController.postToMain(new Runnable() {
					@Override
					public void run() {
						setProgressValue(progress);
					}
				});
				return;
			}
			this.progress = progress;
			View view = getView();
			if(view == null) {
				return;
			}
			ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar);
			pb.setProgress(progress);
		} catch (Exception ex) {
			
		}
	}
}
