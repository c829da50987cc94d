/*
 * Stores, removes and looks up users' biometric templates through Hibernate, one short-lived
 * session for each call. Every public method opens a session wrapper from the server context's
 * persistence manager: read-only for lookups, writable for changes. It then works on the session,
 * commits only when it writes, and closes the wrapper in a finally block. Failures all pass
 * through handleException, so callers see either a BaseException or BaseRuntimeException as
 * thrown, or a SystemException wrapping anything else. Templates are keyed by user UUID, vendor,
 * type and label, and the lookups that return lists sort them by lastVerifiedTime.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUserBiometricData;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class BiometricRepository
{

    private static Logger logger = Logger.getLogger( BiometricRepository.class );

    /**
     * Defaults to the process-wide J2SE server context; the one-argument constructor replaces it
     * so the repository can work against another context.
     */
    private IServerContext cx = J2seServerContext.getInstance();

    /**
     * Casts the context's persistence manager to PersistenceManager, so a context whose manager is
     * of another type fails here with ClassCastException; every caller in this class passes a null
     * transaction id and null params.
     */
    private HibernatePersistenceProvider.SessionWrapper getPerstMgrSessionWrapper( boolean readOnly, String txnId, Map<String, String> params )
    {
        return ( (PersistenceManager) cx.getPersistenceManager() ).getSessionWrapper( readOnly, txnId, params );
    }

//////////////////////////////////////////////////////////////////////////

    public BiometricRepository()
    {
    }

    public BiometricRepository( IServerContext serverContext )
    {
        this.cx = serverContext;
    }

