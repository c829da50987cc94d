/*
 * Keeps one user's password history for one login module inside a UserAuthState of type "PWD". The
 * constructor parses the state's JSON under the "l" key into an in-memory list, in which the last
 * entry is the current password and the earlier ones are previous passwords, oldest first. Changes
 * to the list stay in memory until toUserAuthState writes the list back into the JSON and the
 * state. Handlers can keep their own data in the same JSON under "$att".
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.Password;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this class model the password history for a user. Password history is
 * actually the current password and a number of previous passwords.
 * 
 * This class is actually just a wrapper around {@link UserAuthState} that does
 * the json stuff for us.
 */
public class LoginModulePasswordHistory {

    /**
     * The wrapped state, which also holds dates, control flag and status, passed straight through
     * by the accessors below.
     */
    private UserAuthState ust;

    /**
     * for json
     */
    private JSONObject json;

    /**
     * Ordered oldest to newest; the last element is the current password.
     */
    private ArrayList<String> pwds = new ArrayList<String>();

    public static LoginModulePasswordHistory newInstance(IUser u, ILoginModule m) {
        UserAuthState s = new UserAuthState();
        s.setUserUUID((u.getUUID()));
        s.setType("PWD");
        s.setAuthUUID(m.getUUID());

        return new LoginModulePasswordHistory(s);
    }

    public LoginModulePasswordHistory(UserAuthState a) {
        this.ust = a;

        if( ust.getOtherAttrs()!=null && ust.getOtherAttrs().length() > 0) {
            // If the stored JSON has no "l" array, getPwdList adds an empty one, so the list
            // simply starts empty.
            json = JSONUtil.toJSONObject(ust.getOtherAttrs());

            JSONArray arr = getPwdList();
            for(int i=0;i<arr.length();i++) {
                pwds.add(arr.optString(i));
            }
        } else {
            json = new JSONObject();
        }
    }

    public Date getStartTime() {
        return ust.getStartDate();
    }

    public void setStartTime(Date d) {
        ust.setStartDate(d);
    }

    public Date getEndTime() {
        return ust.getEndDate();
    }

    public void setEndTime(Date d) {
        ust.setEndDate(d);
    }

    public String getControlFlag() {
        return ust.getControlFlag();
    }

    public void setControlFlag(String f) {
        ust.setControlFlag(f);
    }

    public String getStatus() {
        return ust.getStatus();
    }

    public void setStatus(String s) {
        ust.setStatus(s);
    }

    private JSONArray getPwdList() {
        JSONArray arr = json.optJSONArray("l");
        if( arr==null ) {
            arr = new JSONArray();
            JSONUtil.put(json, "l", arr);
        }
        return arr;
    }

    public Password getCurrentPassword() {
        if( pwds.size()==0 ) {
            return null;
        }
        return new Password(pwds.get(pwds.size()-1));
    }

    public Password[] getPreviousPasswords() {
        if( pwds.size() < 2 ) return new Password[] {};

        int len = pwds.size() - 1;
        Password[] pw = new Password[len];
        for(int i=0;i<pw.length;i++) {
            pw[i] = new Password(pwds.get(i));
        }
        return pw;
    }

    /**
     * Unlike the no-argument form, this returns newest first: with [a,b,c,d] and max 2 it skips d
     * and returns [c,b].
     */
    public Password[] getPreviousPasswords(int max) {
        if( pwds.size() < 2 ) return new Password[] {};

        int len = pwds.size() - 1;
        if( len > max ) len = max;
        
        Password[] pw = new Password[len];
        for(int i=0;i<pw.length;i++) {
            pw[i] = new Password(pwds.get(pwds.size()-1-1-i));
        }
        return pw;
    }

    /**
     * add the current password to the list, and drop off any excess passwords
     * 
     * @param p
     * @param numOfPrevPwdsToKeep
     */
    public void setCurrentPassword(Password p, int numOfPrevPwdsToKeep) {
        // The new password becomes the current one, and the oldest entries are then dropped until
        // at most numOfPrevPwdsToKeep previous passwords remain: keeping 2, [a,b,c] plus d becomes
        // [b,c,d].
        pwds.add(p.getClearValue());
        
        while( pwds.size() > numOfPrevPwdsToKeep + 1 ) {
            pwds.remove(0);
        }
        
        // The change date is recorded on the state at once, but the list itself reaches the state
        // only through toUserAuthState.
        ust.setLastPasswordChangedDate(new Date());
    }

    public Date getLastPasswordChangedDate() {
        return ust.getLastPasswordChangedDate();
    }

    public UserAuthState toUserAuthState() {
        // The array is rebuilt from the list so that additions and removals since construction are
        // reflected before the JSON is serialized into otherAttrs.
        JSONArray arr = new JSONArray();
        for(int i=0;i<pwds.size();i++) {
            arr.put(pwds.get(i));
        }
        JSONUtil.put(json, "l", arr);
        
        ust.setOtherAttrs(json.toString());
        return ust;
    }

    /**
     * allows a module handler to store custom attributes in the json data
     * 
     * @return
     */
    public JSONObject getCustomAttrs() {
        // The returned object is the one held inside the JSON, so changes made to it are written
        // out on the next toUserAuthState.
        JSONObject attrs = json.optJSONObject("$att");
        if( attrs==null ) {
            attrs = new JSONObject();
            JSONUtil.put(json, "$att", attrs);
            
        }
        return attrs;
    }

    public void setCustomAttrs(JSONObject o) {
        JSONUtil.put(json, "$att", o);
    }
}
