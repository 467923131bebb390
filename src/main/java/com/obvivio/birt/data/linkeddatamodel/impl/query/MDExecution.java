/*
 * Turns fact-table rows into a cube result: cells along an x edge and a y edge, each cell holding
 * aggregated values and output column values. The constructor keeps the rows that pass the plain
 * row filters and records each kept row's x and y level values. execute then builds the edge
 * tuples and filters their members. It collapses drilled tuples, sorts and caps each edge, and
 * reads every cell. Aggregation values are computed once for each pair of key-prefix lengths,
 * cached, and looked up either by a row's instance or by the current cell's members. Values at a
 * cell are read only after setCell has fixed cellX, cellY and the evaluator's row, and value()
 * puts these back after computing.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable.Priority;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IDrillFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.impl.FilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a cube query over the rows of a fact table. The members of each edge are the distinct
 * tuples of its levels' values; an aggregation at levels (x, y) is computed over the rows
 * sharing the first x members of the column edge and the first y of the row edge, and each cell
 * takes it at its members, or at a drilled tuple's shown levels.
 */
public class MDExecution implements RowEvaluator.AggregateSource, Aggregator.Partition
{

	private MultiDimensionalQuery query;
	private LinkedDataModelQueryContext context;
	private RowEvaluator evaluator;
	private List<IColumnMeta> xLevels;
	private List<IColumnMeta> yLevels;
	/**
	 * Kept rows in fact-table order; the same index in xKeys and yKeys holds that row's x and y
	 * level values.
	 */
	private List<int[]> rows = new ArrayList<int[]>( );
	private List<Object[]> xKeys = new ArrayList<Object[]>( );
	private List<Object[]> yKeys = new ArrayList<Object[]>( );
	/** Instance of each row and members of each instance, by the lengths of the x and y keys */
	private Map<List<Integer>, int[]> partitions = new HashMap<List<Integer>, int[]>( );
	/**
	 * For each (x length, y length) pair, the id given to each distinct key prefix; ids run from 0
	 * in the order rows first show them.
	 */
	private Map<List<Integer>, Map<List<Object>, Integer>> instanceIds = new HashMap<List<Integer>, Map<List<Object>, Integer>>( );
	/**
	 * One value per instance, keyed by (aggregation, x length, y length), so each aggregation at
	 * each length pair is computed once.
	 */
	private Map<List<Object>, Object[]> aggregates = new HashMap<List<Object>, Object[]>( );
	/** The cell values are read at, when no row is current */
	private Object[] cellX;
	private Object[] cellY;

	public MDExecution( MultiDimensionalQuery query, FactTable facts, LinkedDataModelQueryContext context )
			throws LinkedDataModelException
	{
		this.query = query;
		this.context = context;
		this.evaluator = new RowEvaluator( facts, this );
		this.xLevels = query.getXEdge( ).getGroupColumns( );
		this.yLevels = query.getYEdge( ).getGroupColumns( );
		for ( int[] row : facts.getRows( ) )
		{
			FactTable.checkStop( context );
			// The limit counts kept rows, not scanned ones; once it is reached no further rows are
			// read.
			if ( rows.size( ) >= context.getRowLimit( ) )
				break;
			// Index -1 because the row has no position among the kept rows yet; filters and level
			// values are read at this row.
			evaluator.setRow( row, -1 );
			if ( accepted( row ) )
			{
				rows.add( row );
				xKeys.add( values( xLevels ) );
				yKeys.add( values( yLevels ) );
			}
		}
	}

