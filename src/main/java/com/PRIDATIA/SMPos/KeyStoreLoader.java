/*
 * Loads a signer's DSTU 4145 private keys and X.509 certificates from a proprietary encrypted
 * container, a PFX file or a Java key store, and uses them to build and check CMS signed messages.
 * loadKeyStore is the entry point: it reads the file into memory, hands it to loadEncryptedKeys
 * (which forwards version 3 PFX data to loadPkcs12) or to loadTrustedKeys for .jks files, then
 * reads the _sign.cer and _crypt.cer files unless the container already supplied the sign
 * certificate. Each loader rebuilds PrivateKeyInfo structures in signKeyData and cryptKeyData,
 * turns them into signKey and cryptKey, and records the subject key identifiers that certificates
 * are matched against. CmsSigner, made through newCmsSigner, reads signKey and signCertificate
 * from the enclosing instance, so keys must be loaded before signing. saveKeyFiles writes files
 * under the names loadKeyStore later looks for.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.ua.UAObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.DSTU7564Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.jcajce.PKCS12Key;
import org.bouncycastle.jcajce.provider.asymmetric.dstu.KeyFactorySpi;
import org.bouncycastle.jcajce.provider.asymmetric.dstu.SignatureSpiLe;
import org.bouncycastle.jcajce.provider.symmetric.PBEPBKDF2;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jcajce.spec.PBKDF2KeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import lombok.SneakyThrows;

/**
 * Digital signature support functions
 */
final class KeyStoreLoader {
	boolean initialized = false;

	/**
	 * Package-private so CmsSigner.initSigning can default its signer certificate to it;
	 * loadTrustedKeys fills it from the JKS chain, otherwise loadCertificates reads it from the
	 * _sign.cer file, and loadKeyStore skips the .cer files when it is already set.
	 */
	X509Certificate signCertificate = null;
	private X509Certificate cryptCertificate = null;

	/**
	 * Set by the loaders from signKeyData; buildSignedData signs with it, and loadCertificates
	 * checks it against the sign certificate when it is non-null.
	 */
	private PrivateKey signKey = null;
	private PrivateKey cryptKey = null;

	/**
	 * Holds keyPfx or keyJks, set at the end of a successful loadEncryptedKeys or loadTrustedKeys;
	 * saveKeyFiles uses it to pick the key file name and to decide whether certificates are
	 * written separately.
	 */
	private int keyFormat = 0;
	/**
	 * Subject key identifiers taken from the key container; parseCertificate and the JKS chain
	 * scan compare certificate identifiers against them, and a null value turns off the check in
	 * parseCertificate.
	 */
	private byte[] signSki = null;
	private byte[] cryptSki = null;

	/**
	 * Rebuilt PrivateKeyInfo sequences: version 0, algorithm, and an OCTET STRING holding the key
	 * as a positive INTEGER. In loadPkcs12 a null signKeyData means the next shrouded key bag is
	 * the sign key, so the first bag found becomes the sign key and the second the crypt key.
	 */
	private ASN1Sequence signKeyData = null;
	private ASN1Sequence cryptKeyData = null;
	/**
	 * Holds the value of the signatureOid 2.6 attribute when a proprietary or JKS container
	 * carries one.
	 */
	private ASN1Sequence extraData = null;

	/**
	 * Algorithm OID of the sign key; loadPkcs12 and the 2.2 attribute handling reuse it as the
	 * algorithm of the crypt key, so it has to be read before the crypt key is built.
	 */
	private ASN1ObjectIdentifier encAlgorithm = null;

	/**
	 * Initial digestAlgorithm of every CmsSigner: an AlgorithmIdentifier SEQUENCE holding only
	 * digestGostOid, which createDigest maps to GOST 34.311.
	 */
	private static final ASN1Sequence defaultAlgorithm = new DERSequence(Oids.digestGostOid);

	/**
	 * Reads 4-byte integer from array
	 */
	private static final int readInt(byte[] buf, int idx) {
		// Assembles a big-endian int from four bytes; each shifted byte is masked because a
		// negative byte widens with sign bits. Example: bytes 00 00 01 02 give 0x102 = 258, and FF
		// FF FF FF give -1.
		return (((int) buf[idx++] << 24) & 0xFF000000) | (((int) buf[idx++] << 16) & 0xFF0000) | (((int) buf[idx++] << 8) & 0xFF00) | ((int) buf[idx] & 0xFF);
	}

	/**
	 * Converts BigInteger represented as byte array to ASN1Integer
	 */
	private static final ASN1Integer toPositiveInteger(byte[] buf) {
		// Key bytes must encode a positive INTEGER. A leading byte with its top bit set would read
		// as negative, so a zero byte is prepended: {0x80, 0x01} becomes {0x00, 0x80, 0x01}, value
		// 32769.
		if (buf[0] < 0) {
			byte[] t = new byte[buf.length + 1];
			t[0] = 0;
			System.arraycopy(buf, 0, t, 1, buf.length);
			buf = t;
		} else
			while (buf[0] == 0 && buf[1] >= 0) {
				// Drops one leading zero byte per pass while the byte after it keeps the value
				// positive: {0x00, 0x00, 0x05} becomes {0x05}, but {0x00, 0x80} stays as it is,
				// since dropping the zero would flip the sign.
				byte[] t = new byte[buf.length - 1];
				System.arraycopy(buf, 1, t, 0, buf.length - 1);
				buf = t;
			}
		return new ASN1Integer(buf);
	}

	/**
	 * Reads single certificate from file and returns X509Certificate object
	 * @param dir Path
	 * @param fileName File name
	 * @param ski Expected Subject Key Id or null if no matching required
	 */
	private final X509Certificate loadCertificate(File dir, String fileName, byte[] ski) throws Exception {
		// With a null dir the certificate comes from the app assets under cert/, otherwise from
		// dir; any failure to open is reported as the file-not-found message, and the original
		// exception is dropped.
		InputStream is = null;
		try {
			try {
				if (dir != null) {
					File signFile = new File(dir, fileName);
					is = new FileInputStream(signFile);
				} else
					is = AppContext.activity.getAssets().open("cert/" + fileName);
			}
			catch (Exception e) {
				throw new Exception(AppContext.getResourceString(R.string.sec_fileNotFound));
			}
			byte[] data;
			// The whole file is taken in one read sized by available() and then parsed from a byte
			// array, so the file is closed before parsing starts.
			data = new byte[is.available()];
			is.read(data);
			is.close();
			is = null;
			return parseCertificate(new ByteArrayInputStream(data), ski);
		}
		finally {
			// Closes the stream only when an exception left it open; the normal path has already
			// closed it and set it to null.
			if (is != null) {
				try { is.close(); }
				catch (Exception e2) { }
			}
		}
	}

