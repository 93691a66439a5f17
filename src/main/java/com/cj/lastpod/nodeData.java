/*
 * Holder for one parsed XML element: its names, its text value, its attributes copied into
 * Attribute objects and a list of child nodes. SAXParserWrapper fills it and Util reads it;
 * getNamedItem and getNamedNode look names up by linear scan.
 */
package com.cj.lastpod;

import java.util.Vector;

import org.xml.sax.Attributes;

public class nodeData
{
	String nameSpace = null;
	String localName = null;
	String qualifiedName = null;
	String value = null;

	/**
	 * Stays an empty array, not null, for elements without attributes, so getNamedItem can loop
	 * without a check.
	 */
	Attribute[] attributes = new Attribute[ 0 ];

	Vector subNodes;

	public nodeData( String nameSpace, String localName, String qualifiedName, Attributes attributes )
	{
		this.nameSpace = nameSpace;
		this.localName = localName;
		this.qualifiedName = qualifiedName;

		if ( attributes != null )
			{
				// Copied now because SAX may reuse the Attributes object after startElement
				// returns; a missing or empty local name falls back to the qualified name, and
				// then to "".
				int i = attributes.getLength();
				if ( i > 0 )
					{
						this.attributes = new Attribute[ i ];
						for ( i = 0; i < this.attributes.length; i++ )
							{
								String name = attributes.getLocalName( i );
								if ( name == null )
									name = attributes.getQName( i );
								else if ( name.length() == 0 )
									name = attributes.getQName( i );
								if ( name == null )
									name = "";
								this.attributes[ i ] = new Attribute( name, attributes.getValue( i ) );
							}
					}
			}

		subNodes = new Vector();

	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return ( this.value );
	}

	public String getNameSpace()
	{
		return ( this.nameSpace );
	}

	public String getLocalName()
	{
		return ( this.localName );
	}

	public String getQualifiedName()
	{
		return ( this.qualifiedName );
	}

	public Attribute[] getAttributes()
	{
		return ( this.attributes );
	}

	/**
	 * First attribute whose name equals name exactly, or null.
	 */
	public Attribute getNamedItem( String name )
	{
		for ( int i = 0; i < this.attributes.length; i++ )
			{
				Attribute a = this.attributes[ i ];
				if ( name.equals( a.getName() ) )
					return ( a );
			}

		return ( null );
	}

	public void addSubNode( nodeData data )
	{
		this.subNodes.addElement( data );
	}

	/**
	 * Matches by local name, or by qualified name when the local name is empty, as a
	 * non-namespace-aware parser leaves it.
	 */
	public nodeData getNamedNode( String key )
	{
		for ( int i = 0; i < this.subNodes.size(); i++ )
			{
				nodeData n = ( nodeData ) this.subNodes.elementAt( i );
				if ( key.equals( n.getLocalName() ) || ( n.getLocalName().length() == 0 && key.equals( n.getQualifiedName() ) ) )
					return ( n );
			}
		return ( null );
	}

}
