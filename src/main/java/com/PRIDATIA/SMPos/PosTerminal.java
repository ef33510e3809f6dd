/*
 * Card-terminal driver that sends payment, refund, reversal, report, day-close, receipt-copy and
 * host-info requests through one TransactionManager session, plus a nested printer driver that
 * rasterizes receipts for a binder printer service. Each terminal request clears error and
 * responses, starts a transaction while holding lock and blocks in awaitResponse; all but
 * getHostInfo first publish lock as AppContext's waitLock and activityLock. The listener callbacks
 * record the outcome in responses and error, and parseResponse maps the fields into a
 * TransactionRecord for receipts or serialization. The printer driver queues PrintLine items until
 * flushBody; printLines then draws each text line into a bitmap, printBitmap packs pixels into
 * byte rows, and flushRows sends all rows in one writeBitmap call.
 */
package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.TextPaint;

import factory.TransactionFactory;
import app.protocol.ActionCode;
import app.protocol.ActionParam;
import app.protocol.ResponseCode;
import transaction.TransactionListener;
import transaction.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

class PosTerminal extends DeviceCommands.TerminalDriver {

	final static class PrinterDriver extends TextPrinter {
		/**
		 * One queued print item: either a ready bitmap (logo or QR code) or a text line; offset is
		 * the horizontal pixel shift that printLines computes for centered text.
		 */
		private static final class PrintLine {
			Bitmap bitmap;
			String text;
			boolean centered;
			boolean bold;
			float offset;

			PrintLine( Bitmap bitmap ) {
				this.bitmap = bitmap;
			}

			PrintLine( String string, boolean centered, boolean bold ) {
				this.bitmap = null;
				this.text = string;
				this.centered = centered;
				this.bold = bold;
			}
		}

		/**
		 * Pending PrintLine items; null means nothing is queued, and flushBody then returns
		 * without printing.
		 */
		ArrayList lines = null;
		/**
		 * Packed rows built during printLines: each row is lineBytes bytes, one byte per pixel
		 * column, whose bits hold 8 vertically stacked pixels with bit 0 at the top.
		 */
		ArrayList rows = null;

		private boolean logoLoaded = false;
		private Bitmap logo = null;

		/**
		 * Printable width in pixels at 12 per character, so 32 characters give 384.
		 */
		int lineBytes;
		/**
		 * Bit for the current pixel line inside rowBuffer; 0 means the next pixel line must open a
		 * new row.
		 */
		byte bitMask;
		byte[] rowBuffer;

		PrinterDriver(Channel sp, Object config ) {
			super();
			// Output reaches the printer through the binder service in printLines, so the link is
			// an inner PrintJob rather than a real transport.
			link = new PrintJob();
			this.config = (AppContext.ZReportSettings)config;
			lineWidth = 32;
			// Depends on lineWidth, so lineWidth must be set first.
			lineBytes = this.lineWidth * 12;
		}

		/**
		 * Channel whose transport only marks itself connected; closing it also drops the printer
		 * binding, so the next job looks the service up again.
		 */
		private final class PrintJob extends Channel {

			@Override
			void close() {
				unbindPrinter();
				super.close();
			}

			@Override
			void startTransport() {
				connected = true;
			}
		}
		
		@Override
		final boolean isBusy() {
			return false;
		}

		@Override
		final void flushBody() {
			if(lines==null) return;
			// Four blank lines are appended after the body before it prints.
			this.addTextLine( "" );
			this.addTextLine( "" );
			this.addTextLine( "" );
			this.addTextLine( "" );
			// The list is detached before printing so lines added during or after printLines start
			// a new job.
			final ArrayList tmp = lines;
			lines = null;
			printLines( tmp );
		}

		@Override
		final void addLine( String s, boolean centered, boolean bold, boolean italic ) {
			if( lines == null ) lines = new ArrayList();
			// Italic is folded into bold, because printLines only chooses between a plain and a
			// fake-bold paint.
			lines.add( new PrintLine( s, centered, italic | bold ) );
			super.addLine( s, centered, bold, italic );
		}
		
		/**
		 * Does nothing; text reaches the printer only through the lines queue.
		 */
		@Override
		final void writeLine( int align, String text ) {}

		@Override
		boolean onGroup(CacheSyncer.CheckTotals code, long sum) {
			return false;
		}

		@Override
		boolean isReady() {
			return false;
		}

