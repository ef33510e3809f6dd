package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Installing the fiscal signing key: on the settings' fiscal-server page the user types the key
 * password, taps "install key", picks the key file (PKCS#12 with a DSTU 4145 key), agrees to load
 * the certificate and picks it. The key must then load from where it was installed and sign a CMS
 * message that the program's parser verifies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalKeyInstallTest {

    @Test
    public void installedKeySignsAndTheSignatureVerifies() throws Exception {
        Application activity = FiscalKeys.openFiscalServerPage();
        FiscalKeys keys = new FiscalKeys("Cashier-1");
        List<Dialogs> before = FiscalKeys.dialogs(activity);

        FiscalKeys.install(activity, keys, "Cashier-1");

        List<Dialogs> shown = FiscalKeys.dialogs(activity);
        shown.removeAll(before);
        assertEquals("dialogs after the install", 1, shown.size());
        assertEquals(activity.getString(R.string.sec_certInstalled), FiscalKeys.text(shown.get(0)));
        File dat = new File(AppContext.getProfileDir(), AppContext.certFileName + "/dat");
        assertArrayEquals(keys.pfx, Files.readAllBytes(new File(dat, AppContext.certFileName).toPath()));
        assertArrayEquals(keys.certificate, Files.readAllBytes(new File(dat, AppContext.certFileName + "_sign.cer").toPath()));

        KeyStoreLoader ks = new KeyStoreLoader();
        FiscalReportBase.loadKeyStore(ks, true, "Cashier-1", false, false);
        KeyStoreLoader.CmsSigner signer = ks.newCmsSigner();
        byte[] check = "<?xml version=\"1.0\"?><CHECK>1</CHECK>".getBytes(StandardCharsets.UTF_8);
        signer.initSigning(check);
        byte[] signed = signer.buildSignedData().getEncoded();

        KeyStoreLoader.CmsSigner parser = new KeyStoreLoader().newCmsSigner();
        parser.parseInput(signed);
        assertArrayEquals(check, parser.getContentDigest());
        signed[signed.length - 5] ^= 1;
        try {
            new KeyStoreLoader().newCmsSigner().parseInput(signed);
            fail("a changed signature was accepted");
        } catch (Exception expected) {
            // the parser checks the signature
        }
    }
}
