/*
 * Writes events and their change entries through a Hibernate session. persist saves the Event row,
 * then saves each of its change entries as a separate row linked back to the event and numbered by
 * position. save type-checks its argument and then delegates to persist. create returns a new
 * Event, edit and delete accept only Event instances, and both getComplete overloads return their
 * input unchanged.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class EventHandler implements IHibernateObjectHandler {
    private static final Logger log = LogManager.getLogger(EventHandler.class);

    private final HibernatePersistenceProvider hpProvider;

    public EventHandler(HibernatePersistenceProvider hp) {
        this.hpProvider = hp;
    }

    @Override
    public ISaveable create(ISession amSession, Session hSession, EnumConstant.ObjectClass objectClass, Map params) {
        return new Event();
    }

    @Override
    public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object != null && object instanceof Event) {
            hSession.delete(object);
        } else {
            throw new IllegalArgumentException("Object is not an instance of Event"
                    + (object != null ? ", object class=" + object.getClass() : "") + ", object=" + object);
        }
    }

    @Override
    public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object != null && object instanceof Event) {
            // Returns the same instance cast to IEditable, without reloading or copying it.
            return (IEditable) object;
        } else {
            throw new IllegalArgumentException("Object is not an instance of Event"
                    + (object != null ? ", object class=" + object.getClass() : "") + ", object=" + object);
        }
    }

    @Override
    public IReadOnly getComplete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        return object;
    }

    @Override
    public IReadOnly[] getComplete(ISession amSession, Session hSession, IReadOnly[] object, Map params)
            throws QueryException {
        return object;

    }

    @Override
    public String getHandledObject() {
        return EnumConstant.ObjectClass.Event.name();
    }

    @Override
    public void persist(ISession amSession, Session hSession, ISaveable object, Map params) {
        if (object != null && object instanceof Event) {
            Event event = (Event) object;
            // The event is saved before the loop, so any id Hibernate generates on save is already
            // set when the entries copy it.
            hSession.save(object);
            // The array must not be null, because the loop reads entries.length; an empty array
            // simply saves the event alone.
            ChangeEntry[] entries = event.getChangeEntries();

            for (int i = 0; i < entries.length; ++i) {
                ChangeEntry entry = entries[i];
                // Each entry stores both the event's server id and its id, which together link the
                // entry row back to its event.
                entry.setEventServerId(event.getServerId());
                entry.setEventId(event.getId());
                // The sequence is the array index, so the first entry gets 0 and the third gets 2,
                // preserving the entries' order.
                entry.setSequence(i);
                hSession.save(entry);
            }
        } else {
            throw new IllegalArgumentException("Object is not an instance of Event"
                    + (object != null ? ", object class=" + object.getClass() : "") + ", object=" + object);
        }
    }

    @Override
    public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
        if (object != null && object instanceof Event) {
            // This repeats persist's own check, so a non-Event is rejected with the same message
            // whichever method is called.
            persist(amSession, hSession, object, params);
        } else {
            throw new IllegalArgumentException("Object is not an instance of Event"
                    + (object != null ? ", object class=" + object.getClass() : "") + ", object=" + object);
        }
    }
}
