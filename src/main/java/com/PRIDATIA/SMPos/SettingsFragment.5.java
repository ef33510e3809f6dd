package com.PRIDATIA.SMPos;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.Map;

class SettingsFragment extends Application.BaseFragment {

    static boolean autoDetect = false;
    static boolean adminMode = false;

    private boolean initialized = false;
    private ArrayList pendingItems = new ArrayList();

    /**
     * A plain holder of three ints, set once by the constructor.
     */
    static final class PrefKey {
        PrefKey(int c, int v, int t) {
            code = c; viewId = v; type = t;
        }
        int code;
        int viewId;
        int type;
    }

    private static SharedPreferences.Editor prefsEditor;
    private static Map cache;

    private static final class DeviceSettingsPage extends PageBase {
        private ArrayList scaleIds;
        private ArrayList<Integer> optionValues;
        private ArrayList<String> optionLabels;
        private int selectedValue = 0;
        private ArrayList printerTypeIds;
        private ArrayList displayIds;

        /**
         * Looks up the port handler for a scale spinner position; a negative position means the
         * one currently selected. Position 0 is the "absent" entry and gives null, as does a
         * position past the list or an id no handler matches.
         */
        private final AppContext.DeviceHandler findEntry(int idx) {
            if (idx < 0)
                idx = (int)readValue(SettingKeys.scalesSpinner);
            AppContext.DeviceHandler res = null;
            if (idx != 0 && idx < scaleIds.size()) {
                int vendorId = (int)scaleIds.get(idx);
                for (res = AppContext.portHandlers; res != null; res = res.next) {
                    if (res.vendorId == vendorId) break;
                }
            }
            return res;
        }

