/*
 * Before the query runs, initializeExecution gets the data source's storage from getStorage, which
 * keeps one per session area, and looks for the data set's result class stream. When that stream
 * is missing, populate runs the referenced data set and writes its rows and result class into the
 * storage. DocumentArea lets the storage live under a prefix of the report document, sharing its
 * streams without owning it.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.TransientDataMartReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveEntry;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.IShutdownListener;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.DataSetStore;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;
import org.mozilla.javascript.Scriptable;

/**
 * A query on a data set of a transient data mart: a data mart built while the report runs, from
 * the data sets its data sets refer to, and kept in the report document under its data source's
 * name. The first query on a data set builds it; later queries, and later views of the
 * document, read it back.
 */
public class PreparedTransientDataMartQuery extends PreparedDataMartDataSourceQuery
{

	public PreparedTransientDataMartQuery( DataEngineImpl dataEngine, IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign, Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		super( dataEngine, queryDefn, dataSetDesign, appContext, contextVisitor );
	}

	protected void initializeExecution( IBaseQueryResults outerResults, Scriptable scope ) throws DataException
	{
		super.initializeExecution( outerResults, scope );
		IDataMartDataSetDesign design = (IDataMartDataSetDesign) dataSetDesign;
		SecuredDataMartStorage storage = getStorage( dataSetDesign.getDataSourceName( ), dataEngine );
		try
		{
			// Opens the storage in update mode with both its reader and writer, so one stream
			// manager can test for existing streams and write new ones.
			DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_UPDATE,
					dataEngine.getContext( ).getScriptContext( ),
					storage.getArchiveReader( ),
					storage.getArchiveWriter( ),
					dataEngine.getContext( ).getClassLoader( ) );
			// Streams sit under DataEngine/DataSets/ plus the data mart data set name, so two data
			// sets of one data mart get separate streams.
			StreamManager manager = new StreamManager( context,
					new QueryResultInfo( "DataEngine/DataSets/" + design.getDataMartDataSetName( ), null, 0 ) );
			// The result class is looked for in the base scope, where populate writes it; when
			// found, an earlier query or run built the data set and it is only read.
			if ( !manager.hasInStream( DataEngineContext.DATASET_META_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.BASE_SCOPE ) )
				populate( design, manager );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Runs the data set the data mart data set refers to, and stores its rows and result class
	 * in the column store.
	 */
	private void populate( IDataMartDataSetDesign design, StreamManager manager ) throws BirtException, IOException
	{
		QueryDefinition query = new QueryDefinition( null, true );
		query.setDataSetName( design.getReferencedDataSet( ).getName( ) );
		IQueryResults results = dataEngine.prepare( query, appContext ).execute( null );
		IResultIterator rows = results.getResultIterator( );
		IResultMetaData meta = rows.getResultMetaData( );
		List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
		// Metadata columns are 1-based; each becomes a field at the same position with its name,
		// label, the Java class of its type and its native type name.
		for ( int i = 1; i <= meta.getColumnCount( ); i++ )
			fields.add( new ResultFieldMetadata( i,
					meta.getColumnName( i ),
					meta.getColumnLabel( i ),
					DataType.getClass( meta.getColumnType( i ) ),
					meta.getColumnNativeTypeName( i ),
					false ) );
		ResultClass resultClass = new ResultClass( fields );
		// The writer stores rows through the same stream manager, so they land under this data
		// set's path.
		IDataSetWriter writer = DataSetStore.createWriter( manager, resultClass, appContext, dataEngine.getSession( ), null );
		TransientDataMartPopulator populator = new TransientDataMartPopulator( rows, resultClass );
		// Rows are saved with indexes counted from 0, in the order the populator returns them,
		// until it returns null.
		int row = 0;
		for ( IResultObject object = populator.next( ); object != null; object = populator.next( ) )
			writer.save( object, row++ );
		// A failure anywhere before the last stream leaves the data set without a result class, so
		// the next query on it runs populate again.
		writer.close( );
		results.close( );
		// the result class marks the data set as built, so it comes last
		OutputStream output = manager.getOutStream( DataEngineContext.DATASET_META_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.BASE_SCOPE );
		resultClass.doSave( output, null, manager.getVersion( ) );
		output.close( );
	}

	/**
	 * The storage of a transient data mart: the area of the report document kept for its data
	 * source, or, with no document, a temporary archive. One per data source and engine.
	 */
	static SecuredDataMartStorage getStorage( String dataSourceName, DataEngineImpl dataEngine ) throws DataException
	{
		// The area is both the session key and the prefix of the storage's streams, so every query
		// on the same data source and engine shares one storage.
		String area = TransientDataMartReader.getArea( dataSourceName );
		SecuredDataMartStorage storage = (SecuredDataMartStorage) dataEngine.getSession( ).get( area );
		if ( storage != null )
			return storage;
		try
		{
			DataEngineContext context = dataEngine.getContext( );
			IArchiveFile archive;
			// Uses the archive of a document being written; else that of a document read through
			// an ArchiveReader; else a new temporary file in the engine's temp directory.
			if ( context.getDocWriter( ) != null )
				archive = new DocumentArea( context.getDocWriter( ).getArchiveFile( ), area );
			else if ( context.getDocReader( ) instanceof ArchiveReader )
				archive = new DocumentArea( ( (ArchiveReader) context.getDocReader( ) ).getArchive( ), area );
			else
				archive = new ArchiveFile( File.createTempFile( "transient", ".dat", new File( context.getTmpdir( ) ) )
						.getPath( ), "rwt" );
			// A transient data mart's storage is always built with security off.
			final SecuredDataMartStorage opened = new SecuredDataMartStorage( archive, false );
			// Asking for the reader before the storage is cached means a failure here leaves
			// nothing in the session.
			opened.getArchiveReader( );
			dataEngine.getSession( ).set( area, opened );
			// At engine shutdown the storage is closed, then its archive; for a document area that
			// close does nothing, while a temporary file is closed. Failures are ignored.
			dataEngine.addShutdownListener( new IShutdownListener( ) {

				public void dataEngineShutdown( )
				{
					try
					{
						opened.close( );
						opened.getArchive( ).close( );
					}
					catch ( Exception e )
					{
					}
				}
			} );
			return opened;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * The streams of a report document under one area, seen as an archive of their own. The
	 * document belongs to its engine: closing the area leaves it open.
	 */
	private static class DocumentArea implements IArchiveFile
	{

		private IArchiveFile document;
		private String area;

		DocumentArea( IArchiveFile document, String area )
		{
			this.document = document;
			this.area = area;
		}

		/**
		 * Joins area and name with one slash: area A with name b or /b both gives A/b.
		 */
		private String path( String name )
		{
			return area + ( name.startsWith( "/" ) ? name : "/" + name );
		}

		public String getName( )
		{
			return document.getName( ) + area;
		}

		/**
		 * Closing the area must not close the shared document.
		 */
		public void close( )
		{
		}

		public void flush( ) throws IOException
		{
			document.flush( );
		}

		public void refresh( ) throws IOException
		{
			document.refresh( );
		}

		public boolean exists( String name )
		{
			return document.exists( path( name ) );
		}

		/**
		 * Cache size belongs to the whole document, so the area leaves it alone; getUsedCache and
		 * getLength likewise report the whole document's figures.
		 */
		public void setCacheSize( long cacheSize )
		{
		}

		public long getUsedCache( )
		{
			return document.getUsedCache( );
		}

		public ArchiveEntry openEntry( String name ) throws IOException
		{
			return document.openEntry( path( name ) );
		}

		/**
		 * The pattern is prefixed with the area and the area is cut from each result: under area
		 * A, entry A/b is listed as /b.
		 */
		public List<String> listEntries( String namePattern )
		{
			List<String> names = new ArrayList<String>( );
			for ( String name : document.listEntries( path( namePattern ) ) )
				names.add( name.substring( area.length( ) ) );
			return names;
		}

		public ArchiveEntry createEntry( String name ) throws IOException
		{
			return document.createEntry( path( name ) );
		}

		public boolean removeEntry( String name ) throws IOException
		{
			return document.removeEntry( path( name ) );
		}

		public Object lockEntry( String name ) throws IOException
		{
			return document.lockEntry( path( name ) );
		}

		public void unlockEntry( Object lock ) throws IOException
		{
			document.unlockEntry( lock );
		}

		public String getSystemId( )
		{
			return document.getSystemId( );
		}

		public String getDependId( )
		{
			return document.getDependId( );
		}

		public void save( ) throws IOException
		{
			document.flush( );
		}

		public long getLength( )
		{
			return document.getLength( );
		}
	}
}
