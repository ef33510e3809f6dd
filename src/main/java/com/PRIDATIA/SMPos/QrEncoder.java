package com.PRIDATIA.SMPos;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Module grids of QR and DataMatrix codes for the printers that draw them themselves. A grid is
 * square, one entry per module without a quiet zone, indexed [x][y], non-zero for a dark module.
 * Empty text, or text the code cannot hold, gives null.
 */
final class QrEncoder
{
	private static final ErrorCorrectionLevel[] LEVELS = {
		ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H
	};

	private QrEncoder()
	{
	}

	/**
	 * QR code with error correction level 0 to 3 (L, M, Q, H); other values are taken to the
	 * nearest end.
	 */
	static byte[][] encode(String text, int level)
	{
		if (text == null || text.isEmpty())
			return null;
		if (level < 0)
			level = 0;
		if (level > 3)
			level = 3;
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, LEVELS[level]);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 0);
		try
		{
			return toGrid(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * QR code with high (H) error correction when strong is set, else medium (M).
	 */
	static byte[][] encode(String text, boolean strong)
	{
		return encode(text, strong ? 3 : 1);
	}

	/**
	 * Square DataMatrix code. The symbol is the same in both print densities; the printer scales
	 * the modules.
	 */
	static byte[][] encodeMatrix(String text, boolean highDensity)
	{
		if (text == null || text.isEmpty())
			return null;
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		try
		{
			return toGrid(new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static byte[][] toGrid(BitMatrix m)
	{
		int size = Math.max(m.getWidth(), m.getHeight());
		byte[][] grid = new byte[size][size];
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				if (m.get(x, y))
					grid[x][y] = 1;
		return grid;
	}
}
