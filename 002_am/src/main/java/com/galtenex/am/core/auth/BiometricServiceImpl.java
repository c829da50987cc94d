/*
 * Manages stored biometric templates for users: enrolling, verifying, renewing, changing status,
 * removing and listing them, and registering biometric vendor records. The BiometricTO-based
 * methods find a single template by user UUID plus a BiometricSpec (vendor, type, label) in a
 * BiometricRepository, and can attach a registered BiometricApiFacade class to check or compare
 * the bytes. The handler-based methods (enrollTemplates, removeTemplates, verifyTemplates) resolve
 * an IBiometricVendorHandler module by vendor id and delegate template processing to it,
 * persisting only what it returns. Each template operation resolves the user, then runs a
 * checkAuthorization overload: a session acting on its own user passes at once, otherwise the
 * authorization service is asked. Repositories are built per call, so the server context is the
 * only shared state.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserBiometricData;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.biometrics.IBiometricVendor;
import com.galtenex.am.core.biometrics.IBiometricVendorHandler;
import com.galtenex.am.core.biometrics.IEditableBiometricVendor;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BiometricResultTO;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BiometricException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BiometricServiceImpl implements IBiometricService {
	
	
	private static Logger logger = Logger.getLogger(BiometricServiceImpl.class);

	/**
	 * Source of the server session, registered classes, module handlers and the query and
	 * authorization services used throughout; set once by the constructor.
	 */
	private IServerContext context = null;
	
	public BiometricServiceImpl(IServerContext baseServerContext) {
		context = baseServerContext;	
	}

	/**
	 * ensureUserUUIDNotEmpty must run first, because it may fill the UUID from userStoreId and
	 * userId, and both the key check and authorization read getUserUUID.
	 */
	@Override
	public boolean enrollTemplate(ISession session, BiometricTO to) throws BaseException, UpdateException, BiometricException  {
		Preconditions.ensureParametersNotNull(session, to);
		ensureUserUUIDNotEmpty(to);
		ensureValidBiometrcKey(to);
		checkAuthorization(session, to.getUserUUID());
		
		BiometricRepository bioRepo = new BiometricRepository(context);
		IUserBiometricData exsitingTemplate = null;
		// The key is user UUID plus vendor, type and label, so a second enrollment with the same
		// four values is refused rather than overwritten.
		exsitingTemplate  = bioRepo.findById(to.getUserUUID(), BiometricSpec.newBiometricSpec(to));
		if(null != exsitingTemplate) {
			String errorMessage = "There is alreay a biometric template existing in db for userUUID=" + 
			to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType() + " bioLabel=" + to.getBioLabel();
			logger.error(errorMessage);
			throw new BiometricException.ErollmentWithExistTemplateException(errorMessage);
		}
		
		IUserBiometricData templateToEnroll = new UserBiometricData(to.getUserUUID(), BiometricSpec.newBiometricSpec(to) );
		// The template string is turned into bytes with the platform default charset;
		// findBiometricData turns them back with new String, which uses the same charset.
		templateToEnroll.setBytesTemplate(to.getTemplate().getBytes());
		templateToEnroll.setCreationTime(Calendar.getInstance().getTime());
		templateToEnroll.setStatus(BiometricTO.BiometricDataStatusEnum.Active.getStatusType());
		
		// When the vendor class is not registered as a BiometricApiFacade subclass, no API is
		// attached and isValidBiometricData decides validity without it.
		Class<? extends BiometricApiFacade> bioClass = context.getRegisteredClass(BiometricApiFacade.class, to.getVendorClass());
		if (bioClass != null) {
			try {
				// newInstance needs an accessible no-argument constructor; both reflective
				// failures are reported as an invalid template, so nothing is saved.
				templateToEnroll.setApi(bioClass.newInstance());
			} catch (InstantiationException e) {
				String errorMessage ="InstantiationException occured during enrollTemplate";
				logger.error(errorMessage, e);
				throw new BiometricException.InvalidTemplateException(errorMessage);
			} catch (IllegalAccessException e) {
				String errorMessage ="IllegalAccessException occured during enrollTemplate";
				logger.error(errorMessage, e);
				throw new BiometricException.InvalidTemplateException(errorMessage);
			}
		}
		// The method either saves and returns true or throws; it never returns false.
		if (templateToEnroll.isValidBiometricData()) {
			bioRepo.save(templateToEnroll);
			return true;
		}
		String errorMessage ="Invalid template data.";
		logger.error(errorMessage);
		throw new BiometricException.InvalidTemplateException(errorMessage);
	}

	/**
	 * Compares the presented template with every stored template for the user, vendor and type,
	 * stops at the first match, and returns true only when that match is Active.
	 */
	@Override
	public boolean verifyForLogin(ISession session, BiometricTO to) throws BaseException, UpdateException, AuthenticationException {
		Preconditions.ensureParametersNotNull(session, to);
		
		ensureUserUUIDNotEmpty(to);
		// Unlike ensureValidBiometrcKey, no label is required here and a missing key is reported
		// as an authentication failure instead of a validation error.
		if (TypeUtil.stringEmpty(to.getUserUUID(), true) || to.getBioVendor() <=0 || to.getBioType() <=0 ) {
			String errorMessage = "Empty key values in biometric template for userUUID=" + 
			to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType() + ", at least one of the required keys not specified.";
			logger.error(errorMessage);
			throw new AuthenticationException.OtherReasons(errorMessage);
		}
		checkAuthorization(session, to.getUserUUID());
		
		BiometricRepository bioRepo = new BiometricRepository(context);
		List<UserBiometricData> exsitingTemplates = null;
		exsitingTemplates  = bioRepo.findUserBiometricData(to.getUserUUID(), BiometricSpec.newBiometricSpec(to));
		// A null list raises TemplateNotFoundException here; an empty list gets past it and is
		// reported as VerificationFailed by the check below.
		ensureNotNullTemplate(exsitingTemplates, to);
		if(null == exsitingTemplates || exsitingTemplates.isEmpty()) {
			String errorMessage ="There is no biometric template found for userUUID=" + 
			to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " to.getBioType()=" + to.getBioType();
			logger.error(errorMessage);
			throw new AuthenticationException.VerificationFailed(errorMessage);
		}
		
		IUserBiometricData match = null;
		// Exceptions from one template are logged and the loop moves on, so a template that cannot
		// be compared counts as a non-match.
		for (UserBiometricData templateToMatch : exsitingTemplates) {
			try {
				// The facade class is resolved inside the loop so each stored template gets its
				// own fresh API instance.
				Class<? extends BiometricApiFacade> bioClass = context.getRegisteredClass(BiometricApiFacade.class, to.getVendorClass());
				if (bioClass != null) {
					templateToMatch.setApi(bioClass.newInstance());
				}
				if (templateToMatch.verifyTemplate(to.getTemplate().getBytes(), to.getThreshold())) {
					match = templateToMatch;
					break;
				}
			} catch (BiometricException e) {
				logger.error("BiometricException occured during verification", e);
			} catch (InstantiationException e) {
				logger.error("InstantiationException occured during verification", e);
			} catch (IllegalAccessException e) {
				logger.error("IllegalAccessException occured during verification", e);
			}
		}
		if (match != null) {
			// A match that is not Active still ends the search; later templates are not tried even
			// if one of them is active.
			if (match.getStatus()  == BiometricTO.BiometricDataStatusEnum.Active.getStatusType()) {
				// The last-verified time is saved before returning; a failed save is logged and
				// rethrown, so the caller gets no true result.
				match.setLastVerifiedTime(Calendar.getInstance().getTime());
				try {
					bioRepo.save(match);
					return true;
				} catch (BaseException e) {
					String errorMessage ="Exception occured during update UserBiometricData";
					logger.error(errorMessage);
					throw e;
				}
			}
			String message = "The biometric template is inactive for userUUID=" + to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType();
			logger.info(message);
			// The caller only gets a short reason while the log keeps the user, vendor and type.
			throw new AuthenticationException.VerificationFailed("Template is inactive");
		}
		
		String message = "There is no match biometric template found for userUUID=" + to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType() + " threshold= " + to.getThreshold();
		logger.info(message);
		// Reached when no template matched at the given threshold.
		throw new AuthenticationException.VerificationFailed("No match template found");		
	}

	/**
	 * Replaces the bytes of an existing template and stamps the modified time; status and creation
	 * time stay as stored, and unlike enrollTemplate the new bytes are not passed through
	 * isValidBiometricData.
	 */
	@Override
	public boolean renewTemplate(ISession session, BiometricTO to) throws BaseException, UpdateException, BiometricException {
		Preconditions.ensureParametersNotNull(session, to);
		ensureUserUUIDNotEmpty(to);
		ensureValidBiometrcKey(to);
		checkAuthorization(session, to.getUserUUID());
		
		BiometricRepository bioRepo = new BiometricRepository(context);
		IUserBiometricData exsitingTemplate = null;
		exsitingTemplate  = bioRepo.findById(to.getUserUUID(), BiometricSpec.newBiometricSpec(to));
		// Throws TemplateNotFoundException, so renewal never creates a template that was not
		// enrolled.
		ensureNotNullTemplate(exsitingTemplate, to);
		
		exsitingTemplate.setBytesTemplate(to.getTemplate().getBytes());
		exsitingTemplate.setModifiedTime(Calendar.getInstance().getTime());
		bioRepo.save(exsitingTemplate);
		
		return true;
	}
	
	

	/**
	 * When a vendor class is given it is treated as a biometric vendor id and the work goes to
	 * removeTemplates, which also lets the vendor handler delete its own data; otherwise only the
	 * database row is removed.
	 */
	@Override
	public void removeTemplate(ISession session, BiometricTO to) throws BaseException, UpdateException, BiometricException {
		if ((to.getVendorClass() != null) && !to.getVendorClass().isEmpty()) {
			removeTemplates(session, to.getVendorClass(), Identifiers.BaseObjectIdentifier.byUUID(to.getUserUUID()), to.getBioLabel(), new HashMap<String, String>());
			return;
		}
		// From here the template is located by UUID and spec exactly as in renewTemplate.
		Preconditions.ensureParametersNotNull(session, to);
		ensureUserUUIDNotEmpty(to);
		ensureValidBiometrcKey(to);
		checkAuthorization(session, to.getUserUUID());
		BiometricRepository bioRepo = new BiometricRepository(context);
		IUserBiometricData exsitingTemplate = null;
		exsitingTemplate  = bioRepo.findById(to.getUserUUID(), BiometricSpec.newBiometricSpec(to));
		ensureNotNullTemplate(exsitingTemplate, to);
		bioRepo.delete(exsitingTemplate);
		
	}
	
	/**
	 * Deletes all templates of the user, whatever their vendor, type or label.
	 */
	@Override
	public void removeByUserId(ISession session, String userStoreId, String userId) throws BaseException, UpdateException, BiometricException {
		Preconditions.ensureParametersNotNull(session, userStoreId, userId);
		BiometricRepository bioRepo = new BiometricRepository(context);
		UserRepository userRepo = new UserRepository(getUserStore(userStoreId));
		// The lookup uses the server session, so the user is found regardless of the caller's
		// rights; the caller's rights are checked next against the resolved UUID.
		IUser user = userRepo.findUserById(context.getServerSession(), userId);
		if (user == null || user.getUUID() == null) {
			throw new QueryException.ObjectNotFound("User not found for id=" + userId + ", store=" + userStoreId);
		}
		String userUUID = user.getUUID();
		checkAuthorization(session, userUUID);
		List<UserBiometricData> exsitingTemplates = bioRepo.findByUserUUID(userUUID);	
		// Only a null result is treated as not found; an empty list is passed on to delete.
		if(null == exsitingTemplates ) {
			String errorMessage = "There is no exsiting biometric template found in db for userUUID=" + userUUID;
			logger.error(errorMessage);
			throw new BiometricException.TemplateNotFoundException(errorMessage);
		}
		bioRepo.delete(exsitingTemplates);
	}

	@Override
	public void updateTemplateStatus(ISession session, BiometricTO to) throws BaseException, UpdateException, BiometricException {
		Preconditions.ensureParametersNotNull(session, to);
		ensureUserUUIDNotEmpty(to);
		ensureValidBiometrcKey(to);
		checkAuthorization(session, to.getUserUUID());
		
		BiometricRepository bioRepo = new BiometricRepository(context);
		IUserBiometricData exsitingTemplate = bioRepo.findById(to.getUserUUID(), BiometricSpec.newBiometricSpec(to));
		ensureNotNullTemplate(exsitingTemplate, to);
		// An unchanged status returns early, so neither the modified time nor the row is written.
		if(exsitingTemplate.getStatus() == to.getStatus() ) {
			logger.debug("Biometric status is the same, no need changes.");
			return;
		}
		exsitingTemplate.setStatus(to.getStatus());
		exsitingTemplate.setModifiedTime(Calendar.getInstance().getTime());
		bioRepo.save(exsitingTemplate);
	}

	/**
	 * Lists the user's templates matching the spec, resolving the user from store and id first;
	 * session is not in the null check, but checkAuthorization rejects a null session with
	 * IllegalArgumentException.
	 */
	@Override
	public List<BiometricTO> findBiometricData(ISession session, String userStoreId, String userId, BiometricSpec spec) throws BaseException, BiometricException {
		Preconditions.ensureParametersNotNull(userStoreId, userId, spec);
		BiometricRepository bioRepo = new BiometricRepository(context);
		UserRepository userRepo = new UserRepository(getUserStore(userStoreId));
		IUser user = userRepo.findUserById(context.getServerSession(), userId);
		if (user == null || user.getUUID() == null) {
			throw new QueryException.ObjectNotFound("User not found for id=" + userId + ", store=" + userStoreId);
		}
		String userUUID = user.getUUID();
		checkAuthorization(session, userUUID);
		
		// Callers always get a list, empty when nothing is stored.
		List<BiometricTO> dataToReturn = new ArrayList<BiometricTO>();
		List<UserBiometricData> biometricData = bioRepo.findUserBiometricData(userUUID, spec);
		
		if (biometricData != null && !biometricData.isEmpty()) {
			for(UserBiometricData data : biometricData) {
				// The threshold field is set to 0 because it only matters for verification input.
				BiometricTO bioTO = new BiometricTO(data.getUserUUID(), data.getVendor(), data.getType(), data.getLabel(),
						                                   0, new String(data.getBytesTemplate()), data.getStatus());
				// if it's custom vendor, need to set the vendor class.
				if (BiometricTO.BiometricVendorEnum.findById(data.getVendor()) == null){
					// A vendor code missing from BiometricVendorEnum is treated as a custom
					// vendor, and its vendor id is looked up from the stored BiometricVendor
					// records; it stays null when none matches.
					bioTO.setVendorClass(getVendorId(data.getVendor(), data.getType()));
				}		
				dataToReturn.add(bioTO);
			}
			return dataToReturn;
		}
		return dataToReturn;
	}


	/**
	 * Same conversion as the spec-based overload, but takes the UUID directly and applies no
	 * vendor, type or label filter.
	 */
	@Override
	public List<BiometricTO> findBiometricData(ISession session, String userUUID) throws BaseException, BiometricException {
		checkAuthorization(session, userUUID);
		BiometricRepository bioRepo = new BiometricRepository(context);
		List<BiometricTO> dataToReturn = new ArrayList<BiometricTO>();
		List<UserBiometricData> biometricData = bioRepo.findByUserUUID(userUUID);
		if (biometricData != null && !biometricData.isEmpty()) {
			for(UserBiometricData data : biometricData) {
				BiometricTO bioTO = new BiometricTO(data.getUserUUID(), data.getVendor(), data.getType(), data.getLabel(),
						                                   0, new String(data.getBytesTemplate()), data.getStatus());
				// if it's custom vendor, need to set the vendor class.
				if (BiometricTO.BiometricVendorEnum.findById(data.getVendor()) == null){
					bioTO.setVendorClass(getVendorId(data.getVendor(), data.getType()));
				}		
				dataToReturn.add(bioTO);
			}
			return dataToReturn;
		}
		return dataToReturn;
	}
	
	
	/**
	 * A usable key needs a non-empty UUID, vendor and type above zero and a non-null label; an
	 * empty label string passes.
	 */
	private void ensureValidBiometrcKey(BiometricTO to) throws BiometricException {
		if (TypeUtil.stringEmpty(to.getUserUUID(), true) || to.getBioVendor() <=0 || to.getBioType() <=0 || to.getBioLabel() == null ) {
			String errorMessage = "Empty key values in biometric template for userUUID=" + 
			to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType() + " bioLabel=" + to.getBioLabel();
			logger.error(errorMessage);
			throw new DataValidationException(errorMessage);
		}
	}

	/**
	 * Takes Object so the same check serves a single template and a list of templates.
	 */
	private void ensureNotNullTemplate(Object exsitingTemplate, BiometricTO to) throws BiometricException {
		if(null == exsitingTemplate) {
			String errorMessage = "There is no existing biometric template found in db for userUUID=" + 
			to.getUserUUID() + " bioVendor=" + to.getBioVendor() + " bioType=" + to.getBioType() + " bioLabel=" + to.getBioLabel();
			logger.error(errorMessage);
			throw new BiometricException.TemplateNotFoundException(errorMessage);
		}
		
	}	

	/**
	 * Mutates the given TO: a missing UUID is filled from the user found by store and id, and if
	 * it is still missing the call fails with ObjectNotFound.
	 */
	private BiometricTO ensureUserUUIDNotEmpty(BiometricTO to) throws BiometricException {
		if (to.getUserUUID() == null || to.getUserUUID().equals("")) {
			// get user from db
			UserRepository userRepo = new UserRepository(getUserStore(to.getUserStoreId()));
			IUser user = userRepo.findUserById(context.getServerSession(), to.getUserId());
			if (user != null) {
				to.setUserUUID(user.getUUID());
			}
		}
		if (to.getUserUUID() == null || to.getUserUUID().equals("")) {
			throw new QueryException.ObjectNotFound("User not found for id=" + to.getUserId() + ", store=" + to.getUserStoreId());
		}
		return to;
	}
	/**
	 * Find UserStore object in Repository by userStoreId
	 */
	private static IUserStore getUserStore(String userStoreId){
		// A null, empty or domain store id maps to the system store; any other id must be present
		// in the realm cache or ObjectNotFound is thrown.
		if (userStoreId == null || userStoreId.length() == 0 || IUserStore.DOMAIN_STORE_ID.equals(userStoreId)) {
			return IUserStore.SYSTEM_STORE;
		}
		IUserStore sto = (IUserStore) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, userStoreId);
		if (sto == null) {
			throw new QueryException.ObjectNotFound("UserStore not found for id=" + userStoreId);
		}
		return sto;
	}
	
	/**
	 * Rejects unauthenticated sessions outright. When the session's own UUID equals the target,
	 * for example both "u1", it returns an allowed result without asking the service; otherwise
	 * the target user is loaded through the server session and checked against the
	 * ResetPassword_User operation.
	 */
	private IAuthorizationResult checkAuthorization(ISession session, String userUUID) {
		if (session == null || session.getUser() == null || !session.isAuthenticated()) {
			throw new IllegalArgumentException("Session is null or invalid session with non-authentacated user.");
		}	
		if (null != userUUID && !userUUID.equals("") && session.getUserUUID().equals(userUUID)) {
			return new AuthorizationResult(true);
		}
		IUser u = getUser(userUUID);
		return context.getAuthorizationService().authorize(session, AdminOperationTO.OpIdTO.ResetPassword_User, u, u.getObjectClass(), null);
	}
	
	private IUser getUser(String uuid) {
		ISession s = context.getServerSession();
		return context.getQueryService().getUserByUUID(
				s, uuid, null);
	}	
	
	
	/**
	 * Packs type and vendor code into one integer, for example type 3 and code 1200 give 31200;
	 * codes stay below 10000, which createBiometricVendor enforces, so the type digit never
	 * collides with the code.
	 */
	private int getVendorIdInteger(int vendorCode, int vendorType) {
		return vendorType * 10000 + vendorCode;
	}




	/**
	 * Scans every stored BiometricVendor and returns the id of the first whose idInteger equals
	 * the packed value, or null when none does.
	 */
	private String getVendorId(int vendorCode, int vendorType)  throws BiometricException {
		int vendorIdInteger = getVendorIdInteger(vendorCode, vendorType);
		
		IBaseObject list[] = context.getQueryService().listObjects(
				context.getServerSession(), EnumConstant.ObjectClass.BiometricVendor, null, new HashMap<String, String>());
		
		for (IBaseObject bo : list) {
			if (bo instanceof IBiometricVendor) {
				IBiometricVendor vendor = (IBiometricVendor) bo;	
				if (vendor.getIdInteger() != null && vendor.getIdInteger().intValue() == vendorIdInteger) {
					return vendor.getId();
				}
			}
		}		
		return null;
	}




	/**
	 * Fails when no module is registered under the id or when the module is not a biometric vendor
	 * handler, so callers can rely on the cast.
	 */
	private IBiometricVendorHandler getHandler(String biometricVendorId) throws BiometricException {
		IModuleHandler handler = context.getModuleHandler(
				EnumConstant.ObjectClass.BiometricVendor, biometricVendorId);
		
		if (handler == null) {
			throw new BiometricException("Unable to find Biometric Vendor with id '" + biometricVendorId + "'");
		}
		if (!(handler instanceof IBiometricVendorHandler)) {
			throw new BiometricException("Module handler with id '" + biometricVendorId + "' is not a Biometric Vendor Handler");			
		}
		return (IBiometricVendorHandler) handler;
	}

	/**
	 * Resolves the identifier to a User object and fails if the object is absent or of another
	 * class.
	 */
	private IUser getUser(ISession session, Identifiers.BaseObjectIdentifier userIdentifier, Map<String, String> params) throws BaseException, UpdateException, BiometricException {
		IBaseObject bo = GenericRepository.getInstance().findObject(session, userIdentifier, EnumConstant.ObjectClass.User, true, params);
		if (bo == null) {
			throw new BiometricException("Unable to find user with identifier '" + userIdentifier + "'");
		}
		if (!(bo instanceof IUser)) {
			throw new BiometricException("Base Object with identifier '" + userIdentifier + "' is not a User");			
		}
		return (IUser) bo;		
	}

	
	@Override
	public BiometricResultTO enrollTemplates(ISession session, String biometricVendorId, Identifiers.BaseObjectIdentifier userIdentifier, String label, byte[][] templates, Map<String, String> params) throws BaseException, UpdateException, BiometricException  {

		Preconditions.ensureParametersNotNull(session, biometricVendorId, userIdentifier, label, templates);
		
		// Vendor and type come from the handler, so together with the label they decide which
		// stored record is reused or created.
		IBiometricVendorHandler handler = getHandler(biometricVendorId);
		
		IUser user = getUser(session, userIdentifier, params);
		
		checkAuthorization(session, user, AdminOperationTO.OpIdTO.EnrollTemplate_User);
		
		BiometricRepository bioRepo = new BiometricRepository(context);

		IUserBiometricData userBiometricData = bioRepo.findById(user.getUUID(), 
			new BiometricSpec(handler.getVendor(), handler.getType(), label));
		
		// One Date is used for creation and modification, so a new record has both times equal.
		Date now = new Date();
		
		// An existing record keeps its creation time and status; only its bytes and modified time
		// change.
		if (userBiometricData == null) {
			userBiometricData = new UserBiometricData(user.getUUID(), handler.getVendor(), handler.getType(), label);
			userBiometricData.setCreationTime(now);
			userBiometricData.setStatus(BiometricTO.BiometricDataStatusEnum.Active.getStatusType());
		} 
		userBiometricData.setModifiedTime(now);
		
		// The handler gets the record's current bytes along with the new templates and must return
		// the combined template to store.
		BiometricResultTO biometricResultTO = handler.enrollTemplates(session, userBiometricData.getBytesTemplate(), user, label, templates, params);

		// The check runs before saving, so a handler returning nothing leaves the stored record
		// unchanged.
		if (biometricResultTO == null || biometricResultTO.getStoredTemplate() == null || biometricResultTO.getStoredTemplate().length == 0) {
			throw new BiometricException("Biometric Vendor Handler '" + biometricVendorId + 
				"' enrollTemplates(...) must return non-empty 'biometricResultTO.getStoredTemplate()'");
		}
		userBiometricData.setBytesTemplate(biometricResultTO.getStoredTemplate());
		bioRepo.save(userBiometricData);
		
		// An empty result object is returned; the handler's result is used only for its stored
		// template.
		return new BiometricResultTO();
		
	}

	@Override
	public BiometricResultTO removeTemplates(ISession session, String biometricVendorId, Identifiers.BaseObjectIdentifier userIdentifier, String label, Map<String, String> params) throws BaseException, UpdateException, BiometricException  {

		Preconditions.ensureParametersNotNull(session, biometricVendorId, userIdentifier, label);
		
		IBiometricVendorHandler handler = getHandler(biometricVendorId);
		
		IUser user = getUser(session, userIdentifier, params);
		
		checkAuthorization(session, user, AdminOperationTO.OpIdTO.RemoveTemplate_User);
		
		BiometricRepository bioRepo = new BiometricRepository(context);

		IUserBiometricData userBiometricData = bioRepo.findById(user.getUUID(), 
			new BiometricSpec(handler.getVendor(), handler.getType(), label));
		
		if (userBiometricData == null) {
			throw new BiometricException.TemplateNotFoundException("Unable to find user biometric data, biometric vendor id = '" + biometricVendorId + "' userId = " + user.getId() + ", label = " + label);
		}
		
		// The handler deletes its data first; if it throws, the database record is kept.
		handler.deleteTemplates(session, userBiometricData, params);

		bioRepo.delete(userBiometricData);
		
		return new BiometricResultTO();
		
	}

	/**
	 * Loads the stored record for the handler's vendor and type and the label, then returns the
	 * handler's verdict as is; the record and its status are not changed here.
	 */
	@Override
	public BiometricResultTO verifyTemplates(ISession session, String biometricVendorId, Identifiers.BaseObjectIdentifier userIdentifier, String label, byte[][] templates, Map<String, String> params) throws BaseException, UpdateException, BiometricException  {
		
		Preconditions.ensureParametersNotNull(session, biometricVendorId, userIdentifier, label, templates);
		
		IBiometricVendorHandler handler = getHandler(biometricVendorId);
		
		IUser user = getUser(session, userIdentifier, params);
		
		checkAuthorization(session, user, AdminOperationTO.OpIdTO.VerifyTemplate_User);
		
		BiometricRepository bioRepo = new BiometricRepository(context);

		IUserBiometricData userBiometricData = bioRepo.findById(user.getUUID(), 
			new BiometricSpec(handler.getVendor(), handler.getType(), label));
		
		if (userBiometricData == null) {
			throw new BiometricException.TemplateNotFoundException("Unable to find user biometric data, biometric vendor id = '" + biometricVendorId + "' userId = " + user.getId() + ", label = " + label);
		}
		
		return handler.verifyTemplates(session, userBiometricData, templates, params);
		
	}

	/**
	 * Same rule as the UUID-based overload, but the user is already loaded and the operation to
	 * authorize is chosen by the caller.
	 */
	private IAuthorizationResult checkAuthorization(ISession session, IUser user, AdminOperationTO.OpIdTO operation) {
		if (session == null || session.getUser() == null || !session.isAuthenticated()) {
			throw new IllegalArgumentException("Session is null or invalid session with non-authentacated user.");
		}	
		if (null != user.getUUID() && !user.getUUID().equals("") && session.getUserUUID().equals(user.getUUID())) {
			return new AuthorizationResult(true);
		}
		return context.getAuthorizationService().authorize(session, operation, user, user.getObjectClass(), null);		
	}
	
	/**
	 * Matches the handler by simple class name against BiometricHandlerEnum; a built-in handler
	 * must report the enum's vendor and type and its vendor name must be listed in the licence's
	 * UAS module. Returns null for handlers not in the enum, which callers treat as custom.
	 */
	private BiometricTO.BiometricHandlerEnum getBiometricHandlerEnum(IBiometricVendorHandler h) throws BiometricException {
		BiometricTO.BiometricHandlerEnum e = BiometricTO.BiometricHandlerEnum.findByHandlerClassName(h.getClass().getSimpleName());
		if (e != null) {
			if (e.getVendor().getId() != h.getVendor()) {
				throw new BiometricException("Biometric Vendor Code mismatch between BiometricVendorHandler (" + h.getVendor() +
						") and BiometricHandlerEnum (" + e.getVendor().getId() + ")");
			}
			if (e.getType().getType() != h.getType()) {
				throw new BiometricException("Biometric Type Code mismatch between BiometricVendorHandler (" + h.getType() +
						") and BiometricHandlerEnum (" + e.getType().getType() + ")");		
			}
			LicenceModule.UASModule mod = LicenceModule.getLicence(context, context.getCompleteServer()).getUASModule();
			
			if (!Arrays.asList(mod.getBiometricVendors()).contains(e.getVendor().name())) {
				throw new BiometricException("No licence to create Biometric Vendor '" + e.getVendor().name() + "', code = " + e.getVendor().getId() + ", type = " + e.getType().name());
			}
			return e;
		}
		return null;
	}
	
	private boolean hasLicenceToCreateCustomBiometricVendor() {
		LicenceModule.UASModule mod = LicenceModule.getLicence(context, context.getCompleteServer()).getUASModule();	
		return mod.canCreateCustomBiometricVendors();		
	}
	
	/**
	 * Registers a vendor record for a handler class using the server session. It instantiates the
	 * handler to read its type and code, checks ranges and licences, then either returns when an
	 * identical record exists or creates and saves a new one.
	 */
	@Override
	public void createBiometricVendor(Class<? extends IBiometricVendorHandler> handlerClass, String biometricVendorId, Map<String, String> params) throws BaseException, UpdateException, BiometricException {	
		Preconditions.ensureParametersNotNull(handlerClass, biometricVendorId);
		ISession session = context.getServerSession();
		
		IBiometricVendorHandler h = null;
		try {
			// Any failure to instantiate, including a non-public or missing no-argument
			// constructor, is wrapped in a BiometricException.
			h = (IBiometricVendorHandler) handlerClass.newInstance();
		} catch (Exception e) {
			throw new BiometricException("Unable to create new instance of '" + handlerClass.getSimpleName() + "'", e);
		}
	
		
		int biometricVendorType = h.getType();
		// valid types: FingerPrint(1) to Voice(4)
		if (biometricVendorType >= 1 && biometricVendorType <= 4) {
		
			int biometricVendorCode = h.getVendor();
		
			// A null result means the handler class is not listed in BiometricHandlerEnum, so the
			// custom-vendor rules apply.
			BiometricTO.BiometricHandlerEnum e = getBiometricHandlerEnum(h);
			
			if (e == null) {
				// Custom Biometric Vendor (handler not in BiometricHandlerEnum)
				if (!hasLicenceToCreateCustomBiometricVendor()) {
					throw new BiometricException("No licence to create custom biometric vendor handler '" + handlerClass.getSimpleName() + "'");
				}
				// Code between 1000 and 9999
				if (biometricVendorCode < 1000 || biometricVendorCode > 9999) {
					throw new BiometricException("Custom Biometric Vendor Code must be between 1000 and 9999. Received '" + biometricVendorCode + "'");
				}
			} else {
				// Code between 1 and 999
				if (biometricVendorCode < 1 || biometricVendorCode > 999) {
					throw new BiometricException("Built-in Biometric Vendor Code must be between 1 and 999. Received '" + biometricVendorCode + "'");					
				}	
			}
			
			// For example a built-in code 5 with type 1 gives 10005, and a custom code 1200 with
			// type 2 gives 21200.
			int biometricVendorIdInteger = getVendorIdInteger(biometricVendorCode, biometricVendorType);
			
			IBaseObject list[] = context.getQueryService().listObjects(
				session, EnumConstant.ObjectClass.BiometricVendor, null, params);
		
			for (IBaseObject bo : list) {
				if (bo instanceof IBiometricVendor) {
					IBiometricVendor vendor = (IBiometricVendor) bo;				
					// Same id, handler class and idInteger means the vendor is already registered,
					// so the call returns without creating a duplicate.
					if (biometricVendorId.equals(vendor.getId())
							&& handlerClass.getSimpleName().equals(vendor.getHandlerClass())
							&& vendor.getIdInteger() != null
							&& biometricVendorIdInteger == vendor.getIdInteger().intValue()) {
						logger.info("Biometric Vendor with id '" + biometricVendorId + "', idInteger '" + biometricVendorIdInteger + "', and handlerClass '" + handlerClass.getSimpleName() + "' already exists.");
						return;
					}
					// Any other record already holding this idInteger blocks creation, even with a
					// different id or handler class.
					if (vendor.getIdInteger() != null && biometricVendorIdInteger == vendor.getIdInteger().intValue()) {
						throw new BiometricException("Vendor Id Integer '" + biometricVendorIdInteger + "' already used by Biometric Vendor with id '" + biometricVendorId + "', and handlerClass '" + handlerClass.getSimpleName() + "'");					
					}
				}
			}
		
			GenericRepository gr = GenericRepository.getInstance();
		
			// The object is created by handler simple name, which is the same value compared with
			// getHandlerClass in the loop above.
			IEditableBiometricVendor vendor = (IEditableBiometricVendor) gr.create(
					session, EnumConstant.ObjectClass.BiometricVendor, handlerClass.getSimpleName(), null, params);
		
			// Each new vendor gets the policy stored under the id DefaultBasicBiometricPolicy.
			vendor.setAttribute("BiometricPolicy", 
				(Policy) PolicyRepository.getInstance().findPolicyById(session, "DefaultBasicBiometricPolicy", EnumConstant.ObjectClass.BiometricPolicy));
			// Id and name are both set to the requested vendor id.
			vendor.setId(biometricVendorId);
			vendor.setName(biometricVendorId);
			vendor.setIdInteger(biometricVendorIdInteger);
			gr.save(session, vendor);
		} else {
			// Types outside 1 to 4 are rejected only after the handler was instantiated, since the
			// type is read from it.
			throw new BiometricException("Biometric Type Integer must be either FingerPrint(1), Iris(2), Face(3), or Voice(4). Received '" + biometricVendorType + "'");	
		}
	}



}
