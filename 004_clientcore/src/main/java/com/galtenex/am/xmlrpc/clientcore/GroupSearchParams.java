/*
 * Group search criteria that add nothing to BaseObjectSearchParams.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class GroupSearchParams extends BaseObjectSearchParams
{
}
