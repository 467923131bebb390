/*
 * Wraps an archive file as data-mart storage: it opens a reader and writer over the archive on
 * first request, and registers a unique id with the linked data model cache server on construction
 * and deregisters it on close. getDataObject loads either a string dictionary or one of three
 * index kinds from reader streams and caches each result by path behind a SoftReference, so the
 * garbage collector may drop it and a later call reloads it. getDataObject and getStringTable use
 * the reader field directly, so getArchiveReader must run first; until then getDataObject returns
 * null.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.engine.impl.index.DataSetNumberIndex;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StringTable;
import org.eclipse.birt.data.engine.impl.index.DataSetInMemoryStringIndex;
import org.eclipse.birt.data.engine.odi.IResultClass;

public class DataMartStorage implements IDataMartStorage
{
	/** Counter used to generate the unique id of each DataMartStorage */
	private static int storageId = 0;
	
	/** datamart.dat */
	private IArchiveFile archiveFile;

	/** reader to read datamart files */
	private IDocArchiveReader reader = null;
	
	/** writer to write datamart. Todo: is DataMartStorage only for read? */
	private IDocArchiveWriter writer = null;

	/** Loaded data objects by path; values are string dictionaries or indexes, usually held by SoftReference */
	private Map dataObjectMap;

	/** Unique name for data engine */
	private String uniqueId;
	
	public DataMartStorage( IArchiveFile archiveFile ) throws DataException
	{
		try
		{
			this.archiveFile = archiveFile;
			this.dataObjectMap = new Hashtable();
			
			// The counter is static, so the lock is on the class; without it two constructors
			// running at once could read the same value and register the same id. The first
			// storage gets "0", the next "1".
			synchronized( DataMartStorage.class )
			{
				this.uniqueId = String.valueOf(( storageId++ ));
				LinkedDataModelCacheServer.getInstance( ).register( this.uniqueId );
			}
		}
		catch ( Exception e )
		{
			throw new DataException(e.getLocalizedMessage( ), e);
		}
	}

	public void close( ) throws DataException
	{
		if ( archiveFile != null )
		{
			try 
			{
				// The reader is closed before the writer is finished; both fields are then cleared
				// so later getArchiveReader or getArchiveWriter calls open new ones.
				if ( reader != null )
				{
					reader.close();
				}
				if ( writer != null )
				{
					writer.finish();
				}
				reader = null;
				writer = null;
				
				LinkedDataModelCacheServer.getInstance().deregister(this.uniqueId);
			}
			catch ( Exception e ) 
			{
				throw new DataException(e.getLocalizedMessage(), e);
			}
		}
	}

	public IArchiveFile getArchive( )
	{
		return this.archiveFile;
	}

	public IDocArchiveReader getArchiveReader( )
	{
		if ( this.reader == null )
		{
			try 
			{
				this.reader = new ArchiveReader(this.archiveFile);
			}
			catch (IOException e) 
			{
				// Nothing is cached on failure, so the next call tries to open the reader again.
				return null;
			}
		}
		return this.reader;
	}

	public IDocArchiveWriter getArchiveWriter( )
	{
		if ( this.writer == null )
		{
			try 
			{
				this.writer = new ArchiveWriter(this.archiveFile);
			}
			catch (Exception e) 
			{
				return null;
			}
		}
		return this.writer;
	}

	public Object getDataObject( String path, Class keyDataType, ClassLoader classLoader ) throws DataException
	{
		// This check runs without the lock; only the Hashtable's own calls are synchronized. A
		// SoftReference whose value was collected falls through and the object is reloaded.
		if ( dataObjectMap.containsKey( path ) )
		{
			Object o = dataObjectMap.get( path );
			if ( !( o instanceof SoftReference ) )
				return dataObjectMap.get( path );
			Object cached = ( (SoftReference) o ).get( );
			if( cached != null )
				return cached;
		}
		
		// The reader is not opened here; without an earlier getArchiveReader call every lookup
		// returns null.
		if ( reader == null )
			return null;
		
		try
		{
			synchronized ( dataObjectMap )
			{
				// Checked again under the lock so two threads that both missed do not both load
				// the same path.
				if ( dataObjectMap.containsKey( path ) )
				{
					Object o = dataObjectMap.get( path );
					if ( !( o instanceof SoftReference ) )
						return dataObjectMap.get( path );
					Object cached = ( (SoftReference) o ).get( );
					if( cached != null )
						return cached;
				}
				
				String prefix = "/DataEngine/" + path;
				
				// read string dictionary in datamart
				if ( reader.exists( prefix ) )
				{
					// The stream holds a count followed by that many strings, and each string maps
					// to its position. For count 3 with "a", "b", "c" the map is a=0, b=1, c=2; a
					// repeated string keeps its last position.
					Map<String, Integer> result = new HashMap<String, Integer>( );
					DataInputStream stream = new DataInputStream( reader.getStream( prefix ) );
					int count = IOUtil.readInt( stream );
					for( int i=0; i<count; i++ )
					{
						result.put( IOUtil.readString( stream ), i );
					}
					stream.close( );
					dataObjectMap.put( path, new SoftReference( result ) );
					return result;
				}
				else
				{
					// Find indexes created for a property, there are two cases: index for detail
					// rows and index for aggregation rows
					// InMemory IOdiIndex will be used for detail rows and BTree for aggregation rows
					String[] dsNameColName = path.split( "\\Q|$|\\E" );
					// The path is split on the literal "|$|". For "orders|$|city" the prefix
					// becomes "/DataEngine/DataSets/orders/Index/city/". A path with any other
					// number of parts returns null.
					if( dsNameColName.length == 2 )
					{
						prefix = "/DataEngine/DataSets/"
							+ dsNameColName[0]
							+ "/Index/"
							+ dsNameColName[1]
							+ "/";
						// test if index is exists
						if( reader.listStreams( prefix ).isEmpty( ) )
							return null; // not exist
						
						// InMemory Index
						if ( reader.exists( prefix + "index" ) && reader.exists( prefix + "value" ) )
						{
							// The in-memory index needs both the index and value streams, and it
							// is tested before the number and B-tree kinds, so it wins when
							// several are present.
							DataSetInMemoryStringIndex result = new DataSetInMemoryStringIndex(
									reader.getInputStream( prefix + "index" ),
									reader.getInputStream( prefix + "value" ) );
							dataObjectMap.put( path, new SoftReference( result ) );
							return result;
						}
						// Indexes contain numbers
						else if ( reader.exists( prefix + "numberIndex" ) )
						{
							DataSetNumberIndex result;
							result = new DataSetNumberIndex(  reader.getInputStream( prefix + "numberIndex" ) );
							
							dataObjectMap.put( path, new SoftReference( result ) );
							return result;
						}
						else if( reader.exists( prefix + "btreeIndex" ) )// Aggregation index
						{
							// The version comes from the versioning stream's map under
							// "DataEngine/DataSets/" plus the data set name. It stays 0 when the
							// stream, the map or the entry is missing, and it is passed to the
							// B-tree index.
							int version = 0;
							String versionStreamPath = DataEngineContext.getPath( null,
									null,
									DataEngineContext.QUERY_ID_BASED_VERSIONING_STREAM );
							if ( reader.exists( versionStreamPath ) )
							{
								DataInputStream is = new DataInputStream( reader.getStream( versionStreamPath ) );
								Map m = IOUtil.readMap( is );
								is.close( );
								Object o = null;
								if( m != null )
									o = m.get( "DataEngine/DataSets/" + dsNameColName[0] );
								version = o==null ? 0 : ((Integer) o).intValue( );
							}
							else
								version = 0;
							BTreeIndex result = new BTreeIndex( prefix + "btreeIndex",
									reader,
									keyDataType,
									classLoader,
									version );
							dataObjectMap.put( path, new SoftReference( result ) );
							return result;
						}
					}
				}
			}
		}
		catch ( IOException e )
		{
			throw new DataException(e.getLocalizedMessage(), e);
		}
		
		// Reached when the folder has streams but none of the three index kinds matched.
		return null;
	}

	public Map<String, StringTable> getStringTable( String dataSetName, IResultClass rclass ) throws DataException
	{
		Map<String, StringTable> result = new HashMap<String, StringTable>( );
		
		for ( int i = 0; i < rclass.getFieldCount( ); i++ )
		{
			// Field positions are 1-based. Only String columns marked as compressed get a string
			// table, keyed by field name.
			if ( rclass.getFieldMetaData( i + 1 ).getDataType( ) == String.class
					&& rclass.isCompressedColumn( i + 1 ) )
			{
				try
				{
					InputStream inputStream = this.reader.getInputStream( "/DataEngine/DataSets/"
							+ dataSetName
							+ "/StringTable/"
							+ rclass.getFieldName( i + 1 ) );
	
					// A missing stream (null) or a FileNotFoundException skips that column, but
					// any other IOException fails the whole call.
					if ( inputStream != null )
					{
						StringTable stringTable = new StringTable( );
						stringTable.loadFrom( inputStream );
						inputStream.close( );
						result.put( rclass.getFieldName( i + 1 ), stringTable );
					}
				}
				catch ( FileNotFoundException fe )
				{
					// Continue loading other string tables
					continue;
				}
				catch ( IOException e )
				{
					throw new DataException(e.getLocalizedMessage(), e);
				}
			}
		}
		
		return result;
	}

	public String getUniqueId( ) throws DataException
	{
		return this.uniqueId;
	}

	
}
