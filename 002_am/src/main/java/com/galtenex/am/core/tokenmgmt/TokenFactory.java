package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory to new token objects using Token Vendor Handler.
 * 
 * The token is initialised by the token vendor handler chosen for the token vendor.
 * 
 *
 */
public class TokenFactory {

	private static final TokenFactory factory = new TokenFactory();

	private TokenFactory() {}
	
	public static TokenFactory getInstance(){
		return factory;
	}
	
	/**
	 * Creates a new token object, or edits the existing one when params holds a known "tokenUUID".
	 * 
	 * @param id
	 * @param tokenStoreId
	 * @param vendor
	 * @param tokenPolicy
	 * @param inputSeeds
	 * @param params
	 * @return
	 */
	public Token newToken(String id, String tokenStoreId, String vendor, 
			ITokenPolicy tokenPolicy,
			String[] inputSeeds, Map<String,Object> params){

		BaseServerContext ctx = J2seServerContext.getInstance();
		ITokenVendorHandler h = null;
		
		String handlerType = null;
		Map<String,String> createParams = new HashMap<String, String>();
		if(handlerType != null){
			createParams.put("_HandlerClass", handlerType);
		}
		
		// A non-String value under "tokenUUID" makes this cast throw ClassCastException. A null
		// params map is treated as no UUID given.
		String tokenUUID = params!=null?(String)params.get("tokenUUID"):null;
		Token t = null;
		
		// reuse an already existing token when its UUID is given
		if(tokenUUID!=null){
			t = (Token)ctx.getQueryService().findObjectByUUID(Session.SERVER_SESSION, tokenUUID, null);
			if(t!=null){
				// The found token is edited rather than recreated, so its existing state is kept
				// and then overwritten below.
				t = (Token)t.edit();
			}
		}

		// A given UUID that matches no stored object falls through here and creates a new token,
		// keeping the given UUID.
		if(t == null){

			// no UUID given: ask the token store for the next one
			if(tokenUUID==null){
				tokenUUID = TokenRepository.getTokenStoreHandler(tokenStoreId).nextTokenUUID(Session.SERVER_SESSION, createParams);
			}

			t = (Token)ctx.getUpdateService().create(Session.SERVER_SESSION, EnumConstant.ObjectClass.Token, createParams);
		}
		// Reached only when the token store returned null for the next UUID; the created object's
		// own UUID is used instead.
		if (tokenUUID == null){
			tokenUUID = t.getUUID();
		}
		// Applied to both new and edited tokens, so an edited token's UUID is mapped for the
		// external store again.
		if(tokenStoreId!=null && tokenStoreId.length()>0){
			tokenUUID = UUIDUtil.getUUIDForExternalStore(tokenStoreId, tokenUUID);
		}
		t.setUUID(tokenUUID);
		t.setId(id);
		// The name always mirrors the id; any earlier name on an edited token is replaced.
		t.setName(t.getId());
		t.setStatus(EnumConstant.ObjectStatus.Activated);

		// A placeholder serial lets the vendor handler be resolved before the real serial number
		// is known; initNewToken is expected to set the real one.
		t.setVendorAndSerialNum(vendor, "to_be_set");
		h = TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, t);
		
		try {
			h.initNewToken(t, tokenPolicy, inputSeeds, params);
			return t;
		} catch (TokenException e) {
			// TokenException is rethrown as UpdateException. Its code moves into the extended
			// code, and its extended code and message form the new message.
			UpdateException ue = new UpdateException.OtherReasons(e.getExtendedCode()+" "+e.getExtendedMessage());
			ue.setExtendedCode(e.getCode());
			ue.setExtendedMessage(ue.getMessage());
			throw ue;
		}
	}

}
