/*
 * Receives reported events and, for those it keeps, writes an audit record to the database
 * repository, the file repository, or both, as the cached DefaultAuditPolicy decides. Events are
 * dropped early by their audit flag versus their result, by a missing or foreign server id, and by
 * the policy's "no-log" filter set. The policy and the two filter sets built from it sit in one
 * volatile Configuration that is replaced whole whenever the cached policy's version rises. Kept
 * events gain a JSON list of modified fields and, for token targets, their segment UUIDs, before
 * AuditFactory builds the audit saved to each chosen repository.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.IAuditPolicy;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will format the specified event object, then write the audit data to the target
 * repository as per the audit policy. 
 */
public class AuditWriter implements IEventListener {

	private static final Logger log = Logger.getLogger(AuditWriter.class);
	
	private AuditFactory auditFactory;
	private IServerContext serverContext;
		
	/**
	 * Replaced as a whole object by reloadPolicy and never changed in place, so a reader of this
	 * field sees either the old or the new policy and filter sets, never a mix of the two.
	 */
	private volatile Configuration conf;
	
	private static final Set<String> notAuditedchangeEntry = new HashSet<String>();
	
	static {
		notAuditedchangeEntry.add("_ChangePasswordHistory");
		notAuditedchangeEntry.add("_LoginHistory_v01");
		notAuditedchangeEntry.add(IPrincipal._DEF_ESSOAttributeStorage.getName());
		notAuditedchangeEntry.add(Principal._DEF_Privileges.getName());
		notAuditedchangeEntry.add(Principal._DEF_ESSOEntitlements.getName());
		notAuditedchangeEntry.add("_AuthnAccounts"); 
		notAuditedchangeEntry.add("_LoginAccounts_v001"); 
		
	}
			
	/**
	 * The policy is loaded before the factory is built, so conf is non-null once construction
	 * ends; params may be null, as the two shorter constructors pass.
	 */
	public AuditWriter(IServerContext serverContext, String auditSpecFileName, Map<String, Object> params) {
		super();
		this.serverContext = serverContext;
		
		//Reload policy
		reloadPolicy();
		
		auditFactory = AuditFactory.newInstance(serverContext, auditSpecFileName, params);
	}
	
	public AuditWriter(IServerContext serverContext, String auditSpecFileName) {
		this(serverContext, auditSpecFileName, null);
	}

	/**
	 * Falls back to the spec file name "audit-spec.xml".
	 */
	public AuditWriter(IServerContext serverContext) {
		this(serverContext, "audit-spec.xml", null);
	}
	
	/**
	 * Outdated means no configuration is loaded yet, or the cached policy now carries a higher
	 * version than the one held; for example, held version 3 against cached version 4 returns
	 * true.
	 */
	private boolean isPolicyOutdated() {
		if (conf == null) {
			return true;
		}
		
		IAuditPolicy policy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
		if (conf.policy.getVersion() < policy.getVersion()) {
			return true;
		} 
		return false; 
	}
		
	/**
	 * Synchronized so two threads never rebuild at once; when no cached policy exists it creates
	 * and stores a default one first, then derives the filter sets from it.
	 */
	private synchronized void reloadPolicy() {
		IAuditPolicy policy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);

