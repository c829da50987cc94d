/*
 * Declares, as a Java interface with no fields, the operations a service offers over credentials
 * (IUCMCredential and UCMCredentialTO), credential tags, password safes, target resources,
 * requests and workflow actions, PSM log records, and Gw recording sessions with their temporary
 * and archived video files. Most methods take an ISession first; a few take an IUser, a context
 * object or no caller at all. Many Gw video operations come in pairs: a plain form and an
 * InArchiveFolder form that adds a File, and several of the latter declare IOException. Typed
 * objects link methods: what one returns, another accepts.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.bean.UCMCheckinResult;
import com.galtenex.am.dto.bean.UCMCheckoutResult;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMGwSessionReportTO;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSaveParamRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMTestScriptParam;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Because the interface holds no fields, any state shared between these calls belongs to the
 * implementing class. Every method here is implicitly public and abstract, so the explicit public
 * modifiers change nothing.
 */
public interface IUCMService {

	/**
	 * Of the credential-lifecycle methods up to generateRandomPassword, only this one declares an
	 * exception (UCMException). The others have no throws clause, so an implementation can report
	 * failure from them only through an unchecked exception or a return value.
	 */
	public void updatePasswordAndClearCheckOutEntries(final ISession session, final IUCMCredential credential, final UCMSearchParams searchParams) throws UCMException;

	/**
	 * Takes the concrete PasswordTargetResource, not the IPasswordTargetResource used by the list
	 * methods. The returned IUCMCredential fits straight into verifyNewCredentialPassword and
	 * generateRandomPassword.
	 */
	public IUCMCredential prepareNewCredential(final ISession session, final PasswordTargetResource targetResource, final IPasswordSafe passwordSafe, final EnumConstant.ObjectClass objectClass, final String userId);

	/**
	 * The return type is void and there is no throws clause, so an unchecked exception is the only
	 * way a rejected password can reach the caller.
	 */
	public void verifyNewCredentialPassword(final ISession session, final IUCMCredential credential, final Password password);

	/**
	 * The object class is passed as a String here, while prepareNewCredential takes an
	 * EnumConstant.ObjectClass. Callers holding the enum must convert it themselves.
	 */
	public List<UCMUserTO> retrieveTargetResourceCredentials(final ISession session, final PasswordTargetResource targetResource, final String userId, final String objectClass);

	/**
	 * The result is the same Password type that verifyNewCredentialPassword and
	 * manualUpdatePassword accept, so a generated value can be passed on without conversion.
	 */
	public Password generateRandomPassword(final ISession session, final IUCMCredential credential);

	/**
	 * The annotation makes the compiler warn at each call site. getMyRequests takes the same
	 * single ISession argument but returns a List and declares BaseException.
	 */
	@Deprecated
	public Collection<UCMRequestTO> listMyRequests(final ISession session);

	public void saveRequest(final ISession session, final UCMRequestTO request);

	/**
	 * Takes the same UCMRequestTO as the getter below, which hands back the stored relations as a
	 * List of UCMRelationTO.
	 */
	public void saveLatestRelationsByRelationAndCreator(final ISession session, final UCMRequestTO request);

	public List<UCMRelationTO> getLatestRelationsByRelationAndCreator(final ISession session, final UCMRequestTO request);

	/**
	 * The IUCMCredentialTag returned here is the type that saveCredentialTag accepts. All tag
	 * methods carry a String-to-String options map alongside their main arguments.
	 */
	public IUCMCredentialTag createCredentialTag(final ISession session, final String name, final Map<String, String> options);

	public void saveCredentialTag(final ISession session, final IUCMCredentialTag tag, final Map<String, String> options);

	/**
	 * The includeInactive flag also appears on findCredentialTagByUUID, so both lookups can be
	 * told to skip or keep inactive tags.
	 */
	public List<IUCMCredentialTag> listCredentialTags(final ISession session, final Criterion searchParams, final boolean includeInactive, final Map<String, String> options);

