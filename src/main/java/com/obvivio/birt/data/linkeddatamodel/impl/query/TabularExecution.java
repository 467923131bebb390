/*
 * Keeps only the fact rows that pass the first-priority row filters, then execute sorts them,
 * numbers each row's group instance at every level, clears kept for rows that later filters drop,
 * orders and optionally collapses the kept rows, and caps the result at the context's limit. All
 * steps share one RowEvaluator, whose current row each method moves with setRow, and the sorted
 * rows list, whose indexes key instances, kept and the aggregate cache. sortRows must run before
 * partition, because instance numbers assume that rows of one group are adjacent. Aggregations can
 * be read only after partition has filled instances. A subquery reruns the same steps on a subset
 * of the kept rows.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable.Priority;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.FilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a table query over the rows of a fact table: filters before aggregation, groups and
 * orders the rows, aggregates per group level, filters after aggregation, orders group
 * instances by aggregated values, and collapses a summary to one row per innermost group.
 */
public class TabularExecution implements RowEvaluator.AggregateSource, Aggregator.Partition
{

	private TabularQuery query;
	private FactTable facts;
	private LinkedDataModelQueryContext context;
	private RowEvaluator evaluator;
	/**
	 * The rows that passed the first-priority row filters; after sortRows, the row index used by
	 * instances, kept and aggregates is a position in this list.
	 */
	private List<int[]> rows;
	/**
	 * The number of groups in the query; level 0 is the whole result, and levels + 1 stands for
	 * single rows in filters and subqueries.
	 */
	private int levels;
	/** The instance of each row at each group level; level 0 is the whole result */
	private int[][] instances;
	/**
	 * The number of instances at each level, so instance numbers at a level run from 0 to this
	 * count minus 1.
	 */
	private int[] instanceCounts;
	/**
	 * Per sorted row, whether the row is still in the result; only the filters applied after
	 * grouping clear it.
	 */
	private boolean[] kept;
	/**
	 * Aggregated values cached per aggregation definition and filled on first read; indexed by
	 * instance for most aggregations and by row for running ones.
	 */
	private Map<IAggregationDefinition, Object[]> aggregates = new HashMap<IAggregationDefinition, Object[]>( );

	public TabularExecution( TabularQuery query, FactTable facts, List<int[]> factRows,
			LinkedDataModelQueryContext context ) throws LinkedDataModelException
	{
		this.query = query;
		this.facts = facts;
		this.context = context;
		this.evaluator = new RowEvaluator( facts, this );
		this.levels = query.getGroups( ).size( );
		this.rows = new ArrayList<int[]>( );
		for ( int[] row : factRows )
		{
			FactTable.checkStop( context );
			// The index -1 marks the row as not grouped yet, since instances are only numbered
			// during execute.
			evaluator.setRow( row, -1 );
			if ( acceptedBeforeAggregation( ) )
				rows.add( row );
		}
	}

