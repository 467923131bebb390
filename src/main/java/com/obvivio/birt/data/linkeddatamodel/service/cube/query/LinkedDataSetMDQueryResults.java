package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.EmptyMDCursor;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.MDCursorImpl;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.MDEdgeCursorImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.olap.OLAPException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ISubCubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

/**
 * ICubeQueryResults, implements ICubeQueryResults for Multi-dimensional query
 * 
 */

public class LinkedDataSetMDQueryResults implements ICubeQueryResults, ICubeResults
{

	/**
	 * Fetch limits, row limit and query context are all read per cursor build, so changes to
	 * appContext after construction take effect on the next uncached build.
	 */
	private static final Logger logger = Logger.getLogger( LinkedDataSetMDQueryResults.class.getName( ) );
	protected PreparedLinkedDataCubeQuery preparedQuery;
	protected Scriptable dataMartScope;
	private Scriptable scope;
	protected DataEngineContext context;
	protected DataEngineSession session;
	// parent result set
	private IBaseQueryResults outerResults;
	// application context
	@SuppressWarnings("unchecked")
	protected Map<String, Object> appContext;
	private ICubeQueryDefinition cubeQueryDefinition;
	private String queryResultsId;
	protected ICubeCursor cubeCursor;
	// Name associated with this result set
	private String name;
	private LinkedDataModelQueryContext queryCtx;
	private ISubCubeQueryDefinition subCubeQueryDefinition;

	public LinkedDataSetMDQueryResults( IBaseQueryResults outResults,
			PreparedLinkedDataCubeQuery preparedQuery,
			DataEngineSession session, Scriptable scope,
			Scriptable dataMartScope, DataEngineContext context,
			Map<?, ?> appContext )
	{
		this.outerResults = outResults;
		this.preparedQuery = preparedQuery;
		this.session = session;
		this.scope = scope;
		this.dataMartScope = dataMartScope;
		this.context = context;
		this.appContext = (Map<String, Object>) appContext;

		// The query results ID is taken from the definition here and may still be null; getID
		// assigns one lazily.
		this.cubeQueryDefinition = (ICubeQueryDefinition) preparedQuery.getCubeQueryDefinition( );

		this.queryResultsId = cubeQueryDefinition.getQueryResultsID( );
	}

