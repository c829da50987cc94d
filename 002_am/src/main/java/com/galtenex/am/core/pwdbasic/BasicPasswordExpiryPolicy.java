/*
 * A password expiry policy handler that adds nothing to PasswordExpiryPolicyHandler.
 */
package com.galtenex.am.core.pwdbasic;

public class BasicPasswordExpiryPolicy extends PasswordExpiryPolicyHandler {

}
