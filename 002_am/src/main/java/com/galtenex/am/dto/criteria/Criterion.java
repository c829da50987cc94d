/*
 * Base type for query criteria sent as transfer objects, holding the field-name constants that
 * criteria refer to. Concrete conditions live in subclasses such as SimpleExpression,
 * LikeExpression and Junction. The static isField test decides whether a key names a known field
 * or an attribute field.
 */
package com.galtenex.am.dto.criteria;

import com.galtenex.am.dto.ITransferObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Criterion implements ITransferObject{
	
    private static final long serialVersionUID = 1L;
    public static final String Field_id = "id";
    public static final String Field_idUpper = "idUpper";
    public static final String Field_DN = "DN";
    public static final String Field_name = "name";
    public static final String Field_UUID = "UUID";
    public static final String Field_discriminator1 = "discriminator1";
    public static final String Field_discriminator2 = "discriminator2";
    public static final String Field_handlerClass = "handlerClass";
    public static final String Field_parentUUID = "parentUUID";
    public static final String Field_createdTime = "createdTime";
    public static final String FieldSelect_status = "status";
    public static final String FieldSelect_modifiedTime = "modifiedTime";
    /**
     * The three attribute prefixes are tested separately because none of them starts with another:
     * "attrbo_" does not begin with "attr_".
     */
    public static final String Field_ATTR_PREFIX = "attr_";
    public static final String Field_ATTR_BASEOBJECT_PREFIX = "attrbo_";
    public static final String Field_ATTR_RAW_PREFIX = "attrraw_";
    /**
     * Set once in the static block to the prefix lengths 5, 7 and 8, so "attr_color" minus its
     * first 5 characters leaves "color".
     */
    public static final int Field_ATTR_PREFIX_LENGTH;
    public static final int Field_ATTR_BASEOBJECT_PREFIX_LENGTH;
    public static final int Field_ATTR_RAW_PREFIX_LENGTH;
    
    /**
     * Accepts nine exact names plus any key starting with one of the three attribute prefixes;
     * idUpper, status and modifiedTime are not in the list. A null key throws
     * NullPointerException.
     */
    public static boolean isField(String matchKey)
    {
      return (matchKey.equals("id")) || (matchKey.equals("DN")) || (matchKey.equals("name")) || (matchKey
        .equals("UUID")) || (matchKey.equals("discriminator1")) || (matchKey
        .equals("discriminator2")) || (matchKey.equals("handlerClass")) || (matchKey
        .equals("parentUUID")) || (matchKey
        .equals("createdTime")) || (matchKey
        .startsWith("attr_")) || (matchKey
        .startsWith("attrbo_")) || (matchKey
        .startsWith("attrraw_"));
    }
    
    /**
     * Read-only set of id, DN and name; any add or remove throws UnsupportedOperationException.
     */
    public static final Set<String> Predefined_Search_Fields = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { "id", "DN", "name" })));
    
    static
    {
      Field_ATTR_PREFIX_LENGTH = "attr_".length();
      Field_ATTR_BASEOBJECT_PREFIX_LENGTH = "attrbo_".length();
      Field_ATTR_RAW_PREFIX_LENGTH = "attrraw_".length();
    }

}
