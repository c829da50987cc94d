/*
 * Defines validation exceptions under BaseRuntimeException, each pairing a numeric code from
 * getCode with a class-name string from getClassName. The parent reports 7999. Every nested final
 * subclass overrides both methods to return its own static CODE and className, so the value seen
 * depends on the runtime type, not on which static field a caller names. ObjectAlreadyExist is the
 * one type with state: its five-argument constructor records an object class, an id and three
 * flags, which then choose its code and replace its message arguments.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Data validation error
 */
public class DataValidationException extends BaseRuntimeException {
    private static final long serialVersionUID = 1L;

    /** 7999 **/
    public static final int CODE = 7999;

    /**
     * Returned by getClassName for the parent only; every nested type here declares its own
     * className and overrides getClassName to return it.
     */
    public static final String className = "com.galtenex.am.core.DataValidationException";
    @Override
    public int getCode() {
        // Static CODE fields are hidden by the subclasses, not overridden, so
        // DataValidationException.CODE is always 7999 even when the object is a subclass; read the
        // code through getCode.
        return CODE;
    }

    public String getClassName() {
        return className;
    }

    public DataValidationException() {
        super();
    }

    public DataValidationException(String err) {
        super(err);
    }

    public DataValidationException(String err, Throwable cause) {
        super(err, cause);
    }

    // 7000
    public static final class TokenAlreadyAssigned extends DataValidationException {

        /**
         * The class is final, so 7000 and this class name hold for every instance of it.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Each constructor forwards to the matching parent constructor, so message and cause
         * handling is inherited unchanged; only the code and class name differ.
         */
        public TokenAlreadyAssigned() {
            super();
        }

        public TokenAlreadyAssigned(String err) {
            super(err);
        }

