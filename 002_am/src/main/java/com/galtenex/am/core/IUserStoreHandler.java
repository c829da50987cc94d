/*
 * Handler contract for a user store: it runs a named extended action such as fetchDN with
 * parameters and parent properties, reports which object classes it supports, tests a connection
 * and stops.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public interface IUserStoreHandler extends IModuleHandler, IModuleFeature {

    public static final String ACTION_fetchDN = "fetchDN";

    public Result executeExtendedAction(String action, Map<String, ?> params, Map<String, String> parentProps);
    
    boolean isObjectClassSupported(EnumConstant.ObjectClass objectClass);

    void testConnection(Map<String, String> params);

    void stop();
}
