// Stand-in for factory.TransactionFactory of the Saturn1000/Printec terminal's vendor SDK
// (not in the tree, served by no registry). create() is called from PosTerminal's field
// initializer, so it must not throw. Every driver gets the device's one built-in card terminal
// (transaction.BuiltInTerminal, the stand-in for the device).
package factory;

import transaction.BuiltInTerminal;
import transaction.TransactionManager;

public final class TransactionFactory {

	private static final BuiltInTerminal DEVICE = new BuiltInTerminal();

	private TransactionFactory() {
	}

	public static TransactionManager create() {
		return DEVICE;
	}
}
