/*
 * Holds a table query's result row by row: one value array (columns, then aggregations), one array
 * of group instances, one for each level, and one row id for each row. A cursor built from a
 * TabularExecution copies these from the execution's source rows and keeps the execution for group
 * lookups and subqueries. A cursor loaded from a document archive has only the stored arrays, so
 * findGroup with keys and getSubCursor throw there. save and load use the same stream layout under
 * a path made from the query id: row count, width, level count, then each row's id, instances and
 * values.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.util.IOUtil;

/**
 * The rows of a table query's result: the values of its columns and aggregations in each row,
 * with the row's group instances. A computed result also runs the query's subqueries; a result
 * read back from a document does not.
 */
public class TabularCursor implements ITabularCursor
{

	/**
	 * The query id is appended to this prefix to name a result's stream.
	 */
	private static final String STREAM = "/DataEngine/LinkedDataResults/";

	private List<IColumnMeta> columns;
	private List<IAggregationDefinition> aggregations;
	private List<Object[]> values = new ArrayList<Object[]>( );
	private List<int[]> groups = new ArrayList<int[]>( );
	private List<Integer> rowIds = new ArrayList<Integer>( );
	/**
	 * Null for results loaded from an archive.
	 */
	private TabularExecution execution;
	private List<Integer> sourceRows;
	/**
	 * -1 before the first row; values.size() after the last or after close.
	 */
	private int position = -1;

	TabularCursor( TabularExecution execution, List<Integer> sourceRows ) throws LinkedDataModelException
	{
		this( execution.getQuery( ) );
		this.execution = execution;
		this.sourceRows = sourceRows;
		for ( int row : sourceRows )
		{
			values.add( execution.values( row ) );
			int[] instances = new int[execution.getLevels( )];
			// Group levels are numbered from 1 in the execution and stored at index level - 1.
			for ( int level = 1; level <= instances.length; level++ )
				instances[level - 1] = execution.instance( level, row );
			groups.add( instances );
			rowIds.add( execution.rowId( row ) );
		}
	}

	private TabularCursor( TabularQuery query )
	{
		this.columns = query.getColumns( );
		this.aggregations = query.getAggregations( );
	}

	public static boolean isStored( IDocArchiveReader reader, String queryId )
	{
		return queryId != null && reader.exists( STREAM + queryId );
	}

