/*
 * Splits long BLOB, CLOB and JSON attribute values into one header row plus numbered part rows of
 * at most 3072 characters each, and joins them back. setXlobAttribute is the write path: it
 * escapes the value with EncodingUtil.native2ascii, divides it, reuses or creates header and part
 * rows in the caller's map, drops surplus old parts, and reports which rows are new, modified or
 * removed so the caller can save or delete them. joinXlobAttributes is the read path: it reads the
 * part count from each header, joins the parts, undoes the escaping when the header records it,
 * and leaves one whole-valued attribute per XLOB in the map. A header value looks like
 * "NumOfParts=3" or "NumOfParts=3,NumOfU+=5".
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.util.EncodingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XlobServerUtil {

    /**
     * Key of the part count in a header value.
     */
    public static final String HEADER_NumOfParts = "NumOfParts";

    /**
     * Key of the count returned by native2ascii; it is written only when that count is above zero.
     */
    public static final String HEADER_NumOfUnicodes = "NumOfU+";

    /**
     * Maps each XLOB type to the type of its part rows; any other type maps to null, which
     * setXlobAttribute rejects.
     */
    private static final Map<DataType,DataType> PART_DATA_TYPE_MAP;
    static {
        Map<DataType,DataType> map = new HashMap<>();
        map.put(DataType.BLOB, DataType.BLOBPART);
        map.put(DataType.CLOB, DataType.CLOBPART);
        map.put(DataType.JSON, DataType.JSONPART);
        PART_DATA_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns the integer after "paramName=" up to the next comma or the end, or 0 when the header
     * is null or lacks the key. For "NumOfParts=3,NumOfU+=5" and NumOfParts, start moves to 11,
     * end is the comma at 12, and the result is 3; text that is not a number makes
     * Integer.parseInt throw.
     */
    private static int readIntHeaderParam(String header, String paramName) {
        // Reading NumOfParts or NumOfUnicodes from header
        int start = header != null ? header.indexOf(paramName+"=") : -1;
        if (start >= 0) {
            start += paramName.length()+1;
            int end = header.indexOf(",", start);
            if (end < 0) end = header.length();

            return Integer.parseInt(header.substring(start, end).trim());
        } else {
            return 0;
        }
    }

    private static int getNumOfPartsFromHeader(Attribute xlobHeaderAttr) {
        String header = xlobHeaderAttr!=null ? xlobHeaderAttr.getStringValue() : null;
        return readIntHeaderParam(header, HEADER_NumOfParts);
    }

    private static int getNumOfUnicodesFromHeader(Attribute xlobHeaderAttr) {
        String header = xlobHeaderAttr!=null ? xlobHeaderAttr.getStringValue() : null;
        return readIntHeaderParam(header, HEADER_NumOfUnicodes);
    }

    /**
     * With a null header there is no name and no count, so no part names come back.
     */
    private static String[] generatePartNames(Attribute xlobHeaderAttr) {
        String name = xlobHeaderAttr!=null ? xlobHeaderAttr.getName() : null;
        int numOfPieces = getNumOfPartsFromHeader(xlobHeaderAttr);
        return generatePartNames(name, numOfPieces);
    }

    /**
     * A negative count, a null name or an empty name gives an empty array.
     */
    private static String[] generatePartNames(String name, final int numOfParts) {
        int numOfPieces = numOfParts;
        if (numOfPieces<0 || name==null || name.length()==0) numOfPieces = 0;

        String[] partNames = new String[numOfPieces];
        for (int i=0; i< partNames.length; i++) partNames[i] = generatePartName(name, i);

        return partNames;
    }

    /**
     * Part suffixes start at 1, so name "doc" and index 0 give "doc.1".
     */
    private static String generatePartName(String name, int index) {
        return name+"."+(index+1);
    }

    /**
     * Joins the non-null part values in order; if every part value is null, or there are no parts,
     * the result is null rather than an empty string.
     */
    private static String joinParts(Attribute headerAttr, Attribute[] parts) {
        if (parts==null || headerAttr==null) return null;

        String wholeXlob = null;
        StringBuffer sb = new StringBuffer();
        boolean isAllNull = true;
        for (int i=0; i<parts.length; i++) {
            String partValue = parts[i].getStringValue();
            if (partValue!=null) {
                isAllNull = false;
                sb.append(partValue);
            }
        }

        if (!isAllNull) {
            wholeXlob = sb.toString();
            // Escaping is undone only when the header recorded a positive NumOfU+ count.
            if (getNumOfUnicodesFromHeader(headerAttr)>0) wholeXlob = EncodingUtil.ascii2native(wholeXlob);
        }
        return wholeXlob;
    }

    /**
     * Rows for the caller: new ones still to be saved, modified ones that already exist, and
     * removed ones to delete. Only setXlobAttribute builds it.
     */
    public static class SetXlobResult {
        private Attribute[] newAttributeDOs;
        private Attribute[] modifiedAttributeDOs;
        private Attribute[] removedAttributeDOs;

        private SetXlobResult(Attribute[] newAttributes, Attribute[] modifiedAttributes, Attribute[] removedAttributes) {
            newAttributeDOs = newAttributes;
            modifiedAttributeDOs = modifiedAttributes;
            removedAttributeDOs = removedAttributes;
        }

        public Attribute[] getNewAttributeDOs() {
            return newAttributeDOs;
        }

        public Attribute[] getModifiedAttributeDOs() {
            return modifiedAttributeDOs;
        }

        public Attribute[] getRemovedAttributeDOs() {
            return removedAttributeDOs;
        }
    }


    public static SetXlobResult setXlobAttribute(AbstractHasAttributes amObject, Map<String, Attribute> attributeDOs, String name, Object xlobValue, DataType xlobDataType, EncryptionFlag encryptionFlag) {
        int numOfParts;
        int oldNumOfParts = 0;
        int numOfUnicodes;
        // HashMap.get(null) returns null, so a null type reaches the check below instead of
        // failing here.
        DataType partXlobDataType = PART_DATA_TYPE_MAP.get(xlobDataType);

        // Check the XLOB data type first, NULL is not expected
        if (xlobDataType==null || partXlobDataType==null) {
            throw new IllegalArgumentException("xlobDataType is NULL or xlobDataType is not a recognized xlob data type, xlobDataType="+xlobDataType+", partXlobDataType="+partXlobDataType);
        }


        // Convert xlobValue to String
        String xlobString = AttributeImpl.convertToString(xlobValue);

        // Analyze the number of Unicodes in xlobString
        StringBuilder s_out = new StringBuilder();
        // The escaped text in s_out replaces the value only when native2ascii returns more than
        // zero; that return value becomes NumOfU+ in the header.
        numOfUnicodes = xlobString==null ? 0 : EncodingUtil.native2ascii(s_out, xlobString);
        if (numOfUnicodes>0) xlobString = s_out.toString();


        // A value of 7000 characters gives three parts of 3072, 3072 and 856; a null or empty
        // value gives none.
        String[] parts = divide(xlobString);
        numOfParts = parts.length;
        String[] partNames = generatePartNames(name, numOfParts);

        List<Attribute> newAttributes = new ArrayList<Attribute>();
        List<Attribute> modifiedAttributes = new ArrayList<Attribute>();
        List<Attribute> removedAttributes = new ArrayList<Attribute>();


        Attribute[] partAttrs = new Attribute[numOfParts];
        Attribute headerAttr = attributeDOs.get(name);
        // A header already in the map with version 0 or more is updated; otherwise a new header
        // row is built.
        if (headerAttr!=null && headerAttr.getVersion()>=0) {
            // Attribute exist
            if (numOfParts>0) {
               // Not massively changed to empty
               headerAttr.setDataType(xlobDataType);
               headerAttr.setEncryptionFlag(encryptionFlag);
               modifiedAttributes.add(headerAttr);
            } else {
                // Massively changed to empty
                attributeDOs.remove(name);
                removedAttributes.add(headerAttr);
            }

            // Check existing header to get old number of parts
            oldNumOfParts = getNumOfPartsFromHeader(headerAttr);
        } else {
            // No existing XLOB attribute with the same name
            IAttributeDefinition attrDef = amObject.getAttributeDefinition(name);
            // The header takes its settings from the object's attribute definition when there is
            // one, else from the given name, type and flag.
            if (attrDef!=null) headerAttr = new Attribute(amObject, attrDef);
            else headerAttr = new Attribute(amObject.getUUID(), amObject.getObjectClass(), name, xlobDataType, encryptionFlag);

            newAttributes.add(headerAttr);
            attributeDOs.put(name, headerAttr);
        }

        // Create or update parts
        for (int i=0; i<numOfParts; i++) {
            // Parts are matched by name, so a stored part is reused and gets its type set again.
            Attribute oldPartAttr = attributeDOs.get(partNames[i]);
            if (oldPartAttr==null) {
                // Create new parts
                partAttrs[i] = new Attribute(amObject.getUUID(), amObject.getObjectClass(), partNames[i], partXlobDataType, EncryptionFlag.NO);
                newAttributes.add(partAttrs[i]);
                attributeDOs.put(partNames[i], partAttrs[i]);
            } else {
                // Update the existing parts
                partAttrs[i] = oldPartAttr;
                partAttrs[i].setDataType(partXlobDataType);
                modifiedAttributes.add(partAttrs[i]);
            }
        }


        // Remove old parts if required
        if (oldNumOfParts>numOfParts) {
            for (int i=numOfParts; i<oldNumOfParts; i++) {
                String oldPartName = generatePartName(name, i);
                Attribute oldPartAttr = attributeDOs.remove(oldPartName);
                if (oldPartAttr!=null) {
                    // Move the old part attribute into list of removed attributes
                    removedAttributes.add(oldPartAttr);
                }
            }
        }

        // Put xlobString into xlob attributes and parts
        headerAttr.setStringValue(generateHeader(numOfParts, numOfUnicodes));
        // partAttrs and parts have the same length, numOfParts, so every part gets its piece.
        for (int i=0; i<partAttrs.length; i++) {
            partAttrs[i].setStringValue(parts[i]);
        }

        SetXlobResult result = new SetXlobResult(
                newAttributes.toArray(new Attribute[newAttributes.size()]),
                modifiedAttributes.toArray(new Attribute[modifiedAttributes.size()]),
                removedAttributes.toArray(new Attribute[removedAttributes.size()]));

        return result;
    }

    /**
     * Changes are gathered in two lists and applied after the loop so the map is not altered while
     * it is being iterated. Each XLOB header is replaced by a duplicate holding the whole value,
     * and every part-type entry is removed, even one with no header.
     */
    public static void joinXlobAttributes(Map<String, Attribute> attributeDOs) {
        List<Attribute> xlobs = new LinkedList<Attribute>();
        List<String> partNamesToRemove = new LinkedList<String>();

        for (Attribute o : attributeDOs.values()) {
            if (AttributeTO.DataType.isXlob(o.getDataType())) {
                // It is xlob attribute
                // Get parts and join them
                String[] partNames = generatePartNames(o);
                Attribute[] partAttrs = new Attribute[partNames.length];
                for (int j=0; j<partNames.length; j++) {
                    partAttrs[j] = attributeDOs.get(partNames[j]);
                }

                // Join parts into one attribute and put the joined attribute into attributeDOs
                Attribute xlob = o.duplicate();
                xlob.setStringValue(joinParts(o, partAttrs));
                xlobs.add(xlob);

            } else if (AttributeTO.DataType.isXlobPart(o.getDataType())) {
                // It is xlob parts, remove it from attributeDOs
                partNamesToRemove.add(o.getName());
            }
        }

        for (Attribute o : xlobs) {
            attributeDOs.put(o.getName(), o);
        }

        for (String i : partNamesToRemove) {
            attributeDOs.remove(i);
        }
    }

    /**
     * With 3 parts and a count of 0 this gives "NumOfParts=3"; with a count of 5 it gives
     * "NumOfParts=3,NumOfU+=5".
     */
    private static String generateHeader(int numOfParts, int numOfUnicodes) {
        StringBuilder s = new StringBuilder();
        s.append(HEADER_NumOfParts).append("=").append(numOfParts);
        if (numOfUnicodes>0) s.append(',').append(HEADER_NumOfUnicodes).append('=').append(numOfUnicodes);

        return s.toString();
    }

    private static int calculateNumOfParts(String clobValue) {
        // Rounds up: 1 to 3072 characters give 1 part, 3073 give 2, an empty string gives 0.
        return clobValue==null ? 0 : (clobValue.length()+3071)/3072;
    }

    private static String[] divide(String xlobValue) {
        String[] parts = null;
        if (xlobValue==null) return new String[0];

        parts = new String[calculateNumOfParts(xlobValue)];
        String clob = xlobValue;
        int start = 0;
        for (int i=0; i<parts.length; i++) {
            // The end is 3072 characters on when more than that remain, else the end of the
            // string; at length 7000 and i=2, start is 6144 and end is 7000.
            int end = clob.length()-start-3072 > 0 ? start+3072 : clob.length();
            parts[i] = clob.substring(start, end);
            start += 3072;
        }

        return parts;
    }

    public static void print(Object[] xlobs) {
        // Prints each index with its value, and decodes byte arrays with the platform's default
        // charset.
        for (int i=0; i<xlobs.length; i++)
            if (xlobs[i] instanceof byte[])
                System.out.println(i+": "+new String((byte[]) xlobs[i]));
            else System.out.println(i+": "+xlobs[i]);
    }

    public static void main(String[] args) {
        // All these samples are shorter than 3072 characters, so each non-empty one gives one part
        // and the empty string and null give none.
        Object[] blobs = XlobServerUtil.divide("12345678ABCDEFGH12345678");
        XlobServerUtil.print(blobs);

        blobs = XlobServerUtil.divide("12345678ABCDEFGH123456781");
        XlobServerUtil.print(blobs);

        blobs = XlobServerUtil.divide("12345678ABCDEFGH1234567");
        XlobServerUtil.print(blobs);

        blobs = XlobServerUtil.divide("1234");
        XlobServerUtil.print(blobs);

        blobs = XlobServerUtil.divide("");
        XlobServerUtil.print(blobs);

        blobs = XlobServerUtil.divide(null);
        XlobServerUtil.print(blobs);
    }

}
