package com.galtenex.am.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A very simple CSV writer.
 * </p>
 */
public class CSVStringWriter {
	public static final int INITIAL_STRING_SIZE = 128;

	/** The character used for separating entries. */
	private char separator;

	/** The character used for quoting elements. */
	private char quotechar;

	/** completed lines will be terminated with this string. */
	private String lineEnd;

	/** a flag indicating whether we actually have a quote character. */
	private boolean hasQuoteChar = true;

	/** a flag indicating whether we actually have a line terminator. */
	private boolean hasLineChar = true;

	/**
	 * a flag indicating whether every non-null element should be enclosed in
	 * quotes.
	 */
	private boolean alwaysQuote = false;

	/** The default separator to use if none is supplied to the constructor. */
	public static final char DEFAULT_SEPARATOR = ',';

	/**
	 * The default quote character to use if none is supplied to the
	 * constructor.
	 */
	public static final char DEFAULT_QUOTE_CHARACTER = '"';

	/**
	 * The quote constant to use when you wish to suppress all
	 * <tt>quotechar</tt>s.
	 */
	public static final char NO_QUOTE_CHARACTER = '\u0000';

	/** The default line to use if none is supplied to the constructor. */
	public static final String DEFAULT_LINE_END = "";

	/**
	 * Constructs CSVWriter using a comma for the separator.
	 */
	public CSVStringWriter() {
		this(DEFAULT_SEPARATOR);
	}

	/**
	 * Constructs CSVWriter using the supplied separator.
	 *
	 * @param separator
	 *            the delimiter to use for separating entries.
	 */
	public CSVStringWriter(char separator) {
		this(separator, DEFAULT_QUOTE_CHARACTER);
	}

	/**
	 * Constructs CSVWriter using the supplied separator and quote char.
	 *
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 */
	public CSVStringWriter(char separator, char quotechar) {
		this(separator, quotechar, DEFAULT_LINE_END);
	}

	/**
	 * Constructs CSVWriter with supplied separator, quote char and line
	 * ending.
	 *
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param lineEnd
	 *            the line feed terminator to use
	 */
	private CSVStringWriter(char separator, char quotechar, String lineEnd) {
		this.separator = separator;
		this.quotechar = quotechar;
		hasQuoteChar = quotechar != NO_QUOTE_CHARACTER;
		setLineEnd(lineEnd);
	}

	/**
	 * Sets the line terminator appended to each generated line. To use CRLF
	 * pass &quot;\r\n&quot; as the argument.<br>
	 * Setting the line terminator to null or an empty string means that no
	 * terminator is placed at the end of the record.
	 * 
	 * @param nl
	 *            the line terminator, null to clear.
	 */
	public void setLineEnd(String nl) {
		this.lineEnd = nl;
		this.hasLineChar = nl != null && nl.length() > 0;
	}

	/**
	 * Writes all the lines to a String[].
	 *
	 * @param allLines
	 *            a List of string arrays. Each array is fed to write(String[])
	 * @return the written lines
	 */
	public String[] writeAll(List<String[]> allLines) {
		List<String> out = new ArrayList<String>(allLines.size());
		for (String[] line : allLines) {
			out.add(write(line));
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * <p>
	 * Writes the next line to a String.
	 * </p>
	 * 
	 * @param nextLine
	 *            an array of strings to convert into a comma-separated
	 *            <tt>String</tt>.
	 * @return the written line, or null if <tt>nextLine</tt> is null
	 */
	public String write(String[] nextLine) {
		if (nextLine == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(INITIAL_STRING_SIZE);
		for (int i = 0; i < nextLine.length; i++) {

			if (i != 0) {
				sb.append(separator);
			}

			String nextElement = nextLine[i];
			if (nextElement == null) {
				continue;
			}

			boolean stringContainsSpecialCharacters = hasQuoteChar
					&& (alwaysQuote || stringContainsSeparatorOrQuote(nextElement));

			if (stringContainsSpecialCharacters) {
				sb.append(quotechar);
			}

			int specialCharIndex = stringContainsSpecialCharacters(nextElement);
			sb.append((specialCharIndex >= 0) ? processLine(nextElement, specialCharIndex) : nextElement);

			if (stringContainsSpecialCharacters) {
				sb.append(quotechar);
			}
		}

		if (hasLineChar) {
			sb.append(lineEnd);
		}

		return sb.toString();
	}

	/**
	 * Checks to see whether a string contains the separator or the quote
	 * character. If either are found true is returned. False is returned
	 * otherwise.
	 *
	 * @param line
	 *            The string to check
	 * @return True if the string contains either the separator or the quote
	 *         character.
	 */
	private boolean stringContainsSeparatorOrQuote(String line) {
		int index = line.indexOf(separator);
		if (index >= 0) {
			return true;
		}
		index = 	line.indexOf(quotechar);
		if (index >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first quote character, newline or literal
	 * "\n" sequence that needs escaping, or -1 if there is none.
	 */
	private int stringContainsSpecialCharacters(String line) {
		int index = line.indexOf(quotechar);

		int newlineIndex = line.indexOf('\n');
		if (newlineIndex != -1 && (index == -1 || newlineIndex < index)) {
			index = newlineIndex;
		}

		int literalIndex = line.indexOf("\\n");
		if (literalIndex != -1 && (index == -1 || literalIndex < index)) {
			index = literalIndex;
		}

		return index;
	}

	private StringBuilder processLine(String nextElement, int startIndex) {
		StringBuilder sb = new StringBuilder(INITIAL_STRING_SIZE > startIndex ? INITIAL_STRING_SIZE : startIndex);
		for (int j = 0; j < startIndex; j++) {
			sb.append(nextElement.charAt(j));
		}
		for (int j = startIndex; j < nextElement.length(); j++) {
			char nextChar = nextElement.charAt(j);
			if (nextChar == quotechar) {
				sb.append(quotechar).append(quotechar);
			} else if (nextChar == '\n') {
				sb.append("\\n");
			} else if (nextChar == '\\' && j + 1 < nextElement.length() && nextElement.charAt(j + 1) == 'n') {
				sb.append("\\\\n");
				j++;
			} else {
				sb.append(nextChar);
			}
		}

		return sb;
	}
}
