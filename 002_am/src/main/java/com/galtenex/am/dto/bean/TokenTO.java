/*
 * Transfer object for a token built on BaseObjectTO. Several values live as typed attributes in
 * the base object rather than in fields, and the id string encodes vendor and serial number. The
 * nested Id class parses an id into vendor and serial, lets one part change, and rebuilds the id,
 * so setVendor and setSerialNum rewrite the whole id through setId. The segment UUID is stored as
 * the base object's parent UUID.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class TokenTO extends BaseObjectTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	@Property
	private String batchUUID;

	/**
	 * Each map is one property set; isThresholdExceeded reads its appId and thresholdExceeded
	 * keys.
	 */
	@Property(type = ArrayList.class, entryType = HashMap.class)
	private List<Map<String, String>> properties = new ArrayList<Map<String, String>>();

	/**
	 * A set, so a group UUID added twice is kept once.
	 */
	@Property(type = HashSet.class, entryType = String.class)
    private Set<String> groupUUIDs = new HashSet<String>();

    // the list of status history objects
	@Property(type = ArrayList.class, entryType = StatusHistoryTO.class)
	private List<StatusHistoryTO> statusHistories = new ArrayList<StatusHistoryTO>();

	/**
	 * Transient, so Java serialization skips it and it is null after deserializing.
	 */
	private transient byte[] securityData;

    @Property
    private String batchId;

    private String segmentId;
    private String batchName;

    public void setSecurityData(byte[] data) {
		securityData = data;
	}

	public byte[] getSecurityData() {
		return securityData;
	}

    public String getBatchId() {
        return batchId;
    }

    public void set_BatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void set_SegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void set_BatchName(String batchName) {
        this.batchName = batchName;
    }

	public String getBatchUUID() {
		return batchUUID;
	}

	public void setBatchUUID(String batchUUID) {
		this.batchUUID = batchUUID;
	}

	/**
	 * Stored in the base object as an unencrypted TIMESTAMP attribute named _LastAssignedTime; the
	 * XML attribute is taken from this getter.
	 */
	@XmlAttribute
	public Date getLastAssignedTime() {
		return this.getAttributeDateValue("_LastAssignedTime");
	}

	public void setLastAssignedTime(Date lastAssignedTime) {
		this.setAttributeValue("_LastAssignedTime", lastAssignedTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
	}

	@XmlAttribute
	public String getLastAssignee() {
		return this.getAttributeStringValue("_LastAssignee");
	}

	public void setLastAssignee(String lastAssignee) {
		this.setAttributeValue("_LastAssignee", lastAssignee, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
	}

	@XmlAttribute
	public String getModel() {
		return this.getAttributeStringValue("_Model");
	}

	public void setModel(String model) {
		this.setAttributeValue("_Model", model, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
	}

	/**
	 * Parsed fresh from the current id on every call; for example, id "ABC-123" gives "123".
	 */
	@XmlAttribute
	public String getSerialNum() {
		return new Id(this).getSerialNum();
	}

	public void setSerialNum(String serialNum) {
		// Keeps the current vendor and replaces only the serial part; for example, id "ABC-1" with
		// serial "9" becomes "ABC-9".
		Id id = new Id(this);
		id.setSerialNum(serialNum);
		this.setId(id.toId());
	}

	// Token id has the form "<vendor>-<serial number>", the vendor part being optional
	public static class Id {
		String vendor;
		String sno;
		/**
		 * Parses the given token's current id; a null id leaves both parts null.
		 */
		Id(TokenTO token) {
			this(token.getId());
		}
		public Id(String tokenId) {
			if(tokenId == null) return;
			// A limit of 2 splits only at the first hyphen. "ABC-12-34" gives vendor "ABC" and
			// serial "12-34", and "1234" gives no vendor. A leading hyphen gives an empty vendor.
			String[] parts = tokenId.split("-", 2);
			if(parts.length > 1) {
				vendor = parts[0];
				sno = parts[1];
			} else {
				sno = parts[0];
			}
		}
		public String getVendor() {
			return vendor;
		}
		void setVendor(String vendor) {
			this.vendor = vendor;
		}
		public String getSerialNum() {
			return sno;
		}
		void setSerialNum(String serialNum) {
			sno = serialNum;
		}
		/**
		 * A null or empty vendor is left out, so the id gets no leading hyphen.
		 */
		String toId() {
			if(vendor != null && vendor.length() > 0)
				return vendor + '-' + sno;
			else
				return sno;
		}
	}

	@XmlAttribute
	public String getVendor() {
		return new Id(this).getVendor();
	}
	/**
	 * Keeps the serial part and replaces the vendor; passing null or "" removes the vendor prefix
	 * from the id.
	 */
	public void setVendor(String vendor) {
		Id id = new Id(this);
		id.setVendor(vendor);
		this.setId(id.toId());
	}
	/**
	 * Uses the unprefixed attribute name StartTime, unlike the underscore-prefixed names above.
	 */
	public Date getStartTime() {
		return this.getAttributeDateValue("StartTime");
	}

	public void setStartTime(Date startTime) {
		this.setAttributeValue("StartTime", startTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
	}

	public Date getEndTime() {
		return this.getAttributeDateValue("EndTime");
	}

	public void setEndTime(Date endTime) {
		this.setAttributeValue("EndTime", endTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
	}

	public List<Map<String, String>> getProperties() {
		return properties;
	}

	public void setProperties(List<Map<String, String>> properties) {
		this.properties = properties;
	}

	/**
	 * Reads the base object's parent UUID, as there is no separate segment UUID field.
	 */
	public String getSegmentUUID() {
		return this.getParentUUID();
	}

	public void setSegmentUUID(String segmentUUID) {
		this.setParentUUID(segmentUUID);
	}

	public Set<String> getTokenGroupUUIDs() {
		return groupUUIDs;
	}

	public TokenTO(){
	}

	/**
	 * Copies the base object through the superclass constructor, then adds each group UUID;
	 * duplicates collapse, and a null collection leaves the set empty.
	 */
	public TokenTO(BaseObjectTO bto, Collection<String> tokenGroupUUIDs) {
		super(bto);
		if(tokenGroupUUIDs != null) {
			for(String groupUUID:tokenGroupUUIDs)
				groupUUIDs.add(groupUUID);
		}
	}

	/**
	 * Walks the property maps in order and returns the thresholdExceeded flag of the first map
	 * whose appId equals id, or of the very first map when id is null. A missing value, or any
	 * value other than "true" in any case, parses as false. No match also returns false.
	 */
	public boolean isThresholdExceeded(String id, Map<String, String> params) {
		List<Map<String, String>> propertyList = this.getProperties();
        for (Map<String, String> property : propertyList) {
            if (id == null || id.equals(property.get("appId"))) {
                return Boolean.parseBoolean(property.get("thresholdExceeded"));
            }
        }

        return false;
	}

	public List<StatusHistoryTO> getStatusHistories() {
		return statusHistories;
	}

	public void setStatusHistories(List<StatusHistoryTO> statusHistories) {
		this.statusHistories = statusHistories;
	}

}