		@Override
		final void kickDrawer() {
			try {
				// Pulses the screen handler with arguments 0 and 200 when kickOnPrint is set; any
				// exception is dropped so printing carries on.
				if(config.kickOnPrint) AppContext.screenHandler.pulse( 0, 200 );
			} catch( Exception e ) {
				// ignore
			}
		}

		@Override
		final void printRaw( String data ) {
			// Encodes data as a QR matrix; a null matrix queues nothing.
			byte[][] bytes = QrEncoder.encode( data, config.qrLevel );
			if ( bytes == null ) return;
			int size = bytes.length;
			// Quiet zone of 4 white modules on each side: a 25-module code gives a 33x33 bitmap,
			// scaled by 4 to 132x132 pixels.
			int m = 4;
			Bitmap bitmap = Bitmap.createBitmap( size + 2*m, size + 2*m, Bitmap.Config.ARGB_8888 );
			int[] a = new int[( size+2*m )*( size+2*m )];
			Arrays.fill(a, 0xFFFFFFFF );
			for ( int i = 0; i < bytes.length; i++ )
				for ( int j = 0; j < bytes.length; j++ )
				if ( 0 != bytes[i][j] ) a[i+m+(j+m)*(size+2*m)] = 0xFF000000;
			bitmap.setPixels( a, 0, size+2*m, 0, 0, size+2*m, size+2*m );
			int scale = 4;
			// Filtering is off so module edges stay sharp when scaled by 4.
			Bitmap result = Bitmap.createScaledBitmap( bitmap, scale*(size+2*m), scale*(size+2*m), false );
			if( lines == null ) lines = new ArrayList();
			lines.add( new PrintLine( result ) );
		}

		@Override
		final void printBitmap( final Bitmap bitmap ) {
			int offset = 0;
			final Bitmap b;
			// Images wider than lineBytes are scaled down to it, keeping the aspect ratio;
			// narrower ones are centered, so a 132-pixel QR image gets offset (384-132)/2 = 126.
			if( bitmap.getWidth() > lineBytes ) {
				b = Bitmap.createScaledBitmap( bitmap, lineBytes, (bitmap.getHeight()*lineBytes)/bitmap.getWidth(), false );
			} else {
				offset = (lineBytes - bitmap.getWidth())/2;
				b = bitmap;
			}
			int w = b.getWidth();
			int h = b.getHeight();
			if( w>0 && h>0 && w+offset<=lineBytes ) {
				// getByteCount is at least w*h, so the array holds the w*h values getPixels
				// writes.
				int[] a = new int[ b.getByteCount() ];
				b.getPixels( a, 0, w, 0, 0, w, h );

				for( int k=0; k<h; k++ ) {
					// rows must already exist, which printLines ensures before calling this; a new
					// zeroed row is opened every 8 pixel lines.
					if( bitMask == 0 ) {
						bitMask = 1;
						rowBuffer = new byte[lineBytes];
						for( int i=0; i<rowBuffer.length; i++ ) rowBuffer[i] = 0;
						rows.add( rowBuffer );
					}
					for( int i=0; i<w; i++ ) {
						int px=a[k*w + i];
						// Brightness is the mean of R, G and B plus three times the transparency,
						// so opaque black gives 0, opaque grey 128 gives 128, and transparent
						// black gives 255, which counts as white.
						int bb = ( ((px >> 16)&0xFF) + ((px >> 8)&0xFF) + (px&0xFF) + 3*(0xFF-((px >> 24)&0xFF)) )/3;
						if( bb<0 ) bb = 0;
						else if( bb>0xFF ) bb = 0xFF;
						// Any pixel darker than 200 is printed as a dot.
						if( bb<200 ) rowBuffer[i+offset] |= bitMask;
					}
					// After 8 pixel lines the mask goes from 0x80 to 0x100, which truncates to 0
					// and opens a new row on the next line.
					bitMask = (byte)((bitMask&0xFF)<<1);
				}
			}
		}

		/**
		 * Binder proxy to the printer service; null until bindPrinter succeeds and after
		 * unbindPrinter.
		 */
		private PrinterService ps = null;

