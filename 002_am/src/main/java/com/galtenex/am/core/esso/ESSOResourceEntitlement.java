/*
 * Stores one ESSO entitlement as a compact JSON object holding the UUIDs of the entitled principal
 * (EP), the password-sharing principal (SP) and the password-sharing resource (SR). The entitled
 * resource is kept only as a transient object and is never written to the JSON. Construction
 * either migrates stored JSON from the long legacy keys or builds the keys from live objects,
 * replacing self-references with the current-user and current-application stubs. The getters undo
 * that substitution, resolving stubs back to the owner or the entitled resource.
 * toResourceEntitlementTO, merge and equalsTO translate between this JSON and
 * ESSOResourceEntitlementTO.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.CurrentESSOApplicationTO;
import com.galtenex.am.dto.bean.CurrentESSOUserTO;
import com.galtenex.am.dto.bean.ESSOAttributeStorageTO;
import com.galtenex.am.dto.bean.ESSOResourceEntitlementTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * ESSOEntitlement 하나는 엔타이틀먼트와 패스워드 공유 (Entitlement for Password Sharing Purpose) 하나로 구성된다.
 * 둘다 사용자가 소유하는 정보이다.
 */
public class ESSOResourceEntitlement implements IESSOEntitlement, IWrappedJSONObject {
	/**
	 * Principal the entitlement belongs to; lookups and stub resolution compare UUIDs against it,
	 * so every constructor needs it.
	 */
	private transient IPrincipal owner;

	/**
	 * Only persisted state; the JSON-loading constructor replaces this default instance through
	 * setJSON.
	 */
	private JSONObject json = new JSONObject();

	/**
	 * Entitled resource, never stored in the JSON; getEntitledResourceUUID reads its UUID, and the
	 * cast in each constructor throws ClassCastException if the resource is not an
	 * IESSOApplication.
	 */
	private transient IESSOApplication entitledESSOApp;

	/**
	 * Checked by getObjectByUUID before the cache, so the entitled principal resolves without a
	 * repository lookup.
	 */
	private transient IPrincipal entitledPrincipal;

	/** abbr. property names */
	final static String sEntitledPrincipal = "EP";
	final static String sEntitledResource = "ER";
	final static String sPasswordSharingPrincipal = "SP";
	final static String sPasswordSharingResource = "SR";
	
	// old long property names, migrated to the abbreviated ones on load
	final static String sEntitledPrincipal_old = "entitledPrincipal";
	final static String sEntitledResource_old = "entitledResource";
	final static String sPasswordSharingPrincipal_old = "passwordSharingPrincipal";
	final static String sPasswordSharingResource_old = "passwordSharingResource";

	private ESSOResourceEntitlement() {}
	
	/**
	 * Builds the entitlement from its stored JSON, migrating old property names.
	 * @param owner principal owning this entitlement
	 * @param entitledPrn entitled principal
	 * @param essoApp entitled ESSO resource
	 * @param json stored entitlement data
	 */
	public ESSOResourceEntitlement(IPrincipal owner, IPrincipal entitledPrn, IESSOResource essoApp, JSONObject json) {
		Preconditions.ensureParametersNotNull(owner, entitledPrn, essoApp, json);
		this.owner = owner;
		entitledPrincipal = entitledPrn;

		entitledESSOApp = (IESSOApplication) essoApp;

		// Migration of old keys:
		//    entitledResource ==> removed, as it is redundant
		//    entitledPrincipal ==> [EP]
		//    passwordSharingPrincipal ==> [SP]
		//    passwordSharingResource ==> [SR]

		if (json.has(sEntitledResource_old))
			json.remove(sEntitledResource_old);

		// Each legacy key is moved to its short key only when present, so JSON that is already
		// migrated passes through unchanged; for example {"entitledPrincipal":"u1"} becomes
		// {"EP":"u1"}, and the caller's JSONObject itself is modified.
		if (json.has(sEntitledPrincipal_old)) {

            // previous
            String entitledPrnUUID = json.optString(sEntitledPrincipal_old);
            logger.info("5.06 data - migrate for entitledPrn, value " + entitledPrnUUID + " to new key"
					+ " for " + owner.getId());

			// migrate
			json.remove(sEntitledPrincipal_old);

			JSONUtil.put(json, sEntitledPrincipal, entitledPrnUUID);
		}
		if (json.has(sPasswordSharingPrincipal_old)) {

            // previous
            String pwdSharingPrnUUID = json.optString(sPasswordSharingPrincipal_old);

            logger.info("5.06 data - migrate for pwdSharingPrincipal, value " + pwdSharingPrnUUID + " to new key"
						+ " for " + owner.getId());

            // migrate
			json.remove(sPasswordSharingPrincipal_old);
			JSONUtil.put(json, sPasswordSharingPrincipal, pwdSharingPrnUUID);
		}
		if (json.has(sPasswordSharingResource_old)) {

            // previous
            String pwdSharingResourceUUID = json.optString(sPasswordSharingResource_old);

            logger.info("5.06 data - migrate for pwdSharingResource, value " + pwdSharingResourceUUID + " to new key"
						+ " for " + owner.getId());

            // migrate
			json.remove(sPasswordSharingResource_old);
			JSONUtil.put(json, sPasswordSharingResource, pwdSharingResourceUUID);
		}

		// The caller's object is adopted, not copied, so later puts through the setters also
		// change that object.
		setJSON(json);
	}

