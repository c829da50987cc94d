/*
 * Defines PKI exceptions under AuthenticationException, each told apart only by the fixed code its
 * getCode returns. The parent returns 12000, and the nested CSR-format, certificate-format,
 * untrusted-certificate and signature-verification types return 12011, 12012, 12031 and 12051.
 * Each type exposes its code as a public CODE constant and returns that constant from getCode.
 */
package com.galtenex.am.dto.exception;

/**
 * PKI exception
 */
public class PkiException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    /**
     * Each nested CODE hides this field rather than overriding it, so PkiException.CODE stays
     * 12000 while getCode on a subclass returns the subclass value.
     */
    public static final int CODE = 12000;

    @Override
    public int getCode() {
        return CODE;
    }

    /**
     * Only no-argument and message constructors exist, here and in every nested type, so none of
     * these constructors takes a cause.
     */
    public PkiException() {
        super();
    }

    public PkiException(String err) {
        super(err);
    }

    /**
     * Use this code when a CSR (Certificate Signing Request) format is invalid.
     */
    public static class InvalidCSRFormatException extends PkiException {

        public static final int CODE = 12011;
        private static final long serialVersionUID = 1L;

        /**
         * The nested constructors pass straight to the parent and change nothing but the code.
         */
        public InvalidCSRFormatException() {
            super();
        }

        public InvalidCSRFormatException(String err) {
            super(err);
        }

        @Override
        public int getCode() {
            return CODE;
        }
    }

    /**
     * Use this code when a X.509 v3 cert format is invalid.
     */
    public static class InvalidX509CertFormatException extends PkiException {

        public static final int CODE = 12012;
        private static final long serialVersionUID = 1L;

        public InvalidX509CertFormatException() {
            super();
        }

        public InvalidX509CertFormatException(String err) {
            super(err);
        }

        @Override
        public int getCode() {
            return CODE;
        }
    }

    /**
     * Use this code when a X.509 v3 cert is untrusted.
     */
    public static class UntrustedCertException extends PkiException {

        public static final int CODE = 12031;
        private static final long serialVersionUID = 1L;

        public UntrustedCertException() {
            super();
        }

        public UntrustedCertException(String err) {
            super(err);
        }

        @Override
        public int getCode() {
            return CODE;
        }
    }

    /**
     * Use this code when a signature verification fails.
     */
    public static class SignatureVerificationFailedException extends PkiException {

        public static final int CODE = 12051;
        private static final long serialVersionUID = 1L;

        public SignatureVerificationFailedException() {
            super();
        }

        public SignatureVerificationFailedException(String err) {
            super(err);
        }

        @Override
        public int getCode() {
            return CODE;
        }
    }

}
