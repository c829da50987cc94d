/*
 * String-backed enumeration of user lookup methods, looked up in StringEnum by the className
 * string, with conversions by name to and from LookupModuleTO.LookupMethodTO.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.bean.LookupModuleTO;

import java.util.List;

public class LookupMethod extends StringEnum {

    private static final long serialVersionUID = 1L;

    public LookupMethod() {//blank constructor function
    }

    private LookupMethod(String s) {
        super(s);
    }

    public static final LookupMethod USER_ID = new LookupMethod("User_Id");

    public static final LookupMethod CERTIFICATE = new LookupMethod("Certificate");

    public static final LookupMethod BIOMETRIC = new LookupMethod("Biometric");

    public static final String className = "com.galtenex.am.core.LookupMethod";
    
    public static final LookupMethod TRUSTED = new LookupMethod("Trusted");

    public String getClassName() {
        return className;
    }

    public static java.util.List<StringEnum> getAllValues() {
        return getAllValues(className);
    }

    public static LookupMethod valueOf(String value) {
        return (LookupMethod) StringEnum.valueOf(className, value);
    }

    /**
     * Passes the stored string to LookupMethodTO.valueOf, so the TO constant must be named exactly
     * like the value, for example "User_Id".
     */
    public LookupModuleTO.LookupMethodTO toLookupMethodTO() {
        return LookupModuleTO.LookupMethodTO.valueOf(this.getEnumValue());
    }

    /**
     * Null-safe form of the instance conversion: null in gives null out.
     */
    public static LookupModuleTO.LookupMethodTO toLookupMethodTO(LookupMethod lookupMethod) {
        if (lookupMethod == null) {
            return null;
        }
        return lookupMethod.toLookupMethodTO();
    }

    /**
     * Reverse conversion through the TO constant's name; null gives null, and a name with no
     * matching LookupMethod is left to StringEnum.valueOf.
     */
    public static LookupMethod valueOf(LookupModuleTO.LookupMethodTO to) {
        if (to == null) {
            return null;
        }
        return LookupMethod.valueOf(to.name());
    }
}
