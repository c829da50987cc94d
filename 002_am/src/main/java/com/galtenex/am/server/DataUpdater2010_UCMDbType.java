/*
 * Rewrites each JdbcType attribute of a PasswordTargetResource from a stored number to a database
 * name. It runs one criteria query per numeric code, edits every matching attribute in the
 * session, flushes after each pass and commits once at the end.
 */
package com.galtenex.am.server;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Restrictions;

/**
 * Updater to change type of JdbcType attribute from Int to String in the
 * PasswordTargetResource object
 */
public class DataUpdater2010_UCMDbType implements IDataUpdater {
    // The logger
    private static final Logger log = LogManager.getLogger(DataUpdater2010_UCMDbType.class);

    @Override
    public int getDataVersion() {
        return 2010;
    }

    /** The enforced dbTypes we support */
    private static final String[] NEW_DB_TYPES = new String[] {"Mssql", "Oracle", "Postgresql", "Sybase", "Mysql"};
    /**
     * Parallel to NEW_DB_TYPES: code OLD_DB_TYPES[i] becomes name NEW_DB_TYPES[i] (for example, 2
     * becomes "Postgresql"). Both arrays must keep the same length and order.
     */
    private static final long[] OLD_DB_TYPES = new long[] {0, 1, 2, 3, 4};
    @Override
    public boolean update(IServerContext serverContext, PersistenceManager persistence) {
        HibernatePersistenceProvider.SessionWrapper session = persistence.getSessionWrapper(false, null);
        boolean status = false;
        try {
            int recordsUpdated = 0;
            for (int i = 0; i < NEW_DB_TYPES.length; i++) {
                List<Attribute> result = (List<Attribute>)session.getSession().createCriteria(Attribute.class)
                	                                 .add( Restrictions.eq( "name", "JdbcType" ) )
                	                                 .add( Restrictions.eq( "longValueForPersistence", OLD_DB_TYPES[i] ) )
                	                                 .add( Restrictions.eq( "objectClass", EnumConstant.ObjectClass.PasswordTargetResource ) )
                	                                 .list();
                for(Attribute attr: result) {
                    // Need to remove the value
                    attr.setDataType(AttributeTO.DataType.STRING);
                    attr.setLongValue(null);
                    attr.setStringValue(NEW_DB_TYPES[i]);
                    recordsUpdated++;
                }
                // Sends this code's edits to the database before the next query. The transaction
                // still commits only once, after all passes.
                session.getSession().flush();
            }
            session.commit();

            log.info("Number of attributes updated = " + recordsUpdated);
            // Returns false when no attribute matched, for example on data already converted; the
            // commit still happens.
            status = recordsUpdated > 0;
            return status;
        }
        catch(Exception e) {
            // Any failure, including one during commit, is rethrown as a database error. The
            // finally block then closes the session without a commit.
            throw new SystemException.DatabaseException("Failed to update data", e);
        }
        finally {
            session.close();
        }
    }
}
