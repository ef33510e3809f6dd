package com.PRIDATIA.SMPos;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Map;

class SettingsFragment extends Application.Screen {
    private boolean initialized = false;
    private int lastIndex = 0;
    private int endIndex = 0;
    private ArrayList pendingItems = new ArrayList<>();
    private SettingsFragment.FormState[] groups = createFormStates();

    static boolean canEdit;
    static boolean autoDetect;
    static boolean demoMode;
    static boolean adminMode;
    private static Map cache;
    private static SharedPreferences.Editor prefsEditor;
    private static AppContext.SessionState currentMenu;

    /**
     * Ties a preference code to a view id and a value type.
     */
    static final class PrefKey {
        int code;
        int viewId;
        int type;

        PrefKey(int code1, int viewId1, int type1) {
            code = code1;
            viewId = viewId1;
            type = type1;
        }
    }

    /**
     * Index 0 edits the main Z-report settings, registration and certificate; any other index
     * edits the alternate ones.
     */
    private static final class ServerPage extends PageBase {
        private FiscalReportBase.TaxSettings taxTable = new FiscalReportBase.TaxSettings();
        private boolean isMainPage;
        private AppContext.ZReportSettings settings;

        ServerPage(int index) {
            super(index);
            boolean main = index == 0;
            isMainPage = main;
            settings = main ? AppContext.zReportSettings : AppContext.zReportSettingsAlt;
        }

        /**
         * When the fiscal module is not locked this returns without changing anything. It never
         * re-enables fields.
         */
        private final void lockFields() {
            if (!AppContext.fiscalModule.isLocked()) {
                return;
            } else {
                findView(R.id.fserver_locked).setVisibility(View.VISIBLE);
            }

            disableChildren((ViewGroup) findView(R.id.fserver_table));
            disableChildren((ViewGroup) findView(R.id.fserver_taxes));
        }

        // Disables every input in the group except those that stay editable while locked.
        private final void disableChildren(ViewGroup group) {
            View child;
            for (int i = 0; i < group.getChildCount(); i++) {
                child = group.getChildAt(i);
                // Only EditText, Spinner and Switch are disabled; labels and buttons stay as they
                // are, and nested groups are searched.
                if (child instanceof EditText || child instanceof Spinner || child instanceof Switch) {
                    if (child.getId() == R.id.fserver_ShowQR ||
                            child.getId() == R.id.fserver_offlineWarn ||
                            child.getId() == R.id.fserver_confirmPrint ||
                            child.getId() == R.id.fserver_keyPassword ||
                            child.getId() == R.id.fserver_blockbytime ||
                            child.getId() == R.id.fserver_bsendgraphics ||
                            child.getId() == R.id.fserver_zreport_reminder_time ||
                            child.getId() == R.id.fserver_mirror) continue;
                    child.setEnabled(false);
                } else if (child instanceof ViewGroup) disableChildren((ViewGroup) child);
            }
        }

        @Override
        final void clearSelection() {
            settings.typeIndex = 0;
            settings.type = 0;
            settings.fiscalNumber = 0L;
            settings.taxNumber = AppContext.getResourceString(R.string.fss_tn) + " ";
            settings.cardLabel = AppContext.getResourceString(R.string.fss_card);
            settings.chequeLabel = AppContext.getResourceString(R.string.fss_cheque);
            settings.creditLabel = AppContext.getResourceString(R.string.fss_credit);
            settings.otherLabel = AppContext.getResourceString(R.string.fss_other);
            settings.showQr = true;
            settings.offlineWarn = true;
            settings.confirmPrint = false;
            // null marks that no tax table is stored.
            settings.taxTableData = null;
            settings.testMode = true;
            settings.blockByTime = true;
            settings.sendGraphics = false;
            settings.keyPassword = "";
            // The mirror default is 1 below API 26 and 0 from API 26 on.
            if (Build.VERSION.SDK_INT < 26)
                settings.mirror = 1;
            else
                settings.mirror = 0;
            settings.cashierName = "";
            settings.shiftNumber = 0;
            settings.shiftId = "";
            settings.lastDocumentId = "";
            settings.savedType = "";
            settings.spacer = "";
            settings.lastError = "";
            settings.offlineCount = 0;
            settings.online = true;
            settings.reminderTime = "";
        }

