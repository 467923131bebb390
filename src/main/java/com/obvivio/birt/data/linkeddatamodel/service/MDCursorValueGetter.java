package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;

/**
 * Reads a binding's value from the current cell of a multi-dimensional query's cursor.
 */
public abstract class MDCursorValueGetter implements ILinkedDataModelValueGetter
{

	/**
	 * Null until a fetcher binds a cursor. get() before that fails on the null cursor.
	 */
	protected IMultiDimensionalCursor cursor;

	public void setCursor( IMultiDimensionalCursor cursor )
	{
		this.cursor = cursor;
	}
}
