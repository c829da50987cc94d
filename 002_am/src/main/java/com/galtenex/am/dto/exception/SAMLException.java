package com.galtenex.am.dto.exception;

/**
 * Failure in a SAML exchange: building, sending, receiving or validating a SAML message.
 */
public class SAMLException extends BaseException
{
    /**
     * The nested InvalidRequest and InvalidResponse extend this class, so one catch of
     * SAMLException covers both. Each repeats these three constructors.
     */
    private static final long serialVersionUID = 1L;

    public SAMLException()
    {
        super();
    }

    public SAMLException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the cause so the underlying error stays in the chain.
     */
    public SAMLException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The request is invalid, for example for a service provider that is not recognized.
     */
    public static class InvalidRequest extends SAMLException
    {
        private static final long serialVersionUID = 1L;

        public InvalidRequest()
        {
            super();
        }

        public InvalidRequest(String msg)
        {
            super(msg);
        }

        public InvalidRequest(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * The response received is invalid.
     */
    public static class InvalidResponse extends SAMLException
    {
        private static final long serialVersionUID = 1L;

        public InvalidResponse()
        {
            super();
        }

        public InvalidResponse(String msg)
        {
            super(msg);
        }

        public InvalidResponse(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }
}
