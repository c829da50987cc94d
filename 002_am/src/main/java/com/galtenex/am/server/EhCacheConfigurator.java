/*
 * Builds an Ehcache CacheManager from an XML configuration file and, when peer discovery is db or
 * multicast, rewrites its RMI replication settings from the server records stored in the database.
 * configure reads the am.ehcache.* system properties and parses the file. It then loads every
 * server row through getServerInfo, picks the entry for this process with getThisServerId, and
 * hands the parsed Configuration to the db or multicast branch, which edits the listener and
 * provider factory entries in place before the CacheManager is created. When the schema is being
 * auto-created, no server rows exist, or this server cannot be identified, the file's
 * configuration is used unchanged.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ServerInfo;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EhCacheUtil;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.util.PropertyUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EhCacheConfigurator {

  /** Logger */
  private static final Logger log = LogManager.getLogger(EhCacheConfigurator.class);

  // Peer discovery types
  public enum PeerDiscovery { multicast, db, manual }

  // configuration prefix
  public static final String PARAM_PREFIX = "am.ehcache.";
  public static final String PARAM_CONFIG_FILE = "config_file";
  public static final String PARAM_PEER_DISCOVERY = "peer_discovery";
  public static final String PARAM_DEFAULT_RMI_PORT = "default_rmi_port";
  public static final String PARAM_DEFAULT_REM_OBJ_PORT = "default_rem_obj_port";
  public static final String PARAM_MULTICAST_ADDR = "multicast_addr";
  public static final String PARAM_MULTICAST_PORT = "multicast_port";
  public static final String PARAM_MULTICAST_TTL = "multicast_ttl";

  private EhCacheConfigurator() {}

  public static CacheManager configure(IServerContext serverContext, IDbConnectionProvider dbProvider, Map<String, String> params) {

    // System properties are copied into a map and narrowed to those starting with PARAM_PREFIX, so
    // the PARAM_* names below are looked up in that map; for example an unset config_file gives
    // am5-ehcache.xml and an unset peer_discovery gives db.
    Map<String, String> props = MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(), new HashMap<>()), PARAM_PREFIX, true, false);

    String filename = MapUtil.getProperty(props, PARAM_CONFIG_FILE, "am5-ehcache.xml");
    String discoveryString = MapUtil.getProperty(props, PARAM_PEER_DISCOVERY, PeerDiscovery.db.name());
    // valueOf is case sensitive and matches only multicast, db or manual, so any other text, such
    // as DB, throws IllegalArgumentException before the file is read.
    PeerDiscovery discovery = PeerDiscovery.valueOf(discoveryString);
    int defaultRmiPort = MapUtil.getPropertyAsInt(props, PARAM_DEFAULT_RMI_PORT, (Integer) IServer.DEF_CachePort.getDefaultValue());
    int defaultRemObjPort = MapUtil.getPropertyAsInt(props, PARAM_DEFAULT_REM_OBJ_PORT, (Integer) IServer.DEF_RemoteObjectPort.getDefaultValue());

    String multicastAddr = MapUtil.getProperty(props, PARAM_MULTICAST_ADDR, null);
    // The -1 default makes an unset multicast port fail the check in the multicast branch; the TTL
    // defaults to 1.
    int multicastPort = MapUtil.getPropertyAsInt(props, PARAM_MULTICAST_PORT, -1);
    int multicastTtl = MapUtil.getPropertyAsInt(props, PARAM_MULTICAST_TTL, 1);

    FileUtil.LoadedFile file = FileUtil.getFileInputStream(filename, null);
    // A missing file is fatal, unlike the later early exits, which still return a manager built
    // from the file.
    if (file == null) {
      throw new SystemException.JavaRuntimeException("Failed to find Ehcache configuration file. Filename to find is " + filename);
    }
    log.info("Ehcache file is loaded from: " + file.fullPath);

    Configuration conf = ConfigurationFactory.parseConfiguration(file.stream);

    String hbmDdlAuto = System.getProperty("am.domain.store.hibernate.hbm2ddl.auto");
    boolean isAutoSchemaCreation = "create".equalsIgnoreCase(hbmDdlAuto);
    // With hbm2ddl set to create (in any letter case), the database is not queried and the file's
    // configuration is used as is.
    if (isAutoSchemaCreation) {
      log.info("Automatic schema creation is spcified in hbm2ddl, skip configuration");
      return new CacheManager(conf);
    }

    log.info("Peer discovery is set to " + discovery);

    // discover servers from db
    if (discovery == PeerDiscovery.db || discovery == PeerDiscovery.multicast) {

      // load servers
      List<ServerEntry> servers = getServerInfo(dbProvider, defaultRmiPort, defaultRemObjPort);

      // An empty server list leaves the file configuration untouched rather than failing start-up.
      if (servers.size() == 0) {
        log.info("No server instance found. This is normal for first time server start-up with no data. Skip configuration by DB");
        return new CacheManager(conf);
      }

      log.info("Number of servers: " + servers.size());

      // determine serverId
      String serverId = getThisServerId(serverContext, servers);
      // A null or empty id means resolution ended in a mode that getThisServerId does not accept.
      if (TypeUtil.stringEmpty(serverId, true)) {
        log.info("Failed to resolve serverId for this server instance, skip Ehcache configuration");
        return new CacheManager(conf);
      }

      ServerEntry thisServer = null;
      // There is no break, so every server is logged, and if two rows share the id the last one
      // becomes thisServer; the match is assigned before the log call, so that row is tagged as
      // this server.
      for (ServerEntry server : servers) {
        if (server.id.equals(serverId))
          thisServer = server;
        log.debug("Server " + (server == thisServer ? "(this server) " : "") + server);
      }

      if (thisServer == null) {
        log.info("Failed to find this server instance, skip Ehcache configuration");
        return new CacheManager(conf);
      }

      // The db branch writes an explicit peer list, while the multicast branch first requires both
      // the group address and the port.
      if (discovery == PeerDiscovery.db)
        configureDb(conf, servers, thisServer);
      else if (discovery == PeerDiscovery.multicast) {
        StringBuilder error = new StringBuilder();

        // Both missing values are collected into one message; for example a blank address and port
        // -1 give "multicast group address (multicast_addr) multicast group port (multicast_port)
        // must be specified to enable peer discovery using multicast", thrown so that no manager
        // is built.
        if (TypeUtil.stringEmpty(multicastAddr, true))
          error.append("multicast group address (").append(PARAM_MULTICAST_ADDR).append(") ");

        if (multicastPort <= 0)
          error.append("multicast group port (").append(PARAM_MULTICAST_PORT).append(") ");

        if (error.length() > 0) {
          error.append("must be specified to enable peer discovery using multicast");
          String errorMessage = error.toString();
          log.error(errorMessage);
          throw new IllegalArgumentException(errorMessage);
        }
        configureMulticast(conf, servers, thisServer, multicastAddr, multicastPort, multicastTtl);
      }
    }

    // Manual discovery comes straight here, so the factories from the file are kept as written.
    return new CacheManager(conf);
  }

  private static void configureDb(Configuration conf, List<ServerEntry> servers, ServerEntry thisServer) {
    // With a single server no listener is configured, but the provider factory is still written
    // from the database rows.
    if (servers.size() > 1)
      configureDb_RMIPeerListenerFactory(conf, servers, thisServer);
    else
      log.info("Skip RMI peer listener factory configuration, since there is only one server (no replication required)");

    configureDb_RMIPeerProviderFactory(conf, servers, thisServer);
  }

  private static void configureMulticast(Configuration conf, List<ServerEntry> servers, ServerEntry thisServer,
      String multicastAddr, int multicastPort, int multicastTtl) {

    // Unlike the db branch, the listener is configured even when only one server row exists.
    configureDb_RMIPeerListenerFactory(conf, servers, thisServer);

    configureMulticast_RMIPeerProviderFactory(conf, thisServer, multicastAddr, multicastPort, multicastTtl);
  }

  private static void configureDb_RMIPeerListenerFactory(Configuration conf, List<ServerEntry> servers, ServerEntry thisServer) {
    // find RMICacheManagerPeerListenerFactory
    FactoryConfiguration rmiListenerFactory = null;
    boolean hasRMIListenerFactory = false;

    // Only an entry whose class name is exactly RMICacheManagerPeerListenerFactory is edited; the
    // first match is used and any later ones are left alone.
    for (FactoryConfiguration factory : conf.getCacheManagerPeerListenerFactoryConfigurations()) {
      hasRMIListenerFactory = RMICacheManagerPeerListenerFactory.class.getName().equals(factory.getFullyQualifiedClassPath());
      if (hasRMIListenerFactory) {
        rmiListenerFactory = factory;
        break;
      }
    }

    // create one if does not exists
    if (!hasRMIListenerFactory) {
      log.debug("RMICacheManagerPeerListenerFactory is not set, creating one");

      rmiListenerFactory = new FactoryConfiguration();
      rmiListenerFactory.setClass(RMICacheManagerPeerListenerFactory.class.getName());
      // Empty properties give the parser below a non-null string to split.
      rmiListenerFactory.setProperties("");
      conf.addCacheManagerPeerListenerFactory(rmiListenerFactory);
    }

    // default to use , as separator
    rmiListenerFactory.setPropertySeparator(",");
    Properties props = PropertyUtil.parseProperties(rmiListenerFactory.getProperties(), rmiListenerFactory.getPropertySeparator());

    // Only port and remoteObjectPort are overwritten with this server's values; other keys from
    // the file survive the round trip.
    props.setProperty("port", String.valueOf(thisServer.port));
    props.setProperty("remoteObjectPort", String.valueOf(thisServer.remoteObjectPort));

    String prop = EhCacheUtil.toString(props, rmiListenerFactory.getPropertySeparator());
    log.info("Setting RMI cache peer listener factory: " + prop);

    rmiListenerFactory.setProperties(prop);
  }

  private static void configureDb_RMIPeerProviderFactory(Configuration conf, List<ServerEntry> servers, ServerEntry thisServer) {
    // find RMICacheManagerPeerProviderFactory
    FactoryConfiguration rmiPeerFactory = null;
    boolean hasRMIPeerFactory = false;

    // Same rule as for the listener: the first entry with exactly this class name is reused.
    for (FactoryConfiguration factory : conf.getCacheManagerPeerProviderFactoryConfiguration()) {
      hasRMIPeerFactory = RMICacheManagerPeerProviderFactory.class.getName().equals(factory.getFullyQualifiedClassPath());
      if (hasRMIPeerFactory) {
        rmiPeerFactory = factory;
        break;
      }
    }

    // create one if does not exists
    if (!hasRMIPeerFactory) {
      log.debug("RMICachePeerProviderFactory is not set, creating one");

      rmiPeerFactory = new FactoryConfiguration();
      rmiPeerFactory.setClass(RMICacheManagerPeerProviderFactory.class.getName());
      // A newly created provider starts as manual discovery, and its properties are replaced at
      // the end of this method anyway.
      rmiPeerFactory.setProperties("peerDiscovery=manual");
      conf.addCacheManagerPeerProviderFactory(rmiPeerFactory);
    }

    List<String> addressAndPortStrings = new ArrayList<>(servers.size());

    for (ServerEntry server : servers) {
      // the cache port of this server itself is not added to the replication list
      if (!server.id.equals(thisServer.id))
        addressAndPortStrings.add(server.getIpAddressAndPort());
      addressAndPortStrings.add(server.getIpAddressAndRemoteObjectPort());
    }

    Set<String> replicatedCacheNames = EhCacheUtil.extractPeerAwareCacheNames(conf);

    if (log.isDebugEnabled()) {
      log.debug("Replicated caches based on configuration file: ");
      String[] names = replicatedCacheNames.toArray(new String[replicatedCacheNames.size()]);
      Arrays.sort(names);
      for (String name : names)
        log.debug("  + " + name);
    }

    // The peer addresses and the cache names taken from the parsed configuration together form the
    // provider's property string.
    String prop = EhCacheUtil.createPropertiesForRMICachePeerProviderFactory(addressAndPortStrings, replicatedCacheNames);
    log.info("Setting RMI cache peer provider factory: " + prop);

    // This replaces any properties the file gave this factory; nothing is merged, unlike the
    // listener.
    rmiPeerFactory.setProperties(prop);
  }

  private static void configureMulticast_RMIPeerProviderFactory(Configuration conf, ServerEntry thisServer,
      String multicastAddr, int multicastPort, int multicastTtl) {
    // find RMICacheManagerPeerProviderFactory
    FactoryConfiguration rmiPeerFactory = null;
    boolean hasRMIPeerFactory = false;

    for (FactoryConfiguration factory : conf.getCacheManagerPeerProviderFactoryConfiguration()) {
      hasRMIPeerFactory = RMICacheManagerPeerProviderFactory.class.getName().equals(factory.getFullyQualifiedClassPath());
      if (hasRMIPeerFactory) {
        rmiPeerFactory = factory;
        break;
      }
    }

    // create one if does not exists
    if (!hasRMIPeerFactory) {
      log.debug("RMICachePeerProviderFactory is not set, creating one");

      rmiPeerFactory = new FactoryConfiguration();
      rmiPeerFactory.setClass(RMICacheManagerPeerProviderFactory.class.getName());
      // Created without properties, since they are set from the multicast settings below.
      conf.addCacheManagerPeerProviderFactory(rmiPeerFactory);
    }

    // The names are only logged here; the properties are built from address, port and TTL alone.
    Set<String> replicatedCacheNames = EhCacheUtil.extractPeerAwareCacheNames(conf);

    if (log.isDebugEnabled()) {
      log.debug("Replicated caches based on configuration file: ");
      String[] names = replicatedCacheNames.toArray(new String[replicatedCacheNames.size()]);
      Arrays.sort(names);
      for (String name : names)
        log.debug("  + " + name);
    }

    String prop = EhCacheUtil.createPropertiesForRMICachePeerProviderFactory(multicastAddr, multicastPort, multicastTtl);
    log.info("Setting RMI cache peer provider factory: " + prop);

    rmiPeerFactory.setProperties(prop);
  }

  /**
   * One server row from getServerInfo, with ports already defaulted; all fields are final.
   */
  private static final class ServerEntry {

    public final String id;
    public final int idInt;
    public final String ipAddress;
    public final String macAddress;

    public final int port;
    public final int remoteObjectPort;

    public ServerEntry(ResultSet resultSet, int defaultRmiPort, int defaultRemObjPort) {
      try {

        // Column names are the aliases from the query in getServerInfo, so renaming an alias there
        // breaks these reads.
        this.id = resultSet.getString("ob_id");
        this.idInt = resultSet.getInt("ob_id_int");
        this.ipAddress = resultSet.getString("ipaddr");
        this.macAddress = resultSet.getString("macaddr");

        // getInt returns 0 for SQL NULL, which is what the outer joins yield when a server has no
        // CachePort or RemoteObjectPort attribute. Zero or negative values fall back to the
        // defaults, so a NULL port with defaultRmiPort 40001 gives port 40001.
        int port = resultSet.getInt("port");
        int remoteObjectPort = resultSet.getInt("remoteObjectPort");

        this.remoteObjectPort = remoteObjectPort > 0 ? remoteObjectPort : defaultRemObjPort;
        this.port = port > 0 ? port : defaultRmiPort;

      } catch (SQLException e) {
        throw new SystemException.DatabaseException("Failed to convert result set to ServerEntry, msg=" + e.getMessage(), e);
      }
    }

    public String getIpAddressAndPort() {
      return ipAddress + ":" + port;
    }

    public String getIpAddressAndRemoteObjectPort() {
      return ipAddress + ":" + remoteObjectPort;
    }

    @Override
    public String toString() {
      // If formatting fails, the default object string plus the message is returned, so a logging
      // call does not fail on a bad value.
      try {
        return String.format("%1$s (%2$s:%3$d), idInt=%4$d", id, ipAddress, port, remoteObjectPort, idInt);
      } catch (Throwable t) {
        return super.toString() + ", failed to autoformat string, msg=" + t.getMessage();
      }
    }

  }

  private static String getThisServerId(IServerContext serverContext, Collection<ServerEntry> servers) {
    // Entries are converted to ServerInfo so that ServerResolution can match this process against
    // the rows.
    List<ServerInfo> svrInfos = new ArrayList<>();

    for (ServerEntry server : servers) {
      svrInfos.add(new ServerInfo(server.id, server.idInt, server.ipAddress, server.macAddress));
    }

    try {
      ServerResolution.ResolutionResult resolution = ServerResolution.resolveServerId(svrInfos, serverContext.getServerId(), false);
      // Only the three modes for an id resolved by IP, by MAC address or as specified are
      // accepted; any other mode yields null. Any exception, including one from a null
      // serverContext, is wrapped in JavaRuntimeException.
      if (resolution.mode == ServerResolution.ResolutionMode.S_OK_ID_RESOLVED_BY_IP
          || resolution.mode == ServerResolution.ResolutionMode.S_OK_ID_RESOLVED_BY_MACADDR
          || resolution.mode == ServerResolution.ResolutionMode.S_OK_ID_SPECIFIED)
        return resolution.resolvedServer.id;

      return null;

    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Failed to resolve server id,  msg=" + e.getMessage(), e);
    }
  }

  private static List<ServerEntry> getServerInfo(IDbConnectionProvider dbProvider, int defaultRmiPort, int defaultRemObjPort) {
    Connection conn = dbProvider.getConnection();

    PreparedStatement ps = null;
    ResultSet result = null;
    String stmtString = "";

    try {

      // Table names are resolved to the letter case the database metadata reports, so the query
      // works whether identifiers are stored upper or lower case.
      String tableObject = DbUtil.getProperCaseTableName(conn.getMetaData(), "am_object");
      String tableAttribute = DbUtil.getProperCaseTableName(conn.getMetaData(), "am_attribute");

      // Each server object gets four attribute values, joined by uuid, class and attribute name.
      // Outer joins keep servers that lack an attribute, with NULL in that column, and ordering by
      // ob_id_int fixes the order of the peer list.
      stmtString = "select ob_id_int, ob_id, a1.at_string_value as ipaddr"
          + ", a2.at_long_value as port"
          + ", a3.at_long_value as remoteObjectPort"
          + ", a4.at_string_value as macaddr"
          + " from " + tableObject
          // inetaddress
          + " left outer join " + tableAttribute + " a1 on ob_uuid = a1.at_uuid and a1.at_class = '" + EnumConstant.ObjectClass.Server + "' and a1.at_name = '"
          + "InetAddress" + "'"
          // cacheport
          + " left outer join " + tableAttribute + " a2 on ob_uuid = a2.at_uuid and a2.at_class = '" + EnumConstant.ObjectClass.Server + "' and a2.at_name = '"
          + "CachePort" + "'"
          // remoteobjport
          + " left outer join " + tableAttribute + " a3 on ob_uuid = a3.at_uuid and a3.at_class = '" + EnumConstant.ObjectClass.Server + "' and a3.at_name = '"
          + "RemoteObjectPort" + "'"
          // macaddress
          + " left outer join " + tableAttribute + " a4 on ob_uuid = a4.at_uuid and a4.at_class = '" + EnumConstant.ObjectClass.Server + "' and a4.at_name = '"
          + "MacAddress" + "'"
          // filter
          + " where ob_object_class='" + EnumConstant.ObjectClass.Server + "'"

          // order by id int
          + " order by ob_id_int";

      // The statement is built only from constants and table names, so no parameters are bound.
      ps = conn.prepareStatement(stmtString);
      result = ps.executeQuery();

      List<ServerEntry> servers = new ArrayList<>();
      while (result.next()) {
        servers.add(new ServerEntry(result, defaultRmiPort, defaultRemObjPort));
      }

      // The list is filled before the finally block runs, so every row is already copied out when
      // the result set closes.
      return servers;

    } catch (Exception e) {
      // Any failure, including a ServerEntry conversion error, is logged with the statement text
      // and rethrown as DatabaseException.
      log.error("Failed to query schema and data versions stmt=" + stmtString + ", msg=" + e.getMessage(), e);
      throw new SystemException.DatabaseException("Failed to query schema and data versions, msg=" + e.getMessage(), e);
    } finally {
      // Each resource closes in its own try, so a failing close is only logged and cannot replace
      // the query's result or exception; the connection is returned through the provider rather
      // than closed directly.
      try {
        if (result != null) result.close();
      } catch (Exception e) {
        log.warn("Exception occured when closing result set, msg=" + e.getMessage(), e);
      }
      try {
        if (ps != null) ps.close();
      } catch (Exception e) {
        log.warn("Exception occured when closing prepared statement, msg=" + e.getMessage(), e);
      }
      try {
        dbProvider.closeConnection(conn);
      } catch (Exception e) {
        log.warn("Exception occured when closing db connection, msg=" + e.getMessage(), e);
      }
    }
  }

}