		private final void checkStatus() {
			try {
				// Status 0 is ready; 3 is reported as out of paper and any other nonzero value as
				// a printer error with the code appended.
				int status = ps.getStatus();
				if( status != 0 ) {
					if( status == 3 ) throw new Exception( AppContext.getResourceString( R.string.printer ) + ": " + AppContext.getResourceString( R.string.e_fpmsg_outofpaper ) );
					throw new Exception( AppContext.getResourceString( R.string.printer ) + ": " + AppContext.getResourceString( R.string.e_fpmsg_printer ) + " " + status );
				}
			} catch( Throwable t ) {
				// Every throwable, including RemoteException from getStatus, leaves unchecked
				// through sneakyThrow.
				throw sneakyThrow( t );
			}
		}

		private final void bindPrinter() {
			try {
				// The lookup runs only while ps is null, so later jobs reuse the proxy; a failed
				// lookup clears ps and raises a localized printer error.
				if( ps == null ) try {
					// ServiceManager is hidden from the SDK, so it is reached by reflection
					Class serviceManager = Class.forName( "android.os.ServiceManager" );
					ps = PrinterService.Stub.asInterface( (IBinder)serviceManager.getMethod( "getService", String.class ).invoke( serviceManager, "android.binder.printer" ) );
				} catch( Exception e ) {
					unbindPrinter();
					throw new Exception( AppContext.getResourceString( R.string.printer ) + ": " + AppContext.getResourceString( R.string.e_fpmsg_printer ) + " " + StringUtils.errorMessage( e ) );
				}
			} catch( Throwable t ) {
				throw sneakyThrow( t );
			}
		}

		private final void unbindPrinter() {
			ps = null;
		}

		private final void printLines( ArrayList lines ) {
			Rect bounds = new Rect();
			// A fresh row list and bitMask 0 make the first printBitmap call open a new row.
			this.rows = new ArrayList();
			this.bitMask = 0;

			bindPrinter();
			checkStatus();

			TextPaint paint = new TextPaint();
			paint.setTypeface( Typeface.MONOSPACE );
			paint.setColor( 0xFF000000 );

			AppContext.appContext.getResources().getDisplayMetrics();
			paint.setTextSize( 20 );

			TextPaint bigPaint = new TextPaint( paint );
			bigPaint.set( paint );
			bigPaint.setFakeBoldText( true );

			float lineHeight = 0.9f + paint.getFontSpacing();
			int bmpHeight = (int)(lineHeight);

			// Measuring 32 'W' characters in the monospace font gives the pixel width of a full
			// line.
			paint.getTextBounds( StringUtils.repeat( this.lineWidth, 'W' ), 0, this.lineWidth, bounds );
			int bmpWidth = bounds.right;

			Paint.FontMetrics fm = paint.getFontMetrics();

			for( int z=0; z<lines.size(); z++ ) {
				PrintLine l = (PrintLine)lines.get( z );
				Bitmap b = l.bitmap;
				if( b == null ) {
					if( l.text == null ) continue;
					// Text longer than lineWidth is cut to 32 characters rather than wrapped.
					if( l.text.length()>this.lineWidth ) l.text = l.text.substring( 0, this.lineWidth );
					if( l.centered ) {
						// Half the unused character count becomes pixels: a 12-character line has
						// off 10, giving 10*bmpWidth/32 pixels; full-width lines keep offset 0.
						float off = 0.5f * (lineWidth - l.text.length());
						if( off>0 ) {
							l.offset = (off * bmpWidth)/lineWidth;
						}
					}
					b = Bitmap.createBitmap( bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888 );
					Canvas canvas = new Canvas( b );
					canvas.drawColor( 0xFFFFFFFF );
					// Drawing at -fm.top puts the top of the tallest glyph at y=0.
					canvas.drawText( l.text, l.offset, -fm.top, (l.bold ? bigPaint : paint) );

					// Text bitmaps are normalized to 24 pixels high and 12 per character, 384 wide
					// for 32, exactly lineBytes, so printBitmap never offsets them and each text
					// line fills three rows.
					if( bmpHeight!=24 || bmpWidth!=(12*this.lineWidth) ) b = Bitmap.createScaledBitmap( b, 12*this.lineWidth, 24, false ); 
				}

				printBitmap( b );

			}
			flushRows();
			// Status is checked again after the write, so a paper-out during printing is still
			// reported.
			checkStatus();
		}

