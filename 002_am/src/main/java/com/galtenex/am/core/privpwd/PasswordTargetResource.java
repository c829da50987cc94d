/*
 * Represents a target resource whose passwords are managed. It gives access to the resource's
 * module handler, its privileged reset credential and its user-store id.
 * findAvailableGatewayCredential serves RDP resources only. It lists the activated gateway-account
 * credentials scoped to the resource and checks their checkout entries. It returns a credential
 * already checked out by the user, or else the first one available for checkout.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialGatewayAcctTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class PasswordTargetResource extends BaseObject implements IPasswordTargetResource {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(PasswordTargetResource.class);

	public IPasswordTargetResourceHandler getHandler(IServerContext cx) {
		// The handler is looked up in the server context by this object's class and id, and cast
		// to the password target resource handler type.
		return (IPasswordTargetResourceHandler) cx.getModuleHandler(getObjectClass(), getId());
	}

	public void setMandatoryFields(String id, String name, Class<? extends IModuleHandler> handlerClass) {
		Preconditions.ensureParametersNotNull(id);
		// The id and handler class are required; the name may be null.
		Preconditions.ensureParametersNotNull(handlerClass);

		super.setId(id);
		super.setName(name);
		setHandlerClass(handlerClass);
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PasswordTargetResource;
	}

	public PasswordTargetResourceTO toPasswordTargetResourceTO() {
		BaseObjectTO baseObjectTO = super.toBaseObjectTO();
		return new PasswordTargetResourceTO(baseObjectTO);
	}

	public IUCMCredential getPrivilegedCredential() {
		UCMCredentialTO credentialTO = null;
		String uuid = getAttributeStringValueWithDefault(IPasswordTargetResourceHandler.DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL
				.getName());
		// If the attribute is unset, or no credential has that UUID, the method returns null
		// instead of throwing.
		if (uuid != null) {
			credentialTO = new UCMRepository().findCredentialByUUID(Session.SERVER_SESSION, uuid, null);
		}
		return credentialTO == null ? null : new UCMCredential(credentialTO);
	}

	@Override
	public IUCMCredential findAvailableGatewayCredential(ISession userSession) throws UCMException.GatewayCredentialNotAvailableException {
		UCMCredentialGatewayAcctTO result = null;

		// Only resources whose handler class equals "RDPTargetResource" go further; any other type
		// throws GatewayCredentialNotAvailableException.
		if (!this.getHandlerClass().equals("RDPTargetResource")) {
			throw new UCMException.GatewayCredentialNotAvailableException("Wrong target resource type, expect RDP target resource but is "
                    + this.getHandlerClass());
		}

		UCMRepository repository = new UCMRepository();
		UCMSearchParams searchParams = new UCMSearchParams();
		// Only activated gateway credentials are considered.
		searchParams.setObjectStatus(EnumConstant.ObjectStatus.Activated);

		// The listing uses the user's session and is scoped to this one resource and to the
		// UCMCredentialGatewayAcct class.
		Collection<UCMCredentialTO> gwCredentials = repository.listCredentials(userSession, null,
				EnumConstant.ObjectClass.UCMCredentialGatewayAcct, null, Arrays.asList(this), null, null, searchParams);

		if (gwCredentials.isEmpty()) {
			throw new UCMException.GatewayCredentialNotAvailableException("No gatewy credentials found in target resource: "
					+ getId());
		}

		Collection<String> gatewayUUIDColl = new ArrayList<String>();
		for (UCMCredentialTO c : gwCredentials) {
			gatewayUUIDColl.add(c.getUUID());
		}

		// Loads the checkout entries of all the gateway credentials found, so that an existing
		// checkout by this user can be reused.
		List<UCMCheckoutEntry> entries = repository.listCheckoutEntries(userSession, gatewayUUIDColl, null, null, null);

		// try to find an existing gateway credential checked out by the user for the target resource
		for (UCMCheckoutEntry entry : entries) {
			// The first entry that yields a credential already held by this user wins, so a
			// returning user gets the same gateway account back.
			result = entry.findExistingCheckedoutGatewayCredentialByUser(userSession, gwCredentials);
			if (result != null) {
				break;
			}
		}

		if (result == null) {
			// cannot find an existing gateway credential checked out by the user for the target resource
			// then start to find new available one
			logger.info("No existing gw credential checked out by user " + userSession.getUserId()
                    + ", try to find a new availabel gw credential");
			// The fallback is the first credential, in listing order, whose workflow state is
			// AVAILABLE_FOR_CHECKOUT; none leads to the exception below.
			result = getFirstAvailableGWCredential(gwCredentials);
			if (result == null) { // no more available credential
				logger.warn("No available gateway credential for rdp target resource " + this.getId() + " by "
                        + userSession.getUserId());
				throw new UCMException.GatewayCredentialNotAvailableException("No more gateway credential available from target resource: "
                        + this.getId());
			}
		}
		return new UCMCredential(result);
	}

	private UCMCredentialGatewayAcctTO getFirstAvailableGWCredential(Collection<UCMCredentialTO> gwCredentials) {
		for (UCMCredentialTO credential : gwCredentials) {
			if (credential.getWorkflowState() == IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT) {
				// The cast relies on the listing being restricted to the UCMCredentialGatewayAcct
				// class.
				return (UCMCredentialGatewayAcctTO) credential;
			}
		}
		return null;
	}

	@Override
	public String getTargetResourceStoreId() {
		// The store id is derived from this resource's UUID by UUIDUtil.
		return UUIDUtil.getUserStoreId(getUUID());
	}
}
