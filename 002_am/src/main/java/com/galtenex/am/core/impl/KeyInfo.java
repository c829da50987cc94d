/*
 * Holds the metadata of one cryptographic key as named attributes in the inherited attribute
 * store, with typed setters and getters for algorithm, encodings, mode, padding, purpose, provider
 * and a related wrapper key. Setters mostly store enum objects as given. Getters read the
 * attribute back as a string and parse it with valueOf, so stored names must match the enum
 * constants. Alongside the persisted attributes, the class keeps an in-memory key object that is
 * not serialized. Its transfer-object methods all produce a KeyInfoTO built from the base object's
 * data.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class KeyInfo extends BaseObject implements IEditableKeyInfo {

    private final static long serialVersionUID = 1L;

    //in-memory key object, not serialized
    private transient volatile Object transientJceKey;


    public EnumConstant.ObjectClass getObjectClass() {
    	return EnumConstant.ObjectClass.KeyInfo;
    }

    public String getKeyId() {
    	// The key id is the base object's id; there is no separate attribute for it.
    	return super.getId();
    }

    public void setKeyId(String id) {
    	super.setId(id);
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public void setAlgorithm(com.galtenex.am.dto.bean.KeyInfo.Algorithm algo) {
    	setAttribute("Algorithm", algo);
    }

    /**
     * The four encoded slots are independent byte-array attributes whose names start with an
     * underscore; their getters cast the stored value back to byte[].
     */
    public void setEncoded(byte[] encoded) {
    	setAttribute("_Encoded", encoded);
    }

    public void setEncoded2(byte[] encoded) {
    	setAttribute("_Encoded2", encoded);
    }

    public void setEncoded3(byte[] encoded) {
    	setAttribute("_Encoded3", encoded);
    }

    public void setEncoded4(byte[] encoded) {
    	setAttribute("_Encoded4", encoded);
    }
    public void setEncodingFormat(com.galtenex.am.dto.bean.KeyInfo.EncodingFormat format) {
    	setAttribute("EncodingFormat", format);
    }

    public void setJceProvider(String prov) {
    	setAttribute("JceProvider", prov);
    }

    public void setKeyLength(int keyLength) {
    	// The length is boxed as an Integer attribute and read back through the integer getter
    	// with its default.
    	setAttribute("KeyLength", new Integer(keyLength));
    }

    public void setMode(com.galtenex.am.dto.bean.KeyInfo.Mode mode) {
    	setAttribute("Mode", mode);
    }

    public void setPadding(com.galtenex.am.dto.bean.KeyInfo.Padding padding) {
    	setAttribute("Padding", padding);
    }

    public com.galtenex.am.dto.bean.KeyInfo.Algorithm getAlgorithm() {
        // valueOf needs the exact constant name: there is no trimming, and text that names no
        // constant throws IllegalArgumentException.
        return com.galtenex.am.dto.bean.KeyInfo.Algorithm.valueOf(getAttributeStringValueWithDefault("Algorithm"));
    }

    public byte[] getEncoded() {
        return (byte[]) getAttributeValue("_Encoded");
    }

    public byte[] getEncoded2() {
        return (byte[]) getAttributeValue("_Encoded2");
    }

    public byte[] getEncoded3() {
        return (byte[]) getAttributeValue("_Encoded3");
    }

    public byte[] getEncoded4() {
        return (byte[]) getAttributeValue("_Encoded4");
    }


    public Object getRawKey() {
        // Returns whatever associateJceKey last stored; after deserialization this is null because
        // the field is transient.
        return transientJceKey;
    }

    public void associateJceKey(Object jceKey) {
        // Only sets the in-memory reference; nothing is written to the attribute store, so the key
        // object is not saved with the record.
        transientJceKey = jceKey;
    }

    public com.galtenex.am.dto.bean.KeyInfo.EncodingFormat getEncodingFormat() {
        return com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.valueOf(getAttributeStringValueWithDefault("EncodingFormat"));
    }

    public String getJceProvider() {
        return getAttributeStringValueWithDefault("JceProvider");
    }

    public int getKeyLength() {
        return getAttributeIntegerValueWithDefault("KeyLength");
    }

    public com.galtenex.am.dto.bean.KeyInfo.Mode getMode() {
        String modeName = getAttributeStringValueWithDefault("Mode");
        // An empty mode name yields null rather than an exception, and a non-empty name is trimmed
        // before valueOf.
        if( TypeUtil.stringEmpty(modeName, true) ) return null;
        return com.galtenex.am.dto.bean.KeyInfo.Mode.valueOf(modeName.trim());
    }

    public com.galtenex.am.dto.bean.KeyInfo.Padding getPadding() {
        String paddingName = getAttributeStringValueWithDefault("Padding");
        if( TypeUtil.stringEmpty(paddingName, true) ) return null;
        return com.galtenex.am.dto.bean.KeyInfo.Padding.valueOf(paddingName.trim());
    }

    public String getCompleteAlgorithm() {
        com.galtenex.am.dto.bean.KeyInfo.Mode mode = getMode();
        com.galtenex.am.dto.bean.KeyInfo.Padding padding = getPadding();
        // With neither mode nor padding, the result is the bare algorithm name. Otherwise it is
        // algorithm/mode/padding: for example, A, M and P give "A/M/P". Both mode and padding must
        // then be set, since each is dereferenced.
        if( mode == null && padding == null ) return getAlgorithm().name();
        return (getAlgorithm().name()) + '/' + (mode.name()) + '/' + (padding.name());
    }

    public void setKeyProviderId(String keyProviderId) {
 	   setAttribute("KeyProviderId", keyProviderId);
    }

    public String getKeyProviderId() {
        return getAttributeStringValueWithDefault("KeyProviderId");
    }

    public com.galtenex.am.dto.bean.KeyInfo.KeyType getKeyType() {
        return com.galtenex.am.dto.bean.KeyInfo.KeyType.valueOf(getAttributeStringValueWithDefault("KeyType"));
    }

    public void setKeyType(com.galtenex.am.dto.bean.KeyInfo.KeyType keyType) {
        // Unlike the other enum setters, this stores the constant's name string, and a null type
        // stores null.
        setAttribute("KeyType", keyType != null ? keyType.name() : null);
    }

    public com.galtenex.am.dto.bean.KeyInfo.SaltingScheme getSaltingScheme() {
        // Parsed without trimming or an empty check, so the stored name must match a SaltingScheme
        // constant exactly.
        return com.galtenex.am.dto.bean.KeyInfo.SaltingScheme.valueOf(getAttributeStringValueWithDefault("SaltingScheme"));
    }

    public void setSaltingScheme(com.galtenex.am.dto.bean.KeyInfo.SaltingScheme saltingScheme) {
        setAttribute("SaltingScheme", saltingScheme);
    }

    public String getSecureRandomAlgorithm()
    {
 	   return getAttributeStringValueWithDefault("SecureRandomAlgorithm");
    }

    public void setSecureRandomAlgorithm(String algo)
    {
 	   setAttribute("SecureRandomAlgorithm", algo);
    }

    public com.galtenex.am.dto.bean.KeyInfo.Purpose getPurpose() {
 	   return com.galtenex.am.dto.bean.KeyInfo.Purpose.valueOf(getAttributeStringValueWithDefault("Purpose"));
    }

    public void setPurpose(com.galtenex.am.dto.bean.KeyInfo.Purpose purpose) {
 	   setAttribute("Purpose", purpose);
    }

    public String getKeyCheckValue() {
        return getAttributeStringValueWithDefault("KeyCheckValue");
    }

    public void setKeyCheckValue(String kcv) {
        setAttribute("KeyCheckValue", kcv);
    }

    public IKeyInfo getEncoderWrapperKey()
    {
 	   // The attribute holds a reference to another key record, returned as an IKeyInfo.
 	   return (IKeyInfo) getAttributeBaseObjectValue("EncoderWrapperKey");
    }

    public String getEncoderWrapperKeyId()
    {
 	   IKeyInfo keyInfo = getEncoderWrapperKey();
 	   // Null when no wrapper key is set.
 	   return keyInfo != null ? keyInfo.getId() : null;
    }
    
    public String getEncoderWrapperKeyUUID()
    {
  	   // The UUID is read from the attribute itself rather than from the loaded key object.
  	   return getAttributeBaseObjectValueUUID("EncoderWrapperKey");
    }

    public void setEncoderWrapperKey(IKeyInfo keyInfo)
    {
 	   setAttribute("EncoderWrapperKey", keyInfo);
    }

    public KeyInfoTO toKeyInfoTO() {
        // Calls the superclass version directly; calling this class's toBaseObjectTO here would
        // loop back into toKeyInfoTO without end.
        BaseObjectTO bto = super.toBaseObjectTO();
        return new KeyInfoTO(bto);
    }

    public BaseObjectTO toBaseObjectTO() {
        // Overridden so any caller asking for a base transfer object gets a KeyInfoTO.
        return toKeyInfoTO();
    }

    public ITransferObject toTO() {
        return toKeyInfoTO();
    }

}
