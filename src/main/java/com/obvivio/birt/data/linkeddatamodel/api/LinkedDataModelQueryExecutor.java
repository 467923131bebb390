/*
 * Runs table and cube queries over a linked data model's data sets. Each entry point first
 * resolves a context and returns stored results when the context's reader holds them under the
 * query id. Otherwise it gathers into one ordered set every data set column the query reads,
 * directly or through formulas and aggregations, along with per data set row selections from
 * IN_INDEX filters. That set and selection build a fact table for the table or cube execution, and
 * the resulting cursor is saved under the query id when the context has a writer.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.FilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.query.FactTable;
import com.obvivio.birt.data.linkeddatamodel.impl.query.MDExecution;
import com.obvivio.birt.data.linkeddatamodel.impl.query.TabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.query.TabularExecution;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs queries over linked data models.
 */
public class LinkedDataModelQueryExecutor
{

	/**
	 * Computes a table query, storing its results where its context has a writer, or reads back
	 * the results stored under its id where its context has a reader.
	 */
	public static ITabularCursor executeFlatQuery( ITabularQuery tabularQuery ) throws LinkedDataModelException
	{
		// Only TabularQuery instances are accepted; any other implementation of the interface
		// fails this cast.
		TabularQuery query = (TabularQuery) tabularQuery;
		// Without a context, a default one is made with no reader or writer and every cap at
		// Integer.MAX_VALUE. It is set back on the query so that the execution sees the same
		// context.
		LinkedDataModelQueryContext context = query.getContext( ) == null ? new LinkedDataModelQueryContext( )
				: query.getContext( );
		query.setContext( context );
		// Stored results are read back only when the reader holds an entry for this id; otherwise
		// the query is computed even though a reader is present.
		if ( context.getReader( ) != null && TabularCursor.isStored( context.getReader( ), query.getQueryId( ) ) )
			return TabularCursor.load( context.getReader( ), query );
		// The read set keeps the order of first reference: query columns, then aggregations,
		// filters, groups and sorts.
		Set<IColumnMeta> read = new LinkedHashSet<IColumnMeta>( );
		// Maps a data set name to the row indexes that an IN_INDEX filter allows.
		Map<String, IntSet> selection = new HashMap<String, IntSet>( );
		collect( query, read, selection );
		FactTable facts = new FactTable( read, query.getJoins( ), selection, context );
		TabularCursor cursor = new TabularExecution( query, facts, facts.getRows( ), context ).execute( );
		// Saving needs both a writer and a query id; without an id the cursor is only returned.
		if ( context.getWriter( ) != null && query.getQueryId( ) != null )
			cursor.save( context.getWriter( ), query.getQueryId( ) );
		return cursor;
	}

	/**
	 * Computes a cube query, storing its result where its context has a writer, or reads back the
	 * result stored under its id where its context has a reader.
	 */
	public static IMultiDimensionalCursor executeMultiDimensionalQuery( IMultiDimensionalQuery mdQuery )
			throws LinkedDataModelException
	{
		MultiDimensionalQuery query = (MultiDimensionalQuery) mdQuery;
		// Unlike the table path, a default context made here is not stored on the query; it is
		// passed straight to the execution.
		LinkedDataModelQueryContext context = query.getContext( ) == null ? new LinkedDataModelQueryContext( )
				: query.getContext( );
		// The loader is given the group columns of both edges along with the id.
		if ( context.getReader( ) != null && MultiDimensionalCursor.isStored( context.getReader( ), query.getQueryId( ) ) )
			return MultiDimensionalCursor.load( context.getReader( ),
					query.getQueryId( ),
					query.getXEdge( ).getGroupColumns( ),
					query.getYEdge( ).getGroupColumns( ) );
		Set<IColumnMeta> read = new LinkedHashSet<IColumnMeta>( );
		Map<String, IntSet> selection = new HashMap<String, IntSet>( );
		// Edge group columns are collected first, then output columns, aggregations, filters and
		// sorts, which fixes the order of the read set.
		for ( IColumnMeta column : query.getXEdge( ).getGroupColumns( ) )
			collect( column, read );
		for ( IColumnMeta column : query.getYEdge( ).getGroupColumns( ) )
			collect( column, read );
		for ( IColumnMeta column : query.getOutputColumns( ) )
			collect( column, read );
		for ( IAggregationDefinition aggregation : query.getAggregations( ) )
			collect( aggregation, read );
		// Only the query's top-level filters can add row selections here.
		collect( query.getFilters( ), read, selection );
		for ( ISortDefinition sort : query.getSorts( ) )
			collect( sort, read );
		FactTable facts = new FactTable( read, query.getJoins( ), selection, context );
		MultiDimensionalCursor cursor = new MDExecution( query, facts, context ).execute( );
		if ( context.getWriter( ) != null && query.getQueryId( ) != null )
			cursor.save( context.getWriter( ), query.getQueryId( ) );
		return cursor;
	}

