/*
 * Declares the attributes of a Windows Task Scheduler password target resource: a multi-valued
 * host, a domain name and a computer name. These sit alongside inherited test-connection and
 * privileged-reset definitions. All are collected into one array, and a map is derived from it.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IWindowsTaskSchedulerTargetResource extends IPasswordTargetResourceHandler {

    // define attribute names
    String ATTR_HOST = "host";
    String ATTR_COMPUTER_NAME = "computer.name";
    String ATTR_DOMAIN_NAME = "DomainName";

    // attribute definitions
    public static AttributeDefinition DEF_HOST
            = new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Uses the same "DomainName" key as the Windows service resource.
     */
    public static AttributeDefinition DEF_DOMAIN_NAME = new AttributeDefinition(ATTR_DOMAIN_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Its key is dotted, "computer.name", unlike the other keys in this file.
     */
    public static AttributeDefinition DEF_COMPUTER_NAME = new AttributeDefinition(ATTR_COMPUTER_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Lists the three inherited definitions between the host and domain entries. A definition
     * added above counts only once it is listed here.
     */
    public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS
            = new IAttributeDefinition[]{
                DEF_HOST,
                DEF_TEST_CONNECTION_USER,
                DEF_TEST_CONNECTION_PASSWORD,
                DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
                DEF_DOMAIN_NAME,
                DEF_COMPUTER_NAME};
    /**
     * Placed after the array it reads, since interface fields are initialized in order.
     */
    public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
}