	/**
	 * @param entitledPrincipal 사용자 자신 또는 consuming principal
	 */
	public ESSOResourceEntitlement(IPrincipal entitledPrincipal,
		IESSOResource resForEntitlement,
		IPrincipal prnForPasswordSharing, IESSOResource resforPasswordSharing) {
	// Passing the same principal as owner and entitled principal makes isUserEntitlement true when
	// that principal is a User, so EP is stored as the current-user stub.
	this(entitledPrincipal, entitledPrincipal, resForEntitlement, prnForPasswordSharing, resforPasswordSharing);
    }

	/**
	 * constructing from resource and principal
	 * @param owner principal owning this entitlement
	 * @param entitledESSOResource entitled ESSO resource
	 */
	public ESSOResourceEntitlement(IPrincipal owner, IPrincipal entitledPrincipal,
			IESSOResource entitledESSOResource,
			IPrincipal pwdSharingPrincipal, IESSOResource pwdSharingESSOResource) {
		Preconditions.ensureParametersNotNull(owner, entitledPrincipal, entitledESSOResource, pwdSharingPrincipal, pwdSharingESSOResource);
		this.owner = owner;
		this.entitledPrincipal = entitledPrincipal;

		// When the sharing principal is the entitled User itself, the current-user stub is stored,
		// and getResolvedPasswordSharingPrincipal maps it back to the owner later.
		if (entitledPrincipal.getUUID().equals(pwdSharingPrincipal.getUUID()) && // PASSWORD PRINCIPAL IS IN ENTITLEMENT PRINCIPAL
				entitledPrincipal.getObjectClass()==EnumConstant.ObjectClass.User) {
			// this is assigned for user, replace to dummy current user
			pwdSharingPrincipal = CurrentESSOUser.getInstance();
		}
		// Likewise, sharing the password of the entitled ESSOApplication itself is stored as the
		// current-application stub, and getResolvedPasswordSharingResource maps it back.
		if (entitledESSOResource.getUUID().equals(pwdSharingESSOResource.getUUID()) &&
				entitledESSOResource.getObjectClass()==EnumConstant.ObjectClass.ESSOApplication) {
			
			// replace to dummy current esso application
			pwdSharingESSOResource = CurrentESSOApplication.getInstance();
		}
		entitledESSOApp = (IESSOApplication) entitledESSOResource;
		// Only the local parameter is replaced here, so the field assigned above keeps the real
		// principal and only the stored EP becomes the stub; a non-User owner or another principal
		// keeps its real UUID.
		if (isUserEntitlement(entitledPrincipal.getUUID()))
			// this is assigned for user, replace to dummy current user
			entitledPrincipal = CurrentESSOUser.getInstance();
		JSONUtil.put(json, sEntitledPrincipal, entitledPrincipal.getUUID());
		JSONUtil.put(json, sPasswordSharingPrincipal, pwdSharingPrincipal.getUUID());
		// entitledESSORes is not saved here
		JSONUtil.put(json, sPasswordSharingResource, pwdSharingESSOResource.getUUID());
	}

