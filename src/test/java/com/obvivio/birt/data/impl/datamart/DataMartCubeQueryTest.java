/*
 * Builds one data mart archive holding the cube "sales" and its ACLs, then checks what cube
 * queries and cube meta queries return for each user. The archive is built once, on the first
 * setUp, and kept in a static field for every later test. A separate direct-presentation engine
 * materializes the cube. ACL holders are then saved into the same archive before it is finished.
 * Each test gets a fresh generation-mode engine that maps "martSales" onto the stored cube, inside
 * a Rhino context that is entered in setUp and exited in tearDown.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.CubeMetaQuery;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import example.DataMartExample;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.data.api.cube.CubeMaterializer;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDatasetIterator;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.api.cube.ILevelDefn;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.LevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * Queries on the data mart cube "martSales", stored in the data mart "mart" as "sales": dimension
 * geo (level city), dimension cust (level name), measures amount and qty. Its ACLs: the cube is
 * open to SALES and HR, not GUEST; amount and cust/name are SALES-only; the city Paris is
 * SALES-only, Lyon HR-only.
 */
public class DataMartCubeQueryTest
{

	/**
	 * Static because JUnit creates a new instance for each test; the archive is written on the
	 * first setUp and reused by all tests in the class.
	 */
	private static File dataMart;
	private DataEngine engine;

	/**
	 * Rows of string, double or integer values under the given columns.
	 */
	private static IDatasetIterator rows( final String[] columns, final Object[][] rows )
	{
		// In-memory iterator over the given array; the cursor starts at -1, so the first next()
		// moves it to row 0.
		return new IDatasetIterator( ) {

			private int row = -1;

			public int getFieldIndex( String name )
			{
				// A name not in the columns gives -1.
				return Arrays.asList( columns ).indexOf( name );
			}

			public int getFieldType( String name )
			{
				// The type is read from the first row only, so rows must not be empty and each
				// column must hold one class throughout.
				Object value = rows[0][getFieldIndex( name )];
				// Anything that is neither String nor Double, such as an Integer qty, is reported
				// as INTEGER_TYPE.
				return value instanceof String ? DataType.STRING_TYPE : value instanceof Double ? DataType.DOUBLE_TYPE
						: DataType.INTEGER_TYPE;
			}

			public boolean next( )
			{
				// Pre-increment: with three rows, successive calls give true, true, true, false.
				return ++row < rows.length;
			}

			public Object getValue( int index )
			{
				return rows[row][index];
			}

			public void close( )
			{
			}
		};
	}

	/**
	 * Builds a dimension with one hierarchy of one level, whose key column is named after the
	 * level and which has no attribute columns; each member becomes a one-column row, so geo gets
	 * the rows Paris, Lyon and Nice.
	 */
	private static IDimension dimension( CubeMaterializer cube, String name, String level, Object... members )
			throws Exception
	{
		Object[][] rows = new Object[members.length][];
		for ( int i = 0; i < members.length; i++ )
			rows[i] = new Object[]{members[i]};
		return cube.createDimension( name, cube.createHierarchy( name, name, rows( new String[]{level}, rows ),
				new ILevelDefn[]{new LevelDefinition( level, new String[]{level}, new String[0] )}, new StopSign( ) ) );
	}

