/*
 * Static helpers for the podcast flow: getFeed fetches feed text through GetPost, getUrls parses
 * it with SAXParserWrapper and picks out enclosure url attributes, and saveFile or writeFile
 * stream an enclosure to a new local file or to a caller's stream. Network errors are logged to
 * the optional Logger and end in a null or plain return, not an exception.
 */
package com.cj.lastpod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

public class Util implements LastPodInterface
{
	/**
	 * timeout is in seconds, e.g. 20 gives 20000 ms; zero or less uses DEFAULT_TIMEOUT. An empty
	 * response and GetPost's "Could not" message both become null.
	 */
	public static String getFeed( String url, String proxyHost, String proxyPort, int timeout )
	{
		GetPost gp = new GetPost( proxyHost, proxyPort );

		int socketTimeout = LastPodInterface.DEFAULT_TIMEOUT;
		if ( timeout > 0 )
			socketTimeout = timeout * 1000;

		String xml = gp.doAction( "GET", url, null, null, null, socketTimeout );
		if ( xml == null )
			return ( null );

		String s = xml.trim();
		if ( s.length() == 0 || s.startsWith( "Could not" ) )
			return ( null );
		else
			return ( s );
	}

    /**
     * Collects the url attribute of each top-level enclosure element, in document order, until
     * number are found. Returns null, never an empty array, when none is found or the parser
     * cannot be set up.
     */
    public static Object[] getUrls( String xml, int number, Logger log )
    {
	ArrayList<String> enclosures = new ArrayList<String>();

	Collection items = null;
	try
	{
	    items = ( new SAXParserWrapper() ).parseString( xml );
	}
	catch ( Exception E )
	{
	    if ( log != null )
		log.info( "Could not parse with SAXParserWrapper " + E );
	    else
		E.printStackTrace( System.out );
	    return ( null );
	}

	int counter = 0;
	Iterator iterator = items.iterator();
	while ( iterator.hasNext() && counter < number )
	{
	    nodeData node = ( nodeData ) iterator.next();
	    // A parser that is not namespace-aware gives an empty local name, so the qualified name is
	    // compared, and a prefixed "media:enclosure" does not match.
	    String name = node.getLocalName();
	    if ( name == null )
	    {
		name = node.getQualifiedName();
	    }
	    else if ( name.length() == 0 )
	    {
		name = node.getQualifiedName();
	    };

	    if ( log != null ) log.info( "Got node name " + name );

	    if ( name.equals( "enclosure" ) )
	    {
		if ( node.getNamedItem( "url" ) != null )
		{
		    if ( log != null ) log.info( "Got URL:" + node.getNamedItem( "url" ).getValue() );
		    enclosures.add( node.getNamedItem( "url" ).getValue() );
		    // Only enclosures with a url attribute count toward number.
		    counter++;
		};
	    };

	};

	if ( enclosures.size() == 0 )
	    return ( null );
	else
		return ( enclosures.toArray() );
    }

    /**
     * Decodes + and %XX in the URL, copies it to prefix + id + ".mp3" and returns that name, or
     * null on failure. Sleeping delayInMillis after each read of at most 2048 bytes caps the
     * speed, e.g. 100 ms gives at most about 20 KB per second.
     */
    public static String saveFile( String urlin, String prefix, long delayInMillis, Logger log )
    {
	String url = decodeString( urlin );
	String fname = prefix + getId() + ".mp3";

	URLConnection   connection           = null;
	BufferedInputStream               in = null;
	FileOutputStream                   o = null;
	byte buf[] = new byte[ 2048 ];

	try
	{
	    connection = new URL( url ).openConnection();
	    connection.setDoInput( true );
	    connection.setUseCaches( false );
	}
	catch ( Exception E )
	{
	    if ( log != null ) log.info( "Could not open URL" );
	    return ( null );
	};    

	try
	{
	    try
	    {
		in = new BufferedInputStream( connection.getInputStream() );

		File file = new File( fname );
		o = new FileOutputStream( file );
		int c;
		long count = 0;
		while ( ( c = in.read( buf ) ) >= 0 )
		{
		    o.write( buf, 0, c );
		    Util.delay( delayInMillis );
		    count++;
		    // With 2048-byte reads, that is at most about 100 KB between messages.
		    if ( count % 50 == 0 && log != null ) log.info( "read data from host ..." );
		};
	    }
	    catch ( Exception E )
	    {
		if ( log != null )
		    log.info( "Could not read data " + E );
		// Closes both streams and drops the partial file.
		try
		{
		    if ( o != null ) o.close();
		    if ( in != null ) in.close();
		}
		catch ( Exception E2 )
		{
		};
		deleteFile( fname );
		return ( null );
	    };

	    if ( in != null ) in.close();
	    if ( o != null )
	    {
		o.flush();
		o.close();
	    };

	    return ( fname );
	}
	catch ( Exception E )
	{
	    if ( log != null )
		log.info( "Could not get data " + E );
	    return ( null );
	}
    }

