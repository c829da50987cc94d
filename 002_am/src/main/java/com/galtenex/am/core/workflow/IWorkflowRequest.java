/*
 * Read-only contract of a workflow request: its naming, target, typed generic value slots,
 * history, saveables and modification histories. Four internal attributes store the histories,
 * saveables, last action and modification histories. Their definitions and lookup map are
 * interface constants, so every implementation shares the same instances.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.server.IServerContext;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface IWorkflowRequest extends IWorkflowObject, IHasTO {
	/**
	 * Attribute names used for the internal storage of request state.
	 */
	public String _ATTR_Histories = "_Histories";
	public String _ATTR_Saveables = "_Saveables";
	public String _ATTR_LastAction = "_LastAction";
	public String _ATTR_ModificationHistories = "_ModificationHistories";
	
	/**
	 * Histories, saveables and modification histories are stored as JSON, the last action as a
	 * string, and all four use EncryptionFlag.NO.
	 */
	public AttributeDefinition _DEF_Histories = new AttributeDefinition(_ATTR_Histories, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true);
	public AttributeDefinition _DEF_Saveables = new AttributeDefinition(_ATTR_Saveables, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true);
	public AttributeDefinition _DEF_LastAction = new AttributeDefinition(_ATTR_LastAction, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public AttributeDefinition _DEF_ModificationHistories = new AttributeDefinition(_ATTR_ModificationHistories, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true);
	
	/**
	 * Interface fields are implicitly public static final, so this array and the map below are
	 * shared by all implementers and must not be altered.
	 */
	public IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		_DEF_Saveables,
		_DEF_Histories,
		_DEF_LastAction,
		_DEF_ModificationHistories,
	};
	/**
	 * Built once from ATTRIBUTE_DEFINITIONS when the interface is initialized.
	 */
	public Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	public String getTemplateId();
	public String getName();
	public String getNameUpper();
	public String getSaveableType();
	public String getSaveableAction();
	public String getTarget();
	public EnumConstant.ObjectClass getTargetClass();
	public String getAttr1Char16();
	public String getAttr2Char16();
	public String getAttr3Char32();
	public String getAttr4Char32();
	public String getAttr5Char64();
	public String getAttr6Char64();
	public String getAttr7Char128();
	public String getAttr8Char256();
	public Boolean getFlag1();
	public Boolean getFlag2();
	public Long getNumber1();
	public Long getNumber2();
	public Date getTime1();
	public Date getTime2();
	
	public boolean isFlagged1();
	public boolean isFlagged2();
	
	public boolean isEditable();
	public boolean isComplete();

	public String[] getContent();
	public List<HistoryEntry> getHistories();
	public String getLastAction();

	/**
	 * The single-argument overload takes no modification-history flag, unlike the overload above
	 * it.
	 */
	public ISaveable[] getSaveables(IServerContext serverContext, boolean includeNewModificationHistory);
	public ISaveable[] getSaveables(IServerContext serverContext);
	
	/**
	 * @param serverContext
	 * @return the saveables as a request copy
	 */
	public ISaveable[] getSaveablesAsRequestCopy(IServerContext serverContext);

	/**
	 * Returned as a LinkedList, so callers get ordered, list-specific operations.
	 */
	public LinkedList<ModifiedFieldsEntry> getModificationHistories();
	
	public WorkflowRequestTO toWorkflowRequestTO();

	public void setIncludeNewModificationHistory(boolean includeNewModificationHistory);
	public boolean getIncludeNewModificationHistory();
}
