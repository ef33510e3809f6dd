/*
 * Keeps the arguments of a paused certificate install; its onButton1 opens a file picker and hands
 * itself to CertLoadCallback, which resumes the install with the picked file.
 */
package com.PRIDATIA.SMPos;

class CertFilePickCallback extends Dialogs.DialogCallback {

    CertFilePickCallback(boolean _primary, byte[] keys, String _password, Dialogs.DialogCallback _callback) {
        primary = _primary;
        keyData = keys;
        password = _password;
        callback = _callback;
    }

    final boolean primary;
    final byte[] keyData;
    final String password;
    final Dialogs.DialogCallback callback;

    @Override
    void onButton1() {
        try {
            Dialogs.pickFile("*/*", new CertLoadCallback(this));
        } catch (Exception ex0) {
            Dialogs.showErrorFromException(ex0);
        }
    }
}
