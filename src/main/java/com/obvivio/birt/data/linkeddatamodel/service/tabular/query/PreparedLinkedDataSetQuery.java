/*
 * Prepares a query against a linked data set. Construction applies optional cache-size limits from
 * the application context. It wraps the query definition so auto bindings can be added without
 * touching the caller's definition, then applies security. Outside presentation mode it also
 * builds a data-mart engine context, an optional data-mart script scope and an ACL helper.
 * Execution returns a QueryResults holding this object, and getPreparedQuery builds a TabularQuery
 * from the wrapped definition, the lazily created element provider, the alias and computed column
 * maps and, when applicable, ACL row ids.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDatamartContextFactory;
import com.obvivio.birt.data.impl.datamart.CombinedDocReader;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.QueryAdaptUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.util.QueryModificationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.mozilla.javascript.Scriptable;

public class PreparedLinkedDataSetQuery implements IPreparedQuery
{	

	/**
	 * Replaced in init by a PreparedQueryDefinition wrapping the caller's definition; later
	 * lookups cast it to that type.
	 */
	private IQueryDefinition queryDefn;
	private DataEngineImpl dataEngine;
	private ILinkedDataSetDesign dataSetDesign;
	private Map<String, Object> appContext;
	private IQueryContextVisitor contextVisitor;
	private IQueryElementProvider queryElementProvider;
	
	private TabularQuery preparedQuery;
	private LinkedDataValueFetcher bindingValueFetcher;

	// DataMart
	private DataEngineContext dataMartDteContext;
	// aclUtil
	private LinkedDataACLUtil aclUtil;
	
	/**
	 * False only for DataSetMetaQuery definitions; set in populateAutoBindings, which runs before
	 * the ACL helper that receives this flag is built.
	 */
	private boolean needRowACL;
	
	/**
	 * Stays null in presentation mode, without a data context or repository, without a
	 * DATAMART_CONTEXT_FACTORY entry, or when the design has neither computed columns nor security
	 * assignments.
	 */
	private Scriptable dataMartScope;
	/**
	 * Access type that makes the query element provider run in one-time mode.
	 */
	private String TRANSIENT_ACCESS_TYPE = "transient";

	public PreparedLinkedDataSetQuery( DataEngineImpl dataEngine, IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign, Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		this.dataEngine = dataEngine;
		this.queryDefn = queryDefn;
		// Any design that is not an ILinkedDataSetDesign fails here with ClassCastException.
		this.dataSetDesign = (ILinkedDataSetDesign) dataSetDesign;
		this.appContext = appContext;
		this.contextVisitor = contextVisitor;
		if ( this.appContext != null )
		{
			Object value = this.appContext.get( LinkedDataModelCacheServer.MAX_CACHE_SIZE_APP_CONTEXT_KEY );
			if ( value != null )
			{
				try
				{
					// The value is read as whole megabytes: 64 becomes 64 * 1024 * 1024 = 67108864
					// bytes; a non-numeric value makes Long.valueOf throw NumberFormatException.
					LinkedDataModelCacheServer.getInstance( )
							.updateMaxiumCacheSize( Long.valueOf( value.toString( ) ) * 1024 * 1024 );
				}
				catch ( LinkedDataModelException e )
				{
					throw DataException.wrap( e );
				}
			}
			value = this.appContext.get( LinkedDataModelCacheServer.MAX_DATA_MODEL_SIZE_APP_CONTEXT_KEY );
			if ( value != null )
			{
				try
				{
					// Same megabyte-to-byte conversion, applied to the per-model size limit of the
					// shared cache server.
					LinkedDataModelCacheServer.getInstance( )
							.updateMaxiumDataModelSize( Long.valueOf( value.toString( ) ) * 1024 * 1024 );
				}
				catch ( LinkedDataModelException e )
				{
					throw DataException.wrap( e );
				}
			}
		}
		init( );
	}

	private void init( ) throws DataException
	{
		// This must run before anything else because it replaces queryDefn with a
		// PreparedQueryDefinition, which getLinkedDataModelDef and getAliasColumnMap cast to. It
		// also runs in presentation mode, where the data mart setup below is skipped.
		populateAutoBindings( );
		try
		{
			QueryModificationUtil.applySecurity( queryDefn, dataSetDesign );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}

		// No data mart access is prepared in presentation mode
		if ( dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
			return;
		
		// Looked up under the interface's class name; a null app context or missing entry skips
		// all data-mart setup, leaving aclUtil and dataMartDteContext null.
		IDataContext dataContext = appContext == null ? null : ( IDataContext )appContext.get( IDataContext.class.getName( ) );
		if ( dataContext == null )
			return;
			
		IDataMartRepository repository = dataContext.getDataMartRepository( );
		if ( repository != null )
		{
			try
			{
				SecuredDataMartStorage storage = (SecuredDataMartStorage)repository.getDatamartStorage( dataSetDesign.getDataSource( ) );
				IDocArchiveReader reader = null;
				// A document being written takes precedence over one being read; in both cases the
				// data-mart archive is combined with transient data-mart content from the report
				// document for this data source, otherwise only the storage archive is read.
				if ( dataEngine.getContext( ).getDocWriter( ) != null )
				{				
					reader = new CombinedDocReader(
							storage.getArchiveReader( ),
							new TransientDataMartReader( new ArchiveReader( dataEngine.getContext( ).getDocWriter( ).getArchiveFile( ) ),
								dataSetDesign.getDataSource( ) ) );
				}
				else if ( dataEngine.getContext( ).getDocReader( ) != null )
				{
					reader = new CombinedDocReader( storage.getArchiveReader( ),
								new TransientDataMartReader( dataEngine.getContext( ).getDocReader( ),
										dataSetDesign.getDataSource( ) ) );
				}
				else
				{
					reader = storage.getArchiveReader( );
				}
				
				boolean hasComputedColumn = dataSetDesign.getCategoryToComputedColumnMap( ).size( ) > 0;
				boolean hasSecurityAssignment = dataSetDesign.getSecurityModel( ) == null ? false
						: dataSetDesign.getSecurityModel( ).hasAssignment( );
				boolean needDataMartScope = hasComputedColumn || hasSecurityAssignment;
				// appContext cannot be null here, because the data context was read from it.
				if ( appContext.containsKey( "DATAMART_CONTEXT_FACTORY" ) && needDataMartScope )
				{
					IDatamartContextFactory contextFactory = (IDatamartContextFactory)appContext.get( "DATAMART_CONTEXT_FACTORY" );
					ScriptContext dataMartScriptContext = contextFactory.getScriptContext( storage.getArchive( ) );
					dataMartScope = ( (IDataScriptEngine) dataMartScriptContext.getScriptEngine( "javascript" ) ).getJSScope( dataMartScriptContext );
				}

				// Copies mode, script context, writer and class loader from the engine's context
				// but reads through the reader chosen above.
				dataMartDteContext = DataEngineContext.newInstance( dataEngine.getContext( ).getMode( ),
					dataEngine.getContext( ).getScriptContext( ),
					reader,
					dataEngine.getContext( ).getDocWriter( ),
					dataEngine.getContext( ).getClassLoader( ) );
				
				dataMartDteContext.enableDashboardMode( dataEngine.getContext( ).isDashBoardEnabled( ) );
				
				aclUtil = new LinkedDataACLUtil( storage,
						repository.getDatamartDesign( dataSetDesign.getDataSource( ) ),
						dataSetDesign.getDataMartName( ),
						dataSetDesign,
						dataEngine.getSession( ),
						dataMartDteContext,
						dataContext,
						needRowACL );
			}
			catch ( Exception e )
			{
				// Any setup failure, including a failed cast of the storage, is rethrown as a
				// DataException carrying its message.
				throw new DataException( e.getLocalizedMessage(), e );
			}
		}
	}
	
	private void populateAutoBindings() throws DataException 
	{
		if( queryDefn instanceof DataSetMetaQuery )
		{
			needRowACL = false;
		}
		else
		{
			needRowACL = true;
		}
		
		queryDefn = new PreparedQueryDefinition( (QueryDefinition) queryDefn );
		// Each alias column and then each computed column gets a same-named binding reading that
		// data-set row column, e.g. binding Amount reads row column Amount; a name in both maps
		// makes addBinding throw.
		if ( queryDefn.needAutoBinding( ) )
		{
			Iterator<String> columns = dataSetDesign.getCategoryToAliasColumMap( )
					.keySet( )
					.iterator( );
			while ( columns.hasNext( ) )
			{
				String column = columns.next( );
				queryDefn.addBinding( new Binding( column,
						new ScriptExpression( ExpressionUtil.createDataSetRowExpression( column ) ) ) );
			}
			columns = dataSetDesign.getCategoryToComputedColumnMap( ).keySet( ).iterator( );
			while ( columns.hasNext( ) )
			{
				String column = columns.next( );
				queryDefn.addBinding( new Binding( column,
						new ScriptExpression( ExpressionUtil.createDataSetRowExpression( column ) ) ) );
			}
		}
	}

	public IQueryDefinition getReportQueryDefn( )
	{
		return queryDefn;
	}

	public Collection getParameterMetaData( ) throws BirtException
	{
		// No parameter metadata is offered; callers always get null.
		return null;
	}

	public IQueryResults execute( Scriptable queryScope ) throws BirtException
	{
		// Runs with no outer results.
		return execute( null, queryScope );
	}

	public IQueryResults execute( IQueryResults outerResults,
			Scriptable queryScope ) throws BirtException
	{
		// The cast selects the IBaseQueryResults overload; without it this call would resolve to
		// itself and recurse.
		return execute( (IBaseQueryResults) outerResults, queryScope );
	}

	public IQueryResults execute( IBaseQueryResults outerResults,
			Scriptable scope ) throws DataException
	{
		// No query runs here; the results object receives this prepared query, the outer results,
		// the engine session and the scope.
		return new QueryResults( this,
				outerResults,
				dataEngine.getSession( ),
				scope );
	}

	protected ITabularQuery getPreparedQuery( IBaseQueryResults outerResults,
			Scriptable scope ) throws DataException
	{
		// Each call replaces the fetcher and the prepared query, so getBindingValueFetcher returns
		// the latest one, or null before any call.
		bindingValueFetcher = new LinkedDataValueFetcher( );
		Map<String, Scriptable > scopeMap = new HashMap<String, Scriptable>();
		// The null key holds the report scope and the data-mart URL key the data-mart scope, which
		// may be null; parenting lets data-mart scripts resolve names from the report scope.
		scopeMap.put( null, scope );
		scopeMap.put( dataSetDesign.getDataMartURL( ), dataMartScope );
		if ( dataMartScope != null )
			dataMartScope.setParentScope( scope );
		
		preparedQuery = (TabularQuery) TabularQueryCreator.createQuery( queryDefn,
				getQueryElementProvider( ),
				getAliasColumnMap( ),
				dataSetDesign.getCategoryToComputedColumnMap( ),
				aclUtil != null && dataSetDesign.getSecurityModel( ) == null ? aclUtil.getRowIds( ) : null,
				outerResults,
				bindingValueFetcher,
				false,
				scopeMap
			);
		
		return preparedQuery;
	}
	
	/**
	 * Return ACL Util class
	 */
	protected LinkedDataACLUtil getACLUtil()
	{
		return aclUtil;
	}
	
	/**
	 * Built once and reused, so used columns are collected from the definition as it stands at the
	 * first call; in presentation mode no column loader is created.
	 */
	private IQueryElementProvider getQueryElementProvider( ) throws DataException
	{
		try
		{
			if( queryElementProvider == null )
			{
				boolean useOneTime = false;
				if (TRANSIENT_ACCESS_TYPE.equals(dataSetDesign.getAccessType())) {
					useOneTime = true;
				}
				queryElementProvider = new QueryElementProvider( getLinkedDataModelDef( ),
						QueryAdaptUtil.collectUsedColumns( queryDefn,
								getAliasColumnMap( ),
								dataSetDesign.getCategoryToComputedColumnMap( ) ),
							dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION
									? null
									: new ColumnLoaderCreator( getDataSetStreamMgrsMap( ) ),
							dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION,
							useOneTime );
			}
			return queryElementProvider;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * An optimized model registered under the original query's name takes precedence over the
	 * design's full model.
	 */
	private ILinkedDataModelDefinition getLinkedDataModelDef( )
	{
		ILinkedDataModelDefinition def = null;
		
		if ( ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedDataModel( ( (PreparedQueryDefinition) queryDefn ).getOriginalQuery( ).getName( ) ) != null )
		{
			def = ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedDataModel( ( (PreparedQueryDefinition) queryDefn ).getOriginalQuery( )
					.getName( ) );
		}
		else
		{
			def = dataSetDesign.getLinkedDataModelDefinition( );
		}
		return def;
	}

	/**
	 * Same precedence as getLinkedDataModelDef, for the category-to-alias column map.
	 */
	private Map<String, IAliasColumnDefinition> getAliasColumnMap( )
	{
		Map<String, IAliasColumnDefinition> map = null;

		if ( ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedCategory2AliasMap( ( (PreparedQueryDefinition) queryDefn ).getOriginalQuery( )
				.getName( ) ) != null )
		{
			map = ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedCategory2AliasMap( ( (PreparedQueryDefinition) queryDefn ).getOriginalQuery( )
					.getName( ) );
		}
		else
		{
			map = dataSetDesign.getCategoryToAliasColumMap( );
		}

		return map;
	}

	/**
	 * One stream manager per model data set, keyed by its original name and reading results under
	 * DataEngine/DataSets/ plus that name through the data-mart engine context; data sets sharing
	 * a name keep only the last manager.
	 */
	private HashMap<String, StreamManager> getDataSetStreamMgrsMap( ) throws LinkedDataModelException, DataException
	{
		HashMap<String, StreamManager> dataSetStreamMgrsMap = new HashMap<String, StreamManager>( );
		ILinkedDataModelDefinition def = getLinkedDataModelDef( );
		for ( IAliasDataSetDefinition dsDefn : def.getDataSets( ) )
		{
			String dataSetName = dsDefn.getOriginal( ).getName( );

			StreamManager streamManager = new StreamManager( dataMartDteContext, new QueryResultInfo( "DataEngine/DataSets/"
					+ dsDefn.getOriginal( ).getName( ),
					null,
					0 ) );
			dataSetStreamMgrsMap.put( dataSetName, streamManager );
		}

		return dataSetStreamMgrsMap;
	}

	protected LinkedDataValueFetcher getBindingValueFetcher( )
	{
		return bindingValueFetcher;
	}

	/**
	 * "500" yields 500, while a negative value such as "-1", a missing option or a null app
	 * context yields Integer.MAX_VALUE; a non-numeric value makes Integer.valueOf throw.
	 */
	public int getCacheRowLimit( )
	{
		if ( appContext != null )
		{
			Object option = appContext.get( DataEngine.MEMORY_DATA_SET_CACHE );
			if ( option != null )
			{
				int rowLimit = Integer.valueOf( option.toString( ) );
				if ( rowLimit >= 0 )
				{
					return rowLimit;
				}
			}
		}

		return Integer.MAX_VALUE;
	}
	
	public Map getAppContext( )
	{
		return this.appContext;
	}
}