	/**
	 * The lookups by id and by UUID share a return type and UCMSearchParams. getCredentialByUuid
	 * instead takes a UCMResultCriteriaCredentialTO.
	 */
	public IUCMCredential findCredentialById(final ISession session, final String objectId, final UCMSearchParams searchParams);

	public IUCMCredential findCredentialByUUID(final ISession session, final String uuid, final UCMSearchParams searchParams);

	public IUCMCredentialTag findCredentialTagByUUID(final ISession session, final String uuid, final boolean includeInactive, final Map<String, String> options);

	public List<UCMAuditObject> findAuditByCriteria(final ISession session, final UCMAuditSearchCriteria searchParams, final Map<String, String> options);

	/**
	 * findCredentials below has exactly the same parameter list and throws clause, so call sites
	 * differ only in the method name.
	 */
	public Collection<UCMCredentialTO> listCredentials(final ISession session, final List<IUCMConstant.Role> userRoles, final EnumConstant.ObjectClass objectClass,
	        final List<IPasswordSafe> passwordSafes, final List<IPasswordTargetResource> targetResources,
	        final List<IUCMCredentialTag> tags, final List<IUCMConstant.WorkflowState> workflowStates, final UCMSearchParams searchParams) throws BaseException;

	public Collection<UCMCredentialTO> findCredentials(final ISession session, final List<IUCMConstant.Role> userRoles, final EnumConstant.ObjectClass objectClass,
	        final List<IPasswordSafe> passwordSafes, final List<IPasswordTargetResource> targetResources,
	        final List<IUCMCredentialTag> tags, final List<IUCMConstant.WorkflowState> workflowStates, final UCMSearchParams searchParams) throws BaseException;

	/**
	 * Takes no role, safe, resource or tag lists, so any filtering it does has to come from the
	 * UCMSearchParams.
	 */
	public Collection<UCMCredentialTO> findCredentialsByHosts(final ISession session, final UCMSearchParams searchParams) throws BaseException;

	/**
	 * Names the safe by a String UUID, whereas listCredentials takes IPasswordSafe objects.
	 */
	public Collection<IPasswordTargetResource> listTargetResource(ISession session, String passwordSafeUuid, Criterion searchParams, Map<String, String> options);

	/**
	 * Takes all its inputs in one UCMCheckoutContext object, while checkOut spells them out as
	 * separate arguments.
	 */
	public UCMCheckoutResult checkOutEx(UCMCheckoutContext checkoutCtx);

	/**
	 * Takes an end date and UCMSearchParams that checkIn does not. Neither method declares an
	 * exception, so failures can arrive only as unchecked exceptions or inside the returned result
	 * object.
	 */
	public UCMCheckoutResult checkOut(final ISession session, final UCMCredentialTO credential, final String comment, final Date endDate, final UCMSearchParams searchparams);

	public UCMCheckinResult checkIn(final ISession session, final UCMCredentialTO credential, final String comment);

	/**
	 * Takes no Password, unlike manualUpdatePassword, which receives the new value from the
	 * caller.
	 */
	public void manualResetPassword(final ISession session, final UCMCredentialTO credential, final UCMSearchParams searchParams);

	/**
	 * Works on a single IPasswordSafe per call and returns nothing, so a caller learns of a
	 * failure only through an unchecked exception.
	 */
	public void backupCredentials(ISession session, IPasswordSafe passwordSafe, Map<String, String> options);
	
	/***
	 * Check-in operation that returns a UCMCheckinResult object.
	 * The method will throw exception when failed
	 * 
	 * @param context
	 * @return
	 */
	public UCMCheckinResult checkInEx(final UCMCheckInContextTO context);
	
	/**
	 * Update the password safe.
	 * @param session
	 * @param passwordSafe
	 * @param options
	 */
	public void updatePasswordSafe(ISession session, IPasswordSafe passwordSafe, Map<String, String> options);

	/**
	 * The wildcard return type lets callers read elements as IBaseObject but add nothing except
	 * null. countRecords and countUsers are independent flags.
	 */
	public Collection<? extends IBaseObject> findBaseObjectsByCriteria(ISession session, String searchType, Criterion searchParams, EnumConstant.ObjectClass objectClass,
	        boolean countRecords, boolean countUsers, Map<String, String> options);

