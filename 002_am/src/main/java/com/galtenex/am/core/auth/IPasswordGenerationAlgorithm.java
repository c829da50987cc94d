package com.galtenex.am.core.auth;

/**
 * Builds a new password from a generation spec.
 */
public interface IPasswordGenerationAlgorithm {

    /**
     * @return the new password
     */
    public String generatePassword(PasswordGenerationSpec input);

}
