/*
 * Forwards credential, request and audit-log calls to the UCM service on the shared ProxyImpl's
 * $proxy. Search parameters, templates, requests and events are converted through their convert...
 * methods before each call. Single credential results are wrapped in a new UCMCredential.
 * Credential and request arrays are rebuilt by the static readUCMCredentials and readUCMRequests
 * helpers. Log arrays are converted as a whole by static helpers on each log type. Boolean replies
 * are returned directly.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.dto.bean.UCMCredential;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMRequest;
import com.galtenex.am.dto.bean.UCMSearchParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class UCMSvc implements IUCMService {

	/**
	 * No service object is kept; each call reads impl.$proxy at the time of the call.
	 */
	private ProxyImpl impl;

	UCMSvc(ProxyImpl impl) {
		this.impl = impl;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public UCMCredential[] listAvailableCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map options) throws XmlRpcException {

		// Both searchParams and template are converted by calls on them, so neither may be null,
		// and readUCMCredentials turns the reply into the returned array.
		return UCMCredential.readUCMCredentials(impl.$proxy.getUCMService().listAvailableCredentials(sessionToken, searchParams.convertUCMSearchParams(), template.convertUCMCredential(), options));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public UCMCredential checkout(String sessionToken, String storeId, String credentialId, String workflowRequest, int numHours, UCMCredential template, Map options) throws XmlRpcException {

		// numHours and workflowRequest are forwarded as given, with no range check here.
		return new UCMCredential(impl.$proxy.getUCMService().checkout(sessionToken, storeId, credentialId, workflowRequest, numHours, template.convertUCMCredential(), options));

	}

	@SuppressWarnings("rawtypes")
	@Override
	public UCMCredential checkin(String sessionToken, String storeId, String credentialId, String workflowRequest, UCMCredential template, Map options) throws XmlRpcException {

		// Check-in takes the same identifiers as checkout, but no duration.
		return new UCMCredential(impl.$proxy.getUCMService().checkin(sessionToken, storeId, credentialId, workflowRequest, template.convertUCMCredential(), options));

	}

	@SuppressWarnings("rawtypes")
	@Override
	public UCMCredential[] findCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map options) throws XmlRpcException {

		// Same conversion path as listAvailableCredentials, against the service's findCredentials.
		return UCMCredential.readUCMCredentials(impl.$proxy.getUCMService().findCredentials(sessionToken, searchParams.convertUCMSearchParams(), template.convertUCMCredential(), options));

	}

	@SuppressWarnings("rawtypes")
	@Override
	public UCMCredential[] listCheckedOutCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map options) throws XmlRpcException {

		// Same path again, for credentials currently checked out.
		return UCMCredential.readUCMCredentials(impl.$proxy.getUCMService().listCheckedOutCredentials(sessionToken, searchParams.convertUCMSearchParams(), template.convertUCMCredential(), options));
	}

	@Override
	public UCMCredential consumePassword(String sessionToken, UCMSearchParams searchParams, UCMCredential template) throws XmlRpcException {

		// No options map here; a single credential is wrapped in a new UCMCredential.
		return new UCMCredential(impl.$proxy.getUCMService().consumePassword(sessionToken, searchParams.convertUCMSearchParams(), template.convertUCMCredential()));

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean savePSMLoginLogs(String sessionToken, UCMExternalLoginLogTO[] loginLogs, boolean reportEventOnly, Map options) throws XmlRpcException {

		// The whole log array is converted by the static helper before sending, and
		// reportEventOnly is forwarded unchanged.
		return impl.$proxy.getUCMService().savePSMLoginLogs(sessionToken, UCMExternalLoginLogTO.convertUCMExternalLoginLogTOs(loginLogs), reportEventOnly, options);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean savePSMSessionStartLogs(String sessionToken, UCMExternalSessionLogTO[] sessionLogs, boolean reportEventOnly, Map options) throws XmlRpcException {

		// Session start logs use the session log type and its converter.
		return impl.$proxy.getUCMService().savePSMSessionStartLogs(sessionToken, UCMExternalSessionLogTO.convertUCMExternalSessionLogTOs(sessionLogs), reportEventOnly, options);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean savePSMCommandLogs(String sessionToken, UCMExternalCommandLogTO[] commandLogs, boolean reportEventOnly, Map options) throws XmlRpcException {

		// Command logs follow the same pattern with their own converter.
		return impl.$proxy.getUCMService().savePSMCommandLogs(sessionToken, UCMExternalCommandLogTO.convertUCMExternalCommandLogTOs(commandLogs), reportEventOnly, options);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean savePSMLogoutLogs(String sessionToken, UCMExternalLoginLogTO[] logoutLogs, boolean reportEventOnly, Map options) throws XmlRpcException {

		// Logout logs reuse the login log type and its converter, not a type of their own.
		return impl.$proxy.getUCMService().savePSMLogoutLogs(sessionToken, UCMExternalLoginLogTO.convertUCMExternalLoginLogTOs(logoutLogs), reportEventOnly, options);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean savePSMSessionEndLogs(String sessionToken, UCMExternalSessionLogTO[] sessionLogs, boolean reportEventOnly, Map options) throws XmlRpcException {

		// Session end logs reuse the session log type, as session start logs do.
		return impl.$proxy.getUCMService().savePSMSessionEndLogs(sessionToken, UCMExternalSessionLogTO.convertUCMExternalSessionLogTOs(sessionLogs), reportEventOnly, options);
	}

	@Override
	public boolean isExistingLoginLog(String sessionToken, String id) throws XmlRpcException {

		// The id is forwarded as is; nothing needs converting.
		return impl.$proxy.getUCMService().isExistingLoginLog(sessionToken, id);

	}

	@Override
	public boolean isExistingSessionLog(String sessionToken, String id) throws XmlRpcException {

		// Same existence check, for session logs.
		return impl.$proxy.getUCMService().isExistingSessionLog(sessionToken, id);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean reportEventForPSMTargetResource(String sessionToken, PSMTargetResourceEventTO psmTragetResourceEvent, Map options) throws XmlRpcException {

		// The event is converted by a call on psmTragetResourceEvent, so it must not be null.
		return impl.$proxy.getUCMService().reportEventForPSMTargetResource(sessionToken, psmTragetResourceEvent.convertPSMTargetResourceEventTO(), options);

	}

	@Override
	public UCMCredential[] findCredentialsByHosts(String sessionToken, UCMSearchParams searchParams, UCMCredential template) throws XmlRpcException {

		// Unlike the other credential searches, this one passes no options map.
		return UCMCredential.readUCMCredentials(impl.$proxy.getUCMService().findCredentialsByHosts(sessionToken, searchParams.convertUCMSearchParams(), template.convertUCMCredential()));

	}

	@Override
	public UCMRequest[] listMyTasks(String sessionToken, UCMRequest template) throws XmlRpcException {

		// The task template is converted, and readUCMRequests turns the reply into the returned
		// array.
		return UCMRequest.readUCMRequests(impl.$proxy.getUCMService().listMyTasks(sessionToken, template.convertUCMRequest()));

	}

	@Override
	public boolean submitRequestAction(String sessionToken, UCMRequest request, String action) throws XmlRpcException {

		// The action string is forwarded unchanged, along with the converted request.
		return impl.$proxy.getUCMService().submitRequestAction(sessionToken, request.convertUCMRequest(), action);

	}

}
