/*
 * Persistent OAuth client whose client id lives in discriminator1 and must be unique among cached
 * clients. onBeforeSave generates a random id for a new client that has none, validate enforces
 * that an id is present and unique, and redirect URIs are read once from the RedirectUris
 * attribute into a cached set that isValidUris checks.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * oauth clients IDs are discriminator1 and they need to be unique
 */
public class OAuthClient extends BaseObject implements IEditableOAuthClient, ISaveable.OnBeforeSave {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the redirect-URI set once built; null means it has not been read yet.
	 */
	private final AtomicReference<Set<String>> urisRef = new AtomicReference<>();

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.OAuthClient;
	}

	@Override
	public String getClientId() {
		return discriminator1;
	}

	@Override
	public void setClientId(String clientId) {
		setDiscriminator1(clientId);
	}

	private Set<String> getUriSet() {
		Set<String> uris = this.urisRef.get();
		if (uris == null) {
			String[] val = getAttributeStringMultiValuesWithDefault(ATTR_RedirectUris);
			if (val == null) {
				uris = Collections.emptySet();
			} else {
				uris = new HashSet<>(Arrays.asList(val));
			}
			// compareAndSet keeps whichever thread's set arrived first, and re-reading makes every
			// caller return that same set; the set is not rebuilt, so later RedirectUris changes
			// on this instance are not seen.
			this.urisRef.compareAndSet(null, uris);
			uris = this.urisRef.get();
		}
		return uris;
	}

	@Override
	public boolean isValidUris(String uri) {
		final Set<String> uris = getUriSet();
		if (uris.isEmpty()) {
			return TypeUtil.stringEmpty(uri, true);
		} 
		if (!TypeUtil.stringEmpty(uri, true)) {
			return uris.contains(uri);
		} 
		
		return false;
	}

	@Override
	public int getExpiryInSecs() {
		return getAttributeIntegerValueWithDefault(ATTR_ExpiryInSecs);
	}

	@Override
	public void validate() {
		super.validate();

		String clientId = getClientId();
		// A new client may lack an id here because onBeforeSave assigns one; a saved client must
		// have one.
		if (!isNew() && TypeUtil.stringEmpty(clientId, true)) {
			throw new DataValidationException("OAuth client_id has to be specified");
		}

		if (!TypeUtil.stringEmpty(clientId, true)) {
			IOAuthClient client = ((OAuthService) getBaseServerContext().getOAuthService()).getRepository()
					.getCachedClientByClientId(clientId);
			// Another cached client with this id is a conflict only when its UUID differs, so
			// re-validating the same client passes.
			if (client != null && !client.getUUID().equals(getUUID())) {
				throw new DataValidationException("OAuth Client's client_id has to be unique. The value, "
						+ clientId + ", is used by " + client.getId());
			}
		}
	}

	@Override
	public void onBeforeSave(IServerContext serverContext, Map<String, String> params) {
		if (isNew() && TypeUtil.stringEmpty(getClientId(), true)) {
			String clientId = null;
			// Tries up to five random ids, keeps the first not found in the client cache, and
			// throws UpdateException if all five are taken.
			for (int i = 0; i < 5; ++i) {
				clientId = UUIDUtil.createType4UUID();
				IOAuthClient client = ((OAuthService) getBaseServerContext().getOAuthService()).getRepository()
						.getCachedClientByClientId(clientId);
				if (client == null) {
					break;
				} else {
					clientId = null;
				}
			}
			if (clientId != null) {
				setClientId(clientId);
			} else {
				throw new UpdateException.OtherReasons("Failed to generate OAuth client_id for " + this);
			}
		}
	} 

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return IOAuthClient.ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return IOAuthClient.ATTRIBUTE_DEFINITIONS;
	}
}
