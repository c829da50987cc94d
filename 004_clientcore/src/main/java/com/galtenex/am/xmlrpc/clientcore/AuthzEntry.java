/*
 * Groups two map-backed transfer objects: Param packs an application id, resource and method under
 * fixed keys, and Result reads back a numeric code and a message.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class AuthzEntry {

    public static class Param extends AbstractTransferObject {

        public Param( String _appId, String _resource, String _method )
        {
            set( "appId", _appId );
            set( "resource", _resource );
            set( "method", _method );
        }
    }

    public static class Result extends AbstractTransferObject {
        public int getCode() {
            return getint( "code" );
        }
        public String getMessage() {
			return getString("message");
        }
    }

}
