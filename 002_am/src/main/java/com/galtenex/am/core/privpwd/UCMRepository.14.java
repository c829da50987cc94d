package com.galtenex.am.core.privpwd;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMConfigurationTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialUsageTO;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.bean.UCMLauncherTO;
import com.galtenex.am.dto.bean.UCMReqApprovalTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResourceTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.J2seServerContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;

/**
 * Facade over the credential, request, base object, usage, gateway and relation repositories. Most
 * methods delegate directly. The request lookups also work out each request's current approvers
 * and whether the session user may approve it.
 */
public class UCMRepository {

	private UCMRepositoryBaseObject repositoryBaseObject;
	private UCMRepositoryCredential repositoryCredential;
	private UCMRepositoryRequest repositoryRequest;
	private UCMRepositoryCredentialUsage repositoryCredUsage;
	private UCMRepositoryGateway repositoryGateway;
	private UCMRepositoryRelation repositoryRelation;
	
	public int updateTmpVideoIsProcessed(ISession ses, String shortSessionId, int fromSeq, int toSeq, boolean isConverting) {
		return repositoryGateway.updateTmpVideoIsProcessed(ses, shortSessionId, fromSeq, toSeq, isConverting);
	}

	public String retrieveGwSessionSignData(ISession session, String shortSessionId) {
		return repositoryGateway.retrieveGwSessionSignData(session, shortSessionId);
	}

	public int updateGwSessionReviewedBy(ISession session, String shortSessionId, String reviewerId, Date reviewTime) {
		return repositoryGateway.updateGwSessionReviewedBy(session, shortSessionId, reviewerId, reviewTime);
	}

	public int updateHasFailedGwSession(ISession ses, String shortSessionId, boolean isHasFailed) {
		return repositoryGateway.updateHasFailedGwSession(ses, shortSessionId, isHasFailed);
	}

	public int updateTmpVideosNotProcessed(ISession session, String shortSessionId) {
		return repositoryGateway.updateTmpVideosNotProcessed(session, shortSessionId);
	}
	
	public int updateTmpVideosNotProcessedInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
		return repositoryGateway.updateTmpVideosNotProcessedInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public int deleteTmpPartialMP4ById(ISession ses, String shortSessionId) {
		return repositoryGateway.deleteTmpPartialMP4ById(ses, shortSessionId);
	}
	
	public int deleteTmpPartialMP4ByIdInArchiveFolder(ISession ses, String shortSessionId, File chunkFolder) throws IOException {
		return repositoryGateway.deleteTmpPartialMP4ByIdInArchiveFolder(ses, shortSessionId, chunkFolder);
	}
	
