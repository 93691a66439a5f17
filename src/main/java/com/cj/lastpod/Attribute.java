package com.cj.lastpod;

/**
 * One attribute of a parsed element, as nodeData stores it: a name and its value.
 */
public class Attribute
{
	String name = null;
	String value = null;

	/**
	 * Stores both as given; neither is checked, so either may be null.
	 */
	public Attribute( String name, String value )
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return ( this.name );
	}

	public String getValue()
	{
		return ( this.value );
	}

}
