/*
 * Rebuilds a snapshot table of ESSO entitlements. One method deletes the existing rows in batches
 * of 20 user UUIDs. Another walks every User, reads each user's ESSO entitlement entries, and
 * stores one row per numbered secondary id. Both create a fresh
 * ESSONormalizedEntitlementRepository on the shared server context. They catch failures, log them
 * and report them as ESSO events with a FAILED result instead of throwing. Nothing in this class
 * makes the delete run before the create.
 */
package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ESSONormalizedEntitlementService {
	
	private static Logger logger = Logger.getLogger(ESSONormalizedEntitlementService.class);

    private IServerContext  context;

    public ESSONormalizedEntitlementService(IServerContext context) {
        this.context = context;
    }
    
    /**
     * Clean up the existing ESSO entitlement snapshot from database
     */
    public void deleteExistingESSOEntitlementSnapshot(ISession session){
    	// Consumes the snapshot's UUID list from the front, 20 at a time. With 45 UUIDs the
    	// batches hold 20, 20 and 5, and each is logged with the remaining count (25, then 5, then
    	// 0) and its delete statement.
    	try{
    		ESSONormalizedEntitlementRepository respository = new ESSONormalizedEntitlementRepository(this.context);
    		List<String> userUUIDList = respository.queryAllUsersFromTempTable();
    		List<String> userUUIDBatch = new ArrayList<String>();
    		while(userUUIDList.isEmpty() != true)
    		{
    			int length = (userUUIDList.size() > 20) ? 20: userUUIDList.size();
    			for (int index = 0; index < length; index++)
    			{
    				// remove(0) shrinks userUUIDList, which is what ends the while loop. The batch
    				// is cleared after each delete so batches do not accumulate.
    				userUUIDBatch.add(userUUIDList.remove(0));
    			}
    			String previousQuery = respository.deleteBatchData(userUUIDBatch);
    			userUUIDBatch.clear();
    			logger.info("Remaining  " + userUUIDList.size() + " : " + previousQuery);
    		}
        }catch(Exception e){
            logger.error(e);
            String eventMsg = e.getMessage();
			// A failure here is reported under the ESSONormalizedEntitleStarted type with result
			// FAILED. Later batches are not attempted.
			IEvent eventStart = createEvent(session, eventMsg, EnumConstant.EventTypeTO.ESSONormalizedEntitleStarted, EventResult.FAILED);
			context.getEventService().reportEvent(eventStart);
        }
    }
    
    /**
     * Loads every snapshot row and logs its fields one line per row. The create method calls it
     * only when trace logging is enabled.
     */
    public List<ESSONormalizedEntitlement> logAllAttributes(ESSONormalizedEntitlementRepository respository)
    {
    	List<ESSONormalizedEntitlement> attrs = respository.queryAllAttributefromNormalizedEntitlementDB();
    	
    	for (ESSONormalizedEntitlement a : attrs)
    	{
    		logger.info("ESSO attrs : userUUID- " + a.getUserUUID() + " appid- "+ a.getAppId() + " appUserid- " + a.getUserId() + " AppuserID- " 
    					+ a.getAppUserId() + " apppid- " + a.getProfileId() + " appsharemode- " + a.getPasswordSharePrincipal());
    	}
		return attrs;
    }
    


    /**
     * Query the UUIDs of all users
     *
     * @return The list of user UUIDs
     */
    private List<String> getAttributeTableUserList(ESSONormalizedEntitlementRepository respository){
        return respository.queryAllUsersFromAmObjectTable();
    }

    /**
     * Builds one row per numbered secondary id in each entitlement entry. An attribute "%uid.n"
     * gives the id for key n, and "%pwd.lastModified.n" gives that key's last password change, or
     * null if absent. For example, "%uid.1"="x" and "%pwd.lastModified.1"="t" yield one row with
     * key 1, id x and time t.
     */
    private List<ESSONormalizedEntitlement> getUserEntitlement(Principal user){

    	List<ESSONormalizedEntitlement> essoEntitlements = new ArrayList<ESSONormalizedEntitlement>();
    	Collection<IPrincipal.ESSOEntitlementEntry> userEntitlementEntries = null;
    	String userId = user.getId();
        
        userEntitlementEntries = user.getESSOEntitlementEntries(null, null);
        
    	for(IPrincipal.ESSOEntitlementEntry b : userEntitlementEntries ){

					String appId = b.entitledResource.getId();
					IPrincipal entitledPrn = b.entitlement.getEntitledPrincipal();
					String EP = entitledPrn.getUUID();
					String SP = b.entitlement.getPasswordSharingPrincipal().getUUID();
					String SR = b.entitlement.getPasswordSharingResource().getUUID();
					Map<Integer, String> secondaryIdsMap = new HashMap<Integer, String>();
					Map<Integer, String> lastPwdModifiedMap = new HashMap<Integer, String>();
					Map<String, Object> attrs = b.attributes;
					Set<String> attrNames = attrs.keySet();
					for (String attrName : attrNames) {

						try {
							// "%uid." is 5 characters, so substring(5) on "%uid.3" gives "3". A
							// non-numeric suffix throws NumberFormatException, which the catch
							// below logs before moving on to the next attribute name.
							if (attrName.contains("%uid.")) {
								secondaryIdsMap.put(Integer.parseInt(attrName
										.substring(5)), (String) attrs
										.get(attrName));
							}

							// "%pwd.lastModified." is 18 characters, so substring(18) leaves only
							// the index.
							if (attrName.contains("%pwd.lastModified.")) {
								lastPwdModifiedMap.put(Integer.parseInt(attrName
										.substring(18)), (String) attrs
										.get(attrName));
							}
							
						} catch (NumberFormatException e) {
							logger.warn("%uid.n or %pwd.lastModified.n where n is not integer, userId=" + userId + ", appId" + appId + ":" + e.getMessage());
						}
					}
					
					Set<Integer> keys = secondaryIdsMap.keySet();

					// Rows come only from uid keys, so a lastModified value without a matching uid
					// key is dropped.
					for (Integer key : keys) {
						 ESSONormalizedEntitlement ne= new ESSONormalizedEntitlement(
								 		 user.getUUID(), userId, appId,
								 		 key, EP, secondaryIdsMap
										.get(key), SP, SR,
										 lastPwdModifiedMap.get(key),
										 new Date());
						logger.info("ESSO bg task storing " + user.getUUID() + " - " + userId + " - " + appId  + " - " + key  + " - " 
									+ EP + " - " + secondaryIdsMap.get(key) + " - " + SP + " - "
									 + SR + "- " +  lastPwdModifiedMap.get(key) );	
						essoEntitlements.add(ne);
					}

			
    	}
    	return essoEntitlements;
    }
    /**
     * Each save commits separately, so if one fails, the rows saved before it remain.
     */
    private void saveUserEntitlementToTempTable(List<ESSONormalizedEntitlement> userEntitlements, ESSONormalizedEntitlementRepository respository){
    	for (ESSONormalizedEntitlement ne : userEntitlements) {
				respository.save(ne);
			}
    }

    /**
	 * Create entitlements from attribute table of DB
	 *
	 * @param session The session to use
	 */
	public void createESSOEntitlementTableFromAttribute(ISession session) {
		ESSONormalizedEntitlementRepository respository = null;
        try {
            respository = new ESSONormalizedEntitlementRepository(this.context);
            List<String> ulist = getAttributeTableUserList(respository);
            for (String useruuid : ulist) {

            	// A UUID with no matching object is logged and skipped. An incomplete principal is
            	// replaced by its complete form before its entitlements are read.
            	Principal user = (Principal)context.getQueryService().findObjectByUUID(session, useruuid, null);
            	if (user!= null)
            	{
					if (!user.isComplete()) {
						user = (Principal) context.getQueryService()
								.getCompleteUser(session, (IUser) user, null, null);
					}

					List<ESSONormalizedEntitlement> userEntitlement = getUserEntitlement(user);
					saveUserEntitlementToTempTable(userEntitlement,respository);
            	}
            	else
            	{
            		logger.warn("Can not find user " + useruuid);
            	}

            }

        }catch (Exception e) {

            logger.error(e);
            // Any exception stops the walk over the remaining users and is reported under the
            // ESSONormalizedEntitleCompleted type with result FAILED. The finally block still runs
            // before the return.
            IEvent eventComplete = createEvent(session, e.getMessage(), EnumConstant.EventTypeTO.ESSONormalizedEntitleCompleted, EventResult.FAILED);
            context.getEventService().reportEvent(eventComplete);
            return;
        }
        finally{
        	// Dumps all snapshot rows whether the walk succeeded or failed.
        	if (logger.isTraceEnabled()){
        		logAllAttributes(respository);
        	}
        }


	}
	/**
	 * Delegates to the crypto service with the user UUID. Exceptions propagate to the caller.
	 */
	public String decryptKey(String key, String userUUID){
		try{
			return this.context.getCryptoService().decryptValue(key, userUUID, null);
		}finally
		{

		}
    }
	/**
	 * Builds an ESSO-category event that carries the message, the type and the session as a
	 * single-element list, then sets its result.
	 */
	private IEvent createEvent(final ISession amSession,
                               final String message, final EnumConstant.EventTypeTO type,
                               final EventResult result) {

        IEvent e = new Event(null, EnumConstant.EventCategoryTO.ESSO, type, message, null,
                null, TypeUtil.listSingleValue(amSession));
        e.setResult(result);
        return e;
    }

}
