/*
 * Declares one operation that persists an audit record for a given session.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.ISession;

/**
 * Saves audit records.
 *
 */
public interface IAuditRepository
{

   public void save(ISession session, IAudit audit);

}
