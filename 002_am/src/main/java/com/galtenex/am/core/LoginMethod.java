/*
 * String-backed enumeration of login methods, one constant per method name. getAllValues and
 * valueOf look constants up in StringEnum by the className string, and the cast in valueOf assumes
 * the lookup returns a LoginMethod.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.util.StringEnum;

import java.util.List;

public final class LoginMethod extends StringEnum {

    private static final long serialVersionUID = 1L;

    /**
     * Public no-argument constructor beside the private one that takes the value; it passes no
     * value itself.
     */
    public LoginMethod() {//blank constructor function
    }

    private LoginMethod(String s) {
        super(s);
    }

    /**
     * Form and PASSWORD_FORM_BASED are separate constants with distinct strings, "Form" and
     * "Password_Form_Based".
     */
    public static final LoginMethod Form = new LoginMethod("Form");

    public static final LoginMethod PASSWORD_FORM_BASED = new LoginMethod("Password_Form_Based");

    public static final LoginMethod PASSWORD_E2EE_ERACOM = new LoginMethod("Password_E2EE_Eracom");

    public static final LoginMethod CERTIFICATE = new LoginMethod("Certificate");

    public static final LoginMethod BIOMETRIC = new LoginMethod("Biometric");

    public static final LoginMethod PASSTHRU_NTLM = new LoginMethod("Passthru_NTLM");

    public static final LoginMethod PASSTHRU_JSR168 = new LoginMethod("Passthru_JSR168");

    public static final LoginMethod PASSTHRU_TAM = new LoginMethod("Passthru_TAM");

    public static final LoginMethod PASSTHRU_SITEMINDER = new LoginMethod("Passthru_SiteMinder");

    public static final LoginMethod TOKEN_OTP = new LoginMethod("Token_OTP");
    public static final LoginMethod SMS_OTP = new LoginMethod("SMS_OTP");

    /**
     * Matches this class's fully qualified name and is the key passed to StringEnum's lookups, so
     * it must change with any rename or move of the class.
     */
    public static final String className = "com.galtenex.am.core.LoginMethod";

    public String getClassName() {
        return className;
    }

    public static java.util.List<StringEnum> getAllValues() {
        return getAllValues(className);
    }

    public static LoginMethod valueOf(String value) {
        return (LoginMethod) StringEnum.valueOf(className, value);
    }

}
