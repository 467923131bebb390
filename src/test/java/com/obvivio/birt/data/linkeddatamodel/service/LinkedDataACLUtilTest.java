/*
 * Builds a small secured data mart archive once, then checks what the ACL utility lets several
 * users see of the orders data set. writeDataMart writes the ACL collection, the table and column
 * ACL metadata and a row ACL index, then reopens the archive read-only into the shared storage and
 * starts the shared engine. aclsOf builds a utility for one user name over both. Tests only read
 * these static fields, and close shuts the engine down before closing the storage.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedModelFixture;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LinkedDataACLUtilTest
{

	/**
	 * Opened read-only by writeDataMart, read by every aclsOf call and closed in close.
	 */
	private static SecuredDataMartStorage storage;
	private static DataEngine engine;

	/**
	 * The orders data set is open to SALES and HR; its amount column to SALES only; SALES may
	 * see rows 0 and 2, HR row 1.
	 */
	@BeforeClass
	public static void writeDataMart( ) throws Exception
	{
		File file = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
		StreamManager manager = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ),
				new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) );
		// The two ACL names known to the archive; a user in neither, such as finance, is expected
		// to get no access to the data set.
		DataEngineFixture.writeACLCollection( writer, "SALES", "HR" );
		// Ids of the ACL names, used as keys of the row index below: SALES is 0 and HR is 1.
		Map<String, Integer> ids = new HashMap<String, Integer>( );
		ids.put( "SALES", 0 );
		ids.put( "HR", 1 );
		// An empty list puts no restriction on a column, since the test expects HR to see id, city
		// and date; amount lists SALES alone.
		Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>( );
		for ( String column : new String[]{"id", "city", "date"} )
			columns.put( column, Collections.<String> emptyList( ) );
		columns.put( "amount", Arrays.asList( "SALES" ) );
		DataOutputStream meta = new DataOutputStream( manager.getOutStream( DataEngineContext.META_SECURITY_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ) );
		ACLUtil.saveTableMetaACLs( null, meta, Arrays.asList( "SALES", "HR" ), columns, ids );
		meta.close( );
		// Row index keyed by ACL id with the row number as value; key 0 is put twice, so SALES
		// maps to rows 0 and 2 and HR to row 1.
		BTreeIndex rows = new BTreeIndex( 0L, "Index/" + ACLUtil.ROW_ACL_INDEX_NAME + "/btreeIndex", manager, Integer.class, new CompareHints( null, null ) );
		rows.put( 0, 0 );
		rows.put( 1, 1 );
		rows.put( 0, 2 );
		// The index is closed before writer.finish, in the same order as the metadata stream
		// above.
		rows.close( );
		writer.finish( );

		// Reopens the finished file for reading, and every test then reads through this shared
		// storage.
		storage = new SecuredDataMartStorage( new ArchiveFile( file.getPath( ), "r" ), true );
		storage.getArchiveReader( );
		engine = DataEngineFixture.newEngine( DataEngineContext.DIRECT_PRESENTATION, null, null );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		engine.shutdown( );
		storage.close( );
	}

	/**
	 * Builds the utility for one user. The data context reports only the user name and has no
	 * repository, and the design always enables ACLs, so results depend on the user string alone.
	 * The test also passes a comma-joined list of names.
	 */
	private static LinkedDataACLUtil aclsOf( final String user ) throws Exception
	{
		IDataContext dataContext = new IDataContext( ) {

			public IDataMartRepository getDataMartRepository( )
			{
				return null;
			}

			public ISecurity getSecurity( )
			{
				return new Security( user );
			}
		};
		IDataMartDesign aclEnabled = new IDataMartDesign( ) {

			public boolean isEnableACL( )
			{
				return true;
			}
		};
		return new LinkedDataACLUtil( storage,
				aclEnabled,
				"mart",
				LinkedModelFixture.ordersDesign( ),
				( (DataEngineImpl) engine ).getSession( ),
				DataEngineFixture.newContext( DataEngineContext.MODE_PRESENTATION, storage.getArchiveReader( ), null ),
				dataContext,
				true );
	}

	/**
	 * A query with a single binding, value, reading the given category of the data set row.
	 */
	private static QueryDefinition query( String category ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.addBinding( new Binding( "value", new ScriptExpression( "dataSetRow[\"" + category + "\"]" ) ) );
		return query;
	}

	@Test
	public void usersSeeTheColumnsAndRowsOfTheirACLs( ) throws Exception
	{
		LinkedDataACLUtil hr = aclsOf( "hr" );
		assertTrue( hr.allowAccessDataSet( ) );
		// These are the category names of the design, not the stored column names; Amount is
		// missing because its ACL lists SALES only.
		assertEquals( new HashSet<String>( Arrays.asList( "ID", "City", "OrderDate" ) ), hr.getAccessibleColumns( ) );
		// The lower-case user hr matches the HR ACL and sees only row 1, the one stored under id
		// 1.
		assertArrayEquals( new int[]{1}, hr.getRowIds( ).get( "O" ).toArray( ) );
		assertTrue( hr.containsInaccessibleColumn( query( "Amount" ) ) );
		assertFalse( hr.containsInaccessibleColumn( query( "City" ) ) );
		// also in a subquery of the query itself
		QueryDefinition cities = query( "City" );
		SubqueryDefinition amounts = new SubqueryDefinition( "amounts", cities );
		amounts.addBinding( new Binding( "value", new ScriptExpression( "dataSetRow[\"Amount\"]" ) ) );
		cities.addSubquery( amounts );
		assertTrue( hr.containsInaccessibleColumn( cities ) );

		// SALES holds id 0, which the index maps to rows 0 and 2.
		assertArrayEquals( new int[]{0, 2}, aclsOf( "sales" ).getRowIds( ).get( "O" ).toArray( ) );
		assertFalse( aclsOf( "finance" ).allowAccessDataSet( ) );

		// With ALL_ACL among the names nothing is restricted: null stands for no column or row
		// limit, and Amount counts as accessible.
		LinkedDataACLUtil all = aclsOf( "sales," + ACLUtil.ALL_ACL );
		assertNull( all.getAccessibleColumns( ) );
		assertNull( all.getRowIds( ) );
		assertFalse( all.containsInaccessibleColumn( query( "Amount" ) ) );
	}
}
