/*
 * Defines the base type that instruction classes extend in order to turn themselves into an
 * InstructionBean through toBean(). The subInstructions lists in ModifyLoginAccountSubIns and
 * ModifyRealmAccountSubIns are typed as SubInstruction, so JAXB has to resolve each entry to a
 * concrete subclass. A new instruction type that is not named in this annotation is not made known
 * to JAXB through it.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Both the plain classes and their SubIns parents are listed, because each one is a separate type
 * that JAXB may meet.
 */
@XmlSeeAlso({SetId.class, SetIdSubIns.class, SetName.class, SetNameSubIns.class, SetDescription.class, SetDescriptionSubIns.class, SetSegment.class, SetSegmentSubIns.class, SetStatusEnabled.class,
	SetStatusEnabledSubIns.class, SetStatusDisabled.class, SetStatusDisabledSubIns.class, AssignRealm.class, AssignRealmSubIns.class, UnassignRealm.class, UnassignRealmSubIns.class,
	SetStringAttribute.class, SetStringAttributeSubIns.class, SetStringArrayAttribute.class, SetStringArrayAttributeSubIns.class, SetIntAttribute.class, SetIntAttributeSubIns.class,
	SetBooleanAttribute.class, SetBooleanAttributeSubIns.class, SetTimestampAttribute.class, SetTimestampAttributeSubIns.class, RemoveAttribute.class, RemoveAttributeSubIns.class,
	AssignToken.class, AssignTokenSubIns.class, UnassignToken.class, UnassignTokenSubIns.class, UnassignRealm.class, UnassignRealmSubIns.class, ResetPasswordSubIns.class,
	ModifyLoginAccount.class, ModifyLoginAccountSubIns.class, ModifyRealmAccount.class, ModifyRealmAccountSubIns.class,
	AssignGroupSubIns.class, AssignGroup.class, UnassignGroup.class, UnassignGroupSubIns.class,
	AssignAdminRoleSubIns.class, UnassignAdminRoleSubIns.class,
	AssignSamlApp.class, AssignSamlAppSubIns.class, UnassignSamlApp.class, UnassignSamlAppSubIns.class}
)
public abstract class SubInstruction
{
	/**
	 * Export to bean.
	 */
	public abstract InstructionBean toBean();
}
