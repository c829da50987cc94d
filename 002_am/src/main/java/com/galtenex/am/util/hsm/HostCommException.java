/*
 * Exception for host communication code, carrying a message and optionally the underlying cause.
 */
package com.galtenex.am.util.hsm;

import com.galtenex.am.dto.exception.BaseException;

public class HostCommException extends BaseException {
    
    private static final long serialVersionUID = 1L;
    
    public HostCommException(String msg) {
        super(msg);
    }
    
    public HostCommException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
