/*
 * Adapts the generic LDAP user store to Active Directory. It sets AD defaults for object classes
 * and the account-control attribute, and installs a user builder that turns the account-control
 * flags into an "externalStatus" attribute. Group membership in both directions is resolved
 * breadth-first: each round is one LDAP query over the objects found in the round before, up to a
 * configured nesting level. Segment listings can also search extra child containers. A timer task
 * validates those containers once during initialize and then every 20 minutes, and it publishes
 * the result by swapping a volatile set.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.InvalidNameException;

import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * ActiveDirectory UserStore implementation.
 */
public class ADLdapUserStore extends LdapUserStore {

	private final static Logger log = LogManager.getLogger(ADLdapUserStore.class);

	//LdapUserStore specific parameters. used in object listing methods e.g. getGroups
	public static final String PARAM_INCLUDE_GROUPS = "IncludeGroups";
	/**
	 * Read by getGroups and getMembersUsingMemberOf; a non-negative value in the request params
	 * replaces the module's "NestedGroupLevel" setting for that call.
	 */
	public static final String PARAM_NESTED_GROUPS_LEVELS = "NestedGroupsLevels";

	//Extra containers to query if the search base is at the top.
	public static final String ATTR_ExtraContainers = "ExtraContainers";
	/**
	 * Each value is used twice: as an RDN added to a segment DN when listing, and as a filter
	 * "(value)" when the worker checks which containers exist.
	 */
	public static final AttributeDefinition DEF_ExtraContainers = new AttributeDefinition(ATTR_ExtraContainers, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * Copies of the base definitions that differ only in their AD default object class values.
	 */
	public static final AttributeDefinition DEF_ObjectClassForUser = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForUser).setDefaultValue("User");
	public static final AttributeDefinition DEF_ObjectClassForGroup = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForGroup).setDefaultValue("Group");
	public static final AttributeDefinition DEF_ObjectClassForOU = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForOU).setDefaultValue("organizationalUnit");

	public static final String ATTR_AttributeForAccountControl = "AttributeForAccountControl";
	/**
	 * Names the attribute whose integer flags ADUserBuilder decodes into externalStatus.
	 */
	public static final AttributeDefinition DEF_AttributeForAccountControl = new AttributeDefinition(ATTR_AttributeForAccountControl, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("userAccountControl");
	public static final AttributeDefinition DEF_AttributeForFastBinding = new AttributeDefinition("AllowFastBinding", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
	public static final AttributeDefinition DEF_AttributeByPassWorkstationRestrictionChecking = new AttributeDefinition("BypassWorkstationCheck", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);

	/**
	 * Every setting this store accepts; the map built below from it and this array are what the
	 * two overrides return.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_AttributeForDN, DEF_AttributeForId,
		DEF_AttributeForName, DEF_AttributeForOU_Id, DEF_AttributeForUUID,
		DEF_AttributeForEmail, DEF_AttributeForMobile,
		DEF_AttributeForCreatedTime, DEF_AttributeForModifiedTime,
		DEF_AttributeForMember, DEF_AttributeForMemberOf, DEF_AttributeForAccountControl,
		DEF_AttributesMapping, DEF_BinaryAttributes, DEF_ReturningAttributes,
		DEF_DateTimeFormat, DEF_SearchContext, DEF_SearchFilterForGroup, DEF_SearchFilterForUser, DEF_SearchFilterForOU,
		DEF_UseConnectionPool, DEF_ConnectTimeout, DEF_ReadTimeout,
		DEF_UseSSL, _DEF_Urls, _DEF_LoginId, _DEF_Password, _DEF_AuthMechanism,
		DEF_UseRDNToSearchMember, DEF_NestedGroupLevel,
		DEF_UseLdapPaging, DEF_Referral,
		DEF_ObjectClassForUser, DEF_ObjectClassForGroup, DEF_ObjectClassForOU,
		DEF_Cache_MaxSize, DEF_Cache_TimeToIdle, DEF_Cache_TimeToLive, DEF_Cache_EvictionPolicy,
		DEF_AttributeForFastBinding,
		DEF_AttributeByPassWorkstationRestrictionChecking,
		DEF_ExtraContainers

	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() { return ATTRIBUTE_DEFINITIONS_MAP; }
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() { return ATTRIBUTE_DEFINITIONS; }

	/**
	 * Maps each flag mask to a status label; it is filled only in initialize and only read
	 * afterwards.
	 */
	private Map<Integer, String> uacTable = new HashMap<Integer, String>();
	private List<String> extraContainers = new ArrayList<String>();
	/**
	 * The worker builds a new set and replaces this reference as a whole, so readers see either
	 * the old or the new complete set.
	 */
	private volatile Set<String> validContainers = new HashSet<>();
	private Timer containerWorkerTimer;

	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		// Base initialization runs before the AD-specific steps below.
		super.initialize(serverContext, module);

		//Custom Builders
		Map<EnumConstant.ObjectClass, IObjectBuilder> builderMap = getBuilderMap();
		// Every user built by this store now goes through ADUserBuilder and gains externalStatus.
		builderMap.put(EnumConstant.ObjectClass.User, new ADUserBuilder());

		//init uac table
		uacTable.put(0x2, "Disabled");
		uacTable.put(0x10, "Locked");
		uacTable.put(0x800000, "PasswordExpired");

		// A null result keeps the empty list, so no container validation and no timer are set up.
		String[] containersArray = this.module.getAttributeStringMultiValuesWithDefault(ATTR_ExtraContainers);
		if (containersArray != null)
			extraContainers = new ArrayList<String>(Arrays.asList(containersArray));
		if (!extraContainers.isEmpty()) 
			initializeContainers();
	}

	private void initializeContainers() {
		log.info("Extra containers to query: " + extraContainers);
		ExtraContainerWorker worker = new ExtraContainerWorker();
		
		log.debug("Querying for valid containers. It may take a while depending on the LDAP server performance and the amount of data. Next query/cache update will be done by a background thread.");
		// The first run happens on the calling thread, so validContainers is already filled when
		// initialize returns.
		worker.run();
		
		// 20 * 60 = 1200 seconds, times 1000L = 1,200,000 ms, used as both delay and period; the
		// first timer run therefore comes 20 minutes after this synchronous one, on a named
		// non-daemon Timer thread.
		int updateInterval = 20 * 60;
		containerWorkerTimer = new Timer(module.getId() + "-ContainerWorker");
		containerWorkerTimer.schedule(worker, updateInterval * 1000L, updateInterval * 1000L);
	}

	private class ADUserBuilder extends UserBuilder {
		@Override
		public BaseObject makeComplete(ISession session, LdapConnector.LdapEntry source, BaseObject targetObject, Map<String, String> params) {

			// The base builder maps the entry first; only the status attribute is added
			// afterwards.
			BaseObject targetUser = super.makeComplete(session, source, targetObject, params);//actual object making

			AttributeImpl attrStatus = new AttributeImpl(targetUser.getUUID(), EnumConstant.ObjectClass.User, "externalStatus", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
			String sourceAttrValue = source.getAttributeStringValue(getAttributeForAccountControl());
			List<String> accessList = getUserAccessControl(sourceAttrValue);
			// Example: "514" has mask 0x2 set, so the value becomes "Disabled (514)"; "512"
			// matches no mask and stays "Activated (512)"; labels from several masks are joined in
			// HashMap iteration order.
			String targetAttrValue = EnumConstant.ObjectStatus.Activated.name() + " (" + sourceAttrValue + ")";
			if (!accessList.isEmpty())
				targetAttrValue = TypeUtil.stringJoin(accessList) + " (" + sourceAttrValue + ")";
			attrStatus.setObjectValue(targetAttrValue);
			targetUser.addAttributes(new IAttribute[] {attrStatus});
			targetUser.setAttributesToExternal(new String[] {"externalStatus"});

			return targetUser;
		}
	}

	public String getAttributeForAccountControl() {
		// Falls back to the definition's default, "userAccountControl".
		return module.getAttributeStringValueWithDefault(ATTR_AttributeForAccountControl);
	}

	@Override
	public IGroup[] getGroups(ISession session, IBaseObject member, Map<String, String> params) {
		// Level semantics: 0 means direct groups only, handled by the base class; N means up to
		// N+1 query rounds, each finding the groups whose member attribute refers to objects from
		// the previous round.
		int levelToResolve = module.getAttributeIntegerValueWithDefault("NestedGroupLevel");

		int nestedGroupsLevelsOverride = MapUtil.getPropertyAsInt(params, PARAM_NESTED_GROUPS_LEVELS, -1);
		if (nestedGroupsLevelsOverride >= 0)
			levelToResolve = nestedGroupsLevelsOverride;

		if (levelToResolve == 0) {
			return super.getGroups(session, member, params);
		}

		LinkedHashMap<String, IGroup> allGroups = new LinkedHashMap<String, IGroup>();	//Linked to preserve order
		Set<String> queriedUUIDs = new HashSet<String>();

		// Each object gets a positional placeholder; two objects give
		// "(|(member={0})(member={1}))" with the configured member attribute, and queryParams
		// supplies the values in the same order.
		String queryPart = "(" + getAttributeForMember() + "={";
		String queryPart2 = "})";

		boolean useRDN = module.getAttributeBooleanValueWithDefault("UseRDNToSearchMember");

		List<IBaseObject> toQuery = new ArrayList<IBaseObject>();
		toQuery.add(member);
		for (int level = 0; level <= levelToResolve && !toQuery.isEmpty(); level++) {
			StringBuilder sb = new StringBuilder();

			// A single object needs no OR wrapper around its one term.
			if (toQuery.size() > 1)
				sb.append("(|");

			for (int i = 0; i < toQuery.size(); i++) {
				sb.append(queryPart).append(i).append(queryPart2);
			}

			if (toQuery.size() > 1)
				sb.append(')');

			String queryString = sb.toString();

			List<String> queryParams = new ArrayList<String>();
			for (IBaseObject g : toQuery) {
				if (useRDN) {
					// With RDN matching, the value is "idAttribute=id", using the group id
					// attribute for groups and the user id attribute otherwise; without it the
					// full DN is used.
					String attributeForId = (EnumConstant.ObjectClass.Group == g.getObjectClass()) ? getAttributeForGrpId() : getAttributeForId();
					queryParams.add(attributeForId + "=" + g.getId());
				} else {
					queryParams.add(g.getDN());
				}

				// Marking objects before the query stops membership cycles from being queried
				// again in later rounds.
				queriedUUIDs.add(g.getUUID());	//save the queried objects to not to query again.
			}

			IGroup[] queryResult = listGroups(session, queryString, queryParams, false, params);

			toQuery.clear();
			for (IGroup g : queryResult) {
				// A group goes into the next round only if it was never queried, but it is
				// recorded once in the result either way.
				if (!queriedUUIDs.contains(g.getUUID())) {
					toQuery.add(g);
				}
				if (!allGroups.containsKey(g.getUUID())) {
					allGroups.put(g.getUUID(), g);
				}
			}
		}

		// Results keep the order of first discovery across rounds.
		return allGroups.values().toArray(new IGroup[allGroups.size()]);
	}

	@Override
	protected IBaseObject[] getMembersUsingMemberOf(ISession session, IGroup group, Map<String, String> params) {
		int levelToResolve = module.getAttributeIntegerValueWithDefault("NestedGroupLevel");

		int nestedGroupsLevelsOverride = MapUtil.getPropertyAsInt(params, PARAM_NESTED_GROUPS_LEVELS, -1);
		if (nestedGroupsLevelsOverride >= 0)
			levelToResolve = nestedGroupsLevelsOverride;

		// IncludeGroups defaults to false, which returns users only.
		boolean includeGroups = MapUtil.getPropertyAsBoolean(params, PARAM_INCLUDE_GROUPS, false);

		// With IncludeGroups set, even level 0 uses the loop below so that direct member groups
		// are returned.
		if (levelToResolve == 0 && !includeGroups) {
			return super.getMembersUsingMemberOf(session, group, params);
		}

		LinkedHashMap<String, IBaseObject> allMembers = new LinkedHashMap<String, IBaseObject>();	//Linked to preserve order
		Set<String> queriedUUIDs = new HashSet<String>();

		String objectClassFilterPrefix = "(&(|" + getSearchFilterForUser() + getSearchFilterForGroup() + ")";
		String objectClassFilterSuffix = ")";
		String queryPart = "(" + getAttributeForMemberOf() + "={";
		String queryPart2 = "})";

		List<IGroup> toQuery = new ArrayList<IGroup>();
		toQuery.add(group);
		for (int level = 0; level <= levelToResolve && !toQuery.isEmpty(); level++) {
			// e.g. (&(|(objectClass=user)(objectClass=group))(|(memberOf=CN=Group1,...)(memberOf=CN=Group2,...)))

			StringBuilder sb = new StringBuilder(objectClassFilterPrefix);

			if (toQuery.size() > 1)
				sb.append("(|");

			for (int i = 0; i < toQuery.size(); i++) {
				sb.append(queryPart).append(i).append(queryPart2);
			}

			if (toQuery.size() > 1)
				sb.append(')');

			sb.append(objectClassFilterSuffix);

			String queryString = sb.toString();

			List<String> queryParams = new ArrayList<String>();
			for (IGroup g : toQuery) {
				// Members here are found by their memberOf values, so the full DN is always used
				// and never an RDN.
				queryParams.add(g.getDN());
				queriedUUIDs.add(g.getUUID());	//save the queried groups to not to query again.
			}

			// Queried as IBaseObject so that users and groups come back from one search.
			List<IBaseObject> queryResult = findByQuery(session, queryString, queryParams, false, IBaseObject.class, params);

			toQuery.clear();
			for (IBaseObject b : queryResult) {
				// Nested groups are queued even when they are not returned, because their users
				// must still be reached.
				if (b instanceof IGroup && !queriedUUIDs.contains(b.getUUID())) {
					toQuery.add((IGroup) b);
				}
				// Users are always kept, groups only with IncludeGroups, and each UUID only once.
				if (!allMembers.containsKey(b.getUUID()) && (b instanceof IUser || (includeGroups && b instanceof IGroup))) {
					allMembers.put(b.getUUID(), b);
				}
			}
		}

		return allMembers.values().toArray(new IBaseObject[allMembers.size()]);
	}

	@Override
	public Collection<IBaseObject> listObjectsInSegment(ISession session, ISegment segment, EnumConstant.ObjectClass objectClass, Criterion criteria, boolean final_loading, Map<String, String> params) {
		Collection<IBaseObject> objectsInSegmentLevel = super.listObjectsInSegment(session, segment, objectClass, criteria, final_loading, params);

		//no extra containers, return at this level. faster
		if (extraContainers.isEmpty())
			return objectsInSegmentLevel;

		params = duplicateParams(params);
		// One-level scope keeps each container search to that container's direct children.
		params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_ONE_LEVEL);

		List<IBaseObject> result = new ArrayList<>(objectsInSegmentLevel);

		//query the extra containers with base override
		for (String container : extraContainers) {
			String dnString;
			try {
				// The container RDN is added to the segment DN, and both this string and the
				// worker's are rendered by LdapDN.toString, so they compare in the same form.
				LdapDN dn = new LdapDN(segment.getDN());
				dn.add(container);
				dnString = dn.toString();
			} catch (InvalidNameException e) {
				// A malformed DN or container aborts the whole listing rather than skipping that
				// container.
				throw new QueryException("DN or container RDN is invalid, dn=" + segment.getDN() + ", container DN=" + container);
			}

			// Containers not found by the latest worker run are skipped without a query; the base
			// override is overwritten for each container in turn.
			if (validContainers.contains(dnString)) {
				params = putIntoParams(params, "ldapconnector.search.base_override", dnString);
				TypeUtil.listAdd(result, listObjects(session, objectClass, criteria, final_loading, params));
			}
		}

		return result;
	}

	private List<String> getUserAccessControl(String value) {
		int ldapValue = TypeUtil.parseInt(value, 0);
		List<String> uacList = new ArrayList<String>();

		for (int i : uacTable.keySet()) {
			// (i | v) == v holds when every bit of mask i is set in v; for v = 0 (also
			// TypeUtil.parseInt's fallback here) no label matches.
			if ((i | ldapValue) == ldapValue) {
				uacList.add(uacTable.get(i));
			}
		}
		return uacList;
	}

	private class ExtraContainerWorker extends TimerTask {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// Only the UUID attribute is requested, since the worker needs just each entry's
				// DN, and the connector cache is turned off for these lookups.
				putIntoParams(params, "ldapconnector.return-attributes", getAttributeForUUID());
				putIntoParams(params, "ldapconnector.cache.use", Boolean.FALSE.toString());

				Set<String> validContainers = new HashSet<String>();
				for (String container : extraContainers) {
					try {
						// A container value such as an RDN becomes the search filter "(RDN)", and
						// every entry found counts as a valid container.
						LdapConnector.LdapResult result = LdapConnector.findByFilter(ldapInfo, "(" + container + ")", null, params);
						for (LdapConnector.LdapEntry entry : result.getEntries()) {
							try {
								validContainers.add(new LdapDN(entry.getDN()).toString());
							} catch (InvalidNameException e) {
								log.info("Invalid name exception when normalizing DN: " + entry.getDN(), e);
							}
						}
					} catch (Exception e) {
						// A failing container is logged and skipped, so the other containers are
						// still collected.
						log.error("Exception occured when querying for valid containers, container: " + container, e);
					}
				}

				// The new set is published even if some containers failed, and it replaces the
				// earlier result entirely.
				ADLdapUserStore.this.validContainers = validContainers;
				log.info("Number of valid containers is " + validContainers.size());
				if (log.isDebugEnabled()) {
					log.debug("Valid containers: " + validContainers);
				}
			} catch (Throwable t) {
				// Catching Throwable keeps the exception from leaving run(), which would stop the
				// Timer and end all later refreshes.
				log.error("Exception occured when looking up extra containers", t);
			}
		}
	}
}
