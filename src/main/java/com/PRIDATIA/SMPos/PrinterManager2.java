/*
 * Prints item records on a printer chosen in settings. printAsync runs each print on a worker
 * thread, getOrOpenPrinter builds the session on first use, and buildReceiptNumber stamps a copy
 * of the item before it is printed. Setup runs in a fixed order: connectPrinter, then waiting for
 * the link to be ready, then openPrinter. Handlers that use no link produce the session directly
 * in connectPrinter. The printer and link fields are shared by these methods and by the inner
 * DeviceLink, which forwards stop, close and enqueue calls to the session's connection. A template
 * file in the profile directory is cached in templateData and can be loaded, replaced from a
 * picked file or deleted.
 */
package com.PRIDATIA.SMPos;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds at most one device link and one printer session, both created through the handler whose
 * vendorId equals AppContext.selectedPrinterType (the label printer the settings chose).
 */
class PrinterManager2
{
    /**
     * Copied from SettingsFragment.adminMode in connectPrinter. While true, link-based handlers
     * are refused and getOrOpenPrinter skips the screen-handler check.
     */
    private boolean autoInit = true;
    /**
     * Current session. It is cleared when openPrinter fails, by closePrinter and by
     * DeviceLink.close.
     */
    private PrinterManager2.PrinterSession printer = null;
    /**
     * Set only for handlers whose usesLink is true; connectPrinter creates it only when both link
     * and printer are null.
     */
    private PrinterManager2.DeviceLink link = null;
    
    /**
     * Bytes of the template file in the profile directory. Set by loadTemplate and saveTemplate,
     * cleared by deleteTemplate, and left as it was when no file exists.
     */
    byte[] templateData = null;
    
    /**
     * Returns the open session, building it on the first call. connectPrinter creates the link or,
     * for linkless handlers, the session itself; a link that is not yet ready is awaited before
     * openPrinter runs. If connectPrinter returned early because no handler matched, both fields
     * stay null and the e_fpnoprinter error is thrown.
     */
    private final PrinterManager2.PrinterSession getOrOpenPrinter() throws Exception
    {
        // check if already opened
        if (printer == null)
        {
            // link is null both before the first setup and after closePrinter, so either case
            // starts a fresh connect.
            if (link == null)
                connectPrinter();

            // link must be prepared, else create an exception
            try
            {
                // Re-checked because connectPrinter may already have assigned printer for handlers
                // without a link.
                if (printer == null && link != null)
                {
                    if (!link.ready)
                        link.awaitReady();

                    if (printer == null)
                        openPrinter();
                }
            }
            catch (Exception xe)
            {
                throw new Exception(AppContext.getResourceString(R.string.printer) + ": " + StringUtils.errorMessage(xe));
            }
            
            // now printer must be assigned
            if (printer == null)
                throw new Exception(AppContext.getResourceString(R.string.e_fpnoprinter));
        }

        try
        {
            // The screen handler is verified before each use only when autoInit is false. A
            // failure there is rethrown carrying just its message text.
            if (!autoInit)
            {
                try
                {
                    AppContext.screenHandler.verify();
                }
                catch (Exception xe)
                {
                    throw new Exception(StringUtils.errorMessage(xe));
                }
            }

            return printer;
        }
        catch(Exception ex)
        {
            throw new Exception(StringUtils.errorMessage(ex));
        }
    }
    
    
    /**
     * Builds a copy of itm whose number is formed digit by digit from the pattern, read right to
     * left with place value tm. C takes the next low digit of itm.counter, W the next low digit of
     * wValue, a digit stands for itself, and P or anything else adds zero. Example: pattern
     * "9CCW", counter 57, wValue 3 gives 3, then 7x10, 5x100, 9x1000 = 9573. Digits of counter or
     * wValue beyond the number of C or W positions are dropped.
     */
    static final Basket.ItemRecord buildReceiptNumber(Basket.ItemRecord itm, long wValue)
    {
        String num = AppContext.numberPattern;
        if (num == null || num.isEmpty())
            num = "20CCCCCWWWWWP";
        
        // erase extra fields
        num = num.split(",")[0];
        
        // t and wValue each give up their lowest digit per matching position, while tm grows
        // tenfold per position whatever the character.
        long t = (long) itm.counter, tm = 1;
        long v = 0L;
        for (int i = num.length() - 1; i >= 0; i--, tm *= 10L)
        {
            long t2 = 0;
            
            switch (num.charAt(i))
            {
            case 67:   // C
            case 99:   // c
                t2 = t % 10L;
                t /= 10L;
                break;
                
            case 87:  // W
            case 119: // w
                t2 = wValue % 10L;
                wValue /= 10L;
                break;
                
            case 80:   // P
            case 112:
                break;
                
            default:
                // digits stand for themselves, other characters count as zero
                if (num.charAt(i) >= 48 && num.charAt(i) <= 57)
                    t2 = num.charAt(i) - 48;
            }

            v += t2 * tm;
        }
        
        // The input record is left as is; the copy gets the computed number and the current time
        // as printTime.
        Basket.ItemRecord r = new Basket.ItemRecord(itm);
        r.number = v;
        r.printTime = StringUtils.formatDateTime(System.currentTimeMillis());
        return r;
    }
    
