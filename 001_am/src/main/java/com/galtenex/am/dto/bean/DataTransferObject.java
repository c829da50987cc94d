/*
 * Exposes one value, read and written as _class, through a client-core DataTransferObject obtained
 * from convertDataTransferObject. That method reuses the inherited $to field when it already holds
 * the client-core type and otherwise copies toMap() into a new one stored in $to. Subclasses such
 * as CsvResult run their own converters over the same $to field, and each converter replaces $to
 * whenever it lacks that converter's type.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Transfer object carrying a class name, backed by the client core
 * data transfer object.
 */
public class DataTransferObject extends AbstractTransferObject {

    /**
     * Default constructor.
     */
    public DataTransferObject() { }

    public DataTransferObject(
        com.galtenex.am.xmlrpc.clientcore.DataTransferObject to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DataTransferObject
    convertDataTransferObject() {
        // Also false when $to is null, so a default-constructed bean gets its client-core object
        // on first use.
        if (!($to instanceof
            com.galtenex.am.xmlrpc.clientcore.DataTransferObject)) {
            Map map = toMap();
            $to = 
                new com.galtenex.am.xmlrpc.clientcore.DataTransferObject();
            $to.setFrom(map);
        }
        return 
            (com.galtenex.am.xmlrpc.clientcore.DataTransferObject)$to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DataTransferObject[]
    convertDataTransferObjects(
        DataTransferObject[] values) {

        // Null gives null and empty gives empty; a null element throws NullPointerException at
        // convertDataTransferObject.
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.DataTransferObject[] result =
            new com.galtenex.am.xmlrpc.clientcore.DataTransferObject[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertDataTransferObject();
        return result;
    }

    public static DataTransferObject[]
    readDataTransferObjects(
        com.galtenex.am.xmlrpc.clientcore.DataTransferObject[] values) {

        if (values == null) return null;

        DataTransferObject[] result =
            new DataTransferObject[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new DataTransferObject(values[i]);
        return result;
    }    
        
    public String
        get_class() {
        // The value is read from the client-core object, so it reflects what toMap() carried
        // across if $to was just rebuilt.
        return convertDataTransferObject().get_class();
    }

    public void 
    set_class(
        String _class) {
        convertDataTransferObject().set_class(_class);
    }
}
