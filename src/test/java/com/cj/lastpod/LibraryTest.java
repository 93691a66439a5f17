/*
 * Exercises LastPod.service, the static Util helpers and GetPost against FeedServer instances on
 * loopback. A JUnit temporary folder receives any files written to disk. Most tests stop their
 * servers in a finally block, so ports are released even when an assertion fails.
 */
package com.cj.lastpod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The bytes include values above 127 and a newline, so the byte-exact comparisons catch any
	 * text conversion of the data.
	 */
	private static final byte[] AUDIO = { 0, 1, 2, ( byte ) 200, ( byte ) 255, 10 };

	private String service( String url )
	{
		// The input is a raw Hashtable keyed by the LastPodInterface constants, and the timeout is
		// given as the string "5". The second argument to service is null.
		Hashtable in = new Hashtable();
		in.put( LastPodInterface.RSSURL, url );
		in.put( LastPodInterface.TIMEOUT, "5" );
		return ( LastPod.service( in, null ) );
	}

	@Test
	public void serviceGivesTheFirstEnclosureOrNull() throws Exception
	{
		FeedServer two = new FeedServer( "text/xml", FeedServer.feed( "http://h/1.mp3", "http://h/2.mp3" ) );
		FeedServer none = new FeedServer( "text/xml", FeedServer.feed() );
		try
		{
			assertEquals( "http://h/1.mp3", service( two.url( "/feed.xml" ) ) );
			// A feed with no items yields null, not an empty string.
			assertNull( service( none.url( "/feed.xml" ) ) );
		}
		finally
		{
			two.stop();
			none.stop();
		}
	}

	@Test
	public void serviceDecodesTheFeedsCharset() throws Exception
	{
		FeedServer utf8 = new FeedServer( "text/xml", FeedServer.feed( "http://h/caf\u00e9.mp3" ) );
		// Rewrites the XML declaration's encoding to windows-1251 and encodes the bytes the same
		// way. The Content-Type carries no charset, so the Cyrillic name comes back intact only if
		// the declared encoding is honoured.
		FeedServer cp1251 = new FeedServer( "text/xml",
			FeedServer.feed( "http://h/\u044d\u0444\u0438\u0440.mp3" ).replace( "UTF-8", "windows-1251" ).getBytes( "windows-1251" ) );
		try
		{
			assertEquals( "http://h/caf\u00e9.mp3", service( utf8.url( "/feed.xml" ) ) );
			assertEquals( "http://h/\u044d\u0444\u0438\u0440.mp3", service( cp1251.url( "/feed.xml" ) ) );
		}
		finally
		{
			utf8.stop();
			cp1251.stop();
		}
	}

	@Test
	public void getFeedTrimsTheTextAndGivesNullOnFailure() throws Exception
	{
		FeedServer s = new FeedServer( "text/xml", "  \n<rss/>\n " );
		String url = s.url( "/feed.xml" );
		// Surrounding whitespace and newlines are trimmed from the fetched text.
		assertEquals( "<rss/>", Util.getFeed( url, null, null, 5 ) );
		s.stop();
		// The server is stopped, so the fetch fails and getFeed returns null instead of throwing.
		assertNull( Util.getFeed( url, null, null, 5 ) );
	}

	@Test
	public void getUrlsGivesAtMostNInOrderOutsideImages()
	{
		String xml = "<rss><channel><image><enclosure url=\"http://h/logo\"/></image>"
			+ "<item><enclosure url=\"http://h/1.mp3\"/></item><item><enclosure url=\"http://h/2.mp3\"/></item>"
			+ "<item><enclosure url=\"http://h/3.mp3\"/></item></channel></rss>";
		// The enclosure inside image is skipped, and the limit of 2 drops the third item. An item
		// without an enclosure gives null, not an empty array.
		assertArrayEquals( new Object[] { "http://h/1.mp3", "http://h/2.mp3" }, Util.getUrls( xml, 2, null ) );
		assertNull( Util.getUrls( "<rss><channel><item/></channel></rss>", 5, null ) );
	}

	@Test
	public void saveFileThenDeleteFile() throws Exception
	{
		FeedServer s = new FeedServer( "audio/mpeg", AUDIO );
		try
		{
			String prefix = folder.getRoot().getPath() + File.separator + "ep";
			String name = Util.saveFile( s.url( "/1.mp3" ), prefix, 0, null );
			// \Q and \E quote the folder path so its separators are not read as regex. The saved
			// name is the prefix, then digits, then .mp3.
			assertTrue( name.matches( "\\Q" + prefix + "\\E\\d+\\.mp3" ) );
			assertArrayEquals( AUDIO, Files.readAllBytes( new File( name ).toPath() ) );
			assertTrue( Util.deleteFile( name ) );
			assertFalse( new File( name ).exists() );
		}
		finally
		{
			s.stop();
		}
	}

	@Test
	public void saveFileLeavesNoPartialFileWhenTheTransferBreaks() throws Exception
	{
		// Sends one chunk of a chunked response, then closes the connection.
		final ServerSocket server = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
		// Reads the request headers up to the blank line, then sends one 6-byte chunk and closes
		// without the terminating zero-length chunk, so the transfer ends early.
		new Thread( () ->
		{
			try ( Socket c = server.accept() )
			{
				BufferedReader request = new BufferedReader( new InputStreamReader( c.getInputStream() ) );
				while ( request.readLine().length() > 0 );
				c.getOutputStream().write( "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\nabcdef\r\n".getBytes( "US-ASCII" ) );
			}
			catch ( Exception E )
			{
			}
		} ).start();
		String prefix = folder.getRoot().getPath() + File.separator + "ep";
		// Expects null for the broken download and, below, an empty folder, so no partial file is
		// left.
		assertNull( Util.saveFile( "http://127.0.0.1:" + server.getLocalPort() + "/1.mp3", prefix, 0, null ) );
		server.close();
		assertEquals( 0, folder.getRoot().list().length );
	}

	@Test
	public void writeFileCopiesIntoTheCallersStream() throws Exception
	{
		FeedServer s = new FeedServer( "audio/mpeg", AUDIO );
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Copies the downloaded bytes into the caller's stream unchanged.
		Util.writeFile( s.url( "/1.mp3" ), o, null );
		s.stop();
		assertArrayEquals( AUDIO, o.toByteArray() );
	}

	@Test
	public void decodeStringAndPositiveValue()
	{
		// A + becomes a space and %41 becomes A.
		assertEquals( "a bA", Util.decodeString( "a+b%41" ) );
		assertFalse( Util.positiveValue( null ) );
		assertFalse( Util.positiveValue( "" ) );
		assertFalse( Util.positiveValue( "x" ) );
		// Zero does not count as positive, and neither do null, the empty string or non-numbers.
		assertFalse( Util.positiveValue( "0" ) );
		assertTrue( Util.positiveValue( "7" ) );
	}

	@Test
	public void doActionGetsAndPosts() throws Exception
	{
		FeedServer s = new FeedServer( "text/plain", "answer" );
		try
		{
			GetPost gp = new GetPost( null, null );
			assertEquals( "answer", gp.doAction( "GET", s.url( "/q" ), null, null, null, 5000 ) );
			assertEquals( "GET", s.method );

			Hashtable params = new Hashtable();
			params.put( "name", "a b&c" );
			Hashtable headers = new Hashtable();
			headers.put( "Content-Type", "application/x-www-form-urlencoded" );
			// The lower-case method name is accepted. With params given, they are form-encoded
			// (space to +, & to %26) and the "ignored" body is not sent.
			assertEquals( "answer", gp.doAction( "post", s.url( "/q" ), params, headers, "ignored", 5000 ) );
			assertEquals( "POST", s.method );
			assertEquals( "name=a+b%26c", s.body );
			assertEquals( "application/x-www-form-urlencoded", s.contentType );

			// Without params the string body is sent as is, and Content-Type defaults to
			// text/xml;charset=UTF-8.
			assertEquals( "answer", gp.doAction( "POST", s.url( "/q" ), null, null, "<x/>", 5000 ) );
			assertEquals( "<x/>", s.body );
			assertEquals( "text/xml;charset=UTF-8", s.contentType );
		}
		finally
		{
			s.stop();
		}
	}

	@Test
	public void doActionOnNonTextDataAndWithALocalPath() throws Exception
	{
		FeedServer s = new FeedServer( "audio/mpeg", AUDIO );
		try
		{
			GetPost gp = new GetPost( null, null );
			// A response that is not text comes back as the literal "non-text data".
			assertEquals( "non-text data", gp.doAction( "GET", s.url( "/a/ep.mp3" ), null, null, null, 5000 ) );
			gp.setLocalPath( folder.getRoot().getPath() );
			// With a local path set, the body is saved under the last path segment of the URL,
			// without the query.
			gp.doAction( "GET", s.url( "/a/ep.mp3?x=1" ), null, null, null, 5000 );
			assertArrayEquals( AUDIO, Files.readAllBytes( new File( folder.getRoot(), "ep.mp3" ).toPath() ) );
		}
		finally
		{
			s.stop();
		}
	}

}
