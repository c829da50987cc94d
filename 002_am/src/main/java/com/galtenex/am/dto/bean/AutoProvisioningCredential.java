/*
 * Builds an auto-provisioning credential string: a JSON-style array of assertion objects tied to
 * one agent session and user. Callers take the single user-identity assertion and any per-role
 * admin assertions from the credential, fill them through chained setters, and then call
 * toCredential. toCredential writes every assertion into one shared StringBuffer. Each nested
 * assertion keeps a reference to its owning credential so it can write that credential's agent
 * session id, and for identities its user id. All strings pass through the shared static quoting
 * helpers.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AutoProvisioningCredential implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	private String agentSessionId;
	private String userId;
	private String realmId;

	public AutoProvisioningCredential()	{}

	public AutoProvisioningCredential(String agentSessionId, String realmId, String userId)
	{
		this.agentSessionId = agentSessionId;
		this.realmId = realmId;
		this.userId = userId;
	}

	/**
	 * Writes s in double quotes and puts a backslash before each quote or backslash, so a"b
	 * becomes "a\"b". A null string is written as the bare word null.
	 */
	private static StringBuffer esc(StringBuffer b, String s)
	{
		if (s == null) b.append("null");
		else
		{
			b.append('"');
			for (int i=0;i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					b.append('\\');
				b.append(c);
			}
			b.append('"');
		}
		return b;
	}

	/**
	 * Writes "key":value only when value is non-null, so a null field is left out entirely rather
	 * than written as null. The key is not escaped. prependComma adds the separator needed after
	 * earlier members.
	 */
	private static StringBuffer add(StringBuffer b, boolean prependComma, String key, String value)
	{
		if (value != null)
		{
			if (prependComma) b.append(',');
			b.append('"').append(key).append("\":");
			esc(b, value);
		}
		return b;
	}


	private UserIdentityAssertion userIdentityAssertion;
	/**
	 * Created on the first call and cached, so later calls return the same instance and
	 * toCredential emits at most one identity object. If this is never called, no identity object
	 * is emitted.
	 */
	public UserIdentityAssertion getUserIdentityAssertion()
	{
		if (this.userIdentityAssertion == null)
			this.userIdentityAssertion = new UserIdentityAssertion(this);
		return this.userIdentityAssertion;
	}

	public static class UserIdentityAssertion implements ITransferObject
	{
		private static final long serialVersionUID = 1L;
		private String nm, segId;
		private ArrayList<String> grps = new ArrayList<String>();

		private AutoProvisioningCredential cred;

		/**
		 * The keys _name, id, agSid, nm and grps are always written, and a null nm comes out as
		 * null. segId goes through add, so it appears only when it is set. Group ids are written
		 * in the order they were added, separated by commas.
		 */
		private StringBuffer toString(StringBuffer b)
		{
			b.append("{\"_name\":\"UserIdentity\"");
			b.append(",\"id\":");  esc(b, cred.userId);
			b.append(",\"agSid\":");  esc(b, cred.agentSessionId);
			add(b, true, "segId", segId);
			b.append(",\"nm\":");  esc(b, nm);
			b.append(",\"grps\":[");
			for(int i=0; i<grps.size(); i++)
			{
				if (i > 0) b.append(',');
				esc(b, grps.get(i));
			}
			b.append("]}");
			return b;
		}

		private UserIdentityAssertion(AutoProvisioningCredential c)
		{
			this.cred = c;
		}

		public UserIdentityAssertion() {}

		public UserIdentityAssertion setName(String n) { this.nm = n; return this; }
		public UserIdentityAssertion setSegmentId(String id) { this.segId = id; return this; }
		public UserIdentityAssertion addGroupId(String id) { this.grps.add(id); return this; }

		/**
		 * A non-empty segmentId is parsed as an IdPath. A null or empty one starts a fresh path
		 * flagged as outside any segment. The store and id are then appended, and the path's
		 * string form is stored like a plain group id.
		 */
		public UserIdentityAssertion addGroupId(String segmentId, String storeId, String id)
		{
			IdPath idp;
			if (segmentId != null && segmentId.length() > 0)
				idp = IdPath.parse(segmentId);
			else
				idp = new IdPath().setOutsideSegment(true);
			
			idp.addPath(storeId, id);

			grps.add(idp.toString());
			return this;
		}
	}

	private HashMap<String, AdminRoleAssertion> adminRoleAssertions = new HashMap<String, AdminRoleAssertion>();

	/**
	 * Keeps one assertion per role name in the map, so repeated calls for the same role return the
	 * same object and its segment ids accumulate.
	 */
	public AdminRoleAssertion getAdminRoleAssertion(String role)
	{
		AdminRoleAssertion a = adminRoleAssertions.get(role);
		if (a == null)
		{
			a = new AdminRoleAssertion(this, role);
			adminRoleAssertions.put(role, a);
		}
		return a;
	}

	
	/**
	 * Left-pads with zeros to len digits, so pad(7, 2) gives "07". A value already longer than len
	 * is returned unchanged.
	 */
	private static String pad(int value, int len)
	{
		String v = String.valueOf(value);
		while (v.length() < len) v = '0' + v;
		return v;
	}

	//	yyyyMMdd HHmmss
	private static String format(Date d)
	{
		if (d == null) return null;

		StringBuffer b = new StringBuffer();
		// Date.getYear counts from 1900 and getMonth counts from zero, which is why the offsets
		// are added here. A null date gives null.
		b.append(pad(1900+d.getYear(), 4));
		b.append(pad(1+d.getMonth(), 2));
		b.append(pad(d.getDate(), 2));
		b.append(' ');
		b.append(pad(d.getHours(), 2));
		b.append(pad(d.getMinutes(), 2));
		b.append(pad(d.getSeconds(), 2));

		return b.toString();
	}

	public static class AdminRoleAssertion implements ITransferObject
	{
		private static final long serialVersionUID = 1L;
		private String role;
		private Date end;
		private boolean end_null;
		private AutoProvisioningCredential cred;
		private ArrayList<String> segIds = new ArrayList<String>();

		private StringBuffer toString(StringBuffer b)
		{
			b.append("{\"_name\":\"AdminRole\"");
			b.append(",\"agSid\":");  esc(b, cred.agentSessionId);
			b.append(",\"role\":");  esc(b, role);
			// end_null records an explicit setEndTime(null) and is written as "end_null":true. If
			// setEndTime was never called, neither end key appears.
			if (end_null)
				b.append(",\"end_null\":true");
			else if (end != null)
				b.append(",\"end\":\"").append(format(end)).append('"');
			b.append(",\"segIds\":[");
				for(int i=0; i<segIds.size(); i++)
				{
					if (i > 0) b.append(',');
					esc(b, segIds.get(i));
				}
			b.append(']');
			b.append('}');
			return b;
		}

		public AdminRoleAssertion() {}

		private AdminRoleAssertion(AutoProvisioningCredential c, String role)
		{
			this.role = role;
			this.cred = c;
		}

		public AdminRoleAssertion addSegmentId(String id) { this.segIds.add(id); return this; }
		public AdminRoleAssertion setEndTime(Date t) { this.end = t; this.end_null = t == null; return this; }
	}


	public String toCredential()
	{
		StringBuffer arr = new StringBuffer("[");

		if (userIdentityAssertion != null)
			userIdentityAssertion.toString(arr);

		// Roles come out in HashMap order, which is not fixed. The length check against the
		// opening bracket inserts ", " only when something has already been written, including the
		// identity object.
		for(AdminRoleAssertion a: this.adminRoleAssertions.values())
		{
			if (arr.length() > 1) arr.append(", ");
			a.toString(arr);
		}
		return arr.append(']').toString();
	}


}
