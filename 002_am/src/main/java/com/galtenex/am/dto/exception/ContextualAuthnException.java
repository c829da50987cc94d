/*
 * An AuthenticationException subtype that reports code 15000 through getCode. Its three
 * constructors pass their arguments straight to AuthenticationException.
 */
package com.galtenex.am.dto.exception;

/**
 * 定义了基于上下文身份验证引擎需要返回的异常
 * 
 */
public class ContextualAuthnException extends AuthenticationException
{
    /**
     * Public and static, so handlers can compare getCode() against ContextualAuthnException.CODE.
     */
    public static final int CODE = 15000;
    
    private static final long serialVersionUID = 1L;

    public ContextualAuthnException()
    {
        super();
    }
    
    public ContextualAuthnException(String msg)
    {
        super(msg);
    }
    
    public ContextualAuthnException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    @Override
    public int getCode()
    {
        return CODE;
    }
}
