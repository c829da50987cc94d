package com.galtenex.am.server;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMIndex;
import com.galtenex.am.core.privpwd.PasswordSafe;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.privpwd.UCMRepositoryCredential;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import java.util.Date;

import org.apache.log4j.Logger;

public class InitData
{
	static Logger logger = Logger.getLogger(InitData.class);
	/**
	 * Seeds four default credentials when the licence enables UCM. Each runs in its own try block,
	 * so a failure in one is logged and the rest are still attempted.
	 */
	static void createUCMCredential(BaseServerContext cx) {
		LicenceModule.Licence lic = LicenceModule.getLicence(cx,
			cx.getCompleteServer()
		);
        History hist = History.getInstance();
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMCredential");
			return;
		}
		
		UCMRepository repository = new UCMRepository(cx);
		final IQueryService query = J2seServerContext.getInstance().getQueryService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		// Reused by every block below. Each block first overwrites it with its own lookup, so a
		// value left from an earlier block never decides whether a later credential is created.
		UCMCredentialTO credentialTO = null;
        // DefaultJdbcCredential, DefaultUnixCredential and DefaultWindowsCredential go into this
        // shared safe. DefaultAS400Credential is placed in AS400Safe instead.
        PasswordSafe safe = (PasswordSafe) query.findObjectByIdClass(session, "DefaultSafe", EnumConstant.ObjectClass.PasswordSafe, null);
        
