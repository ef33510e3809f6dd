package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import encoding.Codec;

class AppFlags extends Application.Screen {
    private boolean initialized = false;
    private int lastIndex = 0;
    private int endIndex = 0;
    private ArrayList pendingItems = new ArrayList();
    private FormState[] groups = this.createPages();
    static boolean canEdit;
    static boolean autoDetect;
    static boolean adminMode;
    static boolean demoMode;
    private static boolean loaded;
    private static SharedPreferences.Editor prefsEditor;
    private static int selectedIndex = -1;
    private static AppContext.SessionState currentMenu;
    private static AppContext.ZReportSettings currentProfile;
    private static Map cache;

    private static void writeDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.usersList, "");
        putValue(SettingKeys.userRights, 66584576L);
        selectedIndex = 0;
        putValue(SettingKeys.userName, AppContext.getResourceString(R.string.users_administrator));
        putValue(SettingKeys.userEnabled, Boolean.TRUE);
        putValue(SettingKeys.userIsAdmin, Boolean.TRUE);
        putValue(SettingKeys.userPassword, "");
        putValue(SettingKeys.userRights, 67108863L);
        putValue(SettingKeys.userLevel, 0);
        putValue(SettingKeys.userCode, "");
    }

    private static void writeFiscalDefaults(boolean fiscal) {
        selectedIndex = !fiscal ? 1 : 0;
        putValue(SettingKeys.fiscalConnectionType, 0);
        putValue(SettingKeys.fiscalConnectionType, Build.VERSION.SDK_INT < 26 ? Integer.valueOf(1) : Integer.valueOf(0));
        putValue(SettingKeys.fiscalDeviceIndex, 0);
        putValue(SettingKeys.fiscalTextTn, AppContext.getResourceString(R.string.fss_tn) + ' ');
        putValue(SettingKeys.fiscalTextCard, AppContext.getResourceString(R.string.fss_card));
        putValue(SettingKeys.fiscalTextCheque, AppContext.getResourceString(R.string.fss_cheque));
        putValue(SettingKeys.fiscalTextCredit, AppContext.getResourceString(R.string.fss_credit));
        putValue(SettingKeys.fiscalTextOther, AppContext.getResourceString(R.string.fss_other));
        putValue(SettingKeys.fiscalPassword, "");
        putValue(SettingKeys.fiscalEnabled, Boolean.TRUE);
        putValue(SettingKeys.fiscalAutoConnect, Boolean.TRUE);
        putValue(SettingKeys.fiscalTestMode, Boolean.FALSE);
        putValue(SettingKeys.fiscalPrintReceipt, Boolean.TRUE);
        putValue(SettingKeys.fiscalAutoShift, Boolean.TRUE);
        putValue(SettingKeys.fiscalDebugLog, Boolean.FALSE);
        putValue(SettingKeys.fiscalAddress, "");
    }

    private static void writeMiscDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.networkEnabled, Boolean.TRUE);
        putValue(SettingKeys.demoModeEnabled, demoMode);
        putValue(SettingKeys.serverAddress, "");
        putValue(SettingKeys.serverType, 0);
        putValue(SettingKeys.serverHost, "");
        putValue(SettingKeys.serverPort, 55555);
        putValue(SettingKeys.serverTimeout, 1000);
    }

    private static void writeCashDefaults() {
        selectedIndex = -1;
        putValue(SettingKeys.cashDecimals, 2);
        putValue(SettingKeys.cashShowChange, Boolean.TRUE);
        putValue(SettingKeys.cashShowTotal, Boolean.TRUE);
        putValue(SettingKeys.cashConfirmPayment, Boolean.TRUE);
        putValue(SettingKeys.cashAllowDiscount, Boolean.TRUE);
        putValue(SettingKeys.cashAllowReturn, Boolean.TRUE);
        putValue(SettingKeys.cashPrintReceipt, Boolean.TRUE);
        putValue(SettingKeys.cashOpenDrawer, Boolean.FALSE);
        putValue(SettingKeys.cashSound, Boolean.TRUE);
        putValue(SettingKeys.cashRoundTotal, Boolean.FALSE);
        putValue(SettingKeys.cashAskComment, Boolean.FALSE);
        putValue(SettingKeys.cashShowTax, Boolean.FALSE);
    }

    private static void writeServerSettings(boolean fdo) {
        selectedIndex = !fdo ? 1 : 0;
        currentProfile = fdo ? AppContext.sessionState : AppContext.sessionStateAlt;
        if (currentProfile.operator == null) {
            putValue(SettingKeys.fdoOperatorId, 0);
        } else {
            putValue(SettingKeys.fdoOperatorId, currentProfile.operator.id);
            putValue(SettingKeys.fdoAddress, currentProfile.address);
            putValue(SettingKeys.fdoTaxId, currentProfile.operator.taxId);
            putValue(SettingKeys.fdoPort, currentProfile.port);
            putValue(SettingKeys.fdoPath, currentProfile.path);
            putValue(SettingKeys.fdoLogin, currentProfile.login);
            putValue(SettingKeys.fdoPassword, currentProfile.password);
            putValue(SettingKeys.fdoTimeout, currentProfile.timeout);
            putValue(SettingKeys.fdoRetryCount, currentProfile.retryCount);
            putValue(SettingKeys.fdoName, currentProfile.name);
            putValue(SettingKeys.fdoMode, currentProfile.mode);
        }

    }

    static final boolean hasChanges() {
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

    private static void putValue(PrefKey key, Object value) {
        String keyName = keyName(key);
        switch(key.type) {
            case 0:
                Boolean b;
                if (value != null) {
                    if (value instanceof String) {
                        try {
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
        return selectedIndex < 0 ? String.valueOf(key.code) : String.format(Locale.getDefault(), "%d_%d", selectedIndex, key.code);
    }

    private final FormState[] createPages() {
        ArrayList items = new ArrayList();
        items.add(new AppFlags.FormState(R.layout.settings_server, new ServerPanel(), true, Navigation.Screen.SETTINGS_SERVER));
        items.add(new AppFlags.FormState(R.layout.settings_ops, new UsersSection(), true, Navigation.Screen.SETTINGS_OPS));
        items.add(new AppFlags.FormState(R.layout.settings_fserver, new ServerPage(0), true, Navigation.Screen.SETTINGS_FSERVER));
        items.add(new AppFlags.FormState(R.layout.settings_printer0, new OptionsSection(0), true, Navigation.Screen.SETTINGS_PRINTER));
        items.add(new AppFlags.FormState(R.layout.settings_cashless, new FormSection(0), true, Navigation.Screen.SETTINGS_CASHLESS));
        items.add(new AppFlags.FormState(R.layout.settings_fserver, new ServerPage(1), true, Navigation.Screen.SETTINGS_FSERVER));
        items.add(new AppFlags.FormState(R.layout.settings_printer1, new OptionsSection(1), true, Navigation.Screen.SETTINGS_PRINTER2));
        items.add(new AppFlags.FormState(R.layout.settings_cashless, new FormSection(1), true, Navigation.Screen.SETTINGS_CASHLESS));
        items.add(new AppFlags.FormState(R.layout.settings_otherdevices, new DeviceSettingsPage(), true, Navigation.Screen.SETTINGS_OTHER));
        items.add(new AppFlags.FormState(R.layout.settings_parameters, new DefaultPrefsStore(), true, Navigation.Screen.SETTINGS_OTHER));
        items.add(new AppFlags.FormState(R.layout.settings_dock, new PrefsBackedSettings(), true, Navigation.Screen.SETTINGS_DOCK));
        items.add(new AppFlags.FormState(R.layout.settings_interface, new PreferencesPage(), true, Navigation.Screen.SETTINGS_INTERFACE));
        FormState[] page = new FormState[items.size()];

        for(int i = 0; i < page.length; ++i) {
            page[i] = (FormState)items.get(i);
        }

        return page;
    }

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

    private final void loadHttp500Message() {
        AppContext.http500Message = (String)cache.get("500");
    }

    static final void loadFromFile() throws IOException, ParserConfigurationException, SAXException {
        File file = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.settingsFileName);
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

    static final void saveToFile() throws IOException {
        byte[] buffer = exportBytes(AppContext.profilePrefs);
        File file = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.prefsBackupName);
        file.delete();
        FileOutputStream out = new FileOutputStream(file);
        out.write(buffer);
        out.close();
    }

    static final byte[] exportBytes(SharedPreferences pref) {
        return buildXml(pref).getBytes(Charset.forName("UTF-8"));
    }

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

        org.w3c.dom.Node document = StringUtils.parseXml(xml);
        if (document == null) {
            return;
        }

        NodeList list = document.getChildNodes();
        if (list.getLength() == 0) {
            return;
        }
        list.item(0).getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node node = list.item(i);
            if (node.getNodeType() == 1) {
                String type = node.getNodeName();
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
                            decrypt = Codec.decode(value);
                        } else if (name.equals("certEncrypt")) {
                            certDecrypt = Codec.decode(value);
                        }
                    }
                } else if (name.equals("keyEncrypt")) {
                    encrypt = Codec.decode(value);
                } else if (name.equals("certEncrypt")) {
                    certEncrypt = Codec.decode(value);
                }
            }
        }

        editor.apply();
        if (encrypt != null) {
            decryptKeys(true, encrypt, certEncrypt, null, true, pref);
        }

        if (decrypt != null) {
            decryptKeys(false, decrypt, certDecrypt, null, true, pref);
        }

    }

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
                if (index > 0) {
                    Integer.valueOf(key.substring(0, index)).intValue();
                }
            } catch (Exception e) {
            }

            if (code == 0 || code == SettingKeys.fiscalPassword.code) {
                continue;
            }

            Object val = entry.getValue();
            String v;
            if (val == null) {
                v = "\t<string name=\"" + key + "\"></string>\n";
            } else if (val instanceof String) {
                w.write("\t<string name=\"" + key + "\">");
                StringUtils.appendEscaped(w, (String)val, -1);
                v = "</string>\n";
            } else if (val instanceof Boolean) {
                v = "\t<boolean name=\"" + key + "\">" + (((Boolean)val).booleanValue() ? "true" : "false") + "</boolean>\n";
            } else if (val instanceof Integer) {
                v = "\t<int name=\"" + key + "\">" + val + "</int>\n";
            } else {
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

    static final void decryptKeys(final boolean fdo, final byte[] encrypt, final byte[] certEncrypt, final String passNum, final boolean unserialize, final SharedPreferences prefs) {
        // asks for the password again when installing the encrypted keys failed
        class KeySaveCallback extends Dialogs.DialogCallback {
                KeySaveCallback() {
                }

                @Override
                void onCancel() {
                    if (unserialize) {
                        decryptKeys(fdo, encrypt, certEncrypt, null, unserialize, prefs);
                    }
                }
            }

        final Dialogs.DialogCallback cbReply = new KeySaveCallback();
        boolean decrypting = false;

        try {
            byte[] cert = encrypt;
            byte[] c = certEncrypt;
            if (unserialize) {
                String pass = passNum;
                if (passNum == null || passNum.isEmpty()) {
                    Dialogs.showPasswordPrompt(AppContext.getResourceString(R.string.sec_getDownloadedKeyPass), new Dialogs.DialogCallback() {
                        @Override
                        void onConfirm() {
                            try {
                                Object v = this.value;
                                decryptKeys(fdo, encrypt, certEncrypt, (String)v, unserialize, prefs);
                            } catch (Exception e) {
                                Dialogs.showError(e);
                            }

                        }
                    });
                    return;
                }

                byte[] bytes = MessageDigest.getInstance("MD5").digest(pass.getBytes(AppContext.charsetName));
                SecretKeySpec spec = new SecretKeySpec(bytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(2, spec, new IvParameterSpec(encrypt, 0, 16));
                // a failure from here on most likely means a wrong password
                decrypting = true;
                cert = cipher.doFinal(encrypt, 16, encrypt.length - 16);
                if (certEncrypt != null) {
                    cipher.init(2, spec, new IvParameterSpec(certEncrypt, 0, 16));
                    c = cipher.doFinal(certEncrypt, 16, certEncrypt.length - 16);
                }
                decrypting = false;
            }

            FiscalReportBase.installCertificate(fdo, cert, null, c, cbReply);
        } catch (Exception e) {
            String msg = StringUtils.describeError(e);
            final String msgToShow = decrypting ? msg + "\n" + AppContext.getResourceString(R.string.sec_probablyWrongPassword) : msg;
            Dialogs.showErrorWithCallback(msgToShow, new Dialogs.DialogCallback() {
                @Override
                void onCancel() {
                    cbReply.onCancel();
                }
            });
        }

    }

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
        putValue(SettingKeys.paramsInitialized, Boolean.TRUE);
        prefsEditor.commit();
    }

    private final void cancelSettings() {
        this.lastIndex = 1;
        AppContext.reloadPending = false;
        this.closeScreen();
    }

    private final void applySettings() {
        try {
            this.saveAll();
            this.loadSettings();
            if (AppContext.zReportSettings.offlineIdCount == 0 && ReceiptPrinter.getStatus(true) != null && ReceiptPrinter.getStatus(true).isDeleted()) {
                AppContext.logInfo("Fiscal client 1 offline IDs were deleted.");
            }

            if (AppContext.zReportSettingsAlt.offlineIdCount == 0 && ReceiptPrinter.getStatus(false) != null && ReceiptPrinter.getStatus(false).isDeleted()) {
                AppContext.logInfo("Fiscal client 2 offline IDs were deleted.");
            }

            this.lastIndex = 2;
            AppContext.reloadPending = false;
            this.closeScreen();
        } catch (Exception e) {
            Dialogs.showError(e);
        }

    }

    private final void saveAll() {
        try {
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

            this.groups[0].page.writePref(SettingKeys.paramsInitialized, Boolean.TRUE);
            prefsEditor.putLong("ParamsTimeLong", System.currentTimeMillis() / 1000L);
            prefsEditor.commit();
            autoDetect = true;
        } catch (Exception e) {
            Dialogs.showError(e);
        } finally {
            prefsEditor = null;
        }

    }

    private final void selectPage(int index) {
        try {
            int i;
            for(i = 0; i < this.pendingItems.size(); ++i) {
                if (i == index) {
                    FormState pane = (FormState)this.pendingItems.get(i);
                    pane.page.attachTo((ViewGroup)this.getView3().findViewById(R.id.setup_workspace));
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

    static final class PrefKey {
        int code;
        int viewId;
        int type;

        PrefKey(int key, int id, int t) {
            this.code = key;
            this.viewId = id;
            this.type = t;
        }
    }

    private static final class FormState{
        PageBase page;
        boolean enabled;

        FormState(int layoutId, PageBase base, boolean on, Navigation.Screen type) {
            this.page = base;
            this.enabled = on;
            base.layoutId = layoutId;
            base.pageType = type;
        }
    }
}
