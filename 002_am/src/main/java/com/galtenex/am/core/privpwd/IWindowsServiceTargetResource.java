/*
 * Declares the attributes of a Windows service password target resource: a multi-valued host and a
 * domain name. They are gathered with inherited test-connection and privileged-reset definitions
 * into an array and a map built from it.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IWindowsServiceTargetResource extends IPasswordTargetResourceHandler {

    String ATTR_HOST = "host";
    String ATTR_DOMAIN_NAME = "DomainName";

    public static AttributeDefinition DEF_HOST
            = new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    public static AttributeDefinition DEF_DOMAIN_NAME =
            new AttributeDefinition(ATTR_DOMAIN_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Only DEF_HOST and DEF_DOMAIN_NAME are declared here; the other three entries are inherited
     * from IPasswordTargetResourceHandler.
     */
    public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS
            = new IAttributeDefinition[]{
                DEF_HOST,
                DEF_TEST_CONNECTION_USER,
                DEF_TEST_CONNECTION_PASSWORD,
                DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
                DEF_DOMAIN_NAME
            };
    /**
     * Must follow the array, because interface fields initialize in textual order.
     */
    public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
}
