package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Map;

class SettingsFragment extends Application.BaseFragment {
    static boolean adminMode;
    static boolean autoDetect;
    static boolean canEdit;
    static boolean demoMode;
    private static Map cache;
    private static SharedPreferences.Editor prefsEditor;
    private static int selectedIndex = -1;
    private static AppContext.ZReportSettings selectedProfile;
    private static AppContext.SessionState currentRules;
    private boolean initialized = false;
    private int lastIndex = 0;
    private int endIndex = 0;
    private ArrayList pendingItems = new ArrayList<>();
    private FormState[] groups = createPages();

    private static final class FormState {
        PageBase page;
        boolean showWordCheck;

        FormState(int id, PageBase page, boolean showBmpCheck, HelpDialogFragment.Screen help) {
            this.page = page;
            this.showWordCheck = showBmpCheck;
            page.layoutId = id;
            page.pageType = help;
        }
    }

    static final class PrefKey {
        int settingId;
        int controlId;
        int type;

        PrefKey(int settingId, int controlId, int type) {
            this.settingId = settingId;
            this.controlId = controlId;
            this.type = type;
        }
    }

    /**
     * Payment terminal settings page. It loads stored settings into a SessionState, shows only the
     * rows the chosen device supports, and writes the form back to preferences.
     */
    private static final class FormSection extends PageBase {
        private String displayLabel;
        private ArrayList<String> displayList;
        private boolean isNoneMode;
        // Port choice: -2 is the network endpoint, -1 a named device, 1..8 a numbered port
        private int selectedPort;
        private AppContext.SessionState state;
        private ArrayList<Integer> valueList;
        private ArrayList<Integer> terminalIds;

        FormSection(int layoutId) {
            super(layoutId);
            this.selectedPort = 0;
            // Layout 0 binds to AppContext.sessionState, any other layout to sessionStateAlt.
            this.isNoneMode = layoutId == 0;
            this.state = this.isNoneMode ? AppContext.sessionState : AppContext.sessionStateAlt;
        }

        @Override
        void load() {
            AppContext.SessionState s = this.state;
            s.deviceId = ((Integer) readPref(SettingKeys.clPaymentTerminal, Integer.valueOf(s.deviceId))).intValue();
            // With a fixed current device, any non-zero stored id is replaced by that device's
            // vendor id.
            if (!(s.deviceId == 0 || this.state.current == null)) {
                s.deviceId = this.state.current.vendorId;
            }
            s.portIndex = ((Integer) readPref(SettingKeys.clPort, Integer.valueOf(s.portIndex))).intValue();
            s.portName = (String) readPref(SettingKeys.clSpacer, s.portName);
            s.netIp = (String) readPref(SettingKeys.clNetIp, s.netIp);
            s.netPort = ((Integer) readPref(SettingKeys.clNetPort, Integer.valueOf(s.netPort))).intValue();
            s.printMode = ((Integer) readPref(SettingKeys.clPrint, Integer.valueOf(s.printMode))).intValue();
            s.requestRrn = ((Boolean) readPref(SettingKeys.bRequestRrnNonPayError, Boolean.valueOf(s.requestRrn))).booleanValue();
            s.merchOnRefund = ((Boolean) readPref(SettingKeys.bMerchOnRefund, Boolean.valueOf(s.merchOnRefund))).booleanValue();
            s.profileOnRefund = ((Boolean) readPref(SettingKeys.bProfileOnRefund, Boolean.valueOf(s.profileOnRefund))).booleanValue();
            s.bankName = (String) readPref(SettingKeys.clBank, s.bankName);
            s.merchName = (String) readPref(SettingKeys.clMerch, s.merchName);
            s.clientToken = (String) readPref(SettingKeys.clClientToken, s.clientToken);
            // The default is null, not the state value, so a missing profile key can be told apart
            // from an empty one.
            s.profileName = (String) readPref(SettingKeys.clProfile, null);
            if (s.profileName == null) {
                // Device 5 used to keep its profile in the merchant field
                if (s.deviceId == 5) {
                    s.profileName = s.merchName;
                    s.merchName = "";
                } else {
                    s.profileName = "";
                }
            }
            s.terminalId = (String) readPref(SettingKeys.clTerminalId, s.terminalId);
            if (s.deviceId == 17) {
                Object acquirer;
                // Vendor 17 takes its acquirer from cache key "0_183" when present instead of from
                // preferences. A null cached value clears it, and a value of another type leaves
                // it unchanged.
                if (SettingsFragment.cache.containsKey("0_183")) {
                    acquirer = SettingsFragment.cache.get("0_183");
                } else {
                    acquirer = s.acquirer;
                }
                if (acquirer == null) {
                    s.acquirer = null;
                }
                if (acquirer instanceof String) {
                    s.acquirer = (String) acquirer;
                }
            } else {
                s.acquirer = (String) readPref(SettingKeys.clAcquirer, s.acquirer);
            }
        }