	/** debugging purpose only */
	@Override
	public String toString() {
		return owner.getId() + "@" + owner.getUserStore().getId() + ":" + json.toString();
	}
	static Logger logger = Logger.getLogger(ESSOResourceEntitlement.class);
	/**
	 * @return the owner, the entitled principal or a principal from the short-lived cache; null if not found
	 */
	private IBaseObject getObjectByUUID(String uuid) {

		// Owner and entitled principal are answered from memory; any other UUID goes to the
		// short-lived principal cache, and an exception there is logged and turned into null, so
		// callers must handle a missing principal.
		if (uuid.equals(owner.getUUID()))
			return owner;

		if (uuid.equals(entitledPrincipal.getUUID()))
			return entitledPrincipal;

		IPrincipal result = null;
		try {
			result = UserRepository.getPrincipalByShortLiveCache(uuid);
			if(logger.isDebugEnabled()) {
				logger.debug(this);
				logger.debug("Get from short-lived prn cache for uuid " + uuid + "/" + result.getId() + "/"+result.getObjectClass());
			}
		} catch (Exception e) {
			logger.warn("Object not found for UUID=" + uuid, e);
			return null;
		}

		return result;
	}

	@Override
	public IPrincipal getEntitledPrincipal() {
		// The UUID already has the current-user stub mapped to the owner's UUID, so a user's own
		// entitlement resolves to the owner.
		String uuid = getEntitledPrincipalUUID();
		return (IPrincipal) getObjectByUUID(uuid);
	}

	@Override
	public IESSOResource getEntitledResource() {
		return ESSORepository.getInstance().getCachedESSOResource(getEntitledResourceUUID());
	}

	@Override
	public IPrincipal getPasswordSharingPrincipal() {
		String uuid = getPasswordSharingPrincipalUUID();
		IPrincipal p = null;
		// Unlike the entitled principal, the stub is returned as the stub object itself;
		// getResolvedPasswordSharingPrincipal does the mapping to the owner.
		if (CurrentESSOUserTO.isCurrentUserUUID(uuid))
			p = CurrentESSOUser.getInstance();
		else
			p = (IPrincipal) getObjectByUUID(uuid);
		return p;
	}

	@Override
	public IESSOResource getPasswordSharingResource() {
		String uuid = getPasswordSharingResourceUUID();
		if (CurrentESSOApplicationTO.isCurrentAppUUID(uuid))
			return CurrentESSOApplication.getInstance();
		return ESSORepository.getInstance().getCachedESSOResource(uuid);
	}

	/**
	 * @return the entitled principal UUID; the current user stub is replaced by the owner's UUID
	 */
	public String getEntitledPrincipalUUID() {
		// Falls back to the legacy key for JSON that has not passed through the migrating
		// constructor; optString yields an empty string for a missing key.
		String uuid = json.optString(sEntitledPrincipal);

		if (uuid == null || uuid.length()==0)
			// Not found - fall back to the older key
			uuid = json.optString(sEntitledPrincipal_old); 
		
		// Example: with owner U and EP holding the stub UUID, U's UUID is returned, undoing the
		// substitution made at construction or merge.
		if (CurrentESSOUserTO.isCurrentUserUUID(uuid)) {
			// replace current to owner principal
			uuid = owner.getUUID();
		}
		return uuid;
	}

	private String getEntitledResourceUUID() {
		// Comes from the transient object, not the JSON, so merge cannot change it.
		return entitledESSOApp.getUUID();
	}

	private String getPasswordSharingPrincipalUUID() {
		String uuid = json.optString(sPasswordSharingPrincipal);
		if (uuid==null || uuid.length()==0)
			// Not found - fall back to the older key
			uuid = json.optString(sPasswordSharingPrincipal_old);
		return uuid;
	}

	private String getPasswordSharingResourceUUID() {
		String uuid = json.optString(sPasswordSharingResource);
		if (uuid==null || uuid.length()==0)
			// Not found - fall back to the older key
			uuid = json.optString(sPasswordSharingResource_old);
		return uuid;
	}

	@Override
	public JSONObject getJSON() {
		// Returns the live object, so changes made by the caller alter this entitlement.
		return json;
	}

	@Override
	public void setJSON(JSONObject json) {
		this.json = json;
	}

