/*
 * loadDescriptions reads the whole file and passes its bytes to parseDescriptions.
 * parseDescriptions turns each descriptionArray element into a DescriptionEntry holding its
 * description text and its localCodeArray as ints. The alerts list keeps its previous value when
 * the file is missing or holds under 10 bytes, and JSON errors propagate to the caller.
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
 * Loads description entries from a JSON file in the data folder into AppContext.goodsAlerts.
 */
abstract class DescriptionLoader {
	
	public static class DescriptionEntry {
		String description;
		int[] localCodes;
		
		/**
		 * A non-integer element in the array throws JSONException before the description is
		 * stored.
		 */
		public DescriptionEntry(String iStwDescription, JSONArray ja) throws JSONException {
			localCodes = new int[ja.length()];
			for (int i=0; i<ja.length(); ++i)
				localCodes[i] = ja.getInt(i);
			description = iStwDescription;
		}
	}

	private final static void parseDescriptions(final byte[] arrb) throws JSONException {
		if (arrb.length < 10) return;
		
		final String rawData = new String(arrb, Charset.forName("UTF-8"));
		final JSONArray arr = new JSONObject(rawData).getJSONArray("descriptionArray");
		// The list is replaced only once descriptionArray is found, so a file without that key
		// leaves the old list; an error in a later element leaves it partly filled.
		AppContext.goodsAlerts = new ArrayList<DescriptionLoader.DescriptionEntry>();
		JSONObject jso;
		
		for (int i=0; i<arr.length(); ++i) {
			jso = arr.getJSONObject(i);
			DescriptionEntry de = new DescriptionEntry(jso.getString("description"), jso.getJSONArray("localCodeArray"));
			AppContext.goodsAlerts.add(de);
		}
	}
	
	final static void loadDescriptions() throws IOException, JSONException {
		//read data from the file of specific name in the data folder
		final File dFile = new File(AppContext.getProfileSubdir(AppContext.dataFolderName)
				, AppContext.goodsAlertsName);
		if (! dFile.exists()) return;
		final FileInputStream fis = new FileInputStream(dFile);
		
		//read array from file
		if (fis.available() < 10) {
			fis.close();
			return;
		}
		final byte[] arrb = new byte[fis.available()];
		fis.read(arrb);
		fis.close();
		parseDescriptions(arrb);
	}
}
