package com.galtenex.am.dto.bean;

/**
 * This data object represents a set of data key infos.
 */
public class KeyInfoSetTO extends BaseObjectTO {

  private static final long serialVersionUID = 1L;
  
  public KeyInfoSetTO() {
    super();
  }

  public KeyInfoSetTO(BaseObjectTO to) {
    super(to);
  }
  
  public String getKeyProviderId() {
    // Reads the "KeyProviderId" attribute through the base getter with default, so an unset value
    // falls back to that default.
    return getAttributeStringValueWithDefault("KeyProviderId");
  }

  public void setKeyProviderId(String keyProviderId) {
    setAttributeValue("KeyProviderId", keyProviderId);
  }
}
