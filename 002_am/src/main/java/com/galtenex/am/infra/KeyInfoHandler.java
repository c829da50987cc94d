package com.galtenex.am.infra;

import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Map;

import org.hibernate.Session;

/**
 * The KeyInfo Handler. Once a KeyInfo has a version, only status changes are allowed.
 */
public class KeyInfoHandler extends BaseObjectHandler {

    /**
     * Constructor.
     * @param hpProvider Hibernate Persistence Framework provider.
     */
	public KeyInfoHandler(HibernatePersistenceProvider hpProvider) {
		// Persistence itself is done by the base handler through the given provider.
		super(hpProvider);
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.infra.BaseObjectHandler#save(com.galtenex.am.core.ISession,
	 * org.hibernate.Session, com.galtenex.am.core.ISaveable, java.util.Map)
	 */
	@Override
    public void save(ISession amSession, Session session, ISaveable object, Map params) {
		/** Only status changes are allowed on an already saved KeyInfo. */
		if(object==null || false==object instanceof KeyInfo) {
			throw new IllegalArgumentException("Invalid object, object=" + object
			    + ". Object should be an instance of "+KeyInfo.class.getSimpleName());
		}
		KeyInfo keyInfo = (KeyInfo)object;
		// A version of zero or more means the KeyInfo was already saved; a negative version skips
		// the check and allows any change.
		if(keyInfo.getVersion() >= 0L)   {
            for(ChangeEntry change : keyInfo.getChanges()) {
                // Any change other than setStatus is rejected, so a mixed batch with a status
                // change is rejected as a whole.
                if(!ChangeEntry.ChangeAction.BaseObject.setStatus.equals(change.getAction())) {
                    throw new SystemException.SecurityException("KeyInfo has been generated; thus, further editing of KeyInfo is not allowed");
                }
            }
        }
		// Reached only for a new KeyInfo or one whose changes are all status changes.
		super.save(amSession, session, object, params);
	}

	/**
     * {@inheritDoc}
     */
	@Override
    public String getHandledObject() {
        return EnumConstant.ObjectClass.KeyInfo.name();
    }

}
