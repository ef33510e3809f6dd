package com.PRIDATIA.SMPos;

/**
 * Prints a barcode line on an SmDisplayPort sink (retry, button 0). Button 1 opens the current profile first and
 * prints from ReceiptRunnable.
 */
class ReceiptAction
extends Dialogs.DialogCallback {
   ReceiptAction(CacheSyncer.Barcode b, long p, int c) {
      barcode = b; amount = p; copies = c;
   }
   final CacheSyncer.Barcode barcode;
   final long amount;
   final int copies;
   ReceiptPrinter.PrintSink current;

   @Override
   void onButton0() {
      AppContext.busy = false;
      // The class must match exactly, so subclasses are skipped; if none matches, nothing is
      // printed.
      for(current = ReceiptPrinter.sinks; current != null; current = current.next)
         if(current.getClass() == PrinterSession.SmDisplayPort.class)
            break;
      if(current != null)
         ReceiptPrinter.printLine(current, barcode, amount, copies);
   }

   @Override
   void onButton1() {
      AppContext.openProfile(AppContext.selectedIndex, new ReceiptRunnable(ReceiptAction.this));
   }

}
