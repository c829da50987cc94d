/*
 * Adapts an LDAP directory to the user-store, segment-store, query and update interfaces, turning
 * directory entries into users, groups, segments and plain base objects. initialize must run
 * first. It reads the store configuration into fields, builds one object builder per object class,
 * and creates up to three Ehcache caches. It also creates the LdapInfo that each LdapConnector
 * call receives. When a groupOfURLs object class is set, it fills a member map and schedules a
 * timer to refresh it. Lookups compose an LDAP filter, copy and adjust the caller's params (search
 * base, scope, returned attributes), run the search, then pick a builder per entry from its
 * objectClass values. Object status is the one value kept outside LDAP, in a Hibernate "_status"
 * attribute; stop removes the caches and cancels the timer.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentStoreHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.AbstractCriteriaTranslator.TranslatedCriteria;
import com.galtenex.am.infra.ChangeEntry.ChangeAction;
import com.galtenex.am.infra.HibernatePersistenceProvider.SessionWrapper;
import com.galtenex.am.infra.LdapConnector.LdapEntry;
import com.galtenex.am.infra.LdapConnector.LdapResult;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CaseInsensitiveSet;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.UUIDUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.InvalidNameException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.directory.shared.ldap.codec.util.LdapURL;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.directory.shared.ldap.name.Rdn;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * {@link IUserStoreHandler} for LDAP user stores.
 *
 */
