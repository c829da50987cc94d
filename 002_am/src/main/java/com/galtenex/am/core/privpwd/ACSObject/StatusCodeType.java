package com.galtenex.am.core.privpwd.ACSObject;

/**
 * Status of a UCP call, as the service writes it in a response.
 */
public enum StatusCodeType {
    /**
     * The names are matched exactly and case-sensitively against the response text, so renaming a
     * constant changes which statuses are accepted.
     */
    success,
    failure;
}
