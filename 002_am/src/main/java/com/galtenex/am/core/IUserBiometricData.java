/*
 * Describes a user's stored biometric record: vendor, type, label, status, a template held as
 * bytes, and creation, modification and last-verification times. setApi supplies a
 * BiometricApiFacade, and the template and validity checks declare BiometricException. The
 * attribute names below are paired with AttributeDefinition constants and collected in
 * ATTRIBUTE_DEFINITIONS.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.BiometricApiFacade;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.exception.BiometricException;

import java.util.Date;

/**
 * 用户生物识别数据
 */
public interface IUserBiometricData extends ISaveable, IsSerializable {
	/** 获取生物识别数据 user UUID */
	public String getUserUUID();

	/** 获取生物识别数据 vendor*/
	public int getVendor();

	/** 获取生物识别数据 status */
	public int getStatus();

	/** 获取生物识别数据 type*/
	public int getType();

	/** 获取生物识别数据 label*/
	public String getLabel();

	/** 设置创建时间 */
	public void setCreationTime(Date createTime);

	/** 设置最后修改时间 */
	public void setModifiedTime(Date modifyTime);

	/** 设置 上次检查时间*/
	public void setLastVerifiedTime(Date lastVerifiedTime);


	/** 设置  status */
	public void setStatus(int status);

	/** 设置 api */
	public void setApi(BiometricApiFacade bioApi);

	/** 是否检查成功 */
	public boolean isValidBiometricData() throws BiometricException;

	/** 校验生物识别数据 */
	public boolean verifyTemplate(byte[] referenceTemplate, int quality)
			throws BiometricException;

	/** 获取生物识别数据字节数组*/
	public byte[] getBytesTemplate();

	/** 设置生物识别数据字节数组 */
	public void setBytesTemplate(byte[] template);

	public static final String ATTR_BioVendor = "Vendor";
	public static final String ATTR_BioType = "Type";
	public static final String ATTR_BioLabel = "Label";
	public static final String ATTR_BioTemplate = "Template";
	public static final String ATTR_BioStatus = "Status";
	public static final String ATTR_LastVerifiedTime = "LastVerifiedTime";
	public static final String ATTR_CreationTime = "CreationTime";
	public static final String ATTR_UpdateTime = "UpdateTime";

	public static final AttributeDefinition DEF_BioVendor = new AttributeDefinition(
			ATTR_BioVendor, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public static final AttributeDefinition DEF_BioType = new AttributeDefinition(
			ATTR_BioType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public static final AttributeDefinition DEF_BioLabel = new AttributeDefinition(
			ATTR_BioLabel, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	/**
	 * The template is the only definition in this interface with EncryptionFlag.YES.
	 */
	public static final AttributeDefinition DEF_BioTemplate = new AttributeDefinition(
			ATTR_BioTemplate, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, true);
	/**
	 * The choice list holds the toString forms of Active and Inactive, and the default is Active.
	 * new String(...) creates a distinct object with equal content, so comparisons against the
	 * default must use equals rather than ==.
	 */
	public static final AttributeDefinition DEF_BioStatus = new AttributeDefinition(
			ATTR_BioStatus, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setChoiceList(
					new String[]{BiometricTO.BiometricDataStatusEnum.Active.toString(),
							BiometricTO.BiometricDataStatusEnum.Inactive.toString()})
			.setDefaultValue(
					new String(
							BiometricTO.BiometricDataStatusEnum.Active
									.toString()));
	/**
	 * The three time attributes are typed STRING rather than TIMESTAMP, so they are held as text.
	 */
	public static final AttributeDefinition DEF_LastVerifiedTime = new AttributeDefinition(
			ATTR_LastVerifiedTime, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_CreationTime = new AttributeDefinition(
			ATTR_CreationTime, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_UpdateTime = new AttributeDefinition(
			ATTR_UpdateTime, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * Lists all eight definitions above. Unlike IServer and IUser, no name-keyed map is built from
	 * it here.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_BioVendor,//
			DEF_BioType, //
			DEF_BioLabel, //
			DEF_BioTemplate, //
			DEF_BioStatus, //
			DEF_LastVerifiedTime, //
			DEF_CreationTime, //
			DEF_UpdateTime //
	};
}
