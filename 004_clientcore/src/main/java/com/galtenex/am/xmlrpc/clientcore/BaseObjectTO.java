/*
 * Gives typed access to the common fields of a server-side object sent over XML-RPC: identity,
 * name and description, parent link, audit stamps, lock state, version, state flags and two
 * free-form maps. The class keeps no fields of its own; every value lives in the store inherited
 * from DataTransferObject. Each getter reads one string key through an inherited typed reader
 * (getString, getint, getboolean, getDate or getMap). Each setter writes that same key through
 * set, so a getter returns whatever its setter, or the map the server filled in, last put there.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BaseObjectTO extends DataTransferObject {

    public BaseObjectTO() {
    }

    public String getUuid() {
        return getString("uuid");
    }

    public void setUuid(String value) {
        set("uuid", value);
    }

    public String getId() {
        return getString("id");
    }

    public void setId(String value) {
        set("id", value);
    }

    /**
     * Kept under its own key "idInteger", apart from the string "id", so setting one never changes
     * the other.
     */
    public int getIdInteger() {
        return getint("idInteger");
    }

    public void setIdInteger(int value) {
        set("idInteger", value);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public String getDescription() {
        return getString("description");
    }

    public void setDescription(String value) {
        set("description", value);
    }

    public String getObjectClass() {
        return getString("objectClass");
    }

    public void setObjectClass(String value) {
        set("objectClass", value);
    }

    public String getDn() {
        return getString("dn");
    }

    public void setDn(String value) {
        set("dn", value);
    }

    public String getParentUUID() {
        return getString("parentUUID");
    }

    public void setParentUUID(String value) {
        set("parentUUID", value);
    }

    public String getParentObjectClass() {
        return getString("parentObjectClass");
    }

    public void setParentObjectClass(String value) {
        set("parentObjectClass", value);
    }

    /**
     * Audit stamps come in three independent pairs: creator with createdTime, modifier with
     * modifiedTime, and adminModifier with adminModifiedTime. Each member of a pair has its own
     * key.
     */
    public String getCreator() {
        return getString("creator");
    }

    public void setCreator(String value) {
        set("creator", value);
    }

    public java.util.Date getCreatedTime() {
        return getDate("createdTime");
    }

    public void setCreatedTime(java.util.Date value) {
        set("createdTime", value);
    }

    public String getModifier() {
        return getString("modifier");
    }

    public void setModifier(String value) {
        set("modifier", value);
    }

    public java.util.Date getModifiedTime() {
        return getDate("modifiedTime");
    }

    public void setModifiedTime(java.util.Date value) {
        set("modifiedTime", value);
    }

    public String getAdminModifier() {
        return getString("adminModifier");
    }

    public void setAdminModifier(String value) {
        set("adminModifier", value);
    }

    public java.util.Date getAdminModifiedTime() {
        return getDate("adminModifiedTime");
    }

    public void setAdminModifiedTime(java.util.Date value) {
        set("adminModifiedTime", value);
    }

    public boolean getLockFlag() {
        return getboolean("lockFlag");
    }

    public void setLockFlag(boolean value) {
        set("lockFlag", value);
    }

    /**
     * Boolean properties have both a get form and an is form. The is form only delegates, so both
     * read the same key.
     */
    public boolean isLockFlag() {
        return getLockFlag();
    }

    public String getLockBy() {
        return getString("lockBy");
    }

    public void setLockBy(String value) {
        set("lockBy", value);
    }

    public int getVersion() {
        return getint("version");
    }

    public void setVersion(int value) {
        set("version", value);
    }

    /**
     * The stored key has an "is" prefix ("isInternal") that the property name lacks, so code that
     * fills or reads the raw map must use the prefixed key. The same holds for isNew, isComplete
     * and isDeleting below.
     */
    public boolean getInternal() {
        return getboolean("isInternal");
    }

    public void setInternal(boolean value) {
        set("isInternal", value);
    }

    public boolean isInternal() {
        return getInternal();
    }

    public boolean getNew() {
        return getboolean("isNew");
    }

    public void setNew(boolean value) {
        set("isNew", value);
    }

    public boolean isNew() {
        return getNew();
    }

    public boolean getComplete() {
        return getboolean("isComplete");
    }

    public void setComplete(boolean value) {
        set("isComplete", value);
    }

    public boolean isComplete() {
        return getComplete();
    }

    public boolean getDeleting() {
        return getboolean("isDeleting");
    }

    public void setDeleting(boolean value) {
        set("isDeleting", value);
    }

    public boolean isDeleting() {
        return getDeleting();
    }

    /**
     * Returns the map stored under "attributes" as the inherited store gives it. The raw Map type
     * means key and value types are not checked at compile time.
     */
    public java.util.Map getAttributes() {
        return getMap("attributes");
    }

    public void setAttributes(java.util.Map value) {
        set("attributes", value);
    }

    /**
     * Stored under a key separate from "attributes", so the two maps are set and read
     * independently.
     */
    public java.util.Map getAttributeDefinitions() {
        return getMap("attributeDefinitions");
    }

    public void setAttributeDefinitions(java.util.Map value) {
        set("attributeDefinitions", value);
    }

    public boolean getHasHandlerClass() {
        return getboolean("hasHandlerClass");
    }

    public void setHasHandlerClass(boolean value) {
        set("hasHandlerClass", value);
    }

    public boolean isHasHandlerClass() {
        return getHasHandlerClass();
    }
}
