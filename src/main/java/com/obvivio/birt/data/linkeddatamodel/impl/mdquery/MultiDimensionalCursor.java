/*
 * Holds a cube result's cell values in one flat list and reads them at the positions the two edge
 * cursors currently stand on. The edges are navigated separately; this class only looks values up.
 * A value that does not vary along an edge is read at position 0 of that edge, so one stored cell
 * serves every position there. A result can be written to a document archive stream keyed by query
 * id. load reads it back and rebuilds the edges from the stored tuples and depths and from the
 * levels the caller supplies.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.util.IOUtil;

/**
 * The cells of a cube result: the value of each aggregation and output column, by name, at each
 * pair of positions of the column edge (x) and the row edge (y). An absent edge is null and
 * counts as one position.
 */
public class MultiDimensionalCursor implements IMultiDimensionalCursor
{

	/**
	 * The query id is appended to this prefix, so each query's result gets its own stream, and
	 * isStored only checks that this stream exists.
	 */
	private static final String STREAM = "/DataEngine/LinkedDataCubes/";

	private EdgeCursor xEdge;
	private EdgeCursor yEdge;
	private List<String> names;
	/** By name, whether the value varies along the x edge and along the y edge */
	private List<Boolean> alongX;
	/**
	 * Same order and length as names, like alongX.
	 */
	private List<Boolean> alongY;
	/** The values of a cell, at index x * size of y + y */
	private List<Object[]> cells;

	public MultiDimensionalCursor( EdgeCursor xEdge, EdgeCursor yEdge, List<String> names,
			List<Boolean> alongX, List<Boolean> alongY, List<Object[]> cells )
	{
		this.xEdge = xEdge;
		this.yEdge = yEdge;
		this.names = names;
		this.alongX = alongX;
		this.alongY = alongY;
		this.cells = cells;
	}

	public IEdgeCursor getXEdge( )
	{
		return xEdge;
	}

	public IEdgeCursor getYEdge( )
	{
		return yEdge;
	}

	public Object getValue( String name, boolean cellArea ) throws LinkedDataModelException
	{
		int index = names.indexOf( name );
		if ( index < 0 )
			throw new LinkedDataModelException( "The cube result has no value " + name + "." );
		// A value flagged as not varying along an edge, or an absent edge, reads position 0 of
		// that edge.
		int x = xEdge == null || !alongX.get( index ) ? 0 : (int) xEdge.getPosition( );
		int y = yEdge == null || !alongY.get( index ) ? 0 : (int) yEdge.getPosition( );
		// The stride is the full y edge size, even for values that do not vary along y. Example:
		// with 4 y tuples, x at 2 and y at 3 read cell 2*4+3 = 11; with y unflagged they read cell
		// 8.
		int ySize = yEdge == null ? 1 : yEdge.getTuples( ).size( );
		// Only negative positions are caught here, such as the -1 a fresh edge starts at.
		if ( x < 0 || y < 0 )
			throw new LinkedDataModelException( "The cube result has no current cell." );
		return cells.get( x * ySize + y )[index];
	}

	public static boolean isStored( IDocArchiveReader reader, String queryId )
	{
		return queryId != null && reader.exists( STREAM + queryId );
	}

	public void save( IDocArchiveWriter writer, String queryId ) throws LinkedDataModelException
	{
		try
		{
			DataOutputStream output = new DataOutputStream( writer.createOutputStream( STREAM + queryId ) );
			for ( EdgeCursor edge : new EdgeCursor[]{xEdge, yEdge} )
			{
				// Each edge is written as its tuple count, or -1 when it is absent, then each
				// tuple's depth followed by its members. load reads in exactly this order, so the
				// two must change together.
				IOUtil.writeInt( output, edge == null ? -1 : edge.getTuples( ).size( ) );
				for ( int i = 0; edge != null && i < edge.getTuples( ).size( ); i++ )
				{
					IOUtil.writeInt( output, edge.getDepths( )[i] );
					IOUtil.writeList( output, Arrays.asList( edge.getTuples( ).get( i ) ) );
				}
			}
			IOUtil.writeList( output, names );
			IOUtil.writeList( output, alongX );
			IOUtil.writeList( output, alongY );
			// The cells carry no count of their own; load derives it as the product of the edge
			// sizes.
			for ( Object[] cell : cells )
				IOUtil.writeList( output, Arrays.asList( cell ) );
			// Closing the DataOutputStream flushes what was written to the archive stream.
			output.close( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * Reads back the result a query stored under its id; the edges' levels are the query's.
	 */
	public static MultiDimensionalCursor load( IDocArchiveReader reader, String queryId,
			List<IColumnMeta> xLevels, List<IColumnMeta> yLevels ) throws LinkedDataModelException
	{
		try
		{
			DataInputStream input = new DataInputStream( reader.getStream( STREAM + queryId ) );
			EdgeCursor[] edges = new EdgeCursor[2];
			// Java does not allow generic array creation, so a raw array holds the two level
			// lists, indexed like edges.
			List<IColumnMeta>[] levels = new List[]{xLevels, yLevels};
			// Starts at 1 so that an absent edge, which is skipped, leaves the product unchanged.
			// Edges of 3 and absent give 3 cells; edges of 3 and 4 give 12.
			int cellCount = 1;
			for ( int e = 0; e < 2; e++ )
			{
				int count = IOUtil.readInt( input );
				if ( count < 0 )
					continue;
				List<Object[]> tuples = new ArrayList<Object[]>( );
				int[] depths = new int[count];
				for ( int i = 0; i < count; i++ )
				{
					depths[i] = IOUtil.readInt( input );
					tuples.add( IOUtil.readList( input ).toArray( ) );
				}
				// Only tuples and depths were saved, so a loaded edge starts at position -1 with
				// no subquery set.
				edges[e] = new EdgeCursor( levels[e], tuples, depths );
				cellCount *= count;
			}
			List<String> names = IOUtil.readList( input );
			List<Boolean> alongX = IOUtil.readList( input );
			List<Boolean> alongY = IOUtil.readList( input );
			List<Object[]> cells = new ArrayList<Object[]>( );
			for ( int i = 0; i < cellCount; i++ )
				cells.add( IOUtil.readList( input ).toArray( ) );
			input.close( );
			return new MultiDimensionalCursor( edges[0], edges[1], names, alongX, alongY, cells );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
}
