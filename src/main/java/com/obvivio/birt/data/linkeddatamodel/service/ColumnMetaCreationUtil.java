/*
 * Resolves the bindings of a tabular or cube data query into linked-data-model metadata. Each
 * binding name maps to either a column meta (a plain data set column or a script formula) or an
 * aggregation definition, stored in bindingName2AggrOrColumn. The constructor does all the work in
 * a fixed order: it builds the data-set/column/category map and the outer-results scriptable,
 * gathers and normalises the query's bindings, and records which data set row columns each binding
 * expression and argument reaches. It then resolves bindings in dependency order, so a binding is
 * handled only after every binding it refers to. Afterwards, getBindingValueGetter picks a value
 * getter per binding, and getExpressionColumnMetaOrAggregation resolves extra expressions such as
 * filters and aggregation arguments against the same maps.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ConditionalFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ReferenceDate;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimePeriod;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimePeriodType;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.TimeDecoratorFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeDimensionDecoratorFactory;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionParserUtility;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.timefunction.ITimeFunction;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.script.JSCubeBindingObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * All state is filled in by the constructor. The public methods afterwards only read the resolved
 * maps to answer lookups or to build further formulas and aggregation definitions.
 */
public class ColumnMetaCreationUtil
{
	/**
	 * Keyed by category column name, the name used in data set row references; gives the alias
	 * column that backs it. A name found neither here nor in the computed-column map makes column
	 * creation fail.
	 */
	private Map<String, IAliasColumnDefinition> categoryColumn2AliasColumn;
	/**
	 * Category column name to the script expression of a computed column. A computed column is
	 * expanded recursively into the columns it reads, so its formula depends on base alias
	 * columns.
	 */
	private Map<String, IScriptExpression> categoryColumn2ComputedColumnMap;
	/**
	 * Data set name to alias column name to the category names that use that column; built once
	 * from categoryColumn2AliasColumn and handed to every formula created here.
	 */
	private Map<String, Map<String, Set<String>>> dataSet2Column2CategoryColumn;
	/**
	 * Builds column metas for alias columns, passing along the decorator of the row reference.
	 */
	private IQueryElementProvider provider;
	/**
	 * Binding name to binding, for the whole query. populateBindingNameToAggrOrColumn works on a
	 * copy, so this map stays complete for later lookups and for dependency tracing.
	 */
	private Map<String, IBinding> bindings;
	/**
	 * Script context given to every JavascriptBasedFormula built here.
	 */
	private Context cx;
	/**
	 * Scriptable view of the outer query results, or null when there are none or they are of
	 * another kind; passed to every formula.
	 */
	private Scriptable outer;
	/**
	 * Scope id to scope. The entry under the null key is the fallback for expressions whose scope
	 * id has no entry.
	 */
	private Map<String, Scriptable> scopeMap;
	/**
	 * The result of resolution: each value is either an IColumnMeta or an IAggregationDefinition.
	 * The same map is handed to each formula, and later bindings are resolved against entries
	 * added earlier.
	 */
	private Map<String, Object> bindingName2AggrOrColumn;
	private IDataQueryDefinition query;
	
	/**
	 * Throws DataException when a binding names an unknown binding, when a data set row column is
	 * neither an alias nor a computed column, or when an aggregation function name is not
	 * supported.
	 */
	public ColumnMetaCreationUtil( IDataQueryDefinition query, IQueryElementProvider provider,
			Map<String, IAliasColumnDefinition> categoryColumn2AliasColumn,
			Map<String, IScriptExpression> categoryColumn2ComputedColumnMap,
			IBaseQueryResults outerResults,
			Context cx,
			Map<String, Scriptable> scopeMap
			) throws DataException
	{
		this.scopeMap = scopeMap;
		this.provider = provider;
		this.cx = cx;
		this.categoryColumn2AliasColumn = categoryColumn2AliasColumn;
		// Built before any formula is created, because every formula receives this map.
		this.dataSet2Column2CategoryColumn = createDataSet2Column2CategoryColumnMap( categoryColumn2AliasColumn );
		this.bindingName2AggrOrColumn = new HashMap<String, Object>( );
		this.query = query;
		// Also needed before any formula is created; a null or unsupported results object gives a
		// null scriptable.
		this.outer = createOuterScriptable( outerResults );
		
		this.categoryColumn2ComputedColumnMap = categoryColumn2ComputedColumnMap;
		// Bindings must exist before references are gathered, because DataSetRowExprUtil resolves
		// data set rows through other bindings.
		createBindings( query );
		
		// The direct map holds expressions that are exactly one data set row reference, with their
		// single column meta. The indirect map holds every other expression, with the set of all
		// columns it reaches (possibly empty).
		Map<IBaseExpression, IColumnMeta> directReferenceExprs = new HashMap<IBaseExpression, IColumnMeta>( );
		Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs = new HashMap<IBaseExpression, Set<IColumnMeta>>( );
		populateReferredColumnMeta( directReferenceExprs, indirectReferenceExprs );
		// populateBindingNameToAggrOrColumn removes entries as it resolves them. Passing a copy
		// keeps the bindings field whole for getBindingValueGetter, isColumnOnEdge and
		// getAllReferredBindings.
		Map<String, IBinding> remaining = new HashMap<String, IBinding>(bindings);
		populateBindingNameToAggrOrColumn( directReferenceExprs, indirectReferenceExprs, remaining );
	}
	
	/**
	 * Collects every binding of the query into the bindings field. For a cube query this includes
	 * the new bindings of each cube operation; a later binding with the same name replaces an
	 * earlier one. Any other query type leaves the map empty.
	 */
	private void createBindings( IDataQueryDefinition query ) throws DataException
	{
		bindings = new HashMap<String, IBinding>( );
		if ( query instanceof IQueryDefinition
				|| query instanceof ISubqueryDefinition )
		{
			bindings.putAll( ( (IBaseQueryDefinition) query ).getBindings( ) );
		}
		else if ( query instanceof ICubeQueryDefinition )
		{
			for ( IBinding binding : (List<IBinding>) ( (ICubeQueryDefinition) query ).getBindings( ) )
			{
				bindings.put( binding.getBindingName( ), binding );
			}
			for ( int i = 0; i < ( (ICubeQueryDefinition) query ).getCubeOperations( ).length; i++ )
			{
				// This local array hides the field of the same name, so the field is written
				// through this.bindings below.
				IBinding[] bindings = ( (ICubeQueryDefinition) query ).getCubeOperations( )[i].getNewBindings( );
				for ( int j = 0; j < bindings.length; j++ )
				{
					this.bindings.put( bindings[j].getBindingName( ),
							bindings[j] );
				}
			}
		}
		
		// Normalises aggregation bindings that carry their target only as the first argument. For
		// example, arguments [e1, e2] and no expression become expression e1 and arguments [e2].
		// Later code treats getExpression as the aggregation target and the arguments as extra
		// parameters, so this must run before references are gathered. It changes the binding
		// objects themselves.
		for ( IBinding binding : bindings.values( ) )
		{
			if ( binding.getAggrFunction( ) != null
					&& binding.getArguments( ).size( ) > 0
					&& binding.getExpression( ) == null )
			{
				binding.setExpression( (IBaseExpression) binding.getArguments( )
						.iterator( )
						.next( ) );
				binding.getArguments( ).remove( 0 );
			}
		}
	}

