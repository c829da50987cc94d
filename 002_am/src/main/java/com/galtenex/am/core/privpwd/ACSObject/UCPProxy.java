/*
 * Wraps a UCP stub obtained from UCPServiceLocator and creates it lazily. It keeps the endpoint
 * address here in step with the stub's JAX-RPC endpoint property.
 */
package com.galtenex.am.core.privpwd.ACSObject;

public class UCPProxy implements UCP {
  /**
   * Holds the address the caller gave, which is pushed onto the stub. When the caller gave none,
   * it holds the address read back from the stub after creation.
   */
  private String _endpoint = null;
  private UCP uCP = null;
  
  public UCPProxy() {
    _initUCPProxy();
  }
  
  public UCPProxy(String endpoint) {
    _endpoint = endpoint;
    _initUCPProxy();
  }
  
  private void _initUCPProxy() {
    try {
      uCP = (new UCPServiceLocator()).getUCP();
      if (uCP != null) {
        // With an endpoint already set, that endpoint overrides the stub's address; without one,
        // the stub's default address is copied back into _endpoint.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)uCP)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)uCP)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    // A later address change reaches the stub only if the stub already exists; otherwise it is
    // applied when the stub is next created.
    if (uCP != null)
      ((javax.xml.rpc.Stub)uCP)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public UCP getUCP() {
    if (uCP == null)
      _initUCPProxy();
    return uCP;
  }
  
  /**
   * Each call first rebuilds the stub if an earlier creation left it null, then forwards the
   * arguments unchanged.
   */
  public ResponseType authenticateUser(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException{
    if (uCP == null)
      _initUCPProxy();
    return uCP.authenticateUser(username, password);
  }
  
  public ResponseType changeUserPass(java.lang.String username, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException{
    if (uCP == null)
      _initUCPProxy();
    return uCP.changeUserPass(username, oldPassword, newPassword);
  }
  
  
}