		if (policy == null) {
			// Audit policy does not exist, create default ones
			log.info("Audit policy does not exist, creating default audit policy");
			IEditablePolicy ePolicy = PolicyFactory.getInstance().createPolicy(serverContext.getServerSession(), "DefaultAuditPolicy", "DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy, null);
			
			// Set default filter
			ePolicy.setAttribute("auditFilterEvents", ePolicy.getAttributeValueWithDefault("auditFilterEvents"));
			
			PolicyRepository.getInstance().addPolicy(serverContext.getServerSession(), ePolicy);

			// Re-fetch the policy
			policy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
		} 
		
		log.info("Reloading Audit Policy, new policy=" + policy);
		
		// A null category array counts as an empty filter, which later matches nothing.
		String[] filterArray = policy.getFilterCategory() == null ? new String[0] : policy.getFilterCategory();
		String[] filterWithoutLogArray = policy.getNotLogFilterCategory() == null ? new String[0] : policy.getNotLogFilterCategory();
		
		Set<EventCategoryTypePair> tmpFilterSet = new HashSet<EventCategoryTypePair>();
		Set<EventCategoryTypePair> tmpfilterWithoutLogSet = new HashSet<EventCategoryTypePair>();
		
		for (String str : filterArray) {
			tmpFilterSet.add(EventCategoryTypePair.valueOf(str));
		}
		if(filterWithoutLogArray.length>0){
			for (String str : filterWithoutLogArray) {
				tmpfilterWithoutLogSet.add(EventCategoryTypePair.valueOf(str));
			}
		}
		
		// Dumps both filter sets sorted with ALL_COMES_FIRST; any failure while dumping is only
		// logged at debug level and does not stop the reload.
		if (log.isTraceEnabled()) {
			// Print the filter in debugging mode
			try {
				List<EventCategoryTypePair> list = new ArrayList<EventCategoryTypePair>(tmpFilterSet);
				Collections.sort(list, EventCategoryTypePair.ALL_COMES_FIRST);
				
				StringBuffer sb = new StringBuffer("Audit Policy Filter: ");
				for(EventCategoryTypePair i : list) {
					sb.append("\n  + ").append(i);
				}
				
				log.trace(sb.toString());
				
				//for not audit log events that filtered by policy  
				list = new ArrayList<EventCategoryTypePair>(tmpfilterWithoutLogSet);
				Collections.sort(list, EventCategoryTypePair.ALL_COMES_FIRST);
				
				sb = new StringBuffer("Audit Policy Filter for not logging events: ");
				for(EventCategoryTypePair i : list) {
					sb.append("\n  + ").append(i);
				}
				
				log.trace(sb.toString());
				
			} catch (Throwable t) {
				log.debug("Exception occured when dumping the audit policy filter, msg=" + t.getMessage(), t);
			}
		}
		
		// The configuration is fully built in a local before the single volatile write publishes
		// it.
		Configuration conf = new Configuration(policy, tmpFilterSet, tmpfilterWithoutLogSet);
		this.conf = conf;
	}
	
	@Override
	public void eventReported(IEvent event) {
		// Audit flags gate on the result: Never always drops, OnFailure drops a Successful event
		// and OnSuccess drops a Failed one; for example OnFailure with Failed passes on.
		if (EnumConstant.AuditFlag.Never.equals(event.getAuditFlag())) {
			return;
		}
		if (EnumConstant.AuditFlag.OnFailure.equals(event.getAuditFlag()) && event.getResult().equals(EnumConstant.EventResultTO.Successful)) {
			return;
		}
		if (EnumConstant.AuditFlag.OnSuccess.equals(event.getAuditFlag()) && event.getResult().equals(EnumConstant.EventResultTO.Failed)) {
			return;
		}
		
		// The cast requires the injected context to be a BaseServerContext, which supplies the
		// server id and the session used for saving.
		BaseServerContext server = (BaseServerContext) serverContext;
		
		if (event.getServerId() == null)  {
			if (log.isDebugEnabled()) {
				log.debug("serverId is NULL; thus, this event will not be persisted. This is normal if you start-up this server using fresh data/domain. event=" + event); 
			}
			return; // Server is not meant to operate on a non-minted server
		}
		
		// Compared as ints, so equal ids held in different Integer objects still match.
		if (event.getServerId().intValue() != server.getServerIdInteger())  {
			if (log.isDebugEnabled()) {
				log.debug("event server id is not equal with current server id; this event will not be persisted. event=" + event); 
			}
			return; // Events not meant for this server instance will be ignored
		}
		
		// Reload policy if necessary
		if (isPolicyOutdated()) {
			// The unlocked check keeps the lock off the common path; the re-check under the lock
			// stops a second waiting thread from reloading again.
			synchronized(this) {
				if (isPolicyOutdated()) {
					reloadPolicy();
				}
			}
		}
		
		// Get the configuration object. Since policy could have changed, referencing to the same conf may be incorrect. 
		Configuration conf = this.conf;

		// The no-log set is checked first, so a match skips enrichment and saving entirely.
		if (isFilteredOutWithoutLog(event, conf)) {
			return;
		}
		
		//
		// Log the incoming event is allowed by filter. And verify whether the event is redirected to file. 
		//
		List<IAuditRepository> auditRepos = new ArrayList<IAuditRepository>();
		// The database repository is the default target for every event that passes.
		auditRepos.add(DbBasedAuditRepository.getInstance()); 
		
		// A match here keeps the event but may reroute it: "File_only" replaces the database with
		// the file repository, "File_and_DB" adds the file one, and any other value leaves only
		// the database.
		if (isFilteredOut(event, conf)) {
			if("File_only".equals(conf.policy.getRedirectToFile())){
				auditRepos.clear();
				auditRepos.add(FileBasedAuditRepository.getInstance());
			}else if("File_and_DB".equals(conf.policy.getRedirectToFile())){
				auditRepos.add(FileBasedAuditRepository.getInstance());
			}
		}
		
		// Measure the time taken to persist the entity
		long t1 = System.currentTimeMillis();
				
		// Check for modified attributes
		event = auditChangeEntry(event);
		
		// Runs after the change-entry step; both steps may add fields to the event that the
		// factory then reads.
		event = retrieveSegmentUUIDsForTokenTarget(event);
		
		IAudit audit = auditFactory.build(event);
		
		for(IAuditRepository auditRepository : auditRepos){
			auditRepository.save(server.getServerSession(), audit);
		}
		
		long t2 = System.currentTimeMillis();
		// The logged time covers enrichment, building and every save.
		log.debug("Audit took " + (t2 - t1) + "ms");

	}
	
