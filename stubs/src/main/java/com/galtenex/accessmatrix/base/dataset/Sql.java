// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.dataset): the SQL the
// old server ran on its database, here evaluated over the in-memory directory's tables. It reads
//   SELECT col [, col]* | * FROM table [WHERE condition] [ORDER BY col [ASC|DESC] [, ...]]
// where a condition combines, with AND, OR, NOT and parentheses, comparisons (=, <>, !=, <, <=, >,
// >=), IS [NOT] NULL and [NOT] IN (...) of columns against '?' parameters, 'quoted' strings and
// numbers. Names are case-insensitive; a column a row does not have is NULL.
package com.galtenex.accessmatrix.base.dataset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Sql {

	/**
	 * A condition on a row; parameters are taken in the order of the '?' in the text.
	 */
	public interface Condition {
		boolean test(Map<String, Object> row, Object[] params);
	}

	/**
	 * A parsed SELECT.
	 */
	public static final class Select {
		/** Selected columns; empty for '*'. */
		public final List<String> columns = new ArrayList<String>();
		public String table;
		public Condition where;
		public final List<String> orderBy = new ArrayList<String>();
		public final List<Boolean> descending = new ArrayList<Boolean>();
	}

	private final List<String> tokens;
	private int pos;
	private int paramCount;

	private Sql(String text) throws SQLException {
		this.tokens = tokenize(text);
	}

	public static Select parseSelect(String text) throws SQLException {
		Sql p = new Sql(text);
		Select s = new Select();
		p.expectKeyword("SELECT");
		if (p.peekIs("*")) {
			p.pos++;
		} else {
			do {
				s.columns.add(p.identifier());
			} while (p.accept(","));
		}
		p.expectKeyword("FROM");
		s.table = p.identifier();
		if (p.acceptKeyword("WHERE")) {
			s.where = p.orExpr();
		}
		if (p.acceptKeyword("ORDER")) {
			p.expectKeyword("BY");
			do {
				s.orderBy.add(p.identifier());
				boolean desc = false;
				if (p.acceptKeyword("DESC")) {
					desc = true;
				} else {
					p.acceptKeyword("ASC");
				}
				s.descending.add(desc);
			} while (p.accept(","));
		}
		p.expectEnd();
		return s;
	}

	public static Condition parseCondition(String text) throws SQLException {
		Sql p = new Sql(text);
		Condition c = p.orExpr();
		p.expectEnd();
		return c;
	}

	/**
	 * Runs a SELECT over the rows: filters, sorts, then skips startRow rows and keeps at most
	 * maxRows (0 for all), and projects the selected columns.
	 */
	public static List<Object[]> execute(final Select s, List<Map<String, Object>> rows, Object[] params, long startRow,
			long maxRows) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (s.where == null || s.where.test(row, params)) {
				found.add(row);
			}
		}
		if (!s.orderBy.isEmpty()) {
			Collections.sort(found, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					for (int i = 0; i < s.orderBy.size(); i++) {
						Object va = a.get(s.orderBy.get(i));
						Object vb = b.get(s.orderBy.get(i));
						// NULL sorts first
						int c = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : compareValues(va, vb));
						if (c != 0) {
							return s.descending.get(i) ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		List<Object[]> result = new ArrayList<Object[]>();
		long skip = Math.max(0L, startRow);
		for (Map<String, Object> row : found) {
			if (skip > 0) {
				skip--;
				continue;
			}
			if (maxRows > 0 && result.size() >= maxRows) {
				break;
			}
			if (s.columns.isEmpty()) {
				result.add(row.values().toArray());
			} else {
				Object[] r = new Object[s.columns.size()];
				for (int i = 0; i < r.length; i++) {
					r[i] = row.get(s.columns.get(i));
				}
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Numbers compare by value, also against numeric text; anything else compares as text.
	 */
	static int compareValues(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			Double da = toDouble(a);
			Double db = toDouble(b);
			if (da != null && db != null) {
				return da.compareTo(db);
			}
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Double toDouble(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return Double.valueOf(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- parser

	/** An operand: a column, a parameter or a literal. */
	private interface Operand {
		Object value(Map<String, Object> row, Object[] params);
	}

	private Condition orExpr() throws SQLException {
		final Condition left = andExpr();
		if (!peekKeyword("OR")) {
			return left;
		}
		pos++;
		final Condition right = orExpr();
		return new Condition() {
			public boolean test(Map<String, Object> row, Object[] params) {
				return left.test(row, params) || right.test(row, params);
			}
		};
	}

	private Condition andExpr() throws SQLException {
		final Condition left = notExpr();
		if (!peekKeyword("AND")) {
			return left;
		}
		pos++;
		final Condition right = andExpr();
		return new Condition() {
			public boolean test(Map<String, Object> row, Object[] params) {
				return left.test(row, params) && right.test(row, params);
			}
		};
	}

	private Condition notExpr() throws SQLException {
		if (acceptKeyword("NOT")) {
			final Condition c = notExpr();
			return new Condition() {
				public boolean test(Map<String, Object> row, Object[] params) {
					// NOT of a comparison that met NULL gives true here, unlike SQL, where it
					// stays unknown and the row is left out.
					return !c.test(row, params);
				}
			};
		}
		if (accept("(")) {
			Condition c = orExpr();
			expect(")");
			return c;
		}
		return predicate();
	}

	private Condition predicate() throws SQLException {
		final Operand left = operand();
		if (acceptKeyword("IS")) {
			final boolean not = acceptKeyword("NOT");
			expectKeyword("NULL");
			return new Condition() {
				public boolean test(Map<String, Object> row, Object[] params) {
					return (left.value(row, params) == null) != not;
				}
			};
		}
		final boolean not = acceptKeyword("NOT");
		if (acceptKeyword("IN")) {
			expect("(");
			final List<Operand> list = new ArrayList<Operand>();
			do {
				list.add(operand());
			} while (accept(","));
			expect(")");
			return new Condition() {
				public boolean test(Map<String, Object> row, Object[] params) {
					Object v = left.value(row, params);
					if (v == null) {
						return false;
					}
					boolean in = false;
					for (Operand o : list) {
						Object w = o.value(row, params);
						// A NULL in the list is skipped, so "x NOT IN (1, NULL)" can hold here,
						// unlike SQL, where it is never true.
						if (w != null && compareValues(v, w) == 0) {
							in = true;
							break;
						}
					}
					return in != not;
				}
			};
		}
		if (not) {
			throw error("IN expected after NOT");
		}
		final String op = next();
		if (!op.equals("=") && !op.equals("<>") && !op.equals("!=") && !op.equals("<") && !op.equals("<=")
				&& !op.equals(">") && !op.equals(">=")) {
			throw error("comparison expected, found " + op);
		}
		final Operand right = operand();
		return new Condition() {
			public boolean test(Map<String, Object> row, Object[] params) {
				Object a = left.value(row, params);
				Object b = right.value(row, params);
				if (a == null || b == null) {
					return false;
				}
				int c = compareValues(a, b);
				if (op.equals("=")) {
					return c == 0;
				} else if (op.equals("<>") || op.equals("!=")) {
					return c != 0;
				} else if (op.equals("<")) {
					return c < 0;
				} else if (op.equals("<=")) {
					return c <= 0;
				} else if (op.equals(">")) {
					return c > 0;
				}
				return c >= 0;
			}
		};
	}

	private Operand operand() throws SQLException {
		final String t = next();
		if (t.equals("?")) {
			final int index = paramCount++;
			return new Operand() {
				public Object value(Map<String, Object> row, Object[] params) {
					if (params == null || index >= params.length) {
						throw new IllegalArgumentException("No value for parameter " + (index + 1));
					}
					return params[index];
				}
			};
		}
		if (t.startsWith("'")) {
			final String s = t.substring(1, t.length() - 1).replace("''", "'");
			return new Operand() {
				public Object value(Map<String, Object> row, Object[] params) {
					return s;
				}
			};
		}
		if (Character.isDigit(t.charAt(0)) || (t.charAt(0) == '-' && t.length() > 1)) {
			final Double d = Double.valueOf(t);
			return new Operand() {
				public Object value(Map<String, Object> row, Object[] params) {
					return d;
				}
			};
		}
		if (isIdentifier(t)) {
			final String column = t.toLowerCase();
			return new Operand() {
				public Object value(Map<String, Object> row, Object[] params) {
					return row.get(column);
				}
			};
		}
		throw error("operand expected, found " + t);
	}

	// ---- tokens

	private static List<String> tokenize(String text) throws SQLException {
		List<String> list = new ArrayList<String>();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				int j = i + 1;
				while (true) {
					if (j >= n) {
						throw new SQLException("Unterminated string in: " + text);
					}
					if (text.charAt(j) == '\'') {
						if (j + 1 < n && text.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				list.add(text.substring(i, j + 1));
				i = j + 1;
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
					j++;
				}
				list.add(text.substring(i, j));
				i = j;
			} else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
				int j = i + 1;
				while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
					j++;
				}
				list.add(text.substring(i, j));
				i = j;
			} else if ((c == '<' || c == '>' || c == '!') && i + 1 < n
					&& (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
				list.add(text.substring(i, i + 2));
				i += 2;
			} else if ("(),?=<>*".indexOf(c) >= 0) {
				list.add(String.valueOf(c));
				i++;
			} else {
				throw new SQLException("Unexpected character '" + c + "' in: " + text);
			}
		}
		return list;
	}

	private static boolean isIdentifier(String t) {
		return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
	}

	private String next() throws SQLException {
		if (pos >= tokens.size()) {
			throw error("unexpected end");
		}
		return tokens.get(pos++);
	}

	private boolean peekIs(String t) {
		return pos < tokens.size() && tokens.get(pos).equals(t);
	}

	private boolean peekKeyword(String k) {
		return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(k);
	}

	private boolean accept(String t) {
		if (peekIs(t)) {
			pos++;
			return true;
		}
		return false;
	}

	private boolean acceptKeyword(String k) {
		if (peekKeyword(k)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String t) throws SQLException {
		if (!accept(t)) {
			throw error("'" + t + "' expected");
		}
	}

	private void expectKeyword(String k) throws SQLException {
		if (!acceptKeyword(k)) {
			throw error(k + " expected");
		}
	}

	private String identifier() throws SQLException {
		String t = next();
		if (!isIdentifier(t)) {
			throw error("name expected, found " + t);
		}
		return t.toLowerCase();
	}

	private void expectEnd() throws SQLException {
		if (pos < tokens.size()) {
			throw error("unexpected " + tokens.get(pos));
		}
	}

	private SQLException error(String message) {
		return new SQLException("SQL syntax error at token " + (pos + 1) + ": " + message + ", sql=" + tokens);
	}
}
