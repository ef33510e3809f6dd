// Stand-in for the payment app (package com.alnolix.aecr) of an Ingenico APOS A8 / DX8000, whose
// payment and batch services IngenicoDriver binds (not in the tree, served by no registry). It
// implements the binder interfaces the tree holds (com.alnolix.service.payment.PaymentService,
// com.alnolix.service.batch.BatchService) and does the device's part plainly, as a terminal that
// approves every card: a request is taken at once (0), the app's screen takes the front (the
// till's Activity stops: the Android part, which the host plays), and then the result goes to the
// registered listeners from the app's own thread. Purchases and refunds get the amount, currency and TID they
// were given, a new transaction UUID and the terminal's own running reference and approval
// numbers; a void finds its purchase by UUID (else result 200, not found); a batch close reports
// the TID's counts of the day and clears them. The host binds the two binders (payment, batch)
// to the services' intents.
package com.alnolix.aecr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.service.batch.BatchCloseRequest;
import com.alnolix.service.batch.BatchCloseResult;
import com.alnolix.service.batch.BatchInfo;
import com.alnolix.service.batch.BatchService;
import com.alnolix.service.batch.OnBatchCloseResultListener;
import com.alnolix.service.batch.ReportParameters;
import com.alnolix.service.payment.OnTransactionResultListener;
import com.alnolix.service.payment.PaymentData;
import com.alnolix.service.payment.PaymentService;
import com.alnolix.service.payment.TidInfo;
import com.alnolix.service.payment.TransactionActionRequest;
import com.alnolix.service.payment.TransactionRequest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PaymentApp {

	private static final String TID = "IA000001";
	private static final String MID = "MA000001";

	private final List<OnTransactionResultListener> payListeners = new CopyOnWriteArrayList<OnTransactionResultListener>();
	private final List<OnBatchCloseResultListener> batchListeners = new CopyOnWriteArrayList<OnBatchCloseResultListener>();
	private long reference = System.currentTimeMillis() % 1000000L * 1000L;
	/** The day's purchases not voided, by transaction UUID. */
	private final Map<String, PaymentData> purchases = new HashMap<String, PaymentData>();
	private int purchaseCount, refundCount, voidCount;
	/** Work that waits for the app's screen to be in front (the till's Activity stopped). */
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private boolean inFront;

	public PaymentApp( Application android ) {
		android.registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped( Activity till ) {
				synchronized ( waiting ) {
					inFront = true;
					for ( Runnable work : waiting ) new Thread( work ).start();
					waiting.clear();
				}
			}

			@Override
			public void onActivityStarted( Activity till ) {
				synchronized ( waiting ) {
					inFront = false;
				}
			}

			@Override
			public void onActivityCreated( Activity till, Bundle state ) {
			}

			@Override
			public void onActivityResumed( Activity till ) {
			}

			@Override
			public void onActivityPaused( Activity till ) {
			}

			@Override
			public void onActivitySaveInstanceState( Activity till, Bundle state ) {
			}

			@Override
			public void onActivityDestroyed( Activity till ) {
			}
		} );
	}

	/** The payment service's binder. */
	public final PaymentService.Stub payment = new PaymentService.Stub() {
		@Override
		public int startTransaction( TransactionRequest request ) {
			final String action = request.getReference();
			final BigDecimal amount = request.getAmount();
			final String currency = request.getCurrency().getCurrencyCode();
			final String tid = request.getReferenceId();
			answer( new Runnable() {
				@Override
				public void run() {
					PaymentData data = approve( UUID.randomUUID(), action, amount, currency, tid );
					synchronized ( PaymentApp.this ) {
						purchases.put( data.getUuid().toString(), data );
						purchaseCount++;
					}
					result( 0, data );
				}
			} );
			return 0;
		}

		@Override
		public int performAction( TransactionActionRequest request ) {
			// the request as the service receives it: uuid, reference, amount, currency, TID, extras
			Parcel p = Parcel.obtain();
			request.writeToParcel( p, 0 );
			p.setDataPosition( 0 );
			final String uuid = p.readString();
			p.recycle();
			final String action = request.getReference();
			final BigDecimal amount = request.getAmount();
			final String currency = request.getCurrency().getCurrencyCode();
			final String tid = request.getReferenceId();
			answer( new Runnable() {
				@Override
				public void run() {
					if ( action.endsWith( ".VOID" ) ) {
						PaymentData paid;
						synchronized ( PaymentApp.this ) {
							paid = uuid == null ? null : purchases.remove( uuid );
							if ( paid != null ) voidCount++;
						}
						if ( paid == null || paid.getAmount().compareTo( amount ) != 0 ) result( 200, null );
						else result( 0, approve( UUID.fromString( uuid ), action, amount, currency, tid ) );
						return;
					}
					synchronized ( PaymentApp.this ) {
						refundCount++;
					}
					result( 0, approve( UUID.randomUUID(), action, amount, currency, tid ) );
				}
			} );
			return 0;
		}

		@Override
		public void registerListener( OnTransactionResultListener listener ) {
			payListeners.add( listener );
		}

		@Override
		public void unregisterListener( OnTransactionResultListener listener ) {
			payListeners.remove( listener );
		}

		@Override
		public List getTransactions() {
			return Collections.singletonList( new TidInfo( TID, MID ) );
		}
	};

	/** The batch service's binder. */
	public final BatchService.Stub batch = new BatchService.Stub() {
		@Override
		public void addListener( OnBatchCloseResultListener listener ) {
			batchListeners.add( listener );
		}

		@Override
		public void removeListener( OnBatchCloseResultListener listener ) {
			batchListeners.remove( listener );
		}

		@Override
		public int close( BatchCloseRequest request ) {
			answer( new Runnable() {
				@Override
				public void run() {
					Map<String, Integer> counts = new HashMap<String, Integer>();
					synchronized ( PaymentApp.this ) {
						counts.put( "PURCHASE", purchaseCount );
						counts.put( "REFUND", refundCount );
						counts.put( "VOID", voidCount );
						purchaseCount = refundCount = voidCount = 0;
						purchases.clear();
					}
					List<BatchCloseResult> results = new ArrayList<BatchCloseResult>();
					results.add( new BatchCloseResult( TID, counts ) );
					for ( OnBatchCloseResultListener l : batchListeners ) {
						try {
							l.onBatchClosed( 0, results );
						} catch ( Exception e ) {
							batchListeners.remove( l );
						}
					}
				}
			} );
			return 0;
		}

		@Override
		public List<BatchInfo> getBatches() {
			return new ArrayList<BatchInfo>();
		}

		@Override
		public int getReport( ReportParameters parameters ) {
			return 0;
		}
	};

	private void answer( Runnable work ) {
		synchronized ( waiting ) {
			if ( inFront ) new Thread( work ).start();
			else waiting.add( work );
		}
	}

	private void result( int code, PaymentData data ) {
		for ( OnTransactionResultListener l : payListeners ) {
			try {
				l.onTransactionResult( code, data );
			} catch ( Exception e ) {
				payListeners.remove( l );
			}
		}
	}

	/** An approved transaction: PaymentData is filled as it travels, in its parcel order. */
	private synchronized PaymentData approve( UUID uuid, String action, BigDecimal amount, String currency, String tid ) {
		long ref = ++reference;
		Date now = new Date();
		Parcel p = Parcel.obtain();
		p.writeString( uuid.toString() );
		p.writeString( action );
		p.writeString( amount.toPlainString() );
		p.writeString( currency );
		p.writeString( tid );
		p.writeString( MID );
		p.writeByte( (byte) 1 );                                   // online
		p.writeString( String.format( Locale.US, "%012d", ref ) );    // transaction reference
		p.writeString( String.format( Locale.US, "%06d", ref % 1000000L ) );   // authorization code
		p.writeString( "00" );                                     // host response code
		p.writeString( String.format( Locale.US, "%06d", ref % 1000000L ) );   // STAN
		p.writeString( new SimpleDateFormat( "yyyyMMdd", Locale.US ).format( now ) );
		p.writeString( new SimpleDateFormat( "HHmmss", Locale.US ).format( now ) );
		p.writeInt( -1 );                                          // entry mode: no card data here
		p.writeString( null );                                     // masked PAN
		p.writeString( null );                                     // expiry
		p.writeString( null );                                     // cardholder
		p.writeString( null );                                     // AID
		p.writeString( null );                                     // application label
		p.writeInt( -1 );                                          // CVM
		p.writeStringList( new ArrayList<String>() );
		p.writeBundle( new Bundle() );
		p.writeParcelableArray( new Parcelable[0], 0 );
		p.writeString( null );                                     // batch number
		p.writeString( null );                                     // other amount
		p.setDataPosition( 0 );
		PaymentData data = PaymentData.CREATOR.createFromParcel( p );
		p.recycle();
		return data;
	}
}
