/*
 * Drives a receipt printer through a separate Android service reached by binding: lines passed to
 * addLine are queued as PrintLine objects, and flushBody hands the queue to printBuffered, which
 * converts the lines and sends them as one batch. The binding, the printer state and the wait lock
 * are static, so every instance shares one service connection. ensurePrinter binds on demand,
 * waits for the connection callback and configures the shared printer state once per connection. A
 * logo from the profile directory is loaded once per instance and printed through a placeholder
 * line that beginBlock queues.
 */
package com.PRIDATIA.SMPos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

class PrinterDevice extends TextPrinter
{
	/**
	 * Starts a bind so the connection callback can update printerInfo's capability flags, but
	 * returns at once; the flags change later, if the service connects.
	 */
	final static AppContext.DeviceHandler getPrinterInfo () {
		try {
			bindPrinterService ();
		} catch (Exception ex) {
		}
		return printerInfo;
	}
	
	private final class PrinterSession extends Channel
	{
		@Override
		void close () {
			try {
				if (printerBinder != null) {
					AppContext.appContext.unbindService (serviceConnection);
					printerBinder = null;
				}
			} catch (Exception ex) {
			}
			super.close ();
		}
		
		PrinterSession () {}

		@Override
		void startTransport () {
			// ensurePrinter throws when no service comes up, so connected is set only after a
			// binder exists.
			PrinterDevice.this.ensurePrinter ();
			connected = true;
		}
	}

	private final PrinterServiceInterface ensurePrinter () {
		try {
			PrinterServiceInterface service;
			// wait releases bindLock, so onServiceConnected can take it, publish the binder and
			// notify; after 2000 ms, or a notify from a disconnect, the binder is read again and
			// may still be null.
			synchronized (bindLock) {
				service = printerBinder;
				if (service == null) {
					bindPrinterService ();
					bindLock.wait (2000);
					service = printerBinder;
				}
			}
			if (service == null)
				throw new Exception ("Printer service not started");					
			// bound is cleared on each new connection, so the shared state is rebuilt once per
			// connection, not once per instance.
			if (!bound) {
				printerState = new PrinterServiceInterface.PrinterConfig ();					
				service.queryStatus (printerState);
				// With speed bit 0 set, the width comes from settings, with values of 1000 or more
				// shifted down by 1000, and is pushed to the service through marginLeft in a
				// second query, e.g. 1048 gives 48, while 1010 gives 10 and is raised to 32;
				// otherwise the service's marginLeft is used when above 16, else 32.
				if ((printerState.speed & 1) != 0) {
					this.lineWidth = this.config.textWidth >= 1000 ? this.config.textWidth - 1000 : this.config.textWidth;
					if (this.lineWidth <= 16)
						this.lineWidth = 32;
					printerState.marginLeft = this.lineWidth;
					service.queryStatus (printerState);
				} else
					this.lineWidth = printerState.marginLeft > 16 ? printerState.marginLeft : 32;
				if (this.config.dpiFlag)
					printerState.dpi |= 1;
				// Copies use the same 1000 offset, e.g. 1002 becomes 2; high quality sets the top
				// bit of the quality value.
				printerState.copies = this.config.copies >= 1000 ? this.config.copies - 1000 : this.config.copies;
				printerState.quality = this.config.quality;
				if (this.config.highQuality)
					printerState.quality |= 0x80000000;
				bound = true;
			}
			return service;
		} catch (Throwable t) {
			// Throws the original throwable unchanged, checked ones included; the throw keyword
			// only satisfies Java's rule that the method must end.
			throw rethrowUnchecked (t);
		}
	}

	// Rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T {
		throw (T) thrown;
	}

	private final static class PrinterServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				PrinterServiceInterface iface = PrinterServiceInterface.PrinterServiceStub.asInterface (service);
				PrinterServiceInterface.PrinterConfig config = new PrinterServiceInterface.PrinterConfig ();
				iface.queryStatus (config);
				applyStatus (config);
				synchronized (bindLock) {
					bound = false;
					printerBinder = iface;
					bindLock.notifyAll ();
				}
			} catch (Exception ex) {
				printerBinder = null;
			}	
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			printerBinder = null;
			synchronized (bindLock) {
				bindLock.notifyAll ();
			}
		}
	}

	/**
	 * matchesDevice is always false, so this handler never claims a device by vendor and product
	 * id; these flags are defaults that applyStatus partly overwrites once a service connects.
	 */
	final static AppContext.DeviceHandler printerInfo = new AppContext.DeviceHandler (12, "Printer Service") {
			{
				hasStatus = true;
				hasCut = true;
				hasDrawer = true;
				hasLogo = true;
				hasDensity = true;
				hasQuality = true;
				hasTable = false;
				hasBarcode = false;
			}
			@Override
			boolean matchesDevice (short vendorId, short productId, String serial) {
				return false;
			}
			@Override
			Object handleEvent (Channel bus, Object channelSpecificData) {
				// The channel data must be the ZReportSettings the constructor casts it to.
				return new PrinterDevice (bus, channelSpecificData);
			}
		};

	private ArrayList pendingJobs = null;
	
	@Override
	final void addLine (String printLine, boolean centered, boolean bold, boolean inverse) {
		// inverse is stored in the italic flag.
		PrintLine line = new PrintLine (printLine);
		line.centered = centered;
		line.bold = bold;
		line.italic = inverse;
		if (pendingJobs == null)
			pendingJobs = new ArrayList ();
		pendingJobs.add (line);
		super.addLine (printLine, centered, bold, inverse);
	}

	@Override
	final void flushBody () {
		// The queue is detached before printing, so lines added later start a new one and lines
		// already taken are never sent twice.
		ArrayList jobs = pendingJobs;
		if (jobs == null)
			return;
		pendingJobs = null;
		printBuffered (jobs);
	}	

	@Override
	final ArrayList printBuffered (ArrayList jobs) {
		ArrayList list = new ArrayList<PrinterServiceInterface.PrinterStatus2> ();
		for (Object oe: jobs) {
			PrintLine pi = (PrintLine) oe;
			PrinterServiceInterface.PrinterStatus2 status2 = new PrinterServiceInterface.PrinterStatus2 (pi);
			// Disabled lines are the logo placeholders from beginBlock; each gets the logo bitmap,
			// or is dropped when none loaded.
			if (pi.disabled) {
				loadLogo ();
				if (this.logoBitmap != null)
					status2.thumbnail = this.logoBitmap;
				else
					continue;
			}
			list.add (status2);
		}
		// Nothing is sent for an empty batch; the result is null either way.
		if (list.size () == 0)
			return null;
		ensurePrinter ().printBatch (printerState, list);
		return null;
	}
	
	@Override
	boolean onGroup (CacheSyncer.CheckTotals fixedData, long id) {
		return false;
	}
	
	@Override
	boolean isBusy () {
		return false;
	}

	@Override
	boolean isReady () {
		try {
			ensurePrinter ();
		} catch (Exception ex) {
		}
		// Ready means bit 0 of mode in the shared state, which may come from an earlier connection
		// if binding just failed.
		return printerState != null && (printerState.mode & 1) != 0;
	}
	
	@Override
	void writeLine (int lengthPlusOne, String line) {
	}

	@Override
	void kickDrawer () {
	}

	@Override
	void printRaw (String cval) {
	}

	@Override
	void beginBlock () {
		loadLogo ();
		// A placeholder is queued only when a logo loaded.
		if (this.logoBitmap != null) {
			PrintLine ln = new PrintLine ("");
			ln.disabled = true;
			if (pendingJobs == null)
				pendingJobs = new ArrayList ();
			pendingJobs.add (ln);
		}
	}

	PrinterDevice (Channel bus, Object channelSpecificData) {
		link = new PrinterSession ();
		this.config = (AppContext.ZReportSettings) channelSpecificData;
		// Same 1000 offset as ensurePrinter, e.g. 1000 gives 0, which falls back to 32.
		this.lineWidth = this.config.textWidth >= 1000 ? this.config.textWidth - 1000 : this.config.textWidth;
		if (this.lineWidth <= 0)
			this.lineWidth = 32;
	}

	void loadLogo () {
		try {
			// Marked loaded before any work, so a missing or unreadable logo is not searched for
			// again on this instance.
			if (this.logoLoaded)
				return;
			this.logoLoaded = true;
			if (this.lineWidth == 0)
				return;
			// Tries logo.bmp, then logo.png, then logo.jpg; the first that exists and is readable
			// is used.
			File logoFile = new File (AppContext.getProfileSubdir (""), "logo.bmp");
			if (!logoFile.exists () || !logoFile.canRead ()) {
				logoFile = new File (AppContext.getProfileSubdir (""), "logo.png");
				if (!logoFile.exists () || !logoFile.canRead ()) {
					logoFile = new File (AppContext.getProfileSubdir (""), "logo.jpg");
					if (!logoFile.exists () || !logoFile.canRead ())
						return;
				}
			}
			FileInputStream in = new FileInputStream (logoFile);
			Bitmap bitmap;
			try {
				// The copy makes a mutable ARGB_8888 bitmap; a file that does not decode gives
				// null, the copy throws and the error dialog reports it.
				bitmap = BitmapFactory.decodeStream (in).copy (Bitmap.Config.ARGB_8888, true);
			} finally {
				in.close ();
			}
			int type = bitmap.getWidth (), theight = bitmap.getHeight ();
			if (type < 1 || theight < 1)
				return;
			this.logoBitmap = bitmap;
		} catch (Exception ec) {
			Dialogs.showErrorFromException (ec);
		}
	}
	
	/**
	 * Speed bits map to capabilities: 1 status, 2 cut, 4 logo, 0x80 quality; the device name
	 * changes only when the service reports one.
	 */
	private static void applyStatus (PrinterServiceInterface.PrinterConfig config) {
		printerInfo.hasStatus = (config.speed & 1) != 0;
		printerInfo.hasCut = (config.speed & 2) != 0;
		printerInfo.hasLogo = (config.speed & 4) != 0;
		printerInfo.hasQuality = (config.speed & 0x80) != 0;
		if (config.deviceName != null)
			printerInfo.deviceName = config.deviceName;
	}

	private final static void bindPrinterService () throws Exception {
		Intent intent = new Intent ();
		intent.setPackage ("com.PRIDATIA.services");
		intent.setAction ("com.PRIDATIA.services.PrinterService");
		// BIND_AUTO_CREATE starts the service if needed; a false return is reported as the service
		// not being installed.
		if (!AppContext.appContext.bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE))
			throw new Exception ("Printer service not installed");
	}

	private static final PrinterServiceConnection serviceConnection = new PrinterServiceConnection ();
	private static PrinterServiceInterface printerBinder = null;
	/**
	 * Shared by all instances, so each prints with the state configured after the current
	 * connection.
	 */
	private static PrinterServiceInterface.PrinterConfig printerState = null;
	private static boolean bound = false;
	private static final Object bindLock = new Object ();
	private Bitmap logoBitmap = null;
	private boolean logoLoaded = false;
}