	public String getID( )
	{
		// The new ID is written back into the definition, so later results built from the same
		// definition reuse it instead of drawing another.
		if ( this.queryResultsId == null )
		{
			this.queryResultsId = session.getQueryResultIDUtil( )
					.nextID( );
			cubeQueryDefinition.setQueryResultsID( queryResultsId );
		}
		return queryResultsId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.data.engine.api.IQueryResults#close()
	 */
	public void close( ) throws BirtException
	{
		if ( this.cubeCursor != null )
			this.cubeCursor.close( );

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.data.engine.api.IQueryResults#cancel()
	 */
	public void cancel( )
	{
		// The session stop sign is raised first, so a cursor still being built sees the stop even
		// when queryCtx is not yet set.
		this.session.getStopSign( )
				.stop( );
		
		// queryCtx stays null until a query has actually been executed, for example when the ACL
		// check returned an empty cursor.
		if ( this.queryCtx != null )
		{
			try
			{
				this.queryCtx.stopQueryExecution( );
			}
			catch ( LinkedDataModelException e )
			{
				// Cancel never throws; a failure to stop execution is only logged.
				logger.logp( Level.WARNING,
						LinkedDataSetMDQueryResults.class.getName( ),
						"cancel",
						"Error occurred while stopping query execution.",
						e );
			}
		}
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return this.name;
	}

	/**
	 * A missing key gives -1, which callers treat as "no limit". A present value must be an
	 * Integer or the cast fails.
	 */
	private int getFetchLimit( String edgeKey )
	{
		Object n = appContext.get( edgeKey );

		if ( n == null )
		{
			return -1;
		}

		return ( (Integer) n ).intValue( );
	}

	public ICubeCursor getCubeCursor( ) throws DataException
	{
		// Only a successful build is cached; after an OLAPException the next call retries.
		if ( this.cubeCursor != null )
			return this.cubeCursor;

		try
		{
			boolean ignoreDrill = false;
			this.cubeCursor = getCubeCursor( ignoreDrill, preparedQuery );

			return this.cubeCursor;
		}
		catch ( OLAPException e )
		{
			logger.logp( Level.SEVERE,
					LinkedDataSetMDQueryResults.class.getName( ),
					"getCubeCursor",
					"Cannot create xtab query cursor.",
					e );
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	private boolean hasDrill( )
	{
		if ( cubeQueryDefinition != null )
		{
			// The column edge is the x edge and the row edge the y edge, matching how
			// MultiDimensionalQueryCreator populates them.
			return hasDrill( cubeQueryDefinition.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) )
					|| hasDrill( cubeQueryDefinition.getEdge( ICubeQueryDefinition.ROW_EDGE ) );
		}
		return false;
	}

	private boolean hasDrill( IEdgeDefinition edge )
	{
		if ( edge == null )
		{
			return false;
		}
		return ( edge.getDrillFilter( ) != null && !edge.getDrillFilter( )
				.isEmpty( ) );
	}

	private ICubeCursor getCubeCursor( boolean ignoreDrill,
			PreparedLinkedDataCubeQuery preparedQuery ) throws DataException
	{
		// The stop sign is restarted on every build, so an earlier cancel does not block a new
		// cursor.
		this.session.getStopSign( )
				.start( );

		//acl control
		if ( preparedQuery.getACLUtil( ) != null )
		{
			// When the data set is not accessible or a column is forbidden, an empty cursor is
			// returned without executing the query.
			if ( !preparedQuery.getACLUtil( ).allowAccessDataSet( )
					|| preparedQuery.getACLUtil( )
							.containsInaccessibleColumn((ICubeQueryDefinition) preparedQuery.getCubeQueryDefinition( )) )
				return new EmptyMDCursor( this.scope );
		}

		try
		{
			boolean isSubQuery = false;
			if ( outerResults != null )
			{
				isSubQuery = true;
			}

			final IMultiDimensionalQuery mdQuery = preparedQuery.getPreparedQuery( this.outerResults,
					this.scope,
					this.dataMartScope,
					isSubQuery );

			// Clearing drill filters on the prepared query yields the undrilled result that
			// getXTabFlattenResult needs.
			if ( ignoreDrill )
			{
				mdQuery.getXEdge( )
						.setDrillFilter( null );
				mdQuery.getYEdge( )
						.setDrillFilter( null );
			}

			// Assigning the ID before execution ties the query to the same results ID that getID
			// exposes.
			mdQuery.setQueryId( getID( ) );
			// Presentation mode builds the context over the document reader, generation and update
			// modes over the document writer, and any other mode with no document.
			if ( this.session.getEngineContext( )
					.getMode( ) == DataEngineContext.MODE_PRESENTATION )
			{
				queryCtx = new LinkedDataModelQueryContext( this.session.getEngineContext( )
						.getDocReader( ) );
			}
			else if ( this.session.getEngineContext( )
					.getMode( ) == DataEngineContext.MODE_GENERATION
					|| this.session.getEngineContext( )
							.getMode( ) == DataEngineContext.MODE_UPDATE )
			{
				queryCtx = new LinkedDataModelQueryContext( this.session.getEngineContext( )
						.getDocWriter( ) );
			}
			else
			{
				queryCtx = new LinkedDataModelQueryContext( );
			}
			
			// set fetch limit into query context
			int maxY = getFetchLimit( DataEngine.CUBECUSROR_FETCH_LIMIT_ON_ROW_EDGE );
			int maxX = getFetchLimit( DataEngine.CUBECURSOR_FETCH_LIMIT_ON_COLUMN_EDGE );
			// Limits of zero or below, including the -1 default, leave the context unbounded on
			// that edge.
			if ( maxY > 0 )
			{
				queryCtx.setMaxYColumns( maxY );
			}
			if ( maxX > 0 )
			{
				queryCtx.setMaxXColumns( maxX );
			}
			
			// set memory cache limit
			String rowLimit = (String)this.appContext.get( DataEngine.MEMORY_DATA_SET_CACHE );
			if ( rowLimit != null ){
				// The memory cache setting is stored as a String; a non-numeric value throws
				// NumberFormatException here.
				queryCtx.setRowLimit( Integer.parseInt( rowLimit ) );
			}
			((MultiDimensionalQuery)mdQuery).setContext( queryCtx );
			IMultiDimensionalCursor cursor = LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( mdQuery );

			// if the parent result set is a LinkedDataSetMDQueryResults (subquery case), then align the current
			// cursor with the parent's cube cursor, to enable subquery navigation
			if(outerResults!= null && outerResults instanceof LinkedDataSetMDQueryResults)
			{
				// Building the parent cursor first lets the subquery copy the parent's current
				// edge positions.
				setSubCursor(cursor, ((LinkedDataSetMDQueryResults) outerResults).getCubeCursor( ));
			}
			
			return new LinkedDataSetMDCursor( outerResults,
					cursor,
					mdQuery,
					preparedQuery.getBindingValueFetcher( ),
					scope,
					this.session.getEngineContext( )
							.getScriptContext( ),
					cubeQueryDefinition,
					context,
					preparedQuery.getAppContext( ));
		}
		catch ( LinkedDataModelException e )
		{
			logger.logp( Level.SEVERE,
					LinkedDataSetMDQueryResults.class.getName( ),
					"getCubeCursor",
					"Cannot create xtab query cursor.",
					e );
			throw DataException.wrap( e );
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public void setSubCursor( IMultiDimensionalCursor subcursor,
			ICubeCursor parentCursor ) throws DataException, LinkedDataModelException
	{
		// The parent must expose at least one ordinate edge; its owner's cursor supplies both the
		// x and y positions.
		List<MDEdgeCursorImpl> edges = parentCursor.getOrdinateEdge( );
		EdgeCursor xEdge = (EdgeCursor)( (MDCursorImpl) edges.get( 0 ).getOrdinateOwner( ) ).getMdCursor( )
				.getXEdge( );
		EdgeCursor yEdge = (EdgeCursor)( (MDCursorImpl) edges.get( 0 ).getOrdinateOwner( ) ).getMdCursor( )
				.getYEdge( );

		EdgeCursor subxEdge = (EdgeCursor)subcursor.getXEdge( );
		EdgeCursor subyEdge = (EdgeCursor)subcursor.getYEdge( );
		
		if ( xEdge != null && subxEdge!= null )
		{
			subxEdge.setPosition( xEdge.getPosition( ) );
		}
		if ( yEdge != null && subyEdge != null )
		{
			subyEdge.setPosition( yEdge.getPosition( ) );
		}

		// if the drill on column edge case, and the subcube query on the row
		// edge, the subcursor's row edge may need
		// to change its row cursor to the group start position to remove the
		// duplicate row edge members
		if ( yEdge != null && subyEdge != null )
		{
			// Only one edge is reset to its group start, and the row edge takes precedence when
			// both edges exist.
			subyEdge.reSetToGroupStart( );
		}
		// if the drill on rowedge case, and the subcube query on the column edge, the subcursor's col edge may need
		// to change its column cursor to the group start position to remove the duplicate col edge members
		else if ( xEdge != null && subxEdge != null )
		{
			subxEdge.reSetToGroupStart( );
		}
		
		// The total count must be computed after the reset above, so it counts from the top of the
		// group.
		if ( this.subCubeQueryDefinition!= null && this.subCubeQueryDefinition.getStartingLevelOnRow( ) != null 
				&& yEdge != null )
		{
			// after the yedge cursor got moved to the top of the group, calculating the count of
			// yedge members in the group, so as to be used for yedge tuple access
			subyEdge.calculateSubQueryTotalCount( );
			subyEdge.setSubQuery( true );
		}
		
		
		if ( this.subCubeQueryDefinition!= null && this.subCubeQueryDefinition.getStartingLevelOnColumn( ) != null 
				&& xEdge != null )
		{
			subxEdge.setSubQuery( true );
			// after the xedge cursor got moved to the top of the group, calculating the count of
			// xedge members in the group, so as to be used for xedge tuple access
			subxEdge.calculateSubQueryTotalCount( );
		}
	}

	public ICubeMeta getMeta( ) throws DataException
	{
		return null;
	}

	public ITableNavigator getFactTable( ) throws DataException, IOException
	{
		int savedMode = this.session.getEngineContext( )
				.getMode( );

		try
		{
			// Presentation mode is switched to direct presentation only while flattening. The
			// finally block restores the saved mode even if flattening throws.
			if ( savedMode == DataEngineContext.MODE_PRESENTATION )
				this.session.getEngineContext( )
						.setMode( DataEngineContext.DIRECT_PRESENTATION );

			return this.getXTabFlattenResult( );
		}
		finally
		{
			this.session.getEngineContext( )
					.setMode( savedMode );
		}
	}

	private ITableNavigator getXTabFlattenResult( ) throws DataException
	{
		ICubeCursor cubeCursor = this.cubeCursor;

		// With drill filters, a separate undrilled cursor is built so the flattened table covers
		// all members. That cursor is not stored in cubeCursor.
		if ( hasDrill( ) )
		{
			cubeCursor = getCubeCursor( true,
					new PreparedLinkedDataCubeQuery( cubeQueryDefinition,
							preparedQuery.getDataSetDesign( ),
							this.session,
							session.getEngineContext( ),
							preparedQuery.getAppContext( ) ) );
		}

		XTabResultsJoin xJoin = new XTabResultsJoin( cubeCursor,
				this.cubeQueryDefinition,
				preparedQuery.getCategoryColumns( ),
				this.session,
				this.appContext );
			return new XLSResultNavigator( 10000, xJoin );
	}
	
	public void setSubCubeQueryDefinition(ISubCubeQueryDefinition subCubeQueryDefinition)
	{
		this.subCubeQueryDefinition = subCubeQueryDefinition;
	}
}
