/*
 * Gives a typed view of audit settings over the generic attribute store inherited from Policy.
 * Each getter reads one named attribute through a WithDefault accessor, and each setter writes
 * that same name with setAttribute. A getter and its setter stay consistent only while both use
 * the same key string. The object reports its class as AuditPolicy and takes its class name from a
 * string constant.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAuditPolicy;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;

import java.util.Map;

public class AuditPolicy extends Policy implements IAuditPolicy {
    private static final long serialVersionUID = 1L;

    /**
     * Equals this class's fully qualified name, and getClassName returns it, so moving or renaming
     * the class requires editing this string too.
     */
    public static final String className = "com.galtenex.am.core.impl.AuditPolicy";

    public Boolean isFilterAll() {
        return this.getAttributeBooleanValueWithDefault("auditFilterAll");
    }

    public String getRedirectToFile() {
        return this.getAttributeStringValueWithDefault("auditRedirectTarget");
    }

    public String[] getFilterCategory() {
        return this.getAttributeStringMultiValuesWithDefault("auditFilterEvents");
    }

    public void setFilterAll(Boolean filterAll) {
        this.setAttribute("auditFilterAll", filterAll);
    }

    public void setRedirectToFile(String redirectToFile) {
        this.setAttribute("auditRedirectTarget", redirectToFile);
    }

    public void setFilterCategory(String[] filterCategory) {
        this.setAttribute("auditFilterEvents", filterCategory);
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public ObjectClass getObjectClass() {
        return ObjectClass.AuditPolicy;
    }

    public String getClassName() {
        return AuditPolicy.className();
    }

    public static String className() {
        return AuditPolicy.className;
    }

    /**
     * Changelog settings are a Boolean flag plus a multi-valued list of object class names, each
     * under its own key.
     */
    public Boolean getChangelogEnabled() {
        return this.getAttributeBooleanValueWithDefault("auditChangelogEnabled");
    }

    public String[] getChangelogObjectClass() {
        return this.getAttributeStringMultiValuesWithDefault("auditChangelogObjectClass");
    }

    public void setChangelogEnabled(Boolean enabled) {
        this.setAttribute("auditChangelogEnabled", enabled);
    }

    public void setChangelogObjectClass(String[] objectClass) {
        this.setAttribute("auditChangelogObjectClass", objectClass);
    }

    /**
     * Not-log categories are stored under their own key, separate from auditFilterEvents, so
     * setting one list leaves the other unchanged.
     */
    public void setNotLogFilterCategory(String[] filterCategories) {
        this.setAttribute("auditNotLogFilterCategory", filterCategories);
    }

    public String[] getNotLogFilterCategory() {
        return this.getAttributeStringMultiValuesWithDefault("auditNotLogFilterCategory");
    }

}
