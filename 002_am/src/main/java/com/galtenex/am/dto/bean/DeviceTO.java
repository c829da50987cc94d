package com.galtenex.am.dto.bean;

/**
 * The {@link BaseObjectTO} representing a Device.
 */
public class DeviceTO extends BaseObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the base object's state through the superclass copy constructor.
     */
    public DeviceTO() {}

    public DeviceTO(BaseObjectTO to) {
        super(to);
    }

    /**
     * Get the string value of Device attribute "DeviceVendor".
     */
    public String getDeviceVendor() {
        return getAttributeStringValue("DeviceVendor");
    }

    /**
     * Get the string value of Device attribute "DeviceType".
     * If not exists, then return default value.
     */
    public String getDeviceType() {
        // Unlike the vendor and model getters, this one falls back to a default when the attribute
        // is missing.
        return getAttributeStringValueWithDefault("DeviceType");
    }

    /**
     * Get the string value of Device attribute "DeviceModel".
     */
    public String getDeviceModel() {
        return getAttributeStringValue("DeviceModel");
    }

}
