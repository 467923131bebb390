package com.obvivio.birt.data;

import static org.junit.Assert.assertTrue;

import example.DataMartExample;

import it.uniroma3.mat.concise.IntSet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

/**
 * What the tests need of the host: a started platform, and data engines over archives that
 * know the example's data set "orders" (id, city, amount) with four rows.
 */
public class DataEngineFixture
{

	public static final String[] ORDER_COLUMNS = {"id", "city", "amount"};

	private static boolean started;

	/**
	 * Starts the host platform, once per JVM.
	 */
	public static synchronized void startPlatform( ) throws BirtException
	{
		// started is set only after startup returns; if startup throws, it stays false and the
		// next call tries again.
		if ( !started )
			Platform.startup( new PlatformConfig( ) );
		started = true;
	}

	public static File newFile( ) throws IOException
	{
		File file = File.createTempFile( "datamart", ".dat" );
		// Only a free name is wanted, so the empty file is removed and the test starts with no
		// file; deleteOnExit removes whatever the test leaves.
		file.delete( );
		file.deleteOnExit( );
		return file;
	}

	public static DataEngineContext newContext( int mode, IDocArchiveReader reader,
			IDocArchiveWriter writer ) throws BirtException
	{
		startPlatform( );
		return DataEngineContext.newInstance( mode,
				new ScriptContext( ),
				reader,
				writer,
				DataEngineFixture.class.getClassLoader( ) );
	}

	public static DataEngine newEngine( int mode, IDocArchiveReader reader,
			IDocArchiveWriter writer ) throws BirtException
	{
		DataEngine engine = DataEngine.newDataEngine( newContext( mode, reader, writer ) );
		DataMartExample.defineOrders( engine );
		return engine;
	}

	/**
	 * Stores a data mart's ACL dictionary: the id of each name is its position.
	 */
	public static void writeACLCollection( IDocArchiveWriter writer, String... names ) throws IOException
	{
		// The layout is a count followed by each name. Names are written as given, so " sales",
		// "Hr" store ids 0 and 1 under their raw spelling.
		DataOutputStream output = new DataOutputStream( writer.createOutputStream( "/DataEngine/ACLCollection" ) );
		IOUtil.writeInt( output, names.length );
		for ( String name : names )
			IOUtil.writeString( output, name );
		output.close( );
	}

	/**
	 * The row ids of an index look-up, which is always a concise IntSet, in their order.
	 */
	public static List<Integer> rows( IOrderedIntSet set )
	{
		// Fails the test if an index look-up returns any other set type.
		assertTrue( set instanceof IntSet );
		List<Integer> rows = new ArrayList<Integer>( );
		for ( IOrderedIntSetIterator it = set.iterator( ); it.hasNext( ); )
			rows.add( it.next( ) );
		return rows;
	}

	/**
	 * A query that binds every column of "orders" under its own name.
	 */
	public static QueryDefinition ordersQuery( ) throws BirtException
	{
		return DataMartExample.query( "orders", ORDER_COLUMNS );
	}
}
