package com.PRIDATIA.SMPos;

/**
 * Ignore (button 0) closes; retry (button 1) repeats both groups, with secondGroup passed first.
 */
class ReceiptNoRetry
extends Dialogs.DialogCallback {
   ReceiptNoRetry(ReceiptTask gnrt) {
      task = gnrt;
   }
   final ReceiptTask task;

   @Override
   void onButton0() {
         ReceiptPrinter.releaseAndClose();
   }

   @Override
   void onButton1() {
      ReceiptPrinter.notifyRepeated(false);
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
