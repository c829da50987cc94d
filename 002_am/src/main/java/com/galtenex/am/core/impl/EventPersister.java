/*
 * Persists reported events as changelog entries when the default audit policy asks for them. Each
 * event triggers a fresh read of the cached DefaultAuditPolicy. The event is saved through the
 * update service under the server session only if changelog is enabled and the configured object
 * classes include "All" or the event's target class name.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EventPersister implements IEventListener {
    private static Logger log = LogManager.getLogger(EventPersister.class);
    private IServerContext serverContext;
    private static final PolicyRepository pr = PolicyRepository.getInstance();
    /**
     * Filled by retrieveAuditPolicy and read by the two helpers below, so it must be refreshed
     * before they are called.
     */
    private IPolicy ap = null;

    public EventPersister(IServerContext serverContext) {
        this.serverContext = serverContext;
    }

    private void retrieveAuditPolicy() {
        ap = PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
    }

    private boolean isChangelogEnabled() {
        Boolean changelogEnabled = ap.getAttributeBooleanValueWithDefault("auditChangelogEnabled");
        return changelogEnabled;
    }

    private String[] getChangelogObjectClasses() {
        String[] changelogObjCls = ap.getAttributeStringMultiValuesWithDefault("auditChangelogObjectClass");
        // A missing class list is treated as empty, which drops every event.
        return changelogObjCls != null ? changelogObjCls : new String[0];
    }

    @Override
    public void eventReported(IEvent event) {
        // The policy is looked up per event, so the filter always uses whatever policy is
        // currently cached.
        retrieveAuditPolicy();
        HashSet<String> objectClassSets = new HashSet<String>(Arrays.asList(getChangelogObjectClasses()));

        if (isChangelogEnabled()) {
            if (objectClassSets.contains("All")) {
                proceedReportEvent(event);
            } else if (event.getTargetClass() != null && objectClassSets.contains(event.getTargetClass().name())) {
                proceedReportEvent(event);
            }
        }
    }

    private void proceedReportEvent(IEvent event) {
        if (event.getServerId() == null) {
            // A null server id means the event is only logged, never saved.
            log.info("serverId is NULL; thus, this event will not be persisted. This is normal if you start-up this server using fresh data/domain. event=" + event);
        } else {
            // persist the event
            serverContext.getUpdateService().save(serverContext.getServerSession(), (Event) event, null);
        }
    }
}
