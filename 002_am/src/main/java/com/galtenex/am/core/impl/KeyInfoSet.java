/*
 * Holds a key info set as a base object whose fields live in named attributes: the key provider
 * id, the purpose and a multi-valued list of active key indexes. The index list is parsed once
 * into a transient int array and reused until setActiveKeyIndexes clears it. toKeyInfoId and
 * getKeyInfoIndex convert between a key index and a key info id made of the set id, a period and
 * the index. The transfer-object methods all lead to toKeyInfoSetTO.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableKeyInfoSet;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfoSetTO;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyInfoSet extends BaseObject implements IEditableKeyInfoSet {

	private static final long serialVersionUID = 1L;
		
	public KeyInfoSet() {
	}
	
	/**
	 * Parsed form of the _ActiveKeyIndexes attribute, where null means not yet parsed. Being
	 * transient, it is null again after deserialization and is parsed on the next read.
	 */
	private transient int[] activeKeyIndexes = null;

	
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.KeyInfoSet;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	public void validate() {
		super.validate();
		// indexOf > 0 rejects a period anywhere after the first character; key info ids built by
		// toKeyInfoId put a period right after this id.
		if (getId().indexOf('.') > 0) {
			throw new UpdateException.ConstraintViolated("Id should not contain period ('.')");
		}
	}
	
	public String getKeyProviderId() {
		return this.getAttributeStringValueWithDefault("KeyProviderId");
	}
	
	public void setKeyProviderId(String keyProviderId) {
		this.setAttribute("KeyProviderId", keyProviderId);
	}
	
	public com.galtenex.am.dto.bean.KeyInfo.Purpose getPurpose() {
		// Enum.valueOf needs the stored string to match a constant name exactly; any other value
		// throws IllegalArgumentException, and a null value throws NullPointerException.
		return com.galtenex.am.dto.bean.KeyInfo.Purpose.valueOf(this.getAttributeStringValueWithDefault("Purpose"));
	}
	
	public void setPurpose(com.galtenex.am.dto.bean.KeyInfo.Purpose purpose) {
		this.setAttribute("Purpose", purpose);
	}
	
	static final String ACTIVE_KEY_INDEXES_PROP = "_ActiveKeyIndexes";

	// Parsed lazily from the attribute; entries that are not integers are skipped
	public int[] getActiveKeyIndexes() {
		if (activeKeyIndexes == null) {
			synchronized (this) {
				if (activeKeyIndexes == null) {
					// For stored values " 3", "x" and "5", trimming and parsing give [3, 5]; a
					// null attribute yields an empty array, not null.
					String[] values = this.getAttributeStringMultiValuesWithDefault(ACTIVE_KEY_INDEXES_PROP);
					List<Integer> array = new ArrayList<Integer>();
					if (values != null) for (String i : values) {
						int j;
						try {
							j = Integer.parseInt(i.trim());
						} catch (Throwable t) {
							continue;
						}
						array.add(j);
					}
					int[] keyIndexes = new int[array.size()];
					int index = 0;
					for (int i : array) {
						keyIndexes[index++] = i;
					}
					this.activeKeyIndexes = keyIndexes;
				}
			}
		}
		return activeKeyIndexes;
	}
	
	/**
	 * The cached parsed array is reset here, so the next getActiveKeyIndexes call parses the
	 * newly set value.
	 */
	public void setActiveKeyIndexes(int[] indexes) {
		// Each index is stored as its decimal string, so {1, 12} becomes the multi-value ["1",
		// "12"].
		String[] string = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			string[i] = String.valueOf(indexes[i]);
		}
		setAttribute(ACTIVE_KEY_INDEXES_PROP, string);
		this.activeKeyIndexes = null;
	}
	
	// Key info ids are the set id, a period and the zero-padded 7-digit key index
	public String toKeyInfoId(int keyIndex) {
		// With set id ks and index 42 this gives ks.0000042; an index above 9999999 is printed
		// with all its digits.
		return String.format(this.getId() + "." + "%1$07d", keyIndex);
	}
	
	public Integer getKeyInfoIndex(String keyInfoId) {
		try {
			// Skips the set id and the period by length alone, without checking that they match:
			// for set id ks, ks.0000042 gives 42, and a non-numeric remainder returns null.
			return Integer.valueOf(keyInfoId.substring(this.getId().length() + 1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getFirstAttrTemplateId() {
		String[] ids = this.getAttrTemplateId();
		if (ids != null && ids.length > 0) {
			return ids[0];
		} else {
			return null;
		}
	}

	public KeyInfoSetTO toKeyInfoSetTO() {
		// Calls the superclass conversion, because this class's own toBaseObjectTO calls back here
		// and would recurse.
		BaseObjectTO bto = super.toBaseObjectTO();
		return new KeyInfoSetTO(bto);
	}

	public BaseObjectTO toBaseObjectTO() {
		return toKeyInfoSetTO();
	}

	public ITransferObject toTO() {
		return toKeyInfoSetTO();
	}
}