	/**
	 * Chooses how values of a resolved binding are read at run time. Tabular queries distinguish
	 * only aggregations from columns. Cube queries further split non-aggregate names into
	 * column-edge dimensions, row-edge dimensions and formulas.
	 */
	public ILinkedDataModelValueGetter getBindingValueGetter( String bindingName ) throws DataException
	{
		// Null for a name that was never resolved, such as a bare level name; null fails each
		// instanceof check and passes through the casts unchanged.
		Object o = bindingName2AggrOrColumn.get( bindingName );
		if ( query instanceof IBaseQueryDefinition )
		{
			if ( o instanceof IAggregationDefinition )
			{
				return new TabularCursorAggregationValueGetter( (IAggregationDefinition) o );
			}
			else
			{
				return new TabularCursorColumnValueGetter( (IColumnMeta) o );
			}

		}
		else
		{
			if( o instanceof IAggregationDefinition )
			{
				IBinding binding = bindings.get( bindingName );
				// The name can be a level rather than a binding; then the data type is unknown.
				return new MDCursorAggregationValueGetter( (IAggregationDefinition) o, binding == null ? DataType.UNKNOWN_TYPE : binding.getDataType( ) );
			}
			else if ( isColumnOnEdge( bindingName, (ICubeQueryDefinition)query, ICubeQueryDefinition.COLUMN_EDGE ) )
			{
				return new MDCursorDimensionValueGetter( (IColumnMeta) o, true );
			}
			else if (isColumnOnEdge( bindingName, (ICubeQueryDefinition)query, ICubeQueryDefinition.ROW_EDGE ) )
			{
				return new MDCursorDimensionValueGetter( (IColumnMeta) o, false );
			}
			else
			{
				// Any other cube name, for example a non-aggregate formula over other bindings, is
				// read as a formula.
				return new MDCursorFormualAggregationValueGetter( (IColumnMeta) o );
				
			}
		}
	}
	
	/**
	 * True when the name is a level in the first hierarchy of any dimension on the given edge, or
	 * when it is a non-aggregate binding whose expression is a single reference to such a name.
	 * For example, binding "label" with expression data["year"] is on the column edge when "year"
	 * is a level there, because the recursive call matches the level name.
	 */
	private boolean isColumnOnEdge( String bindingName, ICubeQueryDefinition query, int type ) throws DataException
	{
		IEdgeDefinition edge = query.getEdge( type );
		if( edge == null )
		{
			return false;
		}
		List<IDimensionDefinition> dims = edge.getDimensions( );
		for( IDimensionDefinition dim: dims)
		{
			for( ILevelDefinition level: dim.getHierarchy( ).get( 0 ).getLevels( ))
			{
				if( level.getName( ).equals( bindingName ))
				{
					return true;
				}
			}
		}
		
		// Not a level name: follow a binding that is only a direct reference to one other name,
		// repeating until a level is found. An aggregation binding ends the chain with false.
		IBinding binding = bindings.get( bindingName );
		if( binding.getAggrFunction( ) == null )
		{
			String directlyReferredBindingName = getColumnBindingName( binding.getExpression( ) );
			if( directlyReferredBindingName != null )
			{
				return isColumnOnEdge( directlyReferredBindingName, query, 
						type );
			}
		}
		return false;
	}
	
	/**
	 * Resolves each expression separately and returns the results as a Set, so equal results
	 * collapse into one and the order of the input is lost.
	 */
	public Object getExpressionColumnMetaOrAggregation( IBaseExpression[] exprs ) throws DataException
	{
		Set result = new HashSet( );
		for ( int i = 0; i < exprs.length; i++ )
		{
			result.add( getExpressionColumnMetaOrAggregation( exprs[i] ) );
		}
		return result;
	}
	
