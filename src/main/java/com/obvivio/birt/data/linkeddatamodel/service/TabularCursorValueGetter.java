package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;

/**
 * Reads a binding's value from the current row of a table query's cursor.
 */
public abstract class TabularCursorValueGetter implements ILinkedDataModelValueGetter
{

	/**
	 * Null until a fetcher binds a cursor, so get() must not run before bind.
	 */
	protected ITabularCursor cursor;

	public void setCursor( ITabularCursor cursor )
	{
		this.cursor = cursor;
	}
}