        @Override
        final void load() {
            // Each read falls back to the field's current value, so clearSelection must run first
            // for missing keys to get defaults. A stored value of another type throws here; fields
            // read before it keep their loaded values and later ones keep defaults.
            try {
                settings.type = (Integer) readPref(SettingKeys.fserverType, settings.type);
                settings.fiscalNumber = (Long) readPref(SettingKeys.fserverFiscalNumber, settings.fiscalNumber);
                settings.taxNumber = (String) readPref(SettingKeys.fserverTaxNumber, settings.taxNumber);
                settings.cardLabel = (String) readPref(SettingKeys.fserverPayForm1, settings.cardLabel);
                settings.chequeLabel = (String) readPref(SettingKeys.fserverPayForm2, settings.chequeLabel);
                settings.creditLabel = (String) readPref(SettingKeys.fserverPayForm3, settings.creditLabel);
                settings.otherLabel = (String) readPref(SettingKeys.fserverPayForm4, settings.otherLabel);
                settings.keyPassword = (String) readPref(SettingKeys.fserverKeyPassword, settings.keyPassword);
                settings.testMode = (Boolean) readPref(SettingKeys.fserverTestMode, settings.testMode);
                // The encoded tax table is kept under the fserverSpacer key.
                settings.taxTableData = (String) readPref(SettingKeys.fserverSpacer, settings.taxTableData);
                settings.showQr = (Boolean) readPref(SettingKeys.fserverShowQr, settings.showQr);
                settings.confirmPrint = (Boolean) readPref(SettingKeys.fserverConfirmPrint, settings.confirmPrint);
                settings.offlineWarn = (Boolean) readPref(SettingKeys.fserverOfflineWarn, settings.offlineWarn);
                settings.blockByTime = (Boolean) readPref(SettingKeys.fserverBlockByTime, settings.blockByTime);
                settings.sendGraphics = (Boolean) readPref(SettingKeys.fserverBSendGraphics, settings.sendGraphics);
                settings.reminderTime = (String) readPref(SettingKeys.fserverZReportReminderTime, settings.reminderTime);
                settings.mirror = (Integer) readPref(SettingKeys.fserverMirror, settings.mirror);
                // Only types 0 and 1 are kept; anything else is reset to 0 before it seeds the
                // spinner index.
                if (settings.type < 0 || settings.type > 1) {
                    settings.type = 0;
                }
                settings.typeIndex = settings.type;
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        @Override
        final void save() {
            try {
                saveValue(SettingKeys.fserverType);
                saveValue(SettingKeys.fserverMirror);
                saveValue(SettingKeys.fserverFiscalNumber);
                saveValue(SettingKeys.fserverTaxNumber);
                saveValue(SettingKeys.fserverPayForm1);
                saveValue(SettingKeys.fserverPayForm2);
                saveValue(SettingKeys.fserverPayForm3);
                saveValue(SettingKeys.fserverPayForm4);
                saveValue(SettingKeys.fserverKeyPassword);
                saveValue(SettingKeys.fserverTestMode);
                saveValue(SettingKeys.fserverShowQr);
                saveValue(SettingKeys.fserverConfirmPrint);
                saveValue(SettingKeys.fserverOfflineWarn);
                saveValue(SettingKeys.fserverBlockByTime);
                saveValue(SettingKeys.fserverBSendGraphics);
                saveValue(SettingKeys.fserverZReportReminderTime);
                // The type is read from the view here, not from settings. The tax grid is
                // persisted only when type 1 is selected and the fiscal module is unlocked;
                // otherwise the stored table is left as it was.
                if ((Integer) readValue(SettingKeys.fserverType) == 1 && !AppContext.fiscalModule.isLocked()) {
                    ViewGroup taxGrid = (ViewGroup) findView(R.id.fserver_taxes);
                    int j = 0;
                    View row;
                    // Rates are stored in hundredths of a percent and kept within 0..90%.
                    for (int i = 0; i < taxGrid.getChildCount(); i++) {
                        row = taxGrid.getChildAt(i);
                        // Only ViewGroup children are rows, and j counts rows alone, so rates[j]
                        // follows row order. A grid with more rows than rates throws and skips the
                        // write.
                        if (!(row instanceof ViewGroup)) continue;
                        // Child 2 of each row holds the VAT rate and child 4 the excise rate, both
                        // as percent text. They are scaled to hundredths and truncated, so "12.5"
                        // becomes 1250 and "12.345" becomes 1234. Empty or non-numeric text
                        // throws, is logged, and the tax table is not written.
                        taxTable.rates[j].pdvPercent = (int) (Double.valueOf(((TextView) ((ViewGroup) row).getChildAt(2)).getText().toString()) * 100.0);
                        // Clamp to 0..9000 hundredths, so "95" is stored as 9000 and "-1" as 0.
                        if (taxTable.rates[j].pdvPercent > 9000) {
                            taxTable.rates[j].pdvPercent = 9000;
                        }
                        if (taxTable.rates[j].pdvPercent < 0) {
                            taxTable.rates[j].pdvPercent = 0;
                        }

                        taxTable.rates[j].exciseRate = (int) (Double.valueOf(((TextView) ((ViewGroup) row).getChildAt(4)).getText().toString()) * 100.0);
                        if (taxTable.rates[j].exciseRate > 9000) {
                            taxTable.rates[j].exciseRate = 9000;
                        }
                        if (taxTable.rates[j].exciseRate < 0) {
                            taxTable.rates[j].exciseRate = 0;
                        }
                        j++;
                    }

                    // updatedAt is bumped only when the encoded table differs from the stored
                    // string, so saving an unchanged table keeps the earlier "established" time.
                    if (settings.taxTableData == null || !settings.taxTableData.equals(taxTable.encode())) {
                        taxTable.updatedAt = System.currentTimeMillis();
                        writePref(SettingKeys.fserverSpacer, taxTable.encode());
                    }
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        @Override
        final void applySelection() {
            try {
                writeValue(SettingKeys.fserverType, settings.type);
                writeValue(SettingKeys.fserverMirror, settings.mirror);
                writeValue(SettingKeys.fserverFiscalNumber, settings.fiscalNumber);
                writeValue(SettingKeys.fserverTaxNumber, settings.taxNumber);
                writeValue(SettingKeys.fserverPayForm1, settings.cardLabel);
                writeValue(SettingKeys.fserverPayForm2, settings.chequeLabel);
                writeValue(SettingKeys.fserverPayForm3, settings.creditLabel);
                writeValue(SettingKeys.fserverPayForm4, settings.otherLabel);
                writeValue(SettingKeys.fserverKeyPassword, settings.keyPassword);
                writeValue(SettingKeys.fserverTestMode, settings.testMode);
                writeValue(SettingKeys.fserverShowQr, settings.showQr);
                writeValue(SettingKeys.fserverConfirmPrint, settings.confirmPrint);
                writeValue(SettingKeys.fserverOfflineWarn, settings.offlineWarn);
                writeValue(SettingKeys.fserverBlockByTime, settings.blockByTime);
                writeValue(SettingKeys.fserverBSendGraphics, settings.sendGraphics);
                writeValue(SettingKeys.fserverZReportReminderTime, settings.reminderTime);
                // Missing or unreadable tax data falls back to the default rates so the grid can
                // still be filled.
                try {
                    taxTable.load(settings.taxTableData);
                } catch (Exception te) {
                    taxTable.setDefaults();
                }

                FiscalModule.Registration registration = isMainPage ? AppContext.fiscalModule.mainRegistration : AppContext.fiscalModule.altRegistration;
                // The "established" line is hidden only when there is neither a stored tax table
                // nor a registration for this page.
                if (settings.taxTableData == null && registration == null)
                    findView(R.id.fserver_established).setVisibility(View.GONE);
                else
                    ((TextView) findView(R.id.fserver_established)).setText(AppContext.getResourceString(R.string.fserver_established) + " " + Formats.formatTimestamp(taxTable.updatedAt));

                ViewGroup taxGrid = (ViewGroup) findView(R.id.fserver_taxes);
                // Row j is labelled with character j, so the letters string needs at least as many
                // characters as there are rows.
                String taxLetters = AppContext.getResourceString(R.string.fsua_taxletters);
                int j = 0;
                View row;
                for (int i = 0; i < taxGrid.getChildCount(); i++) {
                    row = taxGrid.getChildAt(i);
                    if (!(row instanceof ViewGroup)) continue;
                    ((TextView) ((ViewGroup) row).getChildAt(0)).setText(taxLetters.charAt(j) + ": ");
                    ((TextView) ((ViewGroup) row).getChildAt(2)).setText(Formats.formatHundredths(taxTable.rates[j].pdvPercent));
                    ((TextView) ((ViewGroup) row).getChildAt(4)).setText(Formats.formatHundredths(taxTable.rates[j].exciseRate));
                    j++;
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        @Override
        final void initViews() {
            try {
                setSpinnerListener(R.id.fserver_type, new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(android.widget.AdapterView view, View itemView, int position, long id) {
                        try {
                            settings.typeIndex = position;
                            // Rows are tagged with the server types they apply to.
                            String code = Integer.toString(position);
                            ViewGroup grid = (ViewGroup) findView(R.id.fserver_table);
                            View child;
                            String tag;
                            for (int i = 0; i < grid.getChildCount(); i++) {
                                child = grid.getChildAt(i);
                                tag = (String) child.getTag();
                                if (tag != null) {
                                    child.setVisibility(tag.contains(code) ? View.VISIBLE : View.GONE);
                                }
                            }

                            // Types 1 and 2 show the manual tax grid.
                            boolean manual = settings.typeIndex == 1 || settings.typeIndex == 2;
                            findView(R.id.fserver_taxes).setVisibility(manual ? View.VISIBLE : View.GONE);
                            // The mirror row is hidden in test mode, the same rule the test-mode
                            // switch applies.
                            findView(R.id.fserver_mirror_tr).setVisibility(settings.testMode ? View.GONE : View.VISIBLE);
                        } catch (Exception ex) {
                            AppContext.logError(ex);
                        }
                    }

                    public void onNothingSelected(android.widget.AdapterView view) {
                    }
                });

                setSpinnerListener(R.id.fserver_mirror, new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(android.widget.AdapterView view, View itemView, int position, long id) {
                        try {
                            settings.typeIndex = position;
                        } catch (Exception ex) {
                            AppContext.logError(ex);
                        }
                    }

                    public void onNothingSelected(android.widget.AdapterView view) {
                    }
                });

                ((Switch) findView(R.id.fserver_testMode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton button, boolean flag) {
                        try {
                            findView(R.id.fserver_mirror_tr).setVisibility(flag ? View.GONE : View.VISIBLE);
                        } catch (Exception e) {
                            AppContext.logError(e);
                        }
                    }
                });

                lockFields();

                findView(R.id.fserver_installKey).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The password is read from the field at click time, so unsaved edits are
                        // used.
                        String keyPass = (String) readValue(SettingKeys.fserverKeyPassword);
                        FiscalReportBase.installCertificate(isMainPage, keyPass);
                    }
                });

                findView(R.id.fserver_deleteKey).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FiscalReportBase.deleteCert(isMainPage);
                    }
                });

                // The picker's start time is fixed here, once. An empty value starts it at the
                // current time. A value LocalTime cannot parse throws, and the click listener
                // below is then never attached.
                EditText reminderField = (EditText) findView(R.id.fserver_zreport_reminder_time);
                LocalTime reminder;
                if (settings.reminderTime == null || settings.reminderTime.isEmpty()) {
                    reminder = LocalTime.now();
                } else {
                    reminder = LocalTime.parse(settings.reminderTime);
                }

                reminderField.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Only on API 24 to 32 are disabled notifications checked. If the
                        // permission request does not return true, the picker is not opened.
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 33) {
                            NotificationManager manager = (NotificationManager) AppContext.context.getSystemService("notification");
                            if (!manager.areNotificationsEnabled()) {
                                if (!AppContext.requestPermission("android.permission.POST_NOTIFICATIONS", 5))
                                    return;
                            }
                        }