	/**
	 * A single direct binding reference returns that binding's entry as already resolved, either a
	 * column meta or an aggregation. Any other expression gets a new formula column named by its
	 * toString, built from its own references. The new column is returned but not stored in
	 * bindingName2AggrOrColumn. The expression must be an IScriptExpression.
	 */
	public Object getExpressionColumnMetaOrAggregation( IBaseExpression expr ) throws DataException
	{
		try
		{
			IScriptExpression scriptExpr = (IScriptExpression) expr;
			String bindingName = getColumnBindingName( scriptExpr.getText( ) );
			if ( bindingName != null )
			{
				return bindingName2AggrOrColumn.get( bindingName );
			}
			Map<IBaseExpression, IColumnMeta> directReferenceExprs = new HashMap<IBaseExpression, IColumnMeta>( );
			Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs = new HashMap<IBaseExpression, Set<IColumnMeta>>( );
			populateRefersForExpr( expr.toString( ),
					directReferenceExprs,
					indirectReferenceExprs,
					expr,
					null );
			List<IBaseExpression> exprs = new ArrayList<IBaseExpression>( );
			exprs.add( expr );
			return createColumnMetaForExpr( directReferenceExprs,
					indirectReferenceExprs,
					getAllReferredBindings( exprs ),
					expr.toString( ),
					expr.getDataType( ),
					expr );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Returns the binding name only when the whole text is one direct row or data column
	 * reference; e.g. a text holding just row["total"] gives "total". Returns null otherwise.
	 */
	public String getColumnBindingName( String text ) throws BirtException
	{
		if ( !ExpressionParserUtility.isDirectColumnRef( text, ExpressionUtil.ROW_INDICATOR )
				&& !ExpressionParserUtility.isDirectColumnRef( text, ExpressionUtil.DATA_INDICATOR ) )
		{
			return null;
		}
		List columnsLists = ExpressionUtil.extractColumnExpressions( text,
				ExpressionUtil.ROW_INDICATOR );
		columnsLists.addAll( ExpressionUtil.extractColumnExpressions( text,
				ExpressionUtil.DATA_INDICATOR ) );
		// Text that yields more than one column reference under the two indicators together is not
		// treated as a single binding reference.
		if ( columnsLists.size( ) != 1 )
		{
			return null;
		}
		return ( (IColumnBinding) columnsLists.get( 0 ) ).getResultSetColumnName( );
	}

	/**
	 * Variant for expressions; null, non-script expressions and expressions without text give
	 * null, and parse errors are wrapped as DataException.
	 */
	public String getColumnBindingName( IBaseExpression expr ) throws DataException
	{
		if ( expr == null || !( expr instanceof IScriptExpression ) )
		{
			return null;
		}

		IScriptExpression se = (IScriptExpression) expr;
		String text = se.getText( );
		if ( text == null )
		{
			return null;
		}
		try
		{
			return getColumnBindingName( text );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Fills bindingName2AggrOrColumn in two phases. The first phase handles bindings that need no
	 * other binding: aggregations without any expression, and plain aliases of one data set row
	 * column. The second phase resolves the remaining bindings in passes, in dependency order.
	 * Entries are removed from remaining as they are resolved.
	 */
	private void populateBindingNameToAggrOrColumn( Map<IBaseExpression, IColumnMeta> directReferenceExprs,
			Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs, Map<String, IBinding> remaining ) throws DataException
	{
		try
		{
			Set<String> tobeRemoved = new HashSet<String>( );
			for ( Map.Entry<String, IBinding> entry : remaining.entrySet( ) )
			{
				IBinding binding = entry.getValue( );
				// After normalisation, no expression means an aggregation with neither expression
				// nor arguments. Its target is the data set of the first column meta that the
				// direct map yields, so the direct map must not be empty here.
				if ( binding.getExpression( ) == null )
				{
					IAggregationDefinition aggr = createAggrDefinition( directReferenceExprs.values( )
							.iterator( )
							.next( ).getDataSet( ),
							binding );
					bindingName2AggrOrColumn.put( entry.getKey( ), aggr );
					tobeRemoved.add( entry.getKey( ) );
					continue;
				}
				// A non-aggregate binding whose expression is exactly one data set row reference
				// reuses the column meta already built for that expression. An aggregation over
				// the same reference is left for the second phase, where its dependency set is
				// empty.
				if ( directReferenceExprs.containsKey( binding.getExpression( ) )
						&& binding.getAggrFunction( ) == null )
				{
					bindingName2AggrOrColumn.put( entry.getKey( ),
							directReferenceExprs.get( binding.getExpression( ) ) );
					tobeRemoved.add( entry.getKey( ) );
				}
			}

			for ( String temp : tobeRemoved )
			{
				remaining.remove( temp );
			}
			
			// Each dependency set is the transitive closure of referred binding names, computed
			// once before the passes start.
			if ( !remaining.isEmpty( ) )
			{
				Map<String, Set<String>> binding2ReferredBinding = new HashMap<String, Set<String>>( );
				for ( Map.Entry<String, IBinding> entry : remaining.entrySet( ) )
				{
					binding2ReferredBinding.put( entry.getKey( ),
							getAllReferredBindings( entry.getValue( ) ) );
				}

				// A binding is resolved as soon as all of its dependencies are in the result map,
				// so one pass may resolve several levels. For example, with A = row["B"] * 2 and B
				// = SUM over dataSetRow["x"], B needs nothing and A needs {B}. A is resolved in
				// the first pass where B is already present. Its formula then refers to B's
				// aggregation definition.
				while ( !remaining.isEmpty( ) )
				{
					Set<String> toRemove = new HashSet<String>( );
					for ( Map.Entry<String, IBinding> entry : remaining.entrySet( ) )
					{
						Set<String> required = binding2ReferredBinding.get( entry.getKey( ) );
						boolean allAvailable = true;
						for ( String referred : required )
						{
							if ( !bindingName2AggrOrColumn.containsKey( referred ) )
							{
								allAvailable = false;
								break;
							}
						}
						if ( allAvailable )
						{
							toRemove.add( entry.getKey( ) );
							IBinding binding = entry.getValue( );
							if ( binding.getAggrFunction( ) == null )
							{
								IBaseExpression expr = binding.getExpression( );
								IColumnMeta column = createColumnMetaForExpr( directReferenceExprs,
										indirectReferenceExprs,
										required,
										binding.getBindingName( ),
										binding.getDataType( ),
										expr );
								bindingName2AggrOrColumn.put( entry.getKey( ),
										column );
							}
							else
							{
								Object target = null;
								// Aggregation over another aggregation. getAllReferredBindings
								// returns only the inner name when the expression directly
								// references one aggregate binding. In that case the inner
								// aggregation definition itself becomes the target. Anything else
								// becomes a formula column target, with data type ANY_TYPE.
								if( required.size( ) == 1 && bindings.get( required.iterator( ).next( ) ).getAggrFunction( ) != null 
										&& getColumnBindingName( binding.getExpression( ) ) != null )
								{
									target = bindingName2AggrOrColumn.get( required.iterator( ).next( ) );
								}
								else
								{
									target = createColumnMetaForExpr( directReferenceExprs,
											indirectReferenceExprs,
											required,
											binding.getBindingName( ),
											DataType.ANY_TYPE,
											binding.getExpression( ) );
								}
								bindingName2AggrOrColumn.put( entry.getKey( ),
										createAggrDefinition( target,
												binding ) );
							}
						}
					}
					for ( String key : toRemove )
					{
						remaining.remove( key );
					}
				}

			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Wraps the model exception so callers only deal with DataException; the same holds for the
	 * two helpers below, which cast to ColumnMeta and so expect a ColumnMeta instance.
	 */
	private boolean isFormula( IColumnMeta col ) throws DataException
	{
		try
		{
			return col.getDecorateType( )
					.equals( IColumnMeta.ColumnDecorator.FORMULA );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	private List<IColumnMeta> getFormulaReferredColumns( IColumnMeta col ) throws DataException
	{
		try
		{
			return ( (ColumnMeta) col ).getFormula( ).getReferredColumn( );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	private List<IAggregationDefinition> getFormulaReferredAggregations( IColumnMeta col ) throws DataException
	{
		try
		{
			return ( (ColumnMeta) col ).getFormula( ).getReferredAggregation( );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Builds the column meta for a binding or expression that is not a plain column reference. A
	 * direct reference returns its existing column unchanged. Otherwise the result is a formula
	 * column whose referred columns and aggregations combine the data set rows the expression
	 * reads and the resolved bindings it depends on. Every binding named in required must already
	 * be resolved.
	 */
	private IColumnMeta createColumnMetaForExpr( Map<IBaseExpression, IColumnMeta> directReferenceExprs,
			Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs, Set<String> required, String name,
			int dataType, IBaseExpression expr) throws DataException
	{
		if ( directReferenceExprs.containsKey( expr ) )
		{
			return directReferenceExprs.get( expr );
		}
		Set<IColumnMeta> referredColumns = indirectReferenceExprs.get( expr );
		Set<IColumnMeta> referredBindingColumns = new HashSet<IColumnMeta>( );
		Set<IAggregationDefinition> referredAggregations = new HashSet<IAggregationDefinition>( );
		
		// A referred binding that is itself a formula contributes that formula's underlying
		// columns and aggregations, not the formula. For example, if B is a formula over columns x
		// and y, a binding over row["B"] refers to x and y directly. Any entry that is not a
		// column meta is treated as an aggregation.
		for ( String referred : required )
		{
			Object o = bindingName2AggrOrColumn.get( referred );
			if ( o instanceof IColumnMeta )
			{
				if ( isFormula( (IColumnMeta) o ) )
				{
					referredBindingColumns.addAll( getFormulaReferredColumns( (IColumnMeta) o ) );
					referredAggregations.addAll( getFormulaReferredAggregations( (IColumnMeta) o ) );
				}
				else
				{
					referredBindingColumns.add( (IColumnMeta) o );
				}
			}
			else
			{
				referredAggregations.add( (IAggregationDefinition) o );
			}

		}
		
		Map<String, IFormula> computedColumnToFormula = new HashMap<String, IFormula>( );
		Set<IColumnMeta> directReferredColumns = new HashSet<IColumnMeta>( );
		// For script text, a column meta is built for each data set row the expression reaches,
		// which validates each row. Only rows named literally with the data set row indicator in
		// this text join the direct columns. Rows reached through other bindings come in through
		// referredBindingColumns instead. Computed columns are recorded by name so the formula can
		// find their formulas.
		if ( expr instanceof IScriptExpression )
		{
			try
			{
				Set<DataSetRow> dsetRow = DataSetRowExprUtil.getReferencedDataSetRow( expr,
						bindings );
				List<IColumnBinding> referredColumnsList = ExpressionUtil.extractColumnExpressions( ( (IScriptExpression) expr ).getText( ), ExpressionUtil.DATASET_ROW_INDICATOR );
				for ( DataSetRow col : dsetRow )
				{
					IColumnMeta cm = createColumnMetaOutOfAliasColumn( name,
							dataType,
							col,
							categoryColumn2AliasColumn.get( col.getColumnName( ) ),
							categoryColumn2ComputedColumnMap.get( col.getColumnName( ) ) );
					
					for( IColumnBinding colName: referredColumnsList)
					{
						if( colName.getResultSetColumnName( ).equals( col.getColumnName( ) ) )
						{
							directReferredColumns.add( cm );
						}
					}
					
					
					if ( cm.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
					{
						computedColumnToFormula.put( col.getColumnName( ), ( (ColumnMeta) cm ).getFormula( ) );
					}
				}
				
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}
		}
		else
		{
			// Non-script expressions take every column recorded for them in the indirect map.
			directReferredColumns.addAll( referredColumns );
		}
		
		directReferredColumns.addAll( referredBindingColumns );
		
		// Marked as not a computed column and with decorator NONE, so createFormula never wraps it
		// in a time decorator.
		IFormula formula = createFormula( name,
				expr,
				dataType,
				directReferredColumns,
				referredAggregations,
				computedColumnToFormula,
				false,
				IColumnMeta.ColumnDecorator.NONE );

		return new ColumnMeta( name, dataType, formula );
	}
	
	/**
	 * Makes a column meta for one data set row reference. An alias column wins when both an alias
	 * and a computed expression exist. A computed column becomes a formula over the base alias
	 * columns reached through nested computed columns. For example, with margin = price - cost
	 * over alias columns and net = margin * 0.9, net refers to {price, cost} and records margin's
	 * formula under "margin".
	 */
	private IColumnMeta createColumnMetaOutOfAliasColumn( String name, int dataType, DataSetRow col, IAliasColumnDefinition aliasColumn, 
			IScriptExpression computedExpr ) throws LinkedDataModelException, DataException 
	{
		if ( aliasColumn == null && computedExpr == null )
		{
			throw new DataException( "data.query.exprReferInvalidColumn",
					new Object[]{
						name
				} );
		}
		// The decorator of the row reference travels with the column, so a decorated reference
		// yields a decorated column meta.
		if ( aliasColumn != null )
		{
			return provider.createColumnMeta( aliasColumn, col.getDecorator( ) );
		}
		else
		{
			Set<IColumnMeta> referred = new HashSet<IColumnMeta>( );
			Map<String, IFormula> computedColumnToFormula = new HashMap<String, IFormula>( );
			
			Set<DataSetRow> referredCategoryColumn = DataSetRowExprUtil.getReferencedDataSetRow( computedExpr, bindings );
			for( DataSetRow row: referredCategoryColumn )
			{
				String categoryName = row.getColumnName( );
				IColumnMeta meta = null;
				// A nested computed column is expanded recursively. It takes the data type of its
				// own expression, or JAVA_OBJECT_TYPE when its map entry is null. Its underlying
				// columns are merged in, so only base columns end up in referred.
				if( categoryColumn2ComputedColumnMap.containsKey( categoryName ))
				{
					meta = createColumnMetaOutOfAliasColumn( categoryName, 
							categoryColumn2ComputedColumnMap.get( categoryName ) == null? DataType.JAVA_OBJECT_TYPE: categoryColumn2ComputedColumnMap.get( categoryName ).getDataType( ),
							row, 
							null, 
							categoryColumn2ComputedColumnMap.get( categoryName ) );
					
					computedColumnToFormula.put( row.getColumnName( ), ( (ColumnMeta) meta ).getFormula( ) );
					referred.addAll( ( (ColumnMeta) meta ).getFormula( ).getReferredColumn( ) );
				}
				else
				{
					meta = createColumnMetaOutOfAliasColumn( categoryName, 
							dataType, 
							row, 
							categoryColumn2AliasColumn.get( categoryName ), 
							null );
					referred.add( meta );
				}
			}
			
			// Flagged as a computed column and given the row's decorator, so createFormula can add
			// a time decorator. The data type comes from the computed expression, which must be a
			// BaseExpression.
			IFormula formula = createFormula( name, 
					computedExpr, 
					((BaseExpression)computedExpr).getDataType( ), 
					referred, 
					new HashSet<IAggregationDefinition>( ), 
					computedColumnToFormula, 
					true,
					col.getDecorator( ) );
			// Name and type are taken from the formula: the given name and the computed
			// expression's type, not the dataType argument.
			return new ColumnMeta( formula.getName( ), formula.getDataType(), formula);
		}
	}
	
	/**
	 * Builds a JavaScript formula for the expression text in the scope of its scope id. The given
	 * referred columns are passed only when the expression reads a data set row outside an
	 * aggregation; otherwise the column list is empty. The formula is wrapped in a time decorator
	 * when the factory has one for the decorator.
	 */
	public IFormula createFormula( String name, IBaseExpression expr, int datatype, Set<IColumnMeta> referredColumn, Set<IAggregationDefinition> referredAggr, 
			Map<String, IFormula> computedColumnToFormula, boolean isComputedColumn, IColumnMeta.ColumnDecorator decorator ) throws DataException
	{
		try
		{
			String exprTxt = ( (IScriptExpression) expr ).getText( );
			String scopeId = expr.getScopeId( );
			Scriptable targetScope = scopeMap.get( scopeId );
			// No scope registered for this id: fall back to the default scope.
			if ( targetScope == null )
				targetScope = scopeMap.get( null );
			IFormula formula = new JavascriptBasedFormula( name,
					datatype,
					exprTxt,
					cx,
					targetScope,
					DataSetRowExprUtil.referToDataSetRowThatIsNotInAggr( expr, bindings ) ? new ArrayList<IColumnMeta>( referredColumn )
							: new ArrayList<IColumnMeta>( ),
					new ArrayList<IAggregationDefinition>( referredAggr ),
					dataSet2Column2CategoryColumn,
					bindingName2AggrOrColumn,
					outer,
					computedColumnToFormula );
			
			// The decorator is created for the JVM default locale; a null result means the
			// decorator needs no time handling.
			ITimeDimensionDecorator timeDecorator = TimeDimensionDecoratorFactory.getDecorator( decorator, 
					ULocale.getDefault( ) );
			if( timeDecorator == null )
			{
				return formula;
			}
			return new TimeDecoratorFormula( formula, timeDecorator );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Returns the transitive set of binding names one binding depends on. An aggregation whose
	 * expression is a single direct reference to another aggregation binding returns just that
	 * name. The inner aggregation then stays a unit and is not expanded into its own inputs. The
	 * expression of an aggregation binding must be an IScriptExpression.
	 */
	private Set<String> getAllReferredBindings( IBinding binding ) throws DataException
	{
		try
		{
			if ( binding.getAggrFunction( ) != null )
			{
				IScriptExpression expr = (IScriptExpression) binding.getExpression( );
				String name = getColumnBindingName( expr.getText( ) );
				if ( name != null )
				{
					IBinding referred = bindings.get( name );
					if ( referred != null && referred.getAggrFunction( ) != null )
					{
						Set<String> result = new HashSet<String>( );
						result.add( name );
						return result;
					}
				}
			}

			// Otherwise the expression and every argument are scanned together.
			List<IBaseExpression> exprs = new ArrayList<IBaseExpression>( );
			exprs.add( binding.getExpression( ) );
			exprs.addAll( binding.getArguments( ) );
			return getAllReferredBindings( exprs );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Collects the names referenced with the data and row indicators in all expressions, then adds
	 * each referenced binding's own dependencies recursively. For example, with A = row["B"] + 1,
	 * B = row["C"] and C reading only a data set row, A yields {B, C}.
	 */
	private Set<String> getAllReferredBindings( List<IBaseExpression> exprs ) throws DataException
	{
		Set<String> result = new HashSet<String>( );
		for ( IBaseExpression expr : exprs )
		{
			result.addAll( ExpressionCompilerUtil.extractColumnExpression( expr,
					ExpressionUtil.DATA_INDICATOR ) );
			result.addAll( ExpressionCompilerUtil.extractColumnExpression( expr,
					ExpressionUtil.ROW_INDICATOR ) );
		}
		// The extractor can yield null entries; removing null keeps them out of the binding lookup
		// below.
		result.remove( null );
		Set<String> indirect = new HashSet<String>( );
		for ( String temp : result )
		{
			// Every referenced name must be a binding of this query; an unknown name stops
			// resolution with a DataException.
			if ( !bindings.containsKey( temp ) )
			{
				throw new DataException( "data.engine.ColumnBindingNotExist", new Object[]{
					temp
				} );
			}
			indirect.addAll( getAllReferredBindings( bindings.get( temp ) ) );
		}
		result.addAll( indirect );
		return result;

	}

	/**
	 * Builds the aggregation with group levels suited to the query kind. When the binding has a
	 * time function, its base period, relative period and reference date are copied into the
	 * model's own TimeFunction. Parts that are null are left unset.
	 */
	private IAggregationDefinition createAggrDefinition( Object target, IBinding binding ) throws DataException
	{
		AggregationDefinition aggr = null;
		if ( query instanceof ICubeQueryDefinition )
		{
			aggr = createAggrDefinition( target,
					binding,
					(ICubeQueryDefinition) query );
		}
		else
		{
			aggr = createAggrDefinition( target,
					binding,
					(IBaseQueryDefinition) query );
		}
		if ( binding.getTimeFunction( ) == null )
			return aggr;

		ITimeFunction time = binding.getTimeFunction( );
		TimeFunction tf = new TimeFunction( );
		try
		{
			if ( time.getBaseTimePeriod( ) != null )
			{
				TimePeriod tp = new TimePeriod( time.getBaseTimePeriod( )
						.countOfUnit( ),
						this.getTimePeriodType( time.getBaseTimePeriod( )
								.getType( ) ),
						time.getBaseTimePeriod( ).isCurrent( ) );
				tf.setBaseTimePeriod( tp );
			}
			if ( time.getRelativeTimePeriod( ) != null )
			{
				TimePeriod tp = new TimePeriod( time.getRelativeTimePeriod( )
						.countOfUnit( ),
						this.getTimePeriodType( time.getRelativeTimePeriod( )
								.getType( ) ),
						time.getRelativeTimePeriod( ).isCurrent( ) );
				tf.setRelativeTimePeriod( tp );
			}
			if ( time.getReferenceDate( ) != null )
			{
				tf.setReferenceDate( new ReferenceDate( time.getReferenceDate( )
						.getDate( ) ) );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
		aggr.setTimeFunction( tf );
		return aggr;
	}
	
	/**
	 * Maps the data engine's time period type to the model's type of the same name; any other
	 * value ends in a DataException.
	 */
	private TimePeriodType getTimePeriodType( org.eclipse.birt.data.engine.api.timefunction.TimePeriodType type ) throws DataException
	{
		switch (type)
		{
			case DAY:
				return TimePeriodType.DAY;
			case MONTH:
				return TimePeriodType.MONTH;
			case QUARTER:
				return TimePeriodType.QUARTER;
			case WEEK:
				return TimePeriodType.WEEK;
			case YEAR:
				return TimePeriodType.YEAR;
			default: throw new DataException("Incorrect internal status");
		}
	}

	/**
	 * Group level 0 means the aggregation spans the whole result. Otherwise it is 1 + the index of
	 * the group matched by the first aggregate-on name. For groups [region, city] and aggregate-on
	 * "city", the level is 2. Only the first aggregate-on name is used, and the first matching
	 * group wins.
	 */
	private AggregationDefinition createAggrDefinition( Object target, IBinding binding, IBaseQueryDefinition query ) throws DataException
	{
		try
		{
			int groupLevel = 0;
			if ( !binding.getAggregatOns( ).isEmpty( ) )
			{
				List<IGroupDefinition> groups = query.getGroups( );
				for ( int i = 0; i < groups.size( ); i++ )
				{
					IGroupDefinition group = groups.get( i );
					if ( CompareUtil.compareObject( group.getName( ),
							binding.getAggregatOns( ).get( 0 ) ) == 0 )
					{
						groupLevel = i + 1;
						break;
					}
					else
					{
						try
						{
							String keyExpr = group.getKeyExpression( );
							// A group whose key directly references a decorated data set row also
							// matches an aggregate-on of the form "<column>/<decorator value>".
							// Any exception while parsing the key just means this group does not
							// match.
							DataSetRow drow = DataSetRowExprUtil.getDirectReferencedDataSetRow( new ScriptExpression(keyExpr), null );
							if( drow != null && drow.getColumnName( ) != null  && drow.getDecorator( ) != null
									&& CompareUtil.compareObject( binding.getAggregatOns( ).get( 0 ), 
											  drow.getColumnName( ) + "/" + drow.getDecorator( ).getValue( ) ) == 0 )
							{
								groupLevel = i + 1;
								break;
							}
						//Handle the case where the following two expression are equal
						//group by date and aggregate on Date.year
						}
						catch( Exception ex )
						{
							
						}
					}
				}
			}
			// With a filter, the target is replaced by a conditional formula column, so it always
			// takes the column meta branch below.
			target = populateAggrTargetForAggrWithFilter( target, binding );
			if ( target instanceof IColumnMeta )
			{
				IColumnMeta meta = (IColumnMeta) target;
				// Extra arguments, such as the parameters of functions that take them, are
				// resolved one by one into column metas or aggregations.
				if ( binding.getArguments( ) != null
						&& binding.getArguments( ).size( ) > 0 )
				{
					Object[] argumentMeta = populateArgumentMeta( binding );
					return new AggregationDefinition( binding.getBindingName( ),
							groupLevel,
							getAggregationFunction( binding.getAggrFunction( ) ),
							meta.getDataSet( ),
							meta,
							argumentMeta );
				}
				else
				{
					return new AggregationDefinition( binding.getBindingName( ),
							groupLevel,
							getAggregationFunction( binding.getAggrFunction( ) ),
							meta.getDataSet( ),
							meta );
				}
			}
			else if ( target instanceof IAggregationDefinition )
			{
				// Aggregation of an aggregation: the new definition wraps the inner one.
				IAggregationDefinition aggr = (IAggregationDefinition) target;
				if ( binding.getArguments( ) != null
						&& binding.getArguments( ).size( ) > 0 )
				{
					Object[] argumentMeta = populateArgumentMeta( binding );
					AggregationDefinition newAggr =  new AggregationDefinition( binding.getBindingName( ),
							groupLevel,
							getAggregationFunction( binding.getAggrFunction( ) ),
							aggr,
							argumentMeta );
					//No column meta information is available, so use a dummy column.
					if( aggr.getTargetColumn( ) == null )
					{
						// The placeholder column takes the inner aggregation's target data set,
						// the binding's data type and index -1.
						newAggr.setTargetColumn( new ColumnMeta( ((IAggregationDefinition)target).getTargetDataSet( ),
							"Dummy",  
							binding.getDataType( ) ,
							-1 ));
					}
					return newAggr;
				}
				else
				{
					AggregationDefinition newAggr = new AggregationDefinition( binding.getBindingName( ),
							groupLevel,
							getAggregationFunction( binding.getAggrFunction( ) ),
							aggr );
					//No column meta information is available, so use a dummy column.
					if( aggr.getTargetColumn( ) == null )
					{
						newAggr.setTargetColumn( new ColumnMeta( ((IAggregationDefinition)target).getTargetDataSet( ),
							"Dummy",  
							binding.getDataType( ) ,
							-1 ));
					}
					return newAggr;
				}
			}
			else if( target instanceof IDataSet )
			{
				// A data set target is aggregated with no column at all.
				return new AggregationDefinition( binding.getBindingName( ),
						groupLevel,
						getAggregationFunction( binding.getAggrFunction( ) ),
						(IDataSet) target,
						null );
			}
			else
			{
				throw new IllegalStateException( );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * With a filter, wraps the target in a ConditionalFormula driven by the filter's formula and
	 * returns it as a formula column meta. A data set target becomes a conditional formula with no
	 * column. The filter expression must resolve to a ColumnMeta, not to an aggregation. Without a
	 * filter the target is returned unchanged.
	 */
	private Object populateAggrTargetForAggrWithFilter( Object target,
			IBinding binding ) throws DataException, LinkedDataModelException
	{
		if ( binding.getFilter( ) != null )
		{
			if ( target instanceof IColumnMeta )
			{
				ConditionalFormula formula = new ConditionalFormula( (IColumnMeta) target,
						( (ColumnMeta) getExpressionColumnMetaOrAggregation( binding.getFilter( ) ) ).getFormula( ) );
				target = new ColumnMeta( formula.getName( ),
						formula.getDataType( ),
						formula );
			}
			else if ( target instanceof IAggregationDefinition )
			{
				ConditionalFormula formula = new ConditionalFormula( (IAggregationDefinition) target,
						( (ColumnMeta) getExpressionColumnMetaOrAggregation( binding.getFilter( ) ) ).getFormula( ) );
				target = new ColumnMeta( formula.getName( ),
						formula.getDataType( ),
						formula );
			}
			else if ( target instanceof IDataSet )
			{
				ConditionalFormula formula = new ConditionalFormula( (IColumnMeta) null,
						( (ColumnMeta) getExpressionColumnMetaOrAggregation( binding.getFilter( ) ) ).getFormula( ) );
				target = new ColumnMeta( formula.getName( ),
						formula.getDataType( ),
						formula );
			}
		}
		return target;
	}

	/**
	 * Resolves each argument with getExpressionColumnMetaOrAggregation, keeping argument order.
	 * Each argument must be an IScriptExpression.
	 */
	private Object[] populateArgumentMeta( IBinding binding ) throws DataException
	{
		Object[] argumentMeta = new Object[binding.getArguments( ).size( )];
		for ( int i = 0; i < argumentMeta.length; i++ )
		{
			argumentMeta[i] = getExpressionColumnMetaOrAggregation( (IScriptExpression) binding.getArguments( )
					.get( i ) );
		}
		return argumentMeta;
	}

	private AggregationDefinition createAggrDefinition( Object target, IBinding binding, ICubeQueryDefinition query ) throws DataException
	{
		try
		{
			// The x level comes from the column edge and the y level from the row edge. Each is the
			// deepest position of any aggregate-on level within that edge. A missing edge gives 0.
			String[] bindingDimLevel = getReferredLevels( binding );
			int xGroupLevel = getGroupLevel( bindingDimLevel,
					query.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) );
			int yGroupLevel = getGroupLevel( bindingDimLevel,
					query.getEdge( ICubeQueryDefinition.ROW_EDGE ) );
			target = populateAggrTargetForAggrWithFilter( target, binding );
			if ( target instanceof IColumnMeta )
			{
				IColumnMeta meta = (IColumnMeta) target;
				return new AggregationDefinition( binding.getBindingName( ),
						xGroupLevel,
						yGroupLevel,
						getAggregationFunction( binding.getAggrFunction( ) ),
						meta.getDataSet( ),
						meta );
			}
			else if ( target instanceof IAggregationDefinition )
			{
				IAggregationDefinition aggr = (IAggregationDefinition) target;
				// For an aggregation target, arguments are always resolved, giving an empty array
				// when there are none.
				Object[] argumentMeta = populateArgumentMeta( binding );
				AggregationDefinition newAggr = new AggregationDefinition( binding.getBindingName( ),
						xGroupLevel,
						yGroupLevel,
						getAggregationFunction( binding.getAggrFunction( ) ),
						aggr,
						argumentMeta );
				//No column meta information is available, so use a dummy column.
				if( aggr.getTargetColumn( ) == null )
				{
					newAggr.setTargetColumn( new ColumnMeta( ((IAggregationDefinition)target).getTargetDataSet( ),
						"Dummy",  
						binding.getDataType( ) ,
						-1 ));
				}
				return newAggr;
			}
			else if( target instanceof IDataSet )
			{
				return new AggregationDefinition( binding.getBindingName( ),
						xGroupLevel,
						yGroupLevel,
						getAggregationFunction( binding.getAggrFunction( ) ),
						(IDataSet) target,
						null );
			}
			else
			{
				throw new IllegalStateException( );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Returns the deepest position of any aggregate-on name among the edge's levels, counted from
	 * 1. For example, with levels [year, quarter, month] on one dimension and [category] on the
	 * next, aggregate-on {month, category} gives max(3, 4) = 4. Names not found on the edge count
	 * as 0.
	 */
	private int getGroupLevel( String[] bindingDimLevel, IEdgeDefinition edge )
	{
		if ( edge == null )
		{
			return 0;
		}
		List<String> dimLevels = populateDimLevels( edge );
		int lowerestGroupLevel = 0;
		for ( int i = 0; i < bindingDimLevel.length; i++ )
		{
			// indexOf returns -1 for a missing name, so the +1 makes it 0; the >= 0 test therefore
			// always holds and a missing name never raises the level.
			int dimLevel = dimLevels.indexOf( bindingDimLevel[i] ) + 1 ;
			if ( dimLevel >= 0
					&& dimLevel > lowerestGroupLevel )
			{
				lowerestGroupLevel = dimLevel;
			}
		}
		return lowerestGroupLevel;
	}
	
	/**
	 * Lists the level names of the first hierarchy of each dimension, dimension by dimension, so
	 * list position is the level's depth on the edge.
	 */
	private List<String> populateDimLevels( IEdgeDefinition edge )
	{
		List<String> dimlevels = new ArrayList<String>( );
		List<IDimensionDefinition> dimensions = edge.getDimensions( );
		for ( IDimensionDefinition dim : dimensions )
		{
			List<ILevelDefinition> levels = dim.getHierarchy( )
					.get( 0 ).getLevels( );
			for ( ILevelDefinition level : levels )
			{
				dimlevels.add( level.getName( ) );
			}
		}
		return dimlevels;
	}

	/**
	 * Copies the binding's aggregate-on names into an array, in their original order.
	 */
	private String[] getReferredLevels( IBinding binding ) throws DataException
	{
		List<String> aggrs = binding.getAggregatOns( );
		String[] levels = new String[aggrs.size( )];
		for ( int i = 0; i < aggrs.size( ); i++ )
		{
			levels[i] = aggrs.get( i );
		}

		return levels;
	}

	/**
	 * Fills the two reference maps for every binding's expression and for each argument that is an
	 * expression. The map keys are the expression objects, which is how later lookups by
	 * binding.getExpression() find them.
	 */
	private void populateReferredColumnMeta( Map<IBaseExpression, IColumnMeta> directReferenceExprs,
			Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs ) throws DataException
	{
		try
		{
			for ( Map.Entry<String, IBinding> entry : bindings.entrySet( ) )
			{
				List<IBaseExpression> exprs = new ArrayList<IBaseExpression>( );

				IBinding binding = entry.getValue( );
				exprs.add( binding.getExpression( ) );
				for ( Object o : binding.getArguments( ) )
				{
					if ( o instanceof IBaseExpression )
					{
						exprs.add( (IBaseExpression) o );
					}
				}
				// Arguments never add null here, so this only drops the expression slot of an
				// aggregation that has no expression.
				exprs.remove( null );

				for ( IBaseExpression expr : exprs )
				{
					populateRefersForExpr( expr.toString( ),
							directReferenceExprs,
							indirectReferenceExprs,
							expr,
							null );
				}
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Puts an expression that is exactly one data set row reference into the direct map with its
	 * single column meta. Any other expression goes into the indirect map with the column metas of
	 * all rows it reaches. Column metas are named after the given name and typed by the
	 * expression's data type.
	 */
	private void populateRefersForExpr( String name,
			Map<IBaseExpression, IColumnMeta> directReferenceExprs,
			Map<IBaseExpression, Set<IColumnMeta>> indirectReferenceExprs,
			IBaseExpression expr,
			IBinding binding ) throws DataException,
			LinkedDataModelException
	{
		DataSetRow dataSetRow = DataSetRowExprUtil.getDirectReferencedDataSetRow( expr,
				bindings );
		if ( dataSetRow != null )
		{
			IAliasColumnDefinition aliasColumn = categoryColumn2AliasColumn.get( dataSetRow.getColumnName( ) );
			IScriptExpression computedExpr = categoryColumn2ComputedColumnMap.get( dataSetRow.getColumnName( ) );
			IColumnMeta cm = createColumnMetaOutOfAliasColumn( name,
					expr.getDataType( ),
					dataSetRow,
					aliasColumn,
					computedExpr );

			directReferenceExprs.put( expr, cm );
		}
		else
		{
			Set<DataSetRow> dataSetRows = DataSetRowExprUtil.getReferencedDataSetRow( expr,
					bindings );
			Set<IColumnMeta> referred = new HashSet<IColumnMeta>( );

			for ( DataSetRow temp : dataSetRows )
			{
				IAliasColumnDefinition aliasColumn = categoryColumn2AliasColumn.get( temp.getColumnName( ) );
				IScriptExpression computedExpr = categoryColumn2ComputedColumnMap.get( temp.getColumnName( ) );
				IColumnMeta cm = createColumnMetaOutOfAliasColumn( name,
						expr.getDataType( ),
						temp,
						aliasColumn,
						computedExpr );
				referred.add( cm );
			}
			indirectReferenceExprs.put( expr, referred );

		}
	}
	
	/**
	 * Matches the name case-insensitively against the supported functions. A null or unknown name
	 * ends in a DataException that carries the name.
	 */
	public AggregationFunction getAggregationFunction( String aggr ) throws DataException
	{
		if ( "COUNT".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.COUNT;
		}
		else if ( "SUM".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.SUM;
		}
		else if ( "MAX".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MAX;
		}
		else if ( "MIN".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MIN;
		}
		else if ( "AVE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.AVE;
		}
		else if ( "WEIGHTEDAVE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.WEIGHTEDAVE;
		}
		else if ( "MOVINGAVE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MOVINGAVE;
		}
		else if ( "MEDIAN".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MEDIAN;
		}
		else if ( "MODE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MODE;
		}
		else if ( "STDDEV".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.STDDEV;
		}
		else if ( "VARIANCE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.VARIANCE;
		}
		else if ( "FIRST".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.FIRST;
		}
		else if ( "LAST".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.LAST;
		}
		else if ( "RUNNINGSUM".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.RUNNINGSUM;
		}
		else if ( "IRR".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.IRR;
		}
		else if ( "MIRR".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.MIRR;
		}
		else if ( "NPV".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.NPV;
		}
		else if ( "RUNNINGNPV".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.RUNNINGNPV;
		}
		else if ( "COUNTDISTINCT".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.COUNTDISTINCT;
		}
		else if ( "RANK".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.RANK;
		}
		else if ( "ISTOPN".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.ISTOPN;
		}
		else if ( "ISTOPNPERCENT".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.ISTOPNPERCENT;
		}
		else if ( "ISBOTTOMN".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.ISBOTTOMN;
		}
		else if ( "ISBOTTOMNPERCENT".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.ISBOTTOMNPERCENT;
		}
		else if ( "PERCENTRANK".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.PERCENTRANK;
		}
		else if ( "PERCENTILE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.PERCENTILE;
		}
		else if ( "QUARTILE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.QUARTILE;
		}
		else if ( "PERCENTSUM".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.PERCENTSUM;
		}
		else if ( "RUNNINGCOUNT".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.RUNNINGCOUNT;
		}
		else if ( "CONCATENATE".equalsIgnoreCase( aggr ) )
		{
			return AggregationFunction.CONCATENATE;
		}
		else
		{
			throw new DataException("Unsupported Aggregation Function:"+ aggr);
		}
	}
	
	/**
	 * Groups category names by data set and alias column. For example, categories "Cust" and
	 * "Client" both backed by column "ID" of data set "Orders" give {"Orders": {"ID": {Cust,
	 * Client}}}. Also added is an "Internal_Prejoined_Alias" entry with key "Orders::ID" that maps
	 * to that same set object.
	 */
	public static Map<String, Map<String, Set<String>>> createDataSet2Column2CategoryColumnMap( Map<String, IAliasColumnDefinition> category2AliasColumn )
	{
		Map<String, Map<String, Set<String>>> result = new HashMap<String, Map<String, Set<String>>>( );
		for ( Map.Entry<String, IAliasColumnDefinition> entry : category2AliasColumn.entrySet( ) )
		{
			// An alias column with no data set is left out of the map.
			if ( entry.getValue( ).getDataSet( ) == null )
				continue;
			String dataSetName = entry.getValue( ).getDataSet( ).getName( );
			if ( !result.containsKey( dataSetName ) )
			{
				result.put( dataSetName, new HashMap<String, Set<String>>( ) );
			}
			if ( result.get( dataSetName )
					.get( entry.getValue( ).getName( ) ) == null )
			{
				result.get( dataSetName ).put( entry.getValue( ).getName( ),
						new HashSet<String>( ) );
			}
			result.get( dataSetName )
					.get( entry.getValue( ).getName( ) )
					.add( entry.getKey( ) );
		}
		// The prejoined entries reuse the sets above rather than copies, so both views always show
		// the same category names.
		Map<String, Set<String>> internalPrejoin = new HashMap<String, Set<String>>( );
		for ( Map.Entry<String, Map<String, Set<String>>> entries : result.entrySet( ) )
		{
			String newColumnName = entries.getKey( ) + "::";
			for ( Map.Entry<String, Set<String>> entry : entries.getValue( )
					.entrySet( ) )
			{
				internalPrejoin.put( newColumnName + entry.getKey( ),
						entry.getValue( ) );
			}
		}
		result.put( "Internal_Prejoined_Alias", internalPrejoin );
		return result;
	}
	
	/**
	 * Cube results are exposed through their cube cursor, tabular results through their result
	 * iterator; any other input, including null, gives null.
	 */
	private Scriptable createOuterScriptable( IBaseQueryResults results ) throws DataException
	{
		try
		{
			if ( results instanceof ICubeQueryResults )
			{
				return new JSCubeBindingObject( ( (ICubeQueryResults) results ).getCubeCursor( ) );
			}
			else if ( results instanceof IQueryResults )
			{
				return new ResultIteratorScriptable( ( (IQueryResults) results ).getResultIterator( ) );
			}
			return null;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Lets scripts read outer tabular results by name: each property read returns the iterator's
	 * value for that name at its current row.
	 */
	private class ResultIteratorScriptable extends ScriptableObject
	{
		private IResultIterator it;

		public ResultIteratorScriptable( IResultIterator resultIterator )
		{
			it = resultIterator;
		}

		public Object get( String name, Scriptable scope )
		{
			try
			{
				return it.getValue( name );
			}
			catch ( BirtException e )
			{
				// Rhino's throwAsScriptRuntimeEx wraps the checked BirtException in a runtime
				// exception that the script engine reports; the throw keyword is only there for
				// the compiler.
				throw Context.throwAsScriptRuntimeEx( e );
			}
		}

		/**
		 * Rhino uses this name to identify the scriptable's class.
		 */
		public String getClassName( )
		{
			return ResultIteratorScriptable.class.getName( );
		}
	}
}
