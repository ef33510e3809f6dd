package com.PRIDATIA.SMPos;

/**
 * Positive closes; negative repeats both groups, with secondGroup passed first.
 */
class ReceiptNoRetry
extends Dialogs.DialogCallback {
   ReceiptNoRetry(ReceiptTask gnrt) {
      task = gnrt;
   }
   final ReceiptTask task;

   @Override
   void onPositive() {
         ReceiptPrinter.releaseAndClose();
   }

   @Override
   void onNegative() {
      ReceiptPrinter.notifyRepeated(false);
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
