/*
 * Models a password safe: its encryption key, its backup password, its password-generation mask
 * and exclusions, and its backup settings. setMandatoryFields initialises a new safe. validate and
 * merge check that the safe is consistent. getCredentials loads the safe's credentials from
 * UCMRepository under the server session. regenerateBackupFilesOnChangeOfCredentialBackupPassword
 * uses getCredentials to rebuild the backup of each credential.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.privpwd.oswf.BackupCredentialFunction;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PasswordSafe extends BaseObject implements IPasswordSafe, IEditableBaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The id and the backup password must be non-null, but the name may be null. If key "PEK1" is
	 * missing, the id and name have already been set when DataValidationException is thrown, while
	 * the key and the password attributes have not.
	 */
	public void setMandatoryFields(String id, String name, String credentialBackupPassword) {
		Preconditions.ensureParametersNotNull(id);
		Preconditions.ensureParametersNotNull(credentialBackupPassword);

		super.setId(id);
		super.setName(name);

		KeyInfo PEK = KeyRepository.getInstance().findKeyById("PEK1");
		if (PEK != null) {
			// The key object is stored as an attribute value; getPasswordSafeEncryptionKey reads
			// it back as an IKeyInfo.
			super.setAttribute(DEF_PasswordSafeKey.getName(), PEK);
			super.setAttribute(DEF_CredentialBackupPassword.getName(), credentialBackupPassword);
		}else{
			throw new DataValidationException("PEK1 is not found for the safe encryption key");
		}
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PasswordSafe;
	}
	
    public BaseObjectTO toBaseObjectTO() {
    	BaseObjectTO to = super.toBaseObjectTO();
    	return new PasswordSafeTO(to);
	}    
    
	public IKeyInfo getPasswordSafeEncryptionKey() {
		return (IKeyInfo)getAttributeBaseObjectValue(DEF_PasswordSafeKey.getName());
	}
	
	public ITransferObject toTO() {
		return toBaseObjectTO();
	}	
    
	public void validate() {
		super.validate();

		String mask = this.getAttributeStringValueWithDefault(this.DEF_PasswordMask.getName());

		// When no exclusion characters are configured (null or empty), the compatibility check
		// below is skipped and validation rests on super.validate alone.
		String charExclude = getExclusionCharacter();

		// generating with the exclusion list checks that mask and exclusions are compatible
		if (!(charExclude == null || charExclude.length() == 0 || charExclude.equals("")))
			CryptoUtilEx.generateRandomCharsByMask(mask, charExclude.toCharArray());
	}	

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public String getCredentialBackupPassword() {
		return getAttributeStringValueWithDefault(DEF_CredentialBackupPassword.getName());
	}
	
	public int getPasswordExpiryDays() {
		return getAttributeIntegerValueWithDefault(DEF_PasswordMaxExpiryDays.getName());
	}	

	public int getPasswordDisplayCounter() {
		return getAttributeIntegerValueWithDefault(DEF_PasswordDisplayCounter.getName());
	}	
	
	public Password generateNewRandomPasswordUsingPasswordMask() {
		String mask = getAttributeStringValueWithDefault(DEF_PasswordMask.getName());
		String charExclude = getExclusionCharacter();
		String pasw = "";
		// With exclusions configured, such as "O0", the characters 'O' and '0' are passed to the
		// generator; otherwise only the mask is used.
		if (charExclude == null || charExclude.length() == 0 || charExclude.equals("")) {	 
			pasw = new String(CryptoUtilEx.generateRandomCharsByMask(mask));
		} else {
			pasw = new String(CryptoUtilEx.generateRandomCharsByMask(mask, charExclude.toCharArray()));
		}		
		return new Password(pasw);
	}

	public void regenerateBackupFilesOnChangeOfCredentialBackupPassword(Map<String, String> params) throws IOException {
		Collection<IUCMCredential> credentials = getCredentials();
		IUCMCredential credential;
		// Each credential gets a new BackupCredentialFunction under the server session; if one
		// backup throws IOException, the loop stops and later credentials are not processed.
		for (Iterator<IUCMCredential> it = credentials.iterator(); it.hasNext();) {
			credential = it.next();
			new BackupCredentialFunction().createBackup(Session.SERVER_SESSION, credential);
		}
	}

	public Collection<IUCMCredential> getCredentials() {
		UCMSearchParams searchParams = new UCMSearchParams();
		searchParams.setSafeUUID(getUUID());
		Collection<IUCMCredential> credentials = new ArrayList<IUCMCredential>();
		// The credentials are selected by this safe's UUID under the server session rather than a
		// user session, so the caller's permissions are not applied here.
		List<UCMCredentialTO> result = new UCMRepository().findCredentials(Session.SERVER_SESSION, searchParams);
		for (UCMCredentialTO credentialTO : result) {
			credentials.add(new UCMCredential(credentialTO));
		}
		return credentials;
	}

	public boolean isAutoUpdatePasswordDisabledOnCheckIn() {
		// This attribute is read by a literal name rather than through a definition constant.
		return getAttributeBooleanValue("DisablePasswordUpdateOnCheckIn");
	}
	
	public int getLastBackupFileGenerationStatus() {
		return getAttributeIntegerValueWithDefault(DEF_LastBackupFileGenerationStatus.getName());
	}
	 
	public void setLastBackupFileGenerationStatus(int status){
		// The setter writes by a literal name while the getter reads through
		// DEF_LastBackupFileGenerationStatus, so both names must stay the same.
		setAttribute("LastBackupFileGenerationStatus", status);
	}
	
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		super.merge(to, params, cachedObjects);
		// These checks run after super.merge has applied the transfer object, so a merge that
		// clears the id, backup password or key fails with the changes already applied.
		Preconditions.ensureParametersNotNull(getId());
		Preconditions.ensureParametersNotNull(getCredentialBackupPassword());
		Preconditions.ensureParametersNotNull(getPasswordSafeEncryptionKey());
	}	
	
	public int getNumOfMaintainedBackupFiles() {
		return getAttributeIntegerValueWithDefault(DEF_MaintainedBackupFiles.getName());
	}

	public String getBackupFilesLocation() {
		return getAttributeStringValueWithDefault(DEF_BackupFilesLocation.getName());
	}

	public boolean isHideConcurrentCheckout() {
		return getAttributeBooleanValue("HideConcurrentCheckout");
	}
	
	public String getExclusionCharacter() {
		return getAttributeStringValueWithDefault(DEF_CharacterExclusion.getName());
	}

	public boolean allowApproverSelection() {
		return getAttributeBooleanValueWithDefault(DEF_AllowApproverSelection.getName());
	}
}