        @Override
        void save() {
            try {
                // Nothing is saved before the views exist.
                if (this.container == null) {
                    return;
                }
                AppContext.DeviceHandler dev = findTerminal(-1);
                // With no terminal chosen only id 0 is stored, and every other setting keeps its
                // stored value.
                if (dev == null) {
                    writePref(SettingKeys.clPaymentTerminal, Integer.valueOf(0));
                } else {
                    writePref(SettingKeys.clPaymentTerminal, Integer.valueOf(dev.vendorId));
                    if (this.valueList != null) {
                        int selIndex = ((Integer) readValue(SettingKeys.clPort)).intValue();
                        writePref(SettingKeys.clPort, this.valueList.get(selIndex));
                        // The port name is kept only for a named device (-1); numbered and network
                        // ports store an empty name.
                        writePref(SettingKeys.clSpacer, ((Integer) this.valueList.get(selIndex)).intValue() == -1 ? this.displayList.get(selIndex) : "");
                        // IP and port are written only for the network choice, so other choices
                        // leave the stored values as they were.
                        if (((Integer) this.valueList.get(selIndex)).intValue() == -2) {
                            saveValue(SettingKeys.clNetIp);
                            saveValue(SettingKeys.clNetPort);
                        }
                    }
                    if (dev.bankList != null && dev.bankList.length() > 0) {
                        Spinner bankList = (Spinner) findView(SettingKeys.clBank.controlId);
                        writePref(SettingKeys.clBank, bankList.getSelectedItem());
                    }
                    saveValue(SettingKeys.clProfile);
                    saveValue(SettingKeys.clMerch);
                    saveValue(SettingKeys.clTerminalId);
                    saveValue(SettingKeys.clAcquirer);
                    saveValue(SettingKeys.clPrint);
                    saveValue(SettingKeys.bRequestRrnNonPayError);
                    saveValue(SettingKeys.bMerchOnRefund);
                    saveValue(SettingKeys.bProfileOnRefund);
                    saveValue(SettingKeys.clClientToken);
                }
            } catch (Exception exc) {
                AppContext.logError(exc);
            }
        }

        @Override
        void applySelection() {
            try {
                if (this.container == null) {
                    return;
                }
                AppContext.DeviceHandler dev = this.state.current;
                if (dev != null) {
                    // Only two entries exist here, so position 1 selects the fixed device and 0
                    // selects none.
                    writeValue(SettingKeys.clPaymentTerminal, Integer.valueOf(this.state.deviceId != 0 ? 1 : 0));
                } else {
                    int selIndex = 0;
                    // Looks up the spinner position of the stored vendor id. An id not in the list
                    // falls back to position 0, no terminal.
                    while (selIndex < this.terminalIds.size() && ((Integer) this.terminalIds.get(selIndex)).intValue() != this.state.deviceId) {
                        selIndex++;
                    }
                    if (selIndex >= this.terminalIds.size()) {
                        selIndex = 0;
                    }
                    writeValue(SettingKeys.clPaymentTerminal, Integer.valueOf(selIndex));
                }
                writeValue(SettingKeys.clNetIp, this.state.netIp);
                writeValue(SettingKeys.clNetPort, Integer.valueOf(this.state.netPort));
                writeValue(SettingKeys.clPrint, Integer.valueOf(this.state.printMode));
                writeValue(SettingKeys.bRequestRrnNonPayError, Boolean.valueOf(this.state.requestRrn));
                writeValue(SettingKeys.bMerchOnRefund, Boolean.valueOf(this.state.merchOnRefund));
                writeValue(SettingKeys.bProfileOnRefund, Boolean.valueOf(this.state.profileOnRefund));
                writeValue(SettingKeys.clProfile, this.state.profileName);
                writeValue(SettingKeys.clMerch, this.state.merchName);
                writeValue(SettingKeys.clClientToken, this.state.clientToken);
            } catch (Exception exc) {
                AppContext.logError(exc);
            }
        }

