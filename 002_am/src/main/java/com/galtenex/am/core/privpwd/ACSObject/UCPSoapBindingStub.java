/*
 * Sends each UCP operation through invoke, which reads the endpoint from the stub's property map,
 * builds the request, and opens a new SOAP connection for that call alone, closing it afterwards.
 * The two public operations differ only in the operation name and in the parallel arrays of part
 * names and values they pass; these arrays must have the same length and order. The property map
 * accepts any name, but invoke reads only ENDPOINT_ADDRESS_PROPERTY, which must hold a String.
 */
package com.galtenex.am.core.privpwd.ACSObject;

/**
 * SOAP stub of the UCP port: each call is sent as a document/literal SOAP 1.1 request (the
 * operation element wrapping one element per argument) to the endpoint address property, and the
 * status element of the response is read back. A SOAP fault or a transport failure is thrown as
 * RemoteException.
 */
public class UCPSoapBindingStub implements UCP, javax.xml.rpc.Stub {
  private final String namespace;
  private final java.util.Map<String, Object> properties = new java.util.HashMap<String, Object>();

  public UCPSoapBindingStub(String namespace) {
    this.namespace = namespace;
  }

  public void _setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Object _getProperty(String name) {
    return properties.get(name);
  }

  public java.util.Iterator _getPropertyNames() {
    return properties.keySet().iterator();
  }

  public ResponseType authenticateUser(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException {
    return invoke("authenticateUser", new String[] { "username", "password" }, new String[] { username, password });
  }

  public ResponseType changeUserPass(java.lang.String username, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException {
    return invoke("changeUserPass", new String[] { "username", "oldPassword", "newPassword" },
        new String[] { username, oldPassword, newPassword });
  }

  private ResponseType invoke(String operation, String[] partNames, String[] values) throws java.rmi.RemoteException {
    // Without the address property no request is built; a non-String value there would fail this
    // cast with ClassCastException.
    String address = (String) _getProperty(ENDPOINT_ADDRESS_PROPERTY);
    if (address == null) {
      throw new java.rmi.RemoteException("No endpoint address set for operation " + operation);
    }
    javax.xml.soap.SOAPConnection connection = null;
    try {
      javax.xml.soap.SOAPMessage request = javax.xml.soap.MessageFactory.newInstance().createMessage();
      request.getMimeHeaders().addHeader("SOAPAction", "\"\"");
      // Elements are created in the stub's namespace under the ucp prefix, for example
      // ucp:authenticateUser holding ucp:username and ucp:password.
      javax.xml.soap.SOAPBodyElement call = request.getSOAPBody().addBodyElement(new javax.xml.namespace.QName(namespace, operation, "ucp"));
      for (int i = 0; i < partNames.length; i++) {
        javax.xml.soap.SOAPElement part = call.addChildElement(new javax.xml.namespace.QName(namespace, partNames[i], "ucp"));
        // A null argument still sends its element, just with no text.
        if (values[i] != null) {
          part.addTextNode(values[i]);
        }
      }
      request.saveChanges();

      connection = javax.xml.soap.SOAPConnectionFactory.newInstance().createConnection();
      javax.xml.soap.SOAPMessage response = connection.call(request, address);
      javax.xml.soap.SOAPBody body = response.getSOAPBody();
      if (body.hasFault()) {
        throw new java.rmi.RemoteException("UCP " + operation + " fault: " + body.getFault().getFaultString());
      }
      // Finds status elements by local name in any namespace anywhere in the body, and uses the
      // first in document order.
      org.w3c.dom.NodeList statuses = body.getElementsByTagNameNS("*", "status");
      if (statuses.getLength() == 0) {
        throw new java.rmi.RemoteException("UCP " + operation + " response has no status");
      }
      String status = statuses.item(0).getTextContent().trim();
      // The trimmed text must match a constant name exactly, so " success " gives success while
      // "Success" ends in the unknown-status exception.
      for (StatusCodeType type : StatusCodeType.values()) {
        if (type.name().equals(status)) {
          return new ResponseType(type);
        }
      }
      throw new java.rmi.RemoteException("UCP " + operation + " response has an unknown status: " + status);
    }
    catch (javax.xml.soap.SOAPException e) {
      throw new java.rmi.RemoteException("UCP " + operation + " failed", e);
    }
    finally {
      // A failure while closing is swallowed, so it cannot replace the response or an exception
      // already under way.
      if (connection != null) {
        try {
          connection.close();
        }
        catch (javax.xml.soap.SOAPException e) {
        }
      }
    }
  }
}
