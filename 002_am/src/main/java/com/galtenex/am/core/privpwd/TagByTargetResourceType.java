/*
 * Builds a credential-tag filter from a multi-valued target.resource.handler attribute, whose
 * choices come from PasswordTargetResource objects and handler class names. After initialize
 * stores the configuring object, getCriterion reads the attribute's values and ORs one
 * handlerClass equality test per value. The attribute name is written as a literal both in the
 * definition and in getTargetRscHandlers, so the two must stay identical.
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

public class TagByTargetResourceType implements IModuleHandler, IModuleFeature.IHasAttributeDefinitions, IFilterByCredentialTagHandler {
	
		/**
		 * setHandlerClassChoiceList is applied with no arguments on top of the object-class choice
		 * list.
		 */
		public static final AttributeDefinition DEF_TargetResourceHandler = new AttributeDefinition(
				"target.resource.handler", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false)
				.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordTargetResource)
				.setHandlerClassChoiceList();
		public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_TargetResourceHandler,
		};
		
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
		
		public TagByTargetResourceType() {
			super();
		}

		@Override
		public void initialize(IServerContext ctx, IBaseObject baseObj) {
			this.ctx = ctx;
			this.baseObj = baseObj;
		}
		
		/**
		 * @return the configured target resource handler classes
		 */
		private String[] getTargetRscHandlers() {
			// This key must match the name given to DEF_TargetResourceHandler, or no configured
			// value is read.
			return baseObj.getAttributeStringMultiValuesWithDefault("target.resource.handler");
		}

		/**
		 * Get a Criterion which will be used for getting credential tag from Credential.
		 * @return a disjunction matching any of the configured handler classes
		 */
		@Override
		public Criterion getCriterion( ) {
			// For handlers A and B this yields handlerClass = A OR handlerClass = B. A null array
			// returns the disjunction with no terms, and repeated handlers add repeated terms.
			Disjunction criteria = Restrictions.disjunction();
			StringBuilder fieldCriteria = new StringBuilder("handlerClass");
			String[] targetRscHandlers = getTargetRscHandlers();
			if ( targetRscHandlers != null ) {
				for ( String handler : targetRscHandlers ) {
					criteria.add(Restrictions.eq(fieldCriteria.toString(), handler));
				}
			}
			return criteria;
		}

}
