/*
 * Looks up SAML identity providers from metadata for a session. The delegate comes from the server
 * context singleton when the object is built, and each call restores the session from its token
 * before passing the metadata file name and any existing provider to it.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.saml.ISAMLService;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.J2seServerContext;

import org.apache.log4j.Logger;

public class SAMLService {
    static Logger logger = Logger.getLogger(SAMLService.class);

    private ISAMLService ss;

    {
        // Taken once per instance, so later changes to the context's SAML service are not seen by
        // this object.
        this.ss = J2seServerContext.getInstance().getSAMLService();
    }

    public BaseObjectTO getSAMLIdentityProviderByMetadata(String sessionToken,
            String metadataFileName, BaseObjectTO existingIdentityProvider)
            throws BaseException, BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        return ss.getSAMLIdentityProviderByMetadata(session, metadataFileName,
                existingIdentityProvider);
    }
}
