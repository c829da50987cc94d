/*
 * Bean view of an application privilege record that keeps its data in the inherited $to and
 * exposes each field through a getter and a setter. Every accessor first calls
 * convertApplicationPrivilegeInfoBean, which on first use replaces a $to of another type with a
 * clientcore ApplicationPrivilegeInfoBean loaded from the current map. The static helpers convert
 * whole arrays in either direction, passing null through.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ApplicationPrivilegeInfoBean 
        extends DataTransferObject 
{    

public ApplicationPrivilegeInfoBean() {
}
public ApplicationPrivilegeInfoBean(com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean to) {
    setFrom(to);
}
public com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean convertApplicationPrivilegeInfoBean() {
    // The swap happens at most once per object: after it, $to already has the target type and is
    // returned as it is, so all later getters and setters act on that same instance.
    if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean)) {
        final Map m = toMap();
        $to = new com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean();
        $to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean)$to;
}
public static com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean [] convertApplicationPrivilegeInfoBeans(
        ApplicationPrivilegeInfoBean [] values) {
    if (values==null) return null;
    final com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean [] oo = 
            new com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean[values.length];
    // Elements must be non-null; converting one may replace its $to, and the returned array holds
    // each bean's own $to.
    for (int i=0; i<oo.length; i++) {
        oo[i] = values[i].convertApplicationPrivilegeInfoBean();
    }
    return oo;
}

public static ApplicationPrivilegeInfoBean [] readApplicationPrivilegeInfoBeans(
        com.galtenex.am.xmlrpc.clientcore.ApplicationPrivilegeInfoBean [] values) {
    if (values==null) return null;
    final ApplicationPrivilegeInfoBean [] oo = 
            new ApplicationPrivilegeInfoBean[values.length];
    for (int i=0; i<oo.length; i++) {
        // Each element becomes a new bean loaded through the constructor that takes the clientcore
        // type.
        oo[i] =  new ApplicationPrivilegeInfoBean(values[i]);
    }
    return oo;
}

public String getApplicationUUID () {
    return convertApplicationPrivilegeInfoBean().getApplicationUUID();
}
public void setApplicationUUID (String value) {
    convertApplicationPrivilegeInfoBean().setApplicationUUID(value);
}

public String getApplicationId () {
    return convertApplicationPrivilegeInfoBean().getApplicationId();
}
public void setApplicationId (String value) {
    convertApplicationPrivilegeInfoBean().setApplicationId(value);
}

public String getRoleUUID () {
    return convertApplicationPrivilegeInfoBean().getRoleUUID();
}
public void setRoleUUID (String value) {
    convertApplicationPrivilegeInfoBean().setRoleUUID(value);
}

public String getRoleId () {
    return convertApplicationPrivilegeInfoBean().getRoleId();
}
public void setRoleId (String value) {
    convertApplicationPrivilegeInfoBean().setRoleId(value);
}

public String getOwnerUUID () {
    return convertApplicationPrivilegeInfoBean().getOwnerUUID();
}
public void setOwnerUUID (String value) {
    convertApplicationPrivilegeInfoBean().setOwnerUUID(value);
}

public String getOwnerId () {
    return convertApplicationPrivilegeInfoBean().getOwnerId();
}
public void setOwnerId (String value) {
    convertApplicationPrivilegeInfoBean().setOwnerId(value);
}

/**
 * Start and end times pass through as Date objects held by the clientcore bean; no ordering
 * between them is checked here.
 */
public Date getStartTime () {
    return convertApplicationPrivilegeInfoBean().getStartTime();
}
public void setStartTime (Date value) {
    convertApplicationPrivilegeInfoBean().setStartTime(value);
}

public Date getEndTime () {
    return convertApplicationPrivilegeInfoBean().getEndTime();
}
public void setEndTime (Date value) {
    convertApplicationPrivilegeInfoBean().setEndTime(value);
}

}
