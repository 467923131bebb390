package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IValueReader;

import java.util.HashMap;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * Reads the columns of a data mart's data sets from their column stores.
 */
public class ColumnLoaderCreator
{

	private HashMap<String, StreamManager> dataSets;

	/**
	 * @param dataSets
	 *            the stream manager of each stored data set, by its name
	 */
	public ColumnLoaderCreator( HashMap<String, StreamManager> dataSets )
	{
		this.dataSets = dataSets;
	}

	/**
	 * @return the values of the column, one per stored row
	 */
	public Object[] load( String dataSetName, String columnName ) throws LinkedDataModelException
	{
		// Data sets are looked up by exact name.
		StreamManager manager = dataSets.get( dataSetName );
		if ( manager == null )
			throw new LinkedDataModelException( "The data mart has no data set " + dataSetName + "." );
		try
		{
			// The storage type recorded in the data set's metadata chooses the reader.
			IValueReader reader = ColumnStoreFactory.createReader( ColumnStoreFactory.getMetadata( manager )
					.getStorageType( columnName ), manager, columnName, null );
			// The whole column is read into memory, one value per stored row.
			Object[] values = new Object[reader.getCount( )];
			for ( int i = 0; i < values.length; i++ )
				values[i] = reader.get( i );
			reader.close( );
			return values;
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
}
