/*
 * Creates new key records. newKey refuses an id already in the repository and asks the update
 * service for a fresh KeyInfo built from the named attribute template. It then fills in provider,
 * purpose, naming, a random UUID, mode and padding, and finally has the crypto service generate
 * the key material. The server context is looked up once when the class loads and shared by every
 * call.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KeyFactory
{
    private static Logger logger = Logger.getLogger(KeyFactory.class);

    static BaseServerContext serverContext = J2seServerContext.getInstance();

    public static KeyInfo createAM4MSK(String am4mskEncoded) throws QueryException, UpdateException
    {
        return null;
    }

    public KeyInfo newKey(IKeyProvider provider, String templateId, com.galtenex.am.dto.bean.KeyInfo.Purpose purpose,
                          String id, String name, String description, com.galtenex.am.dto.bean.KeyInfo.Mode mode,
                          com.galtenex.am.dto.bean.KeyInfo.Padding padding) throws UpdateException
    {
        logger.info("Received request to create key " + id + " for " + purpose + " with mode " + mode + " padding " + padding + " provider " + provider.getId());
        KeyInfo keyInfo = (KeyInfo) QueryUtil.getCompleteKeyInfo(id);
        // An existing key with the same id stops creation with a SecurityException before anything
        // is created.
        if( keyInfo != null ) { throw new SecurityException("Key " + id + " found in repository"); }
        Map<String, String> params = new HashMap<String, String>();
        // The template id is the only parameter passed to the update service.
        params.put("_AttrTemplateId", templateId);
        keyInfo = (KeyInfo) serverContext.getUpdateService().create(serverContext.getServerSession(), EnumConstant.ObjectClass.KeyInfo, params);
        keyInfo.setKeyProviderId(provider.getId());
        keyInfo.setPurpose(purpose);
        keyInfo.setId(id);
        keyInfo.setName(name);
        keyInfo.setDescription(description);
        // Each new key gets a fresh random (type 4) UUID, independent of the caller-supplied id.
        keyInfo.setUUID(UUIDUtil.createType4UUID());
        keyInfo.setMode(mode);
        keyInfo.setPadding(padding);
        // Key generation runs last, so the crypto service receives the object with all the
        // attributes above already set.
        serverContext.getCryptoService().generateKey(keyInfo, null);
        return keyInfo;
    }

    public static KeyInfo createAM4AEK(String am4aekEncoded) throws QueryException.ObjectNotFound, UpdateException
    {
        return null;
    }
}
