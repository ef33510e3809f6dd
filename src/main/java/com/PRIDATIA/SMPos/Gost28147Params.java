package com.PRIDATIA.SMPos;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * GOST 28147 parameters of a PBES2 encryption scheme: SEQUENCE { iv OCTET STRING, S-box OCTET STRING or
 * parameter set OBJECT IDENTIFIER }. A 64-byte packed S-box (DKE) is expanded to the 128 bytes GOST 28147
 * takes.
 */
final class Gost28147Params {
	private final byte[] iv;
	private final byte[] sBox;
	private final ASN1ObjectIdentifier paramSet;

	private Gost28147Params(ASN1Sequence seq) {
		iv = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
		ASN1Encodable p = seq.size() > 1 ? seq.getObjectAt(1) : null;
		if (p instanceof ASN1OctetString) {
			byte[] s = ((ASN1OctetString) p).getOctets();
			if (s.length == 64) {
				byte[] e = new byte[128];
				for (int i = 0; i < 64; i++) {
					e[i * 2] = (byte) ((s[i] >> 4) & 0xF);
					e[i * 2 + 1] = (byte) (s[i] & 0xF);
				}
				s = e;
			}
			sBox = s;
			paramSet = null;
		}
		else {
			sBox = null;
			paramSet = p == null ? null : ASN1ObjectIdentifier.getInstance(p);
		}
	}

	static Gost28147Params getInstance(Object obj) {
		if (obj instanceof Gost28147Params)
			return (Gost28147Params) obj;
		return new Gost28147Params(ASN1Sequence.getInstance(obj));
	}

	/** Explicit S-box (128 bytes), or null when a parameter set is named instead */
	byte[] getSBox() {
		return sBox;
	}

	byte[] getIV() {
		return iv;
	}

	/** Named S-box parameter set */
	ASN1ObjectIdentifier getEncryptionParamSet() {
		return paramSet;
	}
}
