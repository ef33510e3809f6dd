package com.PRIDATIA.SMPos;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.widget.EditText;
import java.util.ArrayList;

class AppFlags extends Application.BaseFragment {

    static boolean adminMode;
    private static SharedPreferences.Editor prefsEditor;

    private int lastIndex = 0, endIndex = 0;
    private ArrayList pendingItems = new ArrayList();

    /**
     * Keeps every setting in static AppContext fields. clearSelection puts back the defaults, load
     * reads stored values over them, and save and applySelection write them out. All four methods
     * list the same keys, so a key added to one of them must be added to the others, or it is
     * never reset, read or written.
     */
    private static final class DefaultPrefsStore extends PageBase {

        //Значения настроек по умолчанию
        @Override
        final void clearSelection() {
            AppContext.scalesBarValue = "";
            AppContext.checkCountValue = 0;
            AppContext.discountRounding = 1;
            // This is set to 0 before the resource is parsed, so if the resource text is not a
            // valid integer and Integer.valueOf throws, payRounding stays 0 rather than keeping
            // its previous value.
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
                // Each read passes the current field value as the fallback, so clearSelection has
                // to run first if a missing key should fall back to the built-in default instead
                // of whatever value is already held.
                AppContext.scalesBarValue = (String) readPref(SettingKeys.scalesBarValue, AppContext.scalesBarValue);
                
                // Each cast has to match the type of its field. If a stored value has another
                // type, the ClassCastException ends the whole try block, so the keys after it keep
                // their current values and only the error is logged.
                AppContext.checkCountValue = (Integer) readPref(SettingKeys.checkCountValue, AppContext.checkCountValue);
                
                AppContext.discountRounding = (Integer) readPref(SettingKeys.discountRounding, AppContext.discountRounding);
                AppContext.payRounding = (Integer) readPref(SettingKeys.payRounding, AppContext.payRounding);
                AppContext.cardPayRounding = (Boolean) readPref(SettingKeys.cardPayRounding, AppContext.cardPayRounding);
                
                AppContext.checkPayRounding = (Boolean) readPref(SettingKeys.checkPayRounding, AppContext.checkPayRounding);
                AppContext.discountPercent = (Boolean) readPref(SettingKeys.discountPercent, AppContext.discountPercent);
                AppContext.confirmPayment = (Boolean) readPref(SettingKeys.confirmPayment, AppContext.confirmPayment);
                AppContext.commentPayment = (Boolean) readPref(SettingKeys.commentPayment, AppContext.commentPayment);
                AppContext.addArtOnTheFly = (Boolean) readPref(SettingKeys.addArtOnTheFly, AppContext.addArtOnTheFly);
                AppContext.freePriceOnRefund = (Boolean) readPref(SettingKeys.freePriceOnRefund, AppContext.freePriceOnRefund);
                AppContext.printComment = (Boolean) readPref(SettingKeys.printComment, AppContext.printComment);
                AppContext.fixDiscountBar = (String) readPref(SettingKeys.fixDiscountBar, AppContext.fixDiscountBar);
                AppContext.varDiscountBar = (String) readPref(SettingKeys.varDiscountBar, AppContext.varDiscountBar);
                AppContext.forbiddenDeps = (String) readPref(SettingKeys.forbiddenDeps, AppContext.forbiddenDeps);
                AppContext.discountOnPbc = (Boolean) readPref(SettingKeys.discountOnPbc, AppContext.discountOnPbc);
                AppContext.confirmZReport = (Boolean) readPref(SettingKeys.confirmZReport, AppContext.confirmZReport);
                AppContext.confirmRejectAll = (Boolean) readPref(SettingKeys.confirmRejectAll, AppContext.confirmRejectAll);
                // The long fields box to Long here, so both the fallback and the cast stay Long.
                // Reading them as Integer would throw and stop the remaining reads.
                AppContext.lastTimestamp = (Long) readPref(SettingKeys.lastTimestamp, AppContext.lastTimestamp);
                AppContext.maxCash = (Long) readPref(SettingKeys.maxCash, AppContext.maxCash);
                AppContext.saveDocs = (Boolean) readPref(SettingKeys.saveDocs, AppContext.saveDocs);
                AppContext.printAppliedDoc = (Boolean) readPref(SettingKeys.printAppliedDoc, AppContext.printAppliedDoc);
                AppContext.printNonFiscalNumber = (Boolean) readPref(SettingKeys.printNonFiscalNumber, AppContext.printNonFiscalNumber);
                AppContext.containerSeparately = (Boolean) readPref(SettingKeys.containerSeparately, AppContext.containerSeparately);
                AppContext.cashInOutCommented = (Boolean) readPref(SettingKeys.cashInOutCommented, AppContext.cashInOutCommented);
                AppContext.cashOutBeforeZReport = (Boolean) readPref(SettingKeys.cashOutBeforeZReport, AppContext.cashOutBeforeZReport);
                AppContext.additionalFunctionalityMask = (String) readPref(SettingKeys.additionalFunctionalityMask, AppContext.additionalFunctionalityMask);
            } catch (Exception le) {
                AppContext.logError(le);
            }
        }

