/*
 * Performs one HTTP GET or POST with java.net.URLConnection and returns the response body as a
 * String, and can also save the raw bytes to a local file. doAction stores timeout and proxy
 * settings in JVM system properties, then hands off to doGet or doPost, which share the same read
 * loop and call getFile when localPath is set. Failures come back as strings starting with "Could
 * not" rather than as exceptions, and binary content comes back as the marker "non-text data".
 */
package com.cj.lastpod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class GetPost
{
	/**
	 * File or directory for saving response bytes; null, as the constructor sets it, means nothing
	 * is written to disk.
	 */
	private String localPath;
	private String proxyHost;
	private String proxyPort;

	public GetPost( String proxyHost, String proxyPort )
	{
		localPath = null;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setLocalPath( String path )
	{
		this.localPath = path;
	}

	public String getLocalPath()
	{
		return this.localPath;
	}

	/**
	 * Only "GET", in any letter case, goes to doGet; every other method name is sent as a POST.
	 * timeout is in milliseconds, and zero or less leaves the current settings in place.
	 */
	public String doAction( String method, String url, Hashtable params, Hashtable headers, String body, int timeout )
	{
		if ( timeout > 0 )
		{
			// These properties are JVM-wide, so the timeout applies to every later connection in
			// the process, not only this one.
			Properties ps = System.getProperties();
			ps.put("sun.net.client.defaultConnectTimeout", "" + timeout );
			ps.put("sun.net.client.defaultReadTimeout", "" + timeout );
			System.setProperties( ps );
		};

		Properties ps = System.getProperties();
		// Unless both values are given, the proxy keys are removed so that a proxy from an earlier
		// call is not reused.
		if ( proxyHost != null && proxyPort != null )
		{
			ps.put( "proxySet", "true" );
			ps.put( "proxyHost", proxyHost );
			ps.put( "proxyPort", proxyPort );
		}
		else
		{
			ps.put( "proxySet", "false" );
			ps.remove( "proxyHost" );
			ps.remove( "proxyPort" );
		};
		System.setProperties( ps );

		if ( "GET".equals( method.toUpperCase() ) )
		{
			return( doGet( url, headers ) );
		}
		else return( doPost( url, params, headers, body ) );
	}

	private String doPost( String url, Hashtable params, Hashtable headers, String postBody )
	{
		URLConnection   connection                   = null;
		BufferedInputStream               in         = null;
		OutputStream      out                        = null;
		BufferedOutputStream o                       = null;
		boolean           isText;
		String            contentType                = null;	
		String            body                       = "";
		StringBuffer      response                   = new StringBuffer( "" );

		// build the form-encoded body from the parameters
		if ( params != null )
		{
			Enumeration keys = params.keys();
			while ( keys.hasMoreElements() )
			{
				// Values are URL-encoded but keys are not, and pairs follow Hashtable order, so
				// {a=1, b="x y"} gives "a=1&b=x+y" or "b=x+y&a=1".
				if ( body.length() > 0 )
				{
					body += "&";
				};
				String key = ( String ) keys.nextElement();
				body += ( key + "=" );
				body += URLEncoder.encode( ( String ) params.get( key ) );
			};
		};
		// With no params, the caller's raw body is sent as is.
		if ( body.length() == 0 )
		{
			body = postBody;
		};
		try
		{
			connection = new URL( url ).openConnection();
			connection.setDoOutput( true );
			connection.setDoInput( true );
			connection.setUseCaches( false );	
			// Set before the caller's headers so that a header with the same key replaces this
			// default.
			connection.setRequestProperty( "content-type", "text/xml;charset=UTF-8" );
			if ( headers != null )
			{
				Enumeration keys = headers.keys();
				while ( keys.hasMoreElements() )
				{
					String key = ( String ) keys.nextElement();
					connection.setRequestProperty( key, (String) headers.get( key ) );
				};
			};
			out = connection.getOutputStream();
			out.write( body.getBytes( "UTF-8" ) );
			out.close();
		}
		catch ( Exception E )
		{
			return( "Could not post data to " + url );
		};

		// get data
		try
		{
			contentType = connection.getContentType();
			if ( contentType == null ) isText = true;
			else isText = contentType.startsWith( "text" );
			// Without a save path, binary data has nowhere to go, so only the marker is returned;
			// with a path, the marker begins the result and the bytes go to the file.
			if ( !isText && localPath==null )
			{
				return( "non-text data" );
			}
			else
			{
				if ( !isText ) response.append( "non-text data" );
				try
				{
					in = new BufferedInputStream( connection.getInputStream() );
					if ( localPath != null )
					{
						File file = getFile( url, contentType, localPath );
						o = new BufferedOutputStream( new FileOutputStream( file ) );
					};
					int c;
					while ( ( c = in.read() ) >= 0 )
					{
						// Each byte becomes one char from 0 to 255, so text is returned undecoded;
						// LastPod recovers the bytes with ISO-8859-1.
						if ( isText ) response.append( ( char ) c );
						if ( localPath != null ) o.write( c );
					};
				}
				catch ( Exception E )
				{
					try
					{
						if ( o != null ) o.close();
						if ( in != null ) in.close();
					}
					catch ( Exception E2 )
					{
					};
					return( "Could not read/save response from " + url );
				};
				if ( in != null ) in.close();
				if ( o != null )
				{
					o.flush();
					o.close();
				};

			};
		}
		catch ( Exception E )
		{
			return( "Could not read response from " + url );
		};
		return( response.toString() );
	}

	private String doGet( String url, Hashtable headers )
	{
		URLConnection   connection                   = null;
		BufferedInputStream               in                 = null;
		BufferedOutputStream o                       = null;
		boolean           isText;
		String            contentType                = null;	
		StringBuffer      response                   = new StringBuffer( "" );

		try
		{
			connection = new URL( url ).openConnection();
			connection.setDoInput( true );
			connection.setUseCaches( false );	
			if ( headers != null )
			{
				Enumeration keys = headers.keys();
				while ( keys.hasMoreElements() )
				{
					String key = ( String ) keys.nextElement();
					connection.setRequestProperty( key, (String) headers.get( key ) );
				};
			};
		}
		catch ( Exception E )
		{
			return( "Could not connect to " + url );
		};

		// get data
		try
		{
			// openConnection does not connect, so network failures first surface here and give
			// "Could not read response", not "Could not connect".
			contentType = connection.getContentType();
			if ( contentType == null ) isText = true;
			else isText = contentType.startsWith( "text" );
			if ( !isText && localPath==null )
			{
				return( "non-text data" );
			}
			else
			{
				if ( !isText ) response.append( "non-text data" );
				try
				{
					in = new BufferedInputStream( connection.getInputStream() );
					if ( localPath != null )
					{
						File file = getFile( url, contentType, localPath );
						o = new BufferedOutputStream( new FileOutputStream( file ) );
					};
					int c;
					while ( ( c = in.read() ) >= 0 )
					{
						if ( isText ) response.append( ( char ) c );
						if ( localPath != null ) o.write( c );
					};
				}
				catch ( Exception E )
				{
					try
					{
						if ( o != null ) o.close();
						if ( in != null ) in.close();
					}
					catch ( Exception E2 )
					{
					};
					return( "Could not read/save response from " + url );
				};
				if ( in != null ) in.close();
				if ( o != null )
				{
					o.flush();
					o.close();
				};
			};
		}
		catch ( Exception E )
		{
			return( "Could not read response from " + url );
		};
		return( response.toString() );
	}

	/**
	 * When path is not an existing directory it is used as the file itself; otherwise a file name
	 * is built inside it from the URL.
	 */
	private File getFile( String url, String contentType, String path )
	{
		File file = new File( path );
		if ( file.isDirectory() )
		{
			String name;
			int i = url.lastIndexOf( "/" );
			if ( i > 0 && i != url.length()-1 )
			{
				name = url.substring( i+1 );
			}
			else
			{
				name = url;
			};
			if ( ( i = name.indexOf( "?" ) ) > 0 ) name = name.substring( 0, i );

			if ( name.indexOf( "." ) < 0 && contentType != null )
			{
				i = contentType.indexOf( "/" );
				if ( i > 0 && i != contentType.length()-1 )
				{
					name = name + "." + contentType.substring( i+1 );
				};
			};

			String ending = path;
			String fs = System.getProperty( "file.separator" );
			// The platform separator is added unless path already ends in it or in a forward
			// slash.
			if ( ! ( ending.endsWith( fs ) || ending.endsWith( "/" ) ) )
			{
				ending += fs;
			};
			return( new File( ending + name ) );
		}
		else return( file );
	}

}
