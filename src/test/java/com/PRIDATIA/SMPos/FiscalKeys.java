/*
 * Builds a DSTU 4145 key pair per instance, wraps the private key as PKCS#12 bytes, and makes a
 * matching self-signed certificate. Static helpers drive the settings UI to install them. install
 * writes both into the activity's cache directory and feeds them, key first and certificate
 * second, to the file pickers the program starts. pick answers each picker request. dialogs, last
 * and text read the added Dialogs fragments, so callers can compare what was shown before and
 * after.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.ua.UAObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.PKCS12Key;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.operator.ContentSigner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Test key material made with BouncyCastle: a DSTU 4145 key pair, a PKCS#12 file holding the
 * private key (little-endian, as Ukrainian key files keep it) in a password-protected key bag with
 * its key id, and a self-signed certificate for the key with that key id as its subject key id.
 * Also the user's steps that install such a key on the settings' fiscal-server page.
 */
final class FiscalKeys {
    /**
     * DER-encoded PFX holding only the encrypted key bag, with no certificate bag and no MacData
     * (null).
     */
    final byte[] pfx;
    /**
     * DER-encoded X.509 certificate whose subject key id equals the key bag's localKeyId.
     */
    final byte[] certificate;

    /**
     * The password encrypts the key bag; installing with a different password leaves the key
     * unreadable.
     */
    FiscalKeys(String password) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSTU4145", bc);
        generator.initialize(new ECGenParameterSpec("1.2.804.2.1.1.1.1.3.1.1.2.6"));
        KeyPair pair = generator.generateKeyPair();
        // The 20-byte SHA-1 of the encoded public key serves as both the localKeyId and the
        // subject key id.
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(pair.getPublic().getEncoded());

        PrivateKeyInfo info = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded());
        // toByteArray gives big-endian two's complement, possibly with a leading 0x00 sign byte.
        // Reversing it yields the little-endian order that the dstu4145le algorithm id below
        // declares.
        byte[] d = ((ECPrivateKey) pair.getPrivate()).getD().toByteArray();
        reverse(d);
        // A hand-built PKCS#8 body: version 0, the little-endian DSTU algorithm carrying the
        // generated key's curve parameters, and the reversed scalar as an octet string.
        byte[] keyBag = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0),
            new AlgorithmIdentifier(UAObjectIdentifiers.dstu4145le, info.getPrivateKeyAlgorithm().getParameters()),
            new DEROctetString(d)}).getEncoded();

        // A fixed salt and 1024 iterations; the same values must go into the PKCS12PBEParams
        // below, or a reader derives a different key.
        byte[] salt = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        Cipher cipher = Cipher.getInstance(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId(), bc);
        cipher.init(Cipher.ENCRYPT_MODE, new PKCS12Key(password.toCharArray(), false), new PBEParameterSpec(salt, 1024));
        EncryptedPrivateKeyInfo encrypted = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(
            PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new PKCS12PBEParams(salt, 1024)), cipher.doFinal(keyBag));
        DERSet attributes = new DERSet(new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
            new DERSet(new DEROctetString(keyId))}));
        // The shrouded key bag, with its localKeyId attribute, is wrapped as a data ContentInfo,
        // put in an authenticated safe, and wrapped as data again inside the Pfx.
        SafeBag bag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, encrypted, attributes);
        ContentInfo bags = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(bag).getEncoded()));
        AuthenticatedSafe safe = new AuthenticatedSafe(new ContentInfo[] {bags});
        pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(safe.getEncoded())), null).getEncoded();

        // GOST3411 digest with DSTU 4145 in little-endian form, matching the algorithm id that the
        // ContentSigner reports.
        final Signature signature = Signature.getInstance("GOST3411WITHDSTU4145LE", bc);
        signature.initSign(pair.getPrivate());
        final java.io.ByteArrayOutputStream signed = new java.io.ByteArrayOutputStream();
        // The certificate builder writes the to-be-signed bytes into the stream from
        // getOutputStream and then calls getSignature. The buffer is never cleared, so this signer
        // serves one certificate only.
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(UAObjectIdentifiers.dstu4145le);
            }

            public java.io.OutputStream getOutputStream() {
                return signed;
            }

            public byte[] getSignature() {
                try {
                    signature.update(signed.toByteArray());
                    return signature.sign();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        X500Name name = new X500Name("CN=Test cashier, O=Test shop");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity runs from one day (86400000 ms)
        // before now to one day after, so the certificate is valid while the test runs.
        certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
            new Date(now + 86400000L), name, pair.getPublic())
            .addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId))
            .build(signer).getEncoded();
    }

    /**
     * Swaps in place from both ends; a 33-byte array swaps 16 pairs and leaves the middle byte.
     */
    private static void reverse(byte[] b) {
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    /**
     * Overwrites any file of that name and returns it, so it can be handed to the picker.
     */
    static File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Starts the program and opens settings on the (first) fiscal-server page. */
    static Application openFiscalServerPage() {
        Application activity = AppHost.start();
        activity.findViewById(R.id.settingsbut).performClick();
        AppHost.settle();
        // The item at position 2 of the settings page list is clicked, with both the position and
        // the id set to 2.
        ListView pages = activity.findViewById(R.id.setlist);
        pages.performItemClick(null, 2, 2);
        AppHost.settle();
        return activity;
    }

    /** Types the password, taps "install key", picks the key, agrees to load the certificate and picks it. */
    static void install(Application activity, FiscalKeys keys, String password) throws Exception {
        // Key and certificate files go to the cache directory, and the picker results refer to
        // them by file Uri.
        File dir = activity.getCacheDir();
        ((EditText) activity.findViewById(R.id.fserver_keyPassword)).setText(password);
        activity.findViewById(R.id.fserver_installKey).performClick();
        AppHost.settle();
        pick(activity, write(dir, "Key-6.pfx", keys.pfx));

        // After the key is picked, the newest dialog must be the certificate prompt; its button 1
        // agrees, and pick then expects a second picker.
        Dialogs question = last(activity);
        assertEquals(activity.getString(R.string.sec_promtToLoadCert), text(question));
        question.getView().findViewById(R.id.btn_msgbox_1).performClick();
        AppHost.settle();
        pick(activity, write(dir, "Cert-6.cer", keys.certificate));
    }

    /** The system file picker the program started answers with the file; the Activity resumes. */
    static void pick(Activity activity, File file) {
        // Takes the next activity started for result and fails unless it is a GET_CONTENT request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause, deliver the result, then resume, the order of a real return from another
        // activity; settle then runs the queued work.
        instrumentation.callActivityOnPause(activity);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        instrumentation.callActivityOnResume(activity);
        AppHost.settle();
    }

    /**
     * Only fragments that are Dialogs and still added are listed, in fragment manager order. Each
     * call returns a new list, so callers may remove from it.
     */
    static List<Dialogs> dialogs(Activity activity) {
        List<Dialogs> list = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof Dialogs && f.isAdded()) {
                list.add((Dialogs) f);
            }
        }
        return list;
    }

    /**
     * Throws IndexOutOfBoundsException when no dialog is added.
     */
    static Dialogs last(Activity activity) {
        List<Dialogs> list = dialogs(activity);
        return list.get(list.size() - 1);
    }

    /**
     * Needs a dialog view that holds a windowText TextView.
     */
    static String text(Dialogs dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.windowText)).getText().toString();
    }
}
