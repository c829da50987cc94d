/*
 * Holds an object's identifying fields and flag bits, plus transient string attributes. toString
 * packs them into a URN-prefixed string of key-value records through KLVTabEncoding. parse reads
 * that string back through a callback that fills the matching field, so both sides must agree on
 * the key constants. Two comparators order identities by id then DN, or by name.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.KLVTabEncoding;
import com.galtenex.am.dto.util.UUIDUtil;

import java.util.Comparator;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Identity implements ITransferObject {

	private static final long serialVersionUID = 1L;
	
	@Property @XmlAttribute 
	public String uuid;
	
	@Property @XmlAttribute 
	public String id;
	
	@Property
	@XmlAttribute
	public String name;
	
	@Property @XmlAttribute
	public String dn;
	
	@Property  @XmlAttribute 
	public EnumConstant.ObjectClass objectClass;
	
	@Property @XmlAttribute 
	public String storeId;

	@Property @XmlElement
	public String desc;
	
	@Property @XmlAttribute 
	public int flag;

	@Property @XmlAttribute 
	public String parentUUID;

	/**
	 * Java serialization skips this transient map, but toString writes its entries and parse
	 * restores them.
	 */
	public transient HashMap<String,String> transientAttrs = new HashMap<String,String>();
	
	/**
	 * Access denial is bit 0x20 of flag; for example, flag 0x21 with setAccessDeniedFlag(false)
	 * becomes 0x01, leaving the other bits alone.
	 */
	public boolean isAccessDeniedFlag() { return (flag & FLAG_ACCESS_DENIED) != 0;}
	public void setAccessDeniedFlag(boolean b) {
		if (b) flag |= FLAG_ACCESS_DENIED;
		else flag &= ~FLAG_ACCESS_DENIED;
	}


	public static final int FLAG_ACCESS_DENIED = 0x20;
	/**
	 * Compares ids ignoring case and needs both ids non-null. When the ids are equal, a null DN
	 * sorts before any non-null DN.
	 */
	public static final Comparator<Identity> BY_ID_DN = new Comparator<Identity>() {
		public int compare(Identity o1, Identity o2) {
			int i = o1.id.compareToIgnoreCase(o2.id);
			if (i == 0) {
				String dn1 = o1.dn;
				String dn2 = o2.dn;
				
				if (dn1 == null) {
					if (dn2 == null) return 0;
					return -1;
				} else {
					if (dn2 == null) return 1;
					return dn1.compareToIgnoreCase(dn2);
				}
			}
			else return i;
		}
	};

	/**
	 * Both names must be non-null.
	 */
	public static final Comparator<Identity> BY_NAME = new Comparator<Identity>() {
		public int compare(Identity o1, Identity o2) {
			return o1.name.compareToIgnoreCase(o2.name);
		}
	};
	
	public Identity() {
		this(null, null, null, null, null, null);
	}
	
	public Identity(String uuid, String id, String name, String dn, EnumConstant.ObjectClass objectClass, String storeId, String desc, String parentUUID) {
		this.uuid = uuid;
		this.id = id;
		this.name = name;
		this.dn = dn;
		this.objectClass = objectClass;
		this.storeId = storeId;
		this.desc = desc;
		this.parentUUID = parentUUID;
	}
	
	/**
	 * Leaves desc and parentUUID null and flag 0.
	 */
	public Identity(String uuid, String id, String name, String dn, EnumConstant.ObjectClass objectClass, String storeId) {
		this.uuid = uuid;
		this.id = id;
		this.name = name;
		this.dn = dn;
		this.objectClass = objectClass;
		this.storeId = storeId;
	}
	
	public Identity(BaseObjectTO to) {
		this(to.getUUID(), to.getId(), to.getName(), to.getDN(), to.getObjectClass(), to.getStoreId(), to.getDescription(), to.getParentUUID());
	}
	
	/**
	 * The store id is derived from the uuid by UUIDUtil rather than read from the bean.
	 */
	public Identity(BaseObjectInfoBean to) {
		this(to.uuid, to.id, to.name, to.dn, to.objectClass, UUIDUtil.getUserStoreId(to.uuid), to.description, to.parentUUID);
	}
	
	public static final String URN_PREFIX = "urn:am.Iden.KLVT:";
	public static final String TRANSIENT_ATTR_PREFIX = "-";

	public static final String UUID = "uuid";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DN = "dn";
	public static final String DESC = "desc";
	public static final String OC = "oc";
	public static final String PARENT = "parent";
	public static final String STORE = "store";
	
	static private class ReadCallback implements KLVTabEncoding.ReadCallback {
		private Identity identity;
		
		ReadCallback(Identity iden) {
			identity = iden;
		}

		/**
		 * Unknown keys are ignored. A key starting with "-" goes into transientAttrs without that
		 * prefix. An oc value must name an ObjectClass constant, or valueOf throws
		 * IllegalArgumentException.
		 */
		@Override
		public boolean valueRead(String key, String value) {
			if(UUID.equals(key)) identity.uuid = value;
			else if (ID.equals(key)) identity.id = value;
			else if (NAME.equals(key)) identity.name = value;
			else if (DN.equals(key)) identity.dn = value;
			else if (OC.equals(key)) identity.objectClass = EnumConstant.ObjectClass.valueOf(value);
			else if (DESC.equals(key)) identity.desc = value;
			else if (STORE.equals(key)) identity.storeId = value;
			else if (PARENT.equals(key)) identity.parentUUID = value;
			else if (key.startsWith(Identity.TRANSIENT_ATTR_PREFIX)) {
				identity.transientAttrs.put(key.substring(TRANSIENT_ATTR_PREFIX.length()), value);
			}
			return true;
		}
	}
	
	/**
	 * Returns null unless the string starts with URN_PREFIX. The loop ends only if each
	 * KLVTabEncoding.read returns a later index, and fields whose keys are absent keep their
	 * defaults.
	 */
	public static Identity parse(String s) {
		if(s == null || !s.startsWith(URN_PREFIX))  return null;
		s = s.substring(URN_PREFIX.length());
		Identity identity = new Identity();
		
		ReadCallback cb = new ReadCallback(identity);
		
		for(int i = 0; i < s.length(); ) {
			i = KLVTabEncoding.read(s, i, cb);
		}
		
		return identity;
	}
	
	/**
	 * objectClass is written only when set, and each transient attribute gets the "-" prefix so
	 * parse can tell it apart from the fixed keys.
	 */
	public String toString() {
		StringBuilder w = new StringBuilder(URN_PREFIX);
		KLVTabEncoding.write(w, UUID	, uuid);
		KLVTabEncoding.write(w, ID		, id);
		KLVTabEncoding.write(w, DN		, dn);
		KLVTabEncoding.write(w, DESC	, desc);
		KLVTabEncoding.write(w, NAME	, name);
		if (objectClass != null)
			KLVTabEncoding.write(w, OC	, objectClass.name());
		KLVTabEncoding.write(w, STORE	, storeId);
		KLVTabEncoding.write(w, PARENT, parentUUID);
		
		for(String k : transientAttrs.keySet()) {
			KLVTabEncoding.write(w, TRANSIENT_ATTR_PREFIX+k, transientAttrs.get(k));
		}
		return w.toString();
	}
	
	/**
	 * For example, name "Alice" and id "alice" give "Alice (alice)". A name equal to the id prints
	 * once, and a null name shows the id alone.
	 */
	public String displayNameId() {
		StringBuilder s = new StringBuilder();
		
		if(name != null) {
			s.append(name);
			
			if(!name.equals(id))
				s.append(" (").append(id).append(')');
		}
		else s.append(id);
		
		return s.toString();
	}
	
	

}
