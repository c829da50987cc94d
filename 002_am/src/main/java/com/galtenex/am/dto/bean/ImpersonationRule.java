/*
 * Holds one impersonation rule as a transfer object. Four key fields identify it: impersonated
 * UUID, impersonator UUID, impersonator object class and sequence. Times, version and
 * last-modifier data travel along without affecting identity. Each rule owns a list of
 * TargetObject entries; each entry repeats the rule's key fields, which its rule-taking
 * constructor copies in, and adds its own objectUUID. getEssoAppIds walks that list to collect
 * ESSO application ids. Both classes share the null-tolerant static hash and equality helpers.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ImpersonationRule  implements ITransferObject {
  private static final long serialVersionUID = 1L;
  /**
   * Null-tolerant string hash that gives 0 for null; TargetObject reuses it.
   */
  private static int hashCode(String v) { return v!=null ? v.hashCode() : 0;}
  /**
   * Two nulls match at the a==b check, and a null against a non-null value falls through to
   * b.equals(null), which is false for the String and Integer values passed here.
   */
  private static boolean equals(Object a,Object b){ 
    if(a==b) return true;
    if(a!=null) return a.equals(b);
    if(b!=null) return b.equals(a);
    return false;
  }
  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // Adds the three string hashes and the sequence to 31; for example, three null strings and
    // sequence 2 give 31 + 2 = 33. As a plain sum it gives the same hash when the two UUIDs are
    // swapped, while equals still tells such rules apart.
    result = PRIME * result + hashCode(impersonatedUUID)+hashCode(impersonatorUUID)+hashCode(impersonatorObjectClass)+sequence;
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Only the four key fields count, so rules differing just in times, version, modifier data or
    // targets are equal; sequence is boxed so the same helper can compare it.
    if (obj instanceof ImpersonationRule) {
      ImpersonationRule o = (ImpersonationRule) obj;
      return equals(impersonatedUUID,o.impersonatedUUID)&&
      equals(impersonatorUUID,o.impersonatorUUID)&&
      equals(impersonatorObjectClass,o.impersonatorObjectClass)&&
      equals(Integer.valueOf(sequence),Integer.valueOf(o.sequence));
    }
    return false;
  }
  
  @Property
  private String impersonatedUUID;
  @Property
  private String impersonatorUUID;
  @Property
  private String impersonatorObjectClass;
  @Property
  private int sequence;
  @Property
  private Date startTime;
  @Property
  private Date endTime;
  @Property
  private long version;
  @Property
  private String lastModifierUUID;
  @Property
  private Date lastModifiedTime;
  /**
   * Starts as an empty list, so a fresh rule can be read without a prior set call.
   */
  @Property(type=ArrayList.class, entryType=TargetObject.class)
  private List<TargetObject> targetObjects = new ArrayList<TargetObject>();

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  /**
   * Builds a new set on each call, keeping objectId of every entry whose objectClass equals the
   * ESSOApplication constant's name; repeated ids collapse into one. The list and its entries must
   * be non-null, since the loop dereferences both.
   */
  public HashSet<String> getEssoAppIds() {
    HashSet<String> essoAppIds = new HashSet<String>();
    for (TargetObject t : targetObjects) {
      if (EnumConstant.ObjectClass.ESSOApplication.name().equals(t.getObjectClass()))
        essoAppIds.add(t.objectId);
    }
    return essoAppIds;
  }

  public String getImpersonatedUUID() {
    return impersonatedUUID;
  }

  public void setImpersonatedUUID(String impersonatedUUID) {
    this.impersonatedUUID = impersonatedUUID;
  }

  public String getImpersonatorObjectClass() {
    return impersonatorObjectClass;
  }

  public void setImpersonatorObjectClass(String impersonatorObjectClass) {
    this.impersonatorObjectClass = impersonatorObjectClass;
  }

  public String getImpersonatorUUID() {
    return impersonatorUUID;
  }

  public void setImpersonatorUUID(String impersonatorUUID) {
    this.impersonatorUUID = impersonatorUUID;
  }

  public Date getLastModifiedTime() {
    return lastModifiedTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  public String getLastModifierUUID() {
    return lastModifierUUID;
  }

  public void setLastModifierUUID(String lastModifierUUID) {
    this.lastModifierUUID = lastModifierUUID;
  }

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  public static class TargetObject implements ITransferObject {
    private static final long serialVersionUID = 1L;
    public TargetObject() {}
    /**
     * Copies only the rule's four key fields; objectUUID, objectClass, otherAttrs and objectId
     * stay null until set, and r must not be null.
     */
    public TargetObject(ImpersonationRule r) {
      setImpersonatedUUID(r.getImpersonatedUUID());
      setImpersonatorUUID(r.getImpersonatorUUID());
      setImpersonatorObjectClass(r.getImpersonatorObjectClass());
      setSequence(r.getSequence());
    }
    
    @Override
    public int hashCode() {
      final int PRIME = 31;
      int result = 1;
      result = PRIME * result + ImpersonationRule.hashCode(impersonatedUUID)+ImpersonationRule.hashCode(impersonatorUUID)+ImpersonationRule.hashCode(impersonatorObjectClass)+sequence+ImpersonationRule.hashCode(objectUUID);
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // Matches on the rule key fields plus objectUUID; objectClass, otherAttrs and objectId are
      // ignored.
      if (obj instanceof TargetObject) {
        TargetObject o = (TargetObject) obj;
        return ImpersonationRule.equals(impersonatedUUID,o.impersonatedUUID)&&
        ImpersonationRule.equals(impersonatorUUID,o.impersonatorUUID)&&
        ImpersonationRule.equals(impersonatorObjectClass,o.impersonatorObjectClass)&&
        ImpersonationRule.equals(Integer.valueOf(sequence),Integer.valueOf(o.sequence))&&
        ImpersonationRule.equals(objectUUID,o.objectUUID);
      }
      return false;
    }
    @Property
    private String impersonatedUUID;
    @Property
    private String impersonatorUUID;
    @Property
    private String impersonatorObjectClass;
    @Property
    private int sequence;

    @Property
    private String objectUUID;
    @Property
    private String objectClass;
    @Property
    private String otherAttrs;
    @Property
    public String objectId;

    public String getObjectClass() {
      return objectClass;
    }
    public void setObjectClass(String objectClass) {
      this.objectClass = objectClass;
    }
    public String getObjectUUID() {
      return objectUUID;
    }
    public void setObjectUUID(String objectUUID) {
      this.objectUUID = objectUUID;
    }
    public String getOtherAttrs() {
      return otherAttrs;
    }
    public void setOtherAttrs(String otherAttrs) {
      this.otherAttrs = otherAttrs;
    }
    public String getImpersonatedUUID() {
      return impersonatedUUID;
    }
    public void setImpersonatedUUID(String impersonatedUUID) {
      this.impersonatedUUID = impersonatedUUID;
    }
    public String getImpersonatorObjectClass() {
      return impersonatorObjectClass;
    }
    public void setImpersonatorObjectClass(String impersonatorObjectClass) {
      this.impersonatorObjectClass = impersonatorObjectClass;
    }
    public String getImpersonatorUUID() {
      return impersonatorUUID;
    }
    public void setImpersonatorUUID(String impersonatorUUID) {
      this.impersonatorUUID = impersonatorUUID;
    }
    public int getSequence() {
      return sequence;
    }
    public void setSequence(int sequence) {
      this.sequence = sequence;
    }
  }

  /**
   * Returns the stored list itself, so callers adding to it change this rule's targets.
   */
  public List<TargetObject> getTargetObjects() {
    return targetObjects;
  }

  /**
   * Keeps the caller's reference; a null here makes getEssoAppIds throw.
   */
  public void setTargetObjects(List<TargetObject> targetObjects) {
    this.targetObjects = targetObjects;
  }

}
