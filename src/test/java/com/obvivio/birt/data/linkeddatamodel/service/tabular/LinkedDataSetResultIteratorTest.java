/*
 * Checks the linked data set result iterator over a stub tabular cursor. It covers row movement,
 * typed value reads through value getters, group levels, skipping to group ends, finding groups,
 * random access, closing and the empty iterator. newIterator binds city and amount to getters that
 * read fields 0 and 1 of the stub's rows, and each test gets a fresh stub through the cursor
 * field.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.TabularCursorColumnValueGetter;

import java.math.BigDecimal;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;
import org.junit.Test;

/**
 * The iterator over a cursor of three rows grouped by city: A (10, 20) and B (5).
 */
public class LinkedDataSetResultIteratorTest
{

	/**
	 * Stub cursor over fixed rows: group level 0 marks the start or end of all rows, 1 a change of
	 * city, and 2 a row inside the same city group.
	 */
	static class Cursor implements ITabularCursor
	{

		Object[][] rows = { { "A", 10 }, { "A", 20 }, { "B", 5 } };
		int index = -1;
		boolean closed;

		public boolean next( )
		{
			// The index stops at rows.length, so next past the end keeps returning false without
			// the index growing.
			index = Math.min( index + 1, rows.length );
			return index < rows.length;
		}

		public int getRowIndex( )
		{
			return index;
		}

		public int getRowCount( )
		{
			return rows.length;
		}

		public void moveTo( int rowIndex )
		{
			index = rowIndex;
		}

		public int getRowId( )
		{
			// Row ids are the index plus 100, so row 0 has id 100 and ids cannot be confused with
			// indexes.
			return index + 100;
		}

		public Object getValue( IColumnMeta column )
		{
			// The column meta's index picks the field: 0 is city, 1 is amount.
			return rows[index][( (ColumnMeta) column ).getIndex( )];
		}

		public Object getValue( IAggregationDefinition aggregation )
		{
			return null;
		}

		private boolean sameCity( int i, int j )
		{
			// A neighbour outside the rows counts as a different city.
			return j >= 0 && j < rows.length && rows[i][0].equals( rows[j][0] );
		}

		public int getStartingGroupLevel( )
		{
			// Row 0 starts at level 0; row 1 follows an A and starts at 2; row 2 follows a
			// different city and starts at 1.
			return index == 0 ? 0 : sameCity( index, index - 1 ) ? 2 : 1;
		}

		public int getEndingGroupLevel( )
		{
			// Row 0 ends at 2 because another A follows, row 1 ends at 1 because B follows, and
			// the last row ends at 0.
			return index == rows.length - 1 ? 0 : sameCity( index, index + 1 ) ? 2 : 1;
		}

		public void skipToGroupEnd( int groupLevel )
		{
			// Advances while the row ends at a deeper level: from row 0 with groupLevel 1, level 2
			// moves on to row 1, whose level 1 stops the loop.
			while ( getEndingGroupLevel( ) > groupLevel )
				index++;
		}

		public boolean findGroup( Object[] keys )
		{
			// Matches only the first key, the city, and moves to the first row of that group.
			for ( int i = 0; i < rows.length; i++ )
				if ( rows[i][0].equals( keys[0] ) )
				{
					index = i;
					return true;
				}
			return false;
		}

		public ITabularCursor getSubCursor( String subqueryId )
		{
			return null;
		}

		public void close( )
		{
			closed = true;
		}
	}

	/**
	 * JUnit creates a new test instance per test, so each test starts with an open cursor at index
	 * -1.
	 */
	private Cursor cursor = new Cursor( );

	private IResultIterator newIterator( ) throws BirtException
	{
		QueryDefinition query = new QueryDefinition( );
		LinkedDataValueFetcher fetcher = new LinkedDataValueFetcher( );
		String[] names = { "city", "amount" };
		for ( int i = 0; i < names.length; i++ )
		{
			query.addBinding( new Binding( names[i],
					new ScriptExpression( "dataSetRow[\"" + names[i] + "\"]" ) ) );
			// Column index i ties binding i to field i of the stub rows.
			fetcher.addValueGetter( names[i], new TabularCursorColumnValueGetter( new ColumnMeta( null,
					names[i], i == 0 ? DataType.STRING_TYPE : DataType.INTEGER_TYPE, i ) ) );
		}
		return new LinkedDataSetResultIterator( new LinkedDataSetResult( cursor, fetcher ),
				null, query, null, null, null, null );
	}