	private boolean accepted( int[] row ) throws LinkedDataModelException
	{
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			// Every row filter must pass; the first failure rejects the row, and the value tested
			// is the filter column's value at this row.
			if ( isRowFilter( filter ) && !Filters.accepts( filter, evaluator.value( ( (FilterDefinition) filter ).getColumn( ) ), evaluator ) )
				return false;
		}
		return true;
	}

	private static boolean isRowFilter( IFilterDefinition filter )
	{
		// Filters with an axis qualifier, a later priority, a rank function or IN_INDEX are not
		// row filters; apart from IN_INDEX, execute applies them to edge members instead.
		return !( filter instanceof IOperationWithAxisQualifier ) && filter.getPriority( ) == Priority.FIRST
				&& filter.getFilterFunction( ) != FilterFunction.IN_INDEX && !filter.getFilterFunction( ).isRank( );
	}

	private Object[] values( List<IColumnMeta> columns ) throws LinkedDataModelException
	{
		Object[] values = new Object[columns.size( )];
		for ( int i = 0; i < values.length; i++ )
			values[i] = evaluator.value( columns.get( i ) );
		return values;
	}

	public MultiDimensionalCursor execute( ) throws LinkedDataModelException
	{
		// Tuples come from the kept rows' keys, so a member no kept row has never appears unless
		// mirroring adds it.
		List<Object[]> xTuples = tuples( xKeys, query.getXEdge( ).getMirrorStartGroup( ) );
		List<Object[]> yTuples = tuples( yKeys, query.getYEdge( ).getMirrorStartGroup( ) );
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			// Member filters run in the query's order, each on the tuples left by the previous
			// one; IN_INDEX filters are applied neither here nor to rows.
			if ( !isRowFilter( filter ) && filter.getFilterFunction( ) != FilterFunction.IN_INDEX )
				filterMembers( filter, xTuples, yTuples );
		}
		// Drilling runs before sorting, and the depth arrays stay parallel to the tuple lists,
		// which sort reorders together.
		int[] xDepths = drill( xTuples, query.getXEdge( ).getDrillFilter( ), xLevels.size( ) );
		int[] yDepths = drill( yTuples, query.getYEdge( ).getDrillFilter( ), yLevels.size( ) );
		sort( xTuples, xLevels, yLevels, xDepths );
		sort( yTuples, yLevels, xLevels, yDepths );
		// Capping after sorting keeps the first tuples in sorted order and drops the rest.
		cap( xTuples, context.getMaxXColumns( ) );
		cap( yTuples, context.getMaxYColumns( ) );
		List<String> names = new ArrayList<String>( );
		List<Boolean> alongX = new ArrayList<Boolean>( );
		List<Boolean> alongY = new ArrayList<Boolean>( );
		for ( IAggregationDefinition aggregation : query.getAggregations( ) )
		{
			names.add( aggregation.getName( ) );
			// An aggregation varies along an edge only when its group level on that edge is above
			// 0; output columns always vary along both.
			alongX.add( aggregation.getXGroupLevel( ) > 0 );
			alongY.add( aggregation.getYGroupLevel( ) > 0 );
		}
		for ( IColumnMeta column : query.getOutputColumns( ) )
		{
			names.add( column.getName( ) );
			alongX.add( true );
			alongY.add( true );
		}
		List<Object[]> cells = new ArrayList<Object[]>( );
		// Math.max(1, ...) gives an edge with no tuples one pass with no members, so that cell
		// totals across it. For example, 3 x tuples and 0 y tuples give 3 cells. Cells are stored
		// x-major at index x * max(1, y count) + y.
		for ( int x = 0; x < Math.max( 1, xTuples.size( ) ); x++ )
		{
			for ( int y = 0; y < Math.max( 1, yTuples.size( ) ); y++ )
			{
				FactTable.checkStop( context );
				// Copying to the tuple's depth shortens the member arrays, so a drilled tuple's
				// aggregations are taken only at its shown levels.
				setCell( xTuples.isEmpty( ) ? new Object[0] : Arrays.copyOf( xTuples.get( x ), xDepths[x] ),
						yTuples.isEmpty( ) ? new Object[0] : Arrays.copyOf( yTuples.get( y ), yDepths[y] ) );
				List<Object> values = new ArrayList<Object>( );
				for ( IAggregationDefinition aggregation : query.getAggregations( ) )
					values.add( evaluator.aggregate( aggregation ) );
				for ( IColumnMeta column : query.getOutputColumns( ) )
					values.add( evaluator.value( column ) );
				cells.add( values.toArray( ) );
			}
		}
		// An edge with no levels gets no edge cursor.
		return new MultiDimensionalCursor( xLevels.isEmpty( ) ? null : new EdgeCursor( xLevels, xTuples, xDepths ),
				yLevels.isEmpty( ) ? null : new EdgeCursor( yLevels, yTuples, yDepths ),
				names,
				alongX,
				alongY,
				cells );
	}

	/**
	 * The distinct tuples of an edge; from the mirror level down, every combination of the
	 * members of each level under each parent.
	 */
	private static List<Object[]> tuples( List<Object[]> keys, int mirror )
	{
		// A LinkedHashMap keyed by Arrays.asList compares keys element by element and keeps
		// first-seen order.
		Map<List<Object>, Object[]> distinct = new LinkedHashMap<List<Object>, Object[]>( );
		for ( Object[] key : keys )
			distinct.put( Arrays.asList( key ), key );
		List<Object[]> tuples = new ArrayList<Object[]>( distinct.values( ) );
		// With a negative mirror level, no tuples or a zero-level edge, the distinct tuples are
		// returned as they are.
		if ( mirror < 0 || tuples.isEmpty( ) || tuples.get( 0 ).length == 0 )
			return tuples;
		int levels = tuples.get( 0 ).length;
		List<Object[]> combined = new ArrayList<Object[]>( );
		// Collects the distinct prefixes above the mirror level in first-seen order; with mirror 0
		// this is one empty prefix.
		for ( Object[] tuple : tuples )
		{
			boolean known = false;
			for ( Object[] prefix : combined )
				known = known || Arrays.asList( prefix ).equals( Arrays.asList( tuple ).subList( 0, mirror ) );
			if ( !known )
				combined.add( Arrays.copyOf( tuple, mirror ) );
		}
		// Each level from the mirror down crosses every prefix with all members seen at that level
		// across all tuples. For example, mirror 1 with (A,x) and (B,y) gives (A,x), (A,y), (B,x),
		// (B,y).
		for ( int level = mirror; level < levels; level++ )
		{
			Set<Object> members = new LinkedHashSet<Object>( );
			for ( Object[] tuple : tuples )
				members.add( tuple[level] );
			List<Object[]> next = new ArrayList<Object[]>( );
			for ( Object[] prefix : combined )
			{
				for ( Object member : members )
				{
					Object[] tuple = Arrays.copyOf( prefix, level + 1 );
					tuple[level] = member;
					next.add( tuple );
				}
			}
			combined = next;
		}
		return combined;
	}

	/**
	 * Drops the members at the filter's target level that fail it, with the members of any
	 * level below them.
	 */
	private void filterMembers( IFilterDefinition filter, List<Object[]> xTuples, List<Object[]> yTuples )
			throws LinkedDataModelException
	{
		IColumnMeta target = ( (FilterDefinition) filter ).getColumn( );
		boolean onX = xLevels.contains( target );
		List<IColumnMeta> levels = onX ? xLevels : yLevels;
		List<Object[]> tuples = onX ? xTuples : yTuples;
		// A filter column that is not a level of the edge, as with filters on aggregations, is
		// judged at the edge's innermost level.
		int level = levels.indexOf( target );
		if ( level < 0 )
			level = levels.size( ) - 1;
		if ( level < 0 )
			return;
		Map<List<Object>, List<Object>> parents = new LinkedHashMap<List<Object>, List<Object>>( );
		Map<List<Object>, Object> values = new HashMap<List<Object>, Object>( );
		// Each distinct prefix through the target level is judged once, with the cell set at that
		// prefix and at the qualifier members on the other edge.
		for ( Object[] tuple : tuples )
		{
			List<Object> prefix = Arrays.asList( tuple ).subList( 0, level + 1 );
			if ( values.containsKey( prefix ) )
				continue;
			Object[] other = qualifiers( filter, onX ? yLevels : xLevels );
			setCell( onX ? prefix.toArray( ) : other, onX ? other : prefix.toArray( ) );
			values.put( prefix, subject( filter ) );
			// The parent is the prefix minus the target level, so ranking compares siblings only.
			parents.put( prefix, prefix.subList( 0, level ) );
		}
		Set<List<Object>> dropped = new LinkedHashSet<List<Object>>( );
		// Rank filters keep the top or bottom members within each parent. For example, under
		// parent (A) the children x, y and z with values 5, 9 and 7 under TOP_N 2 keep y and z and
		// drop x.
		if ( filter.getFilterFunction( ).isRank( ) )
		{
			Map<List<Object>, List<List<Object>>> byParent = new LinkedHashMap<List<Object>, List<List<Object>>>( );
			for ( Map.Entry<List<Object>, List<Object>> entry : parents.entrySet( ) )
			{
				if ( !byParent.containsKey( entry.getValue( ) ) )
					byParent.put( entry.getValue( ), new ArrayList<List<Object>>( ) );
				byParent.get( entry.getValue( ) ).add( entry.getKey( ) );
			}
			for ( List<List<Object>> candidates : byParent.values( ) )
				dropped.addAll( Filters.unranked( filter, candidates, values, evaluator ) );
		}
		else
		{
			for ( Map.Entry<List<Object>, Object> entry : values.entrySet( ) )
			{
				if ( !Filters.accepts( filter, entry.getValue( ), evaluator ) )
					dropped.add( entry.getKey( ) );
			}
		}
		// Walking backwards lets removal by index leave the unvisited tuples in place; every tuple
		// under a dropped prefix goes, deeper levels included.
		for ( int i = tuples.size( ) - 1; i >= 0; i-- )
		{
			if ( dropped.contains( Arrays.asList( tuples.get( i ) ).subList( 0, level + 1 ) ) )
				tuples.remove( i );
		}
	}

	/**
	 * The members of the other edge's levels the operation is pinned to, as far as they go.
	 */
	private static Object[] qualifiers( Object operation, List<IColumnMeta> otherLevels )
	{
		// An operation without axis qualifiers is read at no members of the other edge, that is,
		// across all of it.
		if ( !( operation instanceof IOperationWithAxisQualifier ) && !( operation instanceof SortDefinitionWithAxisQualifier ) )
			return new Object[0];
		Map<IColumnMeta, Object> qualifiers = operation instanceof IOperationWithAxisQualifier
				? ( (IOperationWithAxisQualifier) operation ).getAxisQualifiers( )
				: ( (SortDefinitionWithAxisQualifier) operation ).getAxisQualifiers( );
		List<Object> members = new ArrayList<Object>( );
		// Stops at the first level without a qualifier, so the result is always a leading run of
		// the other edge's levels. For example, with levels (region, city) and only city
		// qualified, it is empty.
		for ( IColumnMeta level : otherLevels )
		{
			if ( !qualifiers.containsKey( level ) )
				break;
			members.add( qualifiers.get( level ) );
		}
		return members.toArray( );
	}

	private Object subject( IFilterDefinition filter ) throws LinkedDataModelException
	{
		// An aggregation filter tests the aggregation at the cell, a formula filter its formula
		// column, and any other filter the member of its own column.
		if ( filter instanceof AggregationFilterDefinition )
			return evaluator.aggregate( ( (AggregationFilterDefinition) filter ).getAggregationDefinition( ) );
		if ( filter instanceof FormulaWithAggregationFilterDefinition )
			return evaluator.value( ( (FormulaWithAggregationFilterDefinition) filter ).getBaseColumn( ) );
		return cellMember( ( (FilterDefinition) filter ).getColumn( ) );
	}

	/**
	 * The member of a level in the current cell.
	 */
	private Object cellMember( IColumnMeta level )
	{
		// Gives null when the level lies beyond the members the cell gives, or on neither edge.
		int x = xLevels.indexOf( level );
		if ( x >= 0 )
			return x < cellX.length ? cellX[x] : null;
		int y = yLevels.indexOf( level );
		return y >= 0 && y < cellY.length ? cellY[y] : null;
	}

	/**
	 * Collapses the tuples on a drill path below its last level.
	 * 
	 * @return the levels each tuple shows
	 */
	private static int[] drill( List<Object[]> tuples, IDrillFilterDefinition drills, int levels )
	{
		List<Object[]> result = new ArrayList<Object[]>( );
		List<Integer> depths = new ArrayList<Integer>( );
		Set<List<Object>> seen = new LinkedHashSet<List<Object>>( );
		for ( Object[] tuple : tuples )
		{
			// By default a tuple shows all levels; each drill path it lies on lowers this to that
			// path's length, so the shortest matching path wins.
			int depth = levels;
			for ( List<Object[]> path : drills == null ? Collections.<List<Object[]>> emptyList( ) : drills.getTuple( ) )
			{
				if ( onPath( tuple, path ) )
					depth = Math.min( depth, path.size( ) );
			}
			Object[] shown = truncate( tuple, depth );
			// Tuples collapsed to the same shown members become one, kept at the first one's place
			// with its depth.
			if ( seen.add( Arrays.asList( shown ) ) )
			{
				result.add( shown );
				depths.add( depth );
			}
		}
		// Replaces the caller's list in place; the returned depths match it index for index.
		tuples.clear( );
		tuples.addAll( result );
		int[] array = new int[depths.size( )];
		for ( int i = 0; i < array.length; i++ )
			array[i] = depths.get( i );
		return array;
	}

	private static boolean onPath( Object[] tuple, List<Object[]> path )
	{
		for ( int level = 0; level < path.size( ); level++ )
		{
			// Each step of a path lists the members allowed at that level; the tuple lies on the
			// path only if its member is among them at every step.
			if ( !Arrays.asList( path.get( level ) ).contains( tuple[level] ) )
				return false;
		}
		return true;
	}

	private static Object[] truncate( Object[] tuple, int depth )
	{
		// Levels below the depth become null while the array keeps its length; a depth that covers
		// all levels returns the tuple itself.
		Object[] shown = new Object[tuple.length];
		System.arraycopy( tuple, 0, shown, 0, Math.min( depth, tuple.length ) );
		return depth >= tuple.length ? tuple : shown;
	}

	/**
	 * Orders an edge's tuples level by level: by the sorts on aggregated values at a level, then
	 * by the level's members in its direction, ascending unless sorted otherwise.
	 */
	private void sort( List<Object[]> tuples, List<IColumnMeta> levels, List<IColumnMeta> otherLevels,
			int[] depths ) throws LinkedDataModelException
	{
		final List<List<ISortDefinition>> byLevel = new ArrayList<List<ISortDefinition>>( );
		final boolean[] ascending = new boolean[levels.size( )];
		Arrays.fill( ascending, true );
		for ( int level = 0; level < levels.size( ); level++ )
			byLevel.add( new ArrayList<ISortDefinition>( ) );
		for ( ISortDefinition sort : query.getSorts( ) )
		{
			int level = levels.indexOf( sort.getColumn( ) );
			if ( level < 0 )
				continue;
			// Axis-qualified sorts on a level order by values at that level, while a plain sort
			// only sets the level's direction, and a later one overrides an earlier one.
			if ( sort instanceof SortDefinitionWithAxisQualifier )
				byLevel.get( level ).add( sort );
			else
				ascending[level] = sort.isAsc( );
		}
		// The keys are laid out level by level: the values of the level's qualified sorts, then
		// its member. For example, levels (year, month) with one qualified sort on year give [sort
		// value, year, month].
		final Map<Object[], Object[]> keys = new HashMap<Object[], Object[]>( );
		for ( Object[] tuple : tuples )
		{
			List<Object> tupleKeys = new ArrayList<Object>( );
			for ( int level = 0; level < levels.size( ); level++ )
			{
				for ( ISortDefinition sort : byLevel.get( level ) )
				{
					// A sort value is read at the tuple's prefix through this level, with the
					// sort's qualifier members on the other edge.
					Object[] prefix = Arrays.copyOf( tuple, level + 1 );
					Object[] other = qualifiers( sort, otherLevels );
					setCell( levels == xLevels ? prefix : other, levels == xLevels ? other : prefix );
					tupleKeys.add( evaluator.sortKey( sort ) );
				}
				tupleKeys.add( tuple[level] );
			}
			keys.put( tuple, tupleKeys.toArray( ) );
		}
		// Depths are held by tuple identity so that they can be put back in step with the sorted
		// list.
		Map<Object[], Integer> depthOf = new HashMap<Object[], Integer>( );
		for ( int i = 0; i < tuples.size( ); i++ )
			depthOf.put( tuples.get( i ), depths[i] );
		Collections.sort( tuples, new Comparator<Object[]>( ) {

			public int compare( Object[] a, Object[] b )
			{
				// Walks the keys in the order they were built, with i advancing over both key
				// arrays in step; Collections.sort is stable, so tuples whose keys are all equal
				// keep their previous order.
				Object[] ka = keys.get( a ), kb = keys.get( b );
				int i = 0;
				for ( int level = 0; level < ascending.length; level++ )
				{
					for ( ISortDefinition sort : byLevel.get( level ) )
					{
						int c = CompareUtil.compareObject( ka[i], kb[i] );
						i++;
						if ( c != 0 )
							return sort.isAsc( ) ? c : -c;
					}
					int c = CompareUtil.compareObject( ka[i], kb[i] );
					i++;
					if ( c != 0 )
						return ascending[level] ? c : -c;
				}
				return 0;
			}
		} );
		for ( int i = 0; i < tuples.size( ); i++ )
			depths[i] = depthOf.get( tuples.get( i ) );
	}

	private static void cap( List<Object[]> tuples, int max )
	{
		// Drops tuples from the end; a max of zero or less empties the list.
		while ( tuples.size( ) > max )
			tuples.remove( tuples.size( ) - 1 );
	}

	/**
	 * Values are read at these members, of as many levels of each edge as they give.
	 */
	private void setCell( Object[] x, Object[] y )
	{
		cellX = x;
		cellY = y;
		// The evaluator moves to a row inside the cell with index -1, so column values come from
		// that row and aggregations are read at the cell's members.
		evaluator.setRow( representative( x, y, new int[0] ), -1 );
	}

	/**
	 * The first row in the cell, or a row of no data set rows where the cell is empty.
	 */
	private int[] representative( Object[] x, Object[] y, int[] none )
	{
		for ( int row = 0; row < rows.size( ); row++ )
		{
			// The first kept row whose keys begin with the cell's members is used; an empty member
			// array matches any row.
			if ( startsWith( xKeys.get( row ), x ) && startsWith( yKeys.get( row ), y ) )
				return rows.get( row );
		}
		// With no matching row this gives a row of the fact rows' width filled with -1; with no
		// kept rows it gives the supplied empty array.
		int[] empty = rows.isEmpty( ) ? none : new int[rows.get( 0 ).length];
		Arrays.fill( empty, -1 );
		return empty;
	}

	private static boolean startsWith( Object[] key, Object[] prefix )
	{
		for ( int i = 0; i < prefix.length; i++ )
		{
			// Compares only the prefix's length, with nulls equal only to nulls.
			if ( prefix[i] == null ? key[i] != null : !prefix[i].equals( key[i] ) )
				return false;
		}
		return true;
	}

	public int instanceOf( IAggregationDefinition aggregation, int row ) throws LinkedDataModelException
	{
		// The row's instance in the partition at the aggregation's group levels, capped at the
		// edges' level counts.
		return partition( xLength( aggregation, xLevels.size( ) ), yLength( aggregation, yLevels.size( ) ) )[row];
	}

	private static int xLength( IAggregationDefinition aggregation, int limit )
	{
		// For example, an x group level of 3 on an edge of 2 levels gives 2.
		return Math.min( aggregation.getXGroupLevel( ), limit );
	}

	private static int yLength( IAggregationDefinition aggregation, int limit )
	{
		return Math.min( aggregation.getYGroupLevel( ), limit );
	}

	private int[] partition( int xLength, int yLength )
	{
		List<Integer> lengths = Arrays.asList( xLength, yLength );
		int[] instances = partitions.get( lengths );
		if ( instances == null )
		{
			Map<List<Object>, Integer> ids = new HashMap<List<Object>, Integer>( );
			instances = new int[rows.size( )];
			for ( int row = 0; row < rows.size( ); row++ )
			{
				// For example, x keys (A,1), (A,2), (B,1) with lengths (1, 0) give keys [A], [A],
				// [B] and instances 0, 0, 1.
				List<Object> key = key( xKeys.get( row ), xLength, yKeys.get( row ), yLength );
				if ( !ids.containsKey( key ) )
					ids.put( key, ids.size( ) );
				instances[row] = ids.get( key );
			}
			partitions.put( lengths, instances );
			// The id map is kept so that value() can count instances and find a cell's instance
			// from its members.
			instanceIds.put( lengths, ids );
		}
		return instances;
	}

	private static List<Object> key( Object[] x, int xLength, Object[] y, int yLength )
	{
		List<Object> key = new ArrayList<Object>( Arrays.asList( x ).subList( 0, xLength ) );
		key.addAll( Arrays.asList( y ).subList( 0, yLength ) );
		return key;
	}

	/**
	 * The aggregation at the current row's members, or in a cell at the members of as many
	 * levels as the cell gives.
	 */
	public Object value( IAggregationDefinition aggregation, int row ) throws LinkedDataModelException
	{
		// A negative row means a cell, whose lengths are also capped by the members it gives, so a
		// drilled cell showing 1 of 2 x levels aggregates at x length 1.
		int xLength = xLength( aggregation, row < 0 ? cellX.length : xLevels.size( ) );
		int yLength = yLength( aggregation, row < 0 ? cellY.length : yLevels.size( ) );
		List<Object> cacheKey = Arrays.asList( aggregation, xLength, yLength );
		Object[] values = aggregates.get( cacheKey );
		// The partition is taken before computing, because the computation needs the instances and
		// their count.
		int[] instances = partition( xLength, yLength );
		if ( values == null )
		{
			Object[] savedX = cellX, savedY = cellY;
			int[] savedRow = row < 0 ? null : rows.get( row );
			values = Aggregator.compute( aggregation,
					rows,
					instances,
					instanceIds.get( Arrays.asList( xLength, yLength ) ).size( ),
					evaluator,
					this );
			aggregates.put( cacheKey, values );
			// The cell and the evaluator's row are put back after computing, so the caller goes on
			// reading where it was.
			cellX = savedX;
			cellY = savedY;
			if ( row >= 0 )
				evaluator.setRow( savedRow, row );
			else
				setCell( savedX, savedY );
		}
		if ( row >= 0 )
			return values[instances[row]];
		// A cell whose members no kept row shares, such as a mirrored combination with no data,
		// has no instance and gets null.
		Integer instance = instanceIds.get( Arrays.asList( xLength, yLength ) )
				.get( key( cellX, xLength, cellY, yLength ) );
		return instance == null ? null : values[instance];
	}
}