        public TokenAlreadyAssigned(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7000 **/
        public static final int CODE = 7000;

        /**
         * This hides the parent's className; the getClassName override below is what makes callers
         * actually see this value.
         */
        public static final String className = "com.galtenex.am.core.DataValidationException.TokenAlreadyAssigned";

        /**
         * @return 7000
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7001
    public static final class TokenHolderNotFound extends DataValidationException {

        private static final long serialVersionUID = 1L;

        /**
         * Same pattern as TokenAlreadyAssigned: the constructors pass straight to the parent, and
         * only CODE and className change.
         */
        public TokenHolderNotFound() {
            super();
        }

        public TokenHolderNotFound(String err) {
            super(err);
        }

        public TokenHolderNotFound(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7001 **/
        public static final int CODE = 7001;

        public static final String className = "com.galtenex.am.core.DataValidationException.TokenHolderNotFound";

        /**
         * @return 7001
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7002
    public static final class NoTokensAvailable extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public NoTokensAvailable() {
            super();
        }

        public NoTokensAvailable(String err) {
            super(err);
        }

        public NoTokensAvailable(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7002 **/
        public static final int CODE = 7002;

        public static final String className = "com.galtenex.am.core.DataValidationException.NoTokensAvailable";

        /**
         * @return 7002
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7003
    public static final class CannotUnassignTokenNotAssignedToUser extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public CannotUnassignTokenNotAssignedToUser() {
            super();
        }

        public CannotUnassignTokenNotAssignedToUser(String err) {
            super(err);
        }

        public CannotUnassignTokenNotAssignedToUser(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7003 **/
        public static final int CODE = 7003;

        public static final String className = "com.galtenex.am.core.DataValidationException.CannotUnassignTokenNotAssignedToUser";

        /**
         * @return 7003
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7004
    public static final class TokenSharingDisallowed extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public TokenSharingDisallowed() {
            super();
        }

        public TokenSharingDisallowed(String err) {
            super(err);
        }

        public TokenSharingDisallowed(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7004 **/
        public static final int CODE = 7004;

        public static final String className = "com.galtenex.am.core.DataValidationException.TokenSharingDisallowed";

        /**
         * @return 7004
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7005
    public static final class TokenStatusNotAssignable extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public TokenStatusNotAssignable() {
            super();
        }

        public TokenStatusNotAssignable(String err) {
            super(err);
        }

        public TokenStatusNotAssignable(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7005 **/
        public static final int CODE = 7005;

        public static final String className = "com.galtenex.am.core.DataValidationException.TokenStatusNotAssignable";

        /**
         * @return 7005
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 1000, or 7007 to 7009 for precondition checks
    public static final class ObjectAlreadyExist extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public ObjectAlreadyExist() {
            super();
        }

        public ObjectAlreadyExist(String err) {
            super(err);
        }

        public ObjectAlreadyExist(String err, Throwable cause) {
            super(err, cause);
        }

        /**
         * Builds an exception with no message text. Its message arguments come from objClass and
         * id instead, and the three flags pick the code. Setting objectClass here makes
         * getMessageArgs stop delegating to the parent, unless objClass itself is null.
         */
        public ObjectAlreadyExist(EnumConstant.ObjectClass objClass, String id, boolean isSeg, boolean preconCheck, boolean uuidCheck) {
            super();
            objectClass = objClass;
            objId = id;
            isSegment = isSeg;
            preconditionCheck = preconCheck;
            isUuid = uuidCheck;
        }

        /**
         * Null after the short constructors, and that null is how getMessageArgs knows to fall
         * back to the parent's arguments.
         */
        private EnumConstant.ObjectClass objectClass;

        /**
         * Used only by getMessageArgs; getCode ignores it.
         */
        private String objId;

        /**
         * Read only when preconditionCheck is true, and it takes priority over isUuid.
         */
        private boolean isSegment = false;
        
        /**
         * The default of false keeps exceptions from the short constructors on code 1000.
         */
        private boolean preconditionCheck  = false;
        
        /**
         * Read only when preconditionCheck is true and isSegment is false.
         */
        private boolean isUuid = false;
        /** 1000 **/
        public static final int CODE = 1000;

        /** 7007 7008 7009 or 1000 **/
        @Override
        public int getCode() {

            // With preconditionCheck false the result is 1000 whatever the other flags are. With
            // it true, isSegment true gives 7008 even if isUuid is also true, and isSegment false
            // gives 7009 when isUuid is true and 7007 otherwise. For example, flags (isSeg false,
            // preconCheck true, uuidCheck true) yield 7009.
            if (preconditionCheck) {
                if (isSegment) {
                    // 7007, 7008 and 7009 are also the fixed codes of TokenRestrictedToOnePerUser,
                    // DefaultValueNotFound and IncompleteData, so code alone does not distinguish
                    // those types from this one; check the type as well.
                    return 7008;
                } else {
                    if (isUuid) {
                        return 7009;
                    } else {
                        return 7007;
                    }
                }
            } else {
                // The static CODE stays 1000, so reading ObjectAlreadyExist.CODE gives 1000 even
                // for an instance whose getCode returns 7007 to 7009.
                return CODE;
            }
        }

        public static final String className = "com.galtenex.am.core.DataValidationException.ObjectAlreadyExist";

        /**
         * Returns exactly two arguments, the object class label and the id, or, with no object
         * class (the short constructors), the exception's own arguments. A null id is added as the
         * text "null".
         */
        @Override
        public List<String> getMessageArgs() {
            if (objectClass == null)
                return super.getMessageArgs();
            // A new list is built on each call, so a caller changing it does not alter later
            // results.
            List<String> l = new ArrayList<String>();
            // String concatenation turns a null label into the text null, so neither add receives
            // a null element; a null objectClass never reaches this line.
            l.add("" + objectClass.getLabel());
            l.add("" + objId);
            return l;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7007
    public static final class TokenRestrictedToOnePerUser extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public TokenRestrictedToOnePerUser() {
            super();
        }

        public TokenRestrictedToOnePerUser(String err) {
            super(err);
        }

        public TokenRestrictedToOnePerUser(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7007 **/
        public static final int CODE = 7007;

        public static final String className = "com.galtenex.am.core.DataValidationException.TokenRestrictedToOnePerUser";

        /**
         * @return 7007
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    // 7008
    public static final class DefaultValueNotFound extends DataValidationException {

        private static final long serialVersionUID = 1L;

        public DefaultValueNotFound() {
            super();
        }

        public DefaultValueNotFound(String err) {
            super(err);
        }

        public DefaultValueNotFound(String err, Throwable cause) {
            super(err, cause);
        }

        /** 7008 **/
        public static final int CODE = 7008;

        public static final String className = "com.galtenex.am.core.DataValidationException.DefaultValueNotFound";

        /**
         * @return 7008
         **/
        @Override
        public int getCode() {
            return CODE;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }

    /**
     * 7009
     */
    public static final class IncompleteData extends DataValidationException {
        private static final long serialVersionUID = 1L;
        /**
         * As with every nested type except ObjectAlreadyExist, the code here is fixed per class:
         * 7009 whatever the message or cause.
         */
        public IncompleteData() {
            super();
        }
        public IncompleteData(String err) {
            super(err);
        }
        public IncompleteData(String err, Throwable cause) {
            super(err, cause);
        }
        /** 7009 **/
        public static final int CODE = 7009;
        public static final String className = "com.galtenex.am.core.DataValidationException.IncompleteData";
        @Override
        public int getCode() {
            return CODE;
        }
        @Override
        public String getClassName() {
            return className;
        }
    }
}
