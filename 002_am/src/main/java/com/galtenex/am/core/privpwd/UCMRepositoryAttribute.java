/*
 * Loads, saves and deletes UCMAttributeTO rows through Hibernate. Password-type values (type 101)
 * are encrypted before they are written and decrypted after they are read by uuid. Writes go
 * through editAttribute, which matches an incoming attribute to its stored row by object class,
 * uuid, name and sequence, so that saveOrUpdate updates that row instead of adding another.
 * Methods taking a Session leave the transaction to the caller, while saveAttribute and
 * deleteAttribute open their own writable session wrapper, commit and close it. The crypto service
 * and persistence manager come from the server context, which must be a BaseServerContext for the
 * crypto calls.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository operations on UCM attributes
 */
public class UCMRepositoryAttribute {

    private Logger logger = Logger.getLogger(UCMRepositoryAttribute.class);

    private IServerContext context;

    /**
     * A null context falls back to the J2seServerContext singleton, so later calls on context
     * never see null.
     */
    public UCMRepositoryAttribute(IServerContext context) {

        this.context = context;
        if (this.context == null) {
            this.context = J2seServerContext.getInstance();
        }
    }

    /**
     * Get all the attributes of a given object given its uuid
     * 
     * @param hs
     * @param uuid
     * @return List<UCMAttributeTO>
     */
    public List<UCMAttributeTO> getAttributeTOsByUuid(Session hs, String uuid) {
        Query query = hs.createQuery("from UCMAttributeTO where UUID = ?");

        query.setParameter(0, uuid);
        logger.trace("getAttributesByUUID " + "[" +
                query.getQueryString() + "], params:" + uuid);
        // Each loaded attribute is decrypted in place before being added, so password attributes
        // come back with their Password set from the stored ciphertext.
        List<?> queryResult = query.list();

        List<UCMAttributeTO> res = new ArrayList<UCMAttributeTO>();
        for (int i = 0; i < queryResult.size(); i++) {
            UCMAttributeTO attribute = (UCMAttributeTO )queryResult.get(i);
            decryptValues(attribute);
            res.add(attribute);
        }
        return res;
    }

    /**
     * Get a list of {@link UCMAttributeTO} given the value of a string parameter
     * 
     * @param hs
     * @param value
     * @return List<UCMAttributeTO>
     */
    public List<UCMAttributeTO> getAttributeTOsByStringValue(Session hs,
            String value) {	   
        Query query = hs.createQuery("from UCMAttributeTO where stringValue = ?");

        query.setParameter(0, value);
        logger.trace("findUCMAttributeByStringValue " + "[" +
                query.getQueryString() + "], params:" + value);

        // Returns the rows as loaded; unlike the uuid lookups, password values are not decrypted
        // here.
        return query.list();
    }

    /**
     * Get all the attributes of a given object given its uuid
     * 
     * @param cx
     * @param hs
     * @param uuid
     * @return List<UCMAttributeTO>
     */
    public List<UCMAttributeTO> getAttributeTOsByUuid(IServerContext cx,
            Session hs, String uuid) {

        final String qs =  "from UCMAttributeTO where UUID=?";

        Query q = hs.createQuery(qs);
        q.setParameter(0, uuid);

        // Decrypts in place on the list Hibernate returned rather than copying into a new list as
        // the two-argument overload does.
        List<UCMAttributeTO> l = q.list();

        for (int i = 0; i < l.size(); i++) {
            decryptValues(l.get(i));
        }

        return l;
    }

    /**
     * Applies a LazyLoadedList to the session: removed items are deleted first, then every current
     * item is saved or updated, and the list is marked clean; no commit happens here.
     */
    void saveAttributes(Session hibernateSession, LazyLoadedList<UCMAttributeTO> attributes) {

        if (attributes != null) {

            for (int i = 0; i < attributes.removedSize(); i++) {

                UCMAttributeTO r = attributes.getRemoved(i);
                // Deleting goes through editAttribute so the instance already stored for that key
                // is the one removed.
                UCMAttributeTO editable = editAttribute(hibernateSession, r);
                hibernateSession.delete(editable);
            }

            for (int i = 0; i < attributes.size(); i++) {

                UCMAttributeTO r = attributes.get(i);

                /**
                 * For string attribute, truncate to db length standard 256
                 */
                if (r.getType() == 1) {

                    if (r.getStringValue() == null || r.getStringValue().length() == 0) {
                        logger.warn("Attempt to save empty/null UCMAttr:" + r.toString());
                        // Empty or null string attributes are skipped rather than saved, and no
                        // exception is raised; they still count as clean after markClean.
                        continue;
                    }

                    if (r.getStringValue().length() > 256) {
                        logger.warn("Attempt to save UCMAttr longer than 256 chars:" + r.toString());
                        // Example: a 300-character value is cut to its first 256 characters, and
                        // the change is made on the caller's own object.
                        r.setStringValue(r.getStringValue().substring(0, 256));
                    }
                }
                UCMAttributeTO editable = editAttribute(hibernateSession, r);
                // When no stored row matches, editable is the caller's own object, so a password
                // attribute's string value on that object is replaced by the ciphertext.
                encryptValues(editable);
                hibernateSession.saveOrUpdate(editable);
            }
            attributes.markClean();
        } // if (attributes != null)
    }

