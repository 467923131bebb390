/*
 * Builds a query's joined rows from the column arrays of its data sets. It collects the data sets
 * touched by the read columns and by both sides of the joins, then seeds one row per selected row
 * of the first data set. Joins are then applied one at a time, each time taking the first pending
 * join that has a side already joined. A join that brings in a new data set is a hash join on
 * normalized keys and can multiply rows. A join between two data sets already joined only filters
 * the existing rows. Column arrays are fetched once and cached, and value and rowId read the rows
 * afterwards.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition.JoinType;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider.ModelDataSet;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows a query reads: the rows of its data sets joined along the query's joins. A row holds
 * the position of its row in each data set, -1 where an outer join found none.
 */
public class FactTable
{

	private List<ModelDataSet> dataSets = new ArrayList<ModelDataSet>( );
	private Map<String, Object[]> columns = new HashMap<String, Object[]>( );
	private List<int[]> rows = new ArrayList<int[]>( );

	/**
	 * @param columns
	 *            columns the query reads; those of data sets tell which rows to read
	 * @param selection
	 *            by data set name, the only rows of it the query may read
	 */
	public FactTable( Collection<IColumnMeta> columns, List<JoinDefinition> joins,
			Map<String, IntSet> selection, LinkedDataModelQueryContext context )
			throws LinkedDataModelException
	{
		// Only columns bound to a data set take part in choosing which data sets are joined.
		List<IColumnMeta> read = new ArrayList<IColumnMeta>( );
		for ( IColumnMeta column : columns )
		{
			if ( column.getDataSet( ) != null )
				read.add( column );
		}
		// Both sides of every join are read, so a data set reached only through a join still gets
		// a slot in each row.
		for ( JoinDefinition join : joins )
		{
			read.add( join.getLeft( ) );
			read.add( join.getRight( ) );
		}
		// Data set order follows first appearance here and fixes each data set's slot index in
		// every row. The first data set seeds the rows.
		for ( IColumnMeta column : read )
			add( (ModelDataSet) column.getDataSet( ) );
		if ( dataSets.isEmpty( ) )
			return;
		List<ModelDataSet> joined = new ArrayList<ModelDataSet>( );
		joined.add( dataSets.get( 0 ) );
		// Each seed row has -1 in every slot but the first.
		for ( int row : selected( dataSets.get( 0 ), read, selection ) )
			rows.add( newRow( 0, row ) );
		List<JoinDefinition> pending = new ArrayList<JoinDefinition>( joins );
		while ( !pending.isEmpty( ) )
		{
			// A null result means no pending join touches the data sets joined so far.
			JoinDefinition join = nextJoin( pending, joined );
			if ( join == null )
				throw new LinkedDataModelException( "The model does not link the data sets the query reads." );
			pending.remove( join );
			boolean leftJoined = joined.contains( join.getLeft( ).getDataSet( ) );
			IColumnMeta known = leftJoined ? join.getLeft( ) : join.getRight( );
			IColumnMeta added = leftJoined ? join.getRight( ) : join.getLeft( );
			ModelDataSet addedSet = (ModelDataSet) added.getDataSet( );
			// Both sides are already joined, so the join closes a cycle and only filters existing
			// rows, whatever its type.
			if ( joined.contains( addedSet ) )
			{
				keepEqual( known, added );
				continue;
			}
			// Outer types are mapped from left/right to known/added. Example: for A LEFT_OUTER B
			// where B is already joined, leftJoined is false, so keepKnown is false and keepAdded
			// is true.
			boolean keepKnown = join.getType( ) == JoinType.FULL_OUTER
					|| join.getType( ) == ( leftJoined ? JoinType.LEFT_OUTER : JoinType.RIGHT_OUTER );
			boolean keepAdded = join.getType( ) == JoinType.FULL_OUTER
					|| join.getType( ) == ( leftJoined ? JoinType.RIGHT_OUTER : JoinType.LEFT_OUTER );
			join( known, added, selected( addedSet, read, selection ), keepKnown, keepAdded, context );
			joined.add( addedSet );
		}
		// A data set other than the first that no join reaches is never joined, and it makes
		// construction fail here.
		for ( ModelDataSet dataSet : dataSets )
		{
			if ( !joined.contains( dataSet ) )
				throw new LinkedDataModelException( "The model does not link " + dataSet.getName( ) + " to the query's other data sets." );
		}
	}

	private void add( ModelDataSet dataSet )
	{
		if ( !dataSets.contains( dataSet ) )
			dataSets.add( dataSet );
	}

	/**
	 * A row with one slot filled; -1 in the others marks no row of that data set.
	 */
	private int[] newRow( int index, int row )
	{
		int[] positions = new int[dataSets.size( )];
		Arrays.fill( positions, -1 );
		positions[index] = row;
		return positions;
	}

	/**
	 * Picks the first pending join in list order that touches a joined data set, so the
	 * application order follows the query's join list where it can.
	 */
	private static JoinDefinition nextJoin( List<JoinDefinition> pending, List<ModelDataSet> joined )
			throws LinkedDataModelException
	{
		for ( JoinDefinition join : pending )
		{
			if ( joined.contains( join.getLeft( ).getDataSet( ) ) || joined.contains( join.getRight( ).getDataSet( ) ) )
				return join;
		}
		return null;
	}

