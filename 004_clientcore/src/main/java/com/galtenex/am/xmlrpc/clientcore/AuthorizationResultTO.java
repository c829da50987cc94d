/*
 * Holds an authorization result as keyed entries in the inherited DataTransferObject store, with
 * typed accessors that convert nested privileges and challenges to and from maps.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class AuthorizationResultTO extends DataTransferObject {
    public boolean getAllowed() {
        return getboolean("allowed");
    }
    public void setAllowed(boolean b) {
        set("allowed", b);
    }
    public boolean isAllowed() {
        return getAllowed();
    }

	/**
	 * Returns null when no list is stored; otherwise each stored element, which must be a Map, is
	 * loaded into a newly built Privilege.
	 */
	public Privilege[] getEntitlingPrivileges() {
		Object results[] = getObjects("entitlingPrivileges");
		if (results == null) {
			return null;
		}

		Privilege[] res = new Privilege[results.length];
        for (int i = 0;i < res.length; ++i) {
            res[i] = new Privilege();
            res[i].setFrom((Map)results[i]);
        }
        return res;
	}

	public void setEntitlingPrivileges(Privilege[] t) {
		// A null array stores null; otherwise each Privilege is stored in its toMap form, the
		// shape the getter reads back.
		Object[] l = (t == null) ? null : new Object[t.length];
		for (int i = 0; l != null && i < l.length; ++i) {
			l[i] = t[i].toMap();
		}
		set("entitlingPrivileges", l);
	}

	public String[] getForbiddingRules() {
		Object[] l = getObjects("forbiddingRules");
		if (l == null) return null;
		String[] forbiddingRules = new String[l.length];
		for (int i = 0; i < l.length; ++i) {
			forbiddingRules[i] = (String)l[i];
		}

		return forbiddingRules;
    }
	public void setForbiddingRules(String[] l) {
        set("forbiddingRules", l);
	}

	public Map getAuthzResponses() {
		return getMap("authzResponses");
	}

	public void setAuthzResponses(Map t) {
		set("authzResponses", t);
	}

    /**
     * Builds a new ChallengeTO from the stored map on every call instead of returning null as the
     * array getters do.
     */
    public ChallengeTO getChallenge() {
        ChallengeTO challenge = new ChallengeTO();
        challenge.setFrom(getMap("challenge"));
        return challenge;
    }
    public void setChallenge(ChallengeTO challenge) {
        set("challenge", challenge == null ? null : challenge.toMap());
    }
}
