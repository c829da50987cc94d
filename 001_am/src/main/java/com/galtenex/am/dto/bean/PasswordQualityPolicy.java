/*
 * Exposes a password quality policy as read-only accessors over a clientcore PasswordQualityPolicy
 * held in the inherited $to field. The constructor that takes a clientcore object stores that very
 * object, so every getter reads its current state. The no-argument constructor leaves the work to
 * the first getter call, which builds the clientcore object from toMap and caches it. Each getter
 * asks convertPasswordQualityPolicy for the object and returns the matching value. The int
 * constants name the codes for the first-character rule and for the password-equals rule.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * The two groups of int constants overlap, since 0 through 2 appear in both groups. A stored
 * number therefore only has meaning next to the field it came from. FIRST_CHAR_ANY (3) is the one
 * code with no counterpart in the other group.
 */
@ClassDoc(name="PasswordQualityPolicy", chineseName="口令质量策略")
public final class PasswordQualityPolicy extends AbstractTransferObject {
	
	/**
	 * 口令首字母任意
	 */
	public static final int FIRST_CHAR_ANY = 3;
	/**
	 * 口令首字母不能是特殊字符
	 */
	public static final int FIRST_CHAR_SPECIAL = 2;
	/**
	 * 口令首字母必须是数字
	 */
	public static final int FIRST_CHAR_NUM = 1;
	/**
	 * 口令首字母必须是字母
	 */
	public static final int FIRST_CHAR_ALPHA = 0;
	/**
	 * 口令不能等于自己
	 */
	public static final int PWD_CANNOT_EQUAL = 0;
	/**
	 * 口令不可包含关键字
	 */
	public static final int PWD_CANNOT_CONTAIN = 1;
	/**
	 * 口令不受限制
	 */
	public static final int PWD_NOT_RESTRICTED = 2;
	
