/*
 * Checks a feature activation code and tells which optional features it unlocks. activate rebuilds
 * the expected code via makeHash from the number after the first signLength characters, compares
 * it case-insensitively, and stores a match in AppContext.activationCode, which each Feature then
 * tests against its own bit.
 */
package com.PRIDATIA.SMPos;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

final class ActivationKey {
        private String base = "ACTIVATION_SALT_PLACEHOLDER";
        // length of the hash part of a key
        private static int signLength = 8;

    /**
     * Expected code is the MD5 of the salt plus src in decimal, keeping the last signLength hex
     * digits, followed by src in hex padded with zeros to at least eight digits.
     */
    String makeHash(long src) throws NoSuchAlgorithmException {
        MessageDigest m;
        String res = base + src;
        m = MessageDigest.getInstance("MD5");
        byte[] binaryData = m.digest(res.getBytes());
        res = Hex.toHexString(binaryData);
        String orig = String.format("%8s", Long.toHexString(src)).replace(' ', '0');
        res = res.substring(res.length() - signLength, res.length()) + orig;
        return res;
    }

    public enum Feature {
        TabachnikGetAndDisplayDiscountInfo(1),
        TabachnikGetAndDisplayGoodsAlerts(1<<1),
        PetrikivkaLogECheck(1<<2),
        PetrikivkaKyivCard(1<<3);

        private final int flag;

        Feature(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
        /**
         * Needs at least 16 characters; e.g. a suffix "00000005" parses to 5, so the features with
         * flags 1 and 4 are active.
         */
        public boolean isActive() {
            return AppContext.activationCode != null
                    && AppContext.activationCode.length() >= ActivationKey.signLength * 2
                    && (Long.parseLong(AppContext.activationCode.substring(ActivationKey.signLength)) & getFlag()) > 0;
        }
    }

    void activate(String code) throws Exception {
        try {
            if (code != null && !code.isEmpty()) {
                if (code.length()<signLength*2)
                    throw new Exception("Невірний ключ");
                code = code.trim();
                String res = makeHash(Long.parseLong(code.substring(signLength)));
                if (!res.equalsIgnoreCase(code))
                    throw new Exception("Невірний ключ");
                AppContext.activationCode = code;
            }
        } catch (Exception ex) {
            // Any failure, a malformed number included, clears the stored code so every Feature
            // reads inactive.
            AppContext.activationCode = "";
            throw new Exception("Помилка активації додаткового функціоналу: " + ex.getLocalizedMessage());
        }
    }
}
