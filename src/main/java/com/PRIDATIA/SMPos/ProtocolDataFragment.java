/*
 * Lists the records of a protocol log (a CacheSyncer) and, for a selected part of it, can print
 * stored checks, print a document or start a refund built from those records. The RecordAdapter
 * fills the list by asking describeRecord for a label and a detail string for each record. When a
 * selection is shown, onViewCreated starts a background lookup for saved checks. If it finds any,
 * it replaces the header logo click with a popup whose print entry goes through handleMenuItem.
 * The refund button leads to createRefund, which replays the selected records into
 * AppContext.checkSession.
 */
package com.PRIDATIA.SMPos;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.PRIDATIA.SMPos.database.model.Check;

import java.util.ArrayList;
import java.util.List;

// Shows the records of a protocol or of a selected part of it
final class ProtocolDataFragment extends Application.Screen {

    /**
     * The log whose records are listed. Every record lookup in this class goes through its
     * getRecord.
     */
    private CacheSyncer protocol;
    /**
     * The chosen part of the protocol, or null to show the whole log. Its indices map list
     * positions to record numbers in protocol, its count is the list length, and a nonzero mode
     * rewrites payment subtypes in RecordAdapter.getItem.
     */
    private CacheSyncer.CheckRef selection;
    /**
     * String resource id placed in header_txt_go by onViewCreated.
     */
    private int titleRes;
    /**
     * Set in onViewCreated when the whole log shown is the live check session, so RecordAdapter
     * lists the newest record first.
     */
    private boolean reversed = false;
    /**
     * Filled from a background lookup in onViewCreated and stays null when no selection is shown.
     * The print handlers read it, and they become reachable only after a non-empty result.
     */
    private List checks;

    /**
     * Shows the whole protocol, since selection stays null.
     */
    ProtocolDataFragment(CacheSyncer log, int titleId) {
        selection = null;
        titleRes = titleId;
        protocol = log;
    }

    /**
     * Shows only the records picked by sel. This also turns on the check lookup and, for
     * selections longer than two records, the print or refund buttons.
     */
    ProtocolDataFragment(CacheSyncer log, CacheSyncer.CheckRef sel, int titleId) {
        titleRes = titleId;
        protocol = log;
        selection = sel;
    }

    /**
     * Inflates prot_data without attaching it to cont, since the framework attaches it. If
     * inflation fails, the error is shown and null is returned.
     */
    @Override
    public final View createView(LayoutInflater inf, ViewGroup cont, Bundle icicle) {
        try {
            return inf.inflate(R.layout.prot_data, cont, false);
        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
            return null;
        }
    }

