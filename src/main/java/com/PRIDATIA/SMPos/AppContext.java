/*
 * Holds the app's shared state as static fields and runs the session lifecycle around it. init
 * loads the resource strings, the charset, the device manager, the preferences and the driver
 * registry. refreshUi then either resumes a ready session or builds one step by step (storage,
 * profile, sync workers, devices, goods data, checkSession, printers, page table) and marks it
 * ready. resetSession stops a session but keeps its objects, while resetState drops them so the
 * next refreshUi rebuilds them. Pause and resume callbacks switch visibility, which gates
 * refreshUi, and a pause not followed by a resume within a second can end the session.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.PRIDATIA.SMPos.database.CheckDatabase;
import com.PRIDATIA.SMPos.database.model.Check;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Declared abstract and used only through its static members and nested types.
 */
abstract class AppContext {
    /**
     * Name of the SharedPreferences file that loadPreferences opens as settingsPrefs; it is one
     * file for every profile, unlike profilePrefs, which getProfilePrefs picks per profile.
     */
    static String settingsPrefsName = "Temp_Settings";
    static int sequence = 0;
    static boolean pausedFlag = false;
    static boolean stopRequested = false;
    /**
     * volatile, so a change made on one thread is seen by any other thread that polls the flag.
     */
    static volatile boolean stopThread = false;
    static long lastWeightTime = 0;
    static int stateA = 0;
    static int modeB = 1;
    static boolean altRefreshFlag = false;
    /**
     * Modification time of the table-map image last decoded by loadPageTable; 0 when there is no
     * image.
     */
    static long pageModified = 0;
    static boolean acceptInput = true;
    // имя текущего профиля
    static String currentProfile = "";
    static String referenceNotice;
    static boolean lockedState = false;
    /**
     * Primary sync worker. refreshUi creates it from serverType only while it is null, and
     * resetState resets and clears it, so a changed serverType takes effect on the next rebuild.
     */
    static TaskStages dataSync = null;
    /**
     * One shared instance; its methods read activity, selectedIndex and dataSync at call time, so
     * they act on whatever session is current.
     */
    static final SessionHooks sessionHooks = new SessionHooks();

    /** Where the check-entry screen's function codes 5 and 8 and a closed check are handed on. */
    static final class SessionHooks {
        /** Code 5: the service menu, page 1 of the main pager, reached as the header's go button. */
        void openServiceMenu() {
            // With no activity, or a layout without the header button, the view is null and
            // nothing happens; otherwise performClick runs the same handler as a tap.
            android.view.View go = activity == null ? null : activity.findViewById(R.id.header_btn_go);
            if (go != null) {
                go.performClick();
            }
        }

        /** Code 8: the settings, as the service menu's settings button opens them. */
        void openSetupMenu() {
            // Goes through openIndex and so through openProfile, which can show a password dialog
            // before it registers the settings screen.
            openIndex(selectedIndex);
        }

        /**
         * A closed check is a finished document for the sync worker, as a saved goods document is,
         * and it changed the current protocol, which the worker then sends again.
         */
        void onCheckClosed() {
            if (dataSync != null) {
                dataSync.onCurrentChanged();
                dataSync.documentEnded();
            }
        }
    }
    /**
     * Second sync worker, set by refreshUi only for serverType 2 and 4 and cleared by resetState,
     * so every caller checks it for null first.
     */
    static JsonServer dataSyncAlt = null;
    /**
     * refreshUi replaces a null here with nullState before using it, and selectProfile sets it to
     * null so the old profile's screen is not refreshed again.
     */
    static InputScreen currentScreen = null;
    static int retryLimit = 2;
    static String deviceSerial;
    static boolean refreshPending = false;
    static String lockScreenName;
    static boolean refreshFlag = false;
    static List goodsAlerts = null;
    static String labelsTemplateFile;
    /**
     * Goods data holder. refreshUi creates and loads it when it is null or the charset changed,
     * and resetState clears it to force a reload.
     */
    static Basket sessionManager = null;
    static boolean openFlag = false;
    static boolean rectsLoaded = true;
    /**
     * Raw list of PageRect entries, filled by loadPageTable and written back by saveProperties;
     * null means the points file must be read again.
     */
    static ArrayList pageRects = null;
    static boolean scanning = false;
    static boolean licenseValid;
    static long lastTimestamp = 0;
    static int one = 1;
    static int screenType;
    static String newParamsName;
    /**
     * Mutable copy of the table-map image; loadPageTable decodes the file again only when its
     * modification time differs from pageModified.
     */
    static Bitmap pageBitmap = null;
    static boolean altScreenFlag = false;
    static List externalBarcodes = null;

    static String goodsIconsFolder;
    static String tablesMapName;
    static String certFileName;
    static String posDataFolder;
    static String profilesFolder;
    static String timeDiscountsName;
    static String goodsAlertsName;
    static String goodsExternalBarcodesName;
    static String curParamsName;
    static String currentProtocolName;
    static String currentProtocolId;
    static String goodsFolderName;
    static String goodsIconsName;
    static String goodsIconsZip;
    static String goodsOffLine;
    static String countsName;
    static String cardsName;
    static String badFilesName;
    static String processedName;
    static String dataFolderName;
    static String selectedName;
    static String pendingName;
    static String statusMessage;
    static String cashierName;
    static String shopName;
    static String terminalId;
    static String registerId;
    static String organizationName;
    static String currencyName;
    static String lastErrorText;
    static String inputText = "";
    static String printerName;
    static String headerText = "";
    static String footerText = "";
    static String barcodePrefix = "";
    static String barcodeSuffix = "";
    static String exportFolder = null;
    static String charsetName = null;
    static String pendingMessage = null;
    static int fontSize;
    static int columnCount;
    static int roundingMode;
    static int taxGroup;
    static int departmentId;
    static int paperWidth;
    static int checkNumber;
    static int lineSpacing;
    static int copiesCount;
    static int timeoutSeconds;
    static int pageSize;
    /**
     * Written together with selectedIndex by setCurrentIndex, but resetSession does not clear it,
     * so it keeps the last chosen profile index.
     */
    static int lastIndex = -1;
    static int currentCashierPassword;
    static int currencyIndex = 0;
    static int priceMode = 0;
    static int quantityStep = 1;
    static int discountMode = 0;
    static int sortMode = 0;
    static int viewMode = 0;
    static int displayMode = 0;
    static int maxAttempts = 3;
    static int pendingCount = 0;
    static boolean askQuantity;
    static boolean useScales;
    static boolean printReceipt;
    static boolean showImages;
    static boolean wasLicensed;
    static boolean licenseCurrentApplied;
    static boolean useDevicePorts;
    static boolean soundEnabled;
    static boolean autoLogout;
    static boolean inSetup;
    static boolean roundTotals;
    static boolean allowDiscounts;
    static boolean allowReturns;
    static boolean showKeyboard;
    static boolean confirmDelete;
    static boolean fullScreen;
    static boolean checkStock;
    static boolean groupLines;
    static boolean printCopy;
    static boolean showCodes;
    static boolean allowNegative;
    static boolean useCards;
    static boolean offlineMode;
    static boolean darkTheme;
    static boolean showTotals;
    static boolean autoSync;
    static boolean useTables;
    static boolean useBarcodes;
    static boolean showCategories;
    static boolean printLabels;
    static boolean cashDrawer;
    static boolean showPrompts = true;
    static boolean showHints = true;
    static boolean printHeader = true;
    static boolean printFooter = true;
    static boolean printBarcode = true;
    static boolean printQrCode = true;
    static boolean keepSelection = false;
    /**
     * Compared with wasLicensed, the value refreshUi saves at its start; resetState switches the
     * launcher component when the two differ.
     */
    static boolean licenseCurrent = false;
    static boolean suspended = false;
    static boolean pageDirty = false;
    /**
     * Set by init when the configured charset name differs from the stored one; refreshUi rebuilds
     * the Basket while it is set and then clears it.
     */
    private static boolean charsetChanged = false;
    /**
     * True while checkStorage shows its progress indicator. Every path that clears it calls
     * MainController.refreshStatus, so showProgress and refreshStatus stay paired.
     */
    private static boolean waitShown = false;
    static byte currentCashierNumber;
    static byte printerCodePage;
    static long lastTimeMillis;
    static long lastSyncTime;
    /**
     * Application context, set once by init. getResourceString, the preference and folder helpers
     * and the storage checks all use it, so init must run before them.
     */
    static Context appContext;
    /**
     * Room database, created by the first full refreshUi build and kept afterwards; resetState
     * does not touch it.
     */
    static CheckDatabase checkDatabase;
    static Check currentCheck;
    static Check previousCheck;
    static PrinterState printerState = new PrinterState();
    /**
     * Two slots each for Z-report settings and session state; scheduleZReportNotifications serves
     * the two Z-report slots under notification ids 142 and 242.
     */
    static ZReportSettings zReportSettings = new ZReportSettings();
    static ZReportSettings zReportSettingsAlt = new ZReportSettings();
    static SessionState sessionState = new SessionState();
    static SessionState sessionStateAlt = new SessionState();
    /**
     * Heads of the singly linked descriptor lists that registerAll fills; init calls registerAll
     * only while deviceHandlers is still null.
     */
    static DeviceHandler deviceHandlers = null;
    static DeviceHandler portHandlers = null;
    static DeviceHandler terminalHandlers = null;
    static DeviceHandler bankHandlers = null;
    static DeviceHandler printerHandlers = null;
    static Charset defaultCharset = Charset.defaultCharset();
    /**
     * Entry 0 is the default profile, which hasProfiles always counts; findSelectedIndex and
     * hasProfiles read the enabled flag only of the entries from index 1 on.
     */
    static List<SettingsFragment.AccountRecord> profileList = new ArrayList<>();
    static List serverGoods = null;
    /**
     * Preferences of the selected profile, opened by loadPreferences. init loads them only while
     * this is null, and the update check stores its deny-until time here.
     */
    static SharedPreferences profilePrefs = null;
    static SharedPreferences settingsPrefs = null;
    /**
     * Created, validated and put online by refreshUi. After a failed validation or clock check it
     * is set back to null before the error is thrown, so the next attempt starts afresh.
     */
    static CacheSyncer checkSession = null;
    static CashSession cashSession = null;
    static PrinterManager2 labelPrinter = null;
    /**
     * refreshUi creates cashSession, labelPrinter, networkOpener and bluetoothManager only while
     * this is null. resetState keeps it, so those objects survive a teardown.
     */
    static ScreenHandler screenHandler = null;
    static ConnectionOpener networkOpener = null;
    static BluetoothPrinterManager bluetoothManager = null;
    static DeviceManager deviceManager = null;
    /**
     * Placeholder screen that refreshUi assigns when currentScreen is null, so the later calls on
     * currentScreen always have an object.
     */
    private static final InputScreen nullState = new InputScreen();

