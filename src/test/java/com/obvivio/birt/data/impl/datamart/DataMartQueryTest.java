/*
 * Runs table queries against data mart data sets and checks the rows and columns returned. The
 * cases cover plain reads, index-answered and row-by-row filters, sorting, grouping, computed
 * columns, top and bottom N, ACL-limited results, meta queries and replay from a report document.
 * Before each test, the data source "mart" and the data set "martOrders" are defined on the
 * engine. A second mart with a "parts" table and a price index is built on first use and kept in a
 * static field. Each query passes the mart file, an ACL switch and an optional Security through
 * the app context built by DataMartExample.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedQueryTest;

import example.DataMartExample.DataMartDataSet;
import example.DataMartExample.DataMartSource;
import example.DataMartExample;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ComputedColumn;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ExpressionCollection;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.junit.Before;
import org.junit.Test;

/**
 * Table queries on the data mart data set "martOrders", stored in the fixture's data mart as
 * "orders", prepared by the engine as a report prepares them.
 */
public class DataMartQueryTest extends LinkedQueryTest
{

	/**
	 * Runs before every test, so each test starts with "martOrders" bound to the stored "orders"
	 * table.
	 */
	@Before
	public void defineDataMartDataSet( ) throws Exception
	{
		engine.defineDataSource( new DataMartSource( "mart", "persistent" ) );
		engine.defineDataSet( new DataMartDataSet( "martOrders", "mart", "orders", new ScriptDataSetDesign( "ordersSource" ) ) );
	}

	private static QueryDefinition query( String... columns ) throws Exception
	{
		return DataMartExample.query( "martOrders", columns );
	}

	@Test
	public void tableQueryGivesTheStoredRows( ) throws Exception
	{
		// ACLs are off and there is no user, so every stored row comes back.
		Map<String, Object> appContext = DataMartExample.appContext( dataMart, false, null );
		IResultIterator rows = engine.prepare( query( "id", "city" ), appContext ).execute( null ).getResultIterator( );
		assertEquals( "[[1, Paris], [2, Lyon], [3, Paris], [4, Nice], [5, Lyon]]",
				LinkedDataMartFixture.rows( rows, "id", "city" ).toString( ) );
	}

	@Test
	public void indexedFiltersSortsGroupsAndComputedColumnsGiveTheirRows( ) throws Exception
	{
		// Defines "martOrders" again under the same name, this time with a computed column twice =
		// id * 2, for this test's queries.
		DataMartDataSet design = new DataMartDataSet( "martOrders", "mart", "orders", new ScriptDataSetDesign( "ordersSource" ) );
		design.addComputedColumn( new ComputedColumn( "twice", "dataSetRow[\"id\"] * 2", DataType.DOUBLE_TYPE ) );
		engine.defineDataSet( design );
		Map<String, Object> appContext = DataMartExample.appContext( dataMart, false, null );
		// the city filter is answered by the city index, the other one row by row
		QueryDefinition query = query( "id", "city", "twice" );
		// IN Paris, Nice keeps ids 1, 3 and 4; twice < 8 then keeps 1 and 3; the descending sort
		// on twice (6.0, 2.0) puts 3 first.
		query.addFilter( new FilterDefinition( new ConditionalExpression( new ScriptExpression( "row[\"city\"]" ),
				IConditionalExpression.OP_IN,
				new ExpressionCollection( new IBaseExpression[]{new ScriptExpression( "'Paris'" ), new ScriptExpression( "'Nice'" )} ),
				null ) ) );
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"twice\"]", IConditionalExpression.OP_LT, "8" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"twice\"]" );
		sort.setSortDirection( SortDefinition.SORT_DESC );
		query.addSort( sort );
		assertEquals( "[[3, Paris, 6.0], [1, Paris, 2.0]]",
				LinkedDataMartFixture.rows( engine.prepare( query, appContext ).execute( null ).getResultIterator( ), "id", "city", "twice" ).toString( ) );

