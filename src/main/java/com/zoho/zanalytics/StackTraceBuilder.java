package com.zoho.zanalytics;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The full stack trace of a throwable, causes included, as printed by printStackTrace. */
class StackTraceBuilder {
    static String build(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