    /**
     * Same download as saveFile but without the delay; the caller's stream is neither flushed nor
     * closed here, so the caller owns it.
     */
    public static void writeFile( String urlin, OutputStream o, Logger log )
    {
	String url = decodeString( urlin );
	URLConnection   connection           = null;
	BufferedInputStream               in = null;
	byte buf[] = new byte[ 2048 ];

	try
	{
	    connection = new URL( url ).openConnection();
	    connection.setDoInput( true );
	    connection.setUseCaches( false );
	}
	catch ( Exception E )
	{
	    if ( log != null ) log.info( "Could not open URL" );
	    return;
	};    

	try
	{
	    try
	    {
		in = new BufferedInputStream( connection.getInputStream() );
		int c;
		while ( ( c = in.read( buf ) ) >= 0 )
		{
		    o.write( buf, 0, c );
		};
	    }
	    catch ( Exception E )
	    {
		if ( log != null )
		    log.info( "Could not read data " + E );
		try
		{
		    if ( in != null ) in.close();
		}
		catch ( Exception E2 )
		{
		};
		return;
	    };

	    if ( in != null ) in.close();
		
	}
	catch ( Exception E )
	{
	    if ( log != null )
		log.info( "Could not get data " + E );
	};

	return;
    }

    /**
     * True only for text that Long.parseLong accepts with a value above zero: "5" is true, while
     * "0", "-3", " 5" and "5.0" are false.
     */
    public static boolean positiveValue( String s )
    {
	if ( s == null )
	{
	    return ( false );
	}
	else if ( s.length() == 0 )
	{
	    return ( false );
	}
	else
	{
	    long l = -1;
	    try
	    {
		l = Long.parseLong( s );
	    }
	    catch ( Exception E )
	    {
		l = -1;
	    };

	    return ( l > 0 );
	}
    }

    /**
     * '+' becomes a space and each %XX becomes one char with that code, e.g. "a%2Fb+c" gives "a/b
     * c"; multi-byte UTF-8 escapes come out as separate chars.
     */
    public static String decodeString( String s )
    {
	StringBuffer s2 = new StringBuffer( "" );
	for ( int i = 0; i < s.length(); i++ )
	{
	    char c = s.charAt( i );
	    if ( c == '+' )
	    {
		s2 = s2.append( ' ' );
	    }
	    else if ( c == '%' )
	    {
		char c2 = 0;
		// Base 16 accumulation: for "2F", 0*16+2 = 2, then 2*16+15 = 47, which is '/'.
		for ( int j = 0; j < 2; j++ )
		{
		    c2 *= 16;
		    c = s.charAt( ++i );
		    if ( c >= '0' && c <= '9' )
			c2 += c - '0';
		    else if ( c >= 'A' && c <= 'F' )
			c2 += 10 + ( c - 'A' );
		    else if ( c >= 'a' && c <= 'f' )
			c2 += 10 + ( c - 'a' );
		    else
			break;
		};

		s2 = s2.append( c2 );
	    }
	    else
	    {
		s2 = s2.append( c );
	    }
	};

	return ( s2.toString() );

    }

    public static synchronized int getId()
    {
       int toReturn = new UID().hashCode();
       if ( toReturn < 0 ) toReturn = -toReturn;

       return toReturn;
    }

    /**
     * An interrupt ends the sleep early and is swallowed.
     */
    public static void delay( long delay )
    {
	try
	{
	    Thread.sleep( delay );
	}
	catch ( Exception E )
	{
	};
    }

    /**
     * Returns true even when File.delete reports failure, and false only if delete throws.
     */
    public static boolean deleteFile( String fname )
    {
	try
	{
	    ( new File( fname ) ).delete();
	    return ( true );
	}
	catch ( Exception E )
	{
	    return ( false );
	}
    }

}
