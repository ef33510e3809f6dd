package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

class AppFlags extends Application.BaseFragment {

// ======================================================================
//                               VARIABLES
// ======================================================================

    private int lastIndex = 0;
    private int endIndex = 0;

    static boolean autoDetect = false;

    static boolean adminMode = false;

    private static Map cache;

    private static SharedPreferences.Editor prefsEditor;

    private static AppContext.SessionState currentMenu;

    private ArrayList pendingItems = new ArrayList();

    // Form group states.
    private FormState[] groups = createPages();

// ======================================================================
//                               PROTECTED
// ======================================================================

    /*
     * Describes one preference-backed key used by the settings forms.
     */
    static final class PrefKey {
        int code;
        int viewId;
        int type;

        PrefKey(int code, int viewId, int type) {
            this.code = code;
            this.viewId = viewId;
            this.type = type;
        }
    }

    /*
     * Drives the server-settings page.
     */
    private static final class ServerPanel extends PageBase {

        /**
         * Both lists are filled in the same order, so a spinner position indexes the code and the
         * label alike.
         */
        private ArrayList serverTypeCodes;      // Spinner numeric codes.
        private ArrayList serverTypeLabels;     // Spinner display labels.

        /*
         * Shows the connection controls matching the chosen server type
         * and connection switch.
         */
        private final void updateConnectionViews() {
            try {
                boolean serverConnectSingle =
                    (((Switch) findView(
                        R.id.server_connect_type)).isChecked());
                // When nothing is selected, the spinner position is -1, so get() throws. The catch
                // below then leaves both layouts unchanged.
                int serverType = (Integer) serverTypeCodes.get(
                    ((Spinner) findView(R.id.server_type)).
                        getSelectedItemPosition());
                LinearLayout connectLayout = ((LinearLayout)
                                              findView(R.id.connectCB));
                LinearLayout connectSingleLayout = ((LinearLayout)
                                                   findView(R.id.connectSP));
                // The single-connection layout is shown only when the switch is on and the type is
                // neither 3 nor 4. Types 3 and 4 always show the other layout.
                if (serverConnectSingle &&
                    !(serverType == 4 ||
                      serverType == 3)) {
                    connectSingleLayout.setVisibility(View.VISIBLE);
                    connectLayout.setVisibility(View.GONE);
                } else {
                    connectLayout.setVisibility(View.VISIBLE);
                    connectSingleLayout.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        }

        /*
         * Restores the page defaults.
         */
        @Override
        final void clearSelection() {
            AppContext.serverSpacer = false;
            // -1 means no type has been stored yet. load() then derives the type from the
            // serverSpacer flag instead.
            AppContext.serverType = -1;
            AppContext.serverIp = AppContext.getResourceString(R.string.sTFPKCOMUA);
            AppContext.serverPort = 11111;
            AppContext.serverHttps = false;
            AppContext.serverLockScreen = false;
            AppContext.deviceName = AppContext.getResourceString(R.string.sAndroid) +
                    String.valueOf(new Random().nextInt(89999999) + 10000000);
            AppContext.dataFolderName = AppContext.getResourceString(R.string.s_defaultsection);
            AppContext.serverUid = "";
            AppContext.serverTimeout = 500;
            AppContext.serverConnectType = false;
            AppContext.serverClosedSent = false;
            AppContext.serverConnectGoodsOnlyByRequest = false;
            AppContext.restsSpinner = 5;
            AppContext.protSpinner = 0;
            AppContext.serverConnectByCheck = false;
            AppContext.serverConnectWorkBegin = true;
            AppContext.serverConnectBySession = true;
            AppContext.serverConnectByTime = false;
            AppContext.serverConnectByTimeEt = 1;
            AppContext.serverConnectThru = 0;
            AppContext.serverLeaveProtocols = null;
        }

        /*
         * Loads the persisted settings and fills AppContext defaults
         * for missing values.
         */
        @Override
        final void load() {
            // If any read or cast fails, the exception is logged and the remaining fields keep
            // their previous values.
            try {
                AppContext.serverType =
                    (Integer) readPref(SettingKeys.serverType, AppContext.serverType);
                // A stored type of -1 takes the type from the serverSpacer flag: true gives 1 and
                // false gives 0.
                if (AppContext.serverType == -1) {
                    // Older settings only stored whether a server is used.
                    AppContext.serverSpacer = (Boolean)
                        readPref(SettingKeys.serverSpacer, AppContext.serverSpacer);
                    AppContext.serverType = (AppContext.serverSpacer ? 1 : 0);
                }
                // serverSpacer is always recomputed from the type. It is true for types 1, 3 and 4
                // and false for 0 and 2, so a stored serverSpacer value never overrides the type.
                if (AppContext.serverType == 1 ||
                    AppContext.serverType == 4 ||
                    AppContext.serverType == 3) {
                    AppContext.serverSpacer = true;
                } else {
                    AppContext.serverSpacer = false;
                }
                AppContext.deviceName = (String)
                    readPref(SettingKeys.serverDevName, AppContext.deviceName);
                if (AppContext.selectedProfile == null || AppContext.selectedProfile.isEmpty()) {
                    AppContext.profileName = AppContext.deviceName;
                }
                AppContext.serverIp = (String)
                    readPref(SettingKeys.serverIp, AppContext.serverIp);
                AppContext.serverPort = (Integer)
                    readPref(SettingKeys.serverPort, AppContext.serverPort);
                AppContext.serverHttps = (Boolean)
                    readPref(SettingKeys.serverHttps, AppContext.serverHttps);
                AppContext.serverLockScreen = (Boolean)
                    readPref(SettingKeys.serverLockScreen, AppContext.serverLockScreen);
                // The lock-screen option is kept only for types 2 and 4. For any other type it is
                // forced off, whatever was stored.
                if (AppContext.serverType != 2 &&
                    AppContext.serverType != 4) {
                    AppContext.serverLockScreen = false;
                }
                AppContext.dataFolderName = (String)
                    readPref(SettingKeys.serverSection, AppContext.dataFolderName);
                // The section is trimmed before the empty check below, so a value of only spaces
                // also falls back to the default section.
                if (AppContext.dataFolderName != null) {
                    AppContext.dataFolderName = AppContext.dataFolderName.trim();
                }
                AppContext.serverPassword = (String)
                    readPref(SettingKeys.serverPassword, AppContext.serverPassword);
                AppContext.serverUid = (String)
                    readPref(SettingKeys.serverUid, AppContext.serverUid);
                AppContext.serverTimeout = (Integer)
                    readPref(SettingKeys.serverTimeout, AppContext.serverTimeout);
                // The timeout has a floor of 500, the same value clearSelection() uses as the
                // default. A stored 0 or a negative value becomes 500.
                if (AppContext.serverTimeout < 500) {
                    AppContext.serverTimeout = 500;
                }
                AppContext.serverConnectType = (Boolean)
                    readPref(SettingKeys.serverConnectType, AppContext.serverConnectType);
                AppContext.serverClosedSent = (Boolean)
                    readPref(SettingKeys.serverClosedSent, AppContext.serverClosedSent);
                AppContext.serverConnectGoodsOnlyByRequest = (Boolean)
                    readPref(SettingKeys.serverConnectGoodsOnlyByRequest,
                             AppContext.serverConnectGoodsOnlyByRequest);
                AppContext.restsSpinner = (Integer)
                    readPref(SettingKeys.restsSpinner, AppContext.restsSpinner);
                AppContext.protSpinner = (Integer)
                    readPref(SettingKeys.protSpinner, AppContext.protSpinner);
                AppContext.serverConnectByCheck = (Boolean)
                    readPref(SettingKeys.serverConnectByCheck, AppContext.serverConnectByCheck);
                AppContext.serverConnectWorkBegin = (Boolean)
                    readPref(SettingKeys.serverConnectWorkBegin, AppContext.serverConnectWorkBegin);
                AppContext.serverConnectBySession = (Boolean)
                    readPref(SettingKeys.serverConnectBySession, AppContext.serverConnectBySession);
                AppContext.serverConnectByTime = (Boolean)
                    readPref(SettingKeys.serverConnectByTime, AppContext.serverConnectByTime);
                AppContext.serverConnectByTimeEt = (Integer)
                    readPref(SettingKeys.serverConnectByTimeEt, AppContext.serverConnectByTimeEt);
                AppContext.serverConnectThru = (Integer)
                    readPref(SettingKeys.serverConnectThru, AppContext.serverConnectThru);
                AppContext.serverLeaveProtocols = (String)
                    readPref(SettingKeys.serverLeaveProtocols, AppContext.serverLeaveProtocols);
                // These fallbacks run after every read. An empty stored device name or section
                // therefore gets a fresh default rather than staying blank.
                if (TextHelper.isEmpty(AppContext.deviceName)) {
                    AppContext.deviceName = AppContext.getResourceString(R.string.sAndroid) +
                        String.valueOf(new Random().nextInt(89999999) + 10000000);
                }
                if (TextHelper.isEmpty(AppContext.dataFolderName)) {
                    AppContext.dataFolderName = AppContext.getResourceString(R.string.s_defaultsection);
                }
                // A port of zero or below falls back to the same default that clearSelection()
                // sets.
                if (AppContext.serverPort <= 0) {
                    AppContext.serverPort = 11111;
                }
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /*
         * Persists the active settings-form view values into preferences.
         */
        @Override
        final void save() {
            // An exception stops the sequence, so keys after the failing one are not written.
            try {
                PrefKey typeKey = SettingKeys.serverType;
                // The new type is read from the form before anything is written. It decides
                // whether the connection switch is saved or forced off.
                int newType = (Integer) readValue(typeKey);
                saveValue(typeKey);
                saveValue(SettingKeys.serverIp);
                saveValue(SettingKeys.serverPort);
                saveValue(SettingKeys.serverHttps);
                saveValue(SettingKeys.serverLockScreen);
                saveValue(SettingKeys.serverDevName);
                saveValue(SettingKeys.serverSection);
                saveValue(SettingKeys.serverPassword);
                saveValue(SettingKeys.serverUid);
                saveValue(SettingKeys.serverTimeout);
                // Types 3 and 4 hide the connection switch, so a stale switch state is never saved
                // for them. False is stored instead.
                if (newType != 3 &&
                    newType != 4) {
                    saveValue(SettingKeys.serverConnectType);
                } else {
                    writePref(SettingKeys.serverConnectType, Boolean.FALSE);
                }
                saveValue(SettingKeys.serverClosedSent);
                saveValue(SettingKeys.serverConnectGoodsOnlyByRequest);
                saveValue(SettingKeys.restsSpinner);
                saveValue(SettingKeys.protSpinner);
                saveValue(SettingKeys.serverConnectByCheck);
                saveValue(SettingKeys.serverConnectWorkBegin);
                saveValue(SettingKeys.serverConnectBySession);
                saveValue(SettingKeys.serverConnectByTime);
                saveValue(SettingKeys.serverConnectByTimeEt);
                saveValue(SettingKeys.serverConnectThru);
                saveValue(SettingKeys.serverLeaveProtocols);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /*
         * Copies the current settings into the active form.
         */
        @Override
        final void applySelection() {
            try {
                writeValue(SettingKeys.serverType, AppContext.serverType);
                writeValue(SettingKeys.serverIp, AppContext.serverIp);
                writeValue(SettingKeys.serverPort, AppContext.serverPort);
                writeValue(SettingKeys.serverHttps, AppContext.serverHttps);
                writeValue(SettingKeys.serverLockScreen, AppContext.serverLockScreen);
                writeValue(SettingKeys.serverDevName, AppContext.deviceName);
                writeValue(SettingKeys.serverSection, AppContext.dataFolderName);
                writeValue(SettingKeys.serverPassword, AppContext.serverPassword);
                writeValue(SettingKeys.serverUid, AppContext.serverUid);
                writeValue(SettingKeys.serverTimeout, AppContext.serverTimeout);
                writeValue(SettingKeys.serverConnectType, AppContext.serverConnectType);
                writeValue(SettingKeys.serverClosedSent, AppContext.serverClosedSent);
                writeValue(SettingKeys.serverConnectGoodsOnlyByRequest,
                           AppContext.serverConnectGoodsOnlyByRequest);
                writeValue(SettingKeys.restsSpinner, AppContext.restsSpinner);
                writeValue(SettingKeys.protSpinner, AppContext.protSpinner);
                writeValue(SettingKeys.serverConnectByCheck, AppContext.serverConnectByCheck);
                writeValue(SettingKeys.serverConnectWorkBegin, AppContext.serverConnectWorkBegin);
                writeValue(SettingKeys.serverConnectBySession, AppContext.serverConnectBySession);
                writeValue(SettingKeys.serverConnectByTime, AppContext.serverConnectByTime);
                writeValue(SettingKeys.serverConnectByTimeEt, AppContext.serverConnectByTimeEt);
                writeValue(SettingKeys.serverConnectThru, AppContext.serverConnectThru);
                writeValue(SettingKeys.serverLeaveProtocols, AppContext.serverLeaveProtocols);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /*
         * Prepares view listeners and spinner options.
         */
        @Override
        final void initViews() {
            try {
                // Fill server type spinner.
                serverTypeCodes = new ArrayList();
                serverTypeLabels = new ArrayList();
                serverTypeCodes.add(0);
                serverTypeLabels.add(AppContext.getResourceString(R.string.server_type_not_used));
                serverTypeCodes.add(1);
                serverTypeLabels.add(AppContext.getResourceString(R.string.server_type_posserver));
                serverTypeCodes.add(2);
                serverTypeLabels.add(AppContext.getResourceString(R.string.server_type_json_server));
                serverTypeCodes.add(3);
                serverTypeLabels.add(AppContext.getResourceString(R.string.server_type_https_server));
                serverTypeCodes.add(4);
                serverTypeLabels.add(AppContext.getResourceString(R.string.server_type_https_json));
                // Fall back to "not used" when the stored type is unknown.
                int dev = AppContext.serverType;
                AppContext.serverType = 0;
                for (int i = 0; i < serverTypeCodes.size(); i++) {
                    int type = (Integer) serverTypeCodes.get(i);
                    if (type == dev) {
                        AppContext.serverType = dev;
                        break;
                    }
                }
                setSpinnerItems(R.id.server_type, serverTypeLabels,
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(
                                        AdapterView<?> arg0,
                                        View arg1,
                                        int index, long arg3) {
                                        // Negative and out-of-range positions are ignored. This
                                        // keeps serverTypeCodes.get() below within bounds.
                                        if (index < 0) {
                                            return;
                                        }
                                        try {
                                            if (index >= serverTypeCodes.size()) {
                                                return;
                                            }
                                            // Show only the rows whose tag lists the selected type.
                                            String selected = Integer.toString(
                                                (Integer) serverTypeCodes.get(index));
                                            ViewGroup psView = (ViewGroup) findView(R.id.server_table);
                                            for (int k = 0; k < psView.getChildCount(); k++) {
                                                View child = psView.getChildAt(k);
                                                String tag = (String) child.getTag();
                                                // Rows without a tag are never touched, so they keep
                                                // whatever visibility the layout gave them.
                                                if (tag == null) {
                                                    continue;
                                                }
                                                // The match is a substring test on the tag. A row
                                                // tagged "24" is shown for types 2 and 4, and any
                                                // tag containing the selected digit matches.
                                                int visibility = tag.contains(selected) ?
                                                    View.VISIBLE : View.GONE;
                                                // Visibility is set only when it differs, which
                                                // avoids needless relayout of unchanged rows.
                                                if (visibility !=
                                                    child.getVisibility()) {
                                                    child.setVisibility(visibility);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            AppContext.logError(ex);
                                        }
                                        // This runs even if the row update above failed. The index
                                        // was already bounds-checked, so the lookup cannot go out
                                        // of range here.
                                        findView(R.id.server_connect_type).
                                            setVisibility(
                                                (((Integer) serverTypeCodes.get(index)) ==
                                                 3 ||
                                                 ((Integer) serverTypeCodes.get(index)) ==
                                                 4)
                                                    ? View.GONE : View.VISIBLE);
                                        // The layouts also depend on the type, so they are
                                        // refreshed on every type change and not only when the
                                        // switch changes.
                                        updateConnectionViews();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }
                                });
                ((Switch) findView(R.id.server_connect_type)).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            updateConnectionViews();
                        }
                    });
                ((CheckBox) findView(R.id.server_connect_bytime)).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            findView(R.id.server_connect_bytime_et).
                                setEnabled(b);
                        }
                    });
                // The listener fires only on later changes, so the initial enabled state is set
                // from the loaded setting.
                findView(R.id.server_connect_bytime_et)
                    .setEnabled(AppContext.serverConnectByTime);
                setSpinnerFromResource(R.id.restsspinner,
                                       R.array.remainings, null);
                setSpinnerFromResource(R.id.protspinner,
                                       R.array.protocols, null);
                ((EditText) findView(R.id.server_dev_name)).
                    setFilters(new InputFilter[]{
                        TextHelper.nameFilter
                    });
                ((EditText) findView(R.id.server_section)).
                    setFilters(new InputFilter[]{
                        TextHelper.nameFilter
                    });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

    }

}
