/*
 * Holds what a cube query asks for. Joins, aggregations and output columns are given at
 * construction, and the x and y level lists are wrapped in two edges. Filters and sorts are
 * appended afterwards. Query id and context start null and are set separately. Nothing is checked
 * or copied: the lists passed in and returned are the same objects this query holds.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMDEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * What a cube query asks the engine for: the levels of its edges, the joins between the data
 * sets it reads, its aggregations, the other columns of its cells, its filters and sorts.
 */
public class MultiDimensionalQuery implements IMultiDimensionalQuery
{

	private List<JoinDefinition> joins;
	private Edge xEdge;
	private Edge yEdge;
	private List<IAggregationDefinition> aggregations;
	private List<IColumnMeta> outputColumns;
	/**
	 * Filters and sorts start empty, unlike the constructor-supplied lists, so addFilters and
	 * addSorts never meet a null target.
	 */
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );
	private String queryId;
	private LinkedDataModelQueryContext context;

	/**
	 * @param reference
	 *            a query whose results this one refines; none is used
	 */
	public MultiDimensionalQuery( Object reference, List<JoinDefinition> joins, List<IColumnMeta> xColumns,
			List<IColumnMeta> yColumns, List<IAggregationDefinition> aggregations,
			List<IColumnMeta> outputColumns )
	{
		// The reference argument is ignored, and the lists are kept as passed, so later changes
		// the caller makes to them show up in this query.
		this.joins = joins;
		// Per the aggregation levels, x is the column edge and y the row edge; an aggregation's x
		// and y group levels count levels of these lists.
		this.xEdge = new Edge( xColumns );
		this.yEdge = new Edge( yColumns );
		this.aggregations = aggregations;
		this.outputColumns = outputColumns;
	}

	public Edge getXEdge( )
	{
		return xEdge;
	}

	public Edge getYEdge( )
	{
		return yEdge;
	}

	public List<JoinDefinition> getJoins( )
	{
		return joins;
	}

	public List<IAggregationDefinition> getAggregations( )
	{
		return aggregations;
	}

	public List<IColumnMeta> getOutputColumns( )
	{
		return outputColumns;
	}

	public List<IFilterDefinition> getFilters( )
	{
		return filters;
	}

	public void addFilters( List<IFilterDefinition> filters )
	{
		// Appends after any earlier filters and keeps duplicates; a null list throws
		// NullPointerException from addAll.
		this.filters.addAll( filters );
	}

	public List<ISortDefinition> getSorts( )
	{
		return sorts;
	}

	public void addSorts( List<ISortDefinition> sorts )
	{
		this.sorts.addAll( sorts );
	}

	public String getQueryId( )
	{
		return queryId;
	}

	public void setQueryId( String queryId )
	{
		this.queryId = queryId;
	}

	public LinkedDataModelQueryContext getContext( )
	{
		return context;
	}

	public void setContext( LinkedDataModelQueryContext context )
	{
		this.context = context;
	}

	public static class Edge implements IMDEdgeDefinition
	{

		private List<IColumnMeta> columns;
		/**
		 * Stays -1 until setMirrorStartGroup is called; no range is checked on the value set.
		 */
		private int mirrorStartGroup = -1;
		private IDrillFilterDefinition drills;

		/**
		 * Package-private, so edges are built only by code in this package, as this query does
		 * once for each axis.
		 */
		Edge( List<IColumnMeta> columns )
		{
			this.columns = columns;
		}

		/**
		 * Declares LinkedDataModelException for the interface, but this implementation never
		 * throws.
		 */
		public List<IColumnMeta> getGroupColumns( ) throws LinkedDataModelException
		{
			return columns;
		}

		public int getMirrorStartGroup( )
		{
			return mirrorStartGroup;
		}

		public void setMirrorStartGroup( int level )
		{
			this.mirrorStartGroup = level;
		}

		public IDrillFilterDefinition getDrillFilter( )
		{
			return drills;
		}

		public void setDrillFilter( IDrillFilterDefinition drills )
		{
			// No check ties the drill paths to this edge's levels; null clears them.
			this.drills = drills;
		}
	}
}
