package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * IToken interface.
 */
public interface IToken extends IBaseObject {

    /**
     * Of these names, only _Model, StartTime, EndTime and ActivationPassword have definitions in
     * ATTRIBUTE_DEFINITIONS.
     */
    public static final String _ATTR_Model = "_Model";

    public static final String _ATTR_LastAssignee = "_LastAssignee";

    public static final String _ATTR_LastAssignedTime = "_LastAssignedTime";

    public static final String _ATTR_InternalData = "_InternalData";

    public static final String _ATTR_Batch = "_Batch";

    public static final String _ATTR_Status = "_Status";

    /**
     * StartTime, EndTime and ActivationPassword have no leading underscore in their stored names,
     * although their constants do.
     */
    public static final String _ATTR_StartTime = "StartTime";

    public static final String _ATTR_EndTime= "EndTime";

    public static final String _ATTR_ActivationPassword = "ActivationPassword";

    public static final AttributeDefinition _DEF_StartTime =
        new AttributeDefinition(_ATTR_StartTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false, "Lbl_StartTime");

    public static final AttributeDefinition _DEF_EndTime =
        new AttributeDefinition(_ATTR_EndTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false, "Lbl_EndTime");

    /**
     * ActivationPassword is the only attribute here stored as JSON and the only one with
     * encryption on.
     */
    public static final AttributeDefinition _DEF_ActivationPassword =
        new AttributeDefinition(_ATTR_ActivationPassword, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.YES, false, "Lbl_ActivationPassword");

    /**
     * _DEF_Model uses the constructor with two boolean flags and no label key, unlike the three
     * definitions above.
     */
    public static final AttributeDefinition _DEF_Model =
            new AttributeDefinition(_ATTR_Model, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true, true);

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        _DEF_StartTime,
        _DEF_EndTime,
        _DEF_ActivationPassword,
        _DEF_Model
    };

    /**
     * Built from the array, so a new definition must be added to ATTRIBUTE_DEFINITIONS to appear
     * here.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
        AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public static final String VENDOR_VASCO = "VASCO";

    public static final String VENDOR_VASCO_MULTI_DEVICE = "VASCO_MULTI_DEVICE";

    public static final String VENDOR_VASCO_FM_ERACOM = "VASCO_FM_ERACOM";

    public static final String VENDOR_VASCO_FM_NCIPHER = "VASCO_FM_NCIPHER";

    /**
     * The stored vendor id is "SMS", not the constant's name.
     */
    public static final String VENDOR_ISPRINT_SMS_OTP = "SMS";

    public static final String VENDOR_RSA = "RSA";

    public static final String VENDOR_OATH = "OATH";

    public static final String VENDOR_VASCO_FM_SAFENET = "VASCO_FM_SAFENET";

    public static final String VENDOR_VASCO_FM_THALES = "VASCO_FM_THALES";

    public static final String VENDOR_BRTOKEN = "BRTOKEN";
    /**
     * This vendor id starts with BRTOKEN even though the constant is named for SAFENET.
     */
    public static final String VENDOR_SAFENET_FM_SAFENET = "BRTOKEN_FM_SAFENET";

    public static final String VENDOR_REMOTE_TOKEN = "REMOTE_TOKEN";

    public static final String VENDOR_GLOBAL_TOKEN = "GLOBAL_TOKEN";

    public boolean isAssignable();

    /**
     * Get serial number.
     *
     * @return  The serial number.
     */
    public String getSerialNum();

    public String getModel();

    /**
     * Get vendor Id.
     *
     * @return  The vendor Id.
     */
    public String getVendor();

    /**
     * Get userUUID of the last assignment.
     *
     * @return  The userUUID of the last assignment.
     */
    public String getLastAssignee();

    /**
     * Get date of the last assignment, if any.
     *
     * @return  The date of the last assignment.
     */
    public Date getLastAssignedTime();

    /**
     * Get related batch.
     *
     * @return  The related batch.
     */
    public ITokenBatch getBatch();

    public JSONObject getInternalData();

    /**
     * Reads one entry of the internal data, addressed by category and key; setInternalData with
     * the same arguments writes it.
     */
    public JSONObject getInternalData(String category, String key);

    public Date getStartTime();

    public Date getEndTime();

    public JSONObject getActivationPassword();

    public void setStatus(EnumConstant.ObjectStatus status);

    /**
     * Set the related batch
     *
     * @param batch The related batch.
     */
    public void setBatch(ITokenBatch batch);

    public void setModel(String model);

    /**
     * Set userUUID of the last assignment.
     *
     * @param  lastAssignee The userUUID of the last assignment.
     */
    public void setLastAssignee(String lastAssignee);

    /**
     * Set date of the last assignment.
     *
     * @param  lastAssignedTime The date of the last assignment.
     */
    public void setLastAssignedTime(Date lastAssignedTime);

    public void setInternalData(JSONObject internalData);

    public void setInternalData(String category, String key, JSONObject data);

    public void setActivationPassword(JSONObject activationPassword);

    public TokenTO toTokenTO();

    /**
     * Test to see whether the specified consecutive event has been executed
     * for the token so many times that it's above the threshold.
     */
    public boolean isThresholdExceeded(String event, Map<String, String> params);
}
