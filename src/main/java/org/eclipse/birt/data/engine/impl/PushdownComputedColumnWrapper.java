package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IComputedColumn;

/**
 * A data set computed column pushed to the ODA driver, as told to the query context visitor.
 */
public class PushdownComputedColumnWrapper implements IQueryContextVisitable
{

	private IComputedColumn computedColumn;

	/**
	 * Holds the computed column itself, so later changes to it show through the getter.
	 */
	public PushdownComputedColumnWrapper( IComputedColumn computedColumn )
	{
		this.computedColumn = computedColumn;
	}

	public IComputedColumn getComputedColumn( )
	{
		return computedColumn;
	}
}
