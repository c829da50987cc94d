/*
 * Policy subtype for the SSFPolicy object class: it reports its class identity and hands back the
 * shared ATTRIBUTE_DEFINITIONS and ATTRIBUTE_DEFINITIONS_MAP, and adds no state of its own.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.ISSFPolicy;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public class SSFPolicy extends Policy implements ISSFPolicy, IValidator
{
  private static final long serialVersionUID = 1L;



  public SSFPolicy()
  {
    super();
  }


  @Override
  public IAttributeDefinition[] getAttributeDefinitions() {
    // Returns the same shared definitions to every instance rather than a copy per object.
    return ATTRIBUTE_DEFINITIONS;
  }

  @Override
  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return ATTRIBUTE_DEFINITIONS_MAP;
  }

  @Override
  public EnumConstant.ObjectClass getObjectClass() {
    return EnumConstant.ObjectClass.SSFPolicy;
  }

  @Override
  public String getClassName() {
    return SSFPolicy.class.getName();
  }


  /**
   * Performs no checks, so validating an SSFPolicy never fails.
   */
  @Override
  public void validate()
  {
  }

}
