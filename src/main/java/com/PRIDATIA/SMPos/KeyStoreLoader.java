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
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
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

import b3.e_2;
import b3.f_2;
import b3.j1_2;
import b3.l_2;
import b3.o_2;
import b3.p0_2;
import b3.s1_2;
import b3.t_2;
import b3.u1_2;
import b3.u_2;
import b3.w1_2;
import b3.y0_2;
import lombok.SneakyThrows;

/**
 * Digital signature support functions
 */
final class KeyStoreLoader {
	boolean initialized = false;

	X509Certificate signCertificate = null;
	private X509Certificate cryptCertificate = null;

	private PrivateKey signKey = null;
	private PrivateKey cryptKey = null;

	private int keyFormat = 0;
	private byte[] signSki = null;
	private byte[] cryptSki = null;

	private s1_2 signKeyData = null;
	private s1_2 cryptKeyData = null;
	private s1_2 extraData = null;

	private o_2 encAlgorithm = null;

	private static final s1_2 defaultAlgorithm = new s1_2(Oids.digestGostOid);

	/**
	 * Reads 4-byte integer from array
	 */
	private static final int readInt(byte[] buf, int idx) {
		// Big-endian: bytes 0x00 0x00 0x01 0x02 give 258. The masks stop negative bytes from
		// sign-extending into the higher bits.
		return (((int) buf[idx++] << 24) & 0xFF000000) | (((int) buf[idx++] << 16) & 0xFF0000) | (((int) buf[idx++] << 8) & 0xFF00) | ((int) buf[idx] & 0xFF);
	}

	/**
	 * Converts BigInteger represented as byte array to l_2
	 */
	private static final l_2 toPositiveInteger(byte[] buf) {
		// Keeps the value positive. A leading byte with the top bit set gets a zero byte in front,
		// so {0x80, 0x01} becomes {0x00, 0x80, 0x01}.
		if (buf[0] < 0) {
			byte[] t = new byte[buf.length + 1];
			t[0] = 0;
			System.arraycopy(buf, 0, t, 1, buf.length);
			buf = t;
		} else
			while (buf[0] == 0 && buf[1] >= 0) {
				// Drops leading zero bytes while the byte after them stays below 0x80. So {0x00,
				// 0x00, 0x7F} shrinks to {0x7F}, while {0x00, 0x80} is kept as it is.
				byte[] t = new byte[buf.length - 1];
				System.arraycopy(buf, 1, t, 0, buf.length - 1);
				buf = t;
			}
		return new l_2(buf);
	}

	/**
	 * Reads single certificate from file and returns X509Certificate object
	 * @param dir Path
	 * @param fileName File name
	 * @param ski Expected Subject Key Id or null if no matching required
	 */
	private final X509Certificate loadCertificate(File dir, String fileName, byte[] ski) throws Exception {
		InputStream is = null;
		try {
			try {
				// With no directory, the certificate is read from the application assets under
				// "cert/".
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
			data = new byte[is.available()];
			is.read(data);
			is.close();
			is = null;
			return parseCertificate(new ByteArrayInputStream(data), ski);
		}
		finally {
			if (is != null) {
				try { is.close(); }
				catch (Exception e2) { }
			}
		}
	}

	private final X509Certificate parseCertificate(InputStream is, byte[] ski) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);

		// check cert SKI
		byte[] rawSki = cert.getExtensionValue("2.5.29.14");
		if (rawSki == null)
			return cert;