	/**
	 * The deleteCredentialHistory flag lets a caller keep or drop history in the same call that
	 * removes the object.
	 */
	public void deleteBaseObject(ISession session, IBaseObject baseObject, boolean deleteCredentialHistory, UCMSearchParams searchParams);

	public Collection<UCMCredentialTO> listCredentialsByMultiClass(final ISession session, final Collection<EnumConstant.ObjectClass> objectClasses);

	/**
	 * Both filters are collections: object classes as enums, target resources as Strings.
	 */
	public Collection<UCMCredentialTO> listCredentialsByTypeAndTargetResource(final ISession session, final Collection<EnumConstant.ObjectClass> objectClasses, final Collection<String> targetResources);

	public Collection<IPrincipal> findPrincipalsHavingCredPrivilege(final ISession session, final String credentialUuid, final String searchType);

	/**
	 * Takes a list of user ids and a String role. findUCMCredentialPrivByUserStoreAndUserId takes
	 * one user id and an IUCMConstant.Role enum instead.
	 */
	public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivilegeByUserId(ISession session, String userStoreId,
	        List<String> userIds, String credentialUuid, String searchString, String role);

	public UCMRequestTO findUCMRequestBySearchCriteria(final ISession session, final UCMRequestSearchCriteria criteria);

	public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivByUserStoreAndUserId(final ISession session, final String userStoreId, final String userId, final IUCMConstant.Role role);

	/**
	 * Returns a ResultTO, while updateLastLoginVerificationHistory returns a Result. Callers must
	 * handle two distinct result types.
	 */
	public ResultTO deleteADFTemplate(ISession session, String templateUuid);

	/**
	 * Records an outcome as an IUCMConstant.Result plus free-text remarks against the given
	 * credential.
	 */
	public Result updateLastLoginVerificationHistory(ISession session, IUCMCredential credential, IUCMConstant.Result result, String remarks);

	/**
	 * Takes no session, so whatever it returns cannot depend on the caller.
	 */
	public String getAllowedCharsetforCredentialId();

	public boolean isPsmEnabled();

	/**
	 * Takes no session either, unlike the other credential lookups.
	 */
	public IUCMCredential findCredentialByUserIdAndTargetResourceUUID(String userId, String targetResourceUUID);

	public UCMRequestTO findCompleteUCMRequestByUUID(ISession session, String requestUUID);

	public Collection<UCMRequestTO> findUCMRequestByState(ISession session, IUCMConstant.WorkflowState state);

	public Collection<UCMCredentialTO> findCredentialsbyUUIDs(final ISession session, final Collection<String> uuids);

	/**
	 * Identifies the caller by an IUser rather than an ISession, and declares BaseException.
	 */
	public Collection<UCMCredentialTO> listCheckedOutCredentials(IUser currentUser, UCMSearchParams searchParams) throws BaseException;

	public ResultTO deleteCredentialMultipartAndParts(ISession session, IUCMCredential tmpCredential);

	/**
	 * Looks a group up by three Strings: the user-store group id, the top nested-group id and a
	 * name.
	 */
	public INestedGroup findNestedGroupCompleteTreeByUserStoreIdAndTopGroupId(ISession session, String userStoreGroupId, String topNestedGroupId,
	        String nestedGroupName);

	public Result createOrEditNestedGroup(ISession session, String objectuuid, String parentuuid, String nestedGroupName);

	/**
	 * Takes no arguments, so nothing in the signature selects which nested group is affected.
	 */
	public void deleteNestedGroup();

	/**
	 * Takes only a user id, with no session.
	 */
	public void deleteUserFromUCMRelation(String userId);

	/**
	 * Pairs with manualResetPassword. This form receives the new Password from the caller.
	 */
	public void manualUpdatePassword(ISession session, IUCMCredential credential, Password password);

