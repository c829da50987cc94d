/*
 * Package-private codec turning a Session into a string and back, with a version byte array.
 */
package com.galtenex.am.core.auth;

interface ISessionPacker {

	byte[] getVersion();

	String pack(Session session);

	Session unpack(String raw);

}