    /**
     * Handles the popup menu built in onViewCreated. It returns false on every path, including
     * after an exception, which is only logged.
     */
    private boolean handleMenuItem(MenuItem item) {
        try {
            // Logs the numeric id of the chosen item.
            AppContext.logDebug(item.getItemId() + "");
            switch (item.getItemId()) {
                // Print-copy entry. runOnSelectedPrinter receives two runnables that differ only
                // in the flag passed to printCheck, and it decides which one runs. Each runnable
                // prints on a new thread so the UI thread is not held.
                case R.id.button1:
                    ReceiptPrinter.runOnSelectedPrinter(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ReceiptPrinter.printCheck((Check) checks.get(0), true);
                                        // At most the first two checks from the lookup are
                                        // printed. A lookup that returned three checks still
                                        // prints only checks.get(0) and checks.get(1).
                                        if (checks.size() > 1) ReceiptPrinter.printCheck((Check) checks.get(1), true);
                                    } catch (Exception e) {
                                        AppContext.logError(e);
                                    }
                                }
                            }).start();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ReceiptPrinter.printCheck((Check) checks.get(0), false);
                                        if (checks.size() > 1) ReceiptPrinter.printCheck((Check) checks.get(1), false);
                                    } catch (Exception e) {
                                        AppContext.logError(e);
                                    }
                                }
                            }).start();
                        }
                    });
                    break;
                // Help opens the same ProtocolDialog as the logo click before any lookup, using
                // the current header text.
                case R.id.menu_help:
                    new ProtocolDialog(((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                    break;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
        // Returning false tells PopupMenu the click was not consumed.
        return false;
    }

    /**
     * Wires the header buttons, starts the check lookup for a selection, sets up the list and
     * adapter, and shows action buttons that depend on the first selected record. Any failure
     * during setup is shown as an error dialog.
     */
    @Override
    public final void onViewCreated(final View view, Bundle icicle) {
        try {
            view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unregister();
                }
            });
            view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new ProtocolDialog(((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                    } catch (Exception e) {
                        Dialogs.showErrorFromException(e);
                    }
                }
            });
            // The lookup needs both a selection and a protocol, because its key is the protocol id
            // plus the date of the first selected record.
            if (selection != null && protocol != null) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on AsyncTask's shared background executor, so the database call
                        // stays off the UI thread.
                        final List found = AppContext.checkDatabase.getCheckDao().findByProtocolIdAndDate(
                                protocol.protocolId, protocol.getRecord(selection.indices[0]).date);
                        // With no match, checks stays null and the logo keeps its plain dialog
                        // click, so the print entry can never be reached.
                        if (!found.isEmpty()) {
                            Log.d("SMPos DB", "Found report records in number of " + found.size());
                            final Check check = (Check) found.get(0);
                            // The results are handed back through view.post, so checks,
                            // AppContext.currentCheck and the new listener are all set on the UI
                            // thread. The first found check becomes the current check.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    checks = found;
                                    AppContext.currentCheck = check;
                                    // Replaces the earlier logo listener with a popup that has two
                                    // entries, print copy (button1) and help (menu_help). Both are
                                    // routed to handleMenuItem.
                                    view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                PopupMenu menu = new PopupMenu(getActivity(), getScreenView().findViewById(R.id.header_logo));
                                                Menu menu1 = menu.getMenu();
                                                menu1.add(0, R.id.button1, 0, R.string.ids_printcopy);
                                                menu1.add(0, R.id.menu_help, 0, R.string.menu_help);
                                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        return handleMenuItem(item);
                                                    }
                                                });
                                                menu.show();
                                            } catch (Exception e) {
                                                Dialogs.showErrorFromException(e);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Log.d("SMPos DB", "Check record not found. ProtId: "
                                    + protocol.protocolId
                                    + " Check Begin dateTime: "
                                    + protocol.getRecord(selection.indices[0]).date);
                        }
                    }
                });
            }

            // The header button opens ProtocolDialog on its PROTOCOL_DATA screen with the current
            // header text.
            view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new ProtocolDialog(ProtocolDialog.Screen.PROTOCOL_DATA,
                                ((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
                    } catch (Exception e) {
                        Dialogs.showErrorFromException(e);
                    }
                }
            });
            ((TextView) view.findViewById(R.id.header_txt_go)).setText(titleRes);

            // The list's adapter reads selection, protocol and reversed from this fragment, so
            // reversed has to be set before the adapter is created.
            final ListView list = (ListView) view.findViewById(R.id.protlist);
            // Compares identity, not content, so only the live check session object is listed in
            // reverse.
            if (protocol != null && protocol == AppContext.checkSession) reversed = true;
            final RecordAdapter adapter = new RecordAdapter();
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    adapter.notifyDataSetChanged();
                }
            });
            list.setAdapter(adapter);
            // A tap on a row shows either a QR view or a text summary for the record under it.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {
                        final CacheSyncer.Barcode br = adapter.getItem(position);
                        // Records of type 37 with subtype 5 or 6 open showCheckQr on their text,
                        // and the third argument is true only for subtype 5. Every other record
                        // falls through to the message below.
                        if ((br.type == 37) && ((br.subtype == 5) || (br.subtype == 6))) {
                            FiscalReportBase.showCheckQr(br.text, false, br.subtype == 5, null);
                            return;
                        }
                        // Reuses describeRecord so that the dialog shows the same label and detail
                        // as the row, with the record date added.
                        Pair p = describeRecord(br);
                        Dialogs.showMessage(getActivityString(R.string.record_type) + ": " + (String) p.first
                                + "\n" + (String) p.second
                                + "\n" + getActivityString(R.string.record_date) + ": " + StringUtils.formatDateTime(br.date));
                    } catch (Exception e) {
                        AppContext.logError(e);
                    }
                }
            });
            // Becomes true only when a button below is made visible, so the protbuttons container
            // stays hidden otherwise.
            boolean active = false;
            // Buttons appear only for selections of more than two records, and the type of the
            // first selected record decides which one. For example, a selection whose first record
            // has type 32 and refundFlag 1 shows no buttons at all.
            if (selection != null && selection.count > 2) {
                CacheSyncer.Barcode br = protocol.getRecord(selection.indices[0]);
                View view2;
                // Type 64 opens the print button, and type 32 with refundFlag 0 opens the refund
                // button. Any other type leaves active false.
                switch (br.type) {
                    case 64:
                        view2 = view.findViewById(R.id.prot_printcheck);
                        view2.setVisibility(View.VISIBLE);
                        view2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The check is repeated at click time, and all selected
                                    // records are then collected in selection order, including the
                                    // first one.
                                    if (selection != null && selection.count > 2) {
                                        ArrayList<CacheSyncer.Barcode> items = new ArrayList<CacheSyncer.Barcode>();
                                        for (int i = 0; i < selection.count; i++)
                                            items.add(protocol.getRecord(selection.indices[i]));
                                        // The records are loaded into a fresh ActionGate and
                                        // printed with printBoth(2).
                                        ActionGate s = new ActionGate();
                                        s.importRecords(items);
                                        s.printBoth(2);
                                    }
                                } catch (Exception e) {
                                    Dialogs.showErrorFromException(e);
                                }
                            }
                        });
                        active = true;
                        break;
                    case 32:
                        // Only a check whose refundFlag is 0 can start a refund from here.
                        if (br.refundFlag == 0) {
                            view2 = view.findViewById(R.id.prot_dorefund);
                            view2.setVisibility(View.VISIBLE);
                            view2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // If runWhenFree returns false, createRefund is called here
                                    // directly. If it returns true, only the runnable passed to it
                                    // can start the refund.
                                    if (!AppContext.currentScreen.runWhenFree(7, new Runnable() {
                                        @Override
                                        public void run() {
                                            createRefund();
                                        }
                                    })) {
                                        createRefund();
                                    }
                                }
                            });
                            active = true;
                        }
                        break;
                }
            }
            // The container is opened only after a button inside it was made visible.
            if (active) view.findViewById(R.id.protbuttons).setVisibility(View.VISIBLE);
            // The superclass call comes last, after every listener and the adapter are in place.
            super.onViewCreated(view, icicle);
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
    }

    /**
     * Rebuilds the selected check as a new check in AppContext.checkSession with three passes over
     * the selection. The first pass validates items, the second replays the check lines, and the
     * third adds info lines. After that, the current item and the status text are refreshed no
     * matter the outcome.
     */
    void createRefund() {
        try {
            // Silently does nothing for a missing selection or one of two records or fewer, which
            // matches the condition that shows the refund button.
            if (selection == null || selection.count <= 2) return;
            // Refuses to start while checkSession still has an open check, and the resource
            // message is shown as the error.
            if (AppContext.checkSession.hasOpenCheck)
                throw new Exception(AppContext.getResourceString(R.string.e_closeallchecks));

            // check items availability
            for (int i = 0; i < selection.count; i++) {
                // Checks every type 1 record before any change is made, so a missing item aborts
                // the refund before beginCheck runs and the session is left untouched.
                CacheSyncer.Barcode br = protocol.getRecord(selection.indices[i]);
                if ((br.type == 1) &&
                        (AppContext.sessionManager.findById(br.itemId) == null)) {
                    throw new Exception(AppContext.getResourceString(R.string.good_not_found)
                            + " " + br.itemId);
                }
            }

            // The second pass replays records in order until the break below. It calls the
            // checkSession method that matches each record type, and any type not listed is
            // skipped.
            for (int i = 0; i < selection.count; i++) {
                CacheSyncer.Barcode br = protocol.getRecord(selection.indices[i]);
                // payment records end the part that is repeated
                if ((br.type >= 10) && (br.type <= 14)) break;
                switch (br.type) {
                    case 32:
                        // A type 32 record opens the new check through beginCheck(0L, 1).
                        AppContext.checkSession.beginCheck(0L, 1);
                        break;
                    case 1:
                        Basket.ItemRecord item = AppContext.sessionManager.findById(br.itemId);
                        if (item == null)
                            throw new Exception(AppContext.getResourceString(R.string.good_not_found)
                                    + " " + br.itemId);
                        // The recorded price is handed to addItem through stock on the
                        // looked-up item.
                        item.stock = br.price;
                        AppContext.checkSession.addItem(item, br.quantity);
                        break;
                    case 2:
                        // Type 2 records are passed on with their item id, quantity and price as
                        // recorded, with no item lookup.
                        AppContext.checkSession.addSale(br.itemId, br.quantity, br.price);
                        break;
                    case 3:
                        AppContext.checkSession.addDiscountPercent(br.percent, null);
                        break;
                    case 4:
                        AppContext.checkSession.addDiscountSum(br.sum, br.subtype, null, br.unitA, br.unitB);
                        break;
                    case 5:
                        AppContext.checkSession.addMarkupPercent(br.percent, null);
                        break;
                    case 6:
                        AppContext.checkSession.addMarkupSum(br.sum, br.subtype, null, br.unitA, br.unitB);
                        break;
                    case 7:
                        AppContext.checkSession.addPromotion();
                        break;
                    case 8:
                        // Type 8 looks at the record just before it. The cancelLast call is
                        // skipped when that record has subtype 4, or when it has type 16 while the
                        // functionality mask starts with "2217-".
                        CacheSyncer.Barcode prevBr = protocol.getRecord(selection.indices[i - 1]);
                        if ((prevBr.subtype == 4) ||
                                ((prevBr.type == 16)
                                        && (AppContext.additionalFunctionalityMask.startsWith("2217-"))))
                            break;
                        AppContext.checkSession.cancelLast();
                        break;
                    case 16:
                        // Under the "2217-" mask, type 16 records are not replayed. That is also
                        // why a following type 8 is skipped above, because there is nothing for it
                        // to cancel.
                        if (!AppContext.additionalFunctionalityMask.startsWith("2217-"))
                            AppContext.checkSession.addPaymentDiscount(br.counter, br.extraB, br.sum);
                        break;
                }
            }
            // The third pass scans the whole selection, including records after the point where
            // the second pass stopped, and adds the text of each type 12 record as an info line
            // with code 35.
            for (int i = 0; i < selection.count; i++) {
                CacheSyncer.Barcode br = protocol.getRecord(selection.indices[i]);
                if (br.type == 12)
                    AppContext.checkSession.addInfo((byte) 35, br.text);
            }
            // Reached only when every pass succeeded. Any exception thrown earlier skips this and
            // is shown as an error dialog instead.
            Dialogs.showInfo(AppContext.getResourceString(R.string.idq_refundCreated));
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }

        // Runs after both success and failure so that the main screen reflects the session. Errors
        // here are ignored.
        try {
            MainController.applyCurrentItem();
            MainController.setStatusText("");
        } catch (Exception e) {
        }
    }

    /**
     * Adapter for the protocol list. It maps list positions to protocol records either through the
     * selection, in reverse order, or one to one.
     */
    final private class RecordAdapter extends BaseAdapter {

        /**
         * A selection limits the list to its count. Otherwise every record of the protocol is
         * listed.
         */
        @Override
        public final int getCount() {
            if (selection != null)
                return selection.count;
            else
                return protocol.recordCount;
        }

        /**
         * With a selection, the position is looked up in selection.indices. Without one, it
         * indexes the protocol directly, reversed for the live check session.
         */
        @Override
        public final CacheSyncer.Barcode getItem(int position) {
            if (selection != null) {
                CacheSyncer.Barcode br = (protocol.getRecord(selection.indices[position]));
                // A nonzero mode writes mode minus 1 into the subtype of sale and payment records,
                // and describeRecord prints that as "#" plus subtype plus 1. For example, mode 3
                // sets subtype 2, which shows as "#3".
                if (selection.mode != 0) {
                    switch (br.type) {
                        case 34:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            br.subtype = (byte) (selection.mode - 1);
                            break;
                    }
                }
                return br;
            }
            // Newest record first. With recordCount 10, position 0 returns record 9 and position 9
            // returns record 0.
            if (reversed)
                return protocol.getRecord(protocol.recordCount - position - 1);
            return protocol.getRecord(position);
        }

        /**
         * Rows have no stable ids, so the position serves as the id.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Fills one row from the two strings of describeRecord. If that fails, the error is logged
         * and the view is returned unfilled.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Reuses a recycled row when the list offers one, and inflates prot_data_item
                // otherwise.
                if (convertView == null)
                    convertView = Application.Screen.getActivity().getLayoutInflater().inflate(R.layout.prot_data_item, parent, false);
                // This goes through getItem, so the selection mode rewrite and the reversed order
                // are already applied.
                CacheSyncer.Barcode br = getItem(position);
                Pair d = describeRecord(br);
                ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText((String) d.first);
                ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText((String) d.second);
            } catch (Exception e) {
                AppContext.logError(e);
            }
            return convertView;
        }
    }

    /**
     * Turns one record into a pair of strings, a type label and a detail line, which are used by
     * both the list rows and the tap dialog. The record type selects the label resource and the
     * fields shown, and any type not handled falls to the unknown label with the raw type number
     * as detail.
     */
    Pair describeRecord(CacheSyncer.Barcode br) {

        // Both strings start empty, so a case that sets only str1, such as type 65, returns an
        // empty detail.
        String str1 = "", str2 = "";
        Basket.ItemRecord item;
        String name;
        // Item records of types 1, 2 and 66 look up the item name, and show the s_artnotinlist
        // text when the lookup returns null.
        switch (br.type) {
            case 32:
                str1 = getActivityString(R.string.i_begincheck);
                str2 = ((br.refundFlag == 1) ? (getActivityString(R.string.i_refund) + " ") : "")
                        + StringUtils.formatDateTime(br.date);
                break;
            case 33:
                str1 = getActivityString(R.string.i_endcheck);
                str2 = "" + br.endCode + " " + StringUtils.formatDateTime(br.date);
                break;
            case 1:
                item = AppContext.sessionManager.findById(br.itemId);
                name = (item == null) ? getActivityString(R.string.s_artnotinlist) : item.name;
                str1 = getActivityString(R.string.i_artplus);
                str2 = "[" + br.itemId + "]\"" + name + "\" " + StringUtils.formatLine(br.quantity, br.price);
                break;
            case 2:
                item = AppContext.sessionManager.findById(br.itemId);
                name = (item == null) ? getActivityString(R.string.s_artnotinlist) : item.name;
                str1 = getActivityString(R.string.i_artminus);
                str2 = "[" + br.itemId + "]\"" + name + "\" " + StringUtils.formatLine(br.quantity, br.price);
                break;
            case 34:
                str1 = getActivityString(R.string.i_saledart);
                str2 = "" + br.itemId + " " + StringUtils.formatSaleLine(br.price, br.amount, br.sum);
                // A discount amount is appended only when it is positive.
                if (br.discountSum > 0)
                    str2 += getActivityString(R.string.i_discount) + " " + StringUtils.formatMoney(br.discountSum);
                // The byte subtype is masked to 0 to 255. For example, a stored byte of -1 shows
                // as "#255".
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype & 0xFF);
                break;
            case 4:
                switch (br.subtype) {
                    case 1:
                        str1 = getActivityString(R.string.pd_discountrounding);
                        break;
                    case 4:
                        str1 = AppContext.getResourceString(R.string.disc_kyivCard);
                        break;
                    default:
                        str1 = getActivityString(R.string.disc_sum);
                }
                str2 = StringUtils.formatMoney(br.sum);
                break;
            case 3:
                str1 = getActivityString(R.string.disc_perc);
                str2 = StringUtils.formatPercent(br.percent) + "%";
                break;
            case 6:
                str1 = (br.subtype == 1) ? getActivityString(R.string.pd_markuprounding) : getActivityString(R.string.markup_sum);
                str2 = StringUtils.formatMoney(br.sum);
                break;
            case 5:
                str1 = getActivityString(R.string.markup_perc);
                str2 = StringUtils.formatPercent(br.percent) + "%";
                break;
            case 7:
                str1 = getActivityString(R.string.p_ps);
                str2 = getActivityString(R.string.i_prom);
                break;
            // Payment records add a "#" number only when ReceiptPrinter allows printing, shown as
            // subtype plus 1, so subtype 0 shows as "#1".
            case 10:
                str1 = getActivityString(R.string.i_paycash);
                str2 = StringUtils.formatMoney(br.sum);
                // This is where the mode rewrite from RecordAdapter.getItem becomes visible in the
                // text.
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                if (br.changeSum > 0) str2 += " " + getActivityString(R.string.change) + ": " + StringUtils.formatMoney(br.changeSum);
                break;
            case 11:
                str1 = getActivityString(R.string.i_paycheck);
                str2 = StringUtils.formatMoney(br.sum);
                if (br.quantity != 0) str2 += " [" + br.quantity + "]";
                if ((br.text != null) && !br.text.isEmpty()) str2 += " <" + br.text + ">";
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            case 12:
                str1 = getActivityString(R.string.i_paycard);
                str2 = StringUtils.formatMoney(br.sum);
                if (br.quantity != 0) str2 += " [" + br.quantity + "]";
                // Only card payments pass their text through maskCard. The other payment types
                // show the text as stored.
                if ((br.text != null) && !br.text.isEmpty())
                    str2 += " <" + StringUtils.maskCard(br.text) + ">";
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            case 13:
                str1 = getActivityString(R.string.i_paycredit);
                str2 = StringUtils.formatMoney(br.sum);
                if (br.quantity != 0) str2 += " [" + br.quantity + "]";
                if ((br.text != null) && !br.text.isEmpty()) str2 += " <" + br.text + ">";
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            case 14:
                str1 = getActivityString(R.string.i_payother);
                str2 = StringUtils.formatMoney(br.sum);
                if ((br.text != null) && !br.text.isEmpty()) str2 += " <" + br.text + ">";
                if (br.quantity != 0) str2 += " [" + br.quantity + "]";
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            // Shows counter and extraB, the same two fields that createRefund passes to
            // addPaymentDiscount.
            case 16:
                str1 = getActivityString(R.string.i_paydisc);
                str2 = "" + br.counter + " " + br.extraB;
                break;
            case 48:
                str1 = getActivityString(R.string.i_cashierin);
                str2 = getActivityString(R.string.i_cashierid) + " " + br.cashierId + " " + StringUtils.formatDateTime(br.date);
                break;
            case 49:
                str1 = getActivityString(R.string.i_cashierout);
                str2 = StringUtils.formatDateTime(br.date);
                break;
            case 8:
                str1 = getActivityString(R.string.i_cancel);
                str2 = getActivityString(R.string.i_cancel_last);
                break;
            case 9:
                str1 = getActivityString(R.string.i_cancel);
                str2 = getActivityString(R.string.i_cancel_all);
                break;

            case 35:
                str1 = getActivityString(R.string.i_moneyin);
                str2 = StringUtils.formatMoney(br.sum);
                str2 += " " + StringUtils.formatDateTime(br.date);
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            case 36:
                str1 = getActivityString(R.string.i_moneyout);
                str2 = StringUtils.formatMoney(br.sum);
                str2 += " " + StringUtils.formatDateTime(br.date);
                if (ReceiptPrinter.isPrintAllowed()) str2 += " #" + (br.subtype + 1);
                break;
            case 70:
                str1 = getActivityString(R.string.i_editart);
                str2 = "[" + br.itemId + "] " + br.text;
                break;
            case 127:
                str1 = getActivityString(R.string.i_systemcall);
                str2 = "[" + br.subtype + "] " + br.quantity;
                break;
            // Tabs in the text are replaced by spaces so the detail stays on one row. The same is
            // done for type 38.
            case 37:
                str1 = getActivityString(R.string.i_comm);
                str2 = "[" + br.subtype + "] " +
                        StringUtils.formatDateTime(br.date) + " " +
                        br.text.replace('\t', ' ');
                break;
            case 38:
                str1 = getActivityString(R.string.i_systeminfo);
                str2 = "[" + br.subtype + "] " +
                        StringUtils.formatDateTime(br.date) + " " +
                        br.text.replace('\t', ' ');
                break;

            case 50:
                str1 = getActivityString(R.string.i_workbegin);
                str2 = StringUtils.formatDateTime(br.date);
                break;
            case 51:
                str1 = getActivityString(R.string.i_workend);
                str2 = StringUtils.formatDateTime(br.date);
                break;

            case 39:
                str1 = getActivityString(R.string.i_checkchoose);
                str2 = getActivityString(R.string.i_checkid) + " " + (br.checkId + 1);
                break;
            // The first inner switch picks a label from the subtype. Subtypes outside 0 to 16
            // leave m null, and string concatenation then writes it as "null".
            case 52:
                str1 = getActivityString(R.string.i_interchange);
                String m;
                switch (br.subtype) {
                    case 0:
                        m = getActivityString(R.string.i_sum);
                        break;
                    case 1:
                        m = getActivityString(R.string.discount);
                        break;
                    case 2:
                        m = getActivityString(R.string.i_vitorg);
                        break;
                    case 3:
                        m = getActivityString(R.string.i_refunds);
                        break;
                    case 4:
                        m = getActivityString(R.string.pd_cash);
                        break;
                    case 5:
                        m = getActivityString(R.string.pd_check);
                        break;
                    case 6:
                        m = getActivityString(R.string.pd_card);
                        break;
                    case 7:
                        m = getActivityString(R.string.pd_credit);
                        break;
                    case 8:
                        m = getActivityString(R.string.pd_other);
                        break;
                    case 9:
                        m = getActivityString(R.string.i_cashin);
                        break;
                    case 10:
                        m = getActivityString(R.string.i_cashout);
                        break;
                    case 11:
                        m = getActivityString(R.string.i_safe);
                        break;

                    case 12:
                        m = getActivityString(R.string.i_salechecks);
                        break;
                    case 13:
                        m = getActivityString(R.string.i_refundchecks);
                        break;
                    case 14:
                        m = getActivityString(R.string.i_cancelchecks);
                        break;
                    case 15:
                        m = getActivityString(R.string.i_begin);
                        break;
                    case 16:
                        m = getActivityString(R.string.i_end);
                        break;
                    default:
                        m = null;
                        break;
                }
                // The second inner switch picks the value shown with that label. Subtypes 12 to 14
                // show the quantity, 15 and 16 show the date, and all others show the sum as
                // money.
                switch (br.subtype) {
                    case 12:
                    case 13:
                    case 14:
                        str2 = m + " " + br.quantity;
                        break;
                    case 15:
                    case 16:
                        str2 = m + " " + StringUtils.formatDateTime(br.date);
                        break;
                    default:
                        str2 = m + " " + StringUtils.formatMoney(br.sum);
                        break;
                }
                break;

            // documents
            case 64:
                // Document start. ActionGate.typeName gives the document type name, and the text
                // is appended only when it is not null.
                str1 = getActivityString(R.string.i_docbegin);
                str2 = ActionGate.typeName(br.docType) + " " + StringUtils.formatDateTime(br.date);
                if (br.text != null) str2 = str2 + " " + br.text;
                break;
            case 65:
                str1 = getActivityString(R.string.i_docend);
                break;
            case 66:
                item = AppContext.sessionManager.findById(br.itemId);
                name = (item == null) ? getActivityString(R.string.s_artnotinlist) : item.name;
                str1 = getActivityString(R.string.i_artmove);
                str2 = "[" + br.itemId + "]\"" + name + "\" " + StringUtils.formatLine(br.quantity, br.price);
                break;

            // Unhandled types still produce a row, showing the unknown label with the raw type
            // number.
            default:
                str1 = getActivityString(R.string.i_unknown);
                str2 = "" + br.type;
        }
        return new Pair<String, String>(str1, str2);
    }
}