	/**
	 * The single-record lookups take a String id. The list forms below share
	 * UCMExternalLogSearchParam.
	 */
	public UCMExternalLoginLogTO findExternalLoginLogById(ISession session, String psmLoginLogId);

	public UCMExternalSessionLogTO findExternalSessionLogById(ISession session, String psmSessionLogId);

	public List<UCMExternalLoginLogTO> findExternalLoginLogs(ISession session, UCMExternalLogSearchParam searchParam);

	public List<UCMExternalSessionLogTO> findExternalSessionLogs(ISession session, UCMExternalLogSearchParam searchParam);

	public List<UCMExternalCommandLogTO> findExternalCommandLogs(ISession session, UCMExternalLogSearchParam searchParam);

	/**
	 * Each save method takes a list plus a forceSync flag and returns a boolean. The result
	 * depends on the implementation, so check it rather than assuming every entry was stored.
	 */
	public boolean savePSMCommandLogs(ISession session, List<UCMExternalCommandLogTO> commandLogTOs, boolean forceSync);

	public boolean savePSMSessionStartLogs(ISession session, List<UCMExternalSessionLogTO> sessionLogTOs, boolean forceSync);

	/**
	 * Login and logout logs share UCMExternalLoginLogTO, just as session start and end logs share
	 * UCMExternalSessionLogTO. The method called, not the object type, tells which event is being
	 * saved.
	 */
	public boolean savePSMLoginLogs(ISession session, List<UCMExternalLoginLogTO> loginLogTOs, boolean forceSync);

	public boolean savePSMLogoutLogs(ISession session, List<UCMExternalLoginLogTO> logoutLogTOs, boolean forceSync);

	public boolean savePSMSessionEndLogs(ISession session, List<UCMExternalSessionLogTO> sessionLogTOs, boolean forceSync);

	/**
	 * Takes no session. The target resource is named only by a String UUID.
	 */
	public boolean reportEventForPSMTargetResource(String psmTargetResourceUuid, PSMTargetResourceEventTO eventTO, Map<String, String> options);

	public Collection<UCMRequestTO> findRequestByCredentialUUID(ISession session, String uuid);

	/**
	 * Narrows by both an IUser and a credential UUID, where findRequestByCredentialUUID uses the
	 * UUID alone.
	 */
	public Collection<UCMRequestTO> findCheckedOutRequestsByUserAndCredUuid(ISession session, IUser user, String uuid);
	
	/**
	 * Returns the credential for the given host and user id.
	 * 
	 * @param session
	 * @param expectedHost
	 * @param userId
	 * @return
	 * @throws BaseException
	 */
	public UCMCredentialTO consumePassword(final ISession session, final String expectedHost, final String userId) throws BaseException;
	
	/** 
	 * delete UCMCredential
	 */
	public ResultTO deleteCredential(ISession session, UCMCredentialTO credTO, Map<String, String> options) throws BaseException;
	
	/**
	 * retrieval of logs relevant to PSM
	 * @param session
	 * @param searchParam
	 * @return
	 */
	public List<UCMExternalLogTO> findPsmLogs(ISession session, UCMExternalLogSearchParam searchParam);
	
	/**
	 * test if is able to connect to the client
	 * @param shellScriptTemplate
	 * @param param
	 */
	public void testShellScriptConnection(final ShellScriptTemplate shellScriptTemplate, final UCMTestScriptParam param);
	
	/**
	 * test if is able to change the password on the client
	 * @param shellScriptTemplate
	 * @param credTO
	 * @param password
	 * @param checkOnly
	 * @param param
	 */
	public void testShellScriptUpdatePassword(final ShellScriptTemplate shellScriptTemplate, final UCMCredentialTO credTO, final Password password, final boolean checkOnly, final UCMTestScriptParam param);

	/**
	 * countRecords has the same role as on the other lookups that take an options map.
	 */
	public IPasswordSafe findPasswordSafeByUUID(final ISession currentSession, final String uuid, final boolean countRecords, final Map<String, String> options);

