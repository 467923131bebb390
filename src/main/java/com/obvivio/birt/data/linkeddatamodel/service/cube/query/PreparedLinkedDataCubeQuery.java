/*
 * Prepares a cube query over a linked data set and hands it to LinkedDataSetMDQueryResults for
 * execution. The constructor unwraps a prepared definition and applies data set security to it.
 * Outside presentation mode, and only when the application context carries a data context with a
 * data mart repository, it also builds a data mart engine context, an optional data mart script
 * scope and an ACL helper. getPreparedQuery builds the multidimensional query from these fields,
 * caches it, and lazily creates one shared query element provider whose column loaders read stored
 * data set streams through the data mart context.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDatamartContextFactory;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.QueryAdaptUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.util.QueryModificationUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQueryDefinition;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class PreparedLinkedDataCubeQuery
        implements IPreparedCubeQuery
{

	private ICubeQueryDefinition queryDefn;
	private DataEngineSession session;
	private DataEngineContext context;
	private Map<String, Object> appContext;
    private LinkedDataValueFetcher bindingValueFetcher;
	private IMultiDimensionalQuery preparedQuery;
	private IQueryElementProvider queryElementProvider;
    private ILinkedDataSetDesign dataSetDesign;
    private DataEngineContext dataMartDteContext;
    private LinkedDataACLUtil aclUtil;
	private Scriptable dataMartScope;
	/**
	 * Compared with the data set's access type; on a match the query element provider is created
	 * with its one-time flag set to true.
	 */
	private String TRANSIENT_ACCESS_TYPE = "transient";
	public PreparedLinkedDataCubeQuery( ICubeQueryDefinition defn,
			IBaseDataSetDesign dataSetDesign, DataEngineSession session,
			DataEngineContext context, Map<?, ?> appContext )
			throws DataException
	{
		// Unwrapping means the ID, bindings and security rules used later all come from the inner
		// definition, not the wrapper.
		this.queryDefn = defn instanceof PreparedCubeQueryDefinition
				? ((PreparedCubeQueryDefinition) defn).getCubeQueryDefinition( )
				: defn;
        // A design that is not an ILinkedDataSetDesign fails here with a ClassCastException; the
        // optimized-model lookups below further cast it to LinkedDataSetDesign.
        this.dataSetDesign = ( ILinkedDataSetDesign ) dataSetDesign;
		this.session = session;
		this.context = context;
		this.appContext = (Map<String, Object>) appContext;
        // Runs last because init reads every field assigned above.
        init( );
	}
    public ILinkedDataSetDesign getDataSetDesign()
	{
		return this.dataSetDesign;
	}
    private void init( ) throws DataException
	{
		try
		{
			// Security is applied before the presentation-mode return, so it affects the query
			// definition in every mode.
			QueryModificationUtil.applySecurity( queryDefn, dataSetDesign );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
        // In presentation mode dataMartDteContext, dataMartScope and aclUtil stay null.
        if ( session.getEngineContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
        {
            return;
        }
        // Without a data context the data mart fields stay null, and getPreparedQuery then passes
        // no row ids.
        IDataContext dataContext = ( IDataContext ) appContext.get( "com.obvivio.birt.data.api.IDataContext" );
		if ( dataContext == null )
		{
			return;
		}
        IDataMartRepository repository = dataContext.getDataMartRepository( );
		if ( repository != null )
		{
			try
			{
                SecuredDataMartStorage storage = ( SecuredDataMartStorage ) repository.getDatamartStorage( dataSetDesign.getDataSource( ) );
				// The new context copies mode, script context, document writer and class loader
				// from the report context but reads from the data mart archive, so stream managers
				// built on it read the stored data sets.
				dataMartDteContext = DataEngineContext.newInstance(
						context.getMode( ),
						context.getScriptContext( ),
						storage.getArchiveReader( ),
						context.getDocWriter( ),
						context.getClassLoader( ) );
                dataMartDteContext.enableDashboardMode( context.isDashBoardEnabled( ) );
				boolean hasComputedColumn = dataSetDesign.getCategoryToComputedColumnMap( )
						.size( ) > 0;
				boolean hasSecurityAssignment = dataSetDesign.getSecurityModel( ) == null
						? false
						: dataSetDesign.getSecurityModel( ).hasAssignment( );
				// A script scope is needed only for computed columns or security assignments; for
				// example, an empty computed-column map and a null security model give false, so
				// dataMartScope stays null.
				boolean needDataMartScope = hasComputedColumn
						|| hasSecurityAssignment;

				// Both the factory entry and the need must be present; otherwise dataMartScope
				// stays null even when computed columns exist.
				if ( appContext.containsKey( "DATAMART_CONTEXT_FACTORY" )
						&& needDataMartScope )
				{
					IDatamartContextFactory contextFactory = ( IDatamartContextFactory ) appContext.get( "DATAMART_CONTEXT_FACTORY" );
					ScriptContext dataMartScriptContext = contextFactory.getScriptContext( storage.getArchive( ) );
					dataMartScope = ( (IDataScriptEngine) dataMartScriptContext.getScriptEngine( "javascript" ) ).getJSScope( dataMartScriptContext );
				}

				aclUtil = new LinkedDataACLUtil( storage,
						repository.getDatamartDesign( dataSetDesign.getDataSource( ) ),
						dataSetDesign.getDataMartName( ),
						dataSetDesign,
						session,
						dataMartDteContext,
						dataContext,
						true );
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}
		}

	}


	/**
	 * A top-level execution with no outer results.
	 */
	public ICubeQueryResults execute( Scriptable scope ) throws DataException
	{
		return execute( null, scope );
	}

	public IBaseCubeQueryDefinition getCubeQueryDefinition( )
	{
		return queryDefn;
	}

	public ICubeQueryResults execute( IBaseQueryResults outerResults,
			Scriptable scope ) throws DataException
	{
		// A null scope falls back to the session's shared scope.
		return new LinkedDataSetMDQueryResults( outerResults,
				this,
                session,
                scope == null ? session.getSharedScope( ) : scope,
                dataMartScope,
                context,
                appContext );
    }

	protected IMultiDimensionalQuery getPreparedQuery(
			IBaseQueryResults outerResults, Scriptable scope,
			Scriptable dataMartScope, boolean isSubQuery )
			throws DataException
	{
		// The query is built once and reused, except that each sub-query call rebuilds it and
		// replaces both the cached query and the value fetcher.
		if ( preparedQuery == null || isSubQuery )
		{
			// A fresh fetcher per build; getBindingValueFetcher returns the one from the latest
			// build.
			bindingValueFetcher = new LinkedDataValueFetcher( );
			
			Map<String, Scriptable> scopeMap = new HashMap<String, Scriptable>( );
			// The report scope is keyed by null and the data mart scope by the data mart URL.
			scopeMap.put( null, scope );
			scopeMap.put( dataSetDesign.getDataMartURL( ), dataMartScope );
			
			// Making the report scope the parent lets names missing from the data mart scope
			// resolve in the report scope.
			if ( this.dataMartScope != null)
			{
				dataMartScope.setParentScope( scope );
			}
			
			preparedQuery = MultiDimensionalQueryCreator.createQuery( queryDefn,
					getQueryElementProvider( ),
					getAliasColumnMap( ),
					dataSetDesign.getCategoryToComputedColumnMap( ),
					aclUtil == null || dataSetDesign.getSecurityModel() != null
							? null
							: aclUtil.getRowIds( ),
					outerResults,
					Context.getCurrentContext(),
					bindingValueFetcher,
					isSubQuery,
					scopeMap);
		}
		return preparedQuery;
	}
	private IQueryElementProvider getQueryElementProvider( )
			throws DataException
	{
		try
		{
			// Built on the first call and reused afterwards, including for rebuilt sub-queries.
			if ( queryElementProvider == null )
			{
				boolean useOneTime = false;
				if( TRANSIENT_ACCESS_TYPE.equals( dataSetDesign.getAccessType( ) ))
				{
					useOneTime = true;
				}
				// Presentation mode gets no column loader and the presentation flag; other modes
				// get a loader over one stream manager per data set.
				queryElementProvider = new QueryElementProvider(
						getLinkedDataModelDef( ),
						QueryAdaptUtil.collectUsedColumns( queryDefn,
								getAliasColumnMap( ),
								dataSetDesign.getCategoryToComputedColumnMap( ) ),
						( context.getMode( ) == DataEngineContext.MODE_PRESENTATION )
								? null
								: new ColumnLoaderCreator( createDataSetStreamMgrsMap( ) ),
						context.getMode( ) == DataEngineContext.MODE_PRESENTATION,
						useOneTime );
			}
			return queryElementProvider;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	private ILinkedDataModelDefinition getLinkedDataModelDef( )
	{
		ILinkedDataModelDefinition def = null;
		// An optimized model registered for this query's ID takes precedence over the full linked
		// data model.
		if ( ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedDataModel( queryDefn.getID( ) ) != null )
		{
			def = ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedDataModel( queryDefn.getID( ) );
		}
		else
		{
			def = dataSetDesign.getLinkedDataModelDefinition( );
		}
		return def;
	}
	private Map<String, IAliasColumnDefinition> getAliasColumnMap( )
	{
		Map<String, IAliasColumnDefinition> map = null;
		// Same precedence as the model: the alias map optimized for this query ID, else the
		// design's full alias map.
		if ( ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedCategory2AliasMap( queryDefn.getID( ) ) != null )
		{
			map = ( (LinkedDataSetDesign) dataSetDesign ).getOptimizedCategory2AliasMap( queryDefn.getID( ) );
		}
		else
		{
			map = dataSetDesign.getCategoryToAliasColumMap( );
		}
		return map;
	}

	/**
	 * Maps each data set in the chosen model to a stream manager on the data mart context; a data
	 * set named Orders reads from "DataEngine/DataSets/Orders". Data sets with equal original
	 * names share one key and the later one wins.
	 */
	private HashMap<String, StreamManager> createDataSetStreamMgrsMap( )
			throws LinkedDataModelException, DataException
	{

		HashMap<String, StreamManager> dataSetStreamMgrsMap = new HashMap<String, StreamManager>( );

		ILinkedDataModelDefinition def = this.getLinkedDataModelDef( );

		for ( IAliasDataSetDefinition dsDefn : def.getDataSets( ) )
		{
			String dataSetName = dsDefn.getOriginal( ).getName( );
			StreamManager streamManager = new StreamManager( dataMartDteContext,
					new QueryResultInfo( "DataEngine/DataSets/"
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
     * Maps category names to data types, alias columns first and computed columns second, so a
     * computed column overrides an alias column of the same name.
     */
    protected Map<String, Integer> getCategoryColumns( )
    {
        HashMap<String, Integer> cols = new HashMap<String, Integer>( );
        for ( Map.Entry<String, IAliasColumnDefinition> entry : dataSetDesign.getCategoryToAliasColumMap( )
                .entrySet( ) )
        {
			// Uses the design's full alias map, not the per-query optimized map.
			cols.put( entry.getKey( ),
					entry.getValue( ).getOriginal( ).getDataType( ) );
        }
		for ( Map.Entry<String, IScriptExpression> entry : dataSetDesign.getCategoryToComputedColumnMap( )
                .entrySet( ) )
        {
			cols.put( entry.getKey( ), entry.getValue( ).getDataType( ) );
        }
        return cols;
    }
	
	protected LinkedDataACLUtil getACLUtil( )
	{
		return aclUtil;
	}
	public Map getAppContext( )
	{
		return appContext;
	}
	
}
