/*
 * Pairs the sorted column with its direction; subclasses can replace the column through the
 * protected setter.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public class SortDefinition implements ISortDefinition
{

	private IColumnMeta column;
	private boolean asc;

	public SortDefinition( IColumnMeta column, boolean asc )
	{
		this.column = column;
		this.asc = asc;
	}

	public IColumnMeta getColumn( )
	{
		return column;
	}

	/**
	 * Protected so that only subclasses, such as a sort whose target level is set later, can
	 * change the column.
	 */
	protected void setColumn( IColumnMeta column )
	{
		this.column = column;
	}

	public boolean isAsc( )
	{
		return asc;
	}
}