		// Subject key ID matches?
		byte[] parsedCertSki = ((y0_2)t_2.u(((y0_2)t_2.u(rawSki)).z())).z();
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
		try {
			// Read signature certificate
			signCertificate = loadCertificate(dir, fileName + "_sign.cer", signSki);
			// The certificate's public key must verify a signature made with the loaded key, so a
			// certificate for another key fails here.
			if (signKey != null)
				verifyKeyPair(signCertificate, signKey);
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
		// Rewinds to the start, because the version read in loadEncryptedKeys has already consumed
		// the stream.
		is.reset();

		int stage = 0;

		try {
			m3.b_2[] items = null;
			t_2 data = new b3.k_2(is).k0();
			m3.k_2 ci = m3.k_2.q(data);
			m3.b_2 ai = ci.p();
			Vector certs = new Vector();
			k4.c_2 keyParser = new k4.c_2();
			stage = 1;
			if (ai.q().t(m3.j_2.Q)) {
				b3.p_2 doct = (b3.p_2) ai.p();
				m3.a_2 d = m3.a_2.r(new b3.k_2(doct.z()).k0());
				items = d.q();
				stage = 2;
				for (int k = 0; k < items.length; k++) {
					if (items[k].q().t(m3.j_2.Q)) {
						stage = 3;
						b3.u_2 ss = b3.u_2.z(new b3.k_2(b3.p_2.y(items[k].p()).z()).k0());
						for (int h = 0; h < ss.size(); h++) {
							stage = 4;
							m3.n_2 sasn = m3.n_2.s(ss.A(h));
							if (sasn.q().t(m3.j_2.y1)) {
								stage = 5;
								m3.c_2 eifCipher = m3.c_2.r(sasn.r());
								s1_2 keyBag = (s1_2) t_2.u(decryptWithPbe(eifCipher.q(), eifCipher.p(), psw.toCharArray(), false));

								byte[] keyId = null;
								// The key ID found among the bag attributes becomes the SKI the
								// certificate must carry. A malformed attribute set is ignored and
								// leaves keyId null.
								if (sasn.p() != null) {
									stage = 5;
									try {
										Enumeration e = sasn.p().C();
										while (e.hasMoreElements()) {
											u_2 bbb = (u_2) e.nextElement();
											if (bbb.size() == 2) {
												e_2 aaa = bbb.A(0);
												if (aaa instanceof o_2 && ((o_2) aaa).t(m3.j_2.l0)) {
													u1_2 cc = (u1_2) bbb.A(1);
													stage = 6;
													keyId = ((y0_2) cc.B(0)).z();
												}
											}
										}
									}
									catch (Exception e) {
									}
								}

								// The first key bag becomes the signature key and the next one the
								// crypt key. Any later bags are ignored.
								if (signKeyData == null) {
									stage = 7;

									u_2 alg = (s1_2) keyBag.A(1);
									encAlgorithm = (o_2) alg.A(0);
									if (encAlgorithm.t(q3.f_2.b)) {
										// KEY DATA
										y0_2 encKey = (y0_2) keyBag.A(2);
										byte[] encKeyData = encKey.z();

										// Create standard SEQUENCE
										// x509Key
										f_2 v2 = new f_2();
										v2.a(new l_2(0L));
										v2.a(alg);

										// Convert array to BigInteger format
										StringUtils.reverseBytes(encKeyData);
										l_2 x509KeyData = toPositiveInteger(encKeyData);
										v2.a(new y0_2(x509KeyData.n()));

										signKeyData = new s1_2(v2);

										// Create key object
										stage = 8;
										signKey = keyParser.b(m3.l_2.p(signKeyData));
										stage = 9;
										signSki = keyId;
										// With signOnly, the loop over this bag set ends once the
										// signature key is built.
										if (signOnly)
											break;
									}
									else {
										// Unable to use that key algorithm in Java
										throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + encAlgorithm.toString());
									}
								}
								else if (cryptKeyData == null && !signOnly) {
									y0_2 encKey = (y0_2) keyBag.A(2);
									byte[] encKeyData = encKey.z();
									// A version 0 bag has its nested parameters re-encoded and is
									// wrapped with encAlgorithm. That value is always set here,
									// because this branch runs only after the signature key.
									if (((l_2) keyBag.A(0)).A().equals(BigInteger.ZERO)) {
										// Rebuild key info from the nested key structure
										u_2 privKey = (s1_2) ((s1_2) keyBag.A(1)).A(1);
										f_2 pkInfo = new f_2();
										e_2[] keyItems = privKey.C();
										e_2[] intParams = ((s1_2) keyItems[0]).C();
										e_2[] fields = ((s1_2) intParams[0]).C();
										if (fields[1] instanceof s1_2) {
											e_2[] flds = ((s1_2) fields[1]).C();
											fields[1] = new s1_2(flds);
											intParams[0] = new s1_2(fields);
										}

										// Re-wrap octet strings
										intParams[2] = new y0_2(((y0_2) intParams[2]).z());
										intParams[4] = new y0_2(((y0_2) intParams[4]).z());

										keyItems[0] = new s1_2(intParams);
										privKey = new s1_2(keyItems);

										pkInfo.a(encAlgorithm);
										pkInfo.a(privKey);
										s1_2 x509Key = new s1_2(pkInfo);

										f_2 v2 = new f_2();
										v2.a(new l_2(0L));
										v2.a(x509Key);

										// Convert array to BigInteger format
										l_2 x509KeyData = toPositiveInteger(encKeyData);
										v2.a(new y0_2(x509KeyData.n()));

										cryptKeyData = new s1_2(v2);
									}
									else {
										f_2 v2 = new f_2();
										v2.a(keyBag.A(0));
										v2.a(keyBag.A(1));
										l_2 x509KeyData = toPositiveInteger(encKeyData);
										v2.a(new y0_2(x509KeyData.n()));

										cryptKeyData = new s1_2(v2);
									}
									stage = 10;

									// Create key object
									cryptKey = keyParser.b(m3.l_2.p(cryptKeyData));

									stage = 11;
									cryptSki = keyId;
								}
							}
						}
					}
					else if (!items[k].q().t(m3.j_2.V)) {
						System.out.println("extra " + items[k].q().C());
					}
				}
			}

			// A file with no signature key is rejected even when its structure parsed.
			stage = 12;

			// Validate what key is available in stream
			if (signKey == null)
				throw new Exception("No key");
		}
		catch (CryptoException e) {
			// CryptoException passes through unchanged, so an unsupported algorithm is reported by
			// name rather than as a stage number.
			throw e;
		}
		catch (Exception e) {
			// The stage number shows where parsing stopped. Stage 5 covers key bag decryption,
			// which a wrong password breaks, so a hint is added.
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
	private final byte[] decryptWithPbe(t3.a_2 ai, byte[] dataBytes, char[] password, boolean wrongPkcs12Zero) throws CryptoException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		byte[] derEncodedBytes = null;
		o_2 algId = ai.p();
		if (algId.H(m3.j_2.D1)) {
			m3.i_2 pbeParams = m3.i_2.q(ai.s());
			PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.p(), pbeParams.r().intValue());
			Cipher cipher = Cipher.getInstance(algId.C());
			Key pbeKey = new i4.b_2(password, wrongPkcs12Zero);
			cipher.init(Cipher.DECRYPT_MODE, pbeKey, defParams);
			byte[] keyBytes = cipher.doFinal(dataBytes);
			derEncodedBytes = keyBytes;
		}
		else if (algId.t(m3.j_2.A)) {
			m3.g_2 pbeParams = m3.g_2.q(ai.s());
			m3.h_2 gostParams = m3.h_2.p(pbeParams.r().r());
			t3.a_2.r(pbeParams.p());

			// Create key generator
			SecretKey genKey;
			// Built-in key derivation for m3.j_2.B, otherwise looked up by OID. Both derive a
			// 256-bit key from the password, salt and iteration count.
			if (pbeParams.r().p().t(m3.j_2.B)) {
				n4.b_2.a_2 keyFact = new n4.b_2.b_3();
				if (gostParams.t())
					genKey = keyFact.engineGenerateSecret(new PBEKeySpec(password, gostParams.s(), gostParams.q().intValue(), 256));
				else
					genKey = keyFact.engineGenerateSecret(new q4.c_2(password, gostParams.s(), gostParams.q().intValue(), 256, gostParams.r()));
			}
			else {
				SecretKeyFactory keyFact;
				try {
					keyFact = SecretKeyFactory.getInstance(pbeParams.r().p().C());
				}
				catch (Exception e) {
					throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + pbeParams.r().p().C());
				}
				if (gostParams.t())
					genKey = keyFact.generateSecret(new PBEKeySpec(password, gostParams.s(), gostParams.q().intValue(), 256));
				else
					genKey = keyFact.generateSecret(new q4.c_2(password, gostParams.s(), gostParams.q().intValue(), 256, gostParams.r()));
			}
			// gostSignatureOid selects the built-in cipher engine. Any other scheme goes through
			// Cipher.getInstance.
			if (pbeParams.p().p().t(Oids.gostSignatureOid)) {
				o4.b_2 cip = new n4.a_2();
				AlgorithmParameterSpec algSpec;
				b3.e_2 pp = pbeParams.p().r();
				if (pp instanceof b3.p_2) {
					byte[] iv = b3.p_2.y(pp).z();
					algSpec = new IvParameterSpec(iv);
					cip.engineInit(Cipher.DECRYPT_MODE, genKey, algSpec, new SecureRandom());
				}
				else {
					g3.c_2 p = g3.c_2.r(pp);
					byte[] s = p.s();
					if (s != null) {
						cip.engineInit(Cipher.DECRYPT_MODE, genKey, new q4.a_2(s, p.q()), new SecureRandom());
					}
					else {
						algSpec = new q4.a_2(p.p(), p.q());
						cip.engineInit(Cipher.DECRYPT_MODE, genKey, algSpec, new SecureRandom());
					}
				}
				byte[] tempBuf = new byte[cip.engineGetOutputSize(dataBytes.length)];
				byte[] keyBytes = new byte[cip.engineDoFinal(dataBytes, 0, dataBytes.length, tempBuf, 0)];
				derEncodedBytes = tempBuf;
			}
			else {
				Cipher cipher;
				try {
					cipher = Cipher.getInstance(pbeParams.p().p().C());
				}
				catch (Exception e) {
					throw new CryptoException(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + pbeParams.r().p().C());
				}
				// Init algorithm parameters
				AlgorithmParameterSpec algSpec;
				b3.e_2 pp = pbeParams.p().r();
				if (pp instanceof b3.p_2) {
					byte[] iv = b3.p_2.y(pp).z();
					algSpec = new IvParameterSpec(iv);
					cipher.init(Cipher.DECRYPT_MODE, genKey, algSpec);
				}
				else {
					g3.c_2 p = g3.c_2.r(pp);
					byte[] s = p.s();
					if (s != null) {
						cipher.init(Cipher.DECRYPT_MODE, genKey, new q4.a_2(s, p.q()));
					}
					else {
						algSpec = new q4.a_2(p.p(), p.q());
						cipher.init(Cipher.DECRYPT_MODE, genKey, algSpec);
					}
				}
				// Decrypt
				byte[] keyBytes = cipher.doFinal(dataBytes);
				derEncodedBytes = keyBytes;
			}
		}
		// Null when the scheme is neither of the two handled above.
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
		InputStream is = null;
		try {
			try {
				// Read key store contents from input stream
				try {
					if (dir != null) {
						File signFile = new File(dir, fileName);
						if (!signFile.exists()) {
							// A missing file falls back to the same name with ".jks" appended, and
							// that file is then read as a JKS store.
							signFile = new File(dir, fileName + ".jks");
							keyStoreType = 1;
						}
						is = new FileInputStream(signFile);
						// The whole file is buffered so that loadPkcs12 can rewind it.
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
				throw new Exception(AppContext.getResourceString(R.string.sec_keyLoadError) + " - " + StringUtils.errorMessage(e));
			}
			// When the key store itself supplied the signature certificate, the .cer files are not
			// read.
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
		// This runs after the finally block has closed the key stream.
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
		byte[] sBox = CipherTables.sBox;
		s1_2 sets;
		int version = 0;
		try {
			sets = (s1_2) new b3.k_2(is).k0();
			e_2 verItem = (e_2) sets.A(0);
			if (verItem instanceof l_2) {
				version = ((l_2) verItem).E();
			}
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidKeyFileFormat));
		}
		if (version == 3) {
			// Version 3 marks a PKCS#12 file. loadPkcs12 rewinds the stream, which the
			// ByteArrayInputStream built by loadKeyStore allows.
			loadPkcs12(is, psw, signOnly);
			return;
		}
		byte[] encKey;
		byte[] keyMac;
		byte[] initVector;
		try {
			sets.A(1);
			encKey = ((y0_2)sets.A(1)).z();

			s1_2 encAlg = (s1_2)sets.A(0);
			if (!((o_2) encAlg.A(0)).t(Oids.signatureOid.y("1.2")))
				throw new Exception("1");

			// Init parameters
			s1_2 encParams = (s1_2) encAlg.A(1);
			keyMac = ((y0_2) encParams.A(0)).z();
			initVector = ((y0_2) encParams.A(1)).z();
			// The trailing vector must be shorter than one 8-byte block, and key plus vector must
			// fill whole blocks. For example, a 1022-byte key with a 2-byte vector gives 1024
			// bytes, decrypted as 128 blocks.
			if (initVector.length >= 8 || (encKey.length + initVector.length) % 8 != 0)
				throw new Exception("2");
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidKeyFileFormat));
		}

		// Create key
		Channel ts = new Channel();
		ts.params = new Channel.ConnectionParams((byte) 5, (byte) 3);
		ts.open2();
		ts.sendByte((byte)0);
		Channel.Packet p = Channel.Packet.obtain();
		p.writeBytes(psw.getBytes(AppContext.defaultCharset));
		// This exchange plus the 9999 in the loop below make 10000 rounds before the 32-byte key
		// is read.
		ts.exchange(p);

		// Repeat the derivation round, result key length is 32 bytes
		for (int i = 0; i < 9999; i++)
			ts.exchange(p);

		byte[] eKey = new byte[32];
		p.readBytes(eKey);

		// Load full key stream
		byte[] fullKeyStream = new byte[encKey.length + initVector.length];
		System.arraycopy(encKey, 0, fullKeyStream, 0, encKey.length);
		if (initVector.length > 0)
			System.arraycopy(initVector, 0, fullKeyStream, encKey.length, initVector.length);

		z3.a_2 engine = new z3.a_2();
		f4.m_2 key = new f4.m_2(eKey);
		f4.p_2 pp = new f4.p_2(key, sBox);
		engine.d(false, pp);
		int blockSize = fullKeyStream.length / 8;
		for (int i = 0; i < blockSize; i++)
			engine.b(fullKeyStream, i * 8, fullKeyStream, i * 8);

		// Check MAC
		System.arraycopy(fullKeyStream, 0, encKey, 0, encKey.length);
		b4.c_2 mac = new b4.c_2();
		mac.f(pp);
		mac.e(fullKeyStream, 0, fullKeyStream.length);
		mac.b(fullKeyStream, 0);
		// Only the first four MAC bytes are compared. A mismatch is reported as a wrong password.
		if (fullKeyStream[0] != keyMac[0] || fullKeyStream[1] != keyMac[1] || fullKeyStream[2] != keyMac[2] || fullKeyStream[3] != keyMac[3])
			throw new Exception(AppContext.getResourceString(R.string.sec_invalidPassword));

		// Decode further
		sets = (s1_2) t_2.u(encKey);
		s1_2 prefix = (s1_2) sets.A(1);
		// Check crypt algorithm is supported
		encAlgorithm = (o_2) prefix.A(0);
		// Keys for any other algorithm are rejected, with the algorithm identifier in the message.
		if (!encAlgorithm.t(q3.f_2.b)) {
			// Unable to use that key algorithm in Java
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedAlgorithm) + " - " + encAlgorithm.toString());
		}
		try {
			// KEY DATA
			// Create standard SEQUENCE
			// x509Key
			f_2 v2 = new f_2();
			v2.a(new l_2(0L));
			v2.a(prefix);

			y0_2 encKeyData = (y0_2) sets.A(2);
			byte[] encKeyData2 = encKeyData.z();

			// Convert array to BigInteger format
			StringUtils.reverseBytes(encKeyData2);
			l_2 x509KeyData = toPositiveInteger(encKeyData2);

			v2.a(new y0_2(x509KeyData.n()));

			signKeyData = new s1_2(v2);
		}
		catch (Exception e) {
			throw new Exception(AppContext.getResourceString(R.string.sec_unsupportedFileFormat));
		}
		// Parse key attributes
		s1_2 pke = (s1_2) ((w1_2) sets.A(3)).y();
		byte[] privExchKeyData = null;
		try {
			for (int i = 0; i < pke.size(); i++) {
				s1_2 entry = (s1_2) pke.A(i);
				if (entry.size() == 2) {
					o_2 iid = (o_2) entry.A(0);
					if (iid.t(Oids.signatureOid.y("2.1")))
						signSki = ((y0_2) ((u1_2) entry.A(1)).B(0)).z();
					else if (iid.t(Oids.signatureOid.y("2.5")))
						cryptSki = ((y0_2) ((u1_2) entry.A(1)).B(0)).z();
					else if (iid.t(Oids.signatureOid.y("2.3"))) {
						privExchKeyData = ((p0_2)((u1_2) entry.A(1)).B(0)).A();
						// Reverse bit order in each byte
						for (int j = 0; j < privExchKeyData.length; j++) {
							byte q = privExchKeyData[j];
							// Mirrors the bits within each byte: 0x01 becomes 0x80 and 0x03
							// becomes 0xC0. The byte order of the whole array is reversed after
							// this.
							privExchKeyData[j] = (byte) (((q << 7) & 0x80) | ((q >> 7) & 1) | ((q >> 5) & 2) | ((q >> 3) & 4) | ((q >> 1) & 8) | ((q << 1) & 0x10) | ((q << 3) & 0x20) | ((q << 5) & 0x40));
						}
						StringUtils.reverseBytes(privExchKeyData);
						toPositiveInteger(privExchKeyData);
					}
					else if (iid.t(Oids.signatureOid.y("2.2"))) {
						s1_2 privExchKeyData2 = (s1_2) ((u1_2) entry.A(1)).B(0);

						s1_2 keyParam = privExchKeyData2;
						f_2 v2 = new f_2();
						e_2[] items = keyParam.C();
						e_2[] items2 = ((s1_2) items[0]).C();
						e_2[] items3 = ((s1_2) items2[0]).C();
						if (items3[1] instanceof s1_2) {
							e_2[] fields = ((s1_2) items3[1]).C();
							e_2 t = fields[0];
							fields[0] = fields[2];
							fields[2] = t;
							items3[1] = new s1_2(fields);
							items2[0] = new s1_2(items3);
						}

						// Replace negative integer to positive
						items2[2] = new y0_2(StringUtils.reverseBytes(((y0_2) items2[2]).z()));
						items2[4] = new y0_2(StringUtils.reverseBytes(((y0_2) items2[4]).z()));

						items[0] = new s1_2(items2);
						keyParam = new s1_2(items);

						v2.a(encAlgorithm);
						v2.a(keyParam);
						s1_2 x509Key = new s1_2(v2);

						f_2 v3 = new f_2();
						v3.a(new l_2(0L));
						v3.a(x509Key);

						// This uses the bytes taken from the "2.3" entry, so that entry must come
						// earlier in the attribute set. Otherwise privExchKeyData is still null
						// here.
						l_2 x509KeyData = new l_2(privExchKeyData);
						v3.a(new y0_2(x509KeyData.n()));
						cryptKeyData = new s1_2(v3);
					}
					else if (iid.t(Oids.signatureOid.y("2.6"))) {
						extraData = (s1_2) ((u1_2) entry.A(1)).B(0);
					}
				}
			}

			// The signature SKI is always required; the crypt key and crypt SKI only without
			// signOnly. The short codes thrown here are replaced by the generic message below.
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
		k4.c_2 keyParser = new k4.c_2();
		signKey = keyParser.b(m3.l_2.p(signKeyData));

		if (!signOnly)
			cryptKey = keyParser.b(m3.l_2.p(cryptKeyData));

		// The PKCS#12 path returns before this line and leaves keyFormat unchanged.
		keyFormat = KeyStoreLoader.keyPfx;
	}

	/**
	 * Loads DS key from Java Key Store into memory
	 * @param psw Password for key encryption
	 * @param signOnly Do not load crypt key and certificate
	 */
	@SneakyThrows
	final void loadTrustedKeys(InputStream is, String psw, boolean signOnly) {
		byte buf[] = new byte[8];
		byte encKey[] = null;
		ArrayList certs = new ArrayList();

		// Read header
		try {
			is.read(buf);
			// Only a header with the magic value followed by version 2 is accepted.
			if (readInt(buf, 0) != 0xFEEDFEED || readInt(buf, 4) != 2)
				throw new Exception("1");

			// Read chains
			is.read(buf, 0, 4);
			int n = readInt(buf, 0);
			for (int a = 0; a < n; a++) {
				is.read(buf, 0, 4);
				int t = readInt(buf, 0);
				// Type 1 entries carry the key and its certificates. Type 2 entries are read and
				// discarded to move past them, and any other type rejects the file.
				if (t == 1) {
					String keyAlgorithm = readShortString(is);
					// The eight bytes after the alias are skipped unread.
					is.read(buf, 0, 8);
					byte[] data = readBlock(is);

					// Encrypted contents
					encKey = new byte[data.length - 24];
					System.arraycopy(data, 24, encKey, 0, data.length - 24);

					// Read certificates
					is.read(buf, 0, 4);
					int n2 = readInt(buf, 0);
					// Only chains of 1 to 10 certificates are read. Otherwise none are, and the
					// SKI matching below then ends in a certificate load error.
					if (n2 != 0 && n2 <= 10) {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						for (int c = 0; c < n2; c++) {
							String type = readShortString(is);
							byte[] encoded = readBlock(is);
							if (type.contentEquals("X.509"))
								certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded)));
						}
					}

					// Only the first key entry is used; later entries stay unread.
					break;
				}
				else if (t == 2) {
					String k = readShortString(is);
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
		// The protected blob is a 20-byte salt, then the encrypted key, then a 20-byte check
		// digest at the end. It must hold at least 40 bytes.
		byte[] iv = new byte[20];
		System.arraycopy(encKey, 0, iv, 0, 20);

		byte[] enc = new byte[encKey.length - 40];
		System.arraycopy(encKey, 20, enc, 0, encKey.length - 40);
		byte[] source = new byte[20];
		System.arraycopy(encKey, encKey.length - 20, source, 0, 20);

		// Java Keystore custom encryption
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		int p = 0;
		// Each keystream round hashes the password followed by the previous digest (the salt in
		// the first round) and XORs the 20-byte result into the next 20 bytes. A 45-byte key takes
		// three rounds: 20, 20 and 5 bytes.
		while (true) {
			digest.update(pswBuf);
			// The break comes after the password has been fed in. The check digest below is
			// therefore SHA-1 over the password followed by the decrypted key.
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
		s1_2 sets;
		try {
			sets = (s1_2) t_2.u(enc);
			s1_2 prefix = (s1_2) sets.A(1);

			// Check crypt algorithm is supported
			encAlgorithm = (o_2) prefix.A(0);
			if (encAlgorithm.t(q3.f_2.b)) {
				// KEY DATA
				// Create standard SEQUENCE
				// x509Key
				f_2 v2 = new f_2();
				v2.a(new l_2(0L));
				v2.a(prefix);

				y0_2 encKeyData = (y0_2) sets.A(2);
				byte[] encKeyData2 = encKeyData.z();

				// Convert array to BigInteger format
				StringUtils.reverseBytes(encKeyData2);
				l_2 x509KeyData = toPositiveInteger(encKeyData2);

				v2.a(new y0_2(x509KeyData.n()));

				signKeyData = new s1_2(v2);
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
		s1_2 pke = (s1_2) ((w1_2) sets.A(3)).y();
		byte[] exchangeKey = null;
		try {
			for (int i = 0; i < pke.size(); i++) {
				s1_2 entry = (s1_2) pke.A(i);
				if (entry.size() == 2) {
					o_2 iid = (o_2) entry.A(0);
					if (iid.t(Oids.signatureOid.y("2.1")))
						signSki = ((y0_2) ((u1_2) entry.A(1)).B(0)).z();
					else if (iid.t(Oids.signatureOid.y("2.5")))
						cryptSki = ((y0_2) ((u1_2) entry.A(1)).B(0)).z();
					else if (iid.t(Oids.signatureOid.y("2.3"))) {
						exchangeKey = ((p0_2) ((u1_2) entry.A(1)).B(0)).A();

						// Swap bits
						for (int j = 0; j < exchangeKey.length; j++) {
							byte q = exchangeKey[j];
							// The same bit mirroring as in the encrypted container: 0x01 becomes
							// 0x80.
							exchangeKey[j] = (byte) (((q << 7) & 0x80) | ((q >> 7) & 1) | ((q >> 5) & 2) | ((q >> 3) & 4) | ((q >> 1) & 8) | ((q << 1) & 0x10) | ((q << 3) & 0x20) | ((q << 5) & 0x40));
						}
						StringUtils.reverseBytes(exchangeKey);
					}
					else if (iid.t(Oids.signatureOid.y("2.2"))) {
						s1_2 privExchKeyData2 = (s1_2) ((u1_2) entry.A(1)).B(0);
						s1_2 keyParam = privExchKeyData2;

						f_2 v2 = new f_2();
						e_2[] items = keyParam.C();
						e_2[] items2 = ((s1_2) items[0]).C();
						e_2[] items3 = ((s1_2) items2[0]).C();
						if (items3[1] instanceof s1_2) {
							e_2[] fields = ((s1_2) items3[1]).C();
							e_2 t = fields[0];
							fields[0] = fields[2];
							fields[2] = t;
							items3[1] = new s1_2(fields);
							items2[0] = new s1_2(items3);
						}

						// Replace negative integer to positive
						items2[2] = new y0_2(StringUtils.reverseBytes(((y0_2) items2[2]).z()));
						items2[4] = new y0_2(StringUtils.reverseBytes(((y0_2) items2[4]).z()));

						items[0] = new s1_2(items2);
						keyParam = new s1_2(items);

						v2.a(encAlgorithm);
						v2.a(keyParam);
						s1_2 x509Key = new s1_2(v2);

						f_2 v3 = new f_2();
						v3.a(new l_2(0L));
						v3.a(x509Key);

						// Convert array to BigInteger format
						l_2 x509KeyData = toPositiveInteger(exchangeKey);
						v3.a(new y0_2(x509KeyData.n()));
						cryptKeyData = new s1_2(v3);
					}
					else if (iid.t(Oids.signatureOid.y("2.6"))) {
						extraData = (s1_2) ((u1_2) entry.A(1)).B(0);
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
			X509Certificate cert = (X509Certificate) certs.get(c);

			// check cert SKI
			byte[] rawSki = cert.getExtensionValue("2.5.29.14");
			if (rawSki == null)
				continue;

			// Subject key ID matches?
			byte[] parsedCertSki = ((y0_2)t_2.u(((y0_2)t_2.u(rawSki)).z())).z();
			// A certificate becomes the signature certificate when its key ID bytes equal the
			// start of signSki. One certificate may serve as both signature and crypt certificate,
			// and the first match is kept.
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
		// Both certificates must be found unless signOnly is set.
		if (signCertificate == null || (!signOnly && cryptCertificate == null))
			throw new Exception(AppContext.getResourceString(R.string.sec_certLoadError));

		// Create key object
		k4.c_2 keyParser = new k4.c_2();
		signKey = keyParser.b(m3.l_2.p(signKeyData));

		if (!signOnly)
			cryptKey = keyParser.b(m3.l_2.p(cryptKeyData));

		// Done
		keyFormat = KeyStoreLoader.keyJks;
	}

	/**
	 * Reads length-prefixed block from JKS key file
	 */
	private static final byte[] readBlock(InputStream is) throws IOException {
		byte[] buf = new byte[4];
		is.read(buf);
		// A four-byte big-endian length comes before the block data.
		int l = readInt(buf, 0);
		byte[] ret = new byte[l];
		is.read(ret);
		return ret;
	}

	private static final String readShortString(InputStream is) throws IOException {
		byte[] buf = new byte[2];
		is.read(buf);
		// Two-byte big-endian length: 0x00 0x05 reads five bytes of text.
		int n = ((buf[0] << 8) & 0xFF00) | (buf[1] & 0xFF);
		buf = new byte[n];
		is.read(buf);
		return new String(buf, AppContext.defaultCharset);
	}

	/**
	 * Checks that private key matches certificate public key by signing test data
	 */
	private final void verifyKeyPair(X509Certificate cert, PrivateKey key) throws Exception {
		PublicKey publicKey = new k4.c_2().a(t3.i_2.q(cert.getPublicKey().getEncoded()));
		k4.e_2 alg = new k4.e_2();
		byte[] testData = new byte[16];
		// Fixed test input: sixteen bytes, all zero except byte 5, which is set to 6.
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
		int version = 1;
		int infoVersion = 1;
		byte[] contentDigest = null;
		LinkedHashMap extraAttributes = new LinkedHashMap();
		LinkedHashMap signedAttributes = new LinkedHashMap();
		s1_2 digestAlgorithm = defaultAlgorithm;
		w3.k_2 digest = null;
		X509Certificate signerCertificate = null;
		boolean useSubjectKeyId = false;
		y0_2 signature = null;

		/**
		 * Calculates digest for data
		 */
		private final byte[] computeDigest(w3.k_2 alg, byte[] content) {
			alg.a();
			alg.e(content, 0, content.length);
			byte[] hash = new byte[alg.h()];
			alg.b(hash, 0);
			return hash;
		}

		final void setDataDigest(w1_2 content) {
			if (content != null) {
				contentDigest = ((y0_2) content.y()).z();
			}
			else
				contentDigest = null;
		}

		private final e_2[] toAttributeArray(LinkedHashMap map) {
			e_2[] vector = new e_2[map.size()];
			int i = 0;
			e_2[] ab = new e_2[2];
			for (Map.Entry me : (Set<Map.Entry>) map.entrySet()) {
				ab[0] = (e_2) me.getKey();
				ab[1] = (e_2) me.getValue();
				vector[i++] = new s1_2(ab);
			}
			return vector;
		}

		private final w3.k_2 createDigest(s1_2 s) throws Exception {
			w3.k_2 d;
			o_2 algId = (o_2) s.A(0);
			if (algId.t(Oids.digestGostOid))
				d = new x3.b_2(CipherTables.sBox);
			else if (algId.t(Oids.digestSha256Oid))
				d = new x3.a_2(256);
			else if (algId.t(Oids.digestSha384Oid))
				d = new x3.a_2(384);
			else if (algId.t(Oids.digestSha512Oid))
				d = new x3.a_2(512);
			else
				throw new Exception("unknown digest " + algId.toString());
			return d;
		}

		/**
		 * Connects to TSP server and updates this message with Timestamp information
		 */
		final void requestTimestamp() throws Exception {
			InputStream is = null;
			OutputStream os = null;
			try {
				try {
					AppContext.log("Call TSP");

					// TimeStampReq ::= SEQUENCE {
					// version INTEGER { v1(1) },
					// messageImprint MessageImprint }
					// messageImprint ::= SEQUENCE {
					// hashAlgorithm AlgorithmIdentifier,
					// hashedMessage OCTET STRING }
					f_2 v = new f_2();
					// The messageDigest attribute set by initSigning or parseSignedData must be
					// present. The imprint pairs its value with digestAlgorithm.
					v.a(new l_2(1L));
					// Hash algorithm and the message digest attribute value
					e_2[] j = new e_2[] { digestAlgorithm, ((u1_2) signedAttributes.get(m3.j_2.a0)).B(0) };
					v.a(new s1_2(j));

					byte[] signedBytes = new b3.c1_2(v).n();
					b3.t_2.u(signedBytes);

					URL url = new URL("http://acskidd.gov.ua/services/tsp/");

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Connect and read each time out after two seconds.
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
					u_2 seq = (s1_2) new b3.k_2(is).k0();

					// TimeStampResp: status info followed by the time stamp token
					u_2 seq2 = (s1_2) seq.A(0);
					int res = ((l_2) seq2.A(0)).E();
					// A non-zero status fails the request, and the status text is added to the
					// message when present.
					if (res != 0) {
						String msg = "Error " + res;
						if (seq2.size() > 1 && seq2.A(1) instanceof s1_2) {
							u_2 s = (s1_2) seq2.A(1);
							if (s.size() > 0 && s.A(0) instanceof j1_2)
								msg = msg + ": " + ((j1_2) s.A(0)).i();
						}
						throw new TspException(msg);
					}

					// The returned token is stored as a signed attribute, so this must run before
					// buildSignedData computes the signature.
					signedAttributes.put(m3.j_2.c1, new u1_2(seq.A(1)));
				}
				catch (TspException t) {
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
		final void parseContentInfo(t_2 sol) throws Exception {
			try {
				if (!(sol instanceof s1_2))
					throw new Exception("");

				u_2 vq = (u_2) sol;

				if (!(vq.A(0) instanceof o_2))
					throw new Exception("");

				o_2 contentType = (o_2) vq.A(0);

				// Data
				w1_2 content = null;
				if (vq.size() >= 2) {
					if (!(vq.A(1) instanceof w1_2))
						throw new Exception("");

					content = (w1_2) vq.A(1);
				}

				if (contentType.t(m3.j_2.Q))
					setDataDigest(content);
				else if (contentType.t(m3.j_2.R))
					parseSignedData(content);
				else if (contentType.t(m3.j_2.y0))
					setContent(content);
				else
					throw new Exception("");
			}
			catch (Exception e) {
				String t = StringUtils.errorMessage(e);
				// Empty messages and a bare repeat of the generic text both become the generic
				// message alone, so the prefix never appears twice.
				if (!t.isEmpty() && !t.equals(AppContext.getResourceString(R.string.sec_invalidDataFormat)))
					throw new Exception(AppContext.getResourceString(R.string.sec_invalidDataFormat) + " - " + t);
				throw new Exception(AppContext.getResourceString(R.string.sec_invalidDataFormat));
			}
		}

		private final void setContent(w1_2 content) {
			if (content != null) {
				contentDigest = ((y0_2) content.y()).z();
			}
			else
				contentDigest = null;
		}

		final void parseSignedData(w1_2 content) throws Exception {
			if (!(content.y() instanceof s1_2))
				throw new Exception("");

			u_2 seq = (s1_2) content.y();

			// Version
			version = ((l_2) seq.A(0)).E();

			// DigestAlgorithms
			u1_2 digestAlgorithms = (u1_2) seq.A(1);
			// Only the first DigestAlgorithms entry is used, and the SignerInfo's own digest
			// algorithm must equal it.
			digestAlgorithm = (s1_2) digestAlgorithms.B(0);
			digest = createDigest(digestAlgorithm);

			// ContentInfo
			parseContentInfo((t_2) seq.A(2));

			// Certificates
			int i = 3;
			while (true) {
				Object cc = seq.A(i);
				if (!(cc instanceof w1_2)) {
					break;
				}
				++i;
				// Only tagged items numbered 0 are parsed as certificates. If several appear, the
				// last one wins.
				if (((w1_2) cc).z() != 0)
					continue;

				signerCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((((w1_2) cc).y().n())));
			}

			// Signer infos
			s1_2 info = (s1_2) ((u1_2) seq.A(i)).B(0);
			infoVersion = ((l_2) info.A(0)).E();

			// Process matching certificate identity
			e_2 certIdentity = info.A(1);
			// A plain structure is read as issuer and serial number and a tagged item as a subject
			// key identifier. Anything else is rejected.
			if (certIdentity instanceof s1_2) {
				// IssuerAndSerialNumber
				if (signerCertificate != null) {
					u_2 issuerAndSerial = (u_2) certIdentity;
					if (!t_2.u(signerCertificate.getIssuerX500Principal().getEncoded()).equals(issuerAndSerial.A(0)))
						throw new Exception("cert mismatch 1");
					if (!signerCertificate.getSerialNumber().equals(((l_2) issuerAndSerial.A(1)).A()))
						throw new Exception("cert mismatch 2");
				}
			}
			else if (certIdentity instanceof w1_2) {
				// SubjectKeyIdentifier
				b3.a0_2 x = (w1_2) certIdentity;
				useSubjectKeyId = true;
				y0_2 ski = (y0_2) x.y();
				if (signerCertificate != null) {
					byte[] rawSki = signerCertificate.getExtensionValue("2.5.29.14");
					if (x.z() != 0 || rawSki == null)
						throw new Exception("cert mismatch 3");
					// Subject key ID matches?
					if (!t_2.u(((y0_2) t_2.u(rawSki)).z()).t(ski))
						throw new Exception("cert mismatch 4");
				}
			}
			else
				throw new Exception("");

			// DigestAlgorithm (must match DigestAlgorithms)
			if (!digestAlgorithm.s(info.A(2)))
				throw new Exception("digest type mismatch");

			// SignedAttributes (optional)
			int idx = 3;
			// Signed attributes are optional. If the next item is not tagged, idx steps back so
			// that item is read as the signature algorithm.
			e_2 signedAttributes = info.A(idx++);
			if (signedAttributes instanceof w1_2) {
				b3.a0_2 signedAttributes2 = (w1_2) signedAttributes;
				if (signedAttributes2.z() == 0) {
					s1_2 attribs = (s1_2) signedAttributes2.y();
					for (int n = 0; n < attribs.size(); n++) {
						s1_2 pa = (s1_2) attribs.A(n);
						o_2 attrOid = (o_2) pa.A(0);
						u1_2 attrValues = (u1_2) pa.A(1);
						this.signedAttributes.put(attrOid, attrValues);
						if (attrOid.t(m3.j_2.Z)) {
							// contentType
							if (!attrValues.B(0).equals(m3.j_2.Q) && !attrValues.B(0).equals(m3.j_2.y0))
								throw new Exception("bad data type");
						}
						else if (attrOid.t(m3.j_2.a0)) {
							// messageDigest
							if (contentDigest != null) {
								// contentDigest holds the content bytes themselves. The attribute
								// must equal their hash under the algorithm named in
								// DigestAlgorithms.
								if (!attrValues.B(0).equals(new y0_2(computeDigest(digest, contentDigest))))
									throw new Exception("bad data digest");
							}
						}
						else if (attrOid.t(m3.j_2.U0)) {
							// signingCertificate
							if (signerCertificate != null) {
								b3.u_2 v1 = (s1_2) ((s1_2) ((s1_2) attrValues.B(0)).A(0)).A(0);
								v1.A(0);
								w3.k_2 digest2 = null;
								try {
									// An unknown digest in the certificate reference skips only
									// the hash check; serial number and issuer are still compared.
									digest2 = createDigest((s1_2) v1.A(0));
								}
								catch (Exception e) {
								}
								if (digest2 != null) {
									if (!(v1.A(1).equals(new y0_2(computeDigest(digest2, signerCertificate.getEncoded())))))
										throw new Exception("cert mismatch 5");
								}
								b3.u_2 s2 = (s1_2) v1.A(2);
								if (!(signerCertificate.getSerialNumber().equals(((l_2) s2.A(1)).A())))
									throw new Exception("cert mismatch 6");
								t_2 sd = t_2.u(signerCertificate.getIssuerX500Principal().getEncoded());
								if (!new s1_2(new w1_2(true, 4, sd)).equals(s2.A(0)))
									throw new Exception("cert mismatch 7");
							}
						}
						else if (attrOid.t(m3.j_2.c1)) {
							// signatureTimeStampToken
							// Create parser
							CmsSigner a = new CmsSigner();

							// Parse contents
							e_2 cs = attrValues.B(0);
							// The time stamp token is a CMS message of its own and is checked by a
							// separate CmsSigner.
							a.parseContentInfo((t_2) cs);
						}
					}
				}
			}
			else {
				idx--;
			}

			// Without a signer certificate, the signature algorithm and value are neither read nor
			// checked.
			if (signerCertificate == null) {
				// No certificate for signature
				return;
			}

			// DigestEncryptionAlgorithm
			if (!((s1_2) info.A(idx++)).A(0).equals(new o_2(signerCertificate.getSigAlgOID())))
				throw new Exception("cert mismatch 3");

			// Signature value
			signature = (y0_2) info.A(idx++);

			// verify integrity value
			byte[] message = contentDigest;
			if (this.signedAttributes != null) {
				// message digest is computed for signedAttributes
				signerCertificate.getEncoded();
				// The signature covers the signed attributes re-encoded in the order they were
				// parsed, an order the LinkedHashMap keeps.
				message = new u1_2(true, this.toAttributeArray(this.signedAttributes)).n();
			}

			k4.e_2 alg = new k4.e_2();
			k4.c_2 algParser = new k4.c_2();

			alg.engineInitVerify(algParser.a(t3.i_2.q(signerCertificate.getPublicKey().getEncoded())));

			alg.engineUpdate(message, 0, message.length);
			if (!alg.engineVerify(signature.n()))
				throw new Exception("Verify failed");
		}

		/**
		 * Builds contentInfo containing digest value
		 */
		final t_2 buildContentInfo() {
			f_2 signedSeq = new f_2();
			signedSeq.a(m3.j_2.Q);
			if (contentDigest != null) {
				// data area
				signedSeq.a(new w1_2(true, 0, new y0_2(contentDigest)));
			}
			return new s1_2(signedSeq);
		}

		final t_2 buildSignedData() throws IOException, InvalidKeyException, SignatureException, CertificateEncodingException {
			// Digests
			f_2 signedSeq = new f_2();
			signedSeq.a(digestAlgorithm);
			// Hash of the signer certificate's full encoding, for the certificate reference
			// attribute.
			signedSeq.a(new y0_2(computeDigest(digest, signerCertificate.getEncoded())));

			// Signing certificate attribute
			f_2 vq = new f_2();

			// IssuerAndSerialNumber
			s1_2 name = new s1_2(new w1_2(true, 4, t_2.u(signerCertificate.getIssuerX500Principal()
					.getEncoded())));
			vq.a(name);
			vq.a(new l_2(signerCertificate.getSerialNumber()));
			signedSeq.a(new s1_2(vq));

			// ESSCertIDv2
			s1_2 SigningCertificateV2 = new s1_2(signedSeq);

			// Certs
			s1_2 SigningCertificateV2t1 = new s1_2(SigningCertificateV2);

			// SigningCertificateV2
			u1_2 certAttrValue = new u1_2(new s1_2(SigningCertificateV2t1));
			// Added before signing, so the certificate reference is covered by the signature.
			signedAttributes.put(m3.j_2.U0, certAttrValue);

			// Signer infos
			signedSeq = new f_2();
			signedSeq.a(new l_2(infoVersion));
			e_2 certIdentity;
			if (useSubjectKeyId) {
				byte[] rawSki = signerCertificate.getExtensionValue("2.5.29.14");
				byte[] parsedCertSki = ((y0_2)t_2.u(rawSki)).z();
				certIdentity = new w1_2(true, 0, t_2.u(parsedCertSki));
			}
			else {
				// IssuerAndSerialNumber
				vq = new f_2();
				vq.a(t_2.u(signerCertificate.getIssuerX500Principal()
						.getEncoded()));
				vq.a(new l_2(signerCertificate.getSerialNumber()));
				certIdentity = new s1_2(vq);
			}
			signedSeq.a(certIdentity);
			signedSeq.a(digestAlgorithm);

			// Signed attributes
			signedSeq.a(new w1_2(false, 0, new s1_2(toAttributeArray(signedAttributes))));

			// Signature algorithm
			signedSeq.a(new s1_2(new o_2(signerCertificate.getSigAlgOID())));

			// Signature value
			if (signature == null) {
				// Perform signature
				byte[] signedBytes = new u1_2(true, toAttributeArray(signedAttributes)).n();
				// An existing signature, such as one read by parseSignedData, is reused. Otherwise
				// the attribute set is signed with signKey.
				e_2 r;
				k4.e_2 alg = new k4.e_2();
				alg.engineInitSign(signKey);
				alg.engineUpdate(signedBytes, 0, signedBytes.length);
				r = t_2.u(alg.engineSign());

				signature = (y0_2) r;
			}
			signedSeq.a(signature);

			// SignerInfo
			s1_2 signerInfo = new s1_2(signedSeq);

			// SignedData contents
			signedSeq = new f_2();
			signedSeq.a(new l_2(version));
			signedSeq.a(new u1_2(digestAlgorithm));
			signedSeq.a(buildContentInfo());
			signedSeq.a(new w1_2(true, 0, t_2.u(signerCertificate.getEncoded())));
			signedSeq.a(new u1_2(signerInfo));
			s1_2 digestInfos = new s1_2(signedSeq);

			// SignedData
			b3.w1_2 signedData = new b3.w1_2(true, 0, digestInfos);

			// ContentInfo
			signedSeq = new f_2();
			signedSeq.a(m3.j_2.R);
			signedSeq.a(signedData);

			t_2 signedMessage = new s1_2(signedSeq);
			return signedMessage;
		}

		final byte[] getContentDigest() {
			return contentDigest;
		}

		final void initSigning(byte[] digest2) throws Exception {
			// SignedData initialization
			infoVersion = 1;
			version = 1;
			if (signerCertificate == null)
				signerCertificate = signCertificate;
			if (this.digest == null)
				this.digest = createDigest(digestAlgorithm);
			// The messageDigest attribute is the hash of these bytes, so they are the content
			// itself, not a digest of it.
			contentDigest = digest2;

			// contentType
			signedAttributes.put(m3.j_2.Z, new u1_2(m3.j_2.Q));

			// messageDigest
			u1_2 messageDigestData = new u1_2(new y0_2(computeDigest(this.digest, contentDigest)));
			// contentType was inserted before messageDigest, and the map keeps that order in the
			// signed encoding.
			signedAttributes.put(m3.j_2.a0, messageDigestData);
		}

		final void parseInput(byte[] inputData) throws Exception {
			t_2 sol;
			try {
				// Input longer than five bytes that begins with "<?xml" is taken as raw content
				// and not parsed.
				if (inputData.length > 5 && inputData[0] == '<' && inputData[1] == '?' && inputData[2] == 'x' && inputData[3] == 'm' && inputData[4] == 'l') {
					// Xml
					// Raw content
					contentDigest = inputData;
					return;
				}
				sol = t_2.u(inputData);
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
		return new CmsSigner();
	}

	/**
	 * Saves key file and certificates to .cer files
	 * @param dir Path where to save
	 */
	final void saveKeyFiles(File dir, byte[] encKey, byte[] signCertData, byte[] cryptCertData) throws IOException {
		FileOutputStream os = null;
		try {
			String keyFileName = AppContext.certFileName;
			// The ".jks" suffix matches the fallback in loadKeyStore. That method tries the plain
			// name first, so a file under the plain name would be read instead.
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
				// These names follow the "_sign.cer" and "_crypt.cer" pattern that
				// loadCertificates reads.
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
			if (os != null) {
				try { os.close(); }
				catch (Exception e2) { }
			}
		}
	}

	private static final int keyPfx = 0;
	private static final int keyJks = 1;

	/**
	 * Key loading error that is passed on unchanged
	 */
	private static final class CryptoException extends Exception {
		CryptoException(String m) {
			super(m);
		}
	}

	private static abstract class Oids {
		/**
		 * The SHA-2 identifiers below are digestGostOid with one more arc appended.
		 */
		static final o_2 digestGostOid = q3.f_2.a.y("1.2.1").E();
		static final o_2 digestSha256Oid = digestGostOid.y("1").E();
		static final o_2 digestSha384Oid = digestGostOid.y("2").E();
		static final o_2 digestSha512Oid = digestGostOid.y("3").E();
		static final o_2 gostSignatureOid = q3.f_2.a.y("1.1.1.3").E();
		static final o_2 signatureOid = new o_2("1.3.6.1.4.1.19398.1.1");
	}
}
