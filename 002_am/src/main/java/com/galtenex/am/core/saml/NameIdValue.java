/*
 * Names the user property that supplies a SAML NameID, and resolve reads that property from a
 * fully loaded user according to the service provider's configured choice. Most constants map
 * straight to a user getter. SecondaryAccount uses the login id of the user's account linked to
 * the provider, and ResponseConfig runs the configured response configuration's module handler and
 * takes one of its collected values. An unknown constant or an empty result throws rather than
 * returning.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.SecondaryAccount;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public enum NameIdValue {
	Id,
	Name,
	DN,
	Email,
	SecondaryAccount,
	/**
	 * In this case, resolve NameIdValue from user's attribute of specific response config
	 */
	ResponseConfig;
	
	/**
	 * based on identity profile and configuration, resolve the NameId value
	 * @param serverContext
	 * @param sp
	 * @param completeUser
	 * @return
	 */
	public static String resolve(IServerContext serverContext, ISAMLServiceProvider sp, IUser completeUser) {
		NameIdValue value = sp.getNameIdValue();
		String result = null;
		if(NameIdValue.Id == value) {
			result = completeUser.getId();
		} else if(NameIdValue.DN == value) {
			result = completeUser.getDN();
		} else if(NameIdValue.Email == value) {
			result = completeUser.getEmailAddress();
		} else if(NameIdValue.Name == value) {
			result = completeUser.getName();
		} else if(NameIdValue.SecondaryAccount == value) {
			// fully qualified: the enum constant of the same name hides the class here
			SecondaryAccount acc = com.galtenex.am.core.accmgmt.SecondaryAccount.findSecondaryAccount(completeUser.getUUID(), sp.getUUID(), 
					sp.getObjectClass());
			result = acc.getLoginId();
		} else if(NameIdValue.ResponseConfig == value) {
			String resCfgUUID = sp.getNameIdResponseConfigUUID();
			ResponseConfig resCfg = resCfgUUID!=null ? (ResponseConfig)serverContext.getCachedObjectRepository()
					.getObjectByUUID(resCfgUUID) : null;			
			// A null UUID and a UUID with no cached object both end here, so choosing
			// ResponseConfig needs the NameIdValueResponseConfig attribute set to an existing
			// object.
			if(resCfg == null) throw new SystemException.JavaRuntimeException("User response uuid="+resCfgUUID +" cannot be found");
			IModuleFeature.IUserResponseCollector collector = (IModuleFeature.IUserResponseCollector)serverContext.getModuleHandler(EnumConstant.ObjectClass.ResponseConfig, resCfg.getId());
			Map<String, String> values = collector.collect(serverContext, (ResponseConfigTO)resCfg.toTO(), completeUser);
			if(values.isEmpty() == false) {
				// Only the first entry in the map's iteration order is used, so with several
				// collected values, which one wins depends on the map the collector returns.
				Map.Entry<String, String> entry = values.entrySet().iterator().next();
				result = entry.getValue();
			}
		} else {
			throw new SystemException.JavaRuntimeException("NameIdValue, "+value+", is not translatable");
		}
		// Checked after every branch, so a user whose chosen attribute is empty fails here instead
		// of yielding an empty NameID.
		if(TypeUtil.stringEmpty(result, true)) {
			throw new SystemException.JavaRuntimeException("User attribute for NameIdValue, "+value+" is empty");
		}
		return result;
	}
}
