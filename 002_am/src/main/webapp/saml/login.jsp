<%-- The login page of SAMLAuthnProcessor (init parameter loginPageUrl): logs the user in against
     this server, keeps the session token in the session cookie the servlet reads (WSASID) and goes
     back to the SAML request. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="org.apache.commons.lang.StringEscapeUtils, com.galtenex.am.dto.bean.AuthResultTO, com.galtenex.am.server.service.AuthenticationService"%>
<%
    request.setCharacterEncoding("UTF-8");
    String userId = request.getParameter("userId");
    String message = null;
    if (userId != null && "POST".equals(request.getMethod())) {
        try {
            AuthResultTO rs = new AuthenticationService().loginEx2(null, userId, request.getParameter("password"), null,
                    new java.util.HashMap<String, String>(), null);
            if (rs.getSession().isAuthenticated()) {
                String token = rs.getSession().getSessionToken();
                session.setAttribute("WSASID", token);
                Cookie cookie = new Cookie("WSASID", token);
                cookie.setPath(request.getContextPath().length() > 0 ? request.getContextPath() : "/");
                cookie.setHttpOnly(true);
                response.addCookie(cookie);
                request.getRequestDispatcher("/SAMLAuthnProcessor").forward(request, response);
                return;
            }
            message = "Further authentication is required";
        } catch (RuntimeException e) {
            message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }
    String[] fields = { "SAMLRequest", "RelayState", "SPId" };
%>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in<%= request.getAttribute("SPName") != null ? " to " + StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("SPName"))) : "" %></h1>
<% if (message != null) { %><p class="error"><%= StringEscapeUtils.escapeHtml(message) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/saml/login.jsp">
<% for (String f : fields) {
       Object v = request.getAttribute(f) != null ? request.getAttribute(f) : request.getParameter(f);
       if (v != null) { %>
  <input type="hidden" name="<%= f %>" value="<%= StringEscapeUtils.escapeHtml(v.toString()) %>"/>
<%     }
   } %>
  <p><label>User ID <input type="text" name="userId" value="<%= userId != null ? StringEscapeUtils.escapeHtml(userId) : "" %>"/></label></p>
  <p><label>Password <input type="password" name="password"/></label></p>
  <p><input type="submit" value="Sign in"/></p>
</form>
</body>
</html>
