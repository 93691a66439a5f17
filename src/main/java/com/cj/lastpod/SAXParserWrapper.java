/*
 * SAX handler that flattens an XML document into a Vector of nodeData, one per element in document
 * order, with attributes and, for elements without children, trimmed text. Elements inside an
 * image element are kept out of that list and attached to the image node instead. External
 * entities resolve to an empty document, and parseString prints parse exceptions and returns what
 * was collected so far. All state lives in the instance, so a reused wrapper appends to the same
 * Vector.
 */
package com.cj.lastpod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserWrapper extends DefaultHandler implements EntityResolver, ErrorHandler
{

	private Vector vector = new Vector();
	/**
	 * Null after any end tag until the next start tag, which is why elements with children never
	 * get a value.
	 */
	private nodeData currentNode = null;
	private nodeData imageNode;
	private String nodeText;
	private boolean image = false;

	public Vector parseFile( String filename ) throws SAXException, ParserConfigurationException, IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating( false );
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();

		xmlReader.setFeature( "http://xml.org/sax/features/validation", true );
		xmlReader.setFeature( "http://apache.org/xml/features/allow-java-encodings", true );
		xmlReader.setFeature( "http://apache.org/xml/features/validation/warn-on-undeclared-elemdef", false );
		xmlReader.setContentHandler( this );
		xmlReader.setEntityResolver( this );
		xmlReader.setErrorHandler( this );

		if ( filename.startsWith( "http://" ) || filename.startsWith( "https://" ) )
			xmlReader.parse( filename );
		else
			xmlReader.parse( new File( filename ).toURL().toString() );

		return ( vector );
	}

	public Vector parseString( String str ) throws SAXException, ParserConfigurationException, IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating( false );
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();

		try
		{
			xmlReader.setFeature( "http://apache.org/xml/features/validation/warn-on-undeclared-elemdef", false );
		}
		catch ( Exception E )
		{
		};

		xmlReader.setContentHandler( this );
		xmlReader.setEntityResolver( this );
		xmlReader.setErrorHandler( this );
		try
		{
			// Encodes with the platform default charset; the parser decodes the bytes according to
			// the XML declaration, or as UTF-8 if there is none.
			xmlReader.parse( new InputSource( new ByteArrayInputStream( str.getBytes() ) ) );
		}
		catch ( Exception E )
		{
			E.printStackTrace( System.out );
		};
		return ( vector );
	}

	// external entities always resolve to an empty document
	public InputSource resolveEntity( String publicId, String systemId )
	{
		return ( new InputSource( new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())) );
	}

	/**
	 * Recoverable errors are printed and parsing continues; fatal errors go to DefaultHandler,
	 * which throws.
	 */
	public void error( SAXParseException exception ) throws SAXException
	{
		System.out.println( exception );
	}

	public void startElement( String uri, String local, String qname, Attributes attributes )
	{
		currentNode = new nodeData( uri, local, qname, attributes );

		// The image element itself is listed, since the flag is still false when its own start tag
		// arrives.
		if ( !image )
			vector.addElement( currentNode );
		nodeText = "";
		// A parser that is not namespace-aware reports an empty local name: the qualified name counts.
		if ( "image".equals( local.length() > 0 ? local : qname ) )
			{
				image = true;
				imageNode = currentNode;
			};
	}

	public void characters( char[] c, int start, int length )
	{
		// & and < are re-escaped, so "a & b" is stored as "a &amp; b".
		if ( currentNode != null && nodeText != null )
			{
				// SAX may split one text run over several calls, so text is appended rather than
				// assigned.
				for ( int i = start; i < start + length; i++ )
					{
						if ( c[ i ] == '&' )
							nodeText += "&amp;";
						else if ( c[ i ] == '<' )
							nodeText += "&lt;";
						else
							nodeText += c[ i ];
					}
			}
	}

	public void endElement( String uri, String local, String name )
	{
		if ( currentNode != null && nodeText != null )
			currentNode.setValue( nodeText.trim() );

		// Inside an image element, each end tag hands currentNode to imageNode, so in
		// <image><url>u</url></image> the url node becomes reachable by getNamedNode("url").
		if ( image && "image".equals( local.length() > 0 ? local : name ) )
			image = false;
		else
			{
				if ( image )
					{
						imageNode.addSubNode( currentNode );
					}
			};
		currentNode = null;
	}

}