	/**
	 * Collects the data set columns a query's columns, aggregations, filters, groups and sorts
	 * read, and the rows of data sets its IN_INDEX filters allow.
	 */
	private static void collect( TabularQuery query, Set<IColumnMeta> read, Map<String, IntSet> selection )
			throws LinkedDataModelException
	{
		for ( IColumnMeta column : query.getColumns( ) )
			collect( column, read );
		for ( IAggregationDefinition aggregation : query.getAggregations( ) )
			collect( aggregation, read );
		collect( query.getFilters( ), read, selection );
		// Group filters go through the single-filter overload, so an IN_INDEX filter inside a
		// group adds no row selection.
		for ( IGroupDefinition group : query.getGroups( ) )
		{
			collect( group.getColumn( ), read );
			for ( IFilterDefinition filter : group.getFilters( ) )
				collect( filter, read );
			for ( ISortDefinition sort : group.getSorts( ) )
				collect( sort, read );
		}
		for ( ISortDefinition sort : query.getSorts( ) )
			collect( sort, read );
	}

	/**
	 * Collects what filters read; an IN_INDEX filter gives the rows of its data set to read.
	 */
	private static void collect( List<IFilterDefinition> filters, Set<IColumnMeta> read,
			Map<String, IntSet> selection ) throws LinkedDataModelException
	{
		for ( IFilterDefinition filter : filters )
		{
			// An IN_INDEX filter's first operand is the set of allowed row indexes for its
			// column's data set. Its column is not added to the read set, and a later IN_INDEX
			// filter on the same data set replaces an earlier one.
			if ( filter.getFilterFunction( ) == FilterFunction.IN_INDEX )
				selection.put( ( (FilterDefinition) filter ).getColumn( ).getDataSet( ).getName( ),
						(IntSet) filter.getOperands( )[0] );
			else
				collect( filter, read );
		}
	}

	private static void collect( IFilterDefinition filter, Set<IColumnMeta> read ) throws LinkedDataModelException
	{
		// Every filter handled here must be a FilterDefinition. Its column is read first, then the
		// aggregation or base column of the two aggregation-bearing filter kinds.
		collect( ( (FilterDefinition) filter ).getColumn( ), read );
		if ( filter instanceof AggregationFilterDefinition )
			collect( ( (AggregationFilterDefinition) filter ).getAggregationDefinition( ), read );
		if ( filter instanceof FormulaWithAggregationFilterDefinition )
			collect( ( (FormulaWithAggregationFilterDefinition) filter ).getBaseColumn( ), read );
		// Operands may themselves be columns, aggregations or collections of them, and these are
		// read too.
		collect( filter.getOperands( ), read );
	}

	private static void collect( ISortDefinition sort, Set<IColumnMeta> read ) throws LinkedDataModelException
	{
		collect( sort.getColumn( ), read );
		if ( sort instanceof AggregationSortDefinition )
			collect( ( (AggregationSortDefinition) sort ).getAggregationDefinition( ), read );
		if ( sort instanceof FormulaWithAggregationSortDefinition )
			collect( ( (FormulaWithAggregationSortDefinition) sort ).getBaseColumn( ), read );
	}

	private static void collect( Object[] items, Set<IColumnMeta> read ) throws LinkedDataModelException
	{
		for ( Object item : items )
		{
			// Items of any other type, such as constants, are skipped. Collections are flattened
			// recursively, so a list of lists of columns reads every column.
			if ( item instanceof IColumnMeta )
				collect( (IColumnMeta) item, read );
			else if ( item instanceof IAggregationDefinition )
				collect( (IAggregationDefinition) item, read );
			else if ( item instanceof Collection )
				collect( ( (Collection<?>) item ).toArray( ), read );
		}
	}

	private static void collect( IAggregationDefinition aggregation, Set<IColumnMeta> read )
			throws LinkedDataModelException
	{
		// A target aggregation takes precedence over a target column, so a chain of aggregations
		// is followed down to its column. Arguments are read in either case.
		if ( aggregation.getTargetAggregation( ) != null )
			collect( aggregation.getTargetAggregation( ), read );
		else if ( aggregation.getTargetColumn( ) != null )
			collect( aggregation.getTargetColumn( ), read );
		collect( aggregation.getArguments( ), read );
	}

	/**
	 * A formula column reads what its formula refers to; a data set column reads itself.
	 */
	static void collect( IColumnMeta column, Set<IColumnMeta> read ) throws LinkedDataModelException
	{
		// A null column is ignored, and a column already present ends the walk, which also keeps
		// formulas that refer back to each other from looping.
		if ( column == null || read.contains( column ) )
			return;
		// Columns must be ColumnMeta instances so that their formula can be reached.
		ColumnMeta meta = (ColumnMeta) column;
		if ( meta.getFormula( ) == null )
		{
			read.add( column );
			return;
		}
		// The formula column is added before its references are walked, so it already counts as
		// visited during the recursion; for example, formula F over A and B yields the read order
		// F, A, B.
		read.add( column );
		for ( IColumnMeta referred : meta.getFormula( ).getReferredColumn( ) )
			collect( referred, read );
		for ( IAggregationDefinition aggregation : meta.getFormula( ).getReferredAggregation( ) )
			collect( aggregation, read );
	}
}
