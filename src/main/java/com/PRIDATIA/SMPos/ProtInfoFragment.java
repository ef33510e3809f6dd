/*
 * Shows a summary screen for one protocol held by a CacheSyncer. It has header actions, buttons
 * that open the protocol data, its checks and its sales, and a table of totals built from the
 * protocol's account state. When printing is allowed, tinted sections follow for each of the two
 * printers whose state shows any activity. Once the view exists, a background task loads the
 * stored checks for the protocol and keeps those within an hour of the time taken from hexKey. If
 * any remain, the header logo's action becomes a menu that reprints up to two of them.
 */
package com.PRIDATIA.SMPos;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.PRIDATIA.SMPos.database.model.Check;

import java.util.ArrayList;
import java.util.List;

final class ProtInfoFragment extends Application.Screen
{
    /**
     * Raw list of Check records. The background task in onViewCreated writes it, and the reprint
     * threads read it, printing at most its first two entries.
     */
    private List checks;
    
    private int headerTextRes;
    
    /**
     * Both printer statuses come from ReceiptPrinter.getStatus and are captured once, when the
     * screen is constructed.
     */
    private RemotePrinter printerOne = null;
    private RemotePrinter printerTwo = null;
    
    private boolean withPrinter;
    
    /**
     * Source of everything the screen shows; its protId and hexKey drive the check lookup.
     */
    private CacheSyncer protocol;
    
    
    ProtInfoFragment(CacheSyncer protocol, int headerTextRes, boolean withPrinter)
    {
        super();
        this.headerTextRes = headerTextRes;
        this.protocol = protocol;
        this.withPrinter = withPrinter;
        
        printerOne = ReceiptPrinter.getStatus(true);
        printerTwo = ReceiptPrinter.getStatus(false);
    }
    
    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        
        try
        {
            v = inflater.inflate(R.layout.prot_info, container, false);
            
            v.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            unregister();
                        }
                    });
            
            // Default logo action opens the protocol dialog with the header text. onViewCreated
            // replaces it when matching checks are found.
            v.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                new ProtocolDialog(((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                            }
                            catch (Exception e)
                            {
                                Dialogs.showErrorFromException(e);
                            }
                        }
                    });

            // Opens the same dialog, but on its PROTOCOL_INFO screen.
            v.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                new ProtocolDialog(ProtocolDialog.Screen.PROTOCOL_INFO, ((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                            }
                            catch (Exception e)
                            {
                                Dialogs.showErrorFromException(e);
                            }
                        }
                    });
            
            ((TextView) v.findViewById(R.id.header_txt_go)).setText(headerTextRes);
            
            
            // Errors from the three navigation buttons are only logged, while the header actions
            // show them in a dialog.
            Button o = (Button) v.findViewById(R.id.prot_openprot);
            o.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                new ProtocolDataFragment(protocol, R.string.to_prot).register();
                            }
                            catch (Exception e)
                            {
                                AppContext.logError(e);
                            }
                        }
                    });
            
            o = (Button) v.findViewById(R.id.prot_checks);
            o.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // A null array means there are no checks, which is reported with
                                // an info dialog instead of opening ProtChecksFragment.
                                CacheSyncer.CheckRef[] a = protocol.getChecks();
                                if (a == null)
                                    Dialogs.showInfo(AppContext.getResourceString(R.string.e_nochecks));
                                else
                                    new ProtChecksFragment(protocol, a, R.string.to_prot, null).register();

                            }
                            catch (Exception e)
                            {
                                AppContext.logError(e);
                            }
                        }
                    });

            o = (Button) v.findViewById(R.id.prot_sales);
            o.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                new SalesFragment(protocol, protocol.getSales()).register();
                            }
                            catch (Exception e)
                            {
                                AppContext.logError(e);
                            }
                        }
                    });
            
            // Totals for the whole protocol come first, taken from the no-argument
            // getAccountState.
            TableLayout t = (TableLayout) v.findViewById(R.id.prot_info_table);
            addSaleRows(protocol.getAccountState(), t);
            
            // Both printer sections share one row background, read from the theme's
            // color_back_checks_other attribute and black if the theme lacks it. The TypedArray is
            // recycled once the color has been read.
            if (ReceiptPrinter.isPrintAllowed())
            {
                // add for printer one
                TypedArray ta = Application.Screen.getActivity().obtainStyledAttributes(new int[] { R.attr.color_back_checks_other });
                int cl = ta.getColor(0, Application.Screen.getActivityResources().getColor(R.color.black));
                ta.recycle();

                // A section is added only if this printer's state has a count in any of the four
                // slots or a positive moneyPut. The slots are tested in the same order addSaleRows
                // lists them.
                CacheSyncer.AccountState a = protocol.getAccountState(true);
                if (a.slots[0].count > 0 || a.slots[1].count > 0 || a.slots[3].count > 0 || a.slots[2].count > 0 || a.moneyPut > 0)
                {
                    // The header row puts the printer label in tv2, leaves tv1 as the layout has
                    // it, and tints every cell.
                    TableRow row = (TableRow) Application.Screen.getActivity().getLayoutInflater().inflate(R.layout.prot_info_item, t, false);
                    ((TextView) row.findViewById(R.id.tv2)).setText(AppContext.getResourceString(R.string.printsel_printer1));
                    for (int ii = 0; ii < row.getChildCount(); ii++)
                        row.getChildAt(ii).setBackgroundColor(cl);
                    t.addView(row);
                    
                    addSaleRows(a, t);
                }

                // add for printer two
                a = protocol.getAccountState(false);
                // Same test and layout for the second printer, whose state comes from
                // getAccountState(false).
                if (a.slots[0].count > 0 || a.slots[1].count > 0 || a.slots[3].count > 0 || a.slots[2].count > 0 || a.moneyPut > 0)
                {
                    TableRow row = (TableRow) Application.Screen.getActivity().getLayoutInflater().inflate(R.layout.prot_info_item, t, false);
                    ((TextView) row.findViewById(R.id.tv2)).setText(AppContext.getResourceString(R.string.printsel_printer2));
                    for (int ii = 0; ii < row.getChildCount(); ii++)
                        row.getChildAt(ii).setBackgroundColor(cl);
                    t.addView(row);

                    addSaleRows(a, t);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure shows a dialog. The view is returned as far as it was built, or null if
            // inflation itself failed.
            Dialogs.showErrorFromException(e);
        }
        return v;
    }
    
    
    /**
     * The lookup runs on AsyncTask's shared background executor, so the database query stays off
     * the calling thread.
     */
    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState)
    {
        
        Runnable thr = new Runnable() {
                    @Override
                    public void run()
                    {
                        // Holds every record whose protocol id matches, before any time filtering;
                        // each onViewCreated call replaces it.
                        checks = AppContext.checkDatabase.getCheckDao().findByProtocolId(protocol.protId);
                        
                        if (!checks.isEmpty())
                            try
                            {
                                // keep only records within an hour of the protocol time
                                long ms = StringUtils.toMillis(Integer.valueOf(protocol.hexKey.substring(0, 8), 16));
                                // The first eight hex digits of hexKey are parsed as an int. A
                                // value above 7FFFFFFF, or a key shorter than eight characters,
                                // throws; that is caught below and leaves the list unfiltered.
                                // Filtering works on a copy because removing from the list being
                                // iterated would break the loop. A check exactly 3,600,000 ms away
                                // is kept, and one 3,600,001 ms away is removed.
                                List<Check> tmpList = new ArrayList(checks);
                                for (Check chk : (List<Check>) checks)
                                {
                                    if (Math.abs(chk.checkDate - ms) > 3600000)
                                        tmpList.remove(chk);
                                }
                                // The filtered copy replaces checks, so the reprint menu sees only
                                // the records that passed.
                                checks = tmpList;
                            }
                            catch (Exception xe)
                            {
                                Log.e("ProtInfo", "Error while discarding excessive prots: ", xe);
                            }
                        
                        // With matches, the logo opens a popup with a reprint item and a help
                        // item. Without them, the logo keeps the dialog action set in createView.
                        if (!checks.isEmpty())
                        {
                            Log.d("SMPos DB", "Found report records in number of " + checks.size());
                            view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v)
                                        {
                                            try
                                            {
                                                PopupMenu popup = new PopupMenu(Application.Screen.getActivity(), getScreenView().findViewById(R.id.header_logo));
                                                Menu menu = popup.getMenu();
                                                menu.add(0, R.id.button1, 0, R.string.ids_printreportcopy);
                                                menu.add(0, R.id.menu_help, 0, R.string.menu_help);
                                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                            @Override
                                                            public boolean onMenuItemClick(MenuItem item)
                                                            {
                                                                return handleMenuItem(item);
                                                            }
                                                        });
                                                popup.show();
                                            }
                                            catch (Exception e)
                                            {
                                                Dialogs.showErrorFromException(e);
                                            }
                                        }
                                    });
                        }
                        else
                            Log.d("SMPos DB", "Z reports not found. ProtId: " + protocol.protId);
                    }
                };
        AsyncTask.execute(thr);
    }
    
    /**
     * Logs the item id, then either prints copies or opens the help dialog. Every path returns
     * false, the handled ones included.
     */
    private final boolean handleMenuItem(MenuItem item)
    {
        try
        {
            AppContext.logDebug("" + item.getItemId());
            switch (item.getItemId())
            {
            case R.id.button1:
            {
                // Both runnables go to runOnSelectedPrinter and differ only in the flag passed to
                // printCheck. Each starts its own thread, so printing does not run on the caller's
                // thread. Each prints the first check and, if present, the second; failures are
                // only logged.
                ReceiptPrinter.runOnSelectedPrinter(
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                Thread th2 = new Thread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    ReceiptPrinter.printCheck((Check) checks.get(0), true);
                                                    if (checks.size() > 1)
                                                        ReceiptPrinter.printCheck((Check) checks.get(1), true);
                                                }
                                                catch (Exception xe)
                                                {
                                                    AppContext.logError(xe);
                                                }
                                            }
                                        });
                                th2.start();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                Thread th2 = new Thread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    ReceiptPrinter.printCheck((Check) checks.get(0), false);
                                                    if (checks.size() > 1)
                                                        ReceiptPrinter.printCheck((Check) checks.get(1), false);
                                                }
                                                catch (Exception xe)
                                                {
                                                    AppContext.logError(xe);
                                                }
                                            }
                                        });
                                th2.start();
                            }
                        }
                        );
            }
            break;

            case R.id.menu_help:
                // Help shows the same dialog the logo opened before its action was replaced.
                new ProtocolDialog(((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                break;

            default:
                return false;
            }
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
        return false;
    }
    
    
    /**
     * Appends one row with the label in tv1 and the value in tv2. A null value, as for a begin
     * date of 0, leaves tv2 empty because TextView treats null text as empty.
     */
    private final void addInfoRow(String a1, String a2, TableLayout lay)
    {
        View v = (TableRow) Application.Screen.getActivity().getLayoutInflater().inflate(R.layout.prot_info_item, lay, false);
        ((TextView) v.findViewById(R.id.tv1)).setText(a1);
        ((TextView) v.findViewById(R.id.tv2)).setText(a2);
        lay.addView(v);
    }
    
    /**
     * Appends the rows for one account state. The begin date comes from the protocol, not from a,
     * so it repeats in every printer section. The slot 0 count row always appears, while slots 1,
     * 3 and 2 get rows only when their count is positive. Within a slot, a payment row appears
     * only for a positive amount.
     */
    private final void addSaleRows(CacheSyncer.AccountState a, TableLayout lay)
    {
        String sDate = null;
        // A begin date of 0 means none; the row is still added, with an empty value.
        if (protocol.beginDate != 0)
            sDate = StringUtils.formatDateTime(StringUtils.toMillis(protocol.beginDate));
        addInfoRow(Application.Screen.getActivityString(R.string.begin_date), sDate, lay);

        addInfoRow(Application.Screen.getActivityString(R.string.safe_money), StringUtils.formatMoney(a.safeMoney), lay);
        addInfoRow(Application.Screen.getActivityString(R.string.money_put), StringUtils.formatMoney(a.moneyPut), lay);
        addInfoRow(Application.Screen.getActivityString(R.string.money_puts), "" + a.putCount, lay);
        addInfoRow(Application.Screen.getActivityString(R.string.money_took), StringUtils.formatMoney(a.moneyTook), lay);
        addInfoRow(Application.Screen.getActivityString(R.string.money_tooks), "" + a.tookCount, lay);
        addInfoRow(Application.Screen.getActivityString(R.string.money_discounts), StringUtils.formatMoney(a.discounts), lay);
        // Slot 0 is labelled saled_checks, and its count is shown even when zero.
        addInfoRow(Application.Screen.getActivityString(R.string.saled_checks), "" + a.slots[0].count, lay);
        if (a.slots[0].cash > 0)
            addInfoRow(FiscalReportBase.labelFor(R.string.cash), StringUtils.formatMoney(a.slots[0].cash), lay);
        if (a.slots[0].card > 0)
            addInfoRow(FiscalReportBase.labelFor(R.string.card), StringUtils.formatMoney(a.slots[0].card), lay);
        if (a.slots[0].check > 0)
            addInfoRow(FiscalReportBase.labelFor(R.string.check), StringUtils.formatMoney(a.slots[0].check), lay);
        if (a.slots[0].credit > 0)
            addInfoRow(FiscalReportBase.labelFor(R.string.credit), StringUtils.formatMoney(a.slots[0].credit), lay);
        if (a.slots[0].other > 0)
            addInfoRow(FiscalReportBase.labelFor(R.string.other), StringUtils.formatMoney(a.slots[0].other), lay);
        // Slot 1 is labelled saled_refundchecks.
        if (a.slots[1].count > 0)
        {
            addInfoRow(Application.Screen.getActivityString(R.string.saled_refundchecks), "" + a.slots[1].count, lay);
            if (a.slots[1].cash > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.cash), StringUtils.formatMoney(a.slots[1].cash), lay);
            if (a.slots[1].card > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.card), StringUtils.formatMoney(a.slots[1].card), lay);
            if (a.slots[1].check > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.check), StringUtils.formatMoney(a.slots[1].check), lay);
            if (a.slots[1].credit > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.credit), StringUtils.formatMoney(a.slots[1].credit), lay);
            if (a.slots[1].other > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.other), StringUtils.formatMoney(a.slots[1].other), lay);
        }

        // Slot 3 comes before slot 2 and is labelled buyed_checks.
        if (a.slots[3].count > 0)
        {
            addInfoRow(Application.Screen.getActivityString(R.string.buyed_checks), "" + a.slots[3].count, lay);
            if (a.slots[3].cash > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.cash), StringUtils.formatMoney(a.slots[3].cash), lay);
            if (a.slots[3].card > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.card), StringUtils.formatMoney(a.slots[3].card), lay);
            if (a.slots[3].check > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.check), StringUtils.formatMoney(a.slots[3].check), lay);
            if (a.slots[3].credit > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.credit), StringUtils.formatMoney(a.slots[3].credit), lay);
            if (a.slots[3].other > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.other), StringUtils.formatMoney(a.slots[3].other), lay);
        }

        // Slot 2 is listed last, labelled buyed_refundchecks.
        if (a.slots[2].count > 0)
        {
            addInfoRow(Application.Screen.getActivityString(R.string.buyed_refundchecks), "" + a.slots[2].count, lay);
            if (a.slots[2].cash > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.cash), StringUtils.formatMoney(a.slots[2].cash), lay);
            if (a.slots[2].card > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.card), StringUtils.formatMoney(a.slots[2].card), lay);
            if (a.slots[2].check > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.check), StringUtils.formatMoney(a.slots[2].check), lay);
            if (a.slots[2].credit > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.credit), StringUtils.formatMoney(a.slots[2].credit), lay);
            if (a.slots[2].other > 0)
                addInfoRow(FiscalReportBase.labelFor(R.string.other), StringUtils.formatMoney(a.slots[2].other), lay);
        }
    }
}
