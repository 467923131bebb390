/*
 * Builds, in a new archive file, the data mart that the linked data set tests query, and a linked
 * data set design over it. store writes one data set's result class and rows through the engine's
 * stream manager and column store. dataMart calls store for orders and customers, then writes the
 * ACL collection, the column and row ACLs and two B-tree indexes into the orders streams before
 * finishing the writer. design joins the orders alias to the customers alias, and rows reads bound
 * values out of a result iterator.
 */
package com.obvivio.birt.data.linkeddatamodel;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition.JoinType;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import example.DataMartExample.AliasColumn;
import example.DataMartExample.AliasDataSet;
import example.DataMartExample;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.storage.DataSetStore;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;

/**
 * A data mart "mart" holding orders and the customers who placed them, and a linked data set
 * over it as the program running the engine defines one: the alias data sets O and C, linked on
 * O.customer = C.id, with the categories ID, City, Amount, OrderDate and Customer.
 */
public class LinkedDataMartFixture
{

	/**
	 * Alias "C" of the stored data set "customers", the right-hand side of the join built in
	 * design.
	 */
	public static final AliasDataSet CUSTOMERS = new AliasDataSet( "C", "customers" );

	/**
	 * Each row is id, customer, city, amount and date, in the column order dataMart stores.
	 * Customer 99 of order 5 has no customer row, so an inner join drops that order.
	 */
	public static final Object[][] ORDERS = { {1, 10, "Paris", 120.5, Date.valueOf( "2015-01-10" )},
			{2, 20, "Lyon", 80.0, Date.valueOf( "2015-02-01" )},
			{3, 10, "Paris", 40.0, Date.valueOf( "2016-03-05" )},
			{4, 30, "Nice", 300.0, Date.valueOf( "2016-03-20" )},
			{5, 99, "Lyon", 10.0, Date.valueOf( "2016-04-01" )}};

