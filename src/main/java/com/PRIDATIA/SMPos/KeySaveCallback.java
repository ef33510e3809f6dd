/*
 * Keeps the arguments for SettingsFragment.decryptKeys: a side flag, two key arrays, a fallback
 * flag and preferences. onButton0 asks a yes/no question handled by KeyRetryCallback, which
 * decrypts again with these values. onButton1 increments ParamsTimeLong and, when primaryValue is
 * non-null, stores it as the client token under the prefix 0_ or 1_, chosen by primary.
 */
package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;

class KeySaveCallback extends Dialogs.DialogCallback {
    final boolean primary;
    final byte[] firstKey;
    final byte[] secondKey;
    final boolean fallback;
    final SharedPreferences prefs;
    
    KeySaveCallback(boolean fnt, byte[] fst, byte[] sec, boolean fll, SharedPreferences _prefs) {
        primary = fnt;
        firstKey = fst;
        secondKey = sec;
        fallback = fll;
        prefs = _prefs;
    }
    
    @Override
    void onButton0() {            
        KeyRetryCallback cb = new KeyRetryCallback(this);
        String hint = AppContext.getResourceString(R.string.sec_repeatKeyDownload);
        Dialogs.showChoiceYesNo(hint, cb);
    }
    
    @Override
    void onButton1() {
        try {
            String tokenUrl = (String)primaryValue;
            // A missing counter reads as 0, so the first save stores 1.
            long v = prefs.getLong("ParamsTimeLong", 0l);
            SharedPreferences.Editor pEd = prefs.edit();
            pEd.putLong("ParamsTimeLong", v + 1);
            if (null != tokenUrl)
                pEd.putString((primary ? "0_" : "1_") + SettingsFragment.SettingKeys.clClientToken.code, tokenUrl);
            pEd.apply();
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
};
