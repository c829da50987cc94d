/*
 * A bulk job as a base object carrying six job attributes. These are start and end timestamps, a
 * string result, a JSON messages value, and CLOB stopwatch and exception text. Each definition is
 * gathered into ATTRIBUTE_DEFINITIONS and then ATTRIBUTE_DEFINITIONS_MAP.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BulkJobTO;

import java.util.List;
import java.util.Map;

/**
 * Interface representing a bulk job in the system.
 *
 */
public interface IBulkJob extends IBaseObject, IHasAttributeDefinitions {

    public static final String ATTR_JobStartTime = "JobStartTime";
    public static final String ATTR_JobEndTime = "JobEndTime";
    public static final String ATTR_JobResult = "JobResult";
    public static final String ATTR_JobStopWatch = "JobStopWatch";
    public static final String ATTR_JobMessages = "JobMessages";
    public static final String ATTR_JobException = "JobException";

    /**
     * A plain name constant with no AttributeDefinition of its own.
     */
    public static final String JSON_Messages = "messages";

    public static final AttributeDefinition DEF_JobStartTime = new AttributeDefinition(ATTR_JobStartTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_JobEndTime = new AttributeDefinition(ATTR_JobEndTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_JobResult = new AttributeDefinition(ATTR_JobResult, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_JobStopWatch = new AttributeDefinition(ATTR_JobStopWatch, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);
    /**
     * The constant is singular, DEF_JobMessage, but its key is ATTR_JobMessages ("JobMessages").
     */
    public static final AttributeDefinition DEF_JobMessage = new AttributeDefinition(ATTR_JobMessages, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_JobException = new AttributeDefinition(ATTR_JobException, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);

    /**
     * The entries use simple names, so moving this array above a definition is a compile error
     * (illegal forward reference) rather than a silent null.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
            DEF_JobStartTime, DEF_JobEndTime, DEF_JobResult, DEF_JobStopWatch, DEF_JobMessage, DEF_JobException
    };

    /**
     * Must stay below ATTRIBUTE_DEFINITIONS, which it reads when the interface initialises.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    String getType();

    String getServerUUID();

    List<String> getMessages();

    BulkJobTO toBulkJobTO();

}
