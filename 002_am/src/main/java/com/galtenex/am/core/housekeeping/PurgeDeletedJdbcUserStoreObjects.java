/*
 * Purges users and groups that JDBC user stores have soft-deleted. Each purged object also loses
 * its local attribute, relation and per-user records, once its modified time is at or before the
 * policy's retention cutoff. housekeep loads the JdbcUserStoreV2 stores, and
 * filterInSoftDeletionEnabled builds a UserStoreInfo for each usable store. For users and then
 * groups, fetchDeletedUUIDs lists candidate external UUIDs, processed in batches of up to 100:
 * cleanUpAM5 deletes local records and commits, cleanUpDb_Membership deletes membership rows, and
 * cleanUpDb deletes the flagged external rows. Result counts are summed per object class and
 * logged.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.SQLUtil;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.JdbcGroupSchema;
import com.galtenex.am.infra.JdbcSchema;
import com.galtenex.am.infra.JdbcUserSchema;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.infra.JdbcUserStoreV2;
import com.galtenex.am.util.UUIDUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This task remove objects that are soft deleted from JDBC User Store.
 * Both external records and attribute/relation records in AM5 will be deleted.
 */
public class PurgeDeletedJdbcUserStoreObjects extends AbstractHousekeepingFunction {
	/**
	 * housekeepingLog carries task progress and errors; log carries the generated SQL and
	 * per-statement row counts.
	 */
	private static final Logger housekeepingLog = IHousekeepingFunction.Helper.getLogger(PurgeDeletedJdbcUserStoreObjects.class);
	private static final Logger log = LogManager.getLogger(PurgeDeletedJdbcUserStoreObjects.class);
	
	/**
	 * Counts of deleted rows for one step or one batch. Each cleanup method fills only its own
	 * fields, and add sums another instance's counters into this one to build a running total.
	 */
	private static class Result {
		int attributes = 0;
		int relations = 0;
		int userAuthStates = 0;
		int secondaryAccounts = 0;
		int dbMemberships = 0;
		int dbObjects = 0;
		int impersonationRules = 0;
		int impersonationRuleTargetObjects = 0;
		
		void add(Result result) {
			this.attributes += result.attributes;
			this.relations += result.relations;
			this.userAuthStates += result.userAuthStates;
			this.secondaryAccounts += result.secondaryAccounts;
			this.dbMemberships += result.dbMemberships;
			this.dbObjects += result.dbObjects;
		}
		
		/**
		 * Summary of the local-side counters, logged after each cleanUpAM5 call.
		 */
		public String toStringForAM5() {
			StringBuilder sb = new StringBuilder();
			sb.append("Records deleted: ")
				.append("attributes=").append(attributes)
				.append(", relations=").append(relations)
				.append(", userAuthStates=").append(userAuthStates)
				.append(", secondaryAccounts=").append(secondaryAccounts);
			return sb.toString();
		}

		public String toStringForDbMembership() {
			StringBuilder sb = new StringBuilder();
			sb.append("Records deleted: ").append("DB memberships=").append(dbMemberships);
			return sb.toString();
		}

		public String toStringForDbObjects() {
			StringBuilder sb = new StringBuilder();
			sb.append("Records deleted: ").append("DB objects=").append(dbObjects);
			return sb.toString();
		}

		/**
		 * Combined summary used for the per-class total logged at the end of a user or group pass.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(toStringForAM5());
			sb.append(", external memberships=").append(this.dbMemberships)
				.append(", external objects=").append(this.dbObjects);
			return sb.toString();
		}
		
	}
	
	/**
	 * Per-store state shared by every later step: the store, the handler used to open connections
	 * to the external database, and one mapping per object class.
	 */
	private static class UserStoreInfo {
		IUserStore store;
		JdbcUserStoreV2 handler;
		Map<EnumConstant.ObjectClass, ObjectMappingInfo> mappingInfos;
		Calendar dbTimeZoneCalendar;
		
		UserStoreInfo() {
			this.mappingInfos = new HashMap<EnumConstant.ObjectClass, ObjectMappingInfo>();
			// UTC calendar passed when binding the cutoff timestamp, so the cutoff is written to
			// the database as a UTC time.
			this.dbTimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
	}
	
