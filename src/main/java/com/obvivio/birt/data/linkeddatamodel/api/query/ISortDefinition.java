package com.obvivio.birt.data.linkeddatamodel.api.query;

public interface ISortDefinition
{

	/**
	 * @return the column sorted, or for a sort by aggregated values the level whose members are
	 *         ordered
	 */
	public IColumnMeta getColumn( );

	/**
	 * True for ascending order.
	 */
	public boolean isAsc( );
}
