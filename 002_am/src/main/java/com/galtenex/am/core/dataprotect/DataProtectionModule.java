/*
 * Persistent data protection module object: it reports its object class as DataProtectionModule
 * and exposes the attribute definitions declared on IDataProtectionModule, which hold only
 * PreloadKeys; other behaviour comes from BaseObject.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class DataProtectionModule extends BaseObject implements IEditableDataProtectionModule {
    private static final long serialVersionUID = 1L;

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.DataProtectionModule;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
}
