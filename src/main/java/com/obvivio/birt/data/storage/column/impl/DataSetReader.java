/*
 * Reads the rows of a stored data set column by column, with one IValueReader per field of the
 * result class. Each reader is created from the storage type that the column-store metadata
 * records for the field's alias, or its name when there is no alias. The constructor builds all
 * readers and requires them to report the same value count. get(index) builds a row by asking
 * every column reader for that index, and can append the row index as an extra trailing column
 * whose metadata getResultClass adds. load returns an inner ResultSet that walks either every row
 * or only the rows of an ordered target set, fetching each row through get.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.ExprMetaUtil;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.IDataSetReader;

public class DataSetReader implements IDataSetReader
{

	private StreamManager streamMgr;
	private IResultClass rsmeta;
	/**
	 * Holds one reader per field, in field order: field i of the result class is read by readers[i
	 * - 1].
	 */
	private IValueReader[] readers;
	/**
	 * Holds the row count that every reader shares, set once by checkCount during construction.
	 */
	private int count;
	private IColumnStoreMetadata metadata;
	/**
	 * When true, each row gets an extra trailing Integer value holding its own row index.
	 */
	private boolean includeInnerID = false;
	
	public DataSetReader( StreamManager manager, IResultClass resultClass, boolean includeInnerID ) throws DataException
	{
		this.streamMgr = manager;
		this.rsmeta = resultClass;
		this.includeInnerID = includeInnerID;
		init( );
	}
	
	private void init( ) throws DataException
	{
		metadata = ColumnStoreFactory.getMetadata( streamMgr );
		readers = new IValueReader[rsmeta.getFieldCount( )];
		// IResultClass field positions are 1-based, so the loop starts at 1 and stores into i - 1.
		for ( int i = 1; i <= rsmeta.getFieldCount( ); i++ )
		{
			String fieldName = rsmeta.getFieldAlias( i ) != null ? rsmeta.getFieldAlias( i )
					: rsmeta.getFieldName( i );
			
			readers[i - 1] = ColumnStoreFactory.createReader( metadata.getStorageType( fieldName ),
					streamMgr,
					fieldName,
					rsmeta.getFieldValueClass( i ) );
		}
		checkCount( );
	}

	/**
	 * Takes the first reader's count as the row count and throws if any later reader differs; with
	 * zero fields the count stays 0.
	 */
	private void checkCount( ) throws DataException
	{
		this.count = 0;
		for ( int i = 0; i < readers.length; i++ )
		{
			if( i == 0 )
				count =readers[i].getCount( );
			else if( count != readers[i].getCount( ) )
			{
				throw new DataException("Inconsistent value count.");
			}
		}
	}
	
	
	/**
	 * A null targetRows gives a result set over every row; otherwise only the listed rows are
	 * returned.
	 */
	public IDataSetResultSet load( IOrderedIntSet targetRows ) throws DataException
	{
		return new ResultSet( targetRows );
	}
	
	public int getCount( )
	{
		return count;
	}

	private void checkRange( int index )
	{
		if ( ( index >= count || index < 0 ) )
		{
			throw new IndexOutOfBoundsException( "Index: " + index
					+ ", Size: " + count );
		}
	}

		
	/**
	 * For example, with three fields, includeInnerID set and index 5, the row is a four-element
	 * array: the three column values at row 5, then 5.
	 */
	public IResultObject get( int index ) throws DataException
	{
		checkRange( index );
		Object[] values = null;
		if (includeInnerID) 
		{
			values = new Object[readers.length + 1];
			// The index goes in the last slot to line up with getResultClass, which appends the
			// position field after all real fields.
			values[readers.length] = index;
		}else { 
			values = new Object[readers.length];
		}
		for ( int i = 0; i < readers.length; i++ )
		{
			values[i] = readers[i].get( index );
		}
		return new ResultObject( getResultClass(), values );
	}

	public void close( ) throws DataException
	{
		for ( int i = 0; i < readers.length; i++ )
		{
			readers[i].close( );
		}
	}
	

	/**
	 * When includeInnerID is set, a new ResultClass is built on every call: it copies each field's
	 * metadata and appends an Integer field named ExprMetaUtil.POS_NAME at position field count +
	 * 1 (for example 4 for three fields). If building it throws DataException, the plain result
	 * class is returned.
	 */
	public IResultClass getResultClass(){
		try{
			if(includeInnerID){
				List<ResultFieldMetadata> list = new ArrayList<ResultFieldMetadata>();
				for(int i=1;i<= rsmeta.getFieldCount( );i++){
					list.add(rsmeta.getFieldMetaData(i));
				}
				ResultFieldMetadata rfm = new ResultFieldMetadata(-1,ExprMetaUtil.POS_NAME,null,Integer.class,null,true,-1);
				rfm.setCustomPosition(list.size()+1);
				list.add(rfm);
				return new ResultClass(list);
			}
		}catch(DataException ex) {
		}
		return rsmeta;
	}

	class ResultSet implements IDataSetResultSet
	{
		IOrderedIntSet targetRows;
		IOrderedIntSetIterator rowsIterator;
		IResultObject current;
		/**
		 * Holds the current row index; -1 means no row has been read yet.
		 */
		int idx = -1;
		int targetIdx;
		boolean targetMode;
		int lastIdx;

		ResultSet( IOrderedIntSet targetRows )
		{
			if ( targetRows != null )
			{
				this.targetRows = targetRows;
				targetMode = true;
				rowsIterator = targetRows.iterator( );
				targetIdx = 0;
			}

			// Used as the end bound in next; for an empty store it is -1, so the first next
			// returns null.
			lastIdx = getCount() -1;
		}

		/**
		 * In full mode each call reads row idx + 1. In target mode the end check uses the previous
		 * row plus one, then idx is replaced by the next target row. Once the iterator is
		 * exhausted, null is returned while current keeps the last row. current is set to null
		 * only when the end check trips.
		 */
		public IResultObject next( ) throws DataException
		{
			idx++;
			if ( idx > lastIdx )
			{
				current = null;
				return null;
			}

			if ( targetMode )
			{
				if( rowsIterator.hasNext( ) ) {
					// Rows between two target entries are skipped, because idx jumps straight to
					// the target row.
					idx = rowsIterator.next( );
					skipTo( idx );
					return current;
				}
				return null;
			}
			else
			{
				skipTo( idx );
				return current;
			}
		}
		
		public IResultObject getResultObject()
		{
			return current;
		}

		public int getRowCount( )
		{
			// A missing target set reports the full row count.
			if ( targetRows == null )
				return DataSetReader.this.count;
			return targetRows.size( );
		}
		
		private void checkRange( int index )
		{
			if ( ( index >= count || index < 0 ) )
			{
				throw new IndexOutOfBoundsException( "Index: " + index
						+ ", Size: " + count );
			}
		}
		
		/**
		 * Also sets idx, so that in full mode the next call to next continues from index + 1.
		 */
		public void skipTo( int index ) throws DataException
		{
			checkRange( index );
			current = DataSetReader.this.get( index );
			idx = index;
		}
		
		public IResultClass getResultClass( )
		{
			return DataSetReader.this.getResultClass( );
		}
		
		/**
		 * This closes the enclosing reader's column readers, so neither the reader nor any other
		 * result set from it can read rows afterwards.
		 */
		public void close( ) throws DataException
		{
			DataSetReader.this.close( );
		}
	}
	
}
