/*
 * Read-only lookup module that exposes its lookup method and user store. It declares its attribute
 * definitions as static constants: the handler class, the user store UUID and the lookup method.
 * These are collected into an array and a name-keyed map. edit returns the editable form, and
 * toLookupModuleTO converts the module to a transfer object.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.LookupModuleTO;

import java.util.Map;

public interface ILookupModule extends IBaseObject, IHasHandlerClass {

	public static final String _ATTR_UserStoreUUID = "_UserStoreUUID";
	public static final String _ATTR_LookupMethod = "_LookupMethod";

	/**
	 * String attribute holding the user store UUID, stored unencrypted.
	 */
	public static final AttributeDefinition _DEF_UserStoreUUID = new AttributeDefinition(
			_ATTR_UserStoreUUID, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, "Lbl_UserStoreUUID");
	/**
	 * @see LookupMethod
	 */
	public static final AttributeDefinition _DEF_LookupMethod = new AttributeDefinition(
			_ATTR_LookupMethod, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, "Lbl_LookupMethod")
			.setChoiceList(LookupMethod.getAllValues());

	/**
	 * Lists the three definitions in this order; _DEF_HandlerClass comes from a superinterface.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			_DEF_HandlerClass, _DEF_UserStoreUUID, _DEF_LookupMethod };

	/**
	 * Built once when the interface is initialised. It must stay below ATTRIBUTE_DEFINITIONS,
	 * because static initialisers run in textual order and would otherwise read a null array.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public LookupMethod getLookupMethod();

	public IUserStore getUserStore();

	public IEditableLookupModule edit();

	public LookupModuleTO toLookupModuleTO();

}
