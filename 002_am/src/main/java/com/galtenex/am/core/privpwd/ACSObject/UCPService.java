/*
 * JAX-RPC service contract that yields UCP stubs, either at its configured address or at a given
 * URL.
 */
package com.galtenex.am.core.privpwd.ACSObject;

public interface UCPService extends javax.xml.rpc.Service {
  public String getUCPAddress();

  public UCP getUCP() throws javax.xml.rpc.ServiceException;

  public UCP getUCP(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
