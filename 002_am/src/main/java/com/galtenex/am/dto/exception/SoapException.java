package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.SoapExceptionBean;

import javax.xml.ws.WebFault;

/**
 * Exception defined for generic SOAP exceptions.
 */
@WebFault(name="SoapException", faultBean = "SoapExceptionBean")
public class SoapException extends Exception {

    private static final long serialVersionUID = 1L;

    private SoapExceptionBean faultInfo;

    public SoapException() {
        super();
    }

    /**
     * className is accepted but not stored; only the message, the fault bean and the cause are
     * kept.
     */
    public SoapException(String className, String s, SoapExceptionBean faultInfo) {
        super(s);
        this.faultInfo = faultInfo;
    }

    public SoapException(String className, String s, SoapExceptionBean faultInfo, Throwable throwable) {
        super(s, throwable);
        this.faultInfo = faultInfo;
    }

    public SoapExceptionBean getFaultInfo() {
        return faultInfo;
    }

    /**
     * Converts a Throwable object to a SoapException object and throws it.
     * It also fills SOAP fault message.
     * @param t
     * @throws SoapException
     */
    public static void handleException(Throwable t) throws SoapException {
        throw handleExceptionReturnSoapException(t);
    }

    /**
     * @see #handleException(Throwable)
     * @param t
     * @return {@link SoapException} object converted from Throwable object
     */
    public static SoapException handleExceptionReturnSoapException(Throwable t) {
        String className = "";
        // Keeps only the simple name. A lastIndexOf of 0 or -1 leaves className empty. For a
        // nested class, such as QueryException.ObjectNotFound, the dollar sign stays, giving
        // QueryException$ObjectNotFound.
        int lastDot = t.getClass().getName().lastIndexOf('.');
        if (lastDot>0){
            className = t.getClass().getName().substring(lastDot+1);
        }
        SoapException se = null;
        // Checks BaseRuntimeException first, then BaseException. Both build the fault bean from
        // the exception itself, so its code and message arguments reach the client.
        if (t instanceof BaseRuntimeException){
            BaseRuntimeException b = (BaseRuntimeException) t;
            // Get the common fault info
            SoapExceptionBean seb = b.toSoapExceptionBean(t,className);
            // An empty or missing message in the bean falls back to the simple class name, so the
            // fault never has a blank message.
            String msg = (seb.getMessage()!=null && seb.getMessage().length()>0)? seb.getMessage():className;
            se = new SoapException(className,msg,seb,t);
        } else if (t instanceof BaseException){
            BaseException b = (BaseException) t;
            // Get the common fault info
            SoapExceptionBean seb = b.toSoapExceptionBean(t,className);
            String msg = (seb.getMessage()!=null && seb.getMessage().length()>0)? seb.getMessage():className;
            se = new SoapException(className,msg,seb,t);
        } else {
            // Any other throwable is wrapped in a BaseRuntimeException only to build a fault bean;
            // the original throwable is still the cause.
            String msg = (t.getMessage()!=null && t.getMessage().length()>0)? t.getMessage():className;
            BaseRuntimeException b = new BaseRuntimeException(msg,t);
            // Get the common fault info
            SoapExceptionBean seb = b.toSoapExceptionBean(t, className);
            se = new SoapException(className,msg,seb,t);
        }
        return se;
    }
}
