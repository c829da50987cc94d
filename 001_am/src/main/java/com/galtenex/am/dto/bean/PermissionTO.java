/*
 * Holds one permission definition, such as role UUIDs, resources, methods, restrictions and
 * responses, by passing every getter and setter on to a clientcore PermissionTO cached in the
 * inherited $to field. convertPermissionTO creates that object from toMap the first time it is
 * needed. After that, all reads and writes go to the same instance. The constructor that takes a
 * clientcore object first fills values through setFrom.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

@ClassDoc(name="PermissionTO",chineseName="权限数据传输对象")
public final class PermissionTO extends DataTransferObject {
	
	/**
	 * The body is empty, so nothing is set until the first accessor triggers convertPermissionTO.
	 */
	public PermissionTO() {
		
	}
	
	public PermissionTO(com.galtenex.am.xmlrpc.clientcore.PermissionTO to) {
		super.setFrom(to);
	}
	
	/**
	 * If $to already holds a clientcore PermissionTO, it is returned as it is. Otherwise the
	 * current values from toMap seed a new object, which replaces $to.
	 */
	public com.galtenex.am.xmlrpc.clientcore.PermissionTO convertPermissionTO() {
	    if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.PermissionTO)) {
	        Map m = super.toMap();
	        super.$to = new com.galtenex.am.xmlrpc.clientcore.PermissionTO();
	        super.$to.setFrom(m);
	    }
	    return (com.galtenex.am.xmlrpc.clientcore.PermissionTO) super.$to;
	}
	
	@FieldDoc(name="roleUUIDs",chineseName="角色主键数组",defaultValue="",notNull="是")
	public String[] getRoleUUIDs() {
	    return convertPermissionTO().getRoleUUIDs();
	}
	public void setRoleUUIDs(String[] value) {
	    // Setters also go through the converter, so a setter called first on a new bean creates
	    // the clientcore object before storing the value. The array reference is handed on without
	    // a local copy.
	    convertPermissionTO().setRoleUUIDs(value);
	}
	
	@FieldDoc(name="resources",chineseName="资源名",defaultValue="",notNull="是")
	public String[] getResources() {
	    return convertPermissionTO().getResources();
	}
	public void setResources(String[] value) {
	    convertPermissionTO().setResources(value);
	}
	
	@FieldDoc(name="methods",chineseName="方法名",defaultValue="",notNull="是")
	public String[] getMethods() {
	    return convertPermissionTO().getMethods();
	}
	public void setMethods(String[] value) {
	    convertPermissionTO().setMethods(value);
	}
	
	@FieldDoc(name="authenticationLevel",chineseName="模块ID",defaultValue="",notNull="是")
	public int getAuthenticationLevel() {
	    return convertPermissionTO().getAuthenticationLevel();
	}
	public void setAuthenticationLevel(int value) {
	    // This is a plain int, with no range check in this class.
	    convertPermissionTO().setAuthenticationLevel(value);
	}
	
	@FieldDoc(name="restrictions",chineseName="实体UUID",defaultValue="",notNull="是")
	public String[] getRestrictions() {
	    return convertPermissionTO().getRestrictions();
	}
	public void setRestrictions(String[] value) {
	    convertPermissionTO().setRestrictions(value);
	}
	
	@FieldDoc(name="paramRestriction",chineseName="权限名称",defaultValue="",notNull="是")
	public String getParamRestriction() {
	    return convertPermissionTO().getParamRestriction();
	}
	public void setParamRestriction(String value) {
	    convertPermissionTO().setParamRestriction(value);
	}
	
	@FieldDoc(name="responses",chineseName="权限描述",defaultValue="",notNull="是")
	public String[] getResponses() {
	    return convertPermissionTO().getResponses();
	}
	public void setResponses(String[] value) {
	    convertPermissionTO().setResponses(value);
	}
	
	@FieldDoc(name="attributes",chineseName="资源类型",defaultValue="",notNull="是")
	public Map getAttributes() {
	    return convertPermissionTO().getAttributes();
	}
	public void setAttributes(Map value) {
	    // The raw Map reference is handed directly to the clientcore object.
	    convertPermissionTO().setAttributes(value);
	}
	
	@FieldDoc(name="auditFlag",chineseName="权限描述",defaultValue="",notNull="是")
	public String getAuditFlag() {
	    return convertPermissionTO().getAuditFlag();
	}
	public void setAuditFlag(String value) {
	    convertPermissionTO().setAuditFlag(value);
	}
	
	@FieldDoc(name="specificLoginModules",chineseName="资源类型",defaultValue="",notNull="是")
	public String[] getSpecificLoginModules() {
	    return convertPermissionTO().getSpecificLoginModules();
	}
	public void setSpecificLoginModules(String[] value) {
	    convertPermissionTO().setSpecificLoginModules(value);
	}
}
