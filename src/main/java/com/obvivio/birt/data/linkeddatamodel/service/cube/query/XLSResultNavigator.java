package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the rows of a crosstab joined with its data set columns, as for an export.
 */
public class XLSResultNavigator implements ITableNavigator
{

	private int pageSize;
	private XTabResultsJoin join;

	public XLSResultNavigator( int pageSize, XTabResultsJoin join )
	{
		this.pageSize = pageSize;
		this.join = join;
	}

	public ITableMetadata getMetadata( )
	{
		return join.getFactTableMetadata( );
	}

	/**
	 * Returns at most pageSize rows, and an empty list once the join has no rows left. A pageSize
	 * of zero or less always gives an empty list.
	 */
	public List<Object[]> nextPage( )
	{
		List<Object[]> rows = new ArrayList<Object[]>( );
		Object[] row;
		// The size is tested before next() is called, so a full page never pulls a row from the
		// join only to drop it.
		while ( rows.size( ) < pageSize && ( row = join.next( ) ) != null )
			rows.add( row );
		return rows;
	}
}
