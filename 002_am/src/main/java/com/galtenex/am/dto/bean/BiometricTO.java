/*
 * Carries one biometric enrolment for a user as a JAXB-mapped object: its identifiers, vendor and
 * modality codes, a label, a matching threshold, the template string and a status code. The
 * integer codes kept in bioVendor, bioType and status line up with the nested enums. Each enum's
 * find method turns a stored code back into a constant by a linear scan over values() and returns
 * null when no constant matches. BiometricHandlerEnum pairs a vendor constant and a type constant
 * with a handler class name, and can be searched by both codes or by that name.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

public class BiometricTO implements ITransferObject {
	private static final long serialVersionUID = 6664109994471258881L;
	
	/**
	 * Every field is written as an XML attribute, so an int that was never set goes out as 0,
	 * which matches none of the enum codes below.
	 */
	@XmlAttribute
	@Property
	private String userId;
	@XmlAttribute
	@Property
	private String userStoreId;
	@XmlAttribute
	@Property
	private String userUUID;
	@XmlAttribute
	@Property
	private int bioVendor;	// [1=NEC, 2=I2R]
	@XmlAttribute
	@Property
	private int bioType;		// [1=FingerPrint, 2=Iris, 3=Face, 4=Voice]
	@XmlAttribute
	@Property
	private String bioLabel;
	@XmlAttribute
	@Property
	private int threshold;
	@XmlAttribute
	@Property
	private String template;
	@XmlAttribute
	@Property
	private int status;		// [1=Active, 2=Inactive]
	@XmlAttribute
	@Property
	private String vendorClass;
	
	/**
	 * JAXB needs this no-arg constructor to create instances when unmarshalling.
	 */
	public BiometricTO() {
		super();
	}
	
	/**
	 * Leaves userId, userStoreId and vendorClass null; callers set them through the setters when
	 * they are needed.
	 */
	public BiometricTO(String userUUID, int bioVendor, int bioType, String bioLabel, int threshold, String template, int status) {
		this.userUUID = userUUID;
		this.bioVendor = bioVendor;
		this.bioType = bioType;
		this.bioLabel = bioLabel;
		this.threshold = threshold;
		this.template = template;
		this.status = status;
	}
	
	/**
	 * Leaves threshold and status at 0, so BiometricDataStatusEnum.findByType(getStatus()) returns
	 * null for such an object until setStatus is called.
	 */
	public BiometricTO(String userUUID, int bioVendor, int bioType, String bioLabel, String template) {
		super();
		this.userUUID = userUUID;
		this.bioVendor = bioVendor;
		this.bioType = bioType;
		this.bioLabel = bioLabel;
		this.template = template;
	}

	public int getBioVendor() {
		return bioVendor;
	}
	public void setBioVendor(int bioVendor) {
		this.bioVendor = bioVendor;
	}
	public int getBioType() {
		return bioType;
	}
	public void setBioType(int bioType) {
		this.bioType = bioType;
	}
	public String getBioLabel() {
		return bioLabel;
	}
	public void setBioLabel(String bioLabel) {
		this.bioLabel = bioLabel;
	}
	public int getThreshold() {
		return threshold;
	}
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getUserUUID() {
		return userUUID;
	}
	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserStoreId() {
		return userStoreId;
	}
	public void setUserStoreId(String userStoreId) {
		this.userStoreId = userStoreId;
	}
	
	public void setVendorClass(String vendorClass) {
		this.vendorClass = vendorClass;
	}
	
	public String getVendorClass() {
		return vendorClass;
	}
	
	public static enum BiometricDataStatusEnum {
		Active(1)
		, Inactive(2)
		;
		
		private final int statusType;
		private BiometricDataStatusEnum(int statusType) {
			this.statusType = statusType;
		}
		
		public int getStatusType() {
			return statusType;
		}
		
		/**
		 * Scans both constants. For example, findByType(2) gives Inactive and findByType(0) gives
		 * null, so callers must handle null.
		 */
		public static BiometricDataStatusEnum findByType(int type) {
			for (BiometricDataStatusEnum value : BiometricDataStatusEnum.values()) {
				if (value.getStatusType() == type) {
					return value;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Each constant links a vendor and a biometric type to a handler class name. Both lookups walk
	 * values() in declaration order and return the first match or null.
	 */
	public static enum BiometricHandlerEnum {
		;
		
		private final BiometricVendorEnum vendor;
		private final BiometricTypeEnum type;
		private final String handlerClassName;
		private BiometricHandlerEnum(BiometricVendorEnum vendor, BiometricTypeEnum type, String handlerClassName) {
			this.vendor = vendor;
			this.type = type;
			this.handlerClassName = handlerClassName;
		}
		
		public BiometricVendorEnum getVendor() {
			return vendor;
		}
		public BiometricTypeEnum getType() {
			return type;
		}
		public String getHandlerClassName() {
			return handlerClassName;
		}

		/**
		 * Matching is exact and case-sensitive through String.equals; the result is null when no
		 * constant carries that name.
		 */
		public static BiometricHandlerEnum findByHandlerClassName(String handlerClassName) {
			for (BiometricHandlerEnum value : BiometricHandlerEnum.values()) {
				if (handlerClassName.equals(value.getHandlerClassName())) {
					return value;
				}
			}
			return null;
		}
		
		/**
		 * Compares the raw vendorCode with each constant's vendor id and typeCode with its type
		 * number. This lets the ints from getBioVendor and getBioType be passed in unchanged. Both
		 * must match for a constant to be returned.
		 */
		public static BiometricHandlerEnum findByVendorCodeAndTypeCode(int vendorCode, int typeCode) {
			for (BiometricHandlerEnum value : BiometricHandlerEnum.values()) {
				if (vendorCode == value.getVendor().getId() && typeCode == value.getType().getType()) {
					return value;
				}
			}
			return null;
		}

	}
	
	public static enum BiometricVendorEnum {
		NEC(1)
		, I2R(2)
		;
		
		private final int id;
		private BiometricVendorEnum(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Any id with no constant, such as 0 or 3, yields null.
		 */
		public static BiometricVendorEnum findById(int id) {
			for (BiometricVendorEnum value : BiometricVendorEnum.values()) {
				if (value.getId() == id) {
					return value;
				}
			}
			return null;
		}
		
	}
	
	public static enum BiometricTypeEnum {
		FingerPrint(1)
		, Iris(2)	//홍채
		, Face(3)
		, Voice(4)	//음성
		;
		
		private final int type;
		private BiometricTypeEnum(int type) {
			this.type = type;
		}
		
		public int getType() {
			return type;
		}
		
		/**
		 * For example, findByType(3) returns Face; any value outside 1 to 4 returns null.
		 */
		public static BiometricTypeEnum findByType(int type) {
			for (BiometricTypeEnum value : BiometricTypeEnum.values()) {
				if (value.getType() == type) {
					return value;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Only the user id, type, vendor and label appear in the text; the template, threshold, status
	 * and the other identifiers are left out.
	 */
	@Override
	public String toString() {
		return "BiometricTO{" +
				"userdid:" + userId +
				" type:" + bioType +
				" vendor:" + bioVendor +
				" label:" + bioLabel +
				"}";
	}
}