	/**
	 * The rows of a data set the query may read.
	 */
	private List<Integer> selected( ModelDataSet dataSet, Collection<IColumnMeta> columns,
			Map<String, IntSet> selection ) throws LinkedDataModelException
	{
		// A null selection map, or no entry for this data set, allows all rows.
		IntSet allowed = selection == null ? null : selection.get( dataSet.getName( ) );
		int count = 0;
		// The row count is taken from the array length of one of this data set's read columns; the
		// last matching column sets it.
		for ( IColumnMeta column : columns )
		{
			if ( column.getDataSet( ) == dataSet )
				count = column( column ).length;
		}
		List<Integer> rows = new ArrayList<Integer>( );
		for ( int i = 0; i < count; i++ )
		{
			if ( allowed == null || allowed.contains( i ) )
				rows.add( i );
		}
		return rows;
	}

	/**
	 * Joins the added data set's rows to each row whose known column equals their added column.
	 */
	private void join( IColumnMeta known, IColumnMeta added, List<Integer> addedRows,
			boolean keepKnown, boolean keepAdded, LinkedDataModelQueryContext context )
			throws LinkedDataModelException
	{
		int knownIndex = dataSets.indexOf( known.getDataSet( ) );
		int addedIndex = dataSets.indexOf( added.getDataSet( ) );
		Object[] addedValues = column( added );
		Map<Object, List<Integer>> byKey = new HashMap<Object, List<Integer>>( );
		for ( int row : addedRows )
		{
			// Added rows whose key is null are never stored, so they never match. They appear only
			// when keepAdded is set.
			Object key = key( addedValues[row] );
			if ( key == null )
				continue;
			if ( !byKey.containsKey( key ) )
				byKey.put( key, new ArrayList<Integer>( ) );
			byKey.get( key ).add( row );
		}
		// Indexed by row position in the data set, so it is sized by the full column length, not
		// by the selected rows.
		boolean[] matched = new boolean[addedValues.length];
		List<int[]> result = new ArrayList<int[]>( );
		for ( int[] row : rows )
		{
			checkStop( context );
			// A row with no row of the known data set (-1 after an earlier outer join) has no
			// partners. A null known value finds none either, since null keys are never stored.
			List<Integer> partners = row[knownIndex] < 0 ? null : byKey.get( key( value( row, known ) ) );
			if ( partners == null )
			{
				if ( keepKnown )
					result.add( row );
				continue;
			}
			// Each partner gets its own copy of the row, so a known row matching 3 added rows
			// becomes 3 rows.
			for ( int partner : partners )
			{
				int[] joined = row.clone( );
				joined[addedIndex] = partner;
				result.add( joined );
			}
			for ( int partner : partners )
				matched[partner] = true;
		}
		// Each unmatched added row becomes a row with only the added slot filled; every other slot
		// stays -1.
		if ( keepAdded )
		{
			for ( int row : addedRows )
			{
				if ( !matched[row] )
					result.add( newRow( addedIndex, row ) );
			}
		}
		rows = result;
	}

	/**
	 * Keeps only rows where both columns have equal non-null keys. A row missing either data set
	 * reads null there and is dropped.
	 */
	private void keepEqual( IColumnMeta left, IColumnMeta right ) throws LinkedDataModelException
	{
		List<int[]> result = new ArrayList<int[]>( );
		for ( int[] row : rows )
		{
			Object key = key( value( row, left ) );
			if ( key != null && key.equals( key( value( row, right ) ) ) )
				result.add( row );
		}
		rows = result;
	}

	/**
	 * Join keys compare numbers by value and dates by time.
	 */
	private static Object key( Object value )
	{
		// Example: Integer 5 and Long 5 both become Double 5.0, so they meet in the same hash
		// bucket. Two Dates match when their millisecond times are equal.
		if ( value instanceof Number )
			return Double.valueOf( ( (Number) value ).doubleValue( ) );
		if ( value instanceof Date )
			return Long.valueOf( ( (Date) value ).getTime( ) );
		return value;
	}

	/**
	 * Called once per existing row during a join, so a stop request ends a long join partway
	 * through. A null context never stops.
	 */
	static void checkStop( LinkedDataModelQueryContext context ) throws LinkedDataModelException
	{
		if ( context != null && context.isStopped( ) )
			throw new LinkedDataModelException( "The query was stopped." );
	}

	private Object[] column( IColumnMeta column ) throws LinkedDataModelException
	{
		// The cache key joins the data set name and the column name with a dot. Each array is
		// fetched from the data set once and reused afterwards.
		String key = column.getDataSet( ).getName( ) + "." + column.getName( );
		Object[] values = columns.get( key );
		if ( values == null )
		{
			values = ( (ModelDataSet) column.getDataSet( ) ).getColumn( column.getName( ) );
			columns.put( key, values );
		}
		return values;
	}

	public List<int[]> getRows( )
	{
		return rows;
	}

	/**
	 * @return the value of a data set's column in a row, undecorated
	 */
	public Object value( int[] row, IColumnMeta column ) throws LinkedDataModelException
	{
		int index = dataSets.indexOf( column.getDataSet( ) );
		if ( index < 0 )
			throw new LinkedDataModelException( "The query reads no rows of " + column.getDataSet( ).getName( ) + "." );
		// A -1 slot, left by an outer join, reads as null.
		return row[index] < 0 ? null : column( column )[row[index]];
	}

	/**
	 * @return the position of the row in the first data set, or -1
	 */
	public int rowId( int[] row )
	{
		// Slot 0 belongs to the first data set, the one the rows were seeded from. It is -1 for a
		// row that an outer join added with only its added side filled.
		return row.length == 0 ? -1 : row[0];
	}
}
