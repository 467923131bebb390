/*
 * Stores a data set column by column through BIRT's StreamManager, in the data set's own scope.
 * Writers are made for each field, either fresh, which drops the old streams, or appending after
 * an existing reader. saveMetadata records each column's name and storage type, and readers decode
 * by that type. A fixed-width row holds a one-byte null flag and then the value, so row r starts
 * at r * (width + 1). An object column writes type-tagged values, plus one 8-byte start offset per
 * row in a parallel stream. Readers take their row count from stream length, and seekToEnd
 * refreshes it.
 */
package com.obvivio.birt.data.storage.column;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The column store of a data set: each column is kept in its own stream under the data set's
 * data stream, and the metadata stream names every column with its storage type. Integers,
 * longs and doubles take a fixed width after a null flag; other values are written with their
 * type tag, and their start offsets are kept in a stream under the data set's length stream.
 */
public class ColumnStoreFactory
{

	// stream types of DataEngineContext, read and written in the data set's own scope
	private static final int VALUE_STREAM = DataEngineContext.DATASET_DATA_STREAM;
	private static final int META_STREAM = DataEngineContext.DATASET_META_STREAM;
	private static final int OFFSET_STREAM = DataEngineContext.DATASET_DATA_LEN_STREAM;
	private static final String METADATA_NAME = "ColumnStore";

	public enum StorageType
	{
		/**
		 * Widths count the value bytes only; each fixed-width row adds a flag byte, so an INTEGER
		 * row takes 5 bytes and a LONG or DOUBLE row takes 9.
		 */
		INTEGER( 4 ), LONG( 8 ), DOUBLE( 8 ), OBJECT( 0 );

		/** Bytes of a fixed-width value, 0 where values vary in length */
		private final int width;

		private StorageType( int width )
		{
			this.width = width;
		}

		/**
		 * Only these exact classes match; every other class, null included, is stored as OBJECT.
		 */
		static StorageType of( Class<?> valueClass )
		{
			if ( valueClass == Integer.class )
				return INTEGER;
			if ( valueClass == Long.class )
				return LONG;
			if ( valueClass == Double.class )
				return DOUBLE;
			return OBJECT;
		}
	}

	/**
	 * The stream name of a result class field: its alias where it has one, else its name.
	 */
	public static String getColumnName( IResultClass resultClass, int index ) throws DataException
	{
		// Field indexes start at 1, as in the loops below.
		return resultClass.getFieldAlias( index ) != null ? resultClass.getFieldAlias( index )
				: resultClass.getFieldName( index );
	}

	public static boolean exists( StreamManager manager ) throws DataException
	{
		// Only the metadata stream is checked, so the store counts as present once saveMetadata
		// has run, whatever the column streams hold.
		return manager.hasInStream( META_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, METADATA_NAME );
	}

