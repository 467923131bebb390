package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

/**
 * The members along an edge of a cube result: one tuple per position, with a member of each
 * level. A drilled tuple shows only its first levels; the members below them are null.
 */
public class EdgeCursor implements IEdgeCursor
{

	private List<IColumnMeta> levels;
	private List<Object[]> tuples;
	private int[] depths;
	/**
	 * -1 is before the first tuple; getValue rejects it until setPosition is called.
	 */
	private long position = -1;
	private boolean subQuery;
	private long subQueryStart;
	private long subQueryCount;

	/**
	 * @param depths
	 *            the number of levels each tuple shows
	 */
	public EdgeCursor( List<IColumnMeta> levels, List<Object[]> tuples, int[] depths )
	{
		this.levels = levels;
		this.tuples = tuples;
		this.depths = depths;
	}

	public List<IColumnMeta> getLevels( )
	{
		return levels;
	}

	List<Object[]> getTuples( )
	{
		return tuples;
	}

	int[] getDepths( )
	{
		return depths;
	}

	/**
	 * @return the first position to navigate; past it in a subquery, its group's first
	 */
	public long getFirst( )
	{
		return subQuery ? subQueryStart : 0;
	}

	/**
	 * @return the last position to navigate
	 */
	public long getLast( )
	{
		// Without a subquery, an empty edge gives -1, one below getFirst. In a subquery, start 4
		// and count 3 give last 6.
		return subQuery ? subQueryStart + subQueryCount - 1 : tuples.size( ) - 1;
	}

	public long getPosition( )
	{
		return position;
	}

	public void setPosition( long position )
	{
		this.position = position;
	}

	public Object getValue( IColumnMeta level ) throws LinkedDataModelException
	{
		int index = levels.indexOf( level );
		if ( index < 0 )
			throw new LinkedDataModelException( "The edge has no level " + level + "." );
		return getValue( index );
	}

	/**
	 * @return the member of the level at the current position
	 */
	public Object getValue( int level ) throws LinkedDataModelException
	{
		if ( position < 0 || position >= tuples.size( ) )
			throw new LinkedDataModelException( "The edge has no current member." );
		return tuples.get( (int) position )[level];
	}

	/**
	 * @return the number of levels the current tuple shows
	 */
	public int getDepth( )
	{
		// There is no position check here, so call it only at a valid current position.
		return depths[(int) position];
	}

	/**
	 * @return the first position whose members of levels 0 to level are those of the current one
	 */
	public long getGroupStart( int level )
	{
		long start = position;
		// Walks back while the previous tuple shares levels 0 to level. This treats a group's
		// tuples as contiguous.
		while ( start > 0 && samePath( start - 1, level ) )
			start--;
		return start;
	}

	/**
	 * @return the last position whose members of levels 0 to level are those of the current one
	 */
	public long getGroupEnd( int level )
	{
		long end = position;
		while ( end + 1 < tuples.size( ) && samePath( end + 1, level ) )
			end++;
		return end;
	}

	private boolean samePath( long other, int level )
	{
		Object[] current = tuples.get( (int) position );
		Object[] tuple = tuples.get( (int) other );
		for ( int i = 0; i <= level; i++ )
		{
			// A null member matches only null, so drilled tuples group only with tuples drilled at
			// the same depth.
			if ( current[i] == null ? tuple[i] != null : !current[i].equals( tuple[i] ) )
				return false;
		}
		return true;
	}

	/**
	 * Moves to the first position of the current tuple's group, at the last level it shows.
	 */
	public void reSetToGroupStart( )
	{
		// A depth of 0 gives level -1, which matches every tuple, so the group becomes the whole
		// edge.
		position = getGroupStart( getDepth( ) - 1 );
	}

	/**
	 * Counts the positions of the current tuple's group from the current one.
	 */
	public void calculateSubQueryTotalCount( )
	{
		subQueryStart = position;
		// Call this before setSubQuery(true), because getFirst and getLast read these fields. At
		// position 4 with the group ending at 6, the count is 3.
		subQueryCount = getGroupEnd( getDepth( ) - 1 ) - position + 1;
	}

	/**
	 * @param subQuery
	 *            whether navigation keeps to the group counted last
	 */
	public void setSubQuery( boolean subQuery ) throws LinkedDataModelException
	{
		// Only switches what getFirst and getLast report; start and count come from the last
		// calculateSubQueryTotalCount.
		this.subQuery = subQuery;
	}
}
