package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class RoleConflictPolicyBean extends AbstractMapTO {

    public RoleConflictPolicyBean() {
    }

    /***************************************************************************
     * Returns the identifier of this RoleConflictPolicy
     *
     * @return RoleConflictPolicy Id
     **************************************************************************/
    public String getId() {
        return $m.getString("id");
    }

    /***************************************************************************
     * Sets the ID of this RoleConflictPolicy.
     *
     * @param pIdentifier Identifier of the RoleConflictPolicy
     **************************************************************************/
    public void setId(String pIdentifier) {
        $m.set("id", pIdentifier);
    }

    /***************************************************************************
     * Returns the UUID of this RoleConflictPolicy.
     *
     * @return RoleConflictPolicy UUID
     **************************************************************************/
    public String getUUID() {
        // The getter reads "uuid_RO_" while setUUID writes "uuid", so a UUID set on this bean is
        // not returned by getUUID on the same instance.
        return $m.getString("uuid_RO_");
    }

    /***************************************************************************
     * Sets the UUID for this RoleConflictPolicy.
     *
     * @param pUUID String
     **************************************************************************/
    public void setUUID(String pUUID) {
        $m.set("uuid", pUUID);
    }

  /**
   * policy name
   *
   * @return policy name
   */
  public String getName() {
    return $m.getString("name");
  }

    /***************************************************************************
     * sets the policy name.
     *
     * @param pName policy name
     **************************************************************************/
    public void setName(String pName) {
        $m.set("name", pName);
    }

    /**
     * @return Returns the desc.
     */
    public String getDesc() {
        return $m.getString("desc");
    }

    /**
     * @param desc The desc to set.
     */
    public void setDesc(String desc) {
        $m.set("desc",desc);
    }

    /***************************************************************************
     * Get Segment UUID for this policy.
     *
     * @return policy segment UUID
     **************************************************************************/
    public String getSegmentUUID() {
        return $m.getString("segmentUUID");
    }

    /**
     * sets segment UUID.
     *
     * @param uuid policy segment UUID to set
     **/
    public void setSegmentUUID(String uuid){
        $m.set("segmentUUID",uuid);
    }

    /***************************************************************************
     * Get the version of the policy.
     *
     * @return version of the policy
     **************************************************************************/
    public long getVersion() {
        // Unlike OrganizationalUnitBean.getVersion, no default is passed, so behaviour on a
        // missing version depends on getlong.
        return $m.getlong("version_RO_");
    }

    /**
     * Retrieves the set of role conflict sets
     * @return an array of role conflict sets
     */
    public RoleConflictSetBean[] getSets() {
        // Each element is expected to be a Map written by setSets or received in that form; any
        // other element type fails the cast below.
        Object[] assignments = $m.getObjects("sets");

        // A missing "sets" entry yields null rather than an empty array, and setSets(null) stores
        // null, so null round-trips.
        RoleConflictSetBean out[] = null;
        if (assignments != null) {
            out = new RoleConflictSetBean[assignments.length];
            for (int i =0; i < out.length; i++) {
                out[i] = new RoleConflictSetBean();
                // Each bean is filled from the stored map rather than holding the original
                // RoleConflictSetBean, so edits to a returned bean are not written back.
                out[i].setFrom((Map)assignments[i]);
            }
        }

        return out;
    }

    /**
     * Sets the set of role conflict sets.
     * @param sets the role conflict sets to store
     */
    public void setSets(RoleConflictSetBean sets[]) {
        Object out[] = null;
        if (sets != null) {
            out = new Object[sets.length];
        }

        // The out check skips the loop when sets is null; a null element inside sets fails with
        // NullPointerException.
        for (int i =0; out != null && i < out.length; i++) {
            out[i] = sets[i].toMap();
        }

        // Each set is stored as its own map, which is the form getSets reads back.
        $m.set("sets", out);
    }


}
