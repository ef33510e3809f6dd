/*
 * Appends labelled values to a shared StringBuilder to build debug text, skipping null values.
 */
package com.alnolix.service.totals;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class FieldAppender extends Lambda implements Function2 {
    final StringBuilder builder;

    FieldAppender(StringBuilder builder) {
        // Arity 2 matches the two arguments of invoke.
        super(2);
        this.builder = builder;
    }

    // Generic Function2 entry point, forwarding to appendField.
    @Override
    public Object invoke(Object value, Object name) {
        appendField(value, (String) name);
        return Unit.INSTANCE;
    }

    public final void appendField(Object value, String name) {
        if (value != null) {
            // Example: value 5 with name "debitNum" appends a newline and then debitNum=[5].
            this.builder.append("\n" + name + '=' + '[' + value + ']');
        }
    }
}
