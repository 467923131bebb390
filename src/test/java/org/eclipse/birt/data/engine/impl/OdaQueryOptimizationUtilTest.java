/*
 * Runs OdaQueryOptimizationUtil.optimizeExecution on the orders design and a query. It then checks
 * both the ODA query specification returned and what was removed from or rewritten in the BIRT
 * query and design. orders builds the three-column design, and query builds a push-down-enabled
 * query with one binding per column. optimize opens a fresh data engine, validates against the
 * first contributor the test driver declares, runs the optimisation and shuts the engine down in a
 * finally block. Separate tests cover sorts, aggregates, the sort-before-grouping hint, computed
 * columns, filters, and push-down turned off.
 */
package org.eclipse.birt.data.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.IAdaptedBreScriptExpression;
import com.obvivio.birt.data.api.IOptimizableFilterDefinition;
import com.obvivio.birt.data.api.IOptimizableFilterDefinition.FilterDefinitionType;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ComputedColumn;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryExecutionHints;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.spec.result.AggregateExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultSetSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ExpressionFactory;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.junit.Test;

/**
 * Push-down driven as the host drives it, against the driver whose manifest is the test
 * resource plugin.xml (loaded by the host platform from the class path).
 */
public class OdaQueryOptimizationUtilTest
{

	/**
	 * Data source id of the test driver; the data set extension id below and the driver id in
	 * ExpressionCreatorTest are both built from it.
	 */
	static final String SOURCE = "test.oda.pushdown";
	static final String DATA_SET = SOURCE + ".dataSet";

	/**
	 * Package-visible so ExpressionCreatorTest can reuse it. Column i gets the i-th name of
	 * DataEngineFixture.ORDER_COLUMNS and position i + 1, so id, city and amount sit at 1, 2 and 3
	 * with types INTEGER, STRING and DOUBLE. These are the positions the ColumnIdentifier checks
	 * below expect.
	 */
	static OdaDataSetDesign orders( )
	{
		OdaDataSetDesign design = new OdaDataSetDesign( "orders" );
		design.setDataSource( "db" );
		design.setExtensionID( DATA_SET );
		design.setQueryText( "select id, city, amount from orders" );
		int[] types = {DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.DOUBLE_TYPE};
		for ( int i = 0; i < types.length; i++ )
		{
			ColumnDefinition column = new ColumnDefinition( DataEngineFixture.ORDER_COLUMNS[i] );
			column.setColumnPosition( i + 1 );
			column.setDataType( types[i] );
			design.addResultSetHint( column );
		}
		return design;
	}

