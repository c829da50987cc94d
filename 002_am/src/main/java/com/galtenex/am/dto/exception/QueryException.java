/*
 * Defines query-layer exceptions under BaseRuntimeException. The parent reports 30000, and three
 * nested types report 30001 for an object not found, 30002 for too many matches and 30003 for a
 * missing parent object. Each type has no-argument, message and message-with-cause constructors
 * that forward to the parent. getCode is its only override, and it returns a literal rather than a
 * constant field.
 */
package com.galtenex.am.dto.exception;

/**
 * Query/View layer exceptions
 *
 */
public class QueryException  extends BaseRuntimeException {
    private static final long serialVersionUID = 1L;

    /** 30000 **/
    @Override
    public int getCode() {
        // There is no CODE constant to compare against, so the code is available only by calling
        // getCode on an instance.
        return 30000;
    }

    /**
     * Exception constructor
     */
    public QueryException() {
        super();
    }

    /**
     * Exception constructor
     * @param errmsg
     */
    public QueryException(String errmsg) {
        super(errmsg);
    }

    /**
     * Exception constructor
     * @param errmsg
     * @param t
     */
    public QueryException(String errmsg, Throwable t) {
        super(errmsg, t);
    }

    /**
     * The requested object could not be found.
     */
    public static class ObjectNotFound  extends QueryException {
        private static final long serialVersionUID = 1L;

        /**
         * Catching QueryException also catches all three nested types; catch a nested type when
         * only one case should be handled.
         */
        public ObjectNotFound() {
            super();
        }
        public ObjectNotFound(String errmsg) {
            super(errmsg);
        }
        public ObjectNotFound(String errmsg, Throwable t) {
            super(errmsg, t);
        }

        /**
         * @return 30001
         **/
        @Override
        public int getCode() {
            return 30001;
        }
    }

    /**
     * Too many records were found.
     */
    public static class TooManyObjectsFound extends QueryException {
        private static final long serialVersionUID = 1L;

        public TooManyObjectsFound() {
            super();
        }

        /**
         * @return 30002
         **/
        @Override
        public int getCode() {
            return 30002;
        }

        // Constructor with a description.
        public TooManyObjectsFound(String errmsg) {
            super(errmsg);
        }

        /**
         * The cause is kept with the message, and the code stays 30002.
         */
        public TooManyObjectsFound(String errmsg, Throwable t) {
            super(errmsg, t);
        }
    }

    /**
     * Parent object was not found.
     */
    public static class SpecifiedParentObjectNotFound extends QueryException {
        private static final long serialVersionUID = 1L;

        public SpecifiedParentObjectNotFound() {
            super();
        }

        /**
         * @return 30003
         **/
        @Override
        public int getCode() {
            return 30003;
        }

        // Constructor with a description.
        public SpecifiedParentObjectNotFound(String errmsg) {
            super(errmsg);
        }

        public SpecifiedParentObjectNotFound(String errmsg, Throwable t) {
            super(errmsg, t);
        }
    }
}
