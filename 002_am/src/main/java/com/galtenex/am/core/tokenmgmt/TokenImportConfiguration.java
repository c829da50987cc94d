/*
 * Module handler for the single token import configuration object. It declares two attributes:
 * maxTokens, with default 1000 and floor 1, and _ConfigBlob, a JSON blob whose converter maps a
 * TokenImportConfigBean to {"tokGrpList":[uuid, ...]} and back. Reading the blob resolves each
 * UUID through the server context's cached object repository. The static array and map are what
 * the attribute-definition methods return.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.TokenImportConfigBean;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a module handler class that handles objects
 * belonging to TokenImportConfiguration module.
 */
public class TokenImportConfiguration
implements IModuleHandler, IModuleFeature.IUniqueInstance, IModuleFeature.IHasAttributeDefinitions {

	public static final IAttributeDefinition DEF_maxTokens =
		new AttributeDefinition("maxTokens", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(1000)
		.setFloor(1);

	public static final IAttributeDefinition DEF_ConfigBlob =
		new AttributeDefinition("_ConfigBlob", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false)
		.setJsonableTOConverter(new IJsonableTOConverter<TokenImportConfigBean>() {
			@Override
			public JSONObject convertToJson(TokenImportConfigBean to) {
				JSONObject jo = new JSONObject();

				// Only the UUID keys are stored; the Identity values are rebuilt from the
				// repository when the blob is read back.
				Map<String, Identity> grpListByUUID = to.getTokenGroupListByUUID();
				JSONArray arr = new JSONArray();
				JSONUtil.put(jo, "tokGrpList", arr);
				for (String uuid : grpListByUUID.keySet()) {
					arr.put(uuid);
				}
				return jo;
			}

			@Override
			public TokenImportConfigBean convertToTransferObject(JSONObject json) {
				TokenImportConfigBean ticb = new TokenImportConfigBean();
				if (json != null) {
					// The context comes from the J2seServerContext singleton because the converter
					// is given no context.
					IServerContext cx = J2seServerContext.getInstance();
					JSONArray arr = json.optJSONArray("tokGrpList");
					// A missing or non-array tokGrpList makes the loop run zero times, so the bean
					// comes back with an empty group list.
					for (int i=0; (arr!=null) && i < arr.length(); i++) {
						IBaseObject grp = cx.getCachedObjectRepository().getObjectByUUID(arr.optString(i));
						// UUIDs that no longer resolve in the cached repository are skipped, so
						// deleted groups drop out of the list.
						if (grp == null) {
							continue;
						}
						ticb.addToTokenGroupList(
								new Identity(
										grp.getUUID(), grp.getId(), grp.getName(),
										grp.getDN(), grp.getObjectClass(),""));
					}
				}
				return ticb;
			}
		});

	public static final IAttributeDefinition [] ATTRIBUTE_DEFINITIONS =
		new IAttributeDefinition [] {
			DEF_ConfigBlob,
			DEF_maxTokens,
	};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
		AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// NO additional initialization processing
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
}
