package com.galtenex.am.util.swing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class TableProperties extends AbstractTableModel {

	private static final long serialVersionUID =1L;

	private int rows;

	private int cols;

	private Object[][] value;

	/** * Editable */
	private boolean isEditable;

	/** * Columns that can be edited */
	private List editedColumns;
	
	private Map objs;

	/** * Constructor */
	public TableProperties(int rows, int cols, List objects) {
		this.rows = rows;
		this.cols = cols;
		value = new Object[rows][cols];
		// objects must have at most rows lists, each with at most cols items. Cells that are not
		// filled stay null.
		for (int i = 0; i < objects.size(); i++) {
			List subObj = (List) objects.get(i);
			for (int j = 0; j < subObj.size(); j++) {
				value[i][j] = subObj.get(j);
			}
		}
	}

	public TableProperties(Map objects) {
		objs=objects;
		rows=objects.size();
		cols=2;
		value = new Object[rows][cols];
		Iterator keys=objects.keySet().iterator();
		int i=0;
		// Row order follows the map's iteration order.
		while(keys.hasNext()){
			value[i][0]=keys.next();
			value[i][1]=objects.get(value[i][0]);
			i++;
		}
	 }

	/**
	 * Names of columns
	 */
	public String getColumnName(int i) {
		// Only two names exist, so any index above 1 throws.
		String[] s = { "Key", "Value" };
		return s[i];
	}

	/** * @param edit * @param columns */
	public void setEditable(boolean edit, List<Integer> columns) {
		isEditable = edit;
		if (columns != null) {
			this.editedColumns = columns;
		} else {
			// A null list means only column 0, the key, is editable.
			columns = new ArrayList(1);
			columns.add(0);
			this.editedColumns = columns;
		}
	}

	/**
	 * Get the number of columns
	 */
	public int getColumnCount() {
		return cols;
	}

	/**
	 * Get the number of rows
	 */
	public int getRowCount() {
		return rows;
	}

	/**
	 * Returns the value of the specified row and column
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return value[rowIndex][columnIndex];
	}

	/**
	 * Whether the cell is editable
	 */
	public boolean isCellEditable(int row, int col) {
		if (isEditable) {
			if (this.editedColumns.contains(col)) {
				return true;
			} else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Current cell value modification
	 */
	public void setValueAt(Object value, int row, int col) {
		// The old key is read before the write, so renaming a key removes the old mapping and
		// re-adds the row under the new key. Editing a value overwrites the same key. The map
		// given to the constructor is changed in place.
		Object oldKey = this.value[row][0];
		this.value[row][col] = value;
		// Update the table view
		this.fireTableCellUpdated(row, col);
		if (this.objs != null) {
			if (col == 0) {
				this.objs.remove(oldKey);
			}
			this.objs.put(this.value[row][0], this.value[row][1]);
		}
	}
}