	public void cleanResultFileInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) {
		repositoryGateway.cleanResultFileInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public void prepareVideoManualConversion(ISession session, String shortSessionId) throws IOException {
		repositoryGateway.prepareVideoManualConversion(session, shortSessionId);
	}
	
	public void prepareVideoManualConversionInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
		repositoryGateway.prepareVideoManualConversionInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public int restoreFailedVideo(ISession session, UCMConfiguration ucmConfig, IHousekeepingPolicy policy) {
		return repositoryGateway.restoreFailedVideo(session, ucmConfig, policy);
	}

	/**
	 * Passes through the number of gateway sessions to claim; the return value is whatever count
	 * the gateway repository reports.
	 */
	public int updateAndClaimGwSession(ISession session, int numOfSession) {
		return repositoryGateway.updateAndClaimGwSession(session, numOfSession);
	}

	public int updateGwSessionProcessedBy(ISession session, String shortSessionID, String processedBy) {
		return repositoryGateway.updateGwSessionProcessedBy(session, shortSessionID, processedBy);
	}

	public List<UCMCredentialTO> getCredentialTOByUuids(ISession session, String[] uuids, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOByUuids(session, uuids, resultCriteria);
	}
	
	public IUCMCredential getCredentialByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) {
		return repositoryCredential.getCredentialByUuid(session, uuid, resultCriteria);
	}

	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOByUuid(session, uuid, resultCriteria);
	}
	
	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, boolean makeComplete) throws BaseException {
		return repositoryCredential.getCredentialTOByUuid(session, uuid, makeComplete);
	}

	public UCMCredentialTO getCredentialTOById(ISession session, String id, boolean makeComplete) throws BaseException {
		return repositoryCredential.getCredentialTOById(session, id, makeComplete);
	}
	
	public List<UCMCredentialSearchResultTO> getAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) throws BaseException {
		return repositoryCredential.getAvailableCredentialTOs(session, criteria);
	}
	
	public List<UCMCredentialTO> getSummaryAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) throws BaseException {
		return repositoryCredential.getSummaryAvailableCredentialTOs(session, criteria);
	}
	
	public List<UCMCredentialTO> getCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO searchCriteria, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOs(session, searchCriteria, resultCriteria);
	}
	
	public List<UCMCredentialTO> getCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO searchCriteria, boolean makeComplete) throws BaseException {
		
		// The boolean is wrapped in result criteria so both overloads share one credential query.
		return repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(makeComplete));
	}
	
	public UCMCredentialTO getCredentialTOByUserIdAndConnectorUuid(ISession session, String userId, String connectorUuid) {
		
		return repositoryCredential.getCredentialTOByUserIdAndConnectorUuid(session, userId, connectorUuid);
	}
	
	public List<ResultTO> updateCredential(ISession session, UCMSaveParamCredentialTO criteria, IUCMCredential... credentials) {
		
		return repositoryCredential.updateCredential(session, criteria, credentials);
	}
	
	/**
	 * Works inside the caller's Hibernate session, unlike the varargs overload, which takes an
	 * application session.
	 */
	public ResultTO updateCredential(Session hs, IUCMCredential credential, UCMSaveParamCredentialTO criteria) {
		
		return repositoryCredential.updateCredential(hs, credential, criteria);
	}
	
	public List<ResultTO> updateCredentialCheckOutEntries(ISession session, IUCMCredential[] credentials) {
		
		return repositoryCredential.updateCredentialCheckOutEntries(session, credentials);
	}
	
	public IUCMCredential prepareNewCredential(ISession session, PasswordTargetResource connector, IPasswordSafe safe, EnumConstant.ObjectClass credentialType, String id) {
		
		return repositoryCredential.prepareNewCredential(session, connector, safe, credentialType, id);
	}
	
	public List<UCMCredentialTO> findWindowsCredentialByTargetRscHostOrDomain(ISession session, String host, String domain, UCMSearchParams searchParams) {
		
		return repositoryCredential.getWindowsCredentialByTargetRscHostOrDomain(session, host, domain, searchParams);
	}

	public List<UCMCredentialLinkedAccountTO> findUCMCredentialLinkedAccountsByCredUUID(ISession session, String credUUID, UCMSearchParams searchParams) {
		
		return repositoryCredential.getUCMCredentialLinkedAccountsByCredUUID(session, credUUID, searchParams);
	}

	public List<UCMCredentialSearchResultTO> getMostRecentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		
		return repositoryCredential.getMostRecentlyUsedCredential(session, resultCriteria);
	}

	public List<UCMCredentialSearchResultTO> getMostFrequentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		
		return repositoryCredential.getMostFrequentlyUsedCredential(session, resultCriteria);
	}
	
	public String getCredentialMultipartPassword(String parentUUID) {
		
		return repositoryCredential.getCredentialMultipartPassword(parentUUID);
	}

	public IPasswordTargetResource getConnectorByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getConnectorByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public UCMResourceTO getResourceTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getResourceTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public List<UCMRequestTO> getRequestTOs(ISession session, UCMSearchCriteriaRequestTO criteria, UCMResultCriteriaRequestTO resultCriteria) {
		
		List<UCMRequestTO> requests = repositoryRequest.getRequestTOs(session, criteria, resultCriteria);
		if (requests != null) {
			for (UCMRequestTO request : requests) {
				if (request.getCredentials() != null && request.getCredentials().size() > 0) {
					// Only the first credential of a request is used to resolve approvers; any
					// further credentials get no current-approver list. The level passed is one
					// below the request's current approval level, so a request at level 1 looks up
					// approvers for level 0.
					UCMCredentialTO cred = (UCMCredentialTO)request.getCredentials().get(0);
					((UCMCredentialTO)request.getCredentials().get(0)).setCurrentApprovers(getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1));
				}
			}
		}
		return requests;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, boolean makeComplete) {
		
		UCMRequestTO request = repositoryRequest.getRequestTOByUuid(session, uuid, makeComplete);
		// Unlike the overload taking result criteria, this one does not check for a null request
		// or an empty credential list, so either makes it throw.
		UCMCredentialTO cred = (UCMCredentialTO)request.getCredentials().get(0);
		List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1);
		
		boolean isAsApprover = false;
		boolean isAsCustodian = false;
		
		// Scans every role so a user listed both as approver and as custodian sets both flags;
		// roles for other principals are ignored.
		for (UCMCredentialPrivilegeTO role : roles) {
			if (role.getPrincipalUUID().equals(session.getUserUUID())) {
				if (role.getRole() == IUCMConstant.Role.Approver) {
					isAsApprover = true;
				} else if (role.getRole() == IUCMConstant.Role.Custodian) {
					isAsCustodian = true;
				}
			}
		}
		
		boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
		// A custodian may approve only when off-business-hours custodian approval is enabled and
		// the current time falls in the emergency period; an approver may approve at any time. A
		// user holding both roles counts as approver.
		request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));
		
		((UCMCredentialTO)request.getCredentials().get(0)).setCurrentApprovers(roles);
		return request;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, UCMResultCriteriaRequestTO resultCriteria) {
		
		// This overload returns null when no request matches, while the makeComplete overload
		// assumes a request is always found.
		UCMRequestTO request = repositoryRequest.getRequestTOByUuid(session, uuid, resultCriteria);
		if(request != null) {
			UCMCredentialTO cred = (UCMCredentialTO)request.getCredentials().get(0);
			// Approvers are looked up for the level below the current one, matching the lookup
			// done in getRequestTOs.
			List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1);

			boolean isAsApprover = false;
			boolean isAsCustodian = false;

			for (UCMCredentialPrivilegeTO role : roles) {
				if (role.getPrincipalUUID().equals(session.getUserUUID())) {
					if (role.getRole() == IUCMConstant.Role.Approver) {
						isAsApprover = true;
					} else if (role.getRole() == IUCMConstant.Role.Custodian) {
						isAsCustodian = true;
					}
				}
			}

			boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
			request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));

			((UCMCredentialTO)request.getCredentials().get(0)).setCurrentApprovers(roles);
			return request;
		}
		return null;
	}

	public List<UCMRequestTO> getRequestTOsByUuids(ISession session, String[] uuids, boolean makeComplete) throws BaseException {
		
		UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
		// Matches requests whose UUID equals any of the given UUIDs. Approval flags and current
		// approvers are not filled in here, unlike getRequestTOs.
		criteria.setUuid(UCMSearchCriteriaTO.OPERATOR.equal, uuids);
		
		List<UCMRequestTO> requests = repositoryRequest.getRequestTOs(session, criteria, new UCMResultCriteriaRequestTO(makeComplete));
		
		return requests;
	}
	
	/**
	 * Package-private variant that works inside an existing Hibernate session, so the caller
	 * controls the transaction.
	 */
	UCMRequestTO saveRequest(Session hs, UCMRequestTO request) {
		
		return repositoryRequest.saveRequest(hs, request);
	}
	
	public void saveRequest(ISession session, UCMRequestTO... requests) {
		
		repositoryRequest.saveRequest(session, requests);
	}
	
	public List<UCMReqApprovalTO> getRequestHistory(ISession session, UCMSearchParams searchPrm) {
		
		return repositoryRequest.getRequestHistory(session, searchPrm);
	}

	public List<UCMRequestTO> getMyRequests(ISession session) {
		
		return repositoryRequest.getMyRequests(session);
	}

	public boolean updateRequest(ISession session, UCMRequestTO request) {
		
		return repositoryRequest.updateRequest(session, request);
	}

	public List<UCMRequestTO> getNewRequestTOsForApproval(ISession session, String quickSearch) {
		
		List<UCMRequestTO> requests = repositoryRequest.getNewRequestTOsForApproval(session, quickSearch);
		// Always returns a list, empty when the repository returns null, never null itself.
		List<UCMRequestTO> res = new ArrayList<UCMRequestTO>();
		if(requests != null) {
			// Read once before the loop so every request in this batch is judged against the same
			// setting.
			boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
			for (UCMRequestTO request : requests) {
				// Requests without credentials are left out of the result, so the returned list
				// can be shorter than what the request repository gave back.
				if(request.getCredentials() != null && request.getCredentials().size() > 0) {
					UCMCredentialTO cred = (UCMCredentialTO)request.getCredentials().get(0);
					// New requests are always checked against level 0, the first approval stage,
					// rather than the request's stored level.
					List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), 0);

					boolean isAsApprover = false;
					boolean isAsCustodian = false;

					for (UCMCredentialPrivilegeTO role : roles) {
						if (role.getPrincipalUUID().equals(session.getUserUUID())) {
							if (role.getRole() == IUCMConstant.Role.Approver) {
								isAsApprover = true;
							} else if (role.getRole() == IUCMConstant.Role.Custodian) {
								isAsCustodian = true;
							}
						}
					}

					request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));

					((UCMCredentialTO)request.getCredentials().get(0)).setCurrentApprovers(roles);
					res.add(request);
				}
			}
		}
		return res;
	}

	/** check whether the current date is within the configured emergency period
	 *  and, if the request has a checkout start time, not earlier than that start time
	 */
	private boolean isEmergencyPeriod(ISession session, UCMRequestTO request) {
		boolean isEP = false;
		// The current time is taken once and used for both the period test and the start-time
		// comparison, so the two checks agree.
		Calendar now = new GregorianCalendar();
		
		UCMConfigurationTO configuration = repositoryBaseObject.getUCMConfigurationTO(session, true);
		if(configuration != null) {
			UCMEmergencyPeriod ep = (UCMEmergencyPeriod)configuration.getAttributeValue("UCMEmergencyPeriod");
			if(ep != null) {
				
				Date dtCheckoutStartTime = request.getCheckoutStartTime();
				if(dtCheckoutStartTime == null){
					isEP = ep.isEmergencyPeriod(now.getTime());
				}else{
					isEP = ep.isEmergencyPeriod(now.getTime()) && (now.getTime().compareTo(dtCheckoutStartTime) >= 0);
				}
			}
		}
		return isEP;
	}
	
	public UCMLauncherTO getLauncherTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getLauncherTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public List<UCMLauncherTO> getLauncherTOsByUuids(ISession session, String[] uuids, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getLauncherTOsByUuids(session, uuids, makeComplete, useServerSession, params);
	}

	public UCMConfigurationTO getConfigurationTO(ISession session) {
		
		// Always asks for the complete configuration, the same way the emergency-period check
		// loads it.
		return repositoryBaseObject.getUCMConfigurationTO(session, true);
	}

	public IPasswordSafe getPasswordSafeByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getPasswordSafeByUuid(session, uuid, makeComplete, useServerSession, params);
	}
	
	public IPasswordSafe getPasswordSafeById(ISession session, String id, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getPasswordSafeById(session, id, makeComplete, useServerSession, params);
	}

	public PasswordSafeTO getPasswordSafeTOById(ISession session, String id, boolean makeComplete, boolean useServerSession, Map<String, String> params) {

		return repositoryBaseObject.getPasswordSafeTOById(session, id, makeComplete, useServerSession, params);
	}
	
	public List<UCMCredentialUsageTO> updateCredentialsUsage(ISession session, IUCMCredential[] credentials) {
		
		return repositoryCredUsage.updateCredentialsUsage(session, credentials);
	}
	
	public ResultTO deleteCredential(ISession s, UCMCredentialTO credential, Map<String, String> params) throws BaseException {
		
		return repositoryCredential.deleteCredential(s, credential, params);
	}
	
	public List<BaseObjectTO> getBaseObjectsByStringAttribute(ISession session, String attribute) {
		
		return repositoryBaseObject.getBaseObjectsByStringAttribute(session, attribute);
	}

	public CommandRestriction getCommandRestrictionByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getCommandRestrictionByUuid(session, uuid, makeComplete, useServerSession, params);
	}
	
	public CommandRestrictionTO getCommandRestrictionTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getCommandRestrictionTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public void insertApprovalComment(String requestUuid, String actorUuid, String action, String comment, int workflowState, int approvalLevel) {		
		
		repositoryRelation.insertApprovalComment(requestUuid, actorUuid, action, comment, workflowState, approvalLevel);
	}

	/**
	 * Delegates to the relation repository and does not take the requester into account.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApproverByRoleAssignment(ISession session, String credentialUuid, int currentApprovalLevel) {
		
		return repositoryRelation.getNextApprover(session, credentialUuid, currentApprovalLevel);
	}

	/**
	 * Unlike the role-assignment lookup, this one also receives the requester's UUID.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApproverByNestedGroup(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel) {
		
		return repositoryBaseObject.getNextApprover(session, credentialUuid, requesterUuid, currentApprovalLevel);
	}

	/**
	 * Merges approvers found by direct role assignment with those found through nested groups. The
	 * first list is extended in place, so the list returned by the role-assignment lookup is
	 * modified. Duplicates across the two sources are kept. The result is null only when both
	 * lookups return null, and the callers in this class iterate it without a null check.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApprover(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel) {
		List<UCMCredentialPrivilegeTO> res = getNextApproverByRoleAssignment(session, credentialUuid, currentApprovalLevel);
		List<UCMCredentialPrivilegeTO> tmp = getNextApproverByNestedGroup(session, credentialUuid, requesterUuid, currentApprovalLevel);
		
		if (res == null) {
			res = tmp;
		} else {
			if (tmp != null) {
				res.addAll(tmp);
			}
		}
		
		return res;
	}
}
