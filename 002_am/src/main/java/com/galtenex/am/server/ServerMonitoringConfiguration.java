/*
 * Declares the server-monitoring settings as a fixed set of attribute definitions (name, data
 * type, encryption flag, bounds and defaults) and serves typed reads of their configured values.
 * The definitions are static and shared by every instance, and are exposed both as an ordered
 * array and as a name-keyed map built from that array. The typed getters all read through the
 * configuration object that initialize stores, so initialize must run before any getter; until
 * then the field is null and a getter call throws NullPointerException.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public class ServerMonitoringConfiguration implements IModuleHandler,
    IModuleFeature.IUniqueInstance, IModuleFeature.IHasAttributeDefinitions
{
    public final static String OBJECT_ID = "ServerMonitoringConfiguration";
    /**
     * This name constant and DEF_SAFENET_PHEFT_HSMs.getName() carry the same string, so
     * getSafenetPHEFT_HSMs can look the value up with either.
     */
    public final static String ATTR_SAFENET_PHEFT_HSMs = "SafenetPHEFTHSMs";
    public final static AttributeDefinition DEF_SAFENET_PHEFT_HSMs = new AttributeDefinition(
        ATTR_SAFENET_PHEFT_HSMs, AttributeTO.DataType.MULTISTRING,
        AttributeTO.EncryptionFlag.NO, false);
    public final static AttributeDefinition DEF_SAFENET_JCPROV_TOKENLABELS = new AttributeDefinition(
        "SafenetJcprovTokenLabels", AttributeTO.DataType.MULTISTRING,
        AttributeTO.EncryptionFlag.NO, false);
    /**
     * Restricts the selectable values to objects of the NAFServiceProvider class; the other two
     * multi-string definitions have no such choice list.
     */
    public final static AttributeDefinition DEF_NAF_CONNECTIVITY_BY_SERVICE_PROVIDERs = new AttributeDefinition(
        "NAFConnectivityByServiceProviders", AttributeTO.DataType.MULTISTRING,
        AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.NAFServiceProvider);
    /**
     * Floor 0 and default 100; DEF_JVM_FREE_MEM_CRITICAL below uses the same floor with default
     * 50, so by default the critical level sits below the warn level.
     */
    public final static AttributeDefinition DEF_JVM_FREE_MEM_WARN = new AttributeDefinition(
        "JVMFreeMemoryWarn", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, true).setFloor(0)
        .setDefaultValue(100);
    public final static AttributeDefinition DEF_JVM_FREE_MEM_CRITICAL = new AttributeDefinition(
        "JVMFreeMemoryCritical", AttributeTO.DataType.LONG,
        AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(50);
    public final static AttributeDefinition DEF_EVENT_MGR_MAX_POOL_QUEUE = new AttributeDefinition(
        "EventMaxPoolQueue", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
        true).setFloor(0).setDefaultValue(60);
    public final static AttributeDefinition DEF_HIBERNATE_SESSION_COUNT = new AttributeDefinition(
        "HibernateSessionCount", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
        true).setFloor(1).setDefaultValue(20);
    /**
     * Default 88 lies within the allowed range of 10 to 5000. The ceiling of 5000 equals the
     * default of the critical definition below.
     */
    public final static AttributeDefinition DEF_AVERAGE_AUTHENTICATION_TIME_WARN = new AttributeDefinition(
        "AverageAuthenticationResponseTimeWarn", AttributeTO.DataType.INTEGER,
        AttributeTO.EncryptionFlag.NO, true).setDefaultValue(88).setFloor(10).setCeiling(5000);
    public final static AttributeDefinition DEF_AVERAGE_AUTHZ_TIME_WARN = new AttributeDefinition(
        "AvgAuthzRespTimeWarn", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
        true).setDefaultValue(88).setFloor(10).setCeiling(5000);
    /**
     * Floor 1000 and ceiling 10000, so the allowed range starts above the warn definition's
     * default of 88.
     */
    public final static AttributeDefinition DEF_AVERAGE_AUTHENTICATION_TIME_CRITICAL = new AttributeDefinition(
        "AverageAuthenticationResponseTimeCritical", AttributeTO.DataType.INTEGER,
        AttributeTO.EncryptionFlag.NO, true).setDefaultValue(5000).setFloor(1000)
        .setCeiling(10000);
    public final static AttributeDefinition DEF_THREAD_BUSY_COUNT_WARN = new AttributeDefinition(
        "TomcatThreadBusyCountWarnThreshold", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
        true).setFloor(0).setDefaultValue(50);
    public final static AttributeDefinition DEF_THREAD_BUSY_COUNT_CRITICAL = new AttributeDefinition(
        "TomcatThreadBusyCountCriticalThreshold", AttributeTO.DataType.INTEGER,
        AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(100);
    /**
     * Any new DEF_ constant must be added here too, since both getAttributeDefinitions and
     * ATTRIBUTE_DEFINITIONS_MAP are derived only from this array. The order differs from the
     * declaration order, for example the authorization warn definition comes last.
     */
    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_SAFENET_PHEFT_HSMs, DEF_SAFENET_JCPROV_TOKENLABELS,
        DEF_NAF_CONNECTIVITY_BY_SERVICE_PROVIDERs, DEF_JVM_FREE_MEM_WARN,
        DEF_JVM_FREE_MEM_CRITICAL, DEF_EVENT_MGR_MAX_POOL_QUEUE,
        DEF_HIBERNATE_SESSION_COUNT,
        DEF_AVERAGE_AUTHENTICATION_TIME_WARN,
        DEF_AVERAGE_AUTHENTICATION_TIME_CRITICAL, DEF_THREAD_BUSY_COUNT_WARN,
        DEF_THREAD_BUSY_COUNT_CRITICAL, DEF_AVERAGE_AUTHZ_TIME_WARN };
    /*
     * next is a static map of Name to any of DEF_XXX attribute definitions
     * in this class
     */
    public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
        .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Returns the same shared static map to every caller, so one instance's caller sees exactly
     * what another's sees.
     */
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
    {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions()
    {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Returns the configured values of the ATTR_SAFENET_PHEFT_HSMs attribute
     * 
     * @return the values of ATTR_SAFENET_PHEFT_HSMs
     */
    public String[] getSafenetPHEFT_HSMs()
    {
        // Reads through configuration, which is null until initialize has run.
        return configuration.getAttributeStringMultiValues(ATTR_SAFENET_PHEFT_HSMs);
    }
    
    public String[] getSafenetJcprov_TokenLabels()
    {
        return configuration.getAttributeStringMultiValues(DEF_SAFENET_JCPROV_TOKENLABELS.getName());
    }

    public String[] getNAF_Connectivity_By_Service_Providers()
    {
        return configuration.getAttributeStringMultiValues(DEF_NAF_CONNECTIVITY_BY_SERVICE_PROVIDERs.getName());
    }

    /**
     * Returns the value of the JVM_FREE_MEM_WARN attribute, or its default
     * 
     * @return the value of JVM_FREE_MEM_WARN
     */
    public long getFreeMemWarnThreshold()
    {
        // Keyed by the definition's name, so renaming the name string in DEF_JVM_FREE_MEM_WARN
        // changes which stored attribute is read.
        return configuration
            .getAttributeLongValueWithDefault(DEF_JVM_FREE_MEM_WARN.getName());
    }

    public long getFreeMemCritThreshold()
    {
        return configuration.getAttributeLongValueWithDefault(DEF_JVM_FREE_MEM_CRITICAL.getName());
    }

    public int getEventMgrMaxPoolQueue()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_EVENT_MGR_MAX_POOL_QUEUE.getName());
    }

    public int getHibernateSessionCount()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_HIBERNATE_SESSION_COUNT.getName());
    }

    public int getAverageAuthenticationResponseTimeWarn()
    {
        // Separate from the authorization warn threshold read below, although both definitions
        // share the default 88 and the 10 to 5000 range.
        return configuration.getAttributeIntegerValueWithDefault(DEF_AVERAGE_AUTHENTICATION_TIME_WARN.getName());
    }

    public int getAverageAuthzResponseTimeWarn()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_AVERAGE_AUTHZ_TIME_WARN.getName());
    }

    /**
     * @return the averageAuthenticationResponseTimeCritical
     */
    public int getAverageAuthenticationResponseTimeCritical()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_AVERAGE_AUTHENTICATION_TIME_CRITICAL.getName());
    }

    public int getThreadBusyCountWarn()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_THREAD_BUSY_COUNT_WARN.getName());
    }

    public int getThreadBusyCountCritical()
    {
        return configuration.getAttributeIntegerValueWithDefault(DEF_THREAD_BUSY_COUNT_CRITICAL.getName());
    }

    /**
     * The configuration object backing this handler
     */
    private IConfiguration configuration;

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj)
    {
        // Casts without a check, so a base object that is not an IConfiguration throws
        // ClassCastException here rather than later in a getter.
        configuration = (IConfiguration) baseObj;
    }
}
