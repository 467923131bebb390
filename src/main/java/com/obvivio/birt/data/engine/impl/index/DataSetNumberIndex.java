package com.obvivio.birt.data.engine.impl.index;

import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;

/**
 * The index of a numeric column: a B-tree whose keys are the column's values as Doubles, so
 * look-ups compare numbers by value whatever their type.
 */
public class DataSetNumberIndex implements IDataSetIndex
{

	private BTreeIndex index;

	public DataSetNumberIndex( RAInputStream stream ) throws IOException
	{
		// Keys are read as Doubles, so the stream must have been written with Double keys.
		this.index = new BTreeIndex( stream, Double.class );
	}

	public IOrderedIntSet getKeyIndex( Object value, int operator ) throws DataException
	{
		// The value is looked up in the Double-keyed tree, and the matching rows come back as an
		// ordered set.
		return index.getKeyIndex( value, operator );
	}

	public boolean supportFilter( int operator ) throws DataException
	{
		return index.supportFilter( operator );
	}

	public Object[] getAllKeyValues( ) throws DataException
	{
		return index.getAllKeyValues( );
	}

	public IOrderedIntSet getAllKeyRows( ) throws DataException
	{
		return index.getAllKeyRows( );
	}
}
