/*
 * Runs cube queries against the linkedOrders cube through the engine inherited from
 * LinkedQueryTest. It checks edge members, aggregated cells, totals, drills, filters, sorts and
 * the fact table. Helpers add an edge with one binding per level, add SUM bindings of Amount
 * aggregated on chosen levels, execute the query and walk an edge to collect binding values at
 * each position. The expected numbers come from the orders of the shared data mart, for example
 * the grand total 540.5 = 80 + 300 + 160.5.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.data.linkeddatamodel.LinkedQueryTest;

import example.DataMartExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDrillFilter;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.junit.Test;

/**
 * Crosstabs over the linked data set "linkedOrders", as a cube of the same name.
 */
public class PreparedLinkedDataCubeQueryTest extends LinkedQueryTest
{


	/**
	 * An edge of levels bound to the categories of the same names.
	 */
	private static IHierarchyDefinition edge( ICubeQueryDefinition cube, int type, String... levels )
			throws Exception
	{
		// Dimension and hierarchy names derive from the edge type, so each edge gets its own;
		// level and binding names match the category they read.
		IHierarchyDefinition hierarchy = cube.createEdge( type ).createDimension( "dim" + type ).createHierarchy( "h" + type );
		for ( String level : levels )
		{
			hierarchy.createLevel( level );
			cube.addBinding( new Binding( level, new ScriptExpression( "dataSetRow[\"" + level + "\"]" ) ) );
		}
		return hierarchy;
	}

	private static void sum( ICubeQueryDefinition cube, String name, String... levels ) throws Exception
	{
		// Aggregated on the listed levels; with no levels it becomes a grand total over all
		// orders.
		Binding sum = new Binding( name );
		sum.setAggrFunction( "SUM" );
		sum.setExpression( new ScriptExpression( "dataSetRow[\"Amount\"]" ) );
		for ( String level : levels )
			sum.addAggregateOn( level );
		cube.addBinding( sum );
	}

	private ICubeCursor run( ICubeQueryDefinition cube ) throws Exception
	{
		// Each run prepares the definition again with a new app context for the data mart, so a
		// query changed after a run, as with the drill filter, is prepared anew.
		return engine.prepare( cube, DataMartExample.appContext( dataMart, false, null ) ).execute( null )
				.getCubeCursor( );
	}

	/**
	 * For each position of an edge, the values of the bindings.
	 */
	private static List<List<Object>> members( ICubeCursor cursor, EdgeCursor edge, String... bindings )
			throws Exception
	{
		List<List<Object>> members = new ArrayList<List<Object>>( );
		// A binding is read at the current positions of all edges, so callers place the other edge
		// first; the walk leaves this edge after its last position.
		edge.beforeFirst( );
		while ( edge.next( ) )
		{
			List<Object> values = new ArrayList<Object>( );
			for ( String binding : bindings )
				values.add( cursor.getObject( binding ) );
			members.add( values );
		}
		return members;
	}

	private static List<Object> row( Object... values )
	{
		return Arrays.asList( values );
	}

	@Test
	public void cellsHoldTheAggregationsOfTheirMembersWithTotals( ) throws Exception
	{
		ICubeQueryDefinition cube = new CubeQueryDefinition( "linkedOrders" );
		edge( cube, ICubeQueryDefinition.ROW_EDGE, "City" );
		edge( cube, ICubeQueryDefinition.COLUMN_EDGE, "Customer" );
		sum( cube, "sum", "City", "Customer" );
		sum( cube, "cityTotal", "City" );
		sum( cube, "customerTotal", "Customer" );
		sum( cube, "grand" );
		ICubeCursor cursor = run( cube );
		// The ordinate edge list puts the column edge at index 0 even though the row edge was
		// created first.
		List edges = cursor.getOrdinateEdge( );
		EdgeCursor columns = (EdgeCursor) edges.get( 0 );
		EdgeCursor rows = (EdgeCursor) edges.get( 1 );
		// City totals per row: Lyon 80.0, Nice 300.0, Paris 160.5.
		assertEquals( Arrays.asList( row( "Lyon", 80.0 ), row( "Nice", 300.0 ), row( "Paris", 160.5 ) ),
				members( cursor, rows, "City", "cityTotal" ) );
		rows.first( );
		// With rows on Lyon only Bob has a cell value, and Alice and Carol give null; the customer
		// totals and the grand total do not depend on the row position.
		assertEquals( Arrays.asList( row( "Alice", null, 160.5, 540.5 ), row( "Bob", 80.0, 80.0, 540.5 ), row( "Carol", null, 300.0, 540.5 ) ),
				members( cursor, columns, "Customer", "sum", "customerTotal", "grand" ) );
		rows.last( );
		columns.first( );
		// Paris by Alice gives 160.5, the whole Paris total.
		assertEquals( 160.5, cursor.getObject( "sum" ) );
		assertEquals( Collections.emptyList( ), new ArrayList<Object>( cursor.getPageEdge( ) ) );
	}
	@Test
	public void twoLevelsOnAnEdgeNestTheirMembersWithSubTotalsAndDrill( ) throws Exception
	{
		ICubeQueryDefinition cube = new CubeQueryDefinition( "linkedOrders" );
		IHierarchyDefinition dates = cube.createEdge( ICubeQueryDefinition.ROW_EDGE ).createDimension( "date" ).createHierarchy( "date" );
		for ( String part : new String[]{"year", "month"} )
		{
			dates.createLevel( part );
			cube.addBinding( new Binding( part, new ScriptExpression( "dataSetRow[\"OrderDate\"][\"" + part + "\"]" ) ) );
		}
		// Months nest inside years, and yearTotal repeats on each month of its year.
		sum( cube, "sum", "year", "month" );
		sum( cube, "yearTotal", "year" );
		ICubeCursor cursor = run( cube );
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		// 2015 sums 120.5 + 80.0 = 200.5, and 2016 sums 340.0 + 10.0 = 350.0.
		assertEquals( Arrays.asList( row( 2015, 1, 120.5, 200.5 ), row( 2015, 2, 80.0, 200.5 ), row( 2016, 3, 340.0, 350.0 ), row( 2016, 4, 10.0, 350.0 ) ),
				members( cursor, rows, "year", "month", "sum", "yearTotal" ) );

		// 2015 collapsed: its months roll up into it
		IEdgeDrillFilter drill = cube.getEdge( ICubeQueryDefinition.ROW_EDGE ).createDrillFilter( "collapse2015" );
		drill.setTargetHierarchy( dates );
		drill.setTargetLevelName( "year" );
		// The tuple names the year member to collapse, so 2016 keeps its months.
		drill.setTuple( Collections.singletonList( new Object[]{2015} ) );
		// The same definition, now with the drill filter, is prepared and run again.
		cursor = run( cube );
		rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		// The collapsed year is a single member with month null and a sum equal to its year total,
		// 200.5.
		assertEquals( Arrays.asList( row( 2015, null, 200.5 ), row( 2016, 3, 340.0 ), row( 2016, 4, 10.0 ) ),
				members( cursor, rows, "year", "month", "sum" ) );
	}

