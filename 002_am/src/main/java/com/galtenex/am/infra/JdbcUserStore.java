/*
 * Serves users, groups and segments kept in a relational database as directory objects, driven
 * entirely by the owning module's attributes: SQL templates, column-name mappings and connection
 * settings. initialize must run before anything else. It opens the connection provider, crawls the
 * segment table once and schedules a Timer to rebuild the cached segment tree, derives capability
 * flags from the mappings and registers one builder per object class. Each lookup formats a
 * configured SQL template with a WHERE fragment and runs it through a per-call ConnectionWrapper.
 * The fragment is either a direct column equality or translator output, ANDed with parent and
 * ancestor constraints checked against the cached tree. Each row becomes a locked JdbcEntry, which
 * the builder chosen by the row's object_class column turns into a User, Group or Segment. The
 * volatile tree field is shared between request threads and the crawler thread, and stop cancels
 * that timer before closing the provider.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentStoreHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Junction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.SQLUtil;
import com.galtenex.am.infra.AbstractCriteriaTranslator.TranslatedCriteria;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CaseInsensitiveHashMap;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.SegmentNode;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.db.C3P0ConnectionProvider;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JdbcUserStore implements IUserStoreHandler, IPersistenceProvider, IBasicQueryService, IQueryServiceExtension.RelationalQuery, IModuleFeature.IHasAttributeDefinitions, ISegmentStoreHandler {
	private static final Logger log = LogManager.getLogger(JdbcUserStore.class);

	/**
	 * Every result row must carry this column: JdbcEntry.getObjectClass passes its text to
	 * ObjectClass.valueOf, so the value must match an enum constant name exactly, and a null or
	 * unknown value makes valueOf throw while rows are being read.
	 */
	public static final String COLUMN_OBJECTCLASS ="object_class";

	/**
	 * UseJdbc chooses, in initialize, between a named data source (ConnDataSource) and a direct
	 * connection built from the driver class, URL, user and password. Of these keys only
	 * DataSource and IsolationLevel have definitions in ATTRIBUTE_DEFINITIONS; the rest are read
	 * with getAttribute...WithDefault and no definition here.
	 */
	public static final String ATTR_CONN_DataSource = "ConnDataSource", ATTR_CONN_JdbcDriverClass = "JdbcDriverClass", ATTR_CONN_JdbcUrl = "JdbcUrl", ATTR_CONN_JdbcUser = "JdbcUser", ATTR_CONN_JdbcPassword = "JdbcPassword", ATTR_CONN_UseJdbc = "UseJdbc", ATTR_CONN_AM4DB = "IsAM4DB";
	public static final String ATTR_CONN_IsolationLevel = "IsolationLevel";
	public static final String ATTR_AM4DB_AutoMigration = "AM4DBAutoMigration";
	/**
	 * Find and List templates go through String.format with the WHERE fragment as the only
	 * argument, so they need a %s placeholder and any literal percent sign must be doubled.
	 * Complete, GetGroups and GetMembers templates run unformatted with the object's raw UUID
	 * bound to a single ? parameter.
	 */
	public static final String ATTR_QUERY_FindGroup = "QueryFindGroup", ATTR_QUERY_FindUser = "QueryFindUser", ATTR_QUERY_CompleteGroup = "QueryCompleteGroup", ATTR_QUERY_CompleteUser = "QueryCompleteUser", ATTR_QUERY_GetGroups = "QueryGetGroups", ATTR_QUERY_GetMembers = "QueryGetMembers";
	public static final String ATTR_QUERY_ListGroups = "QueryListGroups", ATTR_QUERY_ListUsers = "QueryListUsers";
	/**
	 * FindSegment serves both single lookups and segment listings. SegmentTreeCrawler must return
	 * every segment with the mapped UUID and parent UUID columns, and it runs without bind
	 * parameters.
	 */
	public static final String ATTR_QUERY_FindSegment = "QueryFindSegment", ATTR_QUERY_SegmentTreeCrawler = "QuerySegmentTreeCrawler";
	/**
	 * Each mapping value is a column name. The getters trim it, and findUser, findGroup and
	 * findSegment write the UUID, Id and DN columns straight into WHERE fragments, so these must
	 * also be valid column references in the template's FROM clause.
	 */
	public static final String ATTR_MAPPING_Group_Desc = "MappingGroupDesc", ATTR_MAPPING_Group_DeletedFlag = "MappingGroupDeletedFlag", ATTR_MAPPING_Group_DeletedFlag_Deleted = "MappingGroupDeletedFlagDeleted", ATTR_MAPPING_Group_DN = "MappingGroupDN", ATTR_MAPPING_Group_Id = "MappingGroupId";
	public static final String ATTR_MAPPING_Group_Name = "MappingGroupName", ATTR_MAPPING_Group_ParentUUID = "MappingGroupParentUUID", ATTR_MAPPING_Group_UUID = "MappingGroupUUID";
	public static final String ATTR_MAPPING_User_Desc = "MappingUserDesc", ATTR_MAPPING_User_DeletedFlag = "MappingUserDeletedFlag", ATTR_MAPPING_User_DeletedFlag_Deleted = "MappingUserDeletedFlagDeleted", ATTR_MAPPING_User_DN = "MappingUserDN", ATTR_MAPPING_User_Email = "MappingUserEmail", ATTR_MAPPING_User_Id = "MappingUserId", ATTR_MAPPING_User_Mobile = "MappingUserMobile";
	public static final String ATTR_MAPPING_User_Name = "MappingUserName", ATTR_MAPPING_User_ParentUUID = "MappingUserParentUUID", ATTR_MAPPING_User_Status = "MappingUserStatus", ATTR_MAPPING_User_Status_Activated = "MappingUserStatusActivated", ATTR_MAPPING_User_UUID = "MappingUserUUID";
	public static final String ATTR_MAPPING_Segment_Desc = "MappingSegmentDesc", ATTR_MAPPING_Segment_Id = "MappingSegmentId";
	public static final String ATTR_MAPPING_Segment_Name = "MappingSegmentName", ATTR_MAPPING_Segment_ParentUUID = "MappingSegmentParentUUID", ATTR_MAPPING_Segment_UUID = "MappingSegmentUUID";
	/**
	 * Multi-valued list of name=column pairs parsed once by getMappingAttributes; the user email
	 * and mobile mappings are appended to it as extra pairs.
	 */
	public static final String ATTR_MAPPING_Attributes = "MappingAttributes";
	/**
	 * The interval is in seconds and becomes the Timer delay and period. MayChangeOften lets
	 * resolveParentUUID query the database for parents absent from the cached tree.
	 */
	public static final String ATTR_SegmentTree_RefreshIntervalInSecs = "SegmentTreeInterval", ATTR_SegmentTree_MayChangeOften = "SegmentTreeMayChangeOften";
	/**
	 * Time zone ID used to read and bind timestamps; a blank value keeps the JVM default calendar.
	 */
	public static final String ATTR_JDBC_Timezone = "Timezone";
	
	/**
	 * The isolation level choices are the four JDBC Connection constants, and initialize applies
	 * the configured value only when it is above zero.
	 */
	public static final IAttributeDefinition DEF_CONN_DataSource =  new AttributeDefinition(ATTR_CONN_DataSource, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  true), DEF_CONN_IsolationLevel = new AttributeDefinition(ATTR_CONN_IsolationLevel, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,  false).setChoiceList(Arrays.asList(Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE));
	public static final IAttributeDefinition DEF_QUERY_FindUser =  new AttributeDefinition(ATTR_QUERY_FindUser, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  true), DEF_QUERY_CompleteUser =  new AttributeDefinition(ATTR_QUERY_CompleteUser, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_QUERY_ListUsers =  new AttributeDefinition(ATTR_QUERY_ListUsers, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_QUERY_FindGroup =  new AttributeDefinition(ATTR_QUERY_FindGroup, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_QUERY_CompleteGroup =  new AttributeDefinition(ATTR_QUERY_CompleteGroup, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_QUERY_ListGroups =  new AttributeDefinition(ATTR_QUERY_ListGroups, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_QUERY_GetGroups =  new AttributeDefinition(ATTR_QUERY_GetGroups, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_QUERY_GetMembers =  new AttributeDefinition(ATTR_QUERY_GetMembers, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_QUERY_FindSegment =  new AttributeDefinition(ATTR_QUERY_FindSegment, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_QUERY_SegmentTreeCrawler = new AttributeDefinition(ATTR_QUERY_SegmentTreeCrawler, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_MAPPING_Group_Desc =  new AttributeDefinition(ATTR_MAPPING_Group_Desc, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Group_DeletedFlag =  new AttributeDefinition(ATTR_MAPPING_Group_DeletedFlag, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Group_DeletedFlag_Deleted =  new AttributeDefinition(ATTR_MAPPING_Group_DeletedFlag_Deleted, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_MAPPING_Group_DN =  new AttributeDefinition(ATTR_MAPPING_Group_DN, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Group_Id =  new AttributeDefinition(ATTR_MAPPING_Group_Id, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Group_Name =  new AttributeDefinition(ATTR_MAPPING_Group_Name, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_MAPPING_Group_ParentUUID =  new AttributeDefinition(ATTR_MAPPING_Group_ParentUUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Group_UUID =  new AttributeDefinition(ATTR_MAPPING_Group_UUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_MAPPING_User_Desc =  new AttributeDefinition(ATTR_MAPPING_User_Desc, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_DeletedFlag = new AttributeDefinition(ATTR_MAPPING_User_DeletedFlag, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_DeletedFlag_Deleted = new AttributeDefinition(ATTR_MAPPING_User_DeletedFlag_Deleted, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	public static final IAttributeDefinition DEF_MAPPING_User_DN =  new AttributeDefinition(ATTR_MAPPING_User_DN, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_Email =  new AttributeDefinition(ATTR_MAPPING_User_Email, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_Id =  new AttributeDefinition(ATTR_MAPPING_User_Id, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  true);
	public static final IAttributeDefinition DEF_MAPPING_User_Mobile =  new AttributeDefinition(ATTR_MAPPING_User_Mobile, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_Name =  new AttributeDefinition(ATTR_MAPPING_User_Name, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  true), DEF_MAPPING_User_ParentUUID =  new AttributeDefinition(ATTR_MAPPING_User_ParentUUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_Status =  new AttributeDefinition(ATTR_MAPPING_User_Status, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_Status_Activated =  new AttributeDefinition(ATTR_MAPPING_User_Status_Activated, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_User_UUID =  new AttributeDefinition(ATTR_MAPPING_User_UUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  true);
	public static final IAttributeDefinition DEF_MAPPING_Segment_Desc =  new AttributeDefinition(ATTR_MAPPING_Segment_Desc, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Segment_Id =  new AttributeDefinition(ATTR_MAPPING_Segment_Id, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Segment_Name =  new AttributeDefinition(ATTR_MAPPING_Segment_Name, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Segment_ParentUUID =  new AttributeDefinition(ATTR_MAPPING_Segment_ParentUUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false), DEF_MAPPING_Segment_UUID =  new AttributeDefinition(ATTR_MAPPING_Segment_UUID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,  false);
	/**
	 * Declared MULTISTRING because it holds several name=column entries rather than one column
	 * name.
	 */
	public static final IAttributeDefinition DEF_MAPPING_Attributes=new AttributeDefinition(ATTR_MAPPING_Attributes, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_JDBC_Timezone = new AttributeDefinition(ATTR_JDBC_Timezone, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * Declared with default 1800, floor 300 and ceiling 7200. With the default, initialize
	 * schedules the first background crawl 1800 * 1000L = 1,800,000 ms after start-up and repeats
	 * it every 30 minutes.
	 */
	public static final IAttributeDefinition DEF_SegmentTree_RefreshIntervalInSecs = new AttributeDefinition(ATTR_SegmentTree_RefreshIntervalInSecs, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1800).setCeiling(7200).setFloor(300), 
			DEF_SegmentTree_MayChangeOften = new AttributeDefinition(ATTR_SegmentTree_MayChangeOften, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);;
	
	/**
	 * getAttributeDefinitions returns this array, and ATTRIBUTE_DEFINITIONS_MAP is built from the
	 * same array, so a definition added here appears in both views.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_CONN_DataSource, DEF_CONN_IsolationLevel, DEF_QUERY_FindUser, DEF_QUERY_CompleteUser, DEF_QUERY_ListUsers, DEF_QUERY_FindGroup, DEF_QUERY_CompleteGroup, DEF_QUERY_GetGroups, DEF_QUERY_GetMembers, DEF_QUERY_ListGroups, DEF_QUERY_FindSegment, DEF_QUERY_SegmentTreeCrawler, 
		DEF_MAPPING_Group_Desc, DEF_MAPPING_Group_DeletedFlag, DEF_MAPPING_Group_DeletedFlag_Deleted, DEF_MAPPING_Group_DN, DEF_MAPPING_Group_Id, DEF_MAPPING_Group_Name, DEF_MAPPING_Group_ParentUUID, DEF_MAPPING_Group_UUID, DEF_MAPPING_User_Desc, DEF_MAPPING_User_DeletedFlag, DEF_MAPPING_User_DeletedFlag_Deleted, DEF_MAPPING_User_DN, DEF_MAPPING_User_Email, DEF_MAPPING_User_Id, DEF_MAPPING_User_Mobile, DEF_MAPPING_User_Name, DEF_MAPPING_User_ParentUUID, DEF_MAPPING_User_Status, DEF_MAPPING_User_Status_Activated, DEF_MAPPING_User_UUID, DEF_MAPPING_Segment_Desc, DEF_MAPPING_Segment_Id, DEF_MAPPING_Segment_Name, DEF_MAPPING_Segment_ParentUUID, DEF_MAPPING_Segment_UUID,
		DEF_MAPPING_Attributes, DEF_SegmentTree_RefreshIntervalInSecs, DEF_SegmentTree_MayChangeOften };
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	protected IServerContext serverContext;
	/**
	 * The configured module; every getter below reads its attributes on each call, except the
	 * cached attribute mappings.
	 */
	protected IUserStore module;
	/**
	 * Built at the end of initialize with a back reference to this store; it turns Criterion trees
	 * into a SQL fragment plus bind values for the list methods.
	 */
	protected JdbcCriteriaTranslator translator;
	/**
	 * Set once in initialize and cleared in stop under the instance lock; each ConnectionWrapper
	 * takes its connection from it.
	 */
	protected volatile IDbConnectionProvider jdbcProv;
	/**
	 * Keyed by each builder's getHandledObjectClass and made unmodifiable, so lookups during
	 * queries need no locking.
	 */
	protected Map<ObjectClass, IObjectBuilder> builderMap;
	private volatile UserStoreTO.AttributesMapping mappings; // cached to avoid processing the attributes every time when building objects
	/**
	 * Replaced as a whole by the crawler, or by resolveParentUUID when it grafts a leaf. Readers
	 * copy it to a local cachedTree so one call works on a single snapshot. It stays null until a
	 * crawl returns at least one row.
	 */
	private volatile SegmentNode.SegmentTreeResult tree = null;
	/**
	 * Non-null only while segment crawling is scheduled; initialize's failure path and stop cancel
	 * it.
	 */
	private Timer segmentCrawlerTimer;
	
	/**
	 * Computed once in initialize from the mapping getters and only read afterwards; builders
	 * consult them on every row.
	 */
	private boolean hasUserStatus = false, hasUserLockInfo = false, hasGroupLockInfo = false, hasUserSoftDeletion = false, hasGroupSoftDeletion = false, hasUserTimestampInfo = false, hasGroupTimestampInfo = false;
	/**
	 * Calendar in the configured database time zone, used both for reading Timestamp columns and
	 * for binding Date parameters.
	 */
	private Calendar dbTimeZoneCalendar;
	/**
	 * Zero means no override; any positive JDBC isolation constant is applied to each new
	 * connection and restored on close.
	 */
	private int isolationLevelOverride = 0;
	/**
	 * Copied from SegmentTreeMayChangeOften in initialize, and only when segments are enabled.
	 */
	private boolean isSegmentTreeChangedOften = false;
	
	/**
	 * Sets up everything the query methods rely on, in order: connection provider, isolation
	 * override, first segment crawl and timer, capability flags, time zone calendar, builder map,
	 * then the translator. A failure opening the provider is thrown before any timer exists. Any
	 * later failure cancels the timer, if created, and rethrows wrapped as JavaRuntimeException.
	 */
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		this.serverContext = serverContext;
		this.module = (IUserStore) module;
		
		log.info("Initializing " + getClass().getSimpleName() + ", userStore=" + this.module);
		
		// When UseJdbc is false, the factory receives only a "datasource" key naming the data
		// source. When it is true, it receives driver class, URL, user and password under
		// C3P0ConnectionProvider's configuration keys.
		if (!getUseJdbc()) {
			try {
				Map<String, String> jdbcConf = new HashMap<String, String>();
				jdbcConf.put("datasource", getDataSource());
				jdbcProv = DbConnectionProviderFactory.newConnectionProvider(jdbcConf);
			} catch (Exception e) {
				// Both branches log and rethrow as DatabaseException, so initialize stops before
				// the segment crawl and before any timer is created.
				log.error("Failed to get datasource " + getDataSource() + ", msg=" + e.getMessage(), e);
				throw new SystemException.DatabaseException("Failed to get datasource " + getDataSource() + ", msg=" + e.getMessage(), e);
			}
		} else {
			try {
				Map<String, String> jdbcConf = new HashMap<String, String>();
				jdbcConf.put(C3P0ConnectionProvider.CONF_DRIVER_CLASS, getJdbcDriverClass());
				jdbcConf.put(C3P0ConnectionProvider.CONF_URL, getJdbcUrl());
				jdbcConf.put(C3P0ConnectionProvider.CONF_USERNAME, getJdbcUser());
				jdbcConf.put(C3P0ConnectionProvider.CONF_PASSWORD, getJdbcPassword());
				jdbcProv = DbConnectionProviderFactory.newConnectionProvider(jdbcConf);
			} catch (Exception e) {
				log.error("Failed to get JDBC connection, url=" + getJdbcUrl() + ", username=" + getJdbcUser() + ", msg=" + e.getMessage(), e);
				throw new SystemException.DatabaseException("Failed to get JDBC connection, url=" + getJdbcUrl() + ", username=" + getJdbcUser() + ", msg=" + e.getMessage(), e);
			}
		}
		
		DbUtil.printMetaData(jdbcProv);

		// A value of zero or less leaves every connection at whatever isolation level the provider
		// hands out.
		isolationLevelOverride = module.getAttributeIntegerValueWithDefault(ATTR_CONN_IsolationLevel);
		if (isolationLevelOverride > 0) {
			log.info("JdbcUserStore will override the isolation level to " + DbUtil.getIsolationLevelString(isolationLevelOverride));
		}
		
		try {
			// The crawler's run catches every Throwable itself. A failing first crawl is therefore
			// only logged: initialize continues and tree stays null until a later timer run
			// succeeds.
			if (this.module.isSegmentStoreEnabled()) {
				isSegmentTreeChangedOften = module.getAttributeBooleanValueWithDefault(ATTR_SegmentTree_MayChangeOften);
				SegmentTreeCrawler crawler = new SegmentTreeCrawler();
				// do it once first, synchronously, so the cache is populated before serving requests
				log.debug("Crawling segment tree for populating cache. It may take a while depending on the database performance and the amount of data. Next crawl will be done by a background thread.");
				crawler.run();
				
				int updateInterval = module.getAttributeIntegerValueWithDefault(ATTR_SegmentTree_RefreshIntervalInSecs);
				// new Timer(String) starts a non-daemon thread, so the timer must be cancelled in
				// stop or on the failure path to let it end. Delay and period are equal, and the L
				// suffix makes the millisecond product a long.
				segmentCrawlerTimer = new Timer(module.getId() + "-SegmentTreeCrawler");
				segmentCrawlerTimer.schedule(crawler, updateInterval * 1000L, updateInterval * 1000L);
				log.info("SegmentTreeCrawler worker timer started with update interval of " + updateInterval + " seconds, instance=" + segmentCrawlerTimer);
			}
			
			// User status needs both the column and the activated value to be set. Without either,
			// builders leave the status untouched instead of marking everyone Disabled.
			if (!TypeUtil.stringEmpty(getMappingUserStatus(), true) && !(TypeUtil.stringEmpty(getMappingUserStatusActivated(), true))) {
				hasUserStatus = true;
				log.info(String.format("User Status will be read from '%1$s' column. Activated status is mapped to %2$s", getMappingUserStatus(), getMappingUserStatusActivated()));
			}
	
			// The lock-flag and lock-by getters return null in this class, so hasUserLockInfo and
			// hasGroupLockInfo stay false unless a subclass overrides those protected getters.
			if (!TypeUtil.stringEmpty(getMappingUserLockFlag(), true) && !(TypeUtil.stringEmpty(getMappingUserLockBy(), true))) {
				hasUserLockInfo = true;
				log.info(String.format("User lock will be read from '%1$s' and '%2$s' columns", getMappingUserLockFlag(), getMappingUserLockBy()));
			}
			
			if (!TypeUtil.stringEmpty(getMappingGroupLockFlag(), true) && !(TypeUtil.stringEmpty(getMappingGroupLockBy(), true))) {
				hasGroupLockInfo = true;
				log.info(String.format("Group lock will be read from '%1$s' and '%2$s' columns", getMappingGroupLockFlag(), getMappingGroupLockBy()));
			}
			
			// Soft-deletion needs both the flag column and the value that means deleted; the flag
			// set here is exposed through hasUserSoftDeletionFlag and hasGroupSoftDeletionFlag.
			if (!TypeUtil.stringEmpty(getMappingUserDeletedFlag(), true) && !(TypeUtil.stringEmpty(getMappingUserDeletedFlagDeleted(), true))) {
				hasUserSoftDeletion = true;
				log.info(String.format("User deletion flag will be read from '%1$s' column. Deleted value is mapped to %2$s", getMappingUserDeletedFlag(), getMappingUserDeletedFlagDeleted()));
			}
			
			if (!TypeUtil.stringEmpty(getMappingGroupDeletedFlag(), true) && !(TypeUtil.stringEmpty(getMappingGroupDeletedFlagDeleted(), true))) {
				hasGroupSoftDeletion = true;
				log.info(String.format("Group deletion flag will be read from '%1$s' column. Deleted value is mapped to %2$s", getMappingGroupDeletedFlag(), getMappingGroupDeletedFlagDeleted()));
			}
	
			// Unlike the pairs above, one of three time columns is enough to set the timestamp
			// flag. With this class's null-returning getters the flag stays false.
			if (!TypeUtil.stringEmpty(getMappingUserAdminModifiedTime(), true) || !TypeUtil.stringEmpty(getMappingUserModifiedTime(), true) || !TypeUtil.stringEmpty(getMappingUserCreatedTime(), true)) {
				hasUserTimestampInfo = true;
				log.info(String.format("User timestamp information is mapped to these columns: creator=%1$s, createdTime=%2$s, modifier=%3$s, modifiedTime=%4$s, adminModifier=%5$s, adminModifiedTime=%6$s", getMappingUserCreator(), getMappingUserCreatedTime(), getMappingUserModifier(), getMappingUserModifiedTime(), getMappingUserAdminModifier(), getMappingUserAdminModifiedTime()));
			}
			
			if (!TypeUtil.stringEmpty(getMappingGroupAdminModifiedTime(), true) || !TypeUtil.stringEmpty(getMappingGroupModifiedTime(), true) || !TypeUtil.stringEmpty(getMappingGroupCreatedTime(), true)) {
				hasGroupTimestampInfo = true;
				log.info(String.format("Group timestamp information is mapped to these columns: creator=%1$s, createdTime=%2$s, modifier=%3$s, modifiedTime=%4$s, adminModifier=%5$s, adminModifiedTime=%6$s", getMappingGroupCreator(), getMappingGroupCreatedTime(), getMappingGroupModifier(), getMappingGroupModifiedTime(), getMappingGroupAdminModifier(), getMappingGroupAdminModifiedTime()));
			}
			
			// the timezone used by the database; defaults to the JVM's timezone
			try {
				String timezone = module.getAttributeStringValueWithDefault(ATTR_JDBC_Timezone);
				if (TypeUtil.stringEmpty(timezone, true)) {
					dbTimeZoneCalendar = Calendar.getInstance();
				} else {
					// TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of
					// throwing, so a mistyped zone reads timestamps as GMT rather than failing
					// here.
					dbTimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid userstore timezone configuration", e);
			}
			
			// Each builder reports a different object class, so none overwrites another in the
			// map. BaseObjectBuilder is registered under ObjectClass.BaseObject.
			IObjectBuilder[] objectBuilders = {new UserBuilder(), new GroupBuilder(), new SegmentBuilder(), new BaseObjectBuilder(), };
			Map<ObjectClass, IObjectBuilder> builderMapTemp = new HashMap<ObjectClass, IObjectBuilder>(objectBuilders.length);
			for (int i = 0; i < objectBuilders.length; i++) {
				builderMapTemp.put(objectBuilders[i].getHandledObjectClass(), objectBuilders[i]);
				log.trace("Handler for " + objectBuilders[i].getHandledObjectClass() + ": " + objectBuilders[i]);
			}
			builderMap = Collections.unmodifiableMap(builderMapTemp);
			
			// Created last because it receives this partly initialized store; nothing calls the
			// list methods before initialize returns.
			translator = new JdbcCriteriaTranslator(this);
		} catch (Throwable t) {
			try {
				if (segmentCrawlerTimer != null) segmentCrawlerTimer.cancel();
			} catch (Throwable t2) {
				log.info("Exception occured when cancelling segment crawler timer task", t2);
			}
			throw new SystemException.JavaRuntimeException("Exception occured during initialization", t);
		}
	}

	/**
	 * The outer null check skips locking when already stopped, and the inner check under the lock
	 * makes concurrent stop calls close the provider only once. The timer is cancelled first so no
	 * new crawl starts against a closed provider, though Timer.cancel does not interrupt a crawl
	 * already running. The crawler swaps tree in under the same lock.
	 */
	@Override
	public void stop() {
		if (jdbcProv != null) {
			synchronized(this) {
				if (segmentCrawlerTimer != null) {
					// stop the timer before closing the connection provider
					try {
						segmentCrawlerTimer.cancel();
						log.debug("Segment tree crawler timer has been successfully cancelled, instance=" + segmentCrawlerTimer);
					} catch (Throwable t) {
						log.info("Exception occured when cancelling the Segment tree crawler timer", t);
					} finally {
						segmentCrawlerTimer = null;
					}
				}
				
				if (jdbcProv != null) {
					try {
						jdbcProv.close();
					} catch (Throwable t) {
						log.info("Exception occured when closing JDBC connection provider", t);
					}
					jdbcProv = null;
				}
			}
		}
	}
	
	/**
	 * Proves a connection can be obtained and returned: the constructor throws DatabaseException
	 * on any failure, and params are ignored.
	 */
	@Override
	public void testConnection(Map<String, String> params) {
		ConnectionWrapper conn = new ConnectionWrapper(params);
		conn.close();
	}

	protected static final Set<ObjectClass> SUPPORTED_OBJECT_CLASSES = Collections.unmodifiableSet(new HashSet<ObjectClass>(Arrays.asList(ObjectClass.User, ObjectClass.Group, ObjectClass.Segment)));

	/**
	 * Returns a new unmodifiable copy on each call, so callers cannot change the shared constant
	 * set through it.
	 */
	public Set<ObjectClass> getSupportedObjectClass() {
		return Collections.unmodifiableSet(new HashSet<ObjectClass>(SUPPORTED_OBJECT_CLASSES));
	}
	
	@Override
	public boolean isObjectClassSupported(ObjectClass objectClass) {
		return SUPPORTED_OBJECT_CLASSES.contains(objectClass);
	}
	
	/**
	 * No extended actions exist here; every action name yields null.
	 */
	@Override
	public Result executeExtendedAction(String action, Map<String, ?> arguments, Map<String, String> params) {
		return null;
	}

	/**
	 * Users are tried before groups, so a DN stored for both returns the user. Segments are never
	 * searched by DN.
	 */
	@Override
	public IBaseObject findObjectByDN(ISession session, String dn, Map<String, String> params) {
		IUser user = findUser(session, null, null, dn, params);
		if (user != null) return user;
		return findGroup(session, null, null, dn, params);
	}
	
	/**
	 * Object classes other than User, Group and Segment yield null without querying.
	 */
	@Override
	public IBaseObject findObjectByIdClass(ISession session, String id, ObjectClass objectClass, Map<String, String> params) {
		if (ObjectClass.User.equals(objectClass)) return findUser(session, null, id, null, params);
		else if (ObjectClass.Group.equals(objectClass)) return findGroup(session, null, id, null, params);
		else if (ObjectClass.Segment.equals(objectClass)) return findSegment(session, null, id, params);
		return null;
	}

	/**
	 * Tries user, group, then segment, each with its own query and connection, so a UUID that
	 * matches nothing costs up to three round trips.
	 */
	@Override
	public IBaseObject findObjectByUUID(ISession session, String uuid, Map<String, String> params) {
		IBaseObject object = findUser(session, uuid, null, null, params);
		if (object != null) return object;
		object = findGroup(session, uuid, null, null, params);
		if (object != null) return object;
		return findSegment(session, uuid, null, params);
	}

	/**
	 * Relations are not stored by this class; any call throws MethodNotSupported.
	 */
	@Override
	public ITwoWayRelation findRelationByNameUUID(ISession session, RelationName relationName, String uuid1, String uuid2, Map<String, String> params) {
		throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
	}
	
	/**
	 * Parent and ancestor parameters matter only when segments are enabled; otherwise params are
	 * ignored here and the criteria pass through unchanged.
	 */
	private TranslatedCriteria resolveParams(TranslatedCriteria criteria, ObjectClass objectClass, Map<String, ?> params) {
		// parentUUID and ancestorUUID are both optional; if given, they must exist in the segment tree
		TranslatedCriteria criteriaParent = null, criteriaAncestor = null;
		if (isSegmentEnabled()) {
			criteriaParent = resolveParentUUID(objectClass, params);
			criteriaAncestor = resolveAncestorUUID(objectClass, params);
		}
		
		return joinTranslatedCriteria_AND(criteria, criteriaParent, criteriaAncestor);
	}
	
	/**
	 * Skips null and empty inputs, wraps each remaining fragment in parentheses and concatenates
	 * bind values in the same order as the fragments, so placeholders and values stay aligned.
	 * Example: ("a = ?", [1]), null, ("b IN (?,?)", [2,3]) gives "(a = ?) AND (b IN (?,?))" with
	 * [1,2,3]. With nothing left it returns TranslatedCriteria.EMPTY.
	 */
	private TranslatedCriteria joinTranslatedCriteria_AND(TranslatedCriteria... criteria) {
		// if only one element is non-null and non-empty, it is returned as it is
		TranslatedCriteria first = TranslatedCriteria.EMPTY;
		boolean isMoreThanOne = false;
		StringBuilder criteria_temp = new StringBuilder();
		List<Object> criteriaParams_temp = new LinkedList<Object>();
		for (TranslatedCriteria i : criteria) {
			if (i == null || TranslatedCriteria.isEmpty(i)) continue;
			if (first == TranslatedCriteria.EMPTY) first = i;
			else {
				criteria_temp.append(" AND ");
				isMoreThanOne = true;
			}
			criteria_temp.append('(').append(i.getCriteria()).append(')');
			criteriaParams_temp.addAll(i.getCriteriaParams());
		}
		return isMoreThanOne ? new TranslatedCriteria(criteria_temp.toString(), criteriaParams_temp) : first;
	}
	
	private TranslatedCriteria resolveParentUUID(ObjectClass objectClass, Map<String, ?> params) {
		// getUUIDFromParams rejects a UUID of another store and strips this store's prefix, so the
		// tree lookup and the bind value use the raw database UUID.
		String rawParentUUID = getUUIDFromParams(params, "persistence.parentUUID", true);
		if (rawParentUUID == null) return null; // parent UUID does not need to always exist
		// parent must also exists
		SegmentNode.SegmentTreeResult cachedTree = tree;
		SegmentNode node = cachedTree != null ? cachedTree.nodes.get(rawParentUUID) : null;
		if (node == null) {
			// the segment may have been created after the last crawl
			ISegment seg = null;
			// The fallback query passes null params, so the nested resolveParams adds no parent or
			// ancestor criteria and cannot recurse back into this method.
			if (isSegmentTreeChangedOften) {
				// findSegment strips the store prefix again, so the raw UUID is first re-qualified
				// with this module's ID.
				seg = findSegmentByUUID(null, UUIDUtil.getUUIDForExternalStore(module.getId(), rawParentUUID), false, null);
				if (seg != null) {
					// add the segment to the cache
					String rawParentSegUUID = UUIDUtil.getExternalUUID(seg.getParentUUID());
					String rawSegUUID = UUIDUtil.getExternalUUID(seg.getUUID());
					// A found segment is grafted only under a parent already in the cache. If its
					// parent is missing, the graft is skipped but the query still goes ahead,
					// because seg is non-null.
					SegmentNode parentSegNode = rawParentSegUUID != null && cachedTree != null ? cachedTree.nodes.get(rawParentSegUUID) : null;
					if (parentSegNode == null) {
						log.info("Failed to add segment, " + seg.getUUID() + ", to tree cache because the parent segment, " + seg.getParentUUID() + ", is not in the tree cache");
					} else {
						log.info("Adding segment, " + seg.getUUID() + ", to tree cache under the parent segment, " + seg.getParentUUID());
						try {
							if (log.isTraceEnabled()) log.trace("old tree: \n" + tree.root.dump(0));
							// addLeaf changes the shared tree in place rather than swapping in a
							// new one; the next crawl replaces it anyway. A failing graft is
							// logged and does not block the query.
							tree.addLeaf(rawParentSegUUID, rawSegUUID);
							if (log.isTraceEnabled()) log.trace("new tree: \n" + tree.root.dump(0));
						} catch (Exception e) {
							log.info("Failed to add segment, " + seg.getUUID() + ", to tree cache under the parent segment, " + seg.getParentUUID(), e);
						}
					}
				}
			}
			// Without MayChangeOften, any parent absent from the last crawl is reported as not
			// found, even if the row was inserted since.
			if (seg == null) throw new QueryException.ObjectNotFound("Parent with UUID=" + UUIDUtil.getUUIDForExternalStore(module.getId(), rawParentUUID) + " cannot be found");
		}
		
		String parentUUIDColumn = null;
		if (ObjectClass.User == objectClass)  {
			parentUUIDColumn = getMappingUserParentUUID();
		} else if (ObjectClass.Group == objectClass) {
			parentUUIDColumn = getMappingGroupParentUUID();
		} else if (ObjectClass.Segment == objectClass) {
			parentUUIDColumn = getMappingSegmentParentUUID();
		} else {
			throw new IllegalArgumentException("ObjectClass, " + objectClass + ", is not supported");
		}
		// Produces "<parent column> = ?" bound to the raw parent UUID, for example "seg_parent =
		// ?" with ["p1"] when the user parent mapping is seg_parent.
		StringBuilder query = new StringBuilder().append(parentUUIDColumn).append(" = ?");

		List<Object> rawSegmentUUIDs = new LinkedList<Object>();
		rawSegmentUUIDs.add(rawParentUUID);
		
		return new TranslatedCriteria(query.toString(), rawSegmentUUIDs);
	}
	
	/**
	 * Turns an ancestor into an IN list over the ancestor and all its cached descendants, so
	 * objects anywhere under it match by their parent column. Unlike a parent, an ancestor is
	 * checked only against the cache, and while tree is null every ancestor other than none is
	 * reported as not found.
	 */
	private TranslatedCriteria resolveAncestorUUID(ObjectClass objectClass, Map<String, ?> params) {
		String rawAncestorUUID = getUUIDFromParams(params, "persistence.ancestorUUID", true);
		// the root as ancestor matches everything, so no criteria is needed
		SegmentNode.SegmentTreeResult cachedTree = tree;
		if (rawAncestorUUID == null || (cachedTree != null && cachedTree.root.uuid.equals(rawAncestorUUID))) return null; // ancestor UUID does not need to always exist
		// ancestor must also exists
		SegmentNode ancestor = cachedTree != null ? cachedTree.nodes.get(rawAncestorUUID) : null;
		if (ancestor == null) throw new QueryException.ObjectNotFound("Ancestor with UUID=" + UUIDUtil.getUUIDForExternalStore(module.getId(), rawAncestorUUID) + " cannot be found");
	
		String parentUUIDColumn = null;
		if (ObjectClass.User == objectClass)  {
			parentUUIDColumn = getMappingUserParentUUID();
		} else if (ObjectClass.Group == objectClass) {
			parentUUIDColumn = getMappingGroupParentUUID();
		} else if (ObjectClass.Segment == objectClass) {
			parentUUIDColumn = getMappingSegmentParentUUID();
		} else {
			throw new IllegalArgumentException("ObjectClass, " + objectClass + ", is not supported");
		}
		StringBuilder query = new StringBuilder().append(parentUUIDColumn).append(" IN ");
		// For ancestor A with children B and C and grandchild D, the list holds A plus the three
		// descendants, and the IN placeholder list is built for four values.
		List<Object> rawSegmentUUIDs = new LinkedList<Object>(); // the ancestor and all its cached descendants
		rawSegmentUUIDs.add(ancestor.uuid);
		for (SegmentNode node : ancestor.getDescendants()) {
			rawSegmentUUIDs.add(node.uuid);
		}
		query.append(SQLUtil.buildParameterizedInExpr(rawSegmentUUIDs.size()));
		
		return new TranslatedCriteria(query.toString(), rawSegmentUUIDs);
	}
	
	/**
	 * Returns null when params is null or the key is absent. Otherwise the value's toString must
	 * belong to this module's store or a QueryException is thrown. stripStoreId chooses between
	 * the raw external UUID and the full store-qualified one.
	 */
	private String getUUIDFromParams(Map<String, ?> params, String key, boolean stripStoreId) {
		if (params == null) return null;
		
		Object val = params.get(key);
		if (val == null) return null;
		
		String uuid = val.toString();
		String storeId = UUIDUtil.getUserStoreId(uuid);
    	if (module.getId().equals(storeId)) {
    		return stripStoreId ? UUIDUtil.getExternalUUID(uuid) : uuid;
    	} else {
    		throw new QueryException("UUID belongs to a different store, " + key + "=" + uuid);
    	}
	}
	
	/**
	 * Simple holder pairing a SQL buffer with its bind values; both fields are stored as given,
	 * without copying.
	 */
	protected static class QueryParams {
		StringBuilder query;
		List<Object> queryParams;
		
		protected QueryParams() {}
		
		protected QueryParams(StringBuilder query, List<Object> queryParams) {
			this.query = query;
			this.queryParams = queryParams;
		}
	}
	
	/**
	 * Chooses exactly one lookup column in the order uuid, id, dn, builds "<column> = ?", ANDs in
	 * any parent or ancestor constraints and formats the FindUser template with the result. A null
	 * mapping for the chosen column means no lookup is possible, so it returns null without
	 * querying. More than one matching row raises TooManyObjectsFound.
	 */
	private IUser findUser(ISession session, String uuid, String id, String dn, Map<String, ?> params) {
		String queryBasic = getQueryFindUser();
		String criteria = null;
		List<Object> criteriaValues = new ArrayList<Object>();
		if (uuid != null){
			criteria = getMappingUserUUID();
			// Callers pass store-qualified UUIDs while the database holds raw ones, so the store
			// prefix is stripped before binding.
			criteriaValues.add(UUIDUtil.getExternalUUID(uuid));
		} else if (id != null) {
			criteria = getMappingUserId();
			criteriaValues.add(id);
		} else if (dn != null) {
			criteria = getMappingUserDN();
			criteriaValues.add(dn);
		} else {
			throw new IllegalArgumentException("At least one of uuid, id, or dn is not null");
		}
		if (criteria == null) return null; // the mapping is not defined, so nothing can be found
		criteria = criteria + " = ?";
		
		TranslatedCriteria translated = resolveParams(new TranslatedCriteria(criteria, criteriaValues), ObjectClass.User, params);
		List<IUser> result = null;
		
		// With a template such as "SELECT ..., 'User' AS object_class FROM users WHERE %s", a
		// parent constraint yields "WHERE (login = ?) AND (seg_parent = ?)". A lone criterion is
		// inserted without parentheses.
		String query = String.format(queryBasic, translated.getCriteria());
		
		ResultSet rs = null;
		// Each call takes its own connection. The finally block closes the result set, its
		// statement and the connection even when building the objects throws.
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(query, translated.getCriteriaParams().toArray(), params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IUser.class, params);
            return singleObject(result, "Too many users found for id=" + id);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	/**
	 * Same flow as findUser, except that the FindGroup template is optional: when it is unset, the
	 * lookup returns null without querying.
	 */
	private IGroup findGroup(ISession session, String uuid, String id, String dn, Map<String, ?> params) {
		String queryBasic = getQueryFindGroup();
		if (queryBasic == null) return null;
		String criteria = null;
		List<Object> criteriaValues = new ArrayList<Object>();
		if (uuid != null){
			criteria = getMappingGroupUUID();
			criteriaValues.add(UUIDUtil.getExternalUUID(uuid));
		} else if (id != null) {
			criteria = getMappingGroupId();
			criteriaValues.add(id);
		} else if (dn != null) {
			criteria = getMappingGroupDN();
			criteriaValues.add(dn);
		} else {
			throw new IllegalArgumentException("At least one of uuid, id, or dn is not null");
		}
		if (criteria == null) return null;
		criteria = criteria + " = ?";
		
		TranslatedCriteria translated = resolveParams(new TranslatedCriteria(criteria, criteriaValues), ObjectClass.Group, params);
		List<IGroup> result = null;
		
		String query = String.format(queryBasic, translated.getCriteria());
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(query, translated.getCriteriaParams().toArray(), params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IGroup.class, params);
            return singleObject(result, "Too many groups found for id=" + id);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}
    
    /**
     * Returns null without querying when segments are disabled or no FindSegment template exists.
     * There is no DN branch because segments are looked up only by UUID or ID.
     */
    private ISegment findSegment(ISession session, String uuid, String id, Map<String, ?> params) {
    	if (!isSegmentEnabled()) return null;

    	String queryBasic = getQueryFindSegment();
		if (queryBasic == null) return null;
		String criteria = null;
		List<Object> criteriaValues = new ArrayList<Object>();
		if (uuid != null) { // if both are given, then uuid will be used for the query
			criteria = getMappingSegmentUUID();
			criteriaValues.add(UUIDUtil.getExternalUUID(uuid));
		} else if (id != null) {
			criteria = getMappingSegmentId();
			criteriaValues.add(id);
		} else {
			throw new IllegalArgumentException("At least one of uuid or id must not be null");
		}
		if (criteria == null) return null;
		criteria = criteria + " = ?";
		
		TranslatedCriteria translated = resolveParams(new TranslatedCriteria(criteria, criteriaValues), ObjectClass.Segment, params);
		List<ISegment> result = null;
		String query = String.format(queryBasic, translated.getCriteria());
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
		try {
		    rs = conn.executePreparedStatement(query, translated.getCriteriaParams().toArray(), params);
		    JdbcEntry[] entries = getJdbcEntry(session, rs, params);
		    result = buildObjects(session, entries, ISegment.class, params);
		    return singleObject(result, "Too many segments found for id=" + id);
		} finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
		}
    }

	@Override
	public IBaseObject getCompleteObject(ISession session, IBaseObject object, String[] hasMoreInterfaceNames, Map<String, String> params) {
		// completing of a Segment is done at the building of the instance
		if (object instanceof IUser) return getCompleteUser(session, (IUser) object, hasMoreInterfaceNames, params);
		else if (object instanceof IGroup) return getCompleteGroup(session, (IGroup) object, hasMoreInterfaceNames, params);
		else return object;
	}
	
	/**
	 * Without a CompleteUser template, the given instance is only flagged complete. Otherwise the
	 * template runs with the raw UUID and a fresh User is built and completed from the row. A
	 * missing row returns null rather than the original object.
	 */
	private IUser getCompleteUser(ISession session, IUser u, String[] hasMoreInterfaceNames, Map<String, String> params) {
		String queryBasic = getQueryCompleteUser();
		if (queryBasic == null) {
			// do not bother querying, just mark to indicate that it is complete
			((User) u).setComplete(true);
			return u;
		}
		
		List<IUser> result = null;
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(queryBasic, new String[] { UUIDUtil.getExternalUUID(u.getUUID()) }, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IUser.class, params);
            // makeComplete pairs each built object with the entry carrying the same raw UUID and
            // adds the mapped attributes to it.
            result = makeComplete(session, entries, result, params);
            return singleObject(result, "Too many users found for getComplete user=" + u);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	/**
	 * Mirrors getCompleteUser for groups, including returning a new instance, or null when the
	 * completion query finds no row.
	 */
	private IGroup getCompleteGroup(ISession session, IGroup u,	String[] hasMoreInterfaceNames, Map<String, ?> params) {
		String queryBasic = getQueryCompleteGroup();
		if (queryBasic == null) {
			((Group) u).setComplete(true);
			return u;
		}
		
		List<IGroup> result = null;
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(queryBasic, new String[] {UUIDUtil.getExternalUUID(u.getUUID())}, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IGroup.class, params);
            result = makeComplete(session, entries, result, params);
            return singleObject(result, "Too many groups found for getComplete group=" + u);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	/**
	 * The member's raw UUID is the only bind value. Rows whose object_class is not Group are
	 * dropped by buildObjects, and a missing template yields an empty array.
	 */
	@Override
	public IGroup[] getGroups(ISession session, IBaseObject member, Map<String, String> params) {
		String queryBasic = getQueryGetGroups();
		if (queryBasic==null) return new IGroup[0];
		
		List<IGroup> result = null;
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
        	rs = conn.executePreparedStatement(queryBasic, new String[] {UUIDUtil.getExternalUUID(member.getUUID())}, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IGroup.class, params);
            if (log.isDebugEnabled()) log.debug("Found " + (result!=null?result.size():"null") + " groups");
            return result.toArray(new IGroup[result.size()]);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	/**
	 * Expects IBaseObject, so rows of any built class (users, groups and segments) are all kept.
	 */
	@Override
	public IBaseObject[] getMembers(ISession session, IGroup group,	Map<String, String> params) {
		//If query is not provided for group members then return empty array
		String queryBasic = getQueryGetMembers();
		if (queryBasic==null) return new IBaseObject[0];
		
		List<IBaseObject> result = null;
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
        	rs = conn.executePreparedStatement(queryBasic, new String[] {UUIDUtil.getExternalUUID(group.getUUID())}, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            result = buildObjects(session, entries, IBaseObject.class, params);
            if (log.isDebugEnabled()) log.debug("Found " + (result!=null?result.size():"null") + " rec");
            return result.toArray(new IBaseObject[result.size()]);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	/**
	 * Falls back to the FindGroup template when ListGroups is blank. An empty translated criteria
	 * becomes "(1 = 1)" so the template's WHERE clause stays valid SQL. Timezone conversion is on
	 * here, so Date values from criteria are bound as timestamps in the database time zone.
	 */
	private IGroup[] listGroups(ISession session, Criterion criteria, Map<String, String> params) {
		String queryBasic = getQueryListGroups();
		if (TypeUtil.stringEmpty(queryBasic, true)) queryBasic = getQueryFindGroup();
		if (queryBasic == null) return new IGroup[0];
		
		TranslatedCriteria translated = translator.translate(ObjectClass.Group, criteria);
		translated = resolveParams(translated, ObjectClass.Group, params);
		List<Object> criteriaParams = translated.getCriteriaParams();
		
		String query = String.format(queryBasic, TranslatedCriteria.isEmpty(translated) ? "(1 = 1)" : translated.getCriteria());
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(query, criteriaParams != null ? criteriaParams.toArray() : null, true, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            List<IGroup> result = buildObjects(session, entries, IGroup.class, params);
            if (log.isDebugEnabled()) log.debug("Found " + (result!=null?result.size():"null") + " groups");
            return result.toArray(new IGroup[result.size()]);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}

	@Override
	public IBaseObject[] listObjects(ISession session, ObjectClass objectClass, Criterion criteria, Map<String, String> params) {
		return listObjects(session, objectClass, criteria, false, params);
	}
	
	/*
	 * When makeComplete is true, each listed user or group is also completed.
	 */
	private IBaseObject[] listObjects(ISession session, ObjectClass objectClass, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		// Completing costs one extra query per user or group after the list query. Segments need
		// no extra step because buildObjects already completes every segment it builds. An
		// unsupported object class yields an empty array.
		IBaseObject[] objects = new IBaseObject[0];
		if (ObjectClass.User.equals(objectClass)) {
			IUser[] users = listUsers(session, criteria, params);
			if (makeComplete) {
				List<IUser> result = new ArrayList<IUser>();
				for (IUser i: users) result.add(getCompleteUser(session, i, null, params));
				users = result.toArray(new IUser[result.size()]);
			}
			objects = users;
		} else if (ObjectClass.Group.equals(objectClass)) {
			IGroup[] groups = listGroups(session, criteria, params);
			if (makeComplete) {
				List<IGroup> result = new ArrayList<IGroup>();
				for (IGroup i: groups) result.add(getCompleteGroup(session, i, null, params));
				groups = result.toArray(new IGroup[result.size()]);
			}
			objects = groups;
		} else if (ObjectClass.Segment.equals(objectClass)) {
			objects = listSegments(session, criteria, makeComplete, params).toArray(new ISegment[0]);
		}
		return objects;
	}

	/**
	 * Same flow as listGroups but falls back to the FindUser template, which is the required one
	 * among the user templates.
	 */
	private IUser[] listUsers(ISession session, Criterion criteria, Map<String, String> params) {
		String queryBasic = getQueryListUsers();
		if (TypeUtil.stringEmpty(queryBasic, true)) queryBasic = getQueryFindUser();
		
		TranslatedCriteria translated = translator.translate(ObjectClass.User, criteria);
		translated = resolveParams(translated, ObjectClass.User, params);
		List<Object> criteriaParams = translated.getCriteriaParams();
		
		String query = String.format(queryBasic, TranslatedCriteria.isEmpty(translated) ? "(1 = 1)" : translated.getCriteria());
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(query, criteriaParams != null ? criteriaParams.toArray() : null, true, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            List<IUser> result = buildObjects(session, entries, IUser.class, params);
            if (log.isDebugEnabled()) log.debug("Found " + (result!=null?result.size():"null") + " users");
            return result.toArray(new IUser[result.size()]);
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}
	
	/**
	 * The caller owns the returned wrapper and must close it; it is not registered anywhere.
	 */
	public ConnectionWrapper createConnection(Map<String, String> params) {
		return new ConnectionWrapper(params);
	}
	
	@Override
	public ISegment findSegmentByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
		// The makeComplete flag only marks the segment, because buildObjects has already added the
		// mapped attributes to every segment.
		ISegment seg = findSegment(session, uuid, null, params);
		if (seg != null && makeComplete) ((Segment) seg).setComplete(true);
		return seg;
	}
	
	@Override
	public ISegment findSegmentById(ISession session, String id, boolean makeComplete, Map<String, String> params) {
		ISegment seg = findSegment(session, null, id, params);
		if (seg != null && makeComplete) ((Segment) seg).setComplete(true);
		return seg;
	}
	
	/**
	 * Segments have no DN mapping in this store, so this always returns null.
	 */
	@Override
	public ISegment findSegmentByDN(ISession session, String dn, boolean makeComplete, Map<String, String> params) {
		return null;
	}
	
	/**
	 * Answers from the cached tree alone, without querying: true when the object's parent is the
	 * segment itself or lies below it. For example, a parent C under B under A is under A. A
	 * parent missing from the cache, or a null tree, gives false.
	 */
	@Override
	public boolean isObjectUnderSegment(ISession session, ISegment segment, IBaseObject baseObject, Map<String, String> params) {
		String parentUUID = baseObject.getParentUUID();
		String rawSegUUID = UUIDUtil.getExternalUUID(segment.getUUID());
		String rawParentUUID = UUIDUtil.getExternalUUID(parentUUID);
		SegmentNode parentNode = tree != null ? tree.nodes.get(rawParentUUID) : null;
		if (parentNode == null) return false;
		return rawSegUUID.equals(rawParentUUID) || parentNode.isDescendantOf(rawSegUUID);
	}
	
	/**
	 * Needs a populated tree, since tree.root is read directly; the root is then fetched by its
	 * store-qualified UUID.
	 */
	@Override
	public ISegment getRootSegment(ISession session, boolean makeComplete) {
		return findSegmentByUUID(session, UUIDUtil.getUUIDForExternalStore(module.getId(), tree.root.uuid), makeComplete, null);
	}
	
	@Override
	public Collection<ISegment> listSegments(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		// The FindSegment template is reused for listing, and makeComplete is not needed because
		// buildObjects completes segments.
		if (!isSegmentEnabled()) return Collections.emptyList();
		String queryBasic = getQueryFindSegment();
		if (queryBasic == null) return Collections.emptyList();
		
		TranslatedCriteria translated = translator.translate(ObjectClass.Segment, criteria);
		translated = resolveParams(translated, ObjectClass.Segment, params);
		List<Object> criteriaParams = translated.getCriteriaParams();
		
		String query = String.format(queryBasic, TranslatedCriteria.isEmpty(translated) ? "(1 = 1)" : translated.getCriteria());
		
		ResultSet rs = null;
		ConnectionWrapper conn = new ConnectionWrapper(params);
        try {
            rs = conn.executePreparedStatement(query, criteriaParams != null ? criteriaParams.toArray() : null, true, params);
        	JdbcEntry[] entries = getJdbcEntry(session, rs, params);
            List<ISegment> result = buildObjects(session, entries, ISegment.class, params);
            if (log.isDebugEnabled()) log.debug("Found " + (result!=null?result.size():"null") + " segments");
            return result;
        } finally {
			if (conn != null) {
				conn.closeResultSet(rs);
				conn.closeAndHideException();
			}
        }
	}
	
	/**
	 * The filter is expressed as a Criterion, so it goes through the translator and resolveParams
	 * inside listSegments like any caller criteria. The caller's criteria are ANDed with the
	 * parent and non-root conditions.
	 */
	@Override
	public Collection<ISegment> listChildren(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		// the root is excluded in case it refers to itself as its parent
		Junction finalCriteria = Restrictions.conjunction().add(Restrictions.eq("parentUUID", segment.getUUID())).add(Restrictions.ne("UUID", UUIDUtil.getUUIDForExternalStore(module.getId(), tree.root.uuid))).add(criteria);
		return listSegments(session, finalCriteria, makeComplete, params);
	}
	
	/**
	 * Returns an empty collection when the segment is not cached.
	 */
	@Override
	public Collection<ISegment> listDecendants(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		SegmentNode segNode = tree != null ? tree.nodes.get(UUIDUtil.getExternalUUID(segment.getUUID())) : null;
		if (segNode == null) return Collections.emptyList();
		
		// descendants are the segments whose parent is the segment itself or one of its non-leaf descendants
		Junction descendantParents = Restrictions.disjunction();
		descendantParents.add(Restrictions.eq("parentUUID", segment.getUUID()));
		Collection<SegmentNode> descandantsExceptLeaves = segNode.getDescendantsExceptTheLeaves();
		for (SegmentNode i : descandantsExceptLeaves) {
			descendantParents.add(Restrictions.eq("parentUUID", UUIDUtil.getUUIDForExternalStore(module.getId(), i.uuid)));
		}
		Criterion finalCriteria = Restrictions.conjunction().add(descendantParents).add(criteria);
		return listSegments(session, finalCriteria, makeComplete, params);
	}
	
	@Override
	public Collection<ISegment> listAncestors(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		// Builds one UUID equality per cached ancestor. An uncached segment, or the root with no
		// ancestors, gives an empty result without querying.
		SegmentNode segNode = tree != null ? tree.nodes.get(UUIDUtil.getExternalUUID(segment.getUUID())) : null;
		if (segNode != null && !segNode.getAncestors().isEmpty()) {
			Junction ancestors = Restrictions.disjunction();
			for (SegmentNode i : segNode.getAncestors()) {
				ancestors.add(Restrictions.eq("UUID", UUIDUtil.getUUIDForExternalStore(module.getId(), i.uuid)));
			}
			Criterion finalCriteria = Restrictions.conjunction().add(ancestors).add(criteria);
			return listSegments(session, finalCriteria, makeComplete, params);
		}
		return Collections.emptyList();
	}
	
	@Override
	public Collection<IBaseObject> listObjectsInSegment(ISession session, ISegment segment, ObjectClass objectClass, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		// without an ancestor, only the direct children of the segment are listed
		String ancestorUUID = getUUIDFromParams(params, "persistence.ancestorUUID", false);
		if (ancestorUUID == null) criteria = Restrictions.conjunction().add(Restrictions.eq("parentUUID", segment.getUUID())).add(criteria);
		// Copies into a new ArrayList so the caller receives a mutable collection.
		return new ArrayList<IBaseObject>(Arrays.asList(listObjects(session, objectClass, criteria, makeComplete, params)));
	}
	
	/**
	 * Holds one pooled connection for the duration of a single call or transaction, records the
	 * transaction mode and the events waiting for commit, and must be closed, normally through
	 * closeAndHideException in a finally block.
	 */
	public class ConnectionWrapper {
		private Connection conn;
		/**
		 * Filled by reportEventUponCommit, sent by commitTx after a successful commit and
		 * discarded by clearEvents on commit, close or rollback-on-close.
		 */
		private LinkedList<IEvent> eventsToReportUponCommit = new LinkedList<IEvent>(); // the list of events to report once the transaction is committed
		private boolean isInTransaction = false;
		private boolean initialAutoCommitState = true; // used for restoring the state of autocommit if a transaction is done
		/**
		 * Captured before the override is applied so close can put the connection back at its
		 * original level before handing it to the provider.
		 */
		private final int initialIsolationLevel;
		
	    /**
	     * If anything fails after the connection is obtained, it is closed before the failure is
	     * rethrown as DatabaseException. The params argument is not read here.
	     */
	    private ConnectionWrapper(Map<String, ?> params) {
        	try {
	        	conn = jdbcProv.getConnection();
	        	initialIsolationLevel = conn.getTransactionIsolation();
	    		if (isolationLevelOverride > 0) {
	    			conn.setTransactionIsolation(isolationLevelOverride);
	    		}
        	} catch (Throwable e) {
        		if (conn != null) closeAndHideException();
        		throw new SystemException.DatabaseException("Failed to get a connection, msg=" + e.getMessage(), e);
        	}
        }
        
        public final Connection getWrappedConn() {
        	return conn;
        }
        
        /**
         * Calling beginTx again while a transaction is open does nothing. The first call records
         * the auto-commit state so endTxInternal can restore it.
         */
        public void beginTx() {
        	if (!isInTransaction) {
        		try {
	        		initialAutoCommitState = conn.getAutoCommit();
	        		conn.setAutoCommit(false);
        		} catch (SQLException e) {
					throw new SystemException.DatabaseException("Failed to set autocommit", e);
				}
        		if (log.isTraceEnabled()) log.trace("Transaction begins. conn=" + conn);
        		isInTransaction = true;
        	}
        }
        
        public Statement createStatement() {
        	try {
        		return conn.createStatement();
        	} catch (Exception e) {
        		throw new SystemException.DatabaseException("Failed to create a new statement, msg=" + e.getMessage(), e);
        	}
        }
        
        public ResultSet executePreparedStatement(String sql, Object[] sqlParams, Map<String, ?> params) {
        	return executePreparedStatement(sql, sqlParams, false, params);
        }
        
        /**
         * Null bind values become an empty array. The statement stays open while the returned
         * ResultSet is in use, and the caller releases both with closeResultSet. On failure both
         * are closed here before DatabaseException is thrown.
         */
        public ResultSet executePreparedStatement(String sql, Object[] sqlParams, boolean convertTimezone, Map<String, ?> params) {
        	if (sqlParams == null) sqlParams = new Object[0];
        	
        	if (log.isTraceEnabled()) log.trace("executePreparedStatement sql=" + sql + ", convertTimezone=" + convertTimezone + ", params=" + (sqlParams != null ? Arrays.asList(sqlParams) : "NULL"));
        	else if (log.isDebugEnabled()) log.debug("executePreparedStatement sql=" + sql);
        	
    		PreparedStatement ps = prepareStatement(sql, sqlParams, convertTimezone);
    		ResultSet rs = null;
    		try {
    			// With persistence.query.limit = 50 in params, setMaxRows(50) caps the rows
    			// returned; zero or an absent key leaves the driver's default.
    			JdbcUserStore.setQueryLimit(ps, params);
    			rs = ps.executeQuery();
	    		if (log.isDebugEnabled()) {
	    			SQLWarning warning = ps.getWarnings();
	            	if (warning != null) log.debug("SQLWarning: " + warning.getMessage(), warning);
	    		}
    		} catch (Exception e) {
    			closeResultSet(rs);
    			closeStatement(ps);
    			throw new SystemException.DatabaseException("Failed to execute query: " + sql.toString() + ", msg=" + e.getMessage(), e);
    		}
    		return rs;
        }
        
		public PreparedStatement prepareStatement(String sql) {
        	try {
        		return conn.prepareStatement(sql);
        	} catch (Exception e) {
        		throw new SystemException.DatabaseException("Failed to get a prepared statement, msg=" + e.getMessage(), e);
        	}
        }
		
		/**
		 * Bind indexes are 1-based, so element i goes to parameter i + 1. With convertTimezone, a
		 * plain java.util.Date is wrapped in a Timestamp with the same milliseconds and bound with
		 * the database calendar; all other values use setObject. Any failure closes the statement
		 * before rethrowing.
		 */
		public PreparedStatement prepareStatement(String sql, Object[] sqlParams, boolean convertTimezone) {
			PreparedStatement ps = prepareStatement(sql);
			if (log.isTraceEnabled()) log.trace("Prepared statement created: " + ps);
			try {
				for (int i = 0; i < sqlParams.length; i++) {
					Object object = sqlParams[i];
					try {
						if (convertTimezone && object instanceof Date) {
							// dates are set as timestamps in the database timezone
							Timestamp ts;
							if (object instanceof Timestamp) ts = (Timestamp) object;
							else ts = new Timestamp(((Date) object).getTime());
							ps.setTimestamp(i + 1, ts, getDbTimeZoneCalendar());
						} else {
							ps.setObject(i + 1, object);
						}
					} catch (Exception e) {
						throw new SystemException.DatabaseException("Exception occured when setting parameter of prepared statement, msg=" + e.getMessage() + ", ps=" + ps + ", paramIndex=" + (i + 1) + ", object class=" + object.getClass(), e);
					}
				}
				return ps;
			} catch (Throwable t) {
				closeStatement(ps);
				throw new SystemException.DatabaseException("Exception occured when preparing prepared statement, msg=" + t.getMessage() + ", ps=" + ps, t);
			}
        }
		
        public DatabaseMetaData getDatabaseMetadata() {
        	try {
        		return conn.getMetaData();
        	} catch (Exception e) {
        		throw new SystemException.DatabaseException("Exception occured when getting  database metadata, msg=" + e.getMessage(), e);
        	}
        }
        
        /**
         * Events are reported only after commit succeeds. A failing commit throws before any event
         * is sent, and close later discards the queue. One event failing to report is logged
         * without stopping the others.
         */
        public void commitTx() {
        	try {
        		if (!isInTransaction) log.warn("The connection is not in transaction mode, autocommit=" + conn.getAutoCommit());
        		conn.commit(); // commit even when conn is not in transaction
				if (log.isTraceEnabled()) log.trace("Changes committed. conn=" + conn);
				endTxInternal();
        	} catch (Throwable e) {
        		throw new SystemException.DatabaseException("Failed to commit, msg=" + e.getMessage(), e);
        	}
			List<IEvent> events = getEventsToReportUponCommit();
			if (log.isTraceEnabled() && events.size() > 0) log.trace(events.size() + " events to report upon commmit");
			for (IEvent event : events) { // null events are never added to this list
				try {
					serverContext.getEventService().reportEvent(event);
				} catch (Throwable t) {
					log.warn("Exception occured when reporting event upon commit. event:" + event, t);
				}
			}
			clearEvents();
        }
        
        /**
         * The transaction flag and auto-commit mode are left as they are; close calls
         * endTxInternal after its own rollback.
         */
        public void rollback() {
        	try {
        		log.info("Rolling back transaction: conn=" + conn);
        		conn.rollback();
        	} catch (Throwable e) {
        		throw new SystemException.DatabaseException("Failed to rollback, msg=" + e.getMessage(), e);
        	}
        }
        
        /**
         * Auto-commit is turned back on only when it was on before beginTx; a connection that
         * started with auto-commit off is left that way.
         */
        private void endTxInternal() {
        	if (isInTransaction) {
        		if (initialAutoCommitState) {
        			try {
        				conn.setAutoCommit(true);
        			} catch (SQLException e) {
        				log.warn("Failed to set autocommit back to initial state (true)", e);
        			}
        		}
        		isInTransaction = false;
        	}
        }
        
        /**
         * Rolls back an open transaction, restores the original isolation level when an override
         * was applied, then closes the connection. The nested finally blocks make each step run
         * even when an earlier one fails. Queued events are always discarded, and only a failure
         * of the last steps reaches the caller as DatabaseException.
         */
        public void close() {
        	try {
	        	try {
		        	if (isInTransaction) {
		        		try {
		        			rollback();
		        		} catch (Throwable t) {
		        			log.warn("Failed to rollback transaction. conn=" + conn, t);
		        		} finally {
		        			try {
		        				endTxInternal();
		        			} catch (Throwable t) {
			        			log.warn("Exception occured when ending transaction for closing connection. conn=" + conn, t);
			        		}
		        		}
		        	}
	        	} finally {
	    			try {
	    				if (isolationLevelOverride > 0) conn.setTransactionIsolation(initialIsolationLevel);
	    			} catch (Throwable t) {
	        			log.warn("An exception occurred when trying to set back the initial isolation level before closing connection, initialIsolationLevel=" + initialIsolationLevel, t);
	        		} finally {
	    				conn.close();
	        		}
	        	}
        	} catch (Throwable e) {
        		throw new SystemException.DatabaseException("Failed to close, msg=" + e.getMessage(), e);
        	} finally {
        		clearEvents();
        	}
        }
        
        /**
         * Meant for finally blocks: a failure while closing is logged, not thrown, so it cannot
         * replace an exception already in flight.
         */
        public void closeAndHideException() {
        	try {
        		close();
        	} catch (Throwable e) {
        		log.info("Failed to close datasource connection, conn=" + conn + ", msg=" + e.getMessage(), e);
        	} finally {
        		clearEvents();
        	}
        }
        
        /**
         * Closes the statement that produced the result set as well, since the
         * executePreparedStatement callers keep no other reference to it. Closing an already
         * closed ResultSet is a no-op in JDBC, so the order does no harm.
         */
        public void closeResultSet(ResultSet rs) {
        	if (rs != null) {
        		try {
        			Statement st = null;
        			try {
        				st = rs.getStatement(); // the statement that created this result set
        				if (log.isTraceEnabled()) log.trace("Result set statement: " + st);
        			} catch (Throwable e2) {
        				log.info("Exception occured when retrieving Statement from resultset, rs=" + rs + ", msg=" + e2.getMessage(), e2);
        			}
        			closeStatement(st);
        			rs.close();
        		} catch (Throwable e) {
        			log.info("Exception occured when closing ResultSet, rs=" + rs + ", msg=" + e.getMessage(), e);
        		}
        	}
        }
        
        public void closeStatement(Statement st) {
        	if (st != null) {
        		try {
        			if (log.isTraceEnabled()) log.trace("Closing statement: " + st);
        			st.close();
        		} catch (Throwable e) {
        			log.info("Exception occured when closing Statement, st=" + st + ", msg=" + e.getMessage(), e);
        		}
        	}
        }
        
        /**
         * Events are queued, not sent, until commitTx succeeds.
         */
        public void reportEventUponCommit(IEvent event) {
        	if (event == null) return; // null events are silently ignored
        	getEventsToReportUponCommit().add(event);
        }
        
        /**
         * Creates the list lazily if it is null; the field starts with, and clearEvents installs,
         * a fresh list.
         */
        private List<IEvent> getEventsToReportUponCommit() {
        	LinkedList<IEvent> events = eventsToReportUponCommit;
        	if (events == null) {
				events = new LinkedList<IEvent>();
        		eventsToReportUponCommit = events;
        	}
        	return events;
		}
        
        private void clearEvents() {
        	try {
        		LinkedList<IEvent> events = eventsToReportUponCommit;
        		eventsToReportUponCommit = new LinkedList<IEvent>(); // replace the list first so that it is safe to call this again while iterating in commitTx()
        		if (events != null) events.clear();
        	} catch (Throwable t) {
    			if (log.isDebugEnabled()) log.debug("Exception occured when clearing events", t);
    			else log.info("Exception occured when clearing events: " + t.getClass().getName() + ": " + t.getMessage());
    		}
        }
	}
	
	/**
	 * Static so it can be applied to any Statement. Null params or a limit of zero or less leave
	 * the statement unchanged, and a failure reading or applying the limit becomes
	 * DatabaseException.
	 */
	public static void setQueryLimit(Statement st, Map<String, ?> params) {
		if (params != null) {
			try {
				int maxResults = MapUtil.getPropertyAsInt(params, "persistence.query.limit", 0);
				if (maxResults > 0) st.setMaxRows(maxResults);
			} catch (Exception e) {
				throw new SystemException.DatabaseException("Failed to set query limit: ", e);
			}
		}
	}
	
	/**
	 * Runs once synchronously in initialize and then on the Timer thread. Every failure is only
	 * logged and leaves the previous tree in place, and a query returning no rows also keeps the
	 * old tree.
	 */
	protected class SegmentTreeCrawler extends TimerTask {
		SegmentTreeCrawler() {}

		@Override
		public void run() {
			try { 
				if (log.isDebugEnabled()) log.debug("Crawling segment tree to update the cache");
				List<String[]> uuidParentUUIDs = getSegmentUUIDAndParentUUID();
				if (!uuidParentUUIDs.isEmpty()) {
					// Builds a fresh tree from the pairs and swaps it in whole, so readers holding
					// the old snapshot are not affected mid-call.
					SegmentNode.SegmentTreeResult tree = SegmentNode.buildTree(uuidParentUUIDs);
					// Locks on the outer store, the same monitor stop uses, so the swap cannot
					// interleave with shutdown.
					synchronized(JdbcUserStore.this) {
						JdbcUserStore.this.tree = tree;
					}
					if (tree == null || tree.nodes == null || tree.root == null) {
						log.info("Tree, tree nodes, or tree root is null");
					} else {
						log.info(tree.nodes.size() + " segments were found and cached");
						if (log.isTraceEnabled()) {
							try {
								log.trace("Segment tree: \n" + tree.root.dump(0));
							} catch (Throwable t) {
								log.trace("Exception occured when dumping tree to log", t);
							}
						}
					}
				} else log.info("No segments returned from the query");
			} catch (Throwable t) {
				log.error("Exception occured when crawling segment tree", t);
			}
		}
		
		/**
		 * Get the UUID and parent UUID of every segment.
		 * @return list of {uuid, parentUUID} pairs
		 */
		private List<String[]> getSegmentUUIDAndParentUUID() {
			// Reads the mapped UUID and parent UUID columns from each row and trims them. A row
			// with a null or empty UUID aborts the whole crawl through QueryException, while a
			// null parent is kept, as expected for the root. No params are passed, so no query
			// limit applies.
			String query = getQuerySegmentTreeCrawler();
			ResultSet rs = null;
			ConnectionWrapper conn = new ConnectionWrapper(null);
			try {
				rs = conn.executePreparedStatement(query, null, null);
				List<String[]> uuidParentUUIDs = new ArrayList<String[]>();
				while (rs.next()) {
					Object o = rs.getObject(getMappingSegmentUUID());
					String uuid = o != null ? o.toString().trim() : null;
					if (TypeUtil.stringEmpty(uuid, false)) throw new IllegalArgumentException("UUID is required and cannot be NULL");
					o = rs.getObject(getMappingSegmentParentUUID());
					String parentUUID = o != null ? o.toString().trim() : null;
					uuidParentUUIDs.add(new String[] {uuid, parentUUID});
				}
				return uuidParentUUIDs;
			} catch (Exception e) {
				throw new QueryException("Failed to query segments and parents", e);
			} finally {
				if (conn != null) {
					conn.closeResultSet(rs);
					conn.closeAndHideException();
				}
			}
		}
	}
	
	/**
	 * One result row. Column names are case-insensitive keys, so the case the driver reports does
	 * not matter. After lock the entry is read-only and its toString text can be cached.
	 */
	protected class JdbcEntry {
		/**
		 * Case-insensitive map, so mapping names configured in a different case still find their
		 * columns.
		 */
		private Map<String, Object> attributes = new CaseInsensitiveHashMap<Object>();
		/**
		 * Raw database UUID, without the store prefix, taken from the mapped UUID column that
		 * matches the row's object class.
		 */
		private String uuid;
		private boolean isLocked = false;
		private String string = null;
		
		public JdbcEntry() {}
		public String getUUID() {
			return uuid;
		}
		public void setUUID(String uuid) {
			// Ignored after lock, like addAttribute, so a built entry cannot be changed later.
			if (!isLocked) this.uuid = uuid;
		}
		public ObjectClass getObjectClass() {
			// Reads the object_class column by name; the value must equal an ObjectClass constant
			// name.
			String oc = getAttributeStringValue(COLUMN_OBJECTCLASS);
			return ObjectClass.valueOf(oc);
		}
		void addAttribute(String key, Object value) {
			if (!isLocked) attributes.put(key, value); // a value already stored under the same key is replaced
		}
		public String getAttributeStringValue(String key) {
			Object value = getAttributeValue(key);
			if (value != null) return value.toString();
			return null;
		}
		/**
		 * A Timestamp passes the Date check, since it extends Date. Any other non-null type is
		 * reported with the column name in an IllegalArgumentException.
		 */
		public Date getAttributeDateValue(String key) {
			Object value = getAttributeValue(key);
			if (value == null) return null;
			if (value instanceof Date) return (Date) value;
			throw new IllegalArgumentException("Column " + key + " is expected to have Date type, but it has " + value.getClass().getName() + " type instead");
		}
		public Object getAttributeValue(String key) {
			return attributes.get(key);
		}
		/**
		 * The index is ignored; lookups always go by column name.
		 */
		public Object getAttributeValue(int index, String key) {
			// retrieve based on key only
			return attributes.get(key);
		}
		public Map<String, Object> getAttributes() {
			return attributes;
		}
		
		/**
		 * Swaps the map for an unmodifiable view, so even code holding the map from getAttributes
		 * cannot change it afterwards.
		 */
		public void lock() {
			isLocked = true;
			attributes = Collections.unmodifiableMap(attributes);
		}
		
		public String toString() {
			String result;
			// The text is cached only once locked, because before that the attributes can still
			// change.
			if (string == null) {
				StringBuffer sb = new StringBuffer(super.toString() + ": ");
				sb.append(uuid);
				sb.append(" has " + attributes.size() + " attributes");
				Object object; String value;
				for (String key : attributes.keySet()) {
					object = attributes.get(key);
					value = String.valueOf(object);
					// Array values are joined with commas and quotes so multi-valued columns are
					// readable in the log.
					if (object instanceof Object[]) value = "{" + TypeUtil.stringJoin((Object[]) object, ',', '\'') + "}";
					sb.append("\n" + key + "=" + value + " [" + (object!=null?object.getClass().getName():"") + "]");
				}
				result = sb.toString();
				if (isLocked) string = result;
			} else {
				result = string;
			}
			return result;
		}
	}
	
	/**
	 * Reads every row into a locked entry. A Timestamp column is read a second time through the
	 * database calendar so its instant matches the configured time zone. The UUID is taken from
	 * the mapping for the row's class, and any other class leaves it null. Only SQLException is
	 * wrapped, so an invalid object_class value surfaces unwrapped from valueOf.
	 */
	protected JdbcEntry[] getJdbcEntry (ISession sessionId, ResultSet resultSet, Map<String, ?> params) {
        List<JdbcEntry> result = new ArrayList<JdbcEntry>();
        try {
        	ResultSetMetaData meta = resultSet.getMetaData();
	        while (resultSet.next()) {
	        	JdbcEntry entry = new JdbcEntry();
	        	
	            for (int i=1; i <= meta.getColumnCount(); i++) {
	                String name = meta.getColumnName(i);
	                Object value = resultSet.getObject(i);
	                // timestamps are read again in the configured database timezone
	                if (value instanceof Timestamp) value = resultSet.getTimestamp(i, dbTimeZoneCalendar);
	                entry.addAttribute(name, value);
	            }
	            
	            ObjectClass oc = entry.getObjectClass();
	            if (ObjectClass.User.equals(oc)) {
	            	entry.setUUID(entry.getAttributeStringValue(getMappingUserUUID()));
				} else if (ObjectClass.Group.equals(oc)) {
					entry.setUUID(entry.getAttributeStringValue(getMappingGroupUUID()));
				} else if (ObjectClass.Segment.equals(oc)) {
					entry.setUUID(entry.getAttributeStringValue(getMappingSegmentUUID()));
				}
	            entry.lock();
	        	result.add(entry);
			}
        } catch (SQLException e) {
            throw new SystemException.DatabaseException("Exception occured when processing ResultSet, msg=" + e.getMessage(), e);
        }
        return result.toArray(new JdbcEntry[result.size()]);
	}
	
	/**
	 * Picks each entry's builder by its object class and builds it. Segments are completed and
	 * their attribute definitions refreshed straight away, which is why no segment completion
	 * query exists. Entries with no builder, and objects not assignable to expectedClass, are
	 * skipped with a log line rather than failing the call.
	 */
	private <E extends IBaseObject> List<E> buildObjects(ISession sessionId, JdbcEntry[] sourceObjects, Class<E> expectedClass, Map<String, ?> params) {
		Preconditions.ensureParametersNotNull(expectedClass);
		List<E> targetObjects = new ArrayList<E>();
		if (sourceObjects != null) {
			for (JdbcEntry i : sourceObjects) {
				if (i != null) {
					IObjectBuilder builder = getBuilder(i.getObjectClass());
					if (log.isTraceEnabled()) log.trace("Building object, builder=" + builder + ", entry=" + i);
					if (builder == null) {
						if (log.isDebugEnabled()) log.debug("Builder not found for ObjectClass " + i.getObjectClass() + ", jdbcEntry=" + i);
						else log.info("Builder not found for ObjectClass " + i.getObjectClass() + ", uuid=" + i.getUUID());
					} else {
						// A null target tells the builder to create a new instance of its class.
						BaseObject bo = builder.build(sessionId, i, null, params);
						if (bo.getObjectClass().equals(ObjectClass.Segment)) {
							// segments are made complete when they are built
							bo = builder.makeComplete(sessionId, i, bo, params);
							bo.refreshCompleteAttributeDefinitions(serverContext, null);
						}
						if (log.isDebugEnabled()) log.debug("Object built, bo=" + bo);
						// objects not of the expected class are skipped
						if (expectedClass.isAssignableFrom(bo.getClass())) {
							targetObjects.add(expectedClass.cast(bo));
						} else {
							log.info("Skip entry, because I expect " + expectedClass.getSimpleName() + ", but I get " + bo.getClass().getSimpleName() + ", jdbcEntry=" + i);
						}
					}
				}
			}
		}
		return targetObjects;
	}
	
	/**
	 * Returns null when the single entry was skipped for lacking a builder or being of the wrong
	 * class.
	 */
	private <E extends IBaseObject> E buildObject(ISession sessionId, JdbcEntry sourceObject, Class<E> expectedClass, Map<String, ?> params) {
		List<E> targetObjects = buildObjects(sessionId, new JdbcEntry[] {sourceObject}, expectedClass, params);
		if (targetObjects.size() > 0) return targetObjects.get(0);
		return null;
	}
	
	/**
	 * Completes the target objects with the attributes of the matching source entries.
	 * @param sourceObjects
	 * @param targetObjects
	 * @param params
	 * @return targetObjects. Changes are made directly to the objects
	 */
	private <E extends IBaseObject> List<E> makeComplete(ISession session, JdbcEntry[] sourceObjects, List<E> targetObjects, Map<String, ?> params) {
		// Entries are indexed by raw UUID, so of two rows with the same UUID the last one wins.
		// Each object's store-qualified UUID is stripped before the lookup, and objects whose
		// builder is missing are left unchanged.
		Preconditions.ensureParametersNotNull(targetObjects);

		if (sourceObjects == null) return targetObjects;

		Map<String, JdbcEntry> entryMap = new HashMap<String, JdbcEntry>(sourceObjects.length);
		for (JdbcEntry i : sourceObjects) entryMap.put(i.getUUID(), i);

		if (targetObjects != null) {
			for (IBaseObject i : targetObjects) {
				IObjectBuilder builder = getBuilder(i.getObjectClass());
				JdbcEntry entry = entryMap.get(UUIDUtil.getExternalUUID(i.getUUID()));
				if (log.isTraceEnabled()) log.trace("Make complete object, builder=" + builder + ", baseobject=" + i + ", entry=" + entry);
				if (builder == null) {
					if (log.isDebugEnabled()) log.debug("Builder not found for " + i);
					continue;
				}
				// Completes the object in place, so the list passed in is returned with its
				// elements changed.
				BaseObject bo = builder.makeComplete(session, entry, (BaseObject) i, params);
				if (log.isDebugEnabled()) log.debug("Complete object, bo=" + bo + ", attributes=" + bo.getAttributeNames());
			}
		}
				
		return targetObjects;
	}
	
	private IObjectBuilder getBuilder(Object object) {
		IObjectBuilder builder = null;
		Class<?> clazz = object.getClass();
		while (builder == null && clazz.getSuperclass() != null) {
			builder = builderMap.get(ClassUtil.getClassShortName(clazz));
			clazz = clazz.getSuperclass();
		}
		return builder;
	}
	
	protected IObjectBuilder getBuilder(ObjectClass objectClass) {
		return objectClass != null ? builderMap.get(objectClass) : null;
	}
	
	/**
	 * <p>Builds the base object. Making it complete adds the mapped attributes and marks them as external.</p>
	 */
	protected class BaseObjectBuilder implements IObjectBuilder {
		/**
		 * Creates the instance when none is given and marks it as living outside the system store;
		 * subclasses call this first and then fill their fields.
		 */
		@Override
		public BaseObject build(ISession sessionId, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params) {
			if (targetObject == null) targetObject = new BaseObject();
			targetObject.setInSystemStore(false);
			return targetObject;
		}
		
		@Override
		public BaseObject makeComplete(ISession session, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params) {
			targetObject.setComplete(true);
			UserStoreTO.AttributesMapping attrMap = getMappingAttributes(targetObject.getObjectClass());
			if (attrMap != null) {
				List<IAttribute> attrs = new ArrayList<IAttribute>();
				for (UserStoreTO.AttrMapEntry i : attrMap.getAttributes().values()) {
					Object value = getSafeObject(sourceObject.getAttributeValue(i.mappedTo));
					AttributeImpl attr = new AttributeImpl(targetObject.getUUID(), targetObject.getObjectClass(),	i.amAttrName, getDataType(value), AttributeTO.EncryptionFlag.NO);
					attr.setObjectValue(value);
					attrs.add(attr);
				}
				
				targetObject.addAttributes(attrs.toArray(new IAttribute[attrs.size()]));
				targetObject.setAttributesToExternal(attrMap.getAttributes().keySet().toArray(new String[attrMap.getAttributes().size()]));
			}
			return targetObject;
		}
		
		@Override
		public ObjectClass getHandledObjectClass() {
			return ObjectClass.BaseObject;
		}
	}
	
	/**
	 * Fills identity fields from the user mappings, then adds segment parent, status, timestamps
	 * and lock information when the matching flags are set.
	 */
	protected class UserBuilder extends BaseObjectBuilder {
		protected UserBuilder() {}
		
		@Override
		public BaseObject build(ISession sessionId, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params) {
			// A given target is reused only if it is already a User; otherwise a new one is
			// created, so the builder never returns another class.
			if (targetObject == null || !(targetObject instanceof User)) targetObject = new User();
			targetObject = super.build(sessionId, sourceObject, targetObject, params);
			// The raw database UUID is qualified with this module's ID so it can be routed back to
			// this store.
			targetObject.setUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), sourceObject.getUUID()));
			targetObject.setId(sourceObject.getAttributeStringValue(getMappingUserId()));
			targetObject.setName(sourceObject.getAttributeStringValue(getMappingUserName()));
			targetObject.setDN(sourceObject.getAttributeStringValue(getMappingUserDN()));
			targetObject.setDescription(sourceObject.getAttributeStringValue(getMappingUserDesc()));

			if (isSegmentEnabled()) {
				String externalParentUUID = sourceObject.getAttributeStringValue(getMappingUserParentUUID());
				// With segments enabled every user needs a parent, so a row with a blank parent
				// column fails the whole query with QueryException.
				if (TypeUtil.stringEmpty(externalParentUUID, true)) throw new QueryException("Parent UUID should not be empty when segment is enabled");
				targetObject.setParentObjectClass(ObjectClass.Segment);
				targetObject.setParentUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), externalParentUUID));
			}

			if (hasUserStatus()) {
				// Compared without regard to case: with activated value "A", a column value "a"
				// gives Activated, while any other value, or null, gives Disabled.
				if (isUserStatusActivated(sourceObject.getAttributeStringValue(getMappingUserStatus()))) {
					targetObject.setStatus(ObjectStatus.Activated);
				} else {
					targetObject.setStatus(ObjectStatus.Disabled);
				}
			}
			
			if (hasUserTimestampInfo()) {
				if (!TypeUtil.stringEmpty(getMappingUserCreatedTime(), true)) targetObject.setCreatedTime(sourceObject.getAttributeDateValue(getMappingUserCreatedTime()));
				// Creator and modifier columns are qualified with getUUIDForUpdateableStore rather
				// than getUUIDForExternalStore, unlike the object's own UUID.
				if (!TypeUtil.stringEmpty(getMappingUserCreator(), true)) targetObject.setCreator(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingUserCreator())));
				if (!TypeUtil.stringEmpty(getMappingUserModifiedTime(), true)) targetObject.setModifiedTime(sourceObject.getAttributeDateValue(getMappingUserModifiedTime()));
				if (!TypeUtil.stringEmpty(getMappingUserModifier(), true)) targetObject.setModifier(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingUserModifier())));
				if (!TypeUtil.stringEmpty(getMappingUserAdminModifiedTime(), true)) targetObject.setAdminModifiedTime(sourceObject.getAttributeDateValue(getMappingUserAdminModifiedTime()));
				if (!TypeUtil.stringEmpty(getMappingUserAdminModifier(), true)) targetObject.setAdminModifier(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingUserAdminModifier())));
			}
			
			if (hasUserLockInfo()) {
				String lockFlagString = sourceObject.getAttributeStringValue(getMappingUserLockFlag());
				String lockBy = sourceObject.getAttributeStringValue(getMappingUserLockBy());
				// Boolean.valueOf is true only for "true" in any case, so values such as "1" or
				// "Y" read as unlocked.
				targetObject.setLockFlag(Boolean.valueOf(lockFlagString));
				targetObject.setLockBy(lockBy);
			}
			
			return targetObject;
		}
		
		@Override
		public ObjectClass getHandledObjectClass() {
			return ObjectClass.User;
		}
	}
	
	/**
	 * Same flow as UserBuilder using the group mappings, without a status step.
	 */
	protected class GroupBuilder extends BaseObjectBuilder {
		protected GroupBuilder() {}
		
		@Override
		public BaseObject build(ISession sessionId, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params) {
			if (targetObject == null || !(targetObject instanceof Group)) targetObject = new Group();
			targetObject = super.build(sessionId, sourceObject, targetObject, params);
			targetObject.setUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), sourceObject.getUUID()));
			targetObject.setId(sourceObject.getAttributeStringValue(getMappingGroupId()));
			targetObject.setName(sourceObject.getAttributeStringValue(getMappingGroupName()));
			targetObject.setDN(sourceObject.getAttributeStringValue(getMappingGroupDN()));
			targetObject.setDescription(sourceObject.getAttributeStringValue(getMappingGroupDesc()));
			
			if (isSegmentEnabled()) {
				String externalParentUUID = sourceObject.getAttributeStringValue(getMappingGroupParentUUID());
				if (TypeUtil.stringEmpty(externalParentUUID, true)) throw new QueryException("Parent UUID should not be empty when segment is enabled");
				targetObject.setParentObjectClass(ObjectClass.Segment);
				targetObject.setParentUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), externalParentUUID));
			}
			
			if (hasGroupTimestampInfo()) {
				if (!TypeUtil.stringEmpty(getMappingGroupCreatedTime(), true)) targetObject.setCreatedTime(sourceObject.getAttributeDateValue(getMappingGroupCreatedTime()));
				if (!TypeUtil.stringEmpty(getMappingGroupCreator(), true)) targetObject.setCreator(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingGroupCreator())));
				if (!TypeUtil.stringEmpty(getMappingGroupModifiedTime(), true)) targetObject.setModifiedTime(sourceObject.getAttributeDateValue(getMappingGroupModifiedTime()));
				if (!TypeUtil.stringEmpty(getMappingGroupModifier(), true)) targetObject.setModifier(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingGroupModifier())));
				if (!TypeUtil.stringEmpty(getMappingGroupAdminModifiedTime(), true)) targetObject.setAdminModifiedTime(sourceObject.getAttributeDateValue(getMappingGroupAdminModifiedTime()));
				if (!TypeUtil.stringEmpty(getMappingGroupAdminModifier(), true)) targetObject.setAdminModifier(UUIDUtil.getUUIDForUpdateableStore(module.getId(), sourceObject.getAttributeStringValue(getMappingGroupAdminModifier())));
			}
			
			if (hasGroupLockInfo()) {
				String lockFlagString = sourceObject.getAttributeStringValue(getMappingGroupLockFlag());
				String lockBy = sourceObject.getAttributeStringValue(getMappingGroupLockBy());
				targetObject.setLockFlag(Boolean.valueOf(lockFlagString));
				targetObject.setLockBy(lockBy);
			}

			return targetObject;
		}
		
		@Override
		public ObjectClass getHandledObjectClass() {
			return ObjectClass.Group;
		}
	}
	
	/**
	 * Fills identity fields from the segment mappings and sets a parent on every segment except
	 * the root.
	 */
	protected class SegmentBuilder extends BaseObjectBuilder {
		protected SegmentBuilder() {}
		
		@Override
		public BaseObject build(ISession sessionId, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params) {
			if (targetObject == null || !(targetObject instanceof Segment)) targetObject = new Segment();
			targetObject = super.build(sessionId, sourceObject, targetObject, params);
			targetObject.setUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), sourceObject.getUUID()));
			targetObject.setId(sourceObject.getAttributeStringValue(getMappingSegmentId()));
			targetObject.setName(sourceObject.getAttributeStringValue(getMappingSegmentName()));
			targetObject.setDescription(sourceObject.getAttributeStringValue(getMappingSegmentDesc()));
			
			// the root segment has no parent
			SegmentNode.SegmentTreeResult cachedTree = tree;
			// With no cached tree, the root is any row whose parent column is blank. With a tree,
			// the root is the row whose raw UUID equals the cached root, and any other row with a
			// blank parent throws. For example, with root r cached, a row r with parent r is still
			// treated as the root and gets no parent.
			if (isSegmentEnabled() && !(cachedTree == null ? TypeUtil.stringEmpty(sourceObject.getAttributeStringValue(getMappingSegmentParentUUID()), true) : cachedTree.root.uuid.equals(sourceObject.getUUID()))) {
				String externalParentUUID = sourceObject.getAttributeStringValue(getMappingSegmentParentUUID());
				if (TypeUtil.stringEmpty(externalParentUUID, true)) throw new QueryException("Parent UUID should not be empty when segment is enabled");
				targetObject.setParentObjectClass(ObjectClass.Segment);
				targetObject.setParentUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), externalParentUUID));
			}

			return targetObject;
		}
		
		@Override
		public ObjectClass getHandledObjectClass() {
			return ObjectClass.Segment;
		}
	}
	
	// anything not recognized is treated as a string
	protected AttributeTO.DataType getDataType(Object object) {
		// BigInteger maps to LONG, as Long does; Boolean, Double or null fall through to STRING. A
		// Timestamp would map to TIMESTAMP, but getSafeObject has already turned it into a plain
		// Date.
		if (object instanceof String) return AttributeTO.DataType.STRING;
		if (object instanceof Integer) return AttributeTO.DataType.INTEGER;
		if (object instanceof Long) return AttributeTO.DataType.LONG;
		if (object instanceof BigInteger) return AttributeTO.DataType.LONG;
		if (object instanceof Date) return AttributeTO.DataType.TIMESTAMP;
		if (object instanceof String[]) return AttributeTO.DataType.MULTISTRING;
		if (object instanceof byte[]) return AttributeTO.DataType.BINARY;
		return AttributeTO.DataType.STRING;
	}
	
	protected Object getSafeObject(Object object) {
		if (object instanceof Timestamp) {
			// convert to a plain Date with the same milliseconds since epoch
			return new Date(((Timestamp) object).getTime());
		}
		return object;
	}
	
	/**
	 * An empty collection gives null, one element is returned as is, and more than one raises
	 * TooManyObjectsFound with the caller's message.
	 */
	protected <E> E singleObject(Collection<E> collection, String msgForTooManyObject) {
		if (collection.size() > 1) {
			throw new QueryException.TooManyObjectsFound(msgForTooManyObject);
		}
		if (collection.size() == 1) {
			return collection.iterator().next();
		}
		return null;
	}
	
	public IUserStore getUserStore() {
		return module;
	}
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	@Override
	public boolean isUpdateable() {
		// Defers to the module as a whole, while the per-class variant below reports every object
		// class as not updateable.
		return module.isUpdateable();
	}
	
	@Override
	public boolean isUpdateable(ObjectClass objectClass) {
		// Every object class is read-only through this store, whatever the module reports.
		return false;
	}
	
	/**** properties ****/
	public boolean isAM4DB() {
		return module.getAttributeBooleanValueWithDefault(ATTR_CONN_AM4DB);
	}
	
	String getDataSource() {
		return module.getAttributeStringValueWithDefault(ATTR_CONN_DataSource);
	}
	
	String getJdbcDriverClass() {
		return module.getAttributeStringValueWithDefault(ATTR_CONN_JdbcDriverClass);
	}
	
	String getJdbcUrl() {
		return module.getAttributeStringValueWithDefault(ATTR_CONN_JdbcUrl);
	}
	
	String getJdbcUser() {
		return module.getAttributeStringValueWithDefault(ATTR_CONN_JdbcUser);
	}
	
	String getJdbcPassword() {
		return module.getAttributeStringValueWithDefault(ATTR_CONN_JdbcPassword);
	}
	
	boolean getUseJdbc() {
		return module.getAttributeBooleanValueWithDefault(ATTR_CONN_UseJdbc);
	}
	
	protected boolean isSegmentEnabled() {
		return module.isSegmentStoreEnabled();
	}
	
	protected String getQueryFindUser() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_FindUser);
	}
	
	protected String getQueryCompleteUser() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_CompleteUser);
	}
	
	protected String getQueryListUsers() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_ListUsers);
	}
	
	protected String getQueryFindGroup() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_FindGroup);
	}
	
	protected String getQueryCompleteGroup() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_CompleteGroup);
	}

	protected String getQueryGetGroups() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_GetGroups);
	}
	
	protected String getQueryGetMembers() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_GetMembers);
	}
	
	protected String getQueryListGroups() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_ListGroups);
	}
	
	protected String getQueryFindSegment() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_FindSegment);
	}
	
	protected String getQuerySegmentTreeCrawler() {
		return module.getAttributeStringValueWithDefault(ATTR_QUERY_SegmentTreeCrawler);
	}
	
	/**
	 * The creator, modifier, lock and timestamp getters return null in this class, which keeps the
	 * matching flags in initialize false; they are protected, so a subclass can supply column
	 * names.
	 */
	protected String getMappingGroupAdminModifier() {
		return null;
	}
	
	protected String getMappingGroupAdminModifiedTime() {
		return null;
	}
	
	protected String getMappingGroupCreator() {
		return null;
	}
	
	protected String getMappingGroupCreatedTime() {
		return null;
	}
	
	/**
	 * Mapping getters read and trim the module attribute on every call, so they follow
	 * configuration changes, unlike the cached attribute mappings.
	 */
	protected String getMappingGroupDesc() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_Desc));
	}
	
	protected String getMappingGroupDeletedFlag() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_DeletedFlag));
	}

	protected String getMappingGroupDeletedFlagDeleted() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_DeletedFlag_Deleted));
	}
	
	protected String getMappingGroupDN() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_DN));
	}
	
	protected String getMappingGroupId() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_Id));
	}
	
	protected String getMappingGroupLockFlag() {
		return null;
	}
	
	protected String getMappingGroupLockBy() {
		return null;
	}
	
	protected String getMappingGroupModifier() {
		return null;
	}
	
	protected String getMappingGroupModifiedTime() {
		return null;
	}
	
	protected String getMappingGroupName() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_Name));
	}
	
	protected String getMappingGroupParentUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_ParentUUID));
	}

	protected String getMappingGroupUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Group_UUID));
	}

	protected String getMappingUserAdminModifier() {
		return null;
	}
	
	protected String getMappingUserAdminModifiedTime() {
		return null;
	}
	
	protected String getMappingUserCreator() {
		return null;
	}
	
	protected String getMappingUserCreatedTime() {
		return null;
	}
	
	protected String getMappingUserDesc() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Desc));
	}
	
	protected String getMappingUserDeletedFlag() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_DeletedFlag));
	}
	
	protected String getMappingUserDeletedFlagDeleted() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_DeletedFlag_Deleted));
	}
	
	protected String getMappingUserDN() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_DN));
	}
	
	protected String getMappingUserId() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Id));
	}
	
	protected String getMappingUserLockFlag() {
		return null;
	}
	
	protected String getMappingUserLockBy() {
		return null;
	}
	
	protected String getMappingUserModifier() {
		return null;
	}
	
	protected String getMappingUserModifiedTime() {
		return null;
	}
	
	protected String getMappingUserName() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Name));
	}
	
	protected String getMappingUserParentUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_ParentUUID));
	}
	
	protected String getMappingUserStatus() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Status));
	}
	
	protected String getMappingUserStatusActivated() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Status_Activated));
	}
	
	protected String getMappingUserUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_UUID));
	}
	
	protected String getMappingSegmentDesc() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Segment_Desc));
	}
	
	protected String getMappingSegmentId() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Segment_Id));
	}
	
	protected String getMappingSegmentName() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Segment_Name));
	}
	
	protected String getMappingSegmentParentUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Segment_ParentUUID));
	}
	
	protected String getMappingSegmentUUID() {
		return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_Segment_UUID));
	}

	// the same mapping is used for every object class
	protected UserStoreTO.AttributesMapping getMappingAttributes(ObjectClass objectClass) {
		// Double-checked lazy build: the volatile field makes the fully built mapping visible to
		// other threads, and the lock keeps it from being built twice. For example,
		// MappingAttributes ["dept=department"] with email column "mail" parses into two pairs,
		// dept/department and email/mail. Once built, the mapping is never rebuilt, so later
		// configuration changes are not seen.
		if (mappings == null) {
			synchronized (this) {
				if (mappings == null) {
					String email = module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Email);
			    	String mobile = module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Mobile);
			    	String[] attrs = module.getAttributeStringMultiValuesWithDefault(ATTR_MAPPING_Attributes);
			    	List<String> all = new ArrayList<String>();
			    	if (attrs != null) all.addAll(Arrays.asList(attrs));
			    	if (!TypeUtil.stringEmpty(email, true)) all.add("email=" + email);
			    	if (!TypeUtil.stringEmpty(mobile, true)) all.add("mobile=" + mobile);
			    	Map<String, String> mappings_map = MapUtil.parseToMap(all.toArray(new String[all.size()]), "=", true, true, false);
			    	
			    	UserStoreTO.AttributesMapping mappings_temp = new UserStoreTO.AttributesMapping();
			    	for (Map.Entry<String, String> i : mappings_map.entrySet()) mappings_temp.setAttrMapEntry(new UserStoreTO.AttrMapEntry(i.getKey(), i.getValue()));
			    	
			    	mappings = mappings_temp;
				}
			}
		}
		return mappings;
	}
	
	protected boolean hasUserStatus() {
		return hasUserStatus;
	}
	
	protected boolean isUserStatusActivated(String value) {
		// Callers check hasUserStatus first, since that flag guarantees the activated value is set
		// before equalsIgnoreCase is called on it.
		return getMappingUserStatusActivated().equalsIgnoreCase(value);
	}
	
	protected boolean hasUserSoftDeletionFlag() {
		return hasUserSoftDeletion;
	}
	
	protected boolean hasGroupSoftDeletionFlag() {
		return hasGroupSoftDeletion;
	}

	protected boolean isUserSoftDeleted(String value) {
		// Compared without regard to case, against the trimmed value configured as meaning
		// deleted. It relies on that value being set, which hasUserSoftDeletionFlag reports.
		return getMappingUserDeletedFlagDeleted().equalsIgnoreCase(value);
	}
	
	protected boolean isGroupSoftDeleted(String value) {
		return getMappingGroupDeletedFlagDeleted().equalsIgnoreCase(value);
	}

	protected boolean hasUserLockInfo() {
		return hasUserLockInfo;
	}

	protected boolean hasGroupLockInfo() {
		return hasGroupLockInfo;
	}
	
	protected boolean hasUserTimestampInfo() {
		return hasUserTimestampInfo;
	}
	
	protected boolean hasGroupTimestampInfo() {
		return hasGroupTimestampInfo;
	}
	
	protected Calendar getDbTimeZoneCalendar() {
		return dbTimeZoneCalendar;
	}
	
	/**
	 * Builders are stateless inner objects keyed by the object class they handle; build fills the
	 * basic fields, and makeComplete adds the mapped attributes later or, for segments,
	 * immediately.
	 */
	protected static interface IObjectBuilder {
		/**
		 * Build the object with its basic attributes, without making it complete
		 * @param session
		 * @param sourceObject
		 * @param targetObject the object to fill, or null to create a new one
		 * @param params
		 * @return the built object
		 */
	    BaseObject build(ISession session, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params);
	    /**
	     * Adds the mapped attributes to the target and returns it; the same instance is changed in
	     * place.
	     */
	    BaseObject makeComplete(ISession session, JdbcEntry sourceObject, BaseObject targetObject, Map<String, ?> params);
		/**
		 * The key under which initialize registers this builder in builderMap.
		 */
		ObjectClass getHandledObjectClass();
	}
}
