/*
 * Defines the named character sets that passwords are built from, as StringEnum constants pairing
 * an id with a charset string and a label key. Listing and lookup by name go through StringEnum,
 * keyed by this class's name.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.util.StringEnum;

import java.util.List;

public class PasswordFormat extends StringEnum {

	private static final long serialVersionUID = 1L;

    /**
     * Hexadecimal uses uppercase letters only; the three Alphanumeric sets leave out some letters
     * and the digits 0 and 1.
     */
    public static final PasswordFormat Hexadecimal = new PasswordFormat("Hexadecimal", "0123456789ABCDEF");
	
	public static final PasswordFormat Numeric = new PasswordFormat("Numeric", "0123456789");
	
	public static final PasswordFormat LowercaseAlphabetic = new PasswordFormat("LowercaseAlphabetic", "abcdefghijklmnopqrstuvwxyz");
	
	public static final PasswordFormat MixedcaseAlphabetic = new PasswordFormat("MixedcaseAlphabetic", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");

	public static final PasswordFormat UppercaseAlphabetic = new PasswordFormat("UppercaseAlphabetic", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	
	public static final PasswordFormat MixedcaseAlphanumeric = new PasswordFormat("MixedcaseAlphanumeric", "ABCDEFGHJKMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789");
	
	public static final PasswordFormat UppercaseAlphanumeric = new PasswordFormat("UppercaseAlphanumeric", "ABCDEFGHJKMNPQRSTUVWXYZ23456789");
	
	public static final PasswordFormat LowercaseAlphanumeric = new PasswordFormat("LowercaseAlphanumeric", "abcdefghijkmnpqrstuvwxyz23456789");
	
	public static final PasswordFormat URLSafeBase64ASCII = new PasswordFormat("URLSafeBase64ASCII", "ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-");
	
	private final String charset;
	
	@Override
	public String toString() {
		return getEnumValue();
	}

	/**
	 * The label key is derived from the id, so Numeric gets Lbl_CharSet_Numeric.
	 */
	public PasswordFormat(String id, String charset) {
		super(id, "Lbl_CharSet_" + id);
		this.charset = charset;
	}
	
	public String getFormatKey() {
		return getEnumValue();
	}
	
	public String getCharSet() {
		return charset;
	}
	
	@Override
	public String getClassName() {
		return getClass().getName();
	}

	public static List<StringEnum> getAllValues() {
		return StringEnum.getAllValues(PasswordFormat.class.getName());
	}
	
	/**
	 * Returns the constant registered under the given string, cast to PasswordFormat.
	 */
	public static PasswordFormat valueOf(String s) {
		return (PasswordFormat) StringEnum.valueOf(PasswordFormat.class.getName(), s);
	}
}
