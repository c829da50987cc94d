/*
 * String-backed enumeration of relation names between objects, such as membership, management and
 * entitlement, looked up through StringEnum by the className string.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.util.StringEnum;

import java.util.List;

public final class RelationName extends StringEnum {

    private static final long serialVersionUID = 1L;

    public RelationName() {//blank constructor function
    }

    private RelationName(String s) {
        super(s);
    }

    public static final RelationName MemberOf = new RelationName("MemberOf");

    public static final RelationName ManagerOf = new RelationName("ManagerOf");

    public static final RelationName EntitledTo = new RelationName("EntitledTo");

    public static final RelationName ESSOAttributeStorage = new RelationName("ESSOAttributeStorage");

    public static final RelationName HasLoginAccount = new RelationName("HasLoginAccount");

    public static final RelationName HasRight = new RelationName("HasRight");

    public static final RelationName TokenAssignment = new RelationName("TokenAssignment");

    /**
     * Equals the fully qualified class name; StringEnum lookups receive it, so it must change with
     * any rename or move of the class.
     */
    public static final String className = "com.galtenex.am.core.RelationName";

    public String getClassName() {
        return className;
    }

    public static java.util.List<StringEnum> getAllValues() {
        return getAllValues(className);
    }

    /**
     * The cast assumes StringEnum.valueOf returns a RelationName for this className.
     */
    public static RelationName valueOf(String value) {
        return (RelationName) StringEnum.valueOf(className, value);
    }

}
