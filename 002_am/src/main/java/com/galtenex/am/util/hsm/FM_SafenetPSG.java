/*
 * Holds no members of its own and only implements IFMConsts.
 */
package com.galtenex.am.util.hsm;

public class FM_SafenetPSG implements IFMConsts {}
