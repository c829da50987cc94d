/*
 * Principal contract that joins java.security.Principal with an editable base object and adds
 * getters for ESSO entitlements, admin privileges, rights, application roles and SAML
 * applications. Rights, application roles and SAML applications each come as separate own and
 * inherited lists. The static AttributeDefinition constants describe JSON attributes that are
 * marked internal-use-only and excluded from change-entry auditing. The nested
 * ESSOEntitlementEntry bean flattens one entitlement's principal and resource into an
 * ESSOEntitlementEntryTO for transfer.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.esso.ESSOAttributeStorage;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOEntitlementEntryTO;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.util.MapUtil;

import java.security.Principal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a principal, i.e. an editable base object with privileges, rights and ESSO entitlements.
 */
public interface IPrincipal extends Principal, IEditableBaseObject {
	Collection<ESSOResourceEntitlement> getESSOEntitlements();
	Set<String> getUserDisabledESSOAppIds();
	
	IUserStore getUserStore();	
	
	ESSOAttributeStorage getESSOAttributeStorage(IESSOResource otherResource, IESSOResource authenticatedResource);
	void setESSOStorageAttributes(IESSOResource otherResource, Map<String, String> ssoAttributes);

	/**
	 * A privilege ties an IRole to an owner principal with start and end dates, and scopes it by
	 * lists of user group, token group, segment, user store and custom object class UUIDs, plus a
	 * workflow id and delegation type.
	 */
	public interface IPrivilege {
		IRole getRole();
		IPrincipal getOwner();
		Date getStartTime();
		Date getEndTime();
		
		List<String> getUserGroupUUIDs();
		List<String> getTokenGroupUUIDs();
		String getWorkflowId();
		List<String> getSegmentUUIDs();
		String getDelegationType();
		List<String> getUserStoreUUIDs();
		List<String> getCustomObjectClassUUIDs();
	}
	/**
	 * Of the five definitions here, only _ESSOAttributeStorage passes EncryptionFlag.YES; the
	 * other four are stored unencrypted.
	 */
	static AttributeDefinition _DEF_ESSOAttributeStorage = new AttributeDefinition("_ESSOAttributeStorage", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.YES, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	static AttributeDefinition _DEF_Privileges = new AttributeDefinition("_Privileges", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	static AttributeDefinition _DEF_AppRoles = new AttributeDefinition("_AppRoles", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	static AttributeDefinition _DEF_SamlAppPriv = new AttributeDefinition("_SamlAppPriv", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	/**
	 * The stored attribute name carries a _v001 suffix that the field name lacks, so a lookup by
	 * name must use "_ESSOEntitlements_v001".
	 */
	static AttributeDefinition _DEF_ESSOEntitlements = new AttributeDefinition("_ESSOEntitlements_v001", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	List<IPrivilege> getOwnAdminPrivileges();
	List<IRight.RightBean> getOwnRights();
	List<IRight.RightBean> getInheritedRights();
	List<PrivilegeTO> getOwnApplicationRoles();
	List<PrivilegeTO> getInheritedApplicationRoles();
	List<BaseObjectTO> getOwnSamlApplication();
	List<BaseObjectTO> getInheritedSamlApplication();

	/**
	 * Plain mutable holder with public fields; entitledPrincipal and entitledResource must be set
	 * before toESSOEntitlementEntryTO is called.
	 */
	public static class ESSOEntitlementEntry {
		public IPrincipal entitledPrincipal;
		public IESSOEntitlement entitlement;
		public IESSOResource entitledResource;
		public Map<String, Object> attributes;
		
		/**
		 * Copies the principal's class name, id and UUID and the resource's class name, id, name
		 * and UUID, then converts attributes through MapUtil.toBasicTypeMap; a null
		 * entitledPrincipal or entitledResource throws NullPointerException, and the entitlement
		 * field is not copied.
		 */
		public ESSOEntitlementEntryTO toESSOEntitlementEntryTO() {
			ESSOEntitlementEntryTO o = new ESSOEntitlementEntryTO();
			o.setEntitledPrincipalClass(this.entitledPrincipal.getObjectClass().name());
			o.setEntitledPrincipalId(this.entitledPrincipal.getId());
			o.setEntitledPrincipalUUID(this.entitledPrincipal.getUUID());
			o.setEntitledResourceClass(this.entitledResource.getObjectClass().name());
			o.setEntitledResourceId(this.entitledResource.getId());
			o.setEntitledResourceName(this.entitledResource.getName());
			o.setEntitledResourceUUID(this.entitledResource.getUUID());
			o.setAttributes(MapUtil.toBasicTypeMap(this.attributes));
			return o;
		}
	}
	Collection<ESSOEntitlementEntry> getESSOEntitlementEntries(Comparable<IAttribute> containingESSOAttribute);
	ESSOResourceEntitlement getAM4CompatibleFirstESSOEntitlement(String userStoreId);
	Collection<ESSOResourceEntitlement> getGroupESSOEntitlements(boolean includePasswordPolicies);
	PrincipalTO toPrincipalTO();
}
