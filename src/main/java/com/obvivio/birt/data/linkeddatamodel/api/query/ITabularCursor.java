package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The rows a table query gives, one at a time, with the groups they start and end. Group
 * levels count as BIRT counts them: 1 to n from the outermost group, 0 for the whole result,
 * n + 1 for none.
 */
public interface ITabularCursor
{

	/**
	 * Moves to the next row.
	 * 
	 * @return false past the last row
	 */
	public boolean next( ) throws LinkedDataModelException;

	/**
	 * @return the current row, from 0; -1 before the first
	 */
	public int getRowIndex( );

	public int getRowCount( );

	/**
	 * Positions count from 0, as getRowIndex does.
	 */
	public void moveTo( int rowIndex ) throws LinkedDataModelException;

	/**
	 * @return the position of the current row in the data set it was read from first
	 */
	public int getRowId( );

	/**
	 * @return the value of the column in the current row
	 */
	public Object getValue( IColumnMeta column ) throws LinkedDataModelException;

	/**
	 * @return the value of the aggregation for the groups of the current row
	 */
	public Object getValue( IAggregationDefinition aggregation ) throws LinkedDataModelException;

	/**
	 * @return the outermost level whose group the current row starts: 0 for the first row, n + 1
	 *         where it starts none
	 */
	public int getStartingGroupLevel( );

	/**
	 * @return the outermost level whose group the current row ends: 0 for the last row, n + 1
	 *         where it ends none
	 */
	public int getEndingGroupLevel( );

	/**
	 * Moves to the last row of the current group at the level; 0 moves to the last row.
	 */
	public void skipToGroupEnd( int groupLevel ) throws LinkedDataModelException;

	/**
	 * Moves to the first row of the group whose keys, from the outermost level, are the given
	 * values.
	 * 
	 * @return false, without moving, where no such group is
	 */
	public boolean findGroup( Object[] groupKeyValues ) throws LinkedDataModelException;

	/**
	 * @return the rows of the subquery for the current row or its group
	 */
	public ITabularCursor getSubCursor( String subqueryId ) throws LinkedDataModelException;

	public void close( );
}
