/*
 * Checks that SAXParserWrapper turns XML into a flat Vector of nodeData in document order, whether
 * parsed from a string or from a file. The children of image are folded into the image node and
 * reached through getNamedNode instead of appearing in the list. Malformed input keeps the nodes
 * parsed before the error.
 */
package com.cj.lastpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SAXParserWrapperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The fixture gives the channel title padding and an entity, and gives image its own title
	 * child, so the two titles can be told apart.
	 */
	private static final String RSS = "<rss><channel><title> T &amp; U </title><image><url>http://h/logo.png</url>"
		+ "<title>logo</title></image><item><enclosure url=\"http://h/1.mp3\"/></item></channel></rss>";

	private static String names( Vector nodes )
	{
		String s = "";
		for ( Object n : nodes )
			s += ( ( nodeData ) n ).getQualifiedName() + " ";
		return ( s.trim() );
	}

	@Test
	public void parseStringGroupsImageElements() throws Exception
	{
		Vector nodes = new SAXParserWrapper().parseString( RSS );
		assertEquals( "rss channel title image item enclosure", names( nodes ) );
		// The value is trimmed but keeps &amp; in its escaped form.
		assertEquals( "T &amp; U", ( ( nodeData ) nodes.get( 2 ) ).getValue() );
		nodeData image = ( nodeData ) nodes.get( 3 );
		assertEquals( "http://h/logo.png", image.getNamedNode( "url" ).getValue() );
		assertEquals( "logo", image.getNamedNode( "title" ).getValue() );
		// Attributes are read with getNamedItem, while child elements of image use getNamedNode.
		assertEquals( "http://h/1.mp3", ( ( nodeData ) nodes.get( 5 ) ).getNamedItem( "url" ).getValue() );
	}

	@Test
	public void parseStringKeepsTheElementsBeforeAnError() throws Exception
	{
		// The item and the root are never closed, yet no exception reaches the test and the four
		// nodes before the error are returned.
		Vector nodes = new SAXParserWrapper().parseString( "<rss><channel><title>T</title><item></channel>" );
		assertEquals( "rss channel title item", names( nodes ) );
	}

	@Test
	public void parseFileReadsAFile() throws Exception
	{
		File f = folder.newFile( "feed.xml" );
		Files.write( f.toPath(), RSS.getBytes( "UTF-8" ) );
		// The wrapper's error handler prints the validation errors of a document without a DTD.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed ) );
		Vector nodes;
		try
		{
			nodes = new SAXParserWrapper().parseFile( f.getPath() );
		}
		finally
		{
			System.setOut( out );
		}
		// Parsing a file prints the missing-DTD validation message but still returns every node.
		assertTrue( printed.toString().contains( "no grammar found" ) );
		assertEquals( "rss channel title image item enclosure", names( nodes ) );
		assertEquals( "logo", ( ( nodeData ) nodes.get( 3 ) ).getNamedNode( "title" ).getValue() );
	}

}
