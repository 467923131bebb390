package com.obvivio.birt.data.engine.impl.index;

import it.uniroma3.mat.concise.ConciseIntSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.btree.BTree;
import org.eclipse.birt.core.btree.BTreeConstants;
import org.eclipse.birt.core.btree.BTreeCursor;
import org.eclipse.birt.core.btree.BTreeOption;
import org.eclipse.birt.core.btree.RAMBTreeFile;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.CompareHintsComparator;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IIndexSerializer;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;

/**
 * An index from column values to the ids of the rows holding them, kept in one stream as the
 * blocks of a B-tree. A writer puts key and row pairs and stores the tree on close; a reader
 * answers look-ups, every one as an ordered set of row ids.
 */
public class BTreeIndex implements IIndexSerializer, IDataSetIndex
{

	/**
	 * Matches the B-tree's own block size, so close() copies whole blocks.
	 */
	private static final int BLOCK_SIZE = BTreeConstants.BLOCK_SIZE;

	/** Stands for an open end of a key range */
	private static final Object NONE = new Object( );

	private Class keyType;
	private Comparator<Object> comparator;
	/**
	 * The tree's blocks live in memory. A stored index is read into it whole, and close() writes
	 * it out.
	 */
	private RAMBTreeFile file = new RAMBTreeFile( );
	private BTree<Object, Integer> btree;
	/** Tree nodes kept deserialized; the host's default, below which its trees lose keys */
	private int cacheSize = 13;

	private StreamManager manager;
	private String streamName;

	/**
	 * Starts a new index that close() stores under streamName. Up to memoryBufferSize bytes of
	 * tree nodes, and never fewer nodes than the host's default, are kept deserialized while it
	 * is built.
	 */
	public BTreeIndex( long memoryBufferSize, String streamName, StreamManager manager,
			Class keyType, CompareHints compareHints ) throws DataException
	{
		this.manager = manager;
		this.streamName = streamName;
		this.keyType = keyType;
		this.comparator = new CompareHintsComparator<Object>( compareHints );
		// Nodes kept equal the buffer's bytes divided by BLOCK_SIZE, never below 13. A buffer of
		// 100 blocks keeps 100 nodes; one of 5 blocks still keeps 13.
		this.cacheSize = (int) Math.max( cacheSize, memoryBufferSize / BLOCK_SIZE );
		// The tree is built now so put() can insert at once. A stored index builds its tree on the
		// first look-up instead.
		tree( );
	}

	/**
	 * Opens a stored index. Keys compare without a collator until setCompareHints gives one.
	 */
	public BTreeIndex( String streamPath, IDocArchiveReader reader, Class keyType,
			ClassLoader classLoader, int version ) throws IOException
	{
		this( reader.getInputStream( streamPath ), keyType );
	}

	/**
	 * Opens an index stored in the given stream.
	 */
	public BTreeIndex( InputStream stream, Class keyType ) throws IOException
	{
		this.keyType = keyType;
		this.comparator = new CompareHintsComparator<Object>( new CompareHints( null, null ) );
		// The whole stream is read into memory and closed here, so the index keeps no reader open.
		file.read( stream );
		stream.close( );
	}

