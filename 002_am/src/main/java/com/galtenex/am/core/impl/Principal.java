/*
 * Holds the stored authorization and single-sign-on data of a user or group and keeps every part
 * in JSON-valued attributes. Admin privileges sit in one object keyed by role UUID, application
 * roles and SAML application grants sit in arrays under root keys, ESSO entitlements sit in an
 * attribute-backed object keyed by resource id, and per-resource ESSO attribute storage sits in a
 * nested object. The setters rewrite those blobs and also record each change in added, modified
 * and removed maps that callers read through the getters. merge(PrincipalTO) reconciles all of
 * these against an incoming transfer object, and toBaseObjectTO builds the reverse view. The
 * nested Privilege wraps one role assignment and remembers old values so getModifiedFields can
 * describe what changed.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditablePrincipal;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasModifiedFields;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.IAccessRestriction;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.RoleRepository;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.esso.AM4USOCompatIssues;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOAttributeStorage;
import com.galtenex.am.core.esso.ESSORepository;
import com.galtenex.am.core.esso.ESSOResource;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IESSOAttributeStorage;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.ApplicationPrivilegeInfoBean;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOResourceEntitlementTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.dto.bean.PrincipalInfoBean;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.RightBean;
import com.galtenex.am.dto.bean.RightInfoBean;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.ModifiedFieldUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Principal extends BaseObject implements IEditablePrincipal {

	/**
	 * Returns p itself when it is already complete; otherwise asks the server's query service,
	 * under the server session, for the fully loaded object and returns that instead, so callers
	 * must use the returned reference and not the argument.
	 */
	static IPrincipal getComplete(IPrincipal p) {
		if ( p.isComplete() )
			return p;
		p = (IPrincipal) J2seServerContext.getInstance().getQueryService().getCompleteObject(
			J2seServerContext.getInstance().getServerSession(),
			p,
			null, null
			);
		return p;
	}
	
	/**
	 * Own entitlements are searched first, so a resource granted both directly and through a group
	 * resolves to the direct entitlement. The match is on the entitled resource's id, and null is
	 * returned only when neither list has that id.
	 */
	@Override
	public ESSOResourceEntitlement getAM4CompatibleFirstESSOEntitlement(String appId) {
		for ( Iterator<ESSOResourceEntitlement> iter = getESSOEntitlements().iterator(); iter.hasNext(); ) {
			ESSOResourceEntitlement ent = iter.next();
			if ( ent.getEntitledResource().getId().equals(appId) )
				return ent;
		}
		// Passed to getGroupESSOEntitlements, which builds entitlements from the group entitlement
		// cache of each direct group.
		boolean useDirtyGroups = false;
		for ( Iterator<ESSOResourceEntitlement> iter = getGroupESSOEntitlements(useDirtyGroups).iterator(); iter.hasNext(); ) {
			ESSOResourceEntitlement ent = iter.next();
			if ( ent.getEntitledResource().getId().equals(appId) )
				return ent;
		}
		return null;
	}
	
	/**
	 * Builds the storage in layers, and each later layer overwrites keys set by an earlier one:
	 * attribute defaults of the entitled application, then values stored for the password-sharing
	 * resource, then the sharing version stamp, then this principal's own values when a group
	 * takes part in the sharing. Both resources must be non-null.
	 */
	@Override
	public ESSOAttributeStorage getESSOAttributeStorage(final IESSOResource entitledEssoResource, final IESSOResource resolvedPwdSharingResource)
	{
		Preconditions.ensureParametersNotNull(entitledEssoResource, resolvedPwdSharingResource);

		final IPrincipal resolvedPrincipal;

		// An existing principal that is only partly loaded is swapped for the copy held in
		// UserRepository's short-lived cache under this UUID; new or complete principals are read
		// directly.
		if ( !isNew() && !isComplete() ) {
			if ( logger.isTraceEnabled() )
				logger.trace("Get resolvedPrincipal from short-lived cache");
			resolvedPrincipal = UserRepository.getPrincipalByShortLiveCache(getUUID());
		} else {
			if ( logger.isTraceEnabled() )
				logger.trace("Get resolvedPrincipal from itself");
			resolvedPrincipal = this;
		}
		
		// The storage is keyed by the entitled resource's UUID even when its values come from the
		// sharing resource.
		final ESSOAttributeStorage result = new ESSOAttributeStorage(entitledEssoResource.getUUID());
		
		// Only application resources carry principal application attribute definitions here, and
		// their defaults go in first so stored values can replace them.
		if ( entitledEssoResource instanceof IESSOApplication )
			injectAM4StylePrnAppAttrsDefWithDefaultValue((IESSOApplication) entitledEssoResource, result);
		
		final JSONObject json = resolvedPrincipal.getAttributeJSONValue(IUser._DEF_ESSOAttributeStorage.getName());
		
		// Without any storage attribute there are no stored values and no store version stamp, but
		// the own-attribute merge below still runs.
		if ( json != null ) {
			// The inner object is looked up by the sharing resource's id, not the entitled one,
			// which is how values are shared across resources.
			JSONObject innerJSON = json.optJSONObject(resolvedPwdSharingResource.getId());
			if ( innerJSON != null ) 
				for ( Iterator keys = innerJSON.keys(); keys.hasNext(); ) {
					String key = (String) keys.next();
					result.setAttribute(key, innerJSON.optString(key));
				}
			// The stamp is written whenever the storage attribute exists, even if it has no entry
			// for this resource.
			setPasswordSharingPSEVersion(result, resolvedPrincipal, resolvedPwdSharingResource);
		}
		
		// Runs last so this principal's own values replace those read from the shared storage.
		mergeNonProfileAttrs(resolvedPrincipal, entitledEssoResource, resolvedPwdSharingResource, result);
		
		return result;
	}
	
	/**
	 * When sharing through a group (user with group, or application with application group), merges this
	 * principal's own stored attributes of the entitled resource into the storage. The "%pse.version" is
	 * bumped above both versions, profiled attributes are skipped.
	 */
	private void mergeNonProfileAttrs(final IPrincipal resolvedPwdSharingPrn, 
			final IESSOResource entitledResource, 
			final IESSOResource resolvedPwdSharingResource,
			final ESSOAttributeStorage sto) {
		// User-group sharing means this object is a user while the resolved sharing principal is a
		// group.
		final boolean userGrpSharing = getObjectClass()==EnumConstant.ObjectClass.User && resolvedPwdSharingPrn.getObjectClass()==EnumConstant.ObjectClass.Group;
		final boolean appGrpSharing = resolvedPwdSharingResource.getObjectClass()==EnumConstant.ObjectClass.ESSOApplicationGroup 
				&& entitledResource.getObjectClass()==EnumConstant.ObjectClass.ESSOApplication;
		if ( userGrpSharing || appGrpSharing ) {
			// Reads this principal's own storage, not that of the resolved sharing principal.
			final JSONObject essoStorage = getAttributeJSONValue(IUser._DEF_ESSOAttributeStorage.getName());
			if ( essoStorage != null ) {
				// Own values are kept under the entitled resource's id, not the sharing
				// resource's.
				final JSONObject j = essoStorage.optJSONObject(entitledResource.getId());
				if ( j != null ) {
					for ( final Iterator kk = j.keys(); kk.hasNext(); ) {
						final String k = (String)kk.next();
						// The version must rise above both sources so the merged result counts as
						// newer. Example: storage holds "4" and the own entry holds "7", so max(7,
						// 4) + 1 gives "8"; with no "%pse.version" in storage pv1 stays 0 and an
						// own "2" becomes "3". Both parses pass 0 as the fallback value.
						if ( k.equals("%pse.version") ) {
							int pv1=0;
							final String psever1=sto.getAttributeStringValue("%pse.version");
							if ( psever1!=null ) {
								pv1 = TypeUtil.parseInt(psever1, 0);
							}
							int pv2 = TypeUtil.parseInt(j.optString(k), 0);
							pv2 = Math.max(pv2, pv1)+1;
							sto.setAttribute(k, String.valueOf(pv2));
						} else if(AM4USOCompatIssues.ProfiledAttributeSharing.isProfiledAttribute(k)) {
							// profiled attributes are skipped
						} else {
							// Any other own value replaces the value of the same key that came
							// from the shared storage.
							sto.setAttribute(k, j.optString(k));
						}
					}
				}
			}
		}
	}
	

	/**
	 * pseid = md5digest(pwdSharingPrn UUID + ' ' + pwdSharingResource UUID)
	 * storev= String(HexBinEncode(pseid))
	 */
	private void setPasswordSharingPSEVersion(ESSOAttributeStorage s, IPrincipal pwdSharingPrn, IESSOResource pwdSharingResource) {
		// The input joins the sharing principal's UUID and the sharing resource's UUID with one
		// space, so the stamp depends only on that pair and changes when either side of the
		// sharing changes.
		final byte[] pseid = CryptoUtil.md5Digest(pwdSharingPrn.getUUID() + ' ' + pwdSharingResource.getUUID());
		// The hex-encoded digest bytes become a String using the platform default charset.
		s.setAttribute("%pse.store.version", new String(HexBin.encode(pseid)));
		if ( logger.isTraceEnabled() ) 
			logger.trace("Setting pse sharing version for " + getId() + ": %pse.store.version=" + s.getAttributeStringValue("%pse.store.version") +", pwdSharingPrn="+pwdSharingPrn.getId()+", pwdSharingRes="+pwdSharingResource.getId());
	}

	/**
	 * Only definitions with a non-null default are written, and they are keyed by the attribute's
	 * own name rather than the map key.
	 */
	private void injectAM4StylePrnAppAttrsDefWithDefaultValue(IESSOApplication entitledEssoResource, ESSOAttributeStorage result) {
		/* AC4 style attr definitions with their default values
		 */
		Map<String, IPrincipalApplicationAttribute> m = entitledEssoResource.getPrincipalApplicationAttributes();
		for ( Iterator<String> ii = m.keySet().iterator(); ii.hasNext(); ) {
			String nam = ii.next();
			IPrincipalApplicationAttribute a = m.get(nam);
			if ( a.getDefaultValue() != null )
				result.setAttribute(a.getName(), a.getDefaultValue());
		}
	}

	/**
	 * Stores the given attributes under the resource id in this principal's ESSO attribute storage.
	 */
	@Override
	public void setESSOStorageAttributes(IESSOResource resolvedPwdSharingResource, Map<String, String> attributes) {
		// Writes always go to this principal, never to a principal it shares passwords with.
		final IPrincipal resolvedPrincipal = this;
		
		JSONObject json = resolvedPrincipal.getAttributeJSONValue(IUser._DEF_ESSOAttributeStorage.getName());
		// A principal without storage gets a fresh outer object, and a resource without an entry
		// gets a fresh inner object.
		if ( json == null ) json = new JSONObject();
		JSONObject jattr = json.optJSONObject(resolvedPwdSharingResource.getId());
		if ( jattr == null ) {
			jattr = new JSONObject();
			JSONUtil.put(json, resolvedPwdSharingResource.getId(), jattr);
		}
		for ( Iterator<String> anams = attributes.keySet().iterator(); anams.hasNext(); ) {
			final String nam = anams.next();
			// Keys in the map replace stored keys of the same name, and other stored keys for the
			// resource stay as they were.
			JSONUtil.put(jattr, nam, attributes.get(nam));
		}
		// The whole outer object is written back through setAttribute so the attribute change is
		// recorded on this principal.
		resolvedPrincipal.setAttribute(IUser._DEF_ESSOAttributeStorage.getName(), json);
	}

	/**
	 * Wraps one role assignment as a JSON object with keys such as role, conditions, workflowId,
	 * startTime, endTime, group and segment UUID lists, delegationType, userStoreUUIDs and
	 * customObjectClassUUIDs. Setters for times, delegation type, segments, user stores and custom
	 * objects also keep the previous value and set a flag. These private flags are only ever set
	 * to true, so getModifiedFields reports every such change made since this wrapper was created.
	 */
	public static class Privilege implements IPrincipal.IPrivilege, IWrappedJSONObject, IHasModifiedFields {
		private JSONObject json = new JSONObject();
		private Principal owner;
		/**
		 * Holds the value from just before the latest change, not the first one: setting A to B
		 * and then B to C leaves C here.
		 */
		private Date oldStartTime;
		private Date oldEndTime;
		private String oldDelegationType;
		private boolean isUserStoresModified = false;
		private boolean isSegmentsModified = false;
		private boolean isStartTimeModified = false;
		private boolean isEndTimeModified = false;
		private boolean isDelegationTypeModified = false;
		private boolean isCustomObjectsModified = false;
		/**
		 * The old and new lists hold readable ids resolved from UUIDs and are used only for the
		 * audit text of getModifiedFields.
		 */
		private List<String> oldUserStoreIds;
		private List<String> newUserStoreIds;
		private List<String> oldSegmentIds;
		private List<String> newSegmentIds;
		private List<String> oldCustomObjectClassIds;
		private List<String> newCustomObjectClassIds;

		private List<String> customObjectClassUUIDs;
		
		/**
		 * Wraps the given JSON object itself, so edits through this wrapper change the object
		 * passed in; null gives an empty object.
		 */
		private Privilege(Principal owner, JSONObject j) {
			if ( j!= null )
				json = j;
			this.owner = owner;	
		}
	
		/**
		 * A new assignment whose JSON holds only the role UUID until other setters fill it.
		 */
		public Privilege(Principal owner, IRole role) {
			this.owner = owner;
			JSONUtil.put(json, "role", role.getUUID());
		}
		
		/**
		 * Both condition setters write the same "conditions" key; this one stores the UUIDs of the
		 * given restriction objects.
		 */
		public void setConditions(List<IAccessRestriction> conds) {
			JSONUtil.put(json, "conditions", JSONUtil.toJSONArrayOfUUIDs(conds));
		}
		public void setConditionUUIDs(List<String> condUUIDs){
			JSONUtil.put(json, "conditions", JSONUtil.toJSONArray(condUUIDs));
		}
		
		@Override
		public IRole getRole() {
			// A missing role key gives an empty string, and the role is then looked up only in
			// RoleRepository's cache.
			String roleUUID = json.optString("role");
			return RoleRepository.getInstance().getCachedRoleByUUID(roleUUID);
		}

		@Override
		public IPrincipal getOwner() {
			return owner;
		}

		@Override
		public String getWorkflowId() {
			return json.optString("workflowId");
		}

		public void setWorkflowId(String id) {
			JSONUtil.put(json, "workflowId", id);
		}
		
		@Override
		public Date getStartTime() {
			return JSONUtil.optDate(json, "startTime");
		}

		/**
		 * A change is recorded when a non-null old time differs from t, t being null included, or
		 * when there was no old time and t is non-null; in the latter case the old value is kept
		 * as null. Setting the same time again leaves the flag as it was. The JSON is written in
		 * every case.
		 */
		public void setStartTime(Date t) {
			Date oldValue = getStartTime();
			if ( oldValue != null ) {
				if ( !oldValue.equals(t) ) {
					setOldStartTime(oldValue);
					isStartTimeModified = true;
				}
			} else if ( t != null ){
				if ( !t.equals(oldValue)) {
					setOldStartTime(null);
					isStartTimeModified = true;
				}
			}
			JSONUtil.put(json, "startTime", t);
		}
		
		private void setOldStartTime(Date oldStartTime) {
			this.oldStartTime = oldStartTime;
		}

		private Date getOldStartTime() {
			return oldStartTime;
		}

		@Override
		public Date getEndTime() {
			return JSONUtil.optDate(json, "endTime");
		}

		/**
		 * Uses the same change rules as setStartTime, applied to the "endTime" key.
		 */
		public void setEndTime(Date t) {
			Date oldValue = getEndTime();
			if ( oldValue != null ) {
				if ( !oldValue.equals(t) ) {
					setOldEndTime(oldValue);
					isEndTimeModified = true;
				}
			} else if ( t != null ){
				if ( !t.equals(oldValue)) {
					isEndTimeModified = true;
					setOldEndTime(null);
				}
			}
			JSONUtil.put(json, "endTime", t);
		}
		
		private void setOldEndTime(Date oldEndTime) {
			this.oldEndTime = oldEndTime;
		}

		private Date getOldEndTime() {
			return oldEndTime;
		}

		@Override
		public List<String> getTokenGroupUUIDs() {
			return JSONUtil.toStringList(json.optJSONArray("tokenGroupUUIDs"));
		}

		/**
		 * Null removes the key instead of storing a null value, so the getter reads it as absent.
		 */
		public void setTokenGroupUUIDs(List<String> uuids) {
			if ( uuids == null )
				json.remove("tokenGroupUUIDs");
			else
				JSONUtil.put(json, "tokenGroupUUIDs", JSONUtil.toJSONArray(uuids));
		}
		
		@Override
		public List<String> getUserGroupUUIDs() {
			return JSONUtil.toStringList(json.optJSONArray("userGroupUUIDs"));
		}

		public void setUserGroupUUIDs(List<String> uuids) {
			if ( uuids == null )
				json.remove("userGroupUUIDs");
			else
				JSONUtil.put(json, "userGroupUUIDs", JSONUtil.toJSONArray(uuids));
		}
		
		/**
		 * Each stored condition UUID is resolved through the owner's cached object repository,
		 * keeping the stored order.
		 */
		public List<IAccessRestriction> getConditions() {
			List<IAccessRestriction> cc = new ArrayList<IAccessRestriction>();
			JSONArray arr = json.optJSONArray("conditions");
			for ( int i = 0; arr != null && i < arr.length(); ++i )
				cc.add((IAccessRestriction)(owner.getBaseServerContext().getCachedObjectRepository().getObjectByUUID(arr.optString(i))));
			return cc;
		}
		
		/**
		 * A missing or empty value reads as the OwnPlusDelegate constant's string, so callers
		 * never see an empty delegation type.
		 */
		@Override
		public String getDelegationType() {
			String value = json.optString("delegationType");
			if ( value == null || value.length() <= 0) {
				return EnumConstant.DelegationType.OwnPlusDelegate.toString();
			}
			return value;
		}

		/**
		 * The old value comes from getDelegationType and therefore already includes the default.
		 * Example: with nothing stored, setting the OwnPlusDelegate string counts as no change,
		 * while setting null marks a change whose old value is that default string.
		 */
		public void setDelegationType(String delegationType) {
			String oldValue = getDelegationType();
			if ( oldValue != null ) {
				if ( !oldValue.equals(delegationType) ) {
					setOldDelegationType(oldValue);
					isDelegationTypeModified = true;
				}
			} else if ( delegationType != null ){
				if ( !delegationType.equals(oldValue)) {
					setOldDelegationType(null);
					isDelegationTypeModified = true;
				}
			}
			JSONUtil.put(json, "delegationType", delegationType);
		}
		
		private void setOldDelegationType(String oldDelegationType) {
			this.oldDelegationType = oldDelegationType;
		}
		
		private String getOldDelegationType() {
			return oldDelegationType;
		}
		
		@Override
		public List<String> getSegmentUUIDs() {
			return JSONUtil.toStringList(json.optJSONArray("segmentUUIDs"));
		}

		/**
		 * Compares the stored list with the new one using List.equals, which depends on order: [a,
		 * b] against [b, a] counts as a change. Setting null when no segments are stored also
		 * counts as a change, because an empty list never equals null. On a change the old UUIDs
		 * are resolved to ids, and the new ones only when the list is non-empty.
		 */
		public void setSegmentUUIDs(List<String> uuids) {
			List<String> oldValue = new ArrayList<String>();
			List<String> list = getSegmentUUIDs();
			if (list != null){
				oldValue.addAll(list);
				list.clear();
			}
			if ( oldValue != null) {
				if (!oldValue.equals(uuids)) {
					setOldSegmentIds(oldValue);
					if (uuids != null && uuids.size() > 0) {
						setNewSegmentIds(uuids);
					}
					isSegmentsModified = true;
				}
			}
			if ( uuids == null )
				json.remove("segmentUUIDs");
			else
				JSONUtil.put(json, "segmentUUIDs", JSONUtil.toJSONArray(uuids));
		}

		private void setOldSegmentIds(List<String> oldSegmentUUIDs) {
			oldSegmentIds = getIdsByUUIDsAndObjectClass(EnumConstant.ObjectClass.Segment, oldSegmentUUIDs);
		}
		
		private List<String> getOldSegmentIds() {
			return oldSegmentIds;
		}

		private void setNewSegmentIds(List<String> newSegmentUUIDs) {
			newSegmentIds = getIdsByUUIDsAndObjectClass(EnumConstant.ObjectClass.Segment,  newSegmentUUIDs);
		}
		
		private List<String> getNewSegmentIds() {
			return newSegmentIds;
		}

		@Override
		public List<String> getUserStoreUUIDs() {
			return JSONUtil.toStringList(json.optJSONArray("userStoreUUIDs"));
		}

		/**
		 * Uses the same change rules as setSegmentUUIDs, applied to user stores.
		 */
		public void setUserStoreUUIDs(List<String> uuids) {
			List<String> oldValue = new ArrayList<String>();
			List<String> list = getUserStoreUUIDs();
			if (list != null){
				oldValue.addAll(list);
				list.clear();
			}
			if ( oldValue != null) {
				if (!oldValue.equals(uuids)) {
					setOldUserStoreIds(oldValue);
					if (uuids != null && uuids.size() > 0) {
						setNewUserStoreIds(uuids);
					}
					isUserStoresModified = true;
				}
			}
			if ( uuids == null )
				json.remove("userStoreUUIDs");
			else
				JSONUtil.put(json, "userStoreUUIDs", JSONUtil.toJSONArray(uuids));
		}

		private void setOldUserStoreIds(List<String> oldUserStoreUUIDs) {
			oldUserStoreIds = getIdsByUUIDsAndObjectClass(EnumConstant.ObjectClass.UserStore, oldUserStoreUUIDs);
			
		}
		
		private List<String> getOldUserStoreIds() {
			return oldUserStoreIds;
		}

		private void setNewUserStoreIds(List<String> newUserStoreUUIDs) {
			newUserStoreIds = getIdsByUUIDsAndObjectClass(EnumConstant.ObjectClass.UserStore, newUserStoreUUIDs);
		}
		
		private List<String> getNewUserStoreIds() {
			return newUserStoreIds;
		}
		
		/**
		 * Resolves each UUID to its id through the cached object repository for the given class,
		 * keeping order and count.
		 */
		private List<String> getIdsByUUIDsAndObjectClass(EnumConstant.ObjectClass objectClass, List<String> uuids) {
			 List<String> ids = new ArrayList<String>();
			 for (String uuid : uuids) {
				String id = J2seServerContext.getInstance().getCachedObjectRepository().getId(objectClass, uuid);
				ids.add(id);
			 }
			return ids;
		}
		
		/**
		 * Turns "Class:uuid" entries into "Class:id" and keeps any other entry as it is. Example:
		 * "Segment:abc" becomes "Segment:" followed by the id found for abc; "Segment:abc:x" also
		 * uses only the first two parts. A class name that is not an ObjectClass constant makes
		 * valueOf throw IllegalArgumentException.
		 */
		private List<String> getObjectClassIdsByObjectClassUUIDs( List<String> objectClassUUIDs) {
			List<String> ids = new ArrayList<String>();
			for (String objectClassUUID : objectClassUUIDs) {
				String[] strArry = objectClassUUID.split(":");
				if (strArry != null && strArry.length > 1) {
					String objectClass = strArry[0];
					String uuid = strArry[1];
					String id = J2seServerContext.getInstance().getCachedObjectRepository().
							getId(EnumConstant.ObjectClass.valueOf(objectClass), uuid);
					StringBuilder idStrBuilder = new StringBuilder(objectClass);
					idStrBuilder.append(":").append(id);
					ids.add(idStrBuilder.toString());
					
				} else {
					// not in "objectClass:uuid" form, kept as is
					ids.add(objectClassUUID);
				}
			}
			return ids;
		}
		
		/**
		 * Copies every stored field into a transfer object; conditions are resolved to objects and
		 * then collected back into UUIDs. The role must resolve to a non-null role because its
		 * UUID is read directly.
		 */
		public PrivilegeTO toTO() {
			PrivilegeTO rto = new PrivilegeTO();
			rto.setOwnerUUID(getOwner().getUUID());
			rto.setRoleUUID(getRole().getUUID());
			rto.setStartTime(getStartTime());
			rto.setEndTime(getEndTime());
			rto.setWorkflowId(getWorkflowId());
			rto.setTokenGroupUUIDs(getTokenGroupUUIDs());
			rto.setUserGroupUUIDs(getUserGroupUUIDs());
			rto.setConditionUUIDs(JSONUtil.collectUUIDList(getConditions()));
			rto.setSegmentUUIDs(getSegmentUUIDs());
			rto.setDelegationType(getDelegationType());
			rto.setUserStoreUUIDs(getUserStoreUUIDs());
			rto.setCustomObjectClassUUIDs(getCustomObjectClassUUIDs());
			return rto;
		}
		
		/**
		 * Goes through the setters so the change tracking records the differences; role and owner
		 * are not taken from p.
		 */
		public void merge(PrivilegeTO p) {
			setStartTime(p.getStartTime());
			setEndTime(p.getEndTime());
			setWorkflowId(p.getWorkflowId());
			setUserGroupUUIDs(p.getUserGroupUUIDs());
			setTokenGroupUUIDs(p.getTokenGroupUUIDs());
			setConditionUUIDs(p.getConditionUUIDs());
			setSegmentUUIDs(p.getSegmentUUIDs());
			setDelegationType(p.getDelegationType());
			setUserStoreUUIDs(p.getUserStoreUUIDs());
			setCustomObjectClassUUIDs(p.getCustomObjectClassUUIDs());
		}
		
		//
		// Implements IWrappedJSONObject
		//
		public JSONObject getJSON() {
			return json;
		}
		/**
		 * Replaces the wrapped object as a whole without touching any change flag or old value.
		 */
		public void setJSON(JSONObject o) {
			json = o;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Privilege)) {
				return false;
			}
			// Two privileges are equal when their JSON objects are equal under JSONUtil.equals
			// with its flag set to true.
			return JSONUtil.equals(getJSON(), ((Privilege) obj).getJSON(), true);
		}


		/**
		 * Adds one entry for each flagged field that has a non-null old or new side, in the order
		 * delegation type, end time, start time, segments, user stores and custom objects, with
		 * the field label as the first argument.
		 */
		@Override
		public List<ModifiedFieldTO> getModifiedFields() {
			List<ModifiedFieldTO> modifiedFields = new ArrayList<ModifiedFieldTO>();
			if (isDelegationTypeModified && ( getOldDelegationType() != null || getDelegationType() != null )) {
				ModifiedFieldTO m1 = new ModifiedFieldTO("Delegation type", ModifiedFieldUtil.formatValue(getOldDelegationType()), ModifiedFieldUtil.formatValue(getDelegationType()));
				modifiedFields.add(m1);
			}			
			if( isEndTimeModified && ( getOldEndTime() != null || getEndTime() != null )) {
				ModifiedFieldTO m2 = new ModifiedFieldTO("End time", ModifiedFieldUtil.formatValue(getOldEndTime()), ModifiedFieldUtil.formatValue(getEndTime()));
				modifiedFields.add(m2);
			}
			
			if ( isStartTimeModified && ( getOldStartTime() != null || getStartTime() != null )) {
				ModifiedFieldTO m3 = new ModifiedFieldTO("Start time", ModifiedFieldUtil.formatValue(getOldStartTime()), ModifiedFieldUtil.formatValue(getStartTime()));
				modifiedFields.add(m3);
			}
			
			if ( isSegmentsModified && (getOldSegmentIds() != null || getNewSegmentIds() != null)) {
				ModifiedFieldTO m4 = new ModifiedFieldTO("Segment Ids", ModifiedFieldUtil.formatValue(getOldSegmentIds()), ModifiedFieldUtil.formatValue(getNewSegmentIds()));
				modifiedFields.add(m4);
			}
			
			if ( isUserStoresModified && (getOldUserStoreIds() != null || getNewUserStoreIds() != null)) {
				ModifiedFieldTO m5 = new ModifiedFieldTO("User store Ids", ModifiedFieldUtil.formatValue(getOldUserStoreIds()), ModifiedFieldUtil.formatValue(getNewUserStoreIds()));
				modifiedFields.add(m5);
			}
			
			if ( isCustomObjectsModified && (getOldCustomObjectClassIds() != null || getNewCustomObjectClassIds() != null) ) {
				ModifiedFieldTO m6 = new ModifiedFieldTO("Custom Object Object Class : Id", ModifiedFieldUtil.formatValue(getOldCustomObjectClassIds()), ModifiedFieldUtil.formatValue(getNewCustomObjectClassIds()));
				modifiedFields.add(m6);
			}
			
			return modifiedFields;
		}

		/**
		 * Uses the same change rules as setSegmentUUIDs, but the resolved ids keep their "Class:"
		 * prefix.
		 */
		public void setCustomObjectClassUUIDs(List<String> objectClsUUIDs) {
			List<String> oldValue = new ArrayList<String>();
			List<String> list = getCustomObjectClassUUIDs();
			if (list != null){
				oldValue.addAll(list);
				list.clear();
			}
			if ( oldValue != null) {
				if (! oldValue.equals(objectClsUUIDs) ) {
					setOldCustomObjectClassIds(oldValue);
					if (objectClsUUIDs != null && objectClsUUIDs.size() > 0) {
						setNewCustomObjectClassIds(objectClsUUIDs);
					}
					isCustomObjectsModified = true;
				}
			}
			if ( objectClsUUIDs == null )
				json.remove("customObjectClassUUIDs");
			else
				JSONUtil.put(json, "customObjectClassUUIDs", JSONUtil.toJSONArray(objectClsUUIDs));
		}
		
		@Override
		public List<String> getCustomObjectClassUUIDs() {
			return JSONUtil.toStringList(json.optJSONArray("customObjectClassUUIDs"));
		}

		private void setOldCustomObjectClassIds(List<String> oldCustomObjectClassUUIDs) {
			oldCustomObjectClassIds = getObjectClassIdsByObjectClassUUIDs(oldCustomObjectClassUUIDs);
		}

		private List<String> getOldCustomObjectClassIds() {
			return oldCustomObjectClassIds;
		}

		private void setNewCustomObjectClassIds(List<String> newCustomObjectClassUUIDs) {
			newCustomObjectClassIds = getObjectClassIdsByObjectClassUUIDs(newCustomObjectClassUUIDs);
		}
		
		private List<String> getNewCustomObjectClassIds() {
			return newCustomObjectClassIds;
		}
		
	}

	private static final long serialVersionUID = 1L;


	/**
	 * Records the given entitlement under appId without changing the stored entitlements.
	 */
	public void setModifiedESSOEntitlement(String appId, ESSOResourceEntitlement ess) {
		modifiedESSOEntitlements.put(appId, ess);
	}
	
	
	/**
	 * ESSO change maps are keyed by the entitled resource id. The added map holds the new
	 * entitlement, while changeESSOEntitlement and removeESSOEntitlement store the entitlement as
	 * read before the change.
	 */
	private final Map<String, ESSOResourceEntitlement> addedESSOEntitlements = new HashMap<String, ESSOResourceEntitlement>();
	private final Map<String, ESSOResourceEntitlement> modifiedESSOEntitlements = new HashMap<String, ESSOResourceEntitlement>();
	private final Map<String, ESSOResourceEntitlement> removedESSOEntitlements = new HashMap<String, ESSOResourceEntitlement>();
	
	/**
	 * Admin privilege change maps are keyed by role UUID and filled by setPrivilege.
	 */
	private final Map<String, IPrivilege> addedPrivileges = new HashMap<String, IPrivilege>();
	private final Map<String, IPrivilege> modifiedPrivileges = new HashMap<String, IPrivilege>();
	private final Map<String, IPrivilege> removedPrivileges = new HashMap<String, IPrivilege>();

	/**
	 * Application role change maps are keyed by the PrivilegeTO's role UUID and filled by
	 * setOwnApplicationRoles and merge.
	 */
	private final Map<String, PrivilegeTO> addedAppPrivileges = new HashMap<String, PrivilegeTO>();
	private final Map<String, PrivilegeTO> modifiedAppPrivileges = new HashMap<String, PrivilegeTO>();
	private final Map<String, PrivilegeTO> removedAppPrivileges = new HashMap<String, PrivilegeTO>();

	/**
	 * SAML application change maps are keyed by the stored entry's UUID and filled by
	 * setOwnSamlApplication and merge.
	 */
	private final Map<String, BaseObjectTO> addedSamlAppPrivileges = new HashMap<String, BaseObjectTO>();
	private final Map<String, BaseObjectTO> modifiedSamlAppPrivileges = new HashMap<String, BaseObjectTO>();
	private final Map<String, BaseObjectTO> removedSamlAppPrivileges = new HashMap<String, BaseObjectTO>();

	/**
	 * All these getters return the live maps, so a caller's edits change what is tracked.
	 */
	public Map<String, ESSOResourceEntitlement> getAddedESSOEntitlements() {
		return addedESSOEntitlements;
	}

	public Map<String, ESSOResourceEntitlement> getModifiedESSOEntitlements() {
		return modifiedESSOEntitlements;
	}

	public Map<String, ESSOResourceEntitlement> getRemovedESSOEntitlements() {
		return removedESSOEntitlements;
	}

	public Map<String, IPrivilege> getRemovedPrivileges() {
		return removedPrivileges;
	}

	public Map<String, IPrivilege> getAddedPrivileges() {
		return addedPrivileges;
	}

	public Map<String, IPrivilege> getModifiedPrivileges() {
		return modifiedPrivileges;
	}

	public Map<String, PrivilegeTO> getAddedApplicationPrivileges() {
		return addedAppPrivileges;
	}

	public Map<String, PrivilegeTO> getModifiedApplicationPrivileges() {
		return modifiedAppPrivileges;
	}

	public Map<String, PrivilegeTO> getRemovedApplicationPrivileges() {
		return removedAppPrivileges;
	}
	

	private void setPrivilegeBlob(JSONObject json) {
		setAttribute(Principal._DEF_Privileges.getName(), json, AttributeTO.DataType.JSON);
	}

	/**
	 * When the attribute is missing an empty object is created and written back, so even a read
	 * leaves this principal with the attribute set.
	 */
	private JSONObject getPrivilegeBlob() {
		JSONObject json = getAttributeJSONValue(Principal._DEF_Privileges.getName());
		if ( json == null ) {
			json = new JSONObject();
			setAttribute(Principal._DEF_Privileges.getName(), json, AttributeTO.DataType.JSON);
		}
		return json;
	}
	
	private void setAppRoleBlob(JSONObject json) {
		setAttribute(Principal._DEF_AppRoles.getName(), json, AttributeTO.DataType.JSON);
	}

	private JSONObject getAppRoleBlob() {
		JSONObject json = getAttributeJSONValue(Principal._DEF_AppRoles.getName());
		if ( json == null ) {
			json = new JSONObject();
			setAttribute(Principal._DEF_AppRoles.getName(), json, AttributeTO.DataType.JSON);
		}
		return json;
	}

	/**
	 * Application role entries are written with these short keys; toPrivilegeTO also accepts the
	 * longer names roleUUID, appUUID, start and end when reading.
	 */
	private static final String UAM_PRIV_ROLE_JSON_KEY = "1";
	private static final String UAM_PRIV_APP_UUID_JSON_KEY = "2";
	private static final String UAM_PRIV_START_TIME_JSON_KEY = "3";
	private static final String UAM_PRIV_END_TIME_JSON_KEY = "4";
	private static final String UAM_PRIV_JSON_ROOT_KEY = "privileges";

	/**
	 * Rebuilds a transfer object from one stored entry and resolves readable ids. With an
	 * application UUID the application is loaded and the role is searched among its local roles,
	 * giving fld_Role as the application id, '/', then the role id, for example "crm/approver".
	 * Without one the role is looked up on its own. When a lookup fails fld_Role stays null, and
	 * getExistingOwnApplicationRoles then drops the entry.
	 */
	private PrivilegeTO toPrivilegeTO(JSONObject o) {
		PrivilegeTO p = new PrivilegeTO();
		p.setRoleUUID(JSONUtil.optStringFromAnyKey(o, UAM_PRIV_ROLE_JSON_KEY, "roleUUID"));
		p.setApplicationUUID(JSONUtil.optStringFromAnyKey(o, UAM_PRIV_APP_UUID_JSON_KEY, "appUUID"));
		p.setOwnerUUID(getUUID());
		p.setStartTime(JSONUtil.optDateFromAnyKey(o, UAM_PRIV_START_TIME_JSON_KEY, "start"));
		p.setEndTime(JSONUtil.optDateFromAnyKey(o, UAM_PRIV_END_TIME_JSON_KEY, "end"));
		p.fld_Owner = getId();
		p.fld_Role = null;
		if ( p.getApplicationUUID()!=null && p.getApplicationUUID().length()>0 ) {
			final Application app = (Application) QueryUtil.getObject(p.getApplicationUUID(), true);
			if ( app != null ) {
				p.fld_App = app.getId();
				BaseObjectTO rol = UUIDUtil.getByUUID(app.getLocalRoles(), p.getRoleUUID());
				if ( rol != null ) {
					p.fld_Role = app.getId() + '/' + rol.getId();
				}
			}
		} else {
			IBaseObject role = QueryUtil.getObject(p.getRoleUUID(), false);
			if ( role != null )
				p.fld_Role = role.getId();
		}
		return p;
	}
	

	/**
	 * SAML entries are written with these keys under the "samlPriv" array; reading also accepts
	 * "uuid" and "id".
	 */
	private static final String SAML_APP_PRIV_SP_UUID_KEY = "SAML_1";
	private static final String SAML_APP_PRIV_SP_ID_KEY = "SAML_2";
	private static final String SAML_APP_PRIV_ROOT_KEY = "samlPriv";
	
	private void setSamlAppBlob(JSONObject json) {
		setAttribute(Principal._DEF_SamlAppPriv.getName(), json, AttributeTO.DataType.JSON);
	}
	
	private JSONObject getSamlAppBlob() {
		JSONObject json = getAttributeJSONValue(Principal._DEF_SamlAppPriv.getName());
		if ( json == null ) {
			json = new JSONObject();
			setAttribute(Principal._DEF_SamlAppPriv.getName(), json, AttributeTO.DataType.JSON);
		}
		return json;
	}
	
	
	/**
	 * The owner's id goes into discriminator1 so each entry stays tied to this principal.
	 */
	private BaseObjectTO toBaseObjectTO(JSONObject o) {
		BaseObjectTO p = new BaseObjectTO();
		p.setUUID(JSONUtil.optStringFromAnyKey(o, SAML_APP_PRIV_SP_UUID_KEY , "uuid"));
		p.setId(JSONUtil.optStringFromAnyKey(o, SAML_APP_PRIV_SP_ID_KEY , "id"));
		p.setDiscriminator1(getId());
		return p;
	}
	
	/**
	 * Array items that are not objects are skipped, and so are entries whose role could not be
	 * resolved.
	 */
	private List<PrivilegeTO> getExistingOwnApplicationRoles() {
		JSONObject json = getAppRoleBlob();
		ArrayList<PrivilegeTO> list = new ArrayList<PrivilegeTO>();
		JSONArray arr = json.optJSONArray(UAM_PRIV_JSON_ROOT_KEY);
		for ( int i = 0; arr != null && i < arr.length(); ++i ) {
			JSONObject o = arr.optJSONObject(i);
			if ( o != null ) {
				PrivilegeTO p = toPrivilegeTO(o);
				if ( p.fld_Role != null )
					list.add(p);
			}
		}
		return list;
	}
	
	@Override
	public List<PrivilegeTO> getOwnApplicationRoles() {
		ArrayList<PrivilegeTO> list = new ArrayList<PrivilegeTO>();
		list.addAll(getExistingOwnApplicationRoles());
		return list;
	}

	/**
	 * Each incoming role is matched against the stored ones with isRoleEqual. A match is merged
	 * into the stored entry and recorded as modified, even when nothing differs, and its pending
	 * removal is cleared. A role with no match is recorded as added. The blob is then rebuilt from
	 * the incoming list alone, storing only role, application and times, so stored entries missing
	 * from the list disappear.
	 */
	public void setOwnApplicationRoles(List<PrivilegeTO> roles) {
		List<PrivilegeTO> existingList = getExistingOwnApplicationRoles();
		
		if ( roles != null && roles.size() > 0 ) {
			boolean newPrivilege = true;
			for ( PrivilegeTO p : roles ) {
				newPrivilege = true;
				for ( PrivilegeTO existingP : existingList ) {
					if ( existingP.isRoleEqual(p) ) {
						newPrivilege = false;
						existingP.merge(p);
						modifiedAppPrivileges.put(existingP.getRoleUUID(), existingP);
						removedAppPrivileges.remove(existingP.getRoleUUID());;
					}
				}
				
				if ( newPrivilege ) {
					addedAppPrivileges.put(p.getRoleUUID(), p);
				}
			}
		}
		
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		// The resolved fld_ values are not stored; toPrivilegeTO computes them again on every
		// read.
		for ( PrivilegeTO p : roles ) {
			JSONObject o = new JSONObject();
			JSONUtil.put(o, UAM_PRIV_ROLE_JSON_KEY, p.getRoleUUID());
			JSONUtil.put(o, UAM_PRIV_APP_UUID_JSON_KEY, p.getApplicationUUID());
			JSONUtil.put(o, UAM_PRIV_START_TIME_JSON_KEY, p.getStartTime());
			JSONUtil.put(o, UAM_PRIV_END_TIME_JSON_KEY, p.getEndTime());
			p.getApplicationUUID();
			p.getRoleUUID();
			p.getApplicationUUID();
			p.getRoleUUID();
			arr.put(o);
		}
		JSONUtil.put(json, UAM_PRIV_JSON_ROOT_KEY, arr);
		setAppRoleBlob(json);
	}


	/**
	 * Concatenates the own application roles of each direct group and reloads incomplete groups
	 * first. A role granted by two groups appears twice.
	 */
	@Override
	public List<PrivilegeTO> getInheritedApplicationRoles() {
		Collection<IGroup> gg = getGroups();
		ArrayList<PrivilegeTO> list = new ArrayList<PrivilegeTO>();
		for ( IGroup g : gg ) {
			if ( !g.isComplete() )
				g = getBaseServerContext().getCachedObjectRepository().getGroupByUUID(g.getUUID(), true);
			list.addAll(g.getOwnApplicationRoles());
		}
		return list;
	}
	
	private List<BaseObjectTO> getExistingOwnSamlApplication() {
		JSONObject json = getSamlAppBlob();
		ArrayList<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
		JSONArray arr = json.optJSONArray(SAML_APP_PRIV_ROOT_KEY);
		for ( int i = 0; arr != null && i < arr.length(); ++i ) {
			JSONObject o = arr.optJSONObject(i);
			if ( o != null ) {
				BaseObjectTO p = toBaseObjectTO(o);
				if ( p != null )
					list.add(p);
			}
		}
		return list;
	}
	
	@Override
	public List<BaseObjectTO> getOwnSamlApplication() {
		ArrayList<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
		list.addAll(getExistingOwnSamlApplication());
		return list;
	}

	/**
	 * Works like setOwnApplicationRoles but matches entries with BaseObjectTO.equals and stores
	 * only UUID and id for each entry.
	 */
	public void setOwnSamlApplication(List<BaseObjectTO> samlApp) {
		List<BaseObjectTO> existingSamlList = getExistingOwnSamlApplication();
		if ( samlApp != null && samlApp.size() > 0 ) {
			boolean newPrivilege = true;
			for ( BaseObjectTO inApp : samlApp ) {
				newPrivilege = true;
				for ( BaseObjectTO existingSaml : existingSamlList ) {
					if ( existingSaml.equals(inApp) ) {
						newPrivilege = false;
						modifiedSamlAppPrivileges.put(existingSaml.getUUID(), existingSaml);
						removedSamlAppPrivileges.remove(existingSaml.getUUID());;
					}
				}
				
				if ( newPrivilege ) {
					addedSamlAppPrivileges.put(inApp.getUUID(), inApp);
				}
			}
		}		
		
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		for ( BaseObjectTO p : samlApp ) {
			JSONObject o = new JSONObject();
			JSONUtil.put(o, SAML_APP_PRIV_SP_UUID_KEY, p.getUUID());
			JSONUtil.put(o, SAML_APP_PRIV_SP_ID_KEY, p.getId());
			arr.put(o);
		}
		JSONUtil.put(json, SAML_APP_PRIV_ROOT_KEY, arr);
		setSamlAppBlob(json);		
	}

	/**
	 * Concatenates the own SAML grants of each direct group, reloading incomplete groups first.
	 */
	@Override
	public List<BaseObjectTO> getInheritedSamlApplication() {
		Collection<IGroup> gg = getGroups();
		ArrayList<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
		for ( IGroup g : gg ) {
			if ( !g.isComplete() )
				g = getBaseServerContext().getCachedObjectRepository().getGroupByUUID(g.getUUID(), true);
			list.addAll(g.getOwnSamlApplication());
		}
		return list;
	}
	
	/**
	 * Reconciles one role against the stored blob. With an existing entry, null records a removal
	 * and deletes the entry. A different, non-null privilege is merged into the stored one and
	 * recorded as modified, unless the role was added earlier through this method. Without an
	 * existing entry, a non-null privilege is recorded as added and stored.
	 */
	public void setPrivilege(String roleUUID, Privilege pri){
		Privilege oldPri = getPrivilege(roleUUID, false);
		
		if (oldPri != null) {
			if (pri == null) {
				removedPrivileges.put(roleUUID, oldPri);
				addedPrivileges.remove(roleUUID);
				modifiedPrivileges.remove(roleUUID);
				removePrivilege(oldPri.getRole());
			} else {
				if (!addedPrivileges.containsKey(roleUUID) && !pri.equals(oldPri)){
					oldPri.merge(pri.toTO());
					modifiedPrivileges.put(roleUUID, oldPri);
					removedPrivileges.remove(roleUUID);
					changePrivilege(oldPri);
				}
			}
		} else {
			if (pri != null) {
				addedPrivileges.put(roleUUID, pri);
				removedPrivileges.remove(roleUUID);
				addPrivilege(pri);
			}
		}
	}
	
	/**
	 * Builds one Privilege per key of the blob, each wrapping the stored object itself; a value
	 * that is not an object gives an empty privilege. The list returned is whatever the server
	 * authorization context's onPrincipalGetOwnAdminPrivileges returns for it.
	 */
	@Override
	public List<IPrivilege> getOwnAdminPrivileges() {
		ArrayList<IPrivilege> roleAssignments = new ArrayList<IPrivilege>();
		JSONObject json = getPrivilegeBlob();
		if ( json != null ) {
			for ( Iterator roleUUIDs = json.keys(); roleUUIDs.hasNext(); ) {
				String uuid = (String)roleUUIDs.next();
				JSONObject o = json.optJSONObject(uuid);
				roleAssignments.add(new Privilege(this, o));
			}
		}
		return J2seServerContext.getInstance().getServerAuthzContext().onPrincipalGetOwnAdminPrivileges(this, roleAssignments);
	}

	/**
	 * Produces one bean per right of each inherited privilege; the bean's source is the
	 * privilege's owner, which is the group it came from.
	 */
	@Override
	public List<IRight.RightBean> getInheritedRights() {
		List<IRight.RightBean> privs = new ArrayList<IRight.RightBean>();
		for ( IPrivilege ra : getInheritedAdminPrivileges() ) {
			for ( IRight r : ra.getRole().getRights() ) {
				privs.add(new IRight.RightBean(ra.getOwner(), ra, r));
			}
		}
		return privs;
	}
	
	/**
	 * Covers direct groups only. Incomplete groups are reloaded and skipped when the reload finds
	 * nothing, and each group's own list passes through onPrincipalGetInheritedAdminPrivileges
	 * before it is added.
	 */
	public List<IPrivilege> getInheritedAdminPrivileges() {
		List<IPrivilege> privs = new ArrayList<IPrivilege>();
		Collection<IGroup> gg = getGroups();
		for ( IGroup g : gg ) {
				if ( !g.isComplete() ) {
					g = getBaseServerContext().getCachedObjectRepository().getGroupByUUID(g.getUUID(), true);
					if ( g == null ) continue;
				}
				List<IPrivilege> ras = g.getOwnAdminPrivileges();
				privs.addAll(J2seServerContext.getInstance().getServerAuthzContext().onPrincipalGetInheritedAdminPrivileges(this, g, ras));
		}
		return privs;
	}


	@Override
	public List<IRight.RightBean> getOwnRights() {
		/*
		 * Method speeds up #_getObject calls during listing all direct and inherited rights
		 * with the cost of increased memory usage.
		 */
		List<IPrivilege> privs = getOwnAdminPrivileges();
		List<IRight.RightBean> list = new ArrayList<IRight.RightBean>();
		HashMap<String, IRole> methodScopeRoleCache = new HashMap<String, IRole>();
		
		// Privileges whose role cannot be resolved are skipped, and each bean names this principal
		// as its source.
		for ( IPrivilege priv : privs ) {
			IRole role = priv.getRole();
			if ( role != null ) {
				if ( !role.isComplete() ) {
					IRole cachedRole = methodScopeRoleCache.get(role.getUUID()); 		// Get role object from local/method scope cache
					if (cachedRole == null) {
						cachedRole = (IRole) QueryUtil.getCompleteObject(role); 	// If not from cache then get from database
						methodScopeRoleCache.put(role.getUUID(), cachedRole); 	// and put it into cache after.  
					}
					role = cachedRole;
				}
				for ( IRight rt1 : role.getRights() ) {
					list.add(new IRight.RightBean(this, priv, rt1));
				}
			}
		}
		return list;
	}

	/**
	 * A stored entry is wrapped directly. When it is missing, null is returned unless
	 * createIfNecessary is set; in that case the role is looked up and the blob is read again
	 * through getPrivilege(role), which gives null, so a new unsaved Privilege for that role is
	 * returned. If the role itself is not found, control reaches the last line with o null and an
	 * empty Privilege without a role comes back.
	 */
	private Privilege getPrivilege(String roleUUID, boolean createIfNecessary) {
		JSONObject o = getPrivilegeBlob().optJSONObject(roleUUID);
		if ( o == null ) {
			if ( !createIfNecessary )
				return null;
			IRole role = (IRole)QueryUtil.getObject(roleUUID, false);
			if ( role != null ) {
				Privilege ra = getPrivilege(role);
				if ( ra == null )
					ra = new Privilege(this, role);
				return ra;
			}
		}
		return new Privilege(this, o);
	}
	
	private Privilege getPrivilege(String roleUUID) {
		IRole role = (IRole)QueryUtil.getObject(roleUUID, false);
		if ( role != null ) {
			Privilege ra = getPrivilege(role);
			if ( ra == null )
				ra = new Privilege(this, role);
			return ra;
		}
		return null;
	}

	
	
	/**
	 * Looks up the stored entry by the role's UUID without creating one.
	 */
	private Privilege getPrivilege(IRole role) {
		return getPrivilege(role.getUUID(), false);
	}
	

	/**
	 * Stores the privilege's JSON under its role UUID, replacing any earlier entry, writes the
	 * blob back and returns a new wrapper read from it.
	 */
	public Privilege addPrivilege(Privilege priv) {
		JSONObject json = getPrivilegeBlob();
		JSONUtil.put(json, priv.getRole().getUUID(), priv.getJSON());
		setPrivilegeBlob(json);	
		return getPrivilege(priv.getRole());
	}

	/**
	 * Returns false and leaves the blob untouched when the role has no stored entry.
	 */
	public boolean changePrivilege(Privilege pri) {
		Preconditions.ensureParametersNotNull(pri);
		IRole r = pri.getRole();
		if ( getPrivilege(r) == null )
			return false;
		JSONObject json = getPrivilegeBlob();
		JSONUtil.put(json, r.getUUID(), pri.getJSON());
		setPrivilegeBlob(json);	
		return true;
	}
	

	/**
	 * Writes the blob back even when the role had no entry.
	 */
	public void removePrivilege(IRole role) {
		JSONObject json = getPrivilegeBlob();
		if ( json != null )
			json.remove(role.getUUID());
		setPrivilegeBlob(json);
	}
	
	/**
	 * Keyed by the resource id; an entitlement for an id that is already stored is ignored, not
	 * replaced. set() writes the changed object back to its attribute.
	 */
	@Override
	public void addESSOEntitlement(ESSOResourceEntitlement entitlement) {
		Preconditions.ensureParametersNotNull(entitlement);
		IESSOResource res = entitlement.getEntitledResource();
		final String appId = res.getId();
		if ( essoEntitlements.get().has(appId) )
			return;
		addedESSOEntitlements.put(appId, entitlement);
		removedESSOEntitlements.remove(appId);

		logger.info("Adding new esso entitlement " + entitlement);
		JSONUtil.put(essoEntitlements.get(), res.getId(), entitlement.getJSON());
		essoEntitlements.set();
	}

	/**
	 * Returns false when no entitlement is stored for the resource. Otherwise the entitlement as
	 * it was before is recorded as modified, then the stored JSON is replaced.
	 */
	@Override
	public boolean changeESSOEntitlement(ESSOResourceEntitlement entitlement) {
		Preconditions.ensureParametersNotNull(entitlement);
		final IESSOResource res = entitlement.getEntitledResource();
		if ( essoEntitlements.get().opt(res.getId()) == null )
			return false;

		final String appId = res.getId();
		final ESSOResourceEntitlement oldEss = getESSOResourceEntitlement(appId);
		modifiedESSOEntitlements.put(appId, oldEss);
		removedESSOEntitlements.remove(appId);
		
		logger.info("Changing esso entitlement from " + oldEss + " to ..");
		logger.info(entitlement);
		JSONUtil.put(essoEntitlements.get(), res.getId(), entitlement.getJSON());
		essoEntitlements.set();

		return true;
	}
	
	@Override
	public boolean removeESSOEntitlement(IESSOResource resource) {
		Preconditions.ensureBaseObjectsNotNull(resource);
		return removeESSOEntitlement(resource.getId());
	}
	
	/**
	 * Records the entitlement as it was before as removed, clears any pending add or change for
	 * the id, then deletes it from the stored object.
	 */
	private boolean removeESSOEntitlement(String resourceId) {
		final String appId = resourceId;
		if ( essoEntitlements.get().has(appId) ) {
			final ESSOResourceEntitlement oldEss = getESSOResourceEntitlement(appId);
			removedESSOEntitlements.put(appId, oldEss);
			addedESSOEntitlements.remove(appId);
			modifiedESSOEntitlements.remove(appId);
			logger.info("Removing esso entitlement " + oldEss);
			essoEntitlements.get().remove(resourceId);
			essoEntitlements.set();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only users get group entitlements; other principals get an empty collection. Each cached
	 * entitlement of each direct group is rebuilt with this principal and the group, so it points
	 * back to both. An empty result is an immutable empty set; otherwise the result is an
	 * unmodifiable view.
	 */
	@Override
	public Collection<ESSOResourceEntitlement> getGroupESSOEntitlements(boolean useDirtyGroups) {
		final Collection<ESSOResourceEntitlement> c = new ArrayList<ESSOResourceEntitlement>();

		User u = null;
		if ( this instanceof IUser ) {
			u = (User) this;
		} else
			return c;

		Collection<IGroup> gg = null;
		gg = u.getGroups();
		for ( IGroup g : gg ) {
			for ( ESSOResourceEntitlement eg : ESSORepository.getInstance().getCachedESSOEntitlement(g) ) {
				final IESSOResource essoApp = eg.getEntitledResource();
				ESSOResourceEntitlement groupEntitlement = new ESSOResourceEntitlement(this, g, essoApp, eg.getJSON());
				c.add(groupEntitlement);
			}
		}
		if ( c.size() == 0 )
			return Collections.<ESSOResourceEntitlement> emptySet();
		return Collections.<ESSOResourceEntitlement> unmodifiableCollection(c);
	}
	
	/**
	 * Each stored id is resolved through the ESSO application cache under the server session.
	 * Entries whose resolved sharing principal or sharing resource is null are logged and skipped
	 * but stay in the stored object.
	 */
	@Override
	public Collection<ESSOResourceEntitlement> getESSOEntitlements() {
		final Collection<ESSOResourceEntitlement> c = new ArrayList<ESSOResourceEntitlement>();
		for ( Iterator keys = essoEntitlements.get().keys(); keys.hasNext(); ) {
			final String appId = (String)keys.next();
			final JSONObject o = essoEntitlements.get().optJSONObject(appId);
			final IESSOResource essoApp = (IESSOResource) ESSORepository.getInstance().getESSOApplicationByIdFromCache(Session.SERVER_SESSION, appId);
			final ESSOResourceEntitlement ent = new ESSOResourceEntitlement(this, this, essoApp, o);
			if ( ent.getResolvedPasswordSharingPrincipal()==null || ent.getResolvedPasswordSharingResource()==null ) {
				logger.warn("esso entitlement app=" + appId + " refers to non-existent objects: resolved prn="+ent.getResolvedPasswordSharingPrincipal()+" rsc="+ent.getResolvedPasswordSharingResource() + "\n\t -> " + ent);
				continue;
			}
			c.add(ent);
		}
		if ( c.isEmpty() )
			return Collections.<ESSOResourceEntitlement>emptySet();
		return Collections.<ESSOResourceEntitlement>unmodifiableCollection(c);
	}
	
	/**
	 * Falls back to a fresh entitlement for the application found by id when no valid stored one
	 * matches. setESSOResourceEntitlement relies on this to get a base object that it can merge
	 * into and add.
	 */
	private ESSOResourceEntitlement getESSOResourceEntitlement(String appId) {
		for ( ESSOResourceEntitlement i : getESSOEntitlements() )
			if ( i.getEntitledResource().getId().equals(appId) )
				return i;
		
		final ESSOApplication res = (ESSOApplication) ESSORepository.getInstance().findESSOApplicationById(J2seServerContext.getInstance().getServerSession(), appId);
		return new ESSOResourceEntitlement(this, res, this, res);
	}

	static Logger logger = Logger.getLogger(Principal.class);

	@Override
	public Collection<ESSOEntitlementEntry> getESSOEntitlementEntries(Comparable attributeFilter) {
		return getESSOEntitlementEntries(null, attributeFilter);
	}
	
	/**
	 * Collects the cached entitlements of this user or group, and for users also the group
	 * entitlements. For each attribute storage it emits one entry with filtered attribute values
	 * and synthetic keys for the sharing group, link targets, profile names, defaults and the
	 * user-disabled flag. A filter keeps an item only when its compareTo returns 0, and a null
	 * filter keeps everything.
	 */
	public Collection<ESSOEntitlementEntry> getESSOEntitlementEntries(Comparable appFilter, Comparable attributeFilter) {
		Collection<ESSOEntitlementEntry> beans = new ArrayList<ESSOEntitlementEntry>();
		Collection<ESSOResourceEntitlement> ents = new ArrayList<ESSOResourceEntitlement>();
		if ( this instanceof IUser ) 
			ents.addAll(ESSORepository.getInstance().getCachedESSOEntitlement((IUser)this));
		else if ( this instanceof IGroup )
			ents.addAll(ESSORepository.getInstance().getCachedESSOEntitlement((IGroup)this));
		if ( this instanceof IUser  ) {
			ents.addAll(getGroupESSOEntitlements(true));
		}
		
		// Read once here and checked for each application entry further down.
		final Set<String> disabledAppIds = getUserDisabledESSOAppIds();
		logger.info(getId() + " has " + ents.size() + " entitlements with " + disabledAppIds.size() + " disabled");

		for ( Iterator<ESSOResourceEntitlement> i = ents.iterator(); i.hasNext(); ) {
			ESSOResourceEntitlement ent = i.next();
			final Collection<IESSOAttributeStorage> stors = ent.getESSOAttributeStorages();
			if (logger.isTraceEnabled() ) logger.trace("queryPrnAppAttr esso ents: " + ents.size() + ", stors " + stors.size() + ", " + ent);
			for ( IESSOAttributeStorage sto : stors ) {
				final ESSOAttributeStorage stor = (ESSOAttributeStorage) sto;
				List<String> anames = stor.getAttributeNames();
				if (logger.isTraceEnabled() ) logger.trace("queryPrnAppAttr esso ents: " + ents.size() + ", attrs " + anames.size());
				IBaseObject app = (IBaseObject) ESSORepository.getInstance().getCachedESSOResource(stor.getResourceUUID());
				if ( appFilter != null ) {
					if ( appFilter.compareTo(app) != 0 )
						continue;
				}
				// The entry is added to the result before its attributes are filled; the puts
				// below change the same bean.
				ESSOEntitlementEntry bean = new ESSOEntitlementEntry();
				bean.entitlement = ent;
				bean.entitledResource = (ESSOResource) app;
				bean.entitledPrincipal = ent.getEntitledPrincipal();
				bean.attributes = new HashMap<String, Object>();
				beans.add(bean);
				
				// The number of profiles limits which numbered attributes are kept, and is 1 when
				// "%multiple.profile" is missing. Example: with "2", "password.3" has index 3 and
				// is dropped, "password.2" is kept, and "url" has no suffix, reads as index 0 and
				// is kept.
				final int profileSize = TypeUtil.parseInt(stor.getAttributeStringValue("%multiple.profile"), 1);
				if (logger.isTraceEnabled() ) logger.trace("profileSize=" + profileSize);
				for ( String aname : anames ) {
					if ( attributeFilter != null ) {
						if ( attributeFilter.compareTo(aname) != 0 )
							continue;
					}
					final int profile = read_profile_index(aname, 0);
					if ( profile > profileSize )
						continue;
					bean.attributes.put(aname, stor.getAttributeStringValue(aname));
				}
				
				// Always present: the upper-case id of the sharing group for group sharing,
				// otherwise an empty string.
				if ( ent.getPasswordSharingResource().getObjectClass() == EnumConstant.ObjectClass.ESSOApplicationGroup )
					bean.attributes.put("$SHRGRP$", ent.getPasswordSharingResource().getIdUpper());
				else 
					bean.attributes.put("$SHRGRP$", "");

				// Overwrites the uid of every profile with a link marker and ignores
				// attributeFilter. Example: a profile count of 2 and link id X set "%uid.1" and
				// "%uid.2" to "$LINKTO$X".
				if ( ent.getUso4LinkToAppId() != null && ent.getUso4LinkToAppId().length() > 0 ) {
					for ( int k=1; k<=profileSize; ++k ) {
						bean.attributes.put("%uid." + k, "$LINKTO$" + ent.getUso4LinkToAppId());
					}
				}

				// A profile name is added for every profile from 1 to profileSize, using the
				// storage's default when none is set, also regardless of attributeFilter.
				for ( int k=1; k<=profileSize; ++k ) {
					String pf = "%profilename." + k;
					if (logger.isTraceEnabled() ) logger.trace("queryPrnAppAttr add profilename attr " + pf +"="+ stor.getAttributeStringValueWithDefault(pf));
					bean.attributes.put(pf, stor.getAttributeStringValueWithDefault(pf));
				}

				if ( bean.entitledResource instanceof ESSOApplication ) {
					/* default values for defined attributes that are not set yet
					 */
					Map<String, IPrincipalApplicationAttribute> defattrs = ((ESSOApplication)bean.entitledResource).getPrincipalApplicationAttributes();
					for ( String k : defattrs.keySet() ) {
						final int profile = read_profile_index(k, 0);
						if ( profile > profileSize )
							continue;
						// A default fills a defined attribute only when the entry has no value or
						// a null value for it.
						if ( bean.attributes.get(k) == null )
							bean.attributes.put(k, defattrs.get(k).getDefaultValue());
					}
					if ( disabledAppIds.contains(bean.entitledResource.getId()) ) {
						bean.attributes.put("$DisabledByUser$", "Yes");
					} else {
						bean.attributes.put("$DisabledByUser$", "No");
					}
				}
			}
		}
		
		if ( beans.isEmpty() )
			return Collections.<ESSOEntitlementEntry>emptySet();
		return Collections.<ESSOEntitlementEntry>unmodifiableCollection(beans);
	}

	/**
	 * Matches names that end with a dot and digits and captures those digits: "%uid.12" gives 12,
	 * "a.1.2" gives 2, and "a.b" gives defaultVal.
	 */
	private static final Pattern patProfIndex = Pattern.compile("^.*\\.(\\d+)$");	
	private static int read_profile_index(String attrName, int defaultVal) {
		final Matcher matProfile = patProfIndex.matcher(attrName);
		if ( matProfile.matches() && matProfile.groupCount() > 0 ) {
			return TypeUtil.parseInt(matProfile.group(1), defaultVal);
		}
		return defaultVal;
	}

	public static final String _ATTR_Rights = "_Rights_v001";

	/**
	 * A JSON view backed by the ESSO entitlements attribute: changes are made on the object from
	 * get() and written back with set(), and each mutation in this class ends with set().
	 */
	private JSONUtil.AttributeBackedJSONObject essoEntitlements = new JSONUtil.AttributeBackedJSONObject(this, _DEF_ESSOEntitlements.getName()); 

	/**
	 * The store id is taken from this principal's UUID. An empty or domain id maps to the system
	 * store and the dummy id to the dummy store; any other id is looked up in RealmRepository's
	 * cache.
	 */
	@Override
	public IUserStore getUserStore() {
		String userStoreId = com.galtenex.am.util.UUIDUtil.getUserStoreId(getUUID());
		if ( userStoreId.equals("") || userStoreId.equals(IUserStore.DOMAIN_STORE_ID) )
			return IUserStore.SYSTEM_STORE;
		if ( userStoreId.equals(IUserStore.DUMMY_USERSTORE_ID) )
			return IUserStore.DUMMY_STORE;
		
		return (IUserStore) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, userStoreId);
	}

	/**
	 * The privilege inside rb is cast to Privilege, so only beans built from this class's
	 * privileges can be converted.
	 */
	public static RightBean toRightBeanTO(IRight.RightBean rb) {
		return new RightBean(rb.source.getUUID(), ((Privilege)rb.privilege).toTO(), rb.right.toRightTO());
	}
	
	/**
	 * Own rights come first and inherited ones after; a right reached both ways appears twice.
	 */
	public List<RightBean> getAllRights() {
		Principal p = this;
		
		ArrayList<RightBean> rightTOs = new ArrayList<RightBean>();
		for ( IRight.RightBean rb: p.getOwnRights() ) {
			rightTOs.add(toRightBeanTO(rb));					
		}
		for ( IRight.RightBean rb: p.getInheritedRights() ) {
			rightTOs.add(toRightBeanTO(rb));					
		}
		return rightTOs;
	}
	
	@Override
	public PrincipalTO toPrincipalTO() {
		// The cast holds because toBaseObjectTO below returns a PrincipalTO.
		return (PrincipalTO) toBaseObjectTO();
	}
	
	/**
	 * Incomplete principals get null ESSO collections and empty role and grant lists. Groups also
	 * get null group entitlements. Own entitlement transfer objects that come back null are
	 * dropped, while group ones are added as returned.
	 */
	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO bto = super.toBaseObjectTO();

		Collection<ESSOResourceEntitlementTO> essotos = null;
		Collection<ESSOResourceEntitlementTO> gessotos = null;
		if ( isComplete() ) {
			Collection<ESSOResourceEntitlement> essos = getESSOEntitlements();
			essotos = new ArrayList<ESSOResourceEntitlementTO>(essos.size());
			for (ESSOResourceEntitlement i : essos) {
				ESSOResourceEntitlementTO essoto = i.toResourceEntitlementTO();
				if ( essoto != null )
					essotos.add(essoto);
			}
			if ( this instanceof IUser ) {
				Collection<ESSOResourceEntitlement> gesso = getGroupESSOEntitlements(false);
				gessotos = new ArrayList<ESSOResourceEntitlementTO>(gesso.size());
				for (ESSOResourceEntitlement i : gesso) {
					gessotos.add(i.toResourceEntitlementTO());
				}
			}
		}
		
		ArrayList<PrivilegeTO> ownRoles = new ArrayList<PrivilegeTO>();
		List<PrivilegeTO> inheritedRoles = new ArrayList<PrivilegeTO>();
		if ( isComplete() ) {
			for ( IPrivilege ra : getOwnAdminPrivileges() ) {
				final Privilege p = (Privilege)ra; 
				ownRoles.add(p.toTO());
			}
			for ( final IPrivilege ra : getInheritedAdminPrivileges() ) {
				final Privilege p = (Privilege)ra; 
				inheritedRoles.add(p.toTO());
			}
		}
		
		List<PrivilegeTO> ownAppRoles = new ArrayList<PrivilegeTO>();
		List<PrivilegeTO> inhAppRoles = new ArrayList<PrivilegeTO>();

		if ( isComplete() ) {
			ownAppRoles = this.getOwnApplicationRoles();
			inhAppRoles = this.getInheritedApplicationRoles();
		}
		
		List<BaseObjectTO> ownSamlApp = new ArrayList<BaseObjectTO>();
		List<BaseObjectTO> inhSamlApp = new ArrayList<BaseObjectTO>();

		if ( isComplete() ) {
			ownSamlApp = this.getOwnSamlApplication();
			inhSamlApp = this.getInheritedSamlApplication();
		}

		final PrincipalTO pto = new PrincipalTO(bto,
				getUserStore().getId(),
				essotos, gessotos,
				ownRoles, inheritedRoles,
				ownAppRoles, inhAppRoles,
				ownSamlApp, inhSamlApp);
		if ( isComplete() ) {
			// The cast holds because getUserDisabledESSOAppIds builds a HashSet.
			pto.setUserDisabledESSOAppIds((HashSet) getUserDisabledESSOAppIds());
		}
		return pto;
	}

	/**
	 * Time and location restriction UUIDs are kept as multi-string attributes under fixed names.
	 */
	public String[] getTimeRestrictionUUIDs() {
		return getAttributeStringMultiValues("_timeRestrictions");
	}
	public void setTimeRestrictionUUIDs(String[] uuids) {
		setAttribute("_timeRestrictions", uuids, AttributeTO.DataType.MULTISTRING);
	}

	public String[] getLocationRestrictionUUIDs() {
		return getAttributeStringMultiValues("_locationRestrictions");
	}
	public void setLocationRestrictionUUIDs(String[] uuids) {
		setAttribute("_locationRestrictions", uuids, AttributeTO.DataType.MULTISTRING);
	}
	
	/**
	 * Order matters. The base merge runs first; ESSO entitlements are set from the transfer object
	 * and stored ids it lacks are removed; admin roles are added or merged before missing ones are
	 * removed. Application roles and SAML grants missing from the input are marked removed before
	 * their setters rebuild the blobs, since after the rebuild those old entries can no longer be
	 * read. Disabled applications come last.
	 */
	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		if ( !(to instanceof PrincipalTO) )
			throw new IllegalArgumentException("Expects " + PrincipalTO.class.getName() + ", not " + (to != null ? to.getClass().getName() : null) );
		
		super.merge(to, params, cachedObjects);
				
		PrincipalTO bto = (PrincipalTO) to;
		
		final Set<String> btoEntitledResourceId = new HashSet<String>();
		for ( ESSOResourceEntitlementTO i : bto.getESSOEntitlements() ) {
			btoEntitledResourceId.add(i.getEntitledResourceId());
			setESSOResourceEntitlement(i.getEntitledResourceId(), i);
		}
		// Taken after the loop above, so ids it just added are in the set but are taken out again
		// by removeAll.
		final Set<String> resourceIdsToRemove = new HashSet<String>(getESSOEntitlementsResourceIds());
		resourceIdsToRemove.removeAll(btoEntitledResourceId);
		for ( String i : resourceIdsToRemove ) {
			setESSOResourceEntitlement(i, null);
		}
				
		
		final HashSet<String> returnedRoles = new HashSet<String>();
		for ( PrivilegeTO rto : bto.getOwnRoles() ) {
			returnedRoles.add(rto.getRoleUUID());
			final Privilege pri = getPrivilege(rto.getRoleUUID(), true);
			pri.merge(rto);
			setPrivilege(rto.getRoleUUID(), pri);
		}
		
		// remove older entries after the items have been added
		for ( IPrivilege ra : getOwnAdminPrivileges() ) {
			// Each stored privilege's role must resolve, because its UUID is read directly.
			if ( !returnedRoles.contains(ra.getRole().getUUID()) ) {
				setPrivilege(ra.getRole().getUUID(), null);
			}
		}
		
		final HashSet<String> returnedAppRoles = new HashSet<String>();
		for ( PrivilegeTO rto : bto.getOwnApplicationRoles() ) {
			returnedAppRoles.add(rto.getRoleUUID());
		}
		for ( PrivilegeTO ra : getOwnApplicationRoles() ) {
			if ( !returnedAppRoles.contains(ra.getRoleUUID()) ) {
				removedAppPrivileges.put(ra.getRoleUUID(), ra);
			}
		}

		final HashSet<String> returnedSamlApp = new HashSet<String>();
		for ( BaseObjectTO rto : bto.getOwnSamlApplication() ) {
			returnedSamlApp.add(rto.getUUID());
		}
		for ( BaseObjectTO ra : getOwnSamlApplication() ) {
			if ( !returnedSamlApp.contains(ra.getUUID()) ) {
				removedSamlAppPrivileges.put(ra.getUUID(), ra);
			}
		}
		
		setOwnSamlApplication(bto.getOwnSamlApplication());
		setOwnApplicationRoles(bto.getOwnApplicationRoles());
		setUserDisabledESSOAppIds(bto.getUserDisabledESSOAppIds());
	}

	/**
	 * Lists every stored key, including entries getESSOEntitlements skips as unresolved, so merge
	 * also removes those when the input lacks them.
	 */
	private Set<String> getESSOEntitlementsResourceIds() {
		final Set<String> ids = new HashSet<String>();
		for ( Iterator i = essoEntitlements.get().keys(); i.hasNext(); ) {
			String appId = (String)i.next();
			ids.add(appId);
		}
		return ids;
	}

	/**
	 * Copies the operation name, the source's UUID and id, and the privilege's role UUID and id
	 * into b.
	 */
	static public void setRightInfo(IRight.RightBean rb, RightInfoBean b, RightInfoBean template) {
		b.adminOperationId = rb.right.getAdminOperation().name(); 
		b.sourceUUID = rb.source.getUUID();
		b.sourceId = rb.source.getId();
		b.roleUUID = rb.privilege.getRole().getUUID();
		b.roleId = rb.privilege.getRole().getId();
	}
	
	/**
	 * The template selects what to fill: a null template fills every section, otherwise a section
	 * is filled only when the template's matching field is non-null. The application privilege
	 * templates also filter the entries.
	 */
	public void setPrincipalInfo(PrincipalInfoBean b, PrincipalInfoBean template) {		
		super.setBaseObjectInfo(b, template);
		if ( template==null || template.ownRights != null ) {
			b.ownRights = new ArrayList<RightInfoBean>();
			for ( IRight.RightBean rb : getOwnRights() ) {
				RightInfoBean bb = new RightInfoBean();
				setRightInfo(rb, bb, null);
				b.ownRights.add(bb);
			}
		}
		if ( template==null || template.inheritedRights != null ) {
			b.inheritedRights = new ArrayList<RightInfoBean>();
			for ( IRight.RightBean rb : getInheritedRights() ) {
				RightInfoBean bb = new RightInfoBean();
				setRightInfo(rb, bb, null);
				b.inheritedRights.add(bb);
			}
		}
		
		if ( template==null || template.essoEntitlements != null ) {
			final Collection<ESSOEntitlementEntry> ents = getESSOEntitlementEntries(null);
			b.essoEntitlements = new ArrayList<>();
			for ( ESSOEntitlementEntry ent : ents ) {
				b.essoEntitlements.add(ent.toESSOEntitlementEntryTO());
			}			
		}
		
		final AppPrivInfoFilter ownAppPrivFilt = new AppPrivInfoFilter( template!=null ? template.ownApplicationPrivileges : null ); 
		if ( template==null || template.ownApplicationPrivileges != null ) {
			b.ownApplicationPrivileges = new ArrayList<ApplicationPrivilegeInfoBean>();
			for ( PrivilegeTO p : getOwnApplicationRoles() ) {
				if ( ownAppPrivFilt.isIncluded(p) )
					b.ownApplicationPrivileges.add(toAppPrivInfoBean(p));
			}			
		}
		final AppPrivInfoFilter inhAppPrivFilt = new AppPrivInfoFilter( template!=null ? template.inheritedApplicationPrivileges : null ); 
		if ( template==null || template.inheritedApplicationPrivileges != null ) {
			b.inheritedApplicationPrivileges = new ArrayList<ApplicationPrivilegeInfoBean>();
			for ( PrivilegeTO p : getInheritedApplicationRoles() ) {
				if ( inhAppPrivFilt.isIncluded(p) )
					b.inheritedApplicationPrivileges.add(toAppPrivInfoBean(p));
			}			
		}
	}

	/**
	 * A null or empty template list includes every privilege. Otherwise a privilege must match
	 * every template on each non-null applicationId and roleId, so templates combine with AND:
	 * templates for applications "crm" and "hr" together exclude everything.
	 */
	static class AppPrivInfoFilter {
		ArrayList<ApplicationPrivilegeInfoBean> templates;
		AppPrivInfoFilter(ArrayList<ApplicationPrivilegeInfoBean> templates) {
			this.templates = templates;
		}
		boolean isIncluded(PrivilegeTO b) {
			if ( templates==null )
				return true;
			if ( templates.size()==0 )
				return true;
			int fails = 0;
			for ( ApplicationPrivilegeInfoBean t : templates ) {
				if ( t.applicationId!=null && !t.applicationId.equals(b.fld_App) )
					++fails;
				if ( t.roleId!=null && !t.roleId.equals(b.fld_Role) )
					++fails;
			}
			return fails==0;
		}		
	}
	
	
	/**
	 * Copies the UUIDs together with the ids resolved by toPrivilegeTO; for admin privileges built
	 * by Privilege.toTO the fld_ values are not set there.
	 */
	static ApplicationPrivilegeInfoBean toAppPrivInfoBean(PrivilegeTO p) {
		ApplicationPrivilegeInfoBean a = new ApplicationPrivilegeInfoBean();
		a.applicationUUID = p.getApplicationUUID();
		a.applicationId = p.fld_App;
		a.roleUUID = p.getRoleUUID();
		a.roleId = p.fld_Role;
		a.startTime = p.getStartTime();
		a.endTime = p.getEndTime();
		a.ownerUUID = p.getOwnerUUID();
		a.ownerId = p.fld_Owner;
		return a;
	}
		

	/**
	 * The lookup comes first, so oldEss is a stored entitlement or a fresh one. A stored id with
	 * null input is removed. A stored id that was not added in this pass and differs from the
	 * input is merged and changed. An unstored id with input gets the input merged into the fresh
	 * entitlement, which is then added.
	 */
	private void setESSOResourceEntitlement(String appId, ESSOResourceEntitlementTO btoEss) {
		final ESSOResourceEntitlement oldEss = getESSOResourceEntitlement(appId);
		if ( essoEntitlements.get().has(appId) ) {
			if ( btoEss == null ) {
				removeESSOEntitlement(oldEss.getEntitledResource());
			} else if ( !addedESSOEntitlements.containsKey(appId) && !oldEss.equalsTO(btoEss) ) {
				oldEss.merge(btoEss);
				changeESSOEntitlement(oldEss);
			}
		} else if ( btoEss != null ) {
			oldEss.merge(btoEss);
			addESSOEntitlement(oldEss);
		}
	}

	/**
	 * Backed by the "_essoCfg" attribute, whose "$DisabledByUser$" object maps application ids to
	 * true.
	 */
	private JSONUtil.AttributeBackedJSONObject _essoCfg = new JSONUtil.AttributeBackedJSONObject(this, "_essoCfg"); 
	@Override
	public Set<String> getUserDisabledESSOAppIds() {
		final HashSet<String> set = new HashSet<String>();
		final JSONObject jo = _essoCfg.get().optJSONObject("$DisabledByUser$");
		if ( jo != null ) {
			for ( Iterator kk = jo.keys(); kk.hasNext(); ) {
				String appId = (String) kk.next();
				if ( jo.optBoolean(appId) )
					set.add(appId);
			}
		}
		return set;
	}
	
	@Override
	public void setUserDisabledESSOAppIds(Set<String> ids) {
		_essoCfg.get().remove("$DisabledByUser$");
		final JSONObject jo = new JSONObject();
		for ( String id : ids ) {
			JSONUtil.put(jo, id, true);
		}
		JSONUtil.put(_essoCfg.get(), "$DisabledByUser$", jo);
		_essoCfg.set();
	}

}
