/*
 * Renders a JSON label template into a white ARGB bitmap by drawing text, bar codes, QR codes, raw
 * pixel images and boxes in turn onto one shared canvas. It then packs that bitmap into one bit
 * per pixel and writes it to the printer in chunks of at most 256 bytes. print picks the template,
 * renderLabel builds canvasBitmap and canvas, and the draw methods paint onto that canvas, so
 * renderLabel must create it before any of them runs. Then encodeBitmap frames the toMonoBytes
 * output through writeHeader, and sendData pushes it over connection3, reading any reply through
 * readByte from the inner handler's receive queue.
 */
package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.PRIDATIA.SMPos.Channel.Packet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works through two channels: connection, the SessionHandler whose receive queue readByte drains,
 * and connection3, the transport passed in, which sendData writes to; a null connection3 makes
 * reads and writes throw the disconnected error.
 */
class HsposLabelRenderer extends PrinterManager2.PrinterSession {
	/**
	 * Printer manager passed in as config; when its templateData is set, print uses it instead of
	 * the bundled template.
	 */
	PrinterManager2 job = null;
	/**
	 * Packet that readByte is currently consuming; chunkOffset is the index of its next unread
	 * byte.
	 */
	private Packet pendingChunk = null;
	private int chunkOffset = 0;
	/**
	 * Reply bytes collected by sendData, at most 256; receiveCount says how many the last call
	 * stored.
	 */
	private byte[] receiveBuffer = new byte[256];
	private int receiveCount;
	/**
	 * Label surface, replaced on each renderLabel call and drawn on by every draw method.
	 */
	private Bitmap canvasBitmap;
	private Canvas canvas;
	/**
	 * Overwritten with the template width whenever the template has a size object.
	 */
	private int labelWidth = 454;

	/**
	 * Clears the outer connection3 on stop and close, so later sendData and readByte calls fail
	 * with the disconnected error.
	 */
	private final class SessionHandler extends Channel {
		@Override
		void stopIfConnected() {
			HsposLabelRenderer.this.connection3 = null;
			super.stopIfConnected();
		}

		@Override
		void close() {
			HsposLabelRenderer.this.connection3 = null;
			super.close();
		}

		@Override
		Packet enqueue(Packet packet) {
			return super.enqueue(packet);
		}

		@Override
		void startTransport() throws Exception {
			// Sets the transport parameters on connection3 before starting it: for type 4 with a
			// device manager present, parity comes from the manager for that address, otherwise a
			// fixed value is used.
			if (connection3.params.type == 4 && AppContext.deviceManager != null) {
				connection3.params.parity = AppContext.deviceManager.protocolFor(connection3.params.address);
			} else {
				connection3.params.parity = 0x02;
			}
			connection3.params.dataBits = 0;
			connection3.params.timeout = 10;
			connection3.params.lastError = 20000;

			connection3.startTransport();
			// Marked connected only once connection3.startTransport returns; an exception leaves
			// the flag unchanged.
			this.connected = true;
		}
	}

	private Channel connection3;

	HsposLabelRenderer(Channel connection, Object config) {
		// The config object is cast, so anything other than a PrinterManager2 or null fails here
		// with ClassCastException.
		this.job = (PrinterManager2) config;
		this.connection = new SessionHandler();
		this.connection3 = connection;
	}

	/**
	 * Returns the next received byte as 0 to 255, or -1 if nothing arrived in time. Once the
	 * current packet is used up (writePos at or below chunkOffset), the head of the receive queue
	 * is taken under queueLock, waiting up to maxTime ms only if the queue is empty. Example: a
	 * packet with writePos 3 yields offsets 0, 1 and 2, and the fourth call fetches the next
	 * packet.
	 */
	private final int readByte(int maxTime) throws Exception {
		int value;

		if (this.connection3 == null) {
			throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
		}

		if (this.pendingChunk == null || this.pendingChunk.writePos <= this.chunkOffset) {
			synchronized (this.connection.queueLock) {
				if (this.connection.receiveQueue == null) {
					this.connection.queueLock.wait(maxTime);
				}
				Packet next = this.connection.receiveQueue;
				if (next == null)
					return -1;
				this.pendingChunk = next;
				this.connection.receiveQueue = next.next;
			}
			this.chunkOffset = 0;
		}

		value = (int) this.pendingChunk.data[this.chunkOffset++];
		// The byte cast sign-extends, so a stored 0xF0 reads as -16; masking turns it back into
		// 240.
		value &= 0xff;
		return value;
	}