	/**
	 * Editing and adding a target resource both return a WorkflowRequestTO rather than the
	 * resource itself.
	 */
	public WorkflowRequestTO saveModifiedTargetResource(final ISession currentSession, final PasswordTargetResourceTO modifiedTargetRsc, final Map<String, String> options);

	public WorkflowRequestTO addNewTargetResource(final ISession currentSession, final PasswordTargetResourceTO newTargetRsc, final Map<String, String> options);
	
	public void saveAccountDiscovery(final ISession currentSession, final List<AccountDiscovery> accountDiscoveryList);
	
	/**
	 * Declares the concrete ArrayList, so callers may rely on ArrayList methods without a cast.
	 */
	public ArrayList<UCMRequestTO> listMyTasks(final ISession session);

	public Collection<IPasswordTargetResource> getPasswordTargetResourceByType(final ISession currentSession, final String type, final Map<String, String> options);
	
	/**
	 * To list the matched userIds under the target resource
	 * @param session
	 * @param targetResUuid
	 * @param userIds
	 * @return
	 */
	public List<UCMUserTO> listUCMCredUserIdByTargetRscUUID(ISession session, String targetResUuid, List<String> userIds);

	/**
	 * Mirrors retrieveTargetResourceCredentials but returns groups, with a group id and the object
	 * class given as Strings.
	 */
	public List<UCMGroupTO> retrieveTargetResourceGroups(ISession session, PasswordTargetResource targetResource, String groupId, String objectClass);
	
	/**
	 * Declares BaseException, which callers updating a credential's safe must be ready to handle.
	 */
	public void updateSafeOnCredential(ISession session, IUCMCredential credential) throws BaseException;

	public boolean validateServerDirectory(final String serverPath, final boolean exportPwdMgr);

	/**
	 * Adds a prefix String to the checks of validateServerDirectory. Both take no session and
	 * return a boolean.
	 */
	public boolean validateBackupDirectory(final String serverPath, final String prefix, final boolean exportPwdMgr);

	public Map<String, String> retrieveDynamicCredTagIdsByHandlerClass(final ISession currentSession, final String handlerClass);

	public List<IDynamicCredTag> listDynamicCredTag(final ISession currentSession, final Criterion searchParams, final boolean countRecords, final Map<String, String> options);

	/**
	 * Returns UUIDs as plain Strings, not loaded objects. The object class and tag UUID list limit
	 * the match.
	 */
	public List<String> findBaseObjectUUIDsByDynamicCredTagUUIDs(final ISession currentSession, final EnumConstant.ObjectClass objectClass, final List<String> credTagUuids, final Map<String, String> options);
	
	/**
	 * Returns a UCMGwSessionTO, so callers should use the returned object rather than the one they
	 * passed in.
	 */
	public UCMGwSessionTO saveGwSession(ISession session, UCMGwSessionTO sessionTO);
	
	/**
	 * Like the other Gw update methods here, it returns an int.
	 */
	public int updateHasFinishedRecordingGwSession(ISession session, int hasFinishedRecording);

	public int updateEndtimeGwSession(ISession session, String recordingSessionId);
	
	public int updateLastHeartbeatGwSession(ISession session, String sessionId);

	public UCMGwSessionTO findGwSessionById(ISession session, String recordingSessionId);

	public List<UCMGwSessionTO> findGwSessionForConverting(ISession session);

	public List<UCMGwSessionTO> findUnfinishedVideoConversionOlderThan(ISession session, Date datetime);
	
	public void deleteGwSession (final String recordingSessionId);
	
	/**
	 * Overloaded with the two-argument updateIsConvertingGwSession further down. Java picks the
	 * form by argument count, so omitting the boolean calls the other method.
	 */
	public int updateIsConvertingGwSession(ISession session, String sessionId, boolean isConverting);
	
	public int updateHashGwSession(ISession session, String recordingSessionId);

	public List<UCMGwSessionReportTO> findGwSessionReports(ISession session, UCMGwParams params);

	/**
	 * The int archivalPeriod is the same kind of argument that archiveVideo takes.
	 */
	public List<UCMGwSessionTO> findGwSessionForVideoArchiving(ISession session, int archivalPeriod);
	
