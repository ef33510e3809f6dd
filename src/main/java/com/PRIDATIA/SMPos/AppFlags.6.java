package com.PRIDATIA.SMPos;

class AppFlags extends Application.BaseFragment {

    /**
     * There is no constructor, so a new record starts with null login and password, zero numbers
     * and both flags false.
     */
    static final class AccountRecord {
        String login;
        String password;
        long lastSync;
        boolean active;
        boolean enabled;
        int retryCount;
        long expiresAt;
    }

    /**
     * The fields are not final, and every instance below is a shared static constant. Assigning to
     * code, viewId or type on one of them changes it for every place that reads that constant.
     */
    static final class PrefKey {
        /**
         * code is the number each setting is identified by, and it does not follow declaration
         * order. Codes 210 to 222 sit in the printer and payment groups, and 77, 78 and 95 sit
         * beside the scales keys. So the next free code is not the one after the last line above.
         * Every code in this table is distinct, and a new entry has to keep it that way.
         */
        int code;
        /**
         * viewId holds an R.id value, which Android generates at build time and which can change
         * between builds. code, by contrast, is fixed here in source. Entries with no view use -1
         * or 0 instead of an id.
         */
        int viewId;
        /**
         * Across this table type only takes the values 0, 1, 2 and 3.
         */
        int type;

        PrefKey(int code, int viewId, int type) {
            this.code = code;
            this.viewId = viewId;
            this.type = type;
        }
    }

    /**
     * Declared abstract so it is never instantiated directly; it only groups the PrefKey constants
     * by settings section.
     */
    abstract static class SettingKeys {
        /**
         * All three fields are zero, and no other entry uses code 0.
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
         * Spacer entries have no view, marked here by viewId -1. They still take a code and a
         * type, and the type differs between spacers (3 here, 0 and 2 in other groups).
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
        /**
         * Codes 220 and 221 belong to the printer group even though they are numbered far after
         * 36.
         */
        static final PrefKey printersPaperFeed = new PrefKey(220, R.id.printers_paperfeed, 1);
        static final PrefKey printerIgnoreErrors = new PrefKey(221, R.id.printer_ignoreerrors, 0);

        /**
         * Code 222 is the highest code among the ordinary settings.
         */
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
         * Unlike the other spacers, this one has type 0.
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
        static final PrefKey usersSpacer = new PrefKey(60, -1, 3);

        static final PrefKey usersPassword = new PrefKey(61, R.id.users_password, 3);
        /**
         * This spacer has type 2, the same type as usersEcrPassword below.
         */
        static final PrefKey usersNumberSpacer = new PrefKey(62, -1, 2);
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
        /**
         * Code 212 is placed among the payment discount keys, out of numeric order.
         */
        static final PrefKey sForbiddenDeps = new PrefKey(212, R.id.sForbiddenDeps, 3);

        static final PrefKey bDiscountOnPbc = new PrefKey(87, R.id.bDiscountOnPBC, 0);
        static final PrefKey bCommentPayment = new PrefKey(88, R.id.bcommentPayment, 0);
        static final PrefKey iPayRounding = new PrefKey(89, R.id.ipayRounding, 1);
        static final PrefKey baddArtOnTheFly = new PrefKey(90, R.id.baddArtOnthefly, 0);
        static final PrefKey bFreePriceOnRefund = new PrefKey(91, R.id.bfreePriceOnRefund, 0);
        static final PrefKey bCardPayRounding = new PrefKey(92, R.id.bcardPayRounding, 0);
        static final PrefKey bConfirmZReport = new PrefKey(93, R.id.bconfirmZreport, 0);
        /**
         * Code 211 belongs to the payment group despite its number.
         */
        static final PrefKey bConfirmRejectAll = new PrefKey(211, R.id.bconfirmRejectall, 0);
        static final PrefKey lMaxPay = new PrefKey(94, R.id.lmaxpay, 2);
        /**
         * Code 210 pairs with lMaxPay above and shares its type 2.
         */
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
         * This spacer marks its missing view with 0 rather than -1, so a view id of 0 occurs here
         * as well as on emptySetting.
         */
        static final PrefKey dsSpacer = new PrefKey(100, 0, 3);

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
        static final PrefKey fserverZReportReminderTime = new PrefKey(155, R.id.fserver_zreport_reminder_time, 3);
        static final PrefKey fserverFiscalNumber = new PrefKey(156, R.id.fserver_FiscalNumber, 2);
        static final PrefKey fserverShowQr = new PrefKey(157, R.id.fserver_ShowQR, 0);
        /**
         * As with dsSpacer, the missing view is given as 0.
         */
        static final PrefKey fserverSpacer = new PrefKey(158, 0, 3);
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
        /**
         * Code 189 closes this group, although codes 170 to 184 of the next group come before it
         * numerically.
         */
        static final PrefKey fserverMirror = new PrefKey(189, R.id.fserver_mirror, 1);

        //Терминал
        static final PrefKey clPaymentTerminal = new PrefKey(170, R.id.cl_paymentterminal, 1);
        static final PrefKey clPort = new PrefKey(171, R.id.cl_port, 1);
        static final PrefKey clSpacer = new PrefKey(172, -1, 3);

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

        /**
         * Codes 77 and 78 precede scalesBar's 79 numerically but are declared after the terminal
         * group. Position in this class has no link to code.
         */
        static final PrefKey scalesSpinner = new PrefKey(77, R.id.scalesspinner, 1);
        static final PrefKey scalesPortSpinner = new PrefKey(78, R.id.scalesportspinner, 1);
        /**
         * Code 95 falls between lMaxPay (94) and bSaveDocs (96) in the payment numbering but is
         * declared with the scales keys.
         */
        static final PrefKey bWeightOnlyFromScales = new PrefKey(95, R.id.bweightOnlyFromScales, 0);
        static final PrefKey labelsSpinner = new PrefKey(190, R.id.labelsspinner, 1);
        static final PrefKey labelsPortSpinner = new PrefKey(191, R.id.labelsportspinner, 1);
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
         * Code 500 is greater than every other code in the table.
         */
        static final PrefKey lastSpacer = new PrefKey(500, -1, 3);
    }
}