    public UCMAttributeTO editAttribute(Session hibernateSession, UCMAttributeTO attr) {
        UCMAttributeTO editable = null;

        // Precondition: uuid, object class and name must be non-empty because, with sequence, they
        // form the lookup key; otherwise a runtime exception is thrown before any query runs.
        if (TypeUtil.stringEmpty(attr.getUUID(), true) ||
                TypeUtil.stringEmpty(attr.getObjectClass(), true) ||
                TypeUtil.stringEmpty(attr.getName(), true)) {

            throw new SystemException.JavaRuntimeException("UUID, objectClass, name must be set on attribute");
        }
        Query query = hibernateSession.createQuery("from UCMAttributeTO where objectClass = ? and UUID = ? and name = ? and sequence = ?");
        query.setString(0, attr.getObjectClass());
        query.setString(1, attr.getUUID());
        query.setString(2, attr.getName());
        query.setInteger(3, attr.getSequence());

        List<?> queryResult = query.list();
        // If several rows share the key, only the first one returned is used.
        if (queryResult.size() > 0) {
            editable = (UCMAttributeTO )queryResult.get(0);
        }

        if (editable == null) {
            // Attribute not found in db : just persist the attr itself -- *DON'T*
            // create a new UCMAttributeTO and copy the fields from the attr param
            editable = attr;
        } else {
            // The loaded persistent instance takes the caller's values, so the stored row is
            // updated while the caller's object stays detached.
            editable.setFrom(attr);
        }
        return editable;
    }

    /**
     * Saves one attribute in its own writable transaction. Password values are encrypted on the
     * persisted instance.
     */
    public void saveAttribute(UCMAttributeTO attribute) {

        MethodLogger ml = MethodLogger.enter(
                logger, this.getClass().getSimpleName() + ".saveAttribute",
                attribute.getName()
                );

        // false requests a writable session wrapper; the transaction id and parameters are left
        // null.
        HibernatePersistenceProvider.SessionWrapper sw = getSessionWrapper(false, null, null);

        try {
            Session session = sw.getSession();

            UCMAttributeTO editable = editAttribute(session, attribute);
            encryptValues(editable);

            session.saveOrUpdate(editable);

            logger.debug("Committing saving");
            // The commit comes only after saveOrUpdate succeeds; on an exception the finally block
            // closes the wrapper with no commit issued.
            sw.commit();

        } finally {

            closeSessionWrapper(sw);
            ml.exit();
        }
    }

    public void deleteAttribute(UCMAttributeTO attribute) {

        MethodLogger ml = MethodLogger.enter(
                logger,
                this.getClass().getSimpleName() + ".deleteAttribute",
                attribute.getName()
                );

        HibernatePersistenceProvider.SessionWrapper sw = getSessionWrapper(false, null, null);

        try {
            Session session = sw.getSession();

            UCMAttributeTO editable = editAttribute(session, attribute);

            session.delete(editable);

            logger.debug("Committing deletion");
            sw.commit();

        } finally {

            closeSessionWrapper(sw);
            ml.exit();
        }
    }

    /**
     * Bulk HQL delete of every attribute of one object; it returns the row count that
     * executeUpdate reports, and the caller's transaction covers it.
     */
    public int deleteAttributesByUuid(Session hs, EnumConstant.ObjectClass oc, String uuid) {
        Query query = hs.createQuery("delete from UCMAttributeTO where objectClass = ? and UUID = ?");

        query.setString(0, oc.name());
        query.setString(1, uuid);

        logger.trace("deleteAttributesByUUID " + "[" +
                query.getQueryString() + "], params:" + oc.name() + "," + uuid);

        return query.executeUpdate();
    }

    private void decryptValues(final UCMAttributeTO attribute) {

        // 101: password attribute, stored encrypted in the string value
        if (attribute.getType() == 101) {

            // A blank stored value leaves the Password unset; the attribute's uuid is passed to
            // decryptValue alongside the ciphertext.
            if (!TypeUtil.stringEmpty(attribute.getStringValue(), true)) {

                final String clearValue = ((BaseServerContext)context).getCryptoService()
                    .decryptValue(attribute.getStringValue(), attribute.getUUID(), null);
                attribute.setPassword(new Password(clearValue));

            }
        }
    }

    private void encryptValues(final UCMAttributeTO attribute) {

        // 101: password attribute, stored encrypted in the string value
        if (attribute.getType() == 101) {

            // Without a Password nothing is encrypted, and the existing string value is kept as it
            // is.
            if (attribute.getPassword() != null) {

                final String encrypted = ((BaseServerContext)context).getCryptoService()
                    .encryptValue(
                        KeyInfo.Purpose.AttributeEncryption, 
                        attribute.getPassword().getClearValue(),
                        attribute.getUUID(),
                        null
                        );

                attribute.setStringValue(encrypted);
            }
         }
    }

    /**
     * The cast requires the context's persistence manager to be a PersistenceManager.
     */
    private HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean readOnly, String txnId, Map<String, String> params) {

        return ((PersistenceManager)context.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
    }

    private void closeSessionWrapper(HibernatePersistenceProvider.SessionWrapper sw) {

        if (sw != null) {
            sw.close();
        }
    }
}
