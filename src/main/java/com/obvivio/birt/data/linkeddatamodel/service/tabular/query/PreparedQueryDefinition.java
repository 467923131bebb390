/*
 * Wraps a caller's QueryDefinition so bindings can be added to a query without changing the
 * wrapped definition. Apart from getOriginalQuery, addBinding and getBindings, every method
 * forwards to the wrapped definition, so setters such as setMaxRows or addFilter do change it.
 * Only bindings are kept apart, in an ordered map that getBindings merges with the wrapped
 * definition's own bindings on each call.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryExecutionHints;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;

public class PreparedQueryDefinition extends QueryDefinition 
{
	/**
	 * The wrapped definition; the methods shown read and write it rather than state inherited from
	 * QueryDefinition.
	 */
	private QueryDefinition queryDefn;
	/**
	 * Bindings added through this wrapper, in insertion order; the wrapped definition never
	 * receives them.
	 */
	private Map<String, IBinding> preparedBindings = new LinkedHashMap<String, IBinding>();
	
	/**
	 * The definition is stored as given, so forwarding setters change the caller's object.
	 */
	public PreparedQueryDefinition( QueryDefinition queryDefn )
	{
		this.queryDefn = queryDefn;
	}

	/**
	 * Its name keys the optimized data models and alias maps looked up by the prepared data set
	 * query.
	 */
	public IQueryDefinition getOriginalQuery( )
	{
		return queryDefn;
	}

	public String getDataSetName( )
	{
		return queryDefn.getDataSetName( );
	}

	public void setDataSetName( String dataSetName )
	{
		queryDefn.setDataSetName( dataSetName );
	}

	public boolean needAutoBinding( )
	{
		return queryDefn.needAutoBinding( );
	}

	public String getQueryResultsID( )
	{
		return queryDefn.getQueryResultsID( );
	}

	public void setQueryResultsID( String queryResultsID )
	{
		queryDefn.setQueryResultsID( queryResultsID );
	}

	public Collection getInputParamBindings( )
	{
		return queryDefn.getInputParamBindings( );
	}

	public void addInputParamBinding( InputParameterBinding binding )
	{
		queryDefn.addInputParamBinding( binding );
	}

	public void setColumnProjection( String[] projectedColumns )
	{
		queryDefn.setColumnProjection( projectedColumns );
	}

	public String[] getColumnProjection( )
	{
		return queryDefn.getColumnProjection( );
	}

	public IBaseQueryDefinition getSourceQuery( )
	{
		return queryDefn.getSourceQuery( );
	}

	public void setSourceQuery( IBaseQueryDefinition sourceQuery )
	{
		queryDefn.setSourceQuery( sourceQuery );
	}

	public void setIsSummaryQuery( boolean isSummaryQuery )
	{
		queryDefn.setIsSummaryQuery( isSummaryQuery );
	}

	public boolean isSummaryQuery( )
	{
		return queryDefn.isSummaryQuery( );
	}

	public List getGroups( )
	{
		return queryDefn.getGroups( );
	}

	public void addGroup( GroupDefinition group )
	{
		queryDefn.addGroup( group );
	}

	public boolean usesDetails( )
	{
		return queryDefn.usesDetails( );
	}

	public void setUsesDetails( boolean usesDetails )
	{
		queryDefn.setUsesDetails( usesDetails );
	}

	public IBaseQueryDefinition getParentQuery( )
	{
		return queryDefn.getParentQuery( );
	}

	public int getMaxRows( )
	{
		return queryDefn.getMaxRows( );
	}

	public void setMaxRows( int maxRows )
	{
		queryDefn.setMaxRows( maxRows );
	}

	public void setStartingRow( int startingRow )
	{
		queryDefn.setStartingRow( startingRow );
	}

	public int getStartingRow( )
	{
		return queryDefn.getStartingRow( );
	}

	public void setDistinctValue( boolean distinctValue )
	{
		queryDefn.setDistinctValue( distinctValue );
	}

	public boolean getDistinctValue( )
	{
		return queryDefn.getDistinctValue( );
	}

	/**
	 * Result set expressions go to the wrapped definition, not to the prepared binding map.
	 */
	public void addResultSetExpression( String name, IBaseExpression expression )
	{
		queryDefn.addResultSetExpression( name, expression );
	}

	/**
	 * Names are checked only against bindings added here, not the wrapped definition's; a repeated
	 * name throws DataException with key data.engine.DuplicatedBindingName and keeps the first
	 * binding.
	 */
	public void addBinding( IBinding binding ) throws DataException
	{
		String bindingName = binding.getBindingName( );
		if( preparedBindings.containsKey( bindingName ) )
		{
			throw new DataException( "data.engine.DuplicatedBindingName", bindingName ) ;
		}
		preparedBindings.put( bindingName, binding );
	}

	/**
	 * Builds a new map each call, prepared bindings first, then wrapped ones; a shared name keeps
	 * the prepared position but takes the wrapped binding, so prepared {A, B} and wrapped {B', C}
	 * yield A, B', C.
	 */
	public Map getBindings( )
	{	
		LinkedHashMap<String, IBinding> bindings = new LinkedHashMap<String, IBinding>();
		bindings.putAll( preparedBindings );
		bindings.putAll( queryDefn.getBindings( ) );
		return bindings;
	}

	public Map getResultSetExpressions( )
	{
		return queryDefn.getResultSetExpressions( );
	}

	public boolean cacheQueryResults( )
	{
		return queryDefn.cacheQueryResults( );
	}

	public void setCacheQueryResults( boolean cacheQueryResults )
	{
		queryDefn.setCacheQueryResults( cacheQueryResults );
	}

	public void setQueryExecutionHints( IQueryExecutionHints hints )
	{
		queryDefn.setQueryExecutionHints( hints );
	}

	public IQueryExecutionHints getQueryExecutionHints( )
	{
		return queryDefn.getQueryExecutionHints( );
	}

	public String getName( )
	{
		return queryDefn.getName( );
	}

	public void setName( String name )
	{
		queryDefn.setName( name );
	}

	public void setAsTempQuery( )
	{
		queryDefn.setAsTempQuery( );
	}

	public boolean isTempQuery( )
	{
		return queryDefn.isTempQuery( );
	}
	
	public List getFilters( )
	{
		return queryDefn.getFilters( );
	}

	public void addFilter( IFilterDefinition filter )
	{
		queryDefn.addFilter( filter );
	}

	public Collection getSubqueries( )
	{
		return queryDefn.getSubqueries( );
	}

	public void addSubquery( SubqueryDefinition subquery )
	{
		queryDefn.addSubquery( subquery );
	}

	public List getSorts( )
	{
		return queryDefn.getSorts( );
	}

	public void addSort( SortDefinition sort )
	{
		queryDefn.addSort( sort );
	}
}