    /* settings values written by the settings pages (SettingsFragment clearSelection/load) */
    static boolean serverSpacer;
    /**
     * Picks the sync worker classes in refreshUi. It is read only while dataSync is null, so a new
     * value applies after resetState has cleared dataSync.
     */
    static int serverType;
    static String serverIp;
    static int serverPort;
    static boolean serverHttps;
    static boolean serverLockScreen;
    static String deviceName;
    static String profileName;
    static String serverUid;
    static String serverPassword;
    static int serverTimeout;
    static boolean serverConnectType;
    static boolean serverConnectWorkBegin;
    static boolean serverConnectBySession;
    static boolean serverConnectByCheck;
    static boolean serverConnectByTime;
    static int serverConnectByTimeEt;
    static int serverConnectThru;
    static boolean serverConnectGoodsOnlyByRequest;
    static boolean serverClosedSent;
    static int restsSpinner;
    static int protSpinner;
    static String serverLeaveProtocols;
    static String scalesBarValue;
    static int checkCountValue;
    static int discountRounding;
    static int payRounding;
    static boolean cardPayRounding;
    static boolean checkPayRounding;
    static boolean discountPercent;
    static boolean confirmPayment;
    static boolean commentPayment;
    static boolean printComment;
    static String fixDiscountBar;
    static String varDiscountBar;
    static String forbiddenDeps;
    static boolean discountOnPbc;
    static boolean confirmZReport;
    static boolean confirmRejectAll;
    static long maxCash;
    static boolean saveDocs;
    static boolean printAppliedDoc;
    static boolean printNonFiscalNumber;
    static boolean containerSeparately;
    static boolean cashInOutCommented;
    static boolean cashOutBeforeZReport;
    /* store code such as "2217-123.4567"; its prefix selects client-specific functions */
    static String additionalFunctionalityMask;
    static boolean addArtOnTheFly;
    static boolean freePriceOnRefund;
    static int selectedScale;
    static int scalesPort;
    static boolean weightOnlyFromScales;
    static boolean weightAlwaysOnDisplay;
    static int selectedPrinterType;
    static int labelDelay;
    static int scalesDelay;
    static int labelsPort;
    static int selectedDisplay;
    static int displayPort;
    static String scaleNetIp;
    static int scaleNetPort;
    static int displayErrorType;
    static int interfaceType;
    static boolean keyIcons;
    static boolean showKeys;
    static boolean keyArts;
    static boolean showHotKeys;
    static boolean coloredKeys;
    static boolean scrollNames;
    static boolean launcher;
    static boolean showClosedCheck;
    static boolean selfService;
    static boolean twoStringName;
    static boolean multiprofile;
    static boolean printerSelectionEnabled;
    static boolean cashToSecondEnabled;
    static String loginBarcodeMask;
    static boolean hostMode;
    static boolean readQr;
    static int cameraIndex;
    static String activationCode;
    static String http500Message;
    static boolean reloadPending;

    /* state and options read by the screens, devices and workers */
    static int inputMode;
    static boolean optionOne;
    static boolean optionTwo;
    static boolean optionThree;
    static boolean sendProtocolEnabled;
    static int sendProtocolMode;
    static boolean trackSelection;
    static boolean trackSelectionExtra;
    static boolean compactMode;
    static boolean lockActive;
    static boolean weighingEnabled;
    static int weighingLimit;
    static boolean extendedMode;
    static boolean statusIconEnabled;
    static boolean greenStatus;
    static boolean alarm;
    static boolean layoutDirty;
    static boolean settingsDirty;
    static boolean settingsNeedConfirm;
    static boolean commentsAllowed;
    static boolean fiscalMode;
    static int roundStep;
    static int pollDelay;
    static int sessionFlag;
    static boolean docsEnabled;
    static boolean editMode;
    static boolean highlightFirst;
    static boolean highlightEnabled;
    static boolean discountSumsVisible;
    static MainController.Callback callback;
    static boolean awaitingResult;
    static ActionGate printQueue;
    static CashSession.WeightReading weightReading;
    static boolean cardOnly;
    static boolean subtotalPressed;
    static int stockCheckMode;
    static boolean scaleSynchronous;
    static boolean simpleModeDefault;
    static boolean useGroupScreen;
    static boolean restartCheckPayments;
    static boolean returnNeedsCheckNumber;
    static boolean allowBuying;
    static long maxPayment;
    static String bonusMask;
    static int discountTrigger;
    static String indexFileName;
    static String pricesFileName;
    static boolean readOnly;
    static boolean restrictedMode;
    static int decimals = 2;
    static int defaultFacing;
    static boolean useFormatFilter;
    static boolean allowNewGoodsByDefault;
    static int scaleMode;
    static boolean directScale;
    static boolean directOpen;
    static String goodsMask;
    static boolean printOnEmpty;
    static boolean strictWeighing;
    static long roundUnit;
    static boolean locked;
    static boolean overrideLock;
    static boolean legacyDefault;
    static int numericWidth;
    static int bonusScale;
    static String priorityChannelSetting;
    static boolean busy;
    static int alertMode;
    static boolean alertShown;
    static boolean autoAssignDone;
    static boolean autoSecondPrinter;
    static boolean showDiscountAmount;
    static boolean showInputs;
    static boolean twoPrinters;
    static String numberPattern;
    static String portAddress;
    static int cashierId;
    static byte cashierPassword;
    static int defaultArgument;
    static long currentTime;
    static long accessCode;
    static int operatorId;
    static int defaultCashier;
    static int terminalNumber;
    static String password;
    static int userId;
    static String defaultCategory;
    static String defaultLogin;
    static String defaultSection;
    static String defaultServerUrl;

    /**
     * From API level 30 this is the app-specific external files folder, which Android returns as
     * null when shared storage is unavailable. Below that it is the posDataFolder folder at the
     * external storage root, created when missing. posDataFolder must already be loaded by
     * loadStrings.
     */
    static final File getDataDirectory() {
        File dataDir;
        if (Build.VERSION.SDK_INT >= 30) {
            dataDir = AppContext.appContext.getExternalFilesDir(null);
        } else {
            File legacyDir = new File(Environment.getExternalStorageDirectory(), AppContext.posDataFolder);
            dataDir = legacyDir;
            if (!legacyDir.exists()) {
                legacyDir.mkdirs();
                dataDir = legacyDir;
            }
        }

        return dataDir;
    }

    static boolean lockedUi = false;
    static String shiftText;

    /**
     * Scans from index 1, so profile 0 is only the fallback. With entries [0, 1 disabled, 2
     * enabled, 3 enabled] the result is 2; with none enabled it is 0.
     */
    final static int findSelectedIndex() {
        for (int i = 1; i < AppContext.profileList.size(); i++) {
            if (AppContext.profileList.get(i).enabled) return i;
        }
        return 0;
    }

    /**
     * A null or empty profile opens the preferences file named by the sSettings string. Any other
     * name opens "Profile_" plus that name, e.g. "Profile_shop2", so each profile keeps separate
     * settings.
     */
    final static SharedPreferences getProfilePrefs(String profile) {
        String shPreferensesName = getResourceString(R.string.sSettings);
        if (profile != null && profile.length() > 0) {
            shPreferensesName = "Profile_" + profile;
        }
        return AppContext.appContext.getSharedPreferences(shPreferensesName, Context.MODE_PRIVATE);
    }

    /**
     * Resources.getString throws for an unknown id. An empty result is replaced by text naming the
     * id, e.g. "Unknown string id 42", so callers never get an empty string.
     */
    final static String getResourceString(int resId) {
        String result = AppContext.appContext.getResources().getString(resId);
        if (!StringUtils.isEmpty(result)) {
            return result;
        } else {
            return "Unknown string id " + resId;
        }
    }

