// Stand-in for callback.ResponseCallback, the response-callback binder interface of the
// Saturn1000/Printec terminal's vendor SDK (not in the tree, served by no registry).
// Its only user, app.protocol.RequestBundleBuilder, puts callback.asBinder() into the request
// Bundle under "responseCallback"; asBinder() comes from IInterface.
package callback;

import android.os.IInterface;

public interface ResponseCallback extends IInterface {
}