	/**
	 * Writes the ACL dictionary, the cube and the cube's ACLs into one archive, and finishes it
	 * only after all three are written.
	 */
	private static File dataMart( ) throws Exception
	{
		File file = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
		// Dictionary order gives the ACL numbers used below: SALES is 0, HR is 1 and GUEST is 2.
		DataEngineFixture.writeACLCollection( writer, "SALES", "HR", "GUEST" );
		// The materializer needs its own engine implementation; it is shut down once the cube is
		// saved.
		DataEngine engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		CubeMaterializer cube = new CubeMaterializer( (DataEngineImpl) engine, "sales" );
		IDimension[] dimensions = {dimension( cube, "geo", "city", "Paris", "Lyon", "Nice" ),
				dimension( cube, "cust", "name", "Alice", "Bob" )};
		// Each dimension is keyed by one level, and each fact row gives city, name and both
		// measures; for example, the Nice fact carries amount 3.0 and qty 4.
		cube.createCube( "sales", new String[][]{ {"city"}, {"name"}}, dimensions,
				rows( new String[]{"city", "name", "amount", "qty"}, new Object[][]{ {"Paris", "Alice", 100.0, 1},
						{"Lyon", "Bob", 20.0, 2}, {"Nice", "Alice", 3.0, 4}} ), new String[]{"amount", "qty"}, new StopSign( ) );
		cube.saveCubeToReportDocument( "sales", writer, new StopSign( ) );
		cube.close( );
		engine.shutdown( );
		// Per the meta test, an empty list restricts nothing beyond the cube's own ACL, so HR
		// still sees qty and geo.
		List<Integer> none = Collections.emptyList( ), sales = Arrays.asList( 0 );
		CubeMetaACLHolder acls = new CubeMetaACLHolder( Arrays.asList( 0, 1 ), "sales" );
		acls.addMeasure( new MeasureACLHolder( sales, "amount" ) );
		acls.addMeasure( new MeasureACLHolder( none, "qty" ) );
		DimensionACLHolder geo = new DimensionACLHolder( none, "geo" );
		LevelACLHolder city = new LevelACLHolder( none, "city" );
		city.addMemberACLHolder( new MemberACLHolder( sales, "Paris" ) );
		city.addMemberACLHolder( new MemberACLHolder( Arrays.asList( 1 ), "Lyon" ) );
		city.addMemberACLHolder( new MemberACLHolder( none, "Nice" ) );
		geo.addLevel( city );
		DimensionACLHolder cust = new DimensionACLHolder( none, "cust" );
		cust.addLevel( new LevelACLHolder( sales, "name" ) );
		acls.addDimension( geo );
		acls.addDimension( cust );
		// Saved through a generation-mode context on the same writer, with the dimensions listed
		// in cube order.
		ACLUtil.saveCubeMetaACLs( acls, Arrays.asList( "geo", "cust" ),
				DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ) );
		writer.finish( );
		return file;
	}

	@Before
	public void setUp( ) throws Exception
	{
		// Builds the archive only on the first test run in this JVM.
		if ( dataMart == null )
			dataMart = dataMart( );
		Context.enter( );
		// a report being generated: the user's ACLs apply and are kept in its document
		engine = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null,
				new ArchiveWriter( new ArchiveFile( DataEngineFixture.newFile( ).getPath( ), "rw" ) ) );
		( (DataEngineImpl) engine ).defineCube( "martSales", "mart", "sales" );
	}

	@After
	public void tearDown( )
	{
		// Shut down before leaving the Rhino context entered in setUp.
		engine.shutdown( );
		Context.exit( );
	}

	/**
	 * SUM binding over measure[measure] aggregated on the given level expressions; with city alone
	 * it gives a city total, and with city and name it gives one cell.
	 */
	private static Binding sum( String name, String measure, String... levels ) throws Exception
	{
		Binding sum = new Binding( name, new ScriptExpression( "measure[\"" + measure + "\"]" ) );
		sum.setAggrFunction( "SUM" );
		for ( String level : levels )
			sum.addAggregateOn( level );
		return sum;
	}

	/**
	 * For each name (rows) and city (columns) the user sees: the city, the city's qty, the cell's
	 * qty, and the city's amount except Nice's.
	 */
	private List<List<Object>> cells( String user ) throws Exception
	{
		// Level references in script form; they serve both as aggregation targets and as the
		// filter subject below.
		String city = "dimension[\"geo\"][\"city\"]", name = "dimension[\"cust\"][\"name\"]";
		ICubeQueryDefinition query = new CubeQueryDefinition( "martSales" );
		// Cities go on the column edge and names on the row edge.
		query.createEdge( ICubeQueryDefinition.COLUMN_EDGE ).createDimension( "geo" ).createHierarchy( "geo" ).createLevel( "city" );
		query.createEdge( ICubeQueryDefinition.ROW_EDGE ).createDimension( "cust" ).createHierarchy( "cust" ).createLevel( "name" );
		query.createMeasure( "amount" );
		query.createMeasure( "qty" );
		query.addBinding( new Binding( "city", new ScriptExpression( city ) ) );
		query.addBinding( sum( "qty", "qty", city ) );
		query.addBinding( sum( "cell", "qty", city, name ) );
		Binding amount = sum( "amount", "amount", city );
		// Excludes Nice from the amount total, so for SALES the Nice cell's amount comes back
		// null.
		amount.setFilter( new ScriptExpression( city + " != \"Nice\"" ) );
		query.addBinding( amount );
		ICubeCursor cursor = run( query, user ).getCubeCursor( );
		// Index 0 is the column edge and 1 the row edge, which is why the loop below walks names
		// outside and cities inside.
		EdgeCursor columns = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 );
		List<List<Object>> cells = new ArrayList<List<Object>>( );
		// The column cursor is rewound for each row; without beforeFirst it would be exhausted
		// after the first row.
		while ( rows.next( ) )
			for ( columns.beforeFirst( ); columns.next( ); )
				cells.add( Arrays.asList( cursor.getObject( "city" ), cursor.getObject( "qty" ), cursor.getObject( "cell" ),
						cursor.getObject( "amount" ) ) );
		return cells;
	}

	private ICubeQueryResults run( ICubeQueryDefinition query, String user ) throws Exception
	{
		// ACL checks are switched on here; a null user passes a null Security, which the meta test
		// shows leaves nothing out.
		return engine.prepare( query, DataMartExample.appContext( dataMart, true, user == null ? null : new Security( user ) ) ).execute( null );
	}

	@Test
	public void cubeQueryGivesTheCellsTheUserMaySee( ) throws Exception
	{
		// Nice's qty 4.0 comes from its single fact row; its amount is null through the binding's
		// filter, while Paris keeps its 100.0.
		assertEquals( "[[Nice, 4.0, 4.0, null], [Paris, 1.0, 1.0, 100.0]]", cells( "SALES" ).toString( ) );
		// HR: amount stays empty despite its harmless filter; the hidden level's rows
		// (Alice, Bob) remain, as BIRT 4.6.0 ignores PreparedCubeQuery.setInAccessibleDimLevels
		assertEquals( "[[Lyon, 2.0, null, null], [Nice, 4.0, null, null], [Lyon, 2.0, null, null], [Nice, 4.0, null, null]]",
				cells( "HR" ).toString( ) );
		// GUEST holds no ACL on the cube, so the results carry no cube cursor at all.
		assertNull( run( new CubeQueryDefinition( "martSales" ), "GUEST" ).getCubeCursor( ) );
	}

	@Test
	public void withoutADocumentTheCallersACLsApply( ) throws Exception
	{
		// Replaces the setUp engine with one that has no document writer; tearDown then shuts down
		// this new one.
		engine.shutdown( );
		engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		( (DataEngineImpl) engine ).defineCube( "martSales", "mart", "sales" );
		assertNull( run( new CubeQueryDefinition( "martSales" ), "GUEST" ).getCubeCursor( ) );
		// The same cells as in generation mode show that the caller's ACLs are applied here too.
		assertEquals( "[[Lyon, 2.0, null, null], [Nice, 4.0, null, null], [Lyon, 2.0, null, null], [Nice, 4.0, null, null]]",
				cells( "HR" ).toString( ) );
	}

	private String meta( String user ) throws Exception
	{
		// Joins four lists into one string: measures, dimensions, members of geo/city, and the
		// levels of cust.
		ICubeMeta meta = ( (ICubeResults) run( new CubeMetaQuery( "martSales" ), user ) ).getMeta( );
		return meta.getMeasureNames( ) + " " + meta.getDimensionNames( ) + " " + meta.getMembers( "geo", "city" ) + " "
				+ meta.getLevelNames( "cust" );
	}

	@Test
	public void metaQueryLeavesOutWhatTheUserMayNotSee( ) throws Exception
	{
		// HR loses amount, Paris and the SALES-only level name, but cust itself stays listed with
		// no levels.
		assertEquals( "[qty] [geo, cust] [Lyon, Nice] []", meta( "HR" ) );
		// the cube itself is closed to GUEST
		assertEquals( "[] [] [] []", meta( "GUEST" ) );
		// without a user's ACLs, nothing is left out
		assertEquals( "[amount, qty] [geo, cust] [Lyon, Nice, Paris] [name]", meta( null ) );
	}
}
