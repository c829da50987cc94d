/*
 * Holds an attribute template's id, label, object class and attribute definitions, and builds a
 * name-keyed lookup once in the constructor. Every field is final, and both getters return the
 * stored objects directly.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PersistentAttributeTemplate implements IAttributeTemplate {
  
  private final String id;
  private final String label;
  private final EnumConstant.ObjectClass objectClass;
  private final Map<String, IAttributeDefinition> attributeDefinitionMap;
  private final IAttributeDefinition[] attributeDefinitions;
  
  public PersistentAttributeTemplate(final String id, final EnumConstant.ObjectClass objectClass,
      final String label, final IAttributeDefinition[] attributeDefinitions) {
    this.id = id;
    this.label = label;
    this.objectClass = objectClass;
    // A null definitions array becomes an empty one, so the map build and getAttributeDefinitions
    // never deal with null.
    this.attributeDefinitions = attributeDefinitions != null ? attributeDefinitions
        : new IAttributeDefinition[0];
    Map<String, IAttributeDefinition> map = new HashMap<String, IAttributeDefinition>();
    for (IAttributeDefinition i : this.attributeDefinitions) {
      // When two definitions share a name, the later one wins in the map while the array keeps
      // both.
      map.put(i.getName(), i);
    }
    // The map is read-only to callers, but getAttributeDefinitions hands out the array itself.
    this.attributeDefinitionMap = Collections.unmodifiableMap(map);
  }

  @Override
  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }
  
  @Override
  public EnumConstant.ObjectClass getObjectClass() {
    return objectClass;
  }

  @Override
  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return attributeDefinitionMap;
  }

  @Override
  public IAttributeDefinition[] getAttributeDefinitions() {
    return attributeDefinitions;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    String className = this.getClass().getSimpleName();
    // Example output: "PersistentAttributeTemplate: KeyInfo-T1, defs=2 ==> [A, B],
    // identityHashCode=…", with the definition count and the map's names.
    sb.append(className).append(": ").append(getObjectClass()).append("-")
        .append(getId()).append(", defs=")
        .append(getAttributeDefinitions() != null ? getAttributeDefinitions().length : 0)
        .append(" ==> ").append(getAttributeDefinitionMap() != null ? getAttributeDefinitionMap().keySet() : "[]")
        .append(", identityHashCode=" + System.identityHashCode(this));
    return sb.toString();
  }
  
}
