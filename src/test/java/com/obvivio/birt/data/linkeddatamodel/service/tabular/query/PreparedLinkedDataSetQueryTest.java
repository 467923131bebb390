/*
 * Runs queries against a linked data set built over a data mart and checks the rows that come
 * back. Each test uses the design, engine and dataMart fields that this class inherits from
 * LinkedQueryTest. It binds category columns with bound, points the query at the design and runs
 * it with run, then reads the values with rows. The tests cover joins, filters, groups,
 * aggregations, subqueries, stored results, row rules, ACLs, script access to the user's ACLs, a
 * data mart carried in the report document, and outer joins.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import static com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture.rows;
import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityAssignment.SecurityScope;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.api.security.SecurityRuleCondition;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedQueryTest;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition.JoinType;

import example.DataMartExample;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class PreparedLinkedDataSetQueryTest extends LinkedQueryTest
{


	/**
	 * The data set name is set before prepare because the engine finds the data set by that name.
	 * The query is prepared with appContext, which is what carries the data mart, and executed
	 * with a null parent scope.
	 */
	private IResultIterator run( QueryDefinition query, Map<String, Object> appContext ) throws Exception
	{
		query.setDataSetName( design.getName( ) );
		return engine.prepare( query, appContext ).execute( null ).getResultIterator( );
	}

	/**
	 * Makes one binding per category, named after the category and reading the data set column of
	 * the same name; for example, bound( "ID" ) binds ID to dataSetRow["ID"]. Each name is placed
	 * inside the script string as it is, so it must contain no double quote.
	 */
	private static QueryDefinition bound( String... categories ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		for ( String category : categories )
			query.addBinding( new Binding( category, new ScriptExpression( "dataSetRow[\"" + category + "\"]" ) ) );
		return query;
	}

	@Test
	public void linkedDataSetsGiveTheirJoinedRows( ) throws Exception
	{
		// Order 5 has no customer, so with Customer bound the join leaves it out and only four
		// rows come back. Queries in the other tests that bind no Customer also get order 5.
		List<List<Object>> rows = rows( run( bound( "ID", "City", "Customer" ), DataMartExample.appContext( dataMart, false, null ) ),
				"ID",
				"City",
				"Customer" );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1, "Paris", "Alice" ),
				Arrays.asList( (Object) 2, "Lyon", "Bob" ),
				Arrays.asList( (Object) 3, "Paris", "Alice" ),
				Arrays.asList( (Object) 4, "Nice", "Carol" ) ), rows );

		// A QueryDefinition built with true binds every column of the data set by itself, so
		// values can be read by column name without any addBinding. The test expects six columns.
		QueryDefinition auto = new QueryDefinition( true );
		IResultIterator all = run( auto, DataMartExample.appContext( dataMart, false, null ) );
		assertEquals( 6, all.getResultMetaData( ).getColumnCount( ) );
		all.next( );
		assertEquals( 241.0, all.getValue( "Double" ) );
		assertEquals( "Alice", all.getValue( "Customer" ) );

		// without an app context no data mart is read, but the bindings are known
		QueryDefinition ids = bound( "ID" );
		ids.setDataSetName( design.getName( ) );
		// Result metadata counts columns from 1, so getColumnName( 1 ) returns the first and only
		// binding.
		assertEquals( "ID", engine.prepare( ids, null ).execute( null ).getResultMetaData( ).getColumnName( 1 ) );
	}
	/**
	 * Sums Amount. With a group name, the sum restarts for each instance of that group. With null,
	 * it runs over every row that passes the query's filters, as grand does below.
	 */
	private static Binding sum( String name, String group ) throws Exception
	{
		Binding sum = new Binding( name );
		sum.setAggrFunction( "SUM" );
		sum.setExpression( new ScriptExpression( "dataSetRow[\"Amount\"]" ) );
		if ( group != null )
			sum.addAggregateOn( group );
		return sum;
	}

	/**
	 * The key reads the City binding through row, not dataSetRow, so every query that uses this
	 * group must bind City.
	 */
	private static GroupDefinition byCity( )
	{
		GroupDefinition byCity = new GroupDefinition( "byCity" );
		byCity.setKeyExpression( "row[\"City\"]" );
		return byCity;
	}

	@Test
	public void filtersGroupsAggregationsAndSortsShapeTheRows( ) throws Exception
	{
		QueryDefinition query = bound( "City", "Amount" );
		query.addBinding( sum( "total", "byCity" ) );
		query.addBinding( sum( "grand", null ) );
		// share is Amount as a rounded percent of grand: 300 / 540.5 * 100 = 55.5, which rounds to
		// 56. For the Paris rows, 40 gives 7.4, which rounds to 7, and 120.5 gives 22.3, which
		// rounds to 22.
		query.addBinding( new Binding( "share", new ScriptExpression( "Math.round( row[\"Amount\"] / row[\"grand\"] * 100 )" ) ) );
		// This filter acts before aggregation, so Lyon's order of 10 never counts and Lyon's total
		// of 80 fails the group filter. grand is still 300 + 120.5 + 40 + 80 = 540.5, because the
		// group filter does not take Lyon's row out of it.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"Amount\"]", IConditionalExpression.OP_GT, "30" ) ) );
		GroupDefinition byCity = byCity( );
		// cities whose total passes 100, the largest total first
		byCity.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"total\"]", IConditionalExpression.OP_GT, "100" ) ) );
		SortDefinition byTotal = new SortDefinition( );
		byTotal.setExpression( "row[\"total\"]" );
		byTotal.setSortDirection( SortDefinition.SORT_DESC );
		byCity.addSort( byTotal );
		query.addGroup( byCity );
		// This query-level sort orders rows within each group, so the Paris rows come as 40 and
		// then 120.5.
		SortDefinition byAmount = new SortDefinition( );
		byAmount.setExpression( "row[\"Amount\"]" );
		query.addSort( byAmount );
		IResultIterator it = run( query, DataMartExample.appContext( dataMart, false, null ) );
		assertEquals( Arrays.asList( Arrays.asList( (Object) "Nice", 300.0, 300.0, 540.5, 56.0 ),
				Arrays.asList( (Object) "Paris", 40.0, 160.5, 540.5, 7.0 ),
				Arrays.asList( (Object) "Paris", 120.5, 160.5, 540.5, 22.0 ) ), rows( it, "City", "Amount", "total", "grand", "share" ) );

		// a filter after aggregation leaves the totals as they are
		QueryDefinition after = bound( "City", "Amount" );
		after.addBinding( sum( "total", "byCity" ) );
		after.addGroup( byCity( ) );
		// The false argument keeps this filter out of the aggregations. Only the rows for 10 and
		// 40 remain, yet Lyon keeps its total of 90 (80 + 10) and Paris keeps 160.5 (120.5 + 40).
		after.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"Amount\"]", IConditionalExpression.OP_LT, "50" ), false ) );
		assertEquals( Arrays.asList( Arrays.asList( (Object) "Lyon", 10.0, 90.0 ), Arrays.asList( (Object) "Paris", 40.0, 160.5 ) ),
				rows( run( after, DataMartExample.appContext( dataMart, false, null ) ), "City", "Amount", "total" ) );

		QueryDefinition distinct = bound( "City" );
		// Distinct values collapse the five orders into one row per city, and the assertion
		// expects them in the order Lyon, Nice, Paris.
		distinct.setDistinctValue( true );
		assertEquals( Arrays.asList( Arrays.asList( (Object) "Lyon" ), Arrays.asList( (Object) "Nice" ), Arrays.asList( (Object) "Paris" ) ),
				rows( run( distinct, DataMartExample.appContext( dataMart, false, null ) ), "City" ) );
	}

	@Test
	public void aGroupsSubqueryGivesTheGroupsRows( ) throws Exception
	{
		QueryDefinition query = bound( "City" );
		GroupDefinition byCity = byCity( );
		// The subquery names query as its parent and is attached to the city group, so it yields
		// the IDs of one city's orders at a time.
		SubqueryDefinition orders = new SubqueryDefinition( "orders", query );
		orders.addBinding( new Binding( "id", new ScriptExpression( "dataSetRow[\"ID\"]" ) ) );
		byCity.addSubquery( orders );
		query.addGroup( byCity );
		IResultIterator it = run( query, DataMartExample.appContext( dataMart, false, null ) );
		Map<Object, List<List<Object>>> byGroup = new LinkedHashMap<Object, List<List<Object>>>( );
		while ( it.next( ) )
		{
			// A starting level of 0 or 1 marks the first row of a city. The other rows of that
			// city start at a deeper level and are skipped. Passing that row's scope limits the
			// secondary iterator to its city's orders.
			if ( it.getStartingGroupLevel( ) <= 1 )
				byGroup.put( it.getValue( "City" ), rows( it.getSecondaryIterator( "orders", it.getScope( ) ), "id" ) );
		}
		assertEquals( Arrays.asList( Arrays.asList( (Object) 2 ), Arrays.asList( (Object) 5 ) ), byGroup.get( "Lyon" ) );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1 ), Arrays.asList( (Object) 3 ) ), byGroup.get( "Paris" ) );
		assertEquals( 3, byGroup.size( ) );
	}

	@Test
	public void generatedResultsAreReadBackWithoutTheDataMart( ) throws Exception
	{
		// Generation writes the results into a new archive. The results are closed, then the
		// engine is shut down, then the writer is finished, and only after that is the archive
		// opened again to read.
		File document = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( document.getPath( ), "rw" ) );
		DataEngine generation = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null, writer );
		generation.defineDataSet( design );
		QueryDefinition query = bound( "ID", "Customer" );
		query.setDataSetName( design.getName( ) );
		IQueryResults results = generation.prepare( query, DataMartExample.appContext( dataMart, false, null ) ).execute( null );
		List<List<Object>> generated = rows( results.getResultIterator( ), "ID", "Customer" );
		results.close( );
		generation.shutdown( );
		writer.finish( );

		DataEngine presentation = DataEngineFixture.newEngine( DataEngineContext.MODE_PRESENTATION,
				new ArchiveReader( new ArchiveFile( document.getPath( ), "r" ) ),
				null );
		presentation.defineDataSet( design );
		QueryDefinition again = bound( "ID", "Customer" );
		again.setDataSetName( design.getName( ) );
		// Giving the ID of the generated results makes the presentation engine read the rows saved
		// under it. That is why an empty app context, which names no data mart, is enough.
		again.setQueryResultsID( results.getID( ) );
		IResultIterator stored = presentation.prepare( again, new HashMap<String, Object>( ) ).execute( null ).getResultIterator( );
		assertEquals( 4, generated.size( ) );
		assertEquals( generated, rows( stored, "ID", "Customer" ) );
		presentation.shutdown( );
	}

	@Test
	public void rowRulesOfTheSecurityModelKeepTheirRows( ) throws Exception
	{
		// This ROW-scope rule on City holds for every city except Lyon. Because the query binds
		// City, orders 2 and 5, both in Lyon, are dropped.
		design.setSecurityModel( new SecurityModel( Arrays.asList( new SecurityAssignment( SecurityScope.ROW,
				null,
				"City",
				new SecurityRuleCondition( new ScriptExpression( "dataSetRow[\"City\"] != 'Lyon'" ) ) ) ) ) );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1 ), Arrays.asList( (Object) 3 ), Arrays.asList( (Object) 4 ) ),
				rows( run( bound( "ID", "City" ), DataMartExample.appContext( dataMart, false, null ) ), "ID" ) );
	}

	@Test
	public void aclsHideRowsAndColumns( ) throws Exception
	{
		// With the flag true and the single ACL hr, orders 1 and 3 are hidden. Binding Amount
		// gives no rows at all. Adding ACLUtil.ALL_ACL to the comma-separated ACLs brings all five
		// rows back.
		assertEquals( Arrays.asList( Arrays.asList( (Object) 2 ), Arrays.asList( (Object) 4 ), Arrays.asList( (Object) 5 ) ),
				rows( run( bound( "ID", "City" ), DataMartExample.appContext( dataMart, true, new Security( "hr" ) ) ), "ID" ) );
		assertEquals( 0, rows( run( bound( "ID", "Amount" ), DataMartExample.appContext( dataMart, true, new Security( "hr" ) ) ), "ID" ).size( ) );
		assertEquals( 5, rows( run( bound( "ID", "Amount" ), DataMartExample.appContext( dataMart, true, new Security( "hr," + ACLUtil.ALL_ACL ) ) ), "ID" ).size( ) );
	}

	@Test
	public void hasUserACLAsksTheUsersACLs( ) throws Exception
	{
		Map<String, IScriptExpression> computed = LinkedModelFixture.computedCategories( );
		// Navigator is a computed Boolean category whose script asks hasUserACL whether the user
		// holds navigators. The ACLs come from the app context, which the script reaches through
		// reportContext.
		computed.put( "Navigator", new ScriptExpression( "hasUserACL( 'navigators' )", DataType.BOOLEAN_TYPE ) );
		design.setCategoryToComputedColumnMap( computed );
		// the report's scope, where the report engine puts its reportContext
		Context cx = Context.getCurrentContext( );
		Scriptable scope = cx.initStandardObjects( );
		// getAppContext returns whatever appContext the loop stores in the same scope before each
		// run, and that scope is passed to execute as the parent scope.
		cx.evaluateString( scope, "var reportContext = { getAppContext: function( ) { return appContext; } };", "report", 1, null );
		for ( String acls : new String[]{"ground", "ground,navigators"} )
		{
			Map<String, Object> appContext = DataMartExample.appContext( dataMart, false, new Security( acls ) );
			scope.put( "appContext", scope, Context.javaToJS( appContext, scope ) );
			QueryDefinition query = bound( "ID", "Navigator" );
			query.setDataSetName( design.getName( ) );
			IResultIterator it = engine.prepare( query, appContext ).execute( scope ).getResultIterator( );
			// A one-column row prints as a one-item list, so the ground run expects [false] and
			// the ground,navigators run expects [true]. acls is used as the assertion message.
			assertEquals( acls, "[" + acls.contains( "navigators" ) + "]", rows( it, "Navigator" ).get( 0 ).toString( ) );
		}
	}

	@Test
	public void aTransientDataMartIsReadFromTheReportDocument( ) throws Exception
	{
		// the report document holds the data mart built while the report runs
		File document = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( document.getPath( ), "rw" ) );
		ArchiveReader built = new ArchiveReader( new ArchiveFile( dataMart.getPath( ), "r" ) );
		// Copies each stream of the built data mart, byte for byte, into the report document under
		// the prefix that TransientDataMartReader.getArea gives for mart. Each stream is read
		// whole into one array, so its length has to fit in an int.
		for ( String name : built.listAllStreams( ) )
		{
			RAInputStream input = built.getStream( name );
			byte[] bytes = new byte[(int) input.length( )];
			input.readFully( bytes, 0, bytes.length );
			RAOutputStream output = writer.createOutputStream( TransientDataMartReader.getArea( "mart" ) + name );
			output.write( bytes );
			output.close( );
		}
		built.close( );
		// An archive with no streams is named as the app context's data mart, so the expected rows
		// can only come from the streams copied into writer.
		File empty = DataEngineFixture.newFile( );
		new ArchiveWriter( new ArchiveFile( empty.getPath( ), "rw" ) ).finish( );

		DataEngine generation = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null, writer );
		design.setAccessType( "transient" );
		generation.defineDataSet( design );
		QueryDefinition query = bound( "ID", "Customer" );
		query.setDataSetName( design.getName( ) );
		IResultIterator it = generation.prepare( query, DataMartExample.appContext( empty, false, null ) ).execute( null ).getResultIterator( );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1, "Alice" ),
				Arrays.asList( (Object) 2, "Bob" ),
				Arrays.asList( (Object) 3, "Alice" ),
				Arrays.asList( (Object) 4, "Carol" ) ), rows( it, "ID", "Customer" ) );
		// The engine is shut down before writer.finish, so the document is closed last.
		generation.shutdown( );
		writer.finish( );
	}
	@Test
	public void outerJoinsRunningNestedAndRankedAggregations( ) throws Exception
	{
		// A new design that joins with LEFT_OUTER, so orders without a customer are kept. It is
		// defined on the engine before the query runs.
		design = LinkedDataMartFixture.design( "outer", JoinType.LEFT_OUTER );
		engine.defineDataSet( design );
		QueryDefinition query = bound( "ID", "City", "Customer" );
		query.addBinding( sum( "total", "byCity" ) );
		Binding running = sum( "running", "byCity" );
		// RUNNINGSUM restarts for each city. Paris runs 120.5 and then 120.5 + 40 = 160.5, and
		// Nice's single order gives 300.
		running.setAggrFunction( "RUNNINGSUM" );
		query.addBinding( running );
		Binding average = new Binding( "average" );
		average.setAggrFunction( "AVE" );
		// With no group, the average spans the whole result. The expected 183.5 equals (90 + 160.5
		// + 300) / 3, the mean of the three city totals, including Lyon's 90 even though its group
		// is filtered out.
		average.setExpression( new ScriptExpression( "row[\"total\"]" ) );
		query.addBinding( average );
		GroupDefinition byCity = byCity( );
		// TOP_N 2 keeps the two cities with the largest totals, Nice with 300 and Paris with
		// 160.5, and drops Lyon with 90.
		byCity.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"total\"]", IConditionalExpression.OP_TOP_N, "2" ) ) );
		query.addGroup( byCity );
		// order 5 has no customer; Lyon's total is the smallest
		assertEquals( Arrays.asList( Arrays.asList( (Object) 4, "Carol", 300.0, 183.5 ),
				Arrays.asList( (Object) 1, "Alice", 120.5, 183.5 ),
				Arrays.asList( (Object) 3, "Alice", 160.5, 183.5 ) ),
				rows( run( query, DataMartExample.appContext( dataMart, false, null ) ), "ID", "Customer", "running", "average" ) );
		QueryDefinition customers = bound( "ID", "Customer" );
		// Index 4 is the fifth row, where order 5 comes back with a null Customer instead of being
		// dropped as it is in the first test.
		assertEquals( Arrays.asList( (Object) 5, null ),
				rows( run( customers, DataMartExample.appContext( dataMart, false, null ) ), "ID", "Customer" ).get( 4 ) );
	}
}