	@Test
	public void levelAndAggregationFiltersAndSortsChooseAndOrderMembers( ) throws Exception
	{
		ICubeQueryDefinition cube = new CubeQueryDefinition( "linkedOrders" );
		ILevelDefinition city = edge( cube, ICubeQueryDefinition.ROW_EDGE, "City" ).getLevels( ).get( 0 );
		sum( cube, "cityTotal", "City" );
		// A filter on the bound City value drops Nice from the members.
		cube.addFilter( new CubeFilterDefinition( new ConditionalExpression( "data[\"City\"]", IConditionalExpression.OP_NE, "'Nice'" ) ) );
		ICubeCursor cursor = run( cube );
		assertEquals( Arrays.asList( row( "Lyon", 90.0 ), row( "Paris", 160.5 ) ),
				members( cursor, (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 ), "City", "cityTotal" ) );

		cube = new CubeQueryDefinition( "linkedOrders" );
		city = edge( cube, ICubeQueryDefinition.ROW_EDGE, "City" ).getLevels( ).get( 0 );
		sum( cube, "cityTotal", "City" );
		// TOP_N 2 on cityTotal at the city level keeps the two biggest totals, 300.0 and 160.5,
		// and drops Lyon.
		CubeFilterDefinition top = new CubeFilterDefinition( new ConditionalExpression( "data[\"cityTotal\"]", IConditionalExpression.OP_TOP_N, "2" ) );
		top.setTargetLevel( city );
		cube.addFilter( top );
		CubeSortDefinition byTotal = new CubeSortDefinition( );
		byTotal.setExpression( "data[\"cityTotal\"]" );
		byTotal.setTargetLevel( city );
		// The sort on cityTotal is ascending by default, so Paris at 160.5 comes before Nice at
		// 300.0.
		cube.addSort( byTotal );
		cursor = run( cube );
		assertEquals( Arrays.asList( row( "Paris", 160.5 ), row( "Nice", 300.0 ) ),
				members( cursor, (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 ), "City", "cityTotal" ) );
	}

	@Test
	public void theFactTableHasARowForEachCellEvenWithoutOrders( ) throws Exception
	{
		ICubeQueryDefinition cube = new CubeQueryDefinition( "linkedOrders" );
		edge( cube, ICubeQueryDefinition.ROW_EDGE, "City" );
		edge( cube, ICubeQueryDefinition.COLUMN_EDGE, "Customer" );
		sum( cube, "sum", "City", "Customer" );
		// The results are cast to ICubeResults below to reach the fact table.
		ICubeQueryResults results = engine.prepare( cube, DataMartExample.appContext( dataMart, false, null ) ).execute( null );
		// The cube cursor is fetched before the fact table is read. The table has one row per City
		// and Customer pair, 3 x 3 = 9, plus a second row for Paris and Alice, who have two
		// orders. Each row gives city, customer, the cell sum and one order amount, as in 120.5 +
		// 40.0 = 160.5.
		results.getCubeCursor( );
		// the first cell, Lyon and Alice, has no orders
		assertEquals( "[[Lyon, Alice, null, null], [Lyon, Bob, 80.0, 80.0], [Lyon, Carol, null, null], [Nice, Alice, null, null], "
				+ "[Nice, Bob, null, null], [Nice, Carol, 300.0, 300.0], [Paris, Alice, 160.5, 120.5], [Paris, Alice, 160.5, 40.0], "
				+ "[Paris, Bob, null, null], [Paris, Carol, null, null]]",
				Arrays.deepToString( ( (ICubeResults) results ).getFactTable( ).nextPage( ).toArray( ) ) );
	}
}
