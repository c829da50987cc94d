package com.galtenex.am.core.event;

import com.galtenex.am.server.IServerContext;

/**
 * IAddressTranslator.
 * 
 * Translates the address of a recepient into a valid address.
 */
public interface IAddressTranslator {

  /**
   * Called once, before the first translate call, with the server context of the handler that
   * creates the translator.
   */
  public void initialize(IServerContext ctx);
  
  /**
   * translate the address.
   * 
   * @param address
   * @return null if address cannot be translated, the translated recepient otherwise.
   */
  public String translate(String address);
}
