package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import static com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture.rows;
import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataMartFixture;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class PreparedLinkedDataSetQueryTest
{

	private static File dataMart;
	private DataEngine engine;
	private LinkedDataSetDesign design;

	@Before
	public void setUp( ) throws Exception
	{
		if ( dataMart == null )
			dataMart = LinkedDataMartFixture.dataMart( );
		Context.enter( );
		engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
		design = LinkedDataMartFixture.design( "linkedOrders" );
		engine.defineDataSet( design );
	}

	@After
	public void tearDown( )
	{
		engine.shutdown( );
		Context.exit( );
	}

	private IResultIterator run( QueryDefinition query, Map<String, Object> appContext ) throws Exception
	{
		query.setDataSetName( design.getName( ) );
		return new PreparedLinkedDataSetQuery( (DataEngineImpl) engine, query, design, appContext, null ).execute( (Scriptable) null )
				.getResultIterator( );
	}

	private static QueryDefinition bound( String... categories ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		for ( String category : categories )
			query.addBinding( new Binding( category, new ScriptExpression( "dataSetRow[\"" + category + "\"]" ) ) );
		return query;
	}

	@Test
	public void linkedDataSetsGiveTheirJoinedRows( ) throws Exception
	{
		List<List<Object>> rows = rows( run( bound( "ID", "City", "Customer" ), LinkedDataMartFixture.appContext( dataMart, false, null ) ),
				"ID",
				"City",
				"Customer" );
		assertEquals( Arrays.asList( Arrays.asList( (Object) 1, "Paris", "Alice" ),
				Arrays.asList( (Object) 2, "Lyon", "Bob" ),
				Arrays.asList( (Object) 3, "Paris", "Alice" ),
				Arrays.asList( (Object) 4, "Nice", "Carol" ) ), rows );

		QueryDefinition auto = new QueryDefinition( true );
		IResultIterator all = run( auto, LinkedDataMartFixture.appContext( dataMart, false, null ) );
		assertEquals( 6, all.getResultMetaData( ).getColumnCount( ) );
		all.next( );
		assertEquals( 241.0, all.getValue( "Double" ) );
		assertEquals( "Alice", all.getValue( "Customer" ) );
	}
}
