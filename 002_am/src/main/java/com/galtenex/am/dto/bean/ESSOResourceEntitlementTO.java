/*
 * Describes one entitlement as flat values: the UUID, id and object class of the entitled
 * principal, of the entitled resource, and of an optional password-sharing principal and resource.
 * It also holds a link id and a collection of ESSOAttributeStorageTO. Values come in either from
 * whole PrincipalTO and ESSOResourceTO objects, whose three values the setters copy out, or from
 * all twelve values passed directly. Only the flat values are kept, so later changes to the source
 * objects are not reflected.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collection;

public class ESSOResourceEntitlementTO implements ITransferObject {
    private static final long serialVersionUID = 1L;

    public ESSOResourceEntitlementTO() {
    }

    /**
     * The entitled principal and resource must be non-null, because their setters call methods on
     * them at once. Either password-sharing argument may be null, which leaves its three fields
     * null. The storage collection is kept as given, so a null here replaces the empty default
     * with null.
     */
    public ESSOResourceEntitlementTO(PrincipalTO entitledPrincipal, ESSOResourceTO entitledResource, PrincipalTO pwdSharingPrincipal, ESSOResourceTO pwdSharingResource,
                                    String uso4LinkToAppId, Collection<ESSOAttributeStorageTO> attributeStorageTO) {
        this.setEntitledPrincipal(entitledPrincipal);
        this.setEntitledResource(entitledResource);
        this.setPasswordSharingPrincipal(pwdSharingPrincipal);
        this.setPasswordSharingResource(pwdSharingResource);
        this.uso4LinkToAppId = uso4LinkToAppId;
        this.attributeStorageTO = attributeStorageTO;
    }

    /**
     * Arguments map by position, not by name: each ...Id argument fills a UUID field and each
     * ...Name argument fills an Id field. Example: entitledPrincipalId "p-1" and
     * entitledPrincipalName "n-1" make getEntitledPrincipalUUID() return "p-1" and
     * getEntitledPrincipalId() return "n-1".
     */
    public ESSOResourceEntitlementTO(String entitledPrincipalId, String entitledPrincipalName, EnumConstant.ObjectClass entitledPrincipalClass,
            String entitledResourceId, String entitledResourceName, EnumConstant.ObjectClass entitledResourceClass,
            String pwdSharingPrincipalId, String pwdSharingPrincipalName, EnumConstant.ObjectClass pwdSharingPrincipalClass,
            String pwdSharingResourceId, String pwdSharingResourceName, EnumConstant.ObjectClass pwdSharingResourceClass,
            String uso4LinkToAppId,Collection<ESSOAttributeStorageTO> attributeStorageTO) {
        this.entitledPrincipalUUID = entitledPrincipalId;
        this.entitledPrincipalId = entitledPrincipalName;
        this.entitledPrincipalObjectClass = entitledPrincipalClass;
        this.entitledResourceUUID = entitledResourceId;
        this.entitledResourceId = entitledResourceName;
        this.entitledResourceObjectClass = entitledResourceClass;
        this.passwordSharingPrincipalUUID = pwdSharingPrincipalId;
        this.passwordSharingPrincipalId = pwdSharingPrincipalName;
        this.passwordSharingPrincipalObjectClass = pwdSharingPrincipalClass;
        this.passwordSharingResourceUUID = pwdSharingResourceId;
        this.passwordSharingResourceId = pwdSharingResourceName;
        this.passwordSharingResourceObjectClass = pwdSharingResourceClass;
        this.uso4LinkToAppId = uso4LinkToAppId;
        this.attributeStorageTO = attributeStorageTO;
    }

    @Property private String entitledPrincipalUUID;

    public String getEntitledPrincipalUUID() {
        return entitledPrincipalUUID;
    }

    @Property private String entitledPrincipalId;

    public String getEntitledPrincipalId() {
        return entitledPrincipalId;
    }

    @Property private EnumConstant.ObjectClass entitledPrincipalObjectClass;

    public EnumConstant.ObjectClass getEntitledPrincipalObjectClass() {
        return entitledPrincipalObjectClass;
    }

    /**
     * A null principal throws NullPointerException. The three values are copied at call time and
     * do not follow later changes to the principal.
     */
    public void setEntitledPrincipal(PrincipalTO entitledPrincipal) {
        this.entitledPrincipalUUID  = entitledPrincipal.getUUID();
        this.entitledPrincipalId    = entitledPrincipal.getId();
        this.entitledPrincipalObjectClass = entitledPrincipal.getObjectClass();
    }

    @Property private String entitledResourceUUID;

    public String getEntitledResourceUUID() {
        return entitledResourceUUID;
    }

    @Property private String entitledResourceId;

    public String getEntitledResourceId() {
        return entitledResourceId;
    }

    @Property private EnumConstant.ObjectClass entitledResourceObjectClass;

    public EnumConstant.ObjectClass getEntitledResourceObjectClass() {
        return entitledResourceObjectClass;
    }

    /**
     * Same rule as setEntitledPrincipal: the resource must be non-null.
     */
    public void setEntitledResource(ESSOResourceTO entitledResource) {
        this.entitledResourceUUID  = entitledResource.getUUID();
        this.entitledResourceId    = entitledResource.getId();
        this.entitledResourceObjectClass = entitledResource.getObjectClass();
    }

    @Property private String passwordSharingPrincipalUUID;

    public String getPasswordSharingPrincipalUUID() {
        return passwordSharingPrincipalUUID;
    }

    @Property private String passwordSharingPrincipalId;

    public String getPasswordSharingPrincipalId() {
        return passwordSharingPrincipalId;
    }

    @Property private EnumConstant.ObjectClass passwordSharingPrincipalObjectClass;

    public EnumConstant.ObjectClass getPasswordSharingPrincipalObjectClass() {
        return passwordSharingPrincipalObjectClass;
    }

    /**
     * Null clears all three fields together, so no values from an earlier principal remain.
     */
    public void setPasswordSharingPrincipal(PrincipalTO passwordSharingPrincipal) {
        if (passwordSharingPrincipal != null) {
            this.passwordSharingPrincipalUUID = passwordSharingPrincipal.getUUID();
            this.passwordSharingPrincipalId = passwordSharingPrincipal.getId();
            this.passwordSharingPrincipalObjectClass = passwordSharingPrincipal.getObjectClass();
        } else {
            this.passwordSharingPrincipalUUID = null;
            this.passwordSharingPrincipalId = null;
            this.passwordSharingPrincipalObjectClass = null;
        }
    }

    @Property private String passwordSharingResourceUUID;

    public String getPasswordSharingResourceUUID() {
        return passwordSharingResourceUUID;
    }

    @Property private String passwordSharingResourceId;

    public String getPasswordSharingResourceId() {
        return passwordSharingResourceId;
    }

    @Property private EnumConstant.ObjectClass passwordSharingResourceObjectClass;

    public EnumConstant.ObjectClass getPasswordSharingResourceObjectClass() {
        return passwordSharingResourceObjectClass;
    }

    /**
     * Like setPasswordSharingPrincipal, null resets the UUID, id and object class to null
     * together.
     */
    public void setPasswordSharingResource(ESSOResourceTO passwordSharingResource) {
        if (passwordSharingResource != null) {
            this.passwordSharingResourceUUID = passwordSharingResource.getUUID();
            this.passwordSharingResourceId = passwordSharingResource.getId();
            this.passwordSharingResourceObjectClass = passwordSharingResource.getObjectClass();
        } else {
            this.passwordSharingResourceUUID = null;
            this.passwordSharingResourceId = null;
            this.passwordSharingResourceObjectClass = null;
        }
    }

    @Property private String uso4LinkToAppId;

    public String getUso4LinkToAppId() {
        return uso4LinkToAppId;
    }

    public void setUso4LinkToAppId(String usoLink) {
        this.uso4LinkToAppId = usoLink;
    }

    /**
     * Starts empty, but either constructor or the setter can make it null, so readers must allow
     * for that.
     */
    @Property(type = ArrayList.class, entryType = ESSOAttributeStorageTO.class)
    private Collection<ESSOAttributeStorageTO> attributeStorageTO = new ArrayList<>();

    public Collection<ESSOAttributeStorageTO> getESSOAttributeStorages() {
        return this.attributeStorageTO;
    }

    /**
     * Stores the given collection itself rather than a copy.
     */
    public void setESSOAttributeStorages(Collection<ESSOAttributeStorageTO> passwordValues) {
        this.attributeStorageTO = passwordValues;
    }

}
