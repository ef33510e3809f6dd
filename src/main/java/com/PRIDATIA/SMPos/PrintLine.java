package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One line of a printed document (receipt, report, terminal slip). A line is either plain text,
 * a label with a value set flush right, a QR payload (hidden), a logo marker (disabled), a blank
 * spacer, or a ready image. The line "-" stands for a separator across the whole width.
 * ReceiptPrinter, the terminal slips and the remote fiscal results all build their documents as
 * lists of these.
 */
class PrintLine
{
	/**
	 * Text, or for a label/value line the label on the left; for a QR line the payload.
	 */
	String text;
	/**
	 * Value printed flush right after text; null for plain lines.
	 */
	String label;
	boolean centered;
	boolean bold;
	/**
	 * Emphasis: double width on printers, bold in the JSON text.
	 */
	boolean italic;
	/**
	 * The text is a QR payload, not printed as text.
	 */
	boolean hidden;
	/**
	 * Logo marker.
	 */
	boolean disabled;
	/**
	 * Blank line that only takes space.
	 */
	boolean spacer;
	/**
	 * Ready image to print instead of the text, if set.
	 */
	Bitmap image;
	/**
	 * For a QR line the block width it is laid out with; 0 when nothing is left to lay out.
	 */
	int width;

	PrintLine(String text)
	{
		this.text = text;
	}

	PrintLine(String left, String right)
	{
		this.text = left;
		this.label = right;
	}

	PrintLine(String text, boolean centered, boolean bold, boolean wide)
	{
		this.text = text;
		this.centered = centered;
		this.bold = bold;
		this.italic = wide;
	}

	PrintLine(String left, String right, boolean bold, boolean wide)
	{
		this.text = left;
		this.label = right;
		this.bold = bold;
		this.italic = wide;
	}

	/**
	 * Text of the line laid out in width characters (half of it for emphasised lines): a
	 * separator fills the width with '-', a label/value line puts the value flush right (on a
	 * line of its own when both do not fit), a centered line is padded on the left, and longer
	 * text is broken at spaces, or inside a word longer than the width.
	 */
	final ArrayList<String> layout(int width)
	{
		return layout(width, true);
	}

	/**
	 * As layout(width); with padCenter false a centered line is left unpadded, for printers that
	 * center it themselves.
	 */
	final ArrayList<String> layout(int width, boolean padCenter)
	{
		ArrayList<String> out = new ArrayList<String>();
		int w = italic ? width / 2 : width;
		if (w <= 0)
			w = 1;
		String t = text == null ? "" : text;
		if (spacer || hidden || disabled || image != null)
		{
			out.add("");
			return out;
		}
		if (label == null && t.equals("-"))
		{
			out.add(repeat('-', w));
			return out;
		}
		if (label != null)
		{
			String r = label;
			if (t.length() + 1 + r.length() <= w)
			{
				out.add(t + repeat(' ', w - t.length() - r.length()) + r);
				return out;
			}
			wrap(t, w, false, out);
			if (r.length() > 0)
			{
				ArrayList<String> right = new ArrayList<String>();
				wrap(r, w, false, right);
				for (String s : right)
					out.add(repeat(' ', w - s.length()) + s);
			}
			return out;
		}
		wrap(t, w, centered && padCenter, out);
		return out;
	}

	/**
	 * Breaks text into pieces of at most width characters.
	 */
	private static void wrap(String text, int width, boolean center, ArrayList<String> out)
	{
		String rest = text.trim().isEmpty() ? "" : text;
		if (rest.isEmpty())
		{
			out.add("");
			return;
		}
		while (rest.length() > 0)
		{
			String piece;
			if (rest.length() <= width)
			{
				piece = rest;
				rest = "";
			}
			else
			{
				int cut = rest.lastIndexOf(' ', width);
				if (cut <= 0)
					cut = width;
				piece = rest.substring(0, cut);
				rest = rest.substring(cut).trim();
			}
			if (center && piece.length() < width)
				piece = repeat(' ', (width - piece.length()) / 2) + piece;
			out.add(piece);
		}
	}

	private static String repeat(char c, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * Lays out every line of the list in width characters and returns the text lines in order.
	 */
	static String[] wrapLines(ArrayList lines, int width)
	{
		ArrayList<String> out = new ArrayList<String>();
		for (Object o : lines)
			out.addAll(((PrintLine) o).layout(width));
		return out.toArray(new String[out.size()]);
	}
}