	// =================================================
	// Object Linking & Linking Treatment
	// =================================================
	/**
	 * Resolves the current user stub to the owner and loads the complete principal if needed.
	 */
	public IPrincipal getResolvedPasswordSharingPrincipal() {
		IPrincipal p = getPasswordSharingPrincipal();
		// Identity comparison works because getPasswordSharingPrincipal returns the singleton
		// instance itself for the stub UUID.
		if (p == CurrentESSOUser.getInstance()) {
			p = owner;
		}

		// A principal obtained here may be incomplete, so it is replaced by the complete object
		// before callers such as getESSOAttributeStorages use it.
		if (p != null && !p.isComplete()) {
			p = (IPrincipal) QueryUtil.getCompleteObject(p);
		}

		return p;
	}

	/**
	 * Resolves the current application stub to the entitled resource.
	 */
	public IESSOResource getResolvedPasswordSharingResource() {
		IESSOResource result = getPasswordSharingResource();
		// Same identity check as for the principal: the stub object means the entitled application
		// itself.
		if (result == CurrentESSOApplication.getInstance()) {
			result = getEntitledResource();
		}

		return result;
	}

	/**
	 * @caution: includes user's 'me' entitlement
	 */
	public Collection<IESSOAttributeStorage> getESSOAttributeStorages() {
		Collection<IESSOAttributeStorage> result = new ArrayList<IESSOAttributeStorage>();
		IPrincipal prn = getResolvedPasswordSharingPrincipal();
		// An unresolvable principal yields an empty list rather than null; at most one storage is
		// ever added.
		if (prn == null) {
			return result;
		}

		IESSOResource pwdSharingResource = getResolvedPasswordSharingResource();

		if (pwdSharingResource instanceof ESSOApplicationGroup) {
			ESSOApplicationGroup appgrp = (ESSOApplicationGroup)pwdSharingResource;
			pwdSharingResource = appgrp;
		}

		if (pwdSharingResource==null) {
System.err.println("WARN Esso pwd shar rsc is null for " + getPasswordSharingResourceUUID());
			return result;
		}

		// The storage is looked up on the sharing principal for the pair of entitled resource and
		// sharing resource; for a user's own entitlement these are the owner and the entitled
		// application.
		ESSOAttributeStorage stor2 = prn.getESSOAttributeStorage(getEntitledResource(), pwdSharingResource);
		result.add(stor2);

		return result;
	}

	public void setUso4LinkToAppId(String linkto) {
	}
	public String getUso4LinkToAppId() {
		// Read from the JSON key $LINKTO; an absent key gives an empty string.
		return json.optString("$LINKTO");
	}

	// =================================================
	// internal usages
	// =================================================
	private boolean isUserEntitlement(String entitledPrincipalUUID) {
		// True only for a User owner entitled to itself; for other principals the explicit UUID is
		// kept.
		return owner.getObjectClass()==EnumConstant.ObjectClass.User &&
				entitledPrincipalUUID.equals(owner.getUUID());
	}
	private void setEntitledPrincipalUUID(String entitledPrincipalUUID) {
		// Applies the same rule as the constructor, so merged data stores the stub for a
		// self-entitlement and getEntitledPrincipalUUID maps it back.
		if (isUserEntitlement(entitledPrincipalUUID))
			entitledPrincipalUUID = CurrentESSOUser.getInstance().getUUID();

		JSONUtil.put(json, sEntitledPrincipal, entitledPrincipalUUID);
	}

	private void setEntitledResourceUUID(String entitledResourceUUID) {
		// immutable / NO-OP
	}

	private void setPasswordSharingPrincipalUUID(String passwordSharingPrincipalUUID) {
		JSONUtil.put(json, sPasswordSharingPrincipal, passwordSharingPrincipalUUID);
	}

	private void setPasswordSharingResourceUUID(String passwordSharingResourceUUID) {
		JSONUtil.put(json, sPasswordSharingResource, passwordSharingResourceUUID);
	}