	/**
	 * Retrieves the segment UUIDs for the given token
	 * 
	 * @param event
	 * @return the event, with the target segment UUID(s) set if found
	 */
	private IEvent retrieveSegmentUUIDsForTokenTarget (IEvent event) {
		// Only events whose target class is Token are touched; any other event is returned
		// unchanged.
		if (event.getTargetClass() != null && event.getTargetClass() == EnumConstant.ObjectClass.Token) {
			Map params = new HashMap();
			
			try {
				// The lookup uses the session of the J2seServerContext singleton, not the context
				// passed to this writer.
				Token token = new TokenRepository().findTokenByUUID(J2seServerContext.getInstance().getServerSession(), event.getTargetUUID(), false, params);
				Collection<TokenGroup> tokenGroups = token.getTokenGroups();
				
				// Get the segment UUID of the token
				Set<String> segmentUUIDs = new HashSet<String>();
				String tokenSegmentUUID = null;
				
				// Only groups whose parent is a Segment with a non-null UUID count; the set
				// removes duplicate segments.
				for (TokenGroup tokenGroup : tokenGroups) {
					if (tokenGroup.getParentObjectClass() != null && tokenGroup.getParentObjectClass() == EnumConstant.ObjectClass.Segment 
							&& tokenGroup.getParentUUID() != null) {
						segmentUUIDs.add(tokenGroup.getParentUUID());
						tokenSegmentUUID = tokenGroup.getParentUUID();
					} 
				} 
				
				// Exactly one distinct segment goes into "targetSegmentUUID" as a string, more go
				// into "targetSegmentUUIDs" as an array, and none adds no field; two groups under
				// the same segment give one value.
				if (segmentUUIDs.size() > 0) {
					if (segmentUUIDs.size() == 1) {
						event.setField("targetSegmentUUID", tokenSegmentUUID);
					} else {
						event.setField("targetSegmentUUIDs", segmentUUIDs.toArray(new String[segmentUUIDs.size()]));
					}
				}
			} catch (QueryException.ObjectNotFound o) {
				log.warn("Token with uuid=" + event.getTargetUUID() + " not found");
			}
		}
		
		return event;
	}
	
