/*
 * Value object for an ancestor–descendant link between two objects, held as UUIDs together with
 * the link type, the object class of each end and the generation gap. Setters return this for
 * chaining, and the IBaseObject overloads fill in both the UUID and the object class of an end.
 * equals and hashCode look only at ancestor, descendant and type. Two links that differ only in
 * their classes or gap are therefore equal and collapse into one entry in a hash set.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAncestry;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.EnumConstant;

/**
 * A simple POJO of the {@link IAncestry}.
 *
 */
public class Ancestry implements IAncestry {

  private static final long serialVersionUID = 1L;

  private String ancestor;

  private String descendant;

  private EnumConstant.AncestryType type;

  /**
   * Holds the ancestor's class; it is exposed as getAncestorClass and filled by the constructor's
   * ancestorClass argument.
   */
  private EnumConstant.ObjectClass ancestryClass;

  private EnumConstant.ObjectClass descendantClass;

  /**
   * Not part of equals or hashCode.
   */
  private int generationGap;

  public Ancestry() {

  }

  public Ancestry(EnumConstant.AncestryType type, String ancestor, String descendant,
      EnumConstant.ObjectClass ancestorClass, EnumConstant.ObjectClass descendantClass, int generationGap) {

    this.type = type;
    this.ancestor = ancestor;
    this.descendant = descendant;
    this.ancestryClass = ancestorClass;
    this.descendantClass = descendantClass;
    this.generationGap = generationGap;
  }

  @Override
  public String getAncestor() {
    return ancestor;
  }

  public Ancestry setAncestor(String ancestor) {
    this.ancestor = ancestor;
    return this;
  }

  public Ancestry setAncestor(IBaseObject ancestor) {
    // ancestor is dereferenced, so a null object throws NullPointerException.
    return this.setAncestor(ancestor.getUUID()).setAncestorClass(ancestor.getObjectClass());
  }

  @Override
  public String getDescendant() {
    return descendant;
  }

  public Ancestry setDescendant(String descendant) {
    this.descendant = descendant;
    return this;
  }

  public Ancestry setDescendant(IBaseObject descendant) {
    return this.setDescendant(descendant.getUUID()).setDescendantClass(descendant.getObjectClass());
  }

  @Override
  public EnumConstant.AncestryType getType() {
    return type;
  }

  public Ancestry setType(EnumConstant.AncestryType type) {
    this.type = type;
    return this;
  }

  public EnumConstant.ObjectClass getAncestorClass() {
    return ancestryClass;
  }

  public Ancestry setAncestorClass(EnumConstant.ObjectClass ancestryClass) {
    this.ancestryClass = ancestryClass;
    return this;
  }

  public EnumConstant.ObjectClass getDescendantClass() {
    return descendantClass;
  }

  public Ancestry setDescendantClass(EnumConstant.ObjectClass descendantClass) {
    this.descendantClass = descendantClass;
    return this;
  }

  @Override
  public int getGenerationGap() {
    return generationGap;
  }

  public Ancestry setGenerationGap(int generationGap) {
    this.generationGap = generationGap;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Combines only the three fields that equals compares, with null counted as 0, so equal
    // objects always get equal hashes.
    result = prime * result + ((ancestor == null) ? 0 : ancestor.hashCode());
    result = prime * result + ((descendant == null) ? 0 : descendant.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());

    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // instanceof also accepts subclasses of Ancestry.
    if (!(obj instanceof Ancestry)) {
      return false;
    }
    Ancestry other = (Ancestry) obj;

    // A quick reject: the hash comes from the same three fields, so different hashes mean those
    // fields differ.
    if (hashCode() != other.hashCode()) {
      return false;
    }

    if (ancestor == null) {
      if (other.ancestor != null) {
        return false;
      }
    }
    else if (!ancestor.equals(other.ancestor)) {
      return false;
    }
    if (descendant == null) {
      if (other.descendant != null) {
        return false;
      }
    }
    else if (!descendant.equals(other.descendant)) {
      return false;
    }
    if (type == null) {
      if (other.type != null) {
        return false;
      }
    }
    else if (!type.equals(other.type)) {
      return false;
    }

    return true;
  }
}