	/**
	 * Soft-deletion and timestamp settings for one object class. hasSoftDeletion is true only when
	 * both the flag column and the flag value are non-blank. hasTimestampInfo is true only when a
	 * modified-time column was resolved.
	 */
	private static class ObjectMappingInfo {
		boolean hasSoftDeletion;
		String deletedFlagColumn;
		String deletedFlagValue;
		JdbcSchema schema;
		boolean hasTimestampInfo;
		String modifiedTimeColumn;
	}

	/**
	 * Keep only stores that are updatable and support soft deletion
	 */
	private Collection<UserStoreInfo> filterInSoftDeletionEnabled(Collection<IUserStore> stores) {
		List<UserStoreInfo> validStores = new ArrayList<UserStoreInfo>();

		for(IUserStore store: stores) {
			// Stores that are not updatable are skipped entirely, since rows must be deleted from
			// them.
			if(!store.isUpdateable()) continue;

			UserStoreInfo storeInfo = new UserStoreInfo();
			storeInfo.store = store;
			ObjectMappingInfo userInfo = new ObjectMappingInfo();
			ObjectMappingInfo groupInfo = new ObjectMappingInfo();
			
			userInfo.deletedFlagColumn = TypeUtil.stringTrim(
					store.getAttributeStringValueWithDefault("MappingUserDeletedFlag"));
			
			userInfo.deletedFlagValue = TypeUtil.stringTrim(
					store.getAttributeStringValueWithDefault("MappingUserDeletedFlagDeleted"));
			
			// Both settings must be non-blank after trimming; a configured column with an empty
			// deleted value leaves user soft deletion off.
			userInfo.hasSoftDeletion = !TypeUtil.stringEmpty(userInfo.deletedFlagColumn, true) && !TypeUtil.stringEmpty(userInfo.deletedFlagValue, true);
			
			groupInfo.deletedFlagColumn = TypeUtil.stringTrim(store.getAttributeStringValueWithDefault("MappingGroupDeletedFlag"));
			groupInfo.deletedFlagValue = TypeUtil.stringTrim(store.getAttributeStringValueWithDefault("MappingGroupDeletedFlagDeleted"));
			groupInfo.hasSoftDeletion = !TypeUtil.stringEmpty(groupInfo.deletedFlagColumn, true) && !TypeUtil.stringEmpty(groupInfo.deletedFlagValue, true);

			// A store is kept if either class has soft deletion. The User mapping is stored even
			// when only groups qualify, so housekeep checks hasSoftDeletion again.
			if(userInfo.hasSoftDeletion || groupInfo.hasSoftDeletion) {
				try {
					// A handler of another type raises ClassCastException, which the Throwable
					// catch below turns into skipping this store.
					storeInfo.handler = (JdbcUserStoreV2)serverContext.getModuleHandler(EnumConstant.ObjectClass.UserStore, store.getId());

					userInfo.schema = new JdbcUserSchema(store);
					storeInfo.mappingInfos.put(EnumConstant.ObjectClass.User, userInfo);
					
					//Check if group is accessible and enable soft deletion for group if applicable
					try {
						// The group schema builds on the user schema. If it throws
						// JdbcSchemaException, no Group entry is stored, so housekeep skips both
						// the group pass and membership cleanup for users.
						groupInfo.schema = new JdbcGroupSchema(store, (JdbcUserSchema)userInfo.schema);
						// Prefers the modifiedTime mapping and falls back to adminModifiedTime
						// when that is blank.
						groupInfo.modifiedTimeColumn = groupInfo.schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime);
						if(TypeUtil.stringEmpty(groupInfo.modifiedTimeColumn, true)) {
							groupInfo.modifiedTimeColumn = groupInfo.schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime);
						}
						groupInfo.hasTimestampInfo = !TypeUtil.stringEmpty(groupInfo.modifiedTimeColumn, true);
						storeInfo.mappingInfos.put(EnumConstant.ObjectClass.Group, groupInfo);
					} catch (JdbcSchema.JdbcSchemaException e) {
						//Group is not supported for this store even if there are group mapping info. 
						housekeepingLog.info("Group is disabled as the user store is not configured correctly for group to work, storeId="+store.getId()+", message: "+e.getMessage());
					}
					
					// The user modified time column falls back to the admin modified time. The
					// group mapping gets its timestamp info the same way when the group schema
					// is created.
					userInfo.modifiedTimeColumn = userInfo.schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime);
					if(TypeUtil.stringEmpty(userInfo.modifiedTimeColumn, true)) {
						userInfo.modifiedTimeColumn = userInfo.schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime);
					}
					userInfo.hasTimestampInfo = !TypeUtil.stringEmpty(userInfo.modifiedTimeColumn, true);
					