    /**
     * Returns true only when the permission is already held, or at once below API 23, where
     * permissions are granted at install. Otherwise it starts the system request on activity and
     * returns false right away, so a caller such as checkStorage stops and runs again later. An
     * exception is shown and also gives false.
     */
    final static boolean requestPermission(String permission, int requestCode) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            if (appContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{permission}, requestCode);
            } else {
                return true;
            }
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
        return false;
    }

    static boolean ignoreLicense = false;

    /**
     * Opens profilePrefs for selectedProfile (null or empty gives the default file) and the shared
     * settingsPrefs. SettingsFragment.loadSettings then fills the static setting fields from them,
     * so selectedProfile must be set first, as selectProfile does.
     */
    static final void loadPreferences() {
        final String shPreferensesName = getResourceString(R.string.sSettings);

        AppContext.profilePrefs = AppContext.getProfilePrefs(AppContext.selectedProfile);
        AppContext.settingsPrefs = AppContext.appContext.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);

        SettingsFragment s = new SettingsFragment();
        s.loadSettings();
    }

    /**
     * Caches file and folder names from string resources. init runs this once, right after setting
     * appContext, because getResourceString needs that context, and getDataDirectory and the
     * profile folder helpers need posDataFolder and profilesFolder.
     */
    static final void loadStrings() {
        AppContext.currentProtocolName = getResourceString(R.string.sCurProt);
        currentProtocolId = getResourceString(R.string.sCurProtId);
        AppContext.goodsFolderName = getResourceString(R.string.sGoods);
        AppContext.goodsIconsName = getResourceString(R.string.sGoodsIcons);
        // Keeps the icons name up to and including its first dot and appends "zip", so "icons.xml"
        // gives "icons.zip". A name without a dot gives indexOf -1, then substring(0, 0), and so
        // just "zip".
        AppContext.goodsIconsZip = AppContext.goodsIconsName.substring(0,
                AppContext.goodsIconsName.indexOf('.') + 1) + "zip";
        AppContext.goodsOffLine = getResourceString(R.string.sGoodsOffLine);
        AppContext.countsName = getResourceString(R.string.sCounts);
        AppContext.cardsName = getResourceString(R.string.sCards);
        AppContext.badFilesName = getResourceString(R.string.sBadFiles);
        AppContext.processedName = getResourceString(R.string.sProcessed);
        AppContext.pricesFileName = getResourceString(R.string.sPrices);
        AppContext.goodsIconsFolder = getResourceString(R.string.sGoodsIconsFolder);
        tablesMapName = getResourceString(R.string.sTablesMap);
        AppContext.lockScreenName = getResourceString(R.string.sLockScreen);
        certFileName = getResourceString(R.string.sCertFile);
        AppContext.labelsTemplateFile = getResourceString(R.string.sLabelsTemplateFile);
        posDataFolder = getResourceString(R.string.sPosData);
        profilesFolder = getResourceString(R.string.sProfiles);

        newParamsName = getResourceString(R.string.sNewParams);
        AppContext.curParamsName = getResourceString(R.string.sCurParams);

        AppContext.timeDiscountsName = getResourceString(R.string.sTimeDiscounts);

        AppContext.goodsAlertsName = getResourceString(R.string.sGoodsAlerts);
        AppContext.goodsExternalBarcodesName = getResourceString(R.string.sGoodsExternalBarcodes);
    }

    /**
     * selectedIndex must be a valid position in profileList; at -1, the no-selection value, get
     * throws. An empty or null login is shown as "???".
     */
    final static String getCurrentName() {
        String login = AppContext.profileList.get(AppContext.selectedIndex).login;
        if ((login == null) || (login.length() == 0)) {
            return "???";
        }
        return login;
    }

    /* the encoded path of the file picked last (Dialogs.pickFile and its certificate variant) */
    static String lastPath = null;

    final static void setLastPath(String path) {
        AppContext.lastPath = path;
    }

    /**
     * Puts the text on the system clipboard as plain text with no label.
     */
    final static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    final static String getVersion() {
        return "1.13.56";
    }

    /**
     * Target of the profile list in promptProfileSelection. Item 0 is the default entry and maps
     * to the empty name; any other item is a profile folder name. A name that differs from
     * currentProfile, ignoring case, tears down the running session and loads that profile before
     * refreshUi rebuilds everything; the same name only refreshes. On any error the default
     * profile is taken, so selectedProfile is no longer null and the list is not shown again in a
     * loop.
     */
    private static final void selectProfile(long which, String[] items) {
        try {
            if (which == 0) {
                selectedProfile = "";
            } else {
                selectedProfile = items[(int) which];
            }
            if (!selectedProfile.equalsIgnoreCase(currentProfile)) {
                currentProfile = selectedProfile;

                resetSession();

                // Restored because resetSession can set selectedProfile to null when only the
                // check-entry screen is open, and loadPreferences and the folder helpers read it.
                selectedProfile = currentProfile;

                loadPreferences();

                // Drops checkSession, sessionManager and the sync workers, so the refreshUi below
                // creates them again from the new profile's settings.
                resetState();

                // Set to null so refreshUi swaps in nullState instead of refreshing the old
                // profile's screen.
                AppContext.currentScreen = null;
            }
            refreshUi();
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
            selectedProfile = "";
            refreshUi();
        }
    }

    /**
     * n starts at 1 for profile 0 and adds each enabled profile from index 1. With only profile 0
     * and no password the result is false, and ensureProfile picks 0 without a dialog. One enabled
     * extra profile, or a password on profile 0, makes it true. profileList must hold at least one
     * entry.
     */
    final static boolean hasProfiles() {
        int n = 1;
        for (int i = 1; i < AppContext.profileList.size(); i++) {
            if (AppContext.profileList.get(i).enabled) n++;
        }
        return n > 1 || (AppContext.profileList.get(0).password != null &&
                AppContext.profileList.get(0).password.length() != 0);
    }

    /**
     * sessionReady becomes true only at the end of a full refreshUi build. resetState sets it
     * false, and so does resetSession unless MainController is locked.
     */
    final static boolean isReady() {
        return AppContext.sessionReady;
    }

    /**
     * True while the background thread copies the old data folder; checkStorage returns false
     * meanwhile, so refreshUi waits.
     */
    private static boolean movingData = false;
    /**
     * Becomes true once the old-folder check has passed or the copy has succeeded. It is not reset
     * here, so later calls skip that check.
     */
    private static boolean storageChecked = false;

    /**
     * Gate at the start of refreshUi: true means storage can be used now; false means refreshUi
     * must stop because a retry, a copy or a permission request is pending. While external storage
     * is not mounted, it shows progress once and retries every 200 ms through scheduleRetry.
     */
    private static final boolean checkStorage() {
        try {
            if (movingData)
                return false;
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                if (!waitShown) {
                    MainController.showProgress();
                    waitShown = true;
                }
                MainController.setStatusText(getResourceString(R.string.disk_not_mounted));
                scheduleRetry();
                return false;
            }
            // From API 30 (R), getDataDirectory uses the app-specific folder. Data left in the old
            // folder at the storage root is therefore copied there once, if the old write
            // permission is still held and that folder exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!AppContext.storageChecked) {
                    if (appContext.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        File dfv = new File(Environment.getExternalStorageDirectory(), posDataFolder);
                        if (dfv.exists()) {
                            if (!waitShown) {
                                MainController.showProgress();
                                waitShown = true;
                            }
                            MainController.setStatusText(getResourceString(R.string.move_data));
                            // Set before the thread starts, so any refreshUi in the meantime stops
                            // at the first test of checkStorage.
                            movingData = true;
                            (new Thread(new Runnable() {
                                final File legacyDir = dfv;

                                @Override
                                public void run() {
                                    try {
                                        // Copies the old tree into the new data folder, then
                                        // renames the old folder with a "-del" suffix. A failed
                                        // rename is ignored, but a failed copy goes to the error
                                        // dialog below.
                                        StringUtils.copyDir(legacyDir, AppContext.getDataDirectory(), 0);
                                        if (legacyDir.exists()) {
                                            try {
                                                legacyDir.renameTo(new File(Environment.getExternalStorageDirectory(), AppContext.posDataFolder + "-del"));
                                            } catch (Exception e) {
                                                // игнорируем любые ошибки
                                            }
                                        }
                                        // Back on the main thread, it clears the progress state,
                                        // marks the check done and runs refreshUi again, which now
                                        // passes checkStorage.
                                        MainController.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (waitShown) {
                                                        MainController.refreshStatus();
                                                        waitShown = false;
                                                    }
                                                    movingData = false;
                                                    storageChecked = true;
                                                    refreshUi();
                                                } catch (Exception e) {
                                                    Dialogs.showErrorFromException(e);
                                                }
                                            }
                                        });
                                    } catch (final Exception e) {
                                        // After a failed copy, movingData stays true until the
                                        // dialog button is pressed, so refreshUi keeps stopping.
                                        // The button then clears it and moves the task to the
                                        // background. storageChecked is still false, so the copy
                                        // is tried again on the next refresh.
                                        MainController.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (waitShown) {
                                                    MainController.refreshStatus();
                                                    waitShown = false;
                                                }
                                                Dialogs.showMessageWithCallback(StringUtils.errorMessage(e) + "\n\n" + getResourceString(R.string.move_data_failed), new Dialogs.DialogCallback() {
                                                    @Override
                                                    void onButton0() {
                                                        try {
                                                            movingData = false;
                                                            if (activity != null) {
                                                                activity.moveTaskToBack(true);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            })).start();
                            return false;
                        }
                    }
                    // Reached without a copy, when the permission is missing or the old folder is
                    // absent; the check is then not repeated.
                    storageChecked = true;
                }
                if (waitShown) {
                    MainController.refreshStatus();
                    waitShown = false;
                }
            } else {
                if (waitShown) {
                    MainController.refreshStatus();
                    waitShown = false;
                }
                // Below API 30 the data lives at the storage root and needs the write permission;
                // until it is granted, refreshUi stops here.
                if (!requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1)) return false;
            }
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
            return false;
        }
        return true;
    }

    // выбор профиля
    static String selectedProfile;

    /**
     * Loads the table-map image and its position list from the current profile's data folder. The
     * image is decoded again only when it is missing or its file time changed, and a new image
     * forces the points to be read again. With no image file at all, the bitmap is dropped and the
     * method returns before the fallback below, so pageRects stays as it was.
     */
    final static void loadPageTable() {
        try {
            File pgf = StringUtils.findFile(AppContext.getProfileSubdir(AppContext.dataFolderName), tablesMapName);
            if (pgf == null) {
                pageBitmap = null;
                pageModified = 0;
                return;
            }
            if ((pageBitmap == null) || (pgf.lastModified() != pageModified)) {
                java.io.FileInputStream bitmapStream = new java.io.FileInputStream(pgf);
                try {
                    // copy(ARGB_8888, true) gives a mutable bitmap. If decodeStream cannot decode
                    // the file it returns null, and the copy call throws into the catch below.
                    pageBitmap = BitmapFactory.decodeStream(bitmapStream).copy(Bitmap.Config.ARGB_8888, true);
                } finally {
                    bitmapStream.close();
                }
                pageModified = pgf.lastModified();
                pageRects = null;
            }
            // pageRects is null after a new image or a reset; reading the points clears pageDirty
            // because the list then matches the file.
            if (pageRects == null) {
                pageDirty = false;
                pageRects = new ArrayList<PageRect>();
                File points = new File(AppContext.getProfileSubdir(AppContext.dataFolderName),
                        tablesMapName + getResourceString(R.string.sXmlExt));
                if (points.exists() && points.canRead()) {
                    Properties properties = new Properties();
                    java.io.FileInputStream stream = new java.io.FileInputStream(points);
                    properties.loadFromXML(stream);
                    Set<String> names = properties.stringPropertyNames();
                    // Each entry maps a page number from 1 to 99 to "x,y"; other numbers are
                    // skipped and coordinates are clamped to 0..4000. For example, "7" = "120,-5"
                    // becomes PageRect(7, 120, 0) and "5" = "4500,30" becomes PageRect(5, 4000,
                    // 30). The names come from a Set, so the list order does not follow the file.
                    // A non-numeric key or value throws and leaves the entries read so far.
                    for (String name : names) {
                        String positions = properties.getProperty(name);
                        int count = Integer.parseInt(name);
                        if ((count < 1) || (count > 99))
                            continue;
                        int xpos = Integer.parseInt(positions.substring(0, positions.indexOf(',', 0)));
                        if (xpos < 0)
                            xpos = 0;
                        if (xpos > 4000)
                            xpos = 4000;
                        int ypos = Integer.parseInt(positions.substring(positions.indexOf(',', 0) + 1,
                                positions.length()));
                        if (ypos < 0)
                            ypos = 0;
                        if (ypos > 4000)
                            ypos = 4000;
                        pageRects.add(new PageRect(count, xpos, ypos));
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        // Reached after a successful or failed load. An empty list gets one entry numbered
        // checkSession.maxId + 1 at (4, 4), so checkSession must already exist, as it does at the
        // end of refreshUi.
        if (pageRects == null) {
            pageRects = new ArrayList<PageRect>();
        }
        if (pageRects.isEmpty()) {
            pageRects.add(new PageRect(checkSession.maxId + 1, 4, 4));
        }
    }

    final static void logInfo(int severity, String message) {
    }

    final static void logBytes(int severity, String tag, byte[] bytes, int length) {
        logBytes(severity, tag, bytes, length, 0);
    }

    final static void logBytes(int severity, String tag, byte[] bytes, int length, int offset) {
    }

    final static void logDebug(String message) {
    }

    final static void logBytes(String tag, byte[] bytes, int length) {
        logBytes(2, tag, bytes, length, 0);
    }

    /**
     * Called with the main activity object. The first call also sets appContext and loads the
     * resource strings; later calls only replace activity and check the charset again. Each later
     * block is guarded by a null check, so the device manager, the preferences and the driver
     * registry are created once per process. An exception in any step is shown and skips the
     * remaining steps.
     */
    final static void init(final Application act) {
        try {
            AppContext.activity = act;
            if (AppContext.appContext == null) {
                AppContext.appContext = activity.getApplicationContext();
                loadStrings();
            }

            try {
                String charset = getResourceString(R.string.default_charset);
                // Any change of the configured charset, including the first run when charsetName
                // is null, sets charsetChanged so refreshUi reloads Basket. Both flag and name
                // are set before Charset.forName. An unsupported name therefore still marks a
                // change but leaves defaultCharset as it was.
                if (!(AppContext.charsetName != null) || !AppContext.charsetName.equals(charset)) {
                    AppContext.charsetChanged = true;
                    AppContext.charsetName = charset;
                    AppContext.defaultCharset = Charset.forName(charset);
                }
            } catch (Exception ignored) {
            }

            if (AppContext.deviceManager == null) {
                AppContext.deviceManager = new DeviceManager();
                // useDevicePorts copies DeviceManager.configured once; refreshUi uses it to choose
                // AltTunnel or DeviceConnection as screenHandler.
                AppContext.useDevicePorts = AppContext.deviceManager.configured;
            }
            if (AppContext.profilePrefs == null) {
                loadPreferences();
            }
            // registerAll always puts handlers into deviceHandlers, so this null check makes the
            // registry and ScreenLoader.init run only once.
            if (AppContext.deviceHandlers == null) {
                DeviceHandler.registerAll();
                ScreenLoader.init();
            }
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
    }

    final static void onStartup() {
    }

    private static boolean pendingPause = false;

    /**
     * Clearing pendingPause cancels a pause still waiting in the one-second delay of
     * onActivityPaused, so a quick pause and resume keeps the session. Only a change from hidden
     * to visible triggers refreshUi.
     */
    final static void onAppResumed(Application activity) {
        AppContext.activity = activity;
        AppContext.pendingPause = false;
        if (!AppContext.appVisible) {
            AppContext.appVisible = true;
            refreshUi();
        }
        // Reads waitLock once and tests it again under the lock, so only one caller clears it and
        // notifies whichever thread waits on that object.
        final Object lock = waitLock;
        if (lock != null) {
            synchronized (lock) {
                if (waitLock != null) {
                    waitLock = null;
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Wait objects: a resume notifies and clears waitLock, a pause does the same for activityLock,
     * so whoever set one can wait for that event.
     */
    static Object waitLock = null;
    static Object activityLock = null;

    /**
     * While activityLock is set, a pause only wakes that lock's waiter and clears it, without
     * starting the pause timer. Otherwise a visible, unlocked, unsuspended app sets pendingPause,
     * and one second later it goes hidden and ends the session unless onAppResumed cleared the
     * flag first. A pause at 0 ms and a resume at 400 ms leave the session running.
     */
    final static void onActivityPaused(Activity paused) {
        Object lock = activityLock;
        if (lock != null) {
            synchronized (lock) {
                if (activityLock != null) {
                    activityLock = null;
                    lock.notifyAll();
                    return;
                }
            }
        }
        if (appVisible && !MainController.isLocked() && !suspended) {
            AppContext.pendingPause = true;
            MainController.postDelayedToMain(new Runnable() {
                @Override
                public void run() {
                    if (pendingPause && AppContext.appVisible) {
                        AppContext.appVisible = false;
                        resetSession();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * printerState.enabled is the first condition of isReadyForPrint and isReadyForPrintAny, so
     * turning it off makes both report not ready.
     */
    final static void setDebugMode(boolean enable) {
        printerState.enabled = enable;
        MainController.refreshScreen();
    }

    final static void logError(Exception error) {
        Dialogs.showErrorFromException(error);
    }

    /**
     * Posts the redraw to the main thread, so the flag can be set from a worker thread; errors in
     * the redraw are dropped.
     */
    final static void setRefreshFlag(boolean enable) {
        AppContext.refreshFlag = enable;
        MainController.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    MainController.refreshScreen();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Same as setRefreshFlag, for altRefreshFlag.
     */
    final static void setAltRefreshFlag(boolean enable) {
        AppContext.altRefreshFlag = enable;
        MainController.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    MainController.refreshScreen();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Index into profileList of the chosen profile. -1 means none, which makes ensureProfile
     * choose or ask for one; resetSession, resetSelection and openProfile set it back to -1.
     */
    static int selectedIndex = -1;
    /**
     * Current activity object, replaced by init and onAppResumed. Dialogs, permission requests and
     * theme changes here go through it.
     */
    static Application activity;
    static boolean started = false;
    static boolean reentry = false;

    /**
     * Called by ensureProfile. The refreshUi here enters ensureProfile again, which now returns
     * false because selectedIndex is set, so the build carries on.
     */
    final static void selectAndRefresh(int index) {
        try {
            setCurrentIndex(index);

            refreshUi();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Gates refreshUi and scheduleRetry; set by onAppResumed and cleared one second after a pause
     * without a resume.
     */
    private static boolean appVisible = false;
    /**
     * True after a full build in refreshUi; later refreshUi calls then only reload and resume.
     */
    private static boolean sessionReady = false;
    /**
     * Makes checkFirstStart run only after the first completed build of the process.
     */
    private static boolean uiStarted = false;

    /**
     * An admin session counts as unlicensed here, so promptProfileSelection then skips the profile
     * list and takes the default profile.
     */
    final static boolean isLicenseValid() {
        return licenseValid && !SettingsFragment.adminMode;
    }

    /**
     * Also caches cashierNumber, truncated to a byte, and cashierPassword, truncated to int, from the
     * chosen profile. With a bad index the error is logged, but selectedIndex and lastIndex have
     * already changed.
     */
    final static void setCurrentIndex(int index) {
        try {
            selectedIndex = index;
            AppContext.lastIndex = index;
            AppContext.currentCashierNumber = (byte) AppContext.profileList.get(index).cashierNumber;
            AppContext.currentCashierPassword = (int) AppContext.profileList.get(selectedIndex).cashierPassword;
        } catch (Exception e) {
            logError(e);
        }
    }

    final static void refresh() {
        refreshUi();
    }

    /**
     * When there are profiles to choose from and no kept selection or setup is in progress, it
     * drops the chosen profile so that ensureProfile shows the password dialog again.
     */
    final static void resetSelection() {
        if (hasProfiles() && !keepSelection && !inSetup) {
            selectedIndex = -1;
            ensureProfile();
        }
    }

    /**
     * If the app went hidden while a session was built, that session is stopped; resetSession
     * still leaves it ready when MainController is locked.
     */
    final static void onResumeRefresh() {
        if (!appVisible && sessionReady) {
            resetSession();
        }
    }

    final static void resetAndRefresh() {
        resetSession();

        refreshUi();
    }

    /**
     * Returns false only when a profile is already selected. true tells refreshUi to stop, either
     * because selectAndRefresh has already run a nested refreshUi or because a password dialog is
     * open or was just shown.
     */
    final static boolean ensureProfile() {
        if (selectedIndex >= 0)
            return false;
        if (keepSelection || inSetup) {
            selectAndRefresh(findSelectedIndex());
            return true;
        }
        if (!hasProfiles()) {
            selectAndRefresh(0);
            return true;
        }
        try {
            // A password dialog already on screen means a choice is pending, so no second one is
            // added.
            Fragment dialog = activity.getFragmentManager().findFragmentByTag(PasswordDialog.class.getName());
            if (dialog != null && (dialog instanceof PasswordDialog)) {
                return true;
            }
            // The dialog gets -3 when the settings screen is already open and -1 otherwise;
            // openProfile uses -2.
            int targetId = -1;
            if (Application.Screen.find(SettingsFragment.class.getName()) != null) {
                targetId = -3;
            }
            Application.showDialog(new PasswordDialog(targetId));
            return true;
        } catch (Exception e) {
            logError(e);
            return true;
        }
    }

    final static void openIndex(int index) {
        openProfile(index, null);
    }

    /**
     * With autoDetect, a negative index means the current one. A non-administrator profile first asks for
     * a password, and onSuccess runs when that dialog is dismissed. The check is skipped while
     * profile 0 is selected.
     */
    final static void openProfile(int index, Runnable onSuccess) {
        try {
            if (SettingsFragment.autoDetect) {
                if (index < 0) {
                    index = selectedIndex;
                }
                if (index < 0)
                    return;
                if (selectedIndex != 0) {
                    if (!AppContext.profileList.get(index).administrator) {
                        PasswordDialog dialog = new PasswordDialog(-2);
                        if (onSuccess != null) {
                            dialog.onDismissAction = onSuccess;
                        }

                        Application.showDialog(dialog);
                        return;
                    }
                }

                // Puts the profile index into the upper bits of the option value: index 3 gives 3
                // << 8 = 768. applyMode uses 1 and 2 for the same option number 0.
                CacheSyncer cs = checkSession;
                if (cs != null) {
                    cs.setOption((byte) 0, index << 8);
                }
            }
            // A different index clears the selection, so the next refreshUi goes through
            // ensureProfile and asks again.
            if (selectedIndex != index) {
                selectedIndex = -1;
            }
            // The settings screen is registered only once; a call while it is open returns here.
            if (Application.Screen.find(SettingsFragment.class.getName()) != null)
                return;
            new SettingsFragment().register();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Writes pageRects in the format loadPageTable reads, key page number and value "x,y": page 7
     * at 120,0 is stored as "7" = "120,0". The old file is deleted first, and pageDirty clears
     * only after a complete write. Any error, including a null pageRects, is logged, and the dirty
     * flag stays set.
     */
    final static void saveProperties() {
        Properties properties = new Properties();
        FileOutputStream stream = null;
        try {
            for (PageRect r : (ArrayList<PageRect>) pageRects) {
                properties.setProperty("" + r.page, r.x + "," + r.y);
            }
            File points = new File(AppContext.getProfileSubdir(AppContext.dataFolderName),
                    tablesMapName + getResourceString(R.string.sXmlExt));
            if (points.exists())
                points.delete();
            stream = new java.io.FileOutputStream(points);
            properties.storeToXML(stream, null);
            stream.close();
            stream = null;
            pageDirty = false;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
            logError(e);
        }
    }

    /**
     * Full teardown for a profile or mode change. It marks the session not ready and drops
     * checkSession, sessionManager, dataSync and dataSyncAlt so refreshUi builds them again, while
     * it stops printers, terminals and devices. Each shutdown step has its own try, so one failure
     * does not skip the rest. screenHandler, cashSession, labelPrinter and checkDatabase are kept
     * and reused.
     */
    private static final void resetState() {
        sessionReady = false;
        activity.applyTheme();
        // The screen reset, the tick of the current screen and the decoder reset share one try,
        // and exceptions are ignored; a null currentScreen ends the block early and skips the
        // decoder reset.
        try {
            MainController.resetScreen();
            AppContext.currentScreen.onTick();
            ScanFragment.resetDecoder();
        } catch (Exception ignored) {
        }
        // wasLicensed is the licence state the last refreshUi saw; a change since then enables or
        // disables the launcher component.
        if (AppContext.wasLicensed != AppContext.licenseCurrent) {
            setLauncherEnabled(AppContext.licenseCurrent);
        }
        checkSession = null;
        AppContext.sessionManager = null;
        try {
            if (AppContext.cashSession != null) {
                cashSession.closeLink();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (labelPrinter != null) {
                labelPrinter.closePrinter();
            }
        } catch (Exception e) {
            logError(e);
        }
        ReceiptPrinter.shutdown();
        DeviceCommands.stopTerminals();
        try {
            if (AppContext.dataSync != null) {
                dataSync.onReset();
            }
        } catch (Exception e) {
            logError(e);
        }
        // Cleared so that the next refreshUi chooses the workers again from serverType.
        AppContext.dataSync = null;
        try {
            if (dataSyncAlt != null) {
                dataSyncAlt.onReset();
            }
        } catch (Exception e) {
            logError(e);
        }
        AppContext.dataSyncAlt = null;
        try {
            if (AppContext.deviceManager != null) {
                deviceManager.stop();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (AppContext.bluetoothManager != null) {
                bluetoothManager.refresh();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (screenHandler != null) {
                screenHandler.resume();
            }
        } catch (Exception e) {
            logError(e);
        }
        MainController.refreshScreen();
    }

    /**
     * Keeps one scheduled notification per Z-report slot, under ids 142 and 242. Any old one is
     * cancelled first, and a new one is scheduled only when the slot has a time and checkSession
     * reports ready. A time that LocalTime.parse cannot read throws to the caller, and refreshUi's
     * catch then shows the error.
     */
    final static void scheduleZReportNotifications() {
        NotificationReceiver.createChannel();
        ZReportSettings zsettings = zReportSettings;
        if (zsettings == null || zsettings.zReportTime == null || zsettings.zReportTime.isEmpty() || !AppContext.checkSession.isReady()) {
            NotificationReceiver.cancelNotification(appContext, AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 142);
        } else {
            NotificationReceiver.cancelNotification(appContext, AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 142);

            LocalTime zReportTime = LocalTime.parse(AppContext.zReportSettings.zReportTime);
            LocalDate today = LocalDate.now();
            // Only hour and minute are used, on today's date, moved to the next day if that moment
            // has passed. With "21:30", a call at 22:00 schedules 21:30 tomorrow and a call at
            // 20:00 schedules 21:30 today, in the device's time zone.
            LocalDateTime todayZReportTime = today.atTime(zReportTime.getHour(), zReportTime.getMinute());
            if (todayZReportTime.isBefore(LocalDateTime.now())) {
                todayZReportTime = todayZReportTime.plusDays(1);
            }
            long timeOk = todayZReportTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            NotificationReceiver.scheduleNotification(appContext, timeOk,
                    AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 142);
        }

        // Same steps for the second slot, under id 242.
        zsettings = AppContext.zReportSettingsAlt;
        if (zsettings == null || zsettings.zReportTime == null || zsettings.zReportTime.isEmpty() || !AppContext.checkSession.isReady()) {
            NotificationReceiver.cancelNotification(appContext, AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 242);
        } else {
            NotificationReceiver.cancelNotification(appContext, AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 242);

            LocalTime zReportTime = LocalTime.parse(AppContext.zReportSettingsAlt.zReportTime);
            LocalDate today = LocalDate.now();
            LocalDateTime todayZReportTime = today.atTime(zReportTime.getHour(), zReportTime.getMinute());
            if (todayZReportTime.isBefore(LocalDateTime.now())) {
                todayZReportTime = todayZReportTime.plusDays(1);
            }
            long timeOk = todayZReportTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            NotificationReceiver.scheduleNotification(appContext, timeOk,
                    AppContext.getResourceString(R.string.ids_zreport),
                    AppContext.getResourceString(R.string.fserver_zreportNotificationMessage), 242);
        }
    }

    /**
     * The single entry point that brings the session up. It stops early while the app is hidden,
     * storage is not ready, a profile is being chosen or ensureProfile is asking, and a ready
     * session is only reloaded and resumed. Otherwise it builds, in order, the sync workers,
     * device objects, goods data, checkSession, loaders, printers, database and connections, and
     * then sets sessionReady. Any exception shows an error; three seconds later the dialog is
     * closed and refreshUi runs again, so a lasting error keeps repeating.
     */
    private static final void refreshUi() {
        try {
            if (!AppContext.appVisible || AppContext.activity == null)
                return;
            // Saved here so that resetState can tell, by comparing with licenseCurrent, whether
            // the licence state changed since this call.
            AppContext.wasLicensed = AppContext.licenseCurrent;
            if (AppContext.currentScreen == null) {
                AppContext.currentScreen = nullState;
            }
            if (!checkStorage()) {
                return;
            }
            if (promptProfileSelection()) {
                return;
            }
            // An already built session only checks the profile, reloads checkSession and resumes
            // the workers, as after a return to the app.
            if (AppContext.sessionReady) {
                if (ensureProfile())
                    return;
                if (checkSession != null)
                    checkSession.reload();
                if (dataSync != null)
                    dataSync.resume();
                if (dataSyncAlt != null)
                    dataSyncAlt.resume();
                return;
            }
            // serverType picks the sync worker; types 2 and 4 also run a JsonServer. Any other
            // value falls back to TaskStages.
            if (AppContext.dataSync == null) {
                switch (serverType) {
                    case 1:
                        AppContext.dataSync = new TextPrefPage();
                        break;
                    case 3:
                        AppContext.dataSync = new SyncWorker();
                        break;
                    case 4:
                        AppContext.dataSync = new SyncWorker();
                        dataSyncAlt = new JsonServer();
                        break;
                    case 2:
                        AppContext.dataSync = new TaskStages();
                        dataSyncAlt = new JsonServer();
                        break;
                    case 0:
                    default:
                        AppContext.dataSync = new TaskStages();
                }
            }
            // The device objects are created together only on the first build; later builds keep
            // them and at most replace screenHandler below.
            if (screenHandler == null) {
                cashSession = new CashSession();
                labelPrinter = new PrinterManager2();
                networkOpener = new ConnectionOpener();
                AppContext.bluetoothManager = new BluetoothPrinterManager();
                if (AppContext.useDevicePorts) {
                    AppContext.screenHandler = new AltTunnel();
                } else {
                    AppContext.screenHandler = new DeviceConnection();
                }
            } else {
                // useDevicePorts may have changed since creation, so the screen handler is replaced
                // with the matching class.
                if (AppContext.useDevicePorts && (AppContext.screenHandler instanceof DeviceConnection) ||
                        !AppContext.useDevicePorts && (AppContext.screenHandler instanceof AltTunnel)) {
                    if (AppContext.useDevicePorts) {
                        AppContext.screenHandler = new AltTunnel();
                    } else {
                        AppContext.screenHandler = new DeviceConnection();
                    }
                }
            }
            AppContext.screenHandler.toggleAltMode();
            // Goods data is loaded again when it is missing or after a charset change; dropping
            // checkSession here makes the block below create and validate a new one.
            if (AppContext.sessionManager == null || AppContext.charsetChanged) {
                checkSession = null;
                AppContext.sessionManager = new Basket();
                String error = sessionManager.loadData();
                // On a load error the message is shown and an empty Basket with cleared buckets
                // takes its place, so the session goes on without goods instead of failing.
                if (error != null) {
                    Dialogs.showMessage(error);
                    sessionManager = new Basket();
                    sessionManager.clearBuckets();
                }
                error = sessionManager.loadIcons();
                if (error != null) {
                    Dialogs.showMessage(error);
                }
                if (charsetChanged && AppContext.checkSession != null) {
                    error = sessionManager.prepareData();
                    if (error != null) {
                        Dialogs.showMessage(error);
                    }
                    AppContext.checkSession.setOnline(false);
                }
                AppContext.charsetChanged = false;
                if (!SettingsFragment.adminMode) {
                    CardImageLoader.load(true);
                }
            }
            // The new checkSession is published before validation. On a validation error or a
            // failed clock check it is set back to null, and the exception goes to the catch
            // below, which retries after three seconds.
            if (checkSession == null) {
                CacheSyncer cs = new CacheSyncer();
                AppContext.checkSession = cs;
                String error = cs.validate();
                if (error != null) {
                    AppContext.checkSession = null;
                    throw new Exception(error);
                }
                try {
                    checkValidity(false);
                } catch (Exception e) {
                    AppContext.checkSession = null;
                    throw e;
                }
                error = sessionManager.prepareData();
                if (error != null) {
                    Dialogs.showMessage(error);
                }
                // Put online only after the goods data has been prepared.
                cs.setOnline(true);
            }
            // Checked again once checkSession exists; a pending profile choice stops the build
            // before the loaders, and the refreshUi that follows the choice completes it.
            if (ensureProfile())
                return;
            ScreenLoader.updateMode();
            // additionalFunctionalityMask must be non-null here; a null value throws into the
            // catch below.
            if (AppContext.additionalFunctionalityMask.startsWith("2217-")) {
                serverGoods = null;
                try {
                    DiscountTable.loadDiscounts();
                } catch (Exception e) {
                    Dialogs.showMessage(getResourceString(R.string.fsua_errxmlparse) + ":\n" + e);
                }
            }
            // Goods alerts are reloaded only while this activation feature is active; a load error
            // is reported and the build continues.
            if (ActivationKey.Feature.TabachnikGetAndDisplayGoodsAlerts.isActive()) {
                goodsAlerts = null;
                try {
                    DescriptionLoader.loadDescriptions();
                } catch (Exception e) {
                    Dialogs.showMessage(AppContext.getResourceString(R.string.ids_loadGoodsAlerts) + "\n" +
                            AppContext.getResourceString(R.string.e_json_parsingerr) + ":\n" +
                            e.getLocalizedMessage());
                }
            }
            // External barcodes are reloaded on every build; a parse error is shown and does not
            // stop it.
            try {
                externalBarcodes = null;
                BcArrayLoader.loadBcArray();
            } catch (Exception e) {
                Dialogs.showMessage(AppContext.getResourceString(R.string.ids_loadExternalBarcodes) + "\n" +
                        AppContext.getResourceString(R.string.e_json_parsingerr) + ":\n" +
                        e.getLocalizedMessage());
            }
            // Printing and terminals start here; resetSession and resetState stop them again.
            ReceiptPrinter.startPrinting();
            DeviceCommands.startTerminals();
            // The Room database is built once with the Check type converters, and later builds
            // reuse it.
            if (AppContext.checkDatabase == null) {
                Check.Converters converters = new Check.Converters();
                checkDatabase = androidx.room.Room.databaseBuilder(appContext, CheckDatabase.class, "checkDB").addTypeConverter(converters).build();
            }
            BluetoothPrinterManager bservice = AppContext.bluetoothManager;
            if (bservice != null) {
                bservice.start();
            }
            DeviceManager bdevices = AppContext.deviceManager;
            if (bdevices != null) {
                bdevices.start();
            }
            // dataSync is not null here: the switch above assigns it in every case whenever it was
            // null.
            AppContext.dataSync.resume();
            if (AppContext.dataSyncAlt != null) {
                AppContext.dataSyncAlt.resume();
            }
            checkSession.reload();
            // Connection failures of the cash link and the label printer are shown but do not stop
            // the build, so the session can become ready without them.
            try {
                cashSession.connect();
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
            try {
                labelPrinter.connectPrinter();
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
            // loadPageTable needs checkSession for its fallback entry, so it runs after
            // checkSession exists.
            loadPageTable();
            AppContext.currentScreen.onRefresh();
            // sessionReady is set only here, after all the steps above; checkFirstStart then runs
            // once per process.
            sessionReady = true;
            if (!uiStarted) {
                uiStarted = true;
                checkFirstStart();
            }

            // Scheduled again on each full build, so a changed Z-report time takes effect after
            // the next rebuild.
            scheduleZReportNotifications();
        } catch (Exception e) {
            final Dialogs d = Dialogs.showErrorWithCallback(StringUtils.errorMessage(e),
                    new Dialogs.DialogCallback() {
                        @Override
                        void onButton0() {
                        }
                    });
            // After 3000 ms the error dialog is closed and the whole build is tried again.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (d != null) {
                        d.dismiss();
                        refreshUi();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Stops the running session without dropping its objects, so the next refreshUi restarts them.
     * checkSession and the sync workers are stopped first. If MainController is locked it returns
     * right after that, and the session keeps sessionReady and its selected profile; otherwise the
     * selection is cleared and printing, terminals and devices are stopped.
     */
    private static final void resetSession() {
        AppContext.pendingName = null;
        if (AppContext.checkSession != null) {
            checkSession.stop();
        }
        try {
            if (dataSync != null) {
                dataSync.onReset();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (AppContext.dataSyncAlt != null) {
                AppContext.dataSyncAlt.onReset();
            }
        } catch (Exception e) {
            logError(e);
        }
        if (MainController.isLocked())
            return;
        AppContext.sessionReady = false;
        AppContext.selectedIndex = -1;
        AppContext.selectedName = null;
        // selectedProfile is cleared, so promptProfileSelection runs again on the next refreshUi,
        // only when the check-entry screen is the only screen and no dialog tagged Dialogs,
        // ProtocolDialog or PasswordDialog is showing.
        if (AppContext.currentScreen instanceof CheckEntryScreen && Application.Screen.getScreenCount() <= 1) {
            FragmentManager mgr = activity.getFragmentManager();
            if (mgr.findFragmentByTag(Dialogs.class.getName()) == null &&
                    mgr.findFragmentByTag(ProtocolDialog.class.getName()) == null &&
                    mgr.findFragmentByTag(PasswordDialog.class.getName()) == null) {
                AppContext.selectedProfile = null;
            }
        }
        DeviceCommands.stopTerminals();
        ReceiptPrinter.stopPrinting();
        try {
            if (AppContext.deviceManager != null) {
                deviceManager.stop();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (AppContext.bluetoothManager != null) {
                bluetoothManager.refresh();
            }
        } catch (Exception e) {
            logError(e);
        }
        try {
            if (screenHandler != null) {
                screenHandler.resume();
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Cycles displayMode 0 → 1 → 2 → 0; any other value also becomes 0, e.g. 5 gives 0. The theme
     * is applied at once; with no activity nothing changes.
     */
    final static void toggleAltMode() {
        try {
            if (activity == null)
                return;
            if (AppContext.displayMode == 0) {
                AppContext.displayMode = 1;
            } else if (AppContext.displayMode == 1) {
                AppContext.displayMode = 2;
            } else {
                AppContext.displayMode = 0;
            }
            activity.applyTheme();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * testLicense marks a manual check. Only a silent check honours the deny-until time, and only
     * a manual one reports problems. If no app can open the store link the check ends; otherwise
     * the Play Core update info is requested and UpdateCheckListener handles the result.
     */
    final static void checkForUpdate(final boolean testLicense) {
        try {
            if (!testLicense) {
                // The stored deny-until time is in seconds, hence the factor 1000. A value of
                // now/1000 + 7 days makes silent checks return here for a week.
                long t = AppContext.profilePrefs.getLong(getResourceString(R.string.sUpdateDenied), 0);
                if (t * 1000 > System.currentTimeMillis()) {
                    return;
                }
            }
            Uri uri = Uri.parse("market://details?id=com.PRIDATIA.SMPos");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                if (testLicense) {
                    Dialogs.showMessage(getResourceString(R.string.update_not_supported));
                }
                return;
            }
            com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(AppContext.appContext).getAppUpdateInfo().addOnCompleteListener(new UpdateCheckListener(testLicense, intent));
        } catch (Exception e) {
            if (testLicense) {
                Dialogs.showErrorFromException(e);
            }
        }
    }

    /**
     * Rejects a device clock that runs behind the last known time. lastTimeMillis is worked out
     * once per process from checkSession.timeCode, or, when that is 0, from the cached session's
     * timeCode or else timeAlt. With no cached session, or an error loading it (which is shown),
     * the method returns without checking and tries again on the next call.
     */
    final static void checkValidity(boolean binding) throws Exception {
        if (AppContext.lastTimeMillis <= 0) {
            int actual = checkSession.timeCode;
            if (actual == 0) {
                CacheSyncer tmpCS = null;
                try {
                    tmpCS = CacheSyncer.loadFromCache(null);
                } catch (Exception e) {
                    Dialogs.showErrorFromException(e);
                    return;
                }
                if (tmpCS == null)
                    return;
                actual = tmpCS.timeCode;
                if (actual == 0) {
                    actual = tmpCS.timeAlt;
                }
            }
            // StringUtils.toMillis turns the time code into epoch milliseconds; any lower value is
            // raised to the fixed floor, so a code of 0 still gives that floor.
            AppContext.lastTimeMillis = StringUtils.toMillis(actual);
            if (AppContext.lastTimeMillis < 1643027777777L) {
                AppContext.lastTimeMillis = 1643027777777L;
            }
        }
        long old = System.currentTimeMillis();
        // binding needs the clock past lastTimeMillis; otherwise four hours of slack are allowed.
        // With lastTimeMillis at T, a clock at T − 3 h passes without binding (T − 3 h > T − 4 h)
        // and fails with it; at T − 5 h both fail, and the message shows the current time.
        if ((binding && old > AppContext.lastTimeMillis) ||
                (!binding && old > AppContext.lastTimeMillis - 4 * 3600 * 1000)) {
            return;
        }
        throw new Exception(String.format(Locale.getDefault(),
                getResourceString(R.string.ids_invalid_time), StringUtils.formatDate(System.currentTimeMillis())));
    }

    /**
     * Polls every 200 ms while the app is visible. A pending pause postpones the attempt again;
     * otherwise refreshUi runs, which calls checkStorage and may schedule the next retry.
     */
    private static final void scheduleRetry() {
        MainController.postDelayedToMain(new Runnable() {
            @Override
            public void run() {
                if (!AppContext.appVisible) {
                    return;
                }
                if (AppContext.pendingPause) {
                    scheduleRetry();
                } else {
                    refreshUi();
                }
            }
        }, 200L);
    }

    /**
     * Turns the component named Launcher on or off without killing the app; enabling it also
     * starts the home intent as a new task.
     */
    static final void setLauncherEnabled(boolean enable) {
        try {
            PackageManager pm = appContext.getPackageManager();
            ComponentName cn = new ComponentName(appContext, "com.PRIDATIA.SMPos.Launcher");
            if (enable) {
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            } else {
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            logDebug("id " + pm.getComponentEnabledSetting(cn));
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
    }

    /**
     * ignore sends option value 1 and runs a full resetState teardown; false sends 2 and keeps the
     * objects. The session is then refreshed with the current profile, or through refreshUi, which
     * asks for one, when none is selected.
     */
    final static void applyMode(boolean ignore) {
        if (AppContext.checkSession != null) {
            checkSession.setOption((byte) 0, ignore ? 1 : 2);
        }
        if (ignore) {
            resetState();
        }
        if (selectedIndex >= 0) {
            selectAndRefresh(selectedIndex);
        } else {
            refreshUi();
        }
    }

    /**
     * The sfirstStart flag defaults to true, so a profile whose preferences lack it counts as new.
     * Its defaults are installed, and one edit stores the flag as false and clears the licence
     * acceptance; then settings defaults are set. The licence screen and a silent update check
     * follow. On error, the message's button runs refreshUi again.
     */
    private static final void checkFirstStart() {
        try {
            boolean f = AppContext.profilePrefs.getBoolean(getResourceString(R.string.sfirstStart), true);
            if (f) {
                AppContext.sessionManager.installDefaults();
                SharedPreferences.Editor editor = AppContext.profilePrefs.edit();
                editor.putBoolean(getResourceString(R.string.sfirstStart), false);
                LicenseFragment.clearLicenseAccepted(editor);
                editor.apply();
                new ProtocolDialog(ProtocolDialog.Screen.WORK_START,
                        getResourceString(R.string.to_checks_input));
                SettingsFragment.initDefaults();
            }
            LicenseFragment.showIfNeeded();

            checkForUpdate(false);
        } catch (Exception e) {
            Dialogs.showMessageWithCallback(StringUtils.errorMessage(e), new Dialogs.DialogCallback() {
                @Override
                void onButton0() {
                    refreshUi();
                }
            });
        }
    }

    final static File getProfileDir() {
        return getProfileFilesDir(AppContext.selectedProfile);
    }

    /**
     * A null or empty profile gives the app's internal files folder; otherwise it is the folder
     * profilesFolder/selectedProfile inside it, created if missing.
     */
    final static File getProfileFilesDir(String profile) {
        File filesDir = AppContext.appContext.getFilesDir();
        if (profile == null || profile.length() == 0) {
            return filesDir;
        } else {
            File profileDir = new File(filesDir, AppContext.profilesFolder + "/" + AppContext.selectedProfile);
            profileDir.mkdirs();
            return profileDir;
        }
    }

    /**
     * Builds a folder under getDataDirectory. With selectedProfile "p1" and s "data" the path is
     * profilesFolder/p1/data; with no profile it is just data, and with neither it is the data
     * directory itself. Each call creates the folder if it is missing.
     */
    final static File getProfileSubdir(String s) {
        String t = "";
        if ((AppContext.selectedProfile != null) && (AppContext.selectedProfile.length() > 0)) {
            t = AppContext.profilesFolder + "/" + AppContext.selectedProfile + "/";
        }
        if (s != null) {
            t += s;
        }
        s = t;
        File profileDir = AppContext.getDataDirectory();
        if (!s.isEmpty()) {
            File dir = new File(profileDir, s);
            dir.mkdirs();
            profileDir = dir;
        }
        return profileDir;
    }

    /**
     * Prevents a second profile list while one is showing; it is cleared when the list's confirm
     * button runs.
     */
    private static boolean profileDialogOpen = false;

    /**
     * true tells refreshUi to stop because the profile list is showing; false means a profile,
     * possibly the default "", is set. Without a valid licence, or in admin mode, the default
     * profile is taken without asking. The list shows the default entry first and then each
     * subfolder of the profiles folder, which is why selectProfile maps position 0 back to the
     * empty name.
     */
    static final boolean promptProfileSelection() {
        try {
            if (selectedProfile != null)
                return false;
            if (!isLicenseValid()) {
                selectedProfile = "";
                return false;
            }
            if (profileDialogOpen)
                return true;
            File pfDir = AppContext.getProfilesDir();
            List<String> pflLst = new ArrayList<String>();
            File[] files = pfDir.listFiles();
            pflLst.add(getResourceString(R.string.ids_profile_default));
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    pflLst.add(files[i].getName());
                }
            }
            String[] values = new String[pflLst.size()];
            for (int i = 0; i < pflLst.size(); i++) {
                values[i] = pflLst.get(i);
            }
            profileDialogOpen = true;
            Dialogs.showListDialog(getResourceString(R.string.ids_profile_select), values,
                    new Dialogs.DialogCallback(values) {
                        @Override
                        void onButton1() {
                            try {
                                profileDialogOpen = false;
                                selectProfile((Long) primaryValue, (String[]) initialValue);
                            } catch (Exception e) {
                                logError(e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception, such as a profiles folder that cannot be listed, is shown, and false
            // lets refreshUi go on while selectedProfile is still null.
            Dialogs.showErrorFromException(e);
            return false;
        }
        return true;
    }

    /**
     * Folder named profilesFolder under the data directory, created if missing; its subfolders are
     * the names listed as profiles.
     */
    final static File getProfilesDir() {
        File profilesDir = new File(getDataDirectory(), profilesFolder);
        if (!profilesDir.exists())
            profilesDir.mkdirs();
        return profilesDir;
    }

    /**
     * One position on the table map: a page number (1 to 99 when read from the file) and
     * coordinates clamped to 0..4000.
     */
    final static class PageRect {
        int page;
        int x;
        int y;

        PageRect(int page_, int x_, int y_) {
            page = page_;
            x = x_;
            y = y_;
        }
    }

    /**
     * Descriptor of a driver, chained through next into the lists that registerAll fills. Settings
     * pages and drivers read its flags. The base match methods return false and getDriver returns
     * null, so an entry matches a device only where its subclass overrides them.
     */
    static abstract class DeviceHandler {
        DeviceHandler next;
        int vendorId;
        String deviceName;
        boolean hidden = false;
        boolean exclusive = false;
        boolean requiresRoot = false;
        boolean usbOnly = false;
        boolean btOnly = false;
        boolean autoOpen = true;
        boolean autoClose = true;
        boolean verbose = false;
        boolean retryOnFail = false;
        boolean keepAlive = false;
        boolean checksum = true;
        boolean logTraffic = false;
        boolean sendAck = false;
        int baudIndex = 0;
        boolean dtr = true;
        boolean rts = false;
        byte parity = 0;
        boolean ready = false;
        String codePage = "";
        boolean flowControl = false;
        boolean secure = false;
        boolean lineMode = false;
        boolean binary = true;
        boolean crc = true;
        boolean raw = false;
        boolean extended = false;
        boolean mirror = false;
        boolean lock = false;
        String label;
        byte rate = 2;

        // Payment-terminal descriptor flags: the settings page shows a setting row only where its
        // flag is set; DeviceCommands reads enabled, hasRrnError and usesRrnLookup.
        boolean hasPort = true;
        boolean hasScaleList = false;
        boolean hasTerminalId = false;
        boolean hasPortList = false;
        boolean hasNetwork = false;
        boolean hasNetPort = false;
        int defaultNetPort = 0;
        boolean hasPrintMode = false;
        boolean hasAcquirer = false;
        boolean hasMerch = false;
        boolean hasProfile = false;
        boolean hasMerchOnRefund = false;
        boolean hasProfileOnRefund = false;
        boolean hasClientToken = false;
        boolean hasRrnError = true;
        String defaultMerchName = "";
        String bankList = null;
        boolean enabled = true;
        boolean usesRrnLookup = true;
        // Printer descriptor flags. The receipt-printer settings page lists the port kinds by
        // hasSerialPorts, hasNetwork and hasBluetooth (scales: hasOptions, hasSerialPorts,
        // hasNetworkOption), the network port row by hasNetPort with defaultPort, and the option
        // rows by the others; the drivers' descriptors set them. usesPorts: the chosen port is
        // stored by its name (a list without the serial ports). Label printers: usesLink needs a
        // Bluetooth or USB link, loadsTemplate reads the label template file first. Displays:
        // parity is the serial mode copied into the display channel.
        boolean supportsNetwork = false;
        boolean supportsUsb = false;
        boolean supportsSerial = false;
        int defaultPort = 0;
        boolean hasBluetooth = false;
        boolean hasSerialPorts = false;
        boolean usesPorts = false;
        boolean isVirtual = false;
        boolean hasOptions = false;
        boolean hasPortRow = false;
        boolean hasNetworkOption = false;
        boolean hasLabelOptions = false;
        boolean supportsStrings = false;
        boolean supportsTextWidth = false;
        boolean supportsPaperFeed = false;
        boolean supportsBarcode = false;
        boolean supportsCodePage = false;
        boolean supportsSavePaper = false;
        boolean supportsPrintBarcode = false;
        boolean needsFlush = false;
        boolean isFiscal = false;
        boolean shared = false;
        boolean hasStatus = false;
        boolean supportsQr = false;
        boolean supportsBitmap = false;
        boolean supportsBarcodes = false;
        boolean supportsCut = false;
        boolean supportsDrawer = false;
        boolean supportsSound = false;
        boolean autoFeed = false;
        boolean printable = false;
        boolean graphical = false;
        boolean paymentCapable = false;
        boolean sessionBased = false;
        boolean hasCut = false;
        boolean hasDrawer = false;
        boolean hasLogo = false;
        boolean hasDensity = false;
        boolean hasQuality = false;
        boolean hasTable = false;
        boolean hasBarcode = false;
        boolean usesLink = false;
        boolean loadsTemplate = true;
        boolean needsPort = true;
        // Built-in printers of payment terminals (PosTerminal, IngenicoDriver, VerifoneSsiDriver).
        boolean usesDriver = false;
        boolean requiresBind = false;
        boolean legacy = false;
        boolean polled = false;
        boolean builtIn = false;
        boolean hasGraphics = false;
        boolean usbDevice = false;
        boolean configurable = true;
        boolean hasBitmap = false;
        boolean supportsText = false;
        boolean supportsCodepage = false;

        DeviceHandler(int id, String name) {
            vendorId = id;
            deviceName = name;
        }

        DeviceCommands.TerminalDriver getDriver() {
            return null;
        }

        boolean matchesIds(short v, short p) {
            return false;
        }

        boolean matchesDevice(short vendorId, short productId, String serial) {
            return false;
        }

        Object getPayload() {
            return null;
        }

        Object handleEvent(Channel bluetoothApiConnection, Object obj) {
            return null;
        }

        /**
         * Names a USB device in four passes: full matches (ids and serial) in deviceHandlers, then
         * in bankHandlers, then id-only matches in the same order, then a fixed table; null when
         * nothing fits. Ids are Java shorts, so values above 32767 arrive negative: 60000 is -5536
         * and 0xFFFF is -1.
         */
        static final String lookupName(short v, short p, String serial) {
            DeviceHandler d = AppContext.deviceHandlers;
            while (d != null) {
                if (d.matchesDevice(v, p, serial)) {
                    return d.deviceName;
                }
                d = d.next;
            }
            d = AppContext.bankHandlers;
            while (d != null) {
                if (d.matchesDevice(v, p, serial)) {
                    return d.deviceName;
                }
                d = d.next;
            }
            d = AppContext.deviceHandlers;
            while (d != null) {
                if (d.matchesIds(v, p)) {
                    return d.deviceName;
                }
                d = d.next;
            }
            d = AppContext.bankHandlers;
            while (d != null) {
                if (d.matchesIds(v, p)) {
                    return d.deviceName;
                }
                d = d.next;
            }
            if (v == 1003 && p == 4355) {
                return AppContext.getResourceString(R.string.ids_ce_display);
            }
            if (v == 1003 && p == 4353) {
                return AppContext.getResourceString(R.string.ids_ce_display);
            }
            if (v == 1027 && p == 24577) {
                return "FTDI USB2COM";
            }
            if (v == 1659 && p == 8963) {
                return "Prolific USB2COM";
            }
            if (v == 4292 && p == -5536) {
                return "CP2102 USB2COM";
            }
            if (v == (short)0xFFFF && p == 111) {
                return "FSC";
            }
            if (v == (short)0xFFFF && p == 7173) {
                return "ICS E07";
            }
            if (v == 1947 && p == 40) {
                return "Ingenico";
            }
            // Vendor 4554 matches with any product id.
            if (v == 4554) {
                return "Verifone";
            }
            return null;
        }

        /**
         * Like lookupName, but returns the handler itself and only from deviceHandlers. A full
         * match in bankHandlers ends the search with null before the id-only pass, and there is no
         * fixed table.
         */
        static final DeviceHandler findHandler(short v, short p, String serial) {
            DeviceHandler d = AppContext.deviceHandlers;
            while (d != null) {
                if (d.matchesDevice(v, p, serial)) {
                    return d;
                }
                d = d.next;
            }
            d = AppContext.bankHandlers;
            while (d != null) {
                if (d.matchesDevice(v, p, serial)) {
                    return null;
                }
                d = d.next;
            }
            d = AppContext.deviceHandlers;
            while (d != null) {
                if (d.matchesIds(v, p)) {
                    return d;
                }
                d = d.next;
            }
            return null;
        }

        /**
         * Each descriptor is pushed onto the front of its list, so the last one registered is the
         * first that lookups meet. deviceHandlers gets the printer drivers, portHandlers the
         * CashSession models, then terminalHandlers, bankHandlers the label drivers, and
         * printerHandlers. One entry is added only from API 19 (KITKAT), and another only on a
         * single device model and brand.
         */
        private static final void registerAll() {
            DeviceHandler ph = PrintEngine.DelegatingPrinter.createType();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = FiscalPrinterDriver3.createDescriptor();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = HttpFiscalPrinter.createDescriptor();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = FiscalPrinterDriver.createProtocol();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = DatecsPrinter.factory();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = MiniFiscalDriver.createMiniModel();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = MariyaPrinter.createModel();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ph = PdfPrinter.createPdfMode();
                ph.next = AppContext.deviceHandlers;
                AppContext.deviceHandlers = ph;
            }

            ph = FiscalPrinterDriver2.createDeviceType();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = QrPrinter.createModel();
            ph.next = AppContext.deviceHandlers;
            AppContext.deviceHandlers = ph;

            ph = CashSession.createBta60PlusModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createTigerToledoModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createUns15tModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createBta60Model();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createDupModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createMidlWifiModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createMidlModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createCasModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createDatecsDigiModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            ph = CashSession.createIcsNtModel();
            ph.next = AppContext.portHandlers;
            AppContext.portHandlers = ph;

            // This entry copies four flags from the current session-state handler at registration
            // time; later changes to that handler do not reach it.
            ph = Terminal_To_First.createMenuItem();
            if ((AppContext.sessionState != null) && (AppContext.sessionState.current != null)) {
                ph.ready = AppContext.sessionState.current.ready;
                ph.extended = AppContext.sessionState.current.extended;
                ph.crc = AppContext.sessionState.current.crc;
                ph.rts = AppContext.sessionState.current.rts;
            }
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = PrivatPaxTerminal.createDriverInfo();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = FiscalTerminalDriver.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = TerminalProtocolClient.createProfile();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = VerifoneTerminal.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = VerifoneSsiDriver.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = PrivatNfcExecutor.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            // The TapXPhone terminal's driver (TapXPhoneTerminal.describe) is not in this tree; the
            // NFC Privat terminal registered above is the TapX client for Privat.

            ph = PrivatJsonHandler.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = BposLightTerminal.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = IngenicoBpos1Terminal.createDescriptor();
            ph.next = AppContext.terminalHandlers;
            AppContext.terminalHandlers = ph;

            ph = HsposLabelRenderer.createDescriptor();
            ph.next = AppContext.bankHandlers;
            AppContext.bankHandlers = ph;

            ph = TsplLabelDriver.createDescriptor();
            ph.next = AppContext.bankHandlers;
            AppContext.bankHandlers = ph;

            ph = LabelRenderer.descriptor();
            ph.next = AppContext.bankHandlers;
            AppContext.bankHandlers = ph;

            ph = PrinterSession.createLposMode();
            ph.next = AppContext.printerHandlers;
            AppContext.printerHandlers = ph;

            ph = PrinterSession.createIcsMode();
            ph.next = AppContext.printerHandlers;
            AppContext.printerHandlers = ph;

            if (Build.MODEL.equalsIgnoreCase("d1") && Build.BRAND.equalsIgnoreCase("kozen")) {
                ph = PrinterSession.createD1Mode();
                ph.next = AppContext.printerHandlers;
                AppContext.printerHandlers = ph;
            }

            ph = PrinterSession.createSmDisplayMode();
            ph.next = AppContext.printerHandlers;
            AppContext.printerHandlers = ph;
        }
    }

    /**
     * Settings and state of one session slot; AppContext holds two, sessionState and
     * sessionStateAlt. registerAll copies flags from the handler stored in current.
     */
    final static class SessionState {
        int state;
        String cashierName;
        String token;
        String lastUser;
        String lastDevice;
        String stamp;
        String pin;
        boolean dirty;
        boolean saved;
        DeviceHandler current = null;
        int level = 0;
        int count = 0;
        String prefix = "";
        String suffix = "";

        int step = 0;
        boolean locked = false;

        // Payment-terminal settings (settings page, prefs keys 170-184); the defaults are the
        // values the settings page's clearSelection writes.
        int deviceId = 0;
        int portIndex = 0;
        String portName = "";
        String netIp = "";
        int netPort = 0;
        int printMode = 0;
        boolean requestRrn = false;
        String merchName = "";
        boolean merchOnRefund = true;
        boolean profileOnRefund = true;
        String bankName = "";
        String terminalId = "";
        String acquirer = "";
        String clientToken = "";
        String profileName = "";
    }

    /**
     * Settings of one report, fiscal-server and printer slot; AppContext holds two.
     * scheduleZReportNotifications reads zReportTime with LocalTime.parse, so it must be like
     * "21:30", or null or empty to cancel.
     */
    final static class ZReportSettings {
        int mode = 0;
        DeviceHandler handler = null;
        int headerLines;
        boolean keepOpen = true;
        int interval = 1;
        boolean verify = false;
        boolean silent = true;
        int offset = 0;
        int width = 7;
        boolean useLogo = false;
        int logoStyle = 0;
        int logoSize = 0;
        int logoPos = 0;
        boolean compact = false;
        int pageSize = 0;
        int copies;
        String caption;
        int pageCount = 0;
        long lastTime = 0;
        String templateName = null;
        String mailSubject = null;
        String mailBody = null;
        String mailAddress = null;
        String mailFrom = null;

        String headerTitle = "";
        String headerSub = "";

        String footerNote = "";

        String signature = "";
        String greeting = "";
        String closing = "";

        int fontSize = 2;
        boolean bold = true;

        boolean autoClose;
        boolean autoPrint;
        String lastRun;
        boolean sendMail;
        String reportName;

        String zReportTime;
        boolean printOnClose;
        boolean showHeader;
        boolean showTotals;
        boolean showDetails;
        boolean showCards;
        boolean showFooter;
        boolean showCash;
        int maxCount;
        int retentionDays;
        String folder;
        String fileName;
        boolean enabled;

        /**
         * Text and style per receipt section; each field starts with null text and every style
         * flag off.
         */
        final static class PrintTemplates {
            TemplateField header = new TemplateField();
            TemplateField body = new TemplateField();
            TemplateField footer = new TemplateField();
            TemplateField total = new TemplateField();
            TemplateField payment = new TemplateField();
            TemplateField discount = new TemplateField();
            TemplateField card = new TemplateField();
            TemplateField upper2 = new TemplateField();
            TemplateField upper3 = new TemplateField();
            TemplateField upper4 = new TemplateField();
            TemplateField lower2 = new TemplateField();
            TemplateField lower3 = new TemplateField();

            static final class TemplateField {
                String text = null;
                boolean bold = false;
                boolean italic = false;
                boolean doubleHeight = false;
                boolean doubleWidth = false;
            }
        }

        PrintTemplates templates = new PrintTemplates();

        /* fiscal-server settings of this slot (settings page of the fiscal server) */
        int typeIndex;
        int type;
        long fiscalNumber;
        String taxNumber;
        String cardLabel;
        String chequeLabel;
        String creditLabel;
        String otherLabel;
        boolean showQr;
        boolean offlineWarn;
        boolean confirmPrint;
        boolean testMode;
        boolean blockByTime;
        boolean sendGraphics;
        String taxTableData;
        String keyPassword;
        int mirror;
        String cashierName;
        int shiftNumber;
        String shiftId;
        String lastDocumentId;
        String savedType;
        String lastError;
        int offlineCount;
        int offlineIdCount;
        boolean online;

        /* printer settings of this slot (settings page of the printer) */
        DeviceHandler driver;
        DeviceHandler paymentDevice;
        int printerType;
        int portIndex;
        String portName;
        boolean isNetworkPort;
        String netIp;
        int netPort;
        int textWidth;
        int paperFeed;
        int codePage;
        boolean autoCodePage;
        int barPrint;
        int checkPaper;
        int cutPaper;
        boolean savePaper;
        boolean ignoreErrors;
        boolean printBarcode;
        boolean printGraphics;

        /* options the drivers read that no settings page writes (the network, width, feed, graphics,
           barcode, paper-check, code-page and error options are the printer page fields above) */
        int labelMode;
        int quality;
        int qrLevel;
        boolean dpiFlag;
        boolean highQuality;
        boolean kickOnPrint;
    }

    /**
     * Printer status. state starts at -1, which neither readiness check accepts, so the printer
     * counts as not ready until a state is stored.
     */
    final static class PrinterState {
        boolean enabled = false;
        byte state = -1;
        byte sensorByte;
        byte errorByte;
        byte statusByte;
        String serialNo;
        int errorCode;
        String shift;
        String cashier;
        String firmware;
        String modelName;
        int printCount;
        int tempA;
        int tempB;
        int voltage;
        int batteryLevel;
        String statusText;
        int pendingJobs = 0;
        int jobCount = 0;
        int queueSize = 0;
        int lineCount;
        String lastMessage = "";
        String lastErrorText;
        String lastInfoText;
        boolean autoCut = true;
        boolean cutFlag;
        int widthLimit = 90;
        int heightLimit = 120;

        /* the dock's licence and network settings (settings page of the dock) */
        String license;
        boolean dhcp;
        int ip;
        int gateway;
        int mask;
        int dns;
        int connectMode;
        String connectSelection;
        String netName;
        int netPort;
        int netTimeout;
        String deviceName;
        boolean error;
        int quality;

        /**
         * Ready when enabled, errorCode is 0 and state is 0, 3 or 4; state 5 with no error is not
         * ready here.
         */
        boolean isReadyForPrint() {
            return enabled && (errorCode == 0) && (state == 0 || state == 3 || state == 4);
        }

        /**
         * Also accepts states 5, 6 and 7; state -1, 1 or 2 still fails.
         */
        boolean isReadyForPrintAny() {
            return enabled && (errorCode == 0) && (state == 0 || state == 3 ||
                    state == 4 || state == 5 || state == 6 || state == 7);
        }
    }
}
