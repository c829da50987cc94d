package com.galtenex.am.server;

import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.Var;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class validates database schema. If database schema does not match,
 * this class raises an exception to prevent server from starting. There are
 * a number of configuration parameters for validation. They are all defined
 * with System Properties:
 * <ul>
 * <li><b>am.schema.required_schema_version</b> - Required database schema version. Set
 * this to minimum schema version required by this version of software.</li>
 * <li><b>am.schema.skip_validation</b> - Set to true to skip schema validation
 * at all. Set to false by default.</li>
 * </ul>
 */
public class DbSchemaValidator {

  /** Logger */
  private static final Logger log = LogManager.getLogger(DbSchemaValidator.class);

  /** Default parameter name prefix */
  public static final String PARAM_PREFIX = "am.schema.";
  /** Default parameter name of required schema version */
  public static final String PARAM_REQUIED_SCHEMA_VERSION = "required_schema_version";
  /** Default parameter name of whether to skip validation */
  public static final String PARAM_SKIP_VALIDATION = "skip_validation";

  /** Var name that stores database schema version */
  public static final String VAR_SCHEMA_VERSION = "SchemaVersion";

  private final IServerContext serverContext;
  private final IDbConnectionProvider provider;

  /**
   * Fallback used when there is no AM_VARS table or no SchemaVersion row; validate() then compares
   * this default value against the required version.
   */
  private Var schemaVar = new Var(VAR_SCHEMA_VERSION, "1009", -1L);
  private boolean isAutoSchemaCreation = false;

  // configuration variables
  private boolean skipSchemaValidation;
  /**
   * Read once at construction; defaults to 1042 when am.schema.required_schema_version is not set.
   */
  private final int requiredSchemaVersion;

  public DbSchemaValidator(IServerContext serverContext, IDbConnectionProvider provider) {
    this.serverContext = serverContext;
    this.provider = provider;

    // Only system properties under the am.schema. prefix feed the settings below.
    Map<String, String> props = MapUtil.toMap(System.getProperties(), null);
    props = MapUtil.filterByPrefix(props, PARAM_PREFIX, true, false);

    requiredSchemaVersion = MapUtil.getPropertyAsInt(props, PARAM_REQUIED_SCHEMA_VERSION, 1042);
    skipSchemaValidation = MapUtil.getPropertyAsBoolean(props, PARAM_SKIP_VALIDATION, false);

    // The same hbm2ddl property is checked in EhCacheConfigurator, so both skip their work
    // together when the schema is being created from scratch.
    String hbmDdlAuto = System.getProperty("am.domain.store.hibernate.hbm2ddl.auto");
    isAutoSchemaCreation = "create".equalsIgnoreCase(hbmDdlAuto);
  }

  /**
   * Throws SchemaUpgradeRequired to stop start-up when the stored version is below the required
   * one; returns quietly otherwise or when validation is turned off.
   */
  public void validate() {
    if (skipSchemaValidation) {
      // schema validation is skipped
      return;
    }
    if (isAutoSchemaCreation) {
      // automatic schema creation is specified in hbm2ddl, skip this step
      return;
    }

    // Must run before schemaVar is read, since it replaces the default Var with the stored row.
    querySchemaVersion();

    final int currentSchemaVer = schemaVar.getValueAsInteger();

    log.info("Database schema version is " + currentSchemaVer + ", requires " + requiredSchemaVersion);

    boolean isSchemaUpgradeRequired = isSchemaUpdateRequired();
    if (isSchemaUpgradeRequired) {
      log.error("Database schema upgrade is required, current version=" + currentSchemaVer + ", requires " + requiredSchemaVersion);
      throw new SystemException.DatabaseException.SchemaUpgradeRequired(
          "Schema upgrade is required, current version=" + currentSchemaVer + ", requires " + requiredSchemaVersion,
          currentSchemaVer, requiredSchemaVersion);
    }
  }

  //
  //  Helper
  //
  private boolean isSchemaUpdateRequired() {
    // Strictly less than: a stored version equal to or above the required one passes.
    return schemaVar.getValueAsInteger() < requiredSchemaVersion;
  }

  /**
   * Loads the SchemaVersion row into schemaVar over plain JDBC. Any failure is rethrown as
   * DatabaseException; the connection always goes back to the provider.
   */
  private void querySchemaVersion() {
    Connection conn = provider.getConnection();

    PreparedStatement ps = null;
    ResultSet result = null;
    String stmtString = "";

    try {

        DatabaseMetaData meta = conn.getMetaData();
        boolean hasVars = false;

        // check for am vars table
        result = meta.getTables(null, null, "AM_VARS", new String[] { "TABLE" });
        // Metadata name matching can be case-sensitive and databases store unquoted names in upper
        // or lower case, so both spellings are tried.
        if (result.next()) hasVars = true;
        result.close();
        if (!hasVars) {
          result = meta.getTables(null, null, "am_vars", new String[] { "TABLE" });
          if (result.next()) hasVars = true;
          result.close();
        }
        if (hasVars) {
            // query the vars table directly over JDBC
            String tableVars = DbUtil.getProperCaseTableName(conn.getMetaData(), "am_vars");

            stmtString = "select * from " + tableVars + " where va_name = ?";
            ps = conn.prepareStatement(stmtString);
            ps.setString(1, VAR_SCHEMA_VERSION);
            result = ps.executeQuery();

            // If several rows match, the last one read wins.
            while (result.next()) {
                Var var = toVar(result);
                if (VAR_SCHEMA_VERSION.equals(var.getName())) {
                    schemaVar = var;
                }
            }
            result.close();
            ps.close();

        } else {
            log.debug("AM_VARS or am_vars table does not exist");
        }

    } catch (Exception e) {
      log.error("Failed to query schema and data versions, stmt=" + stmtString + ", msg=" + e.getMessage(), e);
      throw new SystemException.DatabaseException("Failed to query schema and data versions, msg=" + e.getMessage(), e);
    } finally {
      // Resources closed above are closed again here; closing an already closed JDBC ResultSet or
      // Statement has no effect.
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
        provider.closeConnection(conn);
      } catch (Exception e) {
        log.warn("Exception occured when closing db connection, msg=" + e.getMessage(), e);
      }
    }
  }

  /**
   * Maps the current row to a Var; SQL errors become DatabaseException.
   */
  private Var toVar(ResultSet result) {
    try {

      String name = result.getString("va_name");
      String value = result.getString("va_value");
      long version = result.getLong("va_version");

      return new Var(name, value, version);

    } catch (SQLException e) {
      throw new SystemException.DatabaseException("Failed to convert result to Var object, msg=" + e.getMessage(), e);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Test Purposes

  public static void main(String[] args) {
    // Runs the check against the default connection provider with no server context.
    SystemProperties.getHomeDir();

    // dump schema version
    IDbConnectionProvider provider = DbConnectionProviderFactory.newConnectionProvider(null);
    DbSchemaValidator dbsv = new DbSchemaValidator(null, provider);
    dbsv.validate();

    provider.close();
  }
}
