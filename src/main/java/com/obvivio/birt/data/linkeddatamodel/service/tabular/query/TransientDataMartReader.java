package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

/**
 * A transient data mart, built while a report runs and kept inside the report document, read
 * as an archive of its own: its streams are those of the document under the area of its data
 * source.
 */
public class TransientDataMartReader implements IDocArchiveReader
{

	private IDocArchiveReader document;
	private String area;

	public TransientDataMartReader( IDocArchiveReader document, String dataSourceName )
	{
		this.document = document;
		this.area = getArea( dataSourceName );
	}

	/**
	 * @return the path in a report document under which the transient data mart of a data source
	 *         keeps its streams
	 */
	public static String getArea( String dataSourceName )
	{
		// For example, "Sales" gives "/TransientDataMarts/Sales". The name is appended as it is,
		// so a slash in it nests deeper.
		return "/TransientDataMarts/" + dataSourceName;
	}

	private String path( String name )
	{
		// "data" and "/data" both map to "/TransientDataMarts/Sales/data".
		return area + ( name.startsWith( "/" ) ? name : "/" + name );
	}

	public String getName( )
	{
		return document.getName( ) + area;
	}

	public void open( ) throws IOException
	{
	}

	public RAInputStream getStream( String name ) throws IOException
	{
		return document.getStream( path( name ) );
	}

	public RAInputStream getInputStream( String name ) throws IOException
	{
		return document.getInputStream( path( name ) );
	}

	public boolean exists( String name )
	{
		return document.exists( path( name ) );
	}

	public List<String> listStreams( String namePattern ) throws IOException
	{
		// The pattern is placed under the area the same way a stream name is.
		return strip( document.listStreams( path( namePattern ) ) );
	}

	public List<String> listAllStreams( ) throws IOException
	{
		List<String> names = new ArrayList<String>( );
		for ( String name : document.listAllStreams( ) )
		{
			// The trailing slash keeps a sibling area such as "/TransientDataMarts/Sales2" out of
			// "Sales".
			if ( name.startsWith( area + "/" ) )
				names.add( name );
		}
		return strip( names );
	}

	private List<String> strip( List<String> names )
	{
		List<String> result = new ArrayList<String>( );
		for ( String name : names )
			result.add( name.substring( area.length( ) ) );
		return result;
	}

	/**
	 * The document belongs to its engine, so closing this reader leaves it open.
	 */
	public void close( ) throws IOException
	{
	}

	public Object lock( String name ) throws IOException
	{
		return document.lock( path( name ) );
	}

	public void unlock( Object lock )
	{
		// The lock object comes from the document, so it is handed back to the document as it is.
		document.unlock( lock );
	}
}
