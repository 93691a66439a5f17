package com.cj.lastpod;

import java.util.Hashtable;
import java.util.logging.Logger;

public class LastPod implements LastPodInterface
{
    /**
     * Returns the first enclosure URL in the feed at in's RSSURL, or null. TIMEOUT must hold an
     * integer string in seconds, or parseInt throws.
     */
    public static String service( Hashtable in, Logger log )
    {
		String enclosureUrl = null;

		String rssUrl = ( String ) in.get( LastPodInterface.RSSURL );
		String proxyHost = ( String ) in.get( LastPodInterface.PROXYHOST );
		String proxyPort = ( String ) in.get( LastPodInterface.PROXYPORT );
		String xml =
			Util.getFeed( rssUrl, proxyHost, proxyPort, Integer.parseInt( ( String ) in.get( LastPodInterface.TIMEOUT ) ) );
		if ( log != null ) log.info( "Get RSS feed for " + rssUrl + " as " + xml );
		if ( xml == null )
			return ( null );
		else
			{
				if ( log != null )
					log.info( "Parsing RSS feed" );
				String temp;
				// GetPost gives each byte as one char, so ISO-8859-1 gets the bytes back. They are
				// decoded as windows-1251 when so declared, else as UTF-8, and the declaration is
				// renamed to utf-8 so the parser reads the text below as UTF-8.
				String charset = xml.indexOf( "windows-1251" ) >= 0 ? "windows-1251" : "UTF-8";
				temp = xml.replaceAll( "windows-1251", "utf-8" );
				try
				{
					temp = new String( temp.getBytes( "ISO-8859-1" ), charset );
				}
				catch ( Exception E )
				{
				};
				Object[] urls = Util.getUrls( temp, 1, log );
				if ( urls == null )
					return ( null );
				else
					{
						if ( log != null )
							log.info( "Got " + urls.length + " URL's" );

						if ( urls.length == 0 )
							return ( null );
						else
							{
								enclosureUrl = ( String ) urls[ 0 ];
							}
					}
			}
		return ( enclosureUrl );
	}

}