		private final void flushRows() {
			// Returns with nothing sent when no bitmap was drawn.
			if( rows.size() == 0 ) return;
			// Rows are concatenated in order into one array; one text line gives 3 rows, or 1152
			// bytes, sent in a single writeBitmap call.
			final byte[] bytes = new byte[ lineBytes*rows.size() ];
			for( int i=0; i<rows.size(); i++ ) {
				System.arraycopy( rows.get( i ), 0, bytes, i*lineBytes, lineBytes );
			}
			ps.writeBitmap( bytes );
			// rows and bitMask are reset after the send; printLines creates them again for the
			// next job.
			rows = null;
			bitMask = 0;
		}

		@Override
		void beginBlock() {
			try {
				if( !logoLoaded ) {
					// Set before loading, so a missing or broken logo is looked up only once per
					// driver.
					logoLoaded = true;
					if( this.lineWidth == 0 ) return;
					Bitmap bitmap = null;

					File f = null;

					// 1. bmp
					f = new File( AppContext.getProfileSubdir( "" ), "logo.bmp" );
					// The first readable file wins, in the order logo.bmp, logo.png, logo.jpg in
					// the profile directory.
					if( !f.exists() || !f.canRead() ) f = null;

					// 2. png
					if( f == null ) {
						f = new File( AppContext.getProfileSubdir( "" ), "logo.png" );
						if( !f.exists() || !f.canRead() ) f = null;
					}

					// 3. jpg
					if( f == null ) {
						f = new File( AppContext.getProfileSubdir( "" ), "logo.jpg" );
						if( !f.exists() || !f.canRead() ) f = null;
					}

					if( f == null ) return;

					// load
					FileInputStream in = new FileInputStream( f );
					try {
						bitmap = BitmapFactory.decodeStream( in );
					} finally {
						in.close();
					}

					// mutable ARGB copy
					bitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true );
					// An empty image leaves logo null, so later blocks add no logo.
					if( bitmap.getWidth() < 1 || bitmap.getHeight() < 1 ) return;
					logo = bitmap;
				}
				if( logo == null ) return;
				if( lines == null ) lines = new ArrayList();
				// The cached logo is queued at the start of every block.
				lines.add( new PrintLine( logo ) );
			} catch( Exception e ) {
				// Logo problems are shown as an error dialog instead of being thrown to the
				// caller.
				Dialogs.showErrorFromException( e );
			}
		}

		static final AppContext.DeviceHandler createDriverInfo() {
			// Handler code 0xF with a bound driver; matchesDevice always returns false, so vendor
			// and product matching never picks it, and each handleEvent builds a new
			// PrinterDriver.
			AppContext.DeviceHandler h = new AppContext.DeviceHandler( 0xF, "Saturn1000" ) {
				{
					this.usesDriver = true;
					this.requiresBind = true;
					this.legacy = false;
					this.polled = false;
				}

				@Override boolean matchesDevice( short vendor, short product, String firmware ) {
					return false;
				}

				@Override Object handleEvent( Channel sp, Object config ) {
					return new PrinterDriver( sp, config );
				}
			};

			return h;
		}

		// rethrows a checked exception from a method that does not declare it
		@SuppressWarnings( "unchecked" )
		private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T {
			// The generic cast is erased and never fails, so t is thrown unchanged; the
			// RuntimeException return type only lets callers write throw sneakyThrow(t).
			throw (T) t;
		}

		/**
		 * Binder interface for the printer service in the standard AIDL Stub and Proxy form; the
		 * descriptor and transaction codes must match those the remote service dispatches on.
		 */
		public interface PrinterService extends android.os.IInterface {

			public abstract static class Stub extends android.os.Binder implements PrinterDriver.PrinterService {

				private static final String DESCRIPTOR = "android.binder.aidl.IPrinterAPI";

				/**
				 * Casts an IBinder object into a PrinterService,
				 * creating a proxy if needed.
				 */
				public static PrinterDriver.PrinterService asInterface( android.os.IBinder obj ) {
					if( (obj == null) ) {
						return null;
					}
					android.os.IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
					if( ((iin != null) && (iin instanceof PrinterDriver.PrinterService)) ) {
						return ((PrinterDriver.PrinterService)iin);
					}
					return new PrinterDriver.PrinterService.Stub.Proxy( obj );
				}

				private static class Proxy implements PrinterDriver.PrinterService {
					private android.os.IBinder mRemote;

					Proxy(android.os.IBinder remote) {
						mRemote = remote;
					}

					@Override
					public android.os.IBinder asBinder() {
						return mRemote;
					}

