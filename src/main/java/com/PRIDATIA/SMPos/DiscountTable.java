/*
 * Loads time-limited discounts from an XML file in the profile's data folder into
 * AppContext.serverGoods and reports which of them apply right now. loadDiscounts reads the file
 * and passes it to parseXml, which also sets AppContext.discountTrigger from a DiscountType
 * element. activeDiscounts later filters the stored list by date range, time window and weekday,
 * and returns the matches keyed by discount group.
 */
package com.PRIDATIA.SMPos;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class DiscountTable {

	/**
	 * One discount rule. Start and end times are required; the date bounds and the weekday mask
	 * stay null when absent, and null leaves that dimension unrestricted.
	 */
	public static class Discount {
		LocalTime startTime, endTime;
		byte group;
		LocalDate validFrom, validTo;
		String daysApplied;
		public Discount(String _startTime, String _endTime, int _group) {
			startTime = StringUtils.parseTime(_startTime);
			endTime = StringUtils.parseTime(_endTime);
			group = (byte) _group;
		}
	}

	static final HashMap activeDiscounts() {
		HashMap<Byte, Discount> rc = new HashMap<Byte, Discount>();

		if (AppContext.serverGoods == null)
			return rc;

		LocalDate crDate = LocalDate.now();
		LocalTime crTime = LocalTime.now();
		for (Discount dc : (List<Discount>) AppContext.serverGoods) {
			if (dc.validFrom != null && crDate.isBefore(dc.validFrom)) continue;
			if (dc.validTo != null && crDate.isAfter(dc.validTo)) continue;
			if (!isInTimeWindow(crTime, dc.startTime, dc.endTime)) continue;
			if (dc.daysApplied != null && !isValidDay(crDate, dc.daysApplied)) continue;

			// Results are keyed by group, so a later matching rule for the same group replaces an
			// earlier one.
			rc.put(dc.group, dc);
		}

		return rc;
	}

	// daysApplied holds one character per weekday starting with Monday, '+' marks an active day
	static boolean isValidDay(LocalDate crDate, String daysApplied) {
		// daysApplied must hold at least seven characters, or a later weekday raises
		// StringIndexOutOfBoundsException.
		DayOfWeek dayOfWeek = crDate.getDayOfWeek();
		switch (dayOfWeek) {
			case MONDAY: return daysApplied.charAt(0) == '+';
			case TUESDAY: return daysApplied.charAt(1) == '+';
			case WEDNESDAY: return daysApplied.charAt(2) == '+';
			case THURSDAY: return daysApplied.charAt(3) == '+';
			case FRIDAY: return daysApplied.charAt(4) == '+';
			case SATURDAY: return daysApplied.charAt(5) == '+';
			case SUNDAY: return daysApplied.charAt(6) == '+';
		}
		return false;
	}

	static boolean isInTimeWindow(LocalTime crTime, LocalTime startTime, LocalTime endTime) {
		// the window spans midnight when it starts after it ends
		boolean containsZero = startTime.isAfter(endTime);

		// Both bounds are exclusive. For 22:00–06:00, 23:00 and 05:00 match but 22:00 does not; a
		// window with equal start and end never matches.
		if (containsZero)
			return crTime.isBefore(endTime) || crTime.isAfter(startTime);

		return crTime.isBefore(endTime) && crTime.isAfter(startTime);
	}

	private static final void parseXml(byte[] respData) throws Exception {
		// Input under 10 bytes leaves the previous list untouched. Otherwise the list is replaced
		// before parsing, so a failure partway keeps the entries read so far.
		if (respData.length < 10)
			return;

		AppContext.serverGoods = new ArrayList<Discount>();
		String xmlData;

		// skip the UTF-8 byte order mark
		if(((int)respData[0]&0xFF) == 0xEF &&
				((int)respData[1]&0xFF) == 0xBB &&
				((int)respData[2]&0xFF) == 0xBF) {

			xmlData = new String(respData, 3, respData.length - 3, Charset.forName("UTF-8"));
		} else {
			xmlData = new String(respData, Charset.forName("UTF-8"));
		}

		Document doc = StringUtils.parseDocument(xmlData);
		if (doc == null) {
			throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));
		}

		// Only the direct child elements of the first Body element are read.
		NodeList outerList = doc.getElementsByTagName("Body");
		Node node = outerList.item(0);
		NodeList nList = node.getChildNodes();
		for (int i = 0; i < nList.getLength(); i++) {
			node = nList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("DiscountType")) {
				node = node.getChildNodes().item(0);
				String nodeData = node.getNodeValue();
				if (nodeData == null)
					throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));

				if (nodeData.equalsIgnoreCase("onCheckEnd")) {
					AppContext.discountTrigger = 2;
				} else if (nodeData.equalsIgnoreCase("onAdd")) {
					AppContext.discountTrigger = 1;
				} else {
					throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));
				}
			} else if (node.getNodeName().equalsIgnoreCase("Discount")) {
				NamedNodeMap attrs = node.getAttributes();

				// discountGroup, startTime and endTime are required attributes. The group must fit
				// a byte, -128..127, or Byte.parseByte throws.
				String nodeData = attrs.getNamedItem("discountGroup").getNodeValue();
				if (nodeData == null)
					throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));

				Discount dc = new Discount(attrs.getNamedItem("startTime").getNodeValue(),
					attrs.getNamedItem("endTime").getNodeValue(),
					Byte.parseByte(nodeData));

				String dateFrom = null, dateTo = null;

				if (attrs.getNamedItem("validFrom") != null)
					dateFrom = attrs.getNamedItem("validFrom").getNodeValue();

				if (attrs.getNamedItem("validTo") != null)
					dateTo = attrs.getNamedItem("validTo").getNodeValue();

				if (dateFrom != null)
					dc.validFrom = StringUtils.parseDate(dateFrom);
				if (dateTo != null)
					dc.validTo = StringUtils.parseDate(dateTo);

				if (attrs.getNamedItem("daysApplied") != null)
					dc.daysApplied = attrs.getNamedItem("daysApplied").getNodeValue();

				// The parseTime results are checked only here, so one unparsable time aborts the
				// whole load.
				if (dc.startTime == null || dc.endTime == null)
					throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));

				AppContext.serverGoods.add(dc);
		  }
	  }
	}

	static final void loadDiscounts() throws Exception {
		File currentFile = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.timeDiscountsName);
		// A missing file, or one reporting fewer than 10 available bytes, loads nothing and keeps
		// the current discounts.
		if (!currentFile.exists()) return;

		FileInputStream instream = new FileInputStream(currentFile);
		if (instream.available() < 10) return;

		// The available() count serves as the file size for a single read.
		byte[] respData = new byte[instream.available()];
		instream.read(respData);
		instream.close();

		parseXml(respData);
	}
}
