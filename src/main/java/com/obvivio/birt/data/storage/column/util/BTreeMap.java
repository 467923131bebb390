/*
 * Map backed by a disk BTree that lives in a temporary file. The constructor creates the file
 * through the thread's path manager and opens a FileArchiveWriter on it. The tree is stored as one
 * archive stream, named after the map's hash code, and is read and written in 4096-byte blocks.
 * The map registers itself with the thread's close listeners so that close deletes the file. Only
 * size, isEmpty, containsKey, get and put work; the other Map methods throw
 * UnsupportedOperationException. put inserts only absent keys and, for a key already present,
 * returns the stored value unchanged. IO failures in these methods come back as false or null
 * instead of exceptions.
 */
package com.obvivio.birt.data.storage.column.util;

import com.obvivio.birt.data.engine.impl.index.BTreeSerializerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.btree.BTree;
import org.eclipse.birt.core.btree.BTreeFile;
import org.eclipse.birt.core.btree.BTreeOption;
import org.eclipse.birt.core.btree.BTreeSerializer;
import org.eclipse.birt.core.btree.BTreeValues;
import org.eclipse.birt.core.btree.LeafEntry;
import org.eclipse.birt.data.engine.api.DataEngineThreadLocal;
import org.eclipse.birt.data.engine.api.ICloseListener;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.core.security.FileSecurity;

public class BTreeMap<K, V> implements Map<K, V>, ICloseListener
{
	/**
	 * The 13 here is always replaced by the constructor argument before the tree is built.
	 */
	private int cachesize = 13;

	private ValuePairBTree<K, V> btree;

	private BTreeSerializer<K> serializer;

	private Class<K> keyDatatype;

	private Class<V> valueDatatype;

	private File diskFile;

	/**
	 * Applied only for byte[] keys, and only when positive.
	 */
	private int keySize;

