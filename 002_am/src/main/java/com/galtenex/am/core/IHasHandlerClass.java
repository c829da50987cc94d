/*
 * Marks objects that name a handler class, stored as the unencrypted _HandlerClass string
 * attribute. The setter takes either a class name or a Class bounded to IModuleHandler.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

public interface IHasHandlerClass {

    public static final String _ATTR_HandlerClass = "_HandlerClass";
    public static final AttributeDefinition _DEF_HandlerClass = new AttributeDefinition(_ATTR_HandlerClass,
                AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
                false, "Lbl_HandlerClass");

    public String getHandlerClass();
    public void setHandlerClass(String handlerClass);
    public void setHandlerClass(Class<? extends IModuleHandler> handlerClass);
}
