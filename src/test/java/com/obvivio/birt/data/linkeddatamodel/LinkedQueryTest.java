package com.obvivio.birt.data.linkeddatamodel;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import java.io.File;

import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.junit.After;
import org.junit.Before;
import org.mozilla.javascript.Context;

/**
 * Queries over the fixture's data mart, in an engine with no report document where the linked
 * data set "linkedOrders" is defined.
 */
public abstract class LinkedQueryTest
{

	protected static File dataMart;
	protected DataEngine engine;
	protected LinkedDataSetDesign design;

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
}