	// =================================================
	// Value Object Translator
	@Override
	public ESSOResourceEntitlementTO toResourceEntitlementTO() {
		IESSOResource res = getEntitledResource();
		// Without a resolvable entitled resource no transfer object is built and callers get null.
		if (res == null) {
			return null;
		}

		// The unresolved sharing resource is used, so a current-application stub is exported as
		// the stub, not as the entitled application.
		IESSOResource ressharing = getPasswordSharingResource();
		ESSOResourceTO passwordSharingResourceTO = ressharing != null ? ressharing.toESSOResourceTO() : null;

		Collection<ESSOAttributeStorageTO> storageTO;
		storageTO = new ArrayList<ESSOAttributeStorageTO>();

		for (IESSOAttributeStorage storage : getESSOAttributeStorages()) {
			storageTO.add(storage.toESSOAttributeStorageTO());
		}

		// fill
		String prnUUID = getEntitledPrincipalUUID();
		String prnId = null;
		EnumConstant.ObjectClass prnClass = null;
		String resUUID = getEntitledResourceUUID();
		String resId = null;
		EnumConstant.ObjectClass resClass = null;

		IPrincipal prn = getEntitledPrincipal();
		IPrincipal sharingPrn = getPasswordSharingPrincipal();
		if (prn != null) {
			prnId = prn.getId();
			prnClass = prn.getObjectClass();
		}
		resId = res.getId();
		resClass = res.getObjectClass();

		// When the sharing principal cannot be resolved, its raw stored UUID is still exported so
		// the reference is not lost.
		return new ESSOResourceEntitlementTO(
				// entitled prn: must have uuid
				prnUUID, prnId, prnClass,
				// resource entitled
				resUUID, resId, resClass,
				// sharing principal
				(sharingPrn != null ? sharingPrn.getUUID() : getPasswordSharingPrincipalUUID()),
				(sharingPrn != null ? sharingPrn.getId() : null),
								(sharingPrn != null ? sharingPrn.getObjectClass() : null),
				// pwd sharing resource - may be missing
				(passwordSharingResourceTO != null ? passwordSharingResourceTO.getUUID() : null),
				(passwordSharingResourceTO != null ? passwordSharingResourceTO.getId() : null),
				(passwordSharingResourceTO != null ? passwordSharingResourceTO.getObjectClass() : null),
				// uso
				getUso4LinkToAppId(),
				// esso stor collection
				storageTO
			);
	}

	public void merge(ITransferObject to) {
		merge(to, null, null);
	}

	public void merge(ITransferObject to,Map<String, String> params, Map<String,Object> cachedObjects) {

		// Anything other than an ESSOResourceEntitlementTO, including null, is rejected with
		// IllegalArgumentException.
		if (!(to instanceof ESSOResourceEntitlementTO)) {
			throw new IllegalArgumentException(
					"Failed to merge TO to object, since TO is not " + ESSOResourceEntitlementTO.class.getName());
		}

		ESSOResourceEntitlementTO entitlementTO = (ESSOResourceEntitlementTO) to;

		// The entitled-resource setter changes nothing, so only the sharing resource, the entitled
		// principal and the sharing principal UUIDs are copied; params and cachedObjects are not
		// read.
		setEntitledResourceUUID(entitlementTO.getEntitledResourceUUID());
		setPasswordSharingResourceUUID(entitlementTO.getPasswordSharingResourceUUID());

		setEntitledPrincipalUUID(entitlementTO.getEntitledPrincipalUUID());
		setPasswordSharingPrincipalUUID(entitlementTO.getPasswordSharingPrincipalUUID());
	}

	public ITransferObject toTO() {
		return toResourceEntitlementTO();
	}

	@Override
	public boolean equalsTO(ESSOResourceEntitlementTO to) {
		// The entitled principal is compared with the stub already mapped to the owner, while the
		// sharing fields are compared as the raw stored UUIDs, plus the $LINKTO value.
		return TypeUtil.stringEqual(to.getEntitledPrincipalUUID(), getEntitledPrincipalUUID()) &&
				TypeUtil.stringEqual(to.getEntitledResourceUUID(), getEntitledResourceUUID()) &&

				TypeUtil.stringEqual(to.getPasswordSharingPrincipalUUID(), getPasswordSharingPrincipalUUID()) &&
				TypeUtil.stringEqual(to.getPasswordSharingResourceUUID(), getPasswordSharingResourceUUID()) &&
				TypeUtil.stringEqual(to.getUso4LinkToAppId(), getUso4LinkToAppId());
	}

}
