package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Gives the rows of a data mart data set in the shape of the query's result class: each field
 * takes the value of the source field of the same name, and the computed columns stay empty
 * for the engine to fill.
 */
public class DataMartDataSetPopulator implements IDataSetPopulator
{

	private IDataSetPopulator source;
	private IResultClass resultClass;

	public DataMartDataSetPopulator( IDataSetPopulator source, IResultClass resultClass )
	{
		this.source = source;
		this.resultClass = resultClass;
	}

	/**
	 * @return the next row, or null past the last one
	 */
	public IResultObject next( ) throws DataException
	{
		IResultObject row = source.next( );
		if ( row == null )
			return null;
		IResultClass rowClass = row.getResultClass( );
		Object[] values = new Object[resultClass.getFieldCount( )];
		// Result class fields are numbered from 1; values are indexed from 0.
		for ( int i = 1; i <= values.length; i++ )
		{
			// Fields the source lacks, such as computed columns, find no positive index and stay
			// null.
			int index = rowClass.getFieldIndex( resultClass.getFieldName( i ) );
			if ( index > 0 )
				values[i - 1] = row.getFieldValue( index );
		}
		return new ResultObject( resultClass, values );
	}
}
