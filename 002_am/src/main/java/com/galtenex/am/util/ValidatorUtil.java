package com.galtenex.am.util;

import java.text.DateFormat;
import java.text.ParsePosition;

/**
 * Input validation helpers.
 */
public final class ValidatorUtil {

    private ValidatorUtil() {
    }

    /**
     * True when the whole string is a real date in the given format: "2020-02-30 00:00:00" or
     * trailing text fails. The format passed in is not changed; a copy is made non-lenient.
     */
    public static boolean isValidDateStr(String dateStr, DateFormat format) {
        if (dateStr == null || format == null) {
            return false;
        }
        // The clone keeps the caller's format, and its lenient flag, unchanged.
        DateFormat strict = (DateFormat) format.clone();
        strict.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // parse with a ParsePosition returns null instead of throwing. The index check rejects
        // input with trailing text.
        return strict.parse(dateStr, pos) != null && pos.getIndex() == dateStr.length();
    }
}
