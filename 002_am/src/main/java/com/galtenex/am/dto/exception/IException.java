package com.galtenex.am.dto.exception;

import java.util.List;

/**
 * Common contract of the AM exceptions.
 */
public interface IException {
  /**
   * Exception classification code.
   * @return numeric exception code
   */
  public int getCode();

  public String getMessageLabel();
  public void setMessageLabel(String msg);

  public List<String> getMessageArgs();
  public void setMessageArgs(List<String> args);

  /**
   * Takes the stack trace as text, unlike Throwable's own setStackTrace, which takes an array of
   * elements.
   */
  public void setStackTrace(String s);

  public String getMessage();

  /**
   * The extended code and message carry detail beyond the classification code from getCode.
   */
  public int getExtendedCode();
  public void setExtendedCode(int excode);

  public String getExtendedMessage();
  public void setExtendedMessage(String extdMsg);
  
  /**
   * Builds the object that goes into the extra fields of a SOAP fault.
   */
  public Object toSoapExtraFieldBean();
}
