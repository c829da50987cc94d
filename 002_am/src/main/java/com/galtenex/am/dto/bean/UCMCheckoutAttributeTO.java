/*
 * Holds the client launch settings for a checkout in one flat set of string fields and exposes
 * them through typed views, one per client tool, each a public field built over this same
 * instance. The field setters are private, so outside code writes them only through a view or, for
 * the URL, through setUrl. A write through one view is seen by every other view and by the outer
 * getters, since all of them read the same fields. Five getters turn an unset value into an empty
 * string; the port, the two MSTSC flags and the URL come back as stored, possibly null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMCheckoutAttributeTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null and is read and written only through the accessors further down.
     */
    private String targetContextPath;
    private String clientExePath;
    private String clientConfPath;
    private String clientAuthType;
    private String clientPort;
    private String clientDbName;
    private String connectToAdministerServer;
    private String enableDirectoryMapping;
    private String url;

    /**
     * Holds no value of its own: each call goes straight to the wrapped instance's database name.
     */
    public static class FacadeOracleClientAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        /**
         * Leaves the wrapped instance null; only the one-argument constructor links a view to an
         * owner.
         */
        protected FacadeOracleClientAttribute() {
        }

        public FacadeOracleClientAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public String getClientDbName() {
            return to.getClientDbName();
        }

        public void setClientDbName(String value) {
            to.setClientDbName(value);
        }
    }

    /**
     * Adds the executable and configuration paths to the inherited database name, all on the same
     * owner.
     */
    public static class FacadeTOADAttribute extends FacadeOracleClientAttribute {

        private static final long serialVersionUID = 1L;
        /**
         * Kept beside the parent's private reference so this class can reach the owner; the
         * one-argument constructor sets both to the same instance.
         */
        private UCMCheckoutAttributeTO to;

        protected FacadeTOADAttribute() {
        }

        public FacadeTOADAttribute(UCMCheckoutAttributeTO to) {
            super(to);
            this.to = to;
        }

        public void setClientExePath(String value) {
            to.setClientExePath(value);
        }

        public String getClientExePath() {
            return to.getClientExePath();
        }

        public String getClientConfPath() {
            return to.getClientConfPath();
        }

        public void setClientConfPath(String value) {
            to.setClientConfPath(value);
        }

    }

    /**
     * Exposes the same database name as the Oracle client view but is not a subtype of it.
     */
    public static class FacadeDataStudioAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        protected FacadeDataStudioAttribute() {
        }

        public FacadeDataStudioAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public String getClientDbName() {
            return to.getClientDbName();
        }

        public void setClientDbName(String value) {
            to.setClientDbName(value);
        }
    }

    /**
     * The port is a string and comes back null when unset, not empty.
     */
    public static class FacadeVNCAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        protected FacadeVNCAttribute() {
        }

        public FacadeVNCAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public String getClientPort() {
            return to.getClientPort();
        }

        public void setClientPort(String value) {
            to.setClientPort(value);
        }
    }

    /**
     * Pairs the executable path, shared with the TOAD view, with the target context path, which
     * only this view reaches.
     */
    public static class FacadeCuteFTPAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        protected FacadeCuteFTPAttribute() {
        }

        public FacadeCuteFTPAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public void setClientExePath(String value) {
            to.setClientExePath(value);
        }

        public String getClientExePath() {
            return to.getClientExePath();
        }

        public String getTargetContextPath() {
            return to.getTargetContextPath();
        }

        public void setTargetContextPath(String value) {
            to.setTargetContextPath(value);
        }
    }

    /**
     * The only view over the authentication type.
     */
    public static class FacadeSqlServerManagementStudioAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        protected FacadeSqlServerManagementStudioAttribute() {
        }

        public FacadeSqlServerManagementStudioAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public String getClientAuthType() {
            return to.getClientAuthType();
        }

        public void setClientAuthType(String value) {
            to.setClientAuthType(value);
        }
    }

    /**
     * Both flags are strings, not booleans, and the is-named getters return them as stored, so an
     * unset flag reads as null.
     */
    public static class FacadeMSTSCAttribute implements ITransferObject {

        private static final long serialVersionUID = 1L;
        private UCMCheckoutAttributeTO to;

        protected FacadeMSTSCAttribute() {

        }

        public FacadeMSTSCAttribute(UCMCheckoutAttributeTO to) {
            this.to = to;
        }

        public String isConnectToAdministerServer() {
            return to.isConnectToAdministerServer();
        }

        public void setConnectToAdministerServer(String value) {
            to.setConnectToAdministerServer(value);
        }

        public String isDirectoryMappingEnabled() {
            return to.isDirectoryMappingEnabled();
        }

        public void setDirectoryMapping(String value) {
            to.setDirectoryMapping(value);
        }
    }

    /**
     * Each initializer runs during construction and passes this, so all seven views share this
     * instance. For example, after TOAD.setClientDbName("orcl"), OracleClient.getClientDbName()
     * and DataStudio.getClientDbName() also return "orcl".
     */
    public FacadeOracleClientAttribute OracleClient = new FacadeOracleClientAttribute(this);
    public FacadeTOADAttribute TOAD = new FacadeTOADAttribute(this);
    public FacadeVNCAttribute VNC = new FacadeVNCAttribute(this);
    public FacadeCuteFTPAttribute CuteFTP = new FacadeCuteFTPAttribute(this);
    public FacadeSqlServerManagementStudioAttribute SqlServerMS = new FacadeSqlServerManagementStudioAttribute(this);
    public FacadeDataStudioAttribute DataStudio = new FacadeDataStudioAttribute(this);
    public FacadeMSTSCAttribute MSTSC = new FacadeMSTSCAttribute(this);

    public String getClientExePath() {
        return clientExePath == null ? "" : clientExePath;
    }

    /**
     * Private, so it is reached only from within this class, here by the TOAD and CuteFTP views,
     * which share this one field.
     */
    private void setClientExePath(String clientExePath) {
        this.clientExePath = clientExePath;
    }

    public String getClientConfPath() {
        return clientConfPath == null ? "" : clientConfPath;
    }

    private void setClientConfPath(String clientConfPath) {
        this.clientConfPath = clientConfPath;
    }

    public String getClientAuthType() {
        return clientAuthType == null ? "" : clientAuthType;
    }

    private void setClientAuthType(String clientAuthType) {
        this.clientAuthType = clientAuthType;
    }

    public String getTargetContextPath() {
        return targetContextPath == null ? "" : targetContextPath;
    }

    private void setTargetContextPath(String targetContextPath) {
        this.targetContextPath = targetContextPath;
    }

    public String getClientPort() {
        return clientPort;
    }

    private void setClientPort(String clientPort) {
        this.clientPort = clientPort;
    }

    public String getClientDbName() {
        return clientDbName == null ? "" : clientDbName;
    }

    private void setClientDbName(String clientDbName) {
        this.clientDbName = clientDbName;
    }

    public String isConnectToAdministerServer() {
        return connectToAdministerServer;
    }

    private void setConnectToAdministerServer(String connectToAdministerServer) {
        this.connectToAdministerServer = connectToAdministerServer;
    }

    public String isDirectoryMappingEnabled() {
        return enableDirectoryMapping;
    }

    private void setDirectoryMapping(String enableDirectoryMapping) {
        this.enableDirectoryMapping = enableDirectoryMapping;
    }

    /**
     * The only setter open to outside callers; no view exposes the URL, and the getter returns it
     * as stored.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
