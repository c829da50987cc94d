/*
 * Returns an IdmServiceImpl wrapping the given ApiProxy, typed as IdmService.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;

public class IdmServiceFactory {
    public static IdmService getIdmService(ApiProxy proxy){
       return new IdmServiceImpl(proxy);
    }
}