        private final void refreshNetworkRows() {
            // Zero means nothing has been picked on this page yet, so the port read by load() is
            // used. It holds -2 for network or 1..8 for a serial port.
            if (selectedValue == 0) selectedValue = AppContext.scalesPort;
            int itemIdx = -1;
            AppContext.DeviceHandler entry = findEntry(-1);
            if (entry == null) {
                optionValues = null;
                findView(R.id.sc_netPort_tr).setVisibility(View.GONE);
                findView(R.id.sc_netIp_tr).setVisibility(View.GONE);
            } else if (entry.hasOptions) {
                optionValues = new ArrayList();
                optionLabels = new ArrayList();
                // -2 stands for the network connection, 1..8 for the serial ports
                if (entry.hasNetworkOption) {
                    // Taking the size before the add gives the position the matching value lands
                    // at. With the network entry first, port 3 sits at position 3; without it, at
                    // position 2.
                    if (selectedValue == -2) itemIdx = optionValues.size();
                    optionValues.add(-2);
                    optionLabels.add("Network");
                }
                if (entry.hasSerialPorts) {
                    String[] ports = Application.BaseFragment.getResources().getStringArray(R.array.printerport);
                    // Only the first 8 entries of the printerport array are used, so it must hold
                    // at least 8.
                    for (int i = 0; i < 8; i++) {
                        if (selectedValue == 1 + i) itemIdx = optionValues.size();
                        optionValues.add(i + 1);
                        optionLabels.add(ports[i] + " - " + AppContext.screenHandler.describeCode(i + 1));
                    }
                }
                setSpinnerItems(R.id.scalesportspinner, optionLabels,
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // The captured entry is the handler that was selected when this
                                // list was built. The list is rebuilt on every scale change, so
                                // the two stay matched.
                                if (i >= 0 && i < optionValues.size()) {
                                    selectedValue = optionValues.get(i);
                                    if (selectedValue == -2) {
                                        findView(R.id.sc_netIp_tr).setVisibility(View.VISIBLE);
                                        if (entry.hasPortRow) {
                                            findView(R.id.sc_netPort_tr).setVisibility(View.VISIBLE);
                                            int networkPort = 0;
                                            // A handler with defaultPort 0 leaves the stored port
                                            // untouched.
                                            if (entry.defaultPort != 0) {
                                                int port = (int)readValue(SettingKeys.scNetPort);
                                                // A stored port of 0 counts as unset and takes the
                                                // handler's default.
                                                if (port == 0) {
                                                    networkPort = entry.defaultPort;
                                                    writeValue(SettingKeys.scNetPort, networkPort);
                                                } else if (entry.vendorId == AppContext.selectedScale) {
                                                    PrefKey prefKey = SettingKeys.scNetPort;
                                                    if (port != AppContext.scaleNetPort) {
                                                        prefKey = SettingKeys.clNetPort;
                                                        port = AppContext.scaleNetPort;
                                                        writeValue(prefKey, port);
                                                    }
                                                } else {
                                                    // Switching to a scale other than the saved one
                                                    // replaces the stored port with that scale's
                                                    // default.
                                                    writeValue(SettingKeys.scNetPort, entry.defaultPort);
                                                }
                                            }
                                        } else {
                                            findView(R.id.sc_netPort_tr).setVisibility(View.GONE);
                                        }
                                    } else {
                                        findView(R.id.sc_netIp_tr).setVisibility(View.GONE);
                                        findView(R.id.sc_netPort_tr).setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                // The stored port is selected only if it is among this scale's options; otherwise
                // the spinner keeps its own position.
                if (itemIdx >= 0)
                    writeValue(SettingKeys.scalesPortSpinner, itemIdx);
                // A null optionValues tells save() to skip the port, IP and network port fields.
                if (optionValues.isEmpty()) {
                    optionValues = null;
                    findView(R.id.scalesoptions).setVisibility(View.GONE);
                } else
                    findView(R.id.scalesoptions).setVisibility(View.VISIBLE);
            } else {
                optionValues = null;
                findView(R.id.sc_netIp_tr).setVisibility(View.GONE);
                findView(R.id.sc_netPort_tr).setVisibility(View.GONE);
            }
        }

        @Override
        final void clearSelection() {
            // Resets to no scale, printer or display. Ports default to 1, the first serial port,
            // and the scales delay to 200.
            AppContext.selectedScale = 0;
            AppContext.scalesPort = 1;
            AppContext.weightOnlyFromScales = false;
            AppContext.weightAlwaysOnDisplay = false;
            AppContext.selectedPrinterType = 0;
            AppContext.labelDelay = 0;
            AppContext.scalesDelay = 200;
            AppContext.labelsPort = 1;
            AppContext.selectedDisplay = 0;
            AppContext.displayPort = 1;
            AppContext.scaleNetIp = "";
            AppContext.scaleNetPort = 0;
            AppContext.displayErrorType = 0;
        }

        @Override
        final void load() {
            // All reads share one try, so a failed cast stops loading and leaves every later field
            // at its earlier value.
            try {
                AppContext.selectedScale = (int) readPref(SettingKeys.scalesSpinner, AppContext.selectedScale);
                AppContext.scalesPort = (int) readPref(SettingKeys.scalesPortSpinner, AppContext.scalesPort);
                // Only an upper bound is checked, so the network value -2 passes. The scale port
                // allows up to 9, while the label and display ports allow up to 8.
                if (AppContext.scalesPort > 9) {
                    AppContext.scalesPort = 1;
                }
                AppContext.scaleNetPort = (int) readPref(SettingKeys.scNetPort, AppContext.scaleNetPort);
                AppContext.scaleNetIp = (String) readPref(SettingKeys.scNetIp, AppContext.scaleNetIp);
                AppContext.weightOnlyFromScales = (boolean) readPref(SettingKeys.bWeightOnlyFromScales, AppContext.weightOnlyFromScales);
                AppContext.weightAlwaysOnDisplay = (boolean) readPref(SettingKeys.bWeightAlwaysOnDisplay, AppContext.weightAlwaysOnDisplay);
                AppContext.selectedPrinterType = (int) readPref(SettingKeys.labelsSpinner, AppContext.selectedPrinterType);
                AppContext.labelDelay = (int) readPref(SettingKeys.labelDelayEt, AppContext.labelDelay);
                AppContext.scalesDelay = (int) readPref(SettingKeys.scalesDelayEt, AppContext.scalesDelay);
                AppContext.labelsPort = (int) readPref(SettingKeys.labelsPortSpinner, AppContext.labelsPort);
                if (AppContext.labelsPort > 8) {
                    AppContext.labelsPort = 1;
                }
                AppContext.cameraIndex = (int) readPref(SettingKeys.cameraSpinner, AppContext.cameraIndex);
                AppContext.readQr = (boolean) readPref(SettingKeys.bReadQr, AppContext.readQr);
                AppContext.selectedDisplay = (int) readPref(SettingKeys.displaySpinner, AppContext.selectedDisplay);
                AppContext.displayPort = (int) readPref(SettingKeys.displayPortSpinner, AppContext.displayPort);
                if (AppContext.displayPort > 8) {
                    AppContext.displayPort = 1;
                }
                AppContext.displayErrorType = (int) readPref(SettingKeys.displayErrorTypeSpinner, AppContext.displayErrorType);
            } catch (Exception e) { AppContext.error(e); }
        }

        @Override
        final void save() {
            // One try covers every write, so an exception stops all saving after the failing key.
            try {
                PrefKey prefKey = SettingKeys.scalesSpinner;
                // Spinners hold list positions but preferences hold ids, so each position is
                // mapped back through its id list; position 0 stores id 0.
                Object index = scaleIds.get((int)readValue(prefKey));
                writePref(prefKey, index);
                if (optionValues != null) {
                    prefKey = SettingKeys.scalesPortSpinner;
                    int idx = (int)readValue(prefKey);
                    // This stores the option value, -2 or 1..8, not its position, because load()
                    // and refreshNetworkRows() expect the value.
                    index = optionValues.get(idx);
                    writePref(prefKey, index);
                    // The IP and network port are written only for a network connection; for a
                    // serial port the old values stay in preferences.
                    if ((int)index == -2) {
                        saveValue(SettingKeys.scNetIp);
                        saveValue(SettingKeys.scNetPort);
                    }
                }
                saveValue(SettingKeys.bWeightOnlyFromScales);
                saveValue(SettingKeys.bWeightAlwaysOnDisplay);
                prefKey = SettingKeys.labelsSpinner;
                index = printerTypeIds.get((int)readValue(prefKey));
                writePref(prefKey, index);
                prefKey = SettingKeys.labelDelayEt;
                writePref(prefKey, (int)readValue(prefKey));
                prefKey = SettingKeys.scalesDelayEt;
                writePref(prefKey, (int)readValue(prefKey));
                prefKey = SettingKeys.labelsPortSpinner;
                // Positions 0..7 are saved as ports 1..8, and applySelection() subtracts 1 again.
                writePref(prefKey, 1 + (int)readValue(prefKey));
                saveValue(SettingKeys.cameraSpinner);
                saveValue(SettingKeys.bReadQr);
                prefKey = SettingKeys.displaySpinner;
                index = displayIds.get((int)readValue(prefKey));
                writePref(prefKey, index);
                prefKey = SettingKeys.displayPortSpinner;
                writePref(prefKey, (int)readValue(prefKey) + 1);
                prefKey = SettingKeys.displayErrorTypeSpinner;
                writePref(prefKey, readValue(prefKey));
            } catch (Exception e) { AppContext.error(e); }
        }

        @Override
        final void applySelection() {
            try {
                int selectedIndex = 0;
                // A saved id that no handler has any more falls back to position 0 and resets the
                // scale to none.
                for (; selectedIndex < scaleIds.size(); selectedIndex++) {
                    if ((int) scaleIds.get(selectedIndex) == AppContext.selectedScale)
                        break;
                }
                if (selectedIndex >= scaleIds.size()) {
                    AppContext.selectedScale = 0;
                    selectedIndex = 0;
                }
                // This must run before refreshNetworkRows(), which reads this spinner to find the
                // handler.
                writeValue(SettingKeys.scalesSpinner, selectedIndex);
                refreshNetworkRows();
                // With no scale chosen, the network fields and switches keep what the view already
                // shows.
                if (AppContext.selectedScale != 0) {
                    writeValue(SettingKeys.scNetPort, AppContext.scaleNetPort);
                    writeValue(SettingKeys.scNetIp, AppContext.scaleNetIp);
                    writeValue(SettingKeys.bWeightOnlyFromScales, AppContext.weightOnlyFromScales);
                    writeValue(SettingKeys.bWeightOnlyFromScales, AppContext.weightOnlyFromScales);
                    writeValue(SettingKeys.bWeightAlwaysOnDisplay, AppContext.weightAlwaysOnDisplay);
                }
                for (selectedIndex = 0; selectedIndex < printerTypeIds.size(); selectedIndex++) {
                    if ((int) printerTypeIds.get(selectedIndex) == AppContext.selectedPrinterType)
                        break;
                }
                if (selectedIndex >= printerTypeIds.size()) {
                    AppContext.selectedPrinterType = 0;
                    selectedIndex = 0;
                }
                writeValue(SettingKeys.labelsSpinner, selectedIndex);
                writeValue(SettingKeys.labelDelayEt, AppContext.labelDelay);
                writeValue(SettingKeys.scalesDelayEt, AppContext.scalesDelay);
                writeValue(SettingKeys.labelsPortSpinner, AppContext.labelsPort - 1);
                writeValue(SettingKeys.cameraSpinner, AppContext.cameraIndex);
                writeValue(SettingKeys.bReadQr, AppContext.readQr);
                for (selectedIndex = 0; selectedIndex < displayIds.size(); selectedIndex++) {
                    if ((int) displayIds.get(selectedIndex) == AppContext.selectedDisplay)
                        break;
                }
                if (selectedIndex >= displayIds.size()) {
                    AppContext.selectedDisplay = 0;
                    selectedIndex = 0;
                }
                writeValue(SettingKeys.displaySpinner, selectedIndex);
                // Port 1..8 becomes spinner position 0..7.
                writeValue(SettingKeys.displayPortSpinner, AppContext.displayPort - 1);
                writeValue(SettingKeys.displayErrorTypeSpinner, AppContext.displayErrorType);
            } catch (Exception e) { AppContext.error(e); }
        }

        @Override
        final void initViews() {
            try {
                String[] ports = Application.BaseFragment.getResources().getStringArray(R.array.printerport);
                ArrayList portNames = new ArrayList();
                // Position p of this list stands for port p+1, matching the conversions in save()
                // and applySelection().
                for (int i = 0; i < 8; i++)
                    portNames.add(ports[i] + " - " + AppContext.screenHandler.describeCode(i + 1));
                setSpinnerItems(R.id.labelsportspinner, portNames, null);
                setSpinnerItems(R.id.displayportspinner, portNames, null);
                String[] labels;
                AppContext.DeviceHandler entry;
                scaleIds = new ArrayList();
                ArrayList scaleNames = new ArrayList();
                scaleNames.add(AppContext.getResourceString(R.string.other_scales_absent));
                // Id 0 at position 0 pairs with the "absent" label, so after it each position and
                // id follow the handler list order.
                scaleIds.add(0);
                for (entry = AppContext.portHandlers; entry != null; entry = entry.next) {
                    scaleNames.add(entry.deviceName);
                    scaleIds.add(entry.vendorId);
                }
                ((Switch)findView(R.id.bweightAlwaysOnDisplay)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        try {
                            findView(R.id.scalessoptions1).setVisibility(checked ? View.VISIBLE : View.GONE);
                        } catch(Exception e) {
                            AppContext.error(e);
                        }
                    }
                });
                setSpinnerItems(R.id.scalesspinner, scaleNames, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            // Position 0 hides every scale option; otherwise the extra row follows
                            // the always-on-display switch.
                            findView(R.id.scalesoptions).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            findView(R.id.bweightOnlyFromScales).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            findView(R.id.bweightAlwaysOnDisplay).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            if (i == 0)
                                findView(R.id.scalessoptions1).setVisibility(View.GONE);
                            else
                                findView(R.id.scalessoptions1)
                                        .setVisibility(((Switch)findView(R.id.bweightAlwaysOnDisplay)).isChecked()
                                                ? View.VISIBLE : View.GONE);
                            // This rebuilds the port choices for the newly chosen scale.
                            refreshNetworkRows();
                        } catch(Exception e) {
                            AppContext.error(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                printerTypeIds = new ArrayList();
                ArrayList printerNames = new ArrayList();
                labels = Application.BaseFragment.getResources().getStringArray(R.array.printertype);
                printerNames.add(labels[0]);
                printerTypeIds.add(0);
                for (entry = AppContext.bankHandlers; entry != null; entry = entry.next) {
                    printerNames.add(entry.deviceName);
                    printerTypeIds.add(entry.vendorId);
                }
                setSpinnerItems(R.id.labelsspinner, printerNames, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            AppContext.DeviceHandler entry = null;
                            // Id 0 leaves entry null, which hides all label option rows.
                            int selectedId = ((int)printerTypeIds.get(i));
                            if (selectedId != 0) {
                                for (entry = AppContext.bankHandlers; entry != null; entry = entry.next) {
                                    if (entry.vendorId == selectedId)
                                        break;
                                }
                            }
                            findView(R.id.labelsoptions).setVisibility(entry == null ? View.GONE : View.VISIBLE);
                            // Rows 2 to 4 need a handler that reports label options; the first row
                            // only needs a handler.
                            findView(R.id.labelsoptions2).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                            findView(R.id.labelsoptions3).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                            findView(R.id.labelsoptions4).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                        } catch(Exception e) {
                            AppContext.error(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                findView(R.id.labels_loadTemplate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Does nothing while there is no receipt cache.
                        if (AppContext.receiptCache != null)
                            AppContext.receiptCache.saveTemplate();
                    }
                });
                findView(R.id.labels_deleteTemplate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Does nothing while there is no receipt cache.
                        if (AppContext.receiptCache != null)
                            AppContext.receiptCache.deleteTemplate();
                    }
                });

                displayIds = new ArrayList();
                ArrayList displayNames = new ArrayList();
                displayNames.add(AppContext.getResourceString(R.string.other_display_absent));
                displayIds.add(0);
                for (entry = AppContext.printerHandlers; entry != null; entry = entry.next) {
                    displayNames.add(entry.deviceName);
                    displayIds.add(entry.vendorId);
                }
                setSpinnerItems(R.id.displayspinner, displayNames, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            findView(R.id.displayoptions).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            // The error-type row is matched by display name, ignoring case, not by
                            // id.
                            if (((String) displayNames.get(i)).equalsIgnoreCase("SMDisplay"))
                                findView(R.id.displayerror_tr).setVisibility(View.VISIBLE);
                            else
                                findView(R.id.displayerror_tr).setVisibility(View.GONE);
                        } catch(Exception e) {
                            AppContext.error(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            } catch(Exception e) { AppContext.error(e); }
        }
    }

}
