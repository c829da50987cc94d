/*
 * Carries a code, a current page and total page count, succeeded, failed and skipped totals, and a
 * two-dimensional string table. Every getter and setter passes through convertCsvResult, which
 * keeps the inherited $to field when it already holds a client-core CsvResult and otherwise
 * rebuilds one from toMap() and stores it there. The static helpers map arrays between bean and
 * client-core types in both directions.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class CsvResult extends DataTransferObject {

    public CsvResult() {}

    public CsvResult(com.galtenex.am.xmlrpc.clientcore.CsvResult 
            to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.CsvResult 
        convertCsvResult() {

        // A null $to also fails this test, so the first accessor call on a bean made by the
        // no-argument constructor creates the client-core object.
        if (!($to instanceof 
            com.galtenex.am.xmlrpc.clientcore.CsvResult)) {
            Map map = toMap();
            $to = new 
                com.galtenex.am.xmlrpc.clientcore.CsvResult();
            $to.setFrom(map);
        }
        return 
            (com.galtenex.am.xmlrpc.clientcore.CsvResult)
                $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.CsvResult[]
        convertCsvResults(
            CsvResult[] values) {

        // Null in gives null out and an empty array gives an empty array; a null element throws
        // NullPointerException at convertCsvResult.
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.CsvResult[] result =
            new com.galtenex.am.xmlrpc.clientcore.CsvResult
            [values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertCsvResult();
        return result;
    }

    public static CsvResult[]
        readCsvResults(
            com.galtenex.am.xmlrpc.clientcore.CsvResult[] values) {

        if (values == null) return null;

        CsvResult[] result =
            new CsvResult[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new CsvResult(values[i]);
        return result;
    }

    public int
        getCode() {
        // Every value is read from the client-core object, so after a rebuild the getters report
        // whatever toMap() carried across.
        return convertCsvResult().getCode();
    }
    public void
        setCode(int value) {
        convertCsvResult().setCode(value);
    }
    public int
        getPage() {
        return convertCsvResult().getPage();
    }

    public void setPage(int value) {
        convertCsvResult().setPage(value);
    }

    public int
        getTotalPages() {
        return convertCsvResult().getTotalPages();
    }

    public void setTotalPages(int value) {
        convertCsvResult().setTotalPages(value);
    }

    public int
        getTotalSucceeded() {
        return convertCsvResult().getTotalSucceeded();
    }

    public void setTotalSucceeded(int value) {
        convertCsvResult().setTotalSucceeded(value);
    }

    public int
        getTotalFailed() {
        return convertCsvResult().getTotalFailed();
    }

    public void setTotalFailed(int value) {
        convertCsvResult().setTotalFailed(value);
    }

    public int
        getTotalSkipped() {
        return convertCsvResult().getTotalSkipped();
    }

    public void setTotalSkipped(int value) {
        convertCsvResult().setTotalSkipped(value);
    }

    /**
     * The table reference is handed on as given; this method makes no copy of the rows.
     */
    public void setData(String[][] value) {
        convertCsvResult().setData(value);
    }

    public String[][] getData() {
        return convertCsvResult().getData();
    }
}
