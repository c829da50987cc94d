/*
 * Models a connector entity that adds no fields to UCMBaseObject, so its data travels through the
 * inherited id, name, handlerClass and attributes entries. The nested HandlerClass holds the
 * string values expected from getHandlerClass. The constructor is protected, so instances are
 * built only by subclasses or by code in this package.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * Data entry class definition for the connector objects managed by 
 * the common UCMTask server. 
 */
public class UCMConnector extends UCMBaseObject
{
    /**
     * <tt>UCMConnector.HandlerClass</tt> class defines all the
     * available handler <b>class names</b>.
     * <p>
     * A handler class name is what {@link UCMConnector#getHandlerClass()} returns.
     */
    public static class HandlerClass
    {
        /**
         * Each constant's value equals its field name, a bare identifier with no package prefix,
         * so it can be compared directly with the string getHandlerClass returns.
         */
        public static final String DummyConnector = "DummyConnector";
        public static final String FTPTargetResource = "FTPTargetResource";
        public static final String GenericJdbcTargetResource = "GenericJdbcTargetResource";
        public static final String HttpTargetResource = "HttpTargetResource";
        public static final String ConnectorIBMSystem = "ConnectorIBMSystem";
        public static final String JdbcTargetResource = "JdbcTargetResource";
        public static final String LdapTargetResource = "LdapTargetResource";
        public static final String NetworkDeviceTargetResource = "NetworkDeviceTargetResource";
        public static final String ConnectorSAP = "ConnectorSAP";
        public static final String SSHCiscoTargetResource = "SSHCiscoTargetResource";
        public static final String UnixTargetResource = "UnixTargetResource";
        public static final String TelnetCiscoTargetResource = "TelnetCiscoTargetResource";
        public static final String TelnetUnixTargetResource = "TelnetUnixTargetResource";
        public static final String TN3270TargetResource = "TN3270TargetResource";
        public static final String AS400TargetResource = "AS400TargetResource";
        public static final String ESXiTargetResource = "ESXiTargetResource";
        public static final String ConnectorWeblogic = "ConnectorWeblogic";
        public static final String ConnectorWebsphere = "ConnectorWebsphere";
        public static final String ConnectorWindows = "ConnectorWindows";
        public static final String WindowsTargetResource = "WindowsTargetResource";
        public static final String WindowsServiceTargetResource = "WindowsServiceTargetResource";
        /**
         * Adding a handler means adding one constant whose value matches the name stored under
         * handlerClass; nothing else in this class enumerates them.
         */
        public static final String WindowsTaskSchedulerTargetResource = "WindowsTaskSchedulerTargetResource";
    }
    
    /**
     * Constructor
     */
    protected UCMConnector() { super(); }
}
