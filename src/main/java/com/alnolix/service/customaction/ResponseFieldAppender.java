/*
 * Builds the text form of CustomActionResponseEcr by adding lines to the StringBuilder that the
 * response passes in. invoke forwards the generic two-argument call to appendField.
 */
package com.alnolix.service.customaction;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Appends a "name=[value]" line to the response's text form when the value is not null. */
final class ResponseFieldAppender extends Lambda implements Function2 {
    final StringBuilder builder;

    ResponseFieldAppender(StringBuilder builder) {
        super(2);
        this.builder = builder;
    }

    @Override
    public Object invoke(Object value, Object name) {
        // Casting the name to String makes a name of any other type throw ClassCastException.
        appendField(value, (String) name);
        return Unit.INSTANCE;
    }

    public final void appendField(Object obj, String str) {
        // A null name throws at once. The response's processorName may be null, and in that case
        // it is simply left out of the text.
        Intrinsics.checkNotNullParameter(str, "name");
        if (obj != null) {
            this.builder.append("\n" + str + "=[" + obj + ']');
        }
    }
}