	public BTreeMap( int cacheSize, Class<K> keyDataType,
			Class<V> valueDataType, int keySize )
			throws DataException
	{
		this.cachesize = cacheSize;
		this.keyDatatype = keyDataType;
		this.valueDatatype = valueDataType;
		this.keySize = keySize;
		try
		{
			this.createFile( );
			// createFile must run first, because the archive writer is opened on diskFile's path.
			this.btree = createBTree( new BTreeOutputFile( new FileArchiveWriter( diskFile.getAbsolutePath( ) ),
					Integer.toString( this.hashCode( ) ) ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}

		// Registration lets the engine call close on this map, which deletes the temporary file.
		DataEngineThreadLocal.getInstance( )
				.getCloseListener( )
				.add( this );
	}

	private void createFile( ) throws IOException
	{
		String tempFileStr = DataEngineThreadLocal.getInstance( )
				.getPathManager( )
				.getTempFileName( "pmap_", this.hashCode( ), "" );
		// A file is created only when none exists yet.
		if ( diskFile == null )
		{
			diskFile = new File( tempFileStr );
			FileSecurity.createNewFile( diskFile );
		}
	}

	private ValuePairBTree<K, V> createBTree( BTreeOutputFile file )
			throws DataException
	{
		BTreeOption<K, V> option = new BTreeOption<K, V>( );
		option.setCacheSize( cachesize );
		// Each key carries a stored value, duplicates and nulls are configured here, and the tree
		// stays writable.
		option.setHasValue( true );
		option.setAllowDuplicate( false );
		option.setAllowNullKey( true );
		option.setReadOnly( false );
		option.setValueSerializer( BTreeSerializerUtil.createSerializer( valueDatatype ) );
		option.setFile( file );
		// byte[] keys need ByteUtil's serializer and comparator, because arrays have no natural
		// order; every other key type gets its serializer from BTreeSerializerUtil.
		if ( keyDatatype == byte[].class )
		{
			serializer = (BTreeSerializer<K>) ByteUtil.getByteArraySerializer( );
			option.setComparator( ByteUtil.getComparator( ) );
			if ( this.keySize > 0 )
				option.setKeySize( this.keySize );
		}
		else
			serializer = BTreeSerializerUtil.createSerializer( keyDatatype );
		option.setKeySerializer( serializer );
		// Integer values get a fixed 4-byte slot; other value types keep the option's default
		// size.
		if ( valueDatatype == Integer.class )
			option.setValueSize( 4 );

		try
		{
			return new ValuePairBTree<K, V>( option );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public void close( ) throws IOException
	{
		btree.close( );
		if ( diskFile != null )
		{
			// Nulling diskFile means a second close does not try to delete the file again.
			FileSecurity.fileDelete( diskFile );
			diskFile = null;
		}
	}

	public int size( )
	{
		return btree.getTotalKeys( );
	}

	public boolean isEmpty( )
	{
		return btree.getTotalKeys( ) == 0;
	}

	/**
	 * A key counts as present only when a non-null value is found; an IO error is reported as
	 * absent.
	 */
	public boolean containsKey( Object key )
	{
		try
		{
			V v = btree.getValue( (K) key );
			return v == null ? false : true;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	public boolean containsValue( Object value )
	{
		throw new UnsupportedOperationException( );
	}

	public V get( Object key )
	{
		try
		{
			return btree.getValue( (K) key );
		}
		catch ( IOException e )
		{
			// An IO error looks the same as a missing key to the caller.
			return null;
		}
	}

	public V put( K key, V value )
	{
		try
		{
			return btree.put( key, value );
		}
		catch ( IOException e )
		{
			// Returns null both for a new insertion and for an IO error.
			return null;
		}
	}

	public V remove( Object key )
	{
		throw new UnsupportedOperationException( );
	}

	public void putAll( Map t )
	{
		throw new UnsupportedOperationException( );
	}

	public void clear( )
	{
		throw new UnsupportedOperationException( );
	}

	public Set keySet( )
	{
		throw new UnsupportedOperationException( );
	}

	public Collection values( )
	{
		throw new UnsupportedOperationException( );
	}

	public Set entrySet( )
	{
		throw new UnsupportedOperationException( );
	}

	/**
	 * Stores the tree as one archive stream made of 4096-byte blocks. An existing stream is opened
	 * for both reading and writing; otherwise it is created first.
	 */
	private static class BTreeOutputFile implements BTreeFile
	{

		IDocArchiveWriter archive;
		String name;
		RAOutputStream output;
		RAInputStream input;
		int totalBlock;

		BTreeOutputFile( IDocArchiveWriter archive, String name )
				throws IOException
		{
			this.archive = archive;
			this.name = name;
			if ( archive.exists( name ) )
			{
				input = archive.getInputStream( name );
				output = archive.getOutputStream( name );
			}
			else
			{
				output = archive.createOutputStream( name );
				input = archive.getInputStream( name );
			}
			// Rounds the byte length up to whole blocks. For example, 8193 bytes give (8193 +
			// 4095) / 4096 = 3 blocks, and an empty stream gives 0.
			totalBlock = (int) ( ( input.length( ) + 4096L - 1L ) / 4096L );
		}

		public void close( ) throws IOException
		{
			if ( output != null )
				output.close( );
			if ( input != null )
				input.close( );
			archive.finish( );
		}

		/**
		 * Only reserves a block number; the stream grows when writeBlock writes that block.
		 */
		public int allocBlock( ) throws IOException
		{
			return totalBlock++;
		}

		public int getTotalBlock( ) throws IOException
		{
			return totalBlock;
		}

		public Object lock( ) throws IOException
		{
			return archive.lock( name );
		}

		public void readBlock( int blockId, byte[] bytes ) throws IOException
		{
			// The refresh lets the input stream see bytes written through the separate output
			// stream.
			input.refresh( );
			// The long multiplier avoids int overflow. For example, block 600000 begins at byte
			// 2457600000, which is past the int range.
			input.seek( blockId * 4096L );
			input.read( bytes );
		}

		public void unlock( Object lock ) throws IOException
		{
			archive.unlock( lock );
		}

		public void writeBlock( int blockId, byte[] bytes ) throws IOException
		{
			// Writing beyond the known end moves the block count forward to cover the written
			// block.
			if ( blockId >= totalBlock )
				totalBlock = blockId + 1;
			output.seek( blockId * 4096L );
			output.write( bytes );
			// Flushing each block makes it visible to the next readBlock.
			output.flush( );
		}
	}

	@SuppressWarnings( "unchecked" )
	private class ValuePairBTree<K, V> extends BTree<K, V>
	{

		@SuppressWarnings( "unchecked" )
		public ValuePairBTree( BTreeOption option ) throws IOException
		{
			super( option );
		}

		@SuppressWarnings( "unchecked" )
		public V put( K k, V v ) throws IOException
		{
			// The entry found is compared with k below, and only an exact key match is treated as
			// existing.
			LeafEntry<K, V> entries = findEntry( k );
			if ( entries == null )
			{
				// not existing the key-value pair, insert it into btree.
				insertEntry( k, v );
				return null;
			}
			K entryKey = getKey( entries.getKey( ) );
			// different key, insert this pair into btree.
			if ( comparator.compare( k, entryKey ) != 0 )
			{
				insertEntry( k, v );
				return null;
			}
			else
			// same key, keep the stored value and return it
			{
				BTreeValues<V> values = entries.getValues( );
				BTreeValues.Value<V> value = values.getFirstValue( );
				// For a key that is already present, v is not written; the caller gets back the
				// stored value.
				return getValue( value.getValue( ) );
			}
		}
	}

}
