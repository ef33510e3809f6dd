/*
 * Packs an action code, a response callback's binder and a list of key/value parameters into one
 * Bundle. The action goes under "action", the binder under "responseCallback", and the parameters
 * into a nested Bundle under "parameters".
 */
package app.protocol;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import callback.ResponseCallback;

public class RequestBundleBuilder {

    private final Integer action;
    private final ResponseCallback callback;
    private final List parameters;

    public RequestBundleBuilder(Integer action, ResponseCallback callback) {
        this.action = action;
        this.callback = callback;
        this.parameters = new ArrayList();
    }

    public RequestBundleBuilder addParameters(List parameters) {
        this.parameters.addAll(parameters);
        return this;
    }

    public Bundle toBundle() {
        Bundle requestBundle = new Bundle();
        requestBundle.putInt("action", action);
        requestBundle.putBinder("responseCallback", callback.asBinder());

        Bundle paramsBundle = new Bundle();
        // Every element must be an ActionParam or the cast throws; a repeated key keeps only its
        // last value.
        for (Object obParam : parameters) {
            ActionParam param = (ActionParam) obParam;
            paramsBundle.putString(param.getKey(), param.getValue());
        }
        requestBundle.putBundle("parameters", paramsBundle);
        return requestBundle;
    }
}
