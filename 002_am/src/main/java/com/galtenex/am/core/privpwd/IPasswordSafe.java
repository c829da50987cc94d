/*
 * Declares the settings of a password safe as attribute definitions with defaults, with floor
 * bounds on most integer settings. It exposes them through typed getters alongside password
 * generation, backup-file regeneration and the safe's credentials. All fifteen definitions are
 * collected into ATTRIBUTE_DEFINITIONS and turned into ATTRIBUTE_DEFINITIONS_MAP, so a definition
 * left out of the array is not passed to the map builder.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Restrictions;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface IPasswordSafe extends IBaseObject {
	/**
	 * Default 24 within 1..2400, unlike DEF_MaxResetPwdDuration below, which sets a floor of 1 but
	 * no ceiling.
	 */
	public static final AttributeDefinition DEF_MaxCheckOutDuration =
			new AttributeDefinition("MaxCheckOutDuration", DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(24).setFloor(1).setCeiling(2400);
	public static final AttributeDefinition DEF_MaxResetPwdDuration =
			new AttributeDefinition("MaxResetPwdDuration", DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(24).setFloor(1);
	/**
	 * Default 3, bounded to 1..10.
	 */
	public static final AttributeDefinition DEF_PasswordDisplayCounter =
			new AttributeDefinition("PasswordDisplayCounter", DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(3).setFloor(1).setCeiling(10);
	public static final AttributeDefinition DEF_PasswordMask =
			new AttributeDefinition("PasswordMask", DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("NN9NNNNNNN");
	/**
	 * The floor is 0, so zero is a permitted value; the ceiling is 365 and the default is 60.
	 */
	public static final AttributeDefinition DEF_PasswordMaxExpiryDays =
			new AttributeDefinition("PasswordMaxExpiryDays", DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(60).setFloor(0).setCeiling(365);
	/**
	 * Only KeyInfo objects whose attr_Purpose equals the PINEncryption purpose name are offered as
	 * the safe key.
	 */
	public static final AttributeDefinition DEF_PasswordSafeKey =
			new AttributeDefinition("PasswordSafeKey", DataType.BASEOBJECT, EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
			.setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.PINEncryption.name()));
	/**
	 * Stored with EncryptionFlag.YES, the only definition in this interface so flagged.
	 * regenerateBackupFilesOnChangeOfCredentialBackupPassword is the declared operation for when
	 * this value changes.
	 */
	public static final AttributeDefinition DEF_CredentialBackupPassword =
			new AttributeDefinition("CredentialBackupPassword", DataType.STRING, EncryptionFlag.YES, true);
	public static final AttributeDefinition DEF_DisablePasswordUpdateOnCheckIn =
			new AttributeDefinition("DisablePasswordUpdateOnCheckIn", DataType.BOOLEAN, EncryptionFlag.NO, false)
			.setDefaultValue(false);
	/**
	 * Restricted to the three codes 0, 1 and 2, with default 1; read back through
	 * getLastBackupFileGenerationStatus.
	 */
	public static final AttributeDefinition DEF_LastBackupFileGenerationStatus =
			new AttributeDefinition("LastBackupFileGenerationStatus", DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(1).setChoiceList(new String[]{"0", "1", "2"});
	public static final AttributeDefinition DEF_MaintainedBackupFiles =
			new AttributeDefinition("MaintainedBackupFiles", DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(5).setFloor(1).setCeiling(1000);
	/**
	 * The default is a path holding two ${...} placeholders, kept as literal text in this
	 * definition.
	 */
	public static final AttributeDefinition DEF_BackupFilesLocation =
			new AttributeDefinition("BackupFilesLocation", DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue("/${ACMATRIX_HOME}/ucm/BackupFiles/${SAFE_ID}");
	public static final AttributeDefinition DEF_HideConcurrentCheckout = 
			new AttributeDefinition("HideConcurrentCheckout", DataType.BOOLEAN, EncryptionFlag.NO, false)
					.setDefaultValue(false);
	/**
	 * The default lists single and double quote, ampersand, parentheses, angle brackets, backtick,
	 * pipe and semicolon.
	 */
	public static final AttributeDefinition DEF_CharacterExclusion =
			new AttributeDefinition("CharacterExclusion", DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue("'\"&()<>`|;");
	public static final AttributeDefinition DEF_EnableDisplayPasswordAfterCheckout =
			new AttributeDefinition("EnableDisplayPasswordAfterCheckout", DataType.BOOLEAN, EncryptionFlag.NO, false)
					.setDefaultValue(false);
	public static final AttributeDefinition DEF_AllowApproverSelection = 
			new AttributeDefinition("AllowApproverSelection", DataType.BOOLEAN, EncryptionFlag.NO, false)
				.setDefaultValue(false);
	/**
	 * The order here is the order passed to arrayAsDefinitionMap, and every DEF_ field declared
	 * above appears exactly once.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_MaxCheckOutDuration,
		DEF_MaxResetPwdDuration,
		DEF_PasswordDisplayCounter,
		DEF_PasswordMask,
		DEF_PasswordMaxExpiryDays,
		DEF_PasswordSafeKey,
		DEF_CredentialBackupPassword,
		DEF_DisablePasswordUpdateOnCheckIn,
		DEF_LastBackupFileGenerationStatus,
		DEF_MaintainedBackupFiles,
		DEF_BackupFilesLocation,
		DEF_HideConcurrentCheckout,
		DEF_CharacterExclusion,
		DEF_EnableDisplayPasswordAfterCheckout,
		DEF_AllowApproverSelection
	};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	String getCredentialBackupPassword();
	int getPasswordExpiryDays();
	int getPasswordDisplayCounter();
	Password generateNewRandomPasswordUsingPasswordMask();
	/**
	 * Takes a map of changed file-group credential passwords and declares IOException, so callers
	 * must handle file failures.
	 */
	void regenerateBackupFilesOnChangeOfCredentialBackupPassword(Map<String, String> changedFileGroupCredentialPasswordMap) throws IOException;
	Collection<IUCMCredential> getCredentials();
	boolean isAutoUpdatePasswordDisabledOnCheckIn();
	int getLastBackupFileGenerationStatus();
	int getNumOfMaintainedBackupFiles();
	String getBackupFilesLocation();
	boolean isHideConcurrentCheckout();
	String getExclusionCharacter();
	boolean allowApproverSelection();
}
