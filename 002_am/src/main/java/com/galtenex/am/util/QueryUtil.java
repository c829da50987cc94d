/*
 * Looks objects up through the query service of the J2seServerContext instance, using its server
 * session, and can pass a found object back to that service for completion before returning it.
 * Lookups by id build a parameter map with an optional store id and segment criterion parameters;
 * lookups by uuid go straight to findObjectByUUID. A lookup that finds nothing returns null and
 * skips completion. editObject hands an object to the update service, and buildParameterizedInExpr
 * builds placeholder text for SQL IN clauses.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryUtil
{
   
  /** Gets an Object and makes it complete for searching it's contained elements. */
  public static IBaseObject getCompleteObject(String id, EnumConstant.ObjectClass clz)
  {
     return getObject(id, clz, true);
  }
  public static IBaseObject getCompleteObjectWithStore(String storeId, String id, EnumConstant.ObjectClass clz)
  {
     // Passes NO_CRITERION as the segment flag together with the given store id.
     return getObject(storeId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, id, clz, true);
  }

  /** Get an Object with options and makes it complete for searching it's contained elements. */
  public static IBaseObject getObject(String id, EnumConstant.ObjectClass clz, boolean makeComplete)
  {
     // A null storeId means no "persistence.store.id" entry is put into the parameters.
     return getObject(null, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, id, clz, makeComplete);
  }
  
  public static IBaseObject getObject(String storeId, IPersistenceProvider.SegmentCriterionFlag flag, String id, EnumConstant.ObjectClass clz, boolean makeComplete)
  {
     BaseServerContext ctx = J2seServerContext.getInstance();
     Map<String,String> params = new HashMap<String,String>();
     // An empty store id is treated like null and adds no entry.
     if ( storeId !=null && storeId.length()>0 )
        params.put("persistence.store.id", storeId);
     
     // The map returned here replaces params, so the query receives whatever
     // setSegmentCriterionParams returns.
     params = GenericRepository.getInstance().setSegmentCriterionParams(flag, params);
     
     IBaseObject bo = ctx.getQueryService().findObjectByIdClass(ctx.getServerSession(), id, clz, params);
     if ( bo==null )
        return null;
     
     if ( !makeComplete )
        return bo;
     
     // The completed result is cast to BaseObject, so a completed object of another type throws
     // ClassCastException.
     return (BaseObject)ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
  }
  
 public static IBaseObject getObject(String uuid, boolean makeComplete)
  {
    BaseServerContext ctx = J2seServerContext.getInstance();

    IBaseObject bo = ctx.getQueryService().findObjectByUUID(ctx.getServerSession(), uuid, null);
    if (bo == null)
      return null;

    if (!makeComplete)
      return bo;

    return (BaseObject) ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
  }
  
  public static IBaseObject getCompleteObject(String uuid)
  {
    return getObject(uuid, true);
  }

  /**
   * Gets an Object and makes it complete for searching it's contained elements.
   */
  public static IBaseObject getCompleteObject(IBaseObject bo)
  {
     BaseServerContext sctx = J2seServerContext.getInstance();

     return (BaseObject) sctx.getQueryService().getCompleteObject(
           sctx.getServerSession(), bo, null, null);
  }
  
  public static BaseObject editObject(String uuid)
  {
    // If the uuid is not found, null is passed on to editObject(IBaseObject).
    BaseObject bo = (BaseObject)QueryUtil.getCompleteObject(uuid);

    return editObject(bo);
  }

  public static BaseObject editObject(IBaseObject bo)
  {
    BaseServerContext sctx = J2seServerContext.getInstance();
    BaseObject obj = (BaseObject)sctx.getUpdateService().edit(sctx.getServerSession(),
            bo,
            null);
            
    return obj;
  }
  
  public static List listObjectByClass( EnumConstant.ObjectClass objectClass )
  {
    BaseServerContext sctx = J2seServerContext.getInstance();
    // The query text is "from " plus the enum constant name, so KeyInfo gives "from KeyInfo"; null
    // is passed as the session.
    return sctx.getQueryService().findByQuery(
      null, 
      "from " + objectClass.name(),
      null, 
      null);
  }

  // KeyInfo and provider query methods

  public static IKeyInfo getCompleteKeyInfo(String keyId)
  {
     // The cast assumes any object found under this id and class implements IKeyInfo.
     return (IKeyInfo)getCompleteObject(keyId, EnumConstant.ObjectClass.KeyInfo);
  }

  public static IKeyProvider getCompleteKeyProvider(String keyProviderId)
  {
     return (IKeyProvider)getCompleteObject(keyProviderId, EnumConstant.ObjectClass.KeyProvider);
  }

  /**
   * Builds a parenthesized, comma separated list of "?" placeholders for a SQL IN clause.
   */
  public static String buildParameterizedInExpr (int count)
  {
     StringBuilder sb = new StringBuilder("(");
     // A count of 3 gives "(?,?,?)"; a count of 0 or less skips the loop and gives "()".
     for ( int i=0; i<count; i++ )
     {
        if ( i>0 )
           sb.append(',');
        sb.append('?');
     }
     
     sb.append(')');
     
     return sb.toString();
  }
  
}