	public static IColumnStoreMetadata getMetadata( StreamManager manager ) throws DataException
	{
		final Map<String, StorageType> types = new HashMap<String, StorageType>( );
		try
		{
			DataInputStream input = new DataInputStream( manager.getInStream( META_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, METADATA_NAME ) );
			// Layout is a field count, then a column name and a StorageType name for each field;
			// valueOf throws IllegalArgumentException on an unknown type name.
			int count = IOUtil.readInt( input );
			for ( int i = 0; i < count; i++ )
				types.put( IOUtil.readString( input ), StorageType.valueOf( IOUtil.readString( input ) ) );
			input.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return new IColumnStoreMetadata( ) {

			public StorageType getStorageType( String columnName ) throws DataException
			{
				// An unknown column throws instead of returning null.
				if ( !types.containsKey( columnName ) )
					throw new DataException( "Column " + columnName + " is not in the column store." );
				return types.get( columnName );
			}
		};
	}

	/**
	 * Records the storage type of every field of the result class.
	 */
	public static void saveMetadata( StreamManager manager, IResultClass resultClass ) throws DataException
	{
		try
		{
			DataOutputStream output = new DataOutputStream( manager.getOutStream( META_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, METADATA_NAME ) );
			IOUtil.writeInt( output, resultClass.getFieldCount( ) );
			// The same count was written first, so getMetadata reads exactly these pairs back.
			for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
			{
				IOUtil.writeString( output, getColumnName( resultClass, i ) );
				IOUtil.writeString( output, StorageType.of( resultClass.getFieldValueClass( i ) ).name( ) );
			}
			output.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public static IValueReader createReader( StorageType storageType, StreamManager manager,
			String columnName, Class valueClass ) throws DataException
	{
		// valueClass is not used; the storage type alone decides how values are decoded.
		return new ValueReader( storageType, manager, columnName );
	}

	/**
	 * A writer that appends after the reader's last value. It keeps no hold on the reader.
	 */
	public static IValueWriter createWriter( IValueReader reader ) throws DataException
	{
		ValueReader r = (ValueReader) reader;
		// append is true, so the existing streams are kept and new values follow the last row; the
		// reader sees them only after seekToEnd.
		return new ValueWriter( r.type, r.manager, r.columnName, true );
	}

	/**
	 * One new, empty column per field of the result class.
	 */
	public static IValueWriter[] createWriters( StreamManager manager, IResultClass resultClass )
			throws DataException
	{
		IValueWriter[] writers = new IValueWriter[resultClass.getFieldCount( )];
		for ( int i = 1; i <= writers.length; i++ )
		{
			// Writer i - 1 receives field i; append is false, so the column's value and offset
			// streams are dropped first.
			writers[i - 1] = new ValueWriter( StorageType.of( resultClass.getFieldValueClass( i ) ),
					manager,
					getColumnName( resultClass, i ),
					false );
		}
		return writers;
	}

	private static class ValueReader implements IValueReader
	{

		private StorageType type;
		private StreamManager manager;
		private String columnName;
		private RAInputStream values;
		private RAInputStream offsets;
		private int count;

		ValueReader( StorageType type, StreamManager manager, String columnName ) throws DataException
		{
			this.type = type;
			this.manager = manager;
			this.columnName = columnName;
			// Both streams are opened once and kept for random access until close.
			this.values = manager.getInStream( VALUE_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
			if ( type == StorageType.OBJECT )
				this.offsets = manager.getInStream( OFFSET_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
			// Sets count from the current stream length.
			seekToEnd( );
		}

		public int getCount( )
		{
			return count;
		}

		public Object get( int row ) throws DataException
		{
			try
			{
				if ( type == StorageType.OBJECT )
				{
					// Each offset takes 8 bytes, so row 3's start is read at byte 24, and the
					// value stream is moved there before decoding.
					offsets.seek( row * 8L );
					values.seek( offsets.readLong( ) );
					return IOUtil.readObject( new DataInputStream( values ) );
				}
				// The long cast keeps the product from overflowing int; for example, DOUBLE row 10
				// starts at byte 90.
				values.seek( (long) row * ( type.width + 1 ) );
				// A flag byte of 0 marks null, and the value bytes after it are not read.
				if ( values.read( ) == 0 )
					return null;
				switch ( type )
				{
					case INTEGER :
						return Integer.valueOf( values.readInt( ) );
					case LONG :
						return Long.valueOf( values.readLong( ) );
					default :
						// Only DOUBLE can reach this case, since OBJECT returned above.
						return Double.valueOf( Double.longBitsToDouble( values.readLong( ) ) );
				}
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}

		public void seekToEnd( ) throws DataException
		{
			try
			{
				if ( type == StorageType.OBJECT )
				{
					offsets.refresh( );
					// One 8-byte offset per row, so a 96-byte offset stream means 12 rows; object
					// values vary in size, so the value stream's length cannot give the count.
					count = (int) ( offsets.length( ) / 8 );
				}
				else
				{
					values.refresh( );
					// refresh comes first so that bytes appended since opening are counted; for
					// example, a 45-byte INTEGER column holds 9 rows.
					count = (int) ( values.length( ) / ( type.width + 1 ) );
				}
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}

		public void close( ) throws DataException
		{
			try
			{
				if ( values != null )
					values.close( );
				if ( offsets != null )
					offsets.close( );
				// Clearing the fields makes a second close do nothing.
				values = null;
				offsets = null;
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}
	}

	private static class ValueWriter implements IValueWriter
	{

		private StorageType type;
		private RAOutputStream values;
		private RAOutputStream offsets;
		private DataOutputStream output;
		private long start;

		ValueWriter( StorageType type, StreamManager manager, String columnName, boolean append )
				throws DataException
		{
			this.type = type;
			if ( !append )
			{
				// The offset stream is dropped too, even for fixed-width types that never write
				// one.
				manager.dropStream( VALUE_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
				manager.dropStream( OFFSET_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
			}
			try
			{
				values = (RAOutputStream) manager.getOutStream( VALUE_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
				// Writing starts at the end so that an appending writer keeps earlier rows; start
				// is the byte position of the first new value.
				values.seek( values.length( ) );
				start = values.length( );
				if ( type == StorageType.OBJECT )
				{
					offsets = (RAOutputStream) manager.getOutStream( OFFSET_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE, columnName );
					offsets.seek( offsets.length( ) );
				}
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
			output = new DataOutputStream( values );
		}

		public void write( Object value ) throws DataException
		{
			try
			{
				if ( type == StorageType.OBJECT )
				{
					// output.size counts the bytes this writer has written, so start plus it is
					// the absolute position of the next value; appending to a 200-byte stream
					// after 30 new bytes records 230.
					offsets.writeLong( start + output.size( ) );
					IOUtil.writeObject( output, value );
					return;
				}
				output.writeBoolean( value != null );
				// A null still fills a whole slot, written as 0 behind a false flag, so row
				// positions stay fixed.
				Number number = value == null ? Integer.valueOf( 0 ) : (Number) value;
				if ( type == StorageType.INTEGER )
					output.writeInt( number.intValue( ) );
				else if ( type == StorageType.LONG )
					output.writeLong( number.longValue( ) );
				else
					output.writeLong( Double.doubleToLongBits( number.doubleValue( ) ) );
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}

		public void close( ) throws DataException
		{
			try
			{
				// Closing the DataOutputStream also closes the value stream beneath it.
				output.close( );
				if ( offsets != null )
					offsets.close( );
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}
	}
}
