package com.galtenex.am.xmlrpc.clientcore;

/**
 * Tabular resultset representation
 */
public class TabularResultset extends DataTransferObject {
    /**
     * The setter method
     * @param value
     *            The column names in this tabular resultset
     */
    public void setColumnNames(String[] value) {
        set("columnNames", value);
    }

    /**
     * The getter method
     * @return The column names in this tabular resultset
     */
    public String[] getColumnNames() {
        // Reads through the base class array getter; the value may be null when never set.
        return getStrings("columnNames");
    }

    /**
     * The setter method
     * @param value
     *            The rows in this tabular resultset
     */
    public void setRows(Object[][] value) {
        set("rows", value);
    }

    /**
     * The getter method
     * @return The rows in this tabular resultset
     */
    public Object[][] getRows() {
        // Each inner array is one row, in the order of the column names.
        return getArray2D("rows");
    }
}
