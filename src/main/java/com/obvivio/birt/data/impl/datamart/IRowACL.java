package com.obvivio.birt.data.impl.datamart;

import java.util.List;

/**
 * The ACL ids of each stored row of a data set.
 */
public interface IRowACL
{

	/**
	 * The number of rows the ACLs cover.
	 */
	public int size( );

	/**
	 * @return the ids of the ACLs that may see the row; empty where the row is open to all
	 */
	public List<Integer> getACLs( int rowIndex );
}
