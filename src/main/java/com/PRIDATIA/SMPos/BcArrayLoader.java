/*
 * loadBcArray reads the whole file and passes its bytes to parseBcArray. parseBcArray builds one
 * BcEntry per AddBCArray element, pairing its integer localCode with its BCArray of long codes. A
 * missing file, or one under 10 bytes, leaves AppContext.externalBarcodes unchanged.
 */
package com.PRIDATIA.SMPos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads barcode arrays from a JSON file in the data folder into AppContext.externalBarcodes.
 */
abstract class BcArrayLoader {
	
	public static class BcEntry {
		long[] codes;
		int localCode;
		
		/**
		 * Copies the JSON numbers into codes in array order; an element that is not a number
		 * throws JSONException.
		 */
		public BcEntry(int iStwCode, JSONArray ja) throws JSONException {
			codes = new long[ja.length()];
			for (int i=0; i<ja.length(); ++i)
				codes[i] = ja.getLong(i);
			localCode = iStwCode;
		}
	}

	private final static void parseBcArray(final byte[] arrb) throws JSONException {
		if (arrb.length < 10) return;
		
		final String rawData = new String(arrb, Charset.forName("UTF-8"));
		final JSONArray arr = new JSONObject(rawData).getJSONArray("AddBCArray");
		// The list is replaced only after the top-level parse succeeds; a bad later entry throws
		// with the list holding the entries added before it.
		AppContext.externalBarcodes = new ArrayList<BcArrayLoader.BcEntry>();
		JSONObject jso;
		
		for (int i=0; i<arr.length(); ++i) {
			jso = arr.getJSONObject(i);
			BcEntry de = new BcEntry(jso.getInt("localCode"), jso.getJSONArray("BCArray"));
			AppContext.externalBarcodes.add(de);
		}
	}
	
	final static void loadBcArray() throws IOException, JSONException {
		//read data from the file of specific name in the data folder
		final File bcFile = new File(AppContext.getProfileSubdir(AppContext.dataFolderName)
				, AppContext.goodsExternalBarcodesName);
		if (! bcFile.exists()) return;
		final FileInputStream fis = new FileInputStream(bcFile);
		
		//read array from file
		if (fis.available() < 10) {
			fis.close();
			return;
		}
		final byte[] arrb = new byte[fis.available()];
		fis.read(arrb);
		fis.close();
		parseBcArray(arrb);
	}
}
