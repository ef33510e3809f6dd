/*
 * Shows a login prompt that finds an account in the loaded profile list in one of two ways: by
 * parsing scanned input through the login barcode mask, or by checking the typed password against
 * the account picked in the spinner. The mode set at construction decides which accounts are
 * listed, whether the dialog can be cancelled, and what confirm does once an account is found. It
 * may switch the current account, open an administrator account, or run onSuccess as that account
 * when the account holds the needed rights bit. The OK button, Enter keys and a preset password
 * all lead to confirm. The dismissed flag is shared by the fragment and its inner dialog, so each
 * dialog is dismissed only once.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class PasswordDialog
extends DialogFragment {

   PasswordDialog(int mode) {
      super();
      this.mode = mode;
   }
   
   //mode >= 0: permission bit the account must have to run onSuccess
   //negative values select special flows (-1 authorization, -4 auto-dismisses after 20s)
   private int mode = 0;
   /**
    * When set, onStart writes it into the password field and confirms on the next main-thread
    * turn. Only the long-click authorization flow sets it.
    */
   private String presetPassword = null;
   
   /**
    * Run by confirm as the authorized account. When it is null, confirm takes the account-switch
    * or administrator paths instead.
    */
   Runnable onSuccess = null;
   /**
    * Runs on every onDismiss, and also in the rights path of confirm just before onSuccess.
    */
   Runnable onDismissAction = null;
   
   /**
    * Maps each spinner position to its index in AppContext.profileList. onCreateView rebuilds it
    * and confirm reads it.
    */
   private final ArrayList<Integer> itemIndexes = new ArrayList<Integer>();
   
   //input is split by the mask: P chars form the password, N chars the name, C chars the check value;
   //X skips a char, any other mask char must match literally
   private static final int getRowIndex(String password) {
      if(password==null || password.isEmpty())
         return -1;
      String oneMask = AppContext.loginBarcodeMask;
      if(oneMask==null || oneMask.isEmpty())
         return -1;
      try {
         String plainText = StringUtils.decodeInput(password);
         int charIndex = 0;
         String pass = "", newAcct = "", name2 = "";
         String oneChar, mask;
         while(charIndex < plainText.length()) {
            oneChar = plainText.substring(charIndex, charIndex+1);
            if(oneChar.equals("\r"))
               break;//end of input
            if(charIndex < AppContext.loginBarcodeMask.length())
               mask = AppContext.loginBarcodeMask.substring(charIndex, charIndex+1);
            else
               mask = "n";//mask is shorter than input
            // Mask letters match in either case. An X position, or a char equal to the mask char,
            // consumes the input char without storing it.
            if(mask.equals("C") || mask.equals("c"))
               name2 += oneChar;
            else if(mask.equals("P") || mask.equals("p"))
               pass += oneChar;
            else if(mask.equals("N") || mask.equals("n"))
               newAcct += oneChar;
            else if(mask.equals("X") || mask.equals("x") || mask.equals(oneChar))
               ;
            else//other character
               return -1;
            ++charIndex;
         }
         // After input ends (end of string or a carriage return), every unused mask position must
         // be X, so short input is rejected while P, N or C positions remain.
         if(charIndex < AppContext.loginBarcodeMask.length()) {
            while(charIndex < AppContext.loginBarcodeMask.length()) {
               mask = AppContext.loginBarcodeMask.substring(charIndex, charIndex+1);
               if(mask.equals("X") || mask.equals("x"))
                  ;//ignore
               else
                  return -1;
               ++charIndex;
            }
         }
         // Only the password and the name are trimmed; the C value keeps its spaces.
         pass = pass.trim();
         newAcct = newAcct.trim();

         // A name made of % plus a two-char code plus a payload is decoded. For "%ABxyz" the code
         // is "AB" and "xyz" is passed to decodeWith. The length must be above 3, so "%AB" alone
         // stays as it is.
         if(newAcct.length() > 3 && newAcct.startsWith("%")) {
            String encAlgo = newAcct.substring(1, 3);
            newAcct = newAcct.substring(3);
            newAcct = StringUtils.decodeWith(newAcct, encAlgo);
         }
         
         // Password is the only key: the first account in list order with an equal password wins.
         for(int i=0; i<AppContext.profileList.size(); ++i) {
            SettingsFragment.AccountRecord account = AppContext.profileList.get(i);
            if(account.password.equals(pass)) {//matching account is found
               // These session updates happen at the password match, before confirm checks rights,
               // so a later refusal leaves them in place.
               if(name2.length() > 0) {
                  AppContext.checkSession.addInfo((byte)12, name2);
                  AppContext.pendingName = name2;
               }
               if(newAcct.length() > 0)
                  AppContext.selectedName = newAcct;
               return i;
            }
         }
         return -1;
      }
      catch(Exception ex) {
         Dialogs.showErrorFromException(ex);
      }
      return -1;
   }
   
   /**
    * Logs in from scanned input without showing the dialog. On a match it selects that user in the
    * check session and makes the account current. It returns false when nothing matches or an
    * error occurs.
    */
   static final boolean authorize(String password) {
      try {
         int rowIndex = PasswordDialog.getRowIndex(password);
         if(rowIndex < 0)
            return false;
         AppContext.checkSession.selectUser(rowIndex);
         AppContext.setCurrentIndex(rowIndex);
         return true;
      }
      catch(Exception ex) {
         Dialogs.showErrorFromException(ex);
         return false;
      }
   }
   
   /**
    * The checks run in order, so a -4 callback skips the rights test, and any mode other than -2
    * and -3 with a null callback just switches accounts. A wrong password or missing rights shows
    * a message and leaves the dialog open for another try.
    */
   private final void confirm() {
      try {
         final Dialog dialog = this.getDialog();
         final Spinner sp1 = (Spinner)dialog.findViewById(R.id.spinner1);
         final TextView tw1 = (TextView)dialog.findViewById(R.id.pass_dialog_tw);
         String password =
            ((EditText)dialog.findViewById(R.id.pass_dialog_et)).getText().toString();
         
         // Scanned input is tried first. Only when it matches no account is the text treated as a
         // plain password for the account picked in the spinner.
         int rowIndex = PasswordDialog.getRowIndex(password);
         if(rowIndex < 0) {
            // With nothing listed, the spinner position is -1, so this lookup throws and the catch
            // below only logs it.
            rowIndex = itemIndexes.get(sp1.getSelectedItemPosition());
            if(!password.equals(AppContext.profileList.get(rowIndex).password)) {
               tw1.setText(R.string.authorization_badpassword);
               return;//stay on same screen
            }
         }
         SettingsFragment.AccountRecord account = AppContext.profileList.get(rowIndex);
         
         // Mode -4 runs the callback as the chosen account, without a rights test and without
         // restoring the earlier selection afterwards.
         if(onSuccess!=null && mode==-4) {
            AppContext.selectedIndex = rowIndex;
            AppContext.checkSession.selectUser(rowIndex);
            onSuccess.run();
            this.dismiss();
            return;
         }
         // This path also covers -1 and -4 when there is no callback: dismiss first, then make the
         // chosen account current.
         if(onSuccess==null && mode!=-2 && mode!=-3) {
            this.dismiss();
            AppContext.selectAndRefresh(rowIndex);
            return;
         }
         // -2 and -3 need an administrator account, and -2 also opens it. Any other ends at the
         // no-rights message.
         if(onSuccess==null && account.administrator) {
            this.dismiss();
            if(mode==-2)
               AppContext.openIndex(rowIndex);
            return;
         }
         // mode is a bit number in rights, e.g. mode 3 tests value 8. It must stay below 64,
         // since Java masks a long shift count to six bits.
         if(onSuccess!=null && mode>=0 && ((1L << mode) & account.rights) != 0) {//access to data granted
            // Saved so the finally block restores the earlier account even if onSuccess throws.
            int currentAlternativeIndex = AppContext.selectedIndex;
            try {
               AppContext.selectedIndex = rowIndex;//act as the authorized account for the duration of callback
               AppContext.checkSession.selectUser(rowIndex);
               if(onDismissAction!=null)// action to perform before callback
                  onDismissAction.run();
               onSuccess.run();
            }
            finally {
               AppContext.selectedIndex = currentAlternativeIndex;
               AppContext.checkSession.selectUser(AppContext.selectedIndex);
            }
            // Dismissed only after the earlier account has been restored.
            this.dismiss();
            return;
         }
         tw1.setText(R.string.authorization_norights);
         return;//stay on same screen
      }
      catch(Exception ex) {
         // Errors here are only logged; the dialog stays as it was.
         AppContext.logError(ex);
      }
      return;
   }

   /**
    * Consumes Enter-type keys on both down and up events, but confirms only on the first down
    * event, so a held key does not confirm again on auto-repeat. Other keys return false and get
    * the dialog's normal handling.
    */
   private final boolean onKeyPressed(KeyEvent event) {
      try {
         switch(event.getKeyCode()) {
         case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
         case android.view.KeyEvent.KEYCODE_ENTER:
         case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
               confirm();
            return true;
         }
      }
      catch(Exception ex) {
         AppContext.logError(ex);
      }
      return false;
   }

   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState) {
      // Keeps the fragment instance, with its mode and callbacks, across configuration changes.
      this.setRetainInstance(true);
      // Modes -1 and -3, and any negative mode other than -2 and -4, cannot be cancelled.
      this.setCancelable(mode>=0 || mode==-2 || mode==-4);//action will be cancelled if back button is pressed
      
      final FixedWidthDialog dialog = new FixedWidthDialog(this.getActivity());
      
      class KeyHandler
      implements Dialog.OnKeyListener {
         
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return onKeyPressed(event);
         }
      }
      
      dialog.setOnKeyListener(new KeyHandler());
      
      // Reset for each new dialog, because the retained fragment can build its dialog again and
      // this flag guards both dismiss and the timer.
      this.dismissed = false;
      // The post is never cancelled, so when OK has already closed the dialog, the flag is what
      // keeps the timer from dismissing a second time.
      if(mode == -4)
      MainController.postDelayedToMain(new Runnable() {//dismiss dialog after 20s
         @Override
         public void run() {
            try {
               if(!dismissed)
                  dismiss();
            }
            catch(Exception ex) {
               Dialogs.showErrorFromException(ex);
            }
         }
      },
      (long)20000);
      
      return dialog;
   }//onCreateDialog
   /**
    * Fills the spinner with account logins, rebuilds itemIndexes to match, and preselects the last
    * used account when it is listed.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.dlg_password, container, false);
      
      LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.anchorID);
      // The spinner is taken as the second child of the anchor layout, so the layout must keep it
      // at that position.
      Spinner sp1 = (Spinner)ll.getChildAt(1);
      
      ArrayList<Object> ad = new ArrayList<>();
      ArrayAdapter<Object> dataAdapter;
      
      int preselectIndex = -1;
      // Cleared so a rebuilt view does not add to old entries. Example: with accounts 0 and 2
      // enabled and account 1 disabled, spinner positions 0 and 1 map to indexes 0 and 2.
      itemIndexes.clear();
      for(int index=0; index<AppContext.profileList.size(); ++index) {
         SettingsFragment.AccountRecord account = AppContext.profileList.get(index);
         // Lists only enabled accounts, and for -2 and -3 only administrators.
         if(account.enabled && ((mode != -2 && mode != -3) || account.administrator)) {
            ad.add(account.login);
            // preselectIndex is a spinner position, not a profile index, which is why it takes
            // itemIndexes.size() before the add.
            if(AppContext.lastIndex == index)
               preselectIndex = itemIndexes.size();
            itemIndexes.add(index);
         }
      }
      dataAdapter = new ArrayAdapter<>(this.getActivity(),
            android.R.layout.simple_spinner_item, ad);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      sp1.setAdapter(dataAdapter);
      // If lastIndex is not listed, the spinner keeps its default first item.
      if(preselectIndex >= 0) try {
         sp1.setSelection(preselectIndex);
      }
      catch(Exception ex) {
      }
      try {
         // Focus goes to the password field, so typed or scanned text lands there.
         rootView.findViewById(R.id.pass_dialog_et).requestFocus();
      }
      catch(Exception ex) {
      }

      return rootView;
   }
   private boolean dismissed = false;//set once the dialog has been dismissed
   /**
    * A dialog without a title. Its dismiss body runs once per creation, and its content width is
    * the view's measured width, capped by the screen width.
    */
   private final class FixedWidthDialog
   extends Dialog {
      FixedWidthDialog(Context context) {
         super(context);
         // Requested in the constructor, since Android requires window features before content is
         // set.
         this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);//no icon and title
      }
      public final void dismiss() {
         // Repeated calls, such as the 20 s timer firing after OK, return here without dismissing
         // again.
         if(dismissed)
            return;
         dismissed = true;
         super.dismiss();
      }
      @Override
      public final void setContentView(View view) {
         DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
         view.setLayoutParams(new ViewGroup.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT));
         view.measure(0, 0);//prepares measurement
         
         // The width is capped at the screen width minus one twentieth: on a 1080 px wide screen,
         // 1080 - 54 = 1026 px.
         int theMeasuredWidth = view.getMeasuredWidth();
         if(theMeasuredWidth > dm.widthPixels - dm.widthPixels/20)
            theMeasuredWidth = dm.widthPixels - dm.widthPixels/20;
         super.setContentView(view,
               new ViewGroup.LayoutParams(theMeasuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      }

   }
   /**
    * Runs onDismissAction on every dismissal, then passes the event to DialogFragment only when
    * this dialog has set the dismissed flag.
    */
   @Override
   public final void onDismiss(DialogInterface dialog) {
      if(onDismissAction != null)
         onDismissAction.run();

      if(dismissed)
         super.onDismiss(dialog);
   }//onDismiss
   
   /**
    * Wires the OK button to confirm, adds the long-click authorization flow for mode -1, and
    * applies any preset password.
    */
   @Override
   public void onStart() {
      super.onStart();
      final Dialog dialog = this.getDialog();
      if (dialog != null) {
         Button btn1 = (Button)dialog.findViewById(R.id.btn_msgbox_0);
         Resources rsrc = AppContext.appContext.getResources();
         btn1.setText(rsrc.getString(R.string.key_ok));
         btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               confirm();
            }
         });
         final EditText input = (EditText)dialog.findViewById(R.id.pass_dialog_et);
         if(mode == -1) {//authorization
            input.setOnLongClickListener(new View.OnLongClickListener() {
               
               @Override
               public boolean onLongClick(View v) {
                  try {
                     // Closes this dialog first. When the requested action returns a string, it
                     // becomes the preset password of a new mode -1 dialog, which then confirms it
                     // automatically.
                     dismiss();//current password dialog
                     MainController.requestAction(AppContext.getResourceString(R.string.to_authorization),
                           
                     new MainController.Callback() {
                        @Override
                        public void onResult(Object object) {
                           try {
                              PasswordDialog password = new PasswordDialog(-1);
                              if(object != null && object instanceof String)
                                 password.presetPassword = (String)object;
                              Application.showDialog(password);
                           }
                           catch(Exception ex) {
                              Dialogs.showErrorFromException(ex);
                           }
                        }
                     });
                  }
                  catch(Exception ex) {
                     Dialogs.showErrorFromException(ex);
                  }
                  // Returning false leaves the long click unconsumed.
                  return false;
               }
            });
         }
         // Posted to the main thread so the text is set and confirmed after onStart finishes.
         if(presetPassword != null)
         MainController.postToMain(new Runnable() {
            @Override
            public void run() {
               input.setText(presetPassword);
               confirm();
            }
         });
      }
   }
}