	public boolean isRecordingFinished(final ISession session, final String recordingSessionId);

	public int updateIsConvertingGwSession(ISession session, String recordingSessionId);

	/**
	 * Declares IOException because it receives a File, as does updateVideoGwSessionAsArchived.
	 */
	public int updateVideoGwSession(ISession session, String recordingSessionId, File videoFile) throws IOException;

	public int updateVideoGwSessionAsArchived(ISession session, String recordingSessionId) throws IOException;
	
	/**
	 * Besides the session id, it takes an owner id and an owner IP, and returns a File.
	 */
	public File getVideoByShortSessionId(final ISession session, final String sessionId, final String ownerId, final String ownerIp);

	public List<String> archiveVideo(ISession session, String recordingSessionId, int archivalPeriod);
	
	public UCMTmpVideoTO saveGwTemporaryVideo(ISession session, UCMTmpVideoTO tmpVideoTO);
	
	/**
	 * The archive-folder variant returns a File, while saveGwTemporaryVideo returns a
	 * UCMTmpVideoTO.
	 */
	public File saveGwTemporaryVideoInArchiveFolder(ISession session, UCMTmpVideoTO tmpVideoTO, File archiveFolder) throws IOException;

	public List<UCMTmpVideoTO> findGwTmpVideoById(ISession session, String id, boolean isProcessed, int tmpMp4Size);
	
	/**
	 * Same arguments as findGwTmpVideoById plus the archive folder, but with no IOException
	 * declared.
	 */
	public List<UCMTmpVideoTO> findGwTmpVideoByIdInArchiveFolder(ISession session, String id, boolean isProcessed, int tmpMp4Size, File archiveFolder);

	public List<String> findGwTmpVideoToProceed(ISession session, int tmpPartialMp4Limit);

	/**
	 * Its int is named tmpMp4Size, while the plain form's is tmpPartialMp4Limit. Read the names as
	 * they stand; don't assume they mean the same limit.
	 */
	public List<String> findGwTmpVideoToProceedInArchiveFolder(ISession session, int tmpMp4Size, File archiveFolder);

	public int deleteGwTmpVideoById(ISession session, String id);

	public int updateTmpVideoIsProcessed(ISession session,String id, int startPage, int pageCSize);
	
	/**
	 * Adds the isTemporaryMp4 flag to the four-argument overload above. Call resolution is by
	 * argument count.
	 */
	public int updateTmpVideoIsProcessed(ISession session,String id, int startPage, int pageCSize, boolean isTemporaryMp4);

	/**
	 * Its int pair is named startPage and pageSize, while the plain overloads name the second int
	 * pageCSize.
	 */
	public int updateTmpVideoIsProcessedInArchiveFolder(ISession session, String id, int startPage, int pageSize,
	        boolean isTemporaryMp4, File archiveFolder) throws IOException;

	public int updateTmpVideosNotProcessed(ISession session, String videoConversionCurrentProc);

	/**
	 * The archive-folder form declares IOException, which the plain updateTmpVideosNotProcessed
	 * does not.
	 */
	public int updateTmpVideosNotProcessedInArchiveFolder(ISession session, String videoConversionCurrentProc,
	        File archiveFolder) throws IOException;

	public int deleteTmpPartialMP4ById(ISession session, String sessionId);

	/**
	 * Same pattern: the archive-folder delete declares IOException, the plain one does not.
	 */
	public int deleteTmpPartialMP4ByIdInArchiveFolder(ISession session, String sessionId, File archiveFolder) throws IOException;

	public UCMRecordedAppTO saveGwRecordedApplication(ISession session, UCMRecordedAppTO recordedAppTO);

	public List<UCMRecordedAppTO> findGwRecordedApplications(ISession session, UCMGwParams params);

	/**
	 * Takes an int offset beside the recording session id and returns the updated
	 * UCMRecordedAppTO.
	 */
	public UCMRecordedAppTO updateEndtimeGwRecordedApplication(ISession session, String recordingSessionId, int offset);

