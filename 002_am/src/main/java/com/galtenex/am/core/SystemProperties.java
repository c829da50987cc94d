/*
 * Loads the AccessMatrix system settings once, in the private constructor that the static
 * singleton field runs during class initialization, so the first call to any static method here
 * triggers the whole load. The constructor reads build version and info from the jar manifest,
 * finds the properties file in the working directory or on the class paths, and resolves the home
 * directory and server id first. It then expands macros and copies the remaining loaded entries
 * into the JVM's System properties. After that it configures log4j through prepareLogger and
 * prints and logs every effective System property with secrets masked. The getters afterwards read
 * System properties directly, so they see any later System.setProperty change.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.MapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Simply wrap java.lang.System, add some more methods.
 *
 **/
public class SystemProperties {

    // AccessMatrix default system home
    public static final String ACMATRIX_HOME = "ACMATRIX_HOME";

    // Name of file containing Isprint AccessMatrix System Properties. Location is referred to classpath.
    public static final String AM_SYSTEM_PROPERTIES = "am.system.properties";

    // Name of file containing logging setting. Location is referred to classpath.
    public static final String AM_LOG_PROPERTIES = "am.log.properties";

    // Common properties
    public static final String AM_SERVER_ID = "am.server.id";
    public static final String AM_DOMAIN_ID = "am.domain.id";

    // Common directories
    public static final String AM_PLUGINDIR = "am.plugindir";
    public static final String AM_WORKDIR = "am.workdir";

    // Domain Store
    public static final String AM_DOMAIN_STORE = "am.domain.store";
    public static final String AM_DOMAIN_STORE_CONFIG_FILE = "am.domain.store.config_file";
    public static final String AM_DOMAIN_STORE_DATASOURCE = "am.domain.store.datasource";
    public static final String AM_DOMAIN_STORE_DIALECT = "am.domain.store.dialect";
    public static final String AM_DOMAIN_STORE_DRIVER_CLASS = "am.domain.store.driver_class";
    public static final String AM_DOMAIN_STORE_URL = "am.domain.store.url";
    public static final String AM_DOMAIN_STORE_USERNAME = "am.domain.store.username";
    public static final String AM_DOMAIN_STORE_PASSWORD = "am.domain.store.password";
    public static final String AM_DOMAIN_STORE_EXTRA_MAPPING_PREFIX = "am.domain.store.extra_mapping.";

    public static final String AM_EVENT_MANAGER = "am.event_manager";
    public static final String AM_EVENT_MANAGER_CLASS = "am.event_manager.class";

    public static final String AM_CRYPTO_PKCS11_USERPIN = "am.crypto.pkcs11.userpin";

    public static final String AM_CRYPTO = "am.crypto";

    public static final String AM_PINMAILER_WORKFLOW_CONFIG_FILE = "am.pinmailer.workflow.config_file";

    public static final String AM_ADMIN_WORKFLOW_CONFIG_FILE = "am.admin.workflow.config_file";

    public static final String AM_EHCACHE_JMX = "am.ehcache.jmx";

    public static final String AM_ATTR_TEMPLATE = "am.attr_template";

    public static final String AM_FIELD_DEFINITION = "am.field_definition";

    public static final String AM_AUDIT_SPEC = "am.audit_spec";

    public static final String AM_AUDIT_DB_DIRECT = "am.audit.db.direct";

    public static final String AM_BOOTSTRAP = "am.bootstrap";

    public static final String AM_BOOTSTRAP_CATCH_ALL_THROWABLES = "am.bootstrap.catch_all_throwables";

    public static final String AM_BOOTSTRAP_ONE_IS_ENOUGH = "am.bootstrap.one_is_enough";

    public static final String AM_RADIUS_SERVER_ENABLED = "am.radius.enabled";

    public static final String AM_SERVER_MONITORING = "am.server_monitoring";

    public static final String AM_SERVER_MONITORING_INTERVAL_SECS = "am.server_monitoring.intervalInSecs";

    public static final String USOCLIENT_VERSION = "usoclient.initialversion";

    public static final String UCM_CONVERTER_FOLDER = "ucm.converter.folder";

    /**
     * Creating this instance during class initialization runs the constructor's loading steps once
     * per class loader; nothing in the class reads it afterwards.
     */
    private static final SystemProperties singletonInstance = new SystemProperties();

