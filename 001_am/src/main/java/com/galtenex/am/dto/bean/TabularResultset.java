/*
 * Bean view of a table of results, with column names and rows of values. Both are read and written
 * through a clientcore TabularResultset that convertTabularResultset builds once from toMap() and
 * caches in $to.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class TabularResultset extends DataTransferObject {

    public TabularResultset() {
        super();
    }

    public TabularResultset(com.galtenex.am.xmlrpc.clientcore.TabularResultset clientTabularResultset) {
        this.setFrom(clientTabularResultset);
    }
    
    /**
     * Given an TabularResultset object converts it into a clientcore TabularResultset object.
     */
    public com.galtenex.am.xmlrpc.clientcore.TabularResultset convertTabularResultset() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.TabularResultset)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.TabularResultset();
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.TabularResultset) $to);
    }

    public void setColumnNames(String[] value) {
        this.convertTabularResultset().setColumnNames(value);
    }
    
    public String[] getColumnNames() {
        return this.convertTabularResultset().getColumnNames();
    }
    
    /**
     * The rows array is passed to the wrapped object as given. Nothing in this class checks that
     * each row's length matches the number of column names.
     */
    public void setRows(Object[][] value) {
        this.convertTabularResultset().setRows(value);
    }
    
    public Object[][] getRows() {
        return this.convertTabularResultset().getRows();
    }
    
}
