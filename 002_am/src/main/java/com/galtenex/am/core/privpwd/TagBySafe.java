/*
 * Builds a credential-tag filter from a multi-valued pwdSafe attribute whose choices are limited
 * to PasswordSafe objects. The framework calls initialize with the configuring object and then
 * calls getCriterion. getCriterion reads that object's pwdSafe values and ORs together one UUID
 * equality test per value.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Module handler that tags credentials by Password Safe.
 */
public class TagBySafe implements IModuleHandler, IModuleFeature.IHasAttributeDefinitions, IFilterByCredentialTagHandler {
	
		public static final String ATTR_PWD_SAFE = "pwdSafe";

		/**
		 * The choice list limits stored values to PasswordSafe objects, and getCriterion compares
		 * each stored string against a UUID field.
		 */
		public static final AttributeDefinition DEF_PWD_SAFE = new AttributeDefinition (ATTR_PWD_SAFE,
				AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false)
				.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordSafe);
		
		public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_PWD_SAFE
		};
		
		/**
		 * Built once from the static array, so every instance returns the same map and array
		 * objects.
		 */
		public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
		@Override
		public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
			return ATTRIBUTE_DEFINITIONS_MAP;
		}

		@Override
		public IAttributeDefinition[] getAttributeDefinitions() {
			return ATTRIBUTE_DEFINITIONS;
		}

		private IServerContext ctx;
		private IBaseObject baseObj;
		
		public TagBySafe() {
			super();
		}

		@Override
		public void initialize(IServerContext ctx, IBaseObject baseObj) {
			// Must run before getCriterion, which dereferences baseObj and throws
			// NullPointerException while it is still unset.
			this.ctx = ctx;
			this.baseObj = baseObj;
		}
		
		/**
		 * @return the configured password safe UUIDs
		 */
		private String[] getPasswordSafeUUIDs() {
			return baseObj.getAttributeStringMultiValuesWithDefault(ATTR_PWD_SAFE);
		}

		/**
		 * Get a Criterion which will be used for getting credential tag from Credential.
		 * @return a disjunction matching any of the configured password safe UUIDs
		 */
		@Override
		public Criterion getCriterion( ) {
			// Each configured value adds one term, so values u1 and u2 give UUID = u1 OR UUID =
			// u2. A null array skips the loop and returns a disjunction with no terms, and
			// duplicate values add duplicate terms.
			Disjunction criteria = Restrictions.disjunction();
			StringBuilder fieldCriteria = new StringBuilder("UUID");
			String[] pwdSafeUUIDs = getPasswordSafeUUIDs();
			if ( pwdSafeUUIDs != null ) {
				for ( String safeUUID : pwdSafeUUIDs ) {
					criteria.add(Restrictions.eq(fieldCriteria.toString(), safeUUID));
				}
			}
			return criteria;
		}

}
