package com.cj.lastpod;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts embedded Tomcat 9 with the example webapp in src/test/webapp, on the port given as the
 * first argument or on 8080.
 */
public class Launcher
{
	public static void main( String[] args ) throws Exception
	{
		int port = 8080;
		if ( args.length > 0 )
			port = Integer.parseInt( args[ 0 ] );
		Tomcat tomcat = start( port );
		System.out.println( "Open http://localhost:" + tomcat.getConnector().getLocalPort() + "/" );
		// Blocks until the server receives its shutdown command.
		tomcat.getServer().await();
	}

	/**
	 * Port 0 takes a free port; getConnector().getLocalPort() tells which.
	 */
	public static Tomcat start( int port ) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		// Relative to the working directory, so the launcher is run from the project root.
		tomcat.setBaseDir( new File( "target/tomcat" ).getAbsolutePath() );
		tomcat.setPort( port );
		// getConnector() creates the default HTTP connector; without this call Tomcat 9 listens on
		// no port.
		tomcat.getConnector();
		// The webapp's classes come from the class path that started this class.
		tomcat.getServer().setParentClassLoader( Launcher.class.getClassLoader() );
		Context context = tomcat.addWebapp( "", new File( "src/test/webapp" ).getAbsolutePath() );
		// The TLD is in META-INF of the main classes, a folder on the class path, not a jar.
		( ( StandardJarScanner ) context.getJarScanner() ).setScanAllDirectories( true );
		tomcat.start();
		return ( tomcat );
	}

}
