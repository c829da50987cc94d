/*
 * An in-memory table of string rows with column lookup by header name, optional hash indexes on a
 * column, and sorting on several columns. The constructor may widen short rows to a list of
 * expected headers, then maps each header to its position for every name-based accessor. addIndex
 * builds either a unique index (value to one row) or a multi-row index (value to a list of rows),
 * and getUniqueRow and getRows each need the matching kind to exist first. Indexes reference the
 * same row arrays held in data, so orderBy, which only permutes data, leaves indexed rows valid,
 * but an index reflects data only as it was when addIndex ran.
 */
package com.galtenex.am.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table {
	
	private final String[] columnHeaders;
	private final String[][] data;
	private final Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
	private final Map<String, Map<String, LinkedList<String[]>>> indexes = 
		new HashMap<String, Map<String, LinkedList<String[]>>>();
	private final Map<String, Map<String, String[]>> uniqueIndexes =
		new HashMap<String, Map<String, String[]>>();
	
	/**
	 * When expectedHeaders is longer than columnHeaders, rows are rebuilt to the expected width
	 * with null in each column the source lacked; otherwise the arguments are kept as given.
	 */
	public Table(String[] columnHeaders, String[] expectedHeaders, String[][] data) {
		// Expand data if result set headers are fewer than the expected headers
		if (expectedHeaders != null && expectedHeaders.length > columnHeaders.length) {
			Set<Integer> missingColumns = new HashSet<Integer>();	// Column indexes
			// Walks expectedHeaders with a cursor j into columnHeaders, so it assumes the present
			// headers appear in the same relative order. Example: expected [a,b,c] and actual
			// [a,c]: a matches (j=1), b differs from c so index 1 is missing, c matches, giving
			// missingColumns {1}.
			for (int i = 0, j = 0; i < expectedHeaders.length; i++) {
				if (j < columnHeaders.length && expectedHeaders[i].equals(columnHeaders[j]))
					j++;
				else
					missingColumns.add(i);
			}
			
			String[][] data2 = new String[data.length][];
			for (int i = 0; i < data.length; i++) {
				data2[i] = new String[expectedHeaders.length];
				// k advances only when a source value is consumed, so with missing {1} a row [x,z]
				// becomes [x,null,z].
				for (int j = 0, k = 0; j < expectedHeaders.length; j++) {
					if (missingColumns.contains(j))
						data2[i][j] = null;
					else
						data2[i][j] = data[i][k++];
				}					
			}
			data = data2;
			columnHeaders = expectedHeaders;
		}		
		
		this.columnHeaders = columnHeaders;
		this.data = data;
		
		// With duplicate header names the later position overwrites the earlier one in the map.
		for (int i = 0; i < columnHeaders.length; i++)
			columnIndexes.put(columnHeaders[i], i);
	}
	
	public String[] getColumnHeaders() {
		return columnHeaders;
	}
	
	public String[][] getData() {
		return data;
	}
	
	/**
	 * Copies one column's values in the current row order, so the result changes after orderBy;
	 * unknown names throw IllegalArgumentException.
	 */
	public String[] getAllInColumn(String column) {
		Integer columnIndex = columnIndexes.get(column);
		if (columnIndex == null)
			throw new IllegalArgumentException("Invalid column");
		
		String[] result = new String[data.length];
		int j = 0;
		for (String[] i : data)
			result[j++] = i[columnIndex.intValue()];
		
		return result;
	}
	
	/**
	 * Builds the index from the rows as they are now; calling it again on the same column replaces
	 * that kind of index, and a column may carry both a unique and a multi-row index at once.
	 */
	public void addIndex(String column, boolean isUnique) {
		if (data == null)
			throw new IllegalStateException("Table has one column only, index is not supported");
		
		Integer columnIndex = columnIndexes.get(column);
		if (columnIndex == null)
			throw new IllegalArgumentException("Invalid column");
		
		if (isUnique) {
			HashMap<String, String[]> m1 = new HashMap<String, String[]>();
			for (String[] row : data) {
				String key = row[columnIndex.intValue()];
				// A repeated key, including a second null key since HashMap accepts null, finds
				// the row stored first and aborts with IllegalStateException before the index is
				// registered.
				String[] val = m1.get(key);
				if (val != null)
					throw new IllegalStateException("Column " + column + " contains a non-unique value");
				m1.put(key, row);
			}
			uniqueIndexes.put(column, m1);
		}
		else {
			HashMap<String, LinkedList<String[]>> m1 = new HashMap<String, LinkedList<String[]>>();
			for (String[] row : data) {
				String key = row[columnIndex.intValue()];
				LinkedList<String[]> l1 = m1.get(key);
				if (l1 == null) {
					l1 = new LinkedList<String[]>();
					m1.put(key, l1);
				}
				// Rows are appended in data order, so each list keeps the table order at indexing
				// time.
				l1.add(row);
			}
			indexes.put(column, m1);
		}
	}
	
	/**
	 * The unique index wins when both kinds exist; a new set is returned each time.
	 */
	public Set<String> getIndexedValues(String indexedColumn) {
		Map<String, String[]> m1 = uniqueIndexes.get(indexedColumn);
		if (m1 != null)
			return new HashSet<String>(m1.keySet());
		
		Map<String, LinkedList<String[]>> m2 = indexes.get(indexedColumn);
		if (m2 != null)
			return new HashSet<String>(m2.keySet());
		
		throw new IllegalStateException("Column " + indexedColumn + " is not indexed");
	}
	
	public String[] getUniqueRow(String indexedColumn, String indexedValue) {
		Map<String, String[]> m1 = uniqueIndexes.get(indexedColumn);
		if (m1 == null)
			throw new IllegalStateException("Column " + indexedColumn + " is not indexed uniquely");
		
		// Returns null when no row holds the value.
		return m1.get(indexedValue);

	}
	
	public String getUniqueRowColumn(String indexedColumn, String indexedValue, String column) {
		// The column is validated before the index lookup, so a bad column name throws
		// IllegalArgumentException even when the indexed column has no unique index.
		Integer columnIndex = columnIndexes.get(column);
		if (columnIndex == null)
			throw new IllegalArgumentException("Invalid column");
		
		String[] row = getUniqueRow(indexedColumn, indexedValue);
		return row == null ? null : row[columnIndex.intValue()];
	}
	
	public Collection<String[]> getRows(String indexedColumn, String indexedValue) {
		Map<String, LinkedList<String[]>> m1 = indexes.get(indexedColumn);
		if (m1 == null)
			throw new IllegalStateException("Column " + indexedColumn + " is not indexed");
		
		LinkedList<String[]> l1 = m1.get(indexedValue);
		if (l1 == null)
			return Collections.emptyList();
		// Read-only view over the index's own list rather than a copy.
		return Collections.unmodifiableList(l1);
	}
	
	public Collection<String> getRowsColumn(String indexedColumn, String indexedValue, String column) {
		Integer columnIndex = columnIndexes.get(column);
		if (columnIndex == null)
			throw new IllegalArgumentException("Invalid column");
		
		Collection<String[]> rows = getRows(indexedColumn, indexedValue);
		if (rows.isEmpty())
			return Collections.emptyList();
		
		List<String> l1 = new ArrayList<String>(rows.size());
		for (String[] row : rows)
			l1.add(row[columnIndex.intValue()]);
		
		return l1;
	}
	
	/**
	 * Works on any row array from this table, such as those returned by getRows or getUniqueRow.
	 */
	public String getColumnValue(String[] row, String column) {
		Integer columnIndex = columnIndexes.get(column);
		if (columnIndex == null)
			throw new IllegalArgumentException("Invalid column");
		return row[columnIndex.intValue()];
	}
	
	public void orderBy(String[] columns, Comparator<String>[] comparators) {
		if (data == null)
			throw new IllegalStateException("Table has one column only, sorting is not supported");
		
		// This local array shadows the field, which is why the loop reads this.columnIndexes.
		int[] columnIndexes = new int[columns.length];		
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			Integer columnIndex = this.columnIndexes.get(column);
			if (columnIndex == null)
				throw new IllegalArgumentException("Invalid column: " + column);
			columnIndexes[i] = columnIndex.intValue();
		}
		
		// A null comparators argument yields an array of nulls, each falling back to
		// CASE_SENSITIVE; comparators beyond columns.length are ignored.
		if (comparators == null)
			comparators = new Comparator[columns.length];
		else if (comparators.length < columns.length)
			throw new IllegalArgumentException("Number of comparators is less than the number of columns");
		
		TableComparator cmp = new TableComparator(columnIndexes, comparators);
		// Arrays.sort on objects is stable, so rows equal on every key keep their prior relative
		// order.
		Arrays.sort(data, cmp);
	}
	
	/**
	 * Orders null before any string, then by String.compareTo, which compares UTF-16 code units.
	 */
	private static final Comparator<String> CASE_SENSITIVE =
		new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1 == null)
					return o2 == null ? 0 : -1;
				if (o2 == null) 
					return 1;
				return o1.compareTo(o2);
			}
		};
	
	private static class TableComparator implements Comparator<String[]> {
		
		private final int[] columnIndexes;
		private final Comparator<String>[] comparators;
		
		TableComparator(int[] columnIndexes, Comparator<String>[] comparators) {
			this.columnIndexes = columnIndexes;
			this.comparators = comparators;
		}

		/**
		 * Compares key columns in the given order and returns the first nonzero result; with keys
		 * (column3, column1), rows equal in column3 are ordered by column1.
		 */
		@Override
		public int compare(String[] o1, String[] o2) {
			for (int i = 0; i < columnIndexes.length; i++) {
				String val1 = o1[columnIndexes[i]];
				String val2 = o2[columnIndexes[i]];
				
				Comparator<String> comparator = comparators[i];				
				if (comparator == null)
					comparator = CASE_SENSITIVE;
				
				int result = comparator.compare(val1, val2);
				if (result != 0)
					return result;
			}
			return 0;
		}
	}
	
	public void dump() {
		// Each line is the row position padded to width 5 followed by the row's values.
		for (int i = 0; i < data.length; i++)
			System.out.println(String.format("%1$5d | %2$s", i, Arrays.toString(data[i])));
	}
	
	/**
	 * Timing harness: 200000 rows where column2 is unique per row and column4 repeats every 1000
	 * rows, so the multi-row index holds 200 rows per key.
	 */
	public static void main(String[] args) throws Exception {
		// Simulate a query
		String[] headers = new String[] { "column1", "column2", "column3", "column4", "column5" };
		String[] expected = new String[] { "column1", "column2", "column3", "column4", "column5" };
		String[][] data = new String[200000][];
		// Keeps every column2 value so the lookup loop can query the unique index once per row.
		String[] indexed = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new String[headers.length];
			for (int j = 0; j < headers.length; j++) {
				if (j == 3)
					data[i][j] = "row-" + String.format("%1$05d", i % 1000) + "-" + headers[j] + "-valuevaluevaluevalue";
				else
					data[i][j] = "row-" + String.format("%1$05d", i) + "-" + headers[j] + "-valuevaluevaluevalue";
				if (j == 1)
					indexed[i] = data[i][j];
			}
		}
		
		Table t = new Table(headers, expected, data);
		for (String[] row : t.getData()) {
		}
		long start = System.currentTimeMillis();
		t.addIndex("column2", true);
		long end = System.currentTimeMillis();
		System.out.println("Unique indexing took " + (end - start) + " ms");
		
		start = System.currentTimeMillis();
		t.addIndex("column4", false);
		end = System.currentTimeMillis();
		System.out.println("Indexing took " + (end - start) + " ms");
		
		start = System.currentTimeMillis();
		t.orderBy(new String[] { "column3" }, null);
		end = System.currentTimeMillis();
		System.out.println("Sorting took " + (end - start) + " ms");
		
		int found = 0;
		start = System.currentTimeMillis();
		for (String s : indexed) {
			String[] row = t.getUniqueRow("column2", s);
			if (row != null)
				found++;
		}
		end = System.currentTimeMillis();
		System.out.println("Found " + found + " in " + (end - start) + " ms");
		
		Thread.sleep(40000);
	}
}
