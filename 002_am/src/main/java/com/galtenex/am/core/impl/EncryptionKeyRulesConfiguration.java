/*
 * Decides, for each encrypted attribute of an object, which key should encrypt it and whether the
 * attribute must be re-encrypted. initialize loads the configured rule set from the owning
 * configuration's JSON attribute and keeps the server context, so it must run before
 * evaluateAttributeRules. Evaluation first collects the object's encrypted attributes with the key
 * id parsed from each stored value. It then filters the rules that apply to the object. Finally
 * each attribute is resolved to a key id in one of three ways: the object's own AEK, the first
 * applicable rule that covers it, or the active attribute-encryption key. setResult turns key
 * UUIDs into ids and flags mismatches for re-encryption.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationContext;
import com.galtenex.am.core.accmgmt.GroupMembershipRestrictionHandler;
import com.galtenex.am.core.accmgmt.IAuthorizationContext;
import com.galtenex.am.core.accmgmt.SegmentDescendentRestrictionHandler;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttrEncKeyRules;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtilEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EncryptionKeyRulesConfiguration implements IModuleHandler, IModuleFeature.IHasAttributeDefinitions {
    public static final String OBJECT_ID = "EncryptionKeyRulesConfiguration";

    public static final String ATTR_AttributeKeyRules = "AttributeKeyRules";
    /**
     * Holds the rule set as a JSON value stored unencrypted. The converter maps it to and from
     * AttrEncKeyRules through JSONSerializer, and initialize relies on that converter to read it
     * back.
     */
    public static final AttributeDefinition DEF_AttributeKeyRules = new AttributeDefinition(ATTR_AttributeKeyRules, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true)
            .setJsonableTOConverter(new IJsonableTOConverter<AttrEncKeyRules>() {
                @Override
                public JSONObject convertToJson(AttrEncKeyRules to) {
                    return JSONSerializer.toJSONObject(to);
                }

                @Override
                public AttrEncKeyRules convertToTransferObject(JSONObject json) {
                    return JSONSerializer.toObject(json, AttrEncKeyRules.class);
                }
            });

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_AttributeKeyRules,
    };

    /**
     * Built once from the array, so name lookups and the array always expose the same single
     * definition.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    private IServerContext serverContext;
    private IConfiguration configuration;
    /**
     * Parsed once in initialize and never reloaded afterwards, so later changes to the
     * configuration attribute are not seen by this instance.
     */
    private AttrEncKeyRules attrRules;

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // The cast assumes the owning object is an IConfiguration; any other object type fails
        // here with ClassCastException.
        configuration = (IConfiguration) baseObj;
        serverContext = ctx;

        JSONObject json = configuration.getAttributeJSONValue(ATTR_AttributeKeyRules);
        if (json != null) {
            attrRules = (AttrEncKeyRules) DEF_AttributeKeyRules.getJsonableTOConverter().convertToTransferObject(json);
        } else {
            // A missing rules attribute yields an empty rule set, so every attribute falls back to
            // the per-object or active key.
            attrRules = new AttrEncKeyRules();
        }
    }

    private String getActiveAEKUUID() {
        // The active AEK can only be resolved through a SystemKeyProvider; any other active
        // handler causes a SecurityException. That exception propagates out of
        // evaluateAttributeRules whenever an attribute matches no rule and the object has no AEK
        // of its own.
        IKeyProviderHandler handler = serverContext.getActiveKeyProviderHandler();
        if (handler instanceof SystemKeyProvider)
            return ((SystemKeyProvider)handler).getActiveKeyUUIDFor(com.galtenex.am.dto.bean.KeyInfo.Purpose.AttributeEncryption);
        else
            throw new SystemException.SecurityException("No active AEK configured");
    }
    private String getKeyId(String keyUUID) {
        // Rules and AEKs name keys by UUID while encrypted values carry key ids, so this lookup
        // through the cached repository lets setResult compare like with like.
        return serverContext.getCachedObjectRepository().getId(keyUUID);
    }

    /**
     * result<br>
     *     Map<String, String> -- attrName vs KeyId<br>
     *     Set<String> -- attrName to reencrypt<br>
     *     Among attributes in base object,
     *     get matched KeyId for each attribute based on Key rules;
     *     or ACTIVE key if no match found.<br>
     *     The matched KeyId may be different to what it is in base object.<br>
     *     Those attributes whose matched KeyId is different to what it is in base object
     *     should be listed in <code>attrNameToReencrypt</code>
     */
    public static class EvaluationResult {
        /**
         * Every encrypted attribute of the object appears here, including ones not yet encrypted,
         * with the key id it should use.
         */
        public final Map<String, String> attrNameKeyIdMap = new HashMap<String, String>();
        /**
         * Only attributes that already carry a key id different from the chosen one land here;
         * never-encrypted attributes are never listed.
         */
        public final Set<String> attrNameToReencrypt = new HashSet<String>();
    }

    /**
     * Evaluate <code>baseObject</code> whether it needs to be encrypted or reencrypted according to configured rules.<br>
     * A per-object AEK takes precedence over the rules.<br>
     * Only first matching rule will be taken.<br>
     * Matching criteria is defined as follow:<br>
     * 1) object class matches<br>
     * 2) object fulfils the rule segments, if any<br>
     * 3) for tokens, object fulfils the rule token groups, if any<br>
     */

    public EvaluationResult evaluateAttributeRules(ISession session, IBaseObject baseObject, Map<String, String> params) {
        // Non-BaseObject inputs get an empty result, meaning nothing to encrypt. The params
        // argument is not consulted.
        EvaluationResult result = new EvaluationResult();

        // not meant for other than BaseObject
        if (!(baseObject instanceof BaseObject))
            return result;

        BaseObject bo = (BaseObject) baseObject;

        AuthorizationContext authCtx = new AuthorizationContext();
        authCtx.setServerContext(serverContext);
        authCtx.setSession(session);
        authCtx.setCurrentResource(baseObject);

        // When the object names its own AEK, rule filtering is skipped entirely and every
        // encrypted attribute is mapped to that key.
        boolean hasPerObjectAEK = !TypeUtil.stringEmpty(bo.getAEKUUID(), true);

        Map<String, String> attrNameKeyIdMap = new HashMap<String, String>();

        // identify encrypted attributes in the target object/bo
        for (IAttribute attr : bo.getAttributes().values()) {
            if (!(attr instanceof AttributeImpl))
                continue;

            if (AttributeTO.EncryptionFlag.YES == attr.getEncryptionFlag()) {
                AttributeImpl attrImpl = (AttributeImpl) attr;
                String encValue = attrImpl.getEncryptedValue();
                // A null stored value or an unparsable descriptor both map the attribute to a null
                // key id. A null key id is what keeps the attribute out of the re-encryption set
                // later.
                IKeyInfo.CryptoDescriptor desc = encValue != null ? CryptoUtilEx.parseCryptoDescriptor(encValue) : null;
                if (desc != null) {
                    attrNameKeyIdMap.put(attr.getName(), desc.getKeyId());
                } else {
                    // attribute has not been encrypted yet
                    attrNameKeyIdMap.put(attr.getName(), null);
                }
            }
        }

        // get related Encryption Key Rules
        List<AttrEncKeyRules.Rule> relatedRules = new ArrayList<AttrEncKeyRules.Rule>();
        // Each rule must pass every criterion below to be kept. Order is preserved, so the first
        // kept rule covering an attribute wins in the resolution loop.
        if (!hasPerObjectAEK) {
            for (AttrEncKeyRules.Rule rule : attrRules.getRules()) {
                // criteria - attribute names
                Set<String> attrNames = new HashSet<String>(rule.getAttrNames()); // set of target attributes
                // A rule with an empty attribute list covers all attributes. A rule naming
                // attributes is dropped when none of them is encrypted on this object, for example
                // a rule for {pin} on an object whose only encrypted attribute is secret.
                if (!attrNames.isEmpty() && Collections.disjoint(attrNames, attrNameKeyIdMap.keySet()))
                    continue;

                // criteria - object class
                if (rule.getObjectClass() != baseObject.getObjectClass())
                    continue;

                // criteria - segment
                boolean isMatch = rule.getSegmentUUIDs().isEmpty() ? true : matchObjectSegment(authCtx, rule.getSegmentUUIDs(), baseObject);

                // criteria - token group
                isMatch = isMatch && (EnumConstant.ObjectClass.Token != baseObject.getObjectClass() || rule.getTokenGroupUUIDs().isEmpty()
                        || matchObjectTokenGroup(authCtx, rule.getTokenGroupUUIDs(), baseObject));
                // Token-group membership is checked only for Token objects, and only when the rule
                // lists groups. Any other object class passes that criterion as long as its
                // segment check succeeds.
                if (isMatch) {
                    relatedRules.add(rule);
                }
            }
        }

        // Example: secret was encrypted under id K1. The first kept rule lists secret with key
        // UUID U2, which maps to id K2. Then secret maps to K2 and is flagged for re-encryption.
        // An unlisted pin that was never encrypted maps to the active AEK's id and is not flagged.
        for (Map.Entry<String, String> entry : attrNameKeyIdMap.entrySet()) {
            String attrName = entry.getKey();
            String currentKeyId = entry.getValue();
            if (hasPerObjectAEK) {
                setResult(result, attrName, currentKeyId, bo.getAEKUUID());
            } else {
                boolean matched = false;
                for (AttrEncKeyRules.Rule rule : relatedRules) {
                    if (rule.getAttrNames().isEmpty() || rule.getAttrNames().contains(attrName)) {
                        // match
                        setResult(result, attrName, currentKeyId, rule.getKeyUUID());
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    setResult(result, attrName, currentKeyId, getActiveAEKUUID());
                }
            }
        }

        return result;
    }

    private void setResult(EvaluationResult result, String attrName, String currentKeyId, String keyUUID) {
        String keyId = getKeyId(keyUUID);
        result.attrNameKeyIdMap.put(attrName, keyId);
        // Comparing against the resolved id means an attribute whose stored key id already equals
        // the target is left alone.
        if (currentKeyId != null && !currentKeyId.equals(keyId)) {
            // attribute needs reencryption
            result.attrNameToReencrypt.add(attrName);
        }
    }

    private boolean matchObjectSegment(IAuthorizationContext authCtx, List<String> segUUIDs, IBaseObject baseObject) {
        // Segment matching uses the same restriction check as authorization, with the object set
        // as the current resource in authCtx.
        return SegmentDescendentRestrictionHandler.isFulfilled(serverContext, authCtx, segUUIDs, baseObject, null);
    }

    private boolean matchObjectTokenGroup(IAuthorizationContext authCtx, List<String> grpUUIDs, IBaseObject baseObject) {
        return GroupMembershipRestrictionHandler.isFulfilled(serverContext, authCtx, grpUUIDs, baseObject, null);
    }
}
