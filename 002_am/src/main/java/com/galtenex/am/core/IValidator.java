/*
 * Serializable object whose check runs through a single validate call.
 */
package com.galtenex.am.core;

public interface IValidator extends IsSerializable {

    public void validate();

}