	/**
	 * Stores a data set in a data mart: its result class, and its rows in the column store, as
	 * the host does when it saves one.
	 */
	public static void store( IDocArchiveWriter writer, String name, String[] columns, Class<?>[] types,
			Object[][] rows ) throws Exception
	{
		// Field indexes start at 1, so columns[0] becomes field 1.
		List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
		for ( int i = 0; i < columns.length; i++ )
			fields.add( new ResultFieldMetadata( i + 1, columns[i], null, types[i], null, false ) );
		ResultClass resultClass = new ResultClass( fields );
		// The streams of a data set live under "DataEngine/DataSets/" followed by its name, which
		// is where dataMart later adds the orders' ACLs and indexes.
		StreamManager manager = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ),
				new QueryResultInfo( "DataEngine/DataSets/" + name, null, 0 ) );
		OutputStream output = manager.getOutStream( DataEngineContext.DATASET_META_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE );
		// The result class is saved with the manager's version into the data set's metadata
		// stream, apart from the rows written below.
		resultClass.doSave( output, null, manager.getVersion( ) );
		output.close( );
		IDataSetWriter store = DataSetStore.createWriter( manager,
				resultClass,
				Collections.singletonMap( IDataContext.class.getName( ), "" ),
				null,
				null );
		for ( int row = 0; row < rows.length; row++ )
			store.save( new ResultObject( resultClass, rows[row] ), row );
		store.close( );
	}

	/**
	 * A data mart file with the orders and customers data sets, and their ACLs: only SALES sees
	 * the orders' amounts; SALES sees the orders from Paris, HR the others. The orders' cities
	 * have a B-tree index.
	 */
	public static File dataMart( ) throws Exception
	{
		File file = DataEngineFixture.newFile( );
		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
		store( writer, "orders", new String[]{"id", "customer", "city", "amount", "date"},
				new Class<?>[]{Integer.class, Integer.class, String.class, Double.class, Date.class}, ORDERS );
		store( writer, "customers", new String[]{"id", "name"}, new Class<?>[]{Integer.class, String.class},
				new Object[][]{ {10, "Alice"}, {20, "Bob"}, {30, "Carol"}} );
		// Writes the ACL collection naming SALES and HR, which the id map below numbers 0 and 1.
		DataEngineFixture.writeACLCollection( writer, "SALES", "HR" );
		StreamManager orders = new StreamManager( DataEngineFixture.newContext( DataEngineContext.MODE_GENERATION, null, writer ),
				new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) );
		Map<String, Integer> ids = new HashMap<String, Integer>( );
		ids.put( "SALES", 0 );
		ids.put( "HR", 1 );
		// A LinkedHashMap keeps the columns in the order id, customer, city, date, amount. An
		// empty list leaves a column without an ACL restriction, and the list for amount limits
		// that column to SALES.
		Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>( );
		for ( String column : new String[]{"id", "customer", "city", "date"} )
			columns.put( column, Collections.<String> emptyList( ) );
		columns.put( "amount", Arrays.asList( "SALES" ) );
		DataOutputStream meta = new DataOutputStream( orders.getOutStream( DataEngineContext.META_SECURITY_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ) );
		// No table-level ACLs are given, only the column ACLs and the id map.
		ACLUtil.saveTableMetaACLs( null, meta, Collections.<String> emptyList( ), columns, ids );
		meta.close( );
		// The row ACL index maps an ACL id to the row numbers it may see. Rows whose city is Paris
		// go under 0 (SALES) and all others under 1 (HR), so SALES gets rows 0 and 2 and HR gets
		// rows 1, 3 and 4.
		BTreeIndex rows = new BTreeIndex( 0L, "Index/" + ACLUtil.ROW_ACL_INDEX_NAME + "/btreeIndex", orders, Integer.class, new CompareHints( null, null ) );
		for ( int row = 0; row < ORDERS.length; row++ )
			rows.put( "Paris".equals( ORDERS[row][2] ) ? 0 : 1, row );
		rows.close( );
		// A second index on city maps each city value to its row numbers; for example, Paris maps
		// to rows 0 and 2 and Lyon to rows 1 and 4.
		BTreeIndex cities = new BTreeIndex( 0L, "Index/city/btreeIndex", orders, String.class, new CompareHints( null, null ) );
		for ( int row = 0; row < ORDERS.length; row++ )
			cities.put( ORDERS[row][2], row );
		cities.close( );
		// Finishing the writer completes the archive, so the returned file holds every stream
		// written above.
		writer.finish( );
		return file;
	}

	public static LinkedDataSetDesign design( String name )
	{
		return design( name, JoinType.INNER );
	}

	/**
	 * Links O.customer to C.id with the given join type. The categories are the orders' own plus
	 * Customer, which is taken from C's name column.
	 */
	public static LinkedDataSetDesign design( String name, JoinType ordersToCustomers )
	{
		AliasDataSet orders = LinkedModelFixture.ORDERS;
		List<ILinkDefinition> links = Arrays.asList( DataMartExample.link( new AliasColumn( orders, "customer", "customer", DataType.INTEGER_TYPE ),
				new AliasColumn( CUSTOMERS, "id", "id", DataType.INTEGER_TYPE ), ordersToCustomers ) );
		// Copying into a LinkedHashMap keeps ID, City, Amount and OrderDate first and adds
		// Customer last.
		Map<String, IAliasColumnDefinition> categories = new LinkedHashMap<String, IAliasColumnDefinition>( LinkedModelFixture.categories( ) );
		categories.put( "Customer", new AliasColumn( CUSTOMERS, "name", "name", DataType.STRING_TYPE ) );
		LinkedDataSetDesign design = new LinkedDataSetDesign( name );
		design.setLinkedDataModeDefinition( DataMartExample.model( Arrays.<IAliasDataSetDefinition> asList( orders, CUSTOMERS ), links ) );
		design.setCategoryToAliasColumnMap( categories );
		design.setCategoryToComputedColumnMap( LinkedModelFixture.computedCategories( ) );
		design.setDataSource( "mart" );
		design.setDataMartUrl( "mart://orders" );
		design.setDataMartName( "mart" );
		// Only the categories backed by an alias column get a column here; the computed category
		// Double gets none.
		Map<String, String> columnToCategory = new HashMap<String, String>( );
		for ( String category : categories.keySet( ) )
			columnToCategory.put( category, category );
		design.setColumnToCategoryMap( columnToCategory );
		return design;
	}

	/**
	 * The values of the bindings in each row of an iterator.
	 */
	public static List<List<Object>> rows( IResultIterator iterator, String... bindings ) throws Exception
	{
		// Each row lists the values in the order the bindings are given, and an iterator with no
		// rows yields an empty list.
		List<List<Object>> rows = new ArrayList<List<Object>>( );
		while ( iterator.next( ) )
		{
			List<Object> row = new ArrayList<Object>( );
			for ( String binding : bindings )
				row.add( iterator.getValue( binding ) );
			rows.add( row );
		}
		return rows;
	}
}
