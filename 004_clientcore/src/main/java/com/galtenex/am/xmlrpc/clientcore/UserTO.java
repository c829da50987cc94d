package com.galtenex.am.xmlrpc.clientcore;

/**
 * Data Transfer Object used with update service methods
 * e.g. addUser or saveModifiedUser.
 *
 */
public class UserTO extends BaseObjectTO
{
}
