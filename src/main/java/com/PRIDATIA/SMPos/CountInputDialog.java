/*
 * Shows a title-less count-entry dialog for one barcode entry, with the current count as the input
 * hint and the entry's description in the caption. Enter, numpad Enter or the count button submit;
 * Escape dismisses, and so does pausing the fragment. A typed count that parses and differs from
 * the stored one is sent to AppContext.currentScreen.onUpdate as a difference, and then the dialog
 * closes. The inner dialog and the fragment share the dismissRequested flag: the inner dialog sets
 * it on its first dismiss, and the fragment passes onDismiss to its base class only once it is
 * set.
 */
package com.PRIDATIA.SMPos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CountInputDialog extends DialogFragment {
	/**
	 * Reset to false whenever onCreateDialog builds a new dialog, so each dialog instance can be
	 * dismissed once.
	 */
	private boolean dismissRequested = false;
	private CacheSyncer.Barcode countEntry;
	
	CountInputDialog(CacheSyncer.Barcode be) {	      
      countEntry = be;      
    }
	
	private final class WidthLimitedDialog extends Dialog {
		WidthLimitedDialog(Context context) {			
			super(context);
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		}
		
		@Override
		public void dismiss() {
			// Later dismiss calls return here, so the window is dismissed at most once per dialog.
			if (dismissRequested)
				return;
			
			dismissRequested = true;
			super.dismiss();
		}
		
		// Keeps the dialog narrower than the screen by a twentieth of its width
		@Override
		public void setContentView(View view) {
			DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Zero measure specs mean unspecified size, so the view reports its natural width.
			// With a 1080-pixel screen the limit is 1080 - 54 = 1026: a natural width of 1200
			// becomes 1026, while 800 stays 800.
			view.measure(0, 0);
			int initialWidth = view.getMeasuredWidth();
			int screenWidth = metrics.widthPixels;
			int widthDiff = screenWidth / 20;
			int targetWidth = (initialWidth > screenWidth - widthDiff) ? screenWidth - widthDiff : initialWidth;
			super.setContentView(view, new ViewGroup.LayoutParams(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Empty text puts the input prompt in the caption. A negative parse result or a set
	 * StringUtils.error flag leaves everything unchanged. A count equal to the stored one shows
	 * the same-count message. Otherwise only the difference is sent: a stored 5 and a typed 8 give
	 * onUpdate(itemId, 3, price), and then the dialog is dismissed.
	 */
	private final void submitCount() {
		Dialog current = getDialog();
        View edit = current.findViewById(R.id.count_dialog_et);
        TextView caption = (TextView) current.findViewById(R.id.count_dialog_tw);
        Resources resources = getResources();
        if (((EditText)edit).getText().toString().length() > 0) {
            long count = StringUtils.parseQuantity(((EditText)edit).getText().toString());
            if (count < 0)
                return;
            if (!StringUtils.error) {
                if (count != countEntry.count) {                	
                	AppContext.currentScreen.onUpdate(countEntry.itemId, count - countEntry.count, countEntry.price);
                    dismiss();
                } else {
                    caption.setText(resources.getString(R.string.count_same));
                }
            }            
        } else {
            caption.setText(resources.getString(R.string.count_input));
        }
	}
	
	private final boolean handleKeyEvent(KeyEvent key) {
		try {
	        // Only key-down events act, so the matching key-up is not consumed and cannot trigger
	        // a second submit.
	        if (key.getAction() != KeyEvent.ACTION_DOWN)
	            return false;
	        switch (key.getKeyCode()) {
	            case KeyEvent.KEYCODE_ESCAPE: {
	                dismiss();
	                return true;
	            }
	            case KeyEvent.KEYCODE_NUMPAD_ENTER:
	            case KeyEvent.KEYCODE_ENTER: {
	            	submitCount();
	                return true;
	            }
	            default: {
	                return false;
	            }
	        }
		}
		catch (Exception ex) {
			AppContext.logError(ex);
			return false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);
		setCancelable(true);				
		Dialog d = new WidthLimitedDialog(getActivity());
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return handleKeyEvent(event);
			}
		});
		dismissRequested = false;
		return d;			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.dlg_count, container, false);		
	    TextView caption = (TextView) main.findViewById(R.id.count_dialog_tw);
	    EditText edit = (EditText) main.findViewById(R.id.count_dialog_et);	    
	    edit.setHint(getResources().getString(R.string.count_cur) + " " + StringUtils.formatQuantity(countEntry.count));
	    caption.setText(countEntry.description + "\n" + getResources().getString(R.string.count_name));
	    return main;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissRequested)
			super.onDismiss(dialog);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Dialog current = getDialog();
		if (current != null) {			
			Button countData = (Button) current.findViewById(R.id.btn_countbox);
			countData.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						submitCount();
					}
					catch (Exception ex) {
						AppContext.logError(ex);
					}
				}
			});
		}
	}	
}
