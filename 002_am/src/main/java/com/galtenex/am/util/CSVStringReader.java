package com.galtenex.am.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A very simple CSV reader, the reverse of {@link CSVStringWriter}: one line at a time, comma
 * separated, elements optionally enclosed in double quotes with a doubled quote standing for one
 * quote. The writer's escapes are undone too: "\n" becomes a line break and "\\n" the two
 * characters backslash and n.
 * </p>
 */
public class CSVStringReader {

    private final char separator;

    private final char quotechar;

    private String[] header;

    /**
     * Constructs a reader using a comma for the separator and a double quote for quoting.
     */
    public CSVStringReader() {
        this.separator = CSVStringWriter.DEFAULT_SEPARATOR;
        this.quotechar = CSVStringWriter.DEFAULT_QUOTE_CHARACTER;
    }

    /**
     * Sets the column names used as keys by {@link #readWithHeader(String)}.
     */
    public void setHeader(String[] header) {
        this.header = header;
    }

    /**
     * Splits one line into its elements. Empty elements come back as empty strings.
     *
     * @param line a line without its line terminator
     * @return the elements, or null if line is null
     */
    public String[] read(String line) {
        if (line == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        int len = line.length();
        for (int i = 0; i < len; i++) {
            char c = line.charAt(i);
            // Inside quotes, a quote either doubles or closes the element.
            if (inQuotes && c == quotechar) {
                if (i + 1 < len && line.charAt(i + 1) == quotechar) {
                    // doubled quote inside a quoted element
                    sb.append(quotechar);
                    i++;
                } else {
                    inQuotes = false;
                }
            } else if (!inQuotes && c == quotechar) {
                // A quote opens quoting anywhere in an element; the quote characters themselves
                // are not kept.
                inQuotes = true;
            } else if (!inQuotes && c == separator) {
                // Separators inside quotes are kept as text.
                fields.add(sb.toString());
                sb.setLength(0);
            } else if (c == '\\' && i + 2 < len && line.charAt(i + 1) == '\\' && line.charAt(i + 2) == 'n') {
                // escaped literal backslash-n
                sb.append('\\').append('n');
                i += 2;
            } else if (c == '\\' && i + 1 < len && line.charAt(i + 1) == 'n') {
                // escaped line break
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        // The last element is always added: "" gives one empty element and "a," gives two.
        fields.add(sb.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Reads one line and pairs its elements with the header set by {@link #setHeader(String[])},
     * in column order. Columns missing from a short line map to empty strings, like empty elements;
     * elements beyond the header are dropped.
     */
    public Map<String, String> readWithHeader(String line) {
        String[] fields = read(line);
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Without a header, every line maps to an empty map.
        if (header == null) {
            return result;
        }
        for (int i = 0; i < header.length; i++) {
            // When a header name repeats, the later column's value wins, at the first name's
            // position.
            result.put(header[i], (fields != null && i < fields.length) ? fields[i] : "");
        }
        return result;
    }
}
