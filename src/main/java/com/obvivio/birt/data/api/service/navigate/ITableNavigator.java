package com.obvivio.birt.data.api.service.navigate;

import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Pages over the rows of a table, as for an export.
 */
public interface ITableNavigator
{

	/**
	 * The table's name and columns, which hold for every page.
	 */
	public ITableMetadata getMetadata( );

	/**
	 * @return the next rows, up to a page; empty past the last row
	 */
	public List<Object[]> nextPage( ) throws DataException;
}
