package com.galtenex.am.core;

/**
 * Not sure where it is used and if needed, may not be used, but for completeness.
 */
public interface IConfiguration extends IBaseObject {

}
