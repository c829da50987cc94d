/*
 * Builds a table one row at a time. The column names fix each row's width, and addRow appends an
 * empty row and points a write cursor at it. setColumn and setNextColumn then fill cells of that
 * row, and toMap renders the whole table, nested tables included, as maps.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabularResultsetBean implements ITransferObject, Serializable {

    private static final long serialVersionUID = 1L;

    @Property
    private String[] columnNames = new String[0];
    
    public String[] getColumnNames() {
        return columnNames;
    }

    public TabularResultsetBean() {  
    }
    
    public ArrayList<Object[]> getRows() {
        return rows;
    }

    public TabularResultsetBean(String[] colNames) {
        columnNames = colNames;
    }

    @Property(entryType = Object[].class)
    private ArrayList<Object[]> rows = new ArrayList<Object[]>();

    /**
     * The cursor is transient and not serialized. Call addRow before setColumn or setNextColumn,
     * because both fail while rowIndex is -1.
     */
    private transient int rowIndex = -1;
    
    private transient int columnIndex = -1;
    
    public void addRow() {
        rows.add(new Object[columnNames.length]);
        rowIndex = rows.size() - 1;
        columnIndex = - 1;
    }
    
    public void setColumn(int column, Object value) {
        columnIndex = column;
        rows.get(rowIndex)[column] = value;
    }
    
    /**
     * Writes one past the last column written: after setColumn(2, x), this fills column 3. Going
     * past the last column throws ArrayIndexOutOfBoundsException.
     */
    public void setNextColumn(Object value) {
        columnIndex++;
        rows.get(rowIndex)[columnIndex] = value;
    }
    
    /**
     * Nested beans are replaced by their maps inside the stored row arrays themselves, so getRows
     * afterwards shows those maps.
     */
    public Map<String, Serializable> toMap() {
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        map.put("columnNames", columnNames);
        Object recs[] = new Object[rows.size()];
        for ( int i = 0; i < recs.length; i++ ) {
            Object[] rec = rows.get(i);
            recs[i] = rec;
            for(int j = 0; j < rec.length; j++) {
                if ( rec[j] instanceof TabularResultsetBean) {
                    rec[j] = ((TabularResultsetBean)rec[j]).toMap();
                }
            }
        }
        map.put("rows", recs);
        return map;
    }
}