	public List<UCMRecordedCommandTO> findGwRecordedCommand(ISession session, UCMGwParams params);

	public UCMRecordedCommandTO saveGwRecordedCommand(ISession session, UCMRecordedCommandTO recordedCommandTO);
	
	/**
	 * The reviewer is given as a name String and a Date supplied by the caller.
	 */
	public int updateGwSessionReviewedBy(ISession session, String recordingSessionId, String userName, Date reviewedDateTime);
	
	public int updateHasFailedGwSession(ISession session, String recordingSessionId, boolean hasFailed);

	/**
	 * Takes a File but declares no IOException.
	 */
	public void cleanResultFileInArchiveFolder(ISession session, String videoFileDir, File archiveFolder);

	public void prepareVideoManualConversion(ISession session,String sessionId) throws IOException;

	public void prepareVideoManualConversionInArchiveFolder(ISession session, String sessionId, File archiveFolder)
	        throws IOException;

	/**
	 * Takes a UCMConfiguration and an IHousekeepingPolicy and returns an int.
	 */
	public int restoreFailedVideo(ISession session, final UCMConfiguration ucmConfig, final IHousekeepingPolicy policy);

	public List<UCMGwSessionTO> findFailedGwSession(ISession session);

	/**
	 * Takes an int convertingPeriod, unlike claimGwSessionForConverting, which takes only the
	 * session.
	 */
	public int updateAndClaimGwSession(ISession session, int convertingPeriod);
	
	public int claimGwSessionForConverting(ISession session);

	public int claimGwSessionForPartialConversion(ISession session, int limit);
	
	/**
	 * Takes a File archive folder but declares no IOException.
	 */
	public int claimGwSessionForPartialConversionInArchiveFolder(ISession session, int limit, File archiveFolder);

	/**
	 * A call passing a bare null as the third argument is ambiguous between this String overload
	 * and the UCMCredentialTO overload below, so it fails to compile; cast the null to pick one.
	 */
	public UCMRequestTO prepareNewRequest (final ISession session, final String targetResourceUuid, final String credentialIdOfCurrentUser) throws BaseException;
	public UCMRequestTO prepareNewRequest (final ISession session, final String targetResourceUuid, final UCMCredentialTO requestIntUcmCredential) throws BaseException;
	/**
	 * Takes a list of credential UUIDs and returns a list of requests, one call for many
	 * credentials.
	 */
	public List<UCMRequestTO> prepareNewRequests (final ISession session, final String targetResourceUuid, final List<String> credentialUuids) throws BaseException;

	/**
	 * The two single-request forms differ by arity and declare UCMException. submitRequests
	 * declares BaseException instead.
	 */
	public UCMRequestTO submitRequestAction (final ISession session, final UCMRequestTO request, final IUCMConstant.WorkflowAction action) throws UCMException;
	public UCMRequestTO submitRequestAction (final ISession session, final UCMRequestTO request, final IUCMConstant.WorkflowAction action, final UCMSaveParamRequestTO saveParam) throws UCMException;
	public List<UCMRequestTO> submitRequests (final ISession session, final Collection<UCMRequestTO> requests, final IUCMConstant.WorkflowAction action) throws BaseException;
	public List<UCMRequestTO> getMyRequests (final ISession session) throws BaseException;

	/**
	 * Returns a UCMRequestTO and declares BaseException.
	 */
	public UCMRequestTO setAvailableLoginStrategy(final ISession session, final UCMRequestTO request) throws BaseException;

	/**
	 * UCMResultCriteriaRequestTO is shared by the list and by-UUID lookups, so both can be limited
	 * in the same way.
	 */
	public List<UCMRequestTO> getRequestTOs(final ISession session, final UCMSearchCriteriaRequestTO criteria, final UCMResultCriteriaRequestTO resultCriteria);
	public UCMRequestTO getRequestTOByUuid(final ISession session, final String uuid, final UCMResultCriteriaRequestTO resultCriteria);
	/**
	 * Returns a boolean.
	 */
	public boolean updateRequest(final ISession session, final UCMRequestTO requestTO);

