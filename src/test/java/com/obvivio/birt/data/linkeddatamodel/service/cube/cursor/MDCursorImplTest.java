/*
 * Drives the cube cursor wrapper over a hand-built multidimensional cursor the way a crosstab
 * would. It moves the column and row edges, reads level values and spans, and reads cells at the
 * edges' current positions. A second test checks that the empty cursor exposes no edges.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;

import java.util.Arrays;
import java.util.List;

import javax.olap.cursor.DimensionCursor;

import org.eclipse.birt.core.data.DataType;
import org.junit.Test;

/**
 * What BIRT's crosstab reads of a cube cursor over a result of two years (columns) by two
 * cities of one region (rows).
 */
public class MDCursorImplTest
{

	@Test
	public void crosstabReadsEdgesAndCells( ) throws Exception
	{
		// One year level on the column edge, with two tuples: 2015 and 2016.
		EdgeCursor x = new EdgeCursor( Arrays.<IColumnMeta> asList( new ColumnMeta( "year", DataType.INTEGER_TYPE, null ) ),
				Arrays.asList( new Object[]{2015}, new Object[]{2016} ), new int[]{1, 1} );
		// Region and city levels on the row edge; the second tuple has no city.
		EdgeCursor y = new EdgeCursor( Arrays.<IColumnMeta> asList( new ColumnMeta( "region", DataType.STRING_TYPE, null ),
				new ColumnMeta( "city", DataType.STRING_TYPE, null ) ),
				Arrays.asList( new Object[]{"EU", "Paris"}, new Object[]{"EU", null} ), new int[]{2, 1} );
		// cells at x * 2 + y
		MultiDimensionalCursor md = new MultiDimensionalCursor( x, y, Arrays.asList( "amount" ), Arrays.asList( true ), Arrays.asList( true ),
				Arrays.asList( new Object[]{1}, new Object[]{2}, new Object[]{3}, new Object[]{4} ) );
		// The wrapper hands back the cursor it was built on and has no page edge.
		MDCursorImpl cube = new MDCursorImpl( md );
		assertSame( md, cube.getMdCursor( ) );
		assertTrue( cube.getPageEdge( ).isEmpty( ) );

		List<MDEdgeCursorImpl> edges = cube.getOrdinateEdge( );
		assertEquals( 2, edges.size( ) );
		// Edges come in the order of the cursor: columns first, then rows.
		MDEdgeCursorImpl columns = edges.get( 0 ), rows = edges.get( 1 );
		assertSame( cube, columns.getOrdinateOwner( ) );
		assertEquals( 2, columns.getExtent( ) );

		columns.beforeFirst( );
		assertTrue( columns.isBeforeFirst( ) );
		// Position -1 is before the first tuple; after the last next it becomes 2, the extent.
		assertEquals( -1, columns.getPosition( ) );
		assertTrue( columns.next( ) );
		assertEquals( 0, columns.getPosition( ) );
		assertTrue( columns.next( ) );
		assertTrue( columns.isLast( ) );
		assertFalse( columns.next( ) );
		assertTrue( columns.isAfterLast( ) );
		assertEquals( 2, columns.getPosition( ) );
		assertTrue( columns.previous( ) );
		// previous steps back from after last to the last tuple, 2016, read by index 0 on the
		// single level.
		assertEquals( 2016, ( (DimensionCursor) columns.getDimensionCursor( ).get( 0 ) ).getObject( 0 ) );

		List<DimensionCursor> levels = rows.getDimensionCursor( );
		assertEquals( 2, levels.size( ) );
		rows.beforeFirst( );
		assertTrue( rows.next( ) );
		assertEquals( "EU", levels.get( 0 ).getObject( "region" ) );
		// A level value can be read by column name or by index in the tuple: region by name, city
		// at index 1.
		assertEquals( "Paris", levels.get( 1 ).getObject( 1 ) );
		assertEquals( 0, levels.get( 0 ).getEdgeStart( ) );
		// Region spans tuples 0 to 1 with extent 2, while city spans only tuple 0.
		assertEquals( 1, levels.get( 0 ).getEdgeEnd( ) );
		assertEquals( 2, levels.get( 0 ).getExtent( ) );
		assertEquals( 0, levels.get( 1 ).getEdgeStart( ) );
		assertEquals( 0, levels.get( 1 ).getEdgeEnd( ) );
		// With columns at 2016 (x = 1) and rows at the first tuple (y = 0), the cell is 1 * 2 + 0
		// = 2, which holds 3.
		assertEquals( 3, cube.getObject( "amount" ) );

		// the second tuple is drilled to its region
		assertTrue( rows.next( ) );
		assertEquals( 1, levels.get( 1 ).getEdgeStart( ) );
		// The region-only tuple starts at 1 and reports extent -1 for the city level.
		assertEquals( -1, levels.get( 1 ).getExtent( ) );
		// Cell 1 * 2 + 1 = 3 holds 4.
		assertEquals( 4, cube.getObject( "amount" ) );
		columns.first( );
		// Back at 2015 (x = 0) the cell is 0 * 2 + 1 = 1, value 2, which can also be read as a
		// string and as a double.
		assertEquals( 2, cube.getObject( "amount" ) );
		assertEquals( "2", cube.getString( "amount" ) );
		assertEquals( 2.0, cube.getDouble( "amount" ), 0 );
	}

	@Test
	public void deniedCubeHasNoEdges( ) throws Exception
	{
		// Built with null, it still gives empty edge lists rather than failing.
		EmptyMDCursor empty = new EmptyMDCursor( null );
		assertTrue( empty.getOrdinateEdge( ).isEmpty( ) );
		assertTrue( empty.getPageEdge( ).isEmpty( ) );
	}
}
