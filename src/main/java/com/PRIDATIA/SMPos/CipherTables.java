package com.PRIDATIA.SMPos;

import org.bouncycastle.asn1.ua.DSTU4145Params;

/**
 * Substitution table (S-box) for GOST 28147 and the GOST 34.311 hash used by the key container
 */
final class CipherTables {
	/**
	 * The default DSTU 4145 table (DKE), expanded to one 4-bit entry per byte (128 bytes)
	 */
	static final byte[] sBox = expand(DSTU4145Params.getDefaultDKE());

	private static byte[] expand(byte[] packed) {
		byte[] out = new byte[packed.length * 2];
		for (int i = 0; i < packed.length; i++) {
			out[i * 2] = (byte) ((packed[i] >> 4) & 0xF);
			out[i * 2 + 1] = (byte) (packed[i] & 0xF);
		}
		return out;
	}
}