	public List<UCMRequestTO> getNewRequestTOsForApproval(final ISession session, final String userUuid);

	/**
	 * Returns a ResultTO and still declares BaseException, so callers must check both the result
	 * and the exception.
	 */
	public ResultTO updateCredential(final ISession session, final IUCMCredential credential, final UCMSaveParamCredentialTO saveParamCredentialTO) throws BaseException;

	/**
	 * Builds an IUCMCredential from a UCMCsvCredential and declares BaseException.
	 */
	public IUCMCredential createCredentialFromCsv(final ISession currentSession, final UCMCsvCredential csvCredential) throws BaseException;

	/**
	 * Takes UCMCredentialPrivilege objects, not the UCMCredentialPrivilegeTO type that the lookup
	 * methods return.
	 */
	public void setCredentialRoleAssignment(final ISession currentSession, final IUCMCredential credential, final Collection<UCMCredentialPrivilege> credPrivsToSave) throws BaseException;

	public void updateMultiPartCredential(final ISession session, final IUCMCredential credential, final UCMSearchParams searchParams) throws BaseException;

	/**
	 * Passing a bare null second argument is ambiguous with the IUCMCredential overload and fails
	 * to compile. Only this String form declares BaseException.
	 */
	public void verifyLogin(final ISession session, final String credUuid) throws BaseException;

	/**
	 * Takes the target resource by UUID together with a user id and UCMSearchParams.
	 */
	public List<UCMCredentialTO> findWindowsCredentialByTargetRscHostOrDomain(final ISession session, final String targetRscUuid, final String userId, final UCMSearchParams searchParams);

	/**
	 * Find all linked account of this credential
	 * @param session
	 * @param credUuid
	 * @param searchParams
	 * @return
	 */
	public List<UCMCredentialLinkedAccountTO> findUCMCredentialLinkedAccountsByCredUUID(final ISession session, final String credUuid, final UCMSearchParams searchParams);

	public IUCMCredential getCredentialByUuid(final ISession session, final String credUuid, final UCMResultCriteriaCredentialTO resultCriteria);

	/**
	 * Takes no session. isAES256Encryption is supplied by the caller.
	 */
	public void testChangePassword(final UCMCredentialTO ucmCredentialTO, final Password newPassword, final PasswordTargetResource targetResource, final boolean isAES256Encryption);

	public void verifyLogin(final ISession session, final IUCMCredential iUCMCredential);

	public void testConnection(final ISession session, final PasswordTargetResource targetResource);

	
	/**
	 * The target resource is given as a type String and a UUID String, with the old and new
	 * Password.
	 */
	public void testUpdatePassword(final ISession session, final String targetResourceType, final String targetResourceUuid, 
			  final Password oldPwd, final Password newPwd);
	
	/**
	 * Returns an int.
	 */
	public int validateLicenceCreateConnector(final ISession session, final String connectorType, final String hostName);

	/**
	 * Update the usage of the given credentials
	 * @param session
	 * @param uCMCredentialTOs
	 */
	public void updateCredentialUsage(final ISession session, final UCMCredentialTO[] uCMCredentialTOs);

	/**
	 * The object form names its flags isReportLinkedBaseObjects and
	 * isReportCommandRestrictionCommands, while the TO form below names them countRecords and
	 * countCommands.
	 */
	public CommandRestriction getCommandRestrictionByUuid(final ISession currentSession, final String uuid, final boolean isReportLinkedBaseObjects, final boolean isReportCommandRestrictionCommands, final Map<String, String> options);
	
	public CommandRestrictionTO getCommandRestrictionTOByUuid(final ISession currentSession, final String uuid, final boolean countRecords, final boolean countCommands, final Map<String, String> options);

	/**
	 * Takes an int approverLevel with the member-of value and current user id, and returns a List
	 * of UCMCredentialPrivilegeTO.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApprover(final ISession session, final String memberOfValue, final String currentUserId, final int approverLevel);
	
	
}
