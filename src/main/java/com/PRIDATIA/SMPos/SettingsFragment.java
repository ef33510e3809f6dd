/*
 * Settings screen for the register, its printers, scales, display, payment terminals, fiscal
 * servers and users. Each page binds a group of numbered preference keys to form views and to
 * global fields in AppContext. load reads SharedPreferences, through the temporary cache map, into
 * those globals. applySelection copies them into a page's views when the page is first inflated.
 * save reads the views back through the shared prefsEditor, with keys prefixed by a register index
 * so one key set serves both registers. Opening the screen snapshots profilePrefs into
 * settingsPrefs, and leaving it saves, compares and, after confirmation, saves into profilePrefs
 * and reloads; static helpers also write first-run defaults and export or import the preferences
 * as XML.
 */
package com.PRIDATIA.SMPos;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.bouncycastle.util.encoders.Hex;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.Random;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import java.util.Arrays;
import java.util.List;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;
import java.time.LocalTime;

class SettingsFragment extends Application.Screen {
    /**
     * Once true it stays true for this fragment instance, and onViewCreated then reselects the
     * page at endIndex each time the view is rebuilt. On a wide screen the first build sets it; on
     * a narrow one it is set only when demoMode was true at that moment.
     */
    private boolean initialized = false;
    /**
     * Records how the screen was left, for onStop to act on: 1 after cancelSettings, 2 after
     * applySettings. While it is still 0, onStop calls no applyMode at all.
     */
    private int lastIndex = 0;
    /**
     * Position in pendingItems of the page selectPage last opened. onViewCreated uses it to
     * re-check the list item and reopen the page, and the help button uses it to pick that page's
     * help screen.
     */
    private int endIndex = 0;
    /**
     * Enabled pages in list order, rebuilt by onViewCreated. Positions reported by the list's
     * click listener index this list, not groups; every page in createPages is enabled, so the two
     * orders currently agree.
     */
    private ArrayList pendingItems = new ArrayList();
    /**
     * Page descriptors created once per fragment instance. Their order must match the titles in
     * R.array.set_menu, because onViewCreated gives group i the title at index i; saveAll and
     * onDestroyView also walk this array.
     */
    private FormState[] groups = this.createPages();
    /**
     * When true, the code page defaults become 0x12 with the automatic code page flag off, in both
     * setDefaultsForMode and OptionsSection.clearSelection. UsersSection also hides the cashier
     * number and cashier password fields.
     */
    static boolean canEdit;
    /**
     * Set to true after every successful saveAll commit, and reloaded by loadSettings from the
     * emptySetting key, which initDefaults and saveAll both write as true.
     */
    static boolean autoDetect;
    /**
     * Mirrors the bLimitedMode switch: PrefsBackedSettings loads and saves it and forces it false
     * while a profile is selected, its clearSelection sets it true, and PreferencesPage.refresh
     * hides the multiprofile options while limited mode is on.
     */
    static boolean adminMode;
    /**
     * Becomes the bLimitedMode default in writeMiscDefaults. onViewCreated uses it to reopen the
     * last page on a narrow screen and then clears it; loadSettings clears it as well.
     */
    static boolean demoMode;
    /**
     * Chooses the editor in saveAll: true writes to the live AppContext.profilePrefs, false to the
     * snapshot AppContext.settingsPrefs. hasChanges sets it when the two differ, and loadSettings
     * resets it after a reload.
     */
    private static boolean loaded;
    /**
     * One editor shared by putValue and every page's writePref. initDefaults or saveAll opens it
     * and commits it; saveAll sets it back to null in its finally block, so writes are only
     * possible inside those two calls.
     */
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Key prefix used by keyName in the static default writers: -1 means no prefix, 0 and 1 select
     * a register. Each writer sets it before its first putValue, so the result does not depend on
     * the order in which initDefaults calls them.
     */
    private static int selectedIndex = -1;
    /**
     * Register state chosen by writeServerSettings: AppContext.sessionState for register 0 and
     * sessionStateAlt for register 1; its fields become the terminal defaults.
     */
    private static AppContext.SessionState terminalSettings;
    /**
     * Register settings chosen by setDefaultsForMode. Only the driver field is read, and only on
     * register 0, where a non-null driver makes the printer default 1.
     */
    private static AppContext.ZReportSettings printerSettings;
    /**
     * Snapshot of every preference that readPref looks keys up in. Only loadSettings and
     * PrefsBackedSettings.reloadSettings set it, and both reset it to null in a finally block, so
     * readPref and every page's load can only run inside those two.
     */
    private static Map cache;

