// Stand-in for factory.TransactionFactory of the Saturn1000/Printec terminal's vendor SDK
// (not in the tree, served by no registry). create() is called from PosTerminal's field
// initializer, so it must not throw. It returns the TransactionManager implementation installed
// on the class path (java.util.ServiceLoader, e.g. a test's stand-in terminal); without one there
// is no vendor terminal, and every transaction is refused (PosTerminal reports "term_notready").
package factory;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import transaction.TransactionListener;
import transaction.TransactionManager;

public final class TransactionFactory {

	private TransactionFactory() {
	}

	public static TransactionManager create() {
		Iterator<TransactionManager> it = ServiceLoader.load( TransactionManager.class ).iterator();
		if ( it.hasNext() ) return it.next();
		return new TransactionManager() {
			@Override
			public boolean startTransaction( Context ctx, int actionCode, List params, TransactionListener listener ) {
				return false;
			}

			@Override
			public void stop( Context ctx ) {
			}
		};
	}
}
