/*
 * Carries a principal as a transfer object. It holds the base object data passed to the
 * superclass, a user store id, and two ESSO entitlement collections. It also holds own and
 * inherited role lists, own and inherited application role lists, own and inherited SAML
 * application lists, and a set of disabled ESSO app ids. The copy constructor goes through the
 * full constructor, so both follow the same null rules. Time and location restriction ids are kept
 * as multi-string attributes rather than as fields.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class PrincipalTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;

	@Property
	private String userStoreId;

	/**
	 * Every collection field starts as an empty list, so a principal built with the no-argument
	 * constructor never returns null from these getters; only the full constructor or a setter can
	 * replace them with null.
	 */
	@Property(type = ArrayList.class, entryType = ESSOResourceEntitlementTO.class)
	private Collection<ESSOResourceEntitlementTO> essoEntitlements = new ArrayList<ESSOResourceEntitlementTO>();

	@Property(type = ArrayList.class, entryType = ESSOResourceEntitlementTO.class)
	private Collection<ESSOResourceEntitlementTO> groupESSOEntitlements = new ArrayList<ESSOResourceEntitlementTO>();

	@Property(type = ArrayList.class, entryType = PrivilegeTO.class)
	private List<PrivilegeTO> ownRoles = new ArrayList<PrivilegeTO>();

	@Property(type = ArrayList.class, entryType = PrivilegeTO.class)
	private List<PrivilegeTO> inheritedRoles = new ArrayList<PrivilegeTO>();

	@Property(type = ArrayList.class, entryType = PrivilegeTO.class)
	private List<PrivilegeTO> ownApplicationRoles = new ArrayList<PrivilegeTO>();

	@Property(type = ArrayList.class, entryType = PrivilegeTO.class)
	private List<PrivilegeTO> inheritedApplicationRoles = new ArrayList<PrivilegeTO>();

	@Property(type = ArrayList.class, entryType = BaseObjectTO.class)
	private List<BaseObjectTO> ownSamlApplication = new ArrayList<BaseObjectTO>();

	@Property(type = ArrayList.class, entryType = BaseObjectTO.class)
	private List<BaseObjectTO> inheritedSamlApplication = new ArrayList<BaseObjectTO>();

	public PrincipalTO() {
	}

	/**
	 * Passes the base data to super and stores each collection by reference, without copying it. A
	 * null entitlement collection keeps the empty default, but null role, application role or SAML
	 * lists are stored as null, so their getters then return null.
	 */
	public PrincipalTO(BaseObjectTO to, String userStoreId, Collection<ESSOResourceEntitlementTO> essoEntitles,
			Collection<ESSOResourceEntitlementTO> groupESSOEntitlements, List<PrivilegeTO> ownRoles,
			List<PrivilegeTO> inheritedRoles, List<PrivilegeTO> _ownApplicationRoles,
			List<PrivilegeTO> _inheritedApplicationRoles, List<BaseObjectTO> _ownSamlApplication, 
			List<BaseObjectTO> _inheritedSamlApplication) {
		super(to);
		this.userStoreId = userStoreId;
		if (essoEntitles != null)
			this.essoEntitlements = essoEntitles;
		if (groupESSOEntitlements != null)
			this.groupESSOEntitlements = groupESSOEntitlements;
		this.ownRoles = ownRoles;
		this.inheritedRoles = inheritedRoles;
		this.ownApplicationRoles = _ownApplicationRoles;
		this.inheritedApplicationRoles = _inheritedApplicationRoles;
		this.ownSamlApplication = _ownSamlApplication;
		this.inheritedSamlApplication = _inheritedSamlApplication;
	}

	/**
	 * The new object holds the same collection instances as the source, so for example adding an
	 * entitlement through one is visible through the other.
	 */
	public PrincipalTO(PrincipalTO to) {
		this(to, to.getUserStoreId(), to.getESSOEntitlements(), to.getGroupESSOEntitlements(), to.getOwnRoles(),
				to.getInheritedRoles(), to.getOwnApplicationRoles(), to.getInheritedApplicationRoles(),
				to.getOwnSamlApplication(), to.getInheritedSamlApplication());
		// Set here because the delegated constructor has no parameter for this set; after this
		// line both objects also share the same HashSet.
		userDisabledESSOAppIds = to.userDisabledESSOAppIds;
	}

	public String getUserStoreId() {
		return userStoreId;
	}

	public Collection<ESSOResourceEntitlementTO> getESSOEntitlements() {
		return essoEntitlements;
	}

	/**
	 * Adds to the live collection held by this object; with the default ArrayList duplicates are
	 * kept and the call returns true.
	 */
	public boolean addESSOEntitlement(ESSOResourceEntitlementTO entitle) {
		return essoEntitlements.add(entitle);
	}

	/**
	 * Collection.remove takes out one element equal to entitle and returns false if none matched.
	 */
	public boolean removeESSOEntitlement(ESSOResourceEntitlementTO entitle) {
		return essoEntitlements.remove(entitle);
	}

	public Collection<ESSOResourceEntitlementTO> getGroupESSOEntitlements() {
		return groupESSOEntitlements;
	}

	public List<PrivilegeTO> getOwnRoles() {
		return ownRoles;
	}

	public List<PrivilegeTO> getInheritedRoles() {
		return inheritedRoles;
	}

	public List<PrivilegeTO> getInheritedApplicationRoles() {
		return inheritedApplicationRoles;
	}

	public void setInheritedApplicationRoles(List<PrivilegeTO> inheritedApplicationRoles) {
		this.inheritedApplicationRoles = inheritedApplicationRoles;
	}

	public List<PrivilegeTO> getOwnApplicationRoles() {
		return ownApplicationRoles;
	}

	public void setOwnApplicationRoles(List<PrivilegeTO> ownApplicationRoles) {
		this.ownApplicationRoles = ownApplicationRoles;
	}

	public List<BaseObjectTO> getInheritedSamlApplication() {
		return inheritedSamlApplication;
	}

	public void setInheritedSamlApplication(List<BaseObjectTO> inheritedSamlApplication) {
		this.inheritedSamlApplication = inheritedSamlApplication;
	}

	public List<BaseObjectTO> getOwnSamlApplication() {
		return ownSamlApplication;
	}

	public void setOwnSamlApplication(List<BaseObjectTO> ownSamlApplication) {
		this.ownSamlApplication = ownSamlApplication;
	}

	/**
	 * Restriction ids live in the inherited attribute store under the key _timeRestrictions, so
	 * this getter and the setter below must use the same key.
	 */
	public String[] getTimeRestrictionUUIDs() {
		return getAttributeStringMultiValues("_timeRestrictions");
	}

	public void setTimeRestrictionUUIDs(String[] uuids) {
		// Stored as an unencrypted MULTISTRING attribute.
		setAttributeValue("_timeRestrictions", uuids, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO);
	}

	public String[] getLocationRestrictionUUIDs() {
		return getAttributeStringMultiValues("_locationRestrictions");
	}

	/**
	 * Same scheme as the time restrictions, under the separate key _locationRestrictions.
	 */
	public void setLocationRestrictionUUIDs(String[] uuids) {
		setAttributeValue("_locationRestrictions", uuids, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO);
	}

	/**
	 * Declared after the constructors, but its initialiser still runs before any constructor body,
	 * so the copy constructor's assignment replaces this empty set.
	 */
	@Property(type = java.util.HashSet.class, entryType = String.class)
	private java.util.HashSet<String> userDisabledESSOAppIds = new HashSet<String>();

	public java.util.HashSet<String> getUserDisabledESSOAppIds() {
		return userDisabledESSOAppIds;
	}

	public void setUserDisabledESSOAppIds(java.util.HashSet<String> userDisabledESSOAppIds) {
		this.userDisabledESSOAppIds = userDisabledESSOAppIds;
	}

}
