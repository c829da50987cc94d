package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTagTO;

import java.util.Map;

/**
 *  The data-class interface to represent a Credential Tag of shared account.
 *
 *  It can hold sub objects of credential, so that the UI display for user will be more convenient.
 */
public interface IUCMCredentialTag extends IEditableBaseObject {

    /**
     * Single attribute of a tag, multi-valued so one tag can carry many "type:value" options; the
     * last argument is passed as true.
     */
    public static final AttributeDefinition DEF_TypeValue = new AttributeDefinition(
            "TypeValue",
            AttributeTO.DataType.MULTISTRING,
            AttributeTO.EncryptionFlag.NO,
            true);

    /**
     * Every attribute a credential tag defines; anything added to the map below must also be
     * listed here.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_TypeValue,
    };

    /**
     * Lookup of the definitions above by name, built once when the interface is loaded.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);



    /**
     * Get all (type:value) options, e.g.
     *
     * String[] result = new String[] {
     *      "PROPERTY:RETRY_COUNT",
     *      "PROPERTY:MAX_SESSION",
     *      "PROPERTY:PWD_LENGTH",
     *      "USER:AUTHORIZED_USER:<username>",
     *      "CREDENTIAL:CHILD_CREDENTIAL:MYOFFICE",
     *      "CREDENTIAL:CHILD_CREDENTIAL:oracle",
     *      "SYSTEM_ACCOUNT:SHARED:SYSTEM_ACCOUNT[SA10010]",
     *      "SYSTEM_ACCOUNT:SHARED:SYSTEM_ACCOUNT[SA10020]",
     * }
     *
     * @return All (type:value) options.
     */
    public String[] getTypeValue();



    /**
     * Builds the transfer object for this tag.
     */
    public UCMCredentialTagTO toCredentialTagTO();



}