		// A credential recorded in the history is not created again, even if it was deleted since
		final String AS400_CREDENTIAL = "DefaultAS400Credential";
		try {
            credentialTO = repository.getCredentialTOById(session, AS400_CREDENTIAL, false);

            // A credential is created only when the repository has none with this id and the
            // history has no creation time for it.
            if (credentialTO == null) {
                Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL);
                if (tc != null) {
                    logger.info("Skip creation of credential " + AS400_CREDENTIAL + " - created before on " + tc);
                } else {
                    PasswordSafe as400Safe;
                    as400Safe = (PasswordSafe) query.findObjectByIdClass(session, "AS400Safe", EnumConstant.ObjectClass.PasswordSafe, null);
                    
                    PasswordTargetResource as400Resource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultAS400Resource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                    // Builds the transfer object from the resource, the AS400 safe and the id. The
                    // fields set below override what prepareNewCredential filled in.
                    credentialTO = cx.getUCMService().prepareNewCredential(session, as400Resource, as400Safe, EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL).toCredentialTO();
                    Password password = new Password("password8");
                    credentialTO.setPassword(password);
                    credentialTO.setUserId("as400user");
                    // Automatic password update and forced check-in are both off for the seeded
                    // credential.
                    credentialTO.setAutoPasswordUpdate(false);
                    credentialTO.setForceCheckIn(false);
                    credentialTO.setRequiredApprovalLevels(1);
                    // New credentials start Disabled, so none can be used until someone enables
                    // it.
                    credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());
                        
                    // Role assignments go on this domain object, not on the transfer object,
                    // because updateCredential saves this object.
                    IUCMCredential as400Credential = new UCMCredential(credentialTO);
                    IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                    // amadmin approves at level 1, which matches the single required approval
                    // level set above.
                    as400Credential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(as400Credential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                    principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                                        // demouser is added at level 0 as a requester, so it is
                                        // not counted as an approver.
                                        as400Credential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(as400Credential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                    // Role assignments are saved only because of the next setting. Without it, the
                    // approver and requester added above would not be stored with the credential.
                    UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                    saveCriteria.setSaveRoleAssignment(true);
                    cx.getUCMService().updateCredential(session, as400Credential, saveCriteria);
                    // The creation time is written only after updateCredential returns. If any
                    // earlier step throws, nothing is recorded and the next run tries again.
                    hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL, new Date());
                    // Persists the history right away, so a later credential failing in this
                    // method does not lose this record.
                    hist.save();
                }
            }
		} catch (Exception e) {
            // The exception is only logged, and processing moves on to the next credential.
            logger.error(e);
		}
		
		final String JDBC_CREDENTIAL = "DefaultJdbcCredential";
		try {
            credentialTO = repository.getCredentialTOById(session, JDBC_CREDENTIAL, false);

            if (credentialTO == null) {
                Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL);
                if (tc != null) {
                    logger.info("Skip creation of credential " + JDBC_CREDENTIAL + " - created before on " + tc);
                } else {
                                            
                    PasswordTargetResource jdbcResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultJdbcResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                    // Uses the shared DefaultSafe looked up at the start of the method.
                    credentialTO = cx.getUCMService().prepareNewCredential(session, jdbcResource, safe, EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL).toCredentialTO();
                    Password password = new Password("password");
                    credentialTO.setPassword(password);
                    credentialTO.setUserId("JdbcUser");
                    credentialTO.setAutoPasswordUpdate(false);
                    credentialTO.setForceCheckIn(false);
                    credentialTO.setRequiredApprovalLevels(1);
                    credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());
                    
                        IUCMCredential jdbcCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        jdbcCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(jdbcCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        jdbcCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(jdbcCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, jdbcCredential, saveCriteria);
                        // As with the first credential, the history is updated only after a
                        // successful save.
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			// The exception is logged and the Unix credential is still attempted.
			logger.error(e);
		}
		
		final String UNIX_CREDENTIAL = "DefaultUnixCredential";
		try {
            credentialTO = repository.getCredentialTOById(session, UNIX_CREDENTIAL, false);

		if (credentialTO == null) {
                    Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL);
                    if (tc != null) {
                        logger.info("Skip creation of credential " + UNIX_CREDENTIAL + " - created before on " + tc);
                    } else {
                                                
                        PasswordTargetResource unixResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultUnixResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                        // Uses the shared DefaultSafe looked up at the start of the method.
                        credentialTO = cx.getUCMService().prepareNewCredential(session, unixResource, safe, EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL).toCredentialTO();
                        Password password = new Password("password");
                        credentialTO.setPassword(password);
                        credentialTO.setUserId("user1");
                        credentialTO.setAutoPasswordUpdate(false);
                        credentialTO.setForceCheckIn(false);
                        credentialTO.setRequiredApprovalLevels(1);
                        credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());

                                                
                        IUCMCredential unixCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        unixCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(unixCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        unixCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(unixCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, unixCredential, saveCriteria);
                        // The history is written only after the save succeeds.
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			// The exception is logged and the Windows credential is still attempted.
			logger.error(e);
		}
		
		final String WINDOWS_CREDENTIAL = "DefaultWindowsCredential";
		try {
		credentialTO = repository.getCredentialTOById(session, WINDOWS_CREDENTIAL, false);
		
		if (credentialTO == null) {
                    Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL);
                    if (tc != null) {
                        logger.info("Skip creation of credential " + WINDOWS_CREDENTIAL + " - created before on " + tc);
                    } else {
                                                
                        PasswordTargetResource windowsResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultWindowsResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                        // Uses the shared DefaultSafe looked up at the start of the method.
                        credentialTO = cx.getUCMService().prepareNewCredential(session, windowsResource, safe, EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL).toCredentialTO();
                        Password password = new Password("password");
                        credentialTO.setPassword(password);
                        credentialTO.setUserId("WindowsUser");
                        credentialTO.setAutoPasswordUpdate(false);
                        credentialTO.setForceCheckIn(false);
                        credentialTO.setRequiredApprovalLevels(1);
                        credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());

                                                
                        IUCMCredential windowsCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        windowsCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(windowsCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        windowsCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(windowsCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, windowsCredential, saveCriteria);
                        // The history is written only after the save succeeds.
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			// This is the last block, so the method returns normally even if this credential
			// failed.
			logger.error(e);
		}
		
	}
	
	/**
	 * Builds the credential index when the licence enables UCM and the index directory does not
	 * exist yet.
	 */
	private static void createUCMIndex(BaseServerContext serverContext) {
		LicenceModule.Licence lic = LicenceModule.getLicence(serverContext,
				serverContext.getCompleteServer()
			);
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating Index");
			return;
		}
		// An existing directory is taken as an existing index, so an index is never rebuilt here
		// once its directory is present.
		if (!IUCMIndex.DIR_INDEX.exists()) {
			UCMRepositoryCredential repositoryCredential = new UCMRepositoryCredential(serverContext);
			// Indexes every credential available to the server session.
			repositoryCredential.createIndexAllAvailableCredentialTO(serverContext.getServerSession());

		}
	}
}
