package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * A transfer object class representing the target of audit trail record. It
 * identifies the system object, which the audit event applies to.
 */
public class AuditTargetTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

    /**
     * Holds the object's own identifier, which is kept separate from the uuid field.
     */
    private String targetId; // Target Object's unique ID (e.g. LoginID)

    private String objectClass; // Target's objectClass (e.g. user)

    private String uuid; // Target's uuid

    /**
     * Identifies the user store that the audit record refers to.
     */
    private String userStore; // User Store Id for audit

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetId()
	{
		return this.targetId;
	}

	public void setObjectClass(String objectClass)
	{
		this.objectClass = objectClass;
	}

	public String getObjectClass()
	{
		return this.objectClass;
	}

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public String getUUID()
	{
		return this.uuid;
	}

	public void setUserStore(String userStore)
	{
		this.userStore = userStore;
	}

	public String getUserStore()
	{
		return this.userStore;
	}
}