    /**
     * Requires a non-null link, which getOrOpenPrinter checks before calling. Any existing session
     * is closed first, the link's transport is resumed, and the matching handler builds a new
     * session whose connection is then started.
     */
    private final void openPrinter() throws Exception
    {
        // close current printer if open
        try
        {
            if (printer != null)
            {
                printer.connection.close();
                printer = null;
            }
            
            link.resumeTransport();


            AppContext.DeviceHandler h = AppContext.bankHandlers;
            while (h != null && h.vendorId != AppContext.selectedPrinterType)
                h = h.next;

            // The handler is looked up again here, and no match is reported as an unknown model.
            if (h == null)
                throw new Exception(AppContext.getResourceString(R.string.e_fpunknownmodel));

            printer = (PrinterSession) h.handleEvent(link, this);
            printer.connection.startTransport();
            MainController.showMessage(AppContext.getResourceString(R.string.printer) + " " + h.deviceName + " " + AppContext.getResourceString(R.string.printer_on));
        }
        catch (Exception ex)
        {
            // A session created before the failure is closed and dropped so the next call starts
            // over; the original exception is rethrown unchanged.
            if (printer != null)
            {
                printer.connection.close();
                printer = null;
            }

            throw ex;
        }
    }
    
    /**
     * Does nothing once a link or session exists. If no handler matches, it resets
     * selectedPrinterType to 0 and returns without error, which makes later printAsync calls
     * return at once.
     */
    final void connectPrinter() throws Exception
    {
        // initialize printer data
        if (link == null && printer == null)
        {
            try
            {
                autoInit = SettingsFragment.adminMode;
                
                AppContext.DeviceHandler h = AppContext.bankHandlers;
                while (h != null && h.vendorId != AppContext.selectedPrinterType)
                    h = h.next;

                if (h == null)
                {
                    // reset printer type
                    AppContext.selectedPrinterType = 0;
                    return;
                }

                // Template bytes are read before any connection is tried; an IOException from that
                // read lands in the catch below.
                if (h.loadsTemplate)
                {
                    loadTemplate();
                }

                // Link-based handlers are refused while autoInit is set. The link only requests
                // its transport here; readiness is awaited and the session opened later in
                // getOrOpenPrinter. Otherwise the handler builds the session at once and receives
                // link, which is still null on that path.
                if (h.usesLink)
                {
                    if (autoInit)
                        throw new Exception(AppContext.getResourceString(R.string.e_nodevicelicense));

                    link = new PrinterManager2.DeviceLink();

                    // use the configured port address if set, else the default connection
                    if (!StringUtils.isBlank(AppContext.portAddress))
                    {
                        link.params = new Channel.ConnectionParams((byte) 2, (byte) 2);
                        link.params.address = AppContext.portAddress;
                    }
                    else
                    {
                        link.params = new Channel.ConnectionParams((byte) 0, (byte) 2, AppContext.labelsPort);
                    }

                    link.requestTransport();
                }
                else
                    printer = (PrinterSession) h.handleEvent(link, this);
            }
            catch (Exception ex)
            {
                // Any failure drops the link and session so a later call can retry from scratch,
                // then the error is rethrown with the printer prefix.
                closePrinter();
                throw new Exception(AppContext.getResourceString(R.string.printer) + ": " + StringUtils.errorMessage(ex));
            }
        }
    }
    
