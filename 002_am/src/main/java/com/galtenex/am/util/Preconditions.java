/*
 * Static precondition checks that throw unchecked exceptions instead of returning a status:
 * argument null and emptiness checks, a printable-ASCII rule for ids, existence lookups,
 * handler-based validation and duplicate detection by UUID, id and DN. The null checks form a
 * chain: ensureSaveablesCollectionNotNull feeds ensureSaveablesNotNull, which passes base objects
 * to ensureBaseObjectCollectionNotNull and then to ensureBaseObjectsNotNull one object at a time.
 * The static service fields are read from J2seServerContext when the class first loads, so the
 * context has to be able to supply them at that point.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IRelation;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.impl.ModifyBaseObjectCommand;
import com.galtenex.am.core.impl.ModifyGroupCommand;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class Preconditions
{
	private static final Logger log=LogManager.getLogger(Preconditions.class);

	/**
	 * Captured once at class initialization and used by ensureBaseObjectExists(String,
	 * ObjectClass); the other lookups fetch the query service from the context on each call.
	 */
	private static final IQueryService queryService=J2seServerContext.getInstance().getQueryService();
	private static final ISegmentService segmentService=J2seServerContext.getInstance().getSegmentService();

	/**
	 * Ensures no passed-in parameters is or contains null.
	 * 
	 * @param objects
	 */
	public static final void ensureParametersNotNull(Object ... objects)
	{
		// A null array, for example from passing (Object[]) null, is reported as a failure of
		// index 0.
		if(objects==null)
		{
			throw new IllegalArgumentException("Parameter index 0 (zero-based) and the parameter collection should not be null");
		}
		
		// Each element is checked on its own: null fails with its zero-based index, so ("a", null)
		// reports index 1. Blank strings, empty Object[] arrays and empty collections also fail.
		// Any other value passes, including primitive arrays such as int[], which are not
		// Object[].
		for(int i=0;i< objects.length;i++)
		{
			final Object o= objects[i];
			if(o == null)
			{
				throw new IllegalArgumentException("Parameter index "+i+" (zero-based) should not be null");
			}
			else if(o instanceof String)
			{
				String s = (String) o;
				if(s.trim().equals(""))
					throw new IllegalArgumentException("Empty string not allowed");
			}
			else if(o instanceof Object[])
            {
     			Object [] arrays = (Object[])o;
                if(arrays.length == 0)
                {
                    throw new IllegalArgumentException("Empty array not allowed");
                }
            }
			else if(o instanceof Collection<?>)
			{
				Collection<?> col = (Collection<?>)o;
				if(col.isEmpty())
				{
					throw new IllegalArgumentException("Empty collection is not allowed");
				}
			}
		}
	}
	
	public static final void ensureIdNotNonASCII(AdminOperationTO.ActionTO resourceOperation, Collection<? extends ISaveable> objects)
	{
		// A null action is treated like Create or Edit, so the id check also runs when no action
		// is given. Other actions skip the check entirely.
		if((resourceOperation == null) || (resourceOperation != null && (resourceOperation.equals(AdminOperationTO.ActionTO.Create) || resourceOperation.equals(AdminOperationTO.ActionTO.Edit))))
		{
			for(ISaveable saveable : objects)
			{
				if(saveable instanceof IBaseObject)
				{
					IBaseObject bo = (IBaseObject)saveable;
					// User and Group ids are exempt from the ASCII rule, both as base objects and
					// as their modify commands.
					if(!bo.getObjectClass().equals(EnumConstant.ObjectClass.User) && !bo.getObjectClass().equals(EnumConstant.ObjectClass.Group))
						isPureASCIIString(bo.getId());
				}
				else if(saveable instanceof ModifyBaseObjectCommand)
				{
					ModifyBaseObjectCommand cmd = (ModifyBaseObjectCommand)saveable;
					String id = cmd.getBaseObjectID();
	
					if(!(cmd instanceof ModifyUserCommand) && !(cmd instanceof ModifyGroupCommand))
					{
						isPureASCIIString(id);
					}
				}
			}
		}
	}
	
	/**
	 * Despite its name, this returns nothing and throws on failure. It accepts only codes 0x21 to
	 * 0x7e, so a space (0x20), control characters and anything above 0x7e are rejected: "a b"
	 * fails on the character at index 1. An empty string passes.
	 */
	private static void isPureASCIIString(String str)
	{
	    for (int i = 0; i < str.length(); i++)
	    {
	        int charCode = str.charAt(i);
	        if (charCode < 0x21 || charCode > 0x7e)
	        {
	           throw new IllegalArgumentException("Id cannot contain non ASCII character(s).");
	        }
	    }
	}
	
	/**
	 * Ensures the given base obj exists 
	 * 
	 * @param bo
	 */
	public static final void ensureBaseObjectExist(final IBaseObject bo)
	{
		Preconditions.checkNull(bo,"Base obj is null ");
		
		// The lookup is by UUID with null session and parameters, but the failure message reports
		// the id.
		final IBaseObject baseObj =J2seServerContext.getInstance().getQueryService().getObjectByUUID(null, bo.getUUID(), null);
		
		if(baseObj==null)
		{
			throw new QueryException.ObjectNotFound("Base obj "+bo.getId()+" not found");
		}		
	}
	
	/**
	 * Ensures all mandatory fields of base obj are not null
	 * 
	 * @param objects
	 */
	public static final void ensureBaseObjectsNotNull(IBaseObject ... objects)
	{
		for(IBaseObject bo: objects)
		{
			// Every object needs a UUID and an object class. Relations may lack an id but must
			// carry both endpoint classes and UUIDs and a relation name, while all other objects
			// must have an id.
			if(bo==null || bo.getUUID()==null || bo.getObjectClass()==null)
			{
				throw new IllegalArgumentException("Either baseobj,uuid or objclass is null");
			}			
					
			if(!(bo instanceof IRelation) && bo.getId()==null)
			{
				throw new IllegalArgumentException("Id cannot be null");
			}
			
			if(bo instanceof IRelation)
			{			
				IRelation r=(IRelation) bo;
								
				if(r.getObject1Class()==null || r.getObject1UUID()==null || r.getObject2Class()==null || 
				   r.getObject2UUID()==null || r.getRelationName()==null)
				{
					throw new IllegalArgumentException("One of the relation mandatory fields is null");
				}
				
			}								
		}
	}
	
	/**
	 * Ensures all mandatory fields of base objs are not null.
	 * 
	 * @param objects
	 */
	public static final void ensureBaseObjectCollectionNotNull(Collection<? extends IBaseObject> objects)
	{
		for(IBaseObject bo:objects)
		{
			ensureBaseObjectsNotNull(bo);
		}
	}
	
	/**
	 * Ensures all passed in objects exist
	 * 
	 * @param objects
	 */
	public static final void ensureBaseObjectsExist(Collection<? extends IBaseObject> objects)
	{
		for(IBaseObject bo : objects)
		{
			ensureBaseObjectExist(bo);
		}
	}
	
	/**
	 * Ensures mandatory fields of an object is not null.
	 * 
	 * 
	 * @param saveables Saveable objects
	 */
	public static final void ensureSaveablesNotNull(ISaveable ... saveables)
	{
		// Base objects are gathered and checked together after the loop. Other IHasUUID saveables
		// are checked immediately, and a null element fails. A non-null saveable that is neither
		// kind passes unchecked.
		List<IBaseObject> baseObjects = new ArrayList<IBaseObject>();
		for(ISaveable saveable : saveables)
		{
    		if(saveable instanceof IBaseObject)
    		{
    			baseObjects.add((IBaseObject)saveable);
    		}
    		else if(saveable instanceof IHasUUID)
    		{
    			IHasUUID obj = (IHasUUID)saveable;
    			if(obj.getUUID()==null || obj.getObjectClass()==null)
				{
					throw new IllegalArgumentException("Either object, UUID, or objectClass is NULL, obj="+obj);
				}	
    		}
    		else if(saveable == null)
    		{
    			throw new IllegalArgumentException("saveable is NULL, saveable="+saveable);
    		}
		}
		
		if(!baseObjects.isEmpty())
		{
			ensureBaseObjectCollectionNotNull(baseObjects);
		}
	}
	
	public static final void ensureSaveablesCollectionNotNull(Collection<? extends ISaveable> saveables)
	{
		if(saveables == null)
		{
			throw new IllegalArgumentException("saveable collection is NULL, saveables="+saveables);
		}
		else
		{
			// The collection is copied into an array so that the varargs check can be reused.
			ensureSaveablesNotNull(saveables.toArray(new ISaveable[saveables.size()]));
		}
	}
	
	public static void checkNull(Object obj,String errorMsg)
	{
		if(obj==null)
		{
			throw new IllegalArgumentException(errorMsg);
		}
	}
	
	/**
	 * Checks the validity of a base object.  The handler class must
	 * be a module handler registered to the server.
	 * If the handler class implements IUniqueInstance, only one instance of
	 * the handler class is allowed.  If the handler class implements
	 * IValidator, the handler is delegated to do additional validation.
	 * 
	 * @param <E>
	 * @param baseObj
	 */
	@SuppressWarnings("unchecked")
	public static <E extends IBaseObject> void ensureBaseObjectIsValid(E baseObj)
	{
		final IServerContext serverContext=J2seServerContext.getInstance();
		
		// The object's own validate() always runs first. The handler checks below run only when a
		// non-blank handler class is set.
		baseObj.validate();
		
		if(!TypeUtil.stringEmpty(baseObj.getHandlerClass(), true))
		{
			// The object must implement IEditable, or this cast fails with ClassCastException.
			boolean isNew=((IEditable)baseObj).isNew();
			final Class<? extends IModuleHandler> handlerClass=serverContext.getHandlerClass(baseObj.getObjectClass(), baseObj.getHandlerClass());
			
			if(handlerClass==null)
			{
				throw new DataValidationException("Handler class is not registered to server, objectClass="+baseObj.getObjectClass()+", handlerClass="+baseObj.getHandlerClass());
			}
			// Validate the handler is a single instance, if it is.
			if(isNew)
			{
				if(IModuleFeature.IUniqueInstance.class.isAssignableFrom(handlerClass))
				{
					// The count excludes the object's own UUID, so an object being checked does
					// not count against itself. Any other row of the same class with the same
					// handlerClass breaks uniqueness.
					final List<Number> result=(List<Number>)serverContext.getQueryService().findByQuery(serverContext.getServerSession(), "select count(*) from "+baseObj.getObjectClass()+" where UUID <> ? and handlerClass = ?", Arrays.asList(baseObj.getUUID(), baseObj.getHandlerClass()), null);
					
					// A count query must yield exactly one row. Anything else is treated as a
					// system fault rather than a validation failure.
					if(result==null || result.size()!=1)
					{
						throw new SystemException.JavaRuntimeException("Unexpected result size, result="+result);
					}
					else if(result.get(0)!=null && result.get(0).longValue()>0)
					{
						throw new DataValidationException("Only one instance of handler class, "+baseObj.getHandlerClass()+", is allowed");
					}
				}
			}
			
			// Ask handler to validate the object if it is a validator.
			if(IModuleFeature.IValidator.class.isAssignableFrom(handlerClass))
			{
				IModuleHandler handler;
				
				// A new object has no registered handler yet, so a throwaway instance is built
				// with the no-arg constructor. An existing object uses the handler the server
				// holds for its class and id.
				if(isNew)
				{
					try
					{
						handler=handlerClass.newInstance();
					}
					catch(Exception e)
					{
						throw new SystemException.JavaRuntimeException("Failed when creating new instance of the handler, msg="+e.getMessage(), e);
					}
				}
				else
				{
					handler=serverContext.getModuleHandler(baseObj.getObjectClass(), baseObj.getId());
				}
				
				try
				{
					((IModuleFeature.IValidator)handler).validate(serverContext, baseObj, null);
				}
				finally
				{
					// Only the throwaway instance is stopped. Stopping happens in finally so it
					// also runs when validate throws, and a failure to stop is only logged, so the
					// validation exception still propagates.
					if(isNew && handler instanceof IModuleFeature.IStopable)
					{
						try
						{
							((IModuleFeature.IStopable)handler).stop();
						}
						catch(Exception e)
						{
							log.warn("Failed to stop new handler instance during validation, msg="+e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	static boolean compare(Object o1, Object o2)
	{
		// This is a null-safe equality test. Two nulls match through the reference test. When only
		// o2 is non-null, the result is o2.equals(null).
		if(o1==o2)
		{
			return true;
		}
		else if(o1!=null)
		{
			return o1.equals(o2);
		}
		else if(o2!=null)
		{
			return o2.equals(o1);
		}
		return false;
	}
	
	/**
	 * Ensures that there aren't duplicate entries restricted by --
	 * 1. UUID
	 * 2. ID + Parent_UUID
	 * 
	 * @param baseObj
	 */
	public static void ensureNoDuplicateBaseObject(IBaseObject baseObj)
	{
		IServerContext serverContext=J2seServerContext.getInstance();
		
		Map<String, String> params=new HashMap<String, String>();
		
		// The store id is derived from the UUID. For users, groups and segments it must resolve to
		// a cached IUserStore. A store that is not updateable ends the method early and skips
		// every duplicate check. An updateable store scopes the queries below through the
		// persistence.store.id parameter.
		String storeId=UUIDUtil.getUserStoreId(baseObj.getUUID());
		if(!TypeUtil.stringEmpty(storeId, true))
		{
			if(baseObj.getObjectClass()==ObjectClass.User || baseObj.getObjectClass()==ObjectClass.Group || baseObj.getObjectClass()==ObjectClass.Segment)
			{
				String storeUUID=serverContext.getCachedObjectRepository().getUUID(ObjectClass.UserStore, storeId, null);
				if(storeUUID==null)
				{
					throw new DataValidationException("External store of "+baseObj.getObjectClass()+"[id="+baseObj.getId()+", storeId="+storeId+"] cannot be found");
				}
				IUserStore store=(IUserStore)serverContext.getCachedObjectRepository().getObjectByUUID(storeUUID);
				if(store==null)
				{
					throw new DataValidationException("External store of "+baseObj.getObjectClass()+"[id="+baseObj.getId()+", storeId="+storeId+"] cannot be found");
				}
				
				// DN and ID do not need to be compared in external object
				if(!store.isUpdateable())
				{
					return;
				}
				
				params.put("persistence.store.id", storeId);
			}
		}
		
		// A UUID clash is checked only for new objects, because a saved object's own UUID is
		// expected to exist already.
		if( ((BaseObject)baseObj).isNew())
		{
			IBaseObject dupUuidObj=serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), baseObj.getUUID(), params);
			
			if(dupUuidObj!=null)
			{
				throw new DataValidationException.ObjectAlreadyExist(baseObj.getObjectClass(), baseObj.getId(), false, true, true);
			}
		}
		
		boolean checkDN=!TypeUtil.stringEmpty(baseObj.getDN(), true);
		// The result only selects the flag passed to the exception for an id clash.
		boolean inSegment=ObjectClass.Segment==baseObj.getParentObjectClass() && baseObj.getParentUUID()!=null;
		
		// With no store id, the query matches on idUpper; objects in an external store match on
		// plain id.
		String idField=TypeUtil.stringEmpty(storeId, true)?"idUpper":"id";
		
		// Candidates are all other objects of the same class, matching either the id or, when a DN
		// is set, the upper-cased DN.
		Criterion criteria=Restrictions.
			conjunction().
				add(Restrictions.ne("UUID", baseObj.getUUID())).
				add(Restrictions.
					disjunction().
					add(Restrictions.eq(idField, baseObj.getId())).
					add(checkDN?Restrictions.eq("DN", baseObj.getDNUpper()):null)
				);
		
		IBaseObject[] existings=serverContext.getQueryService().listObjects(serverContext.getServerSession(), baseObj.getObjectClass(), criteria, params);
		
		boolean exists=false;
		boolean dnExists=false;
		IBaseObject existing=null;
		
		// A DN match wins at once regardless of parent. An id match counts only under the same
		// parent, compared with the null-safe compare, so id "x" under parent A does not clash
		// with "x" under parent B. The first qualifying entry ends the loop.
		for(int i=0;existings!=null && i<existings.length;i++)
		{
			if(checkDN && baseObj.getDNUpper().equals(existings[i].getDNUpper()))
			{
				dnExists=true;
				existing=existings[i];
				break;
			}
			if(compare(existings[i].getParentUUID(), baseObj.getParentUUID()))
			{
				exists=true;
				existing=existings[i];
				break;
			}
		}
		
		if(dnExists)
		{
			// A DN clash gets its own message naming the existing object, since that object may
			// have a different id and parent.
			throw new DataValidationException.ObjectAlreadyExist("Duplicate entry for "+baseObj.getObjectClass()+"[id="+baseObj.getId()+(checkDN?", dn="+baseObj.getDN():"")+"] already exists ("+existing.getObjectClass()+"[id="+existing.getId()+"] has the same DN)");
		}
		if(exists)
		{
			throw new DataValidationException.ObjectAlreadyExist(baseObj.getObjectClass(), baseObj.getId(), inSegment, true, false);
		}
	}
	
	/**
	 * String must not be empty.
	 * 
	 * @param string
	 * @param trim
	 */
	public static void checkEmptyString(String string, boolean trim, String errorMsg)
	{
		if(TypeUtil.stringEmpty(string, trim))
		{
			throw new IllegalArgumentException(errorMsg);
		}
	}
	
	/**
	 * Checks if a base obj with a certain id/objClass combination exists
	 * 
	 * @return void
	 * @param id
	 * @param objectClass 
	 */
	public static void ensureBaseObjectExists(String id, ObjectClass objectClass)
	{
		// A blank id and a missing object both raise IllegalArgumentException here, unlike
		// ensureBaseObjectExist, which raises ObjectNotFound.
		if(id == null || id.trim().length() == 0)
		{
			throw new IllegalArgumentException("base obj id is null or empty string");
		}
		else
		{
			IBaseObject obj = queryService.findObjectByIdClass(J2seServerContext.getInstance().getServerSession(), id, objectClass, null);
			if(obj == null)
			{
				throw new IllegalArgumentException("base obj "+id+",objClass="+objectClass.name()+",not found");
			}
		}
	}
	
	public static void checkEmailAddress(String emailAddress,String errorMsg)
	{
	   // This is a minimal shape test. '@' must not be the first character, and the trimmed length
	   // must be at least 3. "a@b" passes, "@ab" fails, and " a@" fails because it trims to "a@",
	   // which is only 2 characters long.
	   if(emailAddress==null || emailAddress.indexOf('@')<1 || emailAddress.trim().length()<3)
	   {
		   throw new IllegalArgumentException(errorMsg);
	   }
	}
}
