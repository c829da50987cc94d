/*
 * Declares an editable password target resource that converts itself to a PasswordTargetResourceTO
 * and exposes its privileged credential and store id. It also looks up a gateway credential for a
 * session, declaring GatewayCredentialNotAvailableException.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.exception.UCMException;

public interface IPasswordTargetResource extends IEditableBaseObject {

	public PasswordTargetResourceTO toPasswordTargetResourceTO();

	public IUCMCredential findAvailableGatewayCredential(ISession session) throws UCMException.GatewayCredentialNotAvailableException;

	public IUCMCredential getPrivilegedCredential();

	public String getTargetResourceStoreId();
}
