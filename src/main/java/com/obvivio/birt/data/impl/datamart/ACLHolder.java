package com.obvivio.birt.data.impl.datamart;

import java.util.List;

/**
 * A named part of a cube and the ids of the ACLs that may see it; no ids leave it open.
 */
abstract class ACLHolder
{

	private List<Integer> acls;
	private String name;

	/**
	 * The list is kept as given, so later changes to it show here.
	 */
	ACLHolder( List<Integer> acls, String name )
	{
		this.acls = acls;
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public List<Integer> getACLs( )
	{
		return acls;
	}
}
