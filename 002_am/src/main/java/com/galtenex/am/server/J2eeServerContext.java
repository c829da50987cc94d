package com.galtenex.am.server;

/**
 * J2EE Server Context.
 */
public class J2eeServerContext extends BaseServerContext {
}