	/**
	 * A row passes only if no first-priority row filter rejects it; with no such filters, every
	 * row passes.
	 */
	private boolean acceptedBeforeAggregation( ) throws LinkedDataModelException
	{
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			if ( isRowFilter( filter ) && filter.getPriority( ) == Priority.FIRST
					&& !Filters.accepts( filter, subject( filter ), evaluator ) )
				return false;
		}
		return true;
	}

	private static boolean isRowFilter( IFilterDefinition filter )
	{
		// A row filter tests a selector on single rows; IN_INDEX filters and rank filters are not
		// row filters.
		return filter instanceof SelectorFilterDefinition && filter.getFilterFunction( ) != FilterFunction.IN_INDEX
				&& !filter.getFilterFunction( ).isRank( );
	}

	public TabularCursor execute( ) throws LinkedDataModelException
	{
		sortRows( );
		partition( );
		kept = new boolean[rows.size( )];
		Arrays.fill( kept, true );
		// Applies every remaining query filter at the level it works on, except IN_INDEX filters
		// and the first-priority row filters that the constructor already applied.
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			if ( filter.getFilterFunction( ) != FilterFunction.IN_INDEX
					&& !( isRowFilter( filter ) && filter.getPriority( ) == Priority.FIRST ) )
				filter( filter, levelOf( filter ) );
		}
		// Group filters run after the query filters, from the outermost group inward, and each
		// sees only rows that are still kept.
		for ( int level = 1; level <= levels; level++ )
		{
			for ( IFilterDefinition filter : query.getGroups( ).get( level - 1 ).getFilters( ) )
				filter( filter, level );
		}
		List<Integer> output = orderedRows( );
		// A summary keeps one row per innermost group instance, the first one in output order.
		if ( query.isSummary( ) )
			output = firstOfInnermostGroups( output );
		// Keeps the first rows up to the context's maximum; the copy means the result is no longer
		// a view of the longer list.
		if ( output.size( ) > context.getMaxYColumns( ) )
			output = new ArrayList<Integer>( output.subList( 0, context.getMaxYColumns( ) ) );
		return new TabularCursor( this, output );
	}

	/**
	 * Orders the rows by their group keys, then by the detail sorts.
	 */
	private void sortRows( ) throws LinkedDataModelException
	{
		// Keys are the group columns in group order, then the detail sorts; axis-qualified sorts
		// order instances by aggregated values and are applied later, in orderedRows.
		final List<Boolean> ascending = new ArrayList<Boolean>( );
		List<IColumnMeta> keys = new ArrayList<IColumnMeta>( );
		for ( IGroupDefinition group : query.getGroups( ) )
		{
			keys.add( group.getColumn( ) );
			ascending.add( group.isAsc( ) );
		}
		for ( ISortDefinition sort : query.getSorts( ) )
		{
			if ( !( sort instanceof SortDefinitionWithAxisQualifier ) )
			{
				keys.add( sort.getColumn( ) );
				ascending.add( sort.isAsc( ) );
			}
		}
		// Each row's key values are evaluated once up front instead of in every comparison, and
		// identity keys keep rows with equal contents apart.
		final Map<int[], Object[]> values = new IdentityHashMap<int[], Object[]>( );
		for ( int[] row : rows )
		{
			evaluator.setRow( row, -1 );
			Object[] rowKeys = new Object[keys.size( )];
			for ( int i = 0; i < rowKeys.length; i++ )
				rowKeys[i] = evaluator.value( keys.get( i ) );
			values.put( row, rowKeys );
		}
		// Collections.sort is stable, so rows that are equal on every key keep their input order.
		Collections.sort( rows, new Comparator<int[]>( ) {

			public int compare( int[] a, int[] b )
			{
				for ( int i = 0; i < ascending.size( ); i++ )
				{
					int c = CompareUtil.compareObject( values.get( a )[i], values.get( b )[i] );
					// The first differing key decides, and a descending key negates the
					// comparison.
					if ( c != 0 )
						return ascending.get( i ) ? c : -c;
				}
				return 0;
			}
		} );
	}

	/**
	 * Walks the sorted rows, and a level starts a new instance when its key or any outer key
	 * differs from the previous row. With groups region then city and rows
	 * (E,a),(E,a),(E,b),(W,b), level 1 gets 0,0,0,1 and level 2 gets 0,0,1,2; the last row gets a
	 * new city instance because its region changed. Level 0 stays 0 for every row.
	 */
	private void partition( ) throws LinkedDataModelException
	{
		instances = new int[levels + 1][rows.size( )];
		instanceCounts = new int[levels + 1];
		// Level 0 has one instance, or none when no rows are left.
		instanceCounts[0] = rows.isEmpty( ) ? 0 : 1;
		Object[] previous = null;
		for ( int row = 0; row < rows.size( ); row++ )
		{
			evaluator.setRow( rows.get( row ), row );
			Object[] keys = new Object[levels];
			for ( int level = 1; level <= levels; level++ )
				keys[level - 1] = evaluator.value( query.getGroups( ).get( level - 1 ).getColumn( ) );
			// The first row starts a new instance at every level, and the short-circuit keeps
			// previous from being read while it is null.
			boolean changed = previous == null;
			for ( int level = 1; level <= levels; level++ )
			{
				changed = changed || CompareUtil.compareObject( keys[level - 1], previous[level - 1] ) != 0;
				if ( changed )
					instanceCounts[level]++;
				instances[level][row] = instanceCounts[level] - 1;
			}
			previous = keys;
		}
	}

	/**
	 * An aggregation's X group level is capped at the innermost group, so a deeper level reads
	 * innermost group instances.
	 */
	public int instanceOf( IAggregationDefinition aggregation, int row )
	{
		return instances[Math.min( aggregation.getXGroupLevel( ), levels )][row];
	}

	public Object value( IAggregationDefinition aggregation, int row ) throws LinkedDataModelException
	{
		// Computes an aggregation over all rows on its first read and caches it; later reads pick
		// the value for the row's instance, or for the row itself when the aggregation is running.
		int level = Math.min( aggregation.getXGroupLevel( ), levels );
		Object[] values = aggregates.get( aggregation );
		if ( values == null )
		{
			// Aggregator.compute moves the shared evaluator, so the current row is saved here and
			// restored afterwards for the caller.
			int[] current = row < 0 ? null : rows.get( row );
			values = Aggregator.compute( aggregation, rows, instances[level], instanceCounts[level], evaluator, this );
			evaluator.setRow( current, row );
			aggregates.put( aggregation, values );
		}
		if ( row < 0 )
			throw new LinkedDataModelException( "Aggregation " + aggregation + " is read before rows are grouped." );
		return Aggregator.isRunning( aggregation ) ? values[row] : values[instances[level][row]];
	}

	/**
	 * @return the group level a filter keeps or drops instances of; levels + 1 for rows
	 */
	private int levelOf( IFilterDefinition filter ) throws LinkedDataModelException
	{
		// An aggregation filter keeps or drops whole instances at its aggregation's level, capped
		// at the innermost group.
		if ( filter instanceof AggregationFilterDefinition )
			return Math.min( ( (AggregationFilterDefinition) filter ).getAggregationDefinition( ).getXGroupLevel( ), levels );
		if ( filter instanceof FormulaWithAggregationFilterDefinition )
			return levelOf( ( (FormulaWithAggregationFilterDefinition) filter ).getColumn( ),
					( (FormulaWithAggregationFilterDefinition) filter ).getBaseColumn( ) );
		// Any other filter tests single rows.
		return levels + 1;
	}

	/**
	 * The level of the group keyed on the target column, else the deepest level the formula's
	 * aggregations are at.
	 */
	private int levelOf( IColumnMeta target, IColumnMeta formula ) throws LinkedDataModelException
	{
		for ( int level = 1; level <= levels; level++ )
		{
			if ( query.getGroups( ).get( level - 1 ).getColumn( ).equals( target ) )
				return level;
		}
		// With no matching group, the level is the deepest capped X group level among the
		// formula's aggregations, or 0 when it refers to none. For aggregations at levels 1 and 2
		// under three groups, the result is 2.
		int level = 0;
		for ( IAggregationDefinition aggregation : ( (ColumnMeta) formula ).getFormula( ).getReferredAggregation( ) )
			level = Math.max( level, Math.min( aggregation.getXGroupLevel( ), levels ) );
		return level;
	}

	/**
	 * What a filter tests: an aggregation, a formula or a column.
	 */
	private Object subject( IFilterDefinition filter ) throws LinkedDataModelException
	{
		if ( filter instanceof AggregationFilterDefinition )
			return evaluator.aggregate( ( (AggregationFilterDefinition) filter ).getAggregationDefinition( ) );
		if ( filter instanceof FormulaWithAggregationFilterDefinition )
			return evaluator.value( ( (FormulaWithAggregationFilterDefinition) filter ).getBaseColumn( ) );
		// Every other filter is taken to be a FilterDefinition that tests its column's value in
		// the current row.
		return evaluator.value( ( (FilterDefinition) filter ).getColumn( ) );
	}

	/**
	 * Keeps or drops the kept rows of each instance at the level by the filter's test on the
	 * instance's first row; a rank keeps the best instances within each enclosing instance.
	 */
	private void filter( IFilterDefinition filter, int level ) throws LinkedDataModelException
	{
		// Groups the kept rows by instance in sorted order, and past the last level each row is
		// its own instance.
		Map<Integer, List<Integer>> byInstance = new LinkedHashMap<Integer, List<Integer>>( );
		for ( int row = 0; row < rows.size( ); row++ )
		{
			if ( !kept[row] )
				continue;
			int instance = level > levels ? row : instances[level][row];
			if ( !byInstance.containsKey( instance ) )
				byInstance.put( instance, new ArrayList<Integer>( ) );
			byInstance.get( instance ).add( row );
		}
		Map<Integer, List<Integer>> ranked = new LinkedHashMap<Integer, List<Integer>>( );
		Map<Integer, Object> values = new HashMap<Integer, Object>( );
		for ( Map.Entry<Integer, List<Integer>> entry : byInstance.entrySet( ) )
		{
			// The instance's first kept row stands for the whole instance when the test value is
			// read.
			int first = entry.getValue( ).get( 0 );
			evaluator.setRow( rows.get( first ), first );
			Object value = subject( filter );
			// Rank filters only collect each instance's value under its parent here; other filters
			// drop all kept rows of a rejected instance at once.
			if ( filter.getFilterFunction( ).isRank( ) )
			{
				// Ranked instances compete within their enclosing instance one level up; level 0
				// has a single parent, and single rows past the last level compete within their
				// innermost group, since the cap maps levels + 1 to levels.
				int parent = level == 0 ? 0 : instances[Math.min( level - 1, levels )][first];
				if ( !ranked.containsKey( parent ) )
					ranked.put( parent, new ArrayList<Integer>( ) );
				ranked.get( parent ).add( entry.getKey( ) );
				values.put( entry.getKey( ), value );
			}
			else if ( !Filters.accepts( filter, value, evaluator ) )
				drop( byInstance.get( entry.getKey( ) ) );
		}
		// Ranking needs every candidate's value, so rank drops happen only after all values are
		// read; Filters.unranked gives the instances to drop in each parent.
		for ( List<Integer> candidates : ranked.values( ) )
		{
			for ( int instance : Filters.unranked( filter, candidates, values, evaluator ) )
				drop( byInstance.get( instance ) );
		}
	}

	private void drop( List<Integer> rowsOfInstance )
	{
		for ( int row : rowsOfInstance )
			kept[row] = false;
	}

	/**
	 * The kept rows, with the instances of each group level ordered by the sorts on aggregated
	 * values at that level.
	 */
	private List<Integer> orderedRows( ) throws LinkedDataModelException
	{
		final List<List<ISortDefinition>> sorts = new ArrayList<List<ISortDefinition>>( );
		boolean any = false;
		// Sort lists per level; keys are built from level 1 upward.
		for ( int level = 0; level <= levels; level++ )
			sorts.add( new ArrayList<ISortDefinition>( ) );
		for ( int level = 1; level <= levels; level++ )
			sorts.get( level ).addAll( query.getGroups( ).get( level - 1 ).getSorts( ) );
		// Axis-qualified query sorts join the group sorts at the level of their aggregation or
		// formula, placed after them.
		for ( ISortDefinition sort : query.getSorts( ) )
		{
			if ( sort instanceof SortDefinitionWithAxisQualifier )
				sorts.get( levelOf( sort ) ).add( sort );
		}
		// A local list of kept row indexes that shadows the field, which is read here as
		// this.kept.
		List<Integer> kept = new ArrayList<Integer>( );
		final Map<Integer, Object[]> keys = new HashMap<Integer, Object[]>( );
		for ( int row = 0; row < rows.size( ); row++ )
		{
			if ( !this.kept[row] )
				continue;
			kept.add( row );
			List<Object> rowKeys = new ArrayList<Object>( );
			// At each level, the key is the sort keys read on the first row of the row's instance,
			// so all rows of an instance share them. The instance number follows, which keeps each
			// instance's rows together when sort keys tie.
			for ( int level = 1; level <= levels; level++ )
			{
				int first = firstRowOf( level, row );
				evaluator.setRow( rows.get( first ), first );
				for ( ISortDefinition sort : sorts.get( level ) )
				{
					any = true;
					rowKeys.add( evaluator.sortKey( sort ) );
				}
				rowKeys.add( instances[level][row] );
			}
			keys.put( row, rowKeys.toArray( ) );
		}
		// With no sorts at any level, the rows are already in group and detail order.
		if ( !any )
			return kept;
		Collections.sort( kept, new Comparator<Integer>( ) {

			public int compare( Integer a, Integer b )
			{
				Object[] ka = keys.get( a ), kb = keys.get( b );
				int i = 0;
				for ( int level = 1; level <= levels; level++ )
				{
					for ( ISortDefinition sort : sorts.get( level ) )
					{
						int c = CompareUtil.compareObject( ka[i], kb[i] );
						i++;
						// Descending sorts negate the comparison, while instance numbers always
						// compare ascending.
						if ( c != 0 )
							return sort.isAsc( ) ? c : -c;
					}
					int c = CompareUtil.compareObject( ka[i], kb[i] );
					i++;
					if ( c != 0 )
						return c;
				}
				// Rows that are equal at every level keep their sorted-row order; indexes are
				// non-negative, so the subtraction cannot overflow.
				return a - b;
			}
		} );
		return kept;
	}

	private int levelOf( ISortDefinition sort ) throws LinkedDataModelException
	{
		if ( sort instanceof AggregationSortDefinition )
			return Math.min( ( (AggregationSortDefinition) sort ).getAggregationDefinition( ).getXGroupLevel( ), levels );
		// A sort that is not an AggregationSortDefinition is taken to be a
		// FormulaWithAggregationSortDefinition, and its level comes from its target column and
		// base formula, as for filters.
		return levelOf( sort.getColumn( ), ( (FormulaWithAggregationSortDefinition) sort ).getBaseColumn( ) );
	}

	private int firstRowOf( int level, int row )
	{
		// Walks back to the first row of the instance, kept or not; an instance's rows are
		// contiguous because rows are sorted by group keys. With instances 0,0,1,1,1 at the level,
		// row 4 walks back to row 2.
		while ( row > 0 && instances[level][row - 1] == instances[level][row] )
			row--;
		return row;
	}

	private List<Integer> firstOfInnermostGroups( List<Integer> ordered )
	{
		List<Integer> result = new ArrayList<Integer>( );
		for ( int i = 0; i < ordered.size( ); i++ )
		{
			// Keeps a row when its innermost instance differs from the row before it, and
			// orderedRows keeps each instance's rows adjacent. With no groups every row is in
			// instance 0, so only the first row is kept.
			if ( i == 0 || instances[levels][ordered.get( i )] != instances[levels][ordered.get( i - 1 )] )
				result.add( ordered.get( i ) );
		}
		return result;
	}

	TabularQuery getQuery( )
	{
		return query;
	}

	int getLevels( )
	{
		return levels;
	}

	int instance( int level, int row )
	{
		return instances[level][row];
	}

	int rowId( int row )
	{
		// Maps a sorted row index back to the fact table's row id.
		return facts.rowId( rows.get( row ) );
	}

	/**
	 * The values of the columns, then of the aggregations, in a row.
	 */
	Object[] values( int row ) throws LinkedDataModelException
	{
		// Moves the shared evaluator to the row before reading from it.
		evaluator.setRow( rows.get( row ), row );
		List<Object> values = new ArrayList<Object>( );
		for ( IColumnMeta column : query.getColumns( ) )
			values.add( evaluator.value( column ) );
		for ( IAggregationDefinition aggregation : query.getAggregations( ) )
			values.add( evaluator.aggregate( aggregation ) );
		return values.toArray( );
	}

	/**
	 * Runs a subquery over the rows it is given for a row: the kept rows of the row's instance
	 * at the subquery's level, all kept rows at level 0, or the row itself past the last level.
	 */
	TabularCursor subquery( String queryId, int row ) throws LinkedDataModelException
	{
		TabularQuery subquery = query.getSubquery( queryId );
		if ( subquery == null )
			throw new LinkedDataModelException( "The query has no subquery " + queryId + "." );
		// Level 0 matches every kept row because all rows share instance 0; a level past the last
		// group selects only the given row, and only if it is still kept.
		int level = query.getSubqueryLocator( queryId ).getLevel( );
		List<int[]> subRows = new ArrayList<int[]>( );
		for ( int i = 0; i < rows.size( ); i++ )
		{
			if ( kept[i] && ( level > levels ? i == row : instances[level][i] == instances[level][row] ) )
				subRows.add( rows.get( i ) );
		}
		// The new execution applies the subquery's own filters, groups and sorts to these rows,
		// including its first-priority row filters in the constructor.
		subquery.setContext( context );
		return new TabularExecution( subquery, facts, subRows, context ).execute( );
	}
}
