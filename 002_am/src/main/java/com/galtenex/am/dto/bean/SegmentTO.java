/*
 * Extends the base object with two multi-valued string attributes that hold time and location
 * restriction UUIDs. Both are stored unencrypted. Also provides a shared placeholder segment and
 * its Identity, whose id and UUID are both a fixed marker string.
 */
package com.galtenex.am.dto.bean;

public class SegmentTO extends BaseObjectTO
{
	private static final long serialVersionUID = 1L;

	public SegmentTO()
	{
	}

	public SegmentTO(BaseObjectTO bto)
	{
		super(bto);
	}

	public String[] getTimeRestrictionUUIDs()
	{
		return getAttributeStringMultiValues("_timeRestrictions");
	}

	public void setTimeRestrictionUUIDs(String[] uuids)
	{
		setAttributeValue("_timeRestrictions", uuids, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO);
	}

	public String[] getLocationRestrictionUUIDs()
	{
		return getAttributeStringMultiValues("_locationRestrictions");
	}

	public void setLocationRestrictionUUIDs(String[] uuids)
	{
		setAttributeValue("_locationRestrictions", uuids, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO);
	}

    public static final String CURRENT_USER_SEGMENT_UUID = "$_CURRENT_USER_SEGMENT_$";
    public static final SegmentTO CURRENT_USER_SEGMENT = new SegmentTO();
    static {
	    CURRENT_USER_SEGMENT.setObjectClass(EnumConstant.ObjectClass.Segment);
	    CURRENT_USER_SEGMENT.setId(CURRENT_USER_SEGMENT_UUID);
	    CURRENT_USER_SEGMENT.setUUID(CURRENT_USER_SEGMENT_UUID);
    }
    public static final Identity CURRENT_USER_SEGMENT_IDENTITY = new Identity(CURRENT_USER_SEGMENT);
}
