package example;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.QueryResults;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.mozilla.javascript.Context;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition.JoinType;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

/**
 * Plays the program that runs BIRT's data engine with this extension. BIRT saves the rows of
 * two script data sets, "orders" and "cities", into a data mart file, where they land in the
 * column store. Then one data engine, with the data mart in its app context, runs a table query
 * on the data mart data set "martOrders", a query on the linked data set "linkedOrders" that
 * joins orders to their cities, and a crosstab on that linked data set.
 */
public class DataMartExample
{

	public static void main( String[] args ) throws Exception
	{
		// The platform is started before any data engine is made, and it is shut down only after
		// the last one.
		Platform.startup( new PlatformConfig( ) );
		// Only a unique path is wanted. The file is removed so that the archive opened "rw" below
		// starts from nothing.
		File file = File.createTempFile( "datamart", ".dat" );
		file.delete( );

		ArchiveWriter writer = new ArchiveWriter( new ArchiveFile( file.getPath( ), "rw" ) );
		// In generation mode the engine writes into this archive whatever save() stores.
		DataEngine engine = newEngine( DataEngineContext.MODE_GENERATION, writer );
		// defineOrders defines the data source "script" that "cities" also uses, so it must run
		// first.
		defineOrders( engine );
		defineCities( engine );
		// Each data set is stored under its own name, so "orders" is the name martOrders reads
		// below.
		save( engine, "orders", "id", "city", "amount" );
		save( engine, "cities", "city", "region" );
		// The engine is shut down before finish() completes the file, which appContext then
		// reopens read-only.
		engine.shutdown( );
		writer.finish( );

		// The Rhino context is entered once for this thread and left at the end, around every
		// query of the second engine.
		Context.enter( );
		// This engine has no archive writer, so every row comes out of the data mart through the
		// app context.
		engine = newEngine( DataEngineContext.DIRECT_PRESENTATION, null );
		// Any access type other than "transient" reads the stored data mart instead of one built
		// at run time.
		engine.defineDataSource( new DataMartSource( "mart", "persistent" ) );
		// "orders" is the name save() stored the rows under. No projected columns are set, so all
		// three columns are read.
		engine.defineDataSet( new DataMartDataSet( "martOrders", "mart", "orders", new ScriptDataSetDesign( "orders" ) ) );
		engine.defineDataSet( linkedOrders( ) );
		// ACLs are off and there is no user security. The same app context serves all three
		// queries.
		Map<String, Object> appContext = appContext( file, false, null );

		QueryDefinition table = query( "martOrders", "id", "city", "amount" );
		// The stored amounts 120.5, 80 and 300 all exceed 50. Sorted descending, they come out as
		// 300, 120.5, 80.
		table.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"amount\"]", IConditionalExpression.OP_GT, "50" ) ) );
		SortDefinition byAmount = new SortDefinition( );
		byAmount.setExpression( "row[\"amount\"]" );
		byAmount.setSortDirection( SortDefinition.SORT_DESC );
		table.addSort( byAmount );
		print( "Data mart data set \"martOrders\", amount > 50, by amount descending:",
				engine.prepare( table, appContext ).execute( null ), "id", "city", "amount" );

		// The bindings name the categories, not the stored columns. Every order's city (Paris,
		// Lyon, Paris, Nice) is among the cities, so the inner join keeps all four orders.
		print( "Linked data set \"linkedOrders\", orders joined to their cities:",
				engine.prepare( query( "linkedOrders", "ID", "City", "Region" ), appContext ).execute( null ),
				"ID",
				"City",
				"Region" );

		ICubeQueryDefinition crosstab = new CubeQueryDefinition( "linkedOrders" );
		IHierarchyDefinition regions = crosstab.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "Region" )
				.createHierarchy( "Region" );
		regions.createLevel( "Region" );
		// The binding is named like the level, so that addAggregateOn and the cursor both find it
		// as "Region".
		crosstab.addBinding( new Binding( "Region", new ScriptExpression( "dataSetRow[\"Region\"]" ) ) );
		Binding total = new Binding( "total" );
		// SUM runs over each region's orders: South adds Lyon's 80 and Nice's 300 to get 380.
		total.setAggrFunction( "SUM" );
		total.setExpression( new ScriptExpression( "dataSetRow[\"Amount\"]" ) );
		total.addAggregateOn( "Region" );
		crosstab.addBinding( total );
		// The row edge is the only edge created, so it is ordinate edge 0 below.
		ICubeCursor cursor = engine.prepare( crosstab, appContext ).execute( null ).getCubeCursor( );
		System.out.println( "Crosstab on \"linkedOrders\", total amount by region:" );
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		// Each step of the row edge moves the cursor to the next region, where both bindings are
		// read.
		while ( rows.next( ) )
			System.out.println( "  Region=" + cursor.getObject( "Region" ) + ", total=" + cursor.getObject( "total" ) );
		// The cursor is closed before the engine that made it is shut down.
		cursor.close( );

		// Shut-down runs in the reverse order of start-up. The temporary file is deleted only
		// after the engine reading it is gone.
		engine.shutdown( );
		Context.exit( );
		file.delete( );
		Platform.shutdown( );
	}

	private static DataEngine newEngine( int mode, ArchiveWriter writer ) throws BirtException
	{
		// The writer is null for presentation, where nothing is stored.
		return DataEngine.newDataEngine( DataEngineContext.newInstance( mode,
				new ScriptContext( ),
				null,
				writer,
				DataMartExample.class.getClassLoader( ) ) );
	}

	/**
	 * BIRT saves the rows of a data set as the data mart data set of the same name: the
	 * IDataContext key in the app context sends them to the column store.
	 */
	private static void save( DataEngine engine, String dataSet, String... columns ) throws BirtException
	{
		Map<String, Object> appContext = new HashMap<String, Object>( );
		// The value is the interface name itself, not an IDataContext.
		appContext.put( IDataContext.class.getName( ), IDataContext.class.getName( ) );
		IQueryResults results = engine.prepare( query( dataSet, columns ), appContext ).execute( null );
		( (QueryResults) results ).setID( "DataEngine/DataSets/" + dataSet );
		IResultIterator rows = results.getResultIterator( );
		// Every row is pulled through the engine to the end; nothing is done with the rows here.
		while ( rows.next( ) )
		{
		}
		rows.close( );
		results.close( );
	}

	/**
	 * A query that binds each column of a data set under its own name.
	 */
	public static QueryDefinition query( String dataSet, String... columns ) throws DataException
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( dataSet );
		for ( String column : columns )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		return query;
	}

	private static void print( String title, IQueryResults results, String... bindings ) throws BirtException
	{
		System.out.println( title );
		IResultIterator rows = results.getResultIterator( );
		while ( rows.next( ) )
		{
			StringBuilder line = new StringBuilder( );
			for ( String binding : bindings )
				line.append( line.length( ) > 0 ? ", " : "  " ).append( binding ).append( '=' ).append( rows.getValue( binding ) );
			System.out.println( line );
		}
		results.close( );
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
		// Row 3 has a null amount, which the amount filter and the sum meet below.
		orders.setOpenScript( "i = 0; data = [[1, 'Paris', 120.5], [2, 'Lyon', 80], [3, 'Paris', null], [4, 'Nice', 300]];" );
		// Returning false ends the data set after the fourth row; i counts the rows fetched.
		orders.setFetchScript( "if ( i >= data.length ) return false;"
				+ " row.id = data[i][0]; row.city = data[i][1]; row.amount = data[i][2]; i++; return true;" );
		engine.defineDataSet( orders );
	}

	/**
	 * The script data set "cities" (city, region) over the data source "script".
	 */
	private static void defineCities( DataEngine engine ) throws BirtException
	{
		ScriptDataSetDesign cities = new ScriptDataSetDesign( "cities" );
		// Relies on the "script" data source defined by defineOrders.
		cities.setDataSource( "script" );
		cities.addResultSetHint( column( "city", DataType.STRING_TYPE ) );
		cities.addResultSetHint( column( "region", DataType.STRING_TYPE ) );
		cities.setOpenScript( "i = 0; data = [['Paris', 'North'], ['Lyon', 'South'], ['Nice', 'South']];" );
		cities.setFetchScript( "if ( i >= data.length ) return false; row.city = data[i][0]; row.region = data[i][1]; i++; return true;" );
		engine.defineDataSet( cities );
	}

	private static ColumnDefinition column( String name, int dataType )
	{
		ColumnDefinition column = new ColumnDefinition( name );
		column.setDataType( dataType );
		return column;
	}

	/**
	 * The linked data set "linkedOrders": the alias data sets O over "orders" and C over
	 * "cities", linked on O.city = C.city, with the categories ID, City, Amount and Region.
	 */
	private static LinkedDataSetDesign linkedOrders( )
	{
		AliasDataSet orders = new AliasDataSet( "O", "orders" );
		AliasDataSet cities = new AliasDataSet( "C", "cities" );
		// One column object serves both as a side of the link and as the category "City".
		AliasColumn city = new AliasColumn( orders, "city", "city", DataType.STRING_TYPE );
		List<ILinkDefinition> links = Arrays.asList( link( city,
				new AliasColumn( cities, "city", "city", DataType.STRING_TYPE ),
				JoinType.INNER ) );
		// A LinkedHashMap keeps the categories in the order ID, City, Amount, Region.
		Map<String, IAliasColumnDefinition> categories = new LinkedHashMap<String, IAliasColumnDefinition>( );
		categories.put( "ID", new AliasColumn( orders, "id", "id", DataType.INTEGER_TYPE ) );
		categories.put( "City", city );
		categories.put( "Amount", new AliasColumn( orders, "amount", "amount", DataType.DOUBLE_TYPE ) );
		categories.put( "Region", new AliasColumn( cities, "region", "region", DataType.STRING_TYPE ) );
		LinkedDataSetDesign design = new LinkedDataSetDesign( "linkedOrders" );
		design.setLinkedDataModeDefinition( model( Arrays.<IAliasDataSetDefinition> asList( orders, cities ), links ) );
		design.setCategoryToAliasColumnMap( categories );
		// There are no computed categories; the map is empty rather than null.
		design.setCategoryToComputedColumnMap( new HashMap<String, IScriptExpression>( ) );
		Map<String, String> columnToCategory = new HashMap<String, String>( );
		// Each column is named after its category, so queries bind "ID", "City", "Amount" and
		// "Region".
		for ( String category : categories.keySet( ) )
			columnToCategory.put( category, category );
		design.setColumnToCategoryMap( columnToCategory );
		// "mart" is the DataMartSource defined in main. appContext's repository opens the same
		// file whatever data source name it is given.
		design.setDataSource( "mart" );
		design.setDataMartUrl( "mart://example" );
		design.setDataMartName( "mart" );
		return design;
	}

	/**
	 * A link of a linked data model: rows of two alias data sets belong together where the
	 * columns hold equal values.
	 */
	public static ILinkDefinition link( final IAliasColumnDefinition left, final IAliasColumnDefinition right,
			final JoinType type )
	{
		return new ILinkDefinition( ) {

			public IAliasColumnDefinition getLeftColumn( )
			{
				return left;
			}

			public IAliasColumnDefinition getRightColumn( )
			{
				return right;
			}

			public JoinType getJoinType( )
			{
				return type;
			}
		};
	}

	/**
	 * A linked data model of alias data sets and the links that join them.
	 */
	public static ILinkedDataModelDefinition model( final List<IAliasDataSetDefinition> dataSets,
			final List<ILinkDefinition> links )
	{
		return new ILinkedDataModelDefinition( ) {

			public List<IAliasDataSetDefinition> getDataSets( )
			{
				return dataSets;
			}

			public List<ILinkDefinition> getLinks( )
			{
				return links;
			}
		};
	}

	/**
	 * An app context whose data context finds the data mart file under any data source name,
	 * with its ACLs on or off, and gives the user's security (or none).
	 */
	public static Map<String, Object> appContext( final File dataMart, final boolean enableACL, final ISecurity security )
	{
		final IDataMartRepository repository = new IDataMartRepository( ) {

			public IDataMartStorage getDatamartStorage( String dataSourceName ) throws BirtException
			{
				try
				{
					// Each call makes a new read-only storage over the same file, for any data
					// source name.
					SecuredDataMartStorage storage = new SecuredDataMartStorage( new ArchiveFile( dataMart.getPath( ), "r" ),
							true );
					storage.getArchiveReader( );
					return storage;
				}
				catch ( IOException e )
				{
					// The IOException is wrapped so that the method keeps to its BirtException
					// signature.
					throw new DataException( e.getLocalizedMessage( ), e );
				}
			}

			public IDataMartDesign getDatamartDesign( String name )
			{
				// Every data mart name gets the same design, carrying the ACL switch passed to
				// appContext.
				return new IDataMartDesign( ) {

					public boolean isEnableACL( )
					{
						return enableACL;
					}
				};
			}
		};
		Map<String, Object> appContext = new HashMap<String, Object>( );
		// The key is the interface's name, as IDataContext's comment requires.
		appContext.put( IDataContext.class.getName( ), new IDataContext( ) {

			public IDataMartRepository getDataMartRepository( )
			{
				return repository;
			}

			public ISecurity getSecurity( )
			{
				return security;
			}
		} );
		return appContext;
	}

	/**
	 * A data mart data source, as the program running the engine designs one.
	 */
	public static class DataMartSource extends BaseDataSourceDesign implements IDataMartDataSourceDesign
	{

		private String accessType;

		public DataMartSource( String name, String accessType )
		{
			super( name );
			this.accessType = accessType;
		}

		public String getAccessType( )
		{
			return accessType;
		}

		public String getDataMartName( )
		{
			// The data mart is named after the data source itself.
			return getName( );
		}
	}

	/**
	 * A data mart data set, as the program running the engine designs one: the data set stored
	 * under a name in the data mart, the design it was built from, and the columns to read (all
	 * when none are given).
	 */
	public static class DataMartDataSet extends BaseDataSetDesign implements IDataMartDataSetDesign
	{

		private String dataMartDataSetName;
		private IBaseDataSetDesign referencedDataSet;
		private IColumnDefinition[] projectedColumns;

		public DataMartDataSet( String name, String dataSource, String dataMartDataSetName,
				IBaseDataSetDesign referencedDataSet )
		{
			super( name );
			setDataSource( dataSource );
			this.dataMartDataSetName = dataMartDataSetName;
			this.referencedDataSet = referencedDataSet;
		}

		public String getDataMartDataSetName( )
		{
			return dataMartDataSetName;
		}

		public IBaseDataSetDesign getReferencedDataSet( )
		{
			return referencedDataSet;
		}

		public IColumnDefinition[] getProjectedColumns( )
		{
			// Stays null until setProjectedColumns is called, and null reads every column.
			return projectedColumns;
		}

		public void setProjectedColumns( IColumnDefinition... projectedColumns )
		{
			this.projectedColumns = projectedColumns;
		}
	}

	/**
	 * A stored data set as a linked data model uses it, under an alias.
	 */
	public static class AliasDataSet implements IAliasDataSetDefinition, IDataSetDefinition
	{

		private String name;
		private String original;

		public AliasDataSet( String name, String original )
		{
			this.name = name;
			this.original = original;
		}

		public String getName( )
		{
			return name;
		}

		public IDataSetDefinition getOriginal( )
		{
			// The stored data set is named by original, which serves as both its alias and its own
			// name.
			return new AliasDataSet( original, original );
		}
	}

	/**
	 * A column of an alias data set, over a stored column.
	 */
	public static class AliasColumn implements IAliasColumnDefinition, IDataSetColumnDefinition
	{

		private String name;
		private AliasDataSet dataSet;
		private String original;
		private int dataType;

		public AliasColumn( AliasDataSet dataSet, String name, String original, int dataType )
		{
			this.dataSet = dataSet;
			this.name = name;
			this.original = original;
			this.dataType = dataType;
		}

		public String getName( )
		{
			return name;
		}

		public IAliasDataSetDefinition getDataSet( )
		{
			return dataSet;
		}

		public IDataSetColumnDefinition getOriginal( )
		{
			// Returns the stored column named by original, under the same alias data set and with
			// the same type.
			return new AliasColumn( dataSet, original, original, dataType );
		}

		public int getDataType( )
		{
			return dataType;
		}
	}
}
