package com.galtenex.am.xmlrpc.clientcore;

/**
 * ESSO Application 
 */
public class ESSOApplicationTO extends BaseObjectTO {
	
}
