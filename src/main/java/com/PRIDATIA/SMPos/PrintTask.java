/*
 * Prints a check's totals on the primary printer and reports the outcome on the main thread.
 * Result 0 releases and closes, result 1 flags emulation and then resets, and any other nonzero
 * result only resets. A stored error, or any error thrown while printing, goes to the catch, which
 * shows one of three retry dialogs.
 */
package com.PRIDATIA.SMPos;

class PrintTask
implements Runnable {
   final CacheSyncer.CheckTotals totals;
   final Exception error;
   final boolean showErr;
   PrintTask(Exception e, CacheSyncer.CheckTotals t, boolean er) {
      error = e; totals = t; showErr = er;
   }

   public void run() {
      try {
         if(error!=null) throw error;
         final int result = ReceiptPrinter.primaryPrinter.print(totals.content, showErr);
         // The printer is closed here only for a nonzero result, and any error from close is
         // ignored.
         try {if(result!=0) ReceiptPrinter.primaryPrinter.close();} catch(Exception ex) {}
         MainController.postToMain(new Runnable() {
            public void run() {
               if(result==0)
                  ReceiptPrinter.releaseAndClose();
               else {
                  if(result==1) ReceiptPrinter.notifyEmulated(true);
                  ReceiptPrinter.releaseAndReset();
               }
            }});
      }
      catch(Exception ex) {
         // With ignoreErrors set, always shows the retry dialog, whatever showErr is.
         if(AppContext.zReportSettings.ignoreErrors) {
            Dialogs.showYesNoDialog(StringUtils.errorMessage(ex), new Dialogs.DialogCallback(){
               void onButton0() {
                  ReceiptPrinter.releaseAndClose();
               }
               void onButton1() {
                  ReceiptPrinter.notifyRepeated(true);
                  ReceiptPrinter.printChecks(totals, true);
               }});
         }
         else if(showErr) {
            Dialogs.showOkRetryDialog(StringUtils.errorMessage(ex), new PrintErrorChoice(PrintTask.this, ex));
         }
         else Dialogs.showThreeChoiceDialog(StringUtils.errorMessage(ex), new PrintFailChoice(PrintTask.this, ex));
      }
   }

}