//////////////////////////////////////////////////////////////////////////

    public void save( IUserBiometricData template ) throws UpdateException, BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( false, null, null );
        try {
            // saveOrUpdate inserts a new template or updates the row with the same key, and commit
            // makes the change durable before the wrapper is closed.
            sw.getSession().saveOrUpdate( template );
            sw.commit();
        } catch ( Exception e )
        {
            handleException( "save", e );
        } finally
        {
            // The wrapper is closed on success and failure alike, after commit or after
            // handleException has thrown.
            if ( sw != null )
                sw.close();
        }
    }

    public void delete( IUserBiometricData template ) throws UpdateException, BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( false, null, null );
        try {
            // Loads the stored row by the four-part key built from the given template, so only
            // those key fields of the argument matter, not its other values.
            IUserBiometricData edited = (UserBiometricData) sw.getSession().get( UserBiometricData.class, getPrimaryKey( template ) );
            // Thrown inside the try, so it is caught below and handed to handleException rather
            // than leaving directly.
            if ( edited == null )
                throw new UpdateException.ObjectNotFound( "UserBiometricData userUUID=" + template.getUserUUID() + " vendor=" + template.getVendor() + " type=" + template.getType() + " label=" + template.getLabel() );
            // The modification time is stamped on the loaded entity in the same session just
            // before it is removed.
            edited.setModifiedTime( new Date() );
            sw.getSession().delete( edited );
            sw.commit();
        } catch ( Exception e )
        {
            handleException( "delete", e );
        } finally
        {
            if ( sw != null )
                sw.close();
        }
    }

    /**
     * Deletes each of the given templates.
     *
     * @param templates
     * @throws UpdateException
     * @throws BaseException
     */
    public void delete( List<UserBiometricData> templates ) throws UpdateException, BaseException
    {
        // Each template is deleted in its own session and commit, so a failure on one stops the
        // loop but leaves earlier deletions committed.
        for ( Iterator i = templates.iterator(); i.hasNext(); )
        {
            IUserBiometricData template = (UserBiometricData) i.next();
            delete( template );
        }
    }

    public IUserBiometricData findById( String userUUID, BiometricSpec bioSpec ) throws BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( true, null, null );
        IUserBiometricData result = null;
        try {
            // A transient UserBiometricData built from the user UUID and spec serves as the
            // composite identifier; get returns null when no row matches, and that null is
            // returned to the caller.
            result = (UserBiometricData) sw.getSession().get( UserBiometricData.class, new UserBiometricData( userUUID, bioSpec ) );
        } catch ( Exception e )
        {
            handleException( "findById", e );
        } finally
        {
            if ( sw != null )
                sw.close();
        }
        return result;
    }

    public List<UserBiometricData> findByUserUUID( String userUUID ) throws BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( true, null, null );
        StringBuffer sql = new StringBuffer( "from UserBiometricData where userUUID=?" );
        // HQL sorts ascending by default, so the least recently verified template comes first.
        sql.append( " order by lastVerifiedTime" );
        try {
            Query q = sw.getSession().createQuery( sql.toString() );
            q.setString( 0, userUUID );

            // The list is returned from inside the try, but the finally block still closes the
            // wrapper before the caller receives it.
            return q.list();
        } catch ( Exception e )
        {
            handleException( "findById", e );
        } finally
        {
            if ( sw != null )
                sw.close();
        }
        return null;
    }

    /**
     * Calls with only userUUID specified will return a list with all biometric templates for the user
     * Calls with userUUID,vendor,type specified will return a list of biometric templates for the user
     * that matches all specified provided criteria.
     *
     * @param userUUID
     * @param bioSpec
     * @return List. List of templates that matches the conditions. As the matches are made based only
     *         on the provided conditions, attributes that are not used for matching will not be validated.
     *
     * For a non-empty return, the first entry is the least recently
     * used template (as dictated by lastVerifiedTime)
     * @throws com.galtenex.am.dto.exception.BaseException
     */
    public List<UserBiometricData> findUserBiometricData( String userUUID, BiometricSpec bioSpec ) throws BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( true, null, null );
        StringBuffer sql = new StringBuffer( "from UserBiometricData where userUUID=?" );
        // A vendor or type of 0 or less (a spec that names none), or an empty label, leaves that
        // column unfiltered.
        if ( bioSpec.getVendor() > 0 )
            sql.append( " and vendor=?" );
        if ( bioSpec.getType() > 0 )
            sql.append( " and type=?" );
        if ( !TypeUtil.stringEmpty( bioSpec.getLabel(), true ) )
            sql.append( " and label=?" );
        sql.append( " order by lastVerifiedTime" );
        try {
            Query q = sw.getSession().createQuery( sql.toString() );
            // i tracks the next positional parameter, so each bind below must use the same
            // condition and order as the clause appended above. For vendor 3, type 0 and label
            // "L", the query ends in "and vendor=? and label=?" and binds userUUID at 0, 3 at 1
            // and "L" at 2.
            int i = 0;
            q.setString( i++, userUUID );
            if ( bioSpec.getVendor() > 0 )
                q.setInteger( i++, bioSpec.getVendor() );
            if ( bioSpec.getType() > 0 )
                q.setInteger( i++, bioSpec.getType() );
            if ( !TypeUtil.stringEmpty( bioSpec.getLabel(), true ) )
                q.setString( i++, bioSpec.getLabel() );

            return q.list();
        } catch ( Exception e )
        {
            handleException( "findByUserUUIDAndBioType", e );
        } finally
        {
            if ( sw != null )
                sw.close();
        }
        return null;
    }

    /**
     * Sets only lastVerifiedTime on the stored row matching the template's key; ObjectNotFound is
     * raised when no row matches.
     */
    public void updateLastVerifiedTime( IUserBiometricData template, Date verifiedDate ) throws BaseException
    {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper( false, null, null );
        try {
            IUserBiometricData edited = (UserBiometricData) sw.getSession().get( UserBiometricData.class, getPrimaryKey( template ) );
            if ( edited == null )
                throw new UpdateException.ObjectNotFound( "UserBiometricData userUUID=" + template.getUserUUID() + " vendor=" + template.getVendor() + " type=" + template.getType() + " label=" + template.getLabel() );
            edited.setLastVerifiedTime( verifiedDate );
            // The entity was loaded in this session, so the new time is written when commit
            // flushes the session.
            sw.getSession().save( edited );
            sw.commit();
        } catch ( Exception e )
        {
            handleException( "updateLastVerifiedTime", e );
        } finally
        {
            if ( sw != null )
                sw.close();
        }
    }

    /**
     * Builds a transient instance carrying only the four key fields, for use as the identifier in
     * Session.get.
     */
    private UserBiometricData getPrimaryKey( IUserBiometricData template )
    {
        return new UserBiometricData( template.getUserUUID(), template.getVendor(), template.getType(), template.getLabel() );
    }

    /**
     * Every branch throws, so no caller continues after it: BaseException and BaseRuntimeException
     * are rethrown as they are, and anything else is logged with the remark and wrapped.
     */
    private void handleException( String remark, Throwable e ) throws BaseException
    {
        if ( e instanceof BaseException )
        {
            throw (BaseException) e;
        } else if ( e instanceof BaseRuntimeException )
        {
            throw (BaseRuntimeException) e;
        } else
        {
            logger.error( remark + ": unexpected exception", e );
            throw new SystemException.JavaRuntimeException( remark, e );
        }
    }
}
