/*
 * Describes one realm found by a search, using public fields. NameComparator orders results by
 * realm name, ignoring case.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Comparator;

/**
 * A transfer object class representing a realm found in a search.
 */
public class AuthnRealmSearchResult implements ITransferObject
{
    private static final long serialVersionUID = 1L;

	public String realmId;
	public String realmName;
	public boolean isPublic;
	public String lookupModuleId;
	public String lookupModuleUUID;
	public String[] loginModuleIds;
	public String[] loginModuleUUIDs;


    public static class NameComparator
	implements Comparator<AuthnRealmSearchResult>
    {
        /**
         * A shared instance; the comparator holds no state.
         */
        public static final NameComparator instance = new NameComparator();

        @Override
        public int compare(AuthnRealmSearchResult o1, AuthnRealmSearchResult o2)
        {
            // "alpha" sorts before "Beta". A null realmName in either argument throws
            // NullPointerException.
            return o1.realmName.compareToIgnoreCase(o2.realmName);
        }
    }
}
