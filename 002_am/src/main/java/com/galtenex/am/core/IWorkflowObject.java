/*
 * Read-only record of one workflow entry: its ids, workflow and content type, content action,
 * status, maker and checker with their times, creator and modifier with their times, and a version
 * number.
 */
package com.galtenex.am.core;

import java.util.Date;

public interface IWorkflowObject extends IHasUUID, IReadOnly {

    public abstract String getId();

    public abstract String getEntryUId();

    public abstract String getWorkflowType();

    public abstract String getContentType();

    public abstract String getContentAction();

    public abstract String getStatus();

    public abstract String getMaker();

    public abstract Date getMadeTime();

    public abstract String getChecker();

    public abstract Date getCheckedTime();

    public abstract String getCreator();

    public abstract Date getCreatedTime();

    public abstract String getModifier();

    public abstract Date getModifiedTime();

    public abstract long getVersion();

}
