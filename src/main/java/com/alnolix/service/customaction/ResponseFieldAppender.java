package com.alnolix.service.customaction;

import t2.p_2;

import u2.i_2;
import u2.j_2;

/** Appends a "name=[value]" line to the response's text form when the value is not null. */
final class ResponseFieldAppender extends j_2 implements p_2 {
    final StringBuilder builder;

    ResponseFieldAppender(StringBuilder builder) {
        super(2);
        this.builder = builder;
    }

    /**
     * A null value adds nothing. Otherwise one line is added: value "abc" named "processorName"
     * gives "\nprocessorName=[abc]".
     */
    public final void appendField(Object obj, String str) {
        i_2.e(str, "name");
        if (obj != null) {
            this.builder.append("\n" + str + "=[" + obj + ']');
        }
    }
}
