/*
 * Feeds rows into the per-column writers and any auxiliary index creators, and finishes the column
 * store on close. The first save initialises the creators once with the result class and the
 * session's shared scope. Each save then writes field i to writer i - 1 and hands the row and its
 * id to every creator. The ResultSetCache overload walks the cache from its start, numbering rows
 * from 0, and returns early when the session's stop sign is set. When it completes, it rewinds the
 * cache to row 0.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IValueWriter;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;

/**
 * Writes a data set into the column store: the value of field i goes to writer i - 1. Each row
 * is also handed to the auxiliary index creators, which the host closes itself.
 */
public class DataSetWriter implements IDataSetWriter
{

	private IValueWriter[] writers;
	private StreamManager streamMgr;
	private IResultClass rsmeta;
	private DataEngineSession dteSession;
	private List<IAuxiliaryIndexCreator> auxiliaryIndexCreators;
	private boolean initialized;

	public DataSetWriter( IValueWriter[] writers, StreamManager manager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexs ) throws DataException
	{
		this.writers = writers;
		this.streamMgr = manager;
		this.rsmeta = resultClass;
		this.dteSession = session;
		this.auxiliaryIndexCreators = auxIndexs;
	}

	public void save( IResultObject object, int rowId ) throws DataException
	{
		if ( !initialized && auxiliaryIndexCreators != null )
		{
			for ( IAuxiliaryIndexCreator creator : auxiliaryIndexCreators )
				creator.initialize( rsmeta, dteSession.getSharedScope( ) );
		}
		// Set even when there are no creators, so initialisation is attempted only on the first
		// save.
		initialized = true;
		for ( int i = 0; i < writers.length; i++ )
			writers[i].write( object.getFieldValue( i + 1 ) );
		if ( auxiliaryIndexCreators != null )
		{
			for ( IAuxiliaryIndexCreator creator : auxiliaryIndexCreators )
				creator.save( object, rowId );
		}
	}

	public void save( ResultSetCache results ) throws DataException
	{
		results.reset( );
		int rowId = 0;
		while ( results.next( ) )
		{
			// A stop returns without rewinding the cache; the rows saved so far stay written.
			if ( dteSession.getStopSign( ).isStopped( ) )
				return;
			save( results.getCurrentResult( ), rowId++ );
		}
		// After the reset, moveTo(0) leaves the cache on its first row for the next reader.
		results.reset( );
		results.moveTo( 0 );
	}

	public void close( ) throws DataException
	{
		for ( int i = 0; i < writers.length; i++ )
			writers[i].close( );
		// Runs after every writer has closed; since ColumnStoreFactory.exists checks only the
		// metadata stream, the store becomes visible only at this point.
		ColumnStoreFactory.saveMetadata( streamMgr, rsmeta );
	}
}
