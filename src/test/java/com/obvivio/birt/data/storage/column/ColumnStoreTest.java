/*
 * Saves the orders query's rows into a report document and checks how they are stored. With the
 * IDataContext entry in the app context they go to the column store; without it they stay in the
 * host format. Both forms must read back the same way. generate writes a new document for each
 * test, inColumnStore asks DataSetStore for a reader over it, and read loads the saved data set,
 * either whole or by row ids. The append test adds rows through an updater between generate and
 * read.
 */
package com.obvivio.birt.data.storage.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obvivio.birt.data.DataEngineFixture;

import it.uniroma3.mat.concise.ConciseIntSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.QueryResults;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.DataSetStore;
import org.eclipse.birt.data.engine.storage.IDataSetUpdater;
import org.junit.Before;
import org.junit.Test;

public class ColumnStoreTest
{

	/**
	 * Its single entry, keyed by the IDataContext class name, is what sends the data set to the
	 * column store. Passing null instead keeps the host format.
	 */
	private static final Map<String, String> DATA_MART = new HashMap<String, String>( );

	static
	{
		DATA_MART.put( "com.obvivio.birt.data.api.IDataContext",
				"com.obvivio.birt.data.api.IDataContext" );
	}

	/**
	 * Finds the saved data set by the ID that generate gives the results.
	 */
	private static final QueryResultInfo ORDERS = new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 );

	private File file;

	@Before
	public void setUp( ) throws Exception
	{
		file = DataEngineFixture.newFile( );
	}

	/**
	 * BIRT saves the rows of the orders query as the data set DataEngine/DataSets/orders.
	 */
	private void generate( Map<String, String> appContext ) throws Exception
	{
		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw" );
		ArchiveWriter writer = new ArchiveWriter( archive );
		DataEngine engine = DataEngineFixture.newEngine( DataEngineContext.MODE_GENERATION, null, writer );
		IQueryResults results = engine.prepare( DataEngineFixture.ordersQuery( ), appContext ).execute( null );
		( (QueryResults) results ).setID( "DataEngine/DataSets/orders" );
		IResultIterator rows = results.getResultIterator( );
		// The loop only advances through the rows, so the full result is read before close.
		while ( rows.next( ) )
		{
		}
		results.close( );
		engine.shutdown( );
		writer.finish( );
	}

	private List<List<Object>> read( IOrderedIntSet rowIds ) throws Exception
	{
		ArchiveReader reader = new ArchiveReader( new ArchiveFile( file.getPath( ), "r" ) );
		DataEngineContext context = DataEngineFixture.newContext( DataEngineContext.MODE_PRESENTATION, reader, null );
		// A null rowIds loads every row. Otherwise only the 0-based positions in the set are
		// loaded, so {1, 3} gives the second and fourth orders.
		IDataSetResultSet rows = RDUtil.newLoad( context.getTmpdir( ), context, ORDERS )
				.loadDataSetData( rowIds, null, null, false, null );
		List<List<Object>> result = new ArrayList<List<Object>>( );
		for ( IResultObject row = rows.next( ); row != null; row = rows.next( ) )
			result.add( Arrays.asList( row.getFieldValue( "id" ), row.getFieldValue( "city" ), row.getFieldValue( "amount" ) ) );
		// The reported row count must equal the number of rows actually read, including when none
		// are read.
		assertEquals( result.size( ), rows.getRowCount( ) );
		rows.close( );
		reader.close( );
		return result;
	}

	private boolean inColumnStore( ) throws Exception
	{
		ArchiveReader reader = new ArchiveReader( new ArchiveFile( file.getPath( ), "r" ) );
		StreamManager manager = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_PRESENTATION, reader, null ),
				ORDERS );
		// An empty result class is enough here, because createReader returns null when the data
		// set is not in the column store.
		boolean found = DataSetStore.createReader( manager, new ResultClass( Collections.emptyList( ) ), false, null ) != null;
		reader.close( );
		return found;
	}

	@Test
	public void aDataMartDataSetIsStoredAndReadByColumn( ) throws Exception
	{
		generate( DATA_MART );
		assertEquals( true, inColumnStore( ) );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1, "Paris", 120.5 ),
				Arrays.asList( (Object) 2, "Lyon", 80.0 ),
				Arrays.asList( (Object) 3, "Paris", null ),
				Arrays.asList( (Object) 4, "Nice", 300.0 ) ), read( null ) );

		ConciseIntSet rowIds = new ConciseIntSet( );
		rowIds.add( 1 );
		rowIds.add( 3 );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 2, "Lyon", 80.0 ), Arrays.asList( (Object) 4, "Nice", 300.0 ) ),
				read( rowIds ) );
		// An empty set of row ids gives no rows, unlike null, which gives all of them.
		assertEquals( Collections.emptyList( ), read( new ConciseIntSet( ) ) );
	}

	@Test
	public void otherDataSetsKeepTheHostFormat( ) throws Exception
	{
		generate( null );
		assertEquals( false, inColumnStore( ) );
		assertEquals( 4, read( null ).size( ) );
	}

	@Test
	public void appendedRowsFollowTheStoredOnes( ) throws Exception
	{
		generate( DATA_MART );
		// Opening with rw+ lets the same archive be read for the stored rows and written for the
		// new ones in MODE_UPDATE.
		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw+" );
		ArchiveWriter writer = new ArchiveWriter( archive );
		StreamManager manager = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_UPDATE,
				new ArchiveReader( archive ),
				writer ), ORDERS );
		IResultClass resultClass = new ResultClass( Arrays.asList( new ResultFieldMetadata( 1, "id", null, Integer.class, null, false ),
				new ResultFieldMetadata( 2, "city", null, String.class, null, false ),
				new ResultFieldMetadata( 3, "amount", null, Double.class, null, false ) ) );
		// The updater receives the same app context as generation, and the test requires it to be
		// non-null.
		IDataSetUpdater updater = DataSetStore.createUpdater( manager, resultClass, DATA_MART, null, null );
		assertNotNull( updater );
		// The second argument counts new rows from 0. The two new rows land after the four stored
		// ones, at positions 4 and 5, and the null city is kept.
		updater.save( new ResultObject( resultClass, new Object[]{5, "Lyon", 10.0} ), 0 );
		updater.save( new ResultObject( resultClass, new Object[]{6, null, 12.5} ), 1 );
		updater.close( );
		writer.finish( );

		List<List<Object>> rows = read( null );
		assertEquals( 6, rows.size( ) );
		assertEquals( Arrays.asList( (Object) 4, "Nice", 300.0 ), rows.get( 3 ) );
		assertEquals( Arrays.asList( (Object) 5, "Lyon", 10.0 ), rows.get( 4 ) );
		assertEquals( Arrays.asList( (Object) 6, null, 12.5 ), rows.get( 5 ) );
		// Appending leaves order 3's stored null Amount unchanged.
		assertNull( read( null ).get( 2 ).get( 2 ) );
	}
}
