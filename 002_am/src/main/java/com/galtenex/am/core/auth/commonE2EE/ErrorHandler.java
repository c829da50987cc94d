/*
 * Builds an extended error text from a function-module response and attaches it, with the return
 * value, to an AuthenticationException. Only SystemFailure exceptions are also logged at error
 * level.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.IFMConsts;

import org.apache.log4j.Logger;

public class ErrorHandler implements IFMConsts {
    private static Logger log = Logger.getLogger(ErrorHandler.class);

    public static void setError(AuthenticationException e, FMProtocol.FMRespMsg res) {
        StringBuffer errs = new StringBuffer();
        // FM status 1 and return value 255 start the text as "fm=0x1 rv=0xff".
        errs.append("fm=0x").append(Integer.toHexString(res.getFmStatus())).append(" rv=0x").append(Integer.toHexString(res.getReturnValue()));
        if(Util.ERROR_MESSAGES.containsKey(res.getReturnValue())) errs.append(' ').append(Util.ERROR_MESSAGES.get(res.getReturnValue()));
        errs.append(" ; errMsgs:");
        // Appends the data of every ErrorMessage parameter, each followed by "; ".
        for (int i = 0; i < res.paramCount(); i++) {
            if (res.paramAt(i).id == e2eefm_PARAM_ErrorMessage) {
                errs.append(new String(res.paramAt(i).data)).append("; ");
            }
        }

        e.setExtendedCode(res.getReturnValue());
        e.setExtendedMessage(errs.toString());
        if (e instanceof AuthenticationException.SystemFailure) {
            log.error("Extended error details: " + errs, e);
        }
    }
}
