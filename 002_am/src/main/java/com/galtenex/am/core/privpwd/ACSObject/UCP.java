/*
 * Remote contract with two calls: one checks a username and password, and one changes a user's
 * password from an old value to a new one. Each call answers with a ResponseType.
 */
package com.galtenex.am.core.privpwd.ACSObject;

public interface UCP extends java.rmi.Remote {
    public ResponseType authenticateUser(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException;
    public ResponseType changeUserPass(java.lang.String username, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException;
}
