// Stand-in for transaction.TransactionManager of the Saturn1000/Printec terminal's vendor SDK
// (not in the tree, served by no registry). Only the members PosTerminal calls.
package transaction;

import android.content.Context;

import java.util.List;

public interface TransactionManager {

	/**
	 * Starts a terminal transaction (actionCode is an app.protocol.ActionCode code, params a list of
	 * app.protocol.ActionParam); the outcome arrives through the listener. false = the terminal
	 * could not take the request.
	 */
	boolean startTransaction( Context ctx, int actionCode, List params, TransactionListener listener );

	void stop( Context ctx );
}