        @Override
        void clearSelection() {
            AppContext.SessionState s = this.state;
            AppContext.DeviceHandler dev = s.current;
            // A fixed current device stays selected after clearing, and the two refund flags reset
            // to true, not false.
            s.deviceId = dev != null ? dev.vendorId : 0;
            s.portIndex = 0;
            s.portName = "";
            s.netIp = "";
            s.netPort = 0;
            s.printMode = 0;
            s.requestRrn = false;
            s.merchName = "";
            s.merchOnRefund = true;
            s.profileOnRefund = true;
            s.bankName = "";
            s.terminalId = "";
            s.acquirer = "";
            s.clientToken = "";
        }

        @Override
        void initViews() {
            this.terminalIds = new ArrayList<>();
            // Entry 0 is always "no terminal" with id 0, so an index into terminalIds equals the
            // spinner position that findTerminal and applySelection use.
            ArrayList<String> entries = new ArrayList<>();
            entries.add(AppContext.getResourceString(R.string.cl_noterm));
            this.terminalIds.add(Integer.valueOf(0));
            if (this.state.current != null) {
                entries.add(this.state.current.deviceName);
                this.terminalIds.add(Integer.valueOf(this.state.current.vendorId));
            } else {
                AppContext.DeviceHandler handler = AppContext.terminalHandlers;
                while (handler != null) {
                    // In the layout 0 mode, vendor 17 is not offered.
                    if (!this.isNoneMode || handler.vendorId != 17) {
                        entries.add(handler.deviceName);
                        this.terminalIds.add(Integer.valueOf(handler.vendorId));
                    }
                    handler = handler.next;
                }
            }
            setSpinnerItems(SettingKeys.clPaymentTerminal.controlId, entries, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        refreshVisibility();
                    } catch (Exception exc) {
                        AppContext.logError(exc);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        /**
         * Resolves a terminal spinner position to its device handler, or null for no terminal.
         */
        private final AppContext.DeviceHandler findTerminal(int deviceId) {
            // A negative argument means the position currently selected in the terminal spinner.
            if (deviceId < 0) {
                deviceId = ((Integer) readValue(SettingKeys.clPaymentTerminal)).intValue();
            }
            if (this.state.current != null) {
                // With a fixed current device the spinner holds only "no terminal" and that
                // device, so any non-zero position means the device.
                return deviceId == 0 ? null : this.state.current;
            }
            // deviceId here is a spinner position, not a vendor id. Position 0 is "no terminal",
            // and a position past terminalIds, or a vendor missing from the handler chain, gives
            // null.
            if (deviceId != 0 && deviceId < this.terminalIds.size()) {
                int vendor = ((Integer) this.terminalIds.get(deviceId)).intValue();
                for (AppContext.DeviceHandler handler = AppContext.terminalHandlers; handler != null; handler = handler.next) {
                    if (handler.vendorId == vendor) {
                        return handler;
                    }
                }
            }
            return null;
        }

        /**
         * Shows or hides each row for the chosen terminal and refills its fields from the session
         * state. It rebuilds the port list each time.
         */
        private final void refreshVisibility() {
            final AppContext.DeviceHandler dev;
            // Zero means no port has been picked in this view yet, so the port is seeded once from
            // the stored state. Later calls keep the user's pick when the terminal changes.
            if (this.selectedPort == 0) {
                this.selectedPort = this.state.portIndex;
                this.displayLabel = this.state.portName;
            }
            dev = findTerminal(-1);
            if (dev == null) {
                this.valueList = null;
                // 8 is View.GONE and 0 is View.VISIBLE throughout.
                findView(R.id.cl_port_tr).setVisibility(8);
                findView(R.id.cl_netIp_tr).setVisibility(8);
                findView(R.id.cl_netPort_tr).setVisibility(8);
                findView(R.id.cl_print_tr).setVisibility(8);
                findView(R.id.bRequestRRNonPayError).setVisibility(8);
                findView(R.id.bMerchOnRefund).setVisibility(8);
                findView(R.id.bProfileOnRefund).setVisibility(8);
                findView(R.id.cl_profile_tr).setVisibility(8);
                findView(R.id.cl_merch_tr).setVisibility(8);
                findView(R.id.cl_terminalid_tr).setVisibility(8);
                findView(R.id.cl_acquirer_tr).setVisibility(8);
                findView(R.id.cl_bank_tr).setVisibility(8);
                findView(R.id.cl_client_token_tr).setVisibility(8);
                return;
            }
            findView(R.id.cl_print_tr).setVisibility(dev.hasPrintMode ? 0 : 8);
            if (dev.hasProfile) {
                findView(R.id.cl_profile_tr).setVisibility(0);
                // Saved values are only restored for the device they were saved with
                if (dev.vendorId == state.deviceId && (state.profileName != null && !state.profileName.isEmpty())) {
                    writeValue(SettingKeys.clProfile, state.profileName);
                } else {
                    writeValue(SettingKeys.clProfile, "");
                }
            } else {
                findView(R.id.cl_profile_tr).setVisibility(8);
            }
            if (dev.hasMerch) {
                findView(R.id.cl_merch_tr).setVisibility(0);
                if (dev.vendorId == state.deviceId && (state.merchName != null && !state.merchName.isEmpty())) {
                    writeValue(SettingKeys.clMerch, state.merchName);
                } else {
                    // Another device, or an empty saved name, gets the device's default merchant
                    // name instead of an empty field.
                    writeValue(SettingKeys.clMerch, dev.defaultMerchName);
                }
            } else {
                findView(R.id.cl_merch_tr).setVisibility(8);
            }
            if (dev.hasTerminalId) {
                findView(R.id.cl_terminalid_tr).setVisibility(0);
                if (dev.vendorId == state.deviceId && (state.terminalId != null && !state.terminalId.isEmpty())) {
                    writeValue(SettingKeys.clTerminalId, state.terminalId);
                } else {
                    writeValue(SettingKeys.clTerminalId, "");
                }
            } else {
                findView(R.id.cl_terminalid_tr).setVisibility(8);
            }
            if (dev.hasAcquirer) {
                findView(R.id.cl_acquirer_tr).setVisibility(0);
                writeValue(SettingKeys.clAcquirer, state.acquirer);
            } else {
                findView(R.id.cl_acquirer_tr).setVisibility(8);
            }
            if (dev.hasClientToken) {
                findView(R.id.cl_client_token_tr).setVisibility(0);
                writeValue(SettingKeys.clClientToken, state.clientToken);
            } else {
                findView(R.id.cl_client_token_tr).setVisibility(8);
            }
            if (dev.bankList == null || dev.bankList.length() <= 0) {
                findView(R.id.cl_bank_tr).setVisibility(8);
            } else {
                String[] bankList = dev.bankList.split(";");
                int selIndex = -1;
                // A saved bank is only preselected for the device it was saved with. Names match
                // ignoring case, the last match wins, and with no match the spinner keeps its
                // default position.
                if (dev.vendorId == state.deviceId) {
                    for (int j = 0; j < bankList.length; j++) {
                        if (bankList[j].equalsIgnoreCase(state.bankName)) {
                            selIndex = j;
                        }
                    }
                }
                findView(R.id.cl_bank_tr).setVisibility(0);
                setSpinnerArray(SettingKeys.clBank.controlId, bankList, null);
                if (selIndex >= 0) {
                    writeValue(SettingKeys.clBank, Integer.valueOf(selIndex));
                }
            }
            if (dev.hasPort) {
                findView(R.id.cl_port_tr).setVisibility(0);
                // The spinner position is an index into valueList and displayList, which are built
                // in step: the network entry (-2) first, then ports 1 to 8, then the saved named
                // device (-1), then scanned names (-1). With both network and port list on,
                // position 0 is the network, positions 1 to 8 are ports 1 to 8, and position 9 is
                // the saved name. save() maps the position back through valueList, so both lists
                // must keep the same length and order.
                this.valueList = new ArrayList<>();
                this.displayList = new ArrayList<>();
                int selIndex2 = -1;
                if (dev.hasNetwork) {
                    if (this.selectedPort == -2) {
                        selIndex2 = this.valueList.size();
                    }
                    this.valueList.add(Integer.valueOf(-2));
                    this.displayList.add("Network");
                }
                if (dev.hasPortList) {
                    String[] printerPortNames = Application.BaseFragment.getAppResources().getStringArray(R.array.printerport);
                    // Numbered ports run from 1 to 8, so the printerport array must hold at least
                    // eight names.
                    for (int j2 = 0; j2 < 8; j2++) {
                        if (this.selectedPort == j2 + 1) {
                            selIndex2 = this.valueList.size();
                        }
                        this.valueList.add(Integer.valueOf(j2 + 1));
                        this.displayList.add(printerPortNames[j2] + " - " + AppContext.screenHandler.describePort(j2 + 1));
                    }
                }
                boolean showSpacer = this.selectedPort == -1 && this.displayLabel != null && !this.displayLabel.isEmpty();
                if (showSpacer) {
                    if (this.selectedPort == -1) {
                        selIndex2 = this.valueList.size();
                    }
                    this.valueList.add(Integer.valueOf(-1));
                    this.displayList.add(this.displayLabel);
                }
                BluetoothPrinterManager manager = AppContext.stateHandler;
                String[] scales = null;
                if (manager != null && dev.hasScaleList) {
                    scales = manager.load();
                }
                if (scales != null) {
                    for (String scale : scales) {
                        // A scanned name equal to the saved named device is skipped, so it is not
                        // listed twice.
                        if (!showSpacer || !scale.equals(this.displayLabel)) {
                            this.valueList.add(Integer.valueOf(-1));
                            this.displayList.add(scale);
                        }
                    }
                }
                setSpinnerItems(SettingKeys.clPort.controlId, this.displayList, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position >= 0 && position < valueList.size()) {
                            selectedPort = ((Integer) valueList.get(position)).intValue();
                            displayLabel = (String) displayList.get(position);
                            if (selectedPort == -2) {
                                findView(R.id.cl_netIp_tr).setVisibility(0);
                                if (dev.hasNetPort) {
                                    findView(R.id.cl_netPort_tr).setVisibility(0);
                                    if (dev.defaultNetPort != 0) {
                                        int value = ((Integer) readValue(SettingKeys.clNetPort)).intValue();
                                        int newPort;
                                        // A non-zero net port field for the same device is kept if
                                        // it already equals the saved port, and otherwise set back
                                        // to the saved port. A zero field or another device gets
                                        // the device's default port.
                                        if (value != 0 && dev.vendorId == state.deviceId) {
                                            if (value == state.netPort) {
                                                return;
                                            }
                                            newPort = state.netPort;
                                        } else {
                                            newPort = dev.defaultNetPort;
                                        }
                                        writeValue(SettingKeys.clNetPort, Integer.valueOf(newPort));
                                    }
                                    // Returning here leaves the net port row visible. A network
                                    // choice without a net port setting falls through and hides
                                    // it.
                                    return;
                                }
                            } else {
                                findView(R.id.cl_netIp_tr).setVisibility(8);
                            }
                            findView(R.id.cl_netPort_tr).setVisibility(8);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                if (selIndex2 >= 0) {
                    writeValue(SettingKeys.clPort, Integer.valueOf(selIndex2));
                }
                // With no port entries the row is hidden and valueList cleared, so save() writes
                // no port settings.
                if (this.valueList.size() == 0) {
                    this.valueList = null;
                    findView(R.id.cl_port_tr).setVisibility(8);
                }
                findView(R.id.bRequestRRNonPayError).setVisibility(dev.hasRrnError ? 0 : 8);
                findView(R.id.bMerchOnRefund).setVisibility(dev.hasMerchOnRefund ? 0 : 8);
                findView(R.id.bProfileOnRefund).setVisibility(dev.hasProfileOnRefund ? 0 : 8);
                return;
            }
            this.valueList = null;
            findView(R.id.cl_port_tr).setVisibility(8);
            findView(R.id.cl_netIp_tr).setVisibility(8);
            findView(R.id.cl_netPort_tr).setVisibility(8);
        }
    }
}
