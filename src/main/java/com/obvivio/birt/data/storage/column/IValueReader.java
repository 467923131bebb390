package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Random access to the values of one stored column, by zero-based row.
 */
public interface IValueReader
{

	/**
	 * This counts whole rows as of opening or the last seekToEnd.
	 */
	public int getCount( ) throws DataException;

	/**
	 * Valid rows run from 0 to getCount() - 1.
	 */
	public Object get( int row ) throws DataException;

	/**
	 * Takes in values appended since the reader was opened, so that the count reaches the end
	 * of the column.
	 */
	public void seekToEnd( ) throws DataException;

	public void close( ) throws DataException;
}
