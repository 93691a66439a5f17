<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="urn:com.cj.lastpod" prefix="pod" %>
<%
	String rss = request.getParameter( "rss" );
	String proxyHost = request.getParameter( "proxyHost" );
	String proxyPort = request.getParameter( "proxyPort" );
%>
<html>
<body>
<form>RSS feed: <input name="rss" size="60"> <input type="submit" value="Show"></form>
<% if ( rss != null ) { %>
<p>First enclosure: <span id="plain"><pod:lastPod rssUrl="<%= rss %>" proxyHost="<%= proxyHost %>" proxyPort="<%= proxyPort %>" timeout="10"/></span></p>
<p>As a link: <pod:lastPod id="enclosure" rssUrl="<%= rss %>" proxyHost="<%= proxyHost %>" proxyPort="<%= proxyPort %>" timeout="10">this body is not written</pod:lastPod><a href="<%= enclosure %>">${enclosure}</a></p>
<% } %>
</body>
</html>
