/*
 * Exercises ACLUtil against a temporary compound archive. Covered are merging and numbering ACL
 * names, saving and loading table column and row ACLs, filtering rows by ACL id, and storing cube,
 * dimension, level and member ACLs. It also checks that the user's ACLs and per-data-set security
 * flags are kept in a report document. Each test writes through the shared ArchiveWriter, then
 * opens the same file for reading, either by reopen or by a SecuredDataMartStorage.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.ResultIterator;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ACLUtilTest
{

	private File file;
	private ArchiveWriter writer;

	@Before
	public void setUp( ) throws Exception
	{
		// The fixture deletes the temp file so the archive is created fresh at that path; the path
		// is deleted when the JVM exits.
		file = DataEngineFixture.newFile( );
		writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
	}

	@After
	public void tearDown( ) throws Exception
	{
		// Runs after every test, including those that already finished the writer through reopen
		// or directly.
		writer.finish( );
	}

	private DataEngineContext reopen( ) throws Exception
	{
		// The writer is finished before the same file is opened with mode r, so the reader works
		// on what was written.
		writer.finish( );
		return DataEngineFixture.newContext( DataEngineContext.MODE_PRESENTATION,
				new ArchiveReader( new ArchiveFile( file.getPath( ), "r" ) ),
				null );
	}

	private static StreamManager manager( DataEngineContext context, String dataSet ) throws Exception
	{
		// Each data set's streams are addressed under DataEngine/DataSets/ followed by its name.
		return new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/" + dataSet, null, 0 ) );
	}


	@Test
	public void tableMetaACLsAreSavedAndLoaded( ) throws Exception
	{
		Map<String, Integer> known = new HashMap<String, Integer>( );
		// Names are split on commas, trimmed and upper-cased. Duplicates stay in the returned list
		// but get a single id each, numbered in first-seen order: SALES 0, HR 1.
		assertEquals( Arrays.asList( "SALES", "HR", "SALES" ), ACLUtil.getMergedACLs( " sales, HR,Sales", known ) );
		assertEquals( Integer.valueOf( 0 ), known.get( "SALES" ) );
		assertEquals( Integer.valueOf( 1 ), known.get( "HR" ) );
		// A second call continues the numbering of the same map, so FINANCE gets 2.
		ACLUtil.getMergedACLs( "finance", known );
		assertEquals( Integer.valueOf( 2 ), known.get( "FINANCE" ) );

		Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>( );
		columns.put( "amount", Arrays.asList( "FINANCE", "SALES" ) );
		columns.put( "city", Collections.<String> emptyList( ) );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		// The data-set-level names (HR) load under DATASET_KEY, and each column's names become ids
		// through known in their given order. So amount [FINANCE, SALES] loads as [2, 0], and
		// city's empty list loads as empty.
		ACLUtil.saveTableMetaACLs( null, new DataOutputStream( bytes ), Arrays.asList( "HR" ), columns, known );
		Map<String, List<Integer>> loaded = ACLUtil.loadTableDataSetColumnACLs( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray( ) ) ) );
		assertEquals( Arrays.asList( 1 ), loaded.get( ACLUtil.DATASET_KEY ) );
		assertEquals( Arrays.asList( 2, 0 ), loaded.get( "amount" ) );
		assertEquals( Collections.emptyList( ), loaded.get( "city" ) );

		// The dictionary is written with raw names. getACLMap returns them trimmed and
		// upper-cased, each keyed to its position: " sales" is SALES 0 and "Hr" is HR 1.
		DataEngineFixture.writeACLCollection( writer, " sales", "Hr" );
		writer.finish( );
		// Each test that uses the storage calls getArchiveReader before any lookup.
		SecuredDataMartStorage storage = new SecuredDataMartStorage( new ArchiveFile( file.getPath( ), "r" ), true );
		storage.getArchiveReader( );
		Map<String, Integer> saved = new HashMap<String, Integer>( );
		saved.put( "SALES", 0 );
		saved.put( "HR", 1 );
		assertEquals( saved, ACLUtil.getACLMap( storage ) );
		storage.close( );
	}

	@Test
	public void rowACLsAreEvaluatedPerRowAndIndexed( ) throws Exception
	{
		// A generation-mode engine writes into the archive, and the orders query is executed to
		// have rows for the row ACL expression.
		DataEngine engine = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null, writer );
		ResultIterator rows = (ResultIterator) engine.prepare( DataEngineFixture.ordersQuery( ) )
				.execute( null )
				.getResultIterator( );
		BaseDataSetDesign design = new BaseDataSetDesign( "orders" );
		// Paris rows get "sales, hr" and every other row gets "hr", so HR applies to all rows.
		design.setRowACL( new ScriptExpression( "row[\"city\"] == 'Paris' ? 'sales, hr' : 'hr'" ) );
		Map<String, Integer> known = new HashMap<String, Integer>( );
		DataEngineContext context = ( (DataEngineImpl) engine ).getContext( );
		// Fills known with an id for each name it meets; the index lookups below use those ids.
		ACLUtil.saveTableRowACLs( ( (DataEngineImpl) engine ).getSession( ),
				rows.getOdiResult( ),
				manager( context, "orders" ),
				context.getScriptContext( ),
				known,
				design );
		rows.close( );
		engine.shutdown( );

		// a data mart stored before the index moved: one list of ids per row
		OutputStream list = manager( context, "legacy" ).getOutStream( DataEngineContext.ROW_SECURITY_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE );
		// The first int is the row count, 3. Then each row gives its id count and its ids: row 0
		// has [5], row 1 has none, row 2 has [6].
		for ( int value : new int[]{3, 1, 5, 0, 1, 6} )
			IOUtil.writeInt( list, value );
		list.close( );
		// ... or the same index in the row security index stream
		BTreeIndex index = new BTreeIndex( 0L, "RowSecurityIndex", manager( context, "indexed" ), Integer.class, new CompareHints( null, null ) );
		// The index form maps an ACL id to a row: id 5 on row 0 and id 6 on row 2. Row 1 gets
		// none, which is the same content as the legacy list.
		index.put( 5, 0 );
		index.put( 6, 2 );
		index.close( );

		DataEngineContext reader = reopen( );
		SecuredDataMartStorage storage = new SecuredDataMartStorage( new ArchiveFile( file.getPath( ), "r" ), true );
		storage.getArchiveReader( );
		// The orders row ACL index is keyed by ACL id. SALES finds only the Paris rows 0 and 2,
		// and HR finds all four rows.
		IDataSetIndex rowIndex = (IDataSetIndex) storage.getDataObject( "orders|$|$$ROW_ACL$$", Integer.class, null );
		assertEquals( Arrays.asList( 0, 2 ), DataEngineFixture.rows( rowIndex.getKeyIndex( known.get( "SALES" ), IConditionalExpression.OP_EQ ) ) );
		assertEquals( Arrays.asList( 0, 1, 2, 3 ), DataEngineFixture.rows( rowIndex.getKeyIndex( known.get( "HR" ), IConditionalExpression.OP_EQ ) ) );
		storage.close( );

		for ( String dataSet : new String[]{"legacy", "indexed"} )
		{
			// Both stored layouts must load to the same three-row ACL list.
			IRowACL rowACLs = ACLUtil.loadTableRowACLs( manager( reader, dataSet ) );
			assertEquals( 3, rowACLs.size( ) );
			assertEquals( Arrays.asList( 5 ), rowACLs.getACLs( 0 ) );
			assertEquals( Collections.emptyList( ), rowACLs.getACLs( 1 ) );
			// a row is kept when it is open or shares an id with the user
			ACLFilter filter = new ACLFilter( rowACLs, Arrays.asList( 5 ) );
			assertTrue( filter.process( null, 0 ) );
			assertTrue( filter.process( null, 1 ) );
			assertFalse( filter.process( null, 2 ) );
			// After setOriginalIndex, the position given to process is first mapped through the
			// list, so position 0 means row 2 and is refused.
			filter.setOriginalIndex( Arrays.asList( 2, 0 ) );
			assertFalse( filter.process( null, 0 ) );
		}
	}

	@Test
	public void cubeMetaACLsAreSavedAndLoaded( ) throws Exception
	{
		// Builds a tree with a cube, one measure, and a dimension holding a level with two members
		// and a level without members.
		CubeMetaACLHolder cube = new CubeMetaACLHolder( Arrays.asList( 1 ), "sales" );
		cube.addMeasure( new MeasureACLHolder( Arrays.asList( 2, 3 ), "amount" ) );
		DimensionACLHolder geo = new DimensionACLHolder( Arrays.asList( 4 ), "geo" );
		LevelACLHolder city = new LevelACLHolder( Collections.<Integer> emptyList( ), "city" );
		city.addMemberACLHolder( new MemberACLHolder( Arrays.asList( 5 ), "Paris" ) );
		city.addMemberACLHolder( new MemberACLHolder( Arrays.asList( 6 ), "Lyon" ) );
		geo.addLevel( city );
		geo.addLevel( new LevelACLHolder( Arrays.asList( 7 ), "country" ) );
		cube.addDimension( geo );
		// Saved through a generation context, then loaded by cube name from the reopened archive,
		// with the names and id lists compared level by level.
		ACLUtil.saveCubeMetaACLs( cube,
				Arrays.asList( "geo" ),
				DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ) );

		CubeMetaACLHolder loaded = ACLUtil.loadCubeMetaACLs( "sales", reopen( ) );
		assertEquals( "sales", loaded.getName( ) );
		assertEquals( Arrays.asList( 1 ), loaded.getACLs( ) );
		assertEquals( "amount", loaded.getMeasures( ).get( 0 ).getName( ) );
		assertEquals( Arrays.asList( 2, 3 ), loaded.getMeasures( ).get( 0 ).getACLs( ) );
		DimensionACLHolder dimension = loaded.getDimensions( ).get( 0 );
		assertEquals( "geo", dimension.getName( ) );
		assertEquals( Arrays.asList( 4 ), dimension.getACLs( ) );
		LevelACLHolder level = dimension.getLevels( ).get( 0 );
		// A level with members reports member ACLs and lists its accessible members in the order
		// they were added.
		assertTrue( level.hasMemberACL( ) );
		assertEquals( Arrays.asList( "Paris", "Lyon" ), new ArrayList<Object>( level.getAccessibleMembers( ) ) );
		assertEquals( Arrays.asList( 6 ), level.getMemberHolders( ).get( 1 ).getACLs( ) );
		// A level without members reports no member ACL but keeps its own ids.
		assertFalse( dimension.getLevels( ).get( 1 ).hasMemberACL( ) );
		assertEquals( Arrays.asList( 7 ), dimension.getLevels( ).get( 1 ).getACLs( ) );
	}

	@Test
	public void theUsersACLsAreKeptInTheDocument( ) throws Exception
	{
		DataEngineContext generation = DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer );
		// Names are upper-cased before they are stored, and __all is stored as ALL_ACL.
		List<String> stored = ACLUtil.populateInDocumentACL( generation, new Security( Arrays.asList( "sales", "__all" ) ) );
		assertEquals( Arrays.asList( "SALES", ACLUtil.ALL_ACL ), stored );
		ACLUtil.saveDataSetSecurityStatusInGeneration( generation, "orders", false );
		// Saving the same flag twice in a row is accepted.
		ACLUtil.saveDataSetSecurityStatusInGeneration( generation, "orders", false );
		ACLUtil.saveDataSetSecurityStatusInGeneration( generation, "sales", true );

		DataEngineContext presentation = reopen( );
		// In presentation mode the list stored at generation is returned, not the new Security's
		// HR.
		assertEquals( stored, ACLUtil.populateInDocumentACL( presentation, new Security( "hr" ) ) );
		// Flags are kept apart by data set name and by the boolean: sales saved with true is not
		// found with false.
		assertTrue( ACLUtil.isDataObjectSecurityEnabledInGeneration( presentation, "orders", false ) );
		assertTrue( ACLUtil.isDataObjectSecurityEnabledInGeneration( presentation, "sales", true ) );
		assertFalse( ACLUtil.isDataObjectSecurityEnabledInGeneration( presentation, "sales", false ) );

		DataEngineContext noDocument = DataEngineFixture.newContext( DataEngineContext.DIRECT_PRESENTATION, null, null );
		// Without a document, the Security's own names come back upper-cased, and a null Security
		// gives null.
		assertEquals( Arrays.asList( "HR" ), ACLUtil.populateInDocumentACL( noDocument, new Security( Arrays.asList( "hr" ) ) ) );
		assertNull( ACLUtil.populateInDocumentACL( noDocument, null ) );
	}
}