					@Override
					public int writeBitmap(byte[] data) {
						try {
							android.os.Parcel _data = android.os.Parcel.obtain();
							android.os.Parcel _reply = android.os.Parcel.obtain();
							try {
								_data.writeInterfaceToken( DESCRIPTOR );
								_data.writeByteArray( data );
								mRemote.transact( TRANSACTION_writeBitmap, _data, _reply, 0 );
								_reply.readException();
								return _reply.readInt();
							} finally {
								// Both parcels are recycled on every path, including when transact
								// or readException throws.
								_reply.recycle();
								_data.recycle();
							}
						} catch( Throwable t ) {
							throw sneakyThrow( t );
						}
					}

					@Override
					public int getStatus() throws android.os.RemoteException {
						android.os.Parcel _data = android.os.Parcel.obtain();
						android.os.Parcel _reply = android.os.Parcel.obtain();
						try {
							_data.writeInterfaceToken( DESCRIPTOR );
							mRemote.transact( TRANSACTION_getStatus, _data, _reply, 0 );
							_reply.readException();
							return _reply.readInt();
						} finally {
							_reply.recycle();
							_data.recycle();
						}
					}
				}

				/**
				 * writeBitmap uses offset 0 and getStatus offset 3 from FIRST_CALL_TRANSACTION.
				 */
				static final int TRANSACTION_writeBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
				static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
			}

			public int writeBitmap(byte[] data);

