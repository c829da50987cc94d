/*
 * Holds a grid of string cells for one card, identified by serial number, sequence number and
 * security level; the grid size is fixed at construction, and cells start null until setValue
 * fills them.
 */
package com.galtenex.am.dto.bean;

public class MatrixCard {

	private String[][] rowColumn;
	private String serialNumber;
	private int sequenceNumber;
	private int securityLevel;

	public MatrixCard(String serialNumber, int rowCount, int columnCount, int sequenceNumber, int securityLevel) {
		this.serialNumber = serialNumber;
		this.sequenceNumber = sequenceNumber;
		this.securityLevel = securityLevel;

		rowColumn = new String[rowCount][columnCount];
	}

	public String[][] getRowColumn() {
		return rowColumn;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	/**
	 * Row must be below rowCount and col below columnCount, or an ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public void setValue(int row, int col, String value) {
		rowColumn[row][col] = value;
	}
}
