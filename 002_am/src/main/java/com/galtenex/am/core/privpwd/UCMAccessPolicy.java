/*
 * Acts as a single-instance module handler whose configuration object holds ten rule slots, each a
 * base-object attribute limited to the UCMRule class. initialize must run first to store the
 * configuration and server context. getRules then reads the slots in array order, loads each full
 * rule through the query service and keeps the rules whose group matches the caller's groups.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UCMAccessPolicy implements IModuleHandler, IModuleFeature, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IUniqueInstance {
	public static final String OBJECT_ID = "DynamicRequesterAccessPolicy";
	
	private static final String _ATTR_UCMRule_01 = "_UCMRule_01";
	private static final String _ATTR_UCMRule_02 = "_UCMRule_02";
	private static final String _ATTR_UCMRule_03 = "_UCMRule_03";
	private static final String _ATTR_UCMRule_04 = "_UCMRule_04";
	private static final String _ATTR_UCMRule_05 = "_UCMRule_05";
	private static final String _ATTR_UCMRule_06 = "_UCMRule_06";
	private static final String _ATTR_UCMRule_07 = "_UCMRule_07";
	private static final String _ATTR_UCMRule_08 = "_UCMRule_08";
	private static final String _ATTR_UCMRule_09 = "_UCMRule_09";
	private static final String _ATTR_UCMRule_10 = "_UCMRule_10";
	
	private IConfiguration configuration;
	private IServerContext ctx;
	
	/**
	 * Each slot definition takes its name, the BASEOBJECT type, no encryption, a false flag and a
	 * choice list restricted to UCMRule; the ten definitions differ only in name.
	 */
	public static final AttributeDefinition DEF_UCMRule_01 = new AttributeDefinition(_ATTR_UCMRule_01,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_02 = new AttributeDefinition(_ATTR_UCMRule_02,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_03 = new AttributeDefinition(_ATTR_UCMRule_03,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_04 = new AttributeDefinition(_ATTR_UCMRule_04,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_05 = new AttributeDefinition(_ATTR_UCMRule_05,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_06 = new AttributeDefinition(_ATTR_UCMRule_06,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_07 = new AttributeDefinition(_ATTR_UCMRule_07,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_08 = new AttributeDefinition(_ATTR_UCMRule_08,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_09 = new AttributeDefinition(_ATTR_UCMRule_09,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	public static final AttributeDefinition DEF_UCMRule_10 = new AttributeDefinition(_ATTR_UCMRule_10,AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMRule);
	
	/**
	 * This order is the order of the rules getRules returns; a new slot needs both a DEF constant
	 * and an entry here before it is read.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_UCMRule_01,
		DEF_UCMRule_02,
		DEF_UCMRule_03,
		DEF_UCMRule_04,
		DEF_UCMRule_05,
		DEF_UCMRule_06,
		DEF_UCMRule_07,
		DEF_UCMRule_08,
		DEF_UCMRule_09,
		DEF_UCMRule_10
	};
	
	/**
	 * Built once at class load from the same array, so the map and the array hold the same
	 * definitions.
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
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj){
        // The cast requires the base object to be an IConfiguration; both fields stay null until
        // this runs, and getRules depends on them.
        this.configuration       = (IConfiguration)baseObj;
		this.ctx = ctx;
    }
	
	public List<UCMRule> getRules(List<String> groupUUIDs){
		List<UCMRule> rules = new ArrayList<UCMRule>();
		
		for (IAttributeDefinition def:ATTRIBUTE_DEFINITIONS){
			String defName = def.getName();
			IBaseObject baseObject = configuration.getAttributeBaseObjectValueWithDefault(defName);
			// An unset slot, or one holding an object that is not a UCMRule, fails this check and
			// is skipped.
			if(baseObject instanceof UCMRule){
				UCMRule rule = (UCMRule)baseObject;
				// The rule is replaced by its complete object from the query service before
				// groupSelection is read from it.
				rule = (UCMRule) ctx.getQueryService().getCompleteObject(ctx.getServerSession(), rule, null, new HashMap<>());
				IBaseObject group = rule.getAttributeBaseObjectValueWithDefault("groupSelection");
				// A null groupUUIDs list turns off filtering, and a rule with no groupSelection
				// matches every caller. For example, groupUUIDs [A, B] with rules for group A, for
				// no group and for group C yields the first two rules.
				if(groupUUIDs == null || group == null || groupUUIDs.contains(group.getUUID()))
				   	rules.add(rule);
			}
		}
		
		// Never null; it is empty when no slot holds a matching rule, and a rule set in two slots
		// appears twice.
		return rules;
	}
	
}
