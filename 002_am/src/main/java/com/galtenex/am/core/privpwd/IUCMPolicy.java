package com.galtenex.am.core.privpwd;

/**
 *  Policy-Related control<br>
 *
 *  This interface is still reserved for complete features.
 */
public interface IUCMPolicy {

}
