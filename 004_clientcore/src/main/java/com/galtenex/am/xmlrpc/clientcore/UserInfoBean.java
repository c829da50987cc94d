/*
 * Adds typed user accessors over the keyed values held by PrincipalInfoBean. Each list property is
 * stored under a string key as an Object[] of Maps. A getter rebuilds fresh transfer objects from
 * those Maps with setFrom on every call. A setter flattens each element with toMap before storing
 * it. A null list is stored as null and read back as null; an empty array stays an empty array.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class UserInfoBean extends PrincipalInfoBean
{
    public GroupInfoBean [] getGroups ()
    {
        // A missing or null "groups" value yields null rather than an empty array; otherwise every
        // element must be a Map or the cast throws ClassCastException.
        Object [] oo = getObjects ("groups");
        if (oo == null) {
            return null;
        }
        // New GroupInfoBean objects are built on each call, so two calls return different array
        // and element instances.
        GroupInfoBean [] tt = new GroupInfoBean [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new GroupInfoBean ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setGroups (GroupInfoBean[] value)
    {
        // A null value stores null under the key; an empty array stores an empty Object[]. A null
        // element throws NullPointerException at toMap.
        Object [] oo = value == null ? null : new Object [value.length];
        // The oo != null test makes the loop skip entirely when value is null.
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("groups", oo);
    }

    /**
     * Same rebuild pattern as getGroups, reading the "loginAccounts" key into LoginAccountTO
     * objects.
     */
    public LoginAccountTO [] getLoginAccounts ()
    {
        Object [] oo = getObjects ("loginAccounts");
        if (oo == null) {
            return null;
        }
        LoginAccountTO [] tt = new LoginAccountTO [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new LoginAccountTO ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setLoginAccounts (LoginAccountTO[] value)
    {
        Object [] oo = value == null ? null : new Object [value.length];
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("loginAccounts", oo);
    }

    /**
     * Same rebuild pattern, reading the "authnAccounts" key into AuthnAccountTO objects.
     */
    public AuthnAccountTO [] getAuthnAccounts ()
    {
        Object [] oo = getObjects ("authnAccounts");
        if (oo == null) {
            return null;
        }
        AuthnAccountTO [] tt = new AuthnAccountTO [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new AuthnAccountTO ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setAuthnAccounts (AuthnAccountTO[] value)
    {
        Object [] oo = value == null ? null : new Object [value.length];
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("authnAccounts", oo);
    }

    /**
     * Same rebuild pattern, reading the "logoutEvents" key into LogoutEvent objects.
     */
    public LogoutEvent [] getLogoutEvents ()
    {
        Object [] oo = getObjects ("logoutEvents");
        if (oo == null) {
            return null;
        }
        LogoutEvent [] tt = new LogoutEvent [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new LogoutEvent ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setLogoutEvents (LogoutEvent[] value)
    {
        Object [] oo = value == null ? null : new Object [value.length];
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("logoutEvents", oo);
    }

    /**
     * Successful and failed logins both use LoginEventTO and differ only by key, so a value set
     * under one is never read through the other.
     */
    public LoginEventTO [] getLoginSuccessfulEvents ()
    {
        Object [] oo = getObjects ("loginSuccessfulEvents");
        if (oo == null) {
            return null;
        }
        LoginEventTO [] tt = new LoginEventTO [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new LoginEventTO ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setLoginSuccessfulEvents (LoginEventTO[] value)
    {
        Object [] oo = value == null ? null : new Object [value.length];
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("loginSuccessfulEvents", oo);
    }

    /**
     * Reads "loginFailedEvents"; mixing it up with "loginSuccessfulEvents" would silently swap the
     * two lists.
     */
    public LoginEventTO [] getLoginFailedEvents ()
    {
        Object [] oo = getObjects ("loginFailedEvents");
        if (oo == null) {
            return null;
        }
        LoginEventTO [] tt = new LoginEventTO [oo.length];
        for (int i=0; i<tt.length; i++) {
            tt [i] = new LoginEventTO ();
            tt [i] .setFrom ((Map) oo [i]);
        }
        return tt;
    }

    public void setLoginFailedEvents (LoginEventTO[] value)
    {
        Object [] oo = value == null ? null : new Object [value.length];
        for (int i=0; oo != null && i<oo.length; i++) {
            oo [i] = value [i] .toMap ();
        }
        set ("loginFailedEvents", oo);
    }

    /**
     * Plain string value, stored and read under "tokenSharingId" with no conversion.
     */
    public String getTokenSharingId ()
    {
        return getString ("tokenSharingId");
    }

    public void setTokenSharingId (String id)
    {
        set ("tokenSharingId", id);
    }
}
