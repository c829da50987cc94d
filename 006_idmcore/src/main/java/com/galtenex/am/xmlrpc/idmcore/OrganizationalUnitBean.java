package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

/**
 * It encapsulates an organizational unit object.
 */
public class OrganizationalUnitBean extends AbstractMapTO {
  public OrganizationalUnitBean() {
  }

  /**
   * Get the UUID of this organizational unit node.
   * 
   * @return the UUID of this organizational unit node
   */
  public String getUUID() {
    // Keys ending in "_RO_" mark fields this bean only reads; no setter writes them.
    return $m.getString("uuid_RO_");
  }

  /**
   * Get the ID of this organizational unit node.
   * 
   * @return the ID of this organizational unit node
   */
  public String getId() {
    return $m.getString("id");
  }

  /**
   * Get the type of this organizational unit node.
   * 
   * @return node type
   */
  public String getType() {
    return $m.getString("type");
  }

  /**
   * Gets the DN of this organizational node.
   * 
   * @return the DN of this organizational unit
   */

  public String getDN() {
    return $m.getString("dn");
  }

  /**
   * Get the display name of the organizational unit node.
   * 
   * @return display name for this node
   */
  public String getName() {
    return $m.getString("name");
  }

  /**
   * Get the second name of the organizational unit node.
   * 
   * @return second name for this node
   */
  public String getName2() {
    return $m.getString("name2");
  }

  /**
   * Get the description of the organizational unit node.
   * 
   * @return description for this node
   */
  public String getDesc() {
    return $m.getString("desc");
  }

  /**
   * Get the parent org unit node by UUID.
   * 
   * @return UUID of the parent org unit node.
   */
  public String getParentUUID() {
    return $m.getString("parentUUID");
  }

  /**
   * Get the manager identitysource UUID.
   * 
   * @return manager identitysource UUID.
   */
  public String getManagerUUID() {
    return $m.getString("managerUUID");
  }

  /**
   * Get account store UUID.
   * 
   * @return account store UUID
   */
  public String getAccountStoreUUID() {
    // This key ends in "_RO_" like the UUID and version keys, so the value is exposed only through
    // this getter.
    return $m.getString("accountStoreUUID_RO_");
  }

  /**
   * Get the version of the organization node.
   * 
   * @return version of the org node, 0 if not set
   */
  public long getVersion() {
    // The value is read as an int and widened to long, so versions beyond the int range cannot be
    // represented here; a missing version reads as 0.
    return $m.getint("version_RO_", 0);
  }

  // **************************************************
  // Audit Attributes
  // **************************************************

  /**
   * UUID of the identity source that created this object.
   * 
   * @return UUID as string
   */
  public String getCreatorUUID() {
    return $m.getString("creatorUUID");
  }

  /***************************************************************************
   * Returns the creation time of this object
   * 
   * @return Creation time
   **************************************************************************/
  public Date getCreationTime() {
    // Both time getters go through getDate, so the stored value must be something getDate can turn
    // into a Date.
    return $m.getDate("creationTime");
  }

  /**
   * UUID of the identity source that modified this object.
   * 
   * @return UUID as string
   */
  public String getLastModifierUUID() {
    return $m.getString("lastModifierUUID");
  }

  /***************************************************************************
   * Time of the last modification.
   * 
   * @return Modification time
   **************************************************************************/
  public Date getLastModifiedTime() {
    return $m.getDate("lastModifiedTime");
  }

}
