/*
 * Creates a new credential request in the AVAILABLE_FOR_CHECKOUT state for a single credential,
 * after confirming that the credential's safe can be found. The request gets a generated UUID, the
 * session user as creator, the current time, a zero password-display counter, the credential's
 * required approval levels and a request-credential relation.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.infra.GUIDCombGenerator;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * An utility class to create Credential Requests.
 */
public class UCMRequestFactory {

	private Logger logger = Logger.getLogger(UCMRequestFactory.class);
	/**
	 * Creates new request for given Credential.
	 */
	public UCMRequestTO createRequest(ISession session, UCMCredentialTO credential, String title) {
		if (credential == null) 
			throw new NullPointerException("Credential is null!");
		// The safe is used only as an existence check: a missing safe aborts with
		// NullPointerException before any request is built.
		IPasswordSafe safe = new UCMRepository().findPasswordSafeByUUID(session, credential.getSafeUUID(), true, null);
		if (safe == null)
			throw new NullPointerException("Safe is null?!");
		
		UCMRequestTO request = new UCMRequestTO();
		request.setUUID(GUIDCombGenerator.getGUID(EnumConstant.ObjectClass.UCMCredential));
		request.setIntWorkflowState(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code());
        // Titles over 256 characters are logged and cut to their first 256 characters; a null
        // title is stored as null.
        if (title != null && title.length() > 256)
            logger.warn("Attempt to save Request Title longer than 256 chars:" + title);
        request.setTitle(title != null && title.length() > 256 ? title.substring(0, 256) : title);
		request.setCreatorUUID(session.getUserUUID());
		request.setCreatedTime(new Date());
		request.setPasswordDisplayCounter(0);
		request.addCredentials(credential);
		request.setRequiredApprovalLevels(credential.getRequiredApprovalLevels());
		// The relation is built from both the request and the credential, so it must be created
		// after the request fields above are set.
		UCMRelationTO requestCredentialRelation = new UCMRelationTO().asRequestCredential.init(request, credential);
		request.getCredentialRelations().add(requestCredentialRelation);
		
		return request;
	}
}
