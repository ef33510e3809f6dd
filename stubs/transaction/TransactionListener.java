// Stand-in for transaction.TransactionListener of the Saturn1000/Printec terminal's vendor SDK
// (not in the tree, served by no registry). Members as PosTerminal's listener implements them;
// the lists hold app.protocol.ActionParam entries, result is an app.protocol.ResponseCode code.
package transaction;

import java.util.List;

public interface TransactionListener {

	void onStartTransaction( int action, List fields );

	void onCancel( int action, List fields );

	void onResponse( int action, int result, List fields );

	List onUpdateTransaction( int action, List fields );

	void onError( int action, List fields, Throwable error );
}