@SuppressWarnings("deprecation")
public class LdapUserStore implements IUserStoreHandler, IModuleFeature.IHasAttributeDefinitions, IPersistenceProvider, IModuleFeature.IResetPassword,
    ISegmentStoreHandler, IQueryServiceExtension.SpecificDetailQuery, IQueryServiceExtension.RelationalQuery, IQueryServiceExtension.RetrieveByUUIDQuery,
    IBasicQueryService, IUpdateService {
    	
  // ////////////////////////////////////////////////////////
  // Static and constants section
  // ////////////////////////////////////////////////////////

  private static final Logger log = LogManager.getLogger(LdapUserStore.class);

  /**
   * benchmark can be activated on
   * system property {@value}
   */
  private static final String SYSPARAM_BENCHMARK = "am.ldapuserstore.benchmark";

  /**
   * Short class name, used as the prefix of the toString output.
   */
  public static final String CLASS_SHORT_NAME = ClassUtil.getClassShortName(LdapUserStore.class);

  /**
   * Names of the store configuration attributes this handler reads through the module; the
   * definitions below pair with these names and key ATTRIBUTE_DEFINITIONS_MAP.
   */
  public static final String ATTR_SearchContext = "SearchContext";
  public static final String ATTR_SearchFilterForUser = "SearchFilterForUser";
  public static final String ATTR_SearchFilterForGroup = "SearchFilterForGroup";
  public static final String ATTR_SearchFilterForOU = "SearchFilterForOU";
  public static final String ATTR_ObjectClassForUser = "ObjectClassForUser";
  public static final String ATTR_ObjectClassForGroup = "ObjectClassForGroup";
  public static final String ATTR_ObjectClassForGroupOfURLs = "ObjectClassForGroupOfURLs";
  public static final String ATTR_ObjectClassForOU = "ObjectClassForOU";
  public static final String ATTR_AttributeForDN = "AttributeForDN";
  public static final String ATTR_AttributeForId = "AttributeForId";
  public static final String ATTR_AttributeForGrp_Id = "AttributeForGrp_Id";
  public static final String ATTR_AttributeForOU_Id = "AttributeForOU_Id";
  public static final String ATTR_AttributeForMember = "AttributeForMember";
  public static final String ATTR_AttributeForMemberOf = "AttributeForMemberOf";
  public static final String ATTR_AttributeForMemberURL = "AttributeForMemberURL";

  public static final String ATTR_AttributeForName = "AttributeForName";
  public static final String ATTR_AttributeForUUID = "AttributeForUUID";
  public static final String ATTR_AttributeForEmail = "AttributeForEmail";
  public static final String ATTR_AttributeForMobile = "AttributeForMobile";
  public static final String ATTR_AttributeForCreatedTime = "AttributeForCreatedTime";
  public static final String ATTR_AttributeForModifiedTime = "AttributeForModifiedTime";
  public static final String ATTR_UseMemberOfForGroupOfURLs = "UseMemberOfForGroupOfURLs";
    
  public static final String ATTR_AttributesMapping = "AttributesMapping";
  public static final String ATTR_ReturningAttributes = "ReturningAttributes";
  public static final String ATTR_BinaryAttributes = "BinaryAttributes";
  public static final String ATTR_DateTimeFormat = "DateTimeFormat";

  public static final String ATTR_UseSSL = "UseSSL";
  /**
   * Underscore-prefixed names hold the connection settings (URLs, bind login, password, bind
   * mechanism) that LdapInfo hands to the connector.
   */
  public static final String _ATTR_Urls = "_Urls";
  public static final String _ATTR_LoginId = "_LoginId";
  public static final String _ATTR_Password = "_Password";
  public static final String _ATTR_AuthMechanism = "_AuthMechanism";

  public static final String ATTR_UseConnectionPool = "UseConnectionPool";
  /**
   * Both timeouts are in seconds; LdapInfo passes them on unchanged through
   * getConnectionTimeoutInSecs and getReadTimeoutInSecs.
   */
  public static final String ATTR_ConnectTimeout = "ConnectTimeout"; // in seconds
  public static final String ATTR_ReadTimeout = "ReadTimeout"; // in seconds

  public static final String ATTR_UseRDNToSearchMember = "UseRDNToSearchMember";
  public static final String ATTR_NestedGroupLevel = "NestedGroupLevel";
  public static final String ATTR_UseLdapPaging = "UseLdapPaging";
  public static final String ATTR_Referral = "Referral";

  /**
   * Size, time and policy settings feed the three Ehcache caches built in initialize;
   * CacheGrpOfURLsInterval sets the refresh period of the groupOfURLs timer instead.
   */
  public static final String ATTR_Cache_MaxSize = "CacheMaxSize";
  public static final String ATTR_Cache_TimeToLive = "CacheTimeToLive"; // in seconds, default: 1 h
  public static final String ATTR_Cache_TimeToIdle = "CacheTimeToIdle"; // in seconds, default: 30 min
  public static final String ATTR_Cache_EvictionPolicy = "CacheEvictionPolicy";
  public static final String ATTR_Cache_GroupOfURLs_Interval = "CacheGrpOfURLsInterval";// in seconds, default: 30 min
  /**
   * Values accepted by CacheEvictionPolicy; initialize turns the chosen one into an Ehcache
   * MemoryStoreEvictionPolicy through fromString.
   */
  public static final String CACHE_EVICTION_LRU = "LRU";
  public static final String CACHE_EVICTION_LFU = "LFU";
  public static final String CACHE_EVICTION_FIFO = "FIFO";

  // private attributes, used by the handler to manage the connection
  public static final AttributeDefinition _DEF_Urls = new AttributeDefinition(_ATTR_Urls,
      AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition _DEF_LoginId = new AttributeDefinition(_ATTR_LoginId, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  /**
   * The bind password is the only definition in this class flagged for encryption.
   */
  public static final AttributeDefinition _DEF_Password = new AttributeDefinition(_ATTR_Password, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.YES, false);
  /**
   * Bind mechanism is limited to "none" or "simple" and defaults to "simple";
   * LdapInfo.getLdapAuthMechanism returns it.
   */
  public static final AttributeDefinition _DEF_AuthMechanism = new AttributeDefinition(_ATTR_AuthMechanism, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true).setDefaultValue("simple").setChoiceList(new String[] { "none", "simple" });

  public static final AttributeDefinition DEF_UseSSL = new AttributeDefinition(ATTR_UseSSL, AttributeTO.DataType.BOOLEAN,
      AttributeTO.EncryptionFlag.NO, true).setDefaultValue(Boolean.FALSE.toString());
  /**
   * Connection pooling is on unless configured off; LdapInfo.useConnectionPool reads it on each
   * call.
   */
  public static final AttributeDefinition DEF_UseConnectionPool = new AttributeDefinition(ATTR_UseConnectionPool, AttributeTO.DataType.BOOLEAN,
      AttributeTO.EncryptionFlag.NO, true).setDefaultValue(Boolean.TRUE);
  /**
   * Both timeouts accept 0 to 3600 seconds and have no default value.
   */
  public static final AttributeDefinition DEF_ConnectTimeout = new AttributeDefinition(ATTR_ConnectTimeout, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setCeiling(3600);
  public static final AttributeDefinition DEF_ReadTimeout = new AttributeDefinition(ATTR_ReadTimeout, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setCeiling(3600);

  /**
   * The search context is the default base DN of searches and the DN of the root segment; LdapInfo
   * parses it once into searchContextDN.
   */
  public static final AttributeDefinition DEF_SearchContext = new AttributeDefinition(ATTR_SearchContext, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  /**
   * Search filters are complete LDAP filter strings; the list methods wrap them as "(&" + filter +
   * "(" + criteria + "))" when criteria are given, or use them alone when criteria are blank.
   */
  public static final AttributeDefinition DEF_SearchFilterForUser = new AttributeDefinition(ATTR_SearchFilterForUser, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_SearchFilterForGroup = new AttributeDefinition(ATTR_SearchFilterForGroup, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_SearchFilterForOU = new AttributeDefinition(ATTR_SearchFilterForOU, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  /**
   * Object class values are compared with an entry's objectClass values in getObjectClass to
   * choose the builder.
   */
  public static final AttributeDefinition DEF_ObjectClassForUser = new AttributeDefinition(ATTR_ObjectClassForUser,
      AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_ObjectClassForGroup = new AttributeDefinition(ATTR_ObjectClassForGroup,
      AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_ObjectClassForGroupOfURLs = new AttributeDefinition(ATTR_ObjectClassForGroupOfURLs,
      AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_ObjectClassForOU = new AttributeDefinition(ATTR_ObjectClassForOU,
      AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  /**
   * When the DN attribute is unset, getMembersUsingMembers reads each member by DN one at a time
   * instead of issuing one OR query.
   */
  public static final AttributeDefinition DEF_AttributeForDN = new AttributeDefinition(ATTR_AttributeForDN, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_AttributeForName = new AttributeDefinition(ATTR_AttributeForName, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_AttributeForId = new AttributeDefinition(ATTR_AttributeForId, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  /**
   * Group and OU id attributes are optional; an unset group id attribute falls back to the user id
   * attribute in initialize.
   */
  public static final AttributeDefinition DEF_AttributeForGrp_Id = new AttributeDefinition(ATTR_AttributeForGrp_Id, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForOU_Id = new AttributeDefinition(ATTR_AttributeForOU_Id, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForUUID = new AttributeDefinition(ATTR_AttributeForUUID, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  public static final AttributeDefinition DEF_AttributeForEmail = new AttributeDefinition(ATTR_AttributeForEmail, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForMobile = new AttributeDefinition(ATTR_AttributeForMobile, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  /**
   * Created and modified time values are parsed with the DateTimeFormat pattern; leaving these
   * attributes unset makes the timestamps null.
   */
  public static final AttributeDefinition DEF_AttributeForCreatedTime = new AttributeDefinition(ATTR_AttributeForCreatedTime, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForModifiedTime = new AttributeDefinition(ATTR_AttributeForModifiedTime, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForMember = new AttributeDefinition(ATTR_AttributeForMember, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, true);
  /**
   * When a memberOf attribute is set, getMembers searches users by it instead of reading the
   * group's member values.
   */
  public static final AttributeDefinition DEF_AttributeForMemberOf = new AttributeDefinition(ATTR_AttributeForMemberOf, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_AttributeForMemberURL = new AttributeDefinition(ATTR_AttributeForMemberURL, AttributeTO.DataType.STRING,
          AttributeTO.EncryptionFlag.NO, false);
  /**
   * Entries take the form "userAttr=ldapAttr" and are parsed into mappedAttributes in initialize.
   */
  public static final AttributeDefinition DEF_AttributesMapping = new AttributeDefinition(ATTR_AttributesMapping, AttributeTO.DataType.MULTISTRING,
      AttributeTO.EncryptionFlag.NO, false);
  /**
   * Binary and returning attribute lists are split on spaces and commas by LdapInfo; the returning
   * list is then extended with the mapped LDAP names.
   */
  public static final AttributeDefinition DEF_BinaryAttributes = new AttributeDefinition(ATTR_BinaryAttributes, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_ReturningAttributes = new AttributeDefinition(ATTR_ReturningAttributes, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false);
  /**
   * Choices are Joda-Time patterns for LDAP generalized-time strings; without a pattern, reading a
   * present timestamp value makes useDateTimeFormatter throw.
   */
  public static final AttributeDefinition DEF_DateTimeFormat = new AttributeDefinition(ATTR_DateTimeFormat, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] { "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss'.'S'Z'", "yyyyMMddHHmmss'.'SSS'Z'" });
  /**
   * Default false; when true, member values are treated as RDNs relative to the search context
   * rather than full DNs.
   */
  public static final AttributeDefinition DEF_UseRDNToSearchMember = new AttributeDefinition(ATTR_UseRDNToSearchMember, AttributeTO.DataType.BOOLEAN,
      AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
  /**
   * Range 0 to 10, default 0.
   */
  public static final AttributeDefinition DEF_NestedGroupLevel = new AttributeDefinition(ATTR_NestedGroupLevel, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setCeiling(10).setDefaultValue(0);
  /**
   * Paging is on by default; LdapInfo.useLdapPaging reports it to the connector.
   */
  public static final AttributeDefinition DEF_UseLdapPaging = new AttributeDefinition(ATTR_UseLdapPaging, AttributeTO.DataType.BOOLEAN,
      AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
  /**
   * Referral handling choice, returned as is by LdapInfo.getReferral.
   */
  public static final AttributeDefinition DEF_Referral = new AttributeDefinition(ATTR_Referral, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] { "ignore", "follow", "throw" });

  /**
   * A max size of 0 or less disables all three caches, because initialize then leaves the cache
   * names null and the cache getters return null. The default is 5000 entries per cache.
   */
  public static final AttributeDefinition DEF_Cache_MaxSize = new AttributeDefinition(ATTR_Cache_MaxSize, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(5000);
  /**
   * Both times are in seconds: the default 1800 s is 30 minutes idle, and 3600 s below is one hour
   * to live.
   */
  public static final AttributeDefinition DEF_Cache_TimeToIdle = new AttributeDefinition(ATTR_Cache_TimeToIdle, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(1800);
  public static final AttributeDefinition DEF_Cache_TimeToLive = new AttributeDefinition(ATTR_Cache_TimeToLive, AttributeTO.DataType.INTEGER,
      AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(3600);
  public static final AttributeDefinition DEF_Cache_EvictionPolicy = new AttributeDefinition(ATTR_Cache_EvictionPolicy, AttributeTO.DataType.STRING,
      AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] { CACHE_EVICTION_FIFO, CACHE_EVICTION_LFU, CACHE_EVICTION_LRU })
      .setDefaultValue(CACHE_EVICTION_LRU);
  /**
   * Refresh interval of the groupOfURLs timer in seconds, at least 300 (5 minutes), default 1800
   * (30 minutes).
   */
  public static final AttributeDefinition DEF_Cache_GroupOfURLs_Interval = new AttributeDefinition(ATTR_Cache_GroupOfURLs_Interval,
      AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(300).setDefaultValue(1800);

  /** List of all attribute definitions for {@link LdapUserStore} */
  public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_AttributeForDN, DEF_AttributeForId, DEF_AttributeForName, DEF_AttributeForGrp_Id,
      DEF_AttributeForOU_Id, DEF_AttributeForUUID, DEF_AttributeForEmail, DEF_AttributeForMobile, DEF_AttributeForCreatedTime,
      DEF_AttributeForModifiedTime, DEF_AttributeForMember, DEF_AttributeForMemberURL, DEF_AttributeForMemberOf, DEF_AttributesMapping, DEF_BinaryAttributes,
      DEF_ReturningAttributes, DEF_DateTimeFormat, DEF_SearchContext, DEF_SearchFilterForGroup, DEF_SearchFilterForUser, DEF_SearchFilterForOU,
      DEF_UseConnectionPool, DEF_ConnectTimeout, DEF_ReadTimeout, DEF_UseSSL, _DEF_Urls, _DEF_LoginId, _DEF_Password, _DEF_AuthMechanism,
      DEF_UseRDNToSearchMember, DEF_UseLdapPaging, DEF_Referral, DEF_ObjectClassForUser, DEF_ObjectClassForGroup, DEF_ObjectClassForGroupOfURLs,
      DEF_ObjectClassForOU, DEF_Cache_MaxSize, DEF_Cache_TimeToIdle, DEF_Cache_TimeToLive, DEF_Cache_EvictionPolicy, DEF_Cache_GroupOfURLs_Interval };

  /** Map of all attribute definitions for {@link LdapUserStore} */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

  // object class supported
  public static final Set<ObjectClass> SUPPORTED_OBJECT_CLASSES;

  static {
    // Fixed set of object classes this handler answers for in isObjectClassSupported; Segment
    // itself is not in it, though segments are served through the segment-store methods.
    final Set<ObjectClass> set = new HashSet<ObjectClass>();
    set.add(ObjectClass.User);
    set.add(ObjectClass.Group);
    set.add(ObjectClass.OrganizationalUnit);
    set.add(ObjectClass.BaseObject);
    SUPPORTED_OBJECT_CLASSES = Collections.unmodifiableSet(set);
  }

  // ////////////////////////////////////////////////////////
  // Instance and variable section
  // ////////////////////////////////////////////////////////

  /** a map to hold objectclass to builder mapping */
  private Map<ObjectClass, IObjectBuilder> builderMap;

  /** key: user attribute name, value: ldap attribute name */
  protected Map<String, String> mappedAttributes;

  /** Translator for query criteria */
  protected LdapCriteriaTranslator translator;

  /**
   * Supplies the cache manager for the three caches and the persistence manager used for status
   * attributes.
   */
  protected IServerContext serverContext;

  /**
   * The store configuration this handler serves; configuration values are read from it.
   */
  protected IUserStore module;

  /**
   * Connection information built in initialize and passed to every LdapConnector call.
   */
  protected LdapInfo ldapInfo;

  /** If true, elapsed times of the benchmarked operations are logged */
  protected boolean isBenchmarkActivated;
  
  
  /**
   * Parser and printer for LDAP timestamp strings in UTC; it stays null when no DateTimeFormat is
   * configured.
   */
  private DateTimeFormatter dateTimeFormatter;

  /**
   * Names read from the configuration once in initialize; a null value means the setting is unset,
   * which the hasX checks and getObjectClass rely on.
   */
  protected String objectClassGroup;
  protected String objectClassGroupOfURLs;
  protected String objectClassUser;
  protected String objectClassOU;
  protected String attributeForId;
  protected String attributeForGrpId;
  protected String attributeForDN;
  protected String attributeForMemberOf;
  protected String attributeForMemberURL;

  /** Cache name for query */
  private String queryCacheName;

  /** Cache name for cached user object */
  private String entryCacheName;

  /** Cache for query on DN to obtain UUID {@link #findObjectByDN(ISession, String, boolean, Map)} */
  private String dnToUuidCacheName;

  /** Map that contains key: groupOfURLs UUID and value: set of member UUIDs. Example: key="group1" value=["member1","member2"]. With this information,
   * and sudden need to determine groups of a member, the program can easily find the groupOfURLs UUID that contains the member UUID.
   * */
  private volatile Map<String, Set<String>> memberUUIDByGrpUrlUUID = new HashMap<String, Set<String>>();

  // groupOfURLs worker thread fields:
  private String searchFilter_queryGrpOfURLs;
  /**
   * Fixed params for the worker's two kinds of search, built once by initializeGroupOfURLs and
   * made read-only; resolveMemberURL copies them before adding base and scope.
   */
  private Map<String, String> params_queryGrpOfURLs;
  private Map<String, String> params_queryMemberURL;

  /**
   * Volatile so that the first unsynchronized check in stop sees a shutdown finished on another
   * thread.
   */
  private volatile boolean isShutdown = false;
  /**
   * Timer that reruns GroupOfUrlWorker; it is null until initializeGroupOfURLs runs and again
   * after stop.
   */
  private Timer groupOfUrlsWorkerTimer;

  // ////////////////////////////////////////////////////////
  // Method section
  // ////////////////////////////////////////////////////////

  /**
   * Create a new instance of LdapUserStore
   */
  public LdapUserStore() {
  }

  /**
   * Must be called before any other method, since the fields, caches and connection info it sets
   * are used everywhere else. It throws JavaRuntimeException if module is null or not an
   * IUserStore. With groupOfURLs support, it runs a first member scan on the calling thread.
   */
  @Override
  public void initialize(IServerContext serverContext, IBaseObject module) {
    if (module == null || !(module instanceof IUserStore)) {
      throw new SystemException.JavaRuntimeException(
          "Failed to initialize LdapUserStore because module (userStore) is NULL or not an instance of IUserStore, module=" + module);
    }
    this.serverContext = serverContext;
    this.module = (IUserStore) module;
    // Each name goes through TypeUtil.stringSet; later code tests these fields against null to
    // decide whether a feature is configured.
    objectClassUser = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_ObjectClassForUser));
    objectClassGroup = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_ObjectClassForGroup));
    objectClassOU = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_ObjectClassForOU));
    objectClassGroupOfURLs = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_ObjectClassForGroupOfURLs));
    attributeForDN = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_AttributeForDN));
    attributeForId = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_AttributeForId));
    attributeForGrpId = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_AttributeForGrp_Id));
    // Groups without their own id attribute use the user id attribute, so group ids are read from
    // the same LDAP attribute as user ids.
    if (attributeForGrpId == null) {
      attributeForGrpId = attributeForId;
    }
    attributeForMemberOf = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_AttributeForMemberOf));
    attributeForMemberURL = TypeUtil.stringSet(this.module.getAttributeStringValueWithDefault(ATTR_AttributeForMemberURL));
    
    String[] attrMapRaw = this.module.getAttributeStringMultiValues(ATTR_AttributesMapping);
    // The configured entries take the form "userAttr=ldapAttr". The email and mobile mappings, when
    // set, are added after parsing, so they override any configured entries with the same key. The map is
    // made read-only because builders iterate it concurrently.
    this.mappedAttributes = MapUtil.parseToMap(attrMapRaw != null ? attrMapRaw : new String[] {}, "=", true, true, false);
    if (!TypeUtil.stringEmpty(getAttributeForEmail(), true)) {
      this.mappedAttributes.put("email", getAttributeForEmail());
    }
    if (!TypeUtil.stringEmpty(getAttributeForMobile(), true)) {
      this.mappedAttributes.put("mobile", getAttributeForMobile());
    }
    this.mappedAttributes = Collections.unmodifiableMap(mappedAttributes);
    
    // The formatter works in UTC. An empty format leaves dateTimeFormatter null, and timestamp
    // parsing then fails in useDateTimeFormatter.
    String dateTimeFormatString = this.module.getAttributeStringValueWithDefault(ATTR_DateTimeFormat);
    if (!TypeUtil.stringEmpty(dateTimeFormatString, true)) {
      dateTimeFormatter = DateTimeFormat.forPattern(dateTimeFormatString).withZone(DateTimeZone.UTC);
    }
    log.debug("Date time format for LDAP value is set to: " + dateTimeFormatString);
    
    // One builder per ObjectClass; getObjectClass returns only these four classes, so getBuilder
    // finds one for every entry.
    IObjectBuilder[] objectBuilders = {
      new UserBuilder()
      , new GroupBuilder()
      , new SegmentBuilder()
      , new BaseObjectBuilder()
    };
    // Keyed by each builder's getHandledObjectClass, so a second builder for the same class would
    // replace the first.
    Map<ObjectClass, IObjectBuilder> builderMapTemp = new HashMap<ObjectClass, LdapUserStore.IObjectBuilder>(objectBuilders.length);
    for (int i = 0; i < objectBuilders.length; i++) {
      builderMapTemp.put(objectBuilders[i].getHandledObjectClass(), objectBuilders[i]);
      log.trace("Handler for " + objectBuilders[i].getHandledObjectClass() + ": " + objectBuilders[i]);
    }
    this.builderMap = builderMapTemp;
    // retrieveDetails and the list methods use the translator to turn Criterion objects into
    // filter strings with arguments and to map info names to LDAP attributes.
    translator = new LdapCriteriaTranslator(serverContext, this, module);

    // Benchmark logging is switched on by the JVM system property named in SYSPARAM_BENCHMARK and
    // defaults to false.
    isBenchmarkActivated = MapUtil.getPropertyAsBoolean(System.getProperties(), SYSPARAM_BENCHMARK, false);

    // cache initialization
    int maxSize = this.module.getAttributeIntegerValueWithDefault(ATTR_Cache_MaxSize);
    int ttLive = this.module.getAttributeIntegerValueWithDefault(ATTR_Cache_TimeToLive);
    int ttIdle = this.module.getAttributeIntegerValueWithDefault(ATTR_Cache_TimeToIdle);
    MemoryStoreEvictionPolicy eviction = MemoryStoreEvictionPolicy.fromString(this.module.getAttributeStringValueWithDefault(ATTR_Cache_EvictionPolicy));
    log.debug("Cache size: " + maxSize + ", timeToLive=" + ttLive + " sec, timeToIdle=" + ttIdle + " sec, evictionPolicy=" + eviction);
    // Zero or negative sizes skip cache creation entirely; the three cache names stay null and the
    // getters below return null.
    if (maxSize <= 0) {
      log.info("Caches are disabled for this user store (cache max size is set to 0)");
    } else {
      Cache cache;
      // Names combine the handler class, the store id and this instance's identity hash, so two
      // handler instances for the same store register separate caches.
      queryCacheName = this.module.getHandlerClass() + "-" + this.module.getId() + "-" + System.identityHashCode(this) + "-query";
      entryCacheName = this.module.getHandlerClass() + "-" + this.module.getId() + "-" + System.identityHashCode(this) + "-entry";
      dnToUuidCacheName = this.module.getHandlerClass() + "-" + this.module.getId() + "-" + System.identityHashCode(this) + "-dn-uuid";

      // Ehcache arguments: no overflow to disk, not eternal, entries expire after ttLive seconds
      // in total or ttIdle seconds unused, and no disk persistence.
      cache = new Cache(queryCacheName, maxSize, eviction, false, null, false, ttLive, ttIdle, false, 0, null);
      serverContext.getCacheManager().addCache(cache);
      log.debug("Query cache added with name=" + queryCacheName);

      cache = new Cache(entryCacheName, maxSize, eviction, false, null, false, ttLive, ttIdle, false, 0, null);
      serverContext.getCacheManager().addCache(cache);
      log.debug("Query cache added with name=" + entryCacheName);

      cache = new Cache(dnToUuidCacheName, maxSize, eviction, false, null, false, ttLive, ttIdle, false, 0, null);
      serverContext.getCacheManager().addCache(cache);
      log.debug("DN-UUID cache added with name=" + dnToUuidCacheName);
    }

    // Built after mappedAttributes is set, because the LdapInfo constructor adds the mapped LDAP
    // names to the returned attributes.
    ldapInfo = new LdapInfo(this.module);
    log.info("LDAP URLs configured (in order): " + Arrays.toString(ldapInfo.getLdapUrls()));

    // Group-of-URLs support is set up only when its object class is configured; otherwise no
    // worker or timer exists.
    if (hasObjectClassGroupOfURLs()) {
      initializeGroupOfURLs();
    }
  }

  /**
   * Prepares the groupOfURLs filter and param maps, fills memberUUIDByGrpUrlUUID once on the
   * calling thread, then schedules the same worker on a timer. It needs ldapInfo to be set, since
   * the worker searches through it.
   */
  protected void initializeGroupOfURLs() {

    // initialize searchFilter, params, and GroupOfUrlWorker
    // construct searchFilter for groups which also have object class 'groupOfUrls'
    this.searchFilter_queryGrpOfURLs = new StringBuilder().append("(&")
        .append(getSearchFilterForGroup())
        .append('(').append("objectClass=").append(objectClassGroupOfURLs).append(')')
        .append(')').toString();

    // The group search returns only the memberURL attribute and the UUID attribute, which is all
    // the worker reads from each group.
    Map<String, String> params = new HashMap<String, String>();
    putIntoParams(params, "ldapconnector.return-attributes", this.attributeForMemberURL + "," + getAttributeForUUID());

    // configure caching off for LDAPConnector
    putIntoParams(params, "ldapconnector.cache.use", Boolean.FALSE.toString());
    this.params_queryGrpOfURLs = Collections.unmodifiableMap(params);

    // Member searches only need each member's UUID.
    params = new HashMap<String, String>();
    putIntoParams(params, "ldapconnector.return-attributes", getAttributeForUUID());

    // configure caching off for LDAPConnector
    putIntoParams(params, "ldapconnector.cache.use", Boolean.FALSE.toString());
    this.params_queryMemberURL = Collections.unmodifiableMap(params);

    GroupOfUrlWorker groupOfUrlWorker = new GroupOfUrlWorker();

    // do a manual run once for the first time caching
    log.debug(
        "Querying GroupOfUrl for populating cache. It may take a while depending on the LDAP server performance and the amount of data. Next query/cache update will be done by a background thread.");
    // Runs synchronously, so initialize does not return until the first scan finishes or fails;
    // the worker logs any failure and leaves the map empty.
    groupOfUrlWorker.run();

    // after the first run, start the timer to run every update interval
    int updateInterval = this.module.getAttributeIntegerValueWithDefault(ATTR_Cache_GroupOfURLs_Interval);
    // Timer named after the store id; Timer(String) starts a non-daemon thread, so stop has to
    // cancel it.
    this.groupOfUrlsWorkerTimer = new Timer(this.module.getId() + "-GroupOfUrlWorker");
    // Delay and period are the interval in milliseconds: 1800 s gives a first rerun after
    // 1,800,000 ms and then one every 1,800,000 ms.
    this.groupOfUrlsWorkerTimer.schedule(groupOfUrlWorker, updateInterval * 1000L, updateInterval * 1000L);
    log.info("GroupOfURLs worker timer started with update interval of " + updateInterval + " seconds, instance=" + this.groupOfUrlsWorkerTimer);
  }

  /**
   * Returns null when caching is disabled or after stop removed the cache, since the Ehcache
   * manager then holds no cache by that name.
   */
  private Cache getQueryCache() {
    return queryCacheName != null ? serverContext.getCacheManager().getCache(queryCacheName) : null;
  }

  private Cache getEntryCache() {
    return entryCacheName != null ? serverContext.getCacheManager().getCache(entryCacheName) : null;
  }

  private Cache getDnToUuidCache() {
    return dnToUuidCacheName != null ? serverContext.getCacheManager().getCache(dnToUuidCacheName) : null;
  }

  /**
   * Shuts down at most once, using a double check on the volatile isShutdown. It removes the
   * caches that were created, cancels the groupOfURLs timer and then sets the flag. Exceptions
   * from cache removal are logged, not rethrown.
   */
  @Override
  public void stop() {
    if (!isShutdown) {
      synchronized (this) {
        if (!isShutdown) {
          log.debug("Shutting down, userstore id=" + module.getId() + " instance=" + this);
          if (queryCacheName != null) {
            try {
              // The cache is fetched before removal so it can be logged at trace level.
              Cache cache = getQueryCache();
              serverContext.getCacheManager().removeCache(queryCacheName);
              log.debug("Query cache removed, cacheName=" + queryCacheName);
              log.trace("Query cache=" + cache);
            } catch (IllegalStateException e) {
              log.info("Cache state exception when removing query cache, msg=" + e.getMessage(), e);
            }
          }

          if (entryCacheName != null) {
            try {
              Cache cache = getEntryCache();
              serverContext.getCacheManager().removeCache(entryCacheName);
              log.debug("Entry cache removed, cacheName=" + entryCacheName);
              log.trace("Entry cache=" + cache);
            } catch (IllegalStateException e) {
              log.info("Cache state exception when removing entry cache, msg=" + e.getMessage(), e);
            }
          }

          if (dnToUuidCacheName != null) {
            try {
              Cache cache = getDnToUuidCache();
              serverContext.getCacheManager().removeCache(dnToUuidCacheName);
              log.debug("DN-UUID cache removed, cacheName=" + dnToUuidCacheName);
              log.trace("DN-UUID cache=" + cache);
            } catch (IllegalStateException e) {
              log.info("Cache state exception when removing DN-UUID cache, msg=" + e.getMessage(), e);
            }
          }

          // Cancelling stops future worker runs; a run already in progress still completes.
          if (groupOfUrlsWorkerTimer != null) {
            try {
              groupOfUrlsWorkerTimer.cancel();
              log.debug("GroupOfUrls worker timer has been successfully cancelled, instance=" + groupOfUrlsWorkerTimer);
            } catch (Exception e) {
              log.info("Exception occured when cancelling the groupOfUrl worker timer", e);
            } finally {
              groupOfUrlsWorkerTimer = null;
            }
          }

          isShutdown = true;
        }
      }
    }
  }

  /**
   * Opens and closes one directory context to check the configured URLs and credentials; any
   * failure is logged and rethrown as JavaRuntimeException.
   */
  @Override
  public void testConnection(Map<String, String> params) {
    params = duplicateParams(params);
    DirContext dc = null;
    try {
      long startTime = 0;
      if (isBenchmarkActivated) {
        startTime = System.currentTimeMillis();
      }
      dc = LdapConnector.getInitialDirContext(ldapInfo);
      if (isBenchmarkActivated && log.isDebugEnabled()) {
        log.debug("TestConnection elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
      }
    } catch (Exception e) {
      log.error("Failed in connection test, msg=" + e.getMessage() + ". " + e.toString(), e);
      throw new SystemException.JavaRuntimeException("Failed to initialize LdapUserStore, storeId=" + module.getId() + ", msg=" + e.getMessage() + ". "
          + e.toString(), e);
    } finally {
      // Closed in finally so the context is released whether or not the timing and logging
      // succeed.
      if (dc != null) {
        LdapConnector.close(dc);
      }
    }
  }

  /**
   * Only the action "fetchDN" is handled; any other action returns null.
   */
  @Override
  public Result executeExtendedAction(final String action, final Map<String, ?> arguments, Map<String, String> params) {
    params = duplicateParams(params);
    if ("fetchDN".equals(action)) {
      return fetchDN();
    }
    return null;
  }

  IUserStore getUserStore() {
    return module;
  }

  protected Map<ObjectClass, IObjectBuilder> getBuilderMap() {
    return builderMap;
  }

  /**
   * Reads the namingContexts attribute of the root DSE (the empty DN) and returns its values as a
   * String array in the Result; null values stay null in the array.
   */
  public Result fetchDN() {
    DirContext dc = null;
    try {
      long startTime = 0;
      if (isBenchmarkActivated) {
        startTime = System.currentTimeMillis();
      }
      dc = LdapConnector.getInitialDirContext(ldapInfo);
      // USE JNDI
      Attributes attrs = dc.getAttributes("", new String[] { "namingcontexts" });
      javax.naming.directory.Attribute attr = attrs.get("namingcontexts");
      String[] dns = new String[attr.size()];
      for (int i = 0; i < dns.length; i++) {
        Object o = attr.get(i);
        dns[i] = o != null ? o.toString() : null;
      }

      log.debug("Fetch base DNs: returns " + TypeUtil.stringJoin(dns, ',', '\"'));
      Result result = new Result();
      result.setActualResult(dns);
      if (isBenchmarkActivated && log.isDebugEnabled()) {
        log.debug("TestConnection elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
      }
      return result;

    } catch (Exception e) {
      log.error("Failed in fetchDN, msg=" + e.getMessage() + ". " + e.toString(), e);
      throw new SystemException.JavaRuntimeException("Failed to initialize LdapUserStore, storeId=" + module.getId() + ", msg=" + e.getMessage() + ". "
          + e.toString(), e);
    } finally {
      if (dc != null) {
        LdapConnector.close(dc);
      }
    }
  }

  /**
   * Binds with the store's credentials and asks LdapConnector to set the user's password.
   * AuthenticationException passes through, a directory NoPermissionException becomes
   * AuthenticationException, and anything else becomes JavaRuntimeException.
   */
  @Override
  public void resetPassword(final IEditableUser user, final Password newPassword, Map<String, String> params) throws AuthenticationException {
    params = duplicateParams(params);
    DirContext dc = null;
    try {
      dc = LdapConnector.getInitialDirContext(ldapInfo);
      LdapConnector.resetPassword(dc, module, user, newPassword);
    } catch (Exception e) {
      log.error(e);
      if (e instanceof AuthenticationException) {
        throw (AuthenticationException) e;
      } else if (e instanceof NoPermissionException) {
        throw new AuthenticationException("User has no Permission to reset password.", e);
      }
      throw new SystemException.JavaRuntimeException("Failed to reset passowrd, storeId=" + module.getId() + "userId=" + user.getId() + ", msg="
          + e.getMessage(), e);
    } finally {
      if (dc != null) {
        LdapConnector.close(dc);
      }
    }
  }

  public Set<ObjectClass> getSupportedObjectClass() {
    return SUPPORTED_OBJECT_CLASSES;
  }

  @Override
  public boolean isObjectClassSupported(ObjectClass objectClass) {
    return SUPPORTED_OBJECT_CLASSES.contains(objectClass);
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
    return module.isUpdateable();
  }

  @Override
  public boolean isUpdateable(final ObjectClass objectClass) {
    // Every object class reports not updateable here, while the no-argument form defers to the
    // module's setting.
    return false;
  }

  /**
   * Core search path. It returns nothing for a root-parent restriction and turns parent or
   * ancestor params into base and scope. It then runs the filter with positional arguments ({0},
   * {1}, ...), builds one object per entry, optionally completes them, and converts the list to
   * the expected type.
   */
  protected <E extends IBaseObject> List<E> findByQuery(final ISession session, final String queryString, final List<?> queryParams,
      final boolean makeComplete, final Class<E> expectedResult, Map<String, String> params) {
    params = duplicateParams(params);
    // A blank persistence.parentUUID asks for children of the root segment, which this store
    // answers with an empty result.
    if (isQueryOnNoParentSegment(params)) {
      // params has parent restriction but it's on root segment, so it should not return anything
      return new ArrayList<E>(0);
    }
    params = setParentParams(params);
    // queryParams fill the {n} placeholders of queryString; null passes no arguments.
    LdapConnector.LdapResult result = LdapConnector.findByFilter(ldapInfo, queryString, queryParams != null ? queryParams.toArray() : null, params);
    List<LdapEntry> entries = result.getEntries();
    List<IBaseObject> bos = buildObjects(session, entries, params);
    if (makeComplete) {
      bos = makeComplete(session, entries, bos, params);
    }
    // TypeUtil.castBaseObjects converts the built list to the expected element type.
    return TypeUtil.castBaseObjects(bos, expectedResult, false);
  };

  @Override
  public IBaseObject findObjectByDN(final ISession session, final String dn, Map<String, String> params) {
    return findObjectByDN(session, dn, false, params);
  }

  /**
   * Reads the entry at exactly dn. Zero entries give null, and more than one throws
   * IllegalStateException. A segment is returned as null when the segment store is off.
   */
  private IBaseObject findObjectByDN(final ISession session, final String dn, final boolean makeComplete, Map<String, String> params) {
    params = duplicateParams(params);
    LdapConnector.LdapResult result = LdapConnector.getAttributes(ldapInfo, dn, params);
    List<LdapEntry> entries = result.getEntries();
    IBaseObject bo = null;
    if (entries.size() > 1) {
      throw new IllegalStateException("Too many objects found for dn=" + dn + ", found " + entries.size() + " entries");
    } else if (entries.size() == 1) {
      bo = buildObject(session, entries.get(0), params);
      // Segments are filtered out only after building, so a disabled segment store still costs the
      // lookup.
      if (!module.isSegmentStoreEnabled() && bo instanceof ISegment) {
        return null;
      }
      if (makeComplete) {
        bo = makeComplete(session, entries.get(0), bo, params);
      }
    }
    return bo;
  }

  @Override
  public IBaseObject findObjectByIdClass(final ISession session, final String id, final ObjectClass objectClass, Map<String, String> params) {
    return findObjectByIdClass(session, id, objectClass, false, params);
  }

  /**
   * Builds "(&<class filter>(<idAttr>={0}))" for User, Group and Segment, or just "(<idAttr>={0})"
   * for other classes, with the id as argument {0}. Asking for the store id as a Segment returns
   * the root segment.
   */
  private IBaseObject findObjectByIdClass(final ISession session, final String id, final ObjectClass objectClass, final boolean makeComplete,
      Map<String, String> params) {
    params = duplicateParams(params);

    // The root segment's id is the store id, because getObjectClass writes it into the root entry,
    // so a lookup by that id goes straight to getRootSegment.
    if (module.isSegmentStoreEnabled() && ObjectClass.Segment == objectClass && module.getId().equals(id)) {
      // asked for id module:, return root segment
      return getRootSegment(session, makeComplete);
    }

    StringBuffer searchFilter = new StringBuffer();
    String attributeForId = getAttributeForId();
    boolean hasAndOperand = false;
    // special treatment on group to search on group attributefor id if existence.
    if (ObjectClass.User.equals(objectClass)) {
      searchFilter.append("(&").append(getSearchFilterForUser());
      hasAndOperand = true;
    } else if (ObjectClass.Group.equals(objectClass)) {
      searchFilter.append("(&").append(getSearchFilterForGroup());
      // Groups are looked up by their own id attribute, which falls back to the user id attribute
      // in initialize.
      attributeForId = getAttributeForGrpId();
      hasAndOperand = true;
    } else if (ObjectClass.Segment.equals(objectClass)) {
      // Segment lookups return null without a search when the segment store is off.
      if (!module.isSegmentStoreEnabled()) {
        return null;
      }
      searchFilter.append("(&").append(getSearchFilterForOU());
      attributeForId = getAttributeForOUId();
      hasAndOperand = true;
    }
    // Worked example: user filter "(objectClass=person)" with id attribute "uid" yields
    // "(&(objectClass=person)(uid={0}))"; for BaseObject the filter is only "(uid={0})".
    searchFilter.append("(" + attributeForId + "={0})");
    if (hasAndOperand) {
      searchFilter.append(")");
    }

    // Checked after the filter is built but before any search; a blank parent UUID returns null.
    if (isQueryOnNoParentSegment(params)) {
      // params has parent restriction but it's on root segment, so it should not return anything
      return null;
    }
    params = setParentParams(params);
    LdapConnector.LdapResult result = LdapConnector.findByFilter(ldapInfo, searchFilter.toString(), new Object[] { id }, params);
    List<LdapEntry> entries = result.getEntries();
    IBaseObject bo = null;
    if (entries.size() > 1) {
      throw new IllegalStateException("Too many objects found for id=" + id);
    } else if (entries.size() == 1) {
      bo = buildObject(session, entries.get(0), params);
      if (makeComplete) {
        bo = makeComplete(session, entries.get(0), bo, params);
      }
    }
    return bo;
  }

  @Override
  public IBaseObject findObjectByUUID(final ISession session, final String uuid, Map<String, String> params) {
    return findObjectByUUID(session, uuid, false, params);
  }

  /**
   * Rejects UUIDs whose store part differs from this store's id with IllegalArgumentException,
   * then searches the UUID attribute with the external part of the UUID.
   */
  private IBaseObject findObjectByUUID(final ISession session, final String uuid, final boolean makeComplete, Map<String, String> params) {
    if (!module.getId().equals(UUIDUtil.getUserStoreId(uuid))) {
      throw new IllegalArgumentException("Specified UUID does not belong to user store, uuid=" + uuid + ", storeId=" + module.getId());
    }

    params = duplicateParams(params);

    if (isQueryOnNoParentSegment(params)) {
      // params has parent restriction but it's on root segment, so it should not return anything
      return null;
    }
    params = setParentParams(params);
    LdapConnector.LdapResult result = null;
    // Binary UUID attributes need the value written with escapeHexbin, text ones with
    // escapeFilterValue; the value is put into the filter text, with no {n} arguments.
    if (ldapInfo.isBinaryLdapAttribute(getAttributeForUUID())) {
      result = LdapConnector.findByFilter(ldapInfo, "(" + getAttributeForUUID() + "=" + LdapConnector.escapeHexbin(UUIDUtil.getExternalUUID(uuid)) + ")", null,
          params);
    } else {
      result = LdapConnector.findByFilter(ldapInfo, "(" + getAttributeForUUID() + "=" + escapeFilterValue(UUIDUtil.getExternalUUID(uuid)) + ")", null,
          params);
    }
    List<LdapEntry> entries = result.getEntries();
    IBaseObject bo = null;
    if (entries.size() > 1) {
      throw new IllegalStateException("Too many objects found for uuid=" + uuid);
    } else if (entries.size() == 1) {
      bo = buildObject(session, entries.get(0), params);

      if (!module.isSegmentStoreEnabled() && bo instanceof ISegment) {
        // segment is disabled but the object is segment
        return null;
      }

      // Completion reuses the entry already fetched, so no second search is made.
      if (makeComplete) {
        bo = makeComplete(session, entries.get(0), bo, params);
      }
    }
    return bo;
  }

  @Override
  public ITwoWayRelation findRelationByNameUUID(final ISession session, final RelationName relationName, final String uuid1, final String uuid2,
      Map<String, String> params) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
  }

  /**
   * Returns object unchanged when it belongs to another store or is neither a User nor a Group.
   * Otherwise it refetches the entry by UUID and returns a newly built, complete object, or null
   * when the entry no longer exists.
   */
  @Override
  public IBaseObject getCompleteObject(final ISession session, final IBaseObject object, final String[] hasMoreInterfaceNames, Map<String, String> params) {
    params = duplicateParams(params);
    String storeId = UUIDUtil.getUserStoreId(object.getUUID());
    IBaseObject cObject = object;
    // Store ids are compared ignoring case here.
    if (!module.getId().equalsIgnoreCase(storeId)) {
      return cObject;
    }

    Preconditions.checkNull(object, "object should not be NULL");

    if (ObjectClass.User.equals(cObject.getObjectClass()) || ObjectClass.Group.equals(cObject.getObjectClass())) {
      String uuid = object.getUUID();
      LdapConnector.LdapResult result = null;
      if (ldapInfo.isBinaryLdapAttribute(getAttributeForUUID())) {
        result = LdapConnector.findByFilter(ldapInfo, "(" + getAttributeForUUID() + "=" + LdapConnector.escapeHexbin(UUIDUtil.getExternalUUID(uuid)) + ")",
            null, params);
      } else {
        result = LdapConnector.findByFilter(ldapInfo, "(" + getAttributeForUUID() + "=" + escapeFilterValue(UUIDUtil.getExternalUUID(uuid)) + ")", null,
            params);
      }
      List<LdapEntry> entries = result.getEntries();
      if (entries == null || entries.size() == 0) {
        return null;
      } else if (entries.size() > 1) {
        throw new IllegalStateException("Too many objects found for uuid=" + uuid);
      } else {
        LdapEntry entry = entries.get(0);
        cObject = buildObject(session, entry, params);
        cObject = makeComplete(session, entry, cObject, params);
      }
    }

    return cObject;
  }

  /**
   * Collects groups whose member attribute names the member, then adds the groupOfURLs groups
   * whose cached member set holds the member's UUID. The second part reads memberUUIDByGrpUrlUUID,
   * so it reflects the last worker run rather than the live directory.
   */
  @Override
  public IGroup[] getGroups(final ISession session, final IBaseObject member, Map<String, String> params) {
    List<IGroup> groups = new ArrayList<IGroup>();

    // Normal group
    IBaseObject completeMember = member;
    String criteriaString = "(" + getAttributeForMember() + "={0})";
    List<String> criteriaParams = new ArrayList<String>();
    // With UseRDNToSearchMember the search value is "<idAttr>=<member id>", for example "uid=bob";
    // otherwise it is the member's full DN.
    if (module.getAttributeBooleanValueWithDefault(ATTR_UseRDNToSearchMember)) {
      criteriaParams.add(getAttributeForId() + "=" + completeMember.getId());
    } else {
      criteriaParams.add(completeMember.getDN());
    }
    Collections.addAll(groups, listGroups(session, criteriaString, criteriaParams, false, params));

    // groupOfURLs
    if (hasObjectClassGroupOfURLs()) {
      Set<String> groupUUIDs = getGroupOfUrlUUID(member.getUUID());
      for (String grpUUID : groupUUIDs) {
        // Each groupOfURLs group is fetched by UUID with null params, so no parent restriction
        // applies; groups that no longer exist are skipped.
        IBaseObject obj = findObjectByUUID(session, grpUUID, null);
        if (obj != null) {
          groups.add((IGroup) obj);
        }
      }
    }
    return groups.toArray(new IGroup[groups.size()]);
  }

  /**
   * Chooses how to find members: a configured memberOf attribute means a user search on it;
   * otherwise the group entry's member values are read.
   */
  @Override
  public IBaseObject[] getMembers(final ISession session, final IGroup group, Map<String, String> params) {
    if (TypeUtil.stringEmpty(getAttributeForMemberOf(), true)) {
      return getMembersUsingMembers(session, group, params);
    } else {
      // attribute memberOf is set
      return getMembersUsingMemberOf(session, group, params);
    }
  }

  /**
   * Reads the group entry by DN, resolves its memberURL when it is a groupOfURLs, then turns each
   * member value into a DN lookup or one OR query. A missing group throws ObjectNotFound, and more
   * than one entry throws IllegalStateException.
   */
  protected IBaseObject[] getMembersUsingMembers(final ISession session, final IGroup group, Map<String, String> params) {
    params = duplicateParams(params);
    String groupDN = group.getDN();
    LdapConnector.LdapResult groupResult = LdapConnector.getAttributes(ldapInfo, groupDN, params);
    List<LdapEntry> entries = groupResult.getEntries();
    if (entries == null || entries.size() == 0) {
      throw new QueryException.ObjectNotFound("Group cannot be found for dn=" + groupDN + ", uuid=" + group.getUUID());
    } else if (entries.size() > 1) {
      throw new IllegalStateException("Too many users found for dn=" + groupDN + ", uuid=" + group.getUUID());
    }
    LdapEntry entry = entries.get(0);
    List<IBaseObject> result = new ArrayList<IBaseObject>();

    // groupOfURLs
    if ((objectClassGroupOfURLs != null) && getLdapObjectClasses(entry).contains(objectClassGroupOfURLs)) {
      // memberURL failures are logged and skipped, so a group with a bad URL still returns its
      // static members.
      try {
        LdapConnector.LdapResult memberResult = resolveMemberURL(entry, params);
        result.addAll(buildObjects(session, memberResult.getEntries(), params));
      } catch (Exception e) {
        log.error("Failed to resolve memberUrl for group DN: " + groupDN, e);
      }
    }

    // groupOfNames/groupOfUniqueNames
    String[] members = entry.getAttributeMultiStringValues(getAttributeForMember());
    // A group with no member attribute yields no static members.
    if (members == null) {
      members = new String[0];
    }
    // Pairs of {DN attribute name, member DN}, the shape buildSearchFilter expects.
    List<Object[]> dnCriteria = new ArrayList<Object[]>();
    for (String member : members) {
      // RDN-style members get the search context appended: "uid=bob" with context
      // "dc=example,dc=com" becomes "uid=bob,dc=example,dc=com".
      if (module.getAttributeBooleanValueWithDefault(ATTR_UseRDNToSearchMember)) {
        dnCriteria.add(new Object[] { attributeForDN, member + "," + module.getAttributeStringValue(ATTR_SearchContext) });
      } else {
        dnCriteria.add(new Object[] { attributeForDN, member });
      }
    }
    if (!dnCriteria.isEmpty()) {
      // Without a configured DN attribute, each member is read directly by its DN.
      if (!hasDNAttribute()) {
        // use DN search
        int limit = params != null ? MapUtil.getPropertyAsInt(params, "persistence.query.limit", 1001) : Integer.MAX_VALUE;
        // find using DN for each criteria
        for (Object[] criterion : dnCriteria) {
          // Lookups pass null params, so no parent restriction applies; members that are missing,
          // or are segments while the segment store is off, are dropped.
          IBaseObject bo = findObjectByDN(session, criterion[1].toString(), false, null);
          if (bo != null) {
            result.add(bo);
          }
          // The limit counts all results, including memberURL members added earlier. With params
          // present but no persistence.query.limit key it is 1001; with null params there is no
          // limit.
          if (result.size() >= limit) {
            break;
          }
        }
      } else {
        // use query
        BuiltSearchFilter searchFilter = buildSearchFilter(dnCriteria, 0);
        // Example: two members give "(&<user filter>(|(dn={0})(dn={1})))" with the two DNs as
        // arguments, where dn is the configured DN attribute; only entries matching the user
        // filter come back.
        result.addAll(findByQuery(session, "(&" + getSearchFilterForUser() + "(|" + searchFilter.getSearchFilter() + "))",
            searchFilter.getSearchParams(), false, IBaseObject.class, params));
      }
    }
    return result.toArray(new IBaseObject[result.size()]);
  }

  /**
   * Groups from other stores have no members here; otherwise users are searched with "(<memberOf
   * attr>={0})" and the group DN as {0}.
   */
  protected IBaseObject[] getMembersUsingMemberOf(final ISession session, final IGroup group, Map<String, String> params) {
    if (!isFromThisUserStore(group.getUUID())) {
      return new IBaseObject[0];
    }
    params = duplicateParams(params);
    String criteriaString = "(" + getAttributeForMemberOf() + "={0})";
    List<String> criteriaParams = new ArrayList<String>();
    criteriaParams.add(group.getDN());
    IUser[] members = listUsers(session, criteriaString, criteriaParams, false, params);
    return members;
  }

  /**
   * Wraps criteria as "(&<group filter>(<criteria>))", or uses the group filter alone when
   * criteria are blank, then runs findByQuery for IGroup results. Example: criteria "cn={0}" with
   * filter "(objectClass=groupOfNames)" gives "(&(objectClass=groupOfNames)(cn={0}))".
   */
  protected IGroup[] listGroups(final ISession session, final String criteriaString, final List<?> criteriaParams, final boolean makeComplete,
      Map<String, String> params) {
    params = duplicateParams(params);
    boolean isCriteriaEmpty = TypeUtil.stringEmpty(criteriaString, true);
    StringBuffer completeCriteria = new StringBuffer();
    if (!isCriteriaEmpty)
      completeCriteria.append("(&");
    completeCriteria.append(getSearchFilterForGroup());
    if (!isCriteriaEmpty)
      completeCriteria.append("(" + criteriaString + "))");
    List<IGroup> result = findByQuery(session, completeCriteria.toString(), criteriaParams, makeComplete, IGroup.class, params);
    return result.toArray(new IGroup[result.size()]);
  }

  /**
   * Translates a Criterion for the Group class into filter text plus positional arguments, then
   * delegates to the string form.
   */
  protected IGroup[] listGroups(final ISession session, final Criterion criteria, final boolean makeComplete, Map<String, String> params) {
    TranslatedCriteria translated = translator.translate(ObjectClass.Group, criteria);
    return listGroups(session, translated.getCriteria(), translated.getCriteriaParams(), makeComplete, params);
  }

  @Override
  public IBaseObject[] listObjects(final ISession session, final ObjectClass objectClass, final Criterion criteria, Map<String, String> params) {
    return listObjects(session, objectClass, criteria, false, params);
  }

  /**
   * Only User and Group are listed; any other class returns an empty array, and a null class
   * throws JavaRuntimeException.
   */
  protected IBaseObject[] listObjects(final ISession session, final ObjectClass objectClass, final Criterion criteria, final boolean makeComplete,
      Map<String, String> params) {
    if (objectClass == null) {
      throw new SystemException.JavaRuntimeException("listObjects: objectClass should not be NULL. Please specify the object class");
    }

    if (ObjectClass.User.equals(objectClass)) {
      return listUsers(session, criteria, makeComplete, params);
    } else if (ObjectClass.Group.equals(objectClass)) {
      return listGroups(session, criteria, makeComplete, params);
    }
    // TODO: BaseObject find objects
    return new IBaseObject[0];
  }

  /**
   * Same composition as listGroups but with the user filter and IUser results.
   */
  protected IUser[] listUsers(final ISession session, final String criteriaString, final List<?> criteriaParams, final boolean makeComplete,
      Map<String, String> params) {
    params = duplicateParams(params);
    boolean isCriteriaEmpty = TypeUtil.stringEmpty(criteriaString, true);
    StringBuffer completeCriteria = new StringBuffer();
    if (!isCriteriaEmpty)
      completeCriteria.append("(&");
    completeCriteria.append(getSearchFilterForUser());
    if (!isCriteriaEmpty)
      completeCriteria.append("(" + criteriaString + "))");
    List<IUser> result = findByQuery(session, completeCriteria.toString(), criteriaParams, makeComplete, IUser.class, params);
    return result.toArray(new IUser[result.size()]);
  }

  /**
   * Criterion form for users; the translator produces the filter text and its {n} arguments.
   */
  protected IUser[] listUsers(final ISession session, final Criterion criteria, final boolean makeComplete, Map<String, String> params) {
    TranslatedCriteria translated = translator.translate(ObjectClass.User, criteria);
    return listUsers(session, translated.getCriteria(), translated.getCriteriaParams(), makeComplete, params);
  }

  /**
   * Returns one row per matching entry and one column per info name the translator maps to an LDAP
   * attribute; unmapped names are left out of the columns. The search returns only those
   * attributes. UUID, parentUUID and timestamp columns are converted before storing.
   */
  @Override
  public Table retrieveDetails(final ISession session, final ObjectClass objectClass, final Criterion criteria, final String[] infos,
      Map<String, String> params) {
    params = duplicateParams(params);
    if (params == null) {
      params = new HashMap<String, String>();
    }
    // ldapconnector.cache.use is forced to false for this search, whatever the caller passed.
    params.put("ldapconnector.cache.use", Boolean.FALSE.toString());
    // Timestamps use the caller's SimpleDateFormat pattern from
    // persistence.timestamp.string_format, or the JVM's default short date and time format
    // otherwise.
    DateFormat timestampStringFormat = (params.containsKey("persistence.timestamp.string_format")) ? new SimpleDateFormat(
        params.get("persistence.timestamp.string_format")) : SimpleDateFormat.getInstance();

    if (isQueryOnNoParentSegment(params)) {
      // params has parent restriction but it's on root segment, so it should not return anything
      return new Table(infos, null, new String[][] {});
    }
    // search
    params = setParentParams(params);
    TranslatedCriteria translated = translator.translate(objectClass, criteria);
    String criteriaString = translated.getCriteria();
    boolean isCriteriaEmpty = TypeUtil.stringEmpty(criteriaString, true);
    StringBuffer completeCriteria = new StringBuffer();
    if (!isCriteriaEmpty)
      completeCriteria.append("(&");
    // getSearchFilter throws IllegalArgumentException for classes other than User, Group and
    // Segment.
    completeCriteria.append(getSearchFilter(objectClass));
    if (!isCriteriaEmpty)
      completeCriteria.append("(" + criteriaString + "))");

    // find out the infos to attribute mapping

    List<String> attrsToReturn = new ArrayList<String>();
    List<String> columnHeader = new ArrayList<String>();
    for (String i : infos) {
      String attr = translator.getMappedField(objectClass, i);
      // parentUUID has no mapped LDAP attribute; its own name is used so the column exists, and
      // its value is computed from the entry DN below.
      if ("parentUUID".equals(i)) {
        attr = i; // means parent UUID use DN
      }
      if (attr != null) {
        columnHeader.add(i);
        attrsToReturn.add(attr);
      }
    }
    // Limits the attributes the directory returns to the mapped ones for this search.
    params.put("ldapconnector.return-attributes", TypeUtil.stringJoin(attrsToReturn));
    LdapConnector.LdapResult result = LdapConnector.findByFilter(ldapInfo, completeCriteria.toString(), (translated.getCriteriaParams() != null) ? translated
        .getCriteriaParams().toArray() : null, params);
    List<LdapEntry> entries = result.getEntries();
    int count = 0;
    String[][] data = new String[entries.size()][];
    for (LdapEntry i : entries) {
      String[] cols = new String[attrsToReturn.size()];
      for (int j = 0; j < attrsToReturn.size(); j++) {
        String value = i.getAttributeStringValue(attrsToReturn.get(j));
        // Column names, not attribute names, decide the conversion; columnHeader and attrsToReturn
        // have equal length and order.
        if ("UUID".equals(columnHeader.get(j))) {
          // LDAP UUIDs become store UUIDs by adding the store id.
          value = UUIDUtil.getUUIDForExternalStore(module.getId(), value);
        } else if ("parentUUID".equals(columnHeader.get(j))) {
          // The root entry, or any entry when the segment store is off, keeps the value read for
          // the placeholder name. Other entries get the UUID of the closest OU ancestor, or of the
          // root segment when there is none.
          if (module.isSegmentStoreEnabled() && !isRootDN(i.getDN())) {
            LdapDN ouDn = getParentOu(getAttributeForOUId(), i.getDN());
            if (ouDn == null) {
              ouDn = ldapInfo.getLdapSearchContextDN();
            }
            // Resolved through the DN-to-UUID cache, so many entries in one OU cost one directory
            // lookup for that OU while the cache holds it.
            String parentUUID = getUuidByDnFromCache(ouDn);
            value = parentUUID;
          }
        } else if ("createdTime".equals(columnHeader.get(j)) || "modifiedTime".equals(columnHeader.get(j))) {
          // Unparsable and absent timestamps both yield null.
          Date date = getTimestampAttribute(i, attrsToReturn.get(j));
          value = date != null ? timestampStringFormat.format(date) : null;
        }
        cols[j] = value;
      }
      data[count++] = cols;
    }
    return new Table(columnHeader.toArray(new String[columnHeader.size()]), infos, data);
  }

  /**
   * Builds one filter for all UUIDs of this store and maps each found object's UUID to its id.
   * UUIDs of other stores are skipped, and empty input returns an immutable empty map.
   */
  @Override
  public Map<String, String> retrieveObjectIdByUUID(final ISession session, Collection<String> uuids, Map<String, String> params) {
    if (uuids == null || uuids.size() == 0) {
      return Collections.emptyMap();
    }
    params = duplicateParams(params);

    boolean isBinaryUUID = ldapInfo.isBinaryLdapAttribute(getAttributeForUUID());

    List<String> ldapUUIDs = new ArrayList<String>(uuids.size());
    for (String uuid : uuids) {
      if (module.getId().equals(UUIDUtil.getUserStoreId(uuid))) {
        // not internal
        String ldapUUID = UUIDUtil.getExternalUUID(uuid);
        // An empty external part throws through Preconditions.checkEmptyString.
        Preconditions.checkEmptyString(ldapUUID, true, "invalid UUID, failed to get external UUID");

        if (isBinaryUUID) {
          ldapUUID = LdapConnector.escapeHexbin(ldapUUID);
        } else {
          ldapUUID = escapeFilterValue(ldapUUID);
        }
        ldapUUIDs.add(ldapUUID);
      }
    }

    Map<String, String> uuidIdMap = new HashMap<String, String>(uuids.size());
    if (ldapUUIDs.size() > 0) {
      StringBuffer sb = new StringBuffer();

      // A single UUID gives "(attr=v)"; two or more are combined with OR, for example
      // "(|(attr=v1)(attr=v2))".
      if (ldapUUIDs.size() >= 2) {
        sb.append("(|");
      }

      for (String i : ldapUUIDs) {
        sb.append("(").append(getAttributeForUUID()).append("=").append(i).append(")");
      }

      if (ldapUUIDs.size() >= 2) {
        sb.append(")");
      }

      // No {n} arguments are used because the values are already escaped into the filter text; the
      // caller's params still apply, including parent restrictions.
      List<? extends IBaseObject> result = findByQuery(session, sb.toString(), null, false, IBaseObject.class, params);
      for (IBaseObject bo : result) {
        uuidIdMap.put(bo.getUUID(), bo.getId());
      }
    }

    // UUIDs not found in the directory are simply absent from the map.
    return uuidIdMap;
  }

  /**
   * Returns null when the segment store is off or the entry at dn is not a segment.
   */
  @Override
  public ISegment findSegmentByDN(final ISession session, final String dn, final boolean makeComplete, Map<String, String> params) {
    if (!module.isSegmentStoreEnabled()) {
      return null;
    }

    IBaseObject bo = findObjectByDN(session, dn, makeComplete, params);
    if (!(bo instanceof ISegment)) {
      return null;
    }

    return (ISegment) bo;
  }

  /**
   * Delegates to the id lookup with class Segment, which also handles the root segment id and the
   * disabled case.
   */
  @Override
  public ISegment findSegmentById(final ISession session, final String id, final boolean makeComplete, Map<String, String> params) {
    return (ISegment) findObjectByIdClass(session, id, ObjectClass.Segment, makeComplete, params);
  }

  @Override
  public ISegment findSegmentByUUID(final ISession session, final String uuid, final boolean makeComplete, Map<String, String> params) {
    if (!module.isSegmentStoreEnabled()) {
      return null;
    }
    return (ISegment) findObjectByUUID(session, uuid, makeComplete, params);
  }

  /**
   * Reads the entry at the search context DN, which getObjectClass treats as a segment whose id is
   * the store id; returns null when disabled or when the entry is missing.
   */
  @Override
  public ISegment getRootSegment(final ISession session, final boolean makeComplete) {
    if (!module.isSegmentStoreEnabled()) {
      return null;
    }
    // The root is read with null params, so caller restrictions do not hide it.
    String dn = ldapInfo.getLdapSearchContext();
    LdapConnector.LdapResult result = LdapConnector.getAttributes(ldapInfo, dn, null);
    List<LdapEntry> entries = result.getEntries();
    IBaseObject bo = null;
    if (entries.size() > 1) {
      throw new IllegalStateException("Too many objects found for dn=" + dn + ", found " + entries.size() + " entries");
    } else if (entries.size() == 1) {
      bo = buildObject(session, entries.get(0), null);
      if (makeComplete) {
        bo = makeComplete(session, entries.get(0), bo, null);
      }
    }
    return (ISegment) bo;
  }

  @Override
  public boolean isObjectUnderSegment(final ISession session, final ISegment segment, final IBaseObject baseObject, Map<String, String> params) {
    // Both objects must belong to this store, checked before the segment store setting.
    if (!module.contains(segment) || !(getUserStore().contains(baseObject))) {
      return false;
    }
    if (!module.isSegmentStoreEnabled()) {
      return false;
    }
    params = duplicateParams(params);
    LdapDN segDN, objDN;
    try {
      segDN = new LdapDN(segment.getDN());
      objDN = new LdapDN(baseObject.getDN());
    } catch (InvalidNameException e) {
      throw new SystemException.JavaRuntimeException("Invalid LDAP name, msg=" + e.getMessage(), e);
    }

    // LdapDN.startsWith compares from the rightmost RDN, so this is true when the object DN equals
    // the segment DN or lies beneath it.
    return objDN.startsWith(segDN);
  }

  /**
   * Lists the OUs matched by the OU filter plus the root segment.
   */
  @Override
  public Collection<ISegment> listSegments(final ISession session, final Criterion criteria, final boolean makeComplete, Map<String, String> params) {
    return list(session, null, null, makeComplete, true, params);
  }

  /**
   * Composes "(&<OU filter>(<criteria>))" or the OU filter alone, runs it for ISegment results,
   * and appends the root segment when asked; an empty list is returned when the segment store is
   * off.
   */
  public Collection<ISegment> list(final ISession session, final String criteriaString, final List<?> criteriaParams, final boolean makeComplete,
      final boolean addRootSegment, Map<String, String> params) {
    if (!module.isSegmentStoreEnabled()) {
      return new ArrayList<ISegment>(0);
    }
    params = duplicateParams(params);
    boolean isCriteriaEmpty = TypeUtil.stringEmpty(criteriaString, true);
    StringBuffer completeCriteria = new StringBuffer();
    if (!isCriteriaEmpty)
      completeCriteria.append("(&");
    completeCriteria.append(getSearchFilterForOU());
    if (!isCriteriaEmpty)
      completeCriteria.append("(" + criteriaString + "))");
    List<ISegment> result = findByQuery(session, completeCriteria.toString(), criteriaParams, makeComplete, ISegment.class, params);
    if (addRootSegment) {
      result.add(getRootSegment(session, makeComplete));
    }
    return result;
  }

  /**
   * Walks up from the segment's parent DN toward the root, looks up each DN as a segment and
   * collects those found, nearest ancestor first.
   */
  @Override
  public Collection<ISegment> listAncestors(final ISession session, final ISegment segment, final Criterion criteria, final boolean makeComplete,
      Map<String, String> params) {
    if (!module.isSegmentStoreEnabled()) {
      return new ArrayList<ISegment>(0);
    }
    List<ISegment> result = new ArrayList<ISegment>();
    LdapDN rootDN = ldapInfo.getLdapSearchContextDN();
    try {
      LdapDN segDN = new LdapDN(segment.getDN());
      // Segments equal to the root or outside the root DN have no ancestors and give an empty
      // list.
      if (!rootDN.equals(segDN) && segDN.startsWith(rootDN)) {
        // LdapDN positions count from the right, so removing position size-1 drops the leftmost
        // RDN: "ou=b,ou=a,dc=x" becomes "ou=a,dc=x".
        segDN.remove(segDN.size() - 1); // start from the parent
        // has ancestors
        while ((segDN.size() > 1) && segDN.startsWith(rootDN)) {// don't have to search for the root segment,
                                                                // it has to be here
          ISegment ancestor = findSegmentByDN(session, segDN.toString(), true, params);
          // DNs on the path that are not segments return null and are skipped.
          if (ancestor != null) {
            result.add(ancestor);
          }
          segDN.remove(segDN.size() - 1);
        }
      }
      return result;
    } catch (InvalidNameException e) {
      throw new SystemException.JavaRuntimeException("Invalid LDAP name, msg=" + e.getMessage(), e);
    }
  }

  /**
   * Reuses list with the search base set to the segment DN and one-level scope, so only direct
   * child OUs come back.
   */
  @Override
  public Collection<ISegment> listChildren(final ISession session, final ISegment segment, final Criterion criteria, final boolean makeComplete,
      Map<String, String> params) {
    params = duplicateParams(params);
    params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_ONE_LEVEL);
    params = putIntoParams(params, "ldapconnector.search.base_override", segment.getDN());
    return list(session, null, null, makeComplete, false, params);
  }

  /**
   * Same as listChildren but with subtree scope under the segment DN.
   */
  @Override
  public Collection<ISegment> listDecendants(final ISession session, final ISegment segment, final Criterion criteria, final boolean makeComplete,
      Map<String, String> params) {
    params = duplicateParams(params);
    params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_SUBTREE);
    params = putIntoParams(params, "ldapconnector.search.base_override", segment.getDN());
    return list(session, null, null, makeComplete, false, params);
  }

  /**
   * Lists objects of the given class directly under the segment DN by delegating to listObjects
   * with base and one-level scope overridden.
   */
  @Override
  public Collection<IBaseObject> listObjectsInSegment(final ISession session, final ISegment segment, final ObjectClass objectClass, final Criterion criteria,
      final boolean makeComplete, Map<String, String> params) {
    params = duplicateParams(params);
    params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_ONE_LEVEL);
    params = putIntoParams(params, "ldapconnector.search.base_override", segment.getDN());
    return TypeUtil.listAdd(new ArrayList<IBaseObject>(), listObjects(session, objectClass, criteria, makeComplete, params));
  }

  // ////////////////////////////////////////////////////////
  // Other methods
  // ////////////////////////////////////////////////////////

  protected static Map<String, String> putIntoParams(Map<String, String> params, String key, String value) {
    // Changes and returns the given map, or a new one when params is null; callers copy params
    // first with duplicateParams so the caller's own map is left as it was.
    if (params == null) {
      params = new HashMap<String, String>();
    }
    params.put(key, value);
    return params;
  }

  /**
   * Turns persistence.parentUUID into a one-level search under that segment or, when only
   * persistence.ancestorUUID is set, a subtree search under that one; parent wins when both are
   * set. A missing segment throws ObjectNotFound. Null params or a disabled segment store return
   * params as they are.
   */
  private Map<String, String> setParentParams(Map<String, String> params) {
    if (params == null || !module.isSegmentStoreEnabled()) {
      return params;
    }
    String parentUUID = params.get("persistence.parentUUID");
    String ancestorUUID = params.get("persistence.ancestorUUID");
    if (!TypeUtil.stringEmpty(parentUUID, true)) {
      // search on parent
      ISegment seg = findSegmentByUUID(null, parentUUID, false, null);
      // The lookup passes null params, so this call cannot re-enter parent handling.
      if (seg == null) {
        throw new QueryException.ObjectNotFound("Parent segment cannot be found, parentUUID=" + parentUUID);
      }
      // modify params to search in one level
      params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_ONE_LEVEL);
      params = putIntoParams(params, "ldapconnector.search.base_override", seg.getDN());
    } else if (!TypeUtil.stringEmpty(ancestorUUID, true)) {
      // search on ancestor
      ISegment seg = findSegmentByUUID(null, ancestorUUID, false, null);
      if (seg == null) {
        throw new QueryException.ObjectNotFound("Ancestor cannot be found, ancestorUUID=" + ancestorUUID);
      }
      // modify params to search in the whole subtree
      params = putIntoParams(params, "ldapconnector.search.scope", LdapConnector.SEARCH_SCOPE_SUBTREE);
      params = putIntoParams(params, "ldapconnector.search.base_override", seg.getDN());
    }
    return params;
  }

  /**
   * @param params
   *          parameters given to persistence query
   * @return true if params has restrictions for parent but it's specified to root segment (segment ROOT)
   */
  private boolean isQueryOnNoParentSegment(final Map<String, String> params) {
    // Only a present but blank parent UUID counts, for example "" or "  "; an absent key returns
    // false.
    if (params == null || !module.isSegmentStoreEnabled()) {
      return false;
    }
    String parentUUID = params.get("persistence.parentUUID");
    return parentUUID != null && parentUUID.trim().length() == 0;
  }

  /**
   * Method to create copies from given <code>params</code>
   * 
   * @param params
   *          client's parameters to duplicate
   * @return duplicated params, or <code>null</code> if <code>params</code> is <code>null</code>
   */
  protected static Map<String, String> duplicateParams(final Map<String, String> params) {
    if (params == null) {
      return null;
    }
    // A shallow copy: the map is new, while the String keys and values are shared.
    return new HashMap<String, String>(params);// duplicated
  }

  /**
   * Escapes the characters that have a special meaning in an LDAP search filter value.
   * 
   * @param value
   *          value to escape
   * @return escaped value, or <code>null</code> if <code>value</code> is <code>null</code>
   */
  private static String escapeFilterValue(final String value) {
    // Escapes the characters of LDAP filter syntax: backslash, asterisk, parentheses and NUL
    // become \5c, \2a, \28, \29 and \00, and other characters pass unchanged. Example: "a*(b)"
    // becomes "a\2a\28b\29".
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
      case '\\':
        sb.append("\\5c");
        break;
      case '*':
        sb.append("\\2a");
        break;
      case '(':
        sb.append("\\28");
        break;
      case ')':
        sb.append("\\29");
        break;
      case '\0':
        sb.append("\\00");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Build base object based on {@link IObjectBuilder} found for the object class provided by <code>sourceObject</code>.
   * Method will determine the object class of source object
   * 
   * @param session
   * @param sourceObject
   * @param params
   * @return built object
   * @see #getObjectClass(ISession, LdapEntry, Map)
   * @see IObjectBuilder
   */
  private IBaseObject buildObject(final ISession session, final LdapEntry sourceObject, final Map<String, String> params, final boolean isBenchmarkActivated) {
    // The builder is chosen from the class detected in the entry; getObjectClass may add
    // attributes to the root entry first.
    IObjectBuilder builder = getBuilder(getObjectClass(session, sourceObject, params));
    long startTime = 0;
    if (isBenchmarkActivated) {
      startTime = System.currentTimeMillis();
    }
    // A null target makes the builder create a fresh object of its own type.
    IBaseObject bo = builder.build(session, sourceObject, null, params);
    if (isBenchmarkActivated && log.isDebugEnabled()) {
      log.debug("Build object elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
    }
    return bo;
  }

  /**
   * Build object using {@link #buildObject(ISession, LdapEntry, Map, boolean)}
   * 
   * @param session
   * @param sourceObject
   * @param params
   * @return
   * @see #buildObject(ISession, LdapEntry, Map, boolean)
   */
  private IBaseObject buildObject(final ISession session, final LdapEntry sourceObject, final Map<String, String> params) {
    // Uses the instance benchmark flag; buildObjects passes false instead, so only the total time
    // is logged.
    return buildObject(session, sourceObject, params, isBenchmarkActivated);
  }

  /**
   * Build objects from each {@link LdapEntry} provided by list <code>sourceObjects</code>. See {@link #buildObject(ISession, LdapEntry, Map)} for the
   * construction of each object.
   * 
   * @param session
   * @param sourceObjects
   * @param params
   * @return
   * @see #buildObject(ISession, LdapEntry, Map)
   */
  private List<IBaseObject> buildObjects(final ISession session, final List<LdapEntry> sourceObjects, final Map<String, String> params) {
    List<IBaseObject> result = new ArrayList<IBaseObject>(sourceObjects.size());
    long startTime = 0;
    if (isBenchmarkActivated) {
      startTime = System.currentTimeMillis();
    }
    for (LdapEntry sourceObject : sourceObjects) {
      // Per-entry timing is off here, so one log line covers the whole list.
      IBaseObject bo = buildObject(session, sourceObject, params, false);
      result.add(bo);
    }
    if (isBenchmarkActivated && log.isDebugEnabled()) {
      log.debug("Build objects elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
    }
    return result;
  }

  /**
   * Complete the <code>targetObject</code> using {@link IObjectBuilder#makeComplete(ISession, LdapEntry, BaseObject, Map)}
   * 
   * @param session
   * @param sourceObject
   * @param targetObject
   * @param params
   * @return completed object
   */
  private IBaseObject makeComplete(final ISession session, final LdapEntry sourceObject, IBaseObject targetObject, final Map<String, String> params) {
    // The builder is chosen from the entry, not from the target object's type.
    IObjectBuilder builder = getBuilder(getObjectClass(session, sourceObject, params));
    // A null target is first built from the entry, then completed.
    if (targetObject == null) {
      targetObject = buildObject(session, sourceObject, params);
    }
    // Targets must be BaseObject instances, the class the builders work on.
    return builder.makeComplete(session, sourceObject, (BaseObject) targetObject, params);
  }

  /**
   * Complete the each <code>targetObjects</code> using {@link #makeComplete(ISession, LdapEntry, IBaseObject, Map)}. If <code>targetObjects</code> is
   * <code>null</code> or its size differs from <code>sourceObjects</code>, the objects are built from <code>sourceObjects</code>.
   * 
   * @param session
   * @param sourceObjects
   * @param targetObjects
   * @param params
   * @return
   * @see #makeComplete(ISession, LdapEntry, IBaseObject, Map)
   */
  private List<IBaseObject> makeComplete(final ISession session, final List<LdapEntry> sourceObjects, List<IBaseObject> targetObjects,
      final Map<String, String> params) {
    List<IBaseObject> result = new ArrayList<IBaseObject>(sourceObjects.size());
    // Targets are reused only when both lists have equal size, matched by index; otherwise every
    // object is rebuilt from its entry.
    boolean isTargetEmpty = (targetObjects == null) || (targetObjects.size() != sourceObjects.size());
    for (int i = 0; i < sourceObjects.size(); i++) {
      IBaseObject bo = isTargetEmpty ? null : targetObjects.get(i);
      result.add(makeComplete(session, sourceObjects.get(i), bo, params));
    }
    return result;
  }

  /**
   * Method to determine the object class of the given source object. The criterion for determining the object class is determine, as below:
   * <ol>
   * <li>If <code>sourceObject</code> has object class which exist in
   * <ul>
   * <li>{@link ObjectClass#User} if such object class equals to {@link #objectClassUser}
   * <li>{@link ObjectClass#Group} if such object class equals to {@link #objectClassGroup} or {@link #objectClassGroupOfURLs}
   * <li>{@link ObjectClass#Segment} if such object class equals to {@link #objectClassOU}
   * <li>{@link ObjectClass#BaseObject} if none of the object class is defined
   * </ul>
   * </ol>
   * 
   * @param session
   * @param sourceObject
   * @param params
   * @return
   */
  private ObjectClass getObjectClass(final ISession session, final LdapEntry sourceObject, final Map<String, String> params) {
    // With segments on, the root entry gets the OU object class and the OU id attribute set to the
    // store id added, so it is built as a Segment whose id is the store id.
    if (module.isSegmentStoreEnabled()) {
      LdapDN sourceDN;
      try {
        sourceDN = new LdapDN(sourceObject.getDN());
      } catch (InvalidNameException e) {
        throw new SystemException.JavaRuntimeException("Invalid DN, msg=" + e.getMessage(), e);
      }
      if (this.ldapInfo.getLdapSearchContextDN().equals(sourceDN)) {
        if (log.isTraceEnabled()) {
          log.trace("Root DN found, override object class to Segment, source=" + sourceObject);
        }
        sourceObject.addAttribute("objectClass", module.getAttributeStringValueWithDefault(ATTR_ObjectClassForOU));
        sourceObject.addAttribute(getAttributeForOUId(), module.getId());
      }
    }
    // Checked in a fixed order: User, Group, groupOfURLs (also Group), OU, then BaseObject; an
    // entry carrying both the user and group classes becomes a User.
    Set<String> ldapClasses = getLdapObjectClasses(sourceObject);
    if (objectClassUser != null && ldapClasses.contains(objectClassUser)) {
      return ObjectClass.User;
    } else if (objectClassGroup != null && ldapClasses.contains(objectClassGroup)) {
      return ObjectClass.Group;
    } else if (objectClassGroupOfURLs != null && ldapClasses.contains(objectClassGroupOfURLs)) {
      return ObjectClass.Group;
    } else if (objectClassOU != null && ldapClasses.contains(objectClassOU)) {
      return ObjectClass.Segment;
    } else {
      // FIXME: if no objectclass in source object, what is registered to BaseObject, look for registered objectclass to be more specific
      return ObjectClass.BaseObject;
    }
  }

  private Set<String> getLdapObjectClasses(LdapEntry sourceObject) {
    // objectClass must be among the returned attributes, and getMappedLdapAttributeNames adds it;
    // a missing value fails in Preconditions.checkNull.
    String[] ldapClasses = sourceObject.getAttributeMultiStringValues("objectClass");
    Preconditions.checkNull(ldapClasses, "objectClass should not be NULL. Please configure user store to return objectClass properly");
    Set<String> result = new CaseInsensitiveSet();
    for (String i : ldapClasses) {
      result.add(i);
    }
    return result;
  }

  protected String getAttributeForDN() {
    return attributeForDN;
  }

  /**
   * A configured DN attribute enables the single OR query in getMembersUsingMembers.
   */
  private boolean hasDNAttribute() {
    return attributeForDN != null;
  }

  public String getAttributeForId() {
    return attributeForId;
  }

  protected String getAttributeForGrpId() {
    return attributeForGrpId;
  }

  /**
   * These getters read the module on every call, unlike the fields filled at initialize.
   */
  String getAttributeForOUId() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForOU_Id);
  }

  protected String getAttributeForMember() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForMember);
  }

  protected String getAttributeForMemberOf() {
    return attributeForMemberOf;
  }

  private boolean hasObjectClassGroupOfURLs() {
    return objectClassGroupOfURLs != null;
  }

  String getAttributeForName() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForName);
  }

  protected String getAttributeForUUID() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForUUID);
  }

  private String getAttributeForEmail() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForEmail);
  }

  private String getAttributeForMobile() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForMobile);
  }

  protected String getAttributeForCreatedTime() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForCreatedTime);
  }
  
  protected String getAttributeForModifiedTime() {
    return module.getAttributeStringValueWithDefault(ATTR_AttributeForModifiedTime);
  }

  /**
   * Prints in the configured pattern and in UTC; null returns null, and a missing pattern throws.
   */
  protected String convertDateToString(Date date) {
    if (date == null) {
      return null;
    }
    return useDateTimeFormatter().print(date.getTime());
  }

  /**
   * Maps User, Group and Segment to their filter settings; any other class throws
   * IllegalArgumentException. An unset filter becomes "", so callers then produce
   * "(&(<criteria>))".
   */
  private String getSearchFilter(final ObjectClass objectClass) {
    String attrName;
    if (ObjectClass.User == objectClass) {
      attrName = ATTR_SearchFilterForUser;
    } else if (ObjectClass.Group == objectClass) {
      attrName = ATTR_SearchFilterForGroup;
    } else if (ObjectClass.Segment == objectClass) {
      attrName = ATTR_SearchFilterForOU;
    } else {
      throw new IllegalArgumentException("Object class, " + objectClass + ", is not supported for user store " + module.getId());
    }
    String searchFilter = module.getAttributeStringValueWithDefault(attrName);
    if (searchFilter == null) {
      searchFilter = "";
    }
    return searchFilter;
  }

  public String getSearchFilterForUser() {
    return getSearchFilter(ObjectClass.User);
  }

  protected String getSearchFilterForGroup() {
    return getSearchFilter(ObjectClass.Group);
  }

  protected String getSearchFilterForOU() {
    return getSearchFilter(ObjectClass.Segment);
  }

  Map<String, String> getMappedAttributes() {
    return mappedAttributes;
  }
  
  /**
   * Throws JavaRuntimeException when no DateTimeFormat is configured.
   */
  protected DateTimeFormatter useDateTimeFormatter() {
    if (this.dateTimeFormatter == null) {
      throw new SystemException.JavaRuntimeException("DateTimeFormat is not set for userstore: " + module);
    }
    return this.dateTimeFormatter;
  }
 
  /**
   * Collect all mapped ldap attribute name. This method will use string attribute for definition starting with '<code>AttributeFor</code>'
   * 
   * @return collection of String that represent LDAP attribute name.
   */
  private Collection<String> getMappedLdapAttributeNames() {
    // Collects the configured value of each STRING definition whose name starts with
    // "AttributeFor", plus all mapped LDAP names and "objectClass"; LdapInfo adds these to the
    // returned attributes so built objects find the values they read.
    Set<String> ldapAttrNames = new HashSet<String>();
    for (IAttributeDefinition def : module.getCompleteAttributeDefinitions()) {
      String name = def.getName();
      if (name != null && name.startsWith("AttributeFor") && def.getDataType() == AttributeTO.DataType.STRING) {
        String ldapAttrName = module.getAttributeStringValueWithDefault(name);
        if (!TypeUtil.stringEmpty(ldapAttrName, true)) {
          ldapAttrNames.add(ldapAttrName.trim());
        }
      }
    }
    // Needs mappedAttributes to be set; initialize assigns it before creating LdapInfo, which
    // calls this method.
    ldapAttrNames.addAll(mappedAttributes.values());
    ldapAttrNames.add("objectClass");
    return ldapAttrNames;
  }

  protected boolean isFromThisUserStore(String uuid) {
    // Compares the store part of the UUID with this store's id, case-sensitively.
    String storeId = UUIDUtil.getUserStoreId(uuid);
    return module.getId().equals(storeId);
  }

  public LdapConnector.LdapInfo getLdapInfo() {
    return ldapInfo;
  }

  /**
   * Parses the DN and compares it with the search context DN; unparsable strings throw
   * JavaRuntimeException.
   */
  private boolean isRootDN(String dnString) {
    LdapDN dn;
    try {
      dn = new LdapDN(dnString);
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Failed to get DN object from DN string=" + dnString);
    }
    return ldapInfo.getLdapSearchContextDN().equals(dn);
  }

  /**
   * Looks the DN up in the DN-to-UUID cache by its getNormNameConserveUTF form and, on a miss,
   * reads the entry from LDAP and caches the answer. A null UUID for a missing entry is cached too
   * and stays until that cache element expires. Without a cache, every call reads LDAP.
   */
  private String getUuidByDnFromCache(LdapDN dn) {
    String uuid;
    Cache cache = getDnToUuidCache();
    boolean hasCache = (cache != null);
    if (hasCache) {
      Element el = cache.get(getNormNameConserveUTF(dn));
      if (el != null) {
        uuid = (String) el.getValue();
      } else {
        uuid = getUuidByDnFromLdap(dn);
        cache.put(new Element(getNormNameConserveUTF(dn), uuid));
      }
    } else {
      uuid = getUuidByDnFromLdap(dn);
    }
    return uuid;
  }

  private String getUuidByDnFromLdap(LdapDN dn) {
    String uuid;
    // Read with null session and params, so no parent restriction applies.
    IBaseObject bo = findObjectByDN(null, getNormNameConserveUTF(dn), null);
    uuid = bo != null ? bo.getUUID() : null;
    return uuid;
  }

  private LdapResult resolveMemberURL(LdapEntry groupOfUrl, Map<String, String> params) {
    // resolves memberURL
    if (groupOfUrl == null)
      return null;

    // Copied so the base and scope set below do not change the caller's map, which may be the
    // read-only params_queryMemberURL.
    params = duplicateParams(params);

    String memberURL = groupOfUrl.getAttributeStringValue(this.attributeForMemberURL);

    // parse memberURL to include attributes data, filter and scope
    if (log.isDebugEnabled())
      log.debug("Resolving memberURL: " + memberURL);
    LdapURL url;

    try {
      // A malformed URL is logged and thrown as QueryException.
      url = new LdapURL(memberURL);
    } catch (Exception e) {
      log.error("Failed to parse memberURL: " + memberURL, e);
      throw new QueryException("Failed to parse memberURL: " + memberURL, e);
    }

    // For the example URL the base becomes "ou=people,dc=example,dc=com", the scope is the LdapURL
    // scope code as a string, and the filter is "(dept=sales)"; a URL without a DN passes null as
    // the base override.
    String searchContext = url.getDn() != null ? url.getDn().toString() : null;
    int searchScope = url.getScope();
    String searchFilter = url.getFilter();
    params = putIntoParams(params, "ldapconnector.search.base_override", searchContext);
    params = putIntoParams(params, "ldapconnector.search.scope", String.valueOf(searchScope));

    // execute ldap search
    return LdapConnector.findByFilter(ldapInfo, searchFilter, null, params);
  }

  /**
   * Scans the cached map for groups whose member set holds the member's external UUID and returns
   * those groups as store UUIDs; the cost grows with the number of groupOfURLs groups.
   */
  private Set<String> getGroupOfUrlUUID(String memberUUID) {
    Set<String> result = new HashSet<String>();
    for (Entry<String, Set<String>> i : memberUUIDByGrpUrlUUID.entrySet()) {
      // Map keys and values are raw LDAP UUIDs, so the member UUID loses its store part before
      // comparing and each matching key gets it added back.
      if (i.getValue().contains(UUIDUtil.getExternalUUID(memberUUID))) {
        result.add(UUIDUtil.getUUIDForExternalStore(module.getId(), i.getKey()));
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return CLASS_SHORT_NAME + ": " + module.getId() + " (" + module.getUUID() + ")";
  }

  // ////////////////////////////////////////////////////////
  // Nested class, interface, and enum section
  // ////////////////////////////////////////////////////////
  private class BuiltSearchFilter {
    /**
     * Filter text with {n} placeholders and the arguments that fill them, in order.
     */
    private String searchFilter;
    private List<?> searchParams;

    private BuiltSearchFilter(String searchFilter, List<?> searchParams) {
      this.searchFilter = searchFilter;
      this.searchParams = searchParams;
    }

    public String getSearchFilter() {
      return searchFilter;
    }

    public List<?> getSearchParams() {
      return searchParams;
    }
  }

  /**
   * Build search filter in the format of <code>(cn={0})(cn={1})</code> using <code>searchFilter</code>. And any criteria are gathered in <code>searchParam</code> list
   * starting from <code>startParamIndex</code>
   * 
   * @param attributeMap
   *          list of pairs which contain attribute name and attribute value
   * @param startParamIndex
   * @return
   */
  private BuiltSearchFilter buildSearchFilter(List<Object[]> attributeMap, int startParamIndex) {
    // Each pair becomes "(name={i})" with its value added to the arguments; [[dn, A], [dn, B]]
    // from index 0 gives "(dn={0})(dn={1})" and [A, B]. The caller wraps the result in "(|...)".
    StringBuffer searchFilter = new StringBuffer();
    List<Object> searchParams = new ArrayList<Object>();
    for (Object[] attribute : attributeMap) {
      searchFilter.append('(').append(attribute[0]).append("={").append(startParamIndex).append("})");
      searchParams.add(attribute[1]);
      startParamIndex++;
    }
    return new BuiltSearchFilter(searchFilter.toString(), searchParams);
  }

  /**
   * Returns null only for a class with no builder; getObjectClass returns one of the four
   * registered classes.
   */
  private IObjectBuilder getBuilder(final ObjectClass objectClass) {
    return builderMap.get(objectClass);
  }

  /**
   * Builds domain objects from LDAP entries in two steps: build sets identity, names, parent,
   * status and timestamps, and makeComplete adds mapped attributes. A null target in build means
   * creating a new object of the builder's type.
   */
  interface IObjectBuilder {
    BaseObject build(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params);

    BaseObject makeComplete(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params);

    /**
     * Return the object class which this handler is supporting
     * 
     * @return
     */
    ObjectClass getHandledObjectClass();
  }

  /**
   * ObjectBuilder for BaseObject. No default instance.
   */
  private class BaseObjectBuilder implements IObjectBuilder {

    @Override
    public BaseObject build(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      // The base build works on any BaseObject; subclasses pass in their own typed instance.
      if (targetObject == null) {
        targetObject = new BaseObject();
      }
      LdapEntry entry = sourceObject;
      targetObject.setInSystemStore(false); // since source is always ldap, it must be external

      // The UUID attribute is required, because the store UUID is formed from it.
      if (entry.getUUID() == null) {
        throw new SystemException.JavaRuntimeException("UUID attribute for LDAP cannot be found for dn=" + entry.getDN() + ", attrNameForUUID="
            + getAttributeForUUID());
      }
      // The store UUID combines the store id with the LDAP UUID.
      targetObject.setUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), entry.getUUID()));

      targetObject.setId(entry.getAttributeStringValue(getAttributeForId()));
      targetObject.setName(entry.getAttributeStringValue(getAttributeForName()));
      targetObject.setDN(entry.getDN());

      // The parent is the closest OU ancestor found by getParentOu, or the root segment when none
      // exists; the root entry itself gets no parent.
      if (module.isSegmentStoreEnabled() && !isRootDN(entry.getDN())) {
        // find the parent segment
        LdapDN ouDn = getParentOu(getAttributeForOUId(), entry.getDN());
        if (ouDn == null) {
          ouDn = ldapInfo.getLdapSearchContextDN();
        }
        String parentUUID = getUuidByDnFromCache(ouDn);
        targetObject.setParentObjectClass(ObjectClass.Segment);
        targetObject.setParentUUID(parentUUID);
      }
     
      // get the status from DB (if it is existing, then user status was modified on db)
      Attribute userStatusAttr = getUserStatus(targetObject);   
      // Status comes from the "_status" attribute stored through Hibernate, so each build opens a
      // read-only session; no stored value means Activated. The stored string must match an
      // ObjectStatus name, or Enum.valueOf throws IllegalArgumentException.
      targetObject.setStatus(userStatusAttr != null ? ObjectStatus.valueOf(userStatusAttr.getStringValue()) : ObjectStatus.Activated);
    
      // Timestamps are null when their attribute is unset or absent, or when its value is not a
      // parsable string.
      targetObject.setCreatedTime(getTimestampAttribute(entry, getAttributeForCreatedTime()));
      targetObject.setModifiedTime(getTimestampAttribute(entry, getAttributeForModifiedTime()));
      return targetObject;
    }

    @Override
    public BaseObject makeComplete(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      // Marks the object complete, then adds one attribute per mapped name whose LDAP value is
      // present, typed by getDataType.
      targetObject.setComplete(true);
      AttributeImpl attr;
      if (sourceObject instanceof LdapEntry) {
        List<IAttribute> attrs = new ArrayList<IAttribute>();
        for (Entry<String, String> i : mappedAttributes.entrySet()) {
          Object value = sourceObject.getAttributeValue(i.getValue());
          if (value != null) {
            attr = new AttributeImpl(targetObject.getUUID(), targetObject.getObjectClass(), i.getKey(), getDataType(value), AttributeTO.EncryptionFlag.NO);
            attr.setObjectValue(value);
            attrs.add(attr);
          }
        }
        targetObject.addAttributes(attrs.toArray(new IAttribute[attrs.size()]));
        // Every mapped key is flagged external, including those whose LDAP value was absent.
        targetObject.setAttributesToExternal(mappedAttributes.keySet().toArray(new String[mappedAttributes.size()]));
      }
      return targetObject;
    }

    @Override
    public ObjectClass getHandledObjectClass() {
      return ObjectClass.BaseObject;
    }
  }; // BaseObjectBuilder

  /**
   * User-specific implementation of {@link BaseObjectBuilder}
   */
  protected class UserBuilder extends BaseObjectBuilder {
    /**
     * Create a new instance of UserBuilder
     */
    protected UserBuilder() {
    }

    @Override
    public BaseObject build(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      // Creates a User when no target is given; the base build fills that typed instance.
      User user = null;
      if (targetObject == null) {
        user = new User();
      } else if (!(targetObject instanceof User)) {
        throw new SystemException.DatabaseException("targetObject should be a User instance, targetObject.class=" + targetObject.getClass());
      }
      super.build(session, sourceObject, user, params);
      return user;
    }

    @Override
    public BaseObject makeComplete(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      targetObject = super.makeComplete(session, sourceObject, targetObject, params);
      // Email and mobile are added after the mapped attributes, from the configured email and
      // mobile attributes, with values that may be null.
      AttributeImpl attrEmail = new AttributeImpl(targetObject, IUser.DEF_email);
      attrEmail.setObjectValue(sourceObject.getAttributeStringValue(getAttributeForEmail()));
      AttributeImpl attrMobile = new AttributeImpl(targetObject, IUser.DEF_mobile);
      attrMobile.setObjectValue(sourceObject.getAttributeStringValue(getAttributeForMobile()));
      targetObject.addAttributes(new IAttribute[] { attrEmail, attrMobile });
      targetObject.setAttributesToExternal(new String[] { "email", "mobile" });
      return targetObject;
    }

    @Override
    public ObjectClass getHandledObjectClass() {
      return ObjectClass.User;
    }
  } // UserBuilder class

  /**
   * Group-specific implementation of {@link BaseObjectBuilder}.
   */
  private class GroupBuilder extends BaseObjectBuilder {
    @Override
    public BaseObject build(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      // Works like the base build, then overrides the id from the group id attribute.
      Group group = null;
      if (targetObject == null) {
        group = new Group();
      } else if (!(targetObject instanceof Group)) {
        throw new SystemException.DatabaseException("targetObject should be a Group instance, targetObject.class=" + targetObject.getClass());
      }
      super.build(session, sourceObject, group, params);
      Object obj = sourceObject.getAttributeValue(getAttributeForGrpId());
      // A multi-valued id uses its first value; an empty array falls back to the string form of
      // the attribute.
      if (obj instanceof String[]) { // multistring
        String[] str = (String[]) obj;
        if (log.isDebugEnabled()) {
          log.debug("attribute for id is multistring: " + TypeUtil.stringJoin(str));
        }
        group.setId(str.length > 0 ? str[0] : sourceObject.getAttributeStringValue(getAttributeForGrpId()));
      } else {
        group.setId(sourceObject.getAttributeStringValue(getAttributeForGrpId()));
      }
      return group;
    }

    @Override
    public ObjectClass getHandledObjectClass() {
      return ObjectClass.Group;
    }
  } // GroupBuilder class

  /**
   * Segment-specific implementation of {@link BaseObjectBuilder}.
   */
  private class SegmentBuilder extends BaseObjectBuilder {
    @Override
    public BaseObject build(final ISession session, final LdapEntry sourceObject, BaseObject targetObject, final Map<String, String> params) {
      // The segment id comes from the OU id attribute; for the root entry that is the store id
      // written by getObjectClass.
      Segment segment = null;
      if (targetObject == null) {
        segment = new Segment();
      } else if (!(targetObject instanceof Segment)) {
        throw new SystemException.DatabaseException("targetObject should be a Segment instance, targetObject.class=" + targetObject.getClass());
      }
      super.build(session, sourceObject, segment, params);
      segment.setId(sourceObject.getAttributeStringValue(getAttributeForOUId()));
      // Segments without a name use their id as the name.
      if (TypeUtil.stringEmpty(segment.getName(), true)) {
        segment.setName(segment.getId());
      }
      return segment;
    }

    @Override
    public ObjectClass getHandledObjectClass() {
      return ObjectClass.Segment;
    }

  } // SegmentBuilder class
  
  /**
   * Maps the Java type of an LDAP value to an attribute data type: String, Integer, Long, Date,
   * String[] and byte[]. Anything else, including null, is treated as STRING.
   */
  protected AttributeTO.DataType getDataType(Object object) {
    if (object instanceof String) {
      return AttributeTO.DataType.STRING;
    } else if (object instanceof Integer) {
      return AttributeTO.DataType.INTEGER;
    } else if (object instanceof Long) {
      return AttributeTO.DataType.LONG;
    } else if (object instanceof Date) {
      return AttributeTO.DataType.TIMESTAMP;
    } else if (object instanceof String[]) {
      return AttributeTO.DataType.MULTISTRING;
    } else if (object instanceof byte[]) {
      return AttributeTO.DataType.BINARY;
    } else {
      return AttributeTO.DataType.STRING;
    }
  }

  // ////////////////////////////////////////////////////////
  // Helper inner class section
  // ////////////////////////////////////////////////////////
  /**
   * Helper class that wrap all required LDAP connection information
   */
  private class LdapInfo extends LdapConnector.LdapInfo {
    /**
     * These values are read once at construction; the other getters below read the store on each
     * call.
     */
    private final Set<String> binaryAttributes;
    private final String[] returningAttributes;
    private final String attrForUUID;
    private final IUserStore store;
    private final LdapDN searchContextDN;

    /** Active LDAP URL index to use. */
    private final AtomicInteger activeIndex = new AtomicInteger(0);

    /**
     * Reads the UUID attribute, the binary and returning attribute lists and the search context
     * DN. Runs inside initialize and calls getMappedLdapAttributeNames, so mappedAttributes must
     * be set first.
     */
    LdapInfo(IUserStore userStore) {
      store = userStore;
      attrForUUID = userStore.getAttributeStringValueWithDefault(ATTR_AttributeForUUID);

      Set<String> binaryTemp = new HashSet<String>();
      Set<String> returningTemp = new HashSet<String>();
      String binaryAttributesString = userStore.getAttributeStringValueWithDefault(ATTR_BinaryAttributes);
      String returningAttributesString = userStore.getAttributeStringValueWithDefault(ATTR_ReturningAttributes);
      // Lists are split on spaces and commas, so "objectGUID, jpegPhoto" gives two names.
      if (binaryAttributesString != null) {
        binaryTemp.addAll(TypeUtil.stringSplit(binaryAttributesString, " ,"));
      }
      if (returningAttributesString != null) {
        returningTemp.addAll(TypeUtil.stringSplit(returningAttributesString, " ,"));
      }
      returningTemp.addAll(getMappedLdapAttributeNames());
      try {
        // An invalid search context stops construction, and with it initialize, with a
        // JavaRuntimeException.
        searchContextDN = new LdapDN(getLdapSearchContext());
      } catch (InvalidNameException e) {
        throw new SystemException.JavaRuntimeException("Search context value is invalid. msg=" + e.getMessage(), e);
      }

      binaryAttributes = Collections.unmodifiableSet(binaryTemp);
      // The order of returned attributes follows the HashSet and carries no meaning.
      returningAttributes = returningTemp.toArray(new String[returningTemp.size()]);

      log.info("Attributes to return on LDAP query: " + Arrays.toString(returningAttributes));
    }

    @Override
    public String getLdapAuthMechanism() {
      return store.getAttributeStringValueWithDefault(_ATTR_AuthMechanism);
    }

    @Override
    public Set<String> getLdapBinaryAttributes() {
      return binaryAttributes;
    }

    @Override
    public String getLdapPassword() {
      return store.getAttributeStringValueWithDefault(_ATTR_Password);
    }

    @Override
    public String getLdapSearchContext() {
      return store.getAttributeStringValueWithDefault(ATTR_SearchContext);
    }

    @Override
    public LdapDN getLdapSearchContextDN() {
      return searchContextDN;
    }

    @Override
    public String[] getLdapUrls() {
      return store.getAttributeStringMultiValuesWithDefault(_ATTR_Urls);
    }

    @Override
    public String getLdapUser() {
      return store.getAttributeStringValueWithDefault(_ATTR_LoginId);
    }

    @Override
    public String[] getReturningLdapAttributes() {
      return returningAttributes;
    }

    @Override
    public boolean useSSL() {
      return store.getAttributeBooleanValueWithDefault(ATTR_UseSSL);
    }

    @Override
    public String getAttributeForUUID() {
      return attrForUUID;
    }

    @Override
    public Cache getEntryCache() {
      return LdapUserStore.this.getEntryCache();
    }

    @Override
    public Cache getQueryCache() {
      return LdapUserStore.this.getQueryCache();
    }

    @Override
    public String getStoreId() {
      return store.getId();
    }

    @Override
    public boolean isFastBindingSupported() {
      // Reads the AllowFastBinding setting, which has no definition in ATTRIBUTE_DEFINITIONS.
      return store.getAttributeBooleanValueWithDefault("AllowFastBinding");
    }

    @Override
    public String getReferral() {
      return store.getAttributeStringValueWithDefault(ATTR_Referral);
    }

    @Override
    public boolean useConnectionPool() {
      return store.getAttributeBooleanValueWithDefault(ATTR_UseConnectionPool);
    }

    /**
     * Use LDAP paging search control.
     */
    @Override
    public boolean useLdapPaging() {
      return store.getAttributeBooleanValueWithDefault(ATTR_UseLdapPaging);
    }
    
    @Override
    public int getActiveLdapUrlIndex() {
      return activeIndex.get();
    }

    /**
     * Switches the active URL only if it still equals lastActiveIndex, so concurrent failovers
     * from the same index move it once, and returns the index now in effect. Example: two threads
     * both move 0 to 1; the second compareAndSet fails and both get 1. An index at or above the
     * URL count throws IllegalStateException.
     */
    @Override
    public int setActiveLdapUrlIndex(final int lastActiveIndex, final int newActiveIndex) {
      int maximum = getLdapUrls().length;
      if (newActiveIndex >= maximum) {
        throw new IllegalStateException("new active index is invalid, newActiveIndex=" + newActiveIndex + ", maxium=" + maximum);
      }
      activeIndex.compareAndSet(lastActiveIndex, newActiveIndex);
      return activeIndex.get();
    }

    @Override
    public int getConnectionTimeoutInSecs() {
      return store.getAttributeIntegerValueWithDefault(ATTR_ConnectTimeout);
    }

    @Override
    public int getReadTimeoutInSecs() {
      return store.getAttributeIntegerValueWithDefault(ATTR_ReadTimeout);
    }
  }

  /**
   * Method to get parent DN of DN specified by <code>dnString</code> by removing DN component from left of <code>dnString</code> until the attribute type
   * name equals specified <code>ouType</code>
   * 
   * @param ouType
   *          OU type compared using {@link String#equalsIgnoreCase(String)} to <code>Rdn.getNormType()</code> of every <code>dnString</code>'s
   *          <code>Rdn</code> except the first one
   * @param dnString
   *          DN string to used as source for operation. If <code>dnString</code> is empty, <code>null</code> is returned.
   * @return dn of the parent. If no parent found, return <code>null</code>.
   * @throws SystemException.JavaRuntimeException
   *           if any error occured during operation.
   * @see Rdn
   */
  public static final LdapDN getParentOu(final String ouType, final String dnString) {
    // ouType must not be null; a blank DN returns null.
    Preconditions.ensureParametersNotNull(ouType);
    if (TypeUtil.stringEmpty(dnString, true)) {
      return null;
    }
    try {
      LdapDN result = null;
      LdapDN dn = new LdapDN(dnString);
      // The copy is built from the normalized form, so the result has the same formatting as the
      // DN cache keys.
      LdapDN ouDn = new LdapDN(getNormNameConserveUTF(dn));
      List<Rdn> rdns = dn.getRdns();
      if (!rdns.isEmpty()) {
        for (int i = 0; i < rdns.size(); i++) {
          // Scans RDNs from the left, skipping the entry's own RDN at index 0, and stops at the
          // first one whose type matches ouType ignoring case.
          if ((i > 0) && (ouType.trim().equalsIgnoreCase(rdns.get(i).getNormType()))) {
            // Removes the i leftmost RDNs. Example: "cn=alice,ou=sales,dc=example,dc=com" with
            // ouType "ou" matches at i=1 and drops "cn=alice", giving
            // "ou=sales,dc=example,dc=com". No match after the first RDN gives null.
            for (int j = rdns.size() - 1; j >= rdns.size() - i; j--) {
              ouDn.remove(j);
            }
            result = ouDn;
            break;
          }
        }
      } else {
        result = null;
      }
      return result;
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Failed to get parent OU, msg=" + e.getMessage(), e);
    }
  }

  /**
   * Method that will return String representation of DN contained in <code>dn</code> that shared same format as <code>String dn</code> (<code>cn=abc,ou=def</code>
   * ),
   * 
   * @param dn
   * @return String with format <code>NormType1=UpValue1,NormType2=UpValue2</code>
   */
  public static final String getNormNameConserveUTF(LdapDN dn) {
    // Joins the RDNs with commas, each written as its normalized type, "=", and its user-provided
    // value; the result serves as the DN cache key and as the DN passed to lookups.
    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    for (Rdn i : dn.getRdns()) {
      if (isFirst) {
        isFirst = false;
      } else {
        sb.append(',');
      }
      sb.append(i.getNormType() + '=' + i.getUpValue());
    }
    return sb.toString();
  }

  /**
   * Inner class to query GroupOfURLs and its associated members to cache those data
   */
  class GroupOfUrlWorker extends TimerTask {

    /**
     * Builds a new map from each groupOfURLs group's raw UUID to the raw UUIDs of its memberURL
     * matches. It then replaces memberUUIDByGrpUrlUUID in one volatile write, so readers see
     * either the old map or the new one, never a partial one.
     */
    @Override
    public void run() {
      try {
        if (log.isDebugEnabled()) {
          log.debug("Querying groupOfURLs and their members to update the cache");
        }
        Map<String, Set<String>> newMemberUUIDByGrpUrlUUID = new HashMap<String, Set<String>>();
        LdapResult result = LdapConnector.findByFilter(ldapInfo, searchFilter_queryGrpOfURLs, null, params_queryGrpOfURLs);
        for (LdapEntry entry : result.getEntries()) {
          // A group without a UUID aborts the whole run and leaves the previous map in place.
          if (entry.getUUID() == null) {
            throw new SystemException.JavaRuntimeException("UUID attribute for LDAP cannot be found for dn=" + entry.getDN() + ", attrNameForUUID="
                + getAttributeForUUID());
          }
          // A group whose memberURL fails contributes an empty or partial set, since
          // getUUIDsByMemberURL logs the error and returns what it collected.
          newMemberUUIDByGrpUrlUUID.put(entry.getUUID(), getUUIDsByMemberURL(entry));
        }
        memberUUIDByGrpUrlUUID = newMemberUUIDByGrpUrlUUID;
        log.info(memberUUIDByGrpUrlUUID.size() + " groupOfURLs groups were queried and cached");
      } catch (Throwable t) {
        // catch Throwable, otherwise an error would terminate the timer thread
        log.error("Exception occured when querying/caching groupOfURLs", t);
      }
    }
  }; // GroupOfUrlWorker

  /**
   * Creating objects is not supported here; the method returns null.
   */
  @Override
  public ISaveable create(final ISession session, final ObjectClass objectClass, final Map<String, String> params) {
    // TODO to be implemented
    return null;
  }

  /**
   * Marks a BaseObject editable and returns the same instance cast to IEditable; no copy is made.
   */
  @Override
  public IEditable edit(final ISession session, final IReadOnly object, final Map<String, String> params) {
    if (object instanceof BaseObject) {
      ((BaseObject) object).setEditable(true);
    }
    return (IEditable) object;
  }

  /**
   * Only status changes are persisted: when the change list holds a setStatus entry, the "_status"
   * attribute is written. Nothing is written to LDAP, and the method returns null.
   */
  @Override
  public PersistenceResult save(final ISession session, final ISaveable object, final Map<String, String> params) {
    if (object == null || !(object instanceof BaseObject)) {
      return null;
    }
    BaseObject user = (BaseObject) object;
    List<ChangeEntry> changeEntries = user.getChanges();
    if (changeEntries != null && changeEntries.size() > 0) {
      for (int i=0; i< changeEntries.size(); i++) {
        ChangeEntry c = changeEntries.get(i);
        if (c.getAction() != null &&
            c.getAction().equals(ChangeAction.BaseObject.setStatus)) {
          createUpdateUserStatusAttribute(user);
        }
      }
    }
    return null;
  }

  @Override
  public List<PersistenceResult> saveAll(ISession session, ISaveable[] objects, Map<String, String> params) {
    // Results are collected per object in input order; a null or empty array gives an empty list.
    List<PersistenceResult> results = new ArrayList<PersistenceResult>();
    if (objects != null && objects.length > 0) {
      for (int i=0; i< objects.length; i++) {
        results.add(save(session, objects[i], params));
      }
    }
    return results;
  }
  
  /**
   * Sessions come from the server's persistence manager: read-only for status reads, writable for
   * status updates.
   */
  private SessionWrapper getSessionWrapper(boolean isReadOnly) {
    return ((PersistenceManager) serverContext.getPersistenceManager()).getSessionWrapper(isReadOnly, null);
  }
  
  /**
   * Queries the Hibernate Attribute entity named "_status" for the object's UUID and returns the
   * first row, or null when there is none. Any failure becomes JavaRuntimeException, and the
   * session is closed in finally.
   */
  private Attribute getUserStatus(BaseObject user) {
    SessionWrapper wrapper = getSessionWrapper(true);
    Attribute attr = null;
    try {
      Session session = wrapper.getSession();
      Query query = session.createQuery("from Attribute where name = :userStatus and UUID= :userUUID");
      query.setParameter("userStatus", "_status");
      query.setParameter("userUUID", user.getUUID());
      List<Attribute> list = (List<Attribute>) query.list();
      for (int i=0; i< list.size(); i++) {
        attr = list.get(0);
      }
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Failed to get user status, msg=" + e.getMessage(), e);
    } finally {
      wrapper.close();
    }
    return attr;
  }
  
  /**
   * Writes the value of the first setStatus change into the "_status" attribute, creating it with
   * object class User when absent, then flushes and commits. Failures become JavaRuntimeException,
   * and the session is closed either way.
   */
  private void createUpdateUserStatusAttribute(BaseObject user) {
    if (user != null) {
      List<ChangeEntry> changes = user.getChanges();
      ChangeEntry stsChangeEntry = null;
      for (int i=0; i< changes.size(); i++) {
        ChangeEntry c = changes.get(i);
        if (c.getAction().equals(ChangeAction.BaseObject.setStatus)) {
          stsChangeEntry = c;
          break;
        }
      }
      if (stsChangeEntry != null) {
        SessionWrapper wrapper = getSessionWrapper(false);
        try {
          Session session = wrapper.getSession();
          // The existing attribute is read in its own read-only session, then saved or updated
          // through the writable one.
          Attribute attribute = getUserStatus(user);
          if (attribute == null) {
            attribute = new Attribute(user.getUUID(), ObjectClass.User, "_status", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
            session.save(attribute);
          }
          // The new status is property 0 of the change entry.
          attribute.setStringValue(stsChangeEntry.getPropertyStringValue(0));
          session.saveOrUpdate(attribute);
          session.flush();
          wrapper.commit();
        } catch (Exception e) {
          throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
        } finally {
          wrapper.close();
        }
      }
    }
  }

  /**
   * Resolves a group's memberURL with the fixed member params and returns the raw UUIDs of the
   * matches; a null group gives null.
   */
  private Set<String> getUUIDsByMemberURL(LdapEntry groupOfUrl) {
    // resolves memberURL and collects the UUIDs of the members
    if (groupOfUrl == null)
      return null;

    Set<String> result = new HashSet<String>();
    try {
      LdapResult memberResult = resolveMemberURL(groupOfUrl, this.params_queryMemberURL);

      for (LdapEntry entry : memberResult.getEntries()) {
        if (entry.getUUID() == null) {
          throw new SystemException.JavaRuntimeException("UUID attribute for LDAP cannot be found for dn=" + entry.getDN() + ", attrNameForUUID="
              + getAttributeForUUID());
        }
        result.add(entry.getUUID());
      }
    } catch (Exception e) {
      // Errors, including a member without a UUID, are logged, and the set gathered so far is
      // returned.
      log.error("Exception when searching memberUrl for group DN: " + groupOfUrl.getDN(), e);
    }
    return result;
  }

  /**
   * Returns null for an unset attribute name, a missing value or a non-String value. A String is
   * parsed with the configured formatter in UTC, and a parse failure is logged at info level and
   * returns null. A missing pattern throws from useDateTimeFormatter and is not caught here.
   */
  private Date getTimestampAttribute(final LdapEntry entry, final String ldapAttrName) {
    if (TypeUtil.stringEmpty(ldapAttrName, true)) {
      return null;
    }
    Object o = entry.getAttributeValue(ldapAttrName);
    if (o == null) {
      return null;
    }
    if (o instanceof String) {
      String s = (String) o;
      try {
        DateTime dateTime = useDateTimeFormatter().parseDateTime(s);
        return dateTime.toDate();
      } catch (IllegalArgumentException e) {
        log.info("Failed to parse " + ldapAttrName + " with value=" + s + ", message=" + e.getMessage());
        return null;
      }
    }

    return null;
  }

}