					validStores.add(storeInfo);
					
				} catch (Throwable t) {
					// Any failure while resolving the handler or the user schema drops the whole
					// store; the loop goes on with the next store.
					housekeepingLog.error("Exception occurred when getting the JdbcUserStoreV2 handler. This UserStore will not be processed. store="+store, t);
				}
			}

		}
		return validStores;
	}
	
	/**
	 * Find external objects to be removed from remote store
	 */
	private List<String> fetchDeletedUUIDs(UserStoreInfo storeInfo, ObjectMappingInfo mappingInfo, long olderOrEqualThan) {
		
		final JdbcSchema schema = mappingInfo.schema;
		final UserStoreTO.AttributesMapping attrsMap = schema.getAttrsMap();
		
		// Selects only the mapped UUID column; the deleted flag value is written into the SQL as a
		// quoted literal rather than a bound parameter.
		StringBuilder sb = SQLUtil.generateSelect(schema.getTableName(), new String[]{attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid)});
		sb.append(" WHERE ");
		sb.append(mappingInfo.deletedFlagColumn).append("='").append(mappingInfo.deletedFlagValue).append("'");
		
		// With a timestamp column, rows modified at or before the cutoff or with no modified time
		// qualify. Without one, every flagged row is selected regardless of age.
		if(mappingInfo.hasTimestampInfo) {
			sb.append(" AND (");
			sb.append(mappingInfo.modifiedTimeColumn).append("<=?");
			//Records without timestamp are included as well
			sb.append(" OR ");
			sb.append(mappingInfo.modifiedTimeColumn).append(" IS NULL");
			sb.append(")");
		}

		List<String> dbUUIDs = new ArrayList<String>();
		// Each call opens its own connection, closed in the finally block together with the
		// statement.
		JdbcUserStore.ConnectionWrapper cw = storeInfo.handler.createConnection(null);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			log.info("SQL: "+sb.toString());
			ps = cw.prepareStatement(sb.toString());
			if(mappingInfo.hasTimestampInfo) {
				// Parameter 1 is bound only when its placeholder was appended above, keeping the
				// bind in step with the SQL text.
				ps.setTimestamp(1, new Timestamp(olderOrEqualThan), storeInfo.dbTimeZoneCalendar);
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				dbUUIDs.add(rs.getString(1));
			}
		} catch (Exception e) {
			// Wrapped failures propagate to housekeep's per-store catch, which abandons the rest
			// of that store.
			throw new SystemException.DatabaseException("Failed to query deleted objects", e);
		} finally {
			try { rs.close(); } catch (Throwable t) { log.info("Exception occurred when closing resultset", t); }
			cw.closeStatement(ps);
			cw.closeAndHideException();
		}
		
		return dbUUIDs;
	}

	/**
	 * Clean up attribute, relation table entries in AM5
	 */
	private Result cleanUpAM5(List<String> uuids, boolean isUser) {
		// Expects local UUIDs as derived by UUIDUtil.getUUIDForExternalStore, not the raw external
		// ones.
		Result result = new Result();
		
		// All deletes of a batch run in one session and are committed together at the end. If any
		// of them throws, the commit is skipped and the session is still closed in finally.
		HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
		try {
			//Clean up AM5 attribute records
			int updated = wrapper.getSession().createQuery("delete from Attribute t where t.UUID in (:uuids)")
					.setParameterList("uuids", uuids)
					.executeUpdate();
			log.info(updated+" attributes purged (not committed yet)");
			result.attributes = updated;
			
			//Clean up AM5 relation records
			updated = wrapper.getSession().createQuery("delete from TwoWayRelation r where r.object1UUID in (:uuids) or r.object2UUID in (:uuids)")
				.setParameterList("uuids", uuids)
				.executeUpdate();
			log.info(updated+" relations purged (not committed yet)");
			result.relations = updated;
			
			// These tables hold per-user data, so group batches only touch attributes and
			// relations.
			if(isUser) {
				//Clean up secondary accounts.
				updated = wrapper.getSession().createQuery("delete from SecondaryAccount s where s.parentUUID in (:uuids)")
						.setParameterList("uuids", uuids)
						.executeUpdate();
				log.info(updated+" SecondaryAccounts purged (not committed yet)");
				result.secondaryAccounts = updated;
				
				//Clean up user authentication states.
				updated = wrapper.getSession().createQuery("delete from UserAuthState s where s.userUUID in (:uuids)")
						.setParameterList("uuids", uuids)
						.executeUpdate();
				log.info(updated+" UserAuthStates purged (not committed yet)");
				result.userAuthStates = updated;					
				
				//Clean up Impersonation rules for the user
				updated = wrapper.getSession().createQuery("delete from ImpersonationRule s where s.impersonatedUUID in (:uuids)")
						.setParameterList("uuids", uuids)
						.executeUpdate();
				log.info(updated+" ImpersonatedRules purged (not committed yet)");
				result.impersonationRules = updated;
				
				//Impersonation Rule TargetObjects
				updated = wrapper.getSession().createQuery("delete from ImpersonationRule$TargetObject s where s.impersonatedUUID in (:uuids)")
						.setParameterList("uuids", uuids)
						.executeUpdate();
				log.info(updated+" ImpersonatedRule$TargetObjects purged (not committed yet)");
				result.impersonationRuleTargetObjects = updated;
			}

			wrapper.commit();
			
			return result;
		} catch (Exception e) {
			throw new SystemException.DatabaseException("Exception occurred when deleting record on AM5 tables", e);
		} finally {
			wrapper.close();
		}
		
	}

	/**
	 * Remove external objects
	 */
	private Result cleanUpDb(UserStoreInfo storeInfo, ObjectMappingInfo mappingInfo, List<String> dbUUIDs) {
		// Deletes the batch's external rows through a parameterized IN list. The deleted flag is
		// checked again, so a row whose flag was cleared since the fetch stays.
		Result result = new Result();
		
		//Construct delete statement
		final JdbcSchema schema = mappingInfo.schema;
		final UserStoreTO.AttributesMapping attrsMap = schema.getAttrsMap();
		
		StringBuilder sb = new StringBuilder("DELETE FROM ");
		sb.append(schema.getTableName());
		sb.append(" WHERE ");
		sb.append(attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid)).append(" IN ");
		sb.append(SQLUtil.buildParameterizedInExpr(dbUUIDs.size()));
		sb.append(" AND ");
		sb.append(mappingInfo.deletedFlagColumn).append("='").append(mappingInfo.deletedFlagValue).append("'");

		PreparedStatement ps = null;
		JdbcUserStore.ConnectionWrapper cw = storeInfo.handler.createConnection(null);
		try {
			// In simulation mode a transaction is begun before the delete; otherwise the statement
			// runs on the connection as created.
			if(task.isSimulation()) { cw.beginTx(); }
			log.info("SQL: "+sb.toString());
			ps = cw.prepareStatement(sb.toString());
			// JDBC placeholders are 1-based while the list is 0-based, so parameter i takes
			// element i-1.
			for(int i=1; i<=dbUUIDs.size(); i++) {
				ps.setString(i, dbUUIDs.get(i-1));
			}
			int updated = ps.executeUpdate();
			log.info(updated + " records purged from external store");
			result.dbObjects = updated;
		} catch (Exception e) {
			throw new SystemException.DatabaseException("Exception occurred when deleting objects on external store", e);
		} finally {
			cw.closeStatement(ps);
			cw.closeAndHideException();
		}
		
		return result;
	}

	/**
	 * Remove external memberships, matched by user UUID when byUser is set, otherwise by group UUID
	 */
	private Result cleanUpDb_Membership(UserStoreInfo storeInfo, List<String> dbUUIDs, boolean byUser) {
		// Requires a Group mapping, since the membership table and its columns come from the group
		// schema. housekeep calls this only when that mapping exists.
		Result result = new Result();
		
		//Construct delete statement
		final ObjectMappingInfo mappingInfo = storeInfo.mappingInfos.get(EnumConstant.ObjectClass.Group);
		final JdbcGroupSchema schema = (JdbcGroupSchema)mappingInfo.schema;
		
		StringBuilder sb = new StringBuilder("DELETE FROM ");
		sb.append(schema.getMembershipTableName());
		sb.append(" WHERE ");
		// byUser selects the user UUID column, otherwise the group UUID column. No deleted-flag
		// condition applies, so every membership row for the listed UUIDs is removed.
		sb.append(byUser? schema.getMappingMembershipUserUUID(): schema.getMappingMembershipGroupUUID()).append(" IN ");
		sb.append(SQLUtil.buildParameterizedInExpr(dbUUIDs.size()));

		PreparedStatement ps = null;
		JdbcUserStore.ConnectionWrapper cw = storeInfo.handler.createConnection(null);
		try {
			if(task.isSimulation()) { cw.beginTx(); }
			log.info("SQL: "+sb.toString());
			ps = cw.prepareStatement(sb.toString());
			for(int i=1; i<=dbUUIDs.size(); i++) {
				ps.setString(i, dbUUIDs.get(i-1));
			}
			int updated = ps.executeUpdate();
			log.info(updated + " membership records purged from external store");
			result.dbMemberships = updated;
		} catch (Exception e) {
			throw new SystemException.DatabaseException("Exception occurred when deleting membership on external store", e);
		} finally {
			cw.closeStatement(ps);
			cw.closeAndHideException();
		}
		
		return result;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public void housekeep() {
		housekeepingLog.info("Purge deleted objects");
		
		final IHousekeepingPolicy policy = task.getPolicy();
		final long now = System.currentTimeMillis();
		// Cutoff in epoch milliseconds. For example, 30 days gives now minus 30 × 86,400,000 =
		// 2,592,000,000 ms. The long literal keeps the multiplication in long arithmetic.
		final long olderOrEqualThan = now - policy.getDeletedObjectsMaxDays() * (24*60*60*1000L);

		// Looks up user store objects whose handlerClass equals the simple name of
		// JdbcUserStoreV2.
		Collection<? extends IBaseObject> storesTemp = 
				genericRepository.findObjectsByCriteria(serverContext.getServerSession(), null,
						Restrictions.eq("handlerClass", JdbcUserStoreV2.class.getSimpleName()),
						EnumConstant.ObjectClass.UserStore, true, true, null);
		
		List<IUserStore> stores = TypeUtil.castBaseObjects(storesTemp, IUserStore.class, false);
		
		//Only consider stores with soft deletion enabled
		Collection<UserStoreInfo> validStores = filterInSoftDeletionEnabled(stores);
		for(UserStoreInfo storeInfo: validStores) {
			// Errors are caught per store, so one failing store is logged and the next is
			// processed. Batches already done in the failing store stay done.
			try {
				housekeepingLog.info("Processing UserStore "+storeInfo.store.getId());
				
				ObjectMappingInfo userMappingInfo = storeInfo.mappingInfos.get(EnumConstant.ObjectClass.User);
				ObjectMappingInfo groupMappingInfo = storeInfo.mappingInfos.get(EnumConstant.ObjectClass.Group);

				if(userMappingInfo != null && userMappingInfo.hasSoftDeletion) {
					//Fetch all deleted user UUIDs
					List<String> allDeletedDbUUIDs = fetchDeletedUUIDs(storeInfo, userMappingInfo, olderOrEqualThan);
					housekeepingLog.info(storeInfo.store.getId()+" - Fetch deleted users to be housekept: "+allDeletedDbUUIDs.size()+" deleted users");
					
					//Process in batch
					int batch = 1;
					Result totalResult = new Result();
					// Parallel lists: the same index holds the derived local UUID and the raw
					// external UUID of one object.
					final List<String> am5UUIDs = new ArrayList<String>(100), dbUUIDs = new ArrayList<String>(100);
					for(int i=0; i<allDeletedDbUUIDs.size(); i++) {
						String dbUUID = allDeletedDbUUIDs.get(i);
						am5UUIDs.add(UUIDUtil.getUUIDForExternalStore(storeInfo.store.getId(), dbUUID));
						dbUUIDs.add(dbUUID);
						// Flushes when a batch reaches 100 or at the last element. For example,
						// 250 UUIDs flush at i = 99, 199 and 249 with sizes 100, 100 and 50. An
						// empty fetch runs no batch, so the cleanup methods never get an empty
						// list.
						if(am5UUIDs.size() == 100 || i == allDeletedDbUUIDs.size()-1) {
							housekeepingLog.debug(storeInfo.store.getId()+String.format(" - Housekeeping for batch #%1$d with size=%2$d (accumulated size=%3$d)", batch, am5UUIDs.size(), i+1));
							// Clean up Attributes & Relations
							Result result = cleanUpAM5(am5UUIDs, true);
							totalResult.add(result);
							housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForAM5());
							
							// Clean up membership
							if(groupMappingInfo != null) {
								result = cleanUpDb_Membership(storeInfo, dbUUIDs, true);
								totalResult.add(result);
								housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForDbMembership());
							}

							// Clean up external objects
							result = cleanUpDb(storeInfo, userMappingInfo, dbUUIDs);
							totalResult.add(result);
							housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForDbObjects());
							
							//Reset
							am5UUIDs.clear();
							dbUUIDs.clear();
							batch++;
						}
					}
					
					housekeepingLog.info(storeInfo.store.getId()+" - Deleted users ==> "+totalResult);
				}

				// The group pass runs after the user pass with the same batching; it needs a
				// usable group schema and group soft deletion.
				if(groupMappingInfo != null && groupMappingInfo.hasSoftDeletion) {
					//Fetch all deleted group UUIDs
					List<String> allDeletedDbUUIDs = fetchDeletedUUIDs(storeInfo, groupMappingInfo, olderOrEqualThan);
					housekeepingLog.info(storeInfo.store.getId()+" - Fetch deleted groups to be housekept: "+allDeletedDbUUIDs.size()+" deleted groups");
					
					//Process in batch
					int batch = 1;
					Result totalResult = new Result();
					final List<String> am5UUIDs = new ArrayList<String>(100), dbUUIDs = new ArrayList<String>(100);
					for(int i=0; i<allDeletedDbUUIDs.size(); i++) {
						String dbUUID = allDeletedDbUUIDs.get(i);
						am5UUIDs.add(UUIDUtil.getUUIDForExternalStore(storeInfo.store.getId(), dbUUID));
						dbUUIDs.add(dbUUID);
						if(am5UUIDs.size() == 100 || i == allDeletedDbUUIDs.size()-1) {
							housekeepingLog.debug(storeInfo.store.getId()+String.format(" - Housekeeping for batch #%1$d with size=%2$d (accumulated size=%3$d", batch, am5UUIDs.size(), i+1));
							// Clean up Attributes & Relations
							Result result = cleanUpAM5(am5UUIDs, false);
							totalResult.add(result);
							housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForAM5());
							
							// Clean up membership
							result = cleanUpDb_Membership(storeInfo, dbUUIDs, false);
							totalResult.add(result);
							housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForDbMembership());

							// Clean up external objects
							result = cleanUpDb(storeInfo, groupMappingInfo, dbUUIDs);
							totalResult.add(result);
							housekeepingLog.debug(storeInfo.store.getId()+" - + "+result.toStringForDbObjects());
							
							//Reset
							am5UUIDs.clear();
							dbUUIDs.clear();
							batch++;
						}
					}
					
					// Logs the summed counts over all group batches of this store.
					housekeepingLog.info(storeInfo.store.getId()+" - Deleted groups ==> "+totalResult);
				}
			} catch (Exception e) {
				// Logs the failing store and lets the loop go on with the next one.
				housekeepingLog.error(storeInfo.store.getId()+" - Exception occurred when housekeeping store="+storeInfo.store, e);
			}
		}
		
	}

}
