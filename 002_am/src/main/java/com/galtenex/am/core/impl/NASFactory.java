/*
 * Eager singleton that builds NASClient objects through the server context's update service. The
 * full overload creates a client and copies each argument onto it through its setters, while the
 * one-argument overload returns the created client untouched. Both cast the created object to
 * NASClient.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.J2seServerContext;

public class NASFactory {
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static NASFactory factory = new NASFactory();

    private NASFactory() {
    }

    public static NASFactory getInstance() {
        return factory;
    }

    public NASClient createNASClient(ISession session, String id, String name, String nasIp,
                                     String nasSecret, String loginPrompt, String loginFailedMsg,
                                     String sessionResponseAttr, int responseAttribute) {
        NASClient client = (NASClient) J2seServerContext.getInstance().getUpdateService()
                .create(session, EnumConstant.ObjectClass.NASClient, null);
        client.setId(id);
        client.setName(name);
        client.setNASIpAddress(nasIp);
        client.setNASSecret(nasSecret);
        client.setLoginPrompt(loginPrompt);
        client.setLoginFailedMsg(loginFailedMsg);
        client.setSessionResponseAttr(sessionResponseAttr);
        client.setRadiusResponseAttribute(responseAttribute);
        return client;
    }

    public NASClient createNASClient(ISession session) {
        return (NASClient) J2seServerContext.getInstance().getUpdateService()
                .create(session, EnumConstant.ObjectClass.NASClient, null);
    }
}
