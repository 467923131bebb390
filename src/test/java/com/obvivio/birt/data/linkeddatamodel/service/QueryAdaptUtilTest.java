/*
 * Checks how the query adapter turns BIRT filters, groups and sorts written against row bindings
 * into linked model definitions over the orders columns. setUp enters a Rhino context and builds a
 * query whose bindings read the ID, City, Amount and OrderDate categories, the computed Double
 * category and a SUM total. It creates a fresh adapter from that query for each test, and tearDown
 * leaves the context again. Interval groups and column comparisons come back as formula columns,
 * which evaluate runs with a fixed input value.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.ORDERS;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.PROVIDER;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.categories;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.computedCategories;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable.Priority;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class QueryAdaptUtilTest
{

	/**
	 * Expected column metas of the orders table, compared with assertEquals against the adapted
	 * columns, type and -1 index included.
	 */
	private static final ColumnMeta CITY = new ColumnMeta( ORDERS, "city", DataType.STRING_TYPE, -1 );
	private static final ColumnMeta AMOUNT = new ColumnMeta( ORDERS, "amount", DataType.DOUBLE_TYPE, -1 );

	private QueryDefinition query;
	/**
	 * Recreated by setUp for each test, so the group columns one test collects never show up in
	 * another.
	 */
	private QueryAdaptUtil adapt;

	@Before
	public void setUp( ) throws Exception
	{
		DataEngineFixture.startPlatform( );
		// Context.enter binds a Rhino context to the current thread; tearDown must call
		// Context.exit on the same thread to release it.
		Context cx = Context.enter( );
		Map<String, Scriptable> scopes = new HashMap<String, Scriptable>( );
		// Scopes are keyed by name; the null key holds the default top-level scope with the
		// standard JavaScript objects.
		scopes.put( null, cx.initStandardObjects( ) );
		// Defines reportContext in that scope, pointing at the scope itself, so the name resolves
		// in scripts run there.
		scopes.get( null ).put( "reportContext", scopes.get( null ), null );
		query = new QueryDefinition( );
		// Each category gets a binding of its lower-case name, so row["amount"] in the tests
		// refers to dataSetRow["Amount"].
		for ( String category : new String[]{"ID", "City", "Amount", "OrderDate"} )
			query.addBinding( new Binding( category.toLowerCase( ), new ScriptExpression( "dataSetRow[\"" + category + "\"]" ) ) );
		query.addBinding( new Binding( "double", new ScriptExpression( "dataSetRow[\"Double\"]" ) ) );
		// An aggregate binding over Amount; filters and sorts on row["total"] therefore become
		// aggregation definitions rather than column ones.
		Binding total = new Binding( "total" );
		total.setAggrFunction( "SUM" );
		total.setExpression( new ScriptExpression( "dataSetRow[\"Amount\"]" ) );
		query.addBinding( total );
		adapt = QueryAdaptUtil.newInstance( new ColumnMetaCreationUtil( query, PROVIDER, categories( ), computedCategories( ), null, cx, scopes ) );
	}

	@After
	public void tearDown( )
	{
		Context.exit( );
	}

	/**
	 * Evaluates a formula column with the given value for every column it reads.
	 */
	private static Object evaluate( IColumnMeta column, final Object value ) throws Exception
	{
		// Every referred column gets the same getter, so a comparison such as amount >= id
		// evaluated with 7 compares 7 with 7.
		ColumnMeta formula = (ColumnMeta) column;
		for ( IColumnMeta referred : formula.getFormula( ).getReferredColumn( ) )
		{
			formula.getFormula( ).setValueGetter( referred, new IValueGetter( ) {

				public Object get( )
				{
					return value;
				}
			} );
		}
		return formula.getFormula( ).evaluate( );
	}

	private static ScriptExpression constant( Object value )
	{
		// The script id and handle mark the expression as a constant carrying the value itself,
		// which is why the first filter's operand is the Integer 100 and not script text.
		ScriptExpression expression = new ScriptExpression( String.valueOf( value ) );
		expression.setScriptId( BaseExpression.constantId );
		expression.setHandle( value );
		return expression;
	}

	/**
	 * A group on a row expression; interval and range are set as given, even the invalid pairs the
	 * last test expects to fail.
	 */
	private static GroupDefinition group( String key, int interval, double range )
	{
		GroupDefinition group = new GroupDefinition( );
		group.setKeyExpression( key );
		group.setInterval( interval );
		group.setIntervalRange( range );
		return group;
	}

	@Test
	public void filtersBecomeSelectorAndAggregationFilters( ) throws Exception
	{
		// A filter on a plain binding becomes a selector filter on the bound column, with the
		// constant as its only operand.
		SelectorFilterDefinition big = (SelectorFilterDefinition) adapt.adaptFilter( new FilterDefinition( new ConditionalExpression( new ScriptExpression( "row[\"amount\"]" ),
				IConditionalExpression.OP_GT,
				constant( 100 ), null ), false ) ).get( 0 );
		assertEquals( AMOUNT, big.getColumn( ) );
		assertEquals( FilterFunction.GT, big.getFilterFunction( ) );
		assertEquals( Arrays.asList( (Object) 100 ), Arrays.asList( big.getOperands( ) ) );
		assertEquals( Priority.LAST, big.getPriority( ) );

		// a comparison between columns is a formula column that must be true
		SelectorFilterDefinition compared = (SelectorFilterDefinition) adapt.adaptFilter( new FilterDefinition( new ConditionalExpression( "row[\"amount\"]",
				IConditionalExpression.OP_GE,
				"row[\"id\"]" ), true ) ).get( 0 );
		// This filter, built with true as its second argument, is expected to have FIRST priority;
		// the one above, built with false, has LAST.
		assertEquals( Priority.FIRST, compared.getPriority( ) );
		assertEquals( FilterFunction.EQ, compared.getFilterFunction( ) );
		// Evaluated with 7 for both columns, 7 >= 7 gives TRUE.
		assertEquals( Boolean.TRUE, evaluate( compared.getColumn( ), 7 ) );

		// TOP_N on the SUM binding keeps its aggregation by name and targets the column it sums,
		// Amount.
		AggregationFilterDefinition top = (AggregationFilterDefinition) adapt.adaptFilter( new FilterDefinition( new ConditionalExpression( new ScriptExpression( "row[\"total\"]" ),
				IConditionalExpression.OP_TOP_N,
				constant( 2 ), null ) ) ).get( 0 );
		assertEquals( "total", top.getAggregationDefinition( ).getName( ) );
		assertEquals( AMOUNT, top.getColumn( ) );
		// OP_JOINT maps to the TRUE filter function.
		assertEquals( FilterFunction.TRUE, QueryAdaptUtil.getFilterFunction( IConditionalExpression.OP_JOINT ) );
	}

	@Test
	public void groupsKeyOnColumnsOrIntervals( ) throws Exception
	{
		// Without an interval the key is the bound column itself, and the group sorts ascending by
		// default.
		IGroupDefinition byCity = adapt.adaptGroup( group( "row[\"city\"]", IGroupDefinition.NO_INTERVAL, 0 ) );
		assertEquals( CITY, byCity.getColumn( ) );
		assertTrue( byCity.isAsc( ) );

		IColumnMeta year = adapt.adaptGroup( group( "row[\"orderdate\"]", IGroupDefinition.YEAR_INTERVAL, 1 ) ).getColumn( );
		// The year key counts years since 1970: Date year 115 is 2015, and 2015 - 1970 = 45 with a
		// range of 1.
		assertEquals( 45, evaluate( year, new Date( 115, 5, 1 ) ) );
		IColumnMeta month = adapt.adaptGroup( group( "row[\"orderdate\"]", IGroupDefinition.MONTH_INTERVAL, 3 ) ).getColumn( );
		// Date(70, 7, 1) is August 1970; with a range of 3 months the expected interval is 2.
		assertEquals( 2, evaluate( month, new Date( 70, 7, 1 ) ) );
		IColumnMeta tens = adapt.adaptGroup( group( "row[\"amount\"]", IGroupDefinition.NUMERIC_INTERVAL, 10 ) ).getColumn( );
		// Numeric intervals divide by the range and drop the fraction, so 27 / 10 gives 2.0.
		assertEquals( 2.0, evaluate( tens, 27 ) );
		IColumnMeta prefix = adapt.adaptGroup( group( "row[\"city\"]", IGroupDefinition.STRING_PREFIX_INTERVAL, 2 ) ).getColumn( );
		// A string prefix of range 2 keeps the first two characters.
		assertEquals( "Pa", evaluate( prefix, "Paris" ) );
		// groups keep keys of their own, in order
		assertEquals( Arrays.asList( CITY, year, month, tens, prefix ), adapt.getColumns( ) );

		try
		{
			// A range other than 0 without an interval is rejected with a DataException.
			adapt.adaptGroup( group( "row[\"city\"]", IGroupDefinition.NO_INTERVAL, 2 ) );
			fail( );
		}
		catch ( DataException expected )
		{
		}
		try
		{
			// A numeric interval on the string city column fails with the interval error code.
			adapt.adaptGroup( group( "row[\"city\"]", IGroupDefinition.NUMERIC_INTERVAL, 2 ) );
			fail( );
		}
		catch ( DataException expected )
		{
			assertEquals( "data.engine.group.interval", expected.getErrorCode( ) );
		}
	}

	@Test
	public void sortsAndUsedColumns( ) throws Exception
	{
		SortDefinition byCity = new SortDefinition( );
		byCity.setExpression( "row[\"city\"]" );
		byCity.setSortDirection( SortDefinition.SORT_DESC );
		// A descending sort keeps the bound column and reports isAsc false.
		ISortDefinition sort = adapt.adaptSort( byCity );
		assertEquals( CITY, sort.getColumn( ) );
		assertFalse( sort.isAsc( ) );
		SortDefinition byTotal = new SortDefinition( );
		byTotal.setExpression( "row[\"total\"]" );
		// Sorting on the SUM binding gives an aggregation sort that names it.
		AggregationSortDefinition aggregationSort = (AggregationSortDefinition) adapt.adaptSort( byTotal );
		assertEquals( "total", aggregationSort.getAggregationDefinition( ).getName( ) );

		// the computed category Double reaches the alias column of Amount
		QueryDefinition used = new QueryDefinition( );
		// This query reads dataSetRow directly rather than row bindings, and is scanned by the
		// static collectUsedColumns, apart from the adapter.
		used.addBinding( new Binding( "double", new ScriptExpression( "dataSetRow[\"Double\"]" ) ) );
		used.addGroup( group( "dataSetRow[\"City\"]", IGroupDefinition.NO_INTERVAL, 0 ) );
		// The expected set holds the alias name of Amount, reached through Double, and city from
		// the group key.
		assertEquals( new HashSet<Object>( Arrays.asList( categories( ).get( "Amount" ).getName( ), "city" ) ),
				names( QueryAdaptUtil.collectUsedColumns( used, categories( ), computedCategories( ) ) ) );
	}

	/**
	 * Collects the names of the alias columns so the result can be compared as a set of names.
	 */
	private static HashSet<Object> names( Set<IAliasColumnDefinition> columns )
	{
		HashSet<Object> names = new HashSet<Object>( );
		for ( IAliasColumnDefinition column : columns )
			names.add( column.getName( ) );
		return names;
	}
}
