package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

/**
 * This class models a role conflict set that is part of a role conflict policy.
 *
 */
public class RoleConflictSetBean extends AbstractMapTO {
    public RoleConflictSetBean() {
    }

    /**
     * Gets the identifier of this role conflict set.
     *
     * @return RoleConflictSet identifier
     */
    public String getId() {
        return $m.getString("id");
    }

    /**
     * Sets the identifier of this role conflict set.
     *
     * @param pUUID RoleConflictSet identifier
     */
    public void setId(String pUUID) {
        $m.set("id", pUUID);
    }

    public int getMaxRolesAllowed() {
      // No default is given, so the value for an unset count depends on getint.
      return $m.getint("maxRolesAllowed");
    }

    public void setMaxRolesAllowed(int count) {
      $m.set("maxRolesAllowed", count);
    }

    public int getTotalActualRolesGranted() {
      // There is no setter-side check that this count stays at or below maxRolesAllowed.
      return $m.getint("totalActualRolesGranted");
    }

    public void setTotalActualRolesGranted(int count) {
      $m.set("totalActualRolesGranted", count);
    }

    public RoleBean [] getRoles() {
      // A missing "roles" entry yields null, matching setRoles(null), rather than an empty array.
      Object roles [] = $m.getObjects("roles");

      RoleBean roleBeans [] = null;
      if (roles != null) {
        roleBeans = new RoleBean[roles.length];
        for (int i = 0; i < roleBeans.length; i++) {
          roleBeans[i] = new RoleBean();
          // Returned RoleBeans are fresh copies built from the stored maps; changing them does not
          // alter this set.
          roleBeans[i].setFrom((Map)roles[i]);
        }
      }

      return roleBeans;
    }

    public void setRoles(RoleBean[] assignments) {
      // A null argument stores null, and the loop condition then skips the copy.
      Object assignMapArr [] = assignments != null ? new Object[assignments.length] : null;

      for (int i = 0; assignments != null && i < assignments.length; i++) {
        // A null element in the array fails here with NullPointerException.
        assignMapArr[i] = assignments[i].toMap();
      }

      $m.set("roles", assignMapArr);
    }

    /**
     * A role of a resource that is part of a role conflict set.
     */
    public static class RoleBean extends AbstractMapTO {
      public RoleBean() {
      }

      public String getResourceUUID() {
        return $m.getString("resourceUUID");
      }

      public void setResourceUUID(String uuid) {
        $m.set("resourceUUID", uuid);
      }

      public String getRoleUUID() {
        return $m.getString("roleUUID");
      }

      public void setRoleUUID(String uuid) {
        $m.set("roleUUID", uuid);
      }

      /**
       * No setter writes "granted", so this flag only comes from a map received with that entry.
       */
      public boolean wasGranted() {
        return $m.getboolean("granted");
      }
    }
}
