package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Where a subquery attaches to its parent: 1 to n, the instances of that group level; 0, the
 * whole parent query; n + 1, each detail row.
 */
public class GroupLocator
{

	private int level;

	/**
	 * Not range-checked. With n the parent's group count, for example 2, level 2 attaches per
	 * innermost group and 3 per detail row.
	 */
	public GroupLocator( int level )
	{
		this.level = level;
	}

	public int getLevel( )
	{
		return level;
	}
}
