/*
 * JSP body tag that, when it ends, fetches an RSS feed through LastPod.service and outputs the
 * first enclosure URL found. The tag body is discarded. The URL is stored as a page attribute
 * named by id, or else written HTML-escaped to the page. After each use, timeout, proxy and id go
 * back to their defaults so a reused instance does not carry them over.
 */
package com.cj.lastpod;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LastPodTag extends BodyTagSupport implements LastPodInterface
{
	PageContext pageContext;

	private String rssUrl = null;
	private String proxyHost = null;
	private String proxyPort = null;
	/**
	 * Seconds; Util.getFeed multiplies this by 1000 and uses 20000 ms when it is zero or less.
	 */
	private int timeout = 20;
	private String id = null;

	public LastPodTag()
	{
	}

	// attributes

	public void setTimeout( int s )
	{
		this.timeout = s;
	}

	public int getTimeout()
	{
		return ( this.timeout );
	}

	public void setProxyHost( String s )
	{
		this.proxyHost = s;
	}

	public String getProxyHost()
	{
		return ( this.proxyHost );
	}

	public void setProxyPort( String s )
	{
		this.proxyPort = s;
	}

	public String getProxyPort()
	{
		return ( this.proxyPort );
	}

	public void setRssUrl( String s )
	{
		this.rssUrl = s;
	}

	public String getRssUrl()
	{
		return ( this.rssUrl );
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getId()
	{
		return ( this.id );
	}

	public void setPageContext( PageContext pageContext )
	{
		this.pageContext = pageContext;
	}

	/**
	 * Clears the evaluated body so none of it reaches the page, and SKIP_BODY stops any repeat.
	 */
	public int doAfterBody()
	{
		BodyContent b = getBodyContent();

		if ( b != null )
			b.clearBody();

		return ( SKIP_BODY );
	}

	public int doEndTag() throws JspException
	{
		Hashtable in = new Hashtable();

		in.put( LastPodInterface.RSSURL, this.rssUrl );
		in.put( LastPodInterface.TIMEOUT, "" + this.timeout );
		// Proxy keys are left out when unset because a Hashtable rejects null values.
		if ( proxyHost != null )
			in.put( LastPodInterface.PROXYHOST, this.proxyHost );
		if ( proxyPort != null )
			in.put( LastPodInterface.PROXYPORT, this.proxyPort );

		String output = LastPod.service( in, null );

		if ( output == null )
			output = "";

		// With id, the URL is stored raw for the page to use; without id, it is escaped because it
		// comes from the remote feed.
		if ( id != null )
			this.pageContext.setAttribute( this.id, output );
		else
			{
				try
				{
					this.pageContext.getOut().write( escapeHtml( output ) );
				}
				catch ( IOException E )
				{
					throw ( new JspException( "IO Error: " + E.getMessage() ) );
				};

			};

		dropData();
		return ( EVAL_PAGE );
	}

	public void release()
	{
		dropData();
	}

	/**
	 * rssUrl is not reset and keeps its value until it is set again.
	 */
	private void dropData()
	{
		timeout = 20;
		proxyHost = null;
		proxyPort = null;
		id = null;
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml( String s )
	{
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch ( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return ( sb.toString() );
	}

}
