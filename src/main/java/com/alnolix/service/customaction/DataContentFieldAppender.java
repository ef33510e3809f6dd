package com.alnolix.service.customaction;

import t2.p_2;

import u2.i_2;
import u2.j_2;

/** Appends a "name=[value]" line to the data entry's text form when the value is not null. */
final class DataContentFieldAppender extends j_2 implements p_2 {
    final StringBuilder builder;

    DataContentFieldAppender(StringBuilder builder) {
        super(2);
        this.builder = builder;
    }

    /**
     * A null value adds nothing. Otherwise one line is added: value "abc" named "name" gives
     * "\nname=[abc]".
     */
    public final void appendField(Object obj, String str) {
        i_2.e(str, "name");
        if (obj != null) {
            this.builder.append("\n" + str + "=[" + obj + ']');
        }
    }
}
