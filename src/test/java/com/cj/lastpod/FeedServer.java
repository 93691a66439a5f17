/*
 * Runs a JDK HttpServer on a free loopback port that answers every request with status 200 and a
 * fixed body and content type. It records the method, URI, Content-Type header and UTF-8 body of
 * the latest request, and counts requests. Tests build one, point code at url(path), read those
 * fields, then call stop(). feed() builds an RSS 2.0 document with one item per URL.
 */
package com.cj.lastpod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: serves one body with one content type for every path on 127.0.0.1, and keeps the
 * last request it was sent.
 */
public class FeedServer
{
	HttpServer server;
	String method;
	String uri;
	String body;
	String contentType;
	int requests = 0;

	public FeedServer( final String type, final byte[] data ) throws Exception
	{
		// Port 0 lets the system pick a free port, which url() then reads back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", ( HttpExchange e ) ->
		{
			requests++;
			method = e.getRequestMethod();
			uri = e.getRequestURI().toString();
			contentType = e.getRequestHeaders().getFirst( "Content-Type" );
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			InputStream in = e.getRequestBody();
			// Reads the request body to end of stream, so the recorded POST bodies are complete.
			for ( int c; ( c = in.read() ) >= 0; )
				b.write( c );
			body = b.toString( "UTF-8" );
			e.getResponseHeaders().set( "Content-Type", type );
			e.sendResponseHeaders( 200, data.length );
			OutputStream o = e.getResponseBody();
			o.write( data );
			o.close();
		} );
		server.start();
	}

	public FeedServer( String type, String text ) throws Exception
	{
		this( type, text.getBytes( "UTF-8" ) );
	}

	public String url( String path )
	{
		return ( "http://127.0.0.1:" + server.getAddress().getPort() + path );
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public static String feed( String... urls )
	{
		String items = "";
		for ( String u : urls )
			items += "<item><title>t</title><enclosure url=\"" + u + "\" type=\"audio/mpeg\"/></item>";
		return ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>c</title>" + items + "</channel></rss>\n" );
	}

}
