<%-- The SAML response handler of SAMLAuthnProcessor (init parameter samlResponseHandlerUrl): posts
     the signed SAML response and the RelayState to the service provider's assertion consumer URL. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"%>
<%
    String relayState = (String) request.getAttribute("RelayState");
%>
<!DOCTYPE html>
<html>
<head><title>Signing in</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("ACSUrl")) %>">
  <input type="hidden" name="SAMLResponse" value="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("SAMLResponseBase64Encoded")) %>"/>
<% if (relayState != null) { %>
  <input type="hidden" name="RelayState" value="<%= StringEscapeUtils.escapeHtml(relayState) %>"/>
<% } %>
  <noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
