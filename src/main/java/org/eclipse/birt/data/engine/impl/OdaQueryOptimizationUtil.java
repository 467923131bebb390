/*
 * Translates parts of a report query into an ODA QuerySpecification so the data source evaluates
 * them instead of the engine: data set computed columns, binding expressions, filters, sorts,
 * group sorts and aggregations. optimizeExecution is the entry point. It builds two maps to
 * ColumnOrExpressionVariable, one keyed by data set column names and one by binding names, then
 * runs the computed-column, filter, sort and aggregate passes in that order, and each pass reads
 * the maps as earlier passes extended them. A pass that pushes something rewrites the query or
 * data set design in place: it removes pushed filters and sorts, or replaces a binding expression
 * with a row reference to an aliased result column. It also reports each pushed item to the
 * optional IQueryContextVisitor. The static parser and the static failure list are shared by all
 * calls, so the entry point is synchronized.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.IAdaptedBreScriptExpression;
import com.obvivio.birt.data.api.IOptimizableFilterDefinition;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.common.breparser.impl.BirtExpressionParser;
import com.obvivio.oda.consumer.helper.spec.manifest.AggregateMappingExplorer;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingAggregatePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompiler;
import org.eclipse.birt.data.engine.odaconsumer.QuerySpecHelper;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ExtensionContributor;
import org.eclipse.datatools.connectivity.oda.spec.result.AggregateExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultSetSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ExpressionFactory;

/**
 * Has only static members, and callers reach it through optimizeExecution and
 * populateDirectDataSetColumnReferenceBindings.
 */
public class OdaQueryOptimizationUtil
{

	/**
	 * Receives a WARNING, with the cause attached, for every failure that optimizeExecution
	 * rethrows.
	 */
	private static Logger logger = Logger.getLogger( OdaQueryOptimizationUtil.class.getName( ) );

	/**
	 * Created lazily by the first optimizeExecution call from that session's locale, then reused
	 * by all later calls whatever their locale. getRefDataSetColumnName uses it to parse bre
	 * expressions.
	 */
	private static BirtExpressionParser parser = null;

	/**
	 * Prefix of the generated aliases of pushed binding and aggregate columns; see
	 * createSQLCompatibleColumnName.
	 */
	private static String INTERNAL = "internal_"; //$NON-NLS-1$

	/**
	 * Pushes down computed columns, filters, sorts and, where possible,
	 * aggregations of the query into an ODA query specification. Returns null
	 * if push down is not enabled for the query.
	 */
	public static synchronized QuerySpecification optimizeExecution ( String dataSourceId, ValidationContext validationContext,
			IOdaDataSetDesign dataSetDesign, IQueryDefinition query, DataEngineSession session,
			Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		// Every failure is logged and surfaces as a DataException. ODA and unexpected errors are
		// wrapped under the push-down-failure message key, and DataExceptions are rethrown as they
		// are.
		try
		{
			// A null result tells the caller to run the query without push down, and nothing in
			// the query or the design has been changed yet at this point.
			if ( !query.getQueryExecutionHints( ).enablePushDown( ) )
				return null;
			
			// Set when the engine caches this data set. The flag then limits the work to data set
			// level: query filters, binding expressions, sorts and aggregations all stay with the
			// engine.
			boolean notPushdownQueryFilter = false;
			if ( ( (DataEngineImpl) session.getEngine( ) ).getExecutionHints( )
					.needCacheDataSet( dataSetDesign.getName( ) ) )
			{
				notPushdownQueryFilter = true;
			}
			else
			{
				notPushdownQueryFilter = false;
			}
			// The method's synchronization guards this lazy creation, which sets the shared parser
			// before any pass calls getRefDataSetColumnName.
			if ( parser == null )
				parser = (BirtExpressionParser) BirtExpressionParserFactory.getFactoryInstance( session.getEngineContext( )
						.getLocale( )
						.toLocale( ) )
						.getParserInstance( null );
			// Builds empty specification objects for this data source and data set extension. The
			// projection is attached first so that later passes can add result columns to it.
			QuerySpecHelper querySpecHelper = new QuerySpecHelper( dataSourceId,
					dataSetDesign.getExtensionID( ) );
			QuerySpecification querySpecification = querySpecHelper.getFactoryHelper( )
					.createQuerySpecification( );
			ResultSetSpecification rsetSpecification = querySpecHelper.getFactoryHelper( )
					.createResultSetSpecification( );
			ResultProjection resultProjection = querySpecHelper.getFactoryHelper( )
					.createResultProjection( );
			rsetSpecification.setResultProjection( resultProjection );

			// Keys are data set column names, their aliases, and the names of computed columns
			// that only reference such a column. Values locate the column in the result set.
			Map<String,ColumnOrExpressionVariable> dataSetColumnsMap = new HashMap<String,ColumnOrExpressionVariable>( );
			populateValidDataSetColumnNames( dataSetDesign, dataSetColumnsMap );
			// Maps each non-aggregate binding that directly references a valid data set column to
			// a copy of that column, typed with the binding's data type.
			Map<String,ColumnOrExpressionVariable> bindingDataSetMap = populateValidBindingNames( dataSetColumnsMap,
					query.getBindings( ) );

			// This is static state shared by every call, so calls run one at a time. It is reset
			// here, and both populateComputedColumn and the retry pass read it.
			failureComputedColumnPushDownList = new ArrayList<IBinding>( );
			// A computed column pushed by the next call is added to dataSetColumnsMap under its
			// own name, so the size grows. For example, 5 entries become 6 when one computed
			// column is pushed, and bindings are then mapped again so those reading the new column
			// become usable by filters and sorts.
			int size = dataSetColumnsMap.size( );
			populateComputedColumn( dataSourceId,
					dataSetDesign,
					query,
					session,
					contextVisitor,
					validationContext.getContributor( ),
					rsetSpecification,
					dataSetColumnsMap,
					bindingDataSetMap,
					notPushdownQueryFilter,
					validationContext );
			if ( size != dataSetColumnsMap.size( ) )
			{
				bindingDataSetMap = populateValidBindingNames( dataSetColumnsMap,
						query.getBindings( ) );
			}
			// Data set filters are always tried, and query filters only when the data set is not
			// cached. The result is true only if no filter of either level is left for the engine.
			boolean allFilterPushdown = populateFilterPushDown( dataSourceId,
					dataSetDesign,
					query,
					session,
					contextVisitor,
					validationContext.getContributor( ),
					rsetSpecification,
					dataSetColumnsMap,
					bindingDataSetMap,
					validationContext,
					session.getEngineContext( ),
					notPushdownQueryFilter );

			// Stays false when the data set is cached, which also keeps the engine's
			// sort-before-grouping hint unchanged below.
			boolean allSortPushdown = false;
			if ( !notPushdownQueryFilter )
			{
				allSortPushdown = populateSortPushdown( query,
						contextVisitor,
						querySpecHelper,
						rsetSpecification,
						bindingDataSetMap,
						dataSetColumnsMap,
						validationContext );

				// If row sort & row filter pushdown are both performed, aggregation
				// can be pushed down safely.
				if ( allFilterPushdown && allSortPushdown )
					populateAggregatePushDown( dataSourceId,
							query,
							validationContext.getContributor( ),
							querySpecHelper,
							contextVisitor,
							rsetSpecification,
							dataSetColumnsMap,
							bindingDataSetMap,
							session,
							validationContext );
			}
			
			// Retry the bindings whose push down failed
			if ( failureComputedColumnPushDownList != null
					&& failureComputedColumnPushDownList.size( ) > 0 )
			{
				// On this second call, populateComputedColumn walks only the bindings recorded as
				// failed, using the maps as the filter, sort and aggregate passes left them. Data
				// set computed columns are walked again too, but those already pushed were removed
				// from the design by the first call.
				populateComputedColumn( dataSourceId,
						dataSetDesign,
						query,
						session,
						contextVisitor,
						validationContext.getContributor( ),
						rsetSpecification,
						dataSetColumnsMap,
						bindingDataSetMap,
						notPushdownQueryFilter,
						validationContext );
			}
			querySpecification.setResultSetSpecification( rsetSpecification );

			// Once the sort keys are pushed down, the rows arrive already ordered, so the engine
			// does not sort them again before grouping. A summary query keeps the sort, as the
			// host cannot group its rows without it.
			if ( !notPushdownQueryFilter && allSortPushdown && !query.isSummaryQuery( ) )
			{
				query.getQueryExecutionHints( ).setSortBeforeGrouping( false );
			}
			return querySpecification;
		}
		catch ( OdaException e )
		{
			logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
			throw new DataException( "data.filter.pushDownFail", //$NON-NLS-1$
					e );
		}
		catch ( DataException e )
		{
			logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
			throw e;
		}
		catch ( Throwable e )
		{
			logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
			throw new DataException( "data.filter.pushDownFail", //$NON-NLS-1$
					e );
		}
	}

