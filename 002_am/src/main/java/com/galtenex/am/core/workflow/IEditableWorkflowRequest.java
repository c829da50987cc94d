/*
 * Mutable view of a workflow request, adding a setter for each read-only property of
 * IWorkflowRequest plus replacement of the saveables array.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IEditableWorkflowObject;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

public interface IEditableWorkflowRequest extends IWorkflowRequest, IEditableWorkflowObject {

	public void setName(String name);
	public void setSaveableType(String saveableType);
	public void setSaveableAction(String saveableAction);
	public void setTarget(String target);
	public void setTargetClass(EnumConstant.ObjectClass targetClass);
	public void setAttr1Char16(String attr1Char16);
	public void setAttr2Char16(String attr2Char16);
	public void setAttr3Char32(String attr3Char32);
	public void setAttr4Char32(String attr4Char32);
	public void setAttr5Char64(String attr5Char64);
	public void setAttr6Char64(String attr6Char64);
	public void setAttr7Char128(String attr7Char128);
	public void setAttr8Char256(String attr8Char256);
	public void setFlag1(Boolean flag1);
	public void setFlag2(Boolean flag2);
	public void setNumber1(Long number1);
	public void setNumber2(Long number2);
	public void setTime1(Date time1);
	public void setTime2(Date time2);
	
	/**
	 * Pairs with the getSaveables accessors declared on IWorkflowRequest.
	 */
	public void setSaveables(ISaveable[] saveables);

	/**
	 * Redeclares the flag accessors already present on IWorkflowRequest, so both interfaces expose
	 * the same flag.
	 */
	public void setIncludeNewModificationHistory(boolean includeNewModificationHistory);
	public boolean getIncludeNewModificationHistory();
}