	/**
	 * Encodes barcodeText with ZXing at the given width and height, optionally whitens the bottom
	 * strip and lays a caption there, widens the bars, rotates, and draws the result at the item's
	 * position. Rotations other than 0, 90, 180 and 270 fall back to 0.
	 */
	private void drawBarCode(JSONObject jsonObject, String barcodeText) throws JSONException, FormatException, WriterException {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		int w = jsonObject.optInt("width", 0);
		int h = jsonObject.optInt("height", 0);
		byte wide = (byte) jsonObject.optInt("wide", 0);
		byte narrow = (byte) jsonObject.optInt("narrow", 0);
		String mode = jsonObject.getString("type");
		int rotation = jsonObject.optInt("rotation", 0);
		int readable = jsonObject.optInt("readable", 0);
		if (rotation != 0 &&
				rotation != 90 && rotation != 180 && rotation != 270)
			rotation = 0;
		if (mode.contains("")) {
			barcodeText = StringUtils.appendCheckDigit(barcodeText);
		}
		MultiFormatWriter writer = new MultiFormatWriter();

		BarcodeFormat format;
		// Only EAN8, 39, 93 and 128 are matched by name; any other type string encodes as EAN-13.
		switch (mode) {
			case "EAN8":
				format = BarcodeFormat.EAN_8;
				break;
			case "39":
				format = BarcodeFormat.CODE_39;
				break;
			case "93":
				format = BarcodeFormat.CODE_93;
				break;
			case "128":
				format = BarcodeFormat.CODE_128;
				break;
			default:
				format = BarcodeFormat.EAN_13;
				break;
		}

		BitMatrix finalResult;
		finalResult = writer.encode(barcodeText, format, w, h);

		BarcodeEncoder render = new BarcodeEncoder();
		Bitmap result = render.createBitmap(finalResult);
		if (mode.contains("")) {
			Canvas c = new Canvas(result);
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL);
			// The white strip is inset by 6% of the width for types containing 13 and by 7%
			// otherwise, and covers the bottom third of h. Example: width 200 and h 90 give an
			// inset of 12 and bh 30, so x from 12 to 188 over the last 30 rows. bh uses integer
			// division.
			float r = 0;
			if (mode.contains("13")) {
				r = (float) (c.getWidth() * 0.06);
			} else {
				r = (float) (c.getWidth() * 0.07);
			}
			float bh = h / 3;
			c.drawRect(r, c.getHeight() - bh, c.getWidth() - r, c.getHeight(),
					p);
			// With a caption, the bottom half of that strip is also cleared across the full width,
			// so the text does not overlap bars at the edges.
			if (readable != 0) {
				c.drawRect(0, c.getHeight() - bh / 2, c.getWidth(),
						c.getHeight(), p);
			}
		}
		// The wider of the narrow and wide factors stretches the bars horizontally, e.g. a
		// 95-module matrix with factor 2 becomes 190 px wide at height h; factors of 1 or less
		// leave the bitmap as encoded.
		int zf = Math.max(narrow, wide);

		if (zf > 1) {
			result = Bitmap.createScaledBitmap(result,
					finalResult.getWidth() * zf, h, false);
		}