	/**
	 * The stored tree is reopened with the new ordering on the next look-up.
	 */
	public void setCompareHints( CompareHints compareHints ) throws DataException
	{
		this.comparator = new CompareHintsComparator<Object>( compareHints );
		try
		{
			// The open tree holds the old comparator. Closing it and setting it to null makes
			// tree() build a new one with the new hints.
			if ( btree != null )
				btree.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		btree = null;
	}

	private BTree<Object, Integer> tree( ) throws DataException
	{
		if ( btree != null )
			return btree;
		BTreeOption<Object, Integer> option = new BTreeOption<Object, Integer>( );
		// Without a StreamManager the index was opened from a stream, so it is only read.
		option.setReadOnly( manager == null );
		option.setHasValue( true );
		// Many rows can share a value, and rows with a null value keep a null key.
		option.setAllowDuplicate( true );
		option.setAllowNullKey( true );
		option.setKeySerializer( BTreeSerializerUtil.createSerializer( keyType ) );
		option.setValueSerializer( BTreeSerializerUtil.createSerializer( Integer.class ) );
		// Each value is one row id, stored as a 4-byte int.
		option.setValueSize( 4 );
		option.setComparator( comparator );
		option.setCacheSize( cacheSize );
		// the file outlives the tree: close() copies it into the stream after the tree is closed
		option.setFile( file, true );
		try
		{
			btree = new BTree<Object, Integer>( option );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return btree;
	}

	public Object put( Object key, Object rowId ) throws DataException
	{
		try
		{
			// The key is converted to keyType so it compares like the stored keys. rowId must be
			// an Integer, and the method always returns null.
			tree( ).insert( toKey( key ), (Integer) rowId );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return null;
	}

	public void close( ) throws DataException
	{
		try
		{
			// The tree is closed first so its nodes reach the file; then the file is copied out
			// block by block. Only an index made with a StreamManager can be closed this way.
			tree( ).close( );
			RAOutputStream output = manager.getOutStream( streamName );
			byte[] block = new byte[BLOCK_SIZE];
			// Every block is copied whole: 3 blocks write 3 × BLOCK_SIZE bytes.
			for ( int i = 0; i < file.getTotalBlock( ); i++ )
			{
				file.readBlock( i, block );
				output.write( block );
			}
			output.close( );
			file.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public boolean supportFilter( int operator )
	{
		// These are exactly the operators getKeyIndex handles; any other operator throws there.
		switch ( operator )
		{
			case IConditionalExpression.OP_EQ :
			case IConditionalExpression.OP_LT :
			case IConditionalExpression.OP_LE :
			case IConditionalExpression.OP_GE :
			case IConditionalExpression.OP_GT :
			case IConditionalExpression.OP_BETWEEN :
			case IConditionalExpression.OP_TOP_N :
			case IConditionalExpression.OP_BOTTOM_N :
			case IConditionalExpression.OP_IN :
				return true;
		}
		return false;
	}

	/**
	 * IN takes a list of values, BETWEEN a list of two bounds, TOP_N and BOTTOM_N the number of
	 * rows; the other operators one value.
	 */
	public IOrderedIntSet getKeyIndex( Object value, int operator ) throws DataException
	{
		ConciseIntSet rows = new ConciseIntSet( );
		switch ( operator )
		{
			case IConditionalExpression.OP_EQ :
				addRows( rows, value );
				break;
			case IConditionalExpression.OP_LT :
				// LT and LE both leave the low end open; they differ only in whether the high end
				// is included.
				addRows( rows, NONE, false, toKey( value ), false );
				break;
			case IConditionalExpression.OP_LE :
				addRows( rows, NONE, false, toKey( value ), true );
				break;
			case IConditionalExpression.OP_GE :
				addRows( rows, toKey( value ), true, NONE, false );
				break;
			case IConditionalExpression.OP_GT :
				addRows( rows, toKey( value ), false, NONE, false );
				break;
			case IConditionalExpression.OP_BETWEEN :
				// Both bounds are included: [10, 20] takes keys 10 through 20. A low bound above
				// the high one gives no rows.
				List<?> bounds = (List<?>) value;
				addRows( rows, toKey( bounds.get( 0 ) ), true, toKey( bounds.get( 1 ) ), true );
				break;
			case IConditionalExpression.OP_TOP_N :
			case IConditionalExpression.OP_BOTTOM_N :
				// N may be any value DataTypeUtil turns into an Integer, such as "3".
				addFirstRows( rows, operator == IConditionalExpression.OP_TOP_N, convert( value, Integer.class ) );
				break;
			case IConditionalExpression.OP_IN :
				// Adds the rows of every listed value; a row found twice is kept once in the set.
				for ( Object v : (List<?>) value )
					addRows( rows, v );
				break;
			default :
				throw new DataException( "Operator " + operator + " is not supported by the index." );
		}
		return rows;
	}

	public Object[] getAllKeyValues( ) throws DataException
	{
		List<Object> keys = new ArrayList<Object>( );
		try
		{
			// Keys come in the tree's order, and a stored null key is among them.
			BTreeCursor<Object, Integer> cursor = tree( ).createCursor( );
			while ( cursor.next( ) )
				keys.add( cursor.getKey( ) );
			cursor.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return keys.toArray( );
	}

	public IOrderedIntSet getAllKeyRows( ) throws DataException
	{
		ConciseIntSet rows = new ConciseIntSet( );
		// With both ends open no key is compared, so rows with a null key are included too.
		addRows( rows, NONE, false, NONE, false );
		return rows;
	}

	private void addRows( ConciseIntSet rows, Object value ) throws DataException
	{
		try
		{
			Collection<Integer> found = tree( ).getValues( toKey( value ) );
			// An absent key gives null, which adds no rows.
			if ( found != null )
			{
				for ( Integer row : found )
					rows.add( row.intValue( ) );
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Adds the rows of every key from low to high, in key order; NONE leaves that end open.
	 */
	private void addRows( ConciseIntSet rows, Object low, boolean lowInclusive, Object high,
			boolean highInclusive ) throws DataException
	{
		try
		{
			BTreeCursor<Object, Integer> cursor = tree( ).createCursor( );
			while ( cursor.next( ) )
			{
				Object key = cursor.getKey( );
				if ( low != NONE )
				{
					// Keys come in ascending order: a key below low is skipped, and the first key
					// above high ends the scan.
					int c = comparator.compare( key, low );
					if ( c < 0 || ( c == 0 && !lowInclusive ) )
						continue;
				}
				if ( high != NONE )
				{
					int c = comparator.compare( key, high );
					if ( c > 0 || ( c == 0 && !highInclusive ) )
						break;
				}
				for ( Integer row : cursor.getValues( ) )
					rows.add( row.intValue( ) );
			}
			cursor.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Adds the rows of the highest (or lowest) keys until count rows are taken; rows whose key is
	 * null are not counted, as a full scan leaves them out.
	 */
	private void addFirstRows( ConciseIntSet rows, boolean highest, int count ) throws DataException
	{
		try
		{
			BTreeCursor<Object, Integer> cursor = tree( ).createCursor( );
			if ( highest )
				cursor.afterLast( );
			// Stops once count rows are taken; a count of 0 or less gives no rows.
			while ( rows.size( ) < count && ( highest ? cursor.previous( ) : cursor.next( ) ) )
			{
				if ( cursor.getKey( ) == null )
					continue;
				for ( Integer row : cursor.getValues( ) )
				{
					// The last key taken may be cut short. With count 2 and a highest key holding
					// 3 rows, only the first 2 of its rows in the tree's order are kept.
					if ( rows.size( ) < count )
						rows.add( row.intValue( ) );
				}
			}
			cursor.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	private Object toKey( Object value ) throws DataException
	{
		// A value that cannot be converted raises a DataException.
		return convert( value, keyType );
	}

	private static <T> T convert( Object value, Class<T> type ) throws DataException
	{
		try
		{
			return (T) DataTypeUtil.convert( value, type );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
}