			public int getStatus() throws android.os.RemoteException;

		}
	}

	/**
	 * Guards release so session.stop runs at most once for each time it is set.
	 */
	private boolean connected = false;
	/**
	 * One session is shared by every request; holding lock for the whole exchange keeps requests
	 * from overlapping.
	 */
	private TransactionManager session = TransactionFactory.create();
	/**
	 * Fields from the last onResponse or onError; null until one arrives.
	 */
	private List responses = null;
	private final Object lock = new Object();
	/**
	 * Outcome of the last request; null means no failure has been recorded.
	 */
	private Exception error = null;

	/**
	 * The listener only records outcomes in responses and error for awaitResponse to read.
	 */
	private TransactionListener callback = new TransactionListener() {
		@Override
		public void onStartTransaction( int arg0, List fields ) {
			AppContext.logDebug( "onStartTransaction " + arg0 );
		}

		@Override
		public void onCancel( int arg0, List fields ) {
			AppContext.logDebug( "onCancel " );
			// A user cancel sets only error, so awaitResponse throws it without printing anything.
			error = new Exception( AppContext.getResourceString( R.string.term_canc_byuser ) );
		}

		@Override
		public void onResponse( int arg0, int result, List fields ) {
			AppContext.logDebug( "onResponse " + arg0 + " result " +  result);
			responses = fields;
			// Only RESP_CONFIRM counts as success; a decline maps to a cancelled-by-terminal
			// message and any other code to a protocol error with the code appended, while the
			// fields are kept so a receipt can still print.
			if ( result != ResponseCode.RESP_CONFIRM.getCode() ) {
				if ( result == ResponseCode.RESP_DECLINE.getCode() ) error = new Exception( AppContext.getResourceString( R.string.term_canc_byterm ) );
				else error = new Exception( AppContext.getResourceString( R.string.term_prot ) + " " + result );
			}
		}

		@Override
		public List onUpdateTransaction( int arg0, List fields ) {
			AppContext.logDebug( "onUpateTransaction " );
			// Returns an empty list, so updates add no fields.
			return new ArrayList();
		}

		@Override
		public void onError( int arg0, List fields, Throwable arg2 ) {
			AppContext.logDebug( "onError " + arg0 );
			responses = fields;
			error = new Exception( AppContext.getResourceString( R.string.term_prefix ) + " " + StringUtils.errorMessage( arg2 ) );
		}
	};

	private PosTerminal() {
	}

	private final void closeDay() throws Exception {
		final List cartParams = new ArrayList(); 
		// Day close sends no parameters; unless printMode is 0, a terminal receipt that comes back
		// is printed at once.
		final int actionCode = ActionCode.ACTION_CLOSE_DAY.getCode();
		synchronized( lock ) {
			error = null;
			responses = null;
			// awaitResponse treats activityLock still set after 5 s as a request that never
			// started and waitLock still set as one still running; its finally clears both.
			AppContext.waitLock = AppContext.activityLock = lock;
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );
			this.awaitResponse();
		}
		if(config.printMode==0) return;
		DeviceCommands.TerminalDriver.TransactionRecord record = this.parseResponse( 0 );
		if(record.receiptText==null) return;
		ArrayList list = buildReceipt( record, true );
		addPendingList( list );
		printPendingReceipts( true );
	}

	private final void awaitResponse() throws Exception {
		try {
			// Callers must hold lock, because wait needs its monitor; the first wait gives the
			// request up to 5 s.
			lock.wait(5000);
			if( error == null && AppContext.activityLock != null ) throw new Exception( AppContext.getResourceString( R.string.term_timeout ) + " 1" );
			if(error==null && AppContext.waitLock!=null) lock.wait();
			// With no error and no responses yet, there are 2 s more before the request counts as
			// unanswered.
			if(responses==null && error==null) lock.wait(2000);
			final List r = responses;
			if(r==null && error==null) {
				// no response and no error: reset the session
				try {
					// The no-response report runs on the main thread, and a failure to post it is
					// ignored so the timeout 2 exception is still thrown.
					MainController.postToMain(new Runnable() {
						@Override
						public void run() {
							AppContext.checkSession.reportError(new Exception("Terminal does not respond!"));
						}
					});
				} catch (Exception e) {
					// ignore
				}
				throw new Exception( AppContext.getResourceString( R.string.term_timeout ) + " 2" );
			}

			if( error != null ) {

				// print the terminal's receipt, if any
				if(r!=null && config.printMode!=0) {
					String printout = null;
					for ( Iterator j = r.iterator(); j.hasNext(); ) {
						final ActionParam param = ( ActionParam ) j.next();
						if ( param.getKey().equals( ActionParam.FieldName.POS_PRINT.getValue() ) ) printout = param.getValue();
					}
					if(printout!=null) {
						addPendingList( parseLines( printout ) );
						printPendingReceipts( true );
					}
				}

				throw error;
			}
			if(r==null) throw new Exception( AppContext.getResourceString( R.string.term_prefix ) + " " + AppContext.getResourceString( R.string.e_unexpected ) );
		} finally {
			// Clearing both fields on every exit keeps a timed-out or failed request from leaving
			// them set for the next one.
			AppContext.activityLock = null;
			AppContext.waitLock = null;
		}
	}

	static final AppContext.DeviceHandler createDescriptor() {
		// Terminal type 0xF with no port and with print mode and merchant prompt enabled; each
		// getDriver call returns a new PosTerminal with its own session.
		AppContext.DeviceHandler self = new AppContext.DeviceHandler( 0xF, "Printec" ) {
			{
				this.hasPort = false;
				this.hasScaleList = false;
				this.hasTerminalId = false;
				this.autoOpen = false;
				this.keepAlive = true;
				this.hasPrintMode = true;
				this.hasRrnError = true;
				this.raw = false;
				this.hasMerch = true;
				this.enabled = true;
			}

			@Override
			DeviceCommands.TerminalDriver getDriver() {
				return new PosTerminal();
			}
		};
		return self;
	}

	private final void copyReceipt() throws Exception {
		final List cartParams = new ArrayList();
		// Receipt copy sends no parameters and, unless printMode is 0, prints any returned receipt
		// text at once.
		final int actionCode = ActionCode.ACTION_COPY_RECEIPT.getCode();
		synchronized( lock ) {
			error = null;
			responses = null;
			AppContext.waitLock = AppContext.activityLock = lock;
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );
			this.awaitResponse();
		}
		if(config.printMode==0) return;
		DeviceCommands.TerminalDriver.TransactionRecord record = this.parseResponse( 0 );
		if(record.receiptText==null) return;
		ArrayList list = buildReceipt( record, true );
		addPendingList( list );
		printPendingReceipts( true );
	}

	private final void printReport() throws Exception {
		final List cartParams = new ArrayList(); 
		final int actionCode = ActionCode.ACTION_REPORT.getCode();
		// The report request carries POS_REPORT set to "1"; the returned receipt prints at once
		// unless printMode is 0.
		cartParams.add( new ActionParam( ActionParam.FieldName.POS_REPORT.getValue(), "1" ) );
		synchronized( lock ) {
			error = null;
			responses = null;
			AppContext.waitLock = AppContext.activityLock = lock;
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );
			this.awaitResponse();
		}
		if(config.printMode==0) return;
		DeviceCommands.TerminalDriver.TransactionRecord record = this.parseResponse( 0 );
		if(record.receiptText==null) return;
		ArrayList list = buildReceipt( record, true );
		addPendingList( list );
		printPendingReceipts( true );
	}

	String getHostInfo( long record ) throws Exception {
		final List cartParams = new ArrayList();
		final int actionCode = ActionCode.ACTION_HOST_INFO.getCode();

		// The host record number is sent as its decimal string.
		cartParams.add( new ActionParam( ActionParam.FieldName.POS_HOST_RECORD.getValue(), String.valueOf( record ) ) );

		synchronized( lock ) {
			error = null;
			responses = null;
			// AppContext's locks are not published here, so when they are null awaitResponse skips
			// the timeout 1 check and the unbounded wait, returning within about 5 s plus 2 s.
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );
			this.awaitResponse();
		}
		// The answer is the POS_MERCHANT_ID field, or null if the response lacks it.
		return this.parseResponse( 0 ).terminalInfo;
	}

	DeviceCommands.TerminalDriver.TransactionRecord parseResponse( long payment ) {
		final DeviceCommands.TerminalDriver.TransactionRecord record = new DeviceCommands.TerminalDriver.TransactionRecord();
		record.amount = StringUtils.toText( payment );
		// responses must be non-null, which awaitResponse ensures when it returns normally;
		// unknown keys are ignored and a repeated key overwrites the earlier value.
		for ( Iterator j = responses.iterator(); j.hasNext(); ) {
			final ActionParam param = ( ActionParam ) j.next();
			final String key = param.getKey();
			// The terminal's receipt text fills both receipt fields.
			if ( key.equals( ActionParam.FieldName.POS_PRINT.getValue() ) ) record.receiptText = record.receiptTextAlt = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_TRANS_ID.getValue() ) ) record.receiptHead = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_TRANS_CODE.getValue() ) ) record.rrn = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_TRANS_APPROVAL.getValue() ) ) record.authorization = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_DATE_TIME.getValue() ) ) {
				try {
					String transDate = param.getValue();
					// The value is read as 14 digits: year in 0-3, month 4-5, day 6-7, hour 8-9,
					// minute 10-11, second 12-13; a shorter or non-numeric value throws and leaves
					// receiptTail unset.
					int year = Integer.valueOf( transDate.substring( 0, 4 ) );
					int month = Integer.valueOf( transDate.substring( 4, 6 ) );
					int day = Integer.valueOf( transDate.substring( 6, 8 ) );
					int hour = Integer.valueOf( transDate.substring( 8, 10 ) );
					int minute = Integer.valueOf( transDate.substring( 10, 12 ) );
					int second = Integer.valueOf( transDate.substring( 12, 14 ) );
					// The month is decremented because GregorianCalendar counts months from 0.
					record.receiptTail = StringUtils.formatDateTime(new GregorianCalendar( year, month-1, day, hour, minute, second ).getTimeInMillis());
				} catch( Exception ignore ) {
					// ignore
				}
			} else if ( key.equals( ActionParam.FieldName.POS_CARD_PAN.getValue() ) ) record.pan = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_CARD_PAYMENT_SYS.getValue() ) ) record.paySystem = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_MERCHANT_ID.getValue() ) ) record.terminalInfo = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_TERMINAL_ID.getValue() ) ) record.terminalId = param.getValue();
			else if ( key.equals( ActionParam.FieldName.POS_BANK_ACQUIRER.getValue() ) ) record.acquirer = param.getValue();
		}
		return record;
	}

	@Override
	void open() {
	}

	@Override
	final void runAction( DeviceCommands.Action op, Runnable callback, Runnable callback2, Object... args ) throws Exception {
		// Dispatches the same four actions that supports accepts; anything else throws a
		// bad-action error.
		switch(op) {
			case printLast: this.copyReceipt(); break;
			case zReport: this.closeDay(); break;
			case xReport: this.printReport(); break;
			case merchantId: this.askMerchantId(); break;
			default:
				throw new Exception(AppContext.getResourceString( R.string.e_badaction ));
		}
		// callback2 runs only when the action returns normally; for merchantId that is after the
		// prompt opens, not after the lookup ends.
		if(callback2!=null) callback2.run();
	}

	void askMerchantId() {
		// Only opens the number prompt; the terminal request starts from PosMerchantIdPrompt when
		// button 1 is pressed.
		Dialogs.promptNumberInput( AppContext.getResourceString( R.string.ids_inputMerchantNum ), new PosMerchantIdPrompt( this ) );
	}

	@Override
	final boolean supports(DeviceCommands.Action op) {
		switch(op) {
			case printLast: return true;
			case zReport: return true;
			case xReport: return true;
			case merchantId: return true;
		}
		return false;
	}

	@Override
	String runPayment( long sum, String payment ) throws Exception {
		final List cartParams = new ArrayList();
		int actionCode = ActionCode.ACTION_PAYMENT.getCode();
		// A negative sum means a refund: it is negated, the action becomes ACTION_RETURN and
		// payment goes out as POS_TRANS_CODE, so -1500 sends amount "1500".
		if ( sum < 0 ) {
			sum = -sum;
			actionCode = ActionCode.ACTION_RETURN.getCode();
			cartParams.add( new ActionParam( ActionParam.FieldName.POS_TRANS_CODE.getValue(), payment ) );
		}

		cartParams.add( new ActionParam( ActionParam.FieldName.POS_AMOUNT.getValue(), String.valueOf( sum ) ) );
		cartParams.add( new ActionParam( ActionParam.FieldName.POS_CURRENCY.getValue(), "980" ) );

		String settings;
		if( isRunningInTerminalApp() ) {
			settings = getSetting( false, null );
		} else {
			settings = getSetting( true, null );
		}
		// A merchant setting, when getSetting returns one, is sent as POS_MERCHANT_ID; the first
		// getSetting argument depends on isRunningInTerminalApp.
		if( settings!=null ) {
			cartParams.add( new ActionParam( ActionParam.FieldName.POS_MERCHANT_ID.getValue(), settings ) );
		}

		synchronized( lock ) {
			error = null;
			responses = null;
			AppContext.waitLock = AppContext.activityLock = lock;
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );

			this.awaitResponse();
		}
		DeviceCommands.TerminalDriver.TransactionRecord record = this.parseResponse( sum );
		// The payment argument is stored as refundRrn in the serialized record.
		record.refundRrn = payment;
		int mode = config.printMode;
		// printMode 2 or 3 queues the first receipt variant and 3 also queues the second; receipts
		// are only queued here, not printed.
		if(mode==2 || mode==3) addPendingList(buildReceipt(record, true));
		if(config.printMode==3) addPendingList(buildReceipt( record, false));
		// The serialized record is what rejectPaymentImpl later gets back as its payment argument.
		return serializeRecord( record );
	}

	@Override
	void rejectPaymentImpl( long sum, String payment ) throws Exception {
		final List cartParams = new ArrayList();
		final int actionCode = ActionCode.ACTION_REVERSAL.getCode();

		cartParams.add( new ActionParam( ActionParam.FieldName.POS_AMOUNT.getValue(), String.valueOf( sum ) ) );
		cartParams.add( new ActionParam( ActionParam.FieldName.POS_CURRENCY.getValue(), "980" ) );

		// The string from runPayment is parsed back, and its receiptHead, taken from POS_TRANS_ID,
		// identifies the transaction to reverse.
		final TransactionRecord rx = parseRecord( payment );
		cartParams.add( new ActionParam( ActionParam.FieldName.POS_TRANS_ID.getValue(), rx.receiptHead) );

		synchronized( lock ) {
			error = null;
			responses = null;
			AppContext.waitLock = AppContext.activityLock = lock;
			if ( !session.startTransaction( AppContext.appContext, actionCode, cartParams, callback ) )
				throw new Exception( AppContext.getResourceString( R.string.term_notready ) );
			this.awaitResponse();
		}
		if(config.printMode==0) return;
		DeviceCommands.TerminalDriver.TransactionRecord record = this.parseResponse( sum );
		ArrayList list = buildReceipt( record, true );
		// A centered bold cancelled heading is placed first on the queued receipt.
		list.add( 0, new PrintLine( AppContext.getResourceString( R.string.term_canceled ), true, true, false ) );
		addPendingList( list );
	}

	@Override
	void release() {
		// Stops the session once and clears connected, so repeated calls do nothing.
		if(connected) {
			connected = false;
			session.stop(AppContext.appContext);
		}
	}
}