		if (readable != 0) {
			TextPaint paint;
			float bh = h / 3;
			paint = new TextPaint();
			int tw = result.getWidth();
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setColor(Color.BLACK);
			paint.setFakeBoldText(true);
			double bs = 1;
			int s = 1;
			// Grow the text size until the caption is wide enough for the bar code
			while (bs < tw) {
				paint.setTextSize(s);
				s++;
				bs = paint.measureText(barcodeText, 0, barcodeText.length()) * 1.5;
			}
			if (mode.contains("")) {
				// Narrows the caption box to 80% of the bitmap width, e.g. 200 px becomes 160 px.
				tw = (int) (tw * 0.8);
			}
			ArrayList<TextLine> lines;
			// The readable value is passed as horizontal alignment and the text is centred
			// vertically; renderLines with erase true paints a white box, which is then centred
			// horizontally and placed at h - bh.
			lines = layoutText(barcodeText, s, false, (byte) readable, (byte) 2, tw, (int) bh);
			Bitmap bt = renderLines(lines, s, false, tw, (int) bh, true);
			Canvas tc = new Canvas(result);
			tc.drawBitmap(bt, (result.getWidth() - tw) / 2, h - bh, null);
		}
		if (rotation != 0) {
			result = this.rotateBitmap(result, rotation);
		}
		this.canvas.drawBitmap(result, l, t, null);
	}

	/**
	 * Treats text as hex-encoded raw ARGB_8888 pixels of a w by h image, so it needs at least
	 * w*h*4 bytes, e.g. 10 by 5 needs 200 bytes or 400 hex digits; copyPixelsFromBuffer throws if
	 * the buffer is too short.
	 */
	private void drawImage(JSONObject jsonObject, String text) {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		int w = jsonObject.optInt("width", 0);
		int h = jsonObject.optInt("height", 0);

		byte[] data;
		data = Hex.decode(text);

		Bitmap result;
		result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteBuffer buffer;
		buffer = ByteBuffer.wrap(data);
		result.copyPixelsFromBuffer(buffer);

		int mode = jsonObject.optInt("mode", 0);

		Bitmap b = Bitmap.createScaledBitmap(result, w, h, false);
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		// Mode 1 XORs the image with the label, mode 2 draws it over the label respecting alpha,
		// and any other value replaces the covered pixels, alpha included.
		switch (mode) {

			case 1:

				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
				break;

			case 2:

				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				break;

			default:

				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				break;
		}

		this.canvas.drawBitmap(b, l, t, p);
	}

	/**
	 * Mode Frame strokes an outline with the given thickness (at least 1), Fill paints it black,
	 * Erase paints it white, Invert negates the colours inside it, and any other mode draws
	 * nothing.
	 */
	private void drawBox(JSONObject jsonObject) {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		int w = jsonObject.optInt("width", 0);
		int h = jsonObject.optInt("height", 0);
		String text = jsonObject.optString("mode", "Frame");
		int px = jsonObject.optInt("thickness", 0);
		if (px < 1)
			px = 1;

		Paint p = new Paint();

		p.setStrokeWidth(px);
		p.setColor(Color.BLACK);

		switch (text) {

			case "Frame":

				p.setStyle(Paint.Style.STROKE);
				break;

			case "Fill":

				p.setStyle(Paint.Style.FILL);
				break;

			case "Invert":

				// Maps each colour channel c to 255 - c and keeps alpha, so white becomes black
				// and black becomes white.
				float[] matrix = {
						-1, 0, 0, 0, 255,
						0, -1, 0, 0, 255,
						0, 0, -1, 0, 255,
						0, 0, 0, 1, 0
				};
				p.setColorFilter(new ColorMatrixColorFilter(matrix));
				// The area is redrawn from a copy of the label through the negative filter.
				Rect area = new Rect(l, t, l + w, t + h);
				this.canvas.drawBitmap(this.canvasBitmap.copy(Bitmap.Config.ARGB_8888, false), area, area, p);
				return;

			case "Erase":

				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.WHITE);
				break;

			default:

				return;
		}

		this.canvas.drawRect(l, t, l + w, t + h, p);
	}

	/**
	 * Builds a QR code at ZXing's natural module size, since width and height are passed as 0. It
	 * scales the code by the integer scale factor, rotates it, and draws it at the item's
	 * position. Levels L, M, Q and H set the error correction; any other value leaves ZXing's
	 * default.
	 */
	private void drawQrCode(JSONObject jsonObject, String text)
			throws WriterException {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		String level = jsonObject.optString("level");
		if (level == null || level.isEmpty())
			level = "";
		int scale = jsonObject.optInt("scale", 1);
		int rotation = jsonObject.optInt("rotation", 0);
		if (rotation != 0 &&
				rotation != 90 && rotation != 180 && rotation != 270)
			rotation = 0;

		Map<EncodeHintType, Object> hints = new HashMap<>();

		switch (level) {

			default:
			case "":
				break;

			case "L":

				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				break;

			case "M":

				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
				break;

			case "Q":

				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
				break;

			case "H":

				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				break;
		}

		// A scale above 4 uses a one-module quiet zone, otherwise four modules. Example: 25
		// modules with margin 4 give 33 px, and scale 3 makes that 99 px.
		if (scale > 4)
			hints.put(EncodeHintType.MARGIN, 1);
		else
			hints.put(EncodeHintType.MARGIN, 4);

		MultiFormatWriter writer;
		writer = new MultiFormatWriter();
		BitMatrix finalResult;
		finalResult = writer.encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);

		BarcodeEncoder render;
		render = new BarcodeEncoder();
		Bitmap result;
		result = render.createBitmap(finalResult);
		if (scale > 1) {
			result = Bitmap.createScaledBitmap(result, result.getWidth() * scale,
					result.getHeight() * scale, false);
		}
		if (rotation != 0) {
			result = this.rotateBitmap(result, rotation);
		}
		this.canvas.drawBitmap(result, l, t, null);
	}

	/**
	 * Lays text out in a w by h box and draws it onto the label at its position. Size counts in
	 * steps of 8 px, so size 3 is 24 px and a missing or zero size is 8 px. Null or empty text
	 * draws nothing.
	 */
	private void drawText(JSONObject jsonObject, String lineText) {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		int w = jsonObject.optInt("width", 0);
		int h = jsonObject.optInt("height", 0);
		int s = jsonObject.optInt("size", 0);
		if (s < 1)
			s = 1;
		s *= 8;
		boolean bold = (jsonObject.optInt("bold", 0) == 1);
		byte alignH = (byte) jsonObject.optInt("alignH", 0);
		byte alignV = (byte) jsonObject.optInt("alignV", 0);
		int rotation = jsonObject.optInt("rotation", 0);
		if (rotation != 0 &&
				rotation != 90 && rotation != 180 && rotation != 270)
			rotation = 0;
		// For 90 and 270 the box is laid out with width and height swapped, so after rotation it
		// fills the given footprint; a 40 by 200 box at 90 is laid out 200 wide and 40 tall.
		if (rotation == 0 || rotation == 180) {
		} else {
			int v = w;
			w = h;
			h = v;
		}

		ArrayList<TextLine> lines;
		lines = layoutText(lineText, s, bold, alignH, alignV, w, h);
		if (lines == null)
			return;

		Bitmap result;
		// erase false keeps the background transparent, so anything already on the label shows
		// between the letters.
		result = renderLines(lines, s, bold, w, h, false);
		if (result == null)
			return;

		if (rotation != 0) {
			result = this.rotateBitmap(result, rotation);
		}
		this.canvas.drawBitmap(result, l, t, null);
	}

	/**
	 * Greys the bitmap by zero saturation, then treats a pixel as black (bit set) when bit 7 of
	 * its low byte is clear, i.e. grey below 128. Pixels are packed most significant bit first,
	 * eight per byte, row after row with no padding at row ends; a final partial byte is still
	 * written. Example: 10 by 1 pixels give 2 bytes, the second holding pixels 8 and 9 in its top
	 * two bits.
	 */
	private byte[] toMonoBytes(Bitmap bitmap) {
		int height, width;
		int count;
		int[] pixels;
		int xx, bIdx;
		byte packedByte;
		ByteArrayOutputStream output;

		height = bitmap.getHeight();
		width = bitmap.getWidth();

		Bitmap bmpmono;
		bmpmono = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		ColorMatrix ma;
		ma = new ColorMatrix();
		ma.setSaturation(0);
		Paint p;
		p = new Paint();
		p.setColorFilter(new ColorMatrixColorFilter(ma));
		Canvas can;
		can = new Canvas(bmpmono);
		can.drawBitmap(bitmap, 0.0f, 0.0f, p);
		count = height * width;
		pixels = new int[count];
		bmpmono.getPixels(pixels, 0, width, 0, 0, width, height);
		output = new ByteArrayOutputStream();
		bIdx = packedByte = 0;
		for (xx = 0; xx < count; xx++) {
			if ((pixels[xx] & 0x80) >> 7 != 1) {
				packedByte += (byte) (1 << (7 - (xx % 8)));
			}
			bIdx = (xx & 0x07);
			if (bIdx == 7) {
				output.write(packedByte);
				packedByte = 0;
			}
		}
		if (count % 8 != 0)
			output.write(packedByte);

		return output.toByteArray();
	}

	/**
	 * Registers a handler that matches a USB device by vendor id, product id (compared as signed
	 * shorts) and a name starting with HSPOS; each match builds a new renderer around the channel.
	 */
	static final AppContext.DeviceHandler createDescriptor() {
		return new AppContext.DeviceHandler(3, "HSPOS") {
			{
				usesLink = true;
			}

			@Override
			boolean matchesDevice(short vid, short pid, String name) {
				return (vid == 4070 && pid == -32482 && name != null && name
						.startsWith("HSPOS"));
			}

			@Override
			Object handleEvent(Channel connection, Object descriptor) {
				return new HsposLabelRenderer(connection, descriptor);
			}
		};
	}

	/**
	 * Writes each value as two little-endian bytes and drops bits above 16, e.g. 454 becomes C6
	 * 01.
	 */
	private final byte[] encodeShorts(Integer... values) {
		ByteArrayOutputStream buffer;
		int value;
		byte[] result;

		buffer = new ByteArrayOutputStream();
		for (Integer s : values) {
			value = s.intValue();
			buffer.write(value & 0xff);
			value &= 0xff00;
			value >>= 8;
			buffer.write(value);
		}

		result = buffer.toByteArray();
		return result;
	}

	/**
	 * Writes the header bytes, then left, top, width and height as 16-bit little-endian values,
	 * then the content bytes.
	 */
	private void writeHeader(ByteArrayOutputStream stream, JSONObject jsonObject, byte[] contentData,
	                         int type, int encoder, int scanMode)
			throws IOException {
		int l = jsonObject.optInt("", 0);
		int t = jsonObject.optInt("", 0);
		int w = jsonObject.optInt("width", 0);
		int h = jsonObject.optInt("height", 0);
		int g = jsonObject.optInt("mode", 0);

		byte[] header;

		header = new byte[0];

		stream.write(header);
		stream.write(encodeShorts(l, t, w, h));
		stream.write(contentData);
	}

	/**
	 * Frames the monochrome pixel data with the geometry block from writeHeader, using position
	 * 0,0 and the source size, between the command arrays written before and after. Example: a 454
	 * by 240 label gives width C6 01, height F0 00 and 13620 data bytes.
	 */
	private byte[] encodeBitmap(Bitmap source)
			throws IOException, JSONException {
		byte[] result, command, data;
		ByteArrayOutputStream stream;
		JSONObject attributes;

		stream = new ByteArrayOutputStream();
		command = new byte[] {};
		stream.write(command);
		stream.write(command);

		attributes = new JSONObject();
		attributes.put("", 0);
		attributes.put("", 0);
		attributes.put("width", source.getWidth());
		attributes.put("height", source.getHeight());

		data = this.toMonoBytes(source);

		this.writeHeader(stream, attributes, data, 1, 1, 0);

		command = new byte[] {};
		stream.write(command);
		stream.write(command);

		result = stream.toByteArray();
		return result;
	}

	/**
	 * Rotates about the origin; createBitmap shifts the result back into view, so 90 or 270 swaps
	 * width and height. filter true smooths the rotated edges.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}

	/**
	 * Sends byteCount bytes and, when timeout is non-zero, reads a reply into receiveBuffer. It
	 * first clears the receive queue and drops any half-read packet, so earlier replies are not
	 * taken as the answer. A timeout of 0 only sends. A negative timeout waits 50 ms for a first
	 * byte, failing if none comes, then collects more until a 50 ms gap or 256 bytes. A positive
	 * timeout needs exactly that many bytes, each within 1000 ms.
	 */
	private final synchronized void sendData(byte[] data, int byteCount, int timeout)
			throws Exception {
		Packet first = null, pending = null;
		boolean run;
		int chunkLength;
		int streamAddress, written = 0;

		try {
			AppContext.logBytes("->", data, byteCount);

			if (this.connection3 == null) {
				throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
			}

			this.connection.clearQueue();

			if (this.pendingChunk != null) {
				this.pendingChunk.recycle();
				this.pendingChunk = null;
			}

			if (timeout != 0) {
				this.connection.waiting = true;
			}

			pending = Packet.obtain();
			streamAddress = 0;
			// One pooled packet is refilled for every chunk, e.g. 600 bytes go out as 256, 256 and
			// 88.
			while (byteCount > 0) {
				chunkLength = (byteCount > 256) ? 256 : byteCount;
				System.arraycopy(data, streamAddress, pending.data, 0, chunkLength);
				pending.writePos = chunkLength;

				if (this.connection3 == null) {
					throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
				}
				first = this.connection3.exchange(pending);

				byteCount -= chunkLength;
				streamAddress += chunkLength;
			}

			if (timeout == 0) {
				return;
			}

			if (timeout < 0) {
				written = this.readByte(50);
				if (written < 0) {
					throw new Exception(
							AppContext.getResourceString(R.string.e_fptimeout));
				}
				this.receiveBuffer[0] = (byte) written;
				this.receiveCount = 1;
				run = true;
				while (run && this.receiveCount < 256) {
					written = this.readByte(50);
					if (written < 0) {
						run = false;
						break;
					}
					this.receiveBuffer[this.receiveCount++] = (byte) written;
				}
			} else {
				this.receiveCount = 0;
				while (this.receiveCount < timeout) {
					written = this.readByte(1000);
					if (written < 0) {
						throw new Exception(
								AppContext.getResourceString(R.string.e_fptimeout));
					}
					this.receiveBuffer[this.receiveCount++] = (byte) written;
				}
			}
		} finally {
			if (pending != null)
				pending.recycle();
			if (first != null)
				first.recycle();
			// Runs even on failure, so leftover reply packets cannot leak into the next exchange.
			this.connection.clearQueue();
		}
	}

	/**
	 * One laid-out line: originX and originY mark its top-left corner in the text box, and
	 * renderLines turns originY into a baseline.
	 */
	private final static class TextLine {
		float originX, originY;
		String text;

		TextLine(String str, float x, float y) {
			this.originX = x;
			this.originY = y;
			this.text = new String(str);
		}
	}

	/**
	 * Breaks text into lines for a monospace font, with every visible character as wide as the
	 * average of 16 W glyphs. Characters below 0x20 take no width and are dropped from the output.
	 * A line ends at a newline, or at the last space once the width is exceeded; a word with no
	 * earlier space on the line stays whole and overflows. Returns null for null or empty text.
	 */
	private ArrayList layoutText(String text, int size, boolean bold, byte alignH, byte alignV,
	                             int width, int height) {
		Rect bounds = new Rect();
		ArrayList base = new ArrayList();
		int requestedWidth = width;

		// Length of the sample string used to measure the average glyph width
		int charCount = 0x10;
		float requiredHeight = 0;
		float start = 0;
		float currWidth;
		float binaryPosition = 0;
		float paginationWidth = 0;
		float levelSeparator;
		float remainingWidth;
		float targetWidth = 0;
		float savedWidth;
		float widestLine = 0;
		float minStart;
		int wordStart = 0;
		int root;
		int leftEdge;
		int textLength;
		char currentChar;
		float topPadding;
		float lineSeparator;
		String outputStr;
		if (text == null)
			return null;
		if (text.isEmpty())
			return null;

		TextPaint textPaint;
		textPaint = new TextPaint();
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(size);
		textPaint.setFakeBoldText(bold);

		levelSeparator = textPaint.getFontSpacing();
		textPaint.getTextBounds(StringUtils.repeat(charCount, 'W'), 0, charCount,
				bounds);
		paginationWidth = (float) (bounds.right - bounds.left) / (float) charCount;

		remainingWidth = width;
		textLength = 0;
		requiredHeight = 0;
		currWidth = 0;
		minStart = requestedWidth;

		textLength = text.length();
		root = 0;

		// Example with 10 px per character and width 50, text "ab cdef gh": the space at index 2
		// records a break at 20 px, and e overruns, so the line is "ab". The next line ends at the
		// space after cdef, leaving "gh" as the last line.
		while (root < textLength) {
			remainingWidth = width;

			binaryPosition = currWidth = 0;
			leftEdge = 0;
			wordStart = root;

			// Find the line break: a newline, or the last space before the width runs out
			while (textLength > wordStart) {
				currentChar = text.charAt(wordStart);

				if (currentChar < 0x20) {
					targetWidth = 0;
				} else {
					targetWidth = paginationWidth;
				}
				remainingWidth -= targetWidth;
				currWidth += targetWidth;

				if (currentChar == '\n') {
					leftEdge = wordStart - root;
					binaryPosition = currWidth;
					break;
				}
				if (currentChar == (byte) 0x20) {
					leftEdge = wordStart - root;
					binaryPosition = currWidth - targetWidth;
				} else {
					if (remainingWidth < (float) 0 && leftEdge != 0)
						break;
				}
				wordStart++;
			}
			// Reaching the end of the text makes the whole remainder one line, whatever its width.
			if (wordStart >= textLength) {
				leftEdge = textLength - root;
				binaryPosition = currWidth;
			}
			// Alignment 1 puts the line's right edge at the box width and 2 centres it; any other
			// value starts at 0.
			switch (alignH) {
				default:
				case 0:
					start = 0;

					break;

				case 1:

					start = requestedWidth - binaryPosition;
					break;

				case 2:

					start = (requestedWidth - binaryPosition) / 2;

					break;
			}
			outputStr = new String();
			for (savedWidth = 0; savedWidth < leftEdge; savedWidth++) {
				currentChar = text.charAt((int) savedWidth + root);
				if (currentChar < 0x20)
					continue;
				outputStr += currentChar;
			}
			base.add(new TextLine(outputStr, start, requiredHeight));
			// Skips the character that ended the line, either the newline or the space, so it does
			// not begin the next line.
			root += leftEdge + 1;
			requiredHeight += levelSeparator;

			currWidth = binaryPosition + start;
			if (widestLine < currWidth)
				widestLine = currWidth;

			if (start < minStart)
				minStart = start;
		}

		topPadding = height;
		levelSeparator = requiredHeight;

		lineSeparator = 0;
		// Vertical alignment 1 moves all lines to the bottom and 2 centres them, based on line
		// count times font spacing. Example: 3 lines of 30 px in a 100 px box, centred, are
		// shifted down by 5.
		switch (alignV) {
			default:
			case 0:
				lineSeparator = 0;
				break;

			case 1:
				lineSeparator = topPadding - levelSeparator;
				break;

			case 2:
				lineSeparator = (topPadding - levelSeparator) / 2;
				break;
		}

		if (lineSeparator != 0) {
			for (int idx = 0; idx < base.size(); idx++) {
				TextLine t = (TextLine) base.get(idx);
				t.originY += lineSeparator;
			}
		}

		return base;
	}

	/**
	 * Draws the lines into a new region-sized bitmap, white when erase is set and transparent
	 * otherwise, using the same typeface, size and boldness as layoutText so the measured widths
	 * hold.
	 */
	private Bitmap renderLines(ArrayList textLines, int fontSize, boolean testBold,
	                           int regionWidth, int regionHeight, boolean erase) {
		Bitmap bitmap;
		Canvas surface;
		Paint ink;
		Paint.FontMetrics metrics;
		Rect bounds = new Rect();

		ink = new TextPaint();
		ink.setTypeface(Typeface.MONOSPACE);
		ink.setColor(Color.BLACK);
		ink.setTextSize(fontSize);
		ink.setFakeBoldText(testBold);
		metrics = ink.getFontMetrics();

		bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888);
		surface = new Canvas(bitmap);

		if (erase) {
			surface.drawColor(Color.WHITE);
		}

		for (int lineno = 0; lineno < textLines.size(); lineno++) {
			TextLine item = (TextLine) textLines.get(lineno);
			if (item.text == null)
				continue;
			if (item != null && !item.text.isEmpty()) {
				// metrics.top is negative, so subtracting it puts the baseline below the line's
				// top edge and the tallest glyphs fit inside it.
				surface.drawText(item.text, item.originX, item.originY - metrics.top, ink);
			}
		}

		return bitmap;
	}

	@Override
	final void print(Basket.ItemRecord job, long itemCount, long unitPrice) throws Exception {
		InputStream s = null;
		byte[] printJobData;
		Reader reader;
		char[] buffer;
		String json;
		Writer writer;
		Bitmap data;

		if (this.job == null || this.job.templateData == null) {
			s = Application.Screen.getActivityResources().openRawResource(R.raw.label58x30);
			writer = new StringWriter();
			buffer = new char[1024];
			try {
				reader = new BufferedReader(new InputStreamReader(s, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				s.close();
			}
			json = writer.toString();
		} else {
			json = new String(this.job.templateData, AppContext.defaultCharset);
		}
		data = this.renderLabel(json, job, itemCount, unitPrice);
		printJobData = this.encodeBitmap(data);
		this.sendData(printJobData, printJobData.length, 0);
	}

	/**
	 * Parses the template, sizes a white canvas from size.width and size.height, and draws items
	 * in array order, so later items cover earlier ones. A template without an items array throws,
	 * and a missing size gives a zero-sized bitmap, which createBitmap rejects.
	 */
	Bitmap renderLabel(String templateJson, Basket.ItemRecord context, long itemCount, long unitPrice)
			throws Exception {
		Rect t = new Rect();
		JSONObject rootObj = new JSONObject(templateJson);
		Bitmap result;

		JSONArray itemsArray = rootObj.optJSONArray("items");
		if (itemsArray == null) {
			throw new Exception();
		}

		int labelW = 0;
		int labelH = 0;
		JSONObject sizeObj = rootObj.optJSONObject("size");
		if (sizeObj != null) {
			labelW = sizeObj.optInt("width");
			this.labelWidth = labelW;
			labelH = sizeObj.optInt("height");
		}

		int dir = rootObj.optInt("direction", -1);
		if (dir != 0 && dir != 1)
			dir = -1;

		JSONArray dataArray = rootObj.optJSONArray("data");
		int dataCount = (dataArray != null) ? dataArray.length() : 0;

		this.canvasBitmap = Bitmap.createBitmap(labelW, labelH, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(this.canvasBitmap);
		this.canvas.drawColor(Color.WHITE);

		int itemCountLoop = itemsArray.length();
		for (int i = 0; i < itemCountLoop; i++) {
			JSONObject currentItem = itemsArray.getJSONObject(i);
			if (currentItem == null)
				continue;

			String dataRef = "";
			// A missing data index defaults to dataCount, which falls outside every branch and
			// leaves the item's text empty.
			int dataIndex = currentItem.optInt("data", dataCount);

			if (dataIndex < dataCount) {
				if (dataIndex >= 0) {
					JSONObject dataObj = dataArray.optJSONObject(dataIndex);
					if (dataObj != null) {
						String txt = dataObj.optString("text", null);
						if (txt != null) {
							dataRef = txt;
						} else {
							// With no text entry, the hex string itself becomes the item's text,
							// and drawImage decodes it into pixels.
							String hex = dataObj.optString("hex", null);
							if (hex != null) {
								StringUtils.hexToBytes(hex);
								dataRef = hex;
							}
						}
					}
				} else {
					// Negative indexes refer to fields of the print context
					switch (dataIndex) {

						default:
							break;

						case -1:

							dataRef = context.name;
							break;

						case -2:

							dataRef = String.format(Locale.getDefault(), "", context.id);
							break;

						case -3:

							// A code of zero or below leaves the text empty.
							if (context.code > 0)
								dataRef = String.format(Locale.getDefault(), "",
										context.code);
							break;

						case -4:

							dataRef = StringUtils.formatMoney(unitPrice);
							break;

						case -5:

							// itemCount is in thousandths, split into whole part and remainder,
							// e.g. 2500 gives 2 and 500.
							dataRef = String.format(Locale.getDefault(), "",
									itemCount / 1000, itemCount % 1000);
							break;

						case -6:

							// Total price rounded half up from thousandths, e.g. 2500 times 199 is
							// 497500, plus 500 is 498000, divided by 1000 is 498.
							dataRef = StringUtils
									.formatMoney((itemCount * unitPrice + 500) / 1000);
							break;

						case -7:

							dataRef = StringUtils.formatTime(System.currentTimeMillis());
							break;

						case -8:

							dataRef = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
									.format(System.currentTimeMillis());
							break;

						case -9:

							dataRef = StringUtils.formatTime(
									StringUtils.toMillis(context.createdAt));
							break;

						case -10:

							dataRef = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
									.format(StringUtils
											.toMillis(context.createdAt));
							break;

						case -11:

							dataRef = StringUtils.formatTime(
									StringUtils.toMillis(context.updatedAt));
							break;

						case -12:

							dataRef = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
									.format(StringUtils
											.toMillis(context.updatedAt));
							break;

						case -13:

							dataRef = context.article;

							break;

						case -14:

							dataRef = context.label;
							break;
					}
				}
			}

			switch (currentItem.optString("item")) {
				default:
					break;
				case "Text":
					this.drawText(currentItem, dataRef);
					break;
				case "BarCode":
					this.drawBarCode(currentItem, dataRef);
					break;
				case "QRCode":
					this.drawQrCode(currentItem, dataRef);
					break;
				case "Bitmap":
					this.drawImage(currentItem, dataRef);
					break;
				case "Box":
					this.drawBox(currentItem);
					break;
			}
		}
		result = this.canvasBitmap;
		// Direction 1 turns the finished label upside down; any other value leaves it as drawn.
		if (dir == 1)
			result = this.rotateBitmap(result, 180);

		return result;
	}
}
