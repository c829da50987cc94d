package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Transfer Object used to convert each record from UCM API call.
 */
public class UCMSearchRowTO implements ITransferObject {

	/**
	 * Fixed serial version for this serializable row object.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list and is never replaced, so the list a caller gets from getColumns
	 * stays the one the row uses.
	 */
	private List<UCMSearchColumnTO> columns = new ArrayList<UCMSearchColumnTO>();

	/**
	 * Constructor
	 */
	public UCMSearchRowTO() { }

	/**
	 * Returns search result columns.
	 * @return the columns the list of columns.
	 */
	public List<UCMSearchColumnTO> getColumns() {
		// Returns the live list, so callers can add or remove columns through it.
		return columns;
	}

	/**
	 * Set the search result columns.
	 * @param columns the columns to set.
	 */
	public void setColumns(List<UCMSearchColumnTO> columns) {
		// Appends to the current columns instead of replacing them, so calling this twice gives a
		// row with both sets of columns. A null argument throws NullPointerException.
		this.columns.addAll(columns);
	}

	/**
	 * Adds search columns to column list.
	 * @param ucmSearchColumnTO the column.
	 */
	public void addColumn(UCMSearchColumnTO ucmSearchColumnTO) {
		this.columns.add(ucmSearchColumnTO);
	}
	
	/**
	 * Two rows are equal only when they have the same number of columns and each column equals the
	 * one at the same position. Two rows with no columns compare as not equal, because the result
	 * only becomes true inside the loop. The matching hashCode is based on the column count.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if(obj!=null && obj instanceof UCMSearchRowTO){
			UCMSearchRowTO to = (UCMSearchRowTO)obj;
			if(to.getColumns()!=null && this.getColumns().size()==to.getColumns().size()) {
				for(int nI=0; nI<this.getColumns().size(); nI++) {
					// Column equality follows the equals method of UCMSearchColumnTO. A null
					// column in this row throws NullPointerException.
					if (!this.getColumns().get(nI).equals(to.getColumns().get(nI))) {
						res = false;
						break;
					}
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Hash code based on the column count, which equal rows always share.
	 */
	@Override
	public int hashCode() {
		return this.columns.size();
	}
}
