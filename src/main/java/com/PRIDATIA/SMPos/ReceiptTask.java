/*
 * Prints the first group on the secondary printer, closes the printer whatever the result, then
 * reports on the main thread. Result 0 releases and closes. Otherwise, after flagging emulation
 * for result 1, a second group with a positive total goes to printChecks, and anything else
 * resets. A stored or thrown error picks a dialog: ReceiptNoRetry when the alternate settings
 * ignore errors, otherwise ReceiptErrorChoice or ReceiptFailChoice depending on allowRetry.
 */
package com.PRIDATIA.SMPos;

class ReceiptTask
implements Runnable {
   final CacheSyncer.CheckTotals firstGroup;
   final CacheSyncer.CheckTotals secondGroup;
   final Exception error;
   final boolean allowRetry;
   ReceiptTask(Exception e, CacheSyncer.CheckTotals t1, CacheSyncer.CheckTotals t2, boolean r) {
      error = e;
      firstGroup = t1;
      secondGroup = t2;
      allowRetry = r;
   }

   public void run() {
      try {
         if(error!=null)
            throw error;
         final int result = ReceiptPrinter.secondaryPrinter.print(firstGroup.content, false);
         try {
            ReceiptPrinter.secondaryPrinter.close();
         }
         catch(Exception ex) {
         }
         MainController.postToMain(new Runnable() {
            public void run() {
               try {
                  if(result==0)
                     ReceiptPrinter.releaseAndClose();
                  else {
                     if(result==1) ReceiptPrinter.notifyEmulated(false);
                     // A null secondGroup, or a total of zero or less, skips the second print.
                     if(secondGroup != null && secondGroup.total > 0)
                        ReceiptPrinter.printChecks(secondGroup, true);
                     else ReceiptPrinter.releaseAndReset();}
               }
               catch(Exception ex) {
                  // Failures in this follow-up are only shown, not retried.
                  Dialogs.showErrorFromException(ex);
               }
            }});
      }
      catch(Exception ex) {
         if(AppContext.zReportSettingsAlt.ignoreErrors) {
            Dialogs.showYesNoDialog(StringUtils.errorMessage(ex), new ReceiptNoRetry(ReceiptTask.this));
         }
         else if(allowRetry) {
            Dialogs.showOkRetryDialog(StringUtils.errorMessage(ex), new ReceiptErrorChoice(ReceiptTask.this, ex));
         }
         else Dialogs.showThreeChoiceDialog(StringUtils.errorMessage(ex), new ReceiptFailChoice(ReceiptTask.this, ex));
      }
   }
}
