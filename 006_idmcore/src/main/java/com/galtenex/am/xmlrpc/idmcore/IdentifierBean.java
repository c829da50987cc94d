/*
 * Builds an identifier in one of two forms, a single "uuid" or the triple "storeId", "segmentId"
 * and "id"; each factory sets only its own keys.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdentifierBean extends AbstractMapTO {
	
	public static IdentifierBean newInstanceByUUID(String uuid)  {
		IdentifierBean id = new IdentifierBean();
		id.$m.set("uuid",uuid);
		return id;
	}
	
	public static IdentifierBean newInstanceById(String storeId, String segmentId, String id)  {
		IdentifierBean ident = new IdentifierBean();
		ident.$m.set("id", id);
		ident.$m.set("segmentId", segmentId);
		ident.$m.set("storeId", storeId);
		return ident;
	}
}
