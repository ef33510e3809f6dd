/*
 * Runs after a profile opens for ReceiptAction. Unless a settings screen is showing, it clears
 * busy and prints the barcode line on the first SmDisplayPort sink, storing that sink in
 * action.current.
 */
package com.PRIDATIA.SMPos;

class ReceiptRunnable
implements Runnable {
   ReceiptRunnable(ReceiptAction a) {
      action = a;
   }
   final ReceiptAction action;

   @Override
   public void run() {
      if(Application.Screen.find(SettingsFragment.class.getName()) != null) {
         return;
      }
      else AppContext.busy = false;
      for(action.current = ReceiptPrinter.sinks; action.current != null; action.current = action.current.next)
         if(action.current.getClass() == PrinterSession.SmDisplayPort.class)
            break;
      if(action.current == null)
         return;
      ReceiptPrinter.printLine(action.current, action.barcode, action.amount, action.copies);
      return;
   }

}