	/**
	 * Push down optimizable computed columns defined in data set definition to
	 * SQL. If query definition with caching enabled, only push data set computed
	 * column definitions.
	 *
	 * @param dataSourceId
	 * @param dataSetDesign
	 * @param query
	 * @param session
	 * @param contextVisitor
	 * @param contributor
	 * @param rsetSpecification
	 * @param dataSetColumnsMap
	 * @param bindingDataSetMap
	 * @param needCache
	 * @param validationContext
	 * @return
	 * @throws OdaException
	 * @throws BirtExpressionParseException
	 * @throws DataException
	 */
	private static boolean populateComputedColumn( String dataSourceId,
			IOdaDataSetDesign dataSetDesign, IQueryDefinition query,
			DataEngineSession session, IQueryContextVisitor contextVisitor,
			ExtensionContributor contributor,
			ResultSetSpecification rsetSpecification,
			Map<String,ColumnOrExpressionVariable> dataSetColumnsMap,
			Map<String,ColumnOrExpressionVariable> bindingDataSetMap,
			boolean needCache, ValidationContext validationContext )
			throws OdaException, BirtExpressionParseException, DataException
	{
		// First stage: each data set computed column written as an adapted bre expression without
		// aggregation is converted into an ODA value expression and projected under the computed
		// column's own name.
		List<IComputedColumn> computedColumn = dataSetDesign.getComputedColumns( );
		List removedComputedColumn = new ArrayList( );
		for ( int i = 0; i < computedColumn.size( ); i++ )
		{
			IComputedColumn column = computedColumn.get( i );
			// Aggregate computed columns, columns with no expression and expressions that are not
			// adapted bre scripts stay with the engine.
			if ( column.getAggregateFunction( ) != null
					|| column.getExpression( ) == null
					|| !( column.getExpression( ) instanceof IAdaptedBreScriptExpression ) )
				continue;

			String breExpressionText = ( (IAdaptedBreScriptExpression) column.getExpression( ) ).getOriginalText( );
			IBreExpression breExpression = BreParser.parse( breExpressionText );
			// The last argument is the row mode flag, as getAggrRefDataSetRowIndicator names it:
			// false for data set computed columns here, true for bindings below. A null result
			// leaves the column to the engine.
			ValueExpression valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
					breExpression,
					dataSetColumnsMap,
					bindingDataSetMap,
					contributor.getDeclaringExtensionId( ),
					session.getEngineContext( ).getScriptContext( ),
					false );
			if ( valueExpression != null )
			{
				// Nothing in this method catches an exception from this loop, so a rejected
				// computed column ends optimizeExecution with a DataException, unlike a failing
				// binding below.
				valueExpression.validate( validationContext );
				ExpressionVariable variable = new ExpressionVariable( valueExpression );
				variable.setAlias( column.getName( ) );
				rsetSpecification.getResultProjection( )
						.addResultColumn( variable );
				rsetSpecification.validate( validationContext );
				
				// Collected and removed after the loop, because removing from the list while
				// indexing it would shift the later columns and skip one.
				removedComputedColumn.add( column );
				
				// Registering the column under its name lets later computed columns, filters,
				// sorts and bindings resolve it as a pushed column.
				ColumnOrExpressionVariable var = new ColumnOrExpressionVariable( variable,
						variable.getAlias( ) );
				var.setDataType( column.getDataType( ) );
				dataSetColumnsMap.put( column.getName( ), var );
				if ( contextVisitor != null )
					contextVisitor.visit( new PushdownComputedColumnWrapper( column ) );
			}
		}
		// The engine no longer computes these columns; their values come from the projected result
		// columns of the same name.
		dataSetDesign.getComputedColumns( )
				.removeAll( removedComputedColumn );

