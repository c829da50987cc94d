/*
 * Bean view of an application record, kept in the inherited $to and converted on demand to a
 * clientcore ApplicationTO. Besides the lazy conversion and the array helpers, it maps four array
 * properties: resources, methods and local roles as BaseObjectTO arrays and permissions as
 * PermissionTO arrays, each converted element by element between bean and clientcore form.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ApplicationTO 
        extends BaseObjectTO 
{    

public ApplicationTO() {
}
public ApplicationTO(com.galtenex.am.xmlrpc.clientcore.ApplicationTO to) {
    setFrom(to);
}
public com.galtenex.am.xmlrpc.clientcore.ApplicationTO convertApplicationTO() {
    // The first call swaps a $to of another type for a clientcore ApplicationTO loaded from the
    // current map; later calls reuse that object.
    if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ApplicationTO)) {
        final Map m = toMap();
        $to = new com.galtenex.am.xmlrpc.clientcore.ApplicationTO();
        $to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.ApplicationTO)$to;
}
public static com.galtenex.am.xmlrpc.clientcore.ApplicationTO [] convertApplicationTOs(
        ApplicationTO [] values) {
    if (values==null) return null;
    final com.galtenex.am.xmlrpc.clientcore.ApplicationTO [] oo = 
            new com.galtenex.am.xmlrpc.clientcore.ApplicationTO[values.length];
    for (int i=0; i<oo.length; i++) {
        oo[i] = values[i].convertApplicationTO();
    }
    return oo;
}

public static ApplicationTO [] readApplicationTOs(
        com.galtenex.am.xmlrpc.clientcore.ApplicationTO [] values) {
    if (values==null) return null;
    final ApplicationTO [] oo = 
            new ApplicationTO[values.length];
    for (int i=0; i<oo.length; i++) {
        oo[i] =  new ApplicationTO(values[i]);
    }
    return oo;
}

// resources : array of BaseObjectTO
public BaseObjectTO [] getResources () {
    // A null array gives null; otherwise each clientcore element is wrapped in a new BaseObjectTO,
    // keeping order.
    final com.galtenex.am.xmlrpc.clientcore.BaseObjectTO [] oo = 
		convertApplicationTO().getResources();
	if (oo==null) return null;
	final BaseObjectTO tt[] = new BaseObjectTO[oo.length];
	for (int i=0; i<tt.length; i++) {
		tt[i] = new BaseObjectTO(oo[i]);
	}
	return tt;
}

// resources : array of BaseObjectTO
public void setResources (BaseObjectTO [] value) {
	// Null is handed to the clientcore setter unchanged; otherwise each element must be non-null,
	// since convertBaseObjectTO is called on it.
	com.galtenex.am.xmlrpc.clientcore.BaseObjectTO [] oo = null;
	if (value != null) {
		oo = new com.galtenex.am.xmlrpc.clientcore.BaseObjectTO[value.length];
		for (int i=0; i<oo.length; i++) {
			oo[i] = value[i].convertBaseObjectTO();
		}
	}
	convertApplicationTO().setResources(oo);
}

// methods : array of BaseObjectTO
public BaseObjectTO [] getMethods () {
    // Methods and local roles use BaseObjectTO's static array helpers for the conversion instead
    // of an inline loop.
    return BaseObjectTO.readBaseObjectTOs(
        convertApplicationTO().getMethods());
}

// methods : array of BaseObjectTO
public void setMethods (BaseObjectTO [] value) {
    convertApplicationTO().setMethods(BaseObjectTO.convertBaseObjectTOs(
		value));
}

// localRoles : array of BaseObjectTO
public BaseObjectTO [] getLocalRoles () {
    return BaseObjectTO.readBaseObjectTOs(
        convertApplicationTO().getLocalRoles());
}

// localRoles : array of BaseObjectTO
public void setLocalRoles (BaseObjectTO [] value) {
    convertApplicationTO().setLocalRoles(BaseObjectTO.convertBaseObjectTOs(
		value));
}

// permissions : array of PermissionTO
public PermissionTO [] getPermissions () {
    final com.galtenex.am.xmlrpc.clientcore.PermissionTO [] oo = 
		convertApplicationTO().getPermissions();
	if (oo==null) return null;
	final PermissionTO tt[] = new PermissionTO[oo.length];
	for (int i=0; i<tt.length; i++) {
		tt[i] = new PermissionTO(oo[i]);
	}
	return tt;
}

// permissions : array of PermissionTO
public void setPermissions (PermissionTO [] value) {
	// Same pattern as setResources: null passes through, and each PermissionTO, which must be
	// non-null, is converted with convertPermissionTO.
	com.galtenex.am.xmlrpc.clientcore.PermissionTO [] oo = null;
	if (value != null) {
		oo = new com.galtenex.am.xmlrpc.clientcore.PermissionTO[value.length];
		for (int i=0; i<oo.length; i++) {
			oo[i] = value[i].convertPermissionTO();
		}
	}
	convertApplicationTO().setPermissions(oo);
}

}
