package com.obvivio.birt.data.api.queryplan.model;

/**
 * The query plan of a data set's query; two plans of the same query text are equal.
 */
public class Query
{

	private String text;

	public Query( String text )
	{
		this.text = text;
	}

	/**
	 * Plans are equal by text alone, and two null texts are equal. hashCode agrees, so a plan can
	 * key a map.
	 */
	public boolean equals( Object o )
	{
		return o instanceof Query
				&& ( text == null ? ( (Query) o ).text == null : text.equals( ( (Query) o ).text ) );
	}

	public int hashCode( )
	{
		return text == null ? 0 : text.hashCode( );
	}
}
