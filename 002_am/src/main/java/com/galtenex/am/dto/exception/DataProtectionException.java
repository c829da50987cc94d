/*
 * Defines a family of data-protection exceptions under BaseException whose only behaviour of their
 * own is a fixed numeric code from getCode. The parent returns 50000, and the three nested
 * subclasses return 50010, 50020 and 50050. Callers can catch the parent to handle every case, or
 * catch a nested type for just one, and read the code to tell them apart.
 */
package com.galtenex.am.dto.exception;

/**
 * Data Protection exception
 */
public class DataProtectionException extends BaseException {
    public DataProtectionException() {super();}
    /**
     * Only the parent has a cause-only constructor; the nested types take nothing, a message, or a
     * message with a cause.
     */
    public DataProtectionException(Throwable t) {super(t);}
    public DataProtectionException(String s) {super(s);}
    public DataProtectionException(String s, Throwable t) {super(s, t);}

    /** 50000 **/
    @Override
    public int getCode() {
        return 50000;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Each nested type only fixes a different code, so catching DataProtectionException also
     * covers all three.
     */
    public static class DataProtectionSessionIsInvalid extends DataProtectionException {
        public DataProtectionSessionIsInvalid() {super();}
        public DataProtectionSessionIsInvalid(String s) {super(s);}
        public DataProtectionSessionIsInvalid(String s, Throwable t) {super(s, t);}
        /** 50010 **/
        @Override
        public int getCode() {
            return 50010;
        }
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidKey extends DataProtectionException {
        public InvalidKey() {super();}
        public InvalidKey(String s) {super(s);}
        public InvalidKey(String s, Throwable t) {super(s, t);}
        /** 50020 **/
        @Override
        public int getCode() {
            return 50020;
        }
        private static final long serialVersionUID = 1L;
    }

    public static class DecryptionFailure extends DataProtectionException {
        public DecryptionFailure() {super();}
        public DecryptionFailure(String s) {super(s);}
        public DecryptionFailure(String s, Throwable t) {super(s, t);}
        /** 50050 **/
        @Override
        public int getCode() {
            return 50050;
        }
        private static final long serialVersionUID = 1L;
    }

}
