/*
 * Reads and writes URN strings of the form "urn:NID:{key=value,key=value}", holding the pairs in
 * one map of string attributes. toString writes the map with escaped values, and parseAll finds
 * each "urn:" prefix with indexOfNID and hands the text after the brace to parse_into, a small
 * state machine that fills the map through set. Subclasses fix the NID and give named accessors
 * over the shared map. Repeating values are stored under keys "name.0", "name.1" and so on, and
 * nested URNs are kept as one space-joined string inside a single attribute.
 */
package com.galtenex.am.dto.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BraceURN
{
	/**
	 * Raw map of attribute name to value, read and written by every subclass accessor; keys and
	 * values are cast to String wherever they are read.
	 */
	protected HashMap attributes=new HashMap();
	
	/**
	 * Replaces this object's pairs with the other URN's pairs, so the two maps hold the same value
	 * objects afterwards.
	 */
	public final void setAttributes(BraceURN urn)
	{
		attributes.clear();
		attributes.putAll(urn.attributes);
	}
	
	//subclasses return a URN namespece id
	public abstract String getNID();

	public String toString()
	{
		// For a Role with app.id=a this yields "urn:am5role:{app.id=a}"; pair order follows
		// HashMap iteration, so it is not fixed.
		StringBuffer b=new StringBuffer("urn:"+getNID()+":{");
		
		Iterator kk=attributes.keySet().iterator();
		boolean first=true;
		while (kk.hasNext())
		{
			String k=(String)kk.next();
			String v=(String)attributes.get(k);
			// Null values are left out, so a key set to null through a direct put never reaches
			// the output.
			if (v != null)
			{
				if (first)
					first = false;
				else 
					b.append(',');
				// Only the value is escaped; the key is written as it stands.
				b.append(k+'=');
				b.append(escape(v));
			}
		}

		b.append('}');
		
		return b.toString();
	}
		
	// STORAGE FUNCTION

	private void set(String n, String v)
	{
		// A null value removes the key instead of storing null, which keeps absent and null the
		// same for get.
		if (v == null) 
			attributes.remove(n);
		else 
			attributes.put(n,v);
	}
	
	private String get(String n)
	{
		return (String)attributes.get(n);
	}

	// for repeating attributes, given an attribute "super" retrieve
	// values having attribute names of the form "super.0', "super.1", "super.2", etc..
	private String[] getValues(String n)
	{
		ArrayList list=new ArrayList();
		// Only indexes 0 to 99 are probed; missing indexes are skipped, so values at "x.0" and
		// "x.2" come back as a two-element array.
		for (int i=0; i<100; i++)
		{
			String k=n+"."+i;
			String v=get(k);
			if (v!=null)
				list.add(v);
		}
		return (String[])list.toArray(new String[list.size()]);
	}
	
	// for repeating attributes, given an attribute "super" store
	// values having attribute names of the form "super.0', "super.1", "super.2", etc..
	private void setValues(String n, String[] values)
	{
		//first clean the slate
		Iterator kk=attributes.keySet().iterator();
		// Removing through the keySet iterator removes the pair from the map itself.
		while (kk.hasNext())
		{
			String k=(String)kk.next();
			// match using the regex "^n\.\d+$"
			if (k.matches("^"+n+"\\.\\d+$"))
				kk.remove();
		}

		//store new values
		for (int i=0; values!=null && i<values.length; i++)
		{
			String k=n+"."+i;
			// Null entries store nothing, which leaves a gap that getValues later closes up.
			if (values[i] != null)
				set(k,values[i]);
		}
	}
	
	/**
	 * The identities are kept as one space-joined string of their URN texts; when the outer URN is
	 * written, escape protects their braces and commas.
	 */
	private void setIdentities(String n, BraceURN.Identity[] urns)
	{
		if (urns == null) 
		{
			set(n,null);
		}
		else
		{
			set(n, join(urns));
		}
	}
	
	private BraceURN.Identity[] getIdentities(String n)
	{
		String s=get(n);
		if (s==null)
			return null;
		// parse_into undoes the escaping of the stored value, so this string holds plain nested
		// URNs again.
		return parseAllIdentity(s);
	}

	// STRING PARSING 

	// escapable characters
	public static boolean isEscapable(char c)
	{
		return c=='{' || c=='}' || c=='=' || c==',' || c=='\\';
	}

	// blank characters
	public static boolean isWhiteSpace(char c)
	{
		return c==' ' || c=='\t' || c=='\r' || c=='\n';
	}

	// return s with occurances of '=', ',', '{', '}' and '\' escaped with a backslash
	public static String escape(String s)
	{
		// For example "a,b" becomes "a\,b"; a null input is returned as null.
		if (s==null) return s;
		StringBuffer b=new StringBuffer();
		for (int i=0; i<s.length(); i++)
		{
			char c=s.charAt(i);
			if (isEscapable(c)) 
				b.append('\\');
			b.append(c);
		}
		return b.toString();
	}
			

	/**
	 * Only Attr, Identity and Role can be created here; any other class throws, and parseAll
	 * catches that.
	 */
	private static BraceURN newInstance(Class cl)
	{
		if (cl == Attr.class) 
			return new Attr();
		else 
		if (cl == Identity.class) 
			return new Identity();
		else 
		if (cl == Role.class) 
			return new Role();
		else 
			throw new RuntimeException("Class not supported: "+cl);

	}
	
	////////////////////////// PARSING
	
	// parse the string s and return the first Identity found in it
	// return null if no Identity is found
	public static Identity parseIdentity(String s)
	{
		Identity[] aa=parseAllIdentity(s);
		// Returns null when the string holds no identity URN.
		if (aa.length>0) return aa[0];
		else return null;
	}

	public static Identity[] parseAllIdentity(String s)
	{
		BraceURN[] uu=parseAll(Identity.class,s);
		Identity[] aa=new Identity[uu.length];
		for (int i=0; i<aa.length; i++)
			aa[i]=(BraceURN.Identity)uu[i];
		return aa;
	}

	public static Attr[] parseAllAttr(String s)
	{
		BraceURN[] uu=parseAll(Attr.class,s);
		Attr[] aa=new Attr[uu.length];
		for (int i=0; i<aa.length; i++)
			aa[i]=(Attr)uu[i];
		return aa;
	}

	// join an array of URNs into one space-separated string
	public static String join(BraceURN[] urns)
	{
		StringBuffer s=new StringBuffer();
		for (int i=0; urns!=null && i<urns.length; i++)
		{
			if (i>0) s.append(' ');
			s.append(urns[i].toString());
		}
		return s.toString();
	}
	
	/**
	 * Returns the index of "urn:", or a negative number when there is none; the out-parameters are
	 * set only on success. For "urn:am5role:{...}" the NID is "am5role" and the brace index is 12.
	 */
	private static int indexOfNID(String s, int start, int[] out1openBrace, String[] out1Nid)
	{		
		int k=s.indexOf("urn:",start);
		if (k < 0) return k;
		
		int k2=s.indexOf(":{",k+1);
		if (k2 < 0) return k2;
		out1openBrace[0]=k2+1;
		out1Nid[0]=s.substring(k+"urn:".length(),k2);
		return k;
	}

	
	
	public static BraceURN[] parseAll(Class cl, String s)
	{
		if (s==null) return null;
		ArrayList list=new ArrayList();
		
		try
		{
		
		BraceURN curr=null;
		String[] out1nid=new String[]{null};
		int[] out1openbrace = { -1 };
		int u=indexOfNID(s,0,out1openbrace,out1nid);
		// Each pass starts searching after the index where parse_into stopped, so several URNs in
		// one string are read in turn.
		while (u > -1 && u < s.length())
		{
			curr=newInstance(cl);
			// Every URN in the string must carry the class's NID; a mismatch throws and ends the
			// scan.
			if (!curr.getNID().equals(out1nid[0])) throw new RuntimeException("NID mismatch: wanted "+curr.getNID()+" but got "+out1nid[0]); 
			u=parse_into(curr,out1openbrace[0],s);
			list.add(curr);
			
			u=indexOfNID(s,u,out1openbrace,out1nid);
		}
		
		
		
		}
		catch (Exception e)
		{
			// Any failure ends parsing here, and the URNs read before it are still returned.
			e.printStackTrace();
		}

		return (BraceURN[])list.toArray(new BraceURN[list.size()]);
	}
	
	public static Generic[] parseAll(String s)
	{
		if (s==null) return null;

		ArrayList list=new ArrayList();
		
		try
		{
		BraceURN curr=null;
		String[] out1Nid=new String[1];
		int[] out1OpenBrace=new int[1];
		int u=indexOfNID(s,0,out1OpenBrace,out1Nid);
		while (u > -1 && u < s.length())
		{
			// Takes whatever NID the text holds, so no mismatch check is done.
			curr=new Generic(out1Nid[0]);
			u=parse_into(curr, out1OpenBrace[0], s); 
			list.add(curr);
			
			u=indexOfNID(s,u,out1OpenBrace,out1Nid);
		}
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (Generic[])list.toArray(new Generic[list.size()]);
	}
		
	// SUPPORT PARSE
	
	private static int parse_into(BraceURN urn, int start, String s)
	{
		//STATES
		short sName=1;
		short sValue=2;
		short sNextUrn=3;
		// Starts expecting a pair; the "{" at the start index moves it into name reading.
		short state=sNextUrn; 

		// working variables
		StringBuffer bname=new StringBuffer();
		StringBuffer bvalue=new StringBuffer();
		boolean esc=false;
		
		int i;
		for (i=start; i<s.length(); i++)
		{
			char c=s.charAt(i);
			if (state==sNextUrn)
			{
				// Tracing "{app.id=x,role.id=y}": "{" starts a name, "=" switches to the value,
				// "," stores app.id=x and waits for the next name, and "}" stores role.id=y and
				// returns its index.
				if (c == '{') 
					state=sName;
				else if (c=='}')
				{
					return i;
				}
				else if (!isWhiteSpace(c))
				{
					// After a comma the first non-blank character already belongs to the next
					// name.
					state=sName;
					bname.append(c);
				}
			}
			else if (state==sName)
			{
				if (c=='=' || c =='}')
				{
					state=sValue; 
				}
				else
				{
					bname.append(c);
				}
			}
			else if (state==sValue)
			{
				// A backslash makes the next character part of the value as it stands, which
				// undoes escape.
				if (esc)
				{
					esc=false;
					bvalue.append(c);
				}
				else
				{
					if (c=='\\')
					{
						esc=true;
					}
					else if (c==',' || c=='}') 
					{
						// Stores through set, so an empty value is kept as an empty string.
						urn.set(bname.toString(),bvalue.toString()) ;
						bname.delete(0,bname.length());
						bvalue.delete(0,bvalue.length());
						
						if (c==',')
							state=sNextUrn;
						else 
						{
							return i;
						}
					}
					else
					{
						bvalue.append(c);
					}
				}
			}
		}
		// Reached when no closing brace is found; the caller's loop then stops since the index
		// equals the length.
		return i;
	}
	
	// GENERIC EXTENSIBLE CLASS
	
	public final static class Generic extends BraceURN
	{
		private String nid;
		public String getNID() { return nid; }
		public Generic(String nid)
		{
			this.nid=nid;
		}
	}
	
	
	// IDENTITY URN
	
	public static class Identity extends BraceURN
	{
		public String getNID() {return "am5iden"; }
			
		public String getObjectClass() { return super.get("oc"); }
		public void   setObjectClass(String s) { super.set("oc",s); }

		/**
		 * These accessors use the map directly, so setting null stores a null value rather than
		 * removing the key.
		 */
		public String getId() {return (String)attributes.get("id"); }
		public String getUUID() { return (String)attributes.get("uuid"); }
		public String getStoreId() { return (String)attributes.get("store"); }
		public String getSegmentId() { return (String)attributes.get("seg.id"); }
		public String getSegmentUUID() { return (String)attributes.get("seg.uuid"); }
		public String getSegmentStoreId() { return (String)attributes.get("seg.store"); }

		public void setId(String s) { attributes.put("id",s); }
		public void setUUID(String s) { attributes.put("uuid",s); }
		public void setStoreId(String s) { attributes.put("store",s); }
		public void setSegmentId(String s) { attributes.put("seg.id",s); }
		public void setSegmentUUID(String s) { attributes.put("seg.uuid",s); }
		public void setSegmentStoreId(String s) { attributes.put("seg.store",s); }	
	}
	
	// ATTRIBUTE URN
	
	public static class Attr extends BraceURN
	{
		public String getNID() {return "am5attr"; }
		public String getName() { return (String)attributes.get("name"); }
		public void setName(String s) { attributes.put("name", s); }
		public String getDataType() { return (String)attributes.get("type"); }
		public void setDataType(String dt) { attributes.put("type",dt); }
		/**
		 * Only the exact text "true" counts as encrypted; a missing key gives false.
		 */
		public boolean isEncrypted() { return "true".equals( (String)attributes.get("encr") );}
		public void setEncrypted(boolean b) { attributes.put("encr", String.valueOf(b)); }

		public String getValue() { return (String)attributes.get("value"); }
		public void setValue(String v) { if (v==null) attributes.remove("value"); else attributes.put("value",v); }

		public String[] getValues() {return super.getValues("value"); }
		public void     setValues(String[] s) { super.setValues("value",s); }
	}
		
	public abstract static class Privilege extends BraceURN
	{
		public String getRoleId() { return (String)attributes.get("role.id"); }
		public void   setRoleId(String s) { super.set("role.id",s); }
		public String getAppId() { return super.get("app.id"); }
		public void   setAppId(String s) { super.set("app.id",s); }
		public String getStartTime() { return super.get("start"); }
		public void   setStartTime(String s) { super.set("start",s); }
		public String getEndTime() { return super.get("end"); }
		public void   setEndTime(String s) { super.set("end",s); }
		public String getDelegationType() { return super.get("deleg"); }
		public void   setDelegationType(String s) { super.set("deleg",s); }
		public String getWorkflowId() { return super.get("wf.id"); }
		public void   setWorkflowId(String s) { super.set("wf.id",s); }
		public String[] getUserGroupIds() { return super.getValues("grp.id"); }
		public void     setUserGroupIds(String[] s) { super.setValues("grp.id",s); }
		public String[] getTokenGroupIds() { return super.getValues("tokgrp.id"); }
		public void     setTokenGroupIds(String[] s) { super.setValues("tokgrp.id",s); }
		public String[] getSegmentIds() { return super.getValues("seg.id"); }
		public void     setSegmentIds(String[] s) { super.setValues("seg.id",s); }
	}
	
	public static class AppPrivilege extends Privilege
	{
		public String getNID() {return "am5apppriv"; }
	}
	
	public static class AdminPrivilege extends Privilege
	{
		public String getNID() {return "am5admpriv"; }
	}
	
	// PERMISSION URN
	
	public static class Permission extends BraceURN
	{
		public final static String NID="am5perm";
		public String getNID() {return "am5perm"; }

		public int getAuthnLevel() 
		{
			String s=super.get("authn.lvl");
			// A missing or non-numeric level gives 1.
			if (s==null) return 1;
			try 
			{
				return Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
				return 1;
			}
		}
		public void      setAuthnLevel(int s) { super.set("authn.lvl",""+s); }
		public String getAuditFlag() { return super.get("audit.flg"); }
		public void   setAuditFlag(String s) { super.set("audit.flg",s); }
		public String getParamRestriction() { return super.get("param.restrict"); }
		public void   setParamRestriction(String s) { super.set("param.restrict",s); }
		public String getResourceId() { return super.get("rsc.id"); }
		public void   setResourceId(String s) { super.set("rsc.id",s); }
		public String getMethodId() { return super.get("meth.id"); }
		public void   setMethodId(String s) { super.set("meth.id",s); }
		public Role[] getRoles() 
		{
			Role[] roles=new Role[0];
			// Returns an empty array when no "roles" attribute is present.
			if(super.get("roles")!=null)
			{
			BraceURN[] urns= parseAll(Role.class, super.get("roles"));
			roles = new Role[urns.length];
			for (int i=0; urns!=null && i<urns.length; i++)
				roles[i]=(Role)urns[i];
			}
			return roles;
		}
		/**
		 * The roles are stored as one space-joined string, read back by getRoles.
		 */
		public void   setRoles(Role[] s) { super.set("roles",join(s)); }
		public String[] getResponseIds() { return super.getValues("resp.id"); }
		public void     setResponseIds(String[] s) { super.setValues("resp.id",s); }
		public String[] getSpecificLoginModuleIds() { return super.getValues("loginmod.id"); }
		public void     setSpecificLoginModuleIds(String[] s) { super.setValues("loginmod.id",s); }
		public Identity[] getRestrictions() { return super.getIdentities("restricts"); }
		public void       setRestrictions(Identity[] s) { super.setIdentities("restricts",s); }		
	}
	
	// ROLE URN 
	
	public static class Role extends BraceURN
	{
		public final static String NID="am5role";
		public String getNID() {return "am5role"; }
		public String getAppId() { return super.get("app.id"); }
		public void   setAppId(String s) { super.set("app.id",s); }
		public String getRoleId() { return super.get("role.id"); }
		public void   setRoleId(String s) { super.set("role.id",s); }
		/**
		 * True only when app.id is present and non-empty.
		 */
		public boolean isLocal() {return (getAppId()==null || getAppId().length()==0)?false:true; }
	}
		
	// METHOD URN
	
	public static class Method extends Identity
	{
		/**
		 * Inherits all Identity accessors; only the NID differs.
		 */
		public final static String NID="am5method";
		public String getNID() {return "am5method"; }
	}

	// RESOURCE URN
	
	public static class Resource extends Identity
	{
		public final static String NID="am5resource";
		public String getNID() {return "am5resource"; }
	}


}
