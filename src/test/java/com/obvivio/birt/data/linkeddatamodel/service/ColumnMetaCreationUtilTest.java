/*
 * Tests ColumnMetaCreationUtil, which turns a query's bindings into column metas and aggregation
 * definitions over the fixture's categories. It also tests JavascriptBasedFormula, which evaluates
 * a script against values set per column and per aggregation. setUp starts the platform and enters
 * a Rhino context whose standard scope is stored under the null key, and every test reuses that
 * context and scope. Unknown categories and unknown bindings are expected to fail while the util
 * is being built, each with its own error code.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.ORDERS;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.PROVIDER;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.categories;
import static com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture.computedCategories;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ConditionalFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ColumnMetaCreationUtilTest
{

	private Context cx;
	/**
	 * Scopes keyed by name; only the null key is filled, with the scope built in setUp.
	 */
	private Map<String, Scriptable> scopes = new HashMap<String, Scriptable>( );

	@Before
	public void setUp( ) throws Exception
	{
		DataEngineFixture.startPlatform( );
		cx = Context.enter( );
		Scriptable scope = cx.initStandardObjects( );
		scope.put( "reportContext", scope, null );
		scopes.put( null, scope );
	}

	@After
	public void tearDown( )
	{
		Context.exit( );
	}

	/**
	 * A null expression leaves the binding without one, as for a COUNT of rows.
	 */
	private static Binding aggregation( String name, String function, String expression ) throws Exception
	{
		Binding binding = new Binding( name );
		binding.setAggrFunction( function );
		if ( expression != null )
			binding.setExpression( new ScriptExpression( expression ) );
		return binding;
	}

	/**
	 * Wraps a fixed value as a getter, so a formula can be evaluated without reading rows.
	 */
	private static IValueGetter value( final Object value )
	{
		return new IValueGetter( ) {

			public Object get( )
			{
				return value;
			}
		};
	}

	private ColumnMetaCreationUtil util( QueryDefinition query ) throws DataException
	{
		// The util resolves every binding of the query while it is constructed, so a bad reference
		// throws from this call.
		return new ColumnMetaCreationUtil( query, PROVIDER, categories( ), computedCategories( ), null, cx, scopes );
	}

	@Test
	public void bindingsResolveToColumnsAndAggregations( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.addBinding( new Binding( "city", new ScriptExpression( "dataSetRow[\"City\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"Amount\"]" ) ) );
		query.addBinding( new Binding( "share", new ScriptExpression( "row[\"amount\"] / row[\"total\"]" ) ) );
		Binding total = aggregation( "total", "SUM", "dataSetRow[\"Amount\"]" );
		// Aggregating on byCity, the first and only group, gives the sum group level 1, while the
		// count below with no group gets level 0.
		total.addAggregateOn( "byCity" );
		query.addBinding( total );
		Binding big = aggregation( "big", "COUNT", null );
		big.setFilter( new ScriptExpression( "dataSetRow[\"Amount\"] > 100" ) );
		query.addBinding( big );
		GroupDefinition byCity = new GroupDefinition( "byCity" );
		byCity.setKeyExpression( "row[\"city\"]" );
		query.addGroup( byCity );
		ColumnMetaCreationUtil util = util( query );

		// The meta that every Amount reference is expected to resolve to, compared by equality
		// rather than identity.
		ColumnMeta amount = new ColumnMeta( ORDERS, "amount", DataType.DOUBLE_TYPE, -1 );
		assertEquals( new ColumnMeta( ORDERS, "city", DataType.STRING_TYPE, -1 ), util.getBindingValueGetter( "city" ).getColumnMeta( ) );
		IAggregationDefinition sum = util.getBindingValueGetter( "total" ).getAggregationDefinition( );
		assertEquals( AggregationFunction.SUM, sum.getAggregationFunction( ) );
		assertEquals( 1, sum.getXGroupLevel( ) );
		assertEquals( amount, sum.getTargetColumn( ) );

		// a filtered count counts the rows its condition keeps, over the whole table
		IAggregationDefinition count = util.getBindingValueGetter( "big" ).getAggregationDefinition( );
		assertEquals( 0, count.getXGroupLevel( ) );
		ConditionalFormula condition = (ConditionalFormula) ( (ColumnMeta) count.getTargetColumn( ) ).getFormula( );
		assertEquals( Arrays.asList( amount ), condition.getReferredColumn( ) );
		// With an amount of 150.0 the filter 150.0 > 100 holds, so the condition evaluates to
		// TRUE.
		condition.setValueGetter( amount, value( 150.0 ) );
		assertEquals( Boolean.TRUE, condition.evaluate( ) );

		// a formula over a column and an aggregation waits for the aggregation and refers to it
		ColumnMeta share = (ColumnMeta) util.getBindingValueGetter( "share" ).getColumnMeta( );
		assertEquals( IColumnMeta.ColumnDecorator.FORMULA, share.getDecorateType( ) );
		assertEquals( Arrays.asList( sum ), share.getFormula( ).getReferredAggregation( ) );
		assertTrue( share.getFormula( ).getReferredColumn( ).contains( amount ) );
	}

	@Test
	public void unknownNamesFail( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		// Nope is not a category, so the reference fails with the invalid-column code.
		query.addBinding( new Binding( "bad", new ScriptExpression( "dataSetRow[\"Nope\"] + 1" ) ) );
		try
		{
			util( query );
			fail( );
		}
		catch ( DataException expected )
		{
			assertEquals( "data.query.exprReferInvalidColumn", expected.getErrorCode( ) );
		}
		query = new QueryDefinition( );
		// missing is not a binding of the query, which gives a different code from an unknown
		// category.
		query.addBinding( new Binding( "bad", new ScriptExpression( "row[\"missing\"] + 1" ) ) );
		try
		{
			util( query );
			fail( );
		}
		catch ( DataException expected )
		{
			assertEquals( "data.engine.ColumnBindingNotExist", expected.getErrorCode( ) );
		}
	}

	@Test
	public void javascriptFormulaReadsRowsBindingsAndAggregations( ) throws LinkedDataModelException
	{
		ColumnMeta amount = new ColumnMeta( ORDERS, "amount", DataType.DOUBLE_TYPE, -1 );
		IAggregationDefinition total = new AggregationDefinition( "total", 0, AggregationFunction.SUM, ORDERS, amount );
		Map<String, Object> bindings = new HashMap<String, Object>( );
		bindings.put( "total", total );
		bindings.put( "amount", amount );
		// The declared type is INTEGER_TYPE, and the referred column and aggregation are amount
		// and total. The bindings map lets row["total"] and data["amount"] resolve to them.
		JavascriptBasedFormula formula = new JavascriptBasedFormula( "f",
				DataType.INTEGER_TYPE,
				"dataSetRow[\"Amount\"] * 2 + row[\"total\"] + data[\"amount\"] + (hasUserACL( ) ? 0.4 : 0)",
				cx,
				scopes.get( null ),
				Arrays.<IColumnMeta> asList( amount ),
				Arrays.asList( total ),
				ColumnMetaCreationUtil.createDataSet2Column2CategoryColumnMap( categories( ) ),
				bindings,
				null,
				Collections.emptyMap( ) );
		formula.setValueGetter( amount, value( 5.0 ) );
		formula.setValueGetter( total, value( 100.0 ) );
		// 5 * 2 + 100 + 5 + 0.4, converted to the declared integer type
		assertEquals( Integer.valueOf( 115 ), formula.evaluate( ) );
		// The referred column list holds the very meta passed in, not an equal one.
		assertSame( amount, formula.getReferredColumn( ).get( 0 ) );

		// a category that is a computed column keeps its formula beside a time part of its column
		JavascriptBasedFormula year = new JavascriptBasedFormula( "y",
				DataType.INTEGER_TYPE,
				"dataSetRow[\"OrderDate\"]",
				cx,
				scopes.get( null ),
				Arrays.<IColumnMeta> asList( new ColumnMeta( ORDERS, "date", DataType.INTEGER_TYPE, -1, IColumnMeta.ColumnDecorator.YEAR ) ),
				Collections.<IAggregationDefinition> emptyList( ),
				ColumnMetaCreationUtil.createDataSet2Column2CategoryColumnMap( categories( ) ),
				bindings,
				null,
				Collections.<String, IFormula> singletonMap( "OrderDate", formula ) );
		assertEquals( Integer.valueOf( 115 ), year.evaluate( ) );
	}
}
