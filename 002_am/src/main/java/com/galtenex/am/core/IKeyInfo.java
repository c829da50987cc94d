/*
 * Describes a cryptographic key record as a base object. It supplies attribute name constants,
 * AttributeDefinition metadata for some of them, and typed getters for key material and crypto
 * parameters. The nine definitions are gathered into ATTRIBUTE_DEFINITIONS, and
 * ATTRIBUTE_DEFINITIONS_MAP is built from that array when the interface initialises, so a new
 * definition must also be added to the array. Two nested types complete it: JceProvider is a
 * StringEnum of provider names, and CryptoDescriptor holds an algorithm and key id with their
 * braced text form.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.criteria.Restrictions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface IKeyInfo extends IBaseObject {

    public static final String _ATTR_Encoded    = "_Encoded" ;
    public static final String _ATTR_Encoded2   = "_Encoded2";
    public static final String _ATTR_Encoded3   = "_Encoded3";
    public static final String _ATTR_Encoded4   = "_Encoded4";

    /**
     * The four encoded slots share one shape: BLOB type, no encryption, and false as the fourth
     * constructor argument. DEF_KeyProviderId, DEF_KeyType, DEF_Purpose and DEF_EncodingFormat
     * pass true there instead.
     */
    public static final AttributeDefinition _DEF_Encoded = new AttributeDefinition(_ATTR_Encoded , AttributeTO.DataType.BLOB, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition _DEF_Encoded2 = new AttributeDefinition(_ATTR_Encoded2, AttributeTO.DataType.BLOB, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition _DEF_Encoded3 = new AttributeDefinition(_ATTR_Encoded3, AttributeTO.DataType.BLOB, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition _DEF_Encoded4 = new AttributeDefinition(_ATTR_Encoded4, AttributeTO.DataType.BLOB, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Algorithm, Mode, Padding, JceProvider, SecureRandomAlgorithm, KeyLength, SaltingScheme and
     * KeyCheckValue get no AttributeDefinition in this interface, so ATTRIBUTE_DEFINITIONS_MAP has
     * no entry for them.
     */
    public static final String ATTR_KeyProviderId               = "KeyProviderId";
    public static final String ATTR_KeyType                     = "KeyType";
    public static final String ATTR_Purpose                     = "Purpose";
    public static final String ATTR_Algorithm                   = "Algorithm";
    public static final String ATTR_Mode                        = "Mode";
    public static final String ATTR_Padding                     = "Padding";
    public static final String ATTR_EncodingFormat              = "EncodingFormat";
    public static final String ATTR_JceProvider                 = "JceProvider";
    public static final String ATTR_SecureRandomAlgorithm       = "SecureRandomAlgorithm";
    public static final String ATTR_KeyLength                   = "KeyLength";
    public static final String ATTR_SaltingScheme               = "SaltingScheme";
    public static final String ATTR_KeyCheckValue               = "KeyCheckValue";
    public static final String ATTR_EncoderWrapperKey           = "EncoderWrapperKey";

    /**
     * Defaults to IKeyProvider.DEFAULT_KEY_PROVIDER_ID, the same default that
     * IKeyInfoSet.DEF_KeyProviderId uses.
     */
    public static final AttributeDefinition DEF_KeyProviderId = new AttributeDefinition(ATTR_KeyProviderId, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setDefaultValue(IKeyProvider.DEFAULT_KEY_PROVIDER_ID);

    /**
     * Offers every KeyType value as a choice. The default is passed as the name string of
     * SecretKey, whereas DEF_EncodingFormat passes the enum constant itself.
     */
    public static final AttributeDefinition DEF_KeyType = new AttributeDefinition(ATTR_KeyType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setChoiceList(KeyInfo.KeyType.values())
                .setDefaultValue(KeyInfo.KeyType.SecretKey.name());

    /**
     * Lists six purposes explicitly, so a Purpose value outside this list is not offered. No
     * default is set.
     */
    public static final AttributeDefinition DEF_Purpose = new AttributeDefinition(ATTR_Purpose, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setChoiceList(Arrays.asList(new KeyInfo.Purpose[] {
                        KeyInfo.Purpose.AttributeEncryption,
                        KeyInfo.Purpose.PINEncryption,
                        KeyInfo.Purpose.TokenEncryption,
                        KeyInfo.Purpose.KeyWrapping,
                        KeyInfo.Purpose.General,
                        KeyInfo.Purpose.KeyDerivation }));

    /**
     * Limits the choice to three encoding formats given as a raw Enum array, with
     * DOMAIN_MASTERKEY_PBKDF2 as the default.
     */
    public static final AttributeDefinition DEF_EncodingFormat = new AttributeDefinition(ATTR_EncodingFormat, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setChoiceList(new Enum[] {
                        KeyInfo.EncodingFormat.DOMAIN_MASTERKEY_PBKDF2,
                        KeyInfo.EncodingFormat.JCEKEY_WRAPPED_2,
                        KeyInfo.EncodingFormat.RAW
                        })
                .setDefaultValue(KeyInfo.EncodingFormat.DOMAIN_MASTERKEY_PBKDF2);

    /**
     * References another key record. The choice list is limited to the KeyInfo object class and
     * narrowed by a criterion that the property "attr_Purpose" equals the KeyWrapping name.
     */
    public static final AttributeDefinition DEF_EncoderWrapperKey = new AttributeDefinition(ATTR_EncoderWrapperKey, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
                .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
                .setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.KeyWrapping.name()));

    /**
     * Must stay below every definition it lists and above the map built from it, because interface
     * field initialisers run in textual order.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
                _DEF_Encoded,
                _DEF_Encoded2,
                _DEF_Encoded3,
                _DEF_Encoded4,
                DEF_KeyProviderId,
                DEF_KeyType,
                DEF_Purpose,
                DEF_EncodingFormat,
                DEF_EncoderWrapperKey
        };
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public String getKeyId();
    public String getKeyProviderId();

    public KeyInfo.KeyType getKeyType();
    public KeyInfo.Algorithm getAlgorithm();
    public KeyInfo.Mode getMode();
    public KeyInfo.Padding getPadding();
    public KeyInfo.Purpose getPurpose();
    public String getCompleteAlgorithm();

    public byte[] getEncoded();
    public byte[] getEncoded2();
    public byte[] getEncoded3();
    public byte[] getEncoded4();
    public KeyInfo.EncodingFormat getEncodingFormat();

    public String getJceProvider();
    public String getSecureRandomAlgorithm();
    public int getKeyLength();
    public KeyInfo.SaltingScheme getSaltingScheme();
    public String getKeyCheckValue();
    /**
     * Returns the referenced wrapper key record. The two getters after it give that record's UUID
     * and id as strings.
     */
    public IKeyInfo getEncoderWrapperKey();
    public String getEncoderWrapperKeyUUID();
    public String getEncoderWrapperKeyId();

    public KeyInfoTO toKeyInfoTO();

    public Object getRawKey();

    /**
     * A string-backed enum of JCE provider names. Both getAllValues and valueOf look up StringEnum
     * by the className string, so that string is what ties the lookup to this type.
     */
    public static class JceProvider extends StringEnum {
        private static final long serialVersionUID = 1L;

        /**
         * Leaves value and label to the no-argument StringEnum constructor.
         */
        public JceProvider() {
        }

        private JceProvider(String v) {
            super(v);
        }

        /**
         * BC uses this form and passes "BouncyCastle" as the second argument.
         */
        private JceProvider(String v, String l) {
            super(v, l);
        }

        @Override
        public String getClassName() {
            return className;
        }

        /**
         * Written with a dot before JceProvider, so it differs from Class.getName() for this
         * nested class, which uses $. Code that matches on it must use this exact string.
         */
        public static final String className = "com.galtenex.am.core.IKeyInfo.JceProvider";

        public static List<StringEnum> getAllValues() {
            return StringEnum.getAllValues(className);
        }

        /**
         * The cast succeeds only if StringEnum.valueOf returns a JceProvider for this className.
         */
        public static JceProvider valueOf(String v) {
            return (JceProvider) StringEnum.valueOf(className, v);
        }

        public static final JceProvider SunJCE     = new JceProvider("SunJCE");
        public static final JceProvider IBMJCE     = new JceProvider("IBMJCE");
        public static final JceProvider BC         = new JceProvider("BC", "BouncyCastle");
    }

    /**
     * Value holder for an algorithm name, a key id, a caller-supplied end index and the braced
     * text rebuilt from the first two.
     */
    public static class CryptoDescriptor implements IsSerializable {

        private static final long serialVersionUID = 1L;

        /**
         * The no-argument form leaves the String fields null and indexEnd at 0.
         */
        public CryptoDescriptor() {
        }

        /**
         * Builds formatted from algo and keyId rather than keeping any input text. For example,
         * "AES256_CTR" and "k1" give "{AES256_CTR,k1}". indexEnd is stored without any check.
         */
        public CryptoDescriptor(String algo, String keyId, int indexEnd) {
            this.algorithm = algo;
            this.keyId = keyId;
            this.indexEnd = indexEnd;
            this.formatted = "{" + algo + ',' + keyId +'}';
        }

        /*
         * e.g.
         * {AES256_CTR,abcdef...}
         */
        private String algorithm;
        private String keyId;
        /**
         * Stored as given; nothing in this class ties it to the length of formatted.
         */
        private int indexEnd;
        /**
         * Set once in the constructor; the class has no setters.
         */
        private String formatted;

        public String getAlgorithm() {
            return algorithm;
        }

        public String getKeyId() {
            return keyId;
        }

        public int getIndexEnd() {
            return indexEnd;
        }

        public String getFormatted() {
            return formatted;
        }
    }

}