        @Override
        final void save() {
            // All keys share one try block, so an exception on one key skips saving every key
            // listed after it.
            try {
                saveValue(SettingKeys.scalesBarValue);
                saveValue(SettingKeys.checkCountValue);
                saveValue(SettingKeys.discountRounding);
                saveValue(SettingKeys.payRounding);
                saveValue(SettingKeys.cardPayRounding);
                saveValue(SettingKeys.checkPayRounding);
                saveValue(SettingKeys.discountPercent);
                saveValue(SettingKeys.confirmPayment);
                saveValue(SettingKeys.commentPayment);
                saveValue(SettingKeys.addArtOnTheFly);
                saveValue(SettingKeys.freePriceOnRefund);
                saveValue(SettingKeys.printComment);
                saveValue(SettingKeys.fixDiscountBar);
                saveValue(SettingKeys.varDiscountBar);
                saveValue(SettingKeys.forbiddenDeps);
                saveValue(SettingKeys.discountOnPbc);
                saveValue(SettingKeys.confirmZReport);
                saveValue(SettingKeys.confirmRejectAll);
                saveValue(SettingKeys.lastTimestamp);
                saveValue(SettingKeys.maxCash);
                saveValue(SettingKeys.saveDocs);
                saveValue(SettingKeys.printAppliedDoc);
                saveValue(SettingKeys.printNonFiscalNumber);
                saveValue(SettingKeys.containerSeparately);
                saveValue(SettingKeys.cashInOutCommented);
                saveValue(SettingKeys.cashOutBeforeZReport);
                saveValue(SettingKeys.additionalFunctionalityMask);
            } catch (Exception e0) {
                AppContext.logError(e0);
            }
        }

        //Запись текущих значений настроек
        @Override
        final void applySelection() {
            // This writes the values that clearSelection or load left in AppContext. As in save,
            // one failing key stops the writes for the keys after it, and the earlier ones stay
            // written.
            try {
                writeValue(SettingKeys.scalesBarValue, AppContext.scalesBarValue);
                
                writeValue(SettingKeys.checkCountValue, AppContext.checkCountValue);
                
                writeValue(SettingKeys.discountRounding, AppContext.discountRounding);
                writeValue(SettingKeys.payRounding, AppContext.payRounding);
                writeValue(SettingKeys.cardPayRounding, AppContext.cardPayRounding);
                
                writeValue(SettingKeys.checkPayRounding, AppContext.checkPayRounding);
                writeValue(SettingKeys.discountPercent, AppContext.discountPercent);
                writeValue(SettingKeys.confirmPayment, AppContext.confirmPayment);
                writeValue(SettingKeys.commentPayment, AppContext.commentPayment);
                writeValue(SettingKeys.addArtOnTheFly, AppContext.addArtOnTheFly);
                writeValue(SettingKeys.freePriceOnRefund, AppContext.freePriceOnRefund);
                writeValue(SettingKeys.printComment, AppContext.printComment);
                writeValue(SettingKeys.fixDiscountBar, AppContext.fixDiscountBar);
                writeValue(SettingKeys.varDiscountBar, AppContext.varDiscountBar);
                writeValue(SettingKeys.forbiddenDeps, AppContext.forbiddenDeps);
                writeValue(SettingKeys.discountOnPbc, AppContext.discountOnPbc);
                writeValue(SettingKeys.confirmZReport, AppContext.confirmZReport);
                writeValue(SettingKeys.confirmRejectAll, AppContext.confirmRejectAll);
                writeValue(SettingKeys.lastTimestamp, AppContext.lastTimestamp);
                writeValue(SettingKeys.maxCash, AppContext.maxCash);
                writeValue(SettingKeys.saveDocs, AppContext.saveDocs);
                writeValue(SettingKeys.printAppliedDoc, AppContext.printAppliedDoc);
                writeValue(SettingKeys.printNonFiscalNumber, AppContext.printNonFiscalNumber);
                writeValue(SettingKeys.containerSeparately, AppContext.containerSeparately);
                writeValue(SettingKeys.cashInOutCommented, AppContext.cashInOutCommented);
                writeValue(SettingKeys.cashOutBeforeZReport, AppContext.cashOutBeforeZReport);
                writeValue(SettingKeys.additionalFunctionalityMask, AppContext.additionalFunctionalityMask);
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        /**
         * Only the additional-functionality mask field gets an input filter. Its text is limited
         * to what InputFilters.maskFilter accepts, while the other fields take any input.
         */
        @Override
        final void initViews() {
            ((EditText) findView(R.id.sadditionalFunctionalityMask)).setFilters(new InputFilter[]{InputFilters.maskFilter});
        }
    }
}
