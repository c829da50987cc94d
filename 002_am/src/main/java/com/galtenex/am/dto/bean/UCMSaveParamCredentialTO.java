/*
 * Holds four flags choosing which related parts of a credential a save should also write. The
 * public constructor sets all four to the same value, so a caller can start from all or none and
 * adjust single flags with the setters. The protected constructor leaves them false.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMSaveParamCredentialTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private boolean saveRoleAssignment;
	private boolean saveCredentialTag;
	private boolean saveCheckoutEntry;
	private boolean saveIndex;

	protected UCMSaveParamCredentialTO() {
	}

	public UCMSaveParamCredentialTO(final boolean saveAll) {
		setSaveRoleAssignment(saveAll);
		setSaveCredentialTag(saveAll);
		setSaveCheckoutEntry(saveAll);
		setSaveIndex(saveAll);
	}

	public boolean isSaveRoleAssignment() {
		return saveRoleAssignment;
	}

	public void setSaveRoleAssignment(final boolean saveRoleAssignment) {
		this.saveRoleAssignment = saveRoleAssignment;
	}

	public boolean isSaveCredentialTag() {
		return saveCredentialTag;
	}

	public void setSaveCredentialTag(final boolean saveCredentialTag) {
		this.saveCredentialTag = saveCredentialTag;
	}

	public boolean isSaveCheckoutEntry() {
		return saveCheckoutEntry;
	}

	public void setSaveCheckoutEntry(final boolean saveCheckoutEntry) {
		this.saveCheckoutEntry = saveCheckoutEntry;
	}

	public boolean isSaveIndex() {
		return saveIndex;
	}

	public void setSaveIndex(final boolean saveIndex) {
		this.saveIndex = saveIndex;
	}

}
