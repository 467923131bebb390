package example;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.QueryResults;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

import com.obvivio.birt.data.impl.datamart.DataMartStorage;

/**
 * Plays the host: BIRT saves the rows of a script data set as the data mart data set
 * "orders", which lands in the column store; the data mart is then reopened and read back.
 */
public class DataMartExample
{

	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = File.createTempFile( "datamart", ".dat" );
		file.delete( );

		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw" );
		ArchiveWriter writer = new ArchiveWriter( archive );
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION,
				new ScriptContext( ),
				null,
				writer,
				DataMartExample.class.getClassLoader( ) ) );
		defineOrders( engine );

		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( "com.obvivio.birt.data.api.IDataContext", "com.obvivio.birt.data.api.IDataContext" );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "orders" );
		for ( String column : new String[]{"id", "city", "amount"} )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		IQueryResults results = engine.prepare( query, appContext ).execute( null );
		( (QueryResults) results ).setID( "DataEngine/DataSets/orders" );
		IResultIterator rows = results.getResultIterator( );
		while ( rows.next( ) )
		{
		}
		rows.close( );
		results.close( );
		engine.shutdown( );
		writer.finish( );

		DataMartStorage storage = new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION,
				new ScriptContext( ),
				storage.getArchiveReader( ),
				null,
				DataMartExample.class.getClassLoader( ) );
		IDataSetResultSet stored = RDUtil.newLoad( context.getTmpdir( ),
				context,
				new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) )
				.loadDataSetData( null, null, null, false, null );
		print( stored );
		stored.close( );
		storage.close( );
		storage.getArchive( ).close( );
		file.delete( );
		Platform.shutdown( );
	}

	/**
	 * The script data source "script" and its data set "orders" (id, city, amount), four rows.
	 */
	public static void defineOrders( DataEngine engine ) throws BirtException
	{
		engine.defineDataSource( new ScriptDataSourceDesign( "script" ) );
		ScriptDataSetDesign orders = new ScriptDataSetDesign( "orders" );
		orders.setDataSource( "script" );
		orders.addResultSetHint( column( "id", DataType.INTEGER_TYPE ) );
		orders.addResultSetHint( column( "city", DataType.STRING_TYPE ) );
		orders.addResultSetHint( column( "amount", DataType.DOUBLE_TYPE ) );
		orders.setOpenScript( "i = 0; data = [[1, 'Paris', 120.5], [2, 'Lyon', 80], [3, 'Paris', null], [4, 'Nice', 300]];" );
		orders.setFetchScript( "if ( i >= data.length ) return false;"
				+ " row.id = data[i][0]; row.city = data[i][1]; row.amount = data[i][2]; i++; return true;" );
		engine.defineDataSet( orders );
	}

	private static ColumnDefinition column( String name, int dataType )
	{
		ColumnDefinition column = new ColumnDefinition( name );
		column.setDataType( dataType );
		return column;
	}

	private static void print( IDataSetResultSet rows ) throws DataException
	{
		IResultClass columns = rows.getResultClass( );
		System.out.println( "Data mart data set \"orders\", " + rows.getRowCount( ) + " rows:" );
		for ( IResultObject row = rows.next( ); row != null; row = rows.next( ) )
		{
			StringBuilder line = new StringBuilder( );
			for ( int i = 1; i <= columns.getFieldCount( ); i++ )
				line.append( i > 1 ? ", " : "  " ).append( columns.getFieldName( i ) ).append( '=' ).append( row.getFieldValue( i ) );
			System.out.println( line );
		}
	}
}
