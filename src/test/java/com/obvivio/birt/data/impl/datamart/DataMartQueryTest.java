package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.DataMartDataSetDesign;
import com.obvivio.birt.data.DataMartDataSourceDesign;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture;

import java.io.File;
import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * Table queries on the data mart data set "martOrders", stored in the fixture's data mart as
 * "orders", prepared by the engine as a report prepares them.
 */
public class DataMartQueryTest
{

	private static File dataMart;
	private DataEngine engine;

	@Before
	public void setUp( ) throws Exception
	{
		if ( dataMart == null )
			dataMart = LinkedDataMartFixture.dataMart( );
		Context.enter( );
		engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		engine.defineDataSource( new DataMartDataSourceDesign( "mart", "persistent" ) );
		engine.defineDataSet( new DataMartDataSetDesign( "martOrders", "mart", "orders", new ScriptDataSetDesign( "ordersSource" ) ) );
	}

	@After
	public void tearDown( )
	{
		engine.shutdown( );
		Context.exit( );
	}

	private static QueryDefinition query( String... columns ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "martOrders" );
		for ( String column : columns )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		return query;
	}

	@Test
	public void tableQueryGivesTheStoredRows( ) throws Exception
	{
		Map<String, Object> appContext = LinkedDataMartFixture.appContext( dataMart, false, null );
		IResultIterator rows = engine.prepare( query( "id", "city" ), appContext ).execute( null ).getResultIterator( );
		assertEquals( "[[1, Paris], [2, Lyon], [3, Paris], [4, Nice], [5, Lyon]]",
				LinkedDataMartFixture.rows( rows, "id", "city" ).toString( ) );
	}
}
