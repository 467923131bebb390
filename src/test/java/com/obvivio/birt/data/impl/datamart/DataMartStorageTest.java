/*
 * Writes an archive holding two B-tree indexes on the orders columns, a string table of city and
 * an ACL dictionary, then opens it read-only through DataMartStorage. The tests check that data
 * objects are looked up by paths of the form "table|$|column" and that each index operator selects
 * the expected row positions. setUp runs before each test; tearDown closes the storage first and
 * then its archive.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.engine.impl.index.DataSetNumberIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.StringTable;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataMartStorageTest
{

	private static final ClassLoader LOADER = DataMartStorageTest.class.getClassLoader( );

	private File file;
	private DataMartStorage storage;

	/**
	 * A data mart with the ACL dictionary, a B-tree index on orders.city, a number index on
	 * orders.amount and a string table of orders.city.
	 */
	@Before
	public void setUp( ) throws Exception
	{
		file = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
		StreamManager manager = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ),
				new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) );

		// Both indexes share one stream manager rooted at the orders data set; the index type
		// found later is decided by the stream name, since "numberIndex" comes back as a
		// DataSetNumberIndex.
		BTreeIndex city = new BTreeIndex( 1048576L, "Index/city/btreeIndex", manager, String.class, new CompareHints( null, null ) );
		BTreeIndex amount = new BTreeIndex( 0L, "Index/amount/numberIndex", manager, Double.class, new CompareHints( null, null ) );
		// Row positions 0 to 3: Paris 120.5, Lyon 80, Paris 42.25, Nice 300.
		String[] cities = {"Paris", "Lyon", "Paris", "Nice"};
		double[] amounts = {120.5, 80, 42.25, 300};
		for ( int row = 0; row < cities.length; row++ )
		{
			city.put( cities[row], row );
			amount.put( amounts[row], row );
		}
		city.close( );
		amount.close( );

		// The string table holds only Paris and Lyon.
		StringTable table = new StringTable( );
		table.setStreamManager( manager, "city" );
		table.getIndex( "Paris" );
		table.getIndex( "Lyon" );
		table.close( );

		DataEngineFixture.writeACLCollection( writer, "SALES", "HR" );
		writer.finish( );

		storage = new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) );
	}

	@After
	public void tearDown( ) throws Exception
	{
		storage.close( );
		storage.getArchive( ).close( );
	}


	@Test
	public void dictionariesAndIndexesAreFoundByPath( ) throws Exception
	{
		// The ACL dictionary lookup gives null until getArchiveReader has been called; after that
		// call it gives the map.
		assertNull( storage.getDataObject( "ACLCollection", null, LOADER ) );
		storage.getArchiveReader( );
		Map<String, Integer> acls = new HashMap<String, Integer>( );
		acls.put( "SALES", 0 );
		acls.put( "HR", 1 );
		assertEquals( acls, storage.getDataObject( "ACLCollection", null, LOADER ) );

		IDataSetIndex city = (IDataSetIndex) storage.getDataObject( "orders|$|city", String.class, LOADER );
		assertTrue( city instanceof BTreeIndex );
		assertEquals( Arrays.asList( 0, 2 ), DataEngineFixture.rows( city.getKeyIndex( "Paris", IConditionalExpression.OP_EQ ) ) );
		// Nice and Lyon match rows 3 and 1, Rome matches none, and the rows come back in ascending
		// order.
		assertEquals( Arrays.asList( 1, 3 ), DataEngineFixture.rows( city.getKeyIndex( Arrays.asList( "Nice", "Lyon", "Rome" ), IConditionalExpression.OP_IN ) ) );
		// Under string comparison, Nice and Paris fall between "M" and "Q" and Lyon does not.
		assertEquals( Arrays.asList( 0, 2, 3 ), DataEngineFixture.rows( city.getKeyIndex( Arrays.asList( "M", "Q" ), IConditionalExpression.OP_BETWEEN ) ) );
		assertArrayEquals( new Object[]{"Lyon", "Nice", "Paris"}, city.getAllKeyValues( ) );

		assertTrue( storage.getDataObject( "orders|$|amount", Double.class, LOADER ) instanceof DataSetNumberIndex );
		// No index is stored for id, so the lookup gives null.
		assertNull( storage.getDataObject( "orders|$|id", Integer.class, LOADER ) );

		// Only the compressed column gets a string table, so id adds no entry.
		Map<String, StringTable> tables = storage.getStringTable( "orders",
				new ResultClass( Arrays.asList( compressed( "city" ), new ResultFieldMetadata( 2, "id", null, Integer.class, null, false ) ) ) );
		assertEquals( 1, tables.size( ) );
		assertEquals( "Lyon", tables.get( "city" ).getStringValue( tables.get( "city" ).getIndex( "Lyon" ) ) );

		// A second storage over the same archive gets its own unique id.
		DataMartStorage other = new DataMartStorage( storage.getArchive( ) );
		assertFalse( other.getUniqueId( ).equals( storage.getUniqueId( ) ) );
		other.close( );
	}

	private static ResultFieldMetadata compressed( String name )
	{
		ResultFieldMetadata field = new ResultFieldMetadata( 1, name, null, String.class, null, false );
		field.setCompressedColumn( true );
		return field;
	}

	@Test
	public void indexOperatorsSelectTheirRows( ) throws Exception
	{
		storage.getArchiveReader( );
		IDataSetIndex amount = (IDataSetIndex) storage.getDataObject( "orders|$|amount", Double.class, LOADER );
		// bounds of another numeric type compare by value
		assertEquals( Arrays.asList( 0, 1 ), DataEngineFixture.rows( amount.getKeyIndex( Arrays.asList( 50, 130 ), IConditionalExpression.OP_BETWEEN ) ) );
		assertEquals( Arrays.asList( 2 ), DataEngineFixture.rows( amount.getKeyIndex( 80, IConditionalExpression.OP_LT ) ) );
		assertEquals( Arrays.asList( 1, 2 ), DataEngineFixture.rows( amount.getKeyIndex( 80, IConditionalExpression.OP_LE ) ) );
		assertEquals( Arrays.asList( 0, 1, 3 ), DataEngineFixture.rows( amount.getKeyIndex( 80, IConditionalExpression.OP_GE ) ) );
		assertEquals( Arrays.asList( 0, 3 ), DataEngineFixture.rows( amount.getKeyIndex( 80, IConditionalExpression.OP_GT ) ) );
		// The two largest amounts are 300 (row 3) and 120.5 (row 0); the single smallest is 42.25
		// (row 2).
		assertEquals( Arrays.asList( 0, 3 ), DataEngineFixture.rows( amount.getKeyIndex( 2.0, IConditionalExpression.OP_TOP_N ) ) );
		assertEquals( Arrays.asList( 2 ), DataEngineFixture.rows( amount.getKeyIndex( 1, IConditionalExpression.OP_BOTTOM_N ) ) );
		assertEquals( Arrays.asList( 0, 1, 2, 3 ), DataEngineFixture.rows( amount.getAllKeyRows( ) ) );
		assertTrue( amount.supportFilter( 22 ) );
		assertFalse( amount.supportFilter( 13 ) );
	}
}
