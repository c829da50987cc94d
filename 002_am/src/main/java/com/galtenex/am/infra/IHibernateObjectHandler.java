/*
 * Declares the operations a handler offers on objects of one kind through a Hibernate session:
 * create, edit, save, persist, delete and full loading. Every call takes the application session,
 * the Hibernate session and a parameter map.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Map;

import org.hibernate.Session;

/**
 * Handles operations on hibernate objects.
 */
public interface IHibernateObjectHandler {

    ISaveable create(ISession session, Session hibernateSession, EnumConstant.ObjectClass objType, Map param);

    IEditable edit(ISession session, Session hibernateSession, IReadOnly object, Map param);

    void save(ISession session, Session hibernateSession, ISaveable object, Map param);

    void persist(ISession session, Session hibernateSession, ISaveable object, Map param);

    void delete(ISession session, Session hibernateSession, IReadOnly object, Map param);

    IReadOnly getComplete(ISession session, Session hibernateSession, IReadOnly object, Map param);

    /**
     * Array form of getComplete; unlike the single-object form, it may throw QueryException.
     */
    IReadOnly[] getComplete(ISession session, Session hibernateSession, IReadOnly[] objects,
                    Map param) throws QueryException;

    String getHandledObject();
}