	/**
	 * Reads back the results a query stored under its id.
	 */
	public static TabularCursor load( IDocArchiveReader reader, TabularQuery query )
			throws LinkedDataModelException
	{
		TabularCursor cursor = new TabularCursor( query );
		try
		{
			// The read order must match the write order in save exactly.
			DataInputStream input = new DataInputStream( reader.getStream( STREAM + query.getQueryId( ) ) );
			int count = IOUtil.readInt( input );
			int width = IOUtil.readInt( input );
			int levels = IOUtil.readInt( input );
			for ( int row = 0; row < count; row++ )
			{
				cursor.rowIds.add( IOUtil.readInt( input ) );
				int[] instances = new int[levels];
				for ( int level = 0; level < levels; level++ )
					instances[level] = IOUtil.readInt( input );
				cursor.groups.add( instances );
				Object[] rowValues = new Object[width];
				for ( int i = 0; i < width; i++ )
					rowValues[i] = IOUtil.readObject( input );
				cursor.values.add( rowValues );
			}
			input.close( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
		return cursor;
	}

	/**
	 * Stores the results under the query's id.
	 */
	public void save( IDocArchiveWriter writer, String queryId ) throws LinkedDataModelException
	{
		try
		{
			DataOutputStream output = new DataOutputStream( writer.createOutputStream( STREAM + queryId ) );
			IOUtil.writeInt( output, values.size( ) );
			// The width counts columns and aggregations, matching the value arrays built row by
			// row.
			IOUtil.writeInt( output, columns.size( ) + aggregations.size( ) );
			// The level count is taken from the first row; with no rows it is 0.
			IOUtil.writeInt( output, groups.isEmpty( ) ? 0 : groups.get( 0 ).length );
			for ( int row = 0; row < values.size( ); row++ )
			{
				IOUtil.writeInt( output, rowIds.get( row ) );
				for ( int instance : groups.get( row ) )
					IOUtil.writeInt( output, instance );
				for ( Object value : values.get( row ) )
					IOUtil.writeObject( output, value );
			}
			output.close( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	public boolean next( )
	{
		// Position stops at the row count, so calls after the end keep returning false.
		if ( position < values.size( ) )
			position++;
		return position < values.size( );
	}

	public int getRowIndex( )
	{
		return position;
	}

	public int getRowCount( )
	{
		return values.size( );
	}

	public void moveTo( int rowIndex ) throws LinkedDataModelException
	{
		if ( rowIndex < 0 || rowIndex >= values.size( ) )
			throw new LinkedDataModelException( "Row " + rowIndex + " is out of range." );
		position = rowIndex;
	}

	public int getRowId( )
	{
		// Throws IllegalStateException when no row is current.
		return rowIds.get( currentRow( ) );
	}

	public Object getValue( IColumnMeta column ) throws LinkedDataModelException
	{
		return value( columns.indexOf( column ), column );
	}

	public Object getValue( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		int index = aggregations.indexOf( aggregation );
		// Aggregation values are stored after all column values.
		return value( index < 0 ? -1 : columns.size( ) + index, aggregation );
	}

	private Object value( int index, Object item ) throws LinkedDataModelException
	{
		if ( index < 0 )
			throw new LinkedDataModelException( "The query's results hold no value of " + item + "." );
		return values.get( currentRow( ) )[index];
	}

	private int currentRow( )
	{
		if ( position < 0 || position >= values.size( ) )
			throw new IllegalStateException( "There is no current row." );
		return position;
	}

	public int getStartingGroupLevel( )
	{
		// Compares with the previous row; 0 at the first row.
		return groupLevel( position - 1 );
	}

	public int getEndingGroupLevel( )
	{
		return groupLevel( position + 1 );
	}

	/**
	 * The outermost level at which the current row and the given one are in different groups.
	 */
	private int groupLevel( int other )
	{
		// For example, instances [1,4] against [1,3] give 2; identical instances give the level
		// count plus 1, and a row outside the range gives 0.
		if ( other < 0 || other >= values.size( ) )
			return 0;
		int[] current = groups.get( currentRow( ) );
		for ( int level = 0; level < current.length; level++ )
		{
			if ( current[level] != groups.get( other )[level] )
				return level + 1;
		}
		return current.length + 1;
	}

	public void skipToGroupEnd( int groupLevel )
	{
		int levels = groups.isEmpty( ) ? 0 : groups.get( 0 ).length;
		// Level 0 moves to the last row, and a level above the level count does not move.
		// Otherwise the cursor moves while the next row is in the same groups down to that level.
		while ( position + 1 < values.size( ) && ( groupLevel == 0 || groupLevel <= levels && groupLevel( position + 1 ) > groupLevel ) )
			position++;
	}

	public boolean findGroup( Object[] groupKeyValues ) throws LinkedDataModelException
	{
		// Loaded results have no query, so any key throws; an empty key array matches the first
		// row.
		TabularQuery query = execution == null ? null : execution.getQuery( );
		for ( int row = 0; row < values.size( ); row++ )
		{
			boolean found = true;
			for ( int level = 0; level < groupKeyValues.length && found; level++ )
			{
				// A group's column must be among the output columns, and keys are compared with
				// CompareUtil.
				int index = query == null ? -1 : columns.indexOf( query.getGroups( ).get( level ).getColumn( ) );
				if ( index < 0 )
					throw new LinkedDataModelException( "Groups of stored results are not searched." );
				found = CompareUtil.compareObject( values.get( row )[index], groupKeyValues[level] ) == 0;
			}
			if ( found )
			{
				position = row;
				return true;
			}
		}
		return false;
	}

	public ITabularCursor getSubCursor( String subqueryId ) throws LinkedDataModelException
	{
		if ( execution == null )
			throw new LinkedDataModelException( "Subqueries of stored results are not kept." );
		// The subquery runs for the source row behind the current row.
		return execution.subquery( subqueryId, sourceRows.get( currentRow( ) ) );
	}

	public void close( )
	{
		// Moves past the last row, so next returns false afterwards.
		position = values.size( );
	}
}
