/*
 * Checks BTreeMap, a map backed by a temporary file. It covers lookups, size and containsKey after
 * many puts, removal of the file on close, and byte-array keys matched by their content.
 */
package com.obvivio.birt.data.storage.column.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.DataEngineFixture;

import java.io.File;

import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.DataEngineThreadLocal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BTreeMapTest
{

	private DataEngine engine;

	@Before
	public void setUp( ) throws Exception
	{
		// the map takes its temporary file from the engine of this thread
		engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
	}

	@After
	public void tearDown( )
	{
		engine.shutdown( );
	}

	@Test
	public void entriesBeyondTheCacheStayOnDisk( ) throws Exception
	{
		BTreeMap<String, Integer> map = new BTreeMap<String, Integer>( 13, String.class, Integer.class, 0 );
		// The name is built from the pmap_ prefix and the map's hashCode, so the test can watch
		// the file appear and then disappear.
		File file = new File( DataEngineThreadLocal.getInstance( )
				.getPathManager( )
				.getTempFileName( "pmap_", map.hashCode( ), "" ) );
		assertTrue( map.isEmpty( ) );
		// The keys run from key0 to key19999, each mapped to its number, so key20000 is absent.
		for ( int i = 0; i < 20000; i++ )
			map.put( "key" + i, i );

		assertEquals( 20000, map.size( ) );
		assertEquals( Integer.valueOf( 1234 ), map.get( "key1234" ) );
		assertEquals( Integer.valueOf( 0 ), map.get( "key0" ) );
		assertTrue( map.containsKey( "key19999" ) );
		assertFalse( map.containsKey( "key20000" ) );
		assertNull( map.get( "key20000" ) );
		assertTrue( file.exists( ) );

		// close removes the map's temporary file.
		map.close( );
		assertFalse( file.exists( ) );
	}

	@Test
	public void byteArrayKeysCompareByContent( ) throws Exception
	{
		BTreeMap<byte[], Integer> map = new BTreeMap<byte[], Integer>( 4, byte[].class, Integer.class, 0 );
		// The three arrays all start with byte 1 and must remain separate keys. Lookups use new
		// arrays with equal content, not the stored objects.
		map.put( new byte[]{1, (byte) 200}, 1 );
		map.put( new byte[]{1, 2}, 2 );
		map.put( new byte[]{1}, 3 );

		assertEquals( 3, map.size( ) );
		assertEquals( Integer.valueOf( 1 ), map.get( new byte[]{1, (byte) 200} ) );
		assertEquals( Integer.valueOf( 3 ), map.get( new byte[]{1} ) );
		assertFalse( map.containsKey( new byte[]{2} ) );
		map.close( );
	}
}
