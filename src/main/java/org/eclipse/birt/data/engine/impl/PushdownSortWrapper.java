package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.ISortDefinition;

/**
 * A sort pushed to the ODA driver, as told to the query context visitor.
 */
public class PushdownSortWrapper implements IQueryContextVisitable
{

	private ISortDefinition sort;

	/**
	 * Holds the sort itself, so later changes to it show through the getter.
	 */
	public PushdownSortWrapper( ISortDefinition sort )
	{
		this.sort = sort;
	}

	public ISortDefinition getSort( )
	{
		return sort;
	}
}