	/**
	 * A push-down query over "orders" binding the given columns under their own names.
	 */
	private static QueryDefinition query( String... columns ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "orders" );
		QueryExecutionHints hints = new QueryExecutionHints( );
		hints.setEnablePushDown( true );
		query.setQueryExecutionHints( hints );
		for ( String column : columns )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		return query;
	}

	private static QuerySpecification optimize( OdaDataSetDesign design, QueryDefinition query ) throws Exception
	{
		// Each call gets its own engine, and the finally block shuts it down even when
		// optimizeExecution throws, as it does in the filter test.
		DataEngineImpl engine = (DataEngineImpl) DataEngine.newDataEngine(
				DataEngineFixture.newContext( DataEngineContext.DIRECT_PRESENTATION, null, null ) );
		try
		{
			// Indexes [0], so the explorer must list at least one contributor for this source and
			// data set.
			ValidationContext context = new ValidationContext( ResultExtensionExplorer.getInstance( )
					.getContributorsOfDataSet( SOURCE, DATA_SET )[0] );
			return OdaQueryOptimizationUtil.optimizeExecution( SOURCE,
					context,
					design,
					query,
					engine.getSession( ),
					new HashMap( ),
					null );
		}
		finally
		{
			engine.shutdown( );
		}
	}

	/**
	 * Direction 0 is ascending and 1 is descending, as the sort assertions below confirm.
	 */
	private static SortDefinition sort( String expression, int direction )
	{
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( expression );
		sort.setSortDirection( direction );
		return sort;
	}

	@Test
	public void sortsOnColumnsGoToTheDriver( ) throws Exception
	{
		QueryDefinition query = query( "id", "city", "amount" );
		// The modulo sort is computed rather than a plain column, so it is expected to stay with
		// BIRT. The city and amount sorts go to the driver as keys 1 and 2, even though the
		// computed sort was added first.
		SortDefinition computed = sort( "row[\"id\"] % 7", 0 );
		query.addSort( computed );
		query.addSort( sort( "row[\"city\"]", 0 ) );
		query.addSort( sort( "row[\"amount\"]", 1 ) );

		SortSpecification sorts = optimize( orders( ), query ).getResultSetSpecification( ).getSortSpecification( );
		assertEquals( 2, sorts.getSortKeyCount( ) );
		assertEquals( new ColumnIdentifier( 2, "city" ), sorts.getSortColumn( 1 ) );
		assertEquals( SortSpecification.ORDERING_ASC, sorts.getSortDirection( 1 ) );
		assertEquals( new ColumnIdentifier( 3, "amount" ), sorts.getSortColumn( 2 ) );
		assertEquals( SortSpecification.ORDERING_DESC, sorts.getSortDirection( 2 ) );
		// Pushed sorts are removed from the query, leaving only the computed one for BIRT.
		assertEquals( 1, query.getSorts( ).size( ) );
		assertTrue( query.getSorts( ).contains( computed ) );
	}

	/**
	 * Aggregates the column over the byCity group that summaryByCity defines. The binding is
	 * returned so tests can see how optimisation rewrites it.
	 */
	private static Binding aggregate( QueryDefinition query, String name, String function, String column ) throws Exception
	{
		Binding binding = new Binding( name, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) );
		binding.setAggrFunction( function );
		binding.addAggregateOn( "byCity" );
		query.addBinding( binding );
		return binding;
	}

	/**
	 * A summary query grouped on city, holding only the city binding until aggregates are added.
	 */
	private static QueryDefinition summaryByCity( ) throws Exception
	{
		QueryDefinition query = query( "city" );
		query.setIsSummaryQuery( true );
		GroupDefinition group = new GroupDefinition( "byCity" );
		group.setKeyExpression( "row[\"city\"]" );
		query.addGroup( group );
		return query;
	}

	@Test
	public void declaredAggregatesGoToTheDriver( ) throws Exception
	{
		QueryDefinition query = summaryByCity( );
		// Both aggregates are expected to reach the driver. SUM is keyed by amount's identifier
		// (position 3); COUNTDISTINCT becomes the driver's COUNT with duplicates ignored, keyed by
		// id (position 1).
		Binding total = aggregate( query, "total", "SUM", "amount" );
		aggregate( query, "customers", "COUNTDISTINCT", "id" );

		ResultSetSpecification result = optimize( orders( ), query ).getResultSetSpecification( );
		Map<ColumnIdentifier, AggregateExpression> aggregates = result.getResultProjection( ).getAggregatedColumns( );
		assertEquals( "SUM", ( (CustomAggregate) aggregates.get( new ColumnIdentifier( 3, "amount" ) ) ).getId( ) );
		CustomAggregate count = (CustomAggregate) aggregates.get( new ColumnIdentifier( 1, "id" ) );
		assertEquals( "COUNT", count.getId( ) );
		assertTrue( count.ignoresDuplicateValues( ) );
		// The group key also becomes the first sort key, so the driver returns rows ordered by
		// city.
		assertEquals( new ColumnIdentifier( 2, "city" ), result.getSortSpecification( ).getSortColumn( 1 ) );
		// Once pushed, SUM is no longer computed by BIRT, so the binding's aggregate function is
		// cleared.
		assertNull( total.getAggrFunction( ) );
		// the host evaluates the binding's new expression through its compiled handle
		assertNotNull( total.getExpression( ).getHandle( ) );

		// the driver declares no average: every aggregation stays in BIRT
		query = summaryByCity( );
		total = aggregate( query, "total", "SUM", "amount" );
		aggregate( query, "mean", "AVE", "amount" );
		result = optimize( orders( ), query ).getResultSetSpecification( );
		// One aggregate the driver lacks also keeps SUM out of the projection, though SUM alone
		// was pushed in the first half; total keeps its function.
		assertTrue( result.getResultProjection( ).getAggregatedColumns( ).isEmpty( ) );
		assertEquals( "SUM", total.getAggrFunction( ) );
	}

	@Test
	public void onlyADetailQueryDropsTheSortBeforeGrouping( ) throws Exception
	{
		// every sort goes to the driver; the host still needs it to group a summary query
		QueryDefinition summary = summaryByCity( );
		aggregate( summary, "mean", "AVE", "amount" );
		optimize( orders( ), summary );
		assertTrue( summary.getQueryExecutionHints( ).doSortBeforeGrouping( ) );

		QueryDefinition detail = query( "city" );
		detail.addSort( sort( "row[\"city\"]", 0 ) );
		optimize( orders( ), detail );
		// A detail query whose only sort went to the driver no longer needs BIRT to sort before
		// grouping, so the hint turns off.
		assertFalse( detail.getQueryExecutionHints( ).doSortBeforeGrouping( ) );

		// a sort with a strength of its own stays in BIRT, and so does the sort before grouping
		detail = query( "city", "amount" );
		SortDefinition byCity = sort( "row[\"city\"]", 0 );
		// PRIMARY collator strength is set on the city sort only.
		byCity.setSortStrength( Collator.PRIMARY );
		detail.addSort( byCity );
		// A second, plain sort is added as well, yet the hint is expected to stay on.
		detail.addSort( sort( "row[\"amount\"]", 0 ) );
		optimize( orders( ), detail );
		assertTrue( detail.getQueryExecutionHints( ).doSortBeforeGrouping( ) );
	}

	/**
	 * An expression adapted from a BRE source.
	 */
	static class Adapted extends ScriptExpression implements IAdaptedBreScriptExpression
	{

		/**
		 * The BRE source the JavaScript text came from. The computed-column test shows this text
		 * being read rather than the JavaScript: "UPPER([city])" is pushed as UPPER, although the
		 * script says toUpperCase.
		 */
		private String source;

		Adapted( String javaScript, String source )
		{
			super( javaScript );
			this.source = source;
		}

		public String getOriginalText( )
		{
			return source;
		}
	}

	private static ComputedColumn computed( String name, ScriptExpression expression ) throws Exception
	{
		// Every column made here is DOUBLE with empty extras, so columns differ only in name and
		// expression.
		return new ComputedColumn( name, expression, DataType.DOUBLE_TYPE, null, null, new ArrayList( ) );
	}

	@Test
	public void computableColumnsAreProjected( ) throws Exception
	{
		OdaDataSetDesign design = orders( );
		// doubled and town carry BRE sources and are expected to be projected. script below has no
		// BRE source and stays in the design.
		design.addComputedColumn( computed( "doubled", new Adapted( "row[\"amount\"] * 2", "row[\"amount\"] * 2" ) ) );
		design.addComputedColumn( computed( "town", new Adapted( "row[\"city\"].toUpperCase()", "UPPER([city])" ) ) );
		ComputedColumn script = computed( "script", new ScriptExpression( "row[\"amount\"] * 2" ) );
		design.addComputedColumn( script );
		QueryDefinition query = query( "amount" );
		// A computable query binding is also expected to be projected, under an alias derived from
		// its name.
		Binding net = new Binding( "net", new Adapted( "row[\"amount\"] - 1", "[amount] - 1" ) );
		query.addBinding( net );

		Map<ColumnIdentifier, ExpressionVariable> added = optimize( design, query ).getResultSetSpecification( )
				.getResultProjection( )
				.getAddedResultColumns( );
		// Three added columns: two from the computed columns and one for the net binding.
		assertEquals( 3, added.size( ) );
		assertEquals( "amount_*_2", added.get( new ColumnIdentifier( "doubled" ) ).getValueExpression( ).getName( ) );
		CustomFunction upper = (CustomFunction) added.get( new ColumnIdentifier( "town" ) ).getValueExpression( );
		assertEquals( "UPPER", upper.getId( ) );
		assertEquals( "city", upper.getArguments( ).getValueExpression( 0 ).getName( ) );
		// Projected computed columns are removed from the design, so only script remains.
		assertEquals( 1, design.getComputedColumns( ).size( ) );
		assertTrue( design.getComputedColumns( ).contains( script ) );
		// The alias is internal_ plus the hex form of the binding name's String.hashCode, so
		// renaming the binding changes the column it is projected under.
		String alias = "internal_" + Integer.toHexString( "net".hashCode( ) );
		assertEquals( "amount_-_1", added.get( new ColumnIdentifier( alias ) ).getValueExpression( ).getName( ) );
		// The binding is rewritten to a PushedBreExpression whose text reads the projected column
		// back from the data set row.
		assertTrue( net.getExpression( ) instanceof PushedBreExpression );
		assertEquals( "dataSetRow[\"" + alias + "\"]", ( (ScriptExpression) net.getExpression( ) ).getText( ) );
	}

	/**
	 * A filter on one column being equal to a value, which it hands over as the driver's Equals.
	 */
	static class EqualsFilter extends FilterDefinition implements IOptimizableFilterDefinition
	{

		/**
		 * Looked up by this name in the map that queryFilter selects.
		 */
		private String column;
		private Object value;
		/**
		 * Returned by getFilterType for any data set or source. The tests use
		 * EXPR_MAPPING_SUPPORTED for a filter that converts and EXTENSION_SUPPORT_ONLY for one
		 * only the driver may run.
		 */
		private FilterDefinitionType type;

		EqualsFilter( String column, Object value, FilterDefinitionType type )
		{
			// The driver never sees this script form; what it receives comes from
			// getOptimizedFilterExpression.
			super( new ScriptExpression( "row[\"" + column + "\"] == " + value ) );
			this.column = column;
			this.value = value;
			this.type = type;
		}

		/**
		 * Empty: the filter records nothing when told whether it needs push-down.
		 */
		public void setNeedPushDown( boolean needPushDown )
		{
		}

		public FilterExpression getOptimizedFilterExpression( String dataSourceId, String dataSetExtensionId,
				String declaringExtensionId, Map<String, ColumnOrExpressionVariable> validColumns,
				Map<String, ColumnOrExpressionVariable> bindingColumns, ValidationContext validationContext,
				DataEngineContext context, boolean queryFilter ) throws OdaException
		{
			// A query filter resolves against the bindings map, any other against the data set
			// columns. A name absent from the chosen map, such as region, gives null, which means
			// the filter does not convert.
			ColumnOrExpressionVariable target = ( queryFilter ? bindingColumns : validColumns ).get( column );
			if ( target == null )
				return null;
			// Declared under the contributing extension's id, the Equals expression targets the
			// column by position and qualified name, with the filter value as its only argument.
			return ExpressionFactory.createCustomExpression( declaringExtensionId,
					"Equals",
					new ExpressionVariable( new ColumnIdentifier( target.getPosition( ), target.getColumnQualifiedName( ) ) ),
					new ExpressionArguments( value ) );
		}

		public FilterDefinitionType getFilterType( String dataSetExtensionId, String dataSourceId )
		{
			return type;
		}
	}

	@Test
	public void convertibleFiltersGoToTheDriver( ) throws Exception
	{
		QueryDefinition query = query( "city" );
		query.addFilter( new EqualsFilter( "city", "Oslo", FilterDefinitionType.EXPR_MAPPING_SUPPORTED ) );
		FilterExpression filter = optimize( orders( ), query ).getResultSetSpecification( ).getFilterSpecification( );
		// A converted filter is removed from the query, leaving BIRT nothing to filter.
		assertEquals( "Equals", ( (CustomExpression) filter ).getId( ) );
		assertTrue( query.getFilters( ).isEmpty( ) );

		// a filter only the driver can run, which does not convert, fails the query
		query = query( "city" );
		// region is in neither map, so conversion gives null, and the filter's type allows no
		// fallback to BIRT.
		query.addFilter( new EqualsFilter( "region", "North", FilterDefinitionType.EXTENSION_SUPPORT_ONLY ) );
		try
		{
			optimize( orders( ), query );
			fail( );
		}
		catch ( DataException e )
		{
			// The engine opened by optimize has still been shut down by its finally block.
			assertEquals( "data.filter.pushDownFail", e.getErrorCode( ) );
		}
	}

	@Test
	public void withoutPushDownNothingChanges( ) throws Exception
	{
		QueryDefinition query = query( "city" );
		query.addSort( sort( "row[\"city\"]", 0 ) );
		( (QueryExecutionHints) query.getQueryExecutionHints( ) ).setEnablePushDown( false );
		// A null specification comes back, and the query keeps both its sort and the
		// sort-before-grouping hint.
		assertNull( optimize( orders( ), query ) );
		assertEquals( 1, query.getSorts( ).size( ) );
		assertTrue( query.getQueryExecutionHints( ).doSortBeforeGrouping( ) );
	}
}
