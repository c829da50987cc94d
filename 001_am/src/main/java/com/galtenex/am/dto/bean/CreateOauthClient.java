/*
 * Assembles an OAuth client creation instruction as a chainable bean whose state lives in the core
 * CreateOauthClient cached in the inherited $to field. Setters forward unchanged to that object
 * and return this. getId reads from the same object the setters wrote to. Static helpers convert
 * arrays either way and return null for null.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class CreateOauthClient extends AbstractInstruction {

	public CreateOauthClient(com.galtenex.am.xmlrpc.clientcore.CreateOauthClient to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.CreateOauthClient convertCreateOauthClient() {
		// When $to already has the core type it is returned as is; otherwise the map from toMap()
		// seeds a new core object, which then becomes $to.
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.CreateOauthClient)
			return (com.galtenex.am.xmlrpc.clientcore.CreateOauthClient) this.$to;
		final Map map = this.toMap();
		this.$to = new com.galtenex.am.xmlrpc.clientcore.CreateOauthClient();
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.CreateOauthClient) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.CreateOauthClient[] convertCreateOauthClients(
			CreateOauthClient[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.CreateOauthClient[] rv = new com.galtenex.am.xmlrpc.clientcore.CreateOauthClient[value.length];
		// Result elements are the beans' cached core objects, and a null element stops the loop
		// with NullPointerException.
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertCreateOauthClient();
		return rv;
	}

	public static CreateOauthClient[] readCreateOauthClients(com.galtenex.am.xmlrpc.clientcore.CreateOauthClient[] value) {
		if (value == null)
			return null;
		final CreateOauthClient[] rv = new CreateOauthClient[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new CreateOauthClient(value[r]);
		return rv;
	}

	public CreateOauthClient() {
		// Unlike the typed constructor, this one builds its own empty core object and hands it to
		// setFrom.
		this(new com.galtenex.am.xmlrpc.clientcore.CreateOauthClient());
	}

	public CreateOauthClient setId(String id) {
		this.convertCreateOauthClient().setId(id);
		return this;
	}

	public CreateOauthClient setUUID(String uuid) {
		this.convertCreateOauthClient().setUUID(uuid);
		return this;
	}

	public CreateOauthClient setName(String name) {
		this.convertCreateOauthClient().setName(name);
		return this;
	}

	public CreateOauthClient setDescription(String description) {
		this.convertCreateOauthClient().setDescription(description);
		return this;
	}

	/**
	 * The expiry is an int count of seconds with no range check here, so zero or negative values
	 * reach the core object unchanged.
	 */
	public CreateOauthClient setExpiryInSecs(int expiryInSecs) {
		this.convertCreateOauthClient().setExpiryInSecs(expiryInSecs);
		return this;
	}

	public CreateOauthClient setRedirectUris(String[] redirectUris) {
		this.convertCreateOauthClient().setRedirectUris(redirectUris);
		return this;
	}

	public CreateOauthClient setStringAttribute(String name, String value, boolean encrypted) {
		this.convertCreateOauthClient().setStringAttribute(name, value, encrypted);
		return this;
	}

	public CreateOauthClient setStringArrayAttribute(String name, String[] value, boolean encrypted) {
		this.convertCreateOauthClient().setStringArrayAttribute(name, value, encrypted);
		return this;
	}

	public CreateOauthClient setIntAttribute(String name, int value, boolean encrypted) {
		this.convertCreateOauthClient().setIntAttribute(name, value, encrypted);
		return this;
	}

	public CreateOauthClient setTimestampAttribute(String name, Date value, boolean encrypted) {
		this.convertCreateOauthClient().setTimestampAttribute(name, value, encrypted);
		return this;
	}

	public CreateOauthClient setBooleanAttribute(String name, boolean value, boolean encrypted) {
		this.convertCreateOauthClient().setBooleanAttribute(name, value, encrypted);
		return this;
	}

	/**
	 * The binary setter follows the same name, value and encrypted pattern as the other attribute
	 * setters, with a byte[] value.
	 */
	public CreateOauthClient setBinaryAttribute(String name, byte[] value, boolean encrypted) {
		this.convertCreateOauthClient().setBinaryAttribute(name, value, encrypted);
		return this;
	}

	public String getId() {
		return this.convertCreateOauthClient().getId();
	}
}
