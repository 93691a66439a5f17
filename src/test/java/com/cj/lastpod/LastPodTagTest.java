/*
 * Starts embedded Tomcat once for the class through Launcher.start(0). Each test fetches index.jsp
 * with an rss query parameter pointing at a FeedServer and checks the HTML the tag wrote there.
 * page() returns the whole response as one string. rss() URL-encodes the feed address so that its
 * own ? and & stay inside the parameter.
 */
package com.cj.lastpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tag in embedded Tomcat, through the launcher and the example page.
 */
public class LastPodTagTest
{
	private static Tomcat tomcat;

	@BeforeClass
	public static void startTomcat() throws Exception
	{
		tomcat = Launcher.start( 0 );
	}

	@AfterClass
	public static void stopTomcat() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	private static String page( String query ) throws Exception
	{
		// getLocalPort gives the port Tomcat actually bound, since it was started on port 0.
		URL url = new URL( "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/index.jsp?" + query );
		InputStream in = url.openStream();
		// The \A delimiter makes next() return the entire stream as one token.
		String s = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next();
		in.close();
		return ( s );
	}

	private static String rss( String url ) throws Exception
	{
		return ( "rss=" + URLEncoder.encode( url, "UTF-8" ) );
	}

	@Test
	public void withoutIdTheEscapedUrlIsWritten() throws Exception
	{
		// In the feed XML the first enclosure's & is written as &amp;, and the span must show it
		// still escaped. The second enclosure must not appear.
		FeedServer s = new FeedServer( "text/xml", FeedServer.feed( "http://h/1.mp3?a=1&amp;b=2", "http://h/2.mp3" ) );
		FeedServer none = new FeedServer( "text/xml", FeedServer.feed() );
		String url = s.url( "/feed.xml" );
		try
		{
			assertTrue( page( rss( url ) ).contains( "<span id=\"plain\">http://h/1.mp3?a=1&amp;b=2</span>" ) );
			// A feed with no items leaves the span empty.
			assertTrue( page( rss( none.url( "/feed.xml" ) ) ).contains( "<span id=\"plain\"></span>" ) );
		}
		finally
		{
			s.stop();
			none.stop();
		}
		// The server is stopped, so the fetch fails and the page still renders, with an empty
		// span.
		assertTrue( page( rss( url ) ).contains( "<span id=\"plain\"></span>" ) );
	}

	@Test
	public void withIdTheRawUrlIsInTheAttributeAndTheVariable() throws Exception
	{
		FeedServer s = new FeedServer( "text/xml", FeedServer.feed( "http://h/1.mp3?a=1&amp;b=2" ) );
		try
		{
			String html = page( rss( s.url( "/feed.xml" ) ) );
			// With an id, both the href and the link text hold the parsed URL with a bare &.
			assertTrue( html.contains( "<a href=\"http://h/1.mp3?a=1&b=2\">http://h/1.mp3?a=1&b=2</a>" ) );
			assertFalse( html.contains( "this body is not written" ) );
		}
		finally
		{
			s.stop();
		}
	}

	@Test
	public void theFeedIsFetchedThroughTheProxyOnlyWhenGiven() throws Exception
	{
		// Acting as the proxy, this server answers any request with a feed. The page can only show
		// its enclosure if the request went through it.
		FeedServer proxy = new FeedServer( "text/xml", FeedServer.feed( "http://h/1.mp3" ) );
		String feed = rss( "http://feeds.example/feed.xml" );
		try
		{
			String port = "" + proxy.server.getAddress().getPort();
			String html = page( feed + "&proxyHost=127.0.0.1&proxyPort=" + port );
			assertTrue( html.contains( "<span id=\"plain\">http://h/1.mp3</span>" ) );
			// A proxied request carries the absolute URL of the feed as its request URI.
			assertEquals( "http://feeds.example/feed.xml", proxy.uri );
			int requests = proxy.requests;
			assertTrue( page( feed ).contains( "<span id=\"plain\"></span>" ) );
			// Without the proxy parameters, the page shows an empty span and the proxy's request
			// count does not change.
			assertEquals( requests, proxy.requests );
		}
		finally
		{
			proxy.stop();
		}
	}

}
