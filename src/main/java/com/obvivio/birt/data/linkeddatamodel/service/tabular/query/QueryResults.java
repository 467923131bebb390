/*
 * Wraps a prepared linked-data query so the BIRT data engine can read its rows, metadata and
 * result ID, running the query lazily on the first iterator request. The constructor fixes a
 * script scope and uses the engine mode to decide whether the query context reads cached results
 * from the report document archive or writes to it. In update mode, createQueryContext may still
 * switch the cache on when the stored definition matches. getResultIterator builds the tabular
 * query, tags it with getID, attaches that context with an optional row cap, executes it and wraps
 * the cursor; later calls reuse the same iterator. cancel and close act on the state that call
 * leaves behind.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.EmptyLinkedDataResultIterator;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataBindingMetadata;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetResult;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetResultIterator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.NamingRelationUtil;
import org.eclipse.birt.data.engine.impl.QueryCompUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultIDUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDLoad;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.mozilla.javascript.Scriptable;

/**
 * This class is the report side implementation for IQueryResults.
 * 
 */
public class QueryResults implements IQueryResults
{
	private static final Logger logger = Logger.getLogger( QueryResults.class.getName( ) );

	private DataEngineSession session;
	private PreparedLinkedDataSetQuery preparedQuery;

	private IResultMetaData resultMetaData;
	private IResultIterator resultIterator;

	private Scriptable scope;
	private String name;
	
	// In case other query is the user of this query results, it
	// points to the use query results, this query results may be
	// closed earlier.
	private IBaseQueryResults outerResults;

	/**
	 * Set only inside getResultIterator; cancel uses it to stop a running query and does nothing
	 * else while it is still null.
	 */
	private LinkedDataModelQueryContext queryCtx;
	
	/**
	 * Taken from the query definition, or null when the definition has none or a nested query runs
	 * in generation mode; getID then generates one on demand.
	 */
	private String selfQueryResultID;

	/**
	 * When true, the query context reads from the document archive; when false, it gets the
	 * archive writer, if there is one.
	 */
	private boolean useResultSetCache;

	public QueryResults( PreparedLinkedDataSetQuery preparedQuery,
			IBaseQueryResults outerResults, 
			DataEngineSession session, Scriptable scope )
					throws DataException
	{
		this.preparedQuery = preparedQuery;
		this.session = session;
		this.outerResults = outerResults;
		// The session must be assigned first, because getScope falls back to the session's shared
		// scope when no scope is passed in.
		this.scope = getScope( scope );
		setupResultSetCache( );
	}

	private void setupResultSetCache( )
	{
		IQueryDefinition queryDefn = preparedQuery.getReportQueryDefn( );
		
		selfQueryResultID = queryDefn.getQueryResultsID( );
		// Without a result ID there is no key for cached results, so the cache stays off whatever
		// the engine mode.
		if ( selfQueryResultID == null )
		{
			useResultSetCache = false;
			return;
		}
		
		DataEngineContext dataEngineContext = session.getEngineContext( );
		
		// Generation reads back what was written only for top-level queries, and presentation
		// always reads. Update mode and other modes start without the cache, though update mode
		// may switch it on later in createQueryContext.
		switch ( dataEngineContext.getMode( ) )
		{
			case DataEngineContext.MODE_GENERATION :
				// Refer to data engine behavior: when we are writing archive,
				// we should query all the archive cache. In this case, we will
				// abort the group cache if this data set is a nested one. 
				if ( isNestedQuery( preparedQuery ) )
				{
					// Clearing the ID makes getID generate a fresh one later, so a nested query
					// does not use the ID from the definition.
					selfQueryResultID = null;
					useResultSetCache = false;
				}
				else
				{
					useResultSetCache = true;
				}
				
				break;
				
			case DataEngineContext.MODE_PRESENTATION :
				selfQueryResultID = queryDefn.getQueryResultsID( );
				useResultSetCache = true;
				break;	
			
			case DataEngineContext.MODE_UPDATE :
				selfQueryResultID = queryDefn.getQueryResultsID( );
				useResultSetCache = false;
				break;
				
			default :
				selfQueryResultID = queryDefn.getQueryResultsID( );
				useResultSetCache = false;
				break;
		}
	}

	/**
	 * A passed scope is used as is. Otherwise a new JavaScript object is created whose parent and
	 * prototype are both the session's shared scope, so lookups reach shared names while new
	 * variables stay on this object.
	 */
	private Scriptable getScope( Scriptable scope ) throws DataException
	{
		if ( scope != null )
		{
			return scope;
		}
		else
		{
			try
			{
				Scriptable parentScope = session.getSharedScope( );
				Scriptable subScope = ( (IDataScriptEngine) session.getEngineContext( )
						.getScriptContext( )
						.getScriptEngine( "javascript" ) ).getJSContext( session.getEngineContext( )
						.getScriptContext( ) )
						.newObject( parentScope );
				subScope.setParentScope( parentScope );
				subScope.setPrototype( parentScope );
				return subScope;
			}
			catch ( BirtException ex )
			{
				throw DataException.wrap( ex );
			}
		}
	}
	