		// Binding push down is skipped when the data set is cached.
		if( !needCache )
		{
			ExpressionCompiler compiler = new ExpressionCompiler( );
			Collection<IBinding> queryBindings = null;
			// An empty failure list marks the first call, which tries every query binding, and a
			// non-empty one marks the retry, which tries only the failed bindings. The copy lets
			// the catch below append to the failure list while this loop runs.
			if( failureComputedColumnPushDownList == null || failureComputedColumnPushDownList.size() == 0 )
			{
				queryBindings = query.getBindings( ).values();
			}
			else
			{
				queryBindings = new ArrayList<IBinding>();
				queryBindings.addAll( failureComputedColumnPushDownList );
			}
			for ( IBinding binding : queryBindings )
			{
				try
				{
					// Aggregate bindings are left to populateAggregatePushDown, and only adapted
					// bre expressions can be converted.
					if( binding.getAggrFunction( ) != null||
						!( binding.getExpression( ) instanceof IAdaptedBreScriptExpression ) )
						continue;
					
					String breExpressionText = ( (IAdaptedBreScriptExpression) binding.getExpression( ) ).getOriginalText( );
					IBreExpression breExpression = BreParser.parse( breExpressionText );
					
					// A binding that is only a data set row reference is skipped, as it just reads
					// an existing column.
					if( breExpression instanceof DataSetRowBindingExpr )
						continue;
					ValueExpression valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
							breExpression,
							dataSetColumnsMap,
							bindingDataSetMap,
							contributor.getDeclaringExtensionId( ),
							session.getEngineContext( ).getScriptContext( ),
							true );
					if ( valueExpression != null )
					{
						valueExpression.validate( validationContext );
						ExpressionVariable variable = new ExpressionVariable( valueExpression );
						// The alias is internal_ followed by the hex hash code of the binding
						// name. For example, a binding named a hashes to 97, which gives
						// internal_61.
						variable.setAlias( createSQLCompatibleColumnName( Integer.toHexString( binding.getBindingName( )
								.hashCode( ) ) ) );
						rsetSpecification.getResultProjection( )
								.addResultColumn( variable );
						// The binding will read the projected column from the data set row, while
						// PushedBreExpression keeps the original expression beside that row
						// reference.
						PushedBreExpression expression = new PushedBreExpression( ExpressionUtil.createDataSetRowExpression( variable.getAlias( ) ),
								binding.getExpression( ) );
						
						// Compiled against the session's script context before it replaces the
						// binding's expression, so a compile failure leaves the binding unchanged
						// and lands in the catch.
						compiler.compile( expression, session.getEngineContext( ).getScriptContext( ) );
						binding.setExpression( expression );
						
						ColumnOrExpressionVariable var = new ColumnOrExpressionVariable( variable,
								variable.getAlias( ) );
						var.setDataType( binding.getDataType( ) );
						// Recording the binding under its name makes filters, sorts and aggregates
						// that refer to it use the pushed column.
						bindingDataSetMap.put( binding.getBindingName( ), var );
						if ( contextVisitor != null )
							contextVisitor.visit( new PushdownBindingWrapper( binding ) );
					}
				}
				catch( Exception ex )
				{
					// A failure in parsing, conversion, validation or compilation is recorded for
					// the retry instead of aborting, and the loop moves on to the next binding.
					failureComputedColumnPushDownList.add( binding );
				}
			}
		}
		// The only value ever returned, and both calls in optimizeExecution ignore it.
		return true;
	}

	/**
	 * Bindings whose push down threw in populateComputedColumn. When non-empty, it is the only
	 * input of the retry call.
	 */
	private static List<IBinding> failureComputedColumnPushDownList;

	/**
	 * To make populated column names usable in SQL idioms, duplicated column
	 * names are not allowed. The given id (the hex form of the binding name's
	 * hash code) is prefixed with internal_.
	 *
	 * @param bindingID
	 * @return
	 */
	private static String createSQLCompatibleColumnName( String bindingID )
	{
		return INTERNAL + bindingID;
	}

	/**
	 * Pushdown filters. If the filter is already been pushed down, removed it
	 * from the to be populated filter list. Returns true if all filters were
	 * pushed down.
	 */
	private static boolean populateFilterPushDown( String dataSourceId,
			IOdaDataSetDesign dataSetDesign, IQueryDefinition query,
			DataEngineSession session, IQueryContextVisitor contextVisitor,
			ExtensionContributor contributor,
			ResultSetSpecification rsetSpecification,
			Map<String,ColumnOrExpressionVariable> aliasColumnNameMap,
			Map<String,ColumnOrExpressionVariable> bindingDataSetColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean cacheExist )
			throws BirtException, OdaException, DataException
	{
		// Data set filters are converted with an empty binding map, so only data set column names
		// can resolve. The placeholder flag is false for them and true for query filters.
		boolean allPushdown = true;
		List<IFilterDefinition> filters = dataSetDesign.getFilters( );
		Map<IFilterDefinition, FilterExpression> removedFilters = new HashMap<IFilterDefinition, FilterExpression>( );
		List<FilterExpression> odaFilters = new ArrayList<FilterExpression>( );
		populateFilterPushdown( session,
				filters,
				removedFilters,
				odaFilters,
				aliasColumnNameMap,
				new HashMap<String, ColumnOrExpressionVariable>( ),
				dataSourceId,
				dataSetDesign.getExtensionID( ),
				contributor.getDeclaringExtensionId( ),
				validationContext,
				dataEngineContext,
				false );
		// Converted filters are removed from the design so the engine no longer applies them. Any
		// filter left over means the data source returns rows the engine must still filter.
		dataSetDesign.getFilters( ).removeAll( removedFilters.keySet( ) );
		if ( dataSetDesign.getFilters( ).size( ) > 0)
			allPushdown = false;
		populateDataSetFilterModel(  dataSetDesign,
				contextVisitor,
				removedFilters
				);
		// When the data set is cached, query filters are not touched and do not affect the
		// returned flag.
		if ( !cacheExist )
		{
			filters = query.getFilters( );
			for( int i = 0 ; i < filters.size( ) ; i++ )
			{
				if( filters.get( i ) instanceof IOptimizableFilterDefinition)
					((IOptimizableFilterDefinition)filters.get( i )).setNeedPushDown( true );
			}
			removedFilters = new HashMap<IFilterDefinition, FilterExpression>( );
			// Query filters may refer to bindings, so the binding map is passed here. Converted
			// ones are appended to the same odaFilters list as the data set filters.
			populateFilterPushdown( session,
					filters,
					removedFilters,
					odaFilters,
					aliasColumnNameMap,
					bindingDataSetColumnMap,
					dataSourceId,
					dataSetDesign.getExtensionID( ),
					contributor.getDeclaringExtensionId( ),
					validationContext,
					dataEngineContext,
					true );
			query.getFilters( ).removeAll( removedFilters.keySet( ) );
			if ( query.getFilters( ).size( ) > 0 )
				allPushdown = false;
			populateQueryFilterModels( query,
					contextVisitor,
					removedFilters );
		}
		// All converted filters from both levels become one filter specification: a single filter
		// as it is, or two or more joined by AND. For example, three filters give one
		// AndExpression with three children. With none, no filter specification is set.
		if ( odaFilters.size( ) > 0 )
			rsetSpecification.setFilterSpecification( odaFilters.size( ) == 1
					? odaFilters.get( 0 )
					: (FilterExpression) createAndExpression( odaFilters ) );
		return allPushdown;
	}

	/**
	 * Pushes the aggregate bindings of a summary query to the data source. Each binding becomes a
	 * row reference to an aggregate result column, and the data set columns that are not group
	 * keys are hidden. Any group or binding that fails a check stops the pass before the
	 * projection or any binding is changed.
	 */
	private static void populateAggregatePushDown( String dataSourceId,
			IQueryDefinition query, ExtensionContributor contributor,
			QuerySpecHelper querySpecHelper, IQueryContextVisitor contextVisitor,
			ResultSetSpecification rsetSpecification,
			Map<String,ColumnOrExpressionVariable> validColumnNames,
			Map<String, ColumnOrExpressionVariable> bindingDataSetMap,
			DataEngineSession session, ValidationContext validationContext )
			throws OdaException, BirtException, IllegalArgumentException,
			BirtExpressionParseException
	{
		Map<IBinding, CustomAggregate> pushDownBindings = new HashMap<IBinding, CustomAggregate>( );
		// A copy taken before the aggregate entries are added, used to restore bindingDataSetMap
		// where the pass gives up below.
		Map<String, ColumnOrExpressionVariable> bindingColumnMapBack = new HashMap( );
		bindingColumnMapBack.putAll( bindingDataSetMap );

		// Any subquery disables aggregate push down.
		if ( query.getSubqueries( ).size( ) > 0 )
			return;

		/**
		 * If the query is not summary query(means no group definitions is defined 
		 * and no aggregation functions are used) don't push aggregations.
		 */
		if ( !query.isSummaryQuery( ) )
			return;
		
		// The name of the innermost group, which is the last in the list, or null when there are
		// no groups. An inner aggregate must be computed on exactly this group, or on nothing when
		// there are no groups.
		String endingGroupId = query.getGroups( ).size( ) == 0
				? null
				: ( (IGroupDefinition) query.getGroups( )
						.get( query.getGroups( ).size( ) - 1 ) ).getName( );

		boolean continuePopulate = true;

		List<String> groupKeyDataSetColumnNames = new ArrayList<String>( );
		List<String> candidateAggrTargetDataSetColumn = new ArrayList<String>( );
		// Each group must be a plain key group, so group filters, group sorts or an interval stop
		// the pass. Its key must resolve first as a row binding reference or else as a data set
		// column. A binding key also adds the names its binding chain reaches.
		for ( IGroupDefinition group : (List<IGroupDefinition>) query.getGroups( ) )
		{
			if ( group.getFilters( ).size( ) > 0
					|| group.getSorts( ).size( ) > 0
					|| group.getInterval( ) != IGroupDefinition.NO_INTERVAL )
			{
				continuePopulate = false;
				break;
			}
			String refDataSetColumnName = null;
			refDataSetColumnName = getRefDataSetColumnName( new ScriptExpression( group.getKeyExpression( ) ),
					true );
			if ( refDataSetColumnName != null )
			{
				groupKeyDataSetColumnNames.add( refDataSetColumnName );
				groupKeyDataSetColumnNames.addAll( getAvailableGroupColumn( refDataSetColumnName,
						query.getBindings( ) ) );
				continue;
			}
			refDataSetColumnName = getRefDataSetColumnName( new ScriptExpression( group.getKeyExpression( ) ),
					false );
			if ( refDataSetColumnName != null )
			{
				groupKeyDataSetColumnNames.add( refDataSetColumnName );
				continue;
			}
			else
			{
				continuePopulate = false;
				break;
			}
		}
		// Candidates are the mapped columns that are not group keys. Each later either gets an
		// aggregate projected onto it or is hidden, so the result keeps only group keys and
		// aggregate columns.
		candidateAggrTargetDataSetColumn.addAll( validColumnNames.keySet( ) );
		candidateAggrTargetDataSetColumn.removeAll( groupKeyDataSetColumnNames );

		List noneInnerMostAggr = new ArrayList( );
		for ( IBinding binding : (Collection<IBinding>) query.getBindings( ).values( ) )
		{
			if ( !continuePopulate )
				break;
			
			if ( binding.getAggrFunction( ) != null )
			{
				// Pairs consumer aggregate ids with provider ones, matched below by
				// case-insensitive function name. An aggregate with no provider counterpart ends
				// the whole pass.
				MatchingAggregatePair[] aggrMapping = AggregateMappingExplorer.getInstance( )
						.getAggregateExpressionMappings( "com.obvivio.birt",
								contributor.getDeclaringExtensionId( ) );

				// Find matching pair by scanning existing aggregation expression
				// definition
				MatchingAggregatePair matchingPair = null;
				for ( MatchingAggregatePair pair : aggrMapping )
				{
					if ( pair.getConsumerExpressionId( )
							.equalsIgnoreCase( binding.getAggrFunction( ) ) )
					{
						matchingPair = pair;
						break;
					}
				}
				// Undoes the map entries added for earlier aggregates and abandons aggregate push
				// down.
				if ( matchingPair == null )
				{
					bindingDataSetMap.clear( );
					bindingDataSetMap.putAll( bindingColumnMapBack );
					return;
				}
				// A value above zero means the provider aggregate needs an input variable.
				int minInputVariables = matchingPair.getProviderExpressionDefinition( )
						.getMinInputVariables( );

				// Resolves the aggregate's input either to a data set column or to a pushable
				// expression. It is null when neither the expression nor any argument resolves.
				ColumnOrExpressionVariable dataSetColumn = getAggrRefDataSetRowIndicator( dataSourceId,
						binding,
						validColumnNames,
						bindingDataSetMap,
						contributor.getDeclaringExtensionId( ),
						session.getEngineContext( ).getScriptContext( ),
						true,
						validationContext );

				if ( dataSetColumn == null )
				{
					// With no direct input, the aggregate may read another binding. A single row
					// reference marks it as an outer aggregate, which referInnerMostAggregation
					// checks after the loop. With no reference, an aggregate that needs input
					// stops the pass.
					String referenceRowColumn = getAggrRefDataSetRowName( binding,
							true );
					if ( referenceRowColumn == null && minInputVariables > 0 )
					{
						continuePopulate = false;
						break;
					}
					else if ( referenceRowColumn != null )
					{
						noneInnerMostAggr.add( binding );
						continue;
					}
				}
				// Inner aggregates must be on the innermost group: with groups, the first
				// aggregateOn must name endingGroupId, and without groups none may be set. For
				// example, groups g1 and g2 with aggregateOn g1 stop the pass.
				if ( !noneInnerMostAggr.contains( binding ) )
				{
					if ( binding.getAggregatOns( ).size( ) == 0
							&& endingGroupId != null )
					{
						continuePopulate = false;
						break;
					}
					else if ( binding.getAggregatOns( ).size( ) != 0
							|| endingGroupId != null )
					{
						if ( !binding.getAggregatOns( )
								.get( 0 )
								.toString( )
								.equals( endingGroupId ) )
						{
							continuePopulate = false;
							break;
						}
					}
				}
				// Two possibility lead to this situation: 1, arguments is not
				// required. 2, arguments is required, but not single
				// row column reference.
				if ( binding.getArguments( ).size( ) > 0
						&& minInputVariables > 0 && dataSetColumn == null )
				{
					continuePopulate = false;
					break;
				}

				CustomAggregate aggregate = ExpressionFactory.createCustomAggregate( matchingPair.getProviderExtensionId( ),
						matchingPair.getProviderExpressionId( ) );

				// A plain column input must have one of the provider's allowed ODA types.
				// Expression inputs are not type-checked.
				if ( dataSetColumn != null && dataSetColumn.isColumnIdentifier( ) )
				{
					boolean typeValid = examColumnType( dataSetColumn,
							matchingPair );
					if ( !typeValid )
					{
						continuePopulate = false;
						break;
					}
				}
				// Aliased like pushed bindings, as internal_ followed by the hex hash of the
				// binding name.
				aggregate.setAlias( createSQLCompatibleColumnName( Integer.toHexString( binding.getBindingName( )
						.hashCode( ) ) ) );
				if ( dataSetColumn != null )
				{
					ColumnOrExpressionVariable columnDefn = dataSetColumn;
					// A data set column goes in as a column identifier, by position and name when
					// its position is positive, else by qualified name. A pushed expression goes
					// in as its expression variable.
					if ( columnDefn.isColumnIdentifier( ) )
					{
						if ( columnDefn.getPosition( ) > 0 )
							aggregate.add( new ExpressionVariable( new ColumnIdentifier( columnDefn.getPosition( ),
									columnDefn.getColumnQualifiedName( ) ) ) );
						else
							aggregate.add( new ExpressionVariable( columnDefn.getColumnQualifiedName( ) ) );
					}
					else
						aggregate.add( columnDefn.getExpressionVariable( ) );
					// From here on, later bindings and the projection step see this binding as
					// reading the input column.
					bindingDataSetMap.put( binding.getBindingName( ), columnDefn );
				}
				// A distinct count uses the matched provider aggregate with duplicate input values
				// ignored.
				if ( "COUNTDISTINCT".equalsIgnoreCase( binding.getAggrFunction( ) ) )
					aggregate.setIgnoreDuplicateValues( true );
				aggregate.validate( validationContext );
				pushDownBindings.put( binding, aggregate );

				if ( !continuePopulate )
				{
					bindingDataSetMap.clear( );
					bindingDataSetMap.putAll( bindingColumnMapBack );
					return;
				}
			}
			else
			{
				// A non-aggregate binding must read a group key column. If it has no data set
				// column, it must read only aggregate bindings accepted earlier in this loop, and
				// one with no row references passes. For example, row["sum"]/row["cnt"] passes
				// once both aggregates have been accepted.
				ColumnOrExpressionVariable refDataSetColumnDefn = bindingDataSetMap.get( binding.getBindingName( ) );
				if ( refDataSetColumnDefn == null )
				{
					// If the referenced binding is from from outer most aggregation 
					// binding, allow push, otherwise, not push.
					
					List referenceRowColumns = ExpressionUtil.extractColumnExpressions( ((IScriptExpression)binding.getExpression( )).getText( ),
							"row" );
					for( int i = 0; i < referenceRowColumns.size( ); i++ )
					{
						boolean find = false;
						for( Iterator iter = pushDownBindings.keySet( ).iterator( ); iter.hasNext( ); )
						{
							if( ((IBinding) iter.next( )).getBindingName().equals(
									((IColumnBinding)referenceRowColumns.get( i )).getResultSetColumnName( )))
							{
								find = true;
								break;
							}
						}
						if( !find )
						{
							continuePopulate = false;
							break;
						}
					}
					if( !continuePopulate )
					{
						break;
					}
					continue;
				}
				String refDataSetColumnName = refDataSetColumnDefn.getColumnQualifiedName( );

				// A binding reading a non-key column would read a column that this pass hides, so
				// it stops the pass.
				if ( refDataSetColumnDefn == null
						|| !groupKeyDataSetColumnNames.contains( refDataSetColumnName ) )
				{
					continuePopulate = false;
					break;
				}
			}
		}
		// Check noneInnerMostAggr to see if it directly or indirectly reference
		// inner most aggr column, or other columns that should be populated.
		for ( int i = 0; i < noneInnerMostAggr.size( ); i++ )
		{
			// An outer aggregate whose chain of row references does not reach an accepted
			// aggregate restores the map and cancels the pass.
			if ( !referInnerMostAggregation( (IBinding) noneInnerMostAggr.get( i ),
					pushDownBindings,
					query ) )
			{
				continuePopulate = false;
				bindingDataSetMap.clear( );
				bindingDataSetMap.putAll( bindingColumnMapBack );
				break;
			}
		}

		// Only from here on is the projection changed and are the bindings rewritten.
		if ( continuePopulate )
		{
			ResultProjection resultProjection = rsetSpecification.getResultProjection( );
			
			for ( Map.Entry<IBinding, CustomAggregate> bindingPair : pushDownBindings.entrySet( ) )
			{
				// The input is resolved again, with a map that now holds the entries added for
				// accepted aggregates.
				ColumnOrExpressionVariable column = getAggrRefDataSetRowIndicator( dataSourceId,
								bindingPair.getKey( ),
								validColumnNames,
								bindingDataSetMap,
								contributor.getDeclaringExtensionId( ),
								session.getEngineContext( ).getScriptContext( ),
								true,
								validationContext );
				
				// A candidate column not yet used is replaced in the projection by the aggregate
				// and then dropped from the candidates. For example, with SUM(amount) and
				// AVG(amount), the first takes over amount and the second gets a new column
				// through the else branch.
				if ( column != null && column.getColumnQualifiedName( ) != null
						&& candidateAggrTargetDataSetColumn.contains( column.getColumnQualifiedName( ) ) )
				{
					if ( column.isColumnIdentifier( ) )
					{
						if ( column.getPosition( ) > 0 )
						{
							resultProjection.setProjection( new ColumnIdentifier( column.getPosition( ),
											column.getColumnQualifiedName( ) ),
									(AggregateExpression) bindingPair.getValue( ) );
						}
						else
							resultProjection.setProjection( new ColumnIdentifier( column.getColumnQualifiedName( ) ),
									(AggregateExpression) bindingPair.getValue( ) );
					}
					else
						resultProjection.setProjection( new ColumnIdentifier( column.getColumnQualifiedName( ) ),
								(AggregateExpression) bindingPair.getValue( ) );
					candidateAggrTargetDataSetColumn.remove( column.getColumnQualifiedName( ) );
				}
				// Use populated column for data set
				else
				{
					// Otherwise the aggregate is added as a new result column named by its alias,
					// and it is projected onto that column.
					ExpressionVariable expr = new ExpressionVariable( bindingPair.getValue( ).getAlias( ),
							ExpressionVariable.VariableType.QUERY_EXPRESSION );
					resultProjection.addResultColumn( expr );
					resultProjection.setProjection( new ColumnIdentifier( ( bindingPair.getValue( ).getAlias( ) ) ),
							(AggregateExpression) bindingPair.getValue( ) );
				}
				// The binding stops being an aggregate: its function, group scope and arguments
				// are cleared, and its expression becomes a row reference to the alias, so the
				// engine reads the value computed by the data source.
				bindingPair.getKey( ).setAggrFunction( null );
				bindingPair.getKey( ).getAggregatOns( ).clear( );
				bindingPair.getKey( ).getArguments( ).clear( );
				ScriptExpression expression = new ScriptExpression( ExpressionUtil.createDataSetRowExpression( bindingPair.getValue( )
						.getAlias( ) ) );
				new ExpressionCompiler( ).compile( expression, session.getEngineContext( ).getScriptContext( ) );
				bindingPair.getKey( ).setExpression( expression );
				if ( contextVisitor != null )
				{
					contextVisitor.visit( new PushdownBindingWrapper( bindingPair.getKey( ) ) );
				}
			}
			// The remaining candidates are non-key columns with no aggregate, and hiding them
			// leaves the key and aggregate columns in the result.
			for ( int i = 0; i < candidateAggrTargetDataSetColumn.size( ); i++ )
			{
				ColumnOrExpressionVariable columnDefn = validColumnNames.get( candidateAggrTargetDataSetColumn.get( i ) );
				if ( columnDefn.isColumnIdentifier( ) )
				{
					if ( columnDefn != null && columnDefn.getPosition( ) > 0 )
						resultProjection.hideResultColumn( new ColumnIdentifier( columnDefn.getPosition( ),
								columnDefn.getColumnQualifiedName( ) ) );
					else
						resultProjection.hideResultColumn( new ColumnIdentifier( columnDefn.getColumnQualifiedName( ) ) );
				}
				else
					resultProjection.hideResultColumn( new ColumnIdentifier( columnDefn.getExpressionVariable( )
							.getAlias( ) ) );
			}
			rsetSpecification.setResultProjection( resultProjection );
			
			if ( contextVisitor != null )
			{
				// The groups are reported as pushed, since the data source now groups the rows.
				contextVisitor.visit( new PushdownGroupsWrapper( query.getGroups( ) ) );
			}
		}
	}

	/**
	 * Follows a chain of non-aggregate bindings starting at bindingName and collects each
	 * referenced name: a binding name through a row reference, which it recurses into, or a data
	 * set column at the end. For example, with k = row["k2"] and k2 = dataSetRow["col"], starting
	 * at k gives {k2, col}. The set is empty when bindingName is not a binding or is an aggregate.
	 */
	private static Set getAvailableGroupColumn( String bindingName, Map bindings )
			throws DataException
	{
		Set names = new HashSet( );
		if ( bindings.containsKey( bindingName ) )
		{
			IBinding binding = (IBinding) bindings.get( bindingName );
			if ( binding.getAggrFunction( ) == null )
			{
				String refDataSetColumnName = getRefDataSetColumnName( binding.getExpression( ),
						true );
				if ( refDataSetColumnName != null )
				{
					names.add( refDataSetColumnName );
					names.addAll( getAvailableGroupColumn( refDataSetColumnName,
							bindings ) );
				}
				else
				{
					refDataSetColumnName = getRefDataSetColumnName( binding.getExpression( ),
							false );
					if ( refDataSetColumnName != null )
						names.add( refDataSetColumnName );
				}
			}
		}
		return names;
	}

	/**
	 * If the specific binding reference one of the binding in the previous push
	 * down list, return true, otherwise false.
	 *
	 * @param binding
	 * @param pushDownBindings
	 * @param query
	 * @return
	 * @throws DataException
	 */
	private static boolean referInnerMostAggregation( IBinding binding,
			Map pushDownBindings, IQueryDefinition query ) throws DataException
	{
		boolean continuePopulate = true;
		if ( binding == null )
			return false;
		String rowColumn = getAggrRefDataSetRowName( binding, true );
		if ( rowColumn == null )
		{
			return false;
		}
		if ( pushDownBindings.containsKey( query.getBindings( ).get( rowColumn ) ) )
		{
			continuePopulate = true;
		}
		else
		{
			binding = (IBinding) query.getBindings( ).get( rowColumn );
			continuePopulate = referInnerMostAggregation( binding,
					pushDownBindings,
					query );
		}
		return continuePopulate;
	}

	/**
	 * True when the provider lists no type restriction, when the column is null, or when the
	 * column's data type equals one of the listed ODA types once converted to engine data types.
	 */
	private static boolean examColumnType( ColumnOrExpressionVariable columnDefn, MatchingAggregatePair pair ) throws OdaException, BirtException
	{
		if ( columnDefn == null )
			return true;

		int[] allowTypes = pair.getProviderExpressionDefinition( )
				.getVariableRestrictions( )
				.getResultColumnRestrictedOdaDataTypes( );

		if ( allowTypes.length == 0 )
			return true;

		int birtColumnType = columnDefn.getDataType( );
		boolean typeValid = false;

		for ( int i = 0; i < allowTypes.length; i++ )
		{
			if ( birtColumnType == DataTypeUtil.toApiDataType( allowTypes[i] ) )
			{
				typeValid = true;
				break;
			}
		}
		return typeValid;
	}

	/**
	 * Writes the query sorts, then the group key sorts, that resolve to pushed columns into one
	 * sort specification, with group keys first. Sorts are scanned from last to first onto stacks,
	 * so popping restores the original order. The first sort that cannot be pushed stops the scan,
	 * so only the sorts after it are collected.
	 */
	private static boolean populateSortPushdown( IQueryDefinition query,
			IQueryContextVisitor contextVisitor, QuerySpecHelper querySpecHelper,
			ResultSetSpecification rsetSpecification,
			Map<String, ColumnOrExpressionVariable> bindingDataSetMap,
			Map<String, ColumnOrExpressionVariable> aliasColumnNameMap,
			ValidationContext validationContext )
			throws DataException, OdaException
	{
		boolean allRowSortPushedDown = true;
		Stack<Map.Entry<ColumnOrExpressionVariable, ISortDefinition>> pushDownSort = new Stack<Map.Entry<ColumnOrExpressionVariable, ISortDefinition>>( );
		Map<ColumnOrExpressionVariable, Integer> sortDirection = new HashMap<ColumnOrExpressionVariable, Integer>( );
		List<ISortDefinition> sorts = query.getSorts( );
		List<ISortDefinition> removedSort = new ArrayList<ISortDefinition>( );
		for ( int i = sorts.size( ) - 1; i >= 0; i-- )
		{
			ISortDefinition sort = sorts.get( i );
			// Only ASCII sort strength can be pushed, and any other strength stops the scan.
			if ( sort.getSortStrength( ) != ISortDefinition.ASCII_SORT_STRENGTH )
			{
				allRowSortPushedDown = false;
				break;
			}
			ColumnOrExpressionVariable dataSetColumnDefn; 
			// A sort given as an expression is resolved by getRefDataSetColName. A sort given by
			// column name must be a binding in bindingDataSetMap.
			if( sort.getExpression() != null )
				dataSetColumnDefn = getRefDataSetColName( sort.getExpression().getText(), bindingDataSetMap, aliasColumnNameMap );
			else
				dataSetColumnDefn = bindingDataSetMap.get( sort.getColumn( ) );
			
			if ( dataSetColumnDefn == null )
			{
				allRowSortPushedDown = false;
				break;
			}
			pushDownSort.push( new SimpleEntry<ColumnOrExpressionVariable, ISortDefinition>( dataSetColumnDefn,
					sort ) );
			// Row sort directions are stored by column, so a group sort on the same column reuses
			// the row sort's direction.
			sortDirection.put( dataSetColumnDefn, sort.getSortDirection( ) );
			removedSort.add( sort );
		}

		Stack<Map.Entry<ColumnOrExpressionVariable, IGroupDefinition>> pushDownGroupSort = new Stack<Map.Entry<ColumnOrExpressionVariable, IGroupDefinition>>( );
		List<IGroupDefinition> optimizedGroups = new ArrayList<IGroupDefinition>( );
		boolean allGroupSortPushedDown = true;
		// Group sorts are pushed only when every row sort was pushed and the hints still ask to
		// sort before grouping.
		if ( allRowSortPushedDown
				&& query.getQueryExecutionHints( )
						.doSortBeforeGrouping( ) )
		{
			for ( int i = query.getGroups( ).size( ) - 1; i >= 0; i-- )
			{
				IGroupDefinition group = (IGroupDefinition) query.getGroups( )
						.get( i );
				if ( group.getInterval( ) != IGroupDefinition.NO_INTERVAL )
				{
					allGroupSortPushedDown = false;
					break;
				}
				// Groups with no sort direction are skipped and do not stop the scan.
				if ( group.getSortDirection( ) != IGroupDefinition.NO_SORT )
				{
					String expression = group.getKeyExpression( );
					ColumnOrExpressionVariable refDataSetColumnDefn = getRefDataSetColName( expression,
							bindingDataSetMap,
							aliasColumnNameMap );
					if ( refDataSetColumnDefn == null )
					{
						allGroupSortPushedDown = false;
						break;
					}
					pushDownGroupSort.push( new SimpleEntry<ColumnOrExpressionVariable, IGroupDefinition>( refDataSetColumnDefn,
							group ) );
					optimizedGroups.add( group );
				}
			}
		}
		if ( !pushDownSort.isEmpty( ) || !pushDownGroupSort.isEmpty( ) )
		{
			SortSpecification sortSpec = querySpecHelper.getFactoryHelper( )
					.createSortSpecification( );
			// Group keys are added before the row sorts, outermost group first, so rows arrive
			// ordered by group key and then by the row sorts.
			while ( !pushDownGroupSort.isEmpty( ) )
			{
				Map.Entry<ColumnOrExpressionVariable, IGroupDefinition> entry = pushDownGroupSort.pop( );
				String columnName = entry.getKey( )
						.getColumnQualifiedName( );
				int direction = 0;
				if ( sortDirection.get( entry.getKey( ) ) != null )
				{
					direction = sortDirection.get( entry.getKey( ) );
				}
				else
				{
					direction = entry.getValue( ).getSortDirection( ) == IGroupDefinition.SORT_ASC
							? SortSpecification.ORDERING_ASC
							: SortSpecification.ORDERING_DESC;
				}
				if ( entry.getKey( ).getPosition( ) > 0 )
				{
					sortSpec.addSortKey( new ColumnIdentifier( entry.getKey( )
							.getPosition( ), columnName ), direction );
				}
				else
				{
					sortSpec.addSortKey( new ColumnIdentifier( columnName ),
							direction );
				}

				if ( contextVisitor != null )
					contextVisitor.visit( new PushdownGroupWrapper( entry.getValue( ) ) );
				( (GroupDefinition) entry.getValue( ) ).setSortDirection( IGroupDefinition.NO_SORT );
				sortSpec.validate( validationContext );
			}
			while ( !pushDownSort.isEmpty( ) )
			{
				Map.Entry<ColumnOrExpressionVariable, ISortDefinition> entry = pushDownSort.pop( );
				String columnName = entry.getKey( )
						.getColumnQualifiedName( );
				if( entry.getKey( ).isColumnIdentifier( ) )
				{
					if (  entry.getKey( ).getPosition( ) > 0 )
					{
						sortSpec.addSortKey( new ColumnIdentifier( entry.getKey( )
								.getPosition( ), columnName ),
								entry.getValue( ).getSortDirection( ) == ISortDefinition.SORT_ASC
										? SortSpecification.ORDERING_ASC
										: SortSpecification.ORDERING_DESC );
					}
					else
					{
						sortSpec.addSortKey( new ColumnIdentifier( columnName ),
								entry.getValue( ).getSortDirection( ) == ISortDefinition.SORT_ASC
										? SortSpecification.ORDERING_ASC
										: SortSpecification.ORDERING_DESC );
					}
				}
				else
				{
					sortSpec.addSortKey( new ColumnIdentifier( entry.getKey( )
							.getExpressionVariable( )
							.getAlias( ) ),
							entry.getValue( ).getSortDirection( ) == ISortDefinition.SORT_ASC
									? SortSpecification.ORDERING_ASC
									: SortSpecification.ORDERING_DESC );				
				}
				
				sortSpec.validate( validationContext );
				if ( contextVisitor != null )
					contextVisitor.visit( new PushdownSortWrapper( entry.getValue( ) ) );
				// Pushed row sorts are removed from the query so the engine does not repeat them.
				query.getSorts( ).remove( entry.getValue( ) );
			}
			rsetSpecification.setSortSpecification( sortSpec );
		}
		// True only when every row sort was pushed and every group scanned had no interval and, if
		// it had a sort, resolved. With no sorts and no groups, it is true.
		return allRowSortPushedDown && allGroupSortPushedDown;
	}

	/**
	 * A row binding reference is looked up only in the binding map. Any other expression is tried
	 * as a data set column reference in the column map. Null means neither matched.
	 */
	private static ColumnOrExpressionVariable getRefDataSetColName(
			String expression, Map<String, ColumnOrExpressionVariable> bindingDataSetColumnMap,
			Map<String, ColumnOrExpressionVariable> aliasDataSetColumnNameMap )
	{
		String bindingName = getRefDataSetColumnName( new ScriptExpression( expression ),
				true );
		if ( bindingName != null )
			return bindingDataSetColumnMap.get( bindingName );

		String dataSetColumnName = getRefDataSetColumnName( new ScriptExpression( expression ),
				false );
		return aliasDataSetColumnNameMap.get( dataSetColumnName );
	}

	/**
	 * A non-bre expression gives the data set column it references directly. If it references
	 * none, the first argument that yields a column is used, wrapped in an unnamed Binding and
	 * resolved the same way. A bre expression is converted into a value expression, so the
	 * aggregate input is a computed expression.
	 */
	private static ColumnOrExpressionVariable getAggrRefDataSetRowIndicator(
			String dataSourceId, IBinding binding,
			Map<String, ColumnOrExpressionVariable> validColumnNames,
			Map<String, ColumnOrExpressionVariable> bindingDataSetMap,
			String declaringExtensionId, ScriptContext scriptContext,
			boolean isRowMode, ValidationContext validationContext )
			throws DataException, BirtExpressionParseException,
			IllegalArgumentException, OdaException
	{
		IBaseExpression expr = binding.getExpression( );
		if ( !( expr instanceof IAdaptedBreScriptExpression ) )
		{
			String name = getRefDataSetColumnName( expr, false );
			if ( name == null )
			{
				// Maybe just an indirect reference
				for ( IBaseExpression argExpr : (List<IBaseExpression>) binding.getArguments( ) )
				{
					ColumnOrExpressionVariable argColumn = getAggrRefDataSetRowIndicator( dataSourceId,
							new Binding( null, argExpr ),
							validColumnNames,
							bindingDataSetMap,
							declaringExtensionId,
							scriptContext,
							isRowMode,
							validationContext );
					if ( argColumn != null )
						return argColumn;
				}
			}

			return validColumnNames.get( name );
		}

		IBreExpression breExpression = BreParser.parse( ( (IAdaptedBreScriptExpression) expr ).getOriginalText( ) );
		ValueExpression valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
				breExpression,
				validColumnNames,
				bindingDataSetMap,
				declaringExtensionId,
				scriptContext,
				isRowMode );

		if ( valueExpression != null )
		{
			valueExpression.validate( validationContext );
			ExpressionVariable variable = new ExpressionVariable( valueExpression );
			return new ColumnOrExpressionVariable( variable );
		}
		return null;
	}

	/**
	 * Reports each converted query filter to the visitor. Without a visitor, nothing is done.
	 */
	private static void populateQueryFilterModels( IQueryDefinition queryDefn,
			IQueryContextVisitor contextVisitor,
			Map<IFilterDefinition, FilterExpression> removedFilters )
			throws DataException
	{
		if ( contextVisitor == null )
			return;
		Map<IFilterDefinition, FilterExpression> queryFilterModels = populatePushdownFiltersToQueryPlan( removedFilters 
				);
		for ( Map.Entry<IFilterDefinition, FilterExpression> filter : queryFilterModels.entrySet( ) )
		{
			contextVisitor.visit( new PushdownFilterWrapper( filter.getKey( ),
					filter.getValue( )
					) );
		}
	}

	/**
	 * Reports the converted data set filters to the visitor, as populateQueryFilterModels does for
	 * query filters.
	 */
	private static void populateDataSetFilterModel(
			IOdaDataSetDesign dataSetDesign, IQueryContextVisitor contextVisitor,
			Map<IFilterDefinition, FilterExpression> removedFilters )
			throws DataException
	{
		if ( contextVisitor == null )
			return;

		Map<IFilterDefinition, FilterExpression> dataSetFilterModels = populatePushdownFiltersToQueryPlan( removedFilters 
				);
		for ( Map.Entry<IFilterDefinition, FilterExpression> filter : dataSetFilterModels.entrySet( ) )
		{
			contextVisitor.visit( new PushdownFilterWrapper( filter.getKey( ),
					filter.getValue( )
					) );
		}
	}

	/**
	 * Builds a fresh map of the entries whose key is an IOptimizableFilterDefinition and whose
	 * value is non-null.
	 */
	private static Map<IFilterDefinition, FilterExpression> populatePushdownFiltersToQueryPlan(
			Map<IFilterDefinition, FilterExpression> removedFilters
			)
	{
		Map<IFilterDefinition, FilterExpression> result = new HashMap<IFilterDefinition, FilterExpression>( );
		for ( IFilterDefinition filter : removedFilters.keySet( ) )
		{
			if ( !( filter instanceof IOptimizableFilterDefinition ) )
			{
				continue;
			}
			FilterExpression odaFilter = removedFilters.get( filter );
			if ( odaFilter == null )
				continue;
			result.put( filter, odaFilter );
		}
		return result;
	}

	/**
	 * Populate binding names which are directly bound to valid columns
	 *
	 * @param validColumnNames
	 * @param bindings
	 * @return
	 */
	private static Map<String, ColumnOrExpressionVariable> populateValidBindingNames(
			Map<String, ColumnOrExpressionVariable> validColumnNames, Map bindings )
	{
		// Each column is copied, so setting the binding's data type does not change the entry
		// shared in validColumnNames.
		Map<String, ColumnOrExpressionVariable> result = new HashMap<String, ColumnOrExpressionVariable>( );
		try
		{
			for ( IBinding binding : (Collection<IBinding>) bindings.values( ) )
			{
				// Aggregate bindings and bindings with no expression are never mapped.
				if ( binding.getAggrFunction( ) == null
						&& binding.getExpression( ) != null )
				{
					String dataSetColumnName = getRefDataSetColumnName( binding.getExpression( ),
							false );
					if ( dataSetColumnName != null
							&& validColumnNames.keySet( )
									.contains( dataSetColumnName ) )
					{
						ColumnOrExpressionVariable column = validColumnNames.get( dataSetColumnName );
						ColumnOrExpressionVariable copiedColumn = column.copy( );
						copiedColumn.setDataType( binding.getDataType( ) );
						result.put( binding.getBindingName( ), copiedColumn );
					}
				}
			}
		}
		catch ( Exception e )
		{

		}
		return result;
	}

	/**
	 * Returns the single name an expression references, or null. For JavaScript or an unset script
	 * id, true gives the binding name of a row reference and false the data set column name. For
	 * bre, and only with true, it gives the escaped name of the tree when the tree is a single
	 * leaf.
	 */
	private static String getRefDataSetColumnName( IBaseExpression expr,
			boolean useRowIndicator )
	{
		try
		{
			if ( !( expr instanceof IScriptExpression ) )
				return null;
			IScriptExpression sExpr = (IScriptExpression) expr;
			if ( sExpr.getScriptId( ) == null
					|| "javascript".equals( sExpr.getScriptId( ) ) ) //$NON-NLS-1$
			{
				return useRowIndicator
						? ExpressionUtil.getColumnBindingName( sExpr.getText( ) )
						: ExpressionUtil.getColumnName( sExpr.getText( ) );
			}
			else if ( !sExpr.getScriptId( ).equals( "bre" ) //$NON-NLS-1$
					|| !useRowIndicator )
				return null;

			// Relies on the static parser, which optimizeExecution creates before any pass calls
			// this method.
			IExpressionTreeNode node = parser.getBrdTree( sExpr.getText( ) );

			if ( node == null )
				return null;
			if ( !"leaf".equals( node.getNodeType( ) ) ) //$NON-NLS-1$
				return null;

			return BirtExpressionParser.getBRDEscapedColumnName( node.getNodeValue( ) );
		}
		catch ( Exception e )
		{
			// Here ignore the exception to make it work on the best effort
			// principe.
		}
		return null;
	}

	/**
	 * Collects the names referenced by the binding's expression and by each of its arguments. A
	 * name is returned only when exactly one part is a single reference; for example, an
	 * expression row["x"] with no arguments gives x, and two referencing parts give null.
	 */
	private static String getAggrRefDataSetRowName( IBinding binding,
			boolean indicator ) throws DataException
	{
		List<String> names = new ArrayList<String>( );
		String name = getRefDataSetColumnName( binding.getExpression( ),
				indicator );
		if ( name != null )
			names.add( name );
		for ( IBaseExpression expr : (List<IBaseExpression>) binding.getArguments( ) )
		{
			String argName = getRefDataSetColumnName( expr, indicator );
			if ( argName != null )
				names.add( argName );
		}
		if ( names.size( ) == 0 || names.size( ) > 1 )
			return null;
		return names.get( 0 );
	}

	/**
	 * Maps each result set hint under its column name and, if set, its alias. Each computed column
	 * name is then removed and mapped back only when a non-aggregate computed column is a plain
	 * row reference to a mapped column, sharing that column's entry. For example, c = row["a"]
	 * gives c the same entry as a.
	 */
	private static void populateValidDataSetColumnNames(
			IOdaDataSetDesign dataSetDesign,
			Map<String,ColumnOrExpressionVariable> dataSetColumnsMap )
	{
		for ( int i = 0; i < dataSetDesign.getResultSetHints( ).size( ); i++ )
		{
			IColumnDefinition defn = (IColumnDefinition) dataSetDesign.getResultSetHints( )
					.get( i );
			dataSetColumnsMap.put( defn.getColumnName( ),
					new ColumnOrExpressionVariable( defn ) );
			if ( defn.getAlias( ) != null )
			{
				dataSetColumnsMap.put( defn.getAlias( ),
						new ColumnOrExpressionVariable( defn ) );
			}
		}
		
		for ( int i = 0; i < dataSetDesign.getComputedColumns( ).size( ); i++ )
		{
			IComputedColumn cc = (IComputedColumn) dataSetDesign.getComputedColumns( )
					.get( i );
			// Removed so a computed column counts as pushable only through the mapping below or
			// after populateComputedColumn pushes it.
			dataSetColumnsMap.remove( cc.getName( ) );
			if( cc.getAggregateFunction( )
					== null
					&& cc.getExpression( )
							!= null )
			{

				String referColumnName = getRefDataSetColumnName( cc.getExpression( ),
						true );
				if( dataSetColumnsMap.keySet( ).contains( referColumnName ) )
				{
					dataSetColumnsMap.put( cc.getName( ), 
							dataSetColumnsMap.get( referColumnName ));
				}		
			}
		}
	}

	/**
	 * Converts the optimizable filters into ODA filter expressions. Converted
	 * filters are recorded in removedFilters and populatedFilters; a filter
	 * that only the extension supports but cannot be converted is an error.
	 */
	private static void populateFilterPushdown( DataEngineSession session, List<IFilterDefinition> filters,
			Map<IFilterDefinition, FilterExpression> removedFilters,
			List<FilterExpression> populatedFilters,
			Map<String, ColumnOrExpressionVariable> validColumnNames,
			Map<String, ColumnOrExpressionVariable> bindingDataSetMap,
			String dataSourceId,
			String dataSetExtensionId, String declaringExtensionId,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean filterPlaceHolder )
			throws BirtException, OdaException
	{
		for ( IFilterDefinition filter : filters )
		{
			// Filters whose updateAggregation is false are left to the engine.
			if( !filter.updateAggregation( ) )
				continue;
			if ( !( filter instanceof IOptimizableFilterDefinition ) )
				continue;
			IOptimizableFilterDefinition of = (IOptimizableFilterDefinition) filter;
			// Returns null when the filter cannot be expressed for this data source and extension.
			FilterExpression filterExpr = of.getOptimizedFilterExpression( dataSourceId,
					dataSetExtensionId,
					declaringExtensionId,
					validColumnNames,
					bindingDataSetMap,
					validationContext,
					dataEngineContext,
					filterPlaceHolder
					);

			if ( filterExpr != null )
			{
				filterExpr.validate( validationContext );
				// Maps the original filter to its ODA expression so that callers can remove it and
				// report it.
				removedFilters.put( of, filterExpr );
				populatedFilters.add( filterExpr );
			}
			else if ( IOptimizableFilterDefinition.FilterDefinitionType.EXTENSION_SUPPORT_ONLY.equals( of.getFilterType( dataSetExtensionId,
					dataSourceId ) ) )
			{
				throw new DataException( "data.filter.pushDownFail" ); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Adds the filters, in list order, as children of one AndExpression.
	 */
	private static AndExpression createAndExpression( List<FilterExpression> exprs )
	{
		AndExpression result = new AndExpression( );
		for ( FilterExpression expr : exprs )
		{
			result.add( expr );
		}
		return result;
	}
	
	public static Set<String> populateDirectDataSetColumnReferenceBindings(
			List<IBinding> candidateBinding, List<String> dataSetColumnName )
	{
		// Not implemented; always returns null.
		return null;
	}

	/**
	 * Mutable Map.Entry used as a stack element, pairing a resolved column with its sort or group.
	 * It does not override equals or hashCode, so entries compare by identity.
	 */
	private static class SimpleEntry<K, V> implements Map.Entry<K, V>
	{

		private K key;
		private V value;

		public SimpleEntry( K key, V value )
		{
			this.key = key;
			this.value = value;
		}

		public K getKey( )
		{
			return key;
		}

		public V getValue( )
		{
			return value;
		}

		public V setValue( V value )
		{
			V old = this.value;
			this.value = value;
			return old;
		}
	}
}
