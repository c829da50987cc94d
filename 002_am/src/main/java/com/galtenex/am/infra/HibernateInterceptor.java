/*
 * Hooks into Hibernate's dirty check so that BaseObject entities flagged for a forced version
 * increment get an explicit array of dirty property indexes, while every other entity gets null
 * and so keeps Hibernate's default check.
 */
package com.galtenex.am.infra;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * Custom hibernate interceptor for session.
 */
public class HibernateInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(HibernateInterceptor.class);

    @Override
    public int[] findDirty(Object obj, Serializable id, Object[] currentState, Object[] previousState,
                    String[] propertyNames, Type[] types) {
        if (obj instanceof BaseObject) {
            BaseObject baseObject = (BaseObject) obj;
            if (baseObject.isForceIncrementVersion()) {
                if (log.isDebugEnabled()) {
                    log.debug("BaseObject " + baseObject + " is flagged for forced version incremental, uuid="
                                    + baseObject.getUUID() + ", id=" + baseObject.getId());
                }
                // The array is sized to the full property count and filled from the front, with j
                // counting the indexes written so far.
                int[] otherDirtyIndexes = new int[propertyNames.length];
                int j = 0;
                for (int i = 0; i < propertyNames.length; i++) {
                    if ((currentState[i] == null && previousState != null) || (currentState[i] != null
                                    && !currentState[i].equals(previousState))) {
                        otherDirtyIndexes[j++] = i;
                    }
                }
                // A non-null result replaces Hibernate's own computation of which properties
                // changed for this flush.
                return otherDirtyIndexes;
            }
        }
        // Null tells Hibernate to run its normal dirty-checking for this entity.
        return null;
    }
}
