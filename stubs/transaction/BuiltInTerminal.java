// Stand-in for the card terminal built into the Saturn1000 (the device behind the vendor SDK's
// TransactionManager; not in the tree, served by no registry). It does the device's part plainly:
// each transaction is taken at once and answered through the listener (onStartTransaction, then
// onResponse) from its own thread, as a terminal that approves every card. Payments and returns
// get the amount they were given and the terminal's own running receipt, RRN and approval
// numbers; a reversal finds its payment by receipt number; the X report prints the day's totals,
// the close of day prints and clears them, the receipt copy repeats the last receipt, and a host
// record holds the terminal's merchant id for that host. Showing the terminal's own screen (the
// app pauses meanwhile) is the device's Android part, which the host plays.
package transaction;

import android.content.Context;

import app.protocol.ActionCode;
import app.protocol.ActionParam;
import app.protocol.ResponseCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BuiltInTerminal implements TransactionManager {

	private static final String TERMINAL_ID = "SAT00001";

	private int receiptNo;
	private long rrnNo = System.currentTimeMillis() % 1000000L * 1000000L;
	private int sales, returns, reversals;
	private long salesSum, returnsSum, reversalsSum;
	private String lastReceipt;
	/** Receipt number of each payment of the day and its amount (removed when reversed). */
	private final Map<String, String> payments = new HashMap<String, String>();

	@Override
	public boolean startTransaction( Context ctx, final int actionCode, final List params, final TransactionListener listener ) {
		new Thread( new Runnable() {
			@Override
			public void run() {
				listener.onStartTransaction( actionCode, params );
				List<ActionParam> answer = new ArrayList<ActionParam>();
				int result = answer( actionCode, params, answer );
				listener.onResponse( actionCode, result, answer );
			}
		} ).start();
		return true;
	}

	@Override
	public void stop( Context ctx ) {
	}

	private synchronized int answer( int action, List params, List<ActionParam> out ) {
		Map<String, String> in = new HashMap<String, String>();
		for ( Object p : params ) in.put( ( (ActionParam) p ).getKey(), ( (ActionParam) p ).getValue() );
		String amount = in.get( ActionParam.FieldName.POS_AMOUNT.getValue() );
		if ( action == ActionCode.ACTION_PAYMENT.getCode() || action == ActionCode.ACTION_RETURN.getCode() ) {
			boolean sale = action == ActionCode.ACTION_PAYMENT.getCode();
			String receipt = String.valueOf( ++receiptNo );
			String rrn = String.format( Locale.US, "%012d", ++rrnNo );
			String approval = String.format( Locale.US, "%06d", rrnNo % 1000000L );
			String merchant = in.containsKey( ActionParam.FieldName.POS_MERCHANT_ID.getValue() )
					? in.get( ActionParam.FieldName.POS_MERCHANT_ID.getValue() ) : merchantId( 1 );
			if ( sale ) {
				sales++;
				salesSum += Long.parseLong( amount );
				payments.put( receipt, amount );
			} else {
				returns++;
				returnsSum += Long.parseLong( amount );
			}
			put( out, ActionParam.FieldName.POS_TRANS_ID, receipt );
			put( out, ActionParam.FieldName.POS_TRANS_CODE, rrn );
			put( out, ActionParam.FieldName.POS_TRANS_APPROVAL, approval );
			put( out, ActionParam.FieldName.POS_AMOUNT, amount );
			put( out, ActionParam.FieldName.POS_DATE_TIME, new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US ).format( new Date() ) );
			put( out, ActionParam.FieldName.POS_MERCHANT_ID, merchant );
			put( out, ActionParam.FieldName.POS_TERMINAL_ID, TERMINAL_ID );
			lastReceipt = ( sale ? "SALE" : "RETURN" ) + "\nTERMINAL " + TERMINAL_ID + "\nMERCHANT " + merchant + "\nRECEIPT " + receipt
					+ "\nRRN " + rrn + "\nAPPROVAL " + approval + "\nAMOUNT " + money( Long.parseLong( amount ) ) + "\n";
			put( out, ActionParam.FieldName.POS_PRINT, lastReceipt );
			return ResponseCode.RESP_CONFIRM.getCode();
		}
		if ( action == ActionCode.ACTION_REVERSAL.getCode() ) {
			String receipt = in.get( ActionParam.FieldName.POS_TRANS_ID.getValue() );
			String paid = payments.get( receipt );
			if ( paid == null || !paid.equals( amount ) ) return ResponseCode.RESP_DECLINE.getCode();
			payments.remove( receipt );
			reversals++;
			reversalsSum += Long.parseLong( amount );
			put( out, ActionParam.FieldName.POS_TRANS_ID, receipt );
			put( out, ActionParam.FieldName.POS_AMOUNT, amount );
			put( out, ActionParam.FieldName.POS_TERMINAL_ID, TERMINAL_ID );
			lastReceipt = "REVERSAL\nTERMINAL " + TERMINAL_ID + "\nRECEIPT " + receipt + "\nAMOUNT " + money( Long.parseLong( amount ) ) + "\n";
			put( out, ActionParam.FieldName.POS_PRINT, lastReceipt );
			return ResponseCode.RESP_CONFIRM.getCode();
		}
		if ( action == ActionCode.ACTION_REPORT.getCode() || action == ActionCode.ACTION_CLOSE_DAY.getCode() ) {
			boolean close = action == ActionCode.ACTION_CLOSE_DAY.getCode();
			put( out, ActionParam.FieldName.POS_TERMINAL_ID, TERMINAL_ID );
			put( out, ActionParam.FieldName.POS_PRINT, ( close ? "CLOSE OF DAY" : "X REPORT" ) + "\nTERMINAL " + TERMINAL_ID
					+ "\nSALES " + sales + " " + money( salesSum ) + "\nRETURNS " + returns + " " + money( returnsSum )
					+ "\nREVERSALS " + reversals + " " + money( reversalsSum ) + "\n" );
			if ( close ) {
				sales = returns = reversals = 0;
				salesSum = returnsSum = reversalsSum = 0;
				payments.clear();
			}
			return ResponseCode.RESP_CONFIRM.getCode();
		}
		if ( action == ActionCode.ACTION_COPY_RECEIPT.getCode() ) {
			if ( lastReceipt == null ) return ResponseCode.RESP_DECLINE.getCode();
			put( out, ActionParam.FieldName.POS_PRINT, "COPY\n" + lastReceipt );
			return ResponseCode.RESP_CONFIRM.getCode();
		}
		if ( action == ActionCode.ACTION_HOST_INFO.getCode() ) {
			int host = Integer.parseInt( in.get( ActionParam.FieldName.POS_HOST_RECORD.getValue() ) );
			// the terminal is set up for two hosts (acquiring banks)
			if ( host < 1 || host > 2 ) return ResponseCode.RESP_DECLINE.getCode();
			put( out, ActionParam.FieldName.POS_HOST_RECORD, String.valueOf( host ) );
			put( out, ActionParam.FieldName.POS_MERCHANT_ID, merchantId( host ) );
			return ResponseCode.RESP_CONFIRM.getCode();
		}
		return ResponseCode.RESP_DECLINE.getCode();
	}

	private static String merchantId( int host ) {
		return TERMINAL_ID.substring( 3 ) + host;
	}

	private static String money( long minor ) {
		return String.format( Locale.US, "%d.%02d", minor / 100, minor % 100 );
	}

	private static void put( List<ActionParam> out, ActionParam.FieldName key, String value ) {
		out.add( new ActionParam( key.getValue(), value ) );
	}
}