		// Grouping on city with a COUNT per group gives each row its city's count: Lyon has 2 (ids
		// 2, 5), Nice 1 (id 4) and Paris 2 (ids 1, 3), with groups ordered Lyon, Nice, Paris.
		query = query( "id" );
		GroupDefinition group = new GroupDefinition( "byCity" );
		group.setKeyExpression( "dataSetRow[\"city\"]" );
		query.addGroup( group );
		Binding total = new Binding( "total" );
		total.setAggrFunction( "COUNT" );
		total.addAggregateOn( "byCity" );
		query.addBinding( total );
		assertEquals( "[[2, 2], [5, 2], [4, 1], [1, 2], [3, 2]]",
				LinkedDataMartFixture.rows( engine.prepare( query, appContext ).execute( null ).getResultIterator( ), "id", "total" ).toString( ) );
	}

	/**
	 * Static so the parts archive is written once and shared by every test that calls parts().
	 */
	private static File parts;

	/**
	 * The ids of the rows that the query and the filters of the data mart data set "martParts"
	 * keep. It is stored as "parts" (id, price, stock) in a data mart of its own, with a B-tree
	 * index on price alone; part 3 has no price.
	 */
	private List<List<Object>> parts( QueryDefinition query, IFilterDefinition... filters ) throws Exception
	{
		// Builds the parts archive on the first call only; later calls reuse the file.
		if ( parts == null )
		{
			parts = DataEngineFixture.newFile( );
			ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( parts.getPath( ), "rw" ) );
			// Row positions 0 to 6 hold ids 1 to 7; id 3 has a null price.
			Object[][] rows = { {1, 5.0, 10}, {2, 3.0, 2}, {3, null, 8}, {4, 8.0, 7}, {5, 1.0, 9}, {6, 9.0, 1}, {7, 4.0, 6}};
			LinkedDataMartFixture.store( writer, "parts", new String[]{"id", "price", "stock"},
					new Class<?>[]{Integer.class, Double.class, Integer.class}, rows );
			BTreeIndex prices = new BTreeIndex( 0L, "Index/price/btreeIndex",
					new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ),
							new QueryResultInfo( "DataEngine/DataSets/parts", null, 0 ) ),
					Double.class, new CompareHints( null, null ) );
			// Keys each row position by its price, so the null price of id 3 also goes into the
			// index.
			for ( int row = 0; row < rows.length; row++ )
				prices.put( rows[row][1], row );
			prices.close( );
			writer.finish( );
		}
		// Each call redefines "martParts" with that call's data-set filters, so filters from an
		// earlier call do not carry over.
		DataMartDataSet design = new DataMartDataSet( "martParts", "mart", "parts", new ScriptDataSetDesign( "partsSource" ) );
		for ( IFilterDefinition filter : filters )
			design.addFilter( filter );
		engine.defineDataSet( design );
		IResultIterator rows = engine.prepare( query, DataMartExample.appContext( parts, false, null ) )
				.execute( null )
				.getResultIterator( );
		return LinkedDataMartFixture.rows( rows, "id" );
	}

	private static FilterDefinition filter( String column, int operator, String operand )
	{
		// The operand is passed as expression text, so "2" and "5" are evaluated as numbers.
		return new FilterDefinition( new ConditionalExpression( "row[\"" + column + "\"]", operator, operand ) );
	}

	@Test
	public void anIndexsTopAndBottomRowsLeaveOutRowsWithoutAKey( ) throws Exception
	{
		// The two lowest prices are 1.0 (id 5) and 3.0 (id 2); asking for the top 10 returns only
		// the six priced rows, so id 3 is left out.
		assertEquals( "[[2], [5]]", parts( DataMartExample.query( "martParts", "id" ), filter( "price", IConditionalExpression.OP_BOTTOM_N, "2" ) ).toString( ) );
		assertEquals( "[[1], [2], [4], [5], [6], [7]]", parts( DataMartExample.query( "martParts", "id" ), filter( "price", IConditionalExpression.OP_TOP_N, "10" ) ).toString( ) );
	}

	@Test
	public void anIndexsTopRowsAreTakenAmongTheRowsOtherFiltersKeep( ) throws Exception
	{
		// stock has no index: its filter is evaluated row by row
		assertEquals( "[[1], [4], [7]]",
				parts( DataMartExample.query( "martParts", "id" ), filter( "price", IConditionalExpression.OP_TOP_N, "3" ), filter( "stock", IConditionalExpression.OP_GT, "5" ) ).toString( ) );
	}

	@Test
	public void aQuerysIndexedTopRowsAreTakenAmongTheRowsTheDataSetFiltersKeep( ) throws Exception
	{
		QueryDefinition query = DataMartExample.query( "martParts", "id", "price" );
		query.addFilter( filter( "price", IConditionalExpression.OP_TOP_N, "3" ) );
		// The query-level top three gives the same ids as in the previous test, because the data
		// set's stock filter is applied first.
		assertEquals( "[[1], [4], [7]]", parts( query, filter( "stock", IConditionalExpression.OP_GT, "5" ) ).toString( ) );
	}

	/**
	 * The ACL string becomes the user's Security; a comma in it separates several ACLs, as the
	 * ALL_ACL case shows.
	 */
	private List<List<Object>> rows( String acls, boolean enableACL, QueryDefinition query, String... bindings ) throws Exception
	{
		IResultIterator rows = engine.prepare( query, DataMartExample.appContext( dataMart, enableACL, new Security( acls ) ) )
				.execute( null )
				.getResultIterator( );
		return LinkedDataMartFixture.rows( rows, bindings );
	}

	@Test
	public void aclsLimitTheRowsAndColumnsAUserSees( ) throws Exception
	{
		assertEquals( "[[1, 120.5], [3, 40.0]]", rows( "sales", true, query( "id", "amount" ), "id", "amount" ).toString( ) );
		assertEquals( "[[2, Lyon], [4, Nice], [5, Lyon]]", rows( "hr", true, query( "id", "city" ), "id", "city" ).toString( ) );
		// Asking for a column that HR may not see gives no rows at all, whereas with ACLs off
		// (next line) all five come back.
		assertEquals( 0, rows( "hr", true, query( "id", "amount" ), "id" ).size( ) );
		assertEquals( 5, rows( "hr", false, query( "id", "amount" ), "id" ).size( ) );
		// Adding ALL_ACL to HR's ACLs gives all five rows despite the amount column.
		assertEquals( 5, rows( "hr," + ACLUtil.ALL_ACL, true, query( "id", "amount" ), "id" ).size( ) );
		// a user holding no ACL sees no row, nor a city through the city index
		assertEquals( 0, rows( "", true, query( "id" ), "id" ).size( ) );
		QueryDefinition cities = query( "city" );
		// With distinct values on, cities are listed through the city index; the assertion below
		// shows that path is filtered as well.
		cities.setDistinctValue( true );
		assertEquals( 0, rows( "", true, cities, "city" ).size( ) );
		// the top half of the rows SALES sees, not of all rows
		QueryDefinition top = query( "id" );
		top.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"id\"]", IConditionalExpression.OP_TOP_PERCENT, "50" ) ) );
		// SALES sees ids 1 and 3, and the top half of those two is id 3 alone.
		assertEquals( "[[3]]", rows( "sales", true, top, "id" ).toString( ) );
	}

	@Test
	public void aMetaQueryGivesTheColumnsTheUserMaySee( ) throws Exception
	{
		for ( String acls : new String[]{"sales", "hr"} )
		{
			// the engine binds every column it gives
			DataSetMetaQuery meta = new DataSetMetaQuery( ) {

				// Turns on auto binding so that the meta data lists every column of the data set.
				public boolean needAutoBinding( )
				{
					return true;
				}
			};
			meta.setDataSetName( "martOrders" );
			IResultMetaData columns = engine.prepare( meta, DataMartExample.appContext( dataMart, true, new Security( acls ) ) )
					.execute( null )
					.getResultMetaData( );
			List<String> names = new ArrayList<String>( );
			// Result meta data columns are numbered from 1.
			for ( int i = 1; i <= columns.getColumnCount( ); i++ )
				names.add( columns.getColumnName( i ) );
			// SALES sees the amount column and HR does not; the other four columns are the same
			// for both.
			assertEquals( acls.equals( "sales" ) ? "[id, customer, city, amount, date]" : "[id, customer, city, date]", names.toString( ) );
		}
	}

	@Test
	public void presentationReplaysTheStoredResults( ) throws Exception
	{
		File document = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( document.getPath( ), "rw" ) );
		DataEngine generation = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null, writer );
		generation.defineDataSource( new DataMartSource( "mart", "persistent" ) );
		generation.defineDataSet( new DataMartDataSet( "martOrders", "mart", "orders", new ScriptDataSetDesign( "ordersSource" ) ) );
		IQueryResults results = generation.prepare( query( "id" ), DataMartExample.appContext( dataMart, true, new Security( "sales" ) ) ).execute( null );
		// Runs through the generated rows before the results are closed and the writer finished.
		LinkedDataMartFixture.rows( results.getResultIterator( ) );
		results.close( );
		generation.shutdown( );
		writer.finish( );
		// the rows come from the document, not from the data mart, now empty
		File emptyMart = DataEngineFixture.newFile( );
		// An archive with nothing in it serves as the mart during presentation, so any rows
		// returned must come from the document.
		new ArchiveWriter( new ArchiveFile( emptyMart.getPath( ), "rw" ) ).finish( );
		// a report is shown by the host from the document; a dashboard by the data mart query
		for ( boolean dashboard : new boolean[]{false, true} )
		{
			ArchiveReader reader = new ArchiveReader( new ArchiveFile( document.getPath( ), "r" ) );
			DataEngineContext context = DataEngineFixture.newContext( DataEngineContext.MODE_PRESENTATION, reader, null );
			// Both the non-dashboard and the dashboard path must return the stored rows.
			context.enableDashboardMode( dashboard );
			DataEngine presentation = DataEngine.newDataEngine( context );
			presentation.defineDataSource( new DataMartSource( "mart", "persistent" ) );
			presentation.defineDataSet( new DataMartDataSet( "martOrders", "mart", "orders", new ScriptDataSetDesign( "ordersSource" ) ) );
			QueryDefinition replay = query( "id" );
			// Ties the replayed query to the results stored during generation.
			replay.setQueryResultsID( results.getID( ) );
			// No user is given here, yet only SALES's ids 1 and 3 come back, because those are the
			// stored results.
			IResultIterator rows = presentation.prepare( replay, DataMartExample.appContext( emptyMart, true, null ) ).execute( null ).getResultIterator( );
			assertEquals( "[[1], [3]]", LinkedDataMartFixture.rows( rows, "id" ).toString( ) );
			// The engine is shut down before its archive reader is closed.
			presentation.shutdown( );
			reader.close( );
		}
	}
}
