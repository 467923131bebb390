package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Appends the values of one column, one per row.
 */
public interface IValueWriter
{

	/**
	 * This is called once per row, in row order. A null is read back as null.
	 */
	public void write( Object value ) throws DataException;

	public void close( ) throws DataException;
}
