/*
 * Rule antecedent that compares one attribute of the rule context's user with a fixed string. The
 * constructor declares a "name" and a "value" parameter, and evaluate reads both from the
 * antecedent and compares them.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.server.IServerContext;

/**
 * Antecedent that is true iff the user/resource/etc has the named attribute and its value 
 * equals to the given value.
 */

public class AtcAttribute implements IAntecedent {

	private RuleBasedPolicyTO.ParamSpec     attrName;
	private RuleBasedPolicyTO.ParamSpec     attrValue;
	private RuleBasedPolicyTO.AntecedentSpec spec;

	public AtcAttribute() {
		spec = new RuleBasedPolicyTO.AntecedentSpec(NAME);
		attrName = new RuleBasedPolicyTO.ParamSpec("name", AttributeTO.DataType.STRING);
		attrName.setLabel("Lbl_Name");
		attrValue = new RuleBasedPolicyTO.ParamSpec("value", AttributeTO.DataType.STRING);
		attrValue.setLabel("Lbl_Value");
		spec.addParamSpec(attrName);
		spec.addParamSpec(attrValue);
		spec.setLabel("Lbl_Ant."+NAME);
	}

	public RuleBasedPolicyTO.AntecedentSpec getSpec() {
		return spec;
	}

	/**
	 * The value field must be non-null, since equals is called on it. The attribute side may be
	 * null, and then the result is false.
	 */
	public boolean evaluate(IServerContext cx, RuleContext rcx, AntecedentTO antecedent) {
		IBaseObject baseObj = rcx.getUser();
		String value = (String) antecedent.getField(attrValue.getName());
		String attributeName = (String) antecedent.getField(attrName.getName());
		// The match is exact and case-sensitive, as String.equals is. The user's side comes from
		// getAttributeStringValueWithDefault.
		return value.equals(baseObj.getAttributeStringValueWithDefault(attributeName));
	}

	// Constants

	public static final String NAME = "Attribute";
}