	/**
	 * Extracts properties which have changed, the old and new values.
	 *  
	 * @param event
	 */
	private IEvent auditChangeEntry(IEvent event) {
		JSONArray jArray = new JSONArray();
		try {
			if ((event.getChangeEntries() != null) && (event.getChangeEntries().length > 0)) {
				
				IBaseObject baseObject = null;
				if(event.getTargetUUID()!=null){
					// Without a target UUID there is no object and no definition map, so every
					// named entry below is skipped.
					baseObject = QueryUtil.getCompleteObject(event.getTargetUUID());
				}
				Map<String, IAttributeDefinition> attDefs = (baseObject != null) ? baseObject.getCompleteAttributeDefinitionMap() : null;

				for (ChangeEntry entry : event.getChangeEntries()) {
					if (entry != null) {
						if (entry.getPropertyName() != null) {
							String propertyName = entry.getPropertyName();
							// A named entry is recorded when its defined attribute has the
							// change-entry audit flag set; an undefined one is recorded when its
							// name lacks a leading "_" and its value at index 3 is not the JSON
							// data type, otherwise only for a removeAttribute action.
							if(event.getTargetUUID()!=null && attDefs!=null){
								if(attDefs.containsKey(propertyName)){
										IAttributeDefinition attDef = attDefs.get(propertyName);
										if(attDef!=null){
											if(attDef.getChangeEntryAuditFlag()){
												JSONObject j = entry.toJsonObject();
												jArray.put(j);
											}
										}
								}else{
									if(!propertyName.startsWith("_") && !AttributeTO.DataType.JSON.toString().equals(entry.getPropertyValue(3))){
										JSONObject j = entry.toJsonObject();
										jArray.put(j);
									}else {
										if (entry.getActionAsString() != null && "removeAttribute".equals(entry.getActionAsString())) {
											JSONObject j = entry.toJsonObject();
											jArray.put(j);
										}
									}
								}
							}
						}else {	
							entry.getActionAsString();
							
							// Entries without a property name add one JSON copy per value; for an
							// event type whose name contains "Add", only non-null, non-empty
							// values count, so values ["a", ""] yield one copy.
							List listValues = entry.getPropertyValues();
							
							if (listValues != null && listValues.size() > 0) {
								for (Object v: listValues) {
									if (event.getType().name().indexOf("Add") != -1) {
										if (v != null && v.toString().length() > 0 && event.getType().name().indexOf("Add") != -1) {
											JSONObject j = entry.toJsonObject();
											jArray.put(j);
										}
									} else {
										JSONObject j = entry.toJsonObject();
										jArray.put(j);
									}
								}
							}
						}
					}
				}

				// The list is wrapped as {"modifiedFields": [...]} and the field is set only when
				// at least one entry was kept.
				if (jArray.length() > 0) {
					JSONObject jReturnValue = new JSONObject();
					try {
						jReturnValue.put("modifiedFields", jArray);
					} catch (JSONException e) {
						log.error("Failed to insert JSONObject into JSONArray, message=" + e.getMessage(), e);
						// This exception is caught by the enclosing handler below, so it is only
						// logged and the event goes on without the field.
						throw new SystemException("Failed to insert JSONObject into JSONArray, message=" + e.getMessage());
					}
					event.setField("modifiedFields", jReturnValue);
				}
			}
		} catch (Exception e) {
			// Catch this exception and log the error, so we may not cause a rollback because of this
			log.error("Failed to audit change entry=" + e.getMessage(), e);
		}
		
		return event;
	}
			
	/**
	 * Holds the audit policy together with the filter sets derived from it. 
	 */
	private static class Configuration {
		public IAuditPolicy policy;
		public Set<EventCategoryTypePair> filterSet;
		public Set<EventCategoryTypePair> filterNoLogSet;
		
		/**
		 * The sets are stored as given; reloadPolicy builds fresh sets for each configuration and
		 * does not touch them afterwards.
		 */
		Configuration(IAuditPolicy policy, Set<EventCategoryTypePair> filterSet, Set<EventCategoryTypePair> filterWithouLogSet) {
			this.policy = policy;
			this.filterSet = filterSet;
			this.filterNoLogSet = filterWithouLogSet;
		}
	}
	
	private boolean isFilteredOut(IEvent event, Configuration conf) {
		EnumConstant.EventCategoryTO category = event.getCategory();
		EnumConstant.EventTypeTO type = event.getType();
		EventCategoryTypePair pair = EventCategoryTypePair.valueOf(category, type);

		// The filter is constructed as white-list. I.e. if the filter does not includes 
		// an audit event, then this audit event isn't the one to be filtered out. 
		// if conf.policy.isFilterAll() is true, then all audit events are filtered out.

		IAuditPolicy policy = conf.policy;
		// A filter-all policy marks every event as matched, so the redirect rules in eventReported
		// then apply to all events.
		if (policy.isFilterAll()) {
			return true;
		}

		boolean isFilteredOut = false;

		// Returns at the first filter pair the event's category and type match; an empty filter
		// set yields false.
		for (EventCategoryTypePair ev : conf.filterSet) {
			isFilteredOut = pair.match(ev);
			if (isFilteredOut) {
				return isFilteredOut;
			}
		}

		return isFilteredOut;
	}
	
	/**
	 * Determine whether an incoming audit event is filtered out without logging 
	 * @param event
	 * @param conf
	 * @return true if the event matches any of the not-logging filters
	 */
	private boolean isFilteredOutWithoutLog(IEvent event, Configuration conf){
		EnumConstant.EventCategoryTO category = event.getCategory();
		EnumConstant.EventTypeTO type = event.getType();
		EventCategoryTypePair pair = EventCategoryTypePair.valueOf(category, type);
		boolean isFilteredOut = false;
		// Unlike isFilteredOut there is no filter-all check, so an empty no-log set drops nothing.
		for (EventCategoryTypePair ev : conf.filterNoLogSet) {
			isFilteredOut = pair.match(ev);
			if (isFilteredOut) {
				break;
			}
		}
		
		return isFilteredOut;
	}
	
		
}
