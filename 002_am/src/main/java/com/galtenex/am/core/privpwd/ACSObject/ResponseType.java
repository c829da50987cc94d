package com.galtenex.am.core.privpwd.ACSObject;

/**
 * Response of a UCP call: the status of the call.
 */
public class ResponseType implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private StatusCodeType status;

    /**
     * Leaves status null. The stub only builds a response with a status it recognised.
     */
    public ResponseType() {
    }

    public ResponseType(StatusCodeType status) {
        this.status = status;
    }

    public StatusCodeType getStatus() {
        return status;
    }

    public void setStatus(StatusCodeType status) {
        this.status = status;
    }
}
