/*
 * Checks that TransientDataMartPopulator turns each row of a result iterator into a result object.
 * Field 1 of that object holds the row's city and field 2 holds the row's position, counted from
 * 0. Once the iterator is exhausted the populator returns null, and when the iterator has been
 * closed it throws a DataException.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;

import java.util.Arrays;

import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.junit.Test;

public class TransientDataMartPopulatorTest
{

	@Test
	public void resultRowsBecomeRowsWithTheirRowIndex( ) throws Exception
	{
		DataEngine engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		IResultIterator rows = engine.prepare( DataEngineFixture.ordersQuery( ) ).execute( null ).getResultIterator( );
		// Field 2 uses the engine's inner row id name, and the asserts below expect it to hold the
		// row index 0 to 3 rather than a value read from the iterator.
		TransientDataMartPopulator populator = new TransientDataMartPopulator( rows,
				new ResultClass( Arrays.asList( new ResultFieldMetadata( 1, "city", null, String.class, null, false ),
						new ResultFieldMetadata( 2, "_$$_dte_inner_row_id_$$_", null, Integer.class, null, false ) ) ) );

		// The orders query is expected to yield these four cities in this order, so a change to
		// the fixture's rows changes this array.
		String[] cities = {"Paris", "Lyon", "Paris", "Nice"};
		for ( int i = 0; i < cities.length; i++ )
		{
			IResultObject row = populator.next( );
			assertEquals( cities[i], row.getFieldValue( 1 ) );
			assertEquals( i, row.getFieldValue( 2 ) );
		}
		assertNull( populator.next( ) );
		// an iterator that fails gives the error, not a shorter set of rows
		rows.close( );
		try
		{
			populator.next( );
			fail( );
		}
		catch ( DataException expected )
		{
		}
		engine.shutdown( );
	}
}
