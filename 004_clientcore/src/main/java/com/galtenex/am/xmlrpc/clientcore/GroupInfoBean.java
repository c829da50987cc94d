/*
 * Group record type that adds nothing to PrincipalInfoBean.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class GroupInfoBean extends PrincipalInfoBean
{
}
