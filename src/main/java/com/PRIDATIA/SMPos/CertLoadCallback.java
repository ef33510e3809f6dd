/*
 * After a file is picked, runs FiscalReportBase.installCertificate again with the owner's stored
 * arguments and the picked bytes as certificate data.
 */
package com.PRIDATIA.SMPos;

class CertLoadCallback extends Dialogs.DialogCallback {

    final CertFilePickCallback owner;

    CertLoadCallback(CertFilePickCallback _owner) {
        owner = _owner;
    }

    @Override
    void onButton1() {
        try {
            FiscalReportBase.installCertificate(owner.primary, owner.keyData, owner.password, (byte[]) secondaryValue, owner.callback);
        } catch (Exception ex1) {
        }
    }
}
