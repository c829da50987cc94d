package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * PIN of a token read from a PIN file (serial number and PIN), with the result and remark of
 * importing it.
 */
public class TokenPinTO implements ITransferObject {
  private static final long serialVersionUID = 1L;

  private String serialNo;
  /**
   * No toString override exists, so printing an instance shows class name and hash code, not this
   * PIN.
   */
  private String pin;
  /**
   * False by default, so an entry never processed reads as not imported.
   */
  private boolean result;
  private String remark;

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public String getPin() {
    return pin;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }

  /**
   * Whether the PIN was imported.
   */
  public boolean getResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }
}
