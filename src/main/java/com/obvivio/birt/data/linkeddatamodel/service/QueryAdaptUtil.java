/*
 * Translates BIRT data-engine query parts (filters, groups, sorts, and their cube forms) into
 * linked-data-model definitions. Each expression goes through ColumnMetaCreationUtil, which turns
 * it into either a column meta or an aggregation, and the result decides which definition class is
 * built. An instance gathers its results in its own lists, and the getters hand those lists back.
 * Group adaptation reads the groups already adapted: datetime keys use them as parent groups, so
 * the order of adaptGroups calls shapes later group keys. The static collectUsedColumns methods
 * walk a query separately to find the alias columns it references, expanding computed columns
 * recursively.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable.Priority;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.ibm.icu.util.Calendar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.DateTimeUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.ICollectionConditionalExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;

/**
 * One instance holds one query's adaptation results; its lists only grow and are never cleared, so
 * reusing an instance for a second query mixes both queries' results.
 */
public class QueryAdaptUtil
{
	/**
	 * Receives filters from adaptFilters and adaptCubeFilters, plus group-level filters that
	 * adaptGroup moves up to query level because they are plain selector filters.
	 */
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
	/**
	 * Adapted groups in the order adaptGroup was called; getOptimizedFormulaDateTimeGroupKey reads
	 * this list to find the parent groups of a new datetime key.
	 */
	private List<IGroupDefinition> groups = new ArrayList<IGroupDefinition>( );
	/**
	 * Receives sorts from adaptSorts and adaptCubeSorts, plus group-level sorts that adaptGroup
	 * moves up because they sort neither by the group key nor with an axis qualifier.
	 */
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );

	/**
	 * Group key columns created during group adaptation: the plain key for groups without an
	 * interval, or the derived interval column otherwise.
	 */
	private List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
	private List<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );
	
	/**
	 * Resolves every expression handled here into a column meta or an aggregation definition, and
	 * supplies value getters for cube level bindings.
	 */
	private ColumnMetaCreationUtil columnUtil;
	
	
	public static QueryAdaptUtil newInstance(ColumnMetaCreationUtil columnUtil )
	{
		return new QueryAdaptUtil(columnUtil);
	}
	
	private QueryAdaptUtil(ColumnMetaCreationUtil columnUtil)
	{
		this.columnUtil = columnUtil;
	}
	
	/**
	 * Each getter returns the live field rather than a copy, so changes made by a caller show up
	 * in this instance and later adapt calls keep adding to what the caller holds.
	 */
	public List<IFilterDefinition> getFilters( )
	{
		return filters;
	}
	
	public List<IGroupDefinition> getGroups( )
	{
		return groups;
	}
	
	public List<ISortDefinition> getSorts( )
	{
		return sorts;
	}
	
	public List<IColumnMeta> getColumns( )
	{
		return columns;
	}
	
	public List<IAggregationDefinition> getAggregations( )
	{
		return aggrs;
	}
	
	/**
	 * One BIRT filter can expand into several adapted filters (see adaptFilter), so they are
	 * appended with addAll in input order.
	 */
	public void adaptFilters(List<org.eclipse.birt.data.engine.api.IFilterDefinition> filters) throws DataException
	{
		for(org.eclipse.birt.data.engine.api.IFilterDefinition f : filters)
		{
			this.filters.addAll(adaptFilter(f));
		}
	}
	
	/**
	 * With no target column, an aggregation filter falls back to the target column of its own
	 * aggregation.
	 */
	public List<IFilterDefinition> adaptFilter(org.eclipse.birt.data.engine.api.IFilterDefinition filterDefinition) throws DataException
	{
		return adaptFilter(filterDefinition, null);
	}
	
	/**
	 * Handles three expression shapes: a collection of expressions becomes one filter per member;
	 * a collection-conditional expression becomes one combined formula filter; anything else
	 * becomes a single filter. The target column is passed on to aggregation and formula filters
	 * only.
	 */
	public List<IFilterDefinition> adaptFilter(org.eclipse.birt.data.engine.api.IFilterDefinition filterDefinition, IColumnMeta target) throws DataException
	{
		IBaseExpression expr = filterDefinition.getExpression( );
		ArrayList<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
		// Members that adaptFilter0 cannot turn into a filter are dropped, so the list may be
		// shorter than the collection, or empty.
		if( expr instanceof IExpressionCollection )
		{
			Iterator<IBaseExpression> itr = ((IExpressionCollection) expr).getExpressions( ).iterator( );
			while( itr.hasNext( ) )
			{
				IFilterDefinition f = adaptFilter0( itr.next( ), target );
				if(f!=null)
				{
					// A filter that updates aggregation gets Priority.FIRST, any other gets
					// Priority.LAST.
					setPriority( f, filterDefinition.updateAggregation( ) );
					filters.add( f );
				}
			}
			return filters;
		}
		
		// This branch ignores the target column and sets the priority itself inside
		// createCollectionConditionalFilter.
		if(expr instanceof ICollectionConditionalExpression)
		{
			return adaptCollectionConditionalExpression((ICollectionConditionalExpression)expr,
					filterDefinition.updateAggregation());
		}
		
		IFilterDefinition f = adaptFilter0( expr, target );
		if(f!=null)
		{
			setPriority( f, filterDefinition.updateAggregation( ) );
		}
		filters.add(f);
		return filters;
	}
	
	/**
	 * Resolves each expression of the multi-column condition and keeps only the ones that resolve
	 * to column metas; expressions that resolve to aggregations are left out of the formula. The
	 * result always holds exactly one filter, or the call throws.
	 */
	private List<IFilterDefinition> adaptCollectionConditionalExpression(ICollectionConditionalExpression ccexpr, boolean updateAggr)
		throws DataException
	{
		List<IFilterDefinition> filters = new ArrayList( );
		try
		{
			Collection<IScriptExpression> exprs = ccexpr.getExpr( );
			List<IColumnMeta> convertExprs = new ArrayList( );
			for(IScriptExpression expr : exprs)
			{
				Object e = columnUtil.getExpressionColumnMetaOrAggregation( expr );
				if(e instanceof IColumnMeta)
				{
					convertExprs.add( (IColumnMeta)e );
				}
			}
			filters.add( createCollectionConditionalFilter(ccexpr, convertExprs, updateAggr) );
		}
		catch (LinkedDataModelException e)
		{
			// The model exception is wrapped so callers only deal with DataException.
			throw DataException.wrap( e );
		}
		
		return filters;
	}
	
	/**
	 * Converts each operand tuple element by element through getFilterOperand, keeping tuple
	 * order. For example, a tuple of two constant script expressions becomes a list of their two
	 * handles, and a tuple holding a column reference becomes a list containing that column meta.
	 */
	private List<List<Object>> getCollectionConditionalOperand(ICollectionConditionalExpression expr) throws DataException
	{
		List<List<Object>> result = new ArrayList( );
		for(Collection<IScriptExpression> sec : expr.getOperand( ))
		{
			List<Object> tuple = new ArrayList( );
			for(IScriptExpression se : sec)
			{
				tuple.add( getFilterOperand( se ) );
			}
			result.add( tuple );
		}
		return result;
	}
	
	/**
	 * Packs the whole condition (columns, operator and operand tuples) into a boolean formula
	 * column, then filters that column for equality with true, so the model evaluates the
	 * condition row by row instead of comparing one column to fixed values.
	 */
	private IFilterDefinition createCollectionConditionalFilter(ICollectionConditionalExpression expression,List<IColumnMeta> exprs, boolean updateAggr) throws LinkedDataModelException, DataException
	{
		CollectionConditionalExpressionFormula formula = new CollectionConditionalExpressionFormula(expression.toString( ), exprs, expression.getOperator( ), getCollectionConditionalOperand( expression ));
		IColumnMeta conditionColumn = new ColumnMeta(formula.toString( ), DataType.BOOLEAN_TYPE, formula);
		IFilterDefinition filter = new SelectorFilterDefinition(conditionColumn, FilterFunction.EQ, new Object[]{true});
		filter.setPriority( updateAggr?Priority.FIRST : Priority.LAST );
		
		return filter;
	}
	
	/**
	 * Maps the updateAggregation flag to a priority: true gives FIRST, false gives LAST.
	 */
	private static void setPriority(IFilterDefinition filter, boolean first)
	{
		filter.setPriority( first? Priority.FIRST : Priority.LAST );
	}
	
	/**
	 * Possible return type 1. Column Meta 2. Set of Column Meta 3. Other constant
	 * value
	 */
	private Object getFilterOperand(IBaseExpression expr) throws DataException
	{
		if(expr instanceof IScriptExpression)
		{
			// A script id of "constant" marks a literal; its handle is returned as the value, so
			// the script text is never resolved as a column.
			if("constant".equals( expr.getScriptId( ) ))
			{
				return ((IScriptExpression) expr).getHandle( );
			}
			
			return columnUtil.getExpressionColumnMetaOrAggregation( expr );
		}
		else if(expr instanceof IExpressionCollection)
		{
			// Used for IN-style value lists. Members are collected into a HashSet, so duplicate
			// values collapse and their order is lost; constants and resolved columns can sit in
			// the same set.
			Set result = new HashSet( );
			for(Object o : ((IExpressionCollection)expr).getExpressions( ))
			{
				IBaseExpression e = (IBaseExpression)o;
				if("constant".equals( e.getScriptId( ) ))
				{
					result.add( ((IScriptExpression) e).getHandle( ) );
				}
				else
				{
					result.add( columnUtil.getExpressionColumnMetaOrAggregation( e ) );
				}
			}
			return result;
		}
		
		// Other expression kinds, including a null operand, give null.
		return null;
	}
	
	/**
	 * A plain script expression is treated as a boolean to be filtered for equality with true. For
	 * a conditional expression, only the left side is resolved: formula columns that use
	 * aggregations become formula-with-aggregation filters tied to the target, other columns go to
	 * createSelectorFilter, and aggregations become aggregation filters. Returns null for other
	 * expression kinds, and also when a script expression resolves to neither a column nor an
	 * aggregation.
	 */
	private IFilterDefinition adaptFilter0(IBaseExpression expr, IColumnMeta target) throws DataException
	{
		try
		{	
			if(expr instanceof IScriptExpression)
			{
				Object c = columnUtil.getExpressionColumnMetaOrAggregation( expr );
				if(c instanceof IColumnMeta)
				{
					//Filter on column with formula
					if(((ColumnMeta)c).getFormula( ) != null
							&& !((ColumnMeta)c).getFormula( ).getReferredAggregation( ).isEmpty( ))
					{
						return new FormulaWithAggregationFilterDefinition(target, (IColumnMeta)c, FilterFunction.EQ, new Object[]{true});
					}
					return new SelectorFilterDefinition( (ColumnMeta)c, FilterFunction.EQ, new Object[]{true} );
				}
				else if(c instanceof IAggregationDefinition)
				{
					IAggregationDefinition a = (IAggregationDefinition)c;
					// An explicit target column wins; otherwise the filter is evaluated against
					// the aggregation's own target column.
					return new AggregationFilterDefinition(target!=null? target: a.getTargetColumn( ), a, FilterFunction.EQ, new Object[]{true});
				}
			}
			else if(expr instanceof IConditionalExpression)
			{
				IConditionalExpression expression = (IConditionalExpression)expr;
				Object e = columnUtil.getExpressionColumnMetaOrAggregation( expression.getExpression( ) );
				if(e instanceof IColumnMeta)
				{
					//Filter on column with formula
					if(((ColumnMeta)e).getFormula( ) != null
							&& !((ColumnMeta)e).getFormula( ).getReferredAggregation( ).isEmpty( ))
					{
						return new FormulaWithAggregationFilterDefinition(target, (IColumnMeta)e, 
								getFilterFunction(expression.getOperator( )) , 
								new Object[]{getFilterOperand( expression.getOperand1( ) ), getFilterOperand( expression.getOperand2( ) )});
					}
					return createSelectorFilter(expression, (ColumnMeta)e);
				}
				else
				{
					IAggregationDefinition a = (IAggregationDefinition) e;
					// No usable second operand means a one-value comparison such as GT 10;
					// otherwise both operands are passed, as BETWEEN 1 and 10 needs.
					if(!isValidOperand( expression.getOperand2( ) ))
					{
						return new AggregationFilterDefinition(target!=null? target: a.getTargetColumn( ), a, getFilterFunction(expression.getOperator( )) , new Object[]{getFilterOperand( expression.getOperand1( ) )});
					}
					return new AggregationFilterDefinition(target!=null? target: a.getTargetColumn( ), a, getFilterFunction(expression.getOperator( )) , new Object[]{getFilterOperand( expression.getOperand1( ) ), getFilterOperand( expression.getOperand2( ) )});
				}
			}
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
		
		return null;
	}
	
	/**
	 * When either operand refers to a column, the comparison is not against fixed values, so the
	 * whole condition becomes a boolean formula column filtered for true. For example, comparing
	 * row.a GT row.b resolves operand1 to the column meta of b, which is not a FORMULA, so the
	 * formula path is taken. With constant operands, a plain selector filter keeps the operator
	 * and values.
	 */
	private IFilterDefinition createSelectorFilter(IConditionalExpression expression, IColumnMeta column) throws DataException
	{
		try
		{
				Object operand1 = getFilterOperand( expression.getOperand1( ) );
				Object operand2 = getFilterOperand( expression.getOperand2( ) );
				boolean createConditionalFormula = false;

				createConditionalFormula = shouldCreateConditionalFormula(operand1 ) 
						|| shouldCreateConditionalFormula( operand2 );
				
				if(createConditionalFormula)
				{
					ConditionalExpressionFormula formula 
						= new ConditionalExpressionFormula(expression.toString( ), column, 
							expression.getOperator( ), 
							getOperandColumnMetaForConditionalExpr( operand1 ), 
							getOperandColumnMetaForConditionalExpr( operand2 ));
					IColumnMeta conditionColumn = new ColumnMeta(formula.toString( ), DataType.BOOLEAN_TYPE, formula);
					return new SelectorFilterDefinition(conditionColumn, FilterFunction.EQ, new Object[]{true});
				}
				else
				{
					// Same one-operand or two-operand choice as for aggregation filters; the
					// operand count follows the second expression, not the operator.
					if(!isValidOperand( expression.getOperand2( ) ))
					{
						return new SelectorFilterDefinition(column, getFilterFunction(expression.getOperator( ) ), new Object[]{operand1});
					}
					return new SelectorFilterDefinition(column, getFilterFunction(expression.getOperator( ) ), new Object[]{operand1, operand2});
				}
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Columns pass through and constants become null, so the formula stores only column operands.
	 * A set operand (an IN list) throws, because the formula path cannot hold a value list.
	 */
	private IColumnMeta getOperandColumnMetaForConditionalExpr(Object operand) throws LinkedDataModelException
	{
		if(operand instanceof IColumnMeta)
		{
			return (IColumnMeta)operand;
		}
		else if(operand instanceof Set)
		{
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.DoNotSupportInFilterOnFormulaThatContainsVariables );
		}
		return null;
	}
	
	/**
	 * True for any column that is not a FORMULA, and for a formula that refers to at least one
	 * column. A formula with no referred columns counts as a constant. A set is checked member by
	 * member, and one column in it is enough; constants give false.
	 */
	private boolean shouldCreateConditionalFormula(Object operand) throws LinkedDataModelException
	{
		if(operand instanceof IColumnMeta)
		{
			ColumnMeta meta = (ColumnMeta)operand;
			if(meta.getDecorateType() != IColumnMeta.ColumnDecorator.FORMULA)
				return true;
			if(meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA
					&& !meta.getFormula().getReferredColumn().isEmpty())
			{
				return true;
			}
		}
		else if(operand instanceof Set)
		{
			for(Object o : (Set)operand)
			{
				if(shouldCreateConditionalFormula(o))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Maps each BIRT operator constant one-to-one to the model's filter function. Any operator not
	 * listed falls through to FilterFunction.TRUE.
	 */
	public static FilterFunction getFilterFunction(int operator)
	{
		switch(operator)
		{
			case IConditionalExpression.OP_BETWEEN:
				return FilterFunction.BETWEEN;
			case IConditionalExpression.OP_BOTTOM_N:
				return FilterFunction.BOTTOM_N;
			case IConditionalExpression.OP_BOTTOM_PERCENT:
				return FilterFunction.BOTTOM_PERCENT;
			case IConditionalExpression.OP_EQ:
				return FilterFunction.EQ;
			case IConditionalExpression.OP_FALSE:
				return FilterFunction.FALSE;
			case IConditionalExpression.OP_GE:
				return FilterFunction.GE;
			case IConditionalExpression.OP_GT:
				return FilterFunction.GT;
			case IConditionalExpression.OP_IN:
				return FilterFunction.IN;
			case IConditionalExpression.OP_NOT_IN:
				return FilterFunction.NOT_IN;
			case IConditionalExpression.OP_LE:
				return FilterFunction.LE;
			case IConditionalExpression.OP_LIKE:
				return FilterFunction.LIKE;
			case IConditionalExpression.OP_LT:
				return FilterFunction.LT;
			case IConditionalExpression.OP_MATCH:
				return FilterFunction.MATCH;
			case IConditionalExpression.OP_NE:
				return FilterFunction.NE;
			case IConditionalExpression.OP_NOT_BETWEEN:
				return FilterFunction.NOT_BETWEEN;
			case IConditionalExpression.OP_NOT_LIKE:
				return FilterFunction.NOT_LIKE;
			case IConditionalExpression.OP_NOT_MATCH:
				return FilterFunction.NOT_MATCH;
			case IConditionalExpression.OP_NOT_NULL:
				return FilterFunction.NOT_NULL;
			case IConditionalExpression.OP_NULL:
				return FilterFunction.NULL;
			case IConditionalExpression.OP_TOP_N:
				return FilterFunction.TOP_N;
			case IConditionalExpression.OP_TOP_PERCENT:
				return FilterFunction.TOP_PERCENT;
		}
		return FilterFunction.TRUE;
	}
	
	/**
	 * Groups are adapted in list order, and each adapted group is added before the next one runs,
	 * which lets later datetime keys see the earlier groups as parents.
	 */
	public void adaptGroups(List<org.eclipse.birt.data.engine.api.IGroupDefinition> groups) throws DataException
	{
		for(org.eclipse.birt.data.engine.api.IGroupDefinition g : groups)
		{
			this.groups.add(adaptGroup(g));
		}
	}
	
	/**
	 * A missing key expression defaults to a data-row reference built from the key column name.
	 * Group filters are split: axis-qualified ones stay on the group, plain selector filters move
	 * to query level, and any other kind is not kept. Group sorts on the group key only set the
	 * group's direction; other sorts move to query level unless they carry an axis qualifier.
	 */
	public IGroupDefinition adaptGroup(org.eclipse.birt.data.engine.api.IGroupDefinition group) throws DataException
	{
		String keyExpr = group.getKeyExpression( ) == null? 
				ExpressionUtil.createJSDataExpression(group.getKeyColumn( )) : group.getKeyExpression( );
		
		// The resolved key is kept unchanged so that a sort written on the raw column still counts
		// as a sort on the group after an interval key replaces it.
		final IColumnMeta originalGroupKey = (IColumnMeta)columnUtil.getExpressionColumnMetaOrAggregation( new ScriptExpression(keyExpr) );
		IColumnMeta groupKey = originalGroupKey;
		if(group.getInterval( ) == IGroupDefinition.NO_INTERVAL)
		{
			// Without an interval, a range above 1 would ask for bucketing that no key formula is
			// built for, so it is rejected.
			if(group.getIntervalRange( ) > 1)
			{
				throw DataException.wrap( new LinkedDataModelException(LinkedDataModelException.ErrorCode.DoNotSupportNoInterValAndInterValRangeGreaterThan1 ));
			}
			// Only the plain key is recorded here; the interval helpers record their own derived
			// columns.
			columns.add( groupKey );
		}
		else
		{
			groupKey = getIntervalGroupKey( keyExpr, groupKey, group );
		}
		
		// The starting direction comes from the group definition; a matching group sort below may
		// override it.
		GroupDefinition g = new GroupDefinition(groupKey, isAscendingSort(group.getSortDirection( )));
		try
		{
			//Create group level filter
			for(org.eclipse.birt.data.engine.api.IFilterDefinition filter: (List<org.eclipse.birt.data.engine.api.IFilterDefinition>) group.getFilters( ))
			{
				List<IFilterDefinition> fList = adaptFilter(filter);
				for(IFilterDefinition f : fList)
				{
					if(f instanceof IOperationWithAxisQualifier)
					{
						g.addFilter( f );
					}
					else if(f instanceof ISelectorFilterDefinition)
					{
						filters.add(f);
					}
				}
			}
			
			//Create group level sort
			List<ISortDefinition> adaptedSorts = new ArrayList( );
			for(org.eclipse.birt.data.engine.api.ISortDefinition sort: (List<org.eclipse.birt.data.engine.api.ISortDefinition>) group.getSorts( ))
			{
				adaptedSorts.add(adaptSort(sort));
			}
			
			
			for(ISortDefinition s :adaptedSorts)
			{
				if(s instanceof IOperationWithAxisQualifier)
				{
					g.addSort(s);
				}
				else
				{
					// A sort matches the group if it targets either the derived interval key or
					// the original key column.
					if(g.getColumn().equals( s.getColumn() ) 
							|| originalGroupKey.equals( s.getColumn() ))
					{
						g.setSortDirection( s.isAsc( ) );
					}
					else
					{
						sorts.add(s);
						// The sort was already added above; because the list holds the same
						// object, filling in the group column afterward still affects the stored
						// sort.
						if(s.getColumn() == null && s instanceof FormulaWithAggregationSortDefinition)
						{
							((FormulaWithAggregationSortDefinition)s).setColumn(g.getColumn());
						}
					}
				}
			}
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}

		return g;
	}
	
	
	/**
	 * Validates the interval against the key's data type, then picks how to build the key. A range
	 * of 0 means 1, and negative ranges are rejected. Datetime intervals round the range to a
	 * whole number, so 2.5 months becomes 3. Returns null for an interval the switch does not
	 * list.
	 */
	private IColumnMeta getIntervalGroupKey(String groupKeyExpr, IColumnMeta groupKeyColumn, org.eclipse.birt.data.engine.api.IGroupDefinition group) throws DataException
	{
		try
		{
			validateInterval( group.getInterval( ), groupKeyColumn.getDataType( ) );
			
			double intervalRange =  group.getIntervalRange( ) == 0? 1 : group.getIntervalRange( );
			validateIntervalRange( intervalRange );
			
			// group  interval.
			switch(group.getInterval( ))
			{
				case IGroupDefinition.NUMERIC_INTERVAL:
					return getNumericIntervalGroupKey( groupKeyExpr, 
							group.getIntervalStart( ), intervalRange );
				case IGroupDefinition.DAY_INTERVAL:
				case IGroupDefinition.HOUR_INTERVAL:
				case IGroupDefinition.MONTH_INTERVAL:
				case IGroupDefinition.MINUTE_INTERVAL:
				case IGroupDefinition.SECOND_INTERVAL:
				case IGroupDefinition.WEEK_INTERVAL:
				case IGroupDefinition.QUARTER_INTERVAL:	
				case IGroupDefinition.YEAR_INTERVAL:
					return getDateTimeIntervalGroupKey(groupKeyExpr, group.getInterval( ), 
							group.getIntervalStart( ), (int)Math.round( intervalRange ));
				case IGroupDefinition.STRING_PREFIX_INTERVAL:
					// The interval start is not used for string prefixes; only the prefix length
					// comes from the range.
					return getStringIntervalGroupKey(groupKeyExpr, null, intervalRange);
			}
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
		
		return null;
	}
	
	/**
	 * Valid interval range is any non-negative double
	 * @param intervalRange the range to validate
	 * @throws DataException thrown if range is less than 0
	 */
	private static void validateIntervalRange( double intervalRange )
			throws DataException
	{
		if( intervalRange < 0 )
			throw new DataException( "data.engine.group.intervalRange.invalid", new Double(intervalRange) );
	}

	/**
	 * Supported data type for interval is string, number, datetime and interval wrapped
	 * by object
	 * @param interval the interval to be validated
	 * @param dataType data type of group key
	 * @throws DataException
	 *             thrown if the specified interval is not a valid one
	 */
	private static void validateInterval( int interval, int dataType )
			throws DataException
	{
		if ( interval == IGroupDefinition.NO_INTERVAL
				|| interval == IGroupDefinition.NUMERIC_INTERVAL
				|| interval == IGroupDefinition.STRING_PREFIX_INTERVAL
				|| interval == IGroupDefinition.SECOND_INTERVAL
				|| interval == IGroupDefinition.MINUTE_INTERVAL
				|| interval == IGroupDefinition.HOUR_INTERVAL
				|| interval == IGroupDefinition.DAY_INTERVAL
				|| interval == IGroupDefinition.WEEK_INTERVAL
				|| interval == IGroupDefinition.MONTH_INTERVAL
				|| interval == IGroupDefinition.QUARTER_INTERVAL
				|| interval == IGroupDefinition.YEAR_INTERVAL )
		{
			// Unknown or any-typed keys skip the type check, so their interval is accepted
			// whatever the data turns out to be.
			if ( dataType != DataType.UNKNOWN_TYPE
					&& dataType != DataType.ANY_TYPE )
			{
				switch ( interval )
				{
					case IGroupDefinition.NO_INTERVAL :
						break;
					case IGroupDefinition.NUMERIC_INTERVAL :
						if ( !isNumber( dataType ) )
							throw new DataException( "data.engine.group.interval",
									new Object[]{"numeric", DataType.getName( dataType ) } );
						break;
					case IGroupDefinition.STRING_PREFIX_INTERVAL :
						if ( !isString( dataType ) )
							throw new DataException( "data.engine.group.interval",
									new Object[]{"string prefix", DataType.getName( dataType ) } );
						break;
					default :
						// must be date or datetime interval
						if ( !canBeConvertToDate( dataType ) )
						{
							throw new DataException( "data.engine.group.interval",
									new Object[]{"date", DataType.getName( dataType ) } );
						}
						break;
				}
			}
		}
		else
			throw new DataException( "data.engine.group.interval.invalid" );
	}
	
	/**
	 * Only double, integer and decimal count as numeric; any other type, such as boolean, fails a
	 * numeric interval.
	 */
	private static boolean isNumber( int dataType )
	{
		return dataType == DataType.DOUBLE_TYPE
				|| dataType == DataType.INTEGER_TYPE
				|| dataType == DataType.DECIMAL_TYPE;

	}

	/**
	 * String, Date, SQL date and SQL time type could be converted to a datetime data
	 * 
	 * @param dataType
	 * @return return <code>true</code> if it can be converted to a datetime
	 *         data
	 */
	private static boolean canBeConvertToDate( int dataType )
	{
		return dataType == DataType.DATE_TYPE
				|| dataType == DataType.SQL_DATE_TYPE
				|| dataType == DataType.SQL_TIME_TYPE
				|| dataType == DataType.STRING_TYPE;
	}

	/**
	 * only String type data can be used by string prefix interval
	 * 
	 * @param dataType
	 * @return return <code>true</code> if it can be used as string prefix
	 */
	private static boolean isString( int dataType )
	{
		return dataType == DataType.STRING_TYPE;
	}
	
	/**
	 * Builds the JavaScript bucket formula floor((key - start) / range). A null start means 0. For
	 * example, key 17, start 5 and range 5 give floor(12 / 5) = 2, so keys 15 to 19 share bucket
	 * 2. The double values are concatenated in Java's text form, such as 5.0.
	 */
	private IColumnMeta getNumericIntervalGroupKey(String groupKeyExpr, Object intervalStart,
			double intervalRange) throws DataException
	{
		double intervalStartValue;
		try
		{
			intervalStartValue = intervalStart == null? 0 : DataTypeUtil.toDouble( intervalStart );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
		
		String formulaExpr = "Math.floor( (" + groupKeyExpr + " - " + intervalStartValue +")/" +  intervalRange + ")";
		IColumnMeta groupKey = (IColumnMeta)columnUtil.getExpressionColumnMetaOrAggregation( new ScriptExpression(formulaExpr, DataType.DOUBLE_TYPE) );
		columns.add(groupKey);
		return groupKey;
	}
	
	/**
	 * Groups by the first n characters, with n the rounded range; for example, a range of 3 puts
	 * "California" and "Canada" under "Cal" and "Can".
	 */
	private IColumnMeta getStringIntervalGroupKey(String groupKeyExpr, Object intervalStart, double intervalRange) throws DataException
	{
		int interval = (int)Math.round( intervalRange );
		String formulaExpr = groupKeyExpr + ".substring( 0, " + (interval) + ")";
		IColumnMeta groupKey = (IColumnMeta)columnUtil.getExpressionColumnMetaOrAggregation( new ScriptExpression(formulaExpr, DataType.STRING_TYPE) );
		columns.add(groupKey);
		return groupKey;
	}
	
	/**
	 * Week maps to week of year and day to day of month; any interval not listed gives null.
	 */
	private IColumnMeta.ColumnDecorator getDecorator(int interval)
	{
		switch(interval)
		{
		case IGroupDefinition.YEAR_INTERVAL:
			return IColumnMeta.ColumnDecorator.YEAR;
		case IGroupDefinition.QUARTER_INTERVAL:
			return IColumnMeta.ColumnDecorator.QUARTER;
		case IGroupDefinition.MONTH_INTERVAL:
			return IColumnMeta.ColumnDecorator.MONTH;
		case IGroupDefinition.WEEK_INTERVAL:
			return IColumnMeta.ColumnDecorator.WEEKOFYEAR;
		case IGroupDefinition.DAY_INTERVAL:
			return IColumnMeta.ColumnDecorator.DAYOFMONTH;
		case IGroupDefinition.HOUR_INTERVAL:
			return IColumnMeta.ColumnDecorator.HOUR;
		case IGroupDefinition.MINUTE_INTERVAL:
			return IColumnMeta.ColumnDecorator.MINUTE;
		case IGroupDefinition.SECOND_INTERVAL:
			return IColumnMeta.ColumnDecorator.SECOND;
		}
		return null;
	}
	
	/**
	 * The key expression is resolved again as a ColumnMeta. A FORMULA key has no stored date
	 * column to derive from, so it is bucketed in JavaScript; any other key gets a derived
	 * datetime column from the factory.
	 */
	private IColumnMeta getDateTimeIntervalGroupKey(String groupKeyExpr, int intervalType, Object intervalStart, int intervalRange) throws DataException
	{
		try
		{
			ColumnMeta groupKey = (ColumnMeta)columnUtil.getExpressionColumnMetaOrAggregation( new ScriptExpression(groupKeyExpr) );
			
			//Group on formula column, we need to use JavaScript formula to perform calculation
			if(groupKey.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
			{
				return getJavaScriptFormulaDateTimeIntervalGroupKey(groupKeyExpr, intervalType, intervalStart, intervalRange);
			}
			
			return getOptimizedFormulaDateTimeGroupKey( intervalType, intervalStart,
					intervalRange, groupKey );
		}
		catch(BirtException  e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * The parent list holds the key column of every group adapted so far by this instance, in
	 * order, so the derived column is built in the context of its enclosing groups.
	 */
	private IColumnMeta getOptimizedFormulaDateTimeGroupKey( int intervalType,
			Object intervalStart, int intervalRange, ColumnMeta groupKey )
			throws DataException, LinkedDataModelException
	{
		//Create derived datetime field
		List<IColumnMeta> parentGroup = new ArrayList<IColumnMeta>()	;
		for(IGroupDefinition group: groups)
		{
			parentGroup.add( group.getColumn() );
		}
		
		IColumnMeta column = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta(parentGroup, groupKey, getDecorator(intervalType), intervalRange, intervalStart);
		columns.add(column);
		return column;
	}

	//Group on formula column, we need to use JavaScript formula to perform calculation
	private IColumnMeta getJavaScriptFormulaDateTimeIntervalGroupKey(
			String groupKeyExpr, int intervalType, Object intervalStart,
			int intervalRange) throws DataException
	{
		try
		{
			// Clearing first removes the current time from the calendar, so a missing start
			// becomes midnight, 1970-01-01, in the calendar's default zone.
			Calendar c = Calendar.getInstance( );
			c.clear( );
			c.set( 1970, Calendar.JANUARY, 1, 0, 0, 0 );
			Date intervalStartDate = intervalStart == null ? c.getTime( ) : DataTypeUtil.toDate( intervalStart );
			DateTimeUtil dateTimeUtil = new DateTimeUtil( null, null );
			String formulaExpr = "";
			// Each branch builds an expression giving the number of whole units between the start
			// and the key value; year, quarter and month count calendar fields, while the smaller
			// units count elapsed time from a fixed base.
			switch ( intervalType )
			{
				case IGroupDefinition.YEAR_INTERVAL:
					formulaExpr = getDiffYearExpr( groupKeyExpr,
							dateTimeUtil,
							intervalStartDate );
					break;
				case IGroupDefinition.QUARTER_INTERVAL:
					formulaExpr = getDiffQuarterExpr( groupKeyExpr,
							dateTimeUtil,
							intervalStartDate );
					break;
				case IGroupDefinition.MONTH_INTERVAL:
					formulaExpr = getDiffMonthExpr( groupKeyExpr,
							dateTimeUtil,
							intervalStartDate );
					break;
				case IGroupDefinition.WEEK_INTERVAL:
					formulaExpr = getDiffWeekExpr( intervalStartDate,
							getDiffGroupKeyExpr( groupKeyExpr, ".getTime( )" ) );
					break;
				case IGroupDefinition.DAY_INTERVAL:
					formulaExpr = getDiffDayExpr( intervalStartDate,
							getDiffGroupKeyExpr( groupKeyExpr, ".getTime( )" ) );
					break;
				case IGroupDefinition.HOUR_INTERVAL:
					formulaExpr = getDiffHourExpr( intervalStartDate,
							getDiffGroupKeyExpr( groupKeyExpr, ".getTime( )" ) );
					break;
				case IGroupDefinition.MINUTE_INTERVAL:
					formulaExpr = getDiffMinuteExpr( intervalStartDate,
							getDiffGroupKeyExpr( groupKeyExpr, ".getTime( )" ) );
					break;
				case IGroupDefinition.SECOND_INTERVAL:
					formulaExpr = getDiffSecondExpr( intervalStartDate,
							getDiffGroupKeyExpr( groupKeyExpr, ".getTime( )" ) );
					break;
			}
	
			// The unit difference is bucketed by the range with floor; for example, a difference
			// of 14 months with range 3 gives bucket 4, and a difference of -1 gives bucket -1,
			// not 0.
			formulaExpr = "Math.floor( (" + formulaExpr+ ")/" + intervalRange + ")";
			IColumnMeta groupKey = (IColumnMeta)columnUtil.getExpressionColumnMetaOrAggregation( new ScriptExpression(formulaExpr, DataType.INTEGER_TYPE) );
			columns.add(groupKey);
			return groupKey;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Guards against a null key before calling a date method on it. For key row.d and ".getTime(
	 * )" the result is "(row.d == null ) ? -1 : row.d.getTime( )".
	 */
	private String getDiffGroupKeyExpr(String groupKey, String timeFunction)
	{
		return "(" + groupKey + " == null ) ? -1 : " + groupKey + timeFunction;
	}
	
	/**
	 * JavaScript getYear counts years from 1900, so 1900 is added to get the full year; for
	 * example, a 2023 value with a 2020 start yields 3.
	 */
	private String getDiffYearExpr( String groupKey, DateTimeUtil dateTimeUtil,
			Date intervalStartDate )
			throws DataException
	{
		long intervalStartValue = dateTimeUtil.year( intervalStartDate );
		return "( " + getDiffGroupKeyExpr( groupKey, ".getYear()" ) + " + 1900 ) - " + intervalStartValue;
	}

	/**
	 * Both sides are counted as year * 4 + quarter, so the difference counts quarters across year
	 * boundaries; for example, Q1 of one year minus Q4 of the previous year is 1.
	 */
	private String getDiffQuarterExpr( String groupKey, DateTimeUtil dateTimeUtil,
			Date intervalStartDate )
	{
		long intervalStartValue = dateTimeUtil.year( intervalStartDate )
				* 4 + dateTimeUtil.quarter( intervalStartDate );
		return "(" + getDiffGroupKeyExpr( groupKey, ".getYear()" ) + " + 1900)*4 " + "+ " + getQuarterEvalExpr( getDiffGroupKeyExpr( groupKey, ".getMonth( )" ) ) + " - " + intervalStartValue;
	}

	/**
	 * JavaScript months are 0-based, hence the + 1; both sides become year * 12 + month, so the
	 * difference counts months across year boundaries.
	 */
	private String getDiffMonthExpr( String groupKey, DateTimeUtil dateTimeUtil,
			Date intervalStartDate )
	{
		long intervalStartValue = dateTimeUtil.year( intervalStartDate ) * 12
				+ dateTimeUtil.month( intervalStartDate );
		return "(" + getDiffGroupKeyExpr( groupKey, ".getYear()" ) + " + 1900)*12 " + "+ (" + getDiffGroupKeyExpr( groupKey, ".getMonth()" ) + " + 1 ) - " + intervalStartValue;
	}

	/**
	 * Counts minutes from a base time (the cleared calendar) for both the key and the start, then
	 * subtracts. The 3000-week offset is a whole number of minutes, so it cancels out. Example: a
	 * key 125 seconds after the base and a start at the base give floor((125 + 1814400000) / 60) -
	 * floor(1814400000 / 60) = 2.
	 */
	private String getDiffMinuteExpr( Date start, String target )
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.clear( );
		Date baseDay = calendar.getTime( );

		StringBuffer str = new StringBuffer( "Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, target ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 ) ) " );
		str.append( " - Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, Long.toString( start.getTime( ) ) ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 ) )" );

		return str.toString( );
	}

	/**
	 * Same scheme as minutes, with 3600-second hours; the 3000-week offset is a whole number of
	 * hours and cancels in the subtraction.
	 */
	private String getDiffHourExpr( Date start, String target )
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.clear( );
		Date baseDay = calendar.getTime( );

		StringBuffer str = new StringBuffer( "Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, target ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 ) ) " );
		str.append( " - Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, Long.toString( start.getTime( ) ) ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 ) )" );

		return str.toString( );
	}

	/**
	 * Same scheme with 86400-second days measured from the cleared-calendar base, so day borders
	 * follow that base rather than the key's own zone.
	 */
	private String getDiffDayExpr( Date start, String target )
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.clear( );
		Date baseDay = calendar.getTime( );

		StringBuffer str = new StringBuffer( "Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, target ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 * 24 ) ) " );
		str.append( " - Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, Long.toString( start.getTime( ) ) ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 * 24 ) )" );

		return str.toString( );
	}

	/**
	 * Same scheme with 604800-second weeks measured from a Sunday base; two times within the same
	 * Sunday-to-Saturday span yield the same count, so their difference is 0.
	 */
	private String getDiffWeekExpr( Date start, String target )
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.clear( );
		// Moves the base day back to the Sunday on or before the calendar epoch. Week buckets then
		// start on Sunday, not on the epoch's own weekday.
		int diffDay = Calendar.SUNDAY - calendar.get( Calendar.DAY_OF_WEEK );
		calendar.add( Calendar.DATE, diffDay );
		Date baseDay = calendar.getTime( );

		StringBuffer str = new StringBuffer( "Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, target ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 * 24 * 7 ) ) " );
		str.append( " - Math.floor( ( " );
		str.append( getDiffSecondExpr( baseDay, Long.toString( start.getTime( ) ) ) );
		str.append( " + 3000 * 60 * 60 * 24 * 7 ) / ( 60 * 60 * 24 * 7 ) )" );

		return str.toString( );
	}

	/**
	 * Produces floor((target - startMillis) / 1000), with the start written into the script as a
	 * literal millisecond count; for example, start 1000 and target 5500 give floor(4.5) = 4.
	 */
	private String getDiffSecondExpr( Date start, String target )
	{
		StringBuffer str = new StringBuffer( "Math.floor( ( " );
		str.append( target );
		str.append( " - " );
		str.append( start.getTime( ) );
		str.append( " ) / 1000 )" );

		return str.toString( );
	}
	
	/**
	 * Maps a 0-based month to its quarter: 0 to 2 give 1, 3 to 5 give 2, 6 to 8 give 3, 9 to 11
	 * give 4, and anything above 11 gives -1.
	 */
	private String getQuarterEvalExpr(String month)
	{
		return "(" + month + "<= 2 ? 1 : ( " + month + "<= 5 ? 2 : ( " + month + "<= 8 ? 3 : ( " + month + "<= 11 ? 4 : -1) ) ))";
	}
	
	/**
	 * Each BIRT sort becomes exactly one adapted sort, appended in input order.
	 */
	public void adaptSorts(List<org.eclipse.birt.data.engine.api.ISortDefinition> sorts) throws DataException
	{
		for(org.eclipse.birt.data.engine.api.ISortDefinition s : sorts)
		{
			this.sorts.add(adaptSort(s));
		}
	}
	
	/**
	 * The sort's own expression wins; without one, a data-row reference to the sort column is
	 * built.
	 */
	private IBaseExpression getSortKey(org.eclipse.birt.data.engine.api.ISortDefinition sort)
	{
		IBaseExpression expression = sort.getExpression( );
		if(expression == null)
		{
			expression = new ScriptExpression(ExpressionUtil.createJSDataExpression( sort.getColumn( ) ));
		}
		return expression;
	}
	
	/**
	 * A column without aggregation-using formulas gives a plain sort. A formula that uses
	 * aggregations gives a formula sort with a null column, which adaptGroup fills with the group
	 * column for group sorts. Any other result is treated as an aggregation and sorted against its
	 * target column.
	 */
	public ISortDefinition adaptSort(org.eclipse.birt.data.engine.api.ISortDefinition sort) throws DataException
	{
		try
		{
			IBaseExpression sortKeyExpr = getSortKey(sort);
			Object sortColumn = columnUtil.getExpressionColumnMetaOrAggregation( sortKeyExpr );
			if(sortColumn instanceof IColumnMeta)
			{
				if(((ColumnMeta)sortColumn).getFormula( ) !=null 
						&& !((ColumnMeta)sortColumn).getFormula( ).getReferredAggregation( ).isEmpty( ))
				{
					return new FormulaWithAggregationSortDefinition(null, (IColumnMeta)sortColumn, isAscendingSort(sort.getSortDirection( )));
				}
				return new SortDefinition((IColumnMeta)sortColumn, isAscendingSort(sort.getSortDirection( )));
			}
			else
			{
				return new AggregationSortDefinition((IAggregationDefinition)sortColumn, ((IAggregationDefinition)sortColumn).getTargetColumn( ), isAscendingSort(sort.getSortDirection( )));
			}
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Only SORT_ASC gives true; any other direction value sorts descending.
	 */
	private boolean isAscendingSort(int direction)
	{
		return direction == org.eclipse.birt.data.engine.api.ISortDefinition.SORT_ASC;
	}
	
	/**
	 * Collects the alias columns that a query reaches through bindings (aggregate arguments,
	 * expressions and filters), group keys, group filters and sorts, and query-level sorts and
	 * filters. The set removes duplicates, so a column used in many places appears once.
	 */
	public static Set<IAliasColumnDefinition> collectUsedColumns(IQueryDefinition queryDefn, 
			Map<String, IAliasColumnDefinition> categoryColumnToAliasColumMap,
			Map<String, IScriptExpression> categoryColumnToComputedColumnMap) throws DataException
	{
		HashSet<IAliasColumnDefinition> usedColumns = new HashSet();
		// The query's binding map lets references to other bindings be followed down to data-set
		// row columns.
		Map<String, IBinding> bindings = queryDefn.getBindings( );
		for(IBinding b : ( (Map<String, IBinding>) queryDefn.getBindings( ) ).values( ))
		{
			if(b.getAggrFunction( ) != null)
			{
				for(IBaseExpression expr: (List<IBaseExpression>) b.getArguments( ))
				{
					collectUsedColumns(usedColumns, expr, bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
				}
			}
			if(b.getExpression( ) != null)
			{
				collectUsedColumns(usedColumns, b.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
			if(b.getFilter( ) != null)
			{
				collectUsedColumns(usedColumns, b.getFilter( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
		}
		
		for(org.eclipse.birt.data.engine.api.IGroupDefinition g: (List<org.eclipse.birt.data.engine.api.IGroupDefinition>) queryDefn.getGroups( ))
		{
			// Group key expressions are stored as text, so each one is wrapped into a script
			// expression before being scanned.
			collectUsedColumns(usedColumns, new ScriptExpression(g.getKeyExpression( )), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap);
			for(org.eclipse.birt.data.engine.api.IFilterDefinition f : (List<org.eclipse.birt.data.engine.api.IFilterDefinition>) g.getFilters( ))
			{
				collectUsedColumns(usedColumns, f.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
			for(org.eclipse.birt.data.engine.api.ISortDefinition s: (List<org.eclipse.birt.data.engine.api.ISortDefinition>) g.getSorts( ))
			{
				collectUsedColumns(usedColumns, s.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
		}
		
		for(org.eclipse.birt.data.engine.api.ISortDefinition s : (List<org.eclipse.birt.data.engine.api.ISortDefinition>) queryDefn.getSorts( ))
		{
			collectUsedColumns(usedColumns, s.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
		}
		
		for(org.eclipse.birt.data.engine.api.IFilterDefinition f : (List<org.eclipse.birt.data.engine.api.IFilterDefinition>) queryDefn.getFilters( ))
		{
			collectUsedColumns(usedColumns, f.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
		}
		
		return usedColumns;
	}
	
	/**
	 * A null result means the expression refers to no data-set row, so nothing is added. A direct
	 * alias column takes precedence; otherwise a computed column is expanded into the alias
	 * columns its own expression uses.
	 */
	private static void collectUsedColumns(Set<IAliasColumnDefinition> usedColumns, IBaseExpression expr, Map<String, IBinding> bindings,
										Map<String, IAliasColumnDefinition> categoryColumnToAliasColumMap,
										Map<String, IScriptExpression> categoryColumnToComputedColumnMap ) throws DataException
	{
		Set<DataSetRow> ref = DataSetRowExprUtil.getReferencedDataSetRow(expr, bindings);
		if(ref == null) {
			return;
		}
		Iterator<DataSetRow> itr = ref.iterator( );
		while(itr.hasNext( ))
		{
			DataSetRow dsetRow = itr.next( );
			IAliasColumnDefinition aDefn = categoryColumnToAliasColumMap.get(dsetRow.getColumnName( ));
			if(aDefn != null)
			{
				usedColumns.add(aDefn);
			}
			else
			{
				IScriptExpression computedExpr = categoryColumnToComputedColumnMap.get( dsetRow.getColumnName( ) );
				if(computedExpr != null)
				{
					usedColumns.addAll( getReferredAliasColumn(computedExpr, categoryColumnToComputedColumnMap, categoryColumnToAliasColumMap) );
				}
			}
		}
		return;
	}
	
	/**
	 * Follows computed columns through nested computed columns until alias columns are reached.
	 * For example, if c1 = row.a + row.c2 and c2 = row.b, and a and b are aliases, the result is
	 * {a, b}. An empty binding map is passed, so only data-set row references are followed here.
	 */
	private static Collection<IAliasColumnDefinition> getReferredAliasColumn(IBaseExpression expr, 
										Map<String, IScriptExpression> categoryColumnToComputedColumnMap,
										Map<String, IAliasColumnDefinition> categoryColumnToAliasColumMap)
									throws DataException
	{
		Set<IAliasColumnDefinition> aliasColumns = new HashSet( );
		Set<DataSetRow> ref = DataSetRowExprUtil.getReferencedDataSetRow(expr, new HashMap());
		for(DataSetRow dsetRow : ref)
		{
			IAliasColumnDefinition aDefn = categoryColumnToAliasColumMap.get(dsetRow.getColumnName( ));
			if(aDefn != null)
			{
				aliasColumns.add(aDefn);
			}
			else
			{
				IScriptExpression computedExpr = categoryColumnToComputedColumnMap.get( dsetRow.getColumnName( ) );
				if(computedExpr != null)
				{
					aliasColumns.addAll( getReferredAliasColumn(computedExpr, categoryColumnToComputedColumnMap, categoryColumnToAliasColumMap) );
				}
			}
		}
		
		return aliasColumns;
	}
	
	/**
	 * Cube bindings come as a list, so they are first indexed by name for reference lookup. Unlike
	 * the table version, no group definitions are scanned here.
	 */
	public static Set<IAliasColumnDefinition> collectUsedColumns(ICubeQueryDefinition queryDefn,
			Map<String, IAliasColumnDefinition> categoryColumnToAliasColumMap,
			Map<String, IScriptExpression> categoryColumnToComputedColumnMap) throws DataException
	{
		final HashSet<IAliasColumnDefinition> usedColumns = new HashSet<IAliasColumnDefinition>();
		Map<String, IBinding> bindings = new HashMap<String, IBinding>();
		for(IBinding b :(List<IBinding>) queryDefn.getBindings() )
		{
			bindings.put(b.getBindingName(), b);
		}
		
		for(IBinding b : (List<IBinding>) queryDefn.getBindings( ))
		{
			if(b.getAggrFunction( ) != null)
			{
				for(IBaseExpression expr: (List<IBaseExpression>) b.getArguments( ))
				{
					collectUsedColumns(usedColumns, expr, bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
				}
			}
			if(b.getExpression( ) != null)
			{
				collectUsedColumns(usedColumns, b.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
			if(b.getFilter( ) != null)
			{
				collectUsedColumns(usedColumns, b.getFilter( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
			}
		}
		
		for(org.eclipse.birt.data.engine.api.ISortDefinition s : (List<org.eclipse.birt.data.engine.api.ISortDefinition>) queryDefn.getSorts( ))
		{
			collectUsedColumns(usedColumns, s.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
		}
		
		for(org.eclipse.birt.data.engine.api.IFilterDefinition s : (List<org.eclipse.birt.data.engine.api.IFilterDefinition>) queryDefn.getFilters( ))
		{
			collectUsedColumns(usedColumns, s.getExpression( ), bindings, categoryColumnToAliasColumMap, categoryColumnToComputedColumnMap );
		}
		
		return usedColumns;
	}
	
	
	/**
	 * Cube filters go through target-level and axis-qualifier handling; any other filter is
	 * adapted like a table filter.
	 */
	public void adaptCubeFilters(List<org.eclipse.birt.data.engine.api.IFilterDefinition> filters, List<IColumnMeta> xColumns, List<IColumnMeta> yColumns) 
		throws DataException
	{
		for( org.eclipse.birt.data.engine.api.IFilterDefinition f : filters)
		{
			if(f instanceof ICubeFilterDefinition)
			{
				this.filters.addAll( adaptCubeFilter( (ICubeFilterDefinition)f, xColumns, yColumns ) );
			}
			else
			{
				this.filters.addAll(adaptFilter( f ));
			}
		}
	}
	
	/**
	 * The target level's binding supplies the target column, either directly or as the target of
	 * its aggregation. For each qualifier level, the level's column gets a qualifier value
	 * converted to that column's data type. When the filter's aggregation spans grouping levels,
	 * only columns among the first xGroupLevel x-axis columns or the first yGroupLevel y-axis
	 * columns are qualified.
	 */
	public List<IFilterDefinition> adaptCubeFilter(ICubeFilterDefinition filter, List<IColumnMeta> xColumns, List<IColumnMeta> yColumns) throws DataException
	{
		try
		{
			IColumnMeta target = null;
			if(filter.getTargetLevel( ) != null)
			{
				ILinkedDataModelValueGetter valueGetter = columnUtil.getBindingValueGetter(filter.getTargetLevel( ).getName( ) );
				target = valueGetter.getColumnMeta( ) != null? valueGetter.getColumnMeta( ) : valueGetter.getAggregationDefinition( ).getTargetColumn( );
			}
			List<IFilterDefinition> filters = adaptFilter( filter, target );

			if ( filter.getAxisQualifierLevels( ) != null )
			{
				for ( IFilterDefinition f : filters )
				{
					if ( f instanceof IOperationWithAxisQualifier )
					{
						IOperationWithAxisQualifier aggrFilter = (IOperationWithAxisQualifier)f;
						for ( int i = 0; i < filter.getAxisQualifierLevels( ).length; i++ )
						{
							ILevelDefinition level = filter.getAxisQualifierLevels( )[i];
							IColumnMeta tc = columnUtil.getBindingValueGetter( level.getName( ) ).getColumnMeta( ) != null ? columnUtil.getBindingValueGetter( level.getName( ) ).getColumnMeta( )
									: columnUtil.getBindingValueGetter( level.getName( ) )
											.getAggregationDefinition( )
											.getTargetColumn( );
							List<IColumnMeta> groupColumns = new ArrayList<IColumnMeta>( );
							int xGroupLevel = 0;
							int yGroupLevel = 0;
							if ( aggrFilter instanceof AggregationFilterDefinition )
							{
								xGroupLevel = ( (AggregationFilterDefinition) aggrFilter ).getAggregationDefinition( )
										.getXGroupLevel( );
								yGroupLevel = ( (AggregationFilterDefinition) aggrFilter ).getAggregationDefinition( )
										.getYGroupLevel( );
							}
							else if ( aggrFilter instanceof AggregationSortDefinition )
							{
								xGroupLevel = ( (AggregationSortDefinition) aggrFilter ).getAggregationDefinition( )
										.getXGroupLevel( );
								yGroupLevel = ( (AggregationSortDefinition) aggrFilter ).getAggregationDefinition( )
										.getYGroupLevel( );
							}
							else
							{
								IColumnMeta columnMeta = null;
								if ( aggrFilter instanceof FormulaWithAggregationFilterDefinition )
								{
									columnMeta = ( (FormulaWithAggregationFilterDefinition) aggrFilter ).getBaseColumn( );
								}
								else if ( aggrFilter instanceof FormulaWithAggregationSortDefinition )
								{
									columnMeta = ( (FormulaWithAggregationSortDefinition) aggrFilter ).getBaseColumn( );
								}
								if ( columnMeta != null && columnMeta instanceof ColumnMeta )
								{
									List<IAggregationDefinition> aggrDefns = ( (ColumnMeta) columnMeta ).getFormula( )
											.getReferredAggregation( );
									// For a formula filter the deepest group levels of all
									// referred aggregations are used, so the qualifier check
									// covers every aggregation the formula depends on.
									for ( IAggregationDefinition aggrDefn : aggrDefns )
									{
										xGroupLevel = aggrDefn.getXGroupLevel( ) > xGroupLevel ? aggrDefn.getXGroupLevel( )
												: xGroupLevel;
										yGroupLevel = aggrDefn.getYGroupLevel( ) > yGroupLevel ? aggrDefn.getYGroupLevel( )
												: yGroupLevel;
									}
								}
							}
							// Example: with xGroupLevel 1, yGroupLevel 0 and x columns [country,
							// city], a qualifier on country is set and one on city is ignored;
							// with both levels at 0, every qualifier is set.
							if ( xGroupLevel > 0 || yGroupLevel > 0 )
							{
								for ( int x = 0; x < xGroupLevel; x++ )
								{
									groupColumns.add( xColumns.get( x ) );
								}
								for ( int y = 0; y < yGroupLevel; y++ )
								{
									groupColumns.add( yColumns.get( y ) );
								}
								for ( IColumnMeta columnMeta : groupColumns )
								{
									if ( columnMeta.equals( tc ) )
									{
										aggrFilter.putAxisQualifier( tc,
												DataTypeUtil.convert( filter.getAxisQualifierValues( )[i],
														tc.getDataType( ) ) );
										break;
									}
								}
							}
							else
							{
								aggrFilter.putAxisQualifier( tc, DataTypeUtil.convert( filter.getAxisQualifierValues( )[i], tc.getDataType( ) ) );
							}
						}
					}
				}
			}
			return filters;
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
		catch (BirtException e)
		{
			throw DataException.wrap( e );
		}
	}

	
	/**
	 * True only for a non-null script expression with non-null text; any other expression kind
	 * gives false, which makes the caller build a one-operand filter.
	 */
	private boolean isValidOperand(IBaseExpression operand)
	{
		// Excludes operands that carry no expression text
		if ( operand != null && operand instanceof IScriptExpression
				&& ((IScriptExpression) operand).getText( ) != null )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each cube sort becomes one adapted sort, appended to the shared sort list in input order.
	 */
	public void adaptCubeSorts(List<ICubeSortDefinition> sorts) throws DataException
	{
		for(ICubeSortDefinition s : sorts)
		{
			this.sorts.add(adaptCubeSort(s));
		}
	}
	
	/**
	 * Columns without aggregation-using formulas are sorted like table sorts. Otherwise the target
	 * column comes from the target level when one is given, else from the sort key itself. A
	 * formula column gives a formula sort and an aggregation gives an aggregation sort. Axis
	 * qualifier values are stored unconverted, unlike the cube filter path.
	 */
	public ISortDefinition adaptCubeSort(ICubeSortDefinition s) throws DataException
	{
		try
		{	
			IBaseExpression sortKeyExpr = getSortKey(s);
			Object c = columnUtil.getExpressionColumnMetaOrAggregation( sortKeyExpr );
			if(c instanceof IColumnMeta && ( ((ColumnMeta)c).getFormula() == null 
					|| ((ColumnMeta)c).getFormula( ).getReferredAggregation( ).isEmpty( ) ))
			{
				return adaptSort(s);
			}
			Object t = null;
			if(s.getTargetLevel( ) == null)
			{
				// Without a target level, a column is its own target and an aggregation uses its
				// target column.
				t = c instanceof IColumnMeta? (IColumnMeta)c : ((IAggregationDefinition)c).getTargetColumn( );
			}
			else
			{
				t = columnUtil.getBindingValueGetter(s.getTargetLevel( ).getName( ) ).getColumnMeta( ) != null ?
						columnUtil.getBindingValueGetter(s.getTargetLevel( ).getName( ) ).getColumnMeta( ) : 
						columnUtil.getBindingValueGetter(s.getTargetLevel( ).getName( ) ).getAggregationDefinition( );
			}
			// A target level bound to an aggregation is reduced to that aggregation's target
			// column, so the sort always targets a column.
			IColumnMeta targetColumn = t instanceof IColumnMeta? (IColumnMeta) t : ((IAggregationDefinition)t).getTargetColumn( );
			
			Object o = c instanceof IColumnMeta?
					new FormulaWithAggregationSortDefinition(targetColumn, (IColumnMeta)c, isAscendingSort(s.getSortDirection( ))) 
					: new AggregationSortDefinition((IAggregationDefinition)c, targetColumn, isAscendingSort(s.getSortDirection( )));
			if(s.getAxisQualifierLevels() != null)
			{
				for ( int i = 0; i < s.getAxisQualifierLevels( ).length; i++ )
				{
					ILevelDefinition level = s.getAxisQualifierLevels( )[i];
					ILinkedDataModelValueGetter valueGetter = columnUtil
							.getBindingValueGetter( level.getName( ) );
					IColumnMeta tc = valueGetter.getColumnMeta( ) != null ? valueGetter.getColumnMeta( )
							: valueGetter.getAggregationDefinition( )
									.getTargetColumn( );
					( (SortDefinitionWithAxisQualifier) o ).putAxisQualifier( tc,
							s.getAxisQualifierValues( )[i] );
				}
				
			}
			return (ISortDefinition)o;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
}
