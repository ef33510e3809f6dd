package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

class AppFlags extends Application.BaseFragment {
    static boolean adminMode = false;
    private static int selectedIndex = -1;
    private static AppContext.SessionState currentMenu;
    private static SharedPreferences.Editor prefsEditor;
    private ArrayList pendingItems = new ArrayList();
    static boolean canEdit;
    static boolean demoMode = false;
    private boolean initialized = false;
    private int lastIndex = 0;
    private int endIndex = 0;
    /**
     * The pages are built once, when this fragment is constructed.
     */
    private FormState[] groups = createPages();

    /**
     * Ties a setting code to the view that edits it and to its value type.
     */
    static final class PrefKey {
        int code;
        int viewId;
        int type;
        PrefKey(int newCode, int newViewId, int newType) {
            code = newCode;
            viewId = newViewId;
            type = newType;
        }
    }

    private final class PreferencesPage extends PageBase {
        /**
         * Keys are saved one at a time; an exception skips every key after it and is only logged.
         */
        @Override final void save() {
            try {
                saveValue(SettingKeys.iiInterfaceSpinner);
                saveValue(SettingKeys.iiKeyIcons);
                saveValue(SettingKeys.iiKeyArts);
                saveValue(SettingKeys.iiShowKeys);
                saveValue(SettingKeys.iiShowHotKeys);
                saveValue(SettingKeys.iiColoredKeys);
                saveValue(SettingKeys.iiScrollNames);
                saveValue(SettingKeys.iiTwoStringName);
                saveValue(SettingKeys.iiShowClosedCheck);
                saveValue(SettingKeys.iiLauncher);
                saveValue(SettingKeys.iiSelfService);
                saveValue(SettingKeys.iiMultiprofile);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /**
         * Restores the defaults: theme index 2, all display options on, and launcher,
         * self-service, two-line names and multiprofile off.
         */
        @Override final void clearSelection() {
            AppContext.interfaceType = 2;
            AppContext.keyIcons = true;
            AppContext.showKeys = true;
            AppContext.keyArts = true;
            AppContext.showHotKeys = true;
            AppContext.coloredKeys = true;
            AppContext.scrollNames = true;
            AppContext.launcher = false;
            AppContext.showClosedCheck = true;
            AppContext.selfService = false;
            AppContext.twoStringName = false;
            AppContext.multiprofile = false;
        }

        @Override final void load() {
            try {
                // The current value is passed as the fallback, and each cast expects the stored
                // value to have the matching type. A failure leaves the later fields unchanged.
                AppContext.interfaceType = (int) readValue(SettingKeys.iiInterfaceSpinner, AppContext.interfaceType);
                AppContext.keyIcons = (boolean) readValue(SettingKeys.iiKeyIcons, AppContext.keyIcons);
                AppContext.keyArts = (boolean) readValue(SettingKeys.iiKeyArts, AppContext.keyArts);
                AppContext.showKeys = (boolean) readValue(SettingKeys.iiShowKeys, AppContext.showKeys);
                AppContext.showHotKeys = (boolean) readValue(SettingKeys.iiShowHotKeys, AppContext.showHotKeys);
                AppContext.coloredKeys = (boolean) readValue(SettingKeys.iiColoredKeys, AppContext.coloredKeys);
                AppContext.scrollNames = (boolean) readValue(SettingKeys.iiScrollNames, AppContext.scrollNames);
                AppContext.twoStringName = (boolean) readValue(SettingKeys.iiTwoStringName, AppContext.twoStringName);
                AppContext.showClosedCheck = (boolean) readValue(SettingKeys.iiShowClosedCheck, AppContext.showClosedCheck);
                AppContext.launcher = (boolean) readValue(SettingKeys.iiLauncher, AppContext.launcher);
                AppContext.selfService = (boolean) readValue(SettingKeys.iiSelfService, AppContext.selfService);
                // A selected profile always keeps multiprofile enabled.
                if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty())
                    AppContext.multiprofile = true;
                else
                    AppContext.multiprofile = (boolean) readValue(SettingKeys.iiMultiprofile, AppContext.multiprofile);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        @Override final void refresh() {
            // Starts from the admin flag; each loaded PrefsBackedSettings page then overrides it
            // with its own limited-mode value, so the last such page wins. A failed read keeps
            // whatever value was reached so far.
            boolean enabled = !adminMode;
            try {
                // Limited mode of a loaded settings page hides the multiprofile options.
                for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
                    if (groups[groupIndex].page.container != null) {
                        if (groups[groupIndex].page instanceof PrefsBackedSettings)
                            enabled = !(boolean) groups[groupIndex].page.readValue(SettingKeys.bLimitedMode);
                    }
                }
            } catch (Exception ignored) {

            }
            // The switch shows only when selectedProfile is non-null and empty; a null profile
            // hides it just like a named one.
            boolean visible = enabled && (AppContext.selectedProfile != null && AppContext.selectedProfile.length() == 0);
            findView(SettingKeys.iiMultiprofile.viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
            // The add-profile row also needs the switch to be checked, so it is never shown while
            // the switch is hidden.
            visible = visible && ((boolean) readValue(SettingKeys.iiMultiprofile));
            findView(R.id.ii_addprofile_tr).setVisibility(visible ? View.VISIBLE : View.GONE);
            // The kill-app row is always hidden on this page.
            findView(R.id.ii_killapp_tr).setVisibility(View.GONE);
        }

        @Override final void initViews() {
            try {
                String[] items = getAppResources().getStringArray(R.array.app_themes);
                setSpinnerArray(R.id.ii_interfacespinner, items, null);
                // The launcher option is hidden below API 18.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    findView(R.id.ii_launcher).setVisibility(View.GONE);
                findView(R.id.ii_addprofile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogs.showInput(getAppString(R.string.idq_profile_request), new Dialogs.DialogCallback() {
                            @Override
                            void onConfirm() {
                                try {
                                    String newProfile = (String) input;
                                    // Null and empty names are rejected through the catch below,
                                    // which shows the error dialog.
                                    if (newProfile == null || newProfile.length() == 0)
                                        throw new Exception(getAppString(R.string.ids_bad_profile_name));
                                    byte[] bytes = newProfile.getBytes(AppContext.defaultCharset);
                                    // Only digits, latin letters, '_', ' ' and '-' are allowed in a profile name.
                                    for (int i = 0; i < bytes.length; ++i) {
                                        byte c = bytes[i];
                                        // Bytes at or above 0x80 are negative as Java bytes, so
                                        // any non-ASCII byte fails the range tests and is
                                        // rejected.
                                        if ((c < 48 || c > 57) && (c != 95) && (c != 32) && (c != 45) && (c < 65 || c > 90) && (c < 97 || c > 122)) {
                                            Dialogs.showMessage(AppContext.getResourceString(R.string.ids_bad_profile_name));
                                            // Returns without creating anything; only the message
                                            // is shown, not the error dialog.
                                            return;
                                        }
                                    }
                                    File settingsDirectory = new File(AppContext.getProfilesDir(), newProfile);
                                    // An existing directory is refused, so a new name can never
                                    // reuse a profile's settings.
                                    if (settingsDirectory.exists())
                                        throw new Exception(AppContext.getResourceString(R.string.ids_profile_exists));
                                    settingsDirectory.mkdirs();
                                    Dialogs.showInfo(AppContext.getResourceString(R.string.ids_profile_created));
                                } catch (Exception ex) {
                                    Dialogs.showError(ex);
                                }
                            }
                        });
                    }
                });
                // Runs before the listener is attached, so the initial visibility comes from
                // stored values rather than from a change event.
                refresh();
                ((Switch) findView(SettingKeys.iiMultiprofile.viewId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Applies the same rule as refresh(): the row shows only while the switch
                        // itself is visible.
                        boolean visible = checked && findView(SettingKeys.iiMultiprofile.viewId).getVisibility() == View.VISIBLE;
                        findView(R.id.ii_addprofile_tr).setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        @Override final void applySelection() {
            try {
                // The version lookup runs first, so if it throws, none of the writes below reach
                // the views.
                String version = Application.BaseFragment.getAppContext().getPackageManager().getPackageInfo(
                        Application.BaseFragment.getAppContext().getPackageName(), 0).versionName;
                if (AppContext.barcodeHandler != null && AppContext.barcodeHandler.productName != null)
                    version += " " + AppContext.barcodeHandler.productName;
                ((TextView)findView(R.id.ii_version)).setText(version);
                // Copies the current AppContext values into the views; save() reads them back in
                // the same key set.
                writeValue(SettingKeys.iiInterfaceSpinner, AppContext.interfaceType);
                writeValue(SettingKeys.iiKeyIcons, AppContext.keyIcons);
                writeValue(SettingKeys.iiKeyArts, AppContext.keyArts);
                writeValue(SettingKeys.iiShowKeys, AppContext.showKeys);
                writeValue(SettingKeys.iiShowHotKeys, AppContext.showHotKeys);
                writeValue(SettingKeys.iiColoredKeys, AppContext.coloredKeys);
                writeValue(SettingKeys.iiScrollNames, AppContext.scrollNames);
                writeValue(SettingKeys.iiShowClosedCheck, AppContext.showClosedCheck);
                writeValue(SettingKeys.iiTwoStringName, AppContext.twoStringName);
                writeValue(SettingKeys.iiLauncher, AppContext.launcher);
                writeValue(SettingKeys.iiSelfService, AppContext.selfService);
                writeValue(SettingKeys.iiMultiprofile, AppContext.multiprofile);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

    }

}
