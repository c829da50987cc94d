/*
 * Result holder with public fields: a code, a page and a total page count that both default to 1,
 * three tallies starting at 0, and a string table.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class CsvResultBean implements ITransferObject {

    private static final long serialVersionUID = 1L;

    @Property
    public int code;

    @Property
    public int page = 1;

    @Property
    public int totalPages = 1;

    @Property
    public int totalSucceeded = 0;

    @Property
    public int totalFailed = 0;

    @Property
    public int totalSkipped = 0;

    @Property
    public String[][] data;

    public CsvResultBean(){}

}
