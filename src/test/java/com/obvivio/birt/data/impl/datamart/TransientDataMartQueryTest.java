/*
 * Runs data mart data sets through a data engine where their rows do not come from a mart of their
 * own. The first test points a linked data set design at the fixture's mart file and projects two
 * of its categories. The second test builds a transient data mart while generating a report
 * document, then reads the same rows back in presentation mode. Each test pairs Context.enter with
 * Context.exit, and engine shutdown with engine creation, in a finally block.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture;

import example.DataMartExample.DataMartDataSet;
import example.DataMartExample.DataMartSource;
import example.DataMartExample;

import java.io.File;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.impl.QueryPrepareUtil;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * Data mart data sets whose rows are not stored in a data mart of their own: one that refers to
 * a linked data set, and one of a transient data mart, built while the report runs.
 */
public class TransientDataMartQueryTest
{

	/**
	 * Builds a projected column from a name and a DataType constant such as INTEGER_TYPE.
	 */
	private static ColumnDefinition column( String name, int type )
	{
		ColumnDefinition column = new ColumnDefinition( name );
		column.setDataType( type );
		return column;
	}

	@Test
	public void dataSetOnALinkedDataSetRunsTheLinkedQuery( ) throws Exception
	{
		File dataMart = LinkedDataMartFixture.dataMart( );
		Context.enter( );
		DataEngine engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		try
		{
			engine.defineDataSource( new DataMartSource( "mart", "persistent" ) );
			DataMartDataSet design = new DataMartDataSet( "martLinked", "mart", "linkedOrders",
					LinkedDataMartFixture.design( "linkedOrders" ) );
			design.setProjectedColumns( column( "ID", DataType.INTEGER_TYPE ), column( "Customer", DataType.STRING_TYPE ) );
			engine.defineDataSet( design );
			// The expected rows follow the inner join O.customer = C.id. Order 5, whose customer
			// 99 has no customer row, is dropped, so four rows remain with their customer names.
			assertEquals( "[[1, Alice], [2, Bob], [3, Alice], [4, Carol]]",
					LinkedDataMartFixture.rows( engine.prepare( DataMartExample.query( "martLinked", "ID", "Customer" ),
							DataMartExample.appContext( dataMart, false, null ) ).execute( null ).getResultIterator( ),
							"ID",
							"Customer" ).toString( ) );
		}
		finally
		{
			engine.shutdown( );
			Context.exit( );
		}
	}

	/**
	 * Runs a table query twice on the data set "tOrders" of the transient data mart "tmart",
	 * referring to the given data set.
	 */
	private static String transientRows( int mode, IDocArchiveReader reader, IDocArchiveWriter writer, String referenced )
			throws Exception
	{
		// The mode, reader and writer decide whether the transient mart is written into the
		// document or read back from it, and the engine is shut down even when the query fails.
		DataEngine engine = DataEngineFixture.newEngine( mode, reader, writer );
		try
		{
			engine.defineDataSource( new DataMartSource( "tmart", QueryPrepareUtil.ACCESS_TYPE_TRANSIENT ) );
			engine.defineDataSet( new DataMartDataSet( "tOrders", "tmart", "orders", new ScriptDataSetDesign( referenced ) ) );
			Map<String, Object> appContext = DataMartExample.appContext( null, false, null );
			// The query is prepared and run twice on the same engine, and only the second run's
			// rows are returned, so a second run must see the same rows as the first.
			String rows = null;
			for ( int run = 0; run < 2; run++ )
				rows = LinkedDataMartFixture.rows( engine.prepare( DataMartExample.query( "tOrders", DataEngineFixture.ORDER_COLUMNS ), appContext )
						.execute( null ).getResultIterator( ), DataEngineFixture.ORDER_COLUMNS ).toString( );
			return rows;
		}
		finally
		{
			engine.shutdown( );
		}
	}

	@Test
	public void transientDataMartIsBuiltInTheDocumentAndReadBack( ) throws Exception
	{
		String orders = "[[1, Paris, 120.5], [2, Lyon, 80.0], [3, Paris, null], [4, Nice, 300.0]]";
		File document = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( document.getPath( ), "rw" ) );
		Context.enter( );
		try
		{
			// In generation mode the referenced script data set "orders" supplies the rows, and
			// the engine writes them into the archive through the writer.
			assertEquals( orders, transientRows( DataEngineContext.MODE_GENERATION, null, writer, "orders" ) );
			// Finishing the writer completes the archive file, which the reader below reopens by
			// its path.
			writer.finish( );
			// the data set "missing" is never run: the rows come from the document
			ArchiveReader reader = new ArchiveReader( new ArchiveFile( document.getPath( ), "r" ) );
			assertEquals( orders, transientRows( DataEngineContext.MODE_PRESENTATION, reader, null, "missing" ) );
			reader.close( );
		}
		finally
		{
			Context.exit( );
		}
	}
}