    private static String systemPropertiesPath;
    private static String buildVersion;
    private static String buildInfo;
    private static String packageInfo;

    private SystemProperties() {
        // clone System's properties
        Properties props = new Properties(System.getProperties());

        buildVersion = "<none>";
        buildInfo = "<none>";

        String jarFileName = null;
        // Looks up this class's own .class resource URL to tell whether it was loaded from a jar
        // or from a directory.
        Class clz = this.getClass();
        String pathToThisClass = clz
                .getResource('/' + clz.getName().replace('.', '/') + ".class")
                .toString();

        // A '!' marks a jar URL: for
        // jar:file:/x/am.jar!/com/galtenex/am/core/SystemProperties.class the part before it,
        // jar:file:/x/am.jar, is the jar whose manifest is read next.
        if (pathToThisClass.lastIndexOf("!") > 0) {
            jarFileName = pathToThisClass.substring(0, pathToThisClass.lastIndexOf("!"));
            packageInfo = "Package location: " + jarFileName;

            String manifestPath = jarFileName + "!/META-INF/MANIFEST.MF";

            // First, try to retrieve the version from MANIFEST.MF
            try {
                // Try to test existence of the file
                new URL(manifestPath).openStream();

                Manifest manifest = new Manifest(new URL(manifestPath).openStream());

                String buildVersion = manifest.getMainAttributes().getValue("Build-Version");
                if (null != buildVersion && buildVersion.length() > 0) {
                    SystemProperties.buildVersion = buildVersion;
                }

                String buildInfo = manifest.getMainAttributes().getValue("Build-Info");
                if (null != buildInfo && buildInfo.length() > 0) {
                    SystemProperties.buildInfo = buildInfo;
                }

            } catch (Exception e) {
                System.err.println("Failed to retrieve AccessMatrix build number, msg=" + e.getClass().getName() + ":" + e.getMessage());
            }
        } else {
            // The directory case strips the class's resource path, e.g.
            // file:/app/classes/com/galtenex/am/core/SystemProperties.class becomes
            // file:/app/classes/.
            packageInfo = "Package location: " + pathToThisClass.substring(0, pathToThisClass.length() - (clz.getName().replace('.', '/') + ".class").length());
        }

        String versionInfo = "AccessMatrix(TM) version \"" + buildVersion + "\"";
        System.out.println(versionInfo);
        System.out.println(buildInfo);
        System.out.println(packageInfo);

        // Get location of am.system.properties, this is Java -D parameter or default
        systemPropertiesPath =
                MapUtil.getPropertyAsFilePath(System.getProperties(), AM_SYSTEM_PROPERTIES,
                        "amsystem.properties", null);

        // Three sources are tried in order and the first one found wins: a file resolved against
        // the working directory, this class's class loader, then the system class loader; if none
        // is found only a warning is printed and startup continues with System properties alone.
        try {
            // merge default info with am.system.properties file
            String loadedSystemPropertiesPath = "";

            // Try load from <workingDir>/<systemPropertiesPath>
            File f = new File((File) null, systemPropertiesPath);
            InputStream is = null;
            if (f.exists()) {
                is = new FileInputStream(f);
                if (is != null) {
                    loadedSystemPropertiesPath = f.getAbsolutePath();
                }
            }

            // Try load from classloader
            if (is == null) {
                is = SystemProperties.class.getClassLoader().getResourceAsStream(systemPropertiesPath);
                if (is != null) {
                    URL url = SystemProperties.class.getClassLoader().getResource(systemPropertiesPath);
                    loadedSystemPropertiesPath = url != null ? url.getFile() : "a file in the AccessMatrix ClassLoader";
                }
            }

            if (is == null) {
                // Try load from system classpath (Java -cp)
                is = ClassLoader.getSystemResourceAsStream(systemPropertiesPath);
                if (is != null) {
                    URL url = ClassLoader.getSystemResource(systemPropertiesPath);
                    loadedSystemPropertiesPath = url != null ? url.getFile() : "a file in the System ClassLoader";
                }
            }

            if (is == null) {
                System.err.println("Warning: AccessMatrix System Properties not found, path=" + systemPropertiesPath);
                System.err.println("Please ensure <ACMATRIX_HOME>/res folder is added to Java VM ClassPath");
            } else {
                System.out.println("AccessMatrix System Properties is loaded from: " + loadedSystemPropertiesPath);
                // Loaded entries go into props itself, on top of its System defaults.
                props.load(is);
            }

            System.out.println("\nPreparing AccessMatrix System Properties:");

            // Special default property
            String acmatrixHome = MapUtil.getPropertyAsFilePath(props, ACMATRIX_HOME, System.getProperty(ACMATRIX_HOME, ".."), ".");
            System.out.println("  + " + ACMATRIX_HOME + "=" + acmatrixHome);
            System.setProperty(ACMATRIX_HOME, acmatrixHome);
            // Removing the entry keeps the copy loop below from overwriting the home value just
            // placed in System.
            props.remove(ACMATRIX_HOME);

            // am.server.id
            String serverId = MapUtil.getProperty(props, AM_SERVER_ID, null);
            System.out.println("  + " + AM_SERVER_ID + "=" + serverId);
            // Only a non-null id is stored, trimmed of surrounding blanks, and the entry is then
            // dropped from props so the loop below does not handle it again.
            if (serverId != null) {
                System.setProperty(AM_SERVER_ID, serverId.trim());
            }
            props.remove(AM_SERVER_ID);

            // Organise properties into the system
            // important (ACMATRIX_HOME/AM_SYSTEM_PROPERTIES) symbols have been set before going into macroExpand
            // otherwise, AM_SYSTEM_PROPERTIES will not be macro expansible!
            MapUtil.macroExpand(props, new Map[] {System.getProperties()});
            // Each entry loaded from the file has its key and value trimmed and is copied into
            // System properties, overriding any -D value of the same name.
            Enumeration e = props.keys();
            String key;
            String value;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                key = key.trim();
                value = props.getProperty(key);
                if (value != null) {
                    value = value.trim();
                }
                if (ACMATRIX_HOME.equals(key)) {
                    value = FileUtil.translateRelativeFilePathToCanonicalPath(".", value, value);
                }
                System.setProperty(key, value);
                System.out.println("  + " + key + "=" + maskIfSecret(key, value));
            }

            // Prepare Logger
            prepareLogger();

            // Logging is configured only after the loaded entries reach System properties, so an
            // am.log.properties value from the file takes effect; the banner printed earlier is
            // then repeated into the log.
            Logger log = Logger.getLogger(getClass());
            if (log != null) {
                log.info(versionInfo);
                log.info(buildInfo);
                log.info(packageInfo);
                log.info("AccessMatrix System Properties is loaded from: " + loadedSystemPropertiesPath);
            }

            System.out.println("\nListing effective System Properties (sorted alphabetically) :");
            if (log != null) {
                log.info("Listing effective System Properties (sorted alphabetically) :");
            }

            // obtain effective list of properties after override between System and Default
            String[] keys = System.getProperties().keySet().toArray(new String[0]);
            Arrays.sort(keys);

            for (int i = 0; i < keys.length; i++) {
                System.out.println("  - " + keys[i] + "=" + maskIfSecret(keys[i], System.getProperty(keys[i])));
                if (log != null) {
                    log.info("  - " + keys[i] + "=" + maskIfSecret(keys[i], System.getProperty(keys[i])));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // Any failure is printed and rethrown unchecked; because the constructor runs during
            // class initialization, callers see it as an ExceptionInInitializerError and the class
            // stays unusable.
            throw new BaseRuntimeException(ex);
        }
    }

    // Hides the values of secret properties in console and log output
    private static String maskIfSecret(String key, String value) {
        // Only the domain store password and PKCS#11 user pin are masked, and only when set; a
        // null value is returned as is.
        if (value != null && (AM_DOMAIN_STORE_PASSWORD.equals(key) || AM_CRYPTO_PKCS11_USERPIN.equals(key))) {
            return "******";
        }
        return value;
    }

    /**
     * Finds the log4j configuration named by am.log.properties, with amlog4j.properties passed as
     * the default name, trying a working-directory file, this class's class loader, then the
     * system class loader; the first hit wins. A name ending in .xml is loaded with
     * DOMConfigurator and anything else as a properties file; when nothing is found log4j is left
     * unconfigured and a warning is printed.
     */
    public void prepareLogger() {

        System.out.println("\nPreparing AccessMatrix logger:");

        URL logUrl = null;
        String logPropertiesPath = MapUtil.getPropertyAsFilePath(System.getProperties(), AM_LOG_PROPERTIES,
                "amlog4j.properties", null);

        // Try first from file location
        File f = new File((File) null, logPropertiesPath);
        if (f.exists()) {
            // A failed URL conversion is reported, and the class loader lookups below are tried
            // instead.
            try {
                logUrl = f.toURL();
            } catch (MalformedURLException e) {
                System.err.println("Failed to prepare logger when converting file path to URL, file=" + f.getAbsolutePath() + ", msg=" + e.getMessage());
                e.printStackTrace(System.err);
                System.err.println("Try to prepare logger using other mean");
            }
        }

        if (logUrl == null) {
            logUrl = SystemProperties.class.getClassLoader().getResource(logPropertiesPath);
        }

        if (logUrl == null) {
            logUrl = ClassLoader.getSystemResource(logPropertiesPath);
        }

        if (logUrl == null) {
            System.err.println("Failed to prepare logger, properties file=" + logPropertiesPath + ", AccessMatrix will run using default logger's behaviour");
        } else {
            System.out.println("AccessMatrix logger configuration is loaded from: " + logUrl.getFile());
            if (logUrl.getFile().endsWith(".xml")) {
                System.out.println("Loading logger configuration using DOMConfigurator");
                DOMConfigurator.configure(logUrl);
            } else {
                PropertyConfigurator.configure(logUrl);
            }
        }
    }

    public static String getBuildVersion() {
        return buildVersion;
    }

    /**
     * Reads the home directory that the constructor placed in System; getPluginDir and getWorkDir
     * build their defaults from it, e.g. home /opt/am gives /opt/am/plugins and /opt/am/work
     * unless am.plugindir or am.workdir is set.
     */
    public static String getHomeDir() { return System.getProperty(ACMATRIX_HOME); }

    public static String getDomainId() { return System.getProperty(AM_DOMAIN_ID); }

    /**
     * Writes straight into System properties, so later getDomainId calls return the new value.
     */
    public static void setDomainId(String domainId) { System.setProperty(AM_DOMAIN_ID, domainId); }

    public static String getServerId() { return System.getProperty(AM_SERVER_ID); }

    public static String getPluginDir() {
        return System.getProperty(AM_PLUGINDIR, getHomeDir() + "/plugins");
    }

    public static String getWorkDir() {
        return System.getProperty(AM_WORKDIR, getHomeDir() + "/work");
    }

    public static final String getPkcs11UserPin() {
        return System.getProperty(AM_CRYPTO_PKCS11_USERPIN);
    }

    public static final String getEventManagerClass(String defaultClass) {
        return System.getProperty(AM_EVENT_MANAGER_CLASS, defaultClass);
    }

    public static final String getUSOClientVersion() {
        return System.getProperty(USOCLIENT_VERSION);
    }

    public static final String getUCMConverterFolder() {
        return System.getProperty(UCM_CONVERTER_FOLDER);
    }

    /**
     * Reads am.ehcache.jmx through MapUtil as a boolean, with false as the default;
     * isCatchAllInBootstrap follows the same rule for its own key.
     */
    public static final boolean isEHCacheJMXEnabled() {
        return MapUtil.getPropertyAsBoolean(System.getProperties(), AM_EHCACHE_JMX, false);
    }

    public static final boolean isCatchAllInBootstrap() {
        return MapUtil.getPropertyAsBoolean(System.getProperties(), AM_BOOTSTRAP_CATCH_ALL_THROWABLES, false);
    }

    /**
     * The defaults are relative names, pinmailer/pinmailer-config.xml here and
     * workflow/osworkflow-hibernate3.xml for the admin workflow, and apply when the property is
     * unset.
     */
    public static final String getPinMailerWorkflowConfigFile() {
        return System.getProperty(AM_PINMAILER_WORKFLOW_CONFIG_FILE, "pinmailer/pinmailer-config.xml");
    }

    public static final String getAdminWorkflowConfigFile() {
        return System.getProperty(AM_ADMIN_WORKFLOW_CONFIG_FILE, "workflow/osworkflow-hibernate3.xml");
    }

    public static void main(String[] args) {
    }
}
