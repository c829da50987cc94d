package com.galtenex.am.dto.exception;

/**
 * Signals that an error occurred while processing workflow related actions
 *
 */
public class WorkflowException extends BaseRuntimeException {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     */
    public WorkflowException() {
        // No detail message and no cause are set, so getMessage() and getCause() both return null
        // until initCause is called.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *            the {@link Throwable#getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
     *            is permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public WorkflowException(String message, Throwable cause) {
        // The message and the cause are passed straight to BaseRuntimeException, so the cause
        // chain stays intact for callers that inspect it.
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified detail message. The cause
     * is not initialized, and may subsequently be initialized by a call to
     * {@link Throwable#initCause}.
     * 
     * @param message the detail message. The detail message is saved for later
     *            retrieval by the {@link Throwable#getMessage()} method.
     */
    public WorkflowException(String message) {
        // Only the message is set here, so the cause can still be attached once later through
        // initCause.
        super(message);
    }

    /**
     * Signals that an incorrect action id has been supplied with workflow
     * request.
     */
    public static class InvalidAction extends WorkflowException {

        /**
         * UID for object serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception with <code>null</code> as its detail message.
         */
        public InvalidAction() {
            // Callers can catch InvalidAction on its own or together with the other subtypes
            // through the WorkflowException base type.
            super();
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * 
         * @param message the detail message (which is saved for later retrieval by
         *            the {@link Throwable#getMessage()} method).
         * @param cause the cause (which is saved for later retrieval by the
         *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
         *            is permitted, and indicates that the cause is nonexistent or
         *            unknown.)
         */
        public InvalidAction(String message, Throwable cause) {
            // The message and the cause are passed unchanged to the WorkflowException constructor.
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified detail message. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link Throwable#initCause}.
         * 
         * @param message the detail message. The detail message is saved for later
         *            retrieval by the {@link Throwable#getMessage()} method.
         */
        public InvalidAction(String message) {
            // This builds the same single-message form as the WorkflowException constructor.
            super(message);
        }

    }

    /**
     * Signals that a descriptor has not been found for the specified workflow
     * templateId.
     */
    public static class WorkflowTemplateNotFound extends WorkflowException {

        /**
         * UID for object serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception with <code>null</code> as its detail message.
         */
        public WorkflowTemplateNotFound() {
            // The template id is not known here, so the detail message stays null.
            super();
        }

        /**
         * Constructs a new exception for the given workflow template id and cause.
         * 
         * @param workflowTemplateId the id of the workflow template that was not
         *            found; it is included in the detail message.
         * @param cause the cause (which is saved for later retrieval by the
         *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
         *            is permitted, and indicates that the cause is nonexistent or
         *            unknown.)
         */
        public WorkflowTemplateNotFound(String workflowTemplateId, Throwable cause) {
            // The template id is concatenated as is, so a null id appears in the message as
            // "templateId=null".
            super("Workflow descriptor cannot be found for templateId=" + workflowTemplateId, cause);
        }

        /**
         * Constructs a new exception for the given workflow template id. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link Throwable#initCause}.
         * 
         * @param workflowTemplateId the id of the workflow template that was not
         *            found; it is included in the detail message.
         */
        public WorkflowTemplateNotFound(String workflowTemplateId) {
            // The message has the same format as in the two-argument form, so log searches match
            // both.
            super("Workflow descriptor cannot be found for templateId=" + workflowTemplateId);
        }

    }

    /**
     * Signals that the workflow is not in proper state to perform the requested
     * action.
     */
    public static class InvalidState extends WorkflowException {

        /**
         * UID for object serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception with <code>null</code> as its detail message.
         */
        public InvalidState() {
            // There is no message and no cause; InvalidState is still recognised by its type.
            super();
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * 
         * @param message the detail message (which is saved for later retrieval by
         *            the {@link Throwable#getMessage()} method).
         * @param cause the cause (which is saved for later retrieval by the
         *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
         *            is permitted, and indicates that the cause is nonexistent or
         *            unknown.)
         */
        public InvalidState(String message, Throwable cause) {
            // The message and the cause are passed straight to WorkflowException.
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified detail message. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link Throwable#initCause}.
         * 
         * @param message the detail message. The detail message is saved for later
         *            retrieval by the {@link Throwable#getMessage()} method.
         */
        public InvalidState(String message) {
            // Only the message is given; the cause can be set later through initCause.
            super(message);
        }

    }

    /**
     * Signals that the workflow locking process failed.
     */
    public static class FailedToLock extends WorkflowException {

        /**
         * UID for object serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception with <code>null</code> as its detail message.
         */
        public FailedToLock() {
            // There is no message and no cause; a catch of FailedToLock is separate from a catch
            // of FailedToUnlock.
            super();
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * 
         * @param message the detail message (which is saved for later retrieval by
         *            the {@link Throwable#getMessage()} method).
         * @param cause the cause (which is saved for later retrieval by the
         *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
         *            is permitted, and indicates that the cause is nonexistent or
         *            unknown.)
         */
        public FailedToLock(String message, Throwable cause) {
            // The message and the cause are passed straight to WorkflowException.
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified detail message. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link Throwable#initCause}.
         * 
         * @param message the detail message. The detail message is saved for later
         *            retrieval by the {@link Throwable#getMessage()} method.
         */
        public FailedToLock(String message) {
            // Only the message is given; the cause can be set later through initCause.
            super(message);
        }

    }

    /**
     * Signals that the workflow unlocking process failed.
     */
    public static class FailedToUnlock extends WorkflowException {

        /**
         * UID for object serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception with <code>null</code> as its detail message.
         */
        public FailedToUnlock() {
            // There is no message and no cause; the type alone tells callers that unlocking
            // failed.
            super();
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * 
         * @param message the detail message (which is saved for later retrieval by
         *            the {@link Throwable#getMessage()} method).
         * @param cause the cause (which is saved for later retrieval by the
         *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
         *            is permitted, and indicates that the cause is nonexistent or
         *            unknown.)
         */
        public FailedToUnlock(String message, Throwable cause) {
            // The message and the cause are passed straight to WorkflowException.
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified detail message. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link Throwable#initCause}.
         * 
         * @param message the detail message. The detail message is saved for later
         *            retrieval by the {@link Throwable#getMessage()} method.
         */
        public FailedToUnlock(String message) {
            // Only the message is given; the cause can be set later through initCause.
            super(message);
        }

    }
}
