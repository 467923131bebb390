/*
 * Runs a flat data set query for a cross-tab join and feeds its rows, one per call, into the
 * XTabResultsJoin. The first next() call builds and executes the query from the join's join-column
 * bindings and its non-directly referenced column names, and keeps the iterator and the generated
 * bindings in fields. Every later next() reads from that same iterator. It splits the row into
 * join key values and other values by binding order, then pushes both arrays to the join. Callers
 * loop on next() until it returns false, then call close().
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.query.ICubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * This class executes the prepared results data set query, and populates the
 * results to the XTabResultsJoin.
 */
public class XTabResultsPopulator
{

	private XTabResultsJoin xJoin;
	
	private Map<String, Integer> datatypes;
	
	private DataEngineSession dataSession;
	
	private Map<?, ?> appContext;
	
	private QueryDefinition query;
	
	/**
	 * Stays null until the first next() call, which builds and executes the query.
	 */
	private IResultIterator itr;
	
	/**
	 * Bindings generated for the non-directly referenced columns, in the order of those names;
	 * next() reads the values in this order, so index i of the pushed others array matches entry i
	 * here.
	 */
	private List<IBinding> noneDirectReferencedBinding;
	
	private ICubeQueryDefinition cubeQuery;

	/**
	 * Only stores the arguments; no query is prepared or run until next() is called.
	 */
	public XTabResultsPopulator(
			XTabResultsJoin xJoin,
			Map<String, Integer> datatypes,
			DataEngineSession dataSession,
			Map<?, ?> appContext,
			ICubeQueryDefinition cubeQuery )
	{
		this.xJoin = xJoin;
		this.datatypes = datatypes;
		this.dataSession = dataSession;
		this.appContext = appContext;
		this.cubeQuery = cubeQuery;
	}

	/**
	 * Returns false for every filter, so only data set row filters are copied into the flat query.
	 */
	private boolean isDetailFilter( Object filter )
	{
		return false;
	}

	/**
	 * Plain data set filters qualify and cube filters are excluded; a null filter fails instanceof
	 * and gives false.
	 */
	private boolean isDSRFilter( Object filter )
	{
		if ( filter instanceof IFilterDefinition
				&& !( filter instanceof ICubeFilterDefinition ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds and executes the flat data set query holding the join columns
	 * and the non-directly referenced columns.
	 */
	private IResultIterator getXTableFlatData(
			List<IBinding> directRefs,
			List<String> noneDirectRefs,
			Map<String, Integer> datatypes,
			DataEngineSession dataSession )
			throws DataException
	{
		query = new QueryDefinition( );
		// The data set name comes from the cube query definition's name and the query name from
		// its ID.
		query.setDataSetName( xJoin.getCubeQueryDefn( ).getName( ) );
		query.setName( xJoin.getCubeQueryDefn( ).getID( ) );
		
		// Join column bindings are added unchanged, so next() can read them by their own binding
		// names.
		for ( IBinding col : directRefs )
		{
			query.addBinding( col );
		}

		noneDirectReferencedBinding = new ArrayList<IBinding>( );
		
		for ( String col : noneDirectRefs )
		{
			// Each column gets a binding named column plus "@Cube", so column PRICE becomes
			// binding PRICE@Cube, bound to the data set row expression for PRICE and typed from
			// datatypes.
			Binding b = new Binding( col + "@Cube" );
			b.setExpression( new ScriptExpression( ExpressionUtil.createDataSetRowExpression( col ),
					datatypes.get( col ) ) );

			query.addBinding( b );
			noneDirectReferencedBinding.add( b );
		}

		//add data set row filter.
		for ( Object filter : cubeQuery.getFilters( ) )
		{
			// only all data set row filters and detail filters.
			if ( isDSRFilter( filter ) || isDetailFilter( filter ) )
			{
				// The cast holds because isDSRFilter accepted only IFilterDefinition instances.
				query.addFilter( (IFilterDefinition) filter );
			}
		}

		try
		{
			// Prepares the query with the application context, executes it in the session's shared
			// scope and returns its row iterator.
			return dataSession.getEngine( )
					.prepare( query, appContext )
					.execute( dataSession.getSharedScope( ) )
					.getResultIterator( );
		}
		catch ( BirtException e )
		{
			// BIRT exceptions from prepare or execute are rethrown as DataException.
			throw DataException.wrap( e );
		}
	}

	/**
	 * Pushes the next result row to the XTabResultsJoin.
	 * 
	 * @return false if there are no more rows
	 * @throws DataException
	 */
	public boolean next( ) throws DataException
	{
		// Lazy start: the query runs once, and all later calls reuse the iterator.
		if( itr == null )
		{
			itr = getXTableFlatData( xJoin.getJoinColumns( ),
					xJoin.getNoneDirectRefs( ),
					datatypes,
					dataSession );
		}

		try
		{
			if ( !itr.next( ) )
			{
				return false;
			}

			// Join key values follow the order of getJoinColumns, so two join columns always give
			// a two-element key array.
			Object[] joinKeys = new Object[xJoin.getJoinColumns( ).size( )];
			for ( int i = 0; i < xJoin.getJoinColumns( ).size( ); i++ )
			{
				joinKeys[i] = itr.getValue( xJoin.getJoinColumns( )
						.get( i )
						.getBindingName( ) );
			}

			Object[] others = new Object[noneDirectReferencedBinding.size( )];
			for ( int i = 0; i < noneDirectReferencedBinding.size( ); i++ )
			{
				others[i] = itr.getValue( noneDirectReferencedBinding.get( i )
						.getBindingName( ) );
			}

			// Each source row becomes exactly one pushed row of join keys plus other values.
			xJoin.pushJoinRow( joinKeys, others );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}

		return true;
	}

	/**
	 * Releases the result iterator; call it after next() has returned false or when reading stops
	 * early.
	 */
	public void close( ) throws DataException
	{
		try
		{
			itr.close( );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
}