	/**
	 * Expects reading the binding to fail with the given BIRT error code.
	 */
	private static void assertFails( String errorCode, IResultIterator it, String binding )
	{
		try
		{
			it.getValue( binding );
			fail( );
		}
		catch ( BirtException e )
		{
			assertEquals( errorCode, e.getErrorCode( ) );
		}
	}

	@Test
	public void rowsValuesAndGroups( ) throws BirtException
	{
		IResultIterator it = newIterator( );
		assertEquals( 2, it.getResultMetaData( ).getColumnCount( ) );
		assertFalse( it.isEmpty( ) );
		assertTrue( it.isBeforeFirst( ) );
		// Before the first next there is no current row to read.
		assertFails( ResourceConstants.NO_CURRENT_ROW, it, "city" );

		assertTrue( it.next( ) );
		assertTrue( it.isFirst( ) );
		assertFalse( it.isBeforeFirst( ) );
		assertEquals( "A", it.getString( "city" ) );
		assertEquals( Integer.valueOf( 10 ), it.getInteger( "amount" ) );
		assertEquals( Double.valueOf( 10 ), it.getDouble( "amount" ) );
		// The Integer 10 can also be read as Double, BigDecimal and String.
		assertEquals( new BigDecimal( 10 ), it.getBigDecimal( "amount" ) );
		assertEquals( "10", it.getString( "amount" ) );
		assertEquals( 0, it.getStartingGroupLevel( ) );
		assertEquals( 2, it.getEndingGroupLevel( ) );
		assertEquals( 100, it.getRowId( ) );

		// Skips to the end of city group A, which is row 1.
		it.skipToEnd( 1 );
		assertEquals( 1, it.getRowIndex( ) );
		assertFalse( it.isFirst( ) );
		assertEquals( 20, it.getValue( "amount" ) );
		assertEquals( 1, it.getEndingGroupLevel( ) );

		assertTrue( it.next( ) );
		assertEquals( "B", it.getValue( "city" ) );
		assertEquals( 1, it.getStartingGroupLevel( ) );
		assertEquals( 0, it.getEndingGroupLevel( ) );
		assertFalse( it.next( ) );
		// After the last row the index rests at 3 and there is no current row.
		assertFails( ResourceConstants.NO_CURRENT_ROW, it, "city" );

		it.moveTo( 0 );
		assertTrue( it.isFirst( ) );
		assertEquals( "A", it.getValue( "city" ) );
		try
		{
			// Only indexes 0 to 2 exist.
			it.moveTo( 3 );
			fail( );
		}
		catch ( BirtException e )
		{
			assertEquals( ResourceConstants.INVALID_ROW_INDEX, e.getErrorCode( ) );
		}
		// findGroup for B lands on row 2, with amount 5.
		assertTrue( it.findGroup( new Object[]{ "B" } ) );
		assertEquals( 5, it.getValue( "amount" ) );

		it.close( );
		// A second close is accepted; after it, reads fail as closed.
		it.close( );
		assertTrue( cursor.closed );
		assertFails( ResourceConstants.RESULT_CLOSED, it, "city" );
	}

	@Test
	public void emptyIterator( ) throws BirtException
	{
		// Reuses the metadata of a real iterator, so the column count is 2 even though there are
		// no rows.
		IResultIterator it = new EmptyLinkedDataResultIterator( newIterator( ).getResultMetaData( ) );
		assertEquals( 2, it.getResultMetaData( ).getColumnCount( ) );
		assertTrue( it.isEmpty( ) );
		assertFalse( it.next( ) );
		// An empty iterator is not reported as before first.
		assertFalse( it.isBeforeFirst( ) );
		assertFails( ResourceConstants.NO_CURRENT_ROW, it, "city" );
	}
}
