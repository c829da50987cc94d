/*
 * Resolves a user id through up to three lookup modules, stored as base-object attributes on the
 * owning module, and returns the first non-empty result. initialize must run first, because it
 * stores the server context and the module from which every slot is read at lookup time. For each
 * configured slot, lookup fetches the handler from the server context by module id and asks it in
 * turn.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lookup handler that tries up to three configured lookup modules in order
 * and returns the first non-empty result.
 */
public class MultiChoiceLookup implements ILookupHandler, IModuleFeature.IHasAttributeDefinitions {
	static Logger logger = Logger.getLogger(MultiChoiceLookup.class);
	private IServerContext cx;
	ILookupModule module;
	private String loginModuleId;
	
	/**
	 * Attribute keys for the three slots; the definitions below restrict each slot to base objects
	 * of the LookupModule class.
	 */
	public static String ATTR_lookupModule1 = "lookupModule1";
	public static String ATTR_lookupModule2 = "lookupModule2";
	public static String ATTR_lookupModule3 = "lookupModule3";
	
	public static AttributeDefinition DEF_lookupModule1 = new AttributeDefinition(ATTR_lookupModule1, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LookupModule);
	public static AttributeDefinition DEF_lookupModule2 = new AttributeDefinition(ATTR_lookupModule2, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LookupModule);
	public static AttributeDefinition DEF_lookupModule3 = new AttributeDefinition(ATTR_lookupModule3, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LookupModule);
	
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module){
		this.cx = serverContext;
		this.module = (ILookupModule) module;
		this.loginModuleId = module.getId();
	}

	@Override
	public String lookup(String userId, ICredential credential, Map<String, String> params) throws AuthenticationException {
		String res = null;
		ILookupHandler lookuphandler = null;
		// Slots run in order 1 to 3, and the labelled break ends the loop at the first non-null,
		// non-empty answer. If no slot gives one, the last handler's answer is returned as it is,
		// so the result may be null or an empty string: slot 1 returning "", slot 2 empty and slot
		// 3 returning null gives null.
		loop1:for(int index = 0; index < 3; index ++ ){
			ILookupModule lookupmodule = null;
			switch(index) {
			case 0: lookupmodule = getlookupModule1(); break;
			case 1: lookupmodule = getlookupModule2(); break;
			case 2: lookupmodule = getlookupModule3(); break;
			}
			if( (res == null || res.equals("")) && lookupmodule != null ){
				// A slot whose handler the context does not resolve is skipped without error.
				lookuphandler = cx.getLookupHandler(lookupmodule.getId());
				if( lookuphandler != null ){
					if(  lookuphandler instanceof ILookupHandler ){
						// An AuthenticationException from a slot is not caught here, so it ends
						// the whole lookup instead of passing on to the next slot.
						res = lookuphandler.lookup(userId, credential, params);
						if( res != null && !res.equals("") ){
							break loop1;
						}
					}
					else if( lookuphandler instanceof ILookupHandler.ILookupHandlerEx ){
						LookupResult lookupResult;
						lookupResult = ((ILookupHandler.ILookupHandlerEx)lookuphandler).lookupEx(userId, credential, params);
						res = lookupResult.getUserUUID();
						if( res != null && !res.equals("") ){
							break loop1;
						}
					}
				}
			}
		}
		return res;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Static initializers run in textual order, so this array must stay below the DEF_ fields and
	 * above the map built from it; moved higher, it would hold nulls.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_lookupModule1, 
		DEF_lookupModule2, 
		DEF_lookupModule3 
	};
	
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * Each accessor reads its slot from the module on every call; lookup treats a null return as
	 * an empty slot.
	 */
	public ILookupModule getlookupModule1() { 
		return (ILookupModule)module.getAttributeBaseObjectValue(ATTR_lookupModule1); 
	}
	public ILookupModule getlookupModule2() { 
		return (ILookupModule)module.getAttributeBaseObjectValue(ATTR_lookupModule2); 
	}
	public ILookupModule getlookupModule3() { 
		return (ILookupModule)module.getAttributeBaseObjectValue(ATTR_lookupModule3); 
	}
	
}
