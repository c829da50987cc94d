/*
 * Hands out UCP stubs for a configurable endpoint. The address is kept as a string in UCP_address;
 * getUCP() parses it into a URL and passes it to getUCP(URL), which builds a fresh stub on each
 * call and copies the address into that stub's endpoint address property. So setUCPEndpointAddress
 * must come before getUCP to take effect, and stubs already handed out keep the address they were
 * given. The javax.xml.rpc.Service lookups (getPort by interface or by port name, getServiceName
 * and getPorts) all resolve to that single port. No WSDL location is known, and the type mapping
 * and handler registries throw UnsupportedOperationException rather than ServiceException.
 */
package com.galtenex.am.core.privpwd.ACSObject;

/**
 * Locates the UCP port: gives a SOAP stub for the default address or an explicit one. Only the
 * generated port is served; dynamic calls (javax.xml.rpc.Call) are not supported.
 */
public class UCPServiceLocator implements UCPService {

  /** Namespace of the UCP service, its operations and their parts. */
  public static final String NAMESPACE = "urn:UCP";

  /**
   * These qualified names are reported by getServiceName and getPorts and matched by
   * getPort(QName, Class); both share the urn:UCP namespace.
   */
  private static final javax.xml.namespace.QName SERVICE_NAME = new javax.xml.namespace.QName(NAMESPACE, "UCPService");
  private static final javax.xml.namespace.QName PORT_NAME = new javax.xml.namespace.QName(NAMESPACE, "UCP");

  /** Default address of the UCP port; callers normally give the address of their ACS. */
  private String UCP_address = "https://localhost/PI/services/UCP";

  public UCPServiceLocator() {
  }

  public String getUCPAddress() {
    return UCP_address;
  }

  public void setUCPEndpointAddress(String address) {
    UCP_address = address;
  }

  public UCP getUCP() throws javax.xml.rpc.ServiceException {
    java.net.URL endpoint;
    try {
      endpoint = new java.net.URL(UCP_address);
    }
    catch (java.net.MalformedURLException e) {
      // An address that is not a valid URL surfaces as a ServiceException wrapping the
      // MalformedURLException.
      throw new javax.xml.rpc.ServiceException(e);
    }
    return getUCP(endpoint);
  }

  public UCP getUCP(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
    // The stub gets the namespace constant, which it uses for the operation and part elements of
    // every request.
    UCPSoapBindingStub stub = new UCPSoapBindingStub(NAMESPACE);
    stub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, portAddress.toString());
    return stub;
  }

  public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
    // Accepts UCP itself or any interface extending it; any other interface ends in a
    // ServiceException naming it.
    if (UCP.class.isAssignableFrom(serviceEndpointInterface)) {
      return getUCP();
    }
    throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  "
        + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
  }

  public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
    // A null port name is treated as the single UCP port, and any name other than PORT_NAME is
    // rejected.
    if (portName == null || PORT_NAME.equals(portName)) {
      return getPort(serviceEndpointInterface);
    }
    throw new javax.xml.rpc.ServiceException("Unknown port: " + portName);
  }

  public javax.xml.namespace.QName getServiceName() {
    return SERVICE_NAME;
  }

  public java.util.Iterator getPorts() {
    return java.util.Collections.singleton(PORT_NAME).iterator();
  }

  public java.net.URL getWSDLDocumentLocation() {
    // Returns null because the locator holds no WSDL; the stub builds its messages without one.
    return null;
  }

  public javax.xml.rpc.Call[] getCalls(javax.xml.namespace.QName portName) throws javax.xml.rpc.ServiceException {
    throw new javax.xml.rpc.ServiceException("Dynamic calls are not supported");
  }

  public javax.xml.rpc.Call createCall(javax.xml.namespace.QName portName) throws javax.xml.rpc.ServiceException {
    throw new javax.xml.rpc.ServiceException("Dynamic calls are not supported");
  }

  public javax.xml.rpc.Call createCall(javax.xml.namespace.QName portName, javax.xml.namespace.QName operationName) throws javax.xml.rpc.ServiceException {
    throw new javax.xml.rpc.ServiceException("Dynamic calls are not supported");
  }

  public javax.xml.rpc.Call createCall(javax.xml.namespace.QName portName, String operationName) throws javax.xml.rpc.ServiceException {
    throw new javax.xml.rpc.ServiceException("Dynamic calls are not supported");
  }

  public javax.xml.rpc.Call createCall() throws javax.xml.rpc.ServiceException {
    throw new javax.xml.rpc.ServiceException("Dynamic calls are not supported");
  }

  public javax.xml.rpc.encoding.TypeMappingRegistry getTypeMappingRegistry() {
    throw new UnsupportedOperationException("Type mappings are not configurable");
  }

  public javax.xml.rpc.handler.HandlerRegistry getHandlerRegistry() {
    throw new UnsupportedOperationException("Handlers are not configurable");
  }
}
