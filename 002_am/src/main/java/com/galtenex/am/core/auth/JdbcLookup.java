/*
 * Declares no members, so all behaviour comes from ExternalStoreLookup.
 */
package com.galtenex.am.core.auth;

public class JdbcLookup extends ExternalStoreLookup {

}
