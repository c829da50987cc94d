/*
 * Builds a persistence-category Event through chained calls. prepareNewEvent creates the Event
 * with category Persistence and the given type, each setter writes one field on that same Event
 * and returns the facade, and getEvent hands back the Event. The facade holds nothing but the
 * wrapped Event, so later setter calls change the object getEvent already returned.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.ChangeEntry;

public class PersistenceEventFacade implements IsSerializable {
    
    private static final long serialVersionUID = 1L;
    
    private Event event;
    
    /**
     * Wraps an existing Event as is; its category and type are left untouched.
     */
    public PersistenceEventFacade(Event event) {
        this.event = event;
    }
    
    public Event getEvent() {
        return event;
    }
    
    public static PersistenceEventFacade prepareNewEvent(EnumConstant.EventTypeTO eventType) {
        Event event = new Event();
        event.setCategory(EnumConstant.EventCategoryTO.Persistence);
        event.setType(eventType);
        return new PersistenceEventFacade(event);
    }
    
    public PersistenceEventFacade setActor(IBaseObject actor) {
        event.setActor(actor);
        return this;
    }
    
    public PersistenceEventFacade setChangeEntries(ChangeEntry[] changeEntries) {
        event.setChangeEntries(changeEntries);
        return this;
    }
    
    public PersistenceEventFacade setActorSession(ISession session) {
        event.setActorSession(session);
        return this;
    }
    
    public PersistenceEventFacade setTarget(IHasUUID target) {
        event.setTarget(target);
        return this;
    }
    
    public PersistenceEventFacade setTxId(String txId) {
        event.setTxId(txId);
        return this;
    }
}