	/**
	 * Parses one X.509 certificate and, when the certificate has a subject key identifier
	 * extension and ski is non-null, requires the two to agree; certificates without the extension
	 * are accepted unchecked.
	 */
	private final X509Certificate parseCertificate(InputStream is, byte[] ski) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);

		// check cert SKI
		byte[] rawSki = cert.getExtensionValue("2.5.29.14");
		if (rawSki == null)
			return cert;

		// Subject key ID matches?
		byte[] parsedCertSki = ((ASN1OctetString)ASN1Primitive.fromByteArray(((ASN1OctetString)ASN1Primitive.fromByteArray(rawSki)).getOctets())).getOctets();
		// getExtensionValue returns the extension wrapped in an OCTET STRING, so two OCTET STRING
		// layers are unwrapped to reach the raw identifier bytes. The comparison runs byte by byte
		// over the certificate's identifier length.
		if (ski != null) {
			for (int i = 0; i < parsedCertSki.length; i++)
				if (parsedCertSki[i] != ski[i])
					throw new Exception(AppContext.getResourceString(R.string.sec_badCertSKI));
		}
		return cert;
	}

	/**
	 * Loads certificates from file
	 * @param dir Path
	 * @param fileName File name
	 * @param signOnly Do not load crypt certificate
	 */
	private final void loadCertificates(File dir, String fileName, boolean signOnly) throws Exception {
		// Each certificate is checked against the matching private key when that key is already
		// loaded, so a certificate for another key fails here; every error is rewrapped with the
		// certificate-load message plus its cause.
		try {
			// Read signature certificate
			signCertificate = loadCertificate(dir, fileName + "_sign.cer", signSki);
			if (signKey != null)
				verifyKeyPair(signCertificate, signKey);
			// With signOnly the crypt certificate file is neither read nor required.
			if (signOnly)
				return;

			// Read crypt certificate
			cryptCertificate = loadCertificate(dir, fileName + "_crypt.cer", cryptSki);
			if (cryptKey != null)
				verifyKeyPair(cryptCertificate, cryptKey);
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_certLoadError) + " - " + StringUtils.errorMessage(e));
		}
	}

	/**
	 * Loads single PFX file
	 * @param psw Password
	 */
	@SneakyThrows
	private final void loadPkcs12(InputStream is, String psw, boolean signOnly) {
		// loadEncryptedKeys has already consumed the stream to read the version, so it is rewound;
		// with the ByteArrayInputStream that loadKeyStore builds, reset returns to the first byte.
		is.reset();

		// Progress marker reported in the error message when parsing fails, so a bad file can be
		// traced to the failing step; stage 5 is set just before the password-based decryption, so
		// failures there add a wrong-password hint.
		int stage = 0;

		try {
			ContentInfo[] items = null;
			ASN1Primitive data = new ASN1InputStream(is).readObject();
			Pfx ci = Pfx.getInstance(data);
			ContentInfo ai = ci.getAuthSafe();
			Vector certs = new Vector();
			KeyFactorySpi keyParser = new KeyFactorySpi();
			stage = 1;
			// Only an authSafe of type data is walked; its octets decode to an AuthenticatedSafe
			// whose ContentInfo items each hold a SafeContents sequence.
			if (ai.getContentType().equals(PKCSObjectIdentifiers.data)) {
				ASN1OctetString doct = (ASN1OctetString) ai.getContent();
				AuthenticatedSafe d = AuthenticatedSafe.getInstance(new ASN1InputStream(doct.getOctets()).readObject());
				items = d.getContentInfo();
				stage = 2;
				for (int k = 0; k < items.length; k++) {
					// Unencrypted data items are scanned for shrouded key bags; encryptedData
					// items are passed over without notice and any other type is only printed.
					if (items[k].getContentType().equals(PKCSObjectIdentifiers.data)) {
						stage = 3;
						ASN1Sequence ss = ASN1Sequence.getInstance(new ASN1InputStream(ASN1OctetString.getInstance(items[k].getContent()).getOctets()).readObject());
						for (int h = 0; h < ss.size(); h++) {
							stage = 4;
							SafeBag sasn = SafeBag.getInstance(ss.getObjectAt(h));
							if (sasn.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
								stage = 5;
								EncryptedPrivateKeyInfo eifCipher = EncryptedPrivateKeyInfo.getInstance(sasn.getBagValue());
								// Decrypts the bag with the password and parses the result as a
								// key SEQUENCE whose element 1 is the algorithm and element 2 the
								// key OCTET STRING. The final false is passed on to PKCS12Key.
								ASN1Sequence keyBag = (ASN1Sequence) ASN1Primitive.fromByteArray(decryptWithPbe(eifCipher.getEncryptionAlgorithm(), eifCipher.getEncryptedData(), psw.toCharArray(), false));

								byte[] keyId = null;
								// The localKeyId attribute, when present, becomes the expected
								// subject key identifier of the matching certificate; malformed
								// attributes are ignored and leave keyId null.
								if (sasn.getBagAttributes() != null) {
									stage = 5;
									try {
										Enumeration e = sasn.getBagAttributes().getObjects();
										while (e.hasMoreElements()) {
											ASN1Sequence bbb = (ASN1Sequence) e.nextElement();
											if (bbb.size() == 2) {
												ASN1Encodable aaa = bbb.getObjectAt(0);
												if (aaa instanceof ASN1ObjectIdentifier && ((ASN1ObjectIdentifier) aaa).equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
													ASN1Set cc = (ASN1Set) bbb.getObjectAt(1);
													stage = 6;
													keyId = ((ASN1OctetString) cc.getObjectAt(0)).getOctets();
												}
											}
										}
									}
									catch (Exception e) {
									}
								}

								// The first key bag becomes the sign key; a later bag fills the
								// crypt key once, and only without signOnly.
								if (signKeyData == null) {
									stage = 7;

									ASN1Sequence alg = (ASN1Sequence) keyBag.getObjectAt(1);
									encAlgorithm = (ASN1ObjectIdentifier) alg.getObjectAt(0);
									// Only little-endian DSTU 4145 keys are accepted as the sign
									// key; any other algorithm ends loading with a CryptoException
									// whose message is kept.
									if (encAlgorithm.equals(UAObjectIdentifiers.dstu4145le)) {
										// KEY DATA
										ASN1OctetString encKey = (ASN1OctetString) keyBag.getObjectAt(2);
										byte[] encKeyData = encKey.getOctets();

										// Create standard SEQUENCE
										// x509Key
										ASN1EncodableVector v2 = new ASN1EncodableVector();
										v2.add(new ASN1Integer(0L));
										v2.add(alg);

										// Convert array to BigInteger format
										StringUtils.reverseBytes(encKeyData);
										// The key is stored least significant byte first, so it is
										// reversed to big-endian before becoming an INTEGER: bytes
										// 01 02 become 02 01, value 0x0201.
										ASN1Integer x509KeyData = toPositiveInteger(encKeyData);
										v2.add(new DEROctetString(x509KeyData.getEncoded()));

										signKeyData = new DERSequence(v2);

										// Create key object
										stage = 8;
										signKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(signKeyData));
										stage = 9;
										signSki = keyId;
										// With signOnly, scanning of this SafeContents stops here;
										// bags in later items are still decrypted but fall through
										// both branches.
										if (signOnly)
											break;
									}
									else {
										// Unable to use that key algorithm in Java
										throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + encAlgorithm.toString());
									}
								}
								else if (cryptKeyData == null && !signOnly) {
									ASN1OctetString encKey = (ASN1OctetString) keyBag.getObjectAt(2);
									byte[] encKeyData = encKey.getOctets();
									// A key bag of version 0 has the nested parameters in its
									// element 1 rebuilt as DER sequences and octet strings, then a
									// new PrivateKeyInfo is built with encAlgorithm from the sign
									// key; unlike the sign key, these key bytes are not reversed.
									if (((ASN1Integer) keyBag.getObjectAt(0)).getValue().equals(BigInteger.ZERO)) {
										// Rebuild key info from the nested key structure
										ASN1Sequence privKey = (ASN1Sequence) ((ASN1Sequence) keyBag.getObjectAt(1)).getObjectAt(1);
										ASN1EncodableVector pkInfo = new ASN1EncodableVector();
										ASN1Encodable[] keyItems = privKey.toArray();
										ASN1Encodable[] intParams = ((ASN1Sequence) keyItems[0]).toArray();
										ASN1Encodable[] fields = ((ASN1Sequence) intParams[0]).toArray();
										// When the second field is itself a SEQUENCE it is
										// re-encoded as a DER sequence, and the enclosing arrays
										// are rebuilt into new sequences so the change reaches
										// privKey.
										if (fields[1] instanceof ASN1Sequence) {
											ASN1Encodable[] flds = ((ASN1Sequence) fields[1]).toArray();
											fields[1] = new DERSequence(flds);
											intParams[0] = new DERSequence(fields);
										}

										// Re-wrap octet strings
										intParams[2] = new DEROctetString(((ASN1OctetString) intParams[2]).getOctets());
										intParams[4] = new DEROctetString(((ASN1OctetString) intParams[4]).getOctets());

										keyItems[0] = new DERSequence(intParams);
										privKey = new DERSequence(keyItems);

										pkInfo.add(encAlgorithm);
										pkInfo.add(privKey);
										ASN1Sequence x509Key = new DERSequence(pkInfo);

										ASN1EncodableVector v2 = new ASN1EncodableVector();
										v2.add(new ASN1Integer(0L));
										v2.add(x509Key);

										// Convert array to BigInteger format
										ASN1Integer x509KeyData = toPositiveInteger(encKeyData);
										v2.add(new DEROctetString(x509KeyData.getEncoded()));

										cryptKeyData = new DERSequence(v2);
									}
									else {
										// Other versions keep the bag's first two elements as they
										// are and only convert the key OCTET STRING to INTEGER
										// form.
										ASN1EncodableVector v2 = new ASN1EncodableVector();
										v2.add(keyBag.getObjectAt(0));
										v2.add(keyBag.getObjectAt(1));
										ASN1Integer x509KeyData = toPositiveInteger(encKeyData);
										v2.add(new DEROctetString(x509KeyData.getEncoded()));

										cryptKeyData = new DERSequence(v2);
									}
									stage = 10;

									// Create key object
									cryptKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(cryptKeyData));

									stage = 11;
									cryptSki = keyId;
								}
							}
						}
					}
					else if (!items[k].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
						System.out.println("extra " + items[k].getContentType().getId());
					}
				}
			}

			// A PFX without a usable shrouded key bag ends here, and the resulting exception is
			// reported with stage 12.
			stage = 12;

			// Validate what key is available in stream
			if (signKey == null)
				throw new Exception("No key");
		}
		catch (CryptoException e) {
			// A CryptoException carries an unsupported-algorithm message and passes through
			// unchanged; every other failure is replaced by the invalid-format message with the
			// stage number.
			throw e;
		}
		catch (Exception e) {
			String msg = AppContext.getResourceString(R.string.sec_invalidKeyFileFormat) + " " + stage;
			if (stage == 5)
				msg += "\n" + AppContext.getResourceString(R.string.sec_probablyWrongPassword);
			throw new Exception(msg);
		}
	}

	/**
	 * Decrypts password-protected key bag
	 * @param dataBytes Encrypted data
	 */
	private final byte[] decryptWithPbe(AlgorithmIdentifier ai, byte[] dataBytes, char[] password, boolean wrongPkcs12Zero) throws CryptoException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		// Holds the decrypted DER bytes; for an algorithm that is neither a PKCS#12 PBE id nor
		// PBES2, neither branch runs and null is returned.
		byte[] derEncodedBytes = null;
		// The ciphers and key factories below are looked up by OID in the BouncyCastle provider
		if (!(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider)) {
			// A provider registered under the BouncyCastle name but of another class is replaced
			// by this library's provider at the highest priority.
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}
		ASN1ObjectIdentifier algId = ai.getAlgorithm();
		// PKCS#12 PBE: salt and iteration count come from the parameters, the password is wrapped
		// as a PKCS12Key, and the cipher is found by the algorithm OID.
		if (algId.on(PKCSObjectIdentifiers.pkcs_12PbeIds)) {
			PKCS12PBEParams pbeParams = PKCS12PBEParams.getInstance(ai.getParameters());
			PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue());
			Cipher cipher = Cipher.getInstance(algId.getId());
			Key pbeKey = new PKCS12Key(password, wrongPkcs12Zero);
			cipher.init(Cipher.DECRYPT_MODE, pbeKey, defParams);
			byte[] keyBytes = cipher.doFinal(dataBytes);
			derEncodedBytes = keyBytes;
		}
		else if (algId.equals(PKCSObjectIdentifiers.id_PBES2)) {
			// PBES2: a PBKDF2-style derivation produces a 256-bit key from the password, and the
			// encryption scheme then decides the cipher.
			PBES2Parameters pbeParams = PBES2Parameters.getInstance(ai.getParameters());
			PBKDF2Params gostParams = PBKDF2Params.getInstance(pbeParams.getKeyDerivationFunc().getParameters());
			AlgorithmIdentifier.getInstance(pbeParams.getEncryptionScheme());

			// Create key generator
			SecretKey genKey;
			// Built-in key derivation for PKCSObjectIdentifiers.id_PBKDF2, otherwise looked up by OID. Both derive a
			// 256-bit key from the password, salt and iteration count.
			if (pbeParams.getKeyDerivationFunc().getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
				KdfSpi keyFact = new KdfSpi();
				// A default PRF uses a plain PBEKeySpec; otherwise the PRF identifier from the
				// parameters goes into a PBKDF2KeySpec.
				if (gostParams.isDefaultPrf())
					genKey = keyFact.engineGenerateSecret(new PBEKeySpec(password, gostParams.getSalt(), gostParams.getIterationCount().intValue(), 256));
				else
					genKey = keyFact.engineGenerateSecret(new PBKDF2KeySpec(password, gostParams.getSalt(), gostParams.getIterationCount().intValue(), 256, gostParams.getPrf()));
			}
			else {
				SecretKeyFactory keyFact;
				try {
					// Other key derivation OIDs are looked up by id, and a failed lookup becomes a
					// CryptoException naming the OID.
					keyFact = SecretKeyFactory.getInstance(pbeParams.getKeyDerivationFunc().getAlgorithm().getId());
				}
				catch (Exception e) {
					throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + pbeParams.getKeyDerivationFunc().getAlgorithm().getId());
				}
				if (gostParams.isDefaultPrf())
					genKey = keyFact.generateSecret(new PBEKeySpec(password, gostParams.getSalt(), gostParams.getIterationCount().intValue(), 256));
				else
					genKey = keyFact.generateSecret(new PBKDF2KeySpec(password, gostParams.getSalt(), gostParams.getIterationCount().intValue(), 256, gostParams.getPrf()));
			}
			// The gostSignatureOid scheme is decrypted by CipherSpi directly; its parameters are
			// either a bare IV OCTET STRING or Gost28147Params carrying an explicit S-box or a
			// named parameter set.
			if (pbeParams.getEncryptionScheme().getAlgorithm().equals(Oids.gostSignatureOid)) {
				CipherSpi cip = new CipherSpi();
				AlgorithmParameterSpec algSpec;
				ASN1Encodable pp = pbeParams.getEncryptionScheme().getParameters();
				if (pp instanceof ASN1OctetString) {
					byte[] iv = ASN1OctetString.getInstance(pp).getOctets();
					algSpec = new IvParameterSpec(iv);
					cip.engineInit(Cipher.DECRYPT_MODE, genKey, algSpec, new SecureRandom());
				}
				else {
					Gost28147Params p = Gost28147Params.getInstance(pp);
					byte[] s = p.getSBox();
					if (s != null) {
						cip.engineInit(Cipher.DECRYPT_MODE, genKey, new GOST28147ParameterSpec(s, p.getIV()), new SecureRandom());
					}
					else {
						algSpec = new GOST28147ParameterSpec(p.getEncryptionParamSet(), p.getIV());
						cip.engineInit(Cipher.DECRYPT_MODE, genKey, algSpec, new SecureRandom());
					}
				}
				// Decrypts in one call into a buffer sized by engineGetOutputSize for the whole
				// input, and that buffer is returned as the DER bytes.
				byte[] tempBuf = new byte[cip.engineGetOutputSize(dataBytes.length)];
				byte[] keyBytes = new byte[cip.engineDoFinal(dataBytes, 0, dataBytes.length, tempBuf, 0)];
				derEncodedBytes = tempBuf;
			}
			else {
				Cipher cipher;
				try {
					// Any other scheme is found by OID through the provider, and an unknown OID
					// becomes a CryptoException; its parameters are read the same way as for
					// CipherSpi.
					cipher = Cipher.getInstance(pbeParams.getEncryptionScheme().getAlgorithm().getId());
				}
				catch (Exception e) {
					throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + pbeParams.getEncryptionScheme().getAlgorithm().getId());
				}
				// Init algorithm parameters
				AlgorithmParameterSpec algSpec;
				ASN1Encodable pp = pbeParams.getEncryptionScheme().getParameters();
				if (pp instanceof ASN1OctetString) {
					byte[] iv = ASN1OctetString.getInstance(pp).getOctets();
					algSpec = new IvParameterSpec(iv);
					cipher.init(Cipher.DECRYPT_MODE, genKey, algSpec);
				}
				else {
					Gost28147Params p = Gost28147Params.getInstance(pp);
					byte[] s = p.getSBox();
					if (s != null) {
						cipher.init(Cipher.DECRYPT_MODE, genKey, new GOST28147ParameterSpec(s, p.getIV()));
					}
					else {
						algSpec = new GOST28147ParameterSpec(p.getEncryptionParamSet(), p.getIV());
						cipher.init(Cipher.DECRYPT_MODE, genKey, algSpec);
					}
				}
				// Decrypt
				byte[] keyBytes = cipher.doFinal(dataBytes);
				derEncodedBytes = keyBytes;
			}
		}
		return derEncodedBytes;
	}

	/**
	 * Loads keys from key file
	 * @param psw Password
	 * @param signOnly Do not load crypt key and certificate
	 */
	final void loadKeyStore(File dir, String fileName, String psw, boolean signOnly) throws Exception {
		// keyStoreType = 0 - encrypted key or PFX
		// keyStoreType = 1 - JKS
		int keyStoreType = 0;
		// The file named fileName is read as an encrypted key or PFX; when it does not exist,
		// fileName.jks is read as a Java key store instead. A null dir reads from the assets under
		// cert/ and always uses the first kind.
		InputStream is = null;
		try {
			try {
				// Read key store contents from input stream
				try {
					if (dir != null) {
						File signFile = new File(dir, fileName);
						if (!signFile.exists()) {
							signFile = new File(dir, fileName + ".jks");
							keyStoreType = 1;
						}
						is = new FileInputStream(signFile);
						// The file is copied into a ByteArrayInputStream so loadPkcs12 can rewind
						// it after the version check.
						byte[] data = new byte[is.available()];
						is.read(data);
						is.close();
						is = new ByteArrayInputStream(data);
					}
					else
						is = AppContext.activity.getAssets().open("cert/" + fileName);
				}
				catch (Exception e) {
					throw new Exception(AppContext.getResourceString(R.string.sec_fileNotFound));
				}
				switch (keyStoreType) {
				case 0:
					loadEncryptedKeys(is, psw, signOnly);
					break;
				case 1:
					loadTrustedKeys(is, psw, signOnly);
					break;
				}

				is.close();
			}
			catch (Exception e) {
				// Any loader failure is rewrapped with the key-load message and its cause.
				throw new Exception(AppContext.getResourceString(R.string.sec_keyLoadError) + " - " + StringUtils.errorMessage(e));
			}
			// The JKS loader fills signCertificate from the key store's chain, so the .cer files
			// are read only when it is still null.
			if (signCertificate != null) {
				// Certificate is already loaded
				return;
			}
		}
		finally {
			if (is != null) {
				try { is.close(); }
				catch (Exception e) { }
			}
		}
		// Reached only after the stream is closed in finally; the certificate files are named
		// fileName_sign.cer and fileName_crypt.cer.
		loadCertificates(dir, fileName, signOnly);
	}

	/**
	 * Creates x509Certificate object from stream.
	 */
	final X509Certificate readCertificate(InputStream is, boolean signCert) throws Exception {
		// Read certificate
		return parseCertificate(is, signCert ? signSki : cryptSki);
	}

	/**
	 * Loads DS key from encrypted key container into memory
	 * @param psw Password for key encryption
	 * @param signOnly Do not load crypt key
	 */
	@SneakyThrows
	final void loadEncryptedKeys(InputStream is, String psw, boolean signOnly) {
		// This S-box is shared by the password hash, the block cipher and the MAC below.
		byte[] sBox = CipherTables.sBox;
		ASN1Sequence sets;
		int version = 0;
		try {
			sets = (ASN1Sequence) new ASN1InputStream(is).readObject();
			ASN1Encodable verItem = (ASN1Encodable) sets.getObjectAt(0);
			// A PFX starts with an INTEGER version, 3 for PFX data; the proprietary container
			// starts with an algorithm SEQUENCE, which leaves version at 0.
			if (verItem instanceof ASN1Integer) {
				version = ((ASN1Integer) verItem).intValueExact();
			}
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidKeyFileFormat));
		}
		// PFX data is handed to loadPkcs12, which rewinds and rereads the stream.
		if (version == 3) {
			loadPkcs12(is, psw, signOnly);
			return;
		}
		byte[] encKey;
		byte[] keyMac;
		byte[] initVector;
		try {
			sets.getObjectAt(1);
			encKey = ((ASN1OctetString)sets.getObjectAt(1)).getOctets();

			// The algorithm must be signatureOid branch 1.2, with parameters holding a MAC value
			// and an IV.
			ASN1Sequence encAlg = (ASN1Sequence)sets.getObjectAt(0);
			if (!((ASN1ObjectIdentifier) encAlg.getObjectAt(0)).equals(Oids.signatureOid.branch("1.2")))
				throw new Exception("1");

			// Init parameters
			ASN1Sequence encParams = (ASN1Sequence) encAlg.getObjectAt(1);
			keyMac = ((ASN1OctetString) encParams.getObjectAt(0)).getOctets();
			initVector = ((ASN1OctetString) encParams.getObjectAt(1)).getOctets();
			// The IV must be shorter than one 8-byte block and, appended to the encrypted key,
			// must fill whole blocks: 60 key bytes plus a 4-byte IV give 64 bytes, 8 blocks, while
			// 60 plus 3 is rejected.
			if (initVector.length >= 8 || (encKey.length + initVector.length) % 8 != 0)
				throw new Exception("2");
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidKeyFileFormat));
		}

		// Create key: GOST 34.311 hash of the password, then of the hash itself
		Digest ts = new GOST3411Digest(sBox);
		byte[] eKey = new byte[32];
		// The password is encoded with AppContext.defaultCharset, so the same password under
		// another charset gives another key.
		byte[] p = psw.getBytes(AppContext.defaultCharset);
		// This round plus the 9999 in the loop below make 10000 rounds before the 32-byte key
		// is read.
		ts.update(p, 0, p.length);
		ts.doFinal(eKey, 0);

		// Repeat the derivation round, result key length is 32 bytes
		for (int i = 0; i < 9999; i++) {
			ts.update(eKey, 0, eKey.length);
			ts.doFinal(eKey, 0);
		}

		// Load full key stream
		byte[] fullKeyStream = new byte[encKey.length + initVector.length];
		// The IV is appended as the tail of the ciphertext, so it is decrypted as part of the last
		// block.
		System.arraycopy(encKey, 0, fullKeyStream, 0, encKey.length);
		if (initVector.length > 0)
			System.arraycopy(initVector, 0, fullKeyStream, encKey.length, initVector.length);

		GOST28147Engine engine = new GOST28147Engine();
		KeyParameter key = new KeyParameter(eKey);
		ParametersWithSBox pp = new ParametersWithSBox(key, sBox);
		// Decrypts in place one 8-byte block at a time with the 32-byte key and no chaining; the
		// length check above rules out a partial block.
		engine.init(false, pp);
		int blockSize = fullKeyStream.length / 8;
		for (int i = 0; i < blockSize; i++)
			engine.processBlock(fullKeyStream, i * 8, fullKeyStream, i * 8);

		// Check MAC
		System.arraycopy(fullKeyStream, 0, encKey, 0, encKey.length);
		// The plaintext key was copied back into encKey first because the MAC is written over the
		// start of fullKeyStream. The MAC covers the decrypted key and IV tail, and only its first
		// 4 bytes are compared; a mismatch means the password was wrong.
		GOST28147Mac mac = new GOST28147Mac();
		mac.init(pp);
		mac.update(fullKeyStream, 0, fullKeyStream.length);
		mac.doFinal(fullKeyStream, 0);
		if (fullKeyStream[0] != keyMac[0] || fullKeyStream[1] != keyMac[1] || fullKeyStream[2] != keyMac[2] || fullKeyStream[3] != keyMac[3])
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidPassword));

		// Decode further
		sets = (ASN1Sequence) ASN1Primitive.fromByteArray(encKey);
		// The decrypted key is a SEQUENCE whose element 1 is the algorithm, element 2 the key
		// OCTET STRING and element 3 a tagged attribute list.
		ASN1Sequence prefix = (ASN1Sequence) sets.getObjectAt(1);
		// Check crypt algorithm is supported
		encAlgorithm = (ASN1ObjectIdentifier) prefix.getObjectAt(0);
		if (!encAlgorithm.equals(UAObjectIdentifiers.dstu4145le)) {
			// Unable to use that key algorithm in Java
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + encAlgorithm.toString());
		}
		try {
			// KEY DATA
			// Create standard SEQUENCE
			// x509Key
			ASN1EncodableVector v2 = new ASN1EncodableVector();
			v2.add(new ASN1Integer(0L));
			v2.add(prefix);

			ASN1OctetString encKeyData = (ASN1OctetString) sets.getObjectAt(2);
			byte[] encKeyData2 = encKeyData.getOctets();

			// Convert array to BigInteger format
			StringUtils.reverseBytes(encKeyData2);
			// Key bytes are reversed to big-endian before INTEGER conversion, as in loadPkcs12.
			ASN1Integer x509KeyData = toPositiveInteger(encKeyData2);

			v2.add(new DEROctetString(x509KeyData.getEncoded()));

			signKeyData = new DERSequence(v2);
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedFileFormat));
		}
		// Parse key attributes
		ASN1Sequence pke = (ASN1Sequence) ((ASN1TaggedObject) sets.getObjectAt(3)).getBaseObject().toASN1Primitive();
		// Attributes are (OID, SET) pairs under signatureOid 2.x: 2.1 and 2.5 give the sign and
		// crypt identifiers, 2.3 the crypt key bits, 2.2 the crypt key parameters and 2.6
		// extraData. Since 2.2 builds the crypt key from the 2.3 bytes, 2.3 must come first,
		// otherwise the key is null and the file is reported as unsupported.
		byte[] privExchKeyData = null;
		try {
			for (int i = 0; i < pke.size(); i++) {
				ASN1Sequence entry = (ASN1Sequence) pke.getObjectAt(i);
				if (entry.size() == 2) {
					ASN1ObjectIdentifier iid = (ASN1ObjectIdentifier) entry.getObjectAt(0);
					if (iid.equals(Oids.signatureOid.branch("2.1")))
						signSki = ((ASN1OctetString) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getOctets();
					else if (iid.equals(Oids.signatureOid.branch("2.5")))
						cryptSki = ((ASN1OctetString) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getOctets();
					else if (iid.equals(Oids.signatureOid.branch("2.3"))) {
						privExchKeyData = ((ASN1BitString)((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getBytes();
						// Reverse bit order in each byte
						for (int j = 0; j < privExchKeyData.length; j++) {
							byte q = privExchKeyData[j];
							// Mirrors the bit order inside the byte: bit 0 trades places with bit
							// 7, bit 1 with bit 6 and so on, so 0x06 becomes 0x60 and 0x01 becomes
							// 0x80.
							privExchKeyData[j] = (byte) (((q << 7) & 0x80) | ((q >> 7) & 1) | ((q >> 5) & 2) | ((q >> 3) & 4) | ((q >> 1) & 8) | ((q << 1) & 0x10) | ((q << 3) & 0x20) | ((q << 5) & 0x40));
						}
						// After the bits, the byte order is reversed too, which gives big-endian
						// bytes.
						StringUtils.reverseBytes(privExchKeyData);
						toPositiveInteger(privExchKeyData);
					}
					else if (iid.equals(Oids.signatureOid.branch("2.2"))) {
						ASN1Sequence privExchKeyData2 = (ASN1Sequence) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0);

						ASN1Sequence keyParam = privExchKeyData2;
						ASN1EncodableVector v2 = new ASN1EncodableVector();
						ASN1Encodable[] items = keyParam.toArray();
						ASN1Encodable[] items2 = ((ASN1Sequence) items[0]).toArray();
						ASN1Encodable[] items3 = ((ASN1Sequence) items2[0]).toArray();
						// When the second item is a SEQUENCE, its first and third items trade
						// places, and the enclosing arrays are rebuilt so the change reaches
						// keyParam.
						if (items3[1] instanceof ASN1Sequence) {
							ASN1Encodable[] fields = ((ASN1Sequence) items3[1]).toArray();
							ASN1Encodable t = fields[0];
							fields[0] = fields[2];
							fields[2] = t;
							items3[1] = new DERSequence(fields);
							items2[0] = new DERSequence(items3);
						}

						// Replace negative integer to positive
						items2[2] = new DEROctetString(StringUtils.reverseBytes(((ASN1OctetString) items2[2]).getOctets()));
						// The OCTET STRINGs at positions 2 and 4 are reversed in byte order before
						// being wrapped again.
						items2[4] = new DEROctetString(StringUtils.reverseBytes(((ASN1OctetString) items2[4]).getOctets()));

						items[0] = new DERSequence(items2);
						keyParam = new DERSequence(items);

						// The crypt key reuses encAlgorithm, already checked as the sign key's
						// algorithm.
						v2.add(encAlgorithm);
						v2.add(keyParam);
						ASN1Sequence x509Key = new DERSequence(v2);

						ASN1EncodableVector v3 = new ASN1EncodableVector();
						v3.add(new ASN1Integer(0L));
						v3.add(x509Key);

						ASN1Integer x509KeyData = toPositiveInteger(privExchKeyData);
						v3.add(new DEROctetString(x509KeyData.getEncoded()));
						cryptKeyData = new DERSequence(v3);
					}
					else if (iid.equals(Oids.signatureOid.branch("2.6"))) {
						extraData = (ASN1Sequence) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0);
					}
				}
			}

			// Checks after the scan: the crypt key and its identifier are required unless
			// signOnly, the sign identifier always; each failure is reported as an unsupported
			// format.
			if (!signOnly && cryptKeyData == null)
				throw new Exception("1");
			if (signSki == null)
				throw new Exception("2");
			if (!signOnly && cryptSki == null)
				throw new Exception("3");
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedFileFormat));
		}

		// Create key object
		KeyFactorySpi keyParser = new KeyFactorySpi();
		// Key objects are built only after every check passed, so a rejected file leaves signKey
		// and cryptKey as they were.
		signKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(signKeyData));

		if (!signOnly)
			cryptKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(cryptKeyData));

		keyFormat = KeyStoreLoader.keyPfx;
	}

	/**
	 * Loads DS key from Java Key Store into memory
	 * @param psw Password for key encryption
	 * @param signOnly Do not load crypt key and certificate
	 */
	@SneakyThrows
	final void loadTrustedKeys(InputStream is, String psw, boolean signOnly) {
		// Layout read here: an 8-byte header, an entry count, then entries tagged 1 for a private
		// key and 2 for a trusted certificate; all integers are big-endian.
		byte buf[] = new byte[8];
		byte encKey[] = null;
		ArrayList certs = new ArrayList();

		// Read header
		try {
			is.read(buf);
			// The header's first int must be 0xFEEDFEED and the second 2; anything else is
			// rejected as an invalid format.
			if (readInt(buf, 0) != 0xFEEDFEED || readInt(buf, 4) != 2)
				throw new Exception("1");

			// Read chains
			is.read(buf, 0, 4);
			int n = readInt(buf, 0);
			for (int a = 0; a < n; a++) {
				is.read(buf, 0, 4);
				int t = readInt(buf, 0);
				// A private key entry holds an alias, 8 skipped bytes, the protected key block
				// whose first 24 bytes are skipped, then the chain certificates; only the first
				// such entry is used, since the loop breaks after it.
				if (t == 1) {
					String keyAlgorithm = readShortString(is);
					is.read(buf, 0, 8);
					byte[] data = readBlock(is);

					// Encrypted contents
					encKey = new byte[data.length - 24];
					System.arraycopy(data, 24, encKey, 0, data.length - 24);

					// Read certificates
					is.read(buf, 0, 4);
					int n2 = readInt(buf, 0);
					// A count of 0 or above 10 reads no certificates, which leaves certs empty so
					// the certificate check below fails.
					if (n2 != 0 && n2 <= 10) {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						for (int c = 0; c < n2; c++) {
							String type = readShortString(is);
							byte[] encoded = readBlock(is);
							if (type.contentEquals("X.509"))
								certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded)));
						}
					}

					break;
				}
				else if (t == 2) {
					// Trusted certificate entries are read past and discarded so a later key entry
					// can be reached.
					String k = readShortString(is);
					is.read(buf, 0, 8);
					readShortString(is);
					byte[] v = readBlock(is);
				}
				else
					throw new Exception("2");
			}
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidKeyFileFormat));
		}

		// Parse keys
		byte[] pswBuf = (psw).getBytes("UTF-16BE");
		// The protected key is 20 bytes of salt, the encrypted key, and a 20-byte SHA-1 check
		// value; the password is taken as UTF-16BE bytes.
		byte[] iv = new byte[20];
		System.arraycopy(encKey, 0, iv, 0, 20);

		byte[] enc = new byte[encKey.length - 40];
		System.arraycopy(encKey, 20, enc, 0, encKey.length - 40);
		byte[] source = new byte[20];
		System.arraycopy(encKey, encKey.length - 20, source, 0, 20);

		// Java Keystore custom encryption
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		int p = 0;
		// Each round hashes the password and then the previous digest (the salt in the first
		// round) and XORs the 20-byte result into the next bytes; a 45-byte key takes three rounds
		// of 20, 20 and 5 bytes. The loop exits right after hashing the password once more, so the
		// check value is SHA-1 of the password followed by the decrypted key.
		while (true) {
			digest.update(pswBuf);
			if (p >= enc.length)
				break;
			digest.update(iv);
			iv = digest.digest();
			for (int i = 0; i < iv.length && p < enc.length; i++, p++)
				enc[p] ^= iv[i];
		}
		digest.update(enc);
		byte[] out = digest.digest();

		// Compare result hash with source
		for (int c = 0; c < out.length; c++)
			if (out[c] != source[c])
				throw new Exception(AppContext.getResourceString(R.string.sec_invalidPassword));

		// Parse keys
		ASN1Sequence sets;
		try {
			sets = (ASN1Sequence) ASN1Primitive.fromByteArray(enc);
			ASN1Sequence prefix = (ASN1Sequence) sets.getObjectAt(1);

			// Check crypt algorithm is supported
			encAlgorithm = (ASN1ObjectIdentifier) prefix.getObjectAt(0);
			// Same rebuild as the proprietary container: only DSTU 4145 little-endian keys,
			// reversed into big-endian INTEGER form.
			if (encAlgorithm.equals(UAObjectIdentifiers.dstu4145le)) {
				// KEY DATA
				// Create standard SEQUENCE
				// x509Key
				ASN1EncodableVector v2 = new ASN1EncodableVector();
				v2.add(new ASN1Integer(0L));
				v2.add(prefix);

				ASN1OctetString encKeyData = (ASN1OctetString) sets.getObjectAt(2);
				byte[] encKeyData2 = encKeyData.getOctets();

				// Convert array to BigInteger format
				StringUtils.reverseBytes(encKeyData2);
				ASN1Integer x509KeyData = toPositiveInteger(encKeyData2);

				v2.add(new DEROctetString(x509KeyData.getEncoded()));

				signKeyData = new DERSequence(v2);
			}
			else {
				// Unable to use that key algorithm in Java
				throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + encAlgorithm.toString());
			}
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedFileFormat));
		}

		// Read key attributes
		ASN1Sequence pke = (ASN1Sequence) ((ASN1TaggedObject) sets.getObjectAt(3)).getBaseObject().toASN1Primitive();
		// Same attribute handling as loadEncryptedKeys, and again the 2.3 attribute has to come
		// before 2.2.
		byte[] exchangeKey = null;
		try {
			for (int i = 0; i < pke.size(); i++) {
				ASN1Sequence entry = (ASN1Sequence) pke.getObjectAt(i);
				if (entry.size() == 2) {
					ASN1ObjectIdentifier iid = (ASN1ObjectIdentifier) entry.getObjectAt(0);
					if (iid.equals(Oids.signatureOid.branch("2.1")))
						signSki = ((ASN1OctetString) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getOctets();
					else if (iid.equals(Oids.signatureOid.branch("2.5")))
						cryptSki = ((ASN1OctetString) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getOctets();
					else if (iid.equals(Oids.signatureOid.branch("2.3"))) {
						exchangeKey = ((ASN1BitString) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0)).getBytes();

						// Swap bits
						for (int j = 0; j < exchangeKey.length; j++) {
							byte q = exchangeKey[j];
							exchangeKey[j] = (byte) (((q << 7) & 0x80) | ((q >> 7) & 1) | ((q >> 5) & 2) | ((q >> 3) & 4) | ((q >> 1) & 8) | ((q << 1) & 0x10) | ((q << 3) & 0x20) | ((q << 5) & 0x40));
						}
						StringUtils.reverseBytes(exchangeKey);
					}
					else if (iid.equals(Oids.signatureOid.branch("2.2"))) {
						ASN1Sequence privExchKeyData2 = (ASN1Sequence) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0);
						ASN1Sequence keyParam = privExchKeyData2;

						ASN1EncodableVector v2 = new ASN1EncodableVector();
						ASN1Encodable[] items = keyParam.toArray();
						ASN1Encodable[] items2 = ((ASN1Sequence) items[0]).toArray();
						ASN1Encodable[] items3 = ((ASN1Sequence) items2[0]).toArray();
						if (items3[1] instanceof ASN1Sequence) {
							ASN1Encodable[] fields = ((ASN1Sequence) items3[1]).toArray();
							ASN1Encodable t = fields[0];
							fields[0] = fields[2];
							fields[2] = t;
							items3[1] = new DERSequence(fields);
							items2[0] = new DERSequence(items3);
						}

						// Replace negative integer to positive
						items2[2] = new DEROctetString(StringUtils.reverseBytes(((ASN1OctetString) items2[2]).getOctets()));
						items2[4] = new DEROctetString(StringUtils.reverseBytes(((ASN1OctetString) items2[4]).getOctets()));

						items[0] = new DERSequence(items2);
						keyParam = new DERSequence(items);

						v2.add(encAlgorithm);
						v2.add(keyParam);
						ASN1Sequence x509Key = new DERSequence(v2);

						ASN1EncodableVector v3 = new ASN1EncodableVector();
						v3.add(new ASN1Integer(0L));
						v3.add(x509Key);

						// Convert array to BigInteger format
						ASN1Integer x509KeyData = toPositiveInteger(exchangeKey);
						v3.add(new DEROctetString(x509KeyData.getEncoded()));
						cryptKeyData = new DERSequence(v3);
					}
					else if (iid.equals(Oids.signatureOid.branch("2.6"))) {
						extraData = (ASN1Sequence) ((ASN1Set) entry.getObjectAt(1)).getObjectAt(0);
					}
				}
			}

			if (!signOnly && cryptKeyData == null)
				throw new Exception("1");
			if (signSki == null)
				throw new Exception("2");
			if (!signOnly && cryptSki == null)
				throw new Exception("3");
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedFileFormat));
		}

		// match SKI for certificates
		for (int c = 0; c < certs.size(); c++) {
			// Each chain certificate with an identifier is compared with signSki and cryptSki over
			// the certificate's identifier length; the first match for each becomes the sign or
			// crypt certificate, and one certificate may fill both.
			X509Certificate cert = (X509Certificate) certs.get(c);

			// check cert SKI
			byte[] rawSki = cert.getExtensionValue("2.5.29.14");
			if (rawSki == null)
				continue;

			// Subject key ID matches?
			byte[] parsedCertSki = ((ASN1OctetString)ASN1Primitive.fromByteArray(((ASN1OctetString)ASN1Primitive.fromByteArray(rawSki)).getOctets())).getOctets();
			if (signCertificate == null) {
				// SKI must match
				int j;
				for (j = 0; j < parsedCertSki.length; j++) {
					if (parsedCertSki[j] != signSki[j])
						break;
				}
				if (j == parsedCertSki.length)
					signCertificate = cert;
			}
			if (!signOnly && cryptCertificate == null) {
				int j;
				for (j = 0; j < parsedCertSki.length; j++) {
					if (parsedCertSki[j] != cryptSki[j])
						break;
				}
				if (j == parsedCertSki.length)
					cryptCertificate = cert;
			}
		}
		// Both certificates are required unless signOnly; the signCertificate set here makes
		// loadKeyStore skip the .cer files.
		if (signCertificate == null || (!signOnly && cryptCertificate == null))
			throw new Exception(AppContext.getResourceString(R.string.sec_certLoadError));

		// Create key object
		KeyFactorySpi keyParser = new KeyFactorySpi();
		signKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(signKeyData));

		if (!signOnly)
			cryptKey = keyParser.generatePrivate(PrivateKeyInfo.getInstance(cryptKeyData));

		// Done
		keyFormat = KeyStoreLoader.keyJks;
	}

	/**
	 * Reads length-prefixed block from JKS key file
	 */
	private static final byte[] readBlock(InputStream is) throws IOException {
		// Reads a 4-byte big-endian length, then that many bytes: 00 00 00 03 followed by three
		// bytes returns those three.
		byte[] buf = new byte[4];
		is.read(buf);
		int l = readInt(buf, 0);
		byte[] ret = new byte[l];
		is.read(ret);
		return ret;
	}

	private static final String readShortString(InputStream is) throws IOException {
		byte[] buf = new byte[2];
		is.read(buf);
		// Unsigned 16-bit big-endian length: bytes 01 00 give 256.
		int n = ((buf[0] << 8) & 0xFF00) | (buf[1] & 0xFF);
		buf = new byte[n];
		is.read(buf);
		// Decoded with AppContext.defaultCharset.
		return new String(buf, AppContext.defaultCharset);
	}

	/**
	 * Checks that private key matches certificate public key by signing test data
	 */
	private final void verifyKeyPair(X509Certificate cert, PrivateKey key) throws Exception {
		// The certificate's public key is re-encoded through the DSTU key factory before
		// verifying.
		PublicKey publicKey = new KeyFactorySpi().generatePublic(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
		SignerSpi alg = new SignerSpi();
		// Signs a fixed 16-byte block, all zero except byte 5 set to 6, with the private key and
		// verifies it with the certificate key; a failure means the two do not form a pair.
		byte[] testData = new byte[16];
		testData[5] = 6;
		alg.engineInitSign(key);
		alg.engineUpdate(testData, 0, 16);
		byte[] signature = alg.engineSign();
		alg.engineInitVerify(publicKey);
		alg.engineUpdate(testData, 0, 16);
		if (!alg.engineVerify(signature))
			throw new Exception("verify failed");
	}

	/**
	 * Builds and parses CMS signed data
	 */
	final class CmsSigner {
		/**
		 * CMS SignedData and SignerInfo versions; parseSignedData reads them and initSigning
		 * resets both to 1.
		 */
		int version = 1;
		int infoVersion = 1;
		/**
		 * Holds the content itself, not a hash: the messageDigest attribute is computeDigest of
		 * these bytes. parseInput sets it to raw XML, parsing sets it from the encapsulated data,
		 * and it is null for detached content.
		 */
		byte[] contentDigest = null;
		LinkedHashMap extraAttributes = new LinkedHashMap();
		/**
		 * Signed attributes keyed by OID with ASN1Set values; insertion order is kept because it
		 * fixes the order of the encoded attribute set that is signed and verified.
		 */
		LinkedHashMap signedAttributes = new LinkedHashMap();
		/**
		 * digest is created from digestAlgorithm by initSigning or parseSignedData and used for
		 * both content and certificate hashes.
		 */
		ASN1Sequence digestAlgorithm = defaultAlgorithm;
		Digest digest = null;
		X509Certificate signerCertificate = null;
		/**
		 * Set when a parsed SignerInfo names its signer by subject key identifier; buildSignedData
		 * then writes that form instead of issuer and serial.
		 */
		boolean useSubjectKeyId = false;
		/**
		 * A parsed or computed signature; buildSignedData signs only while it is null.
		 */
		ASN1OctetString signature = null;

		/**
		 * Calculates digest for data
		 */
		private final byte[] computeDigest(Digest alg, byte[] content) {
			// Reset first because one Digest instance is reused across calls.
			alg.reset();
			alg.update(content, 0, content.length);
			byte[] hash = new byte[alg.getDigestSize()];
			alg.doFinal(hash, 0);
			return hash;
		}

		/**
		 * Stores the octets of an explicitly tagged OCTET STRING as the content, or null when the
		 * content is absent.
		 */
		final void setDataDigest(ASN1TaggedObject content) {
			if (content != null) {
				contentDigest = ((ASN1OctetString) content.getBaseObject().toASN1Primitive()).getOctets();
			}
			else
				contentDigest = null;
		}

		/**
		 * Encodes each map entry as a SEQUENCE of OID and value set, in map order; the array is
		 * sized by map.size(), so every entry gets a slot.
		 */
		private final ASN1Encodable[] toAttributeArray(LinkedHashMap map) {
			ASN1Encodable[] vector = new ASN1Encodable[map.size()];
			int i = 0;
			ASN1Encodable[] ab = new ASN1Encodable[2];
			for (Map.Entry me : (Set<Map.Entry>) map.entrySet()) {
				ab[0] = (ASN1Encodable) me.getKey();
				ab[1] = (ASN1Encodable) me.getValue();
				vector[i++] = new DERSequence(ab);
			}
			return vector;
		}

		/**
		 * Maps a digest AlgorithmIdentifier to an engine: digestGostOid to GOST 34.311 with the
		 * shared S-box; its three branches and the matching DSTU 7564 OIDs to DSTU 7564 at 256,
		 * 384 and 512 bits; anything else throws.
		 */
		private final Digest createDigest(ASN1Sequence s) throws Exception {
			Digest d;
			ASN1ObjectIdentifier algId = (ASN1ObjectIdentifier) s.getObjectAt(0);
			if (algId.equals(Oids.digestGostOid))
				d = new GOST3411Digest(CipherTables.sBox);
			else if (algId.equals(Oids.digestSha256Oid) || algId.equals(UAObjectIdentifiers.dstu7564digest_256))
				d = new DSTU7564Digest(256);
			else if (algId.equals(Oids.digestSha384Oid) || algId.equals(UAObjectIdentifiers.dstu7564digest_384))
				d = new DSTU7564Digest(384);
			else if (algId.equals(Oids.digestSha512Oid) || algId.equals(UAObjectIdentifiers.dstu7564digest_512))
				d = new DSTU7564Digest(512);
			else
				throw new Exception("unknown digest " + algId.toString());
			return d;
		}

		/**
		 * Connects to TSP server and updates this message with Timestamp information
		 */
		final void requestTimestamp() throws Exception {
			// Needs a messageDigest signed attribute, so initSigning or parseSignedData must run
			// first; the returned token is stored as a signatureTimeStampToken signed attribute,
			// so this must run before buildSignedData for the token to be included.
			InputStream is = null;
			OutputStream os = null;
			try {
				try {
					AppContext.logDebug("Call TSP");

					// TimeStampReq ::= SEQUENCE {
					// version INTEGER { v1(1) },
					// messageImprint MessageImprint }
					// messageImprint ::= SEQUENCE {
					// hashAlgorithm AlgorithmIdentifier,
					// hashedMessage OCTET STRING }
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(new ASN1Integer(1L));
					// Hash algorithm and the message digest attribute value
					ASN1Encodable[] j = new ASN1Encodable[] { digestAlgorithm, ((ASN1Set) signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)).getObjectAt(0) };
					v.add(new DERSequence(j));

					byte[] signedBytes = new DERSequence(v).getEncoded();
					ASN1Primitive.fromByteArray(signedBytes);

					URL url = new URL("http://acskidd.gov.ua/services/tsp/");

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Connect and read each time out after 2000 ms, and a timeout ends in the
					// generic TSP error below.
					conn.setConnectTimeout(2000);
					conn.setReadTimeout(2000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/timestamp-query");
					conn.setRequestProperty("Content-Length", String.valueOf(signedBytes.length));
					conn.setRequestProperty("Content-Transfer-Encoding", "binary");
					os = conn.getOutputStream();
					os.write(signedBytes);
					os.flush();

					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new TspException("Security HTTP error: " + conn.getResponseCode() + " - " + conn.getResponseMessage());

					is = conn.getInputStream();
					// The response is a SEQUENCE of status info followed by the token.
					ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(is).readObject();

					// TimeStampResp: status info followed by the time stamp token
					ASN1Sequence seq2 = (ASN1Sequence) seq.getObjectAt(0);
					int res = ((ASN1Integer) seq2.getObjectAt(0)).intValueExact();
					// A status other than granted (0) or granted with modifications (1) fails the
					// request, and the status text is added to the message when present.
					if (res != 0 && res != 1) {
						String msg = "Error " + res;
						if (seq2.size() > 1 && seq2.getObjectAt(1) instanceof ASN1Sequence) {
							ASN1Sequence s = (ASN1Sequence) seq2.getObjectAt(1);
							if (s.size() > 0 && s.getObjectAt(0) instanceof ASN1UTF8String)
								msg = msg + ": " + ((ASN1UTF8String) s.getObjectAt(0)).getString();
						}
						throw new TspException(msg);
					}

					// put keeps an existing key's position in the LinkedHashMap, so a repeated
					// call replaces the token in place.
					signedAttributes.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(seq.getObjectAt(1)));
				}
				catch (TspException t) {
					// TspException keeps its text in its own field, so it is read directly; any
					// other failure, including a missing messageDigest attribute, gets the generic
					// unexpected-error text.
					throw new Exception("TSP: " + t.message);
				}
				catch (Exception e) {
					throw new Exception("TSP: " + AppContext.getResourceString(R.string.e_unexpected) + " " + StringUtils.errorMessage(e));
				}
			}
			finally {
				if (is != null) {
					try { is.close(); }
					catch (Exception e2) { }
				}
				if (os != null) {
					try { os.close(); }
					catch (Exception e2) { }
				}
			}
		}

		/**
		 * Parses any valid CMS signed message to cached model
		 */
		final void parseContentInfo(ASN1Primitive sol) throws Exception {
			// Dispatches on content type: data stores the content, signedData is parsed and
			// verified, TSTInfo stores its octets. Exceptions with an empty message mark a format
			// error without detail.
			try {
				if (!(sol instanceof ASN1Sequence))
					throw new Exception("");

				ASN1Sequence vq = (ASN1Sequence) sol;

				if (!(vq.getObjectAt(0) instanceof ASN1ObjectIdentifier))
					throw new Exception("");

				ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) vq.getObjectAt(0);

				// Data
				ASN1TaggedObject content = null;
				if (vq.size() >= 2) {
					if (!(vq.getObjectAt(1) instanceof ASN1TaggedObject))
						throw new Exception("");

					content = (ASN1TaggedObject) vq.getObjectAt(1);
				}

				if (contentType.equals(PKCSObjectIdentifiers.data))
					setDataDigest(content);
				else if (contentType.equals(PKCSObjectIdentifiers.signedData))
					parseSignedData(content);
				else if (contentType.equals(PKCSObjectIdentifiers.id_ct_TSTInfo))
					setContent(content);
				else
					throw new Exception("");
			}
			catch (Exception e) {
				// A non-empty cause is appended to the invalid-format text unless it already is
				// exactly that text, so the text is not repeated when a nested call already failed
				// with it.
				String t = StringUtils.errorMessage(e);
				if (!t.isEmpty() && !t.equals(AppContext.getResourceString(R.string.sec_invalidDataFormat)))
					throw new Exception(AppContext.getResourceString(R.string.sec_invalidDataFormat) + " - " + t);
				throw new Exception(AppContext.getResourceString(R.string.sec_invalidDataFormat));
			}
		}

		/**
		 * Same as setDataDigest, used for TSTInfo content.
		 */
		private final void setContent(ASN1TaggedObject content) {
			if (content != null) {
				contentDigest = ((ASN1OctetString) content.getBaseObject().toASN1Primitive()).getOctets();
			}
			else
				contentDigest = null;
		}

		/**
		 * Reads a SignedData body; only the first digest algorithm and the first SignerInfo are
		 * used.
		 */
		final void parseSignedData(ASN1TaggedObject content) throws Exception {
			if (!(content.getBaseObject().toASN1Primitive() instanceof ASN1Sequence))
				throw new Exception("");

			ASN1Sequence seq = (ASN1Sequence) content.getBaseObject().toASN1Primitive();

			// Version
			version = ((ASN1Integer) seq.getObjectAt(0)).intValueExact();

			// DigestAlgorithms
			ASN1Set digestAlgorithms = (ASN1Set) seq.getObjectAt(1);
			digestAlgorithm = (ASN1Sequence) digestAlgorithms.getObjectAt(0);
			// The SignerInfo's digest algorithm must later equal this one, and the encapsulated
			// content is parsed next, before the SignerInfo, so contentDigest is ready for the
			// messageDigest check.
			digest = createDigest(digestAlgorithm);

			// ContentInfo
			parseContentInfo((ASN1Primitive) seq.getObjectAt(2));

			// Certificates
			int i = 3;
			// Tagged elements after the content are scanned; tag 0 holds a certificate, and when
			// several appear the last one becomes signerCertificate. The first untagged element is
			// the signerInfos set.
			while (true) {
				Object cc = seq.getObjectAt(i);
				if (!(cc instanceof ASN1TaggedObject)) {
					break;
				}
				++i;
				if (((ASN1TaggedObject) cc).getTagNo() != 0)
					continue;

				signerCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((((ASN1TaggedObject) cc).getBaseObject().toASN1Primitive().getEncoded())));
			}

			// Signer infos
			ASN1Sequence info = (ASN1Sequence) ((ASN1Set) seq.getObjectAt(i)).getObjectAt(0);
			infoVersion = ((ASN1Integer) info.getObjectAt(0)).intValueExact();

			// Process matching certificate identity
			ASN1Encodable certIdentity = info.getObjectAt(1);
			// The signer is named either by IssuerAndSerialNumber or by a [0] subject key
			// identifier; either form is checked against signerCertificate when the message
			// included one.
			if (certIdentity instanceof ASN1Sequence) {
				// IssuerAndSerialNumber
				if (signerCertificate != null) {
					ASN1Sequence issuerAndSerial = (ASN1Sequence) certIdentity;
					if (!ASN1Primitive.fromByteArray(signerCertificate.getIssuerX500Principal().getEncoded()).equals(issuerAndSerial.getObjectAt(0)))
						throw new Exception("cert mismatch 1");
					if (!signerCertificate.getSerialNumber().equals(((ASN1Integer) issuerAndSerial.getObjectAt(1)).getValue()))
						throw new Exception("cert mismatch 2");
				}
			}
			else if (certIdentity instanceof ASN1TaggedObject) {
				// SubjectKeyIdentifier
				ASN1TaggedObject x = (ASN1TaggedObject) certIdentity;
				useSubjectKeyId = true;
				ASN1OctetString ski = (ASN1OctetString) x.getBaseObject().toASN1Primitive();
				if (signerCertificate != null) {
					byte[] rawSki = signerCertificate.getExtensionValue("2.5.29.14");
					if (x.getTagNo() != 0 || rawSki == null)
						throw new Exception("cert mismatch 3");
					// Subject key ID matches?
					if (!ASN1Primitive.fromByteArray(((ASN1OctetString) ASN1Primitive.fromByteArray(rawSki)).getOctets()).equals(ski))
						throw new Exception("cert mismatch 4");
				}
			}
			else
				throw new Exception("");

			// DigestAlgorithm (must match DigestAlgorithms)
			if (!digestAlgorithm.equals(info.getObjectAt(2)))
				throw new Exception("digest type mismatch");

			// SignedAttributes (optional)
			int idx = 3;
			// idx tracks the position in the SignerInfo: when the optional [0] signed attributes
			// are absent, it steps back so the signature algorithm is read from index 3.
			ASN1Encodable signedAttributes = info.getObjectAt(idx++);
			if (signedAttributes instanceof ASN1TaggedObject) {
				ASN1TaggedObject signedAttributes2 = (ASN1TaggedObject) signedAttributes;
				if (signedAttributes2.getTagNo() == 0) {
					ASN1Sequence attribs = (ASN1Sequence) signedAttributes2.getBaseObject().toASN1Primitive();
					for (int n = 0; n < attribs.size(); n++) {
						ASN1Sequence pa = (ASN1Sequence) attribs.getObjectAt(n);
						ASN1ObjectIdentifier attrOid = (ASN1ObjectIdentifier) pa.getObjectAt(0);
						ASN1Set attrValues = (ASN1Set) pa.getObjectAt(1);
						// Every attribute is kept in order, so the set re-encoded for verification
						// matches the order in the message.
						this.signedAttributes.put(attrOid, attrValues);
						if (attrOid.equals(PKCSObjectIdentifiers.pkcs_9_at_contentType)) {
							// contentType
							if (!attrValues.getObjectAt(0).equals(PKCSObjectIdentifiers.data) && !attrValues.getObjectAt(0).equals(PKCSObjectIdentifiers.id_ct_TSTInfo))
								throw new Exception("bad data type");
						}
						else if (attrOid.equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
							// messageDigest
							if (contentDigest != null) {
								// The messageDigest value must equal the digest of the content;
								// detached content skips the check.
								if (!attrValues.getObjectAt(0).equals(new DEROctetString(computeDigest(digest, contentDigest))))
									throw new Exception("bad data digest");
							}
						}
						else if (attrOid.equals(PKCSObjectIdentifiers.id_aa_signingCertificateV2)) {
							// signingCertificate
							if (signerCertificate != null) {
								// Follows SigningCertificateV2 to its first ESSCertIDv2: item 0 is
								// the hash algorithm, 1 the certificate hash, 2 the issuer name
								// and serial. An unknown hash algorithm skips only the hash
								// comparison.
								ASN1Sequence v1 = (ASN1Sequence) ((ASN1Sequence) ((ASN1Sequence) attrValues.getObjectAt(0)).getObjectAt(0)).getObjectAt(0);
								v1.getObjectAt(0);
								Digest digest2 = null;
								try {
									digest2 = createDigest((ASN1Sequence) v1.getObjectAt(0));
								}
								catch (Exception e) {
								}
								if (digest2 != null) {
									if (!(v1.getObjectAt(1).equals(new DEROctetString(computeDigest(digest2, signerCertificate.getEncoded())))))
										throw new Exception("cert mismatch 5");
								}
								ASN1Sequence s2 = (ASN1Sequence) v1.getObjectAt(2);
								if (!(signerCertificate.getSerialNumber().equals(((ASN1Integer) s2.getObjectAt(1)).getValue())))
									throw new Exception("cert mismatch 6");
								ASN1Primitive sd = ASN1Primitive.fromByteArray(signerCertificate.getIssuerX500Principal().getEncoded());
								// The issuer is compared as a GeneralNames SEQUENCE holding a [4]
								// directory name, the same form buildSignedData writes.
								if (!new DERSequence(new DERTaggedObject(true, 4, sd)).equals(s2.getObjectAt(0)))
									throw new Exception("cert mismatch 7");
							}
						}
						else if (attrOid.equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
							// signatureTimeStampToken
							// Create parser
							CmsSigner a = new CmsSigner();

							// Parse contents
							ASN1Encodable cs = attrValues.getObjectAt(0);
							// The time stamp token is parsed by a separate CmsSigner, which checks
							// it the same way, so a bad token fails the outer parse.
							a.parseContentInfo((ASN1Primitive) cs);
						}
					}
				}
			}
			else {
				idx--;
			}

			// Without a signer certificate there is no key to verify with, so parsing ends after
			// the attribute checks.
			if (signerCertificate == null) {
				// No certificate for signature
				return;
			}

			// DigestEncryptionAlgorithm
			if (!((ASN1Sequence) info.getObjectAt(idx++)).getObjectAt(0).equals(new ASN1ObjectIdentifier(signerCertificate.getSigAlgOID())))
				throw new Exception("cert mismatch 3");

			// Signature value
			signature = (ASN1OctetString) info.getObjectAt(idx++);

			// verify integrity value
			byte[] message = contentDigest;
			// With signed attributes, the signature covers their SET encoding rather than the
			// content; DLSet keeps map order instead of sorting, so the bytes match the order read
			// from the message.
			if (!this.signedAttributes.isEmpty()) {
				// message digest is computed for signedAttributes
				signerCertificate.getEncoded();
				message = new DLSet(this.toAttributeArray(this.signedAttributes)).getEncoded();
			}

			SignerSpi alg = new SignerSpi();
			KeyFactorySpi algParser = new KeyFactorySpi();

			alg.engineInitVerify(algParser.generatePublic(SubjectPublicKeyInfo.getInstance(signerCertificate.getPublicKey().getEncoded())));

			alg.engineUpdate(message, 0, message.length);
			// The signature is passed in its OCTET STRING encoding, the same form buildSignedData
			// obtains by parsing the engineSign output.
			if (!alg.engineVerify(signature.getEncoded()))
				throw new Exception("Verify failed");
		}

		/**
		 * Builds contentInfo containing digest value
		 */
		final ASN1Primitive buildContentInfo() {
			// Without content the data ContentInfo has no [0] element, so the signature is
			// detached.
			ASN1EncodableVector signedSeq = new ASN1EncodableVector();
			signedSeq.add(PKCSObjectIdentifiers.data);
			if (contentDigest != null) {
				// data area
				signedSeq.add(new DERTaggedObject(true, 0, new DEROctetString(contentDigest)));
			}
			return new DERSequence(signedSeq);
		}

		/**
		 * Needs initSigning first for the digest, content and signer certificate. Builds an
		 * ESSCertIDv2 (digest algorithm, certificate hash, issuer as a [4] name and serial), adds
		 * it as the SigningCertificateV2 attribute, then assembles the SignerInfo, the SignedData
		 * and the outer ContentInfo.
		 */
		final ASN1Primitive buildSignedData() throws IOException, InvalidKeyException, SignatureException, CertificateEncodingException {
			// Digests
			ASN1EncodableVector signedSeq = new ASN1EncodableVector();
			signedSeq.add(digestAlgorithm);
			signedSeq.add(new DEROctetString(computeDigest(digest, signerCertificate.getEncoded())));

			// Signing certificate attribute
			ASN1EncodableVector vq = new ASN1EncodableVector();

			// IssuerAndSerialNumber
			ASN1Sequence name = new DERSequence(new DERTaggedObject(true, 4, ASN1Primitive.fromByteArray(signerCertificate.getIssuerX500Principal()
					.getEncoded())));
			vq.add(name);
			vq.add(new ASN1Integer(signerCertificate.getSerialNumber()));
			signedSeq.add(new DERSequence(vq));

			// ESSCertIDv2
			ASN1Sequence SigningCertificateV2 = new DERSequence(signedSeq);

			// Certs
			ASN1Sequence SigningCertificateV2t1 = new DERSequence(SigningCertificateV2);

			// SigningCertificateV2
			ASN1Set certAttrValue = new DERSet(new DERSequence(SigningCertificateV2t1));
			// Added after contentType and messageDigest, so it comes last in the signed set unless
			// a time stamp was added earlier; on a repeated call it keeps its first position.
			signedAttributes.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, certAttrValue);

			// Signer infos
			signedSeq = new ASN1EncodableVector();
			signedSeq.add(new ASN1Integer(infoVersion));
			ASN1Encodable certIdentity;
			// The subject key identifier form unwraps one OCTET STRING layer of the extension and
			// tags the inner OCTET STRING with [0].
			if (useSubjectKeyId) {
				byte[] rawSki = signerCertificate.getExtensionValue("2.5.29.14");
				byte[] parsedCertSki = ((ASN1OctetString)ASN1Primitive.fromByteArray(rawSki)).getOctets();
				certIdentity = new DERTaggedObject(true, 0, ASN1Primitive.fromByteArray(parsedCertSki));
			}
			else {
				// IssuerAndSerialNumber
				vq = new ASN1EncodableVector();
				vq.add(ASN1Primitive.fromByteArray(signerCertificate.getIssuerX500Principal()
						.getEncoded()));
				vq.add(new ASN1Integer(signerCertificate.getSerialNumber()));
				certIdentity = new DERSequence(vq);
			}
			signedSeq.add(certIdentity);
			// Signed attributes are written below with an implicit [0] tag, while the bytes that
			// get signed are their SET encoding, as CMS prescribes.
			signedSeq.add(digestAlgorithm);

			// Signed attributes
			signedSeq.add(new DERTaggedObject(false, 0, new DERSequence(toAttributeArray(signedAttributes))));

			// Signature algorithm
			signedSeq.add(new DERSequence(new ASN1ObjectIdentifier(signerCertificate.getSigAlgOID())));

			// Signature value
			if (signature == null) {
				// Perform signature
				byte[] signedBytes = new DLSet(toAttributeArray(signedAttributes)).getEncoded();
				// The engineSign output is parsed as an ASN.1 OCTET STRING and kept, so a second
				// call reuses the same signature.
				ASN1Encodable r;
				SignerSpi alg = new SignerSpi();
				alg.engineInitSign(signKey);
				alg.engineUpdate(signedBytes, 0, signedBytes.length);
				r = ASN1Primitive.fromByteArray(alg.engineSign());

				signature = (ASN1OctetString) r;
			}
			signedSeq.add(signature);

			// SignerInfo
			ASN1Sequence signerInfo = new DERSequence(signedSeq);

			// SignedData contents
			signedSeq = new ASN1EncodableVector();
			// SignedData holds the version, the digest algorithm set, the data ContentInfo, the
			// signer certificate under [0] and a set with the single SignerInfo.
			signedSeq.add(new ASN1Integer(version));
			signedSeq.add(new DERSet(digestAlgorithm));
			signedSeq.add(buildContentInfo());
			signedSeq.add(new DERTaggedObject(true, 0, ASN1Primitive.fromByteArray(signerCertificate.getEncoded())));
			signedSeq.add(new DERSet(signerInfo));
			ASN1Sequence digestInfos = new DERSequence(signedSeq);

			// SignedData
			ASN1TaggedObject signedData = new DERTaggedObject(true, 0, digestInfos);

			// ContentInfo
			signedSeq = new ASN1EncodableVector();
			signedSeq.add(PKCSObjectIdentifiers.signedData);
			signedSeq.add(signedData);

			ASN1Primitive signedMessage = new DERSequence(signedSeq);
			return signedMessage;
		}

		final byte[] getContentDigest() {
			return contentDigest;
		}

		/**
		 * The signer certificate defaults to the loaded sign certificate and the digest engine to
		 * digestAlgorithm; digest2 is the content, whose digest becomes the messageDigest
		 * attribute next to a contentType of data.
		 */
		final void initSigning(byte[] digest2) throws Exception {
			// SignedData initialization
			infoVersion = 1;
			version = 1;
			if (signerCertificate == null)
				signerCertificate = signCertificate;
			if (this.digest == null)
				this.digest = createDigest(digestAlgorithm);
			contentDigest = digest2;

			// contentType
			signedAttributes.put(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data));

			// messageDigest
			ASN1Set messageDigestData = new DERSet(new DEROctetString(computeDigest(this.digest, contentDigest)));
			signedAttributes.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, messageDigestData);
		}

		/**
		 * Input starting with <?xml is taken as raw content without ASN.1 parsing; anything else
		 * must decode as a ContentInfo, and a decode failure gives the invalid-format message.
		 */
		final void parseInput(byte[] inputData) throws Exception {
			ASN1Primitive sol;
			try {
				if (inputData.length > 5 && inputData[0] == '<' && inputData[1] == '?' && inputData[2] == 'x' && inputData[3] == 'm' && inputData[4] == 'l') {
					// Xml
					// Raw content
					contentDigest = inputData;
					return;
				}
				sol = ASN1Primitive.fromByteArray(inputData);
			}
			catch (Exception e) {
				throw new Exception(AppContext.getResourceString(R.string.sec_invalidDataFormat));
			}
			parseContentInfo(sol);
		}

		/**
		 * Error reported while requesting the time stamp
		 */
		final class TspException extends Exception {
			/**
			 * Read by requestTimestamp; the superclass message stays unset.
			 */
			String message;

			TspException(String message) {
				this.message = message;
			}
		}
	}

	/**
	 * Creates instance of <code>CmsSigner</code>
	 */
	final CmsSigner newCmsSigner() {
		// CmsSigner is an inner class, so it can only be made through an instance and reads that
		// instance's keys and certificates.
		return new CmsSigner();
	}

	/**
	 * Saves key file and certificates to .cer files
	 * @param dir Path where to save
	 */
	final void saveKeyFiles(File dir, byte[] encKey, byte[] signCertData, byte[] cryptCertData) throws IOException {
		// Writes under AppContext.certFileName, adding .jks for a JKS key so the fallback in
		// loadKeyStore finds it; the certificate names match what loadCertificates reads.
		FileOutputStream os = null;
		try {
			String keyFileName = AppContext.certFileName;
			if (keyFormat == KeyStoreLoader.keyJks)
				keyFileName += ".jks";

			// Save key
			File f = new File(dir, keyFileName);
			os = new FileOutputStream(f);
			os.write(encKey);
			os.close();
			os = null;
			if (keyFormat == keyJks)
				// Keystore key already contains certificate chain
				return;

			// Save sign certificate
			if (signCertData != null) {
				// Null certificate data writes no file, leaving any earlier file in place.
				f = new File(dir, AppContext.certFileName + "_sign.cer");
				os = new FileOutputStream(f);
				os.write(signCertData);
				os.close();
				os = null;
			}

			// Save crypt certificate
			if (cryptCertData != null) {
				f = new File(dir, AppContext.certFileName + "_crypt.cer");
				os = new FileOutputStream(f);
				os.write(cryptCertData);
				os.close();
				os = null;
			}

		}
		finally {
			// Closes a stream left open only when a write failed.
			if (os != null) {
				try { os.close(); }
				catch (Exception e2) { }
			}
		}
	}

	/**
	 * The two values keyFormat takes.
	 */
	private static final int keyPfx = 0;
	private static final int keyJks = 1;

	/**
	 * Key loading error that is passed on unchanged
	 */
	private static final class CryptoException extends Exception {
		/**
		 * loadPkcs12 rethrows this type unchanged, so its unsupported-algorithm text is not
		 * replaced by the generic format message.
		 */
		CryptoException(String m) {
			super(m);
		}
	}

	/**
	 * OIDs compared by the loaders and CmsSigner; the three digest OIDs are branches of
	 * digestGostOid, which like gostSignatureOid hangs off UaOid, and branches of signatureOid
	 * name the container algorithm and attributes in the loaders.
	 */
	private static abstract class Oids {
		static final ASN1ObjectIdentifier digestGostOid = UAObjectIdentifiers.UaOid.branch("1.2.1").intern();
		static final ASN1ObjectIdentifier digestSha256Oid = digestGostOid.branch("1").intern();
		static final ASN1ObjectIdentifier digestSha384Oid = digestGostOid.branch("2").intern();
		static final ASN1ObjectIdentifier digestSha512Oid = digestGostOid.branch("3").intern();
		static final ASN1ObjectIdentifier gostSignatureOid = UAObjectIdentifiers.UaOid.branch("1.1.1.3").intern();
		static final ASN1ObjectIdentifier signatureOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1");
	}

	/**
	 * DSTU 4145 signature (little-endian) whose engine methods this class calls directly
	 */
	private static final class SignerSpi extends SignatureSpiLe {
		/**
		 * Public overrides of protected methods, so KeyStoreLoader can sign and verify without a
		 * JCA Signature lookup.
		 */
		public void engineInitSign(PrivateKey key) throws InvalidKeyException { super.engineInitSign(key); }
		public void engineInitVerify(PublicKey key) throws InvalidKeyException { super.engineInitVerify(key); }
		public void engineUpdate(byte[] b, int off, int len) throws SignatureException { super.engineUpdate(b, off, len); }
		public byte[] engineSign() throws SignatureException { return super.engineSign(); }
		public boolean engineVerify(byte[] sig) throws SignatureException { return super.engineVerify(sig); }
	}

	/**
	 * PBKDF2 key factory whose engine method this class calls directly
	 */
	private static final class KdfSpi extends PBEPBKDF2.PBKDF2withUTF8 {
		public SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException { return super.engineGenerateSecret(spec); }
	}

	/**
	 * GOST 28147 cipher in CFB mode (the scheme of gostSignatureOid) whose engine methods this class calls directly
	 */
	private static final class CipherSpi extends BaseBlockCipher {
		/**
		 * GOST 28147 engine in CFB mode without padding, so the output length follows the input
		 * length.
		 */
		CipherSpi() throws NoSuchAlgorithmException, NoSuchPaddingException {
			super(new GOST28147Engine());
			engineSetMode("CFB");
			engineSetPadding("NoPadding");
		}
		public void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { super.engineInit(mode, key, spec, random); }
		public int engineGetOutputSize(int len) { return super.engineGetOutputSize(len); }
		public int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException { return super.engineDoFinal(in, off, len, out, outOff); }
	}
}
