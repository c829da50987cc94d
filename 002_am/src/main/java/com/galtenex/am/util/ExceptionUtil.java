package com.galtenex.am.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The full stack trace as printStackTrace writes it, causes included.
     */
    public static StringBuilder printStackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // t must not be null. The text matches printStackTrace exactly, including each cause and
        // suppressed exception.
        t.printStackTrace(pw);
        pw.flush();
        return new StringBuilder(sw.toString());
    }
}