    /**
     * Writes the login barcode mask and the global rights mask without a prefix, then switches the
     * prefix to 0 so that the remaining keys describe user 0, the administrator. For example
     * usersLogin, code 60, goes to key 0_60. The global mask written here, 66584576, equals
     * 0x3F80000, the same value UsersSection.save writes.
     */
    private static void writeDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.usersLoginBarcodeMask, "");
        putValue(SettingKeys.usersRights, 66584576L);
        // From here on every key gets the prefix 0_, so these entries form the first user record
        // that UsersSection.load reads back at index 0.
        selectedIndex = 0;
        putValue(SettingKeys.usersLogin, AppContext.getResourceString(R.string.users_administrator));
        putValue(SettingKeys.usersActive, Boolean.TRUE);
        putValue(SettingKeys.usersAdministrator, Boolean.TRUE);
        putValue(SettingKeys.usersPassword, "");
        // Per-user rights of user 0. UsersSection.load ORs in any of the bits 0x3F80000 that the
        // global mask lacks, and each bit j drives the j-th rights checkbox.
        putValue(SettingKeys.usersRights, 67108863L);
        putValue(SettingKeys.usersEcrId, 0);
        putValue(SettingKeys.usersEcrPassword, "");
    }

    /**
     * Writes one register's fiscal server defaults: fiscal true gives prefix 0, false gives prefix
     * 1, so fserverType (code 143) lands on 0_143 or 1_143. The values are the same as those
     * ServerPage.clearSelection puts into the register settings, so a fresh install and a missing
     * key end in the same state.
     */
    private static void writeFiscalDefaults(boolean fiscal) {
        selectedIndex = !fiscal ? 1 : 0;
        putValue(SettingKeys.fserverMirror, 0);
        // This second write to fserverMirror replaces the one above on the same key: 1 below API
        // level 26, 0 from level 26 on.
        putValue(SettingKeys.fserverMirror, Build.VERSION.SDK_INT < 26 ? Integer.valueOf(1) : Integer.valueOf(0));
        putValue(SettingKeys.fserverType, 0);
        putValue(SettingKeys.fserverTaxNumber, AppContext.getResourceString(R.string.fss_tn) + ' ');
        putValue(SettingKeys.fserverPayForm1, AppContext.getResourceString(R.string.fss_card));
        putValue(SettingKeys.fserverPayForm2, AppContext.getResourceString(R.string.fss_cheque));
        putValue(SettingKeys.fserverPayForm3, AppContext.getResourceString(R.string.fss_credit));
        putValue(SettingKeys.fserverPayForm4, AppContext.getResourceString(R.string.fss_other));
        putValue(SettingKeys.fserverKeyPassword, "");
        putValue(SettingKeys.fserverShowQr, Boolean.TRUE);
        putValue(SettingKeys.fserverOfflineWarn, Boolean.TRUE);
        putValue(SettingKeys.fserverConfirmPrint, Boolean.FALSE);
        putValue(SettingKeys.fserverTestMode, Boolean.TRUE);
        putValue(SettingKeys.fserverBlockByTime, Boolean.TRUE);
        putValue(SettingKeys.fserverBSendGraphics, Boolean.FALSE);
        putValue(SettingKeys.fserverZReportReminderTime, "");
    }

    /**
     * Writes the unprefixed defaults read by PrefsBackedSettings: DHCP position 0, connect spinner
     * 0, network port 55555 and timeout 1000. The port and timeout are also the values its load
     * falls back to when a stored value is out of range. bLimitedMode takes the current demoMode.
     */
    private static void writeMiscDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.dsDhcp, 0);
        putValue(SettingKeys.bLimitedMode, demoMode);
        putValue(SettingKeys.dsConnection, "");
        putValue(SettingKeys.dsConnectSpinner, 0);
        putValue(SettingKeys.dsNetName, "");
        putValue(SettingKeys.dsNetPort, 55555);
        putValue(SettingKeys.dsNetTimeout, 1000);
    }

    /**
     * Writes the unprefixed interface defaults read by PreferencesPage. They match its
     * clearSelection value for value, with the theme spinner at position 2.
     */
    private static void writeCashDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.iiInterfaceSpinner, 2);
        putValue(SettingKeys.iiKeyIcons, Boolean.TRUE);
        putValue(SettingKeys.iiShowKeys, Boolean.TRUE);
        putValue(SettingKeys.iiKeyArts, Boolean.TRUE);
        putValue(SettingKeys.iiShowHotKeys, Boolean.TRUE);
        putValue(SettingKeys.iiColoredKeys, Boolean.TRUE);
        putValue(SettingKeys.iiScrollNames, Boolean.TRUE);
        putValue(SettingKeys.iiLauncher, Boolean.FALSE);
        putValue(SettingKeys.iiShowClosedCheck, Boolean.TRUE);
        putValue(SettingKeys.iiSelfService, Boolean.FALSE);
        putValue(SettingKeys.iiTwoStringName, Boolean.FALSE);
        putValue(SettingKeys.iiMultiprofile, Boolean.FALSE);
    }

    /**
     * Copies one register's payment terminal state into that register's keys: fdo true writes
     * prefix 0 from AppContext.sessionState, false writes prefix 1 from sessionStateAlt. With
     * deviceId 0 only the terminal key is written, as 0, and the other terminal keys are left as
     * they are.
     */
    private static void writeServerSettings(boolean fdo) {
        selectedIndex = !fdo ? 1 : 0;
        terminalSettings = fdo ? AppContext.sessionState : AppContext.sessionStateAlt;
        if (terminalSettings.deviceId == 0) {
            putValue(SettingKeys.clPaymentTerminal, 0);
        } else {
            putValue(SettingKeys.clPaymentTerminal, terminalSettings.deviceId);
            putValue(SettingKeys.clNetIp, terminalSettings.netIp);
            putValue(SettingKeys.clTerminalId, terminalSettings.terminalId);
            putValue(SettingKeys.clNetPort, terminalSettings.netPort);
            putValue(SettingKeys.clPortName, terminalSettings.portName);
            putValue(SettingKeys.clMerch, terminalSettings.merchName);
            putValue(SettingKeys.clClientToken, terminalSettings.clientToken);
            putValue(SettingKeys.clPort, terminalSettings.portIndex);
            putValue(SettingKeys.bRequestRrnNonPayError, terminalSettings.requestRrn);
            putValue(SettingKeys.clProfile, terminalSettings.profileName);
            putValue(SettingKeys.clPrint, terminalSettings.printMode);
        }

    }

    /**
     * Compares the live preferences with the snapshot taken in onCreate. ParamsTimeLong is dropped
     * from both because saveAll stamps it on every save and it would always differ; two more keys
     * are dropped as well. Map equality checks every key and value, so one edited field is enough
     * to differ. In that case loaded is set, so the next saveAll writes to the live preferences.
     */
    static final boolean hasChanges() {
        // Both maps are copied into new HashMaps, so removing keys here leaves the preferences
        // themselves untouched.
        HashMap ac = new HashMap(AppContext.profilePrefs.getAll());
        HashMap as = new HashMap(AppContext.settingsPrefs.getAll());
        ac.remove("ParamsTimeLong");
        as.remove("ParamsTimeLong");
        ac.remove("licenseAccepted");
        as.remove("licenseAccepted");
        ac.remove("firstStart");
        as.remove("firstStart");
        if (as.equals(ac)) {
            return false;
        } else {
            loaded = true;
            return true;
        }
    }

    /**
     * Converts value to the key's type and puts it under keyName(key). Type 0 takes a Boolean, an
     * Integer (non-zero is true) or a String. Type 1 takes an Integer or numeric text. Type 2
     * takes only a Long or numeric text, so an Integer becomes 0L. Type 3 stores toString(). Null
     * or unparsable input becomes false, 0 or 0L, so putValue(serverPort, "abc") stores 0.
     */
    private static void putValue(PrefKey key, Object value) {
        String keyName = keyName(key);
        switch(key.type) {
            case 0:
                Boolean b;
                if (value != null) {
                    if (value instanceof String) {
                        try {
                            // Boolean.valueOf does not throw: the text true in any letter case
                            // gives true, and every other text gives false.
                            b = Boolean.valueOf((String)value);
                        } catch (Exception ex) {
                            b = false;
                        }
                    } else if (value instanceof Integer) {
                        b = (Integer)value != 0;
                    } else if (value instanceof Boolean) {
                        b = (Boolean)value;
                    } else {
                        b = false;
                    }
                } else {
                    b = false;
                }
                prefsEditor.putBoolean(keyName, b);
                break;
            case 1:
                Integer n;
                if (value != null) {
                    if (value instanceof String) {
                        try {
                            n = Integer.valueOf((String)value);
                        } catch (Exception ex) {
                            n = 0;
                        }
                    } else if (value instanceof Integer) {
                        n = (Integer)value;
                    } else {
                        n = 0;
                    }
                } else {
                    n = 0;
                }

                prefsEditor.putInt(keyName, n);
                break;
            case 2:
                Long l;
                if (value != null) {
                    if (value instanceof String) {
                        try {
                            l = Long.valueOf((String)value);
                        } catch (Exception ex) {
                            l = 0L;
                        }
                    } else if (value instanceof Long) {
                        l = (Long)value;
                    } else {
                        l = 0L;
                    }
                } else {
                    l = 0L;
                }

                prefsEditor.putLong(keyName, l);
                break;
            // A null value reaches putString as null, which Android's editor treats as removing
            // the key. setDefaultsForMode does this for the first header and footer lines in
            // locales other than ru and uk, so those keys end up absent and readPref returns its
            // fallback.
            case 3:
                if (value != null && !(value instanceof String)) {
                    prefsEditor.putString(keyName, value.toString());
                } else {
                    prefsEditor.putString(keyName, (String)value);
                }
        }

    }

    // keys of the per-client sections are prefixed with the client index
    private static String keyName(PrefKey key) {
        // For example, with selectedIndex 1 codePage (code 4) becomes 1_4, while with -1 it is
        // just 4.
        return selectedIndex < 0 ? String.valueOf(key.code) : String.format(Locale.getDefault(), "%d_%d", selectedIndex, key.code);
    }

    /**
     * Builds the twelve page descriptors in list order. Each register page takes its register in
     * the constructor: ServerPage, OptionsSection and FormSection get 0 for the first register and
     * 1 for the second, which picks both the AppContext object they edit and their key prefix. The
     * other-devices page and the parameters page share one help screen.
     */
    private final FormState[] createPages() {
        ArrayList items = new ArrayList();
        items.add(new FormState(R.layout.settings_server, new ServerPanel(), true, ProtocolDialog.Screen.SETTINGS_SERVER));
        items.add(new FormState(R.layout.settings_ops, new UsersSection(), true, ProtocolDialog.Screen.SETTINGS_OPS));
        items.add(new FormState(R.layout.settings_fserver, new ServerPage(0), true, ProtocolDialog.Screen.SETTINGS_FSERVER));
        items.add(new FormState(R.layout.settings_printer0, new OptionsSection(0), true, ProtocolDialog.Screen.SETTINGS_PRINTER));
        items.add(new FormState(R.layout.settings_cashless, new FormSection(0), true, ProtocolDialog.Screen.SETTINGS_CASHLESS));
        items.add(new FormState(R.layout.settings_fserver, new ServerPage(1), true, ProtocolDialog.Screen.SETTINGS_FSERVER));
        items.add(new FormState(R.layout.settings_printer1, new OptionsSection(1), true, ProtocolDialog.Screen.SETTINGS_PRINTER2));
        items.add(new FormState(R.layout.settings_cashless, new FormSection(1), true, ProtocolDialog.Screen.SETTINGS_CASHLESS));
        items.add(new FormState(R.layout.settings_otherdevices, new DeviceSettingsPage(), true, ProtocolDialog.Screen.SETTINGS_OTHER));
        items.add(new FormState(R.layout.settings_parameters, new DefaultPrefsStore(), true, ProtocolDialog.Screen.SETTINGS_OTHER));
        items.add(new FormState(R.layout.settings_dock, new PrefsBackedSettings(), true, ProtocolDialog.Screen.SETTINGS_DOCK));
        items.add(new FormState(R.layout.settings_interface, new PreferencesPage(), true, ProtocolDialog.Screen.SETTINGS_INTERFACE));
        // Copied into an array because saveAll, onViewCreated and onDestroyView index the pages by
        // position.
        FormState[] page = new FormState[items.size()];

        for(int i = 0; i < page.length; ++i) {
            page[i] = (FormState)items.get(i);
        }

        return page;
    }

    /**
     * Replaces the snapshot AppContext.settingsPrefs with every Boolean, Float, Integer, Long and
     * String entry of profilePrefs; other value types, such as string sets, are not copied.
     * hasChanges later compares the two, and saveAll writes into this snapshot while loaded is
     * false. apply writes to disk asynchronously, but reads through the same SharedPreferences
     * object see the new values at once.
     */
    private final void copyPrefsToBackup() {
        SharedPreferences.Editor outPrefs = null;
        Map inPrefs = (new HashMap(AppContext.profilePrefs.getAll()));
        outPrefs = AppContext.settingsPrefs.edit();
        outPrefs.clear();
        Iterator i = inPrefs.entrySet().iterator();

        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            Object val = entry.getValue();
            String key = (String)entry.getKey();
            if (val instanceof Boolean) {
                outPrefs.putBoolean(key, (Boolean)val);
            } else if (val instanceof Float) {
                outPrefs.putFloat(key, (Float)val);
            } else if (val instanceof Integer) {
                outPrefs.putInt(key, (Integer)val);
            } else if (val instanceof Long) {
                outPrefs.putLong(key, (Long)val);
            } else if (val instanceof String) {
                outPrefs.putString(key, (String)val);
            }
        }

        outPrefs.apply();
    }

    /**
     * Reads the unprefixed key 500, which is lastSpacer's code, straight from cache. It must run
     * while loadSettings still holds cache, otherwise cache is null.
     */
    private final void loadHttp500Message() {
        AppContext.http500Message = (String)cache.get("500");
    }

    /**
     * Imports a parameters file from the profile's data folder into profilePrefs. It reads
     * AppContext.newParamsName, while saveToFile writes curParamsName, so import and export use
     * different files. A missing file throws FileNotFoundException to the caller, and fewer than
     * 10 available bytes are ignored, the same lower bound importXml checks.
     */
    static final void loadFromFile() throws IOException, ParserConfigurationException, SAXException {
        File file = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.newParamsName);
        FileInputStream in = new FileInputStream(file);
        if (in.available() < 10) {
            in.close();
            return;
        }

        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();
        importXml(buffer, AppContext.profilePrefs);
    }

    /**
     * Writes buildXml's export of profilePrefs to curParamsName, deleting any old file first.
     * Entries with code 0, entries with the fiscal key password code, and keys that do not end in
     * a number are left out by buildXml.
     */
    static final void saveToFile() throws IOException {
        byte[] buffer = exportBytes(AppContext.profilePrefs);
        File file = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.curParamsName);
        file.delete();
        FileOutputStream out = new FileOutputStream(file);
        out.write(buffer);
        out.close();
    }

    /**
     * Gives the UTF-8 bytes of the XML map without a byte order mark; importXml accepts input
     * either with or without one.
     */
    static final byte[] exportBytes(SharedPreferences pref) {
        return buildXml(pref).getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Parses an XML map and writes each typed entry into pref, then installs any encrypted key
     * material. The element name gives the type: string, boolean, int and long are written under
     * their name attribute. storage and storage2 elements named keyEncrypt or certEncrypt carry
     * hex bytes instead. Input under 10 bytes, a null parse result or an empty document writes
     * nothing. A malformed int or long throws before apply, so none of the entries is written.
     */
    static final void importXml(byte[] buffer, SharedPreferences pref) throws IOException, ParserConfigurationException, SAXException {
        byte[] encrypt = null;
        byte[] decrypt = null;
        byte[] certEncrypt = null;
        byte[] certDecrypt = null;
        SharedPreferences.Editor editor = pref.edit();
        if (buffer.length < 10) {
            return;
        }

        // skip the UTF-8 byte order mark
        String xml;
        if ((buffer[0] & 255) == 239 && (buffer[1] & 255) == 187 && (buffer[2] & 255) == 191) {
            xml = new String(buffer, 3, buffer.length - 3, Charset.forName("UTF-8"));
        } else {
            xml = new String(buffer, Charset.forName("UTF-8"));
        }

        // A null result from StringUtils.parseXml ends the import with nothing written; otherwise
        // the loop below walks the child nodes of the returned node.
        org.w3c.dom.Node document = StringUtils.parseXml(xml);
        if (document == null) {
            return;
        }

        NodeList list = document.getChildNodes();
        if (list.getLength() == 0) {
            return;
        }
        list.item(0).getChildNodes();
        // Only element nodes (type 1, Node.ELEMENT_NODE) are read; text and comment nodes between
        // the elements are skipped.
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node node = list.item(i);
            if (node.getNodeType() == 1) {
                String type = node.getNodeName();
                // An element without a name attribute makes getNamedItem return null, and this
                // call then throws, ending the import before apply.
                String name = node.getAttributes().getNamedItem("name").getNodeValue();
                String value = node.getTextContent();
                if (type.equals("string")) {
                    editor.putString(name, value);
                } else if (type.equals("boolean")) {
                    editor.putBoolean(name, Boolean.valueOf(value));
                } else if (type.equals("int")) {
                    editor.putInt(name, Integer.valueOf(value));
                } else if (type.equals("long")) {
                    editor.putLong(name, Long.valueOf(value));
                } else if (!type.equals("storage")) {
                    if (type.equals("storage2")) {
                        if (name.equals("keyEncrypt")) {
                            decrypt = Hex.decode(value);
                        } else if (name.equals("certEncrypt")) {
                            certDecrypt = Hex.decode(value);
                        }
                    }
                } else if (name.equals("keyEncrypt")) {
                    encrypt = Hex.decode(value);
                } else if (name.equals("certEncrypt")) {
                    certEncrypt = Hex.decode(value);
                }
            }
        }

        // The plain entries are applied before key installation starts, so they stay written even
        // if a password prompt is cancelled or decryption fails.
        editor.apply();
        // Both calls pass no password, so each first asks for one through
        // Dialogs.promptPasswordInput and returns; decryption happens only when a prompt is
        // confirmed.
        if (encrypt != null) {
            decryptKeys(true, encrypt, certEncrypt, null, true, pref);
        }

        if (decrypt != null) {
            decryptKeys(false, decrypt, certDecrypt, null, true, pref);
        }

    }

    /**
     * Serialises every preference as one element per entry, named by its type, with the key in the
     * name attribute. An entry is skipped when the text after '_' (char 95) does not parse or
     * gives 0 or 159, fserverKeyPassword's code, and also when its value is not a String, Boolean,
     * Integer or Long. For example 1_159 and 159 are skipped, ParamsTimeLong is skipped because
     * its code stays 0, and 0_143 is written.
     */
    static final String buildXml(SharedPreferences pref) {
        StringWriter w = new StringWriter();
        w.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n");
        w.write("<map>\n");
        Set set = pref.getAll().entrySet();

        for (Object item : set) {
            Map.Entry entry = (Map.Entry)item;
            String key = (String)entry.getKey();
            int code = 0;

            try {
                int index = key.indexOf(95);
                code = Integer.valueOf(key.substring(index + 1));
                // The prefix is parsed only so that a non-numeric prefix throws; code is already
                // assigned by then, so a key such as x_12 keeps code 12 and is still exported.
                if (index > 0) {
                    Integer.valueOf(key.substring(0, index)).intValue();
                }
            } catch (Exception e) {
            }

            if (code == 0 || code == SettingKeys.fserverKeyPassword.code) {
                continue;
            }

            Object val = entry.getValue();
            String v;
            // A null value becomes an empty string element, which getTextContent reads back on
            // import as an empty string rather than null.
            if (val == null) {
                v = "\t<string name=\"" + key + "\"></string>\n";
            } else if (val instanceof String) {
                // String values go through StringUtils.writeEscaped straight into w, so v holds
                // only the closing tag that is written below.
                w.write("\t<string name=\"" + key + "\">");
                StringUtils.writeEscaped(w, (String)val, -1);
                v = "</string>\n";
            } else if (val instanceof Boolean) {
                v = "\t<boolean name=\"" + key + "\">" + (((Boolean)val).booleanValue() ? "true" : "false") + "</boolean>\n";
            } else if (val instanceof Integer) {
                v = "\t<int name=\"" + key + "\">" + val + "</int>\n";
            } else {
                // Float values and any other value types are skipped and never reach the output.
                if (!(val instanceof Long)) {
                    continue;
                }

                v = "\t<long name=\"" + key + "\">" + val + "</long>\n";
            }
            w.write(v);
        }

        w.write("</map>\n");
        return w.toString();
    }

    /**
     * Decrypts and installs one register's key and its optional certificate. With unserialize true
     * and no password it only opens a prompt, whose OK re-enters this method with the typed text.
     * Each blob is a 16-byte IV followed by AES-CBC ciphertext with PKCS5 padding, and the AES key
     * is the 16-byte MD5 digest of the password in AppContext.charsetName. A 48-byte blob thus
     * gives IV bytes 0 to 15 and 32 bytes of ciphertext. With unserialize false the blobs go to
     * installCertificate unchanged.
     */
    static final void decryptKeys(final boolean fdo, final byte[] encrypt, final byte[] certEncrypt, final String passNum, final boolean unserialize, final SharedPreferences prefs) {
        // asks for the password again when installing the encrypted keys failed
        class KeySaveCallback extends Dialogs.DialogCallback {
                KeySaveCallback() {
                }

                @Override
                void onButton0() {
                    // Only calls that decrypt a stored blob ask again; with unserialize false the
                    // button just closes the dialog.
                    if (unserialize) {
                        decryptKeys(fdo, encrypt, certEncrypt, null, unserialize, prefs);
                    }
                }
            }

        // installCertificate receives this callback, and the error dialog below also forwards its
        // first button to it, which asks for the password again when the blobs were encrypted.
        final Dialogs.DialogCallback cbReply = new KeySaveCallback();
        boolean decrypting = false;

        try {
            byte[] cert = encrypt;
            byte[] c = certEncrypt;
            if (unserialize) {
                String pass = passNum;
                // An empty password counts as missing, so confirming an empty prompt simply opens
                // a new one.
                if (passNum == null || passNum.isEmpty()) {
                    Dialogs.promptPasswordInput(AppContext.getResourceString(R.string.sec_getDownloadedKeyPass), new Dialogs.DialogCallback() {
                        @Override
                        void onButton1() {
                            try {
                                Object v = this.primaryValue;
                                decryptKeys(fdo, encrypt, certEncrypt, (String)v, unserialize, prefs);
                            } catch (Exception e) {
                                Dialogs.showErrorFromException(e);
                            }

                        }
                    });
                    return;
                }

                byte[] bytes = MessageDigest.getInstance("MD5").digest(pass.getBytes(AppContext.charsetName));
                SecretKeySpec spec = new SecretKeySpec(bytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE. A blob shorter than 16 bytes makes
                // IvParameterSpec throw here, before decrypting is set, so that error is shown
                // without the wrong-password hint.
                cipher.init(2, spec, new IvParameterSpec(encrypt, 0, 16));
                // a failure from here on most likely means a wrong password
                decrypting = true;
                cert = cipher.doFinal(encrypt, 16, encrypt.length - 16);
                if (certEncrypt != null) {
                    // The certificate uses the same key as the private key blob, but its own IV
                    // taken from its first 16 bytes.
                    cipher.init(2, spec, new IvParameterSpec(certEncrypt, 0, 16));
                    c = cipher.doFinal(certEncrypt, 16, certEncrypt.length - 16);
                }
                decrypting = false;
            }

            // cert and c are the decrypted bytes here, or the untouched inputs when unserialize is
            // false; c stays null when no certificate blob was given.
            FiscalReportBase.installCertificate(fdo, cert, null, c, cbReply);
        } catch (Exception e) {
            String msg = StringUtils.errorMessage(e);
            final String msgToShow = decrypting ? msg + "\n" + AppContext.getResourceString(R.string.sec_probablyWrongPassword) : msg;
            Dialogs.showErrorWithCallback(msgToShow, new Dialogs.DialogCallback() {
                @Override
                void onButton0() {
                    cbReply.onButton0();
                }
            });
        }

    }

    /**
     * Writes the complete first-run defaults into profilePrefs with one editor and one synchronous
     * commit. Unprefixed server keys and the users come first, then the fiscal, printer and
     * terminal keys for register 0 and then register 1, then devices, payment parameters, device
     * network and interface keys. Keys no writer touches are left as they are. The final
     * emptySetting true, key 0, is what loadSettings reads into autoDetect.
     */
    static final void initDefaults() {
        prefsEditor = AppContext.profilePrefs.edit();
        setDefaultsThird();
        writeDefaults();
        writeFiscalDefaults(true);
        setDefaultsForMode(true);
        writeServerSettings(true);
        writeFiscalDefaults(false);
        setDefaultsForMode(false);
        writeServerSettings(false);
        setDefaultsFirst();
        setDefaultsSecond();
        writeMiscDefaults();
        writeCashDefaults();
        selectedIndex = -1;
        putValue(SettingKeys.emptySetting, Boolean.TRUE);
        prefsEditor.commit();
    }

    /**
     * Leaves without writing profilePrefs: only the snapshot received the edited values in onBack.
     * onStop then calls AppContext.applyMode(false).
     */
    private final void cancelSettings() {
        this.lastIndex = 1;
        AppContext.reloadPending = false;
        this.unregister();
    }

    /**
     * Saves the pages, reloads every page's globals from profilePrefs, and marks the exit so that
     * onStop calls applyMode(true). The two checks only log, when a register's offline ID count is
     * zero and ReceiptPrinter reports a non-null status that is deleted.
     */
    private final void applySettings() {
        try {
            this.saveAll();
            this.loadSettings();
            if (AppContext.zReportSettings.offlineIdCount == 0 && ReceiptPrinter.getStatus(true) != null && ReceiptPrinter.getStatus(true).isDeleted()) {
                AppContext.logDebug("Fiscal client 1 offline IDs were deleted.");
            }

            if (AppContext.zReportSettingsAlt.offlineIdCount == 0 && ReceiptPrinter.getStatus(false) != null && ReceiptPrinter.getStatus(false).isDeleted()) {
                AppContext.logDebug("Fiscal client 2 offline IDs were deleted.");
            }

            this.lastIndex = 2;
            AppContext.reloadPending = false;
            this.unregister();
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }

    }

    /**
     * Writes every page that has been opened, that is whose container exists, through one editor.
     * It then adds emptySetting true under key 0 and the save time in seconds under
     * ParamsTimeLong, and commits synchronously. Pages never opened are not saved, so their stored
     * values stay unchanged. A millisecond time of 5,999 is stored as 5.
     */
    private final void saveAll() {
        try {
            // While loaded is false the edits only reach the snapshot, which is exactly what
            // hasChanges then compares with the live preferences.
            if (loaded) {
                prefsEditor = AppContext.profilePrefs.edit();
            } else {
                prefsEditor = AppContext.settingsPrefs.edit();
            }

            for (int i = 0; i < this.groups.length; ++i) {
                FormState form = this.groups[i];
                if (form.page.container != null) {
                    form.page.save();
                }
            }

            // groups[0] is the server page, whose index is -1, so emptySetting goes to the
            // unprefixed key 0.
            this.groups[0].page.writePref(SettingKeys.emptySetting, Boolean.TRUE);
            prefsEditor.putLong("ParamsTimeLong", System.currentTimeMillis() / 1000L);
            prefsEditor.commit();
            autoDetect = true;
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        } finally {
            prefsEditor = null;
        }

    }

    /**
     * Shows the page at position index of pendingItems and takes every other page out of the
     * workspace. The chosen page is attached before the others are detached. On a narrow screen
     * attachTo opens it as a screen of its own, because the workspace is hidden. If anything
     * throws, the error is logged and endIndex keeps the previous page.
     */
    private final void selectPage(int index) {
        try {
            int i;
            for(i = 0; i < this.pendingItems.size(); ++i) {
                if (i == index) {
                    FormState pane = (FormState)this.pendingItems.get(i);
                    pane.page.attachTo((ViewGroup)this.getScreenView().findViewById(R.id.setup_workspace));
                }
            }

            for(i = 0; i < this.pendingItems.size(); ++i) {
                if (i != index) {
                    FormState pane = (FormState)this.pendingItems.get(i);
                    pane.page.detach();
                }
            }

            this.endIndex = index;
        } catch (Exception e) {
            AppContext.logError(e);
        }

    }

	/**
	 * Writes the unprefixed defaults for scales, label printer, display, camera and QR reading.
	 * They match DeviceSettingsPage.clearSelection: each port spinner starts at 1 and the scales
	 * delay at 200. Camera and QR take AppContext.defaultCategory and defaultSection instead.
	 */
	private static void setDefaultsFirst() {
		selectedIndex=-1;
		putValue(SettingKeys.scalesSpinner,0);
		putValue(SettingKeys.scalesPortSpinner,1);
		putValue(SettingKeys.scNetPort,0);
		putValue(SettingKeys.scNetIp,"");
		putValue(SettingKeys.bWeightOnlyFromScales,false);
		putValue(SettingKeys.bWeightAlwaysOnDisplay,false);
		putValue(SettingKeys.labelsSpinner,0);
		putValue(SettingKeys.labelsPortSpinner,1);
		putValue(SettingKeys.labelDelayEt,0);
		putValue(SettingKeys.scalesDelayEt,200);
		putValue(SettingKeys.displaySpinner,0);
		putValue(SettingKeys.displayPortSpinner,1);
		putValue(SettingKeys.displayErrorTypeSpinner,0);
		putValue(SettingKeys.cameraSpinner,AppContext.defaultCategory);
		putValue(SettingKeys.bReadQr,AppContext.defaultSection);
	}
	/**
	 * Writes the unprefixed payment and receipt defaults read by DefaultPrefsStore. lMaxPay and
	 * lMaxCash are long keys, so the Integer 0 given here is stored as 0L by putValue's rule.
	 * iPayRounding is stored as 1, so after initDefaults load reads 1 even though
	 * DefaultPrefsStore.clearSelection takes its fallback from a string resource.
	 */
	private static void setDefaultsSecond() {
		selectedIndex=-1;
		putValue(SettingKeys.scalesBar,"");
		putValue(SettingKeys.checkCountSpinner,0);
		putValue(SettingKeys.iDiscountRounding,1);
		putValue(SettingKeys.iPayRounding,1);
		putValue(SettingKeys.bCardPayRounding,false);
		putValue(SettingKeys.bCheckPayRounding,false);
		putValue(SettingKeys.bDiscountPercentString,true);
		putValue(SettingKeys.bConfirmPayment,true);
		putValue(SettingKeys.bCommentPayment,false);
		putValue(SettingKeys.baddArtOnTheFly,true);
		putValue(SettingKeys.bFreePriceOnRefund,true);
		putValue(SettingKeys.bPrintComment,true);
		putValue(SettingKeys.fixDiscountBar,"");
		putValue(SettingKeys.varDiscountBar,"");
		putValue(SettingKeys.sForbiddenDeps,"");
		putValue(SettingKeys.bDiscountOnPbc,true);
		putValue(SettingKeys.bConfirmZReport,true);
		putValue(SettingKeys.bConfirmRejectAll,false);
		putValue(SettingKeys.lMaxPay,0);
		putValue(SettingKeys.lMaxCash,0);
		putValue(SettingKeys.bSaveDocs,true);
		putValue(SettingKeys.bPrintAppliedDoc,false);
		putValue(SettingKeys.bPrintNonFiscalNumber,true);
		putValue(SettingKeys.bContainerSeparately,false);
		putValue(SettingKeys.bCashInOutCommented,false);
		putValue(SettingKeys.bCashOutBeforeZReport,true);
		putValue(SettingKeys.sAdditionalFunctionalityMask,"");
	}
	/**
	 * Writes one register's receipt printer defaults; selected true is register 0, with prefix 0.
	 * Register 0's printer defaults to 10 from API level 19, otherwise 0, and to 1 when the
	 * register settings already have a driver. Register 1 always gets 0, plus the two switches
	 * only its page shows. In a Russian locale with canEdit false, the result is code page 7,
	 * automatic flag off, default header and footer texts and double height on both.
	 */
	private static void setDefaultsForMode(boolean selected) {
		selectedIndex=selected?0:1;
		printerSettings=selected?AppContext.zReportSettings:AppContext.zReportSettingsAlt;
		String lang=Locale.getDefault().getLanguage();
		boolean ruCompatible=lang.equals("ru") || lang.equals("uk");
		boolean defaultCodePage=true;
		int i=0;
		if(selected) {
			i=Build.VERSION.SDK_INT>=19?10:0;
			if(printerSettings.driver!=null)
				i=1;
		}
		putValue(SettingKeys.printerSpinner,i);
		putValue(SettingKeys.printerSpacer,"");
		putValue(SettingKeys.portSpinner,1);
		putValue(SettingKeys.prNetIp,"");
		putValue(SettingKeys.prNetPort,9100);
		if(!selected) {
			putValue(SettingKeys.printerSelectionButton,false);
			putValue(SettingKeys.cashToSecondButton,false);
		}
		// code page depends on the edit mode and the system language
		i=0;
		if(canEdit) {
			i=0x12;
			defaultCodePage=false;
		} else if(ruCompatible) {
			i=7;
			defaultCodePage=false;
		}
		// codeSpinner is a boolean key: true means an automatic code page, and it stays true only
		// when neither canEdit nor a ru or uk locale chose a fixed page above.
		putValue(SettingKeys.codeSpinner,defaultCodePage);
		putValue(SettingKeys.codePage,i);
		putValue(SettingKeys.printersTextWidth,0);
		putValue(SettingKeys.printersPaperFeed,0);
		putValue(SettingKeys.barPrintSpinner,0);
		putValue(SettingKeys.checkPaperSpinner,0);
		putValue(SettingKeys.cutPaperSpinner,0);
		putValue(SettingKeys.printerSavePaper,false);
		putValue(SettingKeys.printerIgnoreErrors,false);
		putValue(SettingKeys.printerPrintBarcode,true);
		putValue(SettingKeys.printGraphicsButton,false);
		if(ruCompatible) {
			putValue(SettingKeys.printers1stUpperString,AppContext.getResourceString(R.string.sDefHead));
			putValue(SettingKeys.printers1stBelowString,AppContext.getResourceString(R.string.sDefTail));
			putValue(SettingKeys.printers1stStringDh,true);
			putValue(SettingKeys.printers5thStringDh,true);
		} else {
			putValue(SettingKeys.printers1stUpperString,null);
			putValue(SettingKeys.printers1stBelowString,null);
			putValue(SettingKeys.printers1stStringDh,false);
			putValue(SettingKeys.printers5thStringDh,false);
		}
		putValue(SettingKeys.printers2ndUpperString,"");
		putValue(SettingKeys.printers3rdUpperString,"");
		putValue(SettingKeys.printers4thUpperString,"");
		putValue(SettingKeys.printers2ndBelowString,"");
		putValue(SettingKeys.printers3rdBelowString,"");
		putValue(SettingKeys.printers2ndStringDh,false);
		putValue(SettingKeys.printers3rdStringDh,false);
		putValue(SettingKeys.printers4thStringDh,false);
		putValue(SettingKeys.printers6thStringDh,false);
		putValue(SettingKeys.printers7thStringDh,false);
		putValue(SettingKeys.printers1stStringDw,false);
		putValue(SettingKeys.printers2ndStringDw,false);
		putValue(SettingKeys.printers3rdStringDw,false);
		putValue(SettingKeys.printers4thStringDw,false);
		putValue(SettingKeys.printers5thStringDw,false);
		putValue(SettingKeys.printers6thStringDw,false);
		putValue(SettingKeys.printers7thStringDw,false);
	}
	/**
	 * Writes the unprefixed server connection defaults read by ServerPanel: port 11111, timeout
	 * 500, restsSpinner 5, and connect at work begin and by session on. No serverType key is
	 * written, so after initDefaults ServerPanel.load derives the type from serverSpacer.
	 */
	private static void setDefaultsThird() {
		selectedIndex=-1;
		putValue(SettingKeys.serverSpacer,AppContext.defaultServerUrl);
		putValue(SettingKeys.serverIp,AppContext.getResourceString(R.string.sTFPKCOMUA));
		putValue(SettingKeys.serverPort,11111);
		putValue(SettingKeys.serverHttps,false);
		putValue(SettingKeys.serverLockScreen,false);
		putValue(SettingKeys.serverDevName,AppContext.defaultLogin);
		putValue(SettingKeys.serverSection,AppContext.getResourceString(R.string.s_defaultsection));
		putValue(SettingKeys.serverPassword,"");
		putValue(SettingKeys.serverTimeout,500);
		putValue(SettingKeys.serverConnectType,false);
		putValue(SettingKeys.serverClosedSent,false);
		putValue(SettingKeys.serverConnectGoodsOnlyByRequest,false);
		putValue(SettingKeys.restsSpinner,5);
		putValue(SettingKeys.protSpinner,0);
		putValue(SettingKeys.serverConnectByCheck,false);
		putValue(SettingKeys.serverConnectWorkBegin,true);
		putValue(SettingKeys.serverConnectBySession,true);
		putValue(SettingKeys.serverConnectByTime,false);
		putValue(SettingKeys.serverConnectByTimeEt,1);
		putValue(SettingKeys.serverConnectThru,0);
		putValue(SettingKeys.serverUid,"");
		putValue(SettingKeys.serverLeaveProtocols,"");
	}

	/**
	 * Pairs a page with its layout and help screen. The constructor stores navIcon as the page's
	 * layoutId and helpScreen as its pageType, so the page can inflate itself in attachTo and the
	 * help buttons can read its screen. enabled decides whether onViewCreated lists the page.
	 */
	private static final class FormState {
		PageBase page;
		boolean enabled;
		FormState(int navIcon,PageBase p,boolean e,ProtocolDialog.Screen helpScreen) {
			page=p;
			enabled=e;
			p.layoutId=navIcon;
			p.pageType=helpScreen;
		}
	}

	/**
	 * Saves the views first so that hasChanges compares the edited values with the live
	 * preferences; with loaded false this save only reaches the snapshot. If they differ the user
	 * is asked: yes saves again, now into profilePrefs, and reloads; no leaves profilePrefs
	 * untouched. With no difference it goes straight to applySettings.
	 */
	@Override
	final void onBack() {
		saveAll();
		if(hasChanges())
			Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_savesettings), new Dialogs.DialogCallback()
			{
				@Override
				void onButton1() {
					applySettings();
				}
				@Override
				void onButton0() {
					cancelSettings();
				}
			});
		else
			applySettings();
	}
	@Override
	final boolean onDeleteKey() {
		return false;
	}
	/**
	 * Applies the mode chosen by the exit path once the screen stops. With lastIndex still 0, no
	 * applyMode call is made.
	 */
	@Override
	final public void onStop() {
		if(lastIndex==1)
			AppContext.applyMode(false);
		else if(lastIndex==2)
			AppContext.applyMode(true);
		super.onStop();
	}
	/**
	 * Takes the snapshot before any view exists, so it holds the preferences as they were when the
	 * screen was opened.
	 */
	@Override
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		copyPrefsToBackup();
	}
	@Override
	final public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.settings, container, false);
	}
	/**
	 * Detaches every page so that containers, which outlive this view, are not left inside the
	 * destroyed workspace. The pages keep their containers, and the next attach only calls
	 * refresh.
	 */
	@Override
	void onDestroyView() {
		for(int i=0;i<groups.length;i++)
			groups[i].page.detach();
		super.onDestroyView();
	}
	/**
	 * Lists the enabled groups with their titles from R.array.set_menu, chooses the list layout by
	 * screen width, reopens the last page when allowed, and wires the three header buttons.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			pendingItems.clear();
			String[] optionTitles=getActivityResources().getStringArray(R.array.set_menu);
			ArrayList rawItems= new ArrayList();
			for(int i=0;i<groups.length;i++) {
				FormState o=groups[i];
				if(o.enabled) {
					pendingItems.add(o);
					o.page.header=optionTitles[i];
					rawItems.add(optionTitles[i]);
				}
			}
			super.onViewCreated(view, savedInstanceState);
			final ListView list=(ListView)view.findViewById(R.id.setlist);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					selectPage(arg2);
				}
			});
			// Width in density-independent pixels: 1080 px at density 3.0 is 360 dp, below 480, so
			// the list is centred, the workspace is hidden and each page opens as a screen of its
			// own.
			DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			float dx = w / dm.density;
			if (dx < 480) {
				ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.settings__list_center, android.R.id.text1, rawItems);
				list.setAdapter(adapter);
				View v=getScreenView();
				v.findViewById(R.id.setup_workspace).setVisibility(View.GONE);
				// On a narrow screen the last page is reopened only if demoMode is true, or if an
				// earlier build of this instance already set initialized.
				initialized|=demoMode;
			} else {
				ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.settings__list_left, android.R.id.text1, rawItems);
				list.setAdapter(adapter);
				initialized=true;
			}
			if(initialized) {
				demoMode=false;
				// Checking the list item is posted, so it runs after this method has returned,
				// while selectPage below runs immediately.
				MainController.postToMain(new Runnable(){
					@Override
					public void run() {
						ListView m=(ListView)getScreenView().findViewById(R.id.setlist);
						m.setItemChecked(endIndex,true);
					}});
				selectPage(endIndex);
			}
			view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ProtocolDialog(ProtocolDialog.Screen.MAIN,((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
				}
			});
			view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			// While the workspace is visible, help opens for the current page's screen; with the
			// workspace hidden on a narrow screen, it opens the general settings help.
			view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ProtocolDialog.Screen s=null;
						if(getScreenView().findViewById(R.id.setup_workspace).getVisibility()==View.VISIBLE) {
							if(endIndex>=0&&endIndex<pendingItems.size())
								s=((FormState)pendingItems.get(endIndex)).page.pageType;
						} else {
							s=ProtocolDialog.Screen.SETTINGS;
						}
						if(s!=null)
							new ProtocolDialog(s,((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
					} catch(Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
		} catch(Exception x) {
			AppContext.logError(x);
		}
	}

	/**
	 * Reloads every page's globals from profilePrefs in two passes. clearSelection first resets
	 * each page's globals to built-in defaults; load then reads stored values using those globals
	 * as fallbacks, so a missing key ends at its built-in default. cache holds the preference map
	 * only for the duration of this method. Afterwards the additional functionality mask is
	 * activated and loaded is reset, so the next saveAll targets the snapshot again.
	 */
	final void loadSettings() {
		try {
			try {
				for(int i=0;i<groups.length;i++) {
					PageBase o=groups[i].page;
					o.clearSelection();
				}
				cache=AppContext.profilePrefs.getAll();
				// Read through groups[0], whose index -1 gives the unprefixed key 0 that
				// initDefaults and saveAll write.
				autoDetect=(Boolean)groups[0].page.readPref(SettingKeys.emptySetting,Boolean.FALSE);
				demoMode=false;
				for(int i=0;i<groups.length;i++) {
					PageBase o=groups[i].page;
					o.load();
				}
				loadHttp500Message();
				try {
					// An activation failure is shown as a message and does not stop the reload or
					// leave loaded set.
					new ActivationKey().activate(AppContext.additionalFunctionalityMask);
				} catch(Exception x1) {
					Dialogs.showMessage(x1.getLocalizedMessage());
				}
				loaded=false;
			}
			catch(Exception x) {
				Dialogs.showErrorFromException(x);
			}
		} finally {
			cache=null;
		}
	}

    /**
     * One user as held in AppContext.profileList. rights is a bit mask whose bit j matches the
     * j-th checkbox built from R.array.userlimits. cashierPassword is a long because
     * usersEcrPassword is a type 2 key.
     */
    static final class AccountRecord {
        String login;
        String password;
        long rights;
        boolean administrator;
        boolean enabled;
        int cashierNumber;
        long cashierPassword;
    }

    /**
     * Describes one stored setting. code forms the preference key, alone or after a register
     * prefix. viewId is the view that edits it on its page, -1 or 0 where there is none. type
     * selects the stored kind: 0 boolean, 1 int, 2 long, 3 string. putValue, readValue, readPref
     * and writePref all switch on type.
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

    /**
     * Registry of every setting key. The code is the storage key, so a new key needs a code no
     * other entry uses, and changing a code means previously stored values are no longer found.
     * Codes need not be in order. buildXml never exports code 0 or code 159.
     */
    abstract static class SettingKeys {
        /**
         * Code 0 gives the unprefixed key 0: initDefaults and saveAll set it true, and
         * loadSettings reads it into autoDetect.
         */
        static final PrefKey emptySetting = new PrefKey(0, 0, 0);

        //Принтер
        static final PrefKey printerSpinner = new PrefKey(1, R.id.printerspinner, 1);
        static final PrefKey portSpinner = new PrefKey(2, R.id.portspinner, 1);
        static final PrefKey codeSpinner = new PrefKey(3, R.id.codespinner, 0);
        static final PrefKey codePage = new PrefKey(4, R.id.codepage, 1);
        static final PrefKey printersTextWidth = new PrefKey(5, R.id.printers_textwidth, 1);

        static final PrefKey printers1stUpperString = new PrefKey(6, R.id.printers_1stupperstringtext, 3);
        static final PrefKey printers2ndUpperString = new PrefKey(7, R.id.printers_2ndupperstringtext, 3);
        static final PrefKey printers3rdUpperString = new PrefKey(8, R.id.printers_3rdupperstringtext, 3);
        static final PrefKey printers4thUpperString = new PrefKey(9, R.id.printers_4thupperstringtext, 3);

        static final PrefKey printers1stBelowString = new PrefKey(10, R.id.printers_1stbelowstring_text, 3);
        static final PrefKey printers2ndBelowString = new PrefKey(11, R.id.printers_2ndbelowstring_text, 3);
        static final PrefKey printers3rdBelowString = new PrefKey(12, R.id.printers_3rdbelowstring_text, 3);

        static final PrefKey printers1stStringDh = new PrefKey(13, R.id.printers_1string_dh, 0);
        static final PrefKey printers1stStringDw = new PrefKey(14, R.id.printers_1string_dw, 0);
        static final PrefKey printers2ndStringDh = new PrefKey(15, R.id.printers_2string_dh, 0);
        static final PrefKey printers2ndStringDw = new PrefKey(16, R.id.printers_2string_dw, 0);
        static final PrefKey printers3rdStringDh = new PrefKey(17, R.id.printers_3string_dh, 0);
        static final PrefKey printers3rdStringDw = new PrefKey(18, R.id.printers_3string_dw, 0);
        static final PrefKey printers4thStringDh = new PrefKey(19, R.id.printers_4string_dh, 0);
        static final PrefKey printers4thStringDw = new PrefKey(20, R.id.printers_4string_dw, 0);
        static final PrefKey printers5thStringDh = new PrefKey(21, R.id.printers_5string_dh, 0);
        static final PrefKey printers5thStringDw = new PrefKey(22, R.id.printers_5string_dw, 0);
        static final PrefKey printers6thStringDh = new PrefKey(23, R.id.printers_6string_dh, 0);
        static final PrefKey printers6thStringDw = new PrefKey(24, R.id.printers_6string_dw, 0);
        static final PrefKey printers7thStringDh = new PrefKey(25, R.id.printers_7string_dh, 0);
        static final PrefKey printers7thStringDw = new PrefKey(26, R.id.printers_7string_dw, 0);

        /**
         * Has no view: OptionsSection.save writes it directly, with the port's label when the port
         * is chosen by name and an empty string otherwise.
         */
        static final PrefKey printerSpacer = new PrefKey(27, -1, 3);

        static final PrefKey barPrintSpinner = new PrefKey(28, R.id.barprintspinner, 1);
        static final PrefKey checkPaperSpinner = new PrefKey(29, R.id.checkpaperspinner, 1);
        static final PrefKey cutPaperSpinner = new PrefKey(30, R.id.cutpaperspinner, 1);
        static final PrefKey printerSelectionButton = new PrefKey(31, R.id.bPrinterSelection, 0);

        static final PrefKey prNetIp = new PrefKey(32, R.id.pr_netIp, 3);
        static final PrefKey prNetPort = new PrefKey(33, R.id.pr_netPort, 1);

        static final PrefKey printerSavePaper = new PrefKey(34, R.id.printer_savepaper, 0);
        static final PrefKey printerPrintBarcode = new PrefKey(35, R.id.printer_printbarcode, 0);
        static final PrefKey printGraphicsButton = new PrefKey(36, R.id.bPrintGraphics, 0);
        static final PrefKey printersPaperFeed = new PrefKey(220, R.id.printers_paperfeed, 1);
        static final PrefKey printerIgnoreErrors = new PrefKey(221, R.id.printer_ignoreerrors, 0);

        static final PrefKey cashToSecondButton = new PrefKey(222, R.id.bCashToSecond, 0);

        //Сервер
        static final PrefKey serverIp = new PrefKey(37, R.id.server_ip, 3);
        static final PrefKey serverPort = new PrefKey(38, R.id.server_port, 1);
        static final PrefKey serverDevName = new PrefKey(39, R.id.server_dev_name, 3);
        static final PrefKey serverSection = new PrefKey(40, R.id.server_section, 3);
        static final PrefKey serverPassword = new PrefKey(41, R.id.server_password, 3);
        static final PrefKey serverConnectType = new PrefKey(42, R.id.server_connect_type, 0);
        static final PrefKey restsSpinner = new PrefKey(43, R.id.restsspinner, 1);
        static final PrefKey protSpinner = new PrefKey(44, R.id.protspinner, 1);
        static final PrefKey serverConnectByCheck = new PrefKey(45, R.id.server_connect_bycheck, 0);
        static final PrefKey serverConnectWorkBegin = new PrefKey(46, R.id.server_connect_workbegin, 0);
        static final PrefKey serverConnectBySession = new PrefKey(47, R.id.server_connect_bysession, 0);
        static final PrefKey serverConnectByTime = new PrefKey(48, R.id.server_connect_bytime, 0);
        static final PrefKey serverConnectByTimeEt = new PrefKey(49, R.id.server_connect_bytime_et, 1);
        static final PrefKey serverTimeout = new PrefKey(50, R.id.server_timeout, 1);
        static final PrefKey serverConnectThru = new PrefKey(51, R.id.server_connect_thru, 1);

        /**
         * Has no view: ServerPanel.load reads it only when no serverType is stored, with true
         * meaning type 1 and false type 0.
         */
        static final PrefKey serverSpacer = new PrefKey(52, -1, 0);

        static final PrefKey serverClosedSent = new PrefKey(53, R.id.server_closed_sent, 0);
        static final PrefKey serverType = new PrefKey(54, R.id.server_type, 1);
        static final PrefKey serverLeaveProtocols = new PrefKey(55, R.id.server_leave_protocols, 3);
        static final PrefKey serverUid = new PrefKey(56, R.id.server_uid, 3);
        static final PrefKey serverHttps = new PrefKey(57, R.id.server_https, 0);
        static final PrefKey serverLockScreen = new PrefKey(58, R.id.server_lockScreen, 0);
        static final PrefKey serverConnectGoodsOnlyByRequest = new PrefKey(59, R.id.server_connect_goodsonlybyrequest, 0);

        //Сотрудники
        static final PrefKey usersLogin = new PrefKey(60, -1, 3);

        static final PrefKey usersPassword = new PrefKey(61, R.id.users_password, 3);
        /**
         * This key has type 2, the same type as usersEcrPassword below.
         */
        static final PrefKey usersRights = new PrefKey(62, -1, 2);
        static final PrefKey usersAdministrator = new PrefKey(63, R.id.users_administrator, 0);
        static final PrefKey usersActive = new PrefKey(64, R.id.users_active, 0);

        static final PrefKey usersEcrId = new PrefKey(65, R.id.users_ecrid, 1);
        static final PrefKey usersEcrPassword = new PrefKey(66, R.id.users_ecrpassword, 2);
        static final PrefKey usersLoginBarcodeMask = new PrefKey(67, R.id.users_loginBarcodeMask, 3);

        //Весы
        static final PrefKey scalesBar = new PrefKey(79, R.id.scales_bar, 3);

        //Оплата
        static final PrefKey checkCountSpinner = new PrefKey(80, R.id.checkcountspinner, 1);
        static final PrefKey iDiscountRounding = new PrefKey(81, R.id.idiscountRounding, 1);
        static final PrefKey bDiscountPercentString = new PrefKey(82, R.id.bdiscountPercentString, 0);
        static final PrefKey bConfirmPayment = new PrefKey(83, R.id.bconfirmPayment, 0);
        static final PrefKey bPrintComment = new PrefKey(84, R.id.bprintComment, 0);
        static final PrefKey fixDiscountBar = new PrefKey(85, R.id.fixDiscountBar, 3);
        static final PrefKey varDiscountBar = new PrefKey(86, R.id.varDiscountBar, 3);
        static final PrefKey sForbiddenDeps = new PrefKey(212, R.id.sForbiddenDeps, 3);

        static final PrefKey bDiscountOnPbc = new PrefKey(87, R.id.bDiscountOnPBC, 0);
        static final PrefKey bCommentPayment = new PrefKey(88, R.id.bcommentPayment, 0);
        static final PrefKey iPayRounding = new PrefKey(89, R.id.ipayRounding, 1);
        static final PrefKey baddArtOnTheFly = new PrefKey(90, R.id.baddArtOnthefly, 0);
        static final PrefKey bFreePriceOnRefund = new PrefKey(91, R.id.bfreePriceOnRefund, 0);
        static final PrefKey bCardPayRounding = new PrefKey(92, R.id.bcardPayRounding, 0);
        static final PrefKey bConfirmZReport = new PrefKey(93, R.id.bconfirmZreport, 0);
        static final PrefKey bConfirmRejectAll = new PrefKey(211, R.id.bconfirmRejectall, 0);
        static final PrefKey lMaxPay = new PrefKey(94, R.id.lmaxpay, 2);
        static final PrefKey lMaxCash = new PrefKey(210, R.id.lmaxcash, 2);
        static final PrefKey bSaveDocs = new PrefKey(96, R.id.bsaveDocs, 0);
        static final PrefKey bPrintAppliedDoc = new PrefKey(97, R.id.bprintAppliedDoc, 0);
        static final PrefKey bPrintNonFiscalNumber = new PrefKey(98, R.id.bprintNonFiscalNumber, 0);
        static final PrefKey bContainerSeparately = new PrefKey(213, R.id.bcontainerSeparately, 0);
        static final PrefKey bCashInOutCommented = new PrefKey(214, R.id.bcashInOutCommented, 0);
        static final PrefKey bCashOutBeforeZReport = new PrefKey(215, R.id.bcashOutBeforeZReport, 0);
        static final PrefKey sAdditionalFunctionalityMask = new PrefKey(216, R.id.sadditionalFunctionalityMask, 3);
        static final PrefKey bCheckPayRounding = new PrefKey(217, R.id.bcheckPayRounding, 0);


        static final PrefKey dsLicense = new PrefKey(99, R.id.dslicense, 3);
        /**
         * This key marks its missing view with 0 rather than -1, so a view id of 0 occurs here
         * as well as on emptySetting.
         */
        static final PrefKey dsConnection = new PrefKey(100, 0, 3);

        static final PrefKey dsDhcp = new PrefKey(101, R.id.ds_dhcp, 1);
        static final PrefKey dsIp = new PrefKey(102, R.id.ds_ip, 3);
        static final PrefKey dsGate = new PrefKey(103, R.id.ds_gate, 3);
        static final PrefKey dsMask = new PrefKey(104, R.id.ds_mask, 3);
        static final PrefKey dsDns = new PrefKey(105, R.id.ds_dns, 3);

        static final PrefKey dsConnectSpinner = new PrefKey(106, R.id.ds_connectspinner, 1);
        static final PrefKey dsNetName = new PrefKey(107, R.id.ds_netName, 3);
        static final PrefKey dsNetPort = new PrefKey(108, R.id.ds_netPort, 1);
        static final PrefKey dsNetTimeout = new PrefKey(109, R.id.ds_netTimeout, 1);
        static final PrefKey bHostMode = new PrefKey(110, R.id.bHostMode, 0);
        static final PrefKey bLimitedMode = new PrefKey(111, R.id.bLimitedMode, 0);

        //Интерфейс
        static final PrefKey iiInterfaceSpinner = new PrefKey(121, R.id.ii_interfacespinner, 1);

        static final PrefKey iiKeyIcons = new PrefKey(122, R.id.ii_keyIcons, 0);
        static final PrefKey iiShowKeys = new PrefKey(123, R.id.ii_showKeys, 0);
        static final PrefKey iiKeyArts = new PrefKey(124, R.id.ii_keyArts, 0);
        static final PrefKey iiShowHotKeys = new PrefKey(125, R.id.ii_showHotKeys, 0);
        static final PrefKey iiColoredKeys = new PrefKey(126, R.id.ii_coloredKeys, 0);
        static final PrefKey iiLauncher = new PrefKey(127, R.id.ii_launcher, 0);
        static final PrefKey iiScrollNames = new PrefKey(128, R.id.ii_scrollNames, 0);
        static final PrefKey iiMultiprofile = new PrefKey(129, R.id.ii_multiprofile, 0);
        static final PrefKey iiSelfService = new PrefKey(130, R.id.ii_selfservice, 0);
        static final PrefKey iiShowClosedCheck = new PrefKey(131, R.id.ii_showClosedCheck, 0);
        static final PrefKey iiTwoStringName = new PrefKey(132, R.id.ii_twoStringName, 0);

        //фискальник
        static final PrefKey fserverType = new PrefKey(143, R.id.fserver_type, 1);
        /**
         * Stored as LocalTime text such as 09:05, or empty for no reminder; ServerPage.initViews
         * parses it with LocalTime.parse to seed the picker.
         */
        static final PrefKey fserverZReportReminderTime = new PrefKey(155, R.id.fserver_zreport_reminder_time, 3);
        static final PrefKey fserverFiscalNumber = new PrefKey(156, R.id.fserver_FiscalNumber, 2);
        static final PrefKey fserverShowQr = new PrefKey(157, R.id.fserver_ShowQR, 0);
        /**
         * As with dsConnection, the missing view is given as 0.
         */
        static final PrefKey fserverTaxTable = new PrefKey(158, 0, 3);
        static final PrefKey fserverKeyPassword = new PrefKey(159, R.id.fserver_keyPassword, 3);
        static final PrefKey fserverTestMode = new PrefKey(160, R.id.fserver_testMode, 0);
        static final PrefKey fserverTaxNumber = new PrefKey(161, R.id.fserver_TaxNumber, 3);
        static final PrefKey fserverOfflineWarn = new PrefKey(162, R.id.fserver_offlineWarn, 0);
        static final PrefKey fserverPayForm1 = new PrefKey(163, R.id.fserver_payForm1, 3);
        static final PrefKey fserverPayForm2 = new PrefKey(164, R.id.fserver_payForm2, 3);
        static final PrefKey fserverPayForm3 = new PrefKey(165, R.id.fserver_payForm3, 3);
        static final PrefKey fserverPayForm4 = new PrefKey(166, R.id.fserver_payForm4, 3);
        static final PrefKey fserverConfirmPrint = new PrefKey(167, R.id.fserver_confirmPrint, 0);
        static final PrefKey fserverBlockByTime = new PrefKey(168, R.id.fserver_blockbytime, 0);
        static final PrefKey fserverBSendGraphics = new PrefKey(169, R.id.fserver_bsendgraphics, 0);
        static final PrefKey fserverMirror = new PrefKey(189, R.id.fserver_mirror, 1);

        //Терминал
        static final PrefKey clPaymentTerminal = new PrefKey(170, R.id.cl_paymentterminal, 1);
        static final PrefKey clPort = new PrefKey(171, R.id.cl_port, 1);
        /**
         * Has no view: FormSection.save writes the chosen entry's label here when its port code is
         * -1, and an empty string otherwise.
         */
        static final PrefKey clPortName = new PrefKey(172, -1, 3);

        static final PrefKey clNetIp = new PrefKey(173, R.id.cl_netIp, 3);
        static final PrefKey clNetPort = new PrefKey(174, R.id.cl_netPort, 1);
        static final PrefKey clPrint = new PrefKey(175, R.id.cl_print, 1);
        static final PrefKey bRequestRrnNonPayError = new PrefKey(176, R.id.bRequestRRNonPayError, 0);
        static final PrefKey clMerch = new PrefKey(177, R.id.cl_merch, 3);
        static final PrefKey clProfile = new PrefKey(178, R.id.cl_profile, 3);

        static final PrefKey bMerchOnRefund = new PrefKey(179, R.id.bMerchOnRefund, 0);
        static final PrefKey bProfileOnRefund = new PrefKey(180, R.id.bProfileOnRefund, 0);
        static final PrefKey clBank = new PrefKey(181, R.id.cl_bank, 3);
        static final PrefKey clTerminalId = new PrefKey(182, R.id.cl_terminalid, 3);
        static final PrefKey clAcquirer = new PrefKey(183, R.id.cl_acquirer, 3);
        static final PrefKey clClientToken = new PrefKey(184, R.id.cl_client_token, 3);

        static final PrefKey scalesSpinner = new PrefKey(77, R.id.scalesspinner, 1);
        static final PrefKey scalesPortSpinner = new PrefKey(78, R.id.scalesportspinner, 1);
        static final PrefKey bWeightOnlyFromScales = new PrefKey(95, R.id.bweightOnlyFromScales, 0);
        static final PrefKey labelsSpinner = new PrefKey(190, R.id.labelsspinner, 1);
        static final PrefKey labelsPortSpinner = new PrefKey(191, R.id.labelsportspinner, 1);
        /** The label printer's paired Bluetooth device, by name; empty for a numbered port. */
        static final PrefKey labelsPortAddress = new PrefKey(202, -1, 3);
        static final PrefKey cameraSpinner = new PrefKey(192, R.id.cameraspinner, 1);
        static final PrefKey bReadQr = new PrefKey(193, R.id.bReadQR, 0);
        static final PrefKey displaySpinner = new PrefKey(194, R.id.displayspinner, 1);
        static final PrefKey displayPortSpinner = new PrefKey(195, R.id.displayportspinner, 1);
        static final PrefKey labelDelayEt = new PrefKey(196, R.id.labeldelayet, 1);
        static final PrefKey bWeightAlwaysOnDisplay = new PrefKey(197, R.id.bweightAlwaysOnDisplay, 0);
        static final PrefKey scalesDelayEt = new PrefKey(198, R.id.scalesdelayet, 1);
        static final PrefKey scNetIp = new PrefKey(199, R.id.sc_netIp, 3);
        static final PrefKey scNetPort = new PrefKey(200, R.id.sc_netPort, 1);
        static final PrefKey displayErrorTypeSpinner = new PrefKey(201, R.id.displayerrortypespinner, 1);



        /**
         * Code 500 is also the unprefixed key that loadHttp500Message reads from cache.
         */
        static final PrefKey lastSpacer = new PrefKey(500, -1, 3);
    }

    /**
     * Base of every settings page. During loadSettings, clearSelection and load fill AppContext
     * from preferences. attachTo inflates the container once, calls initViews and then
     * applySelection to copy the globals into the views, and calls refresh on later attaches.
     * During saveAll, save reads the views back through writePref. index -1 keeps keys unprefixed,
     * while 0 or 1 prefixes them with the register.
     */
    private abstract static class PageBase
    {
        /**
         * Inflated once by attachTo and kept across detach. It is null until the page is first
         * opened, which is how saveAll and several save methods skip pages the user never visited.
         */
        ViewGroup container;
        int layoutId;
        String header;
        /**
         * Key prefix read by keyFor. UsersSection changes it while walking its users, so it is not
         * constant for every page.
         */
        int index;
        ProtocolDialog.Screen pageType;
        /**
         * Non-null while the page is shown in its own SectionFragment instead of the workspace;
         * attachTo does nothing while it is set.
         */
        SectionFragment fragment;

        PageBase()
        {
            index = -1;
            pageType = null;
            fragment = null;
        }

        PageBase(int paramInt)
        {
            pageType = null;
            fragment = null;
            index = paramInt;
        }

        /**
         * Looks only inside this page's container, so it needs an inflated container; with none it
         * throws NullPointerException.
         */
        final View findView(int paramInt)
        {
            return container.findViewById(paramInt);
        }

        /**
         * Reads a view's current content, converted to the key's type. A Spinner gives its
         * position: for type 0 any position other than 0 is true, for type 2 it is a long.
         * EditText text is parsed, giving false, 0 or 0L when it does not parse, or the raw text
         * for type 3. CheckBox and Switch give the checked state as a boolean, 1/0, 1L/0L or
         * true/false text. A missing view or another view kind gives null. "12a" in a type 1 field
         * reads as 0.
         */
        final Object readValue(PrefKey paramPrefKey)
        {
            View localView = findView(paramPrefKey.viewId);
            if (localView instanceof Spinner)
            {
                int position = ((Spinner) localView).getSelectedItemPosition();
                switch (paramPrefKey.type)
                {
                    case 0:
                        return position != 0;
                    case 2:
                        return (long) position;
                    default:
                        return position;
                }
            }
            if (localView instanceof EditText)
            {
                String str = ((EditText) localView).getText().toString();
                switch (paramPrefKey.type)
                {
                    case 0:
                        try
                        {
                            return Boolean.valueOf(str);
                        }
                        catch (Exception localException3)
                        {
                            return Boolean.FALSE;
                        }
                    case 1:
                        try
                        {
                            return Integer.valueOf(str);
                        }
                        catch (Exception localException2)
                        {
                            return 0;
                        }
                    case 2:
                        try
                        {
                            return Long.valueOf(str);
                        }
                        catch (Exception localException1)
                        {
                            return 0L;
                        }
                    default:
                        return str;
                }
            }
            if (localView instanceof CheckBox)
            {
                boolean bool = ((CheckBox) localView).isChecked();
                switch (paramPrefKey.type)
                {
                    case 1:
                        return bool ? 1 : 0;
                    case 2:
                        return bool ? 1L : 0L;
                    case 3:
                        return String.valueOf(bool);
                    default:
                        return bool;
                }
            }
            if (localView instanceof Switch)
            {
                boolean isChecked = ((Switch) localView).isChecked();
                switch (paramPrefKey.type)
                {
                    case 1:
                        return isChecked ? 1 : 0;
                    case 2:
                        return isChecked ? 1L : 0L;
                    case 3:
                        return String.valueOf(isChecked);
                    default:
                        return isChecked;
                }
            }
            return null;
        }

        /**
         * Same scheme as keyName, but with this page's index: index 1 and clPort (code 171) give
         * 1_171, and index -1 gives 171.
         */
        final String keyFor(PrefKey paramPrefKey)
        {
            if (index < 0)
                return String.valueOf(paramPrefKey.code);
            return String.format(Locale.getDefault(), "%d_%d", Integer.valueOf(index), Integer.valueOf(paramPrefKey.code));
        }

        /**
         * Takes the container out of its parent, hiding the soft keyboard first when the input
         * method is active, and unregisters the page's SectionFragment if it has one. The
         * container itself is kept, so the next attachTo only calls refresh. Does nothing when the
         * container was never inflated or has no parent.
         */
        final void detach()
        {
            if (container == null)
                return;
            ViewGroup localViewGroup = (ViewGroup) container.getParent();
            if (localViewGroup == null)
                return;
            InputMethodManager localInputMethodManager = (InputMethodManager) Application.Screen.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (localInputMethodManager.isActive())
                localInputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
            localViewGroup.removeView(container);
            // The field is cleared before unregister, so SectionFragment.onDestroyView, which acts
            // only while this field is set, skips its own detach and unregister.
            Application.Screen localFragment = fragment;
            if (localFragment != null)
            {
                fragment = null;
                localFragment.unregister();
            }
        }

        /**
         * Resets this page's globals to built-in defaults; loadSettings calls it on every page
         * before any page's load.
         */
        abstract void clearSelection();

        /**
         * Reads stored values into globals, with the current globals as fallbacks; it may run only
         * while cache is set.
         */
        abstract void load();

        // Each type falls through to the wider conversions below it and ends with the given default.
        final Object readPref(PrefKey paramPrefKey, Object paramObject)
        {
            String str = keyFor(paramPrefKey);
            // A missing key yields the fallback itself, which then passes through the same
            // conversion: readPref(usersRights, 0) returns 0L, because the Integer reaches the
            // long branch. The result can have another type than the key: a type 3 key holding an
            // Integer returns that Integer, so the caller's String cast throws and the page's load
            // catch logs it and stops.
            Object value = cache.containsKey(str) ? cache.get(str) : paramObject;
            switch (paramPrefKey.type)
            {
                case 3:
                    if (value == null)
                        return null;
                    if (value instanceof String)
                        return value;
                case 1:
                    if (value == null)
                        return 0;
                    if (value instanceof Integer)
                        return value;
                case 0:
                    if (value == null)
                        return Boolean.FALSE;
                    if (value instanceof Boolean)
                        return value;
                case 2:
                    if (value == null)
                        return 0L;
                    if (value instanceof Long)
                        return value;
                    if (value instanceof Integer)
                        return ((Integer) value).longValue();
                    // Any other stored type, such as a String under a long key, returns the given
                    // fallback unconverted.
                    return paramObject;
                default:
                    return paramObject;
            }
        }

        /**
         * Called by attachTo on every attach after the first. Pages override it to update views
         * that depend on other pages or on globals changed since the page was built.
         */
        void refresh()
        {
        }

        /**
         * Writes this page's views through writePref; only valid inside saveAll, while prefsEditor
         * is open.
         */
        abstract void save();

        /**
         * Puts a value into the key's view. A Spinner takes an Integer position, with null as 0, a
         * Boolean as 1 or 0, and any position past the end as 0, so a 3-item spinner given 5
         * selects 0. EditText shows toString(), or empty text for null. CheckBox and Switch need a
         * Boolean, with null meaning unchecked. Values for a missing view or another view kind are
         * ignored.
         */
        final void writeValue(PrefKey paramPrefKey, Object objValue)
        {
            View v = findView(paramPrefKey.viewId);
            if (v instanceof Spinner)
            {
                if (objValue == null)
                    objValue = 0;
                else if (objValue instanceof Boolean)
                    objValue = ((Boolean) objValue).booleanValue() ? 1 : 0;
                Spinner localSpinner = (Spinner) v;
                int count = localSpinner.getAdapter().getCount();
                Integer position = (Integer) objValue;
                if (count > position.intValue())
                    localSpinner.setSelection(position.intValue());
                else
                    localSpinner.setSelection(0);
                return;
            }
            if (v instanceof EditText)
            {
                ((EditText) v).setText((objValue == null ? "" : objValue).toString());
                return;
            }
            if (v instanceof CheckBox)
            {
                ((CheckBox) v).setChecked((Boolean) (objValue == null ? Boolean.FALSE : objValue));
                return;
            }
            if (v instanceof Switch)
            {
                ((Switch) v).setChecked((Boolean) (objValue == null ? Boolean.FALSE : objValue));
            }
        }

        /**
         * Copies globals into freshly built views; attachTo calls it once per container, right
         * after initViews.
         */
        abstract void applySelection();

        final void setSpinnerFromResource(int paramInt1, int paramInt2,
                                          AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            setSpinnerArray(paramInt1, Application.Screen.getActivityResources().getStringArray(paramInt2),
                    paramOnItemSelectedListener);
        }

        final void setSpinnerListener(int paramInt, AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            ((Spinner) findView(paramInt)).setOnItemSelectedListener(paramOnItemSelectedListener);
        }

        /**
         * Replaces the spinner's adapter with the given labels, so list position i becomes spinner
         * position i, which is what readValue and writeValue work with. A null listener leaves any
         * listener set earlier in place.
         */
        final void setSpinnerItems(int paramInt,
                                   ArrayList paramArrayList,
                                   AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            ArrayAdapter localArrayAdapter = new ArrayAdapter<>(Application.Screen.getActivity(),
                    android.R.layout.simple_spinner_item, paramArrayList);
            localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner localSpinner = (Spinner) findView(paramInt);
            localSpinner.setAdapter(localArrayAdapter);
            if (paramOnItemSelectedListener != null)
                localSpinner.setOnItemSelectedListener(paramOnItemSelectedListener);
        }

        final void setSpinnerArray(int paramInt, String[] paramArrayOfString,
                                   AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            setSpinnerItems(paramInt, new ArrayList<>(Arrays.asList(paramArrayOfString)), paramOnItemSelectedListener);
        }

        /**
         * Builds adapters and listeners for a newly inflated container. It runs once per
         * container, before applySelection.
         */
        abstract void initViews();

        /**
         * Shows the page in the given workspace. The first call inflates the layout without
         * attaching it, then runs initViews and applySelection; later calls run refresh instead,
         * so values edited earlier survive switching pages. When the workspace is hidden the page
         * goes into a new SectionFragment registered through MainController.postToMain. Otherwise
         * the container is added, unless it already has a parent.
         */
        final void attachTo(ViewGroup paramViewGroup)
        {
            if (fragment != null)
                return;
            if (container == null)
            {
                container = (ViewGroup) Application.Screen.getActivity().getLayoutInflater()
                        .inflate(layoutId, paramViewGroup, false);
                initViews();
                applySelection();
            }
            else
            {
                refresh();
            }
            container.setVisibility(View.VISIBLE);
            if (paramViewGroup.getVisibility() != View.VISIBLE)
            {
                // The target group is hidden, so the page is shown in its own fragment.
                fragment = new SectionFragment();
                MainController.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PageBase.this.fragment.register();
                    }
                });
            }
            else if (container.getParent() == null)
            {
                paramViewGroup.addView(container);
            }
        }

        /**
         * Converts like putValue, but stores under keyFor's page-prefixed key. Type 0 accepts a
         * Boolean, an Integer or a String; type 1 an Integer or numeric text; type 2 a Long or
         * numeric text, so an Integer becomes 0L; type 3 stores toString(), and null is passed
         * through. On the user page at index 2, writePref(usersEcrId, "7") stores int 7 under
         * 2_65.
         */
        final void writePref(PrefKey paramPrefKey, Object paramObject)
        {
            String str = keyFor(paramPrefKey);
            switch (paramPrefKey.type)
            {
                case 0:
                    if (paramObject == null)
                        paramObject = Boolean.FALSE;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Boolean.valueOf((String) paramObject);
                        }
                        catch (Exception localException3)
                        {
                            paramObject = Boolean.FALSE;
                        }
                    }
                    else if (paramObject instanceof Integer)
                        paramObject = ((Integer) paramObject).intValue() != 0;
                    else if (!(paramObject instanceof Boolean))
                        paramObject = Boolean.FALSE;
                    prefsEditor.putBoolean(str, (Boolean) paramObject);
                    return;
                case 1:
                    if (paramObject == null)
                        paramObject = 0;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Integer.valueOf((String) paramObject);
                        }
                        catch (Exception localException2)
                        {
                            paramObject = 0;
                        }
                    }
                    else if (!(paramObject instanceof Integer))
                        paramObject = 0;
                    prefsEditor.putInt(str, (Integer) paramObject);
                    return;
                case 2:
                    if (paramObject == null)
                        paramObject = 0L;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Long.valueOf((String) paramObject);
                        }
                        catch (Exception localException1)
                        {
                            paramObject = 0L;
                        }
                    }
                    else if (!(paramObject instanceof Long))
                        paramObject = 0L;
                    prefsEditor.putLong(str, (Long) paramObject);
                    return;
                case 3:
                    if (paramObject != null && !(paramObject instanceof String))
                        prefsEditor.putString(str, paramObject.toString());
                    else
                        prefsEditor.putString(str, (String) paramObject);
                    return;
                default:
                    return;
            }
        }

        /**
         * Reads the key's view and stores it under the page key. Only the merchant field is
         * trimmed, so " 123 " is saved as "123".
         */
        final void saveValue(PrefKey paramPrefKey)
        {
            writePref(paramPrefKey, paramPrefKey == SettingKeys.clMerch
                    ? ((String) readValue(paramPrefKey)).trim() : readValue(paramPrefKey));
        }

        /**
         * Full-screen host used when the workspace is hidden. It places the page's container in
         * the anchor of R.layout.settings__data and shows the page title; its go button calls
         * unregister. When its view is destroyed it clears the page's fragment field, so the next
         * attachTo can open a new one.
         */
        class SectionFragment extends Application.Screen
        {
            @Override
            final boolean onDeleteKey()
            {
                return false;
            }

            @Override
            public final View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
            {
                View view = paramLayoutInflater.inflate(R.layout.settings__data, paramViewGroup, false);
                ViewGroup anchor = (ViewGroup) view.findViewById(R.id.anchorID);
                // addView throws if the container still has a parent. attachTo does not add it to
                // the hidden workspace when it creates this fragment, so the container arrives
                // here without one.
                anchor.addView(PageBase.this.container);
                ((TextView) view.findViewById(R.id.header_txt)).setText(PageBase.this.header);
                view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        SectionFragment.this.unregister();
                    }
                });
                view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        new ProtocolDialog(ProtocolDialog.Screen.MAIN, ((TextView) SectionFragment.this.getScreenView()
                                .findViewById(R.id.header_txt)).getText());
                    }
                });
                view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        try
                        {
                            if (PageBase.this.pageType != null)
                            {
                                SectionFragment section = SectionFragment.this;
                                new ProtocolDialog(section.outerPage().pageType,
                                        ((TextView) section.getScreenView().findViewById(R.id.header_txt)).getText());
                            }
                        }
                        catch (Exception localException)
                        {
                            Dialogs.showErrorFromException(localException);
                        }
                    }
                });
                anchor.onWindowSystemUiVisibilityChanged(0);
                return view;
            }

            @Override
            void onDestroyView()
            {
                PageBase page = PageBase.this;
                // Acts only once per fragment: the field is cleared before detach, so detach does
                // not unregister, and the single unregister call follows right after.
                if (page.fragment != null)
                {
                    page.fragment = null;
                    page.detach();
                    unregister();
                }
                super.onDestroyView();
            }

            final PageBase outerPage()
            {
                return PageBase.this;
            }
        }
    }

    /**
     * Edits the user list held in AppContext.profileList. The spinner shows one user at a time,
     * and switching users first copies the views into the previous record. save writes all records
     * under prefixes 0, 1, 2 and so on; user 0 is always the built-in administrator.
     */
    private static final class UsersSection extends PageBase
    {
        /**
         * This field shadows SettingsFragment.selectedIndex inside this class. Here it is the list
         * position of the user shown in the views, -1 before any user is shown; it plays no part
         * in key prefixes.
         */
        private int selectedIndex;

        /**
         * When a different user is chosen, the previous user's views are first saved into that
         * user's record; then the views are filled from the new record. Rights 5, binary 101,
         * check boxes 0 and 2 and clear all others.
         */
        private final void selectUser(int index)
        {
            if (selectedIndex != index)
                saveUser();
            selectedIndex = index;
            AccountRecord record = AppContext.profileList.get(index);
            writeValue(SettingKeys.usersPassword, record.password);
            writeValue(SettingKeys.usersAdministrator, record.administrator);
            writeValue(SettingKeys.usersActive, record.enabled);
            writeValue(SettingKeys.usersEcrId, record.cashierNumber);
            writeValue(SettingKeys.usersEcrPassword, record.cashierPassword);
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            for (int j = 0; j < v.getChildCount(); j++)
                ((CheckBox) v.getChildAt(j)).setChecked((record.rights & 1L << j) != 0L);
            // The built-in administrator's flags cannot be changed.
            ((CheckBox) findView(SettingKeys.usersAdministrator.viewId)).setClickable(index != 0);
            ((CheckBox) findView(SettingKeys.usersActive.viewId)).setClickable(index != 0);
        }

        /**
         * Adds a user with a new login; an existing equal login, compared case-sensitively, shows
         * an error and adds nothing. The new user gets every right on screen, (1 << n) - 1 for n
         * checkboxes, so 7 for three. The spinner adapter is rebuilt and the new last entry
         * selected, which fires the listener and shows the new user.
         */
        private final void addUser(String login)
        {
            for (AccountRecord record : AppContext.profileList)
            {
                if (record.login.equals(login))
                {
                    Dialogs.showError(Application.Screen.getActivityResources().getString(R.string.e_userexist));
                    return;
                }
            }
            // The user currently shown is saved before the list changes, so edits not yet saved
            // are kept.
            saveUser();
            AccountRecord account = new AccountRecord();
            account.login = login;
            account.password = "";
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            account.rights = 0L;
            for (int j = 0; j < v.getChildCount(); j++)
                account.rights = account.rights << 1 | 1L;
            account.enabled = true;
            account.administrator = false;
            account.cashierNumber = 0;
            account.cashierPassword = 0L;
            AppContext.profileList.add(account);
            Spinner spinner = (Spinner) findView(R.id.userspinner1);
            List list = new ArrayList<>();
            for (AccountRecord record : AppContext.profileList)
                list.add(record.login);
            ArrayAdapter adapter = new ArrayAdapter<>(Application.Screen.getActivity(),
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getCount() - 1);
        }

        /**
         * Copies the views into the record at selectedIndex; out-of-range positions, such as -1
         * before any user is shown, do nothing. Rights are rebuilt from the checkboxes alone, so
         * bits at or above the checkbox count are dropped: the administrator's -1 becomes (1 << n)
         * - 1 once saved.
         */
        private final void saveUser()
        {
            int current = selectedIndex;
            if (current >= 0 && current < AppContext.profileList.size())
            {
                AccountRecord account = AppContext.profileList.get(selectedIndex);
                account.password = (String) readValue(SettingKeys.usersPassword);
                account.administrator = (Boolean) readValue(SettingKeys.usersAdministrator);
                account.enabled = (Boolean) readValue(SettingKeys.usersActive);
                account.cashierNumber = (Integer) readValue(SettingKeys.usersEcrId);
                account.cashierPassword = (Long) readValue(SettingKeys.usersEcrPassword);
                ViewGroup v = (LinearLayout) findView(R.id.layrights);
                account.rights = 0L;
                for (int i = 0; i < v.getChildCount(); i++)
                    if (((CheckBox) v.getChildAt(i)).isChecked())
                        account.rights |= 1L << i;
            }
        }

        /**
         * Checking the administrator box checks every right. Unchecking it restores the boxes from
         * the stored record, so rights ticked since the last saveUser are reset.
         */
        private final void setAllRights(boolean checked)
        {
            AccountRecord user = AppContext.profileList.get(selectedIndex);
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            int i = 0;
            if (checked)
            {
                for (; i < v.getChildCount(); i++)
                    ((CheckBox) v.getChildAt(i)).setChecked(true);
            }
            else
            {
                for (int j = 0; j < v.getChildCount(); j++)
                    ((CheckBox) v.getChildAt(j)).setChecked((user.rights & 1L << j) != 0L);
            }
        }

        @Override
        final void clearSelection()
        {
            AppContext.loginBarcodeMask = "";
        }

        /**
         * Rebuilds profileList from the stored users. The administrator record always comes first,
         * and stored user 0, if present, overrides its login, password, rights and cashier values
         * but keeps it active and an administrator. The loop reads index_60 logins for index 0 to
         * 255 and stops at the first missing one, so at most 256 users load and a gap hides every
         * later user.
         */
        @Override
        final void load()
        {
            try
            {
                index = -1;
                AppContext.loginBarcodeMask = (String) readPref(SettingKeys.usersLoginBarcodeMask, AppContext.loginBarcodeMask);
                AccountRecord account = new AccountRecord();
                AppContext.profileList.clear();
                account.login = AppContext.getResourceString(R.string.users_administrator);
                account.password = "";
                account.administrator = true;
                account.enabled = true;
                account.cashierNumber = 0;
                account.cashierPassword = 0L;
                account.rights = -1L;
                AppContext.profileList.add(account);
                index = -1;
                // Rights among bits 0x3F80000 that are missing from the stored global mask are granted to every user.
                long l = (0xFFFFFFFFFFFFFFFFL ^ (Long) readPref(SettingKeys.usersRights, 0)) & 0x3F80000L;
                // With no global key, the Integer fallback reads as 0L and l becomes 0x3F80000, so
                // every user receives all of those bits.
                index = 0;
                while (index < 256)
                {
                    PrefKey localPrefKey = SettingKeys.usersLogin;
                    String str = keyFor(localPrefKey);
                    // The first index without a login key ends the whole load through this return,
                    // leaving index at that number.
                    if (!cache.containsKey(str))
                        return;
                    if (index != 0)
                    {
                        account = new AccountRecord();
                        AppContext.profileList.add(account);
                        account.enabled = (Boolean) readPref(SettingKeys.usersActive, Boolean.TRUE);
                        account.administrator = (Boolean) readPref(SettingKeys.usersAdministrator, Boolean.FALSE);
                    }
                    account.login = (String) readPref(localPrefKey,
                            AppContext.getResourceString(R.string.users_user) + " " + index);
                    account.password = (String) readPref(SettingKeys.usersPassword, "");
                    account.rights = (Long) readPref(SettingKeys.usersRights, 0) | l;
                    // A user without a stored cashier number gets 1, while the administrator
                    // record starts at 0 and keeps it when user 0 is missing.
                    account.cashierNumber = (Integer) readPref(SettingKeys.usersEcrId, 1);
                    account.cashierPassword = (Long) readPref(SettingKeys.usersEcrPassword, 0);
                    index++;
                }
                return;
            }
            catch (Exception localException)
            {
                AppContext.logError(localException);
            }
        }

        /**
         * Writes the barcode mask and the global rights mask unprefixed, then every user under its
         * list position as prefix. saveUser runs first, so the user on screen is included with
         * current edits.
         */
        @Override
        final void save()
        {
            try
            {
                index = -1;
                saveValue(SettingKeys.usersLoginBarcodeMask);
                saveUser();
                index = -1;
                // 66584576 equals 0x3F80000, so the next load computes l as 0 and each user keeps
                // exactly the rights saved below.
                writePref(SettingKeys.usersRights, 66584576L);
                index = 0;
                while (index < AppContext.profileList.size())
                {
                    AccountRecord user = AppContext.profileList.get(index);
                    writePref(SettingKeys.usersLogin, user.login);
                    writePref(SettingKeys.usersActive, user.enabled);
                    writePref(SettingKeys.usersAdministrator, user.administrator);
                    writePref(SettingKeys.usersPassword, user.password);
                    writePref(SettingKeys.usersRights, user.rights);
                    writePref(SettingKeys.usersEcrId, user.cashierNumber);
                    writePref(SettingKeys.usersEcrPassword, user.cashierPassword);
                    index++;
                }
            }
            catch (Exception e)
            {
                AppContext.logError(e);
            }
        }

        @Override
        final void applySelection()
        {
            try
            {
                writeValue(SettingKeys.usersLoginBarcodeMask, AppContext.loginBarcodeMask);
            }
            catch (Exception e)
            {
                AppContext.logError(e);
            }
        }

        /**
         * Hides the cashier number and password fields when canEdit is set, fills the user
         * spinner, builds one rights checkbox per string in R.array.userlimits, and wires the
         * new-user button. Resetting selectedIndex to -1 keeps the spinner's first selection from
         * saving views into a record before any user has been shown.
         */
        @Override
        final void initViews()
        {
            try
            {
                if (canEdit)
                {
                    findView(R.id.users_ecrid).setVisibility(View.GONE);
                    findView(R.id.users_ecridtext).setVisibility(View.GONE);
                    findView(R.id.users_ecrpassword).setVisibility(View.GONE);
                    findView(R.id.users_ecrpasswordtext).setVisibility(View.GONE);
                }
                selectedIndex = -1;
                ArrayList list = new ArrayList<>();
                for (AccountRecord record : AppContext.profileList)
                    list.add(record.login);
                setSpinnerItems(R.id.userspinner1, list,
                        new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView paramAdapterView,
                                               View paramView,
                                               int pos,
                                               long id) {
                        UsersSection.this.selectUser(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView paramAdapterView) {
                    }
                });
                ((CheckBox) findView(R.id.users_administrator)).
                        setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean bool) {
                        if (UsersSection.this.selectedIndex >= 0)
                            UsersSection.this.setAllRights(bool);
                    }
                });

                ViewGroup layRights = (LinearLayout) findView(R.id.layrights);
                String[] rights = Application.Screen.getActivityResources().getStringArray(R.array.userlimits);
                // Checkbox order defines the bit order of AccountRecord.rights: the j-th string of
                // the array is bit j.
                for (int i = 0; i < rights.length; ++i) {
                    TextView cb = new CheckBox(Application.Screen.getActivity());
                    cb.setText(rights[i]);
                    layRights.addView(cb);
                }
                ((Button) findView(R.id.newuser)).
                        setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        Dialogs.promptTextInput(Application.Screen.getActivityResources().getString(R.string.newuserdialog),
                                new Dialogs.DialogCallback() {
                            @Override
                            void onButton1() {
                                String login = (String) primaryValue;
                                UsersSection.this.addUser(login);
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }
    }

    /*
     * Drives the server-settings page.
     */
    private static final class ServerPanel extends PageBase {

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
                int serverType = (Integer) serverTypeCodes.get(
                    ((Spinner) findView(R.id.server_type)).
                        getSelectedItemPosition());
                LinearLayout connectLayout = ((LinearLayout)
                                              findView(R.id.connectCB));
                LinearLayout connectSingleLayout = ((LinearLayout)
                                                   findView(R.id.connectSP));
                // With the switch on and type 2, only the single-connection block shows. Types 3
                // and 4 always show the other block, in line with save, which stores the switch as
                // false for them.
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
            // -1 marks the type as not yet loaded, so load can tell a missing serverType key from
            // a stored one.
            AppContext.serverType = -1;
            AppContext.serverIp = AppContext.getResourceString(R.string.sTFPKCOMUA);
            AppContext.serverPort = 11111;
            AppContext.serverHttps = false;
            AppContext.serverLockScreen = false;
            // nextInt(89999999) gives 0 to 89999998, so the appended number runs from 10000000 to
            // 99999998 and always has eight digits.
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
            try {
                AppContext.serverType =
                    (Integer) readPref(SettingKeys.serverType, AppContext.serverType);
                if (AppContext.serverType == -1) {
                    // Older settings only stored whether a server is used.
                    AppContext.serverSpacer = (Boolean)
                        readPref(SettingKeys.serverSpacer, AppContext.serverSpacer);
                    AppContext.serverType = (AppContext.serverSpacer ? 1 : 0);
                }
                // Types 1, 3 and 4 count as using the server, 0 and 2 do not; serverSpacer is
                // recomputed from the type on every load.
                if (AppContext.serverType == 1 ||
                    AppContext.serverType == 4 ||
                    AppContext.serverType == 3) {
                    AppContext.serverSpacer = true;
                } else {
                    AppContext.serverSpacer = false;
                }
                AppContext.deviceName = (String)
                    readPref(SettingKeys.serverDevName, AppContext.deviceName);
                // While no profile is selected, the profile name follows the device name.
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
                if (AppContext.serverType != 2 &&
                    AppContext.serverType != 4) {
                    AppContext.serverLockScreen = false;
                }
                AppContext.dataFolderName = (String)
                    readPref(SettingKeys.serverSection, AppContext.dataFolderName);
                if (AppContext.dataFolderName != null) {
                    AppContext.dataFolderName = AppContext.dataFolderName.trim();
                }
                AppContext.serverPassword = (String)
                    readPref(SettingKeys.serverPassword, AppContext.serverPassword);
                AppContext.serverUid = (String)
                    readPref(SettingKeys.serverUid, AppContext.serverUid);
                AppContext.serverTimeout = (Integer)
                    readPref(SettingKeys.serverTimeout, AppContext.serverTimeout);
                // Stored timeouts below 500 are raised to 500, so 200 becomes 500.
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
                if (StringUtils.isEmpty(AppContext.deviceName)) {
                    AppContext.deviceName = AppContext.getResourceString(R.string.sAndroid) +
                        String.valueOf(new Random().nextInt(89999999) + 10000000);
                }
                if (StringUtils.isEmpty(AppContext.dataFolderName)) {
                    AppContext.dataFolderName = AppContext.getResourceString(R.string.s_defaultsection);
                }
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
            try {
                PrefKey typeKey = SettingKeys.serverType;
                // The type is read from the view before saving, so the connect-type rule below
                // uses the value being saved, not the loaded one.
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
                // The code is written as the spinner position. This works because initViews lists
                // codes 0 to 4 in order, so code and position coincide; save stores the position
                // the same way.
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
                                                if (tag == null) {
                                                    continue;
                                                }
                                                // contains is a substring test on the tag, so a row
                                                // tagged 134 shows for types 1, 3 and 4 and hides
                                                // for 0 and 2.
                                                int visibility = tag.contains(selected) ?
                                                    View.VISIBLE : View.GONE;
                                                if (visibility !=
                                                    child.getVisibility()) {
                                                    child.setVisibility(visibility);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            AppContext.logError(ex);
                                        }
                                        // Types 3 and 4 hide the connect-type switch, matching
                                        // save, which stores it as false for them.
                                        findView(R.id.server_connect_type).
                                            setVisibility(
                                                (((Integer) serverTypeCodes.get(index)) ==
                                                 3 ||
                                                 ((Integer) serverTypeCodes.get(index)) ==
                                                 4)
                                                    ? View.GONE : View.VISIBLE);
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
                // The initial enabled state follows the loaded global; later changes follow the
                // checkbox listener above.
                findView(R.id.server_connect_bytime_et)
                    .setEnabled(AppContext.serverConnectByTime);
                setSpinnerFromResource(R.id.restsspinner,
                                       R.array.remainings, null);
                setSpinnerFromResource(R.id.protspinner,
                                       R.array.protocols, null);
                ((EditText) findView(R.id.server_dev_name)).
                    setFilters(new InputFilter[]{
                        StringUtils.nameFilter
                    });
                ((EditText) findView(R.id.server_section)).
                    setFilters(new InputFilter[]{
                        StringUtils.nameFilter
                    });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

    }


    /**
     * Fiscal server page for one register: index 0 edits AppContext.zReportSettings, index 1
     * zReportSettingsAlt, under key prefix 0 or 1. Besides the plain fields it keeps a tax rate
     * table, which is editable only while neither checkSession.fiscalPrimary nor fiscalSecondary
     * is set, and buttons that install or delete the register's key.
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
         * The fiscal module is locked once the open session holds the fiscal record (fiscal
         * number, organisation, tax table) of either register. When it is not locked this returns
         * without changing anything. It never re-enables fields.
         */
        private final void lockFields() {
            if (AppContext.checkSession.fiscalPrimary == null && AppContext.checkSession.fiscalSecondary == null) {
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
                if (child instanceof EditText || child instanceof Spinner || child instanceof Switch) {
                    // The listed fields stay editable. Views other than EditText, Spinner, Switch
                    // and view groups, such as buttons and checkboxes, are left as they are.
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

        /**
         * Resets the register settings to the same values writeFiscalDefaults stores, and also
         * clears runtime fields with no key on this page, such as shift number, last error and
         * offline count.
         */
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
            settings.taxTableData = null;
            settings.testMode = true;
            settings.blockByTime = true;
            settings.sendGraphics = false;
            settings.keyPassword = "";
            if (Build.VERSION.SDK_INT < 26)
                settings.mirror = 1;
            else
                settings.mirror = 0;
            settings.cashierName = "";
            settings.shiftNumber = 0;
            settings.shiftId = "";
            settings.lastDocumentId = "";
            settings.savedType = "";
            settings.portName = "";
            settings.lastError = "";
            settings.offlineCount = 0;
            settings.online = true;
            settings.zReportTime = "";
        }

        /**
         * Reads the register's stored values, with the current settings as fallbacks. A type
         * outside 0 to 1 is reset to 0, so a stored 2 reads as 0, and typeIndex starts equal to
         * type.
         */
        @Override
        final void load() {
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
                // The encoded tax table is kept under the fserverTaxTable key.
                settings.taxTableData = (String) readPref(SettingKeys.fserverTaxTable, settings.taxTableData);
                settings.showQr = (Boolean) readPref(SettingKeys.fserverShowQr, settings.showQr);
                settings.confirmPrint = (Boolean) readPref(SettingKeys.fserverConfirmPrint, settings.confirmPrint);
                settings.offlineWarn = (Boolean) readPref(SettingKeys.fserverOfflineWarn, settings.offlineWarn);
                settings.blockByTime = (Boolean) readPref(SettingKeys.fserverBlockByTime, settings.blockByTime);
                settings.sendGraphics = (Boolean) readPref(SettingKeys.fserverBSendGraphics, settings.sendGraphics);
                settings.zReportTime = (String) readPref(SettingKeys.fserverZReportReminderTime, settings.zReportTime);
                settings.mirror = (Integer) readPref(SettingKeys.fserverMirror, settings.mirror);
                if (settings.type < 0 || settings.type > 1) {
                    settings.type = 0;
                }
                settings.typeIndex = settings.type;
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /**
         * Saves the plain fields, and the tax table too when the type spinner shows 1 and neither
         * fiscal registration is set. Each grid row is a view group: child 2 holds the VAT
         * percentage and child 4 the excise rate; j counts only view-group rows, matching the
         * rates array.
         */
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
                if ((Integer) readValue(SettingKeys.fserverType) == 1 && AppContext.checkSession.fiscalPrimary == null && AppContext.checkSession.fiscalSecondary == null) {
                    ViewGroup taxGrid = (ViewGroup) findView(R.id.fserver_taxes);
                    int j = 0;
                    View row;
                    // Rates are stored in hundredths of a percent and kept within 0..90%.
                    for (int i = 0; i < taxGrid.getChildCount(); i++) {
                        row = taxGrid.getChildAt(i);
                        if (!(row instanceof ViewGroup)) continue;
                        // 7.5 becomes 750 and 95 is clamped to 9000. Text that does not parse
                        // throws, and the outer catch ends the save, so no table is written, while
                        // the fields saved above stay written.
                        taxTable.rates[j].pdvPercent = (int) (Double.valueOf(((TextView) ((ViewGroup) row).getChildAt(2)).getText().toString()) * 100.0);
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

                    // Written only when the encoding differs from the stored one, with updatedAt
                    // set to now; an unchanged table keeps its earlier timestamp.
                    if (settings.taxTableData == null || !settings.taxTableData.equals(taxTable.encode())) {
                        taxTable.updatedAt = System.currentTimeMillis();
                        writePref(SettingKeys.fserverTaxTable, taxTable.encode());
                    }
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        /**
         * Fills the views from the register settings and decodes the stored tax table, falling
         * back to defaults when it cannot be decoded. The established line shows the table's date
         * when a table or a registration exists. Each grid row gets the j-th character of
         * R.string.fsua_taxletters and its two rates as percentages.
         */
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
                writeValue(SettingKeys.fserverZReportReminderTime, settings.zReportTime);
                try {
                    taxTable.load(settings.taxTableData);
                } catch (Exception te) {
                    taxTable.setDefaults();
                }

                CacheSyncer.Barcode registration = isMainPage ? AppContext.checkSession.fiscalPrimary : AppContext.checkSession.fiscalSecondary;
                if (settings.taxTableData == null && registration == null)
                    findView(R.id.fserver_established).setVisibility(View.GONE);
                else
                    ((TextView) findView(R.id.fserver_established)).setText(AppContext.getResourceString(R.string.fserver_established) + " " + StringUtils.formatDateTime(taxTable.updatedAt));

                ViewGroup taxGrid = (ViewGroup) findView(R.id.fserver_taxes);
                String taxLetters = AppContext.getResourceString(R.string.fsua_taxletters);
                int j = 0;
                View row;
                for (int i = 0; i < taxGrid.getChildCount(); i++) {
                    row = taxGrid.getChildAt(i);
                    if (!(row instanceof ViewGroup)) continue;
                    ((TextView) ((ViewGroup) row).getChildAt(0)).setText(taxLetters.charAt(j) + ": ");
                    ((TextView) ((ViewGroup) row).getChildAt(2)).setText(StringUtils.formatPercent(taxTable.rates[j].pdvPercent));
                    ((TextView) ((ViewGroup) row).getChildAt(4)).setText(StringUtils.formatPercent(taxTable.rates[j].exciseRate));
                    j++;
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        /**
         * Wires the type spinner, mirror spinner, test mode switch, key buttons and reminder
         * field, then locks the fields if a registration exists. Type position 1 or 2 shows the
         * tax grid.
         */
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

                            boolean manual = settings.typeIndex == 1 || settings.typeIndex == 2;
                            findView(R.id.fserver_taxes).setVisibility(manual ? View.VISIBLE : View.GONE);
                            // This uses the loaded testMode, not the switch's current state; the
                            // switch listener below keeps the row in step after that.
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
                            settings.mirror = position;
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
                        // The password is read from the field as typed, so an edit that has not
                        // been saved yet is used.
                        String keyPass = (String) readValue(SettingKeys.fserverKeyPassword);
                        FiscalReportBase.loadCert(isMainPage, keyPass);
                    }
                });

                findView(R.id.fserver_deleteKey).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FiscalReportBase.deleteCert(isMainPage);
                    }
                });

                // The picker's start time is fixed when the views are built: the stored time, or
                // the current time when none is stored. An unparsable stored time throws, and the
                // catch below then skips the reminder wiring.
                EditText reminderField = (EditText) findView(R.id.fserver_zreport_reminder_time);
                LocalTime reminder;
                if (settings.zReportTime == null || settings.zReportTime.isEmpty()) {
                    reminder = LocalTime.now();
                } else {
                    reminder = LocalTime.parse(settings.zReportTime);
                }

                reminderField.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // On API levels 24 to 32, disabled notifications trigger
                        // AppContext.requestPermission with argument 5, and the picker is not
                        // opened when that call returns false.
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 33) {
                            NotificationManager manager = (NotificationManager) AppContext.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (!manager.areNotificationsEnabled()) {
                                if (!AppContext.requestPermission("android.permission.POST_NOTIFICATIONS", 5))
                                    return;
                            }
                        }

                        TimePickerDialog dialog = new TimePickerDialog(reminderField.getContext(), new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // LocalTime.toString prints hours and minutes only when seconds
                                // are zero, so 9:05 becomes 09:05, the form LocalTime.parse reads
                                // back.
                                LocalTime time = LocalTime.of(hour, minute, 0);
                                reminderField.setText(time.toString());
                            }
                        }, reminder.getHour(), reminder.getMinute(), true);

                        // The neutral button clears the reminder.
                        DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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

  /**
   * Receipt printer page for one register, index 0 first and index 1 second, editing
   * AppContext.zReportSettings or zReportSettingsAlt. The printer spinner drives everything else.
   * Its listener shows the rows the chosen device supports and rebuilds the port spinner through
   * populatePorts; save then encodes the port positions into portSpinner and printerSpacer.
   */
  private static final class OptionsSection extends PageBase
  {
    /**
     * Set just before the port spinner is selected in code, so the listener's next call leaves
     * pageIndex alone and then clears the flag.
     */
    private boolean changed;
    /**
     * Printer id for each printer spinner position: position 0 holds 0, position 1 holds 1, and
     * later positions hold handler vendor ids.
     */
    private ArrayList codeValues;
    /**
     * Current port spinner labels, rebuilt by populatePorts; save stores labels.get(position) as
     * the port name for ports chosen by name.
     */
    private ArrayList labels;
    /**
     * One-based port position the user last picked, seeded from config.portIndex by the first
     * populatePorts.
     */
    private int pageIndex;
    /**
     * config.typeIndex at the last populatePorts; refresh rebuilds the ports only when it has
     * changed since.
     */
    private int loadedVersion;
    /**
     * Label of the network entry in the port list; a stored port name equal to it marks a network
     * port.
     */
    private String blankText;
    private boolean isFirst;
    private AppContext.ZReportSettings config;

    /**
     * Resets the register's printer settings. Code page and header texts follow the same rules as
     * setDefaultsForMode; the first register's printer becomes 1 when config.paymentDevice is set.
     * For the second register it also clears the two global switches only that page shows.
     */
    @Override
    final void clearSelection()
    {
      String sLocale = Locale.getDefault().getLanguage();
      config.printerType = 0;
      if (isFirst)
      {
        if (Build.VERSION.SDK_INT >= 19)
            config.printerType = 10;
        if (config.paymentDevice != null)
            config.printerType = 1;
      }

      if (!isFirst)
      {
        AppContext.printerSelectionEnabled = false;
        AppContext.cashToSecondEnabled = false;
        }
      config.portIndex = 1;
      config.portName = "";
      config.isNetworkPort = false;
      config.netIp = "";
      config.netPort = 9100;
      config.textWidth = 0;
      config.paperFeed = 0;
      if(SettingsFragment.canEdit)
      {
        config.codePage = 18;
        config.autoCodePage = false;
      }
      else if (!sLocale.equals("ru") && !sLocale.equals("uk"))
      {
       config.codePage = 0;
       config.autoCodePage = true;
      }
      else
      {
        config.codePage = 7;
        config.autoCodePage = false;
      }
      config.barPrint = 0;
      config.checkPaper = 0;
      config.cutPaper = 0;
      config.savePaper = false;
      config.ignoreErrors = false;
      config.printBarcode = true;
      config.printGraphics = false;

      config.templates.header.text = null;
      config.templates.upper2.text = null;
      config.templates.upper3.text = null;
      config.templates.upper4.text = null;

      config.templates.footer.text = null;
      config.templates.lower2.text = null;
      config.templates.lower3.text = null;

	  config.templates.header.doubleHeight = false;
      config.templates.upper2.doubleHeight = false;
      config.templates.upper3.doubleHeight = false;
      config.templates.upper4.doubleHeight = false;
      config.templates.footer.doubleHeight = false;
      config.templates.lower2.doubleHeight = false;
      config.templates.lower3.doubleHeight = false;

	  config.templates.header.doubleWidth = false;
      config.templates.upper2.doubleWidth = false;
      config.templates.upper3.doubleWidth = false;
      config.templates.upper4.doubleWidth = false;
      config.templates.footer.doubleWidth = false;
      config.templates.lower2.doubleWidth = false;
      config.templates.lower3.doubleWidth = false;

	  if(sLocale.equals("ru") || sLocale.equals("uk"))
      {
        config.templates.header.text = AppContext.getResourceString(R.string.sDefHead);
        config.templates.footer.text = AppContext.getResourceString(R.string.sDefTail);
        config.templates.header.doubleHeight = true;
        config.templates.footer.doubleHeight = true;
      }

}

    /**
     * Reads the register's printer settings. Printer 14 is reset to 0 on the first register
     * because initViews leaves it out of that list. A port index above 8 becomes 1, and a port
     * name equal to blankText marks a network port.
     */
    @Override
    final void load()
    {
      try
      {
        config.printerType = (Integer) readPref(SettingKeys.printerSpinner, config.printerType);
        if (isFirst && config.printerType == 14)
          config.printerType = 0;
        if (!isFirst)
        {
          AppContext.printerSelectionEnabled = (Boolean) readPref(SettingKeys.printerSelectionButton, AppContext.printerSelectionEnabled);
          AppContext.cashToSecondEnabled = (Boolean) readPref(SettingKeys.cashToSecondButton, AppContext.cashToSecondEnabled);
        }
        config.portIndex = (Integer) readPref(SettingKeys.portSpinner, config.portIndex);
        if (config.portIndex > 8)
          config.portIndex = 1;
        config.portName = (String) readPref(SettingKeys.printerSpacer, config.portName);
        // The first eight ports are kept by index only
        if (config.portIndex > 0 && config.portIndex <= 8)
          config.portName = "";
        config.isNetworkPort = config.portName.contentEquals(blankText);
        config.netIp = (String) readPref(SettingKeys.prNetIp, config.netIp);
        config.netPort = (Integer) readPref(SettingKeys.prNetPort, config.netPort);
        config.textWidth = (Integer) readPref(SettingKeys.printersTextWidth, config.textWidth);
        config.paperFeed = (Integer) readPref(SettingKeys.printersPaperFeed, config.paperFeed);
        config.codePage = (Integer) readPref(SettingKeys.codePage, config.codePage);
        config.autoCodePage = (Boolean) readPref(SettingKeys.codeSpinner, config.autoCodePage);
        config.barPrint = (Integer) readPref(SettingKeys.barPrintSpinner, config.barPrint);
        config.checkPaper = (Integer) readPref(SettingKeys.checkPaperSpinner, config.checkPaper);
        config.cutPaper = (Integer) readPref(SettingKeys.cutPaperSpinner, config.cutPaper);
        config.savePaper = (Boolean) readPref(SettingKeys.printerSavePaper, config.savePaper);
        config.ignoreErrors = (Boolean) readPref(SettingKeys.printerIgnoreErrors, config.ignoreErrors);
        config.printBarcode = (Boolean) readPref(SettingKeys.printerPrintBarcode, config.printBarcode);
        config.printGraphics = (Boolean) readPref(SettingKeys.printGraphicsButton, config.printGraphics);

        config.templates.header.text = (String) readPref(SettingKeys.printers1stUpperString, config.templates.header.text);
        config.templates.upper2.text = (String) readPref(SettingKeys.printers2ndUpperString, config.templates.upper2.text);
        config.templates.upper3.text = (String) readPref(SettingKeys.printers3rdUpperString, config.templates.upper3.text);
        config.templates.upper4.text = (String) readPref(SettingKeys.printers4thUpperString, config.templates.upper4.text);
        config.templates.footer.text = (String) readPref(SettingKeys.printers1stBelowString, config.templates.footer.text);
        config.templates.lower2.text = (String) readPref(SettingKeys.printers2ndBelowString, config.templates.lower2.text);
        config.templates.lower3.text = (String) readPref(SettingKeys.printers3rdBelowString, config.templates.lower3.text);

        config.templates.header.doubleHeight = (Boolean) readPref(SettingKeys.printers1stStringDh, config.templates.header.doubleHeight);
        config.templates.upper2.doubleHeight = (Boolean) readPref(SettingKeys.printers2ndStringDh, config.templates.upper2.doubleHeight);
        config.templates.upper3.doubleHeight = (Boolean) readPref(SettingKeys.printers3rdStringDh, config.templates.upper3.doubleHeight);
        config.templates.upper4.doubleHeight = (Boolean) readPref(SettingKeys.printers4thStringDh, config.templates.upper4.doubleHeight);
        config.templates.footer.doubleHeight = (Boolean) readPref(SettingKeys.printers5thStringDh, config.templates.footer.doubleHeight);
        config.templates.lower2.doubleHeight = (Boolean) readPref(SettingKeys.printers6thStringDh, config.templates.lower2.doubleHeight);
        config.templates.lower3.doubleHeight = (Boolean) readPref(SettingKeys.printers7thStringDh, config.templates.lower3.doubleHeight);

        config.templates.header.doubleWidth = (Boolean) readPref(SettingKeys.printers1stStringDw, config.templates.header.doubleWidth);
        config.templates.upper2.doubleWidth = (Boolean) readPref(SettingKeys.printers2ndStringDw, config.templates.upper2.doubleWidth);
        config.templates.upper3.doubleWidth = (Boolean) readPref(SettingKeys.printers3rdStringDw, config.templates.upper3.doubleWidth);
        config.templates.upper4.doubleWidth = (Boolean) readPref(SettingKeys.printers4thStringDw, config.templates.upper4.doubleWidth);
        config.templates.footer.doubleWidth = (Boolean) readPref(SettingKeys.printers5thStringDw, config.templates.footer.doubleWidth);
        config.templates.lower2.doubleWidth = (Boolean) readPref(SettingKeys.printers6thStringDw, config.templates.lower2.doubleWidth);
        config.templates.lower3.doubleWidth = (Boolean) readPref(SettingKeys.printers7thStringDw, config.templates.lower3.doubleWidth);
      } catch (Exception e){
        	AppContext.logError(e);
        	}
    }

    /**
     * On reattach the port list is rebuilt only when the fiscal type index changed since the last
     * build. Passing null makes populatePorts find the device from the printer spinner.
     */
    @Override
    final void refresh()
    {
      if(loadedVersion != config.typeIndex)
        {
            populatePorts(null);
        }
    }

    /**
     * Skips a page that was never opened. Stores the printer id behind the selected position, then
     * the port encoding, then the remaining fields.
     */
    @Override
    final void save()
    {
      try
      {
        if (container == null)
          return;

        int currentPrinter = currentPrinterId();
        int spinnerIndex;
        writePref(SettingKeys.printerSpinner, currentPrinter);

        // Finds the handler of the chosen printer to learn whether it names its ports; the result
        // is null when no handler has that id.
        AppContext.DeviceHandler currentDevice = AppContext.deviceHandlers;
        while (currentDevice !=null && currentDevice.vendorId != currentPrinter)
          currentDevice = currentDevice.next;

        // The stored port index is one-based, and 0 means the port is kept by name in
        // printerSpacer. Spinner position 3 is stored as 4. Position 9, or any position on a
        // device that uses ports and is not virtual, stores labels.get(position) as the port name and
        // 0 as the index. loadSettings reads this same encoding back.
        spinnerIndex = ((Integer)readValue(SettingKeys.portSpinner)).intValue();
        // With 8 serial labels plus Network, picking position 8 stores Network as printerSpacer
        // and 0 as portSpinner, which load turns into isNetworkPort. Position 2 stores an empty
        // name and index 3.
        if (spinnerIndex >= 8 || (currentDevice != null && currentDevice.usesPorts && ! currentDevice.isVirtual))
        {
          writePref(SettingKeys.printerSpacer, labels.get(spinnerIndex));
          spinnerIndex = -1;
        }
        else
          writePref(SettingKeys.printerSpacer, "");

        spinnerIndex++;
        writePref(SettingKeys.portSpinner, spinnerIndex);
		saveValue(SettingKeys.prNetIp);
		saveValue(SettingKeys.prNetPort);
		if (!isFirst)
		{
		saveValue(SettingKeys.printerSelectionButton);
		saveValue(SettingKeys.cashToSecondButton);
		}
		saveValue(SettingKeys.codeSpinner);
		saveValue(SettingKeys.barPrintSpinner);
		saveValue(SettingKeys.checkPaperSpinner);
		saveValue(SettingKeys.cutPaperSpinner);
	    saveValue(SettingKeys.codePage);
		saveValue(SettingKeys.printersTextWidth);
		saveValue(SettingKeys.printersPaperFeed);
		saveValue(SettingKeys.printerSavePaper);
		saveValue(SettingKeys.printerIgnoreErrors);
		saveValue(SettingKeys.printerPrintBarcode);
		saveValue(SettingKeys.printGraphicsButton);
        saveValue(SettingKeys.printers1stUpperString);
        saveValue(SettingKeys.printers2ndUpperString);
        saveValue(SettingKeys.printers3rdUpperString);
        saveValue(SettingKeys.printers4thUpperString);
        saveValue(SettingKeys.printers1stBelowString);
        saveValue(SettingKeys.printers2ndBelowString);
        saveValue(SettingKeys.printers3rdBelowString);

	    saveValue(SettingKeys.printers1stStringDh);
        saveValue(SettingKeys.printers2ndStringDh);
        saveValue(SettingKeys.printers3rdStringDh);
        saveValue(SettingKeys.printers4thStringDh);
        saveValue(SettingKeys.printers5thStringDh);
        saveValue(SettingKeys.printers6thStringDh);
        saveValue(SettingKeys.printers7thStringDh);

	    saveValue(SettingKeys.printers1stStringDw);
        saveValue(SettingKeys.printers2ndStringDw);
        saveValue(SettingKeys.printers3rdStringDw);
        saveValue(SettingKeys.printers4thStringDw);
        saveValue(SettingKeys.printers5thStringDw);
        saveValue(SettingKeys.printers6thStringDw);
        saveValue(SettingKeys.printers7thStringDw);

      } catch (Exception e){
        	AppContext.logError(e);
        	}
	}

    /**
     * Selects the printer spinner position whose id equals the stored printer type, position 0
     * when none matches, then fills the other views. The port spinner is not set here: the printer
     * spinner's listener builds and selects it.
     */
    @Override
    final void applySelection()
{
      try
      {
        if (container == null)
          return;

        int spinnerValues = 0;
        while (spinnerValues < codeValues.size() && ((Integer)codeValues.get(spinnerValues)).intValue() != config.printerType)
          spinnerValues++;

        if (spinnerValues >= codeValues.size())
          spinnerValues = 0;
        writeValue(SettingKeys.printerSpinner, spinnerValues);
		writeValue(SettingKeys.prNetIp, config.netIp);
		writeValue(SettingKeys.prNetPort, config.netPort);
		if (!isFirst)
		{
		writeValue(SettingKeys.printerSelectionButton, AppContext.printerSelectionEnabled);
		writeValue(SettingKeys.cashToSecondButton, AppContext.cashToSecondEnabled);
		}
		writeValue(SettingKeys.printersTextWidth, config.textWidth);
		writeValue(SettingKeys.printersPaperFeed, config.paperFeed);
		writeValue(SettingKeys.codePage, config.codePage);
		writeValue(SettingKeys.codeSpinner, config.autoCodePage);
		writeValue(SettingKeys.barPrintSpinner, config.barPrint);
		writeValue(SettingKeys.checkPaperSpinner, config.checkPaper);
		writeValue(SettingKeys.cutPaperSpinner, config.cutPaper);
		writeValue(SettingKeys.printerSavePaper, config.savePaper);
		writeValue(SettingKeys.printerIgnoreErrors, config.ignoreErrors);
		writeValue(SettingKeys.printerPrintBarcode, config.printBarcode);
		writeValue(SettingKeys.printGraphicsButton, config.printGraphics);

        writeValue(SettingKeys.printers1stUpperString, config.templates.header.text);
        writeValue(SettingKeys.printers2ndUpperString, config.templates.upper2.text);
        writeValue(SettingKeys.printers3rdUpperString, config.templates.upper3.text);
        writeValue(SettingKeys.printers4thUpperString, config.templates.upper4.text);

        writeValue(SettingKeys.printers1stBelowString, config.templates.footer.text);
        writeValue(SettingKeys.printers2ndBelowString, config.templates.lower2.text);
        writeValue(SettingKeys.printers3rdBelowString, config.templates.lower3.text);

	    writeValue(SettingKeys.printers1stStringDh, config.templates.header.doubleHeight);
        writeValue(SettingKeys.printers2ndStringDh, config.templates.upper2.doubleHeight);
        writeValue(SettingKeys.printers3rdStringDh, config.templates.upper3.doubleHeight);
        writeValue(SettingKeys.printers4thStringDh, config.templates.upper4.doubleHeight);
        writeValue(SettingKeys.printers5thStringDh, config.templates.footer.doubleHeight);
        writeValue(SettingKeys.printers6thStringDh, config.templates.lower2.doubleHeight);
        writeValue(SettingKeys.printers7thStringDh, config.templates.lower3.doubleHeight);

	    writeValue(SettingKeys.printers1stStringDw, config.templates.header.doubleWidth);
        writeValue(SettingKeys.printers2ndStringDw, config.templates.upper2.doubleWidth);
        writeValue(SettingKeys.printers3rdStringDw, config.templates.upper3.doubleWidth);
        writeValue(SettingKeys.printers4thStringDw, config.templates.upper4.doubleWidth);
        writeValue(SettingKeys.printers5thStringDw, config.templates.footer.doubleWidth);
        writeValue(SettingKeys.printers6thStringDw, config.templates.lower2.doubleWidth);
        writeValue(SettingKeys.printers7thStringDw, config.templates.lower3.doubleWidth);
        }

        catch (Exception e){
        	AppContext.logError(e);
        	}
    }

    /**
     * Builds the printer list. Position 0 has id 0. Position 1 has id 1 and is labelled with
     * printertype entry 1 on the first register or entry 2 on the second. Each device handler then
     * adds one position; handler 14 is left out on the first register and labelled with entry 3 on
     * the second.
     */
    @Override
	final void initViews()
    {
      try
      {
	  this.codeValues = new ArrayList();
	  String[] llstnames_array = Application.Screen.getActivityResources().getStringArray(R.array.printertype);

      ArrayList<String> llstnames = new ArrayList<String>();
      llstnames.add(llstnames_array[0]);
      codeValues.add(0);
      if (isFirst)
      {
        llstnames.add(llstnames_array[1]);
        codeValues.add(1);
      }
      else
      {
        llstnames.add(llstnames_array[2]);
        codeValues.add(1);
      }
	  for (AppContext.DeviceHandler handler = AppContext.deviceHandlers; handler != null; handler = handler.next)
        if (!isFirst || handler.vendorId != 14)
		{
          llstnames.add(handler.vendorId != 14 ? handler.deviceName : llstnames_array[3]);
          codeValues.add(handler.vendorId);
        }

	  setSpinnerItems(R.id.printerspinner,llstnames, new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long l)
        {
          try
          {
            View strings = findView(R.id.printer_strings);
            View textWidth = findView(R.id.printer_textwidth_tr);
            View portRow = findView(R.id.printer_port_tr);
            View printerSelection = findView(R.id.bPrinterSelection);
            View cashToSecond = findView(R.id.bCashToSecond);

            AppContext.DeviceHandler handler;
            // Position 1 uses the register's paymentDevice and never shows the port row. Other
            // non-zero positions are turned into the device id from codeValues, so from here on
            // position holds an id rather than a position.
            if (position == 1)
            {
              handler = config.paymentDevice;
              portRow.setVisibility(View.GONE);
            }
            else
            {
              handler = null;
              if (position != 0)
              {
                position = (Integer) codeValues.get(position);
                portRow.setVisibility(View.VISIBLE);
              }
              else
              {
                portRow.setVisibility(View.GONE);
              }
            }

            // When paymentDevice is null, position 1 reaches this lookup as id 1, like any other
            // id.
            if (handler == null && position != 0)
            {
              handler = AppContext.deviceHandlers;
              while (handler != null && handler.vendorId != position)
                  handler = handler.next;
              }

            if (!isFirst)
            {
              printerSelection.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
              cashToSecond.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
              }
            if (handler == null)
            {
              strings.setVisibility(View.GONE);
              textWidth.setVisibility(View.GONE);
			  findView(R.id.printer_code_tr1).setVisibility(View.GONE);
              findView(R.id.printer_code_tr2).setVisibility(View.GONE);
			  findView(R.id.printer_barprint).setVisibility(View.GONE);
			  findView(R.id.printers_checkpaper).setVisibility(View.GONE);
			  findView(R.id.printers_cutpaper).setVisibility(View.GONE);
            }
            else
            {
              if (!handler.supportsNetwork)
              {
                portRow.setVisibility(View.GONE);
                findView(R.id.pr_netIp_tr).setVisibility(View.GONE);
                findView(R.id.pr_netPort_tr).setVisibility(View.GONE);
              }
              // 0 and 8 in these calls are View.VISIBLE and View.GONE; device 5 alone gets the
              // check paper row.
              findView(R.id.printers_checkpaper).setVisibility(handler.vendorId == 5 ? 0:8);
              if (handler.supportsStrings)
                  strings.setVisibility(View.VISIBLE);
              else
                  strings.setVisibility(View.GONE);
              textWidth.setVisibility(handler.supportsTextWidth ? 0:8);
              findView(R.id.printer_paperfeed_tr).setVisibility(handler.supportsPaperFeed ? 0:8);
			  // Device 5 gets the graphics switch and the ignore-errors row, and
			  // updatePrintOptions hides barcode, code page and save-paper rows while graphics
			  // printing is on. Other devices show those rows according to their own capability
			  // flags.
			  if (handler.vendorId == 5)
			  {
               findView(R.id.bPrintGraphics).setVisibility(View.VISIBLE);
			   updatePrintOptions();
			   findView(R.id.printer_ignoreerrors).setVisibility(View.VISIBLE);
			   }
			   else
			   {
			   findView(R.id.printer_ignoreerrors).setVisibility(View.GONE);
               findView(R.id.bPrintGraphics).setVisibility(View.GONE);
			   findView(R.id.printer_barprint).setVisibility(handler.supportsBarcode ? 0:8);
		       findView(R.id.printer_code_tr1).setVisibility(handler.supportsCodePage ? 0:8);
               findView(R.id.printer_code_tr2).setVisibility(handler.supportsCodePage ? 0:8);
              findView(R.id.printer_savepaper).setVisibility(handler.supportsSavePaper ? 0:8);
			  }
              findView(R.id.printer_printbarcode).setVisibility(handler.supportsPrintBarcode ? 0:8);
			  }
			  // populatePorts receives the handler found here, or null, in which case it looks the
			  // device up again from the printer spinner.
			  populatePorts(handler);
              }
          catch (Exception e)
          {
            AppContext.logError(e);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
      });
      setSpinnerFromResource(R.id.codespinner, R.array.codepage, null);
      this.findView(R.id.bPrintGraphics).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
             updatePrintOptions();
        }
      });
    }
    catch (Exception e)
    {
        AppContext.logError(e);
    }

    }

        /**
         * index 0 is the first register: isFirst is true and config is AppContext.zReportSettings,
         * while index 1 uses zReportSettingsAlt.
         */
        OptionsSection(int index) {
            super(index);
            boolean first = index == 0;
            pageIndex = 0;
            loadedVersion = 0;
            blankText = "Network";
            isFirst = first;
            config = first ? AppContext.zReportSettings : AppContext.zReportSettingsAlt;
        }

        /**
         * Returns the printer id behind the spinner's current position; it needs initViews to have
         * filled codeValues.
         */
        private final int currentPrinterId() {
            return (Integer) codeValues.get((Integer) readValue(SettingKeys.printerSpinner));
        }

        /**
         * Acts only while the graphics switch is shown, which happens for device 5: checked hides
         * the barcode, code page and save-paper rows, unchecked shows them.
         */
        private final void updatePrintOptions() {
            try {
                if (findView(R.id.bPrintGraphics).getVisibility() != View.VISIBLE) {
                    return;
                } else {
                    int visibility = (Boolean) readValue(SettingKeys.printGraphicsButton) ? View.GONE : View.VISIBLE;
                    findView(R.id.printer_barprint).setVisibility(visibility);
                    findView(R.id.printer_code_tr1).setVisibility(visibility);
                    findView(R.id.printer_code_tr2).setVisibility(visibility);
                    findView(R.id.printer_savepaper).setVisibility(visibility);
                }
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        // Fills the port spinner: serial ports, the network entry and paired Bluetooth devices.
        private final void populatePorts(AppContext.DeviceHandler device) {
            loadedVersion = config.typeIndex;

            if (pageIndex <= 0) {
                pageIndex = config.portIndex;
            }
            // selection is one-based like config.portIndex; the final writeValue subtracts 1 to
            // get a spinner position.
            int selection = pageIndex;
            String[] portNames = Application.Screen.getActivityResources().getStringArray(R.array.printerport);
            labels = new ArrayList<>();
            int count = 8;
            if (device != null && device.hasSerialPorts) {
                for (int i = 0; i < 8; i++) {
                    labels.add(portNames[i] + " - " + AppContext.screenHandler.describeCode(i + 1));
                }
            }
            if (device == null) {
                findView(R.id.pr_netIp_tr).setVisibility(View.GONE);
                findView(R.id.pr_netPort_tr).setVisibility(View.GONE);
                int selectedPrinter = currentPrinterId();
                device = AppContext.deviceHandlers;

                while (device != null && device.vendorId != selectedPrinter) {
                    device = device.next;
                }
            }

            // Take a device with serial ports, network and Bluetooth and a stored name P: labels
            // are 8 ports, Network at position 8 and P at 9, count is 10, so position 9 is
            // selected. A stored name equal to Network gives count 9 and position 8.
            if (device != null && (device.hasBluetooth || device.hasNetwork)) {
                boolean hasNetwork = device.hasNetwork;
                if (hasNetwork) {
                    labels.add(blankText);
                }
                boolean hasSelectedPort = config.portName != null &&
                        !config.portName.isEmpty();

                if (hasSelectedPort) {
                    count = 0;
                    if (device.hasSerialPorts) {
                        count = 8;
                    }
                    if (device.hasNetwork) {
                        ++count;
                    }
                    if (device.hasBluetooth && !config.portName.contentEquals(blankText)) {
                        labels.add(config.portName);
                        ++count;
                    }
                    selection = count;
                }

                if (device.hasBluetooth) {
                    BluetoothPrinterManager manager = AppContext.bluetoothManager;
                    String[] nameArr = null;
                    if (manager != null) {
                        nameArr = manager.load();
                    }
                    if (nameArr != null) {
                        int len = nameArr.length;
                        for (int idx = 0; idx < len; idx++) {
                            String name = nameArr[idx];
                            if (hasSelectedPort && name.equals(config.portName))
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
                    // A user selection records its one-based position, so position 2 becomes 3;
                    // the programmatic selection is skipped through changed.
                    if (!changed) {
                        pageIndex = position + 1;
                    }
                    changed = false;
                    if (ref != null && labels.size() > position && ((String) labels.get(position)).contentEquals(blankText)) {
                        findView(R.id.pr_netIp_tr).setVisibility(View.VISIBLE);
                        int pnp = 0;
                        // For the network entry, the port row shows when the device has a port
                        // field. The port is replaced by the device default when it is 0 or was
                        // stored for another printer type; otherwise it is set back to
                        // config.netPort unless it already equals it. A default of 9100 and a
                        // stored 0 give 9100.
                        if (ref.hasNetPort) {
                            findView(R.id.pr_netPort_tr).setVisibility(View.VISIBLE);
                            if (ref.defaultPort != 0) {
                                int stored = (Integer) readValue(SettingKeys.prNetPort);
                                if (stored == 0 || ref.vendorId != config.printerType) {
                                    pnp = ref.defaultPort;
                                } else {
                                    if (ref.vendorId != config.printerType) {
                                        return;
                                    }
                                    if (stored == config.netPort) {
                                        return;
                                    }
                                    pnp = config.netPort;
                                }
                                writeValue(SettingKeys.prNetPort, pnp);
                            }
                            return;
                        }
                        findView(R.id.pr_netPort_tr).setVisibility(View.GONE);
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


    /**
     * Payment terminal page for one register: index 0 edits AppContext.sessionState, index 1
     * sessionStateAlt. When the register's state.current is set, the terminal spinner offers only
     * none or that device; otherwise it lists AppContext.terminalHandlers. refreshVisibility
     * rebuilds the device rows and the port list whenever the terminal selection changes.
     */
    private static final class FormSection extends PageBase {
        /**
         * Label of the current port choice; it lets a named device that is no longer among the
         * paired names still appear in the list.
         */
        private String displayLabel;
        private ArrayList<String> displayList;
        private boolean isNoneMode;
        // Port choice: -2 is the network endpoint, -1 a named device, 1..8 a numbered port
        private int selectedPort;
        private AppContext.SessionState state;
        /**
         * Port codes at the same positions as displayList: -2 network, 1 to 8 numbered ports, -1 a
         * named device. It is null when the device has no port list, which save checks.
         */
        private ArrayList<Integer> valueList;
        /**
         * Vendor id for each terminal spinner position, with 0 at position 0.
         */
        private ArrayList<Integer> terminalIds;

        /**
         * The parameter is the register index: 0 selects sessionState and sets isNoneMode, 1
         * selects sessionStateAlt.
         */
        FormSection(int layoutId) {
            super(layoutId);
            this.selectedPort = 0;
            this.isNoneMode = layoutId == 0;
            this.state = this.isNoneMode ? AppContext.sessionState : AppContext.sessionStateAlt;
        }

        /**
         * Reads the register's terminal settings. A stored non-zero device is replaced by
         * state.current's id when that is set. With no stored profile, device 5 moves the merchant
         * value into the profile, so merchant M becomes profile M with an empty merchant; other
         * devices get an empty profile.
         */
        @Override
        void load() {
            AppContext.SessionState s = this.state;
            s.deviceId = ((Integer) readPref(SettingKeys.clPaymentTerminal, Integer.valueOf(s.deviceId))).intValue();
            if (!(s.deviceId == 0 || this.state.current == null)) {
                s.deviceId = this.state.current.vendorId;
            }
            s.portIndex = ((Integer) readPref(SettingKeys.clPort, Integer.valueOf(s.portIndex))).intValue();
            s.portName = (String) readPref(SettingKeys.clPortName, s.portName);
            s.netIp = (String) readPref(SettingKeys.clNetIp, s.netIp);
            s.netPort = ((Integer) readPref(SettingKeys.clNetPort, Integer.valueOf(s.netPort))).intValue();
            s.printMode = ((Integer) readPref(SettingKeys.clPrint, Integer.valueOf(s.printMode))).intValue();
            s.requestRrn = ((Boolean) readPref(SettingKeys.bRequestRrnNonPayError, Boolean.valueOf(s.requestRrn))).booleanValue();
            s.merchOnRefund = ((Boolean) readPref(SettingKeys.bMerchOnRefund, Boolean.valueOf(s.merchOnRefund))).booleanValue();
            s.profileOnRefund = ((Boolean) readPref(SettingKeys.bProfileOnRefund, Boolean.valueOf(s.profileOnRefund))).booleanValue();
            s.bankName = (String) readPref(SettingKeys.clBank, s.bankName);
            s.merchName = (String) readPref(SettingKeys.clMerch, s.merchName);
            s.clientToken = (String) readPref(SettingKeys.clClientToken, s.clientToken);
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
            // Device 17 reads the acquirer from key 0_183, register 0's key for clAcquirer,
            // whatever this page's index is. A stored value of another type leaves the current
            // acquirer unchanged.
            if (s.deviceId == 17) {
                Object acquirer;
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

        /**
         * Skips a page that was never opened. With no terminal selected only 0 is stored.
         * Otherwise the port position is mapped through valueList: code -1 also stores the label
         * as the port name, and -2 also saves the network address and port. When the device has a
         * bank list, the bank is saved as the spinner's selected text.
         */
        @Override
        void save() {
            try {
                if (this.container == null) {
                    return;
                }
                AppContext.DeviceHandler dev = findTerminal(-1);
                if (dev == null) {
                    writePref(SettingKeys.clPaymentTerminal, Integer.valueOf(0));
                } else {
                    writePref(SettingKeys.clPaymentTerminal, Integer.valueOf(dev.vendorId));
                    if (this.valueList != null) {
                        int selIndex = ((Integer) readValue(SettingKeys.clPort)).intValue();
                        writePref(SettingKeys.clPort, this.valueList.get(selIndex));
                        writePref(SettingKeys.clPortName, this.valueList.get(selIndex).intValue() == -1 ? this.displayList.get(selIndex) : "");
                        if (this.valueList.get(selIndex).intValue() == -2) {
                            saveValue(SettingKeys.clNetIp);
                            saveValue(SettingKeys.clNetPort);
                        }
                    }
                    if (dev.bankList != null && dev.bankList.length() > 0) {
                        Spinner bankList = (Spinner) findView(SettingKeys.clBank.viewId);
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

        /**
         * When state.current is set, the terminal spinner has two positions, so a non-zero device
         * selects 1. Otherwise the position of deviceId in terminalIds is selected, or 0 when it
         * is absent. The listener then runs refreshVisibility, which writes the device-specific
         * fields again for the chosen device.
         */
        @Override
        void applySelection() {
            try {
                if (this.container == null) {
                    return;
                }
                AppContext.DeviceHandler dev = this.state.current;
                if (dev != null) {
                    writeValue(SettingKeys.clPaymentTerminal, Integer.valueOf(this.state.deviceId != 0 ? 1 : 0));
                } else {
                    int selIndex = 0;
                    while (selIndex < this.terminalIds.size() && this.terminalIds.get(selIndex).intValue() != this.state.deviceId) {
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

        /**
         * Lists none first, then either state.current alone or every terminal handler; on the
         * index 0 page handler 17 is left out. Any terminal selection reruns refreshVisibility.
         */
        @Override
        void initViews() {
            this.terminalIds = new ArrayList<>();
            ArrayList<String> entries = new ArrayList<>();
            entries.add(AppContext.getResourceString(R.string.cl_noterm));
            this.terminalIds.add(Integer.valueOf(0));
            if (this.state.current != null) {
                entries.add(this.state.current.deviceName);
                this.terminalIds.add(Integer.valueOf(this.state.current.vendorId));
            } else {
                AppContext.DeviceHandler handler = AppContext.terminalHandlers;
                while (handler != null) {
                    if (!this.isNoneMode || handler.vendorId != 17) {
                        entries.add(handler.deviceName);
                        this.terminalIds.add(Integer.valueOf(handler.vendorId));
                    }
                    handler = handler.next;
                }
            }
            setSpinnerItems(SettingKeys.clPaymentTerminal.viewId, entries, new AdapterView.OnItemSelectedListener() {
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
         * Maps a terminal spinner position to its handler, with -1 meaning the current position.
         * Position 0 always gives null. When state.current is set, any other position returns it;
         * otherwise the vendor id at that position is looked up in terminalHandlers, giving null
         * when the position is out of range or the id is not found.
         */
        private final AppContext.DeviceHandler findTerminal(int deviceId) {
            if (deviceId < 0) {
                deviceId = ((Integer) readValue(SettingKeys.clPaymentTerminal)).intValue();
            }
            if (this.state.current != null) {
                return deviceId == 0 ? null : this.state.current;
            }
            if (deviceId != 0 && deviceId < this.terminalIds.size()) {
                int vendor = this.terminalIds.get(deviceId).intValue();
                for (AppContext.DeviceHandler handler = AppContext.terminalHandlers; handler != null; handler = handler.next) {
                    if (handler.vendorId == vendor) {
                        return handler;
                    }
                }
            }
            return null;
        }

        /**
         * Shows only the rows the selected terminal supports and refills their values. The first
         * call seeds the port choice from the stored state, and later calls keep the user's last
         * pick. For a device other than the stored one, profile, merchant and terminal id fall
         * back to empty text or dev.defaultMerchName.
         */
        private final void refreshVisibility() {
            final AppContext.DeviceHandler dev;
            if (this.selectedPort == 0) {
                this.selectedPort = this.state.portIndex;
                this.displayLabel = this.state.portName;
            }
            dev = findTerminal(-1);
            if (dev == null) {
                this.valueList = null;
                findView(R.id.cl_port_tr).setVisibility(View.GONE);
                findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
                findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
                findView(R.id.cl_print_tr).setVisibility(View.GONE);
                findView(R.id.bRequestRRNonPayError).setVisibility(View.GONE);
                findView(R.id.bMerchOnRefund).setVisibility(View.GONE);
                findView(R.id.bProfileOnRefund).setVisibility(View.GONE);
                findView(R.id.cl_profile_tr).setVisibility(View.GONE);
                findView(R.id.cl_merch_tr).setVisibility(View.GONE);
                findView(R.id.cl_terminalid_tr).setVisibility(View.GONE);
                findView(R.id.cl_acquirer_tr).setVisibility(View.GONE);
                findView(R.id.cl_bank_tr).setVisibility(View.GONE);
                findView(R.id.cl_client_token_tr).setVisibility(View.GONE);
                return;
            }
            findView(R.id.cl_print_tr).setVisibility(dev.hasPrintMode ? View.VISIBLE : View.GONE);
            if (dev.hasProfile) {
                findView(R.id.cl_profile_tr).setVisibility(View.VISIBLE);
                // Saved values are only restored for the device they were saved with
                if (dev.vendorId == state.deviceId && (state.profileName != null && !state.profileName.isEmpty())) {
                    writeValue(SettingKeys.clProfile, state.profileName);
                } else {
                    writeValue(SettingKeys.clProfile, "");
                }
            } else {
                findView(R.id.cl_profile_tr).setVisibility(View.GONE);
            }
            if (dev.hasMerch) {
                findView(R.id.cl_merch_tr).setVisibility(View.VISIBLE);
                if (dev.vendorId == state.deviceId && (state.merchName != null && !state.merchName.isEmpty())) {
                    writeValue(SettingKeys.clMerch, state.merchName);
                } else {
                    writeValue(SettingKeys.clMerch, dev.defaultMerchName);
                }
            } else {
                findView(R.id.cl_merch_tr).setVisibility(View.GONE);
            }
            if (dev.hasTerminalId) {
                findView(R.id.cl_terminalid_tr).setVisibility(View.VISIBLE);
                if (dev.vendorId == state.deviceId && (state.terminalId != null && !state.terminalId.isEmpty())) {
                    writeValue(SettingKeys.clTerminalId, state.terminalId);
                } else {
                    writeValue(SettingKeys.clTerminalId, "");
                }
            } else {
                findView(R.id.cl_terminalid_tr).setVisibility(View.GONE);
            }
            if (dev.hasAcquirer) {
                findView(R.id.cl_acquirer_tr).setVisibility(View.VISIBLE);
                writeValue(SettingKeys.clAcquirer, state.acquirer);
            } else {
                findView(R.id.cl_acquirer_tr).setVisibility(View.GONE);
            }
            if (dev.hasClientToken) {
                findView(R.id.cl_client_token_tr).setVisibility(View.VISIBLE);
                writeValue(SettingKeys.clClientToken, state.clientToken);
            } else {
                findView(R.id.cl_client_token_tr).setVisibility(View.GONE);
            }
            if (dev.bankList == null || dev.bankList.length() <= 0) {
                findView(R.id.cl_bank_tr).setVisibility(View.GONE);
            } else {
                // Banks are separated by ';' and matched ignoring case, so with A;B;C and a stored
                // b, position 1 is selected. A later match replaces an earlier one.
                String[] bankList = dev.bankList.split(";");
                int selIndex = -1;
                if (dev.vendorId == state.deviceId) {
                    for (int j = 0; j < bankList.length; j++) {
                        if (bankList[j].equalsIgnoreCase(state.bankName)) {
                            selIndex = j;
                        }
                    }
                }
                findView(R.id.cl_bank_tr).setVisibility(View.VISIBLE);
                setSpinnerArray(SettingKeys.clBank.viewId, bankList, null);
                if (selIndex >= 0) {
                    writeValue(SettingKeys.clBank, Integer.valueOf(selIndex));
                }
            }
            // Port list order: Network (-2) if supported, ports 1 to 8 if the device lists ports,
            // the stored named device (-1) if any, then paired names for devices with
            // hasScaleList, skipping the stored name. selIndex2 marks the stored choice's position
            // within that list.
            if (dev.hasPort) {
                findView(R.id.cl_port_tr).setVisibility(View.VISIBLE);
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
                    String[] printerPortNames = Application.Screen.getActivityResources().getStringArray(R.array.printerport);
                    for (int j2 = 0; j2 < 8; j2++) {
                        if (this.selectedPort == j2 + 1) {
                            selIndex2 = this.valueList.size();
                        }
                        this.valueList.add(Integer.valueOf(j2 + 1));
                        this.displayList.add(printerPortNames[j2] + " - " + AppContext.screenHandler.describeCode(j2 + 1));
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
                BluetoothPrinterManager manager = AppContext.bluetoothManager;
                String[] scales = null;
                if (manager != null && dev.hasScaleList) {
                    scales = manager.load();
                }
                if (scales != null) {
                    for (String scale : scales) {
                        if (!showSpacer || !scale.equals(this.displayLabel)) {
                            this.valueList.add(Integer.valueOf(-1));
                            this.displayList.add(scale);
                        }
                    }
                }
                setSpinnerItems(SettingKeys.clPort.viewId, this.displayList, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position >= 0 && position < valueList.size()) {
                            selectedPort = valueList.get(position).intValue();
                            displayLabel = displayList.get(position);
                            if (selectedPort == -2) {
                                findView(R.id.cl_netIp_tr).setVisibility(View.VISIBLE);
                                if (dev.hasNetPort) {
                                    findView(R.id.cl_netPort_tr).setVisibility(View.VISIBLE);
                                    if (dev.defaultNetPort != 0) {
                                        int value = ((Integer) readValue(SettingKeys.clNetPort)).intValue();
                                        int newPort;
                                        // The stored port is kept only for the stored device;
                                        // another device gets its default instead, so a different
                                        // terminal with default 8080 writes 8080.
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
                                    return;
                                }
                            } else {
                                findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
                            }
                            findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                if (selIndex2 >= 0) {
                    writeValue(SettingKeys.clPort, Integer.valueOf(selIndex2));
                }
                if (this.valueList.size() == 0) {
                    this.valueList = null;
                    findView(R.id.cl_port_tr).setVisibility(View.GONE);
                }
                // These three rows are updated only on the port branch; for a device without ports
                // they keep their previous visibility.
                findView(R.id.bRequestRRNonPayError).setVisibility(dev.hasRrnError ? View.VISIBLE : View.GONE);
                findView(R.id.bMerchOnRefund).setVisibility(dev.hasMerchOnRefund ? View.VISIBLE : View.GONE);
                findView(R.id.bProfileOnRefund).setVisibility(dev.hasProfileOnRefund ? View.VISIBLE : View.GONE);
                return;
            }
            this.valueList = null;
            findView(R.id.cl_port_tr).setVisibility(View.GONE);
            findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
            findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
        }
    }

    /**
     * Page for scales, label printer, display, camera and QR reading, all stored under unprefixed
     * keys and held in AppContext globals. Each device spinner maps positions to vendor ids
     * through its own list, with position 0 meaning none. save stores the id, and applySelection
     * finds the position again, falling back to 0 for an unknown id.
     */
    private static final class DeviceSettingsPage extends PageBase {
        private ArrayList scaleIds;
        /**
         * Scales port code for each port spinner position: -2 network, 1 to 8 serial ports; null
         * when the selected scale has no port options.
         */
        private ArrayList<Integer> optionValues;
        private ArrayList<String> optionLabels;
        /**
         * Last chosen scales port code; it stays 0 until refreshNetworkRows seeds it from
         * AppContext.scalesPort.
         */
        private int selectedValue = 0;
        private ArrayList printerTypeIds;
        private ArrayList displayIds;
        /**
         * Eight port labels followed by the paired Bluetooth names, at the same positions as the
         * label port spinner.
         */
        private ArrayList labelPortNames;

        /**
         * Maps a scales spinner position to its handler in AppContext.portHandlers, with -1
         * meaning the current position; position 0 or an out-of-range position gives null.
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

        /**
         * Rebuilds the scales port spinner for the selected scale and selects the remembered port
         * code. For the network choice the port field follows this rule: a port of 0 gets the
         * scale's default, the stored scale gets AppContext.scaleNetPort back, and another scale
         * gets its default.
         */
        private final void refreshNetworkRows() {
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
                    if (selectedValue == -2) itemIdx = optionValues.size();
                    optionValues.add(-2);
                    optionLabels.add("Network");
                }
                if (entry.hasSerialPorts) {
                    String[] ports = Application.Screen.getActivityResources().getStringArray(R.array.printerport);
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
                                if (i >= 0 && i < optionValues.size()) {
                                    selectedValue = optionValues.get(i);
                                    if (selectedValue == -2) {
                                        findView(R.id.sc_netIp_tr).setVisibility(View.VISIBLE);
                                        if (entry.hasPortRow) {
                                            findView(R.id.sc_netPort_tr).setVisibility(View.VISIBLE);
                                            int networkPort = 0;
                                            if (entry.defaultPort != 0) {
                                                int port = (int)readValue(SettingKeys.scNetPort);
                                                if (port == 0) {
                                                    networkPort = entry.defaultPort;
                                                    writeValue(SettingKeys.scNetPort, networkPort);
                                                } else if (entry.vendorId == AppContext.selectedScale) {
                                                    PrefKey prefKey = SettingKeys.scNetPort;
                                                    if (port != AppContext.scaleNetPort) {
                                                        prefKey = SettingKeys.scNetPort;
                                                        port = AppContext.scaleNetPort;
                                                        writeValue(prefKey, port);
                                                    }
                                                } else {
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
                if (itemIdx >= 0)
                    writeValue(SettingKeys.scalesPortSpinner, itemIdx);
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

        /**
         * Defaults: no scale, no label printer and no display, the first port for each, no delay
         * for labels and a 200 delay for scales.
         */
        @Override
        final void clearSelection() {
            AppContext.selectedScale = 0;
            AppContext.scalesPort = 1;
            AppContext.weightOnlyFromScales = false;
            AppContext.weightAlwaysOnDisplay = false;
            AppContext.selectedPrinterType = 0;
            AppContext.labelDelay = 0;
            AppContext.scalesDelay = 200;
            AppContext.labelsPort = 1;
            AppContext.portAddress = "";
            AppContext.selectedDisplay = 0;
            AppContext.displayPort = 1;
            AppContext.scaleNetIp = "";
            AppContext.scaleNetPort = 0;
            AppContext.displayErrorType = 0;
        }

        /**
         * Reads the device globals. A scales port above 9, or a label or display port above 8,
         * falls back to 1.
         */
        @Override
        final void load() {
            try {
                AppContext.selectedScale = (int) readPref(SettingKeys.scalesSpinner, AppContext.selectedScale);
                AppContext.scalesPort = (int) readPref(SettingKeys.scalesPortSpinner, AppContext.scalesPort);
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
                AppContext.portAddress = (String) readPref(SettingKeys.labelsPortAddress, AppContext.portAddress);
                AppContext.cameraIndex = (int) readPref(SettingKeys.cameraSpinner, AppContext.cameraIndex);
                AppContext.readQr = (boolean) readPref(SettingKeys.bReadQr, AppContext.readQr);
                AppContext.selectedDisplay = (int) readPref(SettingKeys.displaySpinner, AppContext.selectedDisplay);
                AppContext.displayPort = (int) readPref(SettingKeys.displayPortSpinner, AppContext.displayPort);
                if (AppContext.displayPort > 8) {
                    AppContext.displayPort = 1;
                }
                AppContext.displayErrorType = (int) readPref(SettingKeys.displayErrorTypeSpinner, AppContext.displayErrorType);
            } catch (Exception e) { AppContext.logError(e); }
        }

        /**
         * Stores the vendor id behind each device spinner. Scales port codes are stored only while
         * optionValues exists, and the network choice also saves its address and port. The display
         * port is stored as position plus 1, so position 0 becomes port 1.
         */
        @Override
        final void save() {
            try {
                PrefKey prefKey = SettingKeys.scalesSpinner;
                Object index = scaleIds.get((int)readValue(prefKey));
                writePref(prefKey, index);
                if (optionValues != null) {
                    prefKey = SettingKeys.scalesPortSpinner;
                    int idx = (int)readValue(prefKey);
                    index = optionValues.get(idx);
                    writePref(prefKey, index);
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
                // Positions 0..7 are saved as ports 1..8, and applySelection() subtracts 1 again;
                // a later position is a paired Bluetooth printer, saved by name.
                int labelsPosition = (int)readValue(prefKey);
                writePref(prefKey, labelsPosition < 8 ? 1 + labelsPosition : 1);
                writePref(SettingKeys.labelsPortAddress, labelsPosition < 8 ? "" : labelPortNames.get(labelsPosition));
                saveValue(SettingKeys.cameraSpinner);
                saveValue(SettingKeys.bReadQr);
                prefKey = SettingKeys.displaySpinner;
                index = displayIds.get((int)readValue(prefKey));
                writePref(prefKey, index);
                prefKey = SettingKeys.displayPortSpinner;
                writePref(prefKey, (int)readValue(prefKey) + 1);
                prefKey = SettingKeys.displayErrorTypeSpinner;
                writePref(prefKey, readValue(prefKey));
            } catch (Exception e) { AppContext.logError(e); }
        }

        /**
         * Finds each stored id's spinner position and resets the global to 0 when the id is not
         * listed. refreshNetworkRows runs right after the scale position is set, and the scale's
         * network values are written only after it.
         */
        @Override
        final void applySelection() {
            try {
                int selectedIndex = 0;
                for (; selectedIndex < scaleIds.size(); selectedIndex++) {
                    if ((int) scaleIds.get(selectedIndex) == AppContext.selectedScale)
                        break;
                }
                if (selectedIndex >= scaleIds.size()) {
                    AppContext.selectedScale = 0;
                    selectedIndex = 0;
                }
                writeValue(SettingKeys.scalesSpinner, selectedIndex);
                refreshNetworkRows();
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
                // A stored Bluetooth name found at position 8 or later selects that position.
                // Otherwise the numbered port minus 1 is used, so port 3 selects position 2.
                int labelsPosition = labelPortNames.indexOf(AppContext.portAddress);
                writeValue(SettingKeys.labelsPortSpinner, labelsPosition >= 8 ? labelsPosition : AppContext.labelsPort - 1);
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
                writeValue(SettingKeys.displayPortSpinner, AppContext.displayPort - 1);
                writeValue(SettingKeys.displayErrorTypeSpinner, AppContext.displayErrorType);
            } catch (Exception e) { AppContext.logError(e); }
        }

        /**
         * Builds the label port list (eight ports plus paired names) and the display port list
         * (eight ports). It also builds the scale, label printer and display lists from
         * AppContext.portHandlers, bankHandlers and printerHandlers, each with a none entry at
         * position 0.
         */
        @Override
        final void initViews() {
            try {
                String[] ports = Application.Screen.getActivityResources().getStringArray(R.array.printerport);
                ArrayList portNames = new ArrayList();
                for (int i = 0; i < 8; i++)
                    portNames.add(ports[i] + " - " + AppContext.screenHandler.describeCode(i + 1));
                // After the ports, the label printer may be one of the paired Bluetooth devices.
                labelPortNames = new ArrayList(portNames);
                String[] paired = AppContext.bluetoothManager == null ? null : AppContext.bluetoothManager.load();
                if (paired != null)
                    labelPortNames.addAll(Arrays.asList(paired));
                setSpinnerItems(R.id.labelsportspinner, labelPortNames, null);
                setSpinnerItems(R.id.displayportspinner, portNames, null);
                String[] labels;
                AppContext.DeviceHandler entry;
                scaleIds = new ArrayList();
                ArrayList scaleNames = new ArrayList();
                scaleNames.add(AppContext.getResourceString(R.string.other_scales_absent));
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
                            AppContext.logError(e);
                        }
                    }
                });
                setSpinnerItems(R.id.scalesspinner, scaleNames, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            findView(R.id.scalesoptions).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            findView(R.id.bweightOnlyFromScales).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            findView(R.id.bweightAlwaysOnDisplay).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                            if (i == 0)
                                findView(R.id.scalessoptions1).setVisibility(View.GONE);
                            else
                                findView(R.id.scalessoptions1)
                                        .setVisibility(((Switch)findView(R.id.bweightAlwaysOnDisplay)).isChecked()
                                                ? View.VISIBLE : View.GONE);
                            refreshNetworkRows();
                        } catch(Exception e) {
                            AppContext.logError(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                printerTypeIds = new ArrayList();
                ArrayList printerNames = new ArrayList();
                labels = Application.Screen.getActivityResources().getStringArray(R.array.printertype);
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
                            int selectedId = ((int)printerTypeIds.get(i));
                            if (selectedId != 0) {
                                for (entry = AppContext.bankHandlers; entry != null; entry = entry.next) {
                                    if (entry.vendorId == selectedId)
                                        break;
                                }
                            }
                            // The label options block shows for any label printer; rows 2 to 4
                            // show only when the handler has label options.
                            findView(R.id.labelsoptions).setVisibility(entry == null ? View.GONE : View.VISIBLE);
                            findView(R.id.labelsoptions2).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                            findView(R.id.labelsoptions3).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                            findView(R.id.labelsoptions4).setVisibility(entry == null || !entry.hasLabelOptions ? View.GONE : View.VISIBLE);
                        } catch(Exception e) {
                            AppContext.logError(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Both template buttons act on AppContext.labelPrinter and do nothing while it is
                // null.
                findView(R.id.labels_loadTemplate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppContext.labelPrinter != null)
                            AppContext.labelPrinter.saveTemplate();
                    }
                });
                findView(R.id.labels_deleteTemplate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppContext.labelPrinter != null)
                            AppContext.labelPrinter.deleteTemplate();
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
                            // The error-type row shows only for one display name, compared
                            // ignoring case.
                            if (((String) displayNames.get(i)).equalsIgnoreCase("SMDisplay"))
                                findView(R.id.displayerror_tr).setVisibility(View.VISIBLE);
                            else
                                findView(R.id.displayerror_tr).setVisibility(View.GONE);
                        } catch(Exception e) {
                            AppContext.logError(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            } catch(Exception e) { AppContext.logError(e); }
        }
    }


    /**
     * Payment and receipt parameters page. Every key is unprefixed and maps one-to-one to an
     * AppContext global; lMaxPay is held in AppContext.lastTimestamp.
     */
    private static final class DefaultPrefsStore extends PageBase {

        //Значения настроек по умолчанию
        @Override
        final void clearSelection() {
            AppContext.scalesBarValue = "";
            AppContext.checkCountValue = 0;
            AppContext.discountRounding = 1;
            // payRounding stays 0 when the resource text is not a number.
            AppContext.payRounding = 0;
            try {
                AppContext.payRounding = Integer.valueOf(AppContext.getResourceString(R.string.default_ipayRounding));
            } catch (Exception le0) {//do nothing
            }
            AppContext.maxCash = 0L;
            AppContext.lastTimestamp = 0L;

            AppContext.discountPercent = true;
            AppContext.confirmPayment = true;

            AppContext.commentPayment = false;
            AppContext.printComment = true;
            AppContext.fixDiscountBar = "";
            AppContext.varDiscountBar = "";
            AppContext.forbiddenDeps = "";

            AppContext.discountOnPbc = true;
            AppContext.addArtOnTheFly = true;
            AppContext.freePriceOnRefund = true;
            AppContext.cardPayRounding = false;

            AppContext.checkPayRounding = false;

            AppContext.confirmZReport = true;
            AppContext.confirmRejectAll = false;
            AppContext.saveDocs = true;
            AppContext.printAppliedDoc = false;
            AppContext.printNonFiscalNumber = true;
            AppContext.containerSeparately = false;
            AppContext.cashInOutCommented = false;
            AppContext.cashOutBeforeZReport = true;
            AppContext.additionalFunctionalityMask = "";
        }

        //Чтение сохраненных настроек (текущие значения служат значениями по умолчанию)
        @Override
        final void load() {
            try {
                AppContext.scalesBarValue = (String) readPref(SettingKeys.scalesBar, AppContext.scalesBarValue);
                
                AppContext.checkCountValue = (Integer) readPref(SettingKeys.checkCountSpinner, AppContext.checkCountValue);
                
                AppContext.discountRounding = (Integer) readPref(SettingKeys.iDiscountRounding, AppContext.discountRounding);
                AppContext.payRounding = (Integer) readPref(SettingKeys.iPayRounding, AppContext.payRounding);
                AppContext.cardPayRounding = (Boolean) readPref(SettingKeys.bCardPayRounding, AppContext.cardPayRounding);
                
                AppContext.checkPayRounding = (Boolean) readPref(SettingKeys.bCheckPayRounding, AppContext.checkPayRounding);
                AppContext.discountPercent = (Boolean) readPref(SettingKeys.bDiscountPercentString, AppContext.discountPercent);
                AppContext.confirmPayment = (Boolean) readPref(SettingKeys.bConfirmPayment, AppContext.confirmPayment);
                AppContext.commentPayment = (Boolean) readPref(SettingKeys.bCommentPayment, AppContext.commentPayment);
                AppContext.addArtOnTheFly = (Boolean) readPref(SettingKeys.baddArtOnTheFly, AppContext.addArtOnTheFly);
                AppContext.freePriceOnRefund = (Boolean) readPref(SettingKeys.bFreePriceOnRefund, AppContext.freePriceOnRefund);
                AppContext.printComment = (Boolean) readPref(SettingKeys.bPrintComment, AppContext.printComment);
                AppContext.fixDiscountBar = (String) readPref(SettingKeys.fixDiscountBar, AppContext.fixDiscountBar);
                AppContext.varDiscountBar = (String) readPref(SettingKeys.varDiscountBar, AppContext.varDiscountBar);
                AppContext.forbiddenDeps = (String) readPref(SettingKeys.sForbiddenDeps, AppContext.forbiddenDeps);
                AppContext.discountOnPbc = (Boolean) readPref(SettingKeys.bDiscountOnPbc, AppContext.discountOnPbc);
                AppContext.confirmZReport = (Boolean) readPref(SettingKeys.bConfirmZReport, AppContext.confirmZReport);
                AppContext.confirmRejectAll = (Boolean) readPref(SettingKeys.bConfirmRejectAll, AppContext.confirmRejectAll);
                AppContext.lastTimestamp = (Long) readPref(SettingKeys.lMaxPay, AppContext.lastTimestamp);
                AppContext.maxCash = (Long) readPref(SettingKeys.lMaxCash, AppContext.maxCash);
                AppContext.saveDocs = (Boolean) readPref(SettingKeys.bSaveDocs, AppContext.saveDocs);
                AppContext.printAppliedDoc = (Boolean) readPref(SettingKeys.bPrintAppliedDoc, AppContext.printAppliedDoc);
                AppContext.printNonFiscalNumber = (Boolean) readPref(SettingKeys.bPrintNonFiscalNumber, AppContext.printNonFiscalNumber);
                AppContext.containerSeparately = (Boolean) readPref(SettingKeys.bContainerSeparately, AppContext.containerSeparately);
                AppContext.cashInOutCommented = (Boolean) readPref(SettingKeys.bCashInOutCommented, AppContext.cashInOutCommented);
                AppContext.cashOutBeforeZReport = (Boolean) readPref(SettingKeys.bCashOutBeforeZReport, AppContext.cashOutBeforeZReport);
                AppContext.additionalFunctionalityMask = (String) readPref(SettingKeys.sAdditionalFunctionalityMask, AppContext.additionalFunctionalityMask);
            } catch (Exception le) {
                AppContext.logError(le);
            }
        }

        @Override
        final void save() {
            try {
                saveValue(SettingKeys.scalesBar);
                saveValue(SettingKeys.checkCountSpinner);
                saveValue(SettingKeys.iDiscountRounding);
                saveValue(SettingKeys.iPayRounding);
                saveValue(SettingKeys.bCardPayRounding);
                saveValue(SettingKeys.bCheckPayRounding);
                saveValue(SettingKeys.bDiscountPercentString);
                saveValue(SettingKeys.bConfirmPayment);
                saveValue(SettingKeys.bCommentPayment);
                saveValue(SettingKeys.baddArtOnTheFly);
                saveValue(SettingKeys.bFreePriceOnRefund);
                saveValue(SettingKeys.bPrintComment);
                saveValue(SettingKeys.fixDiscountBar);
                saveValue(SettingKeys.varDiscountBar);
                saveValue(SettingKeys.sForbiddenDeps);
                saveValue(SettingKeys.bDiscountOnPbc);
                saveValue(SettingKeys.bConfirmZReport);
                saveValue(SettingKeys.bConfirmRejectAll);
                saveValue(SettingKeys.lMaxPay);
                saveValue(SettingKeys.lMaxCash);
                saveValue(SettingKeys.bSaveDocs);
                saveValue(SettingKeys.bPrintAppliedDoc);
                saveValue(SettingKeys.bPrintNonFiscalNumber);
                saveValue(SettingKeys.bContainerSeparately);
                saveValue(SettingKeys.bCashInOutCommented);
                saveValue(SettingKeys.bCashOutBeforeZReport);
                saveValue(SettingKeys.sAdditionalFunctionalityMask);
            } catch (Exception e0) {
                AppContext.logError(e0);
            }
        }

        //Запись текущих значений настроек
        @Override
        final void applySelection() {
            try {
                writeValue(SettingKeys.scalesBar, AppContext.scalesBarValue);
                
                writeValue(SettingKeys.checkCountSpinner, AppContext.checkCountValue);
                
                writeValue(SettingKeys.iDiscountRounding, AppContext.discountRounding);
                writeValue(SettingKeys.iPayRounding, AppContext.payRounding);
                writeValue(SettingKeys.bCardPayRounding, AppContext.cardPayRounding);
                
                writeValue(SettingKeys.bCheckPayRounding, AppContext.checkPayRounding);
                writeValue(SettingKeys.bDiscountPercentString, AppContext.discountPercent);
                writeValue(SettingKeys.bConfirmPayment, AppContext.confirmPayment);
                writeValue(SettingKeys.bCommentPayment, AppContext.commentPayment);
                writeValue(SettingKeys.baddArtOnTheFly, AppContext.addArtOnTheFly);
                writeValue(SettingKeys.bFreePriceOnRefund, AppContext.freePriceOnRefund);
                writeValue(SettingKeys.bPrintComment, AppContext.printComment);
                writeValue(SettingKeys.fixDiscountBar, AppContext.fixDiscountBar);
                writeValue(SettingKeys.varDiscountBar, AppContext.varDiscountBar);
                writeValue(SettingKeys.sForbiddenDeps, AppContext.forbiddenDeps);
                writeValue(SettingKeys.bDiscountOnPbc, AppContext.discountOnPbc);
                writeValue(SettingKeys.bConfirmZReport, AppContext.confirmZReport);
                writeValue(SettingKeys.bConfirmRejectAll, AppContext.confirmRejectAll);
                writeValue(SettingKeys.lMaxPay, AppContext.lastTimestamp);
                writeValue(SettingKeys.lMaxCash, AppContext.maxCash);
                writeValue(SettingKeys.bSaveDocs, AppContext.saveDocs);
                writeValue(SettingKeys.bPrintAppliedDoc, AppContext.printAppliedDoc);
                writeValue(SettingKeys.bPrintNonFiscalNumber, AppContext.printNonFiscalNumber);
                writeValue(SettingKeys.bContainerSeparately, AppContext.containerSeparately);
                writeValue(SettingKeys.bCashInOutCommented, AppContext.cashInOutCommented);
                writeValue(SettingKeys.bCashOutBeforeZReport, AppContext.cashOutBeforeZReport);
                writeValue(SettingKeys.sAdditionalFunctionalityMask, AppContext.additionalFunctionalityMask);
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        /**
         * Only the additional-functionality mask field gets an input filter. Its text is limited
         * to what StringUtils.maskFilter accepts, while the other fields take any input.
         */
        @Override
        final void initViews() {
            ((EditText) findView(R.id.sadditionalFunctionalityMask)).setFilters(new InputFilter[]{StringUtils.maskFilter});
        }
    }

  // Device network page: reads, writes and applies the network, DHCP and license settings.
  private static final class PrefsBackedSettings extends PageBase
  {
    /**
     * Connect spinner labels. Positions 0 and 1 are fixed entries, and positions 2 onward are
     * device names; save stores the name from this list for positions above 1.
     */
    ArrayList spinnerEntries;
    
    /**
     * Reads an address field and packs it with ipToInt; a field that fails to read gives 0.
     */
    private final int readAddress (PrefKey key)
    {
    	try
    	{
        String value = (String) readValue (key);

        try
        {
          ipToInt (value);
        }
        catch (Exception ex)
        {
          ;
        }

        return ipToInt (value);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }

      return 0;
    }

    // Little-endian packed IPv4 address to dotted notation
    private final String intToIp (int address)
    {
      if (address == 0)
        return null;

      try
      {
        return Integer.toString (address & 0xff) + "." + Integer.toString ((address >> 8) & 0xff) + "."
               + Integer.toString ((address >> 16) & 0xff) + "." + Integer.toString ((address >> 24) & 0xff);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
        return null;
      }
    }
    
    /**
     * Runs after the user confirms the network setup. It copies license, DHCP choice and addresses
     * from the views into AppContext.printerState and calls screenHandler.pushChanges. It then
     * reloads this page's globals from the stored preferences with a temporary cache. DHCP spinner
     * position 0 means DHCP on.
     */
    private final void reloadSettings ()
    {
      try 
      {
        AppContext.printerState.license = (String) readValue (SettingKeys.dsLicense);
        AppContext.printerState.dhcp = (int) readValue (SettingKeys.dsDhcp) == 0;
        AppContext.printerState.ip = readAddress (SettingKeys.dsIp); 
       
        try
        {
          AppContext.printerState.ip = readAddress (SettingKeys.dsIp); 
        }
        catch (Exception ex)
        {
          ;
        }
        
        AppContext.printerState.gateway = readAddress (SettingKeys.dsGate);
        AppContext.printerState.mask = readAddress (SettingKeys.dsMask);
        AppContext.printerState.dns = readAddress (SettingKeys.dsDns);
        
        AppContext.screenHandler.pushChanges ();
      }
      catch (Exception ex)
      {
        Dialogs.showErrorFromException (ex);
      }
      
      try
      {      
        SettingsFragment.cache = AppContext.profilePrefs.getAll ();
        load ();
      }
      catch (Exception ex)
      {
        Dialogs.showErrorFromException (ex);
      }
      finally
      {
        SettingsFragment.cache = null;
      }
    }

    private final int ipToInt (String addrString)
    {
      int address;
      byte[] octets = null;

      try
      {
        address = 0;
        if (!StringUtils.isEmpty (addrString))
        {
          octets = StringUtils.toAddressBytes (addrString);
          try
          {
            StringUtils.toAddressBytes (addrString);
          }
          catch (Exception ex)
          {
            ;
          }

          if (octets != null && octets.length == 4)
            address = ((octets[0] & 0xFF) | ((octets[1] << 8) & 0xFF00) | ((octets[2] << 16) & 0xFF0000) | ((octets[3] << 24) & 0xFF000000));
        }

        return address;
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }

      return 0;
    }

    /**
     * Resets the network state: DHCP on, no license, connect mode 0, port 55555, timeout 1000. It
     * also sets adminMode to true, which load then uses as the fallback for bLimitedMode.
     */
    @Override
    final void clearSelection ()
    {
      try
      {
        AppContext.printerState.ip = 0;
        AppContext.printerState.gateway = 0;
        AppContext.printerState.mask = 0;
        AppContext.printerState.dns = 0;

        try
        {
          SettingsFragment.adminMode = true;

          AppContext.printerState.license = null;
          AppContext.printerState.connectSelection = null;
          AppContext.printerState.dhcp = true;
          AppContext.printerState.connectMode = 0;
        }
        catch (Exception ex)
        {
          ;
        }

        AppContext.printerState.netName = "";
        AppContext.printerState.netPort = 55555;
        AppContext.printerState.netTimeout = 1000;
      }
      catch (Exception ex)
      {
        ;
      }
    }

    /**
     * Reads the network settings into printerState. Addresses are stored as text and packed with
     * ipToInt, using the current values, formatted by intToIp, as fallbacks. Any error in the
     * host, limited mode, license and connect block is rethrown to the outer catch, which logs it
     * and skips the name, port and timeout.
     */
    @Override
    final void load ()
    {
      Object value; 
      
      try
      {
        AppContext.printerState.connectSelection = (String) readPref (SettingKeys.dsConnection,
            AppContext.printerState.connectSelection);

        // dsDhcp holds a spinner position in which 0 means DHCP on, so the fallback maps true to
        // 0.
        AppContext.printerState.dhcp = (int) readPref (SettingKeys.dsDhcp, AppContext.printerState.dhcp ? 0 : 1) == 0;

        AppContext.printerState.ip = ipToInt ((String) readPref (SettingKeys.dsIp, intToIp (AppContext.printerState.ip)));

        AppContext.printerState.gateway = ipToInt ((String) readPref (SettingKeys.dsGate, intToIp (AppContext.printerState.gateway)));

        AppContext.printerState.mask = ipToInt ((String) readPref (SettingKeys.dsMask, intToIp (AppContext.printerState.mask)));

        AppContext.printerState.dns = ipToInt ((String) readPref (SettingKeys.dsDns, intToIp (AppContext.printerState.dns)));

        try
        {
          // Host mode defaults to on when no license is stored yet
          value = !SettingsFragment.cache.containsKey (keyName (SettingKeys.dsLicense)) ? 1 : null;

          // keyName uses the class-wide selectedIndex, which initDefaults leaves at -1, so the
          // check above looks at the unprefixed license key.
          AppContext.hostMode = (Boolean) readPref (SettingKeys.bHostMode, value != null);
          
          value = SettingsFragment.adminMode;

          SettingsFragment.adminMode = (boolean) readPref (SettingKeys.bLimitedMode, value);
          
          if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
            SettingsFragment.adminMode = false;

          AppContext.printerState.license = (String) readPref (SettingKeys.dsLicense, AppContext.printerState.license);

          value = readPref (SettingKeys.dsConnectSpinner, -1);

          AppContext.printerState.connectMode = (int) value;

          // A missing connect mode (-1) becomes 2 when a device name is stored, else 0. Stored
          // modes above 1 need a name and are capped at 2, so 5 with a name gives 2 and 5 without
          // one gives 0.
          if (AppContext.printerState.connectMode < 0)
          {
            if (AppContext.printerState.connectSelection == null || AppContext.printerState.connectSelection.isEmpty ())
              AppContext.printerState.connectMode = 0;
            else
              AppContext.printerState.connectMode = 2;
          }
          else if (AppContext.printerState.connectMode > 1)
          {
            if (AppContext.printerState.connectSelection == null || AppContext.printerState.connectSelection.isEmpty ())
              AppContext.printerState.connectMode = 0;
            else if (AppContext.printerState.connectMode > 2)
              AppContext.printerState.connectMode = 2;
          }
        }
        catch (Exception ex)
        {
          throw new Exception (ex);
        }

        AppContext.printerState.netName = (String) readPref (SettingKeys.dsNetName, AppContext.printerState.netName);

        AppContext.printerState.netPort = (int) readPref (SettingKeys.dsNetPort, AppContext.printerState.netPort);

        // Ports outside 1 to 65535 fall back to 55555 and timeouts outside 1 to 30000 to 1000, the
        // same values writeMiscDefaults stores.
        if ((AppContext.printerState.netPort <= 0) || (AppContext.printerState.netPort > 65535))
          AppContext.printerState.netPort = 55555;

        AppContext.printerState.netTimeout = (int) readPref (SettingKeys.dsNetTimeout, AppContext.printerState.netTimeout);

        if ((AppContext.printerState.netTimeout <= 0) || (AppContext.printerState.netTimeout > 30000))
          AppContext.printerState.netTimeout = 1000;
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    /**
     * Saves host mode, limited mode (forced off while a profile is selected), the license and the
     * connect mode. Network and DHCP fields are saved only while their rows are visible, so values
     * in hidden rows keep their stored state.
     */
    @Override
    final void save ()
    {
      try
      {
        saveValue (SettingKeys.bHostMode);

        SettingsFragment.adminMode = (boolean) readValue (SettingKeys.bLimitedMode);
        if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
          SettingsFragment.adminMode = false;
        
        writePref (SettingKeys.bLimitedMode, SettingsFragment.adminMode);
        
        saveValue (SettingKeys.dsLicense);
        Object value = readValue (SettingKeys.dsConnectSpinner);
        Object currentSel;
        int selval = (int) value;

        // A listed device is stored by name, the mode itself as 2
        if (selval > 1)
        {
          currentSel = spinnerEntries.get (selval);

          writePref (SettingKeys.dsConnection, currentSel);
          
          selval = 2;
        }
        
        try
        {
          writePref (SettingKeys.dsConnectSpinner, selval);
        }
        catch (Exception ex)
        {
          ;
        }
        
        writePref (SettingKeys.dsConnectSpinner, selval);
        
        value = findView (SettingKeys.dsNetName.viewId).getVisibility ();
        if ((int) value == View.VISIBLE)
        {
          saveValue (SettingKeys.dsNetName);
          saveValue (SettingKeys.dsNetPort);
          saveValue (SettingKeys.dsNetTimeout);
        }

        value = findView (R.id.ds_dhcpsetup).getVisibility ();

        if ((int) value == View.VISIBLE)
        {
          saveValue (SettingKeys.dsDhcp);
          saveValue (SettingKeys.dsIp);
          saveValue (SettingKeys.dsGate);
          saveValue (SettingKeys.dsMask);
          saveValue (SettingKeys.dsDns);
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    /**
     * Writes printerState into the views. Connect mode 2 selects position 2, which initViews fills
     * with the stored device name whenever the mode is above 1.
     */
    @Override
    final void applySelection ()
    {      
      try
      {
        writeValue (SettingKeys.dsConnectSpinner, AppContext.printerState.connectMode);
        writeValue (SettingKeys.dsDhcp, AppContext.printerState.dhcp ? 0 : 1);
        writeValue (SettingKeys.dsIp, intToIp (AppContext.printerState.ip));
        writeValue (SettingKeys.dsGate, intToIp (AppContext.printerState.gateway));
        writeValue (SettingKeys.dsMask, intToIp (AppContext.printerState.mask));
        writeValue (SettingKeys.dsDns, intToIp (AppContext.printerState.dns));

        try
        {
          writeValue (SettingKeys.dsLicense, AppContext.printerState.license);
        }
        catch (Exception ex)
        {
          ;
        }
        
        writeValue (SettingKeys.dsLicense, AppContext.printerState.license);

        writeValue (SettingKeys.bHostMode, AppContext.hostMode);
        writeValue (SettingKeys.bLimitedMode, SettingsFragment.adminMode);

        writeValue (SettingKeys.dsNetName, AppContext.printerState.netName);
        writeValue (SettingKeys.dsNetPort, AppContext.printerState.netPort);
        writeValue (SettingKeys.dsNetTimeout, AppContext.printerState.netTimeout);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    /**
     * Builds the connect list and wires the host mode, limited mode, DHCP and update controls. sel
     * is 1 when a device name is in use; the stored name then takes position 2, and the paired
     * list skips it so it is not listed twice. The DHCP section shows only when
     * printerState.isReadyForPrint() is true, and the update button only when an update is
     * available.
     */
    @Override
    final void initViews ()
    {
    	int sel;
    	
      sel = AppContext.printerState.connectMode;
      sel = sel > 1 ? 1 : 0;
      
      spinnerEntries = new ArrayList ();

      try
      {
        spinnerEntries.add (new String (new byte[] {}));

        try
        {
          spinnerEntries.add (new String (new byte[]{}));
        }
        catch (Exception ex)
        {
          throw new Exception (ex);
        }

        if (sel > 0)
          spinnerEntries.add (AppContext.printerState.connectSelection);

        String[] list = null;
        if (AppContext.bluetoothManager != null)
        {
          AppContext.bluetoothManager.load ();
        }

        if (AppContext.bluetoothManager != null)
          list = AppContext.bluetoothManager.load ();
        
        if (list != null)
        {
          for (String s : list)
          {
            if (sel > 0)
              if (s.equals (AppContext.printerState.connectSelection))
                continue;

            spinnerEntries.add (s);
          }
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
        return;
      }

      try
      {
        if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
        {
          findView (SettingKeys.bLimitedMode.viewId).setVisibility (View.GONE);
        }
        
        setSpinnerItems (R.id.ds_connectspinner, spinnerEntries, new AdapterView.OnItemSelectedListener ()
        {
          @Override
          public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
          {
            try
            {
              // Position 1 shows the network name, port and timeout rows; save reads that
              // visibility to decide whether to store them.
              position = position == 1 ? View.VISIBLE : View.GONE;

              findView (R.id.ds_trnetName).setVisibility (position);
              try
              {
                findView (R.id.ds_trnetPort).setVisibility (position);
              }
              catch (Exception ex)
              {
                ;
              }

              findView (R.id.ds_trnetTimeout).setVisibility (position);
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }

          @Override
          public void onNothingSelected (AdapterView<?> parent)
          {
          }
        });

        if (AppContext.printerState.deviceName != null)
          ((TextView) findView (R.id.dsdevname)).setText (AppContext.printerState.deviceName);
        else
          try
          {
            ((TextView) findView (R.id.dsdevname)).setText (Build.MODEL);
          }
          catch (Exception ex)
          {
            ;
          }
        
        ((Switch) findView (R.id.bHostMode)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
          @Override
          public final void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
          {
            try
            {
              // Host mode on resets the connect spinner to position 0 and hides the address,
              // device name and connect rows. Turning it off shows the name and connect rows
              // again, but leaves the address rows hidden.
              if (isChecked)
              {
                ((Spinner) findView (R.id.ds_connectspinner)).setSelection (0);

                findView (R.id.ds_ipsetup).setVisibility (View.GONE);

                findView (R.id.ds_gatesetup).setVisibility (View.GONE);
                try
                {
                  findView (R.id.ds_masksetup).setVisibility (View.GONE);
                }
                catch (Exception ex)
                {
                  ;
                }
                findView (R.id.ds_dnssetup).setVisibility (View.GONE);

                findView (R.id.ll_dsdevname).setVisibility (View.GONE);

                findView (R.id.ll_ds_connectspinner).setVisibility (View.GONE);
              }
              else
              {
                findView (R.id.ll_dsdevname).setVisibility (View.VISIBLE);

                findView (R.id.ll_ds_connectspinner).setVisibility (View.VISIBLE);
              }
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }
        });

        ((Switch) findView (R.id.bLimitedMode)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
          @Override
          public final void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
          {
            try
            {
              // Limited mode hides the license row; turning it off shows the row again.
              if (isChecked)
              {
                findView (R.id.ll_dslicense);
                try
                {
                  findView (R.id.ll_dslicense).setVisibility (View.GONE);
                }
                catch (Exception ex)
                {
                  ;
                }

                findView (R.id.ll_dslicense);
              }
              else
              {
                try
                {
                  findView (R.id.ll_dslicense).setVisibility (View.VISIBLE);
                }
                catch (Exception ex)
                {
                  ;
                }
              }
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }
        });

        if (AppContext.printerState.isReadyForPrint ())
        {
          findView (R.id.ds_dhcpsetup).setVisibility (View.VISIBLE);

          setSpinnerListener (R.id.ds_dhcp, new AdapterView.OnItemSelectedListener ()
          {
            @Override
            public void onItemSelected (AdapterView<?> p, View v, int p1, long id)
            {
              int enable;

              try
              {
                // Any DHCP position other than 0 shows the IP, gateway, mask and DNS rows.
                enable = p1 != 0 ? View.VISIBLE : View.GONE;

                findView (R.id.ds_ipsetup).setVisibility (enable);

                try
                {
                  findView (R.id.ds_gatesetup).setVisibility (enable);
                }
                catch (Exception ex)
                {
                  ;
                }
                
                findView (R.id.ds_masksetup).setVisibility (enable);
                findView (R.id.ds_dnssetup).setVisibility (enable);
              }
              catch (Exception ex)
              {
                AppContext.logError (ex);
              }
            }

            @Override
            public void onNothingSelected (AdapterView<?> p)
            {

            }
          });

          Button dhcp = (Button) findView (R.id.ds_savedhcp);

          dhcp.setVisibility (View.VISIBLE);
          // Saving the network setup first asks for confirmation, and only a confirmed dialog runs
          // reloadSettings.
          dhcp.setOnClickListener (new View.OnClickListener ()
          {
            @Override
            public void onClick (View v)
            {
              try
              {
            	  Dialogs.showChoiceYesNo(
                                    AppContext.getResourceString (R.string.e_ce_setup), 
                                    new Dialogs.DialogCallback ()
                {
                  @Override
                  void onButton1()
                  {
                    try
                    {
                      reloadSettings ();

                      try
                      {
                        findView (R.id.ds_dnssetup);
                      }
                      catch (Exception ex)
                      {
                        ;
                      }

                      findView (R.id.ds_dnssetup);
                    }
                    catch (Exception ex)
                    {
                      AppContext.logError (ex);
                    }
                  }
                }
                );

                try
                {
                  findView (R.id.ds_dnssetup);
                }
                catch (Exception ex)
                {
                  ;
                }
                
                findView (R.id.ds_dnssetup);
              }
              catch (Exception ex)
              {
                AppContext.logError (ex);
              }
            }
          });
        }
       

        final Button updater = (Button) findView (R.id.ds_update);
        if (AppContext.screenHandler.isUpdateAvailable ())
        {
          updater.setVisibility (View.VISIBLE);

          updater.setOnClickListener (new View.OnClickListener ()
          {
            @Override
            public void onClick (View v)
            {
              String prev_license;
              
              prev_license = AppContext.printerState.license;

              // The update runs with the license from the input field, then the stored one is restored
              try
              {
                AppContext.printerState.license = (String) readValue (SettingKeys.dsLicense);
                AppContext.screenHandler.runUpdate ();

                try
                {
            	    findView (R.id.ds_dnssetup);
                }
                catch (Exception ex)
                {
            	    ;
                }

                findView (R.id.ds_dnssetup);
              }
              catch (Exception ex)
              {
                Dialogs.showErrorFromException (ex);
              }

              AppContext.printerState.license = prev_license;
            }
          });
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }
  }

    /**
     * Interface page. Unlike the other pages it is an inner class rather than static, because
     * refresh reads the enclosing fragment's groups.
     */
    private final class PreferencesPage extends PageBase {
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
                AppContext.interfaceType = (int) readPref(SettingKeys.iiInterfaceSpinner, AppContext.interfaceType);
                AppContext.keyIcons = (boolean) readPref(SettingKeys.iiKeyIcons, AppContext.keyIcons);
                AppContext.keyArts = (boolean) readPref(SettingKeys.iiKeyArts, AppContext.keyArts);
                AppContext.showKeys = (boolean) readPref(SettingKeys.iiShowKeys, AppContext.showKeys);
                AppContext.showHotKeys = (boolean) readPref(SettingKeys.iiShowHotKeys, AppContext.showHotKeys);
                AppContext.coloredKeys = (boolean) readPref(SettingKeys.iiColoredKeys, AppContext.coloredKeys);
                AppContext.scrollNames = (boolean) readPref(SettingKeys.iiScrollNames, AppContext.scrollNames);
                AppContext.twoStringName = (boolean) readPref(SettingKeys.iiTwoStringName, AppContext.twoStringName);
                AppContext.showClosedCheck = (boolean) readPref(SettingKeys.iiShowClosedCheck, AppContext.showClosedCheck);
                AppContext.launcher = (boolean) readPref(SettingKeys.iiLauncher, AppContext.launcher);
                AppContext.selfService = (boolean) readPref(SettingKeys.iiSelfService, AppContext.selfService);
                // A selected profile always keeps multiprofile enabled.
                if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty())
                    AppContext.multiprofile = true;
                else
                    AppContext.multiprofile = (boolean) readPref(SettingKeys.iiMultiprofile, AppContext.multiprofile);
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        @Override final void refresh() {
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
            // The multiprofile switch shows only when limited mode is off and selectedProfile is
            // an empty string rather than null. The add-profile row additionally needs the switch
            // to be on, and the kill-app row is always hidden.
            boolean visible = enabled && (AppContext.selectedProfile != null && AppContext.selectedProfile.length() == 0);
            findView(SettingKeys.iiMultiprofile.viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
            visible = visible && ((boolean) readValue(SettingKeys.iiMultiprofile));
            findView(R.id.ii_addprofile_tr).setVisibility(visible ? View.VISIBLE : View.GONE);
            findView(R.id.ii_killapp_tr).setVisibility(View.GONE);
        }

        /**
         * Fills the theme spinner, hides the launcher option below API level 18 (JELLY_BEAN_MR2)
         * and wires profile creation. refresh runs before the multiprofile listener is set; any
         * later change of the switch, including applySelection's setChecked, updates the
         * add-profile row.
         */
        @Override final void initViews() {
            try {
                String[] items = getActivityResources().getStringArray(R.array.app_themes);
                setSpinnerArray(R.id.ii_interfacespinner, items, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    findView(R.id.ii_launcher).setVisibility(View.GONE);
                findView(R.id.ii_addprofile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogs.promptTextInput(getActivityString(R.string.idq_profile_request), new Dialogs.DialogCallback() {
                            @Override
                            void onButton1() {
                                try {
                                    String newProfile = (String) primaryValue;
                                    if (newProfile == null || newProfile.length() == 0)
                                        throw new Exception(getActivityString(R.string.ids_bad_profile_name));
                                    byte[] bytes = newProfile.getBytes(AppContext.defaultCharset);
                                    // Only digits, latin letters, '_', ' ' and '-' are allowed in a profile name.
                                    for (int i = 0; i < bytes.length; ++i) {
                                        byte c = bytes[i];
                                        if ((c < 48 || c > 57) && (c != 95) && (c != 32) && (c != 45) && (c < 65 || c > 90) && (c < 97 || c > 122)) {
                                            Dialogs.showMessage(AppContext.getResourceString(R.string.ids_bad_profile_name));
                                            return;
                                        }
                                    }
                                    // shop_1 creates a folder of that name under the profiles
                                    // directory. a.b is rejected because of the dot, and an
                                    // existing folder gives an error.
                                    File settingsDirectory = new File(AppContext.getProfilesDir(), newProfile);
                                    if (settingsDirectory.exists())
                                        throw new Exception(AppContext.getResourceString(R.string.ids_profile_exists));
                                    settingsDirectory.mkdirs();
                                    Dialogs.showInfo(AppContext.getResourceString(R.string.ids_profile_created));
                                } catch (Exception ex) {
                                    Dialogs.showErrorFromException(ex);
                                }
                            }
                        });
                    }
                });
                refresh();
                ((Switch) findView(SettingKeys.iiMultiprofile.viewId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        boolean visible = checked && findView(SettingKeys.iiMultiprofile.viewId).getVisibility() == View.VISIBLE;
                        findView(R.id.ii_addprofile_tr).setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }

        /**
         * Shows the app's versionName, followed by the device manager's product name when known,
         * then writes the interface globals into the views.
         */
        @Override final void applySelection() {
            try {
                String version = Application.Screen.getActivity().getPackageManager().getPackageInfo(
                        Application.Screen.getActivity().getPackageName(), 0).versionName;
                if (AppContext.deviceManager != null && AppContext.deviceManager.productName != null)
                    version += " " + AppContext.deviceManager.productName;
                ((TextView)findView(R.id.ii_version)).setText(version);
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
