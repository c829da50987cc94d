// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): a row
// and column on a host screen, both counted from 1.
package org.ohio;

public class iOhioPosition {

	private final int row;
	private final int column;

	public iOhioPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