    /**
     * Asks for confirmation first. Only the first button deletes the file and clears templateData,
     * after which loadTemplate finds nothing to read.
     */
    final void deleteTemplate()
    {
        Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.other_queryDeleteTemplate), new Dialogs.DialogCallback() {
                    @Override
                    void onButton1()
                    {
                        try
                        {
                            File f = new File(AppContext.getProfileDir(), AppContext.labelsTemplateFile);
                            f.delete();
                            templateData = null;
                        }
                        catch (Exception xe)
                        {
                            Dialogs.showErrorFromException(xe);
                        }
                    }
                });
    }
    
    /**
     * The picked file's bytes arrive through the callback's secondaryValue. templateData is
     * replaced before the write, so a failed write still leaves the new bytes in memory while the
     * error is shown in a dialog.
     */
    final void saveTemplate()
    {
        Dialogs.pickFile("*/*", new Dialogs.DialogCallback() {
                    @Override
                    void onButton1()
                    {
                        FileOutputStream fs = null;

                        try
                        {
                            templateData = (byte[]) secondaryValue;

                            File f = new File(AppContext.getProfileDir(), AppContext.labelsTemplateFile);
                            fs = new FileOutputStream(f);
                            fs.write(templateData);
                            fs.close();
                        }
                        catch (Exception xe)
                        {
                            try
                            {
                                if (fs != null)
                                    fs.close();
                            }
                            catch (Exception xee)
                            {
                            }

                            Dialogs.showErrorFromException(xe);
                        }
                    }
                });
    }

    /**
     * Leaves templateData unchanged when the file is missing or is a directory. The buffer is
     * sized from available() and filled by one read. The finally block closes the stream again for
     * the path where reading throws; that IOException reaches the caller.
     */
    final void loadTemplate() throws IOException
    {
        FileInputStream fs = null;
        byte[] buf = null;
        try
        {
            File f = new File(AppContext.getProfileDir(), AppContext.labelsTemplateFile);
            if (!f.exists() || f.isDirectory())
                return;

            fs = new FileInputStream(f);
            buf = new byte[fs.available()];
            fs.read(buf);
            fs.close();

            templateData = buf;
        }
        finally
        {
            if (fs != null)
            {
                try
                {
                    fs.close();
                }
                catch (Exception ex)
                {
                }
            }
        }

    }
    
    /**
     * Returns at once when the printer type is 0. Otherwise a new thread opens the session if
     * needed and prints the item, with its receipt number built using amountFrom as the W value.
     */
    final void printAsync(Basket.ItemRecord itm, long amountFrom, long amountTo, 
                          final Runnable timeth, final Handler han, final boolean nounlock)
    {
        if (AppContext.selectedPrinterType == 0)
            return;
        
        // Final copies so the anonymous Runnable can read the arguments.
        final Basket.ItemRecord item = itm;
        final long amF = amountFrom;
        final long amT = amountTo;
        
        Thread thr = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With nounlock set, the thread takes the lock if it is not already held
                        // and leaves it held after a successful print. Without nounlock, the lock
                        // is released after printing in every case.
                        if (nounlock && !MainController.isLocked())
                            MainController.lock();
                            
                        try
                        {
                            PrinterManager2.PrinterSession printer = getOrOpenPrinter();
                            printer.print(buildReceiptNumber(item, amF), amF, amT);
                        }
                        catch (Exception xe)
                        {
                            // cancel the pending callback
                            if (timeth != null)
                                han.removeCallbacks(timeth);
                            
                            // On failure the lock is released whatever nounlock says, and then the
                            // error dialog is shown.
                            MainController.unlock();
                            Dialogs.showErrorFromException(xe);
                        }
                        
                        if (!nounlock)
                            MainController.unlock();
                    }
                });
        
        thr.start();
    }
    
    /**
     * Unregisters and drops the link, then drops the session reference, so connectPrinter can run
     * again.
     */
    final void closePrinter()
    {
        if (link != null)
        {
            link.unregister();
            link = null;
        }
        
        printer = null;
    }
    
    /**
     * Inner, non-static class, so it reads and clears the enclosing manager's printer field and
     * passes channel calls on to the session's connection.
     */
    private final class DeviceLink extends Channel
    {
        @Override
        void stopIfConnected() {
            if (printer != null) 
                printer.connection.stopIfConnected();
            super.stopIfConnected();
        }

        /**
         * Closes the session's connection and clears the enclosing printer field before closing
         * the link itself.
         */
        @Override
        void close() {
            if (printer != null)
            {
                printer.connection.close();
                printer = null;
            }
            super.close();
        }

        /**
         * Messages go to the current session's connection rather than to this channel; with no
         * session, null is returned and nothing is queued.
         */
        @Override
        Channel.Packet enqueue(Channel.Packet msg){
            PrinterManager2.PrinterSession session = PrinterManager2.this.printer;
            if (session != null)
                return session.connection.enqueue(msg);
            return null;
        }
    }
    
    /**
     * Instances come from the handlers' handleEvent. openPrinter and DeviceLink call through
     * connection, so every session they use must have it set.
     */
    abstract static class PrinterSession
    {
        Channel connection;
        
        abstract void print(Basket.ItemRecord itm, long amountFrom, long amountTo)
            throws Exception;
    }
}
