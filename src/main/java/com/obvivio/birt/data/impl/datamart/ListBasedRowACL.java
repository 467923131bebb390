package com.obvivio.birt.data.impl.datamart;

import java.util.List;

/**
 * Row ACLs kept as one list of ids per row.
 */
public class ListBasedRowACL implements IRowACL
{

	private List<List<Integer>> rowACLs;

	public ListBasedRowACL( List<List<Integer>> rowACLs )
	{
		this.rowACLs = rowACLs;
	}

	public int size( )
	{
		return rowACLs.size( );
	}

	public List<Integer> getACLs( int rowIndex )
	{
		// The stored list itself; rowIndex must be below size().
		return rowACLs.get( rowIndex );
	}
}
