/*
 * Credential tag whose data lives in the generic attribute store of BaseObject. Its type values
 * are read from the multi-valued "TypeValue" attribute, and its attribute definitions come from
 * static tables on IUCMCredentialTag that every instance shares.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.UCMCredentialTagTO;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class UCMCredentialTag extends BaseObject implements IUCMCredentialTag{
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public String[] getTypeValue() {
        return this.getAttributeStringMultiValuesWithDefault("TypeValue");
    }

    @Override
    public UCMCredentialTagTO toCredentialTagTO() {
        // A new tag transfer object is built from toBaseObjectTO() on every call.
        return new UCMCredentialTagTO(this.toBaseObjectTO());
    }
    
    @Override
    public IAttributeDefinition [] getAttributeDefinitions(){
        return IUCMCredentialTag.ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return IUCMCredentialTag.ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public ObjectClass getObjectClass() {
        return ObjectClass.UCMCredentialTag;
    }
    
}