	/**
	 * On the first call without an ID, takes the session's next ID and stores
	 * QueryResultIDUtil.buildID(null, id) on the definition, so later readers of the definition
	 * see it; this cast requires the definition to be a QueryDefinition.
	 */
	public String getID( )
	{
		if ( selfQueryResultID == null )
		{
			selfQueryResultID = session.getQueryResultIDUtil( ).nextID( );
			((QueryDefinition)preparedQuery.getReportQueryDefn( )).setQueryResultsID( 
					QueryResultIDUtil.buildID( null, selfQueryResultID ) );
		}
		return selfQueryResultID;
	}
	
	/**
	 * Naming relation info is merged into the session even when no iterator was ever created; the
	 * iterator is closed only if getResultIterator built one.
	 */
	public void close( ) throws BirtException
	{
		// Merger detected naming relation info.
		NamingRelationUtil.merge( session, preparedQuery.getReportQueryDefn( ),
				this );

		if ( resultIterator != null )
		{
			resultIterator.close( );
		}
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public IPreparedQuery getPreparedQuery( )
	{
		return preparedQuery;
	}

	/**
	 * Built once from the definition and ACL helper, then reused on later calls.
	 */
	public IResultMetaData getResultMetaData( ) throws BirtException
	{
		if ( resultMetaData == null )
		{
			resultMetaData = new LinkedDataBindingMetadata( preparedQuery.getReportQueryDefn( ),
					preparedQuery.getACLUtil( ) );
		}
		return resultMetaData;
	}

	private boolean isNestedQuery( PreparedLinkedDataSetQuery preparedQuery )
	{
		return preparedQuery.getReportQueryDefn( )
				.getParentQuery( ) != null;
	}

	/**
	 * Update mode without a document writer counts as data extraction, which only reads the
	 * existing archive.
	 */
	private boolean isDataExtraction( DataEngineContext context )
	{
		return context.getMode( ) == DataEngineContext.MODE_UPDATE
				&& context.getDocWriter( ) == null;
	}

	/**
	 * Generation mode reads back through the writer, and presentation mode uses the context
	 * reader. Update mode uses the reader for extraction, otherwise a reader over the writer, or
	 * null when there is no writer. Any other mode also yields null, and createQueryContext then
	 * falls back to a context with neither reader nor writer. IOException is wrapped.
	 */
	private IDocArchiveReader getDocReader( ) throws LinkedDataModelException
	{
		assert useResultSetCache;
		try
		{
			DataEngineContext context = session.getEngineContext( );

			IDocArchiveReader reader = context.getDocReader( );
			IDocArchiveWriter writer = context.getDocWriter( );

			switch ( context.getMode( ) )
			{
				case DataEngineContext.MODE_GENERATION :
					assert writer != null;
					// Flushing first makes data still buffered in the writer visible to the reader
					// created from it.
					writer.flush( );
					return ArchiveUtil.createReader( writer );

				case DataEngineContext.MODE_PRESENTATION :
					assert reader != null;
					return reader;

				case DataEngineContext.MODE_UPDATE :
					if ( isDataExtraction( context ) )
					{
						assert reader != null;
						return reader;
					}

					if ( writer != null )
					{
						writer.flush( );
						return ArchiveUtil.createReader( writer );
					}
					return null;

			}
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}

		return null;
	}

	/**
	 * The writer may be null, for example when none is configured, and createQueryContext checks
	 * for that.
	 */
	private IDocArchiveWriter getDocWriter( )
	{
		assert !useResultSetCache;

		return session.getEngineContext( ).getDocWriter( );
	}
	
	private LinkedDataModelQueryContext createQueryContext( )
			throws LinkedDataModelException
	{
		DataEngineContext context = session.getEngineContext( );
		
		// In update mode the cache is switched on only when the stored definition matches this one
		// and the query is top-level. The flag stays set for later calls.
		if ( context.getMode( ) == DataEngineContext.MODE_UPDATE )
		{
			// The cache is switched on only when both conditions hold: the stored definition
			// matches and the query is top-level. A nested query keeps the writer path.
			if ( isIVQueryDefnEqual( context ) )
				if ( !isNestedQuery( preparedQuery ) )
					useResultSetCache = true;
		} 

		// If the cache is on but no reader is available, control falls through to a plain context,
		// not to the writer.
		if ( useResultSetCache )
		{
			IDocArchiveReader reader = getDocReader( );
			if ( reader != null )
				return new LinkedDataModelQueryContext( reader );
		}
		else
		{
			IDocArchiveWriter writer = getDocWriter( );
			if ( writer != null )
				return new LinkedDataModelQueryContext( writer );
		}
		return new LinkedDataModelQueryContext( );
	}
	
	public IResultIterator getResultIterator( ) throws BirtException
	{
		if ( resultIterator == null )
		{
			try
			{
				// If ACL denies the whole data set or any column in the definition, an empty
				// iterator with the binding metadata is returned. It is not stored, so every call
				// checks again and the query never runs.
				if ( preparedQuery.getACLUtil( ) != null )
				{
					if ( !preparedQuery.getACLUtil( ).allowAccessDataSet( )
							|| preparedQuery.getACLUtil( )
									.containsInaccessibleColumn( preparedQuery.getReportQueryDefn( ) ) )
					{
						return new EmptyLinkedDataResultIterator( getResultMetaData( ) );
					}
				}

				ITabularQuery tqd = preparedQuery.getPreparedQuery( outerResults, scope );
				// getID may create and store an ID at this point, so the tabular query and the
				// definition carry the same ID.
				tqd.setQueryId( getID() );
				// This must run before the row cap is set and before execution; it may also turn
				// on the cache flag in update mode.
				queryCtx = createQueryContext( );
				// The definition's max rows takes precedence over the prepared query's cache row
				// limit. For example, max rows 0 with a limit of 500 caps at 500, while max rows
				// 100 caps at 100. When both are zero or less, no cap is set.
				if ( preparedQuery.getReportQueryDefn( ).getMaxRows( ) > 0 )
				{
					queryCtx.setMaxYColumns( preparedQuery.getReportQueryDefn( ).getMaxRows( ) );
				}
				else if ( preparedQuery.getCacheRowLimit( ) > 0 )
				{
					queryCtx.setMaxYColumns( preparedQuery.getCacheRowLimit( ) );
				}

				( (TabularQuery) tqd ).setContext( queryCtx );

				ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( tqd );
				resultIterator = new LinkedDataSetResultIterator( new LinkedDataSetResult( cursor,
						preparedQuery.getBindingValueFetcher( ) ),
						scope,
						preparedQuery.getReportQueryDefn( ),
						this,
						session,
						preparedQuery.getACLUtil( ),
						preparedQuery.getAppContext( ) );
			}
			catch ( LinkedDataModelException e )
			{
				// The failure is logged and then rethrown, so callers still see it and
				// resultIterator stays null for a retry.
				logger.logp( Level.SEVERE,
						QueryResults.class.getName( ),
						"getResultIterator",
						"Cannot create result iterator.",
						e );
				throw e;
			}
		}
		return resultIterator;
	}
	
	/**
	 * A two-part result ID is split into root and parent parts; otherwise the whole ID is the
	 * root. The stored definition for that root is loaded from the document and compared with this
	 * one for the current mode. Any exception counts as not equal, so the cache stays off.
	 */
	private boolean isIVQueryDefnEqual( DataEngineContext context )
	{
		try
		{
			String rootQueryResultID = QueryResultIDUtil.get1PartID( selfQueryResultID );
			String parentQueryResultID = null;
			if ( rootQueryResultID != null )
				parentQueryResultID = QueryResultIDUtil.get2PartID( selfQueryResultID );
			else
				rootQueryResultID = selfQueryResultID;
			QueryResultInfo queryResultInfo = new QueryResultInfo( rootQueryResultID,
					parentQueryResultID,
					null,
					null,
					-1 );
			RDLoad rdLoad = RDUtil.newLoad( session.getTempDir( ),
					context,
					queryResultInfo );
			IQueryDefinition queryDefn = (IQueryDefinition) rdLoad.loadQueryDefn( StreamManager.ROOT_STREAM,
					StreamManager.PARENT_SCOPE );
			return QueryCompUtil.isIVQueryDefnEqual( context.getMode( ),
					queryDefn,
					preparedQuery.getReportQueryDefn( ) );
		}
		catch ( Exception ignore )
		{
		}
		return false;
	}
	
	public void cancel( )
	{
		// The session stop sign is raised first, even before the query has run. A failure to stop
		// the context is only logged, so cancel never throws.
		session.getStopSign( ).stop( );
		// No query context exists before the query has been executed.
		if ( queryCtx == null )
		{
			return;
		}
		try
		{
			queryCtx.stopQueryExecution( );
		}
		catch ( LinkedDataModelException e )
		{
			logger.logp( Level.WARNING,
					QueryResults.class.getName( ),
					"cancel",
					"Error occurred while stopping query execution.",
					e );
		}

	}
}
