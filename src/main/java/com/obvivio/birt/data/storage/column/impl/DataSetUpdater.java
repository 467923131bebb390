/*
 * Appends rows to a data set already held in the column store. On the first saved row it opens a
 * reader per field, named by alias or else by field name, and seeks each one to its end. It takes
 * the existing row count from the first reader, wraps every reader in a writer and builds a
 * DataSetWriter over those writers; later rows reuse them. New rows are numbered on from the
 * existing count, so the rowId argument does not set their position. close releases the readers
 * and the writer.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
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
import org.eclipse.birt.data.engine.storage.IDataSetUpdater;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;

public class DataSetUpdater implements IDataSetUpdater
{

	private StreamManager streamMgr;
	private IResultClass rsmeta;
	private IValueWriter[] writers;
	private IValueReader[] readers;
	private Map<?,?> appCtx;
	private DataEngineSession dteSession;
	private List<IAuxiliaryIndexCreator> auxiliaryIndexCreators;
	private boolean initialized;
	private IDataSetWriter dataWriter;
	private int rowCount;

	public DataSetUpdater( StreamManager manager, IResultClass resultClass, Map<?,?> appContext,
			DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexs)
	{
		this.streamMgr = manager;
		this.rsmeta = resultClass;
		this.appCtx = appContext;
		this.dteSession = session;
		this.auxiliaryIndexCreators = auxIndexs;
	}
	
	
	/**
	 * Walks the cache from its start and hands each row on with an increasing rowId, though the
	 * per-row save numbers rows from the stored count.
	 */
	public void save(ResultSetCache results) throws DataException {
		
		results.reset( );
		int rowId = 0;
		while ( results.next( ))
		{
			// Checked before each row. When the session is stopped, the method returns without the
			// final reset, leaving the cache where it stopped.
			if(dteSession.getStopSign().isStopped()) {
				return;
			}
			save(results.getCurrentResult( ), rowId++);
		}
		// Leaves the cache rewound to its first row for later readers.
		results.reset( );
		results.moveTo(0);
	
	}
	public void close( ) throws DataException {
		if (readers != null) {
			for( int i = 0; i < readers.length; i++ )
			{
				if(readers[i] != null) {
					readers[i].close( );
					// Nulling each slot makes a repeated close skip readers that are already
					// closed.
					readers[i] = null;
				}
			}
		}
		if(dataWriter != null)
			dataWriter.close();
	}
	
	public void save(IResultObject object, int rowId) throws DataException  
	{
		// Setup happens lazily on the first row, so nothing is opened if no row is ever saved.
		if( !initialized ) {
			IColumnStoreMetadata metadata = ColumnStoreFactory.getMetadata( streamMgr );
			readers = new IValueReader[rsmeta.getFieldCount( )];
			writers = new IValueWriter[rsmeta.getFieldCount( )];
			for ( int i = 1; i <= rsmeta.getFieldCount( ); i++ )
			{
				// The alias is preferred over the field name, as the reader and writer do.
				String fieldName = rsmeta.getFieldAlias( i ) != null ? rsmeta.getFieldAlias( i ) : rsmeta.getFieldName( i );
				
				readers[i - 1] = ColumnStoreFactory.createReader( metadata.getStorageType( fieldName ),
						streamMgr,
						fieldName,
						rsmeta.getFieldValueClass( i ) );
				// Positions each reader after its existing values, so the writer created from it
				// appends instead of overwriting.
				readers[i - 1].seekToEnd( );
			}
			// Only the first reader's count is used, so at least one field is required.
			rowCount = readers[0].getCount( ); 
			for( int i = 0; i < readers.length; i++ )
			{
				writers[i] = ColumnStoreFactory.createWriter( readers[i] );
			}
			dataWriter = new DataSetWriter( writers,streamMgr,rsmeta, appCtx,dteSession,auxiliaryIndexCreators );
			initialized = true;
		}
		
		// For example, if the store already holds 10 rows, the first appended row is saved as row
		// 10 and the next one as row 11.
		dataWriter.save(object,rowCount++);
	}
	
}
