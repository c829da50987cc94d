<%-- The error page of SAMLAuthnProcessor (init parameter errorPageUrl): shows why the SAML request
     was not answered. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"%>
<%
    Throwable e = (Throwable) request.getAttribute("exception");
%>
<!DOCTYPE html>
<html>
<head><title>Single sign-on failed</title></head>
<body>
<h1>Single sign-on failed</h1>
<p><%= e == null ? "Unknown error" : StringEscapeUtils.escapeHtml(e.getMessage() != null ? e.getMessage() : e.getClass().getName()) %></p>
</body>
</html>