                        TimePickerDialog dialog = new TimePickerDialog(reminderField.getContext(), new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // With zero seconds, toString gives "HH:mm", for example 7:05
                                // becomes "07:05", which LocalTime.parse reads back.
                                LocalTime time = LocalTime.of(hour, minute, 0);
                                reminderField.setText(time.toString());
                            }
                        }, reminder.getHour(), reminder.getMinute(), true);

                        // The neutral button clears the reminder.
                        DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty text means no reminder is set.
                                reminderField.setText("");
                            }
                        };

                        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, AppContext.getResourceString(R.string.fserver_zreportNone), clearListener);
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }
    }

    private static final class OptionsSection extends PageBase {
        private boolean changed;
        private ArrayList codeValues;
        private ArrayList labels;
        private int pageIndex;
        private int lastIndex;
        private String blankText;
        private boolean isFirst;
        private AppContext.ZReportSettings config;

        OptionsSection(int index) {
            super(index);
            boolean first = index == 0;
            pageIndex = 0;
            lastIndex = 0;
            blankText = "Network";
            isFirst = first;
            config = first ? AppContext.zReportSettings : AppContext.zReportSettingsAlt;
        }

        /**
         * Maps the printer spinner position to its code, so codeValues must be filled in the same
         * order as the spinner items.
         */
        private final int currentPrinterId() {
            return (Integer) codeValues.get((Integer) readValue(SettingKeys.printerSpinner));
        }

        private final void updatePrintOptions() {
            try {
                if (findView(R.id.bPrintGraphics).getVisibility() != View.VISIBLE) {
                    return;
                } else {
                    // While graphics printing is on, the barcode, code and paper-saving rows are
                    // hidden. This is checked only when the graphics option itself is shown.
                    int visibility = (Boolean) readValue(SettingKeys.printGraphicsButton) ? View.GONE : View.VISIBLE;
                    findView(R.id.printer_barprint).setVisibility(visibility);
                    findView(R.id.printer_code_tr1).setVisibility(visibility);
                    findView(R.id.printer_code_tr2).setVisibility(visibility);
                    findView(R.id.printer_savepaper).setVisibility(visibility);
                }
            } catch (Exception e) {
                Dialogs.reportError(e);
            }
        }

        // Fills the port spinner: serial ports, the network entry and paired Bluetooth devices.
        private final void populatePorts(AppContext.DeviceHandler device) {
            lastIndex = config.typeIndex;

            // pageIndex is a 1-based spinner position with 0 meaning none chosen yet, so it is
            // seeded from the saved index. selection is converted back to 0-based when written.
            if (pageIndex <= 0) {
                pageIndex = config.savedPortIndex;
            }
            int selection = pageIndex;
            String[] portNames = Application.Screen.getAppResources().getStringArray(R.array.printerport);
            labels = new ArrayList<>();
            int count = 8;
            // Serial entries pair portNames[i] with code i + 1, so the printerport array needs at
            // least eight names.
            if (device != null && device.hasSerialPorts) {
                for (int i = 0; i < 8; i++) {
                    labels.add(portNames[i] + " - " + AppContext.screenHandler.describeCode(i + 1));
                }
            }
            // With no handler given, the net rows are hidden and the handler is looked up by the
            // selected printer's vendor id. If none matches, device stays null and only serial
            // entries can appear.
            if (device == null) {
                findView(R.id.pr_netIp_tr).setVisibility(View.GONE);
                findView(R.id.pr_netPort_tr).setVisibility(View.GONE);
                int selectedPrinter = currentPrinterId();
                device = AppContext.deviceHandlers;

                while (device != null && device.vendorId != selectedPrinter) {
                    device = device.next;
                }
            }

            if (device != null && (device.hasBluetooth || device.hasNetwork)) {
                boolean hasNetwork = device.hasNetwork;
                if (hasNetwork) {
                    labels.add(blankText);
                }
                boolean hasSelectedPort = config.selectedPort != null &&
                        !config.selectedPort.isEmpty();

                // When a port was saved, selection is its 1-based position. Eight serial entries
                // plus the network entry plus the saved Bluetooth name give 10. If the saved port
                // is the network label, the count stops at the network entry: 9, or 1 with no
                // serial ports.
                if (hasSelectedPort) {
                    count = 0;
                    if (device.hasSerialPorts) {
                        count = 8;
                    }
                    if (device.hasNetwork) {
                        ++count;
                    }
                    if (device.hasBluetooth && !config.selectedPort.contentEquals(blankText)) {
                        labels.add(config.selectedPort);
                        ++count;
                    }
                    selection = count;
                }

                if (device.hasBluetooth) {
                    BluetoothPrinterManager manager = AppContext.stateHandler;
                    String[] nameArr = null;
                    if (manager != null) {
                        nameArr = manager.load();
                    }
                    if (nameArr != null) {
                        int len = nameArr.length;
                        for (int idx = 0; idx < len; idx++) {
                            String name = nameArr[idx];
                            // The saved Bluetooth name was already added above, so its paired-list
                            // duplicate is skipped to keep positions matching the count.
                            if (hasSelectedPort && name.equals(config.selectedPort))
                                continue;
                            labels.add(name);
                        }
                    }
                }
            } else if (selection > 8) {
                selection = 1;
            }
            AppContext.DeviceHandler ref = device;
            setSpinnerItems(R.id.portspinner, labels, new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView view, View itemView, int position, long id) {
                    // The first callback after the programmatic selection below only clears the
                    // flag, so the saved position is not overwritten by the restore itself.
                    if (!changed) {
                        pageIndex = position + 1;
                    }
                    changed = false;
                    // The network entry is recognised by its label text, so no other entry may
                    // carry the same text as blankText.
                    if (ref != null && labels.size() > position && ((String) labels.get(position)).contentEquals(blankText)) {
                        findView(R.id.pr_netIp_tr).setVisibility(View.VISIBLE);
                        int pnp = 0;
                        if (ref.hasNetPort) {
                            findView(R.id.pr_netPort_tr).setVisibility(View.VISIBLE);
                            // The port field gets the handler's default when nothing is stored or
                            // the vendor differs from the saved one. Otherwise it gets the saved
                            // port, unless the field already holds it.
                            if (ref.defaultPort != 0) {
                                int stored = (Integer) readValue(SettingKeys.prNetPort);
                                if (stored == 0 || ref.vendorId != config.savedVendorId) {
                                    pnp = ref.defaultPort;
                                } else {
                                    if (ref.vendorId != config.savedVendorId) {
                                        return;
                                    }
                                    if (stored == config.savedPort) {
                                        return;
                                    }
                                    pnp = config.savedPort;
                                }
                                writeValue(SettingKeys.prNetPort, pnp);
                            }
                            return;
                        }
                        findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
                    } else {
                        findView(R.id.pr_netIp_tr).setVisibility(View.GONE);
                        findView(R.id.pr_netPort_tr).setVisibility(View.GONE);
                    }
                }

                public void onNothingSelected(android.widget.AdapterView view) {
                }
            });

            // Suppresses the listener's own index update for the programmatic selection below.
            changed = true;
            writeValue(SettingKeys.portSpinner, selection - 1);
        }
    }
}