	/**
	 * @return The converted TO object.
	 */
	public com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy convertPasswordQualityPolicy() {
		// False while $to is null or of another type, as after the no-argument constructor or
		// after a null was wrapped. The values are then taken from toMap and a new clientcore
		// object is cached, so later getters skip this branch.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy)) {
			Map m = super.toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy) super.$to;
	}

	/**
	 * No values are set here; $to is filled only when the first getter runs
	 * convertPasswordQualityPolicy.
	 */
	public PasswordQualityPolicy() {
		super();
	}
	
	/**
	 * Wraps the provided TO object.
	 * @param to		the corresponding data object
	 */
	public PasswordQualityPolicy(com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy to) {
		// The argument itself is kept, not a copy of its values, so later changes to that
		// clientcore object show through every getter. Passing null leaves $to null, and the first
		// getter then builds a fresh object from toMap.
		this.$to = to;
	}
	
	@FieldDoc(name="id", chineseName="ID", defaultValue="", notNull="是")
	public String getId() {
		// Like every getter here, this calls the converter on each access; after the first call
		// the converter only returns the cached object.
		return convertPasswordQualityPolicy().getId();
	}
	
	@FieldDoc(name="passwordMaxLength", chineseName="口令最大长度", defaultValue="0", notNull="是")
	public int getPasswordMaxLength() {
		// No check ties the maximum to the minimum length here. Whatever the clientcore object
		// holds is returned unchanged, even a minimum greater than the maximum.
		return convertPasswordQualityPolicy().getPasswordMaxLength();
	}

	@FieldDoc(name="passwordMinLength", chineseName="口令最小长度", defaultValue="0", notNull="是")
	public int getPasswordMinLength() {
		return convertPasswordQualityPolicy().getPasswordMinLength();
	}

	@FieldDoc(name="passwordMinNonAlphanumeric", chineseName="", defaultValue="0", notNull="是")
	public int getPasswordMinNonAlphanumeric() {
		return convertPasswordQualityPolicy().getPasswordMinNonAlphanumeric();
	}
	
	@FieldDoc(name="passwordMinNumeric", chineseName="最小口令数量", defaultValue="0", notNull="是")
	public int getPasswordMinNumeric() {
		return convertPasswordQualityPolicy().getPasswordMinNumeric();
	}

	@FieldDoc(name="passwordMinUpper", chineseName="", defaultValue="0", notNull="是")
	public int getPasswordMinUpper() {
		return convertPasswordQualityPolicy().getPasswordMinUpper();
	}

	@FieldDoc(name="passwordMinLower", chineseName="", defaultValue="0", notNull="是")
	public int getPasswordMinLower() {
		return convertPasswordQualityPolicy().getPasswordMinLower();
	}

	@FieldDoc(name="passwordConsecutiveCharacterLength", chineseName="", defaultValue="0", notNull="是")
	public int getPasswordConsecutiveCharacterLength() {
		return convertPasswordQualityPolicy().getPasswordConsecutiveCharacterLength();
	}

	@FieldDoc(name="dictionaryEnabled", chineseName="是否允许为字典", defaultValue="否", notNull="是")
	public boolean isDictionaryEnabled() {
		return convertPasswordQualityPolicy().isDictionaryEnabled();
	}

	@FieldDoc(name="dictionaryFile", chineseName="字典文件", defaultValue="", notNull="否")
	public String getDictionaryFile() {
		return convertPasswordQualityPolicy().getDictionaryFile();
	}

	@FieldDoc(name="dictionaryCaseSensitive", chineseName="", defaultValue="否", notNull="是")
	public boolean isDictionaryCaseSensitive() {
		return convertPasswordQualityPolicy().isDictionaryCaseSensitive();
	}

	@FieldDoc(name="dictionaryCombination", chineseName="", defaultValue="否", notNull="是")
	public boolean isDictionaryCombination() {
		return convertPasswordQualityPolicy().isDictionaryCombination();
	}
	
	@FieldDoc(name="passwordsToRemember", chineseName="不支持的口令数量", defaultValue="0", notNull="是")
	public int getPasswordsToRemember() {
		return convertPasswordQualityPolicy().getPasswordsToRemember();
	}
	
	@FieldDoc(name="passwordsToKeep", chineseName="", defaultValue="0", notNull="是")
	public int getPasswordsToKeep() {
		return convertPasswordQualityPolicy().getPasswordsToKeep();
	}
	
	@FieldDoc(name="passwordMinAgeDays", chineseName="口令最小有效期", defaultValue="0", notNull="是")
	public int getPasswordMinAgeDays() {
		return convertPasswordQualityPolicy().getPasswordMinAgeDays();
	}
	
	@FieldDoc(name="passwordFirstCharChecking", chineseName="口令首字母校验", defaultValue="0", notNull="是")
	public int getPasswordFirstCharChecking() {
		// The raw int is returned as it is, with no mapping to the FIRST_CHAR constants and no
		// range check.
		return convertPasswordQualityPolicy().getPasswordFirstCharChecking();
	}
	
	@FieldDoc(name="passwordMinAlphabet", chineseName="最小可识别字母", defaultValue="0", notNull="是")
	public int getPasswordMinAlphabet() {
		return convertPasswordQualityPolicy().getPasswordMinAlphabet();
	}
	
	@FieldDoc(name="passwordAllowSequenceChar", chineseName="", defaultValue="", notNull="是")
	public boolean isPasswordAllowSequenceChar() {
		// Each of the three sequence flags is read separately from the wrapped object, and nothing
		// here combines them.
		return convertPasswordQualityPolicy().isPasswordAllowSequenceChar();
	}
	
	@FieldDoc(name="passwordAllowSequenceAlpha", chineseName="", defaultValue="", notNull="是")
	public boolean isPasswordAllowSequenceAlpha() {
		return convertPasswordQualityPolicy().isPasswordAllowSequenceAlpha();
	}
	
	@FieldDoc(name="passwordAllowSequenceNumeric", chineseName="", defaultValue="", notNull="是")
	public boolean isPasswordAllowSequenceNumeric() {
		return convertPasswordQualityPolicy().isPasswordAllowSequenceNumeric();
	}
	
	@FieldDoc(name="passwordAllowSameAsUserId", chineseName="口令与指定字段相同", defaultValue="", notNull="是")
	public int getPasswordAllowSameAsUserId() {
		// Returned as a raw int, with no mapping or range check against the PWD constants.
		return convertPasswordQualityPolicy().getPasswordAllowSameAsUserId();
	}
	
	@FieldDoc(name="customAttributes", chineseName="自定属性", defaultValue="", notNull="否")
	public Map getCustomAttributes() {
		// The Map comes straight from the wrapped object. It is a raw type, so its keys and values
		// are untyped Objects.
		return convertPasswordQualityPolicy().getCustomAttributes();
	}
	
	

}
