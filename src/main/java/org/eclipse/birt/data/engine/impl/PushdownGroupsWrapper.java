package org.eclipse.birt.data.engine.impl;

import java.util.List;

/**
 * The query's groups, once their aggregations were pushed to the ODA driver, as told to the
 * query context visitor.
 */
public class PushdownGroupsWrapper implements IQueryContextVisitable
{

	private List groups;

	/**
	 * The list is held as given, not copied, and its element type is not checked.
	 */
	public PushdownGroupsWrapper( List groups )
	{
		this.groups = groups;
	}

	public List getGroups( )
	{
		return groups;
	}
}
